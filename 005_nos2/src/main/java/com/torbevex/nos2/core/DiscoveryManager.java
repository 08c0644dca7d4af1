package com.torbevex.nos2.core;

import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Answers UDP discovery requests on the configured discovery port with a fixed response string.
 */
public class DiscoveryManager extends Thread {

	private String				m_sThreadName;

	//
	private boolean				m_bAlive;
	private boolean				m_bRunning;
	private boolean				m_bError;

	private Logger				m_oLogger;	// discovery manager logger

	private WatchDogMonitor		m_oWatchDogMonitor;

	private DatagramSocket		m_oDatagramSocket;

	private int					m_iLocalPort;

	/**
	 * Create a new discovery manager
	 * @param oLogger parent's logger
	 */
	public DiscoveryManager(Logger oLogger) {

		//
		m_sThreadName = "DiscoveryManager";
		m_oLogger = new Logger(m_sThreadName, oLogger);

		m_bAlive = true;
		m_bRunning = false;
		m_bError = false;

		m_iLocalPort = NOS2Configuration.getInstance().getDiscoveryPort();

		m_oDatagramSocket = null;

		//
		m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);

		setName(m_sThreadName);
		setPriority(Thread.NORM_PRIORITY);
		setDaemon(true);
	}

	/**
	 * Background thread process that answers discovery requests received by broadcast
	 */
	public void run() {

		long lDelay1 = 0;
		long lDelay2 = 0;
		// Datagrams longer than 15000 bytes are truncated by receive().
		byte[] byRcvBuffer = new byte[15000];
		byte[] bySndBuffer = ("DISCOVER_NEURALSERVER_RESPONSE").getBytes();
		String sRecvMessage = null;
		DatagramPacket oRecvDatagramPacket = null;
		DatagramPacket oSendDatagramPacket = null;

		try {
			//
			m_bRunning = true;

			if (m_oLogger != null)
				m_oLogger.LogInfo("Starting discovery manager...");

			//
			WatchDog.getInstance().register(m_oWatchDogMonitor);

			// Open Port on NIC
			m_oDatagramSocket = new DatagramSocket(m_iLocalPort, InetAddress.getByName("0.0.0.0"));
			m_oDatagramSocket.setBroadcast(true);

			if (m_oLogger != null)
				m_oLogger.LogDebug("Ready to receive broadcast packets!");

			// cycling until stop request
			while (m_bAlive) {

				try {

					m_oWatchDogMonitor.clear();

					oRecvDatagramPacket = new DatagramPacket(byRcvBuffer, byRcvBuffer.length);
					oRecvDatagramPacket.setLength(byRcvBuffer.length);

					// start listening
					m_oDatagramSocket.setSoTimeout(1000);
					// After 1 s without data, receive() throws SocketTimeoutException, an
					// IOException caught below, so m_bAlive is rechecked at least once per second.
					m_oDatagramSocket.receive(oRecvDatagramPacket);

					//
					if (oRecvDatagramPacket.getLength() > 0) {

						// trim() drops padding and line endings, so only the exact request text
						// after trimming gets an answer.
						sRecvMessage = new String(oRecvDatagramPacket.getData(), 0, oRecvDatagramPacket.getLength()).trim();
						//
						if (m_oLogger != null) {
							m_oLogger.LogDebug("Discovery packet received from: " + oRecvDatagramPacket.getAddress().getHostAddress());
							m_oLogger.LogDebug("Packet received, data: " + sRecvMessage);
						}

						// build the answer
						if (sRecvMessage.equals("DISCOVER_NEURALSERVER_REQUEST")) {
							// The reply goes back by unicast to the sender's address and port, not
							// by broadcast.
							oSendDatagramPacket = new DatagramPacket(bySndBuffer, bySndBuffer.length, oRecvDatagramPacket.getAddress(), oRecvDatagramPacket.getPort());
							m_oDatagramSocket.send(oSendDatagramPacket);
							//
							if (m_oLogger != null)
								m_oLogger.LogDebug("Sent packet to: " + oSendDatagramPacket.getAddress().getHostAddress());
						}
					}

				} catch (IOException e) {
					// no data received => timeout
				} catch (Throwable eLoop) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error checking discovery packet: ", eLoop);
					else
						eLoop.printStackTrace();
				} finally {
					// delay to prevent the CPU to burst
					lDelay1 = System.currentTimeMillis();
					// Caps the loop at about four passes per second: a pass that took 100 ms
					// sleeps the remaining 150 ms. The first pass is skipped because lDelay2 is 0,
					// and so is any pass where the clock went backwards.
					if (lDelay2 > 0 && lDelay1 > lDelay2 && lDelay1 - lDelay2 < 250)
						sleep(250 - (lDelay1 - lDelay2));
					lDelay2 = System.currentTimeMillis();
				}

			} // while alive

		} catch (Throwable eRun) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error on discovery manager: ", eRun);
			else
				eRun.printStackTrace();
		} finally {
			if (m_oDatagramSocket != null) {
				// Closing here releases the port even when the socket setup or the loop failed.
				m_oDatagramSocket.close();
				m_oDatagramSocket = null;
			}
			m_bRunning = false;
			WatchDog.getInstance().unregister(m_oWatchDogMonitor);
			m_oWatchDogMonitor = null;
			//
			if (m_oLogger != null)
				m_oLogger.LogInfo("Discovery manager stopped ");
		}
	}

	/**
	 * Get the terminated state
	 * @return true if the thread is not running
	 */
	public boolean terminated() {

		return !m_bRunning;
	}

	/**
	 * Get the running state.
	 * @return true if the thread is running
	 */
	public boolean isRunning() {

		return m_bRunning;
	}

	/**
	 * Get the error state
	 * @return true if the discovery manager gone in error
	 */
	public boolean isOnError() {

		return m_bError;
	}

	/**
	 * Shutdown the discovery manager thread manually
	 */
	public void shutdown() {

		long lDisableTime;
		long lCurrentTime;

		try {
			if (m_oLogger != null)
				m_oLogger.LogInfo("Shutting down discovery manager");

			m_bAlive = false;

			// wait for shutdown of thread
			lDisableTime = System.currentTimeMillis();

			// Polls every 500 ms and gives up after 2 s, so this can return while run() is still
			// finishing.
			while (m_bRunning) {

				lCurrentTime = System.currentTimeMillis();

				// fault tolerant if system date/time was changed
				if (lDisableTime > lCurrentTime || lCurrentTime - lDisableTime >= 2000)
					break;
				// sleep is static, so it pauses the caller, not the discovery thread.
				sleep(500);
			}

		} catch (Throwable eExit) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", eExit);
			else
				eExit.printStackTrace();
		}
	}
}
