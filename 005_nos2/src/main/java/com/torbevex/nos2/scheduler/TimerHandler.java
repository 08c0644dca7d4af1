/*
 * Owns two sets of running timers: scheduled-event timers built by TimerGenerator and time-marker
 * timers built by TimeMarkerTimerGen. The constructor loads both from the database, the first only
 * when the configuration marks the scheduler active. The cancel methods stop every timer in a
 * list, the reset methods cancel and then rebuild the list from its generator, and the setTimer
 * methods append a timer for a single id. Every boolean method catches its own exceptions and
 * returns false on failure.
 */
package com.torbevex.nos2.scheduler;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class TimerHandler
{
	  /**
	   * Replaced as a whole by resetTimers and appended to by setTimer; TimerGenerator also
	   * appends to it through getTimerList.
	   */
	  private List m_oTimerList;
	  private List m_oTimeMarkerTimerList;

	  private TimerGenerator m_oTimerGenerator;
	  private TimeMarkerTimerGen m_oTimeMarkerTimerGen;
	  private Logger m_oLogger;
	  private DatabaseManager m_oDatabaseManager;
	  private MailManager m_oMailManager;

	  public TimerHandler(DatabaseManager oDatabaseManager, MailManager oMailManager, Logger oLogger)
	  {
          m_oLogger = new Logger("TimerHandler", oLogger);
	      
	      m_oDatabaseManager = oDatabaseManager;
	      m_oMailManager = oMailManager;
	      
		  // Starts empty so that cancelTimers and setTimer have a list even when the scheduler is
		  // off, in which case m_oTimerGenerator stays null.
		  m_oTimerList = new ArrayList();

		  if(NOS2Configuration.getInstance().isActiveScheduler())
		  {
	          m_oTimerGenerator = new TimerGenerator(TimerHandler.this, m_oDatabaseManager, m_oMailManager, m_oLogger);
	          // The generator returns a new list, which replaces the empty one.
	          m_oTimerList = m_oTimerGenerator.setTimer();
		  }

		  // Time-marker timers are created whatever the scheduler flag says.
		  m_oTimeMarkerTimerGen = new TimeMarkerTimerGen(TimerHandler.this, m_oDatabaseManager, m_oMailManager, m_oLogger);
		  m_oTimeMarkerTimerList = m_oTimeMarkerTimerGen.setTimer();
	  }

   	/**
   	 * Returns true when every timer was cancelled, including when the list is empty.
   	 */
   	public boolean cancelTimers()
   	{
	      boolean retval = true;

	      try
	      {
		     if(m_oLogger != null)
		        m_oLogger.LogDebug("Deleting "+m_oTimerList.size()+" timers...");

		     if(m_oTimerList != null && m_oTimerList.size() != 0)
		     {
                Iterator oTimerListIterator = m_oTimerList.iterator();
			    while(oTimerListIterator.hasNext())
			    {
				   Timer oTimer = (Timer)oTimerListIterator.next();
				   // cancel discards scheduled tasks and ends the timer's thread once any running
				   // task finishes, and purge then drops cancelled tasks from its queue. The
				   // timers stay in the list, so the size logged below is unchanged.
				   oTimer.cancel();
				   oTimer.purge();
			    }
		     }

		     if(m_oLogger != null)
            	m_oLogger.LogDebug("Timers ::: "+m_oTimerList.size());
	      }
	      catch (Exception e)
	      {
		      retval = false;

		      if(m_oLogger != null)
                m_oLogger.LogThrown("ERROR in cancelTimers() ", e);
		      else
                e.printStackTrace();
	      }

	      return retval;
   }

   /**
    * Same steps as cancelTimers, applied to the time-marker list.
    */
   public boolean cancelTimemarkerTimers()
   {
	      boolean retval = true;

	      try
	      {
		     if(m_oLogger != null)
		        m_oLogger.LogDebug("Deleting "+m_oTimeMarkerTimerList.size()+" timers...");

		     if(m_oTimeMarkerTimerList != null && m_oTimeMarkerTimerList.size() != 0)
		     {
                Iterator oTimeMarkerTimerListIterator = m_oTimeMarkerTimerList.iterator();
			    while(oTimeMarkerTimerListIterator.hasNext())
			    {
				   Timer oTimer = (Timer)oTimeMarkerTimerListIterator.next();
				   oTimer.cancel();
				   oTimer.purge();
			    }
		     }

		     if(m_oLogger != null)
            	m_oLogger.LogDebug("Timers ::: "+m_oTimeMarkerTimerList.size());
	      }
	      catch (Exception e)
	      {
		      retval = false;

		      if(m_oLogger != null)
                m_oLogger.LogThrown("ERROR in cancelTimemarkerTimers() ", e);
		      else
                e.printStackTrace();
	      }

	      return retval;
   }
   
   public boolean resetTimers()
   {
      boolean retval = true;

      try
      {
	     if(m_oLogger != null)
	        m_oLogger.LogDebug("Resetting timers...");

         // The list is rebuilt only if cancelling succeeded; otherwise the old list is kept and
         // false is returned.
         if(cancelTimers() == true)
	     {
            m_oTimerList = m_oTimerGenerator.setTimer();

	        if(m_oLogger != null)
	           m_oLogger.LogDebug("Timers successfully resetted");
	     }
	     else
            retval = false;
      }
      catch (Exception e)
      {
	      retval = false;

	      if(m_oLogger != null)
             m_oLogger.LogThrown("ERROR in resetTimers() ", e);
  		  else
             e.printStackTrace();
      }

      return retval;
   }
   
   public boolean resetTimemarkerTimers()
   {
      boolean retval = true;

      try
      {
	     if(m_oLogger != null)
	        m_oLogger.LogDebug("Resetting Timemarker timers...");

         // Rebuilds from TimeMarkerTimerGen only after every old time-marker timer was cancelled.
         if(cancelTimemarkerTimers() == true)
	     {
            m_oTimeMarkerTimerList = m_oTimeMarkerTimerGen.setTimer();

	        if(m_oLogger != null)
	           m_oLogger.LogDebug("Timers successfully resetted");
	     }
	     else
            retval = false;
      }
      catch (Exception e)
      {
	      retval = false;

	      if(m_oLogger != null)
             m_oLogger.LogThrown("ERROR in resetTimemarkerTimers() ", e);
  		  else
             e.printStackTrace();
      }

      return retval;
   }
   
   
   public boolean setTimer(String sID)
   {
      boolean retval = true;

      try
      {
	     if(m_oLogger != null)
	        m_oLogger.LogDebug("Setting timer for scheduling "+sID);

         // Appends the returned timer. The generator logs its own query failures, so this returns
         // true unless the call or the add throws here.
         m_oTimerList.add( m_oTimerGenerator.setTimer(sID) );
	           
         if(m_oLogger != null)
	        m_oLogger.LogDebug("Timer successfully started");
      }
      catch (Exception e)
      {
	      retval = false;

	      if(m_oLogger != null)
             m_oLogger.LogThrown("ERROR in setTimer() ", e);
	      else
             e.printStackTrace();
      }

      return retval;
   }
   
   public boolean setTimemarkerTimer(String sID)
   {
      boolean retval = true;

      try
      {
	     if(m_oLogger != null)
	        m_oLogger.LogDebug("Setting timer for scheduling "+sID);

         // Same pattern for a single time-marker timer.
         m_oTimeMarkerTimerList.add( m_oTimeMarkerTimerGen.setTimer(sID) );
	           
         if(m_oLogger != null)
	        m_oLogger.LogDebug("Timer successfully started");
      }
      catch (Exception e)
      {
	      retval = false;

	      if(m_oLogger != null)
             m_oLogger.LogThrown("ERROR in setTimemarkerTimer() ", e);
	      else
             e.printStackTrace();
      }

      return retval;
   }
   
   /**
    * Returns the live list, not a copy, so timers that callers add are seen by cancelTimers.
    */
   public List getTimerList()
   {
      return m_oTimerList;
   }
	  
	  
}
