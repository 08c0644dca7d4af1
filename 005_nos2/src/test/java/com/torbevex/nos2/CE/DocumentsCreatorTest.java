/*
 * Runs the CE DocumentsCreator end to end against the database, the DotMatrix XML request folder
 * and the pdf tree under the DOTMATRIX_PDF_DIR environment variable. Each test inserts items under
 * a job id made unique by System.nanoTime, runs the creator as a thread while a DotMatrix Renderer
 * renders its requests, and then lists the job's pdf folder. The first test holds the Renderer
 * back until empty .pdf_ files exist, so the creator has to wait for rendering to finish. The
 * second seeds the leftovers of an earlier run to check that they are replaced and that the error
 * folder goes away.
 */
package com.torbevex.nos2.CE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.DatabaseManager;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import DotMatrix.Renderer;

/**
 * CE DocumentsCreator: the job ticket, and the spec and CE label of each serial number (or item label and id) of a
 * job, requested from the DotMatrix renderer (its stand-in), land in DOTMATRIX_PDF_DIR/pdf/tickets/job/<job> once
 * every pdf is finished (not while DotMatrix still writes it as .pdf_); the pdfs show the data of the request.
 */
class DocumentsCreatorTest
{
	@Test
	void jobDocumentsEndInTheJobsPdfFolder() throws Exception
	{
		String sJob = "D" + System.nanoTime();
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		// Two items share label 01 and one has label 02, and only the label 02 item gets a serial
		// number: ticket plus ce and spec for the serial number plus ce and spec for each label 01
		// item gives the 7 requests awaited below.
		oConnection.createStatement().execute("insert into items (job_id, label, description) values ('" + sJob + "', '01', 'Window'), ('" + sJob
				+ "', '01', 'Window'), ('" + sJob + "', '02', 'Door'); insert into serial_numbers (item_id, serial_number) select id, 'SN" + sJob + "' from items"
				+ " where job_id = '" + sJob + "' and label = '02'");
		oDatabaseManager.closeConnection(oConnection);
		String sPdfDir = System.getenv("DOTMATRIX_PDF_DIR");
		// The creator writes its requests into this folder and the Renderer reads them from the
		// same path.
		File oXmlFolder = new File(NOS2Configuration.getInstance(ServerParts.start()).getDotMatrixXmlFolder());
		Renderer oRenderer = new Renderer(oXmlFolder.getPath(), sPdfDir);
		try
		{
			DocumentsCreator oDocumentsCreator = new DocumentsCreator(oDatabaseManager, ServerParts.start(),
					sPdfDir + File.separator + "pdf" + File.separator + "reports", true);
			oDocumentsCreator.setJobId(sJob);
			oDocumentsCreator.start();
			// the 7 requests written, DotMatrix starts every pdf (.pdf_) before it renders them
			String[] sRequests = {};
			// Up to 100 checks 100 ms apart, about ten seconds; the sleep sits in the update part
			// of the for, so it runs after each listing.
			for (int i = 0; i < 100 && sRequests.length < 7; i++, Thread.sleep(100))
				sRequests = oXmlFolder.list((oDir, sName) -> sName.contains(sJob) && sName.endsWith(".xml"));
			// Each request name with .xml turned into .pdf_ is written empty into <job>_tmp, so
			// every document looks started but unfinished.
			File oTmpFolder = new File(sPdfDir, "pdf/tickets/job/" + sJob + "_tmp");
			oTmpFolder.mkdirs();
			for (String sRequest : sRequests)
				Files.writeString(new File(oTmpFolder, sRequest.replace(".xml", ".pdf_")).toPath(), "");
			// The pause gives the creator time to find the unfinished files before the Renderer
			// starts writing the real pdfs.
			Thread.sleep(1000);
			oRenderer.start();
			// join(60000) bounds the wait; if the creator is still running, the assertions read
			// whatever the folder holds by then.
			oDocumentsCreator.join(60000);
		}
		finally
		{
			// Shutting down in finally stops the Renderer even when a step above throws.
			oRenderer.shutdown();
		}

		String[] sFiles = new File(sPdfDir, "pdf/tickets/job/" + sJob).list();
		Arrays.sort(sFiles);
		// The numeric item id after label01_ differs on each run, so replaceAll turns it into ID;
		// both label 01 items then read the same, which is why that name appears twice.
		assertEquals("[" + sJob + "_ce_SN" + sJob + ".pdf, " + sJob + "_ce_label01_ID.pdf, " + sJob + "_ce_label01_ID.pdf, " + sJob + "_ticket.pdf, spec_"
				+ sJob + "_SN" + sJob + ".pdf, spec_" + sJob + "_label01_ID.pdf, spec_" + sJob + "_label01_ID.pdf]",
				Arrays.toString(sFiles).replaceAll("label01_\\d+", "label01_ID"));
		// Page 1 of the serial number's spec must carry the description of the label 02 item, the
		// only one with a serial number.
		String sText = new PdfTextExtractor(new PdfReader(sPdfDir + "/pdf/tickets/job/" + sJob + "/spec_" + sJob + "_SN" + sJob + ".pdf")).getTextFromPage(1);
		assertTrue(sText.contains("DESCRIPTION: Door"), sText);
	}

	@Test
	void documentsCreatedAgainReplaceTheEarlierOnes() throws Exception
	{
		// One item without a serial number gives three documents: the ticket, and the ce and spec
		// of label 01.
		String sJob = "E" + System.nanoTime();
		ServerParts.sql("insert into items (job_id, label, description) values ('" + sJob + "', '01', 'Window')");
		String sPdfDir = System.getenv("DOTMATRIX_PDF_DIR");
		// the documents of an earlier run, and an error folder of another one
		File oFolder = new File(sPdfDir, "pdf/tickets/job/" + sJob);
		oFolder.mkdirs();
		// The seeded ticket has the same name as the new one, so the listing checks that the
		// folder ends with just this run's three names.
		Files.writeString(new File(oFolder, sJob + "_ticket.pdf").toPath(), "");
		File oErrorFolder = new File(sPdfDir, "pdf/tickets/job/" + sJob + "_error");
		oErrorFolder.mkdirs();
		Renderer oRenderer = new Renderer(NOS2Configuration.getInstance(ServerParts.start()).getDotMatrixXmlFolder(), sPdfDir);
		// Here the Renderer starts before the creator, since no unfinished files have to be in
		// place first.
		oRenderer.start();
		try
		{
			DocumentsCreator oDocumentsCreator = new DocumentsCreator(ServerParts.databaseManager(), ServerParts.start(),
					sPdfDir + File.separator + "pdf" + File.separator + "reports", true);
			oDocumentsCreator.setJobId(sJob);
			oDocumentsCreator.start();
			oDocumentsCreator.join(60000);
		}
		finally
		{
			oRenderer.shutdown();
		}

		String[] sFiles = oFolder.list();
		Arrays.sort(sFiles);
		assertEquals("[" + sJob + "_ce_label01_ID.pdf, " + sJob + "_ticket.pdf, spec_" + sJob + "_label01_ID.pdf]",
				Arrays.toString(sFiles).replaceAll("label01_\\d+", "label01_ID"));
		// The creator is expected to delete the error folder of the other run.
		assertFalse(oErrorFolder.exists());
	}
}
