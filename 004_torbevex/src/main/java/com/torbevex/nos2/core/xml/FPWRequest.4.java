/*
 * Builds JDOM element lists from database queries whose SQL text is looked up by name in the XML
 * query properties. getAllJobItemsTimes selects all jobs, or the jobs of one date, asks
 * getJobItemsTimes for each job's rows and regroups them into job elements holding phase elements.
 * getPhases turns each phase row into a PHASE element. Each method opens its own connection and
 * releases it in its finally block; an empty list means no connection, null means a query step
 * threw.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class FPWRequest
{
	/**
	 * Every catch block checks this for null and falls back to printing the stack trace.
	 */
	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;

	//======================================================================
	// Private Methods
	//======================================================================
	private List getAllJobItemsTimes( List<Element> oParamList )
	{
		ArrayList oRowlist = new ArrayList();
		String sSqlQuery = "";
		java.sql.PreparedStatement oPreparedStatement = null;
		java.sql.ResultSet oResultSet = null;
		Connection oConnection = null;

		if ( ( oConnection = m_oDatabaseManager.getConnection() ) == null )
		{
			return oRowlist;
		}

		// Stays null unless a date parses; its nullness picks the query and is also passed to
		// getJobItemsTimes.
		Date oEventDate = null;
		try
		{
			if ( oParamList.size() > 0 )
			{
				try
				{
					// Only the second parameter is read. With a single parameter get(1) throws,
					// and the inner catch leaves the date null, as it does for text not in
					// yyyy-MM-dd form, so all jobs are queried.
					String sEventDate = oParamList.get( 1 ).getText();

					// yyyy-MM-dd
					SimpleDateFormat oDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
					oEventDate = new Date( oDateFormat.parse( sEventDate ).getTime() );
				}
				catch ( Exception e )
				{
					oEventDate = null;
				}
			}

			if ( oEventDate == null )
			{
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_all_jobs" );

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			}
			else
			{
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_all_jobs_by_date" );

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				// The dated query is expected to hold exactly one placeholder, bound here to the
				// parsed day.
				oPreparedStatement.setDate( 1, oEventDate );
			}

			oResultSet = oPreparedStatement.executeQuery();

			while ( oResultSet.next() )
			{
				String sJobId = oResultSet.getString( "job_id" );

m_oLogger.LogInfo( "----------" + sJobId );

				// The job id travels as the text of a throwaway job element.
				List oJobList = getJobItemsTimes( ( new Element( "job" ) ).setText( sJobId ), oEventDate );
				Element oJobElement = new Element( "job" );
				oJobElement.setAttribute( "id", sJobId );

				for ( Iterator oJobIter = oJobList.iterator(); oJobIter.hasNext(); )
				{
					Element oRowElment = (Element) oJobIter.next();
					// Rows without a phase child are dropped. A row with children job, phase P2
					// and X loses job and phase, and a copy of X goes under a new phase element
					// with id P2.
					String sPhaseId = oRowElment.getChildText( "phase" );
					if ( sPhaseId != null )
					{
						oRowElment.removeChild( "phase" );
						oRowElment.removeChild( "job" );

						Element oPhaseElement = new Element( "phase" );
						oPhaseElement.setAttribute( "id", sPhaseId );
						oPhaseElement.addContent( oRowElment.cloneContent() );
						oJobElement.addContent( oPhaseElement );
					}
				}

				// Jobs whose rows had no phase are left out of the result.
				if ( !oJobElement.getChildren().isEmpty() )
					oRowlist.add( oJobElement );
			}

		}
		catch ( Exception e )
		{
			if ( m_oLogger != null )
				m_oLogger.LogThrown( "ERROR in getJobTimes ", e );
			else
				e.printStackTrace();
			// Null separates a failed query from the empty list returned without a connection; the
			// finally block still runs first.
			return null;
		}
		finally
		{
			// Always make sure result sets and connections are closed.
			try
			{
				// Each resource is closed in its own try, so a failed close is logged and the rest
				// are still closed.
				if ( oPreparedStatement != null )
					oPreparedStatement.close();
			}
			catch ( Exception e )
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
				else
					e.printStackTrace();
			}
			oPreparedStatement = null;

			try
			{
				if ( oResultSet != null )
					oResultSet.close();
			}
			catch ( Exception e )
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error during oResultSet.close ", e );
				else
					e.printStackTrace();
			}
			oResultSet = null;

			try
			{
				if ( oConnection != null )
					m_oDatabaseManager.closeConnection( oConnection );
			}
			catch ( Exception e )
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
				else
					e.printStackTrace();
			}

		}

		return oRowlist;
	}

	private List getPhases()
	{
		ArrayList oRowlist = new ArrayList();
		String sSqlQuery = "";
		java.sql.PreparedStatement oPreparedStatement = null;
		java.sql.ResultSet oResultSet = null;
		Connection oConnection = null;

		if ( ( oConnection = m_oDatabaseManager.getConnection() ) == null )
		{
			return oRowlist;
		}

		try
		{
			sSqlQuery = m_oXMLSqlProperties.getProperty( "fasi_list" );

			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

			oResultSet = oPreparedStatement.executeQuery();

			while ( oResultSet.next() )
			{
				// Each row becomes PHASE with ID from time_category_id and DESCRIPTION, in query
				// order.
				String sPhaseId = oResultSet.getString( "time_category_id" );
				String sPhaseDescription = oResultSet.getString( "description" );

				Element oPhaseElement = new Element( "PHASE" );

				Element oIdElement = new Element( "ID" );
				oIdElement.setText( sPhaseId );

				Element oDescriptionElement = new Element( "DESCRIPTION" );
				oDescriptionElement.setText( sPhaseDescription );

				oPhaseElement.addContent( oIdElement );
				oPhaseElement.addContent( oDescriptionElement );

				oRowlist.add( oPhaseElement );
			}
		}
		catch ( Exception e )
		{
			if ( m_oLogger != null )
				m_oLogger.LogThrown( "ERROR in PhaseList ", e );
			else
				e.printStackTrace();
			// Same contract as getAllJobItemsTimes: null on error, empty list without a
			// connection.
			return null;
		}
		finally
		{
			// Always make sure result sets and connections are closed.
			try
			{
				if ( oPreparedStatement != null )
					oPreparedStatement.close();
			}
			catch ( Exception e )
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
				else
					e.printStackTrace();
			}
			oPreparedStatement = null;

			try
			{
				if ( oResultSet != null )
					oResultSet.close();
			}
			catch ( Exception e )
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error during oResultSet.close ", e );
				else
					e.printStackTrace();
			}
			oResultSet = null;

			try
			{
				if ( oConnection != null )
					m_oDatabaseManager.closeConnection( oConnection );
			}
			catch ( Exception e )
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
				else
					e.printStackTrace();
			}

		}

		return oRowlist;
	}


}
