package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Routes one incoming JDOM document to the handler for its table tag and writes an OK or KO
 * response file under the same file name into the output folder.
 */
public class XMLDocumentHandler
{	
	private Logger m_oLogger;
	private String m_sOutFolderName;
	private DatabaseManager m_oDatabaseManager;	
	private XMLQueryProperties m_oXMLSqlProperties;
	private MailManager m_oMailManager;

	public XMLDocumentHandler( Logger oLogger, String sOutFolderName, DatabaseManager oDatabaseManager, XMLQueryProperties oXMLSqlProperties, MailManager oMailManager )
	{	
		m_oLogger = new Logger( "XMLDocumentHandler", oLogger );
		m_sOutFolderName = sOutFolderName;
		m_oDatabaseManager = oDatabaseManager;	
		m_oXMLSqlProperties = oXMLSqlProperties;
		m_oMailManager = oMailManager;
	}
	

	/**
	 * 
	 * Sulla base del nome della tabella viene chiamato il giusto handler e vengono aggiornati i giusti flag
	 * In uscita viene costruito il file di output
	 * 
	 * 
	 * @param oDocument
	 * @param sFilename
	 * @param oNOS2Configuration
	 * @return
	 */
	public boolean importDocument(Document oDocument, String sFilename, NOS2Configuration oNOS2Configuration)
	{
		boolean isResult = true;
		try
		{
			// recupero la tabella di dati
			Element oRootElement = oDocument.getRootElement();
			String sTag = oRootElement.getName();

			// recupero il nome della tabella dal tag
			int iIdx = oRootElement.getName().toLowerCase().indexOf("_list");
			// The index is taken from the lowercased name but cut from the original. Both have the
			// same length, so "ITT_LIST" or "itt_list" become "ITT", and a plain "bom" becomes
			// "BOM".
			sTag = (iIdx != -1) ? sTag.substring(0,iIdx) : sTag;
			sTag = sTag.toUpperCase();


			// definisco la risposta xml da inviare in uscita
			String sProtocolName = oNOS2Configuration.getJobImportProtocolName();
			Element oOutputRootElement = new Element( "NOS2_" + sTag + "_RESPONSE" );
			// "fpwdriver" as the protocol, or a "driver" attribute on the root, replaces the
			// NOS2_<TAG>_RESPONSE root with FPW_RESPONSE.
			if( sProtocolName.equalsIgnoreCase("fpwdriver") || oRootElement.getAttribute("driver") != null )
				oOutputRootElement = new Element( "FPW_RESPONSE" );
			
			Element oResultElement = new Element("RESULT");
			oResultElement.setText("OK");
			oOutputRootElement.addContent(oResultElement);

			// predispongo la risposta xml da inviare in uscita
			boolean isError = false;
			Element oRootErrorElement = new Element( "NOS2_" + sTag + "_RESPONSE" );
			if( sProtocolName.equalsIgnoreCase("fpwdriver") || oRootElement.getAttribute("driver") != null )
				oRootErrorElement = new Element( "FPW_RESPONSE" );
			
			Element oResultErrorElement = new Element("RESULT");
			oResultErrorElement.setText("KO");
			Element oErrorElement = new Element("ERRORS");	


			// in base all'handler invocato, viene recuperata la lista di job da importare
			List oRowList = new ArrayList();
			// A root without "_list" is itself the only row. A list root takes its rows from
			// children named by the lowercased tag, so "ITT_LIST" reads its "itt" children.
			if( oRootElement.getName().toLowerCase().indexOf("_list") == -1 )
				oRowList.add( oRootElement );
			else
				oRowList = oRootElement.getChildren( sTag.toLowerCase() );


			
			
			
			// vengono aggiunte nella tabella le righe ricevute
			if( oRowList != null && oRowList.size() != 0 )
			{
				Iterator oRowListIterator = oRowList.iterator(); 
				int iCount = 0;
				while( oRowListIterator.hasNext() )
				{
					Element oRowElement = (Element)oRowListIterator.next();						
					Element oTableErrorElement = null;

					// in base al tag ricevuto vengono richiamati gli handler specifici per inserire le righe all'interno delle tabelle
					if( sTag.equalsIgnoreCase("bom") )
					{
						oTableErrorElement = new JOBHandler( m_oLogger, m_oDatabaseManager, m_oXMLSqlProperties, m_oMailManager ).insertJOB( oRowElement);
					}
					else
					if( sTag.equalsIgnoreCase("itt") )
					{
						oTableErrorElement = new ITTHandler( m_oLogger, m_oDatabaseManager, m_oXMLSqlProperties ).insertITT( oRowElement );
					}
					else
					if( sTag.equalsIgnoreCase("job") )
					{
						oTableErrorElement = new JOBCEHandler( m_oLogger, m_oDatabaseManager, m_oXMLSqlProperties ).insertJOB( oRowElement, oDocument );
					}
					else
					if( sTag.equalsIgnoreCase("fpc") )
					{
						oTableErrorElement = new FPCHandler( m_oLogger, m_oDatabaseManager, m_oXMLSqlProperties ).insertFPC( oRowElement, sTag );
					}
					
					// l'handler ha attraversato un errore, aggiungo alla risposta un riferimento sull'errore
					if( oTableErrorElement != null )
					{
						oErrorElement.addContent( oTableErrorElement );
						isError = true;
						
						if( m_oLogger != null )
							m_oLogger.LogError(" Error in inserting " + sTag + " document");

						// Stops at the first failing row. Rows before it have already been passed
						// to the handler; later rows are never attempted.
						break;
					}
					else
						iCount++;		
				}
			}
			else
			{
				if( m_oLogger != null )
					m_oLogger.LogError( "No element to insert in " + sTag + " table" );	
				
				// With no rows, the error entry is an element named after the tag, for example
				// <ITT>.
				Element table_error = new Element( sTag );
				table_error.setText( "No element to insert in " + sTag + " table" );
				
				oErrorElement.addContent( table_error );
				isError = true;
			}

			// costruisco la risposta da inviare in uscita
			Document oOutputDocument = new Document();
			if( !isError )
				oOutputDocument = new Document( oOutputRootElement );
			else
			{
				oRootErrorElement.addContent( oResultErrorElement );
				oRootErrorElement.addContent( oErrorElement );
				oOutputDocument = new Document( oRootErrorElement );
			}

			// costruisco il file di output
			XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
			isResult = oUtil.makeResponse( oOutputDocument, sFilename, m_sOutFolderName );
		}
		catch (Exception e)
		{
			// Any exception means no response file is written and the caller gets false.
			isResult = false;
			if( m_oLogger != null )
				m_oLogger.LogThrown( "ERROR in importCEDocument ", e );
			else
				e.printStackTrace();
		}

		return isResult;
	}	
}
