/*
 * Each test adds rows keyed by a unique mark taken from nanoTime. It stores one or more device
 * messages through handled(), which waits until the MessageHandler has deleted them, and then
 * reads the results with row(). handled, row, execute and addWorkstationAndUser are
 * package-visible and are also used by the production event tests. @BeforeEach starts the handler
 * only after device_message is emptied, and @AfterEach stops it. Mails sent by the server are
 * caught by GreenMail and looked up by the per-test recipient domain.
 */
package com.torbevex.nos2.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;

import jakarta.mail.internet.MimeMessage;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Stored events: a device message stored as the device gateway stores it is handled by the server's
 * MessageHandler (by its queue) into the event tables, then deleted.
 */
class StoredEventTest
{
	/**
	 * GreenMail listens for SMTP on ServerParts.SMTP_PORT and keeps the received mails in memory.
	 */
	@RegisterExtension
	static GreenMailExtension m_oGreenMail = new GreenMailExtension(new ServerSetup(ServerParts.SMTP_PORT, null, ServerSetup.PROTOCOL_SMTP));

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
		addWorkstationAndUser(sMark, "Saw " + sMark, "Rossi");

		// TIME is both the event time and the time handled() saves the message with.
		assertTrue(handled("{QUEUE=USER_EVENT,MESSAGEID=1,TIME=1700000000000,DURATION=5,TYPE=ACCESS_GRANTED,MACHINE_ID=" + sMark
				+ ",USER=B" + sMark + ",USER_TYPE=BADGE}"));
		assertEquals("1700000000000|ACCESS_GRANTED|5|" + sMark + "|Rossi|Saw " + sMark, row("select timestamp, event_type, duration, user_id,"
				+ " user_name, workstation_description from user_workstation_events where workstation_id = '" + sMark + "'"));
	}

	@Test
	void machineStatesBecomeWorkstationEventsAlarmsAndAWarningMail() throws Exception
	{
		String sMark = "M" + System.nanoTime();
		addWorkstationAndUser(sMark, "Press " + sMark, "Bianchi");
		// The mail settings are global, so the old values are kept here and restored in finally.
		NOS2MailConfiguration oMailConfiguration = NOS2MailConfiguration.getInstance();
		String sRecipients = oMailConfiguration.getErrorsRecipients();
		boolean isSendWarnings = oMailConfiguration.isSendWarnings();
		oMailConfiguration.setErrorsRecipients(sMark + "@localhost");
		oMailConfiguration.setIsSendWarninigs(true);
		try
		{
			String sEvent = "{QUEUE=MACHINE_EVENT,MESSAGEID=1,MACHINE_ID=" + sMark + ",USER=B" + sMark + ",USER_TYPE=BADGE,";
			assertTrue(handled(sEvent + "TIME=1700000000000,STATE=WORKING}"));
			assertTrue(handled(sEvent + "TIME=1700000060000,STATE=WARNING}"));
			// Swapping the badge prefix to X gives a badge with no user, so this event is recorded
			// with user unknown.
			assertTrue(handled(sEvent.replace(",USER=B", ",USER=X") + "TIME=1700000090000,STATE=ALARM}"));
		}
		finally
		{
			oMailConfiguration.setErrorsRecipients(sRecipients);
			oMailConfiguration.setIsSendWarninigs(isSendWarnings);
		}
		// the day's previous state gets its duration
		assertEquals("WORKING 60000 " + sMark + ",WARNING 30000 " + sMark + ",ALARM - unknown", row("select string_agg(state || ' '"
				+ " || coalesce(duration::text, '-') || ' ' || user_id, ',' order by timestamp) from workstation_events where workstation_id = '" + sMark + "'"));
		// The unknown-badge ALARM adds a second alarm, ALARM_OP_UNKNOWN_ALARM, whose user id is
		// empty.
		assertEquals("ALARM_WARNING " + sMark + ",ALARM_ALARM unknown,ALARM_OP_UNKNOWN_ALARM ", row("select string_agg(description || ' ' || user_id,"
				+ " ',' order by id) from alarms where workstation_id = '" + sMark + "'"));
		MimeMessage[] oMails = new MimeMessage[0];
		// Polls up to 300 times, 100 ms apart (30 s); the loop's update part does the sleeping.
		for (int i = 0; i < 300 && oMails.length == 0; i++, Thread.sleep(100))
			oMails = m_oGreenMail.getReceivedMessagesForDomain(sMark + "@localhost");
		// Only one of the three events is expected to produce a mail: the warning.
		assertEquals(1, oMails.length);
		assertEquals("NOS2 warning on Press " + sMark, oMails[0].getSubject());
	}

	@Test
	void aNonConformityEventIsStoredForTheCustomerOrderOfItsBarcode() throws Exception
	{
		String sMark = "C" + System.nanoTime();
		addWorkstationAndUser(sMark, "Check " + sMark, "Verdi");
		execute("insert into phases (id, description) values ('P" + sMark + "', 'Assembly')");
		// default_phase = 1 lets the event find its phase from the workstation, since the message
		// carries no PHASE_ID.
		execute("insert into workstations_x_phases (workstation_id, phase_id, default_phase) values ('" + sMark + "', 'P" + sMark + "', 1)");
		execute("insert into checks (id, phase_id) values ('K" + sMark + "', 'P" + sMark + "')");
		execute("insert into non_conformities (id, description, check_id) values ('N" + sMark + "', 'Scratch', 'K" + sMark + "')");
		execute("insert into non_conformity_solutions (id, description, non_conformity_id) values ('S" + sMark + "', 'Polish', 'N" + sMark + "')");
		execute("insert into barcodes (id, description) values ('I" + sMark + "', 'item')");
		// The CTE inserts the item and its bom row in one statement, using the generated item id.
		execute("with i as (insert into items (customer_order_id, job_id, barcode) values ('O" + sMark + "', 'J" + sMark + "', 'I" + sMark
				+ "') returning id) insert into bom (level, item_id, barcode) select 'item', id, 'I" + sMark + "' from i");

		// the phase is the workstation's default one; CECOP is the CE boss, here the same badge
		assertTrue(handled("{QUEUE=CE_EVENT,MESSAGEID=1,TIME=1700000000000,TYPE=NOT_CONFORMITY_EVENT,MACHINE_ID=" + sMark + ",USER=B" + sMark
				+ ",USER_TYPE=BADGE,CECOP=B" + sMark + ",CECOP_TYPE=BADGE,BARCODE=I" + sMark + ",NC_ID=N" + sMark + ",T_ID=S" + sMark + "}"));
		// The left join still returns the event row if the order link is missing; in that case the
		// last column reads "null".
		assertEquals("1700000000000|Verdi|P" + sMark + "|Assembly|Scratch|Polish|" + sMark + "|Verdi|O" + sMark, row("select e.timestamp, e.ceboss,"
				+ " e.phase_id, e.phase_description, e.nc_description, e.solution_description, e.user_id, e.user_name, x.customer_order_id"
				+ " from non_conformity_events e left join nc_x_customer_orders x on x.nc_event_id = e.id where e.nc_id = 'N" + sMark + "'"));
	}

	/**
	 * A workstation and a user, both of id sMark; the user's badge (USER_TYPE=BADGE) is B + sMark.
	 */
	static void addWorkstationAndUser(String sMark, String sDescription, String sUserName) throws Exception
	{
		execute("insert into workstations (id, description) values ('" + sMark + "', '" + sDescription + "')");
		execute("insert into users (id, name) values ('" + sMark + "', '" + sUserName + "')");
		execute("insert into identification_devices (id, user_id, type) values ('B" + sMark + "', '" + sMark + "', 'BADGE')");
	}

	/**
	 * Stores a message as the device gateway does (the server's MessageHandler.saveMessage, TIME as its time)
	 * and waits until the server's MessageHandler has handled and deleted it.
	 */
	static boolean handled(String sMessage) throws Exception
	{
		// Pulls the digits after a TIME= that follows "{" or ",":
		// "{QUEUE=X,TIME=1700000000000,...}" gives 1700000000000. A message without TIME is left
		// unchanged, and parseLong throws.
		long lTime = Long.parseLong(sMessage.replaceAll(".*[{,]TIME=(\\d+).*", "$1"));
		assertTrue(ServerParts.messageHandler().saveMessage(sMessage, lTime));
		// Polls up to 50 times, 200 ms apart (10 s). It returns true as soon as no device_message
		// row holds this exact text, and false if the row outlives the wait.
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
				// Any SQL null comes back from getString as null and is joined as the text "null".
				for (int i = 1; i <= oResultSet.getMetaData().getColumnCount(); i++)
					sRow += (i > 1 ? "|" : "") + oResultSet.getString(i);
			}
			return sRow;
		}
		finally
		{
			// The connection goes back through the DatabaseManager even when the query throws.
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
