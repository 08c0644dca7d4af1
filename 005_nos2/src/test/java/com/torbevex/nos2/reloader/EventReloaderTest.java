package com.torbevex.nos2.reloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Drops log files into the reload folder and checks that their lines reach device_message, or the
 * message handler's log when the handler has already taken them.
 */
class EventReloaderTest
{
	@Test
	void aCellServerLogIsReplayedIntoTheStoredEvents() throws Exception
	{
		ServerParts.eventReloader();
		// The millisecond id keeps each run's rows apart. The LIKE patterns end with ',' so that a
		// longer id sharing this prefix does not match.
		long lId = System.currentTimeMillis();
		// reload.prop of the sample home: ALL the queues but CELL, TYPE=RELOAD; this file asks for CELL only
		String sLines = "CONF\nEVENT=CELL\nEND!\n"
				+ "10 Dec 2026, 10.00.00.000 -  INFO   - MessageHandler[WS1] - {QUEUENAME=CELL_EVENT,UDP_ID=" + lId + ",TIME=1700000000000,STATE=ON}\n"
				+ "10 Dec 2026, 10.00.01.000 -  INFO   - MessageHandler[WS1] - {QUEUENAME=USER_EVENT,UDP_ID=" + lId + ",TIME=1700000000000}\n";

		// the file is taken (renamed .tmp), replayed, then removed
		assertTrue(reload("reload-" + lId + ".txt", sLines));

		// the CELL line is stored as the device sent it, and the server's MessageHandler takes it
		String sStored = "{QUEUE=CELL_EVENT,MESSAGEID=" + lId + ",TIME=1700000000000,STATE=ON}";
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			ResultSet oResultSet = oConnection.createStatement().executeQuery(
					"select timestamp, message from device_message where message like '%MESSAGEID=" + lId + ",%'");
			// Either the row is still stored or the handler has taken it. Either way, only the
			// CELL_EVENT line may count.
			if (oResultSet.next())
			{
				assertEquals(1700000000000L, oResultSet.getLong(1));
				assertEquals(sStored, oResultSet.getString(2));
				// A second row would mean the USER_EVENT line was replayed, although the CONF
				// block asks for CELL only.
				assertFalse(oResultSet.next());
			}
			else
				assertTrue(Files.readString(new File(ServerParts.HOME, "log/NOS2.log").toPath()).contains("Handling message: " + sStored));
		}
		finally
		{
			// Removes only this run's rows, so rows that later tests store stay in the table.
			oConnection.createStatement().execute("delete from device_message where message like '%MESSAGEID=" + lId + ",%'");
			oDatabaseManager.closeConnection(oConnection);
			ServerParts.stopMessageHandler(); // the device messages that later tests store stay in the table
		}
	}

	@Test
	void aLineWithoutTimeIsSkippedAndTheLinesAfterItAreReplayed() throws Exception
	{
		ServerParts.eventReloader();
		long lId = System.currentTimeMillis();
		String sLines = "CONF\nEVENT=CELL\nEND!\n"
				+ "10 Dec 2026, 10.00.00.000 -  INFO   - MessageHandler[WS1] - {QUEUENAME=CELL_EVENT,UDP_ID=" + lId + ",STATE=ON}\n"
				+ "10 Dec 2026, 10.00.01.000 -  INFO   - MessageHandler[WS1] - {QUEUENAME=CELL_EVENT,UDP_ID=" + (lId + 1) + ",TIME=1700000000000,STATE=ON}\n";

		// the file is replayed to its end, then removed
		assertTrue(reload("reload-" + lId + ".txt", sLines));

		// the line after it is stored, and the server's MessageHandler may have taken it already
		String sStored = "{QUEUE=CELL_EVENT,MESSAGEID=" + (lId + 1) + ",TIME=1700000000000,STATE=ON}";
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// Exact match on the stored text: the skipped line, with no TIME, must not have
			// produced this message.
			assertTrue(oConnection.createStatement().executeQuery("select 1 from device_message where message = '" + sStored + "'").next()
					|| Files.readString(new File(ServerParts.HOME, "log/NOS2.log").toPath()).contains("Handling message: " + sStored));
		}
		finally
		{
			oConnection.createStatement().execute("delete from device_message where message = '" + sStored + "'");
			oDatabaseManager.closeConnection(oConnection);
			ServerParts.stopMessageHandler();
		}
	}

	/**
	 * Drops sLines into the reload folder as the file sFileName (written aside, then moved in at once) and waits up
	 * to 10 s for EventReloader to take it (renamed .tmp), replay it and remove it.
	 * @return whether the file, and its .tmp, are gone
	 */
	private static boolean reload(String sFileName, String sLines) throws Exception
	{
		// The file is written outside the reload folder first, so the reloader never sees it half
		// written. ATOMIC_MOVE throws if HOME and the reload folder are on different file stores.
		File oDraft = new File(ServerParts.HOME, sFileName);
		Files.writeString(oDraft.toPath(), sLines);
		File oReloadFile = new File(NOS2Configuration.getInstance().getReloadFolder(), sFileName);
		Files.move(oDraft.toPath(), oReloadFile.toPath(), StandardCopyOption.ATOMIC_MOVE);

		File oTmpFile = new File(oReloadFile.getPath() + ".tmp");
		// 100 polls of 100 ms give the 10 s limit. The loop ends early once neither name exists.
		for (int i = 0; i < 100 && (oReloadFile.exists() || oTmpFile.exists()); i++)
			Thread.sleep(100);
		return !(oReloadFile.exists() || oTmpFile.exists());
	}
}
