/*
 * Runs report and web requests through the FP Gest file channel and checks the answers it writes
 * back. Each test seeds rows with ReportRequestTest.sql, passes a request to
 * ServerParts.gestRequest and reads the returned root element. count covers tables the answers
 * don't show. The handler is started once in startChannel, before either test writes a file, and
 * every id begins with m_sID plus a per-test suffix so rows of the two tests and of earlier runs
 * stay apart.
 */
package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * FP Gest channel: FP Gest (played by the test) drops its request files into HOME/message/FPGEST, the
 * running GestXMLHandler (started as NOS2Server.execute() starts it) answers them in WebOutFolder.
 */
class GestXMLHandlerTest
{
	/**
	 * The "G" prefix keeps these ids apart from the "R" ids of ReportRequestTest when both write
	 * to the same tables.
	 */
	private static final String m_sID = "G" + System.currentTimeMillis();

	@BeforeAll
	static void startChannel() throws Exception
	{
		// Started before any request is written, so the first gestRequest has a handler reading
		// the FP Gest folder.
		ServerParts.gestXMLHandler();
	}

	@Test
	void reportAndWebRequestsDroppedInTheGestFolderAreAnswered() throws Exception
	{
		// A single STOP of duration 600 close after PARAM_2 below, so the report answers exactly
		// one ROW.
		ReportRequestTest.sql("insert into workstation_events (timestamp, event_date, event_time, state, duration, workstation_id) values"
				+ " (1, '2024-03-04', '08:00', 'STOP', 600, '" + m_sID + "')");
		ReportRequestTest.sql("insert into workstations (id, description) values ('" + m_sID + "', 'Gest saw')");

		Element oAnswer = ServerParts.gestRequest("report_" + m_sID, "<NOS2_REPORT_REQUEST type=\"web\"><REPORT name=\"workstation_stops\">"
				+ "<PERIOD>week</PERIOD><PARAM_1>" + m_sID + "</PARAM_1><PARAM_2>2024-03-01</PARAM_2><PARAM_3></PARAM_3></REPORT></NOS2_REPORT_REQUEST>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("600", oAnswer.getChild("REPORT").getChild("ROW").getChildText("DURATION"));

		oAnswer = ServerParts.gestRequest("web_" + m_sID, "<NOS2_WEB_REQUEST module=\"core\" type=\"neurax_get\">"
				+ "<QUERY name=\"select_workstation_status\"><PARAM>" + m_sID + "</PARAM></QUERY></NOS2_WEB_REQUEST>");
		// A web request answers with a root named result_ plus its query name, not with the RESULT
		// element of a report.
		assertEquals("result_select_workstation_status", oAnswer.getName());
		assertEquals("Gest saw", oAnswer.getChild("ROW").getAttributeValue("DESCRIPTION"));

		// a request of two queries answers the rows of both
		ReportRequestTest.sql("insert into workstations_x_phases (workstation_id, phase_id) values ('" + m_sID + "', '" + m_sID + "P')");
		// The phase link lets get_workstations_x_phase reach the same workstation from phase id
		// m_sID + "P"; that second query's row is read as ROW1, the first query's as ROW.
		oAnswer = ServerParts.gestRequest("web2_" + m_sID, "<NOS2_WEB_REQUEST module=\"core\" type=\"neurax_get\"><QUERY name=\"select_workstation_status\"><PARAM>"
				+ m_sID + "</PARAM></QUERY><QUERY name=\"get_workstations_x_phase\"><PARAM>" + m_sID + "P</PARAM></QUERY></NOS2_WEB_REQUEST>");
		assertEquals("Gest saw", oAnswer.getChild("ROW").getAttributeValue("DESCRIPTION"));
		assertEquals("Gest saw", oAnswer.getChild("ROW1").getAttributeValue("DESCRIPTION"));
	}

	@Test
	void fpGestJobTimesAndTypologyClosing() throws Exception
	{
		String sId = m_sID + "J";
		// Time category, typology, phase, cycle, job and item are chained by ids built from sId,
		// so each query below can walk from the job id down to the phase.
		ReportRequestTest.sql("insert into time_categories (id, number) values ('" + sId + "C', 1)");
		ReportRequestTest.sql("insert into phase_typologies (id, operations_number_id, time_category_id) values ('" + sId + "T', '1', '" + sId + "C')");
		ReportRequestTest.sql("insert into phases (id, description, time_category_id, phase_typology_id) values ('" + sId + "P', 'Cutting', '" + sId + "C', '" + sId + "T')");
		ReportRequestTest.sql("insert into fpc_x_phases (fpc_id, phase_id, fpc_index) values ('" + sId + "', '" + sId + "P', 1)");
		ReportRequestTest.sql("insert into jobs (id, fpc_id, barcode) values ('" + sId + "', '" + sId + "', '" + sId + "B')");
		ReportRequestTest.sql("insert into items (job_id, fpc_id, barcode, label) values ('" + sId + "', '" + sId + "', '" + sId + "B1', 'L1')");
		ReportRequestTest.sql("insert into user_activity_events (barcode_id, phase_id, user_id, timestamp, working, operations) values ('" + sId + "B1', '"
				+ sId + "P', '" + sId + "U', 1900000060000, 60000, 1)");
		// A job-level session whose end_timestamp is 90000 after its start_timestamp, naming the
		// job barcode B rather than an item barcode.
		ReportRequestTest.sql("insert into user_activity_events (start_timestamp, end_timestamp, phase_id, user_id, job_id, barcodes) values"
				+ " (1900000000000, 1900000090000, '" + sId + "P', '" + sId + "U', '" + sId + "', '" + sId + "B')");

		// fase comes back as the phase's time category id, not the phase id; tempo is the 60000 of
		// the single item event.
		Element oRow = ServerParts.gestRequest("times_" + sId, neuraxGet("tempi_commessa_fpgest", sId)).getChild("row1");
		assertEquals("open", oRow.getChild("commessa").getAttributeValue("status"));
		assertEquals(sId + "C", oRow.getChildText("fase"));
		assertEquals("60000", oRow.getChildText("tempo"));
		assertEquals("1", oRow.getChildText("stato_fase"));

		oRow = ServerParts.gestRequest("item_times_" + sId, neuraxGet("tempi_commessa_item_fpgest", sId)).getChild("row1").getChild("row2");
		assertEquals("L1", oRow.getChildText("label"));
		assertEquals("60000", oRow.getChildText("time"));

		// Phases are keyed by time category id. If none matches, oRow still holds the item row
		// read above and the assertions below fail on its values.
		Element oJob = ServerParts.gestRequest("sessions_" + sId, neuraxGet("job_times_fpgest", sId)).getChild("job");
		for (Object oPhase : oJob.getChildren("phase"))
			if ((sId + "C").equals(((Element) oPhase).getAttributeValue("id")))
				oRow = ((Element) oPhase).getChild("sessions").getChild("session");
		// 90000 is end_timestamp 1900000090000 minus start_timestamp 1900000000000.
		assertEquals("90000", oRow.getChildText("time"));
		assertEquals("closed", oRow.getChildText("closing_type"));

		// closing the typology from FP Gest: a manual production event of its phase on the phase's workstation
		ReportRequestTest.sql("insert into workstations_x_phases (workstation_id, phase_id, default_phase) values ('" + sId + "W', '" + sId + "P', 1)");
		// The link inserted above makes sId + "W" the phase's default workstation, the MACHINE_ID
		// expected below. The message handler is stopped first, so count reads device_message as
		// the update left it.
		ServerParts.stopMessageHandler();
		Element oAnswer = ServerParts.gestRequest("close_" + sId, "<NOS2_WEB_REQUEST module=\"core\" type=\"update\"><JOBS_X_PHASES_1 user_id=\"" + sId
				+ "U\" typology_id=\"" + sId + "T\" job_id=\"" + sId + "\" is_customer_order=\"0\" operations=\"0\" extimated_operations=\"1\"/></NOS2_WEB_REQUEST>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		// The % wildcards let other keys sit between the ones matched. Exactly one message is
		// expected, with OPERATIONS=1 taken from extimated_operations, while the request's
		// operations is 0.
		assertEquals(1, count("select count(*) from device_message where message like '{MACHINE_ID=" + sId + "W,%PHASE_ID=" + sId
				+ "P,%BARCODE=" + sId + "B,%OPERATIONS=1,%'"));
	}

	private static String neuraxGet(String sQuery, String sJobId)
	{
		return "<NOS2_WEB_REQUEST module=\"core\" type=\"neurax_get\"><QUERY name=\"" + sQuery + "\"><PARAM>" + sJobId + "</PARAM></QUERY></NOS2_WEB_REQUEST>";
	}

	/**
	 * Expects one result row, as count(*) gives; the connection goes back to the DatabaseManager
	 * in finally, also when the query throws.
	 */
	static int count(String sSql) throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			ResultSet oResultSet = oConnection.createStatement().executeQuery(sSql);
			oResultSet.next();
			return oResultSet.getInt(1);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
