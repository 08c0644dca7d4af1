/*
 * Checks the updater's IPC link from both sides. The first test plays the update agent on a raw
 * socket to the configured IPC port, sending GET name, SET name=value and QUIT lines, and checks
 * that Updater.checkUpdatesStatus follows what the agent sets and drops back once the agent leaves
 * by QUIT or by a reset. The second test plays the IPC server with a local ServerSocket and checks
 * that IPCClient connects again after a reset.
 */
package com.torbevex.nos2.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.ipc.IPCClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class UpdaterTest
{
	@Test
	void theUpdateAgentReadsTheServerVariablesAndReportsItsStatus() throws Exception
	{
		Updater oUpdater = ServerParts.updater();
		try (Socket oAgent = new Socket("localhost", NOS2Configuration.getInstance().getIpcPort()))
		{
			PrintWriter oWriter = new PrintWriter(oAgent.getOutputStream(), true);
			BufferedReader oReader = new BufferedReader(new InputStreamReader(oAgent.getInputStream()));
			// the server's IPC client sets its variables on its own connection
			String sVersion = "";
			// The answer is empty until the server's IPC client has set VERSION; waits grow by 100
			// ms each try, 19 s at most.
			for (int i = 0; i < 20 && sVersion.isEmpty(); i++)
			{
				Thread.sleep(i * 100);
				oWriter.println("GET VERSION");
				sVersion = oReader.readLine();
			}
			assertEquals("04-00-02", sVersion);
			oWriter.println("GET CONNECTION_ENABLE");
			assertEquals("TRUE", oReader.readLine());

			oUpdater.setUpdatesRequest();
			oWriter.println("GET UPDATES_REQUEST");
			assertEquals("TRUE", oReader.readLine());
			// SET gets no answer line, so the next readLine is the GET's answer.
			oWriter.println("SET UPDATES_STATUS=36");
			oWriter.println("GET UPDATES_STATUS");
			assertEquals("36", oReader.readLine());
			assertEquals(36, oUpdater.checkUpdatesStatus());
			oWriter.println("QUIT");
			// After QUIT the server closes the connection, so readLine sees end of stream.
			assertEquals(null, oReader.readLine());
		}
		// the agent left: its status is back to "unable to connect"
		assertEquals(16, oUpdater.checkUpdatesStatus());

		// so it is when the agent's connection is reset instead of ended with QUIT
		Socket oAgent = new Socket("localhost", NOS2Configuration.getInstance().getIpcPort());
		PrintWriter oWriter = new PrintWriter(oAgent.getOutputStream(), true);
		oWriter.println("SET UPDATES_STATUS=36");
		// Polled because nothing answers a SET.
		for (int i = 0; i < 50 && oUpdater.checkUpdatesStatus() != 36; i++)
			Thread.sleep(100);
		assertEquals(36, oUpdater.checkUpdatesStatus());
		// Linger 0 makes close send a reset instead of an orderly end of stream.
		oAgent.setSoLinger(true, 0);
		oAgent.close();
		for (int i = 0; i < 50 && oUpdater.checkUpdatesStatus() != 16; i++)
			Thread.sleep(100);
		assertEquals(16, oUpdater.checkUpdatesStatus());
	}

	@Test
	void aClientWhoseConnectionTheServerResetsConnectsAgain() throws Exception
	{
		try (ServerSocket oServer = new ServerSocket(0))
		{
			// a server that resets the first connection on its first request, and answers on the next one
			oServer.setSoTimeout(5000);
			Thread oServerThread = new Thread(() -> {
				try (Socket oFirst = oServer.accept())
				{
					new BufferedReader(new InputStreamReader(oFirst.getInputStream())).readLine();
					// Closing with linger 0 resets the connection instead of answering it.
					oFirst.setSoLinger(true, 0);
				}
				catch (Exception e)
				{
				}
				// Exceptions are swallowed so the thread always goes on to wait for the second
				// connection.
				try (Socket oSecond = oServer.accept())
				{
					new BufferedReader(new InputStreamReader(oSecond.getInputStream())).readLine();
					new PrintWriter(oSecond.getOutputStream(), true).println("04-00-02");
				}
				catch (Exception e)
				{
				}
			});
			oServerThread.start();
			IPCClient oClient = new IPCClient("localhost", oServer.getLocalPort(), ServerParts.start());
			// The reset first connection gives null rather than an exception.
			assertEquals(null, oClient.getVariable("VERSION"));
			// The next call has to connect again; the preemptive timeout fails the test instead of
			// blocking it if that hangs.
			assertEquals("04-00-02", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> oClient.getVariable("VERSION")));
			oServerThread.join();
		}
	}
}
