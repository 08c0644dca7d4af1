package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

import java.sql.Connection;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Web request service: request files dropped into WebInFolder, answered by the running
 * WebXMLHandler (started as NOS2Server.execute() starts it) with files of the same name in WebOutFolder.
 */
class WebXMLHandlerTest
{
	/**
	 * The service starts once for the whole class, before any request file is dropped.
	 */
	@BeforeAll
	static void startService() throws Exception
	{
		ServerParts.webXMLHandler();
	}

	/**
	 * The request body is wrapped in a NOS2_WEB_REQUEST root that carries the module and type. The
	 * nanoTime suffix gives every request file its own name, so an answer is never taken from an
	 * earlier run.
	 */
	private static Element ask(String sName, String sModule, String sType, String sBody) throws Exception
	{
		return ServerParts.webRequest(sName + "_" + System.nanoTime(), "<NOS2_WEB_REQUEST module=\"" + sModule + "\" type=\"" + sType
				+ "\">" + sBody + "</NOS2_WEB_REQUEST>");
	}

	@Test
	void setUpdateGetGetDataAndDeleteWorkOnTheTables() throws Exception
	{
		// The nanoTime suffixes keep the rows of each run apart, so nothing has to be cleaned up
		// before the inserts.
		String sWorkstationId = "W" + System.nanoTime(), sPhaseId = "P" + System.nanoTime();
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// The workstation row is written directly because the get query below reads its
			// DESCRIPTION from it.
			oConnection.createStatement().execute("insert into workstations (id, description, printer_name) values ('" + sWorkstationId
					+ "', 'Saw 1', 'lp1')");
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}

		Element oAnswer = ask("set", "core", "set", "<WORKSTATIONS_X_PHASES workstation_id=\"" + sWorkstationId + "\" phase_id=\"" + sPhaseId
				+ "\" position=\"2\" default_phase=\"0\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		// The row is named by both key columns as "workstation_id=...;phase_id=...", with a
		// semicolon between them.
		oAnswer = ask("update", "core", "update", "<WORKSTATIONS_X_PHASES id=\"workstation_id=" + sWorkstationId + ";phase_id=" + sPhaseId
				+ "\" position=\"7\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));

		oAnswer = ask("get", "core", "get", "<QUERY name=\"get_workstations_x_phase\"><PARAM>" + sPhaseId + "</PARAM></QUERY>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		Element oRow = oAnswer.getChild("ROW");
		assertEquals(sWorkstationId, oRow.getAttributeValue("ID"));
		assertEquals("Saw 1", oRow.getAttributeValue("DESCRIPTION"));
		assertEquals("7", oRow.getAttributeValue("POSITION"));
		assertEquals("workstation", oAnswer.getChildText("ENTITY"));

		oAnswer = ask("get_data", "core", "get_data", "<QUERY name=\"select_workstation\" id=\"" + sWorkstationId + "\"/>");
		assertEquals("lp1", oAnswer.getChild("ROW").getAttributeValue("PRINTER_NAME"));

		// The delete names only the workstation id. The get for the phase that follows must then
		// return no ROW.
		oAnswer = ask("delete", "core", "delete", "<WORKSTATIONS_X_PHASES id=\"" + sWorkstationId + "\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		oAnswer = ask("get", "core", "get", "<QUERY name=\"get_workstations_x_phase\"><PARAM>" + sPhaseId + "</PARAM></QUERY>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertNull(oAnswer.getChild("ROW"));
	}

	@Test
	void theItemListOfAJobOutsideCeGivesItsTimesAndItems() throws Exception
	{
		String sJobId = "J" + System.nanoTime();
		ServerParts.sql("insert into jobs (id, description) values ('" + sJobId + "', 'Lot A')", "insert into jobs_x_times (job_id, time_id, value)"
				+ " values ('" + sJobId + "', 'id_design', 5400000)", "insert into items (job_id, label, description) values ('" + sJobId + "', '01', 'Window')");

		Element oAnswer = ask("items", "wi", "get", "<QUERY name=\"commessa_item_list\"><PARAM>" + sJobId + "</PARAM></QUERY>");
		assertEquals("Lot A", oAnswer.getChild("JOB").getAttributeValue("DESCRIPTION"));
		// The 5400000 ms stored for id_design is 90 minutes, and it comes back as "01:30".
		assertEquals("01:30", oAnswer.getChild("JOB").getChild("TIME").getAttributeValue("time"));
		assertEquals("Window", oAnswer.getChild("ITEM").getAttributeValue("DESCRIPTION"));
	}

	@Test
	void aRefusedModuleAndAMissingQueryAnswerKo() throws Exception
	{
		// The zoomer module is refused here, but the answer still has the NOS2_WEB_RESPONSE root
		// and the fixed KO text.
		Element oAnswer = ask("zoomer", "zoomer", "get", "<QUERY name=\"get_workstations_x_phase\"><PARAM>P1</PARAM></QUERY>");
		assertEquals("NOS2_WEB_RESPONSE", oAnswer.getName());
		assertEquals("KO : Modulo non abilitato ad eseguire query sul server", oAnswer.getChildText("RESULT"));

		oAnswer = ask("missing", "core", "get", "<QUERY name=\"no_such_query\"/>");
		assertTrue(oAnswer.getChildText("RESULT").startsWith("KO"), oAnswer.getChildText("RESULT"));
	}
}
