package com.torbevex.nos2.core.event;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;

public class ProductionEventHandler extends MessageHandlerBase {

	private boolean setUserActivityEvent(Element oEvent, String sPhaseId, String sPhaseDescription, String sLevel, 
			String sBarcode, double dTimePerc, long lTimestamp, long lBomId, int iOperations, int iObjectCompleted, 
			int iJobState, String sBarcodeDescription, String sGenerator)
    {
        boolean isHandled = true;

        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Connection oConnection = null;
        
        oConnection = m_oDatabaseManager.getConnection();
        
       	if( oConnection != null )
       	{
	        try
	        {
	        	long iEventId = Long.valueOf( oEvent.getAttributeValue( "id" ) );
	        	String sEventDate = oEvent.getAttributeValue( "event_date" );
	        	long lWorking = Long.valueOf( oEvent.getAttributeValue( "working" ) );
	        	long lPositioning = Long.valueOf( oEvent.getAttributeValue( "positioning" ) );
	        	long lWait = Long.valueOf( oEvent.getAttributeValue( "wait" ) );
	        	long lReady = Long.valueOf( oEvent.getAttributeValue( "ready" ) );
	        	long lSetup = Long.valueOf( oEvent.getAttributeValue( "setup" ) );
	        	long lAlarm = Long.valueOf( oEvent.getAttributeValue( "alarm" ) );
	        	long lOn = Long.valueOf( oEvent.getAttributeValue( "online" ) );
	        	long lFault = Long.valueOf( oEvent.getAttributeValue( "fault" ) );
	        	long lDuration = Long.valueOf( oEvent.getAttributeValue( "duration" ) );
	        	String sUserId = oEvent.getAttributeValue( "user_id" );
	        	String sUserName = oEvent.getAttributeValue( "user_name" );
	        	String sMachineId = oEvent.getAttributeValue( "workstation_id" );
	        	String sMachineDescription = oEvent.getAttributeValue( "workstation_description" );
	        	String sJobId = oEvent.getAttributeValue( "job_id" );
	        	String sJobDescription = oEvent.getAttributeValue( "job_description" );
	        	int sInsertType = Integer.valueOf(oEvent.getAttributeValue("automatic_insert"));
	        	
	        	long lDurationPerBom = (long) ( ( double ) lDuration * dTimePerc );
	        	
	        	java.sql.Time oEventTime = new java.sql.Time( lTimestamp );
	        	
	        	String sCustomerOrderId = "";
	        	
	        	if( lBomId != 0 )
	        	{
		        	String sSqlQuery = m_oSqlProperties.getProperty( "select_customer_order_from_bom" );
		        	
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery ); 
			        oPreparedStatement.setLong( 1, lBomId );
			        oResultSet = oPreparedStatement.executeQuery();
			        while( oResultSet.next() )
			        {
			        	sCustomerOrderId = oResultSet.getString( "id" );
			        }
	        	}
	        	
	        	String sSqlQuery = m_oSqlProperties.getProperty( "insert_user_activity_event" );
	        	
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery ); 
				oPreparedStatement.setLong( 1, lTimestamp );
		        oPreparedStatement.setDate( 2, java.sql.Date.valueOf( sEventDate ) ); 
		        oPreparedStatement.setTime( 3, oEventTime );

		        oPreparedStatement.setLong( 4, (long) ( ( double ) lWorking * dTimePerc ) ); //working
		        oPreparedStatement.setLong( 5, (long) ( ( double ) lPositioning * dTimePerc ) ); //positioning
		        oPreparedStatement.setLong( 6, (long) ( ( double ) lWait * dTimePerc ) ); //wait
		        oPreparedStatement.setLong( 7, (long) ( ( double ) lReady * dTimePerc ) ); //ready
		        oPreparedStatement.setLong( 8, (long) ( ( double ) lSetup * dTimePerc ) ); //setup
		        oPreparedStatement.setLong( 9, (long) ( ( double ) lAlarm * dTimePerc ) ); //alarm
		        oPreparedStatement.setLong( 10, (long) ( ( double ) lOn * dTimePerc ) ); //on
		        oPreparedStatement.setLong( 11, (long) ( ( double ) lFault * dTimePerc ) ); //fault
		        
		        oPreparedStatement.setString( 12, sBarcode );
		        oPreparedStatement.setString( 13, sLevel );
		        oPreparedStatement.setInt( 14, iOperations );
		        oPreparedStatement.setLong( 15, lDurationPerBom );
		        oPreparedStatement.setString( 16, sUserId ); 
		        oPreparedStatement.setString( 17, sUserName ); 
		        oPreparedStatement.setString( 18, sPhaseId ); 
		        oPreparedStatement.setString( 19, sPhaseDescription ); 
		        oPreparedStatement.setString( 20, sMachineId ); 
		        oPreparedStatement.setString( 21, sMachineDescription ); 
		        oPreparedStatement.setInt( 22, iObjectCompleted );

		        oPreparedStatement.setString( 23, sJobId ); 	
		        oPreparedStatement.setString( 24, sJobDescription ); 
		        
		        if( lBomId != 0 )
		        	oPreparedStatement.setLong( 25, lBomId ); 
		        else
		        	oPreparedStatement.setNull( 25, java.sql.Types.BIGINT );
		        	
		        oPreparedStatement.setString( 26, sLevel );
		        oPreparedStatement.setLong( 27, iEventId );
		        
		        if( lBomId != 0 )
		        	oPreparedStatement.setString( 28, sCustomerOrderId );
		        else
		        	oPreparedStatement.setString( 28, sJobId );
		        
		        oPreparedStatement.setInt( 29, sInsertType );
		        oPreparedStatement.setInt( 30, 0 );
		        
		        if( ! sGenerator.equals("") )
		        	oPreparedStatement.setLong( 31, Long.parseLong(sGenerator) );
		        else
		        	oPreparedStatement.setNull( 31, java.sql.Types.BIGINT );
		 		     
		        oPreparedStatement.execute();
		        if( m_oLogger != null )
					m_oLogger.LogInfo( "User activity event correctly inserted for object " + lBomId );
		        
		        if( iOperations != 0 )
		        {
			        if( iObjectCompleted != 0 )
			        {
			        	setJobAdvancement( oEvent, sJobId, sPhaseId, lBomId, sEventDate, iJobState, sCustomerOrderId, sBarcodeDescription, sGenerator );		        	
			        }
		        }
	        }
	        catch (Exception e) 
	        { 
	        	if( m_oLogger != null )
	        		m_oLogger.LogError( "ERROR in setUserActivityEvent: " + e.getMessage() ); 
	        	else
	        		e.printStackTrace(); 
	        }
	        finally
	        {
		        try 
		        { 
		        	if( oPreparedStatement != null )
		        		oPreparedStatement.close();
		        	oPreparedStatement = null;
		        } 
		        catch( Exception e ) 
		        { 
		        	if( m_oLogger != null )
		        		m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
		        	else 
		        		e.printStackTrace(); 
		        }
		        
		        try 
		        { 
		        	if( oResultSet != null )
		        		oResultSet.close();
		        	oResultSet = null;	        	
		        } 
		        catch( Exception e ) 
		        { 
		        	if( m_oLogger != null )
		        		m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
		        	else 
		        		e.printStackTrace(); 
		        }
		        
		        try 
		        { 
			        m_oDatabaseManager.closeConnection( oConnection );
		        } 
		        catch( Exception e ) 
		        { 
		        	if( m_oLogger != null )
		        		m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
		        	else 
		        		e.printStackTrace(); 
		        }	        
	        }
        }
        
        return isHandled;
    }

	private boolean setJobUserActivityEvent(Element oEvent, String sPhaseId, String sPhaseDescription, 
			String sCustomerOrderId, double dTimePerc, long lTimestamp, int iOperations, int iObjectCompleted, 
			int iJobState, String sBarcode, String sBarcodeDescription, String sGenerator)
    {
        boolean isHandled = true;

        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Connection oConnection = null;
        
        oConnection = m_oDatabaseManager.getConnection();
        
       	if( oConnection != null )
       	{
	        try
	        {
	        	long iEventId = Long.valueOf( oEvent.getAttributeValue( "id" ) );
	        	String sEventDate = oEvent.getAttributeValue( "event_date" );
	        	long lWorking = Long.valueOf( oEvent.getAttributeValue( "working" ) );
	        	long lPositioning = Long.valueOf( oEvent.getAttributeValue( "positioning" ) );
	        	long lWait = Long.valueOf( oEvent.getAttributeValue( "wait" ) );
	        	long lReady = Long.valueOf( oEvent.getAttributeValue( "ready" ) );
	        	long lSetup = Long.valueOf( oEvent.getAttributeValue( "setup" ) );
	        	long lAlarm = Long.valueOf( oEvent.getAttributeValue( "alarm" ) );
	        	long lOn = Long.valueOf( oEvent.getAttributeValue( "online" ) );
	        	long lFault = Long.valueOf( oEvent.getAttributeValue( "fault" ) );
	        	long lDuration = Long.valueOf( oEvent.getAttributeValue( "duration" ) );
	        	String sUserId = oEvent.getAttributeValue( "user_id" );
	        	String sUserName = oEvent.getAttributeValue( "user_name" );
	        	String sMachineId = oEvent.getAttributeValue( "workstation_id" );
	        	String sMachineDescription = oEvent.getAttributeValue( "workstation_description" );
	        	String sJobId = oEvent.getAttributeValue( "job_id" );
	        	String sJobDescription = oEvent.getAttributeValue( "job_description" );
	        	int sInsertType = Integer.valueOf(oEvent.getAttributeValue("automatic_insert"));
	        	String sLevel = oEvent.getAttributeValue("bom_level");
	        	
	        	long lDurationPerJob = (long) ( ( double ) lDuration * dTimePerc );
	        	
	        	java.sql.Time oEventTime = new java.sql.Time( lTimestamp );
	        	
	        	String sSqlQuery = m_oSqlProperties.getProperty( "insert_user_activity_event" );
	        	
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery ); 
				oPreparedStatement.setLong( 1, lTimestamp );
		        oPreparedStatement.setDate( 2, java.sql.Date.valueOf( sEventDate ) ); 
		        oPreparedStatement.setTime( 3, oEventTime );

		        oPreparedStatement.setLong( 4, (long) ( ( double ) lWorking * dTimePerc ) ); //working
		        oPreparedStatement.setLong( 5, (long) ( ( double ) lPositioning * dTimePerc ) ); //positioning
		        oPreparedStatement.setLong( 6, (long) ( ( double ) lWait * dTimePerc ) ); //wait
		        oPreparedStatement.setLong( 7, (long) ( ( double ) lReady * dTimePerc ) ); //ready
		        oPreparedStatement.setLong( 8, (long) ( ( double ) lSetup * dTimePerc ) ); //setup
		        oPreparedStatement.setLong( 9, (long) ( ( double ) lAlarm * dTimePerc ) ); //alarm
		        oPreparedStatement.setLong( 10, (long) ( ( double ) lOn * dTimePerc ) ); //on
		        oPreparedStatement.setLong( 11, (long) ( ( double ) lFault * dTimePerc ) ); //fault
		        
		        oPreparedStatement.setString( 12, sBarcode );
		        oPreparedStatement.setString( 13, sBarcodeDescription );
		        oPreparedStatement.setInt( 14, iOperations );
		        oPreparedStatement.setLong( 15, lDurationPerJob );
		        oPreparedStatement.setString( 16, sUserId ); 
		        oPreparedStatement.setString( 17, sUserName ); 
		        oPreparedStatement.setString( 18, sPhaseId ); 
		        oPreparedStatement.setString( 19, sPhaseDescription ); 
		        oPreparedStatement.setString( 20, sMachineId ); 
		        oPreparedStatement.setString( 21, sMachineDescription ); 
		        oPreparedStatement.setInt( 22, iObjectCompleted );

		        oPreparedStatement.setString( 23, sJobId ); 	
		        oPreparedStatement.setString( 24, sJobDescription ); 
		        
		        oPreparedStatement.setNull( 25, java.sql.Types.BIGINT );
		        	
		        oPreparedStatement.setString( 26, sLevel );
		        oPreparedStatement.setLong( 27, iEventId );
		        oPreparedStatement.setString( 28, sCustomerOrderId );
		        oPreparedStatement.setInt( 29, sInsertType );
		        oPreparedStatement.setInt( 30, 0 );
		        
		        if( ! sGenerator.equals("") )
		        	oPreparedStatement.setLong( 31, Long.parseLong(sGenerator) );
		        else
		        	oPreparedStatement.setNull( 31, java.sql.Types.BIGINT );
		 		     
		        oPreparedStatement.execute();
		        if( m_oLogger != null )
					m_oLogger.LogInfo( "User activity event correctly inserted for job " + sCustomerOrderId );
		        
		        if( iOperations != 0 )
		        {
			        if( iObjectCompleted != 0 )
			        {
			        	setJobAdvancement( oEvent, sJobId, sPhaseId, 0, sEventDate, iJobState, sCustomerOrderId, "job", sGenerator );		        	
			        }
		        }
	        }
	        catch (Exception e) 
	        { 
	        	if( m_oLogger != null )
	        		m_oLogger.LogError( "ERROR in setJobUserActivityEvent: " + e.getMessage() ); 
	        	else
	        		e.printStackTrace(); 
	        }
	        finally
	        {
		        try 
		        { 
		        	if( oPreparedStatement != null )
		        		oPreparedStatement.close();
		        	oPreparedStatement = null;
		        } 
		        catch( Exception e ) 
		        { 
		        	if( m_oLogger != null )
		        		m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
		        	else 
		        		e.printStackTrace(); 
		        }
		        
		        try 
		        { 
		        	if( oResultSet != null )
		        		oResultSet.close();
		        	oResultSet = null;	        	
		        } 
		        catch( Exception e ) 
		        { 
		        	if( m_oLogger != null )
		        		m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
		        	else 
		        		e.printStackTrace(); 
		        }
		        
		        try 
		        { 
			        m_oDatabaseManager.closeConnection( oConnection );
		        } 
		        catch( Exception e ) 
		        { 
		        	if( m_oLogger != null )
		        		m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
		        	else 
		        		e.printStackTrace(); 
		        }	        
	        }
        }
        
        return isHandled;
    }

}
