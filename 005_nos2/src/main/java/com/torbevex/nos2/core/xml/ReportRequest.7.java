package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

public class ReportRequest extends Thread
{
	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;
	private NOS2Configuration m_oNOS2Configuration;

	private List getModelsTimes( String sParam1, String sParam2, String sModel, String sParamFpc, boolean isForNeurax )
	{
		ResultSet oResultSet = null;
		ResultSet oResultSet1 = null;
		ResultSet oResultSet2 = null;
		ResultSet oResultSet3 = null;

		PreparedStatement oPreparedStatement = null;
		Connection oConnection = null;

		Map oModelsTable = new HashMap();
		List oModelsList = new ArrayList();
		List oNeuraxModelsList = new ArrayList();

		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				Date oDateFrom = null, oDateTo = null;

				SimpleDateFormat DateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );

				if ( sParam1.equals( "" ) || sParam1.equalsIgnoreCase( "null" ) )
				{
					int iNumMonths = m_oNOS2Configuration.getNumMonthsParam();

					Calendar oTodayCalendar = Calendar.getInstance();
					oDateTo = new Date( oTodayCalendar.getTimeInMillis() );

					oTodayCalendar.set( Calendar.MONTH, oTodayCalendar.get( Calendar.MONTH ) - iNumMonths );
					oDateFrom = new Date( oTodayCalendar.getTimeInMillis() );

					sParam1 = DateFormatter.format( oDateFrom );
					sParam2 = DateFormatter.format( oDateTo );
				}
				else
				{
					try
					{
						oDateFrom = new Date( DateFormatter.parse( sParam1 ).getTime() );
					}
					catch ( Exception ex )
					{
					}

					if ( oDateFrom != null )
					{
						try
						{
							oDateTo = new Date( DateFormatter.parse( sParam2 ).getTime() );
						}
						catch ( Exception ex )
						{
							oDateTo = oDateFrom;
						}
					}
				}

				if ( oDateFrom != null && oDateTo != null )
				{
					// SQL para obtener todos los trabajos cerrados.
					oPreparedStatement = oConnection.prepareStatement( ( sModel != null ? m_oXMLSqlProperties.getProperty( "select_closed_jobs_by_model" ) : m_oXMLSqlProperties.getProperty( "select_closed_jobs" ) ) );

					oPreparedStatement.setDate( 1, oDateFrom );
					oPreparedStatement.setDate( 2, oDateTo );
					if ( sModel != null )
						oPreparedStatement.setString( 3, sModel );

					// Recorremos todos los trabajos cerrados.
					oResultSet = oPreparedStatement.executeQuery();

					Element oPhaseElement = null;

					double dModelJobPhaseTime = 0.0;
					int iModelJobPhaseCounter = 0;

					while ( oResultSet.next() )
					{
						// Obtenemos el identificador del trabajo.
						String sJobId = oResultSet.getString( "id" );

						m_oLogger.LogInfo( ":::::: " + sJobId );

						// Obtenemos todos los articulos pertenecientes a cada trabajo.
						oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_job_items_fpc" ) );

						oPreparedStatement.setString( 1, sJobId );
						oResultSet1 = oPreparedStatement.executeQuery();

						while ( oResultSet1.next() )
						{
							String sFpc = oResultSet1.getString( "fpc_id" );

							// Hacemos el control de si este FPC está incluido en el parámetro FPC pasado
							// o si el FPC del trabajo es un FPC válido ( o no ).
							if ( ( sParamFpc != null && sParamFpc.equalsIgnoreCase( sFpc ) ) || sParamFpc == null || ( sParamFpc.equalsIgnoreCase( "_DW" ) && sFpc.equalsIgnoreCase( "default" ) ) || ( sParamFpc.equalsIgnoreCase( "default" ) && sFpc.equalsIgnoreCase( "_DW" ) ) )
							{
								// Obtenemos las fases de este FPC con su descripción.
								oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_x_phase_4" ) );

								oPreparedStatement.setString( 1, sFpc );

								oResultSet2 = oPreparedStatement.executeQuery();

								String model_id;

								while ( oResultSet2.next() )
								{
									String sPhaseId = oResultSet2.getString( "phase_id" );
									String sPhaseDescription = oResultSet2.getString( "phase_description" );
									String sFpcDescription = oResultSet2.getString( "fpc_description" );
									String sTimeCategoryId = oResultSet2.getString( "time_category_id" );

									int iFpcIndex = oResultSet2.getInt( "fpc_index" );
									int iPhaseNumber = oResultSet2.getInt( "phase_number" );

									int iLevelNum = oResultSet2.getInt( "level" );

									// Creamos un elemento que luego se copiará para cada modelo.
									oPhaseElement = new Element( "PHASE" );

									oPhaseElement.setAttribute( "id", sPhaseId );

									oPhaseElement.setAttribute( "fpc_id", sFpc );
									oPhaseElement.setAttribute( "fpc_description", sFpcDescription );
									oPhaseElement.setAttribute( "fpc_index", String.valueOf( iFpcIndex ) );

									oPhaseElement.setAttribute( "phase_number", String.valueOf( iPhaseNumber ) );
									oPhaseElement.setAttribute( "description", sPhaseDescription );

									oPhaseElement.setAttribute( "time_category", sTimeCategoryId );

									if ( iLevelNum > 1 )
									{
										oPreparedStatement = ( sModel != null ? oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_phase_model_time_by_model" ) ) : oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_phase_model_time" ) ) );

										oPreparedStatement.setString( 1, sPhaseId );
										oPreparedStatement.setString( 2, sJobId );
										if ( sModel != null )
											oPreparedStatement.setString( 3, sModel );

										oResultSet3 = oPreparedStatement.executeQuery();

										while ( oResultSet3.next() )
										{
											dModelJobPhaseTime = Double.valueOf( oResultSet3.getString( "time" ) ).doubleValue();
											iModelJobPhaseCounter = oResultSet3.getInt( "num_items" );

											model_id = oResultSet3.getString( "model_id" );

											if ( oModelsTable.containsKey( model_id ) )
											{
												Map oPhasesMap = (Map) oModelsTable.get( model_id );

												if ( oPhasesMap.containsKey( sPhaseId ) )
												{
													// El modelo ya ha sido añadido, actualizamos sus datos.
													Element oModelPhaseElement = (Element) oPhasesMap.get( sPhaseId );

													double dModelTime = Double.parseDouble( oModelPhaseElement.getAttributeValue( "time" ) );
													dModelTime += dModelJobPhaseTime;

													int iModelCount = Integer.parseInt( oModelPhaseElement.getAttributeValue( "counter" ) );
													iModelCount += iModelJobPhaseCounter;

													oModelPhaseElement.setAttribute( "time", String.valueOf( dModelTime ) );
													oModelPhaseElement.setAttribute( "counter", String.valueOf( iModelCount ) );

													oPhasesMap.put( sPhaseId, oModelPhaseElement );
													oModelsTable.put( model_id, oPhasesMap );
												}
												else
												{
													Element oModelPhaseElement = (Element) oPhaseElement.clone();

													oModelPhaseElement.setAttribute( "time", String.valueOf( dModelJobPhaseTime ) );
													oModelPhaseElement.setAttribute( "counter", String.valueOf( iModelJobPhaseCounter ) );

													oPhasesMap.put( sPhaseId, oModelPhaseElement );

													oModelsTable.put( model_id, oPhasesMap );
												}
											}
											else
											{
												Element oModelPhaseElement = (Element) oPhaseElement.clone();

												oModelPhaseElement.setAttribute( "time", String.valueOf( dModelJobPhaseTime ) );
												oModelPhaseElement.setAttribute( "counter", String.valueOf( iModelJobPhaseCounter ) );

												Map oPhasesMap = new HashMap();

												oPhasesMap.put( sPhaseId, oModelPhaseElement );

												oModelsTable.put( model_id, oPhasesMap );
											}
										}
									}
									else
									{
										oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_job_phase_time" ) );

										oPreparedStatement.setString( 1, sJobId );
										oPreparedStatement.setString( 2, sPhaseId );

										oResultSet3 = oPreparedStatement.executeQuery();

										// Calculamos el tiempo empleado en la fase "sPhaseId" para el trabajo "sJobId".
										if ( oResultSet3.next() )
										{
											long lTotalPhaseTime = oResultSet3.getLong( "time" );

											if ( lTotalPhaseTime != 0 )
											{
												// Obtenemos las operaciones de la fase para este trabajo.
												Element oTimePhaseElement = getJobPhaseOperationsTodo2( sJobId, oResultSet2, sModel );

												int iJobObjectsNum = Integer.valueOf( oTimePhaseElement.getChildText( "TOT_OPERATIONS" ) ).intValue();

												if ( iJobObjectsNum != 0 && lTotalPhaseTime != 0 )
												{
													List oItemElements = oTimePhaseElement.getChildren( "ITEM" );

													if ( oItemElements != null && !oItemElements.isEmpty() )
													{
														for ( Iterator oItemsIterator = oItemElements.iterator(); oItemsIterator.hasNext(); )
														{
															// Obtenemos el elemento "ITEM" correspondiente.
															Element oItemElement = (Element) oItemsIterator.next();

															int iItemObjectsNum = Integer.valueOf( oItemElement.getAttributeValue( "num_objects" ) ).intValue();

															// El tiempo de la fase se reparte según la parte de objetos del articulo.
															double dItemPerc = ( (double) iItemObjectsNum / (double) iJobObjectsNum );
															double dItemPhaseTime = ( (double) lTotalPhaseTime * dItemPerc );

															// Obtenemos el identificador del modelo.
															model_id = oItemElement.getAttributeValue( "model_id" );

															if ( !model_id.equals( "" ) && dItemPhaseTime != 0.0 )
															{
																if ( oModelsTable.containsKey( model_id ) )
																{
																	Map oPhasesMap = (Map) oModelsTable.get( model_id );

																	if ( oPhasesMap.containsKey( sPhaseId ) )
																	{
																		// El modelo ya ha sido añadido, actualizamos sus datos.
																		Element oModelPhaseElement = (Element) oPhasesMap.get( sPhaseId );

																		double dItemTime = Double.parseDouble( oModelPhaseElement.getAttributeValue( "time" ) );
																		dItemTime += dItemPhaseTime;

																		int iItemCount = Integer.parseInt( oModelPhaseElement.getAttributeValue( "counter" ) );
																		iItemCount++;

																		oModelPhaseElement.setAttribute( "time", String.valueOf( dItemTime ) );
																		oModelPhaseElement.setAttribute( "counter", String.valueOf( iItemCount ) );

																		oPhasesMap.put( sPhaseId, oModelPhaseElement );
																		oModelsTable.put( model_id, oPhasesMap );
																	}
																	else
																	{
																		// El modelo aún no ha sido añadido, lo creamos y añadimos los datos.
																		Element oModelPhaseElement = (Element) oPhaseElement.clone();

																		oModelPhaseElement.setAttribute( "time", String.valueOf( dItemPhaseTime ) );
																		oModelPhaseElement.setAttribute( "counter", "1" );

																		oPhasesMap.put( sPhaseId, oModelPhaseElement );
																		oModelsTable.put( model_id, oPhasesMap );
																	}
																}
																else
																{
																	// El modelo aún no ha sido añadido, lo creamos y añadimos los datos.
																	Element oModelPhaseElement = (Element) oPhaseElement.clone();

																	oModelPhaseElement.setAttribute( "time", String.valueOf( dItemPhaseTime ) );
																	oModelPhaseElement.setAttribute( "counter", "1" );

																	Map oPhasesMap = new HashMap();

																	oPhasesMap.put( sPhaseId, oModelPhaseElement );

																	oModelsTable.put( model_id, oPhasesMap );
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}

					// Una vez terminado, construimos las filas del resultado.
					if ( !oModelsTable.isEmpty() )
					{
						for( Iterator oModelsIterator = oModelsTable.keySet().iterator(); oModelsIterator.hasNext(); )
						{
							String model_id = (String) oModelsIterator.next();

							if ( model_id != null && ! model_id.equals( "" ) )
							{
								Map oCategoryMap = new HashMap();

								Map oPhaseMap = (Map) oModelsTable.get( model_id );

								if ( !oPhaseMap.isEmpty() )
								{
									for ( Iterator oPhaseIterator = oPhaseMap.keySet().iterator(); oPhaseIterator.hasNext(); )
									{
										Element oModelElement = new Element( "ROW" );

										oModelElement.addContent( ( new Element( "MODEL_ID" ) ).setText( model_id ) );

										oModelElement.addContent( ( new Element( "PARAM_1" ) ) .setText( sParam1 ) );
										oModelElement.addContent( ( new Element( "PARAM_2" ) ) .setText( sParam2 ) );

										// Si se ha pasado un FPC como parámetro, lo añadimos a la fila.
										if ( sParamFpc != null )
											oModelElement.addContent( ( new Element( "PARAM_FPC" ) ) .setText( sParamFpc ) );

										String sPhaseId = (String) oPhaseIterator.next();

										Element oModelPhaseElement = (Element) oPhaseMap.get( sPhaseId );

										oModelElement.addContent( ( new Element( "FPC_ID" ) ) .setText( oModelPhaseElement.getAttributeValue( "fpc_id" ) ) );
										oModelElement.addContent( ( new Element( "FPC_DESCRIPTION" ) ) .setText( oModelPhaseElement.getAttributeValue( "fpc_description" ) ) );

										oModelElement.addContent( ( new Element( "PHASE_NUM" ) ) .setText( oModelPhaseElement.getAttributeValue( "phase_number" ) ) );

										oModelElement.addContent( ( new Element( "PHASE_ID" ) ) .setText( oModelPhaseElement.getAttributeValue( "id" ) ) );
										oModelElement.addContent( ( new Element( "PHASE_DESCRIPTION" ) ) .setText( oModelPhaseElement.getAttributeValue( "description" ) ) );

										double dTime = Double.parseDouble( oModelPhaseElement.getAttributeValue( "time" ) );
										double dQty = Double.parseDouble( oModelPhaseElement.getAttributeValue( "counter" ) );

										double dAvgTimeInMinutes = ( dTime / dQty ) / 60000;

										long lAvgTimeInMinutes = Math.round( dAvgTimeInMinutes );

										oModelElement.addContent( ( new Element( "TIME" ) ) .setText( String.valueOf( lAvgTimeInMinutes ) ) );

										oModelElement.addContent( ( new Element( "QTY" ) ) .setText( oModelPhaseElement.getAttributeValue( "counter" ) ) );

										oModelsList.add( oModelElement );

										if ( isForNeurax )
										{
											// Realizamos el cálculo del tiempo por categoría.
											String sTimeCategory = oModelPhaseElement.getAttributeValue( "time_category" );

											long lAvgTimeInMillis = Math.round( dTime / dQty );

											if ( oCategoryMap.containsKey( sTimeCategory ) )
											{
												long lCategoryTime = (Long) oCategoryMap.get( sTimeCategory );
												oCategoryMap.put( sTimeCategory, new Long( lCategoryTime + lAvgTimeInMillis ) );
											}
											else
												oCategoryMap.put( sTimeCategory, new Long( lAvgTimeInMillis ) );
										}
									}
								}

								if ( !oCategoryMap.isEmpty() )
								{
									for ( Iterator oCategoryIterator = oCategoryMap.keySet().iterator(); oCategoryIterator.hasNext(); )
									{
										// Añadimos los resultados a la lista final.
										Element oNeuraxModelElement = new Element( "row" );

										oNeuraxModelElement.addContent( ( new Element( "modello" ) ) .setText( sModel ) );

										String sCategoryId = (String) oCategoryIterator.next();
										long lAvgCategoryTime = (Long) oCategoryMap.get( sCategoryId );

										oNeuraxModelElement.addContent( ( new Element( "tempo" ) ) .setText( String.valueOf( lAvgCategoryTime ) ) );
										oNeuraxModelElement.addContent( ( new Element( "id" ) ) .setText( sCategoryId.toUpperCase() ) );

										oNeuraxModelsList.add( oNeuraxModelElement );
									}
								}
							}
						}
					}
				}
			}
			catch ( Exception ex )
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in getModelsTimes: ", ex );
				else
					ex.printStackTrace();
			}
			finally
			{
				try
				{
					if ( oPreparedStatement != null )
						oPreparedStatement.close();

					oPreparedStatement = null;
				}
				catch ( Exception ex )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ex );
					else
						ex.printStackTrace();
				}

				try
				{
					if ( oResultSet != null )
						oResultSet.close();

					oResultSet = null;
				}
				catch ( Exception ex )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", ex );
					else
						ex.printStackTrace();
				}

				try
				{
					if ( oResultSet1 != null )
						oResultSet1.close();

					oResultSet1 = null;
				}
				catch ( Exception ex )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", ex );
					else
						ex.printStackTrace();
				}

				try
				{
					if ( oResultSet2 != null )
						oResultSet2.close();

					oResultSet2 = null;
				}
				catch ( Exception ex )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", ex );
					else
						ex.printStackTrace();
				}

				try
				{
					if ( oResultSet3 != null )
						oResultSet3.close();

					oResultSet3 = null;
				}
				catch ( Exception ex )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", ex );
					else
						ex.printStackTrace();
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch ( Exception ex )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", ex );
					else
						ex.printStackTrace();
				}
			}
		}

		return ( isForNeurax ? oNeuraxModelsList : oModelsList );
	}
}
