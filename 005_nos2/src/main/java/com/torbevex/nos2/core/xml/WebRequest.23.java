package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

public class WebRequest {
	private Logger m_oLogger = null;
        private DatabaseManager m_oDatabaseManager = null;
        private XMLQueryProperties m_oXMLSqlProperties = null;
        private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private List getJobTimes( Element oRowElement )
	{
		ArrayList		oRowlist = new ArrayList();
		String			sSqlQuery = "";
		PreparedStatement	oPreparedStatement = null;
		ResultSet		oResultSet = null;
		ResultSet		oResultSet3 = null;
		Connection			oConnection = null;

		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				String sJobId = oRowElement.getText();
				int iStatus = 0;
                                boolean isCustomerOrder = false;

				sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_2");	

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sJobId );
				oResultSet = oPreparedStatement.executeQuery();		
				if (oResultSet.next())
				{
					iStatus = oResultSet.getInt("state");								
				}
                                else {
                                    // not a job: look it up as a customer order
                                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_by_code");

                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setString( 1, sJobId );
                                    ResultSet oResultSet1 = oPreparedStatement.executeQuery();		
                                    if (oResultSet1.next())
                                            {
                                                isCustomerOrder = true;
                                                iStatus = oResultSet1.getInt("state");								
                                            }
                                }

				// ***************************************
				// get all time_categories
				// ***************************************
		
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_categories_all");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oResultSet = oPreparedStatement.executeQuery();		

		
				while (oResultSet.next())
				{
					String sTimeId = oResultSet.getString("time_category_id");
					ResultSet oResultSet1 = null;
					long			lStart				= 0;
					long			lEnd				= 0;
					int				iClosed				= 0;
					long			lTime				= 0;
					int				iOpen				= 0;
					int				iPhasesCounter = 0;
					int				iPhasesClosedCounter = 0;

					try
					{

						// ***************************************
						// get all typology_phase by category
						// ***************************************
			
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_phasetypology_by_category_and_fpc2");
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString(1,sTimeId);
						oPreparedStatement.setString(2,sTimeId);
						oPreparedStatement.setString(3,sJobId);
						oResultSet1 = oPreparedStatement.executeQuery();		

						while (oResultSet1.next())
						{
							iPhasesCounter++;

							String sPhaseTypologyId = oResultSet1.getString("id");
							ResultSet oResultSet2=null;
							try
							{

								// ***************************************
								// get typology_phase events
								// ***************************************
					
								sSqlQuery = ( isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_job_phase_typology_events_co") : m_oXMLSqlProperties.getProperty("select_job_phase_typology_events") ) ;
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1, sPhaseTypologyId );
								oPreparedStatement.setString( 2, sJobId );
								oPreparedStatement.setString( 3, sPhaseTypologyId );
								oPreparedStatement.setString( 4, sJobId );
								oResultSet2 = oPreparedStatement.executeQuery();		
								if (oResultSet2.next())
								{
									long lPhaseTypologyStart = oResultSet2.getLong("start");
									long lPhaseTypologyEnd = oResultSet2.getLong("end");
									long lPhaseTypologyDuration = oResultSet2.getLong("duration");
									iOpen += oResultSet2.getInt("open");

									if ( ( lStart == 0 ) || ( ( lPhaseTypologyStart != 0 ) && ( lPhaseTypologyStart < lStart ) ) )
										lStart = lPhaseTypologyStart;
									if ( ( lEnd == 0 ) || ( lPhaseTypologyEnd > lEnd ) )
										lEnd = lPhaseTypologyEnd;
									lTime += lPhaseTypologyDuration;
								}			
							}
							catch (Exception e)
							{
								if ( m_oLogger != null )
									m_oLogger.LogThrown( "Error: ", e);
								else
									e.printStackTrace();
							}
							finally
							{
								try
								{
									if ( oResultSet2 != null )
										oResultSet2.close();
									oResultSet2 = null;
								}
								catch ( Exception e )
								{
									if ( m_oLogger != null )
										m_oLogger.LogThrown( "Error during " + "oResultSet2.close ", e );
									else
										e.printStackTrace();
								}
							}

							if ( iOpen == 0 )
							{
								String sOperationsNumberId = oResultSet1.getString("operations_number_id");
								String sPhaseIdForClosing = oResultSet1.getString("phase_id");
								int iCloseWhenStart = oResultSet1.getInt("close_when_start");
								int iPhaseTypologyExtimatedOperations = 0;
								int iPhaseTypologyOperations = 0;

								//get estimated phase typology operations (cassette ...)
								iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo( sJobId,
																												sPhaseTypologyId,
																												sOperationsNumberId,
																												true );
																												
								iPhaseTypologyOperations = getJobPhaseTypologyOperationsDone( sJobId,
																										sPhaseTypologyId,
																										sOperationsNumberId );
								if ( ( iPhaseTypologyExtimatedOperations != 0 ) && ( iPhaseTypologyExtimatedOperations <= iPhaseTypologyOperations ) )
									iPhasesClosedCounter++;

								if ( ( sPhaseIdForClosing != null ) && ( !sPhaseIdForClosing.equals("") ) )
								{
									sSqlQuery = m_oXMLSqlProperties.getProperty("get_tipologia_fase_data");
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, sPhaseIdForClosing );
									ResultSet oPhase = oPreparedStatement.executeQuery();
									while ( oPhase.next() )
									{
										String sOperationsNumberId2 = oPhase.getString("operations_number_id");
										if ( iCloseWhenStart == 2)
										{
											if ( getJobPhaseTypologyOperationsDone(sJobId,
																										sPhaseIdForClosing,
																										sOperationsNumberId2 ) > 0 )
												iPhasesClosedCounter++;
										}
										else
										{
											if ( ( getJobPhaseTypologyOperationsTodo( sJobId,
																												 sPhaseIdForClosing,
																												 sOperationsNumberId2,
																												 true ) != 0 ) &&
												( getJobPhaseTypologyOperationsTodo( sJobId,
																													sPhaseIdForClosing,
																													sOperationsNumberId2,
																													true ) <= getJobPhaseTypologyOperationsDone( sJobId,
																																			sPhaseIdForClosing,
																																			sOperationsNumberId2 ) ) )
												iPhasesClosedCounter++;
										}
									}
								}

							}
						}
					}
					catch (Exception e)
					{
						if ( m_oLogger != null )
							m_oLogger.LogThrown( "Error: ", e);
						else
							e.printStackTrace();
					}
					finally
					{
						try
						{
							if ( oResultSet1 != null )
								oResultSet1.close();
							oResultSet1 = null;
						}
						catch ( Exception e )
						{
							if ( m_oLogger != null )
								m_oLogger.LogThrown( "Error during " + "oResultSet1.close ", e );
							else
								e.printStackTrace();
						}
					}

					if ( ( iOpen == 0 ) && ( iPhasesCounter == iPhasesClosedCounter ) && ( iPhasesCounter != 0 ) )
						iClosed = 1;

					if ( lTime != 0 )
					{
						Element oTimeCategoryElement = new Element("row1");

						Element oJobName = new Element( "commessa" );
						oJobName.setText( sJobId );
						
						String sStatus = "";
						if ( ( iStatus == 3 ) || ( iStatus == 4 ) )
							sStatus = "closed";
						else
							sStatus = "open";
						oJobName.setAttribute( "status", sStatus );
						oTimeCategoryElement.addContent( oJobName );

						Element oPhase = new Element( "fase" );
						oPhase.setText( sTimeId );
						oTimeCategoryElement.addContent( oPhase );

						Element oStart = new Element( "inizio" );
						oStart.setText( lStart != 0 ? m_oExtendDateFormat.format( new java.sql.Date( lStart ) ) : "" );
						oTimeCategoryElement.addContent( oStart );

						Element oEnd = new Element( "fine" );
						oEnd.setText( lEnd != 0 ? m_oExtendDateFormat.format( new java.sql.Date( lEnd ) ) : "" );
						oTimeCategoryElement.addContent( oEnd );

						Element oState = new Element( "stato_fase" );
						oState.setText( String.valueOf( iClosed ) );
						oTimeCategoryElement.addContent( oState );
						
						Element oTime = new Element( "tempo" );
						oTime.setText( String.valueOf( lTime ) );
						oTimeCategoryElement.addContent( oTime );

						oRowlist.add( oTimeCategoryElement );
					}

				}
			}
			catch (Exception e)
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in getJobTimes ", e );
				else
					e.printStackTrace();
				oRowlist = null;
			}
			finally
			{
				try
				{
					if ( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch ( Exception e )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during " + "oPreparedStatement.close ", e );
					else
						e.printStackTrace();
				}
				try
				{
					if ( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				}
				catch ( Exception e )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during " + "oResultSet.close ", e );
					else
						e.printStackTrace();
				}
				try
				{
					if ( oResultSet3 != null )
						oResultSet3.close();
					oResultSet3 = null;
				}
				catch ( Exception e )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during " + "oResultSet2.close ", e );
					else
						e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch ( Exception e )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during " + "m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else
						e.printStackTrace();
				}
			}
		}
		return oRowlist;
	}

}
