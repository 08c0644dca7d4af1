/*
 * Replaces the contents of database tables with the rows supplied in a JDOM request document, then
 * writes an OK or KO response file. Each child of the root names a table, and each of that child's
 * children is a row. The table is cleared through XMLUtilities.deleteTable, then the rows are
 * inserted one by one with insertRow, whose string result is OK on success. Errors are gathered
 * under an ERRORS element, and XMLUtilities.makeResponse writes the response to the output folder
 * given to the constructor.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.TimerHandler;
import com.torbevex.nos2.util.Logger;

import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * WriteRequest
 * 
 * 
 * If is WriteRequest:	delete from / insert into ( SQL )
 *						XML response file;
 */
public class WriteRequest {

	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private String m_sOutFolderName;
	private TimerHandler m_oTimerHandler;
	private XMLQueryProperties m_oXMLSqlProperties;
	
	//---------------------------------------------------------------------------------------------

	public WriteRequest(
			Logger oLogger,
			TimerHandler oTimerHandler,
			String sOutFolderName,
			DatabaseManager oDatabaseManager,
			XMLQueryProperties oXMLSqlProperties ) {
		
		m_oLogger = new Logger( "WriteRequest", oLogger );
		m_oTimerHandler = oTimerHandler;
		m_sOutFolderName = sOutFolderName;
		m_oDatabaseManager = oDatabaseManager;
		m_oXMLSqlProperties	= oXMLSqlProperties;
		
	}// WriteRequest() ends

	//---------------------------------------------------------------------------------------------
	
	/**
	 * handleWriteRequest
	 * @param oDocument ;
	 * @param filename ;
	 * @return boolean ;
	 * 
	 */
	@SuppressWarnings("unchecked")
	public boolean handleWriteRequest( Document oDocument, String filename ){
		
		// isSuccess reflects only whether the response was written; isError is shared by all
		// tables and decides between the OK and KO documents.
		boolean isSuccess = true;
		boolean isError = false;
		
		XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
		
		try
		{		
			Element oRootElement = oDocument.getRootElement();
			// response XML file creation                    	
			Element oOutputRootElement = new Element( "NOS2_WRITE_RESPONSE" );
			Element oResultElement = new Element( "RESULT" );
			oResultElement.setText( "OK" );
			oOutputRootElement.addContent( oResultElement );

			// Both response roots are built up front, and only one of them is wrapped in the final
			// Document.
			Element oRootErrorElement = new Element( "NOS2_WRITE_RESPONSE" );
			Element oResultErrorElement = new Element( "RESULT" );
			oResultErrorElement.setText( "KO" );
			Element oErrorsElement = new Element( "ERRORS" );
    	
			// tutte le tabelle da inserire nel db
			List< Element > oTableList = oRootElement.getChildren();
			if( ( oTableList != null ) &&
					( oTableList.size() != 0 ) )
			{
				Iterator< Element > oTableListIterator = oTableList.iterator();
				while ( oTableListIterator.hasNext() )
				{
					Element oTableElement = oTableListIterator.next();
					String sTableName = oTableElement.getName();
					List< Element > oTableRowList = oTableElement.getChildren();
					if( ( oTableRowList != null ) &&
							( oTableRowList.size() != 0 ) )
					{
						// cancellare dal db tutti i dati presenti in quella tabella
						if( oUtil.deleteTable( sTableName, null, null, null ) )
						{
							// The table is cleared before any insert, so a failing row leaves it
							// holding only the rows inserted before it. For example, with rows r1,
							// r2 and r3 where r2 fails, the table ends with r1 alone and r3 is
							// never tried.
							Iterator< Element > oTableRowListIterator = oTableRowList.iterator();
							int iCount = 0;
							while ( oTableRowListIterator.hasNext() )
							{
								// inserisco tutte le righe nella tabella
								Element oRowElement = oTableRowListIterator.next();
								String sRowName = oRowElement.getName();
								
								String sID = "";
				    			try
				    			{
									// JDOM returns null for a missing id attribute, so this call
									// throws; the exception is logged, sID stays empty, and the
									// error log then names the row element instead of an id.
									sID = oRowElement.getAttribute( "id" ).getValue();
				    			}catch ( Exception e ){
				    				if( m_oLogger != null )
				    					m_oLogger.LogThrown( "Error: ", e );
				    				else
				    					e.printStackTrace();
				    			}// try ends
				    			
					    		String sInsertResult = oUtil.insertRow( oRowElement, sTableName );
					    		
					    		// Any text other than OK, compared case-insensitively, is treated
					    		// as the error message for that row.
					    		if( sInsertResult.equalsIgnoreCase( "OK" ) )
					    			iCount ++;
					    		else
					    		{
					    			Element oTableErrorElement = new Element( sTableName );
					    			// A clone is added because the original row still has a
					    			// parent, and JDOM refuses to attach an element that already
					    			// has one; each failing row gets its own wrapper named after
					    			// its table.
					    			Element oRowErrorElement = (Element) oRowElement.clone();
					    			oRowErrorElement.setAttribute( "error", sInsertResult );
					    			oTableErrorElement.addContent( oRowErrorElement );
					    			oErrorsElement.addContent( oTableErrorElement );
					    			isError = true;
					    			
									if( !sID.equalsIgnoreCase( "" ) )
									{
										if( m_oLogger != null )
											m_oLogger.LogError( "Table " + sTableName +
													": error in inserting row whit id = " + sID + "" );
									} else
									{
										if( m_oLogger != null )
											m_oLogger.LogError( "Table " + sTableName + ": error in inserting row " + sRowName );
									}// if( !sID.equalsIgnoreCase( "" ) ) ends	
									
					    			// Stops inserting into this table only; the outer loop goes on
					    			// to the next table.
					    			break;
					    		}// if( sInsertResult.equalsIgnoreCase( "OK" ) ) ends
							}// while inner ends
							
							// Timers are reset after any SCHEDULED_REPORTS update, even one that
							// stopped on a failed row.
							if( sTableName.equalsIgnoreCase( "SCHEDULED_REPORTS" ) )
								m_oTimerHandler.resetTimers();
								
					    	// isError is not reset for each table, so after the first failure no
					    	// later table logs a success line.
					    	if( !isError )
								if( m_oLogger != null )
									m_oLogger.LogInfo( "Table " + sTableName + " correctly updated whit " + iCount +
										" rows insertions" );
						} else {
							
							// A failed delete ends the whole request: tables after this one are
							// neither cleared nor filled.
							Element oTableErrorElement = new Element( sTableName );
							oTableErrorElement.setText( "Error in deleting data from table " + sTableName );
			    			oErrorsElement.addContent( oTableErrorElement );
			    			isError = true;
			    			
							if( m_oLogger != null )
								m_oLogger.LogError( "Error in deleting data from table " + sTableName );
							
							break;
						}// if( oUtil.deleteTable( sTableName, null, null, null ) ) ends
					} else {
						// A table element with no rows is reported as an error, but its existing
						// data is left untouched and later tables are still processed.
						if( m_oLogger != null )
							m_oLogger.LogError( "No element to insert table " + sTableName );
						
		    			Element oTableErrorElement = new Element( sTableName );
		    			oTableErrorElement.setText( "No element to insert table " + sTableName );
		    			oErrorsElement.addContent( oTableErrorElement );
		    			isError = true;
					}// if( ( oTableRowList != null ) ends
				}// while outside ends
			}// if( oTableList != null ) ends
			
			Document oResponseDocument = new Document();
			// A request root with no children yields the OK response.
			if( !isError )
				oResponseDocument = new Document( oOutputRootElement );
			else
			{
				oRootErrorElement.addContent( oResultErrorElement );
				oRootErrorElement.addContent( oErrorsElement );
				oResponseDocument = new Document( oRootErrorElement );
			}// if( !isError ) ends
			
			isSuccess = oUtil.makeResponse( oResponseDocument,
					filename, m_sOutFolderName );
			
		}catch ( Exception e ) {
			// An exception here means no response file is written, and false is returned to the
			// caller.
			isSuccess = false;
			if( m_oLogger != null )
				(m_oLogger).LogThrown( "Error in handleWriteRequest", e );
			else
				e.printStackTrace();
		}// try	ends	
		
		return isSuccess;
		
	}// handleWriteRequest() ends

	//---------------------------------------------------------------------------------------------

}// class WriteRequest ends
