package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

public class WebRequest {
    private Logger m_oLogger;
    private DatabaseManager m_oDatabaseManager;
    private XMLQueryProperties m_oXMLSqlProperties;
    private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private List getJobTimesPerPhase( Element oRowElement )
    {
        ArrayList oRowlist = new ArrayList();
        
        Element oTimeCategoryElement = null;
        String sJobId = null;
        String sPhaseTypologyId = null;
        String sOperationsNumberId = null;
        String sTimeCategoryID = null;
        int iPhaseTypologyOperations = 0;

        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        ResultSet oResultSet2 = null;
        ResultSet oResultSet3 = null;

        long lStart = 0;
        long lEnd = 0;
        long lTime = 0;
        
        int iPhasesCounter = 0;
        int iPhasesClosedCounter = 0;
        boolean isCustomerOrder = false;
        Element oJobName = null;
        Element oStart = null;
        Element oEnd = null;
        Element oState = null;
        Element oTime = null;
        Connection oConnection = m_oDatabaseManager.getConnection();
        
        if( oConnection == null )
            return oRowlist;

        try
        {
            sJobId = oRowElement.getText();

            if( m_oLogger != null )
                m_oLogger.LogDebug( "COMMESSA " + sJobId + ": tempi commessa...");

            sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_2" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sJobId );
            oResultSet = oPreparedStatement.executeQuery();
            if( !oResultSet.next() ) {
                // la commessa non esiste => verifico se è un ordine cliente
                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_customer_order_by_code" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sJobId );
                ResultSet oResultSet1 = oPreparedStatement.executeQuery();
                if( oResultSet1.next() ) {
                    // è un ordine
                    isCustomerOrder = true;
                }
            }

            // tutte le categorie di tempo
            sSqlQuery = m_oXMLSqlProperties.getProperty( "get_time_categories_all" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oResultSet = oPreparedStatement.executeQuery();

            while( oResultSet.next() ) {
                    sTimeCategoryID = oResultSet.getString( "time_category_id" );

                lStart = 0;
                lEnd = 0;
                boolean closed = false;
                lTime = 0;
                
                iPhasesCounter = 0;
                iPhasesClosedCounter = 0;
                ResultSet oResultSet1 = null;
                

                try {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_phasetypology_by_category_and_fpc2" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sTimeCategoryID );
                    oPreparedStatement.setString( 2, sTimeCategoryID );
                    oPreparedStatement.setString( 3, sJobId );
                    oResultSet1 = oPreparedStatement.executeQuery();
                    while( oResultSet1.next() ) {
                        iPhasesCounter++;

                        sPhaseTypologyId = oResultSet1.getString( "id" );

                        // inizio, fine e durata della tipologia di fase
                        try {
                            sSqlQuery = ( isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_phase_typology_events_co" ) : m_oXMLSqlProperties.getProperty( "select_job_phase_typology_events" ) );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sPhaseTypologyId );
                            oPreparedStatement.setString( 2, sJobId );
                            oPreparedStatement.setString( 3, sPhaseTypologyId );
                            oPreparedStatement.setString( 4, sJobId );
                            oResultSet2 = null;
                            oResultSet2 = oPreparedStatement.executeQuery();
                            if( oResultSet2.next() ) { 
                                long lPhaseTypologyStart = oResultSet2.getLong( "start" );
                                long lPhaseTypologyEnd = oResultSet2.getLong( "end" );
                                long lPhaseTypologyDuration = oResultSet2.getLong( "duration" );

                                if( lStart == 0 || ( lPhaseTypologyStart != 0 && lPhaseTypologyStart < lStart ) ) lStart = lPhaseTypologyStart;
                                if( lEnd == 0 || lPhaseTypologyEnd > lEnd ) lEnd = lPhaseTypologyEnd;

                                lTime += lPhaseTypologyDuration;

                            }
                        }
                        catch( Exception eE ) {
                            if( m_oLogger != null )
                                m_oLogger.LogThrown( "Error: ", eE );
                            else
                                eE.printStackTrace();
                        }
                        finally { 
                            try {
                                if( oResultSet2 != null ) {
                                    oResultSet2.close();
                                    oResultSet2 = null;
                                }
                            }
                            catch( Exception eE ) { 
                                if( m_oLogger != null )
                                    m_oLogger.LogThrown( "Error during oResultSet2.close ", eE );
                                else 
                                    eE.printStackTrace();
                            }
                        }

                        sOperationsNumberId = oResultSet1.getString( "operations_number_id" );

                        //conteggio fasi concluse
                        String sPhaseIdForClosing = oResultSet1.getString( "phase_id" );
                        int iCloseWhenStart = oResultSet1.getInt( "close_when_start" );
                        int iPhaseTypologyExtimatedOperations = 0;
                        
                        iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo( sJobId, sPhaseTypologyId, sOperationsNumberId, true );

                        iPhaseTypologyOperations = getJobPhaseTypologyOperationsDone( sJobId, sPhaseTypologyId, sOperationsNumberId );

                        if( iPhaseTypologyExtimatedOperations != 0 && iPhaseTypologyExtimatedOperations <= iPhaseTypologyOperations )
                            iPhasesClosedCounter++;
                        
                        if( sPhaseIdForClosing != null && !sPhaseIdForClosing.equals( "" ) ) {							
                            // verifico anche la fase associata
                            sSqlQuery = m_oXMLSqlProperties.getProperty( "get_tipologia_fase_data" );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sPhaseIdForClosing );

                            ResultSet oPhase = oPreparedStatement.executeQuery();
                            while( oPhase.next() ) {								
                                String sOperationsNumberId2 = oPhase.getString( "operations_number_id" );

                                if( iCloseWhenStart == 2 ) {
                                    if( getJobPhaseTypologyOperationsDone( sJobId, sPhaseIdForClosing, sOperationsNumberId2 ) > 0 )
                                        iPhasesClosedCounter++;
                                }
                                else {
                                    if( getJobPhaseTypologyOperationsTodo( sJobId, sPhaseIdForClosing, sOperationsNumberId2, true ) != 0 && getJobPhaseTypologyOperationsTodo( sJobId, sPhaseIdForClosing, sOperationsNumberId2, true ) <= getJobPhaseTypologyOperationsDone( sJobId, sPhaseIdForClosing, sOperationsNumberId2 ) )
                                        iPhasesClosedCounter++;								
                                }
                            }
                        }
                    }
                }
                catch( Exception eE ) {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error: ", eE );
                    else 
                        eE.printStackTrace();
                }
                finally {
                    try {
                        if( oResultSet1 != null ) {
                            oResultSet1.close();
                            oResultSet1 = null;
                        }
                    }
                    catch( Exception eE ) { 
                        if( m_oLogger != null )
                            m_oLogger.LogThrown( "Error during oResultSet1.close ", eE );
                        else 
                            eE.printStackTrace();
                    }
                }

                if( iPhasesCounter == iPhasesClosedCounter && iPhasesCounter != 0 )
                    closed = true;

                oTimeCategoryElement = new Element( "row1" );
                    
                // job
                oJobName = new Element( "commessa" );
                oJobName.setText( sJobId );
                oTimeCategoryElement.addContent( oJobName );
                // phase
                Element oPhase = new Element( "fase" );
                oPhase.setText( sTimeCategoryID );
                oTimeCategoryElement.addContent( oPhase );
                //start
                oStart = new Element( "inizio" );
                oStart.setText( ( lStart != 0 ? m_oExtendDateFormat.format( new Date( lStart ) ) : "" ) );
                oTimeCategoryElement.addContent( oStart );
                //end
                oEnd = new Element( "fine" );
                oEnd.setText( ( lEnd != 0 ? m_oExtendDateFormat.format( new Date( lEnd ) ) : "" ) );
                oTimeCategoryElement.addContent( oEnd );
                //state
                oState = new Element( "stato_fase" );
                oState.setText( String.valueOf( closed ? 1 : 0 ) );
                oTimeCategoryElement.addContent( oState );
                //time
                oTime = new Element( "tempo" );
                oTime.setText( String.valueOf( lTime ) );
                oTimeCategoryElement.addContent( oTime );

                oRowlist.add( oTimeCategoryElement );
            }
                
            return oRowlist;
        }
        catch( Exception eE ) {
            if( m_oLogger != null )
                m_oLogger.LogThrown( "ERROR in getJobTimes ", eE );
            else 
                eE.printStackTrace();
                
            return null;
        }
        finally {
            try {
                if( oPreparedStatement != null ) {
                    oPreparedStatement.close();
                    oPreparedStatement = null;
                }
            }
            catch( Exception eE ) { 
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during oPreparedStatement.close ", eE );
                else 
                    eE.printStackTrace();
            }
                
            try {
                if( oResultSet != null ) {
                    oResultSet.close();
                    oResultSet = null;
                }
            }
            catch( Exception eE ) { 
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during oResultSet.close ", eE );
                else 
                    eE.printStackTrace();
            }
                
            try {
                if( oResultSet3 != null ) {
                    oResultSet3.close();
                    oResultSet3 = null;
                }
            }
            catch( Exception eE ) { 
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during oResultSet2.close ", eE );
                else 
                    eE.printStackTrace();
            }

            try { m_oDatabaseManager.closeConnection( oConnection ); }
            catch( Exception eE ) { 
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", eE );
                else 
                    eE.printStackTrace();
            }
        }
    }

}
