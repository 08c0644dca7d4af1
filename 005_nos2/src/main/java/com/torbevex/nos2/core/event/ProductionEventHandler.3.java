package com.torbevex.nos2.core.event;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Element;

public class ProductionEventHandler extends MessageHandlerBase {

    // Builds SMART user activity events for an event, spreading its timestamp and weight across items,
    // jobs or phase levels.
    private boolean insertSmartEvents(Element oEvent, String sLevel, String sType, String sPhaseId, String sPhaseDescription,
            int iJobState, ArrayList oCustomerOrders, String sBarcodeDescription, String sGeneratingEvent) {

        if (m_oLogger != null) m_oLogger.LogDebug("Inserting SMART events...");
        
        boolean iRet = false;
        
        PreparedStatement oPreparedStatement = null;
        
        ResultSet oRS1 = null;
        
        Connection oConnection = null;

        String sSqlQuery = "";
        int iCompleted = 0;
        int iCaptureOperations = 0;
        int iN = 0;
        String sJobId;
        int iJobPieces = 0;
        int iPartPieces = 0;
        int iNumItems = 0;
        String sItemId;
        String sItemBarcode;
        double dItemWeight;
        long lRId;
        int iQuantity;
        long lIterationTime;
        long lDuration;
        String sJobLevel = "";
        String sJobLevel2 = "";
        boolean bCompleted = false;
        int iBomEvents;
        int iNumTotBom;
        ResultSet oRS = null;
        
        if ( (oConnection = m_oDatabaseManager.getConnection()) != null ) {
            try {
                if ( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                    sJobId = oEvent.getAttributeValue("job_id");
                else
                    sJobId = oEvent.getAttributeValue("customer_order_id");
                
                iCaptureOperations = 1;
                iCompleted = 1;
                
                Long oTimeStamp = Long.valueOf( oEvent.getAttributeValue("timestamp") );
                lIterationTime = oTimeStamp.longValue();
                lDuration = Long.valueOf( oEvent.getAttributeValue("duration") ).longValue();
                
                if ( sType.equalsIgnoreCase( "SUSPENSION_MSG" ) || sType.equalsIgnoreCase( "SHUTDOWN_MSG" ) || sType.equalsIgnoreCase( "JOB_EVENT" ) ) {
                    iCaptureOperations = 0;
                    iCompleted = 0;
                }
                
                iN = 0;
                
                if ( sLevel.equalsIgnoreCase( "item" ) ) {
                	if(m_oLogger != null) m_oLogger.LogInfo( "SMART phase: ITEM level" );
                    iJobPieces = 0;
                    
                    if ( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                    	sSqlQuery = m_oSqlProperties.getProperty( "select_num_items" );
                    else
                    	sSqlQuery = m_oSqlProperties.getProperty( "select_co_num_items" );

                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString( 1, sJobId );
                    oRS1 = oPreparedStatement.executeQuery();

                    iNumItems = 0;
                    while ( oRS1.next() ) {
                        iNumItems = oRS1.getInt( "num" );
                    }
                    
                    if ( iNumItems != 0 ) {
                        sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        
                        oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue("id") ).longValue() );
                        oPreparedStatement.execute();
                        
                        if ( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                        	iJobPieces = getNumLotPieces( sJobId );
                        else
                        	iJobPieces = getNumCoPieces( sJobId );
                        
                        iPartPieces = 0;
                        
                        ResultSet oRS2 = null;
                        try {
                            if ( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                                sSqlQuery = m_oSqlProperties.getProperty( "select_job_items" );
                            else
                                sSqlQuery = m_oSqlProperties.getProperty( "select_co_items" );

                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_UPDATABLE);
                            oPreparedStatement.setString( 1, sJobId );
                            oRS2 = oPreparedStatement.executeQuery();

                            while ( oRS2.next() ) {
                                dItemWeight = 1 / (double)iNumItems;
                                iPartPieces = 0;

                                sItemId = oRS2.getString( "item_id" );
                                sItemBarcode = oRS2.getString( "barcode" );
                                lRId = oRS2.getLong( "id" );
                                iQuantity = oRS2.getInt( "quantity" );

                                iPartPieces = getNumItemPieces( sItemId );
                                
                                if ( iPartPieces != 0 && iJobPieces != 0 )
                                    dItemWeight = iPartPieces / (double)iJobPieces;

                                if(m_oLogger != null) m_oLogger.LogInfo( "Peso item = " + dItemWeight );
                                
                                oRS = null;
                                bCompleted = false;
                                iBomEvents = 0;
                                
                                try {
                                    sSqlQuery = m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    
                                    oPreparedStatement.setLong( 1, lRId );
                                    oPreparedStatement.setString( 2, sPhaseId );
                                    oRS = oPreparedStatement.executeQuery();
                                    
                                    if( oRS.next() ) {
                                        iBomEvents = oRS.getInt( "num_events" );
                                        
                                        if ( iQuantity <= iBomEvents ) bCompleted = true;
                                    }
                                }
                                catch(Exception e)
                                {
                                	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                                    else e.printStackTrace();                                
                                }
                                finally
                                {
                                    try {
                                        if ( oRS != null ) oRS.close();
                                        oRS = null;
                                    } 
                                    catch( Exception e ) {
                                    	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oEvents.close ", e );
                                        else e.printStackTrace();
                                    }
                                }
                                
                                if ( bCompleted ) {
                                    iCompleted = 0;
                                    iCaptureOperations = 0;
                                }

                                for ( int i = 0; i < iQuantity; i++ ) {
                                    if ( iN != 0 )
                                    	lIterationTime = (long) (lIterationTime - (lDuration * dItemWeight));

                                    if( setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sLevel, sItemBarcode, dItemWeight,
                                        lIterationTime, lRId, iCaptureOperations, iCompleted, iJobState, sBarcodeDescription, sGeneratingEvent ) )
                                        iN++;
                                }
                            }
                        }
                        catch(Exception e)
                        {
                        	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                            else e.printStackTrace();
                        }
                        finally
                        {
                            try {
                                if ( oRS2 != null ) oRS2.close();
                                oRS2 = null;
                            } 
                            catch( Exception e ) {
                            	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oItems.close ", e );
                                else e.printStackTrace();
                            }
                        }
                    }
                }
                else if ( sLevel.equalsIgnoreCase( "job" ) ) {
                	if(m_oLogger != null) m_oLogger.LogInfo( "SMART phase: JOB level" );
                    iJobPieces = 0;
                                            
                    if ( oCustomerOrders != null )
                        iNumItems = oCustomerOrders.size();
                    else
                        iNumItems = 0;
                    
                    if ( iNumItems != 0 ) {
                        sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        
                        oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue("id") ).longValue() );
                        oPreparedStatement.execute();

                        iJobPieces = getNumLotPieces( sJobId );
                        
                        ResultSet oRS2 = null;
                        try {
                            Iterator oJobsIterator = oCustomerOrders.iterator();
                            while ( oJobsIterator.hasNext() ) {
                                dItemWeight = 1 / (double)iNumItems;
                                iPartPieces = 0;

                                sItemId = (String)oJobsIterator.next();

                                iPartPieces = getNumCoPieces( sItemId );

                                if ( iJobPieces != 0 && iPartPieces != 0 )
                                    dItemWeight = iPartPieces / (double)iJobPieces;

                                if(m_oLogger != null) m_oLogger.LogInfo( "Peso job = " + dItemWeight );
                                
                                sItemBarcode = "";

                                sSqlQuery = m_oSqlProperties.getProperty( "select_customer_order" );
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    
                                oPreparedStatement.setString( 1, sItemId );
                                oRS2 = oPreparedStatement.executeQuery();

                                if ( oRS2.next() )
                                    sItemBarcode = oRS2.getString( "barcode" );

                                if ( iN != 0 )
                                    lIterationTime = (long) (lIterationTime - (lDuration * dItemWeight));


                                if( setJobUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sItemId, dItemWeight,
                                    lIterationTime, iCaptureOperations, iCompleted, iJobState, sItemBarcode, "job", sGeneratingEvent ) )
                                    iN++;
                            }
                        }
                        catch(Exception e)
                        {
                        	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                            else e.printStackTrace();
                        }
                        finally
                        {
                            try {
                                if ( oRS2 != null ) oRS2.close();
                                oRS2 = null;
                            } 
                            catch( Exception e ) {
                            	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oJobs.close ", e );
                                else e.printStackTrace();
                            }
                        }
                    }
                }
                else if ( sLevel.equalsIgnoreCase( "job" ) );
                else {
                    if(m_oLogger != null) m_oLogger.LogInfo( "SMART phase: " + sLevel + " level" );
                    sJobLevel = sLevel;
                    sJobLevel2 = sLevel;
                    
                    if ( sLevel.contains( "_and_") ) {
                        sJobLevel = sLevel.substring( 0, sLevel.indexOf( "_and_" ) );
                        sJobLevel2 = sLevel.substring( sLevel.lastIndexOf( "_" ) + 1 );
                    }
                    
                    if ( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                        iNumTotBom = getNumJobPhasePieces( sJobId, sPhaseId, sJobLevel, sJobLevel2 );
                    else
                        iNumTotBom = getNumCoPhasePieces( sJobId, sPhaseId, sJobLevel, sJobLevel2 );
                    
                    if ( iNumTotBom != 0 ) {
                        sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        
                        oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue("id") ).longValue() );
                        oPreparedStatement.execute();
                        
                        ResultSet oRS2 = null;
                        try {
                            if ( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                                sSqlQuery = m_oSqlProperties.getProperty( "select_job_pieces" );
                            else
                                sSqlQuery = m_oSqlProperties.getProperty( "select_co_pieces2" );

                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_UPDATABLE);
                            oPreparedStatement.setString( 1, sJobLevel );
                            oPreparedStatement.setString( 2, sJobLevel2 );
                            oPreparedStatement.setString( 3, sJobId );
                            oRS2 = oPreparedStatement.executeQuery();
                            
                            while( oRS2.next() ) {
                                lRId = oRS2.getLong("id");
                                iQuantity = oRS2.getInt( "quantity" );
                                sItemBarcode = oRS2.getString( "barcode" );
                                sItemId = oRS2.getString( "sub_assembly_level_id" );
                                
                                oRS = null;
                                bCompleted = false;
                                iBomEvents = 0;
                                
                                try {
                                    sSqlQuery = m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    
                                    oPreparedStatement.setLong( 1, lRId );
                                    oPreparedStatement.setString( 2, sPhaseId );
                                    oRS = oPreparedStatement.executeQuery();
                                    
                                    if( oRS.next() ) {
                                        iBomEvents = oRS.getInt( "num_events" );
                                        
                                        if ( iQuantity <= iBomEvents ) bCompleted = true;
                                    }
                                }
                                catch(Exception e)
                                {
                                	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                                    else e.printStackTrace();
                                }
                                finally
                                {
                                    try {
                                        if ( oRS != null ) oRS.close();
                                        oRS = null;
                                    } 
                                    catch( Exception e ) {
                                    	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                                        else e.printStackTrace();
                                    }
                                }
                                
                                if ( bCompleted ) {
                                    iCompleted = 0;
                                    iCaptureOperations = 0;
                                }
                                
                                dItemWeight = 1 / (double)iNumTotBom;

                                for ( int i = 0; i < iQuantity; i++ ) {
                                    if ( iN != 0 )
                                    	lIterationTime = (long) (lIterationTime - (lDuration * dItemWeight));
                                    
                                    if( setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sItemId, sItemBarcode, dItemWeight,
                                        lIterationTime, lRId, iCaptureOperations, iCompleted, iJobState, sBarcodeDescription, sGeneratingEvent ) )
                                        iN++;
                                }
                            }
                        }
                        catch(Exception e)
                        {
                        	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                            else e.printStackTrace();

                        }
                        finally
                        {
                            try {
                                if ( oRS2 != null ) oRS2.close();
                                oRS2 = null;
                            } 
                            catch( Exception e ) {
                            	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPieces.close ", e );
                                else e.printStackTrace();
                            }
                        }
                    }
                    else {
                        sSqlQuery = m_oSqlProperties.getProperty( "select_job_num_items" );
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_UPDATABLE);
                        oPreparedStatement.setString( 1, sJobId );
                        ResultSet oResultSet = oPreparedStatement.executeQuery();
                        
                        if ( oResultSet.next() )
                            iNumTotBom = oResultSet.getInt( 1 );
                        
                        if ( iNumTotBom != 0 ) {
                            sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                            oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue("id") ).longValue() );
                            oPreparedStatement.execute();

                            ResultSet oRS2 = null;
                            try {
                                sSqlQuery = m_oSqlProperties.getProperty( "select_job_items" );
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_UPDATABLE);
                                oPreparedStatement.setString( 1, sJobId );
                                oRS2 = oPreparedStatement.executeQuery();

                                while( oRS2.next() ) {
                                    lRId = oRS2.getLong("id");
                                    iQuantity = oRS2.getInt( "quantity" );
                                    sItemBarcode = oRS2.getString( "barcode" );
                                    sItemId = oRS2.getString( "sub_assembly_level_id" );

                                    oRS = null;
                                    bCompleted = false;
                                    iBomEvents = 0;

                                    try {
                                        sSqlQuery = m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
                                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                                        oPreparedStatement.setLong( 1, lRId );
                                        oPreparedStatement.setString( 2, sPhaseId );
                                        oRS = oPreparedStatement.executeQuery();

                                        if( oRS.next() ) {
                                            iBomEvents = oRS.getInt( "num_events" );

                                            if ( iQuantity <= iBomEvents ) bCompleted = true;
                                        }
                                    }
                                    catch(Exception e) {
                                    	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                                        else e.printStackTrace();
                                    }
                                    finally {
                                        try {
                                            if ( oRS != null ) oRS.close();
                                            oRS = null;
                                        } 
                                        catch( Exception e ) {
                                        	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                                            else e.printStackTrace();
                                        }
                                    }

                                    if ( bCompleted ) {
                                        iCompleted = 0;
                                        iCaptureOperations = 0;
                                    }

                                    dItemWeight = 1 / (double)iNumTotBom;

                                    for ( int i = 0; i < iQuantity; i++ ) {
                                        if ( iN != 0 )
                                        	lIterationTime = (long) (lIterationTime - (lDuration * dItemWeight));

                                        if( setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sItemId, sItemBarcode, dItemWeight,
                                                                  lIterationTime, lRId, iCaptureOperations, iCompleted, iJobState, sBarcodeDescription, sGeneratingEvent ) )
                                            iN++;
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                            	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                                else e.printStackTrace();
                            }
                            finally
                            {
                                try {
                                    if ( oRS2 != null ) oRS2.close();
                                    oRS2 = null;
                                } 
                                catch( Exception e ) {
                                	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPieces.close ", e );
                                    else e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e) 
            {
            	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                else e.printStackTrace();
            }
            finally
            {
                try {
                    if ( oPreparedStatement != null ) oPreparedStatement.close();
                    oPreparedStatement = null;
                } 
                catch( Exception e ) {
                	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    else e.printStackTrace();
                }

                try {
                    if ( oRS1 != null ) oRS1.close();
                    oRS1 = null;
                } 
                catch( Exception e ) {
                	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                    else e.printStackTrace();
                }
                
                try
                {
                	m_oDatabaseManager.closeConnection( oConnection );
                }
                catch(Exception e) 
                {
                	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else e.printStackTrace();
                }
            }
        }

        return iRet;
    }
    
}
