package com.torbevex.nos2.CE;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.DatabaseManager;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import DotMatrix.Renderer;

/**
 * CE DocumentsCreator: the job ticket, and the spec and CE label of each serial number (or item label) of a job,
 * requested from the DotMatrix renderer (its stand-in), land in DOTMATRIX_PDF_DIR/pdf/tickets/job/<job>.
 */
class DocumentsCreatorTest
{
	@Test
	void jobDocumentsEndInTheJobsPdfFolder() throws Exception
	{
		String sJob = "D" + System.nanoTime();
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		oConnection.createStatement().execute("insert into items (job_id, label, description) values ('" + sJob + "', '01', 'Window'), ('"
				+ sJob + "', '02', 'Door'); insert into serial_numbers (item_id, serial_number) select id, 'SN" + sJob + "' from items"
				+ " where job_id = '" + sJob + "' and label = '02'");
		oDatabaseManager.closeConnection(oConnection);
		String sPdfDir = System.getenv("DOTMATRIX_PDF_DIR");
		Renderer oRenderer = new Renderer(NOS2Configuration.getInstance(ServerParts.start()).getDotMatrixXmlFolder(), sPdfDir);
		oRenderer.start();
		try
		{
			DocumentsCreator oDocumentsCreator = new DocumentsCreator(oDatabaseManager, ServerParts.start(),
					sPdfDir + File.separator + "pdf" + File.separator + "reports", true);
			oDocumentsCreator.setJobId(sJob);
			oDocumentsCreator.start();
			oDocumentsCreator.join(60000);
		}
		finally
		{
			oRenderer.shutdown();
		}

		String[] sFiles = new File(sPdfDir, "pdf/tickets/job/" + sJob).list();
		Arrays.sort(sFiles);
		assertEquals("[" + sJob + "_ce_SN" + sJob + ".pdf, " + sJob + "_ce_label01.pdf, " + sJob + "_ticket.pdf, spec_" + sJob + "_SN" + sJob
				+ ".pdf, spec_" + sJob + "_label01.pdf]", Arrays.toString(sFiles));
	}
}
