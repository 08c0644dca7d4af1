/*
 * Runs as a background daemon thread that, for one job id, looks up the job's barcode, turns each
 * stored production event matching that barcode into a device message, and deletes the original
 * event rows. The caller sets the job id with setJobId before starting the thread. run registers a
 * watchdog monitor and calls updateEvents; because updateEvents always returns true, run calls
 * shutdown after the first pass, which ends the loop. Each updateEvents call takes one connection
 * from the DatabaseManager, runs named queries from CoreQueryProperties on it, and releases it in
 * its finally block, logging and swallowing every error.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class UpdateJobEvents extends Thread
{
	private String m_sThreadName;
	private Logger m_oLogger;

	private CoreQueryProperties m_oSqlProperties;
	private NOS2Configuration m_oConfiguration;

	private DatabaseManager	m_oDatabaseManager;

	/**
	 * Keeps the run loop going; shutdown clears it, and the loop checks it only at the top of each
	 * pass.
	 */
	private boolean	m_isAlive = true;
	/**
	 * True from the start of run until the loop has ended; shutdown polls it to wait for the
	 * thread to stop.
	 */
	private boolean m_isRunning = false;	
	
	/**
	 * Null until setJobId is called; it is the only parameter of the select_job_2 query.
	 */
	private String m_sJobId;

	private WatchDogMonitor m_oWatchDogMonitor;
	
	public UpdateJobEvents( DatabaseManager oDatabaseManager, Logger oLogger )
	{
		m_sThreadName = "UpdateJobEvents";
		this.setName( m_sThreadName );
		this.setPriority(Thread.NORM_PRIORITY);
		// As a daemon, this thread does not keep the JVM alive on its own.
		this.setDaemon(true);
		
		m_oLogger = new Logger( m_sThreadName, oLogger );
		
		m_oSqlProperties = CoreQueryProperties.getInstance();
		m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );
		m_oConfiguration = NOS2Configuration.getInstance();	
 
		m_oDatabaseManager = oDatabaseManager;
	}

	public void run()
	{
		if( m_oLogger != null )
			m_oLogger.LogInfo( "Starting " + this.getName() +"..." );
   
		m_isAlive = true;
		m_isRunning = true;
		
		// Registered before the loop and unregistered after it, so the monitor is cleared on every
		// pass while it is registered.
		WatchDog.getInstance().register( m_oWatchDogMonitor );
		while ( m_isAlive )
		{
			m_oWatchDogMonitor.clear();

			// The result is always true, so in practice the loop body runs once.
			boolean isDone = updateEvents();
			if(isDone){
				shutdown();
			}

			try
			{
				// A 250 ms pause between passes; an interruption is only logged, and the loop ends
				// solely through m_isAlive.
				this.sleep( 250 );
			}
			catch (Exception e)
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "Error: ", e );
				else
					e.printStackTrace();
			}
		}

		try
		{
			m_isRunning = false;
			WatchDog.getInstance().unregister( m_oWatchDogMonitor );
			
			m_oWatchDogMonitor = null;
		}
		catch (Exception e)
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error: ", e );
			else
				e.printStackTrace();
		}
		finally
		{
			if( m_oLogger != null )
				m_oLogger.LogInfo( this.getName() + " is off" );
		}
	}

	public void shutdown()
	{
		try 
		{
			if( m_oLogger != null )
				m_oLogger.LogInfo( "Shutting down " + this.getName() + "..." );

			// The running loop sees this flag on its next check and exits.
			m_isAlive = false;

			long lDisableTime = System.currentTimeMillis();
			while ( m_isRunning ) 
			{
				long lCurrentTime = System.currentTimeMillis();
				// Stops waiting after 1250 ms, which is about five 250 ms sleeps, or at once if
				// the clock now reads earlier than the disable time.
				if( lDisableTime > lCurrentTime || (lCurrentTime - lDisableTime) >= 1250 )
				{ 
					break;
				}
				sleep( 250 );
			}
		}
		catch (Throwable eExit) 
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error: ", eExit );
			else
				eExit.printStackTrace();
			return;
		}
	}

	public boolean updateEvents(){
		// Never reassigned, so the method returns true even when no connection was obtained or a
		// query failed.
		boolean isDone = true;
		// database connection
		Connection	 	 		oConnection			= null;
		PreparedStatement	 	oPreparedStatement 		= null;
		ResultSet			 	oResultSet 			= null;
		// With no connection, nothing is queried or deleted.
		if( (oConnection = m_oDatabaseManager.getConnection()) != null  )
		{
			try
			{
			    String sSqlQuery = m_oSqlProperties.getProperty( "select_job_2" );
			    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			    oPreparedStatement.setString(1, m_sJobId);
			    oResultSet = oPreparedStatement.executeQuery();
			    // Only the first matching job row is used; with no row, nothing is reloaded or
			    // deleted.
			    if( oResultSet.next() )
			    {
			    	String sBarcode = oResultSet.getString("barcode");
			    	// barcodes not starting with "1" match every event sharing their first 6 characters
			    	if(sBarcode==null || sBarcode.startsWith("1") || sBarcode.length()< 6 ){
			    		}
			    		else{
			    			// For example, "AB12345678" becomes "AB1234%", while "1234567890" and
			    			// "AB12" are left unchanged.
			    			sBarcode = sBarcode.substring(0, 6) +"%";
			    		}
			    	// Skips a null barcode and an empty one.
			    	if( sBarcode != null && !sBarcode.equals("") )
					{

						
						try
						{

						    sSqlQuery = m_oSqlProperties.getProperty( "select_job_events" );
						    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						    oPreparedStatement.setString(1, sBarcode);
						    oResultSet = oPreparedStatement.executeQuery();					
							// For each event, the steps run in order: build the message, delete
							// the event by id, delete its generated row, then insert the message.
							while( oResultSet.next() )	
							{
								String sEventBarcode = oResultSet.getString( "barcode_id" );
								Long lEventId = oResultSet.getLong( "id" );
								String sMachineId = oResultSet.getString( "workstation_id" );
								
								// JDBC getLong and getInt return 0 for SQL NULL, so missing
								// counters appear as 0 in the message.
								long lTimestamp = oResultSet.getLong( "timestamp" );
							 	long lWorking = oResultSet.getLong( "working" );
							 	long lPositioning = oResultSet.getLong( "positioning" );
							 	long lWait = oResultSet.getLong( "wait" );
							 	long lReady = oResultSet.getLong( "ready" );
							 	long lOnline = oResultSet.getLong( "online" );
							 	long lSetup = oResultSet.getLong( "setup" );
							 	long lAlarm = oResultSet.getLong( "alarm" );
							 	long lFault = oResultSet.getLong( "fault" );
							 	long lNotOperator = oResultSet.getLong( "not_operator" );
							 	int iOperations = oResultSet.getInt( "operations" );
							 	
							 	String sUserId = oResultSet.getString( "user_id" );
								String sPhaseId = oResultSet.getString( "phase_id" );
								String sIdentificationDeviceId = "";
								String sIdentificationDeviceType = "";
								
								// Looks up the user's identification device; if no row matches,
								// USER and USER_TYPE stay empty strings.
								sSqlQuery = m_oSqlProperties.getProperty( "select_ibutton_by_user" );
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString(1, sUserId);
								ResultSet oResultSet1 = oPreparedStatement.executeQuery();
								if( oResultSet1.next() )
								{
									sIdentificationDeviceId = oResultSet1.getString( "id" );
									sIdentificationDeviceType = oResultSet1.getString( "type" );
								}
								if (oResultSet1 != null) oResultSet1.close();
								
								// Builds a brace-wrapped list of comma-separated KEY=value pairs,
								// such as {MACHINE_ID=M1,PHASE_ID=P2,...,EVENT_ID=0}; COMMAND,
								// QUEUE, MESSAGEID and EVENT_ID are fixed values.
								String sMessage = "{MACHINE_ID=" + sMachineId + ",PHASE_ID=" + sPhaseId + ",USER=" + sIdentificationDeviceId + ",USER_TYPE=" + sIdentificationDeviceType + ",TYPE=TIME_MSG" + 
												   ",WORKING=" + lWorking + ",POSITIONING=" + lPositioning + ",WAIT=" + lWait +
												   ",READY=" + lReady + ",SETUP=" + lSetup + ",ALARM=" + lAlarm +
												   ",ON=" + lOnline + ",FAULT=" + lFault + ",NOT_OPERATOR=" + lNotOperator +
												   ",OPERATIONS=" + iOperations + ",BARCODE=" + sEventBarcode + ",TIME=" + lTimestamp +
												   ",COMMAND=SENDMSGQUEUE" + ",QUEUE=PRODUCTION_EVENT" +
												   ",MESSAGEID=0" + ",EVENT_ID=0}";
								if( m_oLogger != null )
									m_oLogger.LogInfo("event message to reload: " + sMessage );

							    sSqlQuery = m_oSqlProperties.getProperty( "delete_job_event" );
							    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							    oPreparedStatement.setLong( 1, lEventId );
							    oPreparedStatement.execute();
										    

							    sSqlQuery = m_oSqlProperties.getProperty( "delete_generated_job_event" );
							    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							    oPreparedStatement.setLong( 1, lEventId );
							    oPreparedStatement.execute();
							    
							    sSqlQuery = m_oSqlProperties.getProperty( "insert_device_message" );
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								// The message is stored under the event's own timestamp, not the
								// current time.
								oPreparedStatement.setLong( 	1, lTimestamp );
								oPreparedStatement.setString( 	2, sMessage );
								oPreparedStatement.execute();
							}
							
						}
						catch( Exception eErr )
						{
							// A failure stops the remaining events, but the delete_unknown_barcode
							// step below still runs.
							if( m_oLogger != null )
								m_oLogger.LogError( "Error creating reloader file" + eErr.getMessage() );
							else
								eErr.printStackTrace();
						}
						
						
						
						// A pattern such as "AB1234%" becomes "AB1234000000", and "1234567890"
						// becomes "123456000000"; barcodes shorter than six characters are used as
						// they are.
						if(sBarcode.length()>= 6 ){
							sBarcode = sBarcode.substring(0, 6)+"000000";
						}
						
						// Skipped only if an exception reaches the outer catch, for example from
						// prepareStatement here.
						sSqlQuery = m_oSqlProperties.getProperty( "delete_unknown_barcode" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString(1, sBarcode);
						oPreparedStatement.execute();
					}
					
				}
			}
			catch( Exception eErr )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "Error in updateEvents ", eErr );
				else
					eErr.printStackTrace();
			}
			finally
			{
				// Each close is in its own try, so a failure in one still lets the others run and
				// the connection be released.
				try
				{
					if(oPreparedStatement != null)
						oPreparedStatement.close(); 
					oPreparedStatement = null;
				}
				catch( Exception exc )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", exc );
					else
						exc.printStackTrace();
				}
				try
				{
					if(oResultSet != null)
						oResultSet.close();
					oResultSet = null;
				}
				catch( Exception exc )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", exc );
					else
						exc.printStackTrace();
				}
			  
				try
				{
					// Returns the connection to the manager on every path that obtained one.
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception exc )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", exc );
					else
						exc.printStackTrace();
				}
			}
		}
		return isDone;	
}
	/**
	 * Call this before start; otherwise select_job_2 receives null as its job id.
	 */
	public void setJobId(String sJob){
		m_sJobId = sJob;
	}
}
