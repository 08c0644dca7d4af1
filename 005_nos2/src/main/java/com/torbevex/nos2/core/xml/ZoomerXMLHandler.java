/*
 * A daemon thread polls the configured zoomer input folder about once a second and turns request
 * files into responses. Each regular file whose extension is .xml is read fully into memory and
 * parsed with external entities and DTD loading switched off. A document whose root is
 * NOS2_ZOOMER_REQUEST goes to the shared ZoomerHandler, which writes its reply into the output
 * folder. The input file is then deleted on success or renamed with a trailing underscore on
 * failure, while other files are deleted. shutdown clears the alive flag and waits up to about
 * five seconds for run to clear the running flag.
 */
package com.torbevex.nos2.core.xml;

import Key.Ki;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.DeviceSessionManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.core.zoomer.ZoomerHandler;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.scheduler.TimerHandler;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.net.URLClassLoader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * run, shutdown and terminated share m_isAlive and m_isRunning across threads with no
 * synchronization or volatile marking.
 */
public class ZoomerXMLHandler extends Thread
{
	private String m_sThreadName;
	private Logger m_oLogger;	
	/**
	 * Loop condition for run; set true on construction and at the start of run, and set false only
	 * by shutdown.
	 */
	private boolean m_isAlive;
	/**
	 * True only while run is executing; terminated reports its negation, so a thread that was
	 * never started also counts as terminated.
	 */
	private boolean m_isRunning;
	
	private String m_sWebInFolderName;
	private String m_sWebOutFolderName;
	private NOS2Configuration m_oNOS2Configuration;	

	private DatabaseManager m_oDatabaseManager;
	private ZoomerHandler m_oZoomerHandler;	
	
	/**
	 * Cleared on every poll so the watchdog can tell the loop is still turning; it is nulled after
	 * unregistering, so run cannot be executed a second time on the same object.
	 */
	private WatchDogMonitor m_oWatchDogMonitor;
	
	
	
	
	public ZoomerXMLHandler( DatabaseManager oDatabaseManager, DeviceSessionManager oDeviceSessionManager, MailManager oMailManager, ZoomerHandler oZoomerHandler, 
												URLClassLoader oURLClassLoader, TimerHandler oTimerHandler, Ki oKeyManager, Logger oLogger )
	{
		m_sThreadName = "ZoomerXMLHandler";
		m_oNOS2Configuration = NOS2Configuration.getInstance();

		m_oDatabaseManager = oDatabaseManager;
		m_oZoomerHandler = oZoomerHandler;
		m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );

		// inizializzo l'handler
		boolean isXMLHandlerInizialized = initHandler( oLogger );
		// initHandler always returns true, so folder names and thread settings are always applied.
		if( !isXMLHandlerInizialized )
			return;

		// inizializzo i nomi delle cartelle
		initFoldersName();
		
		// configuro il mio thread
		configureThread();
	}
	
	
	
	private boolean initHandler( Logger oLogger )
	{
		boolean isInitSuccess = true;
		m_isAlive = true;
		m_isRunning = false;
		m_oLogger = new Logger( m_sThreadName, oLogger );			
	
		return isInitSuccess;
	}
	
	
	
	
	private void initFoldersName()
	{
		m_sWebInFolderName = m_oNOS2Configuration.getZoomerInFolder();	
		m_sWebOutFolderName = m_oNOS2Configuration.getZoomerOutFolder();
	}
	
	
	
	
	private void configureThread()
	{
		setName( m_sThreadName );
		setPriority( NORM_PRIORITY );
		// Daemon status means this thread alone never keeps the JVM running.
		setDaemon(true);
	}	
	
	
	
	public void run()
	{
		if( m_oLogger != null )
			m_oLogger.LogInfo("Starting " + getName() + "...");
		
		m_isAlive = true;
		m_isRunning = true;

		WatchDog.getInstance().register( m_oWatchDogMonitor );	
		
		// ciclo di controllo dei file presenti nella cartella di input
		while( m_isAlive )
		{
			File[] oFileList = null;
			try
			{
				m_oWatchDogMonitor.clear();

				// recupero il riferimento alla cartella di input
				File oInputDir = new File( m_sWebInFolderName );
				if( oInputDir != null && oInputDir.exists() && oInputDir.isDirectory() )
				{
					// recupero la lista di file presenti all'interno della cartella
					oFileList = oInputDir.listFiles();
					// The ZoomerHandler thread is started lazily, the first time a poll finds any
					// entry in the folder, even one that is then deleted.
					if( oFileList != null && oFileList.length != 0 )
					{
						// avvio il mio thread ZoomerHandler
		            	if( !m_oZoomerHandler.isAlive() )
		            		m_oZoomerHandler.start();
						
						// in base alla tipologia di file ne valuto il contenuto
						for( int i = 0; i < oFileList.length; i++ )
						{		
							File oXMLFile = oFileList[i];	
							// Subdirectories are skipped and never deleted.
							if( oXMLFile.isFile() )
							{
								String sXMLFileName = oXMLFile.getName();

								// verifico se si tratta di un file xml, se si procedo con lo start, 
								// altrimenti lo elimino
								if( sXMLFileName.lastIndexOf(".") != -1 && sXMLFileName.substring( sXMLFileName.lastIndexOf(".") ).equalsIgnoreCase(".xml") )
								{									
									boolean isXMLOk = handleXMLFile( oXMLFile );
									if( isXMLOk )
									{
										// elimino il file xml appena convertito
										removeXMLFile( oXMLFile );
									}
									else
									{
										// rinomino il file xml appena convertito da N.x -> N.x_
										// cercare nei log l'errore
										renameXMLFile( oXMLFile );										
									}
								}
								else if( !sXMLFileName.toLowerCase().endsWith( ".xml_" ) )
								{
									if( m_oLogger != null )
										m_oLogger.LogError( "INPUT FILE IS NOT AN XML FILE" );

									// elimino il file non in formato xml
									removeXMLFile( oXMLFile );
								}
							}
						}
					}
				}

				Thread.currentThread();
				// Sleeps for one second between folder scans. If an exception is thrown earlier in
				// the same pass, this sleep is skipped and the folder is scanned again at once.
				Thread.sleep( 1000 );
			}
			catch (Exception e)
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown("Error: ", e);
				else
					e.printStackTrace();					
			}
		}

		try
		{
			m_isRunning = false;

			// Runs once the loop has ended; clearing m_isRunning before this lets a waiting
			// shutdown return before the monitor is unregistered.
			WatchDog.getInstance().unregister( m_oWatchDogMonitor );
			m_oWatchDogMonitor = null;
		}
		catch ( Exception e )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}
		finally
		{
			if( m_oLogger != null )
				m_oLogger.LogInfo( getName() + " is off");
		}
	}
	
	
	
	

	
	
	public void shutdown()
	{
		try
		{
			if( m_oLogger != null )
				m_oLogger.LogInfo( "Shutting down " + getName() + "...");

			m_isAlive = false;
			long lDisableTime = System.currentTimeMillis();
			while( m_isRunning )
			{
				long lCurrentTime = System.currentTimeMillis();
				// Stops waiting when 5000 ms have passed, or when the clock has gone backwards, so
				// the wait ends after about five or six seconds in every case.
				if( lDisableTime > lCurrentTime || lCurrentTime - lDisableTime >= 5000 )
					break;
				
				// This is the static Thread.sleep, so it pauses the thread calling shutdown, not
				// this handler thread.
				sleep(1000);
			}
		}
		catch (Throwable eExit)
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown("Error: ", eExit);
			else
				eExit.printStackTrace();
		}
	}
	
	
	
	
	public boolean terminated()
	{
		return !m_isRunning;
	}
	

	
	


	
	/**
	 * Il metodo valuta il formato del file xml in ingresso
	 * 
	 * 
	 * @param oXMLFile
	 * @return
	 */
	private boolean handleXMLFile( File oXMLFile )
	{
		// il metodo si occupa di verificare il tipo di transazione da eseguire, recupero quindi il rispettivo handler
		boolean isResponseValid = true;
		
		// The input name is reused as the response file name.
		String sXMLFileName = oXMLFile.getName();
		
		SAXBuilder oSAXBuilder = null;
		Document oDocument = null;
		Element oRootElement = null;

		byte oTheXmlData[] = null;

		FileInputStream oFileInputStream = null;
		try
		{			
			try
			{
				// A read failure leaves oTheXmlData null, so no parse is tried and the later
				// getRootElement call throws into the outer catch.
				oFileInputStream = new FileInputStream( oXMLFile.getAbsolutePath() );

				// buffer per contenere il contenuto del file 
				byte oFileContent[] = new byte[ (int)oXMLFile.length() ]; 

				// leggo il contenuto del file
				oFileInputStream.read( oFileContent );
				
				oTheXmlData = oFileContent;		
			}
			catch (Exception e)
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown("Error in file reading: ", e);
				else
					e.printStackTrace();
			}
			finally	
			{
				try 
				{ 
					if (oFileInputStream != null) 
						oFileInputStream.close(); 
					oFileInputStream = null; 
				} 
				catch (Exception e2)
				{ 
					if( m_oLogger != null )
						m_oLogger.LogThrown("Error during oFileInputStream.close() ", e2);
					else
						e2.printStackTrace();
				}
			}



			if( oTheXmlData != null )
			{
				java.io.InputStream oInputStream = new ByteArrayInputStream( oTheXmlData );

				oSAXBuilder = new SAXBuilder();
				// These settings stop the parser from fetching or expanding external entities and
				// external DTDs found in the file.
				oSAXBuilder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				oSAXBuilder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				oSAXBuilder.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
				oSAXBuilder.setExpandEntities( false );
				try
				{
					oDocument = oSAXBuilder.build( oInputStream );
				}
				catch( Exception e1 )
				{
					try
					{
						// nuovo tentativo sul contenuto ripulito dagli spazi iniziali e finali
						oInputStream = new ByteArrayInputStream( ( new String( oTheXmlData) ).trim().getBytes("UTF-8") );
						oDocument = oSAXBuilder.build( oInputStream );

					}
					catch( Exception e )
					{
						if( m_oLogger != null )
							m_oLogger.LogThrown( "ERROR ", e );
						else
							e.printStackTrace();	
					}
				}
				finally
				{
					try 
					{ 
						if( oInputStream != null ) 
							oInputStream.close(); 
						oInputStream = null; 
					} 
					catch (Exception e) 
					{ 
						if( m_oLogger != null )
							m_oLogger.LogThrown("Error during oInputStream.close() ", e);
						else
							e.printStackTrace();
					}
				}
			}			
			
			// If both parses failed, oDocument is still null here, and the resulting exception is
			// handled by the catch below.
			oRootElement = oDocument.getRootElement();
			String sRootTagName = oRootElement.getName();
			
			// gestisco le richieste zoomer
			if( sRootTagName.equalsIgnoreCase( "NOS2_ZOOMER_REQUEST" ) )
				isResponseValid = m_oZoomerHandler.handleZoomerRequest( oDocument, sXMLFileName, m_sWebOutFolderName );
			else
			{
				// A root tag other than the zoomer request is only logged; isResponseValid stays
				// true, so the caller deletes the file.
				if( m_oLogger != null )
					m_oLogger.LogError( "WRONG XML FILE FORMAT" );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			
			// An exception here produces a response containing only RESULT, with the text "KO (
			// message )", under the input file's name. Because makeResponse returns true, the
			// input file is then deleted, not renamed.
			Element oOutputRootElement = new Element( "RESULT" );
			oOutputRootElement.setText( "KO ( " + e.getMessage() + " )" );

			oDocument = new Document( oOutputRootElement );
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
	 * 
	 * Rimuove il file .xml in ingresso 
	 * 
	 * 
	 * @param oXMLFile
	 * @return
	 */
	private boolean removeXMLFile( File oXMLFile )
	{
		boolean isDeleteSuccess = false;
		try
		{
			// The return value is never set from the result of delete, so callers cannot learn
			// from it whether the file is gone.
			if( oXMLFile.delete() )
			{
		    	if( m_oLogger != null )
		    		m_oLogger.LogDebug( "Request file correctly removed" );
			}
			else
			{
		    	if( m_oLogger != null )
		    		m_oLogger.LogError( "Request file " + oXMLFile + " not correctly removed" );
			}	
		}
		catch ( Exception e )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error removing xml file", e );
			else
				e.printStackTrace();
		}
		
		return isDeleteSuccess;
	}
	

	
	
	private boolean renameXMLFile( File oXMLFile )
	{
		boolean isDeleteSuccess = false;
		try
		{
			// Renames "req.xml" to "req.xml_" in the same folder; the polling loop then leaves
			// that name alone.
			if( oXMLFile.renameTo( new File( oXMLFile.getAbsolutePath() + "_" ) ) )
			{
		    	if( m_oLogger != null )
		    		m_oLogger.LogDebug( "File renamed" );
			}		
		}
		catch ( Exception e )
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error renaming xml file ", e );
			else
				e.printStackTrace();
		}
		
		return isDeleteSuccess;
	}	
	
	
	
	
	
	/**
	 * Crea il file xml di risposta alla richiesta fatta al driver
	 * 
	 * 
	 * @param oDocument
	 * @param sFilename
	 * @param sOutputDir
	 * @return
	 */
	private boolean makeResponse( Document oDocument, String sFilename, String sOutputDir )
	{
		boolean isResponseCreate = true;
		
		java.io.File oOutputFile = null;
		java.io.File oTMPOutputFile = null;

		Writer oOutputWriter = null;
		java.io.FileWriter oFileWriter = null;
		XMLOutputter oXMLOutputter = new XMLOutputter();

		String sXMLOutDoc = oXMLOutputter.outputString( oDocument );
		// The output is flattened to one line. The encoding attribute is removed from the
		// declaration, and every carriage return, line feed and tab is stripped, including any
		// inside text content.
		sXMLOutDoc = sXMLOutDoc.replace( "encoding=\"UTF-8\"", "" );
		sXMLOutDoc= sXMLOutDoc.replaceAll( "\\r", "" );
		sXMLOutDoc= sXMLOutDoc.replaceAll( "\\n", "" );
		sXMLOutDoc= sXMLOutDoc.replaceAll( "\\t", "" );
		
		// creo un file xml in output		
		oTMPOutputFile = new java.io.File( sOutputDir + File.separator + sFilename + "_" );
		try
		{
			oFileWriter = new FileWriter( oTMPOutputFile );
			oOutputWriter = new BufferedWriter( oFileWriter );
				
			// scrivo il contenuto del file
			oOutputWriter.write( sXMLOutDoc );
			oOutputWriter.flush();
		}
		catch (Exception e)
		{
			if( m_oLogger != null )
				m_oLogger.LogThrown("Error creating xml response file ", e);
			else
				e.printStackTrace();	
		}
		finally
		{
			try
			{
				// If the FileWriter constructor failed, oOutputWriter is null, and the resulting
				// exception is caught and logged here.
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
			oOutputFile = new java.io.File( sOutputDir + File.separator + sFilename );
			// The boolean from renameTo is ignored, and the method returns true whether or not the
			// write and rename worked.
			oTMPOutputFile.renameTo( oOutputFile ); 
			oTMPOutputFile = null;
			oOutputFile = null;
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
