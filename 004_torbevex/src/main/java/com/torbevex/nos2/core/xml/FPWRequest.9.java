/*
 * Builds a JDOM "workstation" element that groups a workstation's item timings by job, and counts
 * the operations done for a job and phase typology. Every SQL text is looked up by key in the
 * XMLQueryProperties, so each statement's parameter order must match the text stored under that
 * key. Unless the configuration asks for all events, a row keyed by the caller's request string
 * records when that request last ran, so a later call with the same string fetches only newer
 * rows. Each method takes its own connection from the DatabaseManager and hands it back in its
 * finally block.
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
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

/**
 * Holds the collaborators that both query methods read; every field but the logger must be set
 * before either method runs, since only the logger is null-checked.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class FPWRequest 
{
	// When null, errors go to printStackTrace instead.
	private Logger m_oLogger = null;
	private DatabaseManager m_oDatabaseManager = null;
	private XMLQueryProperties m_oXMLSqlProperties = null;
	// Formats the item start and end epoch-millisecond values as text in the XML.
	private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// Its isAllEvents flag decides whether request timestamps are read and stored.
	private NOS2Configuration m_oNOS2Configuration = null;

	// Returns a list holding one workstation element, or an empty list if no connection is
	// available, or null if any step throws. The parameter elements are read by position: 0 is the
	// workstation id, 1 an optional start date and 2 an optional end date, both as yyyy-MM-dd; the
	// request string keys the last-run timestamp.
	private List getWorkstationItemsTimes( List<Element> oParamList, String sRequestQuery )
	{
		List oRowlist = new ArrayList(); 
		String sSqlQuery = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		ResultSet oResultSet3 = null;
		
		if( (oConnection=m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				String sWorkstationId = oParamList.get(0).getText();
				Date oStartEventDate = null;
				Date oEndEventDate = null;
				
				// A start date that fails to parse is left null, which later selects the
				// timestamp-based query instead of the date range.
				if( oParamList.size()>1 )
				{
					try
					{
						String sStartEventDate = oParamList.get(1).getText();
						SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						oStartEventDate = new Date( oDateFormat.parse(sStartEventDate).getTime() );
					}
					catch( Exception e )
					{
						oStartEventDate = null;
					}
				}
				// The end date falls back to the start date when it is absent or unparsable, so a
				// single date gives a one-day range.
				if( oParamList.size()>2 )
				{
					try
					{
						String sEndEventDate = oParamList.get(2).getText();
						SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						oEndEventDate = new java.sql.Date( oDateFormat.parse(sEndEventDate).getTime() );
					}
					catch( Exception e )
					{
						oEndEventDate = oStartEventDate;
					}
				}
				else
					oEndEventDate = oStartEventDate;
				
				if( m_oLogger != null )
					m_oLogger.LogDebug("WORKSTATION " + sWorkstationId + ": tempi macchina per items..." );
				Element oWorkstationElement = new Element("workstation");
				oWorkstationElement.setAttribute( "id", sWorkstationId);
				
				// Stays 0 in all-events mode or on a request's first run, so the timestamp query
				// then matches rows from time zero.
				long lastTimestamp=0;
				// The old timestamp is read before the stored one is moved to now, so this call
				// uses the previous run's time while the next call sees this one.
				if( !m_oNOS2Configuration.isAllEvents() )
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_last_driver_request");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sRequestQuery);
					oResultSet = oPreparedStatement.executeQuery();
					if( oResultSet.next() )
					{
						lastTimestamp = oResultSet.getLong("timestamp");
						sSqlQuery = m_oXMLSqlProperties.getProperty("update_driver_request");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setLong(1, System.currentTimeMillis());
						oPreparedStatement.setString(2, sRequestQuery);
						oPreparedStatement.execute();
						oPreparedStatement.close();
					}
					else
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty("set_driver_request");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sRequestQuery);
						oPreparedStatement.setLong(2, System.currentTimeMillis());
						oPreparedStatement.execute();
						oPreparedStatement.close();
					}
				}
				
				HashMap<String,Element> oJobMap = new HashMap<String,Element>();
				// A usable start date selects the date-range query with three parameters,
				// otherwise the timestamp query with two.
				if( oStartEventDate==null )
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_workstation_job_items_times");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString( 1, sWorkstationId );
					oPreparedStatement.setLong( 2, lastTimestamp );
				}
				else
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_workstation_job_items_times_2");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString( 1, sWorkstationId );
					oPreparedStatement.setDate( 2, oStartEventDate );
					oPreparedStatement.setDate( 3, oEndEventDate );
				}
				oResultSet = oPreparedStatement.executeQuery();
				while( oResultSet.next() )
				{
					String sJobId = oResultSet.getString("job_id");
					String sItemId = oResultSet.getString("item_id");
					String sResultItemId = sItemId;
					String sLabel = oResultSet.getString("label");
					// Strips the job prefix for display, e.g. job "J1" and item "J1_5" give "5";
					// replace removes every "J1_" in the string, not only the leading one.
					if( sItemId.startsWith(sJobId) )
						sItemId = sItemId.replace(sJobId+"_", "");
					String sBarcode = oResultSet.getString("barcode");
					String sResultBarcode = sBarcode;
					// The suffix test ignores case, e.g. "J1_7_ITEM" becomes "J1_7" and then "7"
					// after the prefix strip below.
					if( sBarcode.toLowerCase().endsWith("_item") )
						sBarcode = sBarcode.substring(0,sBarcode.toLowerCase().indexOf("_item"));
					if( sBarcode.startsWith(sJobId) )
						sBarcode = sBarcode.replace(sJobId+"_", "");
					long lTime = oResultSet.getLong("time");
					long lStart = oResultSet.getLong("start_time");
					long lEnd = oResultSet.getLong("end_time");
					int iOperations = oResultSet.getInt("operations");
					String sPhaseId = oResultSet.getString("phase_id");
					String sPhaseDesc = oResultSet.getString("phase_description");
					oResultSet.getInt("quantity");
					int iNumPieces = oResultSet.getInt("num_pieces");
					int iNumMachinings = oResultSet.getInt("num_machinings");
					int iPhaseTypologyExtimatedOperations = 0;
					
					// Runs once per result row to find how many operations the phase should take;
					// cut phases use num_pieces and machining phases use num_machinings when
					// nonzero, otherwise the helper gets the unstripped item id and barcode.
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_phase_typology_data");
					PreparedStatement oPhaseStatement = oConnection.prepareStatement(sSqlQuery);
					oPhaseStatement.setString(1, sPhaseId);
					oResultSet3 = oPhaseStatement.executeQuery();
					if( oResultSet3.next() )
					{
						String sOperationsNumberId = oResultSet3.getString("operations_number_id");
						String sTimeCategoryId = oResultSet3.getString("time_category_id");
						oResultSet3.getString("id");
						if( sTimeCategoryId.equalsIgnoreCase("ID_CUT") && iNumPieces!=0 )
							iPhaseTypologyExtimatedOperations = iNumPieces;
						else if( sTimeCategoryId.equalsIgnoreCase("ID_MACHINING") && iNumMachinings!=0 )
							iPhaseTypologyExtimatedOperations = iNumMachinings;
						else
							iPhaseTypologyExtimatedOperations = getItemPhaseTypologyOperationsTodo( sResultItemId,sResultBarcode,sOperationsNumberId,1 );
					}
					oResultSet3.close();
					oPhaseStatement.close();
					
					Element oItemElement = new Element("item");
					oItemElement.setAttribute("id", sItemId);
					oItemElement.setAttribute("barcode", sBarcode);
					oItemElement.setAttribute("label", sLabel);
					Element oPhase = new Element("phase");
					oPhase.setText(sPhaseDesc);
					oItemElement.addContent(oPhase);
					Element oItemOperations = new Element("operations");
					oItemOperations.setText( String.valueOf(iOperations) );
					oItemElement.addContent(oItemOperations);
					Element oStart = new Element("start");
					// A stored 0 means no time recorded and yields empty text rather than the 1970
					// epoch.
					oStart.setText( lStart!=0 ? m_oExtendDateFormat.format(new java.sql.Date(lStart)) : "" );
					oItemElement.addContent(oStart);
					Element oEnd = new Element("end");
					oEnd.setText( lEnd!=0 ? m_oExtendDateFormat.format(new java.sql.Date(lEnd)) : "" );
					oItemElement.addContent(oEnd);
					Element oTime = new Element("time");
					oTime.setText( String.valueOf(lTime) );
					oItemElement.addContent(oTime);
					Element oState = new Element("completed");
					// With no estimate the item is never marked completed; otherwise, e.g. 3
					// operations against an estimate of 4 gives "false" and 4 or more gives
					// "true".
					if(iPhaseTypologyExtimatedOperations == 0)
						oState.setText( "false" );
					else
						oState.setText( iOperations>=iPhaseTypologyExtimatedOperations ? "true" : "false" );
					oItemElement.addContent(oState);
					
					Element oJobElement = null;
					// Groups items under one job element per job id, keeping row order within each
					// job.
					if( !oJobMap.containsKey(sJobId) )
					{
						oJobElement = new Element("job");
						oJobElement.setAttribute("id", sJobId);
						oJobElement.addContent(oItemElement);
						oJobMap.put(sJobId, oJobElement);
					}
					else
					{
						oJobElement = (Element)oJobMap.get(sJobId);
						oJobElement.addContent(oItemElement);
					}
				}
				// Jobs come out in HashMap key order, which need not match the order the rows came
				// back in.
				Iterator oJobIter = oJobMap.keySet().iterator();
				while( oJobIter.hasNext() )
				{
					String sJobId = (String)oJobIter.next();
					Element oJobElement = (Element)oJobMap.get(sJobId);
					oWorkstationElement.addContent(oJobElement);
				}
				oPreparedStatement.close();
				oRowlist.add(oWorkstationElement);
			}
			catch( Exception p_oException )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown("ERROR in getWorkstationJobItemsTimes ", p_oException);
				else
					p_oException.printStackTrace();
				return null;
			}
			finally
			{
				// Each close sits in its own try so that one failure still lets the remaining
				// resources and the connection be released.
				try {if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null;} catch( Exception p_oException){if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", p_oException); else p_oException.printStackTrace(); }
				try {if( oResultSet != null ) oResultSet.close(); oResultSet = null;} catch( Exception p_oException){if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", p_oException); else p_oException.printStackTrace(); }
				try {if( oResultSet3 != null ) oResultSet3.close(); oResultSet3 = null;} catch( Exception p_oException){if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet2.close ", p_oException); else p_oException.printStackTrace(); }
				try {m_oDatabaseManager.closeConnection( oConnection );} catch( Exception p_oException){if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", p_oException); else p_oException.printStackTrace(); }
			}
		}
		return oRowlist;
	}

	// Returns the operations done for a job and phase typology, or 0 when no connection is
	// available, a query throws or no row matches. forToday selects the variant queries limited to
	// oEventDate.
	private int getJobPhaseTypologyOperationsDone( String sJobId, String sPhaseTypologyId, String sOperationNumber, boolean forToday, Date oEventDate )
	{
		int iOperationsDone = 0;
		String sSqlQuery = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if( (oConnection=m_oDatabaseManager.getConnection())!=null )
		{
			try
			{
				// Left empty when the phase typology has no time category, which sends the count
				// to the event-query branch below.
				String sTimeCategoryId = "";

				sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_category");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sPhaseTypologyId);
				oResultSet = oPreparedStatement.executeQuery();
				if( oResultSet.next() )
					sTimeCategoryId = oResultSet.getString(1);
				// Matriculation phases are counted by job alone and skip the operation-number
				// rules.
				if( sTimeCategoryId.equalsIgnoreCase("id_matriculation") )
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty("select_matriculation_done");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sJobId);
					oResultSet = oPreparedStatement.executeQuery();
					// When several rows come back, the last row's value is the one returned.
					while( oResultSet.next() )
						iOperationsDone = oResultSet.getInt(1);
				}
				else
				{
					// "1" and "subphases" pick their queries directly; any other value counts
					// final subphase events only when get_final_subphases finds a row, else falls
					// back to the subphase counts.
					if( sOperationNumber.equalsIgnoreCase("1") )
						sSqlQuery = forToday ? m_oXMLSqlProperties.getProperty("get_num_events_1_today") : m_oXMLSqlProperties.getProperty("get_num_events_1");
					else if(sOperationNumber.equalsIgnoreCase("subphases") )
						sSqlQuery = forToday ? m_oXMLSqlProperties.getProperty("get_num_events_subphases_today") : m_oXMLSqlProperties.getProperty("get_num_events_subphases");
					else
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_final_subphases");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sPhaseTypologyId);
						oPreparedStatement.setString(2, sJobId);
						oResultSet = oPreparedStatement.executeQuery();
						if( oResultSet.next() )
							sSqlQuery = forToday ? m_oXMLSqlProperties.getProperty("get_num_events_final_today") : m_oXMLSqlProperties.getProperty("get_num_events_final");
						else
							sSqlQuery = forToday ? m_oXMLSqlProperties.getProperty("get_num_events_subphases_today") : m_oXMLSqlProperties.getProperty("get_num_events_subphases");
					}
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					// The today queries take phase, job and date twice (six parameters), while the
					// others take phase and job twice (four), matching the SQL texts' placeholder
					// order.
					if( forToday )
					{
						oPreparedStatement.setString(1, sPhaseTypologyId);
						oPreparedStatement.setString(2, sJobId);
						oPreparedStatement.setDate(3,oEventDate);
						oPreparedStatement.setString(4, sPhaseTypologyId);
						oPreparedStatement.setString(5, sJobId);
						oPreparedStatement.setDate(6,oEventDate);
						oResultSet = oPreparedStatement.executeQuery();
					}
					else
					{
						oPreparedStatement.setString(1, sPhaseTypologyId);
						oPreparedStatement.setString(2, sJobId);
						oPreparedStatement.setString(3, sPhaseTypologyId);
						oPreparedStatement.setString(4, sJobId);
						oResultSet = oPreparedStatement.executeQuery();
					}
					while( oResultSet.next() )
						iOperationsDone = oResultSet.getInt(1);
				}
			}
			catch( Exception p_oException )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown("Error in getJobPhaseTypologyOperationsDone ", p_oException);
				else
					p_oException.printStackTrace();
			}
			finally
			{
				// Closed separately so that a failing close cannot skip handing the connection
				// back.
				try {if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null;} catch( Exception p_oException){if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", p_oException); else p_oException.printStackTrace(); }
				try {if( oResultSet != null ) oResultSet.close(); oResultSet = null;} catch( Exception p_oException){if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", p_oException); else p_oException.printStackTrace(); }
				try {m_oDatabaseManager.closeConnection( oConnection );} catch( Exception p_oException){if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", p_oException); else p_oException.printStackTrace(); }
			}	
		}
		return iOperationsDone;
	}
}
