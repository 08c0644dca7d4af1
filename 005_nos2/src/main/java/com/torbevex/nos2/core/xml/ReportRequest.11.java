package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

public class ReportRequest extends Thread
{
	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;

	private long setFpcPhaseTime( ResultSet oResultSet, String sJobId, String sFpcId, boolean isCustomerOrder )
	{
		String sSubAssemblyLevelId;
		String sQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet1 = null;
		ResultSet oResultSet2 = null;
		Connection oConnection;
		long lTime = 0;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				sSubAssemblyLevelId = oResultSet.getString( "sub_assembly_level_id" );
				double dRate = oResultSet.getDouble( "rate" );
				long lBaseTime = oResultSet.getLong( "time" );
				long lDelay = oResultSet.getLong( "delay" );

				if( sSubAssemblyLevelId == null || sSubAssemblyLevelId.equals( "" ) )
				{
					sSubAssemblyLevelId = "piece";
				}

				int iQty = 0;
				int iTemp = 0;
				if( sSubAssemblyLevelId.equalsIgnoreCase( "job" ) )
					iQty = 1;
				else if( sSubAssemblyLevelId.equalsIgnoreCase( "item" ) )
				{
					sQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "get_customer_order_num_items" ) :
							m_oXMLSqlProperties.getProperty( "get_num_items" );
					oPreparedStatement = oConnection.prepareStatement( sQuery );
					oPreparedStatement.setString( 1, sJobId );
					oResultSet1 = oPreparedStatement.executeQuery();
					while( oResultSet1.next() )
					{
						iQty = oResultSet1.getInt( 1 );
					}
				}
				else
				{
					sQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_items_by_fpc_co" ) :
							m_oXMLSqlProperties.getProperty( "select_job_items_by_fpc" );
					oPreparedStatement = oConnection.prepareStatement( sQuery );
					oPreparedStatement.setString( 1, sJobId );
					oPreparedStatement.setString( 2, sFpcId );
					oResultSet1 = oPreparedStatement.executeQuery();

					// Sum, item by item, the objects of the sub-assembly level (by model first, then by BOM)
					while( oResultSet1.next() )
					{
						String sItemObjectId = oResultSet1.getString( "id" );
						iQty = 0;
						String sBomCategoryId = "";
						String sBomCategoryId2 = "";
						String sModelId = "";
						String sModelId2 = "";
						sQuery = m_oXMLSqlProperties.getProperty( "get_item_objects_by_bom" );
						if( sSubAssemblyLevelId.equalsIgnoreCase( "piece" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "piece";
							sModelId2 = sModelId = "piece";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "subpiece" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "subpiece";
							sModelId2 = sModelId = "subpiece";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "piece_and_subpiece" ) )
						{
							sBomCategoryId = "piece";
							sBomCategoryId2 = "subpiece";
							sModelId = "piece";
							sModelId2 = "subpiece";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "frame" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "frame";
							sModelId2 = sModelId = "frame";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "sash" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "sash";
							sModelId2 = sModelId = "sash";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "mullion" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "8060";
							sModelId = sModelId2 = "mullion";
							sQuery = m_oXMLSqlProperties.getProperty( "get_item_objects_by_bom_category" );
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "transom" ) )
						{
							sBomCategoryId = sBomCategoryId2 = "8070";
							sModelId = sModelId2 = "transom";
							sQuery = m_oXMLSqlProperties.getProperty( "get_item_objects_by_bom_category" );
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "louvre" ) )
						{
							sBomCategoryId = "8310";
							sBomCategoryId2 = "8300";
							sModelId = sModelId2 = "louvre";
							sQuery = m_oXMLSqlProperties.getProperty( "get_item_objects_by_bom_category" );
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "glass" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "glass";
							sModelId = sModelId2 = "glass";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "panel" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "panel";
							sModelId = sModelId2 = "panel";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "frame_and_sash" ) )
						{
							sModelId = sBomCategoryId = "sash";
							sModelId2 = sBomCategoryId2 = "frame";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "mullion_and_transom" ) )
						{
							sBomCategoryId = "8060";
							sBomCategoryId2 = "8070";
							sModelId = "mullion";
							sModelId2 = "transom";
							sQuery = m_oXMLSqlProperties.getProperty( "get_item_objects_by_bom_category" );
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "mullion_facade" ) )
						{
							sBomCategoryId = sBomCategoryId2 = "mullion_facade";
							sModelId = sModelId2 = "mullion_facade";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "transom_facade" ) )
						{
							sBomCategoryId = sBomCategoryId2 = "transom_facade";
							sModelId = sModelId2 = "transom_facade";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "mullion_facade_and_transom_facade" ) )
						{
							sBomCategoryId = "mullion_facade";
							sBomCategoryId2 = "transom_facade";
							sModelId = "mullion_facade";
							sModelId2 = "transom_facade";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "machining" ) )
						{
							sBomCategoryId = sBomCategoryId2 = "piece";
							sModelId = sModelId2 = "machining";
							sQuery = m_oXMLSqlProperties.getProperty( "select_item_piece_with_machinings" );
						}
						oPreparedStatement = oConnection.prepareStatement(
								m_oXMLSqlProperties.getProperty( "get_item_objects_by_model" ) );
						oPreparedStatement.setString( 1, sModelId );
						oPreparedStatement.setString( 2, sModelId2 );
						oPreparedStatement.setString( 3, sItemObjectId );
						oResultSet2 = oPreparedStatement.executeQuery();
						if( oResultSet2.next() )
							iQty = oResultSet2.getInt( 1 );

						if( iQty == 0 )
						{
							oPreparedStatement = oConnection.prepareStatement( sQuery );
							oPreparedStatement.setString( 1, sBomCategoryId );
							oPreparedStatement.setString( 2, sBomCategoryId2 );
							oPreparedStatement.setString( 3, sItemObjectId );
							oResultSet2 = oPreparedStatement.executeQuery();
							if( oResultSet2.next() )
								iQty = oResultSet2.getInt( 1 );
						}

						iTemp += iQty;
						oResultSet2.close();
					}
					iQty = iTemp;
				}

				lTime = Math.round( lBaseTime * dRate * iQty ) + lDelay;
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "ERROR in setFpcPhaseTime: ",e );
				}
				else
				{
					e.printStackTrace();
				}
			}
			finally
			{
				try {
					if( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ",e );
					}
					else
					{
						e.printStackTrace();
					}
				}
				try {
					if( oResultSet1 != null )
						oResultSet1.close();
					oResultSet1 = null;
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet1.close ",e );
					}
					else
					{
						e.printStackTrace();
					}
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ",e );
					}
					else
					{
						e.printStackTrace();
					}
				}
			}
		}
		return( lTime );
	}

	// Goes back day by day until a working day in the calendar table is found
	private Calendar checkDay( Calendar oCalendar )
	{
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;
		Calendar oDayCalendar = null;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				java.util.Date oDate = oCalendar.getTime();
				boolean bFlag = false;
				while( !bFlag )
				{
					oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "check_calendar_day" ) );
					oPreparedStatement.setDate( 1, new Date( oDate.getTime() ) );
					oResultSet = oPreparedStatement.executeQuery();
					if( oResultSet.next() )
					{
						String sDayType = oResultSet.getString( "day_type" );
						int iWorkingDay = oResultSet.getInt( "working_day" );
						if( sDayType.equalsIgnoreCase( "lav" ) && iWorkingDay != 0 )
							bFlag = true;
						else
						{
							Calendar oTempCalendar = ( Calendar )oCalendar.clone();
							oTempCalendar.setTime( oDate );
							oTempCalendar.add( Calendar.DAY_OF_YEAR, -1 );
							oDate = oTempCalendar.getTime();
						}
					}
					else
					{
						if( m_oLogger != null )
						{
							m_oLogger.LogError( "ERROR: calendaio non presente per l'anno " + new Date( oDate.getTime() ) );
						}
						return( null );
					}
				}
				oDayCalendar = ( Calendar )oCalendar.clone();
				oDayCalendar.setTime( oDate );
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "ERROR in checkDay: ",e );
				}
				else
				{
					e.printStackTrace();
				}
			}
			finally
			{
				try {
					if( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ",e );
					}
					else
					{
						e.printStackTrace();
					}
				}
				try {
					if( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ",e );
					}
					else
					{
						e.printStackTrace();
					}
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ",e );
					}
					else
					{
						e.printStackTrace();
					}
				}
			}
		}
		return( oDayCalendar );
	}


}
