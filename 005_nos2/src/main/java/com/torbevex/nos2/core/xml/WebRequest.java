package com.torbevex.nos2.core.xml;

import Key.Ki;
import biz.source_code.base64Coder.Base64Coder;
import com.torbevex.neural.mobile.obfuscator.Obfuscator;
import com.torbevex.nos2.CE.DocumentsCreator;
import com.torbevex.nos2.CE.thread.OwnerThread;
import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.DeviceSessionManager;
import com.torbevex.nos2.core.config.ActiveModules;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.core.java.FpcXPhase;
import com.torbevex.nos2.core.java.PhaseTypologies;
import com.torbevex.nos2.core.java.TimeCategories;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.CoReports;
import com.torbevex.nos2.scheduler.JobReports;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.scheduler.TimerHandler;
import com.torbevex.nos2.updater.Updater;
import com.torbevex.nos2.util.Logger;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import javax.print.PrintService;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;

/**
 * La classe si occupa di gestire le richieste provenieni dal client. Elabora i
 * flag di richiesta restituendo l'XML di risposta
 */
/**
 * Classe di gestione delle richieste XML. La classe usa il gestore della
 * connessione al db per effettuare le query all'interno del database.
 */
public class WebRequest {

	private final int m_iCOREMASK = 1;
	private final int m_iANALYSISMASK = 2;
	private final int m_iACCESSMASK = 4;
	private final int m_iZOOMERMASK = 8;
	private final int m_iDESIGNERMASK = 16;
	private final int m_iSCHEDULERMASK = 32;
	private final int m_iTIMEMARKERMASK = 64;
	private final int m_iCEMASK = 128;
	private final int m_iWIMASK = 256;
	private final int m_iOUTDOORMASK = 512;
	private final int m_iMATRICULATIONMASK = 1024;
	private final int m_iWEB_PAGE_TIMEOUT_COUNTER = 240;
	private Logger m_oLogger;
	private String m_sOutFolderName;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;
	private TimerHandler m_oTimerHandler;
	private MailManager m_oMailManager;
	private long MILLIS4HOUR = 3600000L;
	private long MILLIS4MINUTE = 60000L;
	private Ki m_oKeyManager;
	private SimpleDateFormat m_oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat m_oTimeFormat = new SimpleDateFormat("HH:mm:ss");
	private DeviceSessionManager m_oDeviceSessionManager;
	private NOS2MailConfiguration m_oNOS2MailConfiguration;
	private NOS2Configuration m_oNOS2Configuration;
	private ActiveModules m_oActiveModules;
	private KeyUpdateManager m_oKeyUpdateManager;
	private Updater m_oUpdater;

	public WebRequest(Logger oLogger, Ki oKeyManager, MailManager oMailManager,
			TimerHandler oTimerHandler, String sOutFolderName, DatabaseManager oDatabaseManager,
			DeviceSessionManager oDeviceSessionManager, XMLQueryProperties oXMLSqlProperties,
			Updater oUpdater) {
		this.m_oLogger = new Logger("WebRequest", oLogger);
		this.m_sOutFolderName = sOutFolderName;
		this.m_oDatabaseManager = oDatabaseManager;
		this.m_oXMLSqlProperties = oXMLSqlProperties;
		this.m_oTimerHandler = oTimerHandler;
		this.m_oKeyManager = oKeyManager;
		this.m_oMailManager = oMailManager;
		this.m_oDeviceSessionManager = oDeviceSessionManager;
		this.m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance();
		this.m_oNOS2Configuration = NOS2Configuration.getInstance();
		this.m_oKeyUpdateManager = new KeyUpdateManager(oKeyManager, this.m_oLogger);
		this.m_oUpdater = oUpdater;
		this.m_oActiveModules = ActiveModules.getInstance();
	}

	public boolean handleWebRequest(Document oDocument, String sFilename) {
		boolean isResultOk = true;
		Element oRootElement = oDocument.getRootElement();
		XMLUtilities oUtil = new XMLUtilities(this.m_oDatabaseManager, this.m_oXMLSqlProperties, this.m_oLogger);
		String sModuleValue = oRootElement.getAttributeValue("module");
		if (sModuleValue != null && !sModuleValue.equalsIgnoreCase("") && checkPermission(sModuleValue)) {
			Element oOutputRootElement = new Element("NOS2_WEB_RESPONSE");
			if (oRootElement.getAttributeValue("realPath") != null
					&& !oRootElement.getAttributeValue("realPath").equals("")) {
				oOutputRootElement.setAttribute("realPath", oRootElement.getAttributeValue("realPath"));
			}
			try {
				/* Elaborazione della richiesta XML */
				String sType = oRootElement.getAttributeValue("type");
				if (sType.equalsIgnoreCase("get")) {
					oOutputRootElement = handleGetRequest(oDocument, oOutputRootElement);
				} else if (sType.equalsIgnoreCase("neurax_get")) {
					oOutputRootElement = handleNeuraxGetRequest(oDocument);
				} else if (sType.equalsIgnoreCase("get_key")) {
					oOutputRootElement = handleGetKeyRequest(oDocument, oOutputRootElement);
				} else if (sType.equalsIgnoreCase("set_key")) {
					handleSetKeyRequest(oDocument, oOutputRootElement, sFilename);
				} else if (sType.equalsIgnoreCase("set")) {
					oOutputRootElement = handleSetRequest(oDocument, oOutputRootElement);
				} else if (sType.equalsIgnoreCase("layout")) {
					oOutputRootElement = handleLayoutRequest(oDocument, oOutputRootElement);
				} else if (sType.equalsIgnoreCase("set_image")) {
					String sFileName = oRootElement.getAttributeValue("img_name");
					setImage(sFileName);
				} else if (sType.equalsIgnoreCase("get_image")) {
					String cdata = oRootElement.getChild("IMG").getText();
					getImageFromDB(cdata);
				} else if (sType.equalsIgnoreCase("insert_image")) {
					saveImage(oRootElement);
				} else if (sType.equalsIgnoreCase("set_all")) {
					oOutputRootElement = handleSetAllRequest(oDocument, oOutputRootElement);
				} else if (sType.startsWith("get_")) {
					oOutputRootElement = handleGetXRequest(oDocument, sType, oOutputRootElement);
				} else if (sType.equalsIgnoreCase("update")) {
					oOutputRootElement = handleUpdateRequest(oDocument, oOutputRootElement);
				} else if (sType.equalsIgnoreCase("delete")) {
					oOutputRootElement = handleDeleteRequest(oDocument, oOutputRootElement);
				}
				/**** Preparazione della risposta XML ****/
				if (!sType.equalsIgnoreCase("set_key")) {
					Document oOutputDocument = new Document(oOutputRootElement);
					String sQueryName = "";
					// "QueryName" indica il nome della query
					try {
						sQueryName = ((Element) oRootElement.getChildren().get(0)).getAttributeValue("name");
					} catch (Exception e) {

					}
					if (sQueryName == null)
						sQueryName = "";
					if (!sQueryName.equalsIgnoreCase("printLabel"))
						isResultOk = oUtil.makeResponse(oOutputDocument, sFilename, this.m_sOutFolderName);
				}
			} catch (Exception e) {
				try {
					Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
					Element oResultErrorElement = new Element("RESULT");
					oResultErrorElement.setText("KO : " + e.getMessage());
					oRootErrorElement.setContent(oResultErrorElement);
					Document oOutputDocument = new Document(oRootErrorElement);
					isResultOk = oUtil.makeResponse(oOutputDocument, sFilename, this.m_sOutFolderName);
					if (this.m_oLogger != null)
						this.m_oLogger.LogThrown("Error in handleReadRequest ", e);
					else
						e.printStackTrace();
				} catch (Exception ee) {
					if (this.m_oLogger != null)
						this.m_oLogger.LogThrown("Error in handleReadRequest ", ee);
					else
						ee.printStackTrace();
					isResultOk = true;
				}
			}
		} else {
			try {
				/**** Pagina di errore ****/
				Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
				Element oResultErrorElement = new Element("RESULT");
				oResultErrorElement.setText("KO : Modulo non abilitato ad eseguire query sul server");
				oRootErrorElement.setContent(oResultErrorElement);
				if (this.m_oLogger != null)
					this.m_oLogger.LogInfo("Modulo non abilitato ad eseguire query sul server");

				Document oOutputDocument = new Document(oRootErrorElement);
				isResultOk = oUtil.makeResponse(oOutputDocument, sFilename, this.m_sOutFolderName);
			} catch (Exception e) {
				if (this.m_oLogger != null)
					this.m_oLogger.LogThrown("Error in handleReadRequest ", e);
				else
					e.printStackTrace();
				isResultOk = true;
			}
		}
		return isResultOk;
	}

	private String toTimeString(long lTime) {
		String sResultString = "";
		try{
			sResultString = String.format("%02d:%02d:%02d",
					TimeUnit.MILLISECONDS.toHours(lTime),
					TimeUnit.MILLISECONDS.toMinutes(lTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(lTime)),
					TimeUnit.MILLISECONDS.toSeconds(lTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(lTime)));
		}
		catch(Exception e){
			this.m_oLogger.LogError("Parsin error in toTimeString method " + e.getMessage());
		}
		return sResultString;
	}

	private Element handleGetKeyRequest(Document oDocument, Element oOutputRootElement) {
		oDocument.getRootElement();
		Element oResultElement  = new Element("RESULT");
		oResultElement.setText("OK");
		oOutputRootElement.addContent(oResultElement);
		boolean isError = false;
		
		/**** Pagina di errore ****/
		Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
		Element oResultErrorElement = new Element("RESULT");
		try{
			this.m_oKeyUpdateManager.genCode(oOutputRootElement);
		}catch(Exception e){
			isError = true;
			oResultErrorElement.setText("KO : " + e.getMessage());
			oRootErrorElement.setContent(oResultErrorElement);
		}
		
		if(!isError) return oOutputRootElement;
		else return oRootErrorElement;
	}
	
	private static final int m_iUPDATE_NOT_ENABLED = 32;
	private static final int m_iUPDATE_NOT_AVAILABLE = 33;
	private static final int m_iUPDATE_NOT_DOWNLOADED = 34;
	private static final int m_iUPDATE_NOT_INSTALLED = 35;
	private static final int m_iUPDATE_READY = 36;
	private static final int m_iUNABLE_TO_CONNECT = 16;
	private static final int m_iCONNECTION_REFUSED = 17;
	private static final int m_iCONNECTION_DROPPED = 18;
	
	public static final int m_iWINID_NOT_ENABLED = 48;
	public static final int m_iNOTIFICATION_SENT = 64;
	public static final int m_iNOTIFICATION_NOT_SENT = 65;
	public static final int m_iNOTIFICATION_REFUSED = 66;
	public static final int m_iNOTIFICATION_ATTACH_NOT_FOUND = 67;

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
				   				if (oResultSet.isBeforeFirst()) {
				   					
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

    private Element handleNeuraxGetRequest(Document oDocument) {
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Element oRootElement = oDocument.getRootElement();
        Element oResultElement = new Element("RESULT");
        oResultElement.setText("OK");
        boolean isError = false;
        Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
        Element oResultErrorElement = new Element("RESULT");
        Element oOutputRootElement = null;

        List<Element> oRowsList;

        XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);

        Connection oConnection = m_oDatabaseManager.getConnection();
        if (oConnection != null) {

            try {
                String sLang = oRootElement.getAttributeValue("lang");
                
                List oQueriesList = oRootElement.getChildren();
                if( oQueriesList == null || oQueriesList.size() == 0)
                  return null;

                int iNumQuery = 0;
                Iterator oQueriesListIterator = oQueriesList.iterator();
                while( oQueriesListIterator.hasNext() ){
                  try{
                    oRowsList = new ArrayList<Element>();

                    Element oQueryElement = (Element)oQueriesListIterator.next();
                    String sQueryName = oQueryElement.getAttributeValue("name");
                    if (oOutputRootElement == null)
                        oOutputRootElement = new Element("result_" + sQueryName);


                    // Job time queries are built in code; every other query comes from the SQL properties
                    if( sQueryName.equalsIgnoreCase("tempi_commessa_fpgest") ){
                        oRowsList = getJobTimes( oQueryElement.getChild("PARAM") );
                    } else if( sQueryName.equalsIgnoreCase("tempi_commessa_item_fpgest") ){
                        oRowsList = getJobItemsTimes( oQueryElement.getChild("PARAM") );
                    } else if( sQueryName.equalsIgnoreCase("job_times_fpgest") ){
                        oRowsList = getJobSessionTimes( oQueryElement.getChild("PARAM") );
                    } else {                    
                    List oParamList = null;                    
                    oParamList = oQueryElement.getChildren("PARAM");


                    if (m_oLogger != null)
                        m_oLogger.LogDebug("QUERY = " + sQueryName);

                    sSqlQuery = m_oXMLSqlProperties.getProperty(sQueryName);

                    if (oParamList != null && !oParamList.isEmpty())
                        sSqlQuery = oUtil.setParameters(sSqlQuery, oParamList);

                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oResultSet = oPreparedStatement.executeQuery();

                    oRowsList = oUtil.RsToDoc2( oResultSet, iNumQuery, sQueryName, sLang );

                    }
                    if (oRowsList != null && !oRowsList.isEmpty())
                    {
                        oOutputRootElement.addContent(oRowsList);

                        if (m_oLogger != null)
                            m_oLogger.LogDebug("Web response have been correctly created");
                    }
                    else
                    {
                        if (m_oLogger != null)
                            m_oLogger.LogDebug("Query returned an empty response");
                    }

                    iNumQuery++;
                  }catch (Exception e) {
                    isError = true;
                    oResultErrorElement.setText("KO : " + e.getMessage());
                    oRootErrorElement.setContent(oResultErrorElement);
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("ERROR in webRequest ", e);
                    else
                        e.printStackTrace();
                    break;
                  }
                }

            } catch (Exception e) {
                isError = true;
                oResultErrorElement.setText("KO : " + e.getMessage());
                oRootErrorElement.setContent(oResultErrorElement);
            } finally {
                try {
                    if (oPreparedStatement != null)
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    else
                        e.printStackTrace();
                }

                try {
                    if (oResultSet != null)
                        oResultSet.close();
                    oResultSet = null;
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    else
                        e.printStackTrace();
                }

                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    else
                        e.printStackTrace();
                }
            }
        }

        if (!isError)
            return oOutputRootElement;
        else
            return oRootErrorElement;
    }

    private void handleSetKeyRequest(Document oDocument, Element oOutputRootElement, String sFilename) {
        Element oRootElement = oDocument.getRootElement();
        Element oResultElement = new Element("RESULT");
        oResultElement.setText("OK");
        oOutputRootElement.addContent(oResultElement);

        boolean isError = false;
        Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
        Element oResultErrorElement = new Element("RESULT");

        XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );

        try {
            String sCode = null;

            try {
                sCode = oRootElement.getAttributeValue("code");
System.out.println("---------" + sCode);                

                isError = m_oKeyUpdateManager.checkCode(sCode, oOutputRootElement, oUtil, sFilename, m_sOutFolderName);

            } catch (Exception e) {
            }

        } catch (Exception e) {

            isError = true;
            oResultErrorElement.setText("KO : " + e.getMessage());
            oRootErrorElement.setContent(oResultErrorElement);


            Document oOutputDocument = new Document(oRootErrorElement);

            oUtil.makeResponse(oOutputDocument, sFilename, m_sOutFolderName);
        }
    }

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

	private static String checkTableName( String sName ) throws SQLException {
		if( sName == null || sName.length() == 0 ) {
			throw new SQLException( "Invalid table name" );
		}
		for( int i = 0; i < sName.length(); i++ ) {
			char c = sName.charAt( i );
			if( !Character.isLetterOrDigit( c ) && c != '_' && c != '.' && c != '$' ) {
				throw new SQLException( "Invalid table name: " + sName );
			}
		}
		return sName;
	}

	private Element handleLayoutRequest( Document oDocument, Element oOutputRootElement ) {
		String sSql = "";
		PreparedStatement oPreparedStatement = null;

		Element oRootElement = oDocument.getRootElement();

		Element oResultElement = new Element( "RESULT" );
		oResultElement.setText( "OK" );
		oOutputRootElement.addContent( oResultElement );
		boolean isError = false;
		Element oRootErrorElement = new Element( "NOS2_WEB_RESPONSE" );
		Element oResultErrorElement = new Element( "RESULT" );
		XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
		try {
			List oTableList = oRootElement.getChildren();
			if( oTableList != null && !oTableList.isEmpty() ) {
				Iterator oTableListIterator = oTableList.iterator();
				Element oTableElement = null;

				boolean isFirst = true;

				while( oTableListIterator.hasNext() ) {

					try {

						oTableElement = (Element) oTableListIterator.next();
						String sTableName = oTableElement.getName();
						if( sTableName.equalsIgnoreCase( "zoomer_layers" ) && isFirst ) {

							// Delete all rows for a new layout

							Connection oConnection = null;
							if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
								try {
									sSql = "DELETE FROM " + sTableName;
									oPreparedStatement = oConnection.prepareStatement( sSql );
									oPreparedStatement.execute();
									isFirst = false;
								} catch( Exception e ) {
									isError = true;
									oResultErrorElement.setText( "KO : " + e.getMessage() );
									oRootErrorElement.setContent( oResultErrorElement );
								} finally {
									try {
										if( oPreparedStatement != null ) {
											oPreparedStatement.close();
										}
										oPreparedStatement = null;
									} catch( Exception e ) {
										if( m_oLogger != null ) {
											m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
										} else {
											e.printStackTrace();
										}
									}

									try {
										m_oDatabaseManager.closeConnection( oConnection );
									} catch( Exception e ) {
										if( m_oLogger != null ) {
											m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
										} else {
											e.printStackTrace();
										}
									}
								}
							}
						}

						if( oTableElement.getAttributes().size() > 1 ) // only if the element carries more than one attribute
						{
							String sTableId = "id";
							if( sTableName.equalsIgnoreCase( "workstation_boxes" ) ) {
								sTableId = "workstation_id";
							}
							String sTableIdValue = oTableElement.getAttributeValue( sTableId );

							Element oUpdateElement = (Element) oTableElement.clone();
							oUpdateElement.removeAttribute( sTableId );
							oUpdateElement.setAttribute( "id", sTableId + "=" + sTableIdValue );
							int iRes = 0;
							iRes = executeUpdate( oUpdateElement );

							if( iRes == 0 ) {

								String sInsertResult = oUtil.insertRow( oTableElement, oTableElement.getName().toLowerCase() );
								if( sInsertResult.equalsIgnoreCase( "OK" ) == false ) {
									isError = true;
									oResultErrorElement.setText( "KO " + sInsertResult );
									oRootErrorElement.setContent( oResultErrorElement );
									if( m_oLogger != null ) {
										m_oLogger.LogError( "ERROR in webRequest " );
									}

								}
							}

						}
					} catch( Exception e ) {
						isError = true;
						oResultErrorElement.setText( "KO : " + e.getMessage() );
						oRootErrorElement.setContent( oResultErrorElement );
						if( m_oLogger != null ) {
							m_oLogger.LogThrown( "ERROR in webRequest ", e );
						} else {
							e.printStackTrace();
						}

						break;// se non riesco a leggere il documento esco
					}
				}
			}
		} catch( Exception e ) {
			isError = true;
			oResultErrorElement.setText( "KO : " + e.getMessage() );
			oRootErrorElement.setContent( oResultErrorElement );
		}

		if( isError == false ) {
			return oOutputRootElement;
		} else {
			return oRootErrorElement;
		}
	}

	private Element handleSetAllRequest( Document oDocument, Element oOutputRootElement ) {
		String sSql = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Element oRootElement = oDocument.getRootElement();

		Element oResultElement = new Element( "RESULT" );
		oResultElement.setText( "OK" );
		oOutputRootElement.addContent( oResultElement );
		boolean isError = false;
		Element oRootErrorElement = new Element( "NOS2_WEB_RESPONSE" );
		Element oResultErrorElement = new Element( "RESULT" );
		XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			try {
				String sDelete = "false";
				try {
					sDelete = oRootElement.getAttributeValue( "delete" );
				} catch( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error: ", e );
					} else {
						e.printStackTrace();
					}
				}

				String sParam = null;
				try {
					sParam = oRootElement.getAttributeValue( "param" );
				} catch( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error: ", e );
					} else {
						e.printStackTrace();
					}
				}

				String sGroupId = null;
				try {
					sGroupId = oRootElement.getAttributeValue( "group_id" );
				} catch( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error: ", e );
					} else {
						e.printStackTrace();
					}
				}

				String sTable = oRootElement.getAttributeValue( "table" );
				List oTableList = oRootElement.getChildren();
				if( oTableList != null && !oTableList.isEmpty() ) {
					boolean isFirst = true;
					Iterator oTableListIterator = oTableList.iterator();
					Element oTableElement = null;
					while( oTableListIterator.hasNext() ) {
						try {
							oTableElement = (Element) oTableListIterator.next();
							String sTableName = oTableElement.getName();

							String sNewGroupId = oTableElement.getAttributeValue( "group_id" );

							try {
								if( sDelete != null && sDelete.equalsIgnoreCase( "true" ) && isFirst ) {
									if( m_oLogger != null ) {
										m_oLogger.LogDebug( "deleting data from " + sTableName );
									}
									// value bound as statement parameter, if any
									String sDeleteParam = null;
									if( sTableName.equalsIgnoreCase( "USERS_X_WORKING_TIMES" ) && sGroupId != null ) {
										sSql = "DELETE FROM USERS_X_WORKING_TIMES WHERE USER_ID IN ( SELECT ID FROM USERS WHERE TIMEMARKER_GROUP_ID = ? )";
										sDeleteParam = sGroupId;
									} else if( sNewGroupId != null && sNewGroupId.equals( "" ) == false ) {
										sSql = "DELETE FROM " + checkTableName( sTableName ) + " WHERE lower(group_id) = lower(?)";
										sDeleteParam = sNewGroupId;
									} else {
										sSql = "DELETE FROM " + checkTableName( sTableName );
									}
									if( m_oLogger != null ) {
										m_oLogger.LogDebug( "QUERY == " + sSql );
									}
									oPreparedStatement = oConnection.prepareStatement( sSql );
									if( sDeleteParam != null ) {
										oPreparedStatement.setString( 1, sDeleteParam );
									}
									oPreparedStatement.execute();
									isFirst = false;
								}

								if( oTableElement.getAttributes().isEmpty() == false ) {
									sSql = "SELECT id FROM " + checkTableName( sTable ) + (sGroupId == null ? "" : " WHERE TIMEMARKER_GROUP_ID = ?");
									oPreparedStatement = oConnection.prepareStatement( sSql );
									if( sGroupId != null ) {
										oPreparedStatement.setString( 1, sGroupId );
									}
									oResultSet = oPreparedStatement.executeQuery();
									while( oResultSet.next() ) {
										String sID = oResultSet.getString( "id" );
										Element oNewTableElement = (Element) oTableElement.clone();
										oNewTableElement.setAttribute( sParam, sID );

										String sInsertResult = oUtil.insertRow( oNewTableElement, oTableElement.getName().toLowerCase() );
										if( sInsertResult.equalsIgnoreCase( "OK" ) == false ) {
											isError = true;
											oResultErrorElement.setText( "KO" );
											oRootErrorElement.setContent( oResultErrorElement );
											if( m_oLogger != null ) {
												m_oLogger.LogError( "ERROR in webRequest " );
											}

										}
									}
								}
							} catch( Exception e ) {
								isError = true;
								oResultErrorElement.setText( "KO : " + e.getMessage() );
								oRootErrorElement.setContent( oResultErrorElement );
								if( m_oLogger != null ) {
									m_oLogger.LogThrown( "ERROR in webRequest ", e );
								} else {
									e.printStackTrace();
								}
							}

						} catch( Exception e ) {
							isError = true;
							oResultErrorElement.setText( "KO : " + e.getMessage() );
							oRootErrorElement.setContent( oResultErrorElement );
							if( m_oLogger != null ) {
								m_oLogger.LogThrown( "ERROR in webRequest ", e );
							} else {
								e.printStackTrace();
							}
							break; // se non riesco a leggere il documento esco
						}
					}// ciclo di lettura di ogni elemento
				} else {
					if( sDelete != null && sDelete.equalsIgnoreCase( "true" ) ) {
						if( m_oLogger != null ) {
							m_oLogger.LogDebug( "deleting data from " + sTable );
						}
						boolean bHasGroupId = sGroupId != null && sGroupId.equals( "" ) == false;
						if( bHasGroupId ) {
							sSql = "DELETE FROM " + checkTableName( sTable ) + " WHERE lower(group_id) = lower(?)";
						} else {
							sSql = "DELETE FROM " + checkTableName( sTable );
						}
						if( m_oLogger != null ) {
							m_oLogger.LogDebug( "QUERY == " + sSql );
						}
						oPreparedStatement = oConnection.prepareStatement( sSql );
						if( bHasGroupId ) {
							oPreparedStatement.setString( 1, sGroupId );
						}
						oPreparedStatement.execute();
					}

				}
			} catch( Exception e ) {
				isError = true;
				oResultErrorElement.setText( "KO : " + e.getMessage() );
				oRootErrorElement.setContent( oResultErrorElement );
			} finally {
				try {
					if( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else {
						e.printStackTrace();
					}
				}

				try {
					if( oResultSet != null ) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					} else {
						e.printStackTrace();
					}
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );
				} catch( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else {
						e.printStackTrace();
					}
				}
			}
		}

		if( isError == false ) {
			return oOutputRootElement;
		} else {
			return oRootErrorElement;
		}
	}

	private Element handleGetXRequest( Document oDocument, String sType, Element oOutputRootElement )
	{

		String							sSqlQuery = "";
		PreparedStatement				oPreparedStatement = null;
		ResultSet						oResultSet = null;
		Connection 						oConnection	= null;
		// root element of input document
		Element 						oRootElement = oDocument.getRootElement();
 
		// adds the OK result to the output
		Element							oResultElement = new Element( "RESULT" );
		oResultElement.setText( "OK" );
		oOutputRootElement.addContent( oResultElement );
		Element							oInsertErrorElement;
		Element							oErrorElement;

		boolean	 	isError 		= false;
		
		// root of respond/error
		Element			oRootErrorElement =  new Element( "NOS2_WEB_RESPONSE" ); 
		Element			oResultErrorElement =  new Element( "RESULT" );
		oInsertErrorElement = oRootElement.getChild("INSERT_ERROR");
		// element of error
		oErrorElement =  new Element( "ERROR" );
		// create XMLUtilities
		XMLUtilities 	oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
		
		// if connection no null...
		if( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{			
			try
			{
		
				// take language

				String							sLang = oRootElement.getAttributeValue("lang");
							
				Iterator		oQueryIter;
				
				int								iCount;
					
				List oQueryList = oRootElement.getChildren( "QUERY" );
								
				if( oQueryList != null && !oQueryList.isEmpty() )
				{
					
					oQueryIter	= oQueryList.iterator();
					iCount 		= 0;
					
					// for all element QUERY...						
					while( oQueryIter.hasNext() )
					{
						Element oQueryElement = (Element) oQueryIter.next();
							
						// ...take query_name
						String sQueryName = oQueryElement.getAttributeValue("name");
						
						if(m_oLogger != null)
						{
							m_oLogger.LogDebug( "QUERY NAME = " + sQueryName );
							m_oLogger.LogDebug( "TYPE = " + sType );
						} 

						String sID = oQueryElement.getAttributeValue("id");
						try
						{
							// without the "ce" permission a different co_scheduling query is used
							if( sQueryName.equalsIgnoreCase("get_co_scheduling_data") )
							{
								if( !checkPermission("ce"))
									sQueryName = "get_co_scheduling_data_without_ce";
							}	
							
							sSqlQuery  = m_oXMLSqlProperties.getProperty( sQueryName.toLowerCase() );
							if(m_oLogger != null)
								m_oLogger.LogDebug( "QUERY = " + sSqlQuery );
								
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								
							if( sType.equalsIgnoreCase( "get_data") && sID != null )
							{
								oPreparedStatement.setString( 1, sID  );
	
								if(sQueryName.equalsIgnoreCase("get_utente_calendario_day_data") ||
								   sQueryName.equalsIgnoreCase("get_utente_calendario_day2_data") )
								{
									Date oEventDate = null;
									
									SimpleDateFormat DateFormatter = new SimpleDateFormat ("yyyy-MM-dd");
									
									try
									{
										oEventDate = new java.sql.Date( DateFormatter.parse(oQueryElement.getAttributeValue("event_date")).getTime() );
									}
									catch(Exception e)
									{
										// an unparsable event date stays null
									}
									
									oPreparedStatement.setDate( 1, oEventDate );
									oPreparedStatement.setString( 2, sID  );
									
									oPreparedStatement.setDate( 3, oEventDate );
									oPreparedStatement.setString( 4, sID  );
									
									oPreparedStatement.setDate( 5, oEventDate );
									oPreparedStatement.setDate( 6, oEventDate );
									oPreparedStatement.setDate( 7, oEventDate );
								}
								else if(sQueryName.equalsIgnoreCase("job_list_x_ddt"))
								{
									oPreparedStatement.setLong( 1, Long.parseLong(sID)  );
									oPreparedStatement.setLong( 2, Long.parseLong(sID)  );
								}
								else if(sQueryName.equalsIgnoreCase("postazione_fase_list"))
								{
					
							  		oPreparedStatement.setString( 2, sID  );
									
								}
								else if(sQueryName.equalsIgnoreCase("get_attivita_data" ))
								{
									oPreparedStatement.setLong( 1, Long.parseLong(sID)  );
									oPreparedStatement.setLong( 2, Long.parseLong(sID)  );
								}

								
							}
							else if( sType.equalsIgnoreCase( "get_activity_data") )
							{

								oPreparedStatement.setLong( 1, Long.parseLong(sID)  );
								oPreparedStatement.setLong( 2, Long.parseLong(sID)  );
							}
							else if( sType.equalsIgnoreCase( "get_working_times_data") )
							{
								
								oPreparedStatement.setString( 1, sID  );
								oPreparedStatement.setString( 2, sID  );
								oPreparedStatement.setString( 3, sID  );

							}
							else if( sType.equalsIgnoreCase( "get_varco_data") )
							{
								
								String sUserId = sID.substring( 0, sID.indexOf(";") );
								String sGroupId = sID.substring( sID.indexOf(";")+1 );

								oPreparedStatement.setString( 1, sUserId  );
								oPreparedStatement.setString( 2, sGroupId  );
							}
							else if( sType.equalsIgnoreCase( "get_user_calendar") )
							{
								String sYear = sID.substring( 0, sID.indexOf(";"));
								String sUserId = sID.substring( sID.indexOf(";")+1);
									
								oPreparedStatement.setString( 1, sUserId );
								oPreparedStatement.setString( 2, sYear  );
								oPreparedStatement.setString( 3, sUserId );
								
								
							}
							else if( sType.equalsIgnoreCase( "get_with_integer") )
							{
								oPreparedStatement.setInt( 1, Integer.parseInt(sID)  );
							}
	
							oResultSet = oPreparedStatement.executeQuery();
 	
							List oRowsEl = oUtil.RsToDoc2( oResultSet, iCount, sQueryName, sLang );
							
							if( oRowsEl == null || oRowsEl.isEmpty() )
							{
								if(m_oLogger != null)
									m_oLogger.LogDebug( "Query returned an empty response" );
								
								if(sQueryName.equalsIgnoreCase("calendario_list"))
								{
									List oCalEl = addYearToCalendar( sID, sLang); 
									
									if( oCalEl == null || oCalEl.size() == 0)
									{
										if(m_oLogger != null)
											m_oLogger.LogDebug( "Query returned an empty response" );
									}
									else
									{
										oOutputRootElement.addContent(oCalEl);
										
										if(m_oLogger != null)
											m_oLogger.LogDebug( "Web response have been correctly created" );
									}
										
								}
							}
							else
							{
								oOutputRootElement.addContent(oRowsEl);
								
								if(m_oLogger != null)
									m_oLogger.LogDebug( "Web response have been correctly created" );
							}
							
						}
						catch( Exception e )
						{
							isError = true;

							oResultErrorElement.setText( "KO" );
							
							// insert error

							oErrorElement.setText(e.getMessage());
														
							// respond		
								
							oRootErrorElement.addContent( oResultErrorElement );

							oRootErrorElement.addContent( oErrorElement );

							if( m_oLogger != null )
							{
								m_oLogger.LogThrown( "ERROR in webRequest ", e );
							}
							else
								e.printStackTrace();
						}
							
						iCount++;
					}
					
					
				}
				
			}
			catch( Exception e )
			{
				isError = true;

				oResultErrorElement.setText( "KO" );
				
				// insert error

				oErrorElement.setText(e.getMessage());
				
				// respond		
					
				oRootErrorElement.addContent( oResultErrorElement );

				oRootErrorElement.addContent( oErrorElement );
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					else
						e.printStackTrace();
				}
				
				try
				{
					if( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else
						e.printStackTrace();
				}
				
				
				try			
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else
						e.printStackTrace();
				}
			}
			
		}

		

		if(!isError)
		{	
			if (oInsertErrorElement != null )
				oOutputRootElement.addContent( (Element)oInsertErrorElement.clone() ); 
			
			return( oOutputRootElement );
		}
		else
		{
			return( oRootErrorElement );
		}

	}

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

      @SuppressWarnings("unchecked")
      private Element handleDeleteRequest(Document oDocument, Element oOutputRootElement)
    {
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        Element oRootElement = oDocument.getRootElement();
//aggiungo un result ok se tutto va a buon fine cosi non torno il response vuoto
        Element oResultElement = new Element("RESULT");
        oResultElement.setText("OK");
        oOutputRootElement.addContent(oResultElement);
        
        //gestione errore
        boolean isError = false;
        Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
        Element oResultErrorElement = new Element("RESULT");

        //connessione al database
        Connection oConnection = null;

        if ((oConnection = m_oDatabaseManager.getConnection()) != null)

        {
            try
            {
                List oTableList = oRootElement.getChildren();
                String sModule = oRootElement.getAttributeValue("module");

                if (oTableList != null && !oTableList.isEmpty())

                {
                    //si scorre la lista di tabelle
                    Iterator oTableListIterator = oTableList.iterator();
                    while (oTableListIterator.hasNext())

                    {
                        //si ottiene l'elemento relativo alla tabella
                        Element oTableElement = (Element) oTableListIterator.next();
                        //si costruisce il nome della query di cancellazione a partire dal nome della tabella
                        String sQueryName = "delete_" + oTableElement.getName().toLowerCase();
                        try
                        {
                            //si ottiene l'id da utilizzare nella condizione di ricerca (clausola where)
                            String sID = oTableElement.getAttributeValue("id");
                            String sFieldType = oTableElement.getAttributeValue("type");


                            if (oTableElement.getName().equalsIgnoreCase("CALENDAR_DAYS")) {
                        // i giorni indicati tornano lavorativi (working_day = 1)
                        String[] asIds = sID.split(",");
                        StringBuilder oPlaceholders = new StringBuilder();
                        for (int i = 0; i < asIds.length; i++)
                        {
                            if (i > 0)
                            {
                                oPlaceholders.append(", ");
                            }
                            oPlaceholders.append("?");
                        }
                        sSqlQuery = "UPDATE calendar_days SET working_day = 1 WHERE id IN (" + oPlaceholders + ")";
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            for (int i = 0; i < asIds.length; i++)
                            {
                                bindListValue(oPreparedStatement, i + 1, asIds[i], sFieldType);
                            }
                            oPreparedStatement.execute();
                        }
                                else if (oTableElement.getName().equalsIgnoreCase("USER_CALENDAR_DAYS"))
                        {
                           String sDate = sID.substring(0, sID.indexOf(";"));
                           String sUserId = sID.substring(sID.indexOf(";")+1);
                            // sDate contiene gli estremi della clausola between
                            String[] asBounds = sDate.split("(?i)\\s+and\\s+", 2);
                            if (asBounds.length != 2)
                            {
                                throw new IllegalArgumentException("Invalid date range: " + sDate);
                            }
                            sSqlQuery = "delete from attendances where event_date in ( select date from calendar_days where date between "
                                    + "CAST(? AS DATE) and CAST(? AS DATE)"
                                    + ") and attendance_type is not null and  LOWER(user_id) =  LOWER(?)";
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, unquote(asBounds[0]));
                            oPreparedStatement.setString(2, unquote(asBounds[1]));
                            oPreparedStatement.setString(3, sUserId);
                            oPreparedStatement.execute();
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("USER_ACTIVITY_EVENTS"))
                        {

                            long lEventId = Long.parseLong(sID);
                            Exception e = this.deleteEvents(lEventId);
                            if (e != null)
                            {
                                isError = true;
                                oResultErrorElement.setText("KO : " + e.getMessage());
                                oRootErrorElement.setContent(oResultErrorElement);
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("ERROR in delete USER_ACTIVITY_EVENTS ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }

                            }
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("USERS_X_ACCESS_GROUPS"))
                        {

                            //L'id potrebbe essere tutti
                            String sUserId = sID.substring(0, sID.indexOf(";"));
                            if (sUserId.equalsIgnoreCase("tutti"))
                            {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("delete_user_x_group_all");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sID.substring(sID.indexOf(";") + 1));
                            }
                            else
                            {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("delete_user_x_group");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sUserId);
                                oPreparedStatement.setString(2, sID.substring(sID.indexOf(";") + 1));
                            }
                            oPreparedStatement.execute();
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("ATTENDANCE_EVENT"))
                        {
                            long lAttendanceId = Long.parseLong(sID.substring(0, sID.indexOf(";")));
                            String sEventType = sID.substring(sID.indexOf(";") + 1);

                            Exception e = this.deleteAttendance(lAttendanceId, sEventType);
                            if (e != null)
                            {
                                isError = true;
                                oResultErrorElement.setText("KO : " + e.getMessage());
                                oRootErrorElement.setContent(oResultErrorElement);
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("ERROR in delete Attendance ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }

                            }
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("ATTENDANCES"))
                        {
                            Element oParamElement;
                            oParamElement = oTableElement.getChild("PARAM");
                            Exception e = this.deleteAttendancesAll(oParamElement);
                            if (e != null)
                            {
                                isError = true;
                                oResultErrorElement.setText("KO : " + e.getMessage());
                                oRootErrorElement.setContent(oResultErrorElement);
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("ERROR in delete Attendance ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }

                            }
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("ATTENDANCES"))
                        {
                            sSqlQuery = m_oXMLSqlProperties.getProperty("delete_attendances");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sID.substring(0, sID.indexOf(";")));
                            Date oUtilDate;
                            oUtilDate = (Date) new SimpleDateFormat("yyyy-MM-dd").parse(sID.substring(sID.indexOf(";") + 1));//event_date
                            Date oEventDate = new java.sql.Date(oUtilDate.getTime());
                            oPreparedStatement.setDate(2, oEventDate);
                            oPreparedStatement.execute();
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("ITEMS"))
                        {
                            String sJobId = oTableElement.getAttributeValue("job_id");
                            sSqlQuery = m_oXMLSqlProperties.getProperty("delete_items");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sID);
                            oPreparedStatement.setString(2, sJobId);
                            oPreparedStatement.execute();
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("SCHEDULED_TIMEMARKER"))
                        {
                            sSqlQuery = m_oXMLSqlProperties.getProperty("delete_scheduled_timemarker");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sID);
                            oPreparedStatement.execute();
                        }
                        else if (oTableElement.getName().equalsIgnoreCase("FPC") && sModule.equalsIgnoreCase("ce"))
                        {
                            sSqlQuery = m_oXMLSqlProperties.getProperty("delete_phase_checks");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sID);
                            oPreparedStatement.execute();
                        }
                        else
                        {
                        if (oTableElement.getName().equalsIgnoreCase("JOBS"))
                        {
                            // prima della cancellazione della commessa si aggiorna il numero di strutture
                            // e si cancellano gli eventi della commessa

                            ResultSet oResultSet = null;

                            try
                            {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_structures_per_customer_order");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sID);
                                oResultSet = oPreparedStatement.executeQuery();
                                while (oResultSet.next())
                                {

                                    String sCustomerOrderId = oResultSet.getString("customer_order_id");
                                    int iNumStructures = oResultSet.getInt("num_structures_in_job");
                                    sSqlQuery = m_oXMLSqlProperties.getProperty("update_num_structures_in_job");
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    oPreparedStatement.setInt(1, iNumStructures);
                                    oPreparedStatement.setString(2, sCustomerOrderId);
                                    oPreparedStatement.setString(3, sID);
                                    oPreparedStatement.executeUpdate();
                                }
                                sSqlQuery = m_oXMLSqlProperties.getProperty("delete_job_events");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sID);
                                oPreparedStatement.setString(2, sID);
                                oPreparedStatement.executeUpdate();

                            }
                            catch (Exception e)
                            {
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("Error: ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }
                            }
                            finally {
                                try {
                                    if (oResultSet != null) {
                                        oResultSet.close();
                                    }
                                    oResultSet = null;
                                }
                                catch (Exception e) {
                                    if (m_oLogger != null) {
                                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        if (oTableElement.getName().equalsIgnoreCase("NON_CONFORMITY_EVENTS"))
                        {

                            ResultSet oResultSet = null;

                            try
                            {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_non_conformity_data");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setLong(1, Long.parseLong(sID));
                                oResultSet = oPreparedStatement.executeQuery();
                                if (oResultSet.next())
                                {
                                    String sJobId = oResultSet.getString("customer_order_id");
                                    String sSolutionId = oResultSet.getString("solution_id");
                                    String sNonConformityId = oResultSet.getString("nc_id");
                                    this.updateJobStatus(sJobId, sSolutionId, sNonConformityId, 2, null, null, null, null, null, null, null, false);
                                }
                                oPreparedStatement.close();
                            }
                            catch (Exception e)
                            {
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("Error: ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }
                            }
                            finally {
                                try {
                                    if (oResultSet != null) {
                                        oResultSet.close();
                                    }
                                    oResultSet = null;
                                }
                                catch (Exception e) {
                                    if (m_oLogger != null) {
                                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                    if(oTableElement.getName().equalsIgnoreCase("customer_orders"))
                    {
                        try
                        {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("delete_customer_order_barcodes");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sID);
                                oPreparedStatement.setString(2, sID);
                                oPreparedStatement.execute();
                                sSqlQuery = m_oXMLSqlProperties.getProperty("delete_job_events");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sID);
                                oPreparedStatement.setString(2, sID);
                                oPreparedStatement.executeUpdate();
                            }
                            
                        catch (Exception e)
                        {
                            if (m_oLogger != null)
                            {
                                m_oLogger.LogError("Error: " + e.getMessage());
                            }
                            else
                            {
                                e.printStackTrace();
                            }
                        }   
                    }
                    
                            sSqlQuery = m_oXMLSqlProperties.getProperty(sQueryName);

                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            if (sFieldType != null && !sFieldType.equalsIgnoreCase(""))
                            {
                                if (sFieldType.equalsIgnoreCase("int"))
                                {
                                    oPreparedStatement.setInt(1, Integer.parseInt(sID));
                                }
                                else if (sFieldType.equalsIgnoreCase("long"))
                                {
                                    oPreparedStatement.setLong(1, Long.parseLong(sID));
                                }
                                else
                                {
                                    oPreparedStatement.setString(1, sID);
                                }
                            }
                            else
                            {
                                oPreparedStatement.setString(1, sID);
                            }

                            oPreparedStatement.execute();
                          }
                            
                            // si verifica se è stata richiesta la cancellazione di un work station
                            if (oTableElement.getName().equalsIgnoreCase("WORKSTATIONS")||oTableElement.getName().equalsIgnoreCase("TOOLS"))
                            {
                                //si estraggono l'id della work station dall'attibuto id
                                String sId = oTableElement.getAttributeValue("id").substring(oTableElement.getAttributeValue("id").indexOf("=")+1);
                                //si costruisce l'id dell'item
                                String sTag = oTableElement.getName().equalsIgnoreCase("WORKSTATIONS") ? "maintenance" : "calibration";
                                //si formula la query di cancellazione dell'item associato alla work station
                                sSqlQuery = m_oXMLSqlProperties.getProperty("delete_scheduled_item_by_id");

                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sId+"_"+sTag);
                                oPreparedStatement.execute();
                                //si resettano i timer relativi
                                m_oTimerHandler.resetTimers();                                
                            }
                            if (oTableElement.getName().equalsIgnoreCase("SCHEDULED_REPORT"))
                            {
                                m_oTimerHandler.resetTimers();
                            }
                            else if (oTableElement.getName().equalsIgnoreCase("SCHEDULED_TIMEMARKER"))
                            {
                                m_oTimerHandler.resetTimemarkerTimers();
                            }
                        }
                            catch (Exception e)
                            {
                                isError = true;
                                oResultErrorElement.setText("KO : " + e.getMessage());
                                oRootErrorElement.setContent(oResultErrorElement);
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("ERROR in webRequest ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                 }

            }
            catch (Exception e)
            {
                isError = true;
                oResultErrorElement.setText("KO : " + e.getMessage());
                oRootErrorElement.setContent(oResultErrorElement);
            }
            finally
            {
                try
                {
                    if (oPreparedStatement != null)
                    {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch (Exception e)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }
                }
                try
                {
                    m_oDatabaseManager.closeConnection(oConnection);
                }
                catch (Exception e)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!isError)
        {
            return oOutputRootElement;
        }
        else
        {
            return oRootErrorElement;
        }
    }

    private static String unquote(String sValue)
    {
        String sTrimmed = sValue.trim();
        if (sTrimmed.length() >= 2 && sTrimmed.startsWith("'") && sTrimmed.endsWith("'"))
        {
            return sTrimmed.substring(1, sTrimmed.length() - 1).replace("''", "'");
        }
        return sTrimmed;
    }

    private static void bindListValue(PreparedStatement oPreparedStatement, int iIndex, String sValue, String sFieldType) throws java.sql.SQLException
    {
        String sTrimmed = sValue.trim();
        if ("int".equalsIgnoreCase(sFieldType))
        {
            oPreparedStatement.setInt(iIndex, Integer.parseInt(unquote(sTrimmed)));
        }
        else if ("long".equalsIgnoreCase(sFieldType))
        {
            oPreparedStatement.setLong(iIndex, Long.parseLong(unquote(sTrimmed)));
        }
        else if (sTrimmed.matches("-?\\d+"))
        {
            oPreparedStatement.setLong(iIndex, Long.parseLong(sTrimmed));
        }
        else
        {
            oPreparedStatement.setString(iIndex, unquote(sTrimmed));
        }
    }

	//Importazione Anagrafiche
	private Object handleModelRequest( Element oRowElement )
	{
		Connection oConnection = null;
		Exception ex = null;
		
		String sID = ""; 
		String sDescription = "";
		String sFPC = "";		
		String sSqlQuery = "";
		
		PreparedStatement oPreparedStatement = null;
    	ResultSet oResultSet = null;
    		
        if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
        	try
        	{
//        		Prelevo dal messaggio ID e DESCRIZIONE del Modello
        		sID = oRowElement.getAttributeValue( "id" );
				sDescription = oRowElement.getAttributeValue( "description" );				
				sFPC = oRowElement.getAttributeValue( "fpc_id" ).equals( "" ) ? "default" : oRowElement.getAttributeValue( "fpc_id" );
				
//				- Devo inserire il modello nella applicazione
				sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_model" );				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				
				oPreparedStatement.setString( 1, sID ); 
				oPreparedStatement.setString( 2, sFPC );
				oPreparedStatement.setNull( 3, Types.VARCHAR );
				oPreparedStatement.setNull( 4, Types.BIGINT );
				oPreparedStatement.setString( 5, sID );
				oPreparedStatement.setString( 6, sDescription );
				oPreparedStatement.setNull( 7, Types.VARCHAR );
				oPreparedStatement.setString( 8, "" );
				
				oPreparedStatement.execute();
				if( m_oLogger != null )
				{
					m_oLogger.LogDebug( "NEW MODEL "+sID+" INSERTED" );
				}
				
//				Leggo tutte le righe della tabella fpc_x_phase per un certo fpc_id
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_fpc_x_phase" );
				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sFPC );
			
				oResultSet = oPreparedStatement.executeQuery();
				
				long lTotTime = 0;
				while( oResultSet.next() )
				{
					oResultSet.getLong( "time" );
					oResultSet.getDouble( "rate" );
					
					String sSubAssemblyLevel = oResultSet.getString( "sub_assembly_level_id" );
					
					int iSubAssemblyQuantity = 0;
					
					if( sSubAssemblyLevel.equalsIgnoreCase( "job" ) )
					{
						iSubAssemblyQuantity = 1;
					}
					else if( sSubAssemblyLevel.equalsIgnoreCase( "item" ) )
					{
						iSubAssemblyQuantity = 1;
					}
					else if( sSubAssemblyLevel.equalsIgnoreCase( "frame_and_sash" ) )
					{
						iSubAssemblyQuantity = Integer.parseInt( oRowElement.getAttributeValue( "frame" ) ) + Integer.parseInt( oRowElement.getAttributeValue( "sash" ) );
					}
					else
					{
						iSubAssemblyQuantity = Integer.parseInt( oRowElement.getAttributeValue( sSubAssemblyLevel ) );
					}
					
					ResultSet oResultSet1 = null;
					
					try
		        	{
			      		//controllare se l'elemento esiste nella tabella model_x_subAssembly_level		        		
			      		sSqlQuery = m_oXMLSqlProperties.getProperty( "get_model_x_level" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );			
						oPreparedStatement.setString( 1, sID );
						oPreparedStatement.setString( 2, sSubAssemblyLevel );
						oResultSet1 = oPreparedStatement.executeQuery();
						
						if( !oResultSet1.next() )
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_model_x_level" );				
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							
							oPreparedStatement.setString( 1, sID ); 
							oPreparedStatement.setString( 2, sSubAssemblyLevel );
							oPreparedStatement.setInt( 3, iSubAssemblyQuantity );
							
							oPreparedStatement.execute();
						}
						
		        	}
		        	catch( Exception oException )
		        	{
		        		if( m_oLogger != null )
						{
							m_oLogger.LogThrown( "Error: ", oException );				
						}
						else
						{
							oException.printStackTrace();
						}
			        }
		        	finally
		        	{
		        		try
		        		{
		        			if( oResultSet1 != null )
		        			{
		        				oResultSet1.close();	
		        			}	        			
		        			oResultSet1 = null;				          		
		        		}
		        		catch( Exception oException ) 
		        		{
		        			if( m_oLogger != null )
		        			{
		        				m_oLogger.LogThrown( "Error during oResultSet1.close ", oException );
		        			}
		        			else
		        			{
		        				oException.printStackTrace();
		        			}	
		        		}
		        	} 
				}						
        	}						
        	catch( Exception oException )
        	{
        		ex = oException;
	        }
        	finally
        	{
        		try
        		{
        			if( oPreparedStatement != null )
        			{
        				oPreparedStatement.close();	
        			}	        			
        			oPreparedStatement = null;				          		
        		}
        		catch( Exception oException ) 
        		{
        			if( m_oLogger != null )
        			{
        				m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
        			}
        			else
        			{
        				oException.printStackTrace();
        			}	
        		}
        		
        		try
        		{
        			m_oDatabaseManager.closeConnection( oConnection );	
        		}
        		catch( Exception oException ) 
        		{
        			if( m_oLogger != null )
        			{
        				m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
        			}
        			else
        			{
        				oException.printStackTrace();
        			}	
        		}
        	}
        }
        
        if(ex != null) return ex;
        return sID;
	}
	
	//Inserisco le incoming_materials e le tabelle collegate
	//se l'istruzione di inserimento va a buon fine prendo l'id della riga appena inserita, lo uso come chiave all'interno della tabella collegata che inserisco subito dopo
	private String InsertIncomingMaterials( Element oRowElement )
	{
		Connection oConnection = null;
		String sException = "";
		String sSqlQuery = "";
		
		PreparedStatement oPreparedStatement = null;
    	ResultSet oResultSet = null;
    		
        if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
        	try
        	{
        		String sNumber = oRowElement.getAttributeValue( "number" );
            	String sDescription = oRowElement.getAttributeValue( "description" );
            	String sSupplier = oRowElement.getAttributeValue( "supplier" );            	
            	String sInsDate = oRowElement.getAttributeValue( "insert_date" );
            	String sState = oRowElement.getAttributeValue( "state" );
            	String sFPC = oRowElement.getAttributeValue( "fpc_id" );            		           	
        		
        		sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_incoming_materials" );				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				
				oPreparedStatement.setString( 1, sNumber );
				oPreparedStatement.setString( 2, sSupplier );
				oPreparedStatement.setString( 3, sDescription );
				
				SimpleDateFormat DateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
				java.sql.Date oInsertDate = new java.sql.Date( DateFormatter.parse( sInsDate ).getTime() );
    			
    			oPreparedStatement.setDate( 4, oInsertDate );
				oPreparedStatement.setInt( 5, Integer.parseInt( sState ) );
				oPreparedStatement.setString( 6, sFPC );
				
				oResultSet = oPreparedStatement.executeQuery();
				
				long lInsertResult = 0;
				
				if( oResultSet.next() )
				{
					lInsertResult = oResultSet.getLong( "id" );
				}
				
				List oJobElementList = oRowElement.getChildren( "job" );
				
				Iterator oJobElementIterator = oJobElementList.iterator();
				
				while( oJobElementIterator.hasNext() )
				{
					
					PreparedStatement oPreparedStatement2 = null;
		        	
			        try
			        {
			    		Element oJobElement = (Element) oJobElementIterator.next();
			    		sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_incoming_materials_x_jobs" );				
						oPreparedStatement2 = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement2.setString( 1, oJobElement.getAttributeValue( "job" ) );
						oPreparedStatement2.setLong( 2, lInsertResult );
						oPreparedStatement2.execute();
			        }
			        catch( Exception oException )
			        {
			        	if( m_oLogger != null )
						{
							m_oLogger.LogThrown( "Error: ", oException );				
						}
						else
						{
							oException.printStackTrace();
						}					        					        	
		        	}
		        	finally
		        	{
		        		try
		        		{
		        			if( oPreparedStatement2 != null )
		        			{
		        				oPreparedStatement2.close();	
		        			}	        			
		        			oPreparedStatement2 = null;				          		
		        		}
		        		catch( Exception oException ) 
		        		{
		        			if( m_oLogger != null )
		        			{
		        				m_oLogger.LogThrown( "Error during oPreparedStatement2.close ", oException );
		        			}
		        			else
		        			{
		        				oException.printStackTrace();
		        			}	
		        		}
		        	}
				}
        	}						
        	catch( Exception oException )
        	{
        		sException = oException.getMessage();
        		
        		if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error: ", oException );				
				}
				else
				{
					oException.printStackTrace();
				}
	        }
        	finally
        	{
        		try
        		{
        			if( oPreparedStatement != null )
        			{
        				oPreparedStatement.close();	
        			}	        			
        			oPreparedStatement = null;				          		
        		}
        		catch( Exception oException ) 
        		{
        			if( m_oLogger != null )
        			{
        				m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
        			}
        			else
        			{
        				oException.printStackTrace();
        			}	
        		}
        		
        		try
        		{
        			if( oResultSet != null )
        			{
        				oResultSet.close();	
        			}	        			
        			oResultSet = null;				          		
        		}
        		catch( Exception oException ) 
        		{
        			if( m_oLogger != null )
        			{
        				m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
        			}
        			else
        			{
        				oException.printStackTrace();
        			}	
        		}
        		
        		try
        		{
        			m_oDatabaseManager.closeConnection( oConnection );	
        		}
        		catch( Exception oException ) 
        		{
        			if( m_oLogger != null )
        			{
        				m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
        			}
        			else
        			{
        				oException.printStackTrace();
        			}	
        		}
        	}
        }
        return sException;
	}

	/**
	 * InsertActivitySession
	 * Inserisce su database l'inizio e la fine di una sessione di attivita operatore
	 * e passa poi la riga alla gestione dei messaggi dispositivo.
	 * @return l'esito di InsertDeviceMessage, oppure il messaggio dell'eccezione in caso di errore
	 */	

	private String InsertActivitySession( Element oRowElement, boolean isUpdate )
	{
		String sException = "";
		
		java.sql.PreparedStatement	oPreparedStatement	= null;
		ResultSet					oResultSet			= null;
		String						sSqlQuery			= "";
		Connection 					oConnection			= null;
		
        if ((oConnection = m_oDatabaseManager.getConnection()) != null)
        {
            try
            {
            	String sWorkstationId = oRowElement.getAttributeValue( "workstation" );
            	String sPhaseId = oRowElement.getAttributeValue( "phase" );
            	String sEventDate = oRowElement.getAttributeValue( "event_date" );
            	String sTimeFrom = oRowElement.getAttributeValue( "timeFrom" );
            	String sTimeTo = oRowElement.getAttributeValue( "timeTo" );
            	String sOperator = oRowElement.getAttributeValue( "operator" );
            	String sBarcode = oRowElement.getAttributeValue( "barcode" );
            	
            	if ( sBarcode == null || sBarcode.equals( "" ) )
            	{
                	String sJobId = oRowElement.getAttributeValue( "job" );
        			sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_2" );              	
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sJobId);
					oResultSet = oPreparedStatement.executeQuery();
					if( oResultSet.next() )
						sBarcode = oResultSet.getString( "barcode" );
            	}
				
            	String sPhaseDescription = "";
            	String sWorkstationDescription = "";
            	String sUserName = "";				
    			sSqlQuery = m_oXMLSqlProperties.getProperty( "get_descriptions" );				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sPhaseId);
				oPreparedStatement.setString( 2, sWorkstationId );
				oPreparedStatement.setString( 3, sOperator );
				oResultSet = oPreparedStatement.executeQuery();
				if( oResultSet.next() )
				{
					sPhaseDescription = oResultSet.getString( "phase_desc" );
					sWorkstationDescription = oResultSet.getString( "workstation_desc" );
					sUserName = oResultSet.getString( "user_name" );
				}
				
				java.sql.Date oStartDate = null;
    			SimpleDateFormat DateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    			try {
    				oStartDate = new java.sql.Date(DateFormatter.parse(sEventDate).getTime());
    			}catch(Exception ignore) { }
    			
    			SimpleDateFormat TimeFormatter = new SimpleDateFormat("HH:mm:ss");
    			java.sql.Time oStartTime = null;
    			if ( sTimeFrom.length() == 5 ) {
    				sTimeFrom += ":00";
    			}
    			try {
    				oStartTime = new java.sql.Time(TimeFormatter.parse(sTimeFrom).getTime());
    			}
                catch(Exception ignore) { }    				

    			java.sql.Time oEndTime = null;
    			if ( sTimeTo.length() == 5 ) {
    				sTimeTo += ":00";
    			}
    			try {
    				oEndTime = new java.sql.Time(TimeFormatter.parse(sTimeTo).getTime());
    			}
                catch(Exception ignore) { }    				
                   				
				
				// Acquisizioneve attivita operatore 
				long	lTimestamp = 0;
				String 			sActivityTimestamp = "";

    			sActivityTimestamp = sEventDate + " " + sTimeFrom;
				lTimestamp = m_oExtendDateFormat.parse( sActivityTimestamp ).getTime();

    			sActivityTimestamp = sEventDate + " " + sTimeTo;
				long lTimestampTo = m_oExtendDateFormat.parse( sActivityTimestamp ).getTime();

				long lIdEventStart = 0;
				
				// Inserimento inizio sessione attività
				sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_start_user_activity" );				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setDate( 1, oStartDate );
				oPreparedStatement.setTime( 2, oStartTime );
				oPreparedStatement.setLong( 3, lTimestamp );
				oPreparedStatement.setString( 4, sPhaseId );
				oPreparedStatement.setString( 5, sPhaseDescription );
				oPreparedStatement.setString( 6, sOperator );
				oPreparedStatement.setString( 7, sUserName );
				oPreparedStatement.setString( 8, sWorkstationId != null ? sWorkstationId : "" );
				oPreparedStatement.setString( 9, sWorkstationDescription != null ? sWorkstationDescription : "" );
				oPreparedStatement.setInt( 10, 0 );
				oPreparedStatement.setString( 11, sBarcode );
				oResultSet = oPreparedStatement.executeQuery();
				if( oResultSet.next() )
					lIdEventStart = oResultSet.getLong( 1 );
				
				oPreparedStatement.close();
				
				long lIdEventEnd = 0;
				
				// Inserimento fine sessione attività
				sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_end_user_activity" );				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setDate( 1, oStartDate );
				oPreparedStatement.setTime( 2, oEndTime );
				oPreparedStatement.setLong( 3, lTimestampTo );
				oPreparedStatement.setString( 4, sPhaseId );
				oPreparedStatement.setString( 5, sPhaseDescription );
				oPreparedStatement.setString( 6, sOperator );
				oPreparedStatement.setString( 7, sUserName );
				oPreparedStatement.setString( 8, sWorkstationId != null ? sWorkstationId : "" );
				oPreparedStatement.setString( 9, sWorkstationDescription != null ? sWorkstationDescription : "" );
				oPreparedStatement.setInt( 10, 0 );
				oPreparedStatement.setString( 11, sBarcode );
				oPreparedStatement.setLong( 12, lIdEventStart );
				oResultSet = oPreparedStatement.executeQuery();
				if( oResultSet.next() )
					lIdEventEnd = oResultSet.getLong( "id" );
					
				if ( m_oLogger != null )
					m_oLogger.LogInfo( "END JOB: User activity closed succesfully" );

				oRowElement.setAttribute( "generator", String.valueOf( lIdEventEnd ) );
				sException = InsertDeviceMessage( oRowElement, false );
			}
            catch ( Exception oException )
            {
                sException = oException.getMessage();

                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error: ", oException );
                
                else
                    oException.printStackTrace();
            }
            finally
            {
                // Chiude la PreparedStatement
                try
                {
                    if ( oPreparedStatement != null )
                        oPreparedStatement.close( );
                    oPreparedStatement = null;
                }
                catch ( Exception oException )
                {
                    if ( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
                    else
                        oException.printStackTrace( );
                }

                // Chiude il ResultSet
                try
                {
                    if ( oResultSet != null )
                        oResultSet.close( );
                    oResultSet = null;
                }
                catch ( Exception oException )
                {
                    if ( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
                    else
                        oException.printStackTrace( );
                }

                // Chiude la connessione
                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch ( Exception oException )
                {
                    if ( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
                    else
                        oException.printStackTrace( );
                }
            }
        }
		return sException;
	}     

  /**
    * Insert a device message
    * 
    * @param oRowElement
    * @param isUpdate if true the secondary user and machine events are not inserted
    * @return String - import status
    */
	private String InsertDeviceMessage ( Element oRowElement, boolean isUpdate )
	{
		String			sException				= "";
    String          sSqlQuery               = "";
		
		PreparedStatement oPreparedStatement	= null;
		ResultSet         oResultSet            = null;
		
		Connection		oConnection				= null;
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{				
        String sWorkstationId   = oRowElement.getAttributeValue( "workstation" );
        String sPhaseId         = oRowElement.getAttributeValue( "phase" );
        String sEventDate       = oRowElement.getAttributeValue( "event_date" );
        String sJobId           = oRowElement.getAttributeValue( "job" );
				// rimuovo lo zero iniziale dal vox
        String sVox 			= oRowElement.getAttributeValue( "vox" ).startsWith("0") ? oRowElement.getAttributeValue( "vox" ).substring(1) : oRowElement.getAttributeValue( "vox" );
        String sOperations      = oRowElement.getAttributeValue( "operations" );
        String sIndirect        = oRowElement.getAttributeValue( "indirect" );   
        String sTimeFrom        = oRowElement.getAttributeValue( "timeFrom" ); 
        String sTimeTo          = oRowElement.getAttributeValue( "timeTo" );
        String sOperator        = oRowElement.getAttributeValue( "operator" );
        String sPhaseLevel      = oRowElement.getAttributeValue( "level" ); 
        
        String sBarcode         = oRowElement.getAttributeValue( "barcode" );
    		String sBarcodeLevel    = oRowElement.getAttributeValue( "barcode_level" );

        String sEndtype         = oRowElement.getAttributeValue( "end_type" ); 
        String sEndtype2        = oRowElement.getAttributeValue( "end_type2" ); 
        
        String sGenerator       = oRowElement.getAttributeValue( "generator" );
        
        
    		
        boolean isAllEvents = true;         // check if there are secondary events on details 
        String    sSmart = "";				// stringa vuota false, 1 true
        int 	iPhaseLevel = 0, iBarcodeLevel = 0;
        String  sDeviceId   = "", sDeviceType = "";       
        
    	//recupero id e type del dispositivo 
		sSqlQuery = m_oXMLSqlProperties.getProperty( "get_user_ibutton" );		
		oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		oPreparedStatement.setString( 1, sOperator );
		oResultSet = oPreparedStatement.executeQuery();      
      
		while ( oResultSet.next() )
		{            	 
			sDeviceId   = oResultSet.getString( "id" );
			sDeviceType = oResultSet.getString( "type" );
		}
		
		if ( !sIndirect.equalsIgnoreCase("1") )
		{
		    if ( sBarcode == null || sBarcode.equals("") ){
		    	   sSqlQuery = m_oXMLSqlProperties.getProperty( "get_job_barcode" );
		    	   oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		    	   oPreparedStatement.setString( 1, sJobId );
		    	   oResultSet = oPreparedStatement.executeQuery();
		    	   
		    	   while ( oResultSet.next() ) {            	    
		    		   sBarcode = oResultSet.getString( "barcode" );
		    	   }
		    	   
		    	   if ( !sBarcode.equals("") ) {
		    		   if ( !sVox.equals("") ) {
		    			   sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_by_position" );
		    			   oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		    			   oPreparedStatement.setString( 1, sJobId );
		    			   oPreparedStatement.setString( 2, sVox );
				    	   oResultSet = oPreparedStatement.executeQuery();
				    	   
				    	   while ( oResultSet.next() )
				    	    {            	    
				    		   sBarcode = oResultSet.getString( "barcode" );
				    		   iBarcodeLevel = 2;
				    		   sBarcodeLevel = "item";
				    	   }    			      			   			   
		    		   }
		    		   else {
		    			   iBarcodeLevel = 1;
		    		   }
		    	   }	   
		    }
		    else {
		    		if ( !sVox.equals("") && sBarcodeLevel.equalsIgnoreCase("job")) {					
	    			   sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_by_position" );
	    			   oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    			   oPreparedStatement.setString( 1, sJobId );
	    			   oPreparedStatement.setString( 2, sVox );
			    	   oResultSet = oPreparedStatement.executeQuery();
			    	   
			    	   while ( oResultSet.next() )
			    	    {            	    
			    		   sBarcode = oResultSet.getString( "barcode" );
			    		   iBarcodeLevel = 2;
			    		   sBarcodeLevel = "item";
			    	   } 			   			   
		    		}			    
		    		else {
		    			// prendo il livello di barcode 
				    	sSqlQuery = m_oXMLSqlProperties.getProperty( "get_level" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sBarcodeLevel );
						oResultSet = oPreparedStatement.executeQuery();
					    	   
					    while ( oResultSet.next() )
					    { 
					    	iBarcodeLevel =  oResultSet.getInt( "level" );	    		   
					    }			    			
		    		}
		    }
		    // prendo il livello del phase 
	    	sSqlQuery = m_oXMLSqlProperties.getProperty( "get_level" );
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setString( 1, sPhaseLevel );
			oResultSet = oPreparedStatement.executeQuery();
		    	   
		    while ( oResultSet.next() )
		    { 
		    	iPhaseLevel =  oResultSet.getInt( "level" );	    		   
		    }		    
		}		

		//per una registrazione indiretta senza workstation non inserisco gli eventi secondari
		if ( sIndirect.equalsIgnoreCase("1") && sWorkstationId.equals("") ){
			isAllEvents = false;
		}
		//SE HO SMARTEVENT IL BARCODE NON E' VUOTO E IL LIVELLO E' > DEL LIVELLO DEL BARCODE
		if ( !sBarcode.equals("") && iPhaseLevel > iBarcodeLevel) {
			sSmart = "1";
		}
		
		//la stringa msgType e' TIME_MSG, salvo quando il tipo di fine e' "no":
		//in tal caso e' SUSPENSION_MSG
		String sMsgType;
		sMsgType = "TIME_MSG"; 
		if (sPhaseLevel != null && sPhaseLevel.equalsIgnoreCase("job"))
		{
			if (sEndtype != null && sEndtype.equalsIgnoreCase("no"))
			{
				sMsgType = "SUSPENSION_MSG";
			}
		}
		else
		{
			if (sEndtype2 != null && sEndtype2.equalsIgnoreCase("no"))
			{
				sMsgType = "SUSPENSION_MSG";
			}
		}
		
		Date event_date = null;
		SimpleDateFormat DateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
		try
		{
			event_date = new Date(DateFormatter.parse( sEventDate ).getTime());
		}
		catch ( Exception oException ) {}
		
		long lTime = 0;
		SimpleDateFormat TimeFormatter = new SimpleDateFormat( "HH:mm:ss" );
		Time oTimeFrom = null;
		if (sTimeFrom.length() == 5)
			sTimeFrom += ":00";
		try
		{
			oTimeFrom = new Time(TimeFormatter.parse( sTimeFrom ).getTime());
		}
		catch ( Exception oException ) {}
		Time oTimeTo = null;
		if (sTimeTo.length() == 5)
			sTimeTo += ":00";
		try
		{
			oTimeTo = new Time(TimeFormatter.parse( sTimeTo ).getTime());			
		}
		catch ( Exception oException ) {}
		if (oTimeFrom != null && oTimeTo != null)
		{
			lTime = (oTimeTo.getTime() - oTimeFrom.getTime());
		}
		
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(event_date);
		cal.set(Calendar.HOUR_OF_DAY, oTimeTo.getHours());
		cal.set(Calendar.MINUTE, oTimeTo.getMinutes());
		cal.set(Calendar.SECOND, oTimeTo.getSeconds());
		long lTimestamp = cal.getTimeInMillis();
		// creo un messaggio d'inserimento job da operazioni manuali
		String sMessage = "{MACHINE_ID=" + sWorkstationId + ",USER=" + sDeviceId +
						  ",USER_TYPE=" + sDeviceType + ",PHASE_ID=" + sPhaseId +
						  ",WORKING=" + lTime + ",BARCODE=" + sBarcode +
						  ",JOB_NAME=" + sBarcode + ",OPERATIONS="+ sOperations + ",TIME=" + lTimestamp +
						  ",TYPE=" + sMsgType +
						  ",SMART=" + sSmart +
						  ( sGenerator != null ? ",GENERATOR=" + sGenerator : "" ) +
						  ",QUEUE=PRODUCTION_EVENT,MESSAGEID=0,INSERT_TYPE=MANUAL}";
		
		// inserisco il messaggio
        sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_device_message" );
		oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		oPreparedStatement.setLong( 1, lTimestamp );
		oPreparedStatement.setString( 2, sMessage );
		oPreparedStatement.setInt( 3, 1 );
		oPreparedStatement.execute();
		
		if ( m_oLogger != null )
		{
			m_oLogger.LogDebug( "NEW DEVICE MESSAGE INSERTED = " + sMessage );				
		}
		
		//inserisco i log secondari relativi all'utente uscenti dalle registrazioni manuali dal timbratore
		if (!isUpdate)
		{
		if ( isAllEvents )
		{
			String sOperatorName      = "";
			// per user e workstation non ho i valori in input considerati i dati, devo cercarli in base ai valori immessi dall'utente timbratura
			// prendo il nome dell'operatore
			 sSqlQuery = m_oXMLSqlProperties.getProperty( "select_user" );
			 oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			 oPreparedStatement.setString( 1, sOperator );
			 oResultSet = oPreparedStatement.executeQuery();

			 while ( oResultSet.next() )
			 {
				 sOperatorName      = oResultSet.getString( "name" );
			 }
			
			 // prendo la descrizione della workstation
			 String sWorkstationDescription = "";
			 sSqlQuery = m_oXMLSqlProperties.getProperty("select_workstation");
			 oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			 oPreparedStatement.setString( 1, sWorkstationId );
			 oResultSet = oPreparedStatement.executeQuery();

			 while ( oResultSet.next() )
			 {
				 sWorkstationDescription = oResultSet.getString( "description" );
			 }
			// Login (ACCESS_GRANTED)
	        sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_user_workstation_event" );
	
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setLong( 1, lTimestamp - lTime );
			oPreparedStatement.setDate( 2, event_date );
			oPreparedStatement.setTime( 3, oTimeFrom );
			oPreparedStatement.setString( 4, "ACCESS_GRANTED" );
			oPreparedStatement.setString( 5, sWorkstationId );
			oPreparedStatement.setString( 6, sWorkstationDescription );
			oPreparedStatement.setString( 7, sOperator );
			oPreparedStatement.setString( 8, sOperatorName );
			oPreparedStatement.setLong( 9, (long)0 );
			oPreparedStatement.execute();  
			// Logout (LOGOUT)
	        sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_user_workstation_event" );
	
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setLong( 1, lTimestamp );
			oPreparedStatement.setDate( 2, event_date );
			oPreparedStatement.setTime( 3, oTimeTo );
			oPreparedStatement.setString( 4, "LOGOUT" );
			oPreparedStatement.setString( 5, sWorkstationId );
			oPreparedStatement.setString( 6, sWorkstationDescription );
			oPreparedStatement.setString( 7, sOperator );
			oPreparedStatement.setString( 8, sOperatorName );
			oPreparedStatement.setLong( 9, lTime );
			oPreparedStatement.execute(); 
	        // inserisco l'evento macchina
			sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_machine_event" );
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	        oPreparedStatement.setLong( 1, lTimestamp );
	        oPreparedStatement.setDate( 2, event_date );
	        oPreparedStatement.setTime( 3, oTimeTo );
	        if ( sIndirect.equalsIgnoreCase("1") )
	            oPreparedStatement.setString( 4, "indirect" );
	        else
	        	oPreparedStatement.setString( 4, "WORKING" );
	        oPreparedStatement.setString( 5, sWorkstationId );
	        oPreparedStatement.setString( 6, sWorkstationDescription );
	        oPreparedStatement.setString( 7, sOperator );
	        oPreparedStatement.setString( 8, sOperatorName );
	        oPreparedStatement.setLong( 9, lTime );
	        oPreparedStatement.execute();							
		}
		}
		boolean canProced = false;
		int iCount = 1000;
		
		// ripeto la query finche' manual non vale 0, al massimo 1000 volte
		do
		{
			iCount--;
			Thread.sleep( 100 );
			sSqlQuery = m_oXMLSqlProperties.getProperty( "select_count_device_messages_is_manual" );
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oResultSet = oPreparedStatement.executeQuery();
	    	
			while ( oResultSet.next() )
			{
				if ( oResultSet.getInt( "manual" ) == 0 )
				{
					canProced = true;
				}
			}	
		}
		while ( iCount != 0 && !canProced );
			}
			catch ( Exception oException )
			{ 
				sException = oException.getMessage();
				
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error: ", oException );
				else
					oException.printStackTrace();
			}
			finally
			{
				try
				{
					if ( oPreparedStatement != null )
						oPreparedStatement.close();

					oPreparedStatement = null;
				}
				catch ( Exception oException )
				{				
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else
						oException.printStackTrace();
				}

				try
				{
					if ( oResultSet != null )
						oResultSet.close();

					oResultSet = null;
				}
				catch ( Exception oException )
				{				
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else
						oException.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch ( Exception oException )
				{				
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else
						oException.printStackTrace();
				}				
			}
		}
		
		return sException;
	}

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

   /**
    * Cancella un evento timbratura e tutto ciò che ne dipende (chiusure modalità ecc.)
    */
   private Exception deleteEvents(long eventId) {
      Exception oException = null;

      String sSqlQuery = "";

      Connection oConnection;
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;
      if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
         try {
            long lTimestamp = 0;
            long lDuration = 0;
            String sUserId = "";
            String sWorkstationId = "";
            String sPhaseId = "";
            String sJobId = "";
            long lActivityId = 0;

            // cerco l'evento di timbratura
            sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_activity_event");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oPreparedStatement.setLong(1, eventId);
            oResultSet = oPreparedStatement.executeQuery();
            // memorizzo i dati dell'evento iniziale
            while (oResultSet.next()) {
               lTimestamp = oResultSet.getLong("timestamp");

               sUserId = oResultSet.getString("user_id");
               sWorkstationId = oResultSet.getString("workstation_id");
               sPhaseId = oResultSet.getString("phase_id");
               sJobId = oResultSet.getString("job_id");
               try {
                  lActivityId = oResultSet.getLong("activity_id");
               }
               catch (Exception oExc) {
                  lActivityId = 0;
               }
            }

            if ( (lTimestamp != 0) && (sWorkstationId != null) ) {
               // cerco la durata dell'evento LOGOUT
               sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_workstation_events");
               oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
               oPreparedStatement.setLong(1, lTimestamp);
               oPreparedStatement.setString(2, sUserId);
               oPreparedStatement.setString(3, sWorkstationId);
               oPreparedStatement.setString(4, "LOGOUT");
               oResultSet = oPreparedStatement.executeQuery();
               while (oResultSet.next()) {
                  lDuration = oResultSet.getLong("duration");
               }

               // cancello l'evento ACCESS_GRANTED relativo
               sSqlQuery = m_oXMLSqlProperties.getProperty("delete_user_workstation_events");
               oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
               oPreparedStatement.setLong(1, lTimestamp - lDuration);
               oPreparedStatement.setString(2, sUserId);
               oPreparedStatement.setString(3, sWorkstationId);
               oPreparedStatement.setString(4, "ACCESS_GRANTED");
               oPreparedStatement.execute();
               oPreparedStatement.close();
               // cancello l'evento LOGOUT
               sSqlQuery = m_oXMLSqlProperties.getProperty("delete_user_workstation_events");
               oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
               oPreparedStatement.setLong(1, lTimestamp);
               oPreparedStatement.setString(2, sUserId);
               oPreparedStatement.setString(3, sWorkstationId);
               oPreparedStatement.setString(4, "LOGOUT");
               oPreparedStatement.execute();
               oPreparedStatement.close();

               // cancello gli eventi relativi della postazione
               sSqlQuery = m_oXMLSqlProperties.getProperty("delete_workstation_events");
               oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
               oPreparedStatement.setLong(1, lTimestamp);
               oPreparedStatement.setString(2, sUserId);
               oPreparedStatement.setString(3, sWorkstationId);
               oPreparedStatement.execute();
               oPreparedStatement.close();
            }

            if (lActivityId != 0) {
               long lStartActivityId = 0;
               // cerco l'evento di chiusura della modalità di lavoro
               sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_activity");
               oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
               oPreparedStatement.setLong(1, lActivityId);
               oResultSet = oPreparedStatement.executeQuery();
               if (oResultSet.next()) {
                  try {
                     lStartActivityId = oResultSet.getLong("closed_event");
                  }
                  catch (Exception oExc) {
                     lStartActivityId = 0;
                  }
               }
               oPreparedStatement.close();
               // se c'è cancello l'evento
               if (lStartActivityId != 0) {
                  // cancello la start activity
                  sSqlQuery = m_oXMLSqlProperties.getProperty("delete_user_activity");
                  oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                  oPreparedStatement.setLong(1, lStartActivityId);
                  oPreparedStatement.execute();
                  oPreparedStatement.close();

                  // inserisco la sessione nella tabella relativa
                  sSqlQuery = m_oXMLSqlProperties.getProperty("insert_deleted_sessions");
                  oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                  oPreparedStatement.setLong(1, lStartActivityId);
                  oPreparedStatement.setString(2, sJobId);
                  oPreparedStatement.setString(3, sPhaseId);
                  oPreparedStatement.setString(4, sUserId);
                  oPreparedStatement.execute();
                  oPreparedStatement.close();
               }
               // cancello la end activity
               sSqlQuery = m_oXMLSqlProperties.getProperty("delete_user_activity");
               oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
               oPreparedStatement.setLong(1, lActivityId);
               oPreparedStatement.execute();
               oPreparedStatement.close();
            }

            // cancello la registrazione dell'evento
            sSqlQuery = m_oXMLSqlProperties.getProperty("delete_activities");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oPreparedStatement.setLong(1, eventId);
            oPreparedStatement.setLong(2, eventId);
            oPreparedStatement.execute();
            oPreparedStatement.close();
         }
         catch (Exception oE1) {
            oException = oE1;
            if (m_oLogger != null)
               m_oLogger.LogThrown("Error: ", oE1);
            else
               oE1.printStackTrace();
         }
         finally {
            // rilascio le risorse
            try {
               if (oPreparedStatement != null)
                  oPreparedStatement.close();
               oPreparedStatement = null;
            }
            catch (Exception oExc) {
               if (m_oLogger != null) {
                  m_oLogger.LogThrown("Error during oPreparedStatement.close ", oExc);
               }
               else
                  oExc.printStackTrace();
            }
            try {
               if (oResultSet != null)
                  oResultSet.close();
               oResultSet = null;
            }
            catch (Exception oExc) {
               if (m_oLogger != null)
                  m_oLogger.LogThrown("Error during oResultSet.close ", oExc);
               else
                  oExc.printStackTrace();
            }
            try {
               m_oDatabaseManager.closeConnection( oConnection );
            }
            catch (Exception oE2) {
               if (m_oLogger != null)
                  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oE2);
               else
                  oE2.printStackTrace();
            }
         }
      }

      return oException;
   }

   private List getAttendancesList(Element oRowElement) {
      Element oParamElement;
      ArrayList oRowlist = new ArrayList();
      String sSqlQuery = "";
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;
      Connection oConnection;

      if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
         try {
            String sModified = oRowElement.getAttributeValue("is_modified");
            if (sModified.equalsIgnoreCase("true")) {
               updateAttendance(oRowElement);
            }
            String sUserId = oRowElement.getAttributeValue("user_id");
            String sGroupId = oRowElement.getAttributeValue("group_id");
            String sDateFrom = oRowElement.getAttributeValue("start_date");
            String sDateTo = oRowElement.getAttributeValue("end_date");
            // inserisco il nodo della richiesta nella risposta
            oParamElement = (Element) oRowElement.clone();
            oRowlist.add(oParamElement);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            java.util.Date UtilDateFrom = formatter.parse(sDateFrom);
            Date sqlDateFrom = new Date(UtilDateFrom.getTime());
            java.util.Date UtilDateTo = formatter.parse(sDateTo);
            Date sqlDateTo = new Date(UtilDateTo.getTime());

            // cerco i giorni che fanno parte del periodo richiesto
            sSqlQuery = m_oXMLSqlProperties.getProperty("get_calendar_days");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oPreparedStatement.setDate(1, sqlDateFrom);
            oPreparedStatement.setDate(2, sqlDateTo);
            oResultSet = oPreparedStatement.executeQuery();

            while (oResultSet.next()) {
               Date oEventDate = oResultSet.getDate(1);

               String sDayType = oResultSet.getString("day_type");
               int iDayOfWeek = Integer.parseInt(oResultSet.getString("day_of_week"));
               int iWorkingDay = Integer.parseInt(oResultSet.getString("working_day"));

               // estraggo l'utente o tutti gli utenti del reparto o tutti gli utenti
               if (sUserId.equalsIgnoreCase("tutti")) {
                  if (sGroupId.equalsIgnoreCase("tutti")) {
                     String sUserlistQuery = m_oXMLSqlProperties.getProperty("utente_list");
                     oPreparedStatement = oConnection.prepareStatement(sUserlistQuery);
                  }
                  else {
                     String sUserlistQuery = m_oXMLSqlProperties.getProperty("utente_reparto_list");
                     oPreparedStatement = oConnection.prepareStatement(sUserlistQuery);
                     oPreparedStatement.setString(1, sGroupId);
                  }
               }
               else {
                  String sUserlistQuery = m_oXMLSqlProperties.getProperty("get_utente_data");
                  oPreparedStatement = oConnection.prepareStatement(sUserlistQuery);
                  oPreparedStatement.setString(1, sUserId);
               }
               // cerco gli utenti richiesti
               ResultSet oResultSet1 = null;
               try {
                  oResultSet1 = oPreparedStatement.executeQuery();
                  // li estraggo e per ogni utente creo il proprio nodo
                  while (oResultSet1.next()) {
                     String sUser = oResultSet1.getString("id");
                     String sUserName = oResultSet1.getString("name");
                     Element oResultRowElement = getUserAttendancesTimes("ROW", oEventDate, sUser, sUserName, sDayType, iDayOfWeek, iWorkingDay);
                     oRowlist.add(oResultRowElement);
                  }
               }
               catch (Exception oE2) {
                  if (m_oLogger != null)
                     m_oLogger.LogThrown("Error: ", oE2);
                  else
                     oE2.printStackTrace();
               }
               finally {
                  try {
                     if (oResultSet1 != null)
                        oResultSet1.close();
                     oResultSet1 = null;
                  }
                  catch (Exception oExc) {
                     if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during oResultSet1.close ", oExc);
                     else
                        oExc.printStackTrace();
                  }
               }
            } // fine ciclo dei giorni del periodo
         }
         catch (Exception oE) {
            if (m_oLogger != null)
               m_oLogger.LogThrown("Error: ", oE);
            else
               oE.printStackTrace();
            oRowlist = null;
         }
         finally {
            // rilascio le risorse
            try {
               if (oPreparedStatement != null)
                  oPreparedStatement.close();
               oPreparedStatement = null;
            }
            catch (Exception oExc) {
               if (m_oLogger != null) {
                  m_oLogger.LogThrown("Error during oPreparedStatement.close ", oExc);
               }
               else
                  oExc.printStackTrace();
            }
            try {
               if (oResultSet != null)
                  oResultSet.close();
               oResultSet = null;
            }
            catch (Exception oExc) {
               if (m_oLogger != null)
                  m_oLogger.LogThrown("Error during oResultSet.close ", oExc);
               else
                  oExc.printStackTrace();
            }
            try {
               m_oDatabaseManager.closeConnection( oConnection );
            }
            catch (Exception oE1) {
               if (m_oLogger != null)
                  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oE1);
               else
                  oE1.printStackTrace();
            }
         }
      }

      return oRowlist;
   }

	private Element getUserAttendancesTimes( String sRowName, Date oEventDate, String sUserId, String sUserName, String sDayType, int iDayOfWeek, int iWorkingDay )
	{
		Connection oConnection;
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Element oResultRowElement = new Element( sRowName );

		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				long lWorkingTime = 0; // En millisecondi
				String sWorkingTimeId = "";
				String sWorkingTimeDescription = "";
				long lTime = 0; // En millisecondi
				long lMissingTime = 0; // En millisecondi
				long lOverTime = 0; // En millisecondi
				long lDelay1 = 0; // En millisecondi
				long lDelay2 = 0; // En millisecondi
				long lPermitsTime = 0; // En millisecondi
				String sPermitsType = "";
				String sWorning = "";
				Time oStartTime = null;
				Time oLunchBreakStartTime = null;
				Time oLunchBreakDuration = null;
				Time oLunchBreakEndTime = null;

				// Orario di lavoro
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_user_working_time" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1 , sUserId );
				oPreparedStatement.setDate( 2 , oEventDate );
				oPreparedStatement.setDate( 3 , oEventDate );
				oPreparedStatement.setDate( 4 , oEventDate );
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					String sWorkingTime = oResultSet.getString( 1 );

					int iHours = Integer.parseInt( sWorkingTime.substring( 0 , 2 ) );
					int iMinutes = Integer.parseInt( sWorkingTime.substring( 3 , 5 ) );

					lWorkingTime = ( ( iHours * MILLIS4HOUR ) + ( iMinutes * MILLIS4MINUTE ) );
					sWorkingTimeId = oResultSet.getString( 2 );
					sWorkingTimeDescription = oResultSet.getString( 3 );
					oStartTime = oResultSet.getTime( "start_time" );
					oLunchBreakDuration = oResultSet.getTime( "lunch_break_duration" );
					oLunchBreakStartTime = oResultSet.getTime( "lunch_break_start_time" );
					if ( ( oLunchBreakDuration != null ) && ( oLunchBreakStartTime != null ) )
						oLunchBreakEndTime = new Time(oLunchBreakStartTime.getTime() + ( ( oLunchBreakDuration.getHours() * MILLIS4HOUR ) + ( oLunchBreakDuration.getMinutes() * MILLIS4MINUTE ) ) );
				} // while oResultSet

				if ( sWorkingTimeId.equalsIgnoreCase( "" ) )
					sWorning = "no_profile";

				// Misure da Attendance e Overtime
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_attendance_times" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1 , sUserId );
				oPreparedStatement.setDate( 2 , oEventDate );
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					// In millisecondi
					lTime = oResultSet.getLong( "tot_time" );
					lMissingTime = ( lWorkingTime - lTime );
					lOverTime = oResultSet.getLong( "over_time" );
					lDelay1 = oResultSet.getLong( "delay1" );
					lDelay2 = oResultSet.getLong( "delay2" );

				} // while oResultSet

				Calendar oCalendar = Calendar.getInstance();

				if ( m_oDateFormat.format( oEventDate.getTime() ).equals( m_oDateFormat.format( oCalendar.getTime() ) ) )
				{
					// Ultimo evento
					sSqlQuery = m_oXMLSqlProperties.getProperty( "get_timemarker_events" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1 , sUserId );
					oPreparedStatement.setDate( 2 , oEventDate );
					oResultSet = oPreparedStatement.executeQuery();

					if ( ! oResultSet.next() ) // Nessun evento oggi
					{
						// Calcola solo se c'è un orario di lavoro
						if ( lWorkingTime != 0 )
						{
							String sDateTimeStart = oEventDate.toString() + " " + oStartTime.toString();
							String sDateTimeBreakStart = "";
							String sDateTimeBreakEnd = "";
							// C'è l'intervallo?
							if ( oLunchBreakStartTime != null )
							{
								// Inizio pausa
								sDateTimeBreakStart = oEventDate.toString() + " " + oLunchBreakStartTime.toString();
								// Fine pausa
								sDateTimeBreakEnd = oEventDate.toString() + " " + oLunchBreakEndTime.toString();

								// Parte dalla fine della pausa
								oCalendar.setTime( m_oExtendDateFormat.parse( sDateTimeBreakEnd ) );
								if ( ( System.currentTimeMillis() - oCalendar.getTimeInMillis() ) >= 0 )
								{
									lDelay1 = ( oLunchBreakStartTime.getTime() - oStartTime.getTime() );
									lDelay2 = ( System.currentTimeMillis() - oCalendar.getTimeInMillis() );
								} // if
								else
								{
									// Parte dall'inizio della pausa
									oCalendar.setTime( m_oExtendDateFormat.parse( sDateTimeBreakStart ) );
									if ( ( System.currentTimeMillis() - oCalendar.getTimeInMillis() ) >= 0 )
									{
										lDelay1 = oLunchBreakStartTime.getTime() - oStartTime.getTime();
									} // if
									else
									{
										// In pausa
										// Parte dall'inzio
										oCalendar.setTime( m_oExtendDateFormat.parse( sDateTimeStart ) );
										lDelay1 = ( System.currentTimeMillis() - oCalendar.getTimeInMillis() );
									} // else
								} // else
							} // if
							else
							{
								// Parte dall'inzio
								oCalendar.setTime( m_oExtendDateFormat.parse( sDateTimeStart ) );
								lDelay1 = ( System.currentTimeMillis() - oCalendar.getTimeInMillis() );
							} // else
						} // if
					} // if
					else
					{
						if ( oLunchBreakStartTime != null )
						{
							// Ci sono eventi dopo l'orario di lunch
							sSqlQuery = m_oXMLSqlProperties.getProperty( "get_timemarker_events_pm" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1 , sUserId );
							oPreparedStatement.setDate( 2 , oEventDate );
							oPreparedStatement.setTime( 3 , oLunchBreakEndTime );
							oResultSet = oPreparedStatement.executeQuery();

							if ( ! oResultSet.next() ) // Nessun evento oggi dopo
							{
								// Se c'è un orario
								if ( lWorkingTime != 0 )
								{
									String sDateTime = oEventDate.toString() + " " + oLunchBreakEndTime.toString();
									oCalendar.setTime( m_oExtendDateFormat.parse( sDateTime ) );

									// Somma il lavoro se inizia dopo il lunch break
									if ( oLunchBreakStartTime != null )
									{
										if ( ( System.currentTimeMillis() - oCalendar.getTimeInMillis() ) >= 0 )
										{
											lDelay1 = oLunchBreakStartTime.getTime() - oStartTime.getTime();
											lDelay2 = ( System.currentTimeMillis() - oCalendar.getTimeInMillis() );
										} // if
									} // if
								} // if
							} // if
						} // if
					} // else
				} // if

				// Permessi lunghi
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_permits" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1 , sUserId );
				oPreparedStatement.setDate( 2 , oEventDate );
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					lPermitsTime = oResultSet.getLong( "permits_time" );
					sPermitsType = oResultSet.getString( "permits_type" );
				} // while

				// Calcola la mancanza e l'overtime togliendo i permessi
				lMissingTime = lWorkingTime - lTime - lPermitsTime;
				if ( lMissingTime < 0 )
				{
					lOverTime = -lMissingTime;
					lMissingTime = 0;
				} // if

				// Legge la regola dell'arrotondamento dell'overtime
				if ( lOverTime != 0 )
				{
					int iOvertimeRule = Integer.parseInt( getRule( "overtime" , "0" ) );
					if ( iOvertimeRule > 0 )
						lOverTime = lOverTime - ( lOverTime % ( iOvertimeRule * MILLIS4MINUTE ) );
				} // if

				if ( lMissingTime > 0 )
					sWorning = "missing_time";

				// Params 
				oResultRowElement.setAttribute( "EVENT_DATE" , oEventDate.toString() );
				oResultRowElement.setAttribute( "USER_ID" , sUserId );
				oResultRowElement.setAttribute( "USER_NAME" , sUserName );
				if ( sDayType != null )
					oResultRowElement.setAttribute( "DAY_TYPE" , sDayType );
				oResultRowElement.setAttribute( "DAY_OF_WEEK" , String.valueOf( iDayOfWeek ) );
				if ( iWorkingDay != 0 )
					oResultRowElement.setAttribute( "WORKING_DAY" , String.valueOf( iWorkingDay ) );
				oResultRowElement.setAttribute( "WORKING_TIME" , getFormattedTime( lWorkingTime ) );
				oResultRowElement.setAttribute( "WORKING_TIME_ID" , sWorkingTimeId );
				oResultRowElement.setAttribute( "WORKING_TIME_DESC" , sWorkingTimeDescription );
				oResultRowElement.setAttribute( "TOT_TIME" , getFormattedTime( lTime ) );
				oResultRowElement.setAttribute( "MISSING_TIME" , getFormattedTime( lMissingTime ) );
				oResultRowElement.setAttribute( "OVER_TIME" , getFormattedTime( lOverTime ) );
				oResultRowElement.setAttribute( "PERMITS_TIME" , getFormattedTime( lPermitsTime ) );
				oResultRowElement.setAttribute( "PERMITS_TYPE" , sPermitsType );
				oResultRowElement.setAttribute( "DELAY1" , getFormattedTime( lDelay1 ) );
				oResultRowElement.setAttribute( "DELAY2" , getFormattedTime( lDelay2 ) );
				oResultRowElement.setAttribute( "WORNING" , sWorning );
			} // try
			catch( Exception oException )
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error: " , oException );
				else
					oException.printStackTrace();
				return ( null );
			} // catch
			finally
			{
				try
				{
					if ( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				} // try
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close " , oException );
					else
						oException.printStackTrace();
				} // catch

				try
				{
					if ( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				} // try
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close " , oException );
					else
						oException.printStackTrace();
				} // catch

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				} // try
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) " , oException );
					else
						oException.printStackTrace();
				} // catch
			} // finally
		} // if

		return ( oResultRowElement );
	} // getUserAttendancesTimes
	
	
	private List getUserAttendancesList( Element oRowElement )
	{
		ArrayList oRowlist = new ArrayList();
		Connection oConnection;
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				String sModified = oRowElement.getAttributeValue( "is_modified" );

				// Se la riga arriva modificata
				if ( sModified.equalsIgnoreCase( "true" ) )
				{
					// Salva le modifiche
					updateAttendance( oRowElement );
				} // if

				String sUserId = oRowElement.getAttributeValue( "user_id" );
				String sUserName = oRowElement.getAttributeValue( "user_name" );
				String sDate = oRowElement.getAttributeValue( "event_date" );
				SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
				Date oEventDate = new Date( formatter.parse( sDate ).getTime() );

				// Oggetto params
				Element oParamElement = getUserAttendancesTimes( "PARAM" , oEventDate , sUserId , sUserName , null , 0 , 0 );
				// Lo inserisce come primo elemento
				oRowlist.add( oParamElement );

				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_attendance_events" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1 , sUserId );
				oPreparedStatement.setDate( 2 , oEventDate );
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					long lId = oResultSet.getLong( "id" );
					String sRealIn = "true";

					String sTimeFrom = oResultSet.getString( "time_from" );
					String sCorrectedTimeFrom = oResultSet.getString( "corrected_time_from" );
					String sModifiedIn = oResultSet.getString( "modified_in" );
					String sModifiedOut = oResultSet.getString( "modified_out" );

					// Se non c'è l'ora in entrare vera, ma c'è una corretta?
					if ( sTimeFrom == null )
					{
						sTimeFrom = sCorrectedTimeFrom;
						sRealIn = "false";
					} // if

					// Se c'è una ora in entrare corretta
					if ( sCorrectedTimeFrom != null )
					{
						// IN
						Element oResultRowElement1 = new Element( "ROW" );
						oResultRowElement1.setAttribute( "ID" , String.valueOf( lId ) );
						oResultRowElement1.setAttribute( "TIME" , ( sTimeFrom == null ? "" : sTimeFrom ) );
						oResultRowElement1.setAttribute( "CORRECTED_TIME" , sCorrectedTimeFrom );
						oResultRowElement1.setAttribute( "TYPE" , "IN" );
						oResultRowElement1.setAttribute( "REAL" , sRealIn );
						oResultRowElement1.setAttribute( "MODIFIED" , sModifiedIn );
						oRowlist.add( oResultRowElement1 );
					} // if

					String sRealout = "true";
					String sTimeTo = oResultSet.getString( "time_to" );
					String sCorrectedTimeTo = oResultSet.getString( "corrected_time_to" );

					// Se non c'è l'ora in uscire vera, ma c'è una corretta?
					if ( sTimeTo == null )
					{
						sTimeTo = sCorrectedTimeTo;
						sRealout = "false";
					} // if

					// Se c'è una ora in uscire
					if ( sCorrectedTimeTo != null )
					{
						// OUT
						Element oResultRowElement2 = new Element( "ROW" );
						oResultRowElement2.setAttribute( "ID" , String.valueOf( lId ) );
						oResultRowElement2.setAttribute( "TIME" , ( sTimeTo == null ? "" : sTimeTo ) );
						oResultRowElement2.setAttribute( "CORRECTED_TIME" , sCorrectedTimeTo );
						oResultRowElement2.setAttribute( "TYPE" , "OUT" );
						oResultRowElement2.setAttribute( "REAL" , sRealout );
						oResultRowElement2.setAttribute( "MODIFIED" , sModifiedOut );
						oRowlist.add( oResultRowElement2 );
					} // if
				} // while oResultSet
			} // try
			catch( Exception oException )
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error: " , oException );
				else
					oException.printStackTrace();
				return ( null );
			} // catch
			finally
			{
				try
				{
					if ( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				} // try
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close " , oException );
					else
						oException.printStackTrace();
				} // catch

				try
				{
					if ( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				} // try
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close " , oException );
					else
						oException.printStackTrace();
				} // catch

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				} // try
				catch( Exception oException )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) " , oException );
					else
						oException.printStackTrace();
				} // catch
			} // finally
		} // if
		
		return ( oRowlist );
	} // getUserAttendancesList

	/**
	 * delete all attendances for a certain user/department in a date range
	 */
	private Exception deleteAttendancesAll( Element oRowElement )
	{
		Exception oException = null;
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sUserlistQuery = "";

		Connection oConnection = m_oDatabaseManager.getConnection();
		
		if( oConnection != null )
		{
			try
			{
				// get the passed parameters from the source xml
				String sUserId = oRowElement.getAttributeValue("user_id");
				String sGroupId = oRowElement.getAttributeValue("group_id");
				String sDateFrom = oRowElement.getAttributeValue("start_date");
				String sDateTo = oRowElement.getAttributeValue("end_date");

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				java.util.Date UtilDateFrom = formatter.parse( sDateFrom );
				java.sql.Date sqlDateFrom = new java.sql.Date( UtilDateFrom.getTime() );
				java.util.Date UtilDateTo = formatter.parse( sDateTo );
				java.sql.Date sqlDateTo = new java.sql.Date( UtilDateTo.getTime() );

				// ottengo una recordset con tutti i date comprese nel range selezionato di calendar_days
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_calendar_days");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			    oPreparedStatement.setDate(1, sqlDateFrom);
			    oPreparedStatement.setDate(2, sqlDateTo);
				oResultSet = oPreparedStatement.executeQuery();

				// while there is something to read
				while ( oResultSet.next() ) 
				{
					java.sql.Date oEventDate = oResultSet.getDate(1);

					if ( sUserId.equalsIgnoreCase("tutti") )
					{
						if ( sGroupId.equalsIgnoreCase("tutti") )
						{
							sUserlistQuery = m_oXMLSqlProperties.getProperty("utente_list");
							oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
						}
						else
						{
							sUserlistQuery = m_oXMLSqlProperties.getProperty("utente_reparto_list");
							oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
							oPreparedStatement.setString( 1, sGroupId );
						}
					}
					else
					{
						sUserlistQuery = m_oXMLSqlProperties.getProperty("get_utente_data");
						oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
						oPreparedStatement.setString( 1, sUserId );
					}

					ResultSet oResultSet1 = null;

					try
					{
						// get the selected users
						oResultSet1 = oPreparedStatement.executeQuery();

			            while ( oResultSet1.next() )
			            {
							String sUser = oResultSet1.getString("id");
							
							// delete attendance_event
							sUserlistQuery = m_oXMLSqlProperties.getProperty("delete_attendance_event2");
							oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
							oPreparedStatement.setString( 1, sUser );
							oPreparedStatement.setDate( 2, oEventDate );
							oPreparedStatement.execute();
			            }
					}
					catch (Exception e) 
					{
						if( m_oLogger != null )
							m_oLogger.LogThrown( "Error: ", e );
						else
							e.printStackTrace();
					}
			        finally
			        {
			            // close ResultSet
			            try
			            {
			                if( oResultSet1 != null )	oResultSet1.close();
			                oResultSet1 = null;
			            }
			            catch (Exception e) 
			            {
			            	if( m_oLogger != null )
			    				m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
			    			else 
			    				e.printStackTrace();
			            }
			        }	            
				}
			}
			catch (Exception e) 
			{
				oException = e;
			}
	        finally
	        {
	            // close PreparedStatement
	            try
	            {
	                if ( oPreparedStatement != null )	oPreparedStatement.close();
	                oPreparedStatement = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
	    			else 
	    				e.printStackTrace();
	            }

	            // close ResultSet
	            try
	            {
	                if( oResultSet != null )	oResultSet.close();
	                oResultSet = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oResultSet.close ", e );
	    			else 
	    				e.printStackTrace();
	            }
	            
	            // close the database
				try 
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
	    			else 
	    				e.printStackTrace();
	            }
	        }
		}

		return oException;
	}
	/**
	 * insert attendance for a certain user/department on a date
	 */
	private String insertAttendancesAll( Element oRowElement )
	{
		String sException = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sUserlistQuery = "";

		Connection oConnection = m_oDatabaseManager.getConnection();
		
		if( oConnection != null )
		{
			try
			{
				// get the passed parameters from the source xml
				String sUserId = oRowElement.getAttributeValue("user_id");
				String sGroupId = oRowElement.getAttributeValue("group_id");
				String sEventDate =  oRowElement.getAttributeValue("event_date");
				String sEventType =  oRowElement.getAttributeValue("event_type");
				String sEventTime =  oRowElement.getAttributeValue("event_time");

				if ( sUserId.equalsIgnoreCase("tutti") )
				{
					if ( sGroupId.equalsIgnoreCase("tutti") )
					{
						sUserlistQuery = m_oXMLSqlProperties.getProperty("utente_list");
						oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
					}
					else
					{
						sUserlistQuery = m_oXMLSqlProperties.getProperty("utente_reparto_list");
						oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
						oPreparedStatement.setString( 1, sGroupId );
					}
				}
				else
				{
					sUserlistQuery = m_oXMLSqlProperties.getProperty("get_utente_data");
					oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
					oPreparedStatement.setString( 1, sUserId );
				}

				oResultSet = oPreparedStatement.executeQuery();

	            while ( oResultSet.next() )
	            {
					String sUser = oResultSet.getString("id");
					String sUserName = oResultSet.getString("name");

					Element oParamElement = new Element("PARAM");
					oParamElement.setAttribute("user_id", sUser);
					oParamElement.setAttribute("user_name", sUserName);
					oParamElement.setAttribute("event_type", sEventType);
					oParamElement.setAttribute("event_date", sEventDate);
					oParamElement.setAttribute("event_time", sEventTime);
					
					String sResult = insertAttendanceEvent(oParamElement);
					if ( !sResult.equals("") )	sException = sResult;
	            }
			}
			catch (Exception e) 
			{
				sException = e.getMessage();
			}
	        finally
	        {
	            // close PreparedStatement
	            try
	            {
	                if ( oPreparedStatement != null )	oPreparedStatement.close();
	                oPreparedStatement = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
	    			else 
	    				e.printStackTrace();
	            }

	            // close ResultSet
	            try
	            {
	                if( oResultSet != null )	oResultSet.close();
	                oResultSet = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oResultSet.close ", e );
	    			else 
	    				e.printStackTrace();
	            }
	            
	            // close the database
				try 
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
	    			else 
	    				e.printStackTrace();
	            }
	        }
		}

		return sException;
	}
	/**
	 * delete the attendance for id_timbratura passed
	 * @param sEventType - type of timbrata
	 */
	private Exception deleteAttendance( long sEventId, String sEventType )
	{
		Exception oException = null;
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		Connection oConnection = m_oDatabaseManager.getConnection();
		
		if( oConnection != null )
		{
			try
			{
				// check if there is another part of time
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_evento_timbrata_data");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setLong( 1, sEventId );
				oResultSet = oPreparedStatement.executeQuery();

	            while ( oResultSet.next() )
	            {
	            	if ( sEventType.equalsIgnoreCase("IN") )
	            	{
		            	// get data
		            	String sTimeTo = oResultSet.getString("time_to");
		            	String sCorrectedTimeTo = oResultSet.getString("corrected_time_to");
		            	
	            		if ( sTimeTo == null && sCorrectedTimeTo == null )
	            		{
							// delete attendance_event
							sSqlQuery = m_oXMLSqlProperties.getProperty("delete_attendance_event");
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setLong( 1, sEventId );
							oPreparedStatement.execute();
	            		}
	            		else
	            		{
							// delete attendance_event
							sSqlQuery = m_oXMLSqlProperties.getProperty("delete_attendance_event_IN");
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setLong( 1, sEventId );
							oPreparedStatement.execute();
	            		}
	            	}
	            	else
	            	{
		            	// recupero il parametro seguente, se esiste
		            	String sTimeFrom = oResultSet.getString("time_from");
		            	String sCorrectedTimeFrom = oResultSet.getString("corrected_time_from");
		            	
	            		if ( sTimeFrom == null && sCorrectedTimeFrom == null )
	            		{
							// delete attendance_event
							sSqlQuery = m_oXMLSqlProperties.getProperty("delete_attendance_event");
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setLong( 1, sEventId );
							oPreparedStatement.execute();
	            		}
	            		else
	            		{
							// delete attendance_event
							sSqlQuery = m_oXMLSqlProperties.getProperty("delete_attendance_event_OUT");
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setLong( 1, sEventId );
							oPreparedStatement.execute();
	            		}
	            	}
	            }
			}
			catch (Exception e) 
			{
				oException = e;
			}
	        finally
	        {
	            // close PreparedStatement
	            try
	            {
	                if ( oPreparedStatement != null )	oPreparedStatement.close();
	                oPreparedStatement = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
	    			else 
	    				e.printStackTrace();
	            }

	            // close ResultSet
	            try
	            {
	                if( oResultSet != null )	oResultSet.close();
	                oResultSet = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oResultSet.close ", e );
	    			else 
	    				e.printStackTrace();
	            }
	            
	            // close the database
				try 
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
	    			else 
	    				e.printStackTrace();
	            }
	        }
		}

		return oException;
	}

	/**
	 * insert NC for jobId
	 */
	private String insertJobNc( String sJobId, long lNcId )
	{
		String sException = "";
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;

		Connection oConnection = m_oDatabaseManager.getConnection();
		
		if( oConnection != null )
		{
			try
			{
				// link the NC to the customer order
				sSqlQuery = m_oXMLSqlProperties.getProperty("insert_nc_x_customer_orders");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString(1, sJobId);
				oPreparedStatement.setLong(2, lNcId);
				oPreparedStatement.execute();
			}
			catch (Exception e) 
			{
				sException = e.getMessage();
	            
            	if( m_oLogger != null )
    				m_oLogger.LogThrown( "Error: ", e );
    			else 
    				e.printStackTrace();
			}
	        finally
	        {
	            // close PreparedStatement
	            try
	            {
	                if ( oPreparedStatement != null )	oPreparedStatement.close();
	                oPreparedStatement = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
	    			else 
	    				e.printStackTrace();
	            }

	            // close the database
				try 
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
	    			else 
	    				e.printStackTrace();
	            }
	        }
		}

		return sException;
	}

    private String insertAttendance( Element oRowElement ){

		String sException ="";

		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ){

			try{
				String sUserId = oRowElement.getAttributeValue("user_id");
				String sUserName = oRowElement.getAttributeValue("user_name");
				String sAttendanceType = oRowElement.getAttributeValue("attendance_type");
				String sDateFrom = oRowElement.getAttributeValue("date_from");
				String sDateTo = oRowElement.getAttributeValue("date_to");
				String sDuration = oRowElement.getAttributeValue("duration");

				long lDuration = 0;
				int iHours;
				int iMinutes;
				
				if( sDateTo.equals("") ){
					sDateTo = sDateFrom;
				}
				SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
				java.util.Date UtilDateFrom = formatter.parse(sDateFrom);
				Date sqlDateFrom = new Date(UtilDateFrom.getTime());
				java.util.Date UtilDateTo = formatter.parse(sDateTo);
				Date sqlDateTo = new Date(UtilDateTo.getTime());
				
				// se è una cancellazione di permessi
				if(sAttendanceType.equalsIgnoreCase("")){
					sSqlQuery = m_oXMLSqlProperties.getProperty("delete_permissions");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setDate(1,sqlDateFrom);
					oPreparedStatement.setDate(2,sqlDateTo);
					oPreparedStatement.setString(3,sUserId);
					oPreparedStatement.execute();
				}
				// se c'è da inserire un permesso
				else{
					// anzitutto ho bisogno dei giorni dal calendario compresi nell' intervallo fornito
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_calendar_days");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setDate(1,sqlDateFrom);
					oPreparedStatement.setDate(2,sqlDateTo);
					oResultSet = oPreparedStatement.executeQuery();

					while(oResultSet.next()){
						Date oEventDate = oResultSet.getDate(1);

						// se è passata una durata (ore intere oppure HH:mm) la converto in millisecondi
						if(!sDuration.equals("")){
							try{
								iHours = Integer.valueOf(sDuration);
								lDuration = iHours * MILLIS4HOUR;
							}
							catch(Exception e)
							{
								try{
									iHours = Integer.parseInt(sDuration.substring(0,2));
									iMinutes = Integer.parseInt(sDuration.substring(3,5));
									lDuration = iHours * MILLIS4HOUR + iMinutes * MILLIS4MINUTE;
								}
								catch(Exception ee){
									m_oLogger.LogError( "WRONG FORMAT of PERMISSION DURATION" );
								}
							}
						}
						// qualora non ci fosse un valore passato e quindi la durata sia ancora 0
						if(lDuration == 0){
							ResultSet oResultSet1 = null;
							try{
								sSqlQuery = m_oXMLSqlProperties.getProperty("get_user_working_time");
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1,sUserId);
								oPreparedStatement.setDate(2,oEventDate);
								oPreparedStatement.setDate(3,oEventDate);
								oPreparedStatement.setDate(4,oEventDate);
								oResultSet1 = oPreparedStatement.executeQuery();
								while(oResultSet1.next()){
									String sWorkingTime = oResultSet1.getString(1);
									iHours = Integer.parseInt(sWorkingTime.substring(0,2));
									iMinutes = Integer.parseInt(sWorkingTime.substring(3,5));
									lDuration = iHours * MILLIS4HOUR + iMinutes * MILLIS4MINUTE;
								}
							}
							catch( Exception oException){
								if ( m_oLogger != null ){
									m_oLogger.LogThrown( "Error: ", oException );
								} else {
									oException.printStackTrace();
								}
							}
							finally{
								try{
									if( oResultSet1 != null ){ oResultSet1.close(); } oResultSet1 = null;
								}
								catch(Exception e){
									if( m_oLogger != null ){
										m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
									} else {
										e.printStackTrace();
									}
								} // end try-catch 1

							}
						}
						// provo ad aggiornare il permesso con l'eventuale durata
						sSqlQuery = m_oXMLSqlProperties.getProperty("update_attendance_type");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setLong(1,lDuration);
						oPreparedStatement.setString(2,sAttendanceType);
						oPreparedStatement.setString(3,sUserId);
						oPreparedStatement.setDate(4,oEventDate);
						int iResult = oPreparedStatement.executeUpdate();
						//se non l'ho trovato lo inserisco come nuovo permesso
						if(iResult == 0){
							sSqlQuery = m_oXMLSqlProperties.getProperty("insert_attendance");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1,sUserId);
							oPreparedStatement.setString(2,sUserName);
							oPreparedStatement.setDate(3,oEventDate);
							oPreparedStatement.setLong(4,lDuration);
							oPreparedStatement.setString(5,sAttendanceType);
							oPreparedStatement.execute();
						}
					}//END WHILE per ogni giorno
					
				}//END PER L'inserimento
				
			}
			catch( Exception oException){

				sException = oException.getMessage();

				if ( m_oLogger != null ){
					m_oLogger.LogThrown( "Error: ", oException );
				} else {
					oException.printStackTrace();
				}

			}
			finally{
				try{
					if( oPreparedStatement != null ){ oPreparedStatement.close(); } oPreparedStatement = null;
				}
				catch(Exception e){
					if( m_oLogger != null ){
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else {
						e.printStackTrace();
					}
				} // end try-catch 1
				try{
					if( oResultSet != null ){ oResultSet.close(); } oResultSet = null;
				}
				catch(Exception e){
					if( m_oLogger != null ){
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					} else {
						e.printStackTrace();
					}
				} // end try-catch 2
				try{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch(Exception e){
					if( m_oLogger != null ){
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else {
						e.printStackTrace();
					}
				} // end try-catch 3
			}

		} // end if

		return sException;

	}

	private String insertAttendanceEvent( Element oRowElement ){

		String sException ="";

		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ){

			try{
				String sUserId = oRowElement.getAttributeValue("user_id");
				String sUserName = oRowElement.getAttributeValue("user_name");
				String sAttendanceType = oRowElement.getAttributeValue("event_type");
				String sEventDate = oRowElement.getAttributeValue("event_date");
				String sEventTime = oRowElement.getAttributeValue("event_time");

				SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
				java.util.Date UtilDateFrom = formatter.parse(sEventDate);
				Date oEventDate = new Date(UtilDateFrom.getTime());

				SimpleDateFormat TimeFormatter = new SimpleDateFormat( "HH:mm" );
				Time oEventTime = null;
				try{
                    oEventTime = new Time(TimeFormatter.parse(sEventTime).getTime());
                }
				// orario non valido: resta null
				catch(Exception ee){ ; }

				// evento di ingresso
				if(sAttendanceType.equalsIgnoreCase("IN")){
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_attendance_OUT");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1,sUserId);
					oPreparedStatement.setDate(2,oEventDate);
					oPreparedStatement.setTime(3,oEventTime);
					oResultSet = oPreparedStatement.executeQuery();


					Time oTimeTo;
					long lEventId = 0;
					while(oResultSet.next()){
						lEventId = oResultSet.getLong("id");
						oTimeTo = oResultSet.getTime("time_to");

						// controlla l'orario corretto
						Time oNewCorrectedTimeFrom = getCorrectedTimeIN( sUserId, oEventDate, oEventTime );
						updateAttendanceIN( lEventId, oEventTime, oNewCorrectedTimeFrom );
						updateAttendanceOUT( lEventId, sUserId, oEventDate, oTimeTo, oEventTime, oNewCorrectedTimeFrom );
					}

					if(lEventId == 0){
						// controlla l'orario corretto
						Time oNewCorrectedTimeFrom = getCorrectedTimeIN( sUserId, oEventDate, oEventTime );

						//...altrimenti eseguo un inserimento evento sul database.
						sSqlQuery = m_oXMLSqlProperties.getProperty("insert_attendance_event_IN");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1,sUserId);
						oPreparedStatement.setString(2,sUserName);
						oPreparedStatement.setDate(3,oEventDate);
						oPreparedStatement.setTime(4,oEventTime);
						oPreparedStatement.setTime(5,null);
						oPreparedStatement.setTime(6,oNewCorrectedTimeFrom);
						oPreparedStatement.setTime(7,null);
						oPreparedStatement.setLong(8,0);
						oPreparedStatement.execute();
					}
				}
				else{
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_attendance_IN");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1,sUserId);
					oPreparedStatement.setDate(2,oEventDate);
					oPreparedStatement.setTime(3,oEventTime);
					oResultSet = oPreparedStatement.executeQuery();


					Time oTimeFrom;
					Time oCorrectedTimeFrom;
					long lEventId = 0;
					while(oResultSet.next()){
						lEventId = oResultSet.getLong("id");
						oTimeFrom = oResultSet.getTime("time_from");
						oCorrectedTimeFrom = oResultSet.getTime("corrected_time_from");

						sSqlQuery = m_oXMLSqlProperties.getProperty("update_attendance_event_OUT");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setLong(1,lEventId);
						oPreparedStatement.execute();
						
						updateAttendanceOUT( lEventId, sUserId, oEventDate, oEventTime, oTimeFrom, oCorrectedTimeFrom);
					}

					if(lEventId == 0){
						//...altrimenti eseguo un inserimento evento sul database.
						sSqlQuery = m_oXMLSqlProperties.getProperty("insert_attendance_event_OUT");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1,sUserId);
						oPreparedStatement.setString(2,sUserName);
						oPreparedStatement.setDate(3,oEventDate);
						oPreparedStatement.setTime(4,null);
						oPreparedStatement.setTime(5,oEventTime);
						oPreparedStatement.setTime(6,null);
						oPreparedStatement.setTime(7,oEventTime);
						oPreparedStatement.setLong(8,0);
						oPreparedStatement.execute();
					}
				} 

			}
			catch( Exception oException){

				sException = oException.getMessage();

				if ( m_oLogger != null ){
					m_oLogger.LogThrown( "Error: ", oException );
				} else {
					oException.printStackTrace();
				}

			}
			finally{
				try{
					if( oPreparedStatement != null ){ oPreparedStatement.close(); } oPreparedStatement = null;
				}
				catch(Exception e){
					if( m_oLogger != null ){
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else {
						e.printStackTrace();
					}
				} // end try-catch 1
				try{
					if( oResultSet != null ){ oResultSet.close(); } oResultSet = null;
				}
				catch(Exception e){
					if( m_oLogger != null ){
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					} else {
						e.printStackTrace();
					}
				} // end try-catch 2
				try{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch(Exception e){
					if( m_oLogger != null ){
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else {
						e.printStackTrace();
					}
				} // end try-catch 3
			}

		} // end if

		return sException;

	}

	private String updateFPCPhasesCE( Element oRowElement ) {
		String sException = "";

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sSqlQuery = "";
		Connection oConnection = m_oDatabaseManager.getConnection();
		if( oConnection != null ) {
			try {
				String sFpc = oRowElement.getAttributeValue( "fpc" );

				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_fpc_x_phase" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sFpc );
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() ) {
					String sPhaseId = oResultSet.getString( "phase_id" );

					// delete check_X_NC_X_AC by phase
					sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_phase_checks" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sPhaseId );
					oPreparedStatement.execute();
					String sCheckList = oRowElement.getAttributeValue( "checksIN" + sPhaseId );

					if( sCheckList != null && !sCheckList.equals( "" ) ) {
						StringTokenizer oStringTokenizer = new StringTokenizer( sCheckList, ";" );
						int iCountCheck = 1;
						while( oStringTokenizer.hasMoreTokens() ) {
							String sCheck = ( String ) oStringTokenizer.nextToken();
							String sCheckId = sPhaseId + "_check" + iCountCheck;

							sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_check" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sCheckId );
							oPreparedStatement.setString( 2, sPhaseId );
							oPreparedStatement.setString( 3, sCheck );
							oPreparedStatement.setInt( 4, iCountCheck );
							oPreparedStatement.execute();

							// get nc list
							String sNCList = oRowElement.getAttributeValue( "ncIN" + sCheckId );

							if( sNCList != null && sNCList.length() != 0 ) {
								StringTokenizer oStringTokenizerNC = new StringTokenizer( sNCList, ";" );
								int iCountNC = 1;
								while( oStringTokenizerNC.hasMoreTokens() ) {
									String sNC = ( String ) oStringTokenizerNC.nextToken();
									String sNCId = sCheckId + "_nc" + iCountNC;

									sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_nc" );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, sNCId );
									oPreparedStatement.setString( 2, sCheckId );
									oPreparedStatement.setString( 3, sNC );
									oPreparedStatement.execute();

									// write nc_X_ac
									String sACList = oRowElement.getAttributeValue( "acIN" + sNCId );

									if( sACList != null && sACList.length() != 0 ) {
										StringTokenizer oStringTokenizerAC = new StringTokenizer( sACList, ";" );
										int iCountAC = 1;
										while( oStringTokenizerAC.hasMoreTokens() ) {
											// each token is "<ac>-<blocking>"
											String sACString = ( String ) oStringTokenizerAC.nextToken();
											String sAC = sACString.substring( 0, sACString.indexOf( "-" ) );
											int blocking = Integer.parseInt( sACString.substring( sACString.indexOf( "-" ) + 1 ) );

											String sACId = sNCId + "_ac" + iCountAC;

											sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_ac" );
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setString( 1, sACId );
											oPreparedStatement.setString( 2, sNCId );
											oPreparedStatement.setString( 3, sAC );
											oPreparedStatement.setInt( 4, blocking );
											oPreparedStatement.execute();

											iCountAC++;
										}
									}
									iCountNC++;
								}
							}

							iCountCheck++;
						}

					}
				}
			} catch ( Exception e ) {
				sException = e.getMessage();

				if( m_oLogger != null ) {
					m_oLogger.LogThrown( "Error: ", e );
				} else {
					e.printStackTrace();
				}

			} finally {
				try {
					if( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else
						e.printStackTrace();
				}

				try {
					if( oResultSet != null ) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					} else
						e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );

				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else
						e.printStackTrace();
				}
			}
		}
		return sException;
	}

	private String updateFPCPhases( Element oRowElement ) {
		String sException = "";

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sSqlQuery = "";
		Connection oConnection = m_oDatabaseManager.getConnection();
		if( oConnection != null ) {
			try {
				String sFpc = oRowElement.getAttributeValue( "fpc_id" );
				String sPhaseId = oRowElement.getAttributeValue( "phase_id" );

				boolean isSelected = true;

				if( oRowElement.getAttributeValue( "delete" ) != null ) {
					isSelected = false;
				}

				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_fpc_x_phase" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sFpc );
				oPreparedStatement.setString( 2, sPhaseId );
				oResultSet = oPreparedStatement.executeQuery();

				if( oResultSet.next() ) {
					if( isSelected ) {//update
						sSqlQuery = m_oXMLSqlProperties.getProperty( "update_fpc_x_phases" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						long lFpcIndex = Long.valueOf( oRowElement.getAttributeValue( "fpc_index" ) );
						oPreparedStatement.setLong( 1, lFpcIndex );
						oPreparedStatement.setString( 2, sFpc );
						oPreparedStatement.setString( 3, sPhaseId );
						oPreparedStatement.execute();
					} else //delete
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_fpc_x_phase" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sFpc );
						oPreparedStatement.setString( 2, sPhaseId );
						oPreparedStatement.execute();
					}

				} else if( isSelected ) {
					XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
					sException = oUtil.insertRow( oRowElement, "fpc_x_phases" );
					if( sException.equalsIgnoreCase( "OK" ) ) sException = "";
				}

			} catch ( Exception e ) {
				sException = e.getMessage();

				if( m_oLogger != null ) {
					m_oLogger.LogThrown( "Error: ", e );
				} else {
					e.printStackTrace();
				}

			} finally {
				try {
					if( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else
						e.printStackTrace();
				}

				try {
					if( oResultSet != null ) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					} else
						e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );

				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else
						e.printStackTrace();
				}
			}
		}
		return sException;
	}

	private void createDefaultFpc() {

		PreparedStatement oPreparedStatement = null;
		String sSqlQuery = "";
		Connection oConnection = m_oDatabaseManager.getConnection();
		if( oConnection != null ) {
			try {
				sSqlQuery = m_oXMLSqlProperties.getProperty( "create_default_fpc" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.execute();

			} catch ( Exception e ) {
				if( m_oLogger != null ) {
					m_oLogger.LogThrown( "Error: ", e );
				} else {
					e.printStackTrace();
				}

			} finally {
				try {
					if( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else
						e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );

				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else
						e.printStackTrace();
				}
			}
		}
	}

	private void insertDefaultBadge( String sUserId ) {

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sSqlQuery = "";
		Connection oConnection = m_oDatabaseManager.getConnection();

		if( oConnection != null ) {
			try {

				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_user" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sUserId );
				oResultSet = oPreparedStatement.executeQuery();

				if( oResultSet.next() ) {
					String sCode = oResultSet.getString( "code" );
					if( sCode != null && !sCode.equals( "" ) ) {
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_default_identification_device2" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sCode );
						oPreparedStatement.setString( 2, sUserId );
						oPreparedStatement.execute();
					} else {
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_default_identification_device" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sUserId );
						oPreparedStatement.execute();
					}

				}

			} catch ( Exception e ) {
				if( m_oLogger != null ) {
					m_oLogger.LogThrown( "Error: ", e );
				} else {
					e.printStackTrace();
				}

			} finally {
				try {
					if( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					} else
						e.printStackTrace();
				}
				try {
					if( oResultSet != null ) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					} else
						e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );

				} catch ( Exception e ) {
					if( m_oLogger != null ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					} else
						e.printStackTrace();
				}
			}
		}
	}

	//********************************************************************************
	//********************************************************************************
	//********************************************************************************

	// Aggiorna item esistenti
	private String  updateItemCE(Element l_oRowElement)
	{
		String                l_sException                = "";
		String                l_sSqlQuery                 = "";
		PreparedStatement     l_oPreparedStatement        = null;
		ResultSet             l_oResultSet                = null;
		Connection 						l_oConnection 							= m_oDatabaseManager.getConnection();

		if (l_oConnection != null)
		{
			try
			{
				String l_sJobId  = l_oRowElement.getAttributeValue("job_id");

				// estraggo gli item dall'order ...
				l_sSqlQuery             = m_oXMLSqlProperties.getProperty("select_customer_order_items");
				l_oPreparedStatement    = l_oConnection.prepareStatement(l_sSqlQuery);
				l_oPreparedStatement.setString(1, l_sJobId);
				l_oResultSet            = l_oPreparedStatement.executeQuery();

				while (l_oResultSet.next())
				{
					String l_sItemId = l_oResultSet.getString("barcode");
					
					// rimuovo le associazioni item x itt ...
					// rimuovo ogni associazione tra l'item estratto e l'itt
					l_sSqlQuery = m_oXMLSqlProperties.getProperty("delete_item_x_itt_by_itt_barcode");
					l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
					l_oPreparedStatement.setString(1, l_sItemId);
					l_oPreparedStatement.execute();
					
					Hashtable l_oFalseItt = new Hashtable();
					
					// recupero il laboratorio FALSO ...
					l_sSqlQuery             = m_oXMLSqlProperties.getProperty("select_false_itt");
					l_oPreparedStatement    = l_oConnection.prepareStatement(l_sSqlQuery);
					l_oPreparedStatement.setString(1, l_sItemId);
					ResultSet l_oResultSet1 = l_oPreparedStatement.executeQuery();
					
					while (l_oResultSet1.next())
					{
						String l_sIttId = l_oResultSet1.getString("itt_id");
						String l_sIttLabAndCertificate = l_oResultSet1.getString("itt_laboratory")+"|"+l_oResultSet1.getString("itt_laboratory_id")+"|"+l_oResultSet1.getString("itt_certificate");
						l_oFalseItt.put(l_sIttId,l_sIttLabAndCertificate);
					}
					
					
					
					// rimuovo ogni associazione tra l'item estratto e la performance clima
					l_sSqlQuery = m_oXMLSqlProperties.getProperty("delete_item_x_pc_by_itt_barcode");
					l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
					l_oPreparedStatement.setString(1, l_sItemId);
					l_oPreparedStatement.execute();

					String l_sParamPcItem = l_oRowElement.getAttributeValue("pc_item_"+l_sItemId);
					
					if(l_sParamPcItem != null)
					{
						StringTokenizer l_oStringTokenizer = new StringTokenizer(l_sParamPcItem,";");
						
						while (l_oStringTokenizer.hasMoreTokens())
		        {
							
			        String l_sToken = l_oStringTokenizer.nextToken();
			        
			        // Se sono DETTAGLIO itt
			        if(l_sToken.toLowerCase().startsWith("pc_itt_"))
			        {
			        	String l_sIttId = l_sToken.substring(7);
			        	
			        	String l_sIttLab = "";
			        	String l_sIttLabId = "";
			        	String l_sIttCertificate = "";
			        			        	
			        	l_sSqlQuery = m_oXMLSqlProperties.getProperty("select_itt_by_code");
			        	l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
			        	l_oPreparedStatement.setString(1, l_sIttId);
			        	l_oResultSet1 = l_oPreparedStatement.executeQuery();
			        	
			        	if(l_oResultSet1.next())
			        	{
			        		l_sIttLab = l_oResultSet1.getString("laboratory");
			        		l_sIttLabId = l_oResultSet1.getString("laboratory_id");
			        		l_sIttCertificate = l_oResultSet1.getString("certificate");
			        		
			        		// associo il laboratorio
			        		// - recupero item
		            l_sSqlQuery = m_oXMLSqlProperties.getProperty("select_items_by_barcode");
								l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
								l_oPreparedStatement.setString(1, l_sItemId);
								ResultSet l_oResultSet2 = l_oPreparedStatement.executeQuery();

								while (l_oResultSet2.next())
								{
									// associo l'itt all'item
									String l_sId = String.valueOf( l_oResultSet2.getLong("id")  );
									
									l_sSqlQuery = m_oXMLSqlProperties.getProperty("insert_item_x_itt");
									l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
									l_oPreparedStatement.setString(1, l_sIttId);
									l_oPreparedStatement.setString(2, l_sId);
									
									l_oPreparedStatement.execute();
								}
			        	}
			        	else if((l_oFalseItt.isEmpty() == false) && (l_oFalseItt.containsKey(l_sIttId)))
			        	{
			        		// formato: laboratorio|id laboratorio|certificato
			        		String l_sIttLabAndCertificate = (String) l_oFalseItt.get(l_sIttId);
			        		l_sIttLab = l_sIttLabAndCertificate.substring(0,  l_sIttLabAndCertificate.indexOf("|"));
			        		l_sIttLabId = l_sIttLabAndCertificate.substring(l_sIttLabAndCertificate.indexOf("|")+1, l_sIttLabAndCertificate.lastIndexOf("|"));
			        		l_sIttCertificate = l_sIttLabAndCertificate.substring(l_sIttLabAndCertificate.lastIndexOf("|")+1);
			        	}
			        	
			        	// prendo i valori degli attributi del pc da associare all'itt selezionato
			        	String l_sParamPcItt = l_oRowElement.getAttributeValue(l_sToken);
			        	
			        	StringTokenizer l_oStringTokenizerPC = new StringTokenizer(l_sParamPcItt,";");
			        	
			        	while (l_oStringTokenizerPC.hasMoreTokens())
			        	{
			        		String l_sPCToken = l_oStringTokenizerPC.nextToken();
			        		String l_sPCName = l_sPCToken.substring(0, l_sPCToken.indexOf("="));
			        		String l_sPCValue = l_sPCToken.substring(l_sPCToken.indexOf("=")+1);
			        		
			        		// recupero item
		            l_sSqlQuery = m_oXMLSqlProperties.getProperty("select_items_by_barcode");
								l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
								l_oPreparedStatement.setString(1, l_sItemId);
								l_oResultSet1 = l_oPreparedStatement.executeQuery();

								while (l_oResultSet1.next())
								{
									// associo la PERFORMANCE CLIMA all'item
									String l_sId = String.valueOf( l_oResultSet1.getLong("id")  );
									
									
									l_sSqlQuery = m_oXMLSqlProperties.getProperty("insert_item_x_performance");
									l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
									l_oPreparedStatement.setString(1, l_sPCName);
									l_oPreparedStatement.setString(2, l_sId);
									l_oPreparedStatement.setString(3, l_sPCValue);
									l_oPreparedStatement.setString(4, l_sIttCertificate);
									l_oPreparedStatement.setString(5, l_sIttLab);
									l_oPreparedStatement.setString(6, l_sIttLabId);
									l_oPreparedStatement.setString(7, l_sIttId);
									
									l_oPreparedStatement.execute();
								}
			        	}
			        }
			        else 
			        {
			        	String l_sPCName = l_sToken.substring(0, l_sToken.indexOf("="));
        				String l_sPCValue = l_sToken.substring(l_sToken.indexOf("=")+1);
        			
		  					// recupero item
		            l_sSqlQuery = m_oXMLSqlProperties.getProperty("select_items_by_barcode");
								l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
								l_oPreparedStatement.setString(1, l_sItemId);
								ResultSet l_oResultSet2 = l_oPreparedStatement.executeQuery();

								while (l_oResultSet2.next())
								{
									// associo la PERFORMANCE CLIMA all'item
									String l_sId = String.valueOf( l_oResultSet2.getLong("id")  );

									l_sSqlQuery = m_oXMLSqlProperties.getProperty("insert_item_x_performance");
									l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
									l_oPreparedStatement.setString(1, l_sPCName);
									l_oPreparedStatement.setString(2, l_sId);
									l_oPreparedStatement.setString(3, l_sPCValue);
									l_oPreparedStatement.setNull(4, java.sql.Types.VARCHAR );
									l_oPreparedStatement.setNull(5, java.sql.Types.VARCHAR );
									l_oPreparedStatement.setNull(6, java.sql.Types.VARCHAR );
									l_oPreparedStatement.setNull(7, java.sql.Types.VARCHAR );
									
									l_oPreparedStatement.execute();
								}
							}
		        	}
	        	}
				}
			}
			catch (Exception e)
			{
				l_sException = e.getMessage();
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (l_oPreparedStatement != null)
					{
						l_oPreparedStatement.close();
						l_oPreparedStatement = null;
					} // if
				} // try
				catch (Exception e)
				{
					if (m_oLogger != null)
					{
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					}
				} // catch

				try
				{
					if (l_oResultSet != null)
					{
						l_oResultSet.close();
					}

					l_oResultSet = null;
				} // try
				catch (Exception e)
				{
					if (m_oLogger != null)
					{
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					}
					else
					{
						e.printStackTrace();
					}
				}

				m_oDatabaseManager.closeConnection(l_oConnection);
			} // finally
		} // if

		return l_sException;

	} // PRIVATE String updateItemCE

	/**
	 * Inserimento di un elenco di categorie che definiscono l'exclude list per la quotatura automatica
	 * @param l_sList elenco di id categoria separati da ';'
	 * @param l_sPhaseTypologyId id della tipologia di fase
	 * @return messaggio di errore, stringa vuota se non ci sono errori
	 */
	private String InsertExcludeList(String l_sList, String l_sPhaseTypologyId)
	{
		String         l_sException = "";
		XMLUtilities   l_oUtil      = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
		Element        l_oTable     = null;

		try
		{
			StringTokenizer l_oStringTokenizer = new StringTokenizer(l_sList,";");
			while (l_oStringTokenizer.hasMoreTokens())
			{
				String l_sCategoryId = l_oStringTokenizer.nextToken();
				l_oTable = new Element("PHASE_TYPOLOGIES_X_COMPONENTS_CATEGORIES");

				l_oTable.setAttribute("phase_typology_id", l_sPhaseTypologyId);
				l_oTable.setAttribute("category_id", l_sCategoryId);

				l_oUtil.insertRow( l_oTable, "phase_typologies_x_components_categories");

			} // while

		}
		catch (Exception e)
		{
			l_sException = e.getMessage();
		}

		return l_sException;

	} // PRIVATE String InsertExcludeList

	/**
	 * Inserimento di nuovi gruppi utente con del database Nos2
	 * @param l_oRowElement
	 * @return messaggio di errore, stringa vuota se non ci sono errori
	 */
	private String InsertUserGroups(Element l_oRowElement)
	{
		String                l_sException                = "";
		String                l_sSqlQuery                 = "";
		PreparedStatement     l_oPreparedStatement        = null;
		ResultSet             l_oResultSet                = null;
		XMLUtilities          l_oUtil                     = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
		Connection 						l_oConnection 							= m_oDatabaseManager.getConnection();

		if (l_oConnection != null)
		{
			try
			{
				String l_sGroupId      = l_oRowElement.getAttributeValue("group_id");
				String l_sUserId       = l_oRowElement.getAttributeValue("user_id");
				String l_sAccessType   = l_oRowElement.getAttributeValue("access_type");
				String l_sTable        = "USERS_X_GROUPS";

				// elimino tutti i vecchi gruppi
				if (l_sUserId.equalsIgnoreCase("tutti"))
				{
					l_sSqlQuery          = m_oXMLSqlProperties.getProperty("delete_user_x_group_all");
					l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
					l_oPreparedStatement.setString(1, l_sGroupId);
					l_oPreparedStatement.execute();
                    // access type 1 skips the access type update
                    if( !l_sAccessType.equals("1"))
                    {
                        // vedo se devo modificare la stazione stale oppure la postazione gate
                        l_sSqlQuery          = m_oXMLSqlProperties.getProperty("select_workstation");
                        l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
                        l_oPreparedStatement.setString(1, l_sGroupId);
                        l_oResultSet         = l_oPreparedStatement.executeQuery();
                        if(l_oResultSet.next())
                        {
                            l_sSqlQuery          = m_oXMLSqlProperties.getProperty("update_workstation_access_type");
                            l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
                            l_oPreparedStatement.setString(1, l_sAccessType);
                            l_oPreparedStatement.setString(2, l_sGroupId);
                            l_oPreparedStatement.execute();
                        }
                        else
                        {
                            l_sSqlQuery          = m_oXMLSqlProperties.getProperty("update_gate_access_type");
                            l_oPreparedStatement = l_oConnection.prepareStatement(l_sSqlQuery);
                            l_oPreparedStatement.setString(1, l_sAccessType);
                            l_oPreparedStatement.setString(2, l_sGroupId);
                            l_oPreparedStatement.execute();
                        }
                    }
				}
				else
				{
					String l_sInsertResult = l_oUtil.insertRow( l_oRowElement, l_sTable);

					if (!l_sInsertResult.equalsIgnoreCase("OK"))
					{
						l_sException = l_sInsertResult;
					}
				}
			}
			catch (Exception e)
			{
				l_sException = e.getMessage();
			}
			finally
			{
				try
				{
					if (l_oPreparedStatement != null)
					{
						l_oPreparedStatement.close();
					}
					l_oPreparedStatement = null;
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
					{
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					}
					else
					{
						e.printStackTrace();
					}
				}

				try
				{
					if (l_oResultSet != null)
					{
						l_oResultSet.close();
					}
					l_oResultSet = null;
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
					{
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					}
					else
					{
						e.printStackTrace();
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection(l_oConnection);
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
					{
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					}
					else
					{
						e.printStackTrace();
					}
				}
			}
		}
		// ritorno
		return l_sException;
	} // PRIVATE String InsertUserGroups

    /**
     * Inserts a working time row and recomputes the user's attendances in its date range.
     * 
     * @param oRowElement
     * @return empty string on success, otherwise the error message
     */
    private String InsertWorkingTime( Element oRowElement )
    {
        String sException = "";
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        
        XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
        
        Connection oConnection = null;
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try 
            {
                // user_id	day_of_week	 start_date	 end_date	 time_from	 time_to	 hours	 flex_from	 flex_to	 overtime	 notes
                String sUserId = oRowElement.getAttributeValue( "user_id" );
                String sDayOfWeek = oRowElement.getAttributeValue( "day_of_week" );
                String sStartDate = oRowElement.getAttributeValue( "start_date" );
                String sEndDate = oRowElement.getAttributeValue( "end_date" );

                // format dates
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            
                java.util.Date UtilStartDate = formatter.parse( sStartDate );
                java.sql.Date sqlStartDate = new java.sql.Date( UtilStartDate.getTime() );
            
                // check for existing working times in the day of insertion for the date-range
                if( sStartDate.equals( sEndDate ) )
                {
                    // delete all existing working times for the day in this range
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_day_working_time" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sUserId );
                    oPreparedStatement.setDate( 2, sqlStartDate );
                    oPreparedStatement.setDate( 3, sqlStartDate );
                
                    oPreparedStatement.execute();
                }
            
                // check for previous working times that are contained in this day for no end_date
                if( sEndDate.equalsIgnoreCase( "null" ) )
                {
                    // get all working times for this user and the corresponding day previous the date of insertion
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_pre_working_times" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sUserId );
                    oPreparedStatement.setInt( 2, Integer.parseInt( sDayOfWeek ) );
                    oPreparedStatement.setDate( 3, sqlStartDate );
                    
                	oResultSet = oPreparedStatement.executeQuery();
                	while( oResultSet.next() )
                	{
	                    int iWorkingTimeId = oResultSet.getInt( "id" );
	                    
	                    // check if working time start_date is the same of the new one
	                    if( oResultSet.getString( "start_date" ).equals( sqlStartDate.toString() ) )
	                    {
	                        // then delete all relations for this old_working_time
	                        sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_users_x_working_times" );
	                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	                        oPreparedStatement.setInt( 1, iWorkingTimeId );
	                    
	                        oPreparedStatement.execute();
	                    }
	                    else
	                    {
		                    // set this working time with end_date with the day before of new iterval
		                    Calendar cal = new GregorianCalendar();
		                    cal.setTime( UtilStartDate );
		                    cal.add( Calendar.DAY_OF_MONTH, -1 );
		                    java.sql.Date oNewdate = new java.sql.Date( cal.getTime().getTime() );
		                    
		                    sSqlQuery = m_oXMLSqlProperties.getProperty( "set_pre_working_times" );
		                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		                    oPreparedStatement.setDate( 1, oNewdate );
		                    oPreparedStatement.setInt( 2, iWorkingTimeId );
		                    
		                    oPreparedStatement.execute();
	                    }
                	}	// end loop
                }

                // at this point we can safely proceed to insert event in database
                String sTable = oRowElement.getName();
                String sInsertResult = oUtil.insertRow( oRowElement, sTable );

                if( !sInsertResult.equalsIgnoreCase( "OK" ) )
                {
                	sException = sInsertResult;
                }
                
                // retrieve all attendances where type is null FROM start_date TO end_date or current_date if end_date is null
                if( sEndDate.equalsIgnoreCase( "null" ) )
                	sEndDate = (new SimpleDateFormat("yyyy-MM-dd")).format( Calendar.getInstance().getTime() );

                sSqlQuery = "select * from attendances where event_date in ( " +
                				"select date from calendar_days where date between ? and ? " + 
                				") and attendance_type is null and  LOWER(user_id) =  LOWER(?)";
                
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setDate( 1, sqlStartDate );
                oPreparedStatement.setDate( 2, new java.sql.Date( formatter.parse( sEndDate ).getTime() ) );
                oPreparedStatement.setString( 3, sUserId );
                
                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
            	{
            		// event_date
                	String sEventDate = oResultSet.getString( "event_date" );

                	// get day of week (0..6, Sunday = 0) of event_date
                	java.util.Date oEventDate = new java.text.SimpleDateFormat( "yyyy-MM-dd" ).parse( sEventDate );
                	java.util.Calendar oCalendar = java.util.Calendar.getInstance();
                	oCalendar.setTime( oEventDate );
                	int iDayOfWeek = oCalendar.get( java.util.Calendar.DAY_OF_WEEK ) - 1;
                	  
                	// if matches the day in the interval then update that event
                    if( String.valueOf( iDayOfWeek ).equals( sDayOfWeek ) )
                    {
		                if( m_oLogger != null )
		                    m_oLogger.LogDebug( "Update user Attendances for " + sUserId + " interface in date " + sEventDate );

		                java.sql.Date sqlDate = new java.sql.Date( (new java.text.SimpleDateFormat( "yyyy-MM-dd" )).parse( sEventDate ).getTime() );
		                
		                // recompute ( update row )
            			long lEventId = oResultSet.getLong( "id" );
            			
						java.sql.Time oTimeFrom = oResultSet.getTime( "time_from" );
	    				java.sql.Time oTimeTo = oResultSet.getTime( "time_to" );
		                
	    				 // first recompute Entry
	    				java.sql.Time oNewCorrectedTimeFrom = this.getCorrectedTimeIN( sUserId, sqlDate, oTimeFrom );
	    				this.updateAttendanceIN( lEventId, oTimeFrom, oNewCorrectedTimeFrom );
	    				
			    		// then recompute Exit
	    				this.updateAttendanceOUT( lEventId, sUserId, sqlDate, oTimeTo, oTimeFrom, oNewCorrectedTimeFrom );
                     }
            	}	// end recomputing....
            } 
            catch (Exception e) 
            {
            	sException = e.getMessage();
            	
                if( m_oLogger != null ) 
                    m_oLogger.LogThrown( "Error: ", e );
                else 
                    e.printStackTrace();
            } 
            finally
            {
                try
                {
                    if( oPreparedStatement != null )
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                }
                catch( Exception e )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    else
                        e.printStackTrace();
                }
                
                try
                {
                    if( oResultSet != null )
                        oResultSet.close();
                    oResultSet = null;
                }
                catch( Exception e )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                    else
                        e.printStackTrace();
                }
                
                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception e )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else
                        e.printStackTrace();
                }
            }
        }
        
        return sException;
    }	// end InsertWorkingTime()

    
    
    /**
     * Adds every day of the given year to the calendar and returns the resulting calendar rows.
     * 
     * @param year
     * @param sLang
     * @return the calendar rows, or null on error
     */
    private List addYearToCalendar( String year, String sLang )
    {
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        List oRowList = null;
        Connection oConnection = null;
        
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try 
            {
				if( m_oLogger != null )
					m_oLogger.LogInfo( "Creating new Calendar " + year );

			    GregorianCalendar capodanno = new GregorianCalendar( Integer.parseInt( year ), 0, 1 );
			    GregorianCalendar sansilvestro = new GregorianCalendar( Integer.parseInt( year ), 11, 31 );
			    GregorianCalendar giorno = capodanno;
			    TraditionalHoliday th = new TraditionalHoliday( year );
			    
			    while( giorno.before( sansilvestro ) || giorno.equals( sansilvestro ) )
			    {
	                sSqlQuery = m_oXMLSqlProperties.getProperty( "add_new_day" );
	                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	                oPreparedStatement.setString(1, year);
	                oPreparedStatement.setDate(2, new java.sql.Date( giorno.getTimeInMillis() ));
	                oPreparedStatement.setInt(3, giorno.get( Calendar.DAY_OF_WEEK )-1 );
	
	                if(th.contains( giorno ) )
	                {
                    	oPreparedStatement.setString(4, "fes");
                    }
			        else if( giorno.get( Calendar.DAY_OF_WEEK ) == 1 )
		            {
                    	oPreparedStatement.setString(4, "fes");
    		        }
			        else if( giorno.get( Calendar.DAY_OF_WEEK ) == 7 )
		            {
                    	oPreparedStatement.setString(4, "pre");
                    }
					else 
				    {
                    	oPreparedStatement.setString(4, "lav");
                    }
	                oPreparedStatement.setInt(5, 1);
	                oPreparedStatement.execute();
	                
			        // go to next day
			        giorno.add( Calendar.DAY_OF_MONTH, 1 );
                }

                sSqlQuery = m_oXMLSqlProperties.getProperty( "calendario_list" );
                if( m_oLogger != null )
                    m_oLogger.LogDebug( "QUERY = " + sSqlQuery );

                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, year  );

                ResultSet oResultSet = oPreparedStatement.executeQuery();
                XMLUtilities oXmlUtilities = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );

                oRowList = oXmlUtilities.RsToDoc2( oResultSet, 0, sSqlQuery, sLang );
            } 
            catch (Exception e) 
            {
                if( m_oLogger != null ) 
                    m_oLogger.LogThrown( "Error: ", e );
                else 
                    e.printStackTrace();
            } 
            finally
            {
                try
                {
                    if( oPreparedStatement != null )
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                }
                catch( Exception e )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    else
                        e.printStackTrace();
                }
                
                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception e )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else
                        e.printStackTrace();
                }
            }
        }
        
        return oRowList;
    }
    
    
    /**
     * Inner Class TraditionalHoliday
     * contains the entry for traditional holidays
     */
    class TraditionalHoliday extends Vector
    { 
        public TraditionalHoliday( String year )
        { 
        	super();
            // Capodanno 1 gennaio
            add( new GregorianCalendar( Integer.parseInt( year ), 0, 1 ) );
                
            // Epifania 6 gennaio
            add( new GregorianCalendar( Integer.parseInt( year ), 0, 6 ) );
                
            // Anniversario della Liberazione 25 aprile
            add( new GregorianCalendar( Integer.parseInt( year ), 3, 25 ) );
                
            // festa del lavoro 1 maggio
            add( new GregorianCalendar( Integer.parseInt( year ), 4, 1 ) );
                
            // festa della repubblica 2 giugno
            add( new GregorianCalendar( Integer.parseInt( year ), 5, 2 ) );
                
            // Ferragosto
            add( new GregorianCalendar( Integer.parseInt( year ), 7, 15 ) );
                
            // Ognissanti
            add( new GregorianCalendar( Integer.parseInt( year ), 10, 1 ) );
                
            // Immacolata Concezione
            add( new GregorianCalendar( Integer.parseInt( year ), 11, 8 ) );

            // Natale 25 dicembre
            add( new GregorianCalendar( Integer.parseInt( year ), 11, 25 ) );
                
            // festa s.stefano 26 dicembre
            add( new GregorianCalendar( Integer.parseInt( year ), 11, 26 ) );
                
            // Lunedi' dell'Angelo (the day after Easter)
            Calendar EasterCal = findEasterHolyDay( Integer.parseInt( year ) );
            EasterCal.add( Calendar.DAY_OF_YEAR, 1 );
            add( EasterCal );
                
        } // fine costruttore che aggiunge al vector date di festivita'
    } // fine classe TraditionalHoliday
    
    
    /**
     * calculates Easter day of given Year
     * @param year
     * @return Calendar of Easter Sunday of the given year
     */
    public Calendar findEasterHolyDay( int year )
    {
        // find Easterday
       	int golden= year%19+1; 
        int century=year/100+1;
        int x=3*century/4-12;
        int z=(8*century+5)/25-5;
        int d=5*year/4-x-10;
        int epact=(11*golden+20+z-x)%30;
        
        if((epact==25 && golden>11)||epact==24)
        	epact=epact+1;
        
        int n=44-epact;
        n+=30*(n<21?1:0);     
        n+=7-(d+n)%7;
        if(n>31)
            return new GregorianCalendar(year,3,n-31);
        else
            return new GregorianCalendar(year,2,n);
    }

    /**
	 * Return the time representation, relative to the given milliseconds
	 *  
	 * @return hh:mm
	 */
	public String getFormattedTime(Long milliseconds) 
	{
		long millis = milliseconds.longValue();
		 
		if (millis <= 0)
		    return "00:00";

		String result = "";
		
		if (millis >= MILLIS4HOUR) 
		{
			long h = millis / MILLIS4HOUR;
			millis = millis - (h * MILLIS4HOUR);
			result += (h >= 10) ? h + ":" : "0" + h + ":";
		} else
			result += "00:";

		if (millis >= MILLIS4MINUTE) 
		{
			long m = millis / MILLIS4MINUTE;
			millis = millis - (m * MILLIS4MINUTE);
			result += (m >= 10) ? m + "" : "0" + m;
		} else
			result += "00";

		return result;
	}

	/*
	 * This method applies the modified attendance fields of a row to the db
	 */
	private boolean updateAttendance( Element oRowElement )
	{
		boolean isUpdated = true;
		PreparedStatement oPreparedStatement = null;
	  ResultSet oResultSet = null;
    Connection oConnection = null;
		
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// modified fields
				String sModifiedFields = oRowElement.getAttributeValue( "modified_fields" ) ;
				StringTokenizer oStringTokenizer = new StringTokenizer( sModifiedFields, ";" );
				while( oStringTokenizer.hasMoreTokens() )
				{
					String sField = oStringTokenizer.nextToken();
					String sFieldValue = oRowElement.getAttributeValue( sField );
					
          String sUserId = oRowElement.getAttributeValue( "user_id" );
          String sEventDate = oRowElement.getAttributeValue( "event_date" );
          java.sql.Date oEventDate = null;
          SimpleDateFormat DateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
          try
          {
            oEventDate  = new java.sql.Date( DateFormatter.parse( sEventDate ).getTime() );
          }
          catch( Exception e )
          {
          }

					if( sField.equalsIgnoreCase( "tot_time" ) )
					{			
						int iTotHours = Integer.valueOf( sFieldValue.substring( 0, sFieldValue.indexOf( ":" ) ) );
						int iTotMinutes = Integer.valueOf( sFieldValue.substring( sFieldValue.indexOf( ":" ) + 1 ) );
						long lTotTime = ( iTotHours * MILLIS4HOUR ) + ( iTotMinutes * MILLIS4HOUR );
						long lOverTime = 0L;
						long lMissingTime = 0L;
						
            String sSqlQuery = m_oXMLSqlProperties.getProperty( "select_user_working_time" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sUserId );
            oPreparedStatement.setDate( 2, oEventDate );
            oPreparedStatement.setDate( 3, oEventDate );
            oPreparedStatement.setDate( 4, oEventDate );
            oResultSet = oPreparedStatement.executeQuery();  
            if( oResultSet.next() )
            {
  						Time oWorkingTime = oResultSet.getTime( "working_time" ); 
  						long lWorkingTime = ( oWorkingTime.getHours() * MILLIS4HOUR ) + ( oWorkingTime.getMinutes() * MILLIS4HOUR );
  						if(lTotTime > lWorkingTime)
              {
  							lOverTime = lTotTime - lWorkingTime;  // extra-time
              }
  						else
              {
  							lMissingTime = lWorkingTime - lTotTime;  // missing time
              }
            }
            
						// updates attendance events: the first one gets the totals, the others are reset
            sSqlQuery = m_oXMLSqlProperties.getProperty( "get_attendance_events" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sUserId );
            oPreparedStatement.setDate( 2, oEventDate );
            oResultSet = oPreparedStatement.executeQuery();
            
            boolean isFirst = true;
            while(oResultSet.next())
            {
              long lEventId = oResultSet.getLong( "id" );
				      if( isFirst )
				      {
                sSqlQuery = m_oXMLSqlProperties.getProperty( "update_attendance_event" );
								oPreparedStatement = oConnection.prepareCall( sSqlQuery );
								oPreparedStatement.setLong( 1, lTotTime );
								oPreparedStatement.setLong( 2, lOverTime );
				        oPreparedStatement.setLong( 3, lMissingTime );
				        oPreparedStatement.setLong( 4, lEventId );
				        oPreparedStatement.executeUpdate();
				        isFirst = false;
              }
				      else
				      {
                sSqlQuery = m_oXMLSqlProperties.getProperty( "update_attendance_event" );
								oPreparedStatement = oConnection.prepareCall( sSqlQuery );
								oPreparedStatement.setLong( 1, 0 );
								oPreparedStatement.setLong( 2, 0 );
								oPreparedStatement.setLong( 3, 0 );
                oPreparedStatement.setLong( 4, lEventId );
				        oPreparedStatement.executeUpdate();
				      }
            }
					}	
					else
					{
						// get event type (IN or OUT)
						String sEventType = sField.substring( sField.indexOf( "_" ) + 1, sField.lastIndexOf( "_" ) );
						// get event id
						String sEventId = sField.substring(  sField.lastIndexOf( "_" ) + 1 );
						// get attendance data
						String sSqlQuery = m_oXMLSqlProperties.getProperty( "get_evento_timbrata_data" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setLong( 1, Long.parseLong( sEventId ) );
				    oResultSet = oPreparedStatement.executeQuery();  
				    while(oResultSet.next())
				    {
				    	// get stored times
				    	String sTimeFrom = oResultSet.getString( "time_from" );
				    	String sCorrectedTimeFrom = oResultSet.getString( "corrected_time_from" );
				    	String sTimeTo = oResultSet.getString( "time_to" );		
				    
				    	// parse stored times
				      SimpleDateFormat TimeFormatter = new SimpleDateFormat( "HH:mm" );
				    	Time oTimeFrom = null;
				    	try
				    	{
				    		oTimeFrom = new Time( TimeFormatter.parse( sTimeFrom ).getTime() );
				    	}
				    	catch( Exception e )
				    	{
				    	}
				    	Time oCorrectedTimeFrom = null;
				    	try
				    	{
				    	  oCorrectedTimeFrom = new Time( TimeFormatter.parse( sCorrectedTimeFrom ).getTime() );
				    	}
				    	catch( Exception e )
				    	{
				    	}
				    	Time oTimeTo = null;
				    	try
				    	{
				    		oTimeTo = new Time( TimeFormatter.parse( sTimeTo ).getTime() );
				    	}
				    	catch( Exception e )
				    	{
				    	}
				    	
				    	// get new values
				    	Time oNewTime = null;
				    	try
				    	{
				    		oNewTime = new Time( TimeFormatter.parse( sFieldValue ).getTime() );
				    	}
				    	catch( Exception e )
				    	{
				    	}
				    	
				    	// update attendance
				    	if( sEventType.equalsIgnoreCase( "IN" ) )
				    	{
				    		// corrected time in evaluation
                Time oNewCorrectedTimeFrom = getCorrectedTimeIN(sUserId, oEventDate, oNewTime);
				    		// update time and corrected_time
				    		updateAttendanceIN(Long.parseLong(sEventId), oNewTime, oNewCorrectedTimeFrom);
				    		// update the OUT side of the event
				    		updateAttendanceOUT(Long.parseLong(sEventId), sUserId, oEventDate, oTimeTo, oNewTime, oNewCorrectedTimeFrom);
            }
				    	else if( sEventType.equalsIgnoreCase( "OUT" ) )
				    	{
                // update OUT event
                sSqlQuery = m_oXMLSqlProperties.getProperty( "update_attendance_event_OUT" );
				    		oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setLong( 1, Long.parseLong( sEventId ) ); 
								oPreparedStatement.execute();
				    		// update the OUT side of the event
				    		updateAttendanceOUT(Long.parseLong(sEventId), sUserId, oEventDate, oNewTime, oTimeFrom, oCorrectedTimeFrom);
				    	}
				    }
					}
				}
			} 
			catch(Exception e) 
			{
				if( m_oLogger != null )
      	{
        	m_oLogger.LogThrown( "Error in saving message ", e );
      	}
      	else
      	{
        	e.printStackTrace();
      	}
      	isUpdated = false;
			}
			finally
      {
      	try
      	{
	      	if( oPreparedStatement != null )
  	    	{
    	    	oPreparedStatement.close();
      		}
      		oPreparedStatement = null;
        }
      	catch( Exception e1 )
				{
					if( m_oLogger != null )
      		{
        		m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e1 );
      		}
      		else
      		{
        		e1.printStackTrace();
      		}
				}
				try
      	{
	      	if( oResultSet != null )
  	    	{
    	    	oResultSet.close();
      		}
      		oResultSet = null;
        }
      	catch( Exception e1 )
				{
					if( m_oLogger != null )
      		{
        		m_oLogger.LogThrown( "Error during oResultSet.close ", e1 );
      		}
      		else
      		{
        		e1.printStackTrace();
      		}
				}
				try
				{
        	m_oDatabaseManager.closeConnection( oConnection );
      	}
      	catch( Exception e1 )
				{
					if( m_oLogger != null )
      		{
        		m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e1 );
      		}
      		else
      		{
        		e1.printStackTrace();
      		}
				}
      }
		}
		
		return isUpdated;
	}		      
  
	/*
	 * This method updates the job status when the solution is a blocking one
	 */
	private boolean updateJobStatus( String sJobId, String sSolutionId, String NonConformityId, int iStatus, String sLang, String sUserName, String sPhaseDescription, java.sql.Date oEventDate, Time oEventTime, String sNonConformity, String sNotes, boolean sendMail )
	{
		boolean isUpdated = true;
		PreparedStatement oPreparedStatement = null;
	  ResultSet oResultSet = null;
    Connection oConnection = null;
		
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// retrieve solution blocking flag
				String sSqlQuery = null;
			
				int isBlocking = 0;
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_solution_type" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sSolutionId );
				oPreparedStatement.setString( 2, NonConformityId );
				oResultSet = oPreparedStatement.executeQuery();  
				if( oResultSet.next() )
				{
					isBlocking = oResultSet.getInt( "blocking" );
				}
				oPreparedStatement.close();
			
        if( isBlocking == 1 )
        {
          sSqlQuery = m_oXMLSqlProperties.getProperty( "update_job_status" );
          oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
          oPreparedStatement.setInt( 1, iStatus ); 
          oPreparedStatement.setString( 2, sJobId ); 
          oPreparedStatement.execute();
         
          sSqlQuery = m_oXMLSqlProperties.getProperty( "update_co_status" );
          oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
          oPreparedStatement.setInt( 1, iStatus ); 
          oPreparedStatement.setString( 2, sJobId ); 
          oPreparedStatement.execute();
          oPreparedStatement.close();
					
          // notify the errors recipients when the job gets blocked
          if( iStatus == 5 && sendMail )
          {
        	  try
        	  {
    			  	// get message
              Nos2Bundle oNos2BundleMessage = new Nos2Bundle( sLang, "neuralRB" );
    					String sMessagePattern = oNos2BundleMessage.get( "block_message.pattern" );
    					MessageFormat oMessageFormatter = new MessageFormat( sMessagePattern );
	    				Object oMessageParams[] = { sJobId, sUserName, oEventDate.toString(), oEventTime.toString(), sPhaseDescription, sNonConformity, sNotes };
  	  				String sMessage= oMessageFormatter.format( oMessageParams );

    					// get subject
              Nos2Bundle oNos2BundleSubject = new Nos2Bundle( sLang, "neuralRB" );
              String sSubjectPattern = oNos2BundleSubject.get( "block_subject.pattern" );
              MessageFormat oSubjectFormatter = new MessageFormat( sSubjectPattern );
              Object oSubjectParams[] = { sJobId };
              String sSubject = oSubjectFormatter.format( oSubjectParams );
        
  	  				// send mail	  	
  	  				sendMail( m_oNOS2MailConfiguration.getErrorsRecipients(), sMessage, sSubject );
        	  }
        	  catch( Exception e )
        	  {
        		  if( m_oLogger != null )
      	    	{
        	  	m_oLogger.LogThrown( "ERROR: ", e );
      		  	}
	      	  else
  	    	  {
    	    	  e.printStackTrace();
      	  		}
        	  }
          }
        
        }
			} 
			catch(Exception e) 
			{
				if( m_oLogger != null )
      	{
        	m_oLogger.LogThrown( "Error in saving message ", e );
      	}
      	else
      	{
        	e.printStackTrace();
      	}
      	isUpdated = false;
			}
			finally
      {
      	try
      	{
	      	if( oPreparedStatement != null )
  	    	{
    	    	oPreparedStatement.close();
      		}
      		oPreparedStatement = null;
        }
      	catch( Exception e1 )
				{
					if( m_oLogger != null )
      		{
        		m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e1 );
      		}
      		else
      		{
        		e1.printStackTrace();
      		}
				}
			
				try
				{
        	m_oDatabaseManager.closeConnection( oConnection );
      	}
      	catch( Exception e1 )
				{
					if( m_oLogger != null )
      		{
        		m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e1 );
      		}
      		else
      		{
        		e1.printStackTrace();
      		}
				}
      }
		}
		
		return isUpdated;
	}		      
  
  /*
   * try to update attendance table - time
   */
  private boolean updateAttendanceIN( long lEventId, Time oEventTime, Time oCorrectedEventTime )
  {
    boolean isUpdated = true;
    PreparedStatement oPreparedStatement = null;
    Connection oConnection = null;
    
    if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
    {
      try
      {
        String sSqlQuery = null;                      

        sSqlQuery = m_oXMLSqlProperties.getProperty( "update_attendance_event_IN" );
        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
        oPreparedStatement.setTime( 1, oEventTime ); 
        oPreparedStatement.setTime( 2, oCorrectedEventTime ); 
        oPreparedStatement.setLong( 3, lEventId ); 
        oPreparedStatement.execute();
        if( m_oLogger != null )
        {    
          m_oLogger.LogDebug( "table Attendances correctly updated" );
        }    
      }    
      catch( Exception e )
      {
        if( m_oLogger!=null )
        {    
          m_oLogger.LogThrown( "Error in saving message ", e );
        }    
        else 
        {
          e.printStackTrace();
        }    
        isUpdated = false;
      }
      finally
      {    
        try
        {
          if( oPreparedStatement != null )
          {
            oPreparedStatement.close();
          }
          oPreparedStatement = null;
        }
        catch( Exception e1 )
        {
          if( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e1 );
          }
          else
          {
            e1.printStackTrace();
          }
        }
        try
        {
          m_oDatabaseManager.closeConnection( oConnection );
        }
        catch( Exception e1 )
        {
          if( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e1 );
          }
          else
          {
            e1.printStackTrace();
          }
        }
      }
    }
      
    return isUpdated;
  }

    /**
     * Recalculates and stores the working, overtime and missing-time figures
     * of an attendance record when its OUT event is saved.
     */
    private boolean updateAttendanceOUT( long lEventId, 
                                            String sUserId, 
                                            Date  oEventDate, 
                                            Time  oTimeTo,
                                            Time  oTimeFrom,
                                            Time  oCorrectedTimeFrom )
    {

        m_oLogger.LogDebug( "setting OUT attendance...." );
        boolean isOk = true;

        PreparedStatement  oPreparedStatement = null;
        Connection oConnection                = null;
        ResultSet          oResultSet         = null;

        String     sSqlQuery                  = null;

        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try
            {
                Time oCorrectedTimeTo           = (Time)oTimeTo.clone();
                oCorrectedTimeTo.setSeconds( 0 );
                
                if ( oTimeFrom == null )
                {
                    oTimeFrom              = (Time)oCorrectedTimeFrom.clone();
                }
                
                long iDuration         = 0;

                String sWorkingTimeId  = null;

                Time oStartTime               = null;
                Time oEndTime                 = null;
                Time oLunchBreakStartTime     = null;
                Time oLunchBreakDuration      = null;
                Time oLunchBreakEndTime       = null;

                Time oMorningBreakStartTime          = null;
                Time oAfternoonBreakStartTime        = null;
                Time oMorningAndAfternoonBreakDuration = null;

                long lLunchBreakDurationTime        = 0;
                long lMorningAndAfternoonBreakDurationTime = 0;

                long lEndOvertime = 0;
                long lLunchOvertime = 0;
                long lStartOvertime = 0;
                long lTotOvertime = 0;
                long lIntervalOvertime = 0;
                long lMissingTime = 0;

                String sOvertimeLunchBreak = getRule( "overtime_lunch_break", "false" );
                String sSumOvertime = getRule( "sum_overtime", "false" );
                int iOvertimeRule = Integer.parseInt( getRule( "overtime", "0" ) );

                //With this query I know the start, end and lunch begin times of the shift of the user (overtime calculus)
                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_user_working_time" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sUserId );
                oPreparedStatement.setDate( 2, oEventDate );
                oPreparedStatement.setDate( 3, oEventDate );
                oPreparedStatement.setDate( 4, oEventDate );

                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
                {
                    sWorkingTimeId              = oResultSet.getString("id");

                    oStartTime                  = oResultSet.getTime("start_time");
                    oEndTime                    = oResultSet.getTime("end_time");
                    oLunchBreakDuration         = oResultSet.getTime("lunch_break_duration");

                    oLunchBreakStartTime        = oResultSet.getTime("lunch_break_start_time");
                    if ( oLunchBreakDuration != null )
                    {
                        lLunchBreakDurationTime = oLunchBreakDuration.getHours()*MILLIS4HOUR + oLunchBreakDuration.getMinutes()*MILLIS4MINUTE;
                    }

                    if ( oLunchBreakStartTime != null )
                    {
                        oLunchBreakEndTime = new Time( oLunchBreakStartTime.getTime() + lLunchBreakDurationTime );
                    }

                    oMorningBreakStartTime    = oResultSet.getTime("morning_break_start_time");
                    oAfternoonBreakStartTime              = oResultSet.getTime("afternoon_break_start_time");
                    oMorningAndAfternoonBreakDuration  = oResultSet.getTime("morning_and_afternoon_break_duration");
                    
                    if ( oMorningAndAfternoonBreakDuration != null )
                    {
                        lMorningAndAfternoonBreakDurationTime = oMorningAndAfternoonBreakDuration.getHours()*MILLIS4HOUR + oMorningAndAfternoonBreakDuration.getMinutes()*MILLIS4MINUTE;
                    }

                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_attendance_prec" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setDate( 1, oEventDate );
                    oPreparedStatement.setString( 2, sUserId );
                    oResultSet = oPreparedStatement.executeQuery();

                    while( oResultSet.next() )
                    {
                        long lOvertimePrec = oResultSet.getLong( "overtime" );
                        lTotOvertime+= lOvertimePrec;
                    }
                    
                    if ( oLunchBreakStartTime != null && oTimeFrom.getTime() < oLunchBreakStartTime.getTime() )
                    {
                        //the lunch break starts after IN

                        if ( oCorrectedTimeFrom.getTime() < oStartTime.getTime() )
                        {
                            //IF IN BEFORE START TIME
                            lStartOvertime = oStartTime.getTime() - oCorrectedTimeFrom.getTime();
                            if ( sSumOvertime.equalsIgnoreCase("false") )
                            {
                                lStartOvertime = lStartOvertime - ( (lStartOvertime) % (iOvertimeRule*MILLIS4MINUTE) );
                            }
                        }
                        else if ( oCorrectedTimeFrom.getTime() > oStartTime.getTime() )
                        {
                            //IF IN AFTER START TIME
                            lMissingTime = oCorrectedTimeFrom.getTime() - oStartTime.getTime();
                        }

                        if ( oTimeTo.getTime() <= oLunchBreakStartTime.getTime() )
                        {
                            //if the out time is before of lunch break start time
                            if ( m_oLogger != null ) m_oLogger.LogDebug( "first case..." );

                            if ( oTimeTo.getTime() <= oLunchBreakStartTime.getTime() )
                            {
                                lMissingTime += oLunchBreakStartTime.getTime() - oTimeTo.getTime();
                            }

                            iDuration = (long)( ( oTimeTo.getTime() - oCorrectedTimeFrom.getTime() ) );

                            // This IF consider the duration of morning and afternoon break
                            if ( oMorningBreakStartTime != null && oTimeTo.getTime() > oMorningBreakStartTime.getTime() + lMorningAndAfternoonBreakDurationTime )
                            {
                                iDuration -= ( lMorningAndAfternoonBreakDurationTime );  
                            }
                            
                            lIntervalOvertime = lStartOvertime;
                            lIntervalOvertime = lIntervalOvertime - ( (lIntervalOvertime) % (iOvertimeRule*MILLIS4MINUTE) );
                        }//Only the morning
                        //if the out time is within the lunch break...
                        else if ( oTimeTo.getTime() > oLunchBreakStartTime.getTime()
                                    && oTimeTo.getTime() <= oLunchBreakEndTime.getTime() )
                        {
                            if ( m_oLogger != null ) m_oLogger.LogDebug( "second case..." );
                            if ( sOvertimeLunchBreak.equalsIgnoreCase( "false" ) )
                            {
                                oCorrectedTimeTo  = new Time( oLunchBreakStartTime.getTime() );
                            }
                            else
                            {
                                lLunchOvertime = ( oTimeTo.getTime() - ( oLunchBreakStartTime.getTime() ) );

                                if ( sSumOvertime.equalsIgnoreCase("false") )
                                {
                                    long lToRemove = lLunchOvertime % (iOvertimeRule*MILLIS4MINUTE);
                                    lLunchOvertime = lLunchOvertime - lToRemove;
                                    long lNewTimeTo = oTimeTo.getTime() - lToRemove;
                                    oCorrectedTimeTo = new Time( lNewTimeTo );
                                    oCorrectedTimeTo.setSeconds( 0 );
                                }
                            }
                            iDuration = (long)( ( oCorrectedTimeTo.getTime() - oCorrectedTimeFrom.getTime() ) ) - lMorningAndAfternoonBreakDurationTime;

                            lIntervalOvertime = lStartOvertime +  lLunchOvertime;
                            lIntervalOvertime = lIntervalOvertime - ( (lIntervalOvertime) % (iOvertimeRule*MILLIS4MINUTE) );
                        }
                        //if the out time is after lunch break
                        else
                        {
                            if ( m_oLogger != null ) m_oLogger.LogDebug( "third case..." );

                            if ( oTimeTo.getTime() > oEndTime.getTime() )
                            {
                                lEndOvertime = oTimeTo.getTime() - oEndTime.getTime();
                                if ( sSumOvertime.equalsIgnoreCase("false") )
                                {
                                    long lToRemove = lEndOvertime % (iOvertimeRule*MILLIS4MINUTE);
                                    lEndOvertime = lEndOvertime - lToRemove;
                                    long lNewTimeTo = oTimeTo.getTime() - lToRemove;
                                    oCorrectedTimeTo = new Time( lNewTimeTo );
                                    oCorrectedTimeTo.setSeconds( 0 );
                                }
                            }
                            else if ( oTimeTo.getTime() < oEndTime.getTime() )
                            {
                                lMissingTime += oEndTime.getTime() - oCorrectedTimeTo.getTime();
                            }

                            iDuration = (long)( ( oCorrectedTimeTo.getTime() - oCorrectedTimeFrom.getTime() ) );

                            if ( sOvertimeLunchBreak.equalsIgnoreCase( "false" ) )
                            {
                                iDuration -= ( lLunchBreakDurationTime );
                            }
                            else
                            {
                                lLunchOvertime = lLunchBreakDurationTime;
                                if ( sSumOvertime.equalsIgnoreCase("false") )
                                {
                                    lLunchOvertime = lLunchOvertime - ( ( (lLunchOvertime) % (iOvertimeRule*MILLIS4MINUTE)));  
                                    iDuration -= ( ( (lLunchOvertime) % (iOvertimeRule*MILLIS4MINUTE)) );
                                }
                            }
                            
                            if ( oMorningBreakStartTime != null )
                            {
                                iDuration -= ( lMorningAndAfternoonBreakDurationTime );  
                            }
                            
                            if ( oAfternoonBreakStartTime != null )
                            {
                                if ( oTimeTo.getTime() >= oAfternoonBreakStartTime.getTime() + oMorningAndAfternoonBreakDuration.getTime() )
                                {
                                    iDuration -= ( lMorningAndAfternoonBreakDurationTime );
                                }
                            }

                            lIntervalOvertime = lStartOvertime +  lLunchOvertime + lEndOvertime;
                            long lToRemove = lIntervalOvertime % (iOvertimeRule*MILLIS4MINUTE);
                            lIntervalOvertime = lIntervalOvertime - lToRemove;

                            lTotOvertime += lIntervalOvertime;
                        }

                    }
                    else if ( oLunchBreakStartTime != null && oCorrectedTimeFrom.getTime() > oLunchBreakStartTime.getTime() )
                    {
                        //IN after the lunch break start

                        if ( m_oLogger != null ) m_oLogger.LogDebug( "fourth case..." );

                        if ( oCorrectedTimeFrom.getTime() < oLunchBreakEndTime.getTime() )
                        {
                            //worked during the lunch break
                            lLunchOvertime = oLunchBreakEndTime.getTime() - oCorrectedTimeFrom.getTime();
                            if ( sSumOvertime.equalsIgnoreCase("false") )
                            {
                                lLunchOvertime = lLunchOvertime - ( ( (lLunchOvertime) % (iOvertimeRule*MILLIS4MINUTE)));
                            }
                        }
                        
                        if ( oCorrectedTimeFrom.getTime() > oLunchBreakEndTime.getTime() )
                        {
                            //IF IN AFTER LUNCH BREAK END
                            lMissingTime = oCorrectedTimeFrom.getTime() - oLunchBreakEndTime.getTime();
                        }
                        
                        if ( oTimeTo.getTime() > oEndTime.getTime() )
                        {
                            //IF OUT AFTER END TIME
                            lEndOvertime = oTimeTo.getTime() - oEndTime.getTime();
                            
                            if ( sSumOvertime.equalsIgnoreCase("false") )
                            {
                                long lToRemove = lEndOvertime % (iOvertimeRule*MILLIS4MINUTE);
                                lEndOvertime = lEndOvertime - lToRemove;
                                long lNewTimeTo = oTimeTo.getTime() - lToRemove;
                                oCorrectedTimeTo = new Time( lNewTimeTo );
                                oCorrectedTimeTo.setSeconds( 0 );
                            }
                        }
                        
                        if ( oCorrectedTimeTo.getTime() < oEndTime.getTime() )
                        {
                            //IF OUT BEFORE END TIME
                            lMissingTime += oEndTime.getTime() - oCorrectedTimeTo.getTime();
                        }

                        lIntervalOvertime = lLunchOvertime +  lEndOvertime;
                        iDuration = (long)( ( oCorrectedTimeTo.getTime() - oCorrectedTimeFrom.getTime() ) );

                        // This IF consider the break
                        if ( oAfternoonBreakStartTime != null )
                        {
                            if ( oTimeTo.getTime() >= oAfternoonBreakStartTime.getTime() + oMorningAndAfternoonBreakDuration.getTime() && oCorrectedTimeFrom.getTime() <= oAfternoonBreakStartTime.getTime() )
                            {
                                iDuration -= ( lMorningAndAfternoonBreakDurationTime );
                            }
                        }

                        lIntervalOvertime = lLunchOvertime + lEndOvertime;
                        lIntervalOvertime = lIntervalOvertime - ( (lIntervalOvertime) % (iOvertimeRule*MILLIS4MINUTE) );

                        lTotOvertime += lIntervalOvertime;
                        lTotOvertime = lTotOvertime - ( (lTotOvertime) % (iOvertimeRule*MILLIS4MINUTE) );
                    }
                    else
                    {
                        if ( m_oLogger != null ) m_oLogger.LogDebug( "fifth case..." );
                        if ( oCorrectedTimeFrom.getTime() < oStartTime.getTime() )
                        {
                            //IF IN BEFORE START TIME
                            lStartOvertime = oStartTime.getTime() - oCorrectedTimeFrom.getTime();
                            
                            if ( sSumOvertime.equalsIgnoreCase("false") )
                            {
                                lStartOvertime = lStartOvertime - ( (lStartOvertime) % (iOvertimeRule*MILLIS4MINUTE) );
                            }
                        }
                        else if ( oCorrectedTimeFrom.getTime() > oStartTime.getTime() )
                        {
                            //IF IN AFTER START TIME
                            lMissingTime = oCorrectedTimeFrom.getTime() - oStartTime.getTime();
                        }
                        
                        if ( oTimeTo.getTime() > oEndTime.getTime() )
                        {
                            //IF OUT AFTER END TIME
                            lEndOvertime = oTimeTo.getTime() - oEndTime.getTime();
                            
                            if ( sSumOvertime.equalsIgnoreCase("false") )
                            {
                                long lToRemove = lEndOvertime % (iOvertimeRule*MILLIS4MINUTE);
                                lEndOvertime = lEndOvertime - lToRemove;
                                long lNewTimeTo = oTimeTo.getTime() - lToRemove;
                                oCorrectedTimeTo = new Time( lNewTimeTo );
                                oCorrectedTimeTo.setSeconds( 0 );
                            }
                        }
                        
                        if ( oCorrectedTimeTo.getTime() < oEndTime.getTime() )
                        {
                            //IF OUT BEFORE END TIME
                            lMissingTime += oEndTime.getTime() - oCorrectedTimeTo.getTime();
                        }
                        
                        iDuration = (long)( ( oTimeTo.getTime() - oCorrectedTimeFrom.getTime() ) );

                        // This IF consider the break
                        if ( oMorningBreakStartTime != null )
                        {
                            iDuration -= ( lMorningAndAfternoonBreakDurationTime );
                        }

                        // This IF consider the break
                        if ( oAfternoonBreakStartTime != null )
                        {
                            if ( oTimeTo.getTime() >= oAfternoonBreakStartTime.getTime() + oMorningAndAfternoonBreakDuration.getTime() )
                            {
                                iDuration -= ( lMorningAndAfternoonBreakDurationTime );
                            }
                        }


                        lIntervalOvertime = lStartOvertime + lEndOvertime;
                        lIntervalOvertime = lIntervalOvertime - ( (lIntervalOvertime) % (iOvertimeRule*MILLIS4MINUTE) );

                        lTotOvertime += lIntervalOvertime;
                        lTotOvertime = lTotOvertime - ( (lTotOvertime) % (iOvertimeRule*MILLIS4MINUTE) );
                    }
                    
                    
                    if ( iDuration < 0 ) iDuration             = 0;
                    if ( lIntervalOvertime < 0 ) lIntervalOvertime    = 0;
                    if ( lTotOvertime < 0 ) lTotOvertime      = 0;
                    
                    // END calculus

                    sSqlQuery = m_oXMLSqlProperties.getProperty( "update_attendance" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setTime( 1, oTimeTo );
                    oPreparedStatement.setTime( 2, oCorrectedTimeTo );
                    oPreparedStatement.setLong( 3, iDuration );
                    oPreparedStatement.setLong( 4, lIntervalOvertime );
                    oPreparedStatement.setLong( 5, lMissingTime );
                    oPreparedStatement.setLong( 6, lEventId );
                    oPreparedStatement.execute();

                }

                if ( sWorkingTimeId == null )
                {
                    isOk      = false;
                }

            }
            catch (Exception p_oExc)
            {
                if ( m_oLogger != null)
                {
                    m_oLogger.LogThrown( "Error in saving Attendance", p_oExc );
                }
                else { p_oExc.printStackTrace(); }

                isOk = false;
            }
            finally
            {
                try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
                catch ( Exception e )
                {
                    if ( m_oLogger != null) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e  );
                    else e.printStackTrace();
                }

                try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
                catch ( Exception e )
                {
                    if ( m_oLogger != null) m_oLogger.LogThrown( "Error during oResultSet.close ", e  );
                    else e.printStackTrace();
                }

                try { m_oDatabaseManager.closeConnection( oConnection ); }
                catch ( Exception e )
                {
                    if ( m_oLogger != null) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e  );
                    else e.printStackTrace();
                }
            }
        }

        return isOk;
    }

	/**
	 * Restituisce il valore della regola letto dal database, oppure il defaultValue in caso la regola non sia presente
	 * */
	private String getRule( String sRuleName, String sDefaultValue ) {
    String sValue = sDefaultValue;
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null; 
    String sSqlQuery = null;
    Connection oConnection = null;
    
    if ( (oConnection = m_oDatabaseManager.getConnection() ) == null )
      return sValue;
       
    
    try
    {
      sSqlQuery = m_oXMLSqlProperties.getProperty("select_rule");
      oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
      oPreparedStatement.setString( 1, sRuleName );
      oResultSet = oPreparedStatement.executeQuery();
      
    
      while (oResultSet.next()) 
      {
        sValue = oResultSet.getString("value");
      }      
    }  
    catch(Exception e)
    {
      if (m_oLogger != null) m_oLogger.LogThrown( "Error: ", e );
      else e.printStackTrace();
    }
    finally
    {
      try
      {
        if (oPreparedStatement != null) oPreparedStatement.close();
        oPreparedStatement = null;
      }
      catch (Exception e)
      {
        if (m_oLogger != null) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
        else e.printStackTrace();
      }
      
      try
      {
        if (oResultSet != null) oResultSet.close();
        oResultSet = null;
      }
      catch (Exception e)
      {
        if (m_oLogger != null) m_oLogger.LogThrown("Error during oResultSet.close ", e);
        else e.printStackTrace();
      }
      
      try
      {
      	m_oDatabaseManager.closeConnection( oConnection );
      }
      catch (Exception e)
      {
        if (m_oLogger != null) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
        else e.printStackTrace();
      }
    }
    
    return sValue;
  }  
  
  private Time getCorrectedTimeIN( String sUserId, java.sql.Date oEventDate, Time oEventTime ) {
    if (m_oLogger != null) m_oLogger.LogInfo("Getting Corrected_time_from....");
    
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;
    Time oCorrectedEventTime = (Time)oEventTime.clone();
    Connection oConnection = null;
    
    if ( (oConnection = m_oDatabaseManager.getConnection() ) == null )
      return oCorrectedEventTime;
       
    
    try 
    {
      boolean isError = false;
      String sWorkingTimeId = null;
      Time oStartTime = null;
      Time oLunchBreakStartTime = null;
      Time oLunchBreakDuration = null;
      Time oLunchBreakEndTime = null;
      
      
      String sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_working_time");
      oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
      oPreparedStatement.setString(1, sUserId);
      oPreparedStatement.setDate(2, oEventDate);
      oPreparedStatement.setDate(3, oEventDate);
      oPreparedStatement.setDate(4, oEventDate);
      
      oResultSet = oPreparedStatement.executeQuery();
      
    
      while (oResultSet.next()) 
      {
        sWorkingTimeId = oResultSet.getString("id");
        oStartTime = oResultSet.getTime("start_time");
        
        oLunchBreakDuration = oResultSet.getTime("lunch_break_duration");
        oLunchBreakStartTime = oResultSet.getTime("lunch_break_start_time");
        
        if ( (oLunchBreakDuration != null) && (oLunchBreakStartTime != null) )
        {
          oLunchBreakEndTime = new Time( oLunchBreakStartTime.getTime() + (oLunchBreakDuration.getHours()*MILLIS4HOUR + oLunchBreakDuration.getMinutes()*MILLIS4MINUTE) ); 
        }
        
      }      
    
    
      if ( sWorkingTimeId ==  null )
        isError = true;
      
      if ( ! isError )
      {
        int iRounding = 0;  //intero che indica da quanti minuti in quanti si arrotondano i minuti della timbrata
        int iCorrectedMinutes = 0;
        int iDelayTolerance = 0;
        
        iRounding = Integer.parseInt( this.getRule( "rounding", "0"));
        iDelayTolerance = Integer.parseInt( this.getRule("delay_tolerance", "0"));
        String sOvertimeLunchBreak = this.getRule("overtime_lunch_break","false");
        String sOvertimeBeforeStart = this.getRule("overtime_before_start","false");
                
        if ( (oEventTime.getTime() - oStartTime.getTime()) < 0 ) //Anticipo
        {
          if ( sOvertimeBeforeStart.equalsIgnoreCase( "false" ) )
          {
            oCorrectedEventTime = (Time)oStartTime.clone();
          }
          
        }
        else
        {
          if ( oLunchBreakStartTime != null ) //pausa pranzo configurata
          {
            if ( (oEventTime.getTime() - oLunchBreakStartTime.getTime()) < 0 ) //Ritardo mattinata
            {
              if (m_oLogger != null) m_oLogger.LogInfo("MORNING DELAY" );
              oCorrectedEventTime = new Time( oEventTime.getTime() - iDelayTolerance*MILLIS4MINUTE);
              oCorrectedEventTime.setSeconds(0);
              
            }
            else
            {
              if ( ( (oEventTime.getTime() - oLunchBreakStartTime.getTime()) > 0) && 
                    (  (oEventTime.getTime() - oLunchBreakEndTime.getTime()) <= 0 ) ) //sono nella fascia del pranzo
              {
                if ( sOvertimeLunchBreak.equalsIgnoreCase( "false" ) )
                {
                  oCorrectedEventTime = oLunchBreakEndTime;
                }  
              }
              else
              if ( (oEventTime.getTime() - oLunchBreakEndTime.getTime()) > 0 )  //sono nel dopo - pranzo
              {
                if (m_oLogger != null) m_oLogger.LogInfo("AFTERNOON DELAY" );
                oCorrectedEventTime = new Time( oEventTime.getTime() - iDelayTolerance*MILLIS4MINUTE);
                oCorrectedEventTime.setSeconds(0);
                
              }
            }
          }
          else //lunch_break_start_time non settato
          {
          	if (m_oLogger != null) m_oLogger.LogInfo("MORNING DELAY" );
	          oCorrectedEventTime = new Time( oEventTime.getTime() - iDelayTolerance*MILLIS4MINUTE);
            oCorrectedEventTime.setSeconds(0);
          }
          
          
        }
        
        
        //Faccio il round per eccesso al valore configurato
        if ( iRounding != 0 )
        {
          GregorianCalendar oGregorianCalendar = new GregorianCalendar();
          oGregorianCalendar.setTime( new java.util.Date( oCorrectedEventTime.getTime() ) );
          if ( (oGregorianCalendar.get(Calendar.MINUTE) % iRounding) != 0)
            iCorrectedMinutes = (oGregorianCalendar.get(Calendar.MINUTE) + iRounding) - (oGregorianCalendar.get(Calendar.MINUTE) % iRounding);
          else iCorrectedMinutes = oGregorianCalendar.get(Calendar.MINUTE); 
          oCorrectedEventTime.setMinutes(iCorrectedMinutes);
          oCorrectedEventTime.setSeconds(0);
          if (m_oLogger != null) m_oLogger.LogInfo("CORRECTED EVENT_TIME == "+oCorrectedEventTime );
        }  
        
        
       }
       
    }
    
    catch(Exception e)
    {
      if (m_oLogger != null) m_oLogger.LogThrown("ERROR ", e);
      else e.printStackTrace();
    }
    finally
    {
      try
      {
        if (oPreparedStatement != null) oPreparedStatement.close();
        oPreparedStatement = null;
      }
      catch (Exception e)
      {
        if (m_oLogger != null) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
        else e.printStackTrace();
      }
      
      try
      {
        if (oResultSet != null) oResultSet.close();
        oResultSet = null;
      }
      catch (Exception e)
      {
        if (m_oLogger != null) m_oLogger.LogThrown("Error during oResultSet.close ", e);
        else e.printStackTrace();
      }
      
      try
      {
        m_oDatabaseManager.closeConnection( oConnection );
      }
      catch (Exception e)
      {
        if (m_oLogger != null) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
        else e.printStackTrace();
      }
    }  //finally
    return oCorrectedEventTime;
  }

    private List getJobTimes( Element oRowElement )
	{
		ArrayList		oRowlist = new ArrayList();
		String			sSqlQuery = "";
		PreparedStatement	oPreparedStatement = null;
		ResultSet		oResultSet = null;
		ResultSet		oResultSet3 = null;
		Connection			oConnection = null;

		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				String sJobId = oRowElement.getText();
				int iStatus = 0;
                                boolean isCustomerOrder = false;

				sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_2");	

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sJobId );
				oResultSet = oPreparedStatement.executeQuery();		
				if (oResultSet.next())
				{
					iStatus = oResultSet.getInt("state");								
				}
                                else {
                                    // not a job: look it up as a customer order
                                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_by_code");

                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setString( 1, sJobId );
                                    ResultSet oResultSet1 = oPreparedStatement.executeQuery();		
                                    if (oResultSet1.next())
                                            {
                                                isCustomerOrder = true;
                                                iStatus = oResultSet1.getInt("state");								
                                            }
                                }

				// ***************************************
				// get all time_categories
				// ***************************************
		
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_categories_all");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oResultSet = oPreparedStatement.executeQuery();		

		
				while (oResultSet.next())
				{
					String sTimeId = oResultSet.getString("time_category_id");
					ResultSet oResultSet1 = null;
					long			lStart				= 0;
					long			lEnd				= 0;
					int				iClosed				= 0;
					long			lTime				= 0;
					int				iOpen				= 0;
					int				iPhasesCounter = 0;
					int				iPhasesClosedCounter = 0;

					try
					{

						// ***************************************
						// get all typology_phase by category
						// ***************************************
			
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_phasetypology_by_category_and_fpc2");
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString(1,sTimeId);
						oPreparedStatement.setString(2,sTimeId);
						oPreparedStatement.setString(3,sJobId);
						oResultSet1 = oPreparedStatement.executeQuery();		

						while (oResultSet1.next())
						{
							iPhasesCounter++;

							String sPhaseTypologyId = oResultSet1.getString("id");
							ResultSet oResultSet2=null;
							try
							{

								// ***************************************
								// get typology_phase events
								// ***************************************
					
								sSqlQuery = ( isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_job_phase_typology_events_co") : m_oXMLSqlProperties.getProperty("select_job_phase_typology_events") ) ;
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1, sPhaseTypologyId );
								oPreparedStatement.setString( 2, sJobId );
								oPreparedStatement.setString( 3, sPhaseTypologyId );
								oPreparedStatement.setString( 4, sJobId );
								oResultSet2 = oPreparedStatement.executeQuery();		
								if (oResultSet2.next())
								{
									long lPhaseTypologyStart = oResultSet2.getLong("start");
									long lPhaseTypologyEnd = oResultSet2.getLong("end");
									long lPhaseTypologyDuration = oResultSet2.getLong("duration");
									iOpen += oResultSet2.getInt("open");

									if ( ( lStart == 0 ) || ( ( lPhaseTypologyStart != 0 ) && ( lPhaseTypologyStart < lStart ) ) )
										lStart = lPhaseTypologyStart;
									if ( ( lEnd == 0 ) || ( lPhaseTypologyEnd > lEnd ) )
										lEnd = lPhaseTypologyEnd;
									lTime += lPhaseTypologyDuration;
								}			
							}
							catch (Exception e)
							{
								if ( m_oLogger != null )
									m_oLogger.LogThrown( "Error: ", e);
								else
									e.printStackTrace();
							}
							finally
							{
								try
								{
									if ( oResultSet2 != null )
										oResultSet2.close();
									oResultSet2 = null;
								}
								catch ( Exception e )
								{
									if ( m_oLogger != null )
										m_oLogger.LogThrown( "Error during " + "oResultSet2.close ", e );
									else
										e.printStackTrace();
								}
							}

							if ( iOpen == 0 )
							{
								String sOperationsNumberId = oResultSet1.getString("operations_number_id");
								String sPhaseIdForClosing = oResultSet1.getString("phase_id");
								int iCloseWhenStart = oResultSet1.getInt("close_when_start");
								int iPhaseTypologyExtimatedOperations = 0;
								int iPhaseTypologyOperations = 0;

								//get estimated phase typology operations (cassette ...)
								iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo( sJobId,
																												sPhaseTypologyId,
																												sOperationsNumberId,
																												true );
																												
								iPhaseTypologyOperations = getJobPhaseTypologyOperationsDone( sJobId,
																										sPhaseTypologyId,
																										sOperationsNumberId );
								if ( ( iPhaseTypologyExtimatedOperations != 0 ) && ( iPhaseTypologyExtimatedOperations <= iPhaseTypologyOperations ) )
									iPhasesClosedCounter++;

								if ( ( sPhaseIdForClosing != null ) && ( !sPhaseIdForClosing.equals("") ) )
								{
									sSqlQuery = m_oXMLSqlProperties.getProperty("get_tipologia_fase_data");
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, sPhaseIdForClosing );
									ResultSet oPhase = oPreparedStatement.executeQuery();
									while ( oPhase.next() )
									{
										String sOperationsNumberId2 = oPhase.getString("operations_number_id");
										if ( iCloseWhenStart == 2)
										{
											if ( getJobPhaseTypologyOperationsDone(sJobId,
																										sPhaseIdForClosing,
																										sOperationsNumberId2 ) > 0 )
												iPhasesClosedCounter++;
										}
										else
										{
											if ( ( getJobPhaseTypologyOperationsTodo( sJobId,
																												 sPhaseIdForClosing,
																												 sOperationsNumberId2,
																												 true ) != 0 ) &&
												( getJobPhaseTypologyOperationsTodo( sJobId,
																													sPhaseIdForClosing,
																													sOperationsNumberId2,
																													true ) <= getJobPhaseTypologyOperationsDone( sJobId,
																																			sPhaseIdForClosing,
																																			sOperationsNumberId2 ) ) )
												iPhasesClosedCounter++;
										}
									}
								}

							}
						}
					}
					catch (Exception e)
					{
						if ( m_oLogger != null )
							m_oLogger.LogThrown( "Error: ", e);
						else
							e.printStackTrace();
					}
					finally
					{
						try
						{
							if ( oResultSet1 != null )
								oResultSet1.close();
							oResultSet1 = null;
						}
						catch ( Exception e )
						{
							if ( m_oLogger != null )
								m_oLogger.LogThrown( "Error during " + "oResultSet1.close ", e );
							else
								e.printStackTrace();
						}
					}

					if ( ( iOpen == 0 ) && ( iPhasesCounter == iPhasesClosedCounter ) && ( iPhasesCounter != 0 ) )
						iClosed = 1;

					if ( lTime != 0 )
					{
						Element oTimeCategoryElement = new Element("row1");

						Element oJobName = new Element( "commessa" );
						oJobName.setText( sJobId );
						
						String sStatus = "";
						if ( ( iStatus == 3 ) || ( iStatus == 4 ) )
							sStatus = "closed";
						else
							sStatus = "open";
						oJobName.setAttribute( "status", sStatus );
						oTimeCategoryElement.addContent( oJobName );

						Element oPhase = new Element( "fase" );
						oPhase.setText( sTimeId );
						oTimeCategoryElement.addContent( oPhase );

						Element oStart = new Element( "inizio" );
						oStart.setText( lStart != 0 ? m_oExtendDateFormat.format( new java.sql.Date( lStart ) ) : "" );
						oTimeCategoryElement.addContent( oStart );

						Element oEnd = new Element( "fine" );
						oEnd.setText( lEnd != 0 ? m_oExtendDateFormat.format( new java.sql.Date( lEnd ) ) : "" );
						oTimeCategoryElement.addContent( oEnd );

						Element oState = new Element( "stato_fase" );
						oState.setText( String.valueOf( iClosed ) );
						oTimeCategoryElement.addContent( oState );
						
						Element oTime = new Element( "tempo" );
						oTime.setText( String.valueOf( lTime ) );
						oTimeCategoryElement.addContent( oTime );

						oRowlist.add( oTimeCategoryElement );
					}

				}
			}
			catch (Exception e)
			{
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in getJobTimes ", e );
				else
					e.printStackTrace();
				oRowlist = null;
			}
			finally
			{
				try
				{
					if ( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch ( Exception e )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during " + "oPreparedStatement.close ", e );
					else
						e.printStackTrace();
				}
				try
				{
					if ( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				}
				catch ( Exception e )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during " + "oResultSet.close ", e );
					else
						e.printStackTrace();
				}
				try
				{
					if ( oResultSet3 != null )
						oResultSet3.close();
					oResultSet3 = null;
				}
				catch ( Exception e )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during " + "oResultSet2.close ", e );
					else
						e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch ( Exception e )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during " + "m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else
						e.printStackTrace();
				}
			}
		}
		return oRowlist;
	}

    private List getJobTimesPerPhase( Element oRowElement )
    {
        ArrayList oRowlist = new ArrayList();
        
        Element oTimeCategoryElement = null;
        String sJobId = null;
        String sPhaseTypologyId = null;
        String sOperationsNumberId = null;
        String sTimeCategoryID = null;
        int iPhaseTypologyOperations = 0;

        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        ResultSet oResultSet2 = null;
        ResultSet oResultSet3 = null;

        long lStart = 0;
        long lEnd = 0;
        long lTime = 0;
        
        int iPhasesCounter = 0;
        int iPhasesClosedCounter = 0;
        boolean isCustomerOrder = false;
        Element oJobName = null;
        Element oStart = null;
        Element oEnd = null;
        Element oState = null;
        Element oTime = null;
        Connection oConnection = m_oDatabaseManager.getConnection();
        
        if( oConnection == null )
            return oRowlist;

        try
        {
            sJobId = oRowElement.getText();

            if( m_oLogger != null )
                m_oLogger.LogDebug( "COMMESSA " + sJobId + ": tempi commessa...");

            sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_2" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sJobId );
            oResultSet = oPreparedStatement.executeQuery();
            if( !oResultSet.next() ) {
                // la commessa non esiste => verifico se è un ordine cliente
                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_customer_order_by_code" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sJobId );
                ResultSet oResultSet1 = oPreparedStatement.executeQuery();
                if( oResultSet1.next() ) {
                    // è un ordine
                    isCustomerOrder = true;
                }
            }

            // tutte le categorie di tempo
            sSqlQuery = m_oXMLSqlProperties.getProperty( "get_time_categories_all" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oResultSet = oPreparedStatement.executeQuery();

            while( oResultSet.next() ) {
                    sTimeCategoryID = oResultSet.getString( "time_category_id" );

                lStart = 0;
                lEnd = 0;
                boolean closed = false;
                lTime = 0;
                
                iPhasesCounter = 0;
                iPhasesClosedCounter = 0;
                ResultSet oResultSet1 = null;
                

                try {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_phasetypology_by_category_and_fpc2" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sTimeCategoryID );
                    oPreparedStatement.setString( 2, sTimeCategoryID );
                    oPreparedStatement.setString( 3, sJobId );
                    oResultSet1 = oPreparedStatement.executeQuery();
                    while( oResultSet1.next() ) {
                        iPhasesCounter++;

                        sPhaseTypologyId = oResultSet1.getString( "id" );

                        // inizio, fine e durata della tipologia di fase
                        try {
                            sSqlQuery = ( isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_phase_typology_events_co" ) : m_oXMLSqlProperties.getProperty( "select_job_phase_typology_events" ) );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sPhaseTypologyId );
                            oPreparedStatement.setString( 2, sJobId );
                            oPreparedStatement.setString( 3, sPhaseTypologyId );
                            oPreparedStatement.setString( 4, sJobId );
                            oResultSet2 = null;
                            oResultSet2 = oPreparedStatement.executeQuery();
                            if( oResultSet2.next() ) { 
                                long lPhaseTypologyStart = oResultSet2.getLong( "start" );
                                long lPhaseTypologyEnd = oResultSet2.getLong( "end" );
                                long lPhaseTypologyDuration = oResultSet2.getLong( "duration" );

                                if( lStart == 0 || ( lPhaseTypologyStart != 0 && lPhaseTypologyStart < lStart ) ) lStart = lPhaseTypologyStart;
                                if( lEnd == 0 || lPhaseTypologyEnd > lEnd ) lEnd = lPhaseTypologyEnd;

                                lTime += lPhaseTypologyDuration;

                            }
                        }
                        catch( Exception eE ) {
                            if( m_oLogger != null )
                                m_oLogger.LogThrown( "Error: ", eE );
                            else
                                eE.printStackTrace();
                        }
                        finally { 
                            try {
                                if( oResultSet2 != null ) {
                                    oResultSet2.close();
                                    oResultSet2 = null;
                                }
                            }
                            catch( Exception eE ) { 
                                if( m_oLogger != null )
                                    m_oLogger.LogThrown( "Error during oResultSet2.close ", eE );
                                else 
                                    eE.printStackTrace();
                            }
                        }

                        sOperationsNumberId = oResultSet1.getString( "operations_number_id" );

                        //conteggio fasi concluse
                        String sPhaseIdForClosing = oResultSet1.getString( "phase_id" );
                        int iCloseWhenStart = oResultSet1.getInt( "close_when_start" );
                        int iPhaseTypologyExtimatedOperations = 0;
                        
                        iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo( sJobId, sPhaseTypologyId, sOperationsNumberId, true );

                        iPhaseTypologyOperations = getJobPhaseTypologyOperationsDone( sJobId, sPhaseTypologyId, sOperationsNumberId );

                        if( iPhaseTypologyExtimatedOperations != 0 && iPhaseTypologyExtimatedOperations <= iPhaseTypologyOperations )
                            iPhasesClosedCounter++;
                        
                        if( sPhaseIdForClosing != null && !sPhaseIdForClosing.equals( "" ) ) {							
                            // verifico anche la fase associata
                            sSqlQuery = m_oXMLSqlProperties.getProperty( "get_tipologia_fase_data" );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sPhaseIdForClosing );

                            ResultSet oPhase = oPreparedStatement.executeQuery();
                            while( oPhase.next() ) {								
                                String sOperationsNumberId2 = oPhase.getString( "operations_number_id" );

                                if( iCloseWhenStart == 2 ) {
                                    if( getJobPhaseTypologyOperationsDone( sJobId, sPhaseIdForClosing, sOperationsNumberId2 ) > 0 )
                                        iPhasesClosedCounter++;
                                }
                                else {
                                    if( getJobPhaseTypologyOperationsTodo( sJobId, sPhaseIdForClosing, sOperationsNumberId2, true ) != 0 && getJobPhaseTypologyOperationsTodo( sJobId, sPhaseIdForClosing, sOperationsNumberId2, true ) <= getJobPhaseTypologyOperationsDone( sJobId, sPhaseIdForClosing, sOperationsNumberId2 ) )
                                        iPhasesClosedCounter++;								
                                }
                            }
                        }
                    }
                }
                catch( Exception eE ) {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error: ", eE );
                    else 
                        eE.printStackTrace();
                }
                finally {
                    try {
                        if( oResultSet1 != null ) {
                            oResultSet1.close();
                            oResultSet1 = null;
                        }
                    }
                    catch( Exception eE ) { 
                        if( m_oLogger != null )
                            m_oLogger.LogThrown( "Error during oResultSet1.close ", eE );
                        else 
                            eE.printStackTrace();
                    }
                }

                if( iPhasesCounter == iPhasesClosedCounter && iPhasesCounter != 0 )
                    closed = true;

                oTimeCategoryElement = new Element( "row1" );
                    
                // job
                oJobName = new Element( "commessa" );
                oJobName.setText( sJobId );
                oTimeCategoryElement.addContent( oJobName );
                // phase
                Element oPhase = new Element( "fase" );
                oPhase.setText( sTimeCategoryID );
                oTimeCategoryElement.addContent( oPhase );
                //start
                oStart = new Element( "inizio" );
                oStart.setText( ( lStart != 0 ? m_oExtendDateFormat.format( new Date( lStart ) ) : "" ) );
                oTimeCategoryElement.addContent( oStart );
                //end
                oEnd = new Element( "fine" );
                oEnd.setText( ( lEnd != 0 ? m_oExtendDateFormat.format( new Date( lEnd ) ) : "" ) );
                oTimeCategoryElement.addContent( oEnd );
                //state
                oState = new Element( "stato_fase" );
                oState.setText( String.valueOf( closed ? 1 : 0 ) );
                oTimeCategoryElement.addContent( oState );
                //time
                oTime = new Element( "tempo" );
                oTime.setText( String.valueOf( lTime ) );
                oTimeCategoryElement.addContent( oTime );

                oRowlist.add( oTimeCategoryElement );
            }
                
            return oRowlist;
        }
        catch( Exception eE ) {
            if( m_oLogger != null )
                m_oLogger.LogThrown( "ERROR in getJobTimes ", eE );
            else 
                eE.printStackTrace();
                
            return null;
        }
        finally {
            try {
                if( oPreparedStatement != null ) {
                    oPreparedStatement.close();
                    oPreparedStatement = null;
                }
            }
            catch( Exception eE ) { 
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during oPreparedStatement.close ", eE );
                else 
                    eE.printStackTrace();
            }
                
            try {
                if( oResultSet != null ) {
                    oResultSet.close();
                    oResultSet = null;
                }
            }
            catch( Exception eE ) { 
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during oResultSet.close ", eE );
                else 
                    eE.printStackTrace();
            }
                
            try {
                if( oResultSet3 != null ) {
                    oResultSet3.close();
                    oResultSet3 = null;
                }
            }
            catch( Exception eE ) { 
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during oResultSet2.close ", eE );
                else 
                    eE.printStackTrace();
            }

            try { m_oDatabaseManager.closeConnection( oConnection ); }
            catch( Exception eE ) { 
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", eE );
                else 
                    eE.printStackTrace();
            }
        }
    }

    // Builds the job element, with its phases and work sessions, from the database for one job id.
    private java.util.List getJobSessionTimes(Element oRowElement ) {
    	String sJobId;
        String sBarcodes;
        String sJobTimeCategoryId;
        String sPhaseId;
        java.util.List oRowlist = new java.util.ArrayList();
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        ResultSet oResultSet3 = null;
        String sSqlQuery = "";

        Element oJobPhaseElement;
        Element oJobSessionElement;
        Element oJobElement;
        Element oElement;
        Element oSessionsElement;
        String sUserId;
        Element oNcElement;
        int iStatus = 0;
        String sStatus = "";

        if( (oConnection = m_oDatabaseManager.getConnection()) != null ) {
            try {
                sJobId = oRowElement.getText();

                sBarcodes = "";
                // Get Job Barcodes
                sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_2");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oPreparedStatement.setString(1,sJobId);
                oResultSet = oPreparedStatement.executeQuery();
                if(oResultSet.next()) {
                    sBarcodes = oResultSet.getString("barcode");
                    iStatus = oResultSet.getInt("state");
                }
                else {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_by_code");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1,sJobId);
                    ResultSet oOrderResultSet = oPreparedStatement.executeQuery();
                    if(oOrderResultSet.next()) {
                        sBarcodes = oOrderResultSet.getString("barcode");
                        iStatus = oOrderResultSet.getInt("state");
                    }
                }
                if(!sBarcodes.equals("") ){
                    if(sBarcodes.length() > 6 && m_oNOS2Configuration.getJobImportProtocolName().equalsIgnoreCase("fpp2nrl") )
                        sBarcodes = sBarcodes.substring( 0, 6) + "%";
                    else
                        sBarcodes += "%";

                    oJobElement = new Element("job");
                    oJobElement.setAttribute("id", sJobId);

                    sStatus = "";
                    if((iStatus ==3)|| (iStatus == 4))
                        sStatus = "closed";
                    else
                        sStatus = "open";

                    oJobElement.setAttribute("status", sStatus);

                    // Get List of Categories
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_categories_all");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                    oResultSet = oPreparedStatement.executeQuery();
                    while(oResultSet.next()) {
                        sJobTimeCategoryId = oResultSet.getString("time_category_id");

                        oJobPhaseElement = new Element("phase");
                        oJobPhaseElement.setAttribute("id", sJobTimeCategoryId);

                        oSessionsElement = new Element("sessions");

                        ResultSet oResultSet1 = null;
                        try {
                            sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_phase_activity_times");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sBarcodes);
                            oPreparedStatement.setString(2, sJobTimeCategoryId);

                            oResultSet1 = oPreparedStatement.executeQuery();

                            while(oResultSet1.next()) {
                                long lOpeningTimestamp, lClosingTimestamp, lUpdateTime;
                                long lTime;
                                long lId;

                                lId = oResultSet1.getLong("id");

                                lOpeningTimestamp = oResultSet1.getLong("opening_timestamp");
                                lClosingTimestamp = oResultSet1.getLong("closing_timestamp");
                                lTime = lClosingTimestamp - lOpeningTimestamp;

                                sUserId = oResultSet1.getString("user_id");
                                sPhaseId = oResultSet1.getString("phase_id");
                                int iInProgress = oResultSet1.getInt("in_progress");
                                lUpdateTime = oResultSet1.getLong("update_time");
                                int iOperations = 0;
                                String sClosingType = "suspended";
                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_operations_per_session");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setLong(1, lOpeningTimestamp);
                                oPreparedStatement.setLong(2, lClosingTimestamp);
                                oPreparedStatement.setString(3, sUserId);
                                oPreparedStatement.setString(4, sPhaseId);
                                oPreparedStatement.setString(5, sJobId);
                                ResultSet oResultSet2 = oPreparedStatement.executeQuery();
                                if (oResultSet2.next()) {
                                    iOperations = oResultSet2.getInt("operations");
                                }
                                if (iOperations > 0) {
                                    sClosingType = "closed";
                                }
                                if (iInProgress == 1) {
                                    sClosingType = "in progress";
                                }
                                oResultSet2.close();
                                oPreparedStatement.close();
                                
                                oJobSessionElement = new Element("session");
                                oJobSessionElement.setAttribute("id", String.valueOf(lId));
                                oJobSessionElement.setAttribute("deleted", "0");
                                oJobSessionElement.setAttribute("update_time", String.valueOf(lUpdateTime));

                                oElement = new Element("user_id");
                                oElement.setText(sUserId);
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("start");
                                oElement.setText(lOpeningTimestamp != 0 ? m_oExtendDateFormat.format(new java.sql.Date(lOpeningTimestamp )) : "");
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("end");
                                oElement.setText(lClosingTimestamp != 0 ? m_oExtendDateFormat.format(new java.sql.Date(lClosingTimestamp )) : "");
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("time");
                                oElement.setText(String.valueOf(lTime));
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("closing_type");
                                oElement.setText( sClosingType);
                                oJobSessionElement.addContent(oElement);

                                // Get non-conformities of the session
                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_nc_per_session");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setLong(1, lOpeningTimestamp);
                                oPreparedStatement.setLong(2, lClosingTimestamp);
                                oPreparedStatement.setString(3, sUserId);
                                oPreparedStatement.setString(4, sPhaseId);
                                oPreparedStatement.setString(5, sJobId);

                                oResultSet2 = oPreparedStatement.executeQuery();
                                while (oResultSet2.next()) {
                                    long lNcEventId = oResultSet2.getLong("non_conformity_event_id");
                                    long lTimestamp = oResultSet2.getLong("timestamp");
                                    String sNcDescription = oResultSet2.getString("nc_description");
                                    String sSolutionDescription = oResultSet2.getString("solution_description");
                                    String sNcCustomDescription = oResultSet2.getString("notes");

                                    oNcElement = new Element("nc");
                                    oNcElement.setAttribute("id", String.valueOf(lNcEventId));

                                    oElement = new Element("date");
                                    oElement.setText(lTimestamp != 0 ?
                                        m_oExtendDateFormat.format( new java.sql.Date( lTimestamp )) : "");
                                    oNcElement.addContent(oElement);

                                    oElement = new Element("description");
                                    if(sNcCustomDescription == null)
                                        sNcCustomDescription = "";
                                    sNcDescription = sNcDescription.equals("") ? sNcCustomDescription : sNcDescription +" - "+ sNcCustomDescription;
                                    oElement.setText(sNcDescription);
                                    oNcElement.addContent(oElement);

                                    oElement = new Element("solution");
                                    oElement.setText(sSolutionDescription);
                                    oNcElement.addContent(oElement);

                                    oJobSessionElement.addContent(oNcElement);
                                }
                                oResultSet2.close();
                                oPreparedStatement.close();
                                oSessionsElement.addContent(oJobSessionElement);
                                oJobSessionElement = null;
                            }
                            sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_phase_activity_times2");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sJobId);
                            oPreparedStatement.setString(2, sJobTimeCategoryId);

                            oResultSet1 = oPreparedStatement.executeQuery();
                            while(oResultSet1.next()) {
                                long lOpeningTimestamp, lClosingTimestamp, lUpdateTime;
                                long lTime;
                                long lId;

                                lId = oResultSet1.getLong("id");
                                lOpeningTimestamp = oResultSet1.getLong("opening_timestamp");
                                lClosingTimestamp = oResultSet1.getLong("closing_timestamp");
                                lTime = oResultSet1.getLong("time");

                                sUserId = oResultSet1.getString("user_id");
                                sPhaseId = oResultSet1.getString("phase_id");
                                int iInProgress = oResultSet1.getInt("in_progress");
                                lUpdateTime = oResultSet1.getLong("update_time");
                                int iOperations = 0;
                                String sClosingType = "suspended";

                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_operations_per_session");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setLong(1, lOpeningTimestamp);
                                oPreparedStatement.setLong(2, lClosingTimestamp);
                                oPreparedStatement.setString(3, sUserId);
                                oPreparedStatement.setString(4, sPhaseId);
                                oPreparedStatement.setString(5, sJobId);
                                ResultSet oResultSet2 = oPreparedStatement.executeQuery();
                                if (oResultSet2.next()) {
                                    iOperations = oResultSet2.getInt("operations");
                                }
                                if (iOperations > 0) {
                                    sClosingType = "closed";
                                }
                                if (iInProgress == 1) {
                                    sClosingType = "in progress";
                                }
                                oResultSet2.close();
                                oPreparedStatement.close();

                                oJobSessionElement = new Element("session");
                                oJobSessionElement.setAttribute("id", String.valueOf(lId));
                                oJobSessionElement.setAttribute("deleted", "0");
                                oJobSessionElement.setAttribute("update_time", String.valueOf(lUpdateTime));

                                oElement = new Element("user_id");
                                oElement.setText(sUserId);
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("start");
                                oElement.setText(lOpeningTimestamp != 0 ? m_oExtendDateFormat.format(new java.sql.Date(lOpeningTimestamp)) : "");
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("end");
                                oElement.setText(lClosingTimestamp != 0 ? m_oExtendDateFormat.format(new java.sql.Date(lClosingTimestamp)) : "");
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("time");
                                oElement.setText(String.valueOf(lTime));
                                oJobSessionElement.addContent(oElement);

                                oElement = new Element("closing_type");
                                oElement.setText(sClosingType);
                                oJobSessionElement.addContent(oElement);

                                oSessionsElement.addContent(oJobSessionElement);
                                oJobSessionElement = null;
                            }
                            // Deleted sessions
                            sSqlQuery = m_oXMLSqlProperties.getProperty("get_deleted_events");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setString(1, sJobId);
                            oPreparedStatement.setString(2, sJobTimeCategoryId);
                            oPreparedStatement.setString(3, sJobId);
                            oPreparedStatement.setString(4, sJobTimeCategoryId);
                            oResultSet1 = oPreparedStatement.executeQuery();
                            while(oResultSet1.next()) {
                                long lId = oResultSet1.getLong("id");
                                oJobSessionElement = new Element("session");
                                oJobSessionElement.setAttribute("id", String.valueOf(lId));
                                oJobSessionElement.setAttribute("deleted", "1");
                                oSessionsElement.addContent(oJobSessionElement );
                                oJobSessionElement = null;
                            }
                            oJobPhaseElement.addContent(oSessionsElement);
                        }
                        catch(Exception e ) {
                            if(m_oLogger != null )
                                m_oLogger.LogThrown("Error: ", e);
                            else
                                e.printStackTrace();
                        }
                        finally {
                            if(oResultSet1 != null) {
                                try {
                                    oResultSet1.close();
                                    oResultSet1 = null;
                                }
                                catch(Exception e ) {
                                    if( m_oLogger != null )
                                        m_oLogger.LogThrown("Error during oResultSet1.close ", e );
                                    else
                                        e.printStackTrace();
                                }
                            }
                        }

                        oJobElement.addContent(oJobPhaseElement);
                    }
                    oRowlist.add(oJobElement);
                }
            }
            catch(Exception e ) {
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown("ERROR in getJobTimes ", e);
                }
                else
                    e.printStackTrace();

                return null;
            }
            finally {
                try {
                    if(oPreparedStatement != null) {
                        oPreparedStatement.close();
                        oPreparedStatement = null;
                    }
                }
                catch(Exception e ) {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e );
                    else
                        e.printStackTrace();
                }
                try {
                    if(oResultSet != null) {
                        oResultSet.close();
                        oResultSet = null;
                    }
                }
                catch(Exception e ) {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown("Error during oResultSet.close ", e );
                    else
                        e.printStackTrace();
                }
                try {
                    if(oResultSet3 != null) {
                        oResultSet3.close();
                        oResultSet3 = null;
                    }
                }
                catch(Exception e ) {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown("Error during oResultSet2.close ", e );
                    else
                        e.printStackTrace();
                }
                try {
                    m_oDatabaseManager.closeConnection(oConnection );
                }
                catch(Exception e ) {
                    if(m_oLogger != null )
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else
                        e.printStackTrace();
                }
            }
        }

        return oRowlist;
    }

	/**
	 * Builds, for the job whose id is the element's text, one row per time category
	 * with the operator, label and duration rows read from the DB.
	 */
	private List getJobItemsTimes(Element oRowElement) {
		String sSqlQuery = "";

		ArrayList oRowlist = new ArrayList();
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		ResultSet oResultSet1 = null;
		ResultSet oResultSet2 = null;
		ResultSet oResultSet3 = null;

		oConnection = m_oDatabaseManager.getConnection();
		if (oConnection == null) {
			return oRowlist;
		}

		try {
			String sJobId = oRowElement.getText();

			if (m_oLogger != null) {
				m_oLogger.LogDebug("COMMESSA " + sJobId +
						": tempi commessa per item...");
			}

			// flag per ordini cliente
			boolean bCustomerOrderCode = false;
			sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_2");
			oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
			oPreparedStatement.setString(1, sJobId);
			oResultSet = oPreparedStatement.executeQuery();
			if (!oResultSet.next()) {
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_by_code");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sJobId);
				oResultSet2 = oPreparedStatement.executeQuery();
				if (oResultSet2.next()) {
					bCustomerOrderCode = true;
				}
			}

			sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_categories");
			oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
			oResultSet = oPreparedStatement.executeQuery();

			while (oResultSet.next()) {
				String sTimeId = oResultSet.getString("id");
				Element oTimeCategoryElement = null;

				oTimeCategoryElement = new Element("row1");

				Element oJobName = new Element("commessa");
				oJobName.setText(sJobId);
				oTimeCategoryElement.addContent(oJobName);

				Element oPhase = new Element("fase");
				oPhase.setText(sTimeId);
				oTimeCategoryElement.addContent(oPhase);

				// an empty job id gets a single row with empty values
				if (sJobId.equals("")) {
					Element oRow2 = new Element("row2");

					Element oUser = new Element("operatore");
					oUser.setText("");
					oRow2.addContent(oUser);

					Element oLabel = new Element("label");
					oLabel.setText("");
					oRow2.addContent(oLabel);

					Element oTime = new Element("time");
					oTime.setText("");
					oRow2.addContent(oTime);

					oTimeCategoryElement.addContent(oRow2);
					oRowlist.add(oTimeCategoryElement);

				} else {
					try {

						sSqlQuery = m_oXMLSqlProperties.getProperty("select_co_events_time_per_item");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sTimeId);
						oPreparedStatement.setString(2, sJobId);
						oResultSet1 = oPreparedStatement.executeQuery();

						while (oResultSet1.next()) {
							String sRowOperator = oResultSet1.getString("operator");
							String sRowLabel = oResultSet1.getString("label");
							long lRowTime = oResultSet1.getLong("duration");

							Element oRow2 = new Element("row2");

							Element oUser = new Element("operatore");
							oUser.setText(sRowOperator);
							oRow2.addContent(oUser);

							Element oLabel = new Element("label");
							oLabel.setText(sRowLabel);
							oRow2.addContent(oLabel);

							Element oTime = new Element("time");
							oTime.setText(String.valueOf(lRowTime));
							oRow2.addContent(oTime);

							oTimeCategoryElement.addContent(oRow2);
						}// while

						if (!oTimeCategoryElement.getChildren("row2").isEmpty()) {
							oRowlist.add(oTimeCategoryElement);
						}

					} catch (Exception e) {
						if (m_oLogger != null)
							m_oLogger.LogThrown("Error: ", e);
						else
							e.printStackTrace();

					} finally {
						try {
							if (oResultSet1 != null) {
								oResultSet1.close();
							}
							oResultSet1 = null;
						} catch (Exception e) {
							if (m_oLogger != null)
								m_oLogger.LogThrown("Error during oResultSet1.close ", e);
							else
								e.printStackTrace();
						}
					}
				} // else

			}// while categorie di tempo

		} catch (Exception e) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("ERROR in getJobItemTimes ", e);
			else
				e.printStackTrace();
			return null;

		} finally {

			try {
				if (oPreparedStatement != null) {
					oPreparedStatement.close();
				}
				oPreparedStatement = null;
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
				else
					e.printStackTrace();
			}

			try {
				if (oResultSet != null) {
					oResultSet.close();
				}
				oResultSet = null;
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error during oResultSet.close ", e);
				else
					e.printStackTrace();
			}

			try {
				if (oResultSet3 != null) {
					oResultSet3.close();
				}
				oResultSet3 = null;
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error during oResultSet2.close ", e);
				else
					e.printStackTrace();
			}

			try {
				m_oDatabaseManager.closeConnection(oConnection);
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
				else
					e.printStackTrace();
			}
		}

		return oRowlist;
	}

    private List getPhaseAdvancement( Element oRowElement, String sQueryName )
    {
        List oRowlist = new ArrayList();
        Connection oConnection = null;
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
                
        if( (oConnection = m_oDatabaseManager.getConnection()) != null )
        {
            try
            {        
                String sJobId; 
                boolean isCustomerOrder;
                                 
                if( sQueryName.equalsIgnoreCase("commessa_fasi_list") )
                {
                    isCustomerOrder = false;
                }
                else
                {
                    isCustomerOrder = true;
                }
                                
               sJobId = oRowElement.getText();
                
                if(m_oLogger != null)
                {
                    m_oLogger.LogDebug( ( isCustomerOrder ? "ORDINE CLIENTE " : "COMMESSA " ) + sJobId + ": avanzamento fasi...");
                }

                sSqlQuery = m_oXMLSqlProperties.getProperty( !isCustomerOrder ? "select_job_3" : "select_customer_order_3" );
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                oPreparedStatement.setString( 1, sJobId );

                oResultSet = oPreparedStatement.executeQuery();
                Element oJobElement = (Element) setRowFields( oResultSet, "JOB", "", null ).get( 0 );
                boolean isWebCreated = Integer.parseInt( oJobElement.getAttributeValue( "WEB_CREATED" ) ) == 1 ? true : false;
                String sBarcodes = oJobElement.getAttributeValue( "BARCODE" );
                if( sBarcodes == null )
                {
                    sBarcodes = "";
                }
                
                List oJobList = new ArrayList();
                boolean isCustomerOrderComplete = false;
                                
                if( isCustomerOrder )
                {
                    int iNumTotStructures = Integer.valueOf( oJobElement.getAttributeValue( "NUM_STRUCTURES" ) );
                    int iNumStructuresInJob = Integer.valueOf( oJobElement.getAttributeValue( "NUM_STRUCTURES_IN_JOB" ) );                    
                    if( iNumTotStructures == iNumStructuresInJob )
                    {
                        isCustomerOrderComplete = true;
                    }
                        
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_jobs_per_customer_order" );
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                    oPreparedStatement.setString( 1, sJobId );

                    oResultSet = oPreparedStatement.executeQuery();
                    while( oResultSet.next() )
                    {
                        oJobList.add( oResultSet.getString( 1 ) );
                    }
                }
                    
                sSqlQuery = !isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_distinct_barcode_items" ) : m_oXMLSqlProperties.getProperty( "select_distinct_barcode_items_co" );
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                oPreparedStatement.setString( 1, sJobId );

                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
                {
                    //Barcode vengono ottenuti senza codice operatore, mentre i barcodes delle attività hanno il codice operatore sempre con il prodotto
                    String sItemBarcode = oResultSet.getString(1) + "000000";

                    if( !sBarcodes.contains(sItemBarcode) )
                    {
                        sBarcodes = sBarcodes + ( sBarcodes.equals("") ? "" : ";" ) + sItemBarcode;
                    }
                }
                
                //Tabella che contiene fpc_index, fase e orario ideale con cui debba essere prodotta una commessa
                Hashtable oPhases = new Hashtable();
                Hashtable oPhaseTypologies = new Hashtable();
                Hashtable oTimeCategories = new Hashtable();
                long lJobExtimatedTime = 0;
                
                m_oLogger.LogDebug( "---- fpc ----" );
                String sFpc = null;
                
                oPreparedStatement = isCustomerOrder ? oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_co_items_fpc" ) ) : oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_job_fpc" ) );
                oPreparedStatement.setString(1,sJobId);
                oResultSet = oPreparedStatement.executeQuery();                
                while( oResultSet.next() )
                {
                    sFpc = oResultSet.getString( "fpc_id" );
                    putInPhaseTable( sFpc, oPhases);
                }
                
                m_oLogger.LogDebug( "---- fine fpc ----" );
                
                //Tempo stimato per la fase di progettazione
                long lDesignTime = 0;                
                sSqlQuery = !isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_design_time") : m_oXMLSqlProperties.getProperty("select_co_design_time");
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sJobId );
                oResultSet = oPreparedStatement.executeQuery();                
                if( oResultSet.next() )
                {
                    lDesignTime = oResultSet.getLong("value");
                }
                //Aggiungo la fase di progettazione alla lista
                if( lDesignTime != 0 )
                {
                    Element oDesignPhaseElement = new Element("PHASE");
                    oDesignPhaseElement.setAttribute( "TIME_CATEGORY_ID", "id_design" );
                    oDesignPhaseElement.setAttribute( "TIME_CATEGORY_NUMBER", "0" );
                    oDesignPhaseElement.setAttribute( "TIME_CATEGORY_TIME", getFormattedTime(lDesignTime) );
                    oRowlist.add(oDesignPhaseElement);
                }
                
                long lJobTime = 0;
                //Lista per conservare le fasi di commessa elaborate
                List oPhaseElements = new ArrayList();
                
                //Elaboro ogni fase della commessa
                Iterator oPhaseIter = oPhases.keySet().iterator();
                while( oPhaseIter.hasNext())
                {
                    String sPhaseKey = (String) oPhaseIter.next();                   
                    
                    oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_phase"));
                    oPreparedStatement.setString(1, sPhaseKey);
                    oResultSet = oPreparedStatement.executeQuery();                    
                    Element oPhaseElement = (Element) setRowFields( oResultSet, sPhaseKey, "", null ).get( 0 );                    
                    FpcXPhase oFpcXPhase = (FpcXPhase) oPhases.get( sPhaseKey );
                    oPhaseElement.setAttribute( "FPC_INDEX", String.valueOf( oFpcXPhase.getiFpcIndex() ) );   

                    String sPhaseTypologyId = oPhaseElement.getAttributeValue( "PHASE_TYPOLOGY_ID" );
                    
                    //Determino il tempo stimato della fase sulla base della sua media e del numero di oggetti
                    long lExtimetedPhaseTime = 0;                    
                    
                    if( !isWebCreated )
                    {
                        long lPhaseAverageTime = oFpcXPhase.getlTime();
                        double dRate = oFpcXPhase.getdRate();
                        long lDelay = oFpcXPhase.getlDelay();

                        String sLevel = oFpcXPhase.getsLevel();
                        if( sLevel != null )
                        {
                            int iNumJobObjects = getJobObjects( sJobId, sLevel, sPhaseTypologyId, isCustomerOrder );
                            lExtimetedPhaseTime = Math.round(lPhaseAverageTime*dRate*iNumJobObjects) + lDelay;                      
                        }
                    }
                    else
                    {
                        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("get_tot_phase_model_time") );
                        oPreparedStatement.setString(1, sJobId );
                        oPreparedStatement.setString(2, sPhaseKey );
                        oPreparedStatement.setString(3, sJobId );
                        oPreparedStatement.setString(4, sPhaseKey );
                        oResultSet = oPreparedStatement.executeQuery();                    
                        while( oResultSet.next() )
                        {
                            lExtimetedPhaseTime = oResultSet.getLong(1);
                        }
                    }
                    oPhaseElement.setAttribute( "EXTIMATED_PHASE_TIME", getFormattedTime(lExtimetedPhaseTime) );
                    lJobExtimatedTime += lExtimetedPhaseTime;
                    
                    //Determino il tempo reale della fase
                    long lPhaseTime = 0;
                    int iPhaseOperations = 0;

                    sSqlQuery = !isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_job_phase_events") : m_oXMLSqlProperties.getProperty("select_customer_order_phase_events");

                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseKey );
                    oPreparedStatement.setString( 2, sJobId );
                    oPreparedStatement.setString( 3, sPhaseKey );
                    oPreparedStatement.setString( 4, sJobId );
                    oResultSet = oPreparedStatement.executeQuery();
                    while( oResultSet.next() )
                    {
                        lPhaseTime = oResultSet.getInt("duration");
                        iPhaseOperations = oResultSet.getInt("operations");
                    }
                    oPhaseElement.setAttribute( "PHASE_TIME", getFormattedTime(lPhaseTime) );
                    oPhaseElement.setAttribute( "PHASE_OPERATIONS", String.valueOf(iPhaseOperations) );

                    double dPhaseTimeAdvancement = 0;
                    if( lExtimetedPhaseTime != 0 )
                    {
                        dPhaseTimeAdvancement = ( (double) lPhaseTime ) / ( (double) lExtimetedPhaseTime );
                    }
                    oPhaseElement.setAttribute( "PHASE_TIME_ADVANCEMENT", truncate(dPhaseTimeAdvancement*100) );
                    
                    //Calcolo il numero di eventi della fase
                    lJobTime += lPhaseTime;
                    int iNumEvents = 0;

                    StringTokenizer oStringTokenizer = new StringTokenizer(sBarcodes.toString(), ";");
                    while( oStringTokenizer.hasMoreTokens() )
                    {
                        String sBarcode = oStringTokenizer.nextToken();
                        sBarcode = sBarcode.substring( 0, 6 );

                        sSqlQuery = !isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_job_activities") : m_oXMLSqlProperties.getProperty("select_customer_order_activities");
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sJobId );
                        oPreparedStatement.setString( 2, sPhaseKey );
                        oPreparedStatement.setString( 3, sBarcode + "......" );
                        oPreparedStatement.setString( 4, sPhaseKey );

                        oResultSet = oPreparedStatement.executeQuery();

                        if( oResultSet.next() )
                        {
                            iNumEvents += oResultSet.getInt(1);
                        }
                    }                
                    oPhaseElement.setAttribute("EVENTS", String.valueOf( iNumEvents ) );
                    
                    //Attributi legati alla tipologia fase
                    oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("get_tipologia_fase_data"));
                    oPreparedStatement.setString(1,sPhaseTypologyId);
                    oResultSet = oPreparedStatement.executeQuery();                    
                    while(oResultSet.next())
                    {
                        oPhaseElement.setAttribute( "PHASE_TYPOLOGY_NUMBER", String.valueOf(oResultSet.getInt( "number" )) );
                        oPhaseElement.setAttribute( "PHASE_TYPOLOGY_DESCRIPTION", String.valueOf(oResultSet.getString("description")));
                        String sTimeCategoryId = oResultSet.getString("time_category_id");
                        //Campi per avanzamento tipologia
                        String sOperationsNumberId = oResultSet.getString( "operations_number_id" );
                        String sPhaseIdForClosing = oResultSet.getString("phase_id");
                        int iCloseWhenStart = oResultSet.getInt("close_when_start");
                        int iClosed = 0;
                        int iPhaseTypologyExtimatedOperations = 0;
                        int iPhaseTypologyOperations = 0;
                        iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo( sJobId, sPhaseTypologyId, sOperationsNumberId, isCustomerOrder );
                        iPhaseTypologyOperations = !isCustomerOrder ? getJobPhaseTypologyOperationsDone( sJobId, sPhaseTypologyId, sOperationsNumberId ) : getJobPhaseTypologyOperationsDoneCO( sJobId, sPhaseTypologyId, sOperationsNumberId );
                        if(  iPhaseTypologyExtimatedOperations != 0 && iPhaseTypologyExtimatedOperations <= iPhaseTypologyOperations )
                        {
                            iClosed = 1;
                        }
                        ResultSet oPhase = null;
                        if( sPhaseIdForClosing != null && !sPhaseIdForClosing.equals("") )
                        {
                            try
                            {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_tipologia_fase_data");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sPhaseIdForClosing);
                                oPhase = oPreparedStatement.executeQuery();
                                while(oPhase.next())
                                {
                                    String sOperationsNumberId2 = oPhase.getString("operations_number_id");
                                    int iOperations = !isCustomerOrder ? getJobPhaseTypologyOperationsDone( sJobId, sPhaseIdForClosing, sOperationsNumberId2 ) : getJobPhaseTypologyOperationsDoneCO( sJobId, sPhaseIdForClosing, sOperationsNumberId2 );
                                    if( iCloseWhenStart == 2 )
                                    {
                                        if( iOperations > 0 )
                                        {
                                            iClosed = 1;
                                        }
                                    }
                                    else
                                    {
                                        if( getJobPhaseTypologyOperationsTodo( sJobId, sPhaseIdForClosing, sOperationsNumberId2, isCustomerOrder ) !=0 &&
                                                getJobPhaseTypologyOperationsTodo( sJobId, sPhaseIdForClosing, sOperationsNumberId2, isCustomerOrder ) <= iOperations )
                                        {
                                            iClosed = 1;
                                        }                            
                                    }
                                }
                            }
                            catch ( Exception e )
                            {
                                if( m_oLogger != null ) { m_oLogger.LogThrown("Error: ", e); } else
                                    e.printStackTrace();
                            }
                            finally
                            {
                                try { if (oPhase != null) { oPhase.close(); } oPhase = null; }
                                catch( Exception ce ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during oPhase.close ", ce); } else { ce.printStackTrace(); } }
                            }
                        }
                        if( oPhaseTypologies.get(sPhaseTypologyId) != null )
                        {
                            PhaseTypologies oPhaseTypology = (PhaseTypologies) oPhaseTypologies.get(sPhaseTypologyId);
                            oPhaseTypology.setlEventTime( oPhaseTypology.getlEventTime() + lPhaseTime );
                            oPhaseTypology.setlExtimatedTime( oPhaseTypology.getlExtimatedTime() + lExtimetedPhaseTime );
                            oPhaseTypologies.put( sPhaseTypologyId, oPhaseTypology );
                        }
                        else
                        {
                            PhaseTypologies oPhaseTypology = new PhaseTypologies();
                            oPhaseTypology.setiEventOperations( iPhaseOperations );
                            oPhaseTypology.setClosed( iClosed );
                            oPhaseTypology.setiEventOperations( iPhaseTypologyOperations );
                            oPhaseTypology.setlEventTime( lPhaseTime );
                            oPhaseTypology.setlExtimatedTime( lExtimetedPhaseTime );
                            oPhaseTypology.setiExtimatedOperations( iPhaseTypologyExtimatedOperations );
                            oPhaseTypologies.put( sPhaseTypologyId, oPhaseTypology );
                        }

                        //Attributi legati alla categoria tempo
                        oPhaseElement.setAttribute( "TIME_CATEGORY_ID", sTimeCategoryId );
                        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_time_category"));
                        oPreparedStatement.setString( 1, sTimeCategoryId );
                        oResultSet = oPreparedStatement.executeQuery();

                        while(oResultSet.next())
                        {
                            int iTimeCategoryNum = oResultSet.getInt("number");
                            oPhaseElement.setAttribute( "TIME_CATEGORY_NUMBER", String.valueOf(iTimeCategoryNum) );
                            oPhaseElement.setAttribute( "TIME_CATEGORY_DESCRIPTION", "" );

                            if( oTimeCategories.get(sTimeCategoryId) != null )
                            {
                                TimeCategories oTimeCategory = (TimeCategories) oTimeCategories.get(sTimeCategoryId);
                                oTimeCategory.setlEventTime( oTimeCategory.getlEventTime() + lPhaseTime );
                                oTimeCategory.setlExtimatedTime( oTimeCategory.getlExtimatedTime() + lExtimetedPhaseTime );
                                oTimeCategories.put( sTimeCategoryId, oTimeCategory );
                            }
                            else
                            {
                                TimeCategories oTimeCategory = new TimeCategories();
                                oTimeCategory.setsId( sTimeCategoryId );
                                oTimeCategory.setsDescription( "" );
                                oTimeCategory.setiNumber( iTimeCategoryNum );
                                oTimeCategory.setlEventTime( lPhaseTime );
                                oTimeCategory.setlExtimatedTime( lExtimetedPhaseTime );
                                oTimeCategories.put( sTimeCategoryId, oTimeCategory );
                            }
                        }
                    }
                    
                    oPhaseElements.add( oPhaseElement );
                    
                }
                
                double dJobTimeAdvancement = 0;
                if( lJobExtimatedTime == 0 )
                {
                    sSqlQuery = !isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_sum_job_times") : m_oXMLSqlProperties.getProperty("select_sum_customer_order_times");
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sJobId );
                    oResultSet = oPreparedStatement.executeQuery();
                    if( oResultSet.next() )
                    {
                        lJobExtimatedTime = oResultSet.getLong(1);
                    }
                    //Se necessario sommare i valori di tutte le commesse di un ordine cliente per ottenere il valore della commessa/categoria tempo
                    if( lJobExtimatedTime == 0 && isCustomerOrder && isCustomerOrderComplete && !oJobList.isEmpty())
                    {
                        Iterator oIterator = oJobList.iterator();
                        while( oIterator.hasNext() )
                        {
                            ResultSet oResultSet1 = null;
                            try
                            {
                                String sJob = (String) oIterator.next();
                                sSqlQuery = m_oXMLSqlProperties.getProperty("select_sum_job_times");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sJob);
                                oResultSet1 = oPreparedStatement.executeQuery();
                                if(oResultSet1.next())
                                {
                                    lJobExtimatedTime += oResultSet1.getLong(1);
                                }
                            }
                            catch ( Exception e )
                            {
                                if( m_oLogger != null ) { m_oLogger.LogThrown("Error: ", e); } else
                                    e.printStackTrace();
                            }
                            finally
                            {
                                try { if (oResultSet1 != null) { oResultSet1.close(); } oResultSet1 = null; }
                                catch( Exception ce ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during oResultSet1.close ", ce); } else { ce.printStackTrace(); } }
                            }
                        }
                    }
                }
                if( lJobExtimatedTime != 0 )
                {
                    dJobTimeAdvancement = ( (double) lJobTime ) / ( (double) lJobExtimatedTime );
                }
                oJobElement.setAttribute( "JOB_TIME", getFormattedTime(lJobTime) );
                oJobElement.setAttribute( "JOB_EXTIMATED_TIME", getFormattedTime(lJobExtimatedTime) );
                oJobElement.setAttribute( "JOB_TIME_ADVANCEMENT", truncate(dJobTimeAdvancement*100) );
                
                //Aggiungo alla lista delle informazioni i dati di ciascuna fase incompleti
                oPhaseIter = oPhaseElements.iterator();

                while( oPhaseIter.hasNext() )
                {
                    Element oIncompletePhaseElement = (Element) oPhaseIter.next();
                    Element oPhaseElement = new Element("PHASE");

                    List oPhaseAttributes = oIncompletePhaseElement.getAttributes();
                    Iterator iter = oPhaseAttributes.iterator();
                    while(iter.hasNext())
                    {
                        Attribute oAttribute = (Attribute) iter.next();
                        oPhaseElement.setAttribute(oAttribute.getName(), oAttribute.getValue());
                    }

                    String sPhaseTypologyId = oIncompletePhaseElement.getAttributeValue( "PHASE_TYPOLOGY_ID" );
                    if( oPhaseTypologies.get( sPhaseTypologyId ) != null )
                    {
                        PhaseTypologies oPhaseTypology = (PhaseTypologies) oPhaseTypologies.get(sPhaseTypologyId);
                        oPhaseElement.setAttribute( "EXTIMATED_PHASE_TYPOLOGY_TIME", getFormattedTime( oPhaseTypology.getlExtimatedTime() ) );
                        oPhaseElement.setAttribute( "EXTIMATED_PHASE_TYPOLOGY_OPERATIONS", String.valueOf(oPhaseTypology.getiExtimatedOperations()) );

                        oPhaseElement.setAttribute( "PHASE_TYPOLOGY_TIME", getFormattedTime(oPhaseTypology.getlEventTime()) );
                        oPhaseElement.setAttribute( "PHASE_TYPOLOGY_OPERATIONS", String.valueOf(oPhaseTypology.getiEventOperations()) );
                        oPhaseElement.setAttribute( "CLOSED", String.valueOf( oPhaseTypology.getClosed()) );

                        double dPhaseTypologyOperationAdvancement = 0;
                        if( oPhaseTypology.getiExtimatedOperations() != 0 )
                        {
                           dPhaseTypologyOperationAdvancement = ( (double) oPhaseTypology.getiEventOperations() ) / ( (double) oPhaseTypology.getiExtimatedOperations() );
                        }
                        double dPhaseTypologyTimeAdvancement = 0;
                        if( oPhaseTypology.getlExtimatedTime() != 0 )
                        {
                            dPhaseTypologyTimeAdvancement = ( (double) oPhaseTypology.getlEventTime() ) / ( (double) oPhaseTypology.getlExtimatedTime() );
                        }
                        
                        oPhaseElement.setAttribute( "PHASE_TYPOLOGY_OPERATIONS_ADVANCEMENT", truncate(dPhaseTypologyOperationAdvancement*100) );
                        oPhaseElement.setAttribute( "PHASE_TYPOLOGY_TIME_ADVANCEMENT", truncate(dPhaseTypologyTimeAdvancement*100) );
                    }
                    
                    String sTimeCategoryId = oIncompletePhaseElement.getAttributeValue( "TIME_CATEGORY_ID" );
                    if( oTimeCategories.get( sTimeCategoryId ) != null )
                    {
                        TimeCategories oTimeCategory = (TimeCategories) oTimeCategories.get(sTimeCategoryId);
                        long lExtimatedTimeCategoryTime = oTimeCategory.getlExtimatedTime();
                        
                        if( lExtimatedTimeCategoryTime == 0 )
                        {
                            sSqlQuery = !isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_job_time") : m_oXMLSqlProperties.getProperty("select_customer_order_time");

                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sJobId );
                            oPreparedStatement.setString( 2, sTimeCategoryId );
                            oResultSet = oPreparedStatement.executeQuery();                    
                            if( oResultSet.next() )
                            {
                                lExtimatedTimeCategoryTime = oResultSet.getLong("value");
                            }
                            //Se necessario sommare i valori di tutte le commesse di un ordine cliente per ottenere il valore della commessa/categoria tempo
                            if( lExtimatedTimeCategoryTime == 0 && isCustomerOrder && isCustomerOrderComplete && !oJobList.isEmpty())
                            {
                                Iterator oIterator = oJobList.iterator();
                                while( oIterator.hasNext() )
                                {
                                    ResultSet oResultSet1 = null;
                                    try
                                    {
                                        String sJob = (String) oIterator.next();
                                        sSqlQuery = m_oXMLSqlProperties.getProperty("select_sum_job_category_times");
                                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                        oPreparedStatement.setString(1, sJob);
                                        oPreparedStatement.setString(2, sTimeCategoryId);
                                        oResultSet1 = oPreparedStatement.executeQuery();
                                        if(oResultSet1.next())
                                        {
                                            lExtimatedTimeCategoryTime += oResultSet1.getLong(1);
                                        }
                                    }
                                    catch ( Exception e )
                                    {
                                        if( m_oLogger != null ) { m_oLogger.LogThrown("Error: ", e); } else
                                            e.printStackTrace();
                                    }
                                    finally
                                    {
                                        try { if (oResultSet1 != null) { oResultSet1.close(); } oResultSet1 = null; }
                                        catch( Exception ce ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during oResultSet1.close ", ce); } else { ce.printStackTrace(); } }
                                    }
                                }
                            }
                        }
                        oPhaseElement.setAttribute( "EXTIMATED_TIME_CATEGORY_TIME", getFormattedTime(lExtimatedTimeCategoryTime) );
                        
                        oPhaseElement.setAttribute( "TIME_CATEGORY_TIME", getFormattedTime(oTimeCategory.getlEventTime()) );
                        double dTimeAdvancement = 0;
                        if( lExtimatedTimeCategoryTime != 0 )
                        {
                            dTimeAdvancement = ( (double) oTimeCategory.getlEventTime() ) / ( (double) lExtimatedTimeCategoryTime );
                        }
                        oPhaseElement.setAttribute( "TIME_CATEGORY_TIME_ADVANCEMENT", truncate(dTimeAdvancement*100) );
                    }
                    oRowlist.add(oPhaseElement);
                }
                                
                oRowlist.add(oJobElement);
            }
            catch( Exception e )
            {
                if(m_oLogger != null)
                {
                    m_oLogger.LogThrown("ERROR in getPhaseAdvancement ", e);
                }
                return null;
            }
            finally
            {
                try { if (oPreparedStatement != null) { oPreparedStatement.close(); } oPreparedStatement = null; }
                catch( Exception ce ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during oPreparedStatement.close ", ce); } else { ce.printStackTrace(); } }
                try { if (oResultSet != null) { oResultSet.close(); } oResultSet = null; }
                catch( Exception ce ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during oResultSet.close ", ce); } else { ce.printStackTrace(); } }
                try { m_oDatabaseManager.closeConnection( oConnection ); }
                catch( Exception ce ) { if( m_oLogger != null ) { m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", ce); } else { ce.printStackTrace(); } }
            }
        }
        return oRowlist;      
    }

  private String truncate( double x )
  {
    DecimalFormat df = new DecimalFormat("#.##");

    String d = df.format( x );

    d = d.replaceAll( ",", "." );

    return d;
  }
  
  
  private List setRowFields( ResultSet oResultSet, String sRowName, String sQueryName, String sLang )
                  throws SQLException
  {
    List oElements = new ArrayList();

    try
    {
      ResultSetMetaData oResultSetMetaData = oResultSet.getMetaData();
      int iCount = oResultSetMetaData.getColumnCount();

      while( oResultSet.next() )
      {
        Element oRowElement = new Element( sRowName );
        for( int i = 1; i <= iCount; i++ )
        {
          String sColumnName = oResultSetMetaData.getColumnName( i );

          if( sColumnName.equalsIgnoreCase( "data" ) )
          {
            byte[] dataByte = oResultSet.getBytes( i );
            if( dataByte != null )
            {
              String sImageString = Base64Coder.encodeLines(dataByte);

              CDATA oCdataElement = new CDATA( sImageString );

              Element oImageElement = new Element( "IMG" );
              oImageElement.addContent( oCdataElement );

              oRowElement.addContent( oImageElement );
            }
            else
              oRowElement.setText( "" );
          }

          if( sColumnName.equalsIgnoreCase( "time" ) )
          {
            long lTime = oResultSet.getLong( i );
            oRowElement.setAttribute( "TIME", getFormattedTime( Long.valueOf( lTime ) ) );
          }
          else
          {
            Object oValue = oResultSet.getObject( i );
            if( oValue != null )
            {
              if( !oValue.toString().equals( "" ) && sLang != null )
              {
                // Key columns are stored raw in <NAME>_KEY and translated in <NAME>
                if( ( sQueryName.equals( "commessa_item_list" ) || sQueryName.equals( "customer_order_item_list" ) )
                  && ( sColumnName.equalsIgnoreCase( "application_id" ) || sColumnName.equalsIgnoreCase( "material_id" ) ) ||
                  ( sQueryName.equalsIgnoreCase( "select_itt_x_performances_by_itt" ) || sQueryName.equalsIgnoreCase( "select_items_x_performances" ) ) && sColumnName.equalsIgnoreCase( "performance_id" ) ||
                  sQueryName.equalsIgnoreCase( "select_all_performances" ) && sColumnName.equalsIgnoreCase( "id" ) &&
                  sLang != null  )
                {
                	oRowElement.setAttribute( sColumnName.toUpperCase() + "_KEY", oValue.toString() );
                    oRowElement.setAttribute( sColumnName.toUpperCase(), ( new Nos2Bundle( sLang, "neuralRB" ) ).get( oValue.toString() ) );
                }
                else
                {
                  if( ( sQueryName.equals( "commessa_item_list" ) || sQueryName.equals( "customer_order_item_list" ) ) &&
                    sColumnName.equalsIgnoreCase( "extensions" ) && sLang != null )
                  {
                    String sAttributeValue = "";
                    String sToken;
                    StringTokenizer oStringTokenizer = new StringTokenizer( oValue.toString(), ";" );
                    while( oStringTokenizer.hasMoreTokens() )
                    {
                      sToken = ( new Nos2Bundle( sLang, "neuralRB" ) ).get( oStringTokenizer.nextToken() );
                      sAttributeValue += " + " + sToken;
                    }
                    oRowElement.setAttribute( sColumnName.toUpperCase(), sAttributeValue );
                  }
                  else
                  {
                    oRowElement.setAttribute( sColumnName.toUpperCase(), oValue.toString() );
                  }
                }
              }
              else
                oRowElement.setAttribute( sColumnName.toUpperCase(), oValue.toString() );
            }
            else
            {
              oRowElement.setAttribute( sColumnName.toUpperCase(), "" );
            }
          }
        }
        oElements.add( oRowElement );
      }

      if( oElements.size() == 0 )
        return null;
      else
        return oElements;
    }
    catch( Exception e )
    {
      if( m_oLogger != null )
        m_oLogger.LogThrown( "Error: ", e );
      else
        e.printStackTrace();
    }

    return null;
  }
  

  private Hashtable getFPCPhases( String sJobId )
  {
    Hashtable oPhases = new Hashtable();
		
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;
    ResultSet oResultSet1 = null;
    
    String sFpc = null;
    
    Connection oConnection = null;
    if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
    {
      try
      {
        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_job_2" ) );
  
        oPreparedStatement.setString(1, sJobId);
        oResultSet = oPreparedStatement.executeQuery();
        while( oResultSet.next() )
          sFpc = oResultSet.getString( "fpc_id" );
  
        boolean isDefaultFpc = false;
        
        if(sFpc != null && !sFpc.equals("") && !sFpc.equalsIgnoreCase( "default" ) )
          putInPhaseTable( sFpc, oPhases );
        
        String sItemFpc = null;
        String sModelId = null;
        int iNumItems = 0;
        
        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_job_items" ) );
  
        oPreparedStatement.setString( 1, sJobId );
        oResultSet = oPreparedStatement.executeQuery();
        
        while( oResultSet.next() )
        {
          iNumItems++;
          
          sItemFpc = oResultSet.getString( "fpc_id" );
          
          if( sItemFpc != null )
            putInPhaseTable( sItemFpc, oPhases );
          else
          {
            sModelId = oResultSet.getString( "model_id" );
            if( sModelId != null )
            {
            	try {
                    oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_model_fpc" ) );

                    oPreparedStatement.setString( 1, sModelId );
                    oResultSet1 = oPreparedStatement.executeQuery();

                    while( oResultSet1.next() )
                    {
                      String sModelFpc = oResultSet1.getString( "fpc_id" );
                      if( sModelFpc != null && !sModelFpc.equalsIgnoreCase( sFpc ) )
                        putInPhaseTable( sModelFpc, oPhases );
                      else
                    	  {
                        	  isDefaultFpc = true;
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
                    try 
                    {
                      if( oResultSet1 != null ) 
                      {
                        oResultSet1.close();
                        oResultSet1 = null;
                      }
                    }
                    catch( Exception e )
                    {
                    	if( m_oLogger != null )
                	        m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                    	else
                    		e.printStackTrace();                    	
                   } 
                  }
            }
            else
            {
            	isDefaultFpc = true;
            	break;
            }
          }
        }
        
        if(((sFpc == null || sFpc.equals(""))&& (iNumItems == 0))|| oPhases.isEmpty())
        {
          isDefaultFpc = true;
        }
        
        if(isDefaultFpc)
          putInPhaseTable( "default", oPhases );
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
        try 
        { 
          if( oPreparedStatement != null )
          { 
            oPreparedStatement.close();
            oPreparedStatement = null; 
          } 
        } 
        catch ( Exception e )
        { 
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
          else
            e.printStackTrace();
        }
          
        try
        { 
          if( oResultSet != null )
          { 
            oResultSet.close();
            oResultSet = null; 
          } 
        } 
        catch ( Exception e )
        { 
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oResultSet.close ", e );
          else
            e.printStackTrace();
        } 
  
        try
        { 
          m_oDatabaseManager.closeConnection( oConnection );
        }
        catch ( Exception e ) 
        {
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
          else
            e.printStackTrace();
        }
      }
    }
    
    return oPhases;
  }

  
  private void putInPhaseTable( String sFpc, Hashtable oPhases )
  {
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;
    
    Connection oConnection = null;
    if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
    {
      try
      {
        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_x_phase" ) );
        oPreparedStatement.setString( 1, sFpc );
  
        oResultSet = oPreparedStatement.executeQuery();
  
        FpcXPhase oFpcXPhase;
        while( oResultSet.next() )
        {
  
          String sPhaseId  = oResultSet.getString( "phase_id" );
          int  iFpcIndex    = Integer.parseInt( oResultSet.getString( "fpc_index" ) );
          long  lTime       = Long.parseLong( oResultSet.getString( "time" ) );
          double dRate       = oResultSet.getDouble( "rate" );
          String sLevel		= oResultSet.getString( "sub_assembly_level_id" );
          
          long lDelay		= oResultSet.getLong( "delay" );
          
          oFpcXPhase = new FpcXPhase();
          oFpcXPhase.setSphaseId( sPhaseId );
          oFpcXPhase.setsFpcId( sFpc );
          oFpcXPhase.setiFpcIndex( iFpcIndex );
          oFpcXPhase.setlTime( lTime );
          oFpcXPhase.setdRate( dRate );
          oFpcXPhase.setsLevel( sLevel );
          oFpcXPhase.setlDelay( lDelay );
          
          if( oPhases.get( sPhaseId ) == null )
            oPhases.put( sPhaseId, oFpcXPhase );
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
        try 
        { 
          if( oPreparedStatement != null )
          { 
            oPreparedStatement.close();
            oPreparedStatement = null; 
          } 
        } 
        catch ( Exception e )
        { 
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
          else
            e.printStackTrace();
        }
          
        try
        { 
          if( oResultSet != null )
          { 
            oResultSet.close();
            oResultSet = null; 
          } 
        } 
        catch ( Exception e )
        { 
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oResultSet.close ", e );
          else
            e.printStackTrace();
        } 
  
        try
        { 
          m_oDatabaseManager.closeConnection( oConnection ); 
        }
        catch ( Exception e ) 
        {  
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
          else
            e.printStackTrace();
        }
      }
    }
  }
    
  
  private List getJobDetail( Element oRowElement, String sQueryName )
  {
    ArrayList oRowlist = new ArrayList();

    String sSqlQuery = "";
    
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;

    Connection oConnection = null;
    if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
    {
      try
      {
        String sJobId = oRowElement.getText();
        if( m_oLogger != null )
          m_oLogger.LogDebug( "COMMESSA " + sJobId + ": edit..." );

        sSqlQuery = m_oXMLSqlProperties.getProperty( sQueryName.equals( "commessa_item_list" ) ? "select_job_3" : "select_customer_order_3" );
        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
        oPreparedStatement.setString( 1, sJobId );
        oResultSet = oPreparedStatement.executeQuery();

        Element oJobElement = (Element)setRowFields( oResultSet, "JOB", "", null ).get(0);

        if( sQueryName.equals( "commessa_item_list" ) )
        {
          sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_times2" );
          oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
          oPreparedStatement.setString( 1, sJobId );
          oResultSet = oPreparedStatement.executeQuery();
  
          List oJobTimeElements = setRowFields( oResultSet, "TIME", "", null );
          if( oJobTimeElements != null && !oJobTimeElements.isEmpty() )
          {
            Iterator iter = oJobTimeElements.iterator();
            Element oTimeElement;
            while( iter.hasNext() )
            {
              oTimeElement = ( Element )iter.next();
              oTimeElement.setAttribute( "time", getFormattedTime( Long.valueOf( Long.parseLong( oTimeElement.getAttributeValue( "VALUE" ) ) ) ) );
              oJobElement.addContent( oTimeElement );
            }
          }
        }
        oRowlist.add( oJobElement );

        sSqlQuery = m_oXMLSqlProperties.getProperty( sQueryName.equals( "commessa_item_list" ) ? "select_job_items2" : "select_customer_order_items" );
        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
        oPreparedStatement.setString( 1, sJobId );
        oResultSet = oPreparedStatement.executeQuery();
        
        List oItemList = setRowFields( oResultSet, "ITEM", "", null );
        if( oItemList != null && !oItemList.isEmpty() )
        {
          Iterator iter = oItemList.iterator();
          while( iter.hasNext() )
          {
            Element oItemElement = ( Element )iter.next();

            oRowlist.add( oItemElement );
          }
        }
      }
      catch( Exception e )
      {
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error: ", e );
        else
          e.printStackTrace();
        
        oRowlist = null;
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
        catch ( Exception e )
        { 
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
          else
            e.printStackTrace();
        }
          
        try
        { 
          if( oResultSet != null )
          { 
            oResultSet.close();
            oResultSet = null; 
          } 
        } 
        catch ( Exception e )
        { 
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oResultSet.close ", e );
          else
            e.printStackTrace();
        } 

        try
        { 
          m_oDatabaseManager.closeConnection( oConnection ); 
        }
        catch ( Exception e ) 
        {
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
          else
            e.printStackTrace();
        }
      }
    }
    
    return oRowlist;
  }

	/*
	 * Builds the list of XML rows for a job: its items, their ITT and performance
	 * data, and the related lists. Returns null if the main query fails.
	 */
	private List getItemsList( Element oRowElement, String sLang ) 
	{
		List oRowlist = new ArrayList();
		// apro una connessione
		String sSqlQuery = "";	
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection = null;
		oConnection = m_oDatabaseManager.getConnection();
		if ( oConnection != null )
		{
			String sJobId = "";
			try{
				sJobId = oRowElement.getText();
				if ( m_oLogger != null )
					m_oLogger.LogDebug( "COMMESSA " +sJobId+ ": get items..." );
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_items");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sJobId );
				oResultSet = oPreparedStatement.executeQuery();
				List oItemList = setRowFields( oResultSet, "ITEM" , "commessa_item_list", sLang );
				if ( oItemList != null && oItemList.isEmpty() == false )
				{
					Hashtable oIttTable = new Hashtable();
					for (Iterator itemIter = oItemList.iterator(); itemIter.hasNext();)
					{
						ResultSet oResultSet1 = null;
						try
						{
							Element oItemElement = (Element) itemIter.next();
							oItemElement.removeChild("IMG");

							// getto la ragione sociale
							String sCompany = "";
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_company_data");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oResultSet1 = oPreparedStatement.executeQuery();
							if( oResultSet1.next() )
							{
								sCompany = oResultSet1.getString("RS");
							}
							oItemElement.setAttribute("COMPANY", sCompany );
							
							String sItemId = oItemElement.getAttributeValue("BARCODE");
							String sSerieId = oItemElement.getAttributeValue("SERIE_ID");
							String sSerie = "";
							if ( sSerieId != null && !sSerieId.equals( "" ) )
							{
								sSqlQuery = m_oXMLSqlProperties.getProperty("get_serie_data");
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1, sSerieId );
								oResultSet1 = oPreparedStatement.executeQuery();
								if ( oResultSet1.next() )
								{
									sSerie = oResultSet1.getString( "serie" );
								}
								oItemElement.setAttribute("SERIE", sSerie );
							
								String sBrand = oItemElement.getAttributeValue("BRAND_ID");
								ResultSet oIttSet = null;
								try
								{
									sSqlQuery = m_oXMLSqlProperties.getProperty("select_itt_by_system");
									oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
									oPreparedStatement.setLong(1, Long.parseLong(sSerieId) );
									// devo passare il brand dell'item
									oPreparedStatement.setString(2, sBrand );
									oIttSet = oPreparedStatement.executeQuery();
									while ( oIttSet.next() )
									{
										boolean isValidItt = true;
										boolean isGreenItt = true;
										String sIttId = oIttSet.getString("id");
										double dSampleHeight = Double.parseDouble( oIttSet.getString("height") );
										double dSampleWidth = Double.parseDouble( oIttSet.getString("width") );
										String sWrongPc = checkExtensibilityRules( oItemElement, sIttId, dSampleWidth, dSampleHeight );
										if ( sWrongPc != null && !sWrongPc.equals("") )
											isValidItt = false;
										// devo vedere le applicazioni ... 
										// prima cosa recupero l'applicazione dell'item
										String sItemApplication = oItemElement.getAttributeValue("APPLICATION_ID_KEY");
										Hashtable oApplications = new Hashtable();
										// seleziono le applicazioni ammesse
										sSqlQuery = m_oXMLSqlProperties.getProperty("select_applications_by_itt");
										oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
										oPreparedStatement.setString(1, sIttId );
										oResultSet1 = oPreparedStatement.executeQuery();
										while ( oResultSet1.next() )
										{
											String sApplicationId = oResultSet1.getString("application_id");
											oApplications.put( sApplicationId, sApplicationId );
										}
										// Se la collezione è vuota l' ITT è valida
										if ( !oApplications.isEmpty() && !oApplications.containsKey(sItemApplication) )
										{
											isGreenItt = false;
										}
										String sColor = "";
										if ( isValidItt && isGreenItt )
										{
											sColor = "#33CC33";
										}
										else if ( isValidItt && !isGreenItt )
										{
											sColor = "#FFCC00";
										}
										else if ( !isValidItt )
										{
											sColor = "#FF0000";
										}
										// USARE ITT e metterlo in una tabella hash con key ITTid
										Element oITTElement = new Element( "ITT" );
										oITTElement.setAttribute("ID", sIttId );
										oITTElement.setAttribute("COLOR", sColor );
										if ( !isValidItt )
											oITTElement.setAttribute("WRONG_PERFORMANCES", sWrongPc );
										if ( !isGreenItt )
										{
											oITTElement.setAttribute("ISGREEN", "0" );
										}
										else
										{
											oITTElement.setAttribute("ISGREEN", "1" );
										}
										oItemElement.addContent( oITTElement );
										Element oITTElementPC = (Element) oITTElement.clone();
										oITTElementPC.removeAttribute("WRONG_PERFORMANCES");
										oITTElementPC.removeAttribute("COLOR");
										
										sWrongPc = checkExtensibilityRules2( oItemElement, sIttId, dSampleWidth, dSampleHeight );
										if ( sWrongPc != null && !sWrongPc.equals("") )
											isValidItt = false;
										if ( isValidItt && isGreenItt )
										{
											sColor = "#33CC33";
										}
										else if ( isValidItt && !isGreenItt )
										{
											sColor = "#FFCC00";
										}
										else if ( !isValidItt )
										{
											sColor = "#FF0000";
										}
										oITTElementPC.setAttribute("COLOR", sColor );
										if ( !isValidItt )
											oITTElementPC.setAttribute("WRONG_PERFORMANCES", sWrongPc );
										
										sSqlQuery = m_oXMLSqlProperties.getProperty("select_itt_x_performances_by_itt");
										oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
										oPreparedStatement.setString(1, sIttId );
										oResultSet1 = oPreparedStatement.executeQuery();
										List oPCList = setRowFields( oResultSet1, "PC" , "select_itt_x_performances_by_itt", sLang );
										if ( oPCList != null && oPCList.isEmpty() == false )
										{
											oITTElementPC.addContent( oPCList );
										}
										oIttTable.put( sIttId, oITTElementPC );
									}
								}
								catch( Exception e )
								{
									if ( m_oLogger != null )
									{
										m_oLogger.LogThrown( "Error: ", e );
									}
									else
									{
										e.printStackTrace();
									}
								}
								finally
								{
									try {
										if ( oIttSet != null )
											oIttSet.close();
										oIttSet = null;
									} catch (Exception e) {
										if( m_oLogger != null )
										{
											m_oLogger.LogThrown( "Error during oIttSet.close ", e );
					
										}
										else
										{
											e.printStackTrace();
										}	
									}
								}
							}
							// PC ITEM
							sSqlQuery = m_oXMLSqlProperties.getProperty("select_items_x_performances_by_item_code");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sItemId );
							oResultSet1 = oPreparedStatement.executeQuery();
							List oItemPcList = setRowFields( oResultSet1, "ITEM_PERFORMANCES" , "select_items_x_performances", sLang );
							if ( oItemPcList != null && oItemPcList.isEmpty() == false )
							{
								oItemElement.addContent( oItemPcList );
							}
							oRowlist.add(oItemElement);
						}
						catch( Exception e )
						{
							if ( m_oLogger != null )
							{
								m_oLogger.LogThrown( "Error: ", e );
							}
							else
							{
								e.printStackTrace();
							}
						}
						finally
						{
							try {
								if ( oResultSet1 != null )
									oResultSet1.close();
								oResultSet1 = null;
							} catch (Exception e) {
								if( m_oLogger != null )
								{
									m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
			
								}
								else
								{
									e.printStackTrace();
								}	
							}
						}
					}
					sSqlQuery = m_oXMLSqlProperties.getProperty( "ciclo_list" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oResultSet = oPreparedStatement.executeQuery();
					List oFPCList = setRowFields( oResultSet, "FPC" , "", null );
					if ( oFPCList != null && oFPCList.isEmpty() == false )
					{
						for (Iterator fpcIter = oFPCList.iterator(); fpcIter.hasNext();)
						{
							Element oFPCElement = (Element) fpcIter.next();
							oRowlist.add( oFPCElement );
						}
					}
					if ( !oIttTable.isEmpty() )
					{
						// prendo la lista delle chiavi
						Set oIttlist = oIttTable.keySet();
						for (Iterator oIttIterator = oIttlist.iterator(); oIttIterator.hasNext();) 
						{
							String sIttKey = (String) oIttIterator.next();
							Element oITTElement = (Element) oIttTable.get( sIttKey ); 
							oRowlist.add( oITTElement );
						}
					}
					// lista piani di campionamento
					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_all_performances" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oResultSet = oPreparedStatement.executeQuery();
					List oPCList = setRowFields( oResultSet, "PC" , "select_all_performances", sLang );
					if ( oPCList != null && oPCList.isEmpty() == false )
					{
						for (Iterator pcIter = oPCList.iterator(); pcIter.hasNext();) 
						{
							Element oPCElement = (Element) pcIter.next();
							oRowlist.add( oPCElement );
						}
					}
				}
			}
			catch ( Exception e )
			{
				oRowlist = null;
			}
			finally
			{
				try {
					if ( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );

					}
					else
					{
						e.printStackTrace();
					}	
				}
				try {
					if ( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );

					}
					else
					{
						e.printStackTrace();
					}	
				}
				try {
					m_oDatabaseManager.closeConnection( oConnection );
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );

					}
					else
					{
						e.printStackTrace();
					}	
				}
			}
		}
		return oRowlist;
	}

	private List addNonConformityData( String in_sap_id, String in_lang )
	{
		List              oRowlist         = new ArrayList();
		Element           oCheckElement    = null;
		Element           oNcElement       = null;
		Element           oAcElement       = null;
		Element           oUserElement     = null;
		String            sPhaseId         = null;
		String            sPhaseDescription= null;
		String            sCheckDescription= null;
		String            sSqlQuery        = "";
		String            sNcId            = null;
		String            sNcDescription   = null;
		String            sAcId            = null;
		String            sAcDescription   = null;
		String            sUserId          = null;
		String            sUserName        = null;
		String            sAuthorized      = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet         oResultSet       = null;
		ResultSet         oResultSet1      = null;
		ResultSet         oResultSet2      = null;
		Connection        oConnection       	  = null;

		if( (oConnection=m_oDatabaseManager.getConnection())!=null )
		{
			try
			{
				if( m_oLogger!=null ) m_oLogger.LogDebug( "CONTROLLO "+in_sap_id );
				//Ottengo i dati del check
				sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_check_data" );
				oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, in_sap_id );
				oResultSet          = oPreparedStatement.executeQuery();
				while( oResultSet.next() )
				{
					sPhaseId           = oResultSet.getString( "phase_id" );
					sPhaseDescription  = oResultSet.getString( "phase_description" );
					sCheckDescription  = oResultSet.getString( "check_description" );
					
					oCheckElement = new Element( "CHECK");
					oCheckElement.setAttribute( "ID", in_sap_id );
					oCheckElement.setAttribute( "DESCRIPTION", sCheckDescription );
					oCheckElement.setAttribute( "PHASE_ID", sPhaseId );
					oCheckElement.setAttribute( "PHASE_DESCRIPTION", sPhaseDescription );
				
					try
					{
						//Ottengo i dati sulla non conformità					
						sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_check_nc" );
						oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, in_sap_id );
						oResultSet1         = oPreparedStatement.executeQuery();
						while( oResultSet1.next() )
						{
							sNcId           = oResultSet1.getString( "id" );
							sNcDescription  = oResultSet1.getString( "description" );

							oNcElement = new Element( "NC");
							oNcElement.setAttribute( "ID", sNcId );
							oNcElement.setAttribute( "DESCRIPTION", sNcDescription );
							
							try
							{							
								//Ottengo i dati sulle azioni correttive
								sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_nc_solutions" );
								oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1, sNcId );
								oResultSet2         = oPreparedStatement.executeQuery();
								while( oResultSet2.next() )
								{
									sAcId           = oResultSet2.getString( "id" );
									sAcDescription  = oResultSet2.getString( "description" );
									if( sAcDescription.equalsIgnoreCase( "no_solution" ) )
									{
										Nos2Bundle oBundle = new Nos2Bundle( in_lang, "neuralRB" );
										sAcDescription  = oBundle.get( "no_solution" );										
									}
									oAcElement = new Element( "AC");
									oAcElement.setAttribute( "ID", sAcId );
									oAcElement.setAttribute( "DESCRIPTION", sAcDescription );
									oNcElement.addContent( oAcElement );
								}								
							}
							catch( Exception oException )
							{
								if( m_oLogger!=null ) m_oLogger.LogThrown( "Error: ", oException );
								else                  oException.printStackTrace();							
							}
							finally
							{
								try
								{
									if( oResultSet2!=null ) oResultSet2.close();
									oResultSet2 = null;
								}
								catch( Exception oException )
								{
									if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oResultSet2.close ", oException );
									else                              oException.printStackTrace();										
								}
							}
				
							oCheckElement.addContent( oNcElement );
						}
					}
					catch( Exception oException )
					{
						if( m_oLogger!=null ) m_oLogger.LogThrown( "Error: ", oException );
						else                              oException.printStackTrace();							
					}
					finally
					{
						try
						{
							if( oResultSet1!=null ) oResultSet1.close();
							oResultSet1 = null;
						}
						catch( Exception oException )
						{
							if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", oException );
							else                              oException.printStackTrace();										
						}
					
					}
	
					oRowlist.add( oCheckElement );
				}
				//OTTENGO LA LISTA UTENTI
				sSqlQuery           = m_oXMLSqlProperties.getProperty( "user_list_with_role" );
				oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
				oResultSet          = oPreparedStatement.executeQuery();
				while( oResultSet.next() )
				{
					sUserId        = oResultSet.getString( "id" );
					sUserName      = oResultSet.getString( "name" );
					sAuthorized    = oResultSet.getString( "authorized" );
					
					oUserElement = new Element( "USER");
					oUserElement.setAttribute( "ID", sUserId );
					oUserElement.setAttribute( "NAME", sUserName );
					oUserElement.setAttribute( "AUTHORIZED", sAuthorized );
					oRowlist.add( oUserElement );
				}
				//OTTENGO LA LISTA RESPONSABILI ATTIVITA
				sSqlQuery           = m_oXMLSqlProperties.getProperty( "user_list_ceboss" );
				oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
				oResultSet          = oPreparedStatement.executeQuery();
				while( oResultSet.next() )
				{
					sUserId        = oResultSet.getString( "id" );
					sUserName      = oResultSet.getString( "name" );
					oUserElement = new Element( "CEBOSS");
					oUserElement.setAttribute( "ID", sUserId );
					oUserElement.setAttribute( "NAME", sUserName );
					oRowlist.add( oUserElement );
				}
			}
			catch( Exception oException )
			{
				if( m_oLogger!=null ) m_oLogger.LogThrown( "Error in addNonConformityData ", oException );
				else                              oException.printStackTrace();							
				oRowlist = null;
			}
			finally
			{
				try
				{
					if( oPreparedStatement!=null ) oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else                              oException.printStackTrace();										
				}
		
				try
				{
					if( oResultSet!=null ) oResultSet.close();
					oResultSet = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else                              oException.printStackTrace();											
				}
				
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else                  oException.printStackTrace();											
				}
				
			}
		}
		return oRowlist;
	}

	private List getChecksList( Element oParamElement, String in_lang )
	{
		List              oRowlist         = new ArrayList();
		String            sJobId           = null;
		String            sSqlQuery        = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet         oResultSet       = null;
		Connection        oConnection       	  = null;

		if( (oConnection=m_oDatabaseManager.getConnection())!=null )
		{
			try
			{
				sJobId           = oParamElement.getText();
				String sFpc      = "";
				String sFpcId    = "";
				if( m_oLogger!=null ) m_oLogger.LogDebug(  "COMMESSA "+sJobId+": get job phases..." );
				//Ottengo l'elenco dei FPC per la richiesta
				sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_co_items_fpc" );
				oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sJobId );
				oResultSet          = oPreparedStatement.executeQuery();
				while( oResultSet.next() )
				{
					sFpcId           = oResultSet.getString( "fpc_id" );
					sFpc += (sFpc.equals("")==true ? "" : ", ")+sFpcId;
				}

				Element oFPCElement = new Element( "FPC");
				oFPCElement.setText( sFpc );
				
				Element oJOBElement = new Element( "JOB");
				oJOBElement.setText( sJobId );
				
				oRowlist.add( oFPCElement );
				oRowlist.add( oJOBElement );
				
				//Ottengo il ciclo per la commessa				
				sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_co_fpc_phases" );
				oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sJobId );
				oResultSet          = oPreparedStatement.executeQuery();
				while( oResultSet.next() )
				{
					Element oPhaseElement = new Element( "PHASE");
					String  sPhaseId           = oResultSet.getString( "id" );
					String  sPhaseDescription  = oResultSet.getString( "description" );
					oPhaseElement.setAttribute( "ID", sPhaseId );
					oPhaseElement.setAttribute( "DESCRIPTION", sPhaseDescription );
					
					Element oCheckElement   	= null;
					Element oAcElement			= null;
					String  sEventId			= null;
					String  sCheckId         	= null;
					String  sCheckDescription	= null;
					String  sUser            	= null;
					String  sUserName        	= null;
					String  sEventDate       	= null;
					String  sEventTime       	= null;
					String  sNcId            	= null;
					String  sNcDescription   	= null;
					String  sAcId            	= null;
					String  sAcDescription   	= null;
					ResultSet  	      oResultSet1		= null;
					
					String  sAuthorized         = null;
					String  sAuthorizedName     = null;
					String  sLastUser			= "";
					try
					{																
						sSqlQuery           = m_oXMLSqlProperties.getProperty( "select_last_user" );
						oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sJobId );
						oPreparedStatement.setString( 2, sPhaseId );
						oResultSet1         = oPreparedStatement.executeQuery();
						while( oResultSet1.next() )
						{
							sLastUser  = oResultSet1.getString( "user_name" );
						}
												
						sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_phase_checks_and_nc" );
						oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sPhaseId );
						oPreparedStatement.setString( 2, sJobId );
						oResultSet1          = oPreparedStatement.executeQuery();
						while( oResultSet1.next() )
						{
							oCheckElement     = new Element( "CHECK");
							sEventId          = oResultSet1.getString( "event_id" );
							sCheckId          = oResultSet1.getString( "id" );
							sCheckDescription = oResultSet1.getString( "description" );
							sUser             = oResultSet1.getString( "user_id" );
							sUserName         = oResultSet1.getString( "user_name" );
							sEventDate        = oResultSet1.getString( "event_date" );
							sEventTime        = oResultSet1.getString( "event_time" );
							sNcId             = oResultSet1.getString( "nc_id" );
							sNcDescription    = oResultSet1.getString( "nc_description" );
							sAcId             = oResultSet1.getString( "solution_id" );
							sAcDescription    = oResultSet1.getString( "solution_description" );
							sAuthorized       = oResultSet1.getString( "authorized_by" );
							sAuthorizedName   = oResultSet1.getString( "authorized_by_name" );
														
							if( !sCheckId.equals("") )
							{
								oCheckElement.setAttribute( "CHECK_ID", sCheckId );
								oCheckElement.setAttribute( "CHECK_DESCRIPTION", sCheckDescription );
								oCheckElement.setAttribute( "USER", (sUser==null?sLastUser:sUser) );
								oCheckElement.setAttribute( "USER_NAME", (sUserName==null?"":sUserName) );
								oCheckElement.setAttribute( "DATE", (sEventDate==null?"":sEventDate) );
								oCheckElement.setAttribute( "TIME", (sEventTime==null?"":sEventTime) );
								oCheckElement.setAttribute( "EVENT_ID", (sEventId==null?"":sEventId) );
								oCheckElement.setAttribute( "NC_ID", (sNcId==null?"":sNcId) );
								oCheckElement.setAttribute( "NC_DESCRIPTION", (sNcDescription==null?"":sNcDescription) );
								oCheckElement.setAttribute( "AC_ID", (sAcId==null?"":sAcId) );
								oCheckElement.setAttribute( "AC_DESCRIPTION", (sAcDescription==null?"":sAcDescription) );
								oCheckElement.setAttribute( "AUTHORIZED_BY", (sAuthorized==null?"":sAuthorized) );
								oCheckElement.setAttribute( "AUTHORIZED_BY_NAME", (sAuthorizedName==null?"":sAuthorizedName) );

								//OTTENGO LE POSSIBILI AZIONI CORRETTIVE
							    sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_nc_solutions" );
								PreparedStatement oPreparedStatement2 = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement2.setString( 1, sNcId );
								ResultSet         oResultSet2       = oPreparedStatement2.executeQuery();
								while( oResultSet2.next() )
								{
									sAcId           = oResultSet2.getString( "id" );
									sAcDescription  = oResultSet2.getString( "description" );

									if( sAcDescription.equalsIgnoreCase( "no_solution" ) )
									{
										Nos2Bundle oBundle = new Nos2Bundle( in_lang, "neuralRB" );
										sAcDescription  = oBundle.get( "no_solution" );										
									}

									oAcElement = new Element( "AC");
									oAcElement.setAttribute( "ID", sAcId );
									oAcElement.setAttribute( "DESCRIPTION", sAcDescription );
									oCheckElement.addContent( oAcElement );
								}
								oPreparedStatement2.close();
								
								oPhaseElement.addContent( oCheckElement );
							}
						}
					}
					catch( Exception oException )
					{
						if( m_oLogger!=null ) m_oLogger.LogThrown( "Error: ", oException );
						else                  oException.printStackTrace();							
					}
					finally
					{
						try
						{
							if( oResultSet1!=null ) oResultSet1.close();
							oResultSet1 = null;
						}
						catch( Exception oException )
						{
							if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", oException );
							else                  oException.printStackTrace();															
						}
					}
					
					oRowlist.add( oPhaseElement );
				}
			}
			catch( Exception oException )
			{
				if( m_oLogger!=null ) m_oLogger.LogThrown( "Error in getChecksList ", oException );
				else                  oException.printStackTrace();							
				oRowlist = null;
			}
			finally
			{
				try
				{
					if( oPreparedStatement!=null ) oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else                  oException.printStackTrace();										
				}
		
				try
				{
					if( oResultSet!=null ) oResultSet.close();
					oResultSet = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else                  oException.printStackTrace();											
				}
				
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else                  oException.printStackTrace();											
				}
			}
		}
		return oRowlist;
	}

	private List getDDTChecksList( Element oRowElement )
	{
		ArrayList oRowlist = new ArrayList();

		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		Connection oConnection = null;
		ResultSet oResultSet = null;
		
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				Long sDDTId = Long.parseLong( oRowElement.getText() );
				
				if( m_oLogger != null ) m_oLogger.LogDebug("DDT " + sDDTId + ": get ddt phases...");
				
				String sFpcString = "";
				
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_fpc_x_ddt");

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setLong(1, sDDTId );
				
				oResultSet = oPreparedStatement.executeQuery();
				
				while ( oResultSet.next() )
				{
					String sFpcId = oResultSet.getString("fpc_id");
					sFpcString += (sFpcString.equals("") ? "" : ", ") + sFpcId;
				}
				
				Element oFPCElement = new Element( "FPC" );
				oFPCElement.setText( sFpcString );
				oRowlist.add( oFPCElement );				
				
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_fpc_phases");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString(1, sFpcString );
				oResultSet = oPreparedStatement.executeQuery();
				
				while ( oResultSet.next() )
				{
					Element oPhaseElement = new Element( "PHASE" );
					
					String sPhaseId = oResultSet.getString("id");
					String sPhaseDescription = oResultSet.getString("description");
					
					oPhaseElement.setAttribute("ID", sPhaseId);
					oPhaseElement.setAttribute("DESCRIPTION", sPhaseDescription);
					
					ResultSet oResultSet1 = null;
					
					try
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_ddt_phase_checks_and_nc");
						
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						
						oPreparedStatement.setString(1, sPhaseId );
						oPreparedStatement.setLong(2, sDDTId );
						
						oResultSet1 = oPreparedStatement.executeQuery();
						
						while ( oResultSet1.next() )
						{
							Element oCheckElement = new Element( "CHECK" );
							
							String sEventId = oResultSet1.getString("event_id");
							String sCheckId = oResultSet1.getString("id");
							String sCheckDescription = oResultSet1.getString("description");
							String sUser = oResultSet1.getString("user_id");
							String sUserName = oResultSet1.getString("user_name");
							String sEventDate = oResultSet1.getString("event_date");
							String sEventTime = oResultSet1.getString("event_time");
							String sNcId = oResultSet1.getString("nc_id");
							String sNcDescription = oResultSet1.getString("nc_description");
							String sAcId = oResultSet1.getString("solution_id");
							String sAcDescription = oResultSet1.getString("solution_description");
							String sAuthorized = oResultSet1.getString("authorized_by");
							String sAuthorizedName = oResultSet1.getString("authorized_by_name");
							
							if ( !sCheckId.equals("") )
							{
								oCheckElement.setAttribute( "CHECK_ID", sCheckId );
								oCheckElement.setAttribute( "CHECK_DESCRIPTION", sCheckDescription );
								oCheckElement.setAttribute( "USER", sUser == null ? "" : sUser );
								oCheckElement.setAttribute( "USER_NAME", sUserName == null ? "" : sUserName );
								oCheckElement.setAttribute( "DATE", sEventDate == null ? "" : sEventDate );
								oCheckElement.setAttribute( "TIME", sEventTime == null ? "" : sEventTime );
								oCheckElement.setAttribute( "EVENT_ID", sEventId == null ? "" : sEventId );
								oCheckElement.setAttribute( "NC_ID", sNcId == null ? "" : sNcId );
								oCheckElement.setAttribute( "NC_DESCRIPTION", sNcDescription == null ? "" : sNcDescription );
								oCheckElement.setAttribute( "AC_ID", sAcId == null ? "" : sAcId );
								oCheckElement.setAttribute( "AC_DESCRIPTION", sAcDescription == null ? "" : sAcDescription );
								oCheckElement.setAttribute( "AUTHORIZED_BY", sAuthorized == null ? "" : sAuthorized );
								oCheckElement.setAttribute( "AUTHORIZED_BY_NAME", sAuthorizedName == null ? "" : sAuthorizedName );
								
								oPhaseElement.addContent( oCheckElement );
							}
						}
					} catch ( Exception e )
					{
						if( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e );
						else e.printStackTrace();
					} finally
					{
						try
						{
							if ( oResultSet1 != null )
							{
								oResultSet1.close();
								oResultSet1 = null;
							}
						} catch ( Exception e )
						{
							if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet1.close ", e );
							else e.printStackTrace();
						}
					}
					
					oRowlist.add( oPhaseElement );
				}
			} catch (Exception e)
			{
				if( m_oLogger != null ) m_oLogger.LogThrown("Error in getDDTChecksList ", e );
				else e.printStackTrace();
				
				return null;
			} finally
			{
				try
				{
					if ( oPreparedStatement != null )
					{
						oPreparedStatement.close();
						oPreparedStatement = null;
					}
				} catch ( Exception e )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e );
					else e.printStackTrace();
				}
				try
				{
					if ( oResultSet != null )
					{
						oResultSet.close();
						oResultSet = null;
					}
				} catch ( Exception e )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e );
					else e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
					oConnection = null;
				} catch ( Exception e )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else e.printStackTrace();
				}
			}
		}

		return oRowlist;
	}

	private List getItemTickets( Element oRowElement, String sLang )
	{
		ArrayList oRowlist = new ArrayList();
		
		try
		{
			List oParamList = oRowElement.getChildren( "PARAM" );
			
			String sJobId = ( ( Element ) oParamList.get(0) ).getText();
			String sItemLabel = ( ( Element ) oParamList.get(1) ).getText();
			String sSerialNumberId = "";
			
			if ( oParamList.size() > 2 )
			{
				sSerialNumberId = ( ( Element ) oParamList.get(2) ).getText();
			}

			String sItemId = sSerialNumberId.equals("") ? "label" + sItemLabel : sSerialNumberId;
			
			File[] oCeFiles = null;
			
			String sDotMatrixPdfFolder = System.getenv( "DOTMATRIX_PDF_DIR" ) + File.separator + "pdf" + File.separator + "reports";

			File oJobFolder = new File( new File( sDotMatrixPdfFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" + File.separator + sJobId );
			File oJobFolderError = new File( new File( sDotMatrixPdfFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" + File.separator + sJobId + "_error" );
			File oJobsFolder = new File( new File( sDotMatrixPdfFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" );
			
			if ( !isInsideFolder( oJobsFolder, oJobFolder ) || !isInsideFolder( oJobsFolder, oJobFolderError ) )
			{
				if( m_oLogger != null ) m_oLogger.LogDebug("Invalid job id: " + sJobId);
				return oRowlist;
			}
			
			if ( !oJobFolder.exists() )
			{
				boolean isCEEnabled = false;
				
				if ( checkPermission( "ce" ) )
				{
					isCEEnabled = true;
				}
				
				DocumentsCreator oDocumentsCreator = new DocumentsCreator( m_oDatabaseManager, m_oLogger, sDotMatrixPdfFolder, isCEEnabled );
				
				oDocumentsCreator.setJobId( sJobId );
				oDocumentsCreator.start();
				
				// wait up to 60 seconds for the job folder or its error folder to appear
				boolean isFolderFound = true;
				int iCount = 3600 / 15;
				
				while ( !oJobFolder.exists() && !oJobFolderError.exists() )
				{
					iCount--;
					
					Thread.sleep( 1000 / 4 );
					
					if ( iCount == 0 )
					{
						isFolderFound = false;
						break;
					}
				}
				if ( isFolderFound )
				{
					if ( oJobFolder.exists() )
					{
						if ( oJobFolder.listFiles() == null || oJobFolder.listFiles().length == 0 )
						{
							Thread.sleep( 2000 );
							oCeFiles = oJobFolder.listFiles();
						} else
						{
							oCeFiles = oJobFolder.listFiles();
						}
					} else if ( oJobFolderError.exists() )
					{
						oJobFolderError.delete();
					}
				}
			} else
			{
				oCeFiles = oJobFolder.listFiles();				
			}
					
			if ( oCeFiles != null )
			{
				for ( int i = 0; i < oCeFiles.length; i++ )
				{
					File oFile = oCeFiles[ i ];
					String sFileName = oFile.getName();
					
					// CE and spec files only when they belong to the item, any other file always
					if( ( sFileName.toLowerCase().contains( "_ce_" ) && sFileName.toLowerCase().contains( "_" + sItemId.toLowerCase() ) ) ||
						( sFileName.toLowerCase().contains( "spec_" ) && sFileName.toLowerCase().contains( "_" + sItemId.toLowerCase() ) ) ||
						( !sFileName.toLowerCase().contains( "_ce_" ) && !sFileName.toLowerCase().contains( "spec_" ) ) )

					{					
						Element oFileElement = new Element( "ROW" );
						
						String sFilePath = oFile.getAbsolutePath();
						sFilePath = sFilePath.replace( File.separator, "|" );
	
						oFileElement.setAttribute( "NAME", sFileName );
						oFileElement.setAttribute( "PATH", sFilePath );
	
						oRowlist.add( oFileElement );
					}
				}
			}
		} catch (Exception e)
		{
			if( m_oLogger != null ) m_oLogger.LogThrown("Error in getTickets ", e );
			else e.printStackTrace();
			
			return null;
		}

		return oRowlist;
	}

	private List getTickets( Element oRowElement )
	{
		ArrayList oRowlist = new ArrayList();
		
		try
		{
			String sJobId = oRowElement.getText();
			
			File[] oCeFiles = null;
			
			boolean isCEEnabled = false;
			
			if ( checkPermission( "ce" ) )
			{
				isCEEnabled = true;
			}
			
			String sDotMatrixPdfFolder = System.getenv( "DOTMATRIX_PDF_DIR" ) + File.separator + "pdf" + File.separator + "reports";

			File oJobFolder = new File( new File( sDotMatrixPdfFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" + File.separator + sJobId );
			File oJobFolderError = new File( new File( sDotMatrixPdfFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" + File.separator + sJobId + "_error" );
			File oJobsFolder = new File( new File( sDotMatrixPdfFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" );
			
			if ( !isInsideFolder( oJobsFolder, oJobFolder ) || !isInsideFolder( oJobsFolder, oJobFolderError ) )
			{
				if( m_oLogger != null ) m_oLogger.LogDebug("Invalid job id: " + sJobId);
				return oRowlist;
			}
			
			if ( !oJobFolder.exists() )
			{
				DocumentsCreator oDocumentsCreator = new DocumentsCreator( m_oDatabaseManager, m_oLogger, sDotMatrixPdfFolder, isCEEnabled );
				
				oDocumentsCreator.setJobId( sJobId );
				oDocumentsCreator.start();
				
				// wait up to 60 seconds for the job folder or its error folder to appear
				boolean isFolderFound = true;
				int iCount = 3600 / 15;
				
				while ( !oJobFolder.exists() && !oJobFolderError.exists() )
				{
					iCount--;
					
					Thread.sleep( 1000 / 4 );
					
					if ( iCount == 0 )
					{
						isFolderFound = false;
						break;
					}
				}
				if ( isFolderFound )
				{
					if ( oJobFolder.exists() )
					{
						if ( oJobFolder.listFiles() == null || oJobFolder.listFiles().length == 0 )
						{
							Thread.sleep( 2000 );
							oCeFiles = oJobFolder.listFiles();
						} else
						{
							oCeFiles = oJobFolder.listFiles();
						}
					} else if ( oJobFolderError.exists() )
					{
						oJobFolderError.delete();
					}
				}
			} else
			{
				oCeFiles = oJobFolder.listFiles();				
			}
					
			if ( oCeFiles != null )
			{
				for ( int i = 0; i < oCeFiles.length; i++ )
				{
					Element oFileElement = new Element( "ROW" );
					
					File oFile = oCeFiles[ i ];
					
					String sFileName = oFile.getName();
					String sFilePath = oFile.getAbsolutePath();
					sFilePath = sFilePath.replace( File.separator, "|" );

					oFileElement.setAttribute( "NAME", sFileName );
					oFileElement.setAttribute( "PATH", sFilePath );

					oRowlist.add( oFileElement );
				}
			}
		} catch (Exception e)
		{
			if( m_oLogger != null ) m_oLogger.LogThrown("Error in getTickets ", e );
			else e.printStackTrace();
			
			return null;
		}

		return oRowlist;
	}

	
	private static boolean isInsideFolder( File oBaseFolder, File oFile ) throws IOException
	{
		String sBasePath = oBaseFolder.getCanonicalPath();
		String sFilePath = oFile.getCanonicalPath();
		
		return sFilePath.startsWith( sBasePath.endsWith( File.separator ) ? sBasePath : sBasePath + File.separator );
	}
	
	// replaces the $1, $2, ... placeholders with the quoted parameter values
	public String setParameters( String sQuery, String[] sParamsList )
	{
		if ( sParamsList != null && sParamsList.length != 0 )
		{
			for( int i = 0; i < sParamsList.length; i++ )
			{
				String sMatcher = "$"+ String.valueOf(i+1) + "";
				String sValue = sParamsList[ i ] == null ? null : sParamsList[ i ].replace( "'", "''" );
				sQuery = sQuery.replace( sMatcher, "'"+ sValue +"'" );
			}
		}

		return sQuery;
	}

	private List getZoomerLayers( Element oRowElement )
	{
		ArrayList oRowlist = new ArrayList();

		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		Connection oConnection = null;
		ResultSet oResultSet = null;
		
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				if( m_oLogger != null ) m_oLogger.LogDebug("GET LAYERS..");
				
				sSqlQuery = m_oXMLSqlProperties.getProperty("layer_list");

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				
				oResultSet = oPreparedStatement.executeQuery();
				
		          List oLayerList = setRowFields( oResultSet, "ROW", "", null );
		          
		          if ( ( oLayerList != null ) && ( !oLayerList.isEmpty() ) )
		          {
		        	  Iterator oLayerIter = oLayerList.iterator();
		        	  
		        	  while ( oLayerIter.hasNext() )
		        	  {
		        		  Element oLayerElement = ( Element ) oLayerIter.next();
		        		  oRowlist.add( oLayerElement );
		        	  }
		          }	
			} catch (Exception e)
			{
				if( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e );
				else e.printStackTrace();
				
				return null;
			} finally
			{
				try
				{
					if ( oPreparedStatement != null )
					{
						oPreparedStatement.close();
						oPreparedStatement = null;
					}
				} catch ( Exception e )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e );
					else e.printStackTrace();
				}
				try
				{
					if ( oResultSet != null )
					{
						oResultSet.close();
						oResultSet = null;
					}
				} catch ( Exception e )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e );
					else e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
					oConnection = null;
				} catch ( Exception e )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else e.printStackTrace();
				}
			}
		}

		return oRowlist;
	}

    private List getZoomerImages( Element oRowElement ) {
        
        List oRowlist = new ArrayList();    
        
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;        
        
        Connection oConnection = m_oDatabaseManager.getConnection();
        if( oConnection != null ) {           
            try {
                if( m_oLogger != null )  m_oLogger.LogDebug("GET LAYERS.." );

                sSqlQuery = m_oXMLSqlProperties.getProperty( "zoomer_image_list" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oResultSet = oPreparedStatement.executeQuery();

                List oLayerList;                
                oLayerList = setRowFields( oResultSet, "ROW", "", null );

                if( oLayerList != null && !oLayerList.isEmpty() ) {
                    Iterator oLayerIter = oLayerList.iterator();
                    Element oLayerElement;

                    while ( oLayerIter.hasNext() ){
                        oLayerElement = (Element)oLayerIter.next();
                        
                        oRowlist.add( oLayerElement );
                    }
                }
            }
            catch ( Exception e ) {
                if( m_oLogger != null )  m_oLogger.LogThrown("Error: ", e );                                
                else                     e.printStackTrace();                 
                
                oRowlist = null;
            }
            finally {
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
                try { if ( oResultSet != null )         oResultSet.close();         oResultSet         = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oResultSet.close ",         e ); else e.printStackTrace(); }

                try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception e ) { if( m_oLogger != null )  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
            }
        }
        
        return oRowlist;
    }

    private List getItemData( Element oQueryElement ) {
        
        List oRowlist = new ArrayList();    
        
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;        
        
        Connection oConnection = m_oDatabaseManager.getConnection();
        if( oConnection != null ) {           
            try {
                String sType = "job";
                
                String sItemId = oQueryElement.getAttributeValue("id");                
                String sJobId = oQueryElement.getAttributeValue("job_id");
                if( sJobId == null ) {
                    sJobId = oQueryElement.getAttributeValue("customer_order_id");
                    sType = "customer_order";
                }
                
                if( m_oLogger != null )  m_oLogger.LogDebug("ITEM " + sItemId + ": edit..." );

                sSqlQuery = m_oXMLSqlProperties.getProperty( sType.equals("job") ? "get_item_data" : "get_co_item_data" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sItemId );
                oPreparedStatement.setString( 2, sJobId );
                
                oResultSet = oPreparedStatement.executeQuery();
                
                Element oItemElement = (Element)setRowFields( oResultSet, "ITEM", "", null ).get(0);
                
                // leggiamo le specifiche degli eventi che competono all'articolo
                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_item_times" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sItemId );
                oPreparedStatement.setString( 2, sJobId );
                
                oResultSet = oPreparedStatement.executeQuery();
                
                while( oResultSet.next() ) {
                    Element oItemTime = new Element("TIME");
                    oItemTime.setAttribute( "id", oResultSet.getString("time_id") );
                    oItemTime.setAttribute( "value", this.getFormattedTime( oResultSet.getLong("value") ) );
                    
                    oItemElement.addContent( oItemTime );
                }
                
                oRowlist.add( oItemElement );

            }
            catch ( Exception e ) {
                if( m_oLogger != null )  m_oLogger.LogThrown("Error: ", e );                                
                else                     e.printStackTrace();                 
                
                oRowlist = null;
            }
            finally {
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
                try { if ( oResultSet != null )         oResultSet.close();         oResultSet         = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oResultSet.close ",         e ); else e.printStackTrace(); }

                try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception e ) { if( m_oLogger != null )  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
            }
        }
        
        return oRowlist;
        
    }
    
    private List getReports( Element oQueryElement ) {
        List oRowlist = new ArrayList();    
        
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        
        Connection oConnection = m_oDatabaseManager.getConnection();
        if( oConnection != null ) {           
            try {
                String sQuery = oQueryElement.getAttributeValue("name");
                
                sSqlQuery = m_oXMLSqlProperties.getProperty( sQuery );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oResultSet = oPreparedStatement.executeQuery();

                ResultSetMetaData oResultSetMetaData = oResultSet.getMetaData();
                int iColCount = oResultSetMetaData.getColumnCount();
                
                
                while ( oResultSet.next() ){
                    Element oRowElement = new Element("ROW");
                    
                    for( int i = 1; i <= iColCount; i++ ) {
                        String sColumnName = oResultSetMetaData.getColumnName( i );
                        Object value = oResultSet.getObject( i );
                        if( value != null ) {
                            // per ora gestiamo solo i quattro report driver-related e user_activity_events_detail
                            if( ((String)value).equalsIgnoreCase("workstations_driver_report") ||
                                ((String)value).equalsIgnoreCase("jobs_driver_report") ||
                                ((String)value).equalsIgnoreCase("workstations_items_driver_report") ||
                                ((String)value).equalsIgnoreCase("jobs_items_driver_report") ) {
                                if( m_oActiveModules.checkIfModuleIsActive("DRIVER") ) {
                                    oRowElement.setAttribute( sColumnName.toUpperCase(), value.toString() );                                
                                }
                            }
                            else if( ((String)value).equalsIgnoreCase("user_activity_events_detail")) {
                                // mettiamo il menu solo se c'e' almeno una workstation gestita automaticametne
                                if( this.getAutomaticsWorkstations() > 0 ) {
                                    oRowElement.setAttribute( sColumnName.toUpperCase(), value.toString() );                                                                    
                                }
                            }
                            else {
                                oRowElement.setAttribute( sColumnName.toUpperCase(), value.toString() );                                
                            }
                        }
                        else {
                            oRowElement.setAttribute( sColumnName.toUpperCase(), "" );                            
                        }
                    }
                    
                    oRowlist.add( oRowElement );
                }
            }
            catch ( Exception e ) {
                if( m_oLogger != null )  m_oLogger.LogThrown("Error: ", e );                                
                else                     e.printStackTrace();                 
                
                oRowlist = null;
            }
            finally {
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
                try { if ( oResultSet != null )         oResultSet.close();         oResultSet         = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oResultSet.close ",         e ); else e.printStackTrace(); }

                try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception e ) { if( m_oLogger != null )  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
            }
        }
        return oRowlist;
    }
    
    
    private List getBarcodeData( String sBarcodeId, String sPhaseId ) {
        
        List oRowlist = new ArrayList();        
        Element oRowElement;

        String sSqlQuery = "";
        ResultSet oResultSet = null;
        PreparedStatement oPreparedStatement = null;
        

        Connection oConnection = m_oDatabaseManager.getConnection();
        if( oConnection != null ) {
            try {
                String sLevel = null;
                String sJobId = "";
                String sItemId = "";
                
                oRowElement = new Element("BARCODE");
                
                
                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_barcode" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sBarcodeId );                
                oResultSet = oPreparedStatement.executeQuery();
                
                while( oResultSet.next() ) {
                    sLevel = oResultSet.getString("description");
                }

                
                if( sLevel != null ) {
                    if( sLevel.equalsIgnoreCase("job") ||
                        sLevel.equalsIgnoreCase("lot") ) {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_by_barcode" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, "%" + sBarcodeId + "%" );
                        oResultSet = oPreparedStatement.executeQuery();

                        while( oResultSet.next() ) {
                            sJobId = oResultSet.getString("id");
                        }
                    }
                    else {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_bom_by_barcode" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sBarcodeId );
                        oPreparedStatement.setString( 2, sPhaseId );
                        oPreparedStatement.setString( 3, sBarcodeId );
                        oResultSet = oPreparedStatement.executeQuery();

                        int iNumEvents;
                        while( oResultSet.next() ) {
                            sJobId = oResultSet.getString("job_id");
                            sItemId = oResultSet.getString("voce");
                            
                            iNumEvents = oResultSet.getInt("num_events");
                            
                            // se trova un'articolo dove non ci sono ancora riconsuntivi va "a colpo sicuro"
                            if( iNumEvents == 0 ) break;
                        }
                    }
                    
                    oRowElement.setAttribute("barcode", sBarcodeId );
                    oRowElement.setAttribute("barcode_level", sLevel );
                    oRowElement.setAttribute("job_id", sJobId );                        
                    oRowElement.setAttribute("item", ((sItemId.length() == 1 ? "0" : "") + sItemId) );                        
                    }
                else {
                    oRowElement.setAttribute("error", "barcode " + sBarcodeId + " sconosciuto" );                        
                    }
                
                oRowlist.add( oRowElement );                    
            }
            catch ( Exception e ) {
                if( m_oLogger != null )  m_oLogger.LogThrown("Error in getBarcodeData ", e );
                else                     e.printStackTrace();                                 
                
                oRowlist = null;
            }
            finally {
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
                try { if ( oResultSet != null )         oResultSet.close();         oResultSet         = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oResultSet.close ",         e ); else e.printStackTrace(); }

                try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception e ) { if( m_oLogger != null )  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
            }
        }
        
        return oRowlist;
    }    

	/**
	 * Questo metodo serve per controllare la password dell'utente
	 *
	 * @param oQueryElement
	 *            L'elemento che mi descrive la query e i parametri passati
	 *
	 */
	private List checkPassword(Element oQueryElement) {
		ArrayList oRowlist = new ArrayList();
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;

		/* check the connection */
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				/* mi prendo l'utente */
				String sUserId = oQueryElement.getAttributeValue("username");
				String sPassword = oQueryElement.getAttributeValue("password");

				/* Crea il primo ROW */
				Element oRowElement = new Element("ROW");

				String sDBPassword = "";
				boolean bUserFound = false;

				/* prendo l'sql */
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_password");

				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);

				/* scateno la query */
				oResultSet = oPreparedStatement.executeQuery();

				while (oResultSet.next()) {
					sDBPassword = oResultSet.getString("password");
					bUserFound = true;
				}

				String sResult = "";
				if (bUserFound && sDBPassword.equals(sPassword)) {
					sResult = "OK";
				} else {
					sResult = "KO";
				}

				/* poi devo mettere il risultato del controllo */
				oRowElement.setAttribute("result", sResult);

				/* poi la aggiungo alla lista */
				oRowlist.add(oRowElement);

			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in checkPassword ", e);
				} else {
					e.printStackTrace();
				}
				return null;
			} finally {
				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}

		return oRowlist;
	}

	/**
	 * Questo metodo serve per ottenere la configurazione per l'invio mail
	 * 
	 * 
	 */
	private List getMailConfiguration() {
		ArrayList oRowlist = new ArrayList();

		try {

			String sServiceActive = "";
			String sRecipients = "";

			if (m_oNOS2MailConfiguration.isSendErrors()) {
				sServiceActive = "1";
			} else {
				sServiceActive = "0";
			}

			sRecipients = m_oNOS2MailConfiguration.getErrorsRecipients();

			// devo mettere un nodo per ogni token
			StringTokenizer oStringTokenizer = new StringTokenizer(sRecipients, ";");

			if (oStringTokenizer.countTokens() != 0) {
				while (oStringTokenizer.hasMoreTokens()) {
					String sToken = oStringTokenizer.nextToken();

					/* Crea il ROW del destinatario */
					Element oRowElement = new Element("ROW");

					oRowElement.setAttribute("enabled", sServiceActive);
					oRowElement.setAttribute("recipient", sToken);
					/* poi la aggiungo alla lista */
					oRowlist.add(oRowElement);
				}
			} else {
				/* Crea il primo ROW */
				Element oRowElement = new Element("ROW");

				oRowElement.setAttribute("enabled", sServiceActive);
				oRowElement.setAttribute("recipient", "");
				/* poi la aggiungo alla lista */
				oRowlist.add(oRowElement);
			}
		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in getMailConfiguration ", e);
			} else {
				e.printStackTrace();
			}
			return null;
		}
		return oRowlist;
	}

	/**
	 * Questo metodo serve per aggiornare la configurazione per l'invio mail
	 * 
	 * @param oRowElement
	 *            L'elemento che mi descrive i dati della mail da aggiornare
	 *
	 */
	private int updateMailConfiguration(Element oRowElement) {
		/* variabile per il result */
		int iResult = 0;

		try {
			String sEnabled = oRowElement.getAttributeValue("enabled");
			String sRecipients = oRowElement.getAttributeValue("recipients");

			m_oNOS2MailConfiguration.setIsSendErrors(sEnabled.equals("1"));
			m_oNOS2MailConfiguration.setErrorsRecipients(sRecipients);

			m_oNOS2MailConfiguration.updateConfiguration();

			/* memorizzo anche su file */
			String sFileName = m_oNOS2Configuration.getWorkingFolder() + File.separator + "config" + File.separator
					+ "mail_config.prop";

			m_oNOS2MailConfiguration.save(sFileName);

		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in updateMailConfiguration ", e);
			} else {
				e.printStackTrace();
			}
		}

		return iResult;
	}

	/**
	 * Questo metodo serve per inserire un nuovo job
	 * 
	 * @param oRowElement
	 *            L'elemento che mi descrive i dati del job
	 *
	 */
	private String insertJob(Element oRowElement) {
		String sException = "";
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;

		/* check the connection */
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				/* mi prendo l'id */
				String sJobId = oRowElement.getAttributeValue("id");
				String sPrint = oRowElement.getAttributeValue("print");

				/*
				 * devo vedere se c'è già il job oppure il customer_order,
				 * altrimenti devo crearli
				 */

				sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_2");

				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sJobId);

				/* scateno la query */
				oResultSet = oPreparedStatement.executeQuery();

				if (oResultSet.next()) { /* il job è presente */

					/* creo il JOBS */
					Element oJobElement = new Element("JOBS");

					Element oJobElement1 = (Element) oRowElement.clone();

					/* elimino il campo name e gli altri non del job */
					oJobElement1.removeAttribute("name");
					oJobElement1.removeAttribute("id");
					oJobElement1.removeAttribute("customer_id");
					oJobElement1.removeAttribute("destination_id");
					oJobElement1.removeAttribute("insert_date");
					oJobElement1.removeAttribute("print");

					/* inserisco l'id */
					oJobElement.setAttribute("id", "id=" + sJobId);

					/* devo inserire tutti i attribute di oJobElement1 */
					List oAttributes = oJobElement1.getAttributes();

					if (oAttributes != null) {
						/* scorro le attribute */
						Iterator iter = oAttributes.iterator();

						while (iter.hasNext()) {
							/* recupero un elemento */
							Attribute oAttribute = (Attribute) iter.next();
							Attribute oAttribute1 = (Attribute) oAttribute.clone();
							oJobElement.setAttribute(oAttribute1);
						}
					}

					/* faccio l'update del job */
					executeUpdate(oJobElement);

					/* creo l'imput per il customer_order */
					Element oCustomerOrderElement = new Element("CUSTOMER_ORDERS");
					oCustomerOrderElement.setAttribute("id", "id=" + sJobId);
					oCustomerOrderElement.setAttribute("customer_id",
							(oRowElement.getAttributeValue("customer_id") != null)
									? oRowElement.getAttributeValue("customer_id") : "");
					oCustomerOrderElement.setAttribute("destination_id",
							(oRowElement.getAttributeValue("destination_id") != null)
									? oRowElement.getAttributeValue("destination_id") : "");
					oCustomerOrderElement.setAttribute("description",
							(oRowElement.getAttributeValue("description") != null)
									? oRowElement.getAttributeValue("description") : "");
					oCustomerOrderElement.setAttribute("end_date",
							(oRowElement.getAttributeValue("end_date") != null)
									? oRowElement.getAttributeValue("end_date") : "null");

					/* faccio l'update del customer_order */
					executeUpdate(oCustomerOrderElement);

				} else { /* verifico se ho un customer_order con questo id */

					sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_by_code");

					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sJobId);

					/* scateno la query */
					oResultSet = oPreparedStatement.executeQuery();

					if (oResultSet.next()) {

						/* creo l'imput per il customer_order */
						Element oCustomerOrderElement = new Element("CUSTOMER_ORDERS");
						oCustomerOrderElement.setAttribute("id", "id=" + sJobId);
						oCustomerOrderElement.setAttribute("customer_id",
								(oRowElement.getAttributeValue("customer_id") != null)
										? oRowElement.getAttributeValue("customer_id") : "");
						oCustomerOrderElement.setAttribute("destination_id",
								(oRowElement.getAttributeValue("destination_id") != null)
										? oRowElement.getAttributeValue("destination_id") : "");
						oCustomerOrderElement.setAttribute("description",
								(oRowElement.getAttributeValue("description") != null)
										? oRowElement.getAttributeValue("description") : "");
						oCustomerOrderElement.setAttribute("end_date",
								(oRowElement.getAttributeValue("end_date") != null)
										? oRowElement.getAttributeValue("end_date") : "null");

						/* faccio l'update del customer_order */
						executeUpdate(oCustomerOrderElement);

					} else { /* vuol dire che devo creare un nuovo job */

						String sJobBarcode = getBarcode();

						/* prima devo creare l'elemento customer_orders */
						/* clono l'elemento per averlo uguale */
						Element oCustomerOrderElement = (Element) oRowElement.clone();

						/* elimino i campi name, barcode, time e print */
						oCustomerOrderElement.removeAttribute("name");
						oCustomerOrderElement.removeAttribute("barcode");
						oCustomerOrderElement.removeAttribute("time");
						oCustomerOrderElement.removeAttribute("print");

						/* per i nuovi job */
						oCustomerOrderElement.setAttribute("web_created", "1");

						/* imposto il sJobBarcode */
						oCustomerOrderElement.setAttribute("barcode", sJobBarcode);

						/* inserisco il customer order dentro il database */
						XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
						String sInsertResult = oUtil.insertRow(oCustomerOrderElement, "customer_orders");

						if (sInsertResult.equalsIgnoreCase("OK")) {
							if (m_oLogger != null) {
								m_oLogger.LogDebug("inserito customer_order " + sJobId);
							}

							/*
							 * adesso devo creare il nuovo barcode per la
							 * commessa
							 */
							Element oBarcodeElement = new Element("barcodes");
							oBarcodeElement.setAttribute("id", sJobBarcode);
							oBarcodeElement.setAttribute("description", "job");

							/* inserisco il barcode */
							sInsertResult = oUtil.insertRow(oBarcodeElement, "barcodes");

							if (sInsertResult.equalsIgnoreCase("OK")) {
								if (m_oLogger != null) {
									m_oLogger.LogDebug("inserito nuovo barcode di commessa " + sJobBarcode);
								}
							}

							/* adesso creo il job */
							/* prima devo creare l'elemento jobs */
							Element oJobElement = (Element) oRowElement.clone();

							/* elimino il campo name e gli altri non del job */
							oJobElement.removeAttribute("name");
							oJobElement.removeAttribute("customer_id");
							oJobElement.removeAttribute("destination_id");
							oJobElement.removeAttribute("print");

							oJobElement.setAttribute("customer_order_id", sJobId);

							oJobElement.setAttribute("barcode", sJobBarcode);
							oJobElement.setAttribute("web_created", "1");

							/*
							 * inserisco il jobs web_created=1 dentro il
							 * database
							 */
							sInsertResult = oUtil.insertRow(oJobElement, "jobs");

							if (sInsertResult.equalsIgnoreCase("OK")) {
								if (m_oLogger != null) {
									m_oLogger.LogDebug("inserito job " + sJobId);
								}
							}

							/* creo la relazione customer_orders_x_barcodes */
							sSqlQuery = m_oXMLSqlProperties.getProperty("insert_customer_order_x_barcode");

							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sJobId);
							oPreparedStatement.setString(2, sJobBarcode);
							oPreparedStatement.execute();

							/* creo la relazione job_x_barcodes */
							sSqlQuery = m_oXMLSqlProperties.getProperty("insert_jobs_x_barcodes");

							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sJobId);
							oPreparedStatement.setString(2, sJobBarcode);
							oPreparedStatement.execute();
						}
					}
				}
				if (sPrint != null && !sPrint.equals("")) {
					/* faccio partire l'invio mail job_open */
					JobReports oJobReports = new JobReports(m_oDatabaseManager, m_oMailManager, m_oLogger, "job_open");
					oJobReports.setJobId(sJobId);

					oJobReports.start();
				}
			} catch (Exception e) {
				sException = e.getMessage();
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in insertJob ", e);
				} else {
					e.printStackTrace();
				}

			} finally {
				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		return sException;
	}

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
									oPreparedStatement.setInt( 8, 1 );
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
									oPreparedStatement.setInt( 8, 1 );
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

    private void setImage( String sImageName )
    {
    	PreparedStatement oPreparedStatement = null;

    	Connection oConnection;
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
	    	try
	    	{
	            File file = new File( sImageName );
	            String sSqlQuery = "INSERT INTO images (path, data) VALUES (?, ?)";
	            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
	            oPreparedStatement.setString (1, file.getName());
	            oPreparedStatement.setBytes  (2, ImageToByte(file));
	            oPreparedStatement.executeUpdate();
	            oPreparedStatement.close();
	        }
	        catch( Exception e )
	        {
	            if( m_oLogger != null )
	                m_oLogger.LogThrown( "Error in setImage ", e );
	            else
	                e.printStackTrace();
	        }
	        finally
	    	{
	            try
	            {
	                if( oPreparedStatement != null )
	                    oPreparedStatement.close();
	                oPreparedStatement = null;
	            }
	            catch (Exception e)
	            {
	                if( m_oLogger != null )
	                    m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
	                else
	                    e.printStackTrace();
	            }
	            
	            try
	            {
	                m_oDatabaseManager.closeConnection( oConnection );
	            }
	            catch( Exception e)
	            {
	                if( m_oLogger != null )
	                    m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
	                else
	                    e.printStackTrace();
	            }
	    	}
        }
    }

    private byte[] ImageToByte(File file) throws FileNotFoundException, IOException
    {
        FileInputStream oFinputStream   = new FileInputStream(file);
        ByteArrayOutputStream oOutputStream = new ByteArrayOutputStream();
        byte[] byBuffer = new byte[1024];
        int readNum;
        try
        {        
            while((readNum = oFinputStream.read(byBuffer)) != -1)
            {
                oOutputStream.write(byBuffer, 0, readNum);
            }
        }
        catch (IOException ex)
        {
            if( m_oLogger != null )
                m_oLogger.LogThrown( "Error: ", ex );
            else
                ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(oFinputStream != null)
                    oFinputStream.close();
                oFinputStream = null;
            }
            catch (Exception e)
            {
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during oFinputStream.close ", e );
                else
                    e.printStackTrace();
            }
            try
            {
                // the stream is still read below, so it is closed but kept
                if(oOutputStream != null)
                    oOutputStream.close();
            }
            catch (Exception e)
            {
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during oOutputStream.close ", e );
                else
                    e.printStackTrace();
            }
        }
        return oOutputStream.toByteArray();
    }
    
    
  //getImage
    public boolean getImage(int id)
    {
    
	    boolean returnValue = true;
	    byte[] byteImg = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet 				 = null;

		Connection oConnection;
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
			try
			{
		        String sSqlQuery = "SELECT * FROM images WHERE id = ?";
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setInt( 1, id );
				oResultSet = oPreparedStatement.executeQuery();
		        while(oResultSet.next())
		        {
		        	byteImg = oResultSet.getBytes("data");
		        	String sFileName = oResultSet.getString("path");
		        	XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
		        	oUtil.saveOutputImage(byteImg, sFileName, m_sOutFolderName);
		        }
		         
		    }
		    catch( Exception e )
		    {
		    	returnValue = false;
		        if( m_oLogger != null )
		            m_oLogger.LogThrown( "Error in getImage ", e );
		        else
		            e.printStackTrace();
		    }
		    finally
			{
			    try
			    {
			        if( oPreparedStatement != null )
			            oPreparedStatement.close();
			        oPreparedStatement = null;
			    }
			    catch (Exception e)
			    {
			        if( m_oLogger != null )
			            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
			        else
			            e.printStackTrace();
			    }
			    
			    try
			    {
			        if( oResultSet != null )
			            oResultSet.close();
			        oResultSet = null;
			    }
			    catch (Exception e)
			    {
			        if( m_oLogger != null )
			            m_oLogger.LogThrown( "Error during oResultSet.close ", e );
			        else
			            e.printStackTrace();
			    }
			    
			    try
			    {
			        m_oDatabaseManager.closeConnection( oConnection );
			    }
			    catch( Exception e)
			    {
			        if( m_oLogger != null )
			            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
			        else
			            e.printStackTrace();
			    }
			}
        }
        return returnValue;
    }
    
    
    public InputStream getImageFromDB(String cdata)
    {
        InputStream oInputStream = null;
        try
        {
            if( cdata != null && !cdata.equalsIgnoreCase("") )
            {
            	byte[] decodedBytes = Base64Coder.decode(cdata);
            	XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
            	oUtil.saveOutputImage(decodedBytes, "prova.jpg", m_sOutFolderName);
            }
        }
        catch( Exception e )
        {
            if( m_oLogger != null )
                m_oLogger.LogThrown( "Error: ", e );
            else
                e.printStackTrace();
        }

        return oInputStream;
    }

    public void saveImage( Element oRootElement )
    {
        PreparedStatement oPreparedStatement = null;

        Connection oConnection;
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            InputStream oInputStream = null;
            try
            {
                String cdata 				= oRootElement.getChild("IMG").getText();
                String sImgName  			= oRootElement.getAttributeValue("name");
                String sModule   			= oRootElement.getAttributeValue("module");
            	String sDescription 		= oRootElement.getAttributeValue("description");

                if( !cdata.equalsIgnoreCase("") )
                {
                    oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("insert_image") );

                    oPreparedStatement.setString(1, sImgName );
                    
                    cdata = cdata.replaceAll("\\r", "");
                    cdata = cdata.replaceAll("\\n", "");
                    cdata = cdata.replaceAll(" ", "");
                    cdata = cdata.replaceAll("\\t", "");
                    
                    byte[] decodedBytes = Base64Coder.decode(cdata);
                    oInputStream = new ByteArrayInputStream(decodedBytes);
                    
                    oPreparedStatement.setBinaryStream(2, oInputStream, decodedBytes.length );

                    if(sModule.equalsIgnoreCase("designer") || sModule.equalsIgnoreCase("zoomer"))
                        oPreparedStatement.setString(3, "zoomer");
                    else
                        oPreparedStatement.setNull(3, Types.VARCHAR);

                    
                    if(sDescription != null)
                        oPreparedStatement.setString(4, sDescription);
                    else
                        oPreparedStatement.setString(4,"");

                    long lInsertedImg = 0;
                    ResultSet oResultSet = oPreparedStatement.executeQuery();
                    if( oResultSet.next() )
                        lInsertedImg = oResultSet.getLong( 1 );
                }
            }
            catch( Exception e )
            {
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error saveImage ", e );
                else
                    e.printStackTrace();
            }
            finally
            {
                try
                {
                    if( oInputStream != null )
                        oInputStream.close();
                    oInputStream = null;
                }
                catch( Exception e )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oInputStream.close ", e );
                    else
                        e.printStackTrace();
                }

                try
                {
                    if( oPreparedStatement != null )
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                }
                catch( Exception e )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    else
                        e.printStackTrace();
                }

                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception e )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else
                        e.printStackTrace();
                }
            }
        }
    }


    private String updateJobFields( String sJobId )
    {
    	String sException = "";
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Connection oConnection;
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try
            {
                ArrayList oPhaseTypologies = new ArrayList();

                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_items_fpc_phases" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sJobId );
                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
                {
                    String sPhaseTypologyId = oResultSet.getString( "id" );
                    String sOperationsNumber = oResultSet.getString( "operations_number_id" );
                    String[] oPhaseTypology = { sPhaseTypologyId, sOperationsNumber };
                    oPhaseTypologies.add( oPhaseTypology );
                }

                double dJobUnits = 0;
                long lJobTime = 0;

                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_units_and_time" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sJobId );
                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
                {
                    dJobUnits = oResultSet.getDouble( "units" );
                    if( dJobUnits != 0 )
                    {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "update_job_units" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setDouble( 1, dJobUnits );
                        oPreparedStatement.setString( 2, sJobId );
                        oPreparedStatement.executeUpdate();
                    }

                    lJobTime = oResultSet.getLong( "time" );
                    if( lJobTime != 0 )
                    {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "update_job_time" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setLong( 1, lJobTime );
                        oPreparedStatement.setString( 2, sJobId );
                        oPreparedStatement.executeUpdate();
                    }
                }

                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_sum_items_times" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sJobId );
                oPreparedStatement.setString( 2, sJobId );
                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
                {
                    String sTimeId = oResultSet.getString( "time_id" );
                    long lTime = oResultSet.getLong( "time" );
                    if( lTime != 0 )
                    {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "update_jobs_x_times" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setLong( 1, lTime );
                        oPreparedStatement.setString( 2, sJobId );
                        oPreparedStatement.setString( 3, sTimeId );
                        oPreparedStatement.executeUpdate();
                    }
                }

            }
            catch (Exception e)
            {
                sException = e.getMessage();
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error in updateJobFields ", e );
                else
                    e.printStackTrace();
            }
            finally
        	{
                try
                {
                    if( oPreparedStatement != null )
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                }
                catch (Exception e)
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    else
                        e.printStackTrace();
                }
                // close result set
                try
                {
                    if( oResultSet != null )
                        oResultSet.close();
                    oResultSet = null;
                }
                catch (Exception e)
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                    else
                        e.printStackTrace();
                }
                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception e)
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else
                        e.printStackTrace();
                }
        	}
        }
        return sException;
    }

  private String getBarcode( )
  {
    String sBarcode = "";
    
    PreparedStatement oPreparedStatement = null;
    ResultSet         oResultSet         = null;

    Connection oConnection                 = null;
    
    if ( ( oConnection = m_oDatabaseManager.getConnection( ) ) != null )
    {
      try
      {
      
        // ************ MAX BARCODE
    
        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_max_job_barcode" ) );
        oResultSet         = oPreparedStatement.executeQuery( );
        
        if ( oResultSet.next( ) )
        {
          sBarcode = oResultSet.getString( 1 );          
          
          if ( sBarcode != null )
          {
            if ( !( sBarcode.equalsIgnoreCase( "" ) ) && sBarcode.length( ) == 12 )
            {
              sBarcode = sBarcode.substring( 2, 6 );
              sBarcode = new Integer( new Integer( sBarcode ).intValue( ) + 1 ).toString( );
            }
            else
            {
              sBarcode = "0001";
            }              
          }
          else
          {
            sBarcode = "0001";
          }          
        }
        else
        {
          sBarcode = "0001";
        }                  
      }
      catch( Exception oException )
      {
        if ( m_oLogger != null )
        {
          m_oLogger.LogThrown( "Error: ", oException );
        }
        else
        {
          oException.printStackTrace( );          
        }
        
        sBarcode = "0001";
      }
      finally
      {
        try
        {
          if ( oPreparedStatement != null )
          {
            oPreparedStatement.close( );            
          }
          
          oPreparedStatement = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException ); 
          }
          else
          {
            oException.printStackTrace( );
          }
        }
        
        try
        {
          if ( oResultSet != null )
          {
            oResultSet.close( );            
          }
          
          oResultSet = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oResultSet.close ", oException ); 
          }
          else
          {
            oException.printStackTrace( );            
          }
        }
        
        try
        {
          m_oDatabaseManager.closeConnection( oConnection );           
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException ); 
          }
          else
          {
            oException.printStackTrace( );
          }
        }  
      }

      GregorianCalendar oAnnoCal = new GregorianCalendar( );
      int               iYear    = oAnnoCal.get( GregorianCalendar.YEAR );
      
      String sYear  = new Integer( iYear ).toString( ).substring( 3, 4 );
      
      int iNTest = 4 - sBarcode.length( );
      for ( int i = 0; i < iNTest; i++ )
      {
        sBarcode = "0" + sBarcode;
      }
      sBarcode = "2" + sYear + sBarcode + "000000";    
      
      if ( m_oLogger != null )
      {
        m_oLogger.LogDebug( "------ BARCODE = " + sBarcode );
      }
    }    
    
    return sBarcode;
  }
 
  
  private String getDop( )
  {
    String sDop = "";
    
    PreparedStatement oPreparedStatement = null;
    ResultSet         oResultSet         = null;

    Connection oConnection                 = null;
    
    if ( ( oConnection = m_oDatabaseManager.getConnection( ) ) != null )
    {
      try
      {
        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_last_dop" ) );
        oResultSet         = oPreparedStatement.executeQuery( );        
    
        if ( oResultSet.next( ) )
        {
          sDop = oResultSet.getString( 1 );
      
          if ( sDop != null )
          {
            sDop = sDop.substring( 0, 5 );
            sDop = new Integer( new Integer( sDop ).intValue( ) - 1 ).toString( ); 
          }
          else
          {
            sDop = "99999";
          }
        }
      }
      catch( Exception oException )
      {
        if ( m_oLogger != null )
        {
          m_oLogger.LogThrown( "Error: ", oException );
        }
        else
        {
          oException.printStackTrace( );          
        }
        
        sDop = "99999";
      }
      finally
      {
        try
        {
          if ( oPreparedStatement != null )
          {
            oPreparedStatement.close( );            
          }
          
          oPreparedStatement = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException ); 
          }
          else
          {
            oException.printStackTrace( );
          }
        }
        
        try
        {
          if ( oResultSet != null )
          {
            oResultSet.close( );            
          }
          
          oResultSet = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oResultSet.close ", oException ); 
          }
          else
          {
            oException.printStackTrace( );            
          }
        }
        
        try
        {
          m_oDatabaseManager.closeConnection( oConnection );           
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException ); 
          }
          else
          {
            oException.printStackTrace( );
          }
        }  
      }

      GregorianCalendar tCalendar    = new GregorianCalendar( );
      SimpleDateFormat  oSimpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
      
      sDop += "-CPR-" + oSimpleDateFormat.format( new Timestamp( System.currentTimeMillis( ) ) );      
    }    
    
    return sDop;
  }
    
  
  private int executeUpdate( Element oTableElement )
  {
    int iResult        = 0;
    String sSqlQuery = "";

    PreparedStatement oPreparedStatement = null;
    
    Connection oConnection                 = null;
    
    if ( ( oConnection = m_oDatabaseManager.getConnection( ) ) != null )
    {
      try
      {
        String sQuery      = "UPDATE " + toIdentifier( oTableElement.getName( ) ).toLowerCase( ) + " SET ";
        String sQueryWhere = "";
        
        List        oAttributeList         = oTableElement.getAttributes( );
    
        if ( oAttributeList != null && oAttributeList.size( ) != 0 )
        {        
          Iterator oAttributeListIterator = oAttributeList.iterator( );
          
          while ( oAttributeListIterator.hasNext( ) )
          {
            Attribute oAttribute      = null;

            oAttribute = ( Attribute )oAttributeListIterator.next( );

            String                sAttributeName;
            String                sAttributeValue;
           
            sAttributeName  = oAttribute.getName( );
            sAttributeValue = oAttribute.getValue( );                
            
            if ( !( sAttributeName.equalsIgnoreCase( "id" ) ) )
            {
              if ( sAttributeName.equalsIgnoreCase( "new_id" ) )
              {
                sAttributeName = "id";
              }
              
              sAttributeName = toIdentifier( sAttributeName );
              
              if ( ( sAttributeValue.equalsIgnoreCase( "true" ) || 
                     sAttributeValue.equalsIgnoreCase( "false" ) || 
                     sAttributeValue.equalsIgnoreCase( "null" ) ) && 
                     !( oTableElement.getName( ).equalsIgnoreCase( "TIMEMARKER_RULES" ) ) )
              {
                sQuery += sAttributeName + "=" + sAttributeValue + ",";                    
              }
              else
              {
                sQuery += sAttributeName + "=" + "'" + sAttributeValue.replace( "'", "''" ) + "'" + ",";                        
              }
            }
            else
            {
              // The id attribute holds the key columns as "name=value" pairs separated by ';'
              StringTokenizer oStringTokenizer = null;
                   
              oStringTokenizer = new StringTokenizer( oAttribute.getValue( ), ";" );
            
              int iNumId = oStringTokenizer.countTokens( );
          
              String sToken = null;
              int    iCount = 0;
              
              while ( oStringTokenizer.hasMoreTokens( ) )
              {
                sToken = oStringTokenizer.nextToken( ) ;      
              
                sAttributeName  = toIdentifier( sToken.substring( 0, sToken.indexOf( "=" ) ).trim( ) );
                sAttributeValue = sToken.substring( sToken.indexOf( "=" ) + 1 );

                if ( oTableElement.getName( ).equalsIgnoreCase( "items" ) && 
                     sAttributeName.equalsIgnoreCase( "id" ) )
                {
                  sQueryWhere += sAttributeName + "=" + "'" + sAttributeValue.replace( "'", "''" ) + "'"+ "::BIGINT";                     
                }
                else
                {
                  sQueryWhere += sAttributeName + "=" + "'" + sAttributeValue.replace( "'", "''" ) + "'";                     
                }
                
                if ( iCount != iNumId - 1 )
                sQueryWhere += " AND ";
                  
                iCount++;
              }
            }
          }
        }         

        if ( sQuery.endsWith( "," ) )
        {
          sQuery = sQuery.substring( 0, sQuery.length( ) - 1 );
        }
        
        if ( !( sQueryWhere.equalsIgnoreCase( "" ) ) )
        {
          sQuery = sQuery + " WHERE " + sQueryWhere; 
        }
        
        sSqlQuery = sQuery;
        
        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
          
        iResult = (int)( oPreparedStatement.executeUpdate( ) );
      }
      catch ( Exception oException )
      {
        if ( m_oLogger != null )
        {
          m_oLogger.LogThrown( "Error in executeUpdate ", oException );
        }
        else
        {
          oException.printStackTrace( );          
        }          
      }
      finally
      {
        try
        {
          if ( oPreparedStatement != null )
          {
            oPreparedStatement.close( );            
          }
          
          oPreparedStatement = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException ); 
          }
          else
          {
            oException.printStackTrace( );            
          }
        }
        
        try
        {
          m_oDatabaseManager.closeConnection( oConnection );           
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );             
          }
          else
          {
            oException.printStackTrace( );            
          }
        }
      }    
    }
    
    return iResult;
  }  
  
  
  private static String toIdentifier( String sName ) throws SQLException
  {
    if ( sName == null || !sName.matches( "[A-Za-z_][A-Za-z0-9_]*" ) )
    {
      throw new SQLException( "Invalid identifier: " + sName );
    }
    
    return sName;
  }
  
  
  private boolean insertTimes( List    oTimeList,
                               String  sCode,
                               String  sTable )
  {
    boolean isResultOk = true;
    
    String sSqlQuery = "";
        
    PreparedStatement oPreparedStatement = null;
    
    Connection        oConnection        = null;

    ResultSet         oResultSet         = null;

    if ( ( oConnection = m_oDatabaseManager.getConnection( ) ) != null )
    {
      try
      {            
        if ( oTimeList != null && oTimeList.size( ) != 0 )
        {        
          Iterator oTimeListIterator = oTimeList.iterator( );       
        
          while ( oTimeListIterator.hasNext( ) )
          {
            String  sTimeCode  = null;
            Element oTimeElement = null;
            
            oTimeElement = ( Element )oTimeListIterator.next( );
            sTimeCode    = oTimeElement.getAttributeValue( "id" );

            // Faccio il controllo se esiste o no il TIME CODE
            // Se non esiste il time code va inserito
                        
            String sTimeId = null;
            
            sSqlQuery          = m_oXMLSqlProperties.getProperty( "select_time_by_code" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            
            oPreparedStatement.setString( 1, sTimeCode );
            
            oResultSet = oPreparedStatement.executeQuery( );
            
            if ( oResultSet.next( ) )
            {
              sTimeId = oResultSet.getString( "id" );
            }
            
            if ( sTimeId == null )
            {
              // Inserimento del time code
              
              sSqlQuery          = m_oXMLSqlProperties.getProperty( "insert_time" );
              oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
              
              oPreparedStatement.setString( 1, sTimeCode );
              
              oPreparedStatement.execute( );                 
            }
            else
            {
              // il time code esiste GIA
              sTimeCode = sTimeId;
            }              
                        
            long lTimeValue = 0l;
            
            try
            {
              lTimeValue = Long.valueOf( oTimeElement.getAttributeValue( "value" ) );
            }
            catch ( Exception oException )
            {
              // a missing or non-numeric value stays 0
            }
            
            // INSERIMENTO DEL TIME
            try
            {
              sSqlQuery          = m_oXMLSqlProperties.getProperty( "insert_" + sTable );          
              oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
              
              oPreparedStatement.setString( 1, sCode );
              oPreparedStatement.setString( 2, sTimeCode );
              oPreparedStatement.setLong( 3, lTimeValue );            
              
              oPreparedStatement.execute( );          
            }
            catch ( SQLException oSqlException )
            {
              sSqlQuery          = m_oXMLSqlProperties.getProperty( "update_" + sTable );
              oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
              
              oPreparedStatement.setLong( 1, lTimeValue );
              oPreparedStatement.setString( 2, sCode );
              oPreparedStatement.setString( 3, sTimeCode );            

              oPreparedStatement.executeUpdate( );              
            }
          }
        }
      }
      catch ( Exception oException )
      {
        if ( m_oLogger != null )
        {
          m_oLogger.LogThrown( "Error: ", oException );
        }
        else
        {
          oException.printStackTrace( );          
        }
        
        isResultOk = false;
      }
      finally
      {
        try
        {
          if ( oPreparedStatement != null )
          {
            oPreparedStatement.close( );            
          }
          
          oPreparedStatement = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
          }
          else
          {
            oException.printStackTrace( );
          }
        }
        
        try
        {
          if ( oResultSet != null )
          {
            oResultSet.close( );            
          }
          
          oResultSet = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oResultSet.close ", oException ); 
          }
          else
          {
            oException.printStackTrace( );            
          }
        }

        try
        {
          m_oDatabaseManager.closeConnection( oConnection );           
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException ); 
          }
          else
          {
            oException.printStackTrace( );
          }
        }  
      }  
    }
    
    return isResultOk;
  }

    private int getJobPhaseTypologyOperationsTodo( String strJobId, String strJobPhaseTypologyId,
                                                   String strOperationsNumberSqlQuery, boolean bIsCustomerOrder )
    {

        int iOperationsTodo = 0;

        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = "";
        ResultSet oPhases = null;

        oConnection = m_oDatabaseManager.getConnection();
        if( oConnection == null )
            return iOperationsTodo;

        try
        {

            if( strOperationsNumberSqlQuery.equalsIgnoreCase( "1" ) )
            {
                iOperationsTodo = 1;
            }
            else
            if( strOperationsNumberSqlQuery.equalsIgnoreCase( "subphases" ) )
            {
                if( bIsCustomerOrder == false )
                {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_subphases" );
                }
                else
                {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_subphasesCO" );
                }
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, strJobPhaseTypologyId );
                oPreparedStatement.setString( 2, strJobId );
                oPhases = oPreparedStatement.executeQuery();
                while( oPhases.next() )
                {
                    iOperationsTodo = oPhases.getInt( "num_subphases" );
                }
            }
            else
            if( strOperationsNumberSqlQuery.equalsIgnoreCase( "final_subphases" ) )
            {
                if( bIsCustomerOrder == false )
                {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_final_subphases" );
                }
                else
                {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_final_subphasesCO" );
                }
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, strJobPhaseTypologyId );
                oPreparedStatement.setString( 2, strJobId );
                oPhases = oPreparedStatement.executeQuery();
                while( oPhases.next() )
                {
                    iOperationsTodo = oPhases.getInt( "num_subphases" );
                }
            }
            else
            if( strOperationsNumberSqlQuery.equalsIgnoreCase( "items" ) )
            {
                sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_num_items" ) : m_oXMLSqlProperties.getProperty( "get_customer_order_num_items" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, strJobId );
                oPhases = oPreparedStatement.executeQuery();
                while( oPhases.next() )
                {
                    iOperationsTodo = oPhases.getInt( "num_items" );
                }
            }
            else
            {
                String sExcludeList = "";
                // category ids bound as parameters after the base query's own ones
                List<String> oExcludeCategories = new ArrayList<String>();
                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_exclude_list" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, strJobPhaseTypologyId );
                oPhases = oPreparedStatement.executeQuery();
                while( oPhases.next() )
                {
                    oExcludeCategories.add( oPhases.getString( "category_id" ) );
                    sExcludeList += "c.category_id = ? " + ( oPhases.isLast() == true ? "" : " or " );
                }

                if( strOperationsNumberSqlQuery.equalsIgnoreCase( "machinings" ) )
                {
                    sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_num_machinings" ) : m_oXMLSqlProperties.getProperty( "select_customer_order_num_machinings" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, strJobId );
                    oPhases = oPreparedStatement.executeQuery();
                    while( oPhases.next() )
                    {
                        iOperationsTodo = oPhases.getInt( 1 );
                    }

                    if( !sExcludeList.equals( "" ) )
                    {
                        sExcludeList = ( " and ( " + sExcludeList + " )" );
                        int iExcludedPieces = 0;
                        sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list" ) : m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list_co" );
                        sSqlQuery += sExcludeList;
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, strJobId );
                        for( int i = 0; i < oExcludeCategories.size(); i++ )
                        {
                            oPreparedStatement.setString( 2 + i, oExcludeCategories.get( i ) );
                        }
                        oPhases = oPreparedStatement.executeQuery();
                        while( oPhases.next() )
                        {
                            iExcludedPieces = oPhases.getInt( 1 );
                        }

                        iOperationsTodo -= iExcludedPieces;
                    }
                }
                else
                {
                    String sParam1 = "";
                    String sParam2 = "";
                    sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_num_bom_by_level" ) : m_oXMLSqlProperties.getProperty( "select_num_bom_by_level_co" );
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "pieces" ) )
                    {
                        sParam1 = sParam2 = "piece";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "subpieces" ) )
                    {
                        sParam1 = sParam2 = "subpiece";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "frames" ) )
                    {
                        sParam1 = sParam2 = "frame";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "sashes" ) )
                    {
                        sParam1 = sParam2 = "sash";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "glasses" ) )
                    {
                        sParam1 = sParam2 = "glass";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "panels" ) )
                    {
                        sParam1 = sParam2 = "panel";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "frames_and_sashes" ) )
                    {
                        sParam1 = "sash";
                        sParam2 = "frame";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "pieces_and_subpieces" ) )
                    {
                        sParam1 = "piece";
                        sParam2 = "subpiece";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "mullions" ) )
                    {
                        sParam1 = sParam2 = "8060";
                        sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" ) : m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" );
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "transoms" ) )
                    {
                        sParam1 = sParam2 = "8070";
                        sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" ) : m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" );
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "mullions_and_transoms" ) )
                    {
                        sParam1 = "8060";
                        sParam2 = "8070";
                        sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" ) : m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" );
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "mullions_facade" ) )
                    {
                        sParam1 = sParam2 = "mullion_facade";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "transoms_facade" ) )
                    {
                        sParam1 = sParam2 = "transom_facade";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "mullions_facade_and_transoms_facade" ) )
                    {
                        sParam1 = "mullion_facade";
                        sParam2 = "transom_facade";
                    }
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, strJobId );
                    oPreparedStatement.setString( 2, sParam1 );
                    oPreparedStatement.setString( 3, sParam2 );
                    oPhases = oPreparedStatement.executeQuery();
                    while( oPhases.next() )
                    {
                        iOperationsTodo = oPhases.getInt( 1 );
                    }

                    if( ( strOperationsNumberSqlQuery.equalsIgnoreCase( "pieces" ) || strOperationsNumberSqlQuery.equalsIgnoreCase( "subpieces" ) || strOperationsNumberSqlQuery.equalsIgnoreCase( "pieces_and_subpieces" ) ) && !sExcludeList.equals( "" ) )
                    {
                        sExcludeList = ( " and ( " + sExcludeList + " )" );
                        int iExcludedPieces = 0;
                        sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list" ) : m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list_co" );
                        sSqlQuery += sExcludeList;
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, strJobId );
                        oPreparedStatement.setString( 2, sParam1 );
                        oPreparedStatement.setString( 3, sParam2 );
                        for( int i = 0; i < oExcludeCategories.size(); i++ )
                        {
                            oPreparedStatement.setString( 4 + i, oExcludeCategories.get( i ) );
                        }
                        oPhases = oPreparedStatement.executeQuery();
                        while( oPhases.next() )
                        {
                            iExcludedPieces = oPhases.getInt( 1 );
                        }

                        iOperationsTodo -= iExcludedPieces;
                    }
                }
            }

        }
        catch( Exception oException )
        {
            if( m_oLogger != null )
            {
                m_oLogger.LogThrown( "Error in getJobPhaseTypologyOperationsTodo ", oException );
            }
            else
            {
                oException.printStackTrace();
            }
        }
        finally
        {
            try
            {
                if( oPreparedStatement != null )
                {
                    oPreparedStatement.close();
                }
                oPreparedStatement = null;
            }
            catch( Exception oException )
            {
                if( m_oLogger != null )
                {
                    m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
                }
                else
                {
                    oException.printStackTrace();
                }
            }
            try
            {
                if( oPhases != null )
                {
                    oPhases.close();
                }
                oPhases = null;
            }
            catch( Exception oException )
            {
                if( m_oLogger != null )
                {
                    m_oLogger.LogThrown( "Error during oPhases.close ", oException );
                }
                else
                {
                    oException.printStackTrace();
                }
            }
            try
            {
                m_oDatabaseManager.closeConnection( oConnection );
            }
            catch( Exception oException )
            {
                if( m_oLogger != null )
                {
                    m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
                }
                else
                {
                    oException.printStackTrace();
                }
            }
        }

        return iOperationsTodo;

    }

	/**
	 * Returns the number of objects of the given level for a Job or Customer Order
	 * @param sId job or customer order id
	 * @param sCategory object level to count
	 * @param sText phase typology id used to read the excluded categories
	 * @param isCustomerOrder true for Customer Order and false for Job
	 * @return number of objects
	 */
	private int getJobObjects( String sId, String sCategory, String sText, boolean isCustomerOrder ) {
		int iNumObjects = 0;
		
		Connection oConnectionOM = null;
		PreparedStatement oPreparedStatementOM = null;
		String sSqlQueryOM = "";
		ResultSet oResultSetOM = null;
		
		// Connecting to the database
		if( ( oConnectionOM = m_oDatabaseManager.getConnection() ) != null ) {
			try {
				
				if( sCategory.equalsIgnoreCase( "job" ) ) {
					iNumObjects = 1;
				} else if( sCategory.equalsIgnoreCase( "item" ) ) {
					sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "get_customer_order_num_items" ) 
							: m_oXMLSqlProperties.getProperty( "select_num_items" );
					oPreparedStatementOM = oConnectionOM.prepareStatement( sSqlQueryOM );
					oPreparedStatementOM.setString( 1, sId );
					oResultSetOM = oPreparedStatementOM.executeQuery();
					while( oResultSetOM.next() ) {
						iNumObjects = oResultSetOM.getInt( "num_items" );						
					}
				} else {
					String sExcludeList = "";
					sSqlQueryOM = m_oXMLSqlProperties.getProperty( "get_exclude_list" );
					oPreparedStatementOM = oConnectionOM.prepareStatement( sSqlQueryOM );
					oPreparedStatementOM.setString( 1, sText );
					oResultSetOM = oPreparedStatementOM.executeQuery();
					while ( oResultSetOM.next() ) {
						// Quotes are doubled so the id stays a single SQL literal
						String sCategoryId = oResultSetOM.getString( "category_id" );
						sExcludeList += "c.category_id = '" + ( sCategoryId == null ? null : sCategoryId.replace( "'", "''" ) ) +"' " + ( oResultSetOM.isLast() ? "" : " or " );
					}
					
					if( sCategory.equalsIgnoreCase( "machining" ) ) {
						sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_customer_order_num_machinings" ) 
								: m_oXMLSqlProperties.getProperty( "select_num_machinings" );
						oPreparedStatementOM = oConnectionOM.prepareStatement( sSqlQueryOM );
						oPreparedStatementOM.setString( 1, sId );
						oResultSetOM = oPreparedStatementOM.executeQuery();
						while( oResultSetOM.next() ) {
							iNumObjects = oResultSetOM.getInt( 1 );
						}
						
						if( !sExcludeList.equals( "" ) ) {
							
							sExcludeList = " and ( " + sExcludeList +" )";
							int iExcludeListSize = 0;
							
							sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list_co" ) 
									: m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list" );
							sSqlQueryOM += sExcludeList;
							
							oPreparedStatementOM = oConnectionOM.prepareStatement( sSqlQueryOM );
							oPreparedStatementOM.setString( 1, sId );
							oResultSetOM = oPreparedStatementOM.executeQuery();
							while ( oResultSetOM.next() ) {
								iExcludeListSize  = oResultSetOM.getInt( 1 );
							}
							
							iNumObjects -= iExcludeListSize;
						}
						
					} else {
						//If the code gets here the object is part of the Bill Of Materials
						String sCategory1 = "";
						String sCategory2 = "";
						
						sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_num_bom_by_level_co" ) 
								: m_oXMLSqlProperties.getProperty( "select_num_bom_by_level" );
						
						if( sCategory.equalsIgnoreCase( "piece" ) ) {
							sCategory2 = "piece";
							sCategory1 = "piece";
						} else if( sCategory.equalsIgnoreCase( "subpiece" ) ) {
							sCategory2 = "subpiece";
							sCategory1 = "subpiece";
						} else if( sCategory.equalsIgnoreCase( "piece_and_subpiece" ) ) {
							sCategory1 = "piece";
							sCategory2 = "subpiece";
						} else if( sCategory.equalsIgnoreCase( "frame" ) ) {
							sCategory2 = "frame";
							sCategory1 = "frame";
						} else if( sCategory.equalsIgnoreCase( "sash" ) ) {
							sCategory2 = "sash";
							sCategory1 = "sash";	
						}  else if( sCategory.equalsIgnoreCase( "louvre" ) ) { 
							sCategory1 = "8300";
							sCategory2 = "8310";
							sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) 
									: m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
						} else if( sCategory.equalsIgnoreCase( "mullion" ) ) {
							sCategory2 = "8060";
							sCategory1 = "8060";
							sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) 
									: m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
						} else if( sCategory.equalsIgnoreCase( "transom" ) ) {
							sCategory2 = "8070";
							sCategory1 = "8070";
							sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) 
									: m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
						} else if( sCategory.equalsIgnoreCase( "glass" ) ) {
							sCategory2 = "glass";
							sCategory1 = "glass";	
						} else if( sCategory.equalsIgnoreCase( "panel" ) ) {
							sCategory2 = "panel";
							sCategory1 = "panel";	
						} else if( sCategory.equalsIgnoreCase( "frame_and_sash" ) ) {
							sCategory1 = "sash";
							sCategory2 = "frame";
						} else if( sCategory.equalsIgnoreCase( "mullion_and_transom" ) ) {
							sCategory1 = "8060";
							sCategory2 = "8070";
							sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) 
									: m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
						} else if( sCategory.equalsIgnoreCase( "mullion_facade" ) ) {
							sCategory2 = "mullion_facade";
							sCategory1 = "mullion_facade";
						} else if( sCategory.equalsIgnoreCase( "transom_facade" ) ) {
							sCategory2 = "transom_facade";
							sCategory1 = "transom_facade";
						} else if( sCategory.equalsIgnoreCase( "mullion_facade_and_transom_facade" ) ) {
							sCategory1 = "mullion_facade";
							sCategory2 = "transom_facade";
						}
						
						oPreparedStatementOM = oConnectionOM.prepareStatement( sSqlQueryOM );
						oPreparedStatementOM.setString( 1, sId );
						oPreparedStatementOM.setString( 2, sCategory1 );
						oPreparedStatementOM.setString( 3, sCategory2 );
						oResultSetOM = oPreparedStatementOM.executeQuery();
						
						while( oResultSetOM.next() ) {
							iNumObjects = oResultSetOM.getInt( 1 );
						}
						
						if( ( sCategory.equalsIgnoreCase( "piece" ) 
								|| sCategory.equalsIgnoreCase( "subpiece" ) 
								|| sCategory.equalsIgnoreCase( "piece_and_subpiece" ) )
								&&  !sExcludeList.equals( "" ) ) {
							sExcludeList = " and ( " + sExcludeList + " )";
							
							int iExcludeListSize = 0;
							sSqlQueryOM = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list_co" ) 
									: m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list" );
							sSqlQueryOM += sExcludeList;
							
							oPreparedStatementOM = oConnectionOM.prepareStatement( sSqlQueryOM );
							oPreparedStatementOM.setString( 1, sId );
							oPreparedStatementOM.setString( 2, sCategory1 );
							oPreparedStatementOM.setString( 3, sCategory2 );
							oResultSetOM = oPreparedStatementOM.executeQuery();
							while ( oResultSetOM.next() ) {
								iExcludeListSize  = oResultSetOM.getInt( 1 );
							}
							
							iNumObjects -= iExcludeListSize;	
						}
					}
				}
				
			} catch ( Exception o_oError_1 ) {
				// Unidentified error
				if( null != m_oLogger ) {
					m_oLogger.LogThrown( "Error in getJobObjects ", o_oError_1 );
				} else {
					o_oError_1.printStackTrace();
				}
			} finally {
				// Release resources
				try {
					if( oPreparedStatementOM != null ) {
						oPreparedStatementOM.close();
					}
					oPreparedStatementOM = null;
				} 
				catch( Exception o_oError_2 ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", o_oError_2 );
					} else {
						o_oError_2.printStackTrace();
					}
				}
				try{
					if( oResultSetOM != null ) {
						oResultSetOM.close();
					}
					oResultSetOM = null;
				} catch( Exception o_oError_3 ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown( "Error during oPhases.close ", o_oError_3 );
					} else {
						o_oError_3.printStackTrace();
					}
				}
				try{
					m_oDatabaseManager.closeConnection( oConnectionOM );
				} catch( Exception o_oError_4 ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", o_oError_4 );
					} else {
						o_oError_4.printStackTrace();
					}
				}
			}
		}
		
		return iNumObjects;
	}
	
	/**
	 * Returns the number of operations done for Job or Customer Order
	 * @param sId job or customer order id
	 * @param sPhaseTypology phase typology id
	 * @param sOperationNumber "1", "subphases" or another value for phases with final subphases
	 * @return number of operations done
	 */
	private int getJobPhaseTypologyOperationsDone( String sId, String sPhaseTypology, String sOperationNumber ) {
		int iNumEventi = 0;
		
		String sSqlQueryJE = "";
		
		// DB connection
		Connection oConnectionJE = null;
		PreparedStatement oPreparedStatementJE = null;
		ResultSet oResultSetJE = null;
			
		// Connect to the database
		if( ( oConnectionJE = m_oDatabaseManager.getConnection() ) != null ) {
			try {
				
				String sTimeCategory = "";
				sSqlQueryJE = m_oXMLSqlProperties.getProperty( "get_time_category" );
				oPreparedStatementJE = oConnectionJE.prepareStatement( sSqlQueryJE );
				oPreparedStatementJE.setString( 1, sPhaseTypology );
				oResultSetJE = oPreparedStatementJE .executeQuery();
				if ( oResultSetJE.next() ) {
					sTimeCategory = oResultSetJE.getString( 1 );
				}
				
				//Matriculation has its own count query
				if ( sTimeCategory.equalsIgnoreCase( "id_matriculation" ) ) {
					sSqlQueryJE = m_oXMLSqlProperties.getProperty( "select_matriculation_done" );
					oPreparedStatementJE = oConnectionJE.prepareStatement( sSqlQueryJE );
					oPreparedStatementJE.setString( 1, sId );
					oResultSetJE = oPreparedStatementJE .executeQuery();
					
					while ( oResultSetJE.next() ) {
						iNumEventi = oResultSetJE.getInt( 1 );
					}
					
				} else {
					//other phases are counted from the job events
					if( sOperationNumber.equalsIgnoreCase( "1" ) ) {
						sSqlQueryJE = m_oXMLSqlProperties.getProperty( "get_num_events_1" );
					} else if( sOperationNumber.equalsIgnoreCase( "subphases" ) ) {
						sSqlQueryJE = m_oXMLSqlProperties.getProperty( "get_num_events_subphases" );
					} else {
						//check whether the phase has final subphases
						sSqlQueryJE = m_oXMLSqlProperties.getProperty( "get_final_subphases" );
						oPreparedStatementJE = oConnectionJE.prepareStatement( sSqlQueryJE );
						oPreparedStatementJE.setString( 1, sPhaseTypology );
						oPreparedStatementJE.setString( 2, sId );
						oResultSetJE = oPreparedStatementJE .executeQuery();
						
						if( oResultSetJE.next() ) {
							//i have a final phase
							sSqlQueryJE = m_oXMLSqlProperties.getProperty( "get_num_events_final" );
						} else {
							//i have a non final phase
							sSqlQueryJE = m_oXMLSqlProperties.getProperty( "get_num_events_subphases" );
						}
					}
					
					oPreparedStatementJE = oConnectionJE.prepareStatement( sSqlQueryJE );
					oPreparedStatementJE.setString( 1, sPhaseTypology);
					oPreparedStatementJE.setString( 2, sId );
					oPreparedStatementJE.setString( 3, sPhaseTypology);
					oPreparedStatementJE.setString( 4, sId );
					oResultSetJE = oPreparedStatementJE .executeQuery();
					
					while ( oResultSetJE.next() ) {
						iNumEventi = oResultSetJE.getInt( 1 );
					}
				}
			} catch ( Exception o_oError_1 ) {
				// Unidentified error
				if( null != m_oLogger ) {
					m_oLogger.LogThrown( "Error in getJobPhaseTypologyOperationsDone ", o_oError_1 );
				} else {
					o_oError_1.printStackTrace();
				}
			} finally {
				
				// Release resources
				try{
					if( oPreparedStatementJE != null ) {
						oPreparedStatementJE.close();
					}
					oPreparedStatementJE = null;
				} catch( Exception o_oError_2 ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", o_oError_2 );
					} else {
						o_oError_2.printStackTrace();
					}
				}
				try{
					if( oResultSetJE != null ) {
						oResultSetJE.close();
					}
					oResultSetJE = null;
				} catch( Exception o_oError_3 ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown( "Error during oResultSet.close ", o_oError_3 );
					} else {
						o_oError_3.printStackTrace();
					}
				}
				try{
					m_oDatabaseManager.closeConnection( oConnectionJE );
				} catch( Exception o_oError_4 ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", o_oError_4 );
					} else {
						o_oError_4.printStackTrace();
					}
				}
			}
		}
		
		return iNumEventi;
	}

	/**
	 * CONTA GLI EVENTI DI UNA FASE PER UN COMMESSA SPECIFICA
	 * per le commesse cliente
	 *
	 * @param sJobId
	 * @param sPhaseTypologyId
	 * @param sOperationNumber
	 * @return
	 */
	private int getJobPhaseTypologyOperationsDoneCO(String sJobId, String sPhaseTypologyId, String sOperationNumber)
	{
		int iOperationsDone = 0;
		String sSqlQuery = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		if ((oConnection = m_oDatabaseManager.getConnection()) != null)
		{
			try
			{
				//recupero il tipo di conteggio della tipologia di fase. Fare attenzione ai valori delle query usati qui
				String sTimeCategoryId = "";
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_category");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sPhaseTypologyId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next())
				{
					sTimeCategoryId = oResultSet.getString(1);
				}

				if (sTimeCategoryId.equalsIgnoreCase("id_matriculation"))
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty("select_matriculation_done_co");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sJobId);
					oResultSet = oPreparedStatement.executeQuery();
					while (oResultSet.next())
					{
						iOperationsDone = oResultSet.getInt(1);
					}
				}
				else
				{
					if (sOperationNumber.equalsIgnoreCase("1"))
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_1_co");
					}
					else if (sOperationNumber.equalsIgnoreCase("subphases"))
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_subphases_co");
					}
					else
					{
						//controllo se siamo nel caso delle subphases finali
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_final_subphases");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sPhaseTypologyId);
						oPreparedStatement.setString(2, sJobId);
						oResultSet = oPreparedStatement.executeQuery();
						if (oResultSet.next())
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_final_co");
						}
						else
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_subphases_co");
						}
					}
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sPhaseTypologyId);
					oPreparedStatement.setString(2, sJobId);

					oPreparedStatement.setString(3, sPhaseTypologyId);
					oPreparedStatement.setString(4, sJobId);

					oResultSet = oPreparedStatement.executeQuery();
					while (oResultSet.next())
					{
						iOperationsDone = oResultSet.getInt(1);
					}
				}

			}
			catch (Exception e)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error in getJobPhaseTypologyOperationsDoneCO ", e);
				else
					e.printStackTrace();
			}
			finally
			{
				try
				{
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					else
						e.printStackTrace();
				}
				try
				{
					if (oResultSet != null)
						oResultSet.close();
					oResultSet = null;
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					else
						e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					else
						e.printStackTrace();
				}
			}
		}
		return iOperationsDone;
	}

	/**
	 * Chiude una tipologia di fase di una commessa inserendo i device message delle sue sottofasi
	 *
	 * @param oRowElement
	 * @return
	 */
	private int closePhaseTypology(Element oRowElement)
	{
		int iResult = 0;
		String sSqlQuery = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		if ((oConnection = m_oDatabaseManager.getConnection()) != null)
		{
			try
			{
				String sUserId = oRowElement.getAttributeValue("user_id");
				String sPhaseTypologyId = oRowElement.getAttributeValue("typology_id");
				String sJobId = oRowElement.getAttributeValue("job_id");
				boolean isCustomerOrder = oRowElement.getAttributeValue("is_customer_order").equals("1");
				int iOperations = Integer.valueOf(oRowElement.getAttributeValue("operations"));//lavorazioni fatte
				int iExtimatedOperations = Integer.valueOf(oRowElement.getAttributeValue("extimated_operations"));//lavorazioni totali
				int iRemainingOperations = iExtimatedOperations - iOperations;
				if (iRemainingOperations < 0)
					iRemainingOperations = 0;

				String sDeviceId = "";
				String sDeviceType = "";
				//recupero iButton e tipo
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_user_ibutton");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);
				oResultSet = oPreparedStatement.executeQuery();
				while (oResultSet.next())
				{
					sDeviceId = oResultSet.getString("id");
					sDeviceType = oResultSet.getString("type");
				}

				//registro le fasi della commessa
				Hashtable oJobPhases = getFPCPhases(sJobId);

				String sOperationsNumberId = null;
				String sPhaseId = null;
				int isCloseWhenStart = 0;
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_tipologia_fase_data");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sPhaseTypologyId);
				oResultSet = oPreparedStatement.executeQuery();

				while (oResultSet.next())
				{
					sOperationsNumberId = oResultSet.getString("operations_number_id");
					sPhaseId = oResultSet.getString("phase_id");
					isCloseWhenStart = oResultSet.getInt("close_when_start");
				}

				if (sOperationsNumberId != null)
				{
					if (!sOperationsNumberId.equalsIgnoreCase("?"))
					{
						//gestione corretta del numero di operations da chiudere
						int iOperationsPerEvent = 1;
						if (sOperationsNumberId.equalsIgnoreCase("1") || sOperationsNumberId.equalsIgnoreCase("subphases") || sOperationsNumberId.equalsIgnoreCase("final_subphases"))
							iOperationsPerEvent = 1;
						else
							iOperationsPerEvent = iRemainingOperations;

						//recupero il barcode
						String sBarcode = "";
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_barcode");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sJobId);
						oResultSet = oPreparedStatement.executeQuery();
						while (oResultSet.next())
						{
							sBarcode = oResultSet.getString("barcode");
						}

						// recupero le sottofasi della tipologia di fase
						List oSubPhases = new ArrayList();
						if (sOperationsNumberId.equalsIgnoreCase("1") || sOperationsNumberId.equalsIgnoreCase("subphases"))
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_subphases");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sPhaseTypologyId);
							oResultSet = oPreparedStatement.executeQuery();
							while (oResultSet.next())
							{
								String sPhase = oResultSet.getString("id");
								oSubPhases.add(sPhase);
							}
						}
						else
						{
							String sPhase = null;
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_final_subphases");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sPhaseTypologyId);
							oPreparedStatement.setString(2, sJobId);
							oResultSet = oPreparedStatement.executeQuery();
							while (oResultSet.next())
							{
								sPhase = oResultSet.getString("id");
								oSubPhases.add(sPhase);
							}
							if (sPhase == null)
							{
								sSqlQuery = m_oXMLSqlProperties.getProperty("get_subphases");
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1, sPhaseTypologyId);
								oResultSet = oPreparedStatement.executeQuery();
								if (oResultSet.next())
								{
									sPhase = oResultSet.getString("id");
									oSubPhases.add(sPhase);
								}
							}
						}

						//ho trovato tutte le sottofasi. Le scorro tutte
						int iPhaseCount = 0;
						for (Iterator oPhaseIter = oSubPhases.iterator(); oPhaseIter.hasNext();)
						{
							String sPhase = (String)oPhaseIter.next();
							if (oJobPhases.get(sPhase) != null)
							{
								ResultSet oMachines = null;
								String sWorkstationId = null;
								try
								{
									//recupero il centro di lavoro di questa fase
									sSqlQuery = m_oXMLSqlProperties.getProperty("get_machine_by_phase");
									oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
									oPreparedStatement.setString(1, sPhase);
									oPreparedStatement.setString(2, sPhase);
									oMachines = oPreparedStatement.executeQuery();
									while (oMachines.next())
									{
										sWorkstationId = oMachines.getString("id");
									}
								}
								catch (Exception e)
								{
									if (m_oLogger != null)
										m_oLogger.LogThrown("Error: ", e);
									else
										e.printStackTrace();
								}
								finally
								{
									try
									{
										if (oMachines != null)
											oMachines.close();
										oMachines = null;
									}
									catch (Exception e)
									{
										if (m_oLogger != null)
											m_oLogger.LogThrown("Error during oMachines.close ", e);
										else
											e.printStackTrace();
									}
								}
								if (sWorkstationId != null) {
                                    //se abbiamo il centro di lavoro, inseriamo un device message per questa fase
                                    GregorianCalendar cal = new GregorianCalendar();
                                    long lTimestamp = cal.getTimeInMillis();

                                    String sMessage = "{MACHINE_ID=" + sWorkstationId + ",USER=" + sDeviceId + ",USER_TYPE=" + sDeviceType + ",PHASE_ID=" + sPhase + ",WORKING=" + 10000 + ",BARCODE=" + sBarcode + ",JOB_NAME="
                                            + sBarcode + ",OPERATIONS=" + iOperationsPerEvent + ",TIME=" + lTimestamp + ",TYPE=TIME_MSG" + ",SMART=" + 1 + ",QUEUE=PRODUCTION_EVENT,MESSAGEID=0,INSERT_TYPE=MANUAL}";
                                    sSqlQuery = m_oXMLSqlProperties.getProperty("insert_device_message");
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    oPreparedStatement.setLong(1, lTimestamp);
                                    oPreparedStatement.setString(2, sMessage);
                                    oPreparedStatement.setLong(3, 1);
                                    oPreparedStatement.execute();
                                    if (m_oLogger != null) {
                                        m_oLogger.LogDebug("NEW DEVICE MESSAGE INSERTED = " + sMessage);
                                    }

                                    //sommo le quantità fatte
                                    iPhaseCount = iPhaseCount + iOperationsPerEvent;
                                    if (iPhaseCount == iRemainingOperations) {
                                        iResult = 1;
                                        break;
                                    }
                                }
                                else
                                {
									//altrimenti stampiamo nel log
									if (m_oLogger != null)
										m_oLogger.LogDebug("nessuna macchina per la fase " + sPhase);
								}
							}
						}
					}
					else
					{
						//caso speciale: chiudo la tipologia di fase indicata da phase_id
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_tipologia_fase_data");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sPhaseId);
						oResultSet = oPreparedStatement.executeQuery();
						while (oResultSet.next())
						{
							int iOperationsTodo = 0;
							int iOperationsDone = 0;

							String sOperationsNumberId2 = oResultSet.getString("operations_number_id");

							if (isCloseWhenStart == 2)
							{
								iOperationsTodo = 1;
							}
							else
							{
								//calcolo le operations da fare
								iOperationsTodo = getJobPhaseTypologyOperationsTodo(sJobId, sPhaseId, sOperationsNumberId2, isCustomerOrder);

								//calcola le operations fatte
								iOperationsDone = getJobPhaseTypologyOperationsDone(sJobId, sPhaseId, sOperationsNumberId2);
							}

							Element oQueryElement = new Element("JOBS_X_PHASES");
							oQueryElement.setAttribute("job_id", sJobId);
							oQueryElement.setAttribute("typology_id", sPhaseId);
							oQueryElement.setAttribute("operations", String.valueOf(iOperationsDone));
							oQueryElement.setAttribute("extimated_operations", String.valueOf(iOperationsTodo));
							oQueryElement.setAttribute("user_id", sUserId);
							oQueryElement.setAttribute("is_customer_order", isCustomerOrder ? "1" : "0");

							iResult = closePhaseTypology(oQueryElement);
						}
					}
				}
			}
			catch (Exception e)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error in closePhaseTypology ", e);
				else
					e.printStackTrace();
			}
			finally
			{
				try
				{
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					else
						e.printStackTrace();
				}
				try
				{
					if (oResultSet != null)
						oResultSet.close();
					oResultSet = null;
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					else
						e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception e)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					else
						e.printStackTrace();
				}
			}
		}
		return iResult;
	}

    private void cleanNotificationFolder() {
        try {
            String sNotificationPath = m_oNOS2Configuration.getNotificationsFolder();
            File oNotificationFolder = new File( sNotificationPath );

            File oNotificationFiles[] = oNotificationFolder.listFiles( new com.torbevex.nos2.util.FileFilter(".ntf") );

            File oNtfFile;
            String sNtfFileName;
            String sSendResultFileName;
            File oSendResultFile;

            int iStatus;
            String sLine;
            String sWiFileName;
            File oWiFile;

            FileReader oFileReader = null;
            BufferedReader oBufferedReader = null;

            for ( int i = 0; i < oNotificationFiles.length; ++i ) {
                oNtfFile = oNotificationFiles[i];
                sNtfFileName = oNtfFile.getName();
                sSendResultFileName = sNtfFileName.replace( ".ntf", ".C16" );
                oSendResultFile = new File( m_oNOS2Configuration.getNotificationsFolder() + File.separator + sSendResultFileName );
                if ( oSendResultFile.exists() ) {
                    iStatus = 0;
                    try {
                        oFileReader = new FileReader( oSendResultFile );
                        oBufferedReader = new BufferedReader( oFileReader );
                        sLine = "";
                        while ( ( sLine = oBufferedReader.readLine() ) != null ) {
                            if ( sLine.toLowerCase().contains( "status" ) ) {
                                iStatus =  Integer.parseInt( sLine.substring( sLine.indexOf( "=" ) + 1 ) );
                            }
                        }
                        oBufferedReader.close();
                        oFileReader.close();
                    }
                    catch (Exception error) {
                        m_oLogger.LogThrown( "ERROR interface reading C16 file", error );
                    }
                    finally {
                        if ( oBufferedReader != null ) {
                            oBufferedReader.close();
                            oBufferedReader = null;
                        }
                        if ( oFileReader != null ) {
                            oFileReader.close();
                            oFileReader = null;
                        }
                    }

                    oSendResultFile.delete();

                    //If there are problems we must delete the notification and the WI file too!
                    if ( iStatus != m_iNOTIFICATION_NOT_SENT ) {
                        oNtfFile.delete();
                        sWiFileName = sNtfFileName.replace( ".ntf", ".wij" );
                        oWiFile = new File( m_oNOS2Configuration.getWISendFolder() + File.separator + sWiFileName );
                        oWiFile.delete();
                    }
                }
            }
        }
        catch( Exception error ) {
            //Errors are ignored
        }
    }

    private String checkExtensibilityRules( Element oItemElement, String sIttId, double dSampleWidth, double dSampleHeight ) {
        double dItemWidth;
        double dItemHeight;
        double dItemArea;
        String sItemApplication;
        double dSampleArea;

        String sReturnValue = "";

        Connection oConnection;
        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = "";
        ResultSet oResultSet = null;

        String sPcId;
        String sValue;
        boolean isNPD;

        if ( ( oConnection = m_oDatabaseManager.getConnection() ) == null ) {
            //Failed to connect with the database
            return( sReturnValue );
        }

        try {
            dItemWidth = Double.parseDouble( oItemElement.getAttributeValue( "W" ) );
            dItemHeight = Double.parseDouble( oItemElement.getAttributeValue( "H" ) );

            dItemArea = dItemWidth * dItemHeight;
            sItemApplication = "";
            if( oItemElement.getAttributeValue( "APPLICATION_ID_KEY" ) != null && !oItemElement.getAttributeValue( "APPLICATION_ID_KEY" ).equalsIgnoreCase( "OTHER" ) ) {
                sItemApplication = oItemElement.getAttributeValue( "APPLICATION_ID_KEY" );
            }

            dSampleArea = dSampleWidth * dSampleHeight;

            sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_x_performances_by_itt" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sIttId );

            oResultSet = oPreparedStatement.executeQuery();

            while( oResultSet.next() ) {
                sPcId = oResultSet.getString( "performance_id" );
                sValue = oResultSet.getString( "value" );
                isNPD = false;
                if( sValue != null && ( sValue.equalsIgnoreCase( "npd" ) || sValue.equalsIgnoreCase( "n.p.d." ) ) ) {
                    isNPD = true;
                }

                //RSPL LBCSD OF MS RROC
                if (    ( sPcId.equalsIgnoreCase( "RSPL" ) ||
                          sPcId.equalsIgnoreCase( "LBCSD" ) ||
                          sPcId.equalsIgnoreCase( "OF" ) ||
                          sPcId.equalsIgnoreCase( "MS" ) ||
                          sPcId.equalsIgnoreCase( "RROC" ) ) &&
                        !isNPD &&
                        dItemArea > dSampleArea ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }

                //WT
                if (    sPcId.equalsIgnoreCase( "WT" ) &&
                        !isNPD &&
                        dItemArea > ( dSampleArea + ( ( dSampleArea ) / 2 ) ) ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }

                //APE
                //Type D or internal 1/2 or external 1/2
                if (    (   sItemApplication.equalsIgnoreCase( "TYPE_D" ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01INT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02INT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01EXT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02EXT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01INT+FIX" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02INT+FIX" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01EXT+FIX" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02EXT+FIX" ) ) ) &&
                        sPcId.equalsIgnoreCase( "APE" ) &&
                        !isNPD ) {
                    if ( dItemArea > dSampleArea ) {
                        sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                    }
                }

                else if (    sPcId.equalsIgnoreCase( "APE" ) &&
                        !isNPD &&
                        dItemArea > ( dSampleArea + ( ( dSampleArea ) / 2 ) ) ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }

                //RWL
                //dSerie
                if (    sPcId.equalsIgnoreCase( "RWL" ) &&
                        !isNPD &&
                        !( ( dItemWidth <= dSampleWidth ) && ( dItemHeight <= dSampleHeight ) ) ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }


                //TT
                if( sPcId.equalsIgnoreCase( "TT" ) &&
                    !isNPD ) {
                    //TypeD
                    //dSerie - Internal 1/2
                    //dSerie - External 1/2
                    if (    sItemApplication.equalsIgnoreCase( "TYPE_D" ) ||

                            sItemApplication.equalsIgnoreCase( "BD01" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02" ) ||
                            sItemApplication.equalsIgnoreCase( "BD01DK" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02DK" ) ||
                            sItemApplication.equalsIgnoreCase( "BD01+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "BD01DK+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02DK+FIX" ) ||

                            sItemApplication.equalsIgnoreCase( "D01INT" ) ||
                            sItemApplication.equalsIgnoreCase( "D02INT" ) ||
                            sItemApplication.equalsIgnoreCase( "D01EXT" ) ||
                            sItemApplication.equalsIgnoreCase( "D02EXT" ) ||
                            sItemApplication.equalsIgnoreCase( "D01INT+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "D02INT+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "D01EXT+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "D02EXT+FIX" ) ) {

                        if ( dItemArea <= 3.6 ) {      //dSerie Type A
                            if ( !( ( 0.9225d <= dSampleWidth && dSampleWidth <= 1.5375d ) && ( 1.6350000000000002d <= dSampleHeight && dSampleHeight <= 2.725d ) ) ) {
                                // Narrow Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                        else {      //dSerie Type B
                            if ( !( ( 1.5d <= dSampleWidth && dSampleWidth <= 2.5d ) && ( 1.6350000000000002d <= dSampleHeight && dSampleHeight <= 2.725d ) ) ) {
                                // Wide Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                    }
                    else {
                        if ( dItemArea <= 2.3d ) {      //TYPE A
                            if ( !( ( 0.9225d <= dSampleWidth && dSampleWidth <= 1.5375d ) && ( 1.1099999999999999d <= dSampleHeight && dSampleHeight <= 1.48d ) ) ) {
                                // Narrow Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                        else {      //TYPE B
                            if ( !( ( 1.1099999999999999d <= dSampleWidth && dSampleWidth <= 1.85d ) && ( 1.6350000000000002d <= dSampleHeight && dSampleHeight <= 2.725d ) ) ) {
                                // Wide Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                    }
                }
            }
        }
        catch( Exception error ) {
            if ( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error: ", error );
            }
            else {
                error.printStackTrace();
            }
            sReturnValue = null;
        }
        finally {
            try {
                if ( oPreparedStatement != null ) {
                    oPreparedStatement.close();
                }
                oPreparedStatement = null;
            }
            catch ( Exception error ) {
                if ( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error during oPreparedStatement.close ", error );
                }
                else {
                    error.printStackTrace();
                }
            }
            try {
                if ( oResultSet != null ) {
                    oResultSet.close();
                }
                oResultSet = null;
            }
            catch ( Exception error ) {
                if ( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error during oResultSet.close ", error );
                }
                else {
                    error.printStackTrace();
                }
            }
            try {
                m_oDatabaseManager.closeConnection( oConnection );
            }
            catch ( Exception error ) {
                if ( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", error );
                }
                else {
                    error.printStackTrace();
                }
            }
        }

        return( sReturnValue );
    }

    private String checkExtensibilityRules2( Element oItemElement, String sIttId, double dSampleWidth, double dSampleHeight ) {
        double dItemWidth;
        double dItemHeight;
        double dItemArea;
        String sItemApplication;
        double dSampleArea;

        String sReturnValue = "";

        Connection oConnection;
        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = "";
        ResultSet oResultSet = null;

        String sPcId;

        if ( ( oConnection = m_oDatabaseManager.getConnection() ) == null ) {
            //Failed to connect with the database
            return( sReturnValue );
        }

        try {
            dItemWidth = Double.parseDouble( oItemElement.getAttributeValue( "W" ) );
            dItemHeight = Double.parseDouble( oItemElement.getAttributeValue( "H" ) );

            dItemArea = dItemWidth * dItemHeight;
            sItemApplication = "";
            if( oItemElement.getAttributeValue( "APPLICATION_ID_KEY" ) != null && !oItemElement.getAttributeValue( "APPLICATION_ID_KEY" ).equalsIgnoreCase( "OTHER" ) ) {
                sItemApplication = oItemElement.getAttributeValue( "APPLICATION_ID_KEY" );
            }

            dSampleArea = dSampleWidth * dSampleHeight;

            sSqlQuery = m_oXMLSqlProperties.getProperty( "select_itt_x_performances_by_itt" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sIttId );

            oResultSet = oPreparedStatement.executeQuery();

            while( oResultSet.next() ) {
                sPcId = oResultSet.getString( "performance_id" );

                //RSPL LBCSD OF MS RROC
                if (    ( sPcId.equalsIgnoreCase( "RSPL" ) ||
                          sPcId.equalsIgnoreCase( "LBCSD" ) ||
                          sPcId.equalsIgnoreCase( "OF" ) ||
                          sPcId.equalsIgnoreCase( "MS" ) ||
                          sPcId.equalsIgnoreCase( "RROC" ) ) &&
                        dItemArea > dSampleArea ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }

                //WT
                if (    sPcId.equalsIgnoreCase( "WT" ) &&
                        dItemArea > ( dSampleArea + ( ( dSampleArea ) / 2 ) ) ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }

                //APE
                //Type D or internal 1/2 or external 1/2
                if (    (   sItemApplication.equalsIgnoreCase( "TYPE_D" ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01INT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02INT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01EXT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02EXT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01INT+FIX" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02INT+FIX" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01EXT+FIX" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02EXT+FIX" ) ) ) &&
                        sPcId.equalsIgnoreCase( "APE" ) ) {
                    if ( dItemArea > dSampleArea ) {
                        sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                    }
                }

                else if (    sPcId.equalsIgnoreCase( "APE" ) &&
                        dItemArea > ( dSampleArea + ( ( dSampleArea ) / 2 ) ) ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }

                //RWL
                //dSerie
                if (    sPcId.equalsIgnoreCase( "RWL" ) &&
                        !( ( dItemWidth <= dSampleWidth ) && ( dItemHeight <= dSampleHeight ) ) ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }


                //TT
                if( sPcId.equalsIgnoreCase( "TT" ) ) {
                    //TypeD
                    //dSerie - Internal 1/2
                    //dSerie - External 1/2
                    if (    sItemApplication.equalsIgnoreCase( "TYPE_D" ) ||

                            sItemApplication.equalsIgnoreCase( "BD01" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02" ) ||
                            sItemApplication.equalsIgnoreCase( "BD01DK" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02DK" ) ||
                            sItemApplication.equalsIgnoreCase( "BD01+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "BD01DK+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02DK+FIX" ) ||

                            sItemApplication.equalsIgnoreCase( "D01INT" ) ||
                            sItemApplication.equalsIgnoreCase( "D02INT" ) ||
                            sItemApplication.equalsIgnoreCase( "D01EXT" ) ||
                            sItemApplication.equalsIgnoreCase( "D02EXT" ) ||
                            sItemApplication.equalsIgnoreCase( "D01INT+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "D02INT+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "D01EXT+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "D02EXT+FIX" ) ) {

                        if ( dItemArea <= 3.6 ) {      //dSerie Type A
                            if ( !( ( 0.9225d <= dSampleWidth && dSampleWidth <= 1.5375d ) && ( 1.6350000000000002d <= dSampleHeight && dSampleHeight <= 2.725d ) ) ) {
                                // Narrow Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                        else {      //dSerie Type B
                            if ( !( ( 1.5d <= dSampleWidth && dSampleWidth <= 2.5d ) && ( 1.6350000000000002d <= dSampleHeight && dSampleHeight <= 2.725d ) ) ) {
                                // Wide Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                    }
                    else {
                        if ( dItemArea <= 2.3d ) {      //TYPE A
                            if ( !( ( 0.9225d <= dSampleWidth && dSampleWidth <= 1.5375d ) && ( 1.1099999999999999d <= dSampleHeight && dSampleHeight <= 1.48d ) ) ) {
                                // Narrow Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                        else {      //TYPE B
                            if ( !( ( 1.1099999999999999d <= dSampleWidth && dSampleWidth <= 1.85d ) && ( 1.6350000000000002d <= dSampleHeight && dSampleHeight <= 2.725d ) ) ) {
                                // Wide Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                    }
                }
            }
        }
        catch( Exception error ) {
            if ( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error: ", error );
            }
            else {
                error.printStackTrace();
            }
            sReturnValue = null;
        }
        finally {
            try {
                if ( oPreparedStatement != null ) {
                    oPreparedStatement.close();
                }
                oPreparedStatement = null;
            }
            catch ( Exception error ) {
                if ( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error during oPreparedStatement.close ", error );
                }
                else {
                    error.printStackTrace();
                }
            }
            try {
                if ( oResultSet != null ) {
                    oResultSet.close();
                }
                oResultSet = null;
            }
            catch ( Exception error ) {
                if ( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error during oResultSet.close ", error );
                }
                else {
                    error.printStackTrace();
                }
            }
            try {
                m_oDatabaseManager.closeConnection( oConnection );
            }
            catch ( Exception error ) {
                if ( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", error );
                }
                else {
                    error.printStackTrace();
                }
            }
        }

        return( sReturnValue );
    }

	/*	Stampa etichette	*/
	private String printLabel( Element oRootElement )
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
				String sId = oRootElement.getChild( "QUERY" ).getChildText( "PARAM" );
				String sPrinter = oRootElement.getChild( "QUERY" ).getChildText( "PRINTER" );
				String sObj = oRootElement.getChild( "QUERY" ).getChildText( "OBJ" );
				String sLang = oRootElement.getAttributeValue( "lang" );
				
				if( sPrinter != null && !sPrinter.equals( "" ) )
				{
					sPrinter = sPrinter.replaceAll( "\\|", "\\\\" );
					updateDefaulPrinter( sPrinter ); // set last used printer as default printer
				}
				
				boolean isResultOk = true;

				if( sObj.equalsIgnoreCase( "job" ) )
				{
					if( m_oLogger != null ) 
						m_oLogger.LogDebug( "COMMESSA " + sId + ": get items...");
					
					// prodotti della commessa
					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_items" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sId );
					oResultSet = oPreparedStatement.executeQuery();

					int iItemCounter = 0;
					while( oResultSet.next() )
					{
						String sItemBarcode = oResultSet.getString( "barcode" );
						iItemCounter++;
						isResultOk = createPrintRequest( sItemBarcode, iItemCounter, sLang, sPrinter );
						if( !isResultOk )
						{
							sException = "Error in create xml label request";
							break;
						}
					}
				}
				else
				{
					isResultOk = createPrintRequest( sId, 1, sLang, sPrinter );
					if( !isResultOk )
						sException = "Error in create xml label request";
				}
			}
			catch( Exception e )
			{
				sException = e.getMessage();
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null ) oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ",  e );
					else
						e.printStackTrace();
					sException = e.getMessage();
				}
				try
				{
					if( oResultSet != null ) oResultSet.close();
					oResultSet = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else
						e.printStackTrace();
					sException = e.getMessage();
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else
						e.printStackTrace();
					sException = e.getMessage();
				}
			}
		}

		return sException;
	}	
	

	private Element startActivity( Element oRootElement )
	{
		long lActivityId = 0;
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		Element oActivityElement = (Element)oRootElement.getChild( "QUERY" ).clone();
		oActivityElement.setName( "OPEN_ACTIVITY" );

		Connection oConnection = null;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				Element oQueryElement = oRootElement.getChild( "QUERY" );
				String sJobId = oQueryElement.getAttributeValue( "job_id" );
				String sItemId = oQueryElement.getAttributeValue( "item_id" );
				String sUserId = oQueryElement.getAttributeValue( "user_id" );
				String sPhaseId = oQueryElement.getAttributeValue( "phase_id" );
				String sWorkstationId = oQueryElement.getAttributeValue( "workstation_id" );
				String sPhaseDescription = oQueryElement.getAttributeValue( "phase_description" );
				String sWorkstationDescription = oQueryElement.getAttributeValue( "workstation_description" );

				long lStartActivityId = 0;
				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_last_user_activity" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sUserId );

				oResultSet = oPreparedStatement.executeQuery(); 
				if( oResultSet.next() )
				{											
					if( oResultSet.getLong( "opening_timestamp" ) > 0 && oResultSet.getLong( "closing_timestamp" ) <= 0 )
					{
						lStartActivityId = oResultSet.getLong( "id" );
						String sStartJobId = oResultSet.getString( "barcodes" );
						String sStartPhaseId = oResultSet.getString( "phase_id" );
						long lOpeningTimestamp = oResultSet.getLong( "opening_timestamp" );

						// cancella la precedente attività ancora aperta
						sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_user_activity" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setLong( 1, lStartActivityId );

						oPreparedStatement.execute();
						oPreparedStatement.close();

						// cancella il relativo login
						sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_login" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sUserId );
						oPreparedStatement.setLong( 2, lOpeningTimestamp );

						oPreparedStatement.execute();
						oPreparedStatement.close();

						// inserisce l'id nella lista di quelli cancellati
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_deleted_sessions" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setLong( 1, lStartActivityId );
						oPreparedStatement.setString( 2, sStartJobId );
						oPreparedStatement.setString( 3, sStartPhaseId );
						oPreparedStatement.setString( 4, sUserId );

						oPreparedStatement.execute();
						oPreparedStatement.close();
					}
				}

				String sBarcode = "";
				if( sItemId != null && !sItemId.equals("") )
				{
					// prerendo il codice a barre dell'articolo direttamente dal parametro di input
					sBarcode = sItemId;
				}
				else if( !sJobId.equals("") ) 
				{
					// recupero il barcode della commessa
					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_2" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sJobId );

					oResultSet = oPreparedStatement.executeQuery();
					if( oResultSet.next() )
					{
						sBarcode = oResultSet.getString( "barcode" );
					}
				}

				// recupero il nome completo dell'utente
				String sUserName = "";
				String sPin = "";
				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_user_fpw" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sUserId );

				oResultSet = oPreparedStatement.executeQuery();
				if( oResultSet.next() )
				{
					sUserName = oResultSet.getString( "name" );
					sPin = oResultSet.getString( "pin" );
				}

				// inserisco la nuova attività e imposto quindi i parametri per 
				// il riconoscimento dell'utente e della commessa
				long lTimestamp = System.currentTimeMillis();
				java.sql.Date oStartDate = new java.sql.Date( lTimestamp );
				java.sql.Time oStartTime = new java.sql.Time( lTimestamp );				

				sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_start_user_activity" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setDate( 1, oStartDate );
				oPreparedStatement.setTime( 2, oStartTime );
				oPreparedStatement.setLong( 3, lTimestamp );
				oPreparedStatement.setString( 4, sPhaseId );
				oPreparedStatement.setString( 5, sPhaseDescription );
				oPreparedStatement.setString( 6, sUserId );
				oPreparedStatement.setString( 7, sUserName );
				oPreparedStatement.setString( 8, sWorkstationId );
				oPreparedStatement.setString( 9, sWorkstationDescription );
				oPreparedStatement.setInt( 10, 0 );
				oPreparedStatement.setString( 11, sBarcode );

				oResultSet = oPreparedStatement.executeQuery();

				if( oResultSet.next() )
				{
					lActivityId = oResultSet.getLong( 1 );
				}

				oPreparedStatement.close();
				oActivityElement.setAttribute( "id", String.valueOf( lActivityId ) );
				
				// recupero l'eventuale tempo totale
				long lTotalTime = 0;
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_job_phase_user_time" );				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sJobId );
				oPreparedStatement.setString( 2, sJobId );
				oPreparedStatement.setString( 3, sPhaseId );
				oPreparedStatement.setString( 4, sUserId );
				
				oResultSet = oPreparedStatement.executeQuery();												
				if( oResultSet.next() )					
				{
					lTotalTime = oResultSet.getLong( "time" );
				}
				oActivityElement.setAttribute( "total_time", String.valueOf( lTotalTime ) );

				/* 
				 * inserisce la richiesta di cambio status e scrive il movimento sulle tabelle di storico
				 */
				if( sWorkstationId != null && !sWorkstationId.equals("") )
				{
					String sMessage = "{MACHINE_ID=" + sWorkstationId + ",USER=" + sPin + ",USER_TYPE=PIN" +
									  ",TYPE=JOB_EVENT,BARCODE=" + sBarcode +
									  ",COMMAND=SENDMSGQUEUE,QUEUE=PRODUCTION_EVENT" + 
									  ",TIME=" + lTimestamp + ",EVENT_ID=" + ( lTimestamp * 1000 ) + ",MESSAGEID=0}";
					
					// inserisce il messaggio per il dispositivo
					sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_device_message" );
					
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setLong( 1, lTimestamp );
					oPreparedStatement.setString( 2, sMessage );
					oPreparedStatement.setInt( 3, 1 );

					oPreparedStatement.execute();
				
					// inserisce la modifica di stato dell'utente sulla macchina nello storico
					try
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_user_workstation_event" );
						
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setLong( 1, lTimestamp );
						oPreparedStatement.setDate( 2, oStartDate );
						oPreparedStatement.setTime( 3, oStartTime );
						oPreparedStatement.setString( 4, "ACCESS_GRANTED" );
						oPreparedStatement.setString( 5, sWorkstationId );
						oPreparedStatement.setString( 6, sWorkstationDescription );
						oPreparedStatement.setString( 7, sUserId );
						oPreparedStatement.setString( 8, sUserName );
						oPreparedStatement.setLong( 9, 0 );

						oPreparedStatement.execute();
					}
					catch( Exception e )
					{
						m_oLogger.LogError( "ERROR in StartActivity, inserting user_workstation_event" );
					}

					// inserisce la modifica di stato nella tabella machine_event
					try
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_machine_event" );
						
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setLong( 1, lTimestamp );
						oPreparedStatement.setDate( 2, oStartDate );
						oPreparedStatement.setTime( 3, oStartTime );
						oPreparedStatement.setString( 4, "WORKING" );
						oPreparedStatement.setString( 5, sWorkstationId );
						oPreparedStatement.setString( 6, sWorkstationDescription );
						oPreparedStatement.setString( 7, sUserId );
						oPreparedStatement.setString( 8, sUserName );
						oPreparedStatement.setNull( 9, java.sql.Types.BIGINT );

						oPreparedStatement.execute();
					}
					catch( Exception e )
					{
						m_oLogger.LogError( "ERROR in StartActivity, inserting machine_event" );
						e.printStackTrace();
					}
				}
			}
			catch( Exception e )
			{
				m_oLogger.LogThrown( "ERROR in startActivity ", e );
				oActivityElement = null;
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null ) oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ",  e );
					else
						e.printStackTrace();
				}
				try
				{
					if( oResultSet != null ) oResultSet.close();
					oResultSet = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else
						e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else
						e.printStackTrace();
				}
			}
		}
		return oActivityElement;
	}
	
	
	private boolean updateNCSolution( Element oRootElement )
	{
		boolean isResultOk = true;
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		String sEventId = oRootElement.getChild( "QUERY" ).getAttributeValue( "event_id" );
		String sAcId = oRootElement.getChild( "QUERY" ).getAttributeValue( "ac_id" );
		String sAcDescription = oRootElement.getChild( "QUERY" ).getAttributeValue( "ac_description" );
		String sOldAcId = "";
		String sJobId = "";
		String sNCId = "";
		String sLang = oRootElement.getAttributeValue( "lang" );
			
		Connection oConnection = null;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				if( sEventId != null && !sEventId.equals("") )
				{
					long lEventId = Long.parseLong( sEventId );

					sSqlQuery = m_oXMLSqlProperties.getProperty( "get_non_conformity_data" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setLong( 1, Long.parseLong( sEventId ) );

					oResultSet = oPreparedStatement.executeQuery();
					if( oResultSet.next() )
					{
						sOldAcId = oResultSet.getString( "solution_id" );
						sJobId = oResultSet.getString( "customer_order_id" );
						sNCId = oResultSet.getString( "nc_id" );
					}
					oPreparedStatement.close();

					sSqlQuery = m_oXMLSqlProperties.getProperty( "update_nc_event" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sAcId );
					oPreparedStatement.setString( 2, sAcDescription );
					oPreparedStatement.setLong( 3, lEventId );

					oPreparedStatement.execute();
					oPreparedStatement.close();

					// aggiorna lo stato della commessa per la vecchia e per la nuova soluzione
					updateJobStatus( sJobId, sOldAcId, sNCId, 2, sLang, null, null, null, null, null, null, false );
					updateJobStatus( sJobId, sAcId, sNCId, 5, sLang, null, null, null, null, null, null, false );
				}
			}
			catch( Exception e )
			{
				m_oLogger.LogThrown( "ERROR in updateNcSolution ", e );
				isResultOk = false;
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null ) oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ",  e );
					else
						e.printStackTrace();
				}
				try
				{
					if( oResultSet != null ) oResultSet.close();
					oResultSet = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else
						e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else
						e.printStackTrace();
				}
			}
		}
		return isResultOk;
	}

    /**
     * Return the linked documents absolute path
     * @param oRootElement --> <QUERY job_id = />
     * @return result --> <DOC_FOLDER path = />
     */
    private Element getJobDocsPath( Element oRootElement ) {

        Element oDocElement = new Element( "DOC_FOLDER" );
        String sSqlQuery = "";
        PreparedStatement 	oPreparedStatement 	= null;
        ResultSet 			oResultSet 			= null;
        String 				sDocPath = "";

        // Get a connection
        Connection oConnection = m_oDatabaseManager.getConnection();
        if ( oConnection != null ) {

            try {
                // Load the query element
                Element oQueryElement = oRootElement.getChild( "QUERY" );
                String sJobId = oQueryElement.getAttributeValue( "job_id" );

                // Retrieve the doc path
                sDocPath = m_oNOS2Configuration.getFPWDocumentsPath();

                DirFilter oDirFilter = new DirFilter( sJobId );
                File oDocsDir = searchDirectory( new File( sDocPath ), oDirFilter );

                if ( oDocsDir != null )
                    sDocPath = oDocsDir.getAbsolutePath();
                else {
                    String sBasePath = m_oNOS2Configuration.getFPWDocumentsPath();
                    String sJobPath = sBasePath + File.separator + sJobId + File.separator + "attachements";
                    if ( !isInsideFolder( new File( sBasePath + File.separator ), new File( sJobPath ) ) ) {
                        sDocPath = "";
                        throw new IllegalArgumentException( "Invalid job id: " + sJobId );
                    }
                    sDocPath = sJobPath;
                }
            }
            catch( Exception e ) {
                m_oLogger.LogError( "ERROR in GET JOB DOCUMENTS PATH "+e.getMessage() );
                e.printStackTrace();
            }
            finally {
                // Release resources
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    else e.printStackTrace();
                }
                try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                    else e.printStackTrace();
                }
                try { m_oDatabaseManager.closeConnection( oConnection ); }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else e.printStackTrace();
                }
            }
        }
        oDocElement.setAttribute( "path", sDocPath );

        // Return the result
        return oDocElement;
    }

    /**
     *
     * @param oDirectory --> Where to start the search
     * @param oFilter --> What is looking for
     * @return The first match
     */
    public File searchDirectory( File oDirectory, DirFilter oFilter ) {

        File 	oResultFile     = null;
        m_oLogger.LogInfo( "---------- "+oDirectory );
        try {
            File[] oFileList = oDirectory.listFiles( oFilter );
            if ( oFileList.length != 0 )
                oResultFile = oFileList[ 0 ];
            else {
                oFileList = oDirectory.listFiles();
                if ( oFileList.length != 0 )  {
                    for ( File nextDir : oFileList ) {
                        if ( nextDir.isDirectory() ) {
                            oResultFile = searchDirectory( nextDir, oFilter );
                            if ( oResultFile != null ) return oResultFile ;
                        }
                    }
                }
            }
        }
        catch ( Exception e ) { e.printStackTrace(); }

        return oResultFile;
    }

    /**
     * End an activity
     * @param oRootElement --> <QUERY mode = activity_id = job_id = />
     * @return the error message, empty if none
     */
    private String stopActivity( Element oRootElement ) {
        String sException = "";
        String sSqlQuery = "";
        PreparedStatement 	oPreparedStatement 	= null;
        ResultSet 			oResultSet 			= null;

        Element oEventElement = null;

        // Get a connection
        Connection oConnection = m_oDatabaseManager.getConnection();
        if ( oConnection != null ) {
            try {
                Element oQueryElement = oRootElement.getChild( "QUERY" );
                String sMode = oQueryElement.getAttributeValue( "mode" );
                long lActivityId = Long.parseLong( oQueryElement.getAttributeValue( "activity_id" ) );
                String sJobId = oQueryElement.getAttributeValue( "job_id" );

                // Generate dates/times
                long lTime = System.currentTimeMillis();
                java.util.Date oUDate = new java.util.Date( lTime );
                Date oEventDate = new Date( oUDate.getTime() );
                Time oEventTime = new Time( oUDate.getTime() );

                // Load the opened job
                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_activity_by_id" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setLong( 1, lActivityId );
                oResultSet = oPreparedStatement.executeQuery();
                if ( oResultSet.next() ) {
                    // Get the opened job's info
                    String sUserId = oResultSet.getString( "user_id" );
                    String sWorkstationId = oResultSet.getString( "workstation_id" );
                    String sPhaseId = oResultSet.getString( "phase_id" );
                    String sBarcode = oResultSet.getString( "barcodes" );
                    Time oEventTimeFrom = oResultSet.getTime( "opening_time" );
                    long lOpenTimestamp = oResultSet.getLong( "opening_timestamp" );

                    // Calculate the info for the production event message
                    String sBarcodeLevel = sBarcode != null ? ( sBarcode.endsWith( "000000" ) ? "job" : "item" ) : "";
                    String sVox = "";
                    String sPhaseLevel = "";
                    long duration = lTime - lOpenTimestamp;
                    if ( duration <= 0L ) {
                        duration = 1000;
                        lTime = lOpenTimestamp + 1000;
                    }
                    if ( sBarcodeLevel.equalsIgnoreCase( "item" ) && sBarcode.length() == 12 )
                        sVox = sBarcode.substring( 6, 8 );

                    // Load phase level
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_phase_level" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseId );
                    ResultSet oResultSet2 = oPreparedStatement.executeQuery();
                    if ( oResultSet2.next() ) sPhaseLevel = oResultSet2.getString( "sub_assembly_level_id" );
                    oResultSet2.close();

                    long lClosingEventId = 0;

                    // Insert the closing record
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_end_user_activity" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setDate( 1, oEventDate );
                    oPreparedStatement.setTime( 2, oEventTime );
                    oPreparedStatement.setLong( 3, lTime );
                    oPreparedStatement.setString( 4, sPhaseId );
                    oPreparedStatement.setString( 5, oResultSet.getString( "phase_description" ) );
                    oPreparedStatement.setString( 6, oResultSet.getString( "user_id" ) );
                    oPreparedStatement.setString( 7, oResultSet.getString( "user_name" ) );
                    oPreparedStatement.setString( 8, sWorkstationId != null ? sWorkstationId : "" );
                    oPreparedStatement.setString( 9, oResultSet.getString( "workstation_description" ) != null ? oResultSet.getString( "workstation_description" ) : "" );
                    oPreparedStatement.setInt( 10, 0 );
                    oPreparedStatement.setString( 11, sBarcode );
                    oPreparedStatement.setLong( 12, lActivityId );
                    oResultSet2 = oPreparedStatement.executeQuery(); // not executeUpdate!
                    if ( oResultSet2.next() ) lClosingEventId = oResultSet2.getLong( "id" );

                    if ( m_oLogger != null ) m_oLogger.LogInfo( "END JOB: User activity closed succesfully" ); // we do nothing but log that ...

                    // If there is the machine involved
                    if ( sWorkstationId != null && !sWorkstationId.equals( "" ) ) {

                        // Log the user out of the workstation
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_user_workstation_event" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setLong( 1, lTime );
                        oPreparedStatement.setDate( 2, oEventDate );
                        oPreparedStatement.setTime( 3, oEventTime );
                        oPreparedStatement.setString( 4, "LOGOUT" );
                        oPreparedStatement.setString( 5, sWorkstationId );
                        oPreparedStatement.setString( 6, oResultSet.getString( "workstation_description" ) != null ? oResultSet.getString( "workstation_description" ) : "" );
                        oPreparedStatement.setString( 7, oResultSet.getString( "user_id" ) );
                        oPreparedStatement.setString( 8, oResultSet.getString( "user_name" ) );
                        oPreparedStatement.setLong( 9, lTime );
                        oPreparedStatement.execute();

                        String sMessage = "{MACHINE_ID="+sWorkstationId+",IBUTTON=,TYPE=STATE_MSG," +
                                "STATE="+"NOT_OPERATOR"+","+
                                "COMMAND="+"SENDMSGQUEUE"+
                                ",QUEUE="+"MACHINE_EVENT"+
                                ",TIME="+lTime+
                                ",EVENT_ID="+ ( ( lTime ) * 1000 )+
                                ",MESSAGEID=0}";

                        // Insert the message
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_device_message" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setLong( 1, lTime );
                        oPreparedStatement.setString( 2, sMessage  );
                        oPreparedStatement.setInt( 3, 1 );
                        oPreparedStatement.execute();

                        if ( m_oLogger != null ) m_oLogger.LogDebug(
                                "NEW DEVICE MESSAGE INSERTED = "+ sMessage );
                    }


                    // Send event message
                    oEventElement = new Element( "ACTIVITY" );
                    oEventElement.setAttribute( "workstation", sWorkstationId != null ? sWorkstationId : "" );
                    oEventElement.setAttribute( "phase", sPhaseId );
                    oEventElement.setAttribute( "event_date", oEventDate.toString() );
                    oEventElement.setAttribute( "job", sJobId != null ? sJobId : "" );
                    oEventElement.setAttribute( "vox", sVox );
                    oEventElement.setAttribute( "operations", sMode.equals( "suspend" ) ? "0" : "1" );
                    oEventElement.setAttribute( "indirect", sJobId == null ? "1" : "0" );
                    oEventElement.setAttribute( "timeFrom", oEventTimeFrom.toString() );
                    oEventElement.setAttribute( "timeTo", oEventTime.toString() );
                    oEventElement.setAttribute( "duration", String.valueOf( duration ) );
                    oEventElement.setAttribute( "timestamp", String.valueOf( lTime ) );
                    oEventElement.setAttribute( "operator", sUserId );
                    oEventElement.setAttribute( "level", sPhaseLevel != null ? sPhaseLevel : "" );
                    oEventElement.setAttribute( "barcode", sBarcode );
                    oEventElement.setAttribute( "barcode_level", sBarcodeLevel );
                    oEventElement.setAttribute( "end_type", sMode.equals( "suspend" ) ? "no" : "si" );
                    oEventElement.setAttribute( "end_type2", sMode.equals( "suspend" ) ? "no" : "si" );
                    oEventElement.setAttribute( "generator", String.valueOf( lClosingEventId ) );
                    InsertProductionEventMessage( oEventElement );
                }
            }
            catch( Exception e ) {
                sException = e.getMessage();
            }
            finally {
                // Release resources
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    else e.printStackTrace();
                    sException = e.getMessage();
                }
                try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                    else e.printStackTrace();
                    sException = e.getMessage();
                }
                try { m_oDatabaseManager.closeConnection( oConnection ); }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else e.printStackTrace();
                    sException = e.getMessage();
                }
            }
        }

        // Return the error message, if any
        return sException;
    }

    /**
     *
     * @param oQueryElement --> Load as input parameters
     *                          QUERY > [ barcode, phase_level ]
     * <BARCODE job_id="..." item_id="..." vox="..."/>
     *
     * @return a list of BARCODE Elements
     */
    private List findByBarcode( Element oQueryElement ) {

        ArrayList				oRowsList           = new ArrayList();
        Element 				oRowElement		    = null;		// the returning element

        PreparedStatement 		oPreparedStatement 	= null;
        ResultSet 				oResultSet 			= null;

        String 					sSqlQuery           = "";
        String 					sQueryName 			= "";

        // Get a connection
        Connection oConnection = m_oDatabaseManager.getConnection();
        if ( oConnection != null ) {
            try {

                String sBarcode = oQueryElement.getAttributeValue( "barcode" );
                String sLevel = oQueryElement.getAttributeValue( "phase_level" );

                String sJobId = ""; String sItemId = ""; String sVox = "";

                // If it's a job
                if ( sBarcode.endsWith( "000000" ) ) sQueryName = "findJobByBarcode";
                else sQueryName = "findItemByBarcode";

                sSqlQuery = m_oXMLSqlProperties.getProperty( sQueryName );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sBarcode );

                oResultSet = oPreparedStatement.executeQuery();

                // Scroll the resultSet
                if ( oResultSet.next() ) {
                    sJobId = oResultSet.getString( "job_id" );
                    sItemId = oResultSet.getString( "item_id" );
                    sVox = oResultSet.getString( "position" );
                }
                else {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "findCOByBarcode" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sBarcode );
                    oPreparedStatement.setString( 2, sBarcode );

                    oResultSet = oPreparedStatement.executeQuery();

                    // Scroll the resultSet
                    if ( oResultSet.next() ) {
                        sJobId = oResultSet.getString( "job_id" );
                        sItemId = oResultSet.getString( "item_id" );
                        sVox = oResultSet.getString( "position" );

                    }
                }


                // Add the element to the result list
                oRowElement = new Element( "BARCODE" );
                oRowElement.setAttribute( "job_id", sJobId );

                if (!sLevel.equalsIgnoreCase( "job" ) ) {
                    oRowElement.setAttribute( "item_id", sItemId );
                    oRowElement.setAttribute( "vox", sVox );
                }
                else {
                    oRowElement.setAttribute( "item_id", "" );
                    oRowElement.setAttribute( "vox", "" );
                }

                oRowsList.add( oRowElement );
            }
            catch( Throwable e ) {
                m_oLogger.LogError( "ERROR findByBarcode: "+e.getMessage() );
                e.printStackTrace();
            }
            finally {
                // Release resources
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                }
                try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                }
                try { m_oDatabaseManager.closeConnection( oConnection ); }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                }
            }
        }

        // Return the list of rows
        return oRowsList;
    }

    private List getUserId(Element oExternalElement) {
        ArrayList oResults = new ArrayList();

        java.sql.Connection oConnection = null;
        java.sql.PreparedStatement oStatement = null;
        java.sql.ResultSet oResultSet = null;
        String sSQL = "";
        String sQueryName = "";
        String pw = "";
        String id = "";
        oConnection = m_oDatabaseManager.getConnection();
        if (oConnection != null) {
            try {
                sQueryName = "getUserByPw";
                pw = oExternalElement.getAttributeValue("pw");
                if (pw != null && !pw.equals("")) {
                    sSQL = m_oXMLSqlProperties.getProperty(sQueryName);
                    oStatement = oConnection.prepareStatement(sSQL);
                    oStatement.setString(1, pw);
                    oResultSet = oStatement.executeQuery();
                    if (oResultSet.next()) {
                        id = oResultSet.getString("id");
                    }
                }
                Element e = new Element("USER");
                e.setAttribute("id", id);
                oResults.add(e);
            } catch (Throwable e) {
                m_oLogger.LogError("ERROR findByBarcode: " + e.getMessage());

                e.printStackTrace();
            } finally {
                try {
                    if (oStatement != null) {
                        oStatement.close();
                    }
                    oStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                }
                try {
                    if (oResultSet != null) {
                        oResultSet.close();
                    }
                    oResultSet = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    }
                }
                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                }
            }
        }
        return oResults;

    }

    private int getAutomaticsWorkstations() {

        java.sql.Connection oConnection = null;
        java.sql.PreparedStatement oStatement = null;
        java.sql.ResultSet oResultSet = null;
        String sSQL = "";
        int numWorkstations = 0;
        oConnection = m_oDatabaseManager.getConnection();
        if (oConnection != null) {
            try {

                sSQL = m_oXMLSqlProperties.getProperty("get_automatic_workstations_num");
                oStatement = oConnection.prepareStatement(sSQL);
                oResultSet = oStatement.executeQuery();
                if (oResultSet.next()) {
                    numWorkstations = oResultSet.getInt("num");
                }

            } catch (Throwable e) {
                m_oLogger.LogError("ERROR getAutomaticsWorkstations: " + e.getMessage());

                e.printStackTrace();
            } finally {
                try {
                    if (oStatement != null) {
                        oStatement.close();
                    }
                    oStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                }
                try {
                    if (oResultSet != null) {
                        oResultSet.close();
                    }
                    oResultSet = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    }
                }
                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                }
            }
        }
        return numWorkstations;

    }

    private List getFPWorkshopItems(Element oExternalElement, String sQueryName) {

        ArrayList oResults = new ArrayList();

        java.sql.Connection oConnection = null;
        java.sql.PreparedStatement oStatement = null;
        java.sql.ResultSet oResultSet = null;
        String sSQL = "";
        oConnection = m_oDatabaseManager.getConnection();
        if (oConnection != null) {
            try {
                Element oEntity = new Element("ENTITY").setText("documents");
                Element oPreset = new Element("PRESET").setText("items");
                oResults.add(oEntity);
                oResults.add(oPreset);
                String sJobId = oExternalElement.getAttributeValue("job_id");
                String sPhaseId = oExternalElement.getAttributeValue("phase_id");
                String sWorkstationId = oExternalElement.getAttributeValue("workstation_id");
                String sPrinterName = "";
                //get printer name from the workstation
                if (sWorkstationId != null) {
                    sSQL = m_oXMLSqlProperties.getProperty("select_workstation");
                    oStatement = oConnection.prepareStatement(sSQL);
                    oStatement.setString(1, sWorkstationId);
                    oResultSet = oStatement.executeQuery();
                    if (oResultSet.next()) {
                        sPrinterName = oResultSet.getString("printer_name");
                        if (sPrinterName != null) {
                            sPrinterName = sPrinterName.replaceAll("\\\\", "\\|");
                        }
                    }
                    oStatement.close();
                }
                String sPhaseLevel = "";
                int matriculation = 0;

                //select phase level
                sSQL = m_oXMLSqlProperties.getProperty("get_phase_level");
                oStatement = oConnection.prepareStatement(sSQL);
                oStatement.setString(1, sPhaseId);
                java.sql.ResultSet oResultSet2 = oStatement.executeQuery();
                if (oResultSet2.next()) {
                    sPhaseLevel = oResultSet2.getString("sub_assembly_level_id");
                    matriculation = oResultSet2.getInt("matriculation");
                }
                oResultSet2.close();

                if (m_oNOS2Configuration.getJobImportProtocolName().equalsIgnoreCase("fpp2nrl")) {
                    sSQL = m_oXMLSqlProperties.getProperty("select_fpw_items_1");
                } else {
                    sSQL = m_oXMLSqlProperties.getProperty("select_fpw_items_2");
                }
                oStatement = oConnection.prepareStatement(sSQL);
                oStatement.setString(1, sJobId);
                oStatement.setString(2, sPhaseId);
                oResultSet = oStatement.executeQuery();
                List olistItem = setRowFields(oResultSet, "ITEM", "", null);
                if (olistItem != null && !olistItem.isEmpty()) {
                    for (Iterator iter = olistItem.iterator(); iter.hasNext(); ) {
                        Element eItem = (Element) iter.next();
                        //Get the SN if "matriculation" == 1 and add the attribute
                        String itemBarcode = eItem.getAttributeValue("BARCODE");
                        int done = Integer.valueOf(eItem.getAttributeValue("DONE"));
                        //DONE = -1 is sent as an empty value
                        if (done == -1) {
                            eItem.setAttribute("DONE", "");
                        } else {
                            eItem.setAttribute("DONE", String.valueOf(done));
                        }
                        int sn = 0;//serial numbers
                        if (matriculation == 1) {
                            sSQL = m_oXMLSqlProperties.getProperty("select_items_x_serial_numbers_2");
                            oStatement = oConnection.prepareStatement(sSQL);
                            oStatement.setString(1, itemBarcode);
                            java.sql.ResultSet oResultSet5 = oStatement.executeQuery();
                            if (oResultSet5.next()) {
                                int quantity = oResultSet5.getInt("quantity");
                                sn = oResultSet5.getInt("serial_numbers");
                                //serial numbers never exceed the item quantity
                                if (quantity < sn) {
                                    sn = quantity;
                                }

                                eItem.setAttribute("SN", String.valueOf(sn));
                            }
                            oResultSet5.close();
                            oStatement.close();

                        }

                        oResults.add(eItem);
                    }//_for
                }

                oStatement.close();

                //get open activity descriptions
                String sActivityId = oExternalElement.getAttributeValue("activity_id");
                //if open activity exists: add tag OPEN_ACTIVITY
                if (sActivityId != null && !sActivityId.equals("")) {

                    long openingTimestamp = 0;
                    String bList = "";
                    long operatorTime = System.currentTimeMillis();
                    String sWorkstationDescription = "";
                    long totalTime = 0;
                    String sPhaseDescription = "";
                    // get activity
                    sSQL = m_oXMLSqlProperties.getProperty("get_activity_by_id");
                    oStatement = oConnection.prepareStatement(sSQL);
                    oStatement.setLong(1, Long.parseLong(sActivityId));
                    oResultSet = oStatement.executeQuery();
                    if (oResultSet.next()) {

                        bList = "";
                        openingTimestamp = oResultSet.getLong("opening_timestamp");
                        operatorTime = (operatorTime - openingTimestamp);
                        sJobId = oResultSet.getString("job_id");
                        bList = oResultSet.getString("barcodes");
                        if (bList == null) {
                            bList = "";
                        }
                        sWorkstationDescription = oResultSet.getString("workstation_description");
                        sPhaseDescription = oResultSet.getString("phase_description");
                        sPhaseId = oResultSet.getString("phase_id");
                        sPrinterName = oResultSet.getString("printer_name");
                        if (sPrinterName != null) {
                            sPrinterName = sPrinterName.replaceAll("\\\\", "\\|");
                        }

                        long expectedTime = oResultSet.getLong("expected_time");
                        // get totalTime for user definition
                        totalTime = 0;
                        sSQL = m_oXMLSqlProperties.getProperty("get_job_phase_user_time");
                        oStatement = oConnection.prepareStatement(sSQL);
                        oStatement.setString(1, sJobId);
                        oStatement.setString(2, sJobId);
                        oStatement.setString(3, sPhaseId);
                        oStatement.setString(4, oResultSet.getString("user_id"));
                        oResultSet = oStatement.executeQuery();
                        if (oResultSet.next()) {
                            totalTime = oResultSet.getLong("time");
                        }
                        operatorTime += totalTime;
                        openingTimestamp -= totalTime;

                        //create the OPEN_ACTIVITY
                        Element oElement = new Element("OPEN_ACTIVITY");

                        oElement.setAttribute("phase_description", sPhaseDescription);
                        oElement.setAttribute("phase_id", sPhaseId);
                        oElement.setAttribute("workstation_description", (sWorkstationDescription != null) ? sWorkstationDescription : "");
                        oElement.setAttribute("workstation_id", (sWorkstationId != null) ? sWorkstationId : "");
                        oElement.setAttribute("opening_timestamp", String.valueOf(openingTimestamp));
                        oElement.setAttribute("operator_time", String.valueOf(operatorTime));
                        oElement.setAttribute("job_id", sJobId);

                        oElement.setAttribute("direct", (sJobId != null && !sJobId.equals("")) ? "1" : "0");
                        oElement.setAttribute("id", sActivityId);
                        if (sPrinterName != null) {
                            oElement.setAttribute("printer_name", sPrinterName);
                        }
                        oElement.setAttribute("expected_time", String.valueOf(expectedTime));

                        oElement.setAttribute("phase_level", String.valueOf(("job".equalsIgnoreCase(sPhaseLevel) ? "job" : "item")));
                        oElement.setAttribute("matriculation", String.valueOf(matriculation));
                        try {
                            String[] sHHMMSS = toTimeString(expectedTime).split(":");

                            oElement.setAttribute("HH", sHHMMSS[0]);
                            oElement.setAttribute("MM", sHHMMSS[1]);
                            oElement.setAttribute("SS", sHHMMSS[2]);
                        } catch (Exception e) {
                            oElement.setAttribute("HH", "00");
                            oElement.setAttribute("MM", "00");
                            oElement.setAttribute("SS", "00");
                        }
                        oElement.setAttribute("job_type", ((bList.startsWith("1")) ? "lot" : "job"));
                        oResults.add(oElement);

                    }

                } //workstation with no open activity
                else {
                    if (matriculation != 0) {
                        Element oMatriculation = new Element("MATRICULATION").setText("1");
                        oResults.add(oMatriculation);
                    }
                }

                if (sPrinterName != null && !sPrinterName.equals("")) {

                    Element oPrinter = new Element("PRINTER").setText(sPrinterName);
                    oResults.add(oPrinter);
                }

                Element oPTPhase = new Element("PHASE").setText((sPhaseLevel != null ? sPhaseLevel : ""));
                oResults.add(oPTPhase);
            } catch (Throwable e) {
                m_oLogger.LogError("ERROR getFPWorkshopItems :" + e.getMessage());

                e.printStackTrace();
            } finally {
                try {
                    if (oStatement != null) {
                        oStatement.close();
                    }
                    oStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                }
                try {
                    if (oResultSet != null) {
                        oResultSet.close();
                    }
                    oResultSet = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    }
                }
                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                }
            }
        }
        return oResults;
    }

    /**
     * Retrieve XML checks in the workshop for the activity passed in the query.
     *
     * @param oQueryElement
     * the XML containing the data required for a job.
     * @param sLang
     * the language used for the check and solution labels.
     *
     * @return
     * an ArrayList of XML rows containing the checks, solutions and open activity details.
     */
    private List getFPWorkshopChecks( Element oQueryElement, String sLang )
    {
        // XML rows to send to the device.
        ArrayList oRowsList = new ArrayList();

        // Db objects.
        PreparedStatement oPreparedStatement = null;

        ResultSet oResultSet = null;

        Connection oConnection = null;

        // SQL Query name
        String sSqlQuery = "";

        String sCheckId = null;

        String sCheck = null;

        String sSolutionId = null;

        String sActivityId = null;

        // expected time of the activity
        long lExpectedTime = 0;

        Element oSubAssemblyLevelElement = null;

        Element oCheckElement = null;


        oConnection = m_oDatabaseManager.getConnection();

        // Check if Db connection is OK.
        if( oConnection != null )
        {
            try
            {
                // Get neural bundle for retreive non conformity description
                Nos2Bundle oNos2Bundle = new Nos2Bundle(sLang, "neuralRB");

                // Write the entity and preset rows for the device:
                // <ENTITY>checks</ENTITY>
                // <PRESET>jobs</PRESET>
                oSubAssemblyLevelElement = new Element( "ENTITY" ).setText( "checks" );

                oRowsList.add( oSubAssemblyLevelElement );

                Element oSubAssemblyElement = new Element( "PRESET" ).setText( "jobs" );

                oRowsList.add( oSubAssemblyElement );

                // Retrieve data from incoming query XML: job id, activity id, job type.
                String sJobId = oQueryElement.getAttributeValue( "job_id" );

                sActivityId = oQueryElement.getAttributeValue( "activity_id" );

                String sJobType = oQueryElement.getAttributeValue( "job_type" );

                if( ( sActivityId != null ) && !sActivityId.equals( "" ) )
                {
                    long lTime = 0;
                    long lOperatorTime = 0;

                    // job barcode name
                    String sBarcode = "";

                    // description of the workstation
                    String sWorkstationDescription = ""; //initializes the value to null

                    // description of the phase
                    String sPhaseDescription = "";

                    // id of the workstation
                    String sWorkstationId = ""; //initializes the value to null

                    String sPhaseId = null;

                    // level of the check: job-item
                    String sPhaseLevel = "";

                    String sUserId = null;

                    lOperatorTime = System.currentTimeMillis();

                    // Retrieve the activity
                    // Named SQL Query
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_activity_by_id" );
                    // Prepare SQL statement
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setLong( 1, Long.parseLong( sActivityId ) );

                    // Execute query
                    oResultSet = oPreparedStatement.executeQuery();

                    if( oResultSet.next() )
                    {
                        lTime = oResultSet.getLong( "opening_timestamp" );
                        lOperatorTime = lOperatorTime - lTime;

                        // retrieve job barcode name
                        sBarcode = oResultSet.getString( "barcodes" );
                        if (sBarcode == null)
                        	sBarcode = "";

                        // Retrieve data from the result set.
                        sJobId = oResultSet.getString( "job_id" );
                        sWorkstationDescription = oResultSet.getString( "workstation_description" );
                        sWorkstationId = oResultSet.getString( "workstation_id" );
                        sPhaseDescription = oResultSet.getString( "phase_description" );
                        sPhaseId = oResultSet.getString( "phase_id" );
                        sUserId = oResultSet.getString( "user_id" );
                        lExpectedTime = oResultSet.getLong( "expected_time" );

                        // Retrieve all non conformities for the phase
                        // Named SQL Query
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "get_non_conformities2" );

                        // Prepare SQL statement
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                        // Bind the phase id in the WHERE clause.
                        oPreparedStatement.setString( 1, sPhaseId );

                        // Execute query
                        oResultSet = oPreparedStatement.executeQuery();

                        while( oResultSet.next() ) //get all checks for the phase
                        {
                            // Create new XML row for each check. Syntax:
                            // <CHECK id="987" description="Check of operation 1" />
                            oCheckElement = new Element( "CHECK" );
                            // Retrieve data from the result set.
                            sCheckId = oResultSet.getString( "id" );
                            sPhaseLevel = oResultSet.getString( "sub_assembly_level_id" );
                            oResultSet.getString( "description" );
                            sCheck = oResultSet.getString( "check" );

                            if( sCheckId != null )
                            {
                                // Set the id and description attributes properly
                                oCheckElement.setAttribute( "id", sCheckId );
                                oCheckElement.setAttribute( "description", sCheck + ": " + oNos2Bundle.get("check_failed") );

                                oRowsList.add( oCheckElement );
                            }
                        }

                        oPreparedStatement.close();


                        // Retrieve all solutions for the phase
                        // Named SQL Query
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "get_solutions" );

                        // Prepare SQL statement
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                        // Bind the phase id in the WHERE clause.
                        oPreparedStatement.setString( 1, sPhaseId );

                        // Execute query
                        oResultSet = oPreparedStatement.executeQuery();

                        while( oResultSet.next() ) //get all solutions for the phase
                        {
                            // Create new XML row for each solution. Syntax:
                            // <SOLUTION id="987" description="Solution of operation 1" check_id="4823" />
                            Element oSolutionElement = new Element( "SOLUTION" );
                            // Retrieve data from the result set.
                            sSolutionId = oResultSet.getString( "id" );
                            String sDescription = oResultSet.getString( "description" );
                            if (sDescription.equalsIgnoreCase("no_solution"))
                            	sDescription = oNos2Bundle.get("no_solution");
                            sCheckId = oResultSet.getString( "non_conformity_id" );

                            // Set the id and description attributes properly
                            oSolutionElement.setAttribute( "id", sSolutionId );
                            oSolutionElement.setAttribute( "description", sDescription );
                            oSolutionElement.setAttribute( "check_id", sCheckId );
                            oRowsList.add( oSolutionElement );

                        }
                        oPreparedStatement.close();

                        // Retrieve the time spent for the job on this phase for this user
                        long lTotalTime = 0;
                        // Named SQL Query
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "get_job_phase_user_time" );
                        // Prepare SQL statement
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sJobId );
                        oPreparedStatement.setString( 2, sJobId );
                        oPreparedStatement.setString( 3, sPhaseId );
                        oPreparedStatement.setString( 4, sUserId );

                        // Execute query
                        oResultSet = oPreparedStatement.executeQuery();
                        if( oResultSet.next() )
                        {
                            lTotalTime = oResultSet.getLong( "time" );
                        }

                        // Operator time inside the job
                        lOperatorTime = lOperatorTime + lTotalTime;
                        // Job activity inside the job
                        lTime = lTime - lTotalTime;

                        // Add open activity records to the XML data.
                        Element oOperatorElement = new Element( "OPEN_ACTIVITY" );
                        oOperatorElement.setAttribute( "phase_description", sPhaseDescription );
                        oOperatorElement.setAttribute( "phase_id", sPhaseId );
                        oOperatorElement.setAttribute( "workstation_description", ( ( sWorkstationDescription != null ) ? sWorkstationDescription : "" ) );
                        oOperatorElement.setAttribute( "workstation_id", ( ( sWorkstationId != null ) ? sWorkstationId : "" ) );
                        oOperatorElement.setAttribute( "opening_timestamp", String.valueOf( lTime ) );
                        oOperatorElement.setAttribute( "operator_time", String.valueOf( lOperatorTime ) );
                        oOperatorElement.setAttribute( "job_id", sJobId );
                        oOperatorElement.setAttribute( "direct", ( ( ( sJobId != null ) && !sJobId.equals( "" ) ) ? "1" : "0" ) );
                        oOperatorElement.setAttribute( "id", sActivityId );
                        oOperatorElement.setAttribute( "expected_time", String.valueOf( lExpectedTime ) );
                        try
                        {
                        	String[] sExpectedTime = toTimeString( lExpectedTime).split( ":" );
                        	oOperatorElement.setAttribute( "HH", sExpectedTime[0] );
                        	oOperatorElement.setAttribute( "MM", sExpectedTime[1] );
                        	oOperatorElement.setAttribute( "SS", sExpectedTime[2] );
                        }
                        catch ( Exception e )
                        {
                        	oOperatorElement.setAttribute( "HH", "00" );
                            oOperatorElement.setAttribute( "MM", "00" );
                            oOperatorElement.setAttribute( "SS", "00" );
                        }
                        // Job type: barcodes starting with 1 are lots, the others are jobs
                        oOperatorElement.setAttribute( "job_type", ( ( sBarcode.startsWith( "1" ) ) ? "lot" : "job" ) );

                        oRowsList.add( oOperatorElement );


                        if( ( sPhaseLevel != null ) && !sPhaseLevel.endsWith( "job" ) )
                        {
                            sPhaseLevel = sPhaseLevel.equalsIgnoreCase( "job" ) ? "job" : "item";
                        }

                        // Create a new XML element containing the phase level;
                        // Syntax: <PHASE>job</PHASE>
                        Element oPhaseElement = new Element( "PHASE" ).setText( sPhaseLevel != null ? sPhaseLevel : "" );
                        oRowsList.add( oPhaseElement );

                    }
                    // For a lot, add its customer orders
                    if ((sJobType != null) && sJobType.equalsIgnoreCase("lot"))
                    {
                        // Retrieve the job orders
                        // Named SQL Query
                        sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_orders");
                        // Prepare SQL statement
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        // Retrieve data from the WHERE clause. 
                        oPreparedStatement.setString(1, sJobId);

                        // Execute query
                        oResultSet = oPreparedStatement.executeQuery();
                        // Cycle on all returned records.
                        while (oResultSet.next())
                        {
                            // Retrieve data from the result set.
                        	String sCustomerOrderId = oResultSet.getString("id");
                        	String sCustomerOrderDesc = oResultSet.getString("description");

                            Element oCOElement = new Element("CO");
                            oCOElement.setAttribute("id", sCustomerOrderId);
                            oCOElement.setAttribute("desc", sCustomerOrderDesc);
                            oRowsList.add(oCOElement);
                        }
                        oPreparedStatement.close();

                    }
                }
            }
            catch( Throwable oTh )
            {
                m_oLogger.LogError( "ERROR getFPWorkshopItems :" + oTh.getMessage() );
                oTh.printStackTrace();
            }
            finally
            {
                // Close the statement.
                try
                {
                    if( oPreparedStatement != null )
                    {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch( Exception oX )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oX );
                    }
                }

                // Close the result set.
                try
                {
                    if( oResultSet != null )
                    {
                        oResultSet.close();
                    }
                    oResultSet = null;
                }
                catch( Exception oX )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oResultSet.close ", oX );
                    }
                }

                // Close the connection.
                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception oX )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oX );
                    }
                }
            }
        }
        return oRowsList;
    }

    /**
     * Retrieve the XML checklist in the workshop for the phase passed in the query.
     *
     * @param oQueryElement
     * the XML containing the data required for a job.
     * @return an ArrayList of XML rows containing the checks of the phase
     * with the workstation description.
     */
    private List getFPWorkshopCheckList( Element oQueryElement )
    {
        // XML rows to send to the device.
        ArrayList oRowsList = new ArrayList();

        // Db objects.
        PreparedStatement oPreparedStatement = null;

        ResultSet oResultSet = null;

        Connection oConnection = null;

        // Query objects.
        String sSqlQuery = "";

        Element oSubAssemblyLevelElement = null;

        oConnection = m_oDatabaseManager.getConnection();

        // Check if Db connection is OK.
        if( oConnection != null )
        {
            try
            {
                // Write the entity row: <ENTITY>checklist</ENTITY>
                oSubAssemblyLevelElement = new Element( "ENTITY" ).setText( "checklist" );

                oRowsList.add( oSubAssemblyLevelElement );

                // Retrieve data from incoming query XML: phase, workstation etc..
                String sPhase_id = oQueryElement.getAttributeValue( "phase_id" );

                String sWorkstationId = oQueryElement.getAttributeValue( "workstation_id" );

                String sworkstationDescription = oQueryElement.getAttributeValue( "workstation_description" );

                if( sworkstationDescription == null || sworkstationDescription.equals( "" ) )
                {
                    // Retrieve the workstation description here

                    // Named SQL Query
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_workstation" );

                    // Prepare SQL statement
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                    // Retrieve data from the WHERE clause.
                    oPreparedStatement.setString( 1, sWorkstationId );

                    // Execute query
                    oResultSet = oPreparedStatement.executeQuery();

                    if( oResultSet.next() )
                    {
                        sworkstationDescription = oResultSet.getString( "description" );

                    }

                    oPreparedStatement.close();

                }


                // Retrieve the checklist for the phase
                // Named SQL Query
                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_checklist" );

                // Prepare SQL statement
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                // Bind the phase id in the WHERE clause.
                oPreparedStatement.setString( 1, sPhase_id );


                // Execute query
                oResultSet = oPreparedStatement.executeQuery();


                while( oResultSet.next() )
                {
                    // Create a new XML element for each check;
                    // Syntax: <CHECK description="extremely long description" workstation="WKS 1"/>
                    Element oCheckElement = new Element( "CHECK" );
                    // Retrieve data from the result set.

                    String sCheckDescription = oResultSet.getString( "description" );

                    oCheckElement.setAttribute("description", sCheckDescription );

                    // add WKS description
                    oCheckElement.setAttribute("workstation", sworkstationDescription  );

                    oRowsList.add( oCheckElement );

                }

            }
            catch( Throwable oTh )
            {
                m_oLogger.LogError( "ERROR getFPWorkshopCheckList :" + oTh.getMessage() );
                oTh.printStackTrace();
            }
            finally
            {
                // Close the statement.
                try
                {
                    if( oPreparedStatement != null )
                    {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch( Exception oX )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oX );
                    }
                }

                // Close the result set.
                try
                {
                    if( oResultSet != null )
                    {
                        oResultSet.close();
                    }
                    oResultSet = null;
                }
                catch( Exception oX )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oResultSet.close ", oX );
                    }
                }

                // Close the connection.
                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception oX )
                {
                    if( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oX );
                    }
                }
            }
        }

        return oRowsList;
    }

    private List getFPWorkshopDocuments( Element oQueryElement )
    {
        List        oRowsList                   = new ArrayList();
        Connection  oConnection                 = m_oDatabaseManager.getConnection();
        PreparedStatement                       oPreparedStatement          = null;
        ResultSet                               oResultSet                  = null;
        String                                  sSqlQuery                   = "";
        
        if( oConnection != null )
        {
            try
            {
                Element oEntityElement = new Element( "ENTITY" ).setText( "documents" );
                Element oPresetElement = new Element( "PRESET" ).setText( "documents" );
                
                // Metto a posto i parametri comuni
                oRowsList.add( oEntityElement );
                oRowsList.add( oPresetElement );

                // Recupero le informazioni relative all'attivita' se siamo in modalita' OPEN
                String  sActivityId         = oQueryElement.getAttributeValue( "activity_id" );
                String  sJobId              = "";
                String  sPhaseId            = "";
                
                if( sActivityId != null && !sActivityId.equals( "" ) )
                {
                    long                lTime                       = 0;
                    long                lOperatorTime               = System.currentTimeMillis();
                    String              sWorkstationDescription     = "";
                    String              sWorkstationId              = "";
                    String              sPhaseDescription           = "";
                    String              sUserId                     = "";
                    long                lExpectedTime               = 0;
                  
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_activity_by_id" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setLong( 1, Long.parseLong( sActivityId ) );
                    oResultSet = oPreparedStatement.executeQuery();
                    
                    if( oResultSet.next() == true )
                    {
                        lTime = oResultSet.getLong( "opening_timestamp" );
                        sJobId = oResultSet.getString( "job_id" );
                        sWorkstationId = oResultSet.getString( "workstation_id" );
                        sWorkstationDescription = oResultSet.getString( "workstation_description" );
                        sPhaseId = oResultSet.getString( "phase_id" );
                        sPhaseDescription = oResultSet.getString( "phase_description" );
                        sUserId = oResultSet.getString( "user_id" );
                        lExpectedTime = oResultSet.getLong( "expected_time" );
                        lOperatorTime = lOperatorTime - lTime;
                    }

                    long            lTotalTime          = 0;                    
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_job_phase_user_time" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sJobId );
                    oPreparedStatement.setString( 2, sJobId );
                    oPreparedStatement.setString( 3, sPhaseId );
                    oPreparedStatement.setString( 4, sUserId );
                    oResultSet = oPreparedStatement.executeQuery();
                    
                    if( oResultSet.next() == true )
                        lTotalTime = oResultSet.getLong( "time" );
                    
                    lOperatorTime = lOperatorTime + lTotalTime;
                    lTime = lTime - lTotalTime;
                         
                    Element oActivityElement = new Element( "OPEN_ACTIVITY" );
                    oActivityElement.setAttribute( "phase_description", sPhaseDescription );
                    oActivityElement.setAttribute( "phase_id", sPhaseId );
                    oActivityElement.setAttribute( "workstation_description", sWorkstationDescription != null ? sWorkstationDescription : "" );
                    oActivityElement.setAttribute( "workstation_id", sWorkstationId != null ? sWorkstationId : "" );
                    oActivityElement.setAttribute( "opening_timestamp", String.valueOf( lTime ) );
                    oActivityElement.setAttribute( "operator_time", String.valueOf( lOperatorTime ) );
                    oActivityElement.setAttribute( "job_id", sJobId != null ? sJobId : "" );
                    oActivityElement.setAttribute( "direct", ( sJobId != null && !sJobId.equals( "" ) ) ? "1" : "0" );
                    oActivityElement.setAttribute( "id", sActivityId );
                    oActivityElement.setAttribute( "expected_time", String.valueOf( lExpectedTime ) );
                    
                    // formattiamo correttamente il tempo               
                    try
                    {
                        String[] sExpectedTime = toTimeString( lExpectedTime ).split( ":" );
                        oActivityElement.setAttribute( "HH", sExpectedTime[0] );
                        oActivityElement.setAttribute( "MM", sExpectedTime[1] );
                        oActivityElement.setAttribute( "SS", sExpectedTime[2] );
                    }
                    catch( Exception e )
                    {
                        oActivityElement.setAttribute( "HH", "00" );
                        oActivityElement.setAttribute( "MM", "00" );
                        oActivityElement.setAttribute( "SS", "00" );
                    }                    
                    oRowsList.add( oActivityElement );
                }

                String sDocumentsPath = oQueryElement.getAttributeValue( "documents_path" );

                if( sDocumentsPath == null || sDocumentsPath.equals( "" ) )
                    sDocumentsPath = m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents";
                
                File oDocumentsBaseDir = new File( m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" );
                File oDocDir =    new File( sDocumentsPath );
                if( !isInsideDirectory( oDocumentsBaseDir, oDocDir ) )
                    oDocDir = oDocumentsBaseDir;
                File oPhasesDir =  new File( m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator + "video" );
                
                Element oPathElement = new Element( "PATH" ).setText( oDocDir.getAbsolutePath().replaceAll( "\\\\", "|" ) );
                oRowsList.add( oPathElement );
                                
                // siamo nella directory VIDEO
                if( oDocDir.getAbsolutePath().equalsIgnoreCase( oPhasesDir.getAbsolutePath() ) )
                {
                    File[] oDocList = oDocDir.listFiles();
                    for( File oPhaseDir : oDocList )
                    {   
                        // Se la fase coincide mostro il dettaglio altrimenti ignoro
                        if( oPhaseDir.getName().equalsIgnoreCase( sPhaseId ) )
                        {
                            File[] oVideoList = oPhaseDir.listFiles();
                            for( File oVideoFile : oVideoList )
                            {
                                Element oFileElement = new Element( "FILE" );
                                oFileElement.setAttribute( "name", oVideoFile.getName() );
                                oFileElement.setAttribute( "type", oVideoFile.isDirectory() ? "dir" : 
                                                                                             ( oVideoFile.getName().substring( oVideoFile.getName().indexOf( "." ) ).equalsIgnoreCase( ".PDF" ) ? "file" : "video" ) );
                                
                                String sFilePath = oVideoFile.isDirectory() ? oVideoFile.getAbsolutePath()
                                                                            : oVideoFile.getAbsolutePath().replaceAll( "\\\\", "|" );
                                
                                oFileElement.setAttribute( "path", sFilePath );
                                
                                String sBradCrumb = oVideoFile.getAbsolutePath().replace( m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator, "" );
                                sBradCrumb = sBradCrumb.lastIndexOf( File.separator ) != -1 ? sBradCrumb.substring( 0, sBradCrumb.lastIndexOf( File.separator ) ) : "";
                                
                                oFileElement.setAttribute( "bc", sBradCrumb );
                                
                                String sParentDir = oDocDir.getParent();
                                
                                oFileElement.setAttribute( "parent", sParentDir );
                                oRowsList.add( oFileElement );
                            }
                        }
                    }
                }
                // siamo nella directory documents
                else
                {
                    File[] oDocList = oDocDir.listFiles();
                    
                    for( File oDocFile : oDocList )
                    {                        
                        // La cartella video viene mostrata solo se contiene la fase passata in input
                        if( oDocFile.getName().equalsIgnoreCase( oPhasesDir.getName() ) )
                        {
                            // se ho la fase mostro solo le cartelle relative a quella fase
                            if( !sPhaseId.equals( "" ) )
                            {
                                File[] oPhaseDocList = oPhasesDir.listFiles();
                                for( File oPhaseFile : oPhaseDocList )
                                {
                                    // se esiste aggiungo l'elemento alla lista
                                    if( oPhaseFile.getName().equalsIgnoreCase( sPhaseId ) )
                                    {
                                        Element oFileElement = new Element( "FILE" );
                                        oFileElement.setAttribute( "name", oPhasesDir.getName() );
                                        oFileElement.setAttribute( "type", "dir" );
                                        
                                        String sFilePath = oPhasesDir.getAbsolutePath();
                                        
                                        oFileElement.setAttribute( "path", sFilePath );
                                        
                                        String sBradCrumb = oPhasesDir.getAbsolutePath().replace( m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator, "" );
                                        sBradCrumb = sBradCrumb.lastIndexOf( File.separator ) != -1 ? sBradCrumb.substring( 0, sBradCrumb.lastIndexOf( File.separator ) ) : "";
                                        
                                        oFileElement.setAttribute( "bc", sBradCrumb );

                                        String sParentDir = oDocDir.getParent();
                                        oFileElement.setAttribute( "parent", sParentDir );
                                        
                                        oRowsList.add( oFileElement );
                                    }
                                }
                            }
                        }
                        else
                        {
                            if( oDocFile.getName().toLowerCase().endsWith( "pdf" )
                                || oDocFile.getName().toLowerCase().endsWith( "mp4" )
                                || oDocFile.isDirectory() )
                            {
                                Element oFileElement = new Element( "FILE" );
                                oFileElement.setAttribute( "name", oDocFile.getName() );
                                oFileElement.setAttribute( "type", oDocFile.isDirectory() ? "dir" : 
                                                                                             ( oDocFile.getName().substring( oDocFile.getName().indexOf( "." ) ).equalsIgnoreCase( ".PDF" ) ? "file" : "video" ) );
                                String sFilePath = oDocFile.isDirectory() ? oDocFile.getAbsolutePath()
                                                                          : oDocFile.getAbsolutePath().replaceAll( "\\\\", "|" );
                                
                                oFileElement.setAttribute( "path", sFilePath );
                                
                                String sBradCrumb = oDocFile.getAbsolutePath().replace( m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator, "" );
                                sBradCrumb = sBradCrumb.lastIndexOf( File.separator ) != -1 ? sBradCrumb.substring( 0, sBradCrumb.lastIndexOf( File.separator ) ) : "";
                                
                                oFileElement.setAttribute( "bc", sBradCrumb );

                                String sParentDir = oDocDir.getParent();
                                oFileElement.setAttribute( "parent", sParentDir );
                                
                                oRowsList.add( oFileElement );
                            }
                        }
                    }
                }
            }
            catch( Throwable e ) 
            {
                m_oLogger.LogError( "ERROR getFPWorkshopDocuments :" + e.getMessage() );
            }
            finally 
            {
                try
                {
                    if( oPreparedStatement != null )
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                }
                catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); }
                try
                {
                    if( oResultSet != null )
                        oResultSet.close();
                    oResultSet = null;
                }
                catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); }

                
                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); }
            }
        }
    
        return oRowsList;
    }    

    private boolean isInsideDirectory( File oBaseDir, File oFile ) throws IOException
    {
        String sBasePath = oBaseDir.getCanonicalPath();
        String sFilePath = oFile.getCanonicalPath();
        String sBasePrefix = sBasePath.endsWith( File.separator ) ? sBasePath : sBasePath + File.separator;
        return sFilePath.equals( sBasePath ) || sFilePath.startsWith( sBasePrefix );
    }

  private Element getUserInfoLogin(Element oRootElement)
  {
    String sException = "";
    String sSqlQuery = "";
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;
    Element oResponseElement = new Element("RESPONSE");
    Element oExceptionElement = new Element("EXCEPTION");
    Connection oConnection = null;
    if((oConnection = m_oDatabaseManager.getConnection()) != null)
    {
      try
      {
        String sLang = "it";
        String sUserId = oRootElement.getChild("QUERY").getChildText("PARAM");
        String sUserName = "";
        sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_name");
        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

        oPreparedStatement.setString(1, sUserId);

        oResultSet = oPreparedStatement.executeQuery();
        if (oResultSet.next())
        {
          sUserName = oResultSet.getString("name");
        }

        Element oUserElement = new Element("USER").setText(sUserName);
        oResponseElement.addContent(oUserElement);

        Element oEntityElement = new Element("ENTITY");
        Element oPresetElement = new Element("PRESET");
        boolean isOpenActivity = false;

        sSqlQuery = m_oXMLSqlProperties.getProperty("select_last_user_activity");
        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

        oPreparedStatement.setString(1, sUserId);

        oResultSet = oPreparedStatement.executeQuery();
        if (oResultSet.next())
        {
          if ((oResultSet.getLong("opening_timestamp") > 0) && ((oResultSet.getLong("closing_timestamp") <= 0)))
          {
            isOpenActivity = true;
            long lActivityId = oResultSet.getLong("id");
            String sPhaseId = oResultSet.getString("phase_id");
            String sPhaseDesc = oResultSet.getString("phase_description");
            String sWorkstationDesc = oResultSet.getString("workstation_description");
            String sWorkstationId = oResultSet.getString("workstation_id");
            long lTimestamp = oResultSet.getLong("opening_timestamp");
            long lOperatorTime = System.currentTimeMillis() - lTimestamp;
            String sPrinterName = oResultSet.getString("printer_name");
            if (sPrinterName != null)
            {
              sPrinterName = sPrinterName.replaceAll("\\\\", "\\|");
            }
            String sActivityDate = oResultSet.getDate("opening_date").toString();
            String sActivityTime = oResultSet.getTime("opening_time").toString();
            long lExpectedTime = oResultSet.getLong("expected_time");
            // Open activity
            String sPhaseLevel = "";
            int iMatriculation = 0;
            sSqlQuery = m_oXMLSqlProperties.getProperty("get_phase_level");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

            oPreparedStatement.setString(1, sPhaseId);

            ResultSet oResultSet2 = oPreparedStatement.executeQuery();
            if (oResultSet2.next())
            {
              sPhaseLevel = oResultSet2.getString("sub_assembly_level_id");
              iMatriculation = oResultSet2.getInt("matriculation");
            }
            oResultSet2.close();
            if (sPhaseLevel != null && !sPhaseLevel.endsWith("job"))
            {
              sPhaseLevel = sPhaseLevel.equalsIgnoreCase("job") ? "job" : "item";
            }
            Element oPhaseElement = new Element("PHASE").setText(sPhaseLevel != null ? sPhaseLevel : "");
            oResponseElement.addContent(oPhaseElement);

            String sJobId = "";
            long lItemId = 0;
            String sBarcodeLevel = "";
            int iItemVox = 0;
            String sItemBarcode = "";
            String sItemLabel = "";
            String sBarcode = oResultSet.getString("barcodes");
            boolean isBarcodeFound = false;
            if (sBarcode != null && !sBarcode.equalsIgnoreCase(""))
            {
              sSqlQuery = m_oXMLSqlProperties.getProperty("select_barcode");
              oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

              oPreparedStatement.setString(1, sBarcode);

              oResultSet = oPreparedStatement.executeQuery();
              if (oResultSet.next())
              {
                sBarcodeLevel = oResultSet.getString("description");
                if (sBarcodeLevel != null)
                {
                  if (sBarcodeLevel.equalsIgnoreCase("job") || sBarcodeLevel.equalsIgnoreCase("lot"))
                  {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_the_job_by_barcode");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                    oPreparedStatement.setString(1, "%" + sBarcode + "%");

                    oResultSet = oPreparedStatement.executeQuery();
                    while (oResultSet.next())
                    {
                      sJobId = oResultSet.getString("id");
                      isBarcodeFound = true;
                    }
                  }
                  else
                  {
                    if (sBarcode.length() == 12)
                    {
                      sItemBarcode = sBarcode.substring(0, 8) + "0000";
                    }
                    else
                    {
                      sItemBarcode = sBarcode;
                    }
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_item_by_barcode2");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                    oPreparedStatement.setString(1, sItemBarcode);

                    oResultSet = oPreparedStatement.executeQuery();
                    if (oResultSet.next())
                    {
                      sJobId = oResultSet.getString("job_id");
                      lItemId = oResultSet.getLong("id");
                      iItemVox = oResultSet.getInt("position");
                      sItemLabel = oResultSet.getString("label");
                      isBarcodeFound = true;
                    }
                  }
                }
              }
            }

            Calendar oToday = Calendar.getInstance();
            SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            if (!oDateFormat.format(oToday.getTime()).equals(sActivityDate))
            {
              Time oEndTime = null;
              String sStartTime = null;
              String sEndTime = null;
              Date oEventDate = new java.sql.Date(lTimestamp);

              sSqlQuery = m_oXMLSqlProperties.getProperty("select_working_time");
              PreparedStatement oPreparedStatement2 = oConnection.prepareStatement(sSqlQuery);

              ResultSet oTimeSet = oPreparedStatement2.executeQuery();
              if (oTimeSet.next())
              {
                oEndTime = oTimeSet.getTime("end_time");
                sEndTime = oTimeSet.getString("end_time");
                sStartTime = oTimeSet.getString("start_time");
                m_oLogger.LogInfo("----------- " + sStartTime);
              }
              oTimeSet.close();
              oPreparedStatement2.close();

              if (oEndTime != null && !sStartTime.equals("00:00:00"))
              {
                long lClosingEventId = 0;
                String sActivityTimestamp = sActivityDate + " " + sEndTime;
                long lTime = m_oExtendDateFormat.parse(sActivityTimestamp).getTime();
                if (lTimestamp < lTime)
                {
                  MessageFormat oMessageFormatter = new MessageFormat(new Nos2Bundle(sLang, "neuralRB").get("fpw_logout_message.pattern"));
                  String[] sMessageParams = new String[7];
                  sMessageParams[0] = sUserName;
                  sMessageParams[1] = oEventDate.toString();
                  sMessageParams[2] = sWorkstationDesc;
                  sMessageParams[3] = oEndTime.toString();

                  sendMail(
                          m_oNOS2MailConfiguration.getErrorsRecipients(),
                          oMessageFormatter.format(sMessageParams),
                          new Nos2Bundle(sLang, "neuralRB").get("fpw_logout_subject.pattern")
                  );

                  sSqlQuery = m_oXMLSqlProperties.getProperty("insert_end_user_activity");
                  oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                  oPreparedStatement.setDate(1, oEventDate);
                  oPreparedStatement.setTime(2, oEndTime);
                  oPreparedStatement.setLong(3, lTime);
                  oPreparedStatement.setString(4, sPhaseId);
                  oPreparedStatement.setString(5, sPhaseDesc);
                  oPreparedStatement.setString(6, sUserId);
                  oPreparedStatement.setString(7, sUserName);
                  oPreparedStatement.setString(8, sWorkstationId != null ? sWorkstationId : "");
                  oPreparedStatement.setString(9, sWorkstationDesc != null ? sWorkstationDesc : "");
                  oPreparedStatement.setInt(10, 0);
                  oPreparedStatement.setString(11, sBarcode);
                  oPreparedStatement.setLong(12, lActivityId);
                  oResultSet2 = oPreparedStatement.executeQuery();
                  if (oResultSet2.next())
                  {
                    lClosingEventId = oResultSet2.getLong("id");
                  }

                  if (m_oLogger != null)
                  {
                    m_oLogger.LogInfo("END JOB: User activity closed succesfully");
                  }

                  String sVox = "";
                  if (sBarcodeLevel.equalsIgnoreCase("item") && sBarcode.length() == 12)
                  {
                    sVox = sBarcode.substring(6, 8);
                  }

                  Element oActivityElement = new Element("ACTIVITY");
                  oActivityElement.setAttribute("workstation", sWorkstationId != null ? sWorkstationId : "");
                  oActivityElement.setAttribute("phase", sPhaseId);
                  oActivityElement.setAttribute("event_date", oEventDate.toString());
                  oActivityElement.setAttribute("job", sJobId != null ? sJobId : "");
                  oActivityElement.setAttribute("vox", sVox);
                  oActivityElement.setAttribute("operations", "0");
                  oActivityElement.setAttribute("indirect", sJobId == null ? "1" : "0");
                  oActivityElement.setAttribute("timeFrom", sActivityTime);
                  oActivityElement.setAttribute("timeTo", oEndTime.toString());
                  oActivityElement.setAttribute("operator", sUserId);
                  oActivityElement.setAttribute("level", sPhaseLevel != null ? sPhaseLevel : "");
                  oActivityElement.setAttribute("barcode", sBarcode);
                  oActivityElement.setAttribute("barcode_level", sBarcodeLevel);
                  oActivityElement.setAttribute("end_type", "no");
                  oActivityElement.setAttribute("end_type2", "no");
                  oActivityElement.setAttribute("generator", String.valueOf(lClosingEventId));

                  InsertDeviceMessage(oActivityElement, false);
                  isOpenActivity = false;
                }
              }
            }

            if (isOpenActivity)
            {
              oEntityElement.setText("documents");
              oResponseElement.addContent(oEntityElement);
              if (isBarcodeFound)
              {
                if (sBarcodeLevel.equalsIgnoreCase("job") || sBarcodeLevel.equalsIgnoreCase("lot"))
                {
                  oPresetElement.setText("items");
                  oResponseElement.addContent(oPresetElement);

                  sSqlQuery = m_oXMLSqlProperties.getProperty("select_fpw_items");
                  oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                  oPreparedStatement.setString(1, sJobId);

                  oResultSet = oPreparedStatement.executeQuery();
                  List oItemList = setRowFields(oResultSet, "ITEM", "", null);
                  if (oItemList != null && !oItemList.isEmpty())
                  {
                    Iterator itemIter = oItemList.iterator();
                    while (itemIter.hasNext())
                    {
                      Element oItemElement = (Element) itemIter.next();
                      String sItemCode = oItemElement.getAttributeValue("BARCODE");
                      if (sItemCode.length() == 12)
                      {
                        sItemCode = sItemCode.substring(0, 8);
                      }
                      int iItemsDone = 0;
                      sSqlQuery = m_oXMLSqlProperties.getProperty("get_item_advancement");
                      oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                      oPreparedStatement.setString(1, sItemCode);
                      oPreparedStatement.setString(2, sItemCode);
                      oPreparedStatement.setString(3, sPhaseId);

                      ResultSet oItemResult = oPreparedStatement.executeQuery();
                      if (oItemResult.next())
                      {
                        iItemsDone = oItemResult.getInt("done");
                      }
                      oItemResult.close();
                      if (iItemsDone == -1)
                      {
                        oItemElement.setAttribute("DONE", "");
                      }
                      else
                      {
                        oItemElement.setAttribute("DONE", String.valueOf(iItemsDone));
                      }

                      oResponseElement.addContent(oItemElement);
                    }
                  }
                }
                else
                {
                  String sFileName = m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + sJobId + File.separator + sItemLabel + "_DistintaMaterialiPerVoce.pdf";
                  File oPdfFile = new File(sFileName);
                  if (oPdfFile.exists())
                  {
                    oPresetElement.setText("pdf");
                    oResponseElement.addContent(oPresetElement);
                  }
                  else
                  {
                    oPresetElement.setText("items");
                    oResponseElement.addContent(oPresetElement);

                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_fpw_item");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                    oPreparedStatement.setString(1, sItemBarcode);
                    oPreparedStatement.setString(2, sJobId);

                    oResultSet = oPreparedStatement.executeQuery();

                    List oItemList = setRowFields(oResultSet, "ITEM", "", null);
                    if (oItemList != null && !oItemList.isEmpty())
                    {
                      Iterator itemIter = oItemList.iterator();
                      while (itemIter.hasNext())
                      {
                        Element oItemElement = (Element) itemIter.next();
                        String sItemCode = oItemElement.getAttributeValue("BARCODE");
                        if (sItemCode.length() == 12)
                        {
                          sItemCode = sItemCode.substring(0, 8);
                        }
                        int iItemsDone = 0;
                        sSqlQuery = m_oXMLSqlProperties.getProperty("get_item_advancement");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                        oPreparedStatement.setString(1, sItemCode);
                        oPreparedStatement.setString(2, sItemCode);
                        oPreparedStatement.setString(3, sPhaseId);

                        ResultSet oItemResult = oPreparedStatement.executeQuery();
                        if (oItemResult.next())
                        {
                          iItemsDone = oItemResult.getInt("done");
                        }
                        oItemResult.close();
                        if (iItemsDone == -1)
                        {
                          oItemElement.setAttribute("DONE", "");
                        }
                        else
                        {
                          oItemElement.setAttribute("DONE", String.valueOf(iItemsDone));
                        }

                        oResponseElement.addContent(oItemElement);
                      }
                    }
                  }

                }
              }
              else
              {
                oPresetElement.setText("documents");
                oResponseElement.addContent(oPresetElement);

                String sDocumentsPath = m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents";
                File oDocDir = new File(sDocumentsPath);
                File oPhasesDir = new File(m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator + "video");
                File[] oDocList = oDocDir.listFiles();

                for (File oDocFile : oDocList)
                {
                  if (!oDocFile.getName().equalsIgnoreCase(oPhasesDir.getName()))
                  {
                    Element oFileElement = new Element("FILE");
                    oFileElement.setAttribute("name", oDocFile.getName());
                    oFileElement.setAttribute("type", oDocFile.isDirectory() ? "dir" : (oDocFile.getName().substring(oDocFile.getName().indexOf(".")).equalsIgnoreCase(".PDF") ? "file" : "video"));

                    String sFilePath = oDocFile.isDirectory() ? oDocFile.getAbsolutePath() : oDocFile.getAbsolutePath().replaceAll("\\\\", "|");
                    oFileElement.setAttribute("path", sFilePath);

                    String sBradCrumb = oDocFile.getAbsolutePath().replace(m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator, "");

                    if (sBradCrumb.lastIndexOf(File.separator) != -1)
                    {
                      sBradCrumb = sBradCrumb.substring(0, sBradCrumb.lastIndexOf(File.separator));
                    }
                    else
                    {
                      sBradCrumb = "";
                    }

                    oFileElement.setAttribute("bc", sBradCrumb);

                    String sParentDir = oDocDir.getParent();
                    oFileElement.setAttribute("parent", sParentDir);

                    oResponseElement.addContent(oFileElement);
                  }
                  else
                  {
                    // Search phase Video dir
                    if (!sPhaseId.equals(""))
                    {
                      File[] oPhaseDocList = oPhasesDir.listFiles();
                      for (File oPhaseFile : oPhaseDocList)
                      {
                        if (oPhaseFile.getName().equalsIgnoreCase(sPhaseId))
                        {
                          Element oFileElement = new Element("FILE");
                          oFileElement.setAttribute("name", oPhasesDir.getName());
                          oFileElement.setAttribute("type", "dir");

                          String sFilePath = oPhasesDir.getAbsolutePath();
                          oFileElement.setAttribute("path", sFilePath);

                          String sBradCrumb = oPhasesDir.getAbsolutePath().replace(m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator, "");

                          if (sBradCrumb.lastIndexOf(File.separator) != -1)
                          {
                            sBradCrumb = sBradCrumb.substring(0, sBradCrumb.lastIndexOf(File.separator));
                          }
                          else
                          {
                            sBradCrumb = "";
                          }

                          oFileElement.setAttribute("bc", sBradCrumb);

                          String sParentDir = oDocDir.getParent();
                          oFileElement.setAttribute("parent", sParentDir);

                          oResponseElement.addContent(oFileElement);
                        }

                      }
                    }
                  }
                }
              }

              // Time already spent by the user on this job phase: added to the operator time, taken off the opening timestamp
              long lTotalTime = 0;
              sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_phase_user_time");
              PreparedStatement oTimeStatement = oConnection.prepareStatement(sSqlQuery);
              oTimeStatement.setString(1, sJobId);
              oTimeStatement.setString(2, sJobId);
              oTimeStatement.setString(3, sPhaseId);
              oTimeStatement.setString(4, sUserId);
              ResultSet oTimeSet = oTimeStatement.executeQuery();
              if (oTimeSet.next())
              {
                lTotalTime = oTimeSet.getLong("time");
              }
              lOperatorTime += lTotalTime;
              lTimestamp -= lTotalTime;
              oTimeSet.close();
              oTimeStatement.close();

              Element oActivityElement = new Element("OPEN_ACTIVITY");
              oActivityElement.setAttribute("id", String.valueOf(lActivityId));
              oActivityElement.setAttribute("phase_id", sPhaseId);
              oActivityElement.setAttribute("phase_description", sPhaseDesc);
              oActivityElement.setAttribute("workstation_id", sWorkstationId != null ? sWorkstationId : "");
              oActivityElement.setAttribute("workstation_description", sWorkstationDesc != null ? sWorkstationDesc : "");
              oActivityElement.setAttribute("opening_timestamp", String.valueOf(lTimestamp));
              oActivityElement.setAttribute("operator_time", String.valueOf(lOperatorTime));
              oActivityElement.setAttribute("expected_time", String.valueOf(lExpectedTime));

              try
              {
                String sExpectedTime[] = toTimeString(lExpectedTime).split(":");

                oActivityElement.setAttribute("HH", sExpectedTime[0]);
                oActivityElement.setAttribute("MM", sExpectedTime[1]);
                oActivityElement.setAttribute("SS", sExpectedTime[2]);
              }
              catch (Exception e)
              {
                oActivityElement.setAttribute("HH", "00");
                oActivityElement.setAttribute("MM", "00");
                oActivityElement.setAttribute("SS", "00");
              }

              oActivityElement.setAttribute("job_id", sJobId != null ? sJobId : "");
              oActivityElement.setAttribute("direct", (sJobId != null && !sJobId.equals("")) ? "1" : "0");
              if (sPrinterName != null)
              {
                oActivityElement.setAttribute("printer_name", sPrinterName);
              }
              if (sPhaseLevel != null && !sPhaseLevel.endsWith("job"))
              {
                sPhaseLevel = sPhaseLevel.equalsIgnoreCase("job") ? "job" : "item";
              }
              oActivityElement.setAttribute("phase_level", sPhaseLevel != null ? sPhaseLevel : "");
              if (!sItemBarcode.equals(""))
              {
                oActivityElement.setAttribute("item_id", sItemBarcode);
              }
              else
              {
                oActivityElement.setAttribute("item_id", "");
              }
              if (!sItemLabel.equals(""))
              {
                oActivityElement.setAttribute("label", sItemLabel);
              }
              else
              {
                oActivityElement.setAttribute("label", "");
              }
              if (iItemVox != 0)
              {
                oActivityElement.setAttribute("vox", String.valueOf(iItemVox));
              }
              else
              {
                oActivityElement.setAttribute("vox", "");
              }
              oActivityElement.setAttribute("job_type", sBarcode.startsWith("1") ? "lot" : "job");
              oActivityElement.setAttribute("matriculation", String.valueOf(iMatriculation));
              oResponseElement.addContent(oActivityElement);

              Element oPrinterElement = new Element("PRINTER").setText(sPrinterName);
              oResponseElement.addContent(oPrinterElement);
            }
          }

        }

        if (!isOpenActivity)
        {
          ArrayList oPhaseList = getEnabledPhases(sUserId);
          if (oPhaseList != null && !oPhaseList.isEmpty())
          {
            oEntityElement.setText("phases");
            oPresetElement.setText("");
            oResponseElement.addContent(oEntityElement);
            oResponseElement.addContent(oPresetElement);

            Iterator oPhaseIter = oPhaseList.iterator();
            while (oPhaseIter.hasNext())
            {
              String[] oPhase = (String[]) oPhaseIter.next();
              String workstations = oPhase[4];
              if (m_oNOS2Configuration.isShowWorkstations() && (oPhase[4] != null && oPhase[4].equals("")))
              {
                continue;
              }
              String workstationsDesc = oPhase[5];
              String printers = oPhase[6];
              String sNumbers = oPhase[2];

              if (workstations.contains(";"))
              {
                StringTokenizer oWorkststionTokenizer = new StringTokenizer(workstations, ";");
                StringTokenizer oDescriptionTokenizer = new StringTokenizer(workstationsDesc, ";");
                StringTokenizer oPrintersTokenizer = new StringTokenizer(printers, ";");
                StringTokenizer oNumbersTokenizer = new StringTokenizer(sNumbers, ";");
                while (oWorkststionTokenizer.hasMoreTokens())
                {
                  String sWStation = oWorkststionTokenizer.nextToken();
                  String sWstationDesc = oDescriptionTokenizer.nextToken();
                  String sPrinter = oPrintersTokenizer.nextToken();
                  String sNumber = oNumbersTokenizer.nextToken();

                  Element oPhaseElement = new Element("PHASE");
                  oPhaseElement.setAttribute("id", oPhase[0]);
                  oPhaseElement.setAttribute("description", oPhase[1]);
                  oPhaseElement.setAttribute("number", sNumber);
                  oPhaseElement.setAttribute("direct", oPhase[3]);
                  oPhaseElement.setAttribute("workstation_id", sWStation);
                  oPhaseElement.setAttribute("workstation_description", sWstationDesc);
                  oPhaseElement.setAttribute("printer", sPrinter.equals("0") ? "" : sPrinter);

                  // CheckList
                  sSqlQuery = m_oXMLSqlProperties.getProperty("get_checklist");
                  oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                  oPreparedStatement.setString(1, oPhase[0]);
                  oResultSet = oPreparedStatement.executeQuery();
                  if (oResultSet.next())
                  {
                    oPhaseElement.setAttribute("checks", "true");
                  }
                  else
                  {
                    oPhaseElement.setAttribute("checks", "false");
                  }
                  oResponseElement.addContent(oPhaseElement);
                }
              }
              else
              {
                Element oPhaseElement = new Element("PHASE");
                oPhaseElement.setAttribute("id", oPhase[0]);
                oPhaseElement.setAttribute("description", oPhase[1]);
                oPhaseElement.setAttribute("number", oPhase[2]);
                oPhaseElement.setAttribute("direct", oPhase[3]);
                oPhaseElement.setAttribute("workstation_id", oPhase[4]);
                oPhaseElement.setAttribute("workstation_description", oPhase[5]);
                oPhaseElement.setAttribute("printer", oPhase[6] == null ? "" : oPhase[6]);

                // CheckList
                sSqlQuery = m_oXMLSqlProperties.getProperty("get_checklist");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oPreparedStatement.setString(1, oPhase[0]);
                oResultSet = oPreparedStatement.executeQuery();
                if (oResultSet.next()) {
                  oPhaseElement.setAttribute("checks", "true");
                }
                else {
                  oPhaseElement.setAttribute("checks", "false");
                }

                oResponseElement.addContent(oPhaseElement);
              }
            }

          }
          else
          {
            oEntityElement.setText("documents");
            oResponseElement.addContent(oEntityElement);
            oPresetElement.setText("jobs");
            oResponseElement.addContent(oPresetElement);

            sSqlQuery = m_oXMLSqlProperties.getProperty("fpworkshop_job_search_default");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

            oPreparedStatement.setString(1, "");
            oPreparedStatement.setString(2, "");

            oResultSet = oPreparedStatement.executeQuery();
            while (oResultSet.next())
            {
              Element oJobElement = new Element("JOB");
              oJobElement.setAttribute("id", oResultSet.getString("id"));
              oJobElement.setAttribute("description", oResultSet.getString("description"));
              oJobElement.setAttribute("customer", oResultSet.getString("customer"));
              oJobElement.setAttribute("end_date", oResultSet.getString("end_date"));
              oJobElement.setAttribute("expected_start", oResultSet.getString("expected_start"));
              oJobElement.setAttribute("status", String.valueOf(oResultSet.getInt("state")));

              oResponseElement.addContent(oJobElement);
            }
          }
        }
      }
      catch (Exception oException)
      {
        sException = oException.getMessage();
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
        catch (Exception e)
        {
          if (m_oLogger != null)
          {
            m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
          }
          sException = e.getMessage();
        }

        try
        {
          if (oResultSet != null)
            oResultSet.close();
          oResultSet = null;
        }
        catch (Exception e)
        {
          if (m_oLogger != null)
          {
            m_oLogger.LogThrown("Error during oResultSet.close ", e);
          }
          sException = e.getMessage();
        }
        try
        {
          m_oDatabaseManager.closeConnection(oConnection);
        }
        catch (Exception e)
        {
          if (m_oLogger != null)
          {
            m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
          }
          sException = e.getMessage();
        }
      }
    }
    if (!sException.equals(""))
    {
      oExceptionElement.setText(sException);
      oResponseElement.addContent(oExceptionElement);
    }
    return oResponseElement;
  }

	private String addNonConformity(Element oQueryElement, String sLang) {
		String sSqlQuery = "";
		String sException = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection = m_oDatabaseManager.getConnection();
		if (oConnection != null) {
			try {
				// connessione al db ok
				String sActivityId 			= oQueryElement.getAttributeValue("activity_id");
				String sNonConformityId 	= oQueryElement.getAttributeValue("non_conformity_id");
				String sNonConformityDesc 	= oQueryElement.getAttributeValue("non_conformity_desc");
				String sSolutionId 			= oQueryElement.getAttributeValue("solution_id");
				String sSolutionDesc 		= oQueryElement.getAttributeValue("solution_desc");
				String sSolutionNote 		= oQueryElement.getAttributeValue("solution_note");
				String sJobId 				= oQueryElement.getAttributeValue("job_id");
		
				String sWorkstationId = "";
				String sWorkstationDescription = "";
				String sPhaseDescription = "";
				String sPhaseId = "";
				long lExpectedTime = 0;
				long lTotalTime = 0;
				long lTime = 0;
				// Tempo di lavoro dell'operatore su questa attività
				long lOperatorTime = new java.util.Date().getTime();
				
				if (sActivityId != null && !sActivityId.equals("")) {
					////////////////
					// get activity data
					
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_activity_by_id");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
	
					oPreparedStatement.setLong(1, Long.parseLong(sActivityId));
	
					oResultSet = oPreparedStatement.executeQuery();
					if (oResultSet.next()) {
						lTime = oResultSet.getLong("opening_timestamp");
						lOperatorTime = lOperatorTime - lTime;
	
						sWorkstationDescription = oResultSet.getString("workstation_description");
						sWorkstationId          = oResultSet.getString("workstation_id");
						sPhaseDescription       = oResultSet.getString("phase_description");
						if( sJobId==null || sJobId.equals("") ){
							sJobId              = oResultSet.getString("job_id");
						}
						sPhaseId                = oResultSet.getString("phase_id");
						String sUserId          = oResultSet.getString("user_id");
						String sUserName        = oResultSet.getString("user_name");
						lExpectedTime           = oResultSet.getLong("expected_time");
		
						/////////////////
						// getting total time on job/phase 
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_phase_user_time");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						
						oPreparedStatement.setString(1, sJobId);
						oPreparedStatement.setString(2, sJobId);
						oPreparedStatement.setString(3, sPhaseId);
						oPreparedStatement.setString(4, sUserId);
						
						oResultSet = oPreparedStatement.executeQuery();
						if (oResultSet.next()) {
							lTotalTime = oResultSet.getLong("time");
						}
						oPreparedStatement.close();
						
						lOperatorTime         = lOperatorTime + lTotalTime;
						lTime                 = lTime         - lTotalTime;
						
						long lTimestamp = new java.util.Date().getTime();
						java.sql.Date oEventDate = new java.sql.Date(lTimestamp);
						java.sql.Time oEventTime = new java.sql.Time(lTimestamp);
		
						String sCeBoss = sUserName;
	
						sSqlQuery = m_oXMLSqlProperties.getProperty("check_ceboss_role");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
	
						oPreparedStatement.setString(1, sUserId);
						oResultSet = oPreparedStatement.executeQuery();
	
						if (!oResultSet.next()) {
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_boss");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oResultSet = oPreparedStatement.executeQuery();
							if (oResultSet.next()) {
								sCeBoss = oResultSet.getString("name");
							}
						}
						oPreparedStatement.close();
						long lEventId = 0;
	
						// aggiungere la riga di tabella
						sSqlQuery = m_oXMLSqlProperties.getProperty("insert_non_conformity_event");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery, Statement.RETURN_GENERATED_KEYS);
	
						oPreparedStatement.setLong(1, lTimestamp);
						oPreparedStatement.setDate(2, oEventDate);
						oPreparedStatement.setTime(3, oEventTime);
							
						oPreparedStatement.setString(4, sCeBoss);
						oPreparedStatement.setString(5, sPhaseId);
						oPreparedStatement.setString(6, sPhaseDescription);
						oPreparedStatement.setString(7, sNonConformityId);
						oPreparedStatement.setString(8, sNonConformityDesc);
						oPreparedStatement.setString(9, sSolutionId);
						oPreparedStatement.setString(10, sSolutionDesc);
						oPreparedStatement.setString(11, sUserId);
						oPreparedStatement.setString(12, sUserName);
						oPreparedStatement.setString(13, sSolutionNote);
	
						oPreparedStatement.execute();
	
						oResultSet = oPreparedStatement.getGeneratedKeys();
						if (oResultSet.next()) {
							lEventId = oResultSet.getLong(1);
						}
	
						if (sJobId != null && !sJobId.equals("")) {
							// aggiungi ordine cliente a nc_x_customer_orders
							sSqlQuery = m_oXMLSqlProperties.getProperty("insert_nc_x_customer_orders");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
	
							oPreparedStatement.setString(1, sJobId);
							oPreparedStatement.setLong(2, lEventId);
	
							oPreparedStatement.execute();
	
							oPreparedStatement.close();
							// aggiorna stato della commessa (5)
	
							updateJobStatus(sJobId, sSolutionId, sNonConformityId, 5, sLang, sUserName, sPhaseDescription,
									oEventDate, oEventTime, sNonConformityDesc, sSolutionNote, true);
	
						}
					}
					// end of getting activity data
					
					Element oActivityElement = new Element("OPEN_ACTIVITY");
					oActivityElement.setAttribute("phase_description"         ,sPhaseDescription );
					oActivityElement.setAttribute("phase_id"                  ,sPhaseId);
					oActivityElement.setAttribute("workstation_id"            ,(sWorkstationId               != null ? sWorkstationId               : ""));
					oActivityElement.setAttribute("workstation_description"   ,(sWorkstationDescription  != null ? sWorkstationDescription  : ""));
					oActivityElement.setAttribute("opening_timestamp"         ,String.valueOf(lTime));
					oActivityElement.setAttribute("operator_time"             ,String.valueOf(lOperatorTime));
					oActivityElement.setAttribute("job_id"                    ,(sJobId               != null ? sJobId               :""));
					oActivityElement.setAttribute("direct"                    ,(sJobId != null && !sJobId.equals("") ? "1" : "0"));
					oActivityElement.setAttribute("id"                        ,sActivityId);
					oActivityElement.setAttribute("expected_time"             ,String.valueOf(lExpectedTime));
					try {
						String sTemp = toTimeString(lExpectedTime);
						String[] sTokens = sTemp.split(":");
						oActivityElement.setAttribute("HH",sTokens[0]);
						oActivityElement.setAttribute("MM",sTokens[1]);
						oActivityElement.setAttribute("SS",sTokens[2]);
					}
					catch(Exception e) {
						oActivityElement.setAttribute("HH","00");
						oActivityElement.setAttribute("MM","00");
						oActivityElement.setAttribute("SS","00");
					}
				}
			}
			catch (Exception oException) {
				sException = oException.getMessage();
			}
			finally {
				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);

					sException = oException.getMessage();
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);

					sException = oException.getMessage();
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);

					sException = oException.getMessage();
				}
			}
		}
		return sException;
	}
		
	private boolean sendMail(String sRecipients, String sText, String sSubject) {
		boolean isDone = true;
		try {
			Properties oEmailProperties = new Properties();

			// MailConfiguration

			oEmailProperties.setProperty("from", m_oNOS2MailConfiguration.getMailFrom());
			oEmailProperties.setProperty("to", sRecipients);
			oEmailProperties.setProperty("bcc", m_oNOS2MailConfiguration.getBccErrorsRecipients());
			oEmailProperties.setProperty("subject", sSubject);
			oEmailProperties.setProperty("text", sText);

			oEmailProperties.setProperty("mail.smtp.auth", m_oNOS2MailConfiguration.getAuthentication());
			m_oMailManager.setSmtpUser(m_oNOS2MailConfiguration.getUser());
			m_oMailManager.setSmtpPassword(m_oNOS2MailConfiguration.getPassword());

			if (m_oLogger != null)
				m_oLogger.LogInfo("Sending Mail to " + sRecipients);

			m_oMailManager.send(oEmailProperties);
		}
		catch (Exception oException) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("ERROR in sending mail", oException);
			}
			else {
				oException.printStackTrace();
			}
			// Store The fail
			isDone = false;
		}
		return isDone;
	}

	
	private Element getActivityInfo(Element oRootElement) {
		String sSqlQuery = "";
		String sException = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Element oResponseElement = new Element("RESPONSE");
		Element oExceptionElement = new Element("EXCEPTION");
		Connection oConnection = m_oDatabaseManager.getConnection();
		if (oConnection != null) {
			try {
				// connessione al db ok
				String sUserId = oRootElement.getChild("QUERY").getAttributeValue("user_id");
				String sUserName = "";

				sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_name");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next()) {
					sUserName = oResultSet.getString("name");
				}
				oResultSet.close();
				oPreparedStatement.close();

				Element oUserElement = new Element("USER").setText(sUserName);
				oResponseElement.addContent(oUserElement);

				sSqlQuery = m_oXMLSqlProperties.getProperty("select_last_user_activity");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next()) {
					if( oResultSet.getLong("opening_timestamp") > 0 && oResultSet.getLong("closing_timestamp") <= 0 ) {
						int iActivityId = oResultSet.getInt("id");
						long lTimestamp = oResultSet.getLong("opening_timestamp");
						String sPrinterName = oResultSet.getString("printer_name");
						if( sPrinterName != null ) {
							sPrinterName = sPrinterName.replaceAll("\\\\", "\\|");
						}
						String sBarcode = oResultSet.getString("barcodes");
						
						// c'è un'attività aperta
						Element oActivityElement = new Element("OPEN_ACTIVITY");
						oActivityElement.setAttribute("id",String.valueOf(iActivityId));
						oActivityElement.setAttribute("opening_timestamp" ,String.valueOf(lTimestamp));
						if( sPrinterName != null ) {
							oActivityElement.setAttribute("printer_name" ,sPrinterName);
						}
						oActivityElement.setAttribute("barcode"        ,sBarcode);
						oActivityElement.setAttribute("job_type"        ,(sBarcode.startsWith("1") ? "lot" : "job"));
						
						oResponseElement.addContent(oActivityElement);
					}
				}
			}
			catch (Exception oException) {
				sException = oException.getMessage();
			}
			finally {
				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);

					sException = oException.getMessage();
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);

					sException = oException.getMessage();
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);

					sException = oException.getMessage();
				}
			}
		}
		if (!sException.equals("")) {
			oExceptionElement.setText(sException);
			oResponseElement.addContent(oExceptionElement);
		}
		return oResponseElement;
	}

	private Element getUserInfo(Element oRootElement) {
		String sSqlQuery = "";
		String sException = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Element oResponseElement = new Element("RESPONSE");
		Element oExceptionElement = new Element("EXCEPTION");
		Connection oConnection = m_oDatabaseManager.getConnection();
		if (oConnection != null) {
			try {
				// connessione al db ok
				String sUserId = oRootElement.getChild("QUERY").getAttributeValue("user_id");
				String sUserName = "";

				sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_name");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next()) {
					sUserName = oResultSet.getString("name");
				}
				oResultSet.close();
				oPreparedStatement.close();

				Element oUserElement = new Element("USER").setText(sUserName);
				oResponseElement.addContent(oUserElement);
			}
			catch (Exception oException) {
				sException = oException.getMessage();
			}
			finally {
				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);

					sException = oException.getMessage();
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);

					sException = oException.getMessage();
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);

					sException = oException.getMessage();
				}
			}
		}
		if (!sException.equals("")) {
			oExceptionElement.setText(sException);
			oResponseElement.addContent(oExceptionElement);
		}
		return oResponseElement;
	}

	private ArrayList getEnabledPhases(String sUserId) {

		String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		ArrayList oPhaseList = new ArrayList();

		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				ArrayList oPhaseIdList = new ArrayList();
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_users_x_phases");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);
				oResultSet = oPreparedStatement.executeQuery();

				while (oResultSet.next()) {
					oPhaseIdList.add(oResultSet.getString("phase_id"));
				}
				oPreparedStatement.close();

				if (oPhaseIdList.isEmpty()) {
					sSqlQuery = m_oXMLSqlProperties.getProperty("select_phase_list");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oResultSet = oPreparedStatement.executeQuery();
					while (oResultSet.next()) {
						oPhaseIdList.add(oResultSet.getString("id"));
					}

				}

				oPreparedStatement.close();

				if (!oPhaseIdList.isEmpty()) {
					for (Iterator oPhaseIterator = oPhaseIdList.iterator(); oPhaseIterator.hasNext();) {
						String sPhaseId = (String) oPhaseIterator.next();

						sSqlQuery = m_oXMLSqlProperties.getProperty("get_fase_data");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sPhaseId);
						oResultSet = oPreparedStatement.executeQuery();

						if (oResultSet.next()) {
							String[] sPhase = new String[7];
							sPhase[0] = oResultSet.getString("id");
							sPhase[1] = oResultSet.getString("description");
							sPhase[2] = String.valueOf(oResultSet.getInt("number"));
							String sDirect = String.valueOf(oResultSet.getInt("direct"));
							sPhase[3] = sDirect;

							int iNumMachines = 0;
							String sMachineId = "";
							String sMachinedescription = "";
							String sMachinePrinter = "";
							String sMachineNumbers = "";
							String sTimecCategory=oResultSet.getString("time_category_id");
							
							sSqlQuery = m_oXMLSqlProperties.getProperty("select_workstations_x_phase");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sPhase[0]);
							ResultSet oWorkstationResultSet = oPreparedStatement.executeQuery();
							while (oWorkstationResultSet.next()) {
								String sPrinter = (oWorkstationResultSet.getString("printer_name") != null && !oWorkstationResultSet.getString("printer_name").equals("")) ? oWorkstationResultSet.getString("printer_name") : "0";
								if(m_oNOS2Configuration.isShowWorkstations()){
									sMachineId = sMachineId + (sMachineId.equals("")?"":";")+ oWorkstationResultSet.getString("workstation_id");
									sMachineNumbers = sMachineNumbers + (sMachineNumbers.equals("")?"":";")+ oWorkstationResultSet.getString("position");
									sMachinedescription = sMachinedescription + (sMachinedescription.equals("")?"":";")+ oWorkstationResultSet.getString("description");
									sMachinePrinter = sMachinePrinter + (sMachinePrinter.equals("")?"":";")+sPrinter;
								}else{
									sMachineId = oWorkstationResultSet.getString("workstation_id");
									sMachinedescription = oWorkstationResultSet.getString("description");
									sMachinePrinter = oWorkstationResultSet.getString("printer_name");
								}
								iNumMachines++;
							}
							
							oWorkstationResultSet.close();
							
							if ((iNumMachines == 0 && !m_oNOS2Configuration.isShowWorkstations() && sTimecCategory!=null && !sTimecCategory.equalsIgnoreCase("id_matriculation") && sTimecCategory!=null && !sTimecCategory.equalsIgnoreCase("id_print")) ||(iNumMachines == 0 && sDirect.equals("0")) ) {
								sPhase[4] = sPhaseId;
								sPhase[5] = sPhase[1];
								sPhase[6] = "0";
							} else if (m_oNOS2Configuration.isShowWorkstations() ) {
								sPhase[2] = sMachineNumbers;
								sPhase[4] = sMachineId;
								sPhase[5] = sMachinedescription;
								sPhase[6] = sMachinePrinter;
							} else if ( iNumMachines == 1) {
								sPhase[4] = sMachineId;
								sPhase[5] = sMachinedescription;
								sPhase[6] = sMachinePrinter;
							} else if( !m_oNOS2Configuration.isShowWorkstations() ){
								sPhase[4] = "";
								sPhase[5] = "";
								sPhase[6] = "";
							}

							oPhaseList.add(sPhase);
						}
					}
				}
			} catch (Exception oException) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in getEnabledPhases", oException);
				} else {
					oException.printStackTrace();

				}
			} finally {
				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch (Exception oException) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);
					} else {
						oException.printStackTrace();

					}
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch (Exception oException) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);
					} else {
						oException.printStackTrace();

					}
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				} catch (Exception oException) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);
					} else {
						oException.printStackTrace();

					}
				}
			}
		}
		return oPhaseList;
	}

	private ArrayList getPhases(String sUserId) {

		String sSqlQuery = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		ArrayList oPhaseList = new ArrayList();

		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {

				boolean isUserGroupsFound = false;
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_users_x_groups");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);
				oResultSet = oPreparedStatement.executeQuery();

				if (oResultSet.next()) {
					isUserGroupsFound = true;
				}

				if (!isUserGroupsFound) {
					sSqlQuery = m_oXMLSqlProperties.getProperty("select_all_phases");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				} else if (isUserGroupsFound) {
					sSqlQuery = m_oXMLSqlProperties.getProperty("select_phase_user_group");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sUserId);
					oPreparedStatement.setString(2, sUserId);
					oPreparedStatement.setString(3, sUserId);
				}
				oResultSet = oPreparedStatement.executeQuery();

				while (oResultSet.next()) {

					String[] sPhase = new String[7];
					sPhase[0] = oResultSet.getString("id");
					sPhase[1] = oResultSet.getString("description");
					sPhase[2] = String.valueOf(oResultSet.getInt("number"));
					sPhase[3] = String.valueOf(oResultSet.getInt("direct"));

					int iNumMachines = 0;
					String sMachineId = "";
					String sMachinedescription = "";
					String sMachinePrinter = "";

					sSqlQuery = m_oXMLSqlProperties.getProperty("select_workstations_x_phase");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sPhase[0]);
					ResultSet oWorkstationResultSet = oPreparedStatement.executeQuery();
					while (oWorkstationResultSet.next()) {
						sMachineId = oWorkstationResultSet.getString("workstation_id");
						sMachinedescription = oWorkstationResultSet.getString("description");
						sMachinePrinter = oWorkstationResultSet.getString("printer_name");
						iNumMachines++;
					}
					oWorkstationResultSet.close();

					if (iNumMachines == 0) {
						sPhase[4] = "0";
						sPhase[5] = "0";
						sPhase[6] = "0";
					} else if (iNumMachines == 1) {
						sPhase[4] = sMachineId;
						sPhase[5] = sMachinedescription;
						sPhase[6] = sMachinePrinter;
					} else {
						sPhase[4] = "";
						sPhase[5] = "";
						sPhase[6] = "";
					}

					oPhaseList.add(sPhase);
				}

			} catch (Exception oException) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in getPhases", oException);
				} else {
					oException.printStackTrace();
				}
			} finally {

				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch (Exception oException) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);
					} else {
						oException.printStackTrace();
					}
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch (Exception oException) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);
					} else {
						oException.printStackTrace();
					}
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				} catch (Exception oException) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);
					} else {
						oException.printStackTrace();
					}
				}
			}
		}
		return oPhaseList;
	}

	private boolean createPrintRequest(String sItemBarcode, int iItemCounter, String sLang, String sPrinter) {

		boolean isResultOk = true;

		XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);

		try {

			String sReportName = "item_label";
			String sParam1 = sItemBarcode;
			Element oReportRootElement = new Element("NOS2_REPORT_REQUEST");

			if (sPrinter != null && !sPrinter.equals("")) {
				oReportRootElement.setAttribute("pdf", "print");
				oReportRootElement.setAttribute("printer", sPrinter);
			} else {
				oReportRootElement.setAttribute("pdf", "open");
			}

			oReportRootElement.setAttribute("lang", sLang);
			Element oReportElement = new Element("REPORT");
			oReportElement.setAttribute("name", sReportName);
			oReportElement.addContent(new Element("PERIOD").setText(""));
			oReportElement.addContent(new Element("PARAM_1").setText(sParam1));
			oReportElement.addContent(new Element("PARAM_2").setText(sParam1));
			oReportElement.addContent(new Element("PARAM_3").setText(sParam1));
			oReportRootElement.addContent(oReportElement);
			Document oDocument = new Document(oReportRootElement);

			String sFileName = sItemBarcode + "_" + iItemCounter + ".xml";

			isResultOk = oUtil.makeResponse(oDocument, sFileName, m_oNOS2Configuration.getWebInFolder());

		} catch (Exception oException) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in createPrintRequest ", oException);
			} else {
				oException.printStackTrace();
			}
			isResultOk = false;
		}
		return isResultOk;
	}

	private void updateDefaulPrinter(String sPrinterName)
	{
		try 
	      {
			String sDefaultPrinter = m_oNOS2Configuration.getDefaultPrinter();
			if(!sPrinterName.equals(sDefaultPrinter))
			{
		      // update the new default printer
	    	  String sFileName = m_oNOS2Configuration.getWorkingFolder()+ File.separator  + "config" + File.separator + "config.prop";
		      m_oNOS2Configuration.setDefaultPrinter(sPrinterName,sFileName);
			}
	      }
	      catch( Exception e )
	      {
	        if( m_oLogger != null )
	        {
	         m_oLogger.LogThrown( "Error in updateConfiguration ",e );
	        }
	        else
	        {
	         e.printStackTrace();
	        }
	      }	
	}

	private List getPrinters()
	{
		 ArrayList oRowlist = new ArrayList();
		 try
	      { 
		   String sDefaultPrinter = m_oNOS2Configuration.getDefaultPrinter();
	       PrintService[] printServices = PrinterJob.lookupPrintServices();
	       
	       if (printServices != null && printServices.length != 0) {
	    	   
			    for (int i = 0; i < printServices.length; i++) {
			     String sPrinterName = printServices[i].getName();
			     Element oRowElement = new Element("ROW");
			     oRowElement.setAttribute("NAME",sPrinterName);
			     
			     if(sPrinterName.equalsIgnoreCase(sDefaultPrinter))
		    	  {
		    	  oRowElement.setAttribute("DEFAULT","true");
		    	  }
		    	  else
		    	  {
		    	  oRowElement.setAttribute("DEFAULT","false");
		    	  }	    
			     
			     oRowlist.add(oRowElement);
			    }
	       }
	      }
	      catch (Throwable e) {
		    m_oLogger.LogError("ERROR interface getPrinters :"+e.getMessage());
	        m_oLogger.LogThrown( "ERROR interface getPrinter ",e ); 
	        e.printStackTrace();
		  }
		 return oRowlist;
	}

	private List getPermissionList(){
		
		ArrayList oRowlist = new ArrayList();
		
		try{
			oRowlist.add( new Element("ROW").setAttribute("MODULE", "CORE"));
			updateUserRole("neural", "add");
			
			oRowlist.add( new Element("ROW").setAttribute("MODULE", "ANALYSIS"));
			updateUserRole("analisi", "add");

			if( ActiveModules.checkIfModuleIsActive("ACCESS" )){
				oRowlist.add( new Element("ROW").setAttribute("MODULE", "ACCESS"));
				updateUserRole("accessi", "add");
			}else{
				updateUserRole("accessi", "delete");
			}

			if( ActiveModules.checkIfModuleIsActive("ZOOMER" ) ){
				oRowlist.add( new Element("ROW").setAttribute("MODULE", "ZOOMER"));
				updateUserRole("zoomer", "add");
				
				oRowlist.add( new Element("ROW").setAttribute("MODULE", "DESIGNER"));
				updateUserRole("designer", "add");
			}else{
				updateUserRole("zoomer", "delete");
				updateUserRole("designer", "delete");
			}

			oRowlist.add( new Element("ROW").setAttribute("MODULE", "SCHEDULER"));
			updateUserRole("scheduler", "add");
			
			if( ActiveModules.checkIfModuleIsActive("TIMEMARKER" ) ){
				oRowlist.add( new Element("ROW").setAttribute("MODULE", "TIMEMARKER"));
				updateUserRole("timemarker", "add");
			}else{
				updateUserRole("timemarker", "delete");
			}
			
			oRowlist.add( new Element("ROW").setAttribute("MODULE", "CE"));
			updateUserRole("ce", "add");
			
			oRowlist.add( new Element("ROW").setAttribute("MODULE", "WI"));
			updateUserRole("wi", "add");
			
			oRowlist.add( new Element("ROW").setAttribute("MODULE", "MAT"));
			updateUserRole("matriculation", "add");
			
		}catch( Exception oException ){
			if( m_oLogger != null ){
				m_oLogger.LogThrown( "Error in getPermissionList ",oException );
			}else{
				oException.printStackTrace();

			}
		}
		return oRowlist;
	}

	private String checkMatriculationNumber(String sTheCode) {
		String sMatriculationHex = "";
		try {
			// the first 17 characters are the number, the rest is its CRC
			String sMatriculationNumber = sTheCode.substring(0, 17);
			String sCRCNumber = sTheCode.substring(17);
			String sTmpCRC = Obfuscator.validateMatriculationNumber(sMatriculationNumber);
			if (sTmpCRC.equalsIgnoreCase(sCRCNumber)) {
				sMatriculationHex = Long.toHexString(Long.parseLong(sMatriculationNumber)).toUpperCase();
				if (sMatriculationHex.length() < 14) {
					sMatriculationHex = "0" + sMatriculationHex;
				}
			}
		} catch (Throwable ex) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error during checkMatriculationNumber", ex);
			} else {
				ex.printStackTrace();
			}
			sMatriculationHex = "";
		}
		return sMatriculationHex;
	}

    private int setSerialNumber(Element oQueryElement) {
        // 0 = no error
        // 1 = no free item slot found for the serial number
        // 2 = serial number already assigned
        int iStatus = 0;

        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {
                String sSerialNumber = oQueryElement
                        .getAttributeValue("serial_number");

                if (sSerialNumber.startsWith("F2"))
                    sSerialNumber = sSerialNumber.substring(2);

                if (!sSerialNumber.equalsIgnoreCase("")) {
                    sSerialNumber = checkMatriculationNumber(sSerialNumber);
                }

                boolean isMatriculationOk = true;
                String sSqlQuery = m_oXMLSqlProperties
                        .getProperty("select_serial_number");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oPreparedStatement.setString(1, sSerialNumber);
                oResultSet = oPreparedStatement.executeQuery();
                if (!oResultSet.next()) {
                    sSqlQuery = m_oXMLSqlProperties
                            .getProperty("insert_serial_number");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sSerialNumber);
                    oPreparedStatement.execute();
                } else {
                    sSqlQuery = m_oXMLSqlProperties
                            .getProperty("select_items_x_serial_numbers_by_serial_number");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sSerialNumber);
                    oResultSet = oPreparedStatement.executeQuery();
                    if (oResultSet.next())
                        isMatriculationOk = false;
                }

                if (isMatriculationOk) {

                    String sItemId = oQueryElement.getAttributeValue("item_id");

                    sSqlQuery = m_oXMLSqlProperties
                            .getProperty("select_items_x_serial_numbers_2");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sItemId);
                    oResultSet = oPreparedStatement.executeQuery();
                    boolean isFound = false;
                    // assign the serial number to the first item with a free slot
                    while (!isFound && oResultSet.next()) {
                        long lItemId = oResultSet.getLong("id");
                        int iQuantity = oResultSet.getInt("quantity");
                        int iSerialNumbers = oResultSet.getInt("serial_numbers");
                        if (iQuantity > iSerialNumbers) {
                            if (!isFound) {
                                sSqlQuery = m_oXMLSqlProperties
                                        .getProperty("insert_items_x_serial_numbers");
                                oPreparedStatement = oConnection
                                        .prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sSerialNumber);
                                oPreparedStatement.setLong(2, lItemId);
                                oPreparedStatement.execute();
                                isFound = true;

                            }
                        }
                    }

                    if (!isFound)
                        iStatus = 1;

                    String sCustomerOrderId = "";
                    int iCustomerOrderState = 0;

                    sSqlQuery = m_oXMLSqlProperties
                            .getProperty("select_customer_order_by_item_new");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sItemId);
                    oResultSet = oPreparedStatement.executeQuery();
                    if (oResultSet.next()) {
                        sCustomerOrderId = oResultSet.getString("id");
                        iCustomerOrderState = oResultSet.getInt("state");
                    }

                    sSqlQuery = m_oXMLSqlProperties
                            .getProperty("select_items_x_serial_numbers_job");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sCustomerOrderId);
                    oResultSet = oPreparedStatement.executeQuery();
                    if (oResultSet.next()) {
                        int iQuantity = oResultSet.getInt("quantity");
                        int iSerialNumbers = oResultSet.getInt("serial_numbers");
                        if (iSerialNumbers >= iQuantity)
                            if (iCustomerOrderState == 3
                                    || iCustomerOrderState == 4) {
                                sSqlQuery = m_oXMLSqlProperties
                                        .getProperty("update_customer_order_wi_ready");
                                oPreparedStatement = oConnection
                                        .prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sCustomerOrderId);
                                oPreparedStatement.execute();
                            }
                    }
                } else
                    iStatus = 2;

            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error in saving message ", e);
                } else {
                    e.printStackTrace();
                }
            } finally {
                // release db connection
                try {
                    if (oPreparedStatement != null)
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown(
                                "Error during oPreparedStatement.close ", e);
                    else
                        e.printStackTrace();
                }
                try {
                    if (oResultSet != null)
                        oResultSet.close();
                    oResultSet = null;
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    else
                        e.printStackTrace();
                }
                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger
                                .LogThrown(
                                        "Error during m_oDatabaseManager.closeConnection( oConnection ) ",
                                        e);
                    else
                        e.printStackTrace();
                }
            }
        }

        return iStatus;
    }

    private void updateUserRole(String sRoleName, String sRoleMode) {

        PreparedStatement oPreparedStatement = null;
        Connection oConnection = m_oDatabaseManager.getConnection();

        if (oConnection != null) {
            try {

                if (sRoleMode.equalsIgnoreCase("delete")) {
                    String sSqlQuery = m_oXMLSqlProperties
                            .getProperty("delete_module_role");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sRoleName);
                    oPreparedStatement.execute();
                } else {
                    try {
                        String sSqlQuery = m_oXMLSqlProperties
                                .getProperty("insert_user_x_role");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, "admin");
                        oPreparedStatement.setString(2, sRoleName);
                        oPreparedStatement.execute();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error: ", e);
                } else {
                    e.printStackTrace();
                }
            } finally {
                // release db connection
                try {
                    if (oPreparedStatement != null)
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown(
                                "Error during oPreparedStatement.close ", e);
                    else
                        e.printStackTrace();
                }

                try {
                    m_oDatabaseManager.closeConnection(oConnection);
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger
                                .LogThrown(
                                        "Error during m_oDatabaseManager.closeConnection( oConnection ) ",
                                        e);
                    else
                        e.printStackTrace();
                }
            }
        }
    }

    private List downloadUpdates(String sLang) {

        List oRowlist = new ArrayList();

        Element oRowElement = null;

        try {
            m_oNOS2Configuration
                    .setAutomaticUpdatesEnabled(
                            true,
                            m_oNOS2Configuration
                                    .getConfigurationsFolder()
                                    + File.separator + "config.prop");
            m_oUpdater.setUpdatesRequest();

            oRowElement = new Element("DOWNLOAD").setText("OK");
            oRowlist.add(oRowElement);

        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in downloadUpdates ", e);
            } else {
                e.printStackTrace();
            }
        }

        return oRowlist;
    }

    private List findOnWI(String sCustomerIrderId, String sLang) {
        List oRowlist = new ArrayList();

        String sSqlQuery = "";

        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Element oResultElement = new Element("ROW");
        String sStatus = "";
        Connection oConnection;

        if ((oConnection = m_oDatabaseManager.getConnection()) == null)
            return oRowlist;

        try {

            String sWIAbsoluteFileName = "";
            Nos2Bundle oBundle = new Nos2Bundle(sLang, "neuralRB");

            int iStatus = 0;

            sSqlQuery = m_oXMLSqlProperties.getProperty("get_wi_filename");
            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
            oPreparedStatement.setString(1, sCustomerIrderId);
            oResultSet = oPreparedStatement.executeQuery();
            if (oResultSet.next()) {
                sWIAbsoluteFileName = oResultSet.getString("filename");
                if (sWIAbsoluteFileName != null) {
                    File oWIFile = new File(sWIAbsoluteFileName);
                    String sWIFileName = oWIFile.getName();
                    sWIFileName = sWIFileName.replace(".wij", ".C16");

                    File oSendResultFile = new File(m_oNOS2Configuration
                            .getNotificationsFolder()
                            + File.separator + sWIFileName);
                    if (oSendResultFile.exists()) {
                        FileReader oFileReader = null;
                        BufferedReader oBufferedReader = null;
                        try {
                            oFileReader = new FileReader(oSendResultFile);
                            oBufferedReader = new BufferedReader(oFileReader);
                            String line = "";
                            // the first "status" line holds the send result
                            while ((line = oBufferedReader.readLine()) != null) {
                                if (line.toLowerCase().contains("status")) {
                                    iStatus = Integer.parseInt(line
                                            .substring(line.indexOf("=") + 1));
                                    break;
                                }
                            }

                            oBufferedReader.close();
                            oFileReader.close();

                        } catch (Exception e) {
                            m_oLogger.LogThrown("ERROR interface reading C16 file",
                                    e);
                        } finally {
                            if (oBufferedReader != null) {
                                oBufferedReader.close();
                                oBufferedReader = null;
                            }

                            if (oFileReader != null) {
                                oFileReader.close();
                                oFileReader = null;
                            }
                        }
                    } else {
                        sSqlQuery = m_oXMLSqlProperties
                                .getProperty("get_wi_notification_status");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sCustomerIrderId);
                        oResultSet = oPreparedStatement.executeQuery();
                        if (oResultSet.next()) {
                            iStatus = oResultSet.getInt(1);
                        } else {
                            sStatus = oBundle.get("NOTIFICATION_NOT_SENT");
                        }
                    }

                    if (iStatus != 0) {
                        switch (iStatus) {
                        case '@':
                            sStatus = oBundle.get("NOTIFICATION_SENT");
                            break;
                        case 'A':
                            sStatus = oBundle.get("NOTIFICATION_NOT_SENT");
                            break;
                        case 'B':
                            sStatus = oBundle.get("NOTIFICATION_REFUSED");
                            break;
                        case 'C':
                            sStatus = oBundle
                                    .get("NOTIFICATION_ATTACH_NOT_FOUND");
                            break;
                        case '0':
                            sStatus = oBundle.get("WINID_NOT_ENABLED");
                            break;
                        default:
                            sStatus = "NOT_SENT";
                        }
                    } else
                        sStatus = oBundle.get("NOTIFICATION_NOT_SENT");

                } else
                    sStatus = oBundle.get("NOTIFICATION_NOT_SENT");
            } else
                sStatus = "NO_JOB_FOUND";

            oResultElement.setAttribute("CO_ID", sCustomerIrderId);
            oResultElement.setAttribute("STATUS", sStatus);
            oRowlist.add(oResultElement);

        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in getChecksList ", e);
            } else {
                e.printStackTrace();
            }
            oRowlist = null;
        } finally {
            try {
                if (oPreparedStatement != null)
                    oPreparedStatement.close();
                oPreparedStatement = null;
            } catch (Exception e) {
                if (m_oLogger != null)
                    m_oLogger.LogThrown("Error during oPreparedStatement.close ",
                            e);
                else
                    e.printStackTrace();
            }
            try {
                if (oResultSet != null)
                    oResultSet.close();
                oResultSet = null;
            } catch (Exception e) {
                if (m_oLogger != null)
                    m_oLogger.LogThrown("Error during oResultSet.close ", e);
                else
                    e.printStackTrace();
            }
            try {
                m_oDatabaseManager.closeConnection(oConnection);
            } catch (Exception e) {
                if (m_oLogger != null)
                    m_oLogger.LogThrown(
                            "Error during m_oDatabaseManager.closeConnection( oConnection ) ",
                            e);
                else
                    e.printStackTrace();
            }
        }
        return oRowlist;
    }

    private List resetConfiguration() {
        List oRowlist = new ArrayList();
        Element oRowElement = null;
        try {

            m_oNOS2Configuration
                    .setAutomaticUpdatesEnabled(
                            false,
                            m_oNOS2Configuration
                                    .getConfigurationsFolder()
                                    + File.separator + "config.prop");
            oRowElement = new Element("RESET").setText("OK");
            oRowlist.add(oRowElement);

        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in resetConfiguration ", e);
            } else {
                e.printStackTrace();
            }
        }

        return oRowlist;
    }

    private List getUpdates() {
        List oRowlist = new ArrayList();

        Element oRowElement = null;

        try {
            String sUpdatesTmpFolderName = m_oNOS2Configuration
                    .getPartialUpdatesFolder();
            String sUpdatesFolderName = m_oNOS2Configuration
                    .getUpdatesFolder();

            File oUpdatesTmpFolder = new File(sUpdatesTmpFolderName);
            File oUpdatesFolder = new File(sUpdatesFolderName);

            String sResult = "";

            if (oUpdatesTmpFolder.exists()
                    && oUpdatesTmpFolder.listFiles().length != 0) {
                File[] oFileList = oUpdatesTmpFolder
                        .listFiles(new FileFilter("ReleaseNotes"));
                if (oFileList.length != 0) {
                    File oReleaseNotes = oFileList[0];
                    String sFilePath = oReleaseNotes.getAbsolutePath();
                    sFilePath = sFilePath.replace(File.separator, "|");

                    oRowElement = new Element("UPDATE_RESPONSE");
                    Element oReleaseElement = new Element("RELEASE");

                    oRowElement.setText("OK");
                    oReleaseElement.setAttribute("PATH", sFilePath);
                    oRowlist.add(oRowElement);
                    oRowlist.add(oReleaseElement);
                } else {
                    oRowElement = new Element("UPDATE_RESPONSE");
                    oRowElement.setText("KO");
                    oRowlist.add(oRowElement);
                }
            } else if (oUpdatesFolder.exists()
                    && oUpdatesFolder.listFiles().length != 0) {
                File[] oFileList = oUpdatesFolder
                        .listFiles(new FileFilter("ReleaseNotes"));
                if (oFileList.length != 0) {
                    File oReleaseNotes = oFileList[0];
                    String sFilePath = oReleaseNotes.getAbsolutePath();
                    sFilePath = sFilePath.replace(File.separator, "|");

                    oRowElement = new Element("UPDATE_RESPONSE");
                    Element oReleaseElement = new Element("RELEASE");

                    oRowElement.setText("OK");
                    oReleaseElement.setAttribute("PATH", sFilePath);
                    oRowlist.add(oRowElement);
                    oRowlist.add(oReleaseElement);
                } else {
                    oRowElement = new Element("UPDATE_RESPONSE");
                    oRowElement.setText("KO");
                    oRowlist.add(oRowElement);
                }
            } else {
                oRowElement = new Element("UPDATE_RESPONSE");
                oRowElement.setText("KO");
                oRowlist.add(oRowElement);
            }
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error in getUpdates ", e);
            } else {
                e.printStackTrace();
            }
        }

        return oRowlist;
    }

  // Builds XML response rows for update status and update requests, checks module permissions,
  // and obtains license information through a signature exchange carried out by a nested helper class.
  /**
   * Get update status as STATUS and STATUS_ID rows.
   * Possible status texts: UNABLE_TO_CONNECT, CONNECTION_REFUSED, CONNECTION_DROPPED,
   * UPDATE_NOT_ENABLED, UPDATE_NOT_AVAILABLE, UPDATE_NOT_DOWNLOADED, UPDATE_NOT_INSTALLED,
   * UPDATE_READY (all translated and upper-cased), or OK
   */
  private List getUpdatesStatus(String sLang)
  {
    ArrayList oRowlist = new ArrayList();
    Nos2Bundle oBundle = new Nos2Bundle(sLang, "neuralRB");

    try
      {
        File oUpdateDir = new File(m_oNOS2Configuration.getUpdatesFolder());
        if (oUpdateDir.exists())
          {//if the updates folder exists => update ready for install
            oRowlist.add(new Element("STATUS").setText(oBundle.get("UPDATE_READY")));
            oRowlist.add(new Element("STATUS_ID").setText(String.valueOf("UPDATE_READY")));
          }
        else
          {
            int iUpdateResult = m_oUpdater.checkUpdatesStatus();
            String sResult = "";
            switch (iUpdateResult)
            {
            case m_iUPDATE_NOT_AVAILABLE:
                sResult = oBundle.get("UPDATE_NOT_AVAILABLE");
                break;
            case m_iUPDATE_NOT_DOWNLOADED:
                sResult = oBundle.get("UPDATE_NOT_DOWNLOADED");
                break;
            case m_iUPDATE_READY:
                sResult = oBundle.get("UPDATE_READY");
                break;
            case m_iUPDATE_NOT_INSTALLED:
                sResult = oBundle.get("UPDATE_NOT_INSTALLED");
                break;
            case m_iUNABLE_TO_CONNECT:
                sResult = oBundle.get("UNABLE_TO_CONNECT");
                break;
            case m_iUPDATE_NOT_ENABLED:  //Update not enabled
                sResult = oBundle.get("UPDATE_NOT_ENABLED");
            break;
            case m_iCONNECTION_REFUSED:
                sResult = oBundle.get("CONNECTION_REFUSED");
            break;
            case m_iCONNECTION_DROPPED:
                sResult = oBundle.get("CONNECTION_DROPPED");
            break;
            default:
                sResult = "OK";
            break;
            }
            if (!sResult.equals(""))
              sResult = sResult.toUpperCase();
            oRowlist.add(new Element("STATUS").setText(sResult));
            oRowlist.add(new Element("STATUS_ID").setText(String.valueOf(iUpdateResult)));
          }
      }
    catch (Exception e)
      {
        if (m_oLogger != null)
          m_oLogger.LogThrown("Error in getUpdatesStatus ",e);
        else
          e.printStackTrace();
      }
    return oRowlist;
  }

  /**
   * Get update request
   * Return a REQUEST row with the updater's request, or FALSE on error
   */
  private List getUpdatesRequest()
  {
    ArrayList oRowlist = new ArrayList();
    try
      {
        String sUpdateResult = m_oUpdater.getUpdatesRequest();
        oRowlist.add(new Element("REQUEST").setText(sUpdateResult));
      }
    catch (Exception e)
      {
        if (m_oLogger != null)
          m_oLogger.LogThrown("Error in getUpdatesRequst ",e);
        else
          e.printStackTrace();
        oRowlist.add(new Element("REQUEST").setText("FALSE"));
      }
    return oRowlist;
  }

  /**
   * checked i permessi del modulo
   */
  private boolean checkPermission(String sModule)
  {
    boolean canExecute = false;
    try
      {
        canExecute = m_oActiveModules.checkIfModuleIsActive(sModule);
      }
    catch(Exception ex)
      {
        if (m_oLogger != null)
          m_oLogger.LogThrown("Error during checkPermission ",ex);
        else
          ex.printStackTrace();
      }
    return canExecute;
  }

  // Sends a random signed challenge to the key manager and accepts its answer only if the
  // returned signature verifies; null otherwise.
  private String[] getLicenseInfo()
  {
    String sLicenseInfo[] = null;
    short x[] = null;
    short yGen[] = null;
    short yCheck[] = null;
    UserAgreement oUserAgreement = null;
    
    try
    {
    
      x = new short[5];
      yGen = new short[5];
      yCheck = new short[5];
    
      oUserAgreement = new UserAgreement();
    
      if (oUserAgreement.gensig(x, yGen)) 
        {
          sLicenseInfo = m_oKeyManager.readLicenseInfo(x, yGen, yCheck);
          if (!oUserAgreement.checksig(x, yCheck))
            sLicenseInfo = null;
        }
    }
    catch (Throwable e) 
    {
      sLicenseInfo = null;
      x = null;
      yGen = null;
      yCheck = null;
      oUserAgreement = null;
    }
    finally
    {
      x = null;
      yGen = null;
      yCheck = null;
      oUserAgreement = null;
    }
    
    return sLicenseInfo;
  }
  
  private class UserAgreement
  {
    private final int ROUNDS = 200;

    private final short signKey1[] = { (short)0x00, (short)0x00, (short)0x00, (short)0x00, (short)0x00 };
    private final short signKey2[] = { (short)0x00, (short)0x00, (short)0x00, (short)0x00, (short)0x00 };

    private final byte boxA[] = {
      1, 0, 1, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1,
      1, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1, 1, 0, 0
    }; 
    private final byte boxB[] = {
      0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 1, 0, 1, 1, 1, 0,
      1, 0, 1, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 1
    };
    private final byte boxC[] = {
      1, 0, 0, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1,
      1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1
    };
    private final byte boxD[] = {
      0, 1, 0, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 0,
      0, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 0, 1, 0
    };

    private final byte boxE[] = {
          1, 1, 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 1, 1
    };
    private final byte boxF[] = {
          0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 1, 0
    };

    private final byte carryTable[] = { 
      0x0 , 0x1 , 0x3 , 0x3 , 
      0x2 , 0x1 , 0x2 , 0x0 , 
      0x0 , 0x2 , 0x1 , 0x2 , 
      0x3 , 0x3 , 0x1 , 0x0 
    };

    private SecureRandom m_oSecureRandom;

    public UserAgreement()
    {
      try
      {
          // explicitly request for SHA1PRNG
		m_oSecureRandom = SecureRandom.getInstance("SHA1PRNG"); 
      }
      catch (Exception e)
      {
        if (m_oLogger != null)
          m_oLogger.LogThrown("Error: ",e);
        else
          e.printStackTrace();
      }
    }

    private boolean digsig40Bit(short x[], short k[], short y[])
    {
      boolean bEncoded = false;
      short x0, x1, x2, x3, x4;
      short k0, k1, k2, k3, k4;
      short d15, d14, d13, d12, d11, d10, d9, d8;
      short d7, d6, d5, d4, d3, d2, d1, d0;
      short a3, a2, a1, a0, b;
      short carry;
      short i, j;
      short count;

      try
      {
        if ((x != null) && (k != null) && (y != null))
        {
          for (i=0; i<x.length; i++)
            x[i] &= (short)0xff;
          for (i=0; i<k.length; i++)
            k[i] &= (short)0xff;
          for (i=0; i<y.length; i++)
            y[i] = 0;

          if ((x.length>=5) && (k.length>=5) && (y.length>=5))
          {
            x0 = x[0];
            x1 = x[1];
            x2 = x[2];
            x3 = x[3];
            x4 = x[4];

            k0 = k[0];
            k1 = k[1];
            k2 = k[2];
            k3 = k[3];
            k4 = k[4];

            count = 2;

            for (i=1; i<=ROUNDS; i++)
            {
              b = a0 = a1 = a2 = a3 = d15 = d14 = d13 = d12 = 
                  d11 = d10 = d9 = d8 = d7 = d6 = d5 = d4 = d3 = 
                  d2 = d1 = d0 = 0;

              //=============== Calculate fi: round function

              if ((x4 & 0x1) == 1) d15 |= 0x10;
              if ((k4 & 0x1) == 1) d15 |= 0x08;
              if ((x3 & 0x1) == 1) d15 |= 0x04;
              if ((k3 & 0x1) == 1) d15 |= 0x02;
              if ((x2 & 0x1) == 1) d15 |= 0x01;

              if ((k2 & 0x1) == 1) d14 |= 0x08;
              if ((x1 & 0x1) == 1) d14 |= 0x04;
              if ((k1 & 0x1) == 1) d14 |= 0x02;
              if ((k0 & 0x1) == 1) d14 |= 0x01;

              if ((x4 & 0x2) == 0x2) d13 |= 0x10;
              if ((k4 & 0x2) == 0x2) d13 |= 0x08;
              if ((x3 & 0x2) == 0x2) d13 |= 0x04;
              if ((k3 & 0x2) == 0x2) d13 |= 0x02;
              if ((x2 & 0x2) == 0x2) d13 |= 0x01;

              if ((k2 & 0x2) == 0x2) d12 |= 0x08;
              if ((x1 & 0x2) == 0x2) d12 |= 0x04;
              if ((k1 & 0x2) == 0x2) d12 |= 0x02;
              if ((k0 & 0x2) == 0x2) d12 |= 0x01;

              if ((x4 & 0x4) == 0x4) d11 |= 0x10;
              if ((k4 & 0x4) == 0x4) d11 |= 0x08;
              if ((x3 & 0x4) == 0x4) d11 |= 0x04;
              if ((k3 & 0x4) == 0x4) d11 |= 0x02;
              if ((x2 & 0x4) == 0x4) d11 |= 0x01;

              if ((k2 & 0x4) == 0x4) d10 |= 0x10;
              if ((x1 & 0x4) == 0x4) d10 |= 0x08;
              if ((k1 & 0x4) == 0x4) d10 |= 0x04;
              if ((x0 & 0x4) == 0x4) d10 |= 0x02;
              if ((k0 & 0x4) == 0x4) d10 |= 0x01;

              if ((x4 & 0x8) == 0x8) d9 |= 0x10;
              if ((k4 & 0x8) == 0x8) d9 |= 0x08;
              if ((x3 & 0x8) == 0x8) d9 |= 0x04;
              if ((k3 & 0x8) == 0x8) d9 |= 0x02;
              if ((x2 & 0x8) == 0x8) d9 |= 0x01;

              if ((k2 & 0x8) == 0x8) d8 |= 0x10;
              if ((x1 & 0x8) == 0x8) d8 |= 0x08;
              if ((k1 & 0x8) == 0x8) d8 |= 0x04;
              if ((x0 & 0x8) == 0x8) d8 |= 0x02;
              if ((k0 & 0x8) == 0x8) d8 |= 0x01;

              if ((x4 & 0x10) == 0x10) d7 |= 0x10;
              if ((k4 & 0x10) == 0x10) d7 |= 0x08;
              if ((x3 & 0x10) == 0x10) d7 |= 0x04;
              if ((k3 & 0x10) == 0x10) d7 |= 0x02;
              if ((x2 & 0x10) == 0x10) d7 |= 0x01;

              if ((k2 & 0x10) == 0x10) d6 |= 0x10;
              if ((x1 & 0x10) == 0x10) d6 |= 0x08;
              if ((k1 & 0x10) == 0x10) d6 |= 0x04;
              if ((x0 & 0x10) == 0x10) d6 |= 0x02;
              if ((k0 & 0x10) == 0x10) d6 |= 0x01;

              if ((x4 & 0x20) == 0x20) d5 |= 0x10;
              if ((k4 & 0x20) == 0x20) d5 |= 0x08;
              if ((x3 & 0x20) == 0x20) d5 |= 0x04;
              if ((k3 & 0x20) == 0x20) d5 |= 0x02;
              if ((x2 & 0x20) == 0x20) d5 |= 0x01;

              if ((k2 & 0x20) == 0x20) d4 |= 0x10;
              if ((x1 & 0x20) == 0x20) d4 |= 0x08;
              if ((k1 & 0x20) == 0x20) d4 |= 0x04;
              if ((x0 & 0x20) == 0x20) d4 |= 0x02;
              if ((k0 & 0x20) == 0x20) d4 |= 0x01;

              if ((x4 & 0x40) == 0x40) d3 |= 0x10;
              if ((k4 & 0x40) == 0x40) d3 |= 0x08;
              if ((x3 & 0x40) == 0x40) d3 |= 0x04;
              if ((k3 & 0x40) == 0x40) d3 |= 0x02;
              if ((x2 & 0x40) == 0x40) d3 |= 0x01;

              if ((k2 & 0x40) == 0x40) d2 |= 0x10;
              if ((x1 & 0x40) == 0x40) d2 |= 0x08;
              if ((k1 & 0x40) == 0x40) d2 |= 0x04;
              if ((x0 & 0x40) == 0x40) d2 |= 0x02;
              if ((k0 & 0x40) == 0x40) d2 |= 0x01;

              if ((x4 & 0x80) == 0x80) d1 |= 0x10;
              if ((k4 & 0x80) == 0x80) d1 |= 0x08;
              if ((x3 & 0x80) == 0x80) d1 |= 0x04;
              if ((k3 & 0x80) == 0x80) d1 |= 0x02;
              if ((x2 & 0x80) == 0x80) d1 |= 0x01;

              if ((k2 & 0x80) == 0x80) d0 |= 0x10;
              if ((x1 & 0x80) == 0x80) d0 |= 0x08;
              if ((k1 & 0x80) == 0x80) d0 |= 0x04;
              if ((x0 & 0x80) == 0x80) d0 |= 0x02;
              if ((k0 & 0x80) == 0x80) d0 |= 0x01;

              if (boxA[d0] != 0) a0 |= 0x08;
              if (boxB[d1] != 0) a0 |= 0x04;
              if (boxC[d2] != 0) a0 |= 0x02;
              if (boxD[d3] != 0) a0 |= 0x01;

              if (boxA[d4] != 0) a1 |= 0x08;
              if (boxB[d5] != 0) a1 |= 0x04;
              if (boxC[d6] != 0) a1 |= 0x02;
              if (boxD[d7] != 0) a1 |= 0x01;

              if (boxA[d8] != 0) a2 |= 0x08;
              if (boxB[d9] != 0) a2 |= 0x04;
              if (boxC[d10] != 0) a2 |= 0x02;
              if (boxD[d11] != 0) a2 |= 0x01;

              if (boxE[d12] != 0) a3 |= 0x08;
              if (boxB[d13] != 0) a3 |= 0x04;
              if (boxE[d14] != 0) a3 |= 0x02;
              if (boxD[d15] != 0) a3 |= 0x01;

              if (boxF[a0] != 0) b |= 0x01;
              if (boxF[a1] != 0) b |= 0x02;
              if (boxF[a2] != 0) b |= 0x04;
              if (boxF[a3] != 0) b |= 0x08;

              carry = carryTable[b];

              carry ^= x0 & (short)0x3;

              //==============  Update x' rotation

              for (j=0; j<2; j++)
              {
                x0 >>= 1; if ((x1 & 0x1) == 0x1) x0 |= 0x80;
                x1 >>= 1; if ((x2 & 0x1) == 0x1) x1 |= 0x80;
                x2 >>= 1; if ((x3 & 0x1) == 0x1) x2 |= 0x80;
                x3 >>= 1; if ((x4 & 0x1) == 0x1) x3 |= 0x80;
                x4 >>= 1; if ((carry & 0x1) == 0x1) x4 |= 0x80;
                carry >>= 1;
              }

              //==============  Update k' rotation

              count--;

              if (count <= 0)
              {
                carry = 0;
                carry ^= (k0 & 0x1)!=0 ? 1: 0;
                carry ^= (k0 & 0x4)!=0 ? 1: 0;
                carry ^= (k2 & 0x8)!=0 ? 1: 0;
                carry ^= (k2 & 0x20)!=0 ? 1: 0;

                k0 >>= 1; if ((k1 & 0x1) == 0x1) k0 |= 0x80;
                k1 >>= 1; if ((k2 & 0x1) == 0x1) k1 |= 0x80;
                k2 >>= 1; if ((k3 & 0x1) == 0x1) k2 |= 0x80;
                k3 >>= 1; if ((k4 & 0x1) == 0x1) k3 |= 0x80;
                k4 >>= 1; if (carry != 0) k4 |= 0x80;

                count = 3;  //==================  Prepare for update

              }

            }


            y[0] = x0;
            y[1] = x1;
            y[2] = x2;
            y[3] = x3;
            y[4] = x4;

            bEncoded = true;
          }
        }
      }

      catch (Throwable e)
      {
        bEncoded = false;
      }

      return bEncoded;
    }

    private boolean gensig(short x[], short y[])
    {
      boolean bEncoded = false;
      byte s[];

      try
      {
        if ((x != null) && (y != null))
        {
          s = new byte[5];
          m_oSecureRandom.nextBytes(s);
          x[0] = (short)(0xff & s[0]);
          x[1] = (short)(0xff & s[1]);
          x[2] = (short)(0xff & s[2]);
          x[3] = (short)(0xff & s[3]);
          x[4] = (short)(0xff & s[4]);
          if (digsig40Bit(x, signKey1, y))
            bEncoded = true;
        }
      }

      catch (Throwable e)
      {
        bEncoded = false;
      }

      return bEncoded;
    }

    private boolean checksig(short x[], short y[])
    {
      boolean bEncoded = false;
      short z[] = null;
      short i;

      try
      {
        if ((x != null) && (y != null))
        {
          z = new short[5];
          if (digsig40Bit(x, signKey2, z))
          {
            for (i=0; i<z.length; i++)
            {
              if (y[i] != z[i])
                break;
            }
            if (i >= z.length)
              bEncoded = true;
          }
        }
      }

      catch (Throwable e)
      {
        bEncoded = false;
      }

      finally
      {
        z = null;
      }

      return bEncoded;
    }


  }
}
