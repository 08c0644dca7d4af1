package com.torbevex.nos2.reloader;

import com.torbevex.nos2.core.MessageHandler;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.reloader.data.MessageList;
import com.torbevex.nos2.util.Logger;

import java.io.File;

/**
 * Event Reloader Thread. 
 */
public class EventReloader extends Thread {

	// thread environment
	private String m_sThreadName;
	
	private Logger m_oLogger;

	private Logger m_oMessageReloaderLogger;
	
	private boolean m_isAlive = true;

	private boolean m_isRunning = false;

	// project
	private MessageHandler m_oMessageHandler;
	
	// configuration
	private NOS2Configuration 	m_oNOS2Configuration = null;
	
	private String	m_sWorkingDir;
	
	private String	m_sReloadFolderName;
	
	// diagnostic
	private WatchDogMonitor m_oWatchDogMonitor;
	
	// event reloader
	private EventReloaderConfiguration m_oEventReloaderConfiguration;
	
	/**
	 * Event Reloader Thread constructor
	 *  
	 * @param oMessageHandler
	 * @param oLogger
	 * @param sWorkingDir
	 */
	public EventReloader(MessageHandler oMessageHandler, Logger oLogger, String sWorkingDir) {		
		m_sThreadName = "EventReloader";
		// configure logger
		m_oLogger = new Logger(m_sThreadName, oLogger);
		
		// configure diagnostic for current thread
		m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);

		m_sWorkingDir = sWorkingDir;

		m_oMessageReloaderLogger = null;
		
		m_oMessageHandler = oMessageHandler;
	
		m_oNOS2Configuration = NOS2Configuration.getInstance();
		m_sReloadFolderName = m_oNOS2Configuration.getReloadFolder();
		
		configureThread();
	}
	
	/**
	 * Event Reloader thread configurator
	 */
	private void configureThread() {
		setName(m_sThreadName);
		setPriority(Thread.NORM_PRIORITY);
		// As a daemon thread it does not keep the JVM running on exit.
		setDaemon(true);		
	}
	
	
	public void run() {
		m_oLogger.LogInfo("Starting " + getName() + "...");	
		
		m_isAlive = true;
		m_isRunning = true;

		// register diagnostic for current thread
		WatchDog.getInstance().register(m_oWatchDogMonitor);
		
		File			oInputDir = new File(m_sReloadFolderName);
		File[]			oFileList = null;
		

		// Polls the reload folder about once a second until shutdown clears m_isAlive. An
		// exception is logged, and the next pass starts at once without the one-second sleep.
		while (m_isAlive) {
			m_oWatchDogMonitor.clear();

			try {			
				// check current reload folder
				if ( (oInputDir != null) && oInputDir.exists() && oInputDir.isDirectory() ) {
					
					// get the file list from the reload folder
					oFileList = oInputDir.listFiles();
		
					// file list is not empty?		
					if ((oFileList != null) && (oFileList.length != 0)) {
						
						// check each file in folder
						for ( int i = 0; i < oFileList.length; i++ ) {
							
							// get file
							File oEventFile = oFileList[i];
								
							// Paths ending in tmp are files already renamed below, so a file is
							// not picked up twice.
							if (oEventFile.isFile() && !oEventFile.getAbsolutePath().endsWith("tmp")) {
								if (m_oMessageReloaderLogger == null)	{
									// Created at the first event file found, as <working
									// dir>/log/MessageReloader.log.
									m_oMessageReloaderLogger = new Logger( m_sWorkingDir + File.separator + "log" + File.separator + "MessageReloader.log");
								}
								m_oMessageReloaderLogger.LogInfo("Starting reload log " + oEventFile);
																				
								// add .tmp extension to event file
								File oTmpFile = new File(oEventFile.getAbsolutePath()+".tmp");
								// Renamed before processing, so the next poll skips it; the .tmp
								// path is what MessageList receives.
								oEventFile.renameTo(oTmpFile);
									
								// reload event
								handleEventReloadFile(oTmpFile);
							}
							else
								continue;							
						}
					} // if (oFileList.length != 0)
				} // if oInputDir is not null			
				
				Thread.currentThread();
				sleep(1000);
			}
			catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error during event reload ", e);					
				}
				else {
					e.printStackTrace();					
				}
			}
		}
	
		try {
			m_isRunning = false;

			// remove diagnostic from current thread
			WatchDog.getInstance().unregister(m_oWatchDogMonitor);
			m_oWatchDogMonitor = null;
		}
		catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error: ", e);			
			}
			else {
				e.printStackTrace();
			}
		}
		finally {
			if (m_oLogger != null) {
				m_oLogger.LogInfo(getName() + " is off");			
			}
			oInputDir = null;
			oFileList = null;
		}
	}

	/**
	 * Starts event reloading
	 * 
	 * @param oEventFile
	 */
	private void handleEventReloadFile(File oEventFile) {
		// Each file gets its own MessageList, which is started here.
		MessageList oMessageList = new MessageList(m_oMessageReloaderLogger, oEventFile, m_oMessageHandler);
		 oMessageList.start();
	}

	public void shutdown() {	// public method: stop current thread
		try {
			if (m_oLogger != null) {
				m_oLogger.LogInfo("Shutting down " + getName() + "...");				
			}
			// The run loop stops after its current pass, and run() clears m_isRunning once it has
			// left the loop.
			m_isAlive = false;
			
			// thread alive -> wait for disabling
			long lDisableTime = System.currentTimeMillis();
			while (m_isRunning) {
				// 5 seconds elapsed?
				long lCurrentTime = System.currentTimeMillis();
				// Waits at most about 5 seconds, checking once a second. If the clock goes
				// backwards and the start time is now in the future, the wait ends at once.
				if ((lDisableTime > lCurrentTime) || ((lCurrentTime - lDisableTime) >= 5000)) {
					break;
				}
				
				// 1 second
				sleep(1000);
			}
		}
		catch (Throwable eExit) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error: ", eExit);				
			}
			else {
				eExit.printStackTrace();
			}
		}
	}
	
	/**
	 * Also true before run() has started, because m_isRunning starts as false.
	 */
	public boolean terminated() {
		return !m_isRunning;
	}
}
