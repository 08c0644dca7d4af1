package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/**
 * Report requests (NOS2_REPORT_REQUEST) dropped into WebInFolder, answered by ReportRequest, which
 * WebXMLHandler starts for each file, into WebOutFolder (type="web") or DotMatrixXmlFolder.
 */
class ReportRequestTest
{
	private static final String m_sID = "R" + System.currentTimeMillis();

	@Test
	void genericReportRunsTheStatementsOfItsSqlRow() throws Exception
	{
		sql("insert into workstation_events (timestamp, event_date, event_time, state, duration, workstation_id) values"
				+ " (1, '2024-03-04', '08:00', 'STOP', 600, '" + m_sID + "'), (2, '2024-03-04', '09:00', 'RUN', 0, '" + m_sID + "'),"
				+ " (3, '2024-03-05', '10:00', 'STOP', 300, '" + m_sID + "'), (4, '2024-02-01', '10:00', 'STOP', 50, '" + m_sID + "')");

		Element oAnswer = report("type=\"web\" module=\"analysis\"", "workstation_stops", "week", m_sID, "2024-03-01", "", NOS2Configuration.getInstance().getWebOutFolder());

		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("create", oAnswer.getAttributeValue("pdf"));
		Element oReport = oAnswer.getChild("REPORT");
		assertEquals("workstation_stops_all", oReport.getAttributeValue("name"));
		List<?> oRows = oReport.getChildren("ROW");
		assertEquals(2, oRows.size());
		assertEquals("600", ((Element) oRows.get(0)).getChildText("DURATION"));
		assertEquals("900", oAnswer.getChild("REPORT1").getChild("ROW1").getChildText("DURATION"));
	}

	@Test
	void jobReportPackIsMovedToItsFolderOnceComplete() throws Exception
	{
		String sJobId = m_sID + "J";
		sql("insert into items (job_id, barcode, description) values ('" + sJobId + "', '" + sJobId + "-1', 'Window')");
		File oPack = new File(NOS2Configuration.getInstance().getDotMatrixXmlFolder(), sJobId + "_reportsJob");

		Element oAnswer = report("lang=\"en\" pdf=\"create\" num_pdf=\"1\"", "job_items", "day", sJobId, sJobId, sJobId, oPack.getPath(),
				"<TYPE>job</TYPE>", sJobId + "_job_items");

		assertEquals("en", oAnswer.getAttributeValue("lang"));
		assertEquals(sJobId + "-1", oAnswer.getChild("REPORT").getChild("ROW").getChildText("BARCODE"));
	}

	static Element report(String sAttributes, String sName, String sPeriod, String sParam1, String sParam2, String sParam3, String sOutFolder) throws Exception
	{
		return report(sAttributes, sName, sPeriod, sParam1, sParam2, sParam3, sOutFolder, "", "report_" + System.nanoTime());
	}

	/**
	 * Drops the request file into WebInFolder and waits for the answer of the same name in sOutFolder.
	 */
	static Element report(String sAttributes, String sName, String sPeriod, String sParam1, String sParam2, String sParam3, String sOutFolder,
			String sMore, String sFileName) throws Exception
	{
		ServerParts.webXMLHandler();
		File oIn = new File(NOS2Configuration.getInstance().getWebInFolder(), sFileName + ".xml_");
		Files.writeString(oIn.toPath(), "<NOS2_REPORT_REQUEST " + sAttributes + "><REPORT name=\"" + sName + "\">" + sMore
				+ "<PERIOD>" + sPeriod + "</PERIOD><PARAM_1>" + sParam1 + "</PARAM_1><PARAM_2>" + sParam2 + "</PARAM_2><PARAM_3>" + sParam3
				+ "</PARAM_3></REPORT></NOS2_REPORT_REQUEST>");
		oIn.renameTo(new File(oIn.getParentFile(), sFileName + ".xml"));
		File oOut = new File(sOutFolder, sFileName + ".xml");
		for (int i = 0; i < 100 && !oOut.exists(); i++)
			Thread.sleep(100);
		assertTrue(oOut.exists(), oOut + " not written");
		Element oRoot = new SAXBuilder().build(oOut).getRootElement();
		oOut.delete();
		return oRoot;
	}

	static void sql(String sSql) throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			oConnection.createStatement().execute(sSql);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
