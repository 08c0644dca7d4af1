/*
 * Imports bom XML documents through ServerParts.request, passing 20000 as the wait, then checks
 * the answer and the rows left in jobs, customer_orders, items, bom and device_message. Each test
 * takes one connection from the DatabaseManager and returns it in finally. Job codes and barcodes
 * come from System.nanoTime(), so a run never meets the rows of earlier runs. text() reads a
 * single value and is shared with CEImportTest.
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
 * A bom dropped into InFolder becomes a job, its customer order, items and bill of materials
 * (JOBHandler), and the job's earlier production events are queued again (UpdateJobEvents).
 */
class BomImportTest
{
	@Test
	void bomWritesTheJobAndQueuesItsEventsAgain() throws Exception
	{
		ServerParts.xmlHandler();
		long lRun = System.nanoTime();
		String sJob = "J" + lRun;
		// sPrefix is "2" plus five zero-padded digits of the run; lRun/1000 % 100000 = 42 gives
		// 200042. Barcodes add six digits: 000000 for the job, 010000 for the item, 010101 for the
		// piece and 000101 for the earlier event.
		String sPrefix = "2" + String.format("%05d", lRun / 1000 % 100000);
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// The item's standard and aoc pair must exist; the insert is skipped when an earlier
			// run made it.
			oConnection.createStatement().execute("insert into item_types (standard, aoc) select 'EN 14351-1', '3' where not exists"
					+ " (select 1 from item_types where standard = 'EN 14351-1' and aoc = '3')");
			// An activity event on a barcode of the job, stored before the job exists, which the
			// import must queue again.
			oConnection.createStatement().execute("insert into user_activity_events (barcode_id, workstation_id, timestamp, operations)"
					+ " values ('" + sPrefix + "000101', 'WS1', 1700000000000, 1)");

			String sAnswer = ServerParts.request(sJob + ".xml", "<bom job_type=\"job\" code=\"" + sJob + "\" barcode=\"\" time=\"2\">"
					+ "<item code=\"" + sJob + "_01\" label=\"01\" qty=\"2\" barcode=\"" + sPrefix + "010000\" serie=\"S70\" seriecode=\"A\""
					+ " std=\"EN 14351-1\" aoc=\"3\" desc=\"Window\"><time code=\"assembly\" value=\"0.5\"/>"
					+ "<prof_treatment><code>RAL9010</code><color_desc>White</color_desc><type>external</type></prof_treatment>"
					+ "<sub_assembly level=\"PIECE\" quantity=\"2\" barcode=\"" + sPrefix + "010101\" machinings=\"3\"><component code=\"P1\"/>"
					+ "<measure code=\"length\" value=\"1500\" measure_unit=\"mm\"/></sub_assembly></item>"
					+ "<customerorders><customerorder code=\"" + sJob + "\" num_structures_in_lot=\"1\" tot_num_structures=\"1\" desc=\"Rossi house\">"
					+ "<agent name=\"Agent1\" city=\"Treviso\"/><customer code=\"C1\" name=\"Bianchi\"/>"
					+ "<barcodes><barcode>" + sPrefix + "000000</barcode></barcodes></customerorder></customerorders>"
					+ "<components><component code=\"P1\" type=\"profile\" category_id=\"FRAME\" serie=\"S70\" serie_code=\"A\"/></components>"
					+ "<barcodes><barcode>" + sPrefix + "000000</barcode></barcodes></bom>", 20000);
			// Whitespace and the XML declaration are removed before the answer is compared.
			assertEquals("<NOS2_BOM_RESPONSE><RESULT>OK</RESULT></NOS2_BOM_RESPONSE>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));

			assertEquals(sPrefix + "000000 Rossi house Agent1 C1", text(oConnection, "select j.barcode || ' ' || c.description || ' '"
					+ " || c.agent_id || ' ' || c.customer_id from jobs j join customer_orders c on c.id = j.id where j.id = '" + sJob + "'"));
			// qty 2 yields 2 items, the assembly time 0.5 is stored as 0.5 × 3600000 = 1800000 ms,
			// and the external profile treatment gets the type prof_external.
			assertEquals("2 items S70A EN 14351-1, 1800000 ms, RAL9010 prof_external", text(oConnection, "select count(*) || ' items '"
					+ " || min(s.serie || s.serie_code) || ' ' || min(t.standard) || ', ' || min(x.value) || ' ms, ' || min(r.treatment_id)"
					+ " || ' ' || min(r.type) from items i join series s on s.id = i.serie_id join item_types t on t.id = i.item_type_id"
					+ " join items_x_times x on x.item_id = i.id join items_x_treatments r on r.item_id = i.id where i.job_id = '" + sJob + "'"));
			// Only bom rows whose parent is an item-level row are joined, and min picks one row
			// across the two items.
			assertEquals("piece P1 2 6 1500", text(oConnection, "select min(b.level || ' ' || b.component_id || ' ' || b.quantity || ' '"
					+ " || b.machinings || ' ' || m.value) from bom b join items i on i.id = b.item_id join bom b0 on b0.id = b.parent_id"
					+ " and b0.level = 'item' join bom_x_measures m on m.bom_id = b.id where i.job_id = '" + sJob + "'"));

			// UpdateJobEvents: the event read before the job existed is deleted and queued again as a device message
			String sMessage = null;
			// Requeueing happens apart from the answer, so the message is polled up to 50 times,
			// 200 ms apart, for about 10 s.
			for (int i = 0; i < 50 && sMessage == null; i++, Thread.sleep(200))
				sMessage = text(oConnection, "select message from device_message where message like '%BARCODE=" + sPrefix + "000101,%'");
			assertTrue(sMessage != null && sMessage.contains("QUEUE=PRODUCTION_EVENT"), sMessage);
			// The original event row is gone once it has been queued again.
			assertEquals("0", text(oConnection, "select count(*) from user_activity_events where barcode_id = '" + sPrefix + "000101'"));

			// a bom without its customer orders is refused
			sAnswer = ServerParts.request(sJob + "b.xml", "<bom job_type=\"job\" code=\"" + sJob + "B\" barcode=\"\"/>", 20000);
			// The refusal names the missing element, oCustomerOrdersElement.
			assertTrue(sAnswer.contains("<RESULT>KO</RESULT>") && sAnswer.contains("oCustomerOrdersElement"), sAnswer);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	@Test
	void bomImportedAgainUpdatesEachItemOfTheLabel() throws Exception
	{
		ServerParts.xmlHandler();
		long lRun = System.nanoTime();
		String sJob = "JA" + lRun;
		String sPrefix = "2" + String.format("%05d", lRun / 1000 % 100000);
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			oConnection.createStatement().execute("insert into item_types (standard, aoc) select 'EN 14351-1', '3' where not exists"
					+ " (select 1 from item_types where standard = 'EN 14351-1' and aoc = '3')");
			// The same job is imported twice; only the item description changes, from Window to
			// Door.
			for (String sDescription : new String[] { "Window", "Door" })
			{
				String sAnswer = ServerParts.request(sJob + ".xml", "<bom job_type=\"job\" code=\"" + sJob + "\" barcode=\"\" time=\"2\">"
						+ "<item code=\"" + sJob + "_01\" label=\"01\" qty=\"2\" barcode=\"" + sPrefix + "010000\" std=\"EN 14351-1\" aoc=\"3\""
						+ " desc=\"" + sDescription + "\"/><customerorders><customerorder code=\"" + sJob + "\"><barcodes><barcode>" + sPrefix
						+ "000000</barcode></barcodes></customerorder></customerorders><barcodes><barcode>" + sPrefix + "000000</barcode></barcodes></bom>", 20000);
				assertEquals("<NOS2_BOM_RESPONSE><RESULT>OK</RESULT></NOS2_BOM_RESPONSE>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));
			}

			// the second import updates both items of label 01, not only the first
			assertEquals("2 Door", text(oConnection, "select count(*) || ' ' || string_agg(distinct description, ',') from items"
					+ " where job_id = '" + sJob + "'"));
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	static String text(Connection oConnection, String sSql) throws Exception
	{
		ResultSet oResultSet = oConnection.createStatement().executeQuery(sSql);
		// Returns the first column of the first row, or null when there is no row, which the
		// polling loop reads as "not yet".
		return oResultSet.next() ? oResultSet.getString(1) : null;
	}
}
