package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ReportRequest extends Thread
{
	// -----------------------------------------------------------------------------------------------------------------
	//      member attributes
	// -----------------------------------------------------------------------------------------------------------------
	private Logger					m_oLogger;
	private XMLQueryProperties 		m_oXMLSqlProperties;
	private DatabaseManager			m_oDatabaseManager;

	private int getJobPhaseOperationsTodo3( String p_sJobId, ResultSet   p_oFpcxPhasesSet, String p_sJobFpcId )
	{
		Connection 					oConnection 			= null;
		PreparedStatement 			oPreparedStatement		= null;
		String						sSqlQuery 				= "";
		int							iJobOperations 			= 0;
		ResultSet 					oResultSet				= null;

		ResultSet 					oResultSet1				= null;

		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				String sLevelId;
				String sPhaseId;
				Double dRate;
				String sPhaseTypologyId;

				sLevelId = p_oFpcxPhasesSet.getString( "sub_assembly_level_id" );
				dRate    = p_oFpcxPhasesSet.getDouble( "rate" );
				sPhaseId = p_oFpcxPhasesSet.getString( "phase_id" );

				sPhaseTypologyId = "";

				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_phase_level" );

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sPhaseId );

				oResultSet = oPreparedStatement.executeQuery();

				if( oResultSet.next() )
				{
					sPhaseTypologyId = oResultSet.getString( 2 );
				}

				if(sLevelId != null)
				{
					try
					{
						String sField1 		= "";
						String sField2 		= "";
						String sLevel1 		= "";
						String sLevel2 		= "";

						// fallback query, replaced below for the levels counted by category or machining
						String sQuery = m_oXMLSqlProperties.getProperty( "get_job_objects" );

						// ----------------------------------------------------------------------------
						// 1- get the simple exclude list
						// ----------------------------------------------------------------------------
						if ( sLevelId.equalsIgnoreCase( "job" ) )
						{
							iJobOperations = 1;
						}
						else
						{
							String sExcludeList = "";

							sSqlQuery = m_oXMLSqlProperties.getProperty( "get_exclude_list" );

							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sPhaseTypologyId );

							ResultSet oPhases  = oPreparedStatement.executeQuery();

							while ( oPhases.next() )
							{
								sExcludeList += "c.category_id = '" + oPhases.getString( "category_id" ) + "' " + ( oPhases.isLast() ? "" : " or " );
							}

							// ----------------------------------------------------------------------------
							// 2- Set the proper query and parameters for each level
							// ----------------------------------------------------------------------------
							if ( sLevelId.equalsIgnoreCase( "item" ) )
							{
								sField2 = "item";
								sField1 = "item";
								sLevel2 = "item";
								sLevel1 = "item";
							}
							else if ( sLevelId.equalsIgnoreCase( "piece" ) )
							{
								sField2 = "piece";
								sField1 = "piece";
								sLevel2 = "piece";
								sLevel1 = "piece";
							}
							else if ( sLevelId.equalsIgnoreCase( "subpiece" ) )
							{
								sField2 = "subpiece";
								sField1 = "subpiece";
								sLevel2 = "subpiece";
								sLevel1 = "subpiece";
							}
							else if ( sLevelId.equalsIgnoreCase( "piece_and_subpiece" ) )
							{
								sField1 = "piece";
								sField2 = "subpiece";
								sLevel1 = "piece";
								sLevel2 = "subpiece";
							}
							else if ( sLevelId.equalsIgnoreCase( "frame" ) )
							{
								sField2 = "frame";
								sField1 = "frame";
								sLevel2 = "frame";
								sLevel1 = "frame";
							}
							else if ( sLevelId.equalsIgnoreCase( "sash" ) )
							{
								sField2 = "sash";
								sField1 = "sash";
								sLevel2 = "sash";
								sLevel1 = "sash";
							}
							else if ( sLevelId.equalsIgnoreCase( "mullion" ) )
							{
								sField2 = "8060";
								sField1 = "8060";
								sLevel2 = "mullion";
								sLevel1 = "mullion";

								sQuery = m_oXMLSqlProperties.getProperty( "get_job_objects_by_category" );

							}
							else if ( sLevelId.equalsIgnoreCase( "transom" ) )
							{
								sField2 = "8070";
								sField1 = "8070";
								sLevel2 = "transom";
								sLevel1 = "transom";

								sQuery = m_oXMLSqlProperties.getProperty( "get_job_objects_by_category" );

							}
							else if ( sLevelId.equalsIgnoreCase( "louvre" ) )
							{
								sField1 = "8310";
								sField2 = "8300";
								sLevel2 = "louvre";
								sLevel1 = "louvre";

								sQuery = m_oXMLSqlProperties.getProperty( "get_job_objects_by_category" );

							}
							else if ( sLevelId.equalsIgnoreCase( "glass" ) || sLevelId.equalsIgnoreCase( "panel" )  )
							{
								sLevel2 = sLevelId;
								sLevel1 = sLevelId;
								sField2 = sLevelId;
								sField1 = sLevelId;
							}
							else if ( sLevelId.equalsIgnoreCase( "frame_and_sash" ) )
							{
								sLevel1 = "sash";
								sField1 = "sash";

								sLevel2 = "frame";
								sField2 = "frame";
							}
							else if ( sLevelId.equalsIgnoreCase( "mullion_and_transom" ) )
							{
								sField1 = "8060";
								sField2 = "8070";

								sLevel1 = "mullion";
								sLevel2 = "transom";

								sQuery = m_oXMLSqlProperties.getProperty( "get_job_objects_by_category" );

							}
							else if ( sLevelId.equalsIgnoreCase( "mullion_facade" ) )
							{
								sLevel2 = "mullion_facade";
								sLevel1 = "mullion_facade";

								sField2 = "mullion_facade";
								sField1 = "mullion_facade";
							}
							else if ( sLevelId.equalsIgnoreCase( "transom_facade" ) )
							{
								sLevel2 = "transom_facade";
								sLevel1 = "transom_facade";

								sField2 = "transom_facade";
								sField1 = "transom_facade";
							}
							else if ( sLevelId.equalsIgnoreCase( "mullion_facade_and_transom_facade" ) )
							{
								sLevel1 = "mullion_facade";
								sField1 = "mullion_facade";

								sLevel2 = "transom_facade";
								sField2 = "transom_facade";

							}
							else if ( sLevelId.equalsIgnoreCase( "machining" ) )
							{
								sField2 = "piece";
								sField1 = "piece";

								sLevel2 = "machining";
								sLevel1 = "machining";

								sQuery = m_oXMLSqlProperties.getProperty( "select_job_piece_with_machinings_by_fpc" );
							}

							// --------------------------------------------------------------------------------------------------------------
							// --   Now we can use the pre defined vars levels and fields in order to perform the operation by the query
							// --------------------------------------------------------------------------------------------------------------
							oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_job_objects_by_models" ) );
							oPreparedStatement.setString( 1, sLevel1 );
							oPreparedStatement.setString( 2, sLevel2 );
							oPreparedStatement.setString( 3, p_sJobId );
							oPreparedStatement.setString( 4, p_sJobFpcId );

							oResultSet1 = oPreparedStatement.executeQuery();

							if( oResultSet1.next() )
							{
								iJobOperations = (int)( oResultSet1.getInt( 1 ) * dRate );
							}

							if ( iJobOperations == 0 )
							{
								oPreparedStatement = oConnection.prepareStatement( sQuery );
								oPreparedStatement.setString( 1, sField1 );
								oPreparedStatement.setString( 2, sField2 );
								oPreparedStatement.setString( 3, p_sJobId );
								oPreparedStatement.setString( 4, p_sJobFpcId );

								oResultSet1 = oPreparedStatement.executeQuery();

								if( oResultSet1.next() )
								{
									iJobOperations = (int)( oResultSet1.getInt( 1 ) * dRate );
								}
							}

							// -----------------------------------------------------------------------------
							// Now the exclude list management
							// -----------------------------------------------------------------------------
							if ( sLevelId.equalsIgnoreCase( "piece" )
								|| sLevelId.equalsIgnoreCase( "subpiece" )
								|| sLevelId.equalsIgnoreCase( "piece_and_subpiece" )
								|| sLevelId.equalsIgnoreCase( "machining" )
							)
							{
								if ( ! sExcludeList.equals( "" ) )
								{
									sExcludeList = " and ( " + sExcludeList + " )";

									int  iExcludedPieces 	= 0;

									sSqlQuery = sLevelId.equalsIgnoreCase( "machining" ) ?
												m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list" ) :
												m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list" )
												;

									sSqlQuery += sExcludeList;

									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, p_sJobId );
									if ( ! sLevelId.equalsIgnoreCase( "machining" ) ){
										oPreparedStatement.setString( 2, sField1 );
										oPreparedStatement.setString( 3, sField2 );
									}

									oPhases  = oPreparedStatement.executeQuery();

									while ( oPhases.next() )
									{
										iExcludedPieces = oPhases.getInt( 1 );
									}

									iJobOperations -= iExcludedPieces;
								}
							}
						}
					}
					catch( Exception p_oException )
					{
						if( m_oLogger != null )
						{
							m_oLogger.LogThrown( "Error: ", p_oException );
						}
						else
						{
							p_oException.printStackTrace();
						}
					}
					finally
					{
						try
						{
							if( oResultSet1 != null ) oResultSet1.close();
							oResultSet1 = null;
						}
						catch( Exception p_oException )
						{
							if( m_oLogger != null )
							{
								m_oLogger.LogThrown( "Error during oResultSet1.close ", p_oException );
							}
							else
							{
								p_oException.printStackTrace();
							}
						}
					}
				}
				else
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_num_job_items_by_fpc" );

					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, p_sJobId );
					oPreparedStatement.setString( 2, p_sJobFpcId );

					oResultSet1 = oPreparedStatement.executeQuery();

					if( oResultSet1.next() )
					{
						iJobOperations = oResultSet1.getInt( 1 );
					}
				}
			}
			catch( Exception p_oException )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "ERROR in getJobPhaseOperationsTodo2 ", p_oException );
				}
				else
				{
					p_oException.printStackTrace();
				}
			}
			finally
			{
				if( oPreparedStatement != null )
				{
					try
					{
						oPreparedStatement.close();
						oPreparedStatement = null;
					}
					catch( Exception p_oException )
					{
						if( m_oLogger != null )
						{
							m_oLogger.LogThrown( "Error during oPreparedStatement.close ", p_oException );
						}
						else
						{
							p_oException.printStackTrace();
						}
					}
				}

				if( oResultSet != null )
				{
					try
					{
						oResultSet.close();
						oResultSet = null;
					}
					catch( Exception p_oException )
					{
						if( m_oLogger != null )
						{
							m_oLogger.LogThrown( "Error during oResultSet.close ", p_oException );
						}
						else
						{
							p_oException.printStackTrace();
						}
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception p_oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", p_oException );
					}
					else
					{
						p_oException.printStackTrace();
					}
				}
			}
		}

		return iJobOperations;
	}

}
