package com.torbevex.nos2.core.event;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;

public class ProductionEventHandler extends MessageHandlerBase
{	
	private boolean insertNEvents( Element oEvent, String sLevel, String sType, int iCloseParent, String sPhaseId, String sPhaseDescription, int iJobState, int iN , String sBarcodeDescription, String sGenerator )
	{
		if( m_oLogger != null ) m_oLogger.LogDebug( "Inserting " + iN + " events..." );
		
		boolean isHandled = false;
		
		Connection oConnection = null;
	    PreparedStatement oPreparedStatement = null;
	    String sSqlQuery = "";
	
	    if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
	    {
	    	try
	    	{
	    		String sJobId = oEvent.getAttributeValue( "job_id" );
	    		
	    		int iMustIncrementExecutedOperations = 1;
	    		int iMustCompleteExecutedOperation = 1;
	    		
	    		long lBomEventId = 0;
	    		
	    		try
	    		{
	    			lBomEventId = Long.valueOf( oEvent.getAttributeValue( "bom_id" ) );
	    		}
	    		catch( Exception e )
	    		{
	    			if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error: ", e );
	    			else
	    				e.printStackTrace();
	    		}
	    		
	    		String sBarcodeEvent = oEvent.getAttributeValue( "barcode_id" );
	    		long lEventTimestamp = Long.valueOf( oEvent.getAttributeValue( "timestamp" ) );
	    		long lDuration = Long.valueOf( oEvent.getAttributeValue( "duration" ) );
	    		
	    		long lSmartEventTimestamp = lEventTimestamp;
	    		
	    		if( sType.equalsIgnoreCase( "SUSPENSION_MSG" ) ||
	    			sType.equalsIgnoreCase( "SHUTDOWN_MSG" ) ||
	    			sType.equalsIgnoreCase( "JOB_EVENT" ) )
	    		{
	    			iMustCompleteExecutedOperation = 0;
	    			iMustIncrementExecutedOperations = 0;
	    		}
	    		
	    		if( sLevel.equalsIgnoreCase( "item" ) )
	    		{
	    			// /////////////////////////////////////////////////////////////
	    			// 1-N phase with operation barcode ITEM
	    			// /////////////////////////////////////////////////////////////
	    			if( m_oLogger != null ) m_oLogger.LogInfo( "1-N phase: ITEM level" );
	    			
					int iJobPieces = 0;
					int iNumItems = 0;
					
					ResultSet oResultSet = null;
					
		    		try
		    		{
	    				sSqlQuery = m_oSqlProperties.getProperty( "select_num_items" );
	    				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    				oPreparedStatement.setString( 1, sJobId );
		    				
	    				oResultSet = oPreparedStatement.executeQuery();
	    				
	    				while( oResultSet.next() )
	    					iNumItems = oResultSet.getInt( "num" );
	    			}
	    			catch( Exception e )
	    			{
	    				if( m_oLogger != null )
	    					m_oLogger.LogThrown( "Error: ", e );
	    				else
	    					e.printStackTrace();
	    			}
	    			finally
	    			{
	    				try{ if( oResultSet != null ) oResultSet.close(); oResultSet = null; }  catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", e ); else e.printStackTrace(); }
	    			}
	    			
	    			if( iNumItems != 0 )
	    			{
	    				sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
	    				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    				oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue( "id" ) ) );
	    				oPreparedStatement.execute();
						
						if( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
							iJobPieces = this.getNumLotPieces( sJobId );
						else
							iJobPieces = this.getNumCoPieces( sJobId );
	    				
	    				// set timestamp for each BOM row
	    				int iEventsInserted = 0;
	    				
	    				ResultSet oItems = null;
	    					
	    				try
	    				{
	    					sSqlQuery = m_oSqlProperties.getProperty( "select_job_items" );
	    					oPreparedStatement = oConnection.prepareStatement( sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
	    					oPreparedStatement.setString( 1, sJobId );
	    		    				
	    					oItems = oPreparedStatement.executeQuery();
	    			    			
	    					do
	    					{
	    						if( oItems.next() )
	    						{
	    							double dItemWeight = 1.0 / iNumItems;
	    							int iItemPieces = 0;
	    							
	    							String sItemId = oItems.getString( "item_id" );
	    							String sItemBarcode = oItems.getString( "barcode" );
	    							long lBomId = oItems.getLong( "id" );
	    							int iQuantity = oItems.getInt( "quantity" );
	    							
	    							// Check if this item is already handled by the User
	    							
	    							boolean isOk = true;
	    							
	    							if( lBomEventId != lBomId )
	    							{
		    							ResultSet oEvents = null;
	    								
	    				    			try
	    				    			{
	    				    				sSqlQuery = m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
	    				    				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    				    				oPreparedStatement.setLong( 1, lBomId );
	    				    				oPreparedStatement.setString( 2, sPhaseId );
	    				    				
	    				    				oEvents = oPreparedStatement.executeQuery();
	    				    				
	    				    				while( oEvents.next() )
	    				    				{
	    				    					int iNumEvents = oEvents.getInt( "num_events" );
	    				    					
	    				    					if( iQuantity <= iNumEvents )
	    				    						isOk = false;
	    				    					else
	    				    						iQuantity -= iNumEvents;
	    				    				}
	    				    			}
	    				    			catch( Exception e )
	    				    			{
	    				    				if( m_oLogger != null )
	    				    					m_oLogger.LogThrown( "Error: ", e );
	    				    				else
	    				    					e.printStackTrace();
	    				    			}
	    				    			finally
	    				    			{
	    				    				try{ if( oEvents != null ) oEvents.close(); oEvents = null; }  catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", e ); else e.printStackTrace(); }
	    				    			}
	    							}
	    							
	    							if( isOk )
	    							{
	    								iItemPieces = this.getNumItemPieces( sItemId );
	    								
	    								if( iItemPieces != 0 && iJobPieces != 0 )
	    									dItemWeight = (double) iItemPieces / (double) iJobPieces;
	    								
	    								if( m_oLogger != null ) m_oLogger.LogInfo( "Peso item = " + dItemWeight );
	    								
	    								for( int j = 0; j < iQuantity; j++ )
	    		    					{
	    		    						if( iEventsInserted != 0 )
	    		    							lSmartEventTimestamp = (long) ( lSmartEventTimestamp - ( (double) lDuration * dItemWeight ) );
	    		    						
	    		    						if( this.setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sLevel, sItemBarcode, dItemWeight, lSmartEventTimestamp, lBomId, iMustIncrementExecutedOperations, iMustCompleteExecutedOperation, iJobState, sBarcodeDescription, sGenerator ) )
	    		    							iEventsInserted++;
	    		    						
	    		    						if( iEventsInserted >= iN )
	    		    							break;
	    		    					} 
	    							}
	    						}
	    						else
	    							break;
	    					}
	    					while( iEventsInserted < iN );
	    					
	    				}
	    				catch( Exception e )
	    				{
	    					if( m_oLogger != null )
	    						m_oLogger.LogThrown( "Error: ", e );
	    					else
	    						e.printStackTrace();
	    				}
	    				finally
	    				{
	    					try{ if( oItems != null ) oItems.close(); oItems = null; }  catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oItems.close ", e ); else e.printStackTrace(); }
	    				}
	    				
	    				// not enough events inserted: spread the remaining ones over all rows
	    				if( iEventsInserted < iN )
	    				{
		    				iN -= iEventsInserted;
		    				iEventsInserted = 0;
		    				
		    				oItems.beforeFirst();
		    				
		    				while( oItems.next() )
	    					{
	    						double dItemWeight = 1.0;
				    			int iItemPieces = 0;
				    			
				    			String sItemId = oItems.getString( "id" );
				    			String sItemBarcode = oItems.getString( "barcode" );
				    			long lBomId = oItems.getLong( "id" );
				    			int iQuantity = oItems.getInt( "quantity" );
				    			iItemPieces = this.getNumItemPieces( sItemId );
				    			
				    			if( iItemPieces != 0 )
				    				dItemWeight = (double) iItemPieces / (double) iJobPieces;
				    			
				    			if( m_oLogger != null ) m_oLogger.LogInfo( "Peso item = " + dItemWeight );
				    			
				    			for( int j = 0; j < iQuantity; j++ )
				    			{
				    				lSmartEventTimestamp = (long) ( lSmartEventTimestamp - ( (double) lDuration * dItemWeight ) );
				    					
				    				if( this.setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sLevel, sItemBarcode, dItemWeight, lSmartEventTimestamp, lBomId, iMustIncrementExecutedOperations, iMustCompleteExecutedOperation, iJobState, sBarcodeDescription, sGenerator ) )
				    					iEventsInserted++;
				    					
				    				if( iEventsInserted >= iN )
				    					break;
				    			}
				    				
				    			if( iEventsInserted >= iN )
				    				break;
	    					}
	    				}
	    			}
	    		}
	    		else if( !sLevel.equalsIgnoreCase( "job" ) )
	    		{
					// /////////////////////////////////////////////////////////////
					// 1-N phase with operation barcode SUB_ASSEMBLY_LEVEL
					// /////////////////////////////////////////////////////////////
	    			if( m_oLogger != null ) m_oLogger.LogInfo( "1-N phase: " + sLevel + " level" );
 
					String sLevel1 = sLevel;
					String sLevel2 = sLevel;
					
	    			if( sLevel.contains( "_and_" ) )
	    			{
	    				sLevel1 = sLevel.substring( 0, sLevel.indexOf( "_and_" ) );
	    				sLevel2 = sLevel.substring( sLevel.lastIndexOf( "_" ) + 1 );
	    			}
	    			
	    			ResultSet oResultSet = null;
	    			
	    			// set timestamp for each BOM row
		    		int iEventsInserted = 0;
		    		boolean havePiece = true;
		    		
		    		try
		    		{
	    				sSqlQuery = m_oSqlProperties.getProperty( "select_job_pieces" );
	    				oPreparedStatement = oConnection.prepareStatement( sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
	    				oPreparedStatement.setString( 1, sLevel1 );
	    				oPreparedStatement.setString( 2, sLevel2 );
	    				oPreparedStatement.setString( 3, sJobId );
	    				
	    				oResultSet = oPreparedStatement.executeQuery();
	    				
	    				if( oResultSet.next() == false )
	    					havePiece = false;
	    				
	    				if( havePiece )
	    				{
	    					sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
	    					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    					oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue( "id" ) ) );
	    					oPreparedStatement.execute();
	    						
		    	    		oResultSet.beforeFirst();
	    					
			    			do
			    			{
			    				if( !oResultSet.next() )
			    					break;
			    				
			    				// Check if this item is already handled by the User
			    				
			    				long lBomId = oResultSet.getLong( "id" );
			    				int iQty = oResultSet.getInt( "quantity" );
			    				String sBarcode = oResultSet.getString( "barcode" );
			    				String sBomLevel = oResultSet.getString( "sub_assembly_level_id" );
			    				
			    				boolean isOk = true;

			    				if( lBomEventId != lBomId )
								{
					    			ResultSet oEvents = null;
					    			
					    			sSqlQuery = m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
					    			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					    			oPreparedStatement.setLong( 1, lBomId );
					    			oPreparedStatement.setString( 2, sPhaseId );
					    				
					    			oEvents = oPreparedStatement.executeQuery();
					    				
					    			while( oEvents.next() )
					    			{
					    				int iNumEvents = oEvents.getInt( "num_events" );
					    					
					    				if( iQty <= iNumEvents )
					    					isOk = false;
					    				else
					    					iQty -= iNumEvents;
					    			}
								}
			    				
			    				if( isOk )
			    				{
			    					double dTimePerc = 1.0 / iN;
			    					
			    					for( int i = 0; i < iQty; i++ )
						    		{
						    			if( iEventsInserted != 0 )
						    				lSmartEventTimestamp = (long) ( lSmartEventTimestamp - ( (double)lDuration * dTimePerc ) );

						    			if( this.setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sBomLevel, sBarcode, dTimePerc, lSmartEventTimestamp, lBomId, iMustIncrementExecutedOperations, iMustCompleteExecutedOperation, iJobState, sBarcodeDescription, sGenerator ) )
						    				iEventsInserted++;
						    			
						    			if( iEventsInserted >= iN )
						    				break;
			    					}
			    				}
			    			}
			    			while( iEventsInserted < iN );
	    				}
		    			
		    			// not enough events inserted: spread the remaining ones over all rows
		    			if( iEventsInserted < iN )
		    			{
		    				iN -= iEventsInserted;
		    				iEventsInserted = 0;
		    				
		    				oResultSet.beforeFirst();
		    				
		    				while( oResultSet.next() )
		    	    		{
	    			    			long lBomId = oResultSet.getLong( "id" );
	    			    			int iQty = oResultSet.getInt( "quantity" );
	    			    			String sBarcode = oResultSet.getString( "barcode" );
	    			    			String sBomLevel = oResultSet.getString( "sub_assembly_level_id" );
		
	    			    			for( int i = 0; i < iQty; i++ )
	    			    			{
	    			    				double dTimePerc = 1.0 / iN;
	    			    				
	    			    				lSmartEventTimestamp = (long) ( lSmartEventTimestamp - ( ( (double)lDuration * dTimePerc ) * (double)iEventsInserted ) );
	    			    				
	    			    				if( this.setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sBomLevel, sBarcode, dTimePerc, lSmartEventTimestamp, lBomId, iMustIncrementExecutedOperations, iMustCompleteExecutedOperation, iJobState, sBarcodeDescription, sGenerator ) )
	    			    					iEventsInserted++;
	    			    				
	    			    				if( iEventsInserted >= iN )
	    			    					break;
	    			    			}
	    			    				
	    			    			if( iEventsInserted >= iN )
	    			    				break;
		    	    		}
		    			}
		    		}
	    			catch( Exception e )
	    			{
	    				if( m_oLogger != null )
	    					m_oLogger.LogThrown( "Error: ", e );
	    				else
	    					e.printStackTrace();
	    			}
	    			finally
	    			{
	    				try{ if( oResultSet != null ) oResultSet.close(); oResultSet = null; }  catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", e ); else e.printStackTrace(); }
	    			}
	    		}
	    		else
	    		{
	    			sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
	    			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    			oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue( "id" ) ) );
	    			oPreparedStatement.execute();
	    			
					// /////////////////////////////////////////////////////////////
					// 1-N phase with operation barcode JOB
					// /////////////////////////////////////////////////////////////
	    			
	    			double dTimePerc = 1.0 / iN;
	    			
	    			for( int i = 0; i < iN; i++ )
		    		{
		    			if( i != 0 )
		    				lSmartEventTimestamp = (long) ( lSmartEventTimestamp - ( ( (double)lDuration * dTimePerc ) * (double)i ) );
	    	    				
		    			if( this.setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sLevel, sBarcodeEvent, dTimePerc, lSmartEventTimestamp, 0, iMustIncrementExecutedOperations, iMustCompleteExecutedOperation, iJobState, sBarcodeDescription, sGenerator ) )
		    				isHandled = false;
		    		}
	    		}
	    	}
	    	catch( Exception e )
	    	{
	    		if( m_oLogger != null )
	    			m_oLogger.LogError( "ERROR in insertNEvents: " + e.getMessage() );
	    		else
	    			e.printStackTrace();
			}
	    	finally
	    	{
	    		try{ if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }  catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
	    		try{ m_oDatabaseManager.closeConnection( oConnection ); }   catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
	    	}
	    }
		
		return isHandled;
	}
}
