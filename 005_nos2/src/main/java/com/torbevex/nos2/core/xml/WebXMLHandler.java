/*
 * Polls the configured web input folder once a second on a daemon thread, parses each .xml file
 * found there with JDOM, and routes it by its root element. Report requests go to a ReportRequest
 * that is started, and web requests go to a WebRequest whose boolean result decides what happens
 * to the file. A handled file is deleted, and an unhandled one is renamed with a trailing
 * underscore so that later passes skip it. Other regular files are deleted, except those ending in
 * .xml_. The constructor must finish before start(), since it loads the folder names and thread
 * settings that run() reads; shutdown() clears the alive flag and waits for run() to report that
 * it has stopped.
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

/**
 * WebXMLHandler
 * 
 * Polls the web input folder and handles the XML request files found there.
 */
public class WebXMLHandler extends Thread {

	/**
	 * Used as the thread name and as the tag for both the logger and the watchdog monitor.
	 */
	private String m_sThreadName;
	private Logger m_oLogger;
	
	/**
	 * Loop condition for run(); once shutdown() sets it false, the current pass still finishes its
	 * files and its sleep before the loop checks it again.
	 */
	private boolean m_isAlive;
	/**
	 * True only while run() is inside its loop or its cleanup; terminated() reports its negation,
	 * and shutdown() polls that.
	 */
	private boolean m_isRunning;

	private XMLQueryProperties m_oXMLSqlProperties;
	/**
	 * Read once from the configuration in initFoldersName; run() builds its input File from it
	 * only when it starts, so a running thread does not see a later configuration change.
	 */
	private String m_sWebInFolderName;
	/**
	 * Destination for every response file, passed to the request handlers and to makeResponse.
	 */
	private String m_sWebOutFolderName;
	private String m_sDotMatrixFolder;
	
	private NOS2Configuration m_oNOS2Configuration;
	private DatabaseManager m_oDatabaseManager;
	private DeviceSessionManager m_oDeviceSessionManager;
	private TimerHandler m_oTimerHandler;
	private Ki m_oKeyManager;
	private MailManager m_oMailManager;
	private URLClassLoader m_oURLClassLoader;
	/**
	 * Created here, but registered with the WatchDog only when run() starts, then unregistered and
	 * dropped when run() ends.
	 */
	private WatchDogMonitor m_oWatchDogMonitor;
	private Updater m_oUpdater;
	
	//---------------------------------------------------------------------------------------------
	
	/**
	 * @param oDatabaseManager
	 * @param oDeviceSessionManager
	 * @param oMailManager
	 * @param oURLClassLoader
	 * @param oTimerHandler
	 * @param oKeyManager
	 * @param oLogger
	 * @param oUpdater
	 */
	public WebXMLHandler(
			DatabaseManager oDatabaseManager,
			DeviceSessionManager oDeviceSessionManager,
			MailManager oMailManager,
			URLClassLoader oURLClassLoader,
			TimerHandler oTimerHandler, Ki oKeyManager, Logger oLogger,
			Updater oUpdater )
	{
		m_sThreadName = "XMLHandler";
		m_oNOS2Configuration = NOS2Configuration.getInstance();
		m_oDatabaseManager = oDatabaseManager;
		m_oDeviceSessionManager = oDeviceSessionManager;
		m_oURLClassLoader = oURLClassLoader;
		m_oTimerHandler = oTimerHandler;
		m_oKeyManager = oKeyManager;
		m_oMailManager = oMailManager;
		m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );
		m_oUpdater = oUpdater;
		
		boolean b_IsInitalizated = false;
		// initHandler returns true in every case, so the folder names and thread settings are
		// always loaded.
		b_IsInitalizated = initHandler( oLogger );
		if ( b_IsInitalizated )
		{			
			initFoldersName();
			configureThread();
		}

	}// WebXMLHandler() ends

	//---------------------------------------------------------------------------------------------

	/**
	 * @param oLogger
	 */
	private boolean initHandler( Logger oLogger ) {
		boolean isInitSuccess = true;
		m_isAlive = true;
		m_isRunning = false;
    	// Wraps the caller's logger under this thread's name; every later logging call checks
    	// m_oLogger for null and falls back to printing the stack trace.
    	m_oLogger = new Logger( m_sThreadName, oLogger );
		m_oXMLSqlProperties	= XMLQueryProperties.getInstance();
		return isInitSuccess;
	}// initHandler() ends

	//---------------------------------------------------------------------------------------------

	/**
	 * initFoldersName
	 */
	private void initFoldersName() {
		
		m_sWebInFolderName = m_oNOS2Configuration.getWebInFolder();
		m_sWebOutFolderName	= m_oNOS2Configuration.getWebOutFolder();
		m_sDotMatrixFolder	= m_oNOS2Configuration.getDotMatrixXmlFolder();
		
	}// initFoldersName() ends
	
	//---------------------------------------------------------------------------------------------

	/**
	 * configureThread
	 */
	private  void configureThread() {
		this.setName( m_sThreadName );
		this.setPriority( NORM_PRIORITY );
		// As a daemon, this thread does not stop the JVM from exiting, so a pass in progress can
		// be cut off unless shutdown() is called first.
		this.setDaemon( true );
	}// configureThread() ends
	
	//---------------------------------------------------------------------------------------------
	
	public void run()
	{
		if( m_oLogger != null )
			(m_oLogger).LogInfo( "Starting " + getName() + "..." );

		m_isAlive = true;
		m_isRunning = true;
		// The monitor is registered before the loop starts and cleared at the top of every pass.
		WatchDog.getInstance().register( m_oWatchDogMonitor );

		boolean isFileHandled;
    	File oInputDir = new File( m_sWebInFolderName );
    	File oXMLFile = null;
    	File[] oFileList = null;
    	
		// The try block is the whole loop body: an exception ends only the current pass and is
		// logged, and the next pass then starts at once, without the one-second sleep.
		while ( m_isAlive )
        try
        {       	
        	m_oWatchDogMonitor.clear();
        	
	    	// A missing input folder, or one that is not a directory, is not an error; the pass
	    	// simply sleeps and checks again.
	    	if( (oInputDir != null) &&
	    		oInputDir.exists() &&
	    		oInputDir.isDirectory() )
	    	{
	    		
	    		oFileList = oInputDir.listFiles();
	    		if(	(oFileList != null) &&
	    			(oFileList.length != 0) )
	        	{
	    			for ( int i = 0; i < oFileList.length; i++ )
					{
	    				oXMLFile = oFileList[i];
	    				
	    				if ( !oXMLFile.isFile() )
	    					continue;
	    				
	    				String sXMLFileName = oXMLFile.getName();
	    				// The extension test is case-insensitive and uses the last dot. For
	    				// example, req.XML is handled; req.xml_, a file renamed after failed
	    				// handling, is left in place; notes.txt, or a name with no dot such as
	    				// README, is deleted as not XML.
	    				int iDotIndex = sXMLFileName.lastIndexOf( "." );
						if ( iDotIndex >= 0 &&
								sXMLFileName.substring( iDotIndex )
								.equalsIgnoreCase( ".xml" ) )
						{	
							isFileHandled = handleXMLFile( oXMLFile );				// se trova l'xml nella directory lo legge e lo elabora
							if ( isFileHandled )
								removeXMLFile( oXMLFile );			// se la gestione è andata bene lo elimina
							else
								renameXMLFile( oXMLFile );			// se la gestione non è andata bene lo rinomina aggiungendo "_"
						} else if ( !sXMLFileName.toLowerCase().endsWith( ".xml_" ) )
						{
							if( m_oLogger != null )
								(m_oLogger).LogError( "INPUT FILE IS NOT AN XML FILE "
										+ oXMLFile.getAbsolutePath() );
							
							removeXMLFile( oXMLFile );				// se il file non è un xml lo elimina
						}// if xmlfile ends
					}// for( i=0 )
				}
			}
			
			Thread.currentThread();
			// One pass per second; files that arrive during a pass are picked up by the next
			// listing.
			Thread.sleep( 1000 );
			
		} catch ( Exception e )
		{
        	if( m_oLogger != null )
        		(m_oLogger).LogThrown( "Error: ", e );
        	else
        		e.printStackTrace();
        	
		}// try ends
		
		try
		{
			// Cleared before unregistering, so that shutdown(), which polls terminated(), sees the
			// stop even if the unregister throws.
			m_isRunning = false;
			WatchDog.getInstance().unregister( m_oWatchDogMonitor );
			m_oWatchDogMonitor = null;
			
		} catch ( Exception e )
		{
			if( m_oLogger != null )
				(m_oLogger).LogThrown( "Error: ", e );
			else
				e.printStackTrace();
			
		} finally
		{
        	if( m_oLogger != null )
        		(m_oLogger).LogInfo( getName() + " is off" );
        	
			oInputDir = null;
			oFileList = null;
		}

	}// run() ends

	//-----------------------------------------------------------------------------------

	/**
	 * shutdown
	 */
	public void shutdown() {
        try
        {
        	if( m_oLogger != null )
        		(m_oLogger).LogInfo( "Shutting down " + getName() + "..." );
        	
            m_isAlive = false;
            // Waits up to about five seconds, checking once a second, for run() to leave its loop;
            // the wait also ends if the clock moves backwards.
            long lDisableTime = System.currentTimeMillis();
            boolean terminated;
            do{
            	
                if ( ( terminated = terminated() ) )
                    break;
                
                long now = System.currentTimeMillis();
                
                if ( ( lDisableTime ) > ( now ) )
                    break;
                
                if ( ( now - lDisableTime ) >= 5000 )
                    break;
                
                // sleep is static, so this pauses the thread that called shutdown(), not the
                // handler thread.
                sleep( 1000 );
                
            }while( true );
        } catch ( Throwable eExit )
        {
        	if( m_oLogger != null )
        		(m_oLogger).LogThrown( "Error: ", eExit );
        	else
        		eExit.printStackTrace();
        	
        }// try ends
        
    }// shutdown() ends

	//-----------------------------------------------------------------------------------

	/**
	 * terminated
	 */
    public boolean terminated(){
        // Also true before run() has started, since m_isRunning begins as false.
        return !m_isRunning;
    }// terminated() ends

	//-----------------------------------------------------------------------------------

    /**
     * handleXMLFile
     * @param oXMLFile ;
     * @return boolean ;
     */
	private boolean handleXMLFile( File oXMLFile )
	{
		// Stays true unless a web request reports failure or the error path's makeResponse returns
		// false; a report request or an unknown root therefore counts as handled, and run()
		// deletes the file.
		boolean isResponseValid = true;
		String sXMLFileName = oXMLFile.getName();
		
		SAXBuilder oSAXBuilder = null;
		Document oDocument = null;
		Element oRootElement = null;
		InputStream oInputStream = null;
		byte[] oTheXmlData = null;
		FileInputStream oFileInputStream = null;
		
		try
		{
			// Read the raw content of the input XML file
			try
			{
				oFileInputStream	= new FileInputStream( oXMLFile.getAbsolutePath() );
				// The buffer is sized from File.length() cast to int and filled by a single read
				// call; if reading throws, oTheXmlData stays null and no parse is attempted.
				byte[] oFileContent	= new byte[ (int) oXMLFile.length() ];
				oFileInputStream.read( oFileContent );
				oTheXmlData			= oFileContent;
				
			} catch ( Exception e ) {
				if( m_oLogger != null )
	        		m_oLogger.LogThrown( "Error in file reading: ", e );
				else
					e.printStackTrace();
			} finally {
				try
				{
					if( oFileInputStream != null )
						oFileInputStream.close();
					oFileInputStream = null;
					
				} catch ( Exception e )
				{
					if( m_oLogger != null )
		        		m_oLogger.LogThrown( "Error during oFileInputStream.close() ", e );
					else
						e.printStackTrace();
				}
			}
			
			if ( oTheXmlData != null )
			{
				oInputStream = new ByteArrayInputStream( oTheXmlData );
				oSAXBuilder = new SAXBuilder();
				// external entities are not resolved
				oSAXBuilder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				oSAXBuilder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				
				try
				{
					oDocument = oSAXBuilder.build( oInputStream );
					
				} catch ( Exception e1 )
				{
					// retry with the trimmed content re-encoded as UTF-8
					try
					{
						// Decodes the bytes with the platform default charset, trims leading and
						// trailing whitespace and control characters, and parses the UTF-8 bytes
						// of the result; this recovers a file in which whitespace precedes the XML
						// declaration, which makes the first parse fail.
						oInputStream = new ByteArrayInputStream( new String( oTheXmlData ).trim().getBytes( "UTF-8" ) );
						oDocument = oSAXBuilder.build( oInputStream );
						
					} catch ( Exception e2 )
					{
						if( m_oLogger != null )
							m_oLogger.LogThrown( "ERROR ", e2 );
						else
							e2.printStackTrace();
					}// try(2) ends
					
				} finally {
					
					try
					{
						if( oInputStream != null )
							oInputStream.close();
						oInputStream = null;
						
					} catch ( Exception e )
					{
						if( m_oLogger != null )
			        		m_oLogger.LogThrown( "Error during oInputStream.close() ", e );
						else
							e.printStackTrace();
					}
				}
			}// if( oTheXmlData != null ) ends
									
			// If the file could not be read or neither parse succeeded, oDocument is null here and
			// this call throws; the outer catch then turns that into a KO response.
			oRootElement = oDocument.getRootElement();
			String sRootTagName = oRootElement.getName();
			// Root element names are matched case-insensitively.
			if ( sRootTagName.equalsIgnoreCase( "NOS2_REPORT_REQUEST" ) )
			{
				ReportRequest reportRequest = new ReportRequest(
						m_oLogger, m_sWebOutFolderName, m_oDatabaseManager,
						m_oXMLSqlProperties, oDocument,
						sXMLFileName, m_sDotMatrixFolder );
				// Only start() is called here and isResponseValid stays true, so run() deletes the
				// request file as soon as this method returns.
				reportRequest.start();
				
			} else if ( sRootTagName.equalsIgnoreCase( "NOS2_WEB_REQUEST" ) )
			{
				WebRequest webRequest = 
						new WebRequest( m_oLogger, m_oKeyManager,
								m_oMailManager, m_oTimerHandler, m_sWebOutFolderName,
								m_oDatabaseManager,
								m_oDeviceSessionManager,
								m_oXMLSqlProperties, m_oUpdater );
				// This result alone decides whether run() deletes the request file or renames it
				// with an underscore.
				isResponseValid = webRequest.handleWebRequest( oDocument, sXMLFileName );
				
			} else 
			{
				// An unrecognised root is only logged; the method still returns true, so the file
				// is deleted and no response is written.
				if( m_oLogger != null )
					(m_oLogger).LogError( "WRONG XML FILE FORMAT" );
			    
			}// if( sRootTagName ) ends
			
		} catch ( Exception e )
		{
			e.printStackTrace();
			
			// Writes a response under the same file name in the output folder; for example, an
			// exception with no message gives <RESULT>KO ( null )</RESULT>.
			Element oOutputRootElement = new Element( "RESULT" );

			String sResponse = "KO ( " + e.getMessage() + " )";
			oOutputRootElement.setText( sResponse );
			oDocument = new Document( oOutputRootElement );
			// makeResponse returns true on every path, so a request that failed here is still
			// deleted rather than renamed.
			isResponseValid = makeResponse( oDocument, sXMLFileName, m_sWebOutFolderName );
			
		} finally {
			
			oRootElement = null;
			oDocument = null;
			oSAXBuilder = null;
			
		}// try ends
		
		return isResponseValid;
		
	}// handleXMLFile() ends

	//---------------------------------------------------------------------------------------------

    /**
     * removeXMLFile
     * @param oXMLFile ;
     * @return boolean ;
     */
	private boolean removeXMLFile( File oXMLFile )
	{
		boolean isDeleteSuccess = false;
		
		try
		{
			// A failed delete is only logged; run() does not use this method's return value.
			if ( oXMLFile.delete() )
			{
				if( m_oLogger != null )
		        	(m_oLogger).LogDebug( "Request file correctly removed" );
				
			} else
			{
				if( m_oLogger != null )
		        	(m_oLogger).LogError( "Request file " + oXMLFile + " not correctly removed" );
				
			}// if( oXMLFile.delete() ) ends
			
		} catch ( Exception e )
		{
			if( m_oLogger != null )
	        	(m_oLogger).LogThrown( "Error removing xml file", e );
			else
				e.printStackTrace();
			
		}// try ends

		return isDeleteSuccess;
		
	}// removeXMLFile() ends

	//---------------------------------------------------------------------------------------------

    /**
     * renameXMLFile
     * @param oXMLFile ;
     * @return boolean ;
     */
	private boolean renameXMLFile( File oXMLFile )
	{
		boolean isDeleteSuccess = false;
		
		try
		{
			// The failed request keeps its content under a new name with an underscore added, so
			// req.xml becomes req.xml_, which run() leaves alone on later passes; if the rename
			// fails, the file stays as .xml and is handled again on the next pass.
			if ( oXMLFile.renameTo( new File( oXMLFile.getAbsolutePath() + "_" ) ) )
				if( m_oLogger != null )
					(m_oLogger).LogDebug( "File renamed" );	
			
		} catch ( Exception e )
		{
			if( m_oLogger != null )
				(m_oLogger).LogThrown( "Error renaming xml file ", e );
			else
				e.printStackTrace();
			
		}// try ends
		
		return isDeleteSuccess;
		
	}// renameXMLFile() ends
	
	//---------------------------------------------------------------------------------------------
	
	/**
	 * makeResponse
	 * creates response xml file starting from jdom Document
	 * @param Document oDocument
	 * @param String sFilename
	 * @param String sOutputDir
	 * @return boolean
	 */
	public boolean makeResponse(
			Document oDocument,
			String sFilename,
			String sOutputDir )
	{
		boolean isResponseCreate = true;
		
		XMLOutputter oXMLOutputter = new XMLOutputter();
		String sXMLOutDoc = oXMLOutputter.outputString( oDocument );
	
		// Removes every carriage return, newline and tab, including any inside text content, so
		// the response is written as a single line.
		sXMLOutDoc = sXMLOutDoc.replaceAll( "\\r", "" );
		sXMLOutDoc = sXMLOutDoc.replaceAll( "\\n", "" );
		sXMLOutDoc = sXMLOutDoc.replaceAll( "\\t", "" );
	
		// The file is written first under the name plus an underscore and renamed afterwards, so
		// anything watching the output folder for the final name does not see a partly written
		// file.
		File oTMPOutputFile = new File( sOutputDir + File.separator + sFilename + "_" );
		OutputStreamWriter oOutputWriter = null;
		FileOutputStream oFileWriter = null;
		
		try
		{
			
			oFileWriter = new FileOutputStream( oTMPOutputFile );			
			// An encoder taken from newEncoder() reports malformed input, such as a lone
			// surrogate, instead of replacing it, so such text ends up in the catch below.
			oOutputWriter = new OutputStreamWriter( oFileWriter,
					Charset.forName( "UTF-8" ).newEncoder() );
			
			oOutputWriter.write( sXMLOutDoc );
			oOutputWriter.flush();
		} catch ( Exception e )
		{
			if( m_oLogger != null )
				(m_oLogger).LogThrown( "Error creating xml response file", e );
			else
				e.printStackTrace();
			
		} finally {

			try
			{
				// Closing the writer also closes the underlying stream, so the later close on
				// oFileWriter has no further effect.
				oOutputWriter.close();
				oOutputWriter = null;
				
			} catch ( Throwable t )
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
				
			} catch ( Throwable t )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "Error during oFileWriter.close() ", t );
				else
					t.printStackTrace();
			}// try ends
		}// try ends
		
		// the complete file is renamed to its final name
		try
		{
			File oOutputFile = new File( sOutputDir + File.separator + sFilename );
			// The boolean result of renameTo is not checked; if the rename fails, the temporary
			// file stays under the name with the trailing underscore.
			oTMPOutputFile.renameTo( oOutputFile );
			
			oTMPOutputFile = null;
			oOutputFile = null;
		} catch ( Throwable t )
		{
			if( m_oLogger != null )
			{
				m_oLogger.LogError( "Error during oTMPOutputFile.renameTo( oOutputFile ) " );
				m_oLogger.LogThrown( "Error during oTMPOutputFile.renameTo( oOutputFile ) ", t );
			} else
				t.printStackTrace();
		}
		
		return isResponseCreate;
		
	}// makeResponse() ends

	//---------------------------------------------------------------------------------------------

};// class WebXMLHandler ends
