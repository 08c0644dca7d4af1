package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.jdom.Element;

public class WebRequest {

	private Logger m_oLogger = null;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;

	/*
	 * Builds the list of XML rows for a job: its items, their ITT and performance
	 * data, and the related lists. Returns null if the main query fails.
	 */
	private List getItemsList( Element oRowElement, String sLang ) 
	{
		List oRowlist = new ArrayList();
		// apro una connessione
		String sSqlQuery = "";	
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection = null;
		oConnection = m_oDatabaseManager.getConnection();
		if ( oConnection != null )
		{
			String sJobId = "";
			try{
				sJobId = oRowElement.getText();
				if ( m_oLogger != null )
					m_oLogger.LogDebug( "COMMESSA " +sJobId+ ": get items..." );
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_items");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sJobId );
				oResultSet = oPreparedStatement.executeQuery();
				List oItemList = setRowFields( oResultSet, "ITEM" , "commessa_item_list", sLang );
				if ( oItemList != null && oItemList.isEmpty() == false )
				{
					Hashtable oIttTable = new Hashtable();
					for (Iterator itemIter = oItemList.iterator(); itemIter.hasNext();)
					{
						ResultSet oResultSet1 = null;
						try
						{
							Element oItemElement = (Element) itemIter.next();
							oItemElement.removeChild("IMG");

							// getto la ragione sociale
							String sCompany = "";
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_company_data");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oResultSet1 = oPreparedStatement.executeQuery();
							if( oResultSet1.next() )
							{
								sCompany = oResultSet1.getString("RS");
							}
							oItemElement.setAttribute("COMPANY", sCompany );
							
							String sItemId = oItemElement.getAttributeValue("BARCODE");
							String sSerieId = oItemElement.getAttributeValue("SERIE_ID");
							String sSerie = "";
							if ( sSerieId != null && !sSerieId.equals( "" ) )
							{
								sSqlQuery = m_oXMLSqlProperties.getProperty("get_serie_data");
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1, sSerieId );
								oResultSet1 = oPreparedStatement.executeQuery();
								if ( oResultSet1.next() )
								{
									sSerie = oResultSet1.getString( "serie" );
								}
								oItemElement.setAttribute("SERIE", sSerie );
							
								String sBrand = oItemElement.getAttributeValue("BRAND_ID");
								ResultSet oIttSet = null;
								try
								{
									sSqlQuery = m_oXMLSqlProperties.getProperty("select_itt_by_system");
									oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
									oPreparedStatement.setLong(1, Long.parseLong(sSerieId) );
									// devo passare il brand dell'item
									oPreparedStatement.setString(2, sBrand );
									oIttSet = oPreparedStatement.executeQuery();
									while ( oIttSet.next() )
									{
										boolean isValidItt = true;
										boolean isGreenItt = true;
										String sIttId = oIttSet.getString("id");
										double dSampleHeight = Double.parseDouble( oIttSet.getString("height") );
										double dSampleWidth = Double.parseDouble( oIttSet.getString("width") );
										String sWrongPc = checkExtensibilityRules( oItemElement, sIttId, dSampleWidth, dSampleHeight );
										if ( sWrongPc != null && !sWrongPc.equals("") )
											isValidItt = false;
										// devo vedere le applicazioni ... 
										// prima cosa recupero l'applicazione dell'item
										String sItemApplication = oItemElement.getAttributeValue("APPLICATION_ID_KEY");
										Hashtable oApplications = new Hashtable();
										// seleziono le applicazioni ammesse
										sSqlQuery = m_oXMLSqlProperties.getProperty("select_applications_by_itt");
										oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
										oPreparedStatement.setString(1, sIttId );
										oResultSet1 = oPreparedStatement.executeQuery();
										while ( oResultSet1.next() )
										{
											String sApplicationId = oResultSet1.getString("application_id");
											oApplications.put( sApplicationId, sApplicationId );
										}
										// Se la collezione è vuota l' ITT è valida
										if ( !oApplications.isEmpty() && !oApplications.containsKey(sItemApplication) )
										{
											isGreenItt = false;
										}
										String sColor = "";
										if ( isValidItt && isGreenItt )
										{
											sColor = "#33CC33";
										}
										else if ( isValidItt && !isGreenItt )
										{
											sColor = "#FFCC00";
										}
										else if ( !isValidItt )
										{
											sColor = "#FF0000";
										}
										// USARE ITT e metterlo in una tabella hash con key ITTid
										Element oITTElement = new Element( "ITT" );
										oITTElement.setAttribute("ID", sIttId );
										oITTElement.setAttribute("COLOR", sColor );
										if ( !isValidItt )
											oITTElement.setAttribute("WRONG_PERFORMANCES", sWrongPc );
										if ( !isGreenItt )
										{
											oITTElement.setAttribute("ISGREEN", "0" );
										}
										else
										{
											oITTElement.setAttribute("ISGREEN", "1" );
										}
										oItemElement.addContent( oITTElement );
										Element oITTElementPC = (Element) oITTElement.clone();
										oITTElementPC.removeAttribute("WRONG_PERFORMANCES");
										oITTElementPC.removeAttribute("COLOR");
										
										sWrongPc = checkExtensibilityRules2( oItemElement, sIttId, dSampleWidth, dSampleHeight );
										if ( sWrongPc != null && !sWrongPc.equals("") )
											isValidItt = false;
										if ( isValidItt && isGreenItt )
										{
											sColor = "#33CC33";
										}
										else if ( isValidItt && !isGreenItt )
										{
											sColor = "#FFCC00";
										}
										else if ( !isValidItt )
										{
											sColor = "#FF0000";
										}
										oITTElementPC.setAttribute("COLOR", sColor );
										if ( !isValidItt )
											oITTElementPC.setAttribute("WRONG_PERFORMANCES", sWrongPc );
										
										sSqlQuery = m_oXMLSqlProperties.getProperty("select_itt_x_performances_by_itt");
										oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
										oPreparedStatement.setString(1, sIttId );
										oResultSet1 = oPreparedStatement.executeQuery();
										List oPCList = setRowFields( oResultSet1, "PC" , "select_itt_x_performances_by_itt", sLang );
										if ( oPCList != null && oPCList.isEmpty() == false )
										{
											oITTElementPC.addContent( oPCList );
										}
										oIttTable.put( sIttId, oITTElementPC );
									}
								}
								catch( Exception e )
								{
									if ( m_oLogger != null )
									{
										m_oLogger.LogThrown( "Error: ", e );
									}
									else
									{
										e.printStackTrace();
									}
								}
								finally
								{
									try {
										if ( oIttSet != null )
											oIttSet.close();
										oIttSet = null;
									} catch (Exception e) {
										if( m_oLogger != null )
										{
											m_oLogger.LogThrown( "Error during oIttSet.close ", e );
					
										}
										else
										{
											e.printStackTrace();
										}	
									}
								}
							}
							// PC ITEM
							sSqlQuery = m_oXMLSqlProperties.getProperty("select_items_x_performances_by_item_code");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sItemId );
							oResultSet1 = oPreparedStatement.executeQuery();
							List oItemPcList = setRowFields( oResultSet1, "ITEM_PERFORMANCES" , "select_items_x_performances", sLang );
							if ( oItemPcList != null && oItemPcList.isEmpty() == false )
							{
								oItemElement.addContent( oItemPcList );
							}
							oRowlist.add(oItemElement);
						}
						catch( Exception e )
						{
							if ( m_oLogger != null )
							{
								m_oLogger.LogThrown( "Error: ", e );
							}
							else
							{
								e.printStackTrace();
							}
						}
						finally
						{
							try {
								if ( oResultSet1 != null )
									oResultSet1.close();
								oResultSet1 = null;
							} catch (Exception e) {
								if( m_oLogger != null )
								{
									m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
			
								}
								else
								{
									e.printStackTrace();
								}	
							}
						}
					}
					sSqlQuery = m_oXMLSqlProperties.getProperty( "ciclo_list" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oResultSet = oPreparedStatement.executeQuery();
					List oFPCList = setRowFields( oResultSet, "FPC" , "", null );
					if ( oFPCList != null && oFPCList.isEmpty() == false )
					{
						for (Iterator fpcIter = oFPCList.iterator(); fpcIter.hasNext();)
						{
							Element oFPCElement = (Element) fpcIter.next();
							oRowlist.add( oFPCElement );
						}
					}
					if ( !oIttTable.isEmpty() )
					{
						// prendo la lista delle chiavi
						Set oIttlist = oIttTable.keySet();
						for (Iterator oIttIterator = oIttlist.iterator(); oIttIterator.hasNext();) 
						{
							String sIttKey = (String) oIttIterator.next();
							Element oITTElement = (Element) oIttTable.get( sIttKey ); 
							oRowlist.add( oITTElement );
						}
					}
					// lista piani di campionamento
					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_all_performances" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oResultSet = oPreparedStatement.executeQuery();
					List oPCList = setRowFields( oResultSet, "PC" , "select_all_performances", sLang );
					if ( oPCList != null && oPCList.isEmpty() == false )
					{
						for (Iterator pcIter = oPCList.iterator(); pcIter.hasNext();) 
						{
							Element oPCElement = (Element) pcIter.next();
							oRowlist.add( oPCElement );
						}
					}
				}
			}
			catch ( Exception e )
			{
				oRowlist = null;
			}
			finally
			{
				try {
					if ( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );

					}
					else
					{
						e.printStackTrace();
					}	
				}
				try {
					if ( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );

					}
					else
					{
						e.printStackTrace();
					}	
				}
				try {
					m_oDatabaseManager.closeConnection( oConnection );
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );

					}
					else
					{
						e.printStackTrace();
					}	
				}
			}
		}
		return oRowlist;
	}
}
