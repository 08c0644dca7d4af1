/*
 * Processes one parsed XML report request on its own daemon thread and writes a response document
 * through XMLUtilities.makeResponse into a folder chosen from the request. run calls
 * handleReportRequest every 250 ms until it reports completion. handleReportRequest reads the root
 * attributes and the REPORT child, then either calls one of the private report builders or runs
 * SQL stored in the database under the report name. Each builder borrows its own connection from
 * the DatabaseManager and takes its SQL text by key from XMLQueryProperties. The scheduling
 * helpers walk a phase graph backwards from a job's end date, counting only working hours and
 * working calendar days.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.java.FpcXPhase;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;

// Worker thread that processes a single report request document.
//=================================================================
/**
 * Report Request class
 * 
 */
public class ReportRequest extends Thread
{
	/**
	 * Child logger that the constructor creates under this class's simple name and parents to the
	 * caller's logger. Most methods still test it for null and fall back to printStackTrace, so a
	 * change to how it is built keeps those paths consistent.
	 */
	private Logger m_oLogger;
	/**
	 * Report folder used instead of the dot-matrix folder when the request root has type="web" in
	 * any letter case.
	 */
	private String m_sOutFolderName = null;
	/**
	 * Source of every connection in this class. Each method borrows its own connection with
	 * getConnection and hands it back through closeConnection in a finally block, so nested calls
	 * can hold several connections at once.
	 */
	private DatabaseManager m_oDatabaseManager = null;
	/**
	 * Named SQL texts looked up by key with getProperty, for example report_query,
	 * get_standard_working_time or check_calendar_day; nearly every database step in this class
	 * starts with one of these lookups.
	 */
	private XMLQueryProperties m_oXMLSqlProperties = null;
	/**
	 * Shared date-time pattern for every text timestamp this class parses or writes (phase START,
	 * END, MAX_START, MAX_END, event times). The kk field counts hours from 1 to 24, so a midnight
	 * instant is formatted with hour 24. SimpleDateFormat keeps parse state, and this instance is
	 * used only from this thread's own methods.
	 */
	private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
	/**
	 * Unit sizes used only by getFormattedTime: 86,400,000 ms is 24 × 3,600,000 ms, and 3,600,000
	 * ms is 60 × 60,000 ms.
	 */
	private long MILLIS4DAY = 86400000L;
	private long MILLIS4HOUR = 3600000L;
	private long MILLIS4MINUTE = 60000L;
	private long MILLIS4SECOND = 1000L;

	/**
	 * Simple class name, given to the thread and to the child logger so their log lines share one
	 * label.
	 */
	private String m_sThreadName;
	/**
	 * Loop flag for run; shutdown clears it, and the loop exits after its current pass and the 250
	 * ms sleep.
	 */
	private boolean m_isAlive = true;
	/**
	 * True while run is inside its loop; shutdown polls it to learn when the loop has ended.
	 */
	private boolean m_isRunning = false;
	/**
	 * Parsed request. handleReportRequest reads its root attributes (type, lang, pdf, html, xls,
	 * printer, context, module, use, num_pdf) and its REPORT child.
	 */
	private Document m_oDocument = null;
	/**
	 * File name handed to makeResponse together with the chosen report folder.
	 */
	private String m_sFilename = null;
	/**
	 * Default report folder, and the parent folder of the final per-job PDF folders created by
	 * renaming the tmp folder.
	 */
	private String m_sDotMatrixFolder = null;
	/**
	 * Folder from the configuration, used as the report folder when a models_times request asks
	 * for the alternate root element.
	 */
	private String m_sWebOutFolder = null;
	/**
	 * Configuration singleton; it also supplies the month count that sets the default date range
	 * of the time statistics.
	 */
	private NOS2Configuration m_oNOS2Configuration;

	/**
	 * Configures the thread and stores the request with its collaborators. Nothing is read from
	 * the document until run calls handleReportRequest, so a malformed request only shows up on
	 * the worker thread.
	 */
	public ReportRequest(Logger oLogger, String sOutFolderName
	                   , DatabaseManager oDatabaseManager, XMLQueryProperties oXMLSqlProperties
	                   , Document oDocument, String sFilename, String sDotMatrixFolder)
	{
		super();

		m_sThreadName = ReportRequest.class.getSimpleName();
		super.setName(m_sThreadName);
		super.setPriority(Thread.NORM_PRIORITY);
		// A daemon thread does not keep the JVM running, so an exit can end a request while it is
		// being handled.
		super.setDaemon(true);

		// The child logger is assigned here before any other step, so the null checks elsewhere
		// only matter if this assignment changes.
		m_oLogger = new Logger(m_sThreadName, oLogger);
		m_sOutFolderName = sOutFolderName;

		m_oDatabaseManager = oDatabaseManager;
		m_oXMLSqlProperties = oXMLSqlProperties;
		
		m_oDocument = oDocument;
		m_sFilename = sFilename;

		m_sDotMatrixFolder = sDotMatrixFolder;
		
		// Read once per request; the web output folder is copied now, while the month count is
		// read each time a statistics builder needs it.
		m_oNOS2Configuration = NOS2Configuration.getInstance();
		m_sWebOutFolder = m_oNOS2Configuration.getWebOutFolder(); 

	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		// Main loop. Each pass handles the request once. When handleReportRequest returns false
		// (for example when no connection could be borrowed or makeResponse failed) the request is
		// tried again 250 ms later. The first true result ends the thread through shutdown.
		if (m_oLogger != null) {
			m_oLogger.LogInfo("Starting " + this.getName() + "...");
		}
		
		// Both flags are set before the loop, so a shutdown that another thread calls while the
		// first pass runs sees m_isRunning true and waits.
		m_isAlive = true;
		m_isRunning = true;
		while (m_isAlive)
		{
			// The return value is true once a response was written, or once an error response was
			// attempted, and false when no connection was available or makeResponse returned
			// false.
			boolean isDone = handleReportRequest();
			if (isDone) {
				// Called on this same thread, shutdown clears m_isAlive but then waits out its
				// 1250 ms bound, because m_isRunning is only cleared after the loop has ended.
				shutdown();
			}
			// The pause between passes limits retries to about four per second when the database
			// cannot be reached; an InterruptedException is logged and the loop goes on.
			try { sleep(250); } catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error: ", e);
				} else {
					e.printStackTrace();
				}
			}
		}
		try {
			// Cleared only after the loop, which lets a shutdown waiting on another thread return
			// before its time bound.
			m_isRunning = false;
		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error: ", e);
			} else {
				e.printStackTrace();
			}
		} finally {
			// The "is off" message is logged in finally, so it appears even if clearing the flag
			// threw.
			if (m_oLogger != null) {
				m_oLogger.LogInfo(this.getName() + " is off");
			}
		}
	}
	
	/**
	 * Stops the loop and waits at most about 1250 ms for run to leave it, polling every 250 ms.
	 * Example: called at t=0 while run is busy, it checks at 0, 250, …, 1250 ms and returns at the
	 * first check where m_isRunning is false or 1250 ms have passed. Any Throwable, including an
	 * interrupt during sleep, is logged.
	 */
	public void shutdown()
	{
		try {
			if (m_oLogger != null) {
				m_oLogger.LogInfo("Shutting down " + this.getName() + "...");
			}
			// Cleared first, so the run loop stops at its next condition check while this method
			// waits.
			m_isAlive = false;
			// Start of the wait; the bound is measured from this instant.
			long lDisableTime = System.currentTimeMillis();
			while (m_isRunning)
			{
				long lCurrentTime  = System.currentTimeMillis();
				// Returns at once if the wall clock went back past the start, so a clock change
				// cannot make the wait last longer than the bound.
				if (lDisableTime  > lCurrentTime || lCurrentTime - lDisableTime >= 1250) {
					return;
				}
				sleep(250);
			}
		}
		catch(Throwable eExit)
		{
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error: ", eExit);
			} else {
				eExit.printStackTrace();
			}
		}
	}

	/**
	 * Builds and writes the response for the request. It returns makeResponse's result once a
	 * document was written, true when an exception escapes the main block or for report_made_all,
	 * and false when no connection could be borrowed. Every error path fills the error element,
	 * sets isError, and still writes a response, so the caller does not retry a request that
	 * failed on bad data.
	 */
	private boolean handleReportRequest() {
		if (m_oLogger != null) m_oLogger.LogInfo("Handling report request....");
		// isError decides whether the error document or the OK document is written. isSuccess
		// becomes the return value; makeResponse's result replaces it once a document has been
		// written.
		boolean isSuccess = false;
		boolean isError   = false;
		String sSqlQuery 						= "";
	  	PreparedStatement oPreparedStatement 	= null;
	  	ResultSet oResultSet 					= null;
		Connection oConnection 		= null;
		// Per-call helper built with the same database manager, SQL texts and logger; RsToDocument
		// turns result sets into REPORT elements and makeResponse writes the final document.
		XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
        // This connection is held for the whole dispatch and returned in the finally at the end.
        // The builders borrow more connections meanwhile, so one request can keep several open.
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
		  	try {
		  		// The request root; its attributes drive folder, format, language, printer and
		  		// context choices.
		  		Element oRootElement = m_oDocument.getRootElement();
		  		// Root of the OK response. RESULT is set to OK at the start, so a branch that adds
		  		// no REPORT still produces a valid OK document.
		  		Element oOutputRootElement = new Element( "NOS2_REPORT" );
		  		Element oResultElement = new Element( "RESULT" );
		  		oResultElement.setText( "OK" );
		  		oOutputRootElement.addContent( oResultElement );
		  		// Separate root for the error response; it gets a RESULT element only at the end,
		  		// when isError is set, and that RESULT holds the last message any branch wrote.
		  		Element oRootErrorElement = new Element( "NOS2_REPORT" );
		  		Element oResultErrorElement = new Element( "RESULT" );
		  		
		  		// Root of the alternate models_times response. It is chosen instead of the OK root
		  		// only when isForNeurax becomes true.
		  		Element oRootNeuraxElement = new Element( "result_tempi_modelli" );
		  		
		  		// Set only in the models_times branch; it also moves the output into the web
		  		// output folder.
		  		boolean isForNeurax = false;
		  		
				String sType = null;
				// Attribute read in its own try so that a failure here leaves sType null and the
				// request continues with the dot-matrix folder.
				try {
					sType = oRootElement.getAttributeValue( "type" );
				} catch ( Exception e ) {
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
					else                     e.printStackTrace();
				}
		  		
		  		// Default folder for printed or non-web output. Only type="web" (any case) selects
		  		// m_sOutFolderName; the tmp folder and the alternate output may replace it later.
		  		String sReportDir = m_sDotMatrixFolder;
				if( sType != null && sType.equalsIgnoreCase( "web" ) ) { 
					sReportDir = m_sOutFolderName;
				}
				// Both values are declared outside the inner try because the tmp-folder rename
				// after the response is written needs them.
				String sReportType = null;
				File oJobDir = null;

		  		// Kept outside the inner try: sPdf decides print versus create for stored-query
		  		// reports, sParam1 names the final PDF folder, and sReportFormat selects the txt
		  		// wrapping.
		  		String sPdf = null;
		  		String sParam1 = "";
		  		String sReportFormat = "";
			  	// Output format by priority: a non-empty pdf attribute gives "pdf", otherwise a
			  	// non-empty html gives "html", otherwise a non-empty xls gives "xls", otherwise
			  	// "pdf" with sPdf forced to "create". Example: html="1" and no pdf gives "html"
			  	// with sPdf null, so the print branch is skipped.
			  	try {
					String sLang = oRootElement.getAttributeValue( "lang" );
					// A missing or empty lang becomes "it"; the value is copied into the lang
					// attribute of the response root.
					if ( sLang == null || sLang.equalsIgnoreCase( "" ) ) sLang = "it";
					sPdf = oRootElement.getAttributeValue( "pdf" );
					if ( sPdf != null && !sPdf.equalsIgnoreCase( "" ) ) {
						sReportFormat = "pdf";
					} else {
						String sHtml = oRootElement.getAttributeValue( "html" );
						if ( sHtml != null && !sHtml.equals( "" ) ) {
							sReportFormat = "html";
						} else {
							String sXls = oRootElement.getAttributeValue( "xls" );
							if ( sXls != null && !sXls.equals( "" ) ) {
								sReportFormat = "xls";
							} else {
								// With no format attribute at all the response asks for a created
								// PDF.
								sReportFormat = "pdf";
								sPdf = "create";
							}
						}
					}
					String sPrinter = "";
					// The printer attribute is read only for pdf="print"; in every other case
					// sPrinter stays "" and is not written.
					if( sPdf != null && sPdf.equalsIgnoreCase( "print" ) ) { 
						sPrinter = oRootElement.getAttributeValue( "printer" );
					}
					// An absent context becomes "", so the context attribute of the response is
					// always set when a REPORT is added.
					String sContext = oRootElement.getAttributeValue( "context" );
					if ( sContext == null || sContext.equalsIgnoreCase( "" ) ) sContext = "";
			  		// getChild returns null when the request has no REPORT; the TYPE lookup below
			  		// then throws and the catch leaves sReportType null.
			  		Element oReportElement = oRootElement.getChild( "REPORT" );
			  		// A missing REPORT or TYPE element gives a null type, which skips the tmp
			  		// folder.
			  		try {
			  			sReportType = oReportElement.getChild( "TYPE" ).getText();
			  		} catch ( Exception e ) {
			  			sReportType = null;
			  		}
					// For the four multi-document types the output goes to a tmp subfolder of the
					// chosen folder; once enough files exist there, the folder is renamed into its
					// final per-job folder.
					if (
						sReportType != null &&
						(
							sReportType.equalsIgnoreCase( "co" ) ||
							sReportType.equalsIgnoreCase( "job" ) ||
							sReportType.equalsIgnoreCase( "job_open" ) ||
							sReportType.equalsIgnoreCase( "co_open" )
						)
					) {
						// The tmp folder is shared by all requests of the same base folder; the
						// file filter on PARAM_1 used later tells the jobs apart.
						oJobDir = new File( sReportDir, "tmp" );
						// mkdir creates only the last path element, and the base folder must
						// already exist.
						if ( !oJobDir.exists() ) oJobDir.mkdir();
						sReportDir = oJobDir.getAbsolutePath();
					}
			  		// Without a REPORT element no branch runs, and the OK document holding only
			  		// RESULT is written.
			  		if( oReportElement != null ) {
			  			String sReportName = oReportElement.getAttributeValue( "name" );
			  			// Slots for $1, $2 and $3 of stored queries; an unset slot stays null and
			  			// binds as the text "null" through String.valueOf.
			  			String[] sParamsArray = new String[ 3 ];
			  			// PERIOD and PARAM_1 to PARAM_3 are required children; a missing one
			  			// throws, and the catch below turns it into a "KO: " error response.
			  			String sPeriod = oReportElement.getChild( "PERIOD" ).getValue();
			  			sParam1 = oReportElement.getChild( "PARAM_1" ).getValue();
			  			// JDOM getValue returns "" for an empty element, so this fallback only
			  			// matters when the value is null.
			  			if(sParam1 != null)
			  				sParamsArray[ 0 ] = sParam1;
			  			else
			  				sParamsArray[ 0 ] = "";
			  			// PARAM_2 is handled like PARAM_1; an empty element binds as "".
			  			String sParam2 = oReportElement.getChild( "PARAM_2" ).getValue();
			  			if(sParam2 != null)
			  				sParamsArray[ 1 ] = sParam2;
			  			else
			  				sParamsArray[ 1 ] = "";
			  			// PARAM_3 decides the _all suffix and whether $3 gets a value.
			  			String sParam3 = oReportElement.getChild( "PARAM_3" ).getValue();
			  			// Any period other than day, week, none or empty appends "_month".
			  			// Example: name "defects", period "month", empty PARAM_3 gives
			  			// "defects_month_all".
			  			if(!(sPeriod.equalsIgnoreCase( "day" ) || sPeriod.equalsIgnoreCase( "week" ) || sPeriod.equalsIgnoreCase( "none" ) || sPeriod.equalsIgnoreCase( "" )))
			  				sReportName = sReportName + "_month";
			  			// An empty or "null" PARAM_3 leaves slot 2 null and appends "_all";
			  			// otherwise the slot holds the value and the name is unchanged.
			  			if(!sParam3.equalsIgnoreCase( "" ) && !sParam3.equalsIgnoreCase( "null" ))
			  				sParamsArray[ 2 ] = sParam3;
			  			else
			  				sReportName = sReportName + "_all";
    			  		// The final report name, with any suffixes, is logged before dispatch.
    			  		m_oLogger.LogInfo( "...................... " + sReportName );

  			  			// A name containing this text takes only this branch: no query runs and no
  			  			// REPORT is added, so the txt response built later holds just the RESULT
  			  			// element.
  			  			if( sReportName.toLowerCase().contains("sidel")) {
							// Report in TXT format
							sReportFormat = "txt";
						} else if(
								sReportName.startsWith( "job_advancement_graf" ) ||
								sReportName.startsWith( "job_advancement_table" )
						) {
  			    			// PARAM_1 and PARAM_2 are parsed as yyyy-MM-dd dates by
  			    			// jobAdvancementReport; it returns null only when an exception escapes
  			    			// its main block.
  			    			Element oReportNumElement = jobAdvancementReport( sParam1, sParam2 );
  			    			// A non-null element is used even when it holds no ROW, since bad
  			    			// dates give an empty REPORT rather than null.
  			    			if( oReportNumElement != null ) {
  			    				oReportNumElement.setAttribute( "name", sReportName );
  			    				oOutputRootElement.setAttribute( "lang", sLang );
								// The attribute name is the chosen format, for example
								// pdf="create" or xls="create".
								oOutputRootElement.setAttribute( sReportFormat, "create" );
  			    				oOutputRootElement.setAttribute( "context", sContext );
  			    				oOutputRootElement.addContent( oReportNumElement );
  			    				isSuccess = true;
  			    			} else {
			    				// An empty result is reported as an error, yet isSuccess is set
			    				// too, so the thread writes the error document and stops instead
			    				// of retrying.
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
  			    				isSuccess = true;
  			    			}
  			    		} else if(
  			    			sReportName.startsWith( "job_estimated_times_main_graf" ) ||
  			    			sReportName.startsWith( "co_estimated_times_main_graf" )
  			    		) {
  			    			// getJobPhaseTimes returns null on an exception or a missing working
  			    			// calendar, and an empty list when the job has no end date or no
  			    			// configured phases.
  			    			List oPhaseList = getJobPhaseTimes( sParam1, sReportName );
  			    			if ( oPhaseList != null ) {
  			    				Element oReportNumElement = new Element( "REPORT" );
  			    				// replace changes every "co_" in the name, so
  			    				// "co_estimated_times_main_graf" is answered under
  			    				// "job_estimated_times_main_graf".
  			    				if ( sReportName.startsWith( "co_" ) ) {
  			    					sReportName = sReportName.replace( "co_", "job_" );
	  			    			}
  			    				oReportNumElement.setAttribute( "name", sReportName );
  			    				// addContent with a list moves the ROW elements into the new
  			    				// REPORT.
  			    				oReportNumElement.addContent( oPhaseList );
  			    				oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
  			    				oOutputRootElement.setAttribute( "context", sContext );
  			    				oOutputRootElement.addContent( oReportNumElement );
  			    				isSuccess = true;
	    					} else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
	    						isSuccess = true;
	    					}
	  			    	} else if(
	  			    		sReportName.startsWith( "job_phases_estimated_times" ) ||
	  			    		sReportName.startsWith( "co_phases_estimated_times" )
	  			    	) {
	    					// getJobPhaseTimes2 lists the phases of the fpc of every item, with
	    					// TIME as a plain millisecond count.
	    					List oPhaseList = getJobPhaseTimes2( sParam1, sReportName );
	    					if ( oPhaseList != null ) {
	    						Element oReportNumElement = new Element( "REPORT" );
	    						if ( sReportName.startsWith( "co_" ) ) {
	    							sReportName = sReportName.replace( "co_", "job_" );
	    						}
	    						oReportNumElement.setAttribute( "name", sReportName );
	    						oReportNumElement.addContent( oPhaseList );
	    						oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
	    						oOutputRootElement.setAttribute( "context", sContext );
	    						oOutputRootElement.addContent( oReportNumElement );
	    						isSuccess = true;
	    					} else {
	    						isError = true;
	    						oResultErrorElement.setText( "KO: no resultset returned" );
	    						isSuccess = true;
	    					}

			  			} else if( sReportName.startsWith("fpc_x_phases_times")) {
			  				// PARAM_4 carries the fpc filter here and must exist, because getValue
			  				// is called on it without a null check.
			  				String sParam4 = oReportElement.getChild( "PARAM_4" ).getValue();
			  				List oPhaseList = getPhasesTimes( sParam1, sParam2, sParam4, sLang );
			  				if ( oPhaseList != null ) {
	    						Element oReportNumElement = new Element( "REPORT" );
			  					oReportNumElement.setAttribute( "name", sReportName );
	    						oReportNumElement.addContent( oPhaseList );
	    						oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
	    						oOutputRootElement.setAttribute( "context", sContext );
	    						oOutputRootElement.addContent( oReportNumElement );
	    						isSuccess = true;
	  		        	    } else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
					  		    isSuccess = true;
							}
			  			} else if( sReportName.startsWith("models_times") ) {
			  				// The alternate root is used when the root has a module attribute and
			  				// use equals the checked value in any case; only then does the output
			  				// go to the web output folder without lang, format or context
			  				// attributes.
			  				if ( oRootElement.getAttribute( "module" ) != null &&
			  						"neurax".equalsIgnoreCase( oRootElement.getAttributeValue( "use" ) ) ) {
			  					isForNeurax = true;
			  					sReportDir = m_sWebOutFolder;
			  				}
			  				// An empty PARAM_3 becomes null, which makes getModelsTimes use the
			  				// queries without a model parameter.
			  				if( sParam3 != null && sParam3.equals("") ) sParam3 = null;
			  				// PARAM_4 is optional here; an absent, empty or "null" value means no
			  				// fpc filter.
			  				Element oParam4 = oReportElement.getChild( "PARAM_4" );
			  				String sParam4 = null;
				  			if ( oParam4 != null ) {
				  				sParam4 = oParam4.getValue();
				  				if ( sParam4.equals("") || sParam4.equalsIgnoreCase("null") ) sParam4 = null;
				  			}
					  		// With isForNeurax the list holds one row per time category of each
					  		// model instead of one row per model and phase.
					  		List oModelList = getModelsTimes(sParam1, sParam2, sParam3, sParam4, isForNeurax );
					  		// Unlike most branches, an empty list counts as an error here, as does
					  		// a null one.
					  		if ( oModelList != null && !oModelList.isEmpty() ) {
					  			if ( isForNeurax ) {
					  				// The rows go straight under the alternate root; there is no
					  				// REPORT wrapper and no name attribute.
					  				oRootNeuraxElement.addContent( oModelList );
					  			} else {
		  			    			Element oReportNumElement = new Element( "REPORT" );
					  				oReportNumElement.setAttribute( "name", sReportName );
					  				oReportNumElement.addContent( oModelList );
				  					oOutputRootElement.setAttribute( "lang", sLang );
									oOutputRootElement.setAttribute( sReportFormat, "create" );
					  				oOutputRootElement.setAttribute( "context", sContext );
					  				oOutputRootElement.addContent( oReportNumElement );
					  			}
					  			isSuccess = true;
						    } else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
					  		    isSuccess = true;
							}
			  			} else if( sReportName.startsWith("model_times_graf") ) {
			  				// Same normalisation as models_times: empty PARAM_3 means every model,
			  				// and PARAM_4 is an optional fpc filter.
			  				if( sParam3 != null && sParam3.equals("") ) sParam3 = null;
			  				Element oParam4 = oReportElement.getChild( "PARAM_4" );
			  				String sParam4 = null;
				  			if ( oParam4 != null ) {
				  				sParam4 = oParam4.getValue();
				  				if ( sParam4.equals("") || sParam4.equalsIgnoreCase("null") ) sParam4 = null;
				  			}
					  		// getModelsTimesGrafic returns one ROW per recorded time sample, never
					  		// null.
					  		List oModelList = getModelsTimesGrafic(sParam1, sParam2, sParam3, sParam4);
					  		if ( oModelList != null && !oModelList.isEmpty() ) {
	  			    			Element oReportNumElement = new Element( "REPORT" );
  			  			    	oReportNumElement.setAttribute( "name", sReportName );
    		    				oReportNumElement.addContent( oModelList );
    		    				oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
    		    				oOutputRootElement.setAttribute( "context", sContext );
    		    				oOutputRootElement.addContent( oReportNumElement );
	    						isSuccess = true;
					        } else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
					  		    isSuccess = true;
					  	    }
  			    		} else if( sReportName.startsWith("jobs_delay_graf_all") ) {
					  		// PARAM_1 is the yyyy-MM-dd date passed to the open-orders query.
					  		List oPhaseList = getReportDelayXml(sParam1,  sReportName);
					  		if ( oPhaseList != null ) {
				  				Element oReportNumElement = new Element( "REPORT" );
				  			    oReportNumElement.setAttribute( "name", sReportName );
				  			    oReportNumElement.addContent( oPhaseList );
				  			    oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
				  			    oOutputRootElement.setAttribute( "context", sContext );
				  			    oOutputRootElement.addContent( oReportNumElement );
				  			    isSuccess = true;
					  		} else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
			    				isSuccess = true;
					  		}
		  			    } else if( sReportName.startsWith("jobs_to_start") ) {
		  			    	// PARAM_1 and PARAM_2 give the date interval tested against each job's
		  			    	// earliest phase start.
		  			    	List oPhaseList = getJobToStartXml(sParam1, sParam2, sReportName);
		  			    	if ( oPhaseList != null ) {
		  			    		Element oReportNumElement = new Element( "REPORT" );
		  			    		oReportNumElement.setAttribute( "name", sReportName );
		  			    		oReportNumElement.addContent( oPhaseList );
		  			    		oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
		  			    		oOutputRootElement.setAttribute( "context", sContext );
		  			    		oOutputRootElement.addContent( oReportNumElement );
		  			    		isSuccess = true;
			    			} else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
			    				isSuccess = true;
		  			    	}
  			    		} else if(
  			    				sReportName.startsWith( "job_fpc_phases" ) ||
  			    				sReportName.startsWith( "co_fpc_phases" )
  			    		) {
  			    			// getJobPhases returns one ROW per distinct phase id; a co_ name makes
  			    			// it read the customer-order query.
  			    			List oPhaseList = getJobPhases( sParam1, sReportName );
  			    			if ( oPhaseList != null ) {
  			    				Element oReportNumElement = new Element( "REPORT" );
  			    				if ( sReportName.startsWith( "co_" ) ) {
  			    					sReportName = sReportName.replace( "co_", "job_" );
  			    				}
  			    				oReportNumElement.setAttribute( "name", sReportName );
  			    				oReportNumElement.addContent( oPhaseList );
  			    				oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
  			    				oOutputRootElement.setAttribute( "context", sContext );
  			    				oOutputRootElement.addContent( oReportNumElement );
  			    				isSuccess = true;
	  			    		} else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
	  			    			isSuccess = true;
	  			    		}
	  			    	} else {
  			    			// A report without any check row is answered with the fault events
  			    			// report instead.
  			    			if ( sReportName.startsWith( "non_conformity_events" ) ) {
  			    				oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_checks") );
  			    				oResultSet = oPreparedStatement.executeQuery();
  			    				if ( !oResultSet.next() ) sReportName = "fault_events_all";
  			    			}
				    		// Stays "" when report_query returns no row, which leads to the "no
				    		// query with name" error.
				    		String sQuery = "";
						    // report_query takes the report name as its only parameter and returns
						    // the stored SQL in a column named query.
						    sSqlQuery = m_oXMLSqlProperties.getProperty("report_query");
				    		oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				    		if ( m_oLogger != null ) m_oLogger.LogInfo( "REPORT NAME = " + sReportName );
		    	    		oPreparedStatement.setString( 1, sReportName );
			    	    	oResultSet = oPreparedStatement.executeQuery();
			    	    	// When several rows match, the last one wins, since each row
			    	    	// overwrites sQuery.
			    	    	while( oResultSet.next() )
			    	    		sQuery = oResultSet.getString( "query" );
			    	    	// The comparison ignores case, but only the empty string matches it.
			    	    	if ( !sQuery.equalsIgnoreCase( "" )) {
				    	    	// The stored text is split at every ';'. Each piece runs as its
				    	    	// own statement and becomes its own REPORT block, so a ';' inside
				    	    	// a string literal would split the statement too.
				    	    	StringTokenizer oStringTokenizer = new StringTokenizer( sQuery, ";" );
				    	    	int iQueryNum = 0;
				    	    	while( oStringTokenizer.hasMoreTokens() ) { 
				    	    		Element oReportNumElement = null;
				    		    	String sSingleQuery = oStringTokenizer.nextToken();
						    		if ( m_oLogger != null ) m_oLogger.LogDebug( "QUERY " + iQueryNum + "= " + sSingleQuery );
						    		sSqlQuery = sSingleQuery;
						    		// $1..$3 are bound as the report's parameters, each as an untyped value
						    		oPreparedStatement = oConnection.prepareStatement( sSqlQuery.replaceAll( "\\$[1-3]", "?" ) );
						    		// The original text is scanned left to right, so placeholders
						    		// are bound in the order they appear and may repeat. Example:
						    		// "a=$2 and b=$1 and c=$2" becomes three ? markers bound to
						    		// PARAM_2, PARAM_1, PARAM_2.
						    		Matcher oParamMatcher = Pattern.compile( "\\$([1-3])" ).matcher( sSqlQuery );
						    		for ( int iParam = 1; oParamMatcher.find(); iParam++ )
						    			oPreparedStatement.setObject( iParam, String.valueOf( sParamsArray[ Integer.parseInt( oParamMatcher.group( 1 ) ) - 1 ] ), Types.OTHER );
						    		// Each statement replaces the previous result set; the finally
						    		// closes only the last one.
						    		oResultSet = oPreparedStatement.executeQuery();
					    	    	// Suffixes keep the blocks apart: the first statement yields
					    	    	// REPORT/ROW, the second REPORT1/ROW1, the third REPORT2/ROW2.
					    	    	String sSuffix = ( iQueryNum == 0 ) ? "" : String.valueOf( iQueryNum );
				  					// A null element from RsToDocument counts as "no resultset
				  					// returned" for that statement; the other statements still
				  					// run.
				  					if( ( oReportNumElement = oUtil.RsToDocument( oResultSet, "REPORT" + sSuffix, "ROW" + sSuffix ) ) != null ) {
				  			    		// Renaming happens inside the loop, so the first
				  			    		// successful statement changes sReportName and later ones
				  			    		// see the new name.
				  			    		if ( sReportName.startsWith( "co_" ) ) {
				  			    			sReportName = sReportName.replace( "co_", "job_" );
				  			    		}
				  			    		// Only user_barcode is renamed, and the barcode layout
				  			    		// below applies to the renamed value.
				  			    		if ( sReportName.equalsIgnoreCase( "user_barcode" ) ) {
				  			    			sReportName = "user_barcodes_all";
				  			    		}
				  			    		oReportNumElement.setAttribute( "name", sReportName );
				  						oOutputRootElement.setAttribute( "lang", sLang );
				  						// With pdf="print" the format attribute becomes "print"
				  						// and the printer name is copied; otherwise the document
				  						// asks for creation.
				  						if( sPdf != null && sPdf.equalsIgnoreCase( "print" ) ) { 
				  							oOutputRootElement.setAttribute( sReportFormat, "print" );
				  							oOutputRootElement.setAttribute( "printer", sPrinter );
				  						} else {
				  							oOutputRootElement.setAttribute( sReportFormat, "create" );
				  						}
				  						oOutputRootElement.setAttribute( "context", sContext );
				  						// Barcode layout: a copy of the REPORT without rows
				  						// receives the page layout attributes of the request's
				  						// REPORT, then start-1 blank rows, then copies of the real
				  						// rows. Example: start="4" adds three ROWs with empty NAME
				  						// and BARCODE, so the first real row comes fourth.
				  						if ( sReportName.equalsIgnoreCase( "user_barcodes_all" ) ) {
				  							int iStart = 1;
				  							try {
				  								// A missing or non-numeric start keeps 1, which adds
				  								// no blank rows.
				  								iStart = Integer.parseInt( oReportElement.getAttributeValue( "start" ) );
				  							} catch ( Exception e ) {}
				  							// The clone keeps the name and other attributes;
				  							// removing ROW children leaves an empty frame for the
				  							// new row order.
				  							Element oNewReportElement = ( Element )oReportNumElement.clone();
				  							oNewReportElement.removeChildren( "ROW" );
			  								// The layout attributes are copied unchanged from the
			  								// request's REPORT element.
			  								String sColumns = oReportElement.getAttributeValue( "columns" );
			  								String sLines = oReportElement.getAttributeValue( "lines" );
			  								String sMarginLeft = oReportElement.getAttributeValue( "margin_left" );
			  								String sMarginRight = oReportElement.getAttributeValue( "margin_right" );
			  								String sMarginTop = oReportElement.getAttributeValue( "margin_top" );
			  								String sMarginBottom = oReportElement.getAttributeValue( "margin_bottom" );
			  								oNewReportElement.setAttribute( "columns", sColumns );
			  								oNewReportElement.setAttribute( "lines", sLines );
			  								oNewReportElement.setAttribute( "margin_left", sMarginLeft );
			  								oNewReportElement.setAttribute( "margin_right", sMarginRight );
			  								oNewReportElement.setAttribute( "margin_top", sMarginTop );
			  								oNewReportElement.setAttribute( "margin_bottom", sMarginBottom );
				  							oNewReportElement.setAttribute( "start", String.valueOf( iStart ) );
				  							// Runs start-1 times; start values of 1 or below add
				  							// nothing.
				  							for ( int i = 1; i < iStart; i++ ) {
				  								Element oNullElement = new Element( "ROW" );
				  								Element oNameElement = new Element( "NAME" ).setText( "" );
				  								Element oBarcodeElement = new Element( "BARCODE" ).setText( "" );
				  								oNullElement.addContent( oNameElement );
				  								oNullElement.addContent( oBarcodeElement );
				  								oNewReportElement.addContent( oNullElement );
				  							}
				  							// Rows are cloned because the source element is not
				  							// attached to the output; its original ROWs are
				  							// dropped with it.
				  							List oRowList = oReportNumElement.getChildren( "ROW" );
											if ( oRowList != null && !oRowList.isEmpty() ) {
												Iterator oRowIterator = oRowList.iterator();
												while ( oRowIterator.hasNext() ) {
													Element oNewRowElement = ( Element )(( Element )oRowIterator.next() ).clone();
													oNewReportElement.addContent( oNewRowElement );
												}
  			    							}
											// Only the rebuilt element is added; the unchanged
											// REPORT is left out.
											oOutputRootElement.addContent( oNewReportElement );
				  						} else {
				  							// Returning here skips writing a response, while the
				  							// finally below still closes the statement, result set
				  							// and connection; run then shuts the thread down.
				  							if( sReportName.equalsIgnoreCase( "report_made_all" ) ) {
				  								// No response is written for this report
				  								return true;
				  							}
				  							oOutputRootElement.addContent( oReportNumElement );
				  						}
				  						// isSuccess is set on every path; the document chosen
				  						// afterwards depends only on isError, which stays set once
				  						// any statement has failed.
				  						isSuccess = true;
				  			        } else {
				    					isError = true;
				    					oResultErrorElement.setText( "KO: no resultset returned" );
						    			isSuccess = true;
				    				}
				  					iQueryNum++;
				    	    	}
			    		    } else {
			    		    	// Covers a missing stored query; the message repeats the report
			    		    	// name with all its suffixes.
			    		    	isError = true;
			    		    	oResultErrorElement.setText( "KO: no query with name " + sReportName + " founded" );
		    		    		isSuccess = true;
			    		    }
						}
					}
		    		} catch ( Exception e ) {
		    			// Any exception while building, including a missing required child,
		    			// becomes a "KO: " message with the exception text.
		    			isError = true;
		    			oResultErrorElement.setText( "KO: " + e.getMessage() );
		    			if ( m_oLogger != null ) m_oLogger.LogThrown( "ERROR ", e );
		    			else                     e.printStackTrace();
		    			isSuccess = true;
		    		}
		    		// isError wins over any rows already collected: one failing statement among
		    		// several turns the whole response into the error document.
		    		Document oOutDocument = null;
		    		if( !isError )
		    			oOutDocument = new Document( isForNeurax ? oRootNeuraxElement : oOutputRootElement );
		    		else {
		    			oRootErrorElement.addContent( oResultErrorElement );
		    			oOutDocument = new Document( oRootErrorElement );
		    		}
		    		// For txt the response is rebuilt from copies of the OK root's content, even
		    		// when isError is set, under a separate root element.
		    		if( sReportFormat.equalsIgnoreCase( "txt" ) ) {
		    			Element oRootTxtElement = new Element( "NOS2_TXT" );
			    		oRootTxtElement.addContent( oOutputRootElement.cloneContent() );
		    			oOutDocument = new Document( oRootTxtElement );
		    		}

					// makeResponse's result is returned to run, so a failed write causes another
					// attempt after 250 ms.
					isSuccess = oUtil.makeResponse( oOutDocument, m_sFilename, sReportDir );

					// The tmp folder is moved once the number of files matching PARAM_1 equals
					// num_pdf. Example: num_pdf="3" and three matching files trigger the rename. A
					// missing num_pdf makes Integer.valueOf throw, and the outer catch returns
					// true.
					if ( 
						oJobDir != null &&
						oJobDir.listFiles( new com.torbevex.nos2.util.FileFilter( sParam1 ) ).length == 
							Integer.valueOf(
								oRootElement.getAttributeValue( "num_pdf" )
							).intValue()
					) {
						File oPdfFinalDir = null;
						// Final folder names depend on the type: job gives PARAM_1 +
						// "_reportsJob", co gives "_reports", job_open gives "_openJob", co_open
						// gives "_openCO", all under the dot-matrix folder.
						if ( sReportType.equalsIgnoreCase( "job" ) ) {
							oPdfFinalDir = new File( m_sDotMatrixFolder + File.separator + sParam1 + "_reportsJob" );
						}
                                                if ( sReportType.equalsIgnoreCase( "co" ) ) {
							oPdfFinalDir = new File( m_sDotMatrixFolder + File.separator + sParam1 + "_reports" );
                                                } else if ( sReportType.equalsIgnoreCase( "job_open" ) ) {
							oPdfFinalDir = new File( m_sDotMatrixFolder + File.separator + sParam1 + "_openJob" );
                                                } else if ( sReportType.equalsIgnoreCase( "co_open" ) ) {
							oPdfFinalDir = new File( m_sDotMatrixFolder + File.separator + sParam1 + "_openCO" );
						}
						// The whole tmp folder is renamed, so files for other PARAM_1 values move
						// with it; renameTo's result is not checked.
						oJobDir.renameTo( oPdfFinalDir );
					}

		  		} catch ( Exception e ) {
		  			// An exception outside the inner try, for example from the rename check, is
		  			// logged and still reported as done.
		  			if ( m_oLogger != null ) m_oLogger.LogThrown( "Error in handleReadRequest", e );
		  			else                     e.printStackTrace();
		  		    isSuccess = true;
	      	} finally {
			    // Only the statement and result set last held in these variables are closed here;
			    // the connection goes back to the manager in any case.
			    try  {
					if ( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
			      	oPreparedStatement = null;
				} catch ( Exception e ) {
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					else                     e.printStackTrace();
				}
			    try  {
			      	if ( oResultSet != null ) {
			      		oResultSet.close();
			      	}
			      	oResultSet = null;
				} catch ( Exception e ) {
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else                     e.printStackTrace();
				}
			    try  {
			    	// Runs on every path, including the early return for report_made_all.
			    	m_oDatabaseManager.closeConnection( oConnection );
				} catch ( Exception e ) {
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else                     e.printStackTrace();
				}
	      	}
        }
		// true ends the run loop; false (no connection or a failed write) makes run try again.
		return isSuccess;
	}

	/** returns the list of phase typologies of the given job */
	@SuppressWarnings("unchecked")
	private List getPhaseTypologies( String sJobId ) {
		// Collects the distinct phase typology ids of all fpcs linked to the job through
		// select_job_fpc. The list is filled from Hashtable keys, so its order is the table's, not
		// the query's. It is never null: errors are logged and the ids found so far are returned.
		ArrayList oPhaseTypologies = new ArrayList();

		Hashtable oTypologies = new Hashtable();
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		if( null != (oConnection = m_oDatabaseManager.getConnection() ) ) {
			try {
				String sFpc = null;
		
				// select_job_fpc takes the job id as its only parameter and yields fpc_id per row.
				oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_job_fpc") );
				oPreparedStatement.setString( 1, sJobId );
				 
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() ) {
					sFpc = oResultSet.getString( "fpc_id" );
		
					// Each fpc is expanded with its own connection; the shared table keeps the
					// first number seen for each typology id.
					this.putInPhaseTypologyTable( sFpc, oTypologies );
				}

				// Only the keys are used; the stored numbers are not read here.
				if( ! oTypologies.isEmpty() ) {
					Iterator oIterator = oTypologies.keySet().iterator();
		
					while( oIterator.hasNext() ) {
						oPhaseTypologies.add( oIterator.next() );
					}
				}
			}
			catch( Exception e ) {
				if( null != m_oLogger )
					m_oLogger.LogThrown( "Error: ", e );
				else
					e.printStackTrace();
			}
			finally {
				try {
					if( null != oPreparedStatement )
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch ( Exception e ) {
					if( null != m_oLogger )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					else
						e.printStackTrace();
				}
				try {
					if( null != oResultSet )
						oResultSet.close();
					oResultSet = null;
				}
				catch ( Exception e ) {
					if( null != m_oLogger )
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else
						e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e ) {
					if( null != m_oLogger )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else
						e.printStackTrace();
				}
			}
		}
		
		// An empty list tells jobAdvancementReport to skip the job.
		return( oPhaseTypologies );
	}
	
	/** prepares data for the XML report of delays */
	private List getReportDelayXml( String fromDateStr, String sReportName ) {
		// Builds delay rows for the open orders selected from the date in fromDateStr. Each phase
		// row of getCOPhaseTimes is cloned and extended with job data, first and last event times,
		// started and finished flags, and either a delay or an advance. Returns null on any
		// exception and an empty list when no connection is available.
		List oNewPhaseList = new ArrayList();
		Date oDate = null;
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if( null != (oConnection = m_oDatabaseManager.getConnection() ) ) {
			try {
				String sJobId, sJobFpcId;
				String sJobDescription;
				String sEndDate;
				// The flag is fixed to true, so select_open_orders is prepared and the
				// customer-order variants are used below.
				boolean isCustomerOrder = true;
				SimpleDateFormat DateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
				Element oNewPhaseElement;
				Element oPhaseElement;
				Element oElement;
				
				// A parse failure is logged and leaves oDate null, which is then bound as the
				// query parameter.
				try {
					oDate = new java.sql.Date( DateFormatter.parse( fromDateStr ).getTime() );
				}
				catch( Exception e ) {
					if( null != m_oLogger ) {
						m_oLogger.LogThrown("Error: ", e );
					}
					else
						e.printStackTrace();
				}
												
				// The open-orders query takes one date parameter.
				if( isCustomerOrder ) {
					oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_open_orders") );
				}
				else {
					oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_open_jobs") );
				}		
				oPreparedStatement.setDate( 1, oDate );
				oResultSet = oPreparedStatement.executeQuery();
				
				while( oResultSet.next() ) {
					
					// Columns of the open orders query: id, description, fpc_id and end_date.
					sJobId = oResultSet.getString( "id" );
					sJobDescription = oResultSet.getString( "description" );
					sJobFpcId = oResultSet.getString( "fpc_id" );
					sEndDate = oResultSet.getString( "end_date" );
			
					// The order's schedule is computed here: START, END, MAX_START and MAX_END per
					// phase.
					List oPhaseList = getCOPhaseTimes( sJobId, sReportName ); 

					// An order without phase rows makes the method's result null, whatever the
					// other orders return.
					if ( oPhaseList == null || oPhaseList.isEmpty() ){
						oNewPhaseList = null;
					}
					else {
						Iterator oPhaseIter = oPhaseList.iterator();
						
				  		while( oPhaseIter.hasNext() ) {
				  			oPhaseElement = (Element) oPhaseIter.next();
		  		
				  			// The clone keeps every field of the schedule row and gains the added
				  			// elements; the source row stays unchanged.
				  			oNewPhaseElement = (Element) oPhaseElement.clone();
				  			// The phase id keys both the event queries and the operation counts
				  			// below.
				  			String sPhaseId = oPhaseElement.getChildText( "PHASE_ID" );
				  		
				  			// Description and end date are copied from the open-order row onto
				  			// each of its phases.
				  			oElement = new Element( "JOB_DESCRIPTION" );
				  			oElement.setText( sJobDescription );
				  			oNewPhaseElement.addContent( oElement );
				  			oElement = new Element( "JOB_END_DATE" );
				  			oElement.setText( sEndDate );
				  			oNewPhaseElement.addContent( oElement );

				  			// 0 means no first event; it is also the value getLong returns for SQL
				  			// NULL.
				  			long lStartTime = 0;
				  			String sStartDateTime = "";
				  			/*** check start time ***/
				  			oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_phase_first_event_co") );
				  			// The first-event query takes the order id then the phase id and
				  			// returns a millisecond time in its first column.
				  			oPreparedStatement.setString( 1, sJobId );
				  			oPreparedStatement.setString( 2, sPhaseId );
				  			ResultSet oResultSet1 = null;
				  			try{
				  				oResultSet1 = oPreparedStatement.executeQuery();
				  				if( oResultSet1.next() ){
				  					// The wrapper and unwrap only pass the long through.
				  					lStartTime = ((Long)oResultSet1.getLong( 1 )).longValue();
				  				}
				  			}
				  			catch ( Exception e ) {
				  				if( null != m_oLogger )
				  					m_oLogger.LogThrown( "Error: ", e );
				  				else
				  					e.printStackTrace();
				  			}
				  			finally{
				  				try {
				  					if( null != oResultSet1 )
				  						oResultSet1.close();
				  					oResultSet1 = null;
				  				}
				  				catch ( Exception e ){
				  					if( null != m_oLogger )
				  						m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
				  					else
				  						e.printStackTrace();
				  				}
				  			}

				  			// One Calendar serves both the start and the end text, each time after
				  			// setTimeInMillis.
				  			Calendar oCalendar = new GregorianCalendar();
				  			// With a first event, EVENT_START is its time and STARTED is 1.
				  			if( lStartTime != 0 ){
				  				oCalendar.setTimeInMillis( lStartTime );
				  				sStartDateTime = m_oExtendDateFormat.format( oCalendar.getTime() );
				  	  			
				  				oElement = new Element( "EVENT_START" );
				  				oElement.setText( sStartDateTime );
				  				oNewPhaseElement.addContent( oElement );
				  				oElement = new Element( "STARTED" );
				  				oElement.setText( "1" );
				  				oNewPhaseElement.addContent( oElement );
				  			}
				  			else{
				  				// Without an event the start is now and STARTED is 0; this start
				  				// also feeds the delay when the phase has not passed its maximum
				  				// end.
				  				lStartTime = oCalendar.getTimeInMillis();
				  				sStartDateTime = m_oExtendDateFormat.format( oCalendar.getTime() );
				  				
				  				oElement = new Element( "EVENT_START" );
					  			oElement.setText( sStartDateTime );
					  			oNewPhaseElement.addContent( oElement );
					  			oElement = new Element( "STARTED" );
					  			oElement.setText( "0" );
					  			oNewPhaseElement.addContent( oElement );
				  			}
				  			
				  			/*** check end time ***/
				  			long lEndTime = 0;
				  			
				  			// current time
				  			long lCurrentTime = java.util.Calendar.getInstance().getTimeInMillis();
				  			// estimated end time
				  			String sEstimatedEnd = oPhaseElement.getChildText( "MAX_END" );
							// MAX_END comes from the schedule row; if the schedule could not place
							// the phase it is "", and parse throws into the outer catch, which
							// makes the result null.
							Calendar oEstimatedEndCal = new GregorianCalendar();
							oEstimatedEndCal.setTime( m_oExtendDateFormat.parse( sEstimatedEnd ) );
							long lestimatedEnd = oEstimatedEndCal.getTimeInMillis();
				  			
				  			// operation to perform for Job Phase
							int iPhaseOperationsTodo = getJobPhaseOperationsTodo( sJobId, sPhaseId, sJobFpcId, isCustomerOrder );
							// operation performed in Phase
							int iPhaseOperationsDone = getCOPhaseOperationsDone( sJobId, sPhaseId );
				  			if( iPhaseOperationsTodo == 0  || iPhaseOperationsTodo > iPhaseOperationsDone ){
				  				// if all operation are not performed
				  				oElement = new Element( "EVENT_END" );
					  			oElement.setText( "" );
					  			oNewPhaseElement.addContent( oElement );
					  			oElement = new Element( "FINISHED" );
					  			oElement.setText( "0" );
					  			oNewPhaseElement.addContent( oElement );
				  			}
				  			else{
				  				try{
				  					// The last-event query takes the same two parameters as the
				  					// first-event query; its first column is a millisecond time.
				  					oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_phase_last_event_co") );
				  					oPreparedStatement.setString( 1, sJobId );
				  					oPreparedStatement.setString( 2, sPhaseId );
				  					oResultSet1 = oPreparedStatement.executeQuery();

				  					// With no row the phase still counts as unfinished, and
				  					// lEndTime stays 0.
				  					if( oResultSet1.next() ){
				  						lEndTime = ((Long)oResultSet1.getLong( 1 )).longValue();
				  						oCalendar.setTimeInMillis( lEndTime );
					  	  	  			String sEndDateTime = m_oExtendDateFormat.format( oCalendar.getTime() );

					  	  	  			oElement = new Element( "EVENT_END" );
					  	  	  			oElement.setText( sEndDateTime );
					  	  	  			oNewPhaseElement.addContent( oElement );
					  	  	  			oElement = new Element( "FINISHED" );
					  	  	  			oElement.setText( "1" );
					  	  	  			oNewPhaseElement.addContent( oElement );
					  	  	  		}
				  					else{
				  						oElement = new Element( "EVENT_END" );
					  	  	  			oElement.setText( "" );
					  	  	  			oNewPhaseElement.addContent( oElement );
					  	  	  			oElement = new Element( "FINISHED" );
					  	  	  			oElement.setText( "0" );
					  	  	  			oNewPhaseElement.addContent( oElement );				  					}
				  				}
				  				catch ( Exception e ) {
				  					if( null != m_oLogger )
				  						m_oLogger.LogThrown( "Error: ", e );
				  					else
				  						e.printStackTrace();
				  				}
				  				finally{
				  					try {
				  						if( null != oResultSet1 )
				  							oResultSet1.close();
				  						oResultSet1 = null;
				  					}
				  					catch ( Exception e ){
				  						if( null != m_oLogger )
				  							m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
				  						else 
				  							e.printStackTrace();
				  					}
				  				}
					  		}
				  			
				  			// Three cases: unfinished and not past MAX_END gives start minus
				  			// MAX_START; finished gives end minus MAX_END; unfinished past MAX_END
				  			// gives now minus MAX_END. Example: started 09:30 against MAX_START
				  			// 09:00 before MAX_END gives a delay of 00:30:00.
				  			long lDelay = 0;
				  			// Uses lEndTime, so a finished count whose last-event query found no
				  			// row is treated as unfinished here as well.
				  			if( lEndTime == 0 && lCurrentTime <= lestimatedEnd ){
				  				// if not finished and not in actual delay
				  				String sestimatedStart = oPhaseElement.getChildText( "MAX_START" );
					  			
					  			Calendar oestimatedStartCal = new GregorianCalendar();
					  			oestimatedStartCal.setTime( m_oExtendDateFormat.parse( sestimatedStart ) );
					  			long lestimatedStart = oestimatedStartCal.getTimeInMillis();
					  				
				  				lDelay = lStartTime - lestimatedStart;
					  		}
				  			else if( lEndTime != 0 ){
				  				// Finished phases compare the real end with the latest allowed
				  				// end.
				  				lDelay = lEndTime - lestimatedEnd;
				  			}
				  			else{
				  				// Unfinished phases past MAX_END are late by the time elapsed
				  				// since it.
				  				lDelay = lCurrentTime - lestimatedEnd;
				  			}
				  			
				  			// A zero or positive value is written as DELAY with ADVANCE 00:00:00;
				  			// the element order is DELAY then ADVANCE here and the reverse in the
				  			// other branch.
				  			if( lDelay >= 0 ){
				  				oElement = new Element( "DELAY" );
				  				oElement.setText( getFormattedTime( lDelay ) );
				  				oNewPhaseElement.addContent( oElement );
				  				oElement = new Element( "ADVANCE" );
				  				oElement.setText( "00:00:00" );
				  				oNewPhaseElement.addContent( oElement );
				  			}
				  			else {
				  				// A negative value is an advance; it is only reported when the
				  				// phase has started, since an unstarted phase uses now as its
				  				// start.
				  				long lAdvance = -lDelay;
				  				// STARTED was added above in both branches, so getChild finds it
				  				// here.
				  				if( ((Element) oNewPhaseElement.getChild( "STARTED" )).getText().equals( "1" ) ){
				  					oElement = new Element( "ADVANCE" );
					  				oElement.setText( getFormattedTime( lAdvance ) );
					  				oNewPhaseElement.addContent( oElement );
				  				}
				  				else{
				  					oElement = new Element( "ADVANCE" );
					  				oElement.setText( "00:00:00" );
					  				oNewPhaseElement.addContent( oElement );
				  				}
				  				oElement = new Element( "DELAY" );
				  				oElement.setText( "00:00:00" );
				  				oNewPhaseElement.addContent( oElement );

				  			}
							// One output row per schedule row of every open order.
							oNewPhaseList.add(oNewPhaseElement);
						}
					}
				}
			}
			catch( Exception e ) {
				if( null != m_oLogger )
					m_oLogger.LogThrown( "Error in getReportDelayXml " , e );
				else
					e.printStackTrace();
				// Any exception discards all rows gathered so far.
				oNewPhaseList = null;
			}
			finally {
				// Only the last statement and result set assigned here are closed; the per-phase
				// queries reuse oPreparedStatement.
				try {
					if( null != oPreparedStatement )
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch ( Exception e ) {
					if( null != m_oLogger )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					else
						e.printStackTrace();
				}
				try {
					if( null != oResultSet )
						oResultSet.close();
					oResultSet = null;
				}
				catch ( Exception e ){
					if( null != m_oLogger )
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else 
						e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch ( Exception e ){
					if( null != m_oLogger )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else
						e.printStackTrace();
				}
			}
		}
		// null after an exception or an order without phases, an empty list without a connection
		// or without open orders.
		return oNewPhaseList;
	}

   /**
    * Lists the exported jobs whose earliest planned phase start falls in the PARAM_1 to PARAM_2
    * interval. The earliest START of each job's schedule from getJobPhaseTimes is compared with
    * bounds built from the yyyy-MM-dd parameters and the standard shift end time. Returns null on
    * any exception, an empty list without a connection.
    */
   private List getJobToStartXml( String sParam1, String sParam2, String sReportName )
   {
      List oJobList = new ArrayList();
      //----
      Connection oConnection = null;
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;
      //----
      if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
      {
         try
         {
            // select_exported_jobs has no parameters; it yields id, description and end_date.
            oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_exported_jobs" ) );
            oResultSet = oPreparedStatement.executeQuery();
            while( oResultSet.next() == true )
            {
               //A JOB WITHOUT SCHEDULED PHASES INVALIDATES THE WHOLE LIST
               String sJobId = oResultSet.getString( "id" );
               String sJobDescription = oResultSet.getString( "description" );
               String sEndDate = oResultSet.getString( "end_date" );
               // The schedule comes from the job variant because the report name here does not
               // start with co_.
               List oPhaseList = getJobPhaseTimes( sJobId, sReportName );
               if( oPhaseList == null || oPhaseList.size() == 0 )
               {
                  oJobList = null;
               }
               else
               {
                  //----
                  long lStartJob = 0L;
                  // Holds the original START text of the earliest phase so the row shows it
                  // unchanged.
                  String sStartDateTime = "";
                  //----
                  for( Iterator oPhaseIter = oPhaseList.iterator(); oPhaseIter.hasNext(); )
                  {
                     Element oPhaseElement = ( Element )oPhaseIter.next();
                     // An empty START (phase not reachable in the graph) makes parse throw into
                     // the outer catch, which returns null.
                     String sestimatedStart = oPhaseElement.getChildText( "START" );
                     Calendar oestimatedStartCal = new GregorianCalendar();
                     oestimatedStartCal.setTime( m_oExtendDateFormat.parse( sestimatedStart ) );
                     long lestimatedStart = oestimatedStartCal.getTimeInMillis();
                     // 0 marks "no phase seen yet"; after the loop lStartJob is the smallest start
                     // and sStartDateTime its text.
                     if( lStartJob == 0 || lestimatedStart < lStartJob )
                     {
                       lStartJob = lestimatedStart;
                       sStartDateTime = sestimatedStart;
                     }
                  }
                  //THE JOB IS INSERTED IF ITS EARLIEST PHASE STARTS
                  //IN THE REQUESTED DATE INTERVAL
                  //----
                  //GETS THE STANDARD SHIFT END TIME
                  oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_standard_working_time" ) );
                  ResultSet oResultSet1 = null;
                  // Used when the working-time query has no row; only the first row's end_time is
                  // read.
                  String sEndTime = "00:00:00";
                  try
                  {
                     // A failure of this query keeps the default and is logged; the job is still
                     // tested.
                     oResultSet1 = oPreparedStatement.executeQuery();
                     if( oResultSet1.next() == true )
                     {
                        sEndTime = oResultSet1.getString( "end_time" );
                     }
                  }
                  catch( Exception e )
                  {
                     if( m_oLogger != null )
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
                     try
                     {
                        if( oResultSet1 != null )
                        {
                           oResultSet1.close();
                        }
                        oResultSet1 = null;
                     }
                     catch( Exception ex0 )
                     {
                        if( m_oLogger != null )
                        {
                           m_oLogger.LogThrown( "Error during oResultSet1.close ", ex0 );
                        }
                        else
                        {
                           ex0.printStackTrace();
                        }
                     }
                  }
                  // Lower bound of the interval; on a one-day interval it is the shift end of that
                  // day.
                  Calendar oDate1Cal = new GregorianCalendar();
                  // Example with the shift ending 17:00: PARAM_1 equal to PARAM_2 (day D) accepts
                  // any job starting by D 17:00, even earlier days. Different days D1 and D2
                  // accept starts from D1 00:00:00 to D2 17:00.
                  if( sParam1.equals( sParam2 ) )
                  {
                     oDate1Cal.setTime( m_oExtendDateFormat.parse( sParam1 + " " + sEndTime ) );
                  }
                  else
                  {
                     oDate1Cal.setTime( m_oExtendDateFormat.parse( sParam1 + " " + "00:00:00" ) );
                  }
                  //----
                  Calendar oDate2Cal = new GregorianCalendar();
                  // Upper bound: the end of the shift on PARAM_2.
                  oDate2Cal.setTime( m_oExtendDateFormat.parse( sParam2 + " " + sEndTime ) );
                  //----
                  boolean isJobOk = false;
                  // On a one-day interval only the upper bound applies, so jobs planned to start
                  // earlier are listed too.
                  if( sParam1.equals( sParam2 ) )
                  {
                     // The bound is inclusive: a job starting exactly at the shift end is
                     // accepted.
                     if( lStartJob <= oDate1Cal.getTimeInMillis() )
                     {
                        isJobOk = true;
                     }
                  }
                  else
                  {
                     // Both bounds are inclusive.
                     if( lStartJob <= oDate2Cal.getTimeInMillis() && lStartJob >= oDate1Cal.getTimeInMillis() )
                     {
                        isJobOk = true;
                     }
                  }
                  if( isJobOk == true )
                  {
                     // The row repeats the request's parameters so the output shows the interval
                     // it was built for.
                     Element oRowElement = new Element( "ROW" );
                     Element oElement = null;
                     oElement = new Element( "JOB_ID" );
                     oElement.setText( sJobId );
                     oRowElement.addContent( oElement );
                     oElement = new Element( "JOB_DESCRIPTION" );
                     oElement.setText( sJobDescription );
                     oRowElement.addContent( oElement );
                     oElement = new Element( "START_DATE" );
                     oElement.setText( sStartDateTime );
                     oRowElement.addContent( oElement );
                     oElement = new Element( "END_DATE" );
                     oElement.setText( sEndDate );
                     oRowElement.addContent( oElement );
                     oElement = new Element( "PARAM_1" );
                     oElement.setText( sParam1 );
                     oRowElement.addContent( oElement );
                     oElement = new Element( "PARAM_2" );
                     oElement.setText( sParam2 );
                     oRowElement.addContent( oElement );
                     oJobList.add( oRowElement );
                  }
               }
            }
         }
         catch( Exception e )
         {
            if( m_oLogger != null )
            {
               m_oLogger.LogThrown( "Error in getReportDelayXml ", e );
            }
            else
            {
               e.printStackTrace();
            }
            // The whole list is discarded on any exception.
            oJobList = null;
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
            catch( Exception ex0 )
            {
               if( m_oLogger != null )
               {
                  m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ex0 );
               }
               else
               {
                  ex0.printStackTrace();
               }
            }
            //----
            try
            {
               if( oResultSet != null )
               {
                  oResultSet.close();
               }
               oResultSet = null;
            }
            catch( Exception ex0 )
            {
               if( m_oLogger != null )
               {
                  m_oLogger.LogThrown( "Error during oResultSet.close ", ex0 );
               }
               else
               {
                  ex0.printStackTrace();
               }
            }
            //----
            try
            {
               m_oDatabaseManager.closeConnection( oConnection );
            }
            catch( Exception ex0 )
            {
               if( m_oLogger != null )
               {
                  m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", ex0 );
               }
               else
               {
                  ex0.printStackTrace();
               }
            }
         }
      }
      // null after an exception or a job without schedule rows.
      return oJobList;
   }

   /**
    * Adds to oPhases the phase typology id and number of every row of get_fpc_x_phase_typologies
    * for one fpc, keeping the first number seen for each id. Errors are logged and leave the table
    * as filled so far; with no connection nothing is added.
    */
   private void putInPhaseTypologyTable( String sFpc, Hashtable oPhases )
   {
      Connection oConnection = null;
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;
      //----
      if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
      {
         try
         {
            // The query takes the fpc id as its only parameter.
            oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_x_phase_typologies" ) );
            oPreparedStatement.setString( 1, sFpc );
            oResultSet = oPreparedStatement.executeQuery();
            while( oResultSet.next() == true )
            {
               String sPhaseId = oResultSet.getString( "phase_typology_id" );
               // number is read as text and parsed; a non-numeric value throws and stops reading
               // the remaining rows of this fpc.
               int iNumber = Integer.parseInt( oResultSet.getString( "number" ) );
               // A typology already in the table keeps its first number, so the order of fpcs
               // decides which number survives.
               if( oPhases.get( sPhaseId ) == null )
               {
                  oPhases.put( sPhaseId, iNumber );
               }
            }
         }
         catch( Exception e )
         {
            if( m_oLogger != null )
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
            try
            {
               if( oPreparedStatement != null )
               {
                  oPreparedStatement.close();
               }
               oPreparedStatement = null;
            }
            catch( Exception ex0 )
            {
               if( m_oLogger != null )
               {
                  m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ex0 );
               }
               else
               {
                  ex0.printStackTrace();
               }
            }
            //----
            try
            {
               if( oResultSet != null )
               {
                  oResultSet.close();
               }
               oResultSet = null;
            }
            catch( Exception ex0 )
            {
               if( m_oLogger != null )
               {
                  m_oLogger.LogThrown( "Error during oResultSet.close ", ex0 );
               }
               else
               {
                  ex0.printStackTrace();
               }
            }
            //----
            try
            {
               m_oDatabaseManager.closeConnection( oConnection );
            }
            catch( Exception ex0 )
            {
               if( m_oLogger != null )
               {
                  m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", ex0 );
               }
               else
               {
                  ex0.printStackTrace();
               }
            }
         }
      }
   }

   // Costruisce le righe delle fasi del job, con orari di inizio, fine e massimi.
   private List getJobPhaseTimes(String sJobId,String sReportName)
   {

      // Computes the planned schedule of a job or customer order. It reads the order's fpc and end
      // date, gathers every fpc of the order, walks each fpc's phase graph back from its last node
      // anchored at the shift end of the end date, and then writes one ROW per phase with START,
      // END, MAX_START, MAX_END, TIME and INDEX. Returns null on errors or a missing working
      // calendar.
      Connection oConnection = null;
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;

      /* Parametri nodo inizio, nodo fine e tempo teorico */
      Hashtable oFpcTable = new Hashtable();
      // phase id → FpcXPhase, filled by setPhaseAndNodeTime; one entry per phase id even when
      // several fpcs contain it.
      Hashtable oFpcPhaseTable = new Hashtable();
      // Integer node number → Calendar with the earliest time at which that node must be reached.
      Hashtable oNodeTable = new Hashtable();
      // Returned list of ROW elements; it stays empty when the order has no end date or no
      // configured phases.
      ArrayList oPhaseList = new ArrayList();

      if( (oConnection = m_oDatabaseManager.getConnection()) != null )
      {
         try
         {
         	
         	// Gli ordini customer (report "co_") usano una query diversa.
         	boolean isCustomerOrder = false;
         	if (sReportName.startsWith("co_"))
         		isCustomerOrder=true;

            // Leggo le date di fine, inizio del job e fpc...
            String sEndDate = null;
            String sFpc = null;
			// Both queries take the order code as their only parameter and yield fpc_id and
			// end_date.
			oPreparedStatement =  oConnection.prepareStatement( (isCustomerOrder)? m_oXMLSqlProperties.getProperty("select_customer_order_by_code"):m_oXMLSqlProperties.getProperty("select_job_2"));
            oPreparedStatement.setString(1, sJobId);
            oResultSet = oPreparedStatement.executeQuery();

            // When several rows match, the last row's fpc and end date are used.
            while(oResultSet.next())
            {
               sFpc = oResultSet.getString("fpc_id");
               sEndDate = oResultSet.getString("end_date");
            }

            // Without an end date nothing can be anchored, so a warning is logged and the empty
            // list is returned.
            if(sEndDate != null)
            {

               // Costruisco la lista degli FPC, con i relativi node_from e node_to del job specifico...
               oFpcTable = getJobFpc(sJobId, sFpc, isCustomerOrder);

               // getJobFpc returns a table in every case, so this check always passes.
               if(oFpcTable != null)
               {
                  /* Recupero il tempo di attraversamento delle varie fasi, per ognuno
                  * degli FPC... */
                  Set oFpcSet = oFpcTable.keySet();

                  // Fpcs are visited in Hashtable order; each walk adds to the same phase and node
                  // tables.
                  Iterator oFpcIterator = oFpcSet.iterator();
                  while(oFpcIterator.hasNext())
                  {


                     // Da per scontato che sia uno solo...
                     sFpc = (String) oFpcIterator.next();

                     // Leggo il nodo di inizio e fine del fpc specifico
                     oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("get_max_fpc_node") );
                     // get_max_fpc_node takes the fpc twice; its node_to is the last node of that
                     // fpc's graph.
                     oPreparedStatement.setString(1, sFpc);
                     oPreparedStatement.setString(2, sFpc);
                     oResultSet = oPreparedStatement.executeQuery();
                     if(oResultSet.next())
                     {
                        // End node of this fpc's graph; its time anchors the backward walk.
                        int iEndNode = oResultSet.getInt("node_to");

                        //Sistemo il node_to per poter inserire gli orari per ogni singola fase..
                        oPreparedStatement = oConnection.prepareStatement(
                           m_oXMLSqlProperties.getProperty("get_standard_working_time"));
                        // One anchor per row of the working-time table; with several rows the
                        // later walks update the same tables.
                        oResultSet = oPreparedStatement.executeQuery();

                        // Considero, come data di fine, sempre l'ultima giornata lavorativa...
                        while(oResultSet.next())
                        {
                           String sEndTime = oResultSet.getString("end_time");
                           // End date plus the shift end time, e.g. "D 17:00:00".
                           String sEndDateTime = sEndDate + " " + sEndTime;

                           // Creo il calendario di riferimento per la fine del job..
                           Calendar oNodeToCalendar = new GregorianCalendar();
                           // Parsed with the shared kk pattern, so a "24:00:00" end time would
                           // fall on the following day.
                           oNodeToCalendar.setTime(m_oExtendDateFormat.parse(sEndDateTime));

                           // Sistemo la data di fine se necessario...
                           oNodeToCalendar = checkDay(oNodeToCalendar);

                           // checkDay has moved a non-working end date back to the previous
                           // working day at the same clock time; null means the calendar has no
                           // row for a date, and the whole schedule is abandoned with a null
                           // result.
                           if (oNodeToCalendar == null)
                           {
                           	return null;
                           }
                           // Setto il nodo finale...
                           oNodeTable.put(iEndNode,oNodeToCalendar);

                           // Fills oFpcPhaseTable and oNodeTable with every phase and node that
                           // leads to the end node, recursively.
                           setPhaseAndNodeTime(iEndNode, sFpc, oNodeToCalendar, sJobId, oFpcPhaseTable, oNodeTable, isCustomerOrder);
                        }
                     }
                  }

                  // Rows come out in Hashtable order, not in phase order; INDEX carries the order
                  // for the consumer.
                  Set oPhaseIdSet = oFpcPhaseTable.keySet();
                  if((oPhaseIdSet != null) && (oPhaseIdSet.size() != 0))
                  {
                     Iterator oPhaseIterator = oPhaseIdSet.iterator();

                     while(oPhaseIterator.hasNext())
                     {

                        String sDescription = null;
                        String sPhaseId = null;
                        String sPhaseStart = "";
                        String sPhaseEnd = "";
                        String sPhaseMaxStart = "";
                        String sPhaseMaxEnd = "";
                        long lNodeFromTime = 0;
                        long lBlockTime = 0;
                        long lDelay = 0;
                        int iPhaseIndex = 0;
                        int iNodeTo = 0;
                        int iNodeFrom = 0;

                        // Each entry holds the nodes, delay, start rule, duration, description and
                        // fpc of one phase id.
                        FpcXPhase oFpcXPhase = (FpcXPhase)oFpcPhaseTable.get(oPhaseIterator.next());

                        sPhaseId = oFpcXPhase.getSphaseId();
                        // Duration from setFpcPhaseTime, which already includes the phase delay.
                        lBlockTime = oFpcXPhase.getlDuration();
                        iNodeFrom = oFpcXPhase.getNode_from();
                        iNodeTo = oFpcXPhase.getNode_to();
                        sDescription = oFpcXPhase.getsDescription();


                        // Inserisco il number della fase...

                        oPreparedStatement = oConnection.prepareStatement(
                           m_oXMLSqlProperties.getProperty("get_fase_data"));
                        // get_fase_data takes the phase id; its number column becomes INDEX, 0
                        // when missing.
                        oPreparedStatement.setString(1, sPhaseId);
                        oResultSet = oPreparedStatement.executeQuery();

                        if(oResultSet.next())
                           iPhaseIndex = oResultSet.getInt("number");

                        // Inserisco start ed end della fase...
                        if ((Calendar)oNodeTable.get(iNodeFrom)!=null)
                        {
                        // Planned start is the from-node time plus the delay. Example: from node
                        // at 08:00, delay 30 min, duration 2 h 30 incl. delay gives START 08:30, a
                        // 2 h block, and END 10:30 if no break lies in between.
                        lNodeFromTime = ((Calendar)oNodeTable.get(iNodeFrom)).getTimeInMillis();

                        Calendar dummyPhaseStart = new GregorianCalendar();

                        // Aggiungo il tempo di delay...
                        lDelay = oFpcXPhase.getlDelay();
                        // The delay is taken out of the block so it is not counted twice; TIME
                        // shows the duration without it.
                        lBlockTime = lBlockTime - lDelay;

                        // The delay is added as plain clock time, not working time, so it can
                        // reach into a break or past the shift end.
                        dummyPhaseStart.setTimeInMillis(lNodeFromTime + lDelay);
                        sPhaseStart = m_oExtendDateFormat.format(dummyPhaseStart.getTime());

                        Calendar dummyPhaseEnd = (Calendar) dummyPhaseStart.clone();
                        // checkTimeTo adds the block over working hours, skipping the lunch break
                        // and non-working days.
                        dummyPhaseEnd.setTimeInMillis(checkTimeTo(dummyPhaseStart, lBlockTime));
                        sPhaseEnd = m_oExtendDateFormat.format(dummyPhaseEnd.getTime());


                        // Inserisco max-start e max-end
                        if(oFpcXPhase.getsStart().equalsIgnoreCase("AS_SOON_AS_POSSIBLE"))
                        {
                           // Phases that start as soon as possible have no slack: their latest
                           // start and end equal the planned ones.
                           sPhaseMaxStart = sPhaseStart;
                           sPhaseMaxEnd = sPhaseEnd;
                        }
                        else
                        {
                           if ((Calendar)oNodeTable.get(iNodeFrom)!=null)
                           {
                           	
                           Calendar dummyPhaseMaxStart = new GregorianCalendar();
                           // The latest start counts back from the to-node time by the block
                           // length over working time. Example: to node at 17:00, block 2 h, no
                           // break in between gives MAX_START 15:00.
                           dummyPhaseMaxStart.setTimeInMillis(checkTimeFrom((Calendar)oNodeTable.get(iNodeTo), lBlockTime));
                           sPhaseMaxStart = m_oExtendDateFormat.format(dummyPhaseMaxStart.getTime());
                           // The latest end is the to-node time itself.
                           sPhaseMaxEnd = m_oExtendDateFormat.format(((Calendar)oNodeTable.get(iNodeTo)).getTime());

                           }
                        }
                     }


                        // E adesso scrivo l'elemento XML vero e proprio
                        Element oPhaseElement = new Element("ROW");
                        // Phases whose from node was never reached keep "" in START, END,
                        // MAX_START and MAX_END.
                        Element oElement = new Element("JOB_ID");
                        oElement.setText(sJobId);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("PHASE_ID");
                        oElement.setText(sPhaseId);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("PHASE_DESCRIPTION");
                        oElement.setText(sDescription);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("START");
                        oElement.setText(sPhaseStart);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("END");
                        oElement.setText(sPhaseEnd);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("MAX_START");
                        oElement.setText(sPhaseMaxStart);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("MAX_END");
                        oElement.setText(sPhaseMaxEnd);
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("TIME");
                        // TIME is the block without the delay, formatted as HH:MM:SS or as a day
                        // count.
                        oElement.setText(getFormattedTime(lBlockTime));
                        oPhaseElement.addContent(oElement);
                        oElement = new Element("INDEX");
                        oElement.setText(String.valueOf(iPhaseIndex));
                        oPhaseElement.addContent(oElement);

                        // One ROW per distinct phase id.
                        oPhaseList.add(oPhaseElement);

                     }
                  } else {
                  	// Logged when no phase leads to any end node; the empty list is returned.
                  	if( (m_oLogger != null) )
                  		m_oLogger.LogWarning("getJobPhaseTimes: fpc non configurato con tempi e nodi");
                  }
               }
            } else {
            	// Logged when the order has no end date; the empty list is returned.
            	if( (m_oLogger != null) )
            		m_oLogger.LogWarning("getJobPhaseTimes: manca end_date nel job!!");
               }

         }
         catch( final Exception oException )
         {
            // Any exception discards the rows and returns null.
            oPhaseList = null;
            if( (m_oLogger != null) )
               m_oLogger.LogThrown("ERROR in getJobPhaseTimes: ", oException);
            else
               oException.printStackTrace( );
         }
         finally
         {
            try
            {
               if(oPreparedStatement != null ) oPreparedStatement.close();
               oPreparedStatement = null;
            }
            catch(Exception oCloseException)
            {
               if( (m_oLogger != null) )
                  m_oLogger.LogThrown("Error during oPreparedStatement.close ", oCloseException);
               else
                  oCloseException.printStackTrace( );
            }

            try
            {
               if( oResultSet != null ) oResultSet.close();
               oResultSet = null;
            }
            catch( final Exception oCloseException )
            {
               if( (m_oLogger != null) )
                  m_oLogger.LogThrown("Error during oResultSet.close ", oCloseException);
               else
                  oCloseException.printStackTrace( );
            }
            try
            {
               m_oDatabaseManager.closeConnection(oConnection);
            }
            catch( final Exception oCloseException )
            {
               if( (m_oLogger != null) )
                  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oCloseException);
               else
                  oCloseException.printStackTrace( );
            }
         }
      }

      // null after errors or a missing calendar, empty when nothing could be scheduled.
      return oPhaseList;
   }

/**
 * Customer-order version of getJobPhaseTimes, used by the delay report. It always reads
 * select_customer_order_by_code and passes true to getJobFpc and setPhaseAndNodeTime. It returns
 * early: null when a working day cannot be found, the empty list when no phase was configured. The
 * ROW layout matches getJobPhaseTimes.
 */
private List getCOPhaseTimes( String sJobId, String sReportName ) {

		PreparedStatement oPreparedStatement = null;	
		java.sql.ResultSet oResultSet = null;		
		List oPhaseList;

		java.sql.Connection oConnection = null;
		List oList = new ArrayList();
		Hashtable oFpcTable = new Hashtable();
		Hashtable oFpcPhaseTable = new Hashtable();
		Hashtable oNodeTable = new Hashtable();
		oPhaseList = new ArrayList();

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			
			try {
				String sFpc = null;
				String sEndDate = null;
				// The order code is the only parameter; the last matching row supplies fpc and end
				// date.
				oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_customer_order_by_code" ) );
				oPreparedStatement.setString( 1, sJobId );
				oResultSet = oPreparedStatement.executeQuery();
				while( oResultSet.next() ) {
					sFpc = oResultSet.getString( "fpc_id" );
					sEndDate = oResultSet.getString( "end_date" );
				}
				
				/* verifica che il job abbia una data di fine */
				if( sEndDate != null ) {
					
					// Gathers the order's own fpc plus the fpc of each of its items.
					oFpcTable = getJobFpc( sJobId, sFpc, true );
					if( oFpcTable != null ) {
						Set oFpcSet = oFpcTable.keySet();
						Iterator oFpcIterator = oFpcSet.iterator();
						while( oFpcIterator.hasNext() ) {
							/* ricavo la fpc corrente */
							sFpc = (String)oFpcIterator.next();
							/* ottengo il nodo massimo che la fpc coinvolge */
							oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_max_fpc_node" ) );
							oPreparedStatement.setString( 1, sFpc );
							oPreparedStatement.setString( 2, sFpc );
							oResultSet = oPreparedStatement.executeQuery();	
							if( oResultSet.next() ) {
								int iEndNode = oResultSet.getInt( "node_to" );
								
								oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_standard_working_time" ) );
								oResultSet = oPreparedStatement.executeQuery();
								while( oResultSet.next() ) {
									String sEndTime = oResultSet.getString( "end_time" );
									String sEndDateTime = sEndDate + " " + sEndTime;
									Calendar oNodeToCalendar = new GregorianCalendar();
									oNodeToCalendar.setTime( m_oExtendDateFormat.parse( sEndDateTime ) );
									/* verifico il giorno di fine della fpc */
									oNodeToCalendar = checkDay( oNodeToCalendar );
									// A missing calendar row abandons the whole order; returning
									// here still runs the finally and returns the connection.
									if( oNodeToCalendar  == null ) {
										oList = null;
										// oList exists only to carry this null.
										return( oList );
									}
									/* memorizzo il nodo del fpc corrente con la data di fine fpc in un hashtable, che successivamente servirà per calcolare a ritorso */
									oNodeTable.put( iEndNode, oNodeToCalendar );
									/* setto i vari tempi delle fasi e dei nodi partendo dall'ultimo nodo */
									setPhaseAndNodeTime( iEndNode,  sFpc, oNodeToCalendar, sJobId, oFpcPhaseTable, oNodeTable, true );
								}								
								
							}					
						}
						
						/* a questo punto costruisco le righe del report */
						
						Set oPhaseIdSet = oFpcPhaseTable.keySet();
						
						// No phase leads to any end node, so the empty list goes back to the delay
						// report, which then makes its own result null.
						if( ( oPhaseIdSet == null ) || ( oPhaseIdSet.isEmpty() ) ) {
							if( m_oLogger != null ) m_oLogger.LogWarning( "getCOPhaseTimes: fpc non configurato con tempi e nodi" );
							// The returned list is empty here.
							return( oPhaseList );
						}
						
						Iterator oPhaseIterator = oPhaseIdSet.iterator();
						while( oPhaseIterator.hasNext() ) {
							FpcXPhase oFpcXPhase = (FpcXPhase)oFpcPhaseTable.get( oPhaseIterator.next() );
							String sPhaseId = oFpcXPhase.getSphaseId();
							long lPhaseDuration = oFpcXPhase.getlDuration();
							int iNodeFrom = oFpcXPhase.getNode_from();
							int iNodeTo = oFpcXPhase.getNode_to();
							int iPhaseIndex = 0;
							String sDescription = oFpcXPhase.getsDescription();
							
							oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fase_data" ) );
							oPreparedStatement.setString( 1, sPhaseId );
							oResultSet = oPreparedStatement.executeQuery();
							if( oResultSet.next() ) {
								iPhaseIndex = oResultSet.getInt( "number" );
							}
							
							String sPhaseStart = "";
							String sPhaseEnd = "";
							String sPhaseMaxStart = "";	
							String sPhaseMaxEnd = "";
							
							// START, END and the maximum times stay "" when the from node was not
							// reached by the walk.
							if( ( (Calendar)oNodeTable.get( iNodeFrom ) ) != null	) {
								
								long lNodeFromTime = ( (Calendar)oNodeTable.get( iNodeFrom ) ).getTimeInMillis();
								long lDelay = oFpcXPhase.getlDelay();
								// Same arithmetic as in getJobPhaseTimes: the delay moves the
								// start and is taken out of the working block.
								lPhaseDuration -= lDelay;
								Calendar oStart = new GregorianCalendar();
								oStart.setTimeInMillis( lNodeFromTime + lDelay );
								sPhaseStart = m_oExtendDateFormat.format( oStart.getTime() );
								Calendar oEnd = (Calendar)oStart.clone(); 
								// The end is found by adding the block over working time from the
								// delayed start.
								oEnd.setTimeInMillis( checkTimeTo( oStart, lPhaseDuration ) );
								sPhaseEnd = m_oExtendDateFormat.format( oEnd.getTime() );
								// AS_SOON_AS_POSSIBLE phases get no slack; other phases count back
								// from the to node.
								if( oFpcXPhase.getsStart().equalsIgnoreCase( "AS_SOON_AS_POSSIBLE" ) ) {
									sPhaseMaxStart = sPhaseStart;
									sPhaseMaxEnd = sPhaseEnd;
								} else {
									if( ( (Calendar)oNodeTable.get( iNodeFrom ) ) != null	) {
										Calendar oMaxStart = new GregorianCalendar();
										// The latest start is the to-node time minus the block
										// length in working time.
										oMaxStart.setTimeInMillis( checkTimeFrom( (Calendar)oNodeTable.get( iNodeTo ), lPhaseDuration ) );
										sPhaseMaxStart = m_oExtendDateFormat.format( oMaxStart.getTime() );
										// Integer.valueOf gives the same key as the autoboxing
										// used elsewhere, so both lookups find the same node.
										sPhaseMaxEnd = m_oExtendDateFormat.format( ( (Calendar)oNodeTable.get( Integer.valueOf( iNodeTo ) ) ).getTime() );
									}									
								}	
							}
							
							Element oPhaseElement = new Element( "ROW" );
							Element oElement;
							oElement = new Element( "JOB_ID" );
							oElement.setText( sJobId );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "PHASE_ID" );
							oElement.setText( sPhaseId );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "PHASE_DESCRIPTION" );
							oElement.setText( sDescription );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "START" );
							oElement.setText( sPhaseStart );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "END" );
							oElement.setText( sPhaseEnd );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "MAX_START" );
							oElement.setText( sPhaseMaxStart );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "MAX_END" );
							oElement.setText( sPhaseMaxEnd );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "TIME" );
							oElement.setText( getFormattedTime( Long.valueOf( lPhaseDuration ) ) );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "INDEX" );
							oElement.setText( String.valueOf( iPhaseIndex ) );
							oPhaseElement.addContent( oElement );
							// One ROW per distinct phase id of the order.
							oPhaseList.add( oPhaseElement );
						}
												
					}
					
				} else {
					if( m_oLogger != null )  m_oLogger.LogWarning( "getCOPhaseTimes: manca end_date nel job!!" );
				}

			} catch (Exception e) {
				// Any exception discards the rows and returns null.
				oPhaseList = null;
				if( m_oLogger != null )  m_oLogger.LogThrown ( "ERROR in getCOPhaseTimes: ", e );
				else e.printStackTrace();
			} finally {
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if( m_oLogger != null )  m_oLogger.LogThrown ( "Error during oPreparedStatement.close ", e );
					else e.printStackTrace();
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
					oResultSet = null;
				} catch (Exception e) {
					if( m_oLogger != null )  m_oLogger.LogThrown ( "Error during oResultSet.close ", e );
					else e.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );
				} catch (Exception e) {
					if( m_oLogger != null )  m_oLogger.LogThrown ( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else e.printStackTrace();
				}
			}
			
		}
		
		// null after an exception or a missing calendar day, otherwise the rows built.
		return( oPhaseList );

	}

	/**
	 * Averages phase times per model over the closed jobs in a date range, optionally for one
	 * model (sModel) and one fpc (sParamFpc). Level>1 phases add ready-made per-model times and
	 * item counts; other phases share the job's total phase time among its items by object count.
	 * Returns ROW elements per model and phase, or, with isForNeurax, rows per model and time
	 * category.
	 */
	private List getModelsTimes( String sParam1, String sParam2, String sModel, String sParamFpc, boolean isForNeurax )
	{
		ResultSet oResultSet = null;
		ResultSet oResultSet1 = null;
		ResultSet oResultSet2 = null;
		ResultSet oResultSet3 = null;

		PreparedStatement oPreparedStatement = null;
		Connection oConnection = null;

		// model id → (phase id → PHASE element whose time and counter attributes accumulate); the
		// values are stored as text and re-parsed on every update.
		Map oModelsTable = new HashMap();
		List oModelsList = new ArrayList();
		// Filled only when isForNeurax is true, and returned instead of oModelsList.
		List oNeuraxModelsList = new ArrayList();

		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				Date oDateFrom = null, oDateTo = null;

				SimpleDateFormat DateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );

				// Without a start date the range runs from N configured months ago to today, and
				// the computed dates replace the parameters so the rows show them.
				if ( sParam1.equals( "" ) || sParam1.equalsIgnoreCase( "null" ) )
				{
					int iNumMonths = m_oNOS2Configuration.getNumMonthsParam();

					Calendar oTodayCalendar = Calendar.getInstance();
					oDateTo = new Date( oTodayCalendar.getTimeInMillis() );

					// Calendar is lenient, so a negative month rolls into the previous year.
					// Example: month index 1 minus 3 months gives -2, which becomes month index 10
					// of the previous year.
					oTodayCalendar.set( Calendar.MONTH, oTodayCalendar.get( Calendar.MONTH ) - iNumMonths );
					oDateFrom = new Date( oTodayCalendar.getTimeInMillis() );

					// The computed bounds are written back as yyyy-MM-dd text into the PARAM_1 and
					// PARAM_2 columns of every row.
					sParam1 = DateFormatter.format( oDateFrom );
					sParam2 = DateFormatter.format( oDateTo );
				}
				else
				{
					try
					{
						// An unparsable start date leaves oDateFrom null, so no query runs and the
						// empty list is returned.
						oDateFrom = new Date( DateFormatter.parse( sParam1 ).getTime() );
					}
					catch ( Exception ex )
					{
					}

					if ( oDateFrom != null )
					{
						try
						{
							oDateTo = new Date( DateFormatter.parse( sParam2 ).getTime() );
						}
						catch ( Exception ex )
						{
							// An unparsable end date makes the range a single day.
							oDateTo = oDateFrom;
						}
					}
				}

				// Both bounds are needed; otherwise the method returns the empty list.
				if ( oDateFrom != null && oDateTo != null )
				{
					// SQL para obtener todos los trabajos cerrados.
					oPreparedStatement = oConnection.prepareStatement( ( sModel != null ? m_oXMLSqlProperties.getProperty( "select_closed_jobs_by_model" ) : m_oXMLSqlProperties.getProperty( "select_closed_jobs" ) ) );

					// Both closed-jobs queries take the two dates; the by-model variant also takes
					// the model as third parameter.
					oPreparedStatement.setDate( 1, oDateFrom );
					oPreparedStatement.setDate( 2, oDateTo );
					if ( sModel != null )
						oPreparedStatement.setString( 3, sModel );

					// Recorremos todos los trabajos cerrados.
					oResultSet = oPreparedStatement.executeQuery();

					Element oPhaseElement = null;

					// Shared by all jobs and phases; each level>1 result row overwrites them
					// before use.
					double dModelJobPhaseTime = 0.0;
					int iModelJobPhaseCounter = 0;

					while ( oResultSet.next() )
					{
						// Obtenemos el identificador del trabajo.
						String sJobId = oResultSet.getString( "id" );

						// The job id is logged for every closed job read.
						m_oLogger.LogInfo( ":::::: " + sJobId );

						// Obtenemos todos los articulos pertenecientes a cada trabajo.
						oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_job_items_fpc" ) );

						oPreparedStatement.setString( 1, sJobId );
						oResultSet1 = oPreparedStatement.executeQuery();

						while ( oResultSet1.next() )
						{
							// The fpc passes when there is no filter, when it equals the filter in
							// any case, or when filter and fpc are "_DW" and "default" in either
							// order.
							String sFpc = oResultSet1.getString( "fpc_id" );

							// Hacemos el control de si este FPC está incluido en el parámetro FPC pasado
							// o si el FPC del trabajo es un FPC válido ( o no ).
							if ( ( sParamFpc != null && sParamFpc.equalsIgnoreCase( sFpc ) ) || sParamFpc == null || ( sParamFpc.equalsIgnoreCase( "_DW" ) && sFpc.equalsIgnoreCase( "default" ) ) || ( sParamFpc.equalsIgnoreCase( "default" ) && sFpc.equalsIgnoreCase( "_DW" ) ) )
							{
								// Obtenemos las fases de este FPC con su descripción.
								oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_x_phase_4" ) );

								oPreparedStatement.setString( 1, sFpc );

								oResultSet2 = oPreparedStatement.executeQuery();

								String model_id;

								while ( oResultSet2.next() )
								{
									String sPhaseId = oResultSet2.getString( "phase_id" );
									String sPhaseDescription = oResultSet2.getString( "phase_description" );
									String sFpcDescription = oResultSet2.getString( "fpc_description" );
									String sTimeCategoryId = oResultSet2.getString( "time_category_id" );

									int iFpcIndex = oResultSet2.getInt( "fpc_index" );
									int iPhaseNumber = oResultSet2.getInt( "phase_number" );

									// level decides between the per-model query (above 1) and
									// sharing the job time by item objects (1 or less).
									int iLevelNum = oResultSet2.getInt( "level" );

									// Creamos un elemento que luego se copiará para cada modelo.
									oPhaseElement = new Element( "PHASE" );

									// Template PHASE element; every model gets its own clone, and
									// its attributes are copied into the output rows.
									oPhaseElement.setAttribute( "id", sPhaseId );

									oPhaseElement.setAttribute( "fpc_id", sFpc );
									oPhaseElement.setAttribute( "fpc_description", sFpcDescription );
									oPhaseElement.setAttribute( "fpc_index", String.valueOf( iFpcIndex ) );

									oPhaseElement.setAttribute( "phase_number", String.valueOf( iPhaseNumber ) );
									oPhaseElement.setAttribute( "description", sPhaseDescription );

									oPhaseElement.setAttribute( "time_category", sTimeCategoryId );

									// Level above 1: the query returns time, num_items and
									// model_id per model for this phase and job.
									if ( iLevelNum > 1 )
									{
										oPreparedStatement = ( sModel != null ? oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_phase_model_time_by_model" ) ) : oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_phase_model_time" ) ) );

										// Parameters: phase id, job id, and for the by-model
										// variant the model.
										oPreparedStatement.setString( 1, sPhaseId );
										oPreparedStatement.setString( 2, sJobId );
										if ( sModel != null )
											oPreparedStatement.setString( 3, sModel );

										oResultSet3 = oPreparedStatement.executeQuery();

										while ( oResultSet3.next() )
										{
											// time is read as text and parsed as a double; a
											// non-numeric value throws into the outer catch.
											dModelJobPhaseTime = Double.valueOf( oResultSet3.getString( "time" ) ).doubleValue();
											iModelJobPhaseCounter = oResultSet3.getInt( "num_items" );

											model_id = oResultSet3.getString( "model_id" );

											// Example: a model already seen in this phase with
											// time 300000 and counter 2 receiving time 150000 and
											// 1 item becomes time 450000.0 and counter 3.
											if ( oModelsTable.containsKey( model_id ) )
											{
												Map oPhasesMap = (Map) oModelsTable.get( model_id );

												if ( oPhasesMap.containsKey( sPhaseId ) )
												{
													// El modelo ya ha sido añadido, actualizamos sus datos.
													Element oModelPhaseElement = (Element) oPhasesMap.get( sPhaseId );

													// The running total is re-parsed from the attribute,
													// so precision follows Double.toString.
													double dModelTime = Double.parseDouble( oModelPhaseElement.getAttributeValue( "time" ) );
													dModelTime += dModelJobPhaseTime;

													int iModelCount = Integer.parseInt( oModelPhaseElement.getAttributeValue( "counter" ) );
													iModelCount += iModelJobPhaseCounter;

													oModelPhaseElement.setAttribute( "time", String.valueOf( dModelTime ) );
													oModelPhaseElement.setAttribute( "counter", String.valueOf( iModelCount ) );

													oPhasesMap.put( sPhaseId, oModelPhaseElement );
													oModelsTable.put( model_id, oPhasesMap );
												}
												else
												{
													// First time of this model in this phase: the clone
													// starts with this row's time and item count.
													Element oModelPhaseElement = (Element) oPhaseElement.clone();

													oModelPhaseElement.setAttribute( "time", String.valueOf( dModelJobPhaseTime ) );
													oModelPhaseElement.setAttribute( "counter", String.valueOf( iModelJobPhaseCounter ) );

													oPhasesMap.put( sPhaseId, oModelPhaseElement );

													oModelsTable.put( model_id, oPhasesMap );
												}
											}
											else
											{
												// First time of this model at all: a new phase map
												// is created for it.
												Element oModelPhaseElement = (Element) oPhaseElement.clone();

												oModelPhaseElement.setAttribute( "time", String.valueOf( dModelJobPhaseTime ) );
												oModelPhaseElement.setAttribute( "counter", String.valueOf( iModelJobPhaseCounter ) );

												Map oPhasesMap = new HashMap();

												oPhasesMap.put( sPhaseId, oModelPhaseElement );

												oModelsTable.put( model_id, oPhasesMap );
											}
										}
									}
									else
									{
										// get_job_phase_time takes the job id then the phase id
										// and returns the total time spent on the phase.
										oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_job_phase_time" ) );

										oPreparedStatement.setString( 1, sJobId );
										oPreparedStatement.setString( 2, sPhaseId );

										oResultSet3 = oPreparedStatement.executeQuery();

										// Calculamos el tiempo empleado en la fase "sPhaseId" para el trabajo "sJobId".
										if ( oResultSet3.next() )
										{
											// A zero total or no row adds nothing for this phase.
											long lTotalPhaseTime = oResultSet3.getLong( "time" );

											if ( lTotalPhaseTime != 0 )
											{
												// Obtenemos las operaciones de la fase para este trabajo.
												Element oTimePhaseElement = getJobPhaseOperationsTodo2( sJobId, oResultSet2, sModel );

												// TOT_OPERATIONS counts the objects of all items,
												// including those filtered out by sModel, so shares
												// are fractions of the whole job. A missing
												// TOT_OPERATIONS makes valueOf throw into the outer
												// catch.
												int iJobObjectsNum = Integer.valueOf( oTimePhaseElement.getChildText( "TOT_OPERATIONS" ) ).intValue();

												// The total time was already tested above; a zero
												// object count adds nothing.
												if ( iJobObjectsNum != 0 && lTotalPhaseTime != 0 )
												{
													List oItemElements = oTimePhaseElement.getChildren( "ITEM" );

													if ( oItemElements != null && !oItemElements.isEmpty() )
													{
														for ( Iterator oItemsIterator = oItemElements.iterator(); oItemsIterator.hasNext(); )
														{
															// Obtenemos el elemento "ITEM" correspondiente.
															Element oItemElement = (Element) oItemsIterator.next();

															// Object count of this item from
															// getJobPhaseOperationsTodo2.
															int iItemObjectsNum = Integer.valueOf( oItemElement.getAttributeValue( "num_objects" ) ).intValue();

															// El tiempo de la fase se reparte según la parte de objetos del articulo.
															double dItemPerc = ( (double) iItemObjectsNum / (double) iJobObjectsNum );
															// Example: total 600000 ms, job 10 objects, item
															// with 4 objects gives 0.4 × 600000 = 240000 ms for
															// the item's model.
															double dItemPhaseTime = ( (double) lTotalPhaseTime * dItemPerc );

															// Obtenemos el identificador del modelo.
															model_id = oItemElement.getAttributeValue( "model_id" );

															// Items without a model id, or whose share is zero,
															// are skipped.
															if ( !model_id.equals( "" ) && dItemPhaseTime != 0.0 )
															{
																if ( oModelsTable.containsKey( model_id ) )
																{
																	Map oPhasesMap = (Map) oModelsTable.get( model_id );

																	if ( oPhasesMap.containsKey( sPhaseId ) )
																	{
																		// El modelo ya ha sido añadido, actualizamos sus datos.
																		Element oModelPhaseElement = (Element) oPhasesMap.get( sPhaseId );

																		double dItemTime = Double.parseDouble( oModelPhaseElement.getAttributeValue( "time" ) );
																		dItemTime += dItemPhaseTime;

																		int iItemCount = Integer.parseInt( oModelPhaseElement.getAttributeValue( "counter" ) );
																		// On this path the counter counts items, one per
																		// item share, not objects.
																		iItemCount++;

																		oModelPhaseElement.setAttribute( "time", String.valueOf( dItemTime ) );
																		oModelPhaseElement.setAttribute( "counter", String.valueOf( iItemCount ) );

																		oPhasesMap.put( sPhaseId, oModelPhaseElement );
																		oModelsTable.put( model_id, oPhasesMap );
																	}
																	else
																	{
																		// El modelo aún no ha sido añadido, lo creamos y añadimos los datos.
																		Element oModelPhaseElement = (Element) oPhaseElement.clone();

																		// The new entry starts with this item's share and a
																		// counter of 1.
																		oModelPhaseElement.setAttribute( "time", String.valueOf( dItemPhaseTime ) );
																		oModelPhaseElement.setAttribute( "counter", "1" );

																		oPhasesMap.put( sPhaseId, oModelPhaseElement );
																		oModelsTable.put( model_id, oPhasesMap );
																	}
																}
																else
																{
																	// El modelo aún no ha sido añadido, lo creamos y añadimos los datos.
																	Element oModelPhaseElement = (Element) oPhaseElement.clone();

																	oModelPhaseElement.setAttribute( "time", String.valueOf( dItemPhaseTime ) );
																	oModelPhaseElement.setAttribute( "counter", "1" );

																	Map oPhasesMap = new HashMap();

																	oPhasesMap.put( sPhaseId, oModelPhaseElement );

																	oModelsTable.put( model_id, oPhasesMap );
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}

					// Una vez terminado, construimos las filas del resultado.
					if ( !oModelsTable.isEmpty() )
					{
						// One output ROW per model and phase; models with an empty id are left
						// out.
						for( Iterator oModelsIterator = oModelsTable.keySet().iterator(); oModelsIterator.hasNext(); )
						{
							String model_id = (String) oModelsIterator.next();

							// A null model id skips the model, like an empty one.
							if ( model_id != null && ! model_id.equals( "" ) )
							{
								// Per model, so category totals are not shared between models.
								Map oCategoryMap = new HashMap();

								Map oPhaseMap = (Map) oModelsTable.get( model_id );

								if ( !oPhaseMap.isEmpty() )
								{
									for ( Iterator oPhaseIterator = oPhaseMap.keySet().iterator(); oPhaseIterator.hasNext(); )
									{
										// Element order in the row: MODEL_ID, PARAM_1, PARAM_2,
										// optional PARAM_FPC, FPC_ID, FPC_DESCRIPTION, PHASE_NUM,
										// PHASE_ID, PHASE_DESCRIPTION, TIME, QTY.
										Element oModelElement = new Element( "ROW" );

										oModelElement.addContent( ( new Element( "MODEL_ID" ) ).setText( model_id ) );

										oModelElement.addContent( ( new Element( "PARAM_1" ) ) .setText( sParam1 ) );
										oModelElement.addContent( ( new Element( "PARAM_2" ) ) .setText( sParam2 ) );

										// Si se ha pasado un FPC como parámetro, lo añadimos a la fila.
										if ( sParamFpc != null )
											oModelElement.addContent( ( new Element( "PARAM_FPC" ) ) .setText( sParamFpc ) );

										// The phase key read here is the one whose stored element
										// fills the rest of the row.
										String sPhaseId = (String) oPhaseIterator.next();

										Element oModelPhaseElement = (Element) oPhaseMap.get( sPhaseId );

										oModelElement.addContent( ( new Element( "FPC_ID" ) ) .setText( oModelPhaseElement.getAttributeValue( "fpc_id" ) ) );
										oModelElement.addContent( ( new Element( "FPC_DESCRIPTION" ) ) .setText( oModelPhaseElement.getAttributeValue( "fpc_description" ) ) );

										oModelElement.addContent( ( new Element( "PHASE_NUM" ) ) .setText( oModelPhaseElement.getAttributeValue( "phase_number" ) ) );

										oModelElement.addContent( ( new Element( "PHASE_ID" ) ) .setText( oModelPhaseElement.getAttributeValue( "id" ) ) );
										oModelElement.addContent( ( new Element( "PHASE_DESCRIPTION" ) ) .setText( oModelPhaseElement.getAttributeValue( "description" ) ) );

										// The accumulated total in milliseconds and its counter.
										double dTime = Double.parseDouble( oModelPhaseElement.getAttributeValue( "time" ) );
										double dQty = Double.parseDouble( oModelPhaseElement.getAttributeValue( "counter" ) );

										// Average per counted unit in minutes. Example: time
										// 900000 ms over counter 3 gives 300000 ms, i.e. 5
										// minutes.
										double dAvgTimeInMinutes = ( dTime / dQty ) / 60000;

										// Rounded to whole minutes, so averages under 30 seconds
										// show as 0.
										long lAvgTimeInMinutes = Math.round( dAvgTimeInMinutes );

										oModelElement.addContent( ( new Element( "TIME" ) ) .setText( String.valueOf( lAvgTimeInMinutes ) ) );

										oModelElement.addContent( ( new Element( "QTY" ) ) .setText( oModelPhaseElement.getAttributeValue( "counter" ) ) );

										oModelsList.add( oModelElement );

										if ( isForNeurax )
										{
											// Realizamos el cálculo del tiempo por categoría.
											String sTimeCategory = oModelPhaseElement.getAttributeValue( "time_category" );

											// Category sums use the unrounded average in
											// milliseconds.
											long lAvgTimeInMillis = Math.round( dTime / dQty );

											// Example: two phases of category A averaging 120000
											// and 60000 ms give 180000 ms for A.
											if ( oCategoryMap.containsKey( sTimeCategory ) )
											{
												long lCategoryTime = (Long) oCategoryMap.get( sTimeCategory );
												oCategoryMap.put( sTimeCategory, new Long( lCategoryTime + lAvgTimeInMillis ) );
											}
											else
												oCategoryMap.put( sTimeCategory, new Long( lAvgTimeInMillis ) );
										}
									}
								}

								// One row per category of this model, with the requested model,
								// the summed milliseconds and the category id in upper case.
								if ( !oCategoryMap.isEmpty() )
								{
									for ( Iterator oCategoryIterator = oCategoryMap.keySet().iterator(); oCategoryIterator.hasNext(); )
									{
										// Añadimos los resultados a la lista final.
										Element oNeuraxModelElement = new Element( "row" );

										// The text is the requested model, not the model id of the
										// loop.
										oNeuraxModelElement.addContent( ( new Element( "modello" ) ) .setText( sModel ) );

										String sCategoryId = (String) oCategoryIterator.next();
										long lAvgCategoryTime = (Long) oCategoryMap.get( sCategoryId );

										oNeuraxModelElement.addContent( ( new Element( "tempo" ) ) .setText( String.valueOf( lAvgCategoryTime ) ) );
										// toUpperCase uses the default locale.
										oNeuraxModelElement.addContent( ( new Element( "id" ) ) .setText( sCategoryId.toUpperCase() ) );

										oNeuraxModelsList.add( oNeuraxModelElement );
									}
								}
							}
						}
					}
				}
			}
			catch ( Exception ex )
			{
				// Errors are logged, and the lists built so far are returned unchanged.
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in getModelsTimes: ", ex );
				else
					ex.printStackTrace();
			}
			finally
			{
				try
				{
					if ( oPreparedStatement != null )
						oPreparedStatement.close();

					oPreparedStatement = null;
				}
				catch ( Exception ex )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ex );
					else
						ex.printStackTrace();
				}

				try
				{
					if ( oResultSet != null )
						oResultSet.close();

					oResultSet = null;
				}
				catch ( Exception ex )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", ex );
					else
						ex.printStackTrace();
				}

				try
				{
					if ( oResultSet1 != null )
						oResultSet1.close();

					oResultSet1 = null;
				}
				catch ( Exception ex )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", ex );
					else
						ex.printStackTrace();
				}

				try
				{
					if ( oResultSet2 != null )
						oResultSet2.close();

					oResultSet2 = null;
				}
				catch ( Exception ex )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", ex );
					else
						ex.printStackTrace();
				}

				try
				{
					if ( oResultSet3 != null )
						oResultSet3.close();

					oResultSet3 = null;
				}
				catch ( Exception ex )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", ex );
					else
						ex.printStackTrace();
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch ( Exception ex )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", ex );
					else
						ex.printStackTrace();
				}
			}
		}

		// Neither list is null, but either can be empty.
		return ( isForNeurax ? oNeuraxModelsList : oModelsList );
	}

    /*
     * Builds per-model phase time rows (with mean and std. deviation) from closed jobs
     */
	
    private List getModelsTimesGrafic( String sParam1, String sParam2, String sModel, String sParamFpc) {
	// The date-range and fpc filter rules match getModelsTimes, but each contribution is kept as a
	// separate sample in a ";"-joined time attribute. The output then has one ROW per sample in
	// minutes, with the mean, the population standard deviation and a second mean restricted to
	// samples within one standard deviation.
	PreparedStatement oPreparedStatement = null;
	ResultSet oResultSet = null;		
	ResultSet oFpcxPhasesSet = null;
	ResultSet oJobItemsSet = null;
	ResultSet oJobTimeSet = null;
	
	// model id → (phase id → PHASE element whose time attribute lists samples separated by ";").
	Map oModelsTable = new HashMap();
	List oModelsList = new ArrayList();
	
	Connection oConnection;
			
	if( (oConnection = m_oDatabaseManager.getConnection()) != null  ) 
	{
	    try
	    {
		Date oDateFrom = null;
		Date oDateTo = null;			
		    	    			
		SimpleDateFormat DateFormatter = new SimpleDateFormat ("yyyy-MM-dd");
			
		if(sParam1.equals("")||sParam1.equalsIgnoreCase("null")) //ultimi mesi configurati
		{		    
		    int iNumMonths = m_oNOS2Configuration.getNumMonthsParam();

		    Calendar oTodayCalendar = Calendar.getInstance();
		    oDateTo = new Date(oTodayCalendar.getTimeInMillis());
		    // Lenient month arithmetic, as in getModelsTimes: a negative month rolls back into the
		    // previous year.
		    oTodayCalendar.set(Calendar.MONTH, oTodayCalendar.get(Calendar.MONTH)-iNumMonths);
		    oDateFrom = new Date(oTodayCalendar.getTimeInMillis());
		    sParam1 = DateFormatter.format(oDateFrom);
		    sParam2 = DateFormatter.format(oDateTo);
		}else{
		    try {
			oDateFrom = new Date( DateFormatter.parse( sParam1 ).getTime() );
		    }catch(Exception e)
		    {
		    }

		    // An unparsable start date returns the empty list; an unparsable end date makes the
		    // range a single day.
		    if( oDateFrom != null )
		    {
			try {
			    oDateTo = new Date( DateFormatter.parse( sParam2 ).getTime() );
			}catch(Exception e)
			{
			    oDateTo = oDateFrom;
			}
		    }
		}
		
		if( oDateFrom != null && oDateTo != null )
		{					
		    // The by-model variant takes the model as third parameter.
		    oPreparedStatement = oConnection.prepareStatement( sModel != null ? m_oXMLSqlProperties.getProperty( "select_closed_jobs_by_model" ):m_oXMLSqlProperties.getProperty( "select_closed_jobs" ) );				
		    oPreparedStatement.setDate( 1, oDateFrom );
		    oPreparedStatement.setDate( 2, oDateTo );
		    if(sModel != null)
			oPreparedStatement.setString(3, sModel);
				    
		    oResultSet = oPreparedStatement.executeQuery();
				
		    while(oResultSet.next())
		    {
			String sJobId = oResultSet.getString("id");
					
			// Items of each closed job, each with its own fpc.
			oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_job_items_fpc" ) );				
			oPreparedStatement.setString( 1, sJobId );
						
			oJobItemsSet = oPreparedStatement.executeQuery();
						
			while(oJobItemsSet.next()) //tutti gli items/FPC del flusso
			{
			    String sFpc = oJobItemsSet.getString("fpc_id");
			    // Same fpc filter as getModelsTimes: exact match, no filter, or "_DW" and
			    // "default" treated as one.
			    if((sParamFpc != null && sParamFpc.equalsIgnoreCase(sFpc)) || 
			           (sParamFpc==null) ||
				(sParamFpc.equalsIgnoreCase("_DW") && (sFpc.equalsIgnoreCase("default"))) ||
				(sParamFpc.equalsIgnoreCase("default") && (sFpc.equalsIgnoreCase("_DW")))
				)
			    {
				// get_fpc_x_phase_3 supplies the phase columns, level and the level and rate
				// columns read later by getJobPhaseOperationsTodo2.
				oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_x_phase_3" ) );				
				oPreparedStatement.setString( 1, sFpc );
				
				oFpcxPhasesSet = oPreparedStatement.executeQuery();
				
				while(oFpcxPhasesSet.next()) //tutti i nodi 
				{
				    //preparo PHASE ELEMENT
				    String sPhaseId = oFpcxPhasesSet.getString("phase_id");
				    String sPhaseDescription = oFpcxPhasesSet.getString("phase_description");
				    String sFpcDescription = oFpcxPhasesSet.getString("fpc_description");
				    String sTimeCategoryId = oFpcxPhasesSet.getString("time_category_id");
				    int iFpcIndex= oFpcxPhasesSet.getInt("fpc_index");
				    int iPhaseNumber = oFpcxPhasesSet.getInt("phase_number");
				    int iLevelNum = oFpcxPhasesSet.getInt("level");
				    Element oPhaseElement = new Element("PHASE");
				    oPhaseElement.setAttribute("id", sPhaseId);
				    oPhaseElement.setAttribute("fpc_id", sFpc);
				    oPhaseElement.setAttribute("fpc_description", sFpcDescription);
				    oPhaseElement.setAttribute("fpc_index", String.valueOf(iFpcIndex));
				    oPhaseElement.setAttribute("phase_number", String.valueOf(iPhaseNumber));
				    oPhaseElement.setAttribute("description", sPhaseDescription);
				    oPhaseElement.setAttribute("time_category", sTimeCategoryId);
				    
				    // Level above 1: each result row adds one sample for its model; num_items is
				    // not read here, and the counter counts samples.
				    if(iLevelNum > 1) //caso Assembly
				    {
					oPreparedStatement = sModel != null ? oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_phase_item_model_time_by_model" ) ) :
					    oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_phase_item_model_time" ) );		
					oPreparedStatement.setString( 1, sPhaseId );
					oPreparedStatement.setString( 2, sJobId );
					if( sModel != null)
					    oPreparedStatement.setString( 3, sModel );
					
					oJobTimeSet = oPreparedStatement.executeQuery();
					
					while( oJobTimeSet.next() ) 
					{
					    // A non-numeric time throws into the outer catch, and the rows already
					    // built are returned.
					    double dModelJobPhaseTime = Double.valueOf(oJobTimeSet.getString("time"));				
					    String sModelId = oJobTimeSet.getString("model_id");
					    
					    if(oModelsTable.containsKey(sModelId)) //modello già presente nella tabella
					    {
						Map oPhasesMap= (Map) oModelsTable.get(sModelId);
						if(oPhasesMap.containsKey(sPhaseId))  //fase duplicata allora aggiorno time e counter
						{
						    Element oModelPhaseElement = (Element) oPhasesMap.get(sPhaseId);
						    String sModelTime = oModelPhaseElement.getAttributeValue("time");
						    // Example: time "120000.0" becomes "120000.0;90000.0" after a second
						    // sample of 90000 ms.
						    sModelTime = sModelTime + ";" + String.valueOf(dModelJobPhaseTime);
						    int iModelCount = Integer.parseInt(oModelPhaseElement.getAttributeValue("counter"));
						    // The counter follows the number of samples and is shown as QTY.
						    iModelCount++;
						    
						    oModelPhaseElement.setAttribute("time", sModelTime);
						    oModelPhaseElement.setAttribute("counter", String.valueOf(iModelCount));
						    
						    oPhasesMap.put(sPhaseId, oModelPhaseElement);
						    oModelsTable.put(sModelId, oPhasesMap);				
						    
						}else { // modello già esistente ma fase non ancora inserita
						    // The first sample of this phase for an existing model.
						    Element oModelPhaseElement = (Element) oPhaseElement.clone();
						    oModelPhaseElement.setAttribute("time", String.valueOf(dModelJobPhaseTime));
						    oModelPhaseElement.setAttribute("counter", "1");				
						    
						    oPhasesMap.put(sPhaseId, oModelPhaseElement);	
						    oModelsTable.put(sModelId, oPhasesMap);				
						}
					    }else
					    {
							     Element oModelPhaseElement = (Element) oPhaseElement.clone();
							     oModelPhaseElement.setAttribute("time", String.valueOf(dModelJobPhaseTime));
							     oModelPhaseElement.setAttribute("counter", "1");				
							     Map oPhasesMap = new HashMap();
							     oPhasesMap.put(sPhaseId, oModelPhaseElement);										
							     oModelsTable.put(sModelId, oPhasesMap);				
					    }
					}								
				    }else { //caso non assembly
					oPreparedStatement =  oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_job_phase_time" ) );						
					oPreparedStatement.setString(1, sJobId);
					oPreparedStatement.setString(2, sPhaseId);
								
					oJobTimeSet = oPreparedStatement.executeQuery();
								
					if(oJobTimeSet.next())
					{						 
					    // Total time of the phase for the job; zero adds no sample.
					    long lTotalPhaseTime = oJobTimeSet.getLong("time");		
					    if(lTotalPhaseTime != 0L)
					    {
						// Called while the cursor of oFpcxPhasesSet is on this phase row, since
						// the helper reads the level and rate from it.
						Element oTimePhaseElement = getJobPhaseOperationsTodo2(sJobId, oFpcxPhasesSet, sModel);
						// Fraction of the whole job, filtered items included.
						int iJobObjectsNum = Integer.valueOf(oTimePhaseElement.getChildText("TOT_OPERATIONS"));
						if( iJobObjectsNum != 0 && lTotalPhaseTime != 0L  ) {
						    List oItemElements = oTimePhaseElement.getChildren("ITEM");

						    if( oItemElements != null && !oItemElements.isEmpty()) {
							Iterator oItemsIterator = oItemElements.iterator();
							while( oItemsIterator.hasNext() ) {
							    Element oItemElement = (Element) oItemsIterator.next();
							    int iItemObjectsNum = Integer.valueOf(oItemElement.getAttributeValue("num_objects"));
							    
							    // Example: 4 of 10 objects gives 0.4 of the job's phase time as
							    // this item's sample.
							    double dItemPerc = iItemObjectsNum/(double) iJobObjectsNum;
							    double dItemPhaseTime = lTotalPhaseTime*dItemPerc;
							    String sModelId = oItemElement.getAttributeValue("model_id");
							    
							    if( !sModelId.equals("") && dItemPhaseTime != 0) {
								if(oModelsTable.containsKey(sModelId)) //modello già presente nella tabella
								{
								    Map oPhasesMap= (Map) oModelsTable.get(sModelId);
								    if(oPhasesMap.containsKey(sPhaseId))  //fase duplicata allora aggiorno time e counter
								    {
									Element oModelPhaseElement = (Element) oPhasesMap.get(sPhaseId);
									String sItemTime = oModelPhaseElement.getAttributeValue("time");
									// Each item share is its own sample.
									sItemTime = sItemTime + ";" + String.valueOf(dItemPhaseTime);
									int iItemCount = Integer.parseInt(oModelPhaseElement.getAttributeValue("counter"));
									iItemCount++;
										    
									oModelPhaseElement.setAttribute("time", sItemTime);
									oModelPhaseElement.setAttribute("counter", String.valueOf(iItemCount));
									
									oPhasesMap.put(sPhaseId, oModelPhaseElement);
									oModelsTable.put(sModelId, oPhasesMap);				
									    
								    }else { // modello già esistente ma fase non ancora inserita
									Element oModelPhaseElement = (Element) oPhaseElement.clone();
									oModelPhaseElement.setAttribute("time", String.valueOf(dItemPhaseTime));
									oModelPhaseElement.setAttribute("counter", "1");				
									
									oPhasesMap.put(sPhaseId, oModelPhaseElement);	
									oModelsTable.put(sModelId, oPhasesMap);				
								    }
								}else
								{
								    Element oModelPhaseElement = (Element) oPhaseElement.clone();
								    oModelPhaseElement.setAttribute("time", String.valueOf(dItemPhaseTime));
								    oModelPhaseElement.setAttribute("counter", "1");				
								    Map oPhasesMap = new HashMap();
								    oPhasesMap.put(sPhaseId, oModelPhaseElement);										
								    oModelsTable.put(sModelId, oPhasesMap);				
								}							
							    }
							}
						    }
						}
					    }
					}
				    }
				}
			    }
			}
		    }
				
		    // One ROW per sample, grouped by model and phase.
		    if( !oModelsTable. isEmpty() )
		    {
			Iterator oModelsIterator = oModelsTable.keySet().iterator();
			while(oModelsIterator.hasNext())
			{
			    String sModelId = (String) oModelsIterator.next();
						
			    Map oPhaseMap = (Map) oModelsTable.get(sModelId);
			    if( !oPhaseMap.isEmpty() )
			    {
				Iterator oPhaseIterator = oPhaseMap.keySet().iterator();
				while(oPhaseIterator.hasNext())
				{
				    String sPhaseId = (String) oPhaseIterator.next();
							
				    Element oModelPhaseElement = (Element) oPhaseMap.get(sPhaseId);
				    // The sample list of this model and phase.
				    String sTimes = oModelPhaseElement.getAttributeValue("time");
				    
				    List oTimesArray = new ArrayList();
				    StringTokenizer oStringTokenizer = new StringTokenizer(sTimes, ";");
				    while( oStringTokenizer.hasMoreTokens() ) {
					String sTime = oStringTokenizer.nextToken();											
					// Converted from milliseconds to minutes before the statistics; 60*1000 is
					// done in int and fits easily.
					double dTime = (Double.valueOf(sTime))/(60*1000);				
					oTimesArray.add(dTime);
				    }
				    
				    //trovo media
				    double dMean = getMean( oTimesArray );										
				    //calcolo dev.Std.				
				    double dStdDev = getStdDev( oTimesArray );									
										
				    //trovo nuova media entro una deviazione standard
				    List oTimesArray2 = new ArrayList();
				    // Second pass over the same text; the token order matches the first pass.
				    oStringTokenizer = new StringTokenizer(sTimes, ";");
				    while( oStringTokenizer.hasMoreTokens() ) {
					String sTime = oStringTokenizer.nextToken();											
					double dTime = (Double.valueOf(sTime))/(60*1000);
					// The band is inclusive at both ends.
					if( dTime<=(dMean+dStdDev) && dTime>=(dMean-dStdDev) )
					    oTimesArray2.add(dTime);
				    }
				    
				    // The band is never empty: if every sample were farther than one standard
				    // deviation from the mean, the variance would exceed its own square root
				    // squared. Example: 2, 4, 9 minutes give mean 5, deviation about 2.94, band
				    // 2.06–7.94, so MEAN2 is 4.
				    double dMean2 = getMean( oTimesArray2 );										
							
				    oStringTokenizer = new StringTokenizer(sTimes, ";");
				    // Numbers samples from 1 in stored order.
				    int iTimeCount = 1;
				    while( oStringTokenizer.hasMoreTokens() ) {
					String sTime = oStringTokenizer.nextToken();											
					double dTime = (Double.valueOf(sTime))/(60*1000);
					// Each sample is rounded to whole minutes for TIME.
					long lTime = Math.round( dTime );
										
										
					Element oModelElement = new Element("ROW");
					oModelElement.addContent(new Element("MODEL_ID").setText(sModelId));
					oModelElement.addContent(new Element("PARAM_1").setText(sParam1));
					oModelElement.addContent(new Element("PARAM_2").setText(sParam2));
					if(sParamFpc != null)oModelElement.addContent(new Element("PARAM_FPC").setText(sParamFpc));
					
					oModelElement.addContent(new Element("FPC_ID").setText(oModelPhaseElement.getAttributeValue("fpc_id")));
					oModelElement.addContent(new Element("FPC_DESCRIPTION").setText(oModelPhaseElement.getAttributeValue("fpc_description")));
					oModelElement.addContent(new Element("PHASE_NUM").setText(oModelPhaseElement.getAttributeValue("phase_number")));
					oModelElement.addContent(new Element("PHASE_ID").setText(oModelPhaseElement.getAttributeValue("id")));
					oModelElement.addContent(new Element("PHASE_DESCRIPTION").setText(oModelPhaseElement.getAttributeValue("description")));
					oModelElement.addContent(new Element("TIME_NUM").setText(String.valueOf(iTimeCount)));
					oModelElement.addContent(new Element("TIME").setText(String.valueOf(lTime)));
					oModelElement.addContent(new Element("QTY").setText(oModelPhaseElement.getAttributeValue("counter")));
					// MEAN, STDDEV and MEAN2 are rounded to whole minutes and repeated on every
					// sample row.
					oModelElement.addContent(new Element("MEAN").setText(String.valueOf(Math.round(dMean))));
					oModelElement.addContent(new Element("STDDEV").setText(String.valueOf(Math.round(dStdDev))));
					oModelElement.addContent(new Element("MEAN2").setText(String.valueOf(Math.round(dMean2))));
					
					oModelsList.add(oModelElement);
					iTimeCount++;
				    }
				}
			    }				
			}		
		    }		
		}
	    }		
	    catch( Exception e ) 
	    {
		// Errors are logged; the rows built so far are returned.
		if(m_oLogger != null) m_oLogger.LogThrown("ERROR in getModelsTimes: ", e);
		else e.printStackTrace();
	    }
	    finally 
	    {
		try
		{
		    if( oPreparedStatement != null ) oPreparedStatement.close();
		    oPreparedStatement = null;
		}
		catch ( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);else e.printStackTrace(); }

		try
		{
		    if( oResultSet != null ) oResultSet.close();
		    oResultSet = null;
		}
		catch ( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e);else e.printStackTrace(); }
				
		try
		{
		    if( oJobItemsSet != null ) oJobItemsSet.close();
		    oJobItemsSet = null;
		}
		catch ( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e);else e.printStackTrace(); }
				
		try
		{
		    if( oFpcxPhasesSet != null ) oFpcxPhasesSet.close();
		    oFpcxPhasesSet = null;
		}
		catch ( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e);else e.printStackTrace(); }
		
		try
		{
		    if( oJobTimeSet != null ) oJobTimeSet.close();
		    oJobTimeSet = null;
		}
		catch ( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e);else e.printStackTrace(); }
		
		try
		{
		    m_oDatabaseManager.closeConnection( oConnection );
		}
		catch ( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);else e.printStackTrace(); }
	    }
	}
		
	// Never null; empty when no closed job or no sample is found.
	return oModelsList;
    }

  /*
   * Builds one ROW element per phase with the average phase time (in minutes)
   * of the closed jobs of the given fpc in the date range.
   * Without a start date the range is the last configured number of months.
   */
  private List getPhasesTimes(        String sParam1, 
                                String sParam2, 
                                String sParamFpc, 
                                String sLang )
  {
    // The result set for each job and phase is read within one connection; all four result sets
    // are closed only in the finally.
    Connection  oConnection       = null; 
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null, oResultSet1 = null, oResultSet2 = null, oResultSet3 = null;

    // phase id → PHASE element whose time and counter attributes accumulate over jobs.
    Map             oPhasesTable  = new HashMap();
    List            oPhasesList   = new ArrayList();

    //-------------------------------
    // GET DATABASE CONNECTION
    oConnection = m_oDatabaseManager.getConnection();

    if(oConnection != null)
    {
      //-------------------------------
      // GET DATAS FROM DATABASE
      try
      {
        Date dDateFrom            = null;
        Date dDateTo              = null;
        SimpleDateFormat oDateFormatter = new SimpleDateFormat("yyyy-MM-dd");

        // Any start date other than "" or "null" is parsed; otherwise the range is the last N
        // configured months up to today.
        if( !sParam1.equals("") && 
            !sParam1.equalsIgnoreCase("null") )
        {
          try
          {
            dDateFrom             = new Date( oDateFormatter.parse(sParam1).getTime() );
          }
          catch(Exception e){}
          
          // A bad start date leaves both dates null and the empty list is returned.
          if( dDateFrom != null )
          {
            try
            {
              dDateTo             = new Date( oDateFormatter.parse(sParam2).getTime() );
            }
            catch(Exception e)
            {
              dDateTo             = dDateFrom;
            }
          }
        }
        else
        {
          // Same lenient month arithmetic as in the model statistics.
          int iNumMonths          = m_oNOS2Configuration.getNumMonthsParam();
          Calendar oTodayCalendar = Calendar.getInstance(); 

          dDateTo                 = new Date( oTodayCalendar.getTimeInMillis() ); 
          oTodayCalendar.set(Calendar.MONTH, oTodayCalendar.get(Calendar.MONTH)-iNumMonths);
          dDateFrom               = new Date( oTodayCalendar.getTimeInMillis() ); 

          sParam1                 = oDateFormatter.format(dDateFrom);
          sParam2                 = oDateFormatter.format(dDateTo);
        }

        if( dDateFrom != null &&
            dDateTo != null )
        {
          // Parameters: from date, to date, fpc.
          oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_closed_jobs_by_fpc") );
          oPreparedStatement.setDate(1, dDateFrom);
          oPreparedStatement.setDate(2, dDateTo);
          oPreparedStatement.setString(3, sParamFpc);
          oResultSet = oPreparedStatement.executeQuery();

          //-------------------------------
          // FOR EACH JOBS
          while( oResultSet.next() )
          {
            // Each closed job of the fpc is processed on its own.
            String    sJobId        = oResultSet.getString("id");

            //-------------------------------
            // GET FPCX_PHASES
            oPreparedStatement            = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("get_fpc_x_phase_3") );
            // The phase list of the fpc is read again for each job.
            oPreparedStatement.setString(1, sParamFpc);
            oResultSet2       = oPreparedStatement.executeQuery();

            //-------------------------------
            // FOR EACH FPCX PHASE
            while( oResultSet2.next() )
            {
              String      sPhaseId        = oResultSet2.getString("phase_id" );
              String      sPhaseDescription = oResultSet2.getString("phase_description" );
              String      sFpcDescription = oResultSet2.getString("fpc_description" );
              int         iFpcIndex       = oResultSet2.getInt("fpc_index" );
              int         iPhaseNumber    = oResultSet2.getInt("phase_number" );
              // A null level is treated as "item", which makes the counter count items.
              String      sLevelId        = oResultSet2.getString("sub_assembly_level_id") != null ? oResultSet2.getString("sub_assembly_level_id") : "item";

              Element     oPhaseElement   = new Element("PHASE");
              oPhaseElement.setAttribute("id",                      sPhaseId);
              oPhaseElement.setAttribute("fpc_id",                  sParamFpc);
              oPhaseElement.setAttribute("fpc_description",         sFpcDescription);
              oPhaseElement.setAttribute("fpc_index",               String.valueOf(iFpcIndex));
              oPhaseElement.setAttribute("phase_number",            String.valueOf(iPhaseNumber));
              oPhaseElement.setAttribute("description",             sPhaseDescription );
              // level_id is translated through the resource bundle when the rows are written.
              oPhaseElement.setAttribute("level_id",                sLevelId );

              //-------------------------------
              // GET JOB PHASE TIME FOR SELECTED PHASE_ID 
              oPreparedStatement    = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("get_job_phase_time") );
              // Job id then phase id, as for the other callers of get_job_phase_time.
              oPreparedStatement.setString(1, sJobId);
              oPreparedStatement.setString(2, sPhaseId);
              oResultSet3           = oPreparedStatement.executeQuery(); 
             
              //-------------------------------
              // IF JOB PHASE TIME FOUND
              if( oResultSet3.next() )
              {
                // The total time of the phase for this job.
                long      lTotalJobPhaseTime          = oResultSet3.getLong("time");
                double    dTotalJobFpcPhaseTime       = 0;
                int       iLevelObjectsNum            = 0;

                // No model filter, so every item is listed and the shares add back to the total
                // time, up to rounding.
                Element     oTimePhaseElement       = getJobPhaseOperationsTodo2( sJobId, oResultSet2, null );
                // A missing TOT_OPERATIONS throws into the outer catch.
                int         iJobObjectsNum          = Integer.valueOf( oTimePhaseElement.getChildText("TOT_OPERATIONS") );

                // A zero object count leaves both sums 0, so the job adds nothing for this phase.
                if( iJobObjectsNum != 0 )
                {
                  if( lTotalJobPhaseTime != 0 )
                  {
                    List lItemElements  = oTimePhaseElement.getChildren("ITEM");
                    
                    if( lItemElements != null &&
                        !lItemElements.isEmpty() )
                    {
                      // share the job phase time among the items by their number of objects
                      Iterator          oItemsIterator    = lItemElements.iterator();
                      while( oItemsIterator.hasNext() )
                      {
                        Element         oItemElement    = (Element)oItemsIterator.next();
                        int             iItemObjectsNum = Integer.valueOf(oItemElement.getAttributeValue("num_objects"));
                        // Share of this item: its objects over the job's objects.
                        double          dItemPerc       = iItemObjectsNum / (double)iJobObjectsNum;
                        double          dItemPhaseTime  = lTotalJobPhaseTime * dItemPerc;
                        
                        // Sum of the item shares.
                        dTotalJobFpcPhaseTime += dItemPhaseTime;

                        // The counter counts objects unless the level is item, where it counts
                        // items. Example: level piece with items of 3 and 5 pieces adds 8; level
                        // item with two items adds 2.
                        if( !sLevelId.equalsIgnoreCase("item") )
                        {
                          iLevelObjectsNum+=iItemObjectsNum;
                        }
                        else
                        {
                          iLevelObjectsNum++;
                        }
                      }
                    }
                  }
                }

                // A job contributes only with a nonzero count and a nonzero time.
                if( iLevelObjectsNum != 0 &&
                    dTotalJobFpcPhaseTime != 0.0 )
                {
                  // First job with this phase creates the entry; later jobs add to time and
                  // counter.
                  if( !oPhasesTable.containsKey( sPhaseId ) )
                  {
                    Element oPhaseTimeElement = (Element)oPhaseElement.clone();

                    oPhaseTimeElement.setAttribute("time", String.valueOf(dTotalJobFpcPhaseTime));
                    oPhaseTimeElement.setAttribute("counter", String.valueOf(iLevelObjectsNum));

                    oPhasesTable.put( sPhaseId, oPhaseTimeElement );
                  }
                  else
                  {
                    Element oPhaseTimeElement = (Element)oPhasesTable.get( sPhaseId );
                    double  dTime      = Double.parseDouble( oPhaseTimeElement.getAttributeValue("time") );

                    // Totals run across all jobs in the range.
                    dTime += dTotalJobFpcPhaseTime;

                    int iCount = Integer.parseInt( oPhaseTimeElement.getAttributeValue("counter") );
                    
                    iCount += iLevelObjectsNum;

                    oPhaseTimeElement.setAttribute("time", String.valueOf(dTime));
                    oPhaseTimeElement.setAttribute("counter", String.valueOf(iCount));

                    oPhasesTable.put( sPhaseId, oPhaseTimeElement );
                  }
                }
              }
            }
          }

          //-------------------------------
          // PHASES TABLE TO XML CONTENT
          //-------------------------------
          if( !oPhasesTable.isEmpty() )
          {
            // One ROW per phase id.
            Iterator  oPhasesIterator = oPhasesTable.keySet().iterator();

            while( oPhasesIterator.hasNext() )
            {
              String  sPhaseId       = (String)oPhasesIterator.next();
              Element oPhaseElement   = new Element("ROW");
              
              oPhaseElement.addContent( new Element("PHASE_ID").setText(sPhaseId) );
              oPhaseElement.addContent( new Element("PARAM_1").setText(sParam1) );
              oPhaseElement.addContent( new Element("PARAM_2").setText(sParam2) );
              oPhaseElement.addContent( new Element("PARAM_FPC").setText(sParamFpc) );

              Element oTimePhaseElement = (Element)oPhasesTable.get( sPhaseId );

              oPhaseElement.addContent( new Element("FPC_ID").setText(oTimePhaseElement.getAttributeValue("fpc_id")) );
              oPhaseElement.addContent( new Element("FPC_DESCRIPTION").setText(oTimePhaseElement.getAttributeValue("fpc_description")) );
              oPhaseElement.addContent( new Element("PHASE_NUM").setText(oTimePhaseElement.getAttributeValue("phase_number")) );
              oPhaseElement.addContent( new Element("PHASE_ID").setText(oTimePhaseElement.getAttributeValue("id")) );
              oPhaseElement.addContent( new Element("PHASE_DESCRIPTION").setText(oTimePhaseElement.getAttributeValue("description")) );

              // A bundle is built per row for the requested language.
              Nos2Bundle oBundle = new Nos2Bundle( sLang, "neuralRB" );

              // The key is the level id plus "_level", e.g. "piece_level" or "item_level".
              oPhaseElement.addContent( new Element("LEVEL_ID").setText(oBundle.get(oTimePhaseElement.getAttributeValue("level_id")+"_level")) );

              double   dTime              = Double.parseDouble( oTimePhaseElement.getAttributeValue("time") );
              double   dQty               = Double.parseDouble( oTimePhaseElement.getAttributeValue("counter") );
              // Average in minutes per object or item. Example: 1,800,000 ms over 6 gives 5
              // minutes.
              double   dAvgTimeInMinutes  = (dTime / dQty) / 60000;
              long     lAvgTimeInMinutes  = Math.round(dAvgTimeInMinutes);

              oPhaseElement.addContent( new Element("TIME").setText(String.valueOf(lAvgTimeInMinutes)) );
              oPhasesList.add( oPhaseElement );
            }
          }
        }  
      }
      catch(Exception ex)
      {
        // Errors are logged; rows already added are returned.
        if( m_oLogger != null )
        {
          m_oLogger.LogThrown( "ERROR in getPhaseTimes: ", ex );
        }
        else
        {
          ex.printStackTrace();
        }
      }
      finally
      {
        try{ if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
        try{ if( oResultSet != null ) oResultSet.close(); oResultSet = null; } catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }
        try{ if( oResultSet1 != null ) oResultSet1.close(); oResultSet1 = null; } catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }
        try{ if( oResultSet2 != null ) oResultSet2.close(); oResultSet2 = null; } catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }
        try{ if( oResultSet3 != null ) oResultSet3.close(); oResultSet3 = null; } catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }
        
        try
        {
          m_oDatabaseManager.closeConnection( oConnection );
        }
        catch(Exception ex)
        {
          if( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", ex );
          }
          else
          {
            ex.printStackTrace();
          }
        }
      }
    }

    // Never null.
    return oPhasesList;
  }

    /**
     * Builds one ROW element per phase of every fpc of the job (or customer order),
     * with the computed phase time.
     */
    private List getJobPhaseTimes2(String sJobId, String reportName ) {

        // Lists the phases of the fpc of each item of a job, or of a customer order when the
        // report name starts with co_. Each ROW has the job id, phase id, fpc index, description
        // and a TIME from setFpcPhaseTime in plain milliseconds. Items that share an fpc repeat
        // its phases. Returns null on an exception.
        long lPhaseTime;

        String sFpcId = null;
        String sPhaseid = null;
        String sPhaseDescription = null;
        int iPhaseIndex = 0;

        Element oElement = null;
        Element oJobElement = null;
        Element oPhaseId = null;
        Element oPhaseIndex = null;
        Element oPhaseDescription = null;
        Element oPhaseTime = null;

        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        ResultSet oResultSet1 = null;

        Connection oConnection = null;
        List oPhaseList = new ArrayList();

        oConnection = m_oDatabaseManager.getConnection();

        // Without a connection the empty list is returned.
        if (oConnection == null) {

            return oPhaseList;

        }

        // Set from the report name and passed to the item query choice and to setFpcPhaseTime.
        boolean isCustomerOrderReport = false;

        try {

            if(reportName.startsWith("co_")) {
                isCustomerOrderReport = true;
            }

            // Both queries take the order id and yield fpc_id per item.
            String sqlJobItems = "get_job_items_fpc";
            if(isCustomerOrderReport) {
                sqlJobItems = "get_co_items_fpc";
            }

            oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( sqlJobItems ) );

            oPreparedStatement.setString( 1, sJobId );

            oResultSet = oPreparedStatement.executeQuery();

            // Item order drives row order.
            while( oResultSet.next() ) {

                sFpcId = oResultSet.getString("fpc_id");
                // get_fpc_x_phase_2 takes the fpc id and supplies phase_id, phase_description,
                // fpc_index and the level, rate, time and delay columns.
                oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_x_phase_2" ) );
                oPreparedStatement.setString( 1, sFpcId );
                oResultSet1 = oPreparedStatement.executeQuery();
                while( oResultSet1.next() ) {                     

                    sPhaseid = oResultSet1.getString("phase_id");
                    sPhaseDescription = oResultSet1.getString("phase_description");
                    iPhaseIndex =  oResultSet1.getInt("fpc_index");

                    // Reads the current row of oResultSet1, so it must run before next() moves the
                    // cursor.
                    lPhaseTime = setFpcPhaseTime( oResultSet1, sJobId, sFpcId, isCustomerOrderReport );

                    oElement = new Element( "ROW" );
                    oJobElement = new Element( "JOB_ID" ).setText( sJobId );
                    oPhaseId = new Element( "PHASE_ID" ).setText(sPhaseid);
                    oPhaseIndex = new Element( "FPC_INDEX" ).setText( String.valueOf( iPhaseIndex ) );
                    oPhaseDescription = new Element( "PHASE_DESCRIPTION" ).setText( sPhaseDescription );
                    // TIME is a plain millisecond count here, unlike the formatted TIME of the
                    // schedules.
                    oPhaseTime = new Element( "TIME" ).setText( String.valueOf( lPhaseTime ) );

                    oElement.addContent(oJobElement);
                    oElement.addContent(oPhaseId);
                    oElement.addContent(oPhaseIndex);
                    oElement.addContent(oPhaseDescription);
                    oElement.addContent(oPhaseTime);

                    // Each fpc row gives one ROW, with no merging of repeated phases.
                    oPhaseList.add( oElement );

                }

            }

        } catch( Exception e ) {

        	// Any exception discards the rows.
        	oPhaseList = null;

        	if( m_oLogger != null ) {

				m_oLogger.LogThrown( "ERROR in getJobPhaseTimes2: ", e );

        	} else {

				e.printStackTrace();

        	}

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

        // null after an exception, otherwise the rows in item and phase order.
        return oPhaseList;

    }

    /**
     * Builds one ROW element per distinct phase of the fpcs of the job (or customer order),
     * with its index and description.
     */
    private List getJobPhases( String sJobId, String sReportName ) {


        // Builds one ROW per distinct phase id over all fpcs of the order, with the first
        // fpc_index seen and the phase description. Returns the empty list without a connection
        // and null on exceptions.
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Hashtable oFpcTable = new Hashtable();
        Hashtable oFpcPhaseTable = new Hashtable();
        ArrayList oPhaseList = new ArrayList();
        Element oElement = null;
        Element oTmpElement = null;
        boolean isCustomerOrderReport = false;

        Connection oConnection = null;

        oConnection = m_oDatabaseManager.getConnection();

        if( oConnection == null ) {

            return oPhaseList;

        }

        try {


            // A co_ name selects the customer-order queries.
            if(sReportName.startsWith("co_")) {
                isCustomerOrderReport = true;
            }

            String fpcId = null;

            // The order query yields the order's own fpc_id; the last row wins.
            String sqlOrder = "select_job_2";
            if(isCustomerOrderReport) {
                sqlOrder = "select_customer_order_by_code";
            } 

            oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( sqlOrder ) );

            oPreparedStatement.setString( 1, sJobId );

            oResultSet = oPreparedStatement.executeQuery();

            // fpcId stays null when the order is not found; getJobFpc then adds only the item
            // fpcs.
            while( oResultSet.next() ) {

                fpcId =  oResultSet.getString("fpc_id");

            }

            // Retrieve the fpcs of the job or customer order
            oFpcTable = getJobFpc(sJobId, fpcId ,isCustomerOrderReport);

            // getJobFpc returns a table in every case.
            if (oFpcTable != null) {

                Set oFpcSet = oFpcTable.keySet();

                Iterator oFpcIterator = oFpcSet.iterator();
                // Collect the phases of each fpc
                while (oFpcIterator.hasNext()) {

                    fpcId = (String) oFpcIterator.next();

                    // get_fpc_phase_list takes the fpc id and yields phase_id and fpc_index.
                    oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_phase_list" ) );

                    oPreparedStatement.setString( 1, fpcId );

                    oResultSet = oPreparedStatement.executeQuery();

                    while( oResultSet.next() ) {

                        String phaseId = oResultSet.getString( "phase_id" );
                        int phaseIndex = oResultSet.getInt( "fpc_index" );
                        // The first fpc that contains a phase decides its index.
                        if( !oFpcPhaseTable.containsKey(phaseId) ) {

                           oFpcPhaseTable.put( phaseId, phaseIndex );

                        }

                    }
                }

                // Rows come out in Hashtable order.
                Set oPhaseIdSet = oFpcPhaseTable.keySet();

                if ( (oPhaseIdSet != null) && (oPhaseIdSet.size() != 0) ) {

                    String phaseId = null;
                    String phaseDescription = null;
                    int phaseIndex = 0;

                    Iterator oPhaseIterator = oPhaseIdSet.iterator();

                    while (oPhaseIterator.hasNext()) {

                        phaseId = (String) oPhaseIterator.next();

                        // Stored as autoboxed Integer and unboxed here.
                        phaseIndex = (Integer) oFpcPhaseTable.get(phaseId);

                        // Stays "" when select_phase has no row.
                        phaseDescription = "";

                        // select_phase takes the phase id and yields its description.
                        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_phase" ) );

                        oPreparedStatement.setString( 1, phaseId );

                        oResultSet = oPreparedStatement.executeQuery();

                        if( oResultSet.next() ) {

                            phaseDescription = oResultSet.getString("description");

                        }

                        oElement = new Element( "ROW" );

                        oTmpElement = new Element( "JOB_ID" );

                        oTmpElement.setText( sJobId );

                        oElement.addContent( oTmpElement );

                        oTmpElement = new Element( "PHASE_ID" );

                        oTmpElement.setText( phaseId );

                        oElement.addContent( oTmpElement );

                        oTmpElement = new Element( "PHASE_INDEX" );

                        oTmpElement.setText( String.valueOf( phaseIndex ));

                        oElement.addContent( oTmpElement );

                        // The description is written under TPM_DESCRIPTION.
                        oTmpElement = new Element( "TPM_DESCRIPTION" );

                        oTmpElement.setText( phaseDescription );

                        oElement.addContent( oTmpElement );

                        oPhaseList.add( oElement );

                    }

                }

            }

        } catch( Exception e ) {

        	// Any exception discards the rows.
        	oPhaseList = null;

        	if( m_oLogger != null ) {

				m_oLogger.LogThrown( "ERROR in getJobPhaseTimes: ", e );

        	} else {

				e.printStackTrace();

        	}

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

        // null after an exception.
        return oPhaseList;

    }

    /**
     * Walks the phases of the fpc backwards from the given node, filling the phase table
     * and the earliest time of each node, recursing on each node_from.
     */
    private void setPhaseAndNodeTime( int iNodeTo, String fpcId, Calendar oNodeToCalendar, String sJobId, Hashtable oFpcPhaseTable, Hashtable oNodeTable, boolean isCustomerOrderReport ) {
        // Connection borrowed for each recursion level, so the depth of the phase graph sets how
        // many connections are open at once.
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Connection oConnection = null;

        oConnection = m_oDatabaseManager.getConnection();

        if( oConnection != null ) {
            try {

                // The query takes the fpc and the to node and yields every phase that ends at that
                // node, with its from node, delay, start rule, index, description and time
                // columns.
                oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_x_phase_by_node_to" ) );
                oPreparedStatement.setString( 1, fpcId );
                oPreparedStatement.setInt( 2, iNodeTo);
                oResultSet = oPreparedStatement.executeQuery();

                while( oResultSet.next() ){

                    String phaseId = oResultSet.getString("phase_id");
                    int iNodeFrom = oResultSet.getInt("node_from");
                    // delay is read as int and widened; the same column is also added into the
                    // duration by setFpcPhaseTime.
                    long lDelay = oResultSet.getInt("delay");
                    String sStart = oResultSet.getString("start");
                    long lDuration = 0l;
                    int phaseIndex = oResultSet.getInt("fpc_index");
                    String sDescription = oResultSet.getString("phase_description");
                                            
                    // Duration in milliseconds for this order, delay included; it reads the
                    // current row, so it must come before next().
                    lDuration = setFpcPhaseTime(oResultSet,sJobId,fpcId,isCustomerOrderReport);

                    FpcXPhase fpcXPhase = new FpcXPhase();

                    fpcXPhase.setSphaseId(phaseId);
                    fpcXPhase.setNode_from(iNodeFrom);
                    fpcXPhase.setNode_to(iNodeTo);
                    fpcXPhase.setlDelay(lDelay);
                    fpcXPhase.setsStart(sStart);
                    fpcXPhase.setlDuration(lDuration);
                    fpcXPhase.setsFpcId(fpcId);
                    fpcXPhase.setiFpcIndex(phaseIndex);
                    fpcXPhase.setsDescription((sDescription));

                    // The first fpc to reach a phase id stores it.
                    if( !oFpcPhaseTable.containsKey(phaseId) ) {

                        oFpcPhaseTable.put(phaseId,fpcXPhase);

                    } else{

                        // update phase already in table
                        FpcXPhase oFpcXPhaseToUpdate = (FpcXPhase) oFpcPhaseTable.get(phaseId);

                        // A phase id already stored is merged only when it spans the same nodes in
                        // a different fpc. Example: 2 h in fpc A and 1 h in fpc B become 3 h,
                        // keeping the larger delay.
                        if ( (oFpcXPhaseToUpdate.getNode_from() == iNodeFrom) &&
                             (oFpcXPhaseToUpdate.getNode_to() == iNodeTo) &&
                             (!oFpcXPhaseToUpdate.getsFpcId().equalsIgnoreCase(fpcId)) ) {

                            // Durations of the same phase in several fpcs add up.
                            oFpcXPhaseToUpdate.setlDuration(oFpcXPhaseToUpdate.getlDuration() + lDuration );

                            // The larger delay wins.
                            if (oFpcXPhaseToUpdate.getlDelay() < lDelay) {
                               oFpcXPhaseToUpdate.setlDelay(lDelay);
                            }

                            // Update table !
                            oFpcPhaseTable.remove( phaseId );
                            // Re-inserted under the same key; the stored object was already
                            // updated in place.
                            oFpcPhaseTable.put( phaseId, oFpcXPhaseToUpdate );
                        }
                    }

                    // The from-node time counts back from the to-node time by this phase's own
                    // duration over working hours; 0 if no earlier working day exists.
                    long lNodeFromTime = checkTimeFrom( oNodeToCalendar, lDuration );

                    Calendar oNodeFromCalendar = new GregorianCalendar();

                    oNodeFromCalendar.setTimeInMillis(lNodeFromTime);

                    // Each node keeps its earliest time. Example: a node reached at 10:00 by one
                    // branch and 09:00 by another keeps 09:00.
                    if ( !oNodeTable.containsKey(iNodeFrom) ) {
                        // adding a new node
                        oNodeTable.put(iNodeFrom, oNodeFromCalendar);
                    } else {
                        // update node
                        Calendar oCalendarToUpdate = (Calendar) oNodeTable.get(iNodeFrom);
                        // Only an earlier time replaces the stored one.
                        if ( oCalendarToUpdate.getTimeInMillis() > oNodeFromCalendar.getTimeInMillis() ) {
                            Integer nodeFrom = Integer.valueOf(iNodeFrom);
                            oNodeTable.remove(nodeFrom);
                            oNodeTable.put( iNodeFrom, oNodeFromCalendar);
                        }
                    }

                    // Recursion uses this branch's own time even when the node table keeps an
                    // earlier one, so every path is walked back to the start of the graph.
                    setPhaseAndNodeTime(iNodeFrom, fpcId, oNodeFromCalendar, sJobId, oFpcPhaseTable,oNodeTable,isCustomerOrderReport );
                }

        } catch (Exception e) {

            // Errors are logged; tables keep what was added so far.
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
	}

	/**
	 * Returns round(base time × rate × quantity) + delay in milliseconds for the current row of
	 * oResultSet. The quantity is 1 for level job, the item count for level item, and otherwise
	 * the sum over the items of this fpc of the objects at that level. Example: time 60000, rate
	 * 1.5, quantity 4, delay 30000 gives 390000. Returns 0 on any error.
	 */
	private long setFpcPhaseTime( ResultSet oResultSet, String sJobId, String sFpcId, boolean isCustomerOrder )
	{
		String sSubAssemblyLevelId;
		String sQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet1 = null;
		ResultSet oResultSet2 = null;
		Connection oConnection;
		long lTime = 0;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// All four columns come from the caller's current row.
				sSubAssemblyLevelId = oResultSet.getString( "sub_assembly_level_id" );
				double dRate = oResultSet.getDouble( "rate" );
				long lBaseTime = oResultSet.getLong( "time" );
				long lDelay = oResultSet.getLong( "delay" );

				// A null or empty level counts as piece.
				if( sSubAssemblyLevelId == null || sSubAssemblyLevelId.equals( "" ) )
				{
					sSubAssemblyLevelId = "piece";
				}

				int iQty = 0;
				int iTemp = 0;
				// Level job means one unit for the whole order.
				if( sSubAssemblyLevelId.equalsIgnoreCase( "job" ) )
					iQty = 1;
				else if( sSubAssemblyLevelId.equalsIgnoreCase( "item" ) )
				{
					// Both queries take the order id; the first column of the last row is the item
					// count.
					sQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "get_customer_order_num_items" ) :
							m_oXMLSqlProperties.getProperty( "get_num_items" );
					oPreparedStatement = oConnection.prepareStatement( sQuery );
					oPreparedStatement.setString( 1, sJobId );
					oResultSet1 = oPreparedStatement.executeQuery();
					// Only the last row counts.
					while( oResultSet1.next() )
					{
						iQty = oResultSet1.getInt( 1 );
					}
				}
				else
				{
					// Both queries take the order id and the fpc and yield one id per item.
					sQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_items_by_fpc_co" ) :
							m_oXMLSqlProperties.getProperty( "select_job_items_by_fpc" );
					oPreparedStatement = oConnection.prepareStatement( sQuery );
					oPreparedStatement.setString( 1, sJobId );
					oPreparedStatement.setString( 2, sFpcId );
					oResultSet1 = oPreparedStatement.executeQuery();

					// Sum, item by item, the objects of the sub-assembly level (by model first, then by BOM)
					while( oResultSet1.next() )
					{
						// Each item is counted separately and added into iTemp.
						String sItemObjectId = oResultSet1.getString( "id" );
						iQty = 0;
						String sBomCategoryId = "";
						String sBomCategoryId2 = "";
						String sModelId = "";
						String sModelId2 = "";
						// Default fallback query; the category-based and machining levels replace
						// it below, and levels not listed keep empty model and category ids.
						sQuery = m_oXMLSqlProperties.getProperty( "get_item_objects_by_bom" );
						if( sSubAssemblyLevelId.equalsIgnoreCase( "piece" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "piece";
							sModelId2 = sModelId = "piece";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "subpiece" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "subpiece";
							sModelId2 = sModelId = "subpiece";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "piece_and_subpiece" ) )
						{
							sBomCategoryId = "piece";
							sBomCategoryId2 = "subpiece";
							sModelId = "piece";
							sModelId2 = "subpiece";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "frame" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "frame";
							sModelId2 = sModelId = "frame";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "sash" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "sash";
							sModelId2 = sModelId = "sash";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "mullion" ) )
						{
							// These levels use category codes as parameters with the
							// category-based fallback query.
							sBomCategoryId2 = sBomCategoryId = "8060";
							sModelId = sModelId2 = "mullion";
							sQuery = m_oXMLSqlProperties.getProperty( "get_item_objects_by_bom_category" );
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "transom" ) )
						{
							sBomCategoryId = sBomCategoryId2 = "8070";
							sModelId = sModelId2 = "transom";
							sQuery = m_oXMLSqlProperties.getProperty( "get_item_objects_by_bom_category" );
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "louvre" ) )
						{
							sBomCategoryId = "8310";
							sBomCategoryId2 = "8300";
							sModelId = sModelId2 = "louvre";
							sQuery = m_oXMLSqlProperties.getProperty( "get_item_objects_by_bom_category" );
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "glass" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "glass";
							sModelId = sModelId2 = "glass";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "panel" ) )
						{
							sBomCategoryId2 = sBomCategoryId = "panel";
							sModelId = sModelId2 = "panel";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "frame_and_sash" ) )
						{
							// Two-part levels pass both parts, so one query counts both kinds of
							// object.
							sModelId = sBomCategoryId = "sash";
							sModelId2 = sBomCategoryId2 = "frame";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "mullion_and_transom" ) )
						{
							sBomCategoryId = "8060";
							sBomCategoryId2 = "8070";
							sModelId = "mullion";
							sModelId2 = "transom";
							sQuery = m_oXMLSqlProperties.getProperty( "get_item_objects_by_bom_category" );
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "mullion_facade" ) )
						{
							sBomCategoryId = sBomCategoryId2 = "mullion_facade";
							sModelId = sModelId2 = "mullion_facade";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "transom_facade" ) )
						{
							sBomCategoryId = sBomCategoryId2 = "transom_facade";
							sModelId = sModelId2 = "transom_facade";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "mullion_facade_and_transom_facade" ) )
						{
							sBomCategoryId = "mullion_facade";
							sBomCategoryId2 = "transom_facade";
							sModelId = "mullion_facade";
							sModelId2 = "transom_facade";
						}
						else if( sSubAssemblyLevelId.equalsIgnoreCase( "machining" ) )
						{
							sBomCategoryId = sBomCategoryId2 = "piece";
							sModelId = sModelId2 = "machining";
							// Machinings count pieces that have machinings.
							sQuery = m_oXMLSqlProperties.getProperty( "select_item_piece_with_machinings" );
						}
						// The model query is tried first; its parameters are the two model ids and
						// the item id.
						oPreparedStatement = oConnection.prepareStatement(
								m_oXMLSqlProperties.getProperty( "get_item_objects_by_model" ) );
						oPreparedStatement.setString( 1, sModelId );
						oPreparedStatement.setString( 2, sModelId2 );
						oPreparedStatement.setString( 3, sItemObjectId );
						oResultSet2 = oPreparedStatement.executeQuery();
						if( oResultSet2.next() )
							iQty = oResultSet2.getInt( 1 );

						// A zero from the model query falls back to the level's own query with the
						// same three-parameter layout.
						if( iQty == 0 )
						{
							oPreparedStatement = oConnection.prepareStatement( sQuery );
							oPreparedStatement.setString( 1, sBomCategoryId );
							oPreparedStatement.setString( 2, sBomCategoryId2 );
							oPreparedStatement.setString( 3, sItemObjectId );
							oResultSet2 = oPreparedStatement.executeQuery();
							if( oResultSet2.next() )
								iQty = oResultSet2.getInt( 1 );
						}

						// Per-item counts add up into iTemp, which becomes the quantity after the
						// loop.
						iTemp += iQty;
						oResultSet2.close();
					}
					// Quantity for the levels counted per item.
					iQty = iTemp;
				}

				// Math.round of a double returns a long; the delay is added after rounding.
				lTime = Math.round( lBaseTime * dRate * iQty ) + lDelay;
			}
			catch( Exception e )
			{
				// lTime stays 0 when any step throws.
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "ERROR in setFpcPhaseTime: ",e );
				}
				else
				{
					e.printStackTrace();
				}
			}
			finally
			{
				try {
					if( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ",e );
					}
					else
					{
						e.printStackTrace();
					}
				}
				try {
					if( oResultSet1 != null )
						oResultSet1.close();
					oResultSet1 = null;
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet1.close ",e );
					}
					else
					{
						e.printStackTrace();
					}
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ",e );
					}
					else
					{
						e.printStackTrace();
					}
				}
			}
		}
		// 0 also when no connection was available.
		return( lTime );
	}

	// Goes back day by day until a working day in the calendar table is found
	private Calendar checkDay( Calendar oCalendar )
	{
		// Moves back day by day until check_calendar_day reports a working day, and returns a copy
		// of the input calendar set to that day at the same clock time. Returns null when a day
		// has no calendar row or on any error.
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;
		Calendar oDayCalendar = null;

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// Working copy of the instant; it moves back one day per non-working day.
				java.util.Date oDate = oCalendar.getTime();
				boolean bFlag = false;
				// Each day re-prepares the query; the previous statement and result set are
				// replaced without closing.
				while( !bFlag )
				{
					oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "check_calendar_day" ) );
					oPreparedStatement.setDate( 1, new Date( oDate.getTime() ) );
					oResultSet = oPreparedStatement.executeQuery();
					if( oResultSet.next() )
					{
						String sDayType = oResultSet.getString( "day_type" );
						int iWorkingDay = oResultSet.getInt( "working_day" );
						// A day is working only when day_type is "lav" in any case and working_day
						// is nonzero.
						if( sDayType.equalsIgnoreCase( "lav" ) && iWorkingDay != 0 )
							bFlag = true;
						else
						{
							// Stepping through a Calendar keeps the clock time and handles month
							// and year boundaries.
							Calendar oTempCalendar = ( Calendar )oCalendar.clone();
							oTempCalendar.setTime( oDate );
							oTempCalendar.add( Calendar.DAY_OF_YEAR, -1 );
							oDate = oTempCalendar.getTime();
						}
					}
					else
					{
						// No row for the date: the calendar does not cover it, so the caller gets
						// null.
						if( m_oLogger != null )
						{
							m_oLogger.LogError( "ERROR: calendaio non presente per l'anno " + new Date( oDate.getTime() ) );
						}
						return( null );
					}
				}
				// The copy keeps the input's time zone and other settings.
				oDayCalendar = ( Calendar )oCalendar.clone();
				oDayCalendar.setTime( oDate );
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "ERROR in checkDay: ",e );
				}
				else
				{
					e.printStackTrace();
				}
			}
			finally
			{
				try {
					if( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ",e );
					}
					else
					{
						e.printStackTrace();
					}
				}
				try {
					if( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				} catch (Exception e) {
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ",e );
					}
					else
					{
						e.printStackTrace();
					}
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ",e );
					}
					else
					{
						e.printStackTrace();
					}
				}
			}
		}
		// null on errors, missing calendar rows or no connection.
		return( oDayCalendar );
	}

    /**
     * Metodo che restituisce il primo giorno lavorativo a partire da p_oCalendar (incluso)
     */
    private Calendar checkNextDay(Calendar p_oCalendar) {

      // Forward counterpart of checkDay: steps ahead a day at a time until a working day is found,
      // keeping the clock time. Returns null when the date has no calendar row or on errors, which
      // are only logged when a logger exists.
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;
      Calendar oNewCalendar = null;

      java.util.Date oDay = null;

      Connection oConnection = null;

      // 1. Ottengo la connessione al database
      if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {

        try {

          // Preleva l'indicativo del giorno
          oDay = p_oCalendar.getTime();

          // The loop re-queries the calendar for each candidate day.
          boolean isDayOk = false;

          while( !isDayOk ) {

            // 2. Ottengo i parametri della query
            oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "check_calendar_day" ) );

            // The date parameter carries the whole instant; the query compares it against the
            // calendar table.
            oPreparedStatement.setDate( 1, new Date( oDay.getTime() ) );

            // 3. Eseguo la query
            oResultSet = oPreparedStatement.executeQuery();
            // isBeforeFirst is false for a result with no rows, which means the calendar does not
            // cover the day.
            if( !oResultSet.isBeforeFirst() ) {
              if( m_oLogger != null ) m_oLogger.LogError( "ERROR: calendaio non presente per l'anno " + new Date( oDay.getTime() ) );
              return( null );
            }
            // Every row for the day is read; each non-working row moves the candidate ahead by one
            // day.
            while( oResultSet.next() ) {

              String sDayType = oResultSet.getString( "day_type" );
              int iWorkingDay = oResultSet.getInt( "working_day" );

              // Same working-day rule as checkDay.
              if( sDayType.equalsIgnoreCase( "lav" ) && iWorkingDay != 0 )  {
                isDayOk = true;
              }
              else {

                // Stepping a copy of the original calendar keeps its zone and clock time.
                Calendar nextDay = (Calendar)p_oCalendar.clone();
                nextDay.setTime( oDay );
                nextDay.add( Calendar.DAY_OF_YEAR, 1 );
                oDay = nextDay.getTime();

              }

            }

          }

          // Ottengo il Calendar del giorno lavorativo trovato
          oNewCalendar = (Calendar)p_oCalendar.clone();

          // The result is the input calendar's copy moved to the found day.
          oNewCalendar.setTime( oDay );

        }
        catch( Exception e ) {
            // Errors leave oNewCalendar null.
            if( m_oLogger != null ) {
              m_oLogger.LogThrown( "ERROR in checkNextDay: ", e );
            }
        }
        finally {

            try {
              if( oPreparedStatement != null ) {
                oPreparedStatement.close();
              }
              oPreparedStatement = null;
            }
            catch( Exception e ) {
              if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
              }
              else {
                e.printStackTrace();
              }
            }

            try {
              if( oResultSet != null ) {
                oResultSet.close();
              }
              oResultSet = null;
            }
            catch( Exception e ) {
              if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error during oResultSet.close ", e );
              }
              else {
                e.printStackTrace();
              }
            }

            try {
              m_oDatabaseManager.closeConnection( oConnection );
            }
            catch( Exception e ) {
              if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
              }
              else {
                e.printStackTrace();
              }
            }

        }

      }

      // The caller must handle null; checkTimeTo calls getTime on it directly.
      return oNewCalendar;

    }

    /**
     * Metodo che calcola l'orario "from" sottraendo la durata lDuration dall'orario p_oNodeToCalendar,
     * contando solo l'orario lavorativo (esclusa la pausa pranzo) e tornando ai giorni lavorativi precedenti se necessario.
     * Restituisce 0 se non esiste un giorno lavorativo precedente o in caso di errore
     */
    private long checkTimeFrom(Calendar p_oNodeToCalendar, long lDuration) {

      // Reads the standard working time once and loops until a from time is found. Example with
      // 08:00–17:00 and lunch 12:00–13:00, to 17:00, duration 5 h: 17:00−13:00 = 4 h is too short,
      // 1 h remains from 12:00; then 12:00−08:00 = 4 h covers it, giving 11:00.
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;
      long lNodeFromTime = 0;

      Connection oConnection = null;

      // 1. Ottengo la connessione al database
      if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {

        try {
          // Date part of the current reference instant, in yyyy-mm-dd form from
          // java.sql.Date.toString.
          String sToDate = "";
          // 2. Ottengo i parametri della query
          oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_standard_working_time" ) );

          // 4. Eseguo la query
          oResultSet = oPreparedStatement.executeQuery();
          // One pass per working-time row; with several rows the later rows start from a time
          // already found and the loop does not run again.
          while( oResultSet.next() ) {

            Time oStartTime = oResultSet.getTime( "start_time" );
            Time oEndTime = oResultSet.getTime( "end_time" );
            Time oLunchBreakDuration = oResultSet.getTime( "lunch_break_duration" );
            Time oLunchBreakStartTime = oResultSet.getTime( "lunch_break_start_time" );
            Time oLunchBreakEndTime = null;

            // A lunch break needs both a start and a duration; otherwise only the day's start and
            // end are used.
            if( oLunchBreakDuration != null && oLunchBreakStartTime != null ) {

              // Break end is the start plus the duration's hours and minutes. Example: 12:00 plus
              // 01:00 gives 13:00; seconds are ignored.
              oLunchBreakEndTime = new Time( oLunchBreakStartTime.getTime() +
                                                  ( oLunchBreakDuration.getHours() * 3600 * 1000 ) +
                                                    ( oLunchBreakDuration.getMinutes() * 60 * 1000 ) );

            }

            // 0 is the "not found yet" value; each pass either finds the time or moves the
            // reference earlier.
            while( lNodeFromTime == 0 ) {

              // The day's shift times are rebuilt for the current reference date on each pass.
              sToDate = new Date( p_oNodeToCalendar.getTime().getTime() ).toString();

              // The clones keep the caller's calendar unchanged; only the local reference moves.
              Calendar oStartCalendar = (Calendar)p_oNodeToCalendar.clone();
              Calendar oEndCalendar = (Calendar)p_oNodeToCalendar.clone();
              Calendar oStartBreakCalendar = (Calendar)p_oNodeToCalendar.clone();
              Calendar oEndBreakCalendar = (Calendar)p_oNodeToCalendar.clone();

              // Shift start and end of the reference day.
              oStartCalendar.setTime( m_oExtendDateFormat.parse( sToDate + " " + oStartTime.toString() ) );
              oEndCalendar.setTime( m_oExtendDateFormat.parse( sToDate + " " + oEndTime.toString() ) );

              // Break calendars are set only when a break exists; otherwise they keep the
              // reference time and the two break branches are skipped.
              if( oLunchBreakStartTime != null ) {
                oStartBreakCalendar.setTime( m_oExtendDateFormat.parse( sToDate + " " + oLunchBreakStartTime.toString() ) );
                oEndBreakCalendar.setTime( m_oExtendDateFormat.parse( sToDate + " " + oLunchBreakEndTime.toString() ) );
              }

              // Controllo se l'orario è tra la fine della pausa pranzo e la fine della giornata lavorativa
              if( ( oLunchBreakStartTime != null ) && ( p_oNodeToCalendar.getTimeInMillis() >= oEndBreakCalendar.getTimeInMillis() ) ) {

                // Working time available from the break end back to the reference time.
                long lT1 = p_oNodeToCalendar.getTimeInMillis() - oEndBreakCalendar.getTimeInMillis();

                // controllo se l'intervallo dalla fine della pausa è sufficiente per metterci in mezzo la
                // durata
                if( lDuration <= lT1 ) {
                  // Fits after the break: subtract directly.
                  lNodeFromTime = p_oNodeToCalendar.getTimeInMillis() - lDuration;
                }
                else {
                  // Uses up the afternoon and continues from the start of the break.
                  lDuration = lDuration - lT1;
                  // se non è sufficiente mi sposto all'inizio della pausa
                  p_oNodeToCalendar = oStartBreakCalendar; // Post prima della pausa
                }
              }
              // Controllo se l'orario è tra l'inizio giornata e l'inizio della pausa pranzo
              else if( ( oLunchBreakStartTime != null ) && ( p_oNodeToCalendar.getTimeInMillis() <= oStartBreakCalendar.getTimeInMillis() ) ) {

                // Se l'orario attuale è l'inizio del giorno corrente ( ho fatto una post ) ho bisogno sottrarre un giorno
                if ( ( p_oNodeToCalendar.getTimeInMillis() == oStartCalendar.getTimeInMillis() ) && ( lDuration != 0 ) ) {

                  // At the day's start with time left: continue at the previous working day's
                  // shift end.
                  Calendar oPreviousCalendar = (Calendar)p_oNodeToCalendar.clone();
                  oPreviousCalendar.add( Calendar.DAY_OF_YEAR, -1 );

                  // checkDay skips back over non-working days; null means the calendar has no row,
                  // and the result is 0.
                  oPreviousCalendar = checkDay( oPreviousCalendar );

                  if( oPreviousCalendar == null ) {
                    return 0;
                  }
                  // The previous day's end time is set from its own date string.
                  sToDate = new Date( oPreviousCalendar.getTime().getTime() ).toString();
                  oPreviousCalendar.setTime( m_oExtendDateFormat.parse( sToDate + " " + oEndTime.toString() ) );
                  p_oNodeToCalendar = oPreviousCalendar;
                }
                else{
                  // Working time available from the day's start to the reference time.
                  long lT2 = p_oNodeToCalendar.getTimeInMillis() - oStartCalendar.getTimeInMillis();
                  // controllo se l'intervallo tra l'inizio della giornata è sufficiente per metterci in mezzo la
                  // durata
                  if( lDuration <= lT2 ) {
                    // Fits in the morning: subtract directly.
                    lNodeFromTime = p_oNodeToCalendar.getTimeInMillis() - lDuration;
                  }
                  else {
                    // Uses up the morning and continues from the day's start, where the next pass
                    // moves to the previous day.
                    lDuration = lDuration - lT2;
                    // se non è sufficiente mi sposto all'inizio della giornata
                    p_oNodeToCalendar = oStartCalendar; // Post all'inizio
                  }
                }
              }
              else{
                // Se l'orario attuale è l'inizio del giorno corrente ( ho fatto una post ) ho bisogno sottrarre un giorno
                if ( ( p_oNodeToCalendar.getTimeInMillis() == oStartCalendar.getTimeInMillis() ) && ( lDuration != 0 ) ) {

                  // Reached when there is no lunch break, or when the time lies inside the break;
                  // at the day's start the walk moves to the previous working day.
                  Calendar oPreviousCalendar = (Calendar)p_oNodeToCalendar.clone();
                  oPreviousCalendar.add( Calendar.DAY_OF_YEAR, -1 );

                  oPreviousCalendar = checkDay( oPreviousCalendar );

                  if( oPreviousCalendar == null ) {
                    return 0;
                  }
                  sToDate = new Date( oPreviousCalendar.getTime().getTime() ).toString();
                  oPreviousCalendar.setTime( m_oExtendDateFormat.parse( sToDate + " " + oEndTime.toString() ) );
                  p_oNodeToCalendar = oPreviousCalendar;
                }
                else{
                  // Working time measured from the day's start to the reference time.
                  long lT3 = p_oNodeToCalendar.getTimeInMillis() - oStartCalendar.getTimeInMillis();
                  // controllo se l'intervallo tra l'inizio della giornata è sufficiente per metterci in mezzo la
                  // durata
                  if( lDuration <= lT3 ) {
                    lNodeFromTime = p_oNodeToCalendar.getTimeInMillis() - lDuration;
                  }
                  else {
                    lDuration = lDuration - lT3;
                    // se non è sufficiente mi sposto all'inizio della giornata
                    p_oNodeToCalendar = oStartCalendar; // Post all'inizio
                  }
                }
              }

            }

          }

        }
        catch( Exception e ) {
            if( m_oLogger != null ) {
              m_oLogger.LogThrown( "ERROR in checkTime: ", e );
            }
            else {
              e.printStackTrace();
            }
        }
        finally {

            try {
              if( oPreparedStatement != null ) {
                oPreparedStatement.close();
              }
              oPreparedStatement = null;
            }
            catch( Exception e ) {
              if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
              }
              else {
                e.printStackTrace();
              }
            }

            try {
              if( oResultSet != null ) {
                oResultSet.close();
              }
              oResultSet = null;
            }
            catch( Exception e ) {
              if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error during oResultSet.close ", e );
              }
              else {
                e.printStackTrace();
              }
            }

            try {
              m_oDatabaseManager.closeConnection( oConnection );
            }
            catch( Exception e ) {
              if( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
              }
              else {
                e.printStackTrace();
              }
            }

        }

      }

      // 0 when no earlier working day exists, on errors, or without a connection.
      return lNodeFromTime;

    }

    // Adds the duration to the start time counting only standard working time:
    // the lunch break is skipped and the remainder moves on to the next working day
    private long checkTimeTo(Calendar oNodeFromCalendar, long lDuration) {
        // The caller's calendar is not modified; the local reference moves to clones as the walk
        // goes on.
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        long lNodeToTime = 0;

        Connection oConnection = m_oDatabaseManager.getConnection();

        if (oConnection != null) {
            try {
                // Standard working time: start, end, lunch break start and lunch break duration.
                oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("get_standard_working_time"));
                oResultSet = oPreparedStatement.executeQuery();
                while (oResultSet.next()) {
                    Time oStartTime = oResultSet.getTime("start_time");
                    Time oEndTime = oResultSet.getTime("end_time");
                    Time oLunchBreakDuration = oResultSet.getTime("lunch_break_duration");
                    Time oLunchBreakStartTime = oResultSet.getTime("lunch_break_start_time");

                    Time oLunchBreakEndTime = null;
                    // Break end is the break start plus the duration's hours and minutes.
                    if (oLunchBreakDuration != null && oLunchBreakStartTime != null)
                        oLunchBreakEndTime = new Time(oLunchBreakStartTime.getTime() + (oLunchBreakDuration.getHours() * 3600000) + (oLunchBreakDuration.getMinutes() * 60000));

                    // 0 means not found yet; each pass either finds the end or moves the start
                    // forward.
                    while (lNodeToTime == 0) {
                        // Date part of the current start as yyyy-mm-dd.
                        String sDate = (new Date(oNodeFromCalendar.getTime().getTime())).toString();

                        // Shift and break times rebuilt on the date of the current start.
                        Calendar oStartCalendar = (Calendar) oNodeFromCalendar.clone();
                        Calendar oEndCalendar = (Calendar) oNodeFromCalendar.clone();
                        Calendar oStartBreakCalendar = (Calendar) oNodeFromCalendar.clone();
                        Calendar oEndBreakCalendar = (Calendar) oNodeFromCalendar.clone();

                        oStartCalendar.setTime(m_oExtendDateFormat.parse(sDate + " " + oStartTime.toString()));
                        oEndCalendar.setTime(m_oExtendDateFormat.parse(sDate + " " + oEndTime.toString()));

                        if (oLunchBreakStartTime != null) {
                            oStartBreakCalendar.setTime(m_oExtendDateFormat.parse(sDate + " " + oLunchBreakStartTime.toString()));
                            oEndBreakCalendar.setTime(m_oExtendDateFormat.parse(sDate + " " + oLunchBreakEndTime.toString()));
                        }

                        // Before or at the break: the morning span reaches up to the break start.
                        // Example with lunch 12:00–13:00, start 11:00, 3 h: 1 h fits, 2 h remain
                        // from 13:00, ending at 15:00.
                        if (oLunchBreakStartTime != null && oNodeFromCalendar.getTimeInMillis() <= oStartBreakCalendar.getTimeInMillis()) {
                            // Working time left before the break.
                            long lT1 = oStartBreakCalendar.getTimeInMillis() - oNodeFromCalendar.getTimeInMillis();
                            if (lDuration <= lT1)
                                lNodeToTime = oNodeFromCalendar.getTimeInMillis() + lDuration;
                            else {
                                // The morning is used up; the remainder continues after the break.
                                lDuration -= lT1;
                                // The next pass starts at the break end on the same day.
                                oNodeFromCalendar = oEndBreakCalendar;
                            }
                        } else {
                            // After the break start, or with no break: the span runs to the shift
                            // end.
                            long lT2 = oEndCalendar.getTimeInMillis() - oNodeFromCalendar.getTimeInMillis();
                            if (lDuration <= lT2)
                                lNodeToTime = oNodeFromCalendar.getTimeInMillis() + lDuration;
                            else {
                                // The remainder goes to the next working day's shift start.
                                lDuration -= lT2;
                                Calendar nextDay = (Calendar) oNodeFromCalendar.clone();
                                nextDay.add(Calendar.DAY_OF_YEAR, 1); // Increment 1 day ( 1 as second param)
                                // A null result here throws on the next line, and the method
                                // returns 0.
                                nextDay = checkNextDay(nextDay);

                                sDate = (new Date(nextDay.getTime().getTime())).toString();
                                // The next day starts at the shift start time.
                                nextDay.setTime(m_oExtendDateFormat.parse(sDate + " " + oStartTime.toString()));

                                oNodeFromCalendar = nextDay;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors leave the result at 0.
                if (m_oLogger != null)
                    m_oLogger.LogThrown("ERROR in checkTimeTo: ", e);
                else
                    e.printStackTrace();
            } finally {
                try {
                    if (oPreparedStatement != null) {
                        oPreparedStatement.close();
                        oPreparedStatement = null;
                    }
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    else
                        e.printStackTrace();
                }
                try {
                    if (oResultSet != null) {
                        oResultSet.close();
                        oResultSet = null;
                    }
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

        // 0 on errors or without a connection.
        return lNodeToTime;
    }

    // Report jobAdvancement
    private Element jobAdvancementReport(String sParam1, String sParam2) {

        // Builds a REPORT with one ROW per phase typology of each job whose end date lies between
        // PARAM_1 and PARAM_2. Each row holds the job data, the typology, the estimated
        // operations, the done operations, a finished flag and the operations left. A failing
        // typology skips only its own rows; an exception in the outer loop returns null.
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Element oReportNumElement = null;
        Connection oConnection = null;

        oConnection = m_oDatabaseManager.getConnection();

        if (oConnection != null) {
            try {
                /*
                 * <REPORT> <ROW> <PARAM_1/> <PARAM_2/> <JOB_ID/>
                 * <JOB_DESCRIPTION/> <INPUTDATE/> <END_DATE/> <VOCI/>
                 * <STRUTTURE/> <STATO/> <ID/> <DESCRIPTION/> <PT_NUMBER/>
                 * <OPERATIONS_TODO/> <FINISHED/> <FATTI/> <DA_FARE/> </ROW>
                 * </REPORT>
                 */
                oReportNumElement = new Element("REPORT");

                SimpleDateFormat DateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                java.sql.Date oDateFrom = null;

                // A bad date is logged and leaves that bound null; the empty REPORT is then
                // returned.
                try {
                    oDateFrom = new java.sql.Date(DateFormatter.parse(sParam1).getTime());
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error: ", e);
                    else
                        e.printStackTrace();
                }

                java.sql.Date oDateTo = null;
                try {
                    // The end date follows the same rule.
                    oDateTo = new java.sql.Date(DateFormatter.parse(sParam2).getTime());
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error: ", e);
                    else
                        e.printStackTrace();
                }

                // Without both dates the REPORT has no rows.
                if (oDateFrom != null && oDateTo != null) {
                    // Both dates are query parameters; the rows supply id, description,
                    // insert_date, end_date, voci, strutture and state.
                    oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("get_jobs_by_end_date"));
                    oPreparedStatement.setDate(1, oDateFrom);
                    oPreparedStatement.setDate(2, oDateTo);

                    oResultSet = oPreparedStatement.executeQuery();

                    while (oResultSet.next()) {
                        // The job id is logged for each job read.
                        String sJobId = oResultSet.getString("id");
                        m_oLogger.LogInfo("-------------- " + sJobId);
                        String sJobDescription = oResultSet.getString("description");
                        String sInsertDate = oResultSet.getString("insert_date");
                        String sEndDate = oResultSet.getString("end_date");
                        String sVoices = oResultSet.getString("voci");
                        String sStructures = oResultSet.getString("strutture");
                        String sState = oResultSet.getString("state");

                        // Get list of all phase typologies of the customer order job id
                        List oPhaseTypologies = getPhaseTypologies(sJobId);

                        // getPhaseTypologies returns an empty list, not null, when the job has no
                        // fpc typologies.
                        if (oPhaseTypologies == null || oPhaseTypologies.size() == 0) {
                            // No phase typology for this customer order
                            continue;
                        }

                        // Typology ids come in Hashtable order.
                        Iterator oIterator = oPhaseTypologies.iterator();

                        while (oIterator.hasNext()) {
                            ResultSet oPhaseResult = null;
                            try {
                                String sPhaseTypologyId = (String) oIterator.next();
                                // get_tipologia_fase_data takes the typology id and yields
                                // description, number, operations_number_id, close_when_start and
                                // phase_id.
                                oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("get_tipologia_fase_data"));
                                oPreparedStatement.setString(1, sPhaseTypologyId);

                                oPhaseResult = oPreparedStatement.executeQuery();

                                // Usually one row per typology; each row gives one ROW.
                                while (oPhaseResult.next()) {
                                    String sPhaseTypologyDescription = oPhaseResult.getString("description");
                                    int iNumber = oPhaseResult.getInt("number");

                                    String sOperationsNumberId = oPhaseResult.getString("operations_number_id");
                                    int iCloseWhenStart = oPhaseResult.getInt("close_when_start");// close when start tells how the phase is closed by another phase
                                    // 2: the other phase must be started
                                    // otherwise: the other phase must be completely closed
                                    String sPhaseIdForClosing = oPhaseResult.getString("phase_id");// id of the phase witch must be completed for closing current phase

                                    // The estimate always uses the customer-order variants of the
                                    // count queries.
                                    int iPhaseTypologyEstimatedOperations = getJobPhaseTypologyOperationsTodo(sJobId, sPhaseTypologyId, sOperationsNumberId, true);
                                    // Done operations also come from the customer-order queries.
                                    int iPhaseTypologyOperations = getJobPhaseTypologyOperationsDoneCO(sJobId, sPhaseTypologyId, sOperationsNumberId);

                                    int iClosed = 0;
                                    // Can be negative when more was done than estimated; the
                                    // output then shows 0.
                                    int iOperationsTodo = iPhaseTypologyEstimatedOperations - iPhaseTypologyOperations;

                                    // Closed when an estimate exists and the done count reaches
                                    // it. Example: estimate 10, done 12 gives FINISHED 1 and
                                    // DA_FARE 0.
                                    if (iPhaseTypologyEstimatedOperations != 0 && iPhaseTypologyEstimatedOperations <= iPhaseTypologyOperations) {
                                        iClosed = 1;
                                    }

                                    // Another phase may decide closure instead of the own counts.
                                    if (sPhaseIdForClosing != null && !sPhaseIdForClosing.equalsIgnoreCase("")) {
                                        String sOperationsNumberId2 = "";
                                        // The other phase's operations rule is read with the same
                                        // query.
                                        oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("get_tipologia_fase_data"));
                                        oPreparedStatement.setString(1, sPhaseIdForClosing);
                                        ResultSet oPhase = oPreparedStatement.executeQuery();
                                        if (oPhase.next()) {
                                            sOperationsNumberId2 = oPhase.getString("operations_number_id");
                                        }
                                        oPhase.close();
                                        // La fase si considera proseguita se eseguita una sola operazione. Ciò non
                                        // rispecchia l'effettivo proseguimento della commessa ma la "proseguinabilità"
                                        // della stessa per i report
                                        if (iCloseWhenStart == 2) {
                                            // Any done operation of the other phase closes this
                                            // one.
                                            if (getJobPhaseTypologyOperationsDoneCO(sJobId, sPhaseIdForClosing, sOperationsNumberId2) > 0) {
                                                iClosed = 1;
                                                iOperationsTodo = 0;
                                            } else {
                                                iClosed = 0;
                                            }
                                        } else if (getJobPhaseTypologyOperationsTodo(sJobId, sPhaseIdForClosing, sOperationsNumberId2, true) <= getJobPhaseTypologyOperationsDoneCO(sJobId, sPhaseIdForClosing, sOperationsNumberId2)) {
                                            // Otherwise the other phase closes this one when its
                                            // done count reaches its estimate; an estimate of 0
                                            // meets that at once.
                                            iClosed = 1;
                                            iOperationsTodo = 0;
                                        } else {
                                            iClosed = 0;
                                        }
                                    }

                                    // Row layout matches the REPORT template listed at the top of
                                    // the method.
                                    Element oRowElement = new Element("ROW");

                                    // PARAM_1 and PARAM_2 repeat the request's dates on every row.
                                    oRowElement.addContent(new Element("PARAM_1").setText(sParam1));
                                    oRowElement.addContent(new Element("PARAM_2").setText(sParam2));

                                    oRowElement.addContent(new Element("JOB_ID").setText(sJobId));
                                    oRowElement.addContent(new Element("JOB_DESCRIPTION").setText(sJobDescription));

                                    oRowElement.addContent(new Element("INPUTDATE").setText(sInsertDate));
                                    oRowElement.addContent(new Element("END_DATE").setText(sEndDate));

                                    oRowElement.addContent(new Element("VOCI").setText(sVoices));
                                    oRowElement.addContent(new Element("STRUTTURE").setText(sStructures));
                                    oRowElement.addContent(new Element("STATO").setText(sState));

                                    oRowElement.addContent(new Element("ID").setText(sPhaseTypologyId));
                                    oRowElement.addContent(new Element("DESCRIPTION").setText(sPhaseTypologyDescription));
                                    oRowElement.addContent(new Element("PT_NUMBER").setText(String.valueOf(iNumber)));

                                    // OPERATIONS_TODO shows the estimate, not the remaining
                                    // operations.
                                    oRowElement.addContent(new Element("OPERATIONS_TODO").setText(String.valueOf(iPhaseTypologyEstimatedOperations)));
                                    oRowElement.addContent(new Element("FINISHED").setText(String.valueOf(iClosed)));
                                    // A closed phase with an estimate shows the estimate as done.
                                    // Example: closed by another phase with estimate 10 and done 3
                                    // gives FATTI 10 and DA_FARE 0.
                                    if (iClosed == 1 && iPhaseTypologyEstimatedOperations != 0)
                                        oRowElement.addContent(new Element("FATTI").setText(String.valueOf(iPhaseTypologyEstimatedOperations)));
                                    else
                                        oRowElement.addContent(new Element("FATTI").setText(String.valueOf(iPhaseTypologyOperations)));

                                    // Negative remainders show as 0.
                                    if (iOperationsTodo > 0)
                                        oRowElement.addContent(new Element("DA_FARE").setText(String.valueOf(iOperationsTodo)));
                                    else
                                        oRowElement.addContent(new Element("DA_FARE").setText("0"));

                                    oReportNumElement.addContent(oRowElement);
                                }// while >> oPhaseResult.next()
                            } catch (Exception e) {
                                // A failing typology is logged and skipped; other typologies and
                                // jobs continue.
                                if (m_oLogger != null)
                                    m_oLogger.LogThrown("Error: ", e);
                                else
                                    e.printStackTrace();
                            } finally {
                                try {
                                    if (oPhaseResult != null) {
                                        oPhaseResult.close();
                                        oPhaseResult = null;
                                    }
                                } catch (Exception e) {
                                    if (m_oLogger != null)
                                        m_oLogger.LogThrown("Error during oPhaseResult.close ", e);
                                    else
                                        e.printStackTrace();
                                }
                            }
                        }// while >> oIterator.hasNext()
                    }// while >> oResultSet.next()
                }// if >> ( oDateFrom != null && oDateTo != null )
            }// try
            catch (Exception e) {
                // An exception in the outer loop discards all rows.
                oReportNumElement = null;
                if (m_oLogger != null)
                    m_oLogger.LogThrown("ERROR in jobAdvancementreport ", e);
                else
                    e.printStackTrace();
            } finally {
                try {
                    if (oPreparedStatement != null) {
                        oPreparedStatement.close();
                        oPreparedStatement = null;
                    }
                } catch (Exception e) {
                    if (m_oLogger != null)
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    else
                        e.printStackTrace();
                }

                try {
                    if (oResultSet != null) {
                        oResultSet.close();
                        oResultSet = null;
                    }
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
        }// if ( oConnection != null )

        // null only after such an exception; an empty REPORT otherwise.
        return oReportNumElement;
    }// end jobAdvancementReport() **********************************

    /**
     * Gathers the order's own fpc (if not null or empty) and the fpc of each of its items into a
     * table whose keys and values are the fpc ids. It is never null: errors are logged and the
     * entries found so far are returned.
     */
    private Hashtable getJobFpc(String sJobId, String sJobFpc, boolean isCustomerOrder) {
        Hashtable oFpcTable= new Hashtable();
            
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
            try {
                // The order's own fpc is listed first when present.
                String sFpc = sJobFpc;
                if( sFpc != null && !sFpc.equals("") )
                    oFpcTable.put(sFpc, sFpc);

                // Item query chosen by the customer-order flag; both take the order id.
                String sSqlQuery = isCustomerOrder ? "get_co_items_fpc" : "get_job_items_fpc";
                String sQuery = m_oXMLSqlProperties.getProperty( sSqlQuery );
                        
                oPreparedStatement = oConnection.prepareStatement( sQuery );
                oPreparedStatement.setString( 1, sJobId );
                oResultSet = oPreparedStatement.executeQuery();

                while( oResultSet.next() ) {                
                    sFpc = oResultSet.getString( "fpc_id" );                        
                    // A null fpc_id makes containsKey throw; the catch then returns the entries
                    // gathered so far.
                    if( !oFpcTable.containsKey( sFpc ) ) {
                        oFpcTable.put( sFpc, sFpc );
                    }
                }
                    
            } catch(Exception oE) {
                    // Errors are only logged when a logger exists.
                    if( m_oLogger != null ) m_oLogger.LogThrown("Error in getJobFpc: ", oE);
                } finally {
                    try {
                            if( oPreparedStatement != null ) oPreparedStatement.close();
                            oPreparedStatement = null;
                        } catch( Exception e ) {
                                if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                                else e.printStackTrace();
                            }
                    try {
                            if( oResultSet != null ) oResultSet.close();
                            oResultSet = null;
                        } catch( Exception e ) {
                                if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e);
                                else e.printStackTrace();
                            }
                    try {
                            m_oDatabaseManager.closeConnection( oConnection );
                        } catch( Exception e ) {
                                if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                                else e.printStackTrace();
                            }
                }
        }

        // Keys are the distinct fpc ids.
        return oFpcTable;
    }
        
    /**
     * Counts the operations expected for a phase typology of an order, chosen by
     * sOperationsNumber: "1" is one operation; subphases, final_subphases and items use count
     * queries; machinings and the bom levels count objects and subtract the excluded categories
     * for machinings and piece levels. Returns 0 on errors or an unknown rule.
     */
    private int getJobPhaseTypologyOperationsTodo( String sJobId, String sPhaseTypologyId, String sOperationsNumber, boolean isCustomerOrder ) {    
        int iOperationsTodo = 0;
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = "";
        ResultSet oPhases = null;

        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
            try {                
                // A null rule throws here and the result stays 0.
                if( sOperationsNumber.equalsIgnoreCase( "1" ) ) { 
                    iOperationsTodo= 1;
                }
                else if( sOperationsNumber.equalsIgnoreCase( "subphases" ) ) {
                    // Job and customer-order variants; parameters are the typology then the order.
                    if( !isCustomerOrder ) {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_subphases" );
                    } else {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_subphasesCO" );
                    }
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseTypologyId );
                    oPreparedStatement.setString( 2, sJobId );
                    oPhases = oPreparedStatement.executeQuery();
                    
                    // Only the last row's num_subphases counts.
                    while( oPhases.next() ) {
                        iOperationsTodo = oPhases.getInt( "num_subphases" );
                    }
                }
                else if( sOperationsNumber.equalsIgnoreCase( "final_subphases" ) ) {
                    // Same parameter order as the subphases queries.
                    if( !isCustomerOrder ) {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_final_subphases" );
                    } else {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_final_subphasesCO" );
                    }
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseTypologyId );
                    oPreparedStatement.setString( 2, sJobId );
                    oPhases = oPreparedStatement.executeQuery();
                    
                    while( oPhases.next() ) {
                        iOperationsTodo = oPhases.getInt( "num_subphases" );
                    }   
                } else if( sOperationsNumber.equalsIgnoreCase( "items" ) ) {
                    // The item count comes from the num_items column.
                    sSqlQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "get_customer_order_num_items" ) : m_oXMLSqlProperties.getProperty( "select_num_items" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sJobId );
                    oPhases = oPreparedStatement.executeQuery();
                    while( oPhases.next() ) {
                        iOperationsTodo = oPhases.getInt( "num_items" );           
                    }
                } else {
                    // Excluded category ids of the typology, read for every remaining rule.
                    String sExcludeList = "";
                    List<String> oExcludedCategories = new ArrayList<String>();
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_exclude_list" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseTypologyId );
                    oPhases = oPreparedStatement.executeQuery();
                    while( oPhases.next() ) {
                        // category ids are bound as parameters of the exclude clause
                        oExcludedCategories.add( oPhases.getString( "category_id" ) );
                        // Example with two categories: "c.category_id = ?  or c.category_id = ? ";
                        // isLast decides whether a separator follows.
                        sExcludeList += "c.category_id = ? "+( ( oPhases.isLast() ) ? "" : " or " );
                    }

                    // Machinings: a total count minus the machinings in excluded categories.
                    if( sOperationsNumber.equalsIgnoreCase( "machinings" ) ) {
                        sSqlQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_customer_order_num_machinings" ) : m_oXMLSqlProperties.getProperty( "select_num_machinings" );             
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sJobId );
                        oPhases = oPreparedStatement.executeQuery();
                        while( oPhases.next() ) {
                            iOperationsTodo = oPhases.getInt( 1 );
                        }

                        // Only a non-empty list adds the extra query.
                        if( !sExcludeList.equals("") ) {
                            // Wraps the conditions into " and ( … )" so it can be appended to the
                            // stored query text.
                            sExcludeList = " and ( " + sExcludeList +" )";
                            int iExcludedPieces = 0;
                            sSqlQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list_co" ) : m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list" );
                            sSqlQuery = sSqlQuery + sExcludeList;
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sJobId );
                            // Category parameters start at 2, after the order id.
                            for( int i = 0; i < oExcludedCategories.size(); i++ ) {
                                oPreparedStatement.setString( 2 + i, oExcludedCategories.get( i ) );
                            }
                            oPhases = oPreparedStatement.executeQuery();
                            while( oPhases.next() ) {
                                iExcludedPieces = oPhases.getInt( 1 );
                            }
                            // The excluded count is taken from the last row of the exclusion
                            // query.
                            iOperationsTodo -= iExcludedPieces;
                        }
                    } else {        
                        String sParam1 = ""; String sParam2 = "";
                        // Default query counts bill-of-materials objects of one or two levels.
                        sSqlQuery= isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_num_bom_by_level_co" ) : m_oXMLSqlProperties.getProperty( "select_num_bom_by_level" );
            
                        // Each rule names the level or pair of levels passed as parameters 2 and
                        // 3; an unknown rule leaves both "".
                        if( sOperationsNumber.equalsIgnoreCase( "pieces" ) ) {
                            sParam2 = sParam1 = "piece";            
                        } else if( sOperationsNumber.equalsIgnoreCase( "subpieces" ) ) {
                            sParam2 = sParam1= "subpiece";            
                        } else if( sOperationsNumber.equalsIgnoreCase( "frames" ) ) {
                            sParam2 = sParam1 = "frame";
                        } else if( sOperationsNumber.equalsIgnoreCase( "sashes" ) ) {
                            sParam2 = sParam1 = "sash";
                        } else if( sOperationsNumber.equalsIgnoreCase( "glasses" ) ) {
                            sParam2 = sParam1 = "glass";
                        } else if( sOperationsNumber.equalsIgnoreCase( "panels" ) ) {
                            sParam2 = sParam1 = "panel";
                        } else if( sOperationsNumber.equalsIgnoreCase( "frames_and_sashes" ) ) {
                            sParam1 = "sash"; sParam2 ="frame";
                        } else if( sOperationsNumber.equalsIgnoreCase( "pieces_and_subpieces" ) ) {
                            sParam1 = "piece"; sParam2 = "subpiece";
                        } else if( sOperationsNumber.equalsIgnoreCase( "mullions" ) ) {
                            // Category code levels switch to the category-based query with the
                            // same three-parameter layout.
                            sParam2 = sParam1 = "8060";
                            sSqlQuery= isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) : m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
                        } else if( sOperationsNumber.equalsIgnoreCase( "transoms" ) ) {
                            sParam2 = sParam1 = "8070";
                            sSqlQuery= isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) : m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
                        } else if( sOperationsNumber.equalsIgnoreCase( "mullions_and_transoms" ) ) {
                            sParam1 = "8060"; sParam2 = "8070";
                            sSqlQuery= isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) : m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
                        } else if( sOperationsNumber.equalsIgnoreCase( "mullions_facade" ) ) {
                            sParam2 = sParam1 = "mullion_facade";            
                        } else if( sOperationsNumber.equalsIgnoreCase( "transoms_facade" ) ) {
                            sParam2 = sParam1 = "transom_facade";            
                        } else if( sOperationsNumber.equalsIgnoreCase( "mullions_facade_and_transoms_facade" ) ) {
                            sParam1 = "mullion_facade"; sParam2 = "transom_facade";            
                        }                        

                        // Parameters: order id, first level or category, second level or category.
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sJobId );
                        oPreparedStatement.setString( 2, sParam1 );
                        oPreparedStatement.setString( 3, sParam2 );
                        oPhases = oPreparedStatement.executeQuery();
                        // The first column of the last row is the count.
                        while( oPhases.next() ) {
                            iOperationsTodo = oPhases.getInt( 1 );           
                        }

                        // Exclusions apply only to the piece rules; their parameters start at 4,
                        // after the order id and the two levels.
                        if( ( sOperationsNumber.equalsIgnoreCase( "pieces" ) || sOperationsNumber.equalsIgnoreCase( "subpieces" ) || sOperationsNumber.equalsIgnoreCase( "pieces_and_subpieces" ) ) && !sExcludeList.equals("") ) {
                            sExcludeList = " and ( " + sExcludeList +" )";
                            int iExcludedPieces = 0;
                            sSqlQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list_co" ) : m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list" );
                            sSqlQuery = sSqlQuery + sExcludeList;
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sJobId );
                            oPreparedStatement.setString( 2, sParam1 );
                            oPreparedStatement.setString( 3, sParam2 );
                            // Bound in list order, matching the ? markers in the clause.
                            for( int i = 0; i < oExcludedCategories.size(); i++ ) {
                                oPreparedStatement.setString( 4 + i, oExcludedCategories.get( i ) );
                            }
                            oPhases = oPreparedStatement.executeQuery();
                            while( oPhases.next() ) {
                                iExcludedPieces = oPhases.getInt( 1 );           
                            }

                            // The count can go below 0 if more objects are excluded than counted.
                            iOperationsTodo -= iExcludedPieces;
                        }
                    }                       
                }                    
            } catch(Exception oE) {
                    // Errors leave the count reached so far.
                    if( m_oLogger != null ) m_oLogger.LogThrown("Error in getJobPhaseTypologyOperationsTodo ", oE);
                    else oE.printStackTrace();
                } finally {
                    try {
                            if( oPreparedStatement != null ) oPreparedStatement.close();
                            oPreparedStatement = null;
                        } catch( Exception e ) {
                                if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                                else e.printStackTrace();
                            }
                    try {
                            if( oPhases != null ) oPhases.close();
                            oPhases = null;
                        } catch( Exception e ) {
                                if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPhases.close ", e);
                                else e.printStackTrace();
                            }
                    try {
                            m_oDatabaseManager.closeConnection( oConnection );
                        } catch( Exception e ) {
                                if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                                else e.printStackTrace();
                            }
                }
        }
        // 0 on errors or without a connection.
        return iOperationsTodo;
    }    

/**
 * Get the total of operation done for an operation group
 * @param p_sJobId
 * @param p_sPhaseTypologyId
 * @param p_sOperationNumber example 1,2,3
 * @return total of operation done
 */
private int getJobPhaseTypologyOperationsDone(String p_sJobId, String p_sPhaseTypologyId,String p_sOperationNumber) {
	// Chooses a query by the typology's time category and operation rule. Matriculation typologies
	// use select_matriculation_done with only the job id. Otherwise "1" and "subphases" pick their
	// event queries, and any other rule probes get_final_subphases to choose between the final and
	// subphase event queries. The event queries take typology, job, typology, job. Errors are
	// logged by message only and leave 0.
	int iOperationsDone = 0;
	String sSqlQuery = "";
	Connection oConnection = null;
	PreparedStatement oPreparedStatement = null;
	ResultSet oResultSet = null;
	
	oConnection = m_oDatabaseManager.getConnection();
	if( oConnection != null ) {
		try {
			String sTimeCategoryId = "";

			// get_time_category takes the typology id; its first column is the category id.
			sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_category");
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setString( 1, p_sPhaseTypologyId );
			oResultSet = oPreparedStatement.executeQuery();		
			
			// Stays "" when the typology has no row.
			if( oResultSet.next() )
				sTimeCategoryId = oResultSet.getString( 1 );
			
			// Matriculation counts ignore the operation rule.
			if( sTimeCategoryId.equalsIgnoreCase( "id_matriculation" ) ) {
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_matriculation_done");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, p_sJobId );
				oResultSet = oPreparedStatement.executeQuery();	
				while( oResultSet.next() ) {
					iOperationsDone = oResultSet.getInt( 1 );
				}
			} else {
				// The rule "1" and "subphases" choose their event query directly.
				if( p_sOperationNumber.equalsIgnoreCase("1") )
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_1");
				else if( p_sOperationNumber.equalsIgnoreCase("subphases") )
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_subphases");
				else {
					// Any other rule checks whether the typology has final subphases for this job.
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_final_subphases");
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, p_sPhaseTypologyId );
					oPreparedStatement.setString( 2, p_sJobId );
					oResultSet = oPreparedStatement.executeQuery();	
					// A row means final subphases exist, so the final-event query is used.
					if( oResultSet.next() )
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_final");
					else
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_subphases");
				}
				
				// Every event query takes the typology and job twice.
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, p_sPhaseTypologyId );
				oPreparedStatement.setString( 2, p_sJobId );
				oPreparedStatement.setString( 3, p_sPhaseTypologyId );
				oPreparedStatement.setString( 4, p_sJobId );
				oResultSet = oPreparedStatement.executeQuery();

				// The last row's first column is the count.
				while( oResultSet.next() ) {
					iOperationsDone = (int)oResultSet.getInt( 1 );
				}
			}
		} catch ( Exception oEX ) {
			// Only the message is logged, without the stack trace.
			if( m_oLogger != null )
				m_oLogger.LogError( "ERROR in getJobPhaseTypologyOperationsDone " + oEX.getMessage() );
			else
				oEX.printStackTrace();
		}finally{
			try {
				if (oPreparedStatement != null )
					oPreparedStatement.close();
				
				oPreparedStatement = null;
			} catch (Exception oEX ) {
				if( m_oLogger != null )
					m_oLogger.LogError( "Error during oPreparedStatement.close " + oEX.getMessage() );
				else
					oEX.printStackTrace();
			}
			try {
				if (oResultSet != null )
					oResultSet.close();
				
				oResultSet = null;
			} catch (Exception oEX ) {
				if( m_oLogger != null )
					m_oLogger.LogError( "Error during oResultSet.close " + oEX.getMessage() );
				else
					oEX.printStackTrace();
			}
			try {
				m_oDatabaseManager.closeConnection( oConnection );
			} catch (Exception oEX ) {
				if( m_oLogger != null )
					m_oLogger.LogError( "Error during m_oDatabaseManager.closeConnection( oConnection ) " + oEX.getMessage() );
				else
					oEX.printStackTrace();
			}
		}
		
	}
	// 0 without a connection or on errors.
	return iOperationsDone;
}

/**
 * Get the total of operation done for an operation group, using the _co queries
 * @param p_sJobId
 * @param p_sPhaseTypologyId
 * @param p_sOperationNumber example 1,2,3
 * @return total of operation done
 */
private int getJobPhaseTypologyOperationsDoneCO(String p_sJobId, String p_sPhaseTypologyId,String p_sOperationNumber) {
	// Same selection as getJobPhaseTypologyOperationsDone with the customer-order variants of the
	// event and matriculation queries. The final-subphase probe keeps the shared
	// get_final_subphases query. Errors are logged with their stack trace and leave 0.
	int iOperationsDone = 0;
	String sSqlQuery = "";
	Connection oConnection = null;
	PreparedStatement oPreparedStatement = null;
	ResultSet oResultSet = null;
	
	oConnection = m_oDatabaseManager.getConnection();
	if( oConnection != null ) {
		try {
			String sTimeCategoryId = "";
			
			// The time category query is shared with the job variant.
			sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_category");
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setString( 1, p_sPhaseTypologyId );
			oResultSet = oPreparedStatement.executeQuery();			
			
			if( oResultSet.next() )
				sTimeCategoryId = oResultSet.getString( 1 );
			
			// Matriculation counts for the order take only its id.
			if( sTimeCategoryId.equalsIgnoreCase( "id_matriculation" ) ) {
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_matriculation_done_co");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, p_sJobId );
				oResultSet = oPreparedStatement.executeQuery();	
				while( oResultSet.next() ) {
					iOperationsDone = oResultSet.getInt( 1 );
				}
			} else {
				// Rule "1" and "subphases" pick their customer-order event query.
				if( p_sOperationNumber.equalsIgnoreCase("1") )
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_1_co");
				else if( p_sOperationNumber.equalsIgnoreCase("subphases") )
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_subphases_co");
				else {
					// The probe takes the typology then the order.
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_final_subphases");	
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, p_sPhaseTypologyId );
					oPreparedStatement.setString( 2, p_sJobId );
					oResultSet = oPreparedStatement.executeQuery();	
					if( oResultSet.next() )
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_final_co");
					else
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_subphases_co");
				}					
				
				// Each event query takes typology, order, typology, order.
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, p_sPhaseTypologyId );
				oPreparedStatement.setString( 2, p_sJobId );
				oPreparedStatement.setString( 3, p_sPhaseTypologyId );
				oPreparedStatement.setString( 4, p_sJobId );
				oResultSet = oPreparedStatement.executeQuery();
				
				while( oResultSet.next() ) {
					iOperationsDone = (int)oResultSet.getInt( 1 );
				}
			}
		} catch ( Exception oEX ) {
			// The count stays at what was read before the error.
			if( m_oLogger != null )
				m_oLogger.LogThrown("Error in getJobPhaseTypologyOperationsDoneCO ", oEX );
			else
				oEX.printStackTrace();
		}finally{
			try {
				if (oPreparedStatement != null )
					oPreparedStatement.close();
				
				oPreparedStatement = null;
			} catch (Exception oEX ) {
				if( m_oLogger != null )
					m_oLogger.LogThrown("Error during oPreparedStatement.close ", oEX );
				else
					oEX.printStackTrace();
			}
			try {
				if (oResultSet != null )
					oResultSet.close();
				
				oResultSet = null;
			} catch (Exception oEX ) {
				if( m_oLogger != null )
					m_oLogger.LogThrown("Error during oResultSet.close ", oEX );
				else
					oEX.printStackTrace();
			}
			try {
				m_oDatabaseManager.closeConnection( oConnection );
			} catch (Exception oEX ) {
				if( m_oLogger != null )
					m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oEX );
				else
					oEX.printStackTrace();
			}
		}
		
	}
	// 0 without a connection or on errors.
	return iOperationsDone;
}

    /**
     * Legge le operazioni mancanti alla lavorazione di un prodotto aggregato per una fase.
     * @param String sJobId = Id del prodotto aggregato.
     * @param String sPhaseId = Id della fase.
     * @param String sJobFpcId = Id usato per gli elementi che non hanno un proprio fpc_id.
     * @param boolean isCustomerOrder = true per leggere gli elementi della commessa cliente invece che del prodotto aggregato.
     *
     * @return int = le operazioni mancanti (1 se il livello della fase è "job").
     */    
    private int getJobPhaseOperationsTodo( String sJobId, String sPhaseId, String sJobFpcId, boolean isCustomerOrder )
    {
        // Looks up the phase level and typology, then walks the order's items. Each item's level
        // for this phase comes from select_fpc_x_phase. Level job returns 1 at once; level item
        // adds the item quantity and stops the scan. Other levels count objects by model, or by
        // the level's own query when that gives 0, and subtract excluded categories for piece
        // levels.
        int iOperationsTodo = 0;
        Connection oConnection = null;
        PreparedStatement oPS = null;
        String sQuery = "";
        String sExcludeList = "";
        ResultSet oRsItems = null;
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try
            {
                long idItem = 0;
                int iItemQuantity = 0;
                int iItemOperations = 0;
                String sFpcId = "";
                String sItemLevelId = "";
                String sPhaseLevelId = "";
                String sPhaseTypologyId = "";

                // Cerco il livello della fase;
                sQuery = m_oXMLSqlProperties.getProperty("select_phase_level");
                // select_phase_level takes the phase id and returns the phase level and the
                // typology id.
                oPS = oConnection.prepareStatement(sQuery);
                oPS.setString(1, sPhaseId);
                oRsItems = oPS.executeQuery();
                // Both stay "" when the phase is unknown.
                if (oRsItems.next())
                {
                    sPhaseLevelId = oRsItems.getString(1);
                    sPhaseTypologyId = oRsItems.getString(2);
                }

                // Elementi della commessa cliente o del prodotto aggregato.
                if(!isCustomerOrder)
                    sQuery = m_oXMLSqlProperties.getProperty("select_job_items");
                else
                    sQuery = m_oXMLSqlProperties.getProperty("select_customer_order_items1");

                // Item queries take the order id and return id, quantity and fpc_id.
                oPS = oConnection.prepareStatement(sQuery);
                oPS.setString(1, sJobId);
                oRsItems = oPS.executeQuery();
                // Items are visited in query order, which matters because of the early stops
                // below.
                while (oRsItems.next())
                {
                    // Reset per item; the total collects in iOperationsTodo.
                    iItemOperations = 0;
                    idItem = oRsItems.getLong("id");
                    iItemQuantity = oRsItems.getInt("quantity");
                    sFpcId = oRsItems.getString("fpc_id");
                    // Items without their own fpc use the order's fpc passed by the caller.
                    if (sFpcId == null || sFpcId.equals("")) sFpcId = sJobFpcId;

                    // Cerco il livello dell'elemento per la fase selezionata.
                    ResultSet oRsFacadeElement = null;
                    try
                    {
                        // select_fpc_x_phase takes the fpc and the phase id and gives this item's
                        // level and rate.
                        sQuery = m_oXMLSqlProperties.getProperty("select_fpc_x_phase");
                        oPS = oConnection.prepareStatement(sQuery);
                        oPS.setString(1, sFpcId);
                        oPS.setString(2, sPhaseId);
                        oRsFacadeElement = oPS.executeQuery();
                        // An item whose fpc does not contain the phase adds nothing.
                        if (oRsFacadeElement.next())
                        {
                            // The level decides which objects of the item count as operations.
                            sItemLevelId = oRsFacadeElement.getString("sub_assembly_level_id"); // Livello del bill of materials legato all'elemento.
                            Double dNorma = oRsFacadeElement.getDouble("rate"); // Moltiplicatore.

                            String sL1 = ""; // Livelli per la query sul modello
                            String sL2 = "";
                            String sP1 = ""; // Parametri per la query specifica del livello
                            String sP2 = "";
                            // Default query for the level; category-based and machining levels
                            // replace it.
                            String sItemQuery = m_oXMLSqlProperties.getProperty("get_item_objects_by_bom"); // Query specifica del livello, di default sul bill of materials.

                            // Level job counts one operation for the whole order.
                            if (sItemLevelId.equalsIgnoreCase("job"))
                            {   // Livello "job": una sola operazione per l'intero prodotto aggregato.
                                // Returning from inside the loops still runs the finally blocks,
                                // which close the result set and the connection.
                                return 1;
                            }
                            else if (sItemLevelId.equalsIgnoreCase("item")) // Se il livello è "item" aggiungo la quantità, non avendo moltiplicatori, e termino la scansione.
                            {
                                // Example: quantity 3 adds 3, and the break leaves the item loop
                                // at this item.
                                iItemOperations += iItemQuantity;
                                iOperationsTodo += iItemOperations;
                                break;
                            }                        
                            else
                            {
                                // =============================================================================================================================================
                                // Costruisco la lista delle categorie da escludere per la tipologia della fase.
                                sExcludeList = "";
                                // The exclude list is rebuilt for every item that reaches this
                                // branch.
                                sQuery = m_oXMLSqlProperties.getProperty("get_exclude_list");
                                oPS = oConnection.prepareStatement(sQuery);
                                oPS.setString(1, sPhaseTypologyId);
                                ResultSet oRsSon = oPS.executeQuery();

                                // The result set oRsSon is replaced by the exclusion query later
                                // without being closed here.
                                while (oRsSon.next())
                                {
                                    // Here the category ids are written into the clause text in
                                    // quotes, so the exclusion statement has no parameters for
                                    // them.
                                    sExcludeList += "c.category_id = '" + oRsSon.getString("category_id") + "' " + ((oRsSon.isLast()) ? "" : " or ");
                                }

                                // Each level sets the two level ids for the model query (sL1, sL2)
                                // and the two parameters for the level query (sP1, sP2).
                                if (sItemLevelId.equalsIgnoreCase("piece"))
                                {
                                    sP1 = sP2 = sL1 = sL2 = "piece";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("subpiece"))
                                {
                                    sP1 = sP2 = sL1 = sL2 = "subpiece";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("piece_and_subpiece"))
                                {
                                    sP1 = sL1 = "piece";
                                    sP2 = sL2 = "subpiece";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("frame"))
                                {
                                    sP1 = sP2 = sL1 = sL2 = "frame";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("sash"))
                                {
                                    sP1 = sP2 = sL1 = sL2 = "sash";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("mullion"))
                                {
                                    // Category-coded levels use the category query with the codes
                                    // as parameters.
                                    sItemQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                                    sP1 = sP2 = "8060";
                                    sL1 = sL2 = "mullion";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("transom"))
                                {
                                    sItemQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                                    sP1 = sP2 = "8070";
                                    sL1 = sL2 = "transom";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("glass") || sItemLevelId.equalsIgnoreCase("panel") || sItemLevelId.equalsIgnoreCase("louvre"))
                                {
                                    // Glass, panel and louvre items count at the phase's level
                                    // instead of their own.
                                    sItemLevelId = sPhaseLevelId; // Uso il livello della fase.
                                    // A phase level of item adds the quantity and ends the scan,
                                    // as for item-level items.
                                    if (sItemLevelId.equalsIgnoreCase("item"))
                                    {   // Livello "item": aggiungo la quantità e termino la scansione.
                                        iItemOperations += iItemQuantity;
                                        iOperationsTodo += iItemOperations;
                                        break;
                                    }
                                    else
                                    {
                                        sP1 = sP2 = sL1 = sL2 = sPhaseLevelId;
                                    }
                                }
                                else if (sItemLevelId.equalsIgnoreCase("frame_and_sash"))
                                {
                                    // The two-part level counts sashes and frames together.
                                    sP1 = sL1 = "sash";
                                    sP2 = sL2 = "frame";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("mullion_and_transom"))
                                {
                                    sItemQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                                    sP1 = "8060";
                                    sP2 = "8070";

                                    sL1 = "mullion";
                                    sL2 = "transom";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("mullion_facade"))
                                {
                                    sP1 = sP2 = sL1 = sL2 = "mullion_facade";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("transom_facade"))
                                {
                                    sP1 = sP2 = sL1 = sL2 = "transom_facade";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("mullion_facade_and_transom_facade"))
                                {
                                    sP1 = sL1 = "mullion_facade";
                                    sP2 = sL2 = "transom_facade";
                                }
                                else if (sItemLevelId.equalsIgnoreCase("machining"))
                                {
                                    // Machining counts pieces with machinings.
                                    sItemQuery = m_oXMLSqlProperties.getProperty("select_item_piece_with_machinings");
                                    sP1 = sP2 = "piece";
                                    sL1 = sL2 = "machining";
                                }
                                // =======================================================================================================================
                                // Calcolo le operazioni per l'elemento: oggetti del modello * moltiplicatore * quantità.
                                oPS = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("get_item_objects_by_model"));
                                oPS.setString(1, sL1);
                                oPS.setString(2, sL2);
                                oPS.setLong(3, idItem);
                                oRsFacadeElement = oPS.executeQuery();
                                // Operations are truncated after applying the rate, then
                                // multiplied by the quantity. Example: 4 objects, rate 1.5,
                                // quantity 2 gives (int)6.0 × 2 = 12.
                                if (oRsFacadeElement.next()) iItemOperations = (int) (oRsFacadeElement.getInt(1) * dNorma.doubleValue()) * iItemQuantity;

                                // The level query is used only when the model query gives 0.
                                if (iItemOperations == 0) // Se il modello non restituisce operazioni uso la query specifica del livello.
                                {
                                    oPS = oConnection.prepareStatement(sItemQuery);
                                    oPS.setString(1, sP1);
                                    oPS.setString(2, sP2);
                                    oPS.setLong(3, idItem);
                                    oRsFacadeElement = oPS.executeQuery();
                                    // On this path the rate is applied but the quantity is not:
                                    // the same example gives 6.
                                    if (oRsFacadeElement.next()) iItemOperations = (int) (oRsFacadeElement.getInt(1) * dNorma.doubleValue());
                                }

                                // Exclusions apply only to the piece levels and to machining.
                                if(sItemLevelId.equalsIgnoreCase("piece") || sItemLevelId.equalsIgnoreCase("subpiece") || sItemLevelId.equalsIgnoreCase("piece_and_subpiece") || sItemLevelId.equalsIgnoreCase("machining"))
                                {
                                    if(!sExcludeList.equals(""))
                                    {
                                        // Sottraggo i particolari delle categorie escluse.
                                        sExcludeList = " and ( " + sExcludeList + " )";
                                        // The exclusion count is subtracted from this item's
                                        // operations.
                                        int iPiecesExclude = 0;
                                        // Machining exclusions bind only the item id; piece
                                        // exclusions also bind the two level parameters.
                                        if( sItemLevelId.equalsIgnoreCase("machining") )
                                        {
                                            sQuery = m_oXMLSqlProperties.getProperty("select_item_num_machinings_exclude_list");
                                        }
                                        else sQuery = m_oXMLSqlProperties.getProperty("select_item_num_pieces_exclude_list");                                        
                                        
                                        // The quoted clause is appended to the stored query text.
                                        sQuery += sExcludeList;
                                        oPS = oConnection.prepareStatement(sQuery);
                                        oPS.setLong(1, idItem);
                                        // Parameter 1 is always the item id.
                                        if( !sItemLevelId.equalsIgnoreCase("machining") )
                                        {
                                            oPS.setString(2, sP1);
                                            oPS.setString(3, sP2);
                                        }
                                        oRsSon = oPS.executeQuery();                                        
                                        while (oRsSon.next()) iPiecesExclude = oRsSon.getInt(1);

                                        // The count can go negative if exclusions exceed the
                                        // object count.
                                        iItemOperations -= iPiecesExclude;
                                    }
                                }
                                // Items are summed into the order total.
                                iOperationsTodo += iItemOperations;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // An item-level error is logged and the scan goes on with the next item.
                        if (m_oLogger != null) m_oLogger.LogThrown("Error: ", e);
                        else e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            if (oRsFacadeElement != null) oRsFacadeElement.close();
                            oRsFacadeElement = null;
                        }
                        catch (Exception e)
                        {
                            if (m_oLogger != null) m_oLogger.LogThrown("Error during oResultSet1.close ", e);
                            else e.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Errors outside the item loop leave the total reached so far.
                if (m_oLogger != null) m_oLogger.LogThrown("ERROR in getJobPhaseOperationsTodo ", e);
                else e.printStackTrace();
            }
            finally
            {
                try
                {
                    if( oPS != null ) oPS.close();
                    oPS = null;
                }
                catch( Exception e1 )
                {
                    if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e1 );
                    else e1.printStackTrace();
                }

                try
                {
                    if( oRsItems != null ) oRsItems.close();
                    oRsItems = null;
                }
                catch( Exception e1 )
                {
                    if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e1 );
                    else e1.printStackTrace();
                }

                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception e1 )
                {
                    if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e1 );
                    else e1.printStackTrace();
                }
            }
        }
        // 0 without a connection; 1 when a job-level item is found.
        return iOperationsTodo;
    }    

    /**
     * Builds a JOB element that lists the items of the job for the given phase,
     * each with its number of operations, followed by the total of operations.
     */
    private Element getJobPhaseOperationsTodo2(String p_iJobId, ResultSet p_oFpcxPhasesSet, String p_iFilterByModelId)
    {
        // Shared operation total for the job, including items filtered out by model.
        int iItemOperations = 0;
        int iOperationsTodo = 0;
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = "";
        ResultSet oResultSet = null;
        ResultSet oPhases = null;
        ResultSet oResultSet1 = null;
        Element oRootElement = new Element("JOB");

        // Without a connection the element has no TOT_OPERATIONS, and callers that parse it throw.
        if ((oConnection = m_oDatabaseManager.getConnection()) == null) return oRootElement;

        try {
            String sPhaseTypologyId = "";
            // Read from the caller's current row, so the caller must not move its cursor before
            // this call.
            String sPhaseId = p_oFpcxPhasesSet.getString("phase_id");

            // Only the typology id, in column 2, is used here.
            sSqlQuery = m_oXMLSqlProperties.getProperty("select_phase_level");

            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

            oPreparedStatement.setString(1, sPhaseId);

            oResultSet = oPreparedStatement.executeQuery();

            // Stays "" when the phase is unknown; the exclude list query then uses "".
            if (oResultSet.next()) sPhaseTypologyId = oResultSet.getString(2);

            String sExcludeList = "";
            List<String> oExcludedCategories = new ArrayList<String>();

            // Excluded categories of the typology, bound later as parameters.
            sSqlQuery = m_oXMLSqlProperties.getProperty("get_exclude_list");

            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

            oPreparedStatement.setString(1, sPhaseTypologyId);

            oPhases = oPreparedStatement.executeQuery();

            // The excluded category ids are bound later as query parameters
            while (oPhases.next()) {
                // The ids are kept in order so they match the ? markers of the clause.
                oExcludedCategories.add(oPhases.getString("category_id"));
                sExcludeList += "c.category_id = ? " + (oPhases.isLast() ? "" : " or ");
            }
            // Wrapped once, before the item loop, for appending to the exclusion queries.
            if (! sExcludeList.equals("")) {
                sExcludeList = " and ( " + sExcludeList + " )";
            }
            // Items of the job that go through this phase; parameters are the job id and the phase
            // id.
            sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_items_by_fpc_phase");

            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

            oPreparedStatement.setString(1, p_iJobId);
            oPreparedStatement.setString(2, sPhaseId);

            oResultSet = oPreparedStatement.executeQuery();

            // Every item yields an ITEM element, but only items passing the model filter are
            // attached.
            while (oResultSet.next()) {
                iItemOperations = 0;
                long lItemId = oResultSet.getLong("id");
                String sModelId = oResultSet.getString("model_id");
                // Filter result; it affects which ITEMs are listed, not the total.
                boolean isOk = true;

                // A null model id with a filter set throws here, and the outer catch ends the
                // loop.
                if (p_iFilterByModelId != null && ! sModelId.equalsIgnoreCase(p_iFilterByModelId)) {
                    isOk = false;
                }
                // id, model_id and num_objects become the attributes callers read.
                Element oItemElement = new Element("ITEM");

                oItemElement.setAttribute("id", String.valueOf(lItemId));
                oItemElement.setAttribute("model_id", sModelId);

                // Level and rate come again from the caller's phase row for each item.
                String sLevelId = p_oFpcxPhasesSet.getString("sub_assembly_level_id");
                Double dRate = p_oFpcxPhasesSet.getDouble("rate");

                // A null level counts pieces of the item with select_num_item_pieces.
                if (sLevelId != null) {
                    try {
                        String sParam1 = "";
                        String sParam2 = "";
                        String sLevel1 = "";
                        String sLevel2 = "";
                        // Default query by bill of materials; replaced for category and machining
                        // levels.
                        String sQuery = m_oXMLSqlProperties.getProperty("get_item_objects_by_bom");

                        // Job and item levels count one object per item.
                        if (sLevelId.equalsIgnoreCase("job") || sLevelId.equalsIgnoreCase("item")) {
                            iOperationsTodo++;
                            oItemElement.setAttribute("num_objects", "1");

                            if (isOk) oRootElement.addContent(oItemElement);

                            // continue skips the shared total update below, since the count was
                            // added here.
                            continue;
                        }

                        // Each level sets the model ids (sLevel1, sLevel2) and the query
                        // parameters (sParam1, sParam2).
                        if (sLevelId.equalsIgnoreCase("piece")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = "piece";
                        } else if (sLevelId.equalsIgnoreCase("subpiece")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = "subpiece";
                        } else if (sLevelId.equalsIgnoreCase("piece_and_subpiece")) {
                            sParam1 = "piece";
                            sParam2 = "subpiece";
                            sLevel1 = "piece";
                            sLevel2 = "subpiece";
                        } else if (sLevelId.equalsIgnoreCase("frame")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = "frame";
                        } else if (sLevelId.equalsIgnoreCase("sash")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = "sash";
                        } else if (sLevelId.equalsIgnoreCase("mullion")) {
                            sParam1 = sParam2 = "8060";
                            sLevel1 = sLevel2 = "mullion";
                            // Category-coded levels switch to the category query.
                            sQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                        } else if (sLevelId.equalsIgnoreCase("transom")) {
                            sParam1 = sParam2 = "8070";
                            sLevel1 = sLevel2 = "transom";
                            sQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                        } else if (sLevelId.equalsIgnoreCase("louvre")) {
                            sParam1 = "8310";
                            sParam2 = "8300";
                            sLevel1 = sLevel2 = "louvre";
                            sQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                        } else if (sLevelId.equalsIgnoreCase("glass") || sLevelId.equalsIgnoreCase("panel")) {
                            // Glass and panel use their own name for all four values.
                            sLevel1 = sLevel2 = sParam1 = sParam2 = sLevelId;
                        } else if (sLevelId.equalsIgnoreCase("frame_and_sash")) {
                            sLevel1 = sParam1 = "sash";
                            sLevel2 = sParam2 = "frame";
                        } else if (sLevelId.equalsIgnoreCase("mullion_and_transom")) {
                            sParam1 = "8060";
                            sParam2 = "8070";
                            sLevel1 = "mullion";
                            sLevel2 = "transom";
                            sQuery = m_oXMLSqlProperties.getProperty("select_item_piece_by_category");
                        } else if (sLevelId.equalsIgnoreCase("mullion_facade")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = "mullion_facade";
                        } else if (sLevelId.equalsIgnoreCase("transom_facade")) {
                            sLevel1 = sLevel2 = sParam1 = sParam2 = "transom_facade";
                        } else if (sLevelId.equalsIgnoreCase("mullion_facade_and_transom_facade")) {
                            sLevel1 = sParam1 = "mullion_facade";
                            sLevel2 = sParam2 = "transom_facade";
                        } else if (sLevelId.equalsIgnoreCase("machining")) {
                            sParam1 = sParam2 = "piece";
                            sLevel1 = sLevel2 = "machining";
                            sQuery = m_oXMLSqlProperties.getProperty("select_item_piece_with_machinings");
                        }
                        // Model query first: two model ids and the item id.
                        oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty("get_item_objects_by_model"));

                        oPreparedStatement.setString(1, sLevel1);
                        oPreparedStatement.setString(2, sLevel2);
                        oPreparedStatement.setLong(3, lItemId);

                        oResultSet1 = oPreparedStatement.executeQuery();

                        if (oResultSet1.next()) {
                            // Truncated to int after applying the rate. Example: 3 objects × rate
                            // 1.5 = 4.5 gives 4.
                            iItemOperations = (int)(oResultSet1.getInt(1) * dRate);
                        }
                        // A zero from the model query falls back to the level query.
                        if (iItemOperations == 0) {
                            oPreparedStatement = oConnection.prepareStatement(sQuery);
                            oPreparedStatement.setString(1, sParam1);
                            oPreparedStatement.setString(2, sParam2);
                            oPreparedStatement.setLong(3, lItemId);

                            oResultSet1 = oPreparedStatement.executeQuery();
                            if (oResultSet1.next()) {
                                iItemOperations = (int)(oResultSet1.getInt(1) * dRate);
                            }
                        }
                        // Exclusions apply to piece levels and machining, and only with a
                        // non-empty list.
                        if ((sLevelId.equalsIgnoreCase("piece") ||
                               sLevelId.equalsIgnoreCase("subpiece") ||
                                 sLevelId.equalsIgnoreCase("piece_and_subpiece") ||
                                   sLevelId.equalsIgnoreCase("machining")) && ! sExcludeList.equals("")) {

                            int iExcludedPieces = 0;
                            sSqlQuery = sLevelId.equalsIgnoreCase("machining") ?
                                    m_oXMLSqlProperties.getProperty("select_item_num_machinings_exclude_list") :
                                        m_oXMLSqlProperties.getProperty("select_item_num_pieces_exclude_list");

                            sSqlQuery += sExcludeList;
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                            oPreparedStatement.setLong(1, lItemId);

                            // Category parameters start at 2 for machining and at 4 for the piece
                            // levels.
                            int iParamIndex = 2;
                            if (! sLevelId.equalsIgnoreCase("machining")) {
                                oPreparedStatement.setString(2, sParam1);
                                oPreparedStatement.setString(3, sParam2);
                                iParamIndex = 4;
                            }
                            // Bound in the order the ids were read.
                            for (String sCategoryId : oExcludedCategories) {
                                oPreparedStatement.setString(iParamIndex++, sCategoryId);
                            }
                            oPhases = oPreparedStatement.executeQuery();
                            while (oPhases.next()) {
                                iExcludedPieces = oPhases.getInt(1);
                            }
                            // The excluded count comes from the last row of the query.
                            iItemOperations -= iExcludedPieces;
                        }
                        iOperationsTodo += iItemOperations;
                        // num_objects is the per-item count that callers divide by TOT_OPERATIONS.
                        oItemElement.setAttribute("num_objects", String.valueOf(iItemOperations));
                    } catch (Exception oEx) {
                        // On an error the item keeps no num_objects attribute, and callers parsing
                        // it throw.
                        if (m_oLogger != null) m_oLogger.LogThrown("Error: ", oEx);
                        else oEx.printStackTrace();
                    } finally {
                        try {
                            if (oResultSet1 != null) oResultSet1.close(); oResultSet1 = null;
                        } catch (Exception oEx1) {
                            if (m_oLogger != null) m_oLogger.LogThrown("Error during oResultSet1.close ", oEx1);
                            else oEx1.printStackTrace();
                        }
                    }
                } else {
                    // No level: the piece count of the item times the rate.
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_num_item_pieces");

                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                    oPreparedStatement.setLong(1, lItemId);
                    oResultSet1 = oPreparedStatement.executeQuery();
                    if (oResultSet1.next()) {
                        // num_pieces × rate, truncated to int.
                        iItemOperations = (int)(oResultSet1.getInt("num_pieces") * dRate);
                    }
                    oItemElement.setAttribute("num_objects", String.valueOf(iItemOperations));
                    iOperationsTodo += iItemOperations;
                }
                // The filtered-out item still counts in iOperationsTodo.
                if (isOk) oRootElement.addContent(oItemElement);
            }
            // Added after the loop, so an error during the loop leaves the element without it.
            oRootElement.addContent(
                    new Element("TOT_OPERATIONS").
                    setText(String.valueOf(iOperationsTodo)));

        } catch (Exception oEx2) {
            // Errors are logged; the element as built so far is returned.
            if (m_oLogger != null) m_oLogger.LogThrown("ERROR in getJobPhaseOperationsTodo2 ", oEx2);
            else oEx2.printStackTrace();
        } finally {
            try {
                if (oPreparedStatement != null) oPreparedStatement.close(); oPreparedStatement = null;
            } catch (Exception oEx3) {
                if (m_oLogger != null) m_oLogger.LogThrown("Error during oPreparedStatement.close ", oEx3);
                else oEx3.printStackTrace();
            }
            try {
                if (oResultSet != null) oResultSet.close(); oResultSet = null;
            } catch (Exception oEx4) {
                if (m_oLogger != null) m_oLogger.LogThrown("Error during oResultSet.close ", oEx4);
                else oEx4.printStackTrace();
            }
            try {
                m_oDatabaseManager.closeConnection(oConnection);
            } catch (Exception oEx5) {
                if (m_oLogger != null) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oEx5);
                else oEx5.printStackTrace();
            }
        }
        // Never null.
        return oRootElement;
    }

	/**
	 * Job-level counterpart of getJobPhaseOperationsTodo2: counts the operations of a whole job
	 * for one fpc and the phase row under the caller's cursor. Level job gives 1; other levels
	 * count objects by model and fall back to a level query, subtracting excluded categories for
	 * pieces and machining. A null level counts the job's items of the fpc.
	 */
	private int getJobPhaseOperationsTodo3( String p_sJobId, ResultSet   p_oFpcxPhasesSet, String p_sJobFpcId )
	{
		Connection 					oConnection 			= null;
		PreparedStatement 			oPreparedStatement		= null;
		String						sSqlQuery 				= "";
		int							iJobOperations 			= 0;
		ResultSet 					oResultSet				= null;

		ResultSet 					oResultSet1				= null;

		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				String sLevelId;
				String sPhaseId;
				Double dRate;
				String sPhaseTypologyId;

				// Level, rate and phase id are read from the caller's current row.
				sLevelId = p_oFpcxPhasesSet.getString( "sub_assembly_level_id" );
				dRate    = p_oFpcxPhasesSet.getDouble( "rate" );
				sPhaseId = p_oFpcxPhasesSet.getString( "phase_id" );

				sPhaseTypologyId = "";

				// Only the typology id, in column 2, is used.
				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_phase_level" );

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sPhaseId );

				oResultSet = oPreparedStatement.executeQuery();

				if( oResultSet.next() )
				{
					sPhaseTypologyId = oResultSet.getString( 2 );
				}

				// A null level goes to the item count query at the end.
				if(sLevelId != null)
				{
					try
					{
						String sField1 		= "";
						String sField2 		= "";
						String sLevel1 		= "";
						String sLevel2 		= "";

						// fallback query, replaced below for the levels counted by category or machining
						String sQuery = m_oXMLSqlProperties.getProperty( "get_job_objects" );

						// ----------------------------------------------------------------------------
						// 1- get the simple exclude list
						// ----------------------------------------------------------------------------
						if ( sLevelId.equalsIgnoreCase( "job" ) )
						{
							// Level job counts one operation for the job.
							iJobOperations = 1;
						}
						else
						{
							String sExcludeList = "";

							// Excluded categories are written into the clause text in quotes.
							sSqlQuery = m_oXMLSqlProperties.getProperty( "get_exclude_list" );

							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sPhaseTypologyId );

							ResultSet oPhases  = oPreparedStatement.executeQuery();

							while ( oPhases.next() )
							{
								// Example with categories A and B: "c.category_id = 'A'  or
								// c.category_id = 'B' ".
								sExcludeList += "c.category_id = '" + oPhases.getString( "category_id" ) + "' " + ( oPhases.isLast() ? "" : " or " );
							}

							// ----------------------------------------------------------------------------
							// 2- Set the proper query and parameters for each level
							// ----------------------------------------------------------------------------
							if ( sLevelId.equalsIgnoreCase( "item" ) )
							{
								// Unlike the per-item helper, level item is counted by the queries
								// here instead of by one per item.
								sField2 = "item";
								sField1 = "item";
								sLevel2 = "item";
								sLevel1 = "item";
							}
							else if ( sLevelId.equalsIgnoreCase( "piece" ) )
							{
								sField2 = "piece";
								sField1 = "piece";
								sLevel2 = "piece";
								sLevel1 = "piece";
							}
							else if ( sLevelId.equalsIgnoreCase( "subpiece" ) )
							{
								sField2 = "subpiece";
								sField1 = "subpiece";
								sLevel2 = "subpiece";
								sLevel1 = "subpiece";
							}
							else if ( sLevelId.equalsIgnoreCase( "piece_and_subpiece" ) )
							{
								sField1 = "piece";
								sField2 = "subpiece";
								sLevel1 = "piece";
								sLevel2 = "subpiece";
							}
							else if ( sLevelId.equalsIgnoreCase( "frame" ) )
							{
								sField2 = "frame";
								sField1 = "frame";
								sLevel2 = "frame";
								sLevel1 = "frame";
							}
							else if ( sLevelId.equalsIgnoreCase( "sash" ) )
							{
								sField2 = "sash";
								sField1 = "sash";
								sLevel2 = "sash";
								sLevel1 = "sash";
							}
							else if ( sLevelId.equalsIgnoreCase( "mullion" ) )
							{
								sField2 = "8060";
								sField1 = "8060";
								sLevel2 = "mullion";
								sLevel1 = "mullion";

								// Category-coded levels use the category query with codes as
								// parameters.
								sQuery = m_oXMLSqlProperties.getProperty( "get_job_objects_by_category" );

							}
							else if ( sLevelId.equalsIgnoreCase( "transom" ) )
							{
								sField2 = "8070";
								sField1 = "8070";
								sLevel2 = "transom";
								sLevel1 = "transom";

								sQuery = m_oXMLSqlProperties.getProperty( "get_job_objects_by_category" );

							}
							else if ( sLevelId.equalsIgnoreCase( "louvre" ) )
							{
								sField1 = "8310";
								sField2 = "8300";
								sLevel2 = "louvre";
								sLevel1 = "louvre";

								sQuery = m_oXMLSqlProperties.getProperty( "get_job_objects_by_category" );

							}
							else if ( sLevelId.equalsIgnoreCase( "glass" ) || sLevelId.equalsIgnoreCase( "panel" )  )
							{
								// Glass and panel use their own name for all four values.
								sLevel2 = sLevelId;
								sLevel1 = sLevelId;
								sField2 = sLevelId;
								sField1 = sLevelId;
							}
							else if ( sLevelId.equalsIgnoreCase( "frame_and_sash" ) )
							{
								sLevel1 = "sash";
								sField1 = "sash";

								sLevel2 = "frame";
								sField2 = "frame";
							}
							else if ( sLevelId.equalsIgnoreCase( "mullion_and_transom" ) )
							{
								sField1 = "8060";
								sField2 = "8070";

								sLevel1 = "mullion";
								sLevel2 = "transom";

								sQuery = m_oXMLSqlProperties.getProperty( "get_job_objects_by_category" );

							}
							else if ( sLevelId.equalsIgnoreCase( "mullion_facade" ) )
							{
								sLevel2 = "mullion_facade";
								sLevel1 = "mullion_facade";

								sField2 = "mullion_facade";
								sField1 = "mullion_facade";
							}
							else if ( sLevelId.equalsIgnoreCase( "transom_facade" ) )
							{
								sLevel2 = "transom_facade";
								sLevel1 = "transom_facade";

								sField2 = "transom_facade";
								sField1 = "transom_facade";
							}
							else if ( sLevelId.equalsIgnoreCase( "mullion_facade_and_transom_facade" ) )
							{
								sLevel1 = "mullion_facade";
								sField1 = "mullion_facade";

								sLevel2 = "transom_facade";
								sField2 = "transom_facade";

							}
							else if ( sLevelId.equalsIgnoreCase( "machining" ) )
							{
								sField2 = "piece";
								sField1 = "piece";

								sLevel2 = "machining";
								sLevel1 = "machining";

								// Machining counts the job's pieces with machinings for the fpc.
								sQuery = m_oXMLSqlProperties.getProperty( "select_job_piece_with_machinings_by_fpc" );
							}

							// --------------------------------------------------------------------------------------------------------------
							// --   Now we can use the pre defined vars levels and fields in order to perform the operation by the query
							// --------------------------------------------------------------------------------------------------------------
							oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_job_objects_by_models" ) );
							// Model query parameters: two model ids, job id, fpc id.
							oPreparedStatement.setString( 1, sLevel1 );
							oPreparedStatement.setString( 2, sLevel2 );
							oPreparedStatement.setString( 3, p_sJobId );
							oPreparedStatement.setString( 4, p_sJobFpcId );

							oResultSet1 = oPreparedStatement.executeQuery();

							// Truncated to int after applying the rate.
							if( oResultSet1.next() )
							{
								iJobOperations = (int)( oResultSet1.getInt( 1 ) * dRate );
							}

							// A zero from the model query falls back to the level query with the
							// same four-parameter layout.
							if ( iJobOperations == 0 )
							{
								oPreparedStatement = oConnection.prepareStatement( sQuery );
								oPreparedStatement.setString( 1, sField1 );
								oPreparedStatement.setString( 2, sField2 );
								oPreparedStatement.setString( 3, p_sJobId );
								oPreparedStatement.setString( 4, p_sJobFpcId );

								oResultSet1 = oPreparedStatement.executeQuery();

								if( oResultSet1.next() )
								{
									iJobOperations = (int)( oResultSet1.getInt( 1 ) * dRate );
								}
							}

							// -----------------------------------------------------------------------------
							// Now the exclude list management
							// -----------------------------------------------------------------------------
							if ( sLevelId.equalsIgnoreCase( "piece" )
								|| sLevelId.equalsIgnoreCase( "subpiece" )
								|| sLevelId.equalsIgnoreCase( "piece_and_subpiece" )
								|| sLevelId.equalsIgnoreCase( "machining" )
							)
							{
								// The exclusion query takes the job id, and the two level values
								// for piece levels; the categories are already in the text.
								if ( ! sExcludeList.equals( "" ) )
								{
									sExcludeList = " and ( " + sExcludeList + " )";

									int  iExcludedPieces 	= 0;

									sSqlQuery = sLevelId.equalsIgnoreCase( "machining" ) ?
												m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list" ) :
												m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list" )
												;

									sSqlQuery += sExcludeList;

									oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
									// Parameter 1 is always the job id.
									oPreparedStatement.setString( 1, p_sJobId );
									if ( ! sLevelId.equalsIgnoreCase( "machining" ) ){
										oPreparedStatement.setString( 2, sField1 );
										oPreparedStatement.setString( 3, sField2 );
									}

									oPhases  = oPreparedStatement.executeQuery();

									while ( oPhases.next() )
									{
										iExcludedPieces = oPhases.getInt( 1 );
									}

									// Subtracted from the job total; the result can go below 0.
									iJobOperations -= iExcludedPieces;
								}
							}
						}
					}
					catch( Exception p_oException )
					{
						if( m_oLogger != null )
						{
							m_oLogger.LogThrown( "Error: ", p_oException );
						}
						else
						{
							p_oException.printStackTrace();
						}
					}
					finally
					{
						try
						{
							if( oResultSet1 != null ) oResultSet1.close();
							oResultSet1 = null;
						}
						catch( Exception p_oException )
						{
							if( m_oLogger != null )
							{
								m_oLogger.LogThrown( "Error during oResultSet1.close ", p_oException );
							}
							else
							{
								p_oException.printStackTrace();
							}
						}
					}
				}
				else
				{
					// A null level counts the job's items of this fpc.
					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_num_job_items_by_fpc" );

					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, p_sJobId );
					oPreparedStatement.setString( 2, p_sJobFpcId );

					oResultSet1 = oPreparedStatement.executeQuery();

					if( oResultSet1.next() )
					{
						iJobOperations = oResultSet1.getInt( 1 );
					}
				}
			}
			catch( Exception p_oException )
			{
				if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "ERROR in getJobPhaseOperationsTodo2 ", p_oException );
				}
				else
				{
					p_oException.printStackTrace();
				}
			}
			finally
			{
				if( oPreparedStatement != null )
				{
					try
					{
						oPreparedStatement.close();
						oPreparedStatement = null;
					}
					catch( Exception p_oException )
					{
						if( m_oLogger != null )
						{
							m_oLogger.LogThrown( "Error during oPreparedStatement.close ", p_oException );
						}
						else
						{
							p_oException.printStackTrace();
						}
					}
				}

				if( oResultSet != null )
				{
					try
					{
						oResultSet.close();
						oResultSet = null;
					}
					catch( Exception p_oException )
					{
						if( m_oLogger != null )
						{
							m_oLogger.LogThrown( "Error during oResultSet.close ", p_oException );
						}
						else
						{
							p_oException.printStackTrace();
						}
					}
				}

				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception p_oException )
				{
					if( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", p_oException );
					}
					else
					{
						p_oException.printStackTrace();
					}
				}
			}
		}

		// 0 on errors or without a connection.
		return iJobOperations;
	}

	/**
	 * Returns the first column of the last row of select_num_phase_events for the phase and the
	 * job, 0 on errors or without a connection.
	 */
	private int getJobPhaseOperationsDone( String sJobId , String sPhaseId )
	{
		int iOperationsDone = 0;
		String sSqlQuery = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// The key is looked up in the SQL properties on the next line.
				sSqlQuery = "select_num_phase_events";
				
				oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty( sSqlQuery ));
				oPreparedStatement.setString(1, sPhaseId );
				oPreparedStatement.setString(2, sJobId );
		    	oResultSet = oPreparedStatement.executeQuery();
		    	
		    	// The last row's value wins when the query returns several.
		    	while( oResultSet.next() )
		    	{
		    		iOperationsDone = oResultSet.getInt( 1 );
		    	}	
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in getJobPhaseOperationsDone " , e );
					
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
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close " , e );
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
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close " , e );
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
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) " , e );
					else
						e.printStackTrace();
				}
			}
		}
		
		// 0 when nothing was read.
		return iOperationsDone;
	}
	
	/**
	 * Customer-order version of getJobPhaseOperationsDone, used by the delay report to decide
	 * whether a phase is finished; same parameter order, phase then order.
	 */
	private int getCOPhaseOperationsDone( String sJobId , String sPhaseId )
	{
		int iOperationsDone = 0;
		String sSqlQuery = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// Customer-order variant of the phase event count.
				sSqlQuery = "select_num_phase_events_co";
				
				oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty( sSqlQuery ));
				oPreparedStatement.setString(1, sPhaseId );
				oPreparedStatement.setString(2, sJobId );
		    	oResultSet = oPreparedStatement.executeQuery();
		    	
		    	while( oResultSet.next() )
		    	{
		    		iOperationsDone = oResultSet.getInt( 1 );
		    	}	
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in getCOPhaseOperationsDone " , e );
					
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
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close " , e );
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
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close " , e );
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
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) " , e );
					else
						e.printStackTrace();
				}
			}
		}
		
		// 0 on errors or without a connection.
		return iOperationsDone;
		
	}
	
	/**
	 * Formats a millisecond duration. Values of 0 or below give "00:00:00". A full day or more
	 * gives only the day count ("1 day", "3 days"), and the hours left over are dropped. Anything
	 * shorter gives zero-padded HH:MM:SS. A null argument throws when unboxed.
	 */
	public String getFormattedTime( Long milliseconds )
	{
		// Unboxed copy that is reduced as each unit is taken off.
		long millis = milliseconds;
		
		// Negative delays and advances reach here as 0 or less.
		if( millis <= 0 )
			return "00:00:00";
		
		String result = "";
		
		// Example: 90,000,000 ms is 1 day plus 10,800,000 ms and gives "1 day".
		if( millis >= MILLIS4DAY )
		{
			long d = millis / MILLIS4DAY;
			millis -= ( d * MILLIS4DAY );
			// Singular only for exactly one whole day.
			result += ( d > 1 ) ? ( d + " days" ) : ( d + " day" );
		}
		
		else
		{
			// Example: 3,725,000 ms gives 1 h, then 2 min from 125,000 ms, then 5 s from 5,000 ms:
			// "01:02:05".
			if( millis >= MILLIS4HOUR )
			{
				long h = millis / MILLIS4HOUR;
				millis -= ( h * MILLIS4HOUR );
				// Hours below 10 get a leading zero.
				result += ( h >= 10 ) ? ( h + ":" ) : ( "0" + h + ":" );
			}
			
			else
				result += "00:";
			
			// Minutes follow the same padding rule.
			if( millis >= MILLIS4MINUTE )
			{
				long m = millis / MILLIS4MINUTE;
				millis -= ( m * MILLIS4MINUTE );
				result += ( m >= 10 ) ? ( m + ":" ) : ( "0" + m + ":" );
			}
			else
				result += "00:";
			
			// Remaining milliseconds under one second are dropped.
			if( millis >= MILLIS4SECOND )
			{
				long s = millis / MILLIS4SECOND;
				millis -= ( s * MILLIS4SECOND );
				result += ( s >= 10 ) ? ( s + "" ) : ( "0" + s );
			}
			else
				result += "00";
		}
		
		// Always HH:MM:SS below one day; hours stay below 24 because full days take the other
		// branch.
		return result;
	}
	
	/**
	 * Arithmetic mean of a list of Double values; an empty list gives 0/0, which is NaN.
	 */
	double getMean( List oDataList )
	{
		
		double dSum  = 0;
		
		// The size is kept as a double so the division is in floating point.
		double dSize = oDataList.size();
		
		for( int i = 0 ; i < dSize ; i++ )
		{
			// Each element must be a Double; anything else throws ClassCastException.
			dSum += (Double) oDataList.get(i);
		}
		
		// Example: 2, 4 and 9 give 15 / 3 = 5.
		return dSum / dSize;
		
	}
	
	/**
	 * Population variance: the mean squared distance from the mean, divided by n rather than n−1.
	 */
	double getVariance( List oDataList )
	{
		double mean = getMean( oDataList );
		
		double dSize = oDataList.size();
		
		double d = 0;
		double temp = 0;
		
		for( int i = 0 ; i < dSize ; i++ )
		{
			d = (Double) oDataList.get(i);
			// Example: 2, 4, 9 with mean 5 add 9 + 1 + 16 = 26.
			temp += ( mean - d ) * ( mean - d );
		}
		
		// 26 / 3 ≈ 8.67 for the example above.
		return temp / dSize;
	}
	
	/**
	 * Square root of the population variance; about 2.94 for 2, 4 and 9.
	 */
	double getStdDev( List oDataList )
	{
		return Math.sqrt( getVariance( oDataList ) );
	}
}
//=================================================================
