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
import java.util.Calendar;

public class ReportRequest extends Thread {

    private Logger m_oLogger;
    private DatabaseManager m_oDatabaseManager;
    private XMLQueryProperties m_oXMLSqlProperties;

    private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

    /**
     * Metodo che restituisce il primo giorno lavorativo a partire da p_oCalendar (incluso)
     */
    private Calendar checkNextDay(Calendar p_oCalendar) {

      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;
      Calendar oNewCalendar = null;

      java.util.Date oDay = null;

      Connection oConnection = null;

      // 1. Ottengo la connessione al database
      if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {

        try {

          // Preleva l'indicativo del giorno
          oDay = p_oCalendar.getTime();

          boolean isDayOk = false;

          while( !isDayOk ) {

            // 2. Ottengo i parametri della query
            oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "check_calendar_day" ) );

            oPreparedStatement.setDate( 1, new Date( oDay.getTime() ) );

            // 3. Eseguo la query
            oResultSet = oPreparedStatement.executeQuery();
            while( oResultSet.next() ) {

              String sDayType = oResultSet.getString( "day_type" );
              int iWorkingDay = oResultSet.getInt( "working_day" );

              if( sDayType.equalsIgnoreCase( "lav" ) && iWorkingDay != 0 )  {
                isDayOk = true;
              }
              else {

                Calendar nextDay = (Calendar)p_oCalendar.clone();
                nextDay.setTime( oDay );
                nextDay.add( Calendar.DAY_OF_YEAR, 1 );
                oDay = nextDay.getTime();

              }

            }

          }

          // Ottengo il Calendar del giorno lavorativo trovato
          oNewCalendar = (Calendar)p_oCalendar.clone();

          oNewCalendar.setTime( oDay );

        }
        catch( Exception e ) {
            if( m_oLogger != null ) {
              m_oLogger.LogThrown( "ERROR in checkNextDay: ", e );
            }
        }
        finally {

            try {
              if( oPreparedStatement != null ) {
                oPreparedStatement.close();
              }
              oPreparedStatement = null;
            }
            catch( Exception e ) {
              if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
              }
              else {
                e.printStackTrace();
              }
            }

            try {
              if( oResultSet != null ) {
                oResultSet.close();
              }
              oResultSet = null;
            }
            catch( Exception e ) {
              if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error during oResultSet.close ", e );
              }
              else {
                e.printStackTrace();
              }
            }

            try {
              m_oDatabaseManager.closeConnection( oConnection );
            }
            catch( Exception e ) {
              if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
              }
              else {
                e.printStackTrace();
              }
            }

        }

      }

      return oNewCalendar;

    }

    /**
     * Metodo che calcola l'orario "from" sottraendo la durata lDuration dall'orario p_oNodeToCalendar,
     * contando solo l'orario lavorativo (esclusa la pausa pranzo) e tornando ai giorni lavorativi precedenti se necessario.
     * Restituisce 0 se non esiste un giorno lavorativo precedente o in caso di errore
     */
    private long checkTimeFrom(Calendar p_oNodeToCalendar, long lDuration) {

      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;
      long lNodeFromTime = 0;

      Connection oConnection = null;

      // 1. Ottengo la connessione al database
      if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {

        try {
          String sToDate = "";
          // 2. Ottengo i parametri della query
          oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_standard_working_time" ) );

          // 4. Eseguo la query
          oResultSet = oPreparedStatement.executeQuery();
          while( oResultSet.next() ) {

            Time oStartTime = oResultSet.getTime( "start_time" );
            Time oEndTime = oResultSet.getTime( "end_time" );
            Time oLunchBreakDuration = oResultSet.getTime( "lunch_break_duration" );
            Time oLunchBreakStartTime = oResultSet.getTime( "lunch_break_start_time" );
            Time oLunchBreakEndTime = null;

            if( oLunchBreakDuration != null && oLunchBreakStartTime != null ) {

              oLunchBreakEndTime = new Time( oLunchBreakStartTime.getTime() +
                                                  ( oLunchBreakDuration.getHours() * 3600 * 1000 ) +
                                                    ( oLunchBreakDuration.getMinutes() * 60 * 1000 ) );

            }

            while( lNodeFromTime == 0 ) {

              sToDate = new Date( p_oNodeToCalendar.getTime().getTime() ).toString();

              Calendar oStartCalendar = (Calendar)p_oNodeToCalendar.clone();
              Calendar oEndCalendar = (Calendar)p_oNodeToCalendar.clone();
              Calendar oStartBreakCalendar = (Calendar)p_oNodeToCalendar.clone();
              Calendar oEndBreakCalendar = (Calendar)p_oNodeToCalendar.clone();

              oStartCalendar.setTime( m_oExtendDateFormat.parse( sToDate + " " + oStartTime.toString() ) );
              oEndCalendar.setTime( m_oExtendDateFormat.parse( sToDate + " " + oEndTime.toString() ) );

              if( oLunchBreakStartTime != null ) {
                oStartBreakCalendar.setTime( m_oExtendDateFormat.parse( sToDate + " " + oLunchBreakStartTime.toString() ) );
                oEndBreakCalendar.setTime( m_oExtendDateFormat.parse( sToDate + " " + oLunchBreakEndTime.toString() ) );
              }

              // Controllo se l'orario è tra la fine della pausa pranzo e la fine della giornata lavorativa
              if( ( oLunchBreakStartTime != null ) && ( p_oNodeToCalendar.getTimeInMillis() >= oEndBreakCalendar.getTimeInMillis() ) ) {

                long lT1 = p_oNodeToCalendar.getTimeInMillis() - oEndBreakCalendar.getTimeInMillis();

                // controllo se l'intervallo dalla fine della pausa è sufficiente per metterci in mezzo la
                // durata
                if( lDuration <= lT1 ) {
                  lNodeFromTime = p_oNodeToCalendar.getTimeInMillis() - lDuration;
                }
                else {
                  lDuration = lDuration - lT1;
                  // se non è sufficiente mi sposto all'inizio della pausa
                  p_oNodeToCalendar = oStartBreakCalendar; // Post prima della pausa
                }
              }
              // Controllo se l'orario è tra l'inizio giornata e l'inizio della pausa pranzo
              else if( ( oLunchBreakStartTime != null ) && ( p_oNodeToCalendar.getTimeInMillis() <= oStartBreakCalendar.getTimeInMillis() ) ) {

                // Se l'orario attuale è l'inizio del giorno corrente ( ho fatto una post ) ho bisogno sottrarre un giorno
                if ( ( p_oNodeToCalendar.getTimeInMillis() == oStartCalendar.getTimeInMillis() ) && ( lDuration != 0 ) ) {

                  Calendar oPreviousCalendar = (Calendar)p_oNodeToCalendar.clone();
                  oPreviousCalendar.add( Calendar.DAY_OF_YEAR, -1 );

                  oPreviousCalendar = checkDay( oPreviousCalendar );

                  if( oPreviousCalendar == null ) {
                    return 0;
                  }
                  sToDate = new Date( oPreviousCalendar.getTime().getTime() ).toString();
                  oPreviousCalendar.setTime( m_oExtendDateFormat.parse( sToDate + " " + oEndTime.toString() ) );
                  p_oNodeToCalendar = oPreviousCalendar;
                }
                else{
                  long lT2 = p_oNodeToCalendar.getTimeInMillis() - oStartCalendar.getTimeInMillis();
                  // controllo se l'intervallo tra l'inizio della giornata è sufficiente per metterci in mezzo la
                  // durata
                  if( lDuration <= lT2 ) {
                    lNodeFromTime = p_oNodeToCalendar.getTimeInMillis() - lDuration;
                  }
                  else {
                    lDuration = lDuration - lT2;
                    // se non è sufficiente mi sposto all'inizio della giornata
                    p_oNodeToCalendar = oStartCalendar; // Post all'inizio
                  }
                }
              }
              else{
                // Se l'orario attuale è l'inizio del giorno corrente ( ho fatto una post ) ho bisogno sottrarre un giorno
                if ( ( p_oNodeToCalendar.getTimeInMillis() == oStartCalendar.getTimeInMillis() ) && ( lDuration != 0 ) ) {

                  Calendar oPreviousCalendar = (Calendar)p_oNodeToCalendar.clone();
                  oPreviousCalendar.add( Calendar.DAY_OF_YEAR, -1 );

                  oPreviousCalendar = checkDay( oPreviousCalendar );

                  if( oPreviousCalendar == null ) {
                    return 0;
                  }
                  sToDate = new Date( oPreviousCalendar.getTime().getTime() ).toString();
                  oPreviousCalendar.setTime( m_oExtendDateFormat.parse( sToDate + " " + oEndTime.toString() ) );
                  p_oNodeToCalendar = oPreviousCalendar;
                }
                else{
                  long lT3 = p_oNodeToCalendar.getTimeInMillis() - oStartCalendar.getTimeInMillis();
                  // controllo se l'intervallo tra l'inizio della giornata è sufficiente per metterci in mezzo la
                  // durata
                  if( lDuration <= lT3 ) {
                    lNodeFromTime = p_oNodeToCalendar.getTimeInMillis() - lDuration;
                  }
                  else {
                    lDuration = lDuration - lT3;
                    // se non è sufficiente mi sposto all'inizio della giornata
                    p_oNodeToCalendar = oStartCalendar; // Post all'inizio
                  }
                }
              }

            }

          }

        }
        catch( Exception e ) {
            if( m_oLogger != null ) {
              m_oLogger.LogThrown( "ERROR in checkTime: ", e );
            }
            else {
              e.printStackTrace();
            }
        }
        finally {

            try {
              if( oPreparedStatement != null ) {
                oPreparedStatement.close();
              }
              oPreparedStatement = null;
            }
            catch( Exception e ) {
              if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
              }
              else {
                e.printStackTrace();
              }
            }

            try {
              if( oResultSet != null ) {
                oResultSet.close();
              }
              oResultSet = null;
            }
            catch( Exception e ) {
              if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error during oResultSet.close ", e );
              }
              else {
                e.printStackTrace();
              }
            }

            try {
              m_oDatabaseManager.closeConnection( oConnection );
            }
            catch( Exception e ) {
              if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
              }
              else {
                e.printStackTrace();
              }
            }

        }

      }

      return lNodeFromTime;

    }

}
