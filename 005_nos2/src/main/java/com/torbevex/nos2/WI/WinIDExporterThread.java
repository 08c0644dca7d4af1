/*
 * Runs a background daemon thread that, about every five seconds and only while automatic sending
 * is enabled in the configuration, reads the customer orders ready for export from the database.
 * For each order with no existing output file it has CreateExpFile build a set of files in a
 * temporary folder, zips that folder into the send folder, and deletes the temporary files. It
 * then writes a notification and stores the zip path and creation date back on the order row. The
 * run loop and shutdown share the m_isAlive and m_isRunning flags, so the expected order is
 * construct, start, shutdown, then terminated to check the outcome.
 */
package com.torbevex.nos2.WI;

import Key.Ki;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.properties.TorbevexPropertiesFile;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.util.DLFile;
import com.torbevex.nos2.util.Logger;
import com.torbevex.nos2.util.Zip;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * Polling worker thread; one instance owns its own logger, export-file builder and watchdog
 * monitor.
 */
public class WinIDExporterThread extends Thread
{
	/** Thread name */
	private String					m_sThreadName = "WinIDExporter";
	
	/** WIN ID Mask Value */
	private final int 				m_iWIMASK = 0x00000100;
	
	/** Reference to application logger */
	private Logger					m_oLogger;
	/** Thread status variables */
	private boolean					m_isAlive;
	/**
	 * m_isAlive is cleared by shutdown to end the run loop; m_isRunning is true only while run is
	 * executing and is what shutdown and terminated watch.
	 */
	private boolean					m_isRunning;
	
	/** Key Manager */
	private Ki						m_oKeyManager;
	
	/** Reference to sql queries properties file */
	private CoreQueryProperties	m_oSqlProperties;
	
	/** Reference to Database Manager */
	private DatabaseManager			m_oDatabaseManager;
	
	/** Reference to nos2 configuration */
	private NOS2Configuration		m_oNOS2Configuration;
	
	/** Reference to Create Export Files */
	private CreateExpFile			m_oCreateExpFile;
	
	/** The local watchDogMonitor. */
	private WatchDogMonitor 		m_oWatchDogMonitor;
	
	/**
	* Costruttore.
	* 
	* @param oDatabaseManager Il database manager.
	* @param oLogger  Il logger del sistema.
	* @param oKeyManager Il key manager.
	*/
	public WinIDExporterThread( DatabaseManager oDatabaseManager, Logger oLogger, Ki oKeyManager )
	{
		super();
		
		// Wraps the caller's logger under the thread name; every log call below still checks for
		// null before use.
		m_oLogger = new Logger( m_sThreadName, oLogger );
		m_oNOS2Configuration = NOS2Configuration.getInstance();
		m_oDatabaseManager = oDatabaseManager;
		
		// Recupero l'istanza del file delle properties delle queries .
		m_oSqlProperties = CoreQueryProperties.getInstance();
		// The export-file builder shares this thread's database manager and logger.
		m_oCreateExpFile = new CreateExpFile(m_oDatabaseManager, m_oLogger);
		
		m_oKeyManager = oKeyManager;
		
		m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);
		
		configureThread();
	}
	
	/**
	* Configura il thread (nome, priorita', daemon).
	*/
	private void configureThread()
	{
		//setting thread status
		m_isAlive = true;
		// Leaving this false means terminated reports true until run has actually started.
		m_isRunning = false ;
		
		this.setName( m_sThreadName ) ;
		this.setPriority( Thread.NORM_PRIORITY ) ;
		// As a daemon, this thread does not keep the JVM alive on its own.
		this.setDaemon( true ) ;
	}
	
	/**
	* Loop principale.
	* 
	*/
	public void run() {
		
		//1) Log Iniziale ;
		if ( m_oLogger != null ) 
			m_oLogger.LogInfo( "Starting " + getName() + "..." );
		
		Connection oConnection = null ;
		PreparedStatement oPreparedStatement = null ;
		ResultSet oResultSet = null ;
		String sSqlQuery = "" ;
		
		long lTime;
		String sWinIdFileName = "";
		String sWinIdPath = "";
		String sWISendFileName = "";
		
		Vector sJobFileName = null;
		String sJobId = "";
		
		File[] oFileList = null;
		String sFilename = "";
		boolean isFileFound = false;
		
		// iPollingCounter counts one-second sleeps, so the database work runs on every fifth pass.
		int iPollingCounter = 0 ;
		int iPermissionCounter = 30;
		
		m_isAlive = true;
		m_isRunning = true;
		
		// Registered for the whole life of the loop and unregistered only after the loop exits.
		WatchDog.getInstance().register(m_oWatchDogMonitor);
		
		while (m_isAlive)
		{
			try{
				
				// Cleared at the top of every iteration, including the ones that only sleep.
				m_oWatchDogMonitor.clear();
				
				if( iPermissionCounter == 30 )
				{
					// ogni 5 cicli recupero la connessione.
					if ( iPollingCounter == 5 )
					{
						// Trace: the counter goes 0 to 5 over five sleeps, the work runs and the
						// counter resets to 0. If no connection is returned, the next attempt
						// comes five sleeps later.
						iPollingCounter = 0 ;
						
						if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
						{
							try
							{
								// Read again on every cycle, so turning the setting off stops
								// exports without restarting the thread.
								boolean isAutomaticSendToWI  = m_oNOS2Configuration.getSendToWi();
								if ( isAutomaticSendToWI )
								{
									sSqlQuery = m_oSqlProperties.getProperty("select_customer_orders_ready_for_wi") ;
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery ) ;
									oResultSet = oPreparedStatement.executeQuery();
									
									while ( oResultSet.next() )
									{
										
										lTime = System.currentTimeMillis() ;
										sWinIdFileName = "";
										// All names for one order come from the same millisecond
										// value; for example, lTime 1000 gives winid_1000 and the
										// send file <send folder>/winid_1000.wij.
										sWinIdFileName = "winid_"+lTime;
										sWISendFileName = "";
										sWISendFileName = NOS2Configuration.getInstance().getWISendFolder() 
												+ File.separator + sWinIdFileName + ".wij";
										
										// No separator comes before "tmp", so lTime 1000 gives
										// <job folder>/tmpwinid_1000/ as the working folder.
										sWinIdPath = NOS2Configuration.getInstance().getWIJobFolder() 
												+ File.separator + "tmp" + sWinIdFileName + File.separator;
										
										sJobId = oResultSet.getString( "id" );
										
										sFilename = "";
										isFileFound = false;
										
										sFilename = oResultSet.getString("filename");
										
										// An order is skipped only when its filename column is
										// non-empty and that file exists on disk. A null, empty or
										// stale path causes the export to be rebuilt.
										if ( sFilename != null && !sFilename.equalsIgnoreCase("") )
										{
											File oXmlOut = new File( sFilename );
											if ( oXmlOut.exists() )
												isFileFound = true;
											oXmlOut = null;
										}
										if ( !isFileFound )
										{
											if ( m_oLogger != null )
												m_oLogger.LogDebug("Creazione file per WI");
											
											// All five builders write into the same temporary
											// folder, which is then zipped as a whole.
											m_oCreateExpFile.createWIJob( sJobId, sWinIdPath );
											m_oCreateExpFile.createWILabel( sJobId, sWinIdPath );
											m_oCreateExpFile.createWISpec( sJobId, sWinIdPath );
											m_oCreateExpFile.createWIManual( sJobId, sWinIdPath );
											m_oCreateExpFile.createFPPRoMat( sJobId, sWinIdPath );
											
											try{
												// Each of the following steps catches and logs its
												// own failure, so a failed zip still leads to
												// deletion, notification and the database update.
												Zip.zipFile(sWinIdPath, sWISendFileName, "*", m_oLogger);
											}
											catch ( Throwable eZip )
											{
												if ( m_oLogger != null )
													m_oLogger.LogThrown( "Error during Zip.zipFile ", eZip );
												else
													eZip.printStackTrace();
											}
											
											try{
												// Runs after zipping so the archive is built before
												// its source files are removed.
												DLFile.deleteFiles(sWinIdPath);
											}
											catch ( Throwable eDelFiles )
											{
												if ( m_oLogger != null )
													m_oLogger.LogThrown( "Error during DLFile.deleteFiles ", eDelFiles );
												else
													eDelFiles.printStackTrace();
											}
											
											try{
												// Passes the same lTime so the notification name
												// matches the zip name.
												writeNotification( lTime, sWISendFileName );
											}
											catch ( Throwable eSendInfo )
											{
												if ( m_oLogger != null )
													m_oLogger.LogThrown( "Error during writeNotification ", eSendInfo );
												else
													eSendInfo.printStackTrace();
											}
											
											PreparedStatement oPreparedStatement1 = null;
											
											try
											{
												Date oWiCreationDate = new Date( lTime );
												
												sSqlQuery = m_oSqlProperties.getProperty("update_customer_orders_filename_by_id");
												oPreparedStatement1 =  oConnection.prepareStatement( sSqlQuery ) ;
												// Parameter order: 1 is the zip path, 2 is the
												// creation date from lTime, and 3 is the order id
												// from the query row.
												oPreparedStatement1.setString( 1, sWISendFileName ) ;
												oPreparedStatement1.setDate( 2, oWiCreationDate ) ;
												oPreparedStatement1.setString( 3, sJobId ) ;
												oPreparedStatement1.executeUpdate() ;
											}
											catch( Exception e )
											{
												if ( m_oLogger != null )
													m_oLogger.LogThrown( "Error: ", e );
												else
													e.printStackTrace();
											}
											finally
											{
												try
												{
													if ( oPreparedStatement1 != null ) 
														oPreparedStatement1.close() ;
													oPreparedStatement1 = null ;
												}
												catch( Throwable eClose )
												{
													if ( m_oLogger != null )
														m_oLogger.LogThrown( "Error during oPreparedStatement1.close() ", eClose );
													else
														eClose.printStackTrace();
												}
											}
											
										}
									}
								}
							}
							catch( Exception e )
							{
								if ( m_oLogger != null )
									m_oLogger.LogThrown( "Error in select_jobs_ready_for_wi query ", e );
								else
									e.printStackTrace();
							}
							finally
							{
								try
								{
									if( oResultSet	!=	null	)
										oResultSet.close();
									// Reset to null so a later cycle's finally block does not
									// close an already closed result set.
									oResultSet	=	null	;
								}
								catch( Exception ex3 )
								{
									if ( m_oLogger != null )
										m_oLogger.LogThrown( "Error during oResultSet.close ", ex3 );
									else
										ex3.printStackTrace() ;
								}
								
								try
								{
									
									if( oPreparedStatement!=	null	)
										oPreparedStatement.close();
									oPreparedStatement	=	null	;
									
								}
								catch( Exception e )
								{
									if ( m_oLogger != null )
										m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
									else
										e.printStackTrace();
								}
								
								try
								{
									// Runs even when the query fails, so the connection is handed
									// back on every cycle that obtained one.
									m_oDatabaseManager.closeConnection( oConnection ) ;
								}
								catch( Exception ex2 )
								{
									if ( m_oLogger != null )
										m_oLogger.LogThrown( "m_oDatabaseManager.closeConnection( oConnection ) ", ex2 );
									else
										ex2.printStackTrace() ;
								}
							}
						
						}
					}
					
				}
				
				try
				{
					// The counter advances only after a sleep completes without an exception.
					currentThread().sleep( 1000 ) ;
					iPollingCounter++ ;
				}
				catch ( Exception e2 )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error: ", e2 );
					else
						e2.printStackTrace();
				}
			
			}
			catch( Exception e )
			{
				// Any exception from the cycle is logged and the loop continues; only m_isAlive
				// ends it.
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error in window identity thread ", e );
				else
					e.printStackTrace();
			}
			
		}
		
		try
		{
			// Cleared after the loop so that shutdown's wait loop and terminated can see that run
			// has finished.
			m_isRunning = false ;
			
			WatchDog.getInstance().unregister(m_oWatchDogMonitor);
			m_oWatchDogMonitor = null;
		}
		catch( Exception ex2 )
		{
			if ( m_oLogger != null )
				m_oLogger.LogThrown( "Error: ", ex2 );
			else
				ex2.printStackTrace();
		}
		finally
		{
			if ( m_oLogger != null ) 
				m_oLogger.LogInfo( getName() + " is off" ) ;
		}
		
	}
	
	public void shutdown() 
	{
		try
		{
			if ( m_oLogger != null )
				m_oLogger.LogInfo( "Shutting down " + getName() + "..." ) ;
			
			// Signals the run loop to stop; the loop notices the change only between iterations.
			m_isAlive = false ;
			
			long lDisableTime = System.currentTimeMillis() ;
			while( m_isRunning )
			{
				long lCurrentTime = System.currentTimeMillis() ;
				// Waits at most about five seconds, checking once per second. It also stops
				// waiting if the clock has moved backwards. It returns whether or not run has
				// finished, so callers should check terminated.
				if ( lDisableTime > lCurrentTime || ( lCurrentTime-lDisableTime ) >= 5000 )
					break ;
				sleep( 1000 ) ;
			}
		}
		catch ( Throwable eExit )
		{
			if ( m_oLogger != null )
				m_oLogger.LogThrown( "Error: ", eExit );
			else
				eExit.printStackTrace();
		}
		
	}
	
	public boolean terminated()
	{
		// Also true before run has started, because configureThread sets m_isRunning to false.
		return !m_isRunning ;
	}
	
	private void writeNotification( long lTime, String sAttachOrderPath )
	{
		TorbevexPropertiesFile oProperties = new TorbevexPropertiesFile();
		File oNotification = new File( NOS2Configuration.getInstance().getNotificationsFolder() 
				+ File.separator + "winid_"+lTime + ".prop" );
		// Properties are built only when no .prop file named after lTime exists in the
		// notifications folder.
		if ( !oNotification.exists() )
		{
			oProperties.setProperty("NOTIFICATION", "WINID_JOB");
			oProperties.setProperty("INSTANT", String.valueOf(lTime) );
			oProperties.setProperty("PARAM_COUNT", "0");
			oProperties.setProperty("ATTACH_COUNT", "1");
			oProperties.setProperty("ATTACH_1", sAttachOrderPath );
			oProperties.setProperty("ATTACH_KEY", "winid_"+lTime );
			
			try {
				
				// The properties are handed to encrypt with the .ntf path of the same name; a
				// failure is logged here and not passed on to run.
				oProperties.encrypt( NOS2Configuration.getInstance().getNotificationsFolder() 
					+ File.separator + "winid_"+lTime+".ntf" );
				
			} catch (Throwable eSendInfo) {
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error during sending information", eSendInfo );
				else
					eSendInfo.printStackTrace();
			}
		}

	}
	
}
