/*
 * Builds java.util.Timer schedules for time-marker rows read through named SQL queries from
 * CoreQueryProperties, each scheduling a TimeMarkerSchedulerTask at the row's next run time. The
 * no-argument setTimer keeps a stored next time when it lies in the future and otherwise computes
 * a new one and writes it back. The by-id variant always computes and writes a fresh time. A new
 * time is today or tomorrow at the row's fixed sending time for single-email rows, or now plus the
 * row's frequency in minutes for the rest. Each call takes its own connection from DatabaseManager
 * and hands it back in a finally block.
 */
package com.torbevex.nos2.scheduler;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

/**
 * Holds the collaborators given to the constructor and the singletons it reads; the only state
 * shared between calls is the date format below.
 */
public class TimeMarkerTimerGen {

    private Logger                 m_oLogger;
    private CoreQueryProperties    m_oSqlProperties;
    /**
     * Used for parsing the stored next column and for formatting the value written back, so both
     * work at second precision in the JVM's default time zone.
     */
    private SimpleDateFormat       m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private TimerHandler           m_oTimerHandler;
    private DatabaseManager        m_oDatabaseManager;
    private MailManager            m_oMailManager;
    private String                 m_sLang;
    private NOS2MailConfiguration  m_oNOS2MailConfiguration;

    /**
     * The given logger is wrapped in a child logger named after this class, and the
     * CoreQueryProperties instance fetched here supplies the SQL text for every later setTimer
     * call.
     */
    public TimeMarkerTimerGen(TimerHandler p_oFather, DatabaseManager p_oDatabaseManager, MailManager p_oMailManager, Logger p_oLogger) {
        m_oLogger = new Logger("TimeMarkerTimerGen", p_oLogger );
        m_oTimerHandler = p_oFather;

        m_oDatabaseManager = p_oDatabaseManager;
        m_oMailManager = p_oMailManager;

        m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance();
        m_sLang = m_oNOS2MailConfiguration.getLang();

        if(m_oLogger!=null) m_oLogger.LogInfo("start TimeMarkerTimerGenerator");

        m_oSqlProperties = CoreQueryProperties.getInstance();
    }

    /**
     * Returns the started timers in row order, or an empty list without querying when no
     * connection is available. A parse or SQL failure in the outer try ends the loop, so later
     * rows get no timer, but timers already created stay scheduled and are still returned.
     */
    public List setTimer() {
        PreparedStatement oPreparedStatement = null;
        PreparedStatement oPreparedStatement2 = null;
        ResultSet oResultSet = null;
        List oTimerList = new ArrayList();

        Connection oConnection = null;
        if ((oConnection = m_oDatabaseManager.getConnection()) == null) {
            return oTimerList;
        }

        String sID = "";
        String sSqlQuery = "";
        try {
            sSqlQuery = m_oSqlProperties.getProperty("select_timemarker_scheduled");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oResultSet = oPreparedStatement.executeQuery();

            // Each row yields one Timer and must supply the columns id, sending_frequence, next,
            // is_single_email and sending_at_time.
            while (oResultSet.next()) {
                sID = oResultSet.getString("id");
                // Starts at the current moment; the branches below replace it with the run time.
                Calendar oNextScheduling = new GregorianCalendar();
                int iSendingFrequence = oResultSet.getInt("sending_frequence");
                String sNextScheduling = oResultSet.getString("next");
                boolean isSingleEmail = oResultSet.getBoolean("is_single_email");
                java.sql.Time oSendingAtTime = oResultSet.getTime("sending_at_time");

                // A stored time is kept only when it is strictly later than now, and the null and
                // empty tests come first so parse never sees those values.
                if (sNextScheduling == null || sNextScheduling.equalsIgnoreCase("") || m_oExtendDateFormat.parse(sNextScheduling).getTime() <= System.currentTimeMillis()) {
                    // No valid future scheduling stored: compute the next one and save it
                    long lTimestamp = m_oExtendDateFormat.parse(m_oExtendDateFormat.format(oNextScheduling.getTime())).getTime();
                    try {
                        sSqlQuery = m_oSqlProperties.getProperty("update_timemarker_scheduled");
                        // Prepared afresh for each recalculated row; a failure in this inner block
                        // only skips the write for this row, and the row is still scheduled below.
                        oPreparedStatement2 = oConnection.prepareStatement(sSqlQuery);

                        if (isSingleEmail) {
                            Calendar oCalendar = Calendar.getInstance();
                            // Joins today's date with the row's time of day: with sending_at_time
                            // 09:00:00 and the clock at 10:07, today's 09:00 has passed and the
                            // next check moves it to tomorrow, while at 08:30 it stays today.
                            String sCurrentDate = new SimpleDateFormat("yyyy-MM-dd").format(oCalendar.getTime());
                            String sSendingTime = new SimpleDateFormat("HH:mm:ss").format(oSendingAtTime.getTime());
                            sNextScheduling = sCurrentDate +" " + sSendingTime;
                            oNextScheduling.setTimeInMillis(m_oExtendDateFormat.parse(sNextScheduling).getTime());
                            // A time equal to now counts as passed, so this branch always yields a
                            // time after the check.
                            if (m_oExtendDateFormat.parse(sNextScheduling).getTime() <= System.currentTimeMillis()) {
                                oNextScheduling.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        } else {
                            // The long cast keeps the product from overflowing int above 35791
                            // minutes; a frequency of 15 adds 900000 ms, turning 10:07:42 into
                            // 10:22:42.
                            lTimestamp += ((long) iSendingFrequence * 60000);
                            oNextScheduling.setTimeInMillis(lTimestamp);
                        }
                        // Binds the new run time as text, false as the second value and the row id
                        // last, in the parameter order of update_timemarker_scheduled.
                        oPreparedStatement2.setString(1, m_oExtendDateFormat.format(oNextScheduling.getTime()));
                        oPreparedStatement2.setBoolean(2, false);
                        oPreparedStatement2.setString(3, sID);
                        oPreparedStatement2.executeUpdate();
                    } catch (Exception e) {
                        if (m_oLogger != null) {
                            m_oLogger.LogThrown("Error: ", e);   
                        } else {
                            e.printStackTrace();
                        }
                    } finally {
                            // Closes this row's statement before the next row prepares its own.
                            try {
                                    if (oPreparedStatement2 != null) {
                                            oPreparedStatement2.close();
                                    }
                                    oPreparedStatement2 = null;
                            } catch (Exception e) {
                                    if (m_oLogger != null) {
                                            m_oLogger.LogThrown("Error during oPreparedStatement2.close ", e);                                
                                    } else {
                                            e.printStackTrace();
                                    }
                            }
                    }
                } else {
                    // A future stored time is used as is, with no database write.
                    oNextScheduling.setTimeInMillis(m_oExtendDateFormat.parse(sNextScheduling).getTime());
                }

                // Each row gets its own Timer thread, and the task receives both the shared list
                // and this timer's index in it.
                Timer oTimer = new Timer();
                oTimerList.add(oTimer);
                int iTimerIndex = oTimerList.size() - 1;

                if (m_oLogger != null) {
                    m_oLogger.LogDebug("next scheduling " + iTimerIndex + " = " + oNextScheduling.getTime());
                }

                // Timer.schedule with a Date runs the task once at that time, or at once if the
                // time is already past.
                oTimer.schedule(new TimeMarkerSchedulerTask(sID, m_oDatabaseManager, m_oMailManager, m_oLogger, oTimer, iSendingFrequence, isSingleEmail, oTimerList, iTimerIndex), oNextScheduling.getTime());
            }
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in setTimer ", e);
            } else {
                e.printStackTrace();
            }
        } finally {
            // Each resource is closed in its own try, so a failure closing one still lets the
            // others, the connection included, be released.
            try {
                if (oPreparedStatement != null) {
                    oPreparedStatement.close();
                }
                oPreparedStatement = null;
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                } else {
                    e.printStackTrace();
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
                } else {
                    e.printStackTrace();
                }
            }
            try {
                m_oDatabaseManager.closeConnection( oConnection );
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                } else {
                    e.printStackTrace();
                }
            }
        }
        return oTimerList;
    }

    /**
     * Reschedules rows by id, ignoring any stored next time. The Timer is created before the
     * connection is fetched, so it comes back unscheduled when no connection is available or no
     * row matches.
     */
    public Timer setTimer(String p_sID) {
        Timer oTimer = new Timer();
        PreparedStatement oPreparedStatement = null;
        PreparedStatement oPreparedStatement2 = null;
        ResultSet oResultSet = null;
        // Local to this call, so the task sees only timers added here; with one matching row that
        // is this timer at index 0.
        List oTimerList = new ArrayList();

        Connection oConnection = null;
        if ((oConnection = m_oDatabaseManager.getConnection()) == null) {
            return oTimer;
        }

        String sSqlQuery = "";
        try {
            sSqlQuery = m_oSqlProperties.getProperty("select_timemarker_scheduled_by_id");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oPreparedStatement.setString(1, p_sID);
            oResultSet = oPreparedStatement.executeQuery();

            while (oResultSet.next()) {
                Calendar oNextScheduling = new GregorianCalendar();
                int iSendingFrequence = oResultSet.getInt("sending_frequence");
                boolean isSingleEmail = oResultSet.getBoolean("is_single_email");
                java.sql.Time oSendingAtTime = oResultSet.getTime("sending_at_time");
                
                // Same second-precision truncation of the current time as in the no-argument
                // setTimer.
                long lTimestamp = m_oExtendDateFormat.parse(m_oExtendDateFormat.format(oNextScheduling.getTime())).getTime();
                try {
                    sSqlQuery = m_oSqlProperties.getProperty("update_timemarker_scheduled");
                    oPreparedStatement2 = oConnection.prepareStatement(sSqlQuery);

                    // Same run-time rules as the no-argument version: today or tomorrow at
                    // sending_at_time for single emails, otherwise now plus the frequency in
                    // minutes.
                    if (isSingleEmail) {
                        Calendar oCalendar = Calendar.getInstance();
                        String sCurrentDate = new SimpleDateFormat("yyyy-MM-dd").format(oCalendar.getTime());
                        String sSendingTime = new SimpleDateFormat("HH:mm:ss").format(oSendingAtTime.getTime());
                        String sNextScheduling = sCurrentDate + " " + sSendingTime;
                        oNextScheduling.setTimeInMillis(m_oExtendDateFormat.parse(sNextScheduling).getTime());
                        if (m_oExtendDateFormat.parse(sNextScheduling).getTime() <= System.currentTimeMillis()) {
                            oNextScheduling.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    } else {
                        lTimestamp += ((long) iSendingFrequence * 60000);
                        oNextScheduling.setTimeInMillis(lTimestamp);
                    }
                    oPreparedStatement2.setString(1, m_oExtendDateFormat.format(oNextScheduling.getTime()));
                    oPreparedStatement2.setBoolean(2, false);
                    // The key comes from the parameter, not from a column of the row.
                    oPreparedStatement2.setString(3, p_sID);
                    oPreparedStatement2.executeUpdate();
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error: ", e);   
                    } else {
                        e.printStackTrace();
                    }
                } finally {
                        try {
                                if (oPreparedStatement2 != null) {
                                        oPreparedStatement2.close();
                                }
                                oPreparedStatement2 = null;
                        } catch (Exception e) {
                                if (m_oLogger != null) {
                                        m_oLogger.LogThrown("Error during oPreparedStatement2.close ", e);                                
                                } else {
                                        e.printStackTrace();
                                }
                        }
                }

                // The same Timer is added for each matching row, so all rows with this id share
                // one timer thread.
                oTimerList.add(oTimer);
                int iTimerIndex = oTimerList.size() - 1;

                if (m_oLogger != null) {
                    m_oLogger.LogDebug("next scheduling " + iTimerIndex + " = " + oNextScheduling.getTime());
                }

                // Schedules a one-shot run at the computed time, as in the no-argument version.
                oTimer.schedule(new TimeMarkerSchedulerTask(p_sID, m_oDatabaseManager, m_oMailManager, m_oLogger, oTimer, iSendingFrequence, isSingleEmail, oTimerList, iTimerIndex), oNextScheduling.getTime());
            }
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in setTimer ", e);
            } else {
                e.printStackTrace();
            }
        } finally {
            // Each resource is released in its own try, so one failed close doesn't stop the next.
            try {
                if (oPreparedStatement != null) {
                    oPreparedStatement.close();
                }
                oPreparedStatement = null;
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                } else {
                    e.printStackTrace();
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
                } else {
                    e.printStackTrace();
                }
            }
            try {
                m_oDatabaseManager.closeConnection( oConnection );
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                } else {
                    e.printStackTrace();
                }
            }
        }
        // Returned in every case, whether or not a task was scheduled on it.
        return oTimer;
    }
}
