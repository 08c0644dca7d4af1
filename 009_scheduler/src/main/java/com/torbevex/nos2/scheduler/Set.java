/*
 * Accepts scheduler requests over HTTP and passes them to another process through files.
 * processRequest picks an operation from the entita and op parameters. scheduleRequest or
 * makeDeleteRequest turns the request parameters into a NOS2_WEB_REQUEST XML file in the
 * configured input folder. makeXMLResponse then waits for a file of the same name in the output
 * folder and copies its XML to the HTTP response. The folders and the logger are set once in init
 * from a properties file and only read afterwards, and the reply file is deleted once it has been
 * handled.
 */
package com.torbevex.nos2.scheduler;

import com.torbevex.nos2.properties.TorbevexPropertiesFile;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Servlet whose GET and POST both go through processRequest. Exceptions below are logged and
 * swallowed, so a failed request ends with an empty or NO_RESPONSE body rather than a servlet
 * error.
 */
public class Set extends HttpServlet
{
	
	// Number of 250 ms polls while waiting for the response file
	private final int m_iWEB_PAGE_TIMEOUT_COUNTER = 60 * 4;
	
	private TorbevexPropertiesFile m_oProperties;
	/**
	 * Folder where request files are written for the other process; it stays empty until init
	 * reads WebInFolder.
	 */
	private String m_sServerInputFolder = "";
	/**
	 * Folder polled for replies; it stays empty until init reads WebOutFolder.
	 */
	private String m_sServerOutputFolder = "";
	
	/**
	 * Stays null when init fails before creating it, so every log call checks it and falls back to
	 * printStackTrace.
	 */
	private Logger m_oLogger = null;
	
	public void init()
	{
		m_oProperties = new TorbevexPropertiesFile();
		
		try
		{
			// Builds NOS2_HOME/config/config.prop from the environment variable. The properties
			// must load before the logger and the folders are read from them.
			String sConfigFile = new StringBuffer().append( System.getenv().get( "NOS2_HOME" ) ).append( File.separator ).append( "config" ).append( File.separator ).append( "config.prop" ).toString();
			
			if( sConfigFile != null )
			{
				FileInputStream oFileInputStream = new FileInputStream( new File( sConfigFile ) );
				m_oProperties.load( oFileInputStream );
				oFileInputStream.close();
				oFileInputStream = null;
			}

			// Created only after a successful load, so a load failure leaves m_oLogger null and
			// the folders empty.
			m_oLogger = new Logger( "SCHEDULER Set ", m_oProperties.getProperty( "webLogger" ) );
			
			m_sServerInputFolder = m_oProperties.getProperty( "WebInFolder" );
			m_sServerOutputFolder = m_oProperties.getProperty( "WebOutFolder" );
		}
		catch( Exception e )
		{
			// init never rethrows, so the servlet still starts when the configuration cannot be
			// read.
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error: ", e );
			else
				e.printStackTrace();
		}
	}
	
	protected void processRequest( HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse ) throws ServletException, IOException
	{
		String sObj = null;
		try{
			// A missing entita or op makes getParameter return null, so toLowerCase throws and the
			// value becomes an empty string. The lowercase entity also ends up in the request file
			// name.
			sObj = oHttpServletRequest.getParameter("entita").toLowerCase();
		}catch (Exception e){sObj ="";}
		
		String sType = null;
		try{
			sType = oHttpServletRequest.getParameter("op").toLowerCase();
		}catch (Exception e){sType ="";}
		String sFileName = "";
		
		// Only insert_report, update_report and delete produce a request. Any other op leaves
		// sFileName empty, and the servlet returns without writing a body.
		if (sType.equalsIgnoreCase("insert_report") || sType.equalsIgnoreCase("update_report")){
			sFileName = scheduleRequest( oHttpServletRequest, "SCHEDULED_REPORT", sType, sObj );
		}
		if (sType.equalsIgnoreCase("delete")){
			sFileName = makeDeleteRequest( oHttpServletRequest, "SCHEDULED_REPORT", sType, sObj );
		}
		
		// An empty name also comes back when no request file was written, so the servlet never
		// waits for a reply that was never asked for.
		if( !sFileName.equalsIgnoreCase( "" ) ){
			makeXMLResponse( oHttpServletResponse, sFileName );
		}
	}
	
	
	
	/**
	 * Writes a set request for an insert or update and returns the file name used, or an empty
	 * string on any failure. Example: entita=report and op=insert_report at millisecond 12345 give
	 * report_insert_report_12345.xml in the input folder.
	 */
	private String scheduleRequest( HttpServletRequest oHttpServletRequest, String sTable, String sType, String sObj )
	{
		String sFileName = "";
		
		try
		{
			if( m_oLogger != null )
				m_oLogger.LogInfo( "Start creating xml scheduling request... " );

			String sRequestName = new StringBuffer().append( sObj ).append( "_" ).append( sType ).append("_" ).append( System.currentTimeMillis() ).append( ".xml" ).toString();
			// Only sObj can add a directory part, since the rest of the name is fixed. For
			// example, entita=../x gives a name whose getName differs, so it is rejected and no
			// reply is awaited.
			if( !isSingleFileName( sRequestName ) )
			{
				if( m_oLogger != null )
					m_oLogger.LogError( "Error: invalid request file name" );
				return sFileName;
			}
			File oRequestFile = new File( m_sServerInputFolder, sRequestName );
			Element oRootElement = new Element( "NOS2_WEB_REQUEST" );
			
			oRootElement.setAttribute( "module", "scheduler" );
			oRootElement.setAttribute( "type", "set" );
			
			Element oRowElement = new Element( sTable );
			
			String sId = null;
			String sActive = null;
			String sStartDate = null;
			String sEndDate = null;
			String sRecipients = null;
			String sReportType = null;
			
			// The row id comes from the desc parameter here, while a delete reads id. Every absent
			// parameter becomes an empty attribute.
			sId = oHttpServletRequest.getParameter("desc");
			sActive = oHttpServletRequest.getParameter("active");
			sStartDate = oHttpServletRequest.getParameter("schedule_start");
			sEndDate = oHttpServletRequest.getParameter("schedule_end");
			sRecipients = oHttpServletRequest.getParameter("recipients");
			sReportType = oHttpServletRequest.getParameter("reportType");
		
			oRowElement.setAttribute( "id", sId == null ? "" : sId );
			oRowElement.setAttribute( "reportType" , sReportType == null ? "" : sReportType);
			
			oRowElement.setAttribute( "start_date", sStartDate == null ? "" : sStartDate );
			oRowElement.setAttribute( "end_date", sEndDate == null ? "" : sEndDate );
			oRowElement.setAttribute( "active", sActive == null ? "" : sActive );
			oRowElement.setAttribute( "recipients", sRecipients == null ? "" : sRecipients );
			
			
			// Entities other than job and customer_order are plain report schedules. The two named
			// entities carry a report list plus customer and job ids instead.
			if (!sObj.equalsIgnoreCase("job") && !sObj.equalsIgnoreCase("customer_order")){
				String sReportName = null;
				String sParameters[] = null;
				String sSendingType = null;
				String sReportFilter = null;
				String sSendingTimes = null;
				String sSendingFrequence = null;  
	
				
				sReportName = oHttpServletRequest.getParameter("name");
				sParameters = oHttpServletRequest.getParameterValues("value");
				sSendingType = oHttpServletRequest.getParameter("schedule_periodical");
				sReportFilter = oHttpServletRequest.getParameter("report_periodical");
				// The name of the hour parameter depends on the chosen period:
				// schedule_periodical=daily reads daily_schedule_hour, and a missing period reads
				// null_schedule_hour.
				sSendingTimes = oHttpServletRequest.getParameter(sSendingType + "_schedule_hour");
				sSendingFrequence = "1"; // da leggere dinamicamente e usare un altro parametro ...
				
				String sParameter = "";
				// Joins all value parameters with semicolons, so a, b, c gives a;b;c. No separator
				// is added while the joined text is still empty, so leading empty values vanish:
				// "", b gives b, while a, "", c gives a;;c.
				for (int i=0; sParameters != null && i < sParameters.length; i++){
					sParameter =  sParameter + (sParameter.equals("") ? "" : ";")  + sParameters[i]; 
				}
				
				oRowElement.setAttribute( "report_name", sReportName == null ? "" : sReportName );
				oRowElement.setAttribute( "parameter", sParameter == null ? "" : sParameter );
				oRowElement.setAttribute( "report_filter", sReportFilter == null ? "" : sReportFilter );
				// Without an hour, the schedule defaults to 00:00:00.
				oRowElement.setAttribute( "sending_hours", sSendingTimes == null ? "00:00:00" : sSendingTimes );
				oRowElement.setAttribute( "sending_frequence", sSendingFrequence == null ? "" : sSendingFrequence );
				oRowElement.setAttribute( "sending_type", sSendingType  == null ? "" : sSendingType );			
			}else{
				String sReportsList="";
				// reportType END, in any case, selects reports_list, and any other value selects
				// reports0_list. A missing reportType throws here; the outer catch logs it and the
				// method returns an empty name.
				if (sReportType.equalsIgnoreCase("END"))
					sReportsList = oHttpServletRequest.getParameter("reports_list");
				else 
					sReportsList = oHttpServletRequest.getParameter("reports0_list");
				String sCustomer = oHttpServletRequest.getParameter("customer");
				String sJob = oHttpServletRequest.getParameter("job");
				oRowElement.setAttribute( "obj_type",sObj.equalsIgnoreCase("job") ? "job" : "customer_order"  );
				oRowElement.setAttribute( "reportsList",sReportsList == null ? "" : sReportsList );
				oRowElement.setAttribute( "customer_id", sCustomer == null ? "" : sCustomer );
				oRowElement.setAttribute( "job_id", sJob == null ? "" : sJob );
			}			
			
			oRootElement.addContent( oRowElement );
			
			Document oDocument = new Document( oRootElement );
			XMLOutputter oXMLOutputter = new XMLOutputter();
			
			String sXmlOutDoc = oXMLOutputter.outputString( oDocument );
			
			Writer oOutputWriter = null;
			FileWriter oFileWriter = null;
			
			try
			{
				// FileWriter replaces any file with that name, so the name is unique only per
				// entity, operation and millisecond.
				oFileWriter = new FileWriter( oRequestFile );
			    oOutputWriter = new BufferedWriter( oFileWriter );
			    
			    oOutputWriter.write( sXmlOutDoc );
			    
			    // The name is recorded once the text is in the buffer. The text reaches disk when
			    // the writer is closed in finally, and a failure there is logged but the name is
			    // still returned.
			    sFileName = oRequestFile.getName();

			}
			catch( Exception ex )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in createXMLRequest ", ex );
				else
					ex.printStackTrace();
			}
			finally
			{
		        try
		        {
		        	// Closing the BufferedWriter flushes it first. The separate FileWriter close
		        	// covers the case where the BufferedWriter was never created.
		        	if( oOutputWriter != null )
		        		oOutputWriter.close();
		        	oOutputWriter = null;
				}
		        catch( Exception e )
		        {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oOutputWriter.close ", e );
					else
						e.printStackTrace();
				}
				
		        try
		        {
		        	if( oFileWriter != null )
		        		oFileWriter.close();
		        	oFileWriter = null;
				}
		        catch( Exception e )
		        {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oFileWriter.close ", e );
					else
						e.printStackTrace();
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
		
		return sFileName;
	}
	
	
	/**
	 * Writes a delete request for the row named by the id parameter and returns its file name, or
	 * an empty string on failure. Naming, the name check and writing follow scheduleRequest.
	 */
	private String makeDeleteRequest( HttpServletRequest oHttpServletRequest, String sTable, String sType, String sObj )
	{
		String sFileName = "";
		
		try
		{
			if( m_oLogger != null )
				m_oLogger.LogInfo( "Start creating xml deleting request... " );

			String sRequestName = new StringBuffer().append( sObj ).append( "_" ).append( sType ).append("_" ).append( System.currentTimeMillis() ).append( ".xml" ).toString();
			if( !isSingleFileName( sRequestName ) )
			{
				if( m_oLogger != null )
					m_oLogger.LogError( "Error: invalid request file name" );
				return sFileName;
			}
			File oRequestFile = new File( m_sServerInputFolder, sRequestName );
			Element oRootElement = new Element( "NOS2_WEB_REQUEST" );
			
			oRootElement.setAttribute( "module", "scheduler" );
			oRootElement.setAttribute( "type", "delete" );
			
			Element oRowElement = new Element( sTable );
			
			String sId = "";
			
			sId = oHttpServletRequest.getParameter("id");
		
			oRowElement.setAttribute( "id", sId );
			
			oRootElement.addContent( oRowElement );
			
			Document oDocument = new Document( oRootElement );
			XMLOutputter oXMLOutputter = new XMLOutputter();
			
			String sXmlOutDoc = oXMLOutputter.outputString( oDocument );
			
			Writer oOutputWriter = null;
			FileWriter oFileWriter = null;
			
			try
			{
				oFileWriter = new FileWriter( oRequestFile );
			    oOutputWriter = new BufferedWriter( oFileWriter );
			    
			    oOutputWriter.write( sXmlOutDoc );
			    
			    sFileName = oRequestFile.getName();

			}
			catch( Exception ex )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in createXMLRequest ", ex );
				else
					ex.printStackTrace();
			}
			finally
			{
		        try
		        {
		        	if( oOutputWriter != null )
		        		oOutputWriter.close();
		        	oOutputWriter = null;
				}
		        catch( Exception e )
		        {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oOutputWriter.close ", e );
					else
						e.printStackTrace();
				}
				
		        try
		        {
		        	if( oFileWriter != null )
		        		oFileWriter.close();
		        	oFileWriter = null;
				}
		        catch( Exception e )
		        {
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oFileWriter.close ", e );
					else
						e.printStackTrace();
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
		
		return sFileName;
	}
	
	
	/**
	 * True only when the name has no directory part and is not .., so new File(folder, name) stays
	 * directly inside the folder. Example: x.xml passes, while a/x.xml fails because getName
	 * returns x.xml.
	 */
	private boolean isSingleFileName( String sName )
	{
		return sName.equals( new File( sName ).getName() ) && !sName.equals( ".." );
	}
	
	
	/**
	 * Waits for the reply to a request file and writes it to the HTTP response. It returns false
	 * only when an exception reaches the outer catch, such as an interrupted sleep, and the caller
	 * ignores the result.
	 */
	private boolean makeXMLResponse( HttpServletResponse oHttpServletResponse, String sFileName )
	{
		boolean isRetval = true;
		
		File oResponseFile = null;
		
		try
		{
			if( sFileName != null )
			{
				// The reply is expected under the same file name as the request, in the output
				// folder.
				oResponseFile = new File( m_sServerOutputFolder, sFileName );
				boolean isResponseFound = true;
				
				int iCount = m_iWEB_PAGE_TIMEOUT_COUNTER;
				// The counter drops before each 250 ms sleep and the loop stops at zero, so it
				// ends after at most 240 sleeps. A file that appears during the last sleep is
				// treated as missing.
				while( !oResponseFile.exists() )
				{
					iCount--;
					Thread.sleep( 250 );
					
					if( iCount == 0 )
					{
						isResponseFound = false;
						break;
					}
				}
				
				if( isResponseFound )
				{
					FileInputStream oFileInputStream = null;
					byte[] oFileContentArray = null;
					
					try
					{
						oFileInputStream = new FileInputStream( oResponseFile.getAbsolutePath() );
						// The buffer is sized from the file length and filled by a single read
						// call.
						oFileContentArray =  new byte[(int)oResponseFile.length()];
						oFileInputStream.read( oFileContentArray );
					}
					catch( Exception e )
					{
						if( m_oLogger != null )
							m_oLogger.LogError( new StringBuffer().append( "Error: " ).append( e.getMessage() ).toString() );
						else
							e.printStackTrace();
						
						// Retry once after a short pause
						Thread.sleep( 1000 );
						
						try
						{
							// Second open and read, one second after the first failure. If this
							// also fails, the array can stay null and nothing is written to the
							// response.
							oFileInputStream = new FileInputStream( oResponseFile.getAbsolutePath() );
							oFileContentArray =  new byte[(int)oResponseFile.length()];
							oFileInputStream.read( oFileContentArray );
						}
						catch( Exception ee )
						{
							if( m_oLogger != null )
								m_oLogger.LogThrown( "Error: ", e );
							else
								e.printStackTrace();
						}
					}
					finally
					{
						try
						{
							if( oFileInputStream != null )
								oFileInputStream.close();
							oFileInputStream = null;
						}
						catch( Exception e )
						{
							if( m_oLogger != null )
								m_oLogger.LogThrown( "Error during oFileInputStream.close ", e );
							else
								e.printStackTrace();
						}
					}
					
					if( oFileContentArray != null )
					{
						InputStream oInputStream = null;
						SAXBuilder oBuilder = new SAXBuilder();
						// These settings stop the parser from fetching external entities or
						// external DTDs named in the reply.
						oBuilder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
						oBuilder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
						oBuilder.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
						Document oDocument = null;
						
						try
						{
							oInputStream = new ByteArrayInputStream( oFileContentArray );
							oDocument = oBuilder.build( oInputStream );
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
						}
						
						XMLOutputter oXMLOutputter = new XMLOutputter();
						// A reply that does not parse is replaced by the same NO_RESPONSE document
						// used on timeout, so the client sees one error shape.
						String sXmlOut = oDocument != null ? oXMLOutputter.outputString( oDocument ) : "<NOS2_WEB_RESPONSE><ERROR>NO_RESPONSE</ERROR></NOS2_WEB_RESPONSE>";
						
						// Set before getWriter so that the writer uses UTF-8.
						oHttpServletResponse.setCharacterEncoding( "UTF-8" );
						oHttpServletResponse.setContentType( "text/xml" );
						
						PrintWriter oPrintWriter = null;
						
						try
						{
							oPrintWriter = oHttpServletResponse.getWriter();
							oPrintWriter.print( sXmlOut );
							oPrintWriter.flush();
						}
						catch( Exception ex )
						{
							if( m_oLogger != null )
								m_oLogger.LogThrown( "ERROR1 in createXMLResponse ", ex );
							else
								ex.printStackTrace();
						}
						finally
						{
					        try
					        {
					        	if( oPrintWriter != null )
					        		oPrintWriter.close();
					        	oPrintWriter = null;
							}
					        catch( Exception e )
					        {
								if( m_oLogger != null )
									m_oLogger.LogThrown( "Error during oPrintWriter.close ", e );
								else
									e.printStackTrace();
							}
						}
					}
				}
				else
				{
					// Timeout path: the fixed NO_RESPONSE document is sent, and no character
					// encoding is set here.
					String sXmlOut = "<NOS2_WEB_RESPONSE><ERROR>NO_RESPONSE</ERROR></NOS2_WEB_RESPONSE>";
					
					oHttpServletResponse.setContentType( "text/xml" );
					
					PrintWriter oPrintWriter = null;
					
					try
					{
						oPrintWriter = oHttpServletResponse.getWriter();
						oPrintWriter.print( sXmlOut );
						oPrintWriter.flush();
					}
					catch( Exception ex )
					{
						if( m_oLogger != null )
							m_oLogger.LogThrown( "ERROR in createXMLResponse ", ex );
						else
							ex.printStackTrace();
					}
					finally
					{
				        try
				        {
				        	if( oPrintWriter != null )
				        		oPrintWriter.close();
				        	oPrintWriter = null;
						}
				        catch( Exception e )
				        {
							if( m_oLogger != null )
								m_oLogger.LogThrown( "Error during oPrintWriter.close ", e );
							else
								e.printStackTrace();
						}
					}
				}
			}
		}
		catch( Exception e )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown( "ERROR in createXMLResponse ", e );
			else
				e.printStackTrace();
			
			isRetval = false;
		}
		finally
		{
			try
			{
				// Runs on every path, including timeout and failure, so a reply file is handled
				// only once. Deleting a file that never appeared just returns false.
				if( oResponseFile != null )
					oResponseFile.delete();
				oResponseFile = null;
				
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "Error: ", e );
				else
					e.printStackTrace();
			}
		}
		
		return( isRetval );
	}
	
	
	/**
	 * GET and POST behave the same, so parameters may come from the query string or from a form
	 * body.
	 */
	protected void doGet( HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse ) throws ServletException, IOException
	{
		processRequest( oHttpServletRequest, oHttpServletResponse );
	}
	
	
	protected void doPost( HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse ) throws ServletException, IOException
	{
		processRequest( oHttpServletRequest, oHttpServletResponse );
	}
	
	
	public String getServletInfo()
	{
		return "Short description";
	}
	
}
