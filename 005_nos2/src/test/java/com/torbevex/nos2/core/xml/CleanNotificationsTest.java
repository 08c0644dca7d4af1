/*
 * Drops an empty cleanNotifications.xml into InFolder and checks what the running handler does
 * with two customer orders. Each order gets a .wij file, a .ntf notification and a .C16 answer,
 * with status 64 for one order and 65 for the other. The test then polls the database and a
 * GreenMail SMTP server. Both statuses must be stored. The 64 order must lose its .ntf and .wij,
 * while the 65 order keeps them and loses only its .C16. Exactly one error mail, naming only the
 * 65 order, must reach the errors recipient.
 */
package com.torbevex.nos2.core.xml;

import static com.torbevex.nos2.core.xml.BomImportTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * cleanNotifications.xml (made in InFolder at each start) takes the WinID sender's answers (.C16) to the
 * notifications of the customer orders and stores their status; the ones not sent are mailed to errors_recipients.
 */
class CleanNotificationsTest
{
	/**
	 * Static, so one SMTP server on ServerParts.SMTP_PORT serves the whole class; the error mail
	 * checked below must arrive here.
	 */
	@RegisterExtension
	static GreenMailExtension m_oGreenMail = new GreenMailExtension(new ServerSetup(ServerParts.SMTP_PORT, null, ServerSetup.PROTOCOL_SMTP));

	@Test
	void notificationAnswersUpdateTheCustomerOrders() throws Exception
	{
		ServerParts.xmlHandler();
		NOS2Configuration oConfiguration = NOS2Configuration.getInstance();
		// A nanoTime-based name keeps this run's rows and files apart from earlier runs; sNotSent
		// is the same name plus "b", so sSent is a prefix of it.
		String sSent = "winid_" + System.nanoTime();
		String sNotSent = sSent + "b";
		NOS2MailConfiguration oMailConfiguration = NOS2MailConfiguration.getInstance();
		String sRecipients = oMailConfiguration.getErrorsRecipients();
		// The errors recipient is pointed at an address of this run only, so the GreenMail lookup
		// below sees no other mail; the shared configuration value is put back in finally.
		oMailConfiguration.setErrorsRecipients(sSent + "@localhost");
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			for (String sName : new String[] { sSent, sNotSent })
			{
				// The .wij file's absolute path is what the customer_orders row stores as
				// filename, which ties the order to this file.
				File oWij = new File(oConfiguration.getWISendFolder(), sName + ".wij");
				Files.writeString(oWij.toPath(), "zip");
				Files.writeString(new File(oConfiguration.getNotificationsFolder(), sName + ".ntf").toPath(), "notification");
				// 64 for sSent and 65 for sNotSent; these are the two values the assertions later
				// tell apart.
				Files.writeString(new File(oConfiguration.getNotificationsFolder(), sName + ".C16").toPath(),
						"result\nstatus=" + (sName.equals(sSent) ? 64 : 65) + "\n");
				oConnection.createStatement().execute("insert into customer_orders (id, filename) values ('" + sName + "', '"
						+ oWij.getAbsolutePath() + "')");
			}
			// Only the file's name and folder matter here; its body is empty.
			Files.writeString(new File(oConfiguration.getInFolder(), "cleanNotifications.xml").toPath(), "");

			String sStatus = null;
			// Polls for up to 50 × 200 ms, about 10 s. The having clause yields no row until both
			// orders have a non-null notification_status, and the loop keeps polling while the
			// result is null. string_agg orders by id, and "winid_N" sorts before "winid_Nb", so
			// the expected value is "64,65".
			for (int i = 0; i < 50 && sStatus == null; i++, Thread.sleep(200))
				sStatus = text(oConnection, "select string_agg(notification_status::text, ',' order by id) from customer_orders"
						+ " where id in ('" + sSent + "', '" + sNotSent + "') having count(notification_status) = 2");
			assertEquals("64,65", sStatus);
			// sent: the answer, the notification and the .wij are gone; not sent: only the answer
			assertFalse(new File(oConfiguration.getNotificationsFolder(), sSent + ".ntf").exists());
			assertFalse(new File(oConfiguration.getWISendFolder(), sSent + ".wij").exists());
			// For the 65 answer the notification and the .wij stay in place, but its .C16 must
			// still be removed.
			assertTrue(new File(oConfiguration.getNotificationsFolder(), sNotSent + ".ntf").exists());
			assertTrue(new File(oConfiguration.getWISendFolder(), sNotSent + ".wij").exists());
			assertFalse(new File(oConfiguration.getNotificationsFolder(), sNotSent + ".C16").exists());

			MimeMessage[] oMessages = new MimeMessage[0];
			// Same 10 s bound as the status poll; the loop stops at the first received message.
			for (int i = 0; i < 50 && oMessages.length == 0; i++, Thread.sleep(200))
				oMessages = m_oGreenMail.getReceivedMessagesForDomain(sSent + "@localhost");
			assertEquals(1, oMessages.length);
			String sText = oMessages[0].getContent().toString();
			// The four trailing spaces keep the negative check honest: sSent is a prefix of
			// sNotSent, so a bare sSent would match inside "winid_Nb". "winid_N    " does not
			// occur in "winid_Nb    ". The mail text is the failure message.
			assertTrue(sText.contains(sNotSent + "    ") && !sText.contains(sSent + "    "), sText);
		}
		finally
		{
			// Restores the recipients read before the test and releases the connection even when
			// an assertion fails.
			oMailConfiguration.setErrorsRecipients(sRecipients);
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
