package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

public class ReportRequest extends Thread {
    private DatabaseManager m_oDatabaseManager = null;
    private Logger m_oLogger = null;
    private XMLQueryProperties m_oXMLSqlProperties = null;

    /**
     * Builds a JOB element that lists the items of the job for the given phase,
     * each with its number of operations, followed by the total of operations.
     */
    private Element getJobPhaseOperationsTodo2(String p_iJobId, ResultSet p_oFpcxPhasesSet, String p_iFilterByModelId)
    {
        int iItemOperations = 0;
        int iOperationsTodo = 0;
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = "";
        ResultSet oResultSet = null;
        ResultSet oPhases = null;
        ResultSet oResultSet1 = null;
        Element oRootElement = new Element("JOB");

        if ((oConnection = m_oDatabaseManager.getConnection()) == null) return oRootElement;

        try {
            String sPhaseTypologyId = "";
            String sPhaseId = p_oFpcxPhasesSet.getString("phase_id");

            sSqlQuery = m_oXMLSqlProperties.getProperty("select_phase_level");

            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

            oPreparedStatement.setString(1, sPhaseId);

            oResultSet = oPreparedStatement.executeQuery();

            if (oResultSet.next()) sPhaseTypologyId = oResultSet.getString(2);

            String sExcludeList = "";
            List<String> oExcludedCategories = new ArrayList<String>();

            sSqlQuery = m_oXMLSqlProperties.getProperty("get_exclude_list");

            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

            oPreparedStatement.setString(1, sPhaseTypologyId);

            oPhases = oPreparedStatement.executeQuery();

            // The excluded category ids are bound later as query parameters
            while (oPhases.next()) {
                oExcludedCategories.add(oPhases.getString("category_id"));
                sExcludeList += "c.category_id = ? " + (oPhases.isLast() ? "" : " or ");
            }
            if (! sExcludeList.equals("")) {
                sExcludeList = " and ( " + sExcludeList + " )";
            }
            sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_items_by_fpc_phase");

            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

            oPreparedStatement.setString(1, p_iJobId);
            oPreparedStatement.setString(2, sPhaseId);

            oResultSet = oPreparedStatement.executeQuery();

            while (oResultSet.next()) {
                iItemOperations = 0;
                long lItemId = oResultSet.getLong("id");
                String sModelId = oResultSet.getString("model_id");
                boolean isOk = true;

                if (p_iFilterByModelId != null && ! sModelId.equalsIgnoreCase(p_iFilterByModelId)) {
                    isOk = false;
                }
                Element oItemElement = new Element("ITEM");

                oItemElement.setAttribute("id", String.valueOf(lItemId));
                oItemElement.setAttribute("model_id", sModelId);

                String sLevelId = p_oFpcxPhasesSet.getString("sub_assembly_level_id");
                Double dRate = p_oFpcxPhasesSet.getDouble("rate");

                if (sLevelId != null) {
                    try {
                        String sParam1 = "";
                        String sParam2 = "";
                        String sLevel1 = "";
                        String sLevel2 = "";
                        String sQuery = m_oXMLSqlProperties.getProperty("get_item_objects_by_bom");

                        if (sLevelId.equalsIgnoreCase("job") || sLevelId.equalsIgnoreCase("item")) {
                            iOperationsTodo++;
                            oItemElement.setAttribute("num_objects", "1");

                            if (isOk) oRootElement.addContent(oItemElement);

                            continue;
                        }

                        if (sLevelId.equalsIgnoreCase("piece")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = "piece";
                        } else if (sLevelId.equalsIgnoreCase("subpiece")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = "subpiece";
                        } else if (sLevelId.equalsIgnoreCase("piece_and_subpiece")) {
                            sParam1 = "piece";
                            sParam2 = "subpiece";
                            sLevel1 = "piece";
                            sLevel2 = "subpiece";
                        } else if (sLevelId.equalsIgnoreCase("frame")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = "frame";
                        } else if (sLevelId.equalsIgnoreCase("sash")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = "sash";
                        } else if (sLevelId.equalsIgnoreCase("mullion")) {
                            sParam1 = sParam2 = "8060";
                            sLevel1 = sLevel2 = "mullion";
                            sQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                        } else if (sLevelId.equalsIgnoreCase("transom")) {
                            sParam1 = sParam2 = "8070";
                            sLevel1 = sLevel2 = "transom";
                            sQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                        } else if (sLevelId.equalsIgnoreCase("louvre")) {
                            sParam1 = "8310";
                            sParam2 = "8300";
                            sLevel1 = sLevel2 = "louvre";
                            sQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                        } else if (sLevelId.equalsIgnoreCase("glass") || sLevelId.equalsIgnoreCase("panel")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = sLevelId;
                        } else if (sLevelId.equalsIgnoreCase("frame_and_sash")) {
                            sLevel1 = sParam1 = "sash";
                            sLevel2 = sParam2 = "frame";
                        } else if (sLevelId.equalsIgnoreCase("mullion_and_transom")) {
                            sParam1 = "8060";
                            sParam2 = "8070";
                            sLevel1 = "mullion";
                            sLevel2 = "transom";
                            sQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                        } else if (sLevelId.equalsIgnoreCase("mullion_facade")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = "mullion_facade";
                        } else if (sLevelId.equalsIgnoreCase("transom_facade")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = "transom_facade";
                        } else if (sLevelId.equalsIgnoreCase("mullion_facade_and_transom_facade")) {
                            sLevel1 = sParam1 = "mullion_facade";
                            sLevel2 = sParam2 = "transom_facade";
                        } else if (sLevelId.equalsIgnoreCase("machining")) {
                            sParam1 = sParam2 = "piece";
                            sLevel1 = sLevel2 = "machining";
                            sQuery = m_oXMLSqlProperties.getProperty("select_item_piece_with_machinings");
                        }
                        oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("get_item_objects_by_model"));

                        oPreparedStatement.setString(1, sLevel1);
                        oPreparedStatement.setString(2, sLevel2);
                        oPreparedStatement.setLong(3, lItemId);

                        oResultSet1 = oPreparedStatement.executeQuery();

                        if (oResultSet1.next()) {
                            iItemOperations = (int)(oResultSet1.getInt(1) * dRate);
                        }
                        if (iItemOperations == 0) {
                            oPreparedStatement = oConnection.prepareStatement(sQuery);
                            oPreparedStatement.setString(1, sParam1);
                            oPreparedStatement.setString(2, sParam2);
                            oPreparedStatement.setLong(3, lItemId);

                            oResultSet1 = oPreparedStatement.executeQuery();
                            if (oResultSet1.next()) {
                                iItemOperations = (int)(oResultSet1.getInt(1) * dRate);
                            }
                        }
                        if ((sLevelId.equalsIgnoreCase("piece") ||
                               sLevelId.equalsIgnoreCase("subpiece") ||
                                 sLevelId.equalsIgnoreCase("piece_and_subpiece") ||
                                   sLevelId.equalsIgnoreCase("machining")) && ! sExcludeList.equals("")) {

                            int iExcludedPieces = 0;
                            sSqlQuery = sLevelId.equalsIgnoreCase("machining") ?
                                    m_oXMLSqlProperties.getProperty("select_item_num_machinings_exclude_list") :
                                        m_oXMLSqlProperties.getProperty("select_item_num_pieces_exclude_list");

                            sSqlQuery += sExcludeList;
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                            oPreparedStatement.setLong(1, lItemId);

                            int iParamIndex = 2;
                            if (! sLevelId.equalsIgnoreCase("machining")) {
                                oPreparedStatement.setString(2, sParam1);
                                oPreparedStatement.setString(3, sParam2);
                                iParamIndex = 4;
                            }
                            for (String sCategoryId : oExcludedCategories) {
                                oPreparedStatement.setString(iParamIndex++, sCategoryId);
                            }
                            oPhases = oPreparedStatement.executeQuery();
                            while (oPhases.next()) {
                                iExcludedPieces = oPhases.getInt(1);
                            }
                            iItemOperations -= iExcludedPieces;
                        }
                        iOperationsTodo += iItemOperations;
                        oItemElement.setAttribute("num_objects", String.valueOf(iItemOperations));
                    } catch (Exception oEx) {
                        if (m_oLogger != null) m_oLogger.LogThrown("Error: ", oEx);
                        else oEx.printStackTrace();
                    } finally {
                        try {
                            if (oResultSet1 != null) oResultSet1.close(); oResultSet1 = null;
                        } catch (Exception oEx1) {
                            if (m_oLogger != null) m_oLogger.LogThrown("Error during oResultSet1.close ", oEx1);
                            else oEx1.printStackTrace();
                        }
                    }
                } else {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_num_item_pieces");

                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                    oPreparedStatement.setLong(1, lItemId);
                    oResultSet1 = oPreparedStatement.executeQuery();
                    if (oResultSet1.next()) {
                        iItemOperations = (int)(oResultSet1.getInt("num_pieces") * dRate);
                    }
                    oItemElement.setAttribute("num_objects", String.valueOf(iItemOperations));
                    iOperationsTodo += iItemOperations;
                }
                if (isOk) oRootElement.addContent(oItemElement);
            }
            oRootElement.addContent(
                    new Element("TOT_OPERATIONS").
                    setText(String.valueOf(iOperationsTodo)));

        } catch (Exception oEx2) {
            if (m_oLogger != null) m_oLogger.LogThrown("ERROR in getJobPhaseOperationsTodo2 ", oEx2);
            else oEx2.printStackTrace();
        } finally {
            try {
                if (oPreparedStatement != null) oPreparedStatement.close(); oPreparedStatement = null;
            } catch (Exception oEx3) {
                if (m_oLogger != null) m_oLogger.LogThrown("Error during oPreparedStatement.close ", oEx3);
                else oEx3.printStackTrace();
            }
            try {
                if (oResultSet != null) oResultSet.close(); oResultSet = null;
            } catch (Exception oEx4) {
                if (m_oLogger != null) m_oLogger.LogThrown("Error during oResultSet.close ", oEx4);
                else oEx4.printStackTrace();
            }
            try {
                m_oDatabaseManager.closeConnection(oConnection);
            } catch (Exception oEx5) {
                if (m_oLogger != null) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oEx5);
                else oEx5.printStackTrace();
            }
        }
        return oRootElement;
    }
}
