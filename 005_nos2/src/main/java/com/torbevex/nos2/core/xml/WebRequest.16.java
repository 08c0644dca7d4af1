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
import org.jdom.Element;

public class WebRequest {
    private DatabaseManager m_oDatabaseManager;
    private Logger m_oLogger;
    private XMLQueryProperties m_oXMLSqlProperties;
    private long MILLIS4HOUR = 1000 * 60 * 60;
    private long MILLIS4MINUTE = 1000 * 60;

    private String insertAttendance( Element oRowElement ){

		String sException ="";

		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ){

			try{
				String sUserId = oRowElement.getAttributeValue("user_id");
				String sUserName = oRowElement.getAttributeValue("user_name");
				String sAttendanceType = oRowElement.getAttributeValue("attendance_type");
				String sDateFrom = oRowElement.getAttributeValue("date_from");
				String sDateTo = oRowElement.getAttributeValue("date_to");
				String sDuration = oRowElement.getAttributeValue("duration");

				long lDuration = 0;
				int iHours;
				int iMinutes;
				
				if( sDateTo.equals("") ){
					sDateTo = sDateFrom;
				}
				SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
				java.util.Date UtilDateFrom = formatter.parse(sDateFrom);
				Date sqlDateFrom = new Date(UtilDateFrom.getTime());
				java.util.Date UtilDateTo = formatter.parse(sDateTo);
				Date sqlDateTo = new Date(UtilDateTo.getTime());
				
				// se è una cancellazione di permessi
				if(sAttendanceType.equalsIgnoreCase("")){
					sSqlQuery = m_oXMLSqlProperties.getProperty("delete_permissions");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setDate(1,sqlDateFrom);
					oPreparedStatement.setDate(2,sqlDateTo);
					oPreparedStatement.setString(3,sUserId);
					oPreparedStatement.execute();
				}
				// se c'è da inserire un permesso
				else{
					// anzitutto ho bisogno dei giorni dal calendario compresi nell' intervallo fornito
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_calendar_days");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setDate(1,sqlDateFrom);
					oPreparedStatement.setDate(2,sqlDateTo);
					oResultSet = oPreparedStatement.executeQuery();

					while(oResultSet.next()){
						Date oEventDate = oResultSet.getDate(1);

						// se è passata una durata (ore intere oppure HH:mm) la converto in millisecondi
						if(!sDuration.equals("")){
							try{
								iHours = Integer.valueOf(sDuration);
								lDuration = iHours * MILLIS4HOUR;
							}
							catch(Exception e)
							{
								try{
									iHours = Integer.parseInt(sDuration.substring(0,2));
									iMinutes = Integer.parseInt(sDuration.substring(3,5));
									lDuration = iHours * MILLIS4HOUR + iMinutes * MILLIS4MINUTE;
								}
								catch(Exception ee){
									m_oLogger.LogError( "WRONG FORMAT of PERMISSION DURATION" );
								}
							}
						}
						// qualora non ci fosse un valore passato e quindi la durata sia ancora 0
						if(lDuration == 0){
							ResultSet oResultSet1 = null;
							try{
								sSqlQuery = m_oXMLSqlProperties.getProperty("get_user_working_time");
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1,sUserId);
								oPreparedStatement.setDate(2,oEventDate);
								oPreparedStatement.setDate(3,oEventDate);
								oPreparedStatement.setDate(4,oEventDate);
								oResultSet1 = oPreparedStatement.executeQuery();
								while(oResultSet1.next()){
									String sWorkingTime = oResultSet1.getString(1);
									iHours = Integer.parseInt(sWorkingTime.substring(0,2));
									iMinutes = Integer.parseInt(sWorkingTime.substring(3,5));
									lDuration = iHours * MILLIS4HOUR + iMinutes * MILLIS4MINUTE;
								}
							}
							catch( Exception oException){
								if ( m_oLogger != null ){
									m_oLogger.LogThrown( "Error: ", oException );
								} else {
									oException.printStackTrace();
								}
							}
							finally{
								try{
									if( oResultSet1 != null ){ oResultSet1.close(); } oResultSet1 = null;
								}
								catch(Exception e){
									if( m_oLogger != null ){
										m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
									} else {
										e.printStackTrace();
									}
								} // end try-catch 1

							}
						}
						// provo ad aggiornare il permesso con l'eventuale durata
						sSqlQuery = m_oXMLSqlProperties.getProperty("update_attendance_type");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setLong(1,lDuration);
						oPreparedStatement.setString(2,sAttendanceType);
						oPreparedStatement.setString(3,sUserId);
						oPreparedStatement.setDate(4,oEventDate);
						int iResult = oPreparedStatement.executeUpdate();
						//se non l'ho trovato lo inserisco come nuovo permesso
						if(iResult == 0){
							sSqlQuery = m_oXMLSqlProperties.getProperty("insert_attendance");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1,sUserId);
							oPreparedStatement.setString(2,sUserName);
							oPreparedStatement.setDate(3,oEventDate);
							oPreparedStatement.setLong(4,lDuration);
							oPreparedStatement.setString(5,sAttendanceType);
							oPreparedStatement.execute();
						}
					}//END WHILE per ogni giorno
					
				}//END PER L'inserimento
				
			}
			catch( Exception oException){

				sException = oException.getMessage();

				if ( m_oLogger != null ){
					m_oLogger.LogThrown( "Error: ", oException );
				} else {
					oException.printStackTrace();
				}

			}
			finally{
				try{
					if( oPreparedStatement != null ){ oPreparedStatement.close(); } oPreparedStatement = null;
				}
				catch(Exception e){
					if( m_oLogger != null ){
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else {
						e.printStackTrace();
					}
				} // end try-catch 1
				try{
					if( oResultSet != null ){ oResultSet.close(); } oResultSet = null;
				}
				catch(Exception e){
					if( m_oLogger != null ){
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					} else {
						e.printStackTrace();
					}
				} // end try-catch 2
				try{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch(Exception e){
					if( m_oLogger != null ){
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else {
						e.printStackTrace();
					}
				} // end try-catch 3
			}

		} // end if

		return sException;

	}

	private String insertAttendanceEvent( Element oRowElement ){

		String sException ="";

		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ){

			try{
				String sUserId = oRowElement.getAttributeValue("user_id");
				String sUserName = oRowElement.getAttributeValue("user_name");
				String sAttendanceType = oRowElement.getAttributeValue("event_type");
				String sEventDate = oRowElement.getAttributeValue("event_date");
				String sEventTime = oRowElement.getAttributeValue("event_time");

				SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
				java.util.Date UtilDateFrom = formatter.parse(sEventDate);
				Date oEventDate = new Date(UtilDateFrom.getTime());

				SimpleDateFormat TimeFormatter = new SimpleDateFormat( "HH:mm" );
				Time oEventTime = null;
				try{
                    oEventTime = new Time(TimeFormatter.parse(sEventTime).getTime());
                }
				// orario non valido: resta null
				catch(Exception ee){ ; }

				// evento di ingresso
				if(sAttendanceType.equalsIgnoreCase("IN")){
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_attendance_OUT");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1,sUserId);
					oPreparedStatement.setDate(2,oEventDate);
					oPreparedStatement.setTime(3,oEventTime);
					oResultSet = oPreparedStatement.executeQuery();


					Time oTimeTo;
					long lEventId = 0;
					while(oResultSet.next()){
						lEventId = oResultSet.getLong("id");
						oTimeTo = oResultSet.getTime("time_to");

						// controlla l'orario corretto
						Time oNewCorrectedTimeFrom = getCorrectedTimeIN( sUserId, oEventDate, oEventTime );
						updateAttendanceIN( lEventId, oEventTime, oNewCorrectedTimeFrom );
						updateAttendanceOUT( lEventId, sUserId, oEventDate, oTimeTo, oEventTime, oNewCorrectedTimeFrom );
					}

					if(lEventId == 0){
						// controlla l'orario corretto
						Time oNewCorrectedTimeFrom = getCorrectedTimeIN( sUserId, oEventDate, oEventTime );

						//...altrimenti eseguo un inserimento evento sul database.
						sSqlQuery = m_oXMLSqlProperties.getProperty("insert_attendance_event_IN");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1,sUserId);
						oPreparedStatement.setString(2,sUserName);
						oPreparedStatement.setDate(3,oEventDate);
						oPreparedStatement.setTime(4,oEventTime);
						oPreparedStatement.setTime(5,null);
						oPreparedStatement.setTime(6,oNewCorrectedTimeFrom);
						oPreparedStatement.setTime(7,null);
						oPreparedStatement.setLong(8,0);
						oPreparedStatement.execute();
					}
				}
				else{
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_attendance_IN");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1,sUserId);
					oPreparedStatement.setDate(2,oEventDate);
					oPreparedStatement.setTime(3,oEventTime);
					oResultSet = oPreparedStatement.executeQuery();


					Time oTimeFrom;
					Time oCorrectedTimeFrom;
					long lEventId = 0;
					while(oResultSet.next()){
						lEventId = oResultSet.getLong("id");
						oTimeFrom = oResultSet.getTime("time_from");
						oCorrectedTimeFrom = oResultSet.getTime("corrected_time_from");

						sSqlQuery = m_oXMLSqlProperties.getProperty("update_attendance_event_OUT");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setLong(1,lEventId);
						oPreparedStatement.execute();
						
						updateAttendanceOUT( lEventId, sUserId, oEventDate, oEventTime, oTimeFrom, oCorrectedTimeFrom);
					}

					if(lEventId == 0){
						//...altrimenti eseguo un inserimento evento sul database.
						sSqlQuery = m_oXMLSqlProperties.getProperty("insert_attendance_event_OUT");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1,sUserId);
						oPreparedStatement.setString(2,sUserName);
						oPreparedStatement.setDate(3,oEventDate);
						oPreparedStatement.setTime(4,null);
						oPreparedStatement.setTime(5,oEventTime);
						oPreparedStatement.setTime(6,null);
						oPreparedStatement.setTime(7,oEventTime);
						oPreparedStatement.setLong(8,0);
						oPreparedStatement.execute();
					}
				} 

			}
			catch( Exception oException){

				sException = oException.getMessage();

				if ( m_oLogger != null ){
					m_oLogger.LogThrown( "Error: ", oException );
				} else {
					oException.printStackTrace();
				}

			}
			finally{
				try{
					if( oPreparedStatement != null ){ oPreparedStatement.close(); } oPreparedStatement = null;
				}
				catch(Exception e){
					if( m_oLogger != null ){
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else {
						e.printStackTrace();
					}
				} // end try-catch 1
				try{
					if( oResultSet != null ){ oResultSet.close(); } oResultSet = null;
				}
				catch(Exception e){
					if( m_oLogger != null ){
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					} else {
						e.printStackTrace();
					}
				} // end try-catch 2
				try{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch(Exception e){
					if( m_oLogger != null ){
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else {
						e.printStackTrace();
					}
				} // end try-catch 3
			}

		} // end if

		return sException;

	}
}
