package com.torbevex.nos2.core;

/**
 * This class models a command from a command console to a specific device.
 * 
 */
public class DeviceCommand
{
	/**
	 * Immutable pair of the command text and the identifier of the console session that issued it.
	 * KILL sends the literal text "KILL".
	 */
	private String m_sMessage;
	private String m_sCmdSessionId;

	/**
	 * Creates a new DeviceCommand instance.
	 * 
	 * @param sMessage
	 *            is the command.
	 * @param sCmdSessionId
	 *            is the command session identifier from which the command
	 *            request has been received.
	 */
	public DeviceCommand(String sMessage, String sCmdSessionId)
	{
		super();
		m_sMessage = sMessage;
		m_sCmdSessionId = sCmdSessionId;
	}

	/**
	 * Returns the command text.
	 * 
	 * @return the message.
	 */
	public String getMessage()
	{
		return m_sMessage;
	}

	/**
	 * Returns the command session identifier.
	 * 
	 * @return the command session identifier.
	 */
	public String getCmdSessionId()
	{
		return m_sCmdSessionId;
	}

}
