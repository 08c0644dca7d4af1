/*
 * Runs one import of a job XML document on a daemon thread: the caller gives the parsed document
 * and its source file to setParameters, then starts the thread. run calls parseXML, which deletes
 * the source file, transforms a serialized copy of the root element with an XSL sheet, writes the
 * result into the configured in folder, and polls the out folder until a reply file with the same
 * name appears. The original job element is then written into the jobs folder under a temporary
 * name and renamed into place. When error mail is enabled and that document has an ERRORS child,
 * the file is zipped and mailed. The m_isAlive and m_isRunning flags link run, shutdown and
 * terminated.
 */
package com.torbevex.nos2.io.import_interface.thread;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Thread that processes the document given to setParameters; its WatchDog registration lasts from
 * the start of run until the loop ends normally.
 */
public class JobImportFPW extends Thread
{
	private String m_sThreadName;
	private Logger m_oLogger;

	/**
	 * Loop condition for run; shutdown clears it.
	 */
	private boolean m_isAlive;
	/**
	 * True from the start of run until its loop exits; terminated reports its negation and
	 * shutdown waits on it.
	 */
	private boolean m_isRunning;
	private String m_sInFolderName;
	private String m_sOutFolderName;
	private String m_sJobsFolderName;

	private NOS2Configuration m_oNOS2Configuration;
	private String m_sProtocolName;
	private String m_sProtocolVersion;
    /**
     * Job document and its source file, both set by setParameters; parseXML deletes the file and
     * clears this reference after reading its name.
     */
    private Document m_oDocument;
    private File m_oXMLFile;

    private NOS2MailConfiguration m_oNOS2MailConfiguration = null;
    private MailManager m_oMailManager;

    private Nos2Bundle m_oResourceBundle = null;

    private String m_sLang = null;

    /**
     * Heartbeat monitor registered with the WatchDog while run works and cleared at the start of
     * each loop pass.
     */
    private WatchDogMonitor m_oWatchDogMonitor;

    public JobImportFPW(Logger oLogger, MailManager oMailManager)
    {
    	m_sThreadName = "JobImport";
		m_oNOS2Configuration = NOS2Configuration.getInstance();

		m_oLogger = new Logger(m_sThreadName, oLogger);
		m_sInFolderName = m_oNOS2Configuration.getInFolder();
		m_sOutFolderName = m_oNOS2Configuration.getOutFolder();
 		m_sJobsFolderName = m_oNOS2Configuration.getJobsFolder();

 		m_sProtocolName = m_oNOS2Configuration.getJobImportProtocolName();
		m_sProtocolVersion = m_oNOS2Configuration.getJobImportProtocolVersion();

		m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance();
		m_sLang = m_oNOS2MailConfiguration.getLang();

		m_isAlive = true;
		m_isRunning = false;

 		m_oWatchDogMonitor = new WatchDogMonitor(m_sThreadName);

 		m_oMailManager = oMailManager;

 		// A configured protocol of "none" falls back to the fpwdriver name.
 		if (m_sProtocolName.equalsIgnoreCase("none")) {
 			m_sProtocolName = "fpwdriver";
 		}

 		try {
 			// With no language configured, Italian is used for the message bundle; if building the
 			// bundle throws, m_oResourceBundle stays null and the later mail formatting fails
 			// inside its own catch.
 			if (m_sLang != null) {
 	 			m_oResourceBundle = new Nos2Bundle(m_sLang,"neuralRB");
 			} else {
 				m_sLang = "it";
 				m_oResourceBundle = new Nos2Bundle(m_sLang,"neuralRB");
			}
		} catch (Exception e) {
 			if (m_oLogger != null) {
				m_oLogger.LogThrown("ERROR in get resourceBoundle ", e);
			} else {
				e.printStackTrace();
			}
		}

		configureThread();
    }

    private void configureThread()
    {
		setName( m_sThreadName );
		setPriority(NORM_PRIORITY);
		// As a daemon, this thread does not keep the JVM alive on exit.
		setDaemon(true);
    }

    /**
     * Must be called before start: parseXML reads m_oDocument without a null check, so a missing
     * document ends the pass in its logged catch.
     */
    public void setParameters( Document oDocument, File oXmlFile )
    {
        m_oDocument = oDocument;
        m_oXMLFile = oXmlFile;
    }

    public void run()
    {
		if (m_oLogger != null) {
			m_oLogger.LogInfo( "Starting " + getName() + "..." );
		}

		m_isAlive = true;
		m_isRunning = true;

		WatchDog.getInstance().register( m_oWatchDogMonitor );

		try {
			while ( m_isAlive )
			{
				boolean isImportOk = true;

				m_oWatchDogMonitor.clear();

				// parseXML returns its initial true whenever it returns normally, so the first
				// pass calls shutdown and the loop runs once. Because this thread still has
				// m_isRunning set, shutdown returns only after its 1250 ms limit.
				isImportOk = parseXML();

				if (isImportOk) {
					shutdown();
				}
				try {
					sleep( 250 );
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error: ", e);
					} else {
						e.printStackTrace();
					}
				}
			}

			// These steps run only when the loop ends normally; an exception skips them and goes
			// to the logging catch.
			m_isRunning = false;
				
			WatchDog.getInstance().unregister( m_oWatchDogMonitor );
			m_oWatchDogMonitor = null;
		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error: ", e);
			} else {
				e.printStackTrace();
			}
		} finally {
			if (m_oLogger != null) {
				m_oLogger.LogInfo( getName() + " is off" );
			}
		}
    }


	public boolean parseXML() throws Exception
	{
		boolean isImportOk = true;
		Element rootElement = null;
		String xmlDoc = "";
		File xslFile = null;
		String lotName = "";
		String sXMLFileName = "";
        
		try {
	        rootElement = m_oDocument.getRootElement();

	        // The source file is deleted before any transformation starts. When no file was given,
	        // the job code attribute plus ".xml" supplies the name instead.
	        try {
				if ( m_oXMLFile != null ) {
					sXMLFileName = m_oXMLFile.getName();	
					m_oXMLFile.delete();
					m_oXMLFile = null;
				} else {
					String sJobCode = rootElement.getAttributeValue("code");
					sXMLFileName = sJobCode + ".xml";	
				}
			} catch (Throwable t) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error during m_oXMLFile.delete() ", t);
				} else {
					t.printStackTrace();
				}
			}

	 		Element lotElement = (Element) rootElement;
	 		lotName = rootElement.getAttributeValue("code");
	 		// Rejects codes that contain path parts, because lotName becomes part of output file
	 		// names. For example, "../x" has getName "x", which differs, so the
	 		// IllegalArgumentException reaches the outer catch and the pass ends after logging. A
	 		// null code passes this check.
	 		if (lotName != null && !new File(lotName).getName().equals(lotName)) {
	 			throw new IllegalArgumentException("Invalid job code: " + lotName);
	 		}

	 		// A JDOM element can have only one parent, so the root is cloned before being wrapped
	 		// in a new Document. importElement is a second clone kept for the jobs-folder copy.
	 		Document lotDocument = new Document( (Element) lotElement.clone() );

	 		Element importElement = (Element) rootElement.clone(); 
	 		
			// The stylesheet path is fixed as <NOS2_HOME>/xsl/fpwdriver_1.0.xsl.
			String envHome = (String)System.getenv().get("NOS2_HOME" );
			String xslFolder = envHome + File.separator + "xsl";
			String xslFileName = xslFolder + File.separator + "fpwdriver_1.0" + ".xsl";
			xslFile = new File(xslFileName);

			XMLOutputter fmt = new XMLOutputter();
			xmlDoc = fmt.outputString( lotDocument );
			xmlDoc.replace("&#176;","");
	 		
	 		// Drops anything before the XML declaration that XMLOutputter writes at the start.
	 		int lineBreakIndex = xmlDoc.indexOf("<?xml version");
            xmlDoc = xmlDoc.substring(lineBreakIndex);
            
            // Keeps the text through the closing fpw_job tag, matched case-insensitively;
            // "</fpw_job>" is 10 characters, hence +10. Without that tag, the text ends after the
            // first "/>", which covers a root written as an empty element.
            if(xmlDoc.toLowerCase().indexOf("</fpw_job>") !=-1){
	            lineBreakIndex = xmlDoc.toLowerCase().indexOf("</fpw_job>");
	            xmlDoc = xmlDoc.substring(0,lineBreakIndex+10);
            }else{
	            lineBreakIndex = xmlDoc.toLowerCase().indexOf("/>");
	            xmlDoc = xmlDoc.substring(0,lineBreakIndex+2);
            }
                        
			// Carriage returns, newlines and tabs are removed everywhere, including inside text
			// and attribute values.
			xmlDoc = xmlDoc.replaceAll("\\r","");
			xmlDoc = xmlDoc.replaceAll("\\n","");
			xmlDoc = xmlDoc.replaceAll("\\t","");
			
			Source oXslFileSource = null;
			TransformerFactory transformerFactory = null;
			Transformer transformer = null;

			// The sheet is compiled once. If that fails, transformer stays null and the transform
			// below throws, which its catch logs.
			try {
				oXslFileSource = new StreamSource(xslFile);
				transformerFactory = TransformerFactory.newInstance();
				transformer = transformerFactory.newTransformer(oXslFileSource);
				oXslFileSource = null;				
			} catch (Exception t) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error: ", t);
				} else {
					t.printStackTrace();
				}
			}
			finally {
				oXslFileSource = null;				
			}

			StringReader reader = null;
			StringWriter writer = null;
			StringBuffer xmlBuffer = null;
			Source oSource = null;
			Source oXslSource = null;
			Result oResult = null;

			try {
				reader = new StringReader(xmlDoc);
				
				writer = new StringWriter();
			
				oSource = new StreamSource(reader);
				oXslSource = new StreamSource(xslFile);
			
				oResult = new StreamResult(writer);
				
				// The transformed output collects in writer and is read after this block.
				transformer.transform(oSource,oResult);				
				
				transformer = transformerFactory.newTransformer(oXslSource);

				oSource = null;				
				oXslSource = null;				
				oResult = null;				
			} catch (Throwable t) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error: ", t);
				} else {
					t.printStackTrace();
				}
			}
			finally {
				oSource = null;				
				oXslSource = null;				
				oResult = null;				
				try {
					if ( reader != null ) {
						reader.close();
					}
					reader = null;
				} catch (Throwable t) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oStringReader.close() ", t);
					} else {
						t.printStackTrace();
					}
				}
			}
			
			StringWriter oStringWriter = null;
			Writer oOutputWriter = null;
			FileWriter oFileWriter = null;
			String sResponseFileName = "";
	        File oImportFile = null;

			try {

				// Keeps the output from the first "<bom" onward, dropping any declaration the
				// transform wrote, and adds driver="fpw" to every bom start tag followed by a
				// space. If there is no "<bom", indexOf gives -1, substring throws, and
				// sResponseFileName stays empty, so no reply is awaited.
				xmlBuffer = writer.getBuffer();	
				String xmlDoc_TMP = xmlBuffer.toString(); 
				lineBreakIndex = xmlDoc_TMP.indexOf("<bom");
	            xmlDoc_TMP = xmlDoc_TMP.substring(lineBreakIndex);
	            xmlDoc_TMP = xmlDoc_TMP.replaceAll("<bom ", "<bom driver=\"fpw\" ");
	            xmlBuffer = new StringBuffer(xmlDoc_TMP);
	            xmlDoc = xmlBuffer.toString();
	            
	            xmlDoc = xmlDoc.replaceAll("\\r","");
	            xmlDoc = xmlDoc.replaceAll("\\n","");
	            xmlDoc = xmlDoc.replaceAll("\\t","");

	            if ( xmlDoc != null ) {
		        	// The millisecond timestamp keeps repeated imports of one code apart; code ABC
		        	// gives ABC_<millis>.xml.
		        	String fileName = lotName + "_" + System.currentTimeMillis() + ".xml";
		            
		            oImportFile = new File(m_sInFolderName, fileName);

		            m_oLogger.LogInfo("----------------");
		            m_oLogger.LogInfo(xmlDoc);
		            m_oLogger.LogInfo("----------------");
		            
		            oOutputWriter = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(oImportFile), "UTF8") );
					oOutputWriter.write(xmlDoc);

					// Set only after the write call succeeds; an exception leaves it empty and
					// skips the reply wait.
					sResponseFileName = fileName;
					m_oLogger.LogInfo("CREATO NUOVO DOCUMENTO JOB");
	            } else {
					if (m_oLogger != null) {
						m_oLogger.LogError( "ERROR during xml document creation for job " + lotName );
					}
	            }

			} catch (Throwable t) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error: ", t);
				} else {
					t.printStackTrace();
				}
			}
			finally {
				try {
					if ( oOutputWriter != null ) {
						oOutputWriter.close();
					}
				} catch (Throwable t) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oOutputWriter.close() ", t);
					} else {
						t.printStackTrace();
					}
				}

				try {
					if ( oFileWriter != null ) {
						oFileWriter.close();
					}
				} catch (Throwable t) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oFileWriter.close() ", t);
					} else {
						t.printStackTrace();
					}
				}
				
				oSource = null;
				oResult = null;				
				try {
					if ( reader != null ) {
						reader.close();
					}
				} catch (Throwable t) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oStringReader.close() ", t);
					} else {
						t.printStackTrace();
					}
				}
				finally { reader = null;}
				
				try {
					if ( writer != null ) {
						writer.close();
					}
				} catch (Throwable t) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oStringWriter.close() ", t);
					} else {
						t.printStackTrace();
					}
				}
				finally { writer = null;}

				try {
					if ( oStringWriter != null ) {
						oStringWriter.close();
					}
				} catch (Throwable t) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oStringWriter2.close() ", t);
					} else {
						t.printStackTrace();
					}
				}
				finally { oStringWriter = null;}
			}

			// Polls every 200 ms, with no time limit, for a file of the same name in the out
			// folder, then parses it with getDocFromResponse.
			if(!sResponseFileName.equals("")){
				File responseFile = new File( m_sOutFolderName, sResponseFileName );
				while (!responseFile.exists()) {
					Thread.sleep(200);
				}

				getDocFromResponse(responseFile);
			}

			// The jobs folder receives the untransformed job element under the upper-cased code,
			// so abc becomes ABC.XML.
			Document oImportDocument = new Document( importElement );
			String fileName = lotName.toUpperCase() + ".XML";
			makeResponse( oImportDocument, fileName, m_sJobsFolderName );

			boolean isSendErrors = m_oNOS2MailConfiguration.isSendErrors();

			// Error mail needs both the mail setting and an ERRORS child. The message uses the job
			// code and the error attribute of the first child of ERRORS. An ERRORS element with no
			// children makes get(0) throw, and the catch logs it.
			if (isSendErrors && oImportDocument.getRootElement().getChild("ERRORS") != null) {
				String sZipFileName = null;

				try {
					// Zips the jobs-folder copy beside itself, so jobs/ABC.XML becomes
					// jobs/ABC.zip, which is attached to the mail.
					sZipFileName = ZipFile( new File(m_sJobsFolderName + File.separator + fileName) );

					MessageFormat oMessageFormatter = new MessageFormat(m_oResourceBundle.get("import_message.pattern"));
					MessageFormat oMessageFormatter2 = new MessageFormat(m_oResourceBundle.get("import_subject.pattern"));

					String[] sMessageParams = new String[2];
					sMessageParams[0] = lotName;

					Element errorE = (Element)oImportDocument.getRootElement().getChild("ERRORS").getChildren().get(0);
					String sErrorMessage = errorE.getAttributeValue("error");
					sMessageParams[1] = sErrorMessage;

					sendMail(sZipFileName, m_oNOS2MailConfiguration.getErrorsRecipients(), 
							oMessageFormatter.format(sMessageParams),
							oMessageFormatter2.format(sMessageParams));
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("ERROR: ", e);
					} else {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			// Any exception here, including the rejected job code, is logged, and the method still
			// returns true.
			if (m_oLogger != null) {
				m_oLogger.LogThrown("ERROR in importing JOB document ", e);
			} else {
				e.printStackTrace();
			}
		}
		
		return isImportOk;
	}

	/**
	 * Reads the whole reply file into memory and parses it with JDOM, returning null when reading
	 * or parsing fails.
	 */
	private Document getDocFromResponse( File responseFile )
	{
		Document xmlResponseDocument = null;
        FileInputStream channel = null;
        byte[] byteAr = null;

        try {
            try {
	            try {
					channel = new FileInputStream(responseFile.getAbsolutePath());
					byteAr = new byte[(int)responseFile.length()];
					channel.read(byteAr);
				} catch (Exception e) {
				    // One retry after a one-second pause; a second failure goes to the outer
				    // catch, which logs it, and null is returned.
				    Thread.sleep(1000);	
					channel = new FileInputStream(responseFile.getAbsolutePath());
					byteAr = new byte[(int)responseFile.length()];
					channel.read(byteAr);
				}
            } finally {
				try {
					if ( channel != null ) {
						channel.close();
					}
				} catch (Throwable t) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oFileInputStream.close() ", t);
					} else {
						t.printStackTrace();
					}
				}
            }

			if (byteAr == null) {
				return xmlResponseDocument;
			}

			InputStream xmlInputStream = new ByteArrayInputStream(byteAr);

			SAXBuilder builder = new SAXBuilder();

	        try {
				xmlResponseDocument = builder.build(xmlInputStream);
			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error: ", e);
				} else {
					e.printStackTrace();
				}

			}

		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error: ", e);
			} else {
				e.printStackTrace();
			}
		} finally {
			try {
				if ( channel != null ) {
					channel.close();
				}
			} catch (Throwable t) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error during oFileInputStream.close() ", t);
				} else {
					t.printStackTrace();
				}
			}
		}

        return xmlResponseDocument;
	}

	/**
	 * Writes the document under sFilename plus "_" and then renames it onto sFilename, so the full
	 * name appears only once the content has been written. The result is always true.
	 */
	private boolean makeResponse( Document oDocument, String sFilename, String sOutputDir )
	{
		boolean isResponseCreate = true;
		
		XMLOutputter outputter = new XMLOutputter();
		String xmlOutDoc = outputter.outputString( oDocument );
		
        // Stripping CR, LF and tab leaves the document on a single line, as in the import file.
        xmlOutDoc = xmlOutDoc.replaceAll("\\r","");
        xmlOutDoc = xmlOutDoc.replaceAll("\\n","");
        xmlOutDoc = xmlOutDoc.replaceAll("\\t","");
		
		File oTMPOutputFile = new File(sOutputDir + File.separator + sFilename + "_");

		FileWriter oFileWriter = null;
		Writer oOutputWriter = null;

		try {
			oOutputWriter = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(oTMPOutputFile), "UTF8") );

			oOutputWriter.write(xmlOutDoc);

		    oOutputWriter.flush();
		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error creating xml response file", e);
			} else {
				e.printStackTrace();
			}
		} finally {
			try {
				if ( oOutputWriter != null ) {
					oOutputWriter.close();
				}
				oOutputWriter = null;
			} catch (Throwable t) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error during oOutputWriter.close() ", t);
				} else {
					t.printStackTrace();
				}
			}

			try {
				if ( oFileWriter != null ) {
					oFileWriter.close();
				}
				oFileWriter = null;
			} catch (Throwable t) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error during oFileWriter.close() ", t);
				} else {
					t.printStackTrace();
				}
			}
		}

		// File.renameTo can fail on some platforms when the target exists, so any previous file of
		// that name is deleted first.
		File oOutputFile = new File(sOutputDir + File.separator + sFilename);
		try {
			if ( oOutputFile.exists() ) {
				oOutputFile.delete();
			}
		} catch (Throwable t) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error during oOutputFile.delete() ", t);
			} else {
				t.printStackTrace();
			}
		}

		try {
			if ( oTMPOutputFile != null ) {
				oTMPOutputFile.renameTo( oOutputFile );
			}

			oTMPOutputFile = null;
			oOutputFile = null;
		} catch (Throwable t) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error: ", t);
			} else {
				t.printStackTrace();
			}
		}

		return isResponseCreate;
    }

    /**
     * Clears m_isAlive, then waits for run to leave its loop, polling every 250 ms for at most
     * 1250 ms. A clock that moved backwards ends the wait at once. Errors, including an
     * interrupted sleep, are logged.
     */
    public void shutdown()
    {
		try {
			if (m_oLogger != null) {
				m_oLogger.LogInfo( "Shutting down " + getName() + "..." );
			}

			m_isAlive = false;

			long lDisableTime = System.currentTimeMillis();
			long lCurrentTime = 0;
			while( m_isRunning )
			{
				lCurrentTime = System.currentTimeMillis();
				if ( lDisableTime > lCurrentTime ) return;
				else if ( lCurrentTime-lDisableTime >= 1250 ) return;
				
				sleep( 250 );
			}
		} catch (Throwable eExit) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error: ", eExit);
			} else {
				eExit.printStackTrace();
			}
		}
    }

    /**
     * True whenever run is not inside its loop, which also holds before the thread starts.
     */
    public boolean terminated()
    {
		return ( !m_isRunning );
	}

    /**
     * Passes the mail to MailManager as Properties (from, to, bcc, subject, text, attachment path,
     * mail.smtp.auth) after setting the SMTP credentials on the shared manager. Returns false only
     * when that throws.
     */
    private boolean sendMail(String sFileName, String sRecipients, String sText, String sSubject)
    {
    	boolean isDone = true;

 		try {
 			Properties oEmailProperties = new Properties();
 			
 			oEmailProperties.setProperty("from",m_oNOS2MailConfiguration.getMailFrom());
 			oEmailProperties.setProperty("to",sRecipients);
 			oEmailProperties.setProperty("bcc",m_oNOS2MailConfiguration.getBccErrorsRecipients());
 			oEmailProperties.setProperty("subject",sSubject);
 			oEmailProperties.setProperty("text",sText);
 			oEmailProperties.setProperty("attachment",sFileName);
 			oEmailProperties.setProperty("mail.smtp.auth",m_oNOS2MailConfiguration.getAuthentication());

 			m_oMailManager.setSmtpUser(m_oNOS2MailConfiguration.getUser());
 			m_oMailManager.setSmtpPassword(m_oNOS2MailConfiguration.getPassword());

			if (m_oLogger != null) {
				m_oLogger.LogInfo("Sending Mail to " + sRecipients);
			}

			m_oMailManager.send(oEmailProperties);
		} catch (Exception e) {
 			if (m_oLogger != null) {
				m_oLogger.LogThrown("ERROR in sending mail", e);
			} else {
				e.printStackTrace();
			}

			isDone = false;
		}

		return isDone;
    }

    /**
     * Compresses one file into a zip beside it, named by the input's absolute path without its
     * last extension plus ".zip". The entry uses the bare file name, level 6 and 1 KB copy chunks.
     * Errors are printed rather than thrown, and the zip name is returned either way.
     */
    private String ZipFile(File inputFile)
    {
		int len;
		byte[] buf = null;
		String sFileName = null;
		String sOutputFileName = null;
		FileInputStream oFileInputStream = null;
		FileOutputStream oFileOutputStream = null;
		ZipOutputStream oZipOutputStream = null;

		try {
			sFileName = inputFile.getAbsolutePath();
			
			int cnt = sFileName.lastIndexOf('.');
			
			// cnt > 0 keeps a path with no dot, or with a dot only at position 0, whole.
			if ( cnt > 0 ) {
				sOutputFileName = sFileName.substring(0, cnt);
			} else {
				sOutputFileName = sFileName;
			}
			
			oFileInputStream = new FileInputStream(inputFile.getAbsolutePath());
			oFileOutputStream = new FileOutputStream(sOutputFileName + ".zip");
			oZipOutputStream = new ZipOutputStream(oFileOutputStream);

			buf = new byte[1024];

			oZipOutputStream.setLevel(6);
	
			oZipOutputStream.putNextEntry(new ZipEntry(inputFile.getName()));

			while ((len = oFileInputStream.read(buf)) > 0)
			{
				oZipOutputStream.write(buf, 0, len);
			}
		} catch (Throwable e) {
            e.printStackTrace();
		} finally {
			try {
				if ( oFileInputStream != null ) {
					oFileInputStream.close();
				}
			} catch (Exception e) {}

			try {
				if ( oZipOutputStream != null ) {
					// closeEntry runs before close to finish the entry. Each close is wrapped on
					// its own, so one failure does not skip the others.
					oZipOutputStream.closeEntry();
				}
			} catch (Exception e) {}

			try {
				if ( oZipOutputStream != null ) {
					oZipOutputStream.close();
				}
			} catch (Exception e) {}
			
			try {
				if ( oFileOutputStream != null ) {
					oFileOutputStream.close();
				}
			} catch (Exception e) {}
			
			oFileInputStream = null;
			oZipOutputStream = null;
			oFileOutputStream = null;
			buf = null;
		}
		
		return (sOutputFileName + ".zip");
    }

}
