/*
 * Drives a device through one session on the TRN port and then checks what the session left in the
 * database and on disk. First it adds a discoverymap row that maps a fresh numeric type to feature
 * cdt, and writes a three-byte jar into that feature's bin folder. Then it starts the session
 * manager and sends REGISTER, CHECKFILE, DOWNLOAD and BYE as newline-ended lines. Last, it reads
 * the device's row, its workstation and its cell config file. The name and type come from the
 * clock, so a rerun never meets rows left by an earlier run.
 */
package com.torbevex.nos2.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class TRNSessionManagerTest
{
	@Test
	void aNewDeviceRegistersChecksAndDownloadsItsFiles() throws Exception
	{
		String sName = "CDT" + System.currentTimeMillis();
		// Always at least 1000 and below 1000001000, so it fits in an int; for example
		// 1700000123456 ms gives 123456 + 1000 = 124456.
		int iType = (int) (System.currentTimeMillis() % 1000000000L) + 1000;
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// Maps the type to code T+type, which later comes back as the workstation description.
			oConnection.createStatement().execute("insert into discoverymap (type, code, feature) values (" + iType + ", 'T" + iType + "', 'cdt')");
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
		File oFile = new File(ServerParts.HOME, "features/_config/cdt/bin/" + sName + ".jar");
		// The bin folder may not exist yet on a fresh home.
		oFile.getParentFile().mkdirs();
		Files.write(oFile.toPath(), "abc".getBytes());

		// The manager opens its port in its own thread, so connect() retries until it is
		// listening.
		ServerParts.trnSessionManager();
		try (Socket oSocket = connect())
		{
			OutputStream oOutput = oSocket.getOutputStream();
			DataInputStream oInput = new DataInputStream(oSocket.getInputStream());
			BufferedReader oReader = new BufferedReader(new InputStreamReader(oInput));

			oOutput.write(("{COMMAND=REGISTER,NAME=" + sName + ",FEATURE=cdt,OS=TINI_OS,TYPE=" + iType + "}\n").getBytes());
			String sReply = oReader.readLine();
			assertTrue(sReply.startsWith("{COMMAND=OK,TIMESTAMP="), sReply);
			assertTrue(sReply.endsWith(",SERVER_PORT=9005}"), sReply);

			oOutput.write(("{COMMAND=CHECKFILE,FILENAME=bin\\" + sName + ".jar}\n").getBytes());
			// LENGTH=3 is the size of "abc"; the checksum is the value the server gives for those
			// three bytes.
			assertEquals("{COMMAND=OK,CHECKSUM=38712,LENGTH=3}", oReader.readLine());

			// the file comes back as its length (4 bytes, little endian) and its bytes
			oOutput.write(("{COMMAND=DOWNLOAD,FILENAME=bin\\" + sName + ".jar}\n").getBytes());
			// Seven bytes: four for the length prefix and three for the content.
			byte[] byFile = new byte[7];
			oInput.readFully(byFile);
			assertArrayEquals(new byte[] { 3, 0, 0, 0, 'a', 'b', 'c' }, byFile);
			// Ends the session by protocol before try-with-resources closes the socket.
			oOutput.write("BYE\n".getBytes());
		}

		// the new device has its row, its workstation and its cell configuration
		oConnection = oDatabaseManager.getConnection();
		try
		{
			// The feature was registered as cdt but is expected back as CDT, and the host as
			// loopback because the client connects to localhost.
			ResultSet oResultSet = oConnection.createStatement().executeQuery("select d.feature, d.host_name, w.description"
					+ " from devices d join workstations w on w.device_id = d.id where d.id = '" + sName + "'");
			assertTrue(oResultSet.next());
			assertEquals("CDT", oResultSet.getString(1));
			assertEquals("127.0.0.1", oResultSet.getString(2));
			assertEquals("T" + iType, oResultSet.getString(3));
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
		String sCellConfig = Files.readString(new File(ServerParts.HOME, "features/_cells/" + sName + "/config.prop").toPath());
		assertTrue(sCellConfig.contains("SERIAL_NUMBER=" + sName), sCellConfig);
	}

	// the name server opens its port in its own thread
	private static Socket connect() throws Exception
	{
		// Makes up to 21 attempts, 100 ms apart (about 2 s). The 21st ConnectException is
		// rethrown.
		for (int i = 0; ; i++)
		{
			try
			{
				return new Socket("localhost", NOS2Configuration.getInstance().getTrnPort());
			}
			catch (ConnectException e)
			{
				if (i == 20)
					throw e;
				Thread.sleep(100);
			}
		}
	}
}
