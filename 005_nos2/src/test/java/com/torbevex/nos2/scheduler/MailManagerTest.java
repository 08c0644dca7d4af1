/*
 * Drops two spool files into HOME/email. The first has an attachment that exists; the second
 * points at a file that does not. The test checks that GreenMail receives only the first and that
 * the second's recipient ends up in UNSENT.TXT. writeSpoolFile and waitForMessages are also used
 * by the other scheduler mail tests.
 */
package com.torbevex.nos2.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.torbevex.nos2.ServerParts;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The spool files of HOME/email go to the SMTP server of mail_config.prop (host and port), with their
 * attachments; one that cannot be sent lands in UNSENT.TXT.
 */
class MailManagerTest
{
	@RegisterExtension
	static GreenMailExtension m_oGreenMail = new GreenMailExtension(new ServerSetup(ServerParts.SMTP_PORT, null, ServerSetup.PROTOCOL_SMTP));

	@Test
	void spoolFileIsSentWithItsAttachment() throws Exception
	{
		// Called for its side effect; the returned manager is not used.
		ServerParts.mailManager();
		String sId = "s15" + System.currentTimeMillis();
		// The attachment is written under a folder of HOME named after the test id.
		File oAttachment = new File(ServerParts.HOME, sId + File.separator + "report.pdf");
		oAttachment.getParentFile().mkdirs();
		Files.writeString(oAttachment.toPath(), "%PDF-1.4 report");

		writeSpoolFile(sId + ".email", sId + "@localhost", oAttachment.getPath());
		// The bad spool file names the same path with .missing appended, so its attachment does
		// not exist.
		writeSpoolFile(sId + "_bad.email", sId + "_bad@localhost", oAttachment.getPath() + ".missing");

		MimeMessage[] oMessages = waitForMessages(m_oGreenMail, sId + "@localhost");
		assertEquals(1, oMessages.length);
		assertEquals("Report " + sId, oMessages[0].getSubject());
		MimeMultipart oMultipart = (MimeMultipart) oMessages[0].getContent();
		assertEquals("report.pdf", oMultipart.getBodyPart(1).getFileName());
		String sUnsent = "";
		// Rereads UNSENT.TXT every 100 ms, up to 100 times, until it mentions the bad recipient.
		for (int i = 0; i < 100 && !sUnsent.contains(sId + "_bad@localhost"); i++, Thread.sleep(100))
			sUnsent = Files.readString(new File(ServerParts.HOME, "email/UNSENT.TXT").toPath());
		assertTrue(sUnsent.contains(sId + "_bad@localhost"), sUnsent);
		// The bad recipient must receive nothing.
		assertEquals(0, m_oGreenMail.getReceivedMessagesForDomain(sId + "_bad@localhost").length);
	}

	/**
	 * Stores the mail fields as a Properties file in HOME/email. The subject is Report plus the
	 * name up to the first dot with _bad removed, so s151.email and s151_bad.email both get the
	 * subject Report s151.
	 */
	static void writeSpoolFile(String sName, String sTo, String sAttachment) throws Exception
	{
		Properties oMail = new Properties();
		oMail.setProperty("from", "nos2@localhost");
		oMail.setProperty("to", sTo);
		oMail.setProperty("subject", "Report " + sName.substring(0, sName.indexOf('.')).replace("_bad", ""));
		oMail.setProperty("text", "See the attachment");
		oMail.setProperty("attachment", sAttachment);
		// mail.smtp.auth travels in the spool file next to the mail fields, here set to false.
		oMail.setProperty("mail.smtp.auth", "false");
		try (FileOutputStream oOut = new FileOutputStream(new File(ServerParts.HOME, "email" + File.separator + sName)))
		{
			oMail.store(oOut, "");
		}
	}

	/** The messages GreenMail received for one recipient, waiting up to 30 s for the first one (the mail tests). */
	static MimeMessage[] waitForMessages(GreenMailExtension oGreenMail, String sTo) throws Exception
	{
		// Starts as an empty array, so a recipient that never gets mail yields an empty array
		// after about 30 s rather than null.
		MimeMessage[] oMessages = new MimeMessage[0];
		for (int i = 0; i < 300 && oMessages.length == 0; i++)
		{
			// The sleep comes before each check, so even a mail that has already arrived costs at
			// least 100 ms.
			Thread.sleep(100);
			oMessages = oGreenMail.getReceivedMessagesForDomain(sTo);
		}
		return oMessages;
	}
}
