package com.torbevex.nos2.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class DatabaseManagerTest
{
	@Test
	void connectsToTheDatabaseOfTheSampleHomeAndEditSNStoresTheSerialNumber() throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		String sLog = Files.readString(Path.of(ServerParts.HOME.getPath(), "log", "NOS2.log"));
		assertTrue(sLog.contains("Database connection successful"), sLog);

		String sSN = "SN-" + System.nanoTime();
		oDatabaseManager.editSN(sSN);

		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			ResultSet oResultSet = oConnection.createStatement().executeQuery("select serial_number from neural_info");
			assertTrue(oResultSet.next());
			assertEquals(sSN, oResultSet.getString(1));
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
