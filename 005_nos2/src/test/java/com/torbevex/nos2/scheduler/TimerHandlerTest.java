/*
 * Seeds a report schedule with two workstation_stops entries, one for the day and one for the
 * month, and a maintenance schedule with a seven-day frequency, both due four seconds ahead. It
 * then resets the timers and collects the mails. Each report PDF is read back with a PDF text
 * extractor to tell which period it covers. After the renderer is shut down, the rows of
 * scheduled_items_x_times are checked for their next run.
 */
package com.torbevex.nos2.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * A scheduled report that falls due is requested, rendered (DotMatrix stand-in) and mailed with its PDF,
 * a maintenance reminder mails its text; both move to their next run. The workstation stops of one workstation,
 * of the day and of the last month, carry the stops of that period.
 */
class TimerHandlerTest
{
	@RegisterExtension
	static GreenMailExtension m_oGreenMail = new GreenMailExtension(new ServerSetup(ServerParts.SMTP_PORT, null, ServerSetup.PROTOCOL_SMTP));

	@Test
	void dueReportAndReminderAreMailed() throws Exception
	{
		TimerHandler oTimerHandler = ServerParts.timerHandler();
		ServerParts.webXMLHandler();
		DotMatrix.Renderer oRenderer = new DotMatrix.Renderer(NOS2Configuration.getInstance().getDotMatrixXmlFolder(), System.getenv("DOTMATRIX_PDF_DIR"));
		oRenderer.start();
		String sId = "s16" + System.currentTimeMillis();
		// Truncated to the second so that next_scheduling and sending_hour hold the same instant.
		LocalDateTime oDue = LocalDateTime.now().plusSeconds(4).withNano(0);
		// Day 3 of the previous month: a stop dated there belongs to the month report but not to
		// today's.
		LocalDate oLastMonth = oDue.toLocalDate().minusMonths(1).withDayOfMonth(3);
		try (Connection oConnection = ServerParts.databaseManager().getConnection(); Statement oStatement = oConnection.createStatement())
		{
			// The placeholders are id, recipient prefix, frequency, parameter and scheduling type.
			// Both schedules use sending_type day and today as start_date.
			String sItem = "insert into scheduled_items (id, recipients, start_date, sending_frequence, sending_type, parameter, scheduling_type) values ('%s', '%s@localhost', current_date, %d, 'day', '%s', '%s')";
			String sTime = "insert into scheduled_items_x_times (scheduled_item_id, next_scheduling, sending_hour) values ('%s', '" + oDue + "', '" + java.sql.Time.valueOf(oDue.toLocalTime()) + "')"; // HH:mm:ss, also at second 0
			// The report schedule has frequency 1, and its parameter is the workstation id the
			// stops are stored under.
			oStatement.execute(String.format(sItem, sId, sId, 1, "WS" + sId, "report"));
			// The same report twice, differing only in period, which the test expects to produce
			// two separate mails.
			oStatement.execute("insert into scheduled_items_x_reports values ('" + sId + "', 'workstation_stops', 'day'), ('" + sId + "', 'workstation_stops', 'month')");
			// Two stops of the workstation: 600 s today at 08:00, and 300 s on the 3rd of last
			// month at 09:00.
			oStatement.execute("insert into workstation_events (timestamp, event_date, event_time, state, duration, workstation_id) values (1, current_date, '08:00', 'STOP', 600, 'WS"
					+ sId + "'), (2, '" + oLastMonth + "', '09:00', 'STOP', 300, 'WS" + sId + "')");
			oStatement.execute(String.format(sTime, sId));
			// The maintenance schedule mails to the test id plus m, so its mail is not counted
			// among the report mails.
			oStatement.execute(String.format(sItem, sId + "_maintenance", sId + "m", 7, "WS" + sId, "maintenance"));
			oStatement.execute(String.format(sTime, sId + "_maintenance"));
		}
		try
		{
			// Called after the inserts, so the new schedules are among those the timers are set
			// from.
			oTimerHandler.resetTimers();

			MimeMessage[] oMessages = MailManagerTest.waitForMessages(m_oGreenMail, sId + "@localhost");
			// Once the first mail has arrived, waits up to 10 s more for the second report mail.
			for (int i = 0; i < 100 && oMessages.length < 2; i++, Thread.sleep(100))
				oMessages = m_oGreenMail.getReceivedMessagesForDomain(sId + "@localhost");
			assertEquals(2, oMessages.length);
			List<String> oPeriods = new ArrayList<>();
			for (MimeMessage oMessage : oMessages)
			{
				MimeMultipart oMultipart = (MimeMultipart) oMessage.getContent();
				// Attachment names are nos2_scheduler_ followed by two numbers, so the period
				// cannot be read from the name.
				assertTrue(oMultipart.getBodyPart(1).getFileName().matches("nos2_scheduler_\\d+_\\d+\\.pdf"));
				String sPdf = new PdfTextExtractor(new PdfReader(oMultipart.getBodyPart(1).getInputStream())).getTextFromPage(1);
				// Tags each PDF by the dates on its first page: day if today's date appears, month
				// if the 3rd of last month does. A PDF carrying both would give daymonth and fail
				// the check below.
				oPeriods.add((sPdf.contains(oDue.toLocalDate().toString()) ? "day" : "") + (sPdf.contains(oLastMonth.toString()) ? "month" : ""));
			}
			Collections.sort(oPeriods);
			assertEquals(List.of("day", "month"), oPeriods);
			oMessages = MailManagerTest.waitForMessages(m_oGreenMail, sId + "m@localhost");
			assertEquals("NOS2 maintenance reminder: WS" + sId, oMessages[0].getSubject());
		}
		finally
		{
			oRenderer.shutdown();
		}
		// Ordered by id, the report row sorts before the one ending in _maintenance. The first
		// must therefore be one day ahead and the second seven, matching the frequencies 1 and 7.
		try (Connection oConnection = ServerParts.databaseManager().getConnection(); Statement oStatement = oConnection.createStatement();
				ResultSet oResultSet = oStatement.executeQuery("select next_scheduling::date - current_date from scheduled_items_x_times where scheduled_item_id like '"
						+ sId + "%' order by scheduled_item_id"))
		{
			oResultSet.next();
			assertEquals(1, oResultSet.getInt(1));
			oResultSet.next();
			assertEquals(7, oResultSet.getInt(1));
		}
	}
}
