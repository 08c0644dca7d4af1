package com.torbevex.nos2.CE;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.core.xml.XMLUtilities;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.DLFile;
import com.torbevex.nos2.util.Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Creates the documents of a job, or of an incoming materials delivery note (DDT), with DotMatrix.<br>
 * Job: the job ticket, the spec of each item and, with the CE module, its CE label; one spec and
 * one label for each serial number of the item, named after it (or after label + item label + _ + item id).<br>
 * DDT: the list of the FPC of the delivery note.<br>
 * Each document is a request written to the DotMatrix xml folder (root = document type,
 * pdf="create", dest_path under DOTMATRIX_PDF_DIR\pdf, dest_fname); DotMatrix renders it in
 * tickets\job\[id]_tmp (tickets\ddt\[id]_tmp), which becomes tickets\job\[id] once it holds
 * every pdf. On error, or when the pdfs do not come in time, [id]_error is created instead.
 */
public class DocumentsCreator extends Thread
{
	/**
	 * Below the callers' 60 secs, so the result folder is in place before they stop waiting.
	 */
	private static final long		m_lRENDER_TIMEOUT	= 50000;	// the callers wait 60 secs

	private String					m_sThreadName		= "DocumentsCreator";
	private Logger					m_oLogger;
	private DatabaseManager			m_oDatabaseManager;
	private CoreQueryProperties		m_oSqlProperties;
	private XMLQueryProperties		m_oXMLSqlProperties;
	private XMLUtilities			m_oXMLUtilities;
	private WatchDogMonitor			m_oWatchDogMonitor;

	/**
	 * run() builds the tickets folder beside this one: D\pdf\reports gives D\pdf\tickets\job\[id].
	 */
	private String					m_sPdfFolder;		// DOTMATRIX_PDF_DIR\pdf\reports
	private String					m_sDotMatrixXmlFolder;
	private boolean					m_isCEEnabled;

	private String					m_sJobId;
	private String					m_sDDTId;

	/**
	 * The constructor.
	 * @param oDatabaseManager	a reference to the database manager
	 * @param oLogger			a reference to log manager
	 * @param sPdfFolder		the DotMatrix pdf reports folder
	 * @param isCEEnabled		true to create the CE labels too
	 */
	public DocumentsCreator(DatabaseManager oDatabaseManager, Logger oLogger, String sPdfFolder, boolean isCEEnabled)
	{
		m_oLogger = new Logger(m_sThreadName, oLogger);
		m_oDatabaseManager = oDatabaseManager;
		m_oSqlProperties = CoreQueryProperties.getInstance();
		m_oXMLSqlProperties = XMLQueryProperties.getInstance();
		m_oXMLUtilities = new XMLUtilities(oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
		m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);

		m_sPdfFolder = sPdfFolder;
		m_sDotMatrixXmlFolder = NOS2Configuration.getInstance().getDotMatrixXmlFolder();
		m_isCEEnabled = isCEEnabled;

		setName(m_sThreadName);
		setPriority(NORM_PRIORITY);
		setDaemon(true);
	}

	public void setJobId(String sJobId)
	{
		// When both ids are set, the job wins: run() checks m_sJobId first.
		m_sJobId = sJobId;
	}

	public void setDDTId(String sDDTId)
	{
		m_sDDTId = sDDTId;
	}

	public void run()
	{
		// One job or DDT per thread. With neither id set, sType is "ddt" and sId is null.
		String sType = (m_sJobId != null) ? "job" : "ddt";
		String sId = (m_sJobId != null) ? m_sJobId : m_sDDTId;

		if (m_oLogger != null)
			m_oLogger.LogInfo("Creating documents of " + sType + " " + sId + "...");

		WatchDog.getInstance().register(m_oWatchDogMonitor);

		File oFolder = new File(new File(m_sPdfFolder).getParentFile(), "tickets" + File.separator + sType + File.separator + sId);
		File oTmpFolder = new File(oFolder.getPath() + "_tmp");
		// The same folder as oTmpFolder, given relative to DOTMATRIX_PDF_DIR\pdf with backslashes.
		String sDestPath = "tickets\\" + sType + "\\" + sId + "_tmp\\";

		// files left by an earlier request that timed out
		File[] oOldFiles = oTmpFolder.listFiles();
		// listFiles gives null while the folder does not exist yet. Emptying it first makes
		// countFiles count only the pdfs of this run.
		for (int i = 0; oOldFiles != null && i < oOldFiles.length; i++)
			oOldFiles[i].delete();

		// error folder left by an earlier run
		DLFile.deleteFiles(oFolder.getPath() + "_error");

		// 0 means nothing was written: the wait below is skipped and the run ends in _error.
		int iDocuments = createDocuments(sDestPath);

		// wait for DotMatrix to render every document
		long lStartTime = System.currentTimeMillis();
		// Ends once every requested pdf is there, or after m_lRENDER_TIMEOUT. The monitor is
		// cleared every 250 ms for the whole wait.
		while (iDocuments > 0 && countFiles(oTmpFolder) < iDocuments && System.currentTimeMillis() - lStartTime < m_lRENDER_TIMEOUT)
		{
			m_oWatchDogMonitor.clear();
			try
			{
				sleep(250);
			}
			catch (Exception e)
			{
			}
		}

		// documents left by an earlier run
		DLFile.deleteFiles(oFolder.getPath());

		// All three must hold. A failed rename also ends in _error, and [id]_tmp is left as it is.
		if (iDocuments > 0 && countFiles(oTmpFolder) >= iDocuments && oTmpFolder.renameTo(oFolder))
		{
			if (m_oLogger != null)
				m_oLogger.LogInfo(iDocuments + " documents of " + sType + " " + sId + " created");
		}
		else
		{
			if (m_oLogger != null)
				m_oLogger.LogError("Documents of " + sType + " " + sId + " not created");
			new File(oFolder.getPath() + "_error").mkdirs();
		}

		WatchDog.getInstance().unregister(m_oWatchDogMonitor);
		m_oWatchDogMonitor = null;
	}

	/**
	 * Writes the DotMatrix requests of the job, or DDT, documents.
	 * @return the number of documents requested, 0 on error
	 */
	private int createDocuments(String sDestPath)
	{
		int iDocuments = 0;
		Connection oConnection = null;

		// Without a connection no request is written and 0 is returned.
		if ((oConnection = m_oDatabaseManager.getConnection()) != null)
		{
			try
			{
				Element oCompanyElement = selectTable(oConnection, m_oSqlProperties.getProperty("select_company_data"), null, "company");

				if (m_sJobId != null)
				{
					iDocuments = createJobDocuments(oConnection, oCompanyElement, sDestPath);
				}
				else
				{
					Element oDDTElement = new Element("ddt").setAttribute("code", m_sDDTId);
					// The DDT id must parse as a long; a NumberFormatException is caught below and
					// gives 0.
					oDDTElement.addContent(selectTable(oConnection, m_oXMLSqlProperties.getProperty("get_fpc_x_ddt"), Long.valueOf(m_sDDTId), "fpc"));

					writeRequest("ddt", sDestPath, "ddt_" + m_sDDTId, oCompanyElement, oDDTElement);
					iDocuments = 1;
				}
			}
			catch (Exception e)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error creating documents ", e);
				else
					e.printStackTrace();
				// Requests written before the failure may still be rendered, but run() treats 0 as
				// an error and creates _error.
				iDocuments = 0;
			}
			finally
			{
				try
				{
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					else
						e.printStackTrace();
				}
			}
		}

		return iDocuments;
	}

	/**
	 * Writes the DotMatrix requests of the job documents: the job ticket, then for each
	 * serial number of each item (or for the item) its spec and, with CE, its CE label.
	 * @return the number of documents requested
	 */
	private int createJobDocuments(Connection oConnection, Element oCompanyElement, String sDestPath) throws Exception
	{
		int iDocuments = 0;
		// The job id is bound as a string; every row of the result is one item of the job ticket.
		Element oItemsElement = selectTable(oConnection, m_oXMLSqlProperties.getProperty("select_job_items"), m_sJobId, "items");

		Element oJobElement = new Element("job").setAttribute("code", m_sJobId);
		oJobElement.addContent(oItemsElement);

		writeRequest("job_ticket", sDestPath, m_sJobId + "_ticket", oCompanyElement, oJobElement);
		iDocuments++;

		Iterator oItems = oItemsElement.getChildren().iterator();
		while (oItems.hasNext())
		{
			Element oItemElement = (Element) oItems.next();

			// one document for each serial number, else one for the item (items of one label apart by their id)
			Element oSerialsElement = selectTable(oConnection, m_oSqlProperties.getProperty("select_serial_number_by_item_id"),
					Long.valueOf(oItemElement.getAttributeValue("ID")), "serials");
			// Example: LABEL 3 and ID 17 give "label3_17", so the spec file is
			// spec_[job]_label3_17.pdf.
			if (oSerialsElement.getChildren().isEmpty())
				oSerialsElement.addContent(new Element("row").setAttribute("SERIAL_NUMBER_ID", "label" + oItemElement.getAttributeValue("LABEL")
						+ "_" + oItemElement.getAttributeValue("ID")));

			Iterator oSerials = oSerialsElement.getChildren().iterator();
			while (oSerials.hasNext())
			{
				String sItemId = ((Element) oSerials.next()).getAttributeValue("SERIAL_NUMBER_ID");
				// JDOM lets an element have one parent only. The clone is detached from the items
				// of the job ticket; the spec gets a further copy and the CE label takes oItem
				// itself.
				Element oItem = ((Element) oItemElement.clone()).setName("item").setAttribute("code", sItemId);

				writeRequest("spec", sDestPath, "spec_" + m_sJobId + "_" + sItemId, oCompanyElement, (Element) oItem.clone());
				// Each request adds exactly one to the count, since run() waits for that many
				// pdfs.
				iDocuments++;

				if (m_isCEEnabled)
				{
					writeRequest("ce_label", sDestPath, m_sJobId + "_ce_" + sItemId, oCompanyElement, oItem);
					iDocuments++;
				}
			}
		}

		return iDocuments;
	}

	/**
	 * Runs a query with at most one parameter.
	 * @return an element named sName holding one "row" element for each record
	 */
	private Element selectTable(Connection oConnection, String sSqlQuery, Object oParam, String sName) throws Exception
	{
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		try
		{
			oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
			// A null oParam runs the query with no parameter bound.
			if (oParam != null)
				oPreparedStatement.setObject(1, oParam);
			oResultSet = oPreparedStatement.executeQuery();

			Element oTableElement = m_oXMLUtilities.TableToDocument(oResultSet, sName, "row");
			// Never returns null: an empty element stands in, so the callers can always walk its
			// children.
			return (oTableElement != null) ? oTableElement.setName(sName) : new Element(sName);
		}
		finally
		{
			if (oResultSet != null)
				oResultSet.close();
			if (oPreparedStatement != null)
				oPreparedStatement.close();
		}
	}

	/**
	 * Writes a DotMatrix request creating sFileName.pdf in sDestPath.
	 */
	private void writeRequest(String sDocumentType, String sDestPath, String sFileName, Element oCompanyElement, Element oDataElement) throws Exception
	{
		Element oRootElement = new Element(sDocumentType);
		oRootElement.setAttribute("pdf", "create");
		oRootElement.setAttribute("dest_path", sDestPath);
		oRootElement.setAttribute("dest_fname", sFileName + ".pdf");
		// Cloned for each request, as the one company element cannot have several parents.
		oRootElement.addContent((Element) oCompanyElement.clone());
		oRootElement.addContent(oDataElement);

		// The xml request and its pdf share the base name sFileName.
		if (!m_oXMLUtilities.makeResponse(new Document(oRootElement), sFileName + ".xml", m_sDotMatrixXmlFolder))
			throw new Exception("Unable to write " + sFileName + ".xml");
	}

	private int countFiles(File oFolder)
	{
		// finished pdfs only: DotMatrix writes each one as .pdf_ first
		File[] oFiles = oFolder.listFiles((oDir, sName) -> sName.endsWith(".pdf"));
		// A missing folder counts as 0.
		return (oFiles != null) ? oFiles.length : 0;
	}
}
