package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.text.SimpleDateFormat;

import org.jdom.Document;

// Worker thread that processes a single report request document.
public class ReportRequest extends Thread
{
	private Logger m_oLogger;
	private String m_sOutFolderName = null;
	private DatabaseManager m_oDatabaseManager = null;
	private XMLQueryProperties m_oXMLSqlProperties = null;
	private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
	private long MILLIS4DAY = 86400000L;
	private long MILLIS4HOUR = 3600000L;
	private long MILLIS4MINUTE = 60000L;
	private long MILLIS4SECOND = 1000L;

	private String m_sThreadName;
	private boolean m_isAlive = true;
	private boolean m_isRunning = false;
	private Document m_oDocument = null;
	private String m_sFilename = null;
	private String m_sDotMatrixFolder = null;
	private String m_sWebOutFolder = null;
	private NOS2Configuration m_oNOS2Configuration;

	public ReportRequest(Logger oLogger, String sOutFolderName
	                   , DatabaseManager oDatabaseManager, XMLQueryProperties oXMLSqlProperties
	                   , Document oDocument, String sFilename, String sDotMatrixFolder)
	{
		super();

		m_sThreadName = ReportRequest.class.getSimpleName();
		super.setName(m_sThreadName);
		super.setPriority(Thread.NORM_PRIORITY);
		super.setDaemon(true);

		m_oLogger = new Logger(m_sThreadName, oLogger);
		m_sOutFolderName = sOutFolderName;

		m_oDatabaseManager = oDatabaseManager;
		m_oXMLSqlProperties = oXMLSqlProperties;
		
		m_oDocument = oDocument;
		m_sFilename = sFilename;

		m_sDotMatrixFolder = sDotMatrixFolder;
		
		m_oNOS2Configuration = NOS2Configuration.getInstance();
		m_sWebOutFolder = m_oNOS2Configuration.getWebOutFolder(); 

	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		if (m_oLogger != null) {
			m_oLogger.LogInfo("Starting " + this.getName() + "...");
		}
		
		m_isAlive = true;
		m_isRunning = true;
		while (m_isAlive)
		{
			boolean isDone = handleReportRequest();
			if (isDone) {
				shutdown();
			}
			try { sleep(250); } catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error: ", e);
				} else {
					e.printStackTrace();
				}
			}
		}
		try {
			m_isRunning = false;
		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error: ", e);
			} else {
				e.printStackTrace();
			}
		} finally {
			if (m_oLogger != null) {
				m_oLogger.LogInfo(this.getName() + " is off");
			}
		}
	}
	
	public void shutdown()
	{
		try {
			if (m_oLogger != null) {
				m_oLogger.LogInfo("Shutting down " + this.getName() + "...");
			}
			m_isAlive = false;
			long lDisableTime = System.currentTimeMillis();
			while (m_isRunning)
			{
				long lCurrentTime  = System.currentTimeMillis();
				if (lDisableTime  > lCurrentTime || lCurrentTime - lDisableTime >= 1250) {
					return;
				}
				sleep(250);
			}
		}
		catch(Throwable eExit)
		{
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error: ", eExit);
			} else {
				eExit.printStackTrace();
			}
		}
	}

}
