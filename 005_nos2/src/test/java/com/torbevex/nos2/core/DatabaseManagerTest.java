/*
 * Checks DatabaseManager against the sample home's database: the log records a successful
 * connection, editSN writes the serial number into neural_info, and a thread blocked in
 * getConnection on a full pool is served once another connection is closed.
 */
package com.torbevex.nos2.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class DatabaseManagerTest
{
	@Test
	void connectsToTheDatabaseOfTheSampleHomeAndEditSNStoresTheSerialNumber() throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		// The shared manager has already connected, so its log under HOME must show the success
		// message.
		String sLog = Files.readString(Path.of(ServerParts.HOME.getPath(), "log", "NOS2.log"));
		assertTrue(sLog.contains("Database connection successful"), sLog);

		String sSN = "SN-" + System.nanoTime();
		oDatabaseManager.editSN(sSN);

		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			ResultSet oResultSet = oConnection.createStatement().executeQuery("select serial_number from neural_info");
			// Only the first neural_info row is read and compared.
			assertTrue(oResultSet.next());
			assertEquals(sSN, oResultSet.getString(1));
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	@Test
	void aConnectionClosedWhileTheOthersAreInUseGoesToTheThreadWaitingForOne() throws Exception
	{
		// a pool of its own, all its connections in use
		DatabaseManager oDatabaseManager = new DatabaseManager(ServerParts.start());
		// A manager of its own, so that taking all getMaxActive connections does not starve the
		// other tests' shared pool.
		assertTrue(oDatabaseManager.init());
		List<Connection> oConnections = new ArrayList<>();
		for (int i = 0; i < NOS2Configuration.getInstance().getMaxActive(); i++)
			oConnections.add(oDatabaseManager.getConnection());
		try
		{
			// supplyAsync calls getConnection on a pool thread, where it blocks; the half-second
			// sleep lets it start waiting before a connection is returned.
			CompletableFuture<Connection> oWaiting = CompletableFuture.supplyAsync(oDatabaseManager::getConnection);
			Thread.sleep(500);
			oDatabaseManager.closeConnection(oConnections.remove(0));
			// get waits for the blocked call, and its connection joins the list so the finally
			// block closes it too.
			oConnections.add(oWaiting.get());
			assertNotNull(oConnections.get(oConnections.size() - 1));
		}
		finally
		{
			for (Connection oConnection : oConnections)
				oDatabaseManager.closeConnection(oConnection);
		}
	}
}
