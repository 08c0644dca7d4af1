/*
 * Builds an XML report of the work done on one workstation. getWorkstationTimes reads a
 * workstation id and an optional yyyy-MM-dd date range from the request parameters. It then runs
 * either a date-range query or an incremental query from a stored timestamp, and walks the result
 * set twice. The first pass folds rows of the same job into one job element: it sums operations
 * and time, widens start and end, and adds one operator child per row. The second pass derives a
 * completed flag and formats the times. SQL text comes from the query properties, connections from
 * the database manager, and the all-events switch from the configuration.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.jdom.Element;

public class FPWRequest
{
	/**
	 * Every SQL statement this method runs is looked up here by key, so the parameter positions
	 * bound below must match the placeholder order in those texts.
	 */
	private XMLQueryProperties m_oXMLSqlProperties;
	private Logger m_oLogger;
	/**
	 * Supplies the connection at the start of getWorkstationTimes and takes it back in the finally
	 * block.
	 */
	private DatabaseManager m_oDatabaseManager;
	/**
	 * Renders the accumulated start and end epoch milliseconds as second-resolution timestamps in
	 * the second pass; zero values are written as empty text instead.
	 */
	private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Read once per call for the all-events switch, which decides whether the incremental query
	 * reads and writes the stored request timestamp.
	 */
	private NOS2Configuration m_oNOS2Configuration;

    /**
     * Returns a list holding one workstation element on success, an empty list when no connection
     * is available, and null when any exception escapes. Index 0 of oParamList is the workstation
     * id, index 1 an optional start date and index 2 an optional end date; sRequestQuery keys the
     * stored timestamp for the incremental path.
     */
    private List getWorkstationTimes(List<Element> oParamList, String sRequestQuery) {

        ArrayList oRowlist = new ArrayList();

        String sWorkstationId;
        String sStartEventDate;
        String sEndEventDate;
        

        Date oStartEventDate = null;
        Date oEndEventDate = null;

        String sJobId = "";
        long lTime = 0;
        int iOperations = 0;
        String sPhaseId = "";
        String sPhaseDesc = "";
        String sUserName = "";
        String sUserId = "";

        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        PreparedStatement oPhaseStatement = null;
        
        ResultSet oResultSet = null;
        ResultSet oResultSet3 = null;
        Connection oConnection = null;
        
        // All work is skipped when the manager returns no connection; the caller then gets the
        // empty list, not null.
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {
                
                // The first parameter is required: an empty list throws here and the catch turns
                // the result into null.
                sWorkstationId = (oParamList.get(0)).getText();
                    
                // A start date that is missing or not in yyyy-MM-dd form leaves oStartEventDate
                // null, and that selects the incremental query below instead of the date-range
                // one.
                if( oParamList.size() > 1 ) {
                    try {
                        sStartEventDate = (oParamList.get(1)).getText();

                        SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // The parsed day becomes a java.sql.Date at local midnight of that day, as
                        // needed for setDate.
                        oStartEventDate = new Date(oDateFormat.parse(sStartEventDate).getTime());
                    } 
                    catch( Exception ex ) {
                        oStartEventDate = null;
                    }
                }


                // The end date falls back to the start date both when it is absent and when it
                // cannot be parsed, so a single date asks for that one day; with a null start the
                // end is null too but is not used.
                if( oParamList.size() > 2 ) {
                    try {
                        sEndEventDate = (oParamList.get(2)).getText();

                        SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        oEndEventDate = new Date(oDateFormat.parse(sEndEventDate).getTime());
                    } 
                    catch( Exception eException ) {
                        oEndEventDate = oStartEventDate;
                    }
                }
                else {
                    oEndEventDate = oStartEventDate;
                }


                if( m_oLogger != null ) m_oLogger.LogDebug( "WORKSTATION " + sWorkstationId + ": tempi macchina...");

                ///////////////////////////////////////////////////////////////////////////////////////////////////////
                Element oWorkstationElement = new Element( "workstation" );
                oWorkstationElement.setAttribute("id", sWorkstationId );

                HashMap<String,Element> oJobMap = new HashMap<String,Element>(); 

                boolean isAllEvents = m_oNOS2Configuration.isAllEvents();
                // No usable start date: events are fetched after a stored timestamp, lastId, which
                // stays 0 when the configuration asks for all events or when no stored row exists
                // for this request key.
                if( oStartEventDate == null ) {
                    long lastId = 0;

                    if( !isAllEvents ) {
                        // Looks up the stored position for sRequestQuery; its timestamp column
                        // becomes the lower bound for the event query.
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "get_last_driver_request" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sRequestQuery );
                        oResultSet = oPreparedStatement.executeQuery();

                        if( oResultSet.next() ) {
                            lastId = oResultSet.getLong( "timestamp" );

                            // The timestamp is read before the update, so this call still fetches
                            // from the old position; the update binds the workstation id first and
                            // the request key second.
                            sSqlQuery = m_oXMLSqlProperties.getProperty( "update_driver_request_id" );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString(1, sWorkstationId );
                            oPreparedStatement.setString(2, sRequestQuery );
                            oPreparedStatement.execute();
                            oPreparedStatement.close();
                        }
                        else {
                            // First request for this key: a row is written with the request key
                            // and the workstation id in that order, and lastId stays 0, so this
                            // call returns every event.
                            sSqlQuery = m_oXMLSqlProperties.getProperty( "set_driver_request_id" );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString(1, sRequestQuery );
                            oPreparedStatement.setString(2, sWorkstationId );
                            oPreparedStatement.execute();
                            oPreparedStatement.close();
                        }
                    }

                    m_oLogger.LogInfo( "Richiesta eventi dal " + lastId );
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_workstation_job_times_from_last_id" );
                    // Scroll-insensitive so the result set can be rewound with beforeFirst for the
                    // second pass; a forward-only set would throw there.
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
                    oPreparedStatement.setLong(1, lastId );
                    oPreparedStatement.setString(2, sWorkstationId );
                }
                else {
                    m_oLogger.LogInfo( "Richiesta eventi con parametro " + oStartEventDate );
                    // Date-range path: the workstation id and both dates are bound, and no stored
                    // timestamp is read or written.
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_workstation_job_times_2" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
                    oPreparedStatement.setString(1, sWorkstationId );
                    oPreparedStatement.setDate(2, oStartEventDate );
                    oPreparedStatement.setDate(3, oEndEventDate );
                }

                oResultSet = oPreparedStatement.executeQuery();

		// Caches the fallback estimate per job id, so getJobPhaseTypologyOperationsTodo runs once
		// per job even when the job spans several rows.
		HashMap<String,Integer> jobList = new HashMap<String,Integer>(); 

                // First pass: each row is one work record, and rows with the same job id are
                // merged into one element kept in oJobMap.
                while (oResultSet.next()) {
                    m_oLogger.LogInfo( "DATI per " + sSqlQuery ); 

                    sJobId = oResultSet.getString( "job_id" );
		    // Every ampersand in the job id becomes the letter e before the id is used as a map
		    // key, cache key and XML attribute.
		    sJobId = sJobId.replaceAll( "&", "e" );

                    oResultSet.getString( "barcode" );
                    lTime = oResultSet.getLong( "time" );
                    long lStart = oResultSet.getLong( "start_time" );
                    long lEnd = oResultSet.getLong( "end_time" );
                    iOperations = oResultSet.getInt( "operations" );
                    sPhaseId = oResultSet.getString( "phase_id" );
                    sPhaseDesc = oResultSet.getString( "phase_description" );
		    int iNumPieces = oResultSet.getInt( "num_pieces" );
		    int iNumMachinings = oResultSet.getInt( "num_machinings" );
                    
                    sUserName = oResultSet.getString( "user_name" );
                    sUserId = oResultSet.getString( "user_id" );

		    int iTotOperations = 0;
		    int iPhaseTypologyExtimatedOperations = 0;
                    // Phase typology lookup for each row. Its time category picks where the
                    // estimate comes from, and its id and operations-number id feed the done and
                    // to-do counters.
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_phase_typology_data" );
                    oPhaseStatement = oConnection.prepareStatement( sSqlQuery );
                    oPhaseStatement.setString( 1, sPhaseId );
                    oResultSet3 = oPhaseStatement.executeQuery();

                    if( oResultSet3.next() ) {
                        String sOperationsNumberId = oResultSet3.getString( "operations_number_id" );   
                        String sTimeCategoryId = oResultSet3.getString( "time_category_id" );
                        String sPhaseTypologyId = oResultSet3.getString( "id" );
			// Estimate priority: the piece count for ID_CUT phases and the machining count for
			// ID_MACHINING phases, each only when non-zero; otherwise the cached or newly computed
			// per-job value. For example, ID_CUT with num_pieces 0 and no cache entry falls
			// through to getJobPhaseTypologyOperationsTodo.
			if( ( sTimeCategoryId.equalsIgnoreCase( "ID_CUT" )) && ( iNumPieces != 0 )) {
			    iPhaseTypologyExtimatedOperations = iNumPieces;
			}
			else if( ( sTimeCategoryId.equalsIgnoreCase( "ID_MACHINING" )) && ( iNumMachinings != 0 )) {
			    iPhaseTypologyExtimatedOperations = iNumMachinings;
			}
			else if( jobList.containsKey( sJobId )) {
				iPhaseTypologyExtimatedOperations = jobList.get( sJobId );
			}
			else {
                        	// The result is cached under the job id alone, so later rows of the
                        	// same job reuse it whatever their phase typology.
                        	iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo( sJobId, sPhaseTypologyId, sOperationsNumberId, true );
				jobList.put( sJobId,iPhaseTypologyExtimatedOperations );
			}

                        // Completed-operation count for this row's job and phase typology; when no
                        // typology row is found, both this count and the estimate stay 0.
                        iTotOperations = getJobPhaseTypologyOperationsDone( sJobId, sPhaseTypologyId, sOperationsNumberId, false, null );
                    }
                    // Closed inside the loop because a new statement is prepared for every result
                    // row.
                    oResultSet3.close();
                    oPhaseStatement.close();


                    Element oJobElement = null;
                    int iJobOperations = 0;
                    long lJobStart = 0;
                    long lJobEnd = 0;
                    long lJobTime = 0;

                    // The first row of a job creates its element. The phase, tot_operations and
                    // extimated_operations it writes stay as they are for that job; later rows
                    // only add to operations and time, widen start and end, and append operators.
                    if( !oJobMap.containsKey(sJobId)) { // lavoro nuovo per l'operatore...
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        oJobElement = new Element( "job" );
                        oJobElement.setAttribute("id", sJobId );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oPhase = new Element( "phase" );
                        oPhase.setText( sPhaseDesc );
                        oJobElement.addContent( oPhase );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oJobOperations = new Element( "operations" );
                        oJobOperations.setText( String.valueOf( iOperations ));
                        oJobElement.addContent( oJobOperations );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oTotOperations = new Element( "tot_operations" );
                        oTotOperations.setText( String.valueOf( iTotOperations ));
                        oJobElement.addContent( oTotOperations );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oStart = new Element( "start" );
                        oStart.setText( String.valueOf( lStart ));
                        oJobElement.addContent( oStart );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oEnd = new Element( "end" );
                        oEnd.setText( String.valueOf( lEnd ));
                        oJobElement.addContent( oEnd );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oTime = new Element( "time" );
                        oTime.setText( String.valueOf( lTime ));
                        oJobElement.addContent( oTime );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oOperator = new Element( "operator" );
                        // One operator child per row, carrying that row's own operations and time,
                        // so a job recorded in three rows shows three operator entries even when
                        // the user is the same.
                        oOperator.setAttribute( "name", sUserName );
                        oOperator.setAttribute( "id", sUserId );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oOperations = new Element( "operations" );
                        oOperations.setText( String.valueOf( iOperations ));
                        oOperator.addContent( oOperations );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oOperatorTime = new Element( "time" );
                        oOperatorTime.setText( String.valueOf( lTime ));
                        oOperator.addContent( oOperatorTime );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        oJobElement.addContent( oOperator );

                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oExtimetedOperations = new Element( "extimated_operations" );
                        oExtimetedOperations.setText( String.valueOf( iPhaseTypologyExtimatedOperations ));
                        oJobElement.addContent( oExtimetedOperations );

                        oJobMap.put(sJobId, oJobElement );

                        iJobOperations = iOperations;
                    }
                    else { // lavoro già trattato
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        oJobElement = oJobMap.get( sJobId );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        iJobOperations = Integer.parseInt( oJobElement.getChildText( "operations" )) + iOperations;
                        // removeChild drops only the first direct child with this name, so the
                        // operator's nested operations element is untouched; the new element is
                        // appended last, which changes the child order.
                        oJobElement.removeChild( "operations" );
                        Element oJobOperations = new Element( "operations" );
                        oJobOperations.setText( String.valueOf( iJobOperations ));
                        oJobElement.addContent( oJobOperations );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        lJobTime = Long.parseLong( oJobElement.getChildText( "time" )) + lTime;
                        oJobElement.removeChild( "time" );
                        Element oTimeElement = new Element( "time" );
                        oTimeElement.setText( String.valueOf( lJobTime ));
                        oJobElement.addContent( oTimeElement );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
			lJobStart =  Long.parseLong( oJobElement.getChildText( "start" )); 
                        // Start keeps the earliest value: with 1000 stored and a row start of 800
                        // the element becomes 800, while a later start leaves it alone.
                        if( lStart < lJobStart ) {
			    lJobStart =  lStart; 
                            oJobElement.removeChild( "start" );
                            Element oStart = new Element( "start" );
                            oStart.setText( String.valueOf( lStart ));
                            oJobElement.addContent( oStart );
                        }
                        /////////////////////////////////////////////////////////////////////////////////////////////////////////
			lJobEnd =  Long.parseLong( oJobElement.getChildText( "end" )); 
                        // End keeps the latest value: with 5000 stored and a row end of 6000 the
                        // end element is rewritten to 6000.
                        if( lEnd > lJobEnd ) {
			    lJobStart =  lStart; 
                            oJobElement.removeChild( "end" );
                            Element oEnd = new Element( "end" );
                            oEnd.setText( String.valueOf( lEnd ));
                            oJobElement.addContent( oEnd );
                        }
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oOperator = new Element( "operator" );
                        oOperator.setAttribute( "name", sUserName );
                        oOperator.setAttribute( "id", sUserId );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oOperations = new Element( "operations" );
                        oOperations.setText( String.valueOf( iOperations ));
                        oOperator.addContent( oOperations );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        Element oOperatorTime = new Element( "time" );
                        oOperatorTime.setText( String.valueOf( lTime ));
                        oOperator.addContent( oOperatorTime );
                        ///////////////////////////////////////////////////////////////////////////////////////////////////////

                        oJobElement.addContent( oOperator );

                        ///////////////////////////////////////////////////////////////////////////////////////////////////////
                        if( oJobElement.getChild( "extimated_operations" ) == null )  {
                            Element oExtimetedOperations = new Element( "extimated_operations" );
                            oExtimetedOperations.setText( String.valueOf( iPhaseTypologyExtimatedOperations ));
                            oJobElement.addContent( oExtimetedOperations );
                        }
                    }

                    // The element was changed in place, so putting it again leaves the map
                    // pointing at the same object.
                    oJobMap.put(sJobId, oJobElement );
                }

		// Final update process jobs list...
		oResultSet.beforeFirst();
		// Second pass over the same rows: the set handles each job id once, in the order of its
		// first row, so jobs appear in the output in query order.
		Set jobs = new HashSet<>();

                while (oResultSet.next()) {
		    sJobId = oResultSet.getString( "job_id" );
		    if( jobs.contains( sJobId )) continue;
		    jobs.add( sJobId );

                    Element oJobElement = oJobMap.get( sJobId );
		    // Ids that have no element in the map are skipped.
		    if( oJobElement != null ) {

		    	int iJobOperations = Integer.parseInt( oJobElement.getChildText( "operations" ));
		    	// The estimate and tot_operations are only needed to derive completed and are
		    	// removed after being read; operations and time are removed and re-added just to
		    	// move them after the other children.
		    	int iPhaseTypologyExtimatedOperations = Integer.parseInt( oJobElement.getChildText( "extimated_operations" ) );
                    	oJobElement.removeChild( "extimated_operations" );
		    	int iTotOperations = Integer.parseInt( oJobElement.getChildText( "tot_operations" ));
                    	oJobElement.removeChild( "tot_operations" );

                    	oJobElement.removeChild( "operations" );
                    	Element oOperations = new Element( "operations" );
                    	oOperations.setText( String.valueOf( iJobOperations ));
                    	oJobElement.addContent( oOperations );

                    	long lJobTime = Long.parseLong( oJobElement.getChildText( "time" ));
                    	oJobElement.removeChild( "time" );
                    	Element oTime = new Element( "time" );
                    	oTime.setText( String.valueOf( lJobTime ));
                    	oJobElement.addContent( oTime );

                    	Element oState = new Element( "completed" );
			// A job with no estimate is never marked complete. Otherwise completed is true when
			// the done count reaches the estimate: done 12 with estimate 10 gives true, and done 9
			// gives false.
			if( iPhaseTypologyExtimatedOperations == 0 ) {
				oState.setText( "false" );
			}
			else {
				oState.setText( iTotOperations >= iPhaseTypologyExtimatedOperations ? "true" : "false" );
			} 
                    	oJobElement.addContent( oState );

		    	long lStart = Long.parseLong( oJobElement.getChildText( "start" ));
			oJobElement.removeChild( "start" );
                    	Element oStart = new Element( "start" );
                    	// Epoch milliseconds become yyyy-MM-dd HH:mm:ss in the JVM default time
                    	// zone; a zero start is written as empty text.
                    	oStart.setText( lStart != 0 ? m_oExtendDateFormat.format( new java.util.Date( lStart )): "" );
                    	oJobElement.addContent( oStart );

		    	long lEnd = Long.parseLong( oJobElement.getChildText( "end" ));
			oJobElement.removeChild( "end" );
                    	Element oEnd = new Element( "end" );
                    	oEnd.setText( lEnd  != 0 ? m_oExtendDateFormat.format( new java.util.Date( lEnd )): "" );
                    	oJobElement.addContent( oEnd );

                    	// Each job element is attached to the workstation only here, once its
                    	// final children are in place.
                    	oWorkstationElement.addContent( oJobElement );
		    }
                }

                // Closes the event statement on success; the finally block closes it again, and
                // JDBC treats close on a closed statement as having no effect.
                oPreparedStatement.close();
                // The list holds this single workstation element, which has no job children when
                // the query returned no rows.
                oRowlist.add( oWorkstationElement );
                
            } 
            catch( Exception ex ) {
                if( m_oLogger != null ) m_oLogger.LogThrown("ERROR in getJobTimes ",ex);
                else ex.printStackTrace();
                // Any failure, including unparsable child text or a missing first parameter,
                // discards the partial output and makes the caller receive null.
                oRowlist = null;
            }
            finally { 
                // Each resource is closed in its own try, so a failure closing one still lets the
                // others, and finally the connection, be released.
                try {
                    if( oPreparedStatement != null) {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch(Exception _ex) { if (m_oLogger != null) { m_oLogger.LogThrown("Error during oPreparedStatement.close ",_ex); } else { _ex.printStackTrace(); } }
                
                try {
                    if( oResultSet != null ) {
                        oResultSet.close();
                    }
                    oResultSet = null;
                }
                catch( Exception _ex ) {
                    if( m_oLogger != null ) { m_oLogger.LogThrown("Error during oResultSet.close ",_ex); } else { _ex.printStackTrace();}
                }

                try {
                    if( oResultSet3 != null ) {
                        oResultSet3.close();
                    }
                    oResultSet3 = null;
                }
                catch( Exception _ex ) {
                    if( m_oLogger != null ) { m_oLogger.LogThrown("Error during oResultSet2.close ",_ex); } else { _ex.printStackTrace(); }
                }
                                
                try {
                    // The connection is handed back through the manager rather than closed
                    // directly.
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception _ex ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",_ex); } else { _ex.printStackTrace(); } }
            } 
        }
        
        return oRowlist;
    }

}
