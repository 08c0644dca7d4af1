/*
 * Builds a JobReports run by hand, without a production event, for a job with one item and a
 * job_close schedule of two reports. It then checks the single mail GreenMail receives. The rows
 * stay in the tables after the test, and the renderer is shut down in finally.
 */
package com.torbevex.nos2.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * A job close (started as ProductionEventHandler.closeJob starts it) requests the reports of its
 * job_close schedule, and once rendered mails them in one mail.
 */
class JobReportsTest
{
	@RegisterExtension
	static GreenMailExtension m_oGreenMail = new GreenMailExtension(new ServerSetup(ServerParts.SMTP_PORT, null, ServerSetup.PROTOCOL_SMTP));

	@Test
	void jobCloseMailsItsReportPack() throws Exception
	{
		ServerParts.webXMLHandler();
		DotMatrix.Renderer oRenderer = new DotMatrix.Renderer(NOS2Configuration.getInstance().getDotMatrixXmlFolder(), System.getenv("DOTMATRIX_PDF_DIR"));
		oRenderer.start();
		// The id is time-based and the job id is J plus that id; for example, s181700000000123
		// gives the job Js181700000000123.
		String sId = "s18" + System.currentTimeMillis();
		String sJobId = "J" + sId;
		try (Connection oConnection = ServerParts.databaseManager().getConnection(); Statement oStatement = oConnection.createStatement())
		{
			// Only this items row ties anything to the job: no jobs row is inserted. The item's
			// barcode is the job id with -1 appended.
			oStatement.execute("insert into items (job_id, barcode, description) values ('" + sJobId + "', '" + sJobId + "-1', 'Window')");
			oStatement.execute("insert into scheduled_items (id, recipients, start_date, scheduling_type, job_id) values ('" + sId + "', '" + sId
					+ "@localhost', current_date, 'job_close', '" + sJobId + "')");
			// job_items is inserted before job_fpc_phases.
			oStatement.execute("insert into scheduled_items_x_reports values ('" + sId + "', 'job_items', 'none'), ('" + sId + "', 'job_fpc_phases', 'none')");
		}
		try
		{
			// The last argument is the scheduling type matched against scheduled_items. setJobId
			// is called before start so that the run knows which job to report on.
			JobReports oJobReports = new JobReports(ServerParts.databaseManager(), ServerParts.mailManager(), ServerParts.start(), "job_close");
			oJobReports.setJobId(sJobId);
			oJobReports.start();

			MimeMessage[] oMessages = MailManagerTest.waitForMessages(m_oGreenMail, sId + "@localhost");
			assertEquals(1, oMessages.length);
			assertEquals("NOS2 job " + sJobId + " closed", oMessages[0].getSubject());
			MimeMultipart oMultipart = (MimeMultipart) oMessages[0].getContent();
			// Expects the text part plus two PDFs, with job_fpc_phases first even though job_items
			// was inserted first.
			assertEquals(3, oMultipart.getCount());
			assertEquals(sJobId + "_job_fpc_phases.pdf", oMultipart.getBodyPart(1).getFileName());
			assertEquals(sJobId + "_job_items.pdf", oMultipart.getBodyPart(2).getFileName());
		}
		finally
		{
			oRenderer.shutdown();
		}
	}
}
