package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.text.SimpleDateFormat;
import org.jdom.Element;

public class WebRequest {

	private Logger m_oLogger = null;
	private DatabaseManager m_oDatabaseManager = null;
	
	private XMLQueryProperties m_oXMLSqlProperties = null;
	private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	
	private String  InsertProductionEventMessage( Element oRowElement )
	{
		String sException = new String();
		String sSqlQuery = new String();
		java.sql.PreparedStatement oPreparedStatement = null;
		java.sql.ResultSet oResultSet = null;

		java.sql.Connection oConnection = null;
		if( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				String sWorkstationId = oRowElement.getAttributeValue("workstation");
				String sPhaseId = oRowElement.getAttributeValue("phase");
				String sEventDate = oRowElement.getAttributeValue("event_date");
				String sJobId = oRowElement.getAttributeValue("job");
				String sVox = oRowElement.getAttributeValue("vox").startsWith("0") ? oRowElement.getAttributeValue("vox").substring(1) : oRowElement.getAttributeValue("vox");
				String sOperations = oRowElement.getAttributeValue("operations");
				String sIndirect = oRowElement.getAttributeValue("indirect");
				String sTimeFrom = oRowElement.getAttributeValue("timeFrom");
				String sTimeTo = oRowElement.getAttributeValue("timeTo");
				String sGenerator = oRowElement.getAttributeValue("generator");
				
				long duration = 0l;
				if(oRowElement.getAttributeValue("duration") != null)
					duration = Long.parseLong(oRowElement.getAttributeValue("duration"));
				
				long eventTimestamp = 0l;
				if(oRowElement.getAttributeValue("timestamp") != null)
					eventTimestamp = Long.parseLong(oRowElement.getAttributeValue("timestamp"));
				
				String sOperator = oRowElement.getAttributeValue("operator");//iButton
				String sPhaseLevel = oRowElement.getAttributeValue("level");
				String sBarcode = oRowElement.getAttributeValue("barcode");
				String sBarcodeLevel = oRowElement.getAttributeValue("barcode_level");
				String sEndtype = oRowElement.getAttributeValue("end_type");
				String sEndtype2 = oRowElement.getAttributeValue("end_type2");
				
				boolean isAllEvents = true;
				String sSmart = "";
				int iPhaseLevel = 0;
				int iBarcodeLevel = 0;
				String sDeviceId = "";
				String sDeviceType = "";
				
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_user_ibutton" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				
				oPreparedStatement.setString(1, sOperator);
				oResultSet = oPreparedStatement.executeQuery();
				
				while( oResultSet.next() ) {
					sDeviceId = oResultSet.getString( "id" );
					sDeviceType = oResultSet.getString( "type" );
				}
				
				if(!sIndirect.equalsIgnoreCase("1"))
				{
					if(sBarcode == null || sBarcode.equals("")) {
						sSqlQuery = m_oXMLSqlProperties.getProperty( "get_job_barcode");
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						
						oPreparedStatement.setString(1, sJobId);
						oResultSet = oPreparedStatement.executeQuery();
						
						while( oResultSet.next() ) {
							sBarcode = oResultSet.getString( "barcode" );
						}
						
						if(!sBarcode.equals(""))
						{
							if(!sVox.equals("")) {
								sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_by_position" );
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								
								oPreparedStatement.setString(1, sJobId);
								oPreparedStatement.setString(2, sVox);
								oResultSet = oPreparedStatement.executeQuery();
		
								while( oResultSet.next() ) {
									sBarcode = oResultSet.getString( "barcode" );
									iBarcodeLevel = 2;
									sBarcodeLevel = "item";
								}
							} else {
								iBarcodeLevel = 1;
							}
						}
					} else {
						if(!sVox.equals("") && sBarcodeLevel.equalsIgnoreCase("job")) {
							sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_by_position" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							
							oPreparedStatement.setString(1, sJobId);
							oPreparedStatement.setString(2, sVox);
							oResultSet = oPreparedStatement.executeQuery();
		
							while( oResultSet.next() ) {
								sBarcode = oResultSet.getString( "barcode" );
								iBarcodeLevel = 2;
								sBarcodeLevel = "item";
							}
						} else {
							sSqlQuery = m_oXMLSqlProperties.getProperty( "get_level" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							
							oPreparedStatement.setString(1, sBarcodeLevel);
							oResultSet = oPreparedStatement.executeQuery();
							
							while( oResultSet.next() ) {
								iBarcodeLevel = oResultSet.getInt( "level" );
							}
						}
					}
					
					sSqlQuery = m_oXMLSqlProperties.getProperty( "get_level" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					
					oPreparedStatement.setString(1, sPhaseLevel);
					oResultSet = oPreparedStatement.executeQuery();
					
					while( oResultSet.next() ) {
						iPhaseLevel = oResultSet.getInt( "level" );
					}
					
				}
				
				if(sIndirect.equalsIgnoreCase("1") && sWorkstationId.equals(""))
					isAllEvents = false;
				
				if(!sBarcode.equals("") && iPhaseLevel > iBarcodeLevel)
					sSmart = "1";
				
				String sMsgType = "TIME_MSG";
				if(sPhaseLevel != null && sPhaseLevel.equalsIgnoreCase("job")) {
					if(sEndtype != null && sEndtype.equalsIgnoreCase("no")) {
						sMsgType = "SUSPENSION_MSG";
					}
				} else {
					if(sEndtype2 != null && sEndtype2.equalsIgnoreCase("no")) {
						sMsgType = "SUSPENSION_MSG";
					}
				}
				
				java.sql.Date event_date = null;
				
				java.text.SimpleDateFormat DateFormatter = new java.text.SimpleDateFormat( "yyyy-MM-dd" );
				try {
					event_date = new java.sql.Date( ((java.util.Date) DateFormatter.parse(sEventDate)).getTime() );
				}
				catch( Exception e ) {}
				
				java.text.SimpleDateFormat TimeFormatter = new java.text.SimpleDateFormat( "HH:mm:ss" );
				
				java.sql.Time oTimeTo = null;
				try {
					oTimeTo = new java.sql.Time( ((java.util.Date) TimeFormatter.parse(sTimeTo)).getTime() );
				}
				catch( Exception e ) {}
				
				long lTime = 0;
				if(duration != 0) {
					lTime = duration;
				} else {
					java.sql.Time oTimeFrom = null;
					try {
						oTimeFrom = new java.sql.Time( ((java.util.Date) TimeFormatter.parse(sTimeFrom)).getTime() );
					}
					catch( Exception e ) {}
					
					if(oTimeFrom != null && oTimeTo != null)
						lTime = oTimeTo.getTime() - oTimeFrom.getTime();
				}
				
				long lTimestamp = 0l;
				if(eventTimestamp != 0) {
					lTimestamp = eventTimestamp;
				} else {
					String sActivityTimestamp = sEventDate + " " + sTimeTo;
					lTimestamp = m_oExtendDateFormat.parse(sActivityTimestamp).getTime();
				}
				
				String sMessage = "{MACHINE_ID=" + sWorkstationId  
								+ ",USER=" + sDeviceId
								+ ",USER_TYPE=" + sDeviceType
								+ ",PHASE_ID=" + sPhaseId 
								+ ",WORKING=" + lTime 
								+ ",BARCODE=" + sBarcode 
								+ ",JOB_NAME=" + sBarcode 
								+ ",OPERATIONS=" + sOperations
								+ ",TIME=" + lTimestamp
								+ ",TYPE=" + sMsgType 
								+ ",SMART=" + sSmart
								+ (sGenerator != null ? (",GENERATOR=" + sGenerator) : "")
								+ ",QUEUE=PRODUCTION_EVENT"
								+ ",MESSAGEID=0,INSERT_TYPE=MANUAL}";

				sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_device_message" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setLong(1, lTimestamp);
				oPreparedStatement.setString(2, sMessage);
				oPreparedStatement.setInt(3, 1);
				oPreparedStatement.execute();
				
				if(m_oLogger != null)
					m_oLogger.LogDebug("NEW DEVICE MESSAGE INSERTED = " + sMessage);
			}
			catch( Exception e ) {
				sException = e.getMessage();

				if(m_oLogger != null)
					m_oLogger.LogThrown("Error: ",e);
				else
					e.printStackTrace();
			}
			finally
			{
				try { if( oPreparedStatement != null ) { oPreparedStatement.close(); } oPreparedStatement = null; } catch( Exception e ) { if(m_oLogger != null) { m_oLogger.LogThrown("Error during oPreparedStatement.close ",e); } else e.printStackTrace(); }
				try { if( oResultSet != null ) { oResultSet.close(); } oResultSet = null; } catch( Exception e ) { if(m_oLogger != null) { m_oLogger.LogThrown("Error during oResultSet.close ",e); } else e.printStackTrace(); }
				try { m_oDatabaseManager.closeConnection( oConnection ); } catch( Exception e ) { if(m_oLogger != null) { m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",e); } else e.printStackTrace(); }
			}
		}
		return sException;
	}
	
	private String  InsertField( Element oRowElement )
	{
		String sException = new String();
		String sSqlQuery = new String();
		java.sql.PreparedStatement oPreparedStatement = null;
		java.sql.ResultSet oResultSet = null;

		java.sql.Connection oConnection = null;
		if( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				String sFieldId = oRowElement.getAttributeValue("id");
				boolean isDeleted = Boolean.valueOf(oRowElement.getAttributeValue("deleted"));
				String sTableName = oRowElement.getAttributeValue("table_name");
				
				// table and column names go into DDL text, so only plain identifiers are accepted
				if( sFieldId == null || !sFieldId.matches("\\w+") || sTableName == null || !sTableName.matches("[\\w.]+") )
					throw new java.sql.SQLException( "Invalid table or field name" );
				
				if(isDeleted) {
					oPreparedStatement = oConnection.prepareStatement( "alter table " + sTableName + " drop column if exists " + sFieldId );
					oPreparedStatement.executeUpdate();
					
					sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_additional_field" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString(1, sFieldId);
					oPreparedStatement.setString(2, sTableName);
					oPreparedStatement.execute();
					
					sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_field_values" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString(1, sFieldId);
					oPreparedStatement.setString(2, sTableName);
					oPreparedStatement.execute();
				} else {
					String sFieldName = oRowElement.getAttributeValue("name");
					String sFieldType = oRowElement.getAttributeValue("type");
					String sFieldMultiple = oRowElement.getAttributeValue("multiple_value");
					String sFieldValue = oRowElement.getAttributeValue("value");
					
					sSqlQuery = m_oXMLSqlProperties.getProperty( "check_additional_field" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString(1, sFieldId);
					oPreparedStatement.setString(2, sTableName);
					oResultSet = oPreparedStatement.executeQuery();
					
					if( oResultSet.next() ) {
						sSqlQuery = m_oXMLSqlProperties.getProperty( "update_additional_field" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString(1, sFieldName);
						oPreparedStatement.setString(2, sFieldMultiple);
						oPreparedStatement.setString(3, sFieldId);
						oPreparedStatement.setString(4, sTableName);
						oPreparedStatement.executeUpdate();
						
						sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_field_values" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString(1, sFieldId);
						oPreparedStatement.setString(2, sTableName);
						oPreparedStatement.execute();
					} else {
						String sColumnType = sFieldType;
						if(sFieldType.equalsIgnoreCase("varchar") || sFieldType.equalsIgnoreCase("barcode")) {
							sColumnType = "varchar(100)";
						} else if (sFieldType.equalsIgnoreCase("boolean")) {
							sColumnType = "smallint";
						}
						
						if( !sColumnType.matches("\\w+( \\w+)*( ?\\( ?\\d+( ?, ?\\d+)? ?\\))?") )
							throw new java.sql.SQLException( "Invalid column type" );
						
						oPreparedStatement = oConnection.prepareStatement( "alter table " + sTableName + " add column " + sFieldId + " " + sColumnType + " NULL" );
						oPreparedStatement.executeUpdate();
			
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_additional_field2" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString(1, sFieldId);
						oPreparedStatement.setString(2, sTableName);
						oPreparedStatement.setString(3, sFieldName);
						oPreparedStatement.setString(4, sFieldType);
						oPreparedStatement.setString(5, sFieldMultiple);
						oPreparedStatement.execute();
					}
					
					java.util.StringTokenizer oStringTokenizer = new java.util.StringTokenizer( sFieldValue, "|" );
					while( oStringTokenizer.hasMoreTokens() ) {
						
						String sToken = oStringTokenizer.nextToken();
						String sValueNumber = sToken.substring(0,sToken.indexOf("."));
						String sValue = sToken.substring(sToken.indexOf(".")+1);

						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_field_value" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString(1, sFieldId);
						oPreparedStatement.setString(2, sTableName);
						oPreparedStatement.setString(3, sValueNumber);
						oPreparedStatement.setString(4, sValue);
						oPreparedStatement.execute();
					}
				}
			}
			catch( Exception e ) {
				sException = e.getMessage();

				if(m_oLogger != null)
					m_oLogger.LogThrown("Error: ",e);
				else
					e.printStackTrace();
			}
			finally
			{
				try { if( oPreparedStatement != null ) { oPreparedStatement.close(); } oPreparedStatement = null; } catch( Exception e ) { if(m_oLogger != null) { m_oLogger.LogThrown("Error during oPreparedStatement.close ",e); } else e.printStackTrace(); }
				try { if( oResultSet != null ) { oResultSet.close(); } oResultSet = null; } catch( Exception e ) { if(m_oLogger != null) { m_oLogger.LogThrown("Error during oResultSet.close ",e); } else e.printStackTrace(); }
				try { m_oDatabaseManager.closeConnection( oConnection ); } catch( Exception e ) { if(m_oLogger != null) { m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",e); } else e.printStackTrace(); }
			}
		}
		return sException;
	}
	
}
