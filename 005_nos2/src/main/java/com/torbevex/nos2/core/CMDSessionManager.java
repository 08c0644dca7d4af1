package com.torbevex.nos2.core;

import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.util.Logger;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class manages the instances of connections between the system and
 * command consoles. A console is able to send command to connected devices and
 * can act like the maintenance console.
 *
 */
public class CMDSessionManager extends Thread
{
	/**
	 * Accepts console connections and runs one CMDSession thread per socket. m_oSessionList is the
	 * lock for every access to the session list.
	 */
	private String m_sThreadName = "CMDSessionManager";
	private boolean m_isAlive = true;
	private boolean m_isRunning = false;

	private Logger m_oLogger;
	private ServerSocket m_oServerSocket;
	private Vector m_oSessionList;
	private DeviceSessionManager m_oDeviceSessionManager;
	private WatchDogMonitor m_oWatchDogMonitor;

	/**
	 * Closes all instances of connections with consoles.
	 */
	private void killSessions()
	{
		CMDSession oCMDSession;
		Enumeration oSessions;

		synchronized (m_oSessionList)
		{
			oSessions = m_oSessionList.elements();

			while (oSessions.hasMoreElements())
			{
				oCMDSession = (CMDSession) oSessions.nextElement();
				// Each shutdown() can wait up to 2 s, so stopping n sessions can take about 2n s.
				oCMDSession.shutdown();
			}
		}
	}

	/**
	 * Creates a new CMDSessionManager instance.
	 * 
	 * @param oLogger
	 *            is the system logger.
	 */
	public CMDSessionManager(Logger oLogger)
	{
		m_oLogger = new Logger(m_sThreadName, oLogger);
		m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);
		setName(m_sThreadName);
		setPriority(MAX_PRIORITY);
		setDaemon(true);
	}

	/**
	 * Initialise the manager creating a server socket that can manage clients
	 * connections.
	 * 
	 * @return TRUE if the initialisation process ended with success.
	 */
	public boolean init()
	{
		boolean isDone = false;
		// The list is created here, so init() must run before run(), sendReply, removeSession or
		// terminated.
		m_oSessionList = new Vector();

		if (m_oLogger != null)
			m_oLogger.LogInfo("Initializing command manager...");

		try
		{
			// On failure m_oServerSocket stays null and false is returned. run() must only be
			// started after init() returns true.
			m_oServerSocket = new ServerSocket(NOS2Configuration.getInstance()
					.getCmdPort());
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
	 * The run method of CMDSessionManager.
	 */
	public void run()
	{
		Socket oSocket;
		CMDSession oCMDSession;

		// Wait for connection max 1 sec.
		try
		{
			// The 1 s accept timeout lets the loop clear the watchdog and recheck m_isAlive every
			// second. If setting it fails, the error is ignored.
			m_oServerSocket.setSoTimeout(1000);
		}
		catch (Exception e)
		{
		}

		WatchDog.getInstance().register(m_oWatchDogMonitor);
		m_isRunning = true;

		if (m_oLogger != null)
			m_oLogger.LogInfo("Waiting for command console connections...");

		while (m_isAlive)
		{
			m_oWatchDogMonitor.clear();
			try
			{
				oSocket = m_oServerSocket.accept();
			}
			catch (Exception e)
			{
				// Check if it is time to terminate
				oSocket = null;
			}

			if (oSocket != null)
			{
				// Start a new CMDSession and add it to the list of running
				// sessions
				synchronized (m_oSessionList)
				{
					// The session starts while the list lock is held. A session that ends at once
					// blocks in removeSession until it has been added, so it cannot stay listed
					// after ending. Sessions take m_oDeviceSessionManager as set at this moment.
					oCMDSession = new CMDSession(this, m_oDeviceSessionManager,
							oSocket);
					oCMDSession.start();
					m_oSessionList.addElement(oCMDSession);
				}
			}

		}

		try
		{
			if (m_oLogger != null)
				m_oLogger.LogInfo("Shutting down command console sessions...");

			// Ask all sessions to terminate
			killSessions();
		}
		catch (Exception e)
		{
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}
		finally
		{
			try
			{
				if (m_oServerSocket != null)
				{
					m_oServerSocket.close();
				}
				m_oServerSocket = null;
			}
			catch (Throwable t)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error during m_oServerSocket.close() ",
							t);
				else
					t.printStackTrace();
			}

			// This is cleared only after the listener is closed, so a waiting shutdown() sees a
			// finished manager.
			m_isRunning = false;

			WatchDog.getInstance().unregister(m_oWatchDogMonitor);
			m_oWatchDogMonitor = null;
		}
	}

	/**
	 * Signals run() to stop and polls every 500 ms for up to 10 s. "stopped" is logged only if
	 * run() actually finished.
	 */
	public void shutdown()
	{
		long lDisableTime;
		long lCurrentTime;

		try
		{
			if (m_oLogger != null)
				m_oLogger.LogInfo("Shutting down command manager");

			m_isAlive = false;

			// let's hope it will die within 10 secs
			lDisableTime = System.currentTimeMillis();

			while (m_isRunning)
			{
				lCurrentTime = System.currentTimeMillis();

				if ((lDisableTime <= lCurrentTime)
						&& ((lCurrentTime - lDisableTime) < 10000))
					sleep(500);
				else
					break;
			}

			if (!m_isRunning)
			{
				if (m_oLogger != null)
					m_oLogger.LogInfo("Command manager stopped");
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
	 * Send a reply to a specific console.
	 * 
	 * @param sCmdSessionId
	 *            is the session to which the reply will be send.
	 * @param sReply
	 *            is the reply.
	 */
	public void sendReply(String sCmdSessionId, String sReply)
	{
		Enumeration oSessions;
		CMDSession oCMDSession;
		boolean isDone;

		synchronized (m_oSessionList)
		{
			if (m_oLogger != null)
			{
				m_oLogger.LogInfo("Sending reply to " + sCmdSessionId + ": "
						+ sReply);
			}

			oSessions = m_oSessionList.elements();
			isDone = false;

			// Only the first session whose identifier matches gets the reply. With no match the
			// reply is dropped. An error on one session is logged and the search continues.
			while (isDone == false && oSessions.hasMoreElements())
			{
				try
				{
					oCMDSession = (CMDSession) oSessions.nextElement();
					if (oCMDSession.getSessionId().equalsIgnoreCase(
							sCmdSessionId))
					{
						oCMDSession.m_oReplyQueue.enQueue(sReply);
						isDone = true;

						if (m_oLogger != null)
						{
							m_oLogger.LogInfo("Message sent to: "
									+ oCMDSession.getSocket()
											.getRemoteSocketAddress());
						}
					}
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

	/**
	 * Remove a connection instance from the list of running connections.
	 * 
	 * @param session
	 *            is the connection instance to be removed.
	 */
	public void removeSession(CMDSession session)
	{
		synchronized (m_oSessionList)
		{
			m_oSessionList.removeElement(session);
		}
	}

	/**
	 * Checks if all command sessions have been closed.
	 * 
	 * @return TRUE if all sessions have been closed.
	 */
	public boolean terminated()
	{
		boolean isDone;
		Enumeration oSessions;

		synchronized (m_oSessionList)
		{
			oSessions = m_oSessionList.elements();
			// Sessions remove themselves at the end of their run(), so an empty list means all of
			// them have finished.
			isDone = (oSessions.hasMoreElements() == false);
		}

		return isDone;

	}

	/**
	 * Returns the logger.
	 * 
	 * @return the system logger.
	 */
	public Logger getLogger()
	{
		return m_oLogger;
	}

	/**
	 * Sets the device session manager.
	 * 
	 * @param oDeviceSessionManager
	 *            is the device session manager.
	 */
	public void setDeviceSessionManager(
			DeviceSessionManager oDeviceSessionManager)
	{
		m_oDeviceSessionManager = oDeviceSessionManager;
	}

}
