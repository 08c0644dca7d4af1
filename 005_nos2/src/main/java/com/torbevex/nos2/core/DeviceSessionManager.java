package com.torbevex.nos2.core;

import Key.Ki;

import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.util.Converters;
import com.torbevex.nos2.util.Logger;

import java.net.DatagramSocket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class manages the sessions of the devices connected to the system.<br>
 * A device logs in sending a datagram to the login port:<br>
 * {COMMAND=LOGIN,NAME=device name,TYPE=device type,VERSION=datalink version,PORT=device port}<br>
 * The manager opens a local port for the device, starts a DeviceSession over it and
 * replies {COMMAND=OK,PORT=local port} (or {COMMAND=ERROR,DESCRIPTION=...}).
 */
public class DeviceSessionManager extends Thread
{
	/**
	 * UDP port on which the devices log in
	 */
	public static final int		m_iLOGIN_PORT		= 9005;

	/**
	 * One manager per login port. The sessions it starts are kept in m_oSessionList until they
	 * call removeSession.
	 */
	private String				m_sThreadName		= "DeviceSessionManager";
	private boolean				m_isAlive			= true;
	private boolean				m_isRunning			= false;

	private Logger				m_oLogger;
	private Logger				m_oCellServerLogger;
	private Ki					m_oKeyManager;
	private DatabaseManager		m_oDatabaseManager;
	private CMDSessionManager	m_oCMDSessionManager;

	private UDPDatagram			m_oLoginDatagram;
	/**
	 * Every access goes through synchronized (m_oSessionList); run() walks a copy.
	 */
	private Vector				m_oSessionList;
	private WatchDogMonitor		m_oWatchDogMonitor;

	/**
	 * Creates a new DeviceSessionManager instance.
	 * @param oKeyManager			is the key manager.
	 * @param oDatabaseManager		is the database manager.
	 * @param oCMDSessionManager	is the command session manager.
	 * @param oLogger				is the system logger.
	 * @param oCellServerLogger		is the logger of the device messages.
	 */
	public DeviceSessionManager(Ki oKeyManager, DatabaseManager oDatabaseManager, CMDSessionManager oCMDSessionManager,
			Logger oLogger, Logger oCellServerLogger)
	{
		// The sessions get this manager, and through it the loggers, the database and the command
		// sessions.
		m_oKeyManager = oKeyManager;
		m_oDatabaseManager = oDatabaseManager;
		m_oCMDSessionManager = oCMDSessionManager;
		m_oLogger = new Logger(m_sThreadName, oLogger);
		m_oCellServerLogger = oCellServerLogger;
		m_oSessionList = new Vector();
		m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);

		setName(m_sThreadName);
		setPriority(MAX_PRIORITY);
		setDaemon(true);
	}

	/**
	 * Initialise the manager opening the login port.
	 * @return TRUE if the login port has been opened.
	 */
	public boolean init()
	{
		// Must succeed before start(): run() uses m_oLoginDatagram without checking it.
		boolean isDone = false;

		if (m_oLogger != null)
			m_oLogger.LogInfo("Initializing device session manager on port " + m_iLOGIN_PORT + "...");

		try
		{
			// UDPDatagram only logs a port it cannot open: check it first
			new DatagramSocket(m_iLOGIN_PORT).close();
			// The test socket has just been closed, so the port is free for UDPDatagram.
			m_oLoginDatagram = new UDPDatagram(m_iLOGIN_PORT, m_oLogger);
			isDone = true;
		}
		catch (Exception e)
		{
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}

		return isDone;
	}

	/**
	 * The run method: waits for device logins until shutdown.
	 */
	public void run()
	{
		// Loops until shutdown() clears m_isAlive. receive is given 1000 so the loop comes back to
		// clear the monitor and check the flag; null means nothing came in.
		byte[] byLogin;

		WatchDog.getInstance().register(m_oWatchDogMonitor);
		m_isRunning = true;

		if (m_oLogger != null)
			m_oLogger.LogInfo("Waiting for device logins...");

		try
		{
			while (m_isAlive)
			{
				m_oWatchDogMonitor.clear();

				byLogin = m_oLoginDatagram.receive(1000);

				if (byLogin != null)
					login(new String(byLogin).trim(), m_oLoginDatagram.remoteAddress(), m_oLoginDatagram.remotePort());
			}
		}
		catch (Throwable t)
		{
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", t);
			else
				t.printStackTrace();
		}
		finally
		{
			if (m_oLogger != null)
				m_oLogger.LogInfo("Shutting down device sessions...");

			// Reached also when the loop ends with an error: the port is closed and every session
			// is shut.
			m_oLoginDatagram.close();

			// A copy, so removeSession calls made while the sessions shut down do not change the
			// list being walked.
			Enumeration oSessions = ((Vector) m_oSessionList.clone()).elements();
			while (oSessions.hasMoreElements())
				((DeviceSession) oSessions.nextElement()).shutdown();

			// Cleared last; shutdown() waits on it, and terminated() also needs an empty session
			// list.
			m_isRunning = false;
			WatchDog.getInstance().unregister(m_oWatchDogMonitor);
			m_oWatchDogMonitor = null;
		}
	}

	/**
	 * Handles a login message: starts a new session for the device and replies.
	 * @param sMessage			is the login message.
	 * @param sDeviceAddress	is the address the message comes from.
	 * @param iRemotePort		is the port the message comes from.
	 */
	private void login(String sMessage, String sDeviceAddress, int iRemotePort)
	{
		// The reply always goes back to the sender's address and port.
		String sReply;

		if (m_oLogger != null)
			m_oLogger.LogInfo("Login received from " + sDeviceAddress + ": " + sMessage);

		try
		{
			String sDeviceName = Converters.getProperty(sMessage, "NAME");

			// COMMAND is compared ignoring case. NAME must be there and not empty.
			if (!"LOGIN".equalsIgnoreCase(Converters.getProperty(sMessage, "COMMAND")) || sDeviceName == null || sDeviceName.equals(""))
			{
				sReply = "{COMMAND=ERROR,DESCRIPTION=login not valid}";
			}
			else
			{
				// PORT defaults to the sender's port. A value that is not a number throws, and its
				// message goes into the error reply.
				int iDevicePort = Integer.parseInt(Converters.getProperty(sMessage, "PORT", String.valueOf(iRemotePort)));

				// a free local port for the session datalink
				DatagramSocket oSocket = new DatagramSocket(0);
				int iLocalPort = oSocket.getLocalPort();
				oSocket.close();

				DeviceSession oDeviceSession = new DeviceSession(this, Converters.getProperty(sMessage, "VERSION"), sDeviceName,
						Converters.getProperty(sMessage, "TYPE", ""), sDeviceAddress, iDevicePort, iLocalPort, m_oKeyManager);

				// Listed before start(), so a running session is always in the list.
				synchronized (m_oSessionList)
				{
					m_oSessionList.addElement(oDeviceSession);
				}
				oDeviceSession.start();

				sReply = "{COMMAND=OK,PORT=" + iLocalPort + "}";
			}
		}
		catch (Exception e)
		{
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
			sReply = "{COMMAND=ERROR,DESCRIPTION=" + e.getMessage() + "}";
		}

		// Example: a login from port 5000 with PORT=6000 is answered on 5000, while the session
		// uses 6000.
		m_oLoginDatagram.send(sDeviceAddress, iRemotePort, sReply.getBytes());
	}

	/**
	 * Shutdown the manager and all the device sessions.
	 */
	public void shutdown()
	{
		// Returns once run() has cleared m_isRunning, or after about 10 secs in steps of 500 ms,
		// whichever comes first.
		long lDisableTime;
		long lCurrentTime;

		try
		{
			if (m_oLogger != null)
				m_oLogger.LogInfo("Shutting down device session manager");

			m_isAlive = false;

			// let's hope it will die within 10 secs
			lDisableTime = System.currentTimeMillis();

			while (m_isRunning)
			{
				lCurrentTime = System.currentTimeMillis();

				// lDisableTime <= lCurrentTime stops the wait if the clock is set back.
				if ((lDisableTime <= lCurrentTime) && ((lCurrentTime - lDisableTime) < 10000))
					sleep(500);
				else
					break;
			}
		}
		catch (Throwable eExit)
		{
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", eExit);
			else
				eExit.printStackTrace();
		}
	}

	/**
	 * Checks if the manager and all device sessions have stopped.
	 * @return TRUE if all have stopped.
	 */
	public boolean terminated()
	{
		synchronized (m_oSessionList)
		{
			// Both conditions are read under the list lock.
			return !m_isRunning && m_oSessionList.isEmpty();
		}
	}

	/**
	 * Checks if a device is connected.
	 * @param sDeviceName	is the device name.
	 * @return TRUE if the device has a running session with a connected datalink.
	 */
	public boolean isConnected(String sDeviceName)
	{
		DeviceSession oDeviceSession;

		synchronized (m_oSessionList)
		{
			Enumeration oSessions = m_oSessionList.elements();
			while (oSessions.hasMoreElements())
			{
				oDeviceSession = (DeviceSession) oSessions.nextElement();
				// Names compare ignoring case. A condemned session, or one whose datalink is
				// missing or not connected, does not count.
				if (oDeviceSession.getDeviceName().equalsIgnoreCase(sDeviceName) && !oDeviceSession.isCondemned()
						&& oDeviceSession.getDatalink() != null && oDeviceSession.getDatalink().isConnected())
					return true;
			}
		}
		return false;
	}

	/**
	 * Sends a command to a device session, or to all of them.
	 * @param sDeviceName		is the device name, or "*" for all devices.
	 * @param oDeviceCommand	is the command.
	 */
	public void sendCommand(String sDeviceName, DeviceCommand oDeviceCommand)
	{
		DeviceSession oDeviceSession;
		boolean isSent = false;

		// The list lock is held while each enQueue waits up to 500.
		synchronized (m_oSessionList)
		{
			Enumeration oSessions = m_oSessionList.elements();
			while (oSessions.hasMoreElements())
			{
				oDeviceSession = (DeviceSession) oSessions.nextElement();
				// "*" sends the command to every session that has a queue.
				if ((sDeviceName.equals("*") || oDeviceSession.getDeviceName().equalsIgnoreCase(sDeviceName))
						&& oDeviceSession.getCmdQueue() != null)
				{
					try
					{
						// enQueue comes before || so every matching session gets the command even
						// after one has taken it.
						isSent = oDeviceSession.getCmdQueue().enQueue(oDeviceCommand, 500) || isSent;
					}
					catch (Exception e)
					{
						if (m_oLogger != null)
							m_oLogger.LogThrown("Error: ", e);
						else
							e.printStackTrace();
					}
				}
			}
		}

		// Only commands from a command session get the error reply; with "*" it reads "* not
		// connected".
		if (!isSent && oDeviceCommand.getCmdSessionId() != null)
			m_oCMDSessionManager.sendReply(oDeviceCommand.getCmdSessionId(), "[SERVER] ERROR: " + sDeviceName + " not connected");
	}

	/**
	 * Returns the names of the connected devices.
	 * @return a Vector of device names.
	 */
	public Vector getDeviceList()
	{
		Vector oDeviceList = new Vector();

		synchronized (m_oSessionList)
		{
			Enumeration oSessions = m_oSessionList.elements();
			while (oSessions.hasMoreElements())
				oDeviceList.addElement(((DeviceSession) oSessions.nextElement()).getDeviceName());
		}
		return oDeviceList;
	}

	/**
	 * Condemns the other sessions of the same device: the newest login wins.
	 * @param oDeviceSession	is the new session.
	 * @param sDeviceName		is the device name.
	 */
	public void condemnDuplicates(DeviceSession oDeviceSession, String sDeviceName)
	{
		DeviceSession oOtherSession;

		synchronized (m_oSessionList)
		{
			Enumeration oSessions = m_oSessionList.elements();
			while (oSessions.hasMoreElements())
			{
				oOtherSession = (DeviceSession) oSessions.nextElement();
				// Sessions compare by identity, names ignoring case. A condemned session stays in
				// the list until it calls removeSession.
				if (oOtherSession != oDeviceSession && oOtherSession.getDeviceName().equalsIgnoreCase(sDeviceName))
				{
					if (m_oLogger != null)
						m_oLogger.LogWarning("Duplicate session of " + sDeviceName + " on " + oOtherSession.getDeviceAddress() + " condemned");
					oOtherSession.condemn();
				}
			}
		}
	}

	/**
	 * Removes a session from the list of running sessions.
	 * @param oDeviceSession	is the session to be removed.
	 */
	public void removeSession(DeviceSession oDeviceSession)
	{
		synchronized (m_oSessionList)
		{
			m_oSessionList.removeElement(oDeviceSession);
		}
	}

	public Logger getLogger()
	{
		return m_oLogger;
	}

	public Logger getCellServerLogger()
	{
		return m_oCellServerLogger;
	}

	public CMDSessionManager getCMDSessionManager()
	{
		return m_oCMDSessionManager;
	}

	public DatabaseManager getDatabaseManager()
	{
		return m_oDatabaseManager;
	}
}
