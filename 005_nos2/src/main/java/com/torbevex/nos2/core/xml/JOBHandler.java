/*
 * Imports one job or lot, described as an XML element, into the relational database through SQL
 * statements looked up by key in XMLQueryProperties. insertJOB does the work in a fixed order on
 * one borrowed connection. It first reconciles any existing job, lot or customer order with the
 * same code, deleting or keeping it. It then writes customer orders with their partners and
 * barcodes, the job or lot row, barcode links, times, models, components and items with their
 * bill-of-material trees. The private helpers receive that same connection, except setImage and
 * getLotBarcode, which open and close their own. On success the method returns null and starts
 * report and event objects; on failure it returns an element with an error attribute.
 */
package com.torbevex.nos2.core.xml;

import biz.source_code.base64Coder.Base64Coder;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.CoReports;
import com.torbevex.nos2.scheduler.JobReports;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Keeps no per-call state beyond the collaborators set in the constructor; all JDBC objects used
 * by insertJOB are local to that call.
 */
public class JOBHandler
{
	/**
	 * Always assigned a fresh Logger in the constructor, so the null tests scattered through the
	 * class never see null after construction; several statements in insertJOB call it without a
	 * test.
	 */
	private Logger m_oLogger;
	
	private DatabaseManager m_oDatabaseManager;
	
	/**
	 * Resolves keys such as select_job_2 or insert_item to SQL text. Every statement here except
	 * the literal one in setImage comes from it, so the parameter indexes bound below must match
	 * the placeholders in those SQL strings.
	 */
	private XMLQueryProperties m_oXMLSqlProperties;
	
	/**
	 * Used only to build the JobReports and CoReports objects that insertJOB starts at the end of
	 * a successful import.
	 */
	private MailManager m_oMailManager;
	
	/**
	 * Milliseconds in one hour, 3,600,000; hour values from the XML are multiplied by it and cast
	 * to long, e.g. a time of 1.5 gives 5,400,000 ms.
	 */
	private long MILLIS4HOUR = 60 * 60 * 1000;
	
	/**
	 * Only stores collaborators; no connection is opened until insertJOB, setImage or
	 * getLotBarcode asks the DatabaseManager for one.
	 */
	public JOBHandler( Logger oLogger, DatabaseManager oDatabaseManager, XMLQueryProperties oXMLSqlProperties, MailManager oMailManager )
	{
		// The given logger is wrapped under the name JOBHandler rather than used directly, so log
		// lines from this class carry that name.
		m_oLogger				= new Logger( "JOBHandler", oLogger );
		m_oDatabaseManager		= oDatabaseManager;
		m_oXMLSqlProperties 	= oXMLSqlProperties;
		m_oMailManager			= oMailManager;
	}

	/**
	 * Returns null when the whole element was imported, ERROR with an error attribute for a
	 * missing code, a duplicated customer-order barcode, no connection or an exception outside the
	 * item loop, and ITEM_n when item n fails. job_type equal to job in any case takes the job
	 * branches; every other value follows the lot branches. The method neither commits nor rolls
	 * back, so rows written before an error return are not undone here.
	 */
	public Element insertJOB( Element oRowElement )
	{	
		// Stays null on the success path; only the error branches assign it, and the final return
		// hands it back.
		Element oResultElement				= null;
		
		String sSqlQuery 					= "";
		// Reassigned for each query throughout the method; the finally block closes whichever
		// statement it refers to last.
		PreparedStatement oPreparedStatement        = null;
		ResultSet oResultSet;

		Connection oConnection = null;
		
		// With no connection the whole body is skipped and the else branch near the end builds the
		// No database connection available error.
		if( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				if( m_oLogger != null )
					m_oLogger.LogDebug( "Start inserting JOB..." );
				
				// One XMLUtilities instance serves every generic row insert below (customers,
				// destinations, categories, components), sharing this handler's database manager,
				// queries and logger.
				XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
				
				// code is the key for the job or lot row, for its barcode links and times, and, on
				// the job path, for the customer order looked up with the same value.
				String sJobId = oRowElement.getAttributeValue("code");
				String sJobType = oRowElement.getAttributeValue("job_type");
				// Becomes true only on the job path, when a job with this code exists and still
				// has items with serial numbers; it then selects update_job instead of insert_job
				// further down.
				boolean isJobFound = false;
				// True when the code names an existing customer order that already has jobs; no
				// job row is inserted then, job barcode links are not rebuilt, and new items get a
				// null job_id.
				boolean isCOFound = false;
				// Keeps -1 unless an existing job, lot or customer order supplies a state; before
				// insert_job the sentinel -1 is replaced by the default 1.
				int iJobState = -1;
				// Barcode of an existing lot that is deleted below, so the recreated lot keeps the
				// same barcode instead of getting a new one.
				String sLotBarcode = null;
				// num_structures_in_job of a customer order whose code equals the job code; when
				// non-zero it later overrides the num_structures_in_lot read from each order
				// element.
				int iCoStructuresInLot = 0;
				
				// A missing or empty code skips every step and returns MISSING JOB CODE without
				// touching the database.
				if( ( sJobId != null ) && ( !sJobId.equals("") ) )
				{
			        // Job path: an existing job is either deleted (no serialised items) or kept
			        // and updated later. The else branch handles lots, where an existing lot is
			        // always deleted and recreated from the XML.
			        if(sJobType.equalsIgnoreCase("job"))
			        {
			        	// select_job_2 finds the job row by code; its state is kept so the later
			        	// update or reinsertion does not reset it.
			        	sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_2" );
						oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sJobId );
						ResultSet oResultSet1 = oPreparedStatement.executeQuery();
						
						// A row here means a job with this code already exists.
						if( oResultSet1.next() )
						{
							//verifico lo stato del JOB
							iJobState = oResultSet1.getInt("state");
				    		
			    			// Checks whether the job owns items with serial numbers; only such
			    			// jobs are kept and updated in place.
			    			sSqlQuery = m_oXMLSqlProperties.getProperty( "select_items_serial_numbers" );
							oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sJobId );
							ResultSet oResultSet11 = oPreparedStatement.executeQuery();
							
							//se il job non ha items con numeri di serie lo cancello insieme ai suoi customer order
							if( !oResultSet11.next() )
							{
								sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_job_by_code" );
								oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1, sJobId );
								oPreparedStatement.execute();
								
								sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_customer_orders" );
								oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1, sJobId );
								oPreparedStatement.execute();
							}
							else
								isJobFound = true;
						}
						else
						{
							// No job with this code: the code is tried as a customer order, whose
							// state and structures-in-job count are then carried into the import.
							sSqlQuery = m_oXMLSqlProperties.getProperty( "select_customer_order_by_code" );
							oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sJobId );
							
							oResultSet1 = oPreparedStatement.executeQuery();
							if( oResultSet1.next() )
							{
								iJobState = oResultSet1.getInt("state");
								iCoStructuresInLot = oResultSet1.getInt("num_structures_in_job");
								
								// select_jobs_by_customer_order checks whether that customer order
								// already has jobs; only the presence of a first row is used.
								sSqlQuery = m_oXMLSqlProperties.getProperty( "select_jobs_by_customer_order" );
				    			//result set scrollabile in sola lettura
								oPreparedStatement  = oConnection.prepareStatement( sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
								oPreparedStatement.setString( 1, sJobId );
				    			
								ResultSet oResultSet11 = oPreparedStatement.executeQuery();
				    			
				    			// Any linked job marks the order as found; an order without jobs
				    			// is deleted so the loop below recreates it from the XML.
				    			if( oResultSet11.next() )
								{
				    				isCOFound = true;
								}
				    			else
				    			{
					    			//cancello il customer order senza jobs
									sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_customer_orders" );
									oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, sJobId );
									oPreparedStatement.execute();
				    			}
							}
						}
			        }
			        else
			        {
			        	//se il lotto esiste gia' ne salvo barcode e stato, aggiorno le strutture dei COs e lo cancello
				    	sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_2" );
						// Lot path: the existing lot is read first so its barcode and state
						// survive the delete that follows.
						oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sJobId );
						oResultSet = oPreparedStatement.executeQuery();
						// For an existing lot, each linked customer order gets its structure count
						// rewritten before the lot row itself is deleted.
						if( oResultSet.next() )
						{
							sLotBarcode = oResultSet.getString("barcode");
							iJobState = oResultSet.getInt("state");
							// get_num_structures_per_customer_order returns one row per customer
							// order of this lot, with the count that update_num_structures_in_job
							// writes back.
							sSqlQuery = m_oXMLSqlProperties.getProperty( "get_num_structures_per_customer_order" );
							oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sJobId );
							ResultSet oResultSet11 = oPreparedStatement.executeQuery();
							
							int iNumStructuresInJob = 0;
							
							//PER OGNI CUSTOMER_ORDER
				    		while( oResultSet11.next() )
							{
				    			// Each row supplies the order id and count bound to
				    			// update_num_structures_in_job, with the lot code as third
				    			// parameter.
				    			String sCustomerOrderId = oResultSet11.getString("customer_order_id");
				    			iNumStructuresInJob		= oResultSet11.getInt("num_structures_in_job");
				    			
				    			//aggiorno i COs del lotto 
				    			sSqlQuery 				= m_oXMLSqlProperties.getProperty( "update_num_structures_in_job" );
								oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setInt( 1, iNumStructuresInJob );
								oPreparedStatement.setString( 2, sCustomerOrderId );
								oPreparedStatement.setString( 3, sJobId );
				    			
				    			oPreparedStatement.executeUpdate();
							}
				    		
				    		//CANCELLO IL LOTTO
				    		sSqlQuery 				= m_oXMLSqlProperties.getProperty( "delete_job_by_code" );
							// The lot row is removed only after all its orders were updated, so
							// the update statements still see the lot code.
							oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );

							oPreparedStatement.setString( 1, sJobId );
			    			
							oPreparedStatement.execute();
							
							if( m_oLogger != null )
								m_oLogger.LogInfo("CANCELLATO LOTTO " + sJobId);
						}
			        }
			        
					// getChild returns null when there is no customerorders child; the following
					// getChildren call then throws and the outer catch reports it as ERROR.
					Element oCustomerOrdersElement = (Element)oRowElement.getChild("customerorders");

					// Earliest end date seen among the customer orders; it becomes the job end
					// date when the job element gives none.
					java.sql.Date oJobEndDate			= null;

					// Overwritten by every order in the loop, so afterwards they hold the last
					// order's values; they reach the job only through update_job_num_pieces, and
					// only when both are non-zero.
					int iNumJobPieces				= 0;
					int iNumJobMachinings			= 0;
					
					//PER OGNI CUSTOMER ORDER-----------------------------------------------------------
					List oCustomerOrderList = oCustomerOrdersElement.getChildren();
					// Still read after the loop: on the lot path the last processed order code
					// decides whether the customer-order report starts.
					String sCustomerOrderCode = "";
					// An empty customerorders element skips straight to the job row handling.
					if( ( oCustomerOrderList != null ) && ( oCustomerOrderList.size() != 0 ) )
					{
						Iterator oCustomerOrderListIterator = oCustomerOrderList.iterator();
						Element oCustomerOrderElement;
						while( oCustomerOrderListIterator.hasNext() )
						{
							oCustomerOrderElement		= (Element)oCustomerOrderListIterator.next();
							
							sCustomerOrderCode = oCustomerOrderElement.getAttributeValue("code");
							
							// A missing or non-numeric num_pieces gives 0; the same holds for
							// num_machinings below.
							try{iNumJobPieces = Integer.valueOf(oCustomerOrderElement.getAttributeValue("num_pieces"));} 
							catch(Exception e){iNumJobPieces = 0;}
							
							try{iNumJobMachinings = Integer.valueOf(oCustomerOrderElement.getAttributeValue("num_machinings"));} 
							catch(Exception e){iNumJobMachinings = 0;}
							
							//prendo la lista dei barcode del coc
							Element oBarcodes = oCustomerOrderElement.getChild("barcodes");
							// An order without a barcodes child makes getChild return null and the
							// next call throw, ending the import with ERROR.
							List oBarcodeList = oBarcodes.getChildren("barcode");
							//CHECK BARCODES-----------------------------------------
							if( ( oBarcodeList != null ) && ( oBarcodeList.size() != 0 ) )
							{
								// Every barcode of this order is checked against all customer
								// orders before anything is written for it.
								Iterator oBarcodeIter = oBarcodeList.iterator();
								//per ogni barcode associato al COC
								while( oBarcodeIter.hasNext() )
								{
									Element oBarcodeElement			= (Element)oBarcodeIter.next();
									String sOrderBarcode = oBarcodeElement.getText();
									
									String sDuplicateCOId = "";
									//faccio la select di tutti i COs che hanno quel barcode
									sSqlQuery = m_oXMLSqlProperties.getProperty( "select_co_by_barcode" );
									// select_co_by_barcode lists the customer orders that already
									// use this barcode.
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, sOrderBarcode );
									oResultSet = oPreparedStatement.executeQuery();
									
									// Only the id from the last row survives; no rows leave the
									// empty string, which counts as no conflict.
									while( oResultSet.next() )
									{
										sDuplicateCOId = oResultSet.getString("customer_order_id");
									}
									//il barcode appartiene gia' a un altro CO
									if( !sDuplicateCOId.equalsIgnoreCase("") && !sDuplicateCOId.equalsIgnoreCase(sCustomerOrderCode) )
									{
										// A barcode held by a different order ends the import with
										// DUPLICATED JOB CODE; the comparison ignores case, and
										// rows written for earlier orders in this call remain.
										oResultElement = new Element("ERROR");
										oResultElement.setAttribute("error", "DUPLICATED JOB CODE");
										return oResultElement;
									}
								}
							}
							
							int iTotNumStructures	= 0;
							int iNumStructuresInLot = 0;
							
							// Both counts must parse; if the second is missing, e.g.
							// num_structures_in_lot 3 with no tot_num_structures, the first stays
							// 3, the total stays 0 and the fallback and override below are
							// skipped.
							try
							{
								// Integer.valueOf on a null attribute throws
								// NumberFormatException, which the catch below logs.
								iNumStructuresInLot = Integer.valueOf( oCustomerOrderElement.getAttributeValue("num_structures_in_lot") );
								iTotNumStructures = Integer.valueOf( oCustomerOrderElement.getAttributeValue("tot_num_structures") );
								
								// se arriva solo "num_structures_in_lot" lo uso anche come totale
								if( iTotNumStructures == 0 )
									iTotNumStructures = iNumStructuresInLot;
								
								// An existing customer order found under the job code overrides
								// the XML count, e.g. a stored 5 replaces a lot count of 2.
								if( iCoStructuresInLot != 0 )
									iNumStructuresInLot = iCoStructuresInLot;
							}
							catch(Exception e)
							{
								if( m_oLogger != null )
									m_oLogger.LogError( "Error: " + e.getMessage() );
								else
									e.printStackTrace();
							}

							// New order: partners, customer and destination are inserted when
							// missing, then the order and its barcodes. Existing order: only
							// structure counts, plus the description on the job path, are updated.
							if( !checkIfIsPresent( oConnection, "select_customer_order_by_code", sCustomerOrderCode ) )
							{
								// inserisco i partners solo se non esiste già il customer order
								Element oAgentElement = (Element)oCustomerOrderElement.getChild("agent");
								// insertPartners returns the partner name used as its key, or null
								// when the element has no name; each role is looked up
								// independently.
								String sAgentCode = null;
								if( oAgentElement != null )
									sAgentCode 		= insertPartners( oConnection, oAgentElement );
								
								Element oInstallerElement = (Element)oCustomerOrderElement.getChild("installer");
								String sInstallerCode = null;
								if( oInstallerElement != null )
									sInstallerCode	= insertPartners( oConnection, oInstallerElement );
								
								Element oManteinerElement 	= (Element)oCustomerOrderElement.getChild("maintainer");
								String sManteinerCode = null;
								if( oManteinerElement != null )
									sManteinerCode 	= insertPartners( oConnection, oManteinerElement );

								Element oCustomerElement	= (Element)oCustomerOrderElement.getChild("customer");
								String sCustomerCode = "";
								if( oCustomerElement != null )
								{
									sCustomerCode = oCustomerElement.getAttributeValue("code");
									if( ( sCustomerCode != null ) && ( !sCustomerCode.equalsIgnoreCase("") ) )
									{
										// A customer not yet stored is inserted through the
										// generic insertRow after its element is changed in place,
										// code removed and re-added as id.
										if( !checkIfIsPresent( oConnection, "select_customer_by_code", sCustomerCode ) )
										{
											// The element itself is mutated, so later reads of
											// this customer element see id instead of code.
											oCustomerElement.removeAttribute( "code" );
											oCustomerElement.setAttribute( "id", sCustomerCode );
											oUtil.insertRow(  oCustomerElement, "customers" );
										}
									}
									else
										sCustomerCode = "";
								}
									
								Element oDestinationElement = (Element)oCustomerOrderElement.getChild("destination");
								String sDestinationCode = "";
								if( oDestinationElement != null )
								{
									sDestinationCode = oDestinationElement.getAttributeValue("code");
									if( ( sDestinationCode != null ) && ( !sDestinationCode.equalsIgnoreCase("") ) )
									{
										if( !checkIfIsPresent( oConnection, "select_destination_by_code", sDestinationCode ) )
										{
											oDestinationElement.removeAttribute( "code" );
											oDestinationElement.setAttribute( "id", sDestinationCode );
											oUtil.insertRow(  oDestinationElement, "destinations" );
										}
									}
									else
										sDestinationCode = "";
								}
								
								java.sql.Date oEndDate = null;
								// An unparsable end date leaves null; dateFormat already returns
								// null for text neither pattern accepts.
								try{oEndDate = dateFormat(oCustomerOrderElement.getAttributeValue("end"));}catch(Exception e){}
								// Keeps the earliest date: a new end is adopted only when none was
								// seen yet or it lies before the current one.
								if( ( oEndDate != null ) && ( ( oJobEndDate == null ) || ( oEndDate.before(oJobEndDate) ) ) )
								{
									oJobEndDate = oEndDate;
								}
								
								String sFpc = oCustomerOrderElement.getAttributeValue("fpc");

								// insert_customer_order takes sixteen parameters in this order; a
								// new order gets today's date as parameter 9 and the constant 1 as
								// parameter 12.
								sSqlQuery 				= m_oXMLSqlProperties.getProperty( "insert_customer_order" );
								oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1, sCustomerOrderCode );
								// A null partner, customer or destination code binds SQL NULL.
								oPreparedStatement.setString( 2, ( sAgentCode != null ) ? sAgentCode : null );
								oPreparedStatement.setString( 3, ( sInstallerCode != null ) ? sInstallerCode : null );
								oPreparedStatement.setString( 4, ( sManteinerCode != null ) ? sManteinerCode : null );
								oPreparedStatement.setString( 5, ( sCustomerCode != null ) ? sCustomerCode : null ) ;
								oPreparedStatement.setString( 6, ( sDestinationCode != null ) ? sDestinationCode : null ) ;
								oPreparedStatement.setString( 7, ( oCustomerOrderElement.getAttributeValue("dop") != null ) ? oCustomerOrderElement.getAttributeValue("dop") : null );
								oPreparedStatement.setString( 8, ( oCustomerOrderElement.getAttributeValue("desc") != null ) ? oCustomerOrderElement.getAttributeValue("desc") : null );
								//insert date
								oPreparedStatement.setDate( 9, new Date(new java.util.Date().getTime()) );
								//start
								Date oStartDate = dateFormat(oCustomerOrderElement.getAttributeValue("start"));
								// start is not wrapped in try/catch because dateFormat catches
								// parse errors itself and returns null, which binds SQL NULL.
								if( oStartDate != null )
									oPreparedStatement.setDate( 10, oStartDate );
								else
									oPreparedStatement.setNull( 10, java.sql.Types.DATE );
								//end
								if( oEndDate != null )
									oPreparedStatement.setDate( 11, oEndDate );
								else
									oPreparedStatement.setNull( 11, java.sql.Types.DATE );
								// is open
								oPreparedStatement.setInt( 12, 1 );
								// note
								oPreparedStatement.setString( 13, oCustomerOrderElement.getAttributeValue("notes") );
								//num_structures
								oPreparedStatement.setInt( 14, iTotNumStructures );
								//num struct in lot o in job
								oPreparedStatement.setInt( 15, iNumStructuresInLot  );
								//fpc
								oPreparedStatement.setString( 16, sFpc );
								
								oPreparedStatement.execute();
								
								// The order barcodes are joined with ';' into one string, e.g. A,
								// B and C give A;B;C, which update_co_barcode stores on the order
								// after each barcode is linked.
								if( ( oBarcodeList != null ) && ( oBarcodeList.size() != 0 ) )
								{
									// Starts empty so the first barcode is added without a leading
									// separator.
									String sOrderBarcode = "";
									Iterator oBarcodeIter = oBarcodeList.iterator();
									while( oBarcodeIter.hasNext() )
									{
										// A failure on one barcode is logged and the loop moves
										// on; that barcode is already in the joined string,
										// because it is appended before any statement runs.
										try
										{
											Element oBarcodeElement			= (Element)oBarcodeIter.next();
											String sBarcode = oBarcodeElement.getText();
											sOrderBarcode += (sOrderBarcode.equals("")) ? "" : ";";
											sOrderBarcode += sBarcode;
											
											//ogni barcode del coc lo inserisco nella tabella "barcodes"
											try
											{
												// Registers the barcode with the description job;
												// failures here do not stop the link insert that
												// follows.
												insertBarcode( sBarcode, "job", oConnection );
											}catch( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e); else e.printStackTrace();}
											
							    			// ogni coc ha piu' barcode e il barcode puo' essere relativo a piu' coc
											sSqlQuery 				= m_oXMLSqlProperties.getProperty( "insert_customer_order_x_barcode" );
							    			// Orders and barcodes are many-to-many, so each pair
							    			// gets its own row in the relation table.
							    			oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
							    			oPreparedStatement.setString( 1 , sCustomerOrderCode );
							    			oPreparedStatement.setString( 2, sBarcode );
										
							    			oPreparedStatement.execute();
										}
										catch(Exception e) {if( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e); else e.printStackTrace();}
										
									}
									//aggiorno i barcode del customer order
					    			sSqlQuery 				= m_oXMLSqlProperties.getProperty( "update_co_barcode" );
									// Written after the loop so the stored string lists every
									// barcode of the order, including those whose link insert
									// failed.
									oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, sOrderBarcode );
									oPreparedStatement.setString( 2, sCustomerOrderCode );
						
									oPreparedStatement.executeUpdate();

								}
							}
							//se esiste gia' il customer order aggiorno le strutture
							else
							{
								//la data di fine piu' bassa dei customer order diventa la data di fine del job
								sSqlQuery = m_oXMLSqlProperties.getProperty( "select_customer_order_by_code" );
								// Existing order: its stored end date, in-job count and
								// description are read back instead of taken from the XML.
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1, sCustomerOrderCode );
								oResultSet = oPreparedStatement.executeQuery();
								// No row (e.g. the order was removed since the presence check)
								// leaves the order untouched.
								if( oResultSet.next() )
								{
									// The stored end date takes part in the earliest-end rule
									// exactly like a new order's end date.
									java.sql.Date oEndDate = oResultSet.getDate("end_date");
									int iOldStructuresInLot = oResultSet.getInt("num_structures_in_job");
									String sCoDescription = oResultSet.getString("description");
									
									if( ( oEndDate != null ) && ( ( oJobEndDate == null ) || ( oEndDate.before(oJobEndDate) ) ) )
									{
										oJobEndDate = oEndDate;
									}
									
									// isJobFound is only set on the job path, so for lots the XML
									// lot count is always added to the stored one, e.g. stored 2
									// plus lot 3 writes 5, and only while the stored count is
									// below num_structures.
									if( sJobType.equalsIgnoreCase("lot") )
									{
										if( iOldStructuresInLot < oResultSet.getInt("num_structures") )
										{
											// Reached only for lots, where this test is always
											// true; the addition runs unconditionally on that
											// path.
											if( !isJobFound ) 
											{
												iNumStructuresInLot += iOldStructuresInLot;
											}
											
											// update_num_structures_in_job2 writes the new in-job
											// count for the order code alone.
											sSqlQuery 				= m_oXMLSqlProperties.getProperty( "update_num_structures_in_job2" );
											oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setInt( 1, iNumStructuresInLot );
											oPreparedStatement.setString( 2, sCustomerOrderCode );
											oPreparedStatement.executeUpdate();
										}
									}
									else
									{
										// Job path: the total from the XML replaces the stored
										// total, the stored in-job count is kept, and the stored
										// description stays when desc is absent.
										sSqlQuery 				= m_oXMLSqlProperties.getProperty( "update_num_structures_and_description" );
										oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setInt( 1, iTotNumStructures );
										oPreparedStatement.setInt( 2, iOldStructuresInLot );
										oPreparedStatement.setString( 3, ( oCustomerOrderElement.getAttributeValue("desc") != null ) ? 
																			oCustomerOrderElement.getAttributeValue("desc") : 
																				sCoDescription );
										oPreparedStatement.setString( 4, sCustomerOrderCode );
										oPreparedStatement.executeUpdate();
									}
								}
							}
						}
					}

					// May be null. On the job path child barcodes are appended to it; on the lot
					// path it is replaced by the old lot barcode or a generated one when needed.
					String sJobBarcode = oRowElement.getAttributeValue("barcode");
					
					List oItemList				= (List)oRowElement.getChildren("item");
					Element oModelsElement		= (Element)oRowElement.getChild("models");
					Element oComponentsElement	= (Element)oRowElement.getChild("components");
					
					String sFpc = oRowElement.getAttributeValue("fpc");
					// The job fpc is used only when the job element has item children; otherwise
					// default is stored.
					sFpc = ( ( sFpc != null ) && ( !sFpc.equalsIgnoreCase("") ) && ( ( oItemList != null ) && ( oItemList.size() != 0 ) ) ) ? sFpc : "default";
					
					long lJobTime = 0;
					// time is in hours, e.g. 2.5 gives 9,000,000 ms; a missing or invalid value
					// gives 0.
					try{lJobTime = (long)(Double.valueOf(oRowElement.getAttributeValue("time")) * MILLIS4HOUR);} 
					catch(Exception ex){lJobTime = 0;}
					
					// Empty and absent start or end attributes both end up as null.
					String sStartDate = oRowElement.getAttributeValue("start");
					String sEndDate = oRowElement.getAttributeValue("end");
					Date oStartDate = null, oEndDate = null;
								
					// Unparsable text also ends as null through dateFormat.
					if( sStartDate != null )
						oStartDate = (sStartDate.equals("")) ? null : dateFormat(sStartDate);
					
					if( sEndDate != null )
						oEndDate = (sEndDate.equals("")) ? null : dateFormat(sEndDate);
		    		
		    		// Falls back to the earliest customer-order end date collected in the loop
		    		// above.
		    		if( oEndDate == null )
		    			oEndDate = oJobEndDate;
		    		
		    		// Existing job with serialised items: update_job rewrites fpc, description,
		    		// today's date, start, end, the preserved state, notes and time, keyed by the
		    		// code as parameter 9.
		    		if( isJobFound )
		    		{
						// Unlike insert_job, update_job does not touch the barcode or type; those
						// are handled by the later steps.
						sSqlQuery = m_oXMLSqlProperties.getProperty( "update_job" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					
						oPreparedStatement.setString( 1, sFpc );
						oPreparedStatement.setString( 2, oRowElement.getAttributeValue("desc") );
						oPreparedStatement.setDate( 3, new Date(new java.util.Date().getTime()) );
						
						if( oStartDate != null )
							oPreparedStatement.setDate( 4, oStartDate );
						else
							oPreparedStatement.setNull( 4, java.sql.Types.DATE );
						if( oEndDate != null )
							oPreparedStatement.setDate( 5, oEndDate );
						else
							oPreparedStatement.setNull( 5, java.sql.Types.DATE );
						
						// iJobState is the state read from the existing job, so updating never
						// resets it.
						oPreparedStatement.setInt( 6, iJobState );
						oPreparedStatement.setString( 7, oRowElement.getAttributeValue("notes") );
						oPreparedStatement.setLong( 8, lJobTime );
						
						oPreparedStatement.setString( 9, sJobId );
						
						oPreparedStatement.executeUpdate();
		    		}
		    		else
		    		{
		    			//stato di default
		    			if( iJobState == -1 ) iJobState = 1;
		    			
		    			// When the code belongs to a customer order that already has jobs, no job
		    			// row is created, but the later steps still use the code as job id.
		    			if( !isCOFound )
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_job" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							
							oPreparedStatement.setString( 1, sJobId );
							if( sJobType.equalsIgnoreCase("job") )
							{
								//per i job setto il codice
								oPreparedStatement.setString( 2, sJobId );
							}
							else
								//per i lotti setto a null il codice 
								oPreparedStatement.setNull( 2, java.sql.Types.VARCHAR );
							
							oPreparedStatement.setString( 3, sFpc );
							oPreparedStatement.setString( 4, ( oRowElement.getAttributeValue("desc") != null ) ? oRowElement.getAttributeValue("desc") : null );
							oPreparedStatement.setString( 5, sJobBarcode );
							oPreparedStatement.setDate( 6, new Date(new java.util.Date().getTime()) );
							
							if( oStartDate != null )
								oPreparedStatement.setDate( 7, oStartDate );
							else
								oPreparedStatement.setNull( 7, java.sql.Types.DATE );
								
							if( oEndDate != null )
								oPreparedStatement.setDate( 8, oEndDate );
							else
								oPreparedStatement.setNull( 8, java.sql.Types.DATE );
							
							//stato
							oPreparedStatement.setInt( 9, iJobState );
							oPreparedStatement.setString( 10, oRowElement.getAttributeValue("notes") );
							//setto la tipologia
							oPreparedStatement.setString( 11, sJobType );
							
							oPreparedStatement.execute();
						}
		    			// Closes the statement last used before the optional pieces update
		    			// prepares another.
		    			oPreparedStatement.close();
						
						// Both counts come from the last customer order processed; an order with
						// pieces but no machinings leaves the job without this update.
						if( ( iNumJobPieces != 0 ) && ( iNumJobMachinings != 0 ) )
						{
							sSqlQuery 				= m_oXMLSqlProperties.getProperty( "update_job_num_pieces" );
							oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setInt( 1, iNumJobPieces );
							oPreparedStatement.setInt( 2, iNumJobMachinings );
							
							oPreparedStatement.setString( 3, sJobId );
							oPreparedStatement.execute();
							
							oPreparedStatement.close();
						}

		    		}
		    		
		    		// Jobs rebuild their barcode links from the barcodes child; lots link one
		    		// barcode, kept, given or generated.
		    		if( sJobType.equalsIgnoreCase("job") )
		    		{
		    			// Skipped entirely when the code is an existing customer order with jobs.
		    			if( !isCOFound )
		    			{
			    			// Old links are removed first so the relation reflects only the
			    			// barcodes in this XML.
			    			sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_jobs_x_barcodes" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sJobId );
							oPreparedStatement.execute();
							//INSERISCO LA RELAZIONE TRA IL JOB E I SUOI BARCODE
							List oJobBarcodeList = oRowElement.getChild("barcodes").getChildren("barcode");
							if( oJobBarcodeList != null && !oJobBarcodeList.isEmpty() )
							{
								Iterator oBarcodeIter = oJobBarcodeList.iterator();
								while( oBarcodeIter.hasNext() )
								{
									Element oBarcode = (Element)oBarcodeIter.next();
									String sBarcode = oBarcode.getText();
									//aggiungo il barcode al barcode del job se non gia' presente
									if(!sJobBarcode.contains(sBarcode))
									{
										// contains is a substring test, so a barcode already
										// present inside a longer one is not appended, e.g. 12 is
										// skipped when 123 is listed.
										sJobBarcode += (sJobBarcode.equals("")) ? "" : ";";
										sJobBarcode += sBarcode;
									}
									
									// Each job barcode is registered with the job type as
									// description; a failure does not stop the link step.
									try
									{
										insertBarcode( sBarcode, sJobType, oConnection );
									}catch( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e); else e.printStackTrace();}
									
									// The link is inserted only when select_job_x_barcode finds
									// none, so a barcode repeated in the XML yields one row.
									sSqlQuery 				= m_oXMLSqlProperties.getProperty( "select_job_x_barcode" );
									oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, sJobId );
									oPreparedStatement.setString( 2, sBarcode );
									oResultSet = oPreparedStatement.executeQuery();
									
									if( !oResultSet.next() )
									{
							    		sSqlQuery 				= m_oXMLSqlProperties.getProperty( "insert_jobs_x_barcodes" );
										oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
										
										//job
										oPreparedStatement.setString( 1, sJobId );
										//barcode
										oPreparedStatement.setString( 2, sBarcode );
										
										oPreparedStatement.execute();
									}
								}
							}
		    			}
		    		}
		    		else
		    		{
		    			//barcode del lotto: quello gia' presente, quello passato o uno nuovo incrementale
		    			if( sLotBarcode != null )
		    				sJobBarcode = sLotBarcode;
		    			else if( sJobBarcode == null || sJobBarcode.equals( "" ) )
		    				sJobBarcode = getLotBarcode();
		    			
		    			// inserisco il barcode nella tabella barcodes
		    			try
		    			{
							// sJobBarcode now holds the deleted lot's barcode when there was one,
							// else the XML value, else a fresh getLotBarcode value; it is
							// registered with the lot type as description.
							insertBarcode( sJobBarcode, sJobType, oConnection );
		    			}catch( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e); else e.printStackTrace();}
		    			
						// esiste un job_x_barcode
		    			sSqlQuery 				= m_oXMLSqlProperties.getProperty( "select_job_x_barcode" );
						// The lot keeps a single barcode link, inserted only if it does not
						// already exist.
						oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sJobId );
						oPreparedStatement.setString( 2, sJobBarcode );
						oResultSet = oPreparedStatement.executeQuery();
						
						if( !oResultSet.next() )
						{
		    				sSqlQuery 				= m_oXMLSqlProperties.getProperty( "insert_jobs_x_barcodes" );
							oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sJobId );
							oPreparedStatement.setString( 2, sJobBarcode );
							
							oPreparedStatement.execute();
						}
		    		}
		    		
		    		//aggiorno il barcode del job
	    			sSqlQuery 				= m_oXMLSqlProperties.getProperty( "update_job_barcode" );
					// Stores the final barcode on the job row; for jobs this is the ';'-joined
					// list built above.
					oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sJobBarcode );
					oPreparedStatement.setString( 2, sJobId );
		
					oPreparedStatement.executeUpdate();
		    		
					// The same time elements are written for the job and, on the job path, also
					// for the customer order keyed by the job code.
					List oTimeList = oRowElement.getChildren("time");
		    		// inserisco il tempo per il job dato il codice
		    		if( insertTimes( oTimeList, oConnection, sJobId, "jobs_x_times" ) )
						if( m_oLogger != null )
							m_oLogger.LogDebug( "JOBS_X_TIMES correctly inserted" );
		    		
		    		//se si tratta di un job inserisco oltre ai tempi del job anche quelli del customer order
		    		if( sJobType.equalsIgnoreCase("job") )
		    			if( insertTimes( oTimeList, oConnection, sJobId, "customer_ordrers_x_times" ) )
		    				if( m_oLogger != null )
		    					m_oLogger.LogDebug( "CUSTOMER_ORDERS_X_TIMES correctly inserted" );
		    		
					// INSERISCO I MODELLI NON ANCORA PRESENTI
					if( oModelsElement != null )
					{
						//PER OGNI ELEMENTO MODELS
						List oModelList = oModelsElement.getChildren();
		    			// Only models whose code is not yet stored are inserted; existing models,
		    			// their images and times are left as they are.
		    			if( ( oModelList != null ) && ( oModelList.size() != 0 ) )
		    			{
			    			Iterator oModelListIterator = oModelList.iterator();
			    			Element oModelElement;
			    			while( oModelListIterator.hasNext() )
			    			{
		    					String sModelCode		= null;
			    				oModelElement 			= (Element)oModelListIterator.next();
			    				// The model code doubles as its database id, so the presence check
			    				// and the insert use the same value.
			    				sModelCode 				= oModelElement.getAttributeValue("code");
			    				// il codice equivale all'id del model
			    				if( !checkIfIsPresent( oConnection, "select_model_by_code", sModelCode ) )
			    				{
			    					// leggo l'immagine e la inserisco nel db (se non presente):
			    					long lImageID = 1;
			    					// Image id defaults to 1 without an image element; insertImage
			    					// also returns 1 when it finds or inserts nothing.
			    					Element oImageElement		= oModelElement.getChild("image");
									if( oImageElement != null )
									{
										lImageID = insertImage( oConnection, oImageElement );
									}
									
					    			// Reassigns the shared sFpc variable; the item loop recomputes
					    			// it before use, so this value does not leak into items.
					    			sFpc = oModelElement.getAttributeValue("fpc");
					    			sFpc = ( ( sFpc != null ) && ( !sFpc.equalsIgnoreCase("") ) ) ? sFpc : "default" ;
					    			
									// insert_model binds the model code twice, as parameters 1 and
									// 5; desc, use and notes default to empty strings.
									sSqlQuery 				= m_oXMLSqlProperties.getProperty( "insert_model" );
					    			oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
					    			oPreparedStatement.setString( 1, sModelCode );
					    			
					    			oPreparedStatement.setString( 2, sFpc );
					    			if( oModelElement.getAttributeValue("app") != null )
					    				oPreparedStatement.setString( 3, oModelElement.getAttributeValue("app") );
					    			else
					    				oPreparedStatement.setNull( 3, Types.VARCHAR );
									oPreparedStatement.setLong( 4, lImageID );
									
									oPreparedStatement.setString( 5, sModelCode );
					    			
									// Absent text attributes are stored as empty strings here,
									// while a missing app binds SQL NULL above.
									oPreparedStatement.setString( 6, 
											  			 ( oModelElement.getAttributeValue("desc") != null ) ? 
											   										oModelElement.getAttributeValue("desc") : 
											   										"" );
					    			
									oPreparedStatement.setString( 7, 
											  			 ( oModelElement.getAttributeValue("use") != null ) ? 
											   										oModelElement.getAttributeValue("use") : 
											   										"" );

									oPreparedStatement.setString( 8, 
									 		 	 ( oModelElement.getAttributeValue("notes") != null ) ? 
									    										oModelElement.getAttributeValue("notes") : 
									    										"" );

									oPreparedStatement.execute();
									
									//recupero la tipologia prova 
									String sStd = oModelElement.getAttributeValue("std");
				    				// With std present, select_item_types is scanned: a row
				    				// matches when its standard equals std ignoring case; EN13659
				    				// standards take that row's id, EN14351 standards only the row
				    				// whose aoc is 3. The last match wins.
				    				if( sStd != null )
				    				{
				    					long lItemTypeId = 0;
										
										// No parameters: the whole type table is read and filtered
										// in Java.
										sSqlQuery 				= m_oXMLSqlProperties.getProperty( "select_item_types" );
										oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
				    	    			
				    	    			oResultSet = oPreparedStatement.executeQuery();
				    					while( oResultSet.next() )
				    					{
				    						if( oResultSet.getString("standard").equalsIgnoreCase(sStd) )
				    						{
				    							if ( sStd.startsWith("EN13659") )
												{
													lItemTypeId = oResultSet.getLong("id");
												}
				    							else
				    								if ( sStd.startsWith("EN14351") && oResultSet.getString("aoc").equalsIgnoreCase("3") )
				    								{
				    									lItemTypeId = oResultSet.getLong("id");
			    									}
				    						}
				    					}
				    					
				    					// Zero means no type matched, and the model keeps whatever
				    					// type insert_model gave it.
				    					if( lItemTypeId != 0 )
				    					{
					    					sSqlQuery 				= m_oXMLSqlProperties.getProperty( "update_model_type" );
											oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
				
											oPreparedStatement.setLong( 1, lItemTypeId );
											oPreparedStatement.setString( 2, sModelCode );
					
											oPreparedStatement.executeUpdate();
				    					}
				    				}
									
				    				// oTimeList is reused for the model's own time children, after
				    				// the job times were written.
				    				oTimeList = oModelElement.getChildren("time");
				    				
				    				// inserisco il tempo per il model dato il codice
									if( insertTimes( oTimeList, oConnection, sModelCode, "models_x_times" ) )
										if( m_oLogger != null )
											m_oLogger.LogDebug( "MODELS_X_TIMES correctly inserted" );
			    				}
							}
						}
					}
					
					// INSERISCO I COMPONENTS
					if( oComponentsElement != null )
					{
						// Components of type fitting, in any case, are skipped; every other
						// component not yet stored is inserted through the generic insertRow.
						m_oLogger.LogDebug( "INSERT COMPONENTS...." );
						
						//PER OGNI ELEMENTO COMPONENT
						List oComponentList = oComponentsElement.getChildren();
		    			// An empty components element logs nothing beyond the start message.
		    			if( ( oComponentList != null ) && ( oComponentList.size() != 0 ) )
		    			{
			    			Iterator oComponentListIterator = oComponentList.iterator();
			    			Element oComponentElement;
			    			while( oComponentListIterator.hasNext() )
			    			{
		    					String sComponentCode		= null;
			    				oComponentElement 			= (Element)oComponentListIterator.next();
			    				
			    				// A missing type attribute makes getAttributeValue return null and
			    				// toLowerCase throw, which ends the import with ERROR.
			    				if( !oComponentElement.getAttributeValue("type").toLowerCase().equals("fitting") )
			    				{
				    				sComponentCode 		= oComponentElement.getAttributeValue("code");
				    				// il codice equivale all'id del componente
				    				if( !checkIfIsPresent( oConnection, "select_component_by_code", sComponentCode ) )
				    				{
				    					// leggo l'immagine e la inserisco nel db (se non presente):
										long lImageID 	= 1;
										// Same image rule as for models: 1 unless an image is
										// found or inserted.
										Element oImageElement		= (Element)oComponentElement.getChild("image");
										if( oImageElement != null )
										{
											lImageID = insertImage( oConnection, oImageElement );
										}
										
										//inserisco la categoria se essa non esiste gia
				    					String sCategoryCode = oComponentElement.getAttributeValue("category_id");
										// A missing category is created with only its id through
										// insertRow before the component row that refers to it.
										if( sCategoryCode != null && !checkIfIsPresent( oConnection, "select_category_by_code", sCategoryCode ) )
										{
											Element oCategoryElement = new Element("COMPONENTS_CATEGORIES");
											oCategoryElement.setAttribute("id", sCategoryCode );
									    	oUtil.insertRow( oCategoryElement, oCategoryElement.getName() );
										}
										
										// The element is rewritten into column form: image_id
										// added, code turned into id, and category_id removed and
										// set again only when present.
										oComponentElement.setAttribute("image_id", String.valueOf( lImageID ) );
										oComponentElement.removeAttribute("code");
										oComponentElement.removeAttribute("category_id");
										if( sCategoryCode != null )
											oComponentElement.setAttribute("category_id", sCategoryCode );
										oComponentElement.setAttribute("id", sComponentCode);

				    					// Series are looked up by name plus code joined, e.g.
				    					// serie X and serie_code 01 search X01; a new series row
				    					// is inserted with a null brand.
				    					String sSerie = oComponentElement.getAttributeValue("serie");
				    					String sSerieCode = oComponentElement.getAttributeValue("serie_code");
				    					sSerieCode = ( sSerieCode != null ) ? sSerieCode : "";
				    					
				    					// Stored as serie_id when the component has no serie
				    					// attribute.
				    					long lSerieId = -1;
				    					if( sSerie != null )
				    					{
											sSqlQuery  			  = m_oXMLSqlProperties.getProperty("select_serie_by_code");
											oPreparedStatement 	  = oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setString( 1, sSerie+sSerieCode );
											oResultSet			  = oPreparedStatement.executeQuery();
				
											if( oResultSet.next() )
											{
												lSerieId = oResultSet.getLong(1);
											}
											else
											{
												sSqlQuery  			  = m_oXMLSqlProperties.getProperty("insert_serie");
												// RETURN_GENERATED_KEYS lets the new series id be
												// read back without a second query.
												oPreparedStatement 	  = oConnection.prepareStatement( sSqlQuery, Statement.RETURN_GENERATED_KEYS );
						    	    			oPreparedStatement.setString( 1, sSerie );
						    	    			oPreparedStatement.setString( 2, sSerieCode );
						    	    			oPreparedStatement.setString( 3, null );
						    	    			
					    	    				oPreparedStatement.execute();
					    	    				
					    	    				ResultSet oKeySet = oPreparedStatement.getGeneratedKeys();
					    	    				
					    	    				// getInt reads the generated key as int before it is
					    	    				// widened to long.
					    	    				while( oKeySet.next() )
					    	    				{
					    	    					lSerieId = oKeySet.getInt(1);
					    	    				}
											}
				    					}
				    					
				    					// serie and serie_code are replaced by the numeric
				    					// serie_id so the element matches the column set insertRow
				    					// writes.
				    					oComponentElement.removeAttribute("serie");
				    					oComponentElement.removeAttribute("serie_code");
				    					oComponentElement.setAttribute("serie_id", String.valueOf(lSerieId));
				    					
				    					// The rewritten element is inserted as is, so every
				    					// remaining attribute becomes a column value.
				    					oUtil.insertRow( oComponentElement, "COMPONENTS" );
				    				}
			    				}
							}
		    				m_oLogger.LogDebug( "END INSERT COMPONENTS..." );
						}
					}

					
					//GESTIONE ITEMS (SE PRESENTI) --------------------------------------------------------
					m_oLogger.LogDebug( "INSERT ITEMS.... " );
					
					// 1-based position of the item element; used as the ITEM_n suffix, item
					// position and parent level id.
					int iItemCount = 1;
					
					//PER OGNI ELEMENTO ITEM
					if( ( oItemList != null ) && ( oItemList.size() != 0 ) )
					{
						Iterator oItemListIterator = oItemList.iterator();
						Element oItemElement;
						while( oItemListIterator.hasNext() )
						{
							try
							{
								// Any exception while handling one item aborts the whole import
								// with an ITEM_n element; rows of earlier items are not undone
								// here.
								oItemElement = (Element)oItemListIterator.next();
								
								// code and label together with barcode identify existing items in
								// the lookups below.
								String sItemCode = oItemElement.getAttributeValue("code");
								String sItemLabel = oItemElement.getAttributeValue("label");
								
								m_oLogger.LogDebug( "ITEM ==== " + sItemCode );
								m_oLogger.LogDebug( "POSITION ==== " + iItemCount );
								
								// A missing code makes the value null and this call throw,
								// reported through the catch; an empty code returns the explicit
								// item code is null error.
								if( sItemCode.equalsIgnoreCase("") )
								{
									oResultElement = new Element("ITEM_" + iItemCount);
									oResultElement.setAttribute("error", "item code is null!");
									return oResultElement;
								}
								
								// The barcode is the main key for matching stored items; it may be
								// absent, in which case queries bind NULL.
								String sItemBarcode = oItemElement.getAttributeValue("barcode");
								
								String sPosition = String.valueOf(iItemCount);
								
								// leggo l'immagine e la inserisco nel db (se non presente):
								long lImageID = 1;
								// Image id stays 1 when the item has no image element.
								Element oImageElement		= (Element)oItemElement.getChild("image");
								if( oImageElement != null )
								{
									lImageID = insertImage( oConnection, oImageElement );
								}
								
								String sBrandCode = oItemElement.getAttributeValue("brand");
								// A brand missing from the database is inserted by code before any
								// item or series refers to it.
								if( sBrandCode != null && !sBrandCode.equals("") )
								{
									if( !checkIfIsPresent( oConnection, "select_brand_by_code", sBrandCode ) )
									{
										sSqlQuery 				= m_oXMLSqlProperties.getProperty( "insert_brand" );
										oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
		    	    			
										oPreparedStatement.setString( 1, sBrandCode );
		    	    			
										oPreparedStatement.execute();
									}
								}
								
								String sSerie = oItemElement.getAttributeValue("serie");
								String sSerieCode = oItemElement.getAttributeValue("seriecode");
								sSerieCode = ( sSerieCode != null ) ? sSerieCode : "";
								
								long lSerieId = -1;
								// Like components, but series are created only for a non-empty
								// name, and a new series row carries the item's brand.
								if( sSerie != null && !sSerie.equals("") )
								{
			    					sSqlQuery  			  = m_oXMLSqlProperties.getProperty("select_serie_by_code");
			    					oPreparedStatement 	  = oConnection.prepareStatement( sSqlQuery );
			    					oPreparedStatement.setString( 1, sSerie+sSerieCode );
			    					oResultSet			  = oPreparedStatement.executeQuery();

			    					if( oResultSet.next() )
			    					{
			    						lSerieId = oResultSet.getLong(1);
			    					}
			    					else
			    					{
			    						sSqlQuery  			  = m_oXMLSqlProperties.getProperty("insert_serie");
			    						oPreparedStatement 	  = oConnection.prepareStatement( sSqlQuery, Statement.RETURN_GENERATED_KEYS );
			    	    				oPreparedStatement.setString( 1, sSerie );
		    	    					oPreparedStatement.setString( 2, sSerieCode );
		    	    					oPreparedStatement.setString( 3, sBrandCode );
			    	    			
			    	    				oPreparedStatement.execute();
			    	    				
			    	    				ResultSet oKeySet = oPreparedStatement.getGeneratedKeys();
			    	    				
			    	    				while( oKeySet.next() )
			    	    				{
			    	    					lSerieId = oKeySet.getInt(1);
			    	    				}
			    					}
								}
								
								// Recomputed for every item because the model branch below may
								// have replaced it for the previous item.
								sFpc = oRowElement.getAttributeValue("fpc");
								sFpc = ( ( sFpc != null ) && ( !sFpc.equalsIgnoreCase("") ) && ( ( oItemList != null ) && ( oItemList.size() != 0 ) ) ) ? sFpc : "";

								//se l'item ha un modello prende il fpc del modello
								String sModelCode = oItemElement.getAttributeValue("modelid");
								// The model's fpc_id wins when the model exists; an empty or null
								// result falls back to default just below.
								if( sModelCode != null )
								{
									sSqlQuery = m_oXMLSqlProperties.getProperty( "select_model_by_code" );
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, sModelCode );
									oResultSet				 = oPreparedStatement.executeQuery();
									if( oResultSet.next() )
										sFpc = oResultSet.getString("fpc_id");
								}
								if( sFpc == null || sFpc.equals("") )
									sFpc = "default";

								oTimeList = oItemElement.getChildren("time");
								
								List oMeasureList		= (List)oItemElement.getChildren("measure");
								
								int iItemQuantity 		= 0;
								// qty is required: a missing or non-numeric value throws and ends
								// the import with ITEM_n.
								iItemQuantity = Integer.parseInt( oItemElement.getAttributeValue("qty") );
								// customer_order_qty defaults to qty; e.g. qty 2 with
								// customer_order_qty 5 on a new lot inserts five items, the first
								// two linked to the lot.
								int iItemCOQuantity = iItemQuantity;
								// A malformed customer_order_qty is only logged, keeping qty as
								// the count.
								try 
								{
									if( oItemElement.getAttributeValue("customer_order_qty") != null && !oItemElement.getAttributeValue("customer_order_qty").equalsIgnoreCase("") )
										iItemCOQuantity = Integer.parseInt( oItemElement.getAttributeValue("customer_order_qty") );
								}
								catch( Exception e ) 
								{
									if( m_oLogger != null )
										m_oLogger.LogThrown( "Error: ", e );
									else
										e.printStackTrace();
								}
								
								// Id of the item currently handled; it keys times, measures,
								// treatments and BOM rows.
								long lItemKey = 0;
								
								int iDBQuantity = 0;

								// Quantity already stored for this barcode and label, 0 without a
								// row; it chooses between updating existing items and inserting
								// new ones.
								sSqlQuery 		= m_oXMLSqlProperties.getProperty("select_item_quantity_by_barcode_and_label");
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								
								oPreparedStatement.setString( 1, sItemBarcode );
								oPreparedStatement.setString( 2, sItemLabel );
								
								oResultSet = oPreparedStatement.executeQuery();
								if( oResultSet.next() )
								{
									iDBQuantity = oResultSet.getInt("quantity");
								}
								// Job path: stored items are updated, then the shortfall is
								// inserted. Lot path: stored items are reassigned, or all order
								// items are inserted when none exist.
								if( sJobType.equalsIgnoreCase("job") )
								{
									// Every stored item with this barcode and label is updated,
									// regardless of qty.
									if( iDBQuantity != 0 )
									{
										// cerco tutti gli item con quel barcode e quella label e li aggiorno
										sSqlQuery 		= m_oXMLSqlProperties.getProperty("select_item_by_barcode_and_label");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString( 1, sItemBarcode );
										oPreparedStatement.setString( 2, sItemLabel );
										oResultSet = oPreparedStatement.executeQuery();

										while( oResultSet.next() )
										{
											// Columns read from the stored row act as fallbacks
											// when the XML omits the matching value.
											lItemKey = oResultSet.getLong("id");
											
											//prendo i dati del database che mi servono per l'update sull'item
											String sOldBrand = oResultSet.getString("brand_id");
											long lOldSerie = oResultSet.getLong("serie_id");
											String sOldUse = oResultSet.getString("usedestination");
											String sItemJobId = oResultSet.getString("job_id");
											
											// update_item takes eleven parameters; the item id is
											// the last and selects the row.
											sSqlQuery 	= m_oXMLSqlProperties.getProperty( "update_item" );
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
											
											if( sModelCode != null )
												oPreparedStatement.setString( 1, sModelCode );
											else
												oPreparedStatement.setNull( 1, Types.VARCHAR );
											
											// A new series wins; otherwise the stored one is kept,
											// where getLong's 0 for SQL NULL means none.
											if( lSerieId != -1 )
												oPreparedStatement.setLong( 2, lSerieId );
											//non ho passato la serie ma sull'item è gia' presente
											else
											{
												// 0 is treated as no series and written back as NULL
												// rather than 0.
												if( lOldSerie != 0 )
													oPreparedStatement.setLong( 2, lOldSerie );
												else
													oPreparedStatement.setNull( 2, Types.BIGINT );
											}
											
											//BRAND :
											if( sBrandCode != null && !sBrandCode.equals("") )
											{
												oPreparedStatement.setString( 3, sBrandCode );
											}
											else
											{
												if( sOldBrand != null )
													oPreparedStatement.setString( 3, sOldBrand );
												else
													oPreparedStatement.setNull( 3, Types.VARCHAR );
											}
											
											oPreparedStatement.setString( 4, oItemElement.getAttributeValue("desc") );
											
											if( oItemElement.getAttributeValue("use") != null )
												oPreparedStatement.setString( 5, oItemElement.getAttributeValue("use") );
							    			else
							    			{
							    				if( sOldUse != null )
							    					oPreparedStatement.setString( 5, sOldUse );
							    				else
							    					oPreparedStatement.setNull( 5, Types.VARCHAR );
							    			}
											
											oPreparedStatement.setString( 6, oItemElement.getChildText("notes") );
											
											oPreparedStatement.setString( 7, sFpc );
											
											oPreparedStatement.setLong( 8, lImageID );
											
											// For a customer-order code with jobs the item keeps
											// its own job id; otherwise it moves to this job.
											if( isCOFound )
												oPreparedStatement.setString( 9, sItemJobId );
											else
												oPreparedStatement.setString( 9, sJobId );
											
											oPreparedStatement.setString( 10, sPosition );
											
											oPreparedStatement.setLong( 11, lItemKey );
											
											oPreparedStatement.executeUpdate();
											
											//insert item Type
											String sXmlStd = oItemElement.getAttributeValue("std");
											String sAoc = oItemElement.getAttributeValue("aoc");
											String sStd = null;
											// Whitespace is removed from std before matching, e.g.
											// EN 14351 becomes EN14351.
											if ( sXmlStd != null ) sStd = sXmlStd.replaceAll("\\s", "");
											
											//se lo standard dell'item è presente
											if ( sStd != null && sAoc != null )
											{
												//id della tipologia prova (identificata dallo std+aoc)
												long lItemTypeId = 0;
												
												// With both std and aoc the type is looked up
												// directly; if several rows match, the last one
												// wins.
												sSqlQuery 				= m_oXMLSqlProperties.getProperty( "select_item_type_by_std_aoc" );
												oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setString( 1, sStd );
												oPreparedStatement.setString( 2, sAoc );
												ResultSet oTypeResultSet = oPreparedStatement.executeQuery();
												
												//recupero l'id della tipologia 
												while( oTypeResultSet.next() )
												{
													lItemTypeId  = oTypeResultSet.getLong("id");
												}
												//se esiste la tipologia la associo all'item
												if ( lItemTypeId != 0 )
												{
													sSqlQuery 				= m_oXMLSqlProperties.getProperty( "update_item_type" );
													oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
														
													oPreparedStatement.setLong( 1, lItemTypeId );
													oPreparedStatement.setLong( 2, lItemKey );
													
													oPreparedStatement.executeUpdate();
												}
											}
											//TIPOLOGIA PROVA CONSIDERANDO LO STANDARD SOLAMENTE
											else if ( sStd != null )
											{
												// Only std given: the same EN13659 and EN14351 rule
												// as for models applies, except stored standards are
												// also stripped of whitespace before comparison.
												long lItemTypeId = 0;
												
												sSqlQuery 				= m_oXMLSqlProperties.getProperty( "select_item_types" );
												oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
												
												//recupero l'id della tipologia 
												ResultSet oTypeResultSet = oPreparedStatement.executeQuery();
												while( oTypeResultSet.next() )
												{
													String sITStandard = oTypeResultSet.getString("standard").replaceAll("\\s", "");
													if( sITStandard.equalsIgnoreCase(sStd) )
													{
														if ( sStd.startsWith("EN13659") )
														{
															lItemTypeId = oTypeResultSet.getLong("id");
														}
														else
															if ( sStd.startsWith("EN14351") && oTypeResultSet.getString("aoc").equalsIgnoreCase("3") )
															{
																lItemTypeId = oTypeResultSet.getLong("id");
															}
													}
												}
												//se esiste la tipologia la associo all'item
												if ( lItemTypeId != 0 )
												{
													sSqlQuery 				= m_oXMLSqlProperties.getProperty( "update_item_type" );
													oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
														
													oPreparedStatement.setLong( 1, lItemTypeId );
													oPreparedStatement.setLong( 2, lItemKey );
													
													oPreparedStatement.executeUpdate();
												}
											}
											
								    		// Times are keyed by the item id as text; insertTimes
								    		// reports success, which is only logged.
								    		if( insertTimes( oTimeList, oConnection, String.valueOf(lItemKey), "items_x_times" ) )
												if( m_oLogger != null )
													m_oLogger.LogDebug( "ITEMS_X_TIMES correctly inserted" );
											
											// se non sono stati passati tempi e l'item ha un modello aggiorno il tempo dell'item
											if( ( oTimeList == null || oTimeList.size() == 0 ) && sModelCode != null )
											{
												// Without time children and with a model,
												// update_item_time is run with the item id for both
												// parameters.
												sSqlQuery			= m_oXMLSqlProperties.getProperty( "update_item_time" );
									    		oPreparedStatement	= oConnection.prepareStatement( sSqlQuery );
									    		oPreparedStatement.setLong( 1, lItemKey );
									    		oPreparedStatement.setLong( 2, lItemKey );
									    		oPreparedStatement.executeUpdate();
											}
											
											// Measures are keyed by the item id; insertMeasures
											// binds it as a number when it parses.
											if( insertMeasures( oMeasureList, oConnection, String.valueOf(lItemKey), "items_x_measures" ) )
												if( m_oLogger != null )
													m_oLogger.LogDebug( "table ITEMS_X_MEASURES correctly updated" );
											
											//INSERT PROFESSIONAL TREATMENT
											List oProfTreatmentList		= (List)oItemElement.getChildren("prof_treatment");
											// Treatment link types are prefixed prof for this list
											// and fit for the next.
											insertTreatments( oProfTreatmentList, oConnection, String.valueOf(lItemKey), "prof" );
											
											//INSERT FITTING TREATMENT
											List oFitTreatmentList = oItemElement.getChildren("fit_treatment");
											insertTreatments( oFitTreatmentList, oConnection, String.valueOf(lItemKey), "fit" );
	    								}
									}
									else
									{
										try
										{
											// No stored items yet: the item barcode is registered
											// once before the insert loop.
											insertBarcode( sItemBarcode, "item", oConnection );
										}catch( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e); else e.printStackTrace();}
									}
									
									// inserisco gli items mancanti rispetto alla quantita' gia' presente sul db
									for( int i = iDBQuantity; i < iItemCOQuantity; i++ )
									{
										// The loop inserts only the shortfall, e.g. 3 stored and
										// customer_order_qty 5 insert two items; a stored count at
										// or above the target inserts none. The key is reset so a
										// missing returned id leaves 0.
										lItemKey = 0;
										
										m_oLogger.LogDebug( "INSERT NEW ITEM" );
										
										sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_item" );
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										
							    		oPreparedStatement.setString( 1, sItemCode );
							    		if( sModelCode != null )
											oPreparedStatement.setString( 2, sModelCode );
							    		else
											oPreparedStatement.setNull( 2, Types.VARCHAR );
							    		
							    		//customer_order_id: quello dell'item o in mancanza il codice del job
							    		String sCustOrderCode = oItemElement.getAttributeValue("customerordercode");
							    		// customerordercode falls back to the job code when absent
							    		// or empty.
							    		oPreparedStatement.setString( 3, ( ( sCustOrderCode != null ) && ( !sCustOrderCode.equalsIgnoreCase("") ) ) ? sCustOrderCode : sJobId );
							    		
							    		// With a customer-order code that has jobs, new items get
							    		// no job id.
							    		if( !isCOFound )
							    			// job_id
											oPreparedStatement.setString( 4, sJobId );
							    		else
											oPreparedStatement.setNull( 4, Types.VARCHAR );
							    		
							    		if( lSerieId != -1 )
											oPreparedStatement.setLong( 5, lSerieId );
							    		else
											oPreparedStatement.setNull( 5, Types.BIGINT );
							    		
										oPreparedStatement.setString( 6, (sBrandCode != null) ? sBrandCode : null );
							    		
							    		oPreparedStatement.setString( 7, oItemElement.getAttributeValue("barcode") );
							    		oPreparedStatement.setString( 8, oItemElement.getAttributeValue("label") );
							    		oPreparedStatement.setString( 9, oItemElement.getAttributeValue("desc") );
							    		
							    		oPreparedStatement.setInt( 10, 1 );
							    		
							    		if( oItemElement.getAttributeValue("use") != null )
											oPreparedStatement.setString( 11, oItemElement.getAttributeValue("use") );
							    		else
											oPreparedStatement.setNull( 11, Types.VARCHAR );
										
										oPreparedStatement.setString( 12, oItemElement.getChildText("notes") );
										
										oPreparedStatement.setString( 13, sFpc );
										
										// The item position is bound twice, as parameter 14 and as
										// parent level id 17.
										oPreparedStatement.setString( 14, String.valueOf(iItemCount) );
										
										oPreparedStatement.setLong( 15, lImageID );
										
										//JOB LABEL
										oPreparedStatement.setString( 16, oItemElement.getAttributeValue("label") );
										//PARENT LEVEL ID
										oPreparedStatement.setString( 17, String.valueOf(iItemCount) );
										
										// recupero l'id dell'item inserito
							    		oResultSet = oPreparedStatement.executeQuery();
							    		
							    		// insert_item runs through executeQuery so its first
							    		// result column returns the new item id; without a row the
							    		// key stays 0.
							    		if( oResultSet.next() )
							    		{
							    			lItemKey = oResultSet.getLong(1);
							    		}
							    	
							    		//insert item Type
										String sXmlStd = oItemElement.getAttributeValue("std");
										String sAoc = oItemElement.getAttributeValue("aoc");
										String sStd = null;
										if ( sXmlStd != null ) sStd = sXmlStd.replaceAll("\\s", "");
										
										if ( sStd != null && sAoc != null )
										{
											//id della tipologia prova (identificata dallo std+aoc)
											long lItemTypeId = 0;
											
											// Same direct std and aoc lookup as for updated items.
											sSqlQuery 				= m_oXMLSqlProperties.getProperty( "select_item_type_by_std_aoc" );
											oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setString( 1, sStd );
											oPreparedStatement.setString( 2, sAoc );
											oResultSet = oPreparedStatement.executeQuery();
											
											//recupero l'id della tipologia 
											while( oResultSet.next() )
											{
												lItemTypeId  = oResultSet.getLong("id");
											}
											//se esiste la tipologia la associo all'item
											if ( lItemTypeId != 0 )
											{
												// When a type matches, the item id is read again by
												// barcode and the type is set on the last id this
												// query returns.
												sSqlQuery 				= m_oXMLSqlProperties.getProperty( "select_item_by_barcode2" );
												oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
												
												oPreparedStatement.setString( 1, oItemElement.getAttributeValue("barcode") );
												
												oResultSet = oPreparedStatement.executeQuery();
												while( oResultSet.next() )
												{
													lItemKey = oResultSet.getLong("id");
												}
												
												sSqlQuery 				= m_oXMLSqlProperties.getProperty( "update_item_type" );
												oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
													
												oPreparedStatement.setLong( 1, lItemTypeId );
												oPreparedStatement.setLong( 2, lItemKey );
												
												oPreparedStatement.executeUpdate();
											}
										}
										
										// INSERISCO UN ITEM-BOM
										long lItemBomId = -1;
										// Each inserted item gets a top-level BOM row: level item,
										// no component, no parent, quantity 1, no machinings,
										// multibar 1.
										int iQuantity = 1;
										
										// insert item (top level of the billOfMaterial)
										sSqlQuery 				= m_oXMLSqlProperties.getProperty( "insert_bom" );
										// insert_bom returns the new row id, which becomes the
										// parent of the item's first-level sub_assembly elements.
										oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
										
										// flag di identificazione dell'item
										oPreparedStatement.setString( 1, "item" );
										// component id
										oPreparedStatement.setString( 2, null );
										// item id
										oPreparedStatement.setLong( 3, lItemKey );
										// parent id
										oPreparedStatement.setNull( 4, Types.BIGINT );
										// ASSEMBLY BARCODE
										oPreparedStatement.setString( 5, oItemElement.getAttributeValue("barcode") );
										// quantity
										oPreparedStatement.setInt( 6, iQuantity );
										// machinings
										oPreparedStatement.setInt( 7, 0 );
										// multibar
										oPreparedStatement.setInt( 8, 1 );
										
										// lItemBomId stays -1 when no row comes back, and
										// sub-assemblies are then attached under -1.
										ResultSet oReturnResultSet = oPreparedStatement.executeQuery();
		
										// recupero l'id dell'item-bom
										if( oReturnResultSet.next() )
											lItemBomId = oReturnResultSet.getLong(1);
										
										// Only direct sub_assembly children here; deeper levels
										// are handled recursively by parseSubAssemblyList.
										List oSubAssemblyList = oItemElement.getChildren("sub_assembly");
										
										// PARSO TUTTI I SUBASSEMBLY DI PRIMO LIVELLO LEGATI A ITEM_BOM
										if( ( oSubAssemblyList != null ) && ( oSubAssemblyList.size() != 0 ) )
										{
											m_oLogger.LogDebug( "INSERT SUBASSEMBLY ELEMENTS..." );
											// Errors in the tree are rethrown, ending the import
											// with ITEM_n.
											parseSubAssemblyList( oConnection, oSubAssemblyList, lItemBomId, iQuantity, lItemKey, sJobId );
										}
										
										// Times and measures follow the same rules as for updated
										// items.
										if( insertTimes( oTimeList, oConnection, String.valueOf(lItemKey), "items_x_times" ) )
											if( m_oLogger != null )
												m_oLogger.LogDebug( "ITEMS_X_TIMES correctly inserted" );
										
										// se non sono stati passati tempi e l'item ha un modello aggiorno il tempo dell'item
								    	if( ( oTimeList == null || oTimeList.size() == 0 ) && sModelCode != null )
								    	{
											sSqlQuery			= m_oXMLSqlProperties.getProperty( "update_item_time" );
								    		oPreparedStatement	= oConnection.prepareStatement( sSqlQuery );
								    		oPreparedStatement.setLong( 1, lItemKey );
								    		oPreparedStatement.setLong( 2, lItemKey );
								    		oPreparedStatement.executeUpdate();
								    	}
									
										// Measures for the whole item are stored in
										// items_x_measures; sub-assembly measures go to
										// bom_x_measures.
										if( insertMeasures( oMeasureList, oConnection, String.valueOf(lItemKey), "items_x_measures" ) )
											if( m_oLogger != null )
												m_oLogger.LogDebug( "table ITEMS_X_MEASURES correctly updated" );
										
										//INSERT PROFESSIONAL TREATMENT
										List oProfTreatmentList		= (List)oItemElement.getChildren("prof_treatment");
										// Treatments are attached to each new item individually.
										insertTreatments( oProfTreatmentList, oConnection, String.valueOf(lItemKey), "prof" );
										
										//INSERT FITTING TREATMENT
										List oFitTreatmentList = oItemElement.getChildren("fit_treatment");
										insertTreatments( oFitTreatmentList, oConnection, String.valueOf(lItemKey), "fit" );
									}
								}
								else if( iDBQuantity != 0 )
								{
									// associo al lotto fino a qty items gia' presenti con quel barcode e quella label
									int iCountItems = 0;
									// Lot path with stored items: up to qty of them are moved to
									// the lot, first from select_item_by_barcode3_and_label and,
									// if none were moved, from the broader barcode-and-label
									// query.
									String sOldJobId = null;
									
									// The first query is tried before the broader one; only its
									// result decides whether the fallback runs.
									sSqlQuery 		= m_oXMLSqlProperties.getProperty("select_item_by_barcode3_and_label");
									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									oPreparedStatement.setString( 1, sItemBarcode );
									oPreparedStatement.setString( 2, sItemLabel );
									oResultSet = oPreparedStatement.executeQuery();

									//PER OGNI ITEM CON QUEL BARCODE
									while( oResultSet.next() )
									{
										//id item
										lItemKey = oResultSet.getLong("id");
										
										// All rows are read but only the first qty are updated,
										// e.g. four rows and qty 2 update two.
										if( iCountItems < iItemQuantity )
										{
											sSqlQuery 	= m_oXMLSqlProperties.getProperty( "update_job_id_in_item" );
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
											
								    		// job id
											oPreparedStatement.setString( 1, sJobId );
											// label
											oPreparedStatement.setString( 2, oItemElement.getAttributeValue("label") );
											//item_position
											oPreparedStatement.setString( 3, String.valueOf(iItemCount) );
											// item id
											oPreparedStatement.setLong( 4, lItemKey );
								    		   
											oPreparedStatement.executeUpdate();
											
											iCountItems++;
										}
									}
										
									// Fallback only when the first query moved nothing.
									if( iCountItems == 0 )
									{
										// This query also returns job_id, used to remove the job
										// the items came from.
										sSqlQuery 		= m_oXMLSqlProperties.getProperty("select_item_by_barcode_and_label");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString( 1, sItemBarcode );
										oPreparedStatement.setString( 2, sItemLabel );
										oResultSet = oPreparedStatement.executeQuery();
										
										//PER OGNI ITEM CON QUEL BARCODE
										while( oResultSet.next() )
										{
											//id item
											lItemKey = oResultSet.getLong("id");
											//recupero l'id del job dell'item
											sOldJobId = oResultSet.getString("job_id");
											
											// Same cap as above: only the first qty rows are
											// reassigned.
											if( iCountItems < iItemQuantity )
											{
												sSqlQuery 	= m_oXMLSqlProperties.getProperty( "update_job_id_in_item" );
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									    		// job id
												oPreparedStatement.setString( 1, sJobId );
									    		// label
												oPreparedStatement.setString( 2, oItemElement.getAttributeValue("label") );
												//item_position
												oPreparedStatement.setString( 3, String.valueOf(iItemCount) );
												//itemkey
												oPreparedStatement.setLong( 4, lItemKey );
									    		   
												oPreparedStatement.executeUpdate();
												
												iCountItems++;
											}
										}
										
										// se gli items appartenevano a un altro job lo cancello
										if( sOldJobId != null && !sOldJobId.equals("") && !sOldJobId.equals( sJobId ) )
										{
											// After reassigning, the job id of the last row read
											// is deleted when it differs from this lot.
											sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_job_by_code" );
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setString( 1, sOldJobId );
											oPreparedStatement.execute();
										}
									}
								}
								else
								{
									try
									{
										// Lot path without stored items: the item barcode is
										// registered before all order items are inserted.
										insertBarcode( sItemBarcode, "item", oConnection );
									}catch( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e); else e.printStackTrace();}
									
									// inserisco tutti gli items del customer order, solo i primi qty associati al lotto
									for( int i = 0; i < iItemCOQuantity; i++ )
									{
										// All customer_order_qty items are inserted; the key is
										// reset so a missing returned id leaves 0.
										lItemKey = 0;
										
										sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_item" );
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										
							    		oPreparedStatement.setString( 1, sItemCode );
							    		if( sModelCode != null )
											oPreparedStatement.setString( 2, sModelCode );
							    		else
											oPreparedStatement.setNull( 2, Types.VARCHAR );
							    		
							    		//customer_order_id: quello dell'item o in mancanza il codice del job
							    		String sCustOrderCode = oItemElement.getAttributeValue("customerordercode");
							    		// customerordercode falls back to the lot code, as on the
							    		// job path.
							    		oPreparedStatement.setString( 3, ( ( sCustOrderCode != null ) && ( !sCustOrderCode.equalsIgnoreCase("") ) ) ? sCustOrderCode : sJobId );
							    		
							    		// i counts from 0, so items 0 to qty-1 get the lot as job
							    		// id and the rest get NULL.
							    		if( i < iItemQuantity )
							    			// job_id
											oPreparedStatement.setString( 4, sJobId );
							    		else
											oPreparedStatement.setNull( 4, Types.VARCHAR );
							    		
							    		if( lSerieId != -1 )
											oPreparedStatement.setLong( 5, lSerieId );
							    		else
											oPreparedStatement.setNull( 5, Types.BIGINT );
							    		
										oPreparedStatement.setString( 6, (sBrandCode != null) ? sBrandCode : null );
							    		
							    		oPreparedStatement.setString( 7, oItemElement.getAttributeValue("barcode") );
							    		oPreparedStatement.setString( 8, oItemElement.getAttributeValue("label") );
							    		oPreparedStatement.setString( 9, oItemElement.getAttributeValue("desc") );
							    		
							    		oPreparedStatement.setInt( 10, 1 );
							    		
							    		if( oItemElement.getAttributeValue("use") != null )
											oPreparedStatement.setString( 11, oItemElement.getAttributeValue("use") );
							    		else
											oPreparedStatement.setNull( 11, Types.VARCHAR );
										
										oPreparedStatement.setString( 12, oItemElement.getChildText("notes") );
										
										// sFpc is the job fpc or the model's, computed once for
										// this item.
										oPreparedStatement.setString( 13, sFpc );
										
										oPreparedStatement.setString( 14, String.valueOf(iItemCount) );
										
										oPreparedStatement.setLong( 15, lImageID );
										
										//JOB LABEL
										oPreparedStatement.setString( 16, oItemElement.getAttributeValue("label") );
										//PARENT LEVEL ID
										oPreparedStatement.setString( 17, String.valueOf(iItemCount) );
										
										// recupero l'id dell'item inserito
							    		oResultSet = oPreparedStatement.executeQuery();
							    		
							    		if( oResultSet.next() )
							    		{
							    			lItemKey = oResultSet.getLong(1);
							    		}
							    	
							    		//insert item Type
										String sXmlStd = oItemElement.getAttributeValue("std");
										String sAoc = oItemElement.getAttributeValue("aoc");
										String sStd = null;
										if ( sXmlStd != null ) sStd = sXmlStd.replaceAll("\\s", "");
										
										if ( sStd != null && sAoc != null )
										{
											//id della tipologia prova (identificata dallo std+aoc)
											long lItemTypeId = 0;
											
											// Direct std and aoc lookup, as on the job path.
											sSqlQuery 				= m_oXMLSqlProperties.getProperty( "select_item_type_by_std_aoc" );
											oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setString( 1, sStd );
											oPreparedStatement.setString( 2, sAoc );
											oResultSet = oPreparedStatement.executeQuery();
											
											//recupero l'id della tipologia 
											while( oResultSet.next() )
											{
												lItemTypeId  = oResultSet.getLong("id");
											}
											//se esiste la tipologia la associo all'item
											if ( lItemTypeId != 0 )
											{
												// As above, the type goes to the last id returned
												// for this barcode.
												sSqlQuery 				= m_oXMLSqlProperties.getProperty( "select_item_by_barcode2" );
												oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
												
												oPreparedStatement.setString( 1, oItemElement.getAttributeValue("barcode") );
												
												oResultSet = oPreparedStatement.executeQuery();
												while( oResultSet.next() )
												{
													lItemKey = oResultSet.getLong("id");
												}
												
												sSqlQuery 				= m_oXMLSqlProperties.getProperty( "update_item_type" );
												oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
													
												oPreparedStatement.setLong( 1, lItemTypeId );
												oPreparedStatement.setLong( 2, lItemKey );
												
												oPreparedStatement.executeUpdate();
											}
										}
										
										// INSERISCO UN ITEM-BOM
										long lItemBomId = -1;
										int iQuantity = 1;
										
										// insert item (top level of the billOfMaterial)
										sSqlQuery 				= m_oXMLSqlProperties.getProperty( "insert_bom" );
										// Each inserted item gets its own top-level BOM row,
										// including items not linked to the lot.
										oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
										
										// flag di identificazione dell'item
										oPreparedStatement.setString( 1, "item" );
										// component id
										oPreparedStatement.setString( 2, null );
										// item id
										oPreparedStatement.setLong( 3, lItemKey );
										// parent id
										oPreparedStatement.setNull( 4, Types.BIGINT );
										// ASSEMBLY BARCODE
										oPreparedStatement.setString( 5, oItemElement.getAttributeValue("barcode") );
										// quantity
										oPreparedStatement.setInt( 6, iQuantity );
										// machinings
										oPreparedStatement.setInt( 7, 0 );
										// multibar
										oPreparedStatement.setInt( 8, 1 );
										
										ResultSet oReturnResultSet = oPreparedStatement.executeQuery();
		
										// recupero l'id dell'item-bom
										if( oReturnResultSet.next() )
											lItemBomId = oReturnResultSet.getLong(1);
										
										// Sub-assemblies are inserted for every item, with the
										// same parent quantity 1.
										List oSubAssemblyList = oItemElement.getChildren("sub_assembly");
										
										// PARSO TUTTI I SUBASSEMBLY DI PRIMO LIVELLO LEGATI A ITEM_BOM
										if( ( oSubAssemblyList != null ) && ( oSubAssemblyList.size() != 0 ) )
											parseSubAssemblyList( oConnection, oSubAssemblyList, lItemBomId, iQuantity, lItemKey, sJobId );
										
										if( insertTimes( oTimeList, oConnection, String.valueOf(lItemKey), "items_x_times" ) )
											if( m_oLogger != null )
												m_oLogger.LogDebug( "ITEMS_X_TIMES correctly inserted" );
										
										// se non sono stati passati tempi e l'item ha un modello aggiorno il tempo dell'item
								    	if( ( oTimeList == null || oTimeList.size() == 0 ) && sModelCode != null )
								    	{
											sSqlQuery			= m_oXMLSqlProperties.getProperty( "update_item_time" );
								    		oPreparedStatement	= oConnection.prepareStatement( sSqlQuery );
								    		oPreparedStatement.setLong( 1, lItemKey );
								    		oPreparedStatement.setLong( 2, lItemKey );
								    		oPreparedStatement.executeUpdate();
								    	}
									
										if( insertMeasures( oMeasureList, oConnection, String.valueOf(lItemKey), "items_x_measures" ) )
											if( m_oLogger != null )
												m_oLogger.LogDebug( "table ITEMS_X_MEASURES correctly updated" );
										
										//INSERT PROFESSIONAL TREATMENT
										List oProfTreatmentList		= (List)oItemElement.getChildren("prof_treatment");
										insertTreatments( oProfTreatmentList, oConnection, String.valueOf(lItemKey), "prof" );
										
										//INSERT FITTING TREATMENT
										List oFitTreatmentList = oItemElement.getChildren("fit_treatment");
										insertTreatments( oFitTreatmentList, oConnection, String.valueOf(lItemKey), "fit" );
									}
								}
								
								// Incremented only after an item succeeds; a failing item returns
								// before this line.
								iItemCount++;
							}
							catch( Exception e )
							{
								// A null message is logged as Error: null; the element built below
								// substitutes a fixed text.
								if( m_oLogger != null )
									m_oLogger.LogError( "Error: " + e.getMessage() );
								else
									e.printStackTrace();
								
								// The element name carries the 1-based position of the failing
								// item.
								oResultElement = new Element("ITEM_" + iItemCount);
								if( e.getMessage() != null )
									oResultElement.setAttribute("error", e.getMessage() );
								else
									oResultElement.setAttribute("error", "NullPointerException");
								return oResultElement;
							}
						}
					}
					
					// UpdateJobEvents starts only when the job code differs from its barcode
					// string.
					if( !sJobId.equals( sJobBarcode ) )
					{
						// Started only after every item succeeded; any earlier error return skips
						// it and the report.
						UpdateJobEvents oUpdateJobEvents = new UpdateJobEvents( m_oDatabaseManager, m_oLogger );
						oUpdateJobEvents.setJobId( sJobId );
						oUpdateJobEvents.start();
					}
					
					// job_open reports are created for every successful import, for jobs and lots
					// alike.
					JobReports oJobReports = new JobReports( m_oDatabaseManager, m_oMailManager, m_oLogger, "job_open" );
					oJobReports.setJobId( sJobId );
					oJobReports.start();
					
					// se il lotto completa le strutture del customer order lancio il report del CO
					if( sJobType.equalsIgnoreCase("lot") )
					{
						// Uses the last customer order code from the order loop; the CO report
						// starts only when its stored num_structures equals num_structures_in_job.
						sSqlQuery = m_oXMLSqlProperties.getProperty( "select_customer_order_by_code" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sCustomerOrderCode );
						oResultSet = oPreparedStatement.executeQuery();
						if( oResultSet.next() )
						{
							// Both counts are read after the structure updates above, so they
							// include this lot.
							int iNumStructures = oResultSet.getInt("num_structures");
							int iNumStructuresInJob = oResultSet.getInt("num_structures_in_job");
							if( iNumStructures == iNumStructuresInJob )
							{
								CoReports oCoReports = new CoReports( m_oDatabaseManager, m_oMailManager, m_oLogger, "co_open" );
								oCoReports.setJobId( sCustomerOrderCode );
								oCoReports.start();
							}
						}
					}
				}
				else
				{
					// Reached only when code is null or empty.
					oResultElement = new Element("ERROR");
					oResultElement.setAttribute("error", "MISSING JOB CODE");
					return oResultElement;
				}
			}
			catch(Exception e)
			{
				// Any exception outside the item loop ends here; its message, or the text
				// NullPointerException when the message is null, becomes the error attribute
				// returned at the end.
				oResultElement = new Element("ERROR");
				if( e.getMessage() != null )
					oResultElement.setAttribute("error", e.getMessage() );
				else
					oResultElement.setAttribute("error", "NullPointerException");
					
				if( m_oLogger != null )
					m_oLogger.LogThrown("Error: ", e);
				else
					e.printStackTrace();
			}
			finally
			{
				// finally runs on every return inside the try, including the early error returns,
				// so the connection goes back to DatabaseManager in every case.
				try
				{
					// Only the statement currently held is closed here; a close failure is logged
					// and does not change the result.
					if( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				}catch(Exception e)
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					else
						e.printStackTrace();
				}
				try
				{
					// closeConnection is attempted even if closing the statement failed.
					m_oDatabaseManager.closeConnection( oConnection );
				}catch(Exception e)
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					else
						e.printStackTrace();
				}
			}
		}
		else
		{
			// No connection: nothing was read or written.
			oResultElement = new Element("ERROR");
			oResultElement.setAttribute("error", "No database connection available");
		}
		
		// null here means the import completed.
		return oResultElement;
	}
	
	/**
	 * Runs the query named by sQuery with sCode as its only parameter and reports whether any row
	 * comes back. Errors are logged and count as absent, so callers then attempt an insert.
	 */
	private boolean checkIfIsPresent( Connection oConnection, String sQuery, String sCode )
	{
		boolean isPresent = false;
		PreparedStatement oPreparedStatement = null;
		String sSqlQuery = null;
		ResultSet oResultSet = null;
		
		try 
		{
			// The key selects the SQL, so the same helper serves customers, destinations,
			// partners, models, components, categories, brands, times and treatments.
			sSqlQuery = m_oXMLSqlProperties.getProperty( sQuery );
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setString( 1, sCode );
			oResultSet = oPreparedStatement.executeQuery();
			// Only the first row matters; the result set is not closed explicitly, only the
			// statement.
			if( oResultSet.next() )
				isPresent = true;
		}
		catch(Exception e) 
		{
			// The query key is included so the log shows which lookup failed.
			if( m_oLogger != null )
				m_oLogger.LogThrown("Error during checkIfIsPresent "+ sQuery+ " ", e);
			else
				e.printStackTrace();
		}
		finally
		{
			if( oPreparedStatement != null )
			{
				try
				{
					oPreparedStatement.close();
					oPreparedStatement = null;
				}catch(Exception e)
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
				}
			}
		}
		return isPresent;
	}
	
	/**
	 * Uses the name attribute as both partner key and name; inserts it when select_partner_by_code
	 * finds none and returns the name, or null for an absent or empty name. An insert error is
	 * logged and the name is still returned.
	 */
	private String insertPartners( Connection oConnection, Element oPartnerElement )
	{
		String sPartnerCode = null;
		PreparedStatement oPreparedStatement = null;
		
		try 
		{
			// name doubles as the code; no separate code attribute is read.
			sPartnerCode = oPartnerElement.getAttributeValue("name");
			if( ( sPartnerCode != null ) && ( !sPartnerCode.equalsIgnoreCase("") ) )
			{
				// Existing partners are not updated; their stored details win over the XML.
				if( !checkIfIsPresent( oConnection, "select_partner_by_code", sPartnerCode ) )
				{
					String sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_partner" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sPartnerCode );
					// The name is bound twice, as key and as display name.
					oPreparedStatement.setString( 2, oPartnerElement.getAttributeValue("name") );
					oPreparedStatement.setString( 3, oPartnerElement.getAttributeValue("address") );
					
					oPreparedStatement.setString( 4, oPartnerElement.getAttributeValue("zip") );
					oPreparedStatement.setString( 5, oPartnerElement.getAttributeValue("city") );
					oPreparedStatement.setString( 6, oPartnerElement.getAttributeValue("country") );
					
					oPreparedStatement.setString( 7, oPartnerElement.getAttributeValue("phone") );
					oPreparedStatement.setString( 8, oPartnerElement.getAttributeValue("fax") );
					oPreparedStatement.setString( 9, oPartnerElement.getAttributeValue("email") );
					
					oPreparedStatement.setString( 10, oPartnerElement.getAttributeValue("vat") );
					oPreparedStatement.setString( 11, oPartnerElement.getAttributeValue("reference") );
					oPreparedStatement.setString( 12, oPartnerElement.getAttributeValue("notes") );
					
					oPreparedStatement.execute();
				}
			}
			else
				sPartnerCode = null;
		}
		catch(Exception e) 
		{
			// The code is still returned after a logged error, so the order row may refer to a
			// partner that was not inserted.
			if( m_oLogger != null )
				m_oLogger.LogThrown("Error during insertPartners ", e);
			else
				e.printStackTrace();
		}
		finally
		{
			if( oPreparedStatement != null )
			{
				try
				{
					oPreparedStatement.close();
					oPreparedStatement = null;
				}catch(Exception e)
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
				}
			}
		}
		return sPartnerCode;
	}
	
	/**
	 * Walks the sub_assembly tree depth first: each element is inserted under lParentId, then its
	 * own children are inserted under the returned id. An empty child list ends the recursion;
	 * errors are logged and rethrown.
	 */
	private void parseSubAssemblyList( Connection oConnection, List oParentSubAssemblyList, long lParentId, int iParentQuantity, long lItemKey, String sJobCode ) throws Exception
	{
		try
		{
			Iterator oParentSubAssemblyListIterator = oParentSubAssemblyList.iterator();
			Element oParentSubAssemblyElement = null;
			while( oParentSubAssemblyListIterator.hasNext() )
			{
				oParentSubAssemblyElement = (Element)oParentSubAssemblyListIterator.next();
				// The new BOM id becomes the parent id for this element's children.
				long lSubAssemlyId = insertSubAssemblyElement( oConnection, oParentSubAssemblyElement, lParentId, iParentQuantity, lItemKey, sJobCode );
				
				// The raw quantity attribute, not the multiplied value, is passed down, so a
				// child's stored quantity is its own times its direct parent's, e.g. 3 under 2
				// gives 6, regardless of grandparents.
				int iQuantity = Integer.parseInt( oParentSubAssemblyElement.getAttributeValue("quantity") );

				// getChildren returns an empty list when there are none, which ends this branch of
				// the recursion.
				List oSubAssemblyList = oParentSubAssemblyElement.getChildren("sub_assembly");
				
				// PARSO LA LISTA DEI SUB_ASSEMBLY DELL'ELEMENTO CORRENTE
	    		parseSubAssemblyList( oConnection, oSubAssemblyList, lSubAssemlyId, iQuantity, lItemKey, sJobCode );
			}
		}
		catch(Exception e) 
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
			
			// Rethrown so insertJOB reports the failing item.
			throw e;
		}
	}
	
	/**
	 * Inserts one BOM row for a sub_assembly and returns its id, or -1 when insert_bom returns no
	 * row. Quantity is multiplied by the parent quantity and machinings by that product, e.g.
	 * quantity 2, parent 3 and machinings 4 store 6 and 24.
	 */
	private long insertSubAssemblyElement( Connection oConnection, Element oSubAssemblyElement, long lParentId, int iParentQuantity, long lItemKey, String sJobCode ) throws Exception
	{
		long lSubAssemlyId = -1;
		
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet;
		
		try 
		{
			// quantity is required; a missing value throws NumberFormatException and aborts the
			// item.
			int iQuantity = Integer.parseInt( oSubAssemblyElement.getAttributeValue("quantity") );
			// The product can overflow int for very large nested quantities, wrapping silently.
			iQuantity *= iParentQuantity;
			
			int iMachinings = 0;
			
			// Absent or empty machinings stay 0.
			if( ( oSubAssemblyElement.getAttributeValue("machinings") != null ) && ( !oSubAssemblyElement.getAttributeValue("machinings").equalsIgnoreCase("") ) )
			{
				iMachinings = Integer.parseInt( oSubAssemblyElement.getAttributeValue("machinings") );
				// Scaled by the already multiplied quantity, not the raw attribute.
				iMachinings *= iQuantity;
			}
			
			// multibar defaults to 1 and is not scaled by quantity.
			int iMultiBar = 1;
			
			if( ( oSubAssemblyElement.getAttributeValue("multibar") != null ) && ( !oSubAssemblyElement.getAttributeValue("multibar").equalsIgnoreCase("") ) )
			{
				iMultiBar = Integer.parseInt( oSubAssemblyElement.getAttributeValue("multibar") );
			}
			
			// A sub-assembly without a component child binds a NULL component id.
			Element oComponentElement = (Element)oSubAssemblyElement.getChild("component");
			String sComponentCode = null;
			if( oComponentElement != null )				
				sComponentCode = oComponentElement.getAttributeValue("code");
			
			// level is required: its lowercase form is the BOM level flag and the barcode
			// description, and a missing level throws.
			String sLevelCode = oSubAssemblyElement.getAttributeValue("level");
			
			// Same insert_bom statement as the top-level item row, with this element's values.
			String sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_bom" );
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			
			// flag di identificazione del componente
			oPreparedStatement.setString( 1, sLevelCode.toLowerCase() );
			// component id
			if( sComponentCode != null )
				oPreparedStatement.setString( 2, sComponentCode );
			else
				oPreparedStatement.setNull( 2, Types.VARCHAR );
			// item id
			oPreparedStatement.setLong( 3, lItemKey );
			// parent id
			oPreparedStatement.setLong( 4, lParentId );
			// ASSEMBLY BARCODE
			oPreparedStatement.setString( 5, oSubAssemblyElement.getAttributeValue("barcode") );
			// quantity
			oPreparedStatement.setInt( 6, iQuantity );
			// machinings
			oPreparedStatement.setInt( 7, iMachinings );
			// multibar
			oPreparedStatement.setInt( 8, iMultiBar );
			
			// recupero l'id del sub-assembly (altrimenti resta il valore di default)
			oResultSet = oPreparedStatement.executeQuery();

			// insert_bom is run as a query so its first column returns the new id.
			if( oResultSet.next() )
				lSubAssemlyId = oResultSet.getLong(1);
			
			// insert barcode
			try
			{
				// The barcode is registered after the BOM row; insertBarcode skips empty values
				// and swallows its own errors.
				String sBarcode = oSubAssemblyElement.getAttributeValue("barcode");
				insertBarcode( sBarcode, sLevelCode, oConnection );
			}catch( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during insertSubAssemblyElement insert_barcode ", e); else e.printStackTrace();}
			
			// Measures are keyed by the new BOM row id and stored in bom_x_measures.
			List oMeasureList		= (List)oSubAssemblyElement.getChildren("measure");
			//insert measure con l'id del subassembly
			insertMeasures( oMeasureList, oConnection, String.valueOf(lSubAssemlyId), "bom_x_measures" );
		}
		catch(Exception e) 
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
			
			// Rethrown after logging; parseSubAssemblyList logs it again and rethrows.
			throw e;
		}
		finally
		{
			if( oPreparedStatement != null )
			{
				try
				{
					oPreparedStatement.close();
					oPreparedStatement = null;
				}catch(Exception e)
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
				}
			}
		}
		
		return lSubAssemlyId;
	}
	
	/**
	 * Returns an image id: a non-empty path is looked up by select_image_by_path and otherwise
	 * loaded from disk by setImage; without a path, non-empty element text is decoded as base64
	 * and inserted. Errors are logged and leave the fallback id.
	 */
	private long insertImage( Connection oConnection, Element oImageElement ) throws SQLException
	{
		// 1 is the fallback returned whenever nothing is found or inserted.
		long lImageId						= 1;
		PreparedStatement oPreparedStatement	= null;
		ResultSet oReturnResultSet			= null;
		
		try
		{
			// The path attribute is both the lookup key and, through setImage, the file read from
			// disk.
			String sPathId 	= oImageElement.getAttributeValue("path");
			// getValue returns the element's whole text content, including CDATA.
			String cdata		= oImageElement.getValue();
			
			boolean isPresent 	= false;
			
			// A path takes precedence: inline data is ignored when path is set.
			if( ( sPathId != null ) && ( !sPathId.equalsIgnoreCase("") ) )
			{
				oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_image_by_path") );
				oPreparedStatement.setString( 1, sPathId );
				oReturnResultSet	 = oPreparedStatement.executeQuery();
				
				//verifico se l'immagine è gia' presente
				if( oReturnResultSet.next() )
				{
					// Images are stored once per path; a repeated path reuses the existing id.
					lImageId = oReturnResultSet.getLong("id");
					isPresent = true;
				}

				//se non già presente la leggo dal percorso
				if( !isPresent )
					lImageId = setImage( sPathId );
			}
			else
			{
				// Inline data is used only when there is no usable path.
				if( !cdata.equalsIgnoreCase("") )
				{
					// insert_image returns the new id as a result column, read after executeQuery.
					oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("insert_image") );
					// sPathId is null or empty here, and that value is bound as the path.
					oPreparedStatement.setString( 1, sPathId );
					
		            // immagine in base64 nel contenuto dell'elemento
		            cdata = cdata.replaceAll("\\r", "" );
		            // CR, LF, spaces and tabs are stripped so line-wrapped base64 decodes as one
		            // string.
		            cdata = cdata.replaceAll("\\n", "" );
		            cdata = cdata.replaceAll(" ", "" );
		            cdata = cdata.replaceAll("\\t", "" );
		            
		            // Malformed base64 throws here, which is logged and leaves id 1.
		            byte[] decodedBytes = Base64Coder.decode( cdata );
		            
		            InputStream oInputStream = new ByteArrayInputStream( decodedBytes );
		            // The decoded bytes are streamed with their exact length.
		            oPreparedStatement.setBinaryStream( 2, oInputStream, decodedBytes.length );
		            
		            // Parameters 3 and 4 are always NULL for inline images.
		            oPreparedStatement.setNull( 3, Types.VARCHAR );
		            oPreparedStatement.setNull( 4, Types.VARCHAR );
		            
					oReturnResultSet = oPreparedStatement.executeQuery();
					if( oReturnResultSet.next() )
					{
						lImageId = oReturnResultSet.getLong("id");
					}
				}
			}
		}
		catch(Exception e) 
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}
		finally
		{
			// A close failure here is not caught and propagates to insertJOB as SQLException.
			if( oReturnResultSet != null )
				oReturnResultSet.close();
			
			if( oPreparedStatement != null )
				oPreparedStatement.close();
		}
		return lImageId;
	}
	
	/**
	 * Reads the file at sImageName and inserts its bytes with only the file name as path, using
	 * its own connection and a literal SQL statement instead of the properties. Returns the
	 * generated id, or 1 on any error or without a connection.
	 */
	private long setImage( String sImageName )
	{
		PreparedStatement oPreparedStatement = null;
		long lImageId = 1;
		
		Connection oConnection;
		// A second connection, independent of the one insertJOB holds, closed in the finally
		// block.
		if( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				// The full path is read from disk, but only getName is stored.
				File file  = new File( sImageName );
	            
				// RETURNING ID makes the insert yield the new id as a result row.
				String sSqlQuery = "INSERT INTO images (path, data) VALUES (?, ?) RETURNING ID";
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, file.getName() );
				// A missing file throws FileNotFoundException, logged in the catch, leaving id 1.
				oPreparedStatement.setBytes( 2, ImageToByte( file ) );
				
				ResultSet oResultSet = oPreparedStatement.executeQuery();
				if( oResultSet.next() )
				{
					// The first column of the returned row is the new image id.
					lImageId = oResultSet.getLong(1);
				}
				
				oPreparedStatement.close();
           }
           catch(Exception e)
           {
   			if( m_oLogger != null )
   				m_oLogger.LogThrown("Error in setImage ", e);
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
				}catch(Exception e)
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					else
						e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}catch(Exception e)
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					else
						e.printStackTrace();
				}
           }
		}
		return lImageId;
	}
	
    /**
     * Reads the whole file into memory in 1 KB chunks. A read error is logged and null is
     * returned; a missing file throws from the constructor before the try.
     */
    private byte[] ImageToByte( File file ) throws FileNotFoundException, IOException
    {
    	// Opened outside the try, so FileNotFoundException reaches the caller.
    	FileInputStream oFinputStream = new FileInputStream (file);
        ByteArrayOutputStream oOutputStream = new ByteArrayOutputStream();
        // Each read fills at most 1024 bytes; only the len bytes actually read are copied.
        byte[] buffer = new byte[1024];
        int len;

        byte[] bytes = null;

        try
        {
        	while( ( len = oFinputStream.read(buffer) ) != -1 )
            {
        		oOutputStream.write(buffer, 0, len);
            }
        	bytes = oOutputStream.toByteArray();
        }
        catch( IOException ex )
        {
        	if( m_oLogger != null )
            	m_oLogger.LogThrown("Error: ", ex);
            else
            	ex.printStackTrace();
        }
        finally
        {
        	try
        	{
        		if( oFinputStream != null ) oFinputStream.close();
        		oFinputStream = null;
        	}catch(Exception e)
        	{
        		if( m_oLogger != null )
                	m_oLogger.LogThrown("Error during oFinputStream.close ", e);
        		else
        			e.printStackTrace();
        	}
        	try
        	{
        		if( oOutputStream != null ) oOutputStream.close();
        		oOutputStream = null;
        	}catch(Exception e)
        	{
        		if( m_oLogger != null )
                	m_oLogger.LogThrown("Error during oOutputStream.close ", e);
            	else
            		e.printStackTrace();
        	}
        }
        // null only when a read error interrupted copying.
        return bytes;
    }
    
    /**
     * Parses yyyy-MM-dd first, then dd/MM/yyyy, returning null for null, empty or text neither
     * pattern accepts. SimpleDateFormat is lenient by default, so out-of-range day or month values
     * roll over instead of failing.
     */
    private java.sql.Date dateFormat( String sDate )
    {
    	java.sql.Date oSqlDate = null;
    	
		if( ( sDate != null ) && ( !sDate.equals("") ) )
		{
			try 
			{
				// A new formatter per call, since SimpleDateFormat instances keep mutable state.
				SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				oSqlDate = new java.sql.Date( oDateFormat.parse(sDate).getTime() ) ;
			} 
			catch (ParseException ex) 
			{
				// Tried only when the ISO pattern fails.
				SimpleDateFormat oDateFormat = new SimpleDateFormat("dd/MM/yyyy");
				try 
				{
					oSqlDate = new java.sql.Date( oDateFormat.parse(sDate).getTime() ) ;
				} 
				catch (ParseException ex1) 
				{
					// Failing both patterns logs only the second error and returns null.
					if( m_oLogger != null )
						m_oLogger.LogError( "Error: " + ex1.getMessage() );
				}
			}
		}
    	return oSqlDate;
    }
    
    /**
     * For each time element, registers the time code when missing, then writes a row through
     * insert_<sTable>; an SQLException switches to update_<sTable>. Values are hours in ms.
     * Returns false only when an error escapes, e.g. a failing update; false is not logged.
     */
    private boolean insertTimes( List oTimeList, Connection oConnection, String sCode, String sTable )
    {
    	boolean isResultOk = true;
    	String sSqlQuery = "";
    	PreparedStatement oPreparedStatement = null;
    	
		try
		{
			// inserisco i tempi associati al codice nella tabella indicata
			if( ( oTimeList != null ) && ( oTimeList.size() != 0 ) )
			{
				// An empty or null list writes nothing and returns true.
				Iterator oTimeListIterator = oTimeList.iterator();
    			Element oTimeElement;
    			
				while( oTimeListIterator.hasNext() )
				{
					String sTimeCode		= null;
    				oTimeElement 			= (Element)oTimeListIterator.next();  
    				// code is required; a null code makes toLowerCase throw and the method return
    				// false.
    				sTimeCode 				= oTimeElement.getAttributeValue("code");
    				
    				// The lookup uses the code as given, while the insert and links use its
    				// lowercase form.
    				if( !checkIfIsPresent( oConnection, "select_time_by_code", sTimeCode ) )
    				{
    					sSqlQuery 				= m_oXMLSqlProperties.getProperty( "insert_time" );
						oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
						// Time codes are stored lowercase, so codes differing in case map to one
						// row.
						oPreparedStatement.setString( 1, sTimeCode.toLowerCase() );
						oPreparedStatement.execute();
    				}
					
					long lTimeValue = 0;
					// An invalid value is logged and stored as 0 ms.
					try{ lTimeValue = (long)(MILLIS4HOUR * (Double.valueOf(oTimeElement.getAttributeValue("value")))); }
					catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e); else e.printStackTrace();	}
					
					try
					{
			    		// The table name selects the SQL keys, e.g. jobs_x_times uses
			    		// insert_jobs_x_times and update_jobs_x_times.
			    		sSqlQuery 				= m_oXMLSqlProperties.getProperty( "insert_"+sTable );
						oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sCode );
						oPreparedStatement.setString( 2, sTimeCode.toLowerCase() );
						oPreparedStatement.setLong( 3, lTimeValue );
						oPreparedStatement.execute();
					}catch( SQLException e )
					{
						// eseguo update
						sSqlQuery 				= m_oXMLSqlProperties.getProperty( "update_"+sTable );
						// The update binds the value first, then the code and time code, unlike
						// the insert.
						oPreparedStatement 		= oConnection.prepareStatement( sSqlQuery );
				    	oPreparedStatement.setLong( 1, lTimeValue );
				    	oPreparedStatement.setString( 2, sCode );
				    	oPreparedStatement.setString( 3, sTimeCode.toLowerCase() );
								    	
				    	oPreparedStatement.executeUpdate();
					}
				}
			}
		}
		catch( Exception e )
		{
			// Ends processing of the remaining time elements.
			isResultOk = false;
		}
		finally
		{
			if( oPreparedStatement != null )
			{
				try
				{
					oPreparedStatement.close();
					oPreparedStatement = null;
				}catch(Exception e)
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
				}
			}
		}
		return isResultOk;
    }
    
    /**
     * Writes each measure with a non-zero value into the table named by sTable. sCode is bound as
     * a long when it parses to a non-zero number and as text otherwise. An SQLException on insert
     * switches to update_<sTable>.
     */
    private boolean insertMeasures( List oMeasureList, Connection oConnection, String sCode, String sTable )
    {
    	boolean isResultOk = true;
    	String sSqlQuery = "";
    	PreparedStatement oPreparedStatement = null;
    	
    	try
    	{
			// An empty or null list writes nothing and returns true.
			if( ( oMeasureList != null ) && ( oMeasureList.size() != 0 ) )
			{
				Iterator oMeasureListIterator = oMeasureList.iterator();
				Element oMeasureElement;
				while( oMeasureListIterator.hasNext() )
				{
					String sMeasureCode 	= null;
					oMeasureElement = (Element)oMeasureListIterator.next();
					// code is required later; a null code throws at toLowerCase and ends the
					// method with false.
					sMeasureCode 				= oMeasureElement.getAttributeValue("code");
				
					double dMeasureValue	= 0;
					try 
					{
						// Absent or empty values leave 0.
						if( (oMeasureElement.getAttributeValue("value") != null) && ( !oMeasureElement.getAttributeValue("value").equalsIgnoreCase("") ) )
							dMeasureValue = Double.parseDouble( oMeasureElement.getAttributeValue("value") );
					} 
					catch (Exception e) 
					{
						if( m_oLogger != null )
						   	m_oLogger.LogThrown("Error: ", e);
						else
							e.printStackTrace();	
					}
					
					// Parsed once per measure, even though sCode does not change within the loop.
					long lBomId = 0;
					
					try
					{
						// A non-numeric code is logged at every measure before falling back to
						// text binding.
						lBomId = Long.parseLong( sCode );
					}catch( Exception e )
					{
						if( m_oLogger != null )
						   	m_oLogger.LogThrown("Error: ", e);
						else
							e.printStackTrace();
					}
				
					// Zero values, whether given, missing or unparsable, are skipped.
					if(  dMeasureValue != 0 )
					{
						try
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_"+sTable );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							
							// Numeric ids bind as long; any other code binds as text.
							if( lBomId != 0 )
								oPreparedStatement.setLong( 1, lBomId );
							else
								oPreparedStatement.setString( 1, sCode );
			    			oPreparedStatement.setString( 2, sMeasureCode.toLowerCase() );
			    			oPreparedStatement.setDouble( 3, dMeasureValue );
			    			// measure_unit may be absent and binds NULL.
			    			oPreparedStatement.setString( 4, oMeasureElement.getAttributeValue("measure_unit") );
							oPreparedStatement.execute();
						}catch( SQLException e )
						{
							//se l'inserimento fallisce aggiorno il valore della misura
							sSqlQuery = m_oXMLSqlProperties.getProperty("update_"+sTable);
			            	// The update changes only the value; the unit is left as stored.
			            	oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			            	oPreparedStatement.setDouble( 1, dMeasureValue );
			            	
			            	if( lBomId != 0 )
								oPreparedStatement.setLong( 2, lBomId );
							else
								oPreparedStatement.setString( 2, sCode );
			            	oPreparedStatement.setString( 3, sMeasureCode.toLowerCase() );
							oPreparedStatement.executeUpdate();
						}
					}
				}
			}
    	}
    	catch( Exception e )
		{
    		if( m_oLogger != null )
			   	m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
    		
			isResultOk = false;
		}
		finally
		{
			if( oPreparedStatement != null )
			{
				try
				{
					oPreparedStatement.close();
					oPreparedStatement = null;
				}catch(Exception e)
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
				}
			}
		}
    	return isResultOk;
    }
    
    /**
     * Reads the code, color_desc and type child texts of each treatment; unknown codes are
     * created, then the item is linked with type sType_type, e.g. prof and inner give prof_inner.
     * Link errors are swallowed so one failure does not stop the rest.
     */
    private boolean insertTreatments( List oTreatmentList, Connection oConnection, String sItemId, String sType )
    {
    	boolean isResultOk = true;
    	String sSqlQuery = "";
    	PreparedStatement oPreparedStatement = null;
    	
    	try
    	{
			if( ( oTreatmentList != null ) && ( !oTreatmentList.isEmpty() ) )
			{
				Iterator oTreatmentListIterator = oTreatmentList.iterator();
				Element oTreatmentElement;
				while( oTreatmentListIterator.hasNext() )
				{
					oTreatmentElement = (Element)oTreatmentListIterator.next();
					// Values come from child elements, not attributes, unlike times and measures.
					String sTreatmentCode 	= oTreatmentElement.getChildText("code");
					String sTreatmentDesc 	= oTreatmentElement.getChildText("color_desc");
					
					// Presence is checked before the empty test, so a null code still runs the
					// lookup with NULL.
					boolean isTreatmentPresent = checkIfIsPresent( oConnection, "select_treatment_by_code", sTreatmentCode );
					
					// Treatments without a code are ignored.
					if( ( sTreatmentCode != null ) && ( !sTreatmentCode.equals("") ) )
					{
						if( !isTreatmentPresent )
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_treatment" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sTreatmentCode );
							oPreparedStatement.setString( 2, (sTreatmentDesc != null) ? sTreatmentDesc : "" );
							
							oPreparedStatement.execute();
						}
							
						try
						{
							// The item id is bound as text, as received.
							sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_item_x_treatment" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sItemId );
							oPreparedStatement.setString( 2, sTreatmentCode );
							// A missing type child yields prof_null or fit_null, because string
							// concatenation renders null as text.
							oPreparedStatement.setString( 3, sType + "_" + oTreatmentElement.getChildText("type") );
							oPreparedStatement.execute();
						}catch(Exception e){}
						
					}
				}
			}
    	}
    	catch( Exception e )
		{
    		if( m_oLogger != null )
			   	m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
    		
			isResultOk = false;
		}
		finally
		{
			if( oPreparedStatement != null )
			{
				try
				{
					oPreparedStatement.close();
					oPreparedStatement = null;
				}catch(Exception e)
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
				}
			}
		}
    	return isResultOk;
    }
    
    /**
     * Genera il barcode del lotto: "1" + ultima cifra dell'anno + progressivo
     * di 4 cifre (valore piu' alto a db + 1) + "000000".
     */
    private String getLotBarcode()
    {
    	// Opens its own connection for the max lookup and returns the empty string when none is
    	// available.
    	PreparedStatement oPreparedStatement	= null;
    	String barcode = "";
    	Connection oConnection;
		if( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				// select_max_lot_barcode returns the highest stored lot barcode as its first
				// column.
				oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_max_lot_barcode") );
				ResultSet oResultSet = oPreparedStatement.executeQuery();
				
				if( oResultSet.next() )
				{
					barcode = oResultSet.getString(1);
					// Only a 12-character value is incremented; its characters at indexes 2 to 5
					// form the counter. Any other shape, no row or an error restarts at 0001.
					if( (barcode != null) && (!barcode.equalsIgnoreCase("")) && (barcode.length() == 12) )
					{
						// e.g. a counter part 0041 parses to 41 and becomes 42.
						barcode = barcode.substring(2, 6);
						// 9999 plus 1 gives 10000, five digits, which the padding below leaves
						// unchanged.
						barcode = new Integer( new Integer( barcode ).intValue() + 1 ).toString();
					}
					else
						barcode = "0001";
				}
				else
					barcode = "0001";
				
			}
			catch(Exception e)
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown("Error: ", e);
				else
					e.printStackTrace();
				
				// Errors fall back to the first counter value.
				barcode = "0001";
			}
			finally
			{
				if( oPreparedStatement != null )
				{
					try
					{
						oPreparedStatement.close();
						oPreparedStatement = null;
					}catch(Exception e)
					{
						if( m_oLogger != null )
							m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					}
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}catch(Exception e)
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					else
						e.printStackTrace();
				}
			}
			
			// The year digit comes from the current system date.
			GregorianCalendar cal = new GregorianCalendar();
			int year = cal. get( Calendar.YEAR );
			// substring(3,4) keeps the last digit of a four-digit year.
			String anno = new Integer(year).toString().substring(3,4);
			
			// Left-pads the counter to four digits, e.g. 42 becomes 0042.
			int n = 4-barcode.length();
			for( int i = 0; i < n; i++ )
				barcode = "0"+barcode;	
			
			// Result is 1, the year digit, the four-digit counter and six zeros: twelve characters
			// for counters up to four digits.
			barcode = "1"+anno+barcode+"000000";
			
			if( m_oLogger != null )
				m_oLogger.LogDebug( "------ LOT BARCODE = " + barcode );
		}
    	// Empty when no connection could be obtained.
    	return barcode;
    }
    
    /**
     * Inserts the barcode with a description such as job, lot, item or a BOM level. Empty barcodes
     * are skipped and any failure, e.g. a null barcode, is swallowed silently.
     */
    private void insertBarcode( String sBarcode, String sDescription, Connection oConnection ) throws SQLException, Exception
    {
    	PreparedStatement oPreparedStatement = null;
    	
		try
		{	//possono essere presenti barcodes vuoti, da non inserire
			// Empty barcodes may occur in the XML and are not stored.
			if( !sBarcode.equals("") )
			{
				oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("insert_barcode") );
				oPreparedStatement.setString( 1, sBarcode );
				oPreparedStatement.setString( 2, sDescription );
				oPreparedStatement.execute();
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if( oPreparedStatement != null )
			{
				try
				{
					oPreparedStatement.close();
					oPreparedStatement = null;
				}catch(Exception e)
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
				}
			}
		}
    	
    }
	
}
