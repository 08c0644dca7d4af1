package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class WebRequest {
	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;

	/**
	 * Returns the number of objects of the given level for a Job or Customer Order
	 * @param sId job or customer order id
	 * @param sCategory object level to count
	 * @param sText phase typology id used to read the excluded categories
	 * @param isCustomerOrder true for Customer Order and false for Job
	 * @return number of objects
	 */
	private int getJobObjects( String sId, String sCategory, String sText, boolean isCustomerOrder ) {
		int iNumObjects = 0;
		
		Connection oConnectionOM = null;
		PreparedStatement oPreparedStatementOM = null;
		String sSqlQueryOM = "";
		ResultSet oResultSetOM = null;
		
		// Connecting to the database
		if( ( oConnectionOM = m_oDatabaseManager.getConnection() ) != null ) {
			try {
				
				if( sCategory.equalsIgnoreCase( "job" ) ) {
					iNumObjects = 1;
				} else if( sCategory.equalsIgnoreCase( "item" ) ) {
					sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "get_customer_order_num_items" ) 
							: m_oXMLSqlProperties.getProperty( "select_num_items" );
					oPreparedStatementOM = oConnectionOM.prepareStatement( sSqlQueryOM );
					oPreparedStatementOM.setString( 1, sId );
					oResultSetOM = oPreparedStatementOM.executeQuery();
					while( oResultSetOM.next() ) {
						iNumObjects = oResultSetOM.getInt( "num_items" );						
					}
				} else {
					String sExcludeList = "";
					sSqlQueryOM = m_oXMLSqlProperties.getProperty( "get_exclude_list" );
					oPreparedStatementOM = oConnectionOM.prepareStatement( sSqlQueryOM );
					oPreparedStatementOM.setString( 1, sText );
					oResultSetOM = oPreparedStatementOM.executeQuery();
					while ( oResultSetOM.next() ) {
						// Quotes are doubled so the id stays a single SQL literal
						String sCategoryId = oResultSetOM.getString( "category_id" );
						sExcludeList += "c.category_id = '" + ( sCategoryId == null ? null : sCategoryId.replace( "'", "''" ) ) +"' " + ( oResultSetOM.isLast() ? "" : " or " );
					}
					
					if( sCategory.equalsIgnoreCase( "machining" ) ) {
						sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_customer_order_num_machinings" ) 
								: m_oXMLSqlProperties.getProperty( "select_num_machinings" );
						oPreparedStatementOM = oConnectionOM.prepareStatement( sSqlQueryOM );
						oPreparedStatementOM.setString( 1, sId );
						oResultSetOM = oPreparedStatementOM.executeQuery();
						while( oResultSetOM.next() ) {
							iNumObjects = oResultSetOM.getInt( 1 );
						}
						
						if( !sExcludeList.equals( "" ) ) {
							
							sExcludeList = " and ( " + sExcludeList +" )";
							int iExcludeListSize = 0;
							
							sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list_co" ) 
									: m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list" );
							sSqlQueryOM += sExcludeList;
							
							oPreparedStatementOM = oConnectionOM.prepareStatement( sSqlQueryOM );
							oPreparedStatementOM.setString( 1, sId );
							oResultSetOM = oPreparedStatementOM.executeQuery();
							while ( oResultSetOM.next() ) {
								iExcludeListSize  = oResultSetOM.getInt( 1 );
							}
							
							iNumObjects -= iExcludeListSize;
						}
						
					} else {
						//If the code gets here the object is part of the Bill Of Materials
						String sCategory1 = "";
						String sCategory2 = "";
						
						sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_num_bom_by_level_co" ) 
								: m_oXMLSqlProperties.getProperty( "select_num_bom_by_level" );
						
						if( sCategory.equalsIgnoreCase( "piece" ) ) {
							sCategory2 = "piece";
							sCategory1 = "piece";
						} else if( sCategory.equalsIgnoreCase( "subpiece" ) ) {
							sCategory2 = "subpiece";
							sCategory1 = "subpiece";
						} else if( sCategory.equalsIgnoreCase( "piece_and_subpiece" ) ) {
							sCategory1 = "piece";
							sCategory2 = "subpiece";
						} else if( sCategory.equalsIgnoreCase( "frame" ) ) {
							sCategory2 = "frame";
							sCategory1 = "frame";
						} else if( sCategory.equalsIgnoreCase( "sash" ) ) {
							sCategory2 = "sash";
							sCategory1 = "sash";	
						}  else if( sCategory.equalsIgnoreCase( "louvre" ) ) { 
							sCategory1 = "8300";
							sCategory2 = "8310";
							sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) 
									: m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
						} else if( sCategory.equalsIgnoreCase( "mullion" ) ) {
							sCategory2 = "8060";
							sCategory1 = "8060";
							sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) 
									: m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
						} else if( sCategory.equalsIgnoreCase( "transom" ) ) {
							sCategory2 = "8070";
							sCategory1 = "8070";
							sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) 
									: m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
						} else if( sCategory.equalsIgnoreCase( "glass" ) ) {
							sCategory2 = "glass";
							sCategory1 = "glass";	
						} else if( sCategory.equalsIgnoreCase( "panel" ) ) {
							sCategory2 = "panel";
							sCategory1 = "panel";	
						} else if( sCategory.equalsIgnoreCase( "frame_and_sash" ) ) {
							sCategory1 = "sash";
							sCategory2 = "frame";
						} else if( sCategory.equalsIgnoreCase( "mullion_and_transom" ) ) {
							sCategory1 = "8060";
							sCategory2 = "8070";
							sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) 
									: m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
						} else if( sCategory.equalsIgnoreCase( "mullion_facade" ) ) {
							sCategory2 = "mullion_facade";
							sCategory1 = "mullion_facade";
						} else if( sCategory.equalsIgnoreCase( "transom_facade" ) ) {
							sCategory2 = "transom_facade";
							sCategory1 = "transom_facade";
						} else if( sCategory.equalsIgnoreCase( "mullion_facade_and_transom_facade" ) ) {
							sCategory1 = "mullion_facade";
							sCategory2 = "transom_facade";
						}
						
						oPreparedStatementOM = oConnectionOM.prepareStatement( sSqlQueryOM );
						oPreparedStatementOM.setString( 1, sId );
						oPreparedStatementOM.setString( 2, sCategory1 );
						oPreparedStatementOM.setString( 3, sCategory2 );
						oResultSetOM = oPreparedStatementOM.executeQuery();
						
						while( oResultSetOM.next() ) {
							iNumObjects = oResultSetOM.getInt( 1 );
						}
						
						if( ( sCategory.equalsIgnoreCase( "piece" ) 
								|| sCategory.equalsIgnoreCase( "subpiece" ) 
								|| sCategory.equalsIgnoreCase( "piece_and_subpiece" ) )
								&&  !sExcludeList.equals( "" ) ) {
							sExcludeList = " and ( " + sExcludeList + " )";
							
							int iExcludeListSize = 0;
							sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list_co" ) 
									: m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list" );
							sSqlQueryOM += sExcludeList;
							
							oPreparedStatementOM = oConnectionOM.prepareStatement( sSqlQueryOM );
							oPreparedStatementOM.setString( 1, sId );
							oPreparedStatementOM.setString( 2, sCategory1 );
							oPreparedStatementOM.setString( 3, sCategory2 );
							oResultSetOM = oPreparedStatementOM.executeQuery();
							while ( oResultSetOM.next() ) {
								iExcludeListSize  = oResultSetOM.getInt( 1 );
							}
							
							iNumObjects -= iExcludeListSize;	
						}
					}
				}
				
			} catch ( Exception o_oError_1 ) {
				// Unidentified error
				if( null != m_oLogger ) {
					m_oLogger.LogThrown( "Error in getJobObjects ", o_oError_1 );
				} else {
					o_oError_1.printStackTrace();
				}
			} finally {
				// Release resources
				try {
					if( oPreparedStatementOM != null ) {
						oPreparedStatementOM.close();
					}
					oPreparedStatementOM = null;
				} 
				catch( Exception o_oError_2 ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", o_oError_2 );
					} else {
						o_oError_2.printStackTrace();
					}
				}
				try{
					if( oResultSetOM != null ) {
						oResultSetOM.close();
					}
					oResultSetOM = null;
				} catch( Exception o_oError_3 ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown( "Error during oPhases.close ", o_oError_3 );
					} else {
						o_oError_3.printStackTrace();
					}
				}
				try{
					m_oDatabaseManager.closeConnection( oConnectionOM );
				} catch( Exception o_oError_4 ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", o_oError_4 );
					} else {
						o_oError_4.printStackTrace();
					}
				}
			}
		}
		
		return iNumObjects;
	}
	
	/**
	 * Returns the number of operations done for Job or Customer Order
	 * @param sId job or customer order id
	 * @param sPhaseTypology phase typology id
	 * @param sOperationNumber "1", "subphases" or another value for phases with final subphases
	 * @return number of operations done
	 */
	private int getJobPhaseTypologyOperationsDone( String sId, String sPhaseTypology, String sOperationNumber ) {
		int iNumEventi = 0;
		
		String sSqlQueryJE = "";
		
		// DB connection
		Connection oConnectionJE = null;
		PreparedStatement oPreparedStatementJE = null;
		ResultSet oResultSetJE = null;
			
		// Connect to the database
		if( ( oConnectionJE = m_oDatabaseManager.getConnection() ) != null ) {
			try {
				
				String sTimeCategory = "";
				sSqlQueryJE = m_oXMLSqlProperties.getProperty( "get_time_category" );
				oPreparedStatementJE = oConnectionJE.prepareStatement( sSqlQueryJE );
				oPreparedStatementJE.setString( 1, sPhaseTypology );
				oResultSetJE = oPreparedStatementJE .executeQuery();
				if ( oResultSetJE.next() ) {
					sTimeCategory = oResultSetJE.getString( 1 );
				}
				
				//Matriculation has its own count query
				if ( sTimeCategory.equalsIgnoreCase( "id_matriculation" ) ) {
					sSqlQueryJE = m_oXMLSqlProperties.getProperty( "select_matriculation_done" );
					oPreparedStatementJE = oConnectionJE.prepareStatement( sSqlQueryJE );
					oPreparedStatementJE.setString( 1, sId );
					oResultSetJE = oPreparedStatementJE .executeQuery();
					
					while ( oResultSetJE.next() ) {
						iNumEventi = oResultSetJE.getInt( 1 );
					}
					
				} else {
					//other phases are counted from the job events
					if( sOperationNumber.equalsIgnoreCase( "1" ) ) {
						sSqlQueryJE = m_oXMLSqlProperties.getProperty( "get_num_events_1" );
					} else if( sOperationNumber.equalsIgnoreCase( "subphases" ) ) {
						sSqlQueryJE = m_oXMLSqlProperties.getProperty( "get_num_events_subphases" );
					} else {
						//check whether the phase has final subphases
						sSqlQueryJE = m_oXMLSqlProperties.getProperty( "get_final_subphases" );
						oPreparedStatementJE = oConnectionJE.prepareStatement( sSqlQueryJE );
						oPreparedStatementJE.setString( 1, sPhaseTypology );
						oPreparedStatementJE.setString( 2, sId );
						oResultSetJE = oPreparedStatementJE .executeQuery();
						
						if( oResultSetJE.next() ) {
							//i have a final phase
							sSqlQueryJE = m_oXMLSqlProperties.getProperty( "get_num_events_final" );
						} else {
							//i have a non final phase
							sSqlQueryJE = m_oXMLSqlProperties.getProperty( "get_num_events_subphases" );
						}
					}
					
					oPreparedStatementJE = oConnectionJE.prepareStatement( sSqlQueryJE );
					oPreparedStatementJE.setString( 1, sPhaseTypology);
					oPreparedStatementJE.setString( 2, sId );
					oPreparedStatementJE.setString( 3, sPhaseTypology);
					oPreparedStatementJE.setString( 4, sId );
					oResultSetJE = oPreparedStatementJE .executeQuery();
					
					while ( oResultSetJE.next() ) {
						iNumEventi = oResultSetJE.getInt( 1 );
					}
				}
			} catch ( Exception o_oError_1 ) {
				// Unidentified error
				if( null != m_oLogger ) {
					m_oLogger.LogThrown( "Error in getJobPhaseTypologyOperationsDone ", o_oError_1 );
				} else {
					o_oError_1.printStackTrace();
				}
			} finally {
				
				// Release resources
				try{
					if( oPreparedStatementJE != null ) {
						oPreparedStatementJE.close();
					}
					oPreparedStatementJE = null;
				} catch( Exception o_oError_2 ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", o_oError_2 );
					} else {
						o_oError_2.printStackTrace();
					}
				}
				try{
					if( oResultSetJE != null ) {
						oResultSetJE.close();
					}
					oResultSetJE = null;
				} catch( Exception o_oError_3 ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown( "Error during oResultSet.close ", o_oError_3 );
					} else {
						o_oError_3.printStackTrace();
					}
				}
				try{
					m_oDatabaseManager.closeConnection( oConnectionJE );
				} catch( Exception o_oError_4 ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", o_oError_4 );
					} else {
						o_oError_4.printStackTrace();
					}
				}
			}
		}
		
		return iNumEventi;
	}

}
