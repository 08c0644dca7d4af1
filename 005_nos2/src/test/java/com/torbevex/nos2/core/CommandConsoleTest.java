/*
 * Drives the command console over TCP on the configured command port, with a device logged in over
 * UDP through ServerParts. The first test walks HELP, LIST DEVICES, SEND, KILL and QUIT, checking
 * both the console's replies and the datagram the device receives. The second sends commands ended
 * by a bare line feed and counts how often one runs. skipTo lets both skip the lines in between.
 */
package com.torbevex.nos2.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * Command console: HELP, LIST DEVICES, SEND and KILL against a logged-in device, QUIT.
 */
class CommandConsoleTest
{
	@Test
	void theConsoleListsSendsToAndKillsALoggedInDevice() throws Exception
	{
		String sName = "dev" + System.nanoTime();
		// The name made unique by nanoTime keeps this device apart from those of other tests in
		// the device list.
		DatagramSocket oDevice = ServerParts.loginDevice(sName, "cell", 1);
		Socket oSocket = new Socket("localhost", NOS2Configuration.getInstance().getCmdPort());
		// The ten-second read timeout makes a missing reply fail the test instead of hanging it.
		oSocket.setSoTimeout(10000);
		BufferedReader oIn = new BufferedReader(new InputStreamReader(oSocket.getInputStream()));
		OutputStream oOut = oSocket.getOutputStream();
		assertEquals("[COMMAND INTERPRETER] READY", oIn.readLine());

		oOut.write("HELP\r\n".getBytes());
		assertEquals("SEND <device name> <command>", skipTo(oIn, "SEND"));
		oOut.write("LIST DEVICES\r\n".getBytes());
		assertEquals(sName, skipTo(oIn, sName));

		oOut.write(("SEND " + sName + " {COMMAND=TEST,MESSAGEID=7}\r\n").getBytes());
		DatagramPacket oPacket = new DatagramPacket(new byte[2104], 2104);
		oDevice.receive(oPacket);
		// The MESSAGEID given on the console reaches the device as UDP_ID.
		assertEquals("{COMMAND=TEST,UDP_ID=7}", new String(oPacket.getData(), 0, oPacket.getLength()));

		oOut.write(("KILL " + sName + "\r\n").getBytes());
		assertEquals("[SERVER] INFO: " + sName + " shutting down", skipTo(oIn, "[SERVER]"));
		DeviceSessionManager oDeviceSessionManager = ServerParts.deviceSessionManager();
		// The KILL reply can come before the session is gone, so the list is polled up to 50
		// times, 100 ms apart.
		for (int i = 0; i < 50 && oDeviceSessionManager.getDeviceList().contains(sName); i++)
			Thread.sleep(100);
		assertFalse(oDeviceSessionManager.getDeviceList().contains(sName));
		oOut.write(("SEND " + sName + " {COMMAND=TEST,MESSAGEID=8}\r\n").getBytes());
		// Once the session is gone, SEND answers with the not connected error instead of
		// forwarding.
		assertEquals("[SERVER] ERROR: " + sName + " not connected", skipTo(oIn, "[SERVER]"));

		oOut.write("QUIT\r\n".getBytes());
		// QUIT closes the connection, so readLine returns null and skipTo, whose prefix never
		// appears, returns null.
		assertEquals(null, skipTo(oIn, "never"));
		oSocket.close();
		oDevice.close();
	}

	@Test
	void aCommandOfAClientEndingItsLinesWithALineFeedAloneRunsOnce() throws Exception
	{
		ServerParts.deviceSessionManager();
		Socket oSocket = new Socket("localhost", NOS2Configuration.getInstance().getCmdPort());
		oSocket.setSoTimeout(10000);
		BufferedReader oIn = new BufferedReader(new InputStreamReader(oSocket.getInputStream()));
		OutputStream oOut = oSocket.getOutputStream();
		assertEquals("[COMMAND INTERPRETER] READY", oIn.readLine());

		// as nc sends them without -C: the next command's characters do not run the last one again
		oOut.write("LIST DEVICES\nHELP\n".getBytes());
		int iLists = 0;
		// Lines are read up to HELP's SEND line, counting device lists; a count of 2 would mean
		// LIST DEVICES ran again when HELP's characters arrived.
		for (String sLine = oIn.readLine(); sLine != null && !sLine.startsWith("SEND"); sLine = oIn.readLine())
			if (sLine.startsWith("Connected devices:"))
				iLists++;
		assertEquals(1, iLists);

		oOut.write("QUIT\n".getBytes());
		oSocket.close();
	}

	/**
	 * Reads the console's lines up to the first one starting with sStart.
	 * @return that line, or null once the console has closed
	 */
	private static String skipTo(BufferedReader oIn, String sStart) throws Exception
	{
		// With the socket's read timeout set, a reply that never comes ends here in a
		// SocketTimeoutException rather than null.
		String sLine = oIn.readLine();
		while (sLine != null && !sLine.startsWith(sStart))
			sLine = oIn.readLine();
		return sLine;
	}
}
