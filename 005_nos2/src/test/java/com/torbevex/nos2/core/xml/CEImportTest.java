package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * S14.8-S14.10: the CE documents dropped into InFolder (itt / itt_list, fpc, job) and imported by
 * XMLDocumentHandler's handlers, answered in OutFolder.
 */
class CEImportTest
{
	private static final String m_sRUN = String.valueOf(System.nanoTime());

	@Test
	void ittListWritesEachTestWithItsPerformancesAndApplications() throws Exception
	{
		ServerParts.xmlHandler();
		ReportRequestTest.sql("insert into item_types (standard, aoc) select 'EN 14351-1', '3' where not exists"
				+ " (select 1 from item_types where standard = 'EN 14351-1' and aoc = '3')");

		String sAnswer = ServerParts.request("itt" + m_sRUN + ".xml", "<itt_list>"
				+ itt("T" + m_sRUN + "/A", "EN 14351-1", "1230") + itt("T" + m_sRUN + " B", "EN 13659", "800") + "</itt_list>", 20000);

		assertEquals("<NOS2_ITT_RESPONSE><RESULT>OK</RESULT></NOS2_ITT_RESPONSE>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));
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
		String sFpc = "<fpc name=\"F" + m_sRUN + "\" desc=\"Windows\" lang=\"en\"><phase name=\"cut" + m_sRUN + "\" index=\"1\">"
				+ "<check index=\"1\" name=\"Length\"><nc name=\"Too short\"/></check></phase><phase name=\"incoming_materials\" index=\"0\">"
				+ "<check index=\"1\" name=\"Delivery note\"><nc name=\"Missing\"><ncs name=\"S1\" desc=\"Ask the supplier\"/></nc></check>"
				+ "</phase></fpc>";

		for (int i = 0; i < 2; i++)
		{
			String sAnswer = ServerParts.request("fpc" + m_sRUN + ".xml", sFpc, 20000);
			assertEquals("<NOS2_FPC_RESPONSE><RESULT>OK</RESULT></NOS2_FPC_RESPONSE>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));
		}

		assertEquals("Windows cut" + m_sRUN + " 1", text("select f.description || ' ' || x.phase_id || ' ' || x.fpc_index from fpc f"
				+ " join fpc_x_phases x on x.fpc_id = f.id where f.id = 'F" + m_sRUN + "'"));
		assertEquals("Length Too short: 1 Rework, 2 Accept under concession, 3 No solution: stop the production 1", text(
				"select c.description || ' ' || n.description || ': ' || string_agg(s.position || ' ' || s.id || case when s.blocking = 1"
				+ " then ' 1' else '' end, ', ' order by s.position) from checks c join non_conformities n on n.check_id = c.id"
				+ " join non_conformity_solutions s on s.non_conformity_id = n.id where c.id = 'cut" + m_sRUN + "_check1'"
				+ " group by c.description, n.description"));
		assertEquals("S1 Ask the supplier", text("select id || ' ' || description from non_conformity_solutions"
				+ " where non_conformity_id = 'incoming_materials_check1_nc1'"));
	}

	static String itt(String sTest, String sStandard, String sWidth)
	{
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
			return BomImportTest.text(oConnection, sSql);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
