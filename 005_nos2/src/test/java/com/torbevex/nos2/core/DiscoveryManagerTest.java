/*
 * Checks that the discovery manager on the configured discovery port answers
 * DISCOVER_NEURALSERVER_REQUEST, sent to the loopback address, with DISCOVER_NEURALSERVER_RESPONSE
 * and gives no reply to another request.
 */
package com.torbevex.nos2.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

class DiscoveryManagerTest
{
	@Test
	void answersTheDiscoveryRequestAndNothingElse() throws Exception
	{
		ServerParts.discoveryManager();
		try (DatagramSocket oSocket = new DatagramSocket())
		{
			// a broadcast sent before the manager has opened its port is lost: the client asks again
			oSocket.setSoTimeout(1000);
			String sAnswer = null;
			// Up to five tries with a one-second timeout each; a timeout leaves sAnswer null and
			// the loop asks again.
			for (int i = 0; i < 5 && sAnswer == null; i++)
			{
				try
				{
					sAnswer = ask(oSocket, "DISCOVER_NEURALSERVER_REQUEST\n");
				}
				catch (SocketTimeoutException e)
				{
				}
			}
			assertEquals("DISCOVER_NEURALSERVER_RESPONSE", sAnswer);
			// This request has no trailing newline and a different name; silence until the timeout
			// shows it was ignored.
			assertThrows(SocketTimeoutException.class, () -> ask(oSocket, "DISCOVER_SOMETHING_ELSE"));
		}
	}

	private static String ask(DatagramSocket oSocket, String sRequest) throws Exception
	{
		byte[] byRequest = sRequest.getBytes();
		oSocket.send(new DatagramPacket(byRequest, byRequest.length, InetAddress.getLoopbackAddress(),
				NOS2Configuration.getInstance().getDiscoveryPort()));
		DatagramPacket oAnswer = new DatagramPacket(new byte[100], 100);
		oSocket.receive(oAnswer);
		// getLength trims the reply to the bytes received out of the 100-byte buffer.
		return new String(oAnswer.getData(), 0, oAnswer.getLength());
	}
}
