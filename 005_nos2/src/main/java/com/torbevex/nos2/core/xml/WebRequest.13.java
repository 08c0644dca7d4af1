package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

public class WebRequest {

   private Logger m_oLogger;
   private DatabaseManager m_oDatabaseManager;
   private XMLQueryProperties m_oXMLSqlProperties;

   /**
    * Cancella un evento timbratura e tutto ciò che ne dipende (chiusure modalità ecc.)
    */
   private Exception deleteEvents(long eventId) {
      Exception oException = null;

      String sSqlQuery = "";

      Connection oConnection;
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;
      if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
         try {
            long lTimestamp = 0;
            long lDuration = 0;
            String sUserId = "";
            String sWorkstationId = "";
            String sPhaseId = "";
            String sJobId = "";
            long lActivityId = 0;

            // cerco l'evento di timbratura
            sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_activity_event");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oPreparedStatement.setLong(1, eventId);
            oResultSet = oPreparedStatement.executeQuery();
            // memorizzo i dati dell'evento iniziale
            while (oResultSet.next()) {
               lTimestamp = oResultSet.getLong("timestamp");

               sUserId = oResultSet.getString("user_id");
               sWorkstationId = oResultSet.getString("workstation_id");
               sPhaseId = oResultSet.getString("phase_id");
               sJobId = oResultSet.getString("job_id");
               try {
                  lActivityId = oResultSet.getLong("activity_id");
               }
               catch (Exception oExc) {
                  lActivityId = 0;
               }
            }

            if ( (lTimestamp != 0) && (sWorkstationId != null) ) {
               // cerco la durata dell'evento LOGOUT
               sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_workstation_events");
               oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
               oPreparedStatement.setLong(1, lTimestamp);
               oPreparedStatement.setString(2, sUserId);
               oPreparedStatement.setString(3, sWorkstationId);
               oPreparedStatement.setString(4, "LOGOUT");
               oResultSet = oPreparedStatement.executeQuery();
               while (oResultSet.next()) {
                  lDuration = oResultSet.getLong("duration");
               }

               // cancello l'evento ACCESS_GRANTED relativo
               sSqlQuery = m_oXMLSqlProperties.getProperty("delete_user_workstation_events");
               oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
               oPreparedStatement.setLong(1, lTimestamp - lDuration);
               oPreparedStatement.setString(2, sUserId);
               oPreparedStatement.setString(3, sWorkstationId);
               oPreparedStatement.setString(4, "ACCESS_GRANTED");
               oPreparedStatement.execute();
               oPreparedStatement.close();
               // cancello l'evento LOGOUT
               sSqlQuery = m_oXMLSqlProperties.getProperty("delete_user_workstation_events");
               oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
               oPreparedStatement.setLong(1, lTimestamp);
               oPreparedStatement.setString(2, sUserId);
               oPreparedStatement.setString(3, sWorkstationId);
               oPreparedStatement.setString(4, "LOGOUT");
               oPreparedStatement.execute();
               oPreparedStatement.close();

               // cancello gli eventi relativi della postazione
               sSqlQuery = m_oXMLSqlProperties.getProperty("delete_workstation_events");
               oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
               oPreparedStatement.setLong(1, lTimestamp);
               oPreparedStatement.setString(2, sUserId);
               oPreparedStatement.setString(3, sWorkstationId);
               oPreparedStatement.execute();
               oPreparedStatement.close();
            }

            if (lActivityId != 0) {
               long lStartActivityId = 0;
               // cerco l'evento di chiusura della modalità di lavoro
               sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_activity");
               oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
               oPreparedStatement.setLong(1, lActivityId);
               oResultSet = oPreparedStatement.executeQuery();
               if (oResultSet.next()) {
                  try {
                     lStartActivityId = oResultSet.getLong("closed_event");
                  }
                  catch (Exception oExc) {
                     lStartActivityId = 0;
                  }
               }
               oPreparedStatement.close();
               // se c'è cancello l'evento
               if (lStartActivityId != 0) {
                  // cancello la start activity
                  sSqlQuery = m_oXMLSqlProperties.getProperty("delete_user_activity");
                  oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                  oPreparedStatement.setLong(1, lStartActivityId);
                  oPreparedStatement.execute();
                  oPreparedStatement.close();

                  // inserisco la sessione nella tabella relativa
                  sSqlQuery = m_oXMLSqlProperties.getProperty("insert_deleted_sessions");
                  oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                  oPreparedStatement.setLong(1, lStartActivityId);
                  oPreparedStatement.setString(2, sJobId);
                  oPreparedStatement.setString(3, sPhaseId);
                  oPreparedStatement.setString(4, sUserId);
                  oPreparedStatement.execute();
                  oPreparedStatement.close();
               }
               // cancello la end activity
               sSqlQuery = m_oXMLSqlProperties.getProperty("delete_user_activity");
               oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
               oPreparedStatement.setLong(1, lActivityId);
               oPreparedStatement.execute();
               oPreparedStatement.close();
            }

            // cancello la registrazione dell'evento
            sSqlQuery = m_oXMLSqlProperties.getProperty("delete_activities");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oPreparedStatement.setLong(1, eventId);
            oPreparedStatement.setLong(2, eventId);
            oPreparedStatement.execute();
            oPreparedStatement.close();
         }
         catch (Exception oE1) {
            oException = oE1;
            if (m_oLogger != null)
               m_oLogger.LogThrown("Error: ", oE1);
            else
               oE1.printStackTrace();
         }
         finally {
            // rilascio le risorse
            try {
               if (oPreparedStatement != null)
                  oPreparedStatement.close();
               oPreparedStatement = null;
            }
            catch (Exception oExc) {
               if (m_oLogger != null) {
                  m_oLogger.LogThrown("Error during oPreparedStatement.close ", oExc);
               }
               else
                  oExc.printStackTrace();
            }
            try {
               if (oResultSet != null)
                  oResultSet.close();
               oResultSet = null;
            }
            catch (Exception oExc) {
               if (m_oLogger != null)
                  m_oLogger.LogThrown("Error during oResultSet.close ", oExc);
               else
                  oExc.printStackTrace();
            }
            try {
               m_oDatabaseManager.closeConnection( oConnection );
            }
            catch (Exception oE2) {
               if (m_oLogger != null)
                  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oE2);
               else
                  oE2.printStackTrace();
            }
         }
      }

      return oException;
   }

   private List getAttendancesList(Element oRowElement) {
      Element oParamElement;
      ArrayList oRowlist = new ArrayList();
      String sSqlQuery = "";
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;
      Connection oConnection;

      if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
         try {
            String sModified = oRowElement.getAttributeValue("is_modified");
            if (sModified.equalsIgnoreCase("true")) {
               updateAttendance(oRowElement);
            }
            String sUserId = oRowElement.getAttributeValue("user_id");
            String sGroupId = oRowElement.getAttributeValue("group_id");
            String sDateFrom = oRowElement.getAttributeValue("start_date");
            String sDateTo = oRowElement.getAttributeValue("end_date");
            // inserisco il nodo della richiesta nella risposta
            oParamElement = (Element) oRowElement.clone();
            oRowlist.add(oParamElement);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            java.util.Date UtilDateFrom = formatter.parse(sDateFrom);
            Date sqlDateFrom = new Date(UtilDateFrom.getTime());
            java.util.Date UtilDateTo = formatter.parse(sDateTo);
            Date sqlDateTo = new Date(UtilDateTo.getTime());

            // cerco i giorni che fanno parte del periodo richiesto
            sSqlQuery = m_oXMLSqlProperties.getProperty("get_calendar_days");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oPreparedStatement.setDate(1, sqlDateFrom);
            oPreparedStatement.setDate(2, sqlDateTo);
            oResultSet = oPreparedStatement.executeQuery();

            while (oResultSet.next()) {
               Date oEventDate = oResultSet.getDate(1);

               String sDayType = oResultSet.getString("day_type");
               int iDayOfWeek = Integer.parseInt(oResultSet.getString("day_of_week"));
               int iWorkingDay = Integer.parseInt(oResultSet.getString("working_day"));

               // estraggo l'utente o tutti gli utenti del reparto o tutti gli utenti
               if (sUserId.equalsIgnoreCase("tutti")) {
                  if (sGroupId.equalsIgnoreCase("tutti")) {
                     String sUserlistQuery = m_oXMLSqlProperties.getProperty("utente_list");
                     oPreparedStatement = oConnection.prepareStatement(sUserlistQuery);
                  }
                  else {
                     String sUserlistQuery = m_oXMLSqlProperties.getProperty("utente_reparto_list");
                     oPreparedStatement = oConnection.prepareStatement(sUserlistQuery);
                     oPreparedStatement.setString(1, sGroupId);
                  }
               }
               else {
                  String sUserlistQuery = m_oXMLSqlProperties.getProperty("get_utente_data");
                  oPreparedStatement = oConnection.prepareStatement(sUserlistQuery);
                  oPreparedStatement.setString(1, sUserId);
               }
               // cerco gli utenti richiesti
               ResultSet oResultSet1 = null;
               try {
                  oResultSet1 = oPreparedStatement.executeQuery();
                  // li estraggo e per ogni utente creo il proprio nodo
                  while (oResultSet1.next()) {
                     String sUser = oResultSet1.getString("id");
                     String sUserName = oResultSet1.getString("name");
                     Element oResultRowElement = getUserAttendancesTimes("ROW", oEventDate, sUser, sUserName, sDayType, iDayOfWeek, iWorkingDay);
                     oRowlist.add(oResultRowElement);
                  }
               }
               catch (Exception oE2) {
                  if (m_oLogger != null)
                     m_oLogger.LogThrown("Error: ", oE2);
                  else
                     oE2.printStackTrace();
               }
               finally {
                  try {
                     if (oResultSet1 != null)
                        oResultSet1.close();
                     oResultSet1 = null;
                  }
                  catch (Exception oExc) {
                     if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during oResultSet1.close ", oExc);
                     else
                        oExc.printStackTrace();
                  }
               }
            } // fine ciclo dei giorni del periodo
         }
         catch (Exception oE) {
            if (m_oLogger != null)
               m_oLogger.LogThrown("Error: ", oE);
            else
               oE.printStackTrace();
            oRowlist = null;
         }
         finally {
            // rilascio le risorse
            try {
               if (oPreparedStatement != null)
                  oPreparedStatement.close();
               oPreparedStatement = null;
            }
            catch (Exception oExc) {
               if (m_oLogger != null) {
                  m_oLogger.LogThrown("Error during oPreparedStatement.close ", oExc);
               }
               else
                  oExc.printStackTrace();
            }
            try {
               if (oResultSet != null)
                  oResultSet.close();
               oResultSet = null;
            }
            catch (Exception oExc) {
               if (m_oLogger != null)
                  m_oLogger.LogThrown("Error during oResultSet.close ", oExc);
               else
                  oExc.printStackTrace();
            }
            try {
               m_oDatabaseManager.closeConnection( oConnection );
            }
            catch (Exception oE1) {
               if (m_oLogger != null)
                  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oE1);
               else
                  oE1.printStackTrace();
            }
         }
      }

      return oRowlist;
   }
}
