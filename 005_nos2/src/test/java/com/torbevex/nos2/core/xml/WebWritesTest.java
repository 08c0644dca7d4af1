/*
 * Sends the writes of several table families as web requests of module core and checks each one by
 * reading the database back. ask names every request after its type plus System.nanoTime. sql and
 * value delegate to ServerParts, and value returns text, so counts and times are compared as
 * strings such as "2" or "09:30:00". Each test builds its own id from a letter and System.nanoTime
 * and inserts the rows it needs directly before asking. The two production-event tests also start
 * the message handler.
 */
package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbevex.nos2.ServerParts;


import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The writes of the other clients (console, FP-Gest) through the web request service,
 * one request file per table family, answered by the running WebXMLHandler and read back from the database.
 */
class WebWritesTest
{
	@BeforeAll
	static void startService() throws Exception
	{
		ServerParts.webXMLHandler();
	}

	/**
	 * The type both fills the envelope and prefixes the request name, so names differ even for
	 * repeated requests of one type.
	 */
	static Element ask(String sType, String sBody) throws Exception
	{
		return ServerParts.webRequest(sType + "_" + System.nanoTime(), "<NOS2_WEB_REQUEST module=\"core\" type=\"" + sType + "\">" + sBody
				+ "</NOS2_WEB_REQUEST>");
	}

	static void sql(String... asStatements) throws Exception
	{
		ServerParts.sql(asStatements);
	}

	/** The first column of the first row of a query, or null. */
	static String value(String sQuery) throws Exception
	{
		return ServerParts.value(sQuery);
	}

	@Test
	void productionEventsAreInsertedUpdatedAndDeleted() throws Exception
	{
		// The message handler is started here too; the second test below relies on it to process
		// the events its update sends back.
		ServerParts.messageHandler();
		String sId = "E" + System.nanoTime();
		sql("insert into users (id, name) values ('" + sId + "', 'Anna')", "insert into identification_devices (id, user_id, type) values ('B"
				+ sId + "', '" + sId + "', 'BADGE')", "insert into workstations (id, description) values ('" + sId + "', 'Saw')",
				"insert into phases (id, description) values ('" + sId + "', 'Cutting')", "insert into jobs (id, barcode) values ('" + sId
						+ "', '1" + sId + "')");

		// One 08:00 to 09:30 message with 3 operations should give an activity row spanning those
		// times, two workstation events, and a generated event whose generator_id is that activity
		// and which carries the 3 operations.
		Element oAnswer = ask("set", "<DEVICE_MESSAGES workstation=\"" + sId + "\" phase=\"" + sId + "\" event_date=\"2026-12-10\" timeFrom=\"08:00\""
				+ " timeTo=\"09:30\" operator=\"" + sId + "\" job=\"" + sId + "\" vox=\"\" operations=\"3\" indirect=\"0\" level=\"job\""
				+ " barcode=\"\" barcode_level=\"job\" end_type=\"si\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		String sActivity = value("select id from user_activity_events where user_id = '" + sId + "' and start_time = '08:00'");
		assertEquals("09:30:00", value("select end_time from user_activity_events where id = " + sActivity));
		assertEquals("2", value("select count(*) from user_workstation_events where user_id = '" + sId + "'"));
		String sEvent = value("select id from user_activity_events where generator_id = " + sActivity);
		assertEquals("3", value("select operations from user_activity_events where id = " + sEvent));

		// Updating the generated event sets its event_time to 10:00 and moves its generator's
		// start_time to 08:15. One updated_events row records the change.
		oAnswer = ask("update", "<USER_ACTIVITY_EVENTS id=\"" + sEvent + "\" event_date=\"2026-12-10\" timeFrom=\"08:15\" timeTo=\"10:00\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("10:00:00", value("select event_time from user_activity_events where id = " + sEvent));
		assertEquals("08:15:00", value("select start_time from user_activity_events where id = " + sActivity));
		assertEquals("1", value("select count(*) from updated_events where id = " + sEvent));

		// Deleting the generated event removes every activity row of the user and leaves one
		// deleted_sessions row.
		oAnswer = ask("delete", "<USER_ACTIVITY_EVENTS id=\"" + sEvent + "\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("0", value("select count(*) from user_activity_events where user_id = '" + sId + "'"));
		assertEquals("1", value("select count(*) from deleted_sessions where user_id = '" + sId + "'"));
	}

	@Test
	void anEventWithoutJobIsGivenToTheJobOfAnUpdateWithoutId() throws Exception
	{
		ServerParts.messageHandler();
		String sId = "V" + System.nanoTime();
		// Timestamps are the 08:30 instant plus m minutes in milliseconds, kept in step with
		// event_time. For example, m 60 gives base + 3600000 and 09:30. The last insert copies the
		// 10:00 row as a part with operations 1, completed 1 and parent_id set to that row.
		sql("insert into users (id, name) values ('" + sId + "', 'Anna')", "insert into identification_devices (id, user_id, type) values ('B" + sId
				+ "', '" + sId + "', 'BADGE')", "insert into workstations (id, description) values ('" + sId + "', 'Saw')",
				"insert into phases (id, description) values ('" + sId + "', 'Cutting')", "insert into jobs (id, barcode) values ('" + sId + "', '1"
						+ sId + "')", "insert into barcodes (id, description) values ('1" + sId + "', 'job')",
				// as the production-event handler stores them: a stop (not completed), a completed event of an unknown
				// barcode, and an event that a split left with 0 operations, its operation on its part
				"insert into user_activity_events (timestamp, event_date, event_time, user_id, workstation_id, phase_id, operations, completed, duration,"
						+ " job_id) select " + java.sql.Timestamp.valueOf("2026-12-10 08:30:00").getTime() + " + m * 60000, '2026-12-10', '08:30'::time + m * interval"
						+ " '1 minute', '" + sId + "', '" + sId + "', '" + sId + "', o, c, 1800000, 'unknown' from (values (0, 0, 0), (60, 2, 1), (90, 0, 0)) x (m, o, c)",
				"insert into user_activity_events (timestamp, event_date, event_time, user_id, workstation_id, phase_id, operations, completed, duration,"
						+ " job_id, parent_id) select timestamp, event_date, event_time, user_id, workstation_id, phase_id, 1, 1, duration, job_id, id"
						+ " from user_activity_events where user_id = '" + sId + "' and event_time = '10:00'");

		// The update has no id. The events are matched by operator and the 08:00 to 10:00 range,
		// and job names the job they should get.
		Element oAnswer = ask("update", "<USER_ACTIVITY_EVENTS event_date=\"2026-12-10\" timeFrom=\"08:00\" timeTo=\"10:00\" operator=\"" + sId
				+ "\" job=\"" + sId + "\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		// Polls at most 50 times, 200 ms apart, until two rows carry the job; the loop stops early
		// once the count reads "2". If it never does, the following assertion fails instead of the
		// loop raising an error.
		for (int i = 0; i < 50 && !"2".equals(value("select count(*) from user_activity_events where job_id = '" + sId + "'")); i++)
			Thread.sleep(200); // the events go back as device messages to the message handler
		// the job gets each completed event with its parts' operations, the parts go with it, the stop stays
		assertEquals("unknown 0," + sId + " 2," + sId + " 1", value("select string_agg(job_id || ' ' || operations, ',' order by timestamp, id)"
				+ " from user_activity_events where user_id = '" + sId + "'"));
	}

	@Test
	void usersTheirDevicesAndRolesAreWritten() throws Exception
	{
		String sId = "U" + System.nanoTime();
		// One request carries two elements. The pin and win_user attributes add PIN and SYSTEM
		// devices beside the BADGE, and console_admin 1 grants the neural role.
		Element oAnswer = ask("set", "<USERS id=\"" + sId + "\" name=\"Anna\" language=\"it\" pin=\"P" + sId + "\" win_user=\"W" + sId
				+ "\" console_admin=\"1\"/><IDENTIFICATION_DEVICES id=\"K" + sId + "\" user_id=\"" + sId + "\" type=\"BADGE\" enabled=\"1\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("BADGE,PIN,SYSTEM", value("select string_agg(type, ',' order by type) from identification_devices where user_id = '" + sId + "'"));
		assertEquals("1", value("select count(*) from users_x_roles where role_id = 'neural' and user_id = '" + sId + "'"));

		// The id uses the "id=" key form. After the update the devices listed by id are the code
		// C, the new pin Q and the W device, and console_admin 0 removes the neural role.
		oAnswer = ask("update", "<USERS id=\"id=" + sId + "\" name=\"Anna B\" pin=\"Q" + sId + "\" win_user=\"\" console_admin=\"0\" code=\"C"
				+ sId + "\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("Anna B", value("select name from users where id = '" + sId + "'"));
		assertEquals("C" + sId + ",Q" + sId + ",W" + sId, value("select string_agg(id, ',' order by id) from identification_devices where user_id = '"
				+ sId + "'"));
		assertEquals("0", value("select count(*) from users_x_roles where role_id = 'neural' and user_id = '" + sId + "'"));

		// Deleting the user along with device C still leaves two device rows with that user_id.
		oAnswer = ask("delete", "<USERS id=\"" + sId + "\"/><IDENTIFICATION_DEVICES id=\"C" + sId + "\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("0", value("select count(*) from users where id = '" + sId + "'"));
		assertEquals("2", value("select count(*) from identification_devices where user_id = '" + sId + "'"));
	}

	@Test
	void aModelGetsTheQuantitiesOfItsLevels() throws Exception
	{
		String sId = "M" + System.nanoTime();
		sql("insert into fpc (id) values ('" + sId + "')", "insert into fpc_x_phases (fpc_id, phase_id, sub_assembly_level_id) values ('" + sId
				+ "', 'A', 'item'), ('" + sId + "', 'B', 'frame')");
		// frame="2" sets the frame level's quantity to 2, while the item level of the fpc, given
		// no attribute, gets 1.
		Element oAnswer = ask("set", "<MODELS id=\"" + sId + "\" description=\"Window\" fpc_id=\"" + sId + "\" frame=\"2\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("frame 2,item 1", value("select string_agg(level_id || ' ' || quantity, ',' order by level_id) from model_objects where model_id = '"
				+ sId + "'"));

		// An update through MODELS_DATA changes both the model row and the frame quantity, from 2
		// to 4.
		oAnswer = ask("update", "<MODELS_DATA id=\"" + sId + "\" description=\"Window 2\" fpc_id=\"" + sId + "\" frame=\"4\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("Window 2", value("select description from models where id = '" + sId + "'"));
		assertEquals("4", value("select quantity from model_objects where level_id = 'frame' and model_id = '" + sId + "'"));
	}

	@Test
	void itemsAreWrittenWithTheirBomFoundByBarcodeAndDeleted() throws Exception
	{
		String sId = "I" + System.nanoTime();
		// The job barcode is "2", then nanoTime modulo 100000, then "00000". The model_objects
		// rows give the model a frame level of 2 and a mullion level of 1.
		sql("insert into jobs (id, barcode) values ('" + sId + "', '2" + System.nanoTime() % 100000 + "00000')",
				"insert into customer_orders (id) values ('" + sId + "')", "insert into model_objects (model_id, level_id, quantity) values ('" + sId
						+ "', 'frame', 2), ('" + sId + "', 'mullion', 1)");
		Element oAnswer = ask("get", "<QUERY name=\"item_insert\" id=\"" + sId + "\" job_id=\"" + sId + "\" model_id=\"" + sId
				+ "\" description=\"Window\" quantity=\"2\" width=\"1200\" height=\"1400\"/>");
		// quantity 2 creates two item rows with the same code and sets the order's num_structures
		// to 2. The first item's bom and its width of 1200 are checked next.
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("2", value("select count(*) from items where code = '" + sId + "'"));
		assertEquals("2", value("select num_structures from customer_orders where id = '" + sId + "'"));
		String sItem = value("select min(id) from items where code = '" + sId + "'");
		assertEquals("frame 2,item 1,piece 0,piece 1", value("select string_agg(level || ' ' || quantity, ',' order by level, quantity) from bom where item_id = "
				+ sItem));
		assertEquals("1200", value("select value::int from items_x_measures where measure_id = 'width' and item_id = " + sItem));
		// the pieces of a code share its position and barcode; the next code takes the next position
		oAnswer = ask("get", "<QUERY name=\"item_insert\" id=\"" + sId + "b\" job_id=\"" + sId + "\" quantity=\"1\"/>");
		// Code sId fills position 1 with two rows and code sId b takes position 2 with one row,
		// grouped by position and barcode.
		assertEquals("1 2,2 1", value("select string_agg(position || ' ' || count, ',') from (select position, count(*) from items where job_id = '"
				+ sId + "' group by position, barcode order by position) p"));

		oAnswer = ask("get", "<QUERY name=\"get_item_data\" id=\"" + sId + "\" job_id=\"" + sId + "\"/>");
		assertEquals("2", oAnswer.getChild("ITEM").getAttributeValue("QUANTITY"));
		// Inserting code sId again with quantity 1 leaves a single row for that code in place of
		// the two.
		oAnswer = ask("get", "<QUERY name=\"item_insert\" id=\"" + sId + "\" job_id=\"" + sId + "\" model_id=\"" + sId + "\" quantity=\"1\" width=\"900\""
				+ " height=\"1400\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("1", value("select count(*) from items where code = '" + sId + "'"));

		String sBarcode = value("select barcode from items where code = '" + sId + "'");
		// The item's barcode is looked up for phase P1, which gives back its job and the item
		// number "01".
		oAnswer = ask("get", "<QUERY name=\"findBarcode\" id=\"" + sBarcode + "\" phase_id=\"P1\"/>");
		assertEquals(sId, oAnswer.getChild("BARCODE").getAttributeValue("job_id"));
		assertEquals("01", oAnswer.getChild("BARCODE").getAttributeValue("item"));

		oAnswer = ask("delete", "<ITEMS id=\"" + sId + "\" job_id=\"" + sId + "\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("0", value("select count(*) from items where code = '" + sId + "'"));
	}

	@Test
	void fpcPhasesAndTheirChecksAreWritten() throws Exception
	{
		String sId = "F" + System.nanoTime();
		// Two phases are set for one fpc in a single request. The next request changes phase a's
		// index to 3 and removes phase b through delete="1".
		Element oAnswer = ask("set", "<FPC_X_PHASES fpc_id=\"" + sId + "\" phase_id=\"" + sId + "a\" fpc_index=\"1\"/><FPC_X_PHASES fpc_id=\"" + sId
				+ "\" phase_id=\"" + sId + "b\" fpc_index=\"2\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		oAnswer = ask("set", "<FPC_X_PHASES fpc_id=\"" + sId + "\" phase_id=\"" + sId + "a\" fpc_index=\"3\"/><FPC_X_PHASES fpc_id=\"" + sId
				+ "\" phase_id=\"" + sId + "b\" delete=\"1\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals(sId + "a 3", value("select string_agg(phase_id || ' ' || fpc_index, ',') from fpc_x_phases where fpc_id = '" + sId + "'"));

		// The attribute names carry the phase id: checksIN lists checks split by ";",
		// ncIN..._check1 names a non-conformity of the first check, and acIN..._check1_nc1 lists
		// solutions as description-blocking. For example, "Replace-1" becomes Replace with
		// blocking 1, under the non-conformity id phase_check1_nc1.
		oAnswer = ask("set", "<FPC_X_PHASES_CE fpc=\"" + sId + "\" checksIN" + sId + "a=\"Glass;Frame\" ncIN" + sId + "a_check1=\"Scratch\" acIN" + sId
				+ "a_check1_nc1=\"Polish-0;Replace-1\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("Frame,Glass", value("select string_agg(description, ',' order by description) from checks where phase_id = '" + sId + "a'"));
		assertEquals("Polish 0,Replace 1", value("select string_agg(description || ' ' || blocking, ',' order by id) from non_conformity_solutions"
				+ " where non_conformity_id = '" + sId + "a_check1_nc1'"));

		// This request uses module ce; deleting the FPC removes its checks.
		oAnswer = ServerParts.webRequest("fpc_" + sId, "<NOS2_WEB_REQUEST module=\"ce\" type=\"delete\"><FPC id=\"" + sId + "\"/></NOS2_WEB_REQUEST>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("0", value("select count(*) from checks where phase_id = '" + sId + "a'"));

		sql("insert into phases (id, description) values ('" + sId + "a', 'Cutting')");
		oAnswer = ask("delete", "<PHASES id=\"" + sId + "a\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("0", value("select count(*) from phases where id = '" + sId + "a'"));
	}

	@Test
	void anAdditionalFieldIsAddedAndDropped() throws Exception
	{
		String sId = "f" + System.nanoTime();
		// value is split on "|" and each part on "."; the number becomes value_number, so ordering
		// by it gives red, blue. The field's id is also added as a real column of jobs, which
		// information_schema shows.
		Element oAnswer = ask("set", "<ADDITIONAL_FIELDS id=\"" + sId + "\" table_name=\"jobs\" name=\"Colour\" type=\"varchar\" multiple_value=\"1\""
				+ " value=\"1.red|2.blue\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("red,blue", value("select string_agg(value, ',' order by value_number) from field_values where field_id = '" + sId + "'"));
		assertEquals("1", value("select count(*) from information_schema.columns where table_name = 'jobs' and column_name = '" + sId + "'"));

		// deleted="true" removes both the field's row and the column it added.
		oAnswer = ask("set", "<ADDITIONAL_FIELDS id=\"" + sId + "\" table_name=\"jobs\" deleted=\"true\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("0", value("select count(*) from additional_fields where id = '" + sId + "'"));
		assertEquals("0", value("select count(*) from information_schema.columns where table_name = 'jobs' and column_name = '" + sId + "'"));
	}

	@Test
	void aNonConformityEventBlocksTheOrderUntilItIsDeleted() throws Exception
	{
		String sId = "N" + System.nanoTime();
		sql("insert into customer_orders (id) values ('" + sId + "')", "insert into jobs (id) values ('" + sId + "')", "insert into checks (id, phase_id, description)"
				+ " values ('" + sId + "', 'P1', 'Glass')", "insert into non_conformities (id, check_id, description) values ('" + sId + "n', '" + sId
				+ "', 'Scratch')", "insert into non_conformity_solutions (id, non_conformity_id, description, blocking) values ('" + sId + "s', '" + sId
				+ "n', 'Replace', 1)");
		// The solution inserted with blocking 1 moves the order to state 5. Deleting the event by
		// the nc_event_id of nc_x_customer_orders moves it back to state 2.
		Element oAnswer = ask("set", "<NON_CONFORMITY_EVENTS job_id=\"" + sId + "\" nc_id=\"" + sId + "n\" solution_id=\"" + sId + "s\" lang=\"it\" notes=\"" + sId
				+ "\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("5", value("select state from customer_orders where id = '" + sId + "'"));
		String sEvent = value("select nc_event_id from nc_x_customer_orders where customer_order_id = '" + sId + "'");

		oAnswer = ask("get", "<QUERY name=\"add_non_conformity_data\" id=\"" + sId + "\"/>");
		assertEquals("Replace", oAnswer.getChild("CHECK").getChild("NC").getChild("AC").getAttributeValue("DESCRIPTION"));

		oAnswer = ask("delete", "<NON_CONFORMITY_EVENTS id=\"" + sEvent + "\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("2", value("select state from customer_orders where id = '" + sId + "'"));
		assertEquals("0", value("select count(*) from non_conformity_events where notes = '" + sId + "'"));

		// a non-conformity of a delivery note, without an order
		oAnswer = ask("set", "<NON_CONFORMITY_EVENTS incoming_material_id=\"1\" nc_id=\"" + sId + "n\" solution_id=\"" + sId + "s\" lang=\"it\" notes=\""
				+ sId + "\"/>");
		// Without a job_id, the event is stored against incoming material 1.
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("1", value("select incoming_material_id from non_conformity_events where notes = '" + sId + "'"));
	}

	@Test
	void toolsAndWorkstationsKeepTheirReminders() throws Exception
	{
		String sId = "T" + System.nanoTime();
		sql("insert into workstations (id, description) values ('" + sId + "', 'Saw')");
		// schedule_calibration creates a scheduled item named sId plus "_calibration", and its
		// next_scheduling is midnight of next_calibration.
		Element oAnswer = ask("set", "<TOOLS id=\"" + sId + "\" description=\"Gauge\" schedule_calibration=\"1\" calibration_each=\"30\""
				+ " next_calibration=\"2027-01-10\" recipients=\"qa@example.com\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("2027-01-10 00:00:00", value("select next_scheduling from scheduled_items_x_times where scheduled_item_id = '" + sId + "_calibration'"));

		// The maintenance schedule goes to sId plus "_maintenance". The WORKSTATIONS_X_PHASES id
		// lists its keys as key=value pairs split by ";", and position 1 is read back as
		// default_phase 1.
		oAnswer = ask("update", "<WORKSTATIONS id=\"id=" + sId + "\" description=\"Saw 2\" schedule_maintenance=\"1\" maintenance_each=\"7\""
				+ " next_maintenance=\"2027-01-05\" recipients=\"qa@example.com\"/><WORKSTATIONS_X_PHASES id=\"workstation_id=" + sId + ";phase_id=P9\""
				+ " position=\"1\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("qa@example.com", value("select recipients from scheduled_items where id = '" + sId + "_maintenance'"));
		assertEquals("P9 1", value("select phase_id || ' ' || default_phase from workstations_x_phases where workstation_id = '" + sId + "'"));
		oAnswer = ask("get", "<QUERY name=\"select_workstation_status\"><PARAM>" + sId + "</PARAM></QUERY>");
		// This freshly inserted workstation reports NOSIGNAL as its status.
		assertEquals("NOSIGNAL", oAnswer.getChild("ROW").getAttributeValue("TYPE"));

		// Deleting the tool also deletes its calibration scheduled item.
		oAnswer = ask("delete", "<TOOLS id=\"" + sId + "\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("0", value("select count(*) from scheduled_items where id = '" + sId + "_calibration'"));
	}

	@Test
	void aCustomerOrderIsClosedOpenedAndDeleted() throws Exception
	{
		String sId = "C" + System.nanoTime();
		sql("insert into customer_orders (id) values ('" + sId + "')", "insert into jobs (id) values ('" + sId + "')");
		// A close_date sets the job to state 3 with that date and the order to state 3. The string
		// "null" then clears the date and puts the job back to state 1.
		Element oAnswer = ask("update", "<CUSTOMER_ORDERS id=\"id=" + sId + "\" close_date=\"2026-12-10\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("3 2026-12-10", value("select state || ' ' || close_date from jobs where id = '" + sId + "'"));
		assertEquals("3", value("select state from customer_orders where id = '" + sId + "'"));

		oAnswer = ask("update", "<CUSTOMER_ORDERS id=\"id=" + sId + "\" close_date=\"null\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("1", value("select state from jobs where id = '" + sId + "' and close_date is null"));

		// Job and order are deleted in one request, and the two counts are summed so that a single
		// value must be 0.
		oAnswer = ask("delete", "<JOBS id=\"" + sId + "\"/><CUSTOMER_ORDERS id=\"" + sId + "\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("0", value("select (select count(*) from jobs where id = '" + sId + "') + (select count(*) from customer_orders where id = '" + sId + "')"));
	}

	@Test
	void anIncomingMaterialIsWrittenWithItsJobs() throws Exception
	{
		String sId = "D" + System.nanoTime();
		// The nested job element becomes a row of incoming_materials_x_jobs linked to the new
		// material.
		Element oAnswer = ask("set", "<INCOMING_MATERIALS number=\"" + sId + "\" supplier=\"Glass Co\" description=\"Panes\" insert_date=\"2026-12-10\""
				+ " state=\"1\" fpc_id=\"im\"><job job=\"" + sId + "\"/></INCOMING_MATERIALS>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals(sId, value("select x.job_id from incoming_materials m join incoming_materials_x_jobs x on x.incoming_material_id = m.id where m.number = '"
				+ sId + "'"));
	}

	@Test
	void theItemsOfAnOrderGetTheirIttAndPerformances() throws Exception
	{
		String sId = "X" + System.nanoTime();
		sql("insert into labs (id, description) values ('" + sId + "', 'Lab')", "insert into itt (id, laboratory_id, certificate) values ('" + sId
				+ "', '" + sId + "', 'C-1')", "insert into items (customer_order_id, barcode) values ('" + sId + "', 'B" + sId + "')");
		// pc_item_ plus a barcode points to an itt attribute and adds uw=1.4. The pc_itt_
		// attribute of that itt lists air=4 and water=9A.
		Element oAnswer = ask("set", "<ITEMS_X_ITT_CE job_id=\"" + sId + "\" pc_item_B" + sId + "=\"pc_itt_" + sId + ";uw=1.4\" pc_itt_" + sId
				+ "=\"air=4;water=9A\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		String sItem = value("select id from items where barcode = 'B" + sId + "'");
		assertEquals(sId, value("select itt_id from items_x_itt where item_id = " + sItem));
		// air and water take the itt's certificate C-1. uw has no certificate, so coalesce gives
		// an empty string, which leaves a trailing space in "uw 1.4 ".
		assertEquals("air 4 C-1,uw 1.4 ,water 9A C-1", value("select string_agg(performance_id || ' ' || value || ' ' || coalesce(certificate, ''), ','"
				+ " order by performance_id) from items_x_performances where item_id = " + sItem));
	}
}
