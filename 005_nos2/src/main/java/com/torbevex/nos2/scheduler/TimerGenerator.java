/*
 * Reads scheduled report and maintenance rows from the database through named queries and starts a
 * one-shot java.util.Timer for each row, which fires a SchedulerTask at that row's next run time.
 * The no-argument setTimer builds a fresh list of timers from both queries and returns it to
 * TimerHandler, which keeps it. setTimer(String) reloads a single report row and appends its timer
 * to the list TimerHandler currently holds. Each SchedulerTask is handed that list and its timer's
 * index in it. Both methods borrow a connection from DatabaseManager and hand it back in a finally
 * block.
 */
package com.torbevex.nos2.scheduler;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

/**
 * Holds no timers itself; each setTimer call builds them, and the caller keeps the result.
 */
public class TimerGenerator
{
	private Logger m_oLogger = null;
	private CoreQueryProperties m_oSqlProperties;
	/**
	 * Pattern for next_scheduling and for the rebuilt date-plus-hour string; kk is the 1-24 hour
	 * field, and a string that does not match makes parse throw, which ends the current setTimer
	 * call through its catch.
	 */
	private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

	private TimerHandler m_oTimerHandler;
	private DatabaseManager m_oDatabaseManager;
	private MailManager m_oMailManager;

	/**
	 * oFather is kept only so that setTimer(String) can append to the handler's current timer
	 * list; the given logger is wrapped in one tagged with this class name.
	 */
	public TimerGenerator(TimerHandler oFather, DatabaseManager oDatabaseManager, MailManager oMailManager, Logger oLogger)
	{
		m_oLogger = new Logger("TimerGenerator", oLogger);

		m_oTimerHandler = oFather;
		m_oDatabaseManager = oDatabaseManager;
		m_oMailManager = oMailManager;

		if( m_oLogger != null )
			m_oLogger.LogInfo("start TimerGenerator");

		m_oSqlProperties = CoreQueryProperties.getInstance();
	}
	
	/**
	 * Returns every timer started here, report timers first and then maintenance timers, each in
	 * row order. If no connection is available the list comes back empty. If a row fails, the
	 * timers already started keep running and are still returned.
	 */
	public List setTimer()
	{
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		List oTimerList = new ArrayList();

		String sID = null;
		Connection oConnection = null;
		if ((oConnection = m_oDatabaseManager.getConnection()) != null)
		{
	      try
	      {

		     /*--------------------------------------------------------------------------
		      * setting Timers for future calendar scheduled Events
		      *--------------------------------------------------------------------------*/

		        String sSqlQuery = m_oSqlProperties.getProperty("select_scheduled_reports");

		        oPreparedStatement = oConnection.prepareStatement(sSqlQuery); 
		        // The single query parameter is bound to the current moment as a java.sql.Date;
		        // which rows that selects is set by the select_scheduled_reports query text.
		        oPreparedStatement.setDate(1, new java.sql.Date( new  java.util.Date().getTime() ));
	            oResultSet = oPreparedStatement.executeQuery();
			    while (oResultSet.next())
			    {
				  sID = oResultSet.getString("id");
				  String sSending_type = oResultSet.getString("sending_type");
				  Calendar oNextScheduling = new GregorianCalendar();
				  String sNextScheduling = oResultSet.getString("next_scheduling");
				  // Parsed before sending_hour is looked at, so a malformed next_scheduling aborts
				  // the whole load even when an hour override exists.
				  oNextScheduling.setTime( m_oExtendDateFormat.parse(sNextScheduling));
				  String sSendingHour = oResultSet.getString("sending_hour");

				  // A non-empty sending_hour replaces the stored time of day: the date part up to
				  // the first space is kept and the hour is appended, so a sending_hour of
				  // 08:30:00 moves the run to 08:30 on that same date. A null or empty value keeps
				  // next_scheduling as stored.
				  if (sSendingHour != null && !sSendingHour.equalsIgnoreCase(""))
				  {
					  // imposto la data di scheduling con l'orario scritto sul DB
					  String sDate = sNextScheduling.substring(0, sNextScheduling.indexOf(" "));
					  oNextScheduling.setTime( m_oExtendDateFormat.parse(sDate+" "+sSendingHour) );

				      // vengono generati nuovi timer per ogni calendario future
				      Timer oTimer = new Timer();
					  // One Timer, and so one background thread, per row. The index is taken right
					  // after the add, so it is this timer's position: the third timer in the list
					  // gets 2.
					  oTimerList.add( oTimer );
					  int iTimerIndex = oTimerList.size() - 1;

				      // The task below runs once at that Date; if the Date has already passed,
				      // java.util.Timer runs it straight away. Report tasks are given an empty
				      // scheduling type.
				      if( m_oLogger != null )
					     m_oLogger.LogDebug("next scheduling "+iTimerIndex+" = "+oNextScheduling.getTime());

				      // voglio che sia eseguito ad una certa ora una volta solo
				      oTimer.schedule( new SchedulerTask(sID, sSendingHour, "", m_oDatabaseManager, m_oMailManager, m_oLogger, oNextScheduling, sSending_type, oTimerList, iTimerIndex), oNextScheduling.getTime() );
			      }
				  else
				  {
				      // Without an hour override the timer fires at next_scheduling exactly as
				      // stored.
				      if( m_oLogger != null )
						 m_oLogger.LogDebug("next scheduling = "+oNextScheduling.getTime());

					  // vengono generati nuovi timer per ogni calendario future
				      Timer oTimer = new Timer();
					  oTimerList.add( oTimer );
					  int iTimerIndex = oTimerList.size() - 1;

				      // voglio che sia eseguito ad una certa ora una volta solo
				      oTimer.schedule( new SchedulerTask(sID, sSendingHour, "", m_oDatabaseManager, m_oMailManager, m_oLogger, oNextScheduling, sSending_type, oTimerList, iTimerIndex), oNextScheduling.getTime() );
				  }
					 
			    }

			    /*--------------------------------------------------------------------------
                 * setting Timers for future maintenance calendar scheduled Events
                 *--------------------------------------------------------------------------*/
			    
		        sSqlQuery = m_oSqlProperties.getProperty("select_scheduled_maintenance");

		        // Maintenance rows are bound to the current moment in the same way as the report
		        // query.
		        oPreparedStatement = oConnection.prepareStatement(sSqlQuery); 
		        oPreparedStatement.setDate(1, new java.sql.Date( new  java.util.Date().getTime() ));
	            oResultSet = oPreparedStatement.executeQuery();
			    while (oResultSet.next())
			    {
				  sID = oResultSet.getString("id");
				  String sSending_type = oResultSet.getString("sending_type");
				  // scheduling_type is read only for maintenance rows and passed to their tasks;
				  // report tasks get an empty string instead.
				  String sScheduling_type = oResultSet.getString("scheduling_type");
				  Calendar oNextScheduling = new GregorianCalendar();
				  String sNextScheduling = oResultSet.getString("next_scheduling");
				  oNextScheduling.setTime( m_oExtendDateFormat.parse(sNextScheduling));
				  String sSendingHour = oResultSet.getString("sending_hour");

				  // Only maintenance rows with a non-empty sending_hour get a timer; rows without
				  // one are skipped, since this branch has no else.
				  if (sSendingHour != null && !sSendingHour.equalsIgnoreCase(""))
				  {
					  // imposto la data di scheduling con l'orario scritto sul DB
					  String sDate = sNextScheduling.substring(0, sNextScheduling.indexOf(" "));
					  oNextScheduling.setTime( m_oExtendDateFormat.parse(sDate+" "+sSendingHour) );

				      // vengono generati nuovi timer per ogni calendario future
				      Timer oTimer = new Timer();
					  oTimerList.add( oTimer );
					  int iTimerIndex = oTimerList.size() - 1;

				      if( m_oLogger != null )
					     m_oLogger.LogDebug("next scheduling "+iTimerIndex+" = "+oNextScheduling.getTime());

				      // voglio che sia eseguito ad una certa ora una volta solo
				      oTimer.schedule( new SchedulerTask(sID, sSendingHour, sScheduling_type, m_oDatabaseManager, m_oMailManager, m_oLogger, oNextScheduling, sSending_type, oTimerList, iTimerIndex), oNextScheduling.getTime() );
			      }
			    }
		      }
		      catch (Exception e)
		      {
			     // Any SQL or parse error stops both loops at that row and is logged, not
			     // rethrown; the method still returns the timers created so far.
			     if( m_oLogger != null )
				    m_oLogger.LogThrown("Error in setTimer ", e);
			    else
                    e.printStackTrace();
		      }
		      finally
		      {
	 	          // Statement, result set and connection are closed in separate try blocks, so a
	 	          // failure closing one does not skip the others.
	 	          try
	 	          {
	 	              if (oPreparedStatement != null)
	 	            	  oPreparedStatement.close();
	 	        	  oPreparedStatement = null;
	 	          }
	 	          catch(Exception ex)
	 	          {
	 	              if( m_oLogger != null )
	 	      		     m_oLogger.LogThrown("Error during oPreparedStatement.close ", ex);
	 	              else
	 	                  ex.printStackTrace();
	 	          }

	 	          try
	 	          {
	 	              if (oResultSet != null)
	 	            	  oResultSet.close();
	 	        	  oResultSet = null;
	 	          }
	 	          catch(Exception ex)
	 	  	      {
	 	              if( m_oLogger != null )
	 	             	  m_oLogger.LogThrown("Error during oResultSet.close ", ex);
	 	              else
	 	                 ex.printStackTrace();
	 	          }
		    
		    	  try
			 	  {
		    		  // The connection goes back through DatabaseManager rather than being closed
		    		  // directly.
		    		  m_oDatabaseManager.closeConnection( oConnection );
				  }
		    	  catch(Exception ex)
			      {
				     if( m_oLogger != null )
					    m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", ex);
   			         else
			            ex.printStackTrace();
			      }
		    	  
		      }
	   }
	   return oTimerList;		
   }


   /**
    * Loads one report row by id and returns a timer for it. The Timer is created before the query,
    * so the caller gets a Timer object back even when there is no connection or no matching row;
    * in that case nothing is scheduled on it.
    */
   public Timer setTimer(String sID)
   {
		Timer oTimer = new Timer();
      // This is the handler's live list, so the timer and its index are recorded where
      // TimerHandler cancels from, and the task receives that same list.
      List oTimerList = m_oTimerHandler.getTimerList();
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		Connection oConnection = null;
		if ((oConnection = m_oDatabaseManager.getConnection()) != null)
		{
	      try
	      {

		        String sSqlQuery = m_oSqlProperties.getProperty("select_scheduled_reports_by_id");

		        oPreparedStatement = oConnection.prepareStatement(sSqlQuery); 
		        oPreparedStatement.setString(1, sID);
			    oResultSet = oPreparedStatement.executeQuery();
			    while (oResultSet.next())
			    {
			    	String sSending_type = oResultSet.getString("sending_type");

					Calendar oNextScheduling = new GregorianCalendar();
					
				  String sNextScheduling = oResultSet.getString("next_scheduling");
				  oNextScheduling.setTime( m_oExtendDateFormat.parse(oResultSet.getString("next_scheduling")));
				   String sSendingHour = oResultSet.getString("sending_hour");
					// Each matching row adds the single Timer created above to the list and
					// schedules a task on it, using the same hour override as the bulk load.
					if (sSendingHour != null && !sSendingHour.equalsIgnoreCase(""))
					{
					  // imposto la data di scheduling con l'orario scritto sul DB
					  String sDate = sNextScheduling.substring(0, sNextScheduling.indexOf(" "));
					  oNextScheduling.setTime( m_oExtendDateFormat.parse(sDate+" "+sSendingHour) );

					  oTimerList.add( oTimer );
					  int iTimerIndex = oTimerList.size() - 1;

					  if( m_oLogger != null )
					     m_oLogger.LogDebug("next scheduling = "+iTimerIndex+" = "+oNextScheduling.getTime());

				      // voglio che sia eseguito ad una certa ora una volta solo
						oTimer.schedule( new SchedulerTask(sID, sSendingHour, "", m_oDatabaseManager, m_oMailManager, m_oLogger, oNextScheduling, sSending_type, oTimerList, iTimerIndex), oNextScheduling.getTime() );
					  
					  // The size logged includes timers from the bulk load as well as this one.
					  if( m_oLogger != null )
						 m_oLogger.LogDebug("TIMERS = "+oTimerList.size());
					}
					else
					{
						 if( m_oLogger != null )
                                                     m_oLogger.LogDebug("next scheduling = "+oNextScheduling.getTime());

						 oTimerList.add( oTimer );
						 int iTimerIndex = oTimerList.size() - 1;

						 // voglio che sia eseguito ad una certa ora una volta solo
						 oTimer.schedule( new SchedulerTask(sID, sSendingHour, "", m_oDatabaseManager, m_oMailManager, m_oLogger, oNextScheduling, sSending_type, oTimerList, iTimerIndex), oNextScheduling.getTime() );
					  
					    
					}
			    }
		      }
		      catch (Exception e)
		      {
			     if( m_oLogger != null )
				    m_oLogger.LogThrown("Error in setTimer ", e);
			    else
                    e.printStackTrace();
		      }
		  finally
	      {
	          try
	          {
	        	  if (oPreparedStatement != null)
	              oPreparedStatement.close();
	            oPreparedStatement = null;
	          }
	          catch(Exception ex)
	          {
	            if( m_oLogger != null )
	      		  m_oLogger.LogThrown("Error during oPreparedStatement.close ", ex);
	            else
	                ex.printStackTrace();
	          }

	          try
	          {
	              if (oResultSet != null)
	            	  oResultSet.close();
	        	  oResultSet = null;
	          }
	          catch(Exception ex)
	  	      {
	              if( m_oLogger != null )
	             	  m_oLogger.LogThrown("Error during oResultSet.close ", ex);
	              else
	                 ex.printStackTrace();
	          }
	    
	    	  try
			  {
	    		  // The connection is handed back through DatabaseManager whether or not the query
	    		  // succeeded.
	    		  m_oDatabaseManager.closeConnection( oConnection );
			  }
	    	  catch(Exception ex)
		      {
			     if( m_oLogger != null )
				    m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", ex);
   			         else
			            ex.printStackTrace();
		      }

		      }
	   }
	   // Failures inside the try are only logged, so the caller cannot tell from this result
	   // whether a task was scheduled.
	   return oTimer;		
   }   	
   
   
}
