/*
 * Runs as a timer job for one scheduled entry, chosen by id: it reads that entry's next send time
 * from the database and moves it forward until it is no more than a minute old. If the time falls
 * within one minute of now, it stores the following send time, builds an attendance message from
 * today's presence list and mails it to the entry's recipients. It then puts a new copy of itself
 * on the same Timer for the computed time. Each run gets a fresh instance, so the id, frequency,
 * mode and shared managers pass from one run to the next only through the constructor arguments.
 */
package com.torbevex.nos2.scheduler;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance runs once on the shared Timer and schedules its own successor, so the chain goes
 * on only while runs reach that rescheduling step.
 */
public class TimeMarkerSchedulerTask extends TimerTask{

	private Logger 					m_oLogger;
	private CoreQueryProperties 	m_oSqlProperties;
	private Nos2Bundle 			m_oResourceBundle;
	private NOS2MailConfiguration	m_oNOS2MailConfiguration;
	private NOS2Configuration  	m_oConfiguration; 
	private DatabaseManager 		m_oDatabaseManager;
	private MailManager 				m_oMailManager;	
	/**
	 * Bound as the single parameter of the select query and the last parameter of the update, and
	 * passed on to every successor task.
	 */
	private String					m_sScheduledID;
	/**
	 * The list and index are used here only to write the "Timer i of n" debug line.
	 */
	private List					m_oTimerList;
	private int                             m_iTimerIndex;
	/**
	 * Minutes between sends in summary mode, used both for the catch-up step and, multiplied by
	 * 60000, for the next stored time.
	 */
	private int						m_iSendingFrequence;
	/**
	 * Chooses the step between runs: one day when true, otherwise the sending frequency in
	 * minutes.
	 */
	private boolean 				m_isSingleMail;
	private String 				m_sLang; 
	private String				    m_sDotMatrixReportFolder;
	private String					m_sDotMatrixPdfFolder;	
	private SimpleDateFormat		m_oFormatDay;
	private SimpleDateFormat		m_oFormatMonth;
	/**
	 * Format for the stored next_scheduling value; it is also used to cut the scheduled time down
	 * to whole seconds.
	 */
	private SimpleDateFormat		m_oExtendDateFormat;
	private Timer					m_oTimer;
	
	/**
	 * Called from outside for the first run and by run() for every later one, always with the same
	 * collaborators.
	 */
	public TimeMarkerSchedulerTask( String sID, DatabaseManager oDatabaseManager,
									MailManager oMailManager, 
									Logger oLogger,
									Timer oTimer, 
									int iSendingFrequence,
									boolean isSingleMail, List oTimerList, int iTimerIndex )
	{
		// oggetto logger per scrivere sui log
		m_oLogger = oLogger;		
		// instanza dell'oggetto di configurazione
		m_oConfiguration = NOS2Configuration.getInstance();
		// instanza dell'oggetto di configurazione
		m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance();
		
		// definisco il database manager
		m_oDatabaseManager = oDatabaseManager;
		
		// mailManager
		m_oMailManager = oMailManager;
		
				// il mio id
		m_sScheduledID = sID;
		
		// invio della mail singola oppure
		// una mail di riepilogo statistiche		
		m_isSingleMail = isSingleMail;
		
		// frequenza di invio di statistiche
		m_iSendingFrequence = iSendingFrequence;
		
		m_oTimerList = oTimerList;
		m_iTimerIndex = iTimerIndex;
		
		m_oTimer = oTimer;
		
		init();
	}
	
	/**
	 * Must run before run(): it builds the date formats, loads the query properties and resolves
	 * the language used by the message bundle.
	 */
	private void init()
	{
		m_oFormatDay = new SimpleDateFormat("yyyy-MM-dd");					
		m_oFormatMonth = new SimpleDateFormat("yyyyMM");
		m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// property queries
		m_oSqlProperties = CoreQueryProperties.getInstance();		
		// Set to null first so that, if building the bundle throws, the field is left null rather
		// than holding a value from elsewhere.
		m_oResourceBundle = null;
		
		// get the lang.
		// se il campo lang non e' popolato,
		// setto come lingua di base l'italiano
		// it
		m_sLang = m_oNOS2MailConfiguration.getLang();
		
		try
		{	
			// get the neuralRB resource bundle		
			if ( m_sLang != null )
				m_oResourceBundle = new Nos2Bundle(m_sLang, "neuralRB");	
			else {
				// Applied only when the mail configuration gives no language, and kept in m_sLang
				// as well.
				m_sLang = "it";
				m_oResourceBundle = new Nos2Bundle(m_sLang, "neuralRB");
			}
		}
		catch( Exception oEx )
		{
			if ( m_oLogger!=null )
				m_oLogger.LogThrown( "ERROR in get resourceBoundle ", oEx );
			else
				oEx.printStackTrace();			
		}		
		
		m_sDotMatrixReportFolder = m_oConfiguration.getDotMatrixXmlFolder();		
		
		// The path is built by plain string joining from the DOTMATRIX_PDF_DIR environment
		// variable, followed by pdf and reports subfolders.
		m_sDotMatrixPdfFolder =	System.getenv("DOTMATRIX_PDF_DIR") + File.separator + "pdf" + File.separator +"reports";
	}	
	
	/**
	 * Each step has its own catch or finally, so the connection is handed back on every path that
	 * obtained one.
	 */
	@Override
	public void run()
	{
		if ( m_oLogger!=null ){		
			m_oLogger.LogDebug( "running Timer " + m_iTimerIndex + " of " + m_oTimerList.size() );
		}
		
		String 				sSqlQuery = null;		
		PreparedStatement	oPreparedStatement = null;
		ResultSet			oResultSet = null;
		
		// When no connection is returned, the method ends without scheduling a successor, so the
		// chain for this id stops.
		Connection  		oConnection = m_oDatabaseManager.getConnection( );
		
		if( oConnection!=null )
		{			
			try
			{
				sSqlQuery = m_oSqlProperties.getProperty( "select_timemarker_scheduled_by_id" );
				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, m_sScheduledID );
				
				oResultSet = oPreparedStatement.executeQuery( );
				
				while( oResultSet.next() ) {				
					
					// When next_scheduling is missing or empty, today's date is joined with
					// sending_at_time, so 08:30:00 becomes today followed by 08:30:00.
					String sNextScheduling = oResultSet.getString("next_scheduling");
					Time oSendingAtTime = oResultSet.getTime("sending_at_time");
					if( ( oSendingAtTime != null && sNextScheduling == null ) || sNextScheduling.equalsIgnoreCase( "" ) ){
						Calendar c1 = Calendar.getInstance();
                        String dateString = new SimpleDateFormat("yyyy-MM-dd").format(c1.getTime());
                        String hourTime = new SimpleDateFormat("HH:mm:ss").format(oSendingAtTime.getTime());
						sNextScheduling = dateString +" "+ hourTime;						
					}
					
					GregorianCalendar	oCurrentDateForCompare = new GregorianCalendar();
					GregorianCalendar oScheduledDateForCompare = new GregorianCalendar( );
					
					// The kk pattern reads hours from 1 to 24 and matches the date-space-time
					// string built just above.
					java.util.Date oDate = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").parse( sNextScheduling );
					oScheduledDateForCompare.setTime( oDate );
					
					// azzeriamo i millisecondi
					oCurrentDateForCompare.set(Calendar.MILLISECOND,0);
					
					
					String sRecipients = oResultSet.getString("recipients");
					
					// se la schedulazione e' in ritardo di oltre un minuto, la riallineo
					while( oCurrentDateForCompare.getTime().getTime() - oScheduledDateForCompare.getTime().getTime() > 60000 )
					{
						// With a frequency of 15, a stored 08:00 and a current time of 08:40, the
						// loop steps through 08:15 and 08:30 to 08:45; that is five minutes away,
						// so no mail is sent and the successor is set for 08:45.
						if( m_isSingleMail )
							oScheduledDateForCompare.add( Calendar.DATE, 1 );
						else
							oScheduledDateForCompare.add( Calendar.MINUTE, m_iSendingFrequence );
					}
					
					// !!!! ATTENZIONE: minuto -> millisecondi == 60000
					if( Math.abs( oCurrentDateForCompare.getTime().getTime() - oScheduledDateForCompare.getTime().getTime() ) <= 60000 )
					{
						
						// The format and parse round trip keeps only whole seconds, so the added
						// minutes start from an exact second.
						long lTimestamp = m_oExtendDateFormat.parse( m_oExtendDateFormat.format( oScheduledDateForCompare.getTime() ) ).getTime();
						
						PreparedStatement oPreparedStatement2 = null;
						
						try
						{
							sSqlQuery = m_oSqlProperties.getProperty( "update_timemarker_scheduled" );
							oPreparedStatement2 = oConnection.prepareStatement( sSqlQuery );
							
							// Changes oScheduledDateForCompare in place, so the successor
							// scheduled below fires at the next slot rather than at the one just
							// handled; for example 08:45:00 plus 15 minutes gives 09:00:00.
							if( m_isSingleMail )
							{
								oScheduledDateForCompare.add( Calendar.DATE, 1 );
							}
							else
							{
								// add m_iSendingFrequence minutes, in milliseconds
								lTimestamp = lTimestamp + (m_iSendingFrequence*60000);
								
								oScheduledDateForCompare.setTimeInMillis( lTimestamp );
							}
							
							// The parameters are, in order: the next send time as text, a false
							// flag, and this entry's id.
							oPreparedStatement2.setString( 1, m_oExtendDateFormat.format( oScheduledDateForCompare.getTime() ) );									
							oPreparedStatement2.setBoolean( 2, false );
							oPreparedStatement2.setString( 3, m_sScheduledID );
							
							oPreparedStatement2.executeUpdate();
						}
						catch( Exception oEx )
						{
							if ( m_oLogger!=null )
								m_oLogger.LogThrown( "Error: ", oEx );
							else
								oEx.printStackTrace();											
						}
						finally
						{
							
							try
							{
								if( oPreparedStatement2!=null )
									oPreparedStatement2.close();							
								oPreparedStatement2 = null;
							}
							catch( Exception oEx )
							{
								if ( m_oLogger!=null )
									m_oLogger.LogThrown( "Error during oPreparedStatement2.close ", oEx );
								else
									oEx.printStackTrace();			
							}
						}
						
						//////////////////// ATTENDANCE MAIL SENDING ////////////////////////
						String sSubject = m_oResourceBundle.get( "notification.subject.pattern" );
						// The object pattern becomes the message body, with today's date as its
						// only argument.
						MessageFormat oNotificationObjectFormatter = new MessageFormat( m_oResourceBundle.get( "notification.object.pattern" ) );
						SimpleDateFormat oDateFormatter = new SimpleDateFormat("dd-MM-yyyy");
						// Today's date in dd-MM-yyyy form fills placeholder {0} in both the
						// subject and the body patterns.
						String sReportStartingDate = oDateFormatter.format( new GregorianCalendar().getTime() ) ;
						Object[] oMessageParams = { sReportStartingDate };

						String sTmpTimeMarker = null;
						// A device header is added each time device_id differs from the previous
						// row, so each device appears once only when its rows arrive together.
						boolean isDeviceDirt = false;
						
						sSqlQuery = m_oSqlProperties.getProperty( "present_list" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						// Limits the presence list to today's date.
						oPreparedStatement.setDate(1, new java.sql.Date( new java.util.Date().getTime()) );
						oResultSet = oPreparedStatement.executeQuery( );
						while ( oResultSet.next() ) {
							if( sTmpTimeMarker == null ){
								sTmpTimeMarker = oResultSet.getString( "device_id" );
								isDeviceDirt = true;
							}
							else{
								if( !oResultSet.getString( "device_id" ).equalsIgnoreCase( sTmpTimeMarker ) ){
									sTmpTimeMarker = oResultSet.getString( "device_id" );
									isDeviceDirt = true;
								}
							}
							if( isDeviceDirt ){
								sSubject += m_oResourceBundle.get( "notification.timemarker" ) + " " + sTmpTimeMarker  ;
								isDeviceDirt = false;
							}
							
							// Adds one line per person; the group part is added only when the
							// description is non-null and non-empty.
							sSubject +=	m_oResourceBundle.get( "notification.user" ) + " " + 
									oResultSet.getString( "user_name" ) +
									(
										( oResultSet.getString( "description" ) != null && !oResultSet.getString( "description" ).equalsIgnoreCase( "" ) )?
										"     Group: " + oResultSet.getString( "description" ) : 
										""
									);
						}
						// The text built so far is used as a MessageFormat pattern, so any {0} in
						// it is replaced by today's date.
						MessageFormat oNotificationSubjectFormatter = new MessageFormat( sSubject );
						// send the email
						sendMail( sRecipients,
								oNotificationSubjectFormatter.format( oMessageParams ),
								oNotificationObjectFormatter.format( oMessageParams ) );	
					}
					// Runs once for each returned row, whether or not a mail went out; the
					// catch-up loop leaves the time no more than one minute in the past, and Timer
					// runs a past time at once.
					m_oTimer.schedule( new TimeMarkerSchedulerTask( m_sScheduledID, m_oDatabaseManager, m_oMailManager,  m_oLogger, m_oTimer, m_iSendingFrequence, m_isSingleMail, m_oTimerList, m_iTimerIndex ), oScheduledDateForCompare.getTime() );
				}
			
			}
			catch( Exception oEx )
			{
				if ( m_oLogger!=null )
					m_oLogger.LogThrown( "Error in mail sending ", oEx );
				else
					oEx.printStackTrace();						
			}
			finally
			{
				
				// Statement, result set and connection are closed in separate try blocks, so a
				// failure closing one does not stop the others.
				try
				{
					if( oPreparedStatement!=null )
						oPreparedStatement.close();
					oPreparedStatement = null;				
				}
				catch( Exception oEx )
				{
					if ( m_oLogger!=null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oEx );
					else
						oEx.printStackTrace();			
				}
				
				try
				{
					if( oResultSet!=null )
						oResultSet.close();
					oResultSet = null;
				}
				catch( Exception oEx )
				{
					if ( m_oLogger!=null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oEx );
					else
						oEx.printStackTrace();			
				}
				
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oEx )
				{
					if ( m_oLogger!=null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oEx );
					else
						oEx.printStackTrace();			
				}
			}
		}
	}
	
    /**
     * Puts sender, recipients, subject, text and the SMTP auth setting from the mail configuration
     * into a Properties object, sets the SMTP credentials on the shared MailManager and hands the
     * properties to it. Errors are logged and not rethrown.
     */
    private boolean sendMail( String sRecipients, String sText, String sSubject )
    {
    	boolean retval = true;
        try
        {
            Properties oEmailProperties = new Properties();
            
            oEmailProperties.setProperty( "from",m_oNOS2MailConfiguration.getMailFrom() );
            oEmailProperties.setProperty( "to", sRecipients );
            oEmailProperties.setProperty( "subject", sSubject );
            oEmailProperties.setProperty( "text", sText );
			oEmailProperties.setProperty( "mail.smtp.auth",m_oNOS2MailConfiguration.getAuthentication() );
            
            m_oMailManager.setSmtpUser(m_oNOS2MailConfiguration.getUser());
			m_oMailManager.setSmtpPassword(m_oNOS2MailConfiguration.getPassword());

            if ( m_oLogger!=null )
            	m_oLogger.LogInfo( "Sending attendance mail to " + sRecipients );
            
            m_oMailManager.send( oEmailProperties );
        }
        catch( Exception ei )
        {      
            if ( m_oLogger!=null )
            {
            	m_oLogger.LogThrown( "ERROR in sending mail ", ei );
            }
            else
            	ei.printStackTrace();
        }
        
        // retval is never changed, so the method returns true in every case, and run() does not
        // use the result.
        return retval;
    }
}
