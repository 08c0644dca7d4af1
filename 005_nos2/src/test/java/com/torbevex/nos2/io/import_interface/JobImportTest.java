package com.torbevex.nos2.io.import_interface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2DriverConfiguration;
import com.torbevex.nos2.io.import_interface.thread.JobSocketImport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * XSL job import (bunch -> JobImport, fpw_job -> JobImportFPW, through the xsl of the home), FPPro folder
 * import (XMLThread) and socket job import (JobSocketImport, TCP 9006), started as execute() starts them.
 */
class JobImportTest
{
	@Test
	void bunchAndFpwJobBecomeJobsThroughTheirXsl() throws Exception
	{
		ServerParts.xmlHandler();
		// The run number is microseconds modulo 10^8, so at most 8 digits. For example,
		// 123456789012345 ns gives 123456789012 µs, which gives 56789012.
		String sRun = String.valueOf(System.nanoTime() / 1000 % 100000000);
		ServerParts.request("b" + sRun + ".xml", bunch("L" + sRun, "3" + sRun), 1);
		// The two structures give a count of 2. The first item code is the job name plus "_01",
		// and the job barcode is the bunch barcode with the "0" that bunch() appends.
		assertEquals("2 " + "L" + sRun + "_01 3" + sRun + "0", rows("L" + sRun));
		// the summary of the import, in JobsFolder
		File oSummary = new File(NOS2Configuration.getInstance().getJobsFolder(), "L" + sRun + ".XML");
		// The summary file may appear after the rows, so it is polled up to 50 × 200 ms.
		for (int i = 0; i < 50 && !oSummary.exists(); i++)
			Thread.sleep(200);
		assertTrue(oSummary.exists());

		ServerParts.request("f" + sRun + ".xml", "<fpw_job code=\"F" + sRun + "\" desc=\"Driver job\" barcode=\"4" + sRun + "0\">"
				+ "<item label=\"01\" qty=\"1\" barcode=\"4" + sRun + "1\" desc=\"Door\"/></fpw_job>", 1);
		// One item gives a count of 1, and the barcode attribute becomes the job's barcode.
		assertEquals("1 F" + sRun + "_01 4" + sRun + "0", rows("F" + sRun));
	}

	@Test
	void socketAndFolderImports() throws Exception
	{
		ServerParts.xmlHandler();
		ServerParts.importInterface();
		String sRun = String.valueOf(System.nanoTime() / 1000 % 100000000);
		assertEquals("OK", send(bunch("S" + sRun, "5" + sRun)));
		assertEquals("2 S" + sRun + "_01 5" + sRun + "0", rows("S" + sRun));
		// A document cut off before its end is answered KO.
		assertEquals("KO", send("<bunch><bunchname>S" + sRun + "</bunchname>"));

		// FPPro: a job document without its FPPro job file goes on to the CE job import as it is
		Path oXml = fpproJob("P" + sRun);
		// The answer is named after the job code with an upper-case .XML extension, in OutFolder.
		File oAnswer = new File(NOS2Configuration.getInstance().getOutFolder(), "P" + sRun + ".XML");
		for (int i = 0; i < 100 && !oAnswer.exists(); i++)
			Thread.sleep(200);
		// Whitespace and the XML declaration are stripped before the comparison.
		assertEquals("<NOS2_JOB_RESPONSE><RESULT>OK</RESULT></NOS2_JOB_RESPONSE>", Files.readString(oAnswer.toPath()).replaceAll("\\s|<\\?.*\\?>", ""));
		assertFalse(Files.exists(oXml));
	}

	@Test
	void folderImportKeepsAJobWhileItsJobFileCannotBeRead() throws Exception
	{
		ServerParts.importInterface();
		String sRun = String.valueOf(System.nanoTime() / 1000 % 100000000);
		// FPPro is still writing the job file
		Path oJobFile = Path.of(NOS2DriverConfiguration.getInstance().getFPProJobFolder(), "Q" + sRun + ".XML");
		Files.createDirectories(oJobFile.getParent());
		// The unterminated tag makes the job file unreadable. The dropped document must then still
		// be there after 3 s.
		Files.writeString(oJobFile, "<job code=\"Q" + sRun + "\"><item");
		Path oXml = fpproJob("Q" + sRun);
		Thread.sleep(3000);
		assertTrue(Files.exists(oXml));

		// once the job file is written, the job goes on
		Files.writeString(oJobFile, "<job code=\"Q" + sRun + "\"/>");
		for (int i = 0; i < 50 && Files.exists(oXml); i++)
			Thread.sleep(200);
		assertFalse(Files.exists(oXml));
	}

	/**
	 * Drops the job document of sCode into FPPro's DotMatrix XML folder (written aside in HOME, then moved in whole).
	 * @return the dropped file
	 */
	private static Path fpproJob(String sCode) throws Exception
	{
		Path oXml = Path.of(NOS2DriverConfiguration.getInstance().getFPProDotMatrixXmlFolder(), "XML", sCode + ".xml");
		Files.createDirectories(oXml.getParent());
		// The file is written in HOME first and then moved, so the watched folder only ever holds
		// the complete file.
		Files.writeString(Path.of(ServerParts.HOME.getPath(), sCode + ".xml"), "<job code=\"" + sCode + "\"/>");
		Files.move(Path.of(ServerParts.HOME.getPath(), sCode + ".xml"), oXml);
		return oXml;
	}

	private static String bunch(String sName, String sBarcode)
	{
		return "<bunch><bunchname>" + sName + "</bunchname><description>Lot of windows</description><barcode>" + sBarcode + "0</barcode>"
				+ "<customer>C1</customer><structure label=\"01\" qty=\"1\" barcode=\"" + sBarcode + "1\" desc=\"Window\"/>"
				+ "<structure label=\"02\" qty=\"1\" barcode=\"" + sBarcode + "2\" desc=\"Window\"/></bunch>";
	}

	private static String send(String sDocument) throws Exception
	{
		Socket oConnection = null;
		// This retries every 200 ms and rethrows the connect failure on the 51st attempt, when i
		// is 50.
		for (int i = 0; oConnection == null; i++) // the import thread binds the port once it runs
		{
			try
			{
				oConnection = new Socket(InetAddress.getLoopbackAddress(), JobSocketImport.m_iJOB_IMPORT_PORT);
			}
			catch (java.net.ConnectException e)
			{
				if (i == 50)
					throw e;
				Thread.sleep(200);
			}
		}
		try (Socket oSocket = oConnection)
		{
			oSocket.getOutputStream().write(sDocument.getBytes());
			// Shutting down output ends the document for the import thread, which answers with one
			// line.
			oSocket.shutdownOutput();
			return new BufferedReader(new InputStreamReader(oSocket.getInputStream())).readLine();
		}
	}

	/** the items of the job, its first item code and the job's barcode, once the bom import wrote them */
	private static String rows(String sJob) throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// "having count(*) > 0" gives no row until an item exists. The sleep in the update
			// clause runs after each empty check, for at most 100 × 200 ms.
			for (int i = 0; i < 100; i++, Thread.sleep(200))
			{
				ResultSet oResultSet = oConnection.createStatement().executeQuery("select count(*) || ' ' || min(i.code) || ' ' || min(j.barcode)"
						+ " from jobs j join items i on i.job_id = j.id where j.id = '" + sJob + "' having count(*) > 0");
				if (oResultSet.next())
					return oResultSet.getString(1);
			}
			// This returns null when the job got no items within that time.
			return null;
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
