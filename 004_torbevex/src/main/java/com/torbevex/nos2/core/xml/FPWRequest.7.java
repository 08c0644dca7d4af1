/*
 * Builds an XML summary of machine times for one workstation from database rows. A single method
 * reads the workstation id and an optional date range from request parameters, optionally records
 * when this request was last served, and queries per-row job times. Rows that share a job id are
 * merged into one job element by summing operations and durations and by widening the start and
 * end. A second pass over the same scrollable result set finishes each job with a completion flag
 * and formatted start and end times, then attaches it to one workstation element. SQL text is
 * looked up by key in the query properties, and the connection is opened and closed inside the
 * call.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.jdom.Element;

/**
 * Only the date format is initialised here. The database manager, query properties and
 * configuration are dereferenced without null checks, while the logger is always checked for null
 * before use.
 */
public class FPWRequest {
    /**
     * Optional: every use is guarded by a null check, and when it is absent errors go to
     * printStackTrace instead.
     */
    private Logger m_oLogger;
    private DatabaseManager m_oDatabaseManager;
    /**
     * Maps query keys to SQL text. The parameter indexes set below must match the placeholders in
     * the text each key resolves to.
     */
    private XMLQueryProperties m_oXMLSqlProperties;
    /**
     * Turns the millisecond start and end totals into "yyyy-MM-dd HH:mm:ss" text in the second
     * pass.
     */
    private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Its isAllEvents flag decides whether the per-request timestamp bookkeeping runs.
     */
    private NOS2Configuration m_oNOS2Configuration;

    /**
     * Parameter 0 is the workstation id, parameter 1 an optional start date and parameter 2 an
     * optional end date, both "yyyy-MM-dd". sRequestQuery is the key under which the last-served
     * time is stored. Returns a list holding one workstation element, an empty list when no
     * connection is available, or null when any exception is thrown.
     */
    private List getAllWorkstationTimes(List<Element> oParamList, String sRequestQuery) {
        ArrayList oRowlist = new ArrayList();
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        ResultSet oResultSet3 = null;

        Connection oConnection;
        // Without a connection every query is skipped and the empty list is returned, which
        // callers can tell apart from the null returned on error.
        if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null) {
            try {
                // The first parameter is required. An empty list throws here, and the outer catch
                // turns that into a null result.
                String sWorkstationId = oParamList.get(0).getText();

                Date oStartEventDate = null;
                Date oEndEventDate = null;
                // A missing or unparsable start date leaves oStartEventDate null, which later
                // selects the timestamp-based query instead of the date-range one.
                if ( oParamList.size() > 1 ) {
                    try {
                        String sStartEventDate = oParamList.get(1).getText();
                        SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        java.util.Date oParsedDate = oDateFormat.parse( sStartEventDate );
                        oStartEventDate = new Date( oParsedDate.getTime() );
                    }
                    catch ( Exception oEx ) {
                        oStartEventDate = null;
                    }
                }

                // The end date falls back to the start date both when it is absent and when it
                // fails to parse. With no parameters after the id, both stay null.
                if ( oParamList.size() > 2 ) {
                    try {
                        String sEndEventDate = oParamList.get(2).getText();
                        SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        java.util.Date oParsedDate = oDateFormat.parse( sEndEventDate );
                        oEndEventDate = new Date( oParsedDate.getTime() );
                    }
                    catch ( Exception oEx ) {
                        // For example, a valid start date with an unparsable end gives a range
                        // whose two bounds are equal.
                        oEndEventDate = oStartEventDate;
                    }
                }
                else {
                        oEndEventDate = oStartEventDate;
                }

                if (m_oLogger != null)
                    m_oLogger.LogDebug("WORKSTATION " + sWorkstationId + ": tempi macchina...");

                // Prepare records
                Element oWorkstationElement = new Element("workstation");
                oWorkstationElement.setAttribute("id", sWorkstationId);
                // Keyed by the job id after '&' replacement. The first pass builds one element per
                // job across all of that job's rows, and the second pass looks the same elements
                // up again.
                HashMap<String,Element> oJobMap = new HashMap<String, Element>();

                // Controllo l'indicatore di recuperare solo gli ultimi eventi registrati
                long lastTimestamp = 0;
                // Incremental mode: a timestamp stored per sRequestQuery limits the
                // timestamp-based query to events newer than the previous call.
                if (m_oNOS2Configuration.isAllEvents() == false) {
                        sSqlQuery = m_oXMLSqlProperties.getProperty("get_last_driver_request");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sRequestQuery);
                        oResultSet = oPreparedStatement.executeQuery();
                        // A stored row exists, so its value becomes the lower bound for this call.
                        // The stored value is then overwritten with the current time, so the next
                        // call with the same key sees only newer events.
                        if(oResultSet.next()){
                                lastTimestamp = oResultSet.getLong("timestamp");
                                
                                sSqlQuery = m_oXMLSqlProperties.getProperty("update_driver_request");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setLong(1, System.currentTimeMillis());
                                oPreparedStatement.setString(2, sRequestQuery);
                                oPreparedStatement.execute();
                                oPreparedStatement.close();
                        }
                        else {
                                // First call for this key: the current time is inserted and
                                // lastTimestamp stays 0, so this call still gets every event.
                                sSqlQuery = m_oXMLSqlProperties.getProperty("set_driver_request");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);				
                                oPreparedStatement.setString(1, sRequestQuery);
                                oPreparedStatement.setLong(2, System.currentTimeMillis());
                                oPreparedStatement.execute();
                                oPreparedStatement.close();
                        }
                }
                
                // The timestamp query takes (lastTimestamp, workstation id). The date query takes
                // (workstation id, start, end) and ignores lastTimestamp, even though the
                // bookkeeping above has already advanced the stored time.
                if (oStartEventDate == null ) {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_all_workstation_job_times");
                    // A scroll-insensitive result set is required because the second pass rewinds
                    // it with beforeFirst.
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);                    
                    oPreparedStatement.setLong(1, lastTimestamp);
                    oPreparedStatement.setString(2, sWorkstationId);
                }
                else {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_all_workstation_job_times_2");
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    oPreparedStatement.setString(1, sWorkstationId);
                    oPreparedStatement.setDate(2, oStartEventDate );
                    oPreparedStatement.setDate(3, oEndEventDate );
                }
                    
                oResultSet = oPreparedStatement.executeQuery();
                while (oResultSet.next()) {
                    // JOB ID
                    String sJobId = oResultSet.getString("job_id");
                    // For example, "A&B" becomes "AeB". The second pass applies the same
                    // replacement, so its keys match the map.
                    sJobId = sJobId.replaceAll("&", "e");
                    
                    // JOB BARCODE
                    oResultSet.getString("barcode");

                    // TIME
                    long lTime = oResultSet.getLong("time");
                    
                    // START TIME
                    long lStart = oResultSet.getLong("start_time");

                    // END TIME
                    long lEnd = oResultSet.getLong("end_time");
                    
                    // OPERATIONS
                    int iOperations = oResultSet.getInt("operations");

                    // PHASE
                    String sPhaseId = oResultSet.getString("phase_id");
                    String sPhaseDesc = oResultSet.getString("phase_description");
                    
                    int iNumPieces = oResultSet.getInt("num_pieces");
                    int iNumMachinings = oResultSet.getInt("num_machinings");
                    
                    // USER NAME
                    String sUserName = oResultSet.getString("user_name");
                    
                    // ALARM
                    long lAlarm = oResultSet.getLong("alarm");
                    
                    // POSITIONING
                    long lPositioning = oResultSet.getLong("positioning");

                    // READY
                    long lReady = oResultSet.getLong("ready");
                    
                    // ONLINE
                    long lOnline = oResultSet.getLong("online");
                    
                    // SETUP
                    long lSetup = oResultSet.getLong("setup");
                    
                    // WAIT
                    long lWait = oResultSet.getLong("wait");
                    
                    // WORKING
                    long lWorking = oResultSet.getLong("working");
                    
                    // Stays 0 when no phase typology row is found for the phase, which later
                    // forces completed to "false".
                    int iPhaseTypologyExtimatedOperations = 0;
                    // A new statement is prepared and closed for every row of the main result set.
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_phase_typology_data");
                    PreparedStatement oPhaseStatement = oConnection.prepareStatement(sSqlQuery);
                    oPhaseStatement.setString(1, sPhaseId);
                    oResultSet3 = oPhaseStatement.executeQuery();
                    if (oResultSet3.next()) {
                        String sOperationsNumberId = oResultSet3.getString("operations_number_id");
                        String sTimeCategoryId = oResultSet3.getString("time_category_id");
                        String sPhaseTypologyId = oResultSet3.getString("id");
                        // Se ho pezzi, li utilizzo
                        if (sTimeCategoryId.equalsIgnoreCase("ID_CUT") && iNumPieces != 0){
                            iPhaseTypologyExtimatedOperations = iNumPieces;
                        }
                        else if (sTimeCategoryId.equalsIgnoreCase("ID_MACHINING") && iNumMachinings != 0){
                            iPhaseTypologyExtimatedOperations = iNumMachinings;
                        }
                        else {
                            // For any other category, or when the relevant count is 0, the
                            // estimate comes from getJobPhaseTypologyOperationsTodo for this job
                            // and typology.
                            iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo(sJobId, sPhaseTypologyId, sOperationsNumberId, true);
                        }

                    }
                    // Closed on every row because a fresh statement and result set are opened for
                    // each one.
                    oResultSet3.close();
                    oPhaseStatement.close();

                    // Aggiorno le operazioni totali utilizzando la HashMap
                    Element oJobElement = null;
                    int iJobOperations = 0;
                    long lJobStart = 0;
                    long lJobEnd = 0;
                    long lJobTime = 0;                            
                    // The first row of a job creates its element with phase, operations, start,
                    // end, time and the seven duration children, each holding the row's raw values
                    // as text.
                    if ( oJobMap.containsKey( sJobId ) == false ) {
                        // JOB Record
                        oJobElement = new Element("job");
                        oJobElement.setAttribute("id", sJobId);
                        
                        // PHASE	
                        Element oPhase = new Element("phase");
                        oPhase.setText(sPhaseDesc);
                        oJobElement.addContent(oPhase);

                        // OPERATIONS	
                        Element oJobOperations = new Element("operations");
                        oJobOperations.setText( String.valueOf(iOperations) );
                        oJobElement.addContent(oJobOperations);
                        
                        // START TIME
                        Element oStart = new Element("start");
                        oStart.setText(String.valueOf(lStart));
                        oJobElement.addContent(oStart);

                        // END TIME
                        Element oEnd = new Element("end");
                        oEnd.setText(String.valueOf(lEnd));
                        oJobElement.addContent(oEnd);
                        
                        // TIME	
                        Element oTime = new Element("time");
                        oTime.setText(String.valueOf(lTime));
                        oJobElement.addContent(oTime);
                        
                        // ALARM	
                        Element oAlarmTime = new Element("alarm");
                        oAlarmTime.setText(String.valueOf(lAlarm));
                        oJobElement.addContent(oAlarmTime);

                        // POSITIONING	
                        Element oPositioningTime = new Element("positioning");
                        oPositioningTime.setText(String.valueOf(lPositioning));
                        oJobElement.addContent(oPositioningTime);

                        // SETUP	
                        Element oSetupTime = new Element("setup");
                        oSetupTime.setText(String.valueOf(lSetup));
                        oJobElement.addContent(oSetupTime);

                        // READY	
                        Element oReadyTime = new Element("ready");
                        oReadyTime.setText(String.valueOf(lReady));
                        oJobElement.addContent(oReadyTime);
                        
                        // ONLINE	
                        Element oOnlineTime = new Element("online");
                        oOnlineTime.setText(String.valueOf(lOnline));
                        oJobElement.addContent(oOnlineTime);
                        
                        // WAIT	
                        Element oWaitTime = new Element("wait");
                        oWaitTime.setText(String.valueOf(lWait));
                        oJobElement.addContent(oWaitTime);
                        
                        // WORKING	
                        Element oWorkingTime = new Element("working");
                        oWorkingTime.setText(String.valueOf(lWorking));
                        oJobElement.addContent(oWorkingTime);   
                        
                        oJobMap.put( sJobId, oJobElement );
                        // The local totals are assigned here only for the new-job path and are not
                        // read after this block.
                        iJobOperations = iOperations;
                    }
                    else {
                        oJobElement = oJobMap.get( sJobId );
                        // getChildText reads only direct children, so the "operations" and "time"
                        // elements nested inside operator elements never affect these totals. For
                        // example, rows with 3 and 5 operations leave 8.
                        iJobOperations = Integer.parseInt( oJobElement.getChildText("operations") );
                        iJobOperations += iOperations;
                         // Each total is updated by removing the child and adding a new one, which
                         // moves it to the end of the job's children. The second pass reorders
                         // only operations, time, start and end.
                         oJobElement.removeChild("operations");

                        // OPERATIONS	
                        Element oJobOperations = new Element("operations");
                        oJobOperations.setText( String.valueOf(iJobOperations) );
                        oJobElement.addContent(oJobOperations);

                        // JOB TIME
                        lJobTime = Long.parseLong( oJobElement.getChildText("time") );
                        lJobTime += lTime;
                        oJobElement.removeChild("time");
                        
                        // TIME	
                        Element oTime = new Element("time");
                        oTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oTime);
                        
                        // JOB ALARM
                        lJobTime = Long.parseLong( oJobElement.getChildText("alarm") );
                        lJobTime += lAlarm;
                        oJobElement.removeChild("alarm");
                        
                        // ALARM	
                        Element oAlarmTime = new Element("alarm");
                        oAlarmTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oAlarmTime);
                        
                        // JOB POSITIONING
                        lJobTime = Long.parseLong( oJobElement.getChildText("positioning") );
                        lJobTime += lPositioning;
                        oJobElement.removeChild("positioning");

                        // POSITIONING	
                        Element oPositioningTime = new Element("positioning");
                        oPositioningTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oPositioningTime);
                        
                        // JOB SETUP
                        lJobTime = Long.parseLong( oJobElement.getChildText("setup") );
                        lJobTime += lSetup;
                        oJobElement.removeChild("setup");

                        // SETUP	
                        Element oSetupTime = new Element("setup");
                        oSetupTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oSetupTime);

                        // JOB READY
                        lJobTime = Long.parseLong( oJobElement.getChildText("ready") );
                        lJobTime += lReady;
                        oJobElement.removeChild("ready");
                        
                        // READY	
                        Element oReadyTime = new Element("ready");
                        oReadyTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oReadyTime);
                        
                        // JOB ONLINE
                        lJobTime = Long.parseLong( oJobElement.getChildText("online") );
                        lJobTime += lOnline;
                        oJobElement.removeChild("online");
                        
                        // ONLINE	
                        Element oOnlineTime = new Element("online");
                        oOnlineTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oOnlineTime);
                        
                        // JOB WAIT
                        lJobTime = Long.parseLong( oJobElement.getChildText("wait") );
                        lJobTime += lWait;
                        oJobElement.removeChild("wait");
                        
                        // WAIT	
                        Element oWaitTime = new Element("wait");
                        oWaitTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oWaitTime);
                        
                        // JOB WORKING
                        lJobTime = Long.parseLong( oJobElement.getChildText("working") );
                        lJobTime += lWorking;
                        oJobElement.removeChild("working");
                        
                        // WORKING	
                        Element oWorkingTime = new Element("working");
                        oWorkingTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oWorkingTime);

                        // START TIME
                        lJobStart = Long.parseLong( oJobElement.getChildText("start") );
                        // Keeps the earliest start. For example, a stored 2000 and a row start of
                        // 1500 leave 1500, while 2500 leaves 2000 unchanged.
                        if ( lStart < lJobStart ) {
                            lJobStart = lStart;
                            oJobElement.removeChild("start");

                            Element oStart = new Element("start");
                            oStart.setText(String.valueOf(lStart));
                            oJobElement.addContent(oStart);
                        }

                        // END TIME
                        lJobEnd = Long.parseLong( oJobElement.getChildText("end") );
                        // Keeps the latest end by replacing the end child when the row's end is
                        // later than the stored one.
                        if ( lEnd > lJobEnd ) {
                            lJobStart = lStart;
                            oJobElement.removeChild("end");

                            Element oEnd = new Element("end");
                            oEnd.setText(String.valueOf(lEnd));
                            oJobElement.addContent(oEnd);
                        }
                   }
                    
                    // OPERATOR	
                    Element oOperator = new Element("operator");
                    oOperator.setAttribute("name", sUserName);
                    
                    // OPERATIONS	
                    Element oOperations = new Element("operations");
                    oOperations.setText( String.valueOf(iOperations) );
                    oOperator.addContent(oOperations);
                    
                    // TIME	
                    Element oTime = new Element("time");
                    oTime.setText(String.valueOf(lTime));
                    oOperator.addContent(oTime);
                    
                    // OPERATOR
                    oJobElement.addContent(oOperator);
                    
                    // EXTIMATED OPERATIONS
                    if ( oJobElement.getChild("extimated_operations") == null ) {
                        Element oExtimetedOperations = new Element("extimated_operations");
                        oExtimetedOperations.setText( String.valueOf(iPhaseTypologyExtimatedOperations) );
                        oJobElement.addContent(oExtimetedOperations);
                    }

                    // JOB
                    oJobMap.put(sJobId, oJobElement);
                }

                // Rewinds the scrollable result set so each job can be finished in the order of
                // its first row.
                oResultSet.beforeFirst();
                while (oResultSet.next()) {
                    String sJobId = oResultSet.getString("job_id");
                    sJobId = sJobId.replaceAll("&", "e");
                    Element oJobElement = oJobMap.get(sJobId);
                    // A job spanning several rows is completed only once
                    if ( oJobElement.getParent() != null )
                        continue;
                    // Reads the summed operations and the stored estimate back from their text
                    // children.
                    int iJobOperations = Integer.parseInt( oJobElement.getChildText("operations") );
                    int iPhaseTypologyExtimatedOperations = Integer.parseInt( oJobElement.getChildText("extimated_operations") );

                    // The estimate is removed and never output; it only feeds the completed flag
                    // computed below.
                    oJobElement.removeChild("extimated_operations");
                    oJobElement.removeChild("operations");

                    // JOB OPERATIONS	
                    Element oOperations = new Element("operations");
                    oOperations.setText( String.valueOf(iJobOperations) );
                    oJobElement.addContent(oOperations);

                    // JOB TIME
                    long lJobTime = Long.parseLong( oJobElement.getChildText("time") );
                    oJobElement.removeChild("time");
                    
                    // JOB TIME	
                    Element oTime = new Element("time");
                    oTime.setText(String.valueOf(lJobTime));
                    oJobElement.addContent(oTime);
                    
                    Element oState = new Element("completed");
                    // An estimate of 0 always gives "false". Otherwise 8 operations against an
                    // estimate of 10 gives "false", and 12 against 10 gives "true".
                    if ( iPhaseTypologyExtimatedOperations == 0 )
                            oState.setText("false");
                    else
                        oState.setText( iJobOperations >= iPhaseTypologyExtimatedOperations ? "true" : "false");
                    oJobElement.addContent(oState);

                    // JOB START TIME
                    long lStart = Long.parseLong( oJobElement.getChildText("start") );
                    oJobElement.removeChild("start");
                    
                    // START TIME	
                    Element oStart = new Element("start");
                    // A zero total prints as an empty string. Any other value is formatted with
                    // the shared "yyyy-MM-dd HH:mm:ss" pattern.
                    oStart.setText(lStart != 0 ? m_oExtendDateFormat.format( new Date( lStart ) ) : "");
                    oJobElement.addContent(oStart);

                    // END TIME
                    long lEnd = Long.parseLong( oJobElement.getChildText("end") );
                    oJobElement.removeChild("end");
                    Element oEnd = new Element("end");
                    oEnd.setText(lEnd != 0 ? m_oExtendDateFormat.format( new Date( lEnd ) ) : "");
                    oJobElement.addContent(oEnd);
                    
                    // JOB    	
                    oWorkstationElement.addContent(oJobElement);                
                }

                // The statement is also closed again in the finally block.
                oPreparedStatement.close();

                // On success the returned list holds exactly this one workstation element.
                oRowlist.add(oWorkstationElement);
            }
            catch (Exception oException) {
                if (m_oLogger != null)
                    m_oLogger.LogThrown("ERROR in getJobTimes ", oException);
                else
                    oException.printStackTrace();

                // The finally block below still runs after this return, so resources are released
                // on the error path too.
                return null;
            }
            finally {
                 // Each resource is closed in its own try block, so a failure closing one does not
                 // skip the others, and the connection is handed back to the manager last.
                 try {
                     if ( oPreparedStatement != null )
                        oPreparedStatement.close();
                     oPreparedStatement = null;
                }
                catch ( Exception ex ) {
                    if ( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ex );
                    else
                        ex.printStackTrace();
                }

                try {
                     if ( oResultSet != null )
                         oResultSet.close();
                     oResultSet = null;
                }
                catch ( Exception ex ) {
                    if ( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oResultSet.close ", ex );
                    else
                        ex.printStackTrace();
                }

                try {
                     // Refers to the phase result set from the last row that was processed, if
                     // any.
                     if ( oResultSet3 != null )
                         oResultSet3.close();
                     oResultSet3 = null;
                }
                catch ( Exception ex ) {
                    if ( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oResultSet2.close ", ex );
                    else
                        ex.printStackTrace();
                }

                try {
                     // Runs on every path, including the empty and the error results.
                     m_oDatabaseManager.closeConnection( oConnection );
                }
                catch ( Exception ex ) {
                    if ( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", ex );
                    else
                        ex.printStackTrace();
                }
            }
        }

        // Reached both after a successful build and when no connection was available, in which
        // case the list is empty.
        return oRowlist;
    }

}
