/*
 * Drives FPWRequest through ServerParts.fpwRequest against the test database. Each test inserts
 * rows whose ids end in a nanoTime suffix, sends an FPW_READ_REQUEST naming one or more queries,
 * strips all whitespace from the XML answer and looks for expected fragments. The queries covered
 * are phases_list, job_list, workstation_job_times (by operator, asked twice, and for a job id
 * with an ampersand) and job_times (by time category, counted by items). Each test takes one
 * connection from the shared DatabaseManager for its inserts and returns it in a finally block.
 */
package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * An FPW_READ_REQUEST of the FP Workshop driver, answered by FPWRequest past XMLHandler's DRIVER check.
 */
class FpwReadTest
{
	@Test
	void phasesListGivesTheTimeCategories() throws Exception
	{
		// The nanoTime suffix keeps this run's ids apart from rows left by earlier runs or by
		// other tests on the same database.
		String sRun = String.valueOf(System.nanoTime());
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			oConnection.createStatement().execute("insert into time_categories (id, description) values ('CAT" + sRun + "', 'Cutting " + sRun + "')");

			String sAnswer = ServerParts.fpwRequest("ph" + sRun + ".xml",
					"<FPW_READ_REQUEST><QUERY name=\"phases_list\"/></FPW_READ_REQUEST>").replaceAll("\\s", "");
			// The answer must open with the XML declaration and a result_phases_list root whose
			// first child is a PHASE.
			assertTrue(sAnswer.startsWith("<?xmlversion=\"1.0\"encoding=\"UTF-8\"?><result_phases_list><PHASE>"), sAnswer);
			assertTrue(sAnswer.contains("<PHASE><ID>CAT" + sRun + "</ID><DESCRIPTION>Cutting" + sRun + "</DESCRIPTION></PHASE>"), sAnswer);

			// a read of two queries answers both
			oConnection.createStatement().execute("insert into jobs (id, description) values ('PJ" + sRun + "', 'Frame')");
			sAnswer = ServerParts.fpwRequest("pj" + sRun + ".xml", "<FPW_READ_REQUEST><QUERY name=\"phases_list\"/><QUERY name=\"job_list\"/>"
					+ "</FPW_READ_REQUEST>").replaceAll("\\s", "");
			assertTrue(sAnswer.contains("<PHASE><ID>CAT" + sRun + "</ID>"), sAnswer);
			// Job rows come back as attributes of a ROW1 element rather than as child elements.
			assertTrue(sAnswer.contains("<ROW1ID=\"PJ" + sRun + "\"DESCRIPTION=\"Frame\"/>"), sAnswer);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	@Test
	void workstationJobTimesGivesEachJobWithItsOperators() throws Exception
	{
		String sRun = String.valueOf(System.nanoTime());
		String sJob = "WJ" + sRun;
		String sWorkstation = "WS" + sRun;
		long lNow = System.currentTimeMillis();
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// The event timestamps are one millisecond apart (lNow - 1, then lNow), so Ann's event
			// comes before Bob's.
			oConnection.createStatement().execute("insert into phase_typologies (id, time_category_id) values ('PT" + sRun + "', 'ID_CUT');"
					+ " insert into phases (id, description, phase_typology_id) values ('SAW" + sRun + "', 'Saw', 'PT" + sRun + "');"
					+ " insert into jobs (id, num_pieces) values ('" + sJob + "', 3);"
					+ " insert into user_activity_events (timestamp, workstation_id, job_id, phase_id, phase_description, user_name, operations, duration)"
					+ " values (" + (lNow - 1) + ", '" + sWorkstation + "', '" + sJob + "', 'SAW" + sRun + "', 'Saw', 'Ann', 2, 60000),"
					+ " (" + lNow + ", '" + sWorkstation + "', '" + sJob + "', 'SAW" + sRun + "', 'Saw', 'Bob', 1, 30000)");

			// as the scheduler's workstations_driver_report asks it: the workstation only
			String sRequest = "<FPW_READ_REQUEST><QUERY name=\"workstation_job_times\"><PARAM>" + sWorkstation + "</PARAM></QUERY></FPW_READ_REQUEST>";
			String sAnswer = ServerParts.fpwRequest("ws" + sRun + ".xml", sRequest).replaceAll("\\s", "");
			// There is no space between date and time because the answer's whitespace was stripped
			// before comparing.
			SimpleDateFormat oFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
			// The expected job totals are 2 + 1 = 3 operations and 60000 + 30000 = 90000 ms. Start
			// is Ann's timestamp minus her duration, (lNow - 1) - 60000 = lNow - 60001, and end is
			// Bob's timestamp lNow. The job has 3 pieces and the answer expects completed true.
			assertTrue(sAnswer.contains("<result_workstation_job_times><workstationid=\"" + sWorkstation + "\"><jobid=\"" + sJob + "\"><phase>Saw</phase>"
					+ "<operatorname=\"Ann\"><operations>2</operations><time>60000</time></operator>"
					+ "<operatorname=\"Bob\"><operations>1</operations><time>30000</time></operator>"
					+ "<operations>3</operations><time>90000</time><completed>true</completed><start>" + oFormat.format(new Date(lNow - 60001))
					+ "</start><end>" + oFormat.format(new Date(lNow)) + "</end></job></workstation></result_workstation_job_times>"), sAnswer);

			// asked again: only the events after the last request
			sAnswer = ServerParts.fpwRequest("ws" + sRun + ".xml", sRequest).replaceAll("\\s", "");
			// A self-closing workstation element means the second answer lists no jobs for it.
			assertTrue(sAnswer.contains("<workstationid=\"" + sWorkstation + "\"/>"), sAnswer);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	@Test
	void workstationJobTimesKeepsAJobWithAnAmpersand() throws Exception
	{
		String sRun = String.valueOf(System.nanoTime());
		String sWorkstation = "WA" + sRun;
		long lNow = System.currentTimeMillis();
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// The job id contains '&', which must be escaped in XML text and attributes.
			oConnection.createStatement().execute("insert into phase_typologies (id, time_category_id) values ('PA" + sRun + "', 'ID_CUT');"
					+ " insert into phases (id, description, phase_typology_id) values ('SAA" + sRun + "', 'Saw', 'PA" + sRun + "');"
					+ " insert into jobs (id, num_pieces) values ('R&D" + sRun + "', 1);"
					+ " insert into user_activity_events (timestamp, workstation_id, job_id, phase_id, phase_description, user_name, operations, duration)"
					+ " values (" + lNow + ", '" + sWorkstation + "', 'R&D" + sRun + "', 'SAA" + sRun + "', 'Saw', 'Ann', 1, 60000)");

			String sAnswer = ServerParts.fpwRequest("wa" + sRun + ".xml", "<FPW_READ_REQUEST><QUERY name=\"workstation_job_times\"><PARAM>"
					+ sWorkstation + "</PARAM></QUERY></FPW_READ_REQUEST>").replaceAll("\\s", "");
			// The answer is expected to carry the job id with the ampersand written as 'e', as in
			// "ReD" + sRun.
			assertTrue(sAnswer.contains("<workstationid=\"" + sWorkstation + "\"><jobid=\"ReD" + sRun + "\"><phase>Saw</phase>"), sAnswer);
			assertTrue(sAnswer.contains("<operations>1</operations><time>60000</time><completed>true</completed>"), sAnswer);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	@Test
	void jobTimesGivesEachFpwPhaseOfTheJob() throws Exception
	{
		String sRun = String.valueOf(System.nanoTime());
		String sJob = "JT" + sRun;
		long lNow = System.currentTimeMillis();
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// assembly counts the items (2) of the job's customer order (of the same id, as a bom gives it)
			oConnection.createStatement().execute("insert into phase_typologies (id, time_category_id, operations_number_id) values"
					+ " ('PT" + sRun + "', 'CAT" + sRun + "', 'items');"
					+ " insert into phases (id, description, phase_typology_id) values ('ASM" + sRun + "', 'Assembly', 'PT" + sRun + "');"
					+ " insert into jobs (id, barcode) values ('" + sJob + "', 'B" + sRun + "');"
					+ " insert into items (code, job_id, customer_order_id, barcode, label) values ('" + sJob + "_01', '" + sJob + "', '" + sJob
					+ "', 'I1" + sRun + "', '01'), ('" + sJob + "_02', '" + sJob + "', '" + sJob + "', 'I2" + sRun + "', '02');"
					+ " insert into user_activity_events (barcode_id, phase_id, timestamp, working, operations) values"
					+ " ('I1" + sRun + "', 'ASM" + sRun + "', " + (lNow - 1) + ", 40000, 1), ('I2" + sRun + "', 'ASM" + sRun + "', " + lNow + ", 20000, 1)");

			// as the scheduler's job report asks it
			String sAnswer = ServerParts.fpwRequest("jt" + sRun + ".xml",
					"<FPW_READ_REQUEST><QUERY name=\"job_times\"><PARAM>" + sJob + "</PARAM></QUERY></FPW_READ_REQUEST>").replaceAll("\\s", "");
			SimpleDateFormat oFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
			// The row is expected per time category, with the phase shown as CAT + sRun. Start is
			// the first event's timestamp minus its working time, (lNow - 1) - 40000 = lNow -
			// 40001. End is lNow, operations is the 2 items, time is 40000 + 20000 = 60000, and
			// the barcode is the job's own.
			assertTrue(sAnswer.contains("<result_job_times><row1><job>" + sJob + "</job><phase>CAT" + sRun + "</phase><start>"
					+ oFormat.format(new Date(lNow - 40001)) + "</start><end>" + oFormat.format(new Date(lNow)) + "</end><operations>2</operations>"
					+ "<completed>true</completed><time>60000</time><barcode>B" + sRun + "</barcode></row1></result_job_times>"), sAnswer);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
