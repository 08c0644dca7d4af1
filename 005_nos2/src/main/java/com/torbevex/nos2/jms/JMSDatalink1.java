/*
 * UDP datalink: connect() binds a DatagramSocket on the local port, aims one reusable transmit
 * packet at the configured remote address and port, and starts a Receiver daemon thread. send()
 * renames MESSAGEID to UDP_ID, optionally encrypts with a key derived from the local port, and
 * sends one datagram. The receiver decrypts each datagram from the remote address, takes its
 * destination from QUEUENAME or TOPICNAME, renames keys, and passes the text to the JMSDatagram
 * registered under that name. Message bodies are handled as brace-delimited key=value lists
 * searched byte by byte. If no accepted datagram arrives within PING_TIMEOUT, the receiver marks
 * the link disconnected.
 */
package com.torbevex.nos2.jms;

import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

//=========================================================================
//-- Class JMSDatalink1
//=========================================================================
public class JMSDatalink1 extends Agent implements JMSDatalink
{
    
    //=====================================================================
	private final int RECEIVER_TIMEOUT = 1000;
	/**
	 * Sixty seconds; each accepted datagram moves the receive deadline this far ahead, and passing
	 * it marks the link disconnected.
	 */
	private final long  PING_TIMEOUT      = 1000 * 60 * 1;

	private String  m_sThreadName;
	private boolean m_bConnected = false;
	/**
	 * Set by the first failed connect so later failures are not logged again; cleared by a
	 * successful connect or by disconnect while connected.
	 */
	private boolean m_bConnectionFault = false;
	private boolean m_bUseEncryption;
	/**
	 * The encryption key stays 0 until connect derives it from m_iLocalPort through
	 * TorbevexCrypt.genKey.
	 */
	private int     m_iLocalPort, m_iConnectionPort, m_iEncryptionKey;
	/**
	 * Both buffers are 2104 bytes, allocated on the first connect and kept across reconnects; the
	 * transmit and receive packets wrap them directly.
	 */
	private byte[]  m_bySendBuffer;
	private byte[]  m_byReceiveBuffer;

	private String  m_sConnectionId;
	private String  m_sConnectionAddress;
	
	/**
	 * Maps destination name to JMSDatagram; it is created only by init, so registerDatagram before
	 * init fails and returns false.
	 */
	private Hashtable 		 m_oJMSDatagrams;
	private DatagramSocket   m_oSocket;
	private DatagramPacket   m_oTxDatagramPacket;
	private DatagramPacket   m_oRxDatagramPacket;
	private Receiver 		 m_oReceiverThread;
	private WatchDogMonitor	 m_oWatchDogMonitor;

	
	//=====================================================================
	//-- Dichiarazioni metodi
	//=====================================================================
	private class Receiver extends MyThread
	{
	    public Receiver(Agent oParent)
	    {
	        // This constructor also sets the outer thread name and a fresh WatchDogMonitor, which
	        // run() registers and later drops.
	        super("JMS Datalink1 Receiver[" + m_sConnectionId + "]", oParent);
			m_sThreadName = (String) ("JMS Datalink1 Receiver[" + m_sConnectionId + "]");
			m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);
	    }

	    //=================================================================
	    public void run()
	    {
    		String	sDestination;
    		long	lPingTimeout = System.currentTimeMillis() + PING_TIMEOUT;
    		setPriority(Thread.MAX_PRIORITY);
       		
    		startProcess();
    		WatchDog.getInstance().register(m_oWatchDogMonitor);
            while(isEnable())
            {
                try
                {   
               		// Cleared on every pass; with the one-second receive timeout that happens
               		// about once a second or more often while the loop runs.
               		m_oWatchDogMonitor.clear();

               		// receive() shrinks the packet length to the last datagram's size, so it is
               		// reset to the full buffer before each wait; otherwise a longer datagram would
               		// be cut short.
               		m_oRxDatagramPacket.setLength(m_byReceiveBuffer.length);
                    m_oSocket.setSoTimeout(RECEIVER_TIMEOUT);
                    m_oSocket.receive(m_oRxDatagramPacket);

                    int    		iReplyLength = m_oRxDatagramPacket.getLength();
        			byte[] 		byReplyData  = m_oRxDatagramPacket.getData();
        			long		lTime        = System.currentTimeMillis();
        			
					// Only non-empty datagrams from the address the transmit packet targets are
					// handled; anything else is ignored and does not refresh the deadline.
					if(iReplyLength > 0 && iReplyLength <= byReplyData.length && m_oRxDatagramPacket.getAddress().equals(m_oTxDatagramPacket.getAddress()))
					{
	   					// Decrypts in place: byReplyData is m_byReceiveBuffer itself, since
	   					// getData returns the packet's own buffer.
	   					if(m_bUseEncryption) TorbevexCrypt.decrypt(byReplyData, 0, byReplyData, 0, iReplyLength, m_iEncryptionKey);
   						// Zeroing the rest of the buffer makes length(), and so renameProperty,
   						// stop at this datagram's end rather than at bytes left by a longer
   						// earlier one.
   						if(iReplyLength < byReplyData.length)
   						    Arrays.fill(	m_byReceiveBuffer,
                                            iReplyLength,
                                            byReplyData.length-1,
                                            (byte)0);
	                    
	                    lPingTimeout = lTime + PING_TIMEOUT;
    	                
	                    // The destination comes from QUEUENAME or, failing that, TOPICNAME;
	                    // whichever is found is renamed to QUEUE before delivery.
	                    sDestination = getProperty(byReplyData, "QUEUENAME", null);
	                    if (sDestination != null)
	                    {
	                        byReplyData = renameProperty(byReplyData, "QUEUENAME", "QUEUE");
	                    } else {
	                        sDestination = getProperty(byReplyData, "TOPICNAME", null);
	                        if (sDestination != null)
	                            byReplyData = renameProperty(byReplyData, "TOPICNAME", "QUEUE");
	                    }
	                    if (sDestination != null)
	                    {
			    			JMSDatagram oDatagram = (JMSDatagram)m_oJMSDatagrams.get(sDestination);
			    			if (oDatagram != null)
			    			{
			    				// UDP_ID is turned back into the MESSAGEID that send replaced; a
			    				// false return from appendSnippet is logged as a timeout.
			    				if (!oDatagram.appendSnippet(new String(renameProperty(byReplyData, "UDP_ID", "MESSAGEID"))))
			    					m_Logger.LogError( "Datagram " + sDestination + " timeout" );
			    			}
  			    			else
			    				m_Logger.LogError( "Datagram " + sDestination + " not found" );
	                    }
	                    else
	                    	m_Logger.LogError( "Datagram name not found" );
					}
					else
					{
    					// A rejected datagram still checks the deadline, so traffic from other
    					// hosts cannot keep the link marked connected.
    					if(lPingTimeout <= lTime)		//timed out
    					{
		                    m_bConnected 	 = false;
		                    m_bEnable 		 = false;
    					}
					}
                }
                catch(SocketTimeoutException eTimeout)
                {
                	// No datagram within a second: once the deadline has passed, the link is
                	// marked disconnected and m_bEnable is cleared.
                	if(lPingTimeout <= System.currentTimeMillis())		//timed out
                	{
                		m_bConnected 	 = false;
                		m_bEnable 		 = false;
                	}
                }
                catch(Exception eLoop) {sleepTime(100);}
            }                
    		WatchDog.getInstance().unregister(m_oWatchDogMonitor);
            m_oWatchDogMonitor = null;
    		stopProcess();
	    }
	}

	//=====================================================================
	private int length(byte[] byMessage)
	{
	    // Counts the bytes before the first zero, or the whole array if there is none; a null
	    // array gives 0.
	    int iLength = 0;
	    if (byMessage != null)
	        for (iLength = 0; iLength < byMessage.length; iLength++)
	            if (byMessage[iLength] == 0)
	                break;
	    return iLength;
	}

	//=====================================================================
	private int indexOf(byte[] byMessage, String sKey, int iStart)
	{
	    // Returns the index where sKey first matches from iStart on, comparing each byte with a
	    // char, or -1; an empty key, a null array or a negative start raise exceptions that end in
	    // -1.
	    int iFound = -1;
	    try
	    {
	        int ibaseCnt = 0, ikeyCnt = 0;
	        int ibaseMax = byMessage.length;
	        int ikeyMax  = sKey.length();

	        for(ibaseCnt = iStart; ibaseCnt < ibaseMax; ibaseCnt++)
	            if(byMessage[ibaseCnt] == sKey.charAt(ikeyCnt))
	            {
	                if (ikeyCnt == 0)
	                	iFound = ibaseCnt;
	                if (++ikeyCnt >= ikeyMax)
	                    return iFound;
	            }
	            else
	                ikeyCnt=0;
	        iFound = -1;
	    }
	    catch(Exception eIndexOf) { iFound = -1; }
	    return iFound;
	}

	//=====================================================================
	private String getProperty(byte[] byMessage, String sKey, String sDefaultValue)
	{
	    // Reads the value of a key in a {KEY=value,KEY2=value} body. Example: in
	    // {MYQUEUENAME=a,QUEUENAME=b} the first match of QUEUENAME= follows 'Y' and is skipped,
	    // and the second follows ',' and gives b.
	    int i=0, j=0;
	    char prev;
	    boolean bRepeat;
	    
	    sKey += "=";
	    do
	    {
	        bRepeat = false;
	        i = indexOf(byMessage, sKey, j);
	        // A match at index 0 is accepted without checking the character before it; elsewhere
	        // the key must follow '{', ',' or a space.
	        if (i > 0)
	        {
	            prev = (char)byMessage[i-1];
	            if ((prev != '{') && (prev != ',') && (prev != ' '))
	            {
	                j = i + sKey.length();
	                bRepeat = true;
	            }
	        }
	    }
	    while (bRepeat);

	    String sValue = null;
	    if (i >= 0)
	    {
	        i += sKey.length();
	        // The value ends at the first ',' after it, or at '}' if there is none; with neither
	        // the default is used, an empty value gives an empty string, and the result is
	        // trimmed.
	        j = indexOf(byMessage, ",", i);
	        if (j < 0)
	            j = indexOf(byMessage, "}", i);
	        if (j < 0)
	            sValue = sDefaultValue;
	        else
	        	if (i == j)
	        		sValue = "";
	        	else
	        		sValue = new String(byMessage, i, j-i);
	    }
	    else sValue = sDefaultValue;

	    if(sValue != null)
	        return sValue.trim();
	    return null;
	}

	//=====================================================================
	private byte[] renameProperty(byte[] byMessage, String sKeyOld, String sKeyNew)
	{
	    // Replaces the first occurrence of sKeyOld preceded by '{', ',' or a space (or at index 0)
	    // in a new array that stops at the first zero byte, and returns null when none is found.
	    // Example: {MESSAGEID=7}, 13 bytes, becomes {UDP_ID=7}, 13 - 9 + 6 = 10 bytes.
	    int i=0, j=0, length;
	    boolean bRepeat;
	    char prev;

	    byte[] byNewMessage = null;

	    do
	    {
	        bRepeat = false;
	        i = indexOf(byMessage, sKeyOld, j);
	        if (i > 0)
	        {
	            prev = (char)byMessage[i-1];
	            if ((prev != '{') && (prev != ',') && (prev != ' '))
	            {
	                j = i + sKeyOld.length();
	                bRepeat = true;
	            }
	        }
	    }
	    while (bRepeat);

	    if (i >= 0)
	    {
	        length = length(byMessage);
	        byNewMessage = new byte[length - sKeyOld.length() + sKeyNew.length()];
	        System.arraycopy(byMessage, 0, byNewMessage, 0, i);
	        System.arraycopy(sKeyNew.getBytes(), 0, byNewMessage, i, sKeyNew.length());
	        System.arraycopy(	byMessage, i + sKeyOld.length(),
	                            byNewMessage, i + sKeyNew.length(),
	                            length - (i + sKeyOld.length()));
	    }

	    return byNewMessage;
	}

	//=====================================================================
    private void clear() 
	    {
	        try 
	        {
	        	JMSDatagram oDatagram = null;
	        	Enumeration oElements = null;
	        	
	            // Setting each datagram's receive id back to -1 makes its next packet with any
	            // other id start a fresh reassembly buffer; a null table or other error is
	            // ignored.
	            oElements = m_oJMSDatagrams.keys();
	            while(oElements.hasMoreElements())
	            {
	            	oDatagram = (JMSDatagram)m_oJMSDatagrams.get(oElements.nextElement());
	            	if(oDatagram != null)
		            	oDatagram.reset();
	            }
	        }
	        catch(Exception eClear) {}
	    }


	//=====================================================================
    private synchronized void disconnect() 
    {
		try
		{
			if(m_oReceiverThread != null) m_oReceiverThread.shutdown();
		    if(m_oSocket != null)
		    	m_oSocket.close();
		    
		}
		catch(Exception eDisconnect) {}

	    // Losing a live connection clears the fault flag, so the next failed connect is logged
	    // once again.
	    if(m_bConnected) m_bConnectionFault = false;
	    
	    m_oReceiverThread = null;
	    m_oSocket         = null;
	    m_oTxDatagramPacket = null;
	    m_oRxDatagramPacket = null;                
	    
		m_bConnected = false;
    }

    
	//====================================================================
    private synchronized void connect() 
	{
		m_Logger.LogDebug("UDP Channel Connecting...");
		try 
		{
	    	m_bConnected = false;
	        m_oSocket    = new DatagramSocket(m_iLocalPort);
	        if(m_oSocket != null) 
	        {
	    		if(m_bySendBuffer == null)	    		
		    		m_bySendBuffer    = new byte[2104];
		        
		        if(m_byReceiveBuffer == null)
		            m_byReceiveBuffer = new byte[2104];            
		        
		        m_oSocket.setSoTimeout(RECEIVER_TIMEOUT);            

		        m_oTxDatagramPacket =  new DatagramPacket(m_bySendBuffer, m_bySendBuffer.length);
		        m_oRxDatagramPacket =  new DatagramPacket(m_byReceiveBuffer, m_byReceiveBuffer.length);
		        
		        if(m_oTxDatagramPacket == null || m_oRxDatagramPacket == null) 
		        {
		        	if(!m_bConnectionFault) 
		        	{
		        		m_bConnectionFault = true;
		        		if(m_oTxDatagramPacket == null) m_Logger.LogError("Connection failed, invalid m_oTxDatagramPacket");
		        		if(m_oRxDatagramPacket == null) m_Logger.LogError("Connection failed, invalid m_oRxDatagramPacket");
		        	}
		        } 
		        else 
		        {
		            m_oTxDatagramPacket.setAddress(InetAddress.getByName(m_sConnectionAddress));
		            m_oTxDatagramPacket.setPort(m_iConnectionPort);
		    
		            clear();

		            m_bConnectionFault = false;
		            m_bConnected       = true;
		            // Example: local port 5000 (0x1388) gives key 0x88; ports whose low byte is 0
		            // or 0xFF use the next byte instead.
		            m_iEncryptionKey   = TorbevexCrypt.genKey(m_iLocalPort);

		            // m_bConnected is set before the receiver starts, and the receiver clears it
		            // when its deadline passes.
		            m_oReceiverThread = new Receiver(this);
		            ThreadUtilities.startDaemon(m_oReceiverThread);
		            
		            m_Logger.LogInfo( "<<<<<<<<<< connection successful over UDP port " + Long.toString(m_iLocalPort) + " >>>>>>>>>>");
		        }
	        }
	        else 
	        {
                if(!m_bConnectionFault) 
                {
					m_bConnectionFault = true;
					m_Logger.LogError("Connection failed, socket not available");
			    }
	        }
		}
		catch(SocketException s) 
		{
          if (!m_bConnectionFault) 
          {
              m_bConnectionFault = true;
              m_Logger.LogWarning("Connection failed, socket could not be opened");
          }
		} 
		catch (Exception eConnect) 
		{
			if (!m_bConnectionFault)
			{
			    m_bConnectionFault = true;
				m_Logger.LogWarning("Connection failed, no reply received in time");
			}
		} 
		finally 
		{
    		// Any path that did not reach the connected state releases the socket and packets
    		// again.
    		if(!m_bConnected) disconnect();
		}	
	}
	
	//=====================================================================
	public JMSDatalink1(String sMachineId, String sConnectionAddress, int iConnectionPort,
			int iLocalPort, boolean bUseEncryption, Logger oLogParent)
	{
	    super("JMSDataLink1", oLogParent);
	    m_bUseEncryption = bUseEncryption;
	    m_iLocalPort  = iLocalPort;
	    m_iConnectionPort = iConnectionPort;
	    m_iEncryptionKey = 0;
	    m_bySendBuffer = null;
	    m_byReceiveBuffer = null;
	    m_sConnectionId = sMachineId;
	    m_sConnectionAddress = sConnectionAddress;
	    m_oJMSDatagrams = null;
	    m_oSocket = null;
	    m_oTxDatagramPacket = null;
	    m_oRxDatagramPacket = null;
	    m_oReceiverThread = null;
	}
	    
	//=====================================================================
	public boolean send(String sMessage, long lTimeout)
	{
	    boolean bFrameSent = false;
	    try
	    {
	    	byte[] bySendBuffer = m_bySendBuffer;
	    	
	        // MESSAGEID is renamed to UDP_ID before sending and renamed back by the receiver; a
	        // message without that key makes renameProperty return null and send return false.
	        byte[] bySendMessage = renameProperty(sMessage.getBytes(), "MESSAGEID", "UDP_ID");
	        int    iFrameLen = bySendMessage.length; 

	        if(m_bUseEncryption)
	            TorbevexCrypt.encrypt(bySendMessage, 0, bySendBuffer, 0, iFrameLen, m_iEncryptionKey);
	        else
	            System.arraycopy(bySendMessage, 0, bySendBuffer, 0, iFrameLen);

            // The shared transmit packet already targets the remote address and port set in
            // connect; only its length changes per send, and a frame longer than the 2104-byte
            // buffer makes send return false.
            m_oTxDatagramPacket.setLength(iFrameLen);
	        m_oSocket.send(m_oTxDatagramPacket);
	        bFrameSent = true;
	    }
	    catch(Exception eSend) {}
	    
	    return bFrameSent;
	}

		
    //=====================================================================
	public void init() throws Exception
	{
	    try
	    {
	    	// The table is created before connect so the receiver can look up datagrams; connect
	    	// reports failure only through m_bConnected and the log, so setReady(true) runs either
	    	// way.
	    	m_oJMSDatagrams = new Hashtable();
		    connect();
		    setReady(true);
	    }
	    catch (Exception eInit)
	    {
	        throw eInit;
	    }
	}

	
    //=====================================================================
	public void shutdown()
	{
		try 
		{
		    disconnect();
		}
		catch(Exception eDisconnect) 
		{
		}
		finally 
		{
			// Fields are cleared after the base stop message; registerDatagram then fails until
			// init runs again.
			super.shutdown();
			m_bySendBuffer = null;
		    m_byReceiveBuffer = null;
		    m_sConnectionId = null;
		    m_sConnectionAddress = null;
		    m_oJMSDatagrams = null;
		    m_oSocket = null;
		    m_oTxDatagramPacket = null;
		    m_oRxDatagramPacket = null;
		    m_oReceiverThread = null;
		}
	}

    //=====================================================================
    public boolean isConnected()
    {
    	return m_bConnected;
    }

    //=====================================================================
    public boolean registerDatagram(String sDestinationName, JMSDatagram oDatagram)
    {
        boolean bRegistration = false;
        try
        {
        	// Hashtable.put replaces any datagram already stored under the same name, and throws
        	// on a null name or datagram, which is logged here.
        	m_oJMSDatagrams.put(sDestinationName, oDatagram);
            bRegistration = true;
        }
        catch(Exception eRegister) 
        {
        	m_Logger.LogError("Unable to register " + sDestinationName + " datagram");
        }
        
        return bRegistration;
    }

    //=====================================================================    
	@Override
	public int getVersion() {
		// Version 1 makes JMSDatagram send whole strings through send() instead of using packets.
		return 1;
	}

} 
//-- EOF
