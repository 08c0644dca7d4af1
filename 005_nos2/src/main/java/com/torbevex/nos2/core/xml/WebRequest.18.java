package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import org.jdom.Element;

public class WebRequest
{
	private Logger m_oLogger					= null;
	private DatabaseManager 				m_oDatabaseManager = null;
	private XMLQueryProperties m_oXMLSqlProperties = null;

	//********************************************************************************
	//********************************************************************************
	//********************************************************************************

	// Aggiorna item esistenti
	private String  updateItemCE(Element l_oRowElement)
	{
		String                l_sException                = "";
		String                l_sSqlQuery                 = "";
		PreparedStatement     l_oPreparedStatement        = null;
		ResultSet             l_oResultSet                = null;
		Connection 						l_oConnection 							= m_oDatabaseManager.getConnection();

		if (l_oConnection != null)
		{
			try
			{
				String l_sJobId  = l_oRowElement.getAttributeValue("job_id");

				// estraggo gli item dall'order ...
				l_sSqlQuery             = m_oXMLSqlProperties.getProperty("select_customer_order_items");
				l_oPreparedStatement    = l_oConnection.prepareStatement(l_sSqlQuery);
				l_oPreparedStatement.setString(1, l_sJobId);
				l_oResultSet            = l_oPreparedStatement.executeQuery();

				while (l_oResultSet.next())
				{
					String l_sItemId = l_oResultSet.getString("barcode");
					
					// rimuovo le associazioni item x itt ...
					// rimuovo ogni associazione tra l'item estratto e l'itt
					l_sSqlQuery = m_oXMLSqlProperties.getProperty("delete_item_x_itt_by_itt_barcode");
					l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
					l_oPreparedStatement.setString(1, l_sItemId);
					l_oPreparedStatement.execute();
					
					Hashtable l_oFalseItt = new Hashtable();
					
					// recupero il laboratorio FALSO ...
					l_sSqlQuery             = m_oXMLSqlProperties.getProperty("select_false_itt");
					l_oPreparedStatement    = l_oConnection.prepareStatement(l_sSqlQuery);
					l_oPreparedStatement.setString(1, l_sItemId);
					ResultSet l_oResultSet1 = l_oPreparedStatement.executeQuery();
					
					while (l_oResultSet1.next())
					{
						String l_sIttId = l_oResultSet1.getString("itt_id");
						String l_sIttLabAndCertificate = l_oResultSet1.getString("itt_laboratory")+"|"+l_oResultSet1.getString("itt_laboratory_id")+"|"+l_oResultSet1.getString("itt_certificate");
						l_oFalseItt.put(l_sIttId,l_sIttLabAndCertificate);
					}
					
					
					
					// rimuovo ogni associazione tra l'item estratto e la performance clima
					l_sSqlQuery = m_oXMLSqlProperties.getProperty("delete_item_x_pc_by_itt_barcode");
					l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
					l_oPreparedStatement.setString(1, l_sItemId);
					l_oPreparedStatement.execute();

					String l_sParamPcItem = l_oRowElement.getAttributeValue("pc_item_"+l_sItemId);
					
					if(l_sParamPcItem != null)
					{
						StringTokenizer l_oStringTokenizer = new StringTokenizer(l_sParamPcItem,";");
						
						while (l_oStringTokenizer.hasMoreTokens())
		        {
							
			        String l_sToken = l_oStringTokenizer.nextToken();
			        
			        // Se sono DETTAGLIO itt
			        if(l_sToken.toLowerCase().startsWith("pc_itt_"))
			        {
			        	String l_sIttId = l_sToken.substring(7);
			        	
			        	String l_sIttLab = "";
			        	String l_sIttLabId = "";
			        	String l_sIttCertificate = "";
			        			        	
			        	l_sSqlQuery = m_oXMLSqlProperties.getProperty("select_itt_by_code");
			        	l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
			        	l_oPreparedStatement.setString(1, l_sIttId);
			        	l_oResultSet1 = l_oPreparedStatement.executeQuery();
			        	
			        	if(l_oResultSet1.next())
			        	{
			        		l_sIttLab = l_oResultSet1.getString("laboratory");
			        		l_sIttLabId = l_oResultSet1.getString("laboratory_id");
			        		l_sIttCertificate = l_oResultSet1.getString("certificate");
			        		
			        		// associo il laboratorio
			        		// - recupero item
		            l_sSqlQuery = m_oXMLSqlProperties.getProperty("select_items_by_barcode");
								l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
								l_oPreparedStatement.setString(1, l_sIttId);
								ResultSet l_oResultSet2 = l_oPreparedStatement.executeQuery();

								while (l_oResultSet2.next())
								{
									// associo l'itt all'item
									String l_sId = String.valueOf( l_oResultSet2.getLong("id")  );
									
									l_sSqlQuery = m_oXMLSqlProperties.getProperty("insert_item_x_itt");
									l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
									l_oPreparedStatement.setString(1, l_sId);
									l_oPreparedStatement.setString(2, l_sItemId);
									
									l_oPreparedStatement.execute();
								}
			        	}
			        	else if((l_oFalseItt.isEmpty() == false) && (l_oFalseItt.containsKey(l_sIttId)))
			        	{
			        		// formato: laboratorio|id laboratorio|certificato
			        		String l_sIttLabAndCertificate = (String) l_oFalseItt.get(l_sIttId);
			        		l_sIttLab = l_sIttLabAndCertificate.substring(0,  l_sIttLabAndCertificate.indexOf("|"));
			        		l_sIttLabId = l_sIttLabAndCertificate.substring(l_sIttLabAndCertificate.indexOf("|")+1, l_sIttLabAndCertificate.lastIndexOf("|"));
			        		l_sIttCertificate = l_sIttLabAndCertificate.substring(l_sIttLabAndCertificate.lastIndexOf("|")+1);
			        	}
			        	
			        	// prendo i valori degli attributi del pc da associare all'itt selezionato
			        	String l_sParamPcItt = l_oRowElement.getAttributeValue(l_sToken);
			        	
			        	StringTokenizer l_oStringTokenizerPC = new StringTokenizer(l_sParamPcItt,";");
			        	
			        	while (l_oStringTokenizerPC.hasMoreTokens())
			        	{
			        		String l_sPCToken = l_oStringTokenizerPC.nextToken();
			        		String l_sPCName = l_sPCToken.substring(0, l_sPCToken.indexOf("="));
			        		String l_sPCValue = l_sPCToken.substring(l_sPCToken.indexOf("=")+1);
			        		
			        		// recupero item
		            l_sSqlQuery = m_oXMLSqlProperties.getProperty("select_items_by_barcode");
								l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
								l_oPreparedStatement.setString(1, l_sItemId);
								l_oResultSet1 = l_oPreparedStatement.executeQuery();

								while (l_oResultSet1.next())
								{
									// associo la PERFORMANCE CLIMA all'item
									String l_sId = String.valueOf( l_oResultSet1.getLong("id")  );
									
									
									l_sSqlQuery = m_oXMLSqlProperties.getProperty("insert_item_x_performance");
									l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
									l_oPreparedStatement.setString(1, l_sPCName);
									l_oPreparedStatement.setString(2, l_sId);
									l_oPreparedStatement.setString(3, l_sPCValue);
									l_oPreparedStatement.setString(4, l_sIttCertificate);
									l_oPreparedStatement.setString(5, l_sIttLab);
									l_oPreparedStatement.setString(6, l_sIttLabId);
									l_oPreparedStatement.setString(7, l_sIttId);
									
									l_oPreparedStatement.execute();
								}
			        	}
			        }
			        else 
			        {
			        	String l_sPCName = l_sToken.substring(0, l_sToken.indexOf("="));
        				String l_sPCValue = l_sToken.substring(l_sToken.indexOf("=")+1);
        			
		  					// recupero item
		            l_sSqlQuery = m_oXMLSqlProperties.getProperty("select_items_by_barcode");
								l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
								l_oPreparedStatement.setString(1, l_sItemId);
								ResultSet l_oResultSet2 = l_oPreparedStatement.executeQuery();

								while (l_oResultSet2.next())
								{
									// associo la PERFORMANCE CLIMA all'item
									String l_sId = String.valueOf( l_oResultSet2.getLong("id")  );

									l_sSqlQuery = m_oXMLSqlProperties.getProperty("insert_item_x_performance");
									l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
									l_oPreparedStatement.setString(1, l_sPCName);
									l_oPreparedStatement.setString(2, l_sId);
									l_oPreparedStatement.setString(3, l_sPCValue);
									l_oPreparedStatement.setNull(4, java.sql.Types.VARCHAR );
									l_oPreparedStatement.setNull(5, java.sql.Types.VARCHAR );
									l_oPreparedStatement.setNull(6, java.sql.Types.VARCHAR );
									l_oPreparedStatement.setNull(7, java.sql.Types.VARCHAR );
									
									l_oPreparedStatement.execute();
								}
							}
		        	}
	        	}
				}
			}
			catch (Exception e)
			{
				l_sException = e.getMessage();
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (l_oPreparedStatement != null)
					{
						l_oPreparedStatement.close();
						l_oPreparedStatement = null;
					} // if
				} // try
				catch (Exception e)
				{
					if (m_oLogger != null)
					{
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					}
				} // catch

				try
				{
					if (l_oResultSet != null)
					{
						l_oResultSet.close();
					}

					l_oResultSet = null;
				} // try
				catch (Exception e)
				{
					if (m_oLogger != null)
					{
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					}
					else
					{
						e.printStackTrace();
					}
				}

				m_oDatabaseManager.closeConnection(l_oConnection);
			} // finally
		} // if

		return l_sException;

	} // PRIVATE String updateItemCE

	/**
	 * Inserimento di un elenco di categorie che definiscono l'exclude list per la quotatura automatica
	 * @param l_sList elenco di id categoria separati da ';'
	 * @param l_sPhaseTypologyId id della tipologia di fase
	 * @return messaggio di errore, stringa vuota se non ci sono errori
	 */
	private String InsertExcludeList(String l_sList, String l_sPhaseTypologyId)
	{
		String         l_sException = "";
		XMLUtilities   l_oUtil      = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
		Element        l_oTable     = null;

		try
		{
			StringTokenizer l_oStringTokenizer = new StringTokenizer(l_sList,";");
			while (l_oStringTokenizer.hasMoreTokens())
			{
				String l_sCategoryId = l_oStringTokenizer.nextToken();
				l_oTable = new Element("PHASE_TYPOLOGIES_X_COMPONENTS_CATEGORIES");

				l_oTable.setAttribute("phase_typology_id", l_sPhaseTypologyId);
				l_oTable.setAttribute("category_id", l_sCategoryId);

				l_oUtil.insertRow( l_oTable, "phase_typologies_x_components_categories");

			} // while

		}
		catch (Exception e)
		{
			l_sException = e.getMessage();
		}

		return l_sException;

	} // PRIVATE String InsertExcludeList

	/**
	 * Inserimento di nuovi gruppi utente con del database Nos2
	 * @param l_oRowElement
	 * @return messaggio di errore, stringa vuota se non ci sono errori
	 */
	private String InsertUserGroups(Element l_oRowElement)
	{
		String                l_sException                = "";
		String                l_sSqlQuery                 = "";
		PreparedStatement     l_oPreparedStatement        = null;
		ResultSet             l_oResultSet                = null;
		XMLUtilities          l_oUtil                     = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
		Connection 						l_oConnection 							= m_oDatabaseManager.getConnection();

		if (l_oConnection != null)
		{
			try
			{
				String l_sGroupId      = l_oRowElement.getAttributeValue("group_id");
				String l_sUserId       = l_oRowElement.getAttributeValue("user_id");
				String l_sAccessType   = l_oRowElement.getAttributeValue("access_type");
				String l_sTable        = "USERS_X_GROUPS";

				// elimino tutti i vecchi gruppi
				if (l_sUserId.equalsIgnoreCase("tutti"))
				{
					l_sSqlQuery          = m_oXMLSqlProperties.getProperty("delete_user_x_group_all");
					l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
					l_oPreparedStatement.setString(1, l_sGroupId);
					l_oPreparedStatement.execute();
                    // access type 1 skips the access type update
                    if( !l_sAccessType.equals("1"))
                    {
                        // vedo se devo modificare la stazione stale oppure la postazione gate
                        l_sSqlQuery          = m_oXMLSqlProperties.getProperty("select_workstation");
                        l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
                        l_oPreparedStatement.setString(1, l_sGroupId);
                        l_oResultSet         = l_oPreparedStatement.executeQuery();
                        if(l_oResultSet.next())
                        {
                            l_sSqlQuery          = m_oXMLSqlProperties.getProperty("update_workstation_access_type");
                            l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
                            l_oPreparedStatement.setString(1, l_sAccessType);
                            l_oPreparedStatement.setString(2, l_sGroupId);
                            l_oPreparedStatement.execute();
                        }
                        else
                        {
                            l_sSqlQuery          = m_oXMLSqlProperties.getProperty("update_gate_access_type");
                            l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
                            l_oPreparedStatement.setString(1, l_sAccessType);
                            l_oPreparedStatement.setString(2, l_sGroupId);
                            l_oPreparedStatement.execute();
                        }
                    }
				}
				else
				{
					String l_sInsertResult = l_oUtil.insertRow( l_oRowElement, l_sTable);

					if (!l_sInsertResult.equalsIgnoreCase("OK"))
					{
						l_sException = l_sInsertResult;
					}
				}
			}
			catch (Exception e)
			{
				l_sException = e.getMessage();
			}
			finally
			{
				try
				{
					if (l_oPreparedStatement != null)
					{
						l_oPreparedStatement.close();
					}
					l_oPreparedStatement = null;
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
					{
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					}
					else
					{
						e.printStackTrace();
					}
				}

				try
				{
					if (l_oResultSet != null)
					{
						l_oResultSet.close();
					}
					l_oResultSet = null;
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
					{
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					}
					else
					{
						e.printStackTrace();
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection(l_oConnection);
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
					{
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					}
					else
					{
						e.printStackTrace();
					}
				}
			}
		}
		// ritorno
		return l_sException;
	} // PRIVATE String InsertUserGroups
}
