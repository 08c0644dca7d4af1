/*
 * Runs a single daemon thread that polls registered WatchDogMonitor objects and logs escalating
 * warnings for those that have not been reset. Monitors join and leave through register() and
 * unregister(). run() wakes every second, and on every twentieth tick it calls check() on each
 * monitor while holding the list's lock, mapping the returned miss count to a log level.
 * shutdown() clears the alive flag and waits briefly for run() to exit, after which clean()
 * empties and drops the list. getInstance() creates the one instance on first use.
 */
package com.torbevex.nos2.core.diagnostic;

import com.torbevex.nos2.util.Logger;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * This class represents the watch-dog manager that handles 
 * all the class extending the a WatchDogMonitor and that uses the
 * capabilities provided by this class to qualify themselves
 * 
 *
 */

public class WatchDog extends Thread {
	/**
	 * These are thresholds on the miss count returned by WatchDogMonitor.check(). A count of 1
	 * produces no log.
	 */
	private static final int FIRST_ALERT = 2;
	private static final int SECOND_ALERT = 3;
	private static final int LAST_ALERT = 4;
	private static final int DESTROY_APP = 5;
	
	/**
	 * Counts one-second ticks since the last scan and is reset to 0 when it reaches 20.
	 */
	private int m_iCounter;
	private String m_sThreadName             = "WatchDog";
	public  static WatchDog m_oWatchDogInstance = null;
	public  ArrayList<WatchDogMonitor> m_oWatchDogMonitorList            = null;
	/**
	 * Holds the monitor currently being checked during a scan in run(). clean() nulls it.
	 */
	private WatchDogMonitor 		  m_oTempWatchDogMonitor 	  = null;
	private Logger 					  m_oLogger;
	
	/**
	 * m_isAlive keeps the loop going, and m_isRunning tells shutdown() whether run() has finished.
	 */
	private boolean m_isAlive;
	private boolean m_isRunning;
	
	/**
	  * Private Constructor can be invoked only by getInstance()
	 * @param oParent
	 */
	private WatchDog(Logger oParent){
		m_iCounter = 0;
		// Without a parent logger, m_oLogger stays null, and every log call in this class falls
		// back to doing nothing or to printStackTrace().
		if(oParent!=null)
			m_oLogger = new Logger(m_sThreadName,oParent);
		this.configureThread();
		m_oTempWatchDogMonitor=null;
		
		//Create the list of monitored threads
		try 
		{
			m_oWatchDogMonitorList = new ArrayList<WatchDogMonitor>();			
		} 
		catch (Throwable e) 
		{
			if(m_oLogger!=null)
				m_oLogger.LogThrown("Error during creating m_oWatchDogMonitorList: ", e);
			else
				e.printStackTrace();
		}
	}
	
	private void configureThread(){	
		m_isAlive   = true;
		m_isRunning = false;
		if (m_oLogger!=null)
			m_oLogger.LogInfo("Initializing WatchDog manager...");
		this.setName(m_sThreadName);
		this.setPriority(Thread.MAX_PRIORITY); // top priority
		// As a daemon, this thread does not keep the JVM alive on its own.
		this.setDaemon(true);
	}
	
	/**
	  * 
	  * This method return a Singleton WatchDog object
	 * @return m_oWatchDogInstance
	 */
	public static WatchDog getInstance(){
		if(m_oWatchDogInstance == null)
			m_oWatchDogInstance = new WatchDog(null);
		return m_oWatchDogInstance;		
	}
	
	/**
	  *
	 * @param oParent
	 * @return m_oWatchDogInstance
	 */
	public static WatchDog getInstance(Logger oParent){
		// oParent is used only when the instance is first created. If an instance already exists,
		// including one made by getInstance() with no argument, it is returned and oParent is
		// ignored.
		if(m_oWatchDogInstance == null)
			m_oWatchDogInstance = new WatchDog(oParent);
		return m_oWatchDogInstance;		
	}

	/**
	 * This method adds the passed WatchDogMonitor to the monitored list
	 * @param oWatchDogMonitor 
	 */
	public void register(WatchDogMonitor  oWatchDogMonitor){		
		
		if (m_oLogger!=null) 
			m_oLogger.LogInfo("Registration request from " + oWatchDogMonitor.getName());
		
		try {
			// Holding the list's lock means this waits while run() is scanning, so the list never
			// changes mid-iteration. A monitor already present by equals() is not added twice.
			synchronized(m_oWatchDogMonitorList)
			{
				if(!m_oWatchDogMonitorList.contains(oWatchDogMonitor)){							
					m_oWatchDogMonitorList.add(oWatchDogMonitor);
					if(m_oLogger!=null) 
						m_oLogger.LogInfo(oWatchDogMonitor.getName() + " registration done!");
				}
				else
					if(m_oLogger!=null)
						m_oLogger.LogInfo(oWatchDogMonitor.getName() + " already registered!");
			}
		} 
		catch (Exception e) {
			if(m_oLogger!=null)
				m_oLogger.LogThrown("Error during register: " + oWatchDogMonitor.getName() + " ", e);
			else
				e.printStackTrace();
		}
	}
	
	/**
	 * This method removes the passed WatchDogMonitor from the monitored list 
	 * @param oWatchDogMonitor 
	 */
	public void unregister(WatchDogMonitor  oWatchDogMonitor){
		if (m_oLogger!=null)
			m_oLogger.LogInfo("Unregistration request from " + oWatchDogMonitor.getName());
		
		try {
			synchronized(m_oWatchDogMonitorList)
			{
				if(m_oWatchDogMonitorList.contains(oWatchDogMonitor)){							
					m_oWatchDogMonitorList.remove(oWatchDogMonitor);
					if(m_oLogger!=null)
						m_oLogger.LogInfo(oWatchDogMonitor.getName() + " unregistration done!");
				}
				else
					if(m_oLogger!=null)
						m_oLogger.LogInfo(oWatchDogMonitor.getName() + " is not present in registration list!");
			}
		} 
		catch (Exception e) {
			if(m_oLogger!=null)
				m_oLogger.LogThrown("Error during unregister: " + oWatchDogMonitor.getName() + " ", e);
			else
				e.printStackTrace();
		}
	}	
	
	/***
	 * Overrides Thread.run() - used for timing
	 */
	@Override
	public void run() {	
		m_isAlive = true;
		m_isRunning = true;
		if (m_oLogger!=null)
			m_oLogger.LogInfo("Starting " + getName() + "...");
		
		while (m_isAlive) {			
			try {
				// If the sleep throws, the increment is skipped, so that tick does not count
				// toward the 20.
				Thread.currentThread().sleep(1000); //check all threads registered every 20 sec
				m_iCounter++;
			} 
			catch (Exception e) {
				if (m_oLogger!=null)
					m_oLogger.LogThrown("Error: ", e);
				else
					e.printStackTrace();
			}
			
			// Example for a monitor that never calls clear(): scans at 20, 40, 60, 80 and 100
			// seconds return 1 to 5. These give no log, then the first, second and last warnings,
			// then a fatal message that repeats on every later scan.
			if (m_iCounter==20){
				m_iCounter=0;					
				try {
					synchronized(m_oWatchDogMonitorList){
						ListIterator oWatchDogMonitorListIterator = m_oWatchDogMonitorList.listIterator();						
						while (oWatchDogMonitorListIterator.hasNext()) {
							m_oTempWatchDogMonitor = (WatchDogMonitor) oWatchDogMonitorListIterator.next();
							int iTmpCheck = m_oTempWatchDogMonitor.check();
							if (iTmpCheck==FIRST_ALERT){
								if (m_oLogger!=null)
									m_oLogger.LogWarning("First warning! No response from the thread " + m_oTempWatchDogMonitor.getName());
							} else if (iTmpCheck==SECOND_ALERT){
									if (m_oLogger!=null)
										m_oLogger.LogInfo("Second warning! No response from the thread " + m_oTempWatchDogMonitor.getName());
							} else if (iTmpCheck==LAST_ALERT){
									if (m_oLogger!=null)
										m_oLogger.LogWarning("LAST WARNING! No response from the thread " + m_oTempWatchDogMonitor.getName());
							} else if (iTmpCheck>=DESTROY_APP){
									if (m_oLogger!=null)
										m_oLogger.LogFatal("The thread " + m_oTempWatchDogMonitor.getName() + " is no longer active. Shutdown the system");
							}
						}
					}
				}catch (Exception e) {
					if (m_oLogger!=null)
						m_oLogger.LogThrown("Error: ", e);
					else
						e.printStackTrace();
				}								
			}
		}
		// This point is reached after shutdown() clears m_isAlive. m_isRunning is cleared before
		// clean() so that a waiting shutdown() can return.
		try {
			m_isRunning = false;
			clean();
		} 
		catch (Exception e1) {
			if (m_oLogger!=null)
				m_oLogger.LogThrown("Error: ", e1);
			else
				e1.printStackTrace();
		}
		finally {
			if (m_oLogger!=null)
				m_oLogger.LogInfo(getName() + " is off");
		}
	}
	
	public void shutdown() {		
		try {
			if(m_oLogger!=null)
				m_oLogger.LogInfo("Shutting down " + getName() + "...");
			m_isAlive = false;
			// Polls once a second for at most 5 seconds, and a clock that moves backwards also
			// ends the wait. The method returns whether or not run() has stopped.
			long lDisableTime = System.currentTimeMillis();
			long lCurrentTime = System.currentTimeMillis();
			while (m_isRunning) {
			      lCurrentTime = System.currentTimeMillis();				
			      if( lDisableTime > lCurrentTime  || (lCurrentTime - lDisableTime >= 5000))//5 seconds
			    	  break;
			      sleep(1000);
			   } 
		} 
		catch (Throwable eExit) {
			if(m_oLogger!=null)
				m_oLogger.LogThrown("Error: ", eExit);
			else
				eExit.printStackTrace();
		}
	}	
	
	public void clean(){		
		try {	
			synchronized(m_oWatchDogMonitorList){
				m_oWatchDogMonitorList.clear();
			}
		}
		catch (Exception e) {
			if (m_oLogger!=null)
				m_oLogger.LogThrown("Error: ", e);
			else{
				e.printStackTrace();
			}
		}
		finally {
			// The list is nulled even if clear() failed. After that, register() and unregister()
			// fail inside their try blocks and only log.
			m_oWatchDogMonitorList = null;
			m_oTempWatchDogMonitor = null;
		}
	}
}
