package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.CE.DocumentsCreator;
import com.torbevex.nos2.CE.thread.OwnerThread;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.CoReports;
import com.torbevex.nos2.scheduler.JobReports;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.scheduler.TimerHandler;
import com.torbevex.nos2.util.Logger;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class WebRequest
{
    private Logger                  m_oLogger;          
    private DatabaseManager         m_oDatabaseManager; 
    private XMLQueryProperties      m_oXMLSqlProperties;
    private TimerHandler            m_oTimerHandler;    
    private MailManager             m_oMailManager;    
    private SimpleDateFormat        m_oDateFormat=new SimpleDateFormat("yyyy-MM-dd");    
    private SimpleDateFormat        m_oExtendDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    

	
	/**
	 * update the content of the internal tables  
	 * @param oDocument the request document
	 * @param oOutputRootElement the response root
	 * @return	the response root, or the error response if any update failed 
	 */
    private Element handleUpdateRequest( Document oDocument, Element oOutputRootElement )
    {
		String					sSqlQuery="";
		PreparedStatement 		oPreparedStatement=null;
		ResultSet 				oResultSet=null;
		Element					oRootElement=oDocument.getRootElement();
		Element					oResultElement=new Element("RESULT");
		boolean					isError=false;
		Element 				oRootErrorElement=new Element("NOS2_WEB_RESPONSE");
		Element					oResultErrorElement=new Element("RESULT");

		oResultElement.setText("OK");
		oOutputRootElement.addContent(oResultElement);
		Connection oConnection=null;
		if ((oConnection=m_oDatabaseManager.getConnection())!=null)
		{
			try
			{
				List oTableList=oRootElement.getChildren();
				if (oTableList!=null && !oTableList.isEmpty() )
				{
					Iterator oTableListIterator=oTableList.iterator();
					while (oTableListIterator.hasNext())
					{
						Element oTableElement=(Element)oTableListIterator.next();
						int		iRes=0;
						boolean isCloseJob=false;
						try
						{
							String 	sRecipients="";
							if ( oTableElement.getName().equalsIgnoreCase("WORKSTATIONS") ||
								 oTableElement.getName().equalsIgnoreCase("TOOLS") )
							{
							 	sRecipients=oTableElement.getAttributeValue("recipients");
								if ( sRecipients!=null )
									oTableElement.removeAttribute("recipients");
							}
							if ( oTableElement.getName().equalsIgnoreCase("CALENDAR_DAYS"))
							{
								String sQueryName="update_" + oTableElement.getName().toLowerCase();
								sSqlQuery=m_oXMLSqlProperties.getProperty(sQueryName);
								String 	sStartDate=oTableElement.getAttributeValue("start_date");
								String 	sEndDate=oTableElement.getAttributeValue("end_date");
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setDate( 1, java.sql.Date.valueOf(sStartDate) );
								oPreparedStatement.setDate( 2, java.sql.Date.valueOf(sEndDate) );
								iRes=oPreparedStatement.executeUpdate();
							}
							else if ( oTableElement.getName().equalsIgnoreCase("SCHEDULED_ITEMS"))
							{
							String 				sSchedulingId=oTableElement.getAttributeValue("ID");
							sSchedulingId=sSchedulingId.substring(sSchedulingId.indexOf("=")+1);
							String 				sStartDate=oTableElement.getAttributeValue("START_DATE");
							if (sStartDate==null)
								iRes=executeUpdate(oTableElement);
							else
							{
								Element 			oScheduledItem=(Element)oTableElement.clone();
								oScheduledItem.removeAttribute("REPORT_NAME");
								oScheduledItem.removeAttribute("REPORT_FILTER");
								oScheduledItem.removeAttribute("SENDING_HOURS");
								iRes=executeUpdate(oScheduledItem);
								
								sSqlQuery=m_oXMLSqlProperties.getProperty("delete_scheduled_items_x_reports");
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString(1, sSchedulingId );
								oPreparedStatement.execute();
								
								String 				sReportName=oTableElement.getAttributeValue("REPORT_NAME");
								String 				sReportFilter=oTableElement.getAttributeValue("REPORT_FILTER");
								String 				sSchedulingType=oTableElement.getAttributeValue("SCHEDULING_TYPE");
								StringTokenizer oStringTokenizer=new StringTokenizer(sReportName, ";");

								while ( oStringTokenizer.hasMoreTokens() )
								{
									String sReport=oStringTokenizer.nextToken();
									String sFilter=(sSchedulingType.toLowerCase().startsWith("job")||
											sSchedulingType.toLowerCase().startsWith("co")||
											sSchedulingType.toLowerCase().startsWith("cut")?"none":sReportFilter);
									sSqlQuery=m_oXMLSqlProperties.getProperty("insert_scheduled_item_x_reports");
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString(1, sSchedulingId );
									oPreparedStatement.setString(2, sReport );
									oPreparedStatement.setString(3, sFilter );
									oPreparedStatement.execute();
								}

								sSqlQuery=m_oXMLSqlProperties.getProperty("delete_scheduled_item_x_times");
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString(1, sSchedulingId );
								oPreparedStatement.execute();
								
								String sSchedulingHours=oTableElement.getAttributeValue("SENDING_HOURS");
								if (!(sSchedulingHours==null || sSchedulingHours.equals("")) )
								{
									oStringTokenizer=new StringTokenizer(sSchedulingHours, ";");

									while ( oStringTokenizer.hasMoreTokens() )
									{
										String sStartHour=oStringTokenizer.nextToken()+":00";
										String sStartDatetime=sStartDate+" "+sStartHour;

										sSqlQuery=m_oXMLSqlProperties.getProperty("insert_scheduled_item_x_times");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString(1, sSchedulingId );
										oPreparedStatement.setString(2, null );
										oPreparedStatement.setString(3, sStartDatetime );
										oPreparedStatement.setString(4, sStartHour );
										oPreparedStatement.execute();
									}
								}
							}
							m_oTimerHandler.resetTimers();
							}
							else if ( oTableElement.getName().equalsIgnoreCase("USER_ACTIVITY_EVENTS"))
							{
								String 						sId=null;
								String						sEventDate;
								String						sTimeFrom;
								String						sTimeTo;
								java.sql.Date				oEventDate=null;
								java.sql.Time				oTimeFrom, oTimeTo;
								String						sStartActivityTimestamp, sEndActivityTimestamp;
								long 						lTimestampFrom, lTimestampTo;

								sId = oTableElement.getAttributeValue("id");
								sEventDate = oTableElement.getAttributeValue("event_date");
								sTimeFrom = oTableElement.getAttributeValue("timeFrom");
								sTimeTo = oTableElement.getAttributeValue("timeTo");
								SimpleDateFormat		DateFormatter=new SimpleDateFormat( "yyyy-MM-dd" );
								try
								{
									oEventDate=new java.sql.Date(DateFormatter.parse(sEventDate).getTime());
								}
								catch ( Exception e )
								{
								}
								SimpleDateFormat		TimeFormatter=new SimpleDateFormat( "HH:mm:ss" );
								if ( sTimeFrom.length()==5 ) sTimeFrom=sTimeFrom+":00";
								oTimeFrom=null;
								try
								{
									oTimeFrom=new java.sql.Time(TimeFormatter.parse(sTimeFrom).getTime());
								}
								catch ( Exception e )
								{
								}
								if ( sTimeTo.length()==5 ) sTimeTo=sTimeTo+":00";
								oTimeTo=null;
								try
								{
									oTimeTo=new java.sql.Time(TimeFormatter.parse(sTimeTo).getTime());
								}
								catch ( Exception e )
								{
								}
								sStartActivityTimestamp = sEventDate + " " + sTimeFrom;
								lTimestampFrom = m_oExtendDateFormat.parse( sStartActivityTimestamp ).getTime();
								sEndActivityTimestamp = sEventDate + " " + sTimeTo;
								lTimestampTo = m_oExtendDateFormat.parse( sEndActivityTimestamp ).getTime();
	
								if ( sId==null )
								{
									String operator=oTableElement.getAttributeValue("operator");
									String job=oTableElement.getAttributeValue("job");
									sSqlQuery=m_oXMLSqlProperties.getProperty("get_unknown_events");
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setDate(1, oEventDate );
									oPreparedStatement.setString(2, operator );
									oPreparedStatement.setLong(3, lTimestampFrom );
									oPreparedStatement.setLong(4, lTimestampTo );
									oResultSet=oPreparedStatement.executeQuery();
									while ( oResultSet.next() )
									{
										long lEventId=oResultSet.getLong("id");
										Element oEventRow=new Element("EVENT");
										oEventRow.setAttribute("workstation",oResultSet.getString("workstation_id"));
										oEventRow.setAttribute("phase",oResultSet.getString("phase_id"));
										oEventRow.setAttribute("event_date",oResultSet.getString("event_date"));
										oEventRow.setAttribute("job",job);
										oEventRow.setAttribute("vox","");
										oEventRow.setAttribute("operations",oResultSet.getString("operations"));
										oEventRow.setAttribute("indirect","");
										oEventRow.setAttribute("operator",operator);
										oEventRow.setAttribute("timeTo",oResultSet.getString("event_time"));
										oEventRow.setAttribute("timeFrom",(new java.sql.Time(oResultSet.getTime("event_time").getTime()-oResultSet.getLong("duration"))).toString());
										String sResult=InsertDeviceMessage( oEventRow, true );
										if ( !sResult.equals("") )
										{
											isError=true;
											oResultErrorElement.setText("KO "+sResult);
											oRootErrorElement.setContent(oResultErrorElement);
											if ( m_oLogger!=null ) m_oLogger.LogError("ERROR in webRequest ");
											continue;
										}
										sSqlQuery=m_oXMLSqlProperties.getProperty("delete_user_activity_event");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setLong(1, lEventId );
										oPreparedStatement.execute();
										oPreparedStatement.close();
									}

								}
								else
								{
									long lActivityId=0;
									sSqlQuery=m_oXMLSqlProperties.getProperty("update_production_event");
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setDate(1, oEventDate );
									oPreparedStatement.setTime(2, oTimeTo );
									oPreparedStatement.setLong(3, lTimestampTo );
									oPreparedStatement.setLong(4, lTimestampTo-lTimestampFrom );
									oPreparedStatement.setLong(5, lTimestampTo-lTimestampFrom );
									oPreparedStatement.setLong(6, Long.parseLong(sId) );
									oResultSet = oPreparedStatement.executeQuery();
									if ( oResultSet.next() )
									{
										lActivityId=oResultSet.getLong("activity_id");
									}
									oPreparedStatement.close();

									try
									{
										sSqlQuery=m_oXMLSqlProperties.getProperty("insert_updated_events");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setLong(1, Long.parseLong(sId) );
										oPreparedStatement.setLong(2, System.currentTimeMillis() );
										oPreparedStatement.execute();
										oPreparedStatement.close();
									}
									catch (Exception e){
										sSqlQuery=m_oXMLSqlProperties.getProperty("update_updated_events");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setLong(1, System.currentTimeMillis());
										oPreparedStatement.setLong(2, Long.parseLong(sId));
										oPreparedStatement.execute();
										oPreparedStatement.close();
									}

									if ( lActivityId!=0 )
									{
										long lStartActivity_id=0;

										sSqlQuery=m_oXMLSqlProperties.getProperty("update_user_activity");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setDate(1, oEventDate );
										oPreparedStatement.setTime(2, oTimeTo );
										oPreparedStatement.setLong(3, lTimestampTo );
										oPreparedStatement.setLong(4, System.currentTimeMillis());
										oPreparedStatement.setLong(5, lActivityId );
										oResultSet = oPreparedStatement.executeQuery();
										if ( oResultSet.next() )
										{
											lStartActivity_id=oResultSet.getLong("closed_event");
										}
										oPreparedStatement.close();

										if ( lStartActivity_id!=0 )
										{
											sSqlQuery=m_oXMLSqlProperties.getProperty("update_user_activity_start");
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setDate(1, oEventDate );
											oPreparedStatement.setTime(2, oTimeFrom );
											oPreparedStatement.setLong(3, lTimestampFrom );
											oPreparedStatement.setLong(4, System.currentTimeMillis());
											oPreparedStatement.setLong(5, lStartActivity_id );
											oPreparedStatement.execute();
										}
									}
								}
							}
							else if ( oTableElement.getName().equalsIgnoreCase("CUSTOMER_ORDERS") && oTableElement.getAttributeValue("filename")==null)
							{
								String sId=oTableElement.getAttributeValue("id").substring(oTableElement.getAttributeValue("id").indexOf("=")+1);
								if (!(oTableElement.getAttributeValue("close_date")==null || oTableElement.getAttributeValue("close_date").equalsIgnoreCase("null")))
								{
									sSqlQuery=m_oXMLSqlProperties.getProperty("close_customer_order");
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									java.sql.Date oCloseDate = null;
									SimpleDateFormat DateFormatter = new SimpleDateFormat("yyyy-MM-dd");
									try
									{
										oCloseDate = new java.sql.Date(DateFormatter.parse(oTableElement.getAttributeValue("close_date")).getTime());
									}
									catch (Exception e)
									{
									}
									oPreparedStatement.setDate(1, oCloseDate);
									oPreparedStatement.setString(2, sId);
									oPreparedStatement.execute();
									try
									{
										sSqlQuery=m_oXMLSqlProperties.getProperty("select_items_x_serial_numbers_job");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString( 1, sId);
										oResultSet = oPreparedStatement.executeQuery();
										if (oResultSet.next())
										{
											int iSerialNumbers=oResultSet.getInt("serial_numbers");
											if (iSerialNumbers>0)
											{
												sSqlQuery=m_oXMLSqlProperties.getProperty("update_customer_order_wi_ready");
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setString( 1, sId);
												oPreparedStatement.execute();
											}
										}
									}
									catch (Exception e)
									{
										if ( m_oLogger!=null ) m_oLogger.LogError("ERROR in closing customer order "+sId);
									}

									sSqlQuery=m_oXMLSqlProperties.getProperty("get_job_by_customer_order_id");
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, sId);
									oResultSet = oPreparedStatement.executeQuery();
									if (oResultSet.next())
									{
										isCloseJob=true;
										sSqlQuery=m_oXMLSqlProperties.getProperty("close_job");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setDate(1, oCloseDate);
										oPreparedStatement.setString(2, sId);
										oPreparedStatement.execute();
									}
								}
								else
								{
									sSqlQuery=m_oXMLSqlProperties.getProperty("open_customer_order");
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString(1, sId);
									oPreparedStatement.execute();
									sSqlQuery=m_oXMLSqlProperties.getProperty("select_job_2");
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString(1, sId);
									oResultSet = oPreparedStatement.executeQuery();
									if (oResultSet.next())
									{
										sSqlQuery=m_oXMLSqlProperties.getProperty("open_job");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString(1, sId);
										oPreparedStatement.execute();
									}
								}
							}
							else if ( oTableElement.getName().equalsIgnoreCase("MODELS_DATA"))
							{
								String sId=oTableElement.getAttributeValue("id");
								String sFpcId=oTableElement.getAttributeValue("fpc_id");
								String sDescription=oTableElement.getAttributeValue("description");
								sSqlQuery=m_oXMLSqlProperties.getProperty("delete_models_x_levels");
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString(1, sId );
								oPreparedStatement.execute();
								sSqlQuery=m_oXMLSqlProperties.getProperty("get_fpc_x_phase");
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1, sFpcId );
								oResultSet=oPreparedStatement.executeQuery();
								while ( oResultSet.next())
								{
									String sSubAssemblyLevel=oResultSet.getString("sub_assembly_level_id");
									String sSubAssemblyLevel1="";
									String sSubAssemblyLevel2="";
									int iSubAssemblyQuantity=0;
									int iSubAssemblyQuantity1=0;
									int iSubAssemblyQuantity2=0;
									if ( sSubAssemblyLevel!=null )
									{
										if ( sSubAssemblyLevel.equalsIgnoreCase("job") )
											iSubAssemblyQuantity=1;
										else if ( sSubAssemblyLevel.equalsIgnoreCase("item") )
											iSubAssemblyQuantity=1;
										else if ( sSubAssemblyLevel.toLowerCase().indexOf("_and_")!=-1 )
										{
											sSubAssemblyLevel1=sSubAssemblyLevel.substring(0, sSubAssemblyLevel.toLowerCase().indexOf("_and_"));
											sSubAssemblyLevel2=sSubAssemblyLevel.substring(sSubAssemblyLevel.toLowerCase().lastIndexOf("_and_")+5);
											iSubAssemblyQuantity=Integer.parseInt(oTableElement.getAttributeValue(sSubAssemblyLevel1)) + Integer.parseInt(oTableElement.getAttributeValue(sSubAssemblyLevel2));
											iSubAssemblyQuantity1=Integer.parseInt(oTableElement.getAttributeValue(sSubAssemblyLevel1));
											iSubAssemblyQuantity2=Integer.parseInt(oTableElement.getAttributeValue(sSubAssemblyLevel2));
										}
										else
										{
											iSubAssemblyQuantity=Integer.parseInt(oTableElement.getAttributeValue(sSubAssemblyLevel));
										}
										ResultSet oResultSet1=null;
										try
										{
										sSqlQuery=m_oXMLSqlProperties.getProperty("get_model_x_level");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString( 1, sId );
										oPreparedStatement.setString( 2, sSubAssemblyLevel );
										oResultSet1=oPreparedStatement.executeQuery();
										if ( !oResultSet1.next() )
										{
											sSqlQuery=m_oXMLSqlProperties.getProperty("insert_model_x_level");
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setString( 1, sId );
											oPreparedStatement.setString( 2, sSubAssemblyLevel );
											oPreparedStatement.setInt( 3, iSubAssemblyQuantity );
											oPreparedStatement.execute();
										}
										else
										{
											sSqlQuery=m_oXMLSqlProperties.getProperty("update_model_x_level");
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setInt( 1, iSubAssemblyQuantity );
											oPreparedStatement.setString( 2, sId );
											oPreparedStatement.setString( 3, sSubAssemblyLevel );
											oPreparedStatement.execute();
										}
										if ( !sSubAssemblyLevel1.equals("") )
										{
											sSqlQuery=m_oXMLSqlProperties.getProperty("get_model_x_level");
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setString( 1, sId );
											oPreparedStatement.setString( 2, sSubAssemblyLevel1 );
											oResultSet1=oPreparedStatement.executeQuery();
											if ( !oResultSet1.next() )
											{
												sSqlQuery=m_oXMLSqlProperties.getProperty("insert_model_x_level");
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setString( 1, sId );
												oPreparedStatement.setString( 2, sSubAssemblyLevel1 );
												oPreparedStatement.setInt( 3, iSubAssemblyQuantity1 );
												oPreparedStatement.execute();
											}
											else
											{
												sSqlQuery=m_oXMLSqlProperties.getProperty("update_model_x_level");
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setInt( 1, iSubAssemblyQuantity1 );
												oPreparedStatement.setString( 2, sId );
												oPreparedStatement.setString( 3, sSubAssemblyLevel1 );
												oPreparedStatement.execute();
											}
										}
										if ( !sSubAssemblyLevel2.equals("") )
										{
											sSqlQuery=m_oXMLSqlProperties.getProperty("get_model_x_level");
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setString( 1, sId );
											oPreparedStatement.setString( 2, sSubAssemblyLevel2 );
											oResultSet1=oPreparedStatement.executeQuery();
											if ( !oResultSet1.next() )
											{
												sSqlQuery=m_oXMLSqlProperties.getProperty("insert_model_x_level");
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setString( 1, sId );
												oPreparedStatement.setString( 2, sSubAssemblyLevel2 );
												oPreparedStatement.setInt( 3, iSubAssemblyQuantity2 );
												oPreparedStatement.execute();
											}
											else
											{
												sSqlQuery=m_oXMLSqlProperties.getProperty("update_model_x_level");
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setInt( 1, iSubAssemblyQuantity2 );
												oPreparedStatement.setString( 2, sId );
												oPreparedStatement.setString( 3, sSubAssemblyLevel2 );
												oPreparedStatement.execute();
											}
										}
										}
										catch (Exception e)
										{
											if ( m_oLogger!=null ) m_oLogger.LogThrown("Error: ", e);
											else e.printStackTrace();
										}
										finally
										{
											try
											{
												if ( oResultSet1!=null ) oResultSet1.close();
												oResultSet1=null;
											}
											catch (Exception e)
											{
												if ( m_oLogger!=null ) m_oLogger.LogThrown("Error during oResultSet1.close ", e); //$NON-NLS-1$
												else e.printStackTrace();
											}
										}
									}
								}
								String sQueryName="update_models";
								sSqlQuery=m_oXMLSqlProperties.getProperty(sQueryName);
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString(1, sDescription );
								oPreparedStatement.setString(2, sFpcId );
								oPreparedStatement.setString(3, sId );
								iRes=oPreparedStatement.executeUpdate();
							}
							else if ( oTableElement.getName().equalsIgnoreCase("JOBS_X_PHASES_1"))
							{
								iRes=closePhaseTypology(oTableElement);
							}
							else if ( oTableElement.getName().equalsIgnoreCase("NOTIFICATION"))
							{
								iRes=updateMailConfiguration(oTableElement);
							}
							else if ( oTableElement.getName().equalsIgnoreCase("PHASE_TYPOLOGIES"))
							{
								String 				sTypes="";
								String 				sId=oTableElement.getAttributeValue("id");
								sId=sId.substring(sId.indexOf("=")+1);
								Element				oCloneTable=(Element)oTableElement.clone();
								List 				oAttributes=oCloneTable.getAttributes();
								Iterator 			oAttributeIterator=oAttributes.iterator();
								while (oAttributeIterator.hasNext())
								{
									Attribute oAttribute=(Attribute)oAttributeIterator.next();
									if ( oAttribute.getName().toLowerCase().startsWith("types") )
									{
										oTableElement.removeAttribute(oAttribute.getName());
										sTypes=sTypes + oAttribute.getValue() + ";";
									}
								}
								iRes=executeUpdate(oTableElement);
								sSqlQuery=m_oXMLSqlProperties.getProperty("delete_exclude_list");
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString(1, sId );
								oPreparedStatement.execute();
								InsertExcludeList(sTypes, sId);
							}
							else if ( oTableElement.getName().equalsIgnoreCase("USERS"))
							{
								if ( oTableElement.getAttributeValue("password")==null )
								{
									String sPin=oTableElement.getAttributeValue("pin");
									String sWinUser=oTableElement.getAttributeValue("win_user");
									String sConsoleAdmin=oTableElement.getAttributeValue("console_admin");
									String sUserId=oTableElement.getAttributeValue("id").substring(oTableElement.getAttributeValue("id").indexOf("=")+1);
									oTableElement.removeAttribute("pin");
									oTableElement.removeAttribute("win_user");
									oTableElement.removeAttribute("console_admin");
									XMLUtilities oUtil=new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
									if ( !sPin.equals("") )
									{
										sSqlQuery=m_oXMLSqlProperties.getProperty("delete_user_pin");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString(1, sUserId );
										oPreparedStatement.execute();
										oPreparedStatement.close();
										Element oPinElement=new Element("IDENTIFICATION_DEVICES");
										oPinElement.setAttribute( "id", sPin );
										oPinElement.setAttribute( "user_id", sUserId );
										oPinElement.setAttribute( "enabled", "1" );
										oPinElement.setAttribute( "type", "PIN" );
										oPinElement.setAttribute( "crypted_id", sPin );
										oUtil.insertRow(oPinElement, oPinElement.getName().toLowerCase());
										Element oRoleElement=new Element("USERS_X_ROLES");
										oRoleElement.setAttribute( "user_id", sUserId );
										oRoleElement.setAttribute( "role_id", "production" );
										oUtil.insertRow(oRoleElement, oRoleElement.getName().toLowerCase());
									}
									if ( !sWinUser.equals("") )
									{
										sSqlQuery=m_oXMLSqlProperties.getProperty("delete_user_win");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString(1, sUserId );
										oPreparedStatement.execute();
										oPreparedStatement.close();
										Element oPinElement=new Element("IDENTIFICATION_DEVICES");
										oPinElement.setAttribute( "id", sWinUser );
										oPinElement.setAttribute( "user_id", sUserId );
										oPinElement.setAttribute( "enabled", "1" );
										oPinElement.setAttribute( "type", "SYSTEM" );
										oPinElement.setAttribute( "crypted_id", "" );
										oUtil.insertRow(oPinElement, oPinElement.getName().toLowerCase());
									}
									if ( sConsoleAdmin.equals("1") )
									{
										// add permissions if they don't exist yet
										List oModuleList=getPermissionList();
										for (Iterator oModulIter=oModuleList.iterator() ; oModulIter.hasNext() ;)
										{
											Element oModule=(Element)oModulIter.next();
											String sModule=oModule.getAttributeValue("MODULE");
											if (sModule.equalsIgnoreCase("CORE"))
											{
												String sRoleId="neural";
												sSqlQuery=m_oXMLSqlProperties.getProperty("insert_non_existing_role");
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setString(1, sUserId );
												oPreparedStatement.setString(2, sRoleId );
												oPreparedStatement.setString(3, sUserId );
												oPreparedStatement.setString(4, sRoleId );
												oPreparedStatement.execute();
												oPreparedStatement.close();
												sRoleId="production";
												sSqlQuery=m_oXMLSqlProperties.getProperty("insert_non_existing_role");
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setString(1, sUserId );
												oPreparedStatement.setString(2, sRoleId );
												oPreparedStatement.setString(3, sUserId );
												oPreparedStatement.setString(4, sRoleId );
												oPreparedStatement.execute();
												oPreparedStatement.close();
												sRoleId="analisi";
												sSqlQuery=m_oXMLSqlProperties.getProperty("insert_non_existing_role");
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setString(1, sUserId );
												oPreparedStatement.setString(2, sRoleId );
												oPreparedStatement.setString(3, sUserId );
												oPreparedStatement.setString(4, sRoleId );
												oPreparedStatement.execute();
												oPreparedStatement.close();
												sRoleId="closing_phase";
												sSqlQuery=m_oXMLSqlProperties.getProperty("insert_non_existing_role");
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setString(1, sUserId );
												oPreparedStatement.setString(2, sRoleId );
												oPreparedStatement.setString(3, sUserId );
												oPreparedStatement.setString(4, sRoleId );
												oPreparedStatement.execute();
												oPreparedStatement.close();
												sRoleId="configurazione";
												sSqlQuery=m_oXMLSqlProperties.getProperty("insert_non_existing_role");
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setString(1, sUserId );
												oPreparedStatement.setString(2, sRoleId );
												oPreparedStatement.setString(3, sUserId );
												oPreparedStatement.setString(4, sRoleId );
												oPreparedStatement.execute();
												oPreparedStatement.close();
											}
										}
									}
									else if ( sConsoleAdmin.equals("0") )
									{
										sSqlQuery=m_oXMLSqlProperties.getProperty("delete_neural_role");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString(1, sUserId );
										oPreparedStatement.execute();
										oPreparedStatement.close();
									}
									iRes=executeUpdate(oTableElement);
								}
								else
									iRes=executeUpdate(oTableElement);
							}
							else
								iRes=executeUpdate(oTableElement);
							if ( iRes==0 && oTableElement.getName().equalsIgnoreCase("WORKSTATIONS_X_PHASES"))
							{
								Element oNewElement=new Element("WORKSTATIONS_X_PHASES");
								String sID=oTableElement.getAttributeValue("id");
								String sWorkstationId=sID.substring(0, sID.indexOf(";"));
								String sPhaseId=sID.substring(sID.indexOf(";")+1);
								sWorkstationId=sWorkstationId.substring(sWorkstationId.indexOf("=")+1);
								String sQueryName="delete_workstations_x_phases_default";
								sSqlQuery=m_oXMLSqlProperties.getProperty(sQueryName);
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1, sWorkstationId );
								oPreparedStatement.executeUpdate();

								if ( sPhaseId.substring(sPhaseId.indexOf("=")+1).equals(""))
									continue;
								oNewElement.setAttribute("WORKSTATION_ID", sWorkstationId );
								oNewElement.setAttribute("PHASE_ID", sPhaseId.substring(sPhaseId.indexOf("=")+1));
								oNewElement.setAttribute("DEFAULT_PHASE", "1" );
								XMLUtilities oUtil=new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
								String sResultText=oUtil.insertRow(oNewElement, "WORKSTATIONS_X_PHASES");
								if ( !sResultText.equalsIgnoreCase("OK") )
								{
									isError=true;
									oResultErrorElement.setText(sResultText);
									oRootErrorElement.setContent(oResultErrorElement);
									if ( m_oLogger!=null ) m_oLogger.LogError("ERROR in webRequest ");
								}
							}
							if ( oTableElement.getName().equalsIgnoreCase("INCOMING_MATERIALS"))
							{
								DocumentsCreator oDocumentsCreator=new DocumentsCreator(m_oDatabaseManager, m_oLogger, System.getenv("DOTMATRIX_PDF_DIR")+File.separator+"pdf"+File.separator+"reports", checkPermission("ce"));
								oDocumentsCreator.setDDTId(oTableElement.getAttributeValue("id").substring(oTableElement.getAttributeValue("id").indexOf("=")+1));
								oDocumentsCreator.start();
							}
							else if ( oTableElement.getName().equalsIgnoreCase("JOBS"))
							{
								if (!(oTableElement.getAttributeValue("close_date")==null || oTableElement.getAttributeValue("close_date").equalsIgnoreCase("null")))
								{
									JobReports oJobReports=new JobReports(m_oDatabaseManager, m_oMailManager, m_oLogger, "job_close");
									oJobReports.setJobId(oTableElement.getAttributeValue("id").substring(oTableElement.getAttributeValue("id").indexOf("=")+1));
									oJobReports.start();
								}
							}
							else if ( oTableElement.getName().equalsIgnoreCase("CUSTOMER_ORDERS") && !(oTableElement.getAttributeValue("close_date")==null || oTableElement.getAttributeValue("close_date").equalsIgnoreCase("null")))
							{
								CoReports oCoReports=new CoReports(m_oDatabaseManager, m_oMailManager, m_oLogger, "co_close");
								oCoReports.setJobId(oTableElement.getAttributeValue("id").substring(oTableElement.getAttributeValue("id").indexOf("=")+1));
								oCoReports.start();
								if ( isCloseJob )
								{
									JobReports oJobReports=new JobReports(m_oDatabaseManager, m_oMailManager, m_oLogger, "job_close");
									oJobReports.setJobId(oTableElement.getAttributeValue("id").substring(oTableElement.getAttributeValue("id").indexOf("=")+1));
									oJobReports.start();
								}
							}
							else if ( oTableElement.getName().equalsIgnoreCase("SCHEDULED_TIMEMARKER"))
							{
								m_oTimerHandler.resetTimemarkerTimers();
							}
							else if ( oTableElement.getName().equalsIgnoreCase("COMPANY"))
							{
								OwnerThread oOwnerThread=new OwnerThread(m_oDatabaseManager, m_oLogger);
								oOwnerThread.start();
							}
							else if (oTableElement.getName().equalsIgnoreCase("WORKSTATIONS") || oTableElement.getName().equalsIgnoreCase("TOOLS")) 
							{
								String sId=oTableElement.getAttributeValue("id").substring(oTableElement.getAttributeValue("id").indexOf("=")+1);
								String sTag=(oTableElement.getName().equalsIgnoreCase("WORKSTATIONS")?"maintenance":"calibration");

								sSqlQuery=m_oXMLSqlProperties.getProperty("delete_scheduled_item_by_id");
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString(1, sId + "_" + sTag );
								oPreparedStatement.execute();

								String sScheduleMaintenance=oTableElement.getAttributeValue("schedule_" + sTag);
								if (sScheduleMaintenance!=null && sScheduleMaintenance.equalsIgnoreCase("1"))
								{
									String				sSchedulingId=sId + "_" + sTag;
									Calendar 			oNowCalendar=new java.util.GregorianCalendar();
									String 				sStartDate=m_oDateFormat.format(oNowCalendar.getTime());
									String 				sSendingfrequence=oTableElement.getAttributeValue(sTag + "_each");
									String				sNextScheduling=oTableElement.getAttributeValue("next_" + sTag) + " 00:00:00";
									Element 			oNewElement=new Element("SCHEDULED_ITEMS");
									oNewElement.setAttribute("ID", sSchedulingId );
									oNewElement.setAttribute("RECIPIENTS", sRecipients );
									oNewElement.setAttribute("ACTIVE", "1");
									oNewElement.setAttribute("START_DATE", sStartDate);
									oNewElement.setAttribute("SENDING_FREQUENCE", sSendingfrequence );
									oNewElement.setAttribute("PARAMETER", sId );
									oNewElement.setAttribute("SCHEDULING_TYPE", sTag );
									XMLUtilities oUtil=new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
									String sResultText=oUtil.insertRow(oNewElement, "SCHEDULED_ITEMS");
									if ( !sResultText.equalsIgnoreCase("OK") )
									{
										isError=true;
										oResultErrorElement.setText(sResultText);
										oRootErrorElement.setContent(oResultErrorElement);
										if ( m_oLogger!=null ) m_oLogger.LogError("ERROR in webRequest ");
									}
									
									// insert the scheduling time of the new item
									oNewElement=new Element("SCHEDULED_ITEMS_X_TIMES");
									oNewElement.setAttribute("SCHEDULED_ITEM_ID", sSchedulingId );
									oNewElement.setAttribute("NEXT_SCHEDULING", sNextScheduling);
									oNewElement.setAttribute("SENDING_HOUR", "00:00:00" );
									sResultText=oUtil.insertRow(oNewElement, "SCHEDULED_ITEMS_X_TIMES");
									if ( !sResultText.equalsIgnoreCase("OK") )
									{
										isError=true;
										oResultErrorElement.setText(sResultText);
										oRootErrorElement.setContent(oResultErrorElement);
										if ( m_oLogger!=null ) m_oLogger.LogError("ERROR in webRequest ");
									}
								}

								m_oTimerHandler.resetTimers();
							}
							else if ( oTableElement.getName().equalsIgnoreCase("USERS") &&
									  !(oTableElement.getAttributeValue("code")==null || oTableElement.getAttributeValue("code").equals("")))
							{
								String sUserId=oTableElement.getAttributeValue("id").substring(oTableElement.getAttributeValue("id").indexOf("=")+1);
								sSqlQuery = m_oXMLSqlProperties.getProperty( "update_identification_device" );
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1, oTableElement.getAttributeValue("code") );
								oPreparedStatement.setString( 2, sUserId );
								oPreparedStatement.execute();
							}
						}
						catch (Exception e)
						{
							isError=true;
							oResultErrorElement.setText("KO : "+e.getMessage());
							oRootErrorElement.setContent(oResultErrorElement);
							if ( m_oLogger!=null ) m_oLogger.LogThrown("ERROR in webRequest ", e);
							else e.printStackTrace();
						}
					}
				}
			}
			catch (Exception e)
			{
				isError=true;
				oResultErrorElement.setText("KO : "+e.getMessage());
				oRootErrorElement.setContent(oResultErrorElement);
			}
			finally
			{
				try
				{
					if ( oPreparedStatement!=null ) oPreparedStatement.close();
					oPreparedStatement=null;
				}
				catch (Exception e)
				{
					if ( m_oLogger!=null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e); //$NON-NLS-1$
					else e.printStackTrace();
				}
                try
                {
                    if ( oResultSet!=null ) oResultSet.close();
                    oResultSet=null;
                }
                catch (Exception e)
                {
                    if ( m_oLogger!=null ) m_oLogger.LogThrown("Error during oResultSet.close ", e); //$NON-NLS-1$
                    else e.printStackTrace();
                }
				try
				{	
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch (Exception e)
				{
					if ( m_oLogger!=null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e); //$NON-NLS-1$
					else e.printStackTrace();
				}
			}
		}
		if (!isError) return oOutputRootElement;
		else return oRootErrorElement;
    }

}
