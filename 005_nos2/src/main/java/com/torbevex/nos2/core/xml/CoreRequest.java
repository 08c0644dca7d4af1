/*
 * Reconciles notification send results with customer orders in the database, then uploads order
 * documents to a web portal through a headless PhantomJS browser. handleCoreRequest runs
 * cleanNotificationFolder first. That method reads the status from each .C16 result file paired
 * with a .ntf file, stores it through updateCustomerOrders, and builds m_sErrorList for an error
 * mail. checkWiDocuments then reads each document's stored status and calls uploadWiDocument only
 * for orders marked m_iNOTIFICATION_SENT. SQL text comes from m_oXMLSqlProperties by key, and each
 * database step takes its own connection from m_oDatabaseManager and closes it.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Holds the injected collaborators and the mail configuration singleton; m_sErrorList is instance
 * state that updateCustomerOrders appends to and cleanNotificationFolder mails.
 */
public class CoreRequest {

	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties  m_oXMLSqlProperties;
	
	//declared error notification code 
	
	public static final int m_iWINID_NOT_ENABLED = 48; //per segnalare che il servizio non è attivato
	/**
	 * Status codes parsed from the status line of a .C16 file and stored as the order's
	 * notification status; only m_iNOTIFICATION_SENT lets a document be uploaded, and only
	 * m_iNOTIFICATION_NOT_SENT keeps the .ntf and .wij files.
	 */
	public static final int m_iNOTIFICATION_SENT = 64; //per segnalare che la bolla è stata inviata
	public static final int m_iNOTIFICATION_NOT_SENT = 65; //per segnalare che la bolla non è stata inviata
	public static final int m_iNOTIFICATION_REFUSED = 66; //per segnalare che la bolla è stata rifiutata
	public static final int m_iNOTIFICATION_ATTACH_NOT_FOUND = 67; //attachment not present

	private NOS2Configuration m_oNOS2Configuration;
	private NOS2MailConfiguration m_oNOS2MailConfiguration;
	private MailManager m_oMailManager;
	/**
	 * One line per order whose result was not m_iNOTIFICATION_SENT, in the form id, four spaces,
	 * status text; an empty string means there is nothing to mail.
	 */
	private String m_sErrorList = "";
	
	/**
	 * Localized texts for mail subjects and status descriptions, in the language set in the mail
	 * configuration.
	 */
	Nos2Bundle m_oBundle;

	
	/**
	 * The mail configuration is taken from its singleton rather than from a parameter, so the
	 * bundle language follows that shared instance.
	 */
	public CoreRequest(Logger oLogger, DatabaseManager oDatabaseManager, XMLQueryProperties oXMLSqlProperties, NOS2Configuration oNOS2Configuration, MailManager oMailManager)
	{
		m_oLogger = new Logger( "CoreRequest", oLogger );
		m_oDatabaseManager = oDatabaseManager;
		m_oXMLSqlProperties = oXMLSqlProperties;
		m_oNOS2Configuration = oNOS2Configuration;
		m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance();
		m_oMailManager = oMailManager;
		m_oBundle = new Nos2Bundle(m_oNOS2MailConfiguration.getLang(),"neuralRB");
		
	}
	
	/**
	 * Only a file named cleanNotifications.xml, in any letter case, triggers work; any other name
	 * returns true without doing anything. Cleaning runs first because it writes the
	 * notification_status that checkWiDocuments reads in the same pass.
	 */
	public boolean handleCoreRequest(String sFilename) {
		boolean isSuccess = true;
		
		try {
			// A null sFilename throws here, and the catch below turns that into a false result.
			if (sFilename.equalsIgnoreCase("cleanNotifications.xml"))
			{
				//clean Notifications folder
				cleanNotificationFolder();
			
				//check wi documents
				checkWiDocuments();
			}
		} 
		catch (Exception e) {
			if ( m_oLogger != null ) m_oLogger.LogThrown("Error in handleCoreRequest", e);
			else e.printStackTrace();
			isSuccess = false;
		}

		return isSuccess;	
	}

	/**
	 * Failures are logged rather than thrown, so handleCoreRequest still goes on to
	 * checkWiDocuments.
	 */
	private void cleanNotificationFolder() {
		try
		{
			String sNotificationPath = m_oNOS2Configuration.getNotificationsFolder();
			
			File oNotificationFolder = new File( sNotificationPath );
			
			// If the folder is missing, listFiles returns null, the loop throws, and the outer
			// catch logs it; in that case no error mail is sent.
			File[] oNotificationFiles = oNotificationFolder.listFiles( new com.torbevex.nos2.util.FileFilter(".ntf") ); 
		
			for(int i=0;i<oNotificationFiles.length;i++)
			{
				File oNtfFile = oNotificationFiles[i];
				String sNtfFileName = oNtfFile.getName();
				
				// Example: A100.ntf pairs with A100.C16 in the notifications folder and A100.wij
				// in the WI send folder. replace swaps every occurrence of ".ntf" in the name.
				String sSendResultFileName = sNtfFileName.replace(".ntf", ".C16");
				String sWiFileName = sNtfFileName.replace(".ntf", ".wij");

				File oSendResultFile = new File( m_oNOS2Configuration.getNotificationsFolder()+File.separator+sSendResultFileName);
				File oWiFile = new File(m_oNOS2Configuration.getWISendFolder()+File.separator+sWiFileName);
				
				// A .ntf file with no result file yet is left untouched for a later run.
				if (oSendResultFile.exists())
				{
					// Stays 0 when no line contains "status". That 0 is still written to the order
					// and, matching no case in updateCustomerOrders, is listed with empty text.
					int iStatus = 0;
					
					//active reading and remove, 
					FileReader oFileReader = null;
					BufferedReader oBufferedReader = null;
					
					//open read file
					try
					{
						oFileReader = new FileReader(oSendResultFile);
						oBufferedReader = new BufferedReader( oFileReader );
						String sLine = "";
						while ( (sLine = oBufferedReader.readLine()) != null) 
						{
							// Example: "Status=66" yields 66 from the text after "=". A
							// non-numeric value throws, and the catch below skips the file.
							if (sLine.toLowerCase().contains("status"))
							{
								iStatus = Integer.parseInt(sLine.substring(sLine.indexOf("=") + 1));
								break;
							}
						}
						
						oBufferedReader.close();
						oFileReader.close();
					}
					catch (Exception e)
					{
						m_oLogger.LogThrown("ERROR interface reading C16 file" , e);
						// Skipping here leaves the .C16, .ntf and .wij files in place, so the same
						// pair is read again on the next run; the finally block still runs first.
						continue;
					}
					finally
					{
						if (oBufferedReader != null)
							oBufferedReader.close(); oBufferedReader = null;
						if (oFileReader != null)
							oFileReader.close(); oFileReader = null;
					}
					
					//update document status on Database
					updateCustomerOrders(oWiFile.getAbsolutePath() , iStatus);
					
					//Delete read file
					oSendResultFile.delete();
					
					//Delete notification/Transmission file except that in the case:
					//notification not sent
					if (iStatus != m_iNOTIFICATION_NOT_SENT)
					{
						// The .C16 file has already been deleted on every path. For
						// m_iNOTIFICATION_NOT_SENT the .ntf and .wij files stay, waiting for a new
						// result file.
						oNtfFile.delete();
						//Delete wi Notification File
						if (oWiFile.exists())
						oWiFile.delete();
					}
					
				}
			}
			if (!m_sErrorList.equals(""))
			{
				// Localized header text goes before the accumulated order lines, and the whole
				// list goes to the error recipients in one mail.
				m_sErrorList = m_oBundle.get("WI_NOTIFICATION_MAIL_TEXT") + System.getProperty("line.separator") + m_sErrorList;
				sendMail(m_sErrorList,m_oBundle.get("WI_NOTIFICATION_MAIL_SUBJECT"));
			}
		}
		catch (Exception e) 
		{
			m_oLogger.LogError("ERROR interface Cleaning Notification Folder "+e.getMessage() + " " + (e.getCause() != null ? e.getCause().getMessage() : ""));
		}
		
	}
	
	
	/**
	 * Finds the order by the absolute .wij path and writes the status to it. When getConnection
	 * returns null the method does nothing and reports nothing.
	 */
	private void updateCustomerOrders( String sWiFileName , int iNotificationStatus )
	{
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sCustomerOrderId = "";
		String sSqlQuery = "";

		Connection oConnection;
		if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_order_with_filename");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				// The stored file name must equal the absolute path built from the WI send folder,
				// or no order matches and nothing is updated.
				oPreparedStatement.setString(1, sWiFileName);
				oResultSet = oPreparedStatement.executeQuery();
				
				// Only the first matching order is updated.
				if (oResultSet.next()) 
				{
					sCustomerOrderId = oResultSet.getString("id");
					
					sSqlQuery = m_oXMLSqlProperties.getProperty("update_order_notification_status");		
					// Parameters are the status first, then the order id taken from the lookup.
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setInt(1,iNotificationStatus);
					oPreparedStatement.setString(2,sCustomerOrderId);
					oPreparedStatement.execute();
					
					// Example: order 123 with status 66 appends "123", four spaces, the localized
					// refused text and a line separator; an unlisted code such as 0 appends the id
					// with empty text.
					if (iNotificationStatus != m_iNOTIFICATION_SENT)
					{
						String sStatus = "";
						switch (iNotificationStatus) {
							case m_iWINID_NOT_ENABLED:
								sStatus = m_oBundle.get("WINID_NOT_ENABLED");
								break;
							case  m_iNOTIFICATION_NOT_SENT:
								sStatus = m_oBundle.get("NOTIFICATION_NOT_SENT");
								break;
							case m_iNOTIFICATION_REFUSED:
								sStatus = m_oBundle.get("NOTIFICATION_REFUSED");
								break;
							case m_iNOTIFICATION_ATTACH_NOT_FOUND:
								sStatus = m_oBundle.get("NOTIFICATION_ATTACH_NOT_FOUND");
								break;
							default:
								sStatus = "";
								break;
						}
						
						m_sErrorList += sCustomerOrderId + "    " + sStatus + System.getProperty("line.separator");
					}
				}
			}
			catch (Exception e) 
			{
				if ( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e);
				else e.printStackTrace();
			}
			finally 
			{
				try 
				{
					if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null;
				} 
				catch ( Exception e ) 
				{
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					else e.printStackTrace();
				}
				
				try 
				{
					if ( oResultSet != null ) oResultSet.close(); oResultSet = null;
				} 
				catch ( Exception e ) 
				{
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else e.printStackTrace();
				}
				
				try 
				{
					// The connection is handed back in the finally block, so it is closed whether
					// the queries succeed or throw.
					m_oDatabaseManager.closeConnection( oConnection );
				} 
				catch ( Exception e ) 
				{
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else e.printStackTrace();
				}
			}
		}

		
	}

	/**
	 * Each file in the documents folder, whatever its extension, ends up in exactly one of three
	 * lists: uploaded, upload error or not uploaded. When the loop completes, a summary mail is
	 * therefore sent.
	 */
	private void checkWiDocuments() {
			
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sSqlQuery = "";

		try
		{
			//Get documents from Documents directory
			String sWiDocumentsPath = m_oNOS2Configuration.getWiDocumentsPath();
			String sWiDocumentsPathOut = m_oNOS2Configuration.getWiDocumentsPathOut();
			
			File oDocumentsDir = new File(sWiDocumentsPath);
			File oDocumentsOutDir = new File(sWiDocumentsPathOut);
			
			if (oDocumentsDir.exists())
			{
				// A missing folder skips the whole step; an empty folder returns here with no
				// mail.
				File[] oDocuments = oDocumentsDir.listFiles();
				if (oDocuments.length == 0) return ;
				
				String sUploaded = "" , sErrors = "" , sNotUploaded = "";
				for(int i=0;i<oDocuments.length;i++)
				{
					// The order id is the file name up to its last dot, e.g. 4512.pdf gives 4512.
					// A name with no dot makes substring throw, and the outer catch ends the whole
					// loop without a mail.
					File oWidocument = oDocuments[i];
					
					//customer order id
					String sCustomerOrderId = oWidocument.getName().substring(0, oWidocument.getName().lastIndexOf("."));
					
					m_oLogger.LogInfo("Document WI for customer order "+sCustomerOrderId+" ready to upload....");
					
					//check on document
					//get customer order
					

					String sItemSerialNumber = "";
					// Stays 0 when there is no connection or no row, so the document goes to the
					// not-uploaded list.
					int iNotificationStatus = 0;
					
					Connection oConnection;
					// A separate connection is taken and closed for each document.
					if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
					{
						try
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_wi_notification_status");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sCustomerOrderId);
							oResultSet = oPreparedStatement.executeQuery();
							
							if (oResultSet.next()) 
							{
								iNotificationStatus = oResultSet.getInt("notification_status");
								// The serial number is fetched only for sent orders, and only from
								// the first row; with no row it stays empty and the portal search
								// uses an empty value.
								if (iNotificationStatus == m_iNOTIFICATION_SENT)
								{
									//Get First Serial Number in notified
									
									sSqlQuery = m_oXMLSqlProperties.getProperty("get_first_sn");
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString(1,sCustomerOrderId);
									oResultSet = oPreparedStatement.executeQuery();
									if (oResultSet.next())
									{
										sItemSerialNumber = oResultSet.getString("serial_number_id");
									}
								}
							}
							oResultSet.close();
							oPreparedStatement.close();
						}
						catch (Exception e) 
						{
							if ( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e);
							else e.printStackTrace();
						}
						finally 
						{
							try 
							{
								if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null;
							} 
							catch ( Exception e ) 
							{
								if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
								else e.printStackTrace();
							}
							
							try 
							{
								if ( oResultSet != null ) oResultSet.close(); oResultSet = null;
							} 
							catch ( Exception e ) 
							{
								if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e );
								else e.printStackTrace();
							}
							
							try 
							{
								m_oDatabaseManager.closeConnection( oConnection );
							} 
							catch ( Exception e ) 
							{
								if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
								else e.printStackTrace();
							}
						}
					}	
	
					//Check Status
					if ( iNotificationStatus == m_iNOTIFICATION_SENT )
					{
						// On success the file is moved to the out folder; on failure it stays in
						// place and is retried on the next run.
						boolean bIsUploaded = uploadWiDocument( sCustomerOrderId, sItemSerialNumber);
						if (bIsUploaded) 
						{
							m_oLogger.LogInfo("Document "+m_oNOS2Configuration.getWiDocumentDesc()+" correctly uploaded for customer order "+sCustomerOrderId);
							//Move documents to DocumentOut
							File oRenamedFile = new File(sWiDocumentsPathOut , oWidocument.getName());
							// Any file of the same name already in the out folder is deleted
							// first, so the moved document takes its place.
							if (oRenamedFile.exists())
								oRenamedFile.delete();
							oWidocument.renameTo(oRenamedFile);
							// Entries are joined with "\n", while the section headers below use
							// the platform line separator.
							sUploaded += ( (sUploaded.equals("") ? "" : "\n") + sCustomerOrderId + ".pdf");
						} else 
						{
							m_oLogger.LogInfo("Document "+m_oNOS2Configuration.getWiDocumentDesc()+" NOT correctly uploaded for customer order "+sCustomerOrderId);
							sErrors += ( (sErrors.equals("") ? "" : "\n") + sCustomerOrderId + ".pdf");
						}
					} else
					{
						sNotUploaded += ( (sNotUploaded.equals("") ? "" : "\n") + sCustomerOrderId + ".pdf");
					}
				}
				
				// Each non-empty section gets a header line and a separator after it. Example:
				// with only 1.pdf uploaded, the text is the uploaded header, a separator, "1.pdf",
				// then two separators, because both later separator steps see non-empty text.
				String sMailText = (sUploaded.equals(""))? "" : "DOCUMENTI CARICATI CORRETTAMENTE:" + System.getProperty("line.separator") + sUploaded;
				sMailText += (sMailText.equals ("")) ? "" : System.getProperty("line.separator");
				sMailText += (sErrors.equals(""))? "" : "DOCUMENTI NON CARICATI (ERRORE):" + System.getProperty("line.separator") + sErrors;
				sMailText += (sMailText.equals ("")) ? "" : System.getProperty("line.separator");
				sMailText += (sNotUploaded.equals("")) ? "" : "DOCUMENTI NON CARICATI (commessa non presente su WI):" + System.getProperty("line.separator") + sNotUploaded;
				
				if (!sMailText.equals(""))
				sendMail(sMailText , m_oBundle.get("WI_DOCUMENT_MAIL_SUBJECT"));
			}
		}
		catch (Exception e)
		{
			m_oLogger.LogError("ERROR in checkWiDocuments function: "+e.getMessage());
		}
		
	}

	/**
	 * Drives the portal in fixed steps: log in, open the jobs list, search by item serial number,
	 * open the first result, delete any existing attachment, then upload the PDF. Success is
	 * judged by the delete control being present afterwards; every failure returns false.
	 */
	private boolean uploadWiDocument(String sCustomerOrderId, String sItemSerialNumber)
	{
		boolean isUploadOk = true;
		WebDriver oPhantomDriver = null;

		try
		{
			String sWiSerialNumber = m_oNOS2Configuration.getWiSerialNumber();
			String sVatNumber = m_oNOS2Configuration.getVatNumber();
			String sPhantomPath = m_oNOS2Configuration.getPhantomPath();
			String sWiDocumentsPath = m_oNOS2Configuration.getWiDocumentsPath();
			String sWiDocumentDescription = m_oNOS2Configuration.getWiDocumentDesc();
			String sWiPassword = m_oNOS2Configuration.getWiPassword();
			
			// The upload path is built from the order id, e.g. the documents path, a separator,
			// then 4512.pdf.
			String sUploadFile = sWiDocumentsPath + File.separator + sCustomerOrderId + ".pdf";
			File oUploadFile = new File(sUploadFile);
			if (!oUploadFile.exists()) 
			{
				m_oLogger.LogError("Il file " + sUploadFile + " per la commessa " + sCustomerOrderId + " non esiste!");
				return (false);
			}
			
			LoggingPreferences logs = new LoggingPreferences();
		    logs.enable(LogType.BROWSER,Level.ALL);
		    logs.enable(LogType.CLIENT,Level.ALL);
		    logs.enable(LogType.DRIVER,Level.ALL);
		    logs.enable(LogType.PERFORMANCE,Level.ALL);
		    logs.enable(LogType.PROFILER,Level.ALL);
		    logs.enable(LogType.SERVER,Level.ALL);
		
		    DesiredCapabilities oDesiredCapabilities = new DesiredCapabilities();
		    oDesiredCapabilities.setJavascriptEnabled(true);
		    oDesiredCapabilities.setCapability("takesScreenshot", true);

		    // The PhantomJS binary is expected as phantomjs.exe inside the configured folder.
		    oDesiredCapabilities.setCapability("phantomjs.binary.path", sPhantomPath + File.separator + "phantomjs.exe");
		    oPhantomDriver = new PhantomJSDriver(oDesiredCapabilities);
		    oPhantomDriver.get("http://www.windowidentity.com/login.jsp");
		    // Fixed sleeps stand in for page-load waits. If a page is slower than this, the
		    // following findElement throws, and the outer catch returns false.
		    Thread.sleep(10000);
		
		    // Fill in the serial number on the login form
		    WebElement oSnElement = oPhantomDriver.findElement(By.id("sn"));
			oSnElement.sendKeys(sWiSerialNumber);
			
		    // Fill in the vat number on the login form
		    WebElement oCodeElement = oPhantomDriver.findElement(By.id("cust_code"));
			oCodeElement.sendKeys(sVatNumber);
			
		    // Fill in the password on the login form
		    WebElement oPwElement = oPhantomDriver.findElement(By.id("password"));
			oPwElement.sendKeys(sWiPassword);
			
		    // Submit the login form
		    WebElement oSubmitElement = oPhantomDriver.findElement(By.id("submit"));
		    oSubmitElement.click();
		
		    // Wait for the login to complete
		    Thread.sleep(1000);
		    m_oLogger.LogInfo("Welcome to Window Identity!");
		
		    //Find the link to jobs
		    WebElement oMenuElement = oPhantomDriver.findElement(By.id("menu"));
		    WebElement oListElement = oMenuElement.findElement(By.tagName("ul"));
		    // The jobs link is located by a chain: the element with id menu, its first ul, the li
		    // with class commesse, and that item's first anchor.
		    WebElement oJobListElement = oListElement.findElement(By.cssSelector("li.commesse"));
		    WebElement oLinkElement = oJobListElement.findElement(By.tagName("a"));
		    
		    m_oLogger.LogInfo("WI: link to jobs = "+oLinkElement.getAttribute("href"));
		    
		    //click on job link
		    oLinkElement.click();
		
		    // Wait for the page to load...
		    Thread.sleep(1000);
			
		    // find div on Jobs page and the form to search the appropriate job
			WebElement oIdElement = oPhantomDriver.findElement(By.id("matricolaParam"));
			oIdElement.sendKeys(sItemSerialNumber);
			
			WebElement oFormElement = oPhantomDriver.findElement(By.id("f_pro_comm_ric_2"));
			oFormElement.submit();
			
			// Wait for the found...
			Thread.sleep(1000);
			    
			// Find the list of jobs
			WebElement oDivElement = oPhantomDriver.findElement(By.id("sez2"));
			// findElement returns the first anchor in the result table, so when the search matches
			// several jobs the first row's job is opened.
			WebElement oJobElement = oDivElement.findElement(By.xpath("div/table/tbody/tr/td/a"));
			
			m_oLogger.LogInfo("WI: link to job "+sCustomerOrderId+" = "+oJobElement.getAttribute("onclick"));
			
			//find and click job Link
			oJobElement.click();
			
			// Wait for the page to load...
			Thread.sleep(1000);
			
			// The existing attachment is optional. If docAgg_DEL is absent, findElement throws,
			// the error is logged, and the upload still proceeds.
			try
			{
				JavascriptExecutor oExecutor = (JavascriptExecutor)oPhantomDriver;
				//find delete link ONLY IF EXISTS
				WebElement oDeleteElement = oPhantomDriver.findElement(By.name("docAgg_DEL"));
				m_oLogger.LogInfo("link delete === "+oDeleteElement.getAttribute("onclick"));
		    
				//CE Certification already loaded --> DELETE IT
				m_oLogger.LogInfo("Document CE already loaded: start deleting...");
				// The control's onclick is overwritten by script before it is clicked, and the
				// docAgg form is then submitted to complete the deletion.
				oExecutor.executeScript("document.getElementsByName('docAgg_DEL')[0].onclick = \"\";");
				oDeleteElement.click();
				WebElement oUploadFormElement = oPhantomDriver.findElement(By.id("docAgg"));
				oUploadFormElement.submit();

			}
			catch (Exception e) 
			{
				m_oLogger.LogError("ERROR: "+e.getMessage());
				e.printStackTrace();
			}
			
			// Wait for the page to load...
			Thread.sleep(1000);
			
			//document description
			WebElement documentDescription = oPhantomDriver.findElement(By.id("descdoc"));
		    documentDescription.sendKeys(sWiDocumentDescription);

			// The first file input on the page receives the absolute file path; submitting the
			// docAgg form sends the file.
			WebElement oFileElement = oPhantomDriver.findElement(By.xpath("//input[@type='file']"));
			m_oLogger.LogInfo("input type = "+oFileElement.getAttribute("type"));
			oFileElement.sendKeys(sUploadFile);
	
			
		    WebElement oUploadFormElement = oPhantomDriver.findElement(By.id("docAgg"));
			oUploadFormElement.submit();
			
			// Wait for the page to load...
		    Thread.sleep(10000);
			
		    //DELETE LINK PRESENT? If YES uploaded
			try
			{
				// After the longer wait, a docAgg_DEL control on the page counts as proof of
				// upload. If it is absent, the browser is closed and false is returned.
				WebElement oDeleteElement = oPhantomDriver.findElement(By.name("docAgg_DEL"));
				m_oLogger.LogInfo("............."+oDeleteElement.getAttribute("onclick"));
			}
			catch (Exception e) 
			{
				m_oLogger.LogError("ERROR in UploadWiDocument function: "+e.getMessage());
				isUploadOk = false;
				oPhantomDriver.quit();
				return isUploadOk;
			}
			
			m_oLogger.LogInfo("File "+sUploadFile+" succesfully uploaded!");
				
			// The browser is closed on the success path here; the outer catch closes it only if it
			// was created.
			oPhantomDriver.quit();
		}
		catch (Exception e)
		{
			m_oLogger.LogError("ERROR in UploadWiDocument function: "+e.getMessage());
			isUploadOk = false;
			if (oPhantomDriver != null)
				oPhantomDriver.quit();
		}
		
		return isUploadOk;
	}

	/**
	 * Failures are logged, not thrown, so a mail error does not stop the calling step; every call
	 * goes to the configured errors recipients.
	 */
	private boolean sendMail( String sText , String sSubject )
	{
		boolean isDone = true;
		
		try 
		{
			// Sender, recipients, subject, text and the SMTP auth flag travel in this Properties
			// object. The SMTP user and password are set on the shared MailManager before send is
			// called.
			Properties oEmailConf = new Properties();
			String sRecipients = m_oNOS2MailConfiguration.getErrorsRecipients();
			
			oEmailConf.setProperty( "from", m_oNOS2MailConfiguration.getMailFrom() );
			oEmailConf.setProperty( "to", sRecipients );
			oEmailConf.setProperty( "subject", sSubject );
			oEmailConf.setProperty( "text", sText);
			oEmailConf.setProperty( "mail.smtp.auth", m_oNOS2MailConfiguration.getAuthentication() );
			m_oMailManager.setSmtpUser( m_oNOS2MailConfiguration.getUser() );
			m_oMailManager.setSmtpPassword( m_oNOS2MailConfiguration.getPassword() );

	       	if ( m_oLogger != null ) m_oLogger.LogInfo( "Sending Notifications errors to "+sRecipients );
	       	m_oMailManager.send( oEmailConf );
		} 
		catch (Exception e) 
		{
			if ( m_oLogger != null ) m_oLogger.LogThrown( "ERROR in sending mail", e );
			else e.printStackTrace();
		}

		return isDone;
	}
	
	
}
