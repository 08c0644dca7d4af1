/*
 * Drops semicolon-separated USTD (.csv) and .std files on the running XML handler through
 * ServerParts.request, which waits, with a 20000 limit, for the matching .xml answer. Each test
 * sends two files for one job. The first builds item 78 and its bom. The second file's C line
 * carries only the job; its piece of item 78 must join the existing bom instead of creating a new
 * item. Both tests derive the job id and a six-digit barcode prefix from System.nanoTime, and they
 * read the result through BomImportTest.text.
 */
package com.torbevex.nos2.core.xml;

import static com.torbevex.nos2.core.xml.BomImportTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * A USTD file (*.csv) dropped into InFolder becomes a bom that is imported at once; a piece of an item
 * already imported goes straight into its bill of materials.
 */
class UstdConversionTest
{
	@Test
	void csvBecomesABomAndLaterPiecesJoinTheItem() throws Exception
	{
		ServerParts.xmlHandler();
		long lRun = System.nanoTime();
		String sJob = "U" + lRun;
		// Dividing by 1000 and taking the remainder by 100000 keeps five digits, which %05d pads
		// with zeros. For example, lRun 123456789012 gives 123456789 % 100000 = 56789 and the
		// prefix "356789". Each piece barcode is that prefix followed by 780101 or 780102.
		String sPrefix = "3" + String.format("%05d", lRun / 1000 % 100000);
		String sAnswer = ServerParts.request(sJob + ".csv", "C;" + sJob + ";Job one;2024-05-01\nT;78;Window;CUST1\nS;SER;A100;RAL9010\n"
				+ "P;" + sPrefix + "780101;2;1200\nM;drill\n", sJob + ".csv.xml", 20000);
		// The first answer is a full NOS2_BOM_RESPONSE with RESULT OK.
		assertTrue(sAnswer.contains("<NOS2_BOM_RESPONSE>") && sAnswer.contains("<RESULT>OK</RESULT>"), sAnswer);

		sAnswer = ServerParts.request(sJob + "b.csv", "C;" + sJob + "\nS;SER;A200\nP;" + sPrefix + "780102;1;800\n", sJob + "b.csv.xml", 20000);
		// The second answer differs: once whitespace and the XML declaration are stripped, it must
		// be nothing but a RESULT OK element.
		assertEquals("<RESULT>OK</RESULT>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));

		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// The item's code is the job plus "_78" and its barcode is the prefix plus 780000. Its
			// description and customer come from the T line, and its series, series code and
			// treatment come from the S line.
			assertEquals(sPrefix + "780000 Window SERA100 RAL9010 prof_external CUST1", text(oConnection, "select i.barcode || ' ' || i.description"
					+ " || ' ' || s.serie || s.serie_code || ' ' || r.treatment_id || ' ' || r.type || ' ' || c.customer_id from items i"
					+ " join series s on s.id = i.serie_id join items_x_treatments r on r.item_id = i.id join customer_orders c"
					+ " on c.id = i.customer_order_id where i.code = '" + sJob + "_78'"));
			// Both pieces sit under the same item-level bom node, ordered by id. The A100 piece
			// from the first file has quantity 2, machinings 2 and measure 1200; the A200 piece
			// from the second file has 1, 0 and 800.
			assertEquals("SER_A100 2 2 1200, SER_A200 1 0 800", text(oConnection, "select string_agg(b.component_id || ' ' || b.quantity || ' '"
					+ " || b.machinings || ' ' || m.value, ', ' order by b.id) from bom b join items i on i.id = b.item_id"
					+ " join bom p on p.id = b.parent_id and p.level = 'item' join bom_x_measures m on m.bom_id = b.id"
					+ " where i.code = '" + sJob + "_78'"));
		}
		finally
		{
			// closeConnection runs in finally, so the connection goes back to the DatabaseManager
			// even when an assertion fails.
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	@Test
	void stdPiecesOfAnImportedItemJoinIt() throws Exception
	{
		ServerParts.xmlHandler();
		long lRun = System.nanoTime();
		String sJob = "E" + lRun;
		// Leading digit 4 keeps these barcodes apart from the .csv test's. In the .std P line, the
		// ninth field (78) names the item, and no T line is used.
		String sPrefix = "4" + String.format("%05d", lRun / 1000 % 100000);
		String sAnswer = ServerParts.request(sJob + ".std", "C;" + sJob + ";Job one;2024-05-01\nS;SER;A100;RAL9010\n"
				+ "P;1;" + sPrefix + "780101;2;1200;;;;78\n", sJob + ".std.xml", 20000);
		assertTrue(sAnswer.contains("<NOS2_BOM_RESPONSE>") && sAnswer.contains("<RESULT>OK</RESULT>"), sAnswer);

		sAnswer = ServerParts.request(sJob + "b.std", "C;" + sJob + "\nS;SER;A200\nP;1;" + sPrefix + "780102;1;800;;;;78\n", sJob + "b.std.xml", 20000);
		assertEquals("<RESULT>OK</RESULT>", sAnswer.replaceAll("\\s|<\\?.*\\?>", ""));

		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// No machinings column is read here, only component, quantity and measure.
			assertEquals("SER_A100 2 1200, SER_A200 1 800", text(oConnection, "select string_agg(b.component_id || ' ' || b.quantity || ' '"
					+ " || m.value, ', ' order by b.id) from bom b join items i on i.id = b.item_id"
					+ " join bom p on p.id = b.parent_id and p.level = 'item' join bom_x_measures m on m.bom_id = b.id"
					+ " where i.code = '" + sJob + "_78'"));
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
