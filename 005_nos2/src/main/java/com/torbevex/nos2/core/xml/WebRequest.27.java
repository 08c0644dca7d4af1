package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.java.FpcXPhase;
import com.torbevex.nos2.core.java.PhaseTypologies;
import com.torbevex.nos2.core.java.TimeCategories;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Element;

public class WebRequest
{
    private Logger m_oLogger;
    private XMLQueryProperties m_oXMLSqlProperties;
    private DatabaseManager m_oDatabaseManager;
    
    private List getPhaseAdvancement( Element oRowElement, String sQueryName )
    {
        List oRowlist = new ArrayList();
        Connection oConnection = null;
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
                
        if( (oConnection = m_oDatabaseManager.getConnection()) != null )
        {
            try
            {        
                String sJobId; 
                boolean isCustomerOrder;
                                 
                if( sQueryName.equalsIgnoreCase("commessa_fasi_list") )
                {
                    isCustomerOrder = false;
                }
                else
                {
                    isCustomerOrder = true;
                }
                                
               sJobId = oRowElement.getText();
                
                if(m_oLogger != null)
                {
                    m_oLogger.LogDebug( ( isCustomerOrder ? "ORDINE CLIENTE " : "COMMESSA " ) + sJobId + ": avanzamento fasi...");
                }

                sSqlQuery = m_oXMLSqlProperties.getProperty( !isCustomerOrder ? "select_job_3" : "select_customer_order_3" );
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                oPreparedStatement.setString( 1, sJobId );

                oResultSet = oPreparedStatement.executeQuery();
                Element oJobElement = (Element) setRowFields( oResultSet, "JOB", "", null ).get( 0 );
                boolean isWebCreated = Integer.parseInt( oJobElement.getAttributeValue( "WEB_CREATED" ) ) == 1 ? true : false;
                String sBarcodes = oJobElement.getAttributeValue( "BARCODE" );
                if( sBarcodes == null )
                {
                    sBarcodes = "";
                }
                
                List oJobList = new ArrayList();
                boolean isCustomerOrderComplete = false;
                                
                if( isCustomerOrder )
                {
                    int iNumTotStructures = Integer.valueOf( oJobElement.getAttributeValue( "NUM_STRUCTURES" ) );
                    int iNumStructuresInJob = Integer.valueOf( oJobElement.getAttributeValue( "NUM_STRUCTURES_IN_JOB" ) );                    
                    if( iNumTotStructures == iNumStructuresInJob )
                    {
                        isCustomerOrderComplete = true;
                    }
                        
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_jobs_per_customer_order" );
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                    oPreparedStatement.setString( 1, sJobId );

                    oResultSet = oPreparedStatement.executeQuery();
                    while( oResultSet.next() )
                    {
                        oJobList.add( oResultSet.getString( 1 ) );
                    }
                }
                    
                sSqlQuery = !isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_distinct_barcode_items" ) : m_oXMLSqlProperties.getProperty( "select_distinct_barcode_items_co" );
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                oPreparedStatement.setString( 1, sJobId );

                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
                {
                    //Barcode vengono ottenuti senza codice operatore, mentre i barcodes delle attività hanno il codice operatore sempre con il prodotto
                    String sItemBarcode = oResultSet.getString(1) + "000000";

                    if( !sBarcodes.contains(sItemBarcode) )
                    {
                        sBarcodes = sBarcodes + ( sBarcodes.equals("") ? "" : ";" ) + sItemBarcode;
                    }
                }
                
                //Tabella che contiene fpc_index, fase e orario ideale con cui debba essere prodotta una commessa
                Hashtable oPhases = new Hashtable();
                Hashtable oPhaseTypologies = new Hashtable();
                Hashtable oTimeCategories = new Hashtable();
                long lJobExtimatedTime = 0;
                
                m_oLogger.LogDebug( "---- fpc ----" );
                String sFpc = null;
                
                oPreparedStatement = isCustomerOrder ? oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_co_items_fpc" ) ) : oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_job_fpc" ) );
                oPreparedStatement.setString(1,sJobId);
                oResultSet = oPreparedStatement.executeQuery();                
                while( oResultSet.next() )
                {
                    sFpc = oResultSet.getString( "fpc_id" );
                    putInPhaseTable( sFpc, oPhases);
                }
                
                m_oLogger.LogDebug( "---- fine fpc ----" );
                
                //Tempo stimato per la fase di progettazione
                long lDesignTime = 0;                
                sSqlQuery = !isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_design_time") : m_oXMLSqlProperties.getProperty("select_co_design_time");
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sJobId );
                oResultSet = oPreparedStatement.executeQuery();                
                if( oResultSet.next() )
                {
                    lDesignTime = oResultSet.getLong("value");
                }
                //Aggiungo la fase di progettazione alla lista
                if( lDesignTime != 0 )
                {
                    Element oDesignPhaseElement = new Element("PHASE");
                    oDesignPhaseElement.setAttribute( "TIME_CATEGORY_ID", "id_design" );
                    oDesignPhaseElement.setAttribute( "TIME_CATEGORY_NUMBER", "0" );
                    oDesignPhaseElement.setAttribute( "TIME_CATEGORY_TIME", getFormattedTime(lDesignTime) );
                    oRowlist.add(oDesignPhaseElement);
                }
                
                long lJobTime = 0;
                //Lista per conservare le fasi di commessa elaborate
                List oPhaseElements = new ArrayList();
                
                //Elaboro ogni fase della commessa
                Iterator oPhaseIter = oPhases.keySet().iterator();
                while( oPhaseIter.hasNext())
                {
                    String sPhaseKey = (String) oPhaseIter.next();                   
                    
                    oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_phase"));
                    oPreparedStatement.setString(1, sPhaseKey);
                    oResultSet = oPreparedStatement.executeQuery();                    
                    Element oPhaseElement = (Element) setRowFields( oResultSet, sPhaseKey, "", null ).get( 0 );                    
                    FpcXPhase oFpcXPhase = (FpcXPhase) oPhases.get( sPhaseKey );
                    oPhaseElement.setAttribute( "FPC_INDEX", String.valueOf( oFpcXPhase.getiFpcIndex() ) );   

                    String sPhaseTypologyId = oPhaseElement.getAttributeValue( "PHASE_TYPOLOGY_ID" );
                    
                    //Determino il tempo stimato della fase sulla base della sua media e del numero di oggetti
                    long lExtimetedPhaseTime = 0;                    
                    
                    if( !isWebCreated )
                    {
                        long lPhaseAverageTime = oFpcXPhase.getlTime();
                        double dRate = oFpcXPhase.getdRate();
                        long lDelay = oFpcXPhase.getlDelay();

                        String sLevel = oFpcXPhase.getsLevel();
                        if( sLevel != null )
                        {
                            int iNumJobObjects = getJobObjects( sJobId, sLevel, sPhaseTypologyId, isCustomerOrder );
                            lExtimetedPhaseTime = Math.round(lPhaseAverageTime*dRate*iNumJobObjects) + lDelay;                      
                        }
                    }
                    else
                    {
                        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("get_tot_phase_model_time") );
                        oPreparedStatement.setString(1, sJobId );
                        oPreparedStatement.setString(2, sPhaseKey );
                        oPreparedStatement.setString(3, sJobId );
                        oPreparedStatement.setString(4, sPhaseKey );
                        oResultSet = oPreparedStatement.executeQuery();                    
                        while( oResultSet.next() )
                        {
                            lExtimetedPhaseTime = oResultSet.getLong(1);
                        }
                    }
                    oPhaseElement.setAttribute( "EXTIMATED_PHASE_TIME", getFormattedTime(lExtimetedPhaseTime) );
                    lJobExtimatedTime += lExtimetedPhaseTime;
                    
                    //Determino il tempo reale della fase
                    long lPhaseTime = 0;
                    int iPhaseOperations = 0;

                    sSqlQuery = !isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_job_phase_events") : m_oXMLSqlProperties.getProperty("select_customer_order_phase_events");

                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseKey );
                    oPreparedStatement.setString( 2, sJobId );
                    oPreparedStatement.setString( 3, sPhaseKey );
                    oPreparedStatement.setString( 4, sJobId );
                    oResultSet = oPreparedStatement.executeQuery();
                    while( oResultSet.next() )
                    {
                        lPhaseTime = oResultSet.getInt("duration");
                        iPhaseOperations = oResultSet.getInt("operations");
                    }
                    oPhaseElement.setAttribute( "PHASE_TIME", getFormattedTime(lPhaseTime) );
                    oPhaseElement.setAttribute( "PHASE_OPERATIONS", String.valueOf(iPhaseOperations) );

                    double dPhaseTimeAdvancement = 0;
                    if( lExtimetedPhaseTime != 0 )
                    {
                        dPhaseTimeAdvancement = ( (double) lPhaseTime ) / ( (double) lExtimetedPhaseTime );
                    }
                    oPhaseElement.setAttribute( "PHASE_TIME_ADVANCEMENT", truncate(dPhaseTimeAdvancement*100) );
                    
                    //Calcolo il numero di eventi della fase
                    lJobTime += lPhaseTime;
                    int iNumEvents = 0;

                    StringTokenizer oStringTokenizer = new StringTokenizer(sBarcodes.toString(), ";");
                    while( oStringTokenizer.hasMoreTokens() )
                    {
                        String sBarcode = oStringTokenizer.nextToken();
                        sBarcode = sBarcode.substring( 0, 6 );

                        sSqlQuery = !isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_job_activities") : m_oXMLSqlProperties.getProperty("select_customer_order_activities");
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sJobId );
                        oPreparedStatement.setString( 2, sPhaseKey );
                        oPreparedStatement.setString( 3, sBarcode + "......" );
                        oPreparedStatement.setString( 4, sPhaseKey );

                        oResultSet = oPreparedStatement.executeQuery();

                        if( oResultSet.next() )
                        {
                            iNumEvents += oResultSet.getInt(1);
                        }
                    }                
                    oPhaseElement.setAttribute("EVENTS", String.valueOf( iNumEvents ) );
                    
                    //Attributi legati alla tipologia fase
                    oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("get_tipologia_fase_data"));
                    oPreparedStatement.setString(1,sPhaseTypologyId);
                    oResultSet = oPreparedStatement.executeQuery();                    
                    while(oResultSet.next())
                    {
                        oPhaseElement.setAttribute( "PHASE_TYPOLOGY_NUMBER", String.valueOf(oResultSet.getInt( "number" )) );
                        oPhaseElement.setAttribute( "PHASE_TYPOLOGY_DESCRIPTION", String.valueOf(oResultSet.getString("description")));
                        String sTimeCategoryId = oResultSet.getString("time_category_id");
                        //Campi per avanzamento tipologia
                        String sOperationsNumberId = oResultSet.getString( "operations_number_id" );
                        String sPhaseIdForClosing = oResultSet.getString("phase_id");
                        int iCloseWhenStart = oResultSet.getInt("close_when_start");
                        int iClosed = 0;
                        int iPhaseTypologyExtimatedOperations = 0;
                        int iPhaseTypologyOperations = 0;
                        iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo( sJobId, sPhaseTypologyId, sOperationsNumberId, isCustomerOrder );
                        iPhaseTypologyOperations = !isCustomerOrder ? getJobPhaseTypologyOperationsDone( sJobId, sPhaseTypologyId, sOperationsNumberId ) : getJobPhaseTypologyOperationsDoneCO( sJobId, sPhaseTypologyId, sOperationsNumberId );
                        if(  iPhaseTypologyExtimatedOperations != 0 && iPhaseTypologyExtimatedOperations <= iPhaseTypologyOperations )
                        {
                            iClosed = 1;
                        }
                        ResultSet oPhase = null;
                        if( sPhaseIdForClosing != null && !sPhaseIdForClosing.equals("") )
                        {
                            try
                            {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_tipologia_fase_data");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sPhaseIdForClosing);
                                oPhase = oPreparedStatement.executeQuery();
                                while(oPhase.next())
                                {
                                    String sOperationsNumberId2 = oPhase.getString("operations_number_id");
                                    int iOperations = !isCustomerOrder ? getJobPhaseTypologyOperationsDone( sJobId, sPhaseIdForClosing, sOperationsNumberId2 ) : getJobPhaseTypologyOperationsDoneCO( sJobId, sPhaseIdForClosing, sOperationsNumberId2 );
                                    if( iCloseWhenStart == 2 )
                                    {
                                        if( iOperations > 0 )
                                        {
                                            iClosed = 1;
                                        }
                                    }
                                    else
                                    {
                                        if( getJobPhaseTypologyOperationsTodo( sJobId, sPhaseIdForClosing, sOperationsNumberId2, isCustomerOrder ) !=0 &&
                                                getJobPhaseTypologyOperationsTodo( sJobId, sPhaseIdForClosing, sOperationsNumberId2, isCustomerOrder ) <= iOperations )
                                        {
                                            iClosed = 1;
                                        }                            
                                    }
                                }
                            }
                            catch ( Exception e )
                            {
                                if( m_oLogger != null ) { m_oLogger.LogThrown("Error: ", e); } else
                                    e.printStackTrace();
                            }
                            finally
                            {
                                try { if (oPhase != null) { oPhase.close(); } oPhase = null; }
                                catch( Exception ce ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during oPhase.close ", ce); } else { ce.printStackTrace(); } }
                            }
                        }
                        if( oPhaseTypologies.get(sPhaseTypologyId) != null )
                        {
                            PhaseTypologies oPhaseTypology = (PhaseTypologies) oPhaseTypologies.get(sPhaseTypologyId);
                            oPhaseTypology.setlEventTime( oPhaseTypology.getlEventTime() + lPhaseTime );
                            oPhaseTypology.setlExtimatedTime( oPhaseTypology.getlExtimatedTime() + lExtimetedPhaseTime );
                            oPhaseTypologies.put( sPhaseTypologyId, oPhaseTypology );
                        }
                        else
                        {
                            PhaseTypologies oPhaseTypology = new PhaseTypologies();
                            oPhaseTypology.setiEventOperations( iPhaseOperations );
                            oPhaseTypology.setClosed( iClosed );
                            oPhaseTypology.setiEventOperations( iPhaseTypologyOperations );
                            oPhaseTypology.setlEventTime( lPhaseTime );
                            oPhaseTypology.setlExtimatedTime( lExtimetedPhaseTime );
                            oPhaseTypology.setiExtimatedOperations( iPhaseTypologyExtimatedOperations );
                            oPhaseTypologies.put( sPhaseTypologyId, oPhaseTypology );
                        }

                        //Attributi legati alla categoria tempo
                        oPhaseElement.setAttribute( "TIME_CATEGORY_ID", sTimeCategoryId );
                        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_time_category"));
                        oPreparedStatement.setString( 1, sTimeCategoryId );
                        oResultSet = oPreparedStatement.executeQuery();

                        while(oResultSet.next())
                        {
                            int iTimeCategoryNum = oResultSet.getInt("number");
                            oPhaseElement.setAttribute( "TIME_CATEGORY_NUMBER", String.valueOf(iTimeCategoryNum) );
                            oPhaseElement.setAttribute( "TIME_CATEGORY_DESCRIPTION", "" );

                            if( oTimeCategories.get(sTimeCategoryId) != null )
                            {
                                TimeCategories oTimeCategory = (TimeCategories) oTimeCategories.get(sTimeCategoryId);
                                oTimeCategory.setlEventTime( oTimeCategory.getlEventTime() + lPhaseTime );
                                oTimeCategory.setlExtimatedTime( oTimeCategory.getlExtimatedTime() + lExtimetedPhaseTime );
                                oTimeCategories.put( sTimeCategoryId, oTimeCategory );
                            }
                            else
                            {
                                TimeCategories oTimeCategory = new TimeCategories();
                                oTimeCategory.setsId( sTimeCategoryId );
                                oTimeCategory.setsDescription( "" );
                                oTimeCategory.setiNumber( iTimeCategoryNum );
                                oTimeCategory.setlEventTime( lPhaseTime );
                                oTimeCategory.setlExtimatedTime( lExtimetedPhaseTime );
                                oTimeCategories.put( sTimeCategoryId, oTimeCategory );
                            }
                        }
                    }
                    
                    oPhaseElements.add( oPhaseElement );
                    
                }
                
                double dJobTimeAdvancement = 0;
                if( lJobExtimatedTime == 0 )
                {
                    sSqlQuery = !isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_sum_job_times") : m_oXMLSqlProperties.getProperty("select_sum_customer_order_times");
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sJobId );
                    oResultSet = oPreparedStatement.executeQuery();
                    if( oResultSet.next() )
                    {
                        lJobExtimatedTime = oResultSet.getLong(1);
                    }
                    //Se necessario sommare i valori di tutte le commesse di un ordine cliente per ottenere il valore della commessa/categoria tempo
                    if( lJobExtimatedTime == 0 && isCustomerOrder && isCustomerOrderComplete && !oJobList.isEmpty())
                    {
                        Iterator oIterator = oJobList.iterator();
                        while( oIterator.hasNext() )
                        {
                            ResultSet oResultSet1 = null;
                            try
                            {
                                String sJob = (String) oIterator.next();
                                sSqlQuery = m_oXMLSqlProperties.getProperty("select_sum_job_times");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sJob);
                                oResultSet1 = oPreparedStatement.executeQuery();
                                if(oResultSet1.next())
                                {
                                    lJobExtimatedTime += oResultSet1.getLong(1);
                                }
                            }
                            catch ( Exception e )
                            {
                                if( m_oLogger != null ) { m_oLogger.LogThrown("Error: ", e); } else
                                    e.printStackTrace();
                            }
                            finally
                            {
                                try { if (oResultSet1 != null) { oResultSet1.close(); } oResultSet1 = null; }
                                catch( Exception ce ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during oResultSet1.close ", ce); } else { ce.printStackTrace(); } }
                            }
                        }
                    }
                }
                if( lJobExtimatedTime != 0 )
                {
                    dJobTimeAdvancement = ( (double) lJobTime ) / ( (double) lJobExtimatedTime );
                }
                oJobElement.setAttribute( "JOB_TIME", getFormattedTime(lJobTime) );
                oJobElement.setAttribute( "JOB_EXTIMATED_TIME", getFormattedTime(lJobExtimatedTime) );
                oJobElement.setAttribute( "JOB_TIME_ADVANCEMENT", truncate(dJobTimeAdvancement*100) );
                
                //Aggiungo alla lista delle informazioni i dati di ciascuna fase incompleti
                oPhaseIter = oPhaseElements.iterator();

                while( oPhaseIter.hasNext() )
                {
                    Element oIncompletePhaseElement = (Element) oPhaseIter.next();
                    Element oPhaseElement = new Element("PHASE");

                    List oPhaseAttributes = oIncompletePhaseElement.getAttributes();
                    Iterator iter = oPhaseAttributes.iterator();
                    while(iter.hasNext())
                    {
                        Attribute oAttribute = (Attribute) iter.next();
                        oPhaseElement.setAttribute(oAttribute.getName(), oAttribute.getValue());
                    }

                    String sPhaseTypologyId = oIncompletePhaseElement.getAttributeValue( "PHASE_TYPOLOGY_ID" );
                    if( oPhaseTypologies.get( sPhaseTypologyId ) != null )
                    {
                        PhaseTypologies oPhaseTypology = (PhaseTypologies) oPhaseTypologies.get(sPhaseTypologyId);
                        oPhaseElement.setAttribute( "EXTIMATED_PHASE_TYPOLOGY_TIME", getFormattedTime( oPhaseTypology.getlExtimatedTime() ) );
                        oPhaseElement.setAttribute( "EXTIMATED_PHASE_TYPOLOGY_OPERATIONS", String.valueOf(oPhaseTypology.getiExtimatedOperations()) );

                        oPhaseElement.setAttribute( "PHASE_TYPOLOGY_TIME", getFormattedTime(oPhaseTypology.getlEventTime()) );
                        oPhaseElement.setAttribute( "PHASE_TYPOLOGY_OPERATIONS", String.valueOf(oPhaseTypology.getiEventOperations()) );
                        oPhaseElement.setAttribute( "CLOSED", String.valueOf( oPhaseTypology.getClosed()) );

                        double dPhaseTypologyOperationAdvancement = 0;
                        if( oPhaseTypology.getiExtimatedOperations() != 0 )
                        {
                           dPhaseTypologyOperationAdvancement = ( (double) oPhaseTypology.getiEventOperations() ) / ( (double) oPhaseTypology.getiExtimatedOperations() );
                        }
                        double dPhaseTypologyTimeAdvancement = 0;
                        if( oPhaseTypology.getlExtimatedTime() != 0 )
                        {
                            dPhaseTypologyTimeAdvancement = ( (double) oPhaseTypology.getlEventTime() ) / ( (double) oPhaseTypology.getlExtimatedTime() );
                        }
                        
                        oPhaseElement.setAttribute( "PHASE_TYPOLOGY_OPERATIONS_ADVANCEMENT", truncate(dPhaseTypologyOperationAdvancement*100) );
                        oPhaseElement.setAttribute( "PHASE_TYPOLOGY_TIME_ADVANCEMENT", truncate(dPhaseTypologyTimeAdvancement*100) );
                    }
                    
                    String sTimeCategoryId = oIncompletePhaseElement.getAttributeValue( "TIME_CATEGORY_ID" );
                    if( oTimeCategories.get( sTimeCategoryId ) != null )
                    {
                        TimeCategories oTimeCategory = (TimeCategories) oTimeCategories.get(sTimeCategoryId);
                        long lExtimatedTimeCategoryTime = oTimeCategory.getlExtimatedTime();
                        
                        if( lExtimatedTimeCategoryTime == 0 )
                        {
                            sSqlQuery = !isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_job_time") : m_oXMLSqlProperties.getProperty("select_customer_order_time");

                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sJobId );
                            oPreparedStatement.setString( 2, sTimeCategoryId );
                            oResultSet = oPreparedStatement.executeQuery();                    
                            if( oResultSet.next() )
                            {
                                lExtimatedTimeCategoryTime = oResultSet.getLong("value");
                            }
                            //Se necessario sommare i valori di tutte le commesse di un ordine cliente per ottenere il valore della commessa/categoria tempo
                            if( lExtimatedTimeCategoryTime == 0 && isCustomerOrder && isCustomerOrderComplete && !oJobList.isEmpty())
                            {
                                Iterator oIterator = oJobList.iterator();
                                while( oIterator.hasNext() )
                                {
                                    ResultSet oResultSet1 = null;
                                    try
                                    {
                                        String sJob = (String) oIterator.next();
                                        sSqlQuery = m_oXMLSqlProperties.getProperty("select_sum_job_category_times");
                                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                        oPreparedStatement.setString(1, sJob);
                                        oPreparedStatement.setString(2, sTimeCategoryId);
                                        oResultSet1 = oPreparedStatement.executeQuery();
                                        if(oResultSet1.next())
                                        {
                                            lExtimatedTimeCategoryTime += oResultSet1.getLong(1);
                                        }
                                    }
                                    catch ( Exception e )
                                    {
                                        if( m_oLogger != null ) { m_oLogger.LogThrown("Error: ", e); } else
                                            e.printStackTrace();
                                    }
                                    finally
                                    {
                                        try { if (oResultSet1 != null) { oResultSet1.close(); } oResultSet1 = null; }
                                        catch( Exception ce ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during oResultSet1.close ", ce); } else { ce.printStackTrace(); } }
                                    }
                                }
                            }
                        }
                        oPhaseElement.setAttribute( "EXTIMATED_TIME_CATEGORY_TIME", getFormattedTime(lExtimatedTimeCategoryTime) );
                        
                        oPhaseElement.setAttribute( "TIME_CATEGORY_TIME", getFormattedTime(oTimeCategory.getlEventTime()) );
                        double dTimeAdvancement = 0;
                        if( lExtimatedTimeCategoryTime != 0 )
                        {
                            dTimeAdvancement = ( (double) oTimeCategory.getlEventTime() ) / ( (double) lExtimatedTimeCategoryTime );
                        }
                        oPhaseElement.setAttribute( "TIME_CATEGORY_TIME_ADVANCEMENT", truncate(dTimeAdvancement*100) );
                    }
                    oRowlist.add(oPhaseElement);
                }
                                
                oRowlist.add(oJobElement);
            }
            catch( Exception e )
            {
                if(m_oLogger != null)
                {
                    m_oLogger.LogThrown("ERROR in getPhaseAdvancement ", e);
                }
                return null;
            }
            finally
            {
                try { if (oPreparedStatement != null) { oPreparedStatement.close(); } oPreparedStatement = null; }
                catch( Exception ce ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during oPreparedStatement.close ", ce); } else { ce.printStackTrace(); } }
                try { if (oResultSet != null) { oResultSet.close(); } oResultSet = null; }
                catch( Exception ce ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during oResultSet.close ", ce); } else { ce.printStackTrace(); } }
                try { m_oDatabaseManager.closeConnection( oConnection ); }
                catch( Exception ce ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", ce); } else { ce.printStackTrace(); } }
            }
        }
        return oRowlist;      
    }
}
