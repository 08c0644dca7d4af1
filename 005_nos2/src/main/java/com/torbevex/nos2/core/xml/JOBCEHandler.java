/*
 * Imports one job row from XML into the database and reports the outcome as null for success or an
 * ERROR element. insertJOB first updates the matching customer order, then goes through each
 * distinct item label under the job. For each database row of that item it removes the old ITT and
 * PC links, resolves or creates brand, serie, fpc, application, item type, test labs and notified
 * body, and links ITTs and performances again. One connection is taken per call and released in
 * the finally block. A small set of PreparedStatement variables is reused, and each one is closed
 * through closeStatement before it is prepared again.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.FileNameValidator;
import com.torbevex.nos2.util.Logger;
import com.torbevex.nos2.util.XMLWriter;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Holds no per-import state besides its collaborators, so each insertJOB call works only with its
 * own connection and statements.
 */
public class JOBCEHandler {

	/**
	 * Child logger named "JOBCEHandler" that wraps the logger passed to the constructor.
	 */
	private Logger m_oLogger = null;
	private DatabaseManager m_oDatabaseManager = null;
	/**
	 * Supplies the SQL text for every statement, looked up by key just before each prepare.
	 */
	private XMLQueryProperties m_oXMLSqlProperties = null;

	public JOBCEHandler( final Logger oLogger , final DatabaseManager oDatabaseManager , final XMLQueryProperties oXMLSqlProperties ) {
		
		m_oLogger = new Logger( "JOBCEHandler" , oLogger );
		m_oDatabaseManager = oDatabaseManager;
		m_oXMLSqlProperties = oXMLSqlProperties;
		
	}
	
	/**
	 * Returns null when the row is fully imported, and also when it has no item children.
	 * Otherwise it returns an ERROR element whose "error" attribute explains the stop: no
	 * connection, a missing ITT, a missing item, or any exception. oDocument is used only when it
	 * is written out as the extended-info file.
	 */
	public Element insertJOB( final Element oRowElement , final Document oDocument ) {

		// Set by a non-empty bars element on the row, or by glasses, panels or accessories on any
		// item. It is never cleared, so once true, each later item row also writes the file.
		boolean bIsExtendedInfoImported = false;
		Element oErrorElement = null;
		String sSqlQuery = "";
		// Three statements are kept because closing a JDBC statement closes its open ResultSet.
		// The item lookup and the ITT performance lookup are iterated while oPreparedStatement is
		// re-prepared inside those loops.
		PreparedStatement oPreparedStatement = null;
		PreparedStatement oItemStatement = null;
		PreparedStatement oPerformanceStatement = null;
		Connection oConnection = m_oDatabaseManager.getConnection();
		// With no connection, nothing is touched and the else branch builds the "No database
		// connection available" error.
		if( oConnection != null ) {

			try {

				if( m_oLogger != null ) {
					
					m_oLogger.LogDebug( "Start inserting JOB CE..." );
					
				}
				
				// The job code is the customer order key, the prefix of every item label, and the
				// base of the extended-info file name.
				String sJobCode = oRowElement.getAttributeValue( "code" );
				
				Element oBarsElement = oRowElement.getChild( "bars" );
				List oBarList = null;
				if( oBarsElement != null )
				{
					oBarList = oBarsElement.getChildren();
					if( oBarList != null && oBarList.size() > 0 )
	    			{
	    				bIsExtendedInfoImported = true;
	    			}
				}
				oBarList = null;
				
				m_oLogger.LogDebug( "JOB CODE = " + sJobCode );
				m_oLogger.LogDebug( "oRowElement.getAttributeValue( end ) = " + oRowElement.getAttributeValue( "end" ) );
				
				Element oAgentElement = oRowElement.getChild( "agent" );
				String sAgentCode = null;
				// A partner is stored only for a non-empty name. The code returned is that name,
				// so the agent, installer and maintainer codes stay null, and are written as such,
				// when the element is absent.
				if( oAgentElement != null && oAgentElement.getAttributeValue( "name" ).equals( "" ) == false ) {
					
					sAgentCode = insertPartners( oConnection , oAgentElement );

				}
				
				Element oInstallerElement = oRowElement.getChild( "installer" );
				String sInstallerCode = null;
				if( oInstallerElement != null && oInstallerElement.getAttributeValue( "name" ).equals( "" ) == false ) {
					
					sInstallerCode = insertPartners( oConnection , oInstallerElement );

				}
				
				Element oManteinerElement = oRowElement.getChild( "maintainer" );
				String sManteinerCode = null;
				if( oManteinerElement != null && oManteinerElement.getAttributeValue( "name" ).equals( "" ) == false ) {

					sManteinerCode = insertPartners( oConnection , oManteinerElement );
					
				}
				
				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_customer_order_by_code" );
				closeStatement( oPreparedStatement );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1 , sJobCode );
				ResultSet oResultSet = oPreparedStatement.executeQuery();
				// Order columns are updated only if a customer order with this code exists. When
				// none exists, the items are still processed.
				if( oResultSet.next() ) {
		    			
					sSqlQuery = m_oXMLSqlProperties.getProperty( "update_customer_orders_end_date_dop" );
					closeStatement( oPreparedStatement );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    			String sEndDate = oRowElement.getAttributeValue( "end" );
	    			Date oEndDate = null;
	    			// An absent or empty end attribute, or one dateFormat cannot parse, leaves the
	    			// date null for parameter 1.
	    			if( sEndDate != null && sEndDate.equals( "" ) == false ) {
	    				
	    				oEndDate = dateFormat( sEndDate );

	    			}

	    			oPreparedStatement.setDate( 1 , oEndDate );

    				oPreparedStatement.setString( 2 , ( oRowElement.getAttributeValue( "dop" ) != null ) ? oRowElement.getAttributeValue( "dop" ) : null );
				    oPreparedStatement.setString( 3 , sJobCode );
	    			oPreparedStatement.executeUpdate();
	
	    			// Agent, installer and maintainer codes are bound in that order, with the job
	    			// code last as the key.
	    			sSqlQuery = m_oXMLSqlProperties.getProperty( "update_customer_orders_partners" );
	    			closeStatement( oPreparedStatement );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1 , sAgentCode );
					oPreparedStatement.setString( 2 , sInstallerCode );
					oPreparedStatement.setString( 3 , sManteinerCode );
					oPreparedStatement.setString( 4 , sJobCode );
					oPreparedStatement.execute();

				}
				
				List oItemlist = oRowElement.getChildren( "item" );

				// Returns null (success) with only the order updates done when the row lists no
				// item.
				if( oItemlist == null || oItemlist.size() == 0 ) {

					return oErrorElement;

				}

				// Lowercased labels already handled, so items whose labels differ only in case are
				// processed once. For job "J1", labels "W1" and "w1" both map to "j1_w1", and only
				// the first element is used.
				Hashtable oItemstable = new Hashtable();
				Iterator oItemIterator = oItemlist.iterator();
				while( oItemIterator.hasNext() ) {

					Element oItemElement = ( Element ) oItemIterator.next();

					// Example: job "J1" and label "W1" give "J1_W1". The database lookup uses this
					// original casing, not the lowercased key.
					String sItemLabel = ( sJobCode + "_" + oItemElement.getAttributeValue( "label" ) );

					if( oItemstable.containsKey( sItemLabel.toLowerCase() ) == false ) {

						oItemstable.put( sItemLabel.toLowerCase() , "1" );

						ResultSet oItemResultSet = null;

						// select item from DB
						sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_by_code" );
						closeStatement( oItemStatement );
						oItemStatement = oConnection.prepareStatement( sSqlQuery );
						oItemStatement.setString( 1 , sItemLabel );
						oItemResultSet = oItemStatement.executeQuery();

						boolean isItemPresent = false;
						// Each database row carrying this label is updated from the same XML
						// element. isItemPresent records that at least one row was found.
						while( oItemResultSet.next() ) {

							// Reset for each row. Zero means no serie was resolved, which is later
							// bound as NULL.
							long lSerieID = 0;

							isItemPresent = true;

							long lItemId = oItemResultSet.getLong( "id" );
							String sItemFpc = oItemResultSet.getString( "fpc_id" );
							String sItemSerieId = oItemResultSet.getString( "serie_id" );
							long lItemSerie = 0;
							// The item's current serie id as a number, with 0 when the column is
							// null. It is only used to recover the existing serie code.
							if( sItemSerieId != null ) {

								lItemSerie = Long.parseLong( sItemSerieId );
								
							}
							
							// delete ITT X ITEM
							sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_item_x_itt" );
							closeStatement( oPreparedStatement );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    					oPreparedStatement.setLong( 1 , lItemId );
							oPreparedStatement.execute();
		    				
	    					// delete PC X ITEM
							sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_item_x_pc" );
							closeStatement( oPreparedStatement );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    					oPreparedStatement.setLong( 1 , lItemId );
							oPreparedStatement.execute();
		    				

	    					// update item
							String sBrand = oItemElement.getAttributeValue( "brand" );
							m_oLogger.LogInfo( "sBrand  " + sBrand );
							String sSerie = oItemElement.getAttributeValue( "serie" );
							String sSerieCode = oItemElement.getAttributeValue( "serie_code" );
							// An empty string here means the XML gave no serie code, which
							// triggers the fallback to the item's stored serie code.
							if( sSerieCode == null ) {
								
								sSerieCode = "";
								
							}
							String sFpc = oItemElement.getAttributeValue( "fpc" );
							String sUse = oItemElement.getAttributeValue( "use" );
							String sApp = oItemElement.getAttributeValue( "app" );

							String sStd = null;
							String sXmlStd = oItemElement.getAttributeValue( "std" );
							String sAoc = oItemElement.getAttributeValue( "aoc" );

							// All whitespace is stripped from the standard, so "EN 13659" becomes
							// "EN13659" before any comparison.
							if( sXmlStd != null ) {
								
								sStd = sXmlStd.replaceAll( "\\s" , "" );
								
							}
							
		    				// if BRAND doesn't exist, then insert it
		    				if( sBrand != null && sBrand.equals( "" ) == false ) {

		    					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_brand" );
		    					closeStatement( oPreparedStatement );
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1 , sBrand );
								oResultSet = oPreparedStatement.executeQuery();
								if( oResultSet.next() == false ) {

									sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_brand" );
									closeStatement( oPreparedStatement );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery , Statement.RETURN_GENERATED_KEYS );
									oPreparedStatement.setString( 1 , sBrand );
									oPreparedStatement.execute();

								}
								
		    				}

		    				String sItemSerieCode = "";
		    				// Reads the serie code currently linked to the item so it can stand in
		    				// for a missing XML serie_code.
		    				if( lItemSerie != 0 ) {
		    					
			    				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_serie_by_id" );
			    				closeStatement( oPreparedStatement );
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setLong( 1 , lItemSerie );
								oResultSet = oPreparedStatement.executeQuery();
								if( oResultSet.next() ) {
									
									sItemSerieCode = oResultSet.getString( "serie_code" );

								}
								
			    				if( sItemSerieCode == null ) {
			    					
			    					sItemSerieCode = "";
			    					
			    				}
		    					
		    				}
		    				
		    				// Example: with no serie_code in the XML and the item's stored serie
		    				// having serie_code "X", the lookups below use "X".
		    				if( sSerieCode.equals( "" ) ) {
		    					
		    					sSerieCode = sItemSerieCode;
		    					
		    				}

		    				// look up SERIE by brand and code, then by code only, else insert it
		    				if( sSerie != null && sSerie.equals( "" ) == false ) {

		    					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_serie_by_code_and_brand" );
		    					closeStatement( oPreparedStatement );
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								// The key is brand, serie and code joined with no separator. For
								// example, brand "B", serie "S" and code "1" give "BS1".
								oPreparedStatement.setString( 1 , sBrand + sSerie + sSerieCode );
								oResultSet = oPreparedStatement.executeQuery();
								if( oResultSet.next() ) {

			    					lSerieID = oResultSet.getLong( 1 );

								}
								else {
									
									// Fallback match on serie and code alone, such as "S1". A hit
									// is re-assigned to the XML brand.
									sSqlQuery = m_oXMLSqlProperties.getProperty( "select_serie_by_code" );
									closeStatement( oPreparedStatement );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1 , ( sSerie + sSerieCode ) );
									oResultSet = oPreparedStatement.executeQuery();
									if( oResultSet.next() ) {
	
				    					lSerieID = oResultSet.getLong( 1 );
				    					
				    					// update brand
										sSqlQuery = m_oXMLSqlProperties.getProperty( "update_serie" );
										closeStatement( oPreparedStatement );
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString( 1 , sBrand );
				    					oPreparedStatement.setLong( 2 , lSerieID );
										oPreparedStatement.executeUpdate();
				    					
									}
									else {
										
		    							// if SERIE doesn't exist, then insert
										sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_serie" );
										closeStatement( oPreparedStatement );
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery , Statement.RETURN_GENERATED_KEYS );
										oPreparedStatement.setString( 1 , sSerie );
										oPreparedStatement.setString( 2 , sSerieCode );
										oPreparedStatement.setString( 3 , sBrand );
										oPreparedStatement.execute();
										
										// Takes the generated id of the new serie. If several keys
										// are returned, the last one is kept.
										final ResultSet oKeySet = oPreparedStatement.getGeneratedKeys();
										while( oKeySet.next() ) {
											
											lSerieID = oKeySet.getLong( 1 );
											
										}

									}

								}

		    				}

							String sFpcId = null;
		    				// An fpc is resolved only when the item has none or has "default". Any
		    				// other stored value is kept unchanged.
		    				if( sItemFpc == null || sItemFpc.equalsIgnoreCase( "" ) || sItemFpc.equalsIgnoreCase( "default" ) ) {

			    				// if FPC exists select it; if FPC doesn't exist I insert it
		    					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_fpc" );
		    					closeStatement( oPreparedStatement );
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1 , sFpc );
								oResultSet = oPreparedStatement.executeQuery();
								if( oResultSet.next() ) {

									// An existing fpc supplies its id column.
									sFpcId = oResultSet.getString( "id" );

								}
								else {
									
			    					if( sFpc != null && sFpc.equals( "" ) == false ) {

			    						// if FPC does not exists then I insert it
			    						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_fpc" );
			    						closeStatement( oPreparedStatement );
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString( 1 , sFpc );
										oPreparedStatement.setString( 2 , sFpc );
										// A new fpc uses the XML value for both parameters, and
										// that value becomes the id stored on the item.
										oPreparedStatement.execute();
										
				    					sFpcId = sFpc;

										// Only a newly inserted "_dw" fpc, matched
										// case-insensitively, triggers the phase association
										// query, which takes no parameters.
										if( sFpc.equalsIgnoreCase( "_dw" ) ) {

											// association between _dw FPC and ITT phases
											sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_dw_fpc_x_phases" );
											closeStatement( oPreparedStatement );
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.execute();

										}

			    					}
			    					else {
			    						
										// if is not present, either empty, then will set FPC to default
										sFpcId = "default";
			    						
			    					}

			    					
			    				}

							} else {

								sFpcId = sItemFpc;

							}

		    				// if APPLICATION doesn't exist, then insert it
		    				if( sApp != null ) {
		    					
			    				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_application" );
			    				closeStatement( oPreparedStatement );
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1 , sApp );
								oResultSet = oPreparedStatement.executeQuery();
								if( oResultSet.next() == false ) {
									
		    						// if APP does not exists then I insert it
		    						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_application" );
		    						closeStatement( oPreparedStatement );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1 , sApp );
									oPreparedStatement.execute();
									
									if( m_oLogger != null ) {
										
										m_oLogger.LogDebug( "Inserted new APPLICATION " + sApp );
										
									}

								}
								
		    				}
		    				
	    					// Parameter order is fpc, use, application, serie (NULL when 0), brand
	    					// (NULL when absent), then the item id as the key.
	    					sSqlQuery = m_oXMLSqlProperties.getProperty( "update_item_CE" );
	    					closeStatement( oPreparedStatement );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    					oPreparedStatement.setString( 1 , sFpcId );
	    					oPreparedStatement.setString( 2 , sUse );
	    					oPreparedStatement.setString( 3 , sApp );
							if( lSerieID == 0 ) {
								
		    					oPreparedStatement.setNull( 4 , java.sql.Types.BIGINT );

							}
							else {
								
		    					oPreparedStatement.setLong( 4 , lSerieID );

							}
							
							if( sBrand == null ) {
								
		    					oPreparedStatement.setNull( 5 , java.sql.Types.VARCHAR );
		    					
							}
							else {

								oPreparedStatement.setString( 5 , sBrand );

							}

	    					oPreparedStatement.setLong( 6 , lItemId );
							oPreparedStatement.execute();
		    				
	    					// With both std and aoc, the item type comes from an exact lookup. If
	    					// several rows match, the last one wins, and the item is left
	    					// unchanged when none match.
	    					if( sStd != null && sAoc != null ) {
								
		    					long lItemTypeId = 0;
	    						
		    					// retrieve item type
			    				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_type_by_std_aoc" );
			    				closeStatement( oPreparedStatement );
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1 , sStd );
								oPreparedStatement.setString( 2 , sAoc );
								oResultSet = oPreparedStatement.executeQuery();
								while( oResultSet.next() ) {
									
									lItemTypeId = oResultSet.getLong( "id" );
									
								}

		    					if( lItemTypeId != 0 ) {

			    					sSqlQuery = m_oXMLSqlProperties.getProperty( "update_item_type" );
			    					closeStatement( oPreparedStatement );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setLong( 1 , lItemTypeId );
									oPreparedStatement.setLong( 2 , lItemId );
									oPreparedStatement.executeUpdate();
									
								}

	    					
	    						
	    					}
		    				else {

		    					// With std but no aoc, every item type is scanned. Their
		    					// whitespace-stripped standard is compared case-insensitively to
		    					// sStd.
		    					if( sStd != null ) {
		    					
			    					long lItemTypeId = 0;
			    					
			    					// retrieve item type
				    				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_types" );
				    				closeStatement( oPreparedStatement );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oResultSet = oPreparedStatement.executeQuery();
									while( oResultSet.next() ) {
										
										String sITStandard = oResultSet.getString( "standard" );

										sITStandard = sITStandard.replaceAll( "\\s" , "" );
										if( sITStandard.equalsIgnoreCase( sStd ) ) {

											// EN13659 accepts any aoc, while EN14351 needs aoc
											// "3". Any other standard never sets a type, and the
											// last qualifying row wins.
											if( sStd.startsWith( "EN13659" ) ) {

												lItemTypeId = oResultSet.getLong( "id" );

											}
											else if( sStd.startsWith( "EN14351" ) || sStd.startsWith( "EN 14351" ) ) {

												if( oResultSet.getString( "aoc" ).equalsIgnoreCase( "3" ) ) {

													lItemTypeId = oResultSet.getLong( "id" );

												}												
												
											}
											
										}
										
									}
									
			    					if( lItemTypeId != 0 ) {

				    					sSqlQuery = m_oXMLSqlProperties.getProperty( "update_item_type" );
				    					closeStatement( oPreparedStatement );
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setLong( 1 , lItemTypeId );
										oPreparedStatement.setLong( 2 , lItemId );
										oPreparedStatement.executeUpdate();
										
									}

									
		    					}
		    					
		    				}

		    				// ITT X ITEM		    					    				
	    					List oITTList = oItemElement.getChildren( "itt" );

	    					// Each ITT element becomes a link row plus copies of that ITT's
	    					// performances on the item.
	    					if( oITTList != null && oITTList.size() != 0 ) {

	    					Iterator oITTIterator = oITTList.iterator();
	    					while( oITTIterator.hasNext() ) {

	    						Element oITTElement = ( Element ) oITTIterator.next();

	    						String sLab = oITTElement.getAttributeValue( "lab" );
								String sLabId = oITTElement.getAttributeValue( "lab_id" );
								String sId = oITTElement.getAttributeValue( "id" );

								// Spaces, slashes and backslashes become underscores in both
								// parts. For example, lab "LAB 1" and id "12/3" give "LAB_1_12_3".
								String sIttId = ( sLab.replaceAll( "[ /\\\\]" , "_" ) + "_" + sId.replaceAll( "[ /\\\\]" , "_" ) );

								sSqlQuery = m_oXMLSqlProperties.getProperty( "select_itt_by_code" );
								closeStatement( oPreparedStatement );
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    						oPreparedStatement.setString( 1 , sIttId );
								oResultSet = oPreparedStatement.executeQuery();
								// The ITT must already exist. If not, the method stops and returns
								// an error, and it does not roll back the statements already
								// executed.
								if( oResultSet.next() ) {

									sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_item_x_itt" );
									closeStatement( oPreparedStatement );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			    					oPreparedStatement.setString( 1 , sIttId );
									oPreparedStatement.setLong( 2 , lItemId );
									oPreparedStatement.execute();
			    					
			    					
									// ITT X PERFORMANCES									
									sSqlQuery = m_oXMLSqlProperties.getProperty( "select_itt_x_performances_by_itt" );
									closeStatement( oPerformanceStatement );
									oPerformanceStatement = oConnection.prepareStatement( sSqlQuery );
									oPerformanceStatement.setString( 1 , sIttId );
									final ResultSet oPerformanceResultSet = oPerformanceStatement.executeQuery();
									// Each performance stored for the ITT is copied to the item,
									// tagged with the ITT id, lab and lab id from this element.
									while( oPerformanceResultSet.next() ) {

										String sPcId = oPerformanceResultSet.getString( "performance_id" );
										String sValue = oPerformanceResultSet.getString( "value" );
										
										sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_item_x_performance" );
										closeStatement( oPreparedStatement );
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString( 1 , sPcId );
										oPreparedStatement.setLong( 2 , lItemId );
										oPreparedStatement.setString( 3 , sValue );
										
										if( sId != null ) {

											oPreparedStatement.setString( 4 , sId );

										}
										else {
											
											oPreparedStatement.setNull( 4 , Types.VARCHAR );

										}
										
										if( sLab != null ) {

											oPreparedStatement.setString( 5 , sLab );

										}
										else {
											
											oPreparedStatement.setNull( 5 , Types.VARCHAR );

										}
										
										if( sLabId != null ) {

											oPreparedStatement.setString( 6 , sLabId );

										}
										else {
											
											oPreparedStatement.setNull( 6 , Types.VARCHAR );

										}

										if( sId != null && sLab != null ) {

											// Only slashes and backslashes are replaced in the id
											// part here, so "LAB 1" with "12 3" gives "LAB_1_12
											// 3", whereas sIttId was "LAB_1_12_3".
											oPreparedStatement.setString( 7 , ( sLab.replaceAll( "[ /\\\\]" , "_" ) + "_" + sId.replaceAll( "[/\\\\]" , "_" ) ) );

										}
										else {
											
											oPreparedStatement.setNull( 7 , Types.VARCHAR );
											
										}

										oPreparedStatement.execute();
										
									}
									
								}
								else {

									if( m_oLogger != null ) {

										m_oLogger.LogInfo( "ITT " + sIttId + " not present!" );

									}
									
									oErrorElement = new Element( "ERROR" );
									oErrorElement.setAttribute( "error" , "ITT " + sIttId + " not present!" );
									return oErrorElement;

								}
								
			    			}

	    					}

	    					// PERFORMANCES for INITIAL TYPE TEST
							List oPCList = oItemElement.getChildren( "pc" );

							// Pc elements carry the performance id in "d" and its value in "v".
							if( oPCList != null && oPCList.size() != 0 ) {

							Iterator oPCIterator = oPCList.iterator();
			    			while( oPCIterator.hasNext() ) {

			    				Element oPCElement = ( Element ) oPCIterator.next();

								String sPcId = oPCElement.getAttributeValue( "d" );
								String sValue = oPCElement.getAttributeValue( "v" );
								String sLab = oPCElement.getAttributeValue( "lab" );
								String sLabId = oPCElement.getAttributeValue( "lab_id" );
								String sId = oPCElement.getAttributeValue( "id" );

								// Maps incoming codes case-insensitively: "uw" is stored as "TT"
								// and "rw" as "APR".
								if( sPcId.equalsIgnoreCase( "uw" ) ) {
									
									sPcId = "TT";
									
								}
								else if( sPcId.equalsIgnoreCase( "rw" ) ) {
									
									sPcId = "APR";
									
								}

								// if PC doesn't exist, then insert it
			    				boolean isPCPresent = false;

			    				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_pc" );
			    				closeStatement( oPreparedStatement );
			    				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			    				oPreparedStatement.setString( 1 , sPcId );
				    			oResultSet = oPreparedStatement.executeQuery();

				    			if( oResultSet.next() ) {
			
			    					isPCPresent = true; 
			    					
			    				}

			    				// Unknown performance codes are created before linking, so the
			    				// link insert references an existing code.
			    				if( isPCPresent == false ) {
			    					
			    					sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_pc" );
			    					closeStatement( oPreparedStatement );
			    					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			    					oPreparedStatement.setString( 1 , sPcId );
			    					oPreparedStatement.execute();

			    				}

			    				// A failing link insert is only logged. Processing continues with
			    				// the lab step and the next pc, rather than aborting the job.
			    				try {
			    					
		    						// ITEM X PERFORMANCE
				    				sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_item_x_performance" );
				    				closeStatement( oPreparedStatement );
			    					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			    					oPreparedStatement.setString( 1 , sPcId );
			    					oPreparedStatement.setLong( 2 , lItemId );
			    					oPreparedStatement.setString( 3 , sValue );

			    					// ITT
			    					if( sId != null ) {

				    					oPreparedStatement.setString( 4 , sId );

			    					}
			    					else {
			    						
			    						oPreparedStatement.setNull( 4 , Types.VARCHAR );
			    						
			    					}

			    					// LAB
			    					if( sLab != null ) {

				    					oPreparedStatement.setString( 5 , sLab );

			    					}
			    					else {
			    						
			    						oPreparedStatement.setNull( 5 , Types.VARCHAR );
			    						
			    					}

			    					// LAB ID
			    					if( sLabId != null ) {

				    					oPreparedStatement.setString( 6 , sLabId );

			    					}
			    					else {
			    						
			    						oPreparedStatement.setNull( 6 , Types.VARCHAR );
			    						
			    					}

			    					// ITT ( LAB + ITT )
				    				if( sId != null && sLab != null ) {

				    					oPreparedStatement.setString( 7 , ( sLab.replaceAll( "[ /\\\\]" , "_" ) + "_" + sId.replaceAll( "[/\\\\]" , "_" ) ) );

		    						}
			    					else {
			    						
			    						oPreparedStatement.setNull( 7 , Types.VARCHAR );
			    						
		    						}
			    					
			    					oPreparedStatement.execute();
			    					
			    				}
			    				catch( Exception e ) {
			    					
			    					m_oLogger.LogError( "ERROR in xml file: duplicated value for element PC " + sPcId + " in item" );
			    					
			    				}
			    				
			    				// A lab is recorded only when both lab and lab_id are given and
			    				// lab_id is not yet in the table.
			    				if( sLabId != null && sLab != null ) {
				    								    				
			    					// test-lab
									sSqlQuery = m_oXMLSqlProperties.getProperty( "select_lab" );
									closeStatement( oPreparedStatement );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1 , sLabId );
									oResultSet = oPreparedStatement.executeQuery();
									if( oResultSet.next() == false ) {

										sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_lab" );
										closeStatement( oPreparedStatement );
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString( 1 , sLabId );
										oPreparedStatement.setString( 2 , sLab );
										oPreparedStatement.execute();

									}
			    				}
				    			
			    			}

							}

							String sNotifiedBodyId = "";
							Element oNotifiedBodyElement = oItemElement.getChild( "ente" );

							// The notified body id comes from the "ente" child. An absent or empty
							// id leaves the item's notified body untouched.
							if( oNotifiedBodyElement != null ) {
								
								sNotifiedBodyId = oNotifiedBodyElement.getAttributeValue( "id" );
								if( sNotifiedBodyId != null && sNotifiedBodyId.equals( "" ) == false ) {
					    							    				
									boolean isNotifiedBodyPresent = false;

									sSqlQuery = m_oXMLSqlProperties.getProperty( "select_notified_body_by_cedoc" );
									closeStatement( oPreparedStatement );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1 , oNotifiedBodyElement.getAttributeValue( "id" ) );
									oResultSet = oPreparedStatement.executeQuery();
									if( oResultSet.next() ) {

										isNotifiedBodyPresent = true;

									}									

									if( isNotifiedBodyPresent == false ) {
										
			    						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_notified_body" );
			    						closeStatement( oPreparedStatement );
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString( 1 , oNotifiedBodyElement.getAttributeValue( "id" ) );
										// A missing name is stored as an empty string.
										oPreparedStatement.setString( 2 , ( ( oNotifiedBodyElement.getAttributeValue( "name" ) != null ) ? oNotifiedBodyElement.getAttributeValue( "name" ) : "" ) );
										oPreparedStatement.execute();

									}
									
									sSqlQuery = m_oXMLSqlProperties.getProperty( "update_item_notified_body" );
									closeStatement( oPreparedStatement );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1 , sNotifiedBodyId );
									oPreparedStatement.setLong( 2 , lItemId );
									oPreparedStatement.execute();

								}
								
							}

		    				// Glasses, panels or accessories children mark the job as carrying
		    				// extended info.
		    				List oGlassesList = oItemElement.getChildren( "glasses" );
							if( oGlassesList != null && oGlassesList.size() != 0 )
			    			{
								bIsExtendedInfoImported = true;
			    			}

	    					oGlassesList = null;
		    				List oPanelsList = oItemElement.getChildren( "panels" );
							if( oPanelsList != null && oPanelsList.size() != 0 )
			    			{
								bIsExtendedInfoImported = true;
			    			}

	    					oPanelsList = null;
		    				List oAccessoriesList = oItemElement.getChildren( "accessories" );
							if( oAccessoriesList != null && oAccessoriesList.size() != 0 )
			    			{
								bIsExtendedInfoImported = true;
			    			}

	    					oAccessoriesList = null;

	    					if( bIsExtendedInfoImported ) {

	    						// Writes the whole input document to the extended-info folder as
	    						// the validated job code plus ".xc2". This happens inside the row
	    						// loop, so it can run once per item row.
	    						XMLWriter.writexml( oDocument , NOS2Configuration.getInstance().getExtInfoFolder() + File.separator + FileNameValidator.validate( sJobCode ) + ".xc2" , m_oLogger );

	    					}

			    		}


						// item not found in DB: return an error
						if( isItemPresent == false ) {

							if( m_oLogger != null ) {

								m_oLogger.LogInfo( "ITEM " + sItemLabel + " not present!" );

							}
							
							oErrorElement = new Element( "ERROR" );
							oErrorElement.setAttribute( "error" , "ITEM " + sItemLabel + " not present!" );
							return oErrorElement;

		    			}

		    			// The item statement itself stays open until the next label re-prepares it
		    			// or the finally block closes it.
		    			if( oItemResultSet != null ) {

		    				oItemResultSet.close();

		    			}

		    			oItemResultSet = null;

		    		}

		    	}

			}
			catch( Exception e ) {

				// Any exception becomes an error element carrying its message. When the message is
				// null, the literal "NullPointerException" is used whatever the exception type.
				oErrorElement = new Element( "ERROR" );
				if( e.getMessage() != null ) {

					oErrorElement.setAttribute( "error" , e.getMessage() );
					
				}
				else {
					
					oErrorElement.setAttribute( "error" , "NullPointerException" );
					
				}
				
				if( m_oLogger != null ) {

					m_oLogger.LogThrown( "Error: " , e );

				}
				else {
					
					e.printStackTrace();
				
				}
			}
			finally  {

				// Runs on every exit, including the early returns, so all three statements and the
				// connection are released each time.
				if( oPreparedStatement != null ) {

					try {

						oPreparedStatement.close();
						oPreparedStatement = null;
						
					}
					catch ( Exception e ) {

						if( m_oLogger != null ) {
							
							m_oLogger.LogThrown( "Error during oPreparedStatement.close " , e );
						
						}

					}
					
				}

				try {

					closeStatement( oItemStatement );
					closeStatement( oPerformanceStatement );
					// The connection is handed back to the manager that supplied it, which is the
					// only place it is closed.
					m_oDatabaseManager.closeConnection( oConnection );
					
				}
				catch ( Exception e ) {

					if( m_oLogger != null ) {
						
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) " , e );
					
					}
					else {
						
						e.printStackTrace();
						
					}
					
				}

			}

		}
		else {

			oErrorElement = new Element( "ERROR" );
			oErrorElement.setAttribute( "error" , "No database connection available" );

		}
		
		return oErrorElement;
		
	}
	
	/**
	 * Converts an end date string to java.sql.Date, trying "yyyy-MM-dd" first and then
	 * "dd/MM/yyyy". It returns null when neither parses. SimpleDateFormat.parse reads from the
	 * start of the text, so trailing characters after a valid date are ignored.
	 */
	private Date dateFormat( String sDate ) {

		Date oSqlDate = null;
		
		try {
			 
			// A new formatter is built per call, so no formatter state is shared between calls.
			final SimpleDateFormat oDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
			final java.util.Date oUtilDate = oDateFormat.parse( sDate );
			oSqlDate = new Date( oUtilDate.getTime() );
		}
		catch( ParseException e ) {
			
			final SimpleDateFormat oDateFormat = new SimpleDateFormat( "dd/MM/yyyy" );
			try {
				
				final java.util.Date oUtilDate = oDateFormat.parse( sDate );
				oSqlDate = new Date( oUtilDate.getTime() );
				
			}
			catch( ParseException ex ) {

				if( m_oLogger != null ) {
					
					m_oLogger.LogThrown( "Error: " , ex );
				
				}
				else {
					
					ex.printStackTrace();
					
				}
				
			}
			
		}

		return oSqlDate;
		
	}

	/**
	 * Closes a statement if one is given. A null argument is ignored, and close failures are
	 * logged rather than thrown, so the callers can re-prepare freely.
	 */
	private void closeStatement( final PreparedStatement oStatement ) {

		if( oStatement != null ) {

			try {

				oStatement.close();

			}
			catch ( Exception e ) {

				if( m_oLogger != null ) {

					m_oLogger.LogThrown( "Error during oPreparedStatement.close " , e );

				}

			}

		}

	}

	/**
	 * Makes sure a partner row exists for the element's name, which serves as both code and name.
	 * It returns that name, or null when the name is absent or empty. Failures are only logged and
	 * the name is still returned. The connection belongs to the caller and is not closed here.
	 */
	private String insertPartners( final Connection oConnection , final Element oPartnerElement ) {

		String sPartnerCode = null;
		PreparedStatement oPreparedStatement = null;
		
		try {
			
			sPartnerCode = oPartnerElement.getAttributeValue( "name" );
			if( sPartnerCode != null && sPartnerCode.equalsIgnoreCase( "" ) == false ) {
				
				String sSqlQuery = m_oXMLSqlProperties.getProperty( "select_partner_by_code" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1 , sPartnerCode );
				final ResultSet oResultSet = oPreparedStatement.executeQuery();
				// Inserts only when no partner has this code. An existing partner's address and
				// contact fields are not updated.
				if( oResultSet.next() == false ) {
					
					sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_partner" );
					closeStatement( oPreparedStatement );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1 , sPartnerCode );
					// The twelve parameters map XML attributes in order, with the name repeated as
					// the second value after the code.
					oPreparedStatement.setString( 2 , oPartnerElement.getAttributeValue( "name" ) );
					oPreparedStatement.setString( 3 , oPartnerElement.getAttributeValue( "address" ) );
					oPreparedStatement.setString( 4 , oPartnerElement.getAttributeValue( "zip" ) );
					oPreparedStatement.setString( 5 , oPartnerElement.getAttributeValue( "city" ) );
					oPreparedStatement.setString( 6 , oPartnerElement.getAttributeValue( "country" ) );
					oPreparedStatement.setString( 7 , oPartnerElement.getAttributeValue( "phone" ) );
					oPreparedStatement.setString( 8 , oPartnerElement.getAttributeValue( "fax" ) );
					oPreparedStatement.setString( 9 , oPartnerElement.getAttributeValue( "email" ) );
					oPreparedStatement.setString( 10 , oPartnerElement.getAttributeValue( "vat" ) );
					oPreparedStatement.setString( 11 , oPartnerElement.getAttributeValue( "reference" ) );
					oPreparedStatement.setString( 12 , oPartnerElement.getAttributeValue( "notes" ) );
					oPreparedStatement.execute();
					
				}
				
			}
			else {
				
				sPartnerCode = null;
				
			}
			
		}
		catch( Exception e ) {

			if( m_oLogger != null ) {

				m_oLogger.LogThrown( "Error during insertPartners " , e );
			
			}
			else {
				
				e.printStackTrace();

			}

		}
		finally  {

			// Only the statement is closed here. The caller keeps using the connection for the
			// rest of the import.
			if( oPreparedStatement != null ) {

				try {

					oPreparedStatement.close();
					oPreparedStatement = null;
					
				}
				catch ( Exception e ) {

					if( m_oLogger != null ) {
						
						m_oLogger.LogThrown( "Error during oPreparedStatement.close " , e );
					
					}

				}
				
			}

		}
		
		return sPartnerCode;
		
	}

}
