/*
 * Clocks a badge at an attendance clock with TIME_MARKER requests, giving times as offsets from
 * today's local midnight, and reads back the attendance rows the server keeps. clock() inserts the
 * user, the badge and a working time for every day, then logs the clock device in. attendances()
 * lists the user's rows as "from to corrected duration overtime;" with a fresh connection.
 */
package com.torbevex.nos2.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

import java.net.DatagramSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

/**
 * Time marker: a badge clocks IN and OUT at an attendance clock; the server answers with the corrected times
 * and keeps the events and one attendance, closed by the OUT; INFO lists the day's events.
 */
class TimeMarkerRequestHandlerTest
{
	@Test
	void anInThenAnOutOfTheSameUserGiveOneClosedAttendance() throws Exception
	{
		String sMark = "T" + System.nanoTime();
		// Today's midnight in the JVM's zone, in ms; the request times below are offsets from it.
		long lDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		DatagramSocket oClock = clock(sMark);

		// 29130000 ms is 8 h 5 min 30 s, so the IN falls at 08:05:30 and the reply shows 08:05.
		String sIn = ServerParts.deviceRequest(oClock, "{QUEUENAME=TIME_MARKER,UDP_ID=4,TIME=" + (lDay + 29130000) + ",MACHINE_ID=TM1,USER=B"
				+ sMark + ",USER_TYPE=BADGE,TYPE=IN}");
		assertTrue(sIn.contains("STATUS=0") && sIn.contains("USER=U" + sMark + "|Anna Verdi|it|0") && sIn.contains("08:05"), sIn);
		// 61800000 ms is 17 h 10 min, ten minutes after the 17:00 end, hence EXTRA=00:10.
		String sOut = ServerParts.deviceRequest(oClock, "{QUEUENAME=TIME_MARKER,UDP_ID=5,TIME=" + (lDay + 61800000) + ",MACHINE_ID=TM1,USER=B"
				+ sMark + ",USER_TYPE=BADGE,TYPE=OUT}");
		assertTrue(sOut.contains("STATUS=0") && sOut.contains("17:10") && sOut.contains("EXTRA=00:10"), sOut);
		String sInfo = ServerParts.deviceRequest(oClock, "{QUEUENAME=TIME_MARKER,UDP_ID=6,TIME=" + (lDay + 61900000) + ",MACHINE_ID=TM1,USER=B"
				+ sMark + ",USER_TYPE=BADGE,TYPE=INFO}");
		assertTrue(sInfo.contains("INFO00=IN|") && sInfo.contains("08:05") && sInfo.contains("INFO01=OUT|") && sInfo.contains("17:10"), sInfo);
		oClock.close();

		// The duration counts from the corrected 08:05:00: 17:10 - 08:05 = 9 h 5 min, minus the
		// one-hour lunch, gives 8 h 5 min = 29100000 ms. The overtime is the 600000 ms after
		// 17:00.
		assertEquals("08:05:30 17:10:00 08:05:00 29100000 600000;", attendances("U" + sMark));
	}

	@Test
	void anInAfterTheLunchBreakOutOpensTheAfternoon() throws Exception
	{
		String sMark = "L" + System.nanoTime();
		long lDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		DatagramSocket oClock = clock(sMark);
		String[] asTypes = { "IN", "OUT", "IN", "OUT" };
		long[] alHours = { 8, 12, 13, 17 };
		for (int i = 0; i < 4; i++)
		{
			String sReply = ServerParts.deviceRequest(oClock, "{QUEUENAME=TIME_MARKER,UDP_ID=" + (10 + i) + ",TIME=" + (lDay + alHours[i] * 3600000)
					+ ",MACHINE_ID=TM1,USER=B" + sMark + ",USER_TYPE=BADGE,TYPE=" + asTypes[i] + "}");
			assertTrue(sReply.contains("STATUS=0"), asTypes[i] + " " + alHours[i] + ": " + sReply);
		}
		oClock.close();

		// The 13:00 IN after the 12:00 OUT opens a second attendance. Each half lasts 4 h =
		// 14400000 ms, with no lunch deducted and no overtime.
		assertEquals("08:00:00 12:00:00 08:00:00 14400000 0;13:00:00 17:00:00 13:00:00 14400000 0;", attendances("U" + sMark));
	}

	/** user U+mark with badge B+mark, working 08:00-17:00 (lunch 12:00, 1 hour) every day, and an attendance clock logged in */
	private static DatagramSocket clock(String sMark) throws Exception
	{
		AccessRequestHandlerTest.execute("insert into users (id, name, language) values ('U" + sMark + "', 'Anna Verdi', 'it')",
				"insert into identification_devices (id, user_id, type) values ('B" + sMark + "', 'U" + sMark + "', 'BADGE')",
				"insert into working_times (id, start_time, end_time, lunch_break_start_time, lunch_break_duration) values ('W" + sMark + "', '08:00', '17:00', '12:00', '01:00')",
				"insert into users_x_working_times (user_id, working_time_id, day_of_week) select 'U" + sMark + "', 'W" + sMark + "', d from generate_series(1, 7) d");
		// Device id clock<mark>, type timemarker, datalink version 1.
		return ServerParts.loginDevice("clock" + sMark, "timemarker", 1);
	}

	private static String attendances(String sUserId) throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		StringBuilder oRows = new StringBuilder();
		ResultSet oResultSet = oConnection.createStatement().executeQuery(
				"select time_from, time_to, corrected_time_from, duration, overtime from attendances where user_id = '" + sUserId + "'");
		while (oResultSet.next())
			oRows.append(oResultSet.getString(1)).append(' ').append(oResultSet.getString(2)).append(' ').append(oResultSet.getString(3))
					.append(' ').append(oResultSet.getLong(4)).append(' ').append(oResultSet.getLong(5)).append(';');
		oDatabaseManager.closeConnection(oConnection);
		return oRows.toString();
	}
}
