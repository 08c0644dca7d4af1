package com.torbevex.nos2.core.event;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ProductionEventHandler extends MessageHandlerBase
{
	// Walks up the BOM tree to the node at the given level whose quantity
	// exceeds the number of user activity events recorded for the phase
	private long findParent( long lBomId, int iLevelNumber, String sPhaseId )
	{
		long lParentId = 0;

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		Connection oConnection = this.m_oDatabaseManager.getConnection();
		if( oConnection != null )
		{
			try
			{
				int iLevel = -1;
				int iQuantity = 0;
				int iNumEvents = 0;
				long lParent = 0;

				String sSqlQuery = this.m_oSqlProperties.getProperty( "select_bom_parent" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				oPreparedStatement.setLong( 1, lBomId );

				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					iLevel = oResultSet.getInt( "level" );
					iQuantity = oResultSet.getInt( "quantity" );
					lParent = oResultSet.getLong( "parent_id" );

					if( iLevel == iLevelNumber )
					{
						iNumEvents = 0;

						sSqlQuery = this.m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

						oPreparedStatement.setLong( 1, lBomId );
						oPreparedStatement.setString( 2, sPhaseId );

						oResultSet = oPreparedStatement.executeQuery();

						if( oResultSet.next() )
						{
							iNumEvents = oResultSet.getInt( "num_events" );
	
							if( iQuantity > iNumEvents )
							{
								lParentId = lBomId;
	
								break;
							}
						}
					}
					else
					{
						lParentId = this.findParent( lParent, iLevelNumber, sPhaseId );
					}
				}
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
				{
					this.m_oLogger.LogThrown( "Error in findParent: ", e );
				}
				else
				{
					e.printStackTrace();
				}
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
						oPreparedStatement = null;
					}
				}
				catch( Exception inner_e )
				{
					if( m_oLogger != null )
					{
						this.m_oLogger.LogThrown( "Error during oPreparedStatement.close ", inner_e );
					}
					else
					{
						inner_e.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
						oResultSet = null;
					}
				}
				catch( Exception inner_e )
				{
					if( m_oLogger != null )
					{
						this.m_oLogger.LogThrown( "Error during oResultSet.close ", inner_e );
					}
					else
					{
						inner_e.printStackTrace();
					}
				}

				try
				{
					this.m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception inner_e )
				{
					if( m_oLogger != null )
					{
						this.m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", inner_e );
					}
					else
					{
						inner_e.printStackTrace();
					}
				}
			}
		}

		return( lParentId );
	}

	// Walks up the BOM tree to the node at the given level
	private long findParent2( long lBomId, int iLevelNumber, String sPhaseId )
	{
		long lParentId = 0;

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		Connection oConnection = this.m_oDatabaseManager.getConnection();
		if( oConnection != null )
		{
			try
			{
				int iLevel = -1;
				long lParent = 0;

				String sSqlQuery = this.m_oSqlProperties.getProperty( "select_bom_parent" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				oPreparedStatement.setLong( 1, lBomId );

				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					iLevel = oResultSet.getInt( "level" );
					lParent = oResultSet.getLong( "parent_id" );

					if( iLevel == iLevelNumber )
					{
						lParentId = lBomId;

						break;
					}
					else
					{
						lParentId = this.findParent2( lParent, iLevelNumber, sPhaseId );
					}
				}
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
				{
					this.m_oLogger.LogThrown( "Error in findParent2: ", e );
				}
				else
				{
					e.printStackTrace();
				}
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
						oPreparedStatement = null;
					}
				}
				catch( Exception inner_e )
				{
					if( m_oLogger != null )
					{
						this.m_oLogger.LogThrown( "Error during oPreparedStatement.close ", inner_e );
					}
					else
					{
						inner_e.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
						oResultSet = null;
					}
				}
				catch( Exception inner_e )
				{
					if( m_oLogger != null )
					{
						this.m_oLogger.LogThrown( "Error during oResultSet.close ", inner_e );
					}
					else
					{
						inner_e.printStackTrace();
					}
				}

				try
				{
					this.m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception inner_e )
				{
					if( m_oLogger != null )
					{
						this.m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", inner_e );
					}
					else
					{
						inner_e.printStackTrace();
					}
				}
			}
		}

		return( lParentId );
	}
}
