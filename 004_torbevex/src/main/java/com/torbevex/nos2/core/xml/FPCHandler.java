/*
 * Loads one FPC definition from an XML element into the database, using SQL looked up by key in
 * XMLQueryProperties. insertFPC first checks whether the FPC row exists. If it does, it runs the
 * delete queries for its checks and phase links; if not, it inserts the row. It then walks the
 * phase, check, nc and ncs children in document order, passing each generated id down to the next
 * level. The connection comes from DatabaseManager and is always handed back in the finally block.
 * The caller gets null on success or an ERROR element describing the failure.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Stateless apart from the collaborators set in the constructor, so one instance can serve
 * repeated imports.
 */
public class FPCHandler
{
	private Logger						m_oLogger;
	private DatabaseManager				m_oDatabaseManager;
	/**
	 * Supplies every SQL text by key; each statement below depends on the parameter order of the
	 * matching property.
	 */
	private XMLQueryProperties			m_oXMLSqlProperties;

	public FPCHandler(Logger oLogger, DatabaseManager oDatabaseManager, XMLQueryProperties oSqlProperties)
	{
		// Wraps the given logger in a new child logger named for this class, so m_oLogger is set
		// even when a parent is passed as null.
		m_oLogger = new Logger("FPCHandler", oLogger);
		m_oDatabaseManager = oDatabaseManager;
		m_oXMLSqlProperties = oSqlProperties;
	}
	
	/**
	 * Returns null when every statement succeeded, otherwise an ERROR element carrying the
	 * message. Statements run one after another on the same connection, so rows written before a
	 * failure are not undone here.
	 */
	public Element insertFPC(Element sRowElement, String sTableName) 
	{
		Element oErrorElement = null;
		
		String sSqlQuery = "";
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;

		if ((oConnection = m_oDatabaseManager.getConnection()) != null)
		{
			try 
			{
				// Estraggo lang e creo il Bundle
				String sLang = sRowElement.getAttributeValue("lang");
				// The bundle is used only for the default solution texts AC01, AC02 and
				// no_solution written when an nc has no ncs children.
				Nos2Bundle oBundle = new Nos2Bundle(sLang, "neuralRB");
				
				if (m_oLogger != null)
					m_oLogger.LogDebug("Start inserting FPC...");
				
				String sFpcId = sRowElement.getAttributeValue("name");
				String sFpcDescription = sRowElement.getAttributeValue("desc");
				
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_fpc");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sFpcId);
				ResultSet oResultSet = oPreparedStatement.executeQuery();
				// Only the presence of a row matters; closing the statement also closes this
				// result set under JDBC rules.
				boolean bFpcExists = oResultSet.next();
				oPreparedStatement.close();
				// An existing FPC keeps its row and its stored description; only its checks and
				// phase links are cleared, so the children below are rebuilt from the XML.
				if (bFpcExists)
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty("delete_fpc_checks");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sFpcId);
					oPreparedStatement.execute();
					oPreparedStatement.close();
					
					sSqlQuery = m_oXMLSqlProperties.getProperty("delete_fpc_x_phases");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sFpcId);
					oPreparedStatement.execute();
					oPreparedStatement.close();
				}
				else
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty("insert_fpc");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sFpcId);
					oPreparedStatement.setString(2, sFpcDescription);
					oPreparedStatement.execute();
					oPreparedStatement.close();
				}
				
				if(m_oLogger != null)
					m_oLogger.LogDebug("FPC "+sFpcId+" correctly inserted");
				
				List oPhasesList = sRowElement.getChildren( "phase" );
				
				if((oPhasesList != null) && (oPhasesList.size() != 0) )
				{
					Iterator oPhasesListIterator = oPhasesList.iterator();
				
					while( oPhasesListIterator.hasNext() )
					{
						Element oPhaseElement = (Element) oPhasesListIterator.next();						
						String sPhaseId = oPhaseElement.getAttributeValue("name");
						
						// This phase is never linked to the FPC. Instead the checks keyed "im" are
						// deleted, yet its checks below are still inserted under the phase id
						// incoming_materials.
						if(sPhaseId.equalsIgnoreCase("incoming_materials"))
						{
							// Elimino i controlli in entrata
							sSqlQuery = m_oXMLSqlProperties.getProperty("delete_checks");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, "im");
							oPreparedStatement.execute();							
							oPreparedStatement.close();
						}
						else
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty("insert_fpc_x_phase");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sFpcId);
							oPreparedStatement.setString(2, sPhaseId);
							// A missing or non-numeric index makes parseInt throw, which aborts
							// the whole import through the catch block.
							oPreparedStatement.setInt(3, Integer.parseInt(oPhaseElement.getAttributeValue("index")));
							oPreparedStatement.execute();
							oPreparedStatement.close();
							
							if(m_oLogger != null)
								m_oLogger.LogDebug("fpc: inserita fase "+sPhaseId);
						}
						
						List oChecklist = oPhaseElement.getChildren( "check" );
						
						if((oChecklist != null) && (oChecklist.size() != 0) )
						{
							Iterator oCheckIterator = oChecklist.iterator();
						
							while( oCheckIterator.hasNext() )
							{
								Element oCheckElement = (Element) oCheckIterator.next();								
								
								int iCheckIndex = Integer.parseInt( oCheckElement.getAttributeValue( "index" ) );
								// The check name is built from the phase id and the index
								// attribute, e.g. phase p1 with index 3 gives p1_check3.
								String sCheckName = sPhaseId+"_check"+iCheckIndex;								
								String sCheckDescription = oCheckElement.getAttributeValue("name");
								
								sSqlQuery = m_oXMLSqlProperties.getProperty("insert_check");
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1, sCheckName);
								oPreparedStatement.setString(2, sPhaseId);
								oPreparedStatement.setString(3, sFpcId);
								oPreparedStatement.setString(4, sCheckDescription);
								oPreparedStatement.setInt(5, iCheckIndex);
								// The insert is run as a query so that it returns the new row's id
								// column. If no row comes back, lCheckId stays 0 and the nc rows
								// below are tied to 0.
								ResultSet oKeyResultSet = oPreparedStatement.executeQuery();
								long lCheckId = 0;
								if (oKeyResultSet.next()) 
								{
								    lCheckId = oKeyResultSet.getLong("id");
								}
								oKeyResultSet.close();
								oPreparedStatement.close();
																
								if(m_oLogger != null)
									m_oLogger.LogDebug("fpc: inserito controllo "+sCheckName+" per la fase "+sPhaseId);
								
								List oNCList = oCheckElement.getChildren( "nc" );
								
								if( (oNCList != null) && (oNCList.size() != 0) )
								{
									Iterator oNCIterator = oNCList.iterator();

									// NC numbering follows document order and starts at 1, not any
									// attribute, e.g. the second nc of p1_check3 becomes
									// p1_check3_nc2.
									int iNCIndex = 1;
									while( oNCIterator.hasNext() )
									{
										Element oNC = (Element) oNCIterator.next();
										String sNCName = sCheckName+"_nc"+iNCIndex;
										
										sSqlQuery = m_oXMLSqlProperties.getProperty("insert_nc");
										oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
										oPreparedStatement.setString(1, sNCName);
										oPreparedStatement.setLong(2, lCheckId);
										oPreparedStatement.setString(3, oNC.getAttributeValue("name"));
										oKeyResultSet = oPreparedStatement.executeQuery();
										long lNCId = 0;
										if (oKeyResultSet.next()) 
										{
											lNCId = oKeyResultSet.getLong("id");
										}
										oKeyResultSet.close();
										oPreparedStatement.close();
										
										if(m_oLogger != null)
											m_oLogger.LogDebug("fpc: inserita non conformità "+sNCName+" per il controllo "+sCheckName);

										List oNCSolutionsList = oNC.getChildren( "ncs" );
										
										if( (oNCSolutionsList != null) && (oNCSolutionsList.size() != 0) )
										{
											Iterator oSolutionsIterator = oNCSolutionsList.iterator();
											
											// The position of each solution is its order among the
											// ncs siblings, starting at 1.
											int iNum = 1;
											while( oSolutionsIterator.hasNext() )
											{
												Element oSolution = (Element) oSolutionsIterator.next();
												
												String sSolutionName = oSolution.getAttributeValue("name");
												String sSolutionDescription = oSolution.getAttributeValue("desc");
												
												sSqlQuery = m_oXMLSqlProperties.getProperty("insert_non_conformity_solution");
												oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
												oPreparedStatement.setString(1, sSolutionName);
												oPreparedStatement.setString(2, sSolutionDescription);
												oPreparedStatement.setLong(3, lNCId);
												oPreparedStatement.setInt(4, iNum);
												oPreparedStatement.execute();												
												
												oPreparedStatement.close();
												iNum++;
											}
										}
										else
										{
											// Without explicit solutions, defaults are written at
											// fixed positions. Position 1 (AC01) is skipped for
											// incoming_materials, while AC02 at position 2 and
											// no_solution at position 3 are written for every
											// phase.
											if(!sPhaseId.equalsIgnoreCase("incoming_materials"))
											{
												String sSolutionRBDesc = oBundle.get("AC01");
												
												sSqlQuery = m_oXMLSqlProperties.getProperty("insert_non_conformity_solution");
												oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
												oPreparedStatement.setString(1, sSolutionRBDesc);
												oPreparedStatement.setString(2, sSolutionRBDesc);
												oPreparedStatement.setLong(3, lNCId);
												oPreparedStatement.setInt(4, 1);
												oPreparedStatement.execute();
												oPreparedStatement.close();																			
											}

											String sSolutionRBDesc = oBundle.get("AC02");
											
											sSqlQuery = m_oXMLSqlProperties.getProperty("insert_non_conformity_solution");
											oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
											oPreparedStatement.setString(1, sSolutionRBDesc);
											oPreparedStatement.setString(2, sSolutionRBDesc);
											oPreparedStatement.setLong(3, lNCId);
											oPreparedStatement.setInt(4, 2);
											oPreparedStatement.execute();
											oPreparedStatement.close();
													
											
											sSolutionRBDesc = oBundle.get("no_solution");
											
											// A separate query is used because the no_solution row
											// takes a fifth parameter, set to 1, that the other
											// solution rows lack.
											sSqlQuery = m_oXMLSqlProperties.getProperty("insert_non_conformity_solution_blocking");
											oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
											oPreparedStatement.setString(1, sSolutionRBDesc);
											oPreparedStatement.setString(2, sSolutionRBDesc);
											oPreparedStatement.setLong(3, lNCId);
											oPreparedStatement.setInt(4, 3);
											oPreparedStatement.setInt(5, 1);
											oPreparedStatement.execute();
											oPreparedStatement.close();									
										}
										// Incremented only after the whole nc, including its
										// solutions, has been written, so names stay sequential.
										iNCIndex++;
									}										
								}								
							}								
					}
				}
			}
			}
			catch (Exception e)
			{
				// When the exception has no message, the fixed text NullPointerException is
				// stored, whatever the actual exception type was.
				oErrorElement = new Element("ERROR");
				if (e.getMessage() != null)
					oErrorElement.setAttribute("error", e.getMessage());
				else
					oErrorElement.setAttribute("error", "NullPointerException");

				if (m_oLogger != null)
					m_oLogger.LogThrown("Error: ", e);
				else
					e.printStackTrace();
			}
			finally
			{
				try
				{
					// Statements are already closed inline; this catches the one still open when
					// an exception cut the sequence short, since a second close on a JDBC
					// statement is a no-op.
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					
					oPreparedStatement = null;
				}
				catch (Exception ex)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", ex);
					else
						ex.printStackTrace();
				}
				
				try
				{
					// Runs whether the import succeeded or failed, so the connection is always
					// returned to the manager.
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception ex)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ", ex);
					else
						ex.printStackTrace();
				}
			}
		}
		else
		{
			// Reached when the manager hands back no connection; nothing is read from the element
			// in this case.
			oErrorElement = new Element("ERROR");
			oErrorElement.setAttribute("error", "No database connection available");
		}
		
		return oErrorElement;
	}
}
