/*
 * Handles one time-clock message for a user. It resolves the user from the IBUTTON token, or from
 * USER and USER_TYPE, collects role bits and checks the device group, then dispatches on the TYPE
 * token to the INFO, IN or OUT reply builder. The IN and OUT builders compare the clocked time
 * with the user's working-time row and with the day's earlier events, then record the raw event
 * and an attendance row, deriving corrected times, delays, overtime and missing time from rules
 * read by name. Each database helper takes its own connection from the DatabaseManager and returns
 * it in its finally block. The user fields, message id and machine id are set at the start of
 * handleRequest and read by every later helper, so the builders depend on being called from it.
 * The reply is a Properties rendered with toString, kept in m_sReply and sent through the JMS
 * datagram at the end of handleRequest.
 */
package com.torbevex.nos2.core.event;

import Key.Ki;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.jms.JMSDatagram;
import com.torbevex.nos2.util.Converters;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * One instance serves one request. Per-request values such as the user, the message id and the
 * reply live in instance fields, so the private helpers take few parameters but rely on
 * handleRequest having filled those fields first.
 */
public class TimeMarkerRequestHandler extends RequestHandlerBase {

	/**
	 * Status codes sent as the STATUS value of every reply. Zero lets the request proceed. The
	 * other codes stop the save and tell the device why: unknown user (also used when no working
	 * time is found for an IN), group not valid, no entry event, or a double entry.
	 */
	private final int m_iOK                    = 0;
	private final int m_iUSER_UNKNOWN          = 1;
	private final int m_iGROUP_NOT_VALID       = 2;
	private final int m_iNO_ENTRY_EVENT        = 3;
	private final int m_iDOUBLE_ENTRY_EVENT	   = 4;

	// set by the handler thread, which the base constructor starts: no initialisers, they would run after it
	private String m_sUserName;
	/**
	 * Echoed back as MESSAGEID in every reply. A missing MESSAGEID token makes
	 * Properties.setProperty throw a NullPointerException, so the request is then logged as an
	 * error and no reply is built.
	 */
	private String m_sMessageId;
	private String m_sUserLang;
	private int m_iFlagsValue;
	/**
	 * Stays null until a reply string is built. handleRequest sends only a non-null value, so a
	 * failed builder or an unmatched TYPE results in no message to the device.
	 */
	private String m_sReply;
	/**
	 * Read from MACHINE_ID and used twice: for the device-group check and as the last column of
	 * the inserted time-marker event.
	 */
	private String m_sMachineId;

	/**
	 * Role bits OR-ed into m_iFlagsValue and sent in hex as the fourth field of USER. For example,
	 * a user with closing_phase and ceboss gets 0x01 | 0x04 = 5, sent as "5". With no roles the
	 * field is "0".
	 */
	private final int m_iCLOSING_PHASE         = 0x01;
	private final int m_iNC_TREATMENT          = 0x02;
	private final int m_iCEBOSS                = 0x04;

	public TimeMarkerRequestHandler( DatabaseManager oDatabaseManager, JMSDatagram oJMSDatagram, String sRequest, Ki oKeyManager, Logger oLogger )
	{
		super( "TimeMarkerHandler", oDatabaseManager, oJMSDatagram, sRequest, oKeyManager, oLogger );
	}

	/**
	 * Drives the whole request. It reads the tokens, resolves the user, checks access, and either
	 * builds an error reply directly or calls one reply builder. It then returns its connection
	 * and finally sends m_sReply if one exists.
	 */
	@Override
	public void handleRequest()
	{
		// Only chooses which log line is written at the end. It has no effect on whether the reply
		// is sent.
		boolean   isResultReplyOk    = false;
		String    sSqlQuery          = null;
		Connection oConnection       = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet         = null;

		// If no connection is available, none of the processing runs and m_sReply stays null, so
		// nothing is sent.
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				int  iStatus                 = m_iOK;

				m_sMachineId = ( String )m_oMsgTokensProperties.get( "MACHINE_ID" );

				String sUser              	 = ( String )m_oMsgTokensProperties.get( "USER" );
				String sUserType             = ( String )m_oMsgTokensProperties.get( "USER_TYPE" );
				m_sMessageId                 = ( String )m_oMsgTokensProperties.get( "MESSAGEID" );
				// TIME is milliseconds since the epoch, as the later uses with new Date show. A
				// missing or non-numeric value throws NumberFormatException here, which the outer
				// catch logs, and no reply follows.
				long lTime                   = new Long(( String )m_oMsgTokensProperties.get( "TIME" )).longValue();
				String sType                 = ( String )m_oMsgTokensProperties.get( "TYPE" );

				
				// The default "" means an absent IBUTTON token falls through to the USER and
				// USER_TYPE lookup. When the token is present it takes precedence over those two.
				String sIbutton              = m_oMsgTokensProperties.getProperty( "IBUTTON", "" );

				String[] sUserArray = null;
				
				if( ( sIbutton != null ) && ( !sIbutton.equalsIgnoreCase( "" ) ) )
				{
					sUserArray = getUser( sIbutton, "IBUTTON" );
				}
				else
				{
					sUserArray = getUser( sUser, sUserType );
				}
				
				// The lookup result carries the id, the name and the language at indexes 0, 1 and
				// 2. These three fields then appear in the USER value of every reply.
				if( ( sUserArray != null ) && ( sUserArray.length > 1 ) )
				{
					m_sUserId                = sUserArray[ 0 ];
					m_sUserName              = sUserArray[ 1 ];
					m_sUserLang              = sUserArray[ 2 ];
				}

				// The literal id "unknown" marks a failed lookup. In that case role flags stay 0
				// and the device-group check is skipped, so the reply carries status 1.
				if( m_sUserId.equalsIgnoreCase( "unknown" ) )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogWarning( "Access denied for unknown user" );
					}

					iStatus = m_iUSER_UNKNOWN;
				}
				else
				{
					//check user roles
					if( hasRole( m_sUserId, "closing_phase" ) )
					{
						// Each role found sets its own bit. Repeated calls in one request would
						// not change the value further, because OR with the same bit is
						// idempotent.
						m_iFlagsValue |= m_iCLOSING_PHASE;
					}

					if( hasRole( m_sUserId, "nc_treatment" ) )
					{
						m_iFlagsValue |= m_iNC_TREATMENT;
					}

					if( hasRole( m_sUserId, "ceboss" ) )
					{
						m_iFlagsValue |= m_iCEBOSS;
					}

					//check user group/device
					iStatus = checkUserDeviceGroup( "timemarker", m_sUserId, m_sMachineId );
				}

				// Only an OK status reaches the builders, and TYPE is matched ignoring case. Any
				// other TYPE leaves m_sReply null and isResultReplyOk false, so only the error log
				// line is written.
				if( iStatus == m_iOK )
				{
					//reply to the INFO message
					if( sType.equalsIgnoreCase( "INFO" ) )
					{
						isResultReplyOk = replyINFO();
					}
					//reply to the IN message
					else if( sType.equalsIgnoreCase( "IN" ) )
					{
						isResultReplyOk = replyIN();
					}
					//reply to the OUT message
					else if( sType.equalsIgnoreCase( "OUT" ) )
					{
						isResultReplyOk = replyOUT();
					}
				}
				else
				{
					// Error reply for a failed user or device check: STATUS holds the code,
					// COMMAND is REPLY and MESSAGEID is echoed. No time-marker event or attendance
					// is saved on this path.
					Properties oReplyProperties = new Properties();

					if( m_sUserId != null )
					{
						// USER format is id|name|language|hexflags. For example, id u1, name N,
						// language en and flags 5 give "u1|N|en|5".
						oReplyProperties.setProperty( "USER", m_sUserId + "|" + m_sUserName + "|" + m_sUserLang + "|" + Integer.toHexString( m_iFlagsValue ) );
					}

					oReplyProperties.setProperty( "STATUS", String.valueOf( iStatus ) );
					oReplyProperties.setProperty( "COMMAND", "REPLY" );
					oReplyProperties.setProperty( "MESSAGEID", m_sMessageId );

					// Properties.toString yields the Hashtable form {KEY=value, ...} in hash
					// order, not insertion order. The receiver therefore has to look keys up by
					// name.
					m_sReply = oReplyProperties.toString();

					if( m_oLogger != null )
					{
						m_oLogger.LogInfo( "REPLY MESSAGE : " + m_sReply );
					}
				}

				if( isResultReplyOk )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogInfo( "message handled successfully" );
					}
				}
				else
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogInfo( "Some error occured in handling time marker message" );
					}
				}
			}
			catch( Exception oException )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error in saving message ", oException );
				}
				else
				{
					oException.printStackTrace();
				}
			}
			finally
			{
				// Each resource is closed in its own try, so a failing close cannot stop the
				// connection from being returned. Here the statement and result set are only ever
				// null, so just the connection step does work.
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
					}

					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
					}

					oResultSet = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					// The connection goes back to the DatabaseManager before the reply is sent, so
					// sending never holds a database connection.
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}
			}
		}

		//if any, send reply message directly to device queue
		if( ( m_sReply != null ) && ( m_oJMSDatagram != null ) )
		{
			// m_sReply was set either by the error branch above or by whichever builder ran.
			// Sending happens even when the surrounding try caught an exception after the reply
			// was built.
			m_oJMSDatagram.send( m_sReply, 1000 );
		}
	}

	/**
	 * Reply to the INFO message.
	 * 
	 * @return boolean value.
	 */
	private boolean replyINFO()
	{
		// Builds a reply listing the user's time-marker events as returned by
		// select_timemarker_events_3. It writes no data. It returns true only once the reply
		// string is stored in m_sReply.
		if( m_oLogger != null )
		{
			m_oLogger.LogInfo( "INFO REQUEST..." );
		}

		boolean   isValid            = false;
		int       iStatus            = m_iOK;
		Properties oReplyProperties  = new Properties();
		SimpleDateFormat oSimpleDateFormat;
		// Day-month-two-digit-year then hours:minutes. Seconds are dropped from the listed events.
		oSimpleDateFormat            = new SimpleDateFormat( "dd-MM-yy HH:mm" );
		String    sSqlQuery          = null;
		Connection oConnection       = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet         = null;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				//get timemarker events of the day
				sSqlQuery = m_oSqlProperties.getProperty( "select_timemarker_events_3" );
				// This query is bound with the user id only. Each row it returns becomes one INFO
				// entry, in the order the query returns them.
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, m_sUserId );
				oResultSet = oPreparedStatement.executeQuery();

				int iCount = 0;
				while( oResultSet.next() )
				{
					// The timestamp column is read as epoch milliseconds, matching the value
					// saveTimeMarkerEvent stores as its first parameter.
					Date oEventDate = new Date( oResultSet.getLong( "timestamp" ) );
					String sTime              = oSimpleDateFormat.format( oEventDate );
					String sType              = oResultSet.getString( "event_type" );
					// Zero-pads the counter to at least two digits, so keys read INFO00, INFO01
					// ... INFO09, INFO10. From 100 the key has three digits, for example INFO100.
					String sNumEvent          = ( ( ( String.valueOf( iCount ) ).length() == 1 ) ? "0" : "" ) + String.valueOf( iCount );
					// Each entry is "event_type|formatted time", for example "IN|" followed by the
					// day and clock time of that event.
					oReplyProperties.setProperty( "INFO" + sNumEvent, sType + "|" + sTime );
					iCount++;
				}

				if( m_sUserId != null )
				{
					oReplyProperties.setProperty( "USER", m_sUserId + "|" + m_sUserName + "|" + m_sUserLang + "|" + Integer.toHexString( m_iFlagsValue ) );
				}

				// STATUS is always 0 in this reply. A database failure instead leaves m_sReply
				// unset and returns false.
				oReplyProperties.setProperty( "STATUS", String.valueOf( iStatus ) );
				oReplyProperties.setProperty( "COMMAND", "REPLY" );
				oReplyProperties.setProperty( "MESSAGEID", m_sMessageId );

				m_sReply = oReplyProperties.toString();

				if( m_oLogger != null )
				{
					m_oLogger.LogInfo( "Reply message: " + m_sReply );
				}

				// Reached only after m_sReply is set. Any exception before this point keeps
				// isValid false and leaves no reply to send.
				isValid = true;
			}
			catch( Exception oException )
			{
				isValid = false;

				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error in saving message ", oException );
				}
				else
				{
					oException.printStackTrace();
				}
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
					}

					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
					}

					oResultSet = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}
			}
		}

		return isValid;
	}

	/**
	 * Reply to the IN message
	 * 
	 * @return boolean value.
	 */
	private boolean replyIN()
	{
		// Handles a clock-in. It loads the user's working time for the event date, inspects the
		// day's earlier events, and corrects the entry time for tolerance, lunch and rounding
		// rules. Then it saves the raw event plus a new attendance row holding raw and corrected
		// entry and the morning or afternoon delay.
		if( m_oLogger != null )
		{
			m_oLogger.LogInfo( "IN REQUEST..." );
		}

		boolean   isValid            = false;
		String    sSqlQuery          = null;
		Connection oConnection       = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet         = null;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				int  iStatus                 = m_iOK;
				boolean isDoubleIn           = false;
				boolean isError              = false;
				boolean isFirstIn            = false;
				// Read again from the tokens because handleRequest keeps the timestamp in a local
				// variable.
				long lTime                   = new Long(( String )m_oMsgTokensProperties.get( "TIME" )).longValue();

				SimpleDateFormat oSimpleDateFormat, oFormatter;
				// Format used for the TIME value sent back to the device.
				oSimpleDateFormat            = new SimpleDateFormat( "yyyy-MM-dd HH:mm" );
				oFormatter                   = new SimpleDateFormat( "HH:mm:ss" );

				//formatting

				Date oEventDate              = new Date( lTime );
				String sTimeFormat           = null;
				// Keeps only the clock time of the event, for example 08:47:23 on any day.
				sTimeFormat                  = oFormatter.format( oEventDate );
				// Parsing the HH:mm:ss string back gives a Time on the epoch day. Its millisecond
				// value is therefore comparable with the start, end and lunch Time values read
				// from the working-time row.
				Time oEventTime              = new Time( oFormatter.parse( sTimeFormat ).getTime() );
				// A separate copy is needed because the corrected time is moved and rounded below.
				// The raw oEventTime must stay unchanged for the attendance row.
				Time oCorrectedEventTime     = ( Time )oEventTime.clone();

				String sWorkingTimeId        = null;
				Time oStartTime              = null;
				Time sEndTime                = null;
				Time oLunchBreakStartTime    = null;
				Time oLunchBreakDuration     = null;
				Time oLunchBreakEndTime      = null;

				long lDelay1                 = 0;
				long lDelay2                 = 0;

				//get user working time
				sSqlQuery                    = m_oSqlProperties.getProperty( "select_user_working_time" );
				// The user id is bound first, then the event date three times. If several rows
				// match, the loop leaves the values of the last row.
				oPreparedStatement           = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, m_sUserId );
				oPreparedStatement.setDate( 2, oEventDate );
				oPreparedStatement.setDate( 3, oEventDate );
				oPreparedStatement.setDate( 4, oEventDate );
				oResultSet                   = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					sWorkingTimeId           = oResultSet.getString( "id" );
					oStartTime               = oResultSet.getTime( "start_time" );
					sEndTime                 = oResultSet.getTime( "end_time" );
					oLunchBreakDuration      = oResultSet.getTime( "lunch_break_duration" );
					oLunchBreakStartTime     = oResultSet.getTime( "lunch_break_start_time" );

					if( ( oLunchBreakDuration != null ) && ( oLunchBreakStartTime != null ) )
					{
						// Lunch end is start plus the hours and minutes of the duration; the
						// duration's seconds are ignored. For example, lunch starting 12:30 with
						// duration 01:00 ends at 13:30.
						oLunchBreakEndTime   = new Time( oLunchBreakStartTime.getTime() + ( ( oLunchBreakDuration.getHours() * 3600000 ) + ( oLunchBreakDuration.getMinutes() * 60000 ) ) );
					}
				}

				// With no working-time row there is nothing to measure the entry against, so
				// status 1 is set and the save step is skipped.
				if( sWorkingTimeId == null )
				{
					iStatus                  = m_iUSER_UNKNOWN;
					isError                  = true;
				}

				if( !isError )
				{
					//get timemarker events of the day
					sSqlQuery                = m_oSqlProperties.getProperty( "select_timemarker_events" );
					// Unlike the working-time query, this one takes the date first and the user id
					// second. The order must match select_timemarker_events.
					oPreparedStatement       = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setDate( 1, oEventDate );
					oPreparedStatement.setString( 2, m_sUserId );
					oResultSet               = oPreparedStatement.executeQuery();

					Time oPrecEventTime      = null;

					// After the loop, oPrecEventTime holds the time of the last row returned, and
					// isDoubleIn is true if any row of the day is an IN.
					while( oResultSet.next() )
					{
						String sEventType    = oResultSet.getString( "event_type" );
						oPrecEventTime       = oResultSet.getTime( "event_time" );

						if( sEventType.equalsIgnoreCase( "IN" ) )
						{
							isDoubleIn       = true;
						}
					}

					// No earlier event today means this is the first entry. Only the first entry
					// is eligible for the before-start correction and, when a lunch break exists,
					// for the morning delay.
					if( oPrecEventTime == null )
					{
						isFirstIn            = true;
					}
					else if( isDoubleIn )
					{
						// With a lunch break, a second IN counts as a forgotten OUT when it
						// straddles lunch start or the end time. For example, previous event
						// 08:00, lunch 12:30, new IN 13:35: since 08:00 < 12:30 < 13:35, an OUT is
						// inserted, and since 13:35 is before the end time, it is placed at 12:30.
						if( oLunchBreakStartTime != null )
						{
							if( ( ( oPrecEventTime.getTime() < oLunchBreakStartTime.getTime() ) 
								&& ( oEventTime.getTime() > oLunchBreakStartTime.getTime() ) )
								||
								( ( oPrecEventTime.getTime() < sEndTime.getTime() ) 
									&& ( oEventTime.getTime() > sEndTime.getTime() ) ) )
							{
								String sAutomaticInsert = "true";
								// The rule defaults to "true" when no rule row exists, so the
								// automatic OUT is the default behaviour.
								sAutomaticInsert = getRule( "automatic_insert", "true" );
								if( sAutomaticInsert.equalsIgnoreCase("true") )
								{
									if( m_oLogger != null )
									{
										m_oLogger.LogInfo( "OUT EVENT AUTOMATIC INSERT" );
									}
									if( oEventTime.getTime() < sEndTime.getTime() )
									{
										// The returned reply values are ignored here. The call
										// only serves to close the open attendance row before the
										// new IN row is inserted.
										saveOUTAttendance( sWorkingTimeId, oEventDate, oLunchBreakStartTime );
									}
									else
									{
										saveOUTAttendance( sWorkingTimeId, oEventDate, sEndTime );
									}
								}
							}
							else
							{
								// A second IN that does not straddle lunch start or the end time
								// is rejected with status 4, and nothing is saved.
								iStatus = m_iDOUBLE_ENTRY_EVENT;
							}
						}
						else
						{
							// Without a lunch break, a second IN is rejected only before the end
							// time. An IN after the end time passes with status 0.
							if( oEventTime.getTime() < sEndTime.getTime() )
							{
								iStatus = m_iDOUBLE_ENTRY_EVENT;
							}
						}
					}
					
					//calculate delays

					int iCorrectedMinutes		 = 0;
					// Rules are stored as strings. A non-numeric rounding or delay_tolerance value
					// throws NumberFormatException, which the catch below logs, and no reply is
					// built.
					int iRounding                = Integer.parseInt( getRule( "rounding", "0" ) );
					int iDelayTolerance          = Integer.parseInt( getRule( "delay_tolerance", "0" ) );
					String sOvertimeLunchBreak   = getRule( "overtime_lunch_break", "false" );
					String sOvertimeBeforeStart  = getRule( "overtime_before_start", "false" );

					// An entry before the start time is moved to the start time only when it is
					// the first of the day and overtime before start is disallowed. For example,
					// start 08:00 with IN 07:40 is recorded as 08:00 with no delay.
					if( oEventTime.getTime() - oStartTime.getTime() < 0 )
					{
						if( isFirstIn && sOvertimeBeforeStart.equalsIgnoreCase( "false" ) )
						{
							//no overtime before working time start
							oCorrectedEventTime = ( Time )oStartTime.clone();
						}
					}
					else
					{
						if( oLunchBreakStartTime != null )
						{
							// The first entry before lunch start is a morning delay. The tolerance
							// in minutes is subtracted and seconds cleared, and the delay is
							// measured from start. For example, start 08:00, IN 08:12:40,
							// tolerance 5 gives 08:07:00 and lDelay1 = 420000 ms.
							if( isFirstIn && oEventTime.getTime() - oLunchBreakStartTime.getTime() < 0 )
							{
								if( m_oLogger != null )
								{
									m_oLogger.LogInfo( "MORNING DELAY" );
								}
								oCorrectedEventTime = new Time( oEventTime.getTime() - ( iDelayTolerance * 60000 ) );
								oCorrectedEventTime.setSeconds( 0 );
								lDelay1 = oCorrectedEventTime.getTime() - oStartTime.getTime();
							}
							else if( oEventTime.getTime() - oLunchBreakStartTime.getTime() > 0
								&& oEventTime.getTime() - oLunchBreakEndTime.getTime() <= 0 )
							{
								// The entry is moved forward only when overtime during lunch is
								// disallowed. For example, lunch 12:30 to 13:30 with IN 13:10
								// records 13:30. When allowed, the raw time is kept.
								if( sOvertimeLunchBreak.equalsIgnoreCase( "false" ) )
								{
									//entry is moved forward to the end of lunch break
									oCorrectedEventTime = oLunchBreakEndTime;
								}
							}
							else if( oEventTime.getTime() - oLunchBreakEndTime.getTime() > 0 )
							{
								if( m_oLogger != null )
								{
									m_oLogger.LogInfo( "AFTERNOON DELAY" );
								}
								// An entry after lunch end is an afternoon delay, measured from
								// lunch end after subtracting the tolerance. For example, lunch
								// end 13:30, IN 13:50:10, tolerance 5 gives 13:45:00 and lDelay2 =
								// 900000 ms. This holds whether or not the entry is the first.
								oCorrectedEventTime = new Time( oEventTime.getTime() - ( iDelayTolerance * 60000 ) );
								oCorrectedEventTime.setSeconds( 0 );
								lDelay2 = oCorrectedEventTime.getTime() - oLunchBreakEndTime.getTime();
							}
						}
						else
						{
							if( m_oLogger != null )
							{
								m_oLogger.LogInfo( "MORNING DELAY" );
							}
							// Without a lunch break, any entry at or after start is treated as a
							// morning delay, first of the day or not.
							oCorrectedEventTime = new Time( oEventTime.getTime() - ( iDelayTolerance * 60000 ) );
							oCorrectedEventTime.setSeconds( 0 );
							lDelay1 = oCorrectedEventTime.getTime() - oStartTime.getTime();
						}
					}

					if( iRounding != 0 )
					{
						GregorianCalendar oGregorianCalendar;
						oGregorianCalendar = new GregorianCalendar();
						oGregorianCalendar.setTime( new Date( oCorrectedEventTime.getTime() ) );
						// Rounds the minutes up to the next multiple of the rule, leaving exact
						// multiples alone. For example, with rounding 15, minute 07 becomes 15.
						// Minute 50 becomes 60, which setMinutes carries into the next hour, so
						// 08:50 becomes 09:00.
						if( oGregorianCalendar.get( Calendar.MINUTE ) % iRounding != 0 )
						{	
							iCorrectedMinutes  = oGregorianCalendar.get( Calendar.MINUTE ) + ( iRounding - ( oGregorianCalendar.get( Calendar.MINUTE ) % iRounding ) );
						}
						else
						{
							iCorrectedMinutes  = oGregorianCalendar.get( Calendar.MINUTE );
						}
						oCorrectedEventTime.setMinutes( iCorrectedMinutes );
						oCorrectedEventTime.setSeconds( 0 );
						if( m_oLogger != null )
						{
							m_oLogger.LogInfo( "CORRECTED EVENT_TIME == " + oCorrectedEventTime ); 
						}	        
					}				
				}
				else
				{
					// Reached only when no working time was found, which already set status 1. The
					// flags are set again so that the save step below stays skipped.
					iStatus                  = m_iUSER_UNKNOWN;
					isError                  = true;
				}

				Properties oReplyProperties  = new Properties();

				oReplyProperties.setProperty( "STATUS", String.valueOf( iStatus ) );
				oReplyProperties.setProperty( "COMMAND", "REPLY" );
				oReplyProperties.setProperty( "MESSAGEID", m_sMessageId );

				// The USER value is added only when an id exists, in the same
				// id|name|language|hexflags form as the error reply.
				if( m_sUserId != null )
				{
					oReplyProperties.setProperty( "USER", m_sUserId + "|" + m_sUserName + "|" + m_sUserLang + "|" + Integer.toHexString( m_iFlagsValue ) );
				}

				// Saving happens only for status 0. A rejected double entry still gets a reply,
				// with STATUS set and no TIME value.
				if( !isError && iStatus == m_iOK )
				{
					
					oReplyProperties.setProperty( "TIME", oSimpleDateFormat.format( new Date( oCorrectedEventTime.getTime() ) ) );

					//save time_marker_event
					if( !saveTimeMarkerEvent( lTime, "IN" ) )
					{
						// Throwing here skips the assignment of m_sReply, so the device receives
						// no reply for this clock-in.
						throw new Exception( "time marker event not saved" );
					}


					// The raw entry time and the corrected entry time are stored side by side,
					// together with the two delays computed above. Both delays are 0 when their
					// branch did not run.
					if( !saveINAttendance( oEventDate, oEventTime, oCorrectedEventTime, lDelay1, lDelay2) )
					{
						throw new Exception( "attendance not saved" );
					}
				}

				m_sReply = oReplyProperties.toString();

				if( m_oLogger != null )
				{
					m_oLogger.LogInfo( "Reply message: " + m_sReply );
				}

				isValid = true;
			}
			catch( Exception oException )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error in saving message ", oException );
				}
				else
				{
					oException.printStackTrace();
				}
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
					}

					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
					}

					oResultSet = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}
			}
		}

		return isValid;
	}

	/**
	 * Reply to the OUT message
	 * 
	 * @return boolean value.
	 */
	private boolean replyOUT()
	{
		// Handles a clock-out. It validates the OUT against the day's events, possibly inserting a
		// missing IN, then saves the raw event and closes the user's open activity. It then closes
		// the open attendance row, copying the break offsets, the corrected exit time and the
		// overtime total into the reply.
		if( m_oLogger != null )
		{
			m_oLogger.LogInfo( "OUT REQUEST..." );
		}

		boolean   isValid            = false;
		String    sSqlQuery          = null;
		Connection oConnection       = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet         = null;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				int  iStatus                 = m_iOK;

				boolean isDoubleOut          = false;
				boolean isError              = false;

				long lTime                   = new Long(( String )m_oMsgTokensProperties.get( "TIME" )).longValue();
				Date oEventDate              = new Date( lTime );
				SimpleDateFormat oSimpleDateFormat, oFormatter;
				oSimpleDateFormat            = new SimpleDateFormat( "yyyy-MM-dd HH:mm" );
				oFormatter                   = new SimpleDateFormat( "HH:mm:ss" );
				String sTimeFormat           = null;
				sTimeFormat                  = oFormatter.format( oEventDate );
				// Same reduction to clock time as in replyIN, so the comparisons with working-time
				// columns use values on the same day.
				Time oEventTime              = new Time( oFormatter.parse( sTimeFormat ).getTime() );

				GregorianCalendar oGregorianCalendar = new GregorianCalendar();
				oGregorianCalendar.setTimeInMillis( lTime );

				//workaround for not having the SUNDAY = 0
				int iDayOfWeek               = oGregorianCalendar.get( Calendar.DAY_OF_WEEK );

				// Maps Calendar's SUNDAY=1..SATURDAY=7 to Monday=1..Sunday=7. Monday's 2 becomes
				// 1, and Sunday's 1 becomes 0, which is replaced by 7.
				if( --iDayOfWeek == 0 )
				{
					iDayOfWeek = 7;
				}

				String sWorkingTimeId        = null;
				Time oStartTime              = null;
				Time sEndTime                = null;
				Time oLunchBreakStartTime    = null;
				Time oLunchBreakDuration     = null;
				Time oLunchBreakEndTime      = null;

				//get user working time
				sSqlQuery                    = m_oSqlProperties.getProperty( "select_user_working_time" );
				// Same parameter order as in replyIN: user id, then the event date three times.
				// The last matching row supplies the values.
				oPreparedStatement           = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, m_sUserId );
				oPreparedStatement.setDate( 2, oEventDate );
				oPreparedStatement.setDate( 3, oEventDate );
				oPreparedStatement.setDate( 4, oEventDate );
				oResultSet                   = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					sWorkingTimeId           = oResultSet.getString( "id" );
					oStartTime               = oResultSet.getTime( "start_time" );
					sEndTime                 = oResultSet.getTime( "end_time" );
					oLunchBreakDuration      = oResultSet.getTime( "lunch_break_duration" );
					oLunchBreakStartTime     = oResultSet.getTime( "lunch_break_start_time" );

					if( ( oLunchBreakDuration != null ) && ( oLunchBreakStartTime != null ) )
					{
						oLunchBreakEndTime   = new Time( oLunchBreakStartTime.getTime() + ( ( oLunchBreakDuration.getHours() * 3600000 ) + ( oLunchBreakDuration.getMinutes() * 60000 ) ) );	
					}
				}

				// Without a working-time row only isError is set, and iStatus stays 0. The reply
				// is then built with STATUS 0 and no TIME, and nothing is saved.
				if( sWorkingTimeId == null )
				{
					isError                  = true;
				}

				if( !isError )
				{
					//get timemarker events of the day
					sSqlQuery                = m_oSqlProperties.getProperty( "select_timemarker_events" );
					oPreparedStatement       = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setDate( 1, oEventDate );
					oPreparedStatement.setString( 2, m_sUserId );
					oResultSet               = oPreparedStatement.executeQuery();

					Time oPrecEventTime      = null;

					// After the loop, oPrecEventTime holds the last row's time, and isDoubleOut is
					// true if any row of the day is not an IN.
					while( oResultSet.next() )
					{
						String sEventType    = oResultSet.getString( "event_type" );
						oPrecEventTime       = oResultSet.getTime( "event_time" );

						if( !sEventType.equalsIgnoreCase( "IN" ) )
						{
							isDoubleOut      = true;
						}
					}

					if( oPrecEventTime == null )
					{
						// An OUT with no earlier event today is rejected with status 3 if no lunch
						// break exists or the OUT comes before lunch start. Otherwise the missing
						// morning entry may be inserted.
						if( ( oLunchBreakStartTime == null ) || ( oEventTime.getTime() < oLunchBreakStartTime.getTime() ) )
						{
							iStatus = m_iNO_ENTRY_EVENT;
						}
						else
						{
							String sAutomaticInsert = getRule( "automatic_insert", "true" );

							if( m_oLogger != null )
							{
									m_oLogger.LogDebug( "AUTOMATIC INSERT!!!" );
							}

							if( sAutomaticInsert.equalsIgnoreCase("true" ) )
							{
								// The inserted IN uses the start time as both raw and corrected
								// entry, with zero delays. For example, start 08:00, lunch 12:30,
								// OUT 17:05 with no IN inserts an IN at 08:00, and the OUT then
								// closes it.
								saveINAttendance( oEventDate, oStartTime, oStartTime, 0, 0 );
							}
						}
					}

					else if( isDoubleOut )
					{
						if( m_oLogger != null )
						{
							m_oLogger.LogDebug( "DOUBLE OUT!!!" );
						}
						if( oLunchBreakStartTime != null )
						{
							// With a lunch break, a second OUT is accepted when the previous event
							// was before lunch end and this one is at or after the end time. The
							// afternoon IN is then assumed at lunch end. For example, previous OUT
							// 12:30, lunch end 13:30, end 17:00, OUT 17:10 inserts an IN at 13:30.
							if( ( oPrecEventTime.getTime() < oLunchBreakEndTime.getTime() )
								&& ( oEventTime.getTime() >= sEndTime.getTime() ) )
							{
								String sAutomaticInsert = getRule( "automatic_insert", "true" );
								if( m_oLogger != null )
								{
									m_oLogger.LogDebug( "AUTOMATIC INSERT!!!" );
								}
								if( sAutomaticInsert.equalsIgnoreCase("true" ) )
								{
									saveINAttendance( oEventDate, oLunchBreakEndTime, oLunchBreakEndTime, 0, 0 );
								}
							}
							else 
							{
								// Any other second OUT with a lunch break is rejected with status
								// 4.
								iStatus = m_iDOUBLE_ENTRY_EVENT;
							}
						}
						else
						{
							// Without a lunch break, a second OUT is rejected only after the end
							// time. An earlier second OUT passes with status 0.
							if( oEventTime.getTime() > sEndTime.getTime() )
							{
								iStatus = m_iDOUBLE_ENTRY_EVENT;
							}
						}
					}
				}

				Properties oReplyProperties  = new Properties();

				oReplyProperties.setProperty( "STATUS", String.valueOf( iStatus ) );
				oReplyProperties.setProperty( "COMMAND", "REPLY" );
				oReplyProperties.setProperty( "MESSAGEID", m_sMessageId );

				if( m_sUserId != null )
				{
					oReplyProperties.setProperty( "USER", m_sUserId + "|" + m_sUserName + "|" + m_sUserLang + "|" + Integer.toHexString( m_iFlagsValue ) );
				}

				// Saving runs only without a lookup error and for a status other than 3 or 4,
				// which in practice means status 0.
				if( !isError && iStatus != m_iDOUBLE_ENTRY_EVENT && iStatus != m_iNO_ENTRY_EVENT )
				{
					//save time_marker_event
					if( !saveTimeMarkerEvent( lTime, "OUT" ) )
					{
						throw new Exception( "time marker event not saved" );
					}

					// The open activity is closed between saving the event and closing the
					// attendance row. It adds END, and possibly other keys filled by
					// getOpenActivity, to this same reply.
					closeOpenActivity( oReplyProperties, lTime, oEventDate, oEventTime );

					//save attendance
					Properties oResultProperties = saveOUTAttendance( sWorkingTimeId, oEventDate, oEventTime );

					if( oResultProperties != null )
					{
						// P1, P2 and PD are copied only when non-empty, so the device sees them
						// only for working times that define the short breaks.
						if( ( oResultProperties.getProperty( "P1" ) != null ) && ( !oResultProperties.getProperty( "P1" ).equals( "" ) ) )
						{
							oReplyProperties.setProperty( "P1", oResultProperties.getProperty( "P1" ) );
						}

						if( ( oResultProperties.getProperty( "P2" ) != null ) && ( !oResultProperties.getProperty( "P2" ).equals( "" ) ) )
						{
							oReplyProperties.setProperty( "P2", oResultProperties.getProperty( "P2" ) );
						}

						if( ( oResultProperties.getProperty( "PD" ) != null ) && ( !oResultProperties.getProperty( "PD" ).equals( "" ) ) )
						{
							oReplyProperties.setProperty( "PD", oResultProperties.getProperty( "PD" ) );
						}

						// TIME and EXTRA are copied unconditionally and may be "" if
						// saveOUTAttendance failed before filling them.
						oReplyProperties.setProperty( "TIME", oResultProperties.getProperty( "TIME" ) );
						oReplyProperties.setProperty( "EXTRA", oResultProperties.getProperty( "EXTRA" ) );
					}
				}

				m_sReply = oReplyProperties.toString();

				if( m_oLogger != null )
				{
					m_oLogger.LogInfo( "Reply message: " + m_sReply );
				}

				isValid = true;
			}
			catch( Exception oException )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error in saving message ", oException );
				}
				else
				{
					oException.printStackTrace();
				}
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
					}

					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
					}

					oResultSet = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}
			}
		}

		return isValid;
	}

	/**
	 * Save timemarker event in the DB.
	 * 
	 * @param lTime The event timestamp
	 * @param sEventType The event type: IN/OUT.
	 * @return boolean value.
	 */

	private boolean saveTimeMarkerEvent( long lTime, String sEventType )
	{
		boolean isValid              = false;
		String    sSqlQuery          = null;
		Connection oConnection       = null;
		PreparedStatement oPreparedStatement = null;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// The same timestamp is bound three ways: as raw milliseconds, as a date and as a
				// time. INFO later reads the raw value back from the timestamp column.
				Date oEventDate              = new Date( lTime );
				Time oEventTime              = new Time( lTime );

				sSqlQuery                    = m_oSqlProperties.getProperty( "insert_timemarker_event" );
				oPreparedStatement           = oConnection.prepareStatement( sSqlQuery );
				// The seven parameters are, in order: milliseconds, date, time, event type, user
				// id, user name and machine id. insert_timemarker_event must expect exactly this
				// order.
				oPreparedStatement.setLong( 1, lTime );
				oPreparedStatement.setDate( 2, oEventDate );
				oPreparedStatement.setTime( 3, oEventTime );
				oPreparedStatement.setString( 4, sEventType );
				oPreparedStatement.setString( 5, m_sUserId );
				oPreparedStatement.setString( 6, m_sUserName );
				oPreparedStatement.setString( 7, m_sMachineId );
				oPreparedStatement.execute();

				isValid                      = true;

				if( m_oLogger != null )
				{
					m_oLogger.LogInfo( "TimeMarker event saved successfully" );
				}
			}
			catch( Exception oException )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error in saving Time_marker event message ", oException );
				}
				else
				{
					oException.printStackTrace();
				}

				// A failed insert returns false. replyIN and replyOUT turn that into an exception,
				// so no reply is sent.
				isValid = false;
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
					}

					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}
			}
		}

		return isValid;
	}

	/**
	 * Save IN attendance in the DB.
	 * 
	 * @param oEventDate The event date.
	 * @param oTimeFrom The entry time.
	 * @param oCorrectedTimeFrom The corrected entry time.
	 * @param lDelay1 The morning delay.
	 * @param lDelay2 The afternoon delay.
	 * @return boolean value.
	 */
	private boolean saveINAttendance( Date oEventDate, Time oTimeFrom, Time oCorrectedTimeFrom, long lDelay1, long lDelay2 )
	{
		if( m_oLogger != null )
		{
			m_oLogger.LogDebug( "Setting IN attendance......" );
		}

		boolean   isValid            = false;

		String    sSqlQuery          = null;
		Connection oConnection       = null;
		PreparedStatement oPreparedStatement = null;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				//inserting new attendance
				sSqlQuery                    = m_oSqlProperties.getProperty( "insert_attendance" );
				// The parameter order must match insert_attendance: user id, name, date, raw
				// entry, raw exit, corrected entry, corrected exit, a value fixed at 0, then the
				// two delays.
				oPreparedStatement           = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, m_sUserId );
				oPreparedStatement.setString( 2, m_sUserName );
				oPreparedStatement.setDate( 3, oEventDate );
				oPreparedStatement.setTime( 4, oTimeFrom );
				// Both exit times are left null here. update_attendance in saveOUTAttendance later
				// fills them for this row.
				oPreparedStatement.setTime( 5, null );
				oPreparedStatement.setTime( 6, oCorrectedTimeFrom );
				oPreparedStatement.setTime( 7, null );
				oPreparedStatement.setLong( 8, 0 );
				oPreparedStatement.setLong( 9, lDelay1 );
				oPreparedStatement.setLong( 10,lDelay2 );
				oPreparedStatement.execute();

				// The callers in replyOUT and in replyIN's auto-insert paths ignore the false
				// returned on failure. Only the normal IN path checks it.
				isValid                      = true;

				if( m_oLogger != null )
				{
					m_oLogger.LogInfo( "New attendance saved successfully" );
				}
			}
			catch( Exception oException )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error in saving attendance", oException );
				}
				else
				{
					oException.printStackTrace();
				}
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
					}

					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}
			}
		}

		return isValid;
	}

	/**
	 * Saving OUT attendance in the DB
	 * 
	 * @param sWorkingTimeId
	 * @param oEventDate 
	 * @param oTimeTo
	 * @return Properties
	 */

	private Properties saveOUTAttendance( String sWorkingTimeId, Date oEventDate, Time oTimeTo )
	{
		// Closes the day's open attendance row for an OUT. It computes duration, overtime for the
		// interval, the running overtime total and missing time, according to where entry and exit
		// fall relative to start, lunch and end. The returned Properties carries the values the
		// caller copies into the reply.
		if( m_oLogger != null )
		{
			m_oLogger.LogDebug( "setting OUT attendance...." );
		}

		Properties oReplyProperties  = new Properties();
		// Every key is preset to "" so the caller can always read it. After a failure before any
		// row is processed, the keys stay empty.
		oReplyProperties.setProperty( "P1", "" );
		oReplyProperties.setProperty( "P2", "" );
		oReplyProperties.setProperty( "PD", "" );
		oReplyProperties.setProperty( "TIME", "" );
		oReplyProperties.setProperty( "EXTRA", "" );

		String    sSqlQuery          = null;
		Connection oConnection       = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet         = null;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				SimpleDateFormat oSimpleDateFormat;
				oSimpleDateFormat            = new SimpleDateFormat( "yyyy-MM-dd HH:mm" );

				// The corrected exit starts as the raw exit with seconds cleared, for example
				// 17:04:37 becomes 17:04:00. Branches below may move it further.
				Time oCorrectedTimeTo        = ( Time )oTimeTo.clone();
				oCorrectedTimeTo.setSeconds( 0 );

				// Stays 0 when select_attendance finds no row. That triggers the "no attendance"
				// reply below, where EXTRA is "0" and nothing is updated.
				int iAttendanceId = 0;
				long iDuration = 0;
				String sExtra = "";

				//retrieving unclosed attendance
				sSqlQuery                    = m_oSqlProperties.getProperty( "select_attendance" );
				// Bound with the event date first and the user id second. Each row read supplies
				// the attendance id and its raw and corrected entry times.
				oPreparedStatement           = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setDate( 1, oEventDate );
				oPreparedStatement.setString( 2, m_sUserId );
				oResultSet                   = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					iAttendanceId            = oResultSet.getInt( "id" );
					Time oTimeFrom                = oResultSet.getTime( "time_from" );
					Time oCorrectedTimeFrom       = oResultSet.getTime( "corrected_time_from" );

					Time oStartTime              = null;
					Time oEndTime                = null;
					Time oLunchBreakStartTime    = null;
					Time oLunchBreakDuration     = null;
					Time oLunchBreakEndTime      = null;
					Time oMorningBreakStartTime  = null;
					Time oAfternoonBreakStartTime = null;
					Time oMorningAndAfternoonBreakDuration = null;

					long lLunchBreakDurationTime = 0;
					long lMorningAndAfternoonBreakDurationTime = 0;
					long lEndOvertime		     = 0;
					long lLunchOvertime			 = 0;
					long lStartOvertime			 = 0;
					long lTotOvertime			 = 0;
					long lIntervalOvertime		 = 0;
					long lMissingTime			 = 0;
					String sP1					 = "";
					String sP2					 = "";
					String sPD					 = "";

					// Rules are read per attendance row. With no rule rows, lunch overtime and
					// overtime summing are off and the overtime unit is 1 ms, which disables
					// truncation.
					String sOvertimeLunchBreak   = getRule( "overtime_lunch_break", "false" );
					String sSumOvertime			 = getRule( "sum_overtime", "false" );
					int iOvertimeRule			 = Integer.parseInt( getRule( "overtime", "0" ) );


					sSqlQuery                    = m_oSqlProperties.getProperty( "select_working_time" );
					// Looks up the working time by the id that replyOUT found for this date, to
					// get start, end, lunch and short-break definitions.
					oPreparedStatement           = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sWorkingTimeId );
					oResultSet                   = oPreparedStatement.executeQuery();

					while( oResultSet.next() )
					{
						oStartTime               = oResultSet.getTime( "start_time" );
						oEndTime                 = oResultSet.getTime( "end_time" );
						oLunchBreakDuration      = oResultSet.getTime( "lunch_break_duration" );
						oLunchBreakStartTime     = oResultSet.getTime( "lunch_break_start_time" );

						if( oLunchBreakDuration != null )
						{
							// The lunch duration is converted to milliseconds from its hours and
							// minutes. For example, 01:00 gives 3600000 and 00:45 gives 2700000.
							lLunchBreakDurationTime = ( oLunchBreakDuration.getHours() * 3600000 ) + ( oLunchBreakDuration.getMinutes() * 60000 );
						}

						if( oLunchBreakStartTime != null )
						{
							// Lunch end is computed only when a lunch start exists. It stays null
							// otherwise, which is why the lunch branches below first test
							// oLunchBreakStartTime.
							oLunchBreakEndTime   = new Time( oLunchBreakStartTime.getTime() + lLunchBreakDurationTime );
						}
						
						oMorningBreakStartTime = oResultSet.getTime( "morning_break_start_time" );
						oAfternoonBreakStartTime = oResultSet.getTime( "afternoon_break_start_time" );
						oMorningAndAfternoonBreakDuration = oResultSet.getTime( "morning_and_afternoon_break_duration" );
						
						if ( oMorningAndAfternoonBreakDuration != null )
						{
							// The short-break duration in milliseconds, for example 00:15 gives
							// 900000. It is subtracted from the duration for each short break that
							// applies.
							lMorningAndAfternoonBreakDurationTime = ( oMorningAndAfternoonBreakDuration.getHours() * 3600000 ) + ( oMorningAndAfternoonBreakDuration.getMinutes() * 60000 );
						}

						if ( oMorningBreakStartTime != null )
						{
							// P1 and P2 are break starts expressed as milliseconds since midnight.
							// For example, 10:00 gives 36000000 and 15:30 gives 55800000. PD is
							// the short-break duration in the same unit.
							sP1 = String.valueOf(( oMorningBreakStartTime.getHours() * 3600000 ) + ( oMorningBreakStartTime.getMinutes() * 60000 ));
						}

						if ( oAfternoonBreakStartTime != null )
						{
							sP2 = String.valueOf(( oAfternoonBreakStartTime.getHours() * 3600000 ) + ( oAfternoonBreakStartTime.getMinutes() * 60000 ));
						}

						if ( oMorningAndAfternoonBreakDuration != null )
						{
							sPD = String.valueOf(lMorningAndAfternoonBreakDurationTime);
						}

						oReplyProperties.setProperty( "P1", sP1 );
						oReplyProperties.setProperty( "P2", sP2 );
						oReplyProperties.setProperty( "PD", sPD );

						//sum the overtime of the previous attendances of the day
						sSqlQuery                    = m_oSqlProperties.getProperty( "select_attendance_prec" );
						// Sums the overtime column of the day's earlier attendance rows into
						// lTotOvertime, the running total that later becomes EXTRA. For example,
						// earlier rows of 30 and 15 minutes give 2700000.
						oPreparedStatement           = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setDate( 1, oEventDate );
						oPreparedStatement.setString( 2, m_sUserId );
						oResultSet                   = oPreparedStatement.executeQuery();
						 
						while( oResultSet.next() )
						{
							long lOvertimePrec       = oResultSet.getLong( "overtime" );

							  lTotOvertime += lOvertimePrec;
						}

						//entry before the lunch break
						if( ( oLunchBreakStartTime != null ) && ( oTimeFrom.getTime() < oLunchBreakStartTime.getTime() ) )
						{
			
							//extra if comes in before work
							if( oCorrectedTimeFrom.getTime() < oStartTime.getTime() )
							{
								// Overtime for an early entry is start minus corrected entry.
								// Unless sum_overtime is true, it is truncated to the overtime
								// unit. For example, start 08:00, entry 07:38, rule 15: 1320000
								// minus 1320000 % 900000 gives 900000, that is 15 minutes.
								lStartOvertime		  = oStartTime.getTime() - oCorrectedTimeFrom.getTime();
								if( sSumOvertime.equalsIgnoreCase( "false" ) )
									lStartOvertime = lStartOvertime - lStartOvertime % overtimeUnit( iOvertimeRule );

							}
							else if( oCorrectedTimeFrom.getTime() > oStartTime.getTime() )
							{
								//missing time?
								lMissingTime        = oCorrectedTimeFrom.getTime() - oStartTime.getTime();
							}
														
							//and exit in the same section
							if( oTimeTo.getTime() <= oLunchBreakStartTime.getTime() )
							{
								// First case: the entry is before lunch and the exit is at or
								// before lunch start. The time between exit and lunch start is
								// added to missing time, for example exit 11:45 with lunch at
								// 12:30 adds 45 minutes.
								if( m_oLogger != null )
								{
									m_oLogger.LogDebug( "first case..." );
								}

								
								if( oTimeTo.getTime() <= oLunchBreakStartTime.getTime() )
								{
									//missing time?
									lMissingTime        = lMissingTime + oLunchBreakStartTime.getTime() - oTimeTo.getTime();
								}
										
								// The duration here uses the raw exit and the corrected entry. For
								// example, 08:00 to 11:45 gives 13500000 ms.
								iDuration = oTimeTo.getTime() - oCorrectedTimeFrom.getTime();
								
								//calculating duration considering disjoint
								if( ( oAfternoonBreakStartTime != null )
									&& ( oTimeTo.getTime() > oAfternoonBreakStartTime.getTime() + lMorningAndAfternoonBreakDurationTime ) )
								{
										// The short break is deducted only when the exit is later
										// than the end of the afternoon break.
										iDuration = iDuration - lMorningAndAfternoonBreakDurationTime;
								}

								lIntervalOvertime	= lStartOvertime;

								// Only early-entry overtime can arise in this case, truncated to
								// the unit. It is not added to lTotOvertime here, so EXTRA reports
								// the earlier rows' total.
								lIntervalOvertime = lIntervalOvertime - lIntervalOvertime % overtimeUnit( iOvertimeRule );
							}
							
							//exit in the lunch break
							else if( oTimeTo.getTime() > oLunchBreakStartTime.getTime()
								&& oTimeTo.getTime() <= oLunchBreakEndTime.getTime() )
							{
									
								if ( m_oLogger != null )
								{
									m_oLogger.LogDebug( "second case..." );
								}
							
								// Second case: the exit falls within lunch. When lunch overtime is
								// disallowed, the corrected exit is pulled back to lunch start,
								// for example exit 12:50 with lunch at 12:30 gives 12:30.
								if( sOvertimeLunchBreak.equalsIgnoreCase( "false" ) )
								{
									//exit is moved back to the start of lunch break
									oCorrectedTimeTo = new Time( oLunchBreakStartTime.getTime() );
								}
								else
								{
									// When lunch overtime is allowed, the time past lunch start
									// counts as overtime. Without summing, the remainder beyond
									// the unit is cut from both the overtime and the exit. For
									// example, exit 12:52:10, lunch 12:30, unit 15 minutes:
									// overtime 1330000 becomes 900000, and the corrected exit
									// becomes 12:45:00.
									lLunchOvertime = ( oTimeTo.getTime() - oLunchBreakStartTime.getTime() );
									if( sSumOvertime.equalsIgnoreCase( "false" ) )
									{	
										long lToRemove = lLunchOvertime % overtimeUnit( iOvertimeRule );
										lLunchOvertime = lLunchOvertime - lToRemove;
										long lNewTimeTo = oTimeTo.getTime() - lToRemove; 
										oCorrectedTimeTo = new Time( lNewTimeTo );
										oCorrectedTimeTo.setSeconds( 0 );
									}
								}

								//ending in the middle of lunch break, duration won't consider possible extra time in lunch break
								iDuration =  oCorrectedTimeTo.getTime() - oCorrectedTimeFrom.getTime() - lMorningAndAfternoonBreakDurationTime;

								//it counts as overtime in any case
								lIntervalOvertime = lStartOvertime + lLunchOvertime;
								// The interval overtime combines early-entry and lunch overtime
								// and is truncated once more, because summed unrounded parts can
								// exceed a unit boundary.
								lIntervalOvertime = lIntervalOvertime - lIntervalOvertime % overtimeUnit( iOvertimeRule );
							}
							else
							{
								if( m_oLogger != null )
								{		
									// Third case: the entry is before lunch and the exit is after
									// lunch end, so the whole lunch lies inside the interval.
									m_oLogger.LogDebug( "third case..." );
								}	

								//extra if leaves after work
								if( oTimeTo.getTime() > oEndTime.getTime() )
								{
									// Overtime for a late exit is exit minus end, truncated like
									// the lunch case. For example, end 17:00, exit 17:20:30, unit
									// 15: 1230000 becomes 900000, and the corrected exit becomes
									// 17:15:00.
									lEndOvertime		  = oTimeTo.getTime() - oEndTime.getTime();
									if( sSumOvertime.equalsIgnoreCase( "false" ) )
									{
										long lToRemove	= lEndOvertime % overtimeUnit( iOvertimeRule );
										lEndOvertime   = lEndOvertime - lToRemove ;
										long lNewTimeTo = oTimeTo.getTime() - lToRemove; 
										oCorrectedTimeTo = new Time( lNewTimeTo );
										oCorrectedTimeTo.setSeconds( 0 );
									}
								}
								else if ( oTimeTo.getTime() < oEndTime.getTime() )
								{
									//missing time
									lMissingTime        = lMissingTime + oEndTime.getTime() - oCorrectedTimeTo.getTime();
								}
								
								// The duration runs from corrected entry to corrected exit. When
								// lunch overtime is disallowed, the full lunch duration is
								// deducted, for example 08:00 to 17:00 with a one-hour lunch gives
								// 28800000.
								iDuration = oCorrectedTimeTo.getTime() - oCorrectedTimeFrom.getTime();
								
								if( sOvertimeLunchBreak.equalsIgnoreCase( "false" ) )
								{
									iDuration -= lLunchBreakDurationTime;
								}
								else
								{	
									//it counts as overtime
									lLunchOvertime = lLunchBreakDurationTime;

									if( sSumOvertime.equalsIgnoreCase( "false" ) )
									{
										lLunchOvertime = lLunchOvertime - ( lLunchOvertime % overtimeUnit( iOvertimeRule ) );
										iDuration = iDuration - ( lLunchOvertime % overtimeUnit( iOvertimeRule ) );
									}
								}
								
								if( oMorningBreakStartTime != null )
								{
									// The morning short break is deducted whenever it is
									// configured. The afternoon one is deducted only if the exit
									// is at or after that break's start plus its duration.
									iDuration = iDuration - lMorningAndAfternoonBreakDurationTime;
										
								}
								
								if( oAfternoonBreakStartTime != null )
								{
									if( oTimeTo.getTime() >= oAfternoonBreakStartTime.getTime() + oMorningAndAfternoonBreakDuration.getTime() )
									{
										iDuration = iDuration - lMorningAndAfternoonBreakDurationTime;
									}	
								}
								

								// All overtime parts of this interval are truncated to the unit
								// and then added to the earlier rows' total.
								lIntervalOvertime	= lStartOvertime + lLunchOvertime + lEndOvertime;
							
								long lToRemove = lIntervalOvertime % overtimeUnit( iOvertimeRule );
								lIntervalOvertime	= lIntervalOvertime - lToRemove;

								lTotOvertime += lIntervalOvertime;
							}
						}

						//entry after the lunch break start
						else if( ( oLunchBreakStartTime != null )
							&& ( oCorrectedTimeFrom.getTime() > oLunchBreakStartTime.getTime() ) )
						{
							// Fourth case: the corrected entry is after lunch start, as with an
							// afternoon entry. Early-entry overtime does not apply, but lunch
							// overtime and missing time from lunch end do.
							if( m_oLogger != null )
							{
								m_oLogger.LogDebug( "fourth case..." );
							}

							//extra if comes during lunch break
							if( oCorrectedTimeFrom.getTime() < oLunchBreakEndTime.getTime() )
							{
								// An entry before lunch end earns the rest of the lunch as
								// overtime. For example, lunch end 13:30 and entry 13:10 give 20
								// minutes, truncated to 15 with a 15-minute unit.
								lLunchOvertime		  = oLunchBreakEndTime.getTime() - oCorrectedTimeFrom.getTime();
								if( sSumOvertime.equalsIgnoreCase( "false" ) )
								{
									lLunchOvertime   = lLunchOvertime - ( lLunchOvertime % overtimeUnit( iOvertimeRule ) );
								}
							}

							if( oCorrectedTimeFrom.getTime() > oLunchBreakEndTime.getTime() )
							{
								//missing time
								lMissingTime        = oCorrectedTimeFrom.getTime() - oLunchBreakEndTime.getTime();
							}

							//extra if leaves after work
							if( oTimeTo.getTime() > oEndTime.getTime() )
							{
								lEndOvertime		  = oTimeTo.getTime() - oEndTime.getTime() ;
								if( sSumOvertime.equalsIgnoreCase( "false" ) )
								{
									long lToRemove	= lEndOvertime % overtimeUnit( iOvertimeRule );
									lEndOvertime   = lEndOvertime - lToRemove ;
									long lNewTimeTo = oTimeTo.getTime() - lToRemove; 
									oCorrectedTimeTo = new Time( lNewTimeTo );
									oCorrectedTimeTo.setSeconds( 0 );
								}
							}
							// Missing time before the end is measured from the corrected exit,
							// which may have been moved only in the late-exit branch above.
							if( oCorrectedTimeTo.getTime() < oEndTime.getTime() )
							{
								//missing time
								lMissingTime        = lMissingTime + oEndTime.getTime() - oCorrectedTimeTo.getTime();
							}

							lIntervalOvertime	= lLunchOvertime + lEndOvertime;

							iDuration =  oCorrectedTimeTo.getTime() - oCorrectedTimeFrom.getTime(); 
														
							if( oAfternoonBreakStartTime != null )
							{
								if( oTimeTo.getTime() >= oAfternoonBreakStartTime.getTime() + oMorningAndAfternoonBreakDuration.getTime() )
								{
									iDuration = iDuration - lMorningAndAfternoonBreakDurationTime;
								}
							}

							lIntervalOvertime	= lLunchOvertime + lEndOvertime;

							lIntervalOvertime	= lIntervalOvertime - lIntervalOvertime % overtimeUnit( iOvertimeRule );
							
							lTotOvertime += lIntervalOvertime;

							// Unlike the third case, the running total itself is truncated again
							// after adding. Unrounded earlier values are therefore cut to the unit
							// here.
							lTotOvertime = lTotOvertime - lTotOvertime % overtimeUnit( iOvertimeRule );

						}
						
						else
						{
							// Fifth case: reached when no lunch break is configured, or when the
							// raw entry is not before lunch start while the corrected entry is not
							// after it.
							if( m_oLogger != null )
							{		
								m_oLogger.LogDebug( "fifth case..." );
							}	

								//extra if comes in before work
								if( oCorrectedTimeFrom.getTime() < oStartTime.getTime() )
								{
									// Early-entry overtime follows the same rule and truncation as
									// in the first branch.
									lStartOvertime		  = oStartTime.getTime() - oCorrectedTimeFrom.getTime();
									if( sSumOvertime.equalsIgnoreCase( "false" ) )
										lStartOvertime = lStartOvertime - lStartOvertime % overtimeUnit( iOvertimeRule );

								}
								else if( oCorrectedTimeFrom.getTime() > oStartTime.getTime() )
								{
									//missing time
									lMissingTime        = oCorrectedTimeFrom.getTime() - oStartTime.getTime();
								}

								//extra after work ended
								if( oTimeTo.getTime() > oEndTime.getTime() )
								{
									// Late-exit overtime and the corrected exit follow the same
									// truncation as the third case.
									lEndOvertime		  = oTimeTo.getTime() - oEndTime.getTime();
									if( sSumOvertime.equalsIgnoreCase( "false" ) )
									{
										long lToRemove	= lEndOvertime % overtimeUnit( iOvertimeRule );
										lEndOvertime   = lEndOvertime - lToRemove ;
										long lNewTimeTo = oTimeTo.getTime() - lToRemove; 
										oCorrectedTimeTo = new Time( lNewTimeTo );
										oCorrectedTimeTo.setSeconds( 0 );
									}
								}
								if( oCorrectedTimeTo.getTime() < oEndTime.getTime() )
								{
									//missing time
									lMissingTime        = lMissingTime + oEndTime.getTime() - oCorrectedTimeTo.getTime();
								}
								
								// The duration here is taken from the raw exit time, then reduced
								// by the short breaks that apply.
								iDuration = ( oTimeTo.getTime() - oCorrectedTimeFrom.getTime() );
								
								if( oMorningBreakStartTime != null )
									iDuration -= lMorningAndAfternoonBreakDurationTime;
									
								if( oAfternoonBreakStartTime != null )
								{
								if( oTimeTo.getTime() >= oAfternoonBreakStartTime.getTime() + oMorningAndAfternoonBreakDuration.getTime() )
								{
									iDuration = iDuration - lMorningAndAfternoonBreakDurationTime;
								}
								}
								
								// Early-entry and late-exit overtime are combined, truncated,
								// added to the running total, and the total is truncated again.
								lIntervalOvertime	= lStartOvertime + lEndOvertime;
							
								lIntervalOvertime = lIntervalOvertime - lIntervalOvertime % overtimeUnit( iOvertimeRule );

								lTotOvertime += lIntervalOvertime;

								lTotOvertime = lTotOvertime - lTotOvertime % overtimeUnit( iOvertimeRule );
						}

						// Negative values are clamped to 0 before storing. For example, an exit
						// earlier than the corrected entry gives a zero duration rather than a
						// negative one.
						if ( iDuration < 0 )
						{
							iDuration = 0;
						}

						
						if ( lIntervalOvertime < 0 )
						{
							lIntervalOvertime = 0;
						}

						if ( lTotOvertime < 0 )
						{
							lTotOvertime = 0;
						}
						
						// EXTRA carries the day's running overtime total, which includes earlier
						// rows where the case adds them. It is formatted by Converters from
						// milliseconds.
						sExtra = ( new Converters() ).getFormattedTime( new Long( lTotOvertime ) );
						
						//updating attendance
						//now for every logout updating it
						sSqlQuery                    = m_oSqlProperties.getProperty( "update_attendance" );
						// The six parameters must match update_attendance: raw exit, corrected
						// exit, duration, interval overtime, missing time and the attendance id.
						// These fill the exit columns that saveINAttendance left null.
						oPreparedStatement           = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setTime( 1, oTimeTo );
						oPreparedStatement.setTime( 2, oCorrectedTimeTo );
						oPreparedStatement.setLong( 3, iDuration );
						oPreparedStatement.setLong( 4, lIntervalOvertime );
						oPreparedStatement.setLong( 5, lMissingTime );
						oPreparedStatement.setInt( 6, iAttendanceId );
						oPreparedStatement.execute();

						oReplyProperties.setProperty( "EXTRA", sExtra );
						// TIME reports the corrected exit, so the device shows the time after
						// lunch pull-back or overtime truncation.
						String sCorrectedTime        = oSimpleDateFormat.format( new Date( oCorrectedTimeTo.getTime() ) );
						oReplyProperties.setProperty( "TIME", sCorrectedTime );
					}
				}

				// No open attendance row was found. The reply still gets TIME from the corrected
				// exit and EXTRA "0", and the error is logged.
				if( iAttendanceId == 0 )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogError( "no attendance with login to update" );
					}
			
					oReplyProperties.setProperty( "EXTRA", "0" );
					String sCorrectedTime        = oSimpleDateFormat.format( new Date( oCorrectedTimeTo.getTime() ) );
					oReplyProperties.setProperty( "TIME", sCorrectedTime );
				}
			}
			catch( Exception oException )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error in saving Attendance ", oException );
				}
				else
				{
					oException.printStackTrace();
				}
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
					}

					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
					}

					oResultSet = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}
			}
		}

		return oReplyProperties;
	}

	/**
	 * Get the overtime rounding unit in milliseconds; a zero rule means no rounding.
	 * 
	 * @param iOvertimeRule The overtime rule in minutes.
	 * @return The rounding unit.
	 */
	private int overtimeUnit( int iOvertimeRule )
	{
		// A 0 rule gives a unit of 1 ms: x % 1 is always 0, so x - x % unit leaves x unchanged,
		// and the % never divides by zero. Otherwise the rule is minutes, for example 15 gives
		// 900000.
		return ( iOvertimeRule != 0 ) ? ( iOvertimeRule * 60000 ) : 1;
	}

	/**
	 * Get a rule value from database
	 * 
	 * @param sRuleName The name of the rule.
	 * @param sDefaultValue The default value of the rule.
	 * @return The rule result.
	 */
	private String getRule( String sRuleName, String sDefaultValue )
	{
		// The default is returned when there is no connection, no matching row, or a query error.
		// If several rows match, the last one read wins.
		String sValue                = sDefaultValue;
		String sSqlQuery             = null;
		Connection oConnection       = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet         = null;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// select_rule is bound with the rule name only. Its value column is returned as a
				// string, so callers parse numbers themselves.
				sSqlQuery                = m_oSqlProperties.getProperty( "select_rule" );
				oPreparedStatement       = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sRuleName );
				oResultSet               = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					sValue               = oResultSet.getString( "value" );
				}
			}
			catch( Exception oException )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error in getRule ", oException );
				}
				else
				{
					oException.printStackTrace();
				}
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
					}

					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
					}

					oResultSet = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}
			}
		}

		return sValue;
	}
	
	/**
	 * Close the open activity of the user, if any.
	 * 
	 * @param oReplyProperties
	 * @param lClosingTimestamp
	 * @param oEventDate
	 * @param oEventTime
	 */
	private void closeOpenActivity( Properties oReplyProperties, long lClosingTimestamp, Date oEventDate, Time oEventTime)
	{
		String    sSqlQuery          = null;
		Connection oConnection       = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet         = null;



		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// getOpenActivity receives the reply properties and returns an activity id. An id
				// of 0 is treated as no open activity.
				int iActivityId = getOpenActivity( oReplyProperties );
				// END is set to the closing timestamp even when there is no activity to close, so
				// every saved OUT reply carries it.
				oReplyProperties.setProperty( "END", String.valueOf( lClosingTimestamp ) );
				
				if( iActivityId != 0 )
				{

					sSqlQuery                    = m_oSqlProperties.getProperty( "update_user_activity" );
					// The parameter order must match update_user_activity: closing milliseconds,
					// event date, event time, then the activity id.
					oPreparedStatement           = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setLong( 1, lClosingTimestamp);
					oPreparedStatement.setDate( 2, oEventDate );
					oPreparedStatement.setTime( 3, oEventTime );
					oPreparedStatement.setInt( 4, iActivityId );
					oPreparedStatement.execute();

					if( m_oLogger != null )
					{
						m_oLogger.LogInfo( "Activity of user " + m_sUserId + " correctly updated"  );
						m_oLogger.LogInfo( "CLOSING ACTIVITY MESSAGE : " + oReplyProperties.toString());

					}
				}
				else 
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogInfo( "NO OPEN ACTIVITY TO CLOSE" );
					}
				}
				
			}
			catch( Exception oException )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error in closing user activity ", oException );
				}
				else
				{
					oException.printStackTrace();
				}
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
					}
		
					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
					}

					oResultSet = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}			
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					}
					else
					{
						oException.printStackTrace();
					}
				}	
			}			
		}		
	}
	
}
