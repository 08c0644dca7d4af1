/*
 * Runs a daemon thread that polls the configured IN folder about once a second and processes each
 * file according to its extension. XML requests are parsed with JDOM and routed by root tag to
 * request handlers or to job import threads. .csv, .txt and .std exports are either turned into a
 * bom XML written back into IN or, for one .txt mode, loaded straight into the database. An XML
 * file from IN is then handled in the same pass. Replies go through makeResponse, which writes a
 * name ending in _ and then renames it. Shutdown works through the shared m_isAlive and
 * m_isRunning flags.
 */
package com.torbevex.nos2.core.xml;

import Key.Ki;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.DeviceSessionManager;
import com.torbevex.nos2.core.config.ActiveModules;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.io.import_interface.thread.JobImport;
import com.torbevex.nos2.io.import_interface.thread.JobImportFPW;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.scheduler.TimerHandler;
import com.torbevex.nos2.util.FileFilter;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class is a thread and it has the purpose of handling the xml documents
 * that enters the procedure.
 */
public class XMLHandler extends Thread {

    /**
     * The name of the thread.
     */
    private String m_sThreadName = "XMLHandler";
    /**
     * The logger print all the inforamtions about running transactions.
     */
    private Logger m_oLogger;
    /**
     * A boolean object showing if the thread is alive.
     */
    private boolean m_isAlive;
    /**
     * A boolean object showing if the thread is working.
     */
    private boolean m_isRunning;
    /**
     * The XMLQueryProperties object wraps the SQL queries used by the handler.
     */
    private XMLQueryProperties m_oXMLSqlProperties;
    /**
     * The name of the folder where input files should be placed by external
     * applications.
     */
    private String m_sInFolderName;
    /**
     * The name of the folder where xml documented output have to be placed.
     */
    private String m_sOutFolderName;
    /**
     * The name os the folder where the result document for datadriver engine
     * have to be placed.
     */
    private String m_sDriverOutFolderName;
    /**
     * Static object holding all the configuration parameters.
     */
    private NOS2Configuration m_oNOS2Configuration = NOS2Configuration.getInstance();
    /**
     * Static object holding all the active modules of NOS2 engine.
     */
    private ActiveModules m_oActiveModules = ActiveModules.getInstance();
    /**
     * The DatabaseManager Object handles the connections with the database.
     */
    private DatabaseManager m_oDatabaseManager;
    /**
     * Object handling all the timers and scheduling or operations.
     */
    private TimerHandler m_oTimerHandler;

    /**
     * Only passed on to the objects this class creates: CoreRequest, XMLDocumentHandler and the
     * JobImport and JobImportFPW threads. The handler itself sends nothing through it.
     */
    private MailManager m_oMailManager;
    
    /**
     * Created in the constructor with the thread name. It is registered with the WatchDog
     * singleton only when run() starts and cleared at the top of every polling pass. On exit it is
     * unregistered and set to null.
     */
    private WatchDogMonitor m_oWatchDogMonitor;
    
    /**
     * The xml handler class is a thread and it implements its own constructor.
     * The constructor takes the objects that will be used by the thread.
     *
     * @param oDatabaseManager Object that handles the database connections.
     * @param oDeviceSessionManager Not used.
     * @param oMailManager Object that manages the email notifications.
     * @param oURLClassLoader Not used.
     * @param oTimerHandler Object that handles scheduling or timed tasks.
     * @param oKeyManager Not used.
     * @param oLogger The logger object.
     */
    public XMLHandler(DatabaseManager oDatabaseManager, DeviceSessionManager oDeviceSessionManager, MailManager oMailManager, URLClassLoader oURLClassLoader, TimerHandler oTimerHandler, Ki oKeyManager, Logger oLogger) {
        // The collaborators are stored before initHandler runs, so every handler built later in
        // handleXMLFile and in the conversion methods shares the same database, timer and mail
        // managers.
        m_oDatabaseManager = oDatabaseManager;
        m_oTimerHandler = oTimerHandler;
        m_oMailManager = oMailManager;
        
        // The monitor exists from construction, but nothing watches it until run() registers it,
        // so a handler that is constructed and never started is never reported.
        m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );
        
        // Folder names and thread settings are applied only when initHandler succeeds. Folder
        // names must be known before run(), which builds the IN directory from m_sInFolderName.
        boolean isXMLHandlerInizialized = initHandler(oLogger);
        if (isXMLHandlerInizialized) {
            initFoldersName();
            configureThread();
        }

    }

    /**
     * A method that initializes the handler.
     *
     * @param oLogger The logger object.
     * @return Always true.
     */
    private boolean initHandler(Logger oLogger) {
        boolean isInitSuccess = true;

        // m_isRunning starts false, so terminated() reports true before start(). m_isAlive is the
        // condition of the polling loop in run().
        m_isAlive = true;
        m_isRunning = false;

        // The wrapped logger carries the same name that configureThread later gives to the thread,
        // so log lines and the thread name match.
        m_oLogger = new Logger(m_sThreadName, oLogger);

        //getting instance of query properties
        m_oXMLSqlProperties = XMLQueryProperties.getInstance();
        
        return isInitSuccess;
    }

    /**
     * A method that initializes the names of the input, output and driver
     * output folders of the application.
     */
    private void initFoldersName() {
        // Folder roles: IN is polled by run() and also receives the bom XML generated from csv,
        // txt and std input. OUT receives replies and OK/KO results. The driver folder is used
        // only for FPW_READ_REQUEST replies.
        m_sInFolderName = m_oNOS2Configuration.getInFolder();
        m_sOutFolderName = m_oNOS2Configuration.getOutFolder();
        m_sDriverOutFolderName = m_oNOS2Configuration.getDriverOutFolder();
    }

    /**
     * A method that configures the thread.
     */
    private void configureThread() {
        setName(m_sThreadName);
        setPriority(Thread.NORM_PRIORITY);
        // As a daemon, the thread does not keep the JVM running. Stopping it in an orderly way
        // goes through shutdown(), which clears m_isAlive.
        setDaemon(true);
    }

    /**
     * This method is the method executing all the tasks. It monitors and
     * process all xml file entering in the IN folder.
     */
    @Override
    public void run() {
        if (m_oLogger != null) {
            m_oLogger.LogInfo("Starting " + getName() + "...");
        }
        // Both flags are set again here, so shutdown() can wait on m_isRunning. It stays true
        // until the loop exits and is cleared in the cleanup block after the loop.
        m_isAlive = true;
        m_isRunning = true;
        
        // Registration happens on the polling thread itself, before the first pass, and is undone
        // in the cleanup block after the loop.
        WatchDog.getInstance().register( m_oWatchDogMonitor );

        // The IN directory is resolved once. If it is missing or is not a directory, a pass does
        // nothing but sleep, so the folder may appear after the thread has started.
        File oInputDir = new File(m_sInFolderName);
        File[] oFileList = null;
        File oInputFile = null;

        while (m_isAlive) {
            try {

                // Called at the start of every pass, including passes that find no files, so the
                // monitor is touched once per cycle of the loop.
                m_oWatchDogMonitor.clear();

                if (oInputDir != null && oInputDir.exists() && oInputDir.isDirectory()) {

                    // The listing is a snapshot taken once per pass. Files written into IN during
                    // the pass, such as the bom XML produced by a converter, are reached either by
                    // the fresh .xml listing inside a branch or on a later pass.
                    oFileList = oInputDir.listFiles();
                    if (oFileList != null && oFileList.length != 0) {

                        for (int i = 0; i < oFileList.length; i++) {

                            oInputFile = oFileList[i];

                            if (oInputFile.isFile()) {
                                //verifing if the document is an xml file by getting the file name and verifying the extesion
                                String sXMLFileName = oInputFile.getName();

                                // Import XML file
                                if (sXMLFileName.toLowerCase().endsWith(".xml")) {

                                    // A request is deleted once handleXMLFile returns true. On
                                    // false, a trailing underscore is added, so req.xml becomes
                                    // req.xml_. The last branch below neither handles nor deletes
                                    // such names, so a failed request stays in IN and is not
                                    // retried.
                                    if (handleXMLFile(oInputFile)) {
                                        removeInputFile(oInputFile);
                                    } else {
                                        renameXMLFile(oInputFile);
                                    }

                                } // Import USTD file same as XML
                                else if (sXMLFileName.toLowerCase().endsWith(".csv")) {

                                    // A .csv export is converted by handleUSTDFile into a bom XML
                                    // in IN, or into an OK/KO result in OUT. When the converter
                                    // returns false, the csv is kept and tried again on the next
                                    // pass. On success the csv is deleted and one XML from IN is
                                    // handled at once.
                                    if (handleUSTDFile(oInputFile)) {
                                        removeInputFile(oInputFile);

                                        //reading output directory and handling the xml file
                                        File[] oXmlFileList = oInputDir.listFiles(new FileFilter(".xml"));
                                        // The XML handled here is the first entry of a fresh .xml
                                        // listing of IN, normally the bom just written by the
                                        // converter. It follows the same delete-or-rename rule as
                                        // a plain request.
                                        if (oXmlFileList.length != 0) {
                                            oInputFile = oXmlFileList[0];

                                            if (handleXMLFile(oInputFile)) {
                                                removeInputFile(oInputFile);
                                            } else {
                                                renameXMLFile(oInputFile);
                                            }
                                        }

                                    } // END handling xml output file
                                } // Import PIECE file referred to USTD
                                else if (sXMLFileName.toLowerCase().endsWith(".txt") && !m_oNOS2Configuration.getCsvStdExport().equalsIgnoreCase("estd")) {

                                    // .txt files are read as USTD piece files unless the csv
                                    // export setting equals estd, ignoring case. With estd they go
                                    // to insertJob in the branch below, which loads the job
                                    // straight into the database.
                                    if (handleUSTDPieceFile(oInputFile)) {
                                        removeInputFile(oInputFile);

                                        //reading output directory and handling the xml file
                                        File[] oXmlFileList = oInputDir.listFiles(new FileFilter(".xml"));
                                        if (oXmlFileList.length != 0) {
                                            oInputFile = oXmlFileList[0];

                                            if (handleXMLFile(oInputFile)) {
                                                removeInputFile(oInputFile);
                                            } else {
                                                renameXMLFile(oInputFile);
                                            }
                                        }
                                    } // END handling xml output file

                                }
                                // Import Job file referred to ESTD
                                else if (sXMLFileName.toLowerCase().endsWith(".txt") && m_oNOS2Configuration.getCsvStdExport().equalsIgnoreCase("estd")) {

                                    // insertJob writes to the database and creates no XML, so the
                                    // follow-up listing only picks up an XML already waiting in
                                    // IN. When insertJob returns false, the .txt file is neither
                                    // deleted nor renamed and is processed again on the next pass.
                                    if (insertJob(oInputFile)) {
                                        removeInputFile(oInputFile);

                                        //reading output directory and handling the xml file
                                        File[] oXmlFileList = oInputDir.listFiles(new FileFilter(".xml"));
                                        if (oXmlFileList.length != 0) {
                                            oInputFile = oXmlFileList[0];

                                            if (handleXMLFile(oInputFile)) {
                                                removeInputFile(oInputFile);
                                            } else {
                                                renameXMLFile(oInputFile);
                                            }
                                        }
                                    }
                                } // Import PIECE file
                                else if (sXMLFileName.toLowerCase().endsWith(".txt")) {

                                    if (handleUSTDPieceFile(oInputFile)) {
                                        removeInputFile(oInputFile);

                                        //reading output directory and handling the xml file
                                        File[] oXmlFileList = oInputDir.listFiles(new FileFilter(".xml"));
                                        if (oXmlFileList.length != 0) {
                                            oInputFile = oXmlFileList[0];

                                            if (handleXMLFile(oInputFile)) {
                                                removeInputFile(oInputFile);
                                            } else {
                                                renameXMLFile(oInputFile);
                                            }
                                        }

                                    } // END handling xml output file
                                } // Import ESTD file
                                else if (sXMLFileName.toLowerCase().endsWith(".std")) {

                                    // .std files are ESTD exports converted by handleESTDFile.
                                    // They follow the same pattern as .csv: delete the source on
                                    // success, then handle one XML from IN.
                                    if (handleESTDFile(oInputFile)) {
                                        removeInputFile(oInputFile);

                                        //reading output directory and handling the xml file
                                        File[] oXmlFileList = oInputDir.listFiles(new FileFilter(".xml"));
                                        if (oXmlFileList.length != 0) {
                                            oInputFile = oXmlFileList[0];

                                            if (handleXMLFile(oInputFile)) {
                                                removeInputFile(oInputFile);
                                            } else {
                                                renameXMLFile(oInputFile);
                                            }
                                        }

                                    } // END handling xml output file
                                } else if (!sXMLFileName.toLowerCase().endsWith(".xml_")) {
                                    // Any other file is logged as not XML and deleted. Names
                                    // ending in .xml_ are left alone; they are either temporary
                                    // files of makeResponse or requests renamed after a failure.
                                    if (m_oLogger != null) {
                                        m_oLogger.LogError("INPUT FILE IS NOT AN XML FILE " + oInputFile.getAbsolutePath());
                                    }

                                    removeInputFile(oInputFile);
                                }
                            } // END if(oInputFile.isFile() )
                        } // END for cycle
                    } // END if( oFileList != null && oFileList.lenght != 0 )
                } // END if( oInputDir != null && oInputDir.exists() && oInputDir.isDirectory() )
                // One second between passes. An exception anywhere in a pass skips this sleep, so
                // after the error is logged the next pass starts at once.
                Thread.currentThread().sleep(1000L);

            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error: ", e);
                } else {
                    e.printStackTrace();
                }
            }
        }

        try {
            // Clearing m_isRunning is what releases shutdown() from its wait loop and makes
            // terminated() return true. The logger then reports the thread as off in the finally
            // block.
            m_isRunning = false;
            WatchDog.getInstance().unregister(m_oWatchDogMonitor);
            m_oWatchDogMonitor = null;
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error: ", e);
            } else {
                e.printStackTrace();
            }
        } finally {
            if (m_oLogger != null) {
                m_oLogger.LogInfo(getName() + " is off");
            }
            oInputDir = null;
            oFileList = null;
        }
    }

    /**
     * The method that shuts down the thread.
     */
    public void shutdown() {
        try {
            if (m_oLogger != null) {
                m_oLogger.LogInfo("Shutting down " + getName() + "...");
            }
            // Clearing m_isAlive ends the loop in run() only after the current pass finishes, and
            // that pass may include a long file conversion or database import.
            m_isAlive = false;

            // If the thread does not stop within 5 seconds, exit
            long lDisableTime = System.currentTimeMillis();

            // Checks once a second and gives up after about five seconds; the thread is not
            // interrupted. Example: if the current pass needs 7 more seconds, the checks at 0 to 4
            // seconds see m_isRunning true, and the check at 5 seconds returns while run() is
            // still working.
            while (m_isRunning) {
                long lCurrentTime = System.currentTimeMillis();

                // Gives up if the clock went backwards or the timeout expired
                if ((lDisableTime > lCurrentTime) || (lCurrentTime - lDisableTime >= 5000)) {
                    return;
                }
                sleep(1000L);
            }
        } catch (Throwable eExit) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error: ", eExit);
            } else {
                eExit.printStackTrace();
            }
        }
    }

    /**
     * A method that returns the state of the thread.
     *
     * @return A booleand indicating if the thread is woking.
     */
    public boolean terminated() {
        // True before start() and again after the polling loop has ended. False only while run()
        // is inside its loop or cleanup.
        return !m_isRunning;
    }

    /**
     * The method that handles all the XML files entering into the IN folder.
     *
     * @param oXMLFile The XML file.
     * @return A boolean value indicating if the generation of the response file
     * is correct.
     */
    private boolean handleXMLFile(File oXMLFile) {
        // Starts true. Routes that only start an import thread, and root tags matching no route,
        // leave it unchanged, so run() deletes those files.
        boolean isResponseValid = true;

        String sXMLFileName = oXMLFile.getName();

        SAXBuilder oSAXBuilder = null;
        Document oDocument = null;
        Element oRootElement = null;
        byte[] oTheXmlData = null;
        String sXMLString = "";
        FileInputStream oFileInputStream = null;

        try {

            // 1) handling the delete notification request
            if (sXMLFileName.equalsIgnoreCase("cleanNotifications.xml")) {

                //handling core request
                CoreRequest coreRequest = new CoreRequest(m_oLogger, m_oDatabaseManager,
                        m_oXMLSqlProperties, m_oNOS2Configuration, m_oMailManager);
                // A file named cleanNotifications.xml, in any letter case, is handled by
                // CoreRequest from its name alone. Its content is never read or parsed, and
                // CoreRequest's result decides deletion or renaming.
                isResponseValid = coreRequest.handleCoreRequest(sXMLFileName);

                return isResponseValid;
            }

            // 2) reading the file content
            try {
                // The whole file is read with one read call into an array sized by File.length().
                // The UTF-8 string copy is used only to look for <fpw when the name of an error
                // root is chosen.
                oFileInputStream = new FileInputStream(oXMLFile.getAbsolutePath());
                byte[] oFileContent = new byte[(int) oXMLFile.length()];
                oFileInputStream.read(oFileContent);
                oTheXmlData = oFileContent;

                sXMLString = new String(oFileContent, "UTF-8");

            } catch (Exception e) {
                // If reading fails, oTheXmlData stays null and parsing is skipped. getRootElement
                // below then fails on the null document, and the outer catch writes a RESULT KO
                // file into OUT under the request's name.
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error in file reading: ", e);
                } else {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (oFileInputStream != null) {
                        oFileInputStream.close();
                    }
                    oFileInputStream = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oFileInputStream.close() ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }

            // 3) the file content has been read
            // can be a valid xml or in error
            if (oTheXmlData != null) {

                // Parsing works on the in-memory bytes, so the file stream is already closed and a
                // retry can rebuild the input without touching the file again.
                InputStream oInputStream = new ByteArrayInputStream(oTheXmlData);

                // 4) verifying if the file has a wrong charset
                oSAXBuilder = new SAXBuilder();
                // With these three features set, the parser resolves no external general or
                // parameter entities and loads no external DTD. The document is built only from
                // the bytes read above.
                oSAXBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                oSAXBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                oSAXBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                try {

                    oDocument = oSAXBuilder.build(oInputStream);

                } catch (Exception e) {
                    //retrying with the trimmed content
                    try {

                        // Second attempt: the bytes are decoded with the platform default charset,
                        // characters up to and including space are trimmed from both ends, and the
                        // text is re-encoded as UTF-8. This lets a file whose XML declaration is
                        // preceded by blank lines or spaces parse.
                        oInputStream = new ByteArrayInputStream(new String(oTheXmlData).trim().getBytes("UTF-8"));
                        oDocument = oSAXBuilder.build(oInputStream);

                    } catch (Exception ex) {
                        if (m_oLogger != null) {
                            m_oLogger.LogThrown("ERROR ", ex);
                        } else {
                            ex.printStackTrace();
                        }

                        // When both parses fail, the reply carries the first exception's message.
                        // Example: a request containing <FPW_READ_REQUEST gets root FPW_RESPONSE
                        // with RESULT KO and ERRORS/ERROR error=message. The reply is written to
                        // OUT under the request's own file name, and the method returns the result
                        // of that write.
                        Element oOutputRootElement = new Element("RESPONSE");
                        if (sXMLString.toLowerCase().contains("<fpw")) {
                            oOutputRootElement = new Element("FPW_RESPONSE");
                        }

                        Element oResultElement = new Element("RESULT");
                        oResultElement.setText("KO");

                        Element oErrorsElement = new Element("ERRORS");
                        Element oErrorElement = new Element("ERROR");
                        oErrorElement.setAttribute("error", e.getMessage());
                        oErrorsElement.addContent(oErrorElement);

                        oOutputRootElement.addContent(oResultElement);
                        oOutputRootElement.addContent(oErrorsElement);

                        oDocument = new Document(oOutputRootElement);

                        isResponseValid = makeResponse(oDocument, sXMLFileName,
                                m_sOutFolderName);
                        return isResponseValid;
                    }

                } finally {
                    try {
                        if (oInputStream != null) {
                            oInputStream.close();
                        }
                        oInputStream = null;
                    } catch (Exception e) {
                        if (m_oLogger != null) {
                            m_oLogger.LogThrown("Error during oInputStream.close() ", e);
                        } else {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // 5) file might be correct, start parsing file
            oRootElement = oDocument.getRootElement();
            // Root names are compared ignoring case, so nos2_read_request and NOS2_READ_REQUEST
            // take the same route.
            String sRootTagName = oRootElement.getName();

            // 6) WRITE REQUEST
            // parsing the write request
            if (sRootTagName.equalsIgnoreCase("NOS2_WRITE_REQUEST")) {

                //handling write request
                WriteRequest writeRequest = new WriteRequest(m_oLogger,
                        m_oTimerHandler, m_sOutFolderName, m_oDatabaseManager,
                        m_oXMLSqlProperties);
                // WriteRequest is the only handler that also receives the timer handler. Its
                // result becomes this method's result and so decides whether run() deletes or
                // renames the file.
                isResponseValid = writeRequest.handleWriteRequest(oDocument, sXMLFileName);
            } // 7 READ Request
            // handling the read request
            else if (sRootTagName.equalsIgnoreCase("NOS2_READ_REQUEST")) {

                //handling read request
                ReadRequest readRequest = new ReadRequest(m_oLogger, m_sOutFolderName,
                        m_oDatabaseManager, m_oXMLSqlProperties);
                // ReadRequest writes its reply into OUT. Like the other request handlers, its
                // returned flag passes straight back to run().
                isResponseValid = readRequest.handleReadRequest(oDocument, sXMLFileName);
            }
            // 8) FPW READ REQUEST
            // working with the FPW read request
            else if (sRootTagName.equalsIgnoreCase("FPW_READ_REQUEST")) {

                // controllo se il driver è attivo
                //***********************************************************
                if (m_oActiveModules.checkIfModuleIsActive("DRIVER")) {
                    // FPW read requests are served only while the DRIVER module is active. Their
                    // handler then writes into the driver output folder instead of OUT.
                    m_oLogger.LogInfo("DRIVER ABILITATO");
                    //***********************************************************

                    //hande the fpw_read_request
                    FPWRequest fpwRequest = new FPWRequest(m_oLogger, m_sDriverOutFolderName,
                            m_oDatabaseManager, m_oXMLSqlProperties);
                    isResponseValid = fpwRequest.handleRequest(oDocument, sXMLFileName);
                } else {

                    m_oLogger.LogInfo("DRIVER NON ABILITATO");

                    // With the module inactive, oDocument is replaced by a KO document whose error
                    // text is DRIVER NON ABILITATO. The root is FPW_RESPONSE when the raw text
                    // contains <fpw. isResponseValid keeps its value of true.
                    Element oOutputRootElement = new Element("RESPONSE");
                    if (sXMLString.toLowerCase().contains("<fpw")) {
                        oOutputRootElement = new Element("FPW_RESPONSE");
                    }

                    Element oResultElement = new Element("RESULT");
                    oResultElement.setText("KO");

                    Element oErrorsElement = new Element("ERRORS");
                    Element oErrorElement = new Element("ERROR");
                    oErrorElement.setAttribute("error", "DRIVER NON ABILITATO");
                    oErrorsElement.addContent(oErrorElement);

                    oOutputRootElement.addContent(oResultElement);
                    oOutputRootElement.addContent(oErrorsElement);

                    oDocument = new Document(oOutputRootElement);
                }
                // 8.1) FPW JOB_PLANNING
                // working with the job planning request
            } else if (sRootTagName.equalsIgnoreCase("JOB_PLANNING")) {

                //handle the job planning request
                FPWRequest fpwRequest = new FPWRequest(m_oLogger, m_sOutFolderName,
                        m_oDatabaseManager, m_oXMLSqlProperties);
                // JOB_PLANNING uses the same FPWRequest class as FPW_READ_REQUEST, but its reply
                // goes to OUT and no module check is made.
                isResponseValid = fpwRequest.handleRequest(oDocument, sXMLFileName);
            } else if (sRootTagName.equalsIgnoreCase("job") || sRootTagName.equalsIgnoreCase("fpc")
                    || sRootTagName.equalsIgnoreCase("bom")
                    || sRootTagName.equalsIgnoreCase("itt") || sRootTagName.equalsIgnoreCase("itt_list")) {

                //parsing the xml import file
                XMLDocumentHandler importDocument = new XMLDocumentHandler(m_oLogger,
                        m_sOutFolderName, m_oDatabaseManager, m_oXMLSqlProperties,
                        m_oMailManager);
                // job, fpc, bom, itt and itt_list documents are imported by XMLDocumentHandler.
                // The bom files produced by the csv, txt and std converters reach this route,
                // since their root element is bom.
                isResponseValid = importDocument.importDocument(oDocument,
                        sXMLFileName, m_oNOS2Configuration);
            } else if (sRootTagName.equalsIgnoreCase("nos2_job") || sRootTagName.equalsIgnoreCase("bunch")) {
                // nos2_job and bunch imports run on their own JobImport thread, given the parsed
                // document and the file. This method returns right after start() without waiting,
                // with isResponseValid still true, so run() then deletes oXMLFile.
                JobImport oJobImport = new JobImport(m_oLogger, m_oMailManager);
                oJobImport.setParameters(oDocument, oXMLFile);
                oJobImport.start();
            } else if (sRootTagName.equalsIgnoreCase("fpw_job")) {
                // fpw_job takes the same thread-based path, using JobImportFPW instead of
                // JobImport.
                JobImportFPW oJobImport = new JobImportFPW(m_oLogger, m_oMailManager);
                oJobImport.setParameters(oDocument, oXMLFile);
                oJobImport.start();
            } else if (sRootTagName.equalsIgnoreCase("fpw_jobs")) {

                //extracting single fpw_job nodes
                List oJobList = oDocument.getRootElement().getChildren("fpw_job");
                Iterator oJobIter = oJobList.iterator();

                while (oJobIter.hasNext()) {
                    // Each fpw_job child is cloned, because a JDOM element that still belongs to
                    // the parsed document cannot become the root of a new Document. Every clone
                    // gets its own JobImportFPW thread, with null in place of a source file.
                    Element oJobElement = (Element) ((Element) oJobIter.next()).clone();

                    Document oJobDocument = new Document(oJobElement);
                    String sCode = oJobElement.getAttributeValue("code");

                    JobImportFPW oJobImport = new JobImportFPW(m_oLogger, m_oMailManager);
                    oJobImport.setParameters(oJobDocument, null);
                    oJobImport.start();
                }
            } else {

                // Unknown root tags are only logged. No reply is written, and because the result
                // stays true, run() deletes the file.
                if (m_oLogger != null) {
                    m_oLogger.LogError("WRONG XML FILE FORMAT");
                }
            }
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogError("ERROR: " + e.getMessage());
            }
            e.printStackTrace();

            // Any exception in routing or in a handler, including the null document left by a
            // failed read, yields a RESULT element with the text KO followed by the message in
            // parentheses. It is written to OUT under the request's name, and the write result is
            // returned.
            Element oOutputRootElement = new Element("RESULT");
            oOutputRootElement.setText("KO ( " + e.getMessage() + " )");
            oDocument = new Document(oOutputRootElement);

            isResponseValid = makeResponse(oDocument, sXMLFileName,
                    m_sOutFolderName);
        } finally {
            oRootElement = null;
            oDocument = null;
            oSAXBuilder = null;
        }
        return isResponseValid;
    }

    /**
     * Converts a USTD csv file into a bom xml document placed in the IN
     * folder; pieces of items already in the database are added directly.
     *
     * @param oUSTDFile The USTD file.
     * @return A boolean value indicating if the response file was created.
     */
    private boolean handleUSTDFile(File oUSTDFile) {
        // Returns the result of whichever makeResponse call ran last: the bom XML into IN, or an
        // OK or KO result into OUT. run() deletes the csv only when this is true.
        boolean isResponseValid = true;

        String sUSTDFileName = oUSTDFile.getName();

        // Prepare the XML header
        Document oDocument = null;
        Element oRootElement = null;
        Element oBarcodesElement = null;
        Element oCustomerOrdersElement = null;
        Element oCustomerOrderElement = null;
        Element oComponentsElement = null;

        String sSqlQuery = "";

        PreparedStatement oPreparedStatement = null;
        BufferedReader oBufferedReader = null;

        try {
            //preparing the root element
            oRootElement = null;
            oBarcodesElement = null;
            oCustomerOrdersElement = null;
            oCustomerOrderElement = null;
            oComponentsElement = null;

            String sExteriorTrearment = "";
            String sInteriorTrearment = "";
            String sSerie = "";
            String sSerieCode = "";
            String sComponentCode = "";
            String sJobBarcode = "";

            Hashtable oXMLItems = null;
            Hashtable oUSTDItems = null;

            String sJobName = "";

            String sItemId = "";

            // Prepare the XML header
            oRootElement = new Element("bom");
            // The barcodes, customer orders, customer order and components containers are filled
            // while lines are read. They are attached to the bom root only after the whole file is
            // read, and only when at least one item element was built.
            oBarcodesElement = new Element("barcodes");
            oCustomerOrdersElement = new Element("customerorders");
            oCustomerOrderElement = new Element("customerorder");
            oComponentsElement = new Element("components");

            sExteriorTrearment = "";
            sInteriorTrearment = "";
            sSerie = "";
            sSerieCode = "";
            sComponentCode = "";
            sJobBarcode = "";

            // oXMLItems maps an item code to the item element being built. oUSTDItems maps an item
            // code to its raw T line, which is later used for the item description.
            oXMLItems = new Hashtable<String, String>();
            oUSTDItems = new Hashtable<String, String>();

            sJobName = "";

            sItemId = "";

            // The job name is the file name up to its last dot, so ORD42.csv gives ORD42. The C
            // line's own code field is not used for it.
            sJobName = sUSTDFileName.substring(0, sUSTDFileName.lastIndexOf("."));
            m_oLogger.LogInfo("......  COMMESSA: " + sJobName);

            oBufferedReader = new BufferedReader(new FileReader(oUSTDFile));

            String sLine;
            int iLineCounter = 0;
            int iJobCounter = 0;
            int iItemCounter = 0;

            // Lines are split on ';' with String.split, which drops trailing empty fields. The
            // field-count checks below guard the optional columns, but unguarded indexes such as
            // field 2 of an S line throw when missing.
            while ((sLine = oBufferedReader.readLine()) != null) {

                iLineCounter++;

                String[] sLineFields = sLine.split(";");

                // JOB
                if (sLineFields[0].equalsIgnoreCase("C")) {

                    // Only the first C line is used. Later C lines are counted and skipped, so one
                    // csv always yields one job.
                    iJobCounter++;
                    if ( iJobCounter > 1 ){
                        continue;
                    }

                    boolean isOk = true;

                    // When the configuration enables it, the job with this name and its customer
                    // orders are deleted from the database before the new bom is built, so the
                    // import replaces them.
                    boolean isDeleteJob = m_oNOS2Configuration.isDeleteUSTDJob();
                    if ( isDeleteJob ) {

                        isOk = handleDeleteRequest( sJobName );
                    }

                    int iNumFields = sLineFields.length;

                    // The C line fills both the bom root and the single customer order. Field 2 is
                    // the description and field 3 the start value; the root's time and barcode are
                    // set to 0 and empty.
                    oRootElement.setAttribute("job_type", "job");
                    oRootElement.setAttribute("code", sJobName);
                    oCustomerOrderElement.setAttribute("code", sJobName);
                    if (iNumFields > 2) {
                        oRootElement.setAttribute("desc", sLineFields[2]);
                        oCustomerOrderElement.setAttribute("desc", sLineFields[2]);
                    }
                    if (iNumFields > 3) {
                        oRootElement.setAttribute("start", sLineFields[3]);
                        oCustomerOrderElement.setAttribute("start", sLineFields[3]);
                    }
                    oRootElement.setAttribute("time", "0");
                    oRootElement.setAttribute("barcode", "");

                    oCustomerOrdersElement.addContent(oCustomerOrderElement);

                } else if (sLineFields[0].equalsIgnoreCase("T")) //ITEM
                {

                    m_oLogger.LogInfo("......  STRUTTURA");

                    iItemCounter++;

                    int iNumFields = sLineFields.length;

                    //item code
                    sItemId = sJobName + "_" + sLineFields[1];
                    // Every T line sets the current item to jobName_field1, for example ORD42_3,
                    // and keeps the raw line for the description. Following P lines belong to this
                    // last item seen.
                    oUSTDItems.put(sItemId, sLine);

                    //look for customers
                    if (iNumFields > 3) {
                        // Customer
                        Element oCustomer = new Element("customer");
                        // Field 3 of a T line becomes a customer whose code and name are both that
                        // value, added under the customer order.
                        oCustomer.setAttribute("code", sLineFields[3]);
                        oCustomer.setAttribute("name", sLineFields[3]);

                        oCustomerOrderElement.addContent(oCustomer);
                    }

                } else if (sLineFields[0].equalsIgnoreCase("S")) {

                    m_oLogger.LogInfo("......  PROFILO");

                    int iNumFields = sLineFields.length;

                    // An S line sets the profile context for the P lines that follow. The
                    // component code is serie_seriecode, so S;AB;12 gives AB_12. Exterior
                    // treatment is field 3 and interior treatment field 15; each keeps its earlier
                    // value when its field is absent.
                    sSerie = sLineFields[1];
                    sSerieCode = sLineFields[2];
                    sComponentCode = sSerie + "_" + sSerieCode;

                    if (iNumFields > 3) {
                        sExteriorTrearment = sLineFields[3];
                    }

                    if (iNumFields > 15) {
                        sInteriorTrearment = sLineFields[15];
                    }

                    Element oComponentElement = new Element("component");
                    oComponentElement.setAttribute("code", sComponentCode);
                    oComponentElement.setAttribute("category_id", "PIECE");
                    oComponentElement.setAttribute("serie", sSerie);
                    oComponentElement.setAttribute("serie_code", sSerieCode);
                    oComponentElement.setAttribute("type", "PIECE");
                    oComponentElement.setAttribute("description", "PIECE");
                    oComponentsElement.addContent(oComponentElement);

                } else if (sLineFields[0].equalsIgnoreCase("P")) //PIECE
                {

                    m_oLogger.LogInfo("......  PEZZO at line " + iLineCounter);

                    //looking for the Machinings
                    int iPieceLineCounter = 0;
                    String sPieceLine = "";
                    int iNumMachinings = 0;

                    BufferedReader oPieceBufferedReader = null;
                    try {
                        oPieceBufferedReader = new BufferedReader(new FileReader(oUSTDFile));

                        while ((sPieceLine = oPieceBufferedReader.readLine()) != null) {
                            iPieceLineCounter++;

                            if (iPieceLineCounter == iLineCounter) {
                                while ((sPieceLine = oPieceBufferedReader.readLine()) != null) {
                                    if (sPieceLine.startsWith("P")) {
                                        break;
                                    }
                                    iPieceLineCounter++;

                                    m_oLogger.LogInfo("Line " + iPieceLineCounter + " = " + sPieceLine);

                                    // stops at the first machining line
                                    if (sPieceLine.startsWith("M")) {
                                        iNumMachinings++;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    } catch (Exception e) {
                        m_oLogger.LogError("ERROR in read Piece Machinings: " + e.getMessage());
                    } finally {
                        if (oPieceBufferedReader != null) {
                            oPieceBufferedReader.close();
                        }
                        oPieceBufferedReader = null;
                    }

                    // Before any T line has been read, the item id comes from the P line. Fields 7
                    // and 8 are joined when field 8 is non-empty. Otherwise characters 6 and 7 of
                    // field 1 are used when it is longer than 8, so AB1234XY99 gives ORD42_XY.
                    // Failing both, the id is ORD42_01.
                    if (oUSTDItems.isEmpty()) {
                        sItemId = sJobName;
                        if (sLineFields.length > 8 && !sLineFields[8].equals("")) {
                            sItemId = sJobName + "_" + sLineFields[7] + sLineFields[8];
                        } else if (!sLineFields[1].equals("") && sLineFields[1].length() > 8) {
                            sItemId = sJobName + "_" + sLineFields[1].substring(6, 8);
                        } else {
                            sItemId = sJobName + "_01";
                        }
                    }

                    Connection oConnection = null;
                    // A connection is taken for each P line and closed in the finally block below.
                    // When getConnection returns null, the line contributes nothing to the XML or
                    // the database.
                    if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
                        try {
                            //looking for an item with same keycode if the table ITEM has values of the key
                            sSqlQuery = m_oXMLSqlProperties.getProperty("select_item_by_code");
                            // select_item_by_code looks for an item row with the computed code,
                            // deciding between writing the piece into the database and adding it
                            // to the generated XML.
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sItemId);
                            ResultSet oResultSet = oPreparedStatement.executeQuery();

                            if (oResultSet.next()) {
                                // For an item already in the database, addPieceToItem writes the
                                // piece there directly from the raw line, so it does not appear in
                                // the generated bom.
                                long lItemId = oResultSet.getLong("id");

                                //add Piece to Item
                                addPieceToItem(oConnection, sLine, sComponentCode, sSerie, sSerieCode, lItemId, iNumMachinings);

                            } //no previous itemcode item that must be modified
                            else {
                                int iNumFields = sLineFields.length;

                                Element oPieceElement = new Element("sub_assembly");
                                oPieceElement.setAttribute("type", "PIECE");
                                oPieceElement.setAttribute("level", "PIECE");
                                // Piece quantity is field 2. The barcode is field 16 when the line
                                // has more than 16 fields and that field is non-empty, otherwise
                                // field 1.
                                oPieceElement.setAttribute("quantity", sLineFields[2]);

                                String sBarcode = "";
                                if (iNumFields > 16 && !sLineFields[16].equalsIgnoreCase("")) {
                                    sBarcode = sLineFields[16];
                                } else {
                                    sBarcode = sLineFields[1];
                                }
                                oPieceElement.setAttribute("barcode", sBarcode);

                                oPieceElement.setAttribute("machinings", String.valueOf(iNumMachinings));

                                Element oPieceComponent = new Element("component");
                                oPieceComponent.setAttribute("code", sComponentCode);
                                oPieceElement.addContent(oPieceComponent);

                                // Measure if the mainsure field is != NULL
                                if (iNumFields > 3 && !sLineFields[3].equals("")) {
                                    // A length measure in mm is added only when field 3 is present
                                    // and non-empty.
                                    Element oMeasureElement = new Element("measure");
                                    oMeasureElement.setAttribute("code", "length");
                                    oMeasureElement.setAttribute("measure_unit", "mm");
                                    oMeasureElement.setAttribute("value", sLineFields[3]);
                                    oPieceElement.addContent(oMeasureElement);
                                }

                                // The job barcode is set once, from the first piece that has a
                                // barcode. With protocol fpp2nrl and at least 6 characters,
                                // 12345678 gives 123456000000; otherwise it becomes
                                // jobName_barcode, such as ORD42_12345678. The barcodes element is
                                // then attached to the customer order.
                                if (sJobBarcode.equals("") && !sBarcode.equals("")) {
                                    if (sBarcode.length() >= 6
                                            && m_oNOS2Configuration.getJobImportProtocolName().equalsIgnoreCase("fpp2nrl")) {
                                        sJobBarcode = sBarcode.substring(0, 6) + "000000";
                                    } else {
                                        sJobBarcode = sJobName + "_" + sBarcode;
                                    }
                                    // Barcode
                                    Element oBarcodeElement = new Element("barcode");
                                    oBarcodeElement.setText(sJobBarcode);
                                    oBarcodesElement.addContent(oBarcodeElement);

                                    // Barcode to Customer Order
                                    oCustomerOrderElement.addContent(oBarcodesElement);
                                }

                                Element oItemElement = null;
                                // Pieces of the same item are grouped: an existing element is
                                // taken out and put back with the new piece appended, so each item
                                // element collects all of its sub_assemblies.
                                if (oXMLItems.containsKey(sItemId)) {
                                    oItemElement = (Element) oXMLItems.get(sItemId);
                                    oXMLItems.remove(sItemId);
                                } else {
                                    oItemElement = new Element("item");
                                    oItemElement.setAttribute("code", sItemId);
                                    // The label uses the same fallbacks as the item id: field 8,
                                    // otherwise characters 6 and 7 of a field 1 longer than 8,
                                    // otherwise 01. Quantity and time are fixed at 1 and 0.
                                    oItemElement.setAttribute("label", sLineFields.length > 8 && !sLineFields[8].equalsIgnoreCase("") ? sLineFields[8] : !sLineFields[1].equals("") && sLineFields[1].length() > 8 ? sLineFields[1].substring(6, 8) : "01");
                                    oItemElement.setAttribute("qty", "1");
                                    oItemElement.setAttribute("time", "0");
                                    oItemElement.setAttribute("serie", sSerie);
                                    oItemElement.setAttribute("serie_code", sSerieCode);

                                    String sItemDescription = "";
                                    // The description is field 2 of the stored T line for this
                                    // item. When no T line matches the item code, the serie code
                                    // is used instead.
                                    if (oUSTDItems.containsKey(sItemId)) {
                                        String sItemLine = (String) oUSTDItems.get(sItemId);
                                        String[] sItemFields = sItemLine.split(";");
                                        int iNumItemFields = sItemFields.length;
                                        if (iNumItemFields > 2) {
                                            sItemDescription = sItemFields[2];
                                        }
                                    } else {
                                        sItemDescription = sSerieCode;
                                    }
                                    oItemElement.setAttribute("desc", sItemDescription);

                                    String sItemBarcode = "";
                                    // Item barcode: with fpp2nrl and at least 8 characters, the
                                    // first 8 characters plus 0000, so 1234567890 gives
                                    // 123456780000. Otherwise it is the whole barcode plus 0000.
                                    if (sItemBarcode.equals("") && !sBarcode.equals("")) {
                                        if (sBarcode.length() >= 8
                                                && m_oNOS2Configuration.getJobImportProtocolName().equalsIgnoreCase("fpp2nrl")) {
                                            sItemBarcode = sBarcode.substring(0, 8) + "0000";
                                        } else {
                                            sItemBarcode = sBarcode + "0000";
                                        }
                                        oItemElement.setAttribute("barcode", sItemBarcode);
                                    }

                                    // Prolife treatment elements
                                    Element oExtTreatment = new Element("prof_treatment");
                                    // Each new item gets one external and one internal
                                    // prof_treatment, taken from the treatments of the last S
                                    // line. Either may be empty.
                                    oExtTreatment.setAttribute("type", "external");
                                    oExtTreatment.setAttribute("code", sExteriorTrearment);
                                    oItemElement.addContent(oExtTreatment);

                                    Element oIntTreatment = new Element("prof_treatment");
                                    oIntTreatment.setAttribute("type", "internal");
                                    oIntTreatment.setAttribute("code", sInteriorTrearment);
                                    oItemElement.addContent(oIntTreatment);
                                }
                                oItemElement.addContent(oPieceElement);
                                oXMLItems.put(sItemId, oItemElement);
                            }
                        } catch (Exception e) {
                            // An error on one P line is logged and reading continues with the next
                            // line, so the bom is still produced from the remaining pieces.
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error: ", e);
                            } else {
                                e.printStackTrace();
                            }
                        } finally {
                            try {
                                if (oPreparedStatement != null) {
                                    oPreparedStatement.close();
                                }
                                oPreparedStatement = null;
                            } catch (Exception e) {
                                if (m_oLogger != null) {
                                    m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                                } else {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                m_oDatabaseManager.closeConnection(oConnection);
                            } catch (Exception e) {
                                if (m_oLogger != null) {
                                    m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } // END get connection
                } // END if( sLineFields[ 0 ].equalsIgnoreCase( "P" ) ) 		
            }

            // If every piece went to existing items, or the file had no usable pieces, only RESULT
            // OK is written to OUT, named after the source file plus .xml, such as ORD42.csv.xml.
            // No bom is produced.
            if (oXMLItems.isEmpty()) {
                Element oOutputRootElement = new Element("RESULT");
                oOutputRootElement.setText("OK");
                oDocument = new Document(oOutputRootElement);
                isResponseValid = makeResponse(oDocument, sUSTDFileName + ".xml", m_sOutFolderName);
            } else {
                // Items are appended in Hashtable key order, which need not match their order in
                // the file.
                Enumeration oItems = oXMLItems.keys();
                if (oItems != null) {

                    while (oItems.hasMoreElements()) {
                        String sItemKey = (String) oItems.nextElement();
                        Element oItemElement = (Element) oXMLItems.get(sItemKey);

                        // Item
                        oRootElement.addContent(oItemElement);
                    }

                    // Customer orders and components follow the items. The barcodes element may
                    // already have the customer order as its parent, and JDOM allows only one
                    // parent per element, so a clone is attached to the root.
                    oRootElement.addContent(oCustomerOrdersElement);
                    oRootElement.addContent(oComponentsElement);

                    // Create a copy of the element ( with its children )
                    Element oJobBarcodes = (Element) oBarcodesElement.clone();

                    // Barcode to Job
                    oRootElement.addContent(oJobBarcodes);

                    // The bom is written into IN as jobName.xml. run() then handles it through its
                    // fresh .xml listing, and its root bom routes it to XMLDocumentHandler.
                    oDocument = new Document(oRootElement);

                    //prepare the response file
                    isResponseValid = makeResponse(oDocument, sJobName + ".xml", m_sInFolderName);
                }
            }
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in file reading: ", e);
            } else {
                e.printStackTrace();
            }

            // An error outside the per-piece handling, such as an S line with fewer than three
            // fields, produces RESULT KO with the message in OUT, named like the OK result.
            Element oOutputRootElement = new Element("RESULT");
            oOutputRootElement.setText("KO ( " + e.getMessage() + " )");
            oDocument = new Document(oOutputRootElement);

            isResponseValid = makeResponse(oDocument, sUSTDFileName + ".xml", m_sOutFolderName);
        } finally {

            try {
                if (oBufferedReader != null) {
                    oBufferedReader.close();
                }
                oBufferedReader = null;
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during oBufferedReader.close() ", e);
                } else {
                    e.printStackTrace();
                }
            }

            oRootElement = null;
            oDocument = null;
        }

        return isResponseValid;
    }

    /**
     * Imports a job file directly into the database, replacing any previous
     * job with the same name.
     *
     * @param oUSTDFile The job file.
     * @return false when the job could not be imported.
     */
    private boolean insertJob(File oUSTDFile) {
        // Writes the job straight into the database and produces no XML. Returns false when there
        // is no connection or when any step fails, so run() keeps the file.
        boolean insertOK = true;
        String sSqlQuery = "";

        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        BufferedReader oBufferedReader = null;

        Connection oConnection;

        // The date field of the C line is parsed as day/month/two-digit-year. A value in another
        // layout throws and aborts the import.
        SimpleDateFormat oDateFormat = new SimpleDateFormat("dd/MM/yy");
        Date oInsertDate;

        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {
                oBufferedReader = new BufferedReader(new FileReader(oUSTDFile));

                String sLine;
                int iLineCounter = 0;
                int iItemCounter = 0;

                String sJobName = "";

                while ((sLine = oBufferedReader.readLine()) != null) {

                    iLineCounter++;

                    String[] sLineFields = sLine.split(";");

                    //header with data about job to import
                    if (sLineFields[0].equalsIgnoreCase("C")) {

                        // Here the job name is field 1 of the C line, field 2 is read as the
                        // description and field 3 as the date. A C line missing any of them aborts
                        // the import.
                        sJobName = sLineFields[1];
                        m_oLogger.LogInfo("......  COMMESSA: " + sJobName);

                        int iNumFields = sLineFields.length;
                        String sJobDescription = sLineFields[2];

                        String sInsertDate = sLineFields[3];
                        long lDateInMilliseconds = oDateFormat.parse(sInsertDate).getTime();

                        oInsertDate = new Date(lDateInMilliseconds);

                        // Rows of an earlier import of this job are deleted first: barcodes, then
                        // jobs, then customer orders. After that come the job barcode, the
                        // customer order, their link and the job row, so a reloaded file replaces
                        // the previous job.
                        sSqlQuery = m_oXMLSqlProperties.getProperty("delete_customer_order_barcodes");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sJobName);
                        oPreparedStatement.setString(2, sJobName);
                        oPreparedStatement.execute();
                        oPreparedStatement.close();

                        sSqlQuery = m_oXMLSqlProperties.getProperty("delete_jobs");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sJobName);
                        oPreparedStatement.execute();
                        oPreparedStatement.close();

                        sSqlQuery = m_oXMLSqlProperties.getProperty("delete_customer_orders");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sJobName);
                        oPreparedStatement.execute();
                        oPreparedStatement.close();

                        sSqlQuery = m_oXMLSqlProperties.getProperty("insert_barcode_csv");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sJobName);
                        oPreparedStatement.setString(2, "job");
                        oPreparedStatement.setString(3, sJobName);
                        oPreparedStatement.execute();
                        oPreparedStatement.close();

                        sSqlQuery = m_oXMLSqlProperties.getProperty("insert_customer_order_csv");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sJobName);
                        oPreparedStatement.setDate(2, oInsertDate);
                        oPreparedStatement.setDate(3, oInsertDate);
                        oPreparedStatement.setInt(4, 1);
                        oPreparedStatement.setInt(5, 0);
                        oPreparedStatement.setInt(6, 0);
                        oPreparedStatement.setString(7, sJobName);
                        oPreparedStatement.execute();
                        oPreparedStatement.close();

                        sSqlQuery = m_oXMLSqlProperties.getProperty("insert_customer_order_x_barcode_csv");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sJobName);
                        oPreparedStatement.setString(2, sJobName);
                        oPreparedStatement.setString(3, sJobName);
                        oPreparedStatement.setString(4, sJobName);
                        oPreparedStatement.execute();
                        oPreparedStatement.close();

                        sSqlQuery = m_oXMLSqlProperties.getProperty("insert_job_csv");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sJobName);
                        oPreparedStatement.setString(2, sJobName);
                        oPreparedStatement.setString(3, sJobName);
                        oPreparedStatement.setDate(4, oInsertDate);
                        oPreparedStatement.setDate(5, oInsertDate);
                        oPreparedStatement.setInt(6, 1);
                        oPreparedStatement.setString(7, "job");
                        oPreparedStatement.setInt(8, 0);
                        oPreparedStatement.setInt(9, 0);
                        oPreparedStatement.setString(10, sJobName);
                        oPreparedStatement.setString(11, sJobName);
                        oPreparedStatement.execute();
                        oPreparedStatement.close();

                    } else if (sLineFields[0].equalsIgnoreCase("P")) {

                        iItemCounter++;

                        // Item code is field1_jobName. The barcode is field 2, or field 1 when
                        // field 2 is empty. The description is field 8 and the quantity field 3,
                        // which must be an integer.
                        String sItemId = sLineFields[1] + "_" + sJobName;

                        String sItemBarcode = sLineFields[2].equals("") ? sLineFields[1] : sLineFields[2];
                        String sItemDescription = sLineFields[8];
                        int iItemQty = Integer.parseInt(sLineFields[3]);
                        // Each unit of quantity inserts a barcode row, an item row and a bom row.
                        // With quantity 3, the same barcode and item code are inserted three
                        // times, and all copies share this P line's iItemCounter value.
                        for (int i = 0; i < iItemQty; i++) {
                            long lItemKey = 0;

                            sSqlQuery = m_oXMLSqlProperties.getProperty("insert_barcode_csv");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sItemBarcode);
                            oPreparedStatement.setString(2, "item");
                            oPreparedStatement.setString(3, sItemBarcode);
                            oPreparedStatement.execute();
                            oPreparedStatement.close();

                            sSqlQuery = m_oXMLSqlProperties.getProperty("insert_item_csv");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sItemId);
                            oPreparedStatement.setString(2, sItemBarcode);
                            oPreparedStatement.setString(3, sItemId);
                            oPreparedStatement.setString(4, sItemDescription);
                            oPreparedStatement.setInt(5, iItemCounter);
                            oPreparedStatement.setString(6, sItemId);
                            oPreparedStatement.setInt(7, iItemCounter);
                            oPreparedStatement.setString(8, sJobName);
                            oPreparedStatement.setString(9, sJobName);
                            // The item insert is run with executeQuery, and the first column of
                            // its first row is taken as the new item key. If no row comes back,
                            // lItemKey stays 0 and that value goes into the bom row.
                            oResultSet = oPreparedStatement.executeQuery();
                            if (oResultSet.next()) {
                                lItemKey = oResultSet.getLong(1);
                            }
                            oPreparedStatement.close();

                            sSqlQuery = m_oXMLSqlProperties.getProperty("insert_bom_csv");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setLong(1, lItemKey);
                            oPreparedStatement.setString(2, sItemBarcode);
                            oPreparedStatement.execute();
                            oPreparedStatement.close();

                        }
                    }
                }

                // After all lines are read, events and the job status are updated for the last job
                // name read, which is empty when the file had no C line.
                m_oLogger.LogInfo("UPDATE EVENTS AFTER RELOAD.......");
                sSqlQuery = m_oXMLSqlProperties.getProperty("update_events_after_reload");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oPreparedStatement.setString(1, sJobName);
                oPreparedStatement.setString(2, sJobName);
                oPreparedStatement.execute();
                oPreparedStatement.close();

                sSqlQuery = m_oXMLSqlProperties.getProperty("update_job_status_csv");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oPreparedStatement.setString(1, sJobName);
                oPreparedStatement.setString(2, sJobName);
                oPreparedStatement.execute();
                oPreparedStatement.close();

            } catch (Exception e) {
                // Any failure stops the import at the failing statement and the method returns
                // false, so run() leaves the .txt file in IN for the next pass.
                insertOK = false;
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error in insertJob ", e);
                } else {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (oPreparedStatement != null) {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
                try {
                    if (oResultSet != null) {
                        oResultSet.close();
                    }
                    oResultSet = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
                try {
                    if (oBufferedReader != null) {
                        oBufferedReader.close();
                    }
                    oBufferedReader = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oBufferedReader.close() ", e);
                    } else {
                        e.printStackTrace();
                    }
                }

            }
        } else {
            insertOK = false;
        }
        return insertOK;
    }

    /**
     * Converts a USTD piece file into a bom xml document placed in the IN
     * folder.
     *
     * @param oUSTDFile The piece file.
     * @return A boolean value indicating if the response file was created.
     */
    private boolean handleUSTDPieceFile(File oUSTDFile) {
        // Same overall shape as handleUSTDFile, but no item lookup is done: every P line becomes a
        // sub_assembly in the generated XML.
        boolean isResponseValid = true;

        String sUSTDFileName = oUSTDFile.getName();

        Document oDocument = null;
        Element oRootElement = null;

        String sSqlQuery = "";

        PreparedStatement oPreparedStatement = null;
        BufferedReader oBufferedReader = null;

        try {
            // Prepare the XML header
            oRootElement = new Element("bom");
            Element oBarcodesElement = new Element("barcodes");
            Element oCustomerOrdersElement = new Element("customerorders");
            Element oCustomerOrderElement = new Element("customerorder");
            Element oComponentsElement = new Element("components");

            String sExteriorTrearment = "";
            String sInteriorTrearment = "";
            String sSerie = "";
            String sSerieCode = "";
            String sComponentCode = "";
            String sJobBarcode = "";

            Hashtable oXMLItems = new Hashtable();
            Hashtable oUSTDItems = new Hashtable();

            String sJobName = "";

            String sItemId = "";

            oBufferedReader = new BufferedReader(new FileReader(oUSTDFile));

            String sLine;
            int iLineCounter = 0;
            int iItemCounter = 0;

            while ((sLine = oBufferedReader.readLine()) != null) {

                iLineCounter++;

                String[] sLineFields = sLine.split(";");

                // JOB
                if (sLineFields[0].equalsIgnoreCase("C")) {

                    // The job name comes from field 1 of the C line, and every C line rewrites the
                    // root and customer order attributes.
                    sJobName = sLineFields[1];
                    m_oLogger.LogInfo("......  COMMESSA: " + sJobName);

                    int iNumFields = sLineFields.length;
                    oRootElement.setAttribute("job_type", "job");
                    oRootElement.setAttribute("code", sLineFields[1]);
                    oCustomerOrderElement.setAttribute("code", sLineFields[1]);

                    if (iNumFields > 2) {
                        oRootElement.setAttribute("desc", sLineFields[2]);
                        oCustomerOrderElement.setAttribute("desc", sLineFields[2]);
                    }
                    if (iNumFields > 3) {
                        oRootElement.setAttribute("start", sLineFields[3]);
                        oCustomerOrderElement.setAttribute("start", sLineFields[3]);
                    }
                    oRootElement.setAttribute("time", "0");
                    oRootElement.setAttribute("barcode", "");

                    oCustomerOrdersElement.addContent(oCustomerOrderElement);

                } else if (sLineFields[0].equalsIgnoreCase("T")) //ITEM
                {

                    m_oLogger.LogInfo("......  STRUTTURA");
                    iItemCounter++;

                    int iNumFields = sLineFields.length;
                    if (iNumFields > 1) {
                        // A T line sets the current item id to field 1 as it stands, without the
                        // job prefix, and keeps the line for the description lookup.
                        sItemId = sLineFields[1];
                        oUSTDItems.put(sItemId, sLine);
                    }

                    if (iNumFields > 3) {

                        // Customer
                        Element oCustomer = new Element("customer");
                        oCustomer.setAttribute("code", sLineFields[3]);
                        oCustomer.setAttribute("name", sLineFields[3]);

                        oCustomerOrderElement.addContent(oCustomer);
                    }

                } else if (sLineFields[0].equalsIgnoreCase("S")) {

                    m_oLogger.LogInfo("......  PROFILO");

                    int iNumFields = sLineFields.length;

                    // The serie is field 1 unless it is longer than 20 characters, in which case
                    // field 2 serves as both serie and serie code. For example, S;AB;12 gives
                    // component AB_12.
                    sSerie = sLineFields[1];
                    if (sSerie.length() > 20) {
                        sSerie = sLineFields[2];
                    }
                    sSerieCode = sLineFields[2];
                    sComponentCode = sSerie + "_" + sSerieCode;
                    if (iNumFields > 3) {
                        sExteriorTrearment = sLineFields[3];
                    }
                    if (iNumFields > 15) {
                        sInteriorTrearment = sLineFields[15];
                    }

                    Element oComponentElement = new Element("component");
                    oComponentElement.setAttribute("code", sComponentCode);
                    oComponentElement.setAttribute("category_id", "PIECE");
                    oComponentElement.setAttribute("serie", sSerie);
                    oComponentElement.setAttribute("serie_code", sSerieCode);
                    oComponentElement.setAttribute("type", "PIECE");
                    oComponentElement.setAttribute("description", "PIECE");
                    oComponentsElement.addContent(oComponentElement);

                } else if (sLineFields[0].equalsIgnoreCase("P")) //PIECE
                {

                    m_oLogger.LogInfo("......  PEZZO at line " + iLineCounter);

                    //looking for the Machinings
                    int iPieceLineCounter = 0;
                    String sPieceLine = "";
                    int iNumMachinings = 0;

                    BufferedReader oPieceBufferedReader = null;
                    try {
                        // Machinings are counted as in handleUSTDFile: by re-reading the file from
                        // the current P line up to the next P line or the first M line, which
                        // gives 0 or 1.
                        oPieceBufferedReader = new BufferedReader(new FileReader(oUSTDFile));

                        while ((sPieceLine = oPieceBufferedReader.readLine()) != null) {
                            iPieceLineCounter++;

                            if (iPieceLineCounter == iLineCounter) {
                                while ((sPieceLine = oPieceBufferedReader.readLine()) != null) {
                                    if (sPieceLine.startsWith("P")) {
                                        break;
                                    }
                                    iPieceLineCounter++;

                                    m_oLogger.LogInfo("Line " + iPieceLineCounter + " = " + sPieceLine);

                                    // stops at the first machining line
                                    if (sPieceLine.startsWith("M")) {
                                        iNumMachinings++;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    } catch (Exception e) {
                        m_oLogger.LogError("ERROR in read Piece Machinings: " + e.getMessage());
                    } finally {
                        if (oPieceBufferedReader != null) {
                            oPieceBufferedReader.close();
                        }
                        oPieceBufferedReader = null;
                    }

                    // Before any T line has been read, the item id is jobName_field1 of the P
                    // line.
                    if (oUSTDItems.isEmpty()) {
                        sItemId = sJobName + "_" + sLineFields[1];
                    }

                    // Create the node
                    Connection oConnection = null;
                    // No query is run for piece files, yet a connection is still taken for each P
                    // line. When none is available, the line adds no piece.
                    if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
                        try {
                            // Piece
                            int iNumFields = sLineFields.length;

                            Element oPieceElement = new Element("sub_assembly");
                            oPieceElement.setAttribute("type", "PIECE");
                            oPieceElement.setAttribute("level", "PIECE");
                            // The piece quantity is fixed at 1, while the item takes quantity
                            // field 2. The barcode is field 16 when it is non-empty, otherwise
                            // jobName_field1.
                            oPieceElement.setAttribute("quantity", "1");

                            String sBarcode = "";
                            if (iNumFields > 16 && !sLineFields[16].equals("")) {
                                sBarcode = sLineFields[16];
                            } else {
                                sBarcode = sJobName + "_" + sLineFields[1];
                            }
                            oPieceElement.setAttribute("barcode", sBarcode);

                            oPieceElement.setAttribute("machinings", String.valueOf(iNumMachinings));

                            Element oPieceComponent = new Element("component");
                            oPieceComponent.setAttribute("code", sComponentCode);
                            oPieceElement.addContent(oPieceComponent);

                            // Measure
                            if (iNumFields > 3 && !sLineFields[3].equals("")) {

                                Element oMeasureElement = new Element("measure");
                                oMeasureElement.setAttribute("code", "length");
                                oMeasureElement.setAttribute("measure_unit", "mm");
                                oMeasureElement.setAttribute("value", sLineFields[3]);
                                oPieceElement.addContent(oMeasureElement);
                            }

                            if (sJobBarcode.equals("") && !sBarcode.equals("")) {

                                // The job barcode is just the job name. Because the fallback
                                // barcode always contains the underscore, the first P line that
                                // reaches here sets it.
                                sJobBarcode = sJobName;
                                // Barcode
                                Element oBarcodeElement = new Element("barcode");
                                oBarcodeElement.setText(sJobBarcode);
                                oBarcodesElement.addContent(oBarcodeElement);

                                // Barcode to Customer Order
                                oCustomerOrderElement.addContent(oBarcodesElement);
                            }

                            Element oItemElement = null;
                            String sLabel = "";
                            // The label is field 17 when present, otherwise field 1. Items are
                            // grouped by itemId_label, extended with _barcode when field 16 is
                            // filled. For item T1, label 02 and barcode B9 the key is T1_02_B9, so
                            // pieces with distinct field-16 barcodes become separate items sharing
                            // code T1.
                            if (iNumFields > 17) {
                                sLabel = sLineFields[17];
                            } else {
                                sLabel = sLineFields[1];
                            }

                            String sItemKey = sItemId + "_" + sLabel;
                            if (iNumFields > 16 && !sLineFields[16].equals("")) {
                                sItemKey = sItemId + "_" + sLabel + "_" + sBarcode;
                            }

                            if (oXMLItems.containsKey(sItemKey)) {
                                oItemElement = (Element) oXMLItems.get(sItemKey);
                                oXMLItems.remove(sItemKey);
                            } else {
                                oItemElement = new Element("item");
                                oItemElement.setAttribute("code", sItemId);
                                oItemElement.setAttribute("label", sLabel);
                                oItemElement.setAttribute("qty", sLineFields[2]);
                                oItemElement.setAttribute("time", "0");
                                oItemElement.setAttribute("serie", sSerie);
                                oItemElement.setAttribute("serie_code", sSerieCode);

                                String sItemDescription = "";
                                if (oUSTDItems.containsKey(sItemId)) {
                                    String sItemLine = (String) oUSTDItems.get(sItemId);
                                    String[] sItemFields = sItemLine.split(";");
                                    int iNumItemFields = sItemFields.length;
                                    if (iNumItemFields > 2) {
                                        sItemDescription = sItemFields[2];
                                    }
                                } else {
                                    sItemDescription = sSerieCode;
                                }
                                oItemElement.setAttribute("desc", sItemDescription);

                                String sItemBarcode = "";
                                if (!sBarcode.equals("")) {
                                    // The item barcode is the piece barcode plus _item, for
                                    // example B9_item.
                                    sItemBarcode = sBarcode + "_item";
                                    oItemElement.setAttribute("barcode", sItemBarcode);
                                }

                                // Prolife treatment elements
                                Element oExtTreatment = new Element("prof_treatment");
                                oExtTreatment.setAttribute("type", "external");
                                oExtTreatment.setAttribute("code", sExteriorTrearment);
                                oItemElement.addContent(oExtTreatment);

                                Element oIntTreatment = new Element("prof_treatment");
                                oIntTreatment.setAttribute("type", "internal");
                                oIntTreatment.setAttribute("code", sInteriorTrearment);
                                oItemElement.addContent(oIntTreatment);
                            }
                            oItemElement.addContent(oPieceElement);
                            oXMLItems.put(sItemKey, oItemElement);

                        } catch (Exception e) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error: ", e);
                            } else {
                                e.printStackTrace();
                            }
                        } finally {
                            try {
                                if (oPreparedStatement != null) {
                                    oPreparedStatement.close();
                                }
                                oPreparedStatement = null;
                            } catch (Exception e) {
                                if (m_oLogger != null) {
                                    m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                                } else {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                m_oDatabaseManager.closeConnection(oConnection);
                            } catch (Exception e) {
                                if (m_oLogger != null) {
                                    m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } // END get connection
                } // END if( sLineFields[ 0 ].equalsIgnoreCase( "P" ) ) 		
            }

            if (oXMLItems.isEmpty()) {
                Element oOutputRootElement = new Element("RESULT");
                oOutputRootElement.setText("OK");
                oDocument = new Document(oOutputRootElement);
                isResponseValid = makeResponse(oDocument, sUSTDFileName + ".xml", m_sOutFolderName);
            } else {
                Enumeration oItems = oXMLItems.keys();
                if (oItems != null) {

                    while (oItems.hasMoreElements()) {
                        String sItemKey = (String) oItems.nextElement();
                        Element oItemElement = (Element) oXMLItems.get(sItemKey);

                        // Item
                        oRootElement.addContent(oItemElement);
                    }

                    oRootElement.addContent(oCustomerOrdersElement);
                    oRootElement.addContent(oComponentsElement);

                    // Create a copy of the element ( with its children )
                    Element oJobBarcodes = (Element) oBarcodesElement.clone();

                    // Barcode to Job
                    oRootElement.addContent(oJobBarcodes);

                    // The bom is named after the source file, so P1.txt gives P1.txt.xml in IN,
                    // which run() handles next.
                    oDocument = new Document(oRootElement);

                    //prepare the response file
                    isResponseValid = makeResponse(oDocument, sUSTDFileName + ".xml", m_sInFolderName);
                }
            }
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in file reading: ", e);
            } else {
                e.printStackTrace();
            }

            Element oOutputRootElement = new Element("RESULT");
            oOutputRootElement.setText("KO ( " + e.getMessage() + " )");
            oDocument = new Document(oOutputRootElement);

            isResponseValid = makeResponse(oDocument, sUSTDFileName + ".xml", m_sOutFolderName);
        } finally {

            try {
                if (oBufferedReader != null) {
                    oBufferedReader.close();
                }
                oBufferedReader = null;
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during oBufferedReader.close() ", e);
                } else {
                    e.printStackTrace();
                }
            }

            oRootElement = null;
            oDocument = null;
        }

        return isResponseValid;
    }

    /**
     * Pads the string on the right with zeros up to the given length.
     */
    private static String rightPadZeros(String str, int num) {
        // Left-justifies str in a field of num characters and turns every space into 0, including
        // spaces inside str. rightPadZeros("12", 5) gives 12000; a str longer than num is returned
        // at full length.
        return String.format("%1$-" + num + "s", str).replace(' ', '0');
    }

    /**
     * Converts an ESTD file into a bom xml document placed in the IN folder;
     * pieces of items already in the database are added directly.
     *
     * @param oUSTDFile The ESTD file.
     * @return A boolean value indicating if the response file was created.
     */
    private boolean handleESTDFile(File oUSTDFile) {
        // Handles ESTD lines of type C, S and P. Other line types, including T, are ignored.
        boolean isResponseValid = true;

        String sUSTDFileName = oUSTDFile.getName();

        Document oDocument = null;
        Element oRootElement = null;

        String sSqlQuery = "";

        PreparedStatement oPreparedStatement = null;
        BufferedReader oBufferedReader = null;

        try {
            // Prepare the XML header
            oRootElement = new Element("bom");
            Element oBarcodesElement = new Element("barcodes");
            Element oCustomerOrdersElement = new Element("customerorders");
            Element oCustomerOrderElement = new Element("customerorder");
            Element oComponentsElement = new Element("components");

            String sExteriorTrearment = "";
            String sInteriorTrearment = "";
            String sSerie = "";
            String sSerieCode = "";
            String sComponentCode = "";
            String sJobBarcode = "";

            Hashtable oXMLItems = new Hashtable();
            Hashtable oUSTDItems = new Hashtable();

            String sJobName = "";

            String sItemId = "";

            oBufferedReader = new BufferedReader(new FileReader(oUSTDFile));

            String sLine;
            int iLineCounter = 0;
            while ((sLine = oBufferedReader.readLine()) != null) {

                iLineCounter++;

                String[] sLineFields = sLine.split(";");

                // JOB
                if (sLineFields[0].equalsIgnoreCase("C")) {

                    sJobName = sLineFields[1];
                    m_oLogger.LogInfo("......  COMMESSA: " + sJobName);

                    int iNumFields = sLineFields.length;
                    oRootElement.setAttribute("job_type", "job");
                    oRootElement.setAttribute("code", sLineFields[1]);
                    oCustomerOrderElement.setAttribute("code", sLineFields[1]);

                    if (iNumFields > 2) {
                        oRootElement.setAttribute("desc", sLineFields[2]);
                        oCustomerOrderElement.setAttribute("desc", sLineFields[2]);
                    }
                    if (iNumFields > 3) {
                        oRootElement.setAttribute("start", sLineFields[3]);
                        oCustomerOrderElement.setAttribute("start", sLineFields[3]);
                    }
                    oRootElement.setAttribute("time", "0");
                    oRootElement.setAttribute("barcode", "");

                    oCustomerOrdersElement.addContent(oCustomerOrderElement);

                } else if (sLineFields[0].equalsIgnoreCase("S")) {

                    m_oLogger.LogInfo("......  PROFILO");

                    int iNumFields = sLineFields.length;
                    sSerie = sLineFields[1];
                    sSerieCode = sLineFields[2];
                    sComponentCode = sSerie + "_" + sSerieCode;
                    if (iNumFields > 3) {
                        sExteriorTrearment = sLineFields[3];
                    }
                    // Unlike USTD, the interior treatment is field 4.
                    if (iNumFields > 4) {
                        sInteriorTrearment = sLineFields[4];
                    }

                    Element oComponentElement = new Element("component");
                    oComponentElement.setAttribute("code", sComponentCode);
                    oComponentElement.setAttribute("category_id", "PIECE");
                    oComponentElement.setAttribute("serie", sSerie);
                    oComponentElement.setAttribute("serie_code", sSerieCode);
                    oComponentElement.setAttribute("type", "PIECE");
                    oComponentElement.setAttribute("description", "PIECE");
                    oComponentsElement.addContent(oComponentElement);

                } else if (sLineFields[0].equalsIgnoreCase("P")) //PIECE
                {

                    m_oLogger.LogInfo("......  PEZZO at line " + iLineCounter);

                    int iNumMachinings = 0;
                    // The machining count comes from field 14 instead of a scan of the following
                    // lines. A non-numeric value throws outside the per-piece try, so the whole
                    // file ends with a KO result.
                    if (sLineFields.length > 14) {
                        iNumMachinings = Integer.parseInt(sLineFields[14]);
                    }

                    // The item id is jobName_field8, or just the job name when the line has 8
                    // fields or fewer.
                    sItemId = sJobName;
                    if (sLineFields.length > 8) {
                        sItemId = sJobName + "_" + sLineFields[8];
                    }

                    // Create the node
                    Connection oConnection = null;
                    if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
                        try {
                            //looking for an item with same keycode if the table ITEM has values of the key
                            sSqlQuery = m_oXMLSqlProperties.getProperty("select_item_by_code");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sItemId);
                            ResultSet oResultSet = oPreparedStatement.executeQuery();

                            if (oResultSet.next()) {
                                // For an existing item, a four-field line P;barcode;qty;length is
                                // built from fields 2, 3 and 4. With fewer than 17 fields,
                                // addPieceToItem takes field 1 as the barcode: P;x;BC7;2;1500
                                // passes P;BC7;2;1500, giving barcode BC7, quantity 2 and length
                                // 1500.0.
                                long lItemId = oResultSet.getLong("id");

                                //add Piece to Item
                                addPieceToItem(oConnection, "P;" + sLineFields[2] + ";" + sLineFields[3] + ";" + sLineFields[4], sComponentCode, sSerie, sSerieCode, lItemId, iNumMachinings);

                            } else {

                                // Piece
                                Element oPieceElement = new Element("sub_assembly");
                                oPieceElement.setAttribute("type", "PIECE");
                                oPieceElement.setAttribute("level", "PIECE");
                                oPieceElement.setAttribute("quantity", sLineFields[3]);

                                // Barcode is field 2, quantity field 3 and length field 4. Here
                                // the length measure is always added.
                                String sBarcode = sLineFields[2];
                                oPieceElement.setAttribute("barcode", sBarcode);
                                oPieceElement.setAttribute("machinings", String.valueOf(iNumMachinings));

                                Element oPieceComponent = new Element("component");
                                oPieceComponent.setAttribute("code", sComponentCode);
                                oPieceElement.addContent(oPieceComponent);

                                // Measure
                                Element oMeasureElement = new Element("measure");
                                oMeasureElement.setAttribute("code", "length");
                                oMeasureElement.setAttribute("measure_unit", "mm");
                                oMeasureElement.setAttribute("value", sLineFields[4]);
                                oPieceElement.addContent(oMeasureElement);

                                if (sJobBarcode.equals("") && !sBarcode.equals("")) {
                                    // Job barcode: the first six characters plus 000000, so
                                    // ABCDEFGH gives ABCDEF000000. A shorter barcode such as ABC
                                    // gives ABC000000. No protocol check is made here.
                                    if (sBarcode.length() >= 6) {
                                        sJobBarcode = sBarcode.substring(0, 6) + "000000";
                                    } else {
                                        sJobBarcode = sBarcode + "000000";
                                    }
                                    // Barcode
                                    Element oBarcodeElement = new Element("barcode");
                                    oBarcodeElement.setText(sJobBarcode);
                                    oBarcodesElement.addContent(oBarcodeElement);

                                    // Barcode to Customer Order
                                    oCustomerOrderElement.addContent(oBarcodesElement);
                                }

                                Element oItemElement = null;

                                if (oXMLItems.containsKey(sItemId)) {
                                    oItemElement = (Element) oXMLItems.get(sItemId);
                                    oXMLItems.remove(sItemId);
                                } else {
                                    oItemElement = new Element("item");
                                    oItemElement.setAttribute("code", sItemId);
                                    // The label is field 8, or 01 when the line has 8 fields or
                                    // fewer.
                                    oItemElement.setAttribute("label", sLineFields.length > 8 ? sLineFields[8] : "01");
                                    oItemElement.setAttribute("qty", "1");
                                    oItemElement.setAttribute("time", "0");
                                    oItemElement.setAttribute("serie", sSerie);
                                    oItemElement.setAttribute("serie_code", sSerieCode);

                                    String sItemDescription = "";
                                    // T lines are not read in ESTD files, so oUSTDItems stays
                                    // empty and desc is always empty.
                                    if (oUSTDItems.containsKey(sItemId)) {
                                        String sItemLine = (String) oUSTDItems.get(sItemId);
                                        String[] sItemFields = sItemLine.split(";");
                                        int iNumItemFields = sItemFields.length;
                                        if (iNumItemFields > 2) {
                                            sItemDescription = sItemFields[2];
                                        }
                                    }
                                    oItemElement.setAttribute("desc", sItemDescription);

                                    String sItemBarcode = "";
                                    if (sItemBarcode.equals("") && !sBarcode.equals("")) {
                                        // Item barcode: the first eight characters plus 0000, or
                                        // the whole barcode plus 0000 when it is shorter.
                                        if (sBarcode.length() >= 8) {
                                            sItemBarcode = sBarcode.substring(0, 8) + "0000";
                                        } else {
                                            sItemBarcode = sBarcode + "0000";
                                        }
                                        oItemElement.setAttribute("barcode", sItemBarcode);
                                    }

                                    // Prolife treatment elements
                                    Element oExtTreatment = new Element("prof_treatment");
                                    oExtTreatment.setAttribute("type", "external");
                                    oExtTreatment.setAttribute("code", sExteriorTrearment);
                                    oItemElement.addContent(oExtTreatment);

                                    Element oIntTreatment = new Element("prof_treatment");
                                    oIntTreatment.setAttribute("type", "internal");
                                    oIntTreatment.setAttribute("code", sInteriorTrearment);
                                    oItemElement.addContent(oIntTreatment);
                                }

                                oItemElement.addContent(oPieceElement);
                                oXMLItems.put(sItemId, oItemElement);
                            }
                        } catch (Exception e) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error: ", e);
                            } else {
                                e.printStackTrace();
                            }
                        } finally {
                            try {
                                if (oPreparedStatement != null) {
                                    oPreparedStatement.close();
                                }
                                oPreparedStatement = null;
                            } catch (Exception e) {
                                if (m_oLogger != null) {
                                    m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                                } else {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                m_oDatabaseManager.closeConnection(oConnection);
                            } catch (Exception e) {
                                if (m_oLogger != null) {
                                    m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } // END get connection
                } // END if( sLineFields[ 0 ].equalsIgnoreCase( "P" ) ) 		
            }

            if (oXMLItems.isEmpty()) {
                Element oOutputRootElement = new Element("RESULT");
                oOutputRootElement.setText("OK");
                oDocument = new Document(oOutputRootElement);
                isResponseValid = makeResponse(oDocument, sUSTDFileName + ".xml", m_sOutFolderName);
            } else {
                Enumeration oItems = oXMLItems.keys();
                if (oItems != null) {

                    while (oItems.hasMoreElements()) {
                        String sItemKey = (String) oItems.nextElement();
                        Element oItemElement = (Element) oXMLItems.get(sItemKey);

                        // Item
                        oRootElement.addContent(oItemElement);
                    }

                    oRootElement.addContent(oCustomerOrdersElement);
                    oRootElement.addContent(oComponentsElement);

                    // Create a copy of the element ( with its children )
                    Element oJobBarcodes = (Element) oBarcodesElement.clone();

                    // Barcode to Job
                    oRootElement.addContent(oJobBarcodes);

                    oDocument = new Document(oRootElement);

                    //prepare the response file
                    isResponseValid = makeResponse(oDocument, sUSTDFileName + ".xml", m_sInFolderName);
                }
            }
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in file reading: ", e);
            } else {
                e.printStackTrace();
            }

            Element oOutputRootElement = new Element("RESULT");
            oOutputRootElement.setText("KO ( " + e.getMessage() + " )");
            oDocument = new Document(oOutputRootElement);

            isResponseValid = makeResponse(oDocument, sUSTDFileName + ".xml", m_sOutFolderName);
        } finally {

            try {
                if (oBufferedReader != null) {
                    oBufferedReader.close();
                }
                oBufferedReader = null;
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during oBufferedReader.close() ", e);
                } else {
                    e.printStackTrace();
                }
            }

            oRootElement = null;
            oDocument = null;
        }

        return isResponseValid;
    }

    /**
     * Adds a piece line to an item already stored in the database, creating
     * its component and serie when missing.
     *
     * @return Always true.
     */
    private boolean addPieceToItem(Connection oConnection, String sLine, String sComponentCode, String sSerie, String sSerieCode, long lItemId, int iMachinings) {

        boolean isResultOk = true;

        // Expected layout: field 1 is the fallback barcode, field 2 an integer quantity, field 3
        // the length in mm, and field 16 the barcode when the line has more than 16 fields.
        String[] sLineFields = sLine.split(";");
        int iNumFields = sLineFields.length;

        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = null;
        ResultSet oResultSet = null;

        try {

            // The component is created only when select_component_by_code returns no row. A failed
            // lookup also counts as absent, because checkIfIsPresent returns false on errors.
            if (!checkIfIsPresent(oConnection, "select_component_by_code", sComponentCode)) {

                //inserting the piece data
                Element oComponentElement = new Element("component");
                oComponentElement.setAttribute("image_id", String.valueOf("1"));
                oComponentElement.setAttribute("id", sComponentCode);
                oComponentElement.setAttribute("category_id", "PIECE");

                long lSerieId = -1;
                if (sSerie != null) {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_serie_by_code");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    // The serie is looked up by serie and code joined together, so AB and 12 are
                    // searched as AB12. When missing it is inserted and its id is read from the
                    // generated keys. lSerieId stays -1 when sSerie is null.
                    oPreparedStatement.setString(1, sSerie + sSerieCode);
                    oResultSet = oPreparedStatement.executeQuery();
                    if (oResultSet.next()) {
                        lSerieId = oResultSet.getLong(1);
                    } else {

                        sSqlQuery = m_oXMLSqlProperties.getProperty("insert_serie");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery, Statement.RETURN_GENERATED_KEYS);
                        oPreparedStatement.setString(1, sSerie); //nome
                        oPreparedStatement.setString(2, sSerieCode); //codice
                        oPreparedStatement.setString(3, null);
                        oPreparedStatement.execute();

                        // Gets the generated key
                        ResultSet oKeySet = oPreparedStatement.getGeneratedKeys();
                        while (oKeySet.next()) {
                            lSerieId = oKeySet.getInt(1);
                        }
                    }
                }
                oComponentElement.removeAttribute("serie");
                oComponentElement.removeAttribute("serie_code");
                oComponentElement.setAttribute("serie_id", String.valueOf(lSerieId));

                // Inserting value in the database
                XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
                // XMLUtilities.insertRow stores the component element as a COMPONENTS row carrying
                // id, image_id 1, category PIECE and serie_id.
                oUtil.insertRow(oComponentElement, "COMPONENTS");
            }

            String sBarcode = "";
            if (iNumFields > 16) {
                sBarcode = sLineFields[16];
            } else {
                sBarcode = sLineFields[1];
            }

            //get item bom (fathe of this piece)
            long lItemBom = 0;
            // The item's own bom row becomes the parent of the new piece; 0 is used when the item
            // has none.
            sSqlQuery = m_oXMLSqlProperties.getProperty("select_item_bom");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oPreparedStatement.setLong(1, lItemId);
            oResultSet = oPreparedStatement.executeQuery();
            if (oResultSet.next()) {
                lItemBom = oResultSet.getLong("id");
            }

            //inserting a new row in Table BOMs 
            long lBomId = 0;
            // insert_bom is run with executeQuery, and its first column gives the new bom id.
            // Parameters are type piece, component, item, parent bom, barcode, quantity,
            // machinings and 1. A non-numeric quantity throws before execution; the error is
            // logged and the piece is dropped.
            sSqlQuery = m_oXMLSqlProperties.getProperty("insert_bom");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oPreparedStatement.setString(1, "piece");
            oPreparedStatement.setString(2, sComponentCode);
            oPreparedStatement.setLong(3, lItemId);
            oPreparedStatement.setLong(4, lItemBom);
            oPreparedStatement.setString(5, sBarcode);
            oPreparedStatement.setInt(6, Integer.parseInt(sLineFields[2]));
            oPreparedStatement.setInt(7, iMachinings);
            oPreparedStatement.setInt(8, 1);
            oResultSet = oPreparedStatement.executeQuery();
            if (oResultSet.next()) {
                lBomId = oResultSet.getLong(1);
            }
            oResultSet.close();

            try {

                // The barcode row is inserted on its own with type PIECE. Any exception from it is
                // discarded, so the measure step still runs.
                oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("insert_barcode"));
                oPreparedStatement.setString(1, sBarcode);
                oPreparedStatement.setString(2, "PIECE");
                oPreparedStatement.execute();
            } catch (Exception e) {
            }

            //inserting BOM MEASUREs if exists
            if (lBomId != 0) {

                // The length measure is added only when a bom id came back. SQL errors here are
                // logged; a non-numeric length throws NumberFormatException, which reaches the
                // outer catch.
                try {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("insert_bom_x_measures");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setLong(1, lBomId);
                    oPreparedStatement.setString(2, "length");
                    oPreparedStatement.setDouble(3, Double.parseDouble(sLineFields[3]));
                    oPreparedStatement.setString(4, "mm");
                    oPreparedStatement.execute();
                } catch (SQLException e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error inserting bom measures ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error during insert PIECE bom element", e);
            }
            e.printStackTrace();
        } finally {
            if (oPreparedStatement != null) {
                try {
                    oPreparedStatement.close();
                    oPreparedStatement = null;
                } catch (Exception ex) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", ex);
                    }
                }
            }
        }

        return isResultOk;
    }

    /**
     * Runs the named query with the given code and tells if it returns a row.
     */
    private boolean checkIfIsPresent(Connection oConnection, String sQuery, String sCode) {

        // Only whether a row exists matters. Any exception while preparing or running the query is
        // logged and yields false.
        boolean isPresent = false;

        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = null;
        ResultSet oResultSet = null;

        try {

            sSqlQuery = m_oXMLSqlProperties.getProperty(sQuery);
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oPreparedStatement.setString(1, sCode);
            oResultSet = oPreparedStatement.executeQuery();

            if (oResultSet.next()) {

                isPresent = true;
            }
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error during checkIfIsPresent " + sQuery + " ", e);
            } else {
                e.printStackTrace();
            }
        } finally {
            if (oPreparedStatement != null) {
                try {
                    oPreparedStatement.close();
                    oPreparedStatement = null;
                } catch (Exception ex) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", ex);
                    }
                }
            }
        }

        return isPresent;
    }

    /**
     * Removes the XML request file at the end of the process.
     *
     * @param oInputFile The input file.
     * @return Always false.
     */
    private boolean removeInputFile(File oInputFile) {
        boolean isDeleteSuccess = false;
        try {
            // A failed delete is logged. In run(), a file that was not deleted is found again
            // under the same name on the next pass.
            if (oInputFile.delete()) {
                if (m_oLogger != null) {
                    m_oLogger.LogDebug("Request file correctly removed");
                }
            } else if (m_oLogger != null) {
                m_oLogger.LogError("Request file " + oInputFile + " not correctly removed");
            }

        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error removing xml file", e);
            } else {
                e.printStackTrace();
            }
        }
        return isDeleteSuccess;
    }

    /**
     * Renames a file that could not be handled by appending "_" to its name.
     *
     * @param oXMLFile The input xml file.
     * @return Always false.
     */
    private boolean renameXMLFile(File oXMLFile) {
        boolean isRenameSuccess = false;
        try {
            // Appending _ turns req.xml into req.xml_, a name that run() neither handles nor
            // deletes. A failed rename only skips the debug log line.
            if (oXMLFile.renameTo(new File(oXMLFile.getAbsolutePath() + "_"))) {
                if (m_oLogger != null) {
                    m_oLogger.LogDebug("File renamed");
                }
            }
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error renaming xml file ", e);
            } else {
                e.printStackTrace();
            }
        }
        return isRenameSuccess;
    }

    /**
     * Creates a response xml file after that the request file has been handled.
     *
     * @param oDocument The xml document.
     * @param sFilename The xml file name.
     * @param sOutputDir The output directory.
     * @return A boolean value indicating if the creation of the response
     * document is correct.
     */
    public boolean makeResponse(Document oDocument, String sFilename, String sOutputDir) {
        boolean isResponseCreate = true;
        String sXMLOutDoc = "";

        // The indent setting chooses both layout and charset. Indent on gives pretty output with a
        // four-space indent, written as UTF-8. Indent off gives compact output with the
        // declaration rewritten to ISO-8859-1, written in that charset, so the declared encoding
        // matches the bytes.
        if (m_oNOS2Configuration.isIndentDriverResponse()) {
            Format outFormat = Format.getPrettyFormat();
            outFormat.setIndent("    ");
            XMLOutputter oXMLOutputter = new XMLOutputter(outFormat);

            sXMLOutDoc = oXMLOutputter.outputString(oDocument);
        } else {
            XMLOutputter oXMLOutputter = new XMLOutputter();
            sXMLOutDoc = oXMLOutputter.outputString(oDocument);

            sXMLOutDoc = sXMLOutDoc.replace("encoding=\"UTF-8\"", "encoding=\"ISO-8859-1\"");
            // Compact mode strips every carriage return, line feed and tab from the whole string,
            // including any inside text or attribute values.
            sXMLOutDoc = sXMLOutDoc.replaceAll("\\r", "");
            sXMLOutDoc = sXMLOutDoc.replaceAll("\\n", "");
            sXMLOutDoc = sXMLOutDoc.replaceAll("\\t", "");
        }

        // Output goes first to the name plus _ and is renamed afterwards, so the target folder
        // never shows a partial .xml. run() skips names ending in .xml_, so the IN poller cannot
        // pick up a half-written bom.
        File oTMPOutputFile = new File(sOutputDir
                + File.separator + sFilename + "_");

        OutputStreamWriter oOutputWriter = null;
        FileOutputStream oFileWriter = null;
        try {

            oFileWriter = new FileOutputStream(oTMPOutputFile);
            oOutputWriter = new OutputStreamWriter(oFileWriter, Charset.forName(m_oNOS2Configuration.isIndentDriverResponse() ? "UTF-8" : "ISO-8859-1"));

            oOutputWriter.write(sXMLOutDoc);
            oOutputWriter.flush();

        } catch (Exception e) {
            isResponseCreate = false;
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error creating xml response file", e);
            } else {
                e.printStackTrace();
            }
        } finally {
            try {
                oOutputWriter.close();
                oOutputWriter = null;
            } catch (Throwable t) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during oOutputWriter.close() ", t);
                } else {
                    t.printStackTrace();
                }
            }

            try {
                oFileWriter.close();
                oFileWriter = null;
            } catch (Throwable t) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during oFileWriter.close() ", t);
                } else {
                    t.printStackTrace();
                }
            }
        }

        try {
            File oOutputFile = new File(sOutputDir
                    + File.separator + sFilename);
            // The result is false when writing failed or when the rename to the final name fails.
            // In that case the _ file stays in the folder.
            if (!oTMPOutputFile.renameTo(oOutputFile)) {
                isResponseCreate = false;
            }
            oTMPOutputFile = null;
            oOutputFile = null;
        } catch (Throwable t) {
            isResponseCreate = false;
            if (m_oLogger != null) {
                m_oLogger.LogError("Error during oTMPOutputFile.renameTo( oOutputFile ) ");
                m_oLogger.LogThrown("Error during oTMPOutputFile.renameTo( oOutputFile ) ", t);
            } else {
                t.printStackTrace();
            }
        }

        return isResponseCreate;
    }

    /**
     * Creates a response xml file after that the request file has been handled.
     *
     * @param sXMLOutDoc The string which contains the output xml document.
     * @param sFilename The xml file name.
     * @param sOutputDir The output directory.
     * @return A boolean value indicating if the creation of the response
     * document is correct.
     */
    private boolean makeResponse(String sXMLOutDoc, String sFilename, String sOutputDir) {
        boolean isResponseCreate = true;

        File oTMPOutputFile = new File(sOutputDir
                + File.separator + sFilename + "_");

        Writer oOutputWriter = null;
        FileWriter oFileWriter = null;
        try {
            // Same write-then-rename scheme, but FileWriter uses the platform default charset, no
            // indent setting is consulted, and the rename result is not checked.
            oFileWriter = new FileWriter(oTMPOutputFile);
            oOutputWriter = new BufferedWriter(oFileWriter);
            oOutputWriter.write(sXMLOutDoc);
            oOutputWriter.flush();
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error creating xml response file ", e);
            } else {
                e.printStackTrace();
            }
        } finally {
            try {
                oOutputWriter.close();
                oOutputWriter = null;
            } catch (Throwable t) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during oOutputWriter.close() ", t);
                } else {
                    t.printStackTrace();
                }
            }

            try {
                oFileWriter.close();
                oFileWriter = null;
            } catch (Throwable t) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during oFileWriter.close() ", t);
                } else {
                    t.printStackTrace();
                }
            }
        }

        try {
            File oOutputFile = new File(sOutputDir
                    + File.separator + sFilename);

            // The rename publishes the reply under its final name, in the same step as the public
            // makeResponse.
            oTMPOutputFile.renameTo(oOutputFile);
            oOutputFile = null;
            oTMPOutputFile = null;
        } catch (Throwable t) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error during oTMPOutputFile.renameTo( oOutputFile ) ", t);
            } else {
                t.printStackTrace();
            }
        }

        return isResponseCreate;
    }

    /**
     * Writes a web request file asking to delete the given job and its
     * customer order.
     *
     * @param sJobId The job id.
     * @return The name of the created file, or an empty string on failure.
     */
    private String makeJobDeleteRequest(String sJobId) {

        String sFileName = "";

        try {
            if (m_oLogger != null) {
                m_oLogger.LogInfo("Start creating xml deleting request... ");
            }

            // Creating document
            File oRequestFile = new File(m_oNOS2Configuration.getWebInFolder(), "delete_job_" + System.currentTimeMillis() + ".xml");

            // Builds a NOS2_WEB_REQUEST root with module core and type delete, holding a JOBS and
            // a customer_orders child that both carry the job id. It is written to the web IN
            // folder as delete_job_ followed by the current milliseconds and .xml.
            Element oRootElement = new Element("NOS2_WEB_REQUEST");
            oRootElement.setAttribute("module", "core");
            oRootElement.setAttribute("type", "delete");

            Element oRowElement = null;

            String sId = sJobId;
            oRowElement = new Element("JOBS");
            oRowElement.setAttribute("id", sId);
            oRootElement.addContent(oRowElement);
            oRowElement = new Element("customer_orders");
            oRowElement.setAttribute("id", sId);
            oRootElement.addContent(oRowElement);

            org.jdom.Document oDocument = new org.jdom.Document(oRootElement);
            XMLOutputter oXMLOutputter = new XMLOutputter();
            String sXmlOutDoc = oXMLOutputter.outputString(oDocument);

            Writer oOutputWriter = null;
            FileWriter oFileWriter = null;
            try {
                // The file is written directly under its final name, without the temporary _ step
                // that makeResponse uses.
                oFileWriter = new FileWriter(oRequestFile);
                oOutputWriter = new BufferedWriter(oFileWriter);
                oOutputWriter.write(sXmlOutDoc);

                // The file name is set only after the write succeeded. Errors while closing are
                // logged without clearing it, while a failed write leaves the empty string to
                // return.
                sFileName = oRequestFile.getName();

            } catch (Exception ex) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("ERROR in createXMLRequest ", ex);
                } else {
                    ex.printStackTrace();
                }
            } finally {
                try {
                    if (oOutputWriter != null) {
                        oOutputWriter.close();
                    }
                    oOutputWriter = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oOutputWriter.close ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
                try {
                    if (oFileWriter != null) {
                        oFileWriter.close();
                    }
                    oFileWriter = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oFileWriter.close ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error: ", e);
            } else {
                e.printStackTrace();
            }
        }
        return sFileName;
    }

    /**
     * Deletes the given job and its customer orders from the database after
     * updating the number of structures of each customer order.
     *
     * @param sJobId The job id.
     * @return False if the deletion failed.
     */
    private boolean handleDeleteRequest(String sJobId) {

        String sSqlQuery = "";

        PreparedStatement oPreparedStatement = null;

        boolean isResultOk = true;

        Connection oConnection;

        // With no connection, nothing is deleted and the method returns true.
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {

                String sQueryName = "delete_jobs";
                try {
                    String sID = sJobId;

                    String sCustomerOrderId;
                    ResultSet oResultSet = null;
                    int iNumStructures;
                    try {

                        //getting current values for every customer order
                        sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_structures_per_customer_order");
                        // First, for each customer order linked to the job,
                        // update_num_structures_in_job is run with the count read for it. Errors
                        // in this step are only printed and do not stop the deletes that follow.
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sID);
                        oResultSet = oPreparedStatement.executeQuery();

                        while (oResultSet.next()) {

                            sCustomerOrderId = oResultSet.getString("customer_order_id");
                            iNumStructures = oResultSet.getInt("num_structures_in_job");

                            //updating the customer orders number of struicture in job
                            sSqlQuery = m_oXMLSqlProperties.getProperty("update_num_structures_in_job");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setInt(1, iNumStructures);
                            oPreparedStatement.setString(2, sCustomerOrderId);
                            oPreparedStatement.setString(3, sID);
                            oPreparedStatement.executeUpdate();
                        }
                        oPreparedStatement.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (oResultSet != null) {
                                oResultSet.close();
                            }
                            oResultSet = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Delete JOBs
                    sSqlQuery = m_oXMLSqlProperties.getProperty("delete_jobs");
                    // Then the job rows and the customer orders with this id are deleted. A
                    // failure here makes the method return false.
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sID);
                    oPreparedStatement.execute();
                    oPreparedStatement.close();

                    sSqlQuery = m_oXMLSqlProperties.getProperty("delete_customer_orders");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sID);
                    oPreparedStatement.execute();
                    oPreparedStatement.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    isResultOk = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                isResultOk = false;
            } finally {
                try {
                    if (oPreparedStatement != null) {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return isResultOk;
    }
}
