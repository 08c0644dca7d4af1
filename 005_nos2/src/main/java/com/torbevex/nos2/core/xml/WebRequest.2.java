package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.DeviceSessionManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.jdom.Document;
import org.jdom.Element;

public class WebRequest {
	private Logger m_oLogger;
	
	private XMLQueryProperties m_oXMLSqlProperties;
	private DatabaseManager m_oDatabaseManager;
	
	private DeviceSessionManager m_oDeviceSessionManager;
	
	private Element handleGetRequest(Document oDocument, Element oOutputRootElement) {
		
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;		
	    Element oRootElement = oDocument.getRootElement();
	    Element oResultElement = new Element("RESULT");
	    oResultElement.setText("OK");
	    
	    oOutputRootElement.addContent(oResultElement);
	    
	    boolean isError = false;
	    Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
	    Element oResultErrorElement = new Element("RESULT");
	    
	   	XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
	   	Connection oConnection = null;
	   	if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
	   	
			try {
				String sQueryName, sQueryType, sLang = oRootElement.getAttributeValue("lang");
				 
			    List oQueriesList = oRootElement.getChildren(); 
			    
			    if( oQueriesList == null || oQueriesList.size() == 0 ){	    	
			    }
			    else {
			   		int iNumQuery = 0;
			   		Iterator oQueriesListIterator = oQueriesList.iterator();
		
			   		while( oQueriesListIterator.hasNext() ) {
			   			try {
			   				List oRowsList = new ArrayList();
			   				Element oQueryElement = (Element) oQueriesListIterator.next();
			   				sQueryName = oQueryElement.getAttributeValue("name");
			   				sQueryType = oQueryElement.getAttributeValue("type");
		
			   				if ( sQueryName.equalsIgnoreCase("active_module_list") ){
			   					oRowsList = getPermissionList();
			   				}
			   				else if( sQueryName.equalsIgnoreCase("update_check") ) {
			   					oRowsList = getUpdates();
			   				}
			   				else if( sQueryName.equalsIgnoreCase("status_check") ) {
			   					oRowsList = getUpdatesStatus(oRootElement.getAttributeValue("lang"));
			   				}
			   				else if( sQueryName.equalsIgnoreCase("request_check") ) {
			   					oRowsList = getUpdatesRequest();
			   				}
			   				else if( sQueryName.equalsIgnoreCase("printLabel") ) {
			   					String sException = printLabel(oRootElement);
			   					
			   					if (!sException.equals("")) {
			   						isError = true;
			   						oResultErrorElement.setText("KO " + sException);
			   						oRootErrorElement.setContent(oResultErrorElement);
			   					}
			   				}
			   				else if( sQueryName.equalsIgnoreCase("startActivity") ) {
			   					Element oActivityElement = startActivity(oRootElement);
			   					
			   					if (oActivityElement == null) {
			   						isError = true;
			   						oResultErrorElement.setText("KO");
			   						oRootErrorElement.setContent(oResultErrorElement);
			   					}
			   					else
			   						oRowsList.add(oActivityElement);
			   				}
			   				else if( sQueryName.equalsIgnoreCase("stopActivity") ) {
			   					String sException = stopActivity(oRootElement);
			   					
			   					if (!sException.equals("")) {
			   						isError = true;
			   						oResultErrorElement.setText("KO " + sException);
			   						oRootErrorElement.setContent(oResultErrorElement);
			   					}
			   				}
			   				else if( sQueryName.equalsIgnoreCase("getjobdocspath") ) {
			   					Element oDocElement = getJobDocsPath(oRootElement);
			   					if (oDocElement == null) {
			   						isError = true;
			   						oResultErrorElement.setText("KO");
			   						oRootErrorElement.setContent(oResultErrorElement);
			   					}
			   					else {
			   						oRowsList.add(oDocElement);
			   					}
			   				}
			   				else if( sQueryName.equalsIgnoreCase("updateSolution") ) {
			   					boolean isResultOk	= updateNCSolution(oRootElement);
			   					if (!isResultOk) {
			   						isError = true;
			   						oResultErrorElement.setText("KO");
			   						oRootErrorElement.setContent(oResultErrorElement);
			   					}
			   				}
			   				else if (sQueryName.equalsIgnoreCase("findByBarcode")) {
			   					oRowsList = findByBarcode(oQueryElement);
			   					if ((oRowsList == null) || (oRowsList.isEmpty())) {
			   						isError = true;
			   						oResultErrorElement.setText("KO: query returned an empty response");
			   					}
			   				}
			   				else if (sQueryName.equalsIgnoreCase("getUserId")) {
			   					oRowsList = getUserId(oQueryElement);
			   					if ((oRowsList == null) || (oRowsList.isEmpty())) {
			   						isError = true;
			   						oResultErrorElement.setText("KO: query returned an empty response");
			   					}
			   				}
			   				else if (sQueryName.equalsIgnoreCase("add_non_conformity")) {
			   					String sException = addNonConformity(oRootElement.getChild("QUERY"), oRootElement.getAttributeValue("lang"));
			   					
			   					if (!sException.equals("")) {
			   						isError = true;
			   						oResultErrorElement.setText("KO " + sException);
			   						oRootErrorElement.setContent(oResultErrorElement);
			   					}
			   				}
			   				else if (sQueryName.equalsIgnoreCase("setSerialNumber")) {
			   					int iResult = setSerialNumber(oRootElement.getChild("QUERY"));
			   					// 1=barcode già matricolato
			   					// 2=matricolo già assegnato
			   					if (iResult != 0) {
			   						isError = true;
			   						
			   						String sError = "";
			   						
									Nos2Bundle oBundle = new Nos2Bundle(sLang, "neuralRB");
			   						
			   						if (iResult == 1) {
			   							sError = oBundle.get("ITEM_ALREADY_MATRICULATED");
			   						}
			   						else {
			   							sError = oBundle.get("MAT_ALREADY_ASSIGNED");
			   						}

			   						oResultErrorElement.setText(sError);
			   						oRootErrorElement.setContent(oResultErrorElement);
			   					}
			   				}
			   				else if (sQueryName.equalsIgnoreCase("fpworkshop_login")) {
			   					Element oResponseElement = getUserInfoLogin(oRootElement);
			   					
			   					Element oExceptionElement = oResponseElement.getChild("EXCEPTION");
			   					
			   					if (oExceptionElement != null) {
			   						isError = true;
			   						oResultErrorElement.setText("KO " + oExceptionElement.getText());
			   						oRootErrorElement.setContent(oResultErrorElement);
			   					}
			   					else {
			   						List oElemnts = oResponseElement.cloneContent();
			   						oRowsList.addAll(oElemnts);
			   					}
			   				}
			   				else if (sQueryName.equalsIgnoreCase("activity_info")) {
			   					Element oResponseElement = getActivityInfo(oRootElement);
			   					
			   					Element oExceptionElement = oResponseElement.getChild("EXCEPTION");
			   					
			   					if (oExceptionElement != null) {
			   						isError = true;
			   						oResultErrorElement.setText("KO " + oExceptionElement.getText());
			   						oRootErrorElement.setContent(oResultErrorElement);
			   					}
			   					else {
			   						List oElemnts = oResponseElement.cloneContent();
			   						oRowsList.addAll(oElemnts);
			   					}
			   				}
			   				else if (sQueryName.equalsIgnoreCase("user_info")) {
			   					Element oResponseElement = getUserInfo(oRootElement);
			   					
			   					Element oExceptionElement = oResponseElement.getChild("EXCEPTION");
			   					
			   					if (oExceptionElement != null) {
			   						isError = true;
			   						oResultErrorElement.setText("KO " + oExceptionElement.getText());
			   						oRootErrorElement.setContent(oResultErrorElement);
			   					}
			   					else {
			   						List oElemnts = oResponseElement.cloneContent();
			   						oRowsList.addAll(oElemnts);
			   					}
			   				}
			   				else if(sQueryName.equalsIgnoreCase("getPrinters") ) {
			   					
			   					oRowsList = getPrinters();
			   				}
			   				else if(sQueryName.equalsIgnoreCase("download") ){
			   				
			   					oRowsList = downloadUpdates(oRootElement.getAttributeValue("lang"));
			   				}
			   				else if(sQueryName.equalsIgnoreCase("find_on_wi") ) { 
			   					
			   					oRowsList = findOnWI( oQueryElement.getChild("PARAM").getText(), oRootElement.getAttributeValue("lang") );
			   				}
			   				else if( sQueryName.equalsIgnoreCase("resetConfiguration")) {

			   					oRowsList = resetConfiguration();
			   				}
			   				else if( sQueryName.equalsIgnoreCase("get_attendances_list")) {

			   					oRowsList = getAttendancesList(oQueryElement.getChild("PARAM"));
			   				}
			   				else if( sQueryName.equalsIgnoreCase("get_events_list")) {

			   					oRowsList = getUserAttendancesList(oQueryElement.getChild("PARAM"));
			   				}
			   				else if(sQueryName.equalsIgnoreCase("commessa_fasi_list" ) || 
			   						sQueryName.equalsIgnoreCase("customer_order_fasi_list")){
			   					
			   					oRowsList = getPhaseAdvancement(oQueryElement.getChild("PARAM"),sQueryName);
			   				}
			   				else if( (sQueryName.equals("commessa_item_list") ) || (sQueryName.equals("customer_order_item_list") ) ) {										   								
			   					
			   					if ( !oQueryElement.getChild("PARAM").getText().equals("") ) {
			   					
			   						if ( !oRootElement.getAttributeValue("module").equalsIgnoreCase("ce") ) {
					   					
			   							oRowsList = getJobDetail(oQueryElement.getChild("PARAM"), sQueryName); 
			   						}
			   						else									
			   							oRowsList = getItemsList(oQueryElement.getChild("PARAM"), oRootElement.getAttributeValue("lang"));
			   					}
			   				}
			   				else if(sQueryName.equalsIgnoreCase("commessa_check_list") ) {
			   					
			   					oRowsList = getChecksList(oQueryElement.getChild("PARAM"), oRootElement.getAttributeValue("lang"));
			   				}
			   				else if (sQueryName.equalsIgnoreCase("ddt_check_list")) {
			   					
			   					oRowsList = getDDTChecksList(oQueryElement.getChild("PARAM"));
			   				}
			   				else if(sQueryName.equalsIgnoreCase("tickets_list")) {
			   					
			   					oRowsList = getTickets(oQueryElement.getChild("PARAM"));
			   				}
			   				else if( sQueryName.equalsIgnoreCase("item_tickets_list")  ) {
			   					
			   					oRowsList = getItemTickets(oQueryElement, oRootElement.getAttributeValue("lang"));
			   				}
			   				else if( sQueryName.equalsIgnoreCase("add_non_conformity_data")) {
			   					
			   					oRowsList = addNonConformityData( oQueryElement.getAttributeValue("id"), oRootElement.getAttributeValue("lang"));						
			   				}
			   				else if(sQueryName.equalsIgnoreCase("layer_list") ) {
			   					
			   					oRowsList = getZoomerLayers(oQueryElement.getChild("PARAM"));
			   				}
			   				else if(sQueryName.equalsIgnoreCase("zoomer_image_list") ) {
			   					
			   					oRowsList = getZoomerImages(oQueryElement.getChild("PARAM"));
			   				}
			   				else if (sQueryName.equalsIgnoreCase("get_item_data")) {
			   					oRowsList = getItemData(oQueryElement);
			   				}
			   				else if(sQueryName.equalsIgnoreCase("reports_workstation") ||
			   						sQueryName.equalsIgnoreCase("reports_impianto") ) {
			   					
			   					oRowsList = getReports(oQueryElement);
			   				}	
			   				else if( sQueryName.equalsIgnoreCase("findBarcode")) {

			   					oRowsList = getBarcodeData(oQueryElement.getAttributeValue("id"),oQueryElement.getAttributeValue("phase_id"));
			   				}
			   				else if(sQueryName.equalsIgnoreCase("check_password")) {	
			   					
			   					oRowsList = checkPassword(oQueryElement);
			   				} 
			   				else if(sQueryName.equalsIgnoreCase("get_mail_configuration") ) { 
			   					
			   					oRowsList = getMailConfiguration();
			   				}
			   				else if (sQueryName.equalsIgnoreCase("tempi_commessa_fpgest")) {
			   					
			   					oRowsList = getJobTimes(oQueryElement.getChild("PARAM"));
			   				}
			   				else if( sQueryName.equalsIgnoreCase("job_insert") ) {
			   					
			   					String sException = insertJob(oQueryElement);

			   					if (!sException.equals("")) {
			   						isError = true;
			   						oResultErrorElement.setText("KO " + sException);
			   						oRootErrorElement.setContent(oResultErrorElement);
			   					}
			   					iNumQuery --;
			   				}
			   				else if( sQueryName.equalsIgnoreCase("item_insert") ) {
			   					
			   					String sException = insertItem(oQueryElement);
			   					
			   					if (!sException.equals("")) {
			   						isError = true;
			   						oResultErrorElement.setText("KO " + sException);
			   						oRootErrorElement.setContent(oResultErrorElement);
			   					}
			   					iNumQuery --;
			   				}
			   				else if( sQueryName.equalsIgnoreCase("components_categories_list") ){
			   					sSqlQuery = m_oXMLSqlProperties.getProperty(sQueryName);
			   					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
			   					oResultSet = oPreparedStatement.executeQuery();
			   					oRowsList = oUtil.RsToDoc2(oResultSet, iNumQuery, sQueryName, sLang);
			   				}
			   				else if( sQueryName.equalsIgnoreCase("fpworkshop_job_search_default") ) {
			   					
			   					String sActivityId 		= "";
			   					String sWorkstationDescription = "", sPhaseDescription = "";
			   					String sWorkstationId 	= "";
			   					String sUserId			= "";
			   					String sPhaseId	   		= "";
			   					String sJobId			= "";
			   					String sSearchString	= "";
			   					String sStatusFilter	= "", sQueryFilter = "";
			   					int iLimit = 0, iOffset	= 0;
			   					long lTime				= 0, lExpectedTime = 0;
			   					long lTotalTime			= 0;
			   					long lOperatorTime		= System.currentTimeMillis(); 
							    
			   					Element oEntityElement = new Element("ENTITY").setText("documents");
						   		Element oPresetElement = new Element("PRESET").setText("jobs");
						   					   
			   					oRowsList.add( oEntityElement );
			   					oRowsList.add( oPresetElement );

			   					sActivityId 	= oQueryElement.getAttributeValue("activity_id");
			   					sPhaseId 		= oQueryElement.getAttributeValue("phase_id");
			   					sJobId 			= oQueryElement.getAttributeValue("job_id");	   
			   					sSearchString 	= oQueryElement.getAttributeValue("search_string");
			   					sStatusFilter 	= oQueryElement.getAttributeValue("status_filter");
			   					iLimit 			= Integer.valueOf(oQueryElement.getAttributeValue("limit")).intValue();
			   					iOffset   		= Integer.valueOf(oQueryElement.getAttributeValue("offset")).intValue();
			   					
			   					Element oLimitElement = new Element("LIMIT").setText(String.valueOf(iLimit)); 
			   					oRowsList.add(oLimitElement);

			   					Element oOffsetElement = new Element("OFFSET").setText(String.valueOf(iOffset)); 
			   					oRowsList.add(oOffsetElement);

			   					Element oFilter = new Element("FILTER").setText(String.valueOf(sStatusFilter));
			   					oRowsList.add( oFilter );
			   					
			   					String sPhaseLevel = "";
			   					
			   					sSqlQuery = m_oXMLSqlProperties.getProperty("get_fase_data");
			   					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
		   						oPreparedStatement.setString(1, sPhaseId);
			   					
			   					oResultSet = oPreparedStatement.executeQuery();

			   					if (oResultSet.next()) {
			   						sPhaseLevel = oResultSet.getString("sub_assembly_level_id");
			   					}
		   						if (sPhaseLevel!=null && !sPhaseLevel.equals("")) {
		   							sPhaseLevel = sPhaseLevel.equalsIgnoreCase("job") ? "job" : "item";
		   						}
		   						
		   						Element oPhaseElement = new Element("PHASE").setText(sPhaseLevel);
		   						oRowsList.add(oPhaseElement);
		   						
		   						oPreparedStatement.close();
		   						
			   					sSqlQuery = m_oXMLSqlProperties.getProperty(sQueryName);
			   					
			   					if(sSearchString != null && !sSearchString.equals("")) {

			   					    sSqlQuery = m_oXMLSqlProperties.getProperty("fpworkshop_job_search_with_param");
			   					}

			   					if (sStatusFilter!=null && !sStatusFilter.equals("")) {
			   						
			   						sQueryFilter = "";			   						
			   						if (sStatusFilter.equals("1")) sQueryFilter = "num_events = 0";
			   						else if (sStatusFilter.equals("2")) {
			   							if (sPhaseLevel.equalsIgnoreCase("job"))
			   								sQueryFilter = "num_events > 0 and op = 0";
			   							else
			   								sQueryFilter = "num_events > 0 and op < num_items";		   							
			   						}
			   						else if (sStatusFilter.equals("3")) {
			   							if (sPhaseLevel.equalsIgnoreCase("job"))
			   								sQueryFilter = "num_events > 0 and op >= 1";   
			   							else
			   								sQueryFilter = "num_events > 0 and op >= num_items";
			   						}
			   						else if (sStatusFilter.equals("5")) sQueryFilter = "state = 5";
			   						
			   					    sSqlQuery = "select * from ("+sSqlQuery+") jobs where "+sQueryFilter;
			   					}
			   					
			   					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

			   					oPreparedStatement.setString(1, sPhaseId);	
			   					oPreparedStatement.setString(2, sPhaseId);
			   					
			   				    if(sSearchString != null && !sSearchString.equals("")) oPreparedStatement.setString(3, "%"+sSearchString+"%");	   					   

							    oResultSet = oPreparedStatement.executeQuery(); 

							    while(oResultSet.next()) {
			   						
							    	String sExpectedStart = oResultSet.getString("expected_start");
							    	if (sExpectedStart==null) sExpectedStart = "";
			   						Element oJobElement = new Element("JOB");

			   					    oJobElement.setAttribute("id",oResultSet.getString("id"));
			   					    oJobElement.setAttribute("description",(oResultSet.getString("description") == null)?"":oResultSet.getString("description"));
			   					    oJobElement.setAttribute("customer",oResultSet.getString("customer"));
			   					    oJobElement.setAttribute("end_date",(oResultSet.getString("end_date") != null)?oResultSet.getString("end_date"):"");
			   					    oJobElement.setAttribute("expected_start",(sExpectedStart.equals("2999-01-01 00:00"))?"":sExpectedStart);
			   					    
			   					    int iStatus = Integer.parseInt(oResultSet.getString("state"));
			   					    
			    					if (iStatus!=5) {	
			    						
			    						int iOperations = oResultSet.getInt("op"); 
			    						int iNumEvents  = oResultSet.getInt("num_events"); 
			    						int iNumItems   = oResultSet.getInt("num_items");
			    						
			    						if (iNumEvents>0) {	   						
			    							if (sPhaseLevel.equalsIgnoreCase("job")){
			    								if (iOperations==0)
			    									iStatus = 2;
			    								else if (iOperations>=1)
			    									iStatus = 3;
			    							}
			    							else {
			    								if (iOperations<iNumItems)
			    								     iStatus = 2;
			    								else iStatus = 3;
			    							}
			    						}
			    						else
			    							iStatus = 1;
			    					}

			    					oJobElement.setAttribute("status", String.valueOf(iStatus));
			   					    
			   					    oRowsList.add( oJobElement );
			   					} 
						   		
			    				if (sActivityId!=null && !sActivityId.equals("")) {
									String sBarcode = "";
									
			    					sSqlQuery = m_oXMLSqlProperties.getProperty("get_activity_by_id");
			    					
									oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
									oPreparedStatement.setLong(1,Long.parseLong(sActivityId));

									oResultSet = oPreparedStatement.executeQuery();
									if(oResultSet.next()){
									    sBarcode 				= oResultSet.getString("barcodes");
									    if 	(sBarcode==null) sBarcode = "";
									    lTime 					= oResultSet.getLong("opening_timestamp");
									    lOperatorTime 			= lOperatorTime - lTime;									    
									    sWorkstationId 			= oResultSet.getString("workstation_id");
									    sWorkstationDescription = oResultSet.getString("workstation_description");
									    sPhaseDescription 		= oResultSet.getString("phase_description");
									    sJobId 					= oResultSet.getString("job_id");							    						    
									    sUserId 				= oResultSet.getString("user_id");
									    lExpectedTime 			= oResultSet.getLong("expected_time");
									    
									    sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_phase_user_time");
									    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

									    oPreparedStatement.setString(1, sJobId);
									    oPreparedStatement.setString(2, sJobId);
									    oPreparedStatement.setString(3, sPhaseId);
									    oPreparedStatement.setString(4, sUserId);
									    
									    oResultSet = oPreparedStatement.executeQuery();
									    
									    lTotalTime = 0;
									    if(oResultSet.next()){
									        lTotalTime = oResultSet.getLong("time");
									    }
									    lOperatorTime 	= lOperatorTime + lTotalTime;
									    lTime 			= lTime - lTotalTime;
									}
									
									Element oActivityElement = new Element("OPEN_ACTIVITY");
									                     
				    				oActivityElement.setAttribute("phase_description", sPhaseDescription);
				    				oActivityElement.setAttribute("phase_id", sPhaseId);
				    				oActivityElement.setAttribute("workstation_id", (sWorkstationId != null)?sWorkstationId:"");
				    				oActivityElement.setAttribute("workstation_description", (sWorkstationDescription != null)?sWorkstationDescription:"");
				    				oActivityElement.setAttribute("opening_timestamp", String.valueOf(lTime));
				    				oActivityElement.setAttribute("operator_time", String.valueOf(lOperatorTime));
				    				oActivityElement.setAttribute("job_id", (sJobId != null)?sJobId:"");
				    				oActivityElement.setAttribute("expected_time", String.valueOf(lExpectedTime));
				    				
								   	try {
					    				String[] sExpectedTime = toTimeString(lExpectedTime).split(":");
					    				oActivityElement.setAttribute("HH", sExpectedTime[0]);
					    				oActivityElement.setAttribute("MM", sExpectedTime[1]);
					    				oActivityElement.setAttribute("SS", sExpectedTime[2]);
				    				}
				    				catch( Exception e ){
				    					oActivityElement.setAttribute("HH", "00");
				    					oActivityElement.setAttribute("MM", "00");
				    					oActivityElement.setAttribute("SS", "00");
				    				}
				    				
				    				oActivityElement.setAttribute("direct", ((sJobId != null) && (!sJobId.equals("") ))?"1":"0");
				    				oActivityElement.setAttribute("id", sActivityId);
				    				oActivityElement.setAttribute("job_type",sBarcode.startsWith("1") ? "lot" : "job");

				                    oRowsList.add(oActivityElement);
			    				}
			   				}
			  				else if(sQueryName.equalsIgnoreCase("select_fpw_items") ) {
			   					
			   					oRowsList = getFPWorkshopItems(oQueryElement, sQueryName);
			   				}
			   				else if( sQueryName.equalsIgnoreCase("select_phase_ckecks") ) {
			   					
			   					oRowsList = getFPWorkshopChecks(oQueryElement,oRootElement.getAttributeValue("lang"));
			   				}
			   				else if(sQueryName.equalsIgnoreCase("select_phase_ckecklist") ) {
			   					
			   					oRowsList = getFPWorkshopCheckList(oQueryElement);
			   				}
			   				else if(sQueryName.equalsIgnoreCase("fpworkshop_documents")) {
			   					
			   					oRowsList = getFPWorkshopDocuments(oQueryElement);
			   				}
			   				else if(sQueryName.equalsIgnoreCase("select_workstation_status")) {
			   					sSqlQuery = m_oXMLSqlProperties.getProperty(sQueryName);
			   					
			   					if (m_oLogger != null) m_oLogger.LogDebug("SELECT_WORKSTATION_STATUS = " + sSqlQuery);
			   					
				   				List oParamList = oQueryElement.getChildren("PARAM");
				   				sSqlQuery = m_oXMLSqlProperties.getProperty(sQueryName);
				   				
			   					if((oParamList != null) && (!oParamList.isEmpty())) {
			   						
				   					sSqlQuery = oUtil.setParameters(sSqlQuery, oParamList);
				   				}
			   					
			   					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				   					
				   				oResultSet = oPreparedStatement.executeQuery();
				   				if (oResultSet.next()) {
				   					
				   				    oRowsList = oUtil.RsToDoc2(oResultSet, iNumQuery, sQueryName, sLang);
				   				    
				   				    // check if the workstation still have a connection
				   				    Iterator oRowsListIterator = oRowsList.iterator();
				   				    
				   				    while(oRowsListIterator.hasNext()) {
				   				    	Element oElement = (Element) oRowsListIterator.next();
				   				    	String sName = oElement.getAttributeValue("ID");
				   				    	
				   				    	if ( ! m_oDeviceSessionManager.isConnected(sName) ) oElement.setAttribute("TYPE", "NOSIGNAL");		   				    	
				   				    }
				   				}			   					
			   				}
			   				else {
				   				List oParamList = null;
				   				
				   				if( sQueryName.equalsIgnoreCase("job_search") ||  
				   					sQueryName.equalsIgnoreCase("customer_orders_search") ||
				   					sQueryName.equalsIgnoreCase("ddt_search") ||
				   					sQueryName.equalsIgnoreCase("co_wi_all") ||
				   					sQueryName.equalsIgnoreCase("co_wi_complete") ||
				   					sQueryName.equalsIgnoreCase("co_wi_half") || 
				   					sQueryName.equalsIgnoreCase("co_no_wi")) {
				   					
				   					oParamList = oQueryElement.getChildren();
			   						Iterator oListIterator = oParamList.iterator();

			   						while (oListIterator.hasNext()) {
										Element oParamElement = (Element) (((Element) oListIterator.next())).clone();
										oOutputRootElement.addContent(oParamElement);
			   						}
				   				}
				   				else if( sQueryName.equalsIgnoreCase("job_search_num") ||  
					   					 sQueryName.equalsIgnoreCase("customer_orders_search_num") ||
					   					 sQueryName.equalsIgnoreCase("ddt_search_num") ||
					   					 sQueryName.equalsIgnoreCase("co_wi_all_num") ||
					   					 sQueryName.equalsIgnoreCase("co_wi_complete_num") ||
					   					 sQueryName.equalsIgnoreCase("co_wi_half_num") || 
					   					 sQueryName.equalsIgnoreCase("co_no_wi_num")) {
					   					
				   					oParamList = oQueryElement.getChildren();
			   					}
				   				else if (sQueryName.equalsIgnoreCase("job_print_list") || sQueryName.equalsIgnoreCase("customer_orders_print_list")) {
									oParamList = oQueryElement.getChildren();
			   						Iterator oListIterator = oParamList.iterator();

			   						while (oListIterator.hasNext()) {
										Element oParamElement = (Element) (((Element) oListIterator.next())).clone();
										oOutputRootElement.addContent(oParamElement);
			   						}
				   				}
				   				else if (sQueryName.equalsIgnoreCase("reports_job")) {
				   					if( checkPermission("ce") && !checkPermission("mat") )
				   			    		sQueryName = "reports_job_without_mat";
					   				else if ( checkPermission("mat") && !checkPermission("ce") )
					   					sQueryName = "reports_job_without_ce";
					   				else if ( !checkPermission("ce") && !checkPermission("mat") )
					   					sQueryName = "reports_job_without_ce_and_mat";
				   					
				   					oParamList = oQueryElement.getChildren("PARAM");
				   				}
				   				else if (sQueryName.equalsIgnoreCase("reports_co")) {
				   					if( checkPermission("ce") && !checkPermission("mat") )
				   						sQueryName = "reports_co_without_mat";
				   					else if ( checkPermission("mat") && !checkPermission("ce") )
				   						sQueryName = "reports_co_without_ce";
				   					else if ( !checkPermission("ce") && !checkPermission("mat") ) 
				   						sQueryName = "reports_co_without_ce_and_mat";
				   						
				   					oParamList = oQueryElement.getChildren("PARAM");
				   				}
				   				else {
				   					oParamList = oQueryElement.getChildren("PARAM");   			
				   				}

			   					if (m_oLogger != null) m_oLogger.LogDebug("QUERY = " + sQueryName);

			   					sSqlQuery = m_oXMLSqlProperties.getProperty(sQueryName);
			   					
			   					if((oParamList != null) && (!oParamList.isEmpty())) {
				   					sSqlQuery = oUtil.setParameters(sSqlQuery, oParamList);
				   				}
			   					
			   					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				   				
			   					if(sQueryType != null && sQueryType.equalsIgnoreCase("update")){
			   						
			   						try {
			   							oPreparedStatement.execute();
			   							iNumQuery--;
			   						}
			   						catch(Exception e) {
			   							iNumQuery--;
			   						}
			   					}
			   					else {
			   						
				   					oResultSet = oPreparedStatement.executeQuery();
				   					oRowsList = oUtil.RsToDoc2( oResultSet, iNumQuery, sQueryName, sLang);
			   					}
			   				}
			   					
			   				if( ( oRowsList != null ) && ( ! oRowsList.isEmpty() ) ) {
			   				
				   				oOutputRootElement.addContent(oRowsList);
				   				
				   				if (sQueryName.equalsIgnoreCase("get_workstations_x_phase")) {
				   					Element oEntityElement = new Element("ENTITY").setText("workstation");
				   					oOutputRootElement.addContent(oEntityElement);
				   				}
				   				
			   					if (m_oLogger != null) m_oLogger.LogDebug("Web response have been correctly created");
			   				} 
			   				else 
			   					if (m_oLogger != null) m_oLogger.LogDebug("Query returned an empty response");

			   				iNumQuery ++;
			   			}	
			   			catch(Exception e) {
			   				isError = true;
			   				oResultErrorElement.setText("KO : "+e.getMessage());
			   				oRootErrorElement.setContent(oResultErrorElement);
    						if (m_oLogger != null) m_oLogger.LogThrown("ERROR in webRequest ", e);
    						else 				   e.printStackTrace();
    						break;
			   			}
			   		}	   
			    }
			}
			catch (Exception e) {
				
				isError = true;
				oResultErrorElement.setText("KO : "+e.getMessage());
				oRootErrorElement.setContent(oResultErrorElement);
				
		    } finally {
			    
			    try {
			        if (oPreparedStatement != null) {
			            oPreparedStatement.close();
			        }
			        oPreparedStatement = null;
			    } catch (Exception e) {
			    	if (m_oLogger != null) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
			    	else 				   e.printStackTrace();
			    }
	
			    try {
			        if (oResultSet != null) {
			            oResultSet.close();
			        }
			        oResultSet = null;
			    } catch (Exception e) {
			    	if (m_oLogger != null) m_oLogger.LogThrown("Error during oResultSet.close ", e);
			    	else 				   e.printStackTrace();
			    }
			    
			    try { 
			    	m_oDatabaseManager.closeConnection(oConnection);
			    } catch (Exception e) {
			    	if (m_oLogger != null) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
			        else 				   e.printStackTrace();
			    }
		    }
		}
	   	
	   	if(!isError){
	   		return oOutputRootElement;
	   	}
	   	else{
	   		return oRootErrorElement;
	   	}
   	}
}
