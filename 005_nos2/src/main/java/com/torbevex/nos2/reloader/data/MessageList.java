package com.torbevex.nos2.reloader.data;

import com.torbevex.nos2.core.MessageHandler;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.reloader.EventReloaderConfiguration;
import com.torbevex.nos2.util.Logger;
import com.torbevex.nos2.util.TimeConverter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Thread that reads one reload request file, replays its queued event lines through the
 * MessageHandler, then deletes the file and stops.
 */
public class MessageList extends Thread {

	private String m_sThreadName;
	
    private EventReloaderConfiguration m_oEventReloaderConf;
	
	private boolean m_isAlive;
	private boolean m_isRunning;

	private Vector m_oMessageVector;
	private Vector m_oTimestampVector;
	
	private Logger               m_oLogger;
	
	private boolean m_hasCustomConfiguration;
	
	private File m_oEventFile;
	private MessageHandler m_oMessageHandler;
	
	private WatchDogMonitor m_oWatchDogMonitor;
	
	public MessageList(Logger oParent, File oEventFile, MessageHandler oMessageHandler) {				
				
		m_oEventFile = oEventFile;
		m_oMessageHandler = oMessageHandler;
		
		m_isAlive = true;
		m_isRunning = false;
		
	    m_sThreadName =  "MessageList[" + m_oEventFile.getName() + "]";
	    		
		m_oLogger = new Logger(m_sThreadName, oParent);
		m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);
		
		m_oEventReloaderConf = new EventReloaderConfiguration(m_oLogger);
		// Defaults are set before the file is read so that a CONF block can override them.
		m_oEventReloaderConf.resetEventReloaderConfiguration();
		
		m_oMessageVector = new Vector();
		m_oTimestampVector = new Vector();
		
		m_hasCustomConfiguration = false;
		
		configureThread();
	}

	private void configureThread() {
	    
	    setName(m_sThreadName);
		setPriority(Thread.NORM_PRIORITY);		
		// As a daemon, this thread does not keep the JVM alive.
		setDaemon(true);
		
	}
	
	public void run() {
		
		FileInputStream oFileInputStream = null;
	    DataInputStream oDataInputStream = null;
	    BufferedReader oBufferedReader = null;
	    String sTheLine = "";
	    
		try {			
				
			// get the object to manipulate the file system  
        	oFileInputStream = new FileInputStream(m_oEventFile);
		    // get the object to manipulate the data system that allows read
		    oDataInputStream = new DataInputStream(oFileInputStream);
		    // get the really object to read a line		    
		    oBufferedReader = new BufferedReader(new InputStreamReader(oDataInputStream));
		    
		    /* read all lines from reload request file */
		    while ((sTheLine = oBufferedReader.readLine()) != null) {
		    	pushMessage(sTheLine.trim());
		    } // end while		
		    
		} catch(Exception eXcp) {
		    if (m_oLogger != null) m_oLogger.LogThrown("Error during event reload file ", eXcp);
		    try {
		    	// One retry after one second; lines already pushed by the failed attempt stay
		    	// queued.
		    	Thread.sleep(1000);
		    	// get the object to manipulate the file system  
		    	oFileInputStream = new FileInputStream(m_oEventFile);
			    // get the object to manipulate the data system that allows read
			    oDataInputStream = new DataInputStream(oFileInputStream);
			    // get the really object to read a line		    
			    oBufferedReader = new BufferedReader(new InputStreamReader(oDataInputStream));
			    /* read all lines from reload request file */
			    while ((sTheLine = oBufferedReader.readLine()) != null) {
			    	pushMessage(sTheLine.trim());
			    } // end while
		    } catch(Exception eX) {
		    	if (m_oLogger != null) m_oLogger.LogThrown("Error during event reload file ", eX);
		    }
		} finally {
			try {
			      if (oBufferedReader != null)
			    	  oBufferedReader.close();
			      oBufferedReader = null;

			      if (oDataInputStream != null)
			    	  oDataInputStream.close();
			      oDataInputStream = null;

			      if (oFileInputStream != null)
			    	  oFileInputStream.close();
			      oFileInputStream = null;
		    } // end try
			catch(Exception eXcp) {
				eXcp.printStackTrace();
			} // end catch
		} // end finally
		
		boolean isReloadVersion = true;
		boolean isToSent = true;
		String sTheMessage = null;
		long lCurrentTimestamp = 0;
		long lTheTimestamp = 0;
		long lDelay = 0;
		long lFromTimestamp = 0;
		long lToTimestamp = 0;
		int iCounter = 0;
		
		m_oLogger.LogInfo("Starting " + this.getName() + "...");
		m_oLogger.LogInfo(" RELOAD TYPE: " + m_oEventReloaderConf.getType());
		// The type and the From/To bounds are read only after the whole file is consumed, because
		// CONF lines in the file may have changed the configuration.
		isReloadVersion = m_oEventReloaderConf.getType().equalsIgnoreCase("RELOAD");
		lFromTimestamp = m_oEventReloaderConf.getFromTimestamp();
		lToTimestamp = m_oEventReloaderConf.getToTimestamp();
		
		m_isAlive = true;
		m_isRunning = true;
		WatchDog.getInstance().register(m_oWatchDogMonitor);
		while(m_isAlive) {
			try {
				
				m_oWatchDogMonitor.clear();
				
				// All lines are queued before this loop starts, so once the counter reaches the
				// queue size the replay ends. Called from this thread, shutdown still sees
				// m_isRunning true and waits its full 1250 ms before the request file is deleted.
				if(m_oMessageVector.size() > iCounter) {
					
					isToSent = true;
					
					sTheMessage = (String)m_oMessageVector.elementAt(iCounter);					
					
					/* Timestamp of the message */
					lTheTimestamp = Long.parseLong((String)m_oTimestampVector.elementAt(iCounter));
					
					// Messages older than the From bound are not sent.
					if((lFromTimestamp > TimeConverter.getMillisFromModifiedDate(lTheTimestamp,m_oLogger))) {
						isToSent = false;
					}
					
					// A To bound of 0 or less means no upper limit.
					if((lToTimestamp > 0) && (lToTimestamp < TimeConverter.getMillisFromModifiedDate(lTheTimestamp,m_oLogger))) {
						isToSent = false;
					}
						
					if(isToSent) {
						
						if(isReloadVersion)
						{
							// Each RELOAD message is sent at most once per 250 ms.
							Thread.currentThread().sleep(250);
							m_oLogger.LogInfo("RELOAD: "+ sTheMessage);
							m_oMessageHandler.reloadHandler(sTheMessage);
						} else {	
						
							lCurrentTimestamp = System.currentTimeMillis();
							// Delay is the time left until the converted timestamp, 0 if it has
							// passed. For example, now 10,000 and converted 12,500 gives 2,500. It
							// is only logged; the message is sent at once.
							lDelay = (lCurrentTimestamp > TimeConverter.getMillisFromModifiedDate(lTheTimestamp, m_oLogger)) ? 0 : (TimeConverter.getMillisFromModifiedDate(lTheTimestamp,m_oLogger) - lCurrentTimestamp);
							sTheMessage = replaceTimestampFromMessage(sTheMessage, String.valueOf(TimeConverter.getMillisFromModifiedDate(lTheTimestamp,m_oLogger)));
							
							if(m_oLogger != null) m_oLogger.LogInfo("DEMO: "+ sTheMessage);
							m_oLogger.LogInfo("DELAY: " + lDelay);
							m_oMessageHandler.reloadHandler(sTheMessage);
						} // end if(isReloadVersion)
					} // end if(isToSent)
					
					iCounter++;
					
				} else {
					// No more message;
					// stop the MessageList execution.
					shutdown();
					// remove the event reload xml file
					removeEventReloadFile();
				} // end if
				
			} // end try
			catch(Exception eXcp) {
				if(m_oLogger != null) m_oLogger.LogThrown("Error during event reload ", eXcp);
				// The counter also advances on failure, so a bad entry is skipped instead of
				// retried on every pass.
				iCounter++;
			} // end catch
			
		} // end while
		
		try {
			// After clean the vectors are null, so getTimestampVector returns null and
			// getMessageVector throws.
			clean();	
			m_isRunning = false;
			WatchDog.getInstance().unregister(m_oWatchDogMonitor);
			m_oWatchDogMonitor = null;
		} catch (Exception eEe) {
			if(m_oLogger != null) m_oLogger.LogThrown("Error: ", eEe);
			else eEe.printStackTrace();
		} finally {
			if(m_oLogger != null) m_oLogger.LogInfo(this.getName() + " is off");
		} // end try/catch/finally
		
	}
	
	/**
	 * Waits at most about 1250 ms, checking every 250 ms, for run to leave its loop; it returns
	 * even if run is still going.
	 */
	public void shutdown() {
		
		try {
			if(m_oLogger != null) m_oLogger.LogInfo("Shutting down " + this.getName() + "...");
			
			m_isAlive = false;
			
			long lDisableTime = System.currentTimeMillis();
    		/* Loop to wait the listener execution termination */
    		while(m_isRunning) {
		    	/* get the current Time */
		    	long lCurrentTime = System.currentTimeMillis();
		    	/* Stop waiting after the timeout or if the clock went backwards */
		    	if(lDisableTime > lCurrentTime || ((lCurrentTime - lDisableTime) >= 1250)) {
		    		break;
		    	} else {
		    		sleep(250);
		    	} // end if(lDisableTime > lCurrentTime)
		    } // end while(m_isRunning)
			
		} catch(Throwable eExit) {
			if(m_oLogger != null) m_oLogger.LogThrown("Error: ", eExit);
			else eExit.printStackTrace();
		} // end try/catch
			
	} // end shutdown()
	
	/**
	 * Also true before the thread has started.
	 */
	public boolean terminated() {
		return !m_isRunning;
	}
	
	/***********************************************
	 * 
	 * Adds a line of the reload request file.
	 * 
	 * to begin the custom configuration the string to pass is: CONF
	 * to finish the custom configuration the string to pass is: END!
	 * the lines in between are passed to the reloader configuration.
	 * 
	 * Other lines matching the event pattern are queued for the reload.
	 * 
	 */
	public void pushMessage(String sMessage) {
		
		try {
			// Between CONF and END!, every line goes to the configuration and none is queued; a
			// missing END! makes the rest of the file configuration.
			if(m_hasCustomConfiguration) {
				if(sMessage.equalsIgnoreCase("END!")) {
					m_oLogger.LogInfo("Custom configuration completed");
					m_hasCustomConfiguration = false;
				} else {
					m_oEventReloaderConf.editConfigurationElement(sMessage);
				}
			} else {
				if(sMessage.trim().equalsIgnoreCase("CONF")) {
					m_oLogger.LogInfo("Start custom configuration");
					m_hasCustomConfiguration = true;
				}
				else {
					/* format the message */
					sMessage = sMessage.replace("QUEUENAME", "QUEUE");
					sMessage = sMessage.replace("TOPICNAME", "QUEUE");
					sMessage = sMessage.replace("UDP_ID", "MESSAGEID");
				
					// The pattern sees field names already rewritten to QUEUE and MESSAGEID.
					Matcher oMatcher  = m_oEventReloaderConf.getEventPattern().matcher(sMessage);
					
					if(oMatcher.find()) {
						// Keeps the text from the first '{' on. A matching line without '{' throws
						// here and is dropped by the catch below.
						sMessage = sMessage.substring(sMessage.indexOf("{"));
						// Trace message
						m_oLogger.LogInfo("Push message: " + sMessage);
						// Both vectors grow together so that index i of one matches index i of the
						// other; the timestamp may be an empty string, which makes Long.parseLong
						// fail in run and skips that entry.
						m_oMessageVector.add(sMessage);
						m_oTimestampVector.add(getTimestampFromMessage(sMessage));
					} // end if(oMatcher.find())
				} // end if(sMessage.trim().equalsIgnoreCase("CONF"))
			} // end if(m_hasCustomConfiguration)
		} catch(Exception eEe) {
			if(m_oLogger != null)  m_oLogger.LogThrown("Error during push line ", eEe);
		} // end try/catch
		
	} // end pushMessage(String sMessage)
	
	/****************************************************************************
	 * 
	 * @param sMessage the field value
	 * 				   format: TIME=([0-9]*)
	 * @return the time extracted from the field TIME=, or an empty string
	 */
	private String getTimestampFromMessage(String sMessage) {
		
		String sTimestamp = "";		
		Pattern oTimePattern = null;
		Matcher oTimeMatcher = null;
		
		try {
		
			// find takes the first "TIME=" anywhere in the line; digits may be absent, giving an
			// empty group.
			oTimePattern = Pattern.compile("TIME=([0-9]*).*");
			oTimeMatcher = oTimePattern.matcher(sMessage);			
			
			/* Verifies the pattern match */
			if(oTimeMatcher.find()) {
				sTimestamp = oTimeMatcher.group(1);
			}   
		} catch(Exception eEe)  {
			m_oLogger.LogThrown("Error during getTimestampFromMessage", eEe);
		} // end try/catch

		return sTimestamp;
	} // end getTimestampFromMessage
	
	/****************************************************************************
	 * 
	 * @param sMessage the field value
	 * 				   format:
	 * 				   field1: TIME=([0-9]*)
	 * 				   field2: START=([0-9]*)
	 * 				   field3: END=([0-9]*)
	 * @param sNewTimestamp the new time value
	 * @return the message with replaced field values
	 */
	private String replaceTimestampFromMessage(String sMessage, String sNewTimestamp) {
		
		String sTimestamp = "";		
		Pattern oTimePattern = null;
		Matcher oTimeMatcher = null;
		
		// Replacements are applied one after another, so on an exception the message returned
		// keeps those already made.
		try {
			/* Replace field TIME=([0-9]*) */ 
			oTimePattern = Pattern.compile("TIME=([0-9]*).*");
			oTimeMatcher = oTimePattern.matcher(sMessage);			
			
			/* Verifies the pattern match */
			if(oTimeMatcher.find()) {
				// take from TIME field
				sTimestamp = oTimeMatcher.group(1);
			} // end if(oTimeMatcher.find())
			
			// replace the time in the orginal message
			sMessage = sMessage.replaceFirst("TIME=" + sTimestamp, "TIME=" + sNewTimestamp);
			
			/* Replace field START=([0-9]*) */
			oTimePattern = Pattern.compile("START=([0-9]*).*");
			// START and END are converted here, while TIME takes the value already converted by
			// the caller.
			oTimeMatcher = oTimePattern.matcher(sMessage);			
			
			/* Verifies the pattern match */
			if(oTimeMatcher.find()) {
				// take from START field
				sTimestamp = oTimeMatcher.group(1);
				// replace the START field in the orginal message
				sMessage = sMessage.replaceFirst("START=" + sTimestamp, "START=" + String.valueOf(TimeConverter.getMillisFromModifiedDate(Long.parseLong(sTimestamp),m_oLogger)));
			} 	
			
			/* Replace field END=([0-9]*) */
			oTimePattern = Pattern.compile("END=([0-9]*).*");
			oTimeMatcher = oTimePattern.matcher(sMessage);			
				
			/* Verifies the pattern match */
			if(oTimeMatcher.find()) {
				// take from END field
				sTimestamp = oTimeMatcher.group(1);
				// replace the END field in the orginal message
				sMessage = sMessage.replaceFirst("END=" + sTimestamp, "END=" + String.valueOf(TimeConverter.getMillisFromModifiedDate(Long.parseLong(sTimestamp),m_oLogger)));
			} 
		} catch(Exception eEe)  {
			m_oLogger.LogThrown("Error during replaceTimestampFromMessage", eEe);
		} // end try/catch

		return sMessage;
	} // end replaceTimestampFromMessage
	
	/**
	 * 
	 * @return true if event reload file has correctly removed, otherwise false.
	 */
	private boolean removeEventReloadFile() {
		boolean isDeleteSuccess = false;
		try {			
			isDeleteSuccess = m_oEventFile.delete();
			if(isDeleteSuccess)
				m_oLogger.LogDebug("Request file correctly removed");
			else
				m_oLogger.LogError("Request file " + m_oEventFile +" not correctly removed");
		} catch(Exception eEe) {
			m_oLogger.LogThrown("Error removing xml file", eEe);
		} // end try/catch
		
		return isDeleteSuccess;
	} // end removeEventReloadFile

	public void clean() {
		try {
			m_oMessageVector.clear();
			m_oTimestampVector.clear();
				
			m_oTimestampVector = null;
			m_oMessageVector = null;
			
			m_oEventReloaderConf = null;
			
		} catch(Exception eEe) {
			m_oLogger.LogThrown("Error during MessageList clean ", eEe);
		} // end try/catch
	} // end clean

	public Vector getMessageVector() {
		System.out.println("m_oMessageVector m_oMessageVector " + m_oMessageVector.size());
		return m_oMessageVector;
	}
	
	public Vector getTimestampVector() {
		return m_oTimestampVector;
	}
	
} // end class MessageList
