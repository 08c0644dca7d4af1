/*
 * Sends time-marker requests through the web request handler and checks what it writes, either
 * with its own query requests or with direct SQL counts. ask wraps each body in a NOS2_WEB_REQUEST
 * envelope of module core. startService starts the handler once and inserts an 8-hour working time
 * whose id is m_sID plus W, which the user tests assign. Each test builds its own user or gate id
 * from m_sID, so rows from separate runs stay apart. Every write must answer OK before the test
 * reads back its effect.
 */
package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbevex.nos2.ServerParts;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Time-marker requests of the web service (the timemarker client). Its module is licence-bound (refused by the
 * stand-in), so the requests are sent as core, reaching the code behind that check; answered by the running
 * WebXMLHandler as NOS2Server.execute() starts it.
 */
class TimeMarkerWebRequestTest
{
	/**
	 * A millisecond time taken once at class load and shared by every row this class inserts; the
	 * suffixes W, A, C and G keep the working time, the two users and the gate apart.
	 */
	private static final String m_sID = "TM" + System.currentTimeMillis();

	@BeforeAll
	static void startService() throws Exception
	{
		// The handler must be running before the first ask call, because it is what answers every
		// request below.
		ServerParts.webXMLHandler();
		// a working time of 8 hours (08:00-17:00, lunch 12:00 for 1 hour)
		ReportRequestTest.sql("insert into working_times (id, description, start_time, end_time, lunch_break_start_time, lunch_break_duration)"
				+ " values ('" + m_sID + "W', 'Day', '08:00', '17:00', '12:00', '01:00')");
	}

	/**
	 * The request name is "timemarker_" plus System.nanoTime, so two requests sent within the same
	 * millisecond still get distinct names; the parsed answer element is returned.
	 */
	private static Element ask(String sType, String sBody) throws Exception
	{
		return ServerParts.webRequest("timemarker_" + System.nanoTime(), "<NOS2_WEB_REQUEST module=\"core\" type=\"" + sType + "\">" + sBody
				+ "</NOS2_WEB_REQUEST>");
	}

	/**
	 * Start and end date are both sDate, so the query covers one day, and only the first ROW is
	 * returned. JDOM's getChild gives null when there is no row, so a caller reading an attribute
	 * would then fail with a NullPointerException.
	 */
	private static Element day(String sUserId, String sDate) throws Exception
	{
		return ask("get", "<QUERY name=\"get_attendances_list\"><PARAM is_modified=\"false\" user_id=\"" + sUserId + "\" group_id=\"tutti\" start_date=\""
				+ sDate + "\" end_date=\"" + sDate + "\"/></QUERY>").getChild("ROW");
	}

	@Test
	void attendancesInOutPermitsAndTheirDeletion() throws Exception
	{
		String sUserId = m_sID + "A";
		ReportRequestTest.sql("insert into users (id, name) values ('" + sUserId + "', 'Anna')");
		// generate_series(0, 6) yields seven rows, one per day_of_week from 0 to 6, all starting
		// 2020-01-01, so any 2030 date finds the W profile.
		ReportRequestTest.sql("insert into users_x_working_times (user_id, working_time_id, day_of_week, start_date) select '" + sUserId + "', '"
				+ m_sID + "W', d, '2020-01-01' from generate_series(0, 6) d");

		// Each array element closes the event_type attribute and opens event_time, so one loop
		// sends IN at 08:00 and OUT at 17:00 on 2030-01-07.
		for (String sEvent : new String[] { "IN\" event_time=\"08:00", "OUT\" event_time=\"17:00" })
			assertEquals("OK", ask("set", "<ATTENDANCE_EVENT user_id=\"" + sUserId + "\" user_name=\"Anna\" event_date=\"2030-01-07\" event_type=\""
					+ sEvent + "\"/>").getChildText("RESULT"));
		List<?> oEvents = ask("get", "<QUERY name=\"get_events_list\"><PARAM is_modified=\"false\" user_id=\"" + sUserId
				+ "\" user_name=\"Anna\" event_date=\"2030-01-07\"/></QUERY>").getChildren("ROW");
		assertEquals(2, oEvents.size());
		// Index 1 is the second listed event, the OUT, whose ID is reused by the delete request
		// further down.
		Element oOut = (Element) oEvents.get(1);
		assertEquals("OUT", oOut.getAttributeValue("TYPE"));
		assertEquals("17:00", oOut.getAttributeValue("CORRECTED_TIME"));
		// From 08:00 to 17:00 is 9 hours; removing the 1-hour lunch leaves 8 worked hours against
		// the 8-hour profile, so nothing is missing.
		Element oDay = day(sUserId, "2030-01-07");
		assertEquals("08:00", oDay.getAttributeValue("WORKING_TIME"));
		assertEquals("08:00", oDay.getAttributeValue("TOT_TIME"));
		assertEquals("00:00", oDay.getAttributeValue("MISSING_TIME"));

		// A FER permit of 04:00 on 2030-01-08 with an empty date_to. That day has no IN or OUT
		// events, so 4 of its 8 hours count as permits and the other 4 as missing.
		assertEquals("OK", ask("set", "<ATTENDANCE_TYPE user_id=\"" + sUserId + "\" user_name=\"Anna\" attendance_type=\"FER\" date_from=\"2030-01-08\""
				+ " date_to=\"\" duration=\"04:00\"/>").getChildText("RESULT"));
		oDay = day(sUserId, "2030-01-08");
		assertEquals("04:00", oDay.getAttributeValue("PERMITS_TIME"));
		assertEquals("04:00", oDay.getAttributeValue("MISSING_TIME"));

		// The delete id is the event ID and its type joined by ";"; once the OUT is gone, the
		// day's total drops to 00:00.
		assertEquals("OK", ask("delete", "<ATTENDANCE_EVENT id=\"" + oOut.getAttributeValue("ID") + ";OUT\"/>").getChildText("RESULT"));
		assertEquals("00:00", day(sUserId, "2030-01-07").getAttributeValue("TOT_TIME"));
	}

	@Test
	void calendarYearClosedDaysAndWorkingTimes() throws Exception
	{
		// a year not in the calendar is added: 1 January a holiday, 3 January 2050 a Monday
		List<?> oDays = ask("get_data", "<QUERY name=\"calendario_list\" id=\"2050\"/>").getChildren("ROW");
		// 2050 is not a leap year, hence 365 rows. Index 0 is 1 January and index 2 is 3 January.
		assertEquals(365, oDays.size());
		assertEquals("fes", ((Element) oDays.get(0)).getAttributeValue("DAY_TYPE"));
		assertEquals("lav", ((Element) oDays.get(2)).getAttributeValue("DAY_TYPE"));

		// The id uses the key=value form "day=2050-01-03". After the update the Monday reads
		// WORKING_DAY 0, and deleting by that row's own ID puts it back to 1.
		assertEquals("OK", ask("update", "<CALENDAR_DAYS id=\"day=2050-01-03\" start_date=\"2050-01-03\" end_date=\"2050-01-04\"/>").getChildText("RESULT"));
		Element oMonday = (Element) ask("get_data", "<QUERY name=\"calendario_list\" id=\"2050\"/>").getChildren("ROW").get(2);
		assertEquals("0", oMonday.getAttributeValue("WORKING_DAY"));
		assertEquals("OK", ask("delete", "<CALENDAR_DAYS id=\"" + oMonday.getAttributeValue("ID") + "\"/>").getChildText("RESULT"));
		assertEquals("1", ((Element) ask("get_data", "<QUERY name=\"calendario_list\" id=\"2050\"/>").getChildren("ROW").get(2)).getAttributeValue("WORKING_DAY"));

		// a working time from 1 February ends the open one of the same day of the week on 31 January
		String sUserId = m_sID + "C";
		ReportRequestTest.sql("insert into users (id, name) values ('" + sUserId + "', 'Carlo')");
		// Both requests use day_of_week 1 and the string "null" as end_date. 2030-01-07 falls in
		// the first period and keeps the W profile; 2030-01-08 is another weekday with no row for
		// this user, so WORNING reads no_profile.
		for (String sStart : new String[] { "2030-01-01", "2030-02-01" })
			assertEquals("OK", ask("set", "<USERS_X_WORKING_TIMES user_id=\"" + sUserId + "\" working_time_id=\"" + m_sID + "W\" day_of_week=\"1\" start_date=\""
					+ sStart + "\" end_date=\"null\"/>").getChildText("RESULT"));
		assertEquals(m_sID + "W", day(sUserId, "2030-01-07").getAttributeValue("WORKING_TIME_ID"));
		assertEquals("no_profile", day(sUserId, "2030-01-08").getAttributeValue("WORNING"));
		assertEquals(1, GestXMLHandlerTest.count("select count(*) from users_x_working_times where user_id = '" + sUserId + "' and end_date = '2030-01-31'"));
	}

	@Test
	void accessGroupsOfAGate() throws Exception
	{
		String sGateId = m_sID + "G";
		ReportRequestTest.sql("insert into gates (id) values ('" + sGateId + "')");

		// tutti (everyone): the gate's access type, its users removed
		assertEquals("OK", ask("set", "<USERS_X_ACCESS_GROUPS user_id=\"tutti\" group_id=\"" + sGateId + "\" access_type=\"3\"/>").getChildText("RESULT"));
		// For tutti the access type is written onto the gates row itself. For a single user such
		// as U1, a users_x_groups row carries it instead.
		assertEquals(1, GestXMLHandlerTest.count("select count(*) from gates where id = '" + sGateId + "' and access_type = 3"));
		assertEquals("OK", ask("set", "<USERS_X_ACCESS_GROUPS user_id=\"U1\" group_id=\"" + sGateId + "\" access_type=\"2\"/>").getChildText("RESULT"));
		assertEquals(1, GestXMLHandlerTest.count("select count(*) from users_x_groups where group_id = '" + sGateId + "' and access_type = 2"));

		// The delete id is the user id and the gate id joined by ";".
		assertEquals("OK", ask("delete", "<USERS_X_ACCESS_GROUPS id=\"U1;" + sGateId + "\"/>").getChildText("RESULT"));
		assertEquals(0, GestXMLHandlerTest.count("select count(*) from users_x_groups where group_id = '" + sGateId + "' and user_id = 'U1'"));
	}
}
