package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import org.jdom.Element;

public class WebRequest {

    private Logger m_oLogger;
	private com.torbevex.nos2.core.DatabaseManager m_oDatabaseManager;
    private XMLQueryProperties m_oXMLSqlProperties;

	private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private NOS2Configuration m_oNOS2Configuration;

    // Builds the job element, with its phases and work sessions, from the database for one job id.
    private java.util.List getJobSessionTimes(Element oRowElement ) {
    	String sJobId;
        String sBarcodes;
        String sJobTimeCategoryId;
        String sPhaseId;
        java.util.List oRowlist = new java.util.ArrayList();
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        ResultSet oResultSet3 = null;
        String sSqlQuery = "";

        Element oJobPhaseElement;
        Element oJobSessionElement;
        Element oJobElement;
        Element oElement;
        Element oSessionsElement;
        String sUserId;
        Element oNcElement;
        int iStatus = 0;
        String sStatus = "";

        if( (oConnection = m_oDatabaseManager.getConnection()) != null ) {
            try {
                sJobId = oRowElement.getText();

                sBarcodes = "";
                // Get Job Barcodes
                sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_2");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oPreparedStatement.setString(1,sJobId);
                oResultSet = oPreparedStatement.executeQuery();
                if(oResultSet.next()) {
                    sBarcodes = oResultSet.getString("barcode");
                    iStatus = oResultSet.getInt("state");
                }
                else {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_by_code");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1,sJobId);
                    ResultSet oOrderResultSet = oPreparedStatement.executeQuery();
                    if(oOrderResultSet.next()) {
                        sBarcodes = oOrderResultSet.getString("barcode");
                        iStatus = oOrderResultSet.getInt("state");
                    }
                }
                if(!sBarcodes.equals("") ){
                    if(sBarcodes.length() > 6 && m_oNOS2Configuration.getJobImportProtocolName().equalsIgnoreCase("fpp2nrl") )
                        sBarcodes = sBarcodes.substring( 0, 6) + "%";
                    else
                        sBarcodes += "%";

                    oJobElement = new Element("job");
                    oJobElement.setAttribute("id", sJobId);

                    sStatus = "";
                    if((iStatus ==3)|| (iStatus == 4))
                        sStatus = "closed";
                    else
                        sStatus = "open";

                    oJobElement.setAttribute("status", sStatus);

                    // Get List of Categories
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_categories_all");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                    oResultSet = oPreparedStatement.executeQuery();
                    while(oResultSet.next()) {
                        sJobTimeCategoryId = oResultSet.getString("time_category_id");

                        oJobPhaseElement = new Element("phase");
                        oJobPhaseElement.setAttribute("id", sJobTimeCategoryId);

                        oSessionsElement = new Element("sessions");

                        ResultSet oResultSet1 = null;
                        try {
                            sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_phase_activity_times");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sBarcodes);
                            oPreparedStatement.setString(2, sJobTimeCategoryId);

                            oResultSet1 = oPreparedStatement.executeQuery();

                            while(oResultSet1.next()) {
                                long lOpeningTimestamp, lClosingTimestamp, lUpdateTime;
                                long lTime;
                                long lId;

                                lId = oResultSet1.getLong("id");

                                lOpeningTimestamp = oResultSet1.getLong("opening_timestamp");
                                lClosingTimestamp = oResultSet1.getLong("closing_timestamp");
                                lTime = lClosingTimestamp - lOpeningTimestamp;

                                sUserId = oResultSet1.getString("user_id");
                                sPhaseId = oResultSet1.getString("phase_id");
                                int iInProgress = oResultSet1.getInt("in_progress");
                                lUpdateTime = oResultSet1.getLong("update_time");
                                int iOperations = 0;
                                String sClosingType = "suspended";
                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_operations_per_session");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setLong(1, lOpeningTimestamp);
                                oPreparedStatement.setLong(2, lClosingTimestamp);
                                oPreparedStatement.setString(3, sUserId);
                                oPreparedStatement.setString(4, sPhaseId);
                                oPreparedStatement.setString(5, sJobId);
                                ResultSet oResultSet2 = oPreparedStatement.executeQuery();
                                if (oResultSet2.next()) {
                                    iOperations = oResultSet2.getInt("operations");
                                }
                                if (iOperations > 0) {
                                    sClosingType = "closed";
                                }
                                if (iInProgress == 1) {
                                    sClosingType = "in progress";
                                }
                                oResultSet2.close();
                                oPreparedStatement.close();
                                
                                oJobSessionElement = new Element("session");
                                oJobSessionElement.setAttribute("id", String.valueOf(lId));
                                oJobSessionElement.setAttribute("deleted", "0");
                                oJobSessionElement.setAttribute("update_time", String.valueOf(lUpdateTime));

                                oElement = new Element("user_id");
                                oElement.setText(sUserId);
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("start");
                                oElement.setText(lOpeningTimestamp != 0 ? m_oExtendDateFormat.format(new java.sql.Date(lOpeningTimestamp )) : "");
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("end");
                                oElement.setText(lClosingTimestamp != 0 ? m_oExtendDateFormat.format(new java.sql.Date(lClosingTimestamp )) : "");
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("time");
                                oElement.setText(String.valueOf(lTime));
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("closing_type");
                                oElement.setText( sClosingType);
                                oJobSessionElement.addContent(oElement);

                                // Get non-conformities of the session
                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_nc_per_session");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setLong(1, lOpeningTimestamp);
                                oPreparedStatement.setLong(2, lClosingTimestamp);
                                oPreparedStatement.setString(3, sUserId);
                                oPreparedStatement.setString(4, sPhaseId);
                                oPreparedStatement.setString(5, sJobId);

                                oResultSet2 = oPreparedStatement.executeQuery();
                                while (oResultSet2.next()) {
                                    long lNcEventId = oResultSet2.getLong("non_conformity_event_id");
                                    long lTimestamp = oResultSet2.getLong("timestamp");
                                    String sNcDescription = oResultSet2.getString("nc_description");
                                    String sSolutionDescription = oResultSet2.getString("solution_description");
                                    String sNcCustomDescription = oResultSet2.getString("notes");

                                    oNcElement = new Element("nc");
                                    oNcElement.setAttribute("id", String.valueOf(lNcEventId));

                                    oElement = new Element("date");
                                    oElement.setText(lTimestamp != 0 ?
                                        m_oExtendDateFormat.format( new java.sql.Date( lTimestamp )) : "");
                                    oNcElement.addContent(oElement);

                                    oElement = new Element("description");
                                    if(sNcCustomDescription == null)
                                        sNcCustomDescription = "";
                                    sNcDescription = sNcDescription.equals("") ? sNcCustomDescription : sNcDescription +" - "+ sNcCustomDescription;
                                    oElement.setText(sNcDescription);
                                    oNcElement.addContent(oElement);

                                    oElement = new Element("solution");
                                    oElement.setText(sSolutionDescription);
                                    oNcElement.addContent(oElement);

                                    oJobSessionElement.addContent(oNcElement);
                                }
                                oResultSet2.close();
                                oPreparedStatement.close();
                                oSessionsElement.addContent(oJobSessionElement);
                                oJobSessionElement = null;
                            }
                            sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_phase_activity_times2");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sJobId);
                            oPreparedStatement.setString(2, sJobTimeCategoryId);

                            oResultSet1 = oPreparedStatement.executeQuery();
                            while(oResultSet1.next()) {
                                long lOpeningTimestamp, lClosingTimestamp, lUpdateTime;
                                long lTime;
                                long lId;

                                lId = oResultSet1.getLong("id");
                                lOpeningTimestamp = oResultSet1.getLong("opening_timestamp");
                                lClosingTimestamp = oResultSet1.getLong("closing_timestamp");
                                lTime = oResultSet1.getLong("time");

                                sUserId = oResultSet1.getString("user_id");
                                sPhaseId = oResultSet1.getString("phase_id");
                                int iInProgress = oResultSet1.getInt("in_progress");
                                lUpdateTime = oResultSet1.getLong("update_time");
                                int iOperations = 0;
                                String sClosingType = "suspended";

                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_operations_per_session");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setLong(1, lOpeningTimestamp);
                                oPreparedStatement.setLong(2, lClosingTimestamp);
                                oPreparedStatement.setString(3, sUserId);
                                oPreparedStatement.setString(4, sPhaseId);
                                oPreparedStatement.setString(5, sJobId);
                                ResultSet oResultSet2 = oPreparedStatement.executeQuery();
                                if (oResultSet2.next()) {
                                    iOperations = oResultSet2.getInt("operations");
                                }
                                if (iOperations > 0) {
                                    sClosingType = "closed";
                                }
                                if (iInProgress == 1) {
                                    sClosingType = "in progress";
                                }
                                oResultSet2.close();
                                oPreparedStatement.close();

                                oJobSessionElement = new Element("session");
                                oJobSessionElement.setAttribute("id", String.valueOf(lId));
                                oJobSessionElement.setAttribute("deleted", "0");
                                oJobSessionElement.setAttribute("update_time", String.valueOf(lUpdateTime));

                                oElement = new Element("user_id");
                                oElement.setText(sUserId);
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("start");
                                oElement.setText(lOpeningTimestamp != 0 ? m_oExtendDateFormat.format(new java.sql.Date(lOpeningTimestamp)) : "");
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("end");
                                oElement.setText(lClosingTimestamp != 0 ? m_oExtendDateFormat.format(new java.sql.Date(lClosingTimestamp)) : "");
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("time");
                                oElement.setText(String.valueOf(lTime));
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("closing_type");
                                oElement.setText(sClosingType);
                                oJobSessionElement.addContent(oElement);

                                oSessionsElement.addContent(oJobSessionElement);
                                oJobSessionElement = null;
                            }
                            // Deleted sessions
                            sSqlQuery = m_oXMLSqlProperties.getProperty("get_deleted_events");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sJobId);
                            oPreparedStatement.setString(2, sJobTimeCategoryId);
                            oPreparedStatement.setString(3, sJobId);
                            oPreparedStatement.setString(4, sJobTimeCategoryId);
                            oResultSet1 = oPreparedStatement.executeQuery();
                            while(oResultSet1.next()) {
                                long lId = oResultSet1.getLong("id");
                                oJobSessionElement = new Element("session");
                                oJobSessionElement.setAttribute("id", String.valueOf(lId));
                                oJobSessionElement.setAttribute("deleted", "1");
                                oSessionsElement.addContent(oJobSessionElement );
                                oJobSessionElement = null;
                            }
                            oJobPhaseElement.addContent(oSessionsElement);
                        }
                        catch(Exception e ) {
                            if(m_oLogger != null )
                                m_oLogger.LogThrown("Error: ", e);
                            else
                                e.printStackTrace();
                        }
                        finally {
                            if(oResultSet1 != null) {
                                try {
                                    oResultSet1.close();
                                    oResultSet1 = null;
                                }
                                catch(Exception e ) {
                                    if( m_oLogger != null )
                                        m_oLogger.LogThrown("Error during oResultSet1.close ", e );
                                    else
                                        e.printStackTrace();
                                }
                            }
                        }

                        oJobElement.addContent(oJobPhaseElement);
                    }
                    oRowlist.add(oJobElement);
                }
            }
            catch(Exception e ) {
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown("ERROR in getJobTimes ", e);
                }
                else
                    e.printStackTrace();

                return null;
            }
            finally {
                try {
                    if(oPreparedStatement != null) {
                        oPreparedStatement.close();
                        oPreparedStatement = null;
                    }
                }
                catch(Exception e ) {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e );
                    else
                        e.printStackTrace();
                }
                try {
                    if(oResultSet != null) {
                        oResultSet.close();
                        oResultSet = null;
                    }
                }
                catch(Exception e ) {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown("Error during oResultSet.close ", e );
                    else
                        e.printStackTrace();
                }
                try {
                    if(oResultSet3 != null) {
                        oResultSet3.close();
                        oResultSet3 = null;
                    }
                }
                catch(Exception e ) {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown("Error during oResultSet2.close ", e );
                    else
                        e.printStackTrace();
                }
                try {
                    m_oDatabaseManager.closeConnection(oConnection );
                }
                catch(Exception e ) {
                    if(m_oLogger != null )
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else
                        e.printStackTrace();
                }
            }
        }

        return oRowlist;
    }
}
