package com.torbevex.nos2;

import com.torbevex.nos2.WI.WinIDExporterThread;
import com.torbevex.nos2.core.CMDSessionManager;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.DeviceSessionManager;
import com.torbevex.nos2.core.DiscoveryManager;
import com.torbevex.nos2.core.MessageHandler;
import com.torbevex.nos2.core.TRNSessionManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2DriverConfiguration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.xml.FPWRequest;
import com.torbevex.nos2.core.xml.GestXMLHandler;
import com.torbevex.nos2.core.xml.XMLHandler;
import com.torbevex.nos2.core.xml.WebXMLHandler;
import com.torbevex.nos2.core.xml.ZoomerXMLHandler;
import com.torbevex.nos2.core.zoomer.ZoomerHandler;
import com.torbevex.nos2.io.import_interface.ImportInterface;
import com.torbevex.nos2.ipc.IPCClient;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.query.QueryFileEncrypt;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.reloader.EventReloader;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.scheduler.TimerHandler;
import com.torbevex.nos2.updater.Updater;
import com.torbevex.nos2.util.Logger;

import Key.Ki;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import Key.Ki;

/**
 * Test helper: the server's parts created as NOS2Server.execute() creates them after its licence check
 * (which the licence stand-ins always refuse), with the same arguments and in the same order, on a copy
 * of the sample home in target/nos2-home prepared as the README's setup step does.
 * The database is the one sql/setup-db.sh makes.
 */
public final class ServerParts
{
	public static final File HOME = new File("target/nos2-home");
	/** the tests' SMTP server: GreenMail on its test port (ServerSetupTest.SMTP) */
	public static final int SMTP_PORT = 3025;
	// the server module's folder (sample home, sql/): this one, or ../005_nos2 for a web app's tests
	private static final File SOURCE = new File(new File("sql").isDirectory() ? "." : "../005_nos2");

	private static Logger m_oLogger;
	private static DatabaseManager m_oDatabaseManager;
	private static Ki m_oKeyManager;
	private static DeviceSessionManager m_oDeviceSessionManager;
	private static Updater m_oUpdater;
	private static MailManager m_oMailManager;
	private static TimerHandler m_oTimerHandler;
	private static XMLHandler m_oXMLHandler;
	private static WebXMLHandler m_oWebXMLHandler;
	private static GestXMLHandler m_oGestXMLHandler;
	private static ZoomerHandler m_oZoomerHandler;
	private static TRNSessionManager m_oTRNSessionManager;
	private static DiscoveryManager m_oDiscoveryManager;
	private static IPCClient m_oIPCClient;
	private static Logger m_oCellServerLogger;
	private static CMDSessionManager m_oCMDSessionManager;
	private static MessageHandler m_oMessageHandler;
	private static EventReloader m_oEventReloader;
	private static ImportInterface m_oImportInterface;

	private ServerParts()
	{
	}

	/**
	 * The home, the configurations and the query catalogues, once for all the tests.
	 * @return the server logger (HOME/log/NOS2.log)
	 */
	public static synchronized Logger start() throws Exception
	{
		if (m_oLogger == null)
		{
			// README setup step: a writable copy of the sample home, the encrypted query catalogues
			copyFolder(new File(SOURCE, "home").toPath(), HOME.toPath());
			if (System.getenv("NOS2_DB") != null) // another database of setup-db.sh, for tests run side by side
				Files.writeString(Path.of(HOME.getPath(), "config", "config.prop"), "\ndb_name=" + System.getenv("NOS2_DB") + "\n",
						StandardOpenOption.APPEND);
			Files.writeString(Path.of(HOME.getPath(), "config", "mail_config.prop"), "\nmail.smtp.port=" + SMTP_PORT + "\n",
					StandardOpenOption.APPEND);
			// the FPPro folders of driver_config.prop (mat files, the XML folder, the job files), under this home
			Files.writeString(Path.of(HOME.getPath(), "config", "driver_config.prop"), "\nFPProDotMatrixMatFolder="
					+ HOME.getAbsolutePath() + File.separator + "FPProMat\nFPProDotMatrixXmlFolder=" + HOME.getAbsolutePath()
					+ File.separator + "FPPro\nFPProJobFolder=" + HOME.getAbsolutePath() + File.separator + "FPPro" + File.separator
					+ "jobs\n", StandardOpenOption.APPEND);
			QueryFileEncrypt.main(new String[] { HOME + "/config/core_query.prop", SOURCE + "/sql/core_query.prop",
					SOURCE + "/src/test/resources/com/torbevex/nos2/test_query.prop" });
			QueryFileEncrypt.main(new String[] { HOME + "/config/xml_query.prop", SOURCE + "/sql/xml_query.prop" });

			// NOS2.main
			new File(HOME, "log").mkdirs();
			Logger oLogger = new Logger(HOME + File.separator + "log" + File.separator + "NOS2.log");

			// NOS2Server.execute()
			NOS2Configuration oConfiguration = NOS2Configuration.getInstance(oLogger);
			String sFileName = HOME + File.separator + "config" + File.separator + "config.prop";
			if (!oConfiguration.load(sFileName))
				throw new IllegalStateException("Unable to load " + sFileName);
			oConfiguration.save(sFileName);
			// ... licence check ...
			oConfiguration.createFolders();
			WatchDog.getInstance(oLogger).start();

			NOS2MailConfiguration oMailConfiguration = NOS2MailConfiguration.getInstance(oLogger);
			sFileName = HOME + File.separator + "config" + File.separator + "mail_config.prop";
			if (!oMailConfiguration.load(sFileName))
				throw new IllegalStateException("Unable to load " + sFileName);
			oMailConfiguration.save(sFileName);

			NOS2DriverConfiguration oDriverConfiguration = NOS2DriverConfiguration.getInstance(oLogger);
			sFileName = HOME + File.separator + "config" + File.separator + "driver_config.prop";
			if (oDriverConfiguration.load(sFileName))
				oDriverConfiguration.save(sFileName);

			CoreQueryProperties.getInstance(oLogger);
			XMLQueryProperties.getInstance(oLogger);
			Logger.SetVerbose(oConfiguration.isDebugMode());
			m_oLogger = oLogger;
		}
		return m_oLogger;
	}

	/** Runs SQL statements on the test database. */
	public static void sql(String... asStatements) throws Exception
	{
		DatabaseManager oDatabaseManager = databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			for (String sStatement : asStatements)
				oConnection.createStatement().execute(sStatement);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	/** The first column of the first row of a query on the test database, or null. */
	public static String value(String sQuery) throws Exception
	{
		DatabaseManager oDatabaseManager = databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			ResultSet oResultSet = oConnection.createStatement().executeQuery(sQuery);
			return oResultSet.next() ? oResultSet.getString(1) : null;
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	/**
	 * The database manager, initialised as execute() does it.
	 */
	public static synchronized DatabaseManager databaseManager() throws Exception
	{
		if (m_oDatabaseManager == null)
		{
			DatabaseManager oDatabaseManager = new DatabaseManager(start());
			if (!oDatabaseManager.init())
				throw new IllegalStateException("Unable to init database manager: run 005_nos2/sql/setup-db.sh");
			m_oDatabaseManager = oDatabaseManager;
		}
		return m_oDatabaseManager;
	}

	/**
	 * The cell server logger that NOS2.main hands to the server (HOME/log/CellServer.log).
	 */
	public static synchronized Logger cellServerLogger() throws Exception
	{
		if (m_oCellServerLogger == null)
		{
			start();
			m_oCellServerLogger = new Logger(HOME + File.separator + "log" + File.separator + "CellServer.log");
		}
		return m_oCellServerLogger;
	}

	/**
	 * The command console on cmd_port, started as execute() does.
	 */
	public static synchronized CMDSessionManager cmdSessionManager() throws Exception
	{
		if (m_oCMDSessionManager == null)
		{
			CMDSessionManager oCMDSessionManager = new CMDSessionManager(start());
			if (oCMDSessionManager.init()) // else (cmd_port busy) it is logged, and the server goes on without it
				oCMDSessionManager.start();
			m_oCMDSessionManager = oCMDSessionManager;
		}
		return m_oCMDSessionManager;
	}

	/**
	 * The key manager (the licence stand-in), as execute() makes it.
	 */
	public static synchronized Ki keyManager()
	{
		if (m_oKeyManager == null)
			m_oKeyManager = new Ki();
		return m_oKeyManager;
	}

	/**
	 * The device gateway on UDP 9005, handed to the command console and started as execute() does
	 * (also the command console on cmd_port).
	 */
	public static synchronized DeviceSessionManager deviceSessionManager() throws Exception
	{
		if (m_oDeviceSessionManager == null)
		{
			CMDSessionManager oCMDSessionManager = cmdSessionManager();
			DeviceSessionManager oDeviceSessionManager = new DeviceSessionManager(keyManager(), databaseManager(),
					oCMDSessionManager, start(), cellServerLogger());
			if (oDeviceSessionManager.init()) // else (UDP 9005 busy) it is logged, and no device can log in
			{
				oCMDSessionManager.setDeviceSessionManager(oDeviceSessionManager);
				oDeviceSessionManager.start();
			}
			m_oDeviceSessionManager = oDeviceSessionManager;
		}
		return m_oDeviceSessionManager;
	}

	/**
	 * The updater with its IPC server (ipc_port), and the server's IPC client setting the variables, as
	 * execute() does it (once: the port stays bound). LICENSE is blank: the licence check gave no key.
	 */
	public static synchronized Updater updater() throws Exception
	{
		if (m_oUpdater == null)
		{
			Logger oLogger = start();
			Updater oUpdater = new Updater(oLogger);
			oUpdater.init();
			// kept, as the server keeps it: the variables it set last as long as its connection
			m_oIPCClient = new IPCClient("localhost", NOS2Configuration.getInstance().getIpcPort(), oLogger);
			m_oIPCClient.setVariable(Updater.m_sLICENSE, "");
			m_oIPCClient.setVariable(Updater.m_sVERSION, "04-00-02"); // NOS2Server.VERSION
			m_oIPCClient.setVariable(Updater.m_sCONNECTION_ENABLE, "TRUE");
			m_oIPCClient.setVariable(Updater.m_sCHECK_FS_ENABLE, "TRUE");
			m_oUpdater = oUpdater;
		}
		return m_oUpdater;
	}

	/**
	 * The name server (TRN port), started as execute() does it (once: its port stays bound).
	 */
	public static synchronized TRNSessionManager trnSessionManager() throws Exception
	{
		if (m_oTRNSessionManager == null)
		{
			TRNSessionManager oTRNSessionManager = new TRNSessionManager(HOME.getPath(), databaseManager(), start());
			oTRNSessionManager.start();
			m_oTRNSessionManager = oTRNSessionManager;
		}
		return m_oTRNSessionManager;
	}

	/**
	 * The event reloader (ReloadFolder), started as execute() does it, on the server's MessageHandler.
	 */
	public static synchronized EventReloader eventReloader() throws Exception
	{
		if (m_oEventReloader == null)
		{
			EventReloader oEventReloader = new EventReloader(messageHandler(), start(), HOME.getPath());
			oEventReloader.start();
			m_oEventReloader = oEventReloader;
		}
		return m_oEventReloader;
	}

	/**
	 * The LAN discovery manager, started as execute() does it (once: its UDP port stays bound).
	 */
	public static synchronized DiscoveryManager discoveryManager() throws Exception
	{
		if (m_oDiscoveryManager == null)
		{
			m_oDiscoveryManager = new DiscoveryManager(start());
			m_oDiscoveryManager.start();
		}
		return m_oDiscoveryManager;
	}

	/**
	 * The mail manager, as execute() creates and loads it (HOME/email, the SMTP host of mail_config.prop).
	 */
	public static synchronized MailManager mailManager() throws Exception
	{
		if (m_oMailManager == null)
		{
			MailManager oMailManager = new MailManager(HOME.getPath(), start());
			oMailManager.setSmtpHost(NOS2MailConfiguration.getInstance().getMailSmtpHost());
			oMailManager.load();
			m_oMailManager = oMailManager;
		}
		return m_oMailManager;
	}

	/**
	 * The timer handler of the scheduled reports, as execute() creates it.
	 */
	public static synchronized TimerHandler timerHandler() throws Exception
	{
		if (m_oTimerHandler == null)
			m_oTimerHandler = new TimerHandler(databaseManager(), mailManager(), start());
		return m_oTimerHandler;
	}

	/**
	 * The file interface (InFolder -> OutFolder), created and started as execute() does (its class loader is null there too).
	 */
	public static synchronized XMLHandler xmlHandler() throws Exception
	{
		if (m_oXMLHandler == null)
		{
			XMLHandler oXMLHandler = new XMLHandler(databaseManager(), deviceSessionManager(), mailManager(), null, timerHandler(), keyManager(),
					start());
			oXMLHandler.start();
			m_oXMLHandler = oXMLHandler;
		}
		return m_oXMLHandler;
	}

	/**
	 * A file dropped into InFolder as a client does it (written aside, then moved in), and the answer of the same
	 * name that the server writes into OutFolder (taken away), or null when none came within the time.
	 */
	public static String request(String sFileName, String sText, long lTimeout) throws Exception
	{
		return request(sFileName, sText, sFileName, lTimeout);
	}

	/**
	 * The same, for an answer of another name (a converted file is answered as NAME.xml).
	 */
	public static String request(String sFileName, String sText, String sAnswerName, long lTimeout) throws Exception
	{
		NOS2Configuration oConfiguration = NOS2Configuration.getInstance(start());
		Path oAnswer = Path.of(oConfiguration.getOutFolder(), sAnswerName);
		Files.deleteIfExists(oAnswer);
		Path oDraft = Path.of(HOME.getPath(), sFileName);
		Files.writeString(oDraft, sText);
		Files.move(oDraft, Path.of(oConfiguration.getInFolder(), sFileName), StandardCopyOption.ATOMIC_MOVE);
		for (long lEnd = System.currentTimeMillis() + lTimeout; System.currentTimeMillis() < lEnd; Thread.sleep(200))
		{
			if (Files.exists(oAnswer))
			{
				String sAnswer = Files.readString(oAnswer);
				Files.delete(oAnswer);
				return sAnswer;
			}
		}
		return null;
	}

	/**
	 * The FPW read, which XMLHandler hands to FPWRequest only past its DRIVER module check (the HASP
	 * stand-in refuses it): the request parsed as XMLHandler parses it and handed to FPWRequest as XMLHandler
	 * creates it; the answer of the same name that it writes into OutFolder (taken away).
	 */
	public static String fpwRequest(String sFileName, String sText) throws Exception
	{
		NOS2Configuration oConfiguration = NOS2Configuration.getInstance(start());
		SAXBuilder oSAXBuilder = new SAXBuilder();
		oSAXBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		oSAXBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		oSAXBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document oDocument = oSAXBuilder.build(new StringReader(sText));
		new FPWRequest(new Logger("XMLHandler", start()), oConfiguration.getOutFolder(), databaseManager(), XMLQueryProperties.getInstance())
				.handleRequest(oDocument, sFileName);
		Path oAnswer = Path.of(oConfiguration.getOutFolder(), sFileName);
		String sAnswer = Files.readString(oAnswer);
		Files.delete(oAnswer);
		return sAnswer;
	}

	/**
	 * The web request service, created and started as execute() does: it answers the request
	 * files in WebInFolder with files of the same name in WebOutFolder.
	 */
	public static synchronized WebXMLHandler webXMLHandler() throws Exception
	{
		if (m_oWebXMLHandler == null)
		{
			WebXMLHandler oWebXMLHandler = new WebXMLHandler(databaseManager(), deviceSessionManager(), mailManager(), null,
					timerHandler(), keyManager(), start(), updater());
			oWebXMLHandler.start();
			m_oWebXMLHandler = oWebXMLHandler;
		}
		return m_oWebXMLHandler;
	}

	/**
	 * Stops the web request service (the next webXMLHandler() starts another), so that the web apps'
	 * requests stay unanswered.
	 */
	public static synchronized void stopWebXMLHandler()
	{
		if (m_oWebXMLHandler != null)
			m_oWebXMLHandler.shutdown();
		m_oWebXMLHandler = null;
	}

	/**
	 * Drops a request into WebInFolder as a web app does (file name NAME.xml) and waits for the answer
	 * of the same name in WebOutFolder (the web request service must be running): its root element.
	 */
	public static Element webRequest(String sName, String sRequest) throws Exception
	{
		return webAnswer(Path.of(NOS2Configuration.getInstance().getWebInFolder()), sName, sRequest);
	}

	/**
	 * The request dropped into a folder (file name NAME.xml), and the root of the answer of that name in WebOutFolder.
	 */
	private static Element webAnswer(Path oInFolder, String sName, String sRequest) throws Exception
	{
		File oRequestFile = new File(HOME, sName + ".xml");
		Files.writeString(oRequestFile.toPath(), sRequest);
		Files.move(oRequestFile.toPath(), oInFolder.resolve(sName + ".xml"));
		File oAnswerFile = new File(NOS2Configuration.getInstance().getWebOutFolder(), sName + ".xml");
		for (int i = 0; i < 300 && !oAnswerFile.exists(); i++)
			Thread.sleep(100);
		Element oAnswer = new SAXBuilder().build(oAnswerFile).getRootElement();
		oAnswerFile.delete();
		return oAnswer;
	}

	/**
	 * The FP Gest channel, created and started as execute() does: it answers the request files in
	 * HOME/message/FPGEST with files of the same name in WebOutFolder.
	 */
	public static synchronized GestXMLHandler gestXMLHandler() throws Exception
	{
		if (m_oGestXMLHandler == null)
		{
			GestXMLHandler oGestXMLHandler = new GestXMLHandler(databaseManager(), deviceSessionManager(), mailManager(), null,
					timerHandler(), keyManager(), start(), updater());
			oGestXMLHandler.start();
			m_oGestXMLHandler = oGestXMLHandler;
		}
		return m_oGestXMLHandler;
	}

	/**
	 * Drops a request into HOME/message/FPGEST as FP Gest does (file name NAME.xml) and waits for the answer
	 * of the same name in WebOutFolder (the FP Gest channel must be running): its root element.
	 */
	public static Element gestRequest(String sName, String sRequest) throws Exception
	{
		return webAnswer(Path.of(HOME.getPath(), "message", "FPGEST"), sName, sRequest);
	}

	/**
	 * The Zoomer plant view, created and started as execute() does when the ZOOMER module is active:
	 * ZoomerHandler polls the workstations, ZoomerXMLHandler answers ZoomerInFolder in ZoomerOutFolder.
	 */
	public static synchronized ZoomerHandler zoomerHandler() throws Exception
	{
		if (m_oZoomerHandler == null)
		{
			ZoomerHandler oZoomerHandler = new ZoomerHandler(databaseManager(), deviceSessionManager(), start(), keyManager());
			oZoomerHandler.start();
			new ZoomerXMLHandler(databaseManager(), deviceSessionManager(), mailManager(), oZoomerHandler, null, timerHandler(), keyManager(),
					start()).start();
			m_oZoomerHandler = oZoomerHandler;
		}
		return m_oZoomerHandler;
	}

	/**
	 * The FPPro folder import (XMLThread) and the socket job import (TCP 9006), created as execute() does (once: the
	 * port stays bound).
	 */
	public static synchronized ImportInterface importInterface() throws Exception
	{
		if (m_oImportInterface == null)
			m_oImportInterface = new ImportInterface(start(), mailManager());
		return m_oImportInterface;
	}

	/**
	 * The WinID exporter, created and started as execute() does it.
	 */
	public static WinIDExporterThread winIDExporterThread() throws Exception
	{
		WinIDExporterThread oWinIDExporterThread = new WinIDExporterThread(databaseManager(), start(), keyManager());
		oWinIDExporterThread.start();
		return oWinIDExporterThread;
	}

	/**
	 * The server's MessageHandler, started as execute() does: it handles the stored device messages.
	 */
	public static synchronized MessageHandler messageHandler() throws Exception
	{
		if (m_oMessageHandler == null)
		{
			MessageHandler oMessageHandler = new MessageHandler(databaseManager(), mailManager(), keyManager(), start(),
					cellServerLogger());
			oMessageHandler.start();
			m_oMessageHandler = oMessageHandler;
		}
		return m_oMessageHandler;
	}

	/**
	 * Stops the server's MessageHandler (the next messageHandler() starts another), so that the device
	 * messages that later tests store stay in the table.
	 */
	public static synchronized void stopMessageHandler()
	{
		if (m_oMessageHandler != null)
			m_oMessageHandler.shutdown();
		m_oMessageHandler = null;
	}

	/**
	 * Plays a device logging in to the device gateway: {COMMAND=LOGIN,NAME=..,TYPE=..,VERSION=..,PORT=..}.
	 * @return the device's socket, connected to its session port once the gateway answered {COMMAND=OK,PORT=..}
	 */
	public static DatagramSocket loginDevice(String sName, String sType, int iVersion) throws Exception
	{
		deviceSessionManager();
		DatagramSocket oSocket = new DatagramSocket();
		oSocket.setSoTimeout(10000);
		oSocket.connect(InetAddress.getLoopbackAddress(), DeviceSessionManager.m_iLOGIN_PORT);
		String sReply = deviceRequest(oSocket, "{COMMAND=LOGIN,NAME=" + sName + ",TYPE=" + sType + ",VERSION=" + iVersion
				+ ",PORT=" + oSocket.getLocalPort() + "}");
		if (!sReply.startsWith("{COMMAND=OK,PORT="))
			throw new IllegalStateException("Login refused: " + sReply);
		oSocket.disconnect();
		oSocket.connect(InetAddress.getLoopbackAddress(), Integer.parseInt(sReply.substring(17, sReply.indexOf('}'))));
		return oSocket;
	}

	/**
	 * Sends one datagram of a version-1 device (text) and waits for the server's answer.
	 * @return the answer's text
	 */
	public static String deviceRequest(DatagramSocket oSocket, String sMessage) throws Exception
	{
		oSocket.send(new DatagramPacket(sMessage.getBytes(), sMessage.length()));
		DatagramPacket oPacket = new DatagramPacket(new byte[2104], 2104);
		oSocket.receive(oPacket);
		return new String(oPacket.getData(), 0, oPacket.getLength());
	}

	/**
	 * Copies a folder over a fresh target (the README's copy of the sample home).
	 */
	public static void copyFolder(Path oSource, Path oTarget) throws Exception
	{
		if (Files.exists(oTarget))
		{
			try (Stream<Path> oOld = Files.walk(oTarget))
			{
				oOld.sorted(Comparator.reverseOrder()).forEach(oPath -> oPath.toFile().delete());
			}
		}
		try (Stream<Path> oFiles = Files.walk(oSource))
		{
			for (Path oPath : (Iterable<Path>) oFiles::iterator)
			{
				Files.copy(oPath, oTarget.resolve(oSource.relativize(oPath)), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
