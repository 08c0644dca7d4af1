package com.torbevex.nos2.core;

import com.torbevex.nos2.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Wraps one DatagramSocket with reusable send and receive buffers. It records the sender of the
 * most recently received datagram.
 */
public class UDPDatagram {

	//----------------------------
	//	Static Variables
	//----------------------------

	public static final int			m_iMinDatagramSize = 2048;
	/**
	 * Larger than any UDP payload, so a datagram received into a buffer of this size is never
	 * truncated.
	 */
	public static final int			m_iMaxDatagramSize = 65536;

	//----------------------------
	//	Class Variable Declaration
	//----------------------------

	// Buffer Variables
	private byte[]					m_bySndBuffer;
	private byte[]					m_byRcvBuffer;

	// Private Reference Classes
	private DatagramSocket			m_DSocket;
	private DatagramPacket			m_SndPacket;
	private DatagramPacket			m_RcvPacket;
	private Logger					m_oLogger;

	// Public Reference Variables
	public int		 				m_iRemotePort;
	public String	 				m_sRemoteAddress;

	//----------------------------
	//	UDPDatagram Method 
	//
	//	Listen for incoming Datagrams
	//	on the given port
	//----------------------------

	public UDPDatagram(int tiPort,Logger oParentLogger) {
		
		try	{
			m_oLogger			= new Logger("JDatagram",oParentLogger);

			m_iRemotePort		= -1;
			m_sRemoteAddress	= null;
			m_bySndBuffer		= null;
			m_byRcvBuffer		= null;
			m_SndPacket			= null;
			m_RcvPacket			= null;

			// If binding fails (e.g. the port is in use), only a log entry remains. m_DSocket
			// stays null, so send returns false and receive throws.
			m_DSocket=new DatagramSocket(tiPort);
			// Buffer sizes are only hints to the OS.
			m_DSocket.setReceiveBufferSize(m_iMaxDatagramSize);
			m_DSocket.setSendBufferSize(m_iMaxDatagramSize);

		} catch (Throwable e) {
			if (m_oLogger!=null) m_oLogger.LogThrown("Error: ",e);
			else e.printStackTrace();
		} // end catch ...

	} // end UDPDatagram method

	//----------------------------
	//	UDPDatagram Method 
	//
	//	Send Datagrams from a random
	//	port assigned by the OS
	//----------------------------

	public UDPDatagram(Logger oParentLogger) {
		
		try	{
			m_oLogger			= new Logger("JDatagram",oParentLogger);

			m_iRemotePort		= -1;
			m_sRemoteAddress	= null;
			m_bySndBuffer		= null;
			m_byRcvBuffer		= null;
			m_SndPacket			= null;
			m_RcvPacket			= null;

			m_DSocket=new DatagramSocket();
			m_DSocket.setReceiveBufferSize(m_iMaxDatagramSize);
			m_DSocket.setSendBufferSize(m_iMaxDatagramSize);

		} catch (Throwable e) {
			if (m_oLogger!=null) m_oLogger.LogThrown("Error: ",e);
			else e.printStackTrace();
		} // end catch ...

	} // end UDPDatagram method

	//----------------------------
	//	send Method
	//----------------------------
	public boolean send (String tsRemoteAddress,int tiRemotePort, byte[] tbySndData) {

		// Null data returns false without logging.
		if (tbySndData==null)
			return false;
		else
			return send(tsRemoteAddress,tiRemotePort, tbySndData, tbySndData.length);

	} // end send method

	//----------------------------
	//	send Method
	//----------------------------

	public boolean send (String tsRemoteAddress,int tiRemotePort, byte[] tbySndData,int tiDataToSend) {

		boolean bSent = false;

		try	{

			if (tbySndData!=null) {
				// The buffer only grows, to at least 2048 bytes. E.g. sends of 100, 3000, then 500
				// bytes allocate 2048, then 3000, then reuse 3000.
				if (m_bySndBuffer==null || m_bySndBuffer.length<tiDataToSend) {
					m_bySndBuffer = null;
					m_SndPacket = null;

					if (tiDataToSend < m_iMinDatagramSize)
						m_bySndBuffer = new byte[m_iMinDatagramSize];
					else						
						m_bySndBuffer = new byte[tiDataToSend];

					// Rebuild the package
					m_SndPacket = new DatagramPacket(m_bySndBuffer, m_bySndBuffer.length);
				}

				if (m_SndPacket != null) {

					// Load Data into buffer
					System.arraycopy(tbySndData,0,m_bySndBuffer, 0,tiDataToSend);

					// Resolved on every send, so a host name may cost a lookup each time; an
					// unknown host is logged and gives false.
					m_SndPacket.setAddress(InetAddress.getByName(tsRemoteAddress));
					m_SndPacket.setPort(tiRemotePort);
					// Limits the datagram to this call's data, so leftover bytes from an earlier
					// larger send are not transmitted.
					m_SndPacket.setLength(tiDataToSend);
					m_DSocket.send(m_SndPacket);
					bSent = true;
				} // end if (m_SndPacket != null)
				else {
					if (m_oLogger!=null) m_oLogger.LogError("Invalid sent packet");
				} // end else if (m_SndPacket != null)
			} // end if (tbySndData != null)
			else {
				if (m_oLogger!=null) m_oLogger.LogError("Invalid sent data");
			} // end else if (tbySndData != null)

		} catch (Throwable e) {
			if (m_oLogger!=null) m_oLogger.LogThrown("send : ", e);
			else   e.printStackTrace();
		} // end catch ...

		return bSent;

	} // end send

	//----------------------------
	//	receive Method
	//----------------------------

	public byte[] receive (int tiTimeout) throws Throwable	{

		int 	iLen;
		byte[] 	byRcvData=null;

		try	{
			// Reset the sender data
			m_iRemotePort=-1;
			// After a timeout or error, remotePort() and remoteAddress() report -1 and null rather
			// than an earlier sender.
			m_sRemoteAddress=null;

			// If not created, creates the receiving buffer
			if (m_byRcvBuffer==null)
				m_byRcvBuffer = new byte[m_iMaxDatagramSize];
			// If not created, creates the receiving packet
			if (m_RcvPacket==null)
				m_RcvPacket = new DatagramPacket(m_byRcvBuffer, m_byRcvBuffer.length);

			if (m_RcvPacket!=null)	{
				// receive() shrinks the packet length to the last datagram's size. Without this
				// reset a later larger datagram would be truncated.
				m_RcvPacket.setLength(m_byRcvBuffer.length);
				// A timeout of 0 waits without limit.
				m_DSocket.setSoTimeout(tiTimeout);
				m_DSocket.receive(m_RcvPacket);

				iLen = m_RcvPacket.getLength();

				// An empty datagram returns null like a timeout, but is logged.
				if (iLen > 0)	{
					try { m_iRemotePort=m_RcvPacket.getPort(); m_sRemoteAddress=m_RcvPacket.getAddress().getHostAddress().toString();} catch (Exception e) {if (m_oLogger!=null) m_oLogger.LogThrown("Error: ",e);  else e.printStackTrace(); }
					// Load data into return data
					byRcvData = new byte[iLen];
					// Copied so the next receive cannot overwrite data already returned.
					System.arraycopy(m_RcvPacket.getData(),0,byRcvData,0,iLen);
				} // end if (iLen > 0)	
				else if (m_oLogger!=null) m_oLogger.LogError("Invalid receipt data");
			} // end if (m_RcvPacket!=null)
			else if (m_oLogger!=null) m_oLogger.LogError("Invalid receipt packet");

		} catch (SocketTimeoutException s)	{
			// A timeout is not an error: it returns null.
			byRcvData = null;
		}	catch (Throwable e)	{
			if (m_oLogger!=null) m_oLogger.LogThrown("receive : ", e);
			else e.printStackTrace();
			// Any other failure is logged and passed on to the caller.
			throw e;
		} // end catch ...

		return byRcvData;

	} // end receive

	//----------------------------
	//	close Method
	//----------------------------

	public void close() {

		try	{

			// close the socket
			if (m_DSocket!=null)
				m_DSocket.close();

		}	catch (Throwable e)	{
			if (m_oLogger!=null) m_oLogger.LogThrown("Error: ",e);
			else e.printStackTrace();
		} finally {
			// After close, send returns false and receive throws, because the socket reference is
			// null.
			m_bySndBuffer=null;
			m_byRcvBuffer=null;
			m_DSocket=null;
			m_oLogger = null;
		} // end finally

	} // end close

	//----------------------------
	//	remotePort Method
	//----------------------------

	public int remotePort() { return m_iRemotePort; }

	//----------------------------
	//	remoteAddress Method
	//----------------------------

	public String remoteAddress() { return m_sRemoteAddress; }

} // end UDPDatagram class
