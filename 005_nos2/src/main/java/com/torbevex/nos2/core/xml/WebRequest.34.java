package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Element;

public class WebRequest
{

	private Logger m_oLogger = null;
	private DatabaseManager m_oDatabaseManager = null;
	private XMLQueryProperties m_oXMLSqlProperties = null;

	private String insertItem( Element oRowElement )
	{
		String sException = "";
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection = null;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				String sType = "job";

				String sItemId = oRowElement.getAttributeValue( "id" );
				String sJobId = oRowElement.getAttributeValue( "job_id" );
				if( sJobId == null )
				{
					sJobId = oRowElement.getAttributeValue( "customer_order_id" );
					sType = "customer_order";
				}
				String sModelId = oRowElement.getAttributeValue( "model_id" );

				int iItemQuantity = Integer.parseInt( oRowElement.getAttributeValue( "quantity" ) );

				sSqlQuery = ( sType.equals( "job" ) ) ? m_oXMLSqlProperties.getProperty( "get_item" ) : m_oXMLSqlProperties.getProperty( "get_co_item" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sItemId );
				oPreparedStatement.setString( 2, sJobId );
				oResultSet = oPreparedStatement.executeQuery();

				int iCountItems = 0;
				String sItemBarcode = "";
				String sitemPosition = "";
				String sItemCode = "";

				while( oResultSet.next() )
				{
					iCountItems++;

					long lItemId = oResultSet.getLong( "id" );

					if( iCountItems > iItemQuantity )
					{
						// delete item
						sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_item_by_id" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setLong( 1, lItemId );
						oPreparedStatement.execute();
					}
					else
					{
						// memorizzo id barcode e position
						sItemBarcode = oResultSet.getString( "barcode" );
						sitemPosition = oResultSet.getString( "position" );
						sItemCode = oResultSet.getString( "code" );

						Element oItemElement = new Element( "ITEMS" );
						Element oItemElement1 = (Element)oRowElement.clone();
						oItemElement1.removeAttribute( "name" );
						oItemElement1.removeAttribute( "id" );
						oItemElement1.removeAttribute( "width" );
						oItemElement1.removeAttribute( "height" );

						oItemElement1.removeAttribute( "quantity" );
						oItemElement1.setAttribute( "quantity", "1" );
						oItemElement.setAttribute( "id", "id=" + lItemId );
						List oAttributes = oItemElement1.getAttributes();

						if( oAttributes != null )
						{
							Iterator iter = oAttributes.iterator();
							while( iter.hasNext() )
							{
								Attribute oAttribute = (Attribute)( (Attribute)iter.next() ).clone();
								oItemElement.setAttribute( oAttribute );
							}
						}
						executeUpdate( oItemElement );

						// delete BOM
						sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_bom" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, String.valueOf( lItemId ) );
						oPreparedStatement.execute();
						sException = insertBomElements( String.valueOf( lItemId ), sModelId, 1 );

						// update items_x_measures width
						Element oMeasureElement = new Element( "ITEMS_X_MEASURES" );
						oMeasureElement.setAttribute( "id", "item_id=" + String.valueOf( lItemId ) + ";measure_id=width" );
						oMeasureElement.setAttribute( "value", oRowElement.getAttributeValue( "width" ) );
						executeUpdate( oMeasureElement );

						// update items_x_measures height
						oMeasureElement = new Element( "ITEMS_X_MEASURES" );
						oMeasureElement.setAttribute( "id", "item_id=" + String.valueOf( lItemId ) + ";measure_id=height" );
						oMeasureElement.setAttribute( "value", oRowElement.getAttributeValue( "height" ) );
						executeUpdate( oMeasureElement );

					}
				}

				if( iCountItems < iItemQuantity )
				{
					XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );

					for( int i = iCountItems; i < iItemQuantity; i++ )
					{
						if( iCountItems == 0 )
						{
							// insert item
							sSqlQuery = m_oXMLSqlProperties.getProperty( "get_job_barcode" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sJobId );
							oResultSet = oPreparedStatement.executeQuery();

							while( oResultSet.next() )
							{
								sItemBarcode = oResultSet.getString( "barcode" );
							}

							// insert barcode item
							int iNumItems = 0;
							sSqlQuery = m_oXMLSqlProperties.getProperty( "get_job_num_items" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sJobId );
							oResultSet = oPreparedStatement.executeQuery();

							while( oResultSet.next() )
							{
								iNumItems = oResultSet.getInt( "items" );
							}

							iNumItems++;

							sitemPosition = String.valueOf( iNumItems );
							String sVox = ( iNumItems < 10 ) ? "0" : "";
							sVox += String.valueOf( iNumItems );
							sItemBarcode = sItemBarcode.substring( 0, 6 ) + sVox + "0000";

							Element oBarcodeElement = new Element( "barcodes" );
							oBarcodeElement.setAttribute( "id", sItemBarcode );
							oBarcodeElement.setAttribute( "description", "item" );

							String sInsertResult = oUtil.insertRow( oBarcodeElement, "barcodes" );
							if( sInsertResult.equalsIgnoreCase( "OK" ) )
							{
								if( m_oLogger != null ) m_oLogger.LogDebug( "inserito nuovo barcode di item " + sItemBarcode );
							}
						}

						Element oIemElement = (Element)oRowElement.clone();
						oIemElement.removeAttribute( "name" );
						oIemElement.removeAttribute( "id" );
						oIemElement.removeAttribute( "width" );
						oIemElement.removeAttribute( "height" );
						oIemElement.removeAttribute( "quantity" );
						oIemElement.setAttribute( "customer_order_id", sJobId );
						oIemElement.setAttribute( "job_id", sJobId );
						oIemElement.setAttribute( "barcode", sItemBarcode );
						oIemElement.setAttribute( "code", ( sItemCode.equals( "" ) ) ? sItemId : sItemCode );
						oIemElement.setAttribute( "image_id", "1" );
						oIemElement.setAttribute( "quantity", "1" );
						oIemElement.setAttribute( "position", sitemPosition );

						long lItemId = oUtil.insertRowReturningId( oIemElement, "items" );

						iCountItems++;

						if( lItemId != 0 )
						{
							if( m_oLogger != null ) m_oLogger.LogDebug( "inserito item " + sItemId );
						}

						// update num structures
						sSqlQuery = m_oXMLSqlProperties.getProperty( "update_num_structures2" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sJobId );
						oPreparedStatement.executeUpdate();

						// insert items_x_measures width
						String sWidth = oRowElement.getAttributeValue( "width" );
						if( sWidth == null ) sWidth = "0";
						Element oMeasureElement = new Element( "ITEMS_X_MEASURES" );
						oMeasureElement.setAttribute( "item_id", String.valueOf( lItemId ) );
						oMeasureElement.setAttribute( "measure_id", "width" );
						oMeasureElement.setAttribute( "value", sWidth );
						oMeasureElement.setAttribute( "measure_unit", "mm" );

						String sInsertResult = oUtil.insertRow( oMeasureElement, "items_x_measures" );

						// insert items_x_measures height
						String sHeight = oRowElement.getAttributeValue( "height" );
						if( sHeight == null ) sHeight = "0";
						Element oMeasureElement1 = new Element( "ITEMS_X_MEASURES" );
						oMeasureElement1.setAttribute( "item_id", String.valueOf( lItemId ) );
						oMeasureElement1.setAttribute( "measure_id", "height" );
						oMeasureElement1.setAttribute( "value", sHeight );
						oMeasureElement1.setAttribute( "measure_unit", "mm" );

						sInsertResult = oUtil.insertRow( oMeasureElement1, "items_x_measures" );

						// insert item bom
						Element oBomElement = new Element( "BOM" );
						oBomElement.setAttribute( "sub_assembly_level_id", "item" );
						oBomElement.setAttribute( "barcode", sItemBarcode );
						oBomElement.setAttribute( "quantity", "1" );
						oBomElement.setAttribute( "item_id", String.valueOf( lItemId ) );
						sInsertResult = oUtil.insertRow( oBomElement, "BOM" );

						if( sInsertResult.equalsIgnoreCase( "OK" ) )
						{
							if( m_oLogger != null ) m_oLogger.LogDebug( "inserito BOM item " + String.valueOf( lItemId ) );
						}

						sException = insertBomElements( String.valueOf( lItemId ), sModelId, 1 );
					}
				}
			}
			catch( Exception e0 )
			{
				sException = e0.getMessage();
				if( m_oLogger != null ) m_oLogger.LogThrown( "Error in insertItem ", e0 );
				else
				{
					e0.printStackTrace();
				}
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null ) oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception e1 )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e1 );
					else
					{
						e1.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null ) oResultSet.close();
					oResultSet = null;
				}
				catch( Exception e2 )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e2 );
					else
					{
						e2.printStackTrace();
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e3 )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e3 );
					else
					{
						e3.printStackTrace();
					}
				}
			}
		}

		return sException;
	}

	private String insertBomElements( String sItemId, String sModelId, int iItemQuantity )
	{
		String sException = "";
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection = null;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				long lBomId = 0;
				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_bom" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sItemId );
				oResultSet = oPreparedStatement.executeQuery();
				if( oResultSet.next() )
				{
					lBomId = (long)oResultSet.getLong( "id" );
				}

				if( lBomId != 0 && sModelId != null && !sModelId.equals( "" ) )
				{
					Hashtable oLevelTable = new Hashtable();

					sSqlQuery = m_oXMLSqlProperties.getProperty( "get_model_x_levels" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sModelId );
					oResultSet = oPreparedStatement.executeQuery();
					while( oResultSet.next() )
					{
						String sLevelId = oResultSet.getString( "sub_assembly_level_id" );
						int iQuantity = (int)oResultSet.getInt( "quantity" );

						iQuantity *= iItemQuantity;

						oLevelTable.put( sLevelId, iQuantity );
					}

					if( !oLevelTable.isEmpty() )
					{
						Set oLevelKeys = oLevelTable.keySet();

						// sottrae il num mullion al piece
						int iMullionsAndTransoms = 0;
						try
						{
							iMullionsAndTransoms = (int)( (Integer)oLevelTable.get( "mullion" ) ).intValue() + (int)( (Integer)oLevelTable.get( "transom" ) ).intValue();
						}
						catch( Exception e )
						{}

						int iPieceNum = ( oLevelTable.get( "piece" ) != null ) ? (int)( (Integer)oLevelTable.get( "piece" ) ).intValue() - iMullionsAndTransoms : 0;

						oLevelTable.remove( "piece" );
						oLevelTable.put( "piece", iPieceNum );

						Iterator oIterator = oLevelKeys.iterator();
						while( oIterator.hasNext() )
						{
							String sLevelId = (String)oIterator.next();
							int nQuantity = (int)( (Integer)oLevelTable.get( sLevelId ) ).intValue();

							if( !( sLevelId.equalsIgnoreCase( "job" ) || sLevelId.equalsIgnoreCase( "item" ) || sLevelId.toLowerCase().contains( "_and_" ) ) )
							{
								if( sLevelId.equalsIgnoreCase( "transom" ) || sLevelId.equalsIgnoreCase( "mullion" ) )
								{
									String sCategoryId = ( sLevelId.equalsIgnoreCase( "transom" ) ) ? "8070" : "8060";
									try
									{
										sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_category" );
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString( 1, sCategoryId );
										oPreparedStatement.execute();
									}
									catch( Exception e )
									{
										if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
										else
										{
											e.printStackTrace();
										}
									}

									try
									{
										sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_web_component" );
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString( 1, "NOS2_" + sCategoryId );
										oPreparedStatement.setString( 2, sCategoryId );
										oPreparedStatement.setString( 3, "PIECE" );
										oPreparedStatement.execute();
									}
									catch( Exception e )
									{
										if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
										else
										{
											e.printStackTrace();
										}
									}

									sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_bom" );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, "piece" );
									oPreparedStatement.setString( 2, "NOS2_" + sCategoryId );
									oPreparedStatement.setString( 3, sItemId );
									oPreparedStatement.setLong( 4, lBomId );
									oPreparedStatement.setString( 5, "" );
									oPreparedStatement.setInt( 6, nQuantity );
									oPreparedStatement.setInt( 7, 0 );
									oPreparedStatement.execute();
								}
								else
								{
									sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_bom" );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, sLevelId );
									oPreparedStatement.setNull( 2, java.sql.Types.VARCHAR );
									oPreparedStatement.setString( 3, sItemId );
									oPreparedStatement.setLong( 4, lBomId );
									oPreparedStatement.setString( 5, "" );
									oPreparedStatement.setInt( 6, nQuantity );
									oPreparedStatement.setInt( 7, 0 );
									oPreparedStatement.execute();
								}
							}
						}
					}
				}
			}
			catch( Exception e0 )
			{
				sException = e0.getMessage();
				if( m_oLogger != null ) m_oLogger.LogThrown( "Error in insertBomElements ", e0 );
				else
				{
					e0.printStackTrace();
				}
				m_oLogger.LogError( "ERROR in insertBomElements " + e0.getMessage() );
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null ) oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception e1 )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e1 );
					else
					{
						e1.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null ) oResultSet.close();
					oResultSet = null;
				}
				catch( Exception e2 )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e2 );
					else
					{
						e2.printStackTrace();
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e3 )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e3 );
					else
					{
						e3.printStackTrace();
					}
				}
			}
		}

		return sException;
	}
}
