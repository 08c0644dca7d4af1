package com.torbevex.nos2.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * S7 stored events: a device message stored as the device gateway stores it is handled by the server's
 * MessageHandler (by its queue) into the event tables, then deleted.
 */
class StoredEventTest
{
	@BeforeEach
	void startMessageHandler() throws Exception
	{
		// a message that an earlier test left, and that its handler does not take, would come first again and again
		execute("delete from device_message");
		ServerParts.messageHandler();
	}

	@AfterEach
	void stopMessageHandler()
	{
		ServerParts.stopMessageHandler();
	}

	@Test
	void aUserEventBecomesAUserWorkstationEvent() throws Exception
	{
		String sMark = "U" + System.nanoTime();
		execute("insert into workstations (id, description) values ('" + sMark + "', 'Saw " + sMark + "')");
		execute("insert into users (id, name) values ('" + sMark + "', 'Rossi')");
		execute("insert into identification_devices (id, user_id, type) values ('B" + sMark + "', '" + sMark + "', 'BADGE')");

		assertTrue(handled("{QUEUE=USER_EVENT,MESSAGEID=1,TIME=1700000000000,DURATION=5,TYPE=ACCESS_GRANTED,MACHINE_ID=" + sMark
				+ ",USER=B" + sMark + ",USER_TYPE=BADGE}"));
		assertEquals("1700000000000|ACCESS_GRANTED|5|" + sMark + "|Rossi|Saw " + sMark, row("select timestamp, event_type, duration, user_id,"
				+ " user_name, workstation_description from user_workstation_events where workstation_id = '" + sMark + "'"));
	}

	/**
	 * Stores a message as the device gateway does (the server's MessageHandler.saveMessage, TIME as its time)
	 * and waits until the server's MessageHandler has handled and deleted it.
	 */
	static boolean handled(String sMessage) throws Exception
	{
		long lTime = Long.parseLong(sMessage.replaceAll(".*[{,]TIME=(\\d+).*", "$1"));
		assertTrue(ServerParts.messageHandler().saveMessage(sMessage, lTime));
		for (int i = 0; i < 50; i++)
		{
			Thread.sleep(200);
			if (row("select count(*) from device_message where message = '" + sMessage + "'").equals("0"))
				return true;
		}
		return false;
	}

	/**
	 * The first row of a query, its columns joined by '|' ("" when there is none).
	 */
	static String row(String sSql) throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			ResultSet oResultSet = oConnection.createStatement().executeQuery(sSql);
			String sRow = "";
			if (oResultSet.next())
			{
				for (int i = 1; i <= oResultSet.getMetaData().getColumnCount(); i++)
					sRow += (i > 1 ? "|" : "") + oResultSet.getString(i);
			}
			return sRow;
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	static void execute(String sSql) throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			oConnection.createStatement().execute(sSql);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
