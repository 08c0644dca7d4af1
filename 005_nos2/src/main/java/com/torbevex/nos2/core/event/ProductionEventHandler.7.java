package com.torbevex.nos2.core.event;
import com.torbevex.nos2.scheduler.CoReports;
import com.torbevex.nos2.scheduler.MailManager;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;

public class ProductionEventHandler extends MessageHandlerBase
{
	private MailManager m_oMailManager;

	private boolean closeParent(Element oEvent, String sLevel, String sJobId, long lParentId, String sPhaseId, String sPhaseDescription, 
			int iJobState, String sCustomerOrderId, String sEventDate, String sBarcodeDescription, String sGenerator)
	{
		boolean isHandled = true;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sSqlQuery;
		Connection oConnection = null;

		if ((oConnection = m_oDatabaseManager.getConnection()) != null)
		{
			try
			{
				if (lParentId != 0)
				{
					String sLevel1 = sLevel;
					String sLevel2 = sLevel;
					
					if (sLevel.toLowerCase().contains("_and_"))
					{
						sLevel1 = sLevel.substring(0, sLevel.indexOf("_and_"));
						sLevel2 = sLevel.substring(sLevel.lastIndexOf("_")+ 1);
					}			
					//Select all brothers for this
					sSqlQuery = m_oSqlProperties.getProperty("select_bom_brothers");
					
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setLong(1, lParentId);
					oPreparedStatement.setString(2, sLevel1);
					oPreparedStatement.setString(3, sLevel2);
					oResultSet = oPreparedStatement.executeQuery();
					
					boolean isAllFinished = true;
					
					while (oResultSet.next())
					{
						long lBomId = oResultSet.getLong("id");
						int iBomQty = oResultSet.getInt("quantity");
						
						int iDone = 0;
						ResultSet oResultSet1 = null;
						
						try
						{
							sSqlQuery = m_oSqlProperties.getProperty("get_num_events_per_bom");
						
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setLong(1, lBomId);
							oResultSet1 = oPreparedStatement.executeQuery();
							
							while (oResultSet1.next())
							{
								iDone = oResultSet1.getInt("quantity_done");
							}
						}
						catch (Exception oException)
						{
							if (m_oLogger != null)
								m_oLogger.LogThrown("Error: ", oException);
							else
								oException.printStackTrace();
						}
						finally
						{
							try
							{
								if (oResultSet1 != null)
									oResultSet1.close();
								
								oResultSet1 = null;
							}
							catch (Exception oException)
							{
								if (m_oLogger != null)
									m_oLogger.LogThrown("Error during oResultSet1.close ", oException);
								else
									oException.printStackTrace();
							}
						}
						
						if (iBomQty > iDone)
						{
							isAllFinished = false;
							break;
						}
					}
					
					if (isAllFinished)
					{
						String sParentLevel = "";
						String sParentBarcode = "";
						
						if (m_oLogger != null)
							m_oLogger.LogDebug("CLOSING PARENT " + lParentId + " " + sParentLevel);
						//select level of parent
						sSqlQuery = m_oSqlProperties.getProperty("select_bom_by_id");
						
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setLong(1, lParentId);
						oResultSet = oPreparedStatement.executeQuery();
						
						while (oResultSet.next())
						{
							sParentLevel = oResultSet.getString("sub_assembly_level_id");
							sParentBarcode = oResultSet.getString("barcode");
						}
						
						//SELECT FINAL PHASE FOR CURRENT PARENT
						String sParentPhaseId = "";
						String sParentPhaseDesc = "";
						sSqlQuery = m_oSqlProperties.getProperty("select_final_phases");
						
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sParentLevel);
						oResultSet = oPreparedStatement.executeQuery();
						
						while (oResultSet.next())
						{
							sParentPhaseId = oResultSet.getString("id");
							sParentPhaseDesc = oResultSet.getString("description");
						}
						
						long lEventTimestamp = Long.valueOf(oEvent.getAttributeValue("timestamp"));
						
						if (!sParentPhaseId.equalsIgnoreCase(""))
							setUserActivityEvent(oEvent, sParentPhaseId, sParentPhaseDesc, sParentLevel, sParentBarcode, 0.0D, lEventTimestamp, lParentId, 1, 1, iJobState, sBarcodeDescription, sGenerator);
						else
							setUserActivityEvent(oEvent, sPhaseId, sPhaseDescription, sParentLevel, sParentBarcode, 0.0D, lEventTimestamp, lParentId, 1, 1, iJobState, sBarcodeDescription, sGenerator);
					}
				}
				else
				{
					if (sLevel.equalsIgnoreCase("item"))
					{
						closeCustomerOrder(sCustomerOrderId, sEventDate);
						
						if ((iJobState != 3) && (iJobState != 4))
						{
							//SELECT ALL BROTHERS FOR THIS WO ITEM
							sSqlQuery = m_oSqlProperties.getProperty("select_item_brothers");
							
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sJobId);
							oPreparedStatement.setString(2, sLevel);
							oResultSet = oPreparedStatement.executeQuery();
							
							boolean isAllFinished = true;
							
							while (oResultSet.next())
							{
								long lBomId = oResultSet.getLong("id");
								int iBomQty = oResultSet.getInt("quantity");
								
								int iDone = 0;
								ResultSet oResultSet1 = null;
								
								try
								{
									sSqlQuery = m_oSqlProperties.getProperty("get_num_events_per_bom");
								
									oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
									oPreparedStatement.setLong(1, lBomId);
									oResultSet1 = oPreparedStatement.executeQuery();
									
									while (oResultSet1.next())
									{
										iDone = oResultSet1.getInt("quantity_done");
									}
								}
								catch (Exception oException)
								{
									if (m_oLogger != null)
										m_oLogger.LogThrown("Error: ", oException);
									else
										oException.printStackTrace();
								}
								finally
								{
									try
									{
										if (oResultSet1 != null)
											oResultSet1.close();
										
										oResultSet1 = null;
									}
									catch (Exception oException)
									{
										if (m_oLogger != null)
											m_oLogger.LogThrown("Error during oResultSet1.close ", oException);
										else
											oException.printStackTrace();
									}
								}
								
								if (iBomQty > iDone)
								{
									isAllFinished = false;
									break;
								}
							}
							
							if (isAllFinished)
							{	
								isHandled = closeJob(sJobId);
							}
						}
					}
				}
			}
			catch (Exception oException)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error in closeParent: ", oException);
				else
					oException.printStackTrace();
				
				isHandled = false;
			}
			finally
			{
				try
				{
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					
					oPreparedStatement = null;
				}
				catch (Exception oException)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);
					else
						oException.printStackTrace();
				}

				try
				{
					if (oResultSet != null)
						oResultSet.close();
					
					oResultSet = null;
				}
				catch (Exception oException)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);
					else
						oException.printStackTrace();
				}

				try
				{
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception oException)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);
					else
						oException.printStackTrace();
				}
			}
		}
		
		return isHandled;
	}
	
	private boolean closeCustomerOrder(String sCustomerOrderId, String sEventDate)
	{
		boolean isHandled = true;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sSqlQuery;
		Connection oConnection = null;

		if ((oConnection = m_oDatabaseManager.getConnection()) != null)
		{
			try
			{
				int iOrderState = 0;
				//check if current is not cloded or completed
				sSqlQuery = m_oSqlProperties.getProperty("select_customer_order");
				
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sCustomerOrderId);
				oResultSet = oPreparedStatement.executeQuery();
				
				if (oResultSet.next())
					iOrderState = oResultSet.getInt("state");
				
				if ((iOrderState != 3) && (iOrderState != 4))
				{
					sSqlQuery = m_oSqlProperties.getProperty("check_if_completed");
					
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sCustomerOrderId);
					oResultSet = oPreparedStatement.executeQuery();
					
					if (oResultSet.next())
					{
						int iItemQty = oResultSet.getInt("num_items");
						int iItemDone = oResultSet.getInt("done");
					
						if (m_oLogger != null)
							m_oLogger.LogInfo("NUM. ITEM = " + iItemQty + " done = " + iItemDone);
						
						if (iItemQty <= iItemDone)
						{
							if (m_oLogger != null)
								m_oLogger.LogInfo("CLOSING CUSTOMER ORDER " + sCustomerOrderId);
							
							sSqlQuery = m_oSqlProperties.getProperty("update_customer_order");
							
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setDate(1, Date.valueOf(sEventDate));
							oPreparedStatement.setString(2, sCustomerOrderId);
							oPreparedStatement.execute();
							
							if (m_oLogger != null)
								m_oLogger.LogInfo("Customer Order " + sCustomerOrderId + " correctly closed");
							
							//CHECK IF IN THIS CUSTOMER EXIST SERIAL NUMBER SAVED
							try
							{
								sSqlQuery = m_oSqlProperties.getProperty("select_items_x_serial_numbers_job");
								
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1, sCustomerOrderId);
								oResultSet = oPreparedStatement.executeQuery();
								
								if (oResultSet.next())
								{
									int iSerialNumbers = oResultSet.getInt("serial_numbers");
									
									if (iSerialNumbers > 0)
									{
										//at least one
										sSqlQuery = m_oSqlProperties.getProperty("update_customer_order_wi_ready");
										
										oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
										oPreparedStatement.setString(1, sCustomerOrderId);
										oPreparedStatement.execute();
									}
								}
							}
							catch (Exception oException)
							{
								if (m_oLogger != null)
									m_oLogger.LogError("ERROR in closing customer order " + sCustomerOrderId);
							}
							
							
							CoReports oCoReports = new CoReports(m_oDatabaseManager, m_oMailManager, m_oLogger, "co_close");
							oCoReports.setJobId(sCustomerOrderId);
							oCoReports.start();
						}
					}
				}
			}
			catch (Exception oException)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error in closeCustomerOrder: ", oException);
				else
					oException.printStackTrace();
			}
			finally
			{
				try
				{
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					
					oPreparedStatement = null;
				}
				catch (Exception oException)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);
					else
						oException.printStackTrace();
				}

				try
				{
					if (oResultSet != null)
						oResultSet.close();
					
					oResultSet = null;
				}
				catch (Exception oException)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);
					else
						oException.printStackTrace();
				}

				try
				{
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception oException)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);
					else
						oException.printStackTrace();
				}
			}
		}
		
		return isHandled;
	}
}
