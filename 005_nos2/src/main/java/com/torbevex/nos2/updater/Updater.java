package com.torbevex.nos2.updater;

import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.ipc.CommandServer;
import com.torbevex.nos2.util.Logger;

/**
 * Update status of the server, shared through the IPC variables.<br>
 * init() starts the IPC server (CommandServer) on the IPC port. The server publishes
 * there its licence, version and the enable flags; the update agent, a local process
 * connected through IPCClient, reads them and publishes the update status and clears
 * the update request once served.
 */
public class Updater
{
	// IPC variables set by the server
	public static final String	m_sLICENSE				= "LICENSE";
	public static final String	m_sVERSION				= "VERSION";
	public static final String	m_sCONNECTION_ENABLE	= "CONNECTION_ENABLE";
	public static final String	m_sCHECK_FS_ENABLE		= "CHECK_FS_ENABLE";

	// IPC variables set by the update agent (status) and by the web admin (request)
	public static final String	m_sUPDATES_STATUS		= "UPDATES_STATUS";
	public static final String	m_sUPDATES_REQUEST		= "UPDATES_REQUEST";

	// update status codes (as WebRequest maps them): 16 unable to connect, 17 connection refused,
	// 18 connection dropped, 32 update not enabled, 33 not available, 34 not downloaded,
	// 35 not installed, 36 ready, other values OK
	public static final int		m_iUNABLE_TO_CONNECT	= 16;

	private Logger			m_oLogger;
	private CommandServer	m_oCommandServer;

	public Updater(Logger oLogger)
	{
		m_oLogger = new Logger("Updater", oLogger);
	}

	/**
	 * Starts the IPC server: until an update agent reports, nobody could reach the updates.
	 */
	public void init()
	{
		m_oCommandServer = new CommandServer(NOS2Configuration.getInstance().getIpcPort(), m_oLogger);

		// The defaults are set only when the IPC port could be bound.
		if (m_oCommandServer.init())
		{
			// The status starts at 16 (unable to connect), so readers see no agent until one
			// reports. The request starts FALSE, so nothing is downloaded before it is asked for.
			m_oCommandServer.setDefault(m_sUPDATES_STATUS, String.valueOf(m_iUNABLE_TO_CONNECT));
			m_oCommandServer.setDefault(m_sUPDATES_REQUEST, "FALSE");
			m_oCommandServer.start();
		}
		else
		{
			if (m_oLogger != null)
				m_oLogger.LogError("Unable to start the IPC server");
			// This is left null on failure. checkUpdatesStatus then lands in its catch and reports
			// 16.
			m_oCommandServer = null;
		}
	}

	/**
	 * Get the update status reported by the update agent.
	 * @return one of the status codes
	 */
	public int checkUpdatesStatus()
	{
		try
		{
			// A missing IPC server and a non-numeric value both read as 16.
			return Integer.parseInt(m_oCommandServer.getValue(m_sUPDATES_STATUS));
		}
		catch (Exception e)
		{
			return m_iUNABLE_TO_CONNECT;
		}
	}

	/**
	 * Get the pending update request.
	 * @return TRUE if an update download was requested and not yet served
	 */
	public String getUpdatesRequest()
	{
		return m_oCommandServer.getValue(m_sUPDATES_REQUEST);
	}

	/**
	 * Request the update agent to download the updates.
	 */
	public void setUpdatesRequest()
	{
		// The request stays TRUE until the update agent clears it after serving it.
		m_oCommandServer.putValue(m_sUPDATES_REQUEST, "TRUE");
	}
}
