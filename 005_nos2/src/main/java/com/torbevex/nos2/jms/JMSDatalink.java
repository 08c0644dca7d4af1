/*
 * Contract that JMSDatagram uses to reach a transport: lifecycle, connection state, registration
 * of datagrams by destination name, and a version number that decides which concrete link class a
 * datagram casts to.
 */
package com.torbevex.nos2.jms;

//=========================================================================
//-- Interface JMSDatalink
//=========================================================================
public interface JMSDatalink
{
    
    //=====================================================================
	//-- Dichiarazioni metodi
    //=====================================================================
    public void 	init() throws Exception;
    public void 	shutdown();
    public boolean 	isConnected();
    public boolean 	registerDatagram(String sDestinationName, JMSDatagram oDatagram);
    public int		getVersion();

} 
//-- EOF
