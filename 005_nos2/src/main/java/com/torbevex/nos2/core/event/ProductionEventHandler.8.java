package com.torbevex.nos2.core.event;
import com.torbevex.nos2.scheduler.CoReports;
import com.torbevex.nos2.scheduler.JobReports;
import com.torbevex.nos2.scheduler.MailManager;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.jdom.Element;

public class ProductionEventHandler extends MessageHandlerBase
{
	private MailManager m_oMailManager = null;

	private boolean closeCustomerOrder2( String sCustomerOrderId, String sEventDate )
	{
		boolean			bRet = true;
		Connection 		oConnection = null;
		PreparedStatement 	oPreparedStatement = null;
		ResultSet			oResultSet = null;

		if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				if ( m_oLogger != null ) m_oLogger.LogInfo( "CLOSING CUSTOMER ORDER " + sCustomerOrderId );
				
				String sSqlQuery = m_oSqlProperties.getProperty( "update_customer_order" );

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				oPreparedStatement.setDate( 1, Date.valueOf( sEventDate ) );
				oPreparedStatement.setString( 2, sCustomerOrderId );
				oPreparedStatement.execute();
				
				if ( m_oLogger != null ) m_oLogger.LogInfo( "Customer Order " + sCustomerOrderId + " correctly closed" );

				try 
				{
					//se l'ordine ha numeri di serie aggiorno il customer_order_wi
					int iSerialNumbers;
					sSqlQuery = m_oSqlProperties.getProperty( "select_items_x_serial_numbers_job" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sCustomerOrderId );
					oResultSet = oPreparedStatement.executeQuery();
					if ( oResultSet.next() )
					{
						iSerialNumbers = oResultSet.getInt( "serial_numbers" );
						if ( iSerialNumbers > 0 )
						{
							sSqlQuery = m_oSqlProperties.getProperty( "update_customer_order_wi_ready" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sCustomerOrderId );
							oPreparedStatement.execute();
						}
					}
				}
				catch ( Exception e )
				{
					if ( m_oLogger != null ) m_oLogger.LogError( "ERROR in closing customer order " + sCustomerOrderId );
				}

				//start the customer order close reports
				CoReports oCoReports = new CoReports( m_oDatabaseManager, m_oMailManager, m_oLogger, "co_close" );
				oCoReports.setJobId( sCustomerOrderId );
				oCoReports.start();
				
			}
			catch ( Exception e ) 
			{
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error in closeCustomerOrder2: ", e );
				else e.printStackTrace();
			}
			finally
			{
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }

				try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }

				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
			}
		}

		return bRet;
	}

	private Element setRowFields( ResultSet oResultSet, String sRowName ) throws SQLException
	{
		Element e = null;

		try
		{
			ResultSetMetaData oResultSetMetaData = oResultSet.getMetaData();
			int iCount = oResultSetMetaData.getColumnCount();

			if ( oResultSet.next() )
			{
				e = new Element( sRowName );
				for ( int i=1; i<=iCount; i++ )
				{
					String sColumnName = oResultSetMetaData.getColumnName( i );
					Object oValue = oResultSet.getObject( i );

					if ( oValue != null )
					{
						e.setAttribute( sColumnName, String.valueOf( oValue ) );
					}
					else
					{
						e.setAttribute( sColumnName, "" );
					}
				}
			}
		}
		catch ( Exception ex ) { e = null; if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", ex ); else ex.printStackTrace(); }

		return e;
	}

	private boolean closeJob( String sJobId )
	{
		boolean			bRet = true;
		Connection 		oConnection = null;
		PreparedStatement 	oPreparedStatement = null;

		if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				if ( m_oLogger != null ) m_oLogger.LogDebug( "CLOSING JOB " + sJobId );
				
				String sSqlQuery = m_oSqlProperties.getProperty( "update_job" );

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				oPreparedStatement.setDate( 1, new Date( new java.util.Date().getTime() ) );
				oPreparedStatement.setInt( 2, 3 );
				oPreparedStatement.setString( 3, sJobId );
				oPreparedStatement.execute();
				
				JobReports oJobReports = new JobReports( m_oDatabaseManager, m_oMailManager, m_oLogger, "job_close" );
				oJobReports.setJobId( sJobId );
				oJobReports.start();
				
			}
			catch ( Exception e ) 
			{
				bRet = false;
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error in closeJob: ", e );
				else e.printStackTrace();
			}
			finally
			{
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }

				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
			}
		}

		return bRet;
	}

	private int getNumItemPieces( String sItemId )
	{
		int iItemPieces = 0;
		Connection 			oConnection = null;
		PreparedStatement 	oPreparedStatement = null;
		ResultSet			oResultSet = null;

		if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				String sSqlQuery = m_oSqlProperties.getProperty( "select_item_pieces" );

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				oPreparedStatement.setString( 1, sItemId );
				oResultSet = oPreparedStatement.executeQuery();
				
				while ( oResultSet.next() )
				{
					iItemPieces = oResultSet.getInt( "num_pieces" );
				}
			}
			catch ( Exception e ) 
			{
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error in getNumItemPieces: ", e );
				else e.printStackTrace();
			}
			finally
			{
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }

				try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }

				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
			}
		}

		return iItemPieces;
	}

	private int getNumJobPhasePieces( String sJobId, String sPhaseId, String sLevel1, String sLevel2 )
	{
		int iJobPieces = 0;
		Connection 			oConnection = null;
		PreparedStatement 	oPreparedStatement = null;
		ResultSet			oResultSet = null;

		if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				String sSqlQuery = m_oSqlProperties.getProperty( "select_num_bom_by_level" );

				//alcuni valori di level1 vengono tradotti negli id delle categorie
				if ( sLevel1.equalsIgnoreCase( "louvre" ) )
				{
					sLevel1 = "8300";
					sLevel2 = "8310";
					sSqlQuery = m_oSqlProperties.getProperty( "select_job_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "mullion" ) && sLevel1.equalsIgnoreCase( sLevel2 ) )
				{
					//in questo caso level1 e level2 si riferiscano a l'id della categoria generica mullioni
					sLevel2 = "8060";
					sLevel1 = "8060";
					sSqlQuery = m_oSqlProperties.getProperty( "select_job_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "transom" ) && sLevel1.equalsIgnoreCase( sLevel2 ) )
				{
					//in questo caso occorre trattare il transom
					sLevel2 = "8070";
					sLevel1 = "8070";
					sSqlQuery = m_oSqlProperties.getProperty( "select_job_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "mullion" ) )
				{
					//in questo caso occorre trattare sia mullioni che transomi
					sLevel1 = "8060";
					sLevel2 = "8070";
					sSqlQuery = m_oSqlProperties.getProperty( "select_job_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "machining" ) )
				{
					//in questo caso devo cercare le lavorazioni
					sSqlQuery = m_oSqlProperties.getProperty( "select_num_machinings" );
				}

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				oPreparedStatement.setString( 1, sJobId );
				
				if ( sLevel1.equalsIgnoreCase( "machining" ) )
				{
				}
				else
				{
					oPreparedStatement.setString( 2, sLevel1 );
					oPreparedStatement.setString( 3, sLevel2 );
				}

				oResultSet = oPreparedStatement.executeQuery();
				
				while ( oResultSet.next() )
				{
					iJobPieces = oResultSet.getInt( 1 );
				}

				//se sono su un calcolo di piece, subpiece o machining devo recuperare le removed x phase
					if ( sLevel1.equalsIgnoreCase( "piece" ) || sLevel1.equalsIgnoreCase( "subpiece" ) || sLevel1.equalsIgnoreCase( "machining" ) )
					{
					//se sono in una di queste condizioni provo a recipere la lista degli elementi da escludere
						String sExcludeList = "";

						oPreparedStatement = oConnection.prepareStatement( m_oSqlProperties.getProperty( "get_exclude_list_by_phase" ) );
						oPreparedStatement.setString( 1, sPhaseId );

						oResultSet = oPreparedStatement.executeQuery();
				
						while ( oResultSet.next() )
						{
							sExcludeList += "c.category_id = '" + oResultSet.getString( "category_id" ) + "' " + ( oResultSet.isLast() ? "" : " or " );
						}
						
						if ( !sExcludeList.equals( "" ) )
						{
							sExcludeList = " and ( " + sExcludeList + " )"; 
							
							int iExcludedPieces = 0;
							if ( sLevel1.equalsIgnoreCase( "machining" ) )
							{
								sSqlQuery = m_oSqlProperties.getProperty( "select_num_machinings_exclude_list" );
							}
							else
							{
								sSqlQuery = m_oSqlProperties.getProperty( "select_num_pieces_exclude_list" );
							}
		
							sSqlQuery += sExcludeList;
			
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			
							oPreparedStatement.setString( 1, sJobId );
							
							if ( sLevel1.equalsIgnoreCase( "machining" ) )
							{
							}
							else
							{
								oPreparedStatement.setString( 2, sLevel1 );
								oPreparedStatement.setString( 3, sLevel2 );
							}
			
							oResultSet = oPreparedStatement.executeQuery();
							
							while ( oResultSet.next() )
							{
								iExcludedPieces = oResultSet.getInt( 1 );
							}
							
							//a questo livello   iJobPieces contiene il totale dei pezzi generici
							iJobPieces = iJobPieces - iExcludedPieces;
						}
					}
			}
			catch ( Exception e ) 
			{
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error in getNumJobPieces: ", e );
				else e.printStackTrace();
			}
			finally
			{
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }

				try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }

				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
			}
		}

		return iJobPieces;
	}
}
