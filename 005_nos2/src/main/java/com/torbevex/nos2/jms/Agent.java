/*
 * Base for named, long-running components: it keeps a name, a child Logger created under the
 * parent logger, and a ready flag. The constructor logs a start message and shutdown logs a stop
 * message. Subclasses provide init() for their own setup and report readiness through setReady,
 * which logs only real changes of state.
 */
package com.torbevex.nos2.jms;

import com.torbevex.nos2.util.Logger;

//=========================================================================
//-- Class Agent
//=========================================================================
public abstract class Agent
{
    protected boolean m_bReady = false;					    // Agent status
    protected String  m_sName;							       // Agent name
	public Logger	  m_Logger;
	
	
	//=====================================================================
	//-- Dichiarazioni metodi
	//=====================================================================
	public Agent(String sName, Logger LogParent)
	{
		m_sName = sName;
		m_Logger = new Logger(sName, LogParent);
		if(m_Logger!=null) m_Logger.LogInfo("Starting " + m_sName + "...");
	}


	//=====================================================================
	public void shutdown()
	{
		if(m_Logger!=null) m_Logger.LogInfo((String) (m_sName + " stopped!"));
	}

	//=====================================================================
	public void setReady(boolean bReady)
	{
	    // Only a false-to-true or true-to-false change is logged; setting the same value again
	    // just reassigns the flag.
	    if(!m_bReady && bReady) {if(m_Logger!=null) m_Logger.LogInfo((String)(m_sName + " ready!"));}
	    else
	    	if(m_bReady && !bReady) {if(m_Logger!=null) m_Logger.LogInfo((String)(m_sName + " not ready!"));}
	    m_bReady = bReady;
	}	
	
	
	//=====================================================================
	public boolean isReady() { return m_bReady; }
	
		
	//=====================================================================
	abstract public void init() throws Exception;
	
	
	//=====================================================================
	protected void sleepTime(int iValue)
	{
		// An interrupt or any other exception ends the pause early and is swallowed, so the caller
		// cannot tell whether the full iValue milliseconds passed.
		try {Thread.currentThread().sleep(iValue);}
		catch(Exception eSleep) {}
	}

    
    //=====================================================================
    //-- End Class Agent
    //=====================================================================
}
//-- EOF
