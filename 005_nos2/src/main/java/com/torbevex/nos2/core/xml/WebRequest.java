package com.torbevex.nos2.core.xml;

import Key.Ki;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.DeviceSessionManager;
import com.torbevex.nos2.core.config.ActiveModules;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.scheduler.TimerHandler;
import com.torbevex.nos2.updater.Updater;
import com.torbevex.nos2.util.Logger;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import org.jdom.Document;
import org.jdom.Element;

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
}
