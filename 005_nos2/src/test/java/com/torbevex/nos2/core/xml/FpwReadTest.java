package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * S14.4: an FPW_READ_REQUEST of the FP Workshop driver, answered by FPWRequest past XMLHandler's DRIVER check.
 */
class FpwReadTest
{
	@Test
	void phasesListGivesTheTimeCategories() throws Exception
	{
		String sRun = String.valueOf(System.nanoTime());
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			oConnection.createStatement().execute("insert into phases (id, description, time_category_id) values"
					+ " ('SAW" + sRun + "', 'Cutting " + sRun + "', 'CAT" + sRun + "')");

			String sAnswer = ServerParts.fpwRequest("ph" + sRun + ".xml",
					"<FPW_READ_REQUEST><QUERY name=\"phases_list\"/></FPW_READ_REQUEST>").replaceAll("\\s", "");
			assertTrue(sAnswer.startsWith("<?xmlversion=\"1.0\"encoding=\"UTF-8\"?><result_phases_list><PHASE>"), sAnswer);
			assertTrue(sAnswer.contains("<PHASE><ID>CAT" + sRun + "</ID><DESCRIPTION>Cutting" + sRun + "</DESCRIPTION></PHASE>"), sAnswer);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
