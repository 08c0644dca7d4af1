package com.torbevex.nos2.WI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.neural.mobile.obfuscator.Obfuscator;
import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2DriverConfiguration;
import com.torbevex.nos2.properties.TorbevexPropertiesFile;
import com.torbevex.nos2.util.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class WinIDExporterThreadTest
{
	@Test
	void exportsAnOrderReadyForWIOnce() throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		String sConfigFile = ServerParts.HOME + File.separator + "config" + File.separator + "config.prop";
		// Appending send_to_wi=true and reloading the configuration turns on sending to WI; the
		// leading newline keeps the key off the file's last line.
		Files.writeString(Path.of(sConfigFile), "\nsend_to_wi=true\n", StandardOpenOption.APPEND);
		NOS2Configuration.getInstance().load(sConfigFile);

		String sOrder = "WIX" + System.currentTimeMillis();
		String sSerialNumber = sOrder + "-SN1";
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			Statement oStatement = oConnection.createStatement();
			// orders left by an earlier run count as sent
			oStatement.execute("update customer_orders set notification_status = 64 where id like 'WIX%' and notification_status is null");
			oStatement.execute("insert into partners (id, name, address, zip, city, country, telephone, fax, email, vat) values ('"
					+ sOrder + "-M', 'Service Srl', 'Via Po 2', '10100', 'Torino', 'IT', '011 22', '011 23', 'svc@example.com', 'IT777')");
			oStatement.execute("insert into customer_orders (id, barcode, description, insert_date, end_date, manteiner_id, wi_ready) values ('"
					+ sOrder + "', '4711', 'Windows Rossi', '2026-11-02', '2026-12-01', '" + sOrder + "-M', true)");
			// returning id yields the generated item id, which the serial number and performance
			// rows need as item_id.
			ResultSet oResultSet = oStatement.executeQuery("insert into items (customer_order_id, label, description, width, height, fpc_id,"
					+ " application_id, brand_id, usedestination) values ('" + sOrder + "', 'A1', 'Window 2 leaves', 1200, 1400, 'FPC1', 'APP1',"
					+ " 'BR1', 'residential') returning id");
			oResultSet.next();
			long lItemId = oResultSet.getLong(1);
			oStatement.execute("insert into serial_numbers (item_id, serial_number) values (" + lItemId + ", '" + sSerialNumber + "')");
			oStatement.execute("insert into items_x_performances (item_id, performance_id, value) values (" + lItemId + ", 'UW', '1.3')");
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
		// the CE job import's extended info of the order: the item's glasses
		XMLWriter.writexml(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				"<job><item label=\"A1\"><glasses><glass brand=\"GB\" serie=\"G4\" code=\"33.1\"/></glasses></item></job>".getBytes())),
				NOS2Configuration.getInstance().getExtInfoFolder() + File.separator + sOrder + ".xc2", null);

		// Shutting the thread down in finally stops it whatever the assertions do.
		WinIDExporterThread oWinIDExporterThread = ServerParts.winIDExporterThread();
		try
		{
			String sWij = null;
			// Up to 30 polls 500 ms apart, about 15 seconds, for the exporter to write the .wij
			// path into customer_orders.filename.
			for (int i = 0; i < 30 && sWij == null; i++)
			{
				Thread.sleep(500);
				sWij = ServerParts.value("select filename from customer_orders where id = '" + sOrder + "'");
			}
			assertNotNull(sWij, "order file name");
			File oWij = new File(sWij);
			assertTrue(oWij.exists());

			Map<String, String> oDocuments = new HashMap<>();
			try (ZipFile oZip = new ZipFile(oWij))
			{
				// Each entry is decrypted on its own with mobiledataDecrypt and stored by name as
				// UTF-8 text.
				for (ZipEntry oEntry : java.util.Collections.list(oZip.entries()))
					oDocuments.put(oEntry.getName(), new String(Obfuscator.mobiledataDecrypt(oZip.getInputStream(oEntry).readAllBytes()),
							StandardCharsets.UTF_8));
			}
			// Four entries: the job, the serial number's ce and spec, and the order's manual; the
			// names are printed on failure.
			assertEquals(4, oDocuments.size(), oDocuments.keySet().toString());
			assertTrue(oDocuments.get("wi_job.xc2").contains("sn=\"" + sSerialNumber + "\""));
			// code 33.1 is only in the extended info file, so this shows the glasses were merged
			// into the job.
			assertTrue(oDocuments.get("wi_job.xc2").contains("code=\"33.1\""));
			assertTrue(oDocuments.get(sSerialNumber + "_ce.xc2").contains("pc d=\"UW\" v=\"1.3\""));
			assertTrue(oDocuments.get(sSerialNumber + "_spec.xc2").contains("<glasses>"));
			assertTrue(oDocuments.get(sOrder + "_manual.xc2").contains("name=\"Service Srl\""));

			TorbevexPropertiesFile oNotification = new TorbevexPropertiesFile();
			// The notification is named after the .wij file without its extension, and that name
			// is also its ATTACH_KEY.
			String sKey = oWij.getName().replace(".wij", "");
			oNotification.decrypt(NOS2Configuration.getInstance().getNotificationsFolder() + File.separator + sKey + ".ntf");
			assertEquals(oWij.getPath(), oNotification.getProperty("ATTACH_1"));
			assertEquals(sKey, oNotification.getProperty("ATTACH_KEY"));

			String sMatFile = ServerParts.value("select filename from serial_numbers where serial_number = '" + sSerialNumber + "'");
			// The mat file is decrypted with dataDecrypt, not mobiledataDecrypt, and read as
			// UTF-16LE.
			String sMat = new String(Obfuscator.dataDecrypt(Files.readAllBytes(
					new File(NOS2DriverConfiguration.getInstance().getFPProDotMatrixMatFolder(), sMatFile).toPath())), "UTF-16LE");
			assertTrue(sMat.contains("<job_mat code=\"" + sOrder + "\"><item barcodes=\"" + sSerialNumber + "\" label=\"A1\"/>"), sMat);

			// the next poll makes nothing new
			String[] oSent = new File(NOS2Configuration.getInstance().getWISendFolder()).list();
			// The send folder is listed before a six-second wait that lets the exporter poll
			// again; an equal count and an unchanged filename show the order went out once.
			Thread.sleep(6000);
			assertEquals(oSent.length, new File(NOS2Configuration.getInstance().getWISendFolder()).list().length);
			assertEquals(sWij, ServerParts.value("select filename from customer_orders where id = '" + sOrder + "'"));
		}
		finally
		{
			oWinIDExporterThread.shutdown();
		}
	}

	@Test
	void matFileHoldsTheSerialNumbersWithoutOneWhenTheLastHasOne() throws Exception
	{
		String sOrder = "WIM" + System.currentTimeMillis();
		// the order's last serial number is already in a mat file, the first one is not
		File oOldMatFile = new File(NOS2DriverConfiguration.getInstance(ServerParts.start()).getFPProDotMatrixMatFolder(), sOrder + ".xc1");
		oOldMatFile.getParentFile().mkdirs();
		Files.writeString(oOldMatFile.toPath(), "");
		ServerParts.sql("insert into customer_orders (id, barcode) values ('" + sOrder + "', '" + sOrder + "')",
				"insert into items (customer_order_id, label) values ('" + sOrder + "', 'A1')",
				"insert into serial_numbers (item_id, serial_number) select id, '" + sOrder + "-SN1' from items where customer_order_id = '" + sOrder + "'",
				"insert into serial_numbers (item_id, serial_number, filename) select id, '" + sOrder + "-SN2', '" + oOldMatFile.getName()
						+ "' from items where customer_order_id = '" + sOrder + "'");

		// createFPPRoMat runs directly, without the exporter thread, with null as its second
		// argument.
		new CreateExpFile(ServerParts.databaseManager(), ServerParts.start()).createFPPRoMat(sOrder, null);

		String sMatFile = ServerParts.value("select filename from serial_numbers where serial_number = '" + sOrder + "-SN1'");
		File oMatFile = new File(NOS2DriverConfiguration.getInstance().getFPProDotMatrixMatFolder(), sMatFile);
		assertTrue(oMatFile.exists(), sMatFile);
		String sMat = new String(Obfuscator.dataDecrypt(Files.readAllBytes(oMatFile.toPath())), "UTF-16LE");
		// The quote closing right after SN1 in barcodes means the new file lists SN1 alone,
		// leaving out SN2, which already has a file.
		assertTrue(sMat.contains("<job_mat code=\"" + sOrder + "\"><item barcodes=\"" + sOrder + "-SN1\" label=\"A1\"/>"), sMat);
	}
}
