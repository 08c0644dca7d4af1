package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class WebRequest
{
	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;

	/**
	 * CONTA GLI EVENTI DI UNA FASE PER UN COMMESSA SPECIFICA
	 * per le commesse cliente
	 *
	 * @param sJobId
	 * @param sPhaseTypologyId
	 * @param sOperationNumber
	 * @return
	 */
	private int getJobPhaseTypologyOperationsDoneCO(String sJobId, String sPhaseTypologyId, String sOperationNumber)
	{
		int iOperationsDone = 0;
		String sSqlQuery = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		if ((oConnection = m_oDatabaseManager.getConnection()) != null)
		{
			try
			{
				//recupero il tipo di conteggio della tipologia di fase. Fare attenzione ai valori delle query usati qui
				String sTimeCategoryId = "";
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_category");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sPhaseTypologyId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next())
				{
					sTimeCategoryId = oResultSet.getString(1);
				}

				if (sTimeCategoryId.equalsIgnoreCase("id_matriculation"))
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty("select_matriculation_done_co");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sJobId);
					oResultSet = oPreparedStatement.executeQuery();
					while (oResultSet.next())
					{
						iOperationsDone = oResultSet.getInt(1);
					}
				}
				else
				{
					if (sOperationNumber.equalsIgnoreCase("1"))
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_1_co");
					}
					else if (sOperationNumber.equalsIgnoreCase("subphases"))
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_subphases_co");
					}
					else
					{
						//controllo se siamo nel caso delle subphases finali
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_final_subphases");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sPhaseTypologyId);
						oPreparedStatement.setString(2, sJobId);
						oResultSet = oPreparedStatement.executeQuery();
						if (oResultSet.next())
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_final_co");
						}
						else
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_subphases_co");
						}
					}
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sPhaseTypologyId);
					oPreparedStatement.setString(2, sJobId);

					oPreparedStatement.setString(3, sPhaseTypologyId);
					oPreparedStatement.setString(4, sJobId);

					oResultSet = oPreparedStatement.executeQuery();
					while (oResultSet.next())
					{
						iOperationsDone = oResultSet.getInt(1);
					}
				}

			}
			catch (Exception e)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error in getJobPhaseTypologyOperationsDoneCO ", e);
				else
					e.printStackTrace();
			}
			finally
			{
				try
				{
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					else
						e.printStackTrace();
				}
				try
				{
					if (oResultSet != null)
						oResultSet.close();
					oResultSet = null;
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					else
						e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					else
						e.printStackTrace();
				}
			}
		}
		return iOperationsDone;
	}

	/**
	 * Chiude una tipologia di fase di una commessa inserendo i device message delle sue sottofasi
	 *
	 * @param oRowElement
	 * @return
	 */
	private int closePhaseTypology(Element oRowElement)
	{
		int iResult = 0;
		String sSqlQuery = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		if ((oConnection = m_oDatabaseManager.getConnection()) != null)
		{
			try
			{
				String sUserId = oRowElement.getAttributeValue("user_id");
				String sPhaseTypologyId = oRowElement.getAttributeValue("typology_id");
				String sJobId = oRowElement.getAttributeValue("job_id");
				boolean isCustomerOrder = oRowElement.getAttributeValue("is_customer_order").equals("1");
				int iOperations = Integer.valueOf(oRowElement.getAttributeValue("operations"));//lavorazioni fatte
				int iExtimatedOperations = Integer.valueOf(oRowElement.getAttributeValue("extimated_operations"));//lavorazioni totali
				int iRemainingOperations = iExtimatedOperations - iOperations;
				if (iRemainingOperations < 0)
					iRemainingOperations = 0;

				String sDeviceId = "";
				String sDeviceType = "";
				//recupero iButton e tipo
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_user_ibutton");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);
				oResultSet = oPreparedStatement.executeQuery();
				while (oResultSet.next())
				{
					sDeviceId = oResultSet.getString("id");
					sDeviceType = oResultSet.getString("type");
				}

				//registro le fasi della commessa
				Hashtable oJobPhases = getFPCPhases(sJobId);

				String sOperationsNumberId = null;
				String sPhaseId = null;
				int isCloseWhenStart = 0;
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_tipologia_fase_data");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sPhaseTypologyId);
				oResultSet = oPreparedStatement.executeQuery();

				while (oResultSet.next())
				{
					sOperationsNumberId = oResultSet.getString("operations_number_id");
					sPhaseId = oResultSet.getString("phase_id");
					isCloseWhenStart = oResultSet.getInt("close_when_start");
				}

				if (sOperationsNumberId != null)
				{
					if (!sOperationsNumberId.equalsIgnoreCase("?"))
					{
						//gestione corretta del numero di operations da chiudere
						int iOperationsPerEvent = 1;
						if (sOperationsNumberId.equalsIgnoreCase("1") || sOperationsNumberId.equalsIgnoreCase("subphases") || sOperationsNumberId.equalsIgnoreCase("final_subphases"))
							iOperationsPerEvent = 1;
						else
							iOperationsPerEvent = iRemainingOperations;

						//recupero il barcode
						String sBarcode = "";
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_barcode");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sJobId);
						oResultSet = oPreparedStatement.executeQuery();
						while (oResultSet.next())
						{
							sBarcode = oResultSet.getString("barcode");
						}

						// recupero le sottofasi della tipologia di fase
						List oSubPhases = new ArrayList();
						if (sOperationsNumberId.equalsIgnoreCase("1") || sOperationsNumberId.equalsIgnoreCase("subphases"))
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_subphases");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sPhaseTypologyId);
							oResultSet = oPreparedStatement.executeQuery();
							while (oResultSet.next())
							{
								String sPhase = oResultSet.getString("id");
								oSubPhases.add(sPhase);
							}
						}
						else
						{
							String sPhase = null;
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_final_subphases");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sPhaseTypologyId);
							oPreparedStatement.setString(2, sJobId);
							oResultSet = oPreparedStatement.executeQuery();
							while (oResultSet.next())
							{
								sPhase = oResultSet.getString("id");
								oSubPhases.add(sPhase);
							}
							if (sPhase == null)
							{
								sSqlQuery = m_oXMLSqlProperties.getProperty("get_subphases");
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1, sPhaseTypologyId);
								oResultSet = oPreparedStatement.executeQuery();
								if (oResultSet.next())
								{
									sPhase = oResultSet.getString("id");
									oSubPhases.add(sPhase);
								}
							}
						}

						//ho trovato tutte le sottofasi. Le scorro tutte
						int iPhaseCount = 0;
						for (Iterator oPhaseIter = oSubPhases.iterator(); oPhaseIter.hasNext();)
						{
							String sPhase = (String)oPhaseIter.next();
							if (oJobPhases.get(sPhase) != null)
							{
								ResultSet oMachines = null;
								String sWorkstationId = null;
								try
								{
									//recupero il centro di lavoro di questa fase
									sSqlQuery = m_oXMLSqlProperties.getProperty("get_machine_by_phase");
									oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
									oPreparedStatement.setString(1, sPhase);
									oPreparedStatement.setString(2, sPhase);
									oMachines = oPreparedStatement.executeQuery();
									while (oMachines.next())
									{
										sWorkstationId = oMachines.getString("id");
									}
								}
								catch (Exception e)
								{
									if (m_oLogger != null)
										m_oLogger.LogThrown("Error: ", e);
									else
										e.printStackTrace();
								}
								finally
								{
									try
									{
										if (oMachines != null)
											oMachines.close();
										oMachines = null;
									}
									catch (Exception e)
									{
										if (m_oLogger != null)
											m_oLogger.LogThrown("Error during oMachines.close ", e);
										else
											e.printStackTrace();
									}
								}
								if (sWorkstationId != null) {
                                    //se abbiamo il centro di lavoro, inseriamo un device message per questa fase
                                    GregorianCalendar cal = new GregorianCalendar();
                                    long lTimestamp = cal.getTimeInMillis();

                                    String sMessage = "{MACHINE_ID=" + sWorkstationId + ",USER=" + sDeviceId + ",USER_TYPE=" + sDeviceType + ",PHASE_ID=" + sPhase + ",WORKING=" + 10000 + ",BARCODE=" + sBarcode + ",JOB_NAME="
                                            + sBarcode + ",OPERATIONS=" + iOperationsPerEvent + ",TIME=" + lTimestamp + ",TYPE=TIME_MSG" + ",SMART=" + 1 + ",QUEUE=PRODUCTION_EVENT,MESSAGEID=0,INSERT_TYPE=MANUAL}";
                                    sSqlQuery = m_oXMLSqlProperties.getProperty("insert_device_message");
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    oPreparedStatement.setLong(1, lTimestamp);
                                    oPreparedStatement.setString(2, sMessage);
                                    oPreparedStatement.setLong(3, 1);
                                    oPreparedStatement.execute();
                                    if (m_oLogger != null) {
                                        m_oLogger.LogDebug("NEW DEVICE MESSAGE INSERTED = " + sMessage);
                                    }

                                    //sommo le quantità fatte
                                    iPhaseCount = iPhaseCount + iOperationsPerEvent;
                                    if (iPhaseCount == iRemainingOperations) {
                                        iResult = 1;
                                        break;
                                    }
                                }
                                else
                                {
									//altrimenti stampiamo nel log
									if (m_oLogger != null)
										m_oLogger.LogDebug("nessuna macchina per la fase " + sPhase);
								}
							}
						}
					}
					else
					{
						//caso speciale: chiudo la tipologia di fase indicata da phase_id
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_tipologia_fase_data");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sPhaseId);
						oResultSet = oPreparedStatement.executeQuery();
						while (oResultSet.next())
						{
							int iOperationsTodo = 0;
							int iOperationsDone = 0;

							String sOperationsNumberId2 = oResultSet.getString("operations_number_id");

							if (isCloseWhenStart == 2)
							{
								iOperationsTodo = 1;
							}
							else
							{
								//calcolo le operations da fare
								iOperationsTodo = getJobPhaseTypologyOperationsTodo(sJobId, sPhaseId, sOperationsNumberId2, isCustomerOrder);

								//calcola le operations fatte
								iOperationsDone = getJobPhaseTypologyOperationsDone(sJobId, sPhaseId, sOperationsNumberId2);
							}

							Element oQueryElement = new Element("JOBS_X_PHASES");
							oQueryElement.setAttribute("job_id", sJobId);
							oQueryElement.setAttribute("typology_id", sPhaseId);
							oQueryElement.setAttribute("operations", String.valueOf(iOperationsDone));
							oQueryElement.setAttribute("extimated_operations", String.valueOf(iOperationsTodo));
							oQueryElement.setAttribute("user_id", sUserId);
							oQueryElement.setAttribute("is_customer_order", isCustomerOrder ? "1" : "0");

							iResult = closePhaseTypology(oQueryElement);
						}
					}
				}
			}
			catch (Exception e)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error in closePhaseTypology ", e);
				else
					e.printStackTrace();
			}
			finally
			{
				try
				{
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					else
						e.printStackTrace();
				}
				try
				{
					if (oResultSet != null)
						oResultSet.close();
					oResultSet = null;
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					else
						e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					else
						e.printStackTrace();
				}
			}
		}
		return iResult;
	}

}
