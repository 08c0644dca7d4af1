/*
 * Stores workstation state-change messages in the database and raises alarms and warning mails
 * from them. The constructor loads a language resource bundle, falling back to "it" when no
 * language is configured; the bundle supplies the warning mail text. handleMachineEventMsg reads
 * the message, looks up the machine description and the user, and may drop a not_operator event.
 * It then writes the elapsed time onto the previous event row and inserts the new state. Alarm
 * states go to saveAlarm, and a WARNING for a known user can trigger sendMail. Each message
 * borrows one connection, which is returned in the finally block.
 */
package com.torbevex.nos2.core.event;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.MessageFormat;
import java.util.Properties;

/*****************************************************
 *
 *   Insert DataBase Workstation Event
 *
 *****************************************************/
public class MachineEventHandler extends MessageHandlerBase {
	
	/**
	 * Mail sender used by sendMail, which sets the SMTP credentials on it before every send.
	 */
	private MailManager m_oMailManager;
	private NOS2MailConfiguration m_oNOS2MailConfiguration;
	/**
	 * Stays null if building the bundle throws. The warning-mail branch then fails inside its own
	 * try, and the error is only logged.
	 */
	private Nos2Bundle m_oResourceBundle = null;
	private String m_sLang;
	
	public MachineEventHandler( DatabaseManager oDatabaseManager, Logger oLogger, MailManager oMailManager )
	{
		super( "MachineHandler", oDatabaseManager, oLogger );
		
		m_oMailManager = oMailManager;
		
		// The mail configuration is taken once here and read again at send time for the flags,
		// recipients and credentials.
		m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance();
		m_sLang = m_oNOS2MailConfiguration.getLang();
		
		try
		{
			if( m_sLang != null )
			{
				m_oResourceBundle = new Nos2Bundle(m_sLang, "neuralRB");
			} else {
				m_sLang = "it";
				m_oResourceBundle = new Nos2Bundle(m_sLang, "neuralRB");
			}
		}
		catch ( Exception e ) {
			if(m_oLogger != null) {
				m_oLogger.LogThrown( "ERROR in get resourceBoundle ", e );
			}else {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns true when the event was stored or deliberately skipped (a repeated working state, or
	 * not_operator after access_granted). Returns false when no connection is available or any
	 * step throws.
	 */
	public boolean handleMachineEventMsg( Properties oMessage )
	{
		boolean isHandled = false;
		String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				String sUser = oMessage.getProperty("USER", "");
				String sUserType = oMessage.getProperty("USER_TYPE", "");
				String sIbutton = (String)oMessage.get("IBUTTON");
				String sPhaseId = (String)oMessage.get("PHASE_ID");

				String sMachineId = (String)oMessage.get("MACHINE_ID");
				String sType = (String)oMessage.get("TYPE");
				String sState = (String)oMessage.get("STATE");
				// TIME must be a decimal string of epoch milliseconds. If it is missing or not
				// numeric, this throws and the message is reported as unhandled.
				long lTime = new Long((String)oMessage.get("TIME")).longValue();

				// The same instant is split into a date, which keys the "last event" lookups to
				// one day, and a time column.
				Date oEventDate = new Date ( lTime );
				Time oEventTime = new Time ( lTime );

				String sUserName = null;
				String sUserId = null;
				String sMachineDescription = null;
				
				// Get machine description.
				sMachineDescription = getMachine( sMachineId );
				// A found description loses its last two characters, e.g. "PRESS-01" is stored as
				// "PRESS-". A missing description becomes empty.
				if (sMachineDescription == null)
					sMachineDescription = "";
				else
					sMachineDescription = sMachineDescription.substring(0, sMachineDescription.length() - 2);

				// Get user Id and name.
				String[] sUserArray = null;
				
				// An iButton identifier, when present and non-empty, takes priority over the USER
				// and USER_TYPE pair.
				if(sIbutton != null && !sIbutton.equalsIgnoreCase("") ) 
					sUserArray = getUser(sIbutton,"IBUTTON");
				else
					sUserArray = getUser(sUser, sUserType);

				// getUser must yield at least two entries. Otherwise sUserId stays null, the later
				// string comparisons on it throw into the catch, and the message is reported as
				// unhandled.
				if(sUserArray != null && sUserArray.length > 1 ) {
					sUserId = sUserArray[0];
					sUserName = sUserArray[1];
				}

				// This flag gates both the duration update of the previous row and the insert of
				// the new row.
				boolean isNewState = true;

				// Special handling in some conditions for not_operator.
				if( sState.equalsIgnoreCase("not_operator") && 
					!sUserId.equalsIgnoreCase("unknown") )
				{
					String sLastState = "";

					// Looks up this user's latest event on this machine for the event's date. Only
					// the first returned row is read.
					sSqlQuery = m_oSqlProperties.getProperty("get_last_user_workstation_event");

					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sMachineId );
					oPreparedStatement.setDate( 2, oEventDate );
					oPreparedStatement.setString( 3, sUserId );
					oResultSet = oPreparedStatement.executeQuery();

					if( oResultSet.next() )
					{
						sLastState = oResultSet.getString( "event_type");
					}

					// A not_operator right after this user's access_granted is dropped, yet
					// counted as handled.
					if ( sLastState.equalsIgnoreCase("access_granted") ) // Avoid not_operator event if using a badge.
					{
						isNewState = false;
						isHandled = true;
					}
				}

				if(isNewState)
				{
					// Get last workstation event.
					sSqlQuery = m_oSqlProperties.getProperty("get_last_event");

					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sMachineId );
					oPreparedStatement.setDate( 2, oEventDate );
					oResultSet = oPreparedStatement.executeQuery();

					if( oResultSet.next() )
					{
						long lEventId = oResultSet.getLong( "ID");
						long lLastTimestamp = oResultSet.getLong( "timestamp");
						// Worked example: the previous timestamp is 1000 and TIME is 61000, so
						// 60000 ms is written onto the previous row.
						long lEventDuration = lTime - lLastTimestamp;
						String sLastState = oResultSet.getString( "state" );

						// Discard new state message if same as last.
						if( sState.equalsIgnoreCase("working") &&
							sLastState.equalsIgnoreCase("working") )
						{
							isNewState = false;
							isHandled = true;
						}
						else
						{
							// Update duration of last event.
							sSqlQuery = m_oSqlProperties.getProperty("update_last_event");

							// The previous row is given its duration only when a new state
							// follows, so the latest row for a machine carries no duration yet.
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setLong( 1, lEventDuration );
							oPreparedStatement.setLong( 2, lEventId );
							oPreparedStatement.execute();
						}
					}
				}

				if(isNewState){
					// Insert new workstation state.
					sSqlQuery = m_oSqlProperties.getProperty("insert_workstation_event");

					// The parameter order must match the placeholders of the
					// insert_workstation_event query.
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setLong( 1, lTime );
					oPreparedStatement.setDate( 2, oEventDate );
					oPreparedStatement.setTime( 3, oEventTime );
					oPreparedStatement.setString( 4, sState );
					oPreparedStatement.setString( 5, sUserId );
					oPreparedStatement.setString( 6, sUserName );
					oPreparedStatement.setString( 7, sMachineId );
					oPreparedStatement.setString( 8, sMachineDescription );
					oPreparedStatement.execute();

					// Save alarm if state is ALARM or FAULT or WARNING.
					if( sState.equalsIgnoreCase("ALARM") || 
						sState.equalsIgnoreCase("FAULT") ||
						sState.equalsIgnoreCase("WARNING") )
					{
						if(m_oLogger != null)
							m_oLogger.LogDebug("Save alarm for workstation='" + sMachineDescription + "'; machine state='" + sState + "'" );

						saveAlarm("ALARM_" + sState, lTime, oEventDate, oEventTime, sMachineId, sUserId );

						/** Send a warning mail for a known user if warnings are enabled **/

						if(sState.equalsIgnoreCase("WARNING") 
								&& !sUserId.equalsIgnoreCase("unknown") 
								&& !sUserId.equals("")) {

							boolean isSendWarnings = m_oNOS2MailConfiguration.isSendWarnings();

							if(isSendWarnings) {

								// A failure while formatting or sending is logged here and does
								// not change the handled result.
								try
								{
									// The message pattern receives the description, date and time
									// as arguments 0–2. The subject pattern receives only the
									// description.
									MessageFormat oMessageFormatter = new MessageFormat( m_oResourceBundle.get("warning_message.pattern") );
									String[] sMessageParams = new String[ 3 ];
									sMessageParams[ 0 ] = sMachineDescription;
									sMessageParams[ 1 ] = oEventDate.toString();
									sMessageParams[ 2 ] = oEventTime.toString();	

									MessageFormat oMessageFormatterSubject = new MessageFormat( m_oResourceBundle.get("warning_subject.pattern") );
									String[] sMessageParams2 = new String[ 1 ];
									sMessageParams2[ 0 ] = sMachineDescription;

									sendMail(m_oNOS2MailConfiguration.getErrorsRecipients(), oMessageFormatter.format( sMessageParams ), oMessageFormatterSubject.format( sMessageParams2 ));

								}catch (Exception e) {
									if(m_oLogger != null)
										m_oLogger.LogThrown("ERROR: ", e);
									else
										e.printStackTrace();
								}
							}

						}
					}

					// Unknown User alarm
					if( sUserId.equalsIgnoreCase("unknown") && !sState.equalsIgnoreCase("NOT_OPERATOR"))
					{
						if(m_oLogger != null)
							m_oLogger.LogDebug("Save unknown user alarm for workstation='" + sMachineDescription + "'; machine state='" + sState + "'" );

						saveAlarm("ALARM_OP_UNKNOWN_" + sState, lTime, oEventDate, oEventTime, sMachineId, "" );
					}

					isHandled = true;
					if(m_oLogger != null)
						m_oLogger.LogInfo("Workstation_event saved successfully");
				}

			}
			catch( Exception e )
			{
				// Statements executed before the failure are not undone in this method.
				isHandled = false;

				if(m_oLogger != null)
					m_oLogger.LogThrown("Error in saving message ", e);
				else
					e.printStackTrace();
			} finally {

				try {
					// The statement, result set and connection are each released in their own try,
					// so a failure in one does not stop the others.
					if( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch ( Exception ex ) {
					if(m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", ex);
					} else {
						ex.printStackTrace();
					}
				}
				
				try {
					if( oResultSet != null ) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch ( Exception ex ) {
					if(m_oLogger != null) {
						m_oLogger.LogThrown("Error during oResultSet.close ", ex);
					} else {
						ex.printStackTrace();
					}
				}
				
				try {
					m_oDatabaseManager.closeConnection( oConnection );
				} catch ( Exception ex ) {
					if(m_oLogger != null) {
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", ex);
					} else {
						ex.printStackTrace();
					}
				}				
			}
		}
		
		return isHandled;
	}
	
	/**
	 * Builds the mail properties from the configuration and hands them to the mail manager.
	 * Returns false after logging any failure; the caller ignores the result.
	 */
	private boolean sendMail(String sRecipients, String sText, String sSubject)
	{
		boolean isDone = true;
		
		try
		{
			// Prepare e-mail properties.
			Properties oEmailProperties = new Properties();
			oEmailProperties.setProperty( "from", m_oNOS2MailConfiguration.getMailFrom() );
			oEmailProperties.setProperty( "to", sRecipients );
			oEmailProperties.setProperty( "bcc", m_oNOS2MailConfiguration.getBccErrorsRecipients() );
			oEmailProperties.setProperty( "subject", sSubject );
			oEmailProperties.setProperty( "text", sText );
			// The SMTP authentication flag comes from configuration and is passed through as a
			// mail property.
			oEmailProperties.setProperty( "mail.smtp.auth", m_oNOS2MailConfiguration.getAuthentication() );

				
			// Credentials are set on the mail manager just before sending, so it holds the
			// configuration's current values.
			m_oMailManager.setSmtpUser( m_oNOS2MailConfiguration.getUser() );
			m_oMailManager.setSmtpPassword( m_oNOS2MailConfiguration.getPassword() );

			// Send email.
			if(m_oLogger != null)
				m_oLogger.LogInfo("Sending Mail to " + sRecipients);

			m_oMailManager.send( oEmailProperties );			
		}
		catch( Exception e )
		{
			if(m_oLogger != null)
				m_oLogger.LogThrown("ERROR in sending mail", e);
			else
				e.printStackTrace();
			
			isDone = false;
		}

		return isDone;
	}
}
