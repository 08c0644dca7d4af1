/*
 * Checks the UDP device gateway with protocol 1 and protocol 2 devices logged in through
 * ServerParts. Each test sends an event, checks the server's acknowledgement, and then waits
 * through isHandled for the MessageHandler to log the stored message and delete its device_message
 * row. The version 2 test builds JMSFrame and JMSPacket frames by hand: sendFrame and receiveFrame
 * set and check their CRC, and the test follows the server's resend until the device acknowledges.
 */
package com.torbevex.nos2.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.jms.JMSFrame;
import com.torbevex.nos2.jms.JMSPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Device gateway: a device logs in on UDP 9005, its events are stored in device_message and acknowledged,
 * and the server's MessageHandler reads them back and deletes them.
 */
class DeviceGatewayTest
{
	@BeforeEach
	void startMessageHandler() throws Exception
	{
		// messages that earlier tests stored, and that their handlers do not take, would come first again and again
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		oConnection.createStatement().execute("delete from device_message");
		oDatabaseManager.closeConnection(oConnection);
		// The handler is started only after the purge, and AfterEach stops it, so each test gets a
		// handler of its own.
		ServerParts.messageHandler();
	}

	@AfterEach
	void stopMessageHandler()
	{
		ServerParts.stopMessageHandler();
	}

	@Test
	void aVersion1DeviceEventIsStoredAcknowledgedAndHandledByTheServersMessageHandler() throws Exception
	{
		String sMark = "M" + System.nanoTime();
		DatagramSocket oDevice = ServerParts.loginDevice("cell" + sMark, "cell", 1);

		// Version 1: the event goes as a brace string with QUEUENAME and UDP_ID, the ACK echoes
		// UDP_ID, and the stored form the handler logs uses QUEUE and MESSAGEID with TIME and MARK
		// unchanged.
		assertEquals("{COMMAND=ACK,UDP_ID=2}",
				ServerParts.deviceRequest(oDevice, "{QUEUENAME=CELL_EVENT,UDP_ID=2,TIME=1700000000000,MARK=" + sMark + "}"));
		assertTrue(isHandled("{QUEUE=CELL_EVENT,MESSAGEID=2,TIME=1700000000000,MARK=" + sMark + "}"));
		oDevice.close();
	}

	@Test
	void aVersion2DeviceEventInFramesIsAcknowledgedResentUntilTheDeviceAcknowledgesAndStored() throws Exception
	{
		String sMark = "M" + System.nanoTime();
		String sMessage = "{QUEUE=CELL_EVENT,MESSAGEID=3,TIME=1700000000000,MARK=" + sMark + "}";
		DatagramSocket oDevice = ServerParts.loginDevice("frames" + sMark, "cell", 2);

		// the device's first DATA frame: seq 0, ack 7 (nothing received yet), one packet to the CELL_EVENT datagram
		JMSPacket oPacket = new JMSPacket();
		oPacket.setType(JMSPacket.TYPE_SINGLE);
		oPacket.setDestination("CELL_EVENT");
		oPacket.setData(sMessage.getBytes(), 0, sMessage.length());
		oPacket.getFrame().m_byType = JMSFrame.TYPE_DATA;
		oPacket.getFrame().m_byAck = 7;
		sendFrame(oDevice, oPacket.getFrame());

		JMSPacket oReply = receiveFrame(oDevice);
		assertEquals("{COMMAND=ACK,MESSAGEID=3}", new String(oReply.getData()));
		// Ack 0 in the server's frame acknowledges the device's frame, which had seq 0.
		assertEquals(0, oReply.getFrame().m_byAck);
		// not acknowledged by the device: the server sends the same frame again
		JMSPacket oResent = receiveFrame(oDevice);
		// The same seq and payload show a resend of the frame, not a new message.
		assertEquals(oReply.getFrame().m_bySeq, oResent.getFrame().m_bySeq);
		assertEquals("{COMMAND=ACK,MESSAGEID=3}", new String(oResent.getData()));

		JMSFrame oAck = new JMSFrame();
		oAck.m_byType = JMSFrame.TYPE_ACK;
		// The device's ACK frame names the server's seq, which stops the resends.
		oAck.m_byAck = oReply.getFrame().m_bySeq;
		sendFrame(oDevice, oAck);
		assertTrue(isHandled(sMessage));
		oDevice.close();
	}

	private static void sendFrame(DatagramSocket oDevice, JMSFrame oFrame) throws Exception
	{
		// The frame is written into a MAX_FRAME_LENGTH buffer after updateCrc, and get returns the
		// length written, which sizes the datagram.
		byte[] byFrame = new byte[JMSFrame.MAX_FRAME_LENGTH];
		oFrame.updateCrc();
		oDevice.send(new DatagramPacket(byFrame, oFrame.get(byFrame, 0, byFrame.length)));
	}

	private static JMSPacket receiveFrame(DatagramSocket oDevice) throws Exception
	{
		DatagramPacket oDatagramPacket = new DatagramPacket(new byte[JMSFrame.MAX_FRAME_LENGTH], JMSFrame.MAX_FRAME_LENGTH);
		oDevice.receive(oDatagramPacket);
		JMSPacket oPacket = new JMSPacket();
		// set parses the bytes and chkCrc checks them; only DATA frames are accepted, so any other
		// frame type from the server fails the test here.
		assertTrue(oPacket.getFrame().set(oDatagramPacket.getData(), 0, oDatagramPacket.getLength()));
		assertTrue(oPacket.getFrame().chkCrc());
		assertEquals(JMSFrame.TYPE_DATA, oPacket.getFrame().m_byType);
		return oPacket;
	}

	/**
	 * Waits until the server's MessageHandler has read the stored message (its log) and deleted it.
	 */
	static boolean isHandled(String sMessage) throws Exception
	{
		Path oLog = Path.of(ServerParts.HOME.getPath(), "log", "NOS2.log");
		// Up to 50 checks 200 ms apart, about ten seconds; the message counts as handled only when
		// its log line exists and no row holds it any more.
		for (int i = 0; i < 50; i++)
		{
			if (Files.readString(oLog).contains("Handling message: " + sMessage) && countStored(sMessage) == 0)
				return true;
			Thread.sleep(200);
		}
		return false;
	}

	private static int countStored(String sMessage) throws Exception
	{
		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// Rows are matched on the full message text, so a leftover row of the same message
			// keeps isHandled false.
			ResultSet oResultSet = oConnection.createStatement().executeQuery(
					"select count(*) from device_message where message = '" + sMessage + "'");
			oResultSet.next();
			return oResultSet.getInt(1);
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
	}
}
