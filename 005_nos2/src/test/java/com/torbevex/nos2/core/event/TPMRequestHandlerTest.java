/*
 * Drives a shop-floor terminal, logged in over UDP as device tpm<mark>, through TPM_EVENT
 * requests, then checks the reply's keys and the database rows each request leaves. Before each
 * test the operator, badge and phase rows are inserted and the terminal logs in. After each test
 * the socket is closed. Every id carries the per-test mark, so rows of earlier runs in the same
 * database never match the queries. request() sends the operator's badge by default and turns the
 * "{KEY=value, ...}" reply into a map, while productionEvent() adds an activity row with no start
 * through the message handler.
 */
package com.torbevex.nos2.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.neural.mobile.obfuscator.Obfuscator;
import com.torbevex.nos2.ServerParts;

import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Shop-floor terminals: TPM_EVENT requests of a logged-in terminal (datalink version 1), answered by
 * TPMRequestHandler, and the rows they leave.
 */
class TPMRequestHandlerTest
{
	/**
	 * Suffix of every id a test inserts or sends (U, B, F and the tests' K, N, W, G prefixes); set
	 * anew before each test.
	 */
	private String m_sMark;
	/**
	 * UDP socket of the logged-in terminal, used for every request of a test and closed in logout.
	 */
	private DatagramSocket m_oTerminal;

	@BeforeEach
	void loginTerminalWithAUser() throws Exception
	{
		// nanoTime differs between calls, so each test gets its own user, badge and phase even
		// when the database keeps the rows of earlier runs.
		m_sMark = "T" + System.nanoTime();
		// the operator U<mark>, known by the badge B<mark>; the phase F<mark>
		sql("insert into users (id, name, language) values ('U" + m_sMark + "', 'Ann Smith', 'en')",
				"insert into identification_devices (id, user_id, type) values ('B" + m_sMark + "', 'U" + m_sMark + "', 'BADGE')",
				"insert into phases (id, description, number, direct) values ('F" + m_sMark + "', 'Assembly', 3, 1)");
		// The device id tpm<mark> must match the TPM_ID that request() sends and the
		// devices_x_groups row of the group test.
		m_oTerminal = ServerParts.loginDevice("tpm" + m_sMark, "tpm", 1);
	}

	@AfterEach
	void logout()
	{
		m_oTerminal.close();
	}

	@Test
	void getControlAnswersThePhasesChecks() throws Exception
	{
		// check_index sets the order of the reply: K1 with index 1 comes back as C00 and K2 as
		// C01.
		sql("insert into checks (id, description, phase_id, check_index) values ('K1" + m_sMark + "', 'Visual check', 'F" + m_sMark + "', 1)",
				"insert into checks (id, description, phase_id, check_index) values ('K2" + m_sMark + "', 'Gaskets', 'F" + m_sMark + "', 2)");

		// UDP_ID comes back unchanged in the reply, which pairs each answer with its request.
		Map<String, String> oReply = request("UDP_ID=5,TYPE=GET_CONTROL,PHASE_ID=F" + m_sMark);
		assertEquals("0", oReply.get("STATUS"));
		assertEquals("REPLY", oReply.get("COMMAND"));
		assertEquals("5", oReply.get("UDP_ID"));
		// Each check is sent as id|index|description under keys C00, C01, and so on, numbered from
		// 00 in index order.
		assertEquals("K1" + m_sMark + "|1|Visual check", oReply.get("C00"));
		assertEquals("K2" + m_sMark + "|2|Gaskets", oReply.get("C01"));
		// The phase has two checks, so the numbering stops at C01.
		assertFalse(oReply.containsKey("C02"));

		// a badge nobody has: a guest is registered for it; a PIN nobody has is refused (STATUS 1, user unknown)
		assertEquals("0", request("UDP_ID=6,TYPE=GET_CONTROL,PHASE_ID=F" + m_sMark, "G" + m_sMark, "BADGE").get("STATUS"));
		// The guest's user id is the badge id itself, G<mark>.
		assertEquals("G" + m_sMark, query("select user_id from identification_devices where id = 'G" + m_sMark + "'"));
		// Map.of equality also proves the refusal carries no keys beyond UDP_ID, STATUS and
		// COMMAND.
		assertEquals(Map.of("UDP_ID", "7", "STATUS", "1", "COMMAND", "REPLY"), request("UDP_ID=7,TYPE=GET_CONTROL,PHASE_ID=F" + m_sMark,
				"P" + m_sMark, "PIN"));
	}

	@Test
	void getNotConformityAndGetTreatmentAnswerThePhasesNonConformitiesAndTheirSolutions() throws Exception
	{
		sql("insert into checks (id, description, phase_id, check_index) values ('K" + m_sMark + "', 'Gaskets', 'F" + m_sMark + "', 1)",
				"insert into non_conformities (id, description, check_id) values ('N" + m_sMark + "', 'Gasket torn', 'K" + m_sMark + "')",
				"insert into non_conformity_solutions (id, description, non_conformity_id, position) values ('AC02', 'Accept', 'N" + m_sMark + "', 2)",
				"insert into non_conformity_solutions (id, description, non_conformity_id, position) values ('AC01', 'Rework', 'N" + m_sMark + "', 1)");

		Map<String, String> oReply = request("UDP_ID=8,TYPE=GET_NOT_CONFORMITY,PHASE_ID=F" + m_sMark);
		assertEquals("0", oReply.get("STATUS"));
		assertEquals("N" + m_sMark + "|1|Gasket torn", oReply.get("NC00"));

		oReply = request("UDP_ID=9,TYPE=GET_TREATMENT,NC_ID=N" + m_sMark);
		assertEquals("0", oReply.get("STATUS"));
		assertEquals("AC01|1|Rework", oReply.get("T00"));
		assertEquals("AC02|2|Accept", oReply.get("T01"));
	}

	@Test
	void startJobOpensTheActivityGetJobPhaseShowsItAndEndJobClosesIt() throws Exception
	{
		sql("insert into workstations (id, description, number) values ('W" + m_sMark + "', 'Press', 4)",
				"insert into workstations_x_phases (workstation_id, phase_id) values ('W" + m_sMark + "', 'F" + m_sMark + "')");
		// The same phase and workstation fields go with START_JOB and both END_JOB requests.
		String sJob = ",PHASE_ID=F" + m_sMark + ",MACHINE_ID=W" + m_sMark;

		// FAULT=FALSE is stored as 0, and the phase and workstation descriptions are copied into
		// the activity row.
		assertEquals("0", request("UDP_ID=10,TYPE=START_JOB,START=1700000000000,FAULT=FALSE" + sJob).get("STATUS"));
		// The columns are joined with '|' into one text, and coalesce turns the still-open
		// end_timestamp into the word null.
		assertEquals("1700000000000|F" + m_sMark + "|Assembly|W" + m_sMark + "|Press|0|null", query("select start_timestamp || '|' || phase_id || '|'"
				+ " || phase_description || '|' || workstation_id || '|' || workstation_description || '|' || fault || '|' || coalesce(end_timestamp::text, 'null')"
				+ " from user_activity_events where user_id = 'U" + m_sMark + "'"));
		// a production event of the same operator meanwhile: the open activity stays the one above
		productionEvent();

		// With no phase or workstation given, GET_JOB_PHASE answers the operator's open activity:
		// its START and FAULT, the phase as P00 and the workstation as W00.
		Map<String, String> oReply = request("UDP_ID=11,TYPE=GET_JOB_PHASE");
		assertEquals("0", oReply.get("STATUS"));
		assertEquals("1700000000000", oReply.get("START"));
		assertEquals("FALSE", oReply.get("FAULT"));
		assertTrue(oReply.get("P00").startsWith("F" + m_sMark + "|3|Assembly|"), oReply.get("P00"));
		assertEquals("W" + m_sMark + "|4|Press|7", oReply.get("W00"));
		// END is -1 while the activity is open.
		assertEquals("-1", oReply.get("END"));

		assertEquals("0", request("UDP_ID=12,TYPE=END_JOB,END=1700000600000" + sJob).get("STATUS"));
		// The duration is end minus start: 1700000600000 - 1700000000000 = 600000 ms. The
		// start_timestamp filter leaves out the production event's row.
		assertEquals("1700000600000|600000", query("select end_timestamp || '|' || duration from user_activity_events where user_id = 'U"
				+ m_sMark + "' and start_timestamp is not null"));
		oReply = request("UDP_ID=13,TYPE=GET_JOB_PHASE");
		assertEquals("2", oReply.get("STATUS")); // no open activity: the phases to choose from
		// After the close, END reports the last end time instead of -1.
		assertEquals("1700000600000", oReply.get("END"));
		// the terminal sends its END again: nothing left to close, the production event's row stays as it was
		assertEquals("0", request("UDP_ID=14,TYPE=END_JOB,END=1700000700000" + sJob).get("STATUS"));
		// The row from productionEvent keeps no end and the 50000 of its WORKING field.
		assertEquals("null|50000", query("select coalesce(end_timestamp::text, 'null') || '|' || duration from user_activity_events where user_id = 'U"
				+ m_sMark + "' and start_timestamp is null"));
	}

	@Test
	void getPhaseAndGetMachineOfferWhatTheUsersAndTerminalsGroupReach() throws Exception
	{
		// user and terminal in group G; W1 in G, W2 in another group, W3 in none; F2 is worked on W2 only
		String sG = "G" + m_sMark;
		// users_x_groups and devices_x_groups get no column list, so the values follow the table's
		// column order, with the member first and the group second.
		sql("insert into users_x_groups values ('U" + m_sMark + "', '" + sG + "')", "insert into devices_x_groups values ('tpm" + m_sMark + "', '" + sG + "')",
				"insert into phases (id, description, number) values ('F2" + m_sMark + "', 'Painting', 5)",
				"insert into workstations (id, description, number) values ('W1" + m_sMark + "', 'Press', 1), ('W2" + m_sMark + "', 'Saw', 2), ('W3"
						+ m_sMark + "', 'Bench', 3)",
				"insert into workstations_x_groups values ('W1" + m_sMark + "', '" + sG + "'), ('W2" + m_sMark + "', 'X" + sG + "')",
				"insert into workstations_x_phases (workstation_id, phase_id) values ('W1" + m_sMark + "', 'F" + m_sMark + "'), ('W2" + m_sMark
						+ "', 'F" + m_sMark + "'), ('W3" + m_sMark + "', 'F" + m_sMark + "'), ('W2" + m_sMark + "', 'F2" + m_sMark + "')");

		// GET_MACHINE for phase F lists W1 (shared group) and W3 (no group) and leaves out W2.
		Map<String, String> oReply = request("UDP_ID=21,TYPE=GET_MACHINE,PHASE_ID=F" + m_sMark);
		assertEquals("0", oReply.get("STATUS"));
		assertEquals("W1" + m_sMark + "|1|Press|7", oReply.get("W00"));
		assertEquals("W3" + m_sMark + "|3|Bench|7", oReply.get("W01"));
		assertFalse(oReply.containsKey("W02"));

		oReply = request("UDP_ID=22,TYPE=GET_PHASE");
		assertEquals("0", oReply.get("STATUS"));
		// Without MACHINE_ID, every reachable phase is offered, each value starting with its id
		// and a D field. F2 is absent because its only workstation, W2, is out of reach.
		assertTrue(oReply.values().stream().anyMatch(sValue -> sValue.startsWith("F" + m_sMark + "|D")), oReply.toString());
		assertFalse(oReply.values().stream().anyMatch(sValue -> sValue.startsWith("F2" + m_sMark + "|")), oReply.toString());
		// the phases of a workstation of the user's group; none of one of another group
		oReply = request("UDP_ID=23,TYPE=GET_PHASE,MACHINE_ID=W1" + m_sMark);
		// Restricted to W1, phase F comes back as P00 with D00 after its id.
		assertTrue(oReply.get("P00").startsWith("F" + m_sMark + "|D00|Assembly|"), oReply.toString());
		assertFalse(oReply.containsKey("P01"));
		// A workstation of another group offers no phase at all.
		assertFalse(request("UDP_ID=24,TYPE=GET_PHASE,MACHINE_ID=W2" + m_sMark).containsKey("P00"));
	}

	@Test
	void getProfileAnswersTheUsersWorkingTimeOfTheDayAndItsTimeMarkerEvents() throws Exception
	{
		long lTime = 1700000000000L;
		// One working time of 08:00-17:00 with a one-hour lunch at 12:00, linked to days 1 to 7 so
		// the test holds on any weekday. The IN marker is one hour before the request TIME and
		// dated with java.sql.Date(lTime), the JVM's local date of that instant.
		sql("insert into working_times (id, start_time, end_time, lunch_break_start_time, lunch_break_duration) values ('WT" + m_sMark
				+ "', '08:00', '17:00', '12:00', '01:00')",
				"insert into users_x_working_times (user_id, working_time_id, day_of_week) select 'U" + m_sMark + "', 'WT" + m_sMark + "', d"
						+ " from generate_series(1, 7) d",
				"insert into time_marker_events (timestamp, event_date, event_type, user_id) values (" + (lTime - 3600000) + ", '"
						+ new java.sql.Date(lTime) + "', 'IN', 'U" + m_sMark + "')");

		Map<String, String> oReply = request("UDP_ID=25,TYPE=GET_PROFILE,TIME=" + lTime);
		assertEquals("0", oReply.get("STATUS"));
		// I, F, IP and FP are milliseconds since midnight: 8 × 3600000 = 28800000 for 08:00, 17 h
		// gives 61200000, the 12:00 lunch start gives 43200000, and 12:00 plus 1 h gives 46800000.
		assertEquals("28800000", oReply.get("I"));
		assertEquals("61200000", oReply.get("F"));
		assertEquals("43200000", oReply.get("IP"));
		assertEquals("46800000", oReply.get("FP"));
		// Each time marker event of the day is sent as the first letter of its type and its
		// timestamp, numbered from T00.
		assertEquals("I|" + (lTime - 3600000), oReply.get("T00"));
	}

	@Test
	void matriculationEventGivesTheSerialNumberToTheItemAndMakesTheFullOrderReadyForWinID() throws Exception
	{
		// The order has a single item of quantity 1, so one serial number leaves nothing missing
		// and marks the whole order ready.
		sql("insert into customer_orders (id, state) values ('C" + m_sMark + "', 3)",
				"insert into items (code, customer_order_id, barcode, quantity) values ('I" + m_sMark + "', 'C" + m_sMark + "', 'I" + m_sMark + "', 1)");
		// the terminal reads 17 digits and their 8 hex check digits; the server keeps the number in hex
		String sNumber = String.valueOf(10000000000000000L + System.nanoTime() % 10000000000000000L);
		// The server stores the same number in upper-case hexadecimal, so 10000000000000000
		// becomes 2386F26FC10000.
		String sSerial = Long.toHexString(Long.parseLong(sNumber)).toUpperCase();

		// MATRICULATION_ID is the 17 digits followed directly by the check digits from
		// validateMatriculationNumber.
		Map<String, String> oReply = request("UDP_ID=14,TYPE=MATRICULATION_EVENT,ITEM_ID=I" + m_sMark + ",MATRICULATION_ID=" + sNumber
				+ Obfuscator.validateMatriculationNumber(sNumber));
		assertEquals("0", oReply.get("STATUS"));
		assertEquals("0", oReply.get("MISSING_ELEMENTS"));
		assertEquals("I" + m_sMark, query("select i.code from serial_numbers s join items i on i.id = s.item_id where s.serial_number = '"
				+ sSerial + "'"));
		// PostgreSQL returns a true boolean as the text t.
		assertEquals("t", query("select wi_ready from customer_orders where id = 'C" + m_sMark + "'"));

		// the same serial number again: already given (7); another one for the item that has its one: 8
		assertEquals("7", request("UDP_ID=15,TYPE=MATRICULATION_EVENT,ITEM_ID=I" + m_sMark + ",MATRICULATION_ID=" + sNumber
				+ Obfuscator.validateMatriculationNumber(sNumber)).get("STATUS"));
		// This is the next number with its own valid check digits, so status 8 comes from the item
		// already having a serial number, not from a bad number.
		String sOther = String.valueOf(Long.parseLong(sNumber) + 1);
		assertEquals("8", request("UDP_ID=16,TYPE=MATRICULATION_EVENT,ITEM_ID=I" + m_sMark + ",MATRICULATION_ID=" + sOther
				+ Obfuscator.validateMatriculationNumber(sOther)).get("STATUS"));
	}

	@Test
	void getActivityInfoAsksTheActivitysAdditionalFieldAndSetActivityInfoStoresTheAnswer() throws Exception
	{
		// an additional field of the activities, its id with a '_': the column tpm_ok (1 yes, 0 no) with its two values
		sql("alter table user_activity_events add column if not exists tpm_ok integer",
				"insert into additional_fields (id, name, data_type, table_name, multiple_value) values ('tpm_ok', 'Piece OK', 'boolean', 'user_activity_events', '0')"
						+ " on conflict do nothing",
				"insert into field_values (field_id, table_name, value_number, value) select 'tpm_ok', 'user_activity_events', v, v from (values ('0'), ('1')) x (v)"
						+ " where not exists (select 1 from field_values where field_id = 'tpm_ok')",
				"insert into workstations (id, description, number) values ('W" + m_sMark + "', 'Press', 4)");
		String sMachine = ",MACHINE_ID=W" + m_sMark;
		// Status 12 is returned because the operator has no activity before START_JOB.
		assertEquals("12", request("UDP_ID=17,TYPE=GET_ACTIVITY_INFO" + sMachine).get("STATUS")); // no activity yet
		request("UDP_ID=18,TYPE=START_JOB,START=1700000000000,FAULT=FALSE,PHASE_ID=F" + m_sMark + sMachine);
		productionEvent(); // the answer goes to the activity, not to the event

		Map<String, String> oReply = request("UDP_ID=19,TYPE=GET_ACTIVITY_INFO" + sMachine);
		assertEquals("0", oReply.get("STATUS"));
		// REQ names the field to ask, with its id and its name; its possible answers follow as
		// REP00 and REP01.
		assertEquals("tpm_ok|0|Piece OK|0", oReply.get("REQ"));
		// An answer's id is the field id, '_' and the value, so the answers are tpm_ok_0 and
		// tpm_ok_1, ordered by value.
		assertEquals("tpm_ok_0|0|No|1", oReply.get("REP00"));
		assertEquals("tpm_ok_1|1|Yes|0", oReply.get("REP01"));

		// REP picks the answer tpm_ok_1, so value 1 is stored.
		oReply = request("UDP_ID=20,TYPE=SET_ACTIVITY_INFO,REQ=tpm_ok,REP=tpm_ok_1" + sMachine);
		assertEquals("0", oReply.get("STATUS"));
		assertEquals("SET_ACTIVITY_INFO", oReply.get("TYPE"));
		assertFalse(oReply.containsKey("REQ")); // nothing left to ask
		// The value lands in the row opened by START_JOB, not in the production event's row with
		// no start.
		assertEquals("1", query("select tpm_ok from user_activity_events where user_id = 'U" + m_sMark + "' and start_timestamp is not null"));
	}

	/**
	 * A PRODUCTION_EVENT of the operator's badge on the phase and workstation W+mark, handled by the server's
	 * MessageHandler: its row has no start.
	 */
	private void productionEvent() throws Exception
	{
		// TIME lies between the job's start and end, and WORKING=50000 becomes the duration that
		// the END_JOB test reads back.
		assertTrue(StoredEventTest.handled("{QUEUE=PRODUCTION_EVENT,MESSAGEID=1,TIME=1700000300000,TYPE=JOB_END,PHASE_ID=F" + m_sMark + ",MACHINE_ID=W"
				+ m_sMark + ",USER=B" + m_sMark + ",USER_TYPE=BADGE,OPERATIONS=1,WORKING=50000}"));
		// Exactly one row with no start is expected, so a test may call this method only once.
		assertEquals("1", query("select count(*) from user_activity_events where user_id = 'U" + m_sMark + "' and start_timestamp is null"));
	}

	/**
	 * A TPM_EVENT of the operator's badge, as the terminal sends it; the answer's keys and values.
	 */
	private Map<String, String> request(String sFields) throws Exception
	{
		// The operator's badge, B<mark>, is the default identification.
		return request(sFields, "B" + m_sMark, "BADGE");
	}

	private Map<String, String> request(String sFields, String sUser, String sUserType) throws Exception
	{
		String sReply = ServerParts.deviceRequest(m_oTerminal, "{QUEUENAME=TPM_EVENT,TPM_ID=tpm" + m_sMark + ",USER=" + sUser
				+ ",USER_TYPE=" + sUserType + "," + sFields + "}");
		Map<String, String> oReply = new HashMap<>();
		// The braces are stripped and the pairs split on ", ". Only the first '=' separates key
		// from value, so values may contain '=' but not ", ".
		for (String sPair : sReply.substring(1, sReply.length() - 1).split(", "))
			oReply.put(sPair.substring(0, sPair.indexOf('=')), sPair.substring(sPair.indexOf('=') + 1));
		return oReply;
	}

	private static void sql(String... sStatements) throws Exception
	{
		ServerParts.sql(sStatements);
	}

	private static String query(String sQuery) throws Exception
	{
		// ServerParts.value returns the query result as text; every query here selects one value.
		return ServerParts.value(sQuery);
	}
}
