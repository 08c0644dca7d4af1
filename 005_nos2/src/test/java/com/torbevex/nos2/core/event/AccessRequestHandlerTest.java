package com.torbevex.nos2.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

import java.net.DatagramSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

/**
 * Gate access control: a gate sends ACCESS_EVENT with a badge; the server answers whether the badge passes
 * and logs the event of the gate.
 */
class AccessRequestHandlerTest
{
	@Test
	void aBadgeSharingAGroupWithTheGatePassesAnotherIsRefusedAndBothAreLogged() throws Exception
	{
		// A mark from the clock keeps this test's rows apart from other runs.
		String sMark = "A" + System.nanoTime();
		// Badge B belongs to U, whose group staff is admitted by the gate. Badge C belongs to V,
		// who is only in visitors.
		execute("insert into gates (id, description) values ('G" + sMark + "', 'Main gate')",
				"insert into users (id, name, language) values ('U" + sMark + "', 'Mario Rossi', 'en'), ('V" + sMark + "', 'Luca Bianchi', 'it')",
				"insert into identification_devices (id, user_id, type) values ('B" + sMark + "', 'U" + sMark + "', 'BADGE'), ('C" + sMark + "', 'V" + sMark + "', 'BADGE')",
				"insert into users_x_groups (user_id, group_id) values ('U" + sMark + "', 'staff" + sMark + "'), ('V" + sMark + "', 'visitors" + sMark + "')",
				"insert into gates_x_groups (gate_id, group_id) values ('G" + sMark + "', 'staff" + sMark + "')");
		DatagramSocket oGate = ServerParts.loginDevice("gate" + sMark, "gate", 1);

		String sAllowed = ServerParts.deviceRequest(oGate, "{QUEUENAME=ACCESS_EVENT,UDP_ID=3,TIME=1700000000000,MACHINE_ID=G" + sMark
				+ ",USER=B" + sMark + ",USER_TYPE=BADGE}");
		// A granted badge gets STATUS=0, and USER carries the id, name and language joined by '|',
		// ending in |0.
		assertTrue(sAllowed.contains("USER=U" + sMark + "|Mario Rossi|en|0") && sAllowed.contains("STATUS=0")
				&& sAllowed.contains("COMMAND=REPLY") && sAllowed.contains("UDP_ID=3"), sAllowed);
		String sRefused = ServerParts.deviceRequest(oGate, "{QUEUENAME=ACCESS_EVENT,UDP_ID=4,TIME=1700000001000,MACHINE_ID=G" + sMark
				+ ",USER=C" + sMark + ",USER_TYPE=BADGE}");
		// A refused badge gets STATUS=2 and keeps its own UDP_ID.
		assertTrue(sRefused.contains("STATUS=2") && sRefused.contains("UDP_ID=4"), sRefused);
		oGate.close();

		// Both events are listed in timestamp order, each as type, user and the gate's
		// description.
		assertEquals("ACCESS_GRANTED U" + sMark + " Main gate,ACCESS_DENIED V" + sMark + " Main gate,", gateEvents("G" + sMark));
	}

	@Test
	void aBadgeInTheSecondWorkingTimeOfTheDayPasses() throws Exception
	{
		String sMark = "W" + System.nanoTime();
		// 15:00 falls outside 08:00-12:00 and inside 14:00-18:00, so only the second working time
		// can admit the badge.
		execute("insert into gates (id, description, access_type) values ('G" + sMark + "', 'Side gate', 2)",
				"insert into users (id, name, language) values ('U" + sMark + "', 'Mario Rossi', 'en')",
				"insert into identification_devices (id, user_id, type) values ('B" + sMark + "', 'U" + sMark + "', 'BADGE')",
				"insert into working_times (id, start_time, end_time) values ('M" + sMark + "', '08:00', '12:00'), ('N" + sMark + "', '14:00', '18:00')",
				"insert into gates_x_working_times (gate_id, working_time_id, day) values ('G" + sMark + "', 'M" + sMark + "', 4), ('G" + sMark + "', 'N" + sMark + "', 4)");
		DatagramSocket oGate = ServerParts.loginDevice("gate" + sMark, "gate", 1);
		// The time is the epoch millis of 15:00 in the system default zone.
		long lThursday = LocalDateTime.of(2026, 12, 10, 15, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		String sReply = ServerParts.deviceRequest(oGate, "{QUEUENAME=ACCESS_EVENT,UDP_ID=5,TIME=" + lThursday + ",MACHINE_ID=G" + sMark
				+ ",USER=B" + sMark + ",USER_TYPE=BADGE}");
		oGate.close();
		assertTrue(sReply.contains("STATUS=0") && sReply.contains("UDP_ID=5"), sReply);
	}

	static void execute(String... sStatements) throws Exception
	{
		ServerParts.sql(sStatements);
	}

	private static String gateEvents(String sGateId) throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		StringBuilder oEvents = new StringBuilder();
		// the event is logged after the reply has been sent
		for (int i = 0; i < 25 && oEvents.indexOf("DENIED") < 0; i++)
		{
			Thread.sleep(200);
			// The events are rebuilt on every pass, so only the last reading is returned.
			oEvents.setLength(0);
			ResultSet oResultSet = oConnection.createStatement().executeQuery(
					"select event_type, user_id, gate_description from user_gate_events where gate_id = '" + sGateId + "' order by timestamp");
			while (oResultSet.next())
				oEvents.append(oResultSet.getString(1)).append(' ').append(oResultSet.getString(2)).append(' ').append(oResultSet.getString(3)).append(',');
		}
		oDatabaseManager.closeConnection(oConnection);
		return oEvents.toString();
	}
}
