package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class WebRequest {
    private Logger m_oLogger;
    private DatabaseManager m_oDatabaseManager;
    private XMLQueryProperties m_oXMLSqlProperties;
    private NOS2Configuration m_oNOS2Configuration;

    private List getUserId(Element oExternalElement) {
        ArrayList oResults = new ArrayList();

        java.sql.Connection oConnection = null;
        java.sql.PreparedStatement oStatement = null;
        java.sql.ResultSet oResultSet = null;
        String sSQL = "";
        String sQueryName = "";
        String pw = "";
        String id = "";
        oConnection = m_oDatabaseManager.getConnection();
        if (oConnection != null) {
            try {
                sQueryName = "getUserByPw";
                pw = oExternalElement.getAttributeValue("pw");
                if (pw != null && !pw.equals("")) {
                    sSQL = m_oXMLSqlProperties.getProperty(sQueryName);
                    oStatement = oConnection.prepareStatement(sSQL);
                    oStatement.setString(1, pw);
                    oResultSet = oStatement.executeQuery();
                    if (oResultSet.next()) {
                        id = oResultSet.getString("id");
                    }
                }
                Element e = new Element("USER");
                e.setAttribute("id", id);
                oResults.add(e);
            } catch (Throwable e) {
                m_oLogger.LogError("ERROR findByBarcode: " + e.getMessage());

                e.printStackTrace();
            } finally {
                try {
                    if (oStatement != null) {
                        oStatement.close();
                    }
                    oStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                }
                try {
                    if (oResultSet != null) {
                        oResultSet.close();
                    }
                    oResultSet = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    }
                }
                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                }
            }
        }
        return oResults;

    }

    private int getAutomaticsWorkstations() {

        java.sql.Connection oConnection = null;
        java.sql.PreparedStatement oStatement = null;
        java.sql.ResultSet oResultSet = null;
        String sSQL = "";
        int numWorkstations = 0;
        oConnection = m_oDatabaseManager.getConnection();
        if (oConnection != null) {
            try {

                sSQL = m_oXMLSqlProperties.getProperty("get_automatic_workstations_num");
                oStatement = oConnection.prepareStatement(sSQL);
                oResultSet = oStatement.executeQuery();
                if (oResultSet.next()) {
                    numWorkstations = oResultSet.getInt("num");
                }

            } catch (Throwable e) {
                m_oLogger.LogError("ERROR getAutomaticsWorkstations: " + e.getMessage());

                e.printStackTrace();
            } finally {
                try {
                    if (oStatement != null) {
                        oStatement.close();
                    }
                    oStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                }
                try {
                    if (oResultSet != null) {
                        oResultSet.close();
                    }
                    oResultSet = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    }
                }
                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                }
            }
        }
        return numWorkstations;

    }

    private List getFPWorkshopItems(Element oExternalElement, String sQueryName) {

        ArrayList oResults = new ArrayList();

        java.sql.Connection oConnection = null;
        java.sql.PreparedStatement oStatement = null;
        java.sql.ResultSet oResultSet = null;
        String sSQL = "";
        oConnection = m_oDatabaseManager.getConnection();
        if (oConnection != null) {
            try {
                Element oEntity = new Element("ENTITY").setText("documents");
                Element oPreset = new Element("PRESET").setText("items");
                oResults.add(oEntity);
                oResults.add(oPreset);
                String sJobId = oExternalElement.getAttributeValue("job_id");
                String sPhaseId = oExternalElement.getAttributeValue("phase_id");
                String sWorkstationId = oExternalElement.getAttributeValue("workstation_id");
                String sPrinterName = "";
                //get printer name from the workstation
                if (sWorkstationId != null) {
                    sSQL = m_oXMLSqlProperties.getProperty("select_workstation");
                    oStatement = oConnection.prepareStatement(sSQL);
                    oStatement.setString(1, sWorkstationId);
                    oResultSet = oStatement.executeQuery();
                    if (oResultSet.next()) {
                        sPrinterName = oResultSet.getString("printer_name");
                        if (sPrinterName != null) {
                            sPrinterName = sPrinterName.replaceAll("\\\\", "\\|");
                        }
                    }
                    oStatement.close();
                }
                String sPhaseLevel = "";
                int matriculation = 0;

                //select phase level
                sSQL = m_oXMLSqlProperties.getProperty("get_phase_level");
                oStatement = oConnection.prepareStatement(sSQL);
                oStatement.setString(1, sPhaseId);
                java.sql.ResultSet oResultSet2 = oStatement.executeQuery();
                if (oResultSet2.next()) {
                    sPhaseLevel = oResultSet2.getString("sub_assembly_level_id");
                    matriculation = oResultSet2.getInt("matriculation");
                }
                oResultSet2.close();

                if (m_oNOS2Configuration.getJobImportProtocolName().equalsIgnoreCase("fpp2nrl")) {
                    sSQL = m_oXMLSqlProperties.getProperty("select_fpw_items_1");
                } else {
                    sSQL = m_oXMLSqlProperties.getProperty("select_fpw_items_2");
                }
                oStatement = oConnection.prepareStatement(sSQL);
                oStatement.setString(1, sJobId);
                oStatement.setString(2, sPhaseId);
                oResultSet = oStatement.executeQuery();
                List olistItem = setRowFields(oResultSet, "ITEM", "", null);
                if (olistItem != null && !olistItem.isEmpty()) {
                    for (Iterator iter = olistItem.iterator(); iter.hasNext(); ) {
                        Element eItem = (Element) iter.next();
                        //Get the SN if "matriculation" == 1 and add the attribute
                        String itemBarcode = eItem.getAttributeValue("BARCODE");
                        int done = Integer.valueOf(eItem.getAttributeValue("DONE"));
                        //DONE = -1 is sent as an empty value
                        if (done == -1) {
                            eItem.setAttribute("DONE", "");
                        } else {
                            eItem.setAttribute("DONE", String.valueOf(done));
                        }
                        int sn = 0;//serial numbers
                        if (matriculation == 1) {
                            sSQL = m_oXMLSqlProperties.getProperty("select_items_x_serial_numbers_2");
                            oStatement = oConnection.prepareStatement(sSQL);
                            oStatement.setString(1, itemBarcode);
                            java.sql.ResultSet oResultSet5 = oStatement.executeQuery();
                            if (oResultSet5.next()) {
                                int quantity = oResultSet5.getInt("quantity");
                                sn = oResultSet5.getInt("serial_numbers");
                                //serial numbers never exceed the item quantity
                                if (quantity < sn) {
                                    sn = quantity;
                                }

                                eItem.setAttribute("SN", String.valueOf(sn));
                            }
                            oResultSet5.close();
                            oStatement.close();

                        }

                        oResults.add(eItem);
                    }//_for
                }

                oStatement.close();

                //get open activity descriptions
                String sActivityId = oExternalElement.getAttributeValue("activity_id");
                //if open activity exists: add tag OPEN_ACTIVITY
                if (sActivityId != null && !sActivityId.equals("")) {

                    long openingTimestamp = 0;
                    String bList = "";
                    long operatorTime = System.currentTimeMillis();
                    String sWorkstationDescription = "";
                    long totalTime = 0;
                    String sPhaseDescription = "";
                    // get activity
                    sSQL = m_oXMLSqlProperties.getProperty("get_activity_by_id");
                    oStatement = oConnection.prepareStatement(sSQL);
                    oStatement.setLong(1, Long.parseLong(sActivityId));
                    oResultSet = oStatement.executeQuery();
                    if (oResultSet.next()) {

                        bList = "";
                        openingTimestamp = oResultSet.getLong("opening_timestamp");
                        operatorTime = (operatorTime - openingTimestamp);
                        sJobId = oResultSet.getString("job_id");
                        bList = oResultSet.getString("barcodes");
                        if (bList == null) {
                            bList = "";
                        }
                        sWorkstationDescription = oResultSet.getString("workstation_description");
                        sPhaseDescription = oResultSet.getString("phase_description");
                        sPhaseId = oResultSet.getString("phase_id");
                        sPrinterName = oResultSet.getString("printer_name");
                        if (sPrinterName != null) {
                            sPrinterName = sPrinterName.replaceAll("\\\\", "\\|");
                        }

                        long expectedTime = oResultSet.getLong("expected_time");
                        // get totalTime for user definition
                        totalTime = 0;
                        sSQL = m_oXMLSqlProperties.getProperty("get_job_phase_user_time");
                        oStatement = oConnection.prepareStatement(sSQL);
                        oStatement.setString(1, sJobId);
                        oStatement.setString(2, sJobId);
                        oStatement.setString(3, sPhaseId);
                        oStatement.setString(4, oResultSet.getString("user_id"));
                        oResultSet = oStatement.executeQuery();
                        if (oResultSet.next()) {
                            totalTime = oResultSet.getLong("time");
                        }
                        operatorTime += totalTime;
                        openingTimestamp -= totalTime;

                        //create the OPEN_ACTIVITY
                        Element oElement = new Element("OPEN_ACTIVITY");

                        oElement.setAttribute("phase_description", sPhaseDescription);
                        oElement.setAttribute("phase_id", sPhaseId);
                        oElement.setAttribute("workstation_description", (sWorkstationDescription != null) ? sWorkstationDescription : "");
                        oElement.setAttribute("workstation_id", (sWorkstationId != null) ? sWorkstationId : "");
                        oElement.setAttribute("opening_timestamp", String.valueOf(openingTimestamp));
                        oElement.setAttribute("operator_time", String.valueOf(operatorTime));
                        oElement.setAttribute("job_id", sJobId);

                        oElement.setAttribute("direct", (sJobId != null && !sJobId.equals("")) ? "1" : "0");
                        oElement.setAttribute("id", sActivityId);
                        if (sPrinterName != null) {
                            oElement.setAttribute("printer_name", sPrinterName);
                        }
                        oElement.setAttribute("expected_time", String.valueOf(expectedTime));

                        oElement.setAttribute("phase_level", String.valueOf(("job".equalsIgnoreCase(sPhaseLevel) ? "job" : "item")));
                        oElement.setAttribute("matriculation", String.valueOf(matriculation));
                        try {
                            String[] sHHMMSS = toTimeString(expectedTime).split(":");

                            oElement.setAttribute("HH", sHHMMSS[0]);
                            oElement.setAttribute("MM", sHHMMSS[1]);
                            oElement.setAttribute("SS", sHHMMSS[2]);
                        } catch (Exception e) {
                            oElement.setAttribute("HH", "00");
                            oElement.setAttribute("MM", "00");
                            oElement.setAttribute("SS", "00");
                        }
                        oElement.setAttribute("job_type", ((bList.startsWith("1")) ? "lot" : "job"));
                        oResults.add(oElement);

                    }

                } //workstation with no open activity
                else {
                    if (matriculation != 0) {
                        Element oMatriculation = new Element("MATRICULATION").setText("1");
                        oResults.add(oMatriculation);
                    }
                }

                if (sPrinterName != null && !sPrinterName.equals("")) {

                    Element oPrinter = new Element("PRINTER").setText(sPrinterName);
                    oResults.add(oPrinter);
                }

                Element oPTPhase = new Element("PHASE").setText((sPhaseLevel != null ? sPhaseLevel : ""));
                oResults.add(oPTPhase);
            } catch (Throwable e) {
                m_oLogger.LogError("ERROR getFPWorkshopItems :" + e.getMessage());

                e.printStackTrace();
            } finally {
                try {
                    if (oStatement != null) {
                        oStatement.close();
                    }
                    oStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                }
                try {
                    if (oResultSet != null) {
                        oResultSet.close();
                    }
                    oResultSet = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    }
                }
                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                }
            }
        }
        return oResults;
    }
}
