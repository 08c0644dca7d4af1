/*
 * Talks to an IPC server over a line-based text socket. "GET name" writes a request and reads one
 * reply line, "SET name=value" writes without reading a reply, and "QUIT" is sent on shutdown. The
 * constructor tries to connect once; when that or a later read fails, the connection is marked
 * closed and the next get or set reconnects. All socket methods are synchronized on the instance,
 * so requests and replies do not interleave.
 */
package com.torbevex.nos2.ipc;

import com.torbevex.nos2.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class IPCClient
{
	private boolean connected = false;
	private int port;
	private String host;
	private Socket socket;
	private PrintWriter writer;
	private BufferedReader reader;
	private Logger logger;

	/**
	 * costruttore
	 */
	public IPCClient(String host, int port, Logger parentLogger)
	{
		this.port = port;
		this.host = host;
		this.logger = null;
		if (parentLogger != null)
		{
			this.logger = new Logger(IPCClient.strings[1], parentLogger);
		}


		connect();
	}


	/**
	 * Tenta di connettersi col server.
	 */
	private synchronized boolean connect()
	{
		boolean ok = false;
		if (logger != null) logger.LogInfo(IPCClient.strings[2]);
		try
		{

			socket = new Socket(host, port);

			// Autoflush makes each println send its line immediately.
			this.writer = new PrintWriter(socket.getOutputStream(), true);
			this.reader = new BufferedReader(

					new InputStreamReader(socket.getInputStream()));

			if (this.socket != null && this.writer != null && this.reader != null)
				ok = true;

		}
		catch (Throwable thr)
		{
			if (logger != null) logger.LogThrown(null, thr);
		}
		this.connected = ok;
		return ok;
	}





	/**
	 * Procedura di shutdown
	 */
	public synchronized void shutdown()
	{
		if (logger != null && connected) logger.LogInfo(IPCClient.strings[3]);
		// QUIT is sent only over a live connection. The closes below run either way, and their
		// exceptions, including a null stream after a failed connect, are ignored.
		if (connected)
		{
			connected = false;

			try
			{
				writer.println(IPCClient.strings[4]);

			}
			catch (Throwable thr)
			{
				if (logger != null) logger.LogThrown(null, thr);
			}

		}


		try
		{
			writer.close();
			writer = null;
		}
		catch (Throwable thr)
		{
		}

		try
		{
			reader.close();
			reader = null;
		}
		catch (Throwable thr)
		{
		}
		try
		{
			socket.close();
			socket = null;
		}
		catch (Throwable thr)
		{
		}

	}





	/**
	 * Legge il valore di una variabile.
	 * Se al primo tentativo il metodo fallisce dunque ritorna null
	 * tenta di riconnettersi al socket.
	 *
	 * @return il valore letto o null se la lettura fallisce.
	 */
	public synchronized String getVariable(String name)
	{
		String line = null;
		try
		{
			if (!this.connected) connect();
			if (this.connected)
			{
				String command = IPCClient.strings[6]
						+ name;

				this.writer.println(command);

				line = reader.readLine();


				// A null line means the server closed the stream; shutting down here lets the next
				// call reconnect.
				if (line == null)
				{
					if (logger != null) logger.LogError(IPCClient.strings[5]);
					shutdown();


				}

			}
		}
		catch (Throwable thr)
		{
			if (logger != null) logger.LogThrown(null, thr);
			shutdown();
		}
		return line;
	}




	/**
	 * scrive una variabile mandando un comando via socket.
	 */
	public synchronized boolean setVariable(String name, String value)
	{
		boolean ok = false;

		try
		{
			if (!connected) connect();
			if (connected)
			{

				String command = IPCClient.strings[0]
						+ name + "=" + value;

				this.writer.println(command);

				// PrintWriter reports write errors through checkError rather than exceptions, so
				// true only means the line was handed to the writer.
				ok = true;
			}

		}
		catch (Throwable thr)
		{
			if (logger != null) logger.LogThrown(null, thr);

		}
		return ok;
	}
	/**
	 * Protocol commands and log messages, filled by the static initializer when the class loads,
	 * before any constructor runs.
	 */
	private static String[] strings;
	static
	{
		String[] s = new String[7];
		s[0] = "SET ".intern();
		s[1] = "IPCClient".intern();
		s[2] = "Connecting to IPC server...".intern();
		s[3] = "Closing IPC connection...".intern();
		s[4] = "QUIT".intern();
		s[5] = "IPC server closed the connection".intern();
		s[6] = "GET ".intern();
		strings = s;
	}
}
