/*
 * Runs one console connection on its own daemon thread: run() reads the socket one character at a
 * time, builds lines ended by CR or LF, and turns QUIT/EXIT, KILL, SEND, LIST DEVICES and HELP
 * into replies or into DeviceCommand objects passed to the DeviceSessionManager. Device answers
 * travel back the other way: CMDSessionManager.sendReply finds this session by its id and enqueues
 * text on m_oReplyQueue, which the loop polls once per pass and writes out. A one-second read
 * timeout keeps the loop turning, so it can clear the watchdog monitor, drain replies and notice
 * m_isAlive going false. On exit the streams and socket are closed and the session removes itself
 * from its manager.
 */
package com.torbevex.nos2.core;

import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.util.BlockingQueue;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class models and handles a connection between the system and a user console.
 * In this way a user can send specific command and view replies.
 *
 */
public class CMDSession extends Thread
{
	private       String               m_sThreadName;
	/**
	 * Loop condition of run(); it is cleared by shutdown(), or when the client closes the stream
	 * or a read fails.
	 */
	private       boolean              m_isAlive          = true;
	/**
	 * True from the start of the read loop until cleanup in run() finishes; shutdown() polls it to
	 * wait for the thread to end.
	 */
	private       boolean              m_isRunning        = false;

	private       String               m_sID;
	/**
	 * Last recognised command, replayed when the user types a single dot; it starts empty, so a
	 * dot before any good command does nothing.
	 */
	private       String               m_sLast;

	private       OutputStream         m_oSocketOut;
	private       BufferedReader       m_oSocketIn;

	private       CMDSessionManager    m_oCMDSessionManager;
	private       DeviceSessionManager m_oDeviceSessionManager;

	private       Logger               m_oLogger;
	private       Socket               m_oSocket;

	private 	  WatchDogMonitor      m_oWatchDogMonitor;

	/**
	 * Replies waiting to be written to the console; run() creates it with room for 40 entries, so
	 * it is null until the thread has started.
	 */
	public        BlockingQueue        m_oReplyQueue;

	/**
	 * Creates a new timestamp-identified CMDSession instance.
	 * @param      oCMDSessionManager    is the command session manager.
	 * @param      oDeviceSessionManager is the device session manager.
	 * @param      oSocket               is the socket opened by the user console.
	 */ 
	public CMDSession( CMDSessionManager oCMDSessionManager, DeviceSessionManager oDeviceSessionManager, Socket oSocket )
	{
		m_oCMDSessionManager    = oCMDSessionManager;
		m_oDeviceSessionManager = oDeviceSessionManager;
		m_oSocket               = oSocket;

		// Hex form of the creation time in milliseconds, so 1000 ms gives "3e8"; it names the
		// thread and tags each DeviceCommand so replies can be routed back here.
		m_sID                   = Long.toHexString( System.currentTimeMillis() );
		m_sThreadName           = "CMDSession[" + m_sID + "]";
		m_oLogger               = new Logger( m_sThreadName, oCMDSessionManager.getLogger() );

		m_oWatchDogMonitor      = new WatchDogMonitor( m_sThreadName );
				
		setName     ( "CMDSession[" + m_sID + "]" );
		setPriority ( MAX_PRIORITY );
		// As a daemon, this thread does not keep the JVM alive.
		setDaemon   ( true );
	}

	/**
	 * The run method of CMDSession.
	 */
	public void run()
	{
		int              iRx;
		String           sMessage;
		String           sReply;
		String           sRxBuffer;
		byte[]           rxByte;
		boolean          isIllegalChars;

		if ( m_oLogger != null )
		{
			m_oLogger.LogInfo( "Starting new command console..." );
			m_oLogger.LogInfo( "Server socket: " + m_oSocket.getLocalSocketAddress() +
							   ", Client socket: " + m_oSocket.getRemoteSocketAddress() );
		}

		WatchDog.getInstance().register(m_oWatchDogMonitor);

		try
		{
			m_oSocketOut        = m_oSocket.getOutputStream();
			m_oSocketIn         = new BufferedReader( new InputStreamReader( m_oSocket.getInputStream() ) );
			m_oReplyQueue       = new BlockingQueue( 40 );
			// With this timeout, read() throws SocketTimeoutException after one idle second; the
			// loop treats that as an empty message and goes round again.
			m_oSocket.setSoTimeout( 1000 );

			// Send the command interpreter ready message
			sendMessage( "[COMMAND INTERPRETER] READY" );
			sendMessage( "" );

			isIllegalChars = false;
			m_sLast        = "";
			sMessage       = "";
			sRxBuffer      = "";
			rxByte         = new byte[1];
			m_isRunning    = true;

			while ( m_isAlive )
			{
				try
				{
					// Cleared on every pass, idle timeouts included, so the watchdog sees the loop
					// running while no input arrives.
					m_oWatchDogMonitor.clear();

					try
					{
						// Check for reply
						if ( ( sReply = (String) m_oReplyQueue.deQueue( 0 ) ) != null )
						{
							// Send the reply
							sendMessage( sReply );
							sendMessage( "" );
						}
					}
					catch ( Exception e )
					{
						if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
						else e.printStackTrace();
					}

					// Check for new request
					if ( (iRx = m_oSocketIn.read()) != -1 )
					{
						// A line ends at CR or at LF: for "LIST DEVICES\r\n" the CR delivers the
						// command, and the LF then yields an empty buffer, which is ignored.
						if ( iRx == 13 || iRx == 10 )
						{
							sMessage  = sRxBuffer;
							sRxBuffer = "";
						}
						else
						{
							// Any other control character marks the whole line as illegal; the
							// flag is cleared only when that line is rejected.
							if ( iRx < 32 ) isIllegalChars = true;
							rxByte[0]  = (byte) iRx;
							sRxBuffer += new String( rxByte );
							// Nothing is processed while a line is still being typed.
							sMessage   = "";
						}
					}
					else sMessage = null;
				}
				catch ( SocketTimeoutException ste )
				{
					sMessage = "";
				}
				catch ( Exception e )
				{
					// Any other read failure is handled like end of stream and ends the session.
					sMessage = null;
				}

				if ( sMessage != null )
				{
					try
					{
						sMessage = sMessage.trim();

						// Check if repetition was required
						if ( sMessage.equalsIgnoreCase( "." ) )
						{
							if ( m_sLast.length() > 0 ) sMessage = m_sLast;
							else sMessage = "";
						}

						if ( sMessage.length() > 0 )
						{
							if ( isIllegalChars == false )
							{
								String[] sParamArray;
								StringTokenizer oStringTokenizer;
								int          iCount;
								boolean      isGood;
								DeviceCommand oDeviceCommand;

								// Let's assume it is a bad message before analysis
								isGood = false;

								if ( m_oLogger != null ) m_oLogger.LogInfo( "Command received: " + sMessage );

								// The trimmed message is non-empty, so there is at least one token
								// and sParamArray[0] exists.
								oStringTokenizer = new StringTokenizer( sMessage, " " );
								iCount           = oStringTokenizer.countTokens();

								sParamArray = new String[ iCount ];

								for ( int i = 0; i < iCount; i++ )
								{
									sParamArray[ i ] = oStringTokenizer.nextToken().trim();
								}

								// QUIT, EXIT and HELP ignore extra tokens, while KILL, SEND and
								// LIST need an exact token count.
								if ( ( sParamArray[ 0 ].equalsIgnoreCase( "QUIT" ) ||
									   sParamArray[ 0 ].equalsIgnoreCase( "EXIT" ) ) )
								{
									// shutdown() clears m_isAlive, so the loop stops after this
									// pass and the finally block closes the connection.
									shutdown();
									isGood = true;
								}
								else if ( sParamArray[ 0 ].equalsIgnoreCase( "KILL" ) && iCount == 2 )
								{
									// The session id travels with the command;
									// CMDSessionManager.sendReply matches it to put the device's
									// answer on this session's reply queue.
									oDeviceCommand = new DeviceCommand( "KILL", m_sID );
									m_oDeviceSessionManager.sendCommand( sParamArray[ 1 ], oDeviceCommand );
									isGood = true;
								}
								else if ( sParamArray[ 0 ].equalsIgnoreCase( "SEND" ) && iCount == 3 )
								{
									// Exactly three tokens are required, so the command must be
									// one word: "SEND dev1 START" works, but "SEND dev1 START NOW"
									// is malformed.
									oDeviceCommand = new DeviceCommand( sParamArray[ 2 ], m_sID );
									m_oDeviceSessionManager.sendCommand( sParamArray[ 1 ], oDeviceCommand );
									isGood = true;
								}
								else if ( sParamArray[ 0 ].equalsIgnoreCase( "LIST" ) && iCount == 2 )
								{
									// Any second word other than DEVICES leaves isGood false, and
									// the error reply is sent.
									if ( sParamArray[ 1 ].equalsIgnoreCase( "DEVICES" ) )
									{
										listDevices();
										isGood = true;
									}
								}
								else if ( sParamArray[ 0 ].equalsIgnoreCase( "HELP" ) )
								{
									sendMessage( ""                                     );
									sendMessage( ". (dot) to repeat the last valid command" );
									sendMessage( "QUIT|EXIT"                            );
									sendMessage( "SEND <device name> <command>"         );
									sendMessage( "KILL <device name>"                   );
									sendMessage( "LIST DEVICES"                         );
									sendMessage( ""                                     );
									isGood = true;
								}

								if ( isGood )
								{
									// Only recognised commands are stored for the dot repeat.
									m_sLast = sMessage;
								}
								else
								{
									if ( m_oLogger != null ) m_oLogger.LogError( "Unknown or malformed command: " + sMessage );
									sendMessage( "[COMMAND INTERPRETER] ERROR: UNKNOWN OR MALFORMED COMMAND" );
									sendMessage( ""                                     );
								}
							}
							else
							{
								isIllegalChars = false;
								sendMessage( "[COMMAND INTERPRETER] ERROR: ILLEGAL CHARACTER IN COMMAND" );
								sendMessage( ""                                     );
							}
						}
					}
					catch ( Exception e )
					{
						if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
						else e.printStackTrace();
					}
				}
				else
				{
					// Session has been closed
					if ( m_oLogger != null ) m_oLogger.LogWarning( "Command console connection closed by client" );
					m_isAlive = false;
				}
			}
		}
		catch ( Exception e )
		{
			if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
			else e.printStackTrace();
		}
		finally
		{
			if ( m_oLogger != null ) m_oLogger.LogInfo( "Stopping command console session..." );

			try
			{
				// Each resource is closed in its own try, so a failure on one does not stop the
				// others or the removal from the manager.
				m_oSocketOut.close();
				m_oSocketOut = null;
			}
			catch ( Exception e )
			{
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
				else e.printStackTrace();
			}

			try
			{
				m_oSocketIn.close();
				m_oSocketIn = null;
			}
			catch ( Exception e )
			{
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
				else e.printStackTrace();
			}

			try
			{
				m_oSocket.close();
				m_oSocket = null;
			}
			catch ( Exception e )
			{
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
				else e.printStackTrace();
			}

			try
			{
				m_oCMDSessionManager.removeSession( this );
			}
			catch ( Exception e )
			{
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
				else e.printStackTrace();
			}

			if ( m_oLogger != null ) m_oLogger.LogInfo( "Command console session stopped" );

			// Unregistered last, after the session has left the manager's list.
			WatchDog.getInstance().unregister(m_oWatchDogMonitor);
			m_oWatchDogMonitor = null;

			m_isRunning = false;
		}
	}

	/**
	 * Shutdown the CMDSession instance.
	 */
	public void shutdown()
	{
		long lDisableTime;
		long lCurrentTime;

		try
		{
			m_isAlive = false;

			// let's hope it will die within 2 secs
			lDisableTime = System.currentTimeMillis();

			while ( m_isRunning )
			{
				lCurrentTime = System.currentTimeMillis();

				// Waits in 500 ms steps for about two seconds at most; if the clock reads earlier
				// than lDisableTime, the wait stops at once.
				if ( lDisableTime <= lCurrentTime && ( ( lCurrentTime - lDisableTime ) < 2000 ) )
					sleep( 500 );
				else
					break;
			}
		}
		catch ( Throwable eExit )
		{
			if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", eExit );
			else eExit.printStackTrace();
		}
	}

	/**
	 * Returns the Socket.
	 * @return     the socket.
	 */
	public Socket getSocket() { return m_oSocket; }

	/**
	 * Returns the  CMDSession identifier.
	 * @return    the CMDSession identifier.
	 */
	public String getSessionId()   { return m_sID; }

	/**
	 * Sends a message to the user console.
	 * @param      sMessage is the message to be sent.
	 */
	private void sendMessage( String sMessage )
	{
		int iLen;
		byte[] buffer;

		try
		{
			// Each message is followed by CR LF, so "READY" goes out as 7 bytes and an empty
			// string sends just a blank line.
			iLen   = sMessage.length();
			buffer = new byte[ iLen + 2 ];
			System.arraycopy( sMessage.getBytes(), 0, buffer, 0, iLen );
			buffer[ iLen ]     = 13;
			buffer[ iLen + 1 ] = 10;

			m_oSocketOut.write( buffer );
			m_oSocketOut.flush();
		}
		catch ( Exception e )
		{
			if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
			else e.printStackTrace();
		}
	}

	/**
	 * Lists devices connected to the system.
	 */
	private void listDevices()
	{
		boolean   isDone;
		String    sName;
		String    sMessage;
		Enumeration oNames;
		Vector    oDeviceList;

		isDone = false;

		try
		{
			// For two devices the console gets "Connected devices: 2 (see following name list)", a
			// blank line, the two names and a final blank line; with none it gets only the count
			// and a blank line.
			oDeviceList = m_oDeviceSessionManager.getDeviceList();
			sMessage = "Connected devices: " + oDeviceList.size();

			if ( oDeviceList.size() > 0 ) sMessage += " (see following name list)";
			sendMessage( sMessage );
			sendMessage( "" );

			if ( oDeviceList.size() > 0 )
			{
				oNames = oDeviceList.elements();

				while ( oNames.hasMoreElements() )
				{
					// Elements are cast to String; any other type throws and leads to the error
					// line below.
					sName = (String) ( (String) oNames.nextElement() );
					sendMessage( sName );
				}

				sendMessage( ""     );
			}

			isDone = true;
		}
		catch ( Exception e )
		{
			if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
			else e.printStackTrace();
		}

		// isDone stays false if fetching or sending the list threw, so the console still gets a
		// reply.
		if ( isDone == false )
		{
			sendMessage( "[SERVER] ERROR: COMMAND EXECUTION ERROR" );
			sendMessage( ""     );
		}
	}
}
