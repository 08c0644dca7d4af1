/*
 * Holds the server settings as typed fields that start from built-in defaults, and keeps a
 * Properties mirror of them, which toString shows and save writes. load reads a properties file
 * and input reads console answers, and both apply the values through setProperties. setProperties
 * sets the working folder first, so the folder keys left blank take the layout derived from it,
 * and updateConfiguration then refreshes the mirror. One shared instance is created lazily by
 * either getInstance method and holds only defaults until load or input runs. Code that changes a
 * field must call updateConfiguration before save, as the two setters near the end do.
 */
package com.torbevex.nos2.core.config;

import com.torbevex.nos2.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Server settings, kept in HOME/config/config.prop as plain properties.
 * The web applications read WebInFolder, WebOutFolder, webLogger, fpw_documents_path,
 * fpw_jobs_documents_path and showLots from the same file.
 * Folders left out of the file or blank lie under the working folder, which is WorkingFolder
 * or else the folder that holds the config folder.
 */
public class NOS2Configuration {

	// keys in the order they are asked by input()
	private static final String[]            m_sKEYS = {
		"WorkingFolder", "ConfigurationsFolder", "InFolder", "OutFolder", "WebInFolder", "WebOutFolder",
		"ZoomerInFolder", "ZoomerOutFolder", "DotMatrixXmlFolder", "ReloadFolder", "JobsFolder",
		"NotificationsFolder", "WISendFolder", "WIJobFolder", "ExtInfoFolder", "UpdatesFolder",
		"PartialUpdatesFolder", "fpw_documents_path", "fpw_jobs_documents_path", "wi_documents_path",
		"wi_documents_path_out", "reload_conf_path", "core_query_path", "xml_query_path", "phantom_path",
		"webLogger", "cmd_port", "trn_port", "discovery_port", "ipc_port", "db_server", "db_name",
		"db_user", "db_password", "max_active", "max_wait", "time_between_eviction_runs_millis", "lang",
		"time_zone", "default_printer", "job_import_protocol_name", "job_import_protocol_version",
		"vat_number", "wi_serial_number", "wi_password", "wi_document_desc", "num_months_param",
		"send_to_wi", "active_scheduler", "all_events", "close_job_by_driver", "debug_mode",
		"encrypt_communication", "fpw_zoomer", "show_workstations", "showLots",
		"automatic_updates_enabled" };

	/**
	 * Stays null until the first getInstance call; within this class it is assigned only while
	 * null, so the first instance is kept.
	 */
	private static NOS2Configuration         m_oNOS2ConfigurationInstance = null;

	/**
	 * The fields as strings under the keys of m_sKEYS; only updateConfiguration writes to it, so
	 * it lags behind the fields until that method runs.
	 */
	private Properties                       m_oConfigProperties;

	/**
	 * Blank until load or input supplies a working folder; setWorkingFolder then fills it and
	 * derives the folder fields below from it.
	 */
	private String                           m_sWorkingFolder = "";
	private String                           m_sConfigurationsFolder = "";
	private String                           m_sInFolder = "";
	private String                           m_sOutFolder = "";
	private String                           m_sWebInFolder = "";
	private String                           m_sWebOutFolder = "";
	private String                           m_sZoomerInFolder = "";
	private String                           m_sZoomerOutFolder = "";
	private String                           m_sDotMatrixXmlFolder = "";
	private String                           m_sReloadFolder = "";
	private String                           m_sJobsFolder = "";
	private String                           m_sNotificationsFolder = "";
	private String                           m_sWISendFolder = "";
	private String                           m_sWIJobFolder = "";
	private String                           m_sExtInfoFolder = "";
	private String                           m_sUpdatesFolder = "";
	private String                           m_sPartialUpdatesFolder = "";
	/**
	 * Derived as fpw under the working folder unless fpw_documents_path is given; createFolders
	 * makes it.
	 */
	private String                           m_sFPWDocumentsPath = "";
	/**
	 * Only ever set from the fpw_jobs_documents_path key: setWorkingFolder resets it to blank
	 * instead of deriving it, and createFolders does not make it.
	 */
	private String                           m_sFPWJobsDocumentsPath = "";
	private String                           m_sWiDocumentsPath = "";
	private String                           m_sWiDocumentsPathOut = "";
	private String                           m_sReloadConfPath = "";
	/**
	 * Like reload_conf_path and xml_query_path, this is derived from the configurations folder as
	 * setWorkingFolder computes it, not from a later ConfigurationsFolder value.
	 */
	private String                           m_sCoreQueryPath = "";
	private String                           m_sXMLQueryPath = "";
	private String                           m_sPhantomPath = "";
	private String                           m_sWebLogger = "";

	/**
	 * The four ports default to 9001 to 9004 in the constructor and are replaced only by non-blank
	 * values, parsed with Integer.parseInt.
	 */
	private int                              m_iCmdPort;
	private int                              m_iTrnPort;
	private int                              m_iDiscoveryPort;
	private int                              m_iIpcPort;

	/**
	 * The database settings default to a local server; blank values in a file keep these defaults.
	 */
	private String                           m_sDBServer;
	private String                           m_sDBName;
	private String                           m_sDBUser;
	private String                           m_sDBPassword;
	/**
	 * The numeric pool settings go through parseInt or parseLong, so a non-numeric value makes
	 * setProperties throw and stop at that key.
	 */
	private int                              m_iMaxActive;
	private long                             m_lMaxWait;
	private long                             m_lTimeBetweenEvictionRunsMillis;

	/**
	 * Defaults to "en" until the lang key gives another value.
	 */
	private String                           m_sLang;
	private String                           m_sTimeZone;
	private String                           m_sDefaultPrinter;
	private String                           m_sJobImportProtocolName;
	private String                           m_sJobImportProtocolVersion;
	private String                           m_sVatNumber;
	private String                           m_sWiSerialNumber;
	private String                           m_sWiPassword;
	private String                           m_sWiDocumentDesc;
	private int                              m_iNumMonthsParam;

	/**
	 * Every flag keeps Java's false unless the constructor or a non-blank value says otherwise;
	 * only m_isActiveScheduler starts as true.
	 */
	private boolean                          m_isSendToWi;
	private boolean                          m_isActiveScheduler;
	private boolean                          m_isAllEvents;
	private boolean                          m_isCloseJobByDriver;
	private boolean                          m_isDebugMode;
	private boolean                          m_isEncryptCommunication;
	private boolean                          m_isFPWZoomer;
	private boolean                          m_isShowWorkstations;
	private boolean                          m_isShowLots;
	private boolean                          m_isAutomaticUpdatesEnabled;

	/**
	 * Null when the instance was made by getInstance() without a parent; each use checks for null
	 * first, and save then prints the stack trace instead.
	 */
	private Logger                           m_oLogger;

	/**
	 * Sets the defaults but reads no file; a caller must use load or input to apply a
	 * configuration.
	 */
	private NOS2Configuration(Logger oParent) {

		if (oParent != null)
			m_oLogger = new Logger("NOS2Configuration", oParent);

		m_oConfigProperties = new Properties();

		// Ports used when config.prop leaves cmd_port, trn_port, discovery_port or ipc_port out or
		// blank.
		m_iCmdPort = 9001;
		m_iTrnPort = 9002;
		m_iDiscoveryPort = 9003;
		m_iIpcPort = 9004;

		m_sDBServer = "localhost";
		m_sDBName = "nos2";
		m_sDBUser = "nos2";
		m_sDBPassword = "nos2";
		m_iMaxActive = 10;
		m_lMaxWait = 10000;
		m_lTimeBetweenEvictionRunsMillis = 60000;

		m_sLang = "en";
		// The zone ID of the JVM running the server, used until time_zone is set.
		m_sTimeZone = TimeZone.getDefault().getID();
		m_sDefaultPrinter = "";
		m_sJobImportProtocolName = "standard";
		m_sJobImportProtocolVersion = "1.0";
		m_sVatNumber = "";
		m_sWiSerialNumber = "";
		m_sWiPassword = "";
		m_sWiDocumentDesc = "";
		m_iNumMonthsParam = 12;

		// The only flag that defaults to true.
		m_isActiveScheduler = true;

		// Mirrors the defaults right away, so toString, save and the prompts of input show them
		// before any load.
		updateConfiguration();
	}

	/**
	 * Returns the shared instance and creates it without a logger if none exists yet; an instance
	 * made here keeps no logger even if getInstance(Logger) is called later.
	 */
	public static NOS2Configuration getInstance() {

		if (m_oNOS2ConfigurationInstance == null) {
			m_oNOS2ConfigurationInstance = new NOS2Configuration(null);
		}

		return m_oNOS2ConfigurationInstance;
	}

	/**
	 * oParent is used only when this call creates the instance; if one already exists, the
	 * argument is ignored.
	 */
	public static NOS2Configuration getInstance(Logger oParent) {

		if (m_oNOS2ConfigurationInstance == null) {
			m_oNOS2ConfigurationInstance = new NOS2Configuration( oParent );
		}

		return m_oNOS2ConfigurationInstance;
	}

	// the folders of a working folder, as they are when the file leaves them out
	private void setWorkingFolder(String sWorkingFolder) {

		// Example: with /srv/nos2 and a / separator, InFolder becomes /srv/nos2/message/IN and
		// core_query_path becomes /srv/nos2/config/core_query.prop.
		m_sWorkingFolder = sWorkingFolder;
		m_sConfigurationsFolder = sWorkingFolder + File.separator + "config";
		m_sInFolder = sWorkingFolder + File.separator + "message" + File.separator + "IN";
		m_sOutFolder = sWorkingFolder + File.separator + "message" + File.separator + "OUT";
		m_sWebInFolder = sWorkingFolder + File.separator + "message" + File.separator + "WebIN";
		m_sWebOutFolder = sWorkingFolder + File.separator + "message" + File.separator + "WebOUT";
		m_sZoomerInFolder = sWorkingFolder + File.separator + "message" + File.separator + "ZoomerIN";
		m_sZoomerOutFolder = sWorkingFolder + File.separator + "message" + File.separator + "ZoomerOUT";
		m_sDotMatrixXmlFolder = sWorkingFolder + File.separator + "message" + File.separator + "DotMatrix";
		m_sReloadFolder = sWorkingFolder + File.separator + "message" + File.separator + "Reload";
		m_sJobsFolder = sWorkingFolder + File.separator + "jobs";
		m_sNotificationsFolder = sWorkingFolder + File.separator + "notifications";
		m_sWISendFolder = sWorkingFolder + File.separator + "WI" + File.separator + "send";
		m_sWIJobFolder = sWorkingFolder + File.separator + "WI" + File.separator + "jobs";
		m_sExtInfoFolder = sWorkingFolder + File.separator + "WI" + File.separator + "extinfo";
		m_sUpdatesFolder = sWorkingFolder + File.separator + "updates";
		m_sPartialUpdatesFolder = sWorkingFolder + File.separator + "updates_partial";
		m_sFPWDocumentsPath = sWorkingFolder + File.separator + "fpw";
		// Reset rather than derived, so a new working folder drops any earlier
		// fpw_jobs_documents_path until the key is applied again.
		m_sFPWJobsDocumentsPath = "";
		m_sWiDocumentsPath = sWorkingFolder + File.separator + "WI" + File.separator + "documents";
		m_sWiDocumentsPathOut = sWorkingFolder + File.separator + "WI" + File.separator + "documents_out";
		// These three paths use the folder just derived, so a ConfigurationsFolder key applied
		// afterwards does not move them; they change only through their own keys.
		m_sReloadConfPath = m_sConfigurationsFolder + File.separator + "reload.prop";
		m_sCoreQueryPath = m_sConfigurationsFolder + File.separator + "core_query.prop";
		m_sXMLQueryPath = m_sConfigurationsFolder + File.separator + "xml_query.prop";
		m_sPhantomPath = sWorkingFolder + File.separator + "phantomjs";
		m_sWebLogger = sWorkingFolder + File.separator + "log" + File.separator + "web.log";
	}

	/**
	 * Applies sConfigFile over the current values and returns false if the file cannot be read or
	 * a value cannot be parsed; even then it keeps what it applied and refreshes the mirror.
	 */
	public boolean load( String sConfigFile ) {
		boolean isDone = true;

		Properties oProperties = new Properties();

		FileInputStream oFileInputStream;
		try {
			oFileInputStream = new FileInputStream( new File( sConfigFile ) );
			oProperties.load( oFileInputStream );
			oFileInputStream.close();
			oFileInputStream = null;
		} catch( Exception e ) {
			// An unreadable or missing file only clears isDone: loading goes on with an empty set,
			// so the working-folder fallback below still applies and every folder is re-derived
			// from it.
			isDone = false;
		}

		// Example: for /srv/nos2/config/config.prop the absolute parent is /srv/nos2/config, and
		// its parent /srv/nos2 becomes WorkingFolder. Because this key is always filled, every
		// load re-derives all the folders.
		if ( oProperties.getProperty( "WorkingFolder", "").length() == 0 )
			oProperties.setProperty( "WorkingFolder", new File( sConfigFile ).getAbsoluteFile().getParentFile().getParent() );

		try {
			setProperties( oProperties );
		} catch( Exception e ) {
			// Reached on a NumberFormatException from a port, pool or month value: keys handled
			// before it keep their new values and the keys after it keep their old ones.
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error in " + sConfigFile + ": ", e );
			isDone = false;
		}

		if( m_oLogger != null )
			m_oLogger.LogInfo( "Configuration " + sConfigFile + ", working folder " + m_sWorkingFolder );

		// Runs even after a failure, so the mirror matches whatever fields were set.
		updateConfiguration();

		return isDone;
	}

	// takes every setting the properties hold; the folders they leave out lie under the working folder
	private void setProperties( Properties oProperties ) {
		String sValue;

		// Must come first, because setWorkingFolder overwrites every folder field; the explicit
		// folder keys below are applied after it so that they win.
		if ( (sValue = oProperties.getProperty( "WorkingFolder", "")).length() > 0 )
			setWorkingFolder( sValue );

		// A key that is absent or empty keeps the current value, whether it is a default, a
		// derived folder or an earlier loaded value.
		if ( (sValue = oProperties.getProperty( "ConfigurationsFolder", "")).length() > 0 )
			m_sConfigurationsFolder = sValue;
		if ( (sValue = oProperties.getProperty( "InFolder", "")).length() > 0 )
			m_sInFolder = sValue;
		if ( (sValue = oProperties.getProperty( "OutFolder", "")).length() > 0 )
			m_sOutFolder = sValue;
		if ( (sValue = oProperties.getProperty( "WebInFolder", "")).length() > 0 )
			m_sWebInFolder = sValue;
		if ( (sValue = oProperties.getProperty( "WebOutFolder", "")).length() > 0 )
			m_sWebOutFolder = sValue;
		if ( (sValue = oProperties.getProperty( "ZoomerInFolder", "")).length() > 0 )
			m_sZoomerInFolder = sValue;
		if ( (sValue = oProperties.getProperty( "ZoomerOutFolder", "")).length() > 0 )
			m_sZoomerOutFolder = sValue;
		if ( (sValue = oProperties.getProperty( "DotMatrixXmlFolder", "")).length() > 0 )
			m_sDotMatrixXmlFolder = sValue;
		if ( (sValue = oProperties.getProperty( "ReloadFolder", "")).length() > 0 )
			m_sReloadFolder = sValue;
		if ( (sValue = oProperties.getProperty( "JobsFolder", "")).length() > 0 )
			m_sJobsFolder = sValue;
		if ( (sValue = oProperties.getProperty( "NotificationsFolder", "")).length() > 0 )
			m_sNotificationsFolder = sValue;
		if ( (sValue = oProperties.getProperty( "WISendFolder", "")).length() > 0 )
			m_sWISendFolder = sValue;
		if ( (sValue = oProperties.getProperty( "WIJobFolder", "")).length() > 0 )
			m_sWIJobFolder = sValue;
		if ( (sValue = oProperties.getProperty( "ExtInfoFolder", "")).length() > 0 )
			m_sExtInfoFolder = sValue;
		if ( (sValue = oProperties.getProperty( "UpdatesFolder", "")).length() > 0 )
			m_sUpdatesFolder = sValue;
		if ( (sValue = oProperties.getProperty( "PartialUpdatesFolder", "")).length() > 0 )
			m_sPartialUpdatesFolder = sValue;
		if ( (sValue = oProperties.getProperty( "fpw_documents_path", "")).length() > 0 )
			m_sFPWDocumentsPath = sValue;
		if ( (sValue = oProperties.getProperty( "fpw_jobs_documents_path", "")).length() > 0 )
			m_sFPWJobsDocumentsPath = sValue;
		if ( (sValue = oProperties.getProperty( "wi_documents_path", "")).length() > 0 )
			m_sWiDocumentsPath = sValue;
		if ( (sValue = oProperties.getProperty( "wi_documents_path_out", "")).length() > 0 )
			m_sWiDocumentsPathOut = sValue;
		if ( (sValue = oProperties.getProperty( "reload_conf_path", "")).length() > 0 )
			m_sReloadConfPath = sValue;
		if ( (sValue = oProperties.getProperty( "core_query_path", "")).length() > 0 )
			m_sCoreQueryPath = sValue;
		if ( (sValue = oProperties.getProperty( "xml_query_path", "")).length() > 0 )
			m_sXMLQueryPath = sValue;
		if ( (sValue = oProperties.getProperty( "phantom_path", "")).length() > 0 )
			m_sPhantomPath = sValue;
		if ( (sValue = oProperties.getProperty( "webLogger", "")).length() > 0 )
			m_sWebLogger = sValue;

		// parseInt accepts only a plain decimal such as 9001; anything else throws and leaves the
		// remaining keys unread.
		if ( (sValue = oProperties.getProperty( "cmd_port", "")).length() > 0 )
			m_iCmdPort = Integer.parseInt( sValue );
		if ( (sValue = oProperties.getProperty( "trn_port", "")).length() > 0 )
			m_iTrnPort = Integer.parseInt( sValue );
		if ( (sValue = oProperties.getProperty( "discovery_port", "")).length() > 0 )
			m_iDiscoveryPort = Integer.parseInt( sValue );
		if ( (sValue = oProperties.getProperty( "ipc_port", "")).length() > 0 )
			m_iIpcPort = Integer.parseInt( sValue );

		if ( (sValue = oProperties.getProperty( "db_server", "")).length() > 0 )
			m_sDBServer = sValue;
		if ( (sValue = oProperties.getProperty( "db_name", "")).length() > 0 )
			m_sDBName = sValue;
		if ( (sValue = oProperties.getProperty( "db_user", "")).length() > 0 )
			m_sDBUser = sValue;
		if ( (sValue = oProperties.getProperty( "db_password", "")).length() > 0 )
			m_sDBPassword = sValue;
		if ( (sValue = oProperties.getProperty( "max_active", "")).length() > 0 )
			m_iMaxActive = Integer.parseInt( sValue );
		// Read as long milliseconds with parseLong, which fails the same way on text that is not a
		// number.
		if ( (sValue = oProperties.getProperty( "max_wait", "")).length() > 0 )
			m_lMaxWait = Long.parseLong( sValue );
		if ( (sValue = oProperties.getProperty( "time_between_eviction_runs_millis", "")).length() > 0 )
			m_lTimeBetweenEvictionRunsMillis = Long.parseLong( sValue );

		if ( (sValue = oProperties.getProperty( "lang", "")).length() > 0 )
			m_sLang = sValue;
		if ( (sValue = oProperties.getProperty( "time_zone", "")).length() > 0 )
			m_sTimeZone = sValue;
		if ( (sValue = oProperties.getProperty( "default_printer", "")).length() > 0 )
			m_sDefaultPrinter = sValue;
		if ( (sValue = oProperties.getProperty( "job_import_protocol_name", "")).length() > 0 )
			m_sJobImportProtocolName = sValue;
		if ( (sValue = oProperties.getProperty( "job_import_protocol_version", "")).length() > 0 )
			m_sJobImportProtocolVersion = sValue;
		if ( (sValue = oProperties.getProperty( "vat_number", "")).length() > 0 )
			m_sVatNumber = sValue;
		if ( (sValue = oProperties.getProperty( "wi_serial_number", "")).length() > 0 )
			m_sWiSerialNumber = sValue;
		if ( (sValue = oProperties.getProperty( "wi_password", "")).length() > 0 )
			m_sWiPassword = sValue;
		if ( (sValue = oProperties.getProperty( "wi_document_desc", "")).length() > 0 )
			m_sWiDocumentDesc = sValue;
		// A non-numeric value here also throws, and the flags below then keep their current
		// values.
		if ( (sValue = oProperties.getProperty( "num_months_param", "")).length() > 0 )
			m_iNumMonthsParam = Integer.parseInt( sValue );

		// Boolean.valueOf is true only for "true" in any case, so a value such as yes or 1 turns
		// the flag off.
		if ( (sValue = oProperties.getProperty( "send_to_wi", "")).length() > 0 )
			m_isSendToWi = Boolean.valueOf( sValue );
		if ( (sValue = oProperties.getProperty( "active_scheduler", "")).length() > 0 )
			m_isActiveScheduler = Boolean.valueOf( sValue );
		if ( (sValue = oProperties.getProperty( "all_events", "")).length() > 0 )
			m_isAllEvents = Boolean.valueOf( sValue );
		if ( (sValue = oProperties.getProperty( "close_job_by_driver", "")).length() > 0 )
			m_isCloseJobByDriver = Boolean.valueOf( sValue );
		if ( (sValue = oProperties.getProperty( "debug_mode", "")).length() > 0 )
			m_isDebugMode = Boolean.valueOf( sValue );
		if ( (sValue = oProperties.getProperty( "encrypt_communication", "")).length() > 0 )
			m_isEncryptCommunication = Boolean.valueOf( sValue );
		if ( (sValue = oProperties.getProperty( "fpw_zoomer", "")).length() > 0 )
			m_isFPWZoomer = Boolean.valueOf( sValue );
		if ( (sValue = oProperties.getProperty( "show_workstations", "")).length() > 0 )
			m_isShowWorkstations = Boolean.valueOf( sValue );
		if ( (sValue = oProperties.getProperty( "showLots", "")).length() > 0 )
			m_isShowLots = Boolean.valueOf( sValue );
		if ( (sValue = oProperties.getProperty( "automatic_updates_enabled", "")).length() > 0 )
			m_isAutomaticUpdatesEnabled = Boolean.valueOf( sValue );
	}

	/**
	 * Prompts on the console for every key of m_sKEYS in order and writes nothing to disk. It
	 * returns false if reading fails, the input ends before the last prompt (readLine gives null
	 * and trim throws), or a typed number does not parse; values already taken stay set.
	 */
	public boolean input() {
		boolean isDone = true;

		try {
			BufferedReader oBufferedReader = new BufferedReader( new InputStreamReader( System.in ) );
			// Collects every answer given so far, and each setProperties call re-applies all of
			// them. A WorkingFolder typed first is therefore applied again before each later
			// folder answer, and those answers survive the re-derivation.
			Properties oProperties = new Properties();
			String sLine;

			System.out.println( "" );
			System.out.println( "Please input server configuration manually (press Enter to leave default value):" );
			System.out.println( "(folders left blank lie under the server home)" );
			System.out.println( "" );

			for( int i = 0; i < m_sKEYS.length; i++ ) {

				// The value in brackets comes from the mirror, which is why updateConfiguration
				// runs after each answer: a new working folder shows up in the prompts of the
				// folders that follow.
				System.out.print( m_sKEYS[i] + " = (" + m_oConfigProperties.getProperty( m_sKEYS[i] ) + ") " );

				// An empty or all-blank line keeps the value shown.
				if( (sLine = oBufferedReader.readLine().trim()).length() > 0 ) {
					oProperties.setProperty( m_sKEYS[i], sLine );
					// the folders asked next follow a new working folder
					setProperties( oProperties );
					updateConfiguration();
				}
			}

			updateConfiguration();

		} catch( Exception e ) {
			isDone = false;
		}

		return isDone;
	}

	@Override
	public String toString() {
		return m_oConfigProperties.toString();
	}

	/**
	 * Copies every field into the mirror under the same keys that setProperties reads, with
	 * numbers and flags as strings, so a saved file loads back to the same values. A blank string
	 * written here reads back as "keep the current value".
	 */
	private void updateConfiguration() {

		m_oConfigProperties.setProperty( "WorkingFolder", m_sWorkingFolder );
		m_oConfigProperties.setProperty( "ConfigurationsFolder", m_sConfigurationsFolder );
		m_oConfigProperties.setProperty( "InFolder", m_sInFolder );
		m_oConfigProperties.setProperty( "OutFolder", m_sOutFolder );
		m_oConfigProperties.setProperty( "WebInFolder", m_sWebInFolder );
		m_oConfigProperties.setProperty( "WebOutFolder", m_sWebOutFolder );
		m_oConfigProperties.setProperty( "ZoomerInFolder", m_sZoomerInFolder );
		m_oConfigProperties.setProperty( "ZoomerOutFolder", m_sZoomerOutFolder );
		m_oConfigProperties.setProperty( "DotMatrixXmlFolder", m_sDotMatrixXmlFolder );
		m_oConfigProperties.setProperty( "ReloadFolder", m_sReloadFolder );
		m_oConfigProperties.setProperty( "JobsFolder", m_sJobsFolder );
		m_oConfigProperties.setProperty( "NotificationsFolder", m_sNotificationsFolder );
		m_oConfigProperties.setProperty( "WISendFolder", m_sWISendFolder );
		m_oConfigProperties.setProperty( "WIJobFolder", m_sWIJobFolder );
		m_oConfigProperties.setProperty( "ExtInfoFolder", m_sExtInfoFolder );
		m_oConfigProperties.setProperty( "UpdatesFolder", m_sUpdatesFolder );
		m_oConfigProperties.setProperty( "PartialUpdatesFolder", m_sPartialUpdatesFolder );
		m_oConfigProperties.setProperty( "fpw_documents_path", m_sFPWDocumentsPath );
		m_oConfigProperties.setProperty( "fpw_jobs_documents_path", m_sFPWJobsDocumentsPath );
		m_oConfigProperties.setProperty( "wi_documents_path", m_sWiDocumentsPath );
		m_oConfigProperties.setProperty( "wi_documents_path_out", m_sWiDocumentsPathOut );
		m_oConfigProperties.setProperty( "reload_conf_path", m_sReloadConfPath );
		m_oConfigProperties.setProperty( "core_query_path", m_sCoreQueryPath );
		m_oConfigProperties.setProperty( "xml_query_path", m_sXMLQueryPath );
		m_oConfigProperties.setProperty( "phantom_path", m_sPhantomPath );
		m_oConfigProperties.setProperty( "webLogger", m_sWebLogger );

		m_oConfigProperties.setProperty( "cmd_port", String.valueOf( m_iCmdPort ) );
		m_oConfigProperties.setProperty( "trn_port", String.valueOf( m_iTrnPort ) );
		m_oConfigProperties.setProperty( "discovery_port", String.valueOf( m_iDiscoveryPort ) );
		m_oConfigProperties.setProperty( "ipc_port", String.valueOf( m_iIpcPort ) );

		m_oConfigProperties.setProperty( "db_server", m_sDBServer );
		m_oConfigProperties.setProperty( "db_name", m_sDBName );
		m_oConfigProperties.setProperty( "db_user", m_sDBUser );
		m_oConfigProperties.setProperty( "db_password", m_sDBPassword );
		m_oConfigProperties.setProperty( "max_active", String.valueOf( m_iMaxActive ) );
		m_oConfigProperties.setProperty( "max_wait", String.valueOf( m_lMaxWait ) );
		m_oConfigProperties.setProperty( "time_between_eviction_runs_millis", String.valueOf( m_lTimeBetweenEvictionRunsMillis ) );

		m_oConfigProperties.setProperty( "lang", m_sLang );
		m_oConfigProperties.setProperty( "time_zone", m_sTimeZone );
		m_oConfigProperties.setProperty( "default_printer", m_sDefaultPrinter );
		m_oConfigProperties.setProperty( "job_import_protocol_name", m_sJobImportProtocolName );
		m_oConfigProperties.setProperty( "job_import_protocol_version", m_sJobImportProtocolVersion );
		m_oConfigProperties.setProperty( "vat_number", m_sVatNumber );
		m_oConfigProperties.setProperty( "wi_serial_number", m_sWiSerialNumber );
		m_oConfigProperties.setProperty( "wi_password", m_sWiPassword );
		m_oConfigProperties.setProperty( "wi_document_desc", m_sWiDocumentDesc );
		m_oConfigProperties.setProperty( "num_months_param", String.valueOf( m_iNumMonthsParam ) );

		m_oConfigProperties.setProperty( "send_to_wi", String.valueOf( m_isSendToWi ) );
		m_oConfigProperties.setProperty( "active_scheduler", String.valueOf( m_isActiveScheduler ) );
		m_oConfigProperties.setProperty( "all_events", String.valueOf( m_isAllEvents ) );
		m_oConfigProperties.setProperty( "close_job_by_driver", String.valueOf( m_isCloseJobByDriver ) );
		m_oConfigProperties.setProperty( "debug_mode", String.valueOf( m_isDebugMode ) );
		m_oConfigProperties.setProperty( "encrypt_communication", String.valueOf( m_isEncryptCommunication ) );
		m_oConfigProperties.setProperty( "fpw_zoomer", String.valueOf( m_isFPWZoomer ) );
		m_oConfigProperties.setProperty( "show_workstations", String.valueOf( m_isShowWorkstations ) );
		m_oConfigProperties.setProperty( "showLots", String.valueOf( m_isShowLots ) );
		m_oConfigProperties.setProperty( "automatic_updates_enabled", String.valueOf( m_isAutomaticUpdatesEnabled ) );
	}

	/**
	 * Writes the mirror, not the fields, so a field changed without updateConfiguration is not
	 * saved; returns false if the file cannot be opened or written.
	 */
	public boolean save( String sConfigFile ) {
		boolean isDone = false;

		try {
			FileOutputStream oFileOutputStream;
			oFileOutputStream = new FileOutputStream( new File( sConfigFile ) );
			// Properties.store puts a comment line and a date line at the top and escapes
			// characters such as backslashes and colons; load reverses the escaping.
			m_oConfigProperties.store( oFileOutputStream, "");
			oFileOutputStream.close();
			oFileOutputStream = null;
			isDone = true;
		} catch( Exception e ) {
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error: ", e );
			else
				e.printStackTrace();
		}

		return isDone;
	}

	/**
	 * Creates every folder the configuration names, but the updates folders: the update agent
	 * makes those (an existing updates folder means an update is ready to install)
	 */
	public void createFolders() {

		// The last entry is built from the working folder directly and has no setting of its own.
		// A blank entry, as after construction without load, cannot be created and is only logged.
		String sFolders[] = { m_sWorkingFolder, m_sConfigurationsFolder, m_sInFolder, m_sOutFolder,
				m_sWebInFolder, m_sWebOutFolder, m_sZoomerInFolder, m_sZoomerOutFolder, m_sDotMatrixXmlFolder,
				m_sReloadFolder, m_sJobsFolder, m_sNotificationsFolder, m_sWISendFolder, m_sWIJobFolder,
				m_sExtInfoFolder, m_sFPWDocumentsPath,
				m_sWiDocumentsPath, m_sWiDocumentsPathOut, m_sWorkingFolder + File.separator + "message" + File.separator + "FPGEST" };

		for( int i = 0; i < sFolders.length; i++ ) {
			File oFolder = new File( sFolders[i] );
			// Existing folders are skipped and mkdirs also creates missing parents; a failure is
			// logged, never thrown, and stays silent without a logger.
			if( !oFolder.exists() && !oFolder.mkdirs() && m_oLogger != null )
				m_oLogger.LogError( "Cannot create folder " + sFolders[i] );
		}
	}

	/**
	 * Changes the field and the mirror, then rewrites the whole file at sConfigFile; the value
	 * stays changed in memory even when the write fails and false is returned.
	 */
	public boolean setAutomaticUpdatesEnabled( boolean isAutomaticUpdatesEnabled, String sConfigFile ) {
		m_isAutomaticUpdatesEnabled = isAutomaticUpdatesEnabled;
		updateConfiguration();
		return save( sConfigFile );
	}

	/**
	 * Works like setAutomaticUpdatesEnabled: the new printer stays set in memory whether or not
	 * the save succeeds.
	 */
	public boolean setDefaultPrinter( String sDefaultPrinter, String sConfigFile ) {
		m_sDefaultPrinter = sDefaultPrinter;
		updateConfiguration();
		return save( sConfigFile );
	}

	/**
	 * 9001 unless cmd_port gives a non-blank value.
	 */
	public int getCmdPort() {
		return m_iCmdPort;
	}

	public int getTrnPort() {
		return m_iTrnPort;
	}

	public int getDiscoveryPort() {
		return m_iDiscoveryPort;
	}

	public int getIpcPort() {
		return m_iIpcPort;
	}

	/**
	 * "localhost" unless db_server is set.
	 */
	public String getDBServer() {
		return m_sDBServer;
	}

	public String getDBName() {
		return m_sDBName;
	}

	public String getDBUser() {
		return m_sDBUser;
	}

	public String getDBPassword() {
		return m_sDBPassword;
	}

	public int getMaxActive() {
		return m_iMaxActive;
	}

	public long getMaxWait() {
		return m_lMaxWait;
	}

	public long getTimeBetweenEvictionRunsMillis() {
		return m_lTimeBetweenEvictionRunsMillis;
	}

	/**
	 * Blank until load or input sets a working folder.
	 */
	public String getWorkingFolder() {
		return m_sWorkingFolder;
	}

	/**
	 * The config folder under the working folder, unless ConfigurationsFolder is given.
	 */
	public String getConfigurationsFolder() {
		return m_sConfigurationsFolder;
	}

	public String getInFolder() {
		return m_sInFolder;
	}

	public String getOutFolder() {
		return m_sOutFolder;
	}

	public String getWebInFolder() {
		return m_sWebInFolder;
	}

	public String getWebOutFolder() {
		return m_sWebOutFolder;
	}

	public String getZoomerInFolder() {
		return m_sZoomerInFolder;
	}

	public String getZoomerOutFolder() {
		return m_sZoomerOutFolder;
	}

	/**
	 * message/DotMatrix under the working folder, unless DotMatrixXmlFolder is given.
	 */
	public String getDotMatrixXmlFolder() {
		return m_sDotMatrixXmlFolder;
	}

	public String getReloadFolder() {
		return m_sReloadFolder;
	}

	public String getJobsFolder() {
		return m_sJobsFolder;
	}

	public String getNotificationsFolder() {
		return m_sNotificationsFolder;
	}

	public String getWISendFolder() {
		return m_sWISendFolder;
	}

	public String getWIJobFolder() {
		return m_sWIJobFolder;
	}

	public String getExtInfoFolder() {
		return m_sExtInfoFolder;
	}

	/**
	 * updates under the working folder, unless UpdatesFolder is given; createFolders never creates
	 * it.
	 */
	public String getUpdatesFolder() {
		return m_sUpdatesFolder;
	}

	public String getPartialUpdatesFolder() {
		return m_sPartialUpdatesFolder;
	}

	public String getFPWDocumentsPath() {
		return m_sFPWDocumentsPath;
	}

	public String getWiDocumentsPath() {
		return m_sWiDocumentsPath;
	}

	public String getWiDocumentsPathOut() {
		return m_sWiDocumentsPathOut;
	}

	public String getReloadConfPath() {
		return m_sReloadConfPath;
	}

	/**
	 * Derived from the configurations folder that setWorkingFolder computes, unless
	 * core_query_path is given; a ConfigurationsFolder key alone does not change it.
	 */
	public String getCoreQueryPath() {
		return m_sCoreQueryPath;
	}

	public String getXMLQueryPath() {
		return m_sXMLQueryPath;
	}

	public String getPhantomPath() {
		return m_sPhantomPath;
	}

	public String getLang() {
		return m_sLang;
	}

	/**
	 * The JVM's default zone ID unless time_zone is set.
	 */
	public String getTimeZone() {
		return m_sTimeZone;
	}

	public String getDefaultPrinter() {
		return m_sDefaultPrinter;
	}

	public String getJobImportProtocolName() {
		return m_sJobImportProtocolName;
	}

	public String getJobImportProtocolVersion() {
		return m_sJobImportProtocolVersion;
	}

	public String getVatNumber() {
		return m_sVatNumber;
	}

	public String getWiSerialNumber() {
		return m_sWiSerialNumber;
	}

	public String getWiPassword() {
		return m_sWiPassword;
	}

	public String getWiDocumentDesc() {
		return m_sWiDocumentDesc;
	}

	public int getNumMonthsParam() {
		return m_iNumMonthsParam;
	}

	/**
	 * False unless send_to_wi holds "true" in any case.
	 */
	public boolean getSendToWi() {
		return m_isSendToWi;
	}

	/**
	 * True by default; only an explicit value other than "true" turns it off.
	 */
	public boolean isActiveScheduler() {
		return m_isActiveScheduler;
	}

	public boolean isAllEvents() {
		return m_isAllEvents;
	}

	public boolean isCloseJobByDriver() {
		return m_isCloseJobByDriver;
	}

	public boolean isDebugMode() {
		return m_isDebugMode;
	}

	public boolean isEncryptCommunication() {
		return m_isEncryptCommunication;
	}

	public boolean isFPWZoomer() {
		return m_isFPWZoomer;
	}

	public boolean isShowWorkstations() {
		return m_isShowWorkstations;
	}
}
