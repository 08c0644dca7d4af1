/*
 * Imports CE documents (itt_list, fpc and job) through ServerParts.request, then checks the answer
 * and the rows written for tests, phases, checks, non-conformities and items. The job tests first
 * import a bom built by bom(), because a job document only completes items already imported.
 * m_sRUN is taken once per class and shared by all its tests, which stay apart through prefixes
 * such as T, F, CE and CD. text() opens and closes its own connection for each query.
 */
package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;

import java.io.File;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * The CE documents dropped into InFolder (itt / itt_list, fpc, job) and imported by
 * XMLDocumentHandler's handlers, answered in OutFolder.
 */
class CEImportTest
{
	/**
	 * Computed once when the class loads; every test of one run shares it.
	 */
	private static final String m_sRUN = String.valueOf(System.nanoTime());

	@Test
	void ittListWritesEachTestWithItsPerformancesAndApplications() throws Exception
	{
		ServerParts.xmlHandler();
		ReportRequestTest.sql("insert into item_types (standard, aoc) select 'EN 14351-1', '3' where not exists"
				+ " (select 1 from item_types where standard = 'EN 14351-1' and aoc = '3')");

		// Two ITTs in one list, with ids T<run>/A and "T<run> B", both on laboratory L<run> with
		// the same brand and serie.
		String sAnswer = ServerParts.request("itt" + m_sRUN + ".xml", "<itt_list>"
				+ itt("T" + m_sRUN + "/A", "EN 14351-1", "1230") + itt("T" + m_sRUN + " B", "EN 13659", "800") + "</itt_list>", 20000);

		assertEquals("<NOS2_ITT_RESPONSE><RESULT>OK</RESULT></NOS2_ITT_RESPONSE>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));
		// The ITT id joins the lab name and the test id with '_', replacing spaces and '/': "Lab
		// Rome" and T<run>/A give Lab_Rome_T<run>_A. Performances come back sorted by id, as
		// TT=1.3,WT=E750.
		assertEquals("Lab Rome|BR" + m_sRUN + "|S" + m_sRUN + "|T" + m_sRUN + "/A|EN 14351-1|EXT|PVC|1230|TT=1.3,WT=E750|A1", text(
				"select l.description || '|' || t.brand_id || '|' || s.serie || '|' || t.certificate || '|' || st.standard || '|' || t.usedestination"
				+ " || '|' || t.material_id || '|' || t.width || '|' || (select string_agg(performance_id || '=' || value, ',' order by performance_id)"
				+ " from itt_x_performances where itt_id = t.id) || '|' || (select string_agg(application_id, ',') from itt_x_applications"
				+ " where itt_id = t.id) from itt t join labs l on l.id = t.laboratory_id join series s on s.id = t.serie_id"
				+ " join item_types st on st.id = t.standard_id where t.id = 'Lab_Rome_T" + m_sRUN + "_A'"));
		// the second ITT of the list, on the same (now known) brand, serie and laboratory
		assertEquals("2 1 1", text("select count(*) || ' ' || count(distinct serie_id) || ' ' || (select count(*) from labs where id = 'L"
				+ m_sRUN + "') from itt where laboratory_id = 'L" + m_sRUN + "'"));
	}

	@Test
	void fpcWritesItsPhasesChecksAndNonConformitiesAndIsImportedAgain() throws Exception
	{
		ServerParts.xmlHandler();
		// Two phases: cut<run> with index 1 and incoming_materials with index 0. The first check's
		// nc has no ncs; the second's has one.
		String sFpc = "<fpc name=\"F" + m_sRUN + "\" desc=\"Windows\" lang=\"en\"><phase name=\"cut" + m_sRUN + "\" index=\"1\">"
				+ "<check index=\"1\" name=\"Length\"><nc name=\"Too short\"/></check></phase><phase name=\"incoming_materials\" index=\"0\">"
				+ "<check index=\"1\" name=\"Delivery note\"><nc name=\"Missing\"><ncs name=\"S1\" desc=\"Ask the supplier\"/></nc></check>"
				+ "</phase></fpc>";

		// The same fpc must be accepted on both imports.
		for (int i = 0; i < 2; i++)
		{
			String sAnswer = ServerParts.request("fpc" + m_sRUN + ".xml", sFpc, 20000);
			assertEquals("<NOS2_FPC_RESPONSE><RESULT>OK</RESULT></NOS2_FPC_RESPONSE>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));
		}

		assertEquals("Windows cut" + m_sRUN + " 1", text("select f.description || ' ' || x.phase_id || ' ' || x.fpc_index from fpc f"
				+ " join fpc_x_phases x on x.fpc_id = f.id where f.id = 'F" + m_sRUN + "'"));
		// Check ids are the phase name, _check and the index. This nc without ncs gets three
		// solutions at positions 1 to 3, and only position 3 is blocking, shown as a trailing 1.
		assertEquals("Length Too short: 1 Rework, 2 Accept under concession, 3 No solution: stop the production 1", text(
				"select c.description || ' ' || n.description || ': ' || string_agg(s.position || ' ' || s.id || case when s.blocking = 1"
				+ " then ' 1' else '' end, ', ' order by s.position) from checks c join non_conformities n on n.check_id = c.id"
				+ " join non_conformity_solutions s on s.non_conformity_id = n.id where c.id = 'cut" + m_sRUN + "_check1'"
				+ " group by c.description, n.description"));
		// An nc id adds _nc and its index; the nc with an ncs gets the solution S1 with the ncs
		// description.
		assertEquals("S1 Ask the supplier", text("select id || ' ' || description from non_conformity_solutions"
				+ " where non_conformity_id = 'incoming_materials_check1_nc1'"));
	}

	@Test
	void jobWritesTheCEDataOfTheImportedItemsAndTheirExtendedInfo() throws Exception
	{
		ServerParts.xmlHandler();
		String sJob = "CE" + m_sRUN;
		// The barcode is "3" plus the last five digits of the run; the other job test uses "4", so
		// their barcodes differ.
		String sBarcode = "3" + m_sRUN.substring(m_sRUN.length() - 5);
		String sAnswer = ServerParts.request(sJob + ".xml", bom(sJob, sBarcode), 20000);
		assertEquals("<NOS2_BOM_RESPONSE><RESULT>OK</RESULT></NOS2_BOM_RESPONSE>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));
		// Two statements in one string insert the ITT Lab_Rome_<job>, which the job's itt lab and
		// id resolve to, and its performance WT=E750.
		ReportRequestTest.sql("insert into itt (id, laboratory_id, certificate) values ('Lab_Rome_" + sJob + "', 'LJ" + m_sRUN + "', '"
				+ sJob + "'); insert into itt_x_performances values ('Lab_Rome_" + sJob + "', 'WT', 'E750')");

		// Item 01 gets its fpc, use, application, brand, serie, ITT, the uw performance with
		// certificate C9, a notified body and a glass.
		sAnswer = ServerParts.request(sJob + ".xml", "<job code=\"" + sJob + "\" end=\"2030-01-31\" dop=\"DOP7\"><installer name=\"Inst"
				+ m_sRUN + "\" city=\"Padova\"/><item label=\"01\" fpc=\"F" + m_sRUN + "\" use=\"EXT\" app=\"A1\" brand=\"BR" + m_sRUN
				+ "\" serie=\"S" + m_sRUN + "\" serie_code=\"2\"><itt lab=\"Lab Rome\" lab_id=\"L" + m_sRUN + "\" id=\"" + sJob + "\"/>"
				+ "<pc d=\"uw\" v=\"1.3\" lab=\"Lab Rome\" lab_id=\"L" + m_sRUN + "\" id=\"C9\"/><ente id=\"NB" + m_sRUN + "\" name=\"Body\"/>"
				+ "<glasses><glass code=\"4-16-4\"/></glasses></item></job>", 20000);

		assertEquals("<NOS2_JOB_RESPONSE><RESULT>OK</RESULT></NOS2_JOB_RESPONSE>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));
		assertEquals("2030-01-31 DOP7 Inst" + m_sRUN + " Padova", text("select c.end_date || ' ' || c.dop || ' ' || c.installer_id || ' '"
				+ " || p.city from customer_orders c join partners p on p.id = c.installer_id where c.id = '" + sJob + "'"));
		// The pc d="uw" is stored as performance TT with certificate C9. WT=E750 comes from the
		// ITT, with the job code as its certificate. The serie reads S<run> followed by code 2.
		assertEquals("F" + m_sRUN + " EXT A1 BR" + m_sRUN + " S" + m_sRUN + "2 NB" + m_sRUN + " Body Lab_Rome_" + sJob
				+ " TT=1.3 C9,WT=E750 " + sJob, text("select i.fpc_id || ' ' || i.usedestination || ' ' || i.application_id || ' ' || i.brand_id"
				+ " || ' ' || s.serie || s.serie_code || ' ' || n.id || ' ' || n.name || ' ' || x.itt_id || ' ' || (select string_agg(p.performance_id"
				+ " || '=' || p.value || ' ' || p.certificate, ',' order by p.performance_id) from items_x_performances p where p.item_id = i.id)"
				+ " from items i join series s on s.id = i.serie_id join notified_bodies n on n.id = i.notified_body_id join items_x_itt x"
				+ " on x.item_id = i.id where i.code = '" + sJob + "_01'"));
		// The job import also writes <job>.xc2 into the extended info folder.
		assertTrue(new File(NOS2Configuration.getInstance().getExtInfoFolder(), sJob + ".xc2").exists());

		// an item the bom did not import
		sAnswer = ServerParts.request(sJob + ".xml", "<job code=\"" + sJob + "\"><item label=\"02\"/></job>", 20000);
		assertTrue(sAnswer.contains("<RESULT>KO</RESULT>") && sAnswer.contains("ITEM " + sJob + "_02 not present!"), sAnswer);
	}

	@Test
	void jobItemWithoutFpcKeepsTheDefaultFpc() throws Exception
	{
		ServerParts.xmlHandler();
		String sJob = "CD" + m_sRUN;
		String sBarcode = "4" + m_sRUN.substring(m_sRUN.length() - 5);
		String sAnswer = ServerParts.request(sJob + ".xml", bom(sJob, sBarcode), 20000);
		assertEquals("<NOS2_BOM_RESPONSE><RESULT>OK</RESULT></NOS2_BOM_RESPONSE>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));

		// the item's stored fpc is the bom's default and the job names none
		sAnswer = ServerParts.request(sJob + ".xml", "<job code=\"" + sJob + "\"><item label=\"01\" use=\"EXT\"/></job>", 20000);

		assertEquals("<NOS2_JOB_RESPONSE><RESULT>OK</RESULT></NOS2_JOB_RESPONSE>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));
		assertEquals("default EXT", text("select fpc_id || ' ' || usedestination from items where code = '" + sJob + "_01'"));
	}

	/**
	 * The bom of job sJob (and its customer order) with one item, label 01, whose barcodes begin with sBarcode.
	 */
	private static String bom(String sJob, String sBarcode)
	{
		// One item with label 01, quantity 1 and time 0, and the same barcode list for the order
		// and the bom.
		return "<bom job_type=\"job\" code=\"" + sJob + "\" barcode=\"\" time=\"0\"><item code=\""
				+ sJob + "_01\" label=\"01\" qty=\"1\" barcode=\"" + sBarcode + "010000\"/><customerorders><customerorder code=\"" + sJob + "\">"
				+ "<barcodes><barcode>" + sBarcode + "000000</barcode></barcodes></customerorder></customerorders><barcodes><barcode>"
				+ sBarcode + "000000</barcode></barcodes></bom>";
	}

	static String itt(String sTest, String sStandard, String sWidth)
	{
		// Every ITT built here shares lab L<run>, brand BR<run> and serie S<run> code 1, with
		// performances TT and WT and application A1.
		return "<itt><test lab=\"Lab Rome\" lab_id=\"L" + m_sRUN + "\" id=\"" + sTest + "\" std=\"" + sStandard + "\"/>"
				+ "<item brand=\"BR" + m_sRUN + "\" serie=\"S" + m_sRUN + "\" serie_code=\"1\" desc=\"Window\" use=\"EXT\" mat=\"PVC\" w=\""
				+ sWidth + "\" h=\"1480\"/><pc d=\"TT\" v=\"1.3\"/><pc d=\"WT\" v=\"E750\"/><app c=\"A1\"/></itt>";
	}

	static String text(String sSql) throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// The connection is closed in finally, even when the query throws.
			return BomImportTest.text(oConnection, sSql);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
