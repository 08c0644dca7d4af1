/*
 * Drives report requests through the web input folder and checks the parsed answers. report writes
 * each request under a .xml_ name, renames it to .xml, then polls the output folder for an answer
 * of the same name, parses it and deletes it. sql seeds rows. plannedJob and closedJob build
 * shared fixtures: a cycle of two phases, a job or order, and its items with their
 * bill-of-material pieces. row and modelRow pick one answer row by column values and fail the test
 * when none matches. Every id starts with m_sID plus a test's own letter.
 */
package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Timestamp;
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
	/**
	 * Computed once per class load, so ids of one run differ from rows left by earlier runs in the
	 * same database.
	 */
	private static final String m_sID = "R" + System.currentTimeMillis();

	@Test
	void genericReportRunsTheStatementsOfItsSqlRow() throws Exception
	{
		// Two STOPs fall in the requested week (600 and 300); the RUN of duration 0 and the STOP a
		// month earlier (50) must not be counted.
		sql("insert into workstation_events (timestamp, event_date, event_time, state, duration, workstation_id) values"
				+ " (1, '2024-03-04', '08:00', 'STOP', 600, '" + m_sID + "'), (2, '2024-03-04', '09:00', 'RUN', 0, '" + m_sID + "'),"
				+ " (3, '2024-03-05', '10:00', 'STOP', 300, '" + m_sID + "'), (4, '2024-02-01', '10:00', 'STOP', 50, '" + m_sID + "')");

		// PERIOD week with PARAM_2 as its day, PARAM_3 empty; the answer file name is unique per
		// call through System.nanoTime in the short overload.
		Element oAnswer = report("type=\"web\" module=\"analysis\"", "workstation_stops", "week", m_sID, "2024-03-01", "", NOS2Configuration.getInstance().getWebOutFolder());

		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("create", oAnswer.getAttributeValue("pdf"));
		Element oReport = oAnswer.getChild("REPORT");
		// The report answers under the _all name, not the requested one, here where PARAM_3 is
		// empty.
		assertEquals("workstation_stops_all", oReport.getAttributeValue("name"));
		List<?> oRows = oReport.getChildren("ROW");
		// Only the two STOPs inside the week: the RUN and the earlier STOP are left out.
		assertEquals(2, oRows.size());
		assertEquals("600", ((Element) oRows.get(0)).getChildText("DURATION"));
		// A second statement's result comes as REPORT1 with rows named ROW1; its 900 is 600 + 300,
		// the two stops of the week.
		assertEquals("900", oAnswer.getChild("REPORT1").getChild("ROW1").getChildText("DURATION"));

		// a parameter holding an apostrophe is still one value
		sql("insert into workstation_events (timestamp, event_date, event_time, state, duration, workstation_id) values"
				+ " (5, '2024-03-04', '08:00', 'STOP', 70, '" + m_sID + "''B')");
		// In the SQL above the apostrophe is doubled inside the literal; in the request it appears
		// once, as plain XML text.
		oAnswer = report("type=\"web\" module=\"analysis\"", "workstation_stops", "week", m_sID + "'B", "2024-03-01", "", NOS2Configuration.getInstance().getWebOutFolder());
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		// Only the 70 of the workstation named with the apostrophe comes back, so the value
		// reached the query whole.
		assertEquals("70", oAnswer.getChild("REPORT").getChild("ROW").getChildText("DURATION"));
	}

	@Test
	void jobReportPackIsMovedToItsFolderOnceComplete() throws Exception
	{
		String sJobId = m_sID + "J";
		sql("insert into items (job_id, barcode, description) values ('" + sJobId + "', '" + sJobId + "-1', 'Window')");
		// The answer is awaited inside this pack folder, not in DotMatrixXmlFolder itself, so the
		// test passes only once the answer has been placed there.
		File oPack = new File(NOS2Configuration.getInstance().getDotMatrixXmlFolder(), sJobId + "_reportsJob");

		// sMore adds a TYPE element of job ahead of PERIOD; PARAM_1 and PARAM_3 both hold the job
		// id.
		Element oAnswer = report("lang=\"en\" pdf=\"create\" num_pdf=\"1\"", "job_items", "day", sJobId, sJobId, sJobId, oPack.getPath(),
				"<TYPE>job</TYPE>", sJobId + "_job_items");

		// The lang attribute of the request comes back on the answer root.
		assertEquals("en", oAnswer.getAttributeValue("lang"));
		assertEquals(sJobId + "-1", oAnswer.getChild("REPORT").getChild("ROW").getChildText("BARCODE"));
	}

	@Test
	void fpcPhasesListEachPhaseOfTheJobsCycles() throws Exception
	{
		String sJobId = plannedJob("F");

		Element oReport = report("type=\"web\"", "job_fpc_phases", "none", sJobId, "", sJobId, NOS2Configuration.getInstance().getWebOutFolder())
				.getChild("REPORT");

		assertEquals("job_fpc_phases", oReport.getAttributeValue("name"));
		// One row per phase of the job's cycle: P1 and P2.
		assertEquals(2, oReport.getChildren("ROW").size());
		assertEquals("Cutting", row(oReport, "PHASE_ID", sJobId + "P1").getChildText("TPM_DESCRIPTION"));
		assertEquals("2", row(oReport, "PHASE_ID", sJobId + "P2").getChildText("PHASE_INDEX"));
	}

	@Test
	void phasesEstimatedTimesCountTheObjectsOfEachPhaseLevel() throws Exception
	{
		String sJobId = plannedJob("E");

		Element oReport = report("type=\"web\"", "job_phases_estimated_times", "none", sJobId, "", sJobId, NOS2Configuration.getInstance().getWebOutFolder())
				.getChild("REPORT");

		// P1: job level, 1 x 1 h; P2: piece level, 2 items x 3 pieces x 10 min + 5 min delay
		assertEquals("3600000", row(oReport, "PHASE_ID", sJobId + "P1").getChildText("TIME"));
		// P2: 2 items x 3 pieces x 600000 = 3600000, plus the 300000 delay once, gives 3900000; a
		// delay added per piece would give 5400000.
		assertEquals("3900000", row(oReport, "PHASE_ID", sJobId + "P2").getChildText("TIME"));
	}

	@Test
	void estimatedTimesPlanThePhasesBackFromTheEndDateInWorkingHours() throws Exception
	{
		String sJobId = plannedJob("T");

		Element oReport = report("type=\"web\"", "job_estimated_times_main_graf", "none", sJobId, "", sJobId, NOS2Configuration.getInstance().getWebOutFolder())
				.getChild("REPORT");

		// the job ends on Monday 2030-01-07 at 17:00: P2 (65 min, 5 of them delay) ends then, P1 (1 h) must end before P2
		Element oP2 = row(oReport, "PHASE_ID", sJobId + "P2");
		// P2's 60 minutes of work fill 16:00 to 17:00 on the end day; its 5 minute delay lies
		// before its start.
		assertEquals("2030-01-07 16:00:00", oP2.getChildText("START"));
		assertEquals("2030-01-07 17:00:00", oP2.getChildText("END"));
		Element oP1 = row(oReport, "PHASE_ID", sJobId + "P1");
		// P1 must end by 15:55, before P2's delay, and with its hour of work start by 14:55.
		assertEquals("2030-01-07 15:55:00", oP1.getChildText("MAX_END"));
		assertEquals("2030-01-07 14:55:00", oP1.getChildText("MAX_START"));
	}

	@Test
	void jobsToStartListTheExportedJobsStartingInTheDays() throws Exception
	{
		String sJobId = plannedJob("S");
		// Only exported jobs are listed, so the fixture job is flagged first.
		sql("update jobs set exported = true where id = '" + sJobId + "'");

		// PARAM_1 and PARAM_2 are the same day, the job's end day, as both bounds of the range.
		Element oReport = report("type=\"web\"", "jobs_to_start", "none", "2030-01-07", "2030-01-07", "", NOS2Configuration.getInstance().getWebOutFolder())
				.getChild("REPORT");

		// The job's start is P1's latest start, the earliest phase in its plan.
		assertEquals("2030-01-07 14:55:00", row(oReport, "JOB_ID", sJobId).getChildText("START_DATE"));
	}

	@Test
	void modelsTimesShareTheJobsPhaseTimeAmongItsModels() throws Exception
	{
		String sJobId = closedJob("M");

		// as the analisi web app asks it (module, no use): P1 by the pieces of each model, P2 timed per item
		Element oReport = report("type=\"web\" module=\"analysis\"", "models_times", "none", "2031-02-01", "2031-02-28", "", NOS2Configuration.getInstance().getWebOutFolder(),
				"", "report_" + System.nanoTime()).getChild("REPORT");

		// P1's 400000 ms are shared by pieces: M1 has 3 of the 4 pieces, 300000 ms or 5 min.
		assertEquals("5", modelRow(oReport, sJobId + "M1", sJobId + "P1").getChildText("TIME"));
		// M2's 1 piece gets 100000 ms, 1.67 min, shown rounded to 2.
		assertEquals("2", modelRow(oReport, sJobId + "M2", sJobId + "P1").getChildText("TIME"));
		// P2 takes each item's own time: 240000 ms, 4 min, for M2's item.
		assertEquals("4", modelRow(oReport, sJobId + "M2", sJobId + "P2").getChildText("TIME"));
	}

	@Test
	void fpcPhasesTimesGiveTheMeanTimeOfEachObjectOfThePhaseLevel() throws Exception
	{
		String sJobId = closedJob("X");

		// PARAM_4, passed through sMore, holds the cycle id, which closedJob makes equal to the
		// job id.
		Element oReport = report("type=\"web\"", "fpc_x_phases_times", "none", "2031-02-01", "2031-02-28", "", NOS2Configuration.getInstance().getWebOutFolder(),
				"<PARAM_4>" + sJobId + "</PARAM_4>", "report_" + System.nanoTime()).getChild("REPORT");

		assertEquals("fpc_x_phases_times_all", oReport.getAttributeValue("name"));
		// Glazing (P1, piece level): 400000 ms over 4 pieces is 100000 ms, 1.67 min, shown as 2.
		assertEquals("2", row(oReport, "PHASE_DESCRIPTION", "Glazing").getChildText("TIME"));
		// Packing (P2, no level set): 120000 and 240000 ms over 2 items give a mean of 180000 ms,
		// 3 min.
		assertEquals("3", row(oReport, "PHASE_DESCRIPTION", "Packing").getChildText("TIME"));
	}

	@Test
	void modelTimesGraficGivesTheTimesOfEachModelAndPhase() throws Exception
	{
		String sJobId = closedJob("G");

		// PARAM_3 narrows the graph to model M2.
		Element oReport = report("type=\"web\"", "model_times_graf", "none", "2031-02-01", "2031-02-28", sJobId + "M2", NOS2Configuration.getInstance().getWebOutFolder(),
				"", "report_" + System.nanoTime()).getChild("REPORT");

		Element oRow = modelRow(oReport, sJobId + "M2", sJobId + "P2");
		// M2 has a single item on P2, so its mean is that item's 240000 ms, 4 min.
		assertEquals("4", oRow.getChildText("MEAN"));
	}

	@Test
	void jobsDelayComparesTheOrdersPhaseEventsWithThePlan() throws Exception
	{
		String sOrderId = m_sID + "D";
		// P2 is piece level with 10 min a piece and 5 min delay; with 2 pieces its planned work is
		// 20 min, ending at 17:00 on the order's end day.
		sql("insert into phases (id, description, number) values ('" + sOrderId + "P1', 'Cutting', 1), ('" + sOrderId + "P2', 'Welding', 2)");
		sql("insert into fpc_x_phases (fpc_id, phase_id, fpc_index, node_from, node_to, sub_assembly_level_id, time, delay) values"
				+ " ('" + sOrderId + "', '" + sOrderId + "P1', 1, 0, 1, 'job', 3600000, 0), ('" + sOrderId + "', '" + sOrderId + "P2', 2, 1, 2, 'piece', 600000, 300000)");
		sql("insert into customer_orders (id, description, fpc_id, end_date, state) values ('" + sOrderId + "', 'Doors', '" + sOrderId + "', '2033-03-07', 1)");
		// The writable CTE inserts the item and feeds its generated id to its one-piece bom row in
		// a single statement.
		for (int i = 1; i <= 2; i++)
			sql("with i as (insert into items (customer_order_id, fpc_id, barcode) values ('" + sOrderId + "', '" + sOrderId + "', '" + sOrderId + "B" + i
					+ "') returning id) insert into bom (item_id, level, quantity) select id, 'piece', 1 from i");
		// P2 (2 pieces: 25 min, planned 16:40-17:00) done from 16:10 to 16:40
		sql("insert into user_activity_events (barcode_id, phase_id, operations, timestamp) values ('" + sOrderId + "B1', '" + sOrderId + "P2', 1, "
				+ Timestamp.valueOf("2033-03-07 16:10:00").getTime() + "), ('" + sOrderId + "B2', '" + sOrderId + "P2', 1, " + Timestamp.valueOf("2033-03-07 16:40:00").getTime() + ")");

		Element oReport = report("type=\"web\"", "jobs_delay_graf", "week", "2033-03-01", "", "", NOS2Configuration.getInstance().getWebOutFolder())
				.getChild("REPORT");

		Element oRow = row(oReport, "PHASE_ID", sOrderId + "P2");
		// MAX_START is the planned start, 17:00 minus 20 min of work.
		assertEquals("2033-03-07 16:40:00", oRow.getChildText("MAX_START"));
		// EVENT_START and EVENT_END are the first and last event times of the phase.
		assertEquals("2033-03-07 16:10:00", oRow.getChildText("EVENT_START"));
		// Both of the phase's 2 pieces have an event, so the phase counts as finished.
		assertEquals("1", oRow.getChildText("FINISHED"));
		assertEquals("2033-03-07 16:40:00", oRow.getChildText("EVENT_END"));
		// ADVANCE is the planned end 17:00 minus the actual end 16:40; against the start it would
		// be 30 minutes.
		assertEquals("00:20:00", oRow.getChildText("ADVANCE"));
	}

	@Test
	void jobsDelayCountsAllTheOrdersItemsAtAnItemLevelPhase() throws Exception
	{
		String sOrderId = m_sID + "I";
		sql("insert into phases (id, description, number) values ('" + sOrderId + "P1', 'Glazing', 1)");
		// An item level phase needs no bom rows: the 3 items themselves are the objects to do.
		sql("insert into fpc_x_phases (fpc_id, phase_id, fpc_index, node_from, node_to, sub_assembly_level_id, time) values ('" + sOrderId + "', '" + sOrderId
				+ "P1', 1, 0, 1, 'item', 600000)");
		sql("insert into customer_orders (id, description, fpc_id, end_date, state) values ('" + sOrderId + "', 'Doors', '" + sOrderId + "', '2033-03-07', 1)");
		for (int i = 1; i <= 3; i++)
			sql("insert into items (customer_order_id, fpc_id, barcode) values ('" + sOrderId + "', '" + sOrderId + "', '" + sOrderId + "B" + i + "')");
		// the events cover 2 of the 3 items
		sql("insert into user_activity_events (barcode_id, phase_id, operations, timestamp) values ('" + sOrderId + "B1', '" + sOrderId + "P1', 1, "
				+ Timestamp.valueOf("2033-03-07 15:00:00").getTime() + "), ('" + sOrderId + "B2', '" + sOrderId + "P1', 1, " + Timestamp.valueOf("2033-03-07 15:10:00").getTime() + ")");

		Element oRow = row(report("type=\"web\"", "jobs_delay_graf", "week", "2033-03-01", "", "", NOS2Configuration.getInstance().getWebOutFolder())
				.getChild("REPORT"), "PHASE_ID", sOrderId + "P1");

		// Events on 2 of 3 items leave the phase unfinished.
		assertEquals("0", oRow.getChildText("FINISHED"));
	}

	@Test
	void jobAdvancementCountsTheOperationsOfEachPhaseTypology() throws Exception
	{
		String sOrderId = m_sID + "A";
		// T1 counts operations by pieces, T2 by the fixed '1'; the order's state 2 and end date
		// inside the month are what the report selects on.
		sql("insert into phase_typologies (id, description, number, operations_number_id, time_category_id) values"
				+ " ('" + sOrderId + "T1', 'Cutting', 1, 'pieces', 'work'), ('" + sOrderId + "T2', 'Shipping', 2, '1', 'work')");
		sql("insert into phases (id, description, phase_typology_id) values ('" + sOrderId + "P1', 'Saw', '" + sOrderId + "T1'), ('" + sOrderId + "P2', 'Truck', '" + sOrderId + "T2')");
		sql("insert into fpc_x_phases (fpc_id, phase_id, fpc_index) values ('" + sOrderId + "', '" + sOrderId + "P1', 1), ('" + sOrderId + "', '" + sOrderId + "P2', 2)");
		sql("insert into customer_orders (id, description, end_date, state) values ('" + sOrderId + "', 'Doors', '2034-04-10', 2)");
		for (int i = 1; i <= 2; i++)
			sql("with i as (insert into items (customer_order_id, fpc_id, barcode) values ('" + sOrderId + "', '" + sOrderId + "', '" + sOrderId + "B" + i
					+ "') returning id) insert into bom (item_id, level, quantity) select id, 'piece', " + i + " from i");
		sql("insert into user_activity_events (barcode_id, phase_id, operations) values ('" + sOrderId + "B1', '" + sOrderId + "P1', 1), ('" + sOrderId + "B2', '" + sOrderId + "P1', 1),"
				+ " ('" + sOrderId + "B1', '" + sOrderId + "P2', 1)");

		Element oReport = report("type=\"web\"", "job_advancement_table", "none", "2034-04-01", "2034-04-30", "", NOS2Configuration.getInstance().getWebOutFolder())
				.getChild("REPORT");

		// cutting: 3 pieces to do, 2 done; shipping: one operation, done
		Element oCutting = row(oReport, "ID", sOrderId + "T1");
		assertEquals("3", oCutting.getChildText("OPERATIONS_TODO"));
		// FATTI is the sum of the events' operations, 1 each, so 2 even though B2 holds 2 pieces.
		assertEquals("2", oCutting.getChildText("FATTI"));
		assertEquals("1", oCutting.getChildText("DA_FARE"));
		assertEquals("0", oCutting.getChildText("FINISHED"));
		// T2's single needed operation has one event.
		assertEquals("1", row(oReport, "ID", sOrderId + "T2").getChildText("FINISHED"));
	}

	@Test
	void jobAdvancementClosesAPhaseTypologyOnceItsClosingPhaseIsDone() throws Exception
	{
		String sOrderId = m_sID + "C";
		// T1's phase_id column holds T2's id: the typology whose completion closes T1.
		sql("insert into phase_typologies (id, description, number, operations_number_id, phase_id, time_category_id) values"
				+ " ('" + sOrderId + "T1', 'Glazing', 1, '1', '" + sOrderId + "T2', 'work'), ('" + sOrderId + "T2', 'Cutting', 2, 'pieces', null, 'work')");
		sql("insert into phases (id, description, phase_typology_id) values ('" + sOrderId + "P1', 'Bench', '" + sOrderId + "T1'), ('" + sOrderId + "P2', 'Saw', '" + sOrderId + "T2')");
		sql("insert into fpc_x_phases (fpc_id, phase_id, fpc_index) values ('" + sOrderId + "', '" + sOrderId + "P1', 1), ('" + sOrderId + "', '" + sOrderId + "P2', 2)");
		sql("insert into customer_orders (id, description, end_date, state) values ('" + sOrderId + "', 'Frames', '2034-05-10', 2)");
		for (int i = 1; i <= 2; i++)
			sql("with i as (insert into items (customer_order_id, fpc_id, barcode) values ('" + sOrderId + "', '" + sOrderId + "', '" + sOrderId + "B" + i
					+ "') returning id) insert into bom (item_id, level, quantity) select id, 'piece', " + i + " from i");
		// B2 is scanned twice, once for each of its 2 pieces, so the 3 operations match the 3
		// pieces of the order.
		sql("insert into user_activity_events (barcode_id, phase_id, operations) values ('" + sOrderId + "B1', '" + sOrderId + "P2', 1), ('" + sOrderId + "B2', '" + sOrderId + "P2', 1),"
				+ " ('" + sOrderId + "B2', '" + sOrderId + "P2', 1)");

		Element oReport = report("type=\"web\"", "job_advancement_table", "none", "2034-05-01", "2034-05-31", "", NOS2Configuration.getInstance().getWebOutFolder())
				.getChild("REPORT");

		// cutting: all 3 pieces done, so glazing, closed by cutting, is finished too
		assertEquals("1", row(oReport, "ID", sOrderId + "T2").getChildText("FINISHED"));
		// T1 has no event of its own yet is finished, because T2 is.
		assertEquals("1", row(oReport, "ID", sOrderId + "T1").getChildText("FINISHED"));
	}

	/**
	 * A job closed on 2031-02-03 with cycle (FPC) sJobId: P1 (level 1, counts pieces) and P2 (level 2, timed per
	 * item); item 1 (model M1, 3 pieces), item 2 (model M2, 1 piece); 400000 ms worked on P1 on the job's barcode,
	 * 120000 and 240000 ms on P2 on the items' barcodes.
	 */
	static String closedJob(String sSuffix) throws Exception
	{
		String sJobId = m_sID + sSuffix;
		sql("insert into phases (id, description, number, level, time_category_id) values ('" + sJobId + "P1', 'Glazing', 1, 1, 'work'), ('" + sJobId + "P2', 'Packing', 2, 2, 'work')");
		sql("insert into fpc (id, description) values ('" + sJobId + "', 'Windows')");
		// P2 has no sub_assembly_level_id, so its time is read per item, while P1 counts pieces.
		sql("insert into fpc_x_phases (fpc_id, phase_id, fpc_index, node_from, node_to, sub_assembly_level_id) values"
				+ " ('" + sJobId + "', '" + sJobId + "P1', 1, 0, 1, 'piece'), ('" + sJobId + "', '" + sJobId + "P2', 2, 1, 2, null)");
		sql("insert into jobs (id, fpc_id, end_date, state) values ('" + sJobId + "', '" + sJobId + "', '2031-02-03', 3)");
		for (int i = 1; i <= 2; i++)
			sql("with i as (insert into items (job_id, fpc_id, model_id, barcode) values ('" + sJobId + "', '" + sJobId + "', '" + sJobId + "M" + i + "', '"
					+ sJobId + "B" + i + "') returning id) insert into bom (item_id, level, quantity) select id, 'piece', " + (i == 1 ? 3 : 1) + " from i");
		// P1's event uses the job id itself as barcode_id; the job row has no barcode of its own.
		sql("insert into user_activity_events (barcode_id, phase_id, working) values ('" + sJobId + "', '" + sJobId + "P1', 400000),"
				+ " ('" + sJobId + "B1', '" + sJobId + "P2', 120000), ('" + sJobId + "B2', '" + sJobId + "P2', 240000)");
		return sJobId;
	}

	static Element modelRow(Element oReport, String sModelId, String sPhaseId)
	{
		// Scans every child, not only ROW, and both MODEL_ID and PHASE_ID must match; the first
		// match wins.
		for (Object oRow : oReport.getChildren())
			if (sModelId.equals(((Element) oRow).getChildText("MODEL_ID")) && sPhaseId.equals(((Element) oRow).getChildText("PHASE_ID")))
				return (Element) oRow;
		// The error names the pair looked for, so a missing row reads as a test failure rather
		// than a NullPointerException later.
		throw new AssertionError("no ROW of model " + sModelId + " phase " + sPhaseId);
	}

	/**
	 * A job ending on Monday 2030-01-07 with two items of cycle (FPC) sJobId: phase P1 (node 0 -> 1, job level, 1 h),
	 * then P2 (node 1 -> 2, piece level, 10 min a piece, 5 min delay); each item has 3 pieces.
	 */
	static String plannedJob(String sSuffix) throws Exception
	{
		String sJobId = m_sID + sSuffix;
		sql("insert into phases (id, description, number) values ('" + sJobId + "P1', 'Cutting', 1), ('" + sJobId + "P2', 'Welding', 2)");
		sql("insert into fpc_x_phases (fpc_id, phase_id, fpc_index, node_from, node_to, sub_assembly_level_id, time, delay) values"
				+ " ('" + sJobId + "', '" + sJobId + "P1', 1, 0, 1, 'job', 3600000, 0), ('" + sJobId + "', '" + sJobId + "P2', 2, 1, 2, 'piece', 600000, 300000)");
		sql("insert into jobs (id, description, fpc_id, end_date) values ('" + sJobId + "', 'Windows', '" + sJobId + "', '2030-01-07')");
		// Items get no barcode here; only their 3 pieces in bom matter to the planning reports.
		for (int i = 0; i < 2; i++)
			sql("with i as (insert into items (job_id, fpc_id) values ('" + sJobId + "', '" + sJobId + "') returning id)"
					+ " insert into bom (item_id, level, quantity) select id, 'piece', 3 from i");
		return sJobId;
	}

	static Element row(Element oReport, String sColumn, String sValue)
	{
		// Returns the first row whose column equals sValue, and reports the column and value when
		// there is none.
		for (Object oRow : oReport.getChildren())
			if (sValue.equals(((Element) oRow).getChildText(sColumn)))
				return (Element) oRow;
		throw new AssertionError("no ROW with " + sColumn + " " + sValue);
	}

	static Element report(String sAttributes, String sName, String sPeriod, String sParam1, String sParam2, String sParam3, String sOutFolder) throws Exception
	{
		// No extra request elements, and a file name unique per call so one test never reads
		// another's answer.
		return report(sAttributes, sName, sPeriod, sParam1, sParam2, sParam3, sOutFolder, "", "report_" + System.nanoTime());
	}

	/**
	 * Drops the request file into WebInFolder and waits for the answer of the same name in sOutFolder.
	 */
	static Element report(String sAttributes, String sName, String sPeriod, String sParam1, String sParam2, String sParam3, String sOutFolder,
			String sMore, String sFileName) throws Exception
	{
		// Called before every request; the handler has to be running for the dropped file to be
		// answered.
		ServerParts.webXMLHandler();
		// Written under .xml_ and renamed only when complete, so the .xml name appears with its
		// full content.
		File oIn = new File(NOS2Configuration.getInstance().getWebInFolder(), sFileName + ".xml_");
		Files.writeString(oIn.toPath(), "<NOS2_REPORT_REQUEST " + sAttributes + "><REPORT name=\"" + sName + "\">" + sMore
				+ "<PERIOD>" + sPeriod + "</PERIOD><PARAM_1>" + sParam1 + "</PARAM_1><PARAM_2>" + sParam2 + "</PARAM_2><PARAM_3>" + sParam3
				+ "</PARAM_3></REPORT></NOS2_REPORT_REQUEST>");
		oIn.renameTo(new File(oIn.getParentFile(), sFileName + ".xml"));
		File oOut = new File(sOutFolder, sFileName + ".xml");
		// Up to 100 waits of 100 ms, about 10 s, before the answer counts as missing.
		for (int i = 0; i < 100 && !oOut.exists(); i++)
			Thread.sleep(100);
		assertTrue(oOut.exists(), oOut + " not written");
		Element oRoot = new SAXBuilder().build(oOut).getRootElement();
		// Deleted after parsing so the output folder does not fill with answers across runs.
		oOut.delete();
		return oRoot;
	}

	/**
	 * Runs one statement on its own connection and reads no result; the connection is handed back
	 * in finally, also when the statement throws.
	 */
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
