/*
 * Starts and stops a server made of many cooperating components. execute reads three property
 * files from the config folder under the working directory and checks the license. It then builds
 * the database, session, discovery, mail, message, XML and optional zoomer components in
 * dependency order, hands each one the shared collaborators it needs, and returns a numeric
 * status. setWorkingDir and setLogger must be called before execute, because every path and log
 * line depends on them. shutdown asks each created component to stop, and terminated reports
 * whether all of them have finished; a component that was never created counts as finished.
 */
package com.torbevex.nos2.core;

import Key.Ki;

import com.torbevex.nos2.CE.thread.OwnerThread;
import com.torbevex.nos2.WI.WinIDExporterThread;
import com.torbevex.nos2.core.config.ActiveModules;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2DriverConfiguration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.xml.GestXMLHandler;
import com.torbevex.nos2.core.xml.WebXMLHandler;
import com.torbevex.nos2.core.xml.XMLHandler;
import com.torbevex.nos2.core.xml.ZoomerXMLHandler;
import com.torbevex.nos2.core.zoomer.ZoomerHandler;
import com.torbevex.nos2.io.import_interface.ImportInterface;
import com.torbevex.nos2.ipc.IPCClient;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.reloader.EventReloader;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.scheduler.TimerHandler;
import com.torbevex.nos2.updater.Updater;
import com.torbevex.nos2.util.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class NOS2Server {

    /**
     * During startup this value is sent to the IPC client under Updater's version key.
     */
    private static final String VERSION = "04-00-02";

    private static final String BUILT_ON = "2017-08-02 11:00";

    /**
     * Base directory for the config folder and its files; it stays null until setWorkingDir is
     * called, and string concatenation would then make every path start with "null".
     */
    private String                         m_sWorkingDir              = null;
    
    /**
     * May be null; execute checks it before most of its log calls.
     */
    private Logger                         m_oLogger;
    /**
     * Handed only to the device session manager and the message handler.
     */
    private Logger                         m_oCellServerLogger;

    /**
     * Singleton taken in execute; its timezone, IPC port, debug flag, input folder and scheduler
     * flag steer both startup and shutdown.
     */
    private NOS2Configuration              m_oNOS2Configuration;
    
    /**
     * A failed load of this configuration is only logged and never changes the status returned by
     * execute.
     */
    private NOS2DriverConfiguration        m_oNOS2DriverConfiguration;
    
    private NOS2MailConfiguration          m_oNOS2MailConfiguration;
    
    /**
     * Started only after server configuration and license pass, and stopped last in shutdown.
     */
    private WatchDog                       m_oWatchDog;
    

    private DeviceSessionManager           m_oDeviceSessionManager; // Gestione
                                                                    // sessioni
                                                                    // chiavi
                                                                    // conosciute

    private DatabaseManager                m_oDatabaseManager;     // Memorizzazione dati raccolti nel database

    private CMDSessionManager              m_oCMDSessionManager; // Gestione sessioni comandi

    private TRNSessionManager              m_oTRNSessionManager;  // Gestione sessioni associazione Tini Name

    private DiscoveryManager               m_oDiscoveryManager;  // Gestione sessioni discovery

    /**
     * Built near the end of startup but not started here; shutdown still closes it.
     */
    private ImportInterface                m_oImportInterface;

    private EventReloader                  m_oEventReloader;

    private MessageHandler                 m_oMessageHandler;      // Gestore delle notifiche

    private XMLHandler                     m_oXmlHandler;
    
    private WebXMLHandler                  m_oWebXMLHandler;
    
    private GestXMLHandler                 m_oGestXMLHandler;

    private ZoomerXMLHandler               m_oZoomerXMLHandler;

    private ZoomerHandler                  m_oZoomerHandler;

    private WinIDExporterThread            m_oWinIDExporterThread;

    private MailManager                    m_oMailManager;         // Gestore della posta

    private TimerHandler                   m_oTimerHandler;
    
    private URLClassLoader                 m_oURLClassLoader;

    /**
     * Initialized before the web and gest XML handlers, which receive it; its static key names
     * label the IPC variables.
     */
    private Updater                        m_oUpdater;
    
    private IPCClient                      m_oIPCClient;
    
    /**
     * One instance is created in execute and shared by the device session manager, message
     * handler, every XML handler, the zoomer handler and the WinID exporter.
     */
    private Ki                             m_oKeyManager;
    
    /**
     * Returns 0 when all five core managers start, 1 when server configuration fails to load, 2
     * when mail configuration fails, 3 when the license check yields null or empty, and -1
     * otherwise. For example, with a valid license but a failed mail load, iStatus becomes 2 and
     * the component block below is skipped.
     */
    public int execute() {

        boolean isDone=false;
        String sLicenseKey = "";
        ActiveModules oActiveModules = ActiveModules.getInstance();

        // -1 survives when the component block runs but a core manager fails, and it is set again
        // when an exception escapes.
        int iStatus = -1;
        
        try {
            // Errors while building or logging the info lines are swallowed, so startup continues
            // either way.
            try {
                
                String sInfoList[]=this.getInfo();
                for(int i=0; i<sInfoList.length; i++)
                {
                	
                	if(m_oLogger != null)
                	{
                		m_oLogger.LogInfo(sInfoList[i]);
                	}
                }
                
            } catch (Exception e) {}

            if (m_oLogger != null) m_oLogger.LogInfo(" *** Loading server configuration...");

            boolean isServerConfigurationOk = false;

            m_oNOS2Configuration = NOS2Configuration.getInstance(m_oLogger);
            
            // A leftover config.cfg is deleted before config.prop is read.
            String sCfgFileName= m_sWorkingDir + File.separator + "config" + File.separator + "config.cfg"; 
            File oCfgFile = new File(sCfgFileName);
            if(oCfgFile.exists())
            {
            	 oCfgFile.delete();
            }
            
            String sFileName = m_sWorkingDir + File.separator + "config" + File.separator + "config.prop";
            File oFile = new File(sFileName);
            // With no file, the operator is asked for values, which are saved only if input
            // reports success; otherwise load below runs against a missing file.
            if(!oFile.exists()){
            	if (m_oLogger != null) m_oLogger.LogWarning("Configuration file not found. Set interactive mode");
            	if(m_oNOS2Configuration.input()) m_oNOS2Configuration.save(sFileName);
            	
            }
            
            // After a successful load, save writes the loaded values back to the same file.
            if (m_oNOS2Configuration.load(sFileName)) {
                
            	m_oNOS2Configuration.save(sFileName);
            	
                if (m_oLogger != null) m_oLogger.LogInfo("Server configuration completed!");
                isServerConfigurationOk = true;
                
                // The license is checked only after configuration loads; a null or empty result
                // clears the configuration flag, so mail, folders, watchdog and all components are
                // skipped.
                sLicenseKey = oActiveModules.checkLicense();
                
                if (null==sLicenseKey || sLicenseKey.equals("")) {
                    isServerConfigurationOk = false;
                    iStatus=3;
                }

            } else {
            	if (m_oLogger != null) m_oLogger.LogError("Unable to load server configuration! Server stopped!");
                iStatus=1;
            }

            boolean isMailConfigurationOk = false;

            // Folders and the watchdog are created only when configuration and license both pass.
            if (isServerConfigurationOk) {

            	createFolders();
                
                m_oWatchDog = WatchDog.getInstance(m_oLogger);
                m_oWatchDog.start();
            	
                m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance(m_oLogger);

                if (m_oLogger != null) m_oLogger.LogInfo(" *** Loading mail configuration...");

                sFileName = m_sWorkingDir + File.separator + "config" + File.separator + "mail_config.prop";
                oFile = new File(sFileName);
                if(!oFile.exists()){
                	if (m_oLogger != null) m_oLogger.LogWarning("Configuration file not found. Set interactive mode");
                	 if(m_oNOS2MailConfiguration.input()) m_oNOS2MailConfiguration.save(sFileName);
                }
                 
                // A failed mail load sets status 2 and leaves the mail flag false, which blocks
                // the component block below.
                if (m_oNOS2MailConfiguration.load(sFileName)) {
                	m_oNOS2MailConfiguration.save(sFileName);
                    if (m_oLogger != null) m_oLogger.LogInfo("Mail configuration completed!");
                    isMailConfigurationOk = true;
                }
                else {
                    if (m_oLogger != null) m_oLogger.LogError("Unable to load mail configuration! Server stopped!");
                    iStatus=2;
                }

                m_oNOS2DriverConfiguration = NOS2DriverConfiguration.getInstance(m_oLogger);

                if (m_oLogger != null) m_oLogger.LogInfo(" *** Loading driver configuration...");

                sFileName = m_sWorkingDir + File.separator + "config" + File.separator + "driver_config.prop";
                oFile = new File(sFileName);
                
                // A missing driver file only produces a warning, and the load result below is only
                // logged.
                if(!oFile.exists())
                {
                    if (m_oLogger != null) m_oLogger.LogWarning("Driver configuration file not found!");
                    
                }
                
                if (m_oNOS2DriverConfiguration.load(sFileName)) {
                    m_oNOS2DriverConfiguration.save(sFileName);
                    if (m_oLogger != null) m_oLogger.LogInfo("Driver configuration completed!");
                }
                else 
                {
                    if (m_oLogger != null) m_oLogger.LogError("Unable to load driver configuration!");
                }
                
            }

            // Both query property singletons are requested even when configuration failed; the
            // returned instances are not kept.
            CoreQueryProperties.getInstance(m_oLogger);
            XMLQueryProperties.getInstance(m_oLogger);

            if (isServerConfigurationOk && isMailConfigurationOk) {

                if (m_oLogger != null) {
                    
                    // Verbose logging follows the configured debug mode and is set only when a
                    // logger exists.
                    Logger.SetVerbose(m_oNOS2Configuration.isDebugMode());
                    
                    m_oLogger.LogDebug("Configuration in use: " + m_oNOS2Configuration.toString());
                    m_oLogger.LogDebug("Mail Configuration in use: " + m_oNOS2MailConfiguration.toString());
                    
                }

                // This calendar serves only to log the current time in the configured zone.
                Calendar oCalendar = Calendar.getInstance(TimeZone.getTimeZone(m_oNOS2Configuration.getTimeZone()));

                if (m_oLogger != null) m_oLogger.LogInfo("Current time is " + oCalendar.getTime().toString());

                // The database manager is built and shared even if init fails; that failure is
                // only logged, but it later keeps isDone false and skips editSN.
                m_oDatabaseManager = new DatabaseManager(this.getLogger());

                boolean isDatabaseManagerOk = m_oDatabaseManager.init();

                if (!isDatabaseManagerOk) {
                    if (m_oLogger != null) m_oLogger.LogError("Unable to init database manager");
                }

                boolean isCmdSessionManagerOk = false;

                // The command manager must exist first because the device session manager's
                // constructor takes it; the back reference from command to device manager is set
                // only when device init succeeds.
                m_oCMDSessionManager = new CMDSessionManager(this.getLogger());

                if (m_oCMDSessionManager.init()) {
                    
                    m_oCMDSessionManager.start();
                    isCmdSessionManagerOk = true;
                }

                if (!isCmdSessionManagerOk) m_oLogger.LogError("Unable to init command manager");

                m_oKeyManager = new Ki();

                boolean isDeviceSessionManagerOk = false;

                m_oDeviceSessionManager = new DeviceSessionManager(m_oKeyManager, this.getDatabaseManager(), this.getCMDSessionManager(), this.getLogger(), this.getCellServerLogger());

                if(m_oDeviceSessionManager.init()) {
                    
                    m_oCMDSessionManager.setDeviceSessionManager(m_oDeviceSessionManager);
                    m_oDeviceSessionManager.start();
                    isDeviceSessionManagerOk = true;
                }
                
                if (!isDeviceSessionManagerOk) {
                    if (m_oLogger != null) m_oLogger.LogError("Unable to init device session manager");
                }

                boolean isTrnSessionManagerOk = false;
                // The TRN and discovery managers are started without an init step, so their flags
                // become true as soon as construction returns.
                m_oTRNSessionManager = new TRNSessionManager(m_sWorkingDir, this.getDatabaseManager(), this.getLogger());
                
                if (m_oTRNSessionManager != null) {
                	m_oTRNSessionManager.start();
                    isTrnSessionManagerOk = true;
                }
                
                if (!isTrnSessionManagerOk) {
                    if (m_oLogger != null) m_oLogger.LogError("Unable to init tini name server");
                }
                //gestore Discover ----------------------------------------------------------------------------
                boolean isDiscoveryManagerOk = false;
                m_oDiscoveryManager = new DiscoveryManager(this.getLogger());
                
                if (m_oDiscoveryManager != null) {
                	m_oDiscoveryManager.start();
                    isDiscoveryManagerOk = true;
                }
                
                if (!isDiscoveryManagerOk) {
                    if (m_oLogger != null) m_oLogger.LogError("Unable to init Discovery Manager");
                }

                // The owner thread is held only in this local variable, so shutdown and terminated
                // never reach it.
                OwnerThread oOwnerThread = new OwnerThread(m_oDatabaseManager, m_oLogger);
                oOwnerThread.start();
                
                m_oUpdater = new Updater(this.getLogger());
                m_oUpdater.init();
                
                // The IPC client is built for localhost on the configured port and then given the
                // license, the version and two flags set to "TRUE".
                m_oIPCClient = new IPCClient("localhost", m_oNOS2Configuration.getIpcPort(), this.getLogger());

                m_oLogger.LogInfo("LICENSE ==== "+sLicenseKey);
                m_oIPCClient.setVariable(Updater.m_sLICENSE, sLicenseKey);
                m_oIPCClient.setVariable( Updater.m_sVERSION, VERSION);
                m_oIPCClient.setVariable(Updater.m_sCONNECTION_ENABLE,"TRUE");
                m_oIPCClient.setVariable(Updater.m_sCHECK_FS_ENABLE,"TRUE");
                
                // The SMTP host is set before load; the mail manager must exist before the message
                // handler, timer handler and XML handlers, which all take it.
                m_oMailManager = new MailManager(this.getWorkingDir(), this.getLogger());
                
                m_oMailManager.setSmtpHost(m_oNOS2MailConfiguration.getMailSmtpHost());
                m_oMailManager.load();

                m_oMessageHandler = new MessageHandler(this.getDatabaseManager(), m_oMailManager, m_oKeyManager, this.getLogger(), this.getCellServerLogger());
                m_oMessageHandler.start();
                
                // The timer handler is not started here; it is handed to every XML handler, and
                // shutdown cancels its timers only when the scheduler is active.
                m_oTimerHandler = new TimerHandler(this.getDatabaseManager(), this.m_oMailManager, this.getLogger());
                
                m_oXmlHandler = new XMLHandler(this.getDatabaseManager(), m_oDeviceSessionManager, m_oMailManager, m_oURLClassLoader, m_oTimerHandler, m_oKeyManager, this.getLogger());
                m_oXmlHandler.start();
                
                m_oWebXMLHandler = new WebXMLHandler(this.getDatabaseManager(), m_oDeviceSessionManager, m_oMailManager, m_oURLClassLoader, m_oTimerHandler, m_oKeyManager, this.getLogger(), m_oUpdater);
                m_oWebXMLHandler.start();
                
                m_oGestXMLHandler = new GestXMLHandler(this.getDatabaseManager(), m_oDeviceSessionManager, m_oMailManager, m_oURLClassLoader, m_oTimerHandler, m_oKeyManager, this.getLogger(), m_oUpdater);
                m_oGestXMLHandler.start();
                
                // The zoomer handler is started before the zoomer XML handler, which receives it;
                // when the module is inactive both stay null, and shutdown and terminated then
                // skip them.
                if(ActiveModules.checkIfModuleIsActive("ZOOMER"))
                {
                	m_oLogger.LogInfo("ZOOMER ABILITATO");
                	m_oZoomerHandler = new ZoomerHandler(this.getDatabaseManager(), m_oDeviceSessionManager, this.getLogger(), m_oKeyManager);
                    m_oZoomerHandler.start();
                    
                    m_oZoomerXMLHandler = new ZoomerXMLHandler(this.getDatabaseManager(), m_oDeviceSessionManager, m_oMailManager, m_oZoomerHandler, m_oURLClassLoader, m_oTimerHandler, m_oKeyManager, this.getLogger());
                    m_oZoomerXMLHandler.start();
                }
                else
                	m_oLogger.LogInfo("ZOOMER NON ABILITATO");
                
                // The event reloader needs the message handler created above.
                m_oEventReloader = new EventReloader(m_oMessageHandler, this.getLogger(), this.getWorkingDir());
                
                m_oEventReloader.start();
                
                m_oImportInterface = new ImportInterface(this.getLogger(), m_oMailManager);
                
                // The serial number is written only when the database manager initialized.
                if (isDatabaseManagerOk) m_oDatabaseManager.editSN(sLicenseKey);

                m_oWinIDExporterThread = new WinIDExporterThread(getDatabaseManager(), getLogger(), m_oKeyManager);
                m_oWinIDExporterThread.start();

                // Only these five flags decide success; a failure in mail, XML, zoomer or exporter
                // startup would raise an exception instead. If only database init fails, isDone is
                // false and iStatus stays -1 even though the other components are running.
                isDone= isDatabaseManagerOk && isDeviceSessionManagerOk && isCmdSessionManagerOk && isTrnSessionManagerOk && isDiscoveryManagerOk;

                if(isDone) iStatus=0;

	            // createNewFile makes an empty file only when none exists and leaves an existing
	            // one untouched.
	            File oCleanerFile = new File(m_oNOS2Configuration.getInFolder(), "cleanNotifications.xml");
	    		oCleanerFile.createNewFile();	
            }
        }
        catch (Exception e) {
            if (m_oLogger != null) m_oLogger.LogThrown("Error: ", e);
            e.printStackTrace();
            iStatus=-1;
        }
        return iStatus;
    }

    /**
     * Each component is stopped only if it was created, so this also works after a partial
     * startup, but m_oNOS2Configuration must already be set by execute. Session managers stop
     * first, then message and XML handlers, the exporter and mail, then timers, import and finally
     * the watchdog.
     */
    public void shutdown() {

    	if(m_oCMDSessionManager != null){
    		m_oCMDSessionManager.shutdown();
    	}
    	
        if(m_oDeviceSessionManager != null)
        	m_oDeviceSessionManager.shutdown();
        
        if(m_oTRNSessionManager != null)
        	m_oTRNSessionManager.shutdown();
        
        if(m_oDiscoveryManager != null)
        	m_oDiscoveryManager.shutdown();
        
        if(m_oMessageHandler != null)
        	m_oMessageHandler.shutdown();
        
        if(m_oXmlHandler != null)
        	m_oXmlHandler.shutdown();
        
        if(m_oWebXMLHandler != null)
        	m_oWebXMLHandler.shutdown();
        
        if(m_oZoomerXMLHandler != null)
        	m_oZoomerXMLHandler.shutdown();

        if(m_oWinIDExporterThread !=null )
        	m_oWinIDExporterThread.shutdown();
 
        if(m_oMailManager != null)
        	m_oMailManager.unload();
        
        if(m_oCMDSessionManager != null){
    		m_oCMDSessionManager.shutdown();
    	}
        
        if(m_oDeviceSessionManager != null)
        	m_oDeviceSessionManager.shutdown();
        
        // Timers are cancelled only when the scheduler is active in the configuration.
        if (this.m_oNOS2Configuration.isActiveScheduler() && this.m_oTimerHandler != null){
        	m_oTimerHandler.cancelTimers();
        }

        if(m_oImportInterface != null){
        	m_oImportInterface.shutdown();
        }

        if(m_oWatchDog != null){
        	m_oWatchDog.shutdown();
        }
    }

    /**
     * Non-short-circuit & evaluates every check even after one returns false; a null component
     * counts as done. The timer term calls cancelTimers and uses its boolean result.
     */
    public boolean terminated() {

        boolean retval =

                (m_oDeviceSessionManager != null ? m_oDeviceSessionManager.terminated() : true) &

                (m_oCMDSessionManager != null ? m_oCMDSessionManager.terminated() : true) &


                ((m_oTRNSessionManager != null ? m_oTRNSessionManager.terminated() : true)) &

                ((m_oDiscoveryManager != null ? m_oDiscoveryManager.terminated() : true)) &

                (m_oMessageHandler != null ? m_oMessageHandler.terminated() : true) &

                ((m_oXmlHandler != null ? m_oXmlHandler.terminated() : true)) &

                ((m_oWebXMLHandler != null ? m_oWebXMLHandler.terminated() : true)) &

                ((m_oZoomerXMLHandler != null ? m_oZoomerXMLHandler.terminated() : true)) &

                ((m_oWinIDExporterThread != null ? m_oWinIDExporterThread.terminated() : true)) &

                ((m_oMailManager != null ? m_oMailManager.unloaded() : true)) &

                ((m_oDeviceSessionManager != null ? m_oDeviceSessionManager.terminated() : true)) &

                ((m_oCMDSessionManager != null ? m_oCMDSessionManager.terminated() : true)) &

                ((this.m_oNOS2Configuration.isActiveScheduler() && m_oTimerHandler != null ? m_oTimerHandler.cancelTimers() : true));
        return retval;
    }

    /**
     * The single line carries the current local time; the kk pattern gives hours 1 to 24, so the
     * hour after midnight prints as 24 rather than 00.
     */
    public String[] getInfo() {
        String[] sInfoList = new String[1];
        SimpleDateFormat oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");         
        sInfoList[0] = "NOS2 (" + oExtendDateFormat.format(new Date(System.currentTimeMillis())) + ")";
        return sInfoList;
    }

	/**
	 * Delegates to the configuration, so execute must have reached the configuration step first.
	 */
	public String getLang()
	{
		return m_oNOS2Configuration.getLang();
	}

    
    /**
     * Delegates to the configuration; execute calls it once the license check passes.
     */
    public void createFolders() {
    	m_oNOS2Configuration.createFolders();
    }
    
    public void setWorkingDir(String sWorkingDir) {
        m_sWorkingDir = sWorkingDir;
    }

    public void setLogger(Logger oLogger) {
        m_oLogger = oLogger;
    }

    public void setCellServerLogger(Logger oLogger) {
        m_oCellServerLogger = oLogger;
    }

    public DeviceSessionManager getDeviceSessionManager(){
        return m_oDeviceSessionManager;
    }
    
    public DatabaseManager getDatabaseManager(){
        return m_oDatabaseManager;
    }
    
    public CMDSessionManager getCMDSessionManager(){
        return m_oCMDSessionManager;
    }
    
    public MailManager getMailManager(){
        return m_oMailManager;
    }
    
    public String getWorkingDir(){
        return m_sWorkingDir;
    }
    
    /**
     * Always ends with a separator; a working directory "base" gives "base/config/" on a system
     * whose separator is "/".
     */
    public String getConfDir(){
        return getWorkingDir()+File.separator+"config"+File.separator;
    }
   
    public Logger getLogger(){
        return m_oLogger;
    }
    
    public Logger getCellServerLogger(){
        return m_oCellServerLogger;
    }
    
    /**
     * Adds a file: URL for every entry that File.list returns, subdirectories included, without
     * filtering by extension, appending to the caller's list in the order list() gives.
     */
    public static void findAllJarsIn( String sDirectory, List oJarsList ) throws MalformedURLException
    {
        File   oDir;
        String sFileList[];
        
        oDir = new File( sDirectory );
        
        sFileList = oDir.list( );
        
        for( int i=0; i<sFileList.length; i++ ) {
            oJarsList.add( new URL( "file:"+oDir.getPath( )+File.separator+sFileList[ i ] ) );
        }
    }
    
    /**
     * Copies the list into an array in iteration order; every element must be a URL or the cast
     * fails, and an empty list gives an empty array.
     */
    public static URL[] getUrlsFromList( List oJarsList )
    {
        URL[]    sUrlArray;
        URL      sUrl;
        int      iIndex;
        Iterator oJarsListIterator;
        
        sUrlArray = new URL[ oJarsList.size( ) ];
        
        iIndex           = 0;
        oJarsListIterator = oJarsList.iterator( );
        
        while( oJarsListIterator.hasNext( ) ) {
            sUrl         = (URL) oJarsListIterator.next( );
            sUrlArray[ iIndex++ ] = sUrl;
        }
        
        return sUrlArray;
    }
}
