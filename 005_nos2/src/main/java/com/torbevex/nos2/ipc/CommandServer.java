package com.torbevex.nos2.ipc;

import com.torbevex.nos2.util.Logger;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * IPC server: keeps named variables that local processes set and read through
 * IPCClient. Each connection is served by a ClientHandler; when a client leaves,
 * the variables it set go back to their default value (or are removed).
 */
public class CommandServer extends Thread
{
	private String			m_sThreadName	= "CommandServer";
	private boolean			m_isAlive		= true;
	private boolean			m_isRunning		= false;

	private int				m_iPort;
	private Logger			m_oLogger;
	private ServerSocket	m_oServerSocket;

	private Hashtable		m_oValues;		// current values
	private Hashtable		m_oDefaults;	// values restored when a client leaves
	private Vector			m_oClients;		// running ClientHandlers

	/**
	 * Creates a new CommandServer instance.
	 * @param iPort		is the port to listen on.
	 * @param oLogger	is the parent logger.
	 */
	public CommandServer(int iPort, Logger oLogger)
	{
		m_iPort = iPort;
		m_oLogger = new Logger(m_sThreadName, oLogger);
		m_oValues = new Hashtable();
		m_oDefaults = new Hashtable();
		m_oClients = new Vector();

		setName(m_sThreadName);
		setPriority(NORM_PRIORITY);
		setDaemon(true);
	}

	/**
	 * Opens the server socket.
	 * @return TRUE if the port has been opened.
	 */
	public boolean init()
	{
		boolean isDone = false;

		try
		{
			// init() must succeed before start(), because run() uses this socket without checking
			// it.
			m_oServerSocket = new ServerSocket(m_iPort);
			// The 1 second timeout lets run() recheck m_isAlive between connections.
			m_oServerSocket.setSoTimeout(1000);
			isDone = true;
			if (m_oLogger != null)
				m_oLogger.LogInfo("IPC server listening on port " + m_iPort);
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
	 * Accepts the clients until shutdown.
	 */
	public void run()
	{
		Socket oSocket;
		ClientHandler oClientHandler;
		int iClient = 0;

		// If shutdown() runs before this line, it sees m_isRunning false and returns at once.
		m_isRunning = true;

		while (m_isAlive)
		{
			try
			{
				oSocket = m_oServerSocket.accept();
			}
			catch (Exception e)
			{
				// timeout: check if it is time to terminate
				oSocket = null;
			}

			if (oSocket != null)
			{
				// Client numbers start at 1 and go up by one for each connection.
				oClientHandler = new ClientHandler(this, ++iClient, oSocket, m_oLogger);
				synchronized (m_oClients)
				{
					m_oClients.addElement(oClientHandler);
				}
				oClientHandler.start();
			}
		}

		try
		{
			m_oServerSocket.close();

			Vector oClients;
			synchronized (m_oClients)
			{
				// Works on a copy, so awaitStop is never called while the m_oClients lock is held.
				oClients = (Vector) m_oClients.clone();
			}
			for (int i = 0; i < oClients.size(); i++)
				((ClientHandler) oClients.elementAt(i)).awaitStop();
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
			// Cleared only after the handlers have been waited on, so shutdown() also waits for
			// them, up to its limit.
			m_isRunning = false;
			if (m_oLogger != null)
				m_oLogger.LogInfo("IPC server stopped");
		}
	}

	/**
	 * Stops the server and its clients.
	 */
	public void shutdown()
	{
		long lDisableTime = System.currentTimeMillis();
		long lCurrentTime;

		m_isAlive = false;

		try
		{
			while (m_isRunning)
			{
				lCurrentTime = System.currentTimeMillis();
				// Waits at most 5 seconds, polling every 500 ms.
				if (lDisableTime > lCurrentTime || lCurrentTime - lDisableTime >= 5000)
					break;
				sleep(500);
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
	 * Sets a variable.
	 * @return TRUE if the variable has been set.
	 */
	public boolean putValue(String sKey, String sValue)
	{
		// An empty key or null value is refused; an empty value is stored.
		if (sKey == null || sKey.equals("") || sValue == null)
			return false;

		synchronized (m_oValues)
		{
			m_oValues.put(sKey, sValue);
		}
		return true;
	}

	/**
	 * Reads a variable.
	 * @return the value, "" if the variable is not set.
	 */
	public String getValue(String sKey)
	{
		synchronized (m_oValues)
		{
			String sValue = (String) m_oValues.get(sKey);
			// An unset variable and one set to "" read the same.
			return sValue != null ? sValue : "";
		}
	}

	/**
	 * Sets a variable and the value it goes back to when the client that changed it leaves.
	 */
	public void setDefault(String sKey, String sValue)
	{
		// Both tables change under one lock, so no reader sees a default whose value is not yet
		// set.
		synchronized (m_oValues)
		{
			m_oDefaults.put(sKey, sValue);
			m_oValues.put(sKey, sValue);
		}
	}

	static Hashtable accessValues(CommandServer oServer)
	{
		return oServer.m_oValues;
	}

	static Hashtable accessDefaults(CommandServer oServer)
	{
		return oServer.m_oDefaults;
	}

	static Vector accessClients(CommandServer oServer)
	{
		return oServer.m_oClients;
	}

	/**
	 * Puts a variable back to its default value, or removes it when it has none.
	 */
	static void restoreValue(CommandServer oServer, Hashtable oValues, Hashtable oDefaults, String sKey)
	{
		// Takes no lock itself; the other methods here guard both tables with the m_oValues lock.
		if (oDefaults.containsKey(sKey))
			oValues.put(sKey, oDefaults.get(sKey));
		else
			oValues.remove(sKey);
	}
}
