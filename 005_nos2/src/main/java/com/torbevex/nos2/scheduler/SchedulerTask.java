/*
 * Runs one firing of a schedule entry as a TimerTask: it loads the scheduled row by id and either
 * sends a maintenance or calibration reminder mail, or, for report rows, writes XML request files
 * into configured input folders and mails the expected PDF path or an error text. After handling
 * the row, run computes the next sending date, stores it with the update_scheduling_date query,
 * and calls scheduleNext. scheduleNext starts a new Timer for a fresh SchedulerTask and adds that
 * Timer to the list shared by the chain. Each successor cancels and removes its own Timer when it
 * fires. SQL text comes from XMLQueryProperties, and mail text comes from the language bundle read
 * in init.
 */
package com.torbevex.nos2.scheduler;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.ActiveModules;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Each instance handles a single firing for one item id and sending hour. The next firing is a new
 * instance built by scheduleNext, not this one run again.
 */
public class SchedulerTask extends TimerTask {

	private String m_sThreadName = "SchedulerTask";
	/**
	 * Id of the scheduled row. It is bound as the first parameter of the select queries and as the
	 * third parameter of the scheduling update.
	 */
	private String m_sScheduledItem;	
	private Logger m_oLogger;
	private XMLQueryProperties m_oSqlProperties;
	private String m_sLang;
	private String m_sDotMatrixReportFolder;
	private String m_sDotMatrixPdfFolder;
	private SimpleDateFormat m_oFormatDay;
	private SimpleDateFormat m_oFormatMonth;
	private SimpleDateFormat m_oExtendDateFormat;
	private Nos2Bundle m_oResourceBundle;
	private NOS2MailConfiguration m_oNOS2MailConfiguration;
	/**
	 * Next sending date. run advances it in place and then passes it to scheduleNext, whose
	 * constructor clones it, so each task in the chain has its own calendar.
	 */
	private Calendar m_oSendingDateCalendar;
	/**
	 * The report branch steps the date by day, week, month or year; any other value leaves the
	 * date unchanged. The maintenance branch ignores this field and uses the row's
	 * sending_frequence as a count of days.
	 */
	private String m_sSendingFrequence;
	/**
	 * Timer list shared by every task of a chain. scheduleNext adds each new Timer, and run
	 * removes the Timer that fired it.
	 */
	private List m_oTimerList;
	/**
	 * Passed unchanged to every successor. It is used only in log lines and in report request file
	 * names.
	 */
	private int m_iTimerIndex;
	private NOS2Configuration m_oConfiguration;
	private DatabaseManager m_oDatabaseManager;
	private MailManager m_oMailManager;
	/**
	 * Bound as the last parameter of both the report select and the scheduling update, so the same
	 * id can have separate rows per hour.
	 */
	private String m_sSendingHour;
	/**
	 * maintenance or calibration selects the reminder branch; any other value, including the empty
	 * string passed by the report branch, selects the report branch.
	 */
	private String m_sType;
	private ActiveModules m_oActiveModules;
	/**
	 * Set only by scheduleNext after construction, so it stays null for a task that was scheduled
	 * by any other code.
	 */
	private Timer m_oOwnTimer;
	
	
	public SchedulerTask(String sID, String sSendingHour, String sType, DatabaseManager oDatabaseManager,  MailManager oMailManager, Logger oLogger,
			                              Calendar oSendingDate, String sSendingFrequence, List oTimerList, int iTimerIndex) {
		m_oLogger = new Logger( m_sThreadName, oLogger );	
		m_sScheduledItem = sID;	
		// The clone means that later add calls in run never change the caller's calendar.
		m_oSendingDateCalendar = (Calendar)oSendingDate.clone();
		m_sSendingFrequence = sSendingFrequence;
		m_oTimerList = oTimerList;
		m_iTimerIndex = iTimerIndex;
		m_oConfiguration = NOS2Configuration.getInstance();
		m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance();
		m_oActiveModules = ActiveModules.getInstance();
		m_oDatabaseManager = oDatabaseManager;
		m_oMailManager = oMailManager;
		m_sSendingHour = sSendingHour;
		m_sType = sType;
		// init must run after the assignments above because it reads the mail configuration to
		// pick the language.
		init();
	}

	/**
	 * Builds the date formatters and loads the neuralRB bundle for the configured mail language,
	 * falling back to it when no language is set. If the bundle fails to load, the error is only
	 * logged and m_oResourceBundle stays null.
	 */
	private void init() {
		
		m_oFormatDay = new SimpleDateFormat( "yyyy-MM-dd" );
		m_oFormatMonth = new SimpleDateFormat( "yyyyMM" );
		m_oExtendDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		m_oSqlProperties = XMLQueryProperties.getInstance();
		m_oResourceBundle = null;
		m_sLang = m_oNOS2MailConfiguration.getLang();
		try {
			if ( m_sLang != null )
				m_oResourceBundle = new Nos2Bundle( m_sLang, "neuralRB" );
				else {
					m_sLang = "it";
					m_oResourceBundle = new Nos2Bundle( m_sLang, "neuralRB" );
				}
		}
		catch( Exception e ) {
            if ( m_oLogger != null )
            	m_oLogger.LogThrown( "ERROR in get resourceBoundle ", e );
            else
            	e.printStackTrace();
		}
		m_sDotMatrixReportFolder = m_oConfiguration.getDotMatrixXmlFolder();
		// The DotMatrix PDF folder is built from the DOTMATRIX_PDF_DIR environment variable plus
		// pdf/reports.
		m_sDotMatrixPdfFolder =  System.getenv( "DOTMATRIX_PDF_DIR" ) + File.separator + "pdf" + File.separator + "reports";
	}
	
	/**
	 * esegue la creazione dell'xml e l'invio della mail
	 */
	public void run(){

		// The flow of run is: release the own timer, open a connection, handle the row or rows for
		// the type, write the next date, then chain the next task. Any exception before
		// scheduleNext ends the chain for this item.
		if ( m_oLogger != null )
			m_oLogger.LogDebug( "running Timer "+ m_iTimerIndex + " of " + m_oTimerList.size() );
		
		// il timer creato per questa esecuzione termina dopo di essa
		if ( m_oOwnTimer != null ) {
			// Cancelling stops the one-shot Timer thread created for this task. Removing it leaves
			// the shared list holding only the timers that are still pending.
			m_oOwnTimer.cancel();
			m_oTimerList.remove( m_oOwnTimer );
		}
		
		// Time of this run. It supplies the today value shown in mails and the last-run value
		// written by the update.
		Calendar oNowCalendar = new GregorianCalendar();
		
		String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		// If no connection is available, nothing is sent or written and no successor is scheduled.
		if( (oConnection = m_oDatabaseManager.getConnection()) != null ) {
		
	  	 try {         
 	
	  		 if ( m_sType.equalsIgnoreCase( "maintenance" ) || m_sType.equalsIgnoreCase( "calibration" )) {
	  			 
	  			// The query is keyed by id only, and only the first row is read. If no row is
	  			// found, there is no update and no reschedule.
	  			sSqlQuery = m_oSqlProperties.getProperty( "select_scheduled_maintenance_by_id" );
	 			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	 			oPreparedStatement.setString( 1, m_sScheduledItem );
	 			oResultSet = oPreparedStatement.executeQuery();
	 			if ( oResultSet.next() ) {
	  				 String sParam = oResultSet.getString( "parameter" );
	  				 String sNextScheduling = oResultSet.getString( "next_scheduling" );
	 				 // In this branch the column holds a number of days and is parsed as an int.
	 				 // Text that is not a number throws and is handled by the outer catch.
	 				 int iMaintenanceEach = Integer.valueOf( oResultSet.getString( "sending_frequence" ) );

		  	  		 Calendar oCurrentDate = new GregorianCalendar();
		  			 Calendar oScheduledDate = new GregorianCalendar();
		  			 // The kk pattern reads the hour as 1 to 24. A malformed value throws
		  			 // ParseException, which the outer catch logs.
		  			 oScheduledDate.setTime( new SimpleDateFormat( "yyyy-MM-dd kk:mm:ss" ).parse( sNextScheduling ) );
		  			 // Clearing the milliseconds makes now comparable with the parsed time, which
		  			 // has none.
		  			 oCurrentDate.set( Calendar.MILLISECOND, 0 );
		  			 long lNowTime = oCurrentDate.getTime().getTime();
		  			 long lSchedTime = oScheduledDate.getTime().getTime();
		  						  							 		  			 
		  			 // The reminder is sent only when the stored time is at most one minute in the
		  			 // past, or is in the future. Example: stored 08:00:00 and now 08:00:30 gives
		  			 // a difference of 30000, which is at most 60000, so the mail is sent. At
		  			 // 08:05:00 the difference is 300000, so the date is only advanced.
		  			 if (lNowTime - lSchedTime > 60*1000) // 1 minuto di differenza
		  				m_oSendingDateCalendar.add( Calendar.DAY_OF_WEEK, iMaintenanceEach ); 
		  			 else {

		  				SimpleDateFormat oDateFormatter = new SimpleDateFormat( "dd-MM-yyyy" );

		  				// The bundle keys are built from the type, for example
		  				// maintenance.message.pattern and maintenance.subject.pattern.
		  				MessageFormat oMessageFormatter = new MessageFormat( m_oResourceBundle.get( m_sType + ".message.pattern" ) );
		  				MessageFormat oMessageFormatter2 = new MessageFormat( m_oResourceBundle.get( m_sType + ".subject.pattern" ) );
	  				
		  				// devo effettuare l'invio della mail
		  				String sMessageParams[] = new String[ 4 ];
		  				// The pattern arguments are {0} today as dd-MM-yyyy, {1} the row's
		  				// parameter and {2} the next date as yyyy-MM-dd. Index 3 is left null.
		  				sMessageParams[ 0 ] = oDateFormatter.format( oNowCalendar.getTime() );  // data odierna
		  				sMessageParams[ 1 ] = sParam;  // impianto
			  				
		  				String sRecipients = oResultSet.getString( "recipients" );
		  				
		  				// Adding on DAY_OF_WEEK moves by whole days. The date is advanced before
		  				// {2} is formatted, so the mail shows the new date.
		  				m_oSendingDateCalendar.add( Calendar.DAY_OF_WEEK, iMaintenanceEach ); 
		  				sMessageParams[ 2 ] = String.valueOf( m_oFormatDay.format( m_oSendingDateCalendar.getTime() ) );  // data prossima manutenzione
		  				
		  				// The empty file name makes sendMail skip the attachment property.
		  				sendMail( "", sRecipients, 
			    				  oMessageFormatter.format( sMessageParams ), 
			    				  oMessageFormatter2.format( sMessageParams ) );

		  			 }
			  			 
	 				 if ( m_oLogger != null )
							m_oLogger.LogDebug( "rescheduling in data: " + m_oSendingDateCalendar.getTime() );
					
	  				 /*
	  				  * registrare sul database il nuovo scheduling
	  				  */
	  				 sSqlQuery = m_oSqlProperties.getProperty( "update_scheduling_date" );
	  				 // Binds, in order: last run as now, next date as the advanced calendar, the
	  				 // item id and the sending hour.
	  				 oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	  				 oPreparedStatement.setString( 1, m_oExtendDateFormat.format( oNowCalendar.getTime() ) );
	  				 oPreparedStatement.setString( 2, m_oExtendDateFormat.format( m_oSendingDateCalendar.getTime() ) );
	  				 oPreparedStatement.setString( 3, m_sScheduledItem );
	  				 oPreparedStatement.setString( 4, m_sSendingHour );
	  				 oPreparedStatement.execute();
	  				
	  				 System.out.println( ":::::::: dopo " + m_oTimerList.size() );
	
	  				 // The successor keeps the same type, so it takes this reminder branch again.
	  				 scheduleNext( m_sType );
	  			 }
	  		 }
	  		 else {

	  			// The query is keyed by id and sending hour and can return several report rows,
	  			// which are all handled below.
	  			sSqlQuery = m_oSqlProperties.getProperty( "select_scheduled_report" );
	
	  			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	  			oPreparedStatement.setString( 1, m_sScheduledItem );
	  			oPreparedStatement.setString( 2, m_sSendingHour );
	  			oResultSet = oPreparedStatement.executeQuery();
	
	  			while ( oResultSet.next() ) {
	
	  				String sReport = oResultSet.getString( "report_name" );
	  				String sRegularity = oResultSet.getString( "report_filter" );
	  				String sNextScheduling = oResultSet.getString( "next_scheduling" );
	  					  							 		  			 
	  				Calendar oCurrentDate = new GregorianCalendar();
	  				Calendar oScheduledDate = new GregorianCalendar();
	  				oScheduledDate.setTime( new SimpleDateFormat( "yyyy-MM-dd kk:mm:ss" ).parse( sNextScheduling ) );
	  					  						  							 		  			 
	  				oCurrentDate.set( Calendar.MILLISECOND, 0 );
	  				long lNowTime = oCurrentDate.getTime().getTime();
	  				long lSchedTime = oScheduledDate.getTime().getTime();
	
	  				// This is the reverse of the reminder check: a row whose time is more than one
	  				// minute in the past gets no request and no mail. The date is still advanced
	  				// after the loop.
	  				if (lNowTime - lSchedTime <= 60*1000) {

	  					SimpleDateFormat oDateFormatter = new SimpleDateFormat( "dd-MM-yyyy" );
	  						  		
	  					// The pattern arguments are {0} the row id, {1} today, and {2} and {3} the
	  					// start and end of the period in dd-MM-yyyy.
	  					MessageFormat oMessageFormatter = new MessageFormat( m_oResourceBundle.get( "scheduler.message.pattern" ) );
	  					MessageFormat oMessageFormatter2 = new MessageFormat( m_oResourceBundle.get( "scheduler.subject.pattern" ) );
	  					String sMessageParams[] = new String[ 4 ];
	  					sMessageParams[ 0 ] = oResultSet.getString( "id" );
	  					sMessageParams[ 1 ] = oDateFormatter.format( oNowCalendar.getTime() );
	  							  		
	  					String sParams[] = new String[ 4 ];
	  					// The period is derived from the row's scheduled date, not from the
	  					// current time.
	  					Calendar oDateTo = (Calendar)oScheduledDate.clone();
	  	  				if ( sRegularity.equalsIgnoreCase( "day" ) ) {
	  						// A daily report covers the scheduled day alone, so both bounds are
	  						// the same yyyy-MM-dd value.
	  						sParams[ 0 ] = sParams[ 1 ] = m_oFormatDay.format( oDateTo.getTime() );
	  						sMessageParams[ 2 ] = sMessageParams[ 3 ] = oDateFormatter.format( oDateTo.getTime() );
	  					}
	  					else if ( sRegularity.equalsIgnoreCase( "month" ) ) {
	  						sReport += "_month";
	  						// Moves to day 1 of the month before the scheduled one. In January,
	  						// MONTH-1 is -1, which the lenient Calendar turns into December of the
	  						// previous year. The suffix _month selects the monthly report variant.
	  						oDateTo.set(oDateTo.get(Calendar.YEAR), oDateTo.get(Calendar.MONTH)-1, 1);
	  						sParams[ 0 ] = sParams[ 1 ] = m_oFormatMonth.format( oDateTo.getTime() );
	  						Calendar oDateFrom = (Calendar)oDateTo.clone();
	  						sMessageParams[ 2 ] = oDateFormatter.format( oDateFrom.getTime() );
	  						// getActualMaximum gives the last day of that month, so the mail shows
	  						// the whole month, while the query parameters stay yyyyMM.
	  						oDateTo.set( Calendar.DATE, oDateTo.getActualMaximum( Calendar.DATE ) );
	  						sMessageParams[ 3 ] = oDateFormatter.format( oDateTo.getTime() );
	  					}
	  					else if ( sRegularity.equalsIgnoreCase( "week" ) ) {
	  							 // For these two reports a weekly run sends no date bounds at all.
	  							 if ( sReport.equalsIgnoreCase( "fpc_x_phases_times" ) || sReport.equalsIgnoreCase( "models_times" ) ) {
	   							 	sParams[ 1 ] = "";
		  							sParams[ 0 ] = "";
		  							sMessageParams[ 3 ] = "";
		  							sMessageParams[ 2 ] = "";
	  							 }
	  							 else {
	  								 // settimana che termina alla data di scheduling
	  								 Calendar oDateFrom = (Calendar)oDateTo.clone();
	  								 sParams[ 1 ] = m_oFormatDay.format( oDateTo.getTime() );
	  								 sMessageParams[ 3 ] = oDateFormatter.format( oDateTo.getTime() );
	  									
	  								 // Adding -7 on DAY_OF_WEEK goes back seven days. The range
	  								 // therefore runs from seven days before the scheduled date up
	  								 // to that date.
	  								 oDateFrom.add( Calendar.DAY_OF_WEEK, -7 );
	  								 sParams[ 0 ] = m_oFormatDay.format( oDateFrom.getTime() );
	  								 sMessageParams[ 2 ] = oDateFormatter.format( oDateFrom.getTime() );
	  							 }
	  					} // week
	  					else if ( sRegularity.equalsIgnoreCase( "year" ) ) {
	  						// A yearly run also uses the _month variant, spanning month 01 to
	  						// month 12 of the scheduled year. The mail text shows anno plus the
	  						// year.
	  						sReport += "_month";
	  						int iYear = oDateTo.get( Calendar.YEAR );
	  						sParams[ 0 ] = Integer.toString( iYear ) + "01";
	  						sParams[ 1 ] = Integer.toString( iYear ) + "12";

	  						sMessageParams[ 2 ] = sMessageParams[ 3 ] = "anno "+ Integer.toString( iYear );
	  					}
	  					else 
	  						if ( m_oLogger != null )
	  							m_oLogger.LogError( "report_interval not found: do nothing for " + sRegularity );
								  		
	  					// For the two timing reports the row parameter goes to PARAM_4 and PARAM_3
	  					// is empty. For the others it goes to PARAM_3, and PARAM_4 is not written.
	  					String sParameter = oResultSet.getString( "parameter" );
	  					if ( sReport.equalsIgnoreCase( "fpc_x_phases_times" )  || sReport.equalsIgnoreCase( "models_times" ) ) {
	  						sParams[ 2 ] = "";
	  						sParams[ 3 ] = sParameter;
	  					}
	  					else
	  						sParams[ 2 ] = sParameter;
	  					
	// The four driver report names skip the PDF request and the mail; they only write driver query
	// files below.
	if ( !sReport.equalsIgnoreCase( "workstations_driver_report" ) && 
	  	!sReport.equalsIgnoreCase( "jobs_driver_report" ) &&
		!sReport.equalsIgnoreCase( "jobs_items_driver_report" ) &&
		!sReport.equalsIgnoreCase( "workstations_items_driver_report" ) ) {
			
	  	String sRecipients = oResultSet.getString( "recipients" );
	  	// The result is one of three things: null, text starting with error, or a PDF path.
	  	String sFileName = createReportRequest( sReport, sParams, m_iTimerIndex, sRegularity );
	  							  	
		// Null gets the DotMatrix error pattern as the body. Error text becomes the body with no
		// attachment. Anything else is attached as a path.
		if ( sFileName != null ) 
	 		if ( sFileName.toLowerCase().startsWith( "error" ) ) 
	 	  		sendMail( null, sRecipients, sFileName, oMessageFormatter2.format( sMessageParams ) );
	 		else
	 	  		sendMail( sFileName, sRecipients, 
		    			  oMessageFormatter.format( sMessageParams ), 
			    		  oMessageFormatter2.format( sMessageParams ) );
	 	else
		  	sendMail( null, sRecipients, 
		    			m_oResourceBundle.get( "scheduler.DotMatrix.error.pattern" ), 
			    		oMessageFormatter2.format( sMessageParams ) );
		}
	  					else {
	  						// controlla se sono attaccato a driver
	  						boolean isDriverOk = false;
							// Driver requests are written only while the DRIVER module is active;
							// otherwise the row produces only the log line.
							if ( ActiveModules.checkIfModuleIsActive( "DRIVER" ) ) {
								m_oLogger.LogInfo( "DRIVER ABILITATO" );
								isDriverOk = true;
							}
							else 
								m_oLogger.LogInfo( "DRIVER NON ABILITATO" );
							
							if ( isDriverOk ) {
							
								if ( sReport.equalsIgnoreCase( "workstations_driver_report" ) ||
				  				     sReport.equalsIgnoreCase( "workstations_items_driver_report" ) ) {
				  						  						
								/*
								 * se è vuoto il campo oppure è la stringa automatic_workstations
								 * devo trovare tutte le workstation
								 */
								if ( ( sParameter == null || sParameter.equals( "" ) ||
										sParameter.equalsIgnoreCase( "automatic_workstations" ) ) || sParameter.contains( ";" ) )  {
									ArrayList oWorkstationList = getWorkstationList( sParameter );
									if ( oWorkstationList != null && !oWorkstationList.isEmpty() ) {
										Iterator oWorkstationIter = oWorkstationList.iterator();
										while( oWorkstationIter.hasNext() ) {
											String sWorkstation = (String)oWorkstationIter.next();
					  						// One request file is written per workstation. A
					  						// failed write is only logged by createDriverRequest,
					  						// and the loop goes on.
					  						if ( createDriverRequest( sWorkstation, sReport ) ) {
												m_oLogger.LogInfo( "CREATO FILE PER TEMPI MACCHINA " + sWorkstation );
					  						}									
										}
									}
								}
					  			else if ( createDriverRequest( sParameter, sReport ) ) {
					  					m_oLogger.LogInfo( "CREATO FILE PER TEMPI MACCHINA " + sParameter );
								}
							}
				  			else if ( sReport.equalsIgnoreCase( "jobs_driver_report" ) || 
									  sReport.equalsIgnoreCase( "jobs_items_driver_report" ) )				  						  			 
								if ( createJobsDriverRequest( sReport ) ) {
									m_oLogger.LogInfo( "CREATO FILE PER TEMPI COMMESSE" );
								}
							}	
	  					}
	  					
		} // controllo data
	  			}
										  		
		// After every row is handled, the next date moves one step. Example: a weekly item at day
		// D is rescheduled to D plus 7 days.
		if ( m_sSendingFrequence.equalsIgnoreCase( "day" ) ) {
			m_oSendingDateCalendar.add( Calendar.DAY_OF_WEEK, 1 );
		
			if ( m_oLogger != null )
				m_oLogger.LogDebug( "rescheduling in data: " + m_oSendingDateCalendar.getTime() );
		}
		else if ( m_sSendingFrequence.equalsIgnoreCase( "month" ) ) {
			// Adding a month keeps the day when it can. Day 31 moved into a 30-day month lands on
			// day 30.
			m_oSendingDateCalendar.add( Calendar.MONTH, 1 );
		
			if ( m_oLogger != null )
				m_oLogger.LogDebug( "rescheduling in data: " + m_oSendingDateCalendar.getTime() );
		}
		else if ( m_sSendingFrequence.equalsIgnoreCase( "week" ) ) {
			m_oSendingDateCalendar.add( Calendar.DAY_OF_WEEK, 7 );
		
			if ( m_oLogger != null )
				m_oLogger.LogDebug( "rescheduling in data: " + m_oSendingDateCalendar.getTime() );
		}
		else if ( m_sSendingFrequence.equalsIgnoreCase( "year" ) ) {
			m_oSendingDateCalendar.add( Calendar.YEAR, 1 );
		
			if ( m_oLogger != null )
				m_oLogger.LogDebug( "rescheduling in data: " + m_oSendingDateCalendar.getTime() );
		}
					  			 	
		/*
		 * registrare sul database il nuovo scheduling
		 */
		sSqlQuery = m_oSqlProperties.getProperty( "update_scheduling_date" );
		// Same binding order as the reminder update: now, next date, item id, sending hour.
		oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		oPreparedStatement.setString( 1, m_oExtendDateFormat.format( oNowCalendar.getTime() ) );
		oPreparedStatement.setString( 2, m_oExtendDateFormat.format( m_oSendingDateCalendar.getTime() ) );
		oPreparedStatement.setString( 3, m_sScheduledItem );
		oPreparedStatement.setString( 4, m_sSendingHour );
		oPreparedStatement.execute();
					  			
		System.out.println( ":::::::: dopo " + m_oTimerList.size() );
		
	  	// The successor is given an empty type, which keeps it in the report branch.
	  	scheduleNext( "" );

	  } // else maintenance
	  	 
	} catch( Exception e ) {
		if ( m_oLogger != null )
			m_oLogger.LogThrown( "Error in mail sending ", e );
		else
			e.printStackTrace();
	}
	finally {
		
		// Each resource is closed in its own try, so a failure closing one does not skip the rest.
		try {
			if ( oPreparedStatement != null )
				oPreparedStatement.close();	
			oPreparedStatement = null;
		} catch( Exception e ) {
			if ( m_oLogger != null )
				m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
			else
				e.printStackTrace();
		}		
	  		 
		try {
			if ( oResultSet != null )
				oResultSet.close();
			oResultSet = null;
		} catch( Exception e ) {
			if ( m_oLogger != null )
				m_oLogger.LogThrown( "Error during oResultSet.close ", e );
			else
				e.printStackTrace();
		}
		  		 
		try {
			m_oDatabaseManager.closeConnection( oConnection );
		} catch( Exception e ) {
			if ( m_oLogger != null )
			m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
			else
				e.printStackTrace();
		}
				
	}
		
  } // connection
		
	}
	
	/**
	 * schedules the next run at m_oSendingDateCalendar on a timer of its own, which that run cancels
	 */
	private void scheduleNext( String sType ) {
		// The successor gets its own Timer. If the date is already past, Timer.schedule runs the
		// task immediately.
		Timer oTimer = new Timer();
		SchedulerTask oNextTask = new SchedulerTask( m_sScheduledItem, m_sSendingHour, sType, m_oDatabaseManager,
		                                             m_oMailManager, m_oLogger, m_oSendingDateCalendar,
		                                             m_sSendingFrequence, m_oTimerList, m_iTimerIndex );
		// The timer is assigned before scheduling, so it is already set if the task starts at
		// once.
		oNextTask.m_oOwnTimer = oTimer;
		oTimer.schedule( oNextTask, m_oSendingDateCalendar.getTime() );
		m_oTimerList.add( oTimer );
	}
	
	/*
	 * estraggo dal database la lista di workstations
	 */
	private ArrayList getWorkstationList( String sParameter ) {
		
		String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		// The list is returned even when the connection fails or the query throws; it is empty
		// then, or partly filled.
		ArrayList oWorkstationList = new ArrayList();
		
		if( (oConnection = m_oDatabaseManager.getConnection()) != null ) {
			
			try {
	
				/*
				 * se sono piu' parametri divisi da ;
				 * devo effettuare il parsing separato
				 */
				if ( sParameter != null && sParameter.contains( ";" ) ) { 
					// StringTokenizer skips empty tokens, so A;;B gives A and B. Tokens are not
					// trimmed.
					StringTokenizer oStringTokenizer = new StringTokenizer( sParameter, ";" );
					while( oStringTokenizer.hasMoreTokens() ) {
						String sParam = oStringTokenizer.nextToken();
						oWorkstationList.add( sParam );	
					}
				}
				else {
				
					sSqlQuery = "";
					// automatic_workstations selects the automatic list query. A null or empty
					// parameter selects the full workstation list.
					if ( "automatic_workstations".equalsIgnoreCase( sParameter ) ) 
						sSqlQuery = m_oSqlProperties.getProperty( "get_automatic_workstations_list" );
					else
						sSqlQuery = m_oSqlProperties.getProperty( "get_workstations_list" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	
					oResultSet = oPreparedStatement.executeQuery();
		
					while ( oResultSet.next() ) 	
						oWorkstationList.add( oResultSet.getString( "id" ) );	
						
					oPreparedStatement.close();
				}
			} catch( Exception e ) {
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getWorkstationList", e );
				else
					e.printStackTrace();
			}
			finally {
				
				try {
					if ( oPreparedStatement != null )
						oPreparedStatement.close();	
					oPreparedStatement = null;
				} catch( Exception e ) {
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					else
						e.printStackTrace();
				}		
			  		 
				try {
					if ( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				} catch( Exception e ) {
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else
						e.printStackTrace();
				}
				  		 
				try {
					m_oDatabaseManager.closeConnection( oConnection );
				} catch( Exception e ) {
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else
						e.printStackTrace();
				}
			}
			
		} // if
		return oWorkstationList;
	}
	
	/*
	 * costruisce l'xml di richiesta per la generazione del pdf con il dotMatrix
	 */
	private String createReportRequest( String sReportName, String[] sParams, int iTimerIndex, String sPeriod ) {
		
		// Writes a NOS2_REPORT_REQUEST file into the web input folder for the DotMatrix PDF
		// generator. It returns the path where the PDF is expected, without waiting for or
		// checking that file.
		if ( m_oLogger != null ) {
			m_oLogger.LogInfo( "Starting Scheduler..." );
			m_oLogger.LogInfo( "Creating report request...." );
		}
		
		// The name combines the current milliseconds and the timer index. The same base name is
		// used for both the .xml request and the .pdf.
		String sFilename = "nos2_scheduler_" + System.currentTimeMillis() + "_"+ iTimerIndex;
		String sWebInputFolder = m_oConfiguration.getWebInFolder();
		String sDotMatrixPdfFolder =  System.getenv( "DOTMATRIX_PDF_DIR" ) + File.separator + "pdf" + File.separator + "reports";
		
		boolean isDotMatrixRunning = true;
		
		if ( isDotMatrixRunning ) 
			try {
				File oRequestFile = new File( sWebInputFolder, sFilename + ".xml" );
				
				// The structure is a root element with pdf=create, then REPORT with a name
				// attribute, then children PERIOD, PARAM_1, PARAM_2 and PARAM_3.
				Element oRootElement = new Element( "NOS2_REPORT_REQUEST" );
				oRootElement.setAttribute( "pdf", "create" );
				
				Element oReportElement = new Element( "REPORT" );
				oReportElement.setAttribute( "name", sReportName );
				
				Element oPeriodElement = new Element( "PERIOD" );
				oPeriodElement.setText( sPeriod );
				oReportElement.addContent( oPeriodElement );
				
				Element oParam1Element = new Element( "PARAM_1" );
				oParam1Element.setText( sParams[ 0 ] );
				oReportElement.addContent( oParam1Element );
				
				Element oParam2Element = new Element( "PARAM_2" );
				oParam2Element.setText( sParams[ 1 ] );
				oReportElement.addContent( oParam2Element );
				
				Element oParam3Element = new Element( "PARAM_3" );
				oParam3Element.setText( sParams[ 2 ] );
				oReportElement.addContent( oParam3Element );
				
				// PARAM_4 is added only for the two timing reports, which placed their parameter
				// at index 3.
				if ( sReportName.equalsIgnoreCase( "fpc_x_phases_times" ) || 
					 sReportName.equalsIgnoreCase( "models_times" ) ) {
					Element oParam4Element = new Element( "PARAM_4" );
					oParam4Element.setText( sParams[ 3 ] );
					oReportElement.addContent( oParam4Element );
				}
				
				oRootElement.addContent( oReportElement );
				
				Document oDocument = new Document( oRootElement );
				
				XMLOutputter oXMLOutputter = new XMLOutputter();

				String sXmlOut = oXMLOutputter.outputString( oDocument );
				
				// dichiara ISO-8859-1 nell'intestazione dell'xml
				sXmlOut = sXmlOut.replace( "encoding=\"UTF-8\"", "encoding=\"ISO-8859-1\"" );
				
				m_oLogger.LogDebug( "--------------------" );
				m_oLogger.LogDebug( sXmlOut );
				m_oLogger.LogDebug( "--------------------" );
				
				Writer oWriter = null;
            
				try {
                
					oWriter = new BufferedWriter( new FileWriter( oRequestFile ) );
					oWriter.write( sXmlOut );
					oWriter.flush();
				} catch( Exception ex ) {
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "ERROR: ", ex );                
					else
						ex.printStackTrace();
                		
					// Text starting with ERROR tells run to mail this message in place of a
					// report. The caller's check on the prefix ignores case.
					sFilename = "ERROR: " + ex.getMessage();
				}
            	finally 
            	{	
            		try {
            			oWriter.close();
            			oWriter = null;
            		} catch( Throwable t ) {
            			if ( m_oLogger != null )
            				m_oLogger.LogThrown( "Error during oOutputWriter.close() ", t );
            			else
            				t.printStackTrace();
            		}
            	}
				  
			} catch( Exception e ) {
            
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR: ", e );
				else
					e.printStackTrace();
                	
				sFilename = "ERROR: " + e.getMessage();
			}
		else
			sFilename = null;
		
		// A successful name becomes DOTMATRIX_PDF_DIR/pdf/reports/name.pdf.
		if ( sFilename != null && !sFilename.toLowerCase().startsWith( "error" ) )
			sFilename = sDotMatrixPdfFolder + File.separator + sFilename + ".pdf";
    	
		// For report_made, the csv_file_activities property value is returned in place of the PDF
		// path, even after an error.
		if ( sReportName.equalsIgnoreCase( "report_made" ) ) {
			if ( sFilename != null )
				return m_oSqlProperties.getProperty( "csv_file_activities" );	
			else
				return null;	
		}
		else
			return sFilename;
	}
	
	/*
	 * genera l'xml con la query per ottenere i dati dal driver
	 */
	private boolean createDriverRequest( String sWorkstationId, String sReport ) {
		// Writes a FPW_READ_REQUEST file named after the workstation and the current milliseconds
		// into the input folder. It returns false if building or writing the file throws.
		String sFilename = sWorkstationId + "_" + System.currentTimeMillis()  + ".xml";
		String sInputFolder = m_oConfiguration.getInFolder();
		
		boolean isCreationOk = true;
	     
        try {
            File oRequestFile = new File( sInputFolder, sFilename );
            
            Element oRootElement = new Element( "FPW_READ_REQUEST" );
            Element oQueryElement = new Element( "QUERY" );
            // workstations_driver_report maps to workstation_job_times; every other name passed
            // here maps to workstation_job_items_times.
            oQueryElement.setAttribute( "name",  sReport.equalsIgnoreCase( "workstations_driver_report" ) ?
            		                             "workstation_job_times" : "workstation_job_items_times" );
            Element oParamElement = new Element( "PARAM" );
            oParamElement.setText( sWorkstationId );          
            oQueryElement.addContent( oParamElement );
            
            oRootElement.addContent( oQueryElement );
            
            Document oDocument = new Document( oRootElement );
            
			XMLOutputter oXMLOutputter = new XMLOutputter();
	        String sXmlOut = oXMLOutputter.outputString( oDocument );
	        
	        // dichiara ISO-8859-1 nell'intestazione dell'xml
	        sXmlOut = sXmlOut.replace( "encoding=\"UTF-8\"", "encoding=\"ISO-8859-1\"" );
	        
	        Writer oWriter = null;
	            
			try {
				oWriter = new BufferedWriter( new FileWriter( oRequestFile ) );
				oWriter.write( sXmlOut );               
				oWriter.flush();
			} catch( Exception ex ) {
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR: ", ex );                
				else
					ex.printStackTrace();
	                
				isCreationOk = false; 
			}
	        finally {	
	            try {
	            	oWriter.close();
	            	oWriter = null;
            	} catch( Throwable t ) {
            		if ( m_oLogger != null )
            			m_oLogger.LogThrown( "Error during oOutputWriter.close() ", t );
            		else
            			t.printStackTrace();
            	}
            }
			  
		} catch( Exception e ) {
	            
			if ( m_oLogger != null )
				m_oLogger.LogThrown( "ERROR: ", e );
			else
				e.printStackTrace();
	                
			isCreationOk = false; 
		}
		return isCreationOk;
	}
	
	/*
	 * genera l'xml con la query per ottenere i dati dal driver
	 */
	private boolean createJobsDriverRequest( String sReport ) {
		// The file name prefix, jobs_ or job_items_, follows the report name. Any name other than
		// jobs_driver_report is treated as the items variant.
		String sFilename = "";
		if ( sReport.equalsIgnoreCase( "jobs_driver_report" ) )
			sFilename = "jobs_" + System.currentTimeMillis()  + ".xml";
		else
			sFilename = "job_items_" + System.currentTimeMillis()  + ".xml";
		String sInputFolder = m_oConfiguration.getInFolder();
		
		boolean isCreationOk = true;
	     
        try {
            File oRequestFile = new File( sInputFolder, sFilename );
            
            Element oRootElement = new Element( "FPW_READ_REQUEST" );
            Element oQueryElement = new Element( "QUERY" );
            // The query has no PARAM child, so the request covers all jobs.
            if ( sReport.equalsIgnoreCase( "jobs_driver_report" ) )
            	oQueryElement.setAttribute( "name", "all_jobs_times" );
            else
            	oQueryElement.setAttribute( "name", "all_jobs_items_times" );
            
            oRootElement.addContent( oQueryElement );
            
            Document oDocument = new Document( oRootElement );
            
			XMLOutputter oXMLOutputter = new XMLOutputter();
	        String sXmlOut = oXMLOutputter.outputString( oDocument );
	        
	        // dichiara ISO-8859-1 nell'intestazione dell'xml
	        sXmlOut = sXmlOut.replace( "encoding=\"UTF-8\"", "encoding=\"ISO-8859-1\"" );
	        
	        m_oLogger.LogDebug( "--------------------" );
			m_oLogger.LogDebug( sXmlOut );
			m_oLogger.LogDebug( "--------------------" );
				
	        Writer oWriter = null;
	            
			try {
				oWriter = new BufferedWriter( new FileWriter( oRequestFile ) );
				oWriter.write( sXmlOut );               
				oWriter.flush();
			} catch( Exception ex ) {
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR: ", ex );                
				else
					ex.printStackTrace();
	                
				isCreationOk = false; 
			}
	        finally {	
	            try {
	            	oWriter.close();
	            	oWriter = null;
            	} catch( Throwable t ) {
            		if ( m_oLogger != null )
            			m_oLogger.LogThrown( "Error during oOutputWriter.close() ", t );
            		else
            			t.printStackTrace();
            	}
            }
			  
		} catch( Exception e ) {
	            
			if ( m_oLogger != null )
				m_oLogger.LogThrown( "ERROR: ", e );
			else
				e.printStackTrace();
	                
			isCreationOk = false; 
		}
		return isCreationOk;
	}
	
	/*
	 * invio mail con l'eventuale allegato
	 */
	private boolean sendMail( String sFilename, String sRecipients, String sText, String sSubject ) {
		
		// retval is never set to false, so the result is true in every path. Send failures are
		// only logged.
		boolean retval = true;
		
		// ** invio la mail
		try {
			
			Properties oEmailProperties = new Properties();
			// The sender comes from the mail configuration. To takes the raw recipients column as
			// it is stored.
			oEmailProperties.setProperty( "from", m_oNOS2MailConfiguration.getMailFrom() );
			oEmailProperties.setProperty( "to", sRecipients );
			oEmailProperties.setProperty( "subject", sSubject );
			oEmailProperties.setProperty( "text", sText );
			// The attachment property is set only for a non-empty file name. That is why run
			// passes the empty string or null for a mail with no attachment.
			if ( sFilename != null && !sFilename.equals( "" ) )
			oEmailProperties.setProperty( "attachment", sFilename );
			oEmailProperties.setProperty( "mail.smtp.auth", m_oNOS2MailConfiguration.getAuthentication() );
			// Credentials are set on the shared MailManager before each send, so the values from
			// the current configuration are used.
			m_oMailManager.setSmtpUser( m_oNOS2MailConfiguration.getUser() );
			m_oMailManager.setSmtpPassword( m_oNOS2MailConfiguration.getPassword() );
			
			if ( m_oLogger != null )
				m_oLogger.LogInfo( "Sending "+ sFilename + " to " + sRecipients );  
			
			m_oMailManager.send ( oEmailProperties );
		
		} catch( Exception e ) {
	                
			if ( m_oLogger != null )
				m_oLogger.LogThrown( "ERROR in sending mail ", e );
			else
				e.printStackTrace();
		}	    
		
	  return retval;  
	}
}
