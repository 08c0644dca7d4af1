/*
 * Polls a configured input folder on a daemon thread and turns each file found there into work,
 * with a pass about once a second. XML files are parsed with JDOM and dispatched by root tag to
 * request handlers or to import threads. Semicolon-separated .csv, .txt and .std files are
 * converted into a "bom" XML document, which is written back into the input folder and imported as
 * XML right after or on a later pass. Responses and generated documents go through makeResponse,
 * which writes a temporary name ending in "_" and then renames it. Database work uses connections
 * from the shared DatabaseManager and SQL text looked up by key in XMLQueryProperties. shutdown
 * clears the alive flag and waits up to about five seconds for run to clear the running flag.
 */
package com.torbevex.nos2.core.xml;

import Key.Ki;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.DeviceSessionManager;
import com.torbevex.nos2.core.config.ActiveModules;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.io.import_interface.thread.JobImport;
import com.torbevex.nos2.io.import_interface.thread.JobImportFPW;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.scheduler.TimerHandler;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Runs as its own thread. The constructor only stores collaborators and configures the thread, and
 * polling starts when start() invokes run on the new thread.
 */
public class XMLHandler extends Thread
{
	/**
	 * One name serves as the thread name, the logger prefix and the watchdog monitor name, so log
	 * lines and watchdog reports from this handler can be matched.
	 */
	private String		m_sThreadName = "XMLHandler";
	private Logger		m_oLogger;

	/**
	 * Loop flag for run. shutdown sets it false from another thread, and run then exits after
	 * finishing its current pass.
	 */
	private boolean		m_isAlive;
	/**
	 * True only while run is inside its polling loop. shutdown and terminated read it to tell
	 * whether the loop has ended.
	 */
	private boolean		m_isRunning;

	/**
	 * Supplies SQL statement text by key, for example "select_item_by_code", so no SQL is written
	 * in this class.
	 */
	private XMLQueryProperties 	m_oXMLSqlProperties;
	/**
	 * Folder polled by run. The three text-file handlers also write their generated bom XML here
	 * so that it is imported as an ordinary XML request.
	 */
	private String		m_sInFolderName;
	/**
	 * Folder that receives response documents, including the RESULT OK/KO replies written for text
	 * files.
	 */
	private String		m_sOutFolderName;
	
	/**
	 * Both singletons are fetched when the object is created and kept for its whole life.
	 */
	private NOS2Configuration		m_oNOS2Configuration = NOS2Configuration.getInstance();
	private ActiveModules			m_oActiveModules = ActiveModules.getInstance();
	private DatabaseManager			m_oDatabaseManager;
	private TimerHandler			m_oTimerHandler;
	private MailManager				m_oMailManager;
	private WatchDogMonitor			m_oWatchDogMonitor;
	
	/**
	 * Only the database manager, timer handler and mail manager are kept from the arguments.
	 * Folder names and thread settings are applied only when initHandler reports success, and the
	 * shown initHandler always reports success.
	 */
	public XMLHandler( DatabaseManager oDatabaseManager, 
						DeviceSessionManager oDeviceSessionManager,
						MailManager oMailManager,
						URLClassLoader oURLClassLoader, 
						TimerHandler oTimerHandler,
						Ki oKeyManager,
						Logger oLogger )
	{
		boolean		isXMLHandlerInizialized;
		
		m_oDatabaseManager = oDatabaseManager;
		m_oTimerHandler = oTimerHandler;
		m_oMailManager = oMailManager;
		// The monitor is created here but is registered with WatchDog only when run starts, and it
		// is unregistered when run ends.
		m_oWatchDogMonitor = new WatchDogMonitor (m_sThreadName);
		
		isXMLHandlerInizialized = initHandler( oLogger );
		if( isXMLHandlerInizialized )
		{
			initFoldersName ();
			configureThread();
		}
	}

	/**
	 * Resets both flags, wraps the parent logger with this thread's name and fetches the SQL
	 * properties. It always returns true.
	 */
	private boolean initHandler( Logger oLogger )
	{
		boolean	isInitSuccess;

		isInitSuccess = true;
		m_isAlive = true;
		// Running stays false until run starts, so terminated() reports true for a handler that
		// was never started.
		m_isRunning = false;
		
		m_oLogger = new Logger( m_sThreadName, oLogger );
		
		m_oXMLSqlProperties = XMLQueryProperties.getInstance();
			
		return isInitSuccess;
	}


	/**
	 * Folder names are read once here, so later configuration changes are not seen by a running
	 * handler.
	 */
	private void initFoldersName ()
	{
		m_sInFolderName = m_oNOS2Configuration.getInFolder();
		m_sOutFolderName = m_oNOS2Configuration.getOutFolder();
	}


	/**
	 * As a daemon thread it does not keep the JVM alive, so a process exit can stop it mid-pass
	 * unless shutdown is called first.
	 */
	private void configureThread()
	{
		setName( m_sThreadName );
		setPriority( Thread.NORM_PRIORITY );
		setDaemon( true );
	}

	/**
	 * Main polling loop. Each pass lists the input folder and routes every regular file by its
	 * lower-cased extension, so "ORDER.XML" is treated as XML.
	 */
	public void run()
	{
		File		oInputDir = null;
		File[]		oFileList = null;
		File 		oInputFile;
		String		sXMLFileName;

		if( m_oLogger != null )
			m_oLogger.LogInfo( "Starting " + getName() + "..." );

        m_isAlive = true;
        m_isRunning = true;
        
		WatchDog.getInstance().register( m_oWatchDogMonitor );
		
        // The File object is built once, but existence and directory checks repeat on every pass,
        // so a folder created after startup is picked up.
        oInputDir = new File( m_sInFolderName );
        
        while( m_isAlive )
        {
        	try
        	{
        		// The monitor is cleared at the start of every pass. The gap between clears is
        		// therefore the one-second sleep plus however long the folder takes to process.
        		m_oWatchDogMonitor.clear();
        		
            	if( ( oInputDir != null ) && ( oInputDir.exists() ) && ( oInputDir.isDirectory() )  )
            	{
            		// listFiles returns null on an I/O error, and the order of the entries is not
            		// specified, so files are not processed in name or date order.
            		oFileList = oInputDir.listFiles();
                	if( ( oFileList != null ) && ( oFileList.length != 0 ) )
                	{
                		for( int i = 0; i < oFileList.length; i++ )
                		{
                			oInputFile = oFileList[ i ];
                			// Subdirectories are skipped here. So are entries that an earlier step
                			// of this pass already deleted, since the follow-up XML handling below
                			// can remove a file that is still in this list.
                			if( oInputFile.isFile() )
                			{
                    			sXMLFileName = oInputFile.getName();

                    			if( sXMLFileName.toLowerCase().endsWith( ".xml" ) )
                    			{
                    				// On success the request is deleted. On failure it is renamed
                    				// with a trailing "_", so "a.xml" becomes "a.xml_", which the
                    				// last branch leaves alone on later passes.
                    				if( handleXMLFile( oInputFile ) )
                    					removeInputFile( oInputFile );
                    				else
                    					renameXMLFile( oInputFile );
                    			}
                    			else if( sXMLFileName.toLowerCase().endsWith( ".csv" ) )
                    			{
                    				// After a converted CSV is removed, one XML file is picked at
                    				// once with the ".xml" filter and handled. This is the
                    				// generated "<name>.csv.xml" when it is the only XML in the
                    				// folder. Any others wait for the outer loop or the next pass.
                    				if( handleUSTDFile( oInputFile ) )		
                    				{
                    					removeInputFile( oInputFile );
                    					
                    					// The generated bom is written to the input folder by
                    					// makeResponse, so it is already in place under its final
                    					// .xml name when this list is taken.
                    					File[] oXmlFileList = oInputDir.listFiles( new com.torbevex.nos2.util.FileFilter( ".xml" ) );
                    					if( oXmlFileList.length != 0 )
                    					{
                    						oInputFile = oXmlFileList[0];
                    						if( handleXMLFile( oInputFile ) )
                    							removeInputFile( oInputFile );
                    						else
                    							renameXMLFile( oInputFile );
                    					}
                    				}
                    			}
                    			else if( sXMLFileName.toLowerCase().endsWith( ".txt" ) )
                    			{
                    				// Same flow as the CSV branch, using the .txt piece format.
                    				// The generated file is "<name>.txt.xml".
                    				if( handleUSTDPieceFile( oInputFile ) )		
                    				{
                    					removeInputFile( oInputFile );

                    					File[] oXmlFileList = oInputDir.listFiles( new com.torbevex.nos2.util.FileFilter( ".xml" ) );
                    					if( oXmlFileList.length != 0 )
                    					{
                    						oInputFile = oXmlFileList[0];
                    						if( handleXMLFile( oInputFile ) )
                    							removeInputFile( oInputFile );
                    						else
                    							renameXMLFile( oInputFile );
                    					}
                    				}
                    			}
                    			else if( sXMLFileName.toLowerCase().endsWith( ".std" ) )
                    			{
                    				// Same flow again for .std files, whose generated file is
                    				// "<name>.std.xml".
                    				if( handleESTDFile( oInputFile ) )		
                    				{
                    					removeInputFile( oInputFile );

                    					File[] oXmlFileList = oInputDir.listFiles( new com.torbevex.nos2.util.FileFilter( ".xml" ) );
                    					if( oXmlFileList.length != 0 )
                    					{
                    						oInputFile = oXmlFileList[0];
                    						if( handleXMLFile( oInputFile ) )
                    							removeInputFile( oInputFile );
                    						else
                    							renameXMLFile( oInputFile );
                    					}
                    				}
                    			}
                    			else if( !sXMLFileName.toLowerCase().endsWith( ".xml_" ) )
                    			{
                    				if( m_oLogger != null )
                    					m_oLogger.LogError( "INPUT FILE IS NOT AN XML FILE " + oInputFile.getAbsolutePath() );
                    				removeInputFile( oInputFile );
                    			}
                			}
                		}
                	}
            	}
            	// An exception thrown earlier in the pass skips this sleep. The loop then starts
            	// the next pass at once, and every file from the failing one onward is retried.
            	currentThread().sleep( 1000 );
            }
        	catch( Exception e )
        	{
        		if( m_oLogger != null )
        			m_oLogger.LogThrown( "Error: ", e );
        		else
        			e.printStackTrace();
        	}
        }

        try
		{
            // Runs once the alive flag is false. Clearing m_isRunning first is what releases the
            // wait loop in shutdown.
            m_isRunning = false;
            
 			WatchDog.getInstance().unregister( m_oWatchDogMonitor );
            
            m_oWatchDogMonitor = null;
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
	        if( m_oLogger != null )
	        	m_oLogger.LogInfo( getName() + " is off" );
	        oInputDir = null;
	        oFileList = null;
		}
	}
	
	/**
	 * Called from another thread. It clears the alive flag and then checks the running flag once a
	 * second for at most about five seconds. Example: if run is in a pass that lasts eight
	 * seconds, shutdown returns after roughly five seconds while the thread is still working.
	 */
	public void shutdown()
	{
		 long lDisableTime = 0;
		
		 try
		 {
			 if( m_oLogger != null )
				 m_oLogger.LogInfo( "Shutting down " + getName() + "..." );
			 
			 m_isAlive = false;
			 
			 lDisableTime = System.currentTimeMillis();
			 
			 while( m_isRunning )
			 {
				long lCurrentTime = System.currentTimeMillis();
					
				// A current time earlier than the start time means the clock moved backwards, so
				// the wait ends at once instead of running for an unbounded time.
				if( lDisableTime > lCurrentTime ) 
					break;
				else if( ( lCurrentTime - lDisableTime ) >= 5000 )
					break;
				else
					sleep( 1000 );
			 }
		 }
		 catch( Throwable eExit )
		 {
			 if( m_oLogger !=null )
				 m_oLogger.LogThrown( "Error: ", eExit );
			 else
				 eExit.printStackTrace();
		 }
	}
	
	/**
	 * True before run starts and after run leaves its loop.
	 */
	public boolean terminated()
	{
		return !m_isRunning;
	}

	/**
	 * Handles one XML request and returns true when the caller should delete the file, or false to
	 * have it renamed with "_". Each request type builds a fresh handler object, passing the
	 * shared logger, database manager, SQL properties and output folder.
	 */
	private boolean handleXMLFile( File oXMLFile )
	{
		boolean			isResponseValid;
		String			sXMLFileName;
		SAXBuilder		oSAXBuilder;
		Document		oDocument;
		Element			oRootElement;
		byte[]			oTheXmlData;
		String			sXMLString;
		FileInputStream	oFileInputStream;
		
		oSAXBuilder = null;
		oDocument = null;
		oRootElement = null;
		oTheXmlData = null;
		sXMLString = "";
		
		isResponseValid = true;
		
		sXMLFileName = oXMLFile.getName();
		
		oFileInputStream = null;
		try
		{
			// This exact file name, compared without case, triggers CoreRequest by name alone, and
			// the file content is never read.
			if( sXMLFileName.equalsIgnoreCase( "cleanNotifications.xml" ) )
			{
				CoreRequest coreRequest = new CoreRequest( m_oLogger, m_oDatabaseManager, m_oXMLSqlProperties, m_oNOS2Configuration, m_oMailManager );			
				isResponseValid = coreRequest.handleCoreRequest( sXMLFileName );
			}			
			else
			{
				try
				{
					oFileInputStream = new FileInputStream( oXMLFile.getAbsolutePath() );
					// The buffer is sized from File.length(), and a single read call fills it.
					byte[] oFileContent = new byte[ ( int ) oXMLFile.length() ];
					oFileInputStream.read( oFileContent );
					oTheXmlData = oFileContent;
					// This decoded copy is used only to look for "<fpw" when choosing the root
					// name of an error response. The parser works on the raw bytes.
					sXMLString = new String ( oFileContent, "UTF-8" );
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error in file reading: ", e );
					else
						e.printStackTrace(); 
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
							m_oLogger.LogThrown( "Error during oFileInputStream.close() ", e );
						else
							e.printStackTrace();
					}
				}
				// When reading failed, the byte array stays null and parsing is skipped. oDocument
				// is then null at getRootElement, and the outer catch writes a RESULT KO response.
				if( oTheXmlData != null )
				{
					InputStream oInputStream = new ByteArrayInputStream( oTheXmlData );
					oSAXBuilder = new SAXBuilder();
					// no external entities or DTDs are loaded from the input files
					oSAXBuilder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
					oSAXBuilder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
					oSAXBuilder.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
					
					try
					{
						// First attempt: parse the bytes as they are, so the parser applies the
						// file's own encoding declaration.
						oDocument = oSAXBuilder.build( oInputStream );
					}
					catch( Exception e )
					{
						try
						{
							// Retry after trimming leading and trailing whitespace, such as blank
							// lines before the XML declaration, which make the first parse fail.
							// The bytes are decoded with the platform default charset and
							// re-encoded as UTF-8 before this second parse.
							oInputStream = new ByteArrayInputStream( new String( oTheXmlData ).trim().getBytes( "UTF-8" ) );
							oDocument = oSAXBuilder.build( oInputStream );
						}
						catch( Exception ex )
						{
							if( m_oLogger != null )
								m_oLogger.LogThrown( "ERROR ", ex );
							else
								ex.printStackTrace();
							
							// When both parses fail, an error response is written to the output
							// folder under the request's own file name. Its root is FPW_RESPONSE
							// if the text contains "<fpw" in any case, otherwise RESPONSE. The
							// error attribute carries the message of the first parse failure, e,
							// not the retry's.
							Element oOutputRootElement = new Element( "RESPONSE" );
							if( sXMLString.toLowerCase().contains( "<fpw" ) )
								oOutputRootElement = new Element( "FPW_RESPONSE" );
							
							Element oResultElement = new Element( "RESULT" );
							oResultElement.setText( "KO" );
							
							Element oErrorsElement = new Element( "ERRORS" );
							Element oErrorElement = new Element( "ERROR" );
							
							oErrorElement.setAttribute( "error", e.getMessage() );
							
							oErrorsElement.addContent( oErrorElement );
							
							oOutputRootElement.addContent( oResultElement );
							oOutputRootElement.addContent( oErrorsElement );
							
							oDocument = new Document( oOutputRootElement );
							
							isResponseValid = makeResponse( oDocument, sXMLFileName, m_sOutFolderName );
							
							// This return still runs the finally below, so the stream is closed
							// before the method leaves.
							return isResponseValid;
						}
					}
					finally
					{
						try
						{
							if( oInputStream != null ) oInputStream.close();
							oInputStream = null;
						}
						catch( Exception ex )
						{
							if( m_oLogger != null )
								m_oLogger.LogThrown( "Error during oInputStream.close() ", ex );
							else
								ex.printStackTrace();
						}
					}
				}
				// Dispatch compares the root tag name without case, so "nos2_write_request" and
				// "NOS2_WRITE_REQUEST" take the same branch.
				oRootElement = oDocument.getRootElement();
				String sRootTagName = oRootElement.getName();
				if( sRootTagName.equalsIgnoreCase( "NOS2_WRITE_REQUEST" ) )
				{
					WriteRequest writeRequest = new WriteRequest( m_oLogger, m_oTimerHandler, m_sOutFolderName, m_oDatabaseManager, m_oXMLSqlProperties );			
					isResponseValid = writeRequest.handleWriteRequest ( oDocument, sXMLFileName );
				}
				else if( sRootTagName.equalsIgnoreCase( "NOS2_READ_REQUEST" ) )
				{
					ReadRequest readRequest = new ReadRequest( m_oLogger, m_sOutFolderName, m_oDatabaseManager, m_oXMLSqlProperties );			
					isResponseValid = readRequest.handleReadRequest( oDocument, sXMLFileName );
				}
				else if( sRootTagName.equalsIgnoreCase( "FPW_READ_REQUEST" ) )
				{
					// FPW_READ_REQUEST is served only while the module "DRIVER" is active
					// according to ActiveModules.
					if( m_oActiveModules.checkIfModuleIsActive( "DRIVER" ) )
					{
						m_oLogger.LogInfo( "DRIVER ABILITATO" );
						FPWRequest fpwRequest = new FPWRequest( m_oLogger, m_sOutFolderName, m_oDatabaseManager, m_oXMLSqlProperties );			
						isResponseValid = fpwRequest.handleRequest( oDocument, sXMLFileName );
					}
					else
					{
						m_oLogger.LogInfo( "DRIVER NON ABILITATO" );
						Element oOutputRootElement = new Element( "RESPONSE" );
						if( sXMLString.toLowerCase().contains( "<fpw" ) )
							oOutputRootElement = new Element( "FPW_RESPONSE" );
						
						Element oResultElement = new Element( "RESULT" );
						oResultElement.setText( "KO" );
						
						Element oErrorsElement = new Element( "ERRORS" );
						Element oErrorElement = new Element( "ERROR" );
						
						oErrorElement.setAttribute( "error", "DRIVER NON ABILITATO" );
						
						oErrorsElement.addContent( oErrorElement );
						
						oOutputRootElement.addContent( oResultElement );
						oOutputRootElement.addContent( oErrorsElement );
						
						oDocument = new Document( oOutputRootElement );
					}
				}
				else if( sRootTagName.equalsIgnoreCase( "JOB_PLANNING" ) )
				{
					// JOB_PLANNING uses the same FPWRequest handler but with no module check.
					FPWRequest fpwRequest = new FPWRequest( m_oLogger, m_sOutFolderName, m_oDatabaseManager, m_oXMLSqlProperties );			
					isResponseValid = fpwRequest.handleRequest( oDocument, sXMLFileName );			
				}
				else if( sRootTagName.equalsIgnoreCase( "job" ) ||
						sRootTagName.equalsIgnoreCase( "fpc" ) ||
						sRootTagName.equalsIgnoreCase( "bom" ) ||
						sRootTagName.equalsIgnoreCase( "itt" ) ||
						sRootTagName.equalsIgnoreCase( "itt_list" ) )
				{
					// This branch also receives the bom documents generated from .csv, .txt and
					// .std files, because their root element is "bom".
					XMLDocumentHandler importDocument = new XMLDocumentHandler( m_oLogger, m_sOutFolderName, m_oDatabaseManager, m_oXMLSqlProperties, m_oMailManager );
					isResponseValid = importDocument.importDocument( oDocument, sXMLFileName , m_oNOS2Configuration);
				}
				else if( sRootTagName.equalsIgnoreCase( "nos2_job" ) || sRootTagName.equalsIgnoreCase( "bunch" ))
				{
					// The import runs on its own thread and this method does not wait for it.
					// isResponseValid stays true, so run deletes the input file right after the
					// thread starts, whatever the import's outcome.
					JobImport oJobImport = new JobImport( m_oLogger, m_oMailManager );
					oJobImport.setParameters( oDocument, oXMLFile );
					oJobImport.start();
				}
				else if( sRootTagName.equalsIgnoreCase( "fpw_job" ) )
				{
					JobImportFPW oJobImport = new JobImportFPW( m_oLogger, m_oMailManager );
					oJobImport.setParameters( oDocument, oXMLFile );
					oJobImport.start();
				}
				else if( sRootTagName.equalsIgnoreCase( "fpw_jobs" ) )
				{
					// Each fpw_job child becomes a separate import. The clone is required because
					// JDOM does not allow an element that already has a parent to become the root
					// of a new Document. No source file is passed for these imports.
					List oJobList = oDocument.getRootElement().getChildren( "fpw_job" );
					Iterator oJobIter = oJobList.iterator();
					while( oJobIter.hasNext() )
					{
						Element oJobElement  = ( Element ) ((Element)oJobIter.next()).clone();

						Document oJobDocument = new Document( oJobElement );
						String sJobCode = oJobElement.getAttributeValue( "code" );
						
						JobImportFPW oJobImport = new JobImportFPW( m_oLogger, m_oMailManager );
						oJobImport.setParameters( oJobDocument, null );
						oJobImport.start();
					}
				}
				else
				{
					// An unknown root tag is only logged. The result stays true, so run deletes
					// the file.
					if( m_oLogger != null )
						m_oLogger.LogError( "WRONG XML FILE FORMAT" );
				}
			}
		}
		catch( Exception e )
		{
			// Any other failure, including a null document after a read error, produces a RESULT
			// element with the text "KO ( message )". The return value follows makeResponse, so
			// the input is deleted when that response was written.
			if( m_oLogger != null )
				m_oLogger.LogError( "ERROR: " + e.getMessage() );

			e.printStackTrace();

			Element oOutputRootElement = new Element( "RESULT" );
			oOutputRootElement.setText( "KO ( " + e.getMessage() + " )" );

			oDocument = new Document( oOutputRootElement );
			
			isResponseValid = makeResponse( oDocument, sXMLFileName, m_sOutFolderName );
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
	 * Converts a semicolon-separated .csv whose first field gives the record type: C, T, S or P.
	 * The first pass builds one bom document in memory. Pieces whose item already exists in the
	 * database are written directly through addPieceToItem, and the rest are grouped into item
	 * elements. At the end either the bom goes to the input folder or a RESULT OK goes to the
	 * output folder.
	 */
	private boolean handleUSTDFile( File oUSTDFile )
	{
		boolean			isResponseValid;
		String			sUSTDFileName;

		Document 		oDocument;
		Element 		oRootElement;
		String			sLine;
		String			sSqlQuery;
		
		PreparedStatement oPreparedStatement;
		
		Hashtable 		oXMLItems;
		Hashtable 		oUSTDItems;
		
		BufferedReader	oBufferedReader;
		
		isResponseValid = true;
		
		oDocument = null;
		oRootElement = null;

		oPreparedStatement = null;
		sSqlQuery = "";		
		
		oBufferedReader = null;
		
		sUSTDFileName = oUSTDFile.getName();
		
		
		try
		{
	    	// These elements collect content across all lines and are assembled under the root
	    	// only after the whole file has been read.
	    	oRootElement = new Element( "bom" );   
			Element	oBarcodesElement = new Element( "barcodes" );
			Element	oCustomerOrdersElement = new Element( "customerorders" );
			Element	oCustomerOrderElement = new Element( "customerorder" );
			Element	oComponentsElement = new Element( "components");

			// These values come from the latest S line and apply to every P line after it. P lines
			// before any S line get empty serie and component codes.
			String sExteriorTrearment = "";
			String	sInteriorTrearment = "";
			String sSerie = "";
			String sSerieCode = "";
			String sComponentCode = "";
			String sJobBarcode = "";
			
			// oXMLItems maps an item id to its item element under construction. oUSTDItems maps an
			// item id to the raw T line, which is later read for the description.
			oXMLItems = new Hashtable();
			oUSTDItems = new Hashtable();
			String sJobName = "";
			
			oBufferedReader = new BufferedReader( new FileReader( oUSTDFile ) );
			
			// The 1-based number of the current line. The piece lookahead uses it to find the same
			// line when it reopens the file.
			int iLineCounter = 0;
			int iItemCounter = 0;
			
			while( ( sLine = oBufferedReader.readLine() ) != null )
	        {
				iLineCounter++;
				
	        	// String.split drops trailing empty fields, so "P;A;;" yields two fields. That is
	        	// why the optional fields are guarded by length checks. An empty line yields one
	        	// empty field and matches no record type.
	        	String[] sLineFields = sLine.split(";");
	        	
	        	if( sLineFields[0].equalsIgnoreCase( "C" ) )				// COMMESSA
	        	{
	        		// The job name prefixes every item id derived afterwards. Lines before the
	        		// first C line therefore build ids that begin with "_".
	        		sJobName = sLineFields[1];
	
	        		m_oLogger.LogInfo( "......  COMMESSA: " + sJobName );  
	        		
	        		int iNumFields = sLineFields.length;
	 		        oRootElement.setAttribute( "job_type", "job" );
			        oRootElement.setAttribute( "code", sLineFields[1] );
			        oCustomerOrderElement.setAttribute( "code", sLineFields[1] );
			        if( iNumFields > 2 )
			        {
				        oRootElement.setAttribute( "desc", sLineFields[2] );
				        oCustomerOrderElement.setAttribute( "desc", sLineFields[2] );
			        }
			        if( iNumFields > 3 )
			        {
				        oRootElement.setAttribute( "start", sLineFields[3] );
				        oCustomerOrderElement.setAttribute( "start", sLineFields[3] );
			        }
			        oRootElement.setAttribute( "time", "0" );
			        oRootElement.setAttribute( "barcode", "" );
			        
			        oCustomerOrdersElement.addContent( oCustomerOrderElement );
	        	}	        	
	        	else if( sLineFields[0].equalsIgnoreCase( "T" ) )			// 	STRUTTURA
	        	{
	        		m_oLogger.LogInfo( "......  STRUTTURA" );  
	        		iItemCounter++;
	        		
	        		int iNumFields = sLineFields.length;
	        		
	        		// Example: job "J1" and T field 1 "01" give the id "J1_01", which a later P
	        		// line with the same derived id uses to find its description.
	        		String sItemId = sJobName + "_" + sLineFields[1];

					oUSTDItems.put( sItemId, sLine );
	        		
	        		// One customer element is added per T line that has more than three fields.
	        		// Field 3 supplies both its code and its name.
	        		if( iNumFields > 3 )
	        		{
	        			Element oCustomer = new Element( "customer" );
	        			oCustomer.setAttribute( "code", sLineFields[3] );
	        			oCustomer.setAttribute( "name", sLineFields[3] );
	        			
	        			oCustomerOrderElement.addContent( oCustomer );
	        		}
	        	}	        	
	        	else if( sLineFields[0].equalsIgnoreCase( "S" ) )			// PROFILO
	        	{
	        		m_oLogger.LogInfo( "......  PROFILO" ); 
	        		
	        		int iNumFields = sLineFields.length;
	        		// Example: serie "A100" and serie code "X" give the component code "A100_X".
	        		// The exterior treatment is field 3 and the interior treatment is field 15 in
	        		// this format.
	        		sSerie = sLineFields[1];
	        		sSerieCode = sLineFields[2];
	        		sComponentCode = sSerie + "_" + sSerieCode;
	        		
	        		if( iNumFields > 3 ) sExteriorTrearment = sLineFields[3];
	        		if( iNumFields > 15 ) sInteriorTrearment = sLineFields[15];
	        		
	        		Element oComponentElement = new Element( "component" );
	        		oComponentElement.setAttribute( "code", sComponentCode );
	        		oComponentElement.setAttribute( "category_id", "PIECE" );
	        		oComponentElement.setAttribute( "serie", sSerie );
	        		oComponentElement.setAttribute( "serie_code", sSerieCode );
	        		oComponentElement.setAttribute( "type", "PIECE" );
	        		oComponentElement.setAttribute( "description", "PIECE" );
	        		
	        		oComponentsElement.addContent( oComponentElement );
	        	}	
	        	else if( sLineFields[0].equalsIgnoreCase( "P" ) )			// PEZZO
	        	{
	        		m_oLogger.LogInfo( "......  PEZZO at line " + iLineCounter );
	        		
	        		// The file is reopened and read up to this line. The following lines are then
	        		// scanned until the next line starting with "P". The first line starting with
	        		// "M" stops the scan, so the count is 0 or 1. Example: P, M, M, P gives 1. The
	        		// prefix tests here are case-sensitive, unlike the record-type checks.
	        		int iPieceLineCounter = 0;
	        		String sPieceLine = "";
	        		int iNumMachinings = 0;
	        		
	        		BufferedReader oPieceBufferedReader = null;
	        		
	        		try
	        		{
						oPieceBufferedReader = new BufferedReader( new FileReader( oUSTDFile ) );
						while( ( sPieceLine = oPieceBufferedReader.readLine() ) != null )
						{
							iPieceLineCounter++;
							if( iPieceLineCounter == iLineCounter )
							{
								// lines following the piece up to the next piece: stops at the first machining
								while( ( sPieceLine = oPieceBufferedReader.readLine() ) != null && !sPieceLine.startsWith( "P" ) )
								{
									iPieceLineCounter++;
									m_oLogger.LogInfo( "Line " + iPieceLineCounter  + " = " + sPieceLine );
									
									if( sPieceLine.startsWith( "M" ) )
									{
										iNumMachinings++;
										break;
									}
								}
								break;
							}
						}
	        		}
	        		catch( Exception e )
	        		{
	        			m_oLogger.LogError( "ERROR in read Piece Machinings: " + e.getMessage() );
	        		}
	        		finally
					{
						if( oPieceBufferedReader != null )  
							oPieceBufferedReader.close();
	                    oPieceBufferedReader = null;
					}

	        		// Example with job "J1": fields 7 and 8 equal to "W" and "3" give "J1_W3".
	        		// Otherwise a field 1 of at least eight characters such as "12345678" gives
	        		// "J1_78" from characters 6 and 7. Otherwise the id is "J1_01".
	        		String sItemId = sJobName;
	        		if( sLineFields.length > 8 && !sLineFields[8].equals( "" ) )
	        			sItemId = sJobName + "_" + sLineFields[7] + sLineFields[8];
	        		else if( !sLineFields[1].equals( "" ) && sLineFields[1].length() > 7 )
	        			sItemId = sJobName + "_" + sLineFields[1].substring( 6, 8 );
	        		else
	        			sItemId = sJobName + "_01";
	        		
					Connection oConnection;
	        		// A connection is taken for each piece. When none is available the piece is
	        		// skipped without a log entry, and the connection is returned in the finally
	        		// below.
	        		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
					{
		        		try
		        		{
		        			sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_by_code" );
		        			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		        			oPreparedStatement.setString( 1, sItemId );
		        			ResultSet oResultSet = oPreparedStatement.executeQuery();
		        			if( oResultSet.next() ) // Item exists
		        			{
		        				long lItemId = oResultSet.getLong( "id" );
		        				// For an item already in the database, the piece is written
		        				// straight to the tables and does not appear in the generated bom.
		        				addPieceToItem( oConnection, sLine, sComponentCode, sSerie, sSerieCode, lItemId, iNumMachinings );
		        			}
		        			else // Item is new
		        			{
				        		int iNumFields = sLineFields.length;
				        		Element oPieceElement = new Element( "sub_assembly" );
				        		oPieceElement.setAttribute( "type", "PIECE" );
				        		oPieceElement.setAttribute( "level", "PIECE" );
				        		// The piece quantity is field 2. The barcode is field 16 when
				        		// there are more than 16 fields, otherwise field 1.
				        		oPieceElement.setAttribute( "quantity", sLineFields[2] );
				        		String sBarcode = "";
				        		if( iNumFields > 16 ) sBarcode = sLineFields[16];
				        		else sBarcode = sLineFields[1];
				        		oPieceElement.setAttribute( "barcode", sBarcode );
				        		oPieceElement.setAttribute( "machinings", String.valueOf( iNumMachinings ) );
				        		
					    		Element oPieceComponent = new Element( "component" );
					    		oPieceComponent.setAttribute( "code" , sComponentCode );
					    		oPieceElement.addContent( oPieceComponent );
				        		if( iNumFields > 3 && !sLineFields[3].equals( "" )  )
				        		{
						    		Element oMeasureElement = new Element( "measure" );
						    		oMeasureElement.setAttribute( "code", "length" );
						    		oMeasureElement.setAttribute( "measure_unit", "mm" );
						    		oMeasureElement.setAttribute( "value" , sLineFields[3] ); 
						    		oPieceElement.addContent( oMeasureElement );
				        		}
				        		
				        		// The job barcode is derived once, from the first new piece with a
				        		// barcode: its first six characters followed by six zeros.
				        		// Example: "123456789" gives "123456000000", and "1234" gives
				        		// "1234000000".
				        		if( sJobBarcode.equals( "" ) && !sBarcode.equals( "" ) )
				        		{
				        			if( sBarcode.length() >= 6 )
										sJobBarcode = sBarcode.substring( 0, 6 ) + "000000";	
				        			else 
				        				sJobBarcode = sBarcode + "000000";
					    			Element oBarcodeElement = new Element( "barcode" );
					    			oBarcodeElement.setText( sJobBarcode );
					    			oBarcodesElement.addContent( oBarcodeElement );
									
					    			oCustomerOrderElement.addContent( oBarcodesElement );
				    			}
				    			
				        		Element oItemElement = null;
				        		// Pieces that share an item id collect under one item element. The
				        		// element is taken out of the map here and put back after the
				        		// piece is added.
				        		if( oXMLItems.containsKey( sItemId ) )
				        		{
				        			oItemElement = ( Element ) oXMLItems.get( sItemId );
				        			oXMLItems.remove( sItemId );
				        		}
				        		else
				        		{
					        		oItemElement = new Element( "item" );
					        		oItemElement.setAttribute( "code" , sItemId );
					        		// The label follows the same rule as the item id, except that
					        		// it uses field 8 alone.
					        		oItemElement.setAttribute( "label" , ( sLineFields.length > 8 && !sLineFields[8].equalsIgnoreCase( "" ) )? sLineFields[8] : (!sLineFields[1].equals( "" ) && sLineFields[1].length() > 7) ? sLineFields[1].substring( 6, 8 ):"01"  );
					        		oItemElement.setAttribute( "qty", "1" );
					        		oItemElement.setAttribute( "time", "0" );
					        		oItemElement.setAttribute( "serie", sSerie );
					        		oItemElement.setAttribute( "seriecode", sSerieCode );
					        		String sItemDescription = "";
					        		
					        		// Only T lines read before this P line are known. A T line
					        		// that appears later in the file does not supply the
					        		// description.
					        		if( oUSTDItems.containsKey( sItemId ) )
					        		{
					        			String sItemLine = ( String ) oUSTDItems.get( sItemId );
					    	        	String[] sItemFields = sItemLine.split(";");
						        		int iNumItemFields = sItemFields.length;
						        		if( iNumItemFields > 2 ) sItemDescription = sItemFields[2];
					        		}
					        		else sItemDescription = sSerieCode; // using serie code as description if item not exists

				        			oItemElement.setAttribute( "desc", sItemDescription );
	        		
					        		String sItemBarcode = "";
					        		if( sItemBarcode.equals("") && !sBarcode.equals("") )
					        		{
					        			// The item barcode is the piece barcode's first eight
					        			// characters followed by "0000". Example: "123456789"
					        			// gives "123456780000".
					        			if( sBarcode.length() >= 8 )
					        				sItemBarcode = sBarcode.substring(0, 8) + "0000";	
					        			else 
					        				sItemBarcode = sBarcode + "0000";
					        			oItemElement.setAttribute( "barcode", sItemBarcode );
					        		}
				        			
						    		// Each new item gets an external and an internal
						    		// prof_treatment, using the treatment codes from the latest S
						    		// line.
						    		Element oExtTreatment = new Element( "prof_treatment" );
						    		oExtTreatment.addContent( new Element( "type" ).setText( "external" ) );
						    		oExtTreatment.addContent( new Element( "code" ).setText( sExteriorTrearment ) );
						    		oItemElement.addContent( oExtTreatment );
		
						    		Element oIntTreatment = new Element( "prof_treatment" );
						    		oIntTreatment.addContent( new Element( "type" ).setText( "internal" ) );
						    		oIntTreatment.addContent( new Element( "code" ).setText( sInteriorTrearment ) );
						    		oItemElement.addContent( oIntTreatment );
				        		}
					
					    		oItemElement.addContent( oPieceElement );
					    		oXMLItems.put( sItemId, oItemElement );
		        			}
						}
		        		catch( Exception e )
				    	{
		        			// A failure affects only this piece. The loop goes on with the next
		        			// line.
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
							catch( Exception ex )
							{
								if( m_oLogger != null )
									m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ex );
								else
									ex.printStackTrace();
							}

							try
							{
								m_oDatabaseManager.closeConnection( oConnection );
							}
							catch( Exception e1 )
							{
								if( m_oLogger != null )
									m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e1 );
								else
									e1.printStackTrace();
							}
					    }
					}
	        	}
	        }
			
			// No items to import means every piece went to existing items or the file had no P
			// lines. A RESULT OK is written to the output folder as "<name>.xml", for example
			// "order.csv.xml".
			if( oXMLItems.isEmpty() )
			{
				Element oOutputRootElement = new Element( "RESULT" );
				oOutputRootElement.setText( "OK" );
				oDocument = new Document( oOutputRootElement );
				isResponseValid = makeResponse( oDocument, sUSTDFileName + ".xml", m_sOutFolderName );
			}
			else
			{
				// Hashtable key order is not specified, so items appear in the bom in no
				// particular order, not in file order.
				Enumeration oItems = oXMLItems.keys();
				if( oItems != null )
				{
					while( oItems.hasMoreElements() )
					{
						String sItemKey = ( String ) oItems.nextElement();
						Element oItemElement = ( Element ) oXMLItems.get( sItemKey );
						oRootElement.addContent( oItemElement );
					}
					oRootElement.addContent( oCustomerOrdersElement );
					oRootElement.addContent( oComponentsElement );
					
					// A clone is needed because oBarcodesElement may already be a child of the
					// customer order, and JDOM gives an element only one parent.
					Element oJobBarcodes = ( Element ) oBarcodesElement.clone();
					oRootElement.addContent( oJobBarcodes );
			
					oDocument = new Document( oRootElement );
					// The bom goes to the input folder, where run imports it as XML with root
					// "bom".
					isResponseValid = makeResponse( oDocument, sUSTDFileName + ".xml", m_sInFolderName );
				}
			}
		}
		catch( Exception e )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error in file reading: ", e );
			else
				e.printStackTrace(); 

			// On a read or build failure a RESULT KO goes to the output folder. The return value
			// follows makeResponse, so the source file is deleted when that response was written.
			Element oOutputRootElement = new Element( "RESULT" );
			oOutputRootElement.setText( "KO ( " + e.getMessage() + " )" );
    		
			oDocument = new Document( oOutputRootElement );
			
			isResponseValid = makeResponse( oDocument, sUSTDFileName + ".xml", m_sOutFolderName );
		}
		finally
		{
			try
			{
    			if( oBufferedReader != null )  
    				oBufferedReader.close();
                oBufferedReader = null;
			}
			catch( Exception ex )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "Error during oBufferedReader.close() ", ex );
				else
					ex.printStackTrace();
			}
			
			oRootElement = null;
			oDocument = null;
		}

		return isResponseValid;
	}
	
	/**
	 * Converts a .txt piece file with the same C, T, S and P record layout as the CSV converter.
	 * Here every P line becomes XML, no existing-item lookup is run, the item id is always the job
	 * name plus field 1, and items are grouped by id, label and barcode.
	 */
	private boolean handleUSTDPieceFile( File oUSTDFile )
	{
		boolean			isResponseValid;
		String			sUSTDFileName;

		Document 		oDocument;
		Element 		oRootElement;
		String			sLine;
		String			sSqlQuery;
		
		PreparedStatement oPreparedStatement;
		
		Hashtable 		oXMLItems;
		Hashtable 		oUSTDItems;
		
		BufferedReader	oBufferedReader;
		
		isResponseValid = true;
		
		oDocument = null;
		oRootElement = null;

		oPreparedStatement = null;
		sSqlQuery = "";		
		
		oBufferedReader = null;
		
		sUSTDFileName = oUSTDFile.getName();
		
		
		try
		{
	    	oRootElement = new Element( "bom" );   
			Element	oBarcodesElement = new Element( "barcodes" );
			Element	oCustomerOrdersElement = new Element( "customerorders" );
			Element	oCustomerOrderElement = new Element( "customerorder" );
			Element	oComponentsElement = new Element( "components");

			String sExteriorTrearment = "";
			String	sInteriorTrearment = "";
			String sSerie = "";
			String sSerieCode = "";
			String sComponentCode = "";
			String sJobBarcode = "";
			
			oXMLItems = new Hashtable();
			oUSTDItems = new Hashtable();
			String sJobName = "";
			
			oBufferedReader = new BufferedReader( new FileReader( oUSTDFile ) );
			
			int iLineCounter = 0;
			int iItemCounter = 0;
			
			while( ( sLine = oBufferedReader.readLine() ) != null )
	        {
				iLineCounter++;
				
	        	String[] sLineFields = sLine.split(";");
	        	
	        	if( sLineFields[0].equalsIgnoreCase( "C" ) )				// COMMESSA
	        	{
	        		sJobName = sLineFields[1];
	
	        		m_oLogger.LogInfo( "......  COMMESSA: " + sJobName );  
	        		
	        		int iNumFields = sLineFields.length;
	 		        oRootElement.setAttribute( "job_type", "job" );
			        oRootElement.setAttribute( "code", sLineFields[1] );
			        oCustomerOrderElement.setAttribute( "code", sLineFields[1] );
			        if( iNumFields > 2 )
			        {
				        oRootElement.setAttribute( "desc", sLineFields[2] );
				        oCustomerOrderElement.setAttribute( "desc", sLineFields[2] );
			        }
			        if( iNumFields > 3 )
			        {
				        oRootElement.setAttribute( "start", sLineFields[3] );
				        oCustomerOrderElement.setAttribute( "start", sLineFields[3] );
			        }
			        oRootElement.setAttribute( "time", "0" );
			        oRootElement.setAttribute( "barcode", "" );
			        
			        oCustomerOrdersElement.addContent( oCustomerOrderElement );
	        	}	        	
	        	else if( sLineFields[0].equalsIgnoreCase( "T" ) )			// 	STRUTTURA
	        	{
	        		m_oLogger.LogInfo( "......  STRUTTURA" );  
	        		iItemCounter++;
	        		
	        		int iNumFields = sLineFields.length;
	        		
	        		String sItemId = sJobName + "_" + sLineFields[1];

					oUSTDItems.put( sItemId, sLine );
	        		
	        		if( iNumFields > 3 )
	        		{
	        			Element oCustomer = new Element( "customer" );
	        			oCustomer.setAttribute( "code", sLineFields[3] );
	        			oCustomer.setAttribute( "name", sLineFields[3] );
	        			
	        			oCustomerOrderElement.addContent( oCustomer );
	        		}
	        	}	        	
	        	else if( sLineFields[0].equalsIgnoreCase( "S" ) )			// PROFILO
	        	{
	        		m_oLogger.LogInfo( "......  PROFILO" ); 
	        		
	        		int iNumFields = sLineFields.length;
	        		sSerie = sLineFields[1];
	        		sSerieCode = sLineFields[2];
	        		sComponentCode = sSerie + "_" + sSerieCode;
	        		
	        		if( iNumFields > 3 ) sExteriorTrearment = sLineFields[3];
	        		if( iNumFields > 15 ) sInteriorTrearment = sLineFields[15];
	        		
	        		Element oComponentElement = new Element( "component" );
	        		oComponentElement.setAttribute( "code", sComponentCode );
	        		oComponentElement.setAttribute( "category_id", "PIECE" );
	        		oComponentElement.setAttribute( "serie", sSerie );
	        		oComponentElement.setAttribute( "serie_code", sSerieCode );
	        		oComponentElement.setAttribute( "type", "PIECE" );
	        		oComponentElement.setAttribute( "description", "PIECE" );
	        		
	        		oComponentsElement.addContent( oComponentElement );
	        	}	
	        	else if( sLineFields[0].equalsIgnoreCase( "P" ) )			// PEZZO
	        	{
	        		m_oLogger.LogInfo( "......  PEZZO at line " + iLineCounter );
	        		
	        		int iPieceLineCounter = 0;
	        		String sPieceLine = "";
	        		int iNumMachinings = 0;
	        		
	        		BufferedReader oPieceBufferedReader = null;
	        		
	        		try
	        		{
						oPieceBufferedReader = new BufferedReader( new FileReader( oUSTDFile ) );
						while( ( sPieceLine = oPieceBufferedReader.readLine() ) != null )
						{
							iPieceLineCounter++;
							if( iPieceLineCounter == iLineCounter )
							{
								// lines following the piece up to the next piece: stops at the first machining
								while( ( sPieceLine = oPieceBufferedReader.readLine() ) != null && !sPieceLine.startsWith( "P" ) )
								{
									iPieceLineCounter++;
									m_oLogger.LogInfo( "Line " + iPieceLineCounter  + " = " + sPieceLine );
									
									if( sPieceLine.startsWith( "M" ) )
									{
										iNumMachinings++;
										break;
									}
								}
								break;
							}
						}
	        		}
	        		catch( Exception e )
	        		{
	        			m_oLogger.LogError( "ERROR in read Piece Machinings: " + e.getMessage() );
	        		}
	        		finally
					{
						if( oPieceBufferedReader != null )  
							oPieceBufferedReader.close();
	                    oPieceBufferedReader = null;
					}

	        		// Example: job "J1" and field 1 "P7" give the item id "J1_P7".
	        		String sItemId = sJobName + "_" + sLineFields[1];
	        		
					Connection oConnection;
	        		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
					{
		        		try
		        		{	        			
			        		int iNumFields = sLineFields.length;
			        		Element oPieceElement = new Element( "sub_assembly" );
			        		oPieceElement.setAttribute( "type", "PIECE" );
			        		oPieceElement.setAttribute( "level", "PIECE" );
			        		// Each piece counts as one. The quantity from field 2 goes on the item
			        		// instead.
			        		oPieceElement.setAttribute( "quantity", "1" );
			        		String sBarcode = "";
			        		// Example: a non-empty field 16 "B9" is used as is. Otherwise the
			        		// barcode becomes "J1_P7", the job name plus field 1.
			        		if( iNumFields > 16 && !sLineFields[16].equals( "" ) ) sBarcode = sLineFields[16];
			        		else sBarcode = sJobName + "_" + sLineFields[1];
			        		oPieceElement.setAttribute( "barcode", sBarcode );
			        		oPieceElement.setAttribute( "machinings", String.valueOf( iNumMachinings ) );
			        		
				    		Element oPieceComponent = new Element( "component" );
				    		oPieceComponent.setAttribute( "code" , sComponentCode );
				    		oPieceElement.addContent( oPieceComponent );
			        		if( iNumFields > 3 && !sLineFields[3].equals( "" )  )
			        		{
					    		Element oMeasureElement = new Element( "measure" );
					    		oMeasureElement.setAttribute( "code", "length" );
					    		oMeasureElement.setAttribute( "measure_unit", "mm" );
					    		oMeasureElement.setAttribute( "value" , sLineFields[3] ); 
					    		oPieceElement.addContent( oMeasureElement );
			        		}
			        		
			        		if( sJobBarcode.equals( "" ) && !sBarcode.equals( "" ) )
			        		{
			        			// In this format the job barcode is simply the job name. It is set
			        			// by the first piece with a barcode.
			        			sJobBarcode = sJobName;
				    			Element oBarcodeElement = new Element( "barcode" );
				    			oBarcodeElement.setText( sJobBarcode );
				    			oBarcodesElement.addContent( oBarcodeElement );
								
				    			oCustomerOrderElement.addContent( oBarcodesElement );
			    			}
			    			
			        		Element oItemElement = null;
			        		
			        		String sLabel = "";
			        		// The label is field 17 when there are more than 17 fields, otherwise
			        		// field 1.
			        		if( iNumFields > 17  ) sLabel = sLineFields[17];
			        		else sLabel = sLineFields[1];
			        		
			        		// Example: id "J1_P7" with label "L2" gives the key "J1_P7_L2". When
			        		// field 16 holds "B9" the key becomes "J1_P7_L2_B9", so pieces with
			        		// different explicit barcodes become separate items.
			        		String sItemKey = sItemId + "_" + sLabel;
			        		
			        		if( iNumFields > 16 && !sLineFields[16].equals( "" ) )
			        			sItemKey = sItemId + "_" + sLabel + "_" + sBarcode;
			        		
			        		if( oXMLItems.containsKey( sItemKey ) )
			        		{
			        			oItemElement = ( Element ) oXMLItems.get( sItemKey );
			        			oXMLItems.remove( sItemKey );
			        		}
			        		else
			        		{
				        		oItemElement = new Element( "item" );
				        		oItemElement.setAttribute( "code" , sItemId );
				        		oItemElement.setAttribute( "label" , sLabel );
				        		// The quantity comes from the P line that creates the item. Later
				        		// pieces merged into the same key do not change it.
				        		oItemElement.setAttribute( "qty", sLineFields[2] );
				        		oItemElement.setAttribute( "time", "0" );
				        		oItemElement.setAttribute( "serie", sSerie );
				        		oItemElement.setAttribute( "seriecode", sSerieCode );
				        		String sItemDescription = "";
				        		
				        		if( oUSTDItems.containsKey( sItemId ) )
				        		{
				        			String sItemLine = ( String ) oUSTDItems.get( sItemId );
				    	        	String[] sItemFields = sItemLine.split(";");
					        		int iNumItemFields = sItemFields.length;
					        		if( iNumItemFields > 2 ) sItemDescription = sItemFields[2];
				        		}
				        		else sItemDescription = sSerieCode; // using serie code as description if item not exists

			        			oItemElement.setAttribute( "desc", sItemDescription );
        		
				        		String sItemBarcode = "";
				        		if( !sBarcode.equals("") )
				        		{
				        			// Example: piece barcode "B9" gives the item barcode
				        			// "B9_item".
				        			sItemBarcode = sBarcode + "_item";
				        			oItemElement.setAttribute( "barcode", sItemBarcode );
				        		}
			        			
					    		Element oExtTreatment = new Element( "prof_treatment" );
					    		oExtTreatment.addContent( new Element( "type" ).setText( "external" ) );
					    		oExtTreatment.addContent( new Element( "code" ).setText( sExteriorTrearment ) );
					    		oItemElement.addContent( oExtTreatment );
	
					    		Element oIntTreatment = new Element( "prof_treatment" );
					    		oIntTreatment.addContent( new Element( "type" ).setText( "internal" ) );
					    		oIntTreatment.addContent( new Element( "code" ).setText( sInteriorTrearment ) );
					    		oItemElement.addContent( oIntTreatment );
			        		}
				
				    		oItemElement.addContent( oPieceElement );
				    		oXMLItems.put( sItemKey, oItemElement );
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
			        				oPreparedStatement.close();
								oPreparedStatement = null;
							}
							catch( Exception ex )
							{
								if( m_oLogger != null )
									m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ex );
								else
									ex.printStackTrace();
							}

							try
							{
								m_oDatabaseManager.closeConnection( oConnection );
							}
							catch( Exception e1 )
							{
								if( m_oLogger != null )
									m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e1 );
								else
									e1.printStackTrace();
							}
					    }
					}
	        	}
	        }
			
			if( oXMLItems.isEmpty() )
			{
				Element oOutputRootElement = new Element( "RESULT" );
				oOutputRootElement.setText( "OK" );
				oDocument = new Document( oOutputRootElement );
				isResponseValid = makeResponse( oDocument, sUSTDFileName + ".xml", m_sOutFolderName );
			}
			else
			{
				Enumeration oItems = oXMLItems.keys();
				if( oItems != null )
				{
					while( oItems.hasMoreElements() )
					{
						String sItemKey = ( String ) oItems.nextElement();
						Element oItemElement = ( Element ) oXMLItems.get( sItemKey );
						oRootElement.addContent( oItemElement );
					}
					oRootElement.addContent( oCustomerOrdersElement );
					oRootElement.addContent( oComponentsElement );
					
					Element oJobBarcodes = ( Element ) oBarcodesElement.clone();
					oRootElement.addContent( oJobBarcodes );
			
					oDocument = new Document( oRootElement );
					isResponseValid = makeResponse( oDocument, sUSTDFileName + ".xml", m_sInFolderName );
				}
			}
		}
		catch( Exception e )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error in file reading: ", e );
			else
				e.printStackTrace(); 

			Element oOutputRootElement = new Element( "RESULT" );
			oOutputRootElement.setText( "KO ( " + e.getMessage() + " )" );
    		
			oDocument = new Document( oOutputRootElement );
			
			isResponseValid = makeResponse( oDocument, sUSTDFileName + ".xml", m_sOutFolderName );
		}
		finally
		{
			try
			{
    			if( oBufferedReader != null )  
    				oBufferedReader.close();
                oBufferedReader = null;
			}
			catch( Exception ex )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "Error during oBufferedReader.close() ", ex );
				else
					ex.printStackTrace();
			}
			
			oRootElement = null;
			oDocument = null;
		}

		return isResponseValid;
	}

	/**
	 * Left-justifies str in a field num wide and turns every space into "0". Example: ("12", 5)
	 * gives "12000". Spaces inside str are replaced too, so ("a b", 4) gives "a0b0".
	 */
	private static String rightPadZeros(String str, int num) 
	{
	    return String.format("%1$-" + num + "s", str).replace(' ', '0');
	}
	
	/**
	 * Converts a .std file, which has only C, S and P records, into a bom document. The flow is
	 * the same as the CSV converter: existing items receive pieces directly through
	 * addPieceToItem, and new items are grouped into XML. The machining count is read from field
	 * 14 instead of by scanning following lines.
	 */
	private boolean handleESTDFile( File oUSTDFile )
	{
		boolean			isResponseValid;
		String			sUSTDFileName;

		Document 		oDocument;
		Element 		oRootElement;
		String			sLine;
		String			sSqlQuery;
		
		PreparedStatement oPreparedStatement;
		
		Hashtable 		oXMLItems;
		Hashtable 		oUSTDItems;
		
		BufferedReader	oBufferedReader;
		
		isResponseValid = true;
		
		oDocument = null;
		oRootElement = null;

		oPreparedStatement = null;
		sSqlQuery = "";		
		
		oBufferedReader = null;
		
		sUSTDFileName = oUSTDFile.getName();
		
		
		try
		{
	    	oRootElement = new Element( "bom" );   
			Element	oBarcodesElement = new Element( "barcodes" );
			Element	oCustomerOrdersElement = new Element( "customerorders" );
			Element	oCustomerOrderElement = new Element( "customerorder" );
			Element	oComponentsElement = new Element( "components");

			String sExteriorTrearment = "";
			String	sInteriorTrearment = "";
			String sSerie = "";
			String sSerieCode = "";
			String sComponentCode = "";
			String sJobBarcode = "";
			
			oXMLItems = new Hashtable();
			oUSTDItems = new Hashtable();
			String sJobName = "";
			
			oBufferedReader = new BufferedReader( new FileReader( oUSTDFile ) );
			
			int iLineCounter = 0;
			
			while( ( sLine = oBufferedReader.readLine() ) != null )
	        {
				iLineCounter++;
				
	        	String[] sLineFields = sLine.split(";");
	        	
	        	if( sLineFields[0].equalsIgnoreCase( "C" ) )				// COMMESSA
	        	{
	        		sJobName = sLineFields[1];
	
	        		m_oLogger.LogInfo( "......  COMMESSA: " + sJobName );  
	        		
	        		int iNumFields = sLineFields.length;
	 		        oRootElement.setAttribute( "job_type", "job" );
			        oRootElement.setAttribute( "code", sLineFields[1] );
			        oCustomerOrderElement.setAttribute( "code", sLineFields[1] );
			        if( iNumFields > 2 )
			        {
				        oRootElement.setAttribute( "desc", sLineFields[2] );
				        oCustomerOrderElement.setAttribute( "desc", sLineFields[2] );
			        }
			        if( iNumFields > 3 )
			        {
				        oRootElement.setAttribute( "start", sLineFields[3] );
				        oCustomerOrderElement.setAttribute( "start", sLineFields[3] );
			        }
			        oRootElement.setAttribute( "time", "0" );
			        oRootElement.setAttribute( "barcode", "" );
			        
			        oCustomerOrdersElement.addContent( oCustomerOrderElement );
	        	}	        
	        	else if( sLineFields[0].equalsIgnoreCase( "S" ) )			// PROFILO
	        	{
	        		m_oLogger.LogInfo( "......  PROFILO" ); 
	        		
	        		int iNumFields = sLineFields.length;
	        		sSerie = sLineFields[1];
	        		sSerieCode = sLineFields[2];
	        		sComponentCode = sSerie + "_" + sSerieCode;
	        		
	        		if( iNumFields > 3 ) sExteriorTrearment = sLineFields[3];
	        		// In this format the interior treatment is field 4, not field 15.
	        		if( iNumFields > 4 ) sInteriorTrearment = sLineFields[4];
	        		
	        		Element oComponentElement = new Element( "component" );
	        		oComponentElement.setAttribute( "code", sComponentCode );
	        		oComponentElement.setAttribute( "category_id", "PIECE" );
	        		oComponentElement.setAttribute( "serie", sSerie );
	        		oComponentElement.setAttribute( "serie_code", sSerieCode );
	        		oComponentElement.setAttribute( "type", "PIECE" );
	        		oComponentElement.setAttribute( "description", "PIECE" );
	        		
	        		oComponentsElement.addContent( oComponentElement );
	        	}	
	        	else if( sLineFields[0].equalsIgnoreCase( "P" ) )			// PEZZO
	        	{
	        		m_oLogger.LogInfo( "......  PEZZO at line " + iLineCounter );
	        		
	        		int iNumMachinings = 0;	
	        		if( sLineFields.length > 14 )
	        			iNumMachinings = Integer.parseInt( sLineFields[ 14 ] );
	        		
	        		String sItemId = sJobName;
	        		// Example: job "J1" and field 8 "W3" give "J1_W3". With eight fields or fewer
	        		// the job name alone is the id.
	        		if( sLineFields.length > 8 )
	        			sItemId = sJobName + "_" + sLineFields[ 8 ];

					Connection oConnection;
	        		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
					{
		        		try
		        		{
		        			sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_by_code" );
		        			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		        			oPreparedStatement.setString( 1, sItemId );
		        			ResultSet oResultSet = oPreparedStatement.executeQuery();
		        			if( oResultSet.next() ) // Item exists
		        			{
		        				long lItemId = oResultSet.getLong( "id" );
		        				// A short CSV-style line is built so that addPieceToItem reads the
		        				// barcode from its field 1 (this line's field 2), the quantity
		        				// from its field 2 (field 3) and the length from its field 3
		        				// (field 4). With only four fields, the field-16 barcode rule
		        				// never applies.
		        				addPieceToItem( oConnection, "P;" + sLineFields[2] + ";" + sLineFields[3] + ";" + sLineFields[4], sComponentCode, sSerie, sSerieCode, lItemId, iNumMachinings );
		        			}
		        			else // Item is new
		        			{
				        		Element oPieceElement = new Element( "sub_assembly" );
				        		oPieceElement.setAttribute( "type", "PIECE" );
				        		oPieceElement.setAttribute( "level", "PIECE" );
				        		// The quantity is field 3, the barcode is field 2 and the length
				        		// is field 4, and a measure is always added. A line with fewer
				        		// than five fields throws inside the per-piece try block, so only
				        		// that piece is skipped.
				        		oPieceElement.setAttribute( "quantity", sLineFields[3] );
				        		
		        				String sBarcode = sLineFields[2];
				        		oPieceElement.setAttribute( "barcode", sBarcode );
				        		oPieceElement.setAttribute( "machinings", String.valueOf( iNumMachinings ) );
				        		
					    		Element oPieceComponent = new Element( "component" );
					    		oPieceComponent.setAttribute( "code" , sComponentCode );
					    		oPieceElement.addContent( oPieceComponent );

					    		Element oMeasureElement = new Element( "measure" );
					    		oMeasureElement.setAttribute( "code", "length" );
					    		oMeasureElement.setAttribute( "measure_unit", "mm" );
					    		oMeasureElement.setAttribute( "value" , sLineFields[4] ); 
					    		oPieceElement.addContent( oMeasureElement );
				        		
				        		if( sJobBarcode.equals( "" ) && !sBarcode.equals( "" ) )
				        		{
				        			if( sBarcode.length() >= 6 )
										sJobBarcode = sBarcode.substring( 0, 6 ) + "000000";	
				        			else 
				        				sJobBarcode = sBarcode + "000000";
					    			Element oBarcodeElement = new Element( "barcode" );
					    			oBarcodeElement.setText( sJobBarcode );
					    			oBarcodesElement.addContent( oBarcodeElement );
									oCustomerOrderElement.addContent( oBarcodesElement );
				    			}

				        		Element oItemElement = null;
				        		
				        		if( oXMLItems.containsKey( sItemId ) )
				        		{
				        			oItemElement = ( Element ) oXMLItems.get( sItemId );
				        			oXMLItems.remove( sItemId );
				        		}
				        		else
				        		{
					        		oItemElement = new Element( "item" );
					        		oItemElement.setAttribute( "code" , sItemId );
					        		// The label is field 8 when present, otherwise "01".
					        		oItemElement.setAttribute( "label" , ( sLineFields.length > 8 )? sLineFields[ 8 ] : "01" );
					        		oItemElement.setAttribute( "qty", "1" );
					        		oItemElement.setAttribute( "time", "0" );
					        		oItemElement.setAttribute( "serie", sSerie );
					        		oItemElement.setAttribute( "seriecode", sSerieCode );
					        		String sItemDescription = "";
					        		
					        		// This method never fills oUSTDItems, so the description
					        		// written here is empty.
					        		if( oUSTDItems.containsKey( sItemId ) )
					        		{
					        			String sItemLine = ( String ) oUSTDItems.get( sItemId );
					    	        	String[] sItemFields = sItemLine.split(";");
						        		int iNumItemFields = sItemFields.length;
						        		if( iNumItemFields > 2 ) sItemDescription = sItemFields[2];
					        		}

				        			oItemElement.setAttribute( "desc", sItemDescription );
	        		
					        		String sItemBarcode = "";
					        		if( sItemBarcode.equals("") && !sBarcode.equals("") )
					        		{
					        			if( sBarcode.length() >= 8 )
					        				sItemBarcode = sBarcode.substring(0, 8) + "0000";	
					        			else 
					        				sItemBarcode = sBarcode + "0000";
					        			oItemElement.setAttribute( "barcode", sItemBarcode );
					        		}
				        			
						    		Element oExtTreatment = new Element( "prof_treatment" );
						    		oExtTreatment.addContent( new Element( "type" ).setText( "external" ) );
						    		oExtTreatment.addContent( new Element( "code" ).setText( sExteriorTrearment ) );
						    		oItemElement.addContent( oExtTreatment );
		
						    		Element oIntTreatment = new Element( "prof_treatment" );
						    		oIntTreatment.addContent( new Element( "type" ).setText( "internal" ) );
						    		oIntTreatment.addContent( new Element( "code" ).setText( sInteriorTrearment ) );
						    		oItemElement.addContent( oIntTreatment );
				        		}
					
					    		oItemElement.addContent( oPieceElement );
					    		oXMLItems.put( sItemId, oItemElement );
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
			        				oPreparedStatement.close();
								oPreparedStatement = null;
							}
							catch( Exception ex )
							{
								if( m_oLogger != null )
									m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ex );
								else
									ex.printStackTrace();
							}

							try
							{
								m_oDatabaseManager.closeConnection( oConnection );
							}
							catch( Exception e1 )
							{
								if( m_oLogger != null )
									m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e1 );
								else
									e1.printStackTrace();
							}
					    }
					}
	        	}
	        }
			
			if( oXMLItems.isEmpty() )
			{
				Element oOutputRootElement = new Element( "RESULT" );
				oOutputRootElement.setText( "OK" );
				oDocument = new Document( oOutputRootElement );
				isResponseValid = makeResponse( oDocument, sUSTDFileName + ".xml", m_sOutFolderName );
			}
			else
			{
				Enumeration oItems = oXMLItems.keys();
				if( oItems != null )
				{
					while( oItems.hasMoreElements() )
					{
						String sItemKey = ( String ) oItems.nextElement();
						Element oItemElement = ( Element ) oXMLItems.get( sItemKey );
						oRootElement.addContent( oItemElement );
					}
					oRootElement.addContent( oCustomerOrdersElement );
					oRootElement.addContent( oComponentsElement );
					
					Element oJobBarcodes = ( Element ) oBarcodesElement.clone();
					oRootElement.addContent( oJobBarcodes );
			
					oDocument = new Document( oRootElement );
					isResponseValid = makeResponse( oDocument, sUSTDFileName + ".xml", m_sInFolderName );
				}
			}
		}
		catch( Exception e )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error in file reading: ", e );
			else
				e.printStackTrace(); 

			Element oOutputRootElement = new Element( "RESULT" );
			oOutputRootElement.setText( "KO ( " + e.getMessage() + " )" );
    		
			oDocument = new Document( oOutputRootElement );
			
			isResponseValid = makeResponse( oDocument, sUSTDFileName + ".xml", m_sOutFolderName );
		}
		finally
		{
			try
			{
    			if( oBufferedReader != null )  
    				oBufferedReader.close();
                oBufferedReader = null;
			}
			catch( Exception ex )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "Error during oBufferedReader.close() ", ex );
				else
					ex.printStackTrace();
			}
			
			oRootElement = null;
			oDocument = null;
		}

		return isResponseValid;
	}

	/**
	 * Writes one piece straight into the tables of an existing item. In order it makes sure the
	 * component row exists, creating its serie if needed, then finds the item's bom row, inserts
	 * the piece bom row and then its barcode, and adds a length measure when a new bom id comes
	 * back. sLine uses the CSV field positions: 1 or 16 for the barcode, 2 for the quantity and 3
	 * for the length.
	 */
	private boolean addPieceToItem( Connection oConnection, String sLine , String sComponentCode, String sSerie, String sSerieCode, long lItemId, int iMachinings )
	{

		boolean 		isResultOk;
		
		isResultOk = true;
		
		String[] 		sLineFields = sLine.split(";");
		int iNumFields = sLineFields.length;
		PreparedStatement	oPreparedStatement;
		String				sSqlQuery;
		ResultSet 			oResultSet;
		
		oPreparedStatement = null;
		sSqlQuery = null;
		oResultSet = null;
		
		try
		{
			// The component is inserted only when select_component_by_code finds no row. A lookup
			// error also counts as not found, so an insert is then attempted.
			if( !checkIfIsPresent( oConnection, "select_component_by_code", sComponentCode ) )
    		{
				Element oComponentElement = new Element( "component" );
				oComponentElement.setAttribute( "image_id", String.valueOf( "1" ) );
				oComponentElement.setAttribute( "id", sComponentCode );
				oComponentElement.setAttribute( "category_id", "PIECE" );
				
				long lSerieId = -1;
				
				if( sSerie != null )
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_serie_by_code" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					// The serie is looked up by serie and code joined with no separator, so "A100"
					// and "X" give "A100X". When none is found, one is inserted with serie, code
					// and a null third value, and its generated key becomes the id.
					oPreparedStatement.setString( 1, sSerie + sSerieCode );
					oResultSet = oPreparedStatement.executeQuery();
					if( oResultSet.next() )
						lSerieId = oResultSet.getLong( 1 );
					else
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_serie" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery, oPreparedStatement.RETURN_GENERATED_KEYS );
			            oPreparedStatement.setString( 1, sSerie  );
			            oPreparedStatement.setString( 2, sSerieCode  );
			            oPreparedStatement.setString( 3, null );
			            oPreparedStatement.execute() ;
			            ResultSet oKeySet = oPreparedStatement.getGeneratedKeys();
			            while( oKeySet.next() )
			            {
				            lSerieId = oKeySet.getInt( 1 );
			            }
					}
				}
				oComponentElement.removeAttribute( "serie" );
				oComponentElement.removeAttribute( "serie_code" );
				// serie_id stays -1 when sSerie is null or no generated key comes back.
				oComponentElement.setAttribute( "serie_id", String.valueOf( lSerieId ) );
				
				XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
				oUtil.insertRow( oComponentElement, "COMPONENTS" );
    		}

			String sBarcode = "";
    		// Same barcode rule as the CSV converter: field 16 when there are more than 16 fields,
    		// otherwise field 1.
    		if( iNumFields > 16 )
    		{
    			sBarcode = sLineFields[16];
    		}
    		else
    		{
    			sBarcode = sLineFields[1];
    		}

    		// lItemBom holds the id of the item's own bom row, or 0 when select_item_bom finds
    		// none. It is passed as parameter 4 of the new piece row.
    		long lItemBom = 0;
    		
			sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_bom" );
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setLong( 1, lItemId );
			oResultSet = oPreparedStatement.executeQuery();
			if( oResultSet.next() )
				lItemBom = oResultSet.getLong( "id" );

			long lBomId = 0;
			sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_bom" );
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setString( 1, "piece" );
			oPreparedStatement.setString( 2, sComponentCode );
			oPreparedStatement.setLong( 3, lItemId );
			oPreparedStatement.setLong( 4, lItemBom );
			oPreparedStatement.setString( 5, sBarcode );
			// A non-numeric quantity throws NumberFormatException, which goes to the outer catch,
			// so the barcode and measure inserts below do not run.
			oPreparedStatement.setInt( 6, Integer.parseInt( sLineFields[2] ) );
			oPreparedStatement.setInt( 7, iMachinings );
			oPreparedStatement.setInt( 8, 1 );

			// insert_bom runs through executeQuery and its first column is read as the new bom id,
			// so the statement text must produce a result set. Under JDBC, executeQuery throws
			// when the statement does not produce one.
			oResultSet = oPreparedStatement.executeQuery();
			
			if( oResultSet.next() ) lBomId = oResultSet.getLong( 1 );
			oResultSet.close();

			// Any failure of the barcode insert is ignored, and the measure insert still runs.
			try
			{
				oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "insert_barcode" ) );
				oPreparedStatement.setString( 1, sBarcode );
				oPreparedStatement.setString( 2, "PIECE" );
				oPreparedStatement.execute();
			}
			catch( Exception e)
			{	
			}
			
			// The measure is tied to the new bom row, so it is added only when an id came back.
			// Example: field 3 "1250.5" is stored as 1250.5 with the unit "mm".
			if( lBomId != 0 )
			{
				try
				{
					sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_bom_x_measures" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setLong( 1, lBomId );
					oPreparedStatement.setString( 2, "length" );
					oPreparedStatement.setDouble( 3, Double.parseDouble( sLineFields[ 3 ] ) );
					oPreparedStatement.setString( 4, "mm" );
					oPreparedStatement.execute();								
				}
				catch( SQLException e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error inserting bom measures ", e );
					else
						e.printStackTrace();
				}				
			}
		}
		catch( Exception e )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error during insert PIECE bom element", e );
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
				}
				catch ( Exception ex )
				{
					if( m_oLogger != null ) 
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ex );
				}
			}
		}
		
		return isResultOk;
	}
	
	/**
	 * Runs the named query with sCode as its only parameter and returns true when at least one row
	 * comes back. Any error is logged and gives false.
	 */
	private boolean checkIfIsPresent( Connection oConnection, String sQuery, String sCode )
	{
		boolean isPresent;
		
		PreparedStatement	oPreparedStatement;
		String				sSqlQuery;
		ResultSet 			oResultSet;
		
		isPresent = false;
		
		oPreparedStatement = null;
		sSqlQuery = null;
		oResultSet = null;
		
		try
		{
			sSqlQuery = m_oXMLSqlProperties.getProperty( sQuery );
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setString( 1, sCode );
			oResultSet = oPreparedStatement.executeQuery();
			if( oResultSet.next() )
				isPresent = true;
		}
		catch( Exception e )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error during checkIfIsPresent " + sQuery + " ", e );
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
				}
				catch ( Exception ex )
				{
					if( m_oLogger != null ) 
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ex );
				}
			}
		}
		
		return isPresent;
	}
	
	/**
	 * Deletes the file and logs whether the deletion worked. run ignores the returned value.
	 */
	private boolean removeInputFile(File oInputFile)
	{
		boolean isDeleteSuccess;
		
		isDeleteSuccess = false;
		
		try
		{
			if( oInputFile.delete() )
			{
				if( m_oLogger != null )
					m_oLogger.LogDebug("Request file correctly removed");
			}
			else
			{
				if( m_oLogger != null )
					m_oLogger.LogError("Request file " + oInputFile + " not correctly removed");
			}
		}
		catch( Exception e )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown("Error removing xml file", e);
			else
				e.printStackTrace();
		}
		
		return isDeleteSuccess;
	}
	
	/**
	 * Appends "_" to the full path, so "in/a.xml" becomes "in/a.xml_", which run skips on later
	 * passes. run ignores the returned value.
	 */
	private boolean renameXMLFile( File oXMLFile )
	{
		boolean isDeleteSuccess;
		
		isDeleteSuccess = false;
		
		try
		{
			 if( oXMLFile.renameTo( new File ( oXMLFile.getAbsolutePath() + "_" )) )
			 {
				if( m_oLogger != null )
					m_oLogger.LogDebug("File renamed");
			 }
		}
		catch( Exception e )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown("Error renaming xml file ", e);
			else
				e.printStackTrace();
		}
		
		return isDeleteSuccess;
	}

	/**
	 * Pretty-prints the document with four-space indentation as UTF-8 into "<dir>/<name>_" and
	 * then renames it to "<dir>/<name>". Example: out folder "out" and name "req.xml" give
	 * "out/req.xml_" and then "out/req.xml". A file ending in ".xml" thus appears only once it is
	 * complete, and in the input folder run skips the ".xml_" temporary meanwhile.
	 */
	public boolean makeResponse( Document oDocument, String sFilename, String sOutputDir )
	{
		boolean isResponseCreate;
		File oTMPOutputFile = null;
		File oOutputFile = null;

		OutputStreamWriter oOutputWriter = null;
		FileOutputStream oFileWriter = null;
		
		isResponseCreate = true;
		
		Format outFormat = Format.getPrettyFormat();
		outFormat.setIndent( "    " );
		XMLOutputter oXMLOutputter = new XMLOutputter( outFormat );
		
		String sXMLOutDoc = oXMLOutputter.outputString( oDocument );
		
		oTMPOutputFile = new File( sOutputDir + File.separator + sFilename + "_" );
		
		try
		{
			oFileWriter = new FileOutputStream( oTMPOutputFile );
			oOutputWriter = new OutputStreamWriter( oFileWriter, Charset.forName( "UTF-8" ).newEncoder() );
			oOutputWriter.write( sXMLOutDoc );
			oOutputWriter.flush();
		}
		catch( Exception e )
		{
			// A write failure makes the result false, but the rename below is still attempted on
			// whatever was written.
			isResponseCreate = false;
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error creating xml response file", e );
			else
				e.printStackTrace();
		}
		finally
		{
			try
			{
				oOutputWriter.close();
				oOutputWriter = null;
			}
			catch( Throwable t )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "Error during oOutputWriter.close() ", t );
				else
					t.printStackTrace();
			}

			try
			{
				oFileWriter.close();
				oFileWriter = null;
			}
			catch( Throwable t )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "Error during oFileWriter.close() ", t );
				else
					t.printStackTrace();
			}
		}

		try
		{
			oOutputFile = new File( sOutputDir + File.separator + sFilename );
			// File.renameTo is platform-dependent and can fail when the target already exists.
			// Such a failure makes the result false.
			if( !oTMPOutputFile.renameTo( oOutputFile ) )
				isResponseCreate = false;
			oTMPOutputFile = null;
            oOutputFile = null;
		}
		catch( Throwable t )
		{
			isResponseCreate = false;
			if( m_oLogger != null ) {
				m_oLogger.LogError( "Error during oTMPOutputFile.renameTo( oOutputFile ) " );
				m_oLogger.LogThrown( "Error during oTMPOutputFile.renameTo( oOutputFile ) ", t );
			}
			else
				t.printStackTrace();
			
		}

		return isResponseCreate;
	}
	
	/**
	 * A string variant of the writer with the same temporary-name-then-rename scheme. FileWriter
	 * uses the platform default charset, and the text is written exactly as given.
	 */
	private boolean makeResponse( String sXMLOutDoc, String sFilename, String sOutputDir )
	{
		boolean isResponseCreate;
		File oTMPOutputFile = null;
		File oOutputFile = null;

		Writer oOutputWriter = null;
		FileWriter oFileWriter = null;
		
		isResponseCreate = true;
				
		oTMPOutputFile = new File( sOutputDir + File.separator + sFilename + "_" );
		
		try
		{
			oFileWriter = new FileWriter( oTMPOutputFile );
			oOutputWriter = new BufferedWriter( oFileWriter );
			oOutputWriter.write( sXMLOutDoc );
			oOutputWriter.flush();
		}
		catch( Exception e )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error creating xml response file ", e );
			else
				e.printStackTrace();
		}
		finally
		{
			try
			{
				oOutputWriter.close();
				oOutputWriter = null;
			}
			catch( Throwable t )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "Error during oOutputWriter.close() ", t );
				else
					t.printStackTrace();
			}

			try
			{
				oFileWriter.close();
				oFileWriter = null;
			}
			catch( Throwable t )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "Error during oFileWriter.close() ", t );
				else
					t.printStackTrace();
			}
		}

		try
		{
			oOutputFile = new File( sOutputDir + File.separator + sFilename );
			oTMPOutputFile.renameTo( oOutputFile );
            oOutputFile = null;
            oTMPOutputFile = null;
		}
		catch( Throwable t )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error during oTMPOutputFile.renameTo( oOutputFile ) ", t );
			else
				t.printStackTrace();
		}

		return isResponseCreate;
	}
}
