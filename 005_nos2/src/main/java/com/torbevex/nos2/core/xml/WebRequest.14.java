package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.jdom.Element;

public class WebRequest
{

	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;
	private long MILLIS4HOUR = 3600000;
	private long MILLIS4MINUTE = 60000;

	private SimpleDateFormat m_oDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
	private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );



	private Element getUserAttendancesTimes( String sRowName, Date oEventDate, String sUserId, String sUserName, String sDayType, int iDayOfWeek, int iWorkingDay )
	{
		Connection oConnection;
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Element oResultRowElement = new Element( sRowName );

		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				long lWorkingTime = 0; // En millisecondi
				String sWorkingTimeId = "";
				String sWorkingTimeDescription = "";
				long lTime = 0; // En millisecondi
				long lMissingTime = 0; // En millisecondi
				long lOverTime = 0; // En millisecondi
				long lDelay1 = 0; // En millisecondi
				long lDelay2 = 0; // En millisecondi
				long lPermitsTime = 0; // En millisecondi
				String sPermitsType = "";
				String sWorning = "";
				Time oStartTime = null;
				Time oLunchBreakStartTime = null;
				Time oLunchBreakDuration = null;
				Time oLunchBreakEndTime = null;

				// Orario di lavoro
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_user_working_time" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1 , sUserId );
				oPreparedStatement.setDate( 2 , oEventDate );
				oPreparedStatement.setDate( 3 , oEventDate );
				oPreparedStatement.setDate( 4 , oEventDate );
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					String sWorkingTime = oResultSet.getString( 1 );

					int iHours = Integer.parseInt( sWorkingTime.substring( 0 , 2 ) );
					int iMinutes = Integer.parseInt( sWorkingTime.substring( 3 , 5 ) );

					lWorkingTime = ( ( iHours * MILLIS4HOUR ) + ( iMinutes * MILLIS4MINUTE ) );
					sWorkingTimeId = oResultSet.getString( 2 );
					sWorkingTimeDescription = oResultSet.getString( 3 );
					oStartTime = oResultSet.getTime( "start_time" );
					oLunchBreakDuration = oResultSet.getTime( "lunch_break_duration" );
					oLunchBreakStartTime = oResultSet.getTime( "lunch_break_start_time" );
					if ( ( oLunchBreakDuration != null ) && ( oLunchBreakStartTime != null ) )
						oLunchBreakEndTime = new Time(oLunchBreakStartTime.getTime() + ( ( oLunchBreakDuration.getHours() * MILLIS4HOUR ) + ( oLunchBreakDuration.getMinutes() * MILLIS4MINUTE ) ) );
				} // while oResultSet

				if ( sWorkingTimeId.equalsIgnoreCase( "" ) )
					sWorning = "no_profile";

				// Misure da Attendance e Overtime
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_attendance_times" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1 , sUserId );
				oPreparedStatement.setDate( 2 , oEventDate );
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					// In millisecondi
					lTime = oResultSet.getLong( "tot_time" );
					lMissingTime = ( lWorkingTime - lTime );
					lOverTime = oResultSet.getLong( "over_time" );
					lDelay1 = oResultSet.getLong( "delay1" );
					lDelay2 = oResultSet.getLong( "delay2" );

				} // while oResultSet

				Calendar oCalendar = Calendar.getInstance();

				if ( m_oDateFormat.format( oEventDate.getTime() ).equals( m_oDateFormat.format( oCalendar.getTime() ) ) )
				{
					// Ultimo evento
					sSqlQuery = m_oXMLSqlProperties.getProperty( "get_timemarker_events" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1 , sUserId );
					oPreparedStatement.setDate( 2 , oEventDate );
					oResultSet = oPreparedStatement.executeQuery();

					if ( ! oResultSet.next() ) // Nessun evento oggi
					{
						// Calcola solo se c'è un orario di lavoro
						if ( lWorkingTime != 0 )
						{
							String sDateTimeStart = oEventDate.toString() + " " + oStartTime.toString();
							String sDateTimeBreakStart = "";
							String sDateTimeBreakEnd = "";
							// C'è l'intervallo?
							if ( oLunchBreakStartTime != null )
							{
								// Inizio pausa
								sDateTimeBreakStart = oEventDate.toString() + " " + oLunchBreakStartTime.toString();
								// Fine pausa
								sDateTimeBreakEnd = oEventDate.toString() + " " + oLunchBreakEndTime.toString();

								// Parte dalla fine della pausa
								oCalendar.setTime( m_oExtendDateFormat.parse( sDateTimeBreakEnd ) );
								if ( ( System.currentTimeMillis() - oCalendar.getTimeInMillis() ) >= 0 )
								{
									lDelay1 = ( oLunchBreakStartTime.getTime() - oStartTime.getTime() );
									lDelay2 = ( System.currentTimeMillis() - oCalendar.getTimeInMillis() );
								} // if
								else
								{
									// Parte dall'inizio della pausa
									oCalendar.setTime( m_oExtendDateFormat.parse( sDateTimeBreakStart ) );
									if ( ( System.currentTimeMillis() - oCalendar.getTimeInMillis() ) >= 0 )
									{
										lDelay1 = oLunchBreakStartTime.getTime() - oStartTime.getTime();
									} // if
									else
									{
										// In pausa
										// Parte dall'inzio
										oCalendar.setTime( m_oExtendDateFormat.parse( sDateTimeStart ) );
										lDelay1 = ( System.currentTimeMillis() - oCalendar.getTimeInMillis() );
									} // else
								} // else
							} // if
							else
							{
								// Parte dall'inzio
								oCalendar.setTime( m_oExtendDateFormat.parse( sDateTimeStart ) );
								lDelay1 = ( System.currentTimeMillis() - oCalendar.getTimeInMillis() );
							} // else
						} // if
					} // if
					else
					{
						if ( oLunchBreakStartTime != null )
						{
							// Ci sono eventi dopo l'orario di lunch
							sSqlQuery = m_oXMLSqlProperties.getProperty( "get_timemarker_events_pm" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1 , sUserId );
							oPreparedStatement.setDate( 2 , oEventDate );
							oPreparedStatement.setTime( 3 , oLunchBreakEndTime );
							oResultSet = oPreparedStatement.executeQuery();

							if ( ! oResultSet.next() ) // Nessun evento oggi dopo
							{
								// Se c'è un orario
								if ( lWorkingTime != 0 )
								{
									String sDateTime = oEventDate.toString() + " " + oLunchBreakEndTime.toString();
									oCalendar.setTime( m_oExtendDateFormat.parse( sDateTime ) );

									// Somma il lavoro se inizia dopo il lunch break
									if ( oLunchBreakStartTime != null )
									{
										if ( ( System.currentTimeMillis() - oCalendar.getTimeInMillis() ) >= 0 )
										{
											lDelay1 = oLunchBreakStartTime.getTime() - oStartTime.getTime();
											lDelay2 = ( System.currentTimeMillis() - oCalendar.getTimeInMillis() );
										} // if
									} // if
								} // if
							} // if
						} // if
					} // else
				} // if

				// Permessi lunghi
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_permits" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1 , sUserId );
				oPreparedStatement.setDate( 2 , oEventDate );
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					lPermitsTime = oResultSet.getLong( "permits_time" );
					sPermitsType = oResultSet.getString( "permits_type" );
				} // while

				// Calcola la mancanza e l'overtime togliendo i permessi
				lMissingTime = lWorkingTime - lTime - lPermitsTime;
				if ( lMissingTime < 0 )
				{
					lOverTime = -lMissingTime;
					lMissingTime = 0;
				} // if

				// Legge la regola dell'arrotondamento dell'overtime
				if ( lOverTime != 0 )
				{
					int iOvertimeRule = Integer.parseInt( getRule( "overtime" , "0" ) );
					if ( iOvertimeRule > 0 )
						lOverTime = lOverTime - ( lOverTime % ( iOvertimeRule * MILLIS4MINUTE ) );
				} // if

				if ( lMissingTime > 0 )
					sWorning = "missing_time";

				// Params 
				oResultRowElement.setAttribute( "EVENT_DATE" , oEventDate.toString() );
				oResultRowElement.setAttribute( "USER_ID" , sUserId );
				oResultRowElement.setAttribute( "USER_NAME" , sUserName );
				if ( sDayType != null )
					oResultRowElement.setAttribute( "DAY_TYPE" , sDayType );
				oResultRowElement.setAttribute( "DAY_OF_WEEK" , String.valueOf( iDayOfWeek ) );
				if ( iWorkingDay != 0 )
					oResultRowElement.setAttribute( "WORKING_DAY" , String.valueOf( iWorkingDay ) );
				oResultRowElement.setAttribute( "WORKING_TIME" , getFormattedTime( lWorkingTime ) );
				oResultRowElement.setAttribute( "WORKING_TIME_ID" , sWorkingTimeId );
				oResultRowElement.setAttribute( "WORKING_TIME_DESC" , sWorkingTimeDescription );
				oResultRowElement.setAttribute( "TOT_TIME" , getFormattedTime( lTime ) );
				oResultRowElement.setAttribute( "MISSING_TIME" , getFormattedTime( lMissingTime ) );
				oResultRowElement.setAttribute( "OVER_TIME" , getFormattedTime( lOverTime ) );
				oResultRowElement.setAttribute( "PERMITS_TIME" , getFormattedTime( lPermitsTime ) );
				oResultRowElement.setAttribute( "PERMITS_TYPE" , sPermitsType );
				oResultRowElement.setAttribute( "DELAY1" , getFormattedTime( lDelay1 ) );
				oResultRowElement.setAttribute( "DELAY2" , getFormattedTime( lDelay2 ) );
				oResultRowElement.setAttribute( "WORNING" , sWorning );
			} // try
			catch( Exception oException )
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error: " , oException );
				else
					oException.printStackTrace();
				return ( null );
			} // catch
			finally
			{
				try
				{
					if ( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				} // try
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close " , oException );
					else
						oException.printStackTrace();
				} // catch

				try
				{
					if ( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				} // try
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close " , oException );
					else
						oException.printStackTrace();
				} // catch

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				} // try
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) " , oException );
					else
						oException.printStackTrace();
				} // catch
			} // finally
		} // if

		return ( oResultRowElement );
	} // getUserAttendancesTimes
	
	
	private List getUserAttendancesList( Element oRowElement )
	{
		ArrayList oRowlist = new ArrayList();
		Connection oConnection;
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				String sModified = oRowElement.getAttributeValue( "is_modified" );

				// Se la riga arriva modificata
				if ( sModified.equalsIgnoreCase( "true" ) )
				{
					// Salva le modifiche
					updateAttendance( oRowElement );
				} // if

				String sUserId = oRowElement.getAttributeValue( "user_id" );
				String sUserName = oRowElement.getAttributeValue( "user_name" );
				String sDate = oRowElement.getAttributeValue( "event_date" );
				SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
				Date oEventDate = new Date( formatter.parse( sDate ).getTime() );

				// Oggetto params
				Element oParamElement = getUserAttendancesTimes( "PARAM" , oEventDate , sUserId , sUserName , null , 0 , 0 );
				// Lo inserisce come primo elemento
				oRowlist.add( oParamElement );

				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_attendance_events" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1 , sUserId );
				oPreparedStatement.setDate( 2 , oEventDate );
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					long lId = oResultSet.getLong( "id" );
					String sRealIn = "true";

					String sTimeFrom = oResultSet.getString( "time_from" );
					String sCorrectedTimeFrom = oResultSet.getString( "corrected_time_from" );
					String sModifiedIn = oResultSet.getString( "modified_in" );
					String sModifiedOut = oResultSet.getString( "modified_out" );

					// Se non c'è l'ora in entrare vera, ma c'è una corretta?
					if ( sTimeFrom == null )
					{
						sTimeFrom = sCorrectedTimeFrom;
						sRealIn = "false";
					} // if

					// Se c'è una ora in entrare corretta
					if ( sCorrectedTimeFrom != null )
					{
						// IN
						Element oResultRowElement1 = new Element( "ROW" );
						oResultRowElement1.setAttribute( "ID" , String.valueOf( lId ) );
						oResultRowElement1.setAttribute( "TIME" , ( sTimeFrom == null ? "" : sTimeFrom ) );
						oResultRowElement1.setAttribute( "CORRECTED_TIME" , sCorrectedTimeFrom );
						oResultRowElement1.setAttribute( "TYPE" , "IN" );
						oResultRowElement1.setAttribute( "REAL" , sRealIn );
						oResultRowElement1.setAttribute( "MODIFIED" , sModifiedIn );
						oRowlist.add( oResultRowElement1 );
					} // if

					String sRealout = "true";
					String sTimeTo = oResultSet.getString( "time_to" );
					String sCorrectedTimeTo = oResultSet.getString( "corrected_time_to" );

					// Se non c'è l'ora in uscire vera, ma c'è una corretta?
					if ( sTimeTo == null )
					{
						sTimeTo = sCorrectedTimeTo;
						sRealout = "false";
					} // if

					// Se c'è una ora in uscire
					if ( sCorrectedTimeTo != null )
					{
						// OUT
						Element oResultRowElement2 = new Element( "ROW" );
						oResultRowElement2.setAttribute( "ID" , String.valueOf( lId ) );
						oResultRowElement2.setAttribute( "TIME" , ( sTimeTo == null ? "" : sTimeTo ) );
						oResultRowElement2.setAttribute( "CORRECTED_TIME" , sCorrectedTimeTo );
						oResultRowElement2.setAttribute( "TYPE" , "OUT" );
						oResultRowElement2.setAttribute( "REAL" , sRealout );
						oResultRowElement2.setAttribute( "MODIFIED" , sModifiedOut );
						oRowlist.add( oResultRowElement2 );
					} // if
				} // while oResultSet
			} // try
			catch( Exception oException )
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error: " , oException );
				else
					oException.printStackTrace();
				return ( null );
			} // catch
			finally
			{
				try
				{
					if ( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				} // try
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close " , oException );
					else
						oException.printStackTrace();
				} // catch

				try
				{
					if ( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				} // try
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close " , oException );
					else
						oException.printStackTrace();
				} // catch

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				} // try
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) " , oException );
					else
						oException.printStackTrace();
				} // catch
			} // finally
		} // if
		
		return ( oRowlist );
	} // getUserAttendancesList
	
	
}
