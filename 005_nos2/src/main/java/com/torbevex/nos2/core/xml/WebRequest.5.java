package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import org.jdom.Document;
import org.jdom.Element;

public class WebRequest {

	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;

	private static String checkTableName( String sName ) throws SQLException {
		if( sName == null || sName.length() == 0 ) {
			throw new SQLException( "Invalid table name" );
		}
		for( int i = 0; i < sName.length(); i++ ) {
			char c = sName.charAt( i );
			if( !Character.isLetterOrDigit( c ) && c != '_' && c != '.' && c != '$' ) {
				throw new SQLException( "Invalid table name: " + sName );
			}
		}
		return sName;
	}

	private Element handleLayoutRequest( Document oDocument, Element oOutputRootElement ) {
		String sSql = "";
		PreparedStatement oPreparedStatement = null;

		Element oRootElement = oDocument.getRootElement();

		Element oResultElement = new Element( "RESULT" );
		oResultElement.setText( "OK" );
		oOutputRootElement.addContent( oResultElement );
		boolean isError = false;
		Element oRootErrorElement = new Element( "NOS2_WEB_RESPONSE" );
		Element oResultErrorElement = new Element( "RESULT" );
		XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
		try {
			List oTableList = oRootElement.getChildren();
			if( oTableList != null && !oTableList.isEmpty() ) {
				Iterator oTableListIterator = oTableList.iterator();
				Element oTableElement = null;

				boolean isFirst = true;

				while( oTableListIterator.hasNext() ) {

					try {

						oTableElement = (Element) oTableListIterator.next();
						String sTableName = oTableElement.getName();
						if( sTableName.equalsIgnoreCase( "zoomer_layers" ) && isFirst ) {

							// Delete all rows for a new layout

							Connection oConnection = null;
							if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
								try {
									sSql = "DELETE FROM " + sTableName;
									oPreparedStatement = oConnection.prepareStatement( sSql );
									oPreparedStatement.execute();
									isFirst = false;
								} catch( Exception e ) {
									isError = true;
									oResultErrorElement.setText( "KO : " + e.getMessage() );
									oRootErrorElement.setContent( oResultErrorElement );
								} finally {
									try {
										if( oPreparedStatement != null ) {
											oPreparedStatement.close();
										}
										oPreparedStatement = null;
									} catch( Exception e ) {
										if( m_oLogger != null ) {
											m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
										} else {
											e.printStackTrace();
										}
									}

									try {
										m_oDatabaseManager.closeConnection( oConnection );
									} catch( Exception e ) {
										if( m_oLogger != null ) {
											m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
										} else {
											e.printStackTrace();
										}
									}
								}
							}
						}

						if( oTableElement.getAttributes().size() > 1 ) // only if the element carries more than one attribute
						{
							String sTableId = "id";
							if( sTableName.equalsIgnoreCase( "workstation_boxes" ) ) {
								sTableId = "workstation_id";
							}
							String sTableIdValue = oTableElement.getAttributeValue( sTableId );

							Element oUpdateElement = (Element) oTableElement.clone();
							oUpdateElement.removeAttribute( sTableId );
							oUpdateElement.setAttribute( "id", sTableId + "=" + sTableIdValue );
							int iRes = 0;
							iRes = executeUpdate( oUpdateElement );

							if( iRes == 0 ) {

								String sInsertResult = oUtil.insertRow( oTableElement, oTableElement.getName().toLowerCase() );
								if( sInsertResult.equalsIgnoreCase( "OK" ) == false ) {
									isError = true;
									oResultErrorElement.setText( "KO " + sInsertResult );
									oRootErrorElement.setContent( oResultErrorElement );
									if( m_oLogger != null ) {
										m_oLogger.LogError( "ERROR in webRequest " );
									}

								}
							}

						}
					} catch( Exception e ) {
						isError = true;
						oResultErrorElement.setText( "KO : " + e.getMessage() );
						oRootErrorElement.setContent( oResultErrorElement );
						if( m_oLogger != null ) {
							m_oLogger.LogThrown( "ERROR in webRequest ", e );
						} else {
							e.printStackTrace();
						}

						break;// se non riesco a leggere il documento esco
					}
				}
			}
		} catch( Exception e ) {
			isError = true;
			oResultErrorElement.setText( "KO : " + e.getMessage() );
			oRootErrorElement.setContent( oResultErrorElement );
		}

		if( isError == false ) {
			return oOutputRootElement;
		} else {
			return oRootErrorElement;
		}
	}

	private Element handleSetAllRequest( Document oDocument, Element oOutputRootElement ) {
		String sSql = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Element oRootElement = oDocument.getRootElement();

		Element oResultElement = new Element( "RESULT" );
		oResultElement.setText( "OK" );
		oOutputRootElement.addContent( oResultElement );
		boolean isError = false;
		Element oRootErrorElement = new Element( "NOS2_WEB_RESPONSE" );
		Element oResultErrorElement = new Element( "RESULT" );
		XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
				String sDelete = "false";
				try {
					sDelete = oRootElement.getAttributeValue( "delete" );
				} catch( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error: ", e );
					} else {
						e.printStackTrace();
					}
				}

				String sParam = null;
				try {
					sParam = oRootElement.getAttributeValue( "param" );
				} catch( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error: ", e );
					} else {
						e.printStackTrace();
					}
				}

				String sGroupId = null;
				try {
					sGroupId = oRootElement.getAttributeValue( "group_id" );
				} catch( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error: ", e );
					} else {
						e.printStackTrace();
					}
				}

				String sTable = oRootElement.getAttributeValue( "table" );
				List oTableList = oRootElement.getChildren();
				if( oTableList != null && !oTableList.isEmpty() ) {
					boolean isFirst = true;
					Iterator oTableListIterator = oTableList.iterator();
					Element oTableElement = null;
					while( oTableListIterator.hasNext() ) {
						try {
							oTableElement = (Element) oTableListIterator.next();
							String sTableName = oTableElement.getName();

							String sNewGroupId = oTableElement.getAttributeValue( "group_id" );

							try {
								if( sDelete != null && sDelete.equalsIgnoreCase( "true" ) && isFirst ) {
									if( m_oLogger != null ) {
										m_oLogger.LogDebug( "deleting data from " + sTableName );
									}
									// value bound as statement parameter, if any
									String sDeleteParam = null;
									if( sTableName.equalsIgnoreCase( "USERS_X_WORKING_TIMES" ) && sGroupId != null ) {
										sSql = "DELETE FROM USERS_X_WORKING_TIMES WHERE USER_ID IN ( SELECT ID FROM USERS WHERE TIMEMARKER_GROUP_ID = ? )";
										sDeleteParam = sGroupId;
									} else if( sNewGroupId != null && sNewGroupId.equals( "" ) == false ) {
										sSql = "DELETE FROM " + checkTableName( sTableName ) + " WHERE lower(group_id) = lower(?)";
										sDeleteParam = sNewGroupId;
									} else {
										sSql = "DELETE FROM " + checkTableName( sTableName );
									}
									if( m_oLogger != null ) {
										m_oLogger.LogDebug( "QUERY == " + sSql );
									}
									oPreparedStatement = oConnection.prepareStatement( sSql );
									if( sDeleteParam != null ) {
										oPreparedStatement.setString( 1, sDeleteParam );
									}
									oPreparedStatement.execute();
									isFirst = false;
								}

								if( oTableElement.getAttributes().isEmpty() == false ) {
									sSql = "SELECT id FROM " + checkTableName( sTable ) + (sGroupId == null ? "" : " WHERE TIMEMARKER_GROUP_ID = ?");
									oPreparedStatement = oConnection.prepareStatement( sSql );
									if( sGroupId != null ) {
										oPreparedStatement.setString( 1, sGroupId );
									}
									oResultSet = oPreparedStatement.executeQuery();
									while( oResultSet.next() ) {
										String sID = oResultSet.getString( "id" );
										Element oNewTableElement = (Element) oTableElement.clone();
										oNewTableElement.setAttribute( sParam, sID );

										String sInsertResult = oUtil.insertRow( oNewTableElement, oTableElement.getName().toLowerCase() );
										if( sInsertResult.equalsIgnoreCase( "OK" ) == false ) {
											isError = true;
											oResultErrorElement.setText( "KO" );
											oRootErrorElement.setContent( oResultErrorElement );
											if( m_oLogger != null ) {
												m_oLogger.LogError( "ERROR in webRequest " );
											}

										}
									}
								}
							} catch( Exception e ) {
								isError = true;
								oResultErrorElement.setText( "KO : " + e.getMessage() );
								oRootErrorElement.setContent( oResultErrorElement );
								if( m_oLogger != null ) {
									m_oLogger.LogThrown( "ERROR in webRequest ", e );
								} else {
									e.printStackTrace();
								}
							}

						} catch( Exception e ) {
							isError = true;
							oResultErrorElement.setText( "KO : " + e.getMessage() );
							oRootErrorElement.setContent( oResultErrorElement );
							if( m_oLogger != null ) {
								m_oLogger.LogThrown( "ERROR in webRequest ", e );
							} else {
								e.printStackTrace();
							}
							break; // se non riesco a leggere il documento esco
						}
					}// ciclo di lettura di ogni elemento
				} else {
					if( sDelete != null && sDelete.equalsIgnoreCase( "true" ) ) {
						if( m_oLogger != null ) {
							m_oLogger.LogDebug( "deleting data from " + sTable );
						}
						boolean bHasGroupId = sGroupId != null && sGroupId.equals( "" ) == false;
						if( bHasGroupId ) {
							sSql = "DELETE FROM " + checkTableName( sTable ) + " WHERE lower(group_id) = lower(?)";
						} else {
							sSql = "DELETE FROM " + checkTableName( sTable );
						}
						if( m_oLogger != null ) {
							m_oLogger.LogDebug( "QUERY == " + sSql );
						}
						oPreparedStatement = oConnection.prepareStatement( sSql );
						if( bHasGroupId ) {
							oPreparedStatement.setString( 1, sGroupId );
						}
						oPreparedStatement.execute();
					}

				}
			} catch( Exception e ) {
				isError = true;
				oResultErrorElement.setText( "KO : " + e.getMessage() );
				oRootErrorElement.setContent( oResultErrorElement );
			} finally {
				try {
					if( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else {
						e.printStackTrace();
					}
				}

				try {
					if( oResultSet != null ) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					} else {
						e.printStackTrace();
					}
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );
				} catch( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else {
						e.printStackTrace();
					}
				}
			}
		}

		if( isError == false ) {
			return oOutputRootElement;
		} else {
			return oRootErrorElement;
		}
	}

}
