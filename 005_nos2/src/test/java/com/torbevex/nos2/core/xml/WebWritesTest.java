package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * S11.9 / S11.12: the writes of the other clients (console, FP-Gest) through the web request service,
 * one request file per table family, answered by the running WebXMLHandler and read back from the database.
 */
class WebWritesTest
{
	@BeforeAll
	static void startService() throws Exception
	{
		ServerParts.webXMLHandler();
	}

	static Element ask(String sType, String sBody) throws Exception
	{
		return ServerParts.webRequest(sType + "_" + System.nanoTime(), "<NOS2_WEB_REQUEST module=\"core\" type=\"" + sType + "\">" + sBody
				+ "</NOS2_WEB_REQUEST>");
	}

	static void sql(String... asStatements) throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			for (String sStatement : asStatements)
				oConnection.createStatement().execute(sStatement);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	/** The first column of the first row of a query, or null. */
	static String value(String sQuery) throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			ResultSet oResultSet = oConnection.createStatement().executeQuery(sQuery);
			return oResultSet.next() ? oResultSet.getString(1) : null;
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	@Test
	void productionEventsAreInsertedUpdatedAndDeleted() throws Exception
	{
		ServerParts.messageHandler();
		String sId = "E" + System.nanoTime();
		sql("insert into users (id, name) values ('" + sId + "', 'Anna')", "insert into identification_devices (id, user_id, type) values ('B"
				+ sId + "', '" + sId + "', 'BADGE')", "insert into workstations (id, description) values ('" + sId + "', 'Saw')",
				"insert into phases (id, description) values ('" + sId + "', 'Cutting')", "insert into jobs (id, barcode) values ('" + sId
						+ "', '1" + sId + "')");

		Element oAnswer = ask("set", "<DEVICE_MESSAGES workstation=\"" + sId + "\" phase=\"" + sId + "\" event_date=\"2026-12-10\" timeFrom=\"08:00\""
				+ " timeTo=\"09:30\" operator=\"" + sId + "\" job=\"" + sId + "\" vox=\"\" operations=\"3\" indirect=\"0\" level=\"job\""
				+ " barcode=\"\" barcode_level=\"job\" end_type=\"si\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		String sActivity = value("select id from user_activity_events where user_id = '" + sId + "' and start_time = '08:00'");
		assertEquals("09:30:00", value("select end_time from user_activity_events where id = " + sActivity));
		assertEquals("2", value("select count(*) from user_workstation_events where user_id = '" + sId + "'"));
		String sEvent = value("select id from user_activity_events where generator_id = " + sActivity);
		assertEquals("3", value("select operations from user_activity_events where id = " + sEvent));

		oAnswer = ask("update", "<USER_ACTIVITY_EVENTS id=\"" + sEvent + "\" event_date=\"2026-12-10\" timeFrom=\"08:15\" timeTo=\"10:00\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("10:00:00", value("select event_time from user_activity_events where id = " + sEvent));
		assertEquals("08:15:00", value("select start_time from user_activity_events where id = " + sActivity));
		assertEquals("1", value("select count(*) from updated_events where id = " + sEvent));

		oAnswer = ask("delete", "<USER_ACTIVITY_EVENTS id=\"" + sEvent + "\"/>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("0", value("select count(*) from user_activity_events where user_id = '" + sId + "'"));
		assertEquals("1", value("select count(*) from deleted_sessions where user_id = '" + sId + "'"));
	}
}
