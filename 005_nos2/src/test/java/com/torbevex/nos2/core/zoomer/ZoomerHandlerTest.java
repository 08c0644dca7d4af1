/*
 * Drives the zoomer request handler through its folders: ask writes a request into ZoomerInFolder
 * and waits for the answer file of the same name in ZoomerOutFolder. Each test first inserts
 * workstation rows, and for the box status also activity, event and alarm rows, through
 * ServerParts.sql, using ids that begin with one per-class prefix. rowsById then keeps only the
 * answer rows with that prefix, so rows from other runs never count.
 */
package com.torbevex.nos2.core.zoomer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/**
 * Zoomer requests dropped into ZoomerInFolder, answered in ZoomerOutFolder by the parts
 * execute() starts behind the ZOOMER check, from workstation rows the test makes.
 */
class ZoomerHandlerTest
{
	/**
	 * Current milliseconds in base 36, upper-cased, after a Z: 1000 ms would give ZRS. Static, so
	 * all tests of one run share it.
	 */
	private static final String m_sUNIQUE = "Z" + Long.toString(System.currentTimeMillis(), 36).toUpperCase();

	@Test
	void boxStatusShowsTheOperatorAndTheStateOfEachWorkstation() throws Exception
	{
		ServerParts.zoomerHandler();
		long lNow = System.currentTimeMillis();
		// Workstation A gets an operator activity at lNow; B gets a RUN event two seconds earlier
		// and an alarm one second earlier. A must then read WORKING with that user, phase and job,
		// and B FREE with STATO ALARM.
		execute("insert into workstations (id, description) values ('" + m_sUNIQUE + "A', 'Saw'), ('" + m_sUNIQUE + "B', 'Press')",
				"insert into user_activity_events (start_date, start_timestamp, phase_id, phase_description, user_id, user_name, workstation_id, job_id, job_description)"
						+ " values (current_date, " + lNow + ", 'CUT', 'Cutting', 'U7', 'Mario', '" + m_sUNIQUE + "A', 'J1', 'Job one')",
				"insert into workstation_events (timestamp, event_date, state, workstation_id) values (" + (lNow - 2000) + ", current_date, 'RUN', '" + m_sUNIQUE + "B')",
				"insert into alarms (timestamp, event_date, description, workstation_id) values (" + (lNow - 1000) + ", current_date, 'ALARM_OIL', '" + m_sUNIQUE + "B')");

		// the handler polls every 250 ms: ask until it has seen the new workstations
		Map oRows = new HashMap();
		// Each ask itself waits up to 10 s for its answer; the loop asks at most 20 times until B
		// appears.
		for (int i = 0; i < 20 && !oRows.containsKey(m_sUNIQUE + "B"); i++)
		{
			Element oAnswer = ask("box", "<NOS2_ZOOMER_REQUEST module=\"zoomer\" type=\"boxStatus\"><PARAM bypassIsDirt=\"true\">5000</PARAM></NOS2_ZOOMER_REQUEST>");
			oRows = rowsById(oAnswer);
		}
		Element oWorking = (Element) oRows.get(m_sUNIQUE + "A");
		assertNotNull(oWorking);
		assertEquals("Mario", oWorking.getAttributeValue("USER"));
		assertEquals("Cutting", oWorking.getAttributeValue("PHASE"));
		assertEquals("Job one", oWorking.getAttributeValue("JOB"));
		assertEquals("WORKING", oWorking.getAttributeValue("STATE"));
		assertEquals("false", oWorking.getAttributeValue("MULTI"));
		Element oFree = (Element) oRows.get(m_sUNIQUE + "B");
		assertEquals("FREE", oFree.getAttributeValue("STATE"));
		assertEquals("ALARM", oFree.getAttributeValue("STATO"));
	}

	@Test
	void getListsEveryMatchingWorkstationWithoutSignal() throws Exception
	{
		ServerParts.zoomerHandler();
		execute("insert into workstations (id, description) values ('" + m_sUNIQUE + "G1', 'Lathe'), ('" + m_sUNIQUE + "G2', 'Mill')");

		// Only G1 and G2 start with the prefix followed by G; the A, B and Q1 rows of the other
		// tests share the prefix but not the G, so the count stays at 2.
		Element oAnswer = ask("get", "<NOS2_ZOOMER_REQUEST module=\"zoomer\" type=\"get\" lang=\"en\"><QUERY name=\"select_workstation_status\"><PARAM>"
				+ m_sUNIQUE + "G%</PARAM></QUERY></NOS2_ZOOMER_REQUEST>");

		assertEquals("OK", oAnswer.getChildText("RESULT"));
		Map oRows = rowsById(oAnswer);
		assertEquals(2, oRows.size());
		assertEquals("Lathe", ((Element) oRows.get(m_sUNIQUE + "G1")).getAttributeValue("DESCRIPTION"));
		// G2 has no workstation events, so it must be reported as NOSIGNAL.
		assertEquals("NOSIGNAL", ((Element) oRows.get(m_sUNIQUE + "G2")).getAttributeValue("TYPE"));
	}

	@Test
	void getAnswersMoreQueriesThanThePoolHasConnections() throws Exception
	{
		ServerParts.zoomerHandler();
		execute("insert into workstations (id, description) values ('" + m_sUNIQUE + "Q1', 'Drill')");
		// One query more than getMaxActive: with a limit of 8, nine queries go in one request and
		// nine answer children with ID Q1 must come back.
		int iQueries = NOS2Configuration.getInstance().getMaxActive() + 1;
		StringBuilder oRequest = new StringBuilder("<NOS2_ZOOMER_REQUEST module=\"zoomer\" type=\"get\" lang=\"en\">");
		for (int i = 0; i < iQueries; i++)
			oRequest.append("<QUERY name=\"select_workstation_status\"><PARAM>" + m_sUNIQUE + "Q%</PARAM></QUERY>");

		Element oAnswer = ask("queries", oRequest + "</NOS2_ZOOMER_REQUEST>");

		assertEquals("OK", oAnswer.getChildText("RESULT"));
		// one ROW, ROW1, ROW2... for each query
		assertEquals(iQueries, oAnswer.getChildren().stream().filter(oRow -> (m_sUNIQUE + "Q1").equals(((Element) oRow).getAttributeValue("ID"))).count());
	}

	private static void execute(String... sStatements) throws Exception
	{
		ServerParts.sql(sStatements);
	}

	/**
	 * Drops a request into ZoomerInFolder and reads the answer of the same name from ZoomerOutFolder.
	 */
	private static Element ask(String sName, String sRequest) throws Exception
	{
		NOS2Configuration oConfiguration = NOS2Configuration.getInstance();
		// The prefix, the name and nanoTime give each request and its answer a file name no other
		// ask uses.
		String sFileName = m_sUNIQUE + "_" + sName + "_" + System.nanoTime() + ".xml";
		File oTemporary = new File(oConfiguration.getZoomerInFolder(), sFileName + ".tmp");
		Files.writeString(oTemporary.toPath(), sRequest);
		// The request is written under a .tmp name and renamed, so it appears under its .xml name
		// only once complete.
		oTemporary.renameTo(new File(oConfiguration.getZoomerInFolder(), sFileName));
		File oAnswer = new File(oConfiguration.getZoomerOutFolder(), sFileName);
		// Waits at most 100 × 100 ms = 10 s; if no answer appears by then, parsing the missing
		// file throws.
		for (int i = 0; i < 100 && !oAnswer.exists(); i++)
			Thread.sleep(100);
		return new SAXBuilder().build(oAnswer).getRootElement();
	}

	private static Map rowsById(Element oAnswer)
	{
		Map oRows = new HashMap();
		for (Iterator oIterator = oAnswer.getChildren("ROW").iterator(); oIterator.hasNext();)
		{
			Element oRow = (Element) oIterator.next();
			// A later row with the same ID replaces the earlier one in the map.
			if (oRow.getAttributeValue("ID").startsWith(m_sUNIQUE))
				oRows.put(oRow.getAttributeValue("ID"), oRow);
		}
		return oRows;
	}
}
