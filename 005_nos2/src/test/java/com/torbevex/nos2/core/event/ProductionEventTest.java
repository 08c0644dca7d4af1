package com.torbevex.nos2.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Production events: a PRODUCTION_EVENT stored as the device gateway stores it is handled by the server's
 * MessageHandler (ProductionEventHandler) into user activity events, job and customer order states and checks.
 * Each test makes a job M (barcode M) of a customer order C+M with two items (barcodes M+A, M+B), a workstation
 * M and a phase P+M of the item level.
 */
class ProductionEventTest
{
	/**
	 * Receives on ServerParts.SMTP_PORT the mails the server sends, so tests can read them by
	 * recipient domain.
	 */
	@RegisterExtension
	static GreenMailExtension m_oGreenMail = new GreenMailExtension(new ServerSetup(ServerParts.SMTP_PORT, null, ServerSetup.PROTOCOL_SMTP));

	/**
	 * Set by job(); every id, barcode and recipient of a test is built from it, so tests do not
	 * see each other's rows in the shared database.
	 */
	private String m_sMark;

	@BeforeEach
	void startMessageHandler() throws Exception
	{
		// a message that an earlier test left, and that its handler does not take, would come first again and again
		execute("delete from device_message");
		// Started only after the table is emptied, so the handler finds just the messages this
		// test stores.
		ServerParts.messageHandler();
	}

	@AfterEach
	void stopMessageHandler()
	{
		// Stopped after each test; the next one starts it again on an emptied table.
		ServerParts.stopMessageHandler();
	}

	@Test
	void aPhaseStartsAndStopsOnAnItemBarcode() throws Exception
	{
		job("1-1", 0);
		// A second phase I+M with direct 0 and no level, used below as the indirect phase.
		execute("insert into phases (id, description, direct) values ('I" + m_sMark + "', 'Cleaning', 0)");
		assertTrue(handled("TIME=1700000000000,TYPE=JOB_BEGIN,PHASE_ID=P" + m_sMark + ",BARCODE=" + m_sMark + "A"));
		// A begin event puts both the job and its customer order in state 2.
		assertEquals("2|2", row("select state, (select state from customer_orders where id = 'C" + m_sMark + "') from jobs where id = '" + m_sMark + "'"));
		assertTrue(handled("TIME=1700000060000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=" + m_sMark + "A,OPERATIONS=1,WORKING=50000,SETUP=10000"));
		// The begin row counts nothing; the end row has 1 operation, 50000 ms working and a
		// duration of 60000, its TIME minus the begin's (1700000060000 - 1700000000000).
		assertEquals("0|0|0;1|50000|60000;", rows("select operations, working, duration from user_activity_events where barcode_id = '"
				+ m_sMark + "A' and job_id = '" + m_sMark + "' and customer_order_id = 'C" + m_sMark + "' and user_name = 'Rossi' order by timestamp"));
		// the FPW job report reads the event: 1 of the 2 items done (the begin event counts none), 50000 ms worked
		execute("insert into phase_typologies (id, time_category_id, operations_number_id) values ('T" + m_sMark + "', 'C" + m_sMark + "', 'items');"
				+ " update phases set phase_typology_id = 'T" + m_sMark + "' where id = 'P" + m_sMark + "'");
		// Whitespace is stripped from the answer so the contains check below does not depend on
		// its layout.
		String sAnswer = ServerParts.fpwRequest("pe" + m_sMark + ".xml", "<FPW_READ_REQUEST><QUERY name=\"job_times\"><PARAM>" + m_sMark
				+ "</PARAM></QUERY></FPW_READ_REQUEST>").replaceAll("\\s", "");
		assertTrue(sAnswer.contains("<operations>1</operations><completed>false</completed><time>50000</time>"), sAnswer);
		// an indirect phase (no barcode) is saved as indirect time of the workstation
		assertTrue(handled("TIME=1700000120000,TYPE=JOB_END,PHASE_ID=I" + m_sMark + ",WORKING=30000"));
		// The WORKING of an event without barcode goes to indirect; the workstation description
		// comes from job().
		assertEquals("30000|Saw " + m_sMark, row("select indirect, workstation_description from user_activity_events where phase_id = 'I" + m_sMark + "'"));
	}

	@Test
	void theJobClosesWhenItsLastItemIsDone() throws Exception
	{
		// iFinal 1 makes P+M a final phase that also closes its parent.
		job("1-1", 1);
		assertTrue(handled("TIME=1700000000000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=" + m_sMark + "A,OPERATIONS=1,WORKING=50000"));
		// After the first of two items the job and order stay in state 2.
		assertEquals("2|2", row("select state, (select state from customer_orders where id = 'C" + m_sMark + "') from jobs where id = '" + m_sMark + "'"));
		assertTrue(handled("TIME=1700000060000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=" + m_sMark + "B,OPERATIONS=1,WORKING=50000"));
		// The where clause requires a close date on the job, so no row comes back unless the job
		// was closed; the order's close date is the day of the event's TIME.
		assertEquals("3|3|2023-11-14", row("select j.state, c.state, c.close_date from jobs j, customer_orders c where j.id = '" + m_sMark
				+ "' and c.id = 'C" + m_sMark + "' and j.close_date is not null"));
	}

	@Test
	void aCheckEventIsLinkedToTheOrdersOfItsJob() throws Exception
	{
		job("1-1", 0);
		// A check event read on the job's barcode with the job's name.
		assertTrue(handled("TIME=1700000000000,TYPE=CHECK_EVENT,PHASE_ID=P" + m_sMark + ",BARCODE=" + m_sMark + ",JOB_NAME=" + m_sMark));
		assertEquals("C" + m_sMark + "|Assembly|Rossi", row("select x.customer_order_id, e.phase_description, e.user_name from check_events e"
				+ " join check_events_x_customer_orders x on x.check_event_id = e.id where e.phase_id = 'P" + m_sMark + "'"));
	}

	@Test
	void aOneToNPhaseSplitsItsOperationsOverTheItems() throws Exception
	{
		job("1-N", 0);
		// A 1-N phase on the item level with 3 operations and a job of 2 items.
		assertTrue(handled("TIME=1700000000000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=" + m_sMark + "A,OPERATIONS=3,WORKING=90000"));
		// the event of 3 operations counts none itself; its 3 parts go to the items, the third again to the first
		assertEquals(m_sMark + "A|0|1;" + m_sMark + "A|1|0;" + m_sMark + "B|1|0;" + m_sMark + "A|1|0;", rows("select barcode_id, operations,"
				+ " (parent_id is null)::int from user_activity_events where job_id = '" + m_sMark + "' order by id"));
	}

	@Test
	void aOneToNPhaseOfAPieceLevelSplitsItsOperationsOverTheJobsPieces() throws Exception
	{
		job("1-1", 0);
		// The phase moves to the piece level in 1-N mode; its parts go to pieces instead of items.
		execute("update phases set sub_assembly_level_id = 'piece', operating_mode = '1-N' where id = 'P" + m_sMark + "'");
		// One piece per item, its barcode the item's plus 'P'; ordered by id so piece A belongs to
		// item A.
		execute("insert into bom (level, item_id, barcode) select 'piece', id, barcode || 'P' from items where job_id = '" + m_sMark + "' order by id");
		// The piece barcodes must be known barcodes or the event would be taken as of an unknown
		// barcode.
		execute("insert into barcodes (id, description) values ('" + m_sMark + "AP', 'piece'), ('" + m_sMark + "BP', 'piece')");
		assertTrue(handled("TIME=1700000000000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=" + m_sMark + "AP,OPERATIONS=3,WORKING=90000"));
		// the job's pieces (select_job_pieces), the third again to the first
		assertEquals(m_sMark + "AP|0|1;" + m_sMark + "AP|1|0;" + m_sMark + "BP|1|0;" + m_sMark + "AP|1|0;", rows("select barcode_id, operations,"
				+ " (parent_id is null)::int from user_activity_events where job_id = '" + m_sMark + "' order by id"));
	}

	@Test
	void aOneToNPhaseOfTheJobLevelSpreadsItsPartsEvenlyBeforeTheEvent() throws Exception
	{
		job("1-N", 0);
		// The job level: the event's barcode is the job's own, and its parts are spread in time.
		execute("update phases set sub_assembly_level_id = 'job' where id = 'P" + m_sMark + "'");
		// 3 operations over 90000 ms: parts 30000 ms apart, at 1700000090000, 1700000060000 and
		// 1700000030000.
		assertTrue(handled("TIME=1700000090000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=" + m_sMark + ",JOB_NAME=" + m_sMark
				+ ",OPERATIONS=3,WORKING=90000"));
		// its 3 parts a third of the event's time apart, back from the event's time
		assertEquals("1700000090000;1700000060000;1700000030000;", rows("select timestamp from user_activity_events where job_id = '"
				+ m_sMark + "' and parent_id is not null order by id"));
	}

	@Test
	void anUnknownBarcodeIsKeptAndMailedOnceWhenErrorsAreSent() throws Exception
	{
		job("1-1", 0);
		NOS2MailConfiguration oMailConfiguration = NOS2MailConfiguration.getInstance();
		String sRecipients = oMailConfiguration.getErrorsRecipients();
		// A recipient of this test's own domain, so only this test's mails are counted below.
		oMailConfiguration.setErrorsRecipients(m_sMark + "@localhost");
		oMailConfiguration.setIsSendErrors(true);
		// The configuration is a shared singleton; the finally puts the recipients back and
		// switches error mails off again.
		try
		{
			// a barcode of no job nor order (twice), then an event without barcode
			assertTrue(handled("TIME=1700000000000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=1" + m_sMark + ",WORKING=50000"));
			assertTrue(handled("TIME=1700000060000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=1" + m_sMark + ",WORKING=50000"));
			assertTrue(handled("TIME=1700000120000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",WORKING=50000"));
		}
		finally
		{
			oMailConfiguration.setErrorsRecipients(sRecipients);
			oMailConfiguration.setIsSendErrors(false);
		}
		// All three events are kept, each with job_id 'unknown'.
		assertEquals("3", row("select count(*) from user_activity_events where workstation_id = '" + m_sMark + "' and job_id = 'unknown'"));
		// The second read of the same barcode adds no row; the event without barcode gives a row
		// with an empty barcode_id.
		assertEquals("1" + m_sMark + "|2023-11-14;|2023-11-14;", rows("select barcode_id, event_date from unknown_barcodes where workstation_id = '"
				+ m_sMark + "' order by id"));
		MimeMessage[] oMails = new MimeMessage[0];
		// Polls up to 300 times 100 ms, 30 s in all, until both mails arrive.
		for (int i = 0; i < 300 && oMails.length < 2; i++, Thread.sleep(100))
			oMails = m_oGreenMail.getReceivedMessagesForDomain(m_sMark + "@localhost");
		// Two mails for three events: the repeated barcode is mailed only once.
		assertEquals(2, oMails.length);
		assertEquals("NOS2 unknown barcode", oMails[0].getSubject());
		// the two mails in either order (the mail manager sends the files of its folder as it lists them)
		assertTrue((oMails[0].getContent() + "" + oMails[1].getContent()).contains("Unknown barcode 1" + m_sMark + " read by Rossi on Saw " + m_sMark));
	}

	@Test
	void aFinalPhaseOnALotClosesTheLotAndTheOrdersWhoseJobsAreClosed() throws Exception
	{
		// the lot M (barcode L+M) holds the 2 items of order C+M, whose third item is in the closed job X+M
		job("1-N", 1);
		// The job level, so the lot's own barcode is read.
		execute("update phases set sub_assembly_level_id = 'job' where id = 'P" + m_sMark + "'");
		execute("update jobs set type = 'lot', barcode = 'L" + m_sMark + "' where id = '" + m_sMark + "'");
		// A job X+M already closed (state 3) holding the order's third item.
		execute("insert into jobs (id, state) values ('X" + m_sMark + "', 3)");
		execute("insert into items (job_id, customer_order_id) values ('X" + m_sMark + "', 'C" + m_sMark + "')");
		// The order counts 3 items, all in jobs, so it can close only when the lot and X+M are
		// both closed.
		execute("update customer_orders set num_structures = 3, num_structures_in_job = 3 where id = 'C" + m_sMark + "'");
		execute("insert into barcodes (id, description) values ('L" + m_sMark + "', 'lot')");
		assertTrue(handled("TIME=1700000000000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=L" + m_sMark + ",OPERATIONS=1,WORKING=50000"));
		// Both the lot and the order end in state 3, the order closed on the day of the event.
		assertEquals("3|3|2023-11-14", row("select j.state, c.state, c.close_date from jobs j, customer_orders c where j.id = '" + m_sMark
				+ "' and c.id = 'C" + m_sMark + "'"));
	}

	@Test
	void theDriverClosesTheJobWhenThePhaseHasDoneItsMachinings() throws Exception
	{
		// a final phase of the machining level whose typology leaves out category Y+M: 1 machining to do, not 1 + 5
		job("1-1", 1);
		execute("update phases set sub_assembly_level_id = 'machining', phase_typology_id = 'T" + m_sMark + "' where id = 'P" + m_sMark + "'");
		execute("insert into phase_typologies_x_components_categories values ('T" + m_sMark + "', 'Y" + m_sMark + "')");
		execute("insert into components (id, category_id) values ('K" + m_sMark + "', 'G" + m_sMark + "'), ('X" + m_sMark + "', 'Y" + m_sMark + "')");
		// Item A's piece uses component K+M of category G+M with 1 machining, item B's uses X+M of
		// the left-out category Y+M with 5.
		execute("insert into bom (level, item_id, component_id, machinings) select 'piece', id, case when code like '%A' then 'K' else 'X' end || '"
				+ m_sMark + "', case when code like '%A' then 1 else 5 end from items where job_id = '" + m_sMark + "'");
		String sConfigFile = ServerParts.HOME + File.separator + "config" + File.separator + "config.prop";
		// The key is appended to config.prop and the file reloaded; the finally appends
		// close_job_by_driver=false and reloads, so later tests run without it.
		Files.writeString(Path.of(sConfigFile), "\nclose_job_by_driver=true\n", StandardOpenOption.APPEND);
		NOS2Configuration.getInstance().load(sConfigFile);
		try
		{
			assertTrue(handled("TIME=1700000000000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=" + m_sMark + ",JOB_NAME=" + m_sMark
					+ ",OPERATIONS=1,WORKING=50000"));
		}
		finally
		{
			Files.writeString(Path.of(sConfigFile), "\nclose_job_by_driver=false\n", StandardOpenOption.APPEND);
			NOS2Configuration.getInstance().load(sConfigFile);
		}
		// A closed job has state 3 and a close date; an unclosed one returns no row.
		assertEquals("3", row("select state from jobs where id = '" + m_sMark + "' and close_date is not null"));
	}

	@Test
	void aFinalCutPhaseMailsTheCutStartOncePerOrder() throws Exception
	{
		// a final phase of time category id_cut at the piece level; a cut_close schedule (the only active one)
		job("1-1", 0);
		// Unlike job("1-1", 0), this phase is final, but it still does not close its parent.
		execute("update phases set sub_assembly_level_id = 'piece', time_category_id = 'id_cut', final = 1 where id = 'P" + m_sMark + "'");
		execute("insert into bom (level, item_id, barcode) select 'piece', id, barcode || 'P' from items where job_id = '" + m_sMark + "' order by id");
		execute("insert into barcodes (id, description) values ('" + m_sMark + "AP', 'piece'), ('" + m_sMark + "BP', 'piece')");
		// Other cut_close schedules are switched off so S+M is the only one that can notify.
		execute("update scheduled_items set active = false where scheduling_type = 'cut_close'");
		// The recipient is this test's own domain, read below.
		execute("insert into scheduled_items (id, recipients, scheduling_type) values ('S" + m_sMark + "', '" + m_sMark + "@localhost', 'cut_close')");
		assertTrue(handled("TIME=1700000000000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=" + m_sMark + "AP,OPERATIONS=1,WORKING=50000"));
		assertTrue(handled("TIME=1700000060000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=" + m_sMark + "BP,OPERATIONS=1,WORKING=50000"));
		// One notification row for the order although both of its pieces ended the final cut
		// phase.
		assertEquals("C" + m_sMark + "|2023-11-14;", rows("select customer_order_id, notification_time::date from co_notifications"
				+ " where scheduled_item_id = 'S" + m_sMark + "'"));
		MimeMessage[] oMails = new MimeMessage[0];
		// Polls up to 30 s for the first mail.
		for (int i = 0; i < 300 && oMails.length == 0; i++, Thread.sleep(100))
			oMails = m_oGreenMail.getReceivedMessagesForDomain(m_sMark + "@localhost");
		assertEquals("NOS2 cut started for customer order C" + m_sMark, oMails[0].getSubject());
	}

	@Test
	void aSmartPhaseSpreadsItsEventOverTheItemsOrPiecesOfTheOrder() throws Exception
	{
		// the order of the items is the job itself; S+M: a smart phase of the piece level; a frame phase with SMART=1
		// in the message, where the order has no frames, takes the job's items
		job("1-1", 0);
		// Each item's order id becomes the job id, with a matching customer_orders row inserted
		// next.
		execute("update items set customer_order_id = job_id where job_id = '" + m_sMark + "'");
		execute("insert into customer_orders (id) values ('" + m_sMark + "')");
		execute("update phases set smart = 1 where id = 'P" + m_sMark + "'");
		// S+M is a smart phase of the piece level; F+M is a frame phase that is smart only through
		// SMART=1 in its message.
		execute("insert into phases (id, sub_assembly_level_id, smart) values ('S" + m_sMark + "', 'piece', 1), ('F" + m_sMark + "', 'frame', 0)");
		execute("insert into bom (level, item_id, barcode) select 'piece', id, barcode || 'P' from items where job_id = '" + m_sMark + "' order by id");
		// Only piece A's barcode is registered; the event of S+M is read on it.
		execute("insert into barcodes (id, description) values ('" + m_sMark + "AP', 'piece')");
		assertTrue(handled("TIME=1700000000000,TYPE=JOB_END,PHASE_ID=P" + m_sMark + ",BARCODE=" + m_sMark + "A,OPERATIONS=1,WORKING=50000"));
		assertTrue(handled("TIME=1700000060000,TYPE=JOB_END,PHASE_ID=S" + m_sMark + ",BARCODE=" + m_sMark + "AP,OPERATIONS=1,WORKING=40000"));
		// The order has no frames, so the frame phase spreads over the job's items.
		assertTrue(handled("TIME=1700000120000,TYPE=JOB_END,PHASE_ID=F" + m_sMark + ",BARCODE=" + m_sMark + "A,SMART=1,OPERATIONS=1,WORKING=30000"));
		// the event (no operations) and its parts, one per item or piece
		assertEquals("P" + m_sMark + "A|0|50000,A|1|25000,B|1|25000;S" + m_sMark + "AP|0|40000,AP|1|20000,BP|1|20000;F" + m_sMark
				+ "A|0|30000,A|1|15000,B|1|15000;", rows("select phase_id || string_agg(substr(barcode_id, length(job_id) + 1) || '|' || operations"
				+ " || '|' || working, ',' order by id) from user_activity_events where job_id = '" + m_sMark + "' group by phase_id order by min(id)"));
	}

	/**
	 * The job, its order, items and bom rows, the workstation, the user (badge B+M) and the item phase P+M.
	 */
	private void job(String sOperatingMode, int iFinal) throws Exception
	{
		// A mark unique per call, so repeated runs against the same database insert no duplicate
		// ids.
		m_sMark = "J" + System.nanoTime();
		String sMark = m_sMark;
		execute("insert into workstations (id, description) values ('" + sMark + "', 'Saw " + sMark + "')");
		execute("insert into users (id, name) values ('" + sMark + "', 'Rossi')");
		execute("insert into identification_devices (id, user_id, type) values ('B" + sMark + "', '" + sMark + "', 'BADGE')");
		execute("insert into phases (id, description, sub_assembly_level_id, operating_mode, final, close_parent) values ('P" + sMark
				+ "', 'Assembly', 'item', '" + sOperatingMode + "', " + iFinal + ", " + iFinal + ")");
		execute("insert into jobs (id, type, description, barcode) values ('" + sMark + "', 'job', 'Job " + sMark + "', '" + sMark + "')");
		execute("insert into customer_orders (id, barcode) values ('C" + sMark + "', 'C" + sMark + "')");
		execute("insert into items (code, job_id, customer_order_id, barcode) values ('" + sMark + "A', '" + sMark + "', 'C" + sMark + "', '"
				+ sMark + "A'), ('" + sMark + "B', '" + sMark + "', 'C" + sMark + "', '" + sMark + "B')");
		// One item-level bom row per item, ordered by id so the rows follow items A and B.
		execute("insert into bom (level, item_id, barcode) select 'item', id, barcode from items where job_id = '" + sMark + "' order by id");
		execute("insert into barcodes (id, description) values ('" + sMark + "', 'job'), ('" + sMark + "A', 'item'), ('" + sMark + "B', 'item')");
	}

	/**
	 * Stores a production event of the workstation and user of the test as the device gateway does, and
	 * waits until the server's MessageHandler has handled and deleted it.
	 */
	private boolean handled(String sFields) throws Exception
	{
		// MESSAGEID is always 1; StoredEventTest.handled tells messages apart by their whole text.
		return StoredEventTest.handled("{QUEUE=PRODUCTION_EVENT,MESSAGEID=1," + sFields + ",MACHINE_ID=" + m_sMark + ",USER=B" + m_sMark + ",USER_TYPE=BADGE}");
	}

	private static String row(String sSql) throws Exception
	{
		String sRows = rows(sSql);
		// The first row without its ';', or "" when the query returns none.
		return sRows.isEmpty() ? "" : sRows.substring(0, sRows.indexOf(';'));
	}

	/**
	 * The rows of a query, columns joined by '|', each row ended by ';'.
	 */
	private static String rows(String sSql) throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			ResultSet oResultSet = oConnection.createStatement().executeQuery(sSql);
			String sRows = "";
			while (oResultSet.next())
			{
				// A null column becomes the text "null", since the null string is appended as is.
				for (int i = 1; i <= oResultSet.getMetaData().getColumnCount(); i++)
					sRows += (i > 1 ? "|" : "") + oResultSet.getString(i);
				sRows += ";";
			}
			return sRows;
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}

	private static void execute(String sSql) throws Exception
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
