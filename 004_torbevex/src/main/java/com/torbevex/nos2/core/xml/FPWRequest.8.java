/*
 * Builds JDOM "workstation" elements that describe machine state, using SQL text looked up by key
 * in the query properties and run over a connection borrowed from the database manager. Both
 * methods read a workstation id from the first parameter element. When it is empty or absent, they
 * expand it into the ids returned by "get_automatic_workstations_list". They then run
 * per-workstation queries and add one element per id to the returned list. getWorkstationState
 * reports the latest state, and getWorkstationStateRpt reports per-state totals and a state log
 * for one day. Both return null when any exception is caught and an empty list when no connection
 * is obtained.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class FPWRequest
{

	/**
	 * Every use checks for null; without a logger, caught exceptions go to printStackTrace and
	 * debug messages are dropped.
	 */
	private Logger m_oLogger = null;

	private DatabaseManager m_oDatabaseManager = null;
	/**
	 * Maps query keys such as "get_last_workstation_state" to the SQL text that is prepared.
	 */
	private XMLQueryProperties m_oXMLSqlProperties = null;

	/**
	 * Turns the epoch milliseconds read from the "timestamp" column into local time with seconds;
	 * one instance is shared by every call on this object.
	 */
	private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

	//------------------------------------------------------------------------------------------
	// getWorkstationState: ottiene lo stato macchina
	//------------------------------------------------------------------------------------------
	private List getWorkstationState( List<Element> oParamList )
	{
		ArrayList oRowlist = new ArrayList();

		Connection oConnection = null;
		String sSqlQuery = "";

		PreparedStatement oPreparedStatement = null; // DB access
		ResultSet oResultSet = null;         // DB access

		ResultSet oResultSet3 = null;         // DB access

		// When getConnection returns null, the whole block is skipped and the initial empty list
		// is returned, so callers cannot tell this case from "no workstations".
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// parameters: workstation id (empty = all automatic workstations), "true" for the complete state

				String sWorkstationId = "";

				// Missing parameters keep their defaults: empty id and basic mode.
				if( oParamList.size() > 0 )
				{
					Element oElement = (Element)(oParamList.get( 0 ));
					sWorkstationId = oElement.getText();
				}

				boolean isComplete = false;
				if( oParamList.size() > 1 )
				{
					Element oElement = (Element)(oParamList.get( 1 ));
					String sParam2 = oElement.getText();

					// Only the text "true", in any case, enables complete mode; anything else,
					// such as "yes" or "1", gives basic mode.
					isComplete = sParam2.equalsIgnoreCase( "true" );
				}

				//LEGGE STATO MACCHINA
				if( m_oLogger != null && !sWorkstationId.equals( "" ) )
					m_oLogger.LogDebug( "WORKSTATION " + sWorkstationId + ": stato macchina..." );

				List oWorkstationList = new ArrayList();

				//For all workstations
				if( sWorkstationId.equals( "" ) )
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty( "get_automatic_workstations_list" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oResultSet = oPreparedStatement.executeQuery();

					while( oResultSet.next() )
					{
						String sWorkstation = oResultSet.getString( "id" );
						oWorkstationList.add( sWorkstation );
					}
				}
				else
					oWorkstationList.add( sWorkstationId );

				// Ids are processed in list order, which for the expanded case is the row order of
				// the workstation query.
				Iterator oWorkstationIter = oWorkstationList.iterator();

				while( oWorkstationIter.hasNext() )
				{
					sWorkstationId = (String)(oWorkstationIter.next());
					Element oWorkstationElement = new Element( "workstation" );

					// The id is carried as the attribute "id" of a child named "id", not as
					// element text.
					Element oIdElement = new Element( "id" );
					oIdElement.setAttribute( "id", sWorkstationId );
					oWorkstationElement.addContent( oIdElement );

					//Stato corrente
					String sWorkstationState = "";
					String sStatusTime = "";
					String sOperator = "";
					String sJobId = "";

					if( isComplete )
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty( "get_last_workstation_state_complete" );


						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

						// The complete query expects the same workstation id in both of its
						// placeholders.
						oPreparedStatement.setString( 1, sWorkstationId );
						oPreparedStatement.setString( 2, sWorkstationId );

						oResultSet = oPreparedStatement.executeQuery();

						if( oResultSet.next() )
						{
							sWorkstationState = oResultSet.getString( "state" );

							long lTimestamp = oResultSet.getLong( "timestamp" );
							// A zero timestamp, or a NULL read by getLong as 0, yields an empty
							// string instead of the formatted epoch start.
							sStatusTime = (lTimestamp != 0) ? m_oExtendDateFormat.format( new java.sql.Date( lTimestamp ) ) : "";

							// Joins user_id and user_name with a space, omitting the space when
							// user_name is empty; for example, "17" and "night" give "17 night",
							// while "17" and "" give "17".
							sOperator = oResultSet.getString( "user_id" ) + (oResultSet.getString( "user_name" ).equals( "" ) ? "" : " " + oResultSet.getString( "user_name" ));
							sJobId = oResultSet.getString( "job_id" );
						}
					}
					else
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty( "get_last_workstation_state" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

						oPreparedStatement.setString( 1, sWorkstationId );

						oResultSet = oPreparedStatement.executeQuery();
						if( oResultSet.next() )
						{
							sWorkstationState = oResultSet.getString( "state" );

							long lTimestamp = oResultSet.getLong( "timestamp" );
							sStatusTime = (lTimestamp != 0) ? m_oExtendDateFormat.format( new java.sql.Date( lTimestamp ) ) : "";
						}

					}

					// Closed on each pass because the next pass prepares a new statement; the
					// finally block closes whichever statement is assigned last.
					oPreparedStatement.close();

					Element oStateElement = new Element( "status" ).setText( sWorkstationState );
					oWorkstationElement.addContent( oStateElement );


					Element oTimeElement = new Element( "status_timestamp" ).setText( sStatusTime );
					oWorkstationElement.addContent( oTimeElement );


					// Basic-mode elements therefore hold only id, status and status_timestamp.
					if( isComplete )
					{
						Element oOperatorElement = new Element( "operator" ).setText( sOperator );
						oWorkstationElement.addContent( oOperatorElement );


						Element oJobElement = new Element( "job_id" ).setText( sJobId );
						oWorkstationElement.addContent( oJobElement );
					}

					oRowlist.add( oWorkstationElement );
				}
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in getJobTimes ", e );
				else
					e.printStackTrace();
				oRowlist = null;

			}
			finally
			{
				// Each resource is closed in its own try so a failing close cannot stop the
				// connection from being returned.
				try
				{
					if( null != oPreparedStatement )
						oPreparedStatement.close();

					oPreparedStatement = null;
				}
				catch( Exception ee )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ee );
					else
						ee.printStackTrace();
				}
				try
				{
					if( null != oResultSet )
						oResultSet.close();

					oResultSet = null;
				}
				catch( Exception ee )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", ee );
					else
						ee.printStackTrace();
				}
				try
				{
					if( null != oResultSet3 )
						oResultSet3.close();

					oResultSet3 = null;
				}
				catch( Exception ee )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet2.close ", ee );
					else
						ee.printStackTrace();
				}

				try
				{
					// Runs on success and on failure, so the borrowed connection is always handed
					// back.
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception ee )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", ee );
					else
						ee.printStackTrace();
				}
			}
		}

		return oRowlist;
	}


	//------------------------------------------------------------------------------------------
	// getWorkstationStateRpt: ottiene report stati macchine
	//------------------------------------------------------------------------------------------
	private List getWorkstationStateRpt( List<Element> oParamList )
	{
		ArrayList oRowlist = new ArrayList();

		Connection oConnection = null;
		String sSqlQuery = "";

		PreparedStatement oPreparedStatement = null; // DB access
		ResultSet oResultSet = null;         // DB access

		ResultSet oResultSet3 = null;         // DB access

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// parameters: workstation id (empty = all automatic workstations), date as yyyy-MM-dd (default today)

				String sWorkstationId = "";

				if( oParamList.size() > 0 )
				{
					Element oElement = (Element)(oParamList.get( 0 ));
					sWorkstationId = oElement.getText();
				}

				java.sql.Date oDate = null;
				if( oParamList.size() > 1 )
				{
					try
					{
						Element oElement = (Element)(oParamList.get( 1 ));
						String sStartEventDate = oElement.getText();
						SimpleDateFormat oDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
						// The parsed day is local midnight, so the bound date names that calendar
						// day.
						oDate = new java.sql.Date( oDateFormat.parse( sStartEventDate ).getTime() );
					}
					catch( Exception e )
					{
						oDate = null;
					}

				}

				//LEGGE STATO MACCHINA
				if( m_oLogger != null && !sWorkstationId.equals( "" ) )
					m_oLogger.LogDebug( "WORKSTATION " + sWorkstationId + ": report stati macchina..." );


				List oWorkstationList = new ArrayList();

				//For all workstations
				if( sWorkstationId.equals( "" ) )
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty( "get_automatic_workstations_list" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oResultSet = oPreparedStatement.executeQuery();

					while( oResultSet.next() )
					{
						String sWorkstation = oResultSet.getString( "id" );
						oWorkstationList.add( sWorkstation );
					}

					// Closed here because the loop reassigns oPreparedStatement before the finally
					// block could reach this one.
					oPreparedStatement.close();
				}
				else
					oWorkstationList.add( sWorkstationId );


				Iterator oWorkstationIter = oWorkstationList.iterator();

				while( oWorkstationIter.hasNext() )
				{

					sWorkstationId = (String)(oWorkstationIter.next());
					Element oWorkstationElement = new Element( "workstation" );

					Element oIdElement = new Element( "id" );
					oIdElement.setAttribute( "id", sWorkstationId );
					oWorkstationElement.addContent( oIdElement );

					// The date is filled only on the first pass, so every workstation in one call
					// is reported for the same day.
					if( oDate == null )
						oDate = new java.sql.Date( System.currentTimeMillis() );


					Element oTimesElement = new Element( "times" );

					sSqlQuery = m_oXMLSqlProperties.getProperty( "get_workstation_states_times" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

					oPreparedStatement.setString( 1, sWorkstationId );
					oPreparedStatement.setDate( 2, oDate );

					oResultSet = oPreparedStatement.executeQuery();

					while( oResultSet.next() )
					{
						String sWorkstationState = oResultSet.getString( "state" );
						long lTime = oResultSet.getLong( "time" );

						// Each row becomes a child named after the state value, holding the time
						// as text. A state that is not a legal XML name makes JDOM throw, and the
						// method then returns null.
						Element oStateElement = new Element( sWorkstationState ).setText( String.valueOf( lTime ) );
						oTimesElement.addContent( oStateElement );
					}

					oPreparedStatement.close();


					Element oLogElement = new Element( "status_log" );

					sSqlQuery = m_oXMLSqlProperties.getProperty( "get_workstation_states_rpt" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

					oPreparedStatement.setString( 1, sWorkstationId );
					oPreparedStatement.setDate( 2, oDate );

					oResultSet = oPreparedStatement.executeQuery();

					while( oResultSet.next() )
					{
						String sWorkstationState = oResultSet.getString( "state" );

						long lTime = oResultSet.getLong( "duration" );
						// The interval ends at the row timestamp and starts one duration earlier;
						// for example, timestamp 5000 and duration 1200 give from 3800 and to
						// 5000, in the stored units.
						long lStart = oResultSet.getLong( "timestamp" ) - lTime;
						long lEnd = oResultSet.getLong( "timestamp" );

						Element oRowElement = new Element( "row" );

						oRowElement.setAttribute( "status", sWorkstationState );
						oRowElement.setAttribute( "time", String.valueOf( lTime ) );
						oRowElement.setAttribute( "from", String.valueOf( lStart ) );
						oRowElement.setAttribute( "to", String.valueOf( lEnd ) );

						oLogElement.addContent( oRowElement );
					}

					oPreparedStatement.close();

					// "times" is added before "status_log", so readers relying on child order see
					// totals first.
					oWorkstationElement.addContent( oTimesElement );
					oWorkstationElement.addContent( oLogElement );

					oRowlist.add( oWorkstationElement );
				}
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in getJobTimes ", e );
				else
					e.printStackTrace();
				oRowlist = null;

			}
			finally
			{
				try
				{
					if( null != oPreparedStatement )
						oPreparedStatement.close();

					oPreparedStatement = null;
				}
				catch( Exception ee )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ee );
					else
						ee.printStackTrace();
				}
				try
				{
					if( null != oResultSet )
						oResultSet.close();

					oResultSet = null;
				}
				catch( Exception ee )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", ee );
					else
						ee.printStackTrace();
				}
				try
				{
					if( null != oResultSet3 )
						oResultSet3.close();

					oResultSet3 = null;
				}
				catch( Exception ee )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet2.close ", ee );
					else
						ee.printStackTrace();
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception ee )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", ee );
					else
						ee.printStackTrace();
				}
			}

		}

		// Returns null after a caught exception, or an empty list when no connection was obtained
		// or no ids were found.
		return oRowlist;
	}

}
