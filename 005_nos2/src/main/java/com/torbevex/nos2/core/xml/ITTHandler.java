/*
 * Writes one XML row element describing a tested item into the database, taking every SQL text
 * from the query properties by key. The single method runs in a fixed order. It looks up or
 * creates the brand and serie, picks a standard, and resolves the laboratory. It then inserts the
 * ITT row with those values and links each pc and app child to it through a composed ITT id.
 * Failures are not thrown: they come back as an ERROR element, and success returns null.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ITTHandler
{
	/**
	 * Child logger named after this class, built in the constructor; the null checks below still
	 * guard every use.
	 */
	private Logger m_oLogger = null;
	private DatabaseManager m_oDatabaseManager = null;
	/**
	 * Source of the SQL strings; each lookup key must resolve to a statement whose placeholders
	 * match the parameters set below.
	 */
	private XMLQueryProperties m_oXMLSqlProperties = null;

	public ITTHandler( Logger oLogger, DatabaseManager oDatabaseManager, XMLQueryProperties oXMLSqlProperties )
	{
		super();
		m_oLogger = new Logger( "ITTHandler", oLogger );
		m_oDatabaseManager = oDatabaseManager;
		m_oXMLSqlProperties = oXMLSqlProperties;
	}

	/**
	 * Expects children "test" and "item", plus any number of "pc" and "app" children. A missing
	 * child or attribute that is dereferenced throws, and the catch below turns that into the
	 * returned ERROR element.
	 */
	public Element insertITT( Element oRowElement )
	{
		Element oErrorElement = null;

		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;

		Connection oConnection = null;
		if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				// =========================================================================================
				// CONTAINER
				// =========================================================================================
				if ( m_oLogger != null ) m_oLogger.LogDebug( "Start inserting ITT..." );

				// Composes the ITT key from lab name and test id, with spaces, slashes and
				// backslashes replaced by underscores, e.g. lab "AB Lab" and id "12/3" give
				// "AB_Lab_12_3". The same key links the pc and app rows later.
				String sITTId = oRowElement.getChild( "test" ).getAttributeValue( "lab" ).replaceAll( "[ /\\\\]", "_" ) + "_"
					+ oRowElement.getChild( "test" ).getAttributeValue( "id" ).replaceAll( "[ /\\\\]", "_" );

				// =========================================================================================
				// BRAND - PRODUCER
				// =========================================================================================
				String sBrand = oRowElement.getChild( "item" ).getAttributeValue( "brand" );

				// =========================================================================================
				// SERIE
				// =========================================================================================
				String sSerie = oRowElement.getChild( "item" ).getAttributeValue( "serie" );
				String serie_code = oRowElement.getChild( "item" ).getAttributeValue( "serie_code" );
				// A null or empty serie name falls back to the serie code, so the serie lookup and
				// insert still get a value.
				if ( sSerie == null || sSerie.equalsIgnoreCase( "" ) )
				{
					sSerie = serie_code;
				}

				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_brand" );
				String sBrandID = "";
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sBrand );

				ResultSet oResultSet = oPreparedStatement.executeQuery();
				// If several rows match, the ID of the last one read is kept; with no match the ID
				// stays empty, which triggers the insert.
				while ( oResultSet.next() )
				{
					sBrandID = oResultSet.getString( "ID" );
				}

				if ( sBrandID.equalsIgnoreCase( "" ) )
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_brand" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery, PreparedStatement.RETURN_GENERATED_KEYS );
					oPreparedStatement.setString( 1, sBrand );
					oPreparedStatement.execute();
					// After inserting a new brand, the brand name itself stands in as the brand ID
					// for the serie insert and the ITT insert.
					sBrandID = sBrand;
				}

				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_serie" );
				int iSerieID = 0;
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sSerie );
				oResultSet = oPreparedStatement.executeQuery();
				while ( oResultSet.next() )
				{
					iSerieID = oResultSet.getInt( "ID" );
				}

				// Zero means no serie row was found, so a new one is inserted under the brand and
				// its generated key becomes the serie ID.
				if ( iSerieID == 0 )
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_serie" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery, PreparedStatement.RETURN_GENERATED_KEYS );
					oPreparedStatement.setString( 1, sSerie );
					oPreparedStatement.setString( 2, serie_code );
					oPreparedStatement.setString( 3, sBrandID );
					oPreparedStatement.execute();
					ResultSet oKeySet = oPreparedStatement.getGeneratedKeys();
					while ( oKeySet.next() )
					{
						iSerieID = oKeySet.getInt( 1 );
					}
				}

				// =========================================================================================
				// STANDARD
				// =========================================================================================

				long lStandardId = 0;

				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_standards_like" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				// Only two standards are recognised: any std attribute containing "14351" matches
				// rows LIKE "%14351%", all others use "%13659%". A null std attribute throws here.
				if ( oRowElement.getChild( "test" ).getAttributeValue( "std" ).toLowerCase().contains( "14351" ) )
				{
					oPreparedStatement.setString( 1, "%14351%" );
				}
				else
				{
					oPreparedStatement.setString( 1, "%13659%" );
				}

				// The last matching row wins; with no match the standard ID stays 0 and is still
				// passed to the ITT insert.
				oResultSet = oPreparedStatement.executeQuery();
				while ( oResultSet.next() )
				{
					lStandardId = oResultSet.getLong( "ID" );
				}

				// =========================================================================================
				// LAB
				// =========================================================================================
				String sLabId = oRowElement.getChild( "test" ).getAttributeValue( "lab_id" );
				String sLabName = oRowElement.getChild( "test" ).getAttributeValue( "lab" );

				// Lab handling runs only for a non-empty lab_id; otherwise the lab_id value,
				// possibly null, goes straight into the ITT insert.
				if ( sLabId != null && !sLabId.equals( "" ) )
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_laboratory" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sLabId );
					oResultSet = oPreparedStatement.executeQuery();
					// With no existing lab, one is inserted from lab_id and lab name, and sLabId
					// keeps the value from the XML.
					if ( !oResultSet.next() )
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_lab" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery, PreparedStatement.RETURN_GENERATED_KEYS );
						oPreparedStatement.setString( 1, sLabId );
						oPreparedStatement.setString( 2, sLabName );
						oPreparedStatement.execute();
					}
					else
					{
						// When the lab exists, its stored "id" column replaces the XML value.
						sLabId = oResultSet.getString( "id" );
					}
				}

				// =========================================================================================
				// ITT
				// =========================================================================================
				sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_itt" );
				// Parameter order must match the "insert_itt" statement: serie, brand, lab,
				// description, test id, standard, use, material, width, height, composed ITT key.
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setInt( 1, iSerieID );
				oPreparedStatement.setString( 2, sBrandID );
				oPreparedStatement.setString( 3, sLabId );
				oPreparedStatement.setString( 4, oRowElement.getChild( "item" ).getAttributeValue( "desc" ) );
				oPreparedStatement.setString( 5, oRowElement.getChild( "test" ).getAttributeValue( "id" ) );
				oPreparedStatement.setLong( 6, lStandardId );
				oPreparedStatement.setString( 7, oRowElement.getChild( "item" ).getAttributeValue( "use" ) );
				oPreparedStatement.setString( 8, oRowElement.getChild( "item" ).getAttributeValue( "mat" ) );
				// Width and height are parsed as doubles; a missing or non-numeric "w" or "h"
				// throws and aborts the rest of the import.
				oPreparedStatement.setDouble( 9, Double.valueOf( oRowElement.getChild( "item" ).getAttributeValue( "w" ) ) );
				oPreparedStatement.setDouble( 10, Double.valueOf( oRowElement.getChild( "item" ).getAttributeValue( "h" ) ) );
				oPreparedStatement.setString( 11, sITTId );

				oPreparedStatement.execute();

				// =========================================================================================
				// PC
				// =========================================================================================
				List oPCList = oRowElement.getChildren( "pc" );
				// PC children are processed only after the ITT row exists, because each link row
				// refers to the composed ITT key.
				if ( oPCList != null && oPCList.size() != 0 )
				{
					for ( Iterator oPCListIterator = oPCList.iterator(); oPCListIterator.hasNext(); )
					{
						Element oPCElement = (Element) oPCListIterator.next();
						String sPCId = oPCElement.getAttributeValue( "d" );
						String sValue = oPCElement.getAttributeValue( "v" );

						sSqlQuery = m_oXMLSqlProperties.getProperty( "select_pc" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sPCId );
						oResultSet = oPreparedStatement.executeQuery();

						// Any returned row counts as an existing pc; its columns are not read.
						boolean isPCOk = false;
						if ( oResultSet.next() )
							isPCOk = true;

						if ( !isPCOk )
						{
							// Unknown pc codes are inserted before linking, so the link insert
							// always follows a pc row for that code.
							sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_pc" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sPCId );
							oPreparedStatement.execute();
							if ( m_oLogger != null )
								m_oLogger.LogDebug( "Inserted new PERFORMANCE " + sPCId );
						}

						// Links the ITT to the pc code together with the measured value from
						// attribute "v".
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_itt_x_pc" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sITTId );
						oPreparedStatement.setString( 2, sPCId );
						oPreparedStatement.setString( 3, sValue );
						oPreparedStatement.execute();
					}
				}

				// =========================================================================================
				// APP
				// =========================================================================================
				List oAppList = oRowElement.getChildren( "app" );
				if ( oAppList != null && oAppList.size() != 0 )
				{
					for ( Iterator oAppListIterator = oAppList.iterator(); oAppListIterator.hasNext(); )
					{
						Element oAppElement = (Element) oAppListIterator.next();
						// Application codes come from attribute "c" and follow the same look-up,
						// insert if missing, then link pattern as the pc loop.
						String sAppId = oAppElement.getAttributeValue( "c" );

						sSqlQuery = m_oXMLSqlProperties.getProperty( "select_application" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sAppId );
						oResultSet = oPreparedStatement.executeQuery();

						boolean isAppOk = false;
						if ( oResultSet.next() )
							isAppOk = true;

						if ( !isAppOk )
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_application" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sAppId );
							oPreparedStatement.execute();
							if ( m_oLogger != null )
								m_oLogger.LogDebug( "Inserted new APPLICATION " + sAppId );
						}

						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_itt_x_application" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sITTId );
						oPreparedStatement.setString( 2, sAppId );
						oPreparedStatement.execute();
					}
				}
			}
			catch( Exception oException )
			{
				// Any failure in the steps above ends the import there; rows already written by
				// earlier statements are not removed by this method.
				oErrorElement = new Element( "ERROR" );
				// When the exception has no message, the fixed text "NullPointerException" is used
				// as the error attribute.
				if ( oException.getMessage() != null )
					oErrorElement.setAttribute( "error", oException.getMessage() );
				else
					oErrorElement.setAttribute( "error", "NullPointerException" );

				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error during insertITT ", oException );
				else
					oException.printStackTrace();
			}
			finally
			{
				try
				{
					// Only the statement held last is closed here; each earlier reassignment
					// replaced the reference.
					if ( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}

				try
				{
					// The connection is handed back to the manager whether or not the import
					// succeeded; a failure here is only logged and never reaches the caller.
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}
			}
		}
		else
		{
			// Without a connection nothing is read or written, and the caller gets this ERROR
			// element.
			oErrorElement = new Element( "ERROR" );
			oErrorElement.setAttribute( "error", "No database connection available" );
			if ( m_oLogger != null ) m_oLogger.LogDebug( "insertITT: no database connection available" );
		}

		// Null means the whole row was stored; a non-null ERROR element carries the failure text
		// in its "error" attribute.
		return oErrorElement;
	}
}
