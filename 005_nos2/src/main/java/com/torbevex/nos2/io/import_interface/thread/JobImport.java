/*
 * Imports one job document. The thread deletes the source file and cuts the bunch or lot element
 * out of the stored JDOM document. Two XSLT passes turn that element into a Nos2 job, which is
 * dropped in the in folder, and the thread then polls the out folder for a response with the same
 * name. For non-standard protocols, an OK answer triggers a second round that sends the job child
 * as a CE file. RESULT and ERRORS from the answers are appended to a copy of the original root,
 * which is written to the jobs folder, optionally mirrored for FPPro and mailed as a zip.
 * setParameters must precede start, and run ends after one pass through shutdown.
 */
package com.torbevex.nos2.io.import_interface.thread;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2DriverConfiguration;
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
import java.io.IOException;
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
 * Runs as a daemon worker that handles one job per start. The constructor copies the folder and
 * protocol settings out of the configuration singletons, so later changes to those settings do not
 * reach an existing instance.
 */
public class JobImport extends Thread {

    /**
     * One name serves as the thread name, the logger prefix and the watchdog monitor name.
     */
    private String m_sThreadName;
    private Logger m_oLogger;
    /**
     * Loop flag for run; shutdown clears it so the loop stops after the current pass.
     */
    private boolean m_isAlive;
    /**
     * True only while run is inside its loop; shutdown waits on it and terminated reports its
     * negation.
     */
    private boolean m_isRunning;
    /**
     * Folder where the generated job and CE files are written.
     */
    private String m_sInFolderName;
    /**
     * Folder polled for the response file, which carries the same name as the file written to the
     * in folder.
     */
    private String m_sOutFolderName;
    /**
     * Folder that receives the final per-job response, named after the upper-cased job name.
     */
    private String m_sJobsFolderName;
    private NOS2Configuration m_oNOS2Configuration;
    /**
     * The protocol name picks the root tag (bunch for standard, lot otherwise), the first
     * stylesheet, and whether responses are evaluated; the version only enters the stylesheet file
     * name.
     */
    private String m_sProtocolName;
    private String m_sProtocolVersion;
    /**
     * Parsed job document and its source file, supplied by setParameters before the thread starts;
     * parseXML deletes the file before it does anything else.
     */
    private Document m_oDocument;
    private File m_oXMLFile;
    private NOS2MailConfiguration m_oNOS2MailConfiguration; 
    private MailManager     m_oMailManager;
    /**
     * Message bundle for the mail texts; it stays null if loading fails, which makes the
     * error-mail step throw and be logged.
     */
    private Nos2Bundle m_oResourceBundle = null;
    private String m_sLang;
    /**
     * Registered with the WatchDog singleton while the run loop is active, then unregistered and
     * dropped.
     */
    private WatchDogMonitor m_oWatchDogMonitor;

    /**
     * Reads every folder and protocol setting once and falls back to Italian when the mail
     * configuration has no language. It then loads the neuralRB bundle; a bundle failure is only
     * logged, so the thread can still import jobs, just without error mails.
     */
    public JobImport(Logger oLogger, MailManager oMailManager) {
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
        try {
            if (m_sLang != null) {
                m_oResourceBundle = new Nos2Bundle(m_sLang, "neuralRB");
            } else {
                m_sLang = "it";
                m_oResourceBundle = new Nos2Bundle(m_sLang, "neuralRB");
            }
        } catch (Exception e) {                 
            if (m_oLogger != null) {
                m_oLogger.LogThrown("ERROR in get resourceBoundle ", e);
            } else {
                e.printStackTrace();
            }
        }
        // Thread name, priority and daemon flag have to be set before start, which is why this
        // runs in the constructor.
        configureThread();
    }

    private void configureThread() {
        setName(m_sThreadName);
        setPriority(NORM_PRIORITY);
        // As a daemon this thread does not keep the JVM alive, so an import still waiting for a
        // response is abandoned when the JVM exits.
        setDaemon(true);
    }

    /**
     * Must be called before start, because parseXML reads both values without checking them for
     * null.
     */
    public void setParameters(Document oDocument, File oXmlFile) {
        m_oDocument = oDocument;
        m_oXMLFile = oXmlFile;
    }

    /**
     * Registers the monitor, then calls parseXML in a loop. parseXML returns true whenever it
     * finishes normally, so shutdown is called after the first pass, the 250 ms sleep follows and
     * the loop exits.
     */
    public void run() {
        if (m_oLogger != null) {
            m_oLogger.LogInfo("Starting " + getName() + "...");
        }
        m_isAlive = true;
        m_isRunning = true;
        
        WatchDog.getInstance().register(m_oWatchDogMonitor);

        try {
            while (m_isAlive) {
                
                m_oWatchDogMonitor.clear();
                boolean isImportOk = parseXML();
                if (isImportOk) {                  
                    // Called from this same thread, so m_isRunning is still true and shutdown
                    // waits its full 1250 ms before returning; only the cleared m_isAlive matters
                    // here.
                    shutdown();
                }
                try {
                    sleep(250);
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error: ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only when the loop ends without an exception; only then does terminated
            // report true and the monitor get unregistered.
            m_isRunning = false;
            WatchDog.getInstance().unregister(m_oWatchDogMonitor);
            m_oWatchDogMonitor = null;
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error: ", e);
            } else {
                e.printStackTrace();
            }
        } finally {
            if (m_oLogger != null) {
                m_oLogger.LogInfo(getName() + " is off");
            }
        }
    }

    /**
     * Performs the whole import for the stored document and returns isImportOk. That value starts
     * true and is never changed, so every normal return is true. Exceptions from the steps inside
     * are logged, not thrown to the caller.
     */
    public boolean parseXML() throws Exception {
        boolean isImportOk = true;

        //<editor-fold defaultstate="collapsed" desc=" PARSE XML "> 
        String sXmlDoc = "";
        File oXslFile = null;
        File oXsl2File = null;
        String sJobName = "";
        try {
            try {
                // The source file is deleted before any parsing, so afterwards the parsed document
                // in m_oDocument is the only copy of the job.
                m_oXMLFile.delete();
                m_oXMLFile = null;
            } catch (Throwable t) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error during m_oXMLFile.delete() ", t);
                } else {
                    t.printStackTrace();
                }
            }

            // Standard jobs have bunch as their root element; other protocols wrap the job in a
            // lot child of the root.
            String sRootTag = m_sProtocolName.toLowerCase().equals("standard")?"bunch":"lot";

            Element oJobRootElement = m_oDocument.getRootElement();

            Element oLotElement = (m_sProtocolName.toLowerCase().equals("standard")?oJobRootElement:oJobRootElement.getChild(sRootTag));

            // Standard jobs carry the name in bunchname, others in name; the name later builds
            // file names in the in, jobs and FPPro folders.
            sJobName = (sRootTag.equalsIgnoreCase("bunch")?oLotElement.getChildText("bunchname"):oLotElement.getChildText("name"));
            // Rejects names that are not a bare file name, such as ../x or a/b, because
            // File.getName then differs from the input. The IOException lands in the outer catch,
            // so no files are written for such a job; a null name passes this check.
            if (sJobName != null && !new File(sJobName).getName().equals(sJobName)) {
                throw new IOException("Invalid job name: " + sJobName);
            }
            

            // JDOM refuses to root a Document with an element that already has a parent, so the
            // lot is cloned before it is serialized.
            Document oLotDocument = new Document((Element) oLotElement.clone());

            // A detached copy of the whole incoming root becomes the response document; RESULT and
            // ERRORS elements are appended to it below.
            Element oImportElement = (Element) oJobRootElement.clone();

            String sXslFolder = (String) System.getenv().get("NOS2_HOME") + File.separator + "xsl";
            // For protocol FPP2NRL and version 1.0 this resolves to NOS2_HOME/xsl/fpp2nrl_1.0.xsl,
            // while the second pass always uses Nos2job.xsl from the same folder.
            String sXslFileName = sXslFolder + File.separator + this.m_sProtocolName.toLowerCase() +"_"+ this.m_sProtocolVersion.toLowerCase() +".xsl";
            String sXsl2FileName = sXslFolder + File.separator + "Nos2job.xsl";
            
            oXslFile = new File(sXslFileName);
            oXsl2File = new File(sXsl2FileName);

            XMLOutputter oOutputter = new XMLOutputter();

            sXmlDoc = oOutputter.outputString(oLotDocument);
            
            sXmlDoc.replace("&#176;", "");
            // Drops any text ahead of the XML declaration; if no declaration is found, indexOf
            // gives -1, substring throws and the outer catch logs it.
            sXmlDoc = sXmlDoc.substring(sXmlDoc.indexOf("<?xml version"));
            // Cuts the string right after the closing root tag, because 8 is the length of
            // </bunch> and 6 that of </lot>. For text ending in </lot> plus a newline, the result
            // ends exactly at the >. The search runs on a lower-cased copy, so the tag may be in
            // any case.
            sXmlDoc = sXmlDoc.substring(0, sXmlDoc.toLowerCase().indexOf("</"+sRootTag+">") + (m_sProtocolName.toLowerCase().equals("standard")?8:6));
            // Removing the encoding attribute leaves a bare declaration; the string is parsed from
            // a Reader below, where the characters are already decoded.
            sXmlDoc = sXmlDoc.replace("encoding=\"UTF-8\"", "");              
            // Line breaks and tabs are removed everywhere, including inside text content, so the
            // transforms see a single-line document.
            sXmlDoc = sXmlDoc.replaceAll("\\r", "");
            sXmlDoc = sXmlDoc.replaceAll("\\n", "");
            sXmlDoc = sXmlDoc.replaceAll("\\t", "");

            Source oXslFileSource = null;
            TransformerFactory oTransformerFactory = null;
            Transformer oTransformer = null;
            try {
                try {
                    // Compiles the protocol-specific stylesheet. If it is missing or invalid, the
                    // error is only logged, oTransformer stays null and the first transform below
                    // fails with a logged exception as well.
                    oXslFileSource = new StreamSource(oXslFile);
                    oTransformerFactory = TransformerFactory.newInstance();
                    oTransformer = oTransformerFactory.newTransformer(oXslFileSource);
                    oXslFileSource = null;
                } catch (Exception t) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error: ", t);
                    } else {
                        t.printStackTrace();
                    }
                }
            } finally {
                oXslFileSource = null;
            }

            m_oLogger.LogInfo("PRIMA TRASFORMAZIONE.....");
            StringReader oStringReader = null;
            StringWriter oStringWriter = null;
            Source oSource = null;
            Source oSource2 = null;
            Result oResult = null;
            try {
                try {
                    oStringReader = new StringReader(sXmlDoc);
                    oStringWriter = new StringWriter();
                    oSource = new StreamSource(oStringReader);
                    oSource2 = new StreamSource(oXsl2File);
                    oResult = new StreamResult(oStringWriter);
                    // First pass: the protocol stylesheet runs over the flattened lot, and its
                    // output is collected in oStringWriter.
                    oTransformer.transform(oSource, oResult);
                    // The same variable is reused for the Nos2job.xsl transformer, so this line
                    // must come after the first transform, which still needs the protocol
                    // transformer.
                    oTransformer = oTransformerFactory.newTransformer(oSource2);
                    oSource = null;
                    oSource2 = null;
                    oResult = null;
                } catch (Throwable t) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error: ", t);
                    } else {
                        t.printStackTrace();
                    }
                }
            } finally {
                oSource = null;
                oSource2 = null;
                oResult = null;
                try {
                    if (oStringReader != null) {
                        oStringReader.close();
                    }
                    oStringReader = null;
                } catch (Throwable t) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oStringReader.close() ", t);
                    } else {
                        t.printStackTrace();
                    }
                }
            }

            m_oLogger.LogInfo("FINE PRIMA TRASFORMAZIONE.....");
            m_oLogger.LogInfo("SECONDA TRASFORMAZIONE.....");
            StringBuffer oXmlBuffer = null;
            StringWriter oStringWriter2 = null;
            Writer oOutputWriter = null;
            FileWriter oFileWriter = null;
            String sResponseFileName = "";
            File oImportFile = null;
            try {
                try {
                    // Second pass: the output of the first pass is read back as the input of
                    // Nos2job.xsl.
                    oXmlBuffer = oStringWriter.getBuffer();
                    oStringReader = new StringReader(oXmlBuffer.toString());
                    oStringWriter2 = new StringWriter();
                    oSource = new StreamSource(oStringReader);
                    oResult = new StreamResult(oStringWriter2);
                    oTransformer.transform(oSource, oResult);
                    m_oLogger.LogInfo("FINE SECONDA TRASFORMAZIONE.....");
                    String sXmlDoc2 = oStringWriter2.toString();
                    oXmlBuffer = new StringBuffer(sXmlDoc2);
                    sXmlDoc = oXmlBuffer.toString();
                    sXmlDoc = sXmlDoc.replaceAll("\\r", "");
                    sXmlDoc = sXmlDoc.replaceAll("\\n", "");
                    sXmlDoc = sXmlDoc.replaceAll("\\t", "");
                    if (sXmlDoc != null) {
                        // The file gets a millisecond suffix, for example JOB1_123456789.xml, and
                        // is written as UTF-8 into the in folder.
                        String sFileName = sJobName + "_" + System.currentTimeMillis() + ".xml";
                        oImportFile = new File(m_sInFolderName, sFileName);
                        oOutputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(oImportFile), "UTF8"));
                        oOutputWriter.write(sXmlDoc);
                        // Set only after the write call has returned; an empty value later skips
                        // the wait for a response entirely.
                        sResponseFileName = sFileName;
                        m_oLogger.LogInfo("CREATO NUOVO DOCUMENTO JOB");
                    } else {
                        if (m_oLogger != null) {
                            m_oLogger.LogError("ERROR during xml document creation for job " + sJobName);
                        }
                    }
                } catch (Throwable t) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error: ", t);
                    } else {
                        t.printStackTrace();
                    }
                }
            } finally {
                try {
                    // Closing here flushes the BufferedWriter, so the in-folder file is complete
                    // only after this finally block.
                    if (oOutputWriter != null) {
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
                    if (oFileWriter != null) {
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
                    if (oStringReader != null) {
                        oStringReader.close();
                    }
                    oStringReader = null;
                } catch (Throwable t) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oStringReader.close() ", t);
                    } else {
                        t.printStackTrace();
                    }
                }
                try {
                    if (oStringWriter != null) {
                        oStringWriter.close();
                    }
                    oStringWriter = null;
                } catch (Throwable t) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oStringWriter.close() ", t);
                    } else {
                        t.printStackTrace();
                    }
                }
                try {
                    if (oStringWriter2 != null) {
                        oStringWriter2.close();
                    }
                    oStringWriter2 = null;
                } catch (Throwable t) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oStringWriter2.close() ", t);
                    } else {
                        t.printStackTrace();
                    }
                }
            }

            // A non-empty name means the job file was written; the response is expected in the out
            // folder under that same name.
            if (!sResponseFileName.equals("")) {
                File oResponseFile = new File(m_sOutFolderName, sResponseFileName);
                // Polls every 200 ms with no time limit, so the thread stays here until the
                // response file appears.
                while(!oResponseFile.exists()){
                    Thread.sleep(200);
                }
                // Yields null when the response cannot be read or parsed, which skips the rest of
                // the response handling and leaves the import document without a RESULT.
                Document oXmlResponseDocument = getDocFromResponse(oResponseFile);
                // For the standard protocol the response is read but neither evaluated nor
                // deleted, and nothing from it is added to the import document.
                if (oXmlResponseDocument != null && !m_sProtocolName.toLowerCase().equals("standard")) {
                    Element oRootElement = oXmlResponseDocument.getRootElement();
                    Element oResultElement = oRootElement.getChild("RESULT");
                    // An OK result deletes the response and moves on to the CE step, while any
                    // other text copies RESULT and ERRORS into the import document. A response
                    // without RESULT makes getText throw, and the outer catch then skips writing
                    // the job response.
                    if(oResultElement.getText().equalsIgnoreCase("ok")){
                        try {
                            oResponseFile.delete();
                        } catch (Throwable t) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error during ", t);
                            } else {
                                t.printStackTrace();
                            }
                        }
                        if (m_oLogger != null) {
                            m_oLogger.LogDebug("JOB " + sJobName + " correctly imported to Nos2");
                        }
                        // Only jobs whose root has a job child get the CE round.
                        Element oJobCeElement = oJobRootElement.getChild("job");
                        if(oJobCeElement!=null){
                            Document oJobCeDocument = new Document((Element) oJobCeElement.clone());
                            oOutputter = new XMLOutputter();
                            sXmlDoc = oOutputter.outputString(oJobCeDocument);
                            sXmlDoc = sXmlDoc.replace("encoding=\"UTF-8\"", "");
                            
                            sXmlDoc = sXmlDoc.replaceAll("\\r", "");
                            sXmlDoc = sXmlDoc.replaceAll("\\n", "");
                            sXmlDoc = sXmlDoc.replaceAll("\\t", "");
                            if (sXmlDoc != null) {
                                // CE files use the infix _CE_, for example JOB1_CE_123456789.xml,
                                // and FileWriter encodes them with the platform default charset
                                // instead of explicit UTF-8.
                                String sFileName = sJobName + "_CE_"+ System.currentTimeMillis() + ".xml";
                                oImportFile = new File(m_sInFolderName, sFileName);                             
                                try {
                                    oFileWriter = new FileWriter(oImportFile);
                                    oOutputWriter = new BufferedWriter(oFileWriter);
                                    oOutputWriter.write(sXmlDoc);
                                } catch (Throwable t) {
                                    if (m_oLogger != null) {
                                        m_oLogger.LogThrown("Error: ", t);
                                    } else {
                                        t.printStackTrace();
                                    }
                                } finally {
                                    try {
                                        if (oOutputWriter != null) {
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
                                        if (oFileWriter != null) {
                                            oFileWriter.close();
                                        }
                                    } catch (Throwable t) {
                                        if (m_oLogger != null) {
                                            m_oLogger.LogThrown("Error during oFileWriter.close() ", t);
                                        } else {
                                            t.printStackTrace();
                                        }
                                    }
                                }
                                // Reusing the variable makes the following wait look for the CE
                                // file's name.
                                sResponseFileName = sFileName;
                            } else {
                                if (m_oLogger != null) {
                                    m_oLogger.LogError("ERROR during xml CE document creation for job " + sJobName);
                                }
                            }
                            if (!sResponseFileName.equals("")) {
                                oResponseFile = new File(m_sOutFolderName, sResponseFileName);
                                // Same unbounded 200 ms polling as for the main response.
                                while(!oResponseFile.exists()){
                                    Thread.sleep(200);
                                }
                                oXmlResponseDocument = getDocFromResponse(oResponseFile);
                                if (oXmlResponseDocument != null) {
                                    oRootElement = oXmlResponseDocument.getRootElement();
                                    oResultElement = oRootElement.getChild("RESULT");
                                    // Whenever the CE response parses, its RESULT is copied;
                                    // ERRORS is added only for a non-OK result, and the response
                                    // file is deleted in both cases.
                                    oImportElement.addContent((Element) oResultElement.clone());                                    
                                    if(oResultElement.getText().equalsIgnoreCase("ok")){
                                        if (m_oLogger != null) {
                                            m_oLogger.LogDebug("JOB " + sJobName + " with CE data correctly imported to Nos2");
                                        }
                                    }else{
                                        oImportElement.addContent((Element) oRootElement.getChild("ERRORS").clone());}
                                    oResponseFile.delete();
                                }
                            }                            
                        }
                        
                    }else{
                        // Both elements are cloned because they still belong to the response
                        // document; a response that lacks ERRORS makes clone throw here.
                        oImportElement.addContent((Element) oResultElement.clone());
                        oImportElement.addContent((Element) oRootElement.getChild("ERRORS").clone());
                    }
                }
            }
            // oImportElement was cloned, so it has no parent and can serve as the new root.
            Document oImportDocument = new Document(oImportElement);
            // For job name job1 the response is written as JOB1.XML in the jobs folder; a null job
            // name throws here and lands in the outer catch.
            String sFileName = sJobName.toUpperCase() + ".XML";
            makeResponse(oImportDocument, sFileName, m_sJobsFolderName);
            
            // Reads the protocol name from the configuration again instead of the cached field;
            // only fpp2nrl imports produce this second response.
            if(m_oNOS2Configuration.getJobImportProtocolName().equalsIgnoreCase("fpp2nrl")){
                try {
                    m_oLogger.LogInfo("writing response to FPPRO..............");
                    // The FPPro copy holds just RESULT and, when present, ERRORS under a NOS2_JOB
                    // root, written with the same file name into the driver's dot-matrix XML
                    // folder. A missing RESULT makes clone throw, which is logged and skips only
                    // this copy.
                    Element oFpproResponseElement = new Element("NOS2_JOB");
                    Element oResultElement = (Element) oImportDocument.getRootElement().getChild("RESULT").clone();
                    Element oErrorsElement = oImportDocument.getRootElement().getChild("ERRORS");
                    Element oFpproErrorsElement = null;
                    if(oErrorsElement != null){
                        oFpproErrorsElement=(Element) oErrorsElement.clone();
                    }
                    oFpproResponseElement.addContent(oResultElement);
                    if(oFpproErrorsElement!=null){
                        oFpproResponseElement.addContent(oFpproErrorsElement);
                    }
                    Document oFpproResponseDocument = new Document(oFpproResponseElement);
                    makeResponse(oFpproResponseDocument, sFileName, NOS2DriverConfiguration.getInstance().getFPProDotMatrixXmlFolder());
                } catch (Exception e) {
                    e.printStackTrace();
                    m_oLogger.LogError("Error responding to Fppro: " + e.getMessage());
                }
            }

            //<editor-fold defaultstate="collapsed" desc=" SENDING MAIL IF ERROR ">
            boolean isSendErrors = m_oNOS2MailConfiguration.isSendErrors();
            // Mail is sent only when error mails are enabled and the import document has an ERRORS
            // element.
            if (isSendErrors && oImportDocument.getRootElement().getChild("ERRORS") != null) {
                try {
                    // The zip is built from the response just written to the jobs folder, so
                    // JOB1.XML becomes JOB1.zip beside it.
                    String sZipFileName = ZipFile(new File(m_sJobsFolderName + File.separator + sFileName));
                    // Both formatters receive the same array: index 0 holds the job name and index
                    // 1 the error text.
                    MessageFormat oMessageFormatter = new MessageFormat(m_oResourceBundle.get("import_message.pattern"));
                    MessageFormat oMessageFormatter2 = new MessageFormat(m_oResourceBundle.get("import_subject.pattern"));
                    String[] sMessageParams = new String[2];
                    sMessageParams[0] = sJobName;
                    // The mail quotes only the error attribute of the first child of ERRORS; an
                    // empty ERRORS element makes get(0) throw, and the mail is skipped with a
                    // logged error.
                    String sErrorMessage = ((Element) oImportDocument.getRootElement().getChild("ERRORS").getChildren().get(0)).getAttributeValue("error");                    
                    sMessageParams[1] = sErrorMessage;
                    sendMail(sZipFileName, m_oNOS2MailConfiguration.getErrorsRecipients(), oMessageFormatter.format(sMessageParams), oMessageFormatter2.format(sMessageParams));
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("ERROR: ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }
            //</editor-fold>

        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("ERROR in importing JOB document ", e);
            } else {
                e.printStackTrace();
            }
        }

        //</editor-fold>
        return isImportOk;
    }

    /**
     * Reads the whole response into memory, retrying once after a one-second pause if the first
     * attempt throws, then parses it with JDOM; returns null if reading or parsing fails.
     */
    private Document getDocFromResponse(File oResponseFile) {
        Document oXmlResponseDocument = null;
        FileInputStream oFileInputStream = null;
        byte[] oFileContentArray = null;
        try {
            try {
                    oFileInputStream = new FileInputStream(oResponseFile.getAbsolutePath());
                    // The buffer is sized from the file's current length, and a single read call
                    // is issued into it.
                    oFileContentArray = new byte[(int) oResponseFile.length()];
                    oFileInputStream.read(oFileContentArray);
                } catch (Exception e) {
                    sleep(1000);
                    oFileInputStream = new FileInputStream(oResponseFile.getAbsolutePath());
                    oFileContentArray = new byte[(int) oResponseFile.length()];
                    oFileInputStream.read(oFileContentArray);
                }
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error: ", e);
                } else {
                    e.printStackTrace();
                }
                return null;
            } finally {
                // The stream is closed on every path, including the early null return.
                try {
                    if (oFileInputStream != null) {
                        oFileInputStream.close();
                    }
                } catch (Throwable t) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oFileInputStream.close() ", t);
                    } else {
                        t.printStackTrace();
                    }
                }
            }

        if (oFileContentArray == null) {
            return oXmlResponseDocument;
        }
        InputStream oInputStream = new ByteArrayInputStream(oFileContentArray);
        SAXBuilder oSAXBuilder = new SAXBuilder();
        // external entities are not resolved while parsing the response
        oSAXBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        oSAXBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try{
        oXmlResponseDocument = oSAXBuilder.build(oInputStream);
    }catch(Exception e){
        if (m_oLogger != null) {
                m_oLogger.LogThrown("Error: ", e);
            } else {
                e.printStackTrace();
            }
        return null;
    }
        return oXmlResponseDocument;
    }

    /**
     * Serializes the document on one line without the encoding attribute and writes it to the
     * target name plus a trailing underscore. It then deletes any old target and renames the
     * temporary file, so the final name only appears once the content is closed; JOB1.XML, for
     * example, is first written as JOB1.XML_. It returns true on every path.
     */
    private boolean makeResponse(Document oDocument, String sFilename, String sOutputDir) {
        boolean isResponseCreate = true;
        XMLOutputter oXMLOutputter = new XMLOutputter();
        String sXMLOutDoc = oXMLOutputter.outputString(oDocument);
        sXMLOutDoc = sXMLOutDoc.replace("encoding=\"UTF-8\"", "");
        
        sXMLOutDoc = sXMLOutDoc.replaceAll("\\r", "");
        sXMLOutDoc = sXMLOutDoc.replaceAll("\\n", "");
        sXMLOutDoc = sXMLOutDoc.replaceAll("\\t", "");
        File oTMPOutputFile = new File(sOutputDir+File.separator+sFilename+"_");
        Writer oOutputWriter = null;
        FileWriter oFileWriter = null;
        try {
            try {
                oFileWriter = new FileWriter(oTMPOutputFile);
                oOutputWriter = new BufferedWriter(oFileWriter);
                oOutputWriter.write(sXMLOutDoc);
                oOutputWriter.flush();
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error creating xml response file", e);
                } else {
                    e.printStackTrace();
                }
            }
        } finally {
            try {
                if (oOutputWriter != null) {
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
                if (oFileWriter != null) {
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

        File oOutputFile = new File(sOutputDir+File.separator+sFilename);
        try {
            // An existing response from an earlier import of the same job is removed first so the
            // rename can take its place.
            if (oOutputFile.exists()) {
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
            if (oTMPOutputFile != null) {
                oTMPOutputFile.renameTo(oOutputFile);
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
     * Clears m_isAlive, then waits in 250 ms steps for run to leave its loop. It gives up after
     * 1250 ms, or at once if the clock reads earlier than at the start. Called from run itself,
     * the checks fall at 0, 250, 500, 750, 1000 and 1250 ms, and it returns at the sixth.
     */
    public void shutdown() {
        try {
            if (m_oLogger != null) {
                m_oLogger.LogInfo("Shutting down " + getName() + "...");
            }
            m_isAlive = false;
            long lDisableTime;
            long lCurrentTime;
            lDisableTime = System.currentTimeMillis();
            while (m_isRunning) {
                lCurrentTime = System.currentTimeMillis();
                if ((lDisableTime > lCurrentTime) || ((lCurrentTime - lDisableTime) >= 1250L)) {
                    return;
                }
                sleep(250);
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
     * Also true before start, since the constructor sets m_isRunning to false.
     */
    public boolean terminated() {
        return !m_isRunning;
    }

    /**
     * Packs sender, recipients, blind copy, subject, body, attachment path and the SMTP auth
     * setting into Properties for MailManager. It sets the SMTP credentials on the shared
     * MailManager before sending and returns false only if a step throws.
     */
    private boolean sendMail(String sFileName, String sRecipients, String sText, String sSubject) {
        boolean isDone = true;
        try {
            Properties oEmailProperties = new Properties();
            oEmailProperties.setProperty("from", m_oNOS2MailConfiguration.getMailFrom());
            oEmailProperties.setProperty("to", sRecipients);
            oEmailProperties.setProperty("bcc", m_oNOS2MailConfiguration.getBccErrorsRecipients());
            oEmailProperties.setProperty("subject", sSubject);
            oEmailProperties.setProperty("text", sText);
            oEmailProperties.setProperty("attachment", sFileName);
            oEmailProperties.setProperty("mail.smtp.auth", m_oNOS2MailConfiguration.getAuthentication());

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
     * Writes inputFile as the single entry of a zip at the same path with the last extension
     * replaced, so /jobs/JOB1.XML becomes /jobs/JOB1.zip holding an entry named JOB1.XML. Errors
     * are only printed, and the .zip path is returned in every case.
     */
    private String ZipFile(File inputFile) {
        byte[] buf = null;
        String sFileName = null;
        String sOutputFileName = null;

        FileInputStream oFileInputStream = null;
        FileOutputStream oFileOutputStream = null;
        ZipOutputStream oZipOutputStream = null;

        try {

            sFileName = inputFile.getAbsolutePath();
            int cnt = sFileName.lastIndexOf('.');
            // Without a dot in the path, .zip is simply appended to the full path.
            if (cnt > 0) {
                sOutputFileName = sFileName.substring(0, cnt);
            } else {
                sOutputFileName = sFileName;
            }

            oFileInputStream = new FileInputStream(inputFile.getAbsolutePath());
            oFileOutputStream = new FileOutputStream(sOutputFileName + ".zip");
            oZipOutputStream = new ZipOutputStream(oFileOutputStream);
            buf = new byte[1024];

            //sets the compression level
            oZipOutputStream.setLevel(6);
            int len;
            //put the zip entry
            oZipOutputStream.putNextEntry(new ZipEntry(inputFile.getName()));

            //Transfer bytes from the file to the ZIP file
            while ((len = oFileInputStream.read(buf)) > 0) {
                oZipOutputStream.write(buf, 0, len);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            //close streams
            try {
                if (oFileInputStream != null) {
                    oFileInputStream.close();
                }
            } catch (Exception e) {
            }
            try {
                if (oZipOutputStream != null) {
                    // closeEntry finishes the entry before close writes the zip directory; each
                    // close runs in its own try, so one failure does not stop the others.
                    oZipOutputStream.closeEntry();
                }
            } catch (Exception e) {
            }
            try {
                if (oZipOutputStream != null) {
                    oZipOutputStream.close();
                }
            } catch (Exception e) {
            }
            try {
                if (oFileOutputStream != null) {
                    oFileOutputStream.close();
                }
            } catch (Exception e) {
            }
            oFileInputStream = null;
            oZipOutputStream = null;
            oFileOutputStream = null;
            buf = null;
        }
        return sOutputFileName + ".zip";

    }
}
