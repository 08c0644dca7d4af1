/*
 * Polls an input folder once a second on a daemon thread, parses each file ending in .xml with
 * JDOM and dispatches it by root tag. Report requests go to a ReportRequest and web requests to
 * WebRequest.handleWebRequest. A true result from handleXMLFile deletes the request file, while
 * false renames it with a trailing underscore so later passes leave it alone. shutdown clears
 * m_isAlive and waits up to about five seconds for run to clear m_isRunning. makeResponse writes
 * replies to a temporary name before renaming them.
 */
package com.torbevex.nos2.core.xml;

import Key.Ki;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.DeviceSessionManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.scheduler.TimerHandler;
import com.torbevex.nos2.updater.Updater;
import com.torbevex.nos2.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLClassLoader;
import java.nio.charset.Charset;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class GestXMLHandler extends Thread
{

	private String m_sThreadName = "GestXMLHandler";
	
	private Logger m_oLogger;
	
	/**
	 * Loop condition for run; set true at construction and start of run, cleared only by shutdown.
	 */
	private boolean m_isAlive;
	/**
	 * True only while run is between its start and the end of its loop, so terminated() reports
	 * true both before start and after the loop exits.
	 */
	private boolean m_isRunning;
	
	private XMLQueryProperties m_oXMLSqlProperties;
	
	private String m_sWebInFolderName;
	
	private String m_sWebOutFolderName;
	
	private String m_sDotMatrixFolder;
	
	private NOS2Configuration m_oNOS2Configuration = NOS2Configuration.getInstance();
	
	private DatabaseManager m_oDatabaseManager;
	
	private DeviceSessionManager m_oDeviceSessionManager;
	
	private TimerHandler m_oTimerHandler;
	
	private Ki m_oKeyManager;
	
	private MailManager m_oMailManager;
	
	private URLClassLoader m_oURLClassLoader;
	
	private WatchDogMonitor m_oWatchDogMonitor;

	private Updater m_oUpdater;

	public GestXMLHandler(  DatabaseManager oDatabaseManager, DeviceSessionManager oDeviceSessionManager, MailManager oMailManager, 
							URLClassLoader oURLClassLoader, TimerHandler oTimerHandler, Ki oKeyManager, Logger oLogger,Updater oUpdater) 
	{
		
		m_oDatabaseManager = oDatabaseManager;
		
		m_oDeviceSessionManager = oDeviceSessionManager;
		
		m_oURLClassLoader = oURLClassLoader;
		
		m_oTimerHandler = oTimerHandler;
		
		m_oKeyManager = oKeyManager; 
		
		m_oMailManager = oMailManager;
		
		// Registered with the WatchDog for the lifetime of run and cleared at the top of every
		// polling pass.
		m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );

		m_oUpdater=oUpdater;
		
		// initHandler returns true in every case, so the folder names and thread settings below
		// are always applied.
		boolean isXMLHandlerInizialized = initHandler( oLogger );
		if( true == isXMLHandlerInizialized )
		{
			initFoldersName();		
			// Daemon status must be set before start(), which is why it happens here in the
			// constructor and not in run.
			configureThread();			
		}
	
	}
	
	
	/**
	 * Wraps the caller's logger under this thread's name and fetches the shared query properties;
	 * the result is always true.
	 */
	private boolean initHandler( Logger oLogger )
	{
	
		boolean isInitSuccess = true;
		
		m_isAlive = true;		
		m_isRunning = false;
		
		m_oLogger = new Logger( m_sThreadName, oLogger );		
		m_oXMLSqlProperties = XMLQueryProperties.getInstance();
		
		return isInitSuccess;
		
	}
	
	
	private void initFoldersName()
	{
		// The input folder is working folder/message/FPGEST; it is computed once, so a change in
		// configuration needs a new handler.
		m_sWebInFolderName = m_oNOS2Configuration.getWorkingFolder() + File.separator + "message" + File.separator + "FPGEST";
		m_sWebOutFolderName = m_oNOS2Configuration.getWebOutFolder();
		m_sDotMatrixFolder = m_oNOS2Configuration.getDotMatrixXmlFolder();
		
	}
	
	
	private void configureThread()
	{
		
		this.setName( m_sThreadName );
		this.setPriority( Thread.NORM_PRIORITY );
		this.setDaemon( true );		
		
	}
	
	
	public void run()
	{
		
		if( null != m_oLogger )
		{
			m_oLogger.LogInfo( "Starting " + getName() + "..." );
		}
		
		int i;
		
		m_isAlive = true;
		m_isRunning = true;
		
		// Paired with the unregister after the loop, which runs only once m_isAlive has been
		// cleared.
		WatchDog.getInstance().register( m_oWatchDogMonitor );
		
		File oXMLFile;
		String sXMLFileName;
		
		File oInputDir = new File( m_sWebInFolderName );
		File[] oFileList = null;
		
		while ( true == m_isAlive )
		{
			try
			{				
				m_oWatchDogMonitor.clear();				
				// A missing or non-directory input folder is not an error; the pass simply sleeps
				// and checks again.
				if( null != oInputDir && true == oInputDir.exists() && true == oInputDir.isDirectory() )
				{							
					oFileList = oInputDir.listFiles();
					
					if( null != oFileList && 0 != oFileList.length )
					{
						for( i = 0 ; i < oFileList.length ; ++i )
						{
							oXMLFile = oFileList[i]; 
														
							if( true == oXMLFile.isFile() )
							{
								sXMLFileName = oXMLFile.getName();
								// Takes the text from the last dot, matched without case: "a.XML"
								// gives ".XML" and is handled, "README" has no dot and goes to the
								// else branch, "a.xml_" gives ".xml_" and does not match.
								if( sXMLFileName.lastIndexOf(".") >= 0 && true == sXMLFileName.substring( sXMLFileName.lastIndexOf(".") ).equalsIgnoreCase(".xml") )
								{									
									// The handler result picks the fate of the file: true deletes
									// it, false renames "a.xml" to "a.xml_" so it drops out of
									// this branch on later passes.
									if( true == handleXMLFile( oXMLFile ) )
									{
										removeXMLFile( oXMLFile );
									}
									else
									{
										renameXMLFile( oXMLFile );
									}
								}
								else
								{
									//in case the file is not an XML one ( not ending with ".xml" )
									if( false == oXMLFile.getName().equalsIgnoreCase("phantomjsdriver.log") && false == oXMLFile.getName().toLowerCase().endsWith(".xml_") )
									{
										if( null != m_oLogger )
										{
											m_oLogger.LogError( "INPUT FILE IS NOT AN XML FILE " + oXMLFile.getAbsolutePath() );
										}
										
										removeXMLFile( oXMLFile );
									}
									
								}
							}
							else
							{
								//in case it is not a regular file
								
							}
						}
						
					}
					else
					{
						//in case there's no file to manage							
					}
					
				}
				else
				{
					//in case the input folder's path is wrong
					
				}				
				Thread.currentThread();
				Thread.sleep(1000);				
			}
			catch( Exception eException )
			{
				if( null != m_oLogger )
				{
					m_oLogger.LogError( "Error: " +  eException.getMessage() );
				}
				else
				{
					eException.printStackTrace();
				}
			}
			
		}

		try
		{

			// Cleared before unregistering so that shutdown's wait loop can end even if unregister
			// throws.
			m_isRunning = false;

			WatchDog.getInstance().unregister( m_oWatchDogMonitor );
			m_oWatchDogMonitor = null;			
		}
		catch( Exception eException )
		{
			
			if( null != m_oLogger )
			{
				m_oLogger.LogThrown( "Error: ", eException );
			}
			else
			{
				eException.printStackTrace();
			}
			
		}
		finally
		{						
			
			if( null != m_oLogger )
			{
				m_oLogger.LogInfo( getName() + " is off" );
			}
			
			oInputDir = null;
			oFileList = null;
			
		}						
		
	}
	
	
	/**
	 * Returns after run has stopped or after about five seconds, whichever comes first; it does
	 * not interrupt the thread.
	 */
	public void shutdown()
	{
		
		try
		{
			
			if( null != m_oLogger )
			{
				m_oLogger.LogInfo( "Shutting down " + getName() + "..." );
			}
			
			m_isAlive = false;
			
			long lDisableTime = System.currentTimeMillis();
			long lCurrentTime;
			
			while ( true == m_isRunning )
			{
				
				lCurrentTime = System.currentTimeMillis();
				
				// Breaks when the clock has gone backwards or five seconds have passed, e.g.
				// disabled at 10000 ms and now at 15000 ms gives 5000 and stops waiting.
				if ( lDisableTime > lCurrentTime || ( lCurrentTime - lDisableTime ) >= 5000 )
				{
					break;
				}
					
				sleep( 1000 );
				
			}
						
		}
		catch( Throwable eExit )
		{
			
			if( null != m_oLogger )
			{
				m_oLogger.LogThrown( "Error: ", eExit );
			}
			else
			{
				eExit.printStackTrace();
			}
			
		}
		
	}
	
	
	public boolean terminated()
	{
		return !m_isRunning;		
	}
	
	
	/**
	 * Returns the value run uses to choose between deleting and renaming; any exception is turned
	 * into a KO response file and the result of makeResponse.
	 */
	private boolean handleXMLFile( File oXMLFile ) 
	{
		
		boolean isResponseValid = true;
		
		String sXMLFileName = oXMLFile.getName();
		
		SAXBuilder oSAXBuilder = null;
		Document oDocument = null;
		Element oRootElement = null;		
		
		Element oOutputRootElement;
		
		byte[] oTheXmlData = null;
		
		FileInputStream oFileInputStream = null;
		
		try
		{						
			
			try
			{
				// The whole file is read into one array sized by its length; a read failure is
				// only logged and leaves oTheXmlData null.
				oFileInputStream = new FileInputStream( oXMLFile.getAbsolutePath() );
				byte[] oFileContent = new byte[(int)oXMLFile.length()];							
				oFileInputStream.read( oFileContent );
				
				oTheXmlData = oFileContent;
			}
			catch( Exception eException )
			{
				if( null != m_oLogger )
				{
					m_oLogger.LogThrown( "Error in file reading: ", eException );
				}
				else
				{
					eException.printStackTrace();
				}
			}
			finally
			{
				
				try
				{
					if( null != oFileInputStream )
					{
						oFileInputStream.close();
					}
					
					oFileInputStream = null;					
				}
				catch( Exception eException )
				{
					if( null != m_oLogger )
					{
						m_oLogger.LogThrown( "Error during oFileInputStream.close() ", eException );
					}
					else
					{
						eException.printStackTrace();
					}
				}
				
			}
			
			
			if( null != oTheXmlData )
			{				
				
				InputStream oInputStream = new ByteArrayInputStream( oTheXmlData );				
				oSAXBuilder = new SAXBuilder();
				//no external entities or external DTDs are resolved
				oSAXBuilder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				oSAXBuilder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				oSAXBuilder.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
								
				try
				{
					
					// First attempt parses the raw bytes as they are on disk.
					oDocument = oSAXBuilder.build( oInputStream );
					
				}
				catch( Exception eException1 )
				{
						
					try
					{
						
						// Fallback decodes with the platform default charset, trims surrounding
						// whitespace such as blank lines before the prolog, and re-encodes as
						// UTF-8 before parsing again.
						oInputStream = new ByteArrayInputStream( new String( oTheXmlData ).trim().getBytes( "UTF-8" ) );										
						oDocument = oSAXBuilder.build( oInputStream );
						
					}
					catch ( Exception eException2 )
					{
						
						if( null != m_oLogger )
						{
							m_oLogger.LogThrown( "ERROR ", eException2 );
						}
						else
						{
							eException2.printStackTrace();
						}
						
					}
					
				}
				finally
				{
					
					try
					{
						if( null != oInputStream )
						{
							oInputStream.close();
						}
						
						oInputStream = null;						
					}
					catch( Exception e )
					{
						if( null != m_oLogger )
						{
							m_oLogger.LogThrown( "Error during oInputStream.close() ", e );
						}
						else
						{
							e.printStackTrace();
						}
					}					
					
				}
				
			}
			else
			{
				//in case there's no record to process				
			}			
			
			
			// If reading or both parse attempts failed, oDocument is null here and this call
			// throws, which the outer catch turns into a KO response.
			oRootElement = oDocument.getRootElement();	//get the root element of the jdom tree						
			String sRootTagName = oRootElement.getName();			
			
			// Root tag names are compared without case, so nos2_report_request also matches.
			if( true == sRootTagName.equalsIgnoreCase( "NOS2_REPORT_REQUEST") )
			{
				
				ReportRequest reportRequest = new ReportRequest( 	m_oLogger, m_sWebOutFolderName, m_oDatabaseManager, 
																	m_oXMLSqlProperties, oDocument, sXMLFileName, m_sDotMatrixFolder );
				// The result stays true whatever the report produces, so run deletes the request
				// file right after this call.
				reportRequest.start();
				
				
			}
			else if( true == sRootTagName.equalsIgnoreCase( "NOS2_WEB_REQUEST") )
			{
				WebRequest webRequest = new WebRequest( 	m_oLogger, m_oKeyManager, m_oMailManager, m_oTimerHandler, m_sWebOutFolderName, 
															m_oDatabaseManager, m_oDeviceSessionManager, m_oXMLSqlProperties, m_oUpdater);

				// Only this branch can return false and so cause the request file to be renamed
				// rather than deleted.
				isResponseValid = webRequest.handleWebRequest( oDocument, sXMLFileName );
			}
			else
			{			
				
				// An unknown root tag is logged and the result stays true, so the request file is
				// deleted.
				if( null != m_oLogger )
				{
					m_oLogger.LogError( "WRONG XML FILE FORMAT" );
				}
				
				//in case it is not possible to parse the file, remove it to avoid blocks				
			}
			
		}
		catch( Exception eException )
		{
			eException.printStackTrace();
			
			// Builds a reply of the form <RESULT>KO ( message )</RESULT>; a NullPointerException
			// with no message gives "KO ( null )".
			oOutputRootElement = new Element( "RESULT" );
			oOutputRootElement.setText( "KO ( " + eException.getMessage() + " )" );
			
			oDocument = new Document( oOutputRootElement );
			
			// The reply takes the request's file name in the output folder, and its true result
			// means run deletes the request file.
			isResponseValid = makeResponse( oDocument, sXMLFileName, m_sWebOutFolderName );			
		}
		finally
		{	
			oRootElement = null;		
			oDocument = null;					
			oSAXBuilder = null;
		}
		
		return isResponseValid;
		
	}
	
	
	/**
	 * Returns false in every case; deletion success or failure is only logged.
	 */
	private boolean removeXMLFile( File oXMLFile ) 
	{
		
		boolean isDeleteSuccess = false;
		
		try
		{
			
			if( true == oXMLFile.delete() )
			{
				if( null != m_oLogger )
				{
					m_oLogger.LogDebug( "Request file correctly removed" );
				}
			}
			else
			{
				if( null != m_oLogger )
				{
					m_oLogger.LogError( "Request file " + oXMLFile + " not correctly removed" );
				}
			}

		}
		catch ( Exception eException )
		{
			if( null != m_oLogger )
			{
				m_oLogger.LogThrown( "Error removing xml file", eException );
			}
			else
			{
				eException.printStackTrace();
			}
		}
		
		return isDeleteSuccess;
		
	}
	
	
	private boolean renameXMLFile( File oXMLFile ) 
	{
		
		boolean isDeleteSuccess = false;
		
		try
		{
			
			// When renameTo returns false nothing is logged and the file keeps its .xml name, so
			// the next pass handles it again.
			if ( oXMLFile.renameTo( new File( oXMLFile.getAbsolutePath() + "_" ) ) )
			{
				if( null != m_oLogger )
				{
					m_oLogger.LogDebug( "File renamed" );
				}
			}

		}
		catch ( Exception eException )
		{
			if( null != m_oLogger )
			{
				m_oLogger.LogThrown( "Error renaming xml file ", eException );
			}
			else
			{
				eException.printStackTrace();
			}
		}
		
		return isDeleteSuccess;
		
	}
	
	
	/**
	 * Errors here are only logged; the method returns true in every case.
	 */
	public boolean makeResponse( Document oDocument, String sFilename, String sOutputDir ) 
	{
		
		boolean isResponseCreate = true;
		
		XMLOutputter oXMLOutputter = new XMLOutputter();
		
		String sXMLOutDoc = oXMLOutputter.outputString( oDocument );
		
		// Removes carriage returns, newlines and tabs everywhere, including inside text content:
		// "<a>\n\t<b/>\n</a>" becomes "<a><b/></a>".
		sXMLOutDoc = sXMLOutDoc.replaceAll("\\r", "");
		sXMLOutDoc = sXMLOutDoc.replaceAll("\\n", "");
		sXMLOutDoc = sXMLOutDoc.replaceAll("\\t", "");
		
		// Written first under the name plus "_", which the input loop of a handler watching this
		// folder would skip as an .xml_ file.
		File oTMPOutputFile = new File( sOutputDir + File.separator + sFilename + "_" );
		
		OutputStreamWriter oOutputWriter = null;
		FileOutputStream oFileWriter = null;
		
		try
		{

			oFileWriter = new FileOutputStream( oTMPOutputFile );
			// The encoder from Charset.newEncoder reports unmappable characters as errors rather
			// than replacing them.
			oOutputWriter = new OutputStreamWriter( oFileWriter, Charset.forName("UTF-8").newEncoder() );
				
			oOutputWriter.write( sXMLOutDoc );
			oOutputWriter.flush();
				
		}
		catch( Exception eException )
		{
			if( null != m_oLogger )
			{
				m_oLogger.LogThrown( "Error creating xml response file", eException );
			}
			else
			{
				eException.printStackTrace();
			}
		}				
		finally
		{

			// Each close has its own catch so a failure closing the writer still lets the
			// underlying stream be closed.
			try
			{
				oOutputWriter.close();
				oOutputWriter = null;
			}
			catch( Throwable t )
			{
				if( null != m_oLogger )
				{
					m_oLogger.LogThrown( "Error during oOutputWriter.close() ", t );
				}
				else
				{
					t.printStackTrace();
				}
			}

			try
			{
				oFileWriter.close();
				oFileWriter = null;
			}
			catch( Throwable t )
			{
				if( null != m_oLogger )
				{
					m_oLogger.LogThrown( "Error during oFileWriter.close() ", t );
				}
				else
				{
					t.printStackTrace();
				}
			}
			
		}
		
		
		try
		{

			File oOutputFile = new File( sOutputDir + File.separator + sFilename );			
			// The reply appears under its final name only after the write and both close steps
			// have run.
			oTMPOutputFile.renameTo( oOutputFile );			
			oTMPOutputFile = null;
			oOutputFile = null;
			
		}
		catch( Throwable t )
		{
			if( null != m_oLogger )
			{
				m_oLogger.LogError( "Error during oTMPOutputFile.renameTo( oOutputFile ) " );
				m_oLogger.LogThrown( "Error during oTMPOutputFile.renameTo( oOutputFile ) ", t );
			}
			else
			{
				t.printStackTrace();
			}
		}
		
		return isResponseCreate;
		
	}

}
