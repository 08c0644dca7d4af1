package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;
import org.jdom.Element;

public class WebRequest {
	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;

	private String updateFPCPhasesCE( Element oRowElement ) {
		String sException = "";

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sSqlQuery = "";
		Connection oConnection = m_oDatabaseManager.getConnection();
		if( oConnection != null ) {
			try {
				String sFpc = oRowElement.getAttributeValue( "fpc" );

				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_fpc_x_phase" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sFpc );
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() ) {
					String sPhaseId = oResultSet.getString( "phase_id" );

					// delete check_X_NC_X_AC by phase
					sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_phase_checks" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sPhaseId );
					oPreparedStatement.execute();
					String sCheckList = oRowElement.getAttributeValue( "checksIN" + sPhaseId );

					if( sCheckList != null && !sCheckList.equals( "" ) ) {
						StringTokenizer oStringTokenizer = new StringTokenizer( sCheckList, ";" );
						int iCountCheck = 1;
						while( oStringTokenizer.hasMoreTokens() ) {
							String sCheck = ( String ) oStringTokenizer.nextToken();
							String sCheckId = sPhaseId + "_check" + iCountCheck;

							sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_check" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sCheckId );
							oPreparedStatement.setString( 2, sPhaseId );
							oPreparedStatement.setString( 3, sCheck );
							oPreparedStatement.setInt( 4, iCountCheck );
							oPreparedStatement.execute();

							// get nc list
							String sNCList = oRowElement.getAttributeValue( "ncIN" + sCheckId );

							if( sNCList != null && sNCList.length() != 0 ) {
								StringTokenizer oStringTokenizerNC = new StringTokenizer( sNCList, ";" );
								int iCountNC = 1;
								while( oStringTokenizerNC.hasMoreTokens() ) {
									String sNC = ( String ) oStringTokenizerNC.nextToken();
									String sNCId = sCheckId + "_nc" + iCountNC;

									sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_nc" );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, sNCId );
									oPreparedStatement.setString( 2, sCheckId );
									oPreparedStatement.setString( 3, sNC );
									oPreparedStatement.execute();

									// write nc_X_ac
									String sACList = oRowElement.getAttributeValue( "acIN" + sNCId );

									if( sACList != null && sACList.length() != 0 ) {
										StringTokenizer oStringTokenizerAC = new StringTokenizer( sACList, ";" );
										int iCountAC = 1;
										while( oStringTokenizerAC.hasMoreTokens() ) {
											// each token is "<ac>-<blocking>"
											String sACString = ( String ) oStringTokenizerAC.nextToken();
											String sAC = sACString.substring( 0, sACString.indexOf( "-" ) );
											int blocking = Integer.parseInt( sACString.substring( sACString.indexOf( "-" ) + 1 ) );

											String sACId = sNCId + "_ac" + iCountAC;

											sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_ac" );
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setString( 1, sACId );
											oPreparedStatement.setString( 2, sNCId );
											oPreparedStatement.setString( 3, sAC );
											oPreparedStatement.setInt( 4, blocking );
											oPreparedStatement.execute();

											iCountAC++;
										}
									}
									iCountNC++;
								}
							}

							iCountCheck++;
						}

					}
				}
			} catch ( Exception e ) {
				sException = e.getMessage();

				if( m_oLogger != null ) {
					m_oLogger.LogThrown( "Error: ", e );
				} else {
					e.printStackTrace();
				}

			} finally {
				try {
					if( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else
						e.printStackTrace();
				}

				try {
					if( oResultSet != null ) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					} else
						e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );

				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else
						e.printStackTrace();
				}
			}
		}
		return sException;
	}

	private String updateFPCPhases( Element oRowElement ) {
		String sException = "";

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sSqlQuery = "";
		Connection oConnection = m_oDatabaseManager.getConnection();
		if( oConnection != null ) {
			try {
				String sFpc = oRowElement.getAttributeValue( "fpc_id" );
				String sPhaseId = oRowElement.getAttributeValue( "phase_id" );

				boolean isSelected = true;

				if( oRowElement.getAttributeValue( "delete" ) != null ) {
					isSelected = false;
				}

				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_fpc_x_phase" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sFpc );
				oPreparedStatement.setString( 2, sPhaseId );
				oResultSet = oPreparedStatement.executeQuery();

				if( oResultSet.next() ) {
					if( isSelected ) {//update
						sSqlQuery = m_oXMLSqlProperties.getProperty( "update_fpc_x_phases" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						long lFpcIndex = Long.valueOf( oRowElement.getAttributeValue( "fpc_index" ) );
						oPreparedStatement.setLong( 1, lFpcIndex );
						oPreparedStatement.setString( 2, sFpc );
						oPreparedStatement.setString( 3, sPhaseId );
						oPreparedStatement.execute();
					} else //delete
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_fpc_x_phase" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sFpc );
						oPreparedStatement.setString( 2, sPhaseId );
						oPreparedStatement.execute();
					}

				} else if( isSelected ) {
					XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
					sException = oUtil.insertRow( oRowElement, "fpc_x_phases" );
				}

			} catch ( Exception e ) {
				sException = e.getMessage();

				if( m_oLogger != null ) {
					m_oLogger.LogThrown( "Error: ", e );
				} else {
					e.printStackTrace();
				}

			} finally {
				try {
					if( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else
						e.printStackTrace();
				}

				try {
					if( oResultSet != null ) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					} else
						e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );

				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else
						e.printStackTrace();
				}
			}
		}
		return sException;
	}

	private void createDefaultFpc() {

		PreparedStatement oPreparedStatement = null;
		String sSqlQuery = "";
		Connection oConnection = m_oDatabaseManager.getConnection();
		if( oConnection != null ) {
			try {
				sSqlQuery = m_oXMLSqlProperties.getProperty( "create_default_fpc" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.execute();

			} catch ( Exception e ) {
				if( m_oLogger != null ) {
					m_oLogger.LogThrown( "Error: ", e );
				} else {
					e.printStackTrace();
				}

			} finally {
				try {
					if( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else
						e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );

				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else
						e.printStackTrace();
				}
			}
		}
	}

	private void insertDefaultBadge( String sUserId ) {

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sSqlQuery = "";
		Connection oConnection = m_oDatabaseManager.getConnection();

		if( oConnection != null ) {
			try {

				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_user" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sUserId );
				oResultSet = oPreparedStatement.executeQuery();

				if( oResultSet.next() ) {
					String sCode = oResultSet.getString( "code" );
					if( sCode != null && !sCode.equals( "" ) ) {
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_default_identification_device2" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sCode );
						oPreparedStatement.setString( 2, sUserId );
						oPreparedStatement.execute();
					} else {
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_default_identification_device" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sUserId );
						oPreparedStatement.execute();
					}

				}

			} catch ( Exception e ) {
				if( m_oLogger != null ) {
					m_oLogger.LogThrown( "Error: ", e );
				} else {
					e.printStackTrace();
				}

			} finally {
				try {
					if( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else
						e.printStackTrace();
				}
				try {
					if( oResultSet != null ) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					} else
						e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );

				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else
						e.printStackTrace();
				}
			}
		}
	}

}
