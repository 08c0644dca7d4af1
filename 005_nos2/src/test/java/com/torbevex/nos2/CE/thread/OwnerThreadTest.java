/*
 * Checks that OwnerThread writes Owner.prop in the configurations folder from the company row and
 * the neural_info serial number, reading the file back with java.util.Properties.
 */
package com.torbevex.nos2.CE.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class OwnerThreadTest
{
	@Test
	void writesOwnerPropFromTheCompanyAndTheServerRows() throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// Deleting every company row first leaves this insert as the only row the thread can
			// read; the update sets the serial number on each neural_info row.
			oConnection.createStatement().execute("delete from company");
			oConnection.createStatement().execute("insert into company (rs, address, city, country, legal, telephone, zip, language, vat)"
					+ " values ('Rossi Srl', 'Via Roma 1', 'Treviso', 'IT', 'Via Roma 1, Treviso', '0422 123', '31100', 'it', 'IT01234567890')");
			oConnection.createStatement().execute("update neural_info set serial_number = 'OWNER-SN'");
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
		File oOwnerFile = new File(NOS2Configuration.getInstance().getConfigurationsFolder(), "Owner.prop");
		// Deleting the old file makes the load below read only what this run writes.
		oOwnerFile.delete();

		OwnerThread oOwnerThread = new OwnerThread(oDatabaseManager, ServerParts.start());
		oOwnerThread.start();
		// join waits at most ten seconds; if the file is not there yet, opening it throws.
		oOwnerThread.join(10000);

		Properties oOwner = new Properties();
		try (FileInputStream oInput = new FileInputStream(oOwnerFile))
		{
			oOwner.load(oInput);
		}
		assertEquals("Rossi Srl", oOwner.getProperty("NAME"));
		// LEG comes from the legal column, not from address.
		assertEquals("Via Roma 1, Treviso", oOwner.getProperty("LEG"));
		assertEquals("0422 123", oOwner.getProperty("PHONE"));
		// No fax value is inserted, so FAX is expected present and empty.
		assertEquals("", oOwner.getProperty("FAX"));
		assertEquals("IT01234567890", oOwner.getProperty("VAT"));
		assertEquals("OWNER-SN", oOwner.getProperty("SN"));
	}
}
