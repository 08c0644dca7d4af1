package com.torbevex.nos2.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * S16: a scheduled report that falls due is requested, rendered (DotMatrix stand-in) and mailed with its PDF,
 * a maintenance reminder mails its text; both move to their next run.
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
		LocalDateTime oDue = LocalDateTime.now().plusSeconds(4).withNano(0);
		try (Connection oConnection = ServerParts.databaseManager().getConnection(); Statement oStatement = oConnection.createStatement())
		{
			String sItem = "insert into scheduled_items (id, recipients, start_date, sending_frequence, sending_type, parameter, scheduling_type) values ('%s', '%s@localhost', current_date, %d, 'day', '%s', '%s')";
			String sTime = "insert into scheduled_items_x_times (scheduled_item_id, next_scheduling, sending_hour) values ('%s', '" + oDue + "', '" + oDue.toLocalTime() + "')";
			oStatement.execute(String.format(sItem, sId, sId, 1, "", "report"));
			oStatement.execute("insert into scheduled_items_x_reports values ('" + sId + "', 'workstation_stops', 'day')");
			oStatement.execute(String.format(sTime, sId));
			oStatement.execute(String.format(sItem, sId + "_maintenance", sId + "m", 7, "WS" + sId, "maintenance"));
			oStatement.execute(String.format(sTime, sId + "_maintenance"));
		}
		try
		{
			oTimerHandler.resetTimers();

			MimeMessage[] oMessages = MailManagerTest.waitForMessages(m_oGreenMail, sId + "@localhost");
			assertEquals(1, oMessages.length);
			MimeMultipart oMultipart = (MimeMultipart) oMessages[0].getContent();
			assertTrue(oMultipart.getBodyPart(1).getFileName().matches("nos2_scheduler_\\d+_\\d+\\.pdf"));
			assertTrue(GreenMailUtil.getBody(oMultipart.getBodyPart(1)).length() > 0);
			oMessages = MailManagerTest.waitForMessages(m_oGreenMail, sId + "m@localhost");
			assertEquals("NOS2 maintenance reminder: WS" + sId, oMessages[0].getSubject());
		}
		finally
		{
			oRenderer.shutdown();
		}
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
