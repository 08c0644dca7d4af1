package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.TimerHandler;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import org.jdom.Document;
import org.jdom.Element;

/**
 * La classe si occupa di gestire le richieste provenieni dal client. Elabora i
 * flag di richiesta restituendo l'XML di risposta
 */
@SuppressWarnings("unchecked")
public class WebRequest {

    private Logger m_oLogger;
    private DatabaseManager m_oDatabaseManager;
    private XMLQueryProperties m_oXMLSqlProperties;
    private TimerHandler m_oTimerHandler;
    
      private Element handleDeleteRequest(Document oDocument, Element oOutputRootElement)
    {
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        Element oRootElement = oDocument.getRootElement();
//aggiungo un result ok se tutto va a buon fine cosi non torno il response vuoto
        Element oResultElement = new Element("RESULT");
        oResultElement.setText("OK");
        oOutputRootElement.addContent(oResultElement);
        
        //gestione errore
        boolean isError = false;
        Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
        Element oResultErrorElement = new Element("RESULT");

        //connessione al database
        Connection oConnection = null;

        if ((oConnection = m_oDatabaseManager.getConnection()) != null)

        {
            try
            {
                List oTableList = oRootElement.getChildren();
                String sModule = oRootElement.getAttributeValue("module");

                if (oTableList != null && !oTableList.isEmpty())

                {
                    //si scorre la lista di tabelle
                    Iterator oTableListIterator = oTableList.iterator();
                    while (oTableListIterator.hasNext())

                    {
                        //si ottiene l'elemento relativo alla tabella
                        Element oTableElement = (Element) oTableListIterator.next();
                        //si costruisce il nome della query di cancellazione a partire dal nome della tabella
                        String sQueryName = "delete_" + oTableElement.getName().toLowerCase();
                        try
                        {
                            //si ottiene l'id da utilizzare nella condizione di ricerca (clausola where)
                            String sID = oTableElement.getAttributeValue("id");
                            String sFieldType = oTableElement.getAttributeValue("type");


                            if (oTableElement.getName().equalsIgnoreCase("CALENDAR_DAYS")) {
                        // i giorni indicati tornano lavorativi (working_day = 1)
                        String[] asIds = sID.split(",");
                        StringBuilder oPlaceholders = new StringBuilder();
                        for (int i = 0; i < asIds.length; i++)
                        {
                            if (i > 0)
                            {
                                oPlaceholders.append(", ");
                            }
                            oPlaceholders.append("?");
                        }
                        sSqlQuery = "UPDATE calendar_days SET working_day = 1 WHERE id IN (" + oPlaceholders + ")";
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            for (int i = 0; i < asIds.length; i++)
                            {
                                bindListValue(oPreparedStatement, i + 1, asIds[i], sFieldType);
                            }
                            oPreparedStatement.execute();
                        }
                                else if (oTableElement.getName().equalsIgnoreCase("USER_CALENDAR_DAYS"))
                        {
                           String sDate = sID.substring(0, sID.indexOf(";"));
                           String sUserId = sID.substring(sID.indexOf(";")+1);
                            // sDate contiene gli estremi della clausola between
                            String[] asBounds = sDate.split("(?i)\\s+and\\s+", 2);
                            if (asBounds.length != 2)
                            {
                                throw new IllegalArgumentException("Invalid date range: " + sDate);
                            }
                            sSqlQuery = "delete from attendances where event_date in ( select date from calendar_days where date between "
                                    + "CAST(? AS DATE) and CAST(? AS DATE)"
                                    + ") and attendance_type is not null and  LOWER(user_id) =  LOWER(?)";
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, unquote(asBounds[0]));
                            oPreparedStatement.setString(2, unquote(asBounds[1]));
                            oPreparedStatement.setString(3, sUserId);
                            oPreparedStatement.execute();
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("USER_ACTIVITY_EVENTS"))
                        {

                            long lEventId = Long.parseLong(sID);
                            Exception e = this.deleteEvents(lEventId);
                            if (e != null)
                            {
                                isError = true;
                                oResultErrorElement.setText("KO : " + e.getMessage());
                                oRootErrorElement.setContent(oResultErrorElement);
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("ERROR in delete USER_ACTIVITY_EVENTS ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }

                            }
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("USERS_X_ACCESS_GROUPS"))
                        {

                            //L'id potrebbe essere tutti
                            String sUserId = sID.substring(0, sID.indexOf(";"));
                            if (sUserId.equalsIgnoreCase("tutti"))
                            {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("delete_user_x_group_all");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sID.substring(sID.indexOf(";") + 1));
                            }
                            else
                            {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("delete_user_x_group");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sUserId);
                                oPreparedStatement.setString(2, sID.substring(sID.indexOf(";") + 1));
                            }
                            oPreparedStatement.execute();
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("ATTENDANCE_EVENT"))
                        {
                            long lAttendanceId = Long.parseLong(sID.substring(0, sID.indexOf(";")));
                            String sEventType = sID.substring(sID.indexOf(";") + 1);

                            Exception e = this.deleteAttendance(lAttendanceId, sEventType);
                            if (e != null)
                            {
                                isError = true;
                                oResultErrorElement.setText("KO : " + e.getMessage());
                                oRootErrorElement.setContent(oResultErrorElement);
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("ERROR in delete Attendance ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }

                            }
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("ATTENDANCES"))
                        {
                            Element oParamElement;
                            oParamElement = oTableElement.getChild("PARAM");
                            Exception e = this.deleteAttendancesAll(oParamElement);
                            if (e != null)
                            {
                                isError = true;
                                oResultErrorElement.setText("KO : " + e.getMessage());
                                oRootErrorElement.setContent(oResultErrorElement);
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("ERROR in delete Attendance ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }

                            }
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("ATTENDANCES"))
                        {
                            sSqlQuery = m_oXMLSqlProperties.getProperty("delete_attendances");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sID.substring(0, sID.indexOf(";")));
                            Date oUtilDate;
                            oUtilDate = (Date) new SimpleDateFormat("yyyy-MM-dd").parse(sID.substring(sID.indexOf(";") + 1));//event_date
                            Date oEventDate = new java.sql.Date(oUtilDate.getTime());
                            oPreparedStatement.setDate(2, oEventDate);
                            oPreparedStatement.execute();
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("ITEMS"))
                        {
                            String sJobId = oTableElement.getAttributeValue("job_id");
                            sSqlQuery = m_oXMLSqlProperties.getProperty("delete_items");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sID);
                            oPreparedStatement.setString(2, sJobId);
                            oPreparedStatement.execute();
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("SCHEDULED_TIMEMARKER"))
                        {
                            sSqlQuery = m_oXMLSqlProperties.getProperty("delete_scheduled_timemarker");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sID);
                            oPreparedStatement.execute();
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("FPC") && sModule.equalsIgnoreCase("ce"))
                        {
                            sSqlQuery = m_oXMLSqlProperties.getProperty("delete_phase_checks");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sID);
                            oPreparedStatement.execute();
                        }
                        else
                        {
                        if (oTableElement.getName().equalsIgnoreCase("JOBS"))
                        {
                            // prima della cancellazione della commessa si aggiorna il numero di strutture
                            // e si cancellano gli eventi della commessa

                            ResultSet oResultSet = null;

                            try
                            {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_structures_per_customer_order");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sID);
                                oResultSet = oPreparedStatement.executeQuery();
                                while (oResultSet.next())
                                {

                                    String sCustomerOrderId = oResultSet.getString("customer_order_id");
                                    int iNumStructures = oResultSet.getInt("num_structures_in_job");
                                    sSqlQuery = m_oXMLSqlProperties.getProperty("update_num_structures_in_job");
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    oPreparedStatement.setInt(1, iNumStructures);
                                    oPreparedStatement.setString(2, sCustomerOrderId);
                                    oPreparedStatement.setString(3, sID);
                                    oPreparedStatement.executeUpdate();
                                }
                                sSqlQuery = m_oXMLSqlProperties.getProperty("delete_job_events");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sID);
                                oPreparedStatement.setString(2, sID);
                                oPreparedStatement.executeUpdate();

                            }
                            catch (Exception e)
                            {
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("Error: ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }
                            }
                            finally {
                                try {
                                    if (oResultSet != null) {
                                        oResultSet.close();
                                    }
                                    oResultSet = null;
                                }
                                catch (Exception e) {
                                    if (m_oLogger != null) {
                                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        if (oTableElement.getName().equalsIgnoreCase("NON_CONFORMITY_EVENTS"))
                        {

                            ResultSet oResultSet = null;

                            try
                            {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_non_conformity_data");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setLong(1, Long.parseLong(sID));
                                oResultSet = oPreparedStatement.executeQuery();
                                if (oResultSet.next())
                                {
                                    String sJobId = oResultSet.getString("customer_order_id");
                                    String sSolutionId = oResultSet.getString("solution_id");
                                    String sNonConformityId = oResultSet.getString("nc_id");
                                    this.updateJobStatus(sJobId, sSolutionId, sNonConformityId, 2, null, null, null, null, null, null, null, false);
                                }
                                oPreparedStatement.close();
                            }
                            catch (Exception e)
                            {
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("Error: ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }
                            }
                            finally {
                                try {
                                    if (oResultSet != null) {
                                        oResultSet.close();
                                    }
                                    oResultSet = null;
                                }
                                catch (Exception e) {
                                    if (m_oLogger != null) {
                                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                    if(oTableElement.getName().equalsIgnoreCase("customer_orders"))
                    {
                        try
                        {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("delete_customer_order_barcodes");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sID);
                                oPreparedStatement.setString(2, sID);
                                oPreparedStatement.execute();
                                sSqlQuery = m_oXMLSqlProperties.getProperty("delete_job_events");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sID);
                                oPreparedStatement.setString(2, sID);
                                oPreparedStatement.executeUpdate();
                            }
                            
                        catch (Exception e)
                        {
                            if (m_oLogger != null)
                            {
                                m_oLogger.LogError("Error: " + e.getMessage());
                            }
                            else
                            {
                                e.printStackTrace();
                            }
                        }   
                    }
                    
                            sSqlQuery = m_oXMLSqlProperties.getProperty(sQueryName);

                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            if (sFieldType != null && !sFieldType.equalsIgnoreCase(""))
                            {
                                if (sFieldType.equalsIgnoreCase("int"))
                                {
                                    oPreparedStatement.setInt(1, Integer.parseInt(sID));
                                }
                                else if (sFieldType.equalsIgnoreCase("long"))
                                {
                                    oPreparedStatement.setLong(1, Long.parseLong(sID));
                                }
                                else
                                {
                                    oPreparedStatement.setString(1, sID);
                                }
                            }
                            else
                            {
                                oPreparedStatement.setString(1, sID);
                            }

                            oPreparedStatement.execute();
                          }
                            
                            // si verifica se è stata richiesta la cancellazione di un work station
                            if (oTableElement.getName().equalsIgnoreCase("WORKSTATIONS")||oTableElement.getName().equalsIgnoreCase("TOOLS"))
                            {
                                //si estraggono l'id della work station dall'attibuto id
                                String sId = oTableElement.getAttributeValue("id").substring(oTableElement.getAttributeValue("id").indexOf("=")+1);
                                //si costruisce l'id dell'item
                                String sTag = oTableElement.getName().equalsIgnoreCase("WORKSTATIONS") ? "maintenance" : "calibration";
                                //si formula la query di cancellazione dell'item associato alla work station
                                sSqlQuery = m_oXMLSqlProperties.getProperty("delete_scheduled_item_by_id");

                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sId+"_"+sTag);
                                oPreparedStatement.execute();
                                //si resettano i timer relativi
                                m_oTimerHandler.resetTimers();                                
                            }
                            if (oTableElement.getName().equalsIgnoreCase("SCHEDULED_REPORT"))
                            {
                                m_oTimerHandler.resetTimers();
                            }
                            else if (oTableElement.getName().equalsIgnoreCase("SCHEDULED_TIMEMARKER"))
                            {
                                m_oTimerHandler.resetTimemarkerTimers();
                            }
                        }
                            catch (Exception e)
                            {
                                isError = true;
                                oResultErrorElement.setText("KO : " + e.getMessage());
                                oRootErrorElement.setContent(oResultErrorElement);
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("ERROR in webRequest ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                 }

            }
            catch (Exception e)
            {
                isError = true;
                oResultErrorElement.setText("KO : " + e.getMessage());
                oRootErrorElement.setContent(oResultErrorElement);
            }
            finally
            {
                try
                {
                    if (oPreparedStatement != null)
                    {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch (Exception e)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }
                }
                try
                {
                    m_oDatabaseManager.closeConnection(oConnection);
                }
                catch (Exception e)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!isError)
        {
            return oOutputRootElement;
        }
        else
        {
            return oRootErrorElement;
        }
    }

    private static String unquote(String sValue)
    {
        String sTrimmed = sValue.trim();
        if (sTrimmed.length() >= 2 && sTrimmed.startsWith("'") && sTrimmed.endsWith("'"))
        {
            return sTrimmed.substring(1, sTrimmed.length() - 1).replace("''", "'");
        }
        return sTrimmed;
    }

    private static void bindListValue(PreparedStatement oPreparedStatement, int iIndex, String sValue, String sFieldType) throws java.sql.SQLException
    {
        String sTrimmed = sValue.trim();
        if ("int".equalsIgnoreCase(sFieldType))
        {
            oPreparedStatement.setInt(iIndex, Integer.parseInt(unquote(sTrimmed)));
        }
        else if ("long".equalsIgnoreCase(sFieldType))
        {
            oPreparedStatement.setLong(iIndex, Long.parseLong(unquote(sTrimmed)));
        }
        else if (sTrimmed.matches("-?\\d+"))
        {
            oPreparedStatement.setLong(iIndex, Long.parseLong(sTrimmed));
        }
        else
        {
            oPreparedStatement.setString(iIndex, unquote(sTrimmed));
        }
    }
}
