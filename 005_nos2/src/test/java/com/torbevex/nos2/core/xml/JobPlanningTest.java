/*
 * Sends a JOB_PLANNING through ServerParts.request, with a 20000 timeout, and checks the plan
 * stored in customer_order_x_phases. Category CAT<run> has two phases and asks for 3600000 ms with
 * 2 resources; each phase gets 1800000 ms. The first phase gets the expected start, the second the
 * expected end, and the job's end date is set. A phase id like NOSTART, matching no phase, adds
 * nothing, and an empty second planning leaves the job with no plan rows.
 */
package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * A JOB_PLANNING of the FP Workshop driver dropped into InFolder plans the job's phases (FPWRequest).
 */
class JobPlanningTest
{
	@Test
	void jobPlanningPlansThePhasesOfEachCategory() throws Exception
	{
		ServerParts.xmlHandler();
		String sRun = String.valueOf(System.nanoTime());
		String sJob = "JP" + sRun;
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// Two phases share the category the request names, so that category covers both of
			// them.
			oConnection.createStatement().execute("insert into jobs (id) values ('" + sJob + "');"
					+ " insert into phases (id, time_category_id) values ('CUT1_" + sRun + "', 'CAT" + sRun + "'), ('CUT2_" + sRun + "', 'CAT" + sRun + "')");

			String sAnswer = ServerParts.request(sJob + ".xml", "<JOB_PLANNING job_id=\"" + sJob + "\" end_date=\"2026-05-31\">"
					+ "<phase id=\"CAT" + sRun + "\"><expected_time>3600000</expected_time><resources>2</resources>"
					+ "<expected_start>2026-05-04 08:00:00</expected_start><expected_end>2026-05-04 10:00:00</expected_end></phase>"
					+ "<phase id=\"NOSTART\"><expected_time>60000</expected_time></phase></JOB_PLANNING>", 20000);
			// The regex removes all whitespace and the XML declaration before the exact
			// comparison.
			assertEquals("<FPW_JOB_PALNNING_RESPONSE><RESULT>OK</RESULT></FPW_JOB_PALNNING_RESPONSE>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));
			// Expected value: end date, then each phase with its time, the expected start for CUT1
			// and the expected end for CUT2, ordered by phase id.
			assertEquals("2026-05-31 CUT1_" + sRun + " 1800000 2026-05-04 08:00:00, CUT2_" + sRun + " 1800000 2026-05-04 10:00:00",
					BomImportTest.text(oConnection, "select min(j.end_date::text) || ' ' || string_agg(x.phase_id || ' ' || x.time || ' '"
					+ " || case when x.phase_id like 'CUT1%' then x.expected_start else x.expected_end end, ', ' order by x.phase_id)"
					+ " from jobs j join customer_order_x_phases x on x.customer_order_id = j.id where j.id = '" + sJob + "'"));

			// planned again: the old plan is replaced
			ServerParts.request(sJob + ".xml", "<JOB_PLANNING job_id=\"" + sJob + "\"/>", 20000);
			// The second request has no phase elements; the count of zero shows the earlier rows
			// were removed.
			assertEquals("0", BomImportTest.text(oConnection, "select count(*) from customer_order_x_phases where customer_order_id = '" + sJob + "'"));
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
