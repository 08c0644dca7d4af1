/*
 * Seeds all the rows the close needs under one time-based id, then feeds a single JOB_END
 * production event to the message handler and inspects the mail GreenMail receives. The DotMatrix
 * renderer runs for the length of the test so the requested reports can be rendered. The finally
 * block stops the message handler and shuts the renderer down, whether or not the assertions pass.
 */
package com.torbevex.nos2.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * A customer order closed by the production event on its last item (ProductionEventHandler) requests the
 * reports of its co_close schedule, and once rendered mails them in one mail, warning of the structures that
 * have no serial number.
 */
class CoReportsTest
{
	/**
	 * GreenMail runs as an SMTP server on ServerParts.SMTP_PORT for the whole class, and the
	 * assertions read the mails it receives.
	 */
	@RegisterExtension
	static GreenMailExtension m_oGreenMail = new GreenMailExtension(new ServerSetup(ServerParts.SMTP_PORT, null, ServerSetup.PROTOCOL_SMTP));

	@Test
	void customerOrderCloseMailsItsReportPack() throws Exception
	{
		ServerParts.webXMLHandler();
		// The renderer is built on the configured DotMatrix XML folder and on the folder named by
		// the DOTMATRIX_PDF_DIR environment variable, which is null if that variable is unset.
		DotMatrix.Renderer oRenderer = new DotMatrix.Renderer(NOS2Configuration.getInstance().getDotMatrixXmlFolder(), System.getenv("DOTMATRIX_PDF_DIR"));
		oRenderer.start();
		// The millisecond suffix keeps this run's rows apart from those of earlier runs. The order
		// id is the same string with C in front, so s18co1700000000123 gives the order
		// Cs18co1700000000123.
		String sId = "s18co" + System.currentTimeMillis();
		String sOrderId = "C" + sId;
		try (Connection oConnection = ServerParts.databaseManager().getConnection(); Statement oStatement = oConnection.createStatement())
		{
			// a workstation, its operator, a final phase, the job and its order with one item without serial number
			oStatement.execute("delete from device_message");
			oStatement.execute("insert into workstations (id) values ('" + sId + "')");
			oStatement.execute("insert into users (id, name) values ('" + sId + "', 'Rossi')");
			oStatement.execute("insert into identification_devices (id, user_id, type) values ('B" + sId + "', '" + sId + "', 'BADGE')");
			// The phase sits at the item level and is flagged final and close_parent. The event
			// names it by PHASE_ID.
			oStatement.execute("insert into phases (id, sub_assembly_level_id, final, close_parent) values ('P" + sId + "', 'item', 1, 1)");
			oStatement.execute("insert into jobs (id, barcode) values ('" + sId + "', '" + sId + "')");
			oStatement.execute("insert into customer_orders (id, barcode) values ('" + sOrderId + "', '" + sOrderId + "')");
			// The job has only this one item, and it belongs to the order, so the event on it is
			// the event on the order's last item.
			oStatement.execute("insert into items (code, job_id, customer_order_id, barcode) values ('" + sId + "A', '" + sId + "', '" + sOrderId
					+ "', '" + sId + "A')");
			// Copies each item of the job into the bom at the item level, with its barcode. No
			// serial number is given, which is what the mail's warning is about.
			oStatement.execute("insert into bom (level, item_id, barcode) select 'item', id, barcode from items where job_id = '" + sId + "'");
			oStatement.execute("insert into barcodes (id, description) values ('" + sId + "', 'job'), ('" + sId + "A', 'item')");
			// The schedule's job_id column holds the order id, not the job id. Its recipient
			// address is the one GreenMail is polled for.
			oStatement.execute("insert into scheduled_items (id, recipients, start_date, scheduling_type, job_id) values ('" + sId + "', '" + sId
					+ "@localhost', current_date, 'co_close', '" + sOrderId + "')");
			// Two reports, each with none in the third column. The assertions expect their PDFs in
			// this same order, after the text part.
			oStatement.execute("insert into scheduled_items_x_reports values ('" + sId + "', 'co_fpc_phases', 'none'), ('" + sId
					+ "', 'co_serial_numbers', 'none')");
		}
		try
		{
			// BARCODE is the item, MACHINE_ID the workstation, and USER with USER_TYPE the badge
			// inserted above, so the event resolves to those rows. The second argument is the
			// message's timestamp.
			ServerParts.messageHandler().saveMessage("{QUEUE=PRODUCTION_EVENT,MESSAGEID=1,TIME=1700000000000,TYPE=JOB_END,PHASE_ID=P" + sId
					+ ",BARCODE=" + sId + "A,OPERATIONS=1,WORKING=50000,MACHINE_ID=" + sId + ",USER=B" + sId + ",USER_TYPE=BADGE}", 1700000000000L);

			MimeMessage[] oMessages = MailManagerTest.waitForMessages(m_oGreenMail, sId + "@localhost");
			// There is exactly one mail, so both reports travel together.
			assertEquals(1, oMessages.length);
			assertEquals("NOS2 customer order " + sOrderId + " closed - structures without serial number", oMessages[0].getSubject());
			MimeMultipart oMultipart = (MimeMultipart) oMessages[0].getContent();
			assertTrue(((String) oMultipart.getBodyPart(0).getContent()).contains("have no serial number"));
			// Three parts: the text body, then one PDF per report, each named order id,
			// underscore, report id.
			assertEquals(3, oMultipart.getCount());
			assertEquals(sOrderId + "_co_fpc_phases.pdf", oMultipart.getBodyPart(1).getFileName());
			assertEquals(sOrderId + "_co_serial_numbers.pdf", oMultipart.getBodyPart(2).getFileName());
		}
		finally
		{
			// The handler is stopped before the renderer is shut down, even when an assertion has
			// failed.
			ServerParts.stopMessageHandler();
			oRenderer.shutdown();
		}
	}
}
