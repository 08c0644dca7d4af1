/*
 * Serves one connected device on its own daemon thread: run reads text lines from the socket,
 * turns each into Properties and passes it to processInput, which picks a reply from the current
 * state and the COMMAND value. While waiting, only a register command is accepted; it looks up or
 * creates the device in the database, with setWorkstation inserting the workstation rows and
 * copying a template features folder, then replies with the feature configuration, server time and
 * time zone and leaves the waiting state. After that the device can ask for a file's checksum and
 * length, download one file, or download a generated list of a folder's files. run sends a
 * download as a four-byte little-endian length followed by the raw bytes, and shutdown clears the
 * alive flag and waits up to two seconds for run to finish.
 */
package com.torbevex.nos2.core;

import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.util.Checksum;
import com.torbevex.nos2.util.Converters;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Name Server Socket Class
 * 
 * Thread serving a single CDT/TINI socket connection. Processes
 * commands if valid, with respect to database resource, and
 * distributes feature configuration and files to the connected device.
 */
public class NSSocket extends Thread {

    /**
     * Size of the chunks used to send a file through the socket.
     */
    private static final int m_iBUFFER_SIZE = 2048;

    /**
     * Number of milliseconds to wait for incoming socket data
     * 60 seconds before throwing InterruptedIOException
     */
    private static final int m_iSOCKET_TIMEOUT = 60000;

    /**
     * State flag - waiting for message
     */
    private static final int m_iWAITING = 0;

    /**
     * State flag - sent features configuration, waiting for checksum request
     */
    private static final int m_iSENTFEATURECONFIG = 1;

    /**
     * State flag - sent checksums, waiting for file request
     */
    private static final int m_iSENTCSFILE = 2;

    /**
     * State flag - sent file, complete
     */
    private static final int m_iSENTFILE = 3;

    /**
     * Response patterns for registration and checksum requests
     */
    private static final String m_sREGISTRATION_PATTERN = "COMMAND=OK,TIMESTAMP={0},TIMEZONE={1}";

    /**
     * The {0} slot takes the checksum and {1} the file length in bytes, both passed as strings so
     * MessageFormat does not apply locale number grouping.
     */
    private static final String m_sCHECKSUM_PATTERN = "COMMAND=OK,CHECKSUM={0},LENGTH={1}";

    /* local file separator */
    private static final String m_sLOCALE_FILE_SEPARATOR = System.getProperty("file.separator");

    /** indicates the name of this thread.. mainly for debugging purposes */
    private String m_sThreadName;

    /** indicates an error condition on thread */
    private boolean m_bError;

    /** flag to keep the thread alive */
    private boolean m_bAlive;

    /** flag indicating if the thread has running */
    private boolean m_bRunning;

    /** indicates the internal state of the thread */
    private int m_iState;

    /** socket connection (cdt) host address */
    private String m_sHostAddress;

    /** socket connection host name */
    private String m_sHostName;

    /**
     * The request properties of the last successful register, kept for FEATURE and NAME in later
     * commands; it is set in the same step that leaves the waiting state, so it is non-null
     * whenever a checkfile or download request is handled.
     */
    private Properties m_oHostProperties;

    /** socket connection */
    private Socket m_oSocket;

    /** TINI Name Server.. currently used to acquire features correctly */
    private TRNSessionManager m_oNameServer;

    /** logging utility for NSSocket */
    private Logger m_oLogger;

    /** WatchDog for NSSocket */
    private WatchDogMonitor m_oWatchDogMonitor;

    /* query configuration */
    private CoreQueryProperties m_oQueryProperties = CoreQueryProperties.getInstance();

    /* nos2 configuration */
    private NOS2Configuration m_oNOS2Configuration = NOS2Configuration.getInstance();

    /**
     * NSSocket
     * 
     * Constructor that receives the socket connection object and the
     * main thread object, then initializes for later use
     * 
     * @param oSocket java.net.Socket object containing real socket connection to CDT/TINI
     * @param oNameServer TRNSessionManager object, main name server
     */
    public NSSocket(Socket oSocket, TRNSessionManager oNameServer, Logger parent) {
        super();

        // Starting in the waiting state means the first accepted command must be register.
        m_iState = m_iWAITING;
        m_bAlive = true;
        m_bRunning = false;
        m_bError = false;
        m_oSocket = oSocket;
        m_oNameServer = oNameServer;
        m_oHostProperties = null;
        m_sHostName = null;
        try {
            // The peer address is resolved once; any exception while reading it leaves the text
            // "unknown", which then also appears in the thread and logger names.
            m_sHostAddress = oSocket.getInetAddress().getHostAddress();
        }
        catch (Exception e) {
            m_sHostAddress = "unknown";
        }

        // Provisional name from the peer address; a register request that carries NAME later
        // renames the thread, logger and watch dog monitor.
        m_sThreadName = "NS[" + m_sHostAddress + "]";
        m_oLogger = new Logger(m_sThreadName, parent);
        m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);

        setName(m_sThreadName);
        setPriority(Thread.NORM_PRIORITY);
        // Daemon, so an open device connection does not keep the JVM alive on exit.
        setDaemon(true);
    }

    /**
     * localToRemotePath
     * 
     * Convert a local file path into the remote format, which uses the
     * opposite file separator of the local OS. A null path returns null.
     * 
     * @param sPath java.lang.String local path and filename
     * @return java.lang.String file path converted to remote format
     */
    private String localToRemotePath(String sPath) {
        // A null path stays null, matching remoteToLocalePath, so callers can test the converted
        // value for null.
        if (sPath == null) {
            return (null);
        }
        else if (m_sLOCALE_FILE_SEPARATOR.equalsIgnoreCase("\\")) {
            // On a host that uses backslashes the remote side uses slashes, for example
            // "cfg\a.txt" becomes "cfg/a.txt".
            return (sPath.replace('\\', '/'));
        }

        // On a host that uses slashes the remote side uses backslashes, for example "cfg/a.txt"
        // becomes "cfg\a.txt".
        return (sPath.replace('/', '\\'));
    }

    /**
     * Splits on both slash and backslash so it works before or after separator conversion, and
     * returns true only for a segment exactly equal to "..": "a/../b" gives true, "a..b" gives
     * false. The path must not be null, since split is called on it.
     */
    private boolean hasParentSegment(String sPath) {
        for (String sPart : sPath.split("[/\\\\]")) {
            if (sPart.equals("..")) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Inverse of localToRemotePath: turns the device's separators into the local ones, and a null
     * path stays null.
     */
    private String remoteToLocalePath(String sPath) {
        if (sPath == null) {
            return (null);
        }
        else if (m_sLOCALE_FILE_SEPARATOR.equalsIgnoreCase("\\")) {
            return (sPath.replace('/', '\\'));
        }

        return (sPath.replace('\\', '/'));
    }

    /**
     * genListFile
     * 
     * Recursive function to write file to specified file stream.
     * File stream will list all files in sBasePath\sRequestPath.
     * 
     * @param sBasePath java.lang.String absolute root of file tree to write
     * @param sRequestPath java.lang.String remote request file path as specified/received
     * @param oListFile java.io.FileOutputStream file stream specifying file name of list file
     * @return it returns number of written file names
     */
    private int genListFile(String sBasePath, String sRequestPath, FileOutputStream oListFile) {
        // Counts the file names written; a directory's count is the sum over its children, and a
        // regular file contributes exactly one.
        int iResult = 0;
        // Each entry ends with CR LF regardless of the host's line separator.
        byte[] byCRLF = { (byte) 0x0D, (byte) 0x0A };
        File oSource = null;
        String[] oList = null;

        try {
            // The tree is walked as base plus relative request path, so the names written stay
            // relative to the base folder.
            oSource = new File(sBasePath + m_sLOCALE_FILE_SEPARATOR + sRequestPath);
            // A path that does not exist writes nothing and counts zero.
            if (oSource.exists()) {
                if (oSource.isDirectory()) {
                    oList = oSource.list();
                    for (int i = 0; i < oList.length; i++) {
                        // The child name is appended to the relative request path, not to the
                        // absolute one, so deeper entries keep the same relative form.
                        iResult += genListFile(sBasePath, sRequestPath + m_sLOCALE_FILE_SEPARATOR + oList[i],
                                oListFile);
                        oList[i] = null;
                    }
                }
                else {
                    // Only regular files are written, converted to the remote separator; for
                    // example base "/f/X" and request "cfg/a.txt" on a slash host writes
                    // "cfg\a.txt" followed by CR LF.
                    oListFile.write(localToRemotePath(sRequestPath).getBytes());
                    oListFile.write(byCRLF);
                    // Flushing after each name keeps the list on disk complete up to the last file
                    // even if a later step throws.
                    oListFile.flush();
                    iResult = 1;

                }
            }
        }
        catch (Throwable eGenListFile) {
            // An exception at this level drops the count gathered so far for this directory,
            // although names already written by child calls stay in the stream.
            iResult = 0;
            oSource = null;
            oList = null;
        }
        finally {
            oSource = null;
            oList = null;
        }
        return (iResult);
    }

    /**
     * processInput
     * 
     * Based on state and request, calls other commands to process
     * input and creates appropriate response.
     * 
     * @return java.lang.String formatted response to be sent back
     */
    private String processInput(Properties oInProperties) {
        // Stays null only if no branch assigns it; every handled path below sets a brace-wrapped
        // reply or a DOWNLOAD: marker for run.
        String sOutput = null;
        Connection oConnection = null;

        try {
            if (m_iState == m_iWAITING) {
                // A connection is taken for every request in the waiting state, including
                // non-register ones, and is released by the finally at the end of this method if
                // still open.
                oConnection = m_oNameServer.getDatabaseManager().getConnection();

                // A request without COMMAND throws a NullPointerException here, which the outer
                // catch turns into an exception reply and resets the state to waiting.
                if (oInProperties.getProperty("COMMAND").toLowerCase().equalsIgnoreCase("register")) {
                    String sName = oInProperties.getProperty("NAME");
                    String sFeature = oInProperties.getProperty("FEATURE");
                    String sOS = oInProperties.getProperty("OS");
                    String sType = oInProperties.getProperty("TYPE", "");

                    // A supplied NAME renames the thread, logger and watch dog monitor so later
                    // log lines show the device name.
                    if (sName != null) {
                        m_sThreadName = "NS[" + sName + "]";
                        m_oLogger.SetName(m_sThreadName);
                        m_oWatchDogMonitor.setName(m_sThreadName);
                        setName(m_sThreadName);
                    }
                    else {
                        // Without NAME the device is called "TINI_" plus its feature, for example
                        // "TINI_ABC" for feature ABC; writing it back makes the stored host
                        // properties carry it for the list file name.
                        sName = "TINI_" + sFeature;
                        if (m_oLogger != null) {
                            m_oLogger.LogDebug("Set default name for tini = " + sName);
                        }
                        oInProperties.setProperty("NAME", sName);
                    }

                    PreparedStatement oPreparedStatement = null;
                    ResultSet oResultSet = null;

                    try {
                        String sDeviceId = null;
                        String sDeviceAddress = "";

                        // Looks the device up by name; the loop keeps the id and host name of the
                        // last row returned.
                        String sSqlQuery = m_oQueryProperties.getProperty("select_device");

                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sName);

                        oResultSet = oPreparedStatement.executeQuery();

                        while (oResultSet.next()) {
                            sDeviceId = oResultSet.getString("id");
                            sDeviceAddress = oResultSet.getString("host_name");
                        }

                        // No matching row means a new device, so setWorkstation inserts it with
                        // its workstation data; a false result is only logged and registration
                        // still continues.
                        if (sDeviceId == null) {
                            if (setWorkstation(sName, sFeature, sType) == false) {
                                m_oLogger.LogError("ERROR INSERTING NEW DEVICE " + sName);
                            }
                        }
                        else if ((sDeviceAddress == null) || (sDeviceAddress.equals(""))) {
                            sSqlQuery = m_oQueryProperties.getProperty("update_device");

                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, m_sHostAddress);
                            oPreparedStatement.setString(2, sName);

                            oPreparedStatement.execute();
                        }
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
                        try {
                            if (oPreparedStatement != null) {
                                oPreparedStatement.close();
                            }
                            oPreparedStatement = null;
                        }
                        catch (Exception e) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                            }
                            else {
                                e.printStackTrace();
                            }
                        }

                        try {
                            if (oResultSet != null) {
                                oResultSet.close();
                            }
                            oResultSet = null;
                        }
                        catch (Exception e) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error during oResultSet.close ", e);
                            }
                            else {
                                e.printStackTrace();
                            }
                        }

                        // The connection is released here; the outer finally checks isClosed
                        // before closing it again.
                        try {
                            m_oNameServer.getDatabaseManager().closeConnection(oConnection);
                        }
                        catch (Exception e) {
                            if (m_oLogger != null) {
                                m_oLogger
                                        .LogThrown(
                                                "Error during m_oNameServer.getDatabaseManager().closeConnection( oConnection ) ",
                                                e);
                            }
                            else {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Both FEATURE and OS are required; otherwise an error is returned and the
                    // state stays waiting.
                    if ((oInProperties.getProperty("FEATURE") != null) && (oInProperties.getProperty("OS") != null)) {
                        /* start gathering the properties to send */
                        Properties oDefaultProperties = new Properties();

                        /* any Windows OS uses the settings of the windows xp feature folder */
                        String sFeaturesFolder = (sOS.toLowerCase().startsWith("window")) ? "windows xp" : sOS;

                        /* load the related config file */
                        FileInputStream oFeaturesFile = new FileInputStream(m_oNameServer.getFeaturesPath()
                                + oInProperties.getProperty("FEATURE") + m_sLOCALE_FILE_SEPARATOR + sFeaturesFolder
                                + m_sLOCALE_FILE_SEPARATOR + "feature.prop");
                        // Loads feature.prop from the feature's OS folder; a missing file throws
                        // and the outer catch replies with an exception error.
                        oDefaultProperties.load(oFeaturesFile);

                        // The stream is closed only after a successful load; if load throws,
                        // control goes straight to the outer catch.
                        try {
                            if (oFeaturesFile != null) {
                                oFeaturesFile.close();
                            }
                            oFeaturesFile = null;
                        }
                        catch (Throwable t) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error during oFeaturesFile.close() ", t);
                            }
                            else {
                                t.printStackTrace();
                            }
                        }

                        /* gather other stuff we might be interested about */
                        oDefaultProperties.remove("//");
                        // Devices reporting a TINI_OS name get the short display name of the
                        // default zone, all others get the zone ID.
                        String sTimeZone = (sOS.startsWith("TINI_OS")) ? TimeZone.getDefault().getDisplayName(false,
                                TimeZone.SHORT) : TimeZone.getDefault().getID();
                        
                        // Properties.toString gives "{k1=v1, k2=v2}"; dropping the first character
                        // here and the last one on the next line leaves "k1=v1, k2=v2", which is
                        // appended to the pattern. An empty feature file leaves an empty string,
                        // so the reply then ends with a trailing comma.
                        String sDefaultFeatures = oDefaultProperties.toString();
                        sDefaultFeatures = sDefaultFeatures.substring(1);
                        
                        /* format the registration response */
                        MessageFormat oFormatter = new MessageFormat(m_sREGISTRATION_PATTERN + "," + sDefaultFeatures.substring(0, sDefaultFeatures.length() - 1));
                        Object[] oParams = new Object[2];
                        // Milliseconds since the epoch, passed as a string so MessageFormat prints
                        // the digits without grouping.
                        oParams[0] = String.valueOf(Calendar.getInstance().getTimeInMillis());
                        oParams[1] = sTimeZone;
                        // For a feature file holding A=1 the reply reads
                        // "{COMMAND=OK,TIMESTAMP=<millis>,TIMEZONE=<zone>,A=1}".
                        sOutput = "{" + oFormatter.format(oParams) + "}";

                        // Only a registration that reaches this point is reported to the session
                        // manager and moves the state on.
                        m_oNameServer.addRegistration(sName);
                        m_oHostProperties = oInProperties;
                        m_iState = m_iSENTFEATURECONFIG;
                    }
                    else {
                        sOutput = "{COMMAND=ERROR,DESCRIPTION=features not specified}";
                    }
                }
                else {
                    // In the waiting state any command other than register is refused without
                    // changing the state.
                    sOutput = "{COMMAND=ERROR,DESCRIPTION=server is waiting}";
                }
            }
            else {
                /* after registration, handle checkfile and download requests */
                if (oInProperties.getProperty("COMMAND").equalsIgnoreCase("CHECKFILE")) {
                    if (oInProperties.getProperty("FILENAME") != null) {
                        try {
                            // The requested name is converted to local separators and resolved
                            // under the registered feature's folder.
                            String sFileName = m_oNameServer.getFeaturesPath()
                                    + m_oHostProperties.getProperty("FEATURE") + m_sLOCALE_FILE_SEPARATOR
                                    + remoteToLocalePath(oInProperties.getProperty("FILENAME"));
                            // The checksum comes from Checksum.compute on the resolved path; an
                            // exception there gives the exception reply.
                            int iChecksum = Checksum.compute(sFileName);
                            MessageFormat oFormatter = new MessageFormat(m_sCHECKSUM_PATTERN);
                            Object[] oParams = new Object[2];
                            oParams[0] = String.valueOf(iChecksum);
                            // File.length returns zero for a file that does not exist.
                            oParams[1] = String.valueOf(new File(sFileName).length());
                            sOutput = "{" + oFormatter.format(oParams) + "}";
                            if (m_oLogger != null) {
                                m_oLogger.LogDebug("checksum of " + sFileName + " is " + oParams[0] + " and length is "
                                        + oParams[1]);
                            }


                        }
                        catch (Exception e) {
                            // A failure here keeps the registered state, so the device can try
                            // another file.
                            sOutput = "{COMMAND=ERROR,DESCRIPTION=exception}";
                        }
                    }
                    else {
                        sOutput = "{COMMAND=ERROR,DESCRIPTION=filename not specified}";
                    }
                }
                else if (oInProperties.getProperty("COMMAND").equalsIgnoreCase("DOWNLOAD")) {
                    // The filename is converted to local separators first, so the folder check and
                    // lastIndexOf calls below use the local separator.
                    String sFileNameProperty = remoteToLocalePath(oInProperties.getProperty("FILENAME"));
                    if (sFileNameProperty != null) {
                        // A name ending in "*.*" asks for the list of a folder's files rather than
                        // a single file.
                        if (sFileNameProperty.endsWith("*.*"))
                            /* the request is to download a complete folder */
                        {
                            try {
                                String sFilePath = sFileNameProperty.substring(0,
                                        sFileNameProperty.lastIndexOf(m_sLOCALE_FILE_SEPARATOR));
                                String sFileName = m_oNameServer.getFeaturesPath()
                                        + m_oHostProperties.getProperty("FEATURE") + m_sLOCALE_FILE_SEPARATOR
                                        + sFilePath.substring(0, sFilePath.lastIndexOf(m_sLOCALE_FILE_SEPARATOR))
                                        + m_sLOCALE_FILE_SEPARATOR + m_oHostProperties.getProperty("NAME") + ".lst";
                                /*                genListFile( name server download path, requested folder, lst file name stream ) */
                                FileOutputStream oListFile = new FileOutputStream(sFileName);
                                // The device receives the generated list file, not the folder
                                // contents; it can then download each listed name.
                                if (genListFile(m_oNameServer.getFeaturesPath()
                                        + m_oHostProperties.getProperty("FEATURE"), sFilePath, oListFile) > 0) {
                                    sOutput = "DOWNLOAD:" + sFileName;
                                    /* run() sends the named file in binary mode */
                                }
                                else {
                                    // An empty or missing folder writes no names, so an error is
                                    // returned instead of an empty list.
                                    sOutput = "{COMMAND=ERROR,DESCRIPTION=unable to gen LST file}";
                                }

                                try {
                                    if (oListFile != null) {
                                        oListFile.close();
                                    }
                                    oListFile = null;
                                }
                                catch (Throwable t) {
                                    if (m_oLogger != null) {
                                        m_oLogger.LogThrown("Error during oListFile.close() ", t);
                                    }
                                    else {
                                        t.printStackTrace();
                                    }
                                }
                            }
                            catch (Exception e) {
                                sOutput = "{COMMAND=ERROR,DESCRIPTION=exception}";
                            }
                        }
                        else
                            /* the request is to download the single file */
                        {
                            try {
                                // The single-file path is built first, but returned only if the
                                // name has no ".." segment.
                                String sFileName = m_oNameServer.getFeaturesPath()
                                        + m_oHostProperties.getProperty("FEATURE") + m_sLOCALE_FILE_SEPARATOR
                                        + sFileNameProperty;
                                // Rejecting ".." segments keeps single-file downloads inside the
                                // feature folder.
                                if (hasParentSegment(sFileNameProperty)) {
                                    sOutput = "{COMMAND=ERROR,DESCRIPTION=invalid filename}";
                                }
                                else {
                                    // The DOWNLOAD: prefix tells run to stream this file in binary
                                    // instead of writing a text reply.
                                    sOutput = "DOWNLOAD:" + sFileName;
                                }
                            }
                            catch (Exception e) {
                                sOutput = "{COMMAND=ERROR,DESCRIPTION=exception}";
                            }
                        }
                    }
                    else {
                        sOutput = "{COMMAND=ERROR,DESCRIPTION=filename not specified}";
                    }
                }
                else {
                    // An unrecognised command drops the device back to waiting, so it must
                    // register again before further requests.
                    sOutput = "{COMMAND=ERROR,DESCRIPTION=unknown command}";
                    m_iState = m_iWAITING;
                }
            }
        }
        catch (Exception e) {
            // Any unexpected exception, including a missing COMMAND, resets the state to waiting.
            sOutput = "{COMMAND=ERROR,DESCRIPTION=exception}";
            m_iState = m_iWAITING;
        }
        finally {
            try {
                // After registration no connection is opened, so this only closes a waiting-state
                // connection still open.
                if ((oConnection != null) && (oConnection.isClosed() == false)) {
                    m_oNameServer.getDatabaseManager().closeConnection(oConnection);
                }
            }
            catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown(
                            "Error during m_oNameServer.getDatabaseManager().closeConnection( oConnection ) ", e);
                }
                else {
                    e.printStackTrace();
                }
            }
        }

        return (sOutput);
    }


    /**
     * Inserts a new device, then looks up its numeric machine type in the discovery map; when
     * found it creates the workstation, its phase link, five working-time rows and a features
     * folder copied from a template. It returns false when no discovery row exists, the
     * workstation insert fails, or the name has a ".." segment; other exceptions are logged and
     * leave the returned flag unchanged. If no connection is obtained nothing is done and true is
     * returned.
     */
    private boolean setWorkstation(String workstationName, String feature, String machineType) {
        boolean isSettingOk = true;
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        if ((oConnection = m_oNameServer.getDatabaseManager().getConnection()) != null) {
            try {
                try {
                    String sSqlQuery = m_oQueryProperties.getProperty("insert_device");

                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, workstationName);
                    oPreparedStatement.setString(2, "");
                    // The feature is stored in upper case whatever case the device sent.
                    oPreparedStatement.setString(3, feature.toUpperCase());
                    // The device row records the peer address seen on this socket.
                    oPreparedStatement.setString(4, m_sHostAddress);

                    oPreparedStatement.execute();
                    oPreparedStatement.close();

                    String sWorkstationDescription = "";
                    String sWorkstationType = "";

                    sSqlQuery = m_oQueryProperties.getProperty("select_from_discoverymap");

                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    // TYPE defaults to an empty string in processInput, so a register without TYPE
                    // makes parseInt throw; the catch below logs it and the remaining steps are
                    // skipped.
                    oPreparedStatement.setInt(1, Integer.parseInt(machineType));

                    oResultSet = oPreparedStatement.executeQuery();
                    // Only the first discovery row is used.
                    if (oResultSet.next()) {
                        sWorkstationDescription = oResultSet.getString("code");
                        sWorkstationType = oResultSet.getString("feature");

                        // Precision machines get the prefix "Precision " on their description.
                        if (sWorkstationType.equalsIgnoreCase("precision")) {
                            sWorkstationDescription = "Precision " + sWorkstationDescription;
                        }
                    }
                    else {
                        isSettingOk = false;
                    }

                    oPreparedStatement.close();

                    if (isSettingOk) {
                        int iWorkstationNumber = 0;
                        int iCounter = 0;
                        String sTimeCategory = "";

                        // precision and cdt map to the id_cut category with base number 20, cdl to
                        // id_machining with base 30; any other type leaves an empty category and
                        // base 0.
                        if ((sWorkstationType.toLowerCase().equals("precision"))
                                || (sWorkstationType.toLowerCase().equals("cdt"))) {
                            sTimeCategory = "id_cut";
                            iWorkstationNumber = 20;
                        }
                        else if (sWorkstationType.toLowerCase().equals("cdl")) {
                            sTimeCategory = "id_machining";
                            iWorkstationNumber = 30;
                        }

                        sSqlQuery = m_oQueryProperties.getProperty("get_workstation_number");

                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sTimeCategory);

                        oResultSet = oPreparedStatement.executeQuery();
                        // The count found for the category is added to the base: a cdt machine
                        // with num 4 gets workstation number 24.
                        if (oResultSet.next()) {
                            iCounter = oResultSet.getInt("num");
                        }

                        iWorkstationNumber += iCounter;

                        oPreparedStatement.close();

                        String sPhaseId = "";

                        sSqlQuery = m_oQueryProperties.getProperty("get_phase_id");

                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sTimeCategory);

                        oResultSet = oPreparedStatement.executeQuery();
                        // If the category has no phase the phase id stays an empty string.
                        if (oResultSet.next()) {
                            sPhaseId = oResultSet.getString("id");
                        }

                        oPreparedStatement.close();

                        // A failed workstation insert returns false at once; the outer finally
                        // still closes the statement and connection.
                        try {
                            sSqlQuery = m_oQueryProperties.getProperty("insert_workstation");

                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, workstationName);
                            oPreparedStatement.setString(2, workstationName);
                            oPreparedStatement.setString(3, sWorkstationDescription);
                            oPreparedStatement.setLong(4, iWorkstationNumber);

                            oPreparedStatement.execute();
                            oPreparedStatement.close();
                        }
                        catch (Exception e) {
                            m_oLogger.LogError("Error inserting new workststion " + workstationName + ": " + e.getMessage());
                            return false;
                        }

                        sSqlQuery = m_oQueryProperties.getProperty("insert_workstation_x_phases");

                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, workstationName);
                        oPreparedStatement.setString(2, sPhaseId);

                        oPreparedStatement.execute();
                        oPreparedStatement.close();

                        /* working times for days 1 to 5 */
                        for (int i = 1; i <= 5; i++) {
                            // The same statement is prepared again on each pass and closed after
                            // executing.
                            sSqlQuery = m_oQueryProperties.getProperty("insert_workstations_x_working_times");

                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, workstationName);
                            oPreparedStatement.setInt(2, i);

                            oPreparedStatement.execute();
                            oPreparedStatement.close();
                        }

                        // ---- creo la cartella della macchina con i file di configurazione copiati dalla cartella FPW
                        String sFeaturesPath = m_oNOS2Configuration.getWorkingFolder() + File.separator +
                            "features" + File.separator + "_cells";
                        // The template folder is "fpw." plus the upper-cased type under
                        // features/_cells, for example "fpw.CDT" for type cdt.
                        File oTemplateCellDir = new File(sFeaturesPath, "fpw." + sWorkstationType.toUpperCase());
                        // The name becomes a folder name, so a ".." segment is refused here; the
                        // database rows inserted above remain.
                        if (hasParentSegment(workstationName)) {
                            m_oLogger.LogError("Invalid device name for features folder: " + workstationName);
                            return false;
                        }
                        File oNewCellDir = new File(sFeaturesPath, workstationName);
                        try {
                            // A failed copy is only logged; the config step below then fails to
                            // open config.prop and logs that as well.
                            FileUtils.copyDirectory(oTemplateCellDir, oNewCellDir);
                        }
                        catch (IOException ioe) {
                            m_oLogger.LogError("Error during features file creation: " + ioe.getMessage());
                        }

                        // sostituisco i campi nel config.prop
                        FileInputStream oInputStream = null;
                        FileOutputStream oOutputStream = null;
                        try {
                            // The copied config.prop is read whole as UTF-8, its placeholder text
                            // replaced by the device name, and written back over the same file.
                            File oConfigFile = new File(oNewCellDir, "config.prop");
                            oInputStream = new FileInputStream(oConfigFile);
                            String content = IOUtils.toString(oInputStream, "UTF-8");
                            content = content.replaceAll("matricola macchina", workstationName);
                            // The input is closed before the same file is opened for writing.
                            oInputStream.close();

                            oOutputStream = new FileOutputStream(oConfigFile);
                            IOUtils.write(content, oOutputStream, "UTF-8");
                            oOutputStream.close();
                        }
                        catch (Exception e) {
                            m_oLogger.LogError("Error writing config file for device " + workstationName + ": " + e.getMessage());
                        }
                        finally {
                            // Closes again any stream left open by an exception; closing an
                            // already closed file stream does nothing.
                            if (oInputStream != null) {
                                oInputStream.close();
                            }
                            oInputStream = null;
                            if (oOutputStream != null) {
                                oOutputStream.close();
                            }
                            oOutputStream = null;
                        }
                    }
                }
                catch (Exception e) {
                    m_oLogger.LogError("Error in setWorkstation " + workstationName + ": " + e.getMessage());
                }
            }
            catch (Throwable e) {
                throw e;
            }
            finally {
                // Runs on every exit from the block, including the early false returns, to release
                // the statement, result set and connection.
                try {
                    if (oPreparedStatement != null) {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }

                try {
                    if (oResultSet != null) {
                        oResultSet.close();
                    }
                    oResultSet = null;
                }
                catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }

                try {
                    m_oNameServer.getDatabaseManager().closeConnection(oConnection);
                }
                catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown(
                                "Error during m_oDatabaseManager.closeConnection( oConnection ) ",
                                e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
            }
        }

        return isSettingOk;
    }

    /**
     * True from the start of run until the end of its cleanup; shutdown polls this flag.
     */
    public boolean isRunning() {
        return (m_bRunning);
    }

    public boolean isOnError() {
        return (m_bError);
    }

    /**
     * run
     * 
     * Main thread of Single NSSocket.
     * Reads requests line by line, processes them and writes back
     * either the response or the requested file.
     */
    @Override
    public void run() {
        String sInputLine = null;
        String sOutputLine = null;
        OutputStream oOutputStream = null;
        InputStreamReader oInputStreamReader = null;
        BufferedReader oInputStream = null;

        try {
            // Set before anything else so shutdown waits for this thread once it has started.
            m_bRunning = true;
            if (m_oLogger != null) {
                m_oLogger.LogInfo("Starting name server socket");
            }

            /* register with watch dog */
            WatchDog.getInstance().register(m_oWatchDogMonitor);

            /* set socket connection timeout */
            m_oSocket.setSoTimeout(m_iSOCKET_TIMEOUT);

            /* Create input and output streams to socket */
            oOutputStream = m_oSocket.getOutputStream();
            // Requests are read as text lines, while replies and files go out on the raw output
            // stream.
            oInputStreamReader = new InputStreamReader(m_oSocket.getInputStream());
            oInputStream = new BufferedReader(oInputStreamReader);

            // The alive flag is only checked between requests, so shutdown takes effect after the
            // current read returns or times out.
            while (m_bAlive) {
                try {
                    /* clear watch dog monitor */
                    m_oWatchDogMonitor.clear();

                    /* read input to process */
                    if ((sInputLine = oInputStream.readLine()) != null) {
                        if (m_oLogger != null) {
                            m_oLogger.LogDebug(">> " + sInputLine);
                        }
                        // BYE closes the connection without any reply.
                        if (sInputLine.equalsIgnoreCase("BYE")) {
                            m_bAlive = false;
                        }
                        else {
                            /* process input and return */
                            Properties oInputLineProperties = Converters.stringToProperties(sInputLine);
                            // HOST is overwritten with the peer address, so a device cannot set it
                            // itself.
                            oInputLineProperties.setProperty("HOST", m_sHostAddress);
                            sOutputLine = processInput(oInputLineProperties);

                            // The marker is nine characters long, so substring(9) leaves the
                            // absolute path chosen by processInput.
                            if (sOutputLine.startsWith("DOWNLOAD:")) {
                                /* sending file, print with header */
                                File oFileToDownload = new File(sOutputLine.substring(9));

                                /* open the file and send it back */
                                FileInputStream oStreamToDownload = new FileInputStream(oFileToDownload);
                                // A file that cannot be opened throws before any header is sent;
                                // the generic catch below logs it and the device gets no reply.
                                int iFileLength = (int) oFileToDownload.length();
                                if (m_oLogger != null) {
                                    m_oLogger.LogDebug("|| length of the file is " + iFileLength);
                                }

                                /* initialize and send the size */
                                byte[] byHeader = new byte[4];
                                // The length goes out least significant byte first: 5000 = 0x1388
                                // is sent as 0x88, 0x13, 0x00, 0x00.
                                int iFileLengthInByte = iFileLength;
                                for (int i = 0; i < 4; i++) {
                                    byHeader[i] = (byte) (iFileLengthInByte & 0xff);
                                    iFileLengthInByte = iFileLengthInByte >> 8;
                                }

                                oOutputStream.write(byHeader);
                                oOutputStream.flush();

                                /* create a static buffer to transfer the file */
                                byte[] byData = new byte[m_iBUFFER_SIZE];
                                int iDataToSend = 0;

                                // The file is sent in chunks of at most 2048 bytes: a 5000-byte
                                // file goes out as 2048, 2048 and 904.
                                for (int iOffset = 0; iOffset < iFileLength; iOffset += iDataToSend) {
                                    /* check if we should send the whole buffer or not */
                                    /* read in the data */
                                    iDataToSend = iFileLength - iOffset;
                                    if (iDataToSend > m_iBUFFER_SIZE) {
                                        iDataToSend = m_iBUFFER_SIZE;
                                    }
                                    if (m_oLogger != null) {
                                        m_oLogger.LogDebug("|| length of the file buf is " + iDataToSend);
                                    }

                                    oStreamToDownload.read(byData, 0, iDataToSend);

                                    /* send it out */
                                    if (m_oLogger != null) {
                                        m_oLogger.LogDebug("<< writing " + iDataToSend + " of " + oFileToDownload
                                                + ", File Length=" + iFileLength + " - offset=" + iOffset);
                                    }
                                    oOutputStream.write(byData, 0, iDataToSend);
                                    oOutputStream.flush();

                                    if (m_oLogger != null) {
                                        m_oLogger.LogDebug("|| written " + iDataToSend + " of " + oFileToDownload);
                                    }
                                }

                                try {
                                    if (oStreamToDownload != null) {
                                        oStreamToDownload.close();
                                    }
                                    oStreamToDownload = null;
                                }
                                catch (Throwable t) {
                                    if (m_oLogger != null) {
                                        m_oLogger.LogThrown("Error during oStreamToDownload.close() ", t);
                                    }
                                    else {
                                        t.printStackTrace();
                                    }
                                }
                            }
                            else {
                                /* no file to send, just write string back */
                                if (m_oLogger != null) {
                                    m_oLogger.LogDebug("<< " + sOutputLine);
                                }
                                // Text replies end with CR LF and are encoded as UTF-8.
                                oOutputStream.write((sOutputLine + "\r\n").getBytes("UTF-8"));
                                oOutputStream.flush();
                            }
                        }
                    }
                    else {
                        // A null line means the peer closed its side, which ends the session.
                        m_bAlive = false;
                    }
                }
                catch (SocketException eSocket) {
                    // Socket errors end the session rather than being retried.
                    m_bAlive = false;
                }
                catch (SocketTimeoutException eSocketTimeout) {
                    // SocketTimeoutException is not a SocketException, so this separate catch is
                    // needed: 60 seconds without a line ends the session.
                    m_bAlive = false;
                }
                catch (Throwable eLoop) {
                    // Other errors are logged and the loop goes on to the next request.
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error accepting socket connection : ", eLoop);
                    }
                    else {
                        eLoop.printStackTrace();
                    }
                }
                finally {
                    // A short pause between requests; an interrupt here throws out of the loop
                    // into the outer catch and the cleanup below.
                    sleep(100);
                }
            }
        }
        catch (Throwable eRun) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error on name server socket run-time : ", eRun);
            }
            else {
                eRun.printStackTrace();
            }
        }
        finally {
            // Reader, stream and socket are closed in that order, each in its own try so one
            // failure does not skip the rest.
            try {
                if (oInputStream != null) {
                    oInputStream.close();
                }
                oInputStream = null;
            }
            catch (Throwable t) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during oInputStream.close() ", t);
                }
                else {
                    t.printStackTrace();
                }
            }

            try {
                if (oInputStreamReader != null) {
                    oInputStreamReader.close();
                }
                oInputStreamReader = null;
            }
            catch (Throwable t) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during oInputStreamReader.close() ", t);
                }
                else {
                    t.printStackTrace();
                }
            }

            try {
                if (oOutputStream != null) {
                    oOutputStream.close();
                }
                oOutputStream = null;
            }
            catch (Throwable t) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during oOutputStream.close() ", t);
                }
                else {
                    t.printStackTrace();
                }
            }

            try {
                if (m_oSocket != null) {
                    m_oSocket.close();
                }
                m_oSocket = null;
            }
            catch (Throwable t) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during m_oSocket.close() ", t);
                }
                else {
                    t.printStackTrace();
                }
            }

            if (m_oLogger != null) {
                m_oLogger.LogInfo("Tini name server socket stopped");
            }

            /* unregister from watch dog */
            WatchDog.getInstance().unregister(m_oWatchDogMonitor);
            // The monitor is unregistered before being dropped, so the watch dog no longer tracks
            // this finished thread.
            m_oWatchDogMonitor = null;

            // Cleared last, so shutdown only sees the thread as stopped after every resource is
            // released.
            m_bRunning = false;
        }
    }

    /**
     * shutdown
     * 
     * Halts thread in a safe shutdown procedure.
     * Waits a max of 2 seconds for thread to terminate,
     * then stops waiting.
     */
    public void shutdown() {
        // Must be called from another thread; it only signals run and waits, it does not close the
        // socket.
        try {
            if (m_oLogger != null) {
                m_oLogger.LogInfo("Stopping name server socket");
            }

            long lDisableTime;
            long lCurrentTime;

            /* let the thread know we want it to die */
            m_bAlive = false;

            /* get the current time to calculate our timeout */
            lDisableTime = System.currentTimeMillis();

            /* wait until the thread dies, times out, or encounters an error */
            while (m_bRunning) {
                lCurrentTime = System.currentTimeMillis();
                // Stops waiting after 2000 ms, or at once if the clock has gone backwards since
                // the start.
                if ((lDisableTime > lCurrentTime) || ((lCurrentTime - lDisableTime) >= 2000)) {
                    break;
                }
                // Polls every 500 ms, so the loop sleeps at most four times before giving up.
                sleep(500);
            }

            // run checks the logger for null before logging, so a thread still running after this
            // logs nothing more.
            m_oLogger = null;
        }
        catch (Throwable e) {
            /* we are shutting down so we don't care */
        }
    }
}
