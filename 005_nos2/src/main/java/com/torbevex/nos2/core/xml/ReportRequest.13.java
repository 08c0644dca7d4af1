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
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class ReportRequest extends Thread {

    private Logger m_oLogger = null;
    private DatabaseManager m_oDatabaseManager = null;
    private XMLQueryProperties m_oXMLSqlProperties = null;
    private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

    // Adds the duration to the start time counting only standard working time:
    // the lunch break is skipped and the remainder moves on to the next working day
    private long checkTimeTo(Calendar oNodeFromCalendar, long lDuration) {
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        long lNodeToTime = 0;

        Connection oConnection = m_oDatabaseManager.getConnection();

        if (oConnection != null) {
            try {
                oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("get_standard_working_time"));
                oResultSet = oPreparedStatement.executeQuery();
                while (oResultSet.next()) {
                    Time oStartTime = oResultSet.getTime("start_time");
                    Time oEndTime = oResultSet.getTime("end_time");
                    Time oLunchBreakDuration = oResultSet.getTime("lunch_break_duration");
                    Time oLunchBreakStartTime = oResultSet.getTime("lunch_break_start_time");

                    Time oLunchBreakEndTime = null;
                    if (oLunchBreakDuration != null && oLunchBreakStartTime != null)
                        oLunchBreakEndTime = new Time(oLunchBreakStartTime.getTime() + (oLunchBreakDuration.getHours() * 3600000) + (oLunchBreakDuration.getMinutes() * 60000));

                    while (lNodeToTime == 0) {
                        String sDate = (new Date(oNodeFromCalendar.getTime().getTime())).toString();

                        Calendar oStartCalendar = (Calendar) oNodeFromCalendar.clone();
                        Calendar oEndCalendar = (Calendar) oNodeFromCalendar.clone();
                        Calendar oStartBreakCalendar = (Calendar) oNodeFromCalendar.clone();
                        Calendar oEndBreakCalendar = (Calendar) oNodeFromCalendar.clone();

                        oStartCalendar.setTime(m_oExtendDateFormat.parse(sDate + " " + oStartTime.toString()));
                        oEndCalendar.setTime(m_oExtendDateFormat.parse(sDate + " " + oEndTime.toString()));

                        if (oLunchBreakStartTime != null) {
                            oStartBreakCalendar.setTime(m_oExtendDateFormat.parse(sDate + " " + oLunchBreakStartTime.toString()));
                            oEndBreakCalendar.setTime(m_oExtendDateFormat.parse(sDate + " " + oLunchBreakEndTime.toString()));
                        }

                        if (oLunchBreakStartTime != null && oNodeFromCalendar.getTimeInMillis() <= oStartBreakCalendar.getTimeInMillis()) {
                            long lT1 = oStartBreakCalendar.getTimeInMillis() - oNodeFromCalendar.getTimeInMillis();
                            if (lDuration <= lT1)
                                lNodeToTime = oNodeFromCalendar.getTimeInMillis() + lDuration;
                            else {
                                lDuration -= lT1;
                                oNodeFromCalendar = oEndBreakCalendar;
                            }
                        } else {
                            long lT2 = oEndCalendar.getTimeInMillis() - oNodeFromCalendar.getTimeInMillis();
                            if (lDuration <= lT2)
                                lNodeToTime = oNodeFromCalendar.getTimeInMillis() + lDuration;
                            else {
                                lDuration -= lT2;
                                Calendar nextDay = (Calendar) oNodeFromCalendar.clone();
                                nextDay.add(Calendar.DAY_OF_YEAR, 1); // Increment 1 day ( 1 as second param)
                                nextDay = checkNextDay(nextDay);

                                sDate = (new Date(nextDay.getTime().getTime())).toString();
                                nextDay.setTime(m_oExtendDateFormat.parse(sDate + " " + oStartTime.toString()));

                                oNodeFromCalendar = nextDay;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (m_oLogger != null)
                    m_oLogger.LogThrown("ERROR in checkTimeTo: ", e);
                else
                    e.printStackTrace();
            } finally {
                try {
                    if (oPreparedStatement != null) {
                        oPreparedStatement.close();
                        oPreparedStatement = null;
                    }
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    else
                        e.printStackTrace();
                }
                try {
                    if (oResultSet != null) {
                        oResultSet.close();
                        oResultSet = null;
                    }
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
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    else
                        e.printStackTrace();
                }
            }
        }

        return lNodeToTime;
    }

    // Report jobAdvancement
    private Element jobAdvancementReport(String sParam1, String sParam2) {

        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Element oReportNumElement = null;
        Connection oConnection = null;

        oConnection = m_oDatabaseManager.getConnection();

        if (oConnection != null) {
            try {
                /*
                 * <REPORT> <ROW> <PARAM_1/> <PARAM_2/> <JOB_ID/>
                 * <JOB_DESCRIPTION/> <INPUTDATE/> <END_DATE/> <VOCI/>
                 * <STRUTTURE/> <STATO/> <ID/> <DESCRIPTION/> <PT_NUMBER/>
                 * <OPERATIONS_TODO/> <FINISHED/> <FATTI/> <DA_FARE/> </ROW>
                 * </REPORT>
                 */
                oReportNumElement = new Element("REPORT");

                SimpleDateFormat DateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                java.sql.Date oDateFrom = null;

                try {
                    oDateFrom = new java.sql.Date(DateFormatter.parse(sParam1).getTime());
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error: ", e);
                    else
                        e.printStackTrace();
                }

                java.sql.Date oDateTo = null;
                try {
                    oDateTo = new java.sql.Date(DateFormatter.parse(sParam2).getTime());
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error: ", e);
                    else
                        e.printStackTrace();
                }

                if (oDateFrom != null && oDateTo != null) {
                    oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("get_jobs_by_end_date"));
                    oPreparedStatement.setDate(1, oDateFrom);
                    oPreparedStatement.setDate(2, oDateTo);

                    oResultSet = oPreparedStatement.executeQuery();

                    while (oResultSet.next()) {
                        String sJobId = oResultSet.getString("id");
                        m_oLogger.LogInfo("-------------- " + sJobId);
                        String sJobDescription = oResultSet.getString("description");
                        String sInsertDate = oResultSet.getString("insert_date");
                        String sEndDate = oResultSet.getString("end_date");
                        String sVoices = oResultSet.getString("voci");
                        String sStructures = oResultSet.getString("strutture");
                        String sState = oResultSet.getString("state");

                        // Get list of all phase typologies of the customer order job id
                        List oPhaseTypologies = getPhaseTypologies(sJobId);

                        if (oPhaseTypologies == null || oPhaseTypologies.size() == 0) {
                            // No phase typology for this customer order
                            continue;
                        }

                        Iterator oIterator = oPhaseTypologies.iterator();

                        while (oIterator.hasNext()) {
                            ResultSet oPhaseResult = null;
                            try {
                                String sPhaseTypologyId = (String) oIterator.next();
                                oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("get_tipologia_fase_data"));
                                oPreparedStatement.setString(1, sPhaseTypologyId);

                                oPhaseResult = oPreparedStatement.executeQuery();

                                while (oPhaseResult.next()) {
                                    String sPhaseTypologyDescription = oPhaseResult.getString("description");
                                    int iNumber = oPhaseResult.getInt("number");

                                    String sOperationsNumberId = oPhaseResult.getString("operations_number_id");
                                    int iCloseWhenStart = oPhaseResult.getInt("close_when_start");// close when start tells how the phase is closed by another phase
                                    // 2: the other phase must be started
                                    // otherwise: the other phase must be completely closed
                                    String sPhaseIdForClosing = oPhaseResult.getString("phase_id");// id of the phase witch must be completed for closing current phase

                                    int iPhaseTypologyEstimatedOperations = getJobPhaseTypologyOperationsTodo(sJobId, sPhaseTypologyId, sOperationsNumberId, true);
                                    int iPhaseTypologyOperations = getJobPhaseTypologyOperationsDoneCO(sJobId, sPhaseTypologyId, sOperationsNumberId);

                                    int iClosed = 0;
                                    int iOperationsTodo = iPhaseTypologyEstimatedOperations - iPhaseTypologyOperations;

                                    if (iPhaseTypologyEstimatedOperations != 0 && iPhaseTypologyEstimatedOperations <= iPhaseTypologyOperations) {
                                        iClosed = 1;
                                    }

                                    if (sPhaseIdForClosing != null && !sPhaseIdForClosing.equalsIgnoreCase("")) {
                                        String sOperationsNumberId2 = "";
                                        oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("get_tipologia_fase_data"));
                                        oPreparedStatement.setString(1, sPhaseIdForClosing);
                                        ResultSet oPhase = oPreparedStatement.executeQuery();
                                        if (oPhase.next()) {
                                            sOperationsNumberId2 = oPhase.getString("operations_number_id");
                                        }
                                        oPhase.close();
                                        // La fase si considera proseguita se eseguita una sola operazione. Ciò non
                                        // rispecchia l'effettivo proseguimento della commessa ma la "proseguinabilità"
                                        // della stessa per i report
                                        if (iCloseWhenStart == 2) {
                                            if (getJobPhaseTypologyOperationsDoneCO(sJobId, sPhaseIdForClosing, sOperationsNumberId2) > 0) {
                                                iClosed = 1;
                                                iOperationsTodo = 0;
                                            } else {
                                                iClosed = 0;
                                            }
                                        } else if (getJobPhaseTypologyOperationsTodo(sJobId, sPhaseIdForClosing, sOperationsNumberId2, true) <= getJobPhaseTypologyOperationsDoneCO(sJobId, sPhaseIdForClosing, sOperationsNumberId)) {
                                            iClosed = 1;
                                            iOperationsTodo = 0;
                                        } else {
                                            iClosed = 0;
                                        }
                                    }

                                    Element oRowElement = new Element("ROW");

                                    oRowElement.addContent(new Element("PARAM_1").setText(sParam1));
                                    oRowElement.addContent(new Element("PARAM_2").setText(sParam2));

                                    oRowElement.addContent(new Element("JOB_ID").setText(sJobId));
                                    oRowElement.addContent(new Element("JOB_DESCRIPTION").setText(sJobDescription));

                                    oRowElement.addContent(new Element("INPUTDATE").setText(sInsertDate));
                                    oRowElement.addContent(new Element("END_DATE").setText(sEndDate));

                                    oRowElement.addContent(new Element("VOCI").setText(sVoices));
                                    oRowElement.addContent(new Element("STRUTTURE").setText(sStructures));
                                    oRowElement.addContent(new Element("STATO").setText(sState));

                                    oRowElement.addContent(new Element("ID").setText(sPhaseTypologyId));
                                    oRowElement.addContent(new Element("DESCRIPTION").setText(sPhaseTypologyDescription));
                                    oRowElement.addContent(new Element("PT_NUMBER").setText(String.valueOf(iNumber)));

                                    oRowElement.addContent(new Element("OPERATIONS_TODO").setText(String.valueOf(iPhaseTypologyEstimatedOperations)));
                                    oRowElement.addContent(new Element("FINISHED").setText(String.valueOf(iClosed)));
                                    if (iClosed == 1 && iPhaseTypologyEstimatedOperations != 0)
                                        oRowElement.addContent(new Element("FATTI").setText(String.valueOf(iPhaseTypologyEstimatedOperations)));
                                    else
                                        oRowElement.addContent(new Element("FATTI").setText(String.valueOf(iPhaseTypologyOperations)));

                                    if (iOperationsTodo > 0)
                                        oRowElement.addContent(new Element("DA_FARE").setText(String.valueOf(iOperationsTodo)));
                                    else
                                        oRowElement.addContent(new Element("DA_FARE").setText("0"));

                                    oReportNumElement.addContent(oRowElement);
                                }// while >> oPhaseResult.next()
                            } catch (Exception e) {
                                if (m_oLogger != null)
                                    m_oLogger.LogThrown("Error: ", e);
                                else
                                    e.printStackTrace();
                            } finally {
                                try {
                                    if (oPhaseResult != null) {
                                        oPhaseResult.close();
                                        oPhaseResult = null;
                                    }
                                } catch (Exception e) {
                                    if (m_oLogger != null)
                                        m_oLogger.LogThrown("Error during oPhaseResult.close ", e);
                                    else
                                        e.printStackTrace();
                                }
                            }
                        }// while >> oIterator.hasNext()
                    }// while >> oResultSet.next()
                }// if >> ( oDateFrom != null && oDateTo != null )
            }// try
            catch (Exception e) {
                oReportNumElement = null;
                if (m_oLogger != null)
                    m_oLogger.LogThrown("ERROR in jobAdvancementreport ", e);
                else
                    e.printStackTrace();
            } finally {
                try {
                    if (oPreparedStatement != null) {
                        oPreparedStatement.close();
                        oPreparedStatement = null;
                    }
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    else
                        e.printStackTrace();
                }

                try {
                    if (oResultSet != null) {
                        oResultSet.close();
                        oResultSet = null;
                    }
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
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    else
                        e.printStackTrace();
                }
            }
        }// if ( oConnection != null )

        return oReportNumElement;
    }// end jobAdvancementReport() **********************************
}
