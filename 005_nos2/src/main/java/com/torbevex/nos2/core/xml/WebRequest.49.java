package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.updater.Updater;
import com.torbevex.nos2.util.Logger;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

public class WebRequest {
    private Logger m_oLogger;
    private DatabaseManager m_oDatabaseManager;
    private XMLQueryProperties m_oXMLSqlProperties;
    private NOS2Configuration m_oNOS2Configuration;
    private Updater m_oUpdater;

    private int setSerialNumber(Element oQueryElement) {
        // 0 = no error
        // 1 = no free item slot found for the serial number
        // 2 = serial number already assigned
        int iStatus = 0;

        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {
                String sSerialNumber = oQueryElement
                        .getAttributeValue("serial_number");

                if (sSerialNumber.startsWith("F2"))
                    sSerialNumber = sSerialNumber.substring(2);

                if (!sSerialNumber.equalsIgnoreCase("")) {
                    sSerialNumber = checkMatriculationNumber(sSerialNumber);
                }

                boolean isMatriculationOk = true;
                String sSqlQuery = m_oXMLSqlProperties
                        .getProperty("select_serial_number");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oPreparedStatement.setString(1, sSerialNumber);
                oResultSet = oPreparedStatement.executeQuery();
                if (!oResultSet.next()) {
                    sSqlQuery = m_oXMLSqlProperties
                            .getProperty("insert_serial_number");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sSerialNumber);
                    oPreparedStatement.execute();
                } else {
                    sSqlQuery = m_oXMLSqlProperties
                            .getProperty("select_items_x_serial_numbers_by_serial_number");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sSerialNumber);
                    oResultSet = oPreparedStatement.executeQuery();
                    if (oResultSet.next())
                        isMatriculationOk = false;
                }

                if (isMatriculationOk) {

                    String sItemId = oQueryElement.getAttributeValue("item_id");

                    sSqlQuery = m_oXMLSqlProperties
                            .getProperty("select_items_x_serial_numbers_2");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sItemId);
                    oResultSet = oPreparedStatement.executeQuery();
                    boolean isFound = false;
                    // assign the serial number to the first item with a free slot
                    while (!isFound && oResultSet.next()) {
                        long lItemId = oResultSet.getLong("id");
                        int iQuantity = oResultSet.getInt("quantity");
                        int iSerialNumbers = oResultSet.getInt("serial_numbers");
                        if (iQuantity > iSerialNumbers) {
                            if (!isFound) {
                                sSqlQuery = m_oXMLSqlProperties
                                        .getProperty("insert_items_x_serial_numbers");
                                oPreparedStatement = oConnection
                                        .prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sSerialNumber);
                                oPreparedStatement.setLong(2, lItemId);
                                oPreparedStatement.execute();
                                isFound = true;

                            }
                        }
                    }

                    if (!isFound)
                        iStatus = 1;

                    String sCustomerOrderId = "";
                    int iCustomerOrderState = 0;

                    sSqlQuery = m_oXMLSqlProperties
                            .getProperty("select_customer_order_by_item_new");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sItemId);
                    oResultSet = oPreparedStatement.executeQuery();
                    if (oResultSet.next()) {
                        sCustomerOrderId = oResultSet.getString("id");
                        iCustomerOrderState = oResultSet.getInt("state");
                    }

                    sSqlQuery = m_oXMLSqlProperties
                            .getProperty("select_items_x_serial_numbers_job");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sCustomerOrderId);
                    oResultSet = oPreparedStatement.executeQuery();
                    if (oResultSet.next()) {
                        int iQuantity = oResultSet.getInt("quantity");
                        int iSerialNumbers = oResultSet.getInt("serial_numbers");
                        if (iSerialNumbers >= iQuantity)
                            if (iCustomerOrderState == 3
                                    || iCustomerOrderState == 4) {
                                sSqlQuery = m_oXMLSqlProperties
                                        .getProperty("update_customer_order_wi_ready");
                                oPreparedStatement = oConnection
                                        .prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sCustomerOrderId);
                                oPreparedStatement.execute();
                            }
                    }
                } else
                    iStatus = 2;

            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error in saving message ", e);
                } else {
                    e.printStackTrace();
                }
            } finally {
                // release db connection
                try {
                    if (oPreparedStatement != null)
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown(
                                "Error during oPreparedStatement.close ", e);
                    else
                        e.printStackTrace();
                }
                try {
                    if (oResultSet != null)
                        oResultSet.close();
                    oResultSet = null;
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    else
                        e.printStackTrace();
                }
                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger
                                .LogThrown(
                                        "Error during m_oDatabaseManager.closeConnection( oConnection ) ",
                                        e);
                    else
                        e.printStackTrace();
                }
            }
        }

        return iStatus;
    }

    private void updateUserRole(String sRoleName, String sRoleMode) {

        PreparedStatement oPreparedStatement = null;
        Connection oConnection = m_oDatabaseManager.getConnection();

        if (oConnection != null) {
            try {

                if (sRoleMode.equalsIgnoreCase("delete")) {
                    String sSqlQuery = m_oXMLSqlProperties
                            .getProperty("delete_module_role");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sRoleName);
                    oPreparedStatement.execute();
                } else {
                    try {
                        String sSqlQuery = m_oXMLSqlProperties
                                .getProperty("insert_user_x_role");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, "admin");
                        oPreparedStatement.setString(2, sRoleName);
                        oPreparedStatement.execute();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error: ", e);
                } else {
                    e.printStackTrace();
                }
            } finally {
                // release db connection
                try {
                    if (oPreparedStatement != null)
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown(
                                "Error during oPreparedStatement.close ", e);
                    else
                        e.printStackTrace();
                }

                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger
                                .LogThrown(
                                        "Error during m_oDatabaseManager.closeConnection( oConnection ) ",
                                        e);
                    else
                        e.printStackTrace();
                }
            }
        }
    }

    private List downloadUpdates(String sLang) {

        List oRowlist = new ArrayList();

        Element oRowElement = null;

        try {
            m_oNOS2Configuration
                    .setAutomaticUpdatesEnabled(
                            true,
                            m_oNOS2Configuration
                                    .getConfigurationsFolder()
                                    + File.separator + "config.prop");
            m_oUpdater.setUpdatesRequest();

            oRowElement = new Element("DOWNLOAD").setText("OK");
            oRowlist.add(oRowElement);

        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in downloadUpdates ", e);
            } else {
                e.printStackTrace();
            }
        }

        return oRowlist;
    }

    private List findOnWI(String sCustomerIrderId, String sLang) {
        List oRowlist = new ArrayList();

        String sSqlQuery = "";

        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Element oResultElement = new Element("ROW");
        String sStatus = "";
        Connection oConnection;

        if ((oConnection = m_oDatabaseManager.getConnection()) == null)
            return oRowlist;

        try {

            String sWIAbsoluteFileName = "";
            Nos2Bundle oBundle = new Nos2Bundle(sLang, "neuralRB");

            int iStatus = 0;

            sSqlQuery = m_oXMLSqlProperties.getProperty("get_wi_filename");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oPreparedStatement.setString(1, sCustomerIrderId);
            oResultSet = oPreparedStatement.executeQuery();
            if (oResultSet.next()) {
                sWIAbsoluteFileName = oResultSet.getString("filename");
                if (sWIAbsoluteFileName != null) {
                    File oWIFile = new File(sWIAbsoluteFileName);
                    String sWIFileName = oWIFile.getName();
                    sWIFileName = sWIFileName.replace(".wij", ".C16");

                    File oSendResultFile = new File(m_oNOS2Configuration
                            .getNotificationsFolder()
                            + File.separator + sWIFileName);
                    if (oSendResultFile.exists()) {
                        FileReader oFileReader = null;
                        BufferedReader oBufferedReader = null;
                        try {
                            oFileReader = new FileReader(oSendResultFile);
                            oBufferedReader = new BufferedReader(oFileReader);
                            String line = "";
                            // the first "status" line holds the send result
                            while ((line = oBufferedReader.readLine()) != null) {
                                if (line.toLowerCase().contains("status")) {
                                    iStatus = Integer.parseInt(line
                                            .substring(line.indexOf("=") + 1));
                                    break;
                                }
                            }

                            oBufferedReader.close();
                            oFileReader.close();

                        } catch (Exception e) {
                            m_oLogger.LogThrown("ERROR interface reading C16 file",
                                    e);
                        } finally {
                            if (oBufferedReader != null) {
                                oBufferedReader.close();
                                oBufferedReader = null;
                            }

                            if (oFileReader != null) {
                                oFileReader.close();
                                oFileReader = null;
                            }
                        }
                    } else {
                        sSqlQuery = m_oXMLSqlProperties
                                .getProperty("get_wi_notification_status");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sCustomerIrderId);
                        oResultSet = oPreparedStatement.executeQuery();
                        if (oResultSet.next()) {
                            iStatus = oResultSet.getInt(1);
                        } else {
                            sStatus = oBundle.get("NOTIFICATION_NOT_SENT");
                        }
                    }

                    if (iStatus != 0) {
                        switch (iStatus) {
                        case '@':
                            sStatus = oBundle.get("NOTIFICATION_SENT");
                            break;
                        case 'A':
                            sStatus = oBundle.get("NOTIFICATION_NOT_SENT");
                            break;
                        case 'B':
                            sStatus = oBundle.get("NOTIFICATION_REFUSED");
                            break;
                        case 'C':
                            sStatus = oBundle
                                    .get("NOTIFICATION_ATTACH_NOT_FOUND");
                            break;
                        case '0':
                            sStatus = oBundle.get("WINID_NOT_ENABLED");
                            break;
                        default:
                            sStatus = "NOT_SENT";
                        }
                    } else
                        sStatus = oBundle.get("NOTIFICATION_NOT_SENT");

                } else
                    sStatus = oBundle.get("NOTIFICATION_NOT_SENT");
            } else
                sStatus = "NO_JOB_FOUND";

            oResultElement.setAttribute("CO_ID", sCustomerIrderId);
            oResultElement.setAttribute("STATUS", sStatus);
            oRowlist.add(oResultElement);

        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in getChecksList ", e);
            } else {
                e.printStackTrace();
            }
            oRowlist = null;
        } finally {
            try {
                if (oPreparedStatement != null)
                    oPreparedStatement.close();
                oPreparedStatement = null;
            } catch (Exception e) {
                if (m_oLogger != null)
                    m_oLogger.LogThrown("Error during oPreparedStatement.close ",
                            e);
                else
                    e.printStackTrace();
            }
            try {
                if (oResultSet != null)
                    oResultSet.close();
                oResultSet = null;
            } catch (Exception e) {
                if (m_oLogger != null)
                    m_oLogger.LogThrown("Error during oResultSet.close ", e);
                else
                    e.printStackTrace();
            }
            try {
                m_oDatabaseManager.closeConnection(oConnection);
            } catch (Exception e) {
                if (m_oLogger != null)
                    m_oLogger.LogThrown(
                            "Error during m_oDatabaseManager.closeConnection( oConnection ) ",
                            e);
                else
                    e.printStackTrace();
            }
        }
        return oRowlist;
    }

    private List resetConfiguration() {
        List oRowlist = new ArrayList();
        Element oRowElement = null;
        try {

            m_oNOS2Configuration
                    .setAutomaticUpdatesEnabled(
                            false,
                            m_oNOS2Configuration
                                    .getConfigurationsFolder()
                                    + File.separator + "config.prop");
            oRowElement = new Element("RESET").setText("OK");
            oRowlist.add(oRowElement);

        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in resetConfiguration ", e);
            } else {
                e.printStackTrace();
            }
        }

        return oRowlist;
    }

    private List getUpdates() {
        List oRowlist = new ArrayList();

        Element oRowElement = null;

        try {
            String sUpdatesTmpFolderName = m_oNOS2Configuration
                    .getPartialUpdatesFolder();
            String sUpdatesFolderName = m_oNOS2Configuration
                    .getUpdatesFolder();

            File oUpdatesTmpFolder = new File(sUpdatesTmpFolderName);
            File oUpdatesFolder = new File(sUpdatesFolderName);

            String sResult = "";

            if (oUpdatesTmpFolder.exists()
                    && oUpdatesTmpFolder.listFiles().length != 0) {
                File[] oFileList = oUpdatesTmpFolder
                        .listFiles(new FileFilter("ReleaseNotes"));
                if (oFileList.length != 0) {
                    File oReleaseNotes = oFileList[0];
                    String sFilePath = oReleaseNotes.getAbsolutePath();
                    sFilePath = sFilePath.replace(File.separator, "|");

                    oRowElement = new Element("UPDATE_RESPONSE");
                    Element oReleaseElement = new Element("RELEASE");

                    oRowElement.setText("OK");
                    oReleaseElement.setAttribute("PATH", sFilePath);
                    oRowlist.add(oRowElement);
                    oRowlist.add(oReleaseElement);
                } else {
                    oRowElement = new Element("UPDATE_RESPONSE");
                    oRowElement.setText("KO");
                    oRowlist.add(oRowElement);
                }
            } else if (oUpdatesFolder.exists()
                    && oUpdatesFolder.listFiles().length != 0) {
                File[] oFileList = oUpdatesFolder
                        .listFiles(new FileFilter("ReleaseNotes"));
                if (oFileList.length != 0) {
                    File oReleaseNotes = oFileList[0];
                    String sFilePath = oReleaseNotes.getAbsolutePath();
                    sFilePath = sFilePath.replace(File.separator, "|");

                    oRowElement = new Element("UPDATE_RESPONSE");
                    Element oReleaseElement = new Element("RELEASE");

                    oRowElement.setText("OK");
                    oReleaseElement.setAttribute("PATH", sFilePath);
                    oRowlist.add(oRowElement);
                    oRowlist.add(oReleaseElement);
                } else {
                    oRowElement = new Element("UPDATE_RESPONSE");
                    oRowElement.setText("KO");
                    oRowlist.add(oRowElement);
                }
            } else {
                oRowElement = new Element("UPDATE_RESPONSE");
                oRowElement.setText("KO");
                oRowlist.add(oRowElement);
            }
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in getUpdates ", e);
            } else {
                e.printStackTrace();
            }
        }

        return oRowlist;
    }

}
