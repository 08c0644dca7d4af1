/*
 * Base class for the agent's worker Runnables. It holds a name, the parent Agent, a child Logger
 * and two flags. m_bEnable starts true and is cleared by disableProcess to ask the worker to stop.
 * m_bRunning is set only by startProcess and cleared only by stopProcess. shutdown asks the worker
 * to stop and waits, up to ten seconds, for m_bRunning to clear, so a subclass's run must call
 * stopProcess on exit for the wait to end early. Sleep and interrupt helpers act on whichever
 * thread calls them.
 */
package com.torbevex.nos2.jms;

import com.torbevex.nos2.util.Logger;

public abstract class MyThread implements Runnable
{

    /**
     * Longest time disableProcess waits for the worker to stop: 10000 ms.
     */
    private  final long    m_lDEFAULT_DISABLE_TIME = 10000;  //msec
    private  final int     m_iDEFAULT_SLEEP_TIME   = 500;  //msec
    
    protected boolean      m_bEnable               = true;
    protected boolean      m_bRunning              = false;
    
    protected int          m_iSleepTime;
    protected String       m_sName;
    
    public Agent        m_Agent;
    public Logger       m_Logger;

    protected MyThread( String sName, Agent Parent) {
        m_sName = sName;
        m_Agent = (Agent) Parent;
        // Parent is dereferenced here, so it must not be null.
        m_Logger = new Logger(sName, Parent.m_Logger);

        if ( m_Logger != null ) {
            m_Logger.LogInfo("Loading " + m_sName + "...");
        }

        m_iSleepTime = m_iDEFAULT_SLEEP_TIME;
    }
    
    /**
     * Changes the priority of the calling thread, so it only affects the worker when called from
     * inside run.
     */
    protected void setPriority ( int iPriority )
    {
        Thread.currentThread().setPriority(iPriority);
    }
    
    protected void  startProcess ()
    {
        m_bRunning = true;
        if ( m_Logger != null ) {
            m_Logger.LogInfo(m_sName + " running!");
        }
    }

    protected void  stopProcess ()
    {

        if ( m_Logger != null ) {
            m_Logger.LogInfo(m_sName + " stopped!");
        }
        
        m_bRunning = false;
    }

    /**
     * Polls every m_iSleepTime milliseconds until m_bRunning clears or ten seconds pass. With the
     * default 500 ms sleep, that is about 20 polls before a timeout error is logged.
     */
    protected void  disableProcess ()
    {
        long lDisableTime = System.currentTimeMillis();
        long lCurrentTime;

        if ( m_Logger != null ) {
            m_Logger.LogInfo("Closing " + m_sName + "...");
        }
        
        m_bEnable = false;
        
        while ( m_bRunning )
        {
            lCurrentTime = System.currentTimeMillis();

            // Stops waiting at once if the system clock has moved backwards since the wait began.
            if ( lDisableTime > lCurrentTime ) {
                break;
            }

            if ( ( lCurrentTime - lDisableTime ) >= m_lDEFAULT_DISABLE_TIME ) {
                break;
            }
            
            sleepTime();
        }

        if ( ( m_bRunning ) && ( m_Logger != null )) {
            m_Logger.LogError("Closing " + m_sName + ", TIMEOUT ");
        }
    }

    protected void  sleepTime (int iValue) {
        try{
            // sleep is static, so this pauses the calling thread, and an interruption ends the
            // pause early without notice.
            Thread.currentThread().sleep( iValue );
        } catch (Exception e){}
    }

    protected void  sleepTime ()  
    {
        sleepTime( m_iSleepTime );
    }

    protected int GetSleepTimeValue() {
        return m_iSleepTime;
    }

    protected void interrupt()
    {
        try {
            // Sets the interrupt flag on the calling thread, not on any thread this object was
            // started on.
            Thread.currentThread().interrupt();
        }catch ( Exception e ){}
    }
    
    public void shutdown ()  
    {
        disableProcess();
    }
    
    public boolean isRunning()
    {
        return m_bRunning;
    }
    
    public boolean isEnable()
    {
        return m_bEnable;
    }
    
    @Override
    public abstract void run();

}
