package com.torbevex.nos2.core;

import Key.Ki;

import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.jms.JMSDatalink;
import com.torbevex.nos2.jms.JMSDatalink1;
import com.torbevex.nos2.jms.JMSDatalink2;
import com.torbevex.nos2.util.BlockingQueue;
import com.torbevex.nos2.util.Logger;

/**
 * Thread class for handling a specific device connected to the system.<br>
 * Each device that connects in fact will start a new DeviceSession<br>
 * Messages (connection requests, heart beats and other data) from the device
 * are passed to a MessageHandler thread process<br>
 */
public class DeviceSession extends Thread {

	private String				m_sThreadName;
	//
	private BlockingQueue		m_oCmdQueue;	// server commands queue
	private Logger				m_oLogger;		// session logger

	private WatchDogMonitor		m_oWatchDogMonitor;
	private boolean				m_isAlive;
	private boolean				m_isRunning;
	private boolean				m_isCondemned;

	private int					m_iLocalPort;
	private int					m_iDevicePort;

	private String				m_sDeviceName;
	private String				m_sDeviceType;
	private String				m_sDeviceAddress;

	private DeviceSessionManager m_oSessionManager; // the manager

	private MessageHandler		m_oMessageHandler; // real time messages handler
	private JMSDatalink			m_oDatalink; // underlying datalink class

	private NOS2Configuration	m_oNOS2Configuration; // server configuration

	// CMD SUBSYSTEM
	private CMDSessionManager	m_oCMDSessionManager; // client interface for Commands

	/**
	 * Construction never throws: any exception is only logged, and every field set after the
	 * failing step stays null.
	 */
	DeviceSession(DeviceSessionManager oSessionManager, String sVersion, String sDeviceName, String sDeviceType,
			 String sDeviceAddress, int iDevicePort, int iLocalPort, Ki oKeyManager) {
		try {
			//
			m_isAlive = true;
			m_isRunning = false;
			m_oSessionManager = oSessionManager;

			m_sDeviceAddress = sDeviceAddress;
			m_sDeviceName = sDeviceName;
			m_sDeviceType = sDeviceType;
			m_iDevicePort = iDevicePort;
			m_iLocalPort = iLocalPort;

			//
			m_sThreadName = "DeviceSession[" + m_sDeviceName + "]";
			m_oLogger = new Logger(m_sThreadName, m_oSessionManager.getLogger());

			//
			m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);

			// SERVER CONFIGURATION
			m_oNOS2Configuration = NOS2Configuration.getInstance();

			// STATIC OBJECTS FROM SESSIONMANAGER
			m_oCMDSessionManager = oSessionManager.getCMDSessionManager();

			// DATALINK INITIALIZATION
			if ((sVersion != null) && sVersion.equalsIgnoreCase("2"))
				m_oDatalink = new JMSDatalink2(sDeviceName, sDeviceAddress, iDevicePort, iLocalPort,
						m_oNOS2Configuration.isEncryptCommunication(), m_oLogger);
			else
				m_oDatalink = new JMSDatalink1(sDeviceName, sDeviceAddress, iDevicePort, iLocalPort,
						m_oNOS2Configuration.isEncryptCommunication(), m_oLogger);
			// Version "2" (case-insensitive) selects JMSDatalink2; null or any other value falls
			// back to JMSDatalink1, and init() runs on whichever was chosen.
			m_oDatalink.init();

			//
			m_isCondemned = false;
			//
			m_oMessageHandler = new MessageHandler(this, oKeyManager, m_oSessionManager.getCellServerLogger());
			//
			setName(m_sThreadName);
			setPriority(Thread.NORM_PRIORITY);
			// As a daemon this thread does not keep the JVM alive on its own.
			setDaemon(true);
		} catch (Exception e) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}
	}

	/**
	 * Thread execution
	 */
	public void run() {
		String sParams;

		//
		if (m_oLogger != null)
			m_oLogger.LogInfo("Starting new device session on address " + m_sDeviceAddress);

		//
		WatchDog.getInstance().register(m_oWatchDogMonitor);

		// start background message handler
		try {

			// getCmdQueue() returns null until the 10-slot command queue just below is created.
			m_oMessageHandler.start();
			m_isRunning = true;

			// commands input queue
			m_oCmdQueue = new BlockingQueue(10);

			DeviceCommand oDeviceCommand = null;

			// Runs once the queue exists and before the loop; if this session is condemned at this
			// point, the loop body never runs.
			m_oSessionManager.condemnDuplicates(this, m_sDeviceName);

			// cycling until killed or disabled due to duplicate devices
			while (m_isAlive && !m_isCondemned) {

				// wait on internal queue and execute incoming commands
				m_oWatchDogMonitor.clear();

				// The 250 ms wait bounds how long a KILL, condemn() or shutdown() takes to be
				// noticed, and each pass clears the watchdog, so a pass must stay shorter than the
				// watchdog limit.
				oDeviceCommand = (DeviceCommand) m_oCmdQueue.deQueue(250);

				if (oDeviceCommand != null) {

					// Server special command KILL
					if (oDeviceCommand.getMessage().equalsIgnoreCase("KILL")) {

						// Only commands that came from a CMD session carry a session id;
						// broadcasts carry none, so they get no reply.
						if (oDeviceCommand.getCmdSessionId() != null)
							m_oCMDSessionManager.sendReply(oDeviceCommand.getCmdSessionId(), "[SERVER] INFO: " + m_sDeviceName + " shutting down");
						if (m_oLogger != null)
							m_oLogger.LogDebug("Shutdown required. Executing...");
						// The continue skips forwarding, and the loop condition then ends the
						// session.
						m_isAlive = false;
						oDeviceCommand = null;
						continue;
					}

					// new login received: let consumer check it
					sParams = oDeviceCommand.getMessage();

					// Login messages are forwarded only for device type "m360" (case-insensitive);
					// for any other type they are dropped.
					if (sParams != null && sParams.startsWith("{TYPE=LOGIN,")) {
						if (m_sDeviceType != null && m_sDeviceType.equalsIgnoreCase("m360")) {
							if (m_oLogger != null)
								m_oLogger.LogInfo("PUSH MESSAGE " + sParams);
							m_oMessageHandler.pushMessage(sParams, 500);
						}
					} else {
						// pass the received message
						m_oMessageHandler.pushMessage(oDeviceCommand.getMessage(), 500);
					}
				} else {
					// here on timeout: check instead communication pulse on data link
					if (!m_oDatalink.isConnected()) {
						// A timeout with no command is the only time the link is checked, so a
						// busy queue delays loss detection.
						if (m_oLogger != null)
							m_oLogger.LogError("PING timeout");
						m_isAlive = false;
					}
				}

			}
		} catch (Exception e) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		} finally {

			if (m_oLogger != null)
				m_oLogger.LogInfo("Stopping device session...");
			try {
				// Each cleanup step has its own try, so a failing datalink shutdown still lets the
				// session be removed and the watchdog unregistered.
				m_oDatalink.shutdown();
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error: ", e);
				else
					e.printStackTrace();
			}

			// reset my data
			try {
				m_oSessionManager.removeSession(this);
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error: ", e);
				else
					e.printStackTrace();
			}

			// unregister thread
			m_isRunning = false;
			WatchDog.getInstance().unregister(m_oWatchDogMonitor);
			m_oWatchDogMonitor = null;
		}
	}

	/**
	 * Condemn the session in order to be disabled. Used to disable duplicate devices
	 */
	public void condemn() {

		// Takes effect at the next loop check, within about one 250 ms queue wait.
		m_isCondemned = true;
	}

	/**
	 * Shutdown the session thread
	 */
	public void shutdown() {

		// Like condemn(), this only clears a flag; the session stops at its next loop check.
		m_isAlive = false;
	}

	/**
	 * Get the local port
	 * @return local port
	 */
	public int getLocalPort() {

		return m_iLocalPort;
	}

	/**
	 * Get the device port
	 * @return device port address
	 */
	public int getDevicePort() {

		return m_iDevicePort;
	}

	/**
	 * Get the device address
	 * @return device address
	 */
	public String getDeviceAddress() {

		return m_sDeviceAddress;
	}

	/**
	 * Get the device name
	 * @return device name
	 */
	public String getDeviceName() {

		return m_sDeviceName;
	}

	/**
	 * Get the device type
	 * @return device type
	 */
	public String getDeviceType() {

		return m_sDeviceType;
	}

	/**
	 * Return the condemned state
	 * @return the state
	 */
	public boolean isCondemned() {

		return m_isCondemned;
	}

	/**
	 * Get the session log
	 * @return the session log instance
	 */
	public Logger getLogger() {

		return m_oLogger;
	}

	/**
	 * Get the session commands queue
	 * @return a session queue instance
	 */
	public BlockingQueue getCmdQueue() {

		return m_oCmdQueue;
	}

	/**
	 * Get the session datalink interface
	 * @return the datalink instance
	 */
	public JMSDatalink getDatalink() {

		return m_oDatalink;
	}

	/**
	 * Return the global database manager
	 * @return the database manager instance
	 */
	public DatabaseManager getDatabaseManager() {

		return m_oSessionManager.getDatabaseManager();
	}

	/**
	 * Send a message to all connected devices
	 * @param sParams the message to send
	 */
	public void sendBroadcastMessage(String sParams) {

		//
		DeviceCommand oDeviceCommand = new DeviceCommand(sParams, null);
		//
		m_oSessionManager.sendCommand("*", oDeviceCommand);

	}
}
