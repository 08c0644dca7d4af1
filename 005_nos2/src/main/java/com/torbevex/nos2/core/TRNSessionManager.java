package com.torbevex.nos2.core;

import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.util.Logger;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Thread that accepts TCP connections on the configured TRN port and gives each one to its own
 * NSSocket. It also keeps a list of named registrations, each holding a 48 hour lease. It is a
 * daemon, so it never keeps the JVM alive on its own.
 */
public class TRNSessionManager extends Thread {
	
	//----------------------------
	//	Class Variable Declaration
	//----------------------------

	private final long	m_lLEASE_TIME		= 172800000; //48 * 60 * 60 * 1000 = 48 hours lease time

	private String		m_sThreadName		= "TRNSessionManager";
	private boolean		m_bError;
	private boolean		m_bAlive;
	private boolean		m_bRunning;


	// Reference Classes
	private Logger				m_oLogger;
	private WatchDogMonitor		m_oWatchDogMonitor;
	private DatabaseManager		m_oDatabaseManager;

	private int					m_iLocalPort;
	private String				m_sFeaturesPath;
	private Vector				m_RegistrationList;

	//----------------------------
	//	RegistrationSession
	//	Inner Class
	//----------------------------

	private class RegistrationSession {

		//----------------------------
		//	Class Variable Declaration
		//----------------------------

		private int 	m_iRegistrationCounter;
		/**
		 * Lease deadline as epoch milliseconds; the session counts as expired once the clock
		 * reaches it.
		 */
		private long	m_lLeaseTime;
		private String	m_sName;

		//----------------------------
		//	RegistrationSession Method 
		//  Builds a RegistrationSession Object
		//----------------------------
		public RegistrationSession(String sName) {

			// Deadline is now plus 172800000 ms, e.g. created at 1000 ms gives 172801000 ms.
			m_lLeaseTime		= System.currentTimeMillis()+m_lLEASE_TIME;
			m_iRegistrationCounter	= 1;
			m_sName 			= sName;

		} // end RegistrationSession method

		//----------------------------
		//	upDate Method
		//	Updates the RegistrationSession Object
		//----------------------------
		public boolean upDate(String tsName) {

			boolean ok = false;

			try	{
				// Names match case-insensitively. A null tsName never matches, so the lease and
				// counter stay unchanged.
				if (m_sName.equalsIgnoreCase(tsName)) {
					m_lLeaseTime = System.currentTimeMillis()+m_lLEASE_TIME;
					m_iRegistrationCounter++;
					ok = true;
				} // end if tsName...
			} catch (Exception e) {
				if (m_oLogger!=null) m_oLogger.LogThrown("Error: ",e);
				else e.printStackTrace();
			} // end catch (Exception e)

			return ok;

		} // end upDate method

		//----------------------------
		//	getCounter Method
		//	Returns the Registration Counter
		//----------------------------
		public int getCounter() { return m_iRegistrationCounter; }

		//----------------------------
		//	getName Method
		//	Returns the device's name
		//----------------------------
		public String getName() { return m_sName; }

		//----------------------------
		//	isOutOfDate Method
		//	Returns if lease time is out of date;
		//----------------------------
		public boolean isOutOfDate() {

			return m_lLeaseTime <= System.currentTimeMillis();

		} // end isOutOfDate method

	} // end RegistrationSession inner class


	//----------------------------
	//	TRNSessionManager Method 
	//  Builds a TRNSessionManager Object
	//----------------------------

	public TRNSessionManager(String workingDir, DatabaseManager tDatabaseManager, Logger oParentLogger) {

		m_oLogger 				= new Logger(m_sThreadName, oParentLogger);
		m_oDatabaseManager		= tDatabaseManager;
		// run() replaces this list with a new empty Vector when the thread starts.
		m_RegistrationList		= new Vector();

		m_bAlive 				= true;
		m_bRunning 				= false;
		m_bError 				= false;
		
		// Load config
        NOS2Configuration oConfig = NOS2Configuration.getInstance();
		m_iLocalPort			= oConfig.getTrnPort();
		
		
		// Without a working directory the features path falls back to the bare separator.
		if (workingDir!=null)
			m_sFeaturesPath		= workingDir + File.separator + "features" + File.separator + "_config" + File.separator;
		else
			m_sFeaturesPath		= File.separator;

		m_oWatchDogMonitor 		= new WatchDogMonitor(m_sThreadName);

		this.setName(m_sThreadName);
		this.setPriority(Thread.NORM_PRIORITY);
		this.setDaemon(true);

	} // end TRNSessionManager method

	//----------------------------
	//	run method 
	//
	//----------------------------

	public void run() {

		ServerSocket	oConnectionManager;
		
		RegistrationSession tRegistrationSession;

		try	{

			m_bRunning = true;

			if (m_oLogger!=null) m_oLogger.LogInfo("Waiting for device registrations...");

			WatchDog.getInstance().register(m_oWatchDogMonitor);

			m_RegistrationList = new Vector();

			oConnectionManager = new ServerSocket(m_iLocalPort);

			// accept() gives up after 1 s so the loop can recheck m_bAlive and purge expired
			// leases even when no device connects.
			oConnectionManager.setSoTimeout(1000);

			// Something like a WebServer ...

			while (m_bAlive) {

				// Reset Monitor
				
				try	{

					// Cleared every pass; a pass with no connection takes about 1.25 s (1 s accept
					// timeout plus 250 ms sleep).
					m_oWatchDogMonitor.clear();

					(new NSSocket( oConnectionManager.accept(), this, m_oLogger)).start();

				} catch (SocketTimeoutException e) {
					// It's not an error: the timeout lets the loop check m_bAlive and clean the registrations
				} catch (Throwable eLoop) {
					if (m_oLogger!=null) m_oLogger.LogThrown("Error accepting socket connection : ",eLoop);
					else eLoop.printStackTrace();
				} finally {
					// Remove outofdate registration
					
					try	{
						// Same lock as addRegistration and checkRegistration, so a lease cannot be
						// renewed while it is being purged.
						synchronized(m_RegistrationList) {
							Enumeration sessions = m_RegistrationList.elements();
							while (sessions.hasMoreElements()) {
								try {
									tRegistrationSession = (RegistrationSession)sessions.nextElement(); 
									if (tRegistrationSession.isOutOfDate()) {
										m_oLogger.LogInfo("[" + tRegistrationSession.getName() + "] Removed from registration list");
										// Vector's Enumeration is not fail-fast. Removing shifts
										// later entries down, so the entry right after a removed
										// one is skipped in this pass and checked on the next.
										m_RegistrationList.removeElement(tRegistrationSession); 
									} // end if tRegistrationSession.isOutOfDate()
								} catch (Exception e) {
									if (m_oLogger!=null) m_oLogger.LogThrown("Error: ",e);
									else e.printStackTrace();
								} // end catch (Exception e)   
							} // end while (sessions.hasMoreElements())
						} // end synchronized(m_RegistrationList)
					} catch (Exception e) {
						if (m_oLogger!=null) m_oLogger.LogThrown("Error: ",e);
						else e.printStackTrace();
					} // end catch (Exception e)   

					// Runs after every accepted connection too, so at most about four connections
					// are accepted per second. An interrupt here leaves the loop through the outer
					// catch and ends the thread.
					sleep(250);
				} // end finally
			} // end while (m_bAlive)

			// Close Connection Manager
			try {
				if (oConnectionManager!=null) oConnectionManager.close();
				oConnectionManager = null;
			} catch (Exception e) {
				if (m_oLogger!=null) m_oLogger.LogThrown("Error during oConnectionManager.close ",e);
				else e.printStackTrace();
			} // end catch (Exception e)   

		} catch (Throwable eRun) {
			if (m_oLogger!=null) m_oLogger.LogThrown("Error on tini name registration manager : ",eRun);
			else eRun.printStackTrace();
		} finally {
			// Reached even when the ServerSocket could not be opened, so shutdown() stops waiting
			// and the monitor is always unregistered.
			m_bRunning = false;
			WatchDog.getInstance().unregister(m_oWatchDogMonitor);
			m_oWatchDogMonitor = null;
		} // end finally

	} // end run method

	//----------------------------
	//	addRegistration Method 
	//
	//----------------------------

	public void addRegistration(String sName) {

		// Renews the lease of an existing name or adds a new one with counter 1, so a name is
		// never added twice.
		boolean bUpdate = false;
	
		Enumeration oSessions = null;
		RegistrationSession oSession = null;

		try	{

			synchronized(m_RegistrationList) {
				oSessions = m_RegistrationList.elements(); 
				while (oSessions.hasMoreElements())	{
					try	{
						oSession = (RegistrationSession)oSessions.nextElement();
						// The loop does not stop at the first match, so every entry that matches
						// is renewed.
						if (oSession.upDate(sName)) {
							m_oLogger.LogInfo("[" + oSession.getName() + "] " + oSession.getCounter() + " registrations update done");
							bUpdate = true;
						} // end if oSession.upDate(sName)
					} catch (Exception e) {
						if (m_oLogger!=null) m_oLogger.LogThrown("Error: ",e);
						else e.printStackTrace();
					} // end catch (Exception e)   
				} // end while (oSessions.hasMoreElements())
				// End of vector, add last name
				if (!bUpdate) {
					// Reached only when no entry matched, including when the list is empty.
					oSession = new RegistrationSession(sName);
					m_RegistrationList.addElement(oSession);
					if (m_oLogger!=null) m_oLogger.LogInfo("[" + oSession.getName() + "] Registrations done");
				} // end if (!bUpdate)
			} // end synchronized(m_RegistrationList)
		} catch (Exception e) {
			if (m_oLogger!=null) m_oLogger.LogThrown("Error: ",e);
			else e.printStackTrace();
		} finally {
			oSession = null;
			oSessions = null;
		} // end finally   


	} // end addRegistration method

	//----------------------------
	//	checkRegistration Method 
	//
	//----------------------------

	public boolean checkRegistration(String sName) {

		// Matches names only; an expired lease still counts until the run loop removes it.
		boolean bNameFound = false;
	
		Enumeration oSessions = null;
		RegistrationSession oSession = null;

		try	{

			synchronized(m_RegistrationList) {
				oSessions = m_RegistrationList.elements();

				while (!bNameFound && oSessions.hasMoreElements()) {
					try	{
						oSession = (RegistrationSession)oSessions.nextElement();
						// A null sName never matches, so the method returns false.
						bNameFound = oSession.getName().equalsIgnoreCase(sName); 
					} catch (Exception e) {
						if (m_oLogger!=null) m_oLogger.LogThrown("Error: ",e);
						else e.printStackTrace();
					} // end catch (Exception e)   
				} // end while (!bNameFound && oSessions.hasMoreElements())
			} // end synchronized(m_RegistrationList)
		} catch (Exception e) {
			if (m_oLogger!=null) m_oLogger.LogThrown("Error: ",e);
			else e.printStackTrace();
		} finally {
			oSession = null;
			oSessions = null;
		} // end finally   

		return bNameFound;

	} // end checkRegistration method

	//----------------------------
	//	setFeaturesPath Method 
	//
	//----------------------------

	public void setFeaturesPath(String tsFeaturesPath) {

		// Used as given; the constructor's form ends with a separator, and callers are expected to
		// keep that.
		m_sFeaturesPath = tsFeaturesPath;

	} // end setFeaturesPath method

	//----------------------------
	//	getFeaturesPath Method 
	//
	//----------------------------

	public String getFeaturesPath() { return m_sFeaturesPath;  }

	//----------------------------
	//	terminated Method 
	//	Answers if the thread is terminated
	//----------------------------

	public boolean terminated() { return !m_bRunning;  }

	//----------------------------
	//	isRunning Method 
	//	Answers if the thread is running
	//----------------------------

	public boolean isRunning() { return m_bRunning;  }

	//----------------------------
	//	isOnError Method 
	//
	//----------------------------

	public boolean isOnError() { return m_bError;  }

	//----------------------------
	//	shutdown Method 
	// 	Shuts the thread down
	//----------------------------

	public void shutdown() {

		long lDisableTime;
		long lCurrentTime;

		try	{
			if (m_oLogger!=null) m_oLogger.LogInfo("Shutting down tini name registration manager");

			m_bAlive=false;
			lDisableTime = System.currentTimeMillis();
			while (m_bRunning) {
				lCurrentTime = System.currentTimeMillis();
				// Waits at most about 2 s, checking every 500 ms. A clock that has moved backwards
				// also ends the wait, and the thread may still be running after this.
				if ((lDisableTime > lCurrentTime) || ((lCurrentTime - lDisableTime) >= 2000)) break; else sleep(500);
			} // end while (m_bRunning)
			// Logged only when the thread really stopped within the wait.
			if (!m_bRunning) if (m_oLogger!=null) m_oLogger.LogInfo("Tini name registration manager stopped ");
		} catch (Throwable eExit) {
			if (m_oLogger!=null) m_oLogger.LogThrown("Error: ",eExit);
			else eExit.printStackTrace();
		} // end catch (..)

	} // end shutdown method

	//----------------------------
	//	getDatabaseManager Method
	//----------------------------

	public DatabaseManager getDatabaseManager() { return m_oDatabaseManager;  }

} // end TRNSessionManager class
