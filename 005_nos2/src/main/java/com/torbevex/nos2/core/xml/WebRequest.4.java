package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.TimerHandler;
import com.torbevex.nos2.util.Logger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class WebRequest {

	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;
	private TimerHandler m_oTimerHandler;
	private SimpleDateFormat m_oDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Walks the child tables of the request document and routes each one to its
	 * insert, update or delete logic.
	 */
	private Element handleSetRequest(Document oDocument, Element oOutputRootElement) {
		Element oRootElement = oDocument.getRootElement();
		Element oResultElement;
		oResultElement = new Element("RESULT");
		oResultElement.setText("OK");

		oOutputRootElement.addContent(oResultElement);
		boolean isError = false;
		Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
		Element oResultErrorElement = new Element("RESULT");
		XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
		try {
			List oTableList = oRootElement.getChildren();
			String sDelete = "false";
			String sRecipients = "";
			try {
				sDelete = oRootElement.getAttributeValue("delete");
			} catch (Exception e) {
			}
			String sParam = null;
			String sParamType = null;
			try {
				sParam = oRootElement.getAttributeValue("param");
				sParamType = oRootElement.getAttributeValue("paramType");
			} catch (Exception e) {
			}
			String sExclude = null;
			try {
				sExclude = oRootElement.getAttributeValue("exclude");
			} catch (Exception e) {
			}
			if (oTableList != null && !oTableList.isEmpty()) {
				Iterator oTableListIterator = oTableList.iterator();
				boolean isFirst = true;
				boolean isFirstFpcNode = true;
				String sTypes = "";
				while (oTableListIterator.hasNext()) {
					try {
						Element oTableElement = (Element) oTableListIterator.next();
						String sTableName = oTableElement.getName();
						if (sTableName.equalsIgnoreCase("WORKSTATIONS") || oTableElement.getName().equalsIgnoreCase("TOOLS")) {
							sRecipients = oTableElement.getAttributeValue("recipients");
							if (sRecipients != null) oTableElement.removeAttribute("recipients");
						}
						if (sTableName.equalsIgnoreCase("INCOMING_MATERIALS")){
							String sException = InsertIncomingMaterials(oTableElement);
							if(!sException.equals("")){
								isError = true;
								oResultErrorElement.setText("KO " + sException);
								oRootErrorElement.setContent(oResultErrorElement);
							}
							continue;
						}
						if (sTableName.equalsIgnoreCase("SCHEDULED_REPORT")) {
							SchedulingRequest oScheduling = new SchedulingRequest(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
							Object oObject = oScheduling.handleSchedulingRequest(oTableElement);
							if (oObject instanceof Exception) throw (Exception)oObject;
							m_oTimerHandler.setTimer((String)oObject);
							continue;
						}
						if (sTableName.equalsIgnoreCase("MODELS")) {
							Object oObject = handleModelRequest(oTableElement);
							if (oObject instanceof Exception) throw (Exception)oObject;
							continue;
						}
						if (sTableName.equalsIgnoreCase("DEVICE_MESSAGES")) {
							String sException = InsertActivitySession(oTableElement, false);
							if(!sException.equals("")){
								isError = true;
								oResultErrorElement.setText("KO " + sException);
								oRootErrorElement.setContent(oResultErrorElement);
							}
							continue;
						}
						if (sTableName.equalsIgnoreCase("ADDITIONAL_FIELDS")) {
							String sException = InsertField(oTableElement);
							if(!sException.equals("")){
								isError = true;
								oResultErrorElement.setText("KO " + sException);
								oRootErrorElement.setContent(oResultErrorElement);
							}
							continue;
						}
						if (sTableName.equalsIgnoreCase("ATTENDANCE_TYPE")) {
							String sException = insertAttendance(oTableElement);
							if(!sException.equals("")){
								isError = true;
								oResultErrorElement.setText("KO " + sException);
								oRootErrorElement.setContent(oResultErrorElement);
								continue;
							}
							
							Element oParamElement = oTableElement.getChild("PARAM");
							if (oParamElement != null){
								Element oRowParam = (Element) oParamElement.clone();
								oOutputRootElement.addContent(oRowParam);
							}	
							continue;
						}
						if (sTableName.equalsIgnoreCase("ATTENDANCES")) {
							String sException = insertAttendancesAll(oTableElement);
							if(!sException.equals("")){
								isError = true;
								oResultErrorElement.setText("KO " + sException);
								oRootErrorElement.setContent(oResultErrorElement);
							}
							continue;
						}
						if(sTableName.equalsIgnoreCase("FPC_X_PHASES_CE")){
							String sException = updateFPCPhasesCE(oTableElement);
							if(!sException.equals("")){
								isError = true;
								oResultErrorElement.setText("KO " + sException);
								oRootErrorElement.setContent(oResultErrorElement);
							}
							continue;
						}
						if(sTableName.equalsIgnoreCase("FPC_X_PHASES")){
							String sException = updateFPCPhases(oTableElement);
							if(!sException.equals("")){
								isError = true;
								oResultErrorElement.setText("KO " + sException);
								oRootErrorElement.setContent(oResultErrorElement);
							}
							continue;
						}
						if(sTableName.equalsIgnoreCase("ITEMS_X_ITT_CE")){
							String sException = updateItemCE(oTableElement);
							if(!sException.equals("")){
								isError = true;
								oResultErrorElement.setText("KO " + sException);
								oRootErrorElement.setContent(oResultErrorElement);
							}
							continue;
						}
						if (sTableName.equalsIgnoreCase("ATTENDANCE_EVENT")) {
							String sException = insertAttendanceEvent(oTableElement);
							if(!sException.equals("")){
								isError = true;
								oResultErrorElement.setText("KO " + sException);
								oRootErrorElement.setContent(oResultErrorElement);
								continue;
							}
							Element oParamElement = oTableElement.getChild("PARAM");
							if (oParamElement != null){
								Element oRowParam = (Element) oParamElement.clone();
								oOutputRootElement.addContent(oRowParam);
							}
							continue;
						}
						if (sTableName.equalsIgnoreCase("USERS_X_ACCESS_GROUPS")) {
							String sException = InsertUserGroups(oTableElement);
							if(!sException.equals("")){
								isError = true;
								oResultErrorElement.setText("KO " + sException);
								oRootErrorElement.setContent(oResultErrorElement);
							}
							continue;
						}
						if (sTableName.equalsIgnoreCase("USERS_X_WORKING_TIMES")) {
							String sException = InsertWorkingTime(oTableElement);
							if(!sException.equals("")){
								isError = true;
								oResultErrorElement.setText("KO " + sException);
								oRootErrorElement.setContent(oResultErrorElement);
							}
							continue;
						}
							
						try {
							if (sTableName.equalsIgnoreCase("FPC_X_NODES") && isFirstFpcNode) {
								isFirst = true;
								isFirstFpcNode = false;
							} else if(sTableName.equalsIgnoreCase("PHASE_TYPOLOGIES")){
								Element oCloneTable = (Element)oTableElement.clone();		
								List oAttributes = oCloneTable.getAttributes();
								Iterator oAttributeIterator = oAttributes.iterator();
								while (oAttributeIterator.hasNext()) {
									Attribute oAttribute= (Attribute)oAttributeIterator.next();		  			
									if(oAttribute.getName().toLowerCase().startsWith("types")){
										oTableElement.removeAttribute(oAttribute.getName());
										sTypes+=oAttribute.getValue() + ";";
									}
								}
							}
							if (sDelete != null && sDelete.equalsIgnoreCase("true") && isFirst) {
								String sParamValue = null;
								if (sParam != null) {
									sParamValue = oTableElement.getAttributeValue(sParam);
								}
								if(sParamType != null){
									oUtil.deleteTable(sTableName, sParam, sParamValue, sParamType, sExclude);
								} else {
									oUtil.deleteTable(sTableName, sParam, sParamValue, sExclude);
								}
								isFirst = false;				
							}
							if (sTableName.equalsIgnoreCase("NON_CONFORMITY_EVENTS")) {
								String sJobId = oTableElement.getAttributeValue("job_id");
								oTableElement.removeAttribute("job_id");
								String sSolutionId = oTableElement.getAttributeValue("solution_id");
								String NonConformityId = oTableElement.getAttributeValue("nc_id");
								String sLang = oTableElement.getAttributeValue("lang");
								oTableElement.removeAttribute("lang");
								updateJobStatus(sJobId, sSolutionId, NonConformityId, 5, sLang,  null, null, null, null, null, null, false);
								long lInsertResult = oUtil.insertRowReturningId(oTableElement, oTableElement.getName().toLowerCase());
								if (lInsertResult == 0) {
									isError = true;
									oResultErrorElement.setText("KO");
									oRootErrorElement.setContent(oResultErrorElement);
									if (m_oLogger != null) m_oLogger.LogError("ERROR in webRequest ");
									continue;
								} 
								String sException = insertJobNc(sJobId, lInsertResult);
								if(!sException.equals("")){
									isError = true;
									oResultErrorElement.setText("KO " + sException);
									oRootErrorElement.setContent(oResultErrorElement);
								}
								continue;
							}
							if (oTableElement.getAttributes().size() > 1 || sTableName.equalsIgnoreCase("BRANDS")) {
								String sPin = "";
								String sConsoleAdmin = "";
								String sWinUser = "";
								if (sTableName.equalsIgnoreCase("IDENTIFICATION_DEVICES")) {
									String sCryptedId = oTableElement.getAttributeValue("id");
									oTableElement.setAttribute("crypted_id", sCryptedId);
								}
								if (sTableName.equalsIgnoreCase("USERS")) {
									sPin = oTableElement.getAttributeValue("pin");
									sWinUser = oTableElement.getAttributeValue("win_user");
									sConsoleAdmin = oTableElement.getAttributeValue("console_admin");
									oTableElement.removeAttribute("pin");
									oTableElement.removeAttribute("console_admin");
									oTableElement.removeAttribute("win_user");
								}
								String sInsertResult = oUtil.insertRow(oTableElement, oTableElement.getName().toLowerCase());
								if (!sInsertResult.equalsIgnoreCase("OK")) {
									isError = true;
									oResultErrorElement.setText("KO " + sInsertResult);
									oRootErrorElement.setContent(oResultErrorElement);
									if (m_oLogger != null) m_oLogger.LogError("ERROR in webRequest ");
									return oRootErrorElement;
								}
								if (oTableElement.getName().equalsIgnoreCase("TOOLS")) {
									String sScheduleCalibration = oTableElement.getAttributeValue("schedule_calibration");
									if (sScheduleCalibration != null && !sScheduleCalibration.equalsIgnoreCase("")) {
										String sId = oTableElement.getAttributeValue("id").substring(oTableElement.getAttributeValue("id").indexOf("=") + 1);
										String sSchedulingId = sId + "_calibration";
										Calendar oNowCalendar = new GregorianCalendar();
										String sStartDate = m_oDateFormat.format(oNowCalendar.getTime());
										String sSendingfrequence = oTableElement.getAttributeValue("calibration_each");
										String sNextScheduling = oTableElement.getAttributeValue("next_calibration") + " 00:00:00";
										Element oNewElement = new Element("SCHEDULED_ITEMS");
										oNewElement.setAttribute("ID", sSchedulingId);
										oNewElement.setAttribute("RECIPIENTS", sRecipients);
										oNewElement.setAttribute("ACTIVE", "1");
										oNewElement.setAttribute("START_DATE", sStartDate);
										oNewElement.setAttribute("SENDING_FREQUENCE", sSendingfrequence);
										oNewElement.setAttribute("PARAMETER", sId);
										oNewElement.setAttribute("SCHEDULING_TYPE", "calibration");
										oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
										String sResultText = oUtil.insertRow(oNewElement, "SCHEDULED_ITEMS");
										if (!sResultText.equalsIgnoreCase("OK")) {
											isError = true;
											oResultErrorElement.setText(sResultText);
											oRootErrorElement.setContent(oResultErrorElement);
											if (m_oLogger != null) m_oLogger.LogError("ERROR in webRequest ");
										}
										oNewElement = new Element("SCHEDULED_ITEMS_X_TIMES");
										oNewElement.setAttribute("SCHEDULED_ITEM_ID", sSchedulingId);
										oNewElement.setAttribute("NEXT_SCHEDULING", sNextScheduling);
										oNewElement.setAttribute("SENDING_HOUR", "00:00:00");
										sResultText = oUtil.insertRow(oNewElement, "SCHEDULED_ITEMS_X_TIMES");
										if (!sResultText.equalsIgnoreCase("OK")) {
											isError = true;
											oResultErrorElement.setText(sResultText);
											oRootErrorElement.setContent(oResultErrorElement);
											if (m_oLogger != null) m_oLogger.LogError("ERROR in webRequest ");
										}
									}
								} else if (sTableName.equalsIgnoreCase("users")) {
									String sUserId = oTableElement.getAttributeValue("id");
									if (sPin != null && !sPin.equals("")) {
										Element oDeviceElement = new Element("IDENTIFICATION_DEVICES");
										oDeviceElement.setAttribute("id", sPin);
										oDeviceElement.setAttribute("user_id", sUserId);
										oDeviceElement.setAttribute("enabled", "1");
										oDeviceElement.setAttribute("type", "PIN");
										oDeviceElement.setAttribute("crypted_id", sPin);
										oUtil.insertRow(oDeviceElement, oDeviceElement.getName().toLowerCase()); 
									}
									if (sWinUser != null && !sWinUser.equals("")) {
										Element oDeviceElement = new Element("IDENTIFICATION_DEVICES");
										oDeviceElement.setAttribute("id", sWinUser);
										oDeviceElement.setAttribute("user_id", sUserId);
										oDeviceElement.setAttribute("enabled", "1");
										oDeviceElement.setAttribute("type", "SYSTEM");
										oDeviceElement.setAttribute("crypted_id", "");
										oUtil.insertRow(oDeviceElement, oDeviceElement.getName().toLowerCase()); 
									}
									if (sConsoleAdmin != null && sConsoleAdmin.equals("1")) {
										List oModuleList = getPermissionList();
										Iterator oModulIter = oModuleList.iterator();
										while (oModulIter.hasNext()) {
											Element oModule = (Element)oModulIter.next();
											String sModule = oModule.getAttributeValue("MODULE");
											if (sModule.equalsIgnoreCase("CORE")) {
												Element oRoleElement = new Element("USERS_X_ROLES");
												oRoleElement.setAttribute("user_id", sUserId);
												oRoleElement.setAttribute("role_id", "neural");
												oUtil.insertRow(oRoleElement, oRoleElement.getName().toLowerCase());
												oRoleElement = new Element("USERS_X_ROLES");
												oRoleElement.setAttribute("user_id", sUserId);
												oRoleElement.setAttribute("role_id", "production");
												oUtil.insertRow(oRoleElement, oRoleElement.getName().toLowerCase());
												
												oRoleElement = new Element("USERS_X_ROLES");
												oRoleElement.setAttribute("user_id", sUserId);
												oRoleElement.setAttribute("role_id", "analisi");
												oUtil.insertRow(oRoleElement, oRoleElement.getName().toLowerCase());
												
												oRoleElement = new Element("USERS_X_ROLES");
												oRoleElement.setAttribute("user_id", sUserId);
												oRoleElement.setAttribute("role_id", "closing_phase");
												oUtil.insertRow(oRoleElement, oRoleElement.getName().toLowerCase());
												
												oRoleElement = new Element("USERS_X_ROLES");
												oRoleElement.setAttribute("user_id", sUserId);
												oRoleElement.setAttribute("role_id", "configurazione");
												oUtil.insertRow(oRoleElement, oRoleElement.getName().toLowerCase());
											}
										}
									} else {
										Element oRoleElement = new Element("USERS_X_ROLES");
										oRoleElement.setAttribute("user_id", sUserId);
										oRoleElement.setAttribute("role_id", "production");
										oUtil.insertRow(oRoleElement, oRoleElement.getName().toLowerCase());
									}
								} else if(sTableName.equalsIgnoreCase("phases")){
								
									if(oTableElement.getAttributeValue("direct") !=null && oTableElement.getAttributeValue("direct").equals("1")){
										createDefaultFpc();
									}
								} else if (sTableName.equalsIgnoreCase("phase_typologies") && !sTypes.equals("")){
									String sPhaseTypologyId = oTableElement.getAttributeValue("id");
									String sException = InsertExcludeList(sTypes, sPhaseTypologyId);
									if(!sException.equals("")){
										isError = true;
										oResultErrorElement.setText("KO " + sException);
										oRootErrorElement.setContent(oResultErrorElement);
									}
								} else if (sTableName.equalsIgnoreCase("scheduled_timemarker")) {
									m_oTimerHandler.setTimemarkerTimer(oTableElement.getAttributeValue("id"));
								}
							}
						} catch (Exception e) {
							isError = true;
							oResultErrorElement.setText("KO : " + e.getMessage());
							oRootErrorElement.setContent(oResultErrorElement);
							if (m_oLogger != null) m_oLogger.LogThrown("ERROR in webRequest ", e);
							else e.printStackTrace();
						}
					} catch (Exception e) {
						isError = true;
						oResultErrorElement.setText("KO : " + e.getMessage());
						oRootErrorElement.setContent(oResultErrorElement);
						if (m_oLogger != null) m_oLogger.LogThrown("ERROR in webRequest ", e);
						else e.printStackTrace();
						break;
					}
				}
			}
		} catch (Exception e) {
			isError = true;
			oResultErrorElement.setText("KO : " + e.getMessage());
			oRootErrorElement.setContent(oResultErrorElement);
		}
		return !isError ? oOutputRootElement : oRootErrorElement;
	}
}
