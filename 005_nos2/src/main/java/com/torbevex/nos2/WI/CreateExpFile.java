/*
 * Generates the XML job descriptors for one production order and writes each with XMLWriter into
 * the folder given as sWinIdPath: a wi_job sheet, one CE label and one spec per serial number, and
 * a use manual. A separate .xc1 list covers serial numbers that still lack a file. The constructor
 * must run first, since it builds the DocumentBuilder that every create method except
 * createFPPRoMat uses for a fresh Document. Each query takes its SQL by key from
 * CoreQueryProperties and runs on a connection taken from DatabaseManager and closed in a finally
 * block; the private append helpers open their own connections, so a caller looping over an open
 * result set holds two or more at once. Failures are logged and swallowed, and no public method
 * returns a status or throws.
 */
package com.torbevex.nos2.WI;

import com.torbevex.neural.mobile.obfuscator.Obfuscator;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2DriverConfiguration;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.util.ConvertDate;
import com.torbevex.nos2.util.FileDecrypt;
import com.torbevex.nos2.util.FileNameValidator;
import com.torbevex.nos2.util.Logger;
import com.torbevex.nos2.util.XMLWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instances keep no per-call state beyond the four fields set by the constructor, so the public
 * methods can run in any order and repeatedly. JAXP does not guarantee that one DocumentBuilder
 * works across threads, so one instance should not run methods concurrently.
 */
public class CreateExpFile {


	/**
	 * Child logger created in the constructor; every catch block still checks it for null and
	 * falls back to printStackTrace.
	 */
	private Logger m_oLogger;
	/**
	 * Stays null when the factory fails. Each create method that calls newDocument then throws a
	 * NullPointerException, which its outer Throwable handler logs, and no file is written.
	 */
	private DocumentBuilder m_oDocumentBuilder;
	/**
	 * Supplies a connection for each query block; a null return makes that block skip silently,
	 * and each obtained connection goes back through closeConnection in the block's finally.
	 */
	private DatabaseManager m_oDatabaseManager;
	/**
	 * Singleton that maps query keys such as select_customer_order_by_code to SQL text; the
	 * parameters each key needs are bound by position, as a string or a long depending on the
	 * call.
	 */
	private CoreQueryProperties m_oSqlProperties;
	
	
	
	/**
	 * Catches Throwable around the builder so that construction itself never fails on a parser
	 * configuration error; the object then produces output only from createFPPRoMat.
	 */
	public CreateExpFile(DatabaseManager oDatabaseManager, Logger oLogger){

	//	 Create a NEW Logger
    	m_oLogger = new Logger("CreateExpFile", oLogger);
		m_oDatabaseManager = oDatabaseManager;
		 m_oSqlProperties = CoreQueryProperties.getInstance();
		
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			m_oDocumentBuilder = factory.newDocumentBuilder();
    	}catch(Throwable t){
    		if(m_oLogger!=null)
    			m_oLogger.LogThrown("Error during Document Builder creation ",t);
    		else
    			t.printStackTrace();
    	}
		
	
	}
	
	/**
	 * Builds a wi_job document. The root carries the order's attributes, an installer and a
	 * maintainer element filled from the partner table, and one item element per serial number
	 * from appendItem. The output name is always built from the fixed name wi_job, so each call
	 * for the same folder replaces the previous file.
	 */
	public void createWIJob(String sJobId, String sWinIdPath){
		Document oDocument = null;
		try{
			oDocument = m_oDocumentBuilder.newDocument();
			Element oRootElement = oDocument.createElement("wi_job");
			oRootElement.setAttribute("pdf", "create");
			oRootElement.setAttribute("code", sJobId);
			
			// The job id doubles as the customer order code passed to appendItem; the two never
			// differ in this method.
			String sCustomerOrder = sJobId;
			
			Connection oConnection = null;
			PreparedStatement oPreparedStatement = null;
			ResultSet oResultSet   = null;
			
			
			// When no connection is available, the order attributes and both partner elements are
			// skipped, but appendItem still runs with its own connection and the file is still
			// written.
			if((oConnection = m_oDatabaseManager.getConnection())!=null){
			
				try{
					String sInstallerId = "";
					String sManteinerId = "";
					String sSqlQuery = m_oSqlProperties.getProperty("select_customer_order_by_code");
					
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sJobId);

					oResultSet = oPreparedStatement.executeQuery();
					
					// If several order rows match, each pass overwrites the same attributes, so
					// the last row wins; with no rows both partner ids stay empty strings.
					while(oResultSet.next()){
						
						// Barcode is written only when present, while desc, start and end are
						// copied as returned.
						if(oResultSet.getString("barcode")!=null)
							oRootElement.setAttribute("barcode", oResultSet.getString("barcode"));

						oRootElement.setAttribute("desc", oResultSet.getString("description"));
						oRootElement.setAttribute("start", oResultSet.getString("insert_date"));
						oRootElement.setAttribute("end", oResultSet.getString("end_date"));
						sInstallerId = oResultSet.getString("installer_id");
						sManteinerId = oResultSet.getString("manteiner_id");
					}
					
					// The installer element is appended even when no id was found, so the output
					// always has an installer child, possibly with no attributes.
					Element oInstallerElement = oDocument.createElement("installer");
					
					// appendPartnerInfo takes a second connection while this one is still open and
					// fills the element from the partner row.
					if(sInstallerId!=null&&sInstallerId.equalsIgnoreCase("")==false)
						appendPartnerInfo( sInstallerId, oInstallerElement );
					oRootElement.appendChild(oInstallerElement);
					
					Element oMaintainerElement = oDocument.createElement("maintainer");
					// Same rule as the installer: a null or empty maintainer id leaves an empty
					// maintainer element.
					if(sManteinerId!=null&&sManteinerId.equalsIgnoreCase("")==false)
						appendPartnerInfo( sManteinerId, oMaintainerElement );
					oRootElement.appendChild(oMaintainerElement);
					
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during getUserActivity ",e);
					else
						e.printStackTrace();
				}finally{
					
					// Closing runs in reverse order of opening (result set, statement, then
					// connection), each in its own try so a failing close does not stop the next.
					try{
						if(oResultSet!=null)
							oResultSet.close();
						oResultSet=null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oResultSet.close ",e);
						else
							e.printStackTrace();
					}
					
					try{
						if(oPreparedStatement!=null)
							oPreparedStatement.close();
						oPreparedStatement = null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
						else
							e.printStackTrace();
					}
					try {
			    		  this.m_oDatabaseManager.closeConnection( oConnection );
			          }catch ( Exception e ){
			        	  if(m_oLogger!=null)
								m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
								else
									e.printStackTrace();
			          }
					
				}
			}
					
					
			// Runs after the order connection has been closed, so appendItem works on a fresh
			// connection of its own.
			appendItem(oDocument, oRootElement, sCustomerOrder);
			
			
			
			// The root becomes the document element only now, after all children are attached.
			oDocument.appendChild(oRootElement);
			String sJobFileName = "wi_job";
			// The path is a plain concatenation with no separator added, so sWinIdPath must
			// already end with one; for example "out/" gives "out/" followed by the validated name
			// and ".xc2".
			XMLWriter.writexml(oDocument, sWinIdPath +FileNameValidator.validate( sJobFileName ) + ".xc2" , m_oLogger);
		}catch(Throwable ex){
			// Catches Throwable, so a null builder, a DOM error or a write failure all end here
			// with no file and no signal to the caller.
			if(m_oLogger!=null)
				m_oLogger.LogThrown("Error during createWIJob",ex);
			else
				ex.printStackTrace();
		}finally{
			oDocument=null;
		}

	}


	/**
	 * Writes one CE label document per serial number of the order, each named from the serial plus
	 * "_ce". Three connections are used in sequence: company data, then the order description and
	 * year, then the items, whose serial numbers are read in a nested query on the same
	 * connection.
	 */
	public void createWILabel(String sCustomerOrder, String sWinIdPath){
		
		Document oDocument = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet   = null;
		PreparedStatement oPreparedStatement2 = null;
		ResultSet oResultSet2 = null;
		
		try{
			oDocument = m_oDocumentBuilder.newDocument();
			// Stays empty when the order query fails or returns no row, and then every label gets
			// an empty year.
			String sYear = "";
			
			// Built once and reused in every label written below.
			Element oCompanyElement = oDocument.createElement("company");
			

			
			if((oConnection = m_oDatabaseManager.getConnection())!=null){
			
				try{
					String sSqlQuery = m_oSqlProperties.getProperty("select_company_data");
					
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					
					// TODO: modifcare per gestione di una sola riga 
					oResultSet = oPreparedStatement.executeQuery();
					
					// Each row overwrites the same four attributes, so with several company rows
					// the last one wins.
					while(oResultSet.next()){
						oCompanyElement.setAttribute("rs", oResultSet.getString("rs"));
						oCompanyElement.setAttribute("address", oResultSet.getString("address"));
						oCompanyElement.setAttribute("city", oResultSet.getString("city"));
						oCompanyElement.setAttribute("country", oResultSet.getString("country"));
					}
					
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during getCompanyData ",e);
					else
						e.printStackTrace();
				}finally{
					
					try{
						if(oResultSet!=null)
							oResultSet.close();
						oResultSet=null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oResultSet.close ",e);
						else
							e.printStackTrace();
					}
					
					try{
						if(oPreparedStatement!=null)
							oPreparedStatement.close();
						oPreparedStatement = null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
						else
							e.printStackTrace();
					}
					try {
			    		  this.m_oDatabaseManager.closeConnection( oConnection );
			          }catch ( Exception e ){
			        	  if(m_oLogger!=null)
								m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
								else
									e.printStackTrace();
			          }
					
				}
			}
			
			// ORDINE DI PRODUZIONE
			Element oJobElement = oDocument.createElement("job");
			// Shared across all labels, like the company element.
			oJobElement.setAttribute("code", sCustomerOrder);
			
			// The variable is reused; the previous connection was already closed in the finally
			// above.
			if((oConnection = m_oDatabaseManager.getConnection())!=null){
				
				try{
					String sSqlQuery = m_oSqlProperties.getProperty("select_customer_order_by_code");
					
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sCustomerOrder);
					// 2. execute the query and retrieve the record
					oResultSet = oPreparedStatement.executeQuery();
					
					while(oResultSet.next()){
						oJobElement.setAttribute("desc", oResultSet.getString("description"));
						// The year comes from end_date, turned into a timestamp by
						// ConvertDate.getTimestampFromDate and then passed to ConvertDate.getYY;
						// with several order rows the last one wins. Any exception here is caught
						// below and leaves sYear as it was.
						sYear =
							(ConvertDate.getYY( new Timestamp (
								ConvertDate.getTimestampFromDate( oResultSet.getString( "end_date" ), m_oLogger) ) )) ;
					}
					
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during getUserActivity ",e);
					else
						e.printStackTrace();
				}finally{
					
					try{
						if(oResultSet!=null)
							oResultSet.close();
						oResultSet=null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oResultSet.close ",e);
						else
							e.printStackTrace();
					}
					
					try{
						if(oPreparedStatement!=null)
							oPreparedStatement.close();
						oPreparedStatement = null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
						else
							e.printStackTrace();
					}
					try {
			    		  this.m_oDatabaseManager.closeConnection( oConnection );
			          }catch ( Exception e ){
			        	  if(m_oLogger!=null)
								m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
								else
									e.printStackTrace();
			          }
					
				}
			}
			// This connection stays open while the whole item and serial loop runs, and appendItt
			// and appendPC each open another one per serial.
			if((oConnection = m_oDatabaseManager.getConnection())!=null){
				
				try{
					String sSqlQuery = m_oSqlProperties.getProperty("select_customer_order_items");
					
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sCustomerOrder);
					// 2. execute the query and retrieve the record
					oResultSet = oPreparedStatement.executeQuery();
					
					while(oResultSet.next()){
						try{
							// Item id from the outer row; it keys the serial query and both the
							// itt and the performance helpers.
							String sItemId = oResultSet.getString("id");
							sSqlQuery = m_oSqlProperties.getProperty("select_serial_number_by_item_id");
							
							oPreparedStatement2 = oConnection.prepareStatement(sSqlQuery);
							// The id must parse as a long, so a non-numeric id throws
							// NumberFormatException, caught below; only that item is skipped.
							oPreparedStatement2.setLong(1, Long.parseLong( sItemId ) );
							// 2. execute the query and retrieve the record
							
							oResultSet2 = oPreparedStatement2.executeQuery();
							
							// una etichetta per ogni numero di serie dell'oggetto
							while(oResultSet2.next()){
								// A new root is needed for each serial because a DOM Document
								// holds only one document element, and this one is removed again
								// after writing.
								Element oRootElement = oDocument.createElement("label");
								oRootElement.setAttribute("pdf", "create");
				            	

								// appendChild moves a node that already has a parent. From the
								// second serial on, the shared job and company elements are
								// detached from the previous, already removed root and attached
								// here, so each file contains them once.
								oRootElement.appendChild(oJobElement);
								oRootElement.appendChild(oCompanyElement);
								
								Element oItemElement = oDocument.createElement("item");
								
								// Item attributes come from the outer item row, while the code and
								// paths come from the inner serial row, so the labels of one item
								// differ only in their serial number.
								oItemElement.setAttribute("label", oResultSet.getString("label"));
								oItemElement.setAttribute("year", sYear);
								oItemElement.setAttribute("desc", oResultSet.getString("description"));
								oItemElement.setAttribute("w", oResultSet.getString("width"));
								oItemElement.setAttribute("h", oResultSet.getString("height"));
								oItemElement.setAttribute("fpc", oResultSet.getString("fpc_id"));
								oItemElement.setAttribute("app", oResultSet.getString("application_id"));
								oItemElement.setAttribute("brand", oResultSet.getString("brand_id"));
								oItemElement.setAttribute("serie", oResultSet.getString("the_serie"));
								oItemElement.setAttribute("use", oResultSet.getString("usedestination"));
								/*
								 * chiamo la procedura che aggiunge le itt e le performance
								 */
								appendItt(oDocument, oItemElement, sItemId );
								/*
								 * chiamo la procedura che aggiunge le performance dell'oggetto
								 */
								appendPC(oDocument, oItemElement, sItemId );
								
								
								// Read after the itt and performance helpers have run; it becomes
								// the item's code and shapes both the destination path and the
								// file name.
								String sSerialNumber = oResultSet2.getString("serial_number_id");
								oItemElement.setAttribute("code", sSerialNumber);
								
								// For a serial "A12" this yields winid\$JOB_ID\A12\; the $JOB_ID
								// token stays as literal text in the attribute.
								oRootElement.setAttribute("dest_path", "winid\\$JOB_ID\\" + sSerialNumber+"\\" );
								oRootElement.setAttribute("dest_fname", "ce_label.pdf");
								
								
								oRootElement.appendChild(oItemElement);
								// Attach, write, then detach. The removeChild is what allows the
								// next serial's root to be appended, since a second document
								// element makes appendChild throw a DOMException.
								oDocument.appendChild(oRootElement);
								// For serial "A12" the name passed on is validate("A12_ce")
								// followed by ".xc2" inside sWinIdPath.
								String sJobFileName = sSerialNumber+"_ce";
								XMLWriter.writexml(oDocument, sWinIdPath +FileNameValidator.validate( sJobFileName ) + ".xc2" , m_oLogger);
								oDocument.removeChild(oRootElement);
								oRootElement = null;
							
							}
						}catch (Exception e){
							if(m_oLogger!=null)
								m_oLogger.LogThrown("Error in job items ",e);
							else
								e.printStackTrace();
						}finally{
							
							// The serial statement and its result set are closed per item, since a
							// new one is prepared on the next pass.
							try{
								if(oResultSet2!=null)
									oResultSet2.close();
								oResultSet2=null;
							}catch(Exception e){
								if(m_oLogger!=null)
									m_oLogger.LogThrown("Error during oResultSet.close ",e);
								else
									e.printStackTrace();
							}
							
							try{
								if(oPreparedStatement2!=null)
									oPreparedStatement2.close();
								oPreparedStatement2 = null;
							}catch(Exception e){
								if(m_oLogger!=null)
									m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
								else
									e.printStackTrace();
							}
							
						}
							
					}
					
					
	            	
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during getUserActivity ",e);
					else
						e.printStackTrace();
				}finally{
					
					try{
						if(oResultSet!=null)
							oResultSet.close();
						oResultSet=null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oResultSet.close ",e);
						else
							e.printStackTrace();
					}
					
					try{
						if(oPreparedStatement!=null)
							oPreparedStatement.close();
						oPreparedStatement = null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
						else
							e.printStackTrace();
					}
					try {
			    		  this.m_oDatabaseManager.closeConnection( oConnection );
			          }catch ( Exception e ){
			        	  if(m_oLogger!=null)
								m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
								else
									e.printStackTrace();
			          }
					
				}
			}
					
		}catch(Throwable ex){
			// Outer handler for errors outside the query blocks, such as a null builder at
			// newDocument.
			if(m_oLogger!=null)
				m_oLogger.LogThrown("Error during createLabel",ex);
			else
				ex.printStackTrace();
		}finally{
			oDocument=null;
		}
		
	}
	
	
	
	/**
	 * Writes one wi_spec document per serial number, but only when an external info file named
	 * after the order exists, and only for serials whose item specification that file reports as
	 * valid. The file is loaded with FileDecrypt, parsed once into an ExtXMLParser and queried by
	 * item label; without it the method produces nothing.
	 */
	public void createWISpec(String sCustomerOrder, String sWinIdPath){
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		PreparedStatement oPreparedStatement2 = null;
		ResultSet oResultSet   = null;
		ResultSet oResultSet2  = null;
		ExtXMLParser oExtXMLParser = null;
		Document oDocument = null;
		
		try{
			// The path is the configured ext info folder, a separator, the validated order code
			// and ".xc2"; for order "ORD1" that is the folder, then validate("ORD1"), then ".xc2".
			File oExtFile = new File( NOS2Configuration.getInstance().getExtInfoFolder() + File.separator
					+ FileNameValidator.validate( sCustomerOrder ) + ".xc2" );
			
			
			
			
			oExtXMLParser = null;
			// When the file is missing, the method ends here without any query or output, and
			// oDocument stays null.
			if( oExtFile.exists() ){
				
				oExtXMLParser = new ExtXMLParser( m_oLogger );
				// A load or parse failure throws out to the outer handler, so no spec is written.
				oExtXMLParser.parseXML(FileDecrypt.loadFile( oExtFile, m_oLogger ));
			
			

				oDocument = m_oDocumentBuilder.newDocument();
				Element oJobElement = oDocument.createElement("job");
				oJobElement.setAttribute("code", sCustomerOrder);
				
				// Everything below, including the items query and destroyParser, sits inside this
				// if, so it runs only when this first getConnection returns a connection.
				if((oConnection = m_oDatabaseManager.getConnection())!=null){
					
					try{
						String sSqlQuery = m_oSqlProperties.getProperty("select_customer_order_by_code");
						
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sCustomerOrder);
						// 2. execute the query and retrieve the record
						oResultSet = oPreparedStatement.executeQuery();
						
						while(oResultSet.next()){
							oJobElement.setAttribute("desc", oResultSet.getString("description"));
							// Unlike createWIJob, barcode is copied here without a null check.
							oJobElement.setAttribute("barcode", oResultSet.getString("barcode"));
							oJobElement.setAttribute("start", oResultSet.getString("insert_date"));
							oJobElement.setAttribute("end", oResultSet.getString("end_date"));
						}
						
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during getUserActivity ",e);
						else
							e.printStackTrace();
					}finally{
						
						try{
							if(oResultSet!=null)
								oResultSet.close();
							oResultSet=null;
						}catch(Exception e){
							if(m_oLogger!=null)
								m_oLogger.LogThrown("Error during oResultSet.close ",e);
							else
								e.printStackTrace();
						}
						
						try{
							if(oPreparedStatement!=null)
								oPreparedStatement.close();
							oPreparedStatement = null;
						}catch(Exception e){
							if(m_oLogger!=null)
								m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
							else
								e.printStackTrace();
						}
						try {
				    		  this.m_oDatabaseManager.closeConnection( oConnection );
				          }catch ( Exception e ){
				        	  if(m_oLogger!=null)
									m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
									else
										e.printStackTrace();
				          }
						
					}
				// The order connection has been closed by now; this one serves both the item query
				// and the nested serial queries.
				if((oConnection = m_oDatabaseManager.getConnection())!=null){
					
					try{
						String sSqlQuery = m_oSqlProperties.getProperty("select_customer_order_items");
						
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sCustomerOrder);
						// 2. execute the query and retrieve the record
						oResultSet = oPreparedStatement.executeQuery();
						
						while(oResultSet.next()){
							try{
								String sItemId = oResultSet.getString("id");
								// Holds the item's label column, the key used to find the item in
								// the external file.
								String sItemLabel = "";
								
								sSqlQuery = m_oSqlProperties.getProperty("select_serial_number_by_item_id");
								
								oPreparedStatement2 = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement2.setLong(1, Long.parseLong( sItemId ) );
								// 2. execute the query and retrieve the record
								
								oResultSet2 = oPreparedStatement2.executeQuery();
								
								while(oResultSet2.next()){
									// As for labels, there is one root per serial because the
									// Document holds a single document element at a time.
									Element oRootElement = oDocument.createElement("wi_spec");
									oRootElement.setAttribute("pdf", "create");
					            	
									// appendChild moves the shared job element from the previous
									// root to this one.
									oRootElement.appendChild(oJobElement);
									
									Element oItemElement = oDocument.createElement("item");
									oItemElement.setAttribute("label", oResultSet.getString("label"));
									oItemElement.setAttribute("desc", oResultSet.getString("description"));
									oItemElement.setAttribute("w", oResultSet.getString("width"));
									oItemElement.setAttribute("h", oResultSet.getString("height"));
									
									
									// Each spec covers exactly one serial, hence empty notes and a
									// fixed quantity of 1.
									oItemElement.setAttribute("notes", "");
									oItemElement.setAttribute("qty", "1");
									
									oItemElement.setAttribute("app", oResultSet.getString("application_id"));
									oItemElement.setAttribute("brand", oResultSet.getString("brand_id"));
									oItemElement.setAttribute("serie", oResultSet.getString("the_serie"));
									oItemElement.setAttribute("use", oResultSet.getString("usedestination"));
									sItemLabel = oResultSet.getString("label");
									
									/*
									 * chiamo la procedura che aggiunge le itt e le performance
									 */
									appendItt(oDocument, oItemElement, sItemId );
									
									/*
									 * chiamo la procedura che aggiunge le performance dell'oggetto
									 */
									appendPC(oDocument, oItemElement, sItemId );
									

									
									String sSerialNumber = oResultSet2.getString("serial_number_id");
									
									oItemElement.setAttribute("code", sSerialNumber);
									
									oRootElement.setAttribute("dest_path", "winid\\$JOB_ID\\" + sSerialNumber+"\\" );
									oRootElement.setAttribute("dest_fname", "winid_spec.pdf");
									
									// la specifica dell'oggetto viene letta dal file di export dell'ordine
									boolean isExportValid = false;
									if(oExtXMLParser!=null){
										// The returned flag decides whether this serial gets a
										// file; the parser is also passed the document and the
										// item element.
										isExportValid = oExtXMLParser.getItemSpecification(sItemLabel, oDocument, oItemElement);
									}
									
									// The item is attached even when the flag is false; that root
									// is then dropped without being written.
									oRootElement.appendChild(oItemElement);
									// Same attach, write and detach order as the labels, so the
									// next serial's root can become the document element.
									if(isExportValid){
										oDocument.appendChild(oRootElement);
										// For serial "A12" the name passed on is
										// validate("A12_spec") followed by ".xc2".
										String sJobFileName = sSerialNumber+"_spec";
										XMLWriter.writexml(oDocument, sWinIdPath +FileNameValidator.validate( sJobFileName ) + ".xc2" , m_oLogger);
										oDocument.removeChild(oRootElement);
									}
									
									oRootElement = null;
								
								}
								
							}catch (Exception e){
								// An error here skips the remaining serials of the current item
								// only.
								if(m_oLogger!=null)
									m_oLogger.LogThrown("Error in job items ",e);
								else
									e.printStackTrace();
							}finally{
								
								try{
									if(oResultSet2!=null)
										oResultSet2.close();
									oResultSet2=null;
								}catch(Exception e){
									if(m_oLogger!=null)
										m_oLogger.LogThrown("Error during oResultSet.close ",e);
									else
										e.printStackTrace();
								}
								
								try{
									if(oPreparedStatement2!=null)
										oPreparedStatement2.close();
									oPreparedStatement2 = null;
								}catch(Exception e){
									if(m_oLogger!=null)
										m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
									else
										e.printStackTrace();
								}
								
							}
								
						}
						
						
		            	
					}catch(Throwable e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during getUserActivity ",e);
						else
							e.printStackTrace();
					}finally{
						
						try{
							if(oResultSet!=null)
								oResultSet.close();
							oResultSet=null;
						}catch(Exception e){
							if(m_oLogger!=null)
								m_oLogger.LogThrown("Error during oResultSet.close ",e);
							else
								e.printStackTrace();
						}
						
						try{
							if(oPreparedStatement!=null)
								oPreparedStatement.close();
							oPreparedStatement = null;
						}catch(Exception e){
							if(m_oLogger!=null)
								m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
							else
								e.printStackTrace();
						}
						try {
				    		  this.m_oDatabaseManager.closeConnection( oConnection );
				          }catch ( Exception e ){
				        	  if(m_oLogger!=null)
									m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
									else
										e.printStackTrace();
				          }
						
					}
				}
				// The parser is released once after all items, since it was built once for the
				// whole call.
				if(oExtXMLParser!=null){
					oExtXMLParser.destroyParser();
				}
				}
				
			}
			
		}catch(Throwable e){
			if(m_oLogger!=null)
				m_oLogger.LogThrown("Error during createWISpec ",e);
			else
				e.printStackTrace();
		}finally{
			oDocument=null;
		}
		
	}
	
	
	/**
	 * Writes one ce_manual document for the order, named from the order code plus "_manual".
	 * Company data fills the root and a default service element, and order data adds barcode,
	 * description and dates. If the order has a maintainer, that partner's name, address and phone
	 * replace the company ones in the service element. Four connections are used one after
	 * another.
	 */
	public void createWIManual(String sCustomerOrder, String sWinIdPath){
		
		Document oDocument = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		try{
			
			oDocument = m_oDocumentBuilder.newDocument();
			Element oRootElement = oDocument.createElement("ce_manual");
			oRootElement.setAttribute("pdf", "create");
			// Language and destination are fixed; the path has no serial folder because one manual
			// covers the whole order.
			oRootElement.setAttribute("lang", "IT");
			oRootElement.setAttribute("dest_path", "winid\\$JOB_ID\\" );
			oRootElement.setAttribute("dest_fname", "use_manual.pdf");
			
			// Filled from the company row first; a maintainer found later overwrites the same
			// three attributes.
			Element oServiceElement = oDocument.createElement("service");
			
			if((oConnection = m_oDatabaseManager.getConnection())!=null){
			
				try{
					String sSqlQuery = m_oSqlProperties.getProperty("select_company_data");
					
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					
					// TODO: modifcare per gestione di una sola riga 
					oResultSet = oPreparedStatement.executeQuery();
					
					while(oResultSet.next()){
						oRootElement.setAttribute("rs", oResultSet.getString("rs"));
						oRootElement.setAttribute("address", oResultSet.getString("address"));
						// City and country are joined with " - ", so "A" and "B" give "A - B"; a
						// null part appears as the text "null", since Java string concatenation
						// turns null into that word.
						oRootElement.setAttribute("city", oResultSet.getString("city") + " - " + oResultSet.getString("country"));
						
						// Default service data is the company itself, used when the order has no
						// maintainer.
						oServiceElement.setAttribute("name", oResultSet.getString("rs"));
						oServiceElement.setAttribute("address", oResultSet.getString("address"));
						oServiceElement.setAttribute("phone", oResultSet.getString("telephone"));
						
					}
					
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during getCompanyData ",e);
					else
						e.printStackTrace();
				}finally{
					
					try{
						if(oResultSet!=null)
							oResultSet.close();
						oResultSet=null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oResultSet.close ",e);
						else
							e.printStackTrace();
					}
					
					try{
						if(oPreparedStatement!=null)
							oPreparedStatement.close();
						oPreparedStatement = null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
						else
							e.printStackTrace();
					}
					try {
			    		  this.m_oDatabaseManager.closeConnection( oConnection );
			          }catch ( Exception e ){
			        	  if(m_oLogger!=null)
								m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
								else
									e.printStackTrace();
			          }
					
				}
			}
			if((oConnection = m_oDatabaseManager.getConnection())!=null){
				
				try{
					String sSqlQuery = m_oSqlProperties.getProperty("select_customer_order_by_code");
					
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sCustomerOrder);
					
					oResultSet = oPreparedStatement.executeQuery();
					
					// As in createWIJob, the last order row wins and barcode is set only when
					// present.
					while(oResultSet.next()){
						if(oResultSet.getString("barcode")!=null)
							oRootElement.setAttribute("barcode", oResultSet.getString("barcode"));
						
						oRootElement.setAttribute("desc", oResultSet.getString("description"));
						oRootElement.setAttribute("start", oResultSet.getString("insert_date"));
						oRootElement.setAttribute("end", oResultSet.getString("end_date"));
					}
					
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during getUserActivity ",e);
					else
						e.printStackTrace();
				}finally{
					
					try{
						if(oResultSet!=null)
							oResultSet.close();
						oResultSet=null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oResultSet.close ",e);
						else
							e.printStackTrace();
					}
					
					try{
						if(oPreparedStatement!=null)
							oPreparedStatement.close();
						oPreparedStatement = null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
						else
							e.printStackTrace();
					}
					try {
			    		  this.m_oDatabaseManager.closeConnection( oConnection );
			          }catch ( Exception e ){
			        	  if(m_oLogger!=null)
								m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
								else
									e.printStackTrace();
			          }
					
				}
			}
			
			// Empty default, so a failed or empty maintainer query leaves the service element with
			// the company data.
			String sManId = "";
			if((oConnection = m_oDatabaseManager.getConnection())!=null){
				
				try{
					// Reads the maintainer id with the select_customer_order key, a separate query
					// from select_customer_order_by_code used above; only manteiner_id is taken
					// from it, last row winning.
					String sSqlQuery = m_oSqlProperties.getProperty("select_customer_order");
					
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sCustomerOrder);
					
					oResultSet = oPreparedStatement.executeQuery();
					
					while(oResultSet.next()){

						sManId = oResultSet.getString("manteiner_id");
						
					}
					
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during getUserActivity ",e);
					else
						e.printStackTrace();
				}finally{
					
					try{
						if(oResultSet!=null)
							oResultSet.close();
						oResultSet=null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oResultSet.close ",e);
						else
							e.printStackTrace();
					}
					
					try{
						if(oPreparedStatement!=null)
							oPreparedStatement.close();
						oPreparedStatement = null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
						else
							e.printStackTrace();
					}
					try {
			    		  this.m_oDatabaseManager.closeConnection( oConnection );
			          }catch ( Exception e ){
			        	  if(m_oLogger!=null)
								m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
								else
									e.printStackTrace();
			          }
					
				}
			}
			
			/*
			 * recuperare dal database i dati sul manteiner
			 * se nullo non mettere niente
			 * */
			if(sManId!=null&&sManId.equalsIgnoreCase("")==false){
				// Entered only for a non-empty maintainer id; if the partner query returns no row,
				// the company values set earlier stay.
				if((oConnection = m_oDatabaseManager.getConnection())!=null){
					
					try{
						String sSqlQuery = m_oSqlProperties.getProperty("select_partner_from_id");
						
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sManId);
						
						oResultSet = oPreparedStatement.executeQuery();
						
						while(oResultSet.next()){
							// Partner telephone maps to phone, as for the company, but the name
							// comes from the partner's name column instead of rs.
							oServiceElement.setAttribute("name", oResultSet.getString("name"));
							oServiceElement.setAttribute("address", oResultSet.getString("address"));
							oServiceElement.setAttribute("phone", oResultSet.getString("telephone"));
						}
						
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during getUserActivity ",e);
						else
							e.printStackTrace();
					}finally{
						
						try{
							if(oResultSet!=null)
								oResultSet.close();
							oResultSet=null;
						}catch(Exception e){
							if(m_oLogger!=null)
								m_oLogger.LogThrown("Error during oResultSet.close ",e);
							else
								e.printStackTrace();
						}
						
						try{
							if(oPreparedStatement!=null)
								oPreparedStatement.close();
							oPreparedStatement = null;
						}catch(Exception e){
							if(m_oLogger!=null)
								m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
							else
								e.printStackTrace();
						}
						try {
				    		  this.m_oDatabaseManager.closeConnection( oConnection );
				          }catch ( Exception e ){
				        	  if(m_oLogger!=null)
									m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
									else
										e.printStackTrace();
				          }
						
					}
				}
			}
			// Appended in every case, holding company or partner data or, if both queries failed,
			// no attributes.
			oRootElement.appendChild(oServiceElement);
			
			oDocument.appendChild(oRootElement);
			String sJobFileName = sCustomerOrder+"_manual";
			// The file name is the order code with "_manual", validated and given ".xc2", inside
			// sWinIdPath.
			XMLWriter.writexml(oDocument, sWinIdPath +FileNameValidator.validate( sJobFileName ) + ".xc2" , m_oLogger);
		
		}catch(Throwable e){
			// Any failure, including a null builder, ends here without writing.
			if(m_oLogger!=null)
				m_oLogger.LogThrown("Error during createManual ",e);
			else
				e.printStackTrace();
		}finally{
			oDocument=null;
		}
	}
	
	
	
	
	/**
	 * Builds a job_mat list, as a plain string, of the order's serial numbers that have no
	 * existing file in the FPProDotMatrixMat folder, grouped by item label, and stores their new
	 * file name in the database. After the dataEncrypt call the list is written to a new .xc1 file
	 * in that folder, but only when at least one serial was missing.
	 */
	public void createFPPRoMat(String sCustomerOrder, String sWinIdPath){
		
		String sMatDocument = ""; // non usare un buffer questa stringa verrà cifrata
		boolean isFileFound = false;
		boolean isMatFileNeeded = false;
		// Computed once per call, so every serial updated in this call points to the same file; a
		// clock value of 123456 gives job_mat_123456.xc1.
		String sOutputExt = "job_mat_"+System.currentTimeMillis()+".xc1";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		try{
			
			// The document text is assembled by concatenation, and the header is added before any
			// query, so it is present even if the queries fail.
			sMatDocument = "<?xml version=\"1.0\"?><job_list>";
			if((oConnection = m_oDatabaseManager.getConnection())!=null){
				try{
					String sSqlQuery = m_oSqlProperties.getProperty("select_customer_order_by_code");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sCustomerOrder);
					// 2. execute the query and retrieve the record
					oResultSet = oPreparedStatement.executeQuery();
					Element oJobElement = null;
					// Adds an opening job_mat tag with the id column for every matching order row.
					while(oResultSet.next()){
						sMatDocument += "<job_mat code=\""+oResultSet.getString("id")+"\">";
					}
					
					/**
					 * seleziona i seriali dato l'id dell'ordine 
					 * computando quindi la matricolazione
					 * */
					
					oResultSet.close();
					oPreparedStatement.close();
					sSqlQuery = m_oSqlProperties.getProperty("select_serial_number_by_customer_order");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sCustomerOrder);
					
					HashMap oMatMap = null;
					String sFilename  = "";
					oResultSet = oPreparedStatement.executeQuery();
					// Each serial row is checked on its own: a serial counts as missing when its
					// filename column is null, empty, or names no existing file in the folder.
					while(oResultSet.next()){
					
						sFilename  = "" ;
						// Reset per row so a previous row's found file does not carry over.
						isFileFound = false; 
						sFilename = oResultSet.getString("filename");
						
						if(sFilename!=null&&sFilename.equalsIgnoreCase("")==false){
							
							File oXmlOut = new File(
									NOS2DriverConfiguration.getInstance().getFPProDotMatrixMatFolder(),sFilename);
							
							
							if(oXmlOut.exists()){
								// An existing file means the serial already has its list, so it is
								// left out of this one and not updated.
								isFileFound = true;
								
							}
							
							oXmlOut = null;
							
						}
						
						if(isFileFound == false){
							// One missing serial is enough to make the new file needed.
							isMatFileNeeded = true;
							
							// Created lazily, only once a missing serial appears.
							if(oMatMap==null){
								oMatMap = new HashMap();
							}
						
							String sLabel = oResultSet.getString("label");
							String sBarcode = oResultSet.getString("sn");
							
							// Barcodes of one label are joined with "|": rows (A,111), (A,222) and
							// (B,333) give A mapped to "111|222" and B to "333".
							if(oMatMap.containsKey(sLabel)){
								String sTmpValue = (String)oMatMap.get(sLabel);
								sTmpValue += "|"+sBarcode;
								oMatMap.put(sLabel, sTmpValue);
							}else{
								oMatMap.put(sLabel, sBarcode);
							}
				        
							
							// Each missing serial gets sOutputExt as its filename right away,
							// inside the row loop and before the file is written below; a failed
							// update is only logged and the loop continues.
							PreparedStatement oPreparedStatement1 = null;
				            try{
				            	
				            	sSqlQuery = m_oSqlProperties.getProperty("update_serial_number_filename_by_id");
				            	oPreparedStatement1 = oConnection.prepareStatement(sSqlQuery);
	
								oPreparedStatement1.setString(1, sOutputExt);
				            	
								
							
								// The second parameter is the sn column value, the same value that
								// goes into the barcodes list.
								oPreparedStatement1.setString(2, sBarcode);
								oPreparedStatement1.executeUpdate();
							
				
							}catch (Exception e) {
				                if(m_oLogger!=null)
									m_oLogger.LogThrown("Error: ", e);
									else
										e.printStackTrace();
				            }finally{
				            	try{
				    				if(oPreparedStatement1!=null)
				    					oPreparedStatement1.close();
				    				oPreparedStatement1 = null;
				            	}catch(Throwable t){
				            		if(m_oLogger!=null)
										m_oLogger.LogThrown("Error during oPreparedStatement1.close() ",t);
									else
										t.printStackTrace();
				            	}
				            	
							}
						
						}
					
					}
					
					// HashMap gives no defined key order, so the item elements can come out in any
					// order; the earlier example adds barcodes "111|222" with label A and "333"
					// with label B.
					if(oMatMap!=null){
						Iterator oMatMapKeyIterator = oMatMap.keySet().iterator();
						while(oMatMapKeyIterator.hasNext()){
							
							String sLabel = (String)oMatMapKeyIterator.next();
							String sBarcode = (String)oMatMap.get(sLabel);
							sMatDocument += "<item barcodes=\""+sBarcode+"\" label=\""+sLabel+"\"/>";
							
							
						}
					}
					
					

					// Closing tags follow the items, ending the last job_mat and the job_list.
					sMatDocument += "</job_mat></job_list>";	
					
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during createFPPRoMat ",e);
					else
						e.printStackTrace();
				}finally{
					
					try{
						if(oResultSet!=null)
							oResultSet.close();
						oResultSet=null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oResultSet.close ",e);
						else
							e.printStackTrace();
					}
					
					try{
						if(oPreparedStatement!=null)
							oPreparedStatement.close();
						oPreparedStatement = null;
					}catch(Exception e){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
						else
							e.printStackTrace();
					}
					
					try {
			    		  this.m_oDatabaseManager.closeConnection( oConnection );
			          }catch ( Exception e ){
			        	  if(m_oLogger!=null)
								m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
								else
									e.printStackTrace();
			          }
					
				}
			}	
			
			// Stays false when no connection was obtained or every serial already had a file.
			if(isMatFileNeeded){
				
				
				
				// The whole string is encoded as UTF-16LE, two bytes per UTF-16 code unit, and
				// those bytes pass through dataEncrypt; its result is what reaches the file.
				byte[] oTheXml = Obfuscator.dataEncrypt( sMatDocument.getBytes( "UTF-16LE" ) );
	            // 5. Create mat file
	           
				File oBackupMatDir = new File(
						NOS2DriverConfiguration.getInstance().getFPProDotMatrixMatFolder() );
				// mkdir creates only the last directory level; if a parent is missing it fails
				// quietly, and the write below then fails and is logged.
				if(!oBackupMatDir.exists()) oBackupMatDir.mkdir();
				
				// Uses the same name that was stored for the serials in the update above.
				File oXmlOut = new File(oBackupMatDir,sOutputExt);
	            
				FileOutputStream oFileOutputStream = null;
	            try {
	            	oFileOutputStream = new FileOutputStream( oXmlOut );
	            	// The bytes are written in one call and flushed before the stream is closed in
	            	// the finally.
	            	oFileOutputStream.write( oTheXml );
		            oFileOutputStream.flush();
	            	
				}catch (Exception e) {
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error: ", e);
						else
							e.printStackTrace();
				}finally{
					
					try{
						if(oFileOutputStream!=null)
							oFileOutputStream.close();
						
						oFileOutputStream = null;
					}catch(Throwable t){
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error during ",t);
						else
							t.printStackTrace();
					}
				}
				
				
				
			}
					
		}catch(Throwable ex){
			// Catches anything outside the inner handlers, such as a failure in getBytes or
			// dataEncrypt.
			if(m_oLogger!=null)
				m_oLogger.LogThrown("Error during createManual ",ex);
			else
				ex.printStackTrace();
		}
	}
	
	
	/**
	 * Copies one partner row, looked up by id through select_partner_from_id on its own
	 * connection, into attributes of the given element, renaming columns: vat becomes code,
	 * telephone becomes phone and mail becomes email. With several rows the last wins; with none,
	 * or with no connection, the element is left as it was.
	 */
	private void appendPartnerInfo(String sPartnerId, Element oElement ){
		
		Connection oConnection   = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet     = null;
		
		if((oConnection = m_oDatabaseManager.getConnection())!=null){
			try{
				
				String sSqlQuery = m_oSqlProperties.getProperty("select_partner_from_id");
				
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sPartnerId);
				
				oResultSet = oPreparedStatement.executeQuery();
				
				while(oResultSet.next()){
					
					oElement.setAttribute("name", oResultSet.getString("name"));
					oElement.setAttribute("address", oResultSet.getString("address"));
					oElement.setAttribute("code", oResultSet.getString("vat"));
					oElement.setAttribute("zip", oResultSet.getString("zip"));
					oElement.setAttribute("city", oResultSet.getString("city"));
					oElement.setAttribute("country", oResultSet.getString("country"));
					oElement.setAttribute("phone", oResultSet.getString("telephone"));
					oElement.setAttribute("fax", oResultSet.getString("fax"));
					oElement.setAttribute("email", oResultSet.getString("mail"));
					
				}
				
			}catch(Exception e){
				if(m_oLogger!=null)
					m_oLogger.LogThrown("Error during getUserActivity ",e);
				else
					e.printStackTrace();
			}finally{
				
				try{
					if(oResultSet!=null)
						oResultSet.close();
					oResultSet=null;
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during oResultSet.close ",e);
					else
						e.printStackTrace();
				}
				
				try{
					if(oPreparedStatement!=null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
					else
						e.printStackTrace();
				}
				try {
		    		  this.m_oDatabaseManager.closeConnection( oConnection );
		          }catch ( Exception e ){
		        	  if(m_oLogger!=null)
							m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
							else
								e.printStackTrace();
		          }
				
			}
			
		}
		
	}
	// aggiunge un elemento <item> per ogni numero di serie degli oggetti dell'ordine
	private void appendItem(Document oDocument, Element oRootElement, String sCustomerOrder ){
		
		
		// Logged on entry with the order code so each call can be traced.
		if(m_oLogger!=null)
			m_oLogger.LogInfo( " Append Item " + sCustomerOrder );
				
		ExtXMLParser oExtXMLParser = null;
		Connection oConnection   = null;
		PreparedStatement oPreparedStatement = null;
		PreparedStatement oPreparedStatement2 = null;
		ResultSet oResultSet     = null;
		ResultSet oResultSet2    = null;
		
		// Runs the item query on its own connection; for each item, a nested serial query on the
		// same connection adds one item element per serial to the given root.
		if((oConnection = m_oDatabaseManager.getConnection())!=null){
			
			try{
				String sSqlQuery = m_oSqlProperties.getProperty("select_customer_order_items");
				
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sCustomerOrder);
				
				oResultSet = oPreparedStatement.executeQuery();
				
				while(oResultSet.next()){
					
					// Unlike the label and spec methods, this id also becomes the item's label
					// attribute below, while the label column is used only to look up components.
					String sItemId = oResultSet.getString("id");
					
					
					// The external info file is looked up, loaded and parsed again for every item
					// row, and the parser is released after that item's serials.
					File oExtFile = new File( NOS2Configuration.getInstance().getExtInfoFolder() + File.separator
							+ FileNameValidator.validate( sCustomerOrder ) + ".xc2" );
					
					
					
					
					oExtXMLParser = null;
					if( oExtFile.exists() ){
						
						oExtXMLParser = new ExtXMLParser( m_oLogger );
						oExtXMLParser.parseXML(FileDecrypt.loadFile( oExtFile, m_oLogger ));
					
					}
					try{
						
						
						sSqlQuery = m_oSqlProperties.getProperty("select_serial_number_by_item_id");
						
						oPreparedStatement2 = oConnection.prepareStatement(sSqlQuery);
						// A non-numeric id throws NumberFormatException, caught below, which skips
						// only this item.
						oPreparedStatement2.setLong(1, Long.parseLong( sItemId ) );
						// 2. execute the query and retrieve the record
						
						oResultSet2 = oPreparedStatement2.executeQuery();
						
						while(oResultSet2.next()){
							
							String sSerialNumber = oResultSet2.getString("serial_number_id");
							
							
							Element oItemElement = oDocument.createElement("item");
							oItemElement.setAttribute("label", sItemId);
							oItemElement.setAttribute("desc", oResultSet.getString("description"));
							oItemElement.setAttribute("app", oResultSet.getString("application_id"));
							oItemElement.setAttribute("use", oResultSet.getString("usedestination"));
							oItemElement.setAttribute("w", oResultSet.getString("width"));
							oItemElement.setAttribute("h", oResultSet.getString("height"));
							
							
							oItemElement.setAttribute("notes", "");
							// Each element stands for one serial, hence the fixed quantity of 1
							// and empty notes.
							oItemElement.setAttribute("qty", "1");
							
							oItemElement.setAttribute("brand", oResultSet.getString("brand_id"));
							oItemElement.setAttribute("serie", oResultSet.getString("the_serie"));
							
							
							
							oItemElement.setAttribute("sn", sSerialNumber);
							// Without an external file the item carries only the database
							// attributes and no component list.
							if(oExtXMLParser!=null){
								oExtXMLParser.getComponentList(oResultSet.getString("label"), oDocument, oItemElement );
							}
							
							// Appended directly to the caller's root, which becomes the document
							// element only after this method returns.
							oRootElement.appendChild(oItemElement);
						}
						if(oExtXMLParser!=null){
							oExtXMLParser.destroyParser();
						}
						
					}catch (Exception e){
						// An error ends the current item's serials; the outer loop goes on with
						// the next item.
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error in job items ",e);
						else
							e.printStackTrace();
					}finally{
						
						try{
							if(oResultSet2!=null)
								oResultSet2.close();
							oResultSet2=null;
						}catch(Exception e){
							if(m_oLogger!=null)
								m_oLogger.LogThrown("Error during oResultSet.close ",e);
							else
								e.printStackTrace();
						}
						
						try{
							if(oPreparedStatement2!=null)
								oPreparedStatement2.close();
							oPreparedStatement2 = null;
						}catch(Exception e){
							if(m_oLogger!=null)
								m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
							else
								e.printStackTrace();
						}
						
					}
					
				}
				
			}catch(Throwable e){
				// Catches Throwable so that a failure in the item query still reaches the finally
				// that returns the connection.
				if(m_oLogger!=null)
					m_oLogger.LogThrown("Error during getUserActivity ",e);
				else
					e.printStackTrace();
			}finally{
				
				try{
					if(oResultSet!=null)
						oResultSet.close();
					oResultSet=null;
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during oResultSet.close ",e);
					else
						e.printStackTrace();
				}
				
				try{
					if(oPreparedStatement!=null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
					else
						e.printStackTrace();
				}
				try {
		    		  this.m_oDatabaseManager.closeConnection( oConnection );
		          }catch ( Exception e ){
		        	  if(m_oLogger!=null)
							m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
							else
								e.printStackTrace();
		          }
				
			}
		}
	}
	
	/**
	 * Adds one itt element per itt of the item, each holding one pc element per performance, with
	 * performance_id as d and value as v; the itt's laboratory and standard come from its own row.
	 * Queries run on a connection the method opens and closes itself.
	 */
	private void appendItt(Document oDocument, Element oItemElement, String sItemId ){
		
		
		Connection oConnection   = null;
		PreparedStatement oPreparedStatement = null;
		PreparedStatement oPreparedStatement2 = null;
		ResultSet oResultSet     = null;
		ResultSet oResultSet2     = null;
				
		if((oConnection = m_oDatabaseManager.getConnection())!=null){
			
			try{
				String sSqlQuery = m_oSqlProperties.getProperty("select_itts_x_item");
				
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				// The item id must parse as a long; otherwise NumberFormatException is caught
				// below and no itt is added.
				oPreparedStatement.setLong(1, Long.parseLong( sItemId ) );
				
				oResultSet = oPreparedStatement.executeQuery();
				
				while(oResultSet.next()){
					
					String sIttID = oResultSet.getString("id");
					Element oIttElement = oDocument.createElement("itt");
					oIttElement.setAttribute("id", sIttID);
					oIttElement.setAttribute("lab", oResultSet.getString("laboratory"));
					oIttElement.setAttribute("std", oResultSet.getString("standard"));
					
					
					
					try{
						String sSqlQuery2 = m_oSqlProperties.getProperty("select_itt_performances");
						
						oPreparedStatement2 = oConnection.prepareStatement(sSqlQuery2);
						// The itt id is bound as a string, as read from the outer row.
						oPreparedStatement2.setString(1, sIttID);
						
						
						oResultSet2 = oPreparedStatement2.executeQuery();
						
						while(oResultSet2.next()){
							
							Element oPcElement = oDocument.createElement("pc");
							oPcElement.setAttribute("d", oResultSet2.getString("performance_id"));
							oPcElement.setAttribute("v", oResultSet2.getString("value"));
							
							
							oIttElement.appendChild(oPcElement);
							
							
						}
						
						// Appended only after its performance loop completes, so an itt whose
						// performance query fails is left out entirely.
						oItemElement.appendChild(oIttElement);
					}catch (Exception e){
						// Failure of one itt's performances does not stop the remaining itts.
						if(m_oLogger!=null)
							m_oLogger.LogThrown("Error in job items ",e);
						else
							e.printStackTrace();
					}finally{
						
						try{
							if(oResultSet2!=null)
								oResultSet2.close();
							oResultSet2=null;
						}catch(Exception e){
							if(m_oLogger!=null)
								m_oLogger.LogThrown("Error during oResultSet.close ",e);
							else
								e.printStackTrace();
						}
						
						try{
							if(oPreparedStatement2!=null)
								oPreparedStatement2.close();
							oPreparedStatement2 = null;
						}catch(Exception e){
							if(m_oLogger!=null)
								m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
							else
								e.printStackTrace();
						}
						
					}
				}
			}catch(Throwable e){
				if(m_oLogger!=null)
					m_oLogger.LogThrown("Error during getUserActivity ",e);
				else
					e.printStackTrace();
			}finally{
				
				try{
					if(oResultSet!=null)
						oResultSet.close();
					oResultSet=null;
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during oResultSet.close ",e);
					else
						e.printStackTrace();
				}
				
				try{
					if(oPreparedStatement!=null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
					else
						e.printStackTrace();
				}
				try {
		    		  this.m_oDatabaseManager.closeConnection( oConnection );
		          }catch ( Exception e ){
		        	  if(m_oLogger!=null)
							m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
							else
								e.printStackTrace();
		          }
				
			}
		}
	}
	
	/**
	 * Adds itt and pc elements for an item in three steps on one connection. It reads the item
	 * standard, then adds one itt element per itt with its pcs, bound by itt id and item id, and
	 * finally adds each performance of the item wrapped in its own itt element with no attributes.
	 * Unlike appendItt, every itt here carries the single item standard.
	 */
	private void appendPC(Document oDocument, Element oItemElement, String sItemId ){
		
		
		Connection oConnection   = null;
		PreparedStatement oPreparedStatement = null;
		PreparedStatement oPreparedStatement2 = null;
		ResultSet oResultSet     = null;
		ResultSet oResultSet2     = null;
		
		String sStandard = null;
		
		
		if((oConnection = m_oDatabaseManager.getConnection())!=null){
			
			try{
				
				// standard
				String sSqlQuery = m_oSqlProperties.getProperty("select_item_standard");
				
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setLong(1, Long.parseLong( sItemId ) );
				
				
				// This and the later queries keep their results in oResultSet2; the finally below
				// closes the statement, and JDBC closes a statement's open result set with it.
				oResultSet2 = oPreparedStatement.executeQuery();
				// Starts empty so an item with no standard row gives an empty std, and with
				// several rows the last one wins.
				sStandard = "";
				while(oResultSet2.next()){
					sStandard = oResultSet2.getString("standard");
					
				}
				
				// Closed before the statement variable is reused for the next query.
				oResultSet2.close();
				oPreparedStatement.close();
				// itt dell'oggetto con le relative pc
				sSqlQuery = m_oSqlProperties.getProperty("select_item_performances_itt");
				
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setLong(1, Long.parseLong( sItemId) );
				// 2. execute the query and retrieve the record
				
				oResultSet2 = oPreparedStatement.executeQuery();
				
				
				
				while(oResultSet2.next()){				
						
						
						
					Element   oITTElement = oDocument.createElement("itt");
					
					String sIttId = oResultSet2.getString("itt_id");
					oITTElement.setAttribute("id", sIttId);
					oITTElement.setAttribute("lab", oResultSet2.getString("itt_laboratory"));
					// Every itt of the item gets the same standard read above.
					oITTElement.setAttribute("std", sStandard);
					
					Element oPCElement = null;
					sSqlQuery = m_oSqlProperties.getProperty("select_item_performances_pc");
					
					// A new pc statement is prepared per itt row; the inner finally closes it, and
					// oResultSet3 with it, even when the query fails.
					oPreparedStatement2 = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement2.setString(1, sIttId);
					oPreparedStatement2.setLong(2, Long.parseLong( sItemId ) );
					try{
					
					
					// This try has no catch, so a failing pc query stops the whole method through
					// the outer handler.
					ResultSet oResultSet3 = oPreparedStatement2.executeQuery();
					while(oResultSet3.next()){
						
						
						oPCElement = oDocument.createElement("pc");
						oPCElement.setAttribute("d", oResultSet3.getString("performance_id"));
						oPCElement.setAttribute("v", oResultSet3.getString("value"));
						oITTElement.appendChild(oPCElement);
					}
					}finally{
						oPreparedStatement2.close();
					}
					
					// The itt is appended even when it has no pc rows.
					oItemElement.appendChild(oITTElement);
				}
				
				oResultSet2.close();
				oPreparedStatement.close();
				sSqlQuery = m_oSqlProperties.getProperty("select_item_performances");
				
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setLong(1, Long.parseLong( sItemId ) );
				
				
				oResultSet2 = oPreparedStatement.executeQuery();
				
				
				
				while(oResultSet2.next()){				
						
						
						
					// Each performance gets its own empty itt wrapper holding a single pc, rather
					// than being grouped.
					Element   oITTElement = oDocument.createElement("itt");
					Element oPCElement = oDocument.createElement("pc");
					oPCElement.setAttribute("d", oResultSet2.getString("performance_id"));
					oPCElement.setAttribute("v", oResultSet2.getString("value"));
					oITTElement.appendChild(oPCElement);
					
					oItemElement.appendChild(oITTElement);
				}
				
				
				
				
			}catch(Throwable e){
				// Any failure stops the remaining steps, but elements already appended to the item
				// stay.
				if(m_oLogger!=null)
					m_oLogger.LogThrown("Error during getUserActivity ",e);
				else
					e.printStackTrace();
			}finally{
				
				try{
					if(oResultSet!=null)
						oResultSet.close();
					oResultSet=null;
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during oResultSet.close ",e);
					else
						e.printStackTrace();
				}
				
				try{
					if(oPreparedStatement!=null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				}catch(Exception e){
					if(m_oLogger!=null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ",e);
					else
						e.printStackTrace();
				}
				try {
		    		  this.m_oDatabaseManager.closeConnection( oConnection );
		          }catch ( Exception e ){
		        	  if(m_oLogger!=null)
							m_oLogger.LogThrown("m_oDatabaseManager.closeConnection( oConnection ) ",e);
							else
								e.printStackTrace();
		          }
				
			}
		}
	}
	
	
			
}
