/*
 * Named message endpoint on a JMSDatalink: the constructor registers it with the link under its
 * name, send() pushes a string out, and receive() waits on a queue of completed incoming messages.
 * On links of version 2 or more, send() cuts the bytes into packets of at most 1024 bytes taken
 * from the link's pool, tags each with a segment type and the current transmit id, and queues them
 * on the link. appendSnippet(JMSPacket) rebuilds such messages by id and enqueues each one when a
 * closing segment arrives. On version 1 links the whole string goes through JMSDatalink1.send, and
 * whole strings come back through appendSnippet(String).
 */
package com.torbevex.nos2.jms;

import com.torbevex.nos2.util.BlockingQueue;

import java.io.ByteArrayOutputStream;

//=========================================================================
//-- Class JMSDatagram
//=========================================================================
public class JMSDatagram
{
	
    //=====================================================================
	//-- Dichiarazioni dati
	//=====================================================================
												    
    public static final int PRIORITY_LOW        = -1;
    public static final int PRIORITY_NORMAL     = 0;
    public static final int PRIORITY_HIGH       = 1;
    
    private int             m_iTxPriority;
    /**
     * Id stamped on every segment of one outgoing message; it is advanced after each send attempt
     * and, being a short, wraps from 32767 to -32768.
     */
    private short           m_iTxId;			    
    /**
     * Id of the message being reassembled; -1 means none, so the first packet starts a fresh
     * buffer unless its own id is -1.
     */
    private short           m_iRxId;
    private String          m_sName;
    
    private ByteArrayOutputStream	  m_oRxDataBuffer;	//used only by JMSDatalink2
    private BlockingQueue   m_oRxDataQueue;
    private JMSDatalink     m_oDatalink;
    private JMSPool			m_oFreePacketQueue;	//used only by JMSDatalink2
        
    
    //=====================================================================
	public JMSDatagram(String sName, int iPriority, JMSDatalink oDatalink)
	{
		this(sName, iPriority, oDatalink, null);
	}
	
	
    //=====================================================================
	public JMSDatagram(String sName, int iPriority, JMSDatalink oDatalink, BlockingQueue oUserDataQueue)
	{
	    m_iTxPriority = iPriority;
	    m_iTxId		  = 0;
	    m_iRxId       = -1;
	    m_sName       = sName;
	    m_oRxDataBuffer = new ByteArrayOutputStream();	
	    
	    m_oDatalink     = oDatalink;
	    m_oFreePacketQueue = null;
	    
	    // oDatalink must not be null; a link reporting version 2 or more is cast to JMSDatalink2,
	    // so only that class may report such a version.
	    if (m_oDatalink.getVersion() >= 2)
	    	m_oFreePacketQueue = ((JMSDatalink2)oDatalink).getPool();
	    
	    if (oUserDataQueue != null)
	    	m_oRxDataQueue = oUserDataQueue;
		else
			m_oRxDataQueue = new BlockingQueue();
	        
	    m_oDatalink.registerDatagram(sName, this);
	}

	
    //=====================================================================
	public boolean send(String sData, long lTimeout)
	{    
    	boolean bSent = false;
    	try
    	{    		
    		if (m_oDatalink.getVersion() >= 2)
    		{
    			byte[] byData = sData.getBytes();
    			JMSPacket oPacket;
    			int iLength;
    			    			
    			//Data longer than 1024 bytes is split into multiple packets,
    		    //each one carrying its segmentation type
	        	for(int i=0; i<byData.length; i+=iLength)
	        	{          	
	        		iLength = byData.length - i;
	        		// If no free packet arrives within lTimeout, send returns false with the
	        		// earlier segments already queued, and the finally block still advances the
	        		// id.
	        		oPacket = m_oFreePacketQueue.acquirePacket(lTimeout); 
	        		if (oPacket == null)
	            		return false;
	        				        		
	        		byte byType;
	        		
	            	// Example with 2500 bytes: i=0 gives type 2 and 1024 bytes, i=1024 gives type
	            	// 3 and 1024 bytes, i=2048 gives type 4 and the last 452 bytes; a 300-byte
	            	// message is one type 1 packet.
	            	if (iLength > 1024)
	            	{			            	
	            		byType = (i == 0) ? (byte) 2 : (byte) 3;
	            		iLength = 1024;        				            	
	            	}
	            	else 
	            	{		            	
	            		byType = (i == 0) ? (byte) 1 : (byte) 4;
	            	}
	            	
	            	oPacket.setType(byType);
	        		oPacket.setId(m_iTxId);
	        		oPacket.setDestination(m_sName);
	        		oPacket.setData(byData, i, iLength);
	        		
	        		if (!((JMSDatalink2)m_oDatalink).queuePacket(oPacket, lTimeout))
	        			return false;
	        	}
	        	
	        	// An empty string skips the loop, so it counts as sent without any packet.
	        	bSent = true;
    		}
    		else //version != V2
    		{
    			bSent = ((JMSDatalink1)m_oDatalink).send(sData, lTimeout);
    		}
    		
    	}
    	catch(Exception eSend) {}
    	finally
    	{
    		m_iTxId++;
    	}
    	
        return bSent;
	}

	
    //=====================================================================
	public String receive(long lTimeout)
	{
	    Object oData = null;
        // Any exception, including a non-String item failing the cast, yields null.
        try {oData = (String)m_oRxDataQueue.deQueue(lTimeout);}
        catch(Exception eRead) {oData = null;}

        return (String)oData;
	}

	
    //=====================================================================
	public void close()
	{					
	}

	
    //=====================================================================
	public void reset()
	{
		m_iRxId = -1;
	}
	
	
    //=====================================================================
	public boolean appendSnippet(JMSPacket oPacket)
	{	    
    	boolean bAppended = false;
		try
		{
			byte byType  = oPacket.getType();
		    short iRxId	 = oPacket.getId();
		    
	    	// A packet with a new id drops whatever was buffered, so the segments of one message
	    	// must arrive with no packet of another id between them.
	    	if (m_iRxId != iRxId)
	    	{
	    		m_iRxId = iRxId;
	    		m_oRxDataBuffer.reset();
	    	}
	        		        	        	
	    	m_oRxDataBuffer.write(oPacket.getData());
	    	// types 1 and 4 close a message
	        if (byType == 4 || byType == 1)
	            bAppended = m_oRxDataQueue.enQueue(m_oRxDataBuffer.toString(), 0);
	        else
	            bAppended = true;	            	        	        	
		}
		catch(Exception appendSnippet) {}
		
    	return bAppended;
    }
	
	
    //=====================================================================	
	public boolean appendSnippet(String sPacket)
	{	    
    	boolean bAppended = false;
		try
		{
			// Version 1 path: the link hands over a whole message, so it is queued as it is.
			bAppended = m_oRxDataQueue.enQueue(sPacket, 0); 
		}
		catch(Exception appendSnippet) {}
		
    	return bAppended;
    }
	

	//=====================================================================
}
//-- EOF
