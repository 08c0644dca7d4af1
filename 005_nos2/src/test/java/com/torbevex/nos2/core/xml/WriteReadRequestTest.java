/*
 * Sends write and read requests through the XML request handler and checks their effect, either by
 * SQL over a connection from the shared database manager or by a second request. Ids carry a
 * nanoTime suffix so each run's rows can be told apart.
 */
package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * NOS2_WRITE_REQUEST and NOS2_READ_REQUEST dropped into InFolder, answered in OutFolder.
 */
class WriteReadRequestTest
{
	@Test
	void writeRequestReplacesTheTableAndSchedulesTheReports() throws Exception
	{
		ServerParts.xmlHandler();
		// The suffix keeps the scheduled report id unique per run; the SQL check filters on it and
		// the second request's file name reuses it.
		String sId = "rep" + System.nanoTime();
		String sAnswer = ServerParts.request("w" + sId + ".xml", "<NOS2_WRITE_REQUEST>"
				+ "<partners><row id=\"P1\" name=\"Acme\" city=\"Treviso\"/><row id=\"P2\" name=\"O'Brien\"/></partners>"
				+ "<SCHEDULED_REPORTS><row id=\"" + sId + "\" reportType=\"workstations_report\" sending_frequence=\"1\" recipients=\"boss@localhost\""
				+ " start_date=\"2024-01-01\" sending_type=\"day\" parameter=\"WS1\" report_name=\"workstations_report\" report_filter=\"day\""
				+ " sending_hours=\"08:00;17:00\"/></SCHEDULED_REPORTS></NOS2_WRITE_REQUEST>", 20000);
		assertTrue(sAnswer.contains("<RESULT>OK</RESULT>"), sAnswer);

		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// The whole table, ordered by id, must hold only the two names sent, so earlier rows
			// are gone; the apostrophe must come back unchanged.
			assertEquals("Acme,O'Brien", text(oConnection, "select string_agg(name, ',' order by id) from partners"));
			// The list 08:00;17:00 must become two time rows, read back in order. The inner join
			// also needs a report link row, or no row comes back and text returns null.
			assertEquals("workstations_report WS1 08:00:00,17:00:00", text(oConnection, "select s.scheduling_type || ' ' || s.parameter || ' '"
					+ " || string_agg(t.sending_hour, ',' order by t.sending_hour) from scheduled_items s join scheduled_items_x_times t"
					+ " on t.scheduled_item_id = s.id join scheduled_items_x_reports r on r.scheduled_item_id = s.id where s.id = '" + sId
					+ "' group by s.scheduling_type, s.parameter"));
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}

		// a column the table lacks: the row is refused and named in the answer
		sAnswer = ServerParts.request("w" + sId + "b.xml", "<NOS2_WRITE_REQUEST><partners><row id=\"P3\" colour=\"red\"/></partners>"
				+ "</NOS2_WRITE_REQUEST>", 20000);
		assertTrue(sAnswer.contains("<RESULT>KO</RESULT>") && sAnswer.contains("colour"), sAnswer);
	}

	@Test
	void readRequestAnswersTheRowsOfTheTable() throws Exception
	{
		ServerParts.xmlHandler();
		String sId = "r" + System.nanoTime();
		// The write's answer is ignored; it only has to be handled before the read asks for the
		// rows.
		ServerParts.request("w" + sId + ".xml", "<NOS2_WRITE_REQUEST><customers><row id=\"C1\" name=\"Bianchi\"/>"
				+ "<row id=\"C2\" name=\"Verdi\"/></customers></NOS2_WRITE_REQUEST>", 20000);
		String sAnswer = ServerParts.request(sId + ".xml", "<NOS2_READ_REQUEST><customers id=\"1\"/></NOS2_READ_REQUEST>", 20000);
		// Rows come back as customer elements with upper-case attribute names, and only the C2 row
		// may appear.
		assertTrue(sAnswer.contains("<RESULT>OK</RESULT>") && sAnswer.contains("<customer ID=\"C2\" NAME=\"Verdi\"")
				&& !sAnswer.contains("Bianchi"), sAnswer);
	}

	/**
	 * Returns the first column of the first row as text, or null when the query yields no rows.
	 */
	private static String text(Connection oConnection, String sSql) throws Exception
	{
		ResultSet oResultSet = oConnection.createStatement().executeQuery(sSql);
		return oResultSet.next() ? oResultSet.getString(1) : null;
	}
}
