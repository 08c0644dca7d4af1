/*
 * Holds the reload filter settings: a regular expression over queue names, a from and a to
 * timestamp, and a type. resetEventReloaderConfiguration clears the timestamps and type and
 * reloads the EVENT and TYPE keys from the properties file whose path NOS2Configuration gave at
 * construction. editConfigurationElement then applies single KEY=VALUE lines for EVENT, FROM, TO
 * or TYPE on top, so calling it before a reset lets the reset discard its timestamps and type. The
 * getters return whatever the last of these calls left.
 */
package com.torbevex.nos2.reloader;

import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.util.Logger;
import com.torbevex.nos2.util.TimeConverter;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class EventReloaderConfiguration {
	
	/**
	 * The expansion used for EVENT=ALL; it lacks CELL_EVENT, so CELL queues are matched only when
	 * CELL is listed by name.
	 */
	private final String m_sALL_QUEUE_PATTERN 		= "ACCESS_EVENT|TIME_MARKER|TPM_EVENT|USER_EVENT|PRODUCTION_EVENT|MACHINE_EVENT|CE_EVENT";
	private final String m_sACCESS_PATTERN			= "ACCESS_EVENT";
	private final String m_sTIME_PATTERN			= "TIME_MARKER";
	private final String m_sTPM_PATTERN				= "TPM_EVENT";
	private final String m_sUSER_PATTERN			= "USER_EVENT";
	private final String m_sPRODUCTION_PATTERN		= "PRODUCTION_EVENT";
	private final String m_sMACHINE_PATTERN			= "MACHINE_EVENT";
	private final String m_sCELL_PATTERN			= "CELL_EVENT";
	private final String m_sCE_PATTERN				= "CE_EVENT";
	
	private NOS2Configuration m_oNOS2Configuration;
	
	private String m_sReloadConfPathName;
	
	private Logger m_oLogger;
	
	/**
	 * Not cleared by init, so a pattern built earlier survives a reset whose file has no EVENT
	 * key; null until a pattern is first built.
	 */
	private Pattern m_oEventPattern;
	
	private long m_lFromTimestamp;
	
	private long m_lToTimestamp;
	
	/**
	 * Empty after init, but becomes null when the reloaded file has no TYPE key, since
	 * Properties.getProperty returns null for a missing key.
	 */
	private String m_sType;
										
	/**
	 * The reload file path is fetched once here, so later resets keep reading the same path.
	 */
	public EventReloaderConfiguration (Logger oParent) {
		if (oParent != null) {
			m_oLogger = new Logger("EventReloaderConfiguration", oParent);
		}
		if (m_oLogger != null) {
			m_oLogger.LogInfo("Init Event Reloader Configuration");
		}
		m_oNOS2Configuration = NOS2Configuration.getInstance();
		m_sReloadConfPathName = m_oNOS2Configuration.getReloadConfPath();
	}
	
	private void init() {
		m_lFromTimestamp = 0;
		m_lToTimestamp = 0;
		m_sType = "";
	}
	
	/**
	 * If the file cannot be opened or parsed, the error is logged and the timestamps and type keep
	 * their init values of 0 and empty.
	 */
	public void resetEventReloaderConfiguration() {
		
		if (m_oLogger != null) m_oLogger.LogInfo("Reset Configuration...");
		init();
		Properties oProperties = null;
		FileInputStream oFileInputStream = null;
		
		try	{
			oFileInputStream = new FileInputStream(m_sReloadConfPathName);				
			oProperties = new Properties();
			oProperties.load(oFileInputStream);
			String sEventQueues = oProperties.getProperty("EVENT");
			if (sEventQueues != null) {				
				createEventPattern(sEventQueues);
			}
			
			m_sType = oProperties.getProperty("TYPE");
		}
		catch (Exception e) {
			if (m_oLogger != null) {									
				m_oLogger.LogThrown("Error during load event configuration ", e);
			}
		}
		finally {
			try	{
				if (oFileInputStream != null) {
					oFileInputStream.close();
				}
				oFileInputStream = null;
				oProperties = null;									
			}
			catch (Exception e)	{/*skip*/}			
		}
	}
	
	/**
	 * Splits on '=' and needs exactly two tokens: "FROM=08:30" gives FROM and 08:30, while
	 * "EVENT=" or "A=B=C" are rejected and logged. A two-token line with an unknown key matches no
	 * branch, changes nothing and is not logged as unusable.
	 */
	public void editConfigurationElement(String sConfLine) {
		boolean canUseConfigLine = true;
		if ((sConfLine == null) || (sConfLine.equalsIgnoreCase(""))) {
			canUseConfigLine = false; 
		}
		else {		
			if (m_oLogger != null) m_oLogger.LogInfo("Custom configuration: " + sConfLine);
			// get command & value
			StringTokenizer oStringTokenizer = new StringTokenizer(sConfLine,"=");
			if (oStringTokenizer.countTokens() == 2) { 				
				String sComand = oStringTokenizer.nextToken();
				String sValue = oStringTokenizer.nextToken();
				if (sComand.trim().equalsIgnoreCase("EVENT")) {				
					createEventPattern(sValue.trim());
				}
				else if (sComand.trim().equalsIgnoreCase("FROM")) {					
					setStartTime(sValue.trim());
				}
				else if (sComand.trim().equalsIgnoreCase("TO")) {					
					setToTime(sValue.trim());
				}
				else if (sComand.trim().equalsIgnoreCase("TYPE")) {					
					m_sType = sValue.trim();
				}
			} 
			else {
				canUseConfigLine = false;
			}
			oStringTokenizer = null;
		}
		
		if (!canUseConfigLine) {
			if (m_oLogger != null) m_oLogger.LogInfo("Cannot use this configuration line: " + sConfLine);
		}
	}
	
	/**
	 * Turns a '|' list of short names into ".*QUEUE=(...).*"; for example "access|TPM" yields
	 * ".*QUEUE=(ACCESS_EVENT|TPM_EVENT).*". Names compare ignoring case, unknown names are
	 * skipped, and repeated names are appended again. If no name matches, the previous pattern
	 * stays.
	 */
	private void createEventPattern (String sEventQueues) {
		String sStartPattern = ".*QUEUE=(";		
		String sEndPattern = ").*";				
		String sMiddlePattern = "";
		if (sEventQueues.trim().equalsIgnoreCase("ALL")) {
			sMiddlePattern = m_sALL_QUEUE_PATTERN;
		}					
		else {	
			StringTokenizer oStringTokenizer = new StringTokenizer(sEventQueues,"|");
			while (oStringTokenizer.hasMoreTokens()) {
				String sQueue = oStringTokenizer.nextToken().trim();
				if (sQueue != null) {							
					if (sQueue.equalsIgnoreCase("CELL")) {
						if (!sMiddlePattern.equalsIgnoreCase("")) {
							sMiddlePattern = sMiddlePattern + "|";
						}
						sMiddlePattern = sMiddlePattern + m_sCELL_PATTERN;
					}
					if (sQueue.equalsIgnoreCase("ACCESS")) {
						if (!sMiddlePattern.equalsIgnoreCase("")) {
							sMiddlePattern = sMiddlePattern + "|";
						}
						sMiddlePattern = sMiddlePattern + m_sACCESS_PATTERN;
					}
					if (sQueue.equalsIgnoreCase("TIME")) {
						if (!sMiddlePattern.equalsIgnoreCase("")) {
							sMiddlePattern = sMiddlePattern + "|";
						}
						sMiddlePattern = sMiddlePattern + m_sTIME_PATTERN;
					}
					if (sQueue.equalsIgnoreCase("TPM")) {
						if (!sMiddlePattern.equalsIgnoreCase("")) {
							sMiddlePattern = sMiddlePattern + "|";
						}
						sMiddlePattern = sMiddlePattern + m_sTPM_PATTERN;
					}
					if (sQueue.equalsIgnoreCase("USER")) {
						if (!sMiddlePattern.equalsIgnoreCase("")) {
							sMiddlePattern = sMiddlePattern + "|";
						}
						sMiddlePattern = sMiddlePattern + m_sUSER_PATTERN;
					}
					if (sQueue.equalsIgnoreCase("PRODUCTION")) {
						if (!sMiddlePattern.equalsIgnoreCase("")) {
							sMiddlePattern = sMiddlePattern + "|";
						}
						sMiddlePattern = sMiddlePattern + m_sPRODUCTION_PATTERN;
					}
					if (sQueue.equalsIgnoreCase("MACHINE")) {
						if (!sMiddlePattern.equalsIgnoreCase("")) {
							sMiddlePattern = sMiddlePattern + "|";
						}
						sMiddlePattern = sMiddlePattern + m_sMACHINE_PATTERN;
					}
					if (sQueue.equalsIgnoreCase("CE")) {
						if (!sMiddlePattern.equalsIgnoreCase("")) {
							sMiddlePattern = sMiddlePattern + "|";
						}
						sMiddlePattern = sMiddlePattern + m_sCE_PATTERN;
					}
				}						
			}
		}
		if (!sMiddlePattern.equalsIgnoreCase("")) {
			m_oEventPattern = Pattern.compile(sStartPattern + sMiddlePattern + sEndPattern);								
		}
	}
	
	/**
	 * "08:30" gives hour 8 and minute 30, which go to TimeConverter together with the logger, and
	 * its result becomes the from timestamp. A value without exactly two ':' parts leaves the
	 * timestamp unchanged; a non-numeric part throws NumberFormatException, which is logged.
	 */
	private void setStartTime (String sTime) {
		try {
			StringTokenizer oStringTokenizer = new StringTokenizer(sTime,":");
			if (oStringTokenizer.countTokens() == 2) {
				int iHour = 0;
				int iMinute = 0;
				// With exactly two tokens this loop body runs once, consuming both.
				while (oStringTokenizer.hasMoreTokens()) {
					iHour = Integer.parseInt(oStringTokenizer.nextToken().trim());
					iMinute = Integer.parseInt(oStringTokenizer.nextToken().trim());
				}
				m_lFromTimestamp = TimeConverter.getMillisFromActualDateAndModifiedTime (iHour, iMinute, m_oLogger);
			}									
		}
		catch (Exception e)	{
			if (m_oLogger != null) {									
				m_oLogger.LogThrown("Error during setStartTime configuration ", e);
			}
		}	
	}
	
	/**
	 * Parses the same H:MM form as setStartTime, with the same handling of bad input, but stores
	 * the result as the to timestamp.
	 */
	private void setToTime (String sTime) {	
		try	{
			StringTokenizer oStringTokenizer = new StringTokenizer(sTime,":");
			if (oStringTokenizer.countTokens() == 2) {
				int iHour = 0;
				int iMinute = 0;
				while (oStringTokenizer.hasMoreTokens()) {
					iHour = Integer.parseInt(oStringTokenizer.nextToken().trim());
					iMinute = Integer.parseInt(oStringTokenizer.nextToken().trim());
				}
				m_lToTimestamp = TimeConverter.getMillisFromActualDateAndModifiedTime (iHour, iMinute, m_oLogger);
			}									
		}
		catch (Exception e) {
			if (m_oLogger != null) {									
				m_oLogger.LogThrown("Error during setToTime configuration ", e);
			}
		}
	}
	
	/**
	 * May return null when neither the file nor any edit line produced a known queue name.
	 */
	public Pattern getEventPattern () {
		return m_oEventPattern;
	}
	
	/**
	 * Zero means no FROM value has been set since the last reset.
	 */
	public long getFromTimestamp () {
		return m_lFromTimestamp;
	}
	
	public long getToTimestamp () {
		return m_lToTimestamp;
	}
	
	public String getType () {
		return m_sType;
	}
}
