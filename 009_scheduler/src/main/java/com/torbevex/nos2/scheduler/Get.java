/*
 * Lets web pages query the scheduler through files: each GET or POST becomes a small
 * NOS2_WEB_REQUEST XML file in the input folder, and the servlet then polls the output folder for
 * a file with the same name. processRequest picks the query names from the request parameters. One
 * of two createXMLRequest overloads writes the file and returns its bare name, and
 * createXMLResponse waits up to about 60 s, parses the answer, copies it to the HTTP response and
 * deletes it. The folder paths and the logger are the shared state, set once by init before any
 * request is served.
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
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Servlet che inoltra al NOS2 le richieste di lettura del modulo scheduler tramite file XML e ne restituisce la risposta alla pagina web
 */
public class Get extends HttpServlet {

    // timeout in multipli di 250 ms
    private final int m_iWEB_PAGE_TIMEOUT_COUNTER = 240;
    /**
     * Loaded in init from config.prop; it supplies the logger target and both folder paths.
     */
    private TorbevexPropertiesFile m_oProperties;
    /**
     * Folder where request XML files are written; it stays empty if init fails before reading
     * WebInFolder.
     */
    private String m_sServerInputFolder = "";
    /**
     * Folder polled for the answer file, which is looked up under the same name as the request
     * file.
     */
    private String m_sServerOutputFolder = "";
    // La variabile conterrà l'istanza di Logger
    private Logger m_oLogger = null;

    /**
     * The properties must be loaded before the Logger is built, because its target comes from
     * webLogger. Any exception stops the sequence where it happens, so a failed load leaves
     * m_oLogger null and both folders empty. That is why every log call in this class checks for
     * null and falls back to printStackTrace.
     */
    public void init() {

        m_oProperties = new TorbevexPropertiesFile();
        try {
            // The config path is <NOS2_HOME>/config/config.prop, built with the platform
            // separator.
            String sConfigFile = System.getenv().get("NOS2_HOME") + File.separator + "config" + File.separator + "config.prop";
            if (null != sConfigFile) {
                FileInputStream oFileInputStream = new FileInputStream(new File(sConfigFile));
                m_oProperties.load(oFileInputStream);
                oFileInputStream.close();
                oFileInputStream = null;
            }
            m_oLogger = new Logger("SCHEDULER Get ", m_oProperties.getProperty("webLogger"));

            m_sServerInputFolder = m_oProperties.getProperty("WebInFolder");
            m_sServerOutputFolder = m_oProperties.getProperty("WebOutFolder");

        } catch (Exception e) {
            if (null != m_oLogger) {
                m_oLogger.LogThrown("Error: ", e);
            } else {
                e.printStackTrace();
            }
        }

    }

    /**
     * Processes requests for both HTTP
     * <code>GET</code> and
     * <code>POST</code> methods.
     * 
     * @param oHttpServletRequest servlet request
     * @param oHttpServletResponse servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse) throws ServletException,
            IOException {

        // getParameter returns null for an absent parameter, so toLowerCase throws and the catch
        // turns entita into an empty string; entitaRif and op use the same pattern.
        String sObj = null;

        try {
            sObj = oHttpServletRequest.getParameter("entita").toLowerCase();
        } catch (Exception e) {
            sObj = "";
        }
        
        
        String sEntitaRif = null;

        try {
            sEntitaRif = oHttpServletRequest.getParameter("entitaRif").toLowerCase();
        } catch (Exception e) {
            sEntitaRif = "";
        }

        String sType = null;
        
        
        try {
            // op is lowercased here and also compared with equalsIgnoreCase below, so the branch
            // choice does not depend on case.
            sType = oHttpServletRequest.getParameter("op").toLowerCase();
        } catch (Exception e) {
            sType = "";
        }

        String sQuery = null;
        try {
            // query keeps its case and stays null when absent; the check below handles both null
            // and empty.
            sQuery = oHttpServletRequest.getParameter("query");
        } catch (Exception e1) {
            sQuery = "";
        }
        String sFileName = "";

        if (null != sQuery && !sQuery.equalsIgnoreCase("")) { // non è stata passata una query da modello, ma una query list
            // A non-empty query wins over op and entita. Each ';'-separated name becomes one QUERY
            // element, and semicolons become underscores in the file-name prefix; query=a;b gives
            // the file a_b__<millis>.xml, with the double underscore coming from the empty type.
            sFileName = createXMLRequest(sQuery, "", sQuery.replaceAll(";", "_"));
        } else if (sType.equalsIgnoreCase("list")) {
            // Example: op=list with entita=job asks for the single query scheduled_reports_job.
            sFileName = createXMLRequest("scheduled_reports_" + sObj, sType, sObj);
        } else if (sType.equalsIgnoreCase("update")) {
            // The update branch uses the overload that also reads id from the request. job and
            // customer_order get their own query names, and any other entity falls back to
            // get_scheduling_data.
            if (sObj.equalsIgnoreCase("job")) {
                sFileName = createXMLRequest(oHttpServletRequest, "get_job_scheduling_data", sType, sObj);
            } else if (sObj.equalsIgnoreCase("customer_order")) {
                sFileName = createXMLRequest(oHttpServletRequest, "get_co_scheduling_data", sType, sObj);
            }else{
                sFileName = createXMLRequest(oHttpServletRequest, "get_scheduling_data", sType, sObj);
            }
        } else if (sType.equalsIgnoreCase("get_reports")) {
            // entita=impianto yields reports_impianto;fpc_list, while e.g. entita=cella yields
            // reports_cella;get_list_cella; both become two QUERY elements.
            sFileName = createXMLRequest("reports_" + sObj + (sObj.equals("impianto") ? ";fpc_list" : ";get_list_" + sObj), sType, sObj);
        } else if (sObj.equalsIgnoreCase("recipient")) {
            sFileName = createXMLRequest("get_recipients", sType, sObj);
        }
        if (null != m_oLogger) {
            m_oLogger.LogInfo("sFileName ==== " + sFileName);
        }

        // An empty name means either no branch matched or writing the request failed. Passing null
        // then makes createXMLResponse skip both the wait and the delete, so no body is written.
        if (!sFileName.equalsIgnoreCase("")) { // richiesta creata correttamente
            createXMLResponse(oHttpServletResponse, sFileName);
        } else {
            createXMLResponse(oHttpServletResponse, null);
        }

    }

    /**
     * Writes a get request with one QUERY name attribute per ';'-separated token of sQueryName and
     * returns the bare file name <sObj>_<sType>_<millis>.xml, or an empty string if anything
     * fails.
     */
    private String createXMLRequest(String sQueryName, String sType, String sObj) {

        String sFileName = "";

        try {

            // i separatori di percorso non possono far uscire il file dalla cartella di input
            File oRequestFile = new File(m_sServerInputFolder, sObj.replaceAll("[/\\\\]", "_") + "_" + sType + "_" + System.currentTimeMillis() + ".xml");

            // The root attributes module=scheduler and type=get mark a plain query request; the
            // id-based overload uses type get_data instead.
            Element oRootElement = new Element("NOS2_WEB_REQUEST");
            oRootElement.setAttribute("module", "scheduler");
            oRootElement.setAttribute("type", "get");

            // StringTokenizer skips empty tokens, so a;;b or a trailing ';' still gives only the
            // QUERY elements a and b, and an empty sQueryName gives none.
            StringTokenizer oStringTokenizer = new StringTokenizer(sQueryName, ";");

            while (oStringTokenizer.hasMoreTokens()) {

                String sSingleQuery = oStringTokenizer.nextToken();

                Element oRowElement = new Element("QUERY");
                oRowElement.setAttribute("name", sSingleQuery);

                oRootElement.addContent(oRowElement);
            }

            Document oDocument = new Document(oRootElement);
            XMLOutputter oXMLOutputter = new XMLOutputter();
            // The whole document is serialized to a string before the file is opened, so an error
            // while building the XML leaves no file behind.
            String sXmlOutDoc = oXMLOutputter.outputString(oDocument);

            // scrittura del file
            Writer oOutputWriter = null;
            FileWriter oFileWriter = null;
            try {
                // Opening the FileWriter creates the file on disk at once; the XML may sit in the
                // buffer until the BufferedWriter is closed in finally.
                oFileWriter = new FileWriter(oRequestFile);

                // buffering characters so as to provide for the efficient
                // writing of single characters, arrays, and strings
                oOutputWriter = new BufferedWriter(oFileWriter);
                oOutputWriter.write(sXmlOutDoc);

                // Only the bare name is returned, not the path; createXMLResponse resolves it
                // against the output folder.
                sFileName = oRequestFile.getName();

            } catch (Exception e) {
                if (null != m_oLogger) {
                    m_oLogger.LogThrown("ERROR in createXMLRequest ", e);
                } else {
                    e.printStackTrace();
                }
            } finally {
                // close resources
                try {
                    // Closing the BufferedWriter flushes the XML into the file and also closes
                    // oFileWriter. The separate close below still matters when the BufferedWriter
                    // was never built.
                    if (null != oOutputWriter) {
                        oOutputWriter.close();
                    }
                    oOutputWriter = null;
                } catch (Exception e) {
                    if (null != m_oLogger) {
                        m_oLogger.LogThrown("Error during oOutputWriter.close ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
                try {
                    if (null != oFileWriter) {
                        oFileWriter.close();
                    }
                    oFileWriter = null;
                } catch (Exception e) {
                    if (null != m_oLogger) {
                        m_oLogger.LogThrown("Error during oFileWriter.close ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            if (null != m_oLogger) {
                m_oLogger.LogThrown("Error: ", e);
            } else {
                e.printStackTrace();
            }
        }

        return sFileName;
    }

    /**
     * Follows the same write sequence as the other overload, but the root type is get_data and the
     * named query carries the id request parameter, empty when absent. Example: entita=job,
     * op=update, id=7 gives a QUERY named get_open_jobs followed by one named
     * get_job_scheduling_data with id 7.
     */
    private String createXMLRequest(HttpServletRequest oHttpServletRequest, String sQueryName, String sType, String sObj) {

        String sFileName = "";

        try {

            if (null != m_oLogger) {
                m_oLogger.LogInfo("QUERY_NAME = " + sQueryName);
            }
            
            // parametro id da http request (può essere relativo ad una cellula, ad un impianto, ...)
            // nel caso delle query get_open_jobs e get_open_co non è usato
            String sId = "";

            if (null != m_oLogger) {
                m_oLogger.LogInfo("ENTITA = " + sObj);
            }

            // The null test turns an absent id into an empty attribute value rather than leaving
            // the attribute out.
            sId = null != oHttpServletRequest.getParameter("id") ? oHttpServletRequest.getParameter("id") : "";

            // i separatori di percorso non possono far uscire il file dalla cartella di input
            File oRequestFile = new File(m_sServerInputFolder, sObj.replaceAll("[/\\\\]", "_") + "_" + sType + "_" + System.currentTimeMillis() + ".xml");

            Element oRootElement = new Element("NOS2_WEB_REQUEST");
            oRootElement.setAttribute("module", "scheduler");
            oRootElement.setAttribute("type", "get_data");

            
            // The extra open-list query carries no id attribute and is added first, so in the
            // document it comes before the named scheduling query.
            if (sObj.equalsIgnoreCase("job")) {
                // richiedo job aperti al netos2 scheduler
                Element oRowElement = new Element("QUERY");
                oRowElement.setAttribute("name", "get_open_jobs");
                oRootElement.addContent(oRowElement);
            } else if (sObj.equalsIgnoreCase("customer_order")) {
                // richiedo customer order aperti al netos2 scheduler
                Element oRowElement = new Element("QUERY");
                oRowElement.setAttribute("name", "get_open_co");
                oRootElement.addContent(oRowElement);
            }

            Element oRowElement = new Element("QUERY");
            oRowElement.setAttribute("name", sQueryName);
            oRowElement.setAttribute("id", sId);

            oRootElement.addContent(oRowElement);

            Document oDocument = new Document(oRootElement);
            XMLOutputter oXMLOutputter = new XMLOutputter();
            String sXmlOutDoc = oXMLOutputter.outputString(oDocument);

            // scrittura del file
            Writer oOutputWriter = null;
            FileWriter oFileWriter = null;
            try {
                // As in the other overload, the file exists once the FileWriter is opened and is
                // complete only after the close in finally.
                oFileWriter = new FileWriter(oRequestFile);

                // buffering characters so as to provide for the efficient
                // writing of single characters, arrays, and strings
                oOutputWriter = new BufferedWriter(oFileWriter);
                oOutputWriter.write(sXmlOutDoc);

                sFileName = oRequestFile.getName();

            } catch (Exception e) {
                if (null != m_oLogger) {
                    m_oLogger.LogThrown("ERROR in createXMLRequest ", e);
                } else {
                    e.printStackTrace();
                }
            } finally {
                // close resources
                try {
                    if (null != oOutputWriter) {
                        oOutputWriter.close();
                    }
                    oOutputWriter = null;
                } catch (Exception e) {
                    if (null != m_oLogger) {
                        m_oLogger.LogThrown("Error during oOutputWriter.close ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
                try {
                    if (null != oFileWriter) {
                        oFileWriter.close();
                    }
                    oFileWriter = null;
                } catch (Exception e) {
                    if (null != m_oLogger) {
                        m_oLogger.LogThrown("Error during oFileWriter.close ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            if (null != m_oLogger) {
                m_oLogger.LogThrown("Error: ", e);
            } else {
                e.printStackTrace();
            }
        }

        return sFileName;
    }

    /**
     * Waits for the answer to sFileName in the output folder, then forwards it as text/xml. With
     * null it does nothing and returns true. It returns false only when an exception escapes the
     * inner handlers, such as an interrupt during a sleep. When a name was given, the response
     * file is deleted in finally whether it was read, failed or never appeared.
     */
    private boolean createXMLResponse(HttpServletResponse oHttpServletResponse, String sFileName) {

        // Becomes false only on timeout; isRetval tracks unexpected exceptions instead.
        boolean isResponseFound = true;
        boolean isRetval = true;

        File oResponseFile = null;

        try {

            if (null != sFileName) {

                // Resolved against the output folder using the request file's own name, so the
                // answer must appear under that same name.
                oResponseFile = new File(m_sServerOutputFolder, sFileName);

                // exists() is tested once before each 250 ms sleep, up to 240 times, so the wait
                // is about 240 × 250 ms = 60 s. A break always leaves iCount at 1 or more, so
                // reaching 0 means timeout.
                int iCount = m_iWEB_PAGE_TIMEOUT_COUNTER;

                do {
                    // se il file è diventato disponibile allora ok
                    if (oResponseFile.exists()) {
                        break;
                    }

                    // in caso contrario conteggio il tempo trascorso fino ad ora
                    // fino al timeout massimo di 60 secondi
                    --iCount;

                    // sleep di 250 ms
                    Thread.sleep(250);

                } while (0 != iCount);

                if (0 == iCount) {
                    isResponseFound = false;
                }

                if (isResponseFound) {

                    // Il file è stato prodotto. Lo leggo nell'array di byte
                    FileInputStream oFileInputStream = null;
                    byte[] oFileContentArray = null;
                    try {
                        oFileInputStream = new FileInputStream(oResponseFile.getAbsolutePath());
                        // The buffer is sized from the file length at this moment and filled by a
                        // single read call.
                        oFileContentArray = new byte[(int) oResponseFile.length()]; // Crea l'array di byte della dimensione del file
                        oFileInputStream.read(oFileContentArray); // Contenuto del file nell'array
                    } catch (Exception e) {
                        if (null != m_oLogger) {
                            m_oLogger.LogError("Error: " + e.getMessage());
                        } else {
                            e.printStackTrace();
                        }

                        // A failed open or read gets exactly one retry after 1 s, reallocating the
                        // buffer from the current length; a second failure is only logged.
                        Thread.sleep(1000); // provo dopo 1 secondo

                        try {
                            oFileInputStream = new FileInputStream(oResponseFile.getAbsolutePath());
                            oFileContentArray = new byte[(int) oResponseFile.length()]; // Crea l'array di byte della dimensione del file
                            oFileInputStream.read(oFileContentArray); // Contenuto del file nell'array

                        } catch (Exception ee) {
                            if (null != m_oLogger) {
                                m_oLogger.LogThrown("Error: ", e);
                            } else {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        try {
                            if (null != oFileInputStream) {
                                oFileInputStream.close();
                            }
                            oFileInputStream = null;
                        } catch (Exception e) {
                            if (null != m_oLogger) {
                                m_oLogger.LogThrown("Error during oFileInputStream.close ", e);
                            } else {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Stays null only if neither attempt managed to open the file, and in that
                    // case nothing is written to the response.
                    if (null != oFileContentArray) {
                        InputStream oInputStream = null;
                        SAXBuilder oBuilder = new SAXBuilder();
                        // nessuna entità esterna durante il parsing della risposta
                        oBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        oBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        Document oDocument = null;
                        try {
                            oInputStream = new ByteArrayInputStream(oFileContentArray);
                            oDocument = oBuilder.build(oInputStream);
                        } catch (Exception e) {
                            if (null != m_oLogger) {
                                m_oLogger.LogThrown("Error: ", e);
                            } else {
                                e.printStackTrace();
                            }
                        } finally {
                            try {
                                if (null != oInputStream) {
                                    oInputStream.close();
                                }
                                oInputStream = null;
                            } catch (Exception e) {
                                if (null != m_oLogger) {
                                    m_oLogger.LogThrown("Error during oInputStream.close ", e);
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        }

                        XMLOutputter oXMLOutputter = new XMLOutputter();
                        // The answer is parsed and re-serialized rather than copied byte for byte,
                        // so a file that cannot be parsed is replaced by the same NO_RESPONSE
                        // error document used on timeout.
                        String sXmlOut = oDocument != null ? oXMLOutputter.outputString(oDocument) : "<NOS2_WEB_RESPONSE><ERROR>NO_RESPONSE</ERROR></NOS2_WEB_RESPONSE>";

                        // Encoding and content type are set before getWriter, because a writer
                        // that has already been obtained keeps the encoding it was created with.
                        oHttpServletResponse.setCharacterEncoding("UTF-8");
                        oHttpServletResponse.setContentType("text/xml");
                        PrintWriter oPrintWriter = null;

                        try {
                            oPrintWriter = oHttpServletResponse.getWriter();
                            oPrintWriter.print(sXmlOut);
                            oPrintWriter.flush();

                        } catch (Exception e) {
                            if (null != m_oLogger) {
                                m_oLogger.LogThrown("ERROR1 in createXMLResponse ", e);
                            } else {
                                e.printStackTrace();
                            }
                        } finally {
                            try {
                                if (null != oPrintWriter) {
                                    oPrintWriter.close();
                                }
                                oPrintWriter = null;
                            } catch (Exception e) {
                                if (null != m_oLogger) {
                                    m_oLogger.LogThrown("Error during oPrintWriter.close ", e);
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                } else {

                    // On timeout the client gets a fixed error document instead of an empty body.
                    String sXmlOut = "<NOS2_WEB_RESPONSE><ERROR>NO_RESPONSE</ERROR></NOS2_WEB_RESPONSE>";
                    oHttpServletResponse.setContentType("text/xml");
                    PrintWriter oPrintWriter = null;
                    try {
                        oPrintWriter = oHttpServletResponse.getWriter();
                        oPrintWriter.print(sXmlOut);
                        oPrintWriter.flush();

                    } catch (Exception e) {
                        if (null != m_oLogger) {
                            m_oLogger.LogThrown("ERROR in createXMLResponse ", e);
                        } else {
                            e.printStackTrace();
                        }
                    } finally {
                        try {
                            if (null != oPrintWriter) {
                                oPrintWriter.close();
                            }
                            oPrintWriter = null;
                        } catch (Exception e) {
                            if (null != m_oLogger) {
                                m_oLogger.LogThrown("Error during oPrintWriter.close ", e);
                            } else {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }

        } catch (Exception e) {

            if (null != m_oLogger) {
                m_oLogger.LogThrown("ERROR in createXMLResponse ", e);
            } else {
                e.printStackTrace();
            }
            isRetval = false;

        } finally {
            // lo cancello perché era un file che mi sono creato di appoggio ed ora può essere cancellato da disco

            try {
                // delete() returns false without throwing when the file never appeared, so the
                // timeout case passes through quietly; this method deletes only the response file,
                // not the request file in the input folder.
                if (null != oResponseFile) {
                    oResponseFile.delete();
                }
                oResponseFile = null;
            } catch (Exception e) {

                if (null != m_oLogger) {
                    m_oLogger.LogThrown("Error: ", e);
                } else {
                    e.printStackTrace();
                }
            }
        }

        return isRetval;

    }

    /**
     * Handles the HTTP
     * <code>GET</code> method.
     * 
     * @param oHttpServletRequest servlet request
     * @param oHttpServletResponse servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse) throws ServletException,
            IOException {
        // GET and POST share one path, and getParameter reads both query-string and form
        // parameters, so either method can carry entita, op, query and id.
        processRequest(oHttpServletRequest, oHttpServletResponse);
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     * 
     * @param oHttpServletRequest servlet request
     * @param oHttpServletResponse servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doPost(HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse) throws ServletException,
            IOException {
        processRequest(oHttpServletRequest, oHttpServletResponse);
    }

    /**
     * Returns a short description of the servlet.
     * 
     * @return String information about this servlet
     */
    public String getServletInfo() {
        return "Short description";
    }

}
