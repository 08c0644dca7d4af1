/*
 * Holds two tests of time-marker notifications. The first seeds a group, one user and IN/OUT
 * events for two user ids on one time marker. It schedules the notification a few seconds ahead
 * through TimerHandler, then checks the mail body and that next_scheduling moved one day on. The
 * second runs a TimeMarkerSchedulerTask directly, with a Timer whose schedule only records the
 * requested time, to check where a late task puts its next run.
 */
package com.torbevex.nos2.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.torbevex.nos2.ServerParts;

import jakarta.mail.internet.MimeMessage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * A time-marker notification that falls due mails who is present today (last event IN), device by device,
 * and moves to the next day.
 */
class TimeMarkerSchedulerTaskTest
{
	@RegisterExtension
	static GreenMailExtension m_oGreenMail = new GreenMailExtension(new ServerSetup(ServerParts.SMTP_PORT, null, ServerSetup.PROTOCOL_SMTP));

	@Test
	void presentListIsMailed() throws Exception
	{
		TimerHandler oTimerHandler = ServerParts.timerHandler();
		String sId = "tm" + System.currentTimeMillis();
		try (Connection oConnection = ServerParts.databaseManager().getConnection(); Statement oStatement = oConnection.createStatement())
		{
			oStatement.execute("insert into timemarker_groups values ('" + sId + "g', 'Shift A')");
			// Only the first user gets a users row and a group; the second user id appears only in
			// the events.
			oStatement.execute("insert into users (id, name, timemarker_group_id) values ('" + sId + "u1', 'Mario Rossi', '" + sId + "g')");
			// The template fills the numeric first column, the state, the user id suffix and the
			// name. Date and time are the database's current ones, and every event is on the time
			// marker T plus the test id.
			String sEvent = "insert into time_marker_events values (%d, current_date, localtime, '%s', '" + sId + "%s', '%s', 'T" + sId + "')";
			oStatement.execute(String.format(sEvent, 1, "IN", "u1", "Mario Rossi"));
			oStatement.execute(String.format(sEvent, 1, "IN", "u2", "Luca Bianchi"));
			// The second user's last event is OUT, so that user must not appear in the mail.
			oStatement.execute(String.format(sEvent, 2, "OUT", "u2", "Luca Bianchi"));
			// sending_at_time is now plus 3 s, truncated to the second, so it falls due well
			// inside the 30 s wait; for example, 10:15:42.7 becomes 10:15:45.
			oStatement.execute("insert into scheduled_timemarker (id, recipients, sending_frequence, is_single_email, sending_at_time) values ('"
					+ sId + "', '" + sId + "@localhost', 60, true, '" + LocalTime.now().plusSeconds(3).withNano(0) + "')");
		}
		// Schedules only this notification, by its id.
		oTimerHandler.setTimemarkerTimer(sId);

		MimeMessage[] oMessages = MailManagerTest.waitForMessages(m_oGreenMail, sId + "@localhost");
		assertEquals(1, oMessages.length);
		assertEquals("NOS2 presence list of " + new SimpleDateFormat("dd-MM-yyyy").format(new Date()), oMessages[0].getSubject());
		// Carriage returns are dropped so the expected text can use plain newlines whatever line
		// endings the mail has.
		String sBody = GreenMailUtil.getBody(oMessages[0]).replace("\r", "");
		// The body groups present users under their time marker, indented and followed by their
		// group's name.
		assertTrue(sBody.contains("Time marker T" + sId + "\n     Mario Rossi     Group: Shift A"), sBody);
		assertFalse(sBody.contains("Luca Bianchi"), sBody);
		try (Connection oConnection = ServerParts.databaseManager().getConnection(); Statement oStatement = oConnection.createStatement();
				ResultSet oResultSet = oStatement.executeQuery("select next_scheduling::date - current_date from scheduled_timemarker where id = '" + sId + "'"))
		{
			oResultSet.next();
			// After sending, next_scheduling must be exactly one day after today.
			assertEquals(1, oResultSet.getInt(1));
		}
	}

	@Test
	void lateTaskMovesOnToTheNextSendingTime() throws Exception
	{
		// due at a time of day two hours ago, but its stored date is three days old (the task fires late)
		String sId = "tml" + System.currentTimeMillis();
		// For example, at 14:30 the sending time is 12:30, while next_scheduling is 12:30 three
		// days earlier.
		LocalDateTime oDue = LocalDateTime.now().minusHours(2).withNano(0);
		ServerParts.sql("insert into scheduled_timemarker (id, recipients, sending_frequence, is_single_email, sending_at_time, next_scheduling) values ('"
				+ sId + "', '" + sId + "@localhost', 60, true, '" + oDue.toLocalTime() + "', '" + oDue.minusDays(3).toString().replace('T', ' ') + "')");
		List<Date> lScheduled = new ArrayList<Date>();
		// This Timer's schedule only records the requested time, so the task never really reruns
		// and the test can read where it would go.
		Timer oTimer = new Timer()
		{
			@Override
			public void schedule(TimerTask oTask, Date oTime)
			{
				lScheduled.add(oTime);
			}
		};
		// run() is called on the test thread. The 60 and true match the row's sending_frequence
		// and is_single_email.
		new TimeMarkerSchedulerTask(sId, ServerParts.databaseManager(), ServerParts.mailManager(), ServerParts.start(), oTimer, 60, true, new ArrayList(), 0).run();
		// Cancelling ends the Timer's background thread, which would otherwise outlive the test.
		oTimer.cancel();

		// the next run is the next sending time, tomorrow, not the stale date again (nor the day after tomorrow)
		assertEquals(1, lScheduled.size());
		// With a sending time two hours ago, the next one is tomorrow, about 22 h ahead, so the
		// delay must be positive and at most 24 h. The stale date plus one day would lie in the
		// past (a negative delay), and the day after tomorrow would be beyond 24 h.
		long lDelay = lScheduled.get(0).getTime() - System.currentTimeMillis();
		assertTrue(lDelay > 0 && lDelay <= 24 * 3600 * 1000L, "next run in " + lDelay + " ms: " + lScheduled.get(0));
	}
}
