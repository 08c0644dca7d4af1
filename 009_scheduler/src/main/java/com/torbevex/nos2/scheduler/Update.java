/*
 * Turns scheduler HTTP requests into XML request files in a configured input folder, then waits
 * for a response file of the same name in a configured output folder and sends its XML back to the
 * client. processRequest reads the "entita" and "op" parameters and picks makeXMLRequest for an
 * update or makeActivateRequest for activate/deactivate. Both build a NOS2_WEB_REQUEST document,
 * place it through getRequestFile and return the bare file name, or "" on failure. makeXMLResponse
 * then polls the output folder for that name, parses and re-serializes the file into the response,
 * and deletes it. The folders and logger are set once in init and only read afterwards, so init
 * must run before any request.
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

public class Update extends HttpServlet {
    /**
     * Number of 250 ms polls before giving up on a response: 15 * 4 * 4 = 240 polls, so a request
     * waits at most about 240 * 0.25 s = 60 seconds.
     */
    private final int m_iWEB_PAGE_TIMEOUT_COUNTER = (15 * 4 * 4);
    
    private TorbevexPropertiesFile m_oProperties;
    /**
     * Stays "" if init fails before reading WebInFolder, and getRequestFile then resolves request
     * files against that empty parent.
     */
    private String m_sServerInputFolder = "";
    private String m_sServerOutputFolder = "";
    /**
     * Stays null when init fails before the logger is built, so every method checks it and falls
     * back to printStackTrace.
     */
    private Logger m_oLogger = null;
    
    public void init() {
        m_oProperties = new TorbevexPropertiesFile();
        try {
            // The config path is $NOS2_HOME/config/config.prop, built from the environment when
            // the servlet starts.
            String sConfigFile = System.getenv().get("NOS2_HOME") + File.separator + "config" + File.separator + "config.prop";
            if(sConfigFile != null) {
                FileInputStream oFileInputStream = new FileInputStream(new File(sConfigFile));
                m_oProperties.load(oFileInputStream);
                oFileInputStream.close();
                oFileInputStream = null;
            }
            
            // The logger is created only after the properties have loaded, so a load failure
            // leaves it null and the catch below prints to standard error instead.
            m_oLogger = new Logger("SCHEDULER Update ", m_oProperties.getProperty("webLogger"));
            // WebInFolder is where request files are written and WebOutFolder is where matching
            // response files are expected, both under the same generated file name.
            m_sServerInputFolder = m_oProperties.getProperty("WebInFolder");
            m_sServerOutputFolder = m_oProperties.getProperty("WebOutFolder");
            
        } catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error: ", e);
            }
            else {
                e.printStackTrace();
            }
        }
    }
    
    protected void processRequest(HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse)
    throws ServletException, IOException {
        String sObj = null;
        try {
            // getParameter returns null for a missing parameter, so toLowerCase throws; the catch
            // turns that into "", which matches no operation below.
            sObj = oHttpServletRequest.getParameter("entita").toLowerCase();
        }
        catch (Exception e) {
            sObj = "";
        }
        String sType = null;
        try {
            sType = oHttpServletRequest.getParameter("op").toLowerCase();
        }
        catch (Exception e) {
            sType = "";
        }
        String sFileName = "";
        // sType is already lower-cased, so "UPDATE" or "Update" also reach this branch; any other
        // op, including a missing one, leaves sFileName empty and sends an empty response body.
        if (sType.equals("update")) {
            sFileName = makeXMLRequest(oHttpServletRequest, "SCHEDULED_ITEMS", sType, sObj);
        }
        else if (sType.equalsIgnoreCase("activate") || sType.equalsIgnoreCase("deactivate")) {
            sFileName = makeActivateRequest(oHttpServletRequest, "SCHEDULED_ITEMS", sType, sObj);
        }
        // An empty name means no request file was written, so there is nothing to wait for.
        if (!sFileName.equalsIgnoreCase("")) {
            makeXMLResponse(oHttpServletResponse, sFileName);
        }
    }
    
    /**
     * Builds a request with one child element named after sTable whose attributes carry the
     * schedule fields. Returns the request file name only once the XML has been written, and "" on
     * any exception, which makes processRequest skip the response step.
     */
    private String makeXMLRequest(HttpServletRequest oHttpServletRequest, String sTable, String sType, String sObj) {
        if (m_oLogger != null) {
            m_oLogger.LogInfo("Start creating xml scheduling request... ");
        }
        String sFileName = "";
        try {
            // The name joins entity, operation and the current millisecond; for entita "report",
            // op "update" and time 123 it is "report_update_123.xml". makeXMLResponse looks for
            // this same name in the output folder.
            File oRequestFile = getRequestFile(sObj + "_" + sType + "_" + System.currentTimeMillis() + ".xml");
            Element oRootElement = new Element("NOS2_WEB_REQUEST");
            oRootElement.setAttribute("module", "scheduler");
            oRootElement.setAttribute("type", "update");
            Element oRowElement = new Element(sTable);
            String sActive = oHttpServletRequest.getParameter("active");
            String sStartDate = oHttpServletRequest.getParameter("schedule_start");
            String sEndDate = oHttpServletRequest.getParameter("schedule_end");
            String sRecipients = oHttpServletRequest.getParameter("recipients");
            String sReportType = oHttpServletRequest.getParameter("reportType");
            // Missing parameters become empty attributes, but END_DATE is left out entirely when
            // it is absent or empty.
            oRowElement.setAttribute("START_DATE", sStartDate == null ? "" : sStartDate);
            if (sEndDate != null && !sEndDate.equals("")) {
                oRowElement.setAttribute("END_DATE", sEndDate);
            }
            oRowElement.setAttribute("ACTIVE", sActive == null ? "" : sActive);
            oRowElement.setAttribute("RECIPIENTS", sRecipients == null ? "" : sRecipients);
            
            // Any entity other than job or customer_order is treated as a report schedule with its
            // own parameters; job and customer_order take the open/close branch below.
            if (!sObj.equalsIgnoreCase("job") && !sObj.equalsIgnoreCase("customer_order")) {
                String sReportName = oHttpServletRequest.getParameter("name");
                String[] sParameters = oHttpServletRequest.getParameterValues("value");
                String sSendingType = oHttpServletRequest.getParameter("schedule_periodical");
                String sReportFilter = oHttpServletRequest.getParameter("report_periodical");
                // The hour parameter name comes from the sending type, so schedule_periodical
                // "daily" reads "daily_schedule_hour"; with no sending type it reads
                // "null_schedule_hour".
                String sSendingTimes = oHttpServletRequest.getParameter(sSendingType + "_schedule_hour");
                String sSendingFrequence = "1";
                String sParameter = "";
                // Joins every "value" parameter with ";", so ["a","b","c"] gives "a;b;c". A
                // separator is added only once sParameter is non-empty, so ["", "b"] gives "b".
                for (int i = 0; sParameters != null && i < sParameters.length; i++) {
                    sParameter = sParameter + (sParameter.equals("") ? "" : ";") + sParameters[i];
                }
                oRowElement.setAttribute("REPORT_NAME", sReportName == null ? "" : sReportName);
                oRowElement.setAttribute("PARAMETER", sParameter == null ? "" : sParameter);
                oRowElement.setAttribute("REPORT_FILTER", sReportFilter == null ? "" : sReportFilter);
                oRowElement.setAttribute("SENDING_HOURS", sSendingTimes == null ? "" : sSendingTimes);
                oRowElement.setAttribute("SENDING_FREQUENCE", sSendingFrequence == null ? "" : sSendingFrequence);
                oRowElement.setAttribute("SENDING_TYPE", sSendingType == null ? "" : sSendingType);
                oRowElement.setAttribute("SCHEDULING_TYPE", sReportType);
            }
            else {
                // A reportType of "END" in any case reads reports_list, and every other type reads
                // reports0_list. A missing reportType makes this call throw, and the outer catch
                // turns that into an empty file name.
                String sReportsList = sReportType.equalsIgnoreCase("END") ? oHttpServletRequest.getParameter("reports_list") : oHttpServletRequest.getParameter("reports0_list");
                String sCustomer = oHttpServletRequest.getParameter("customer");
                String sJob = oHttpServletRequest.getParameter("job");
                oRowElement.setAttribute("REPORT_NAME", sReportsList == null ? "" : sReportsList);
                oRowElement.setAttribute("CUSTOMER_ID", sCustomer == null ? "" : sCustomer);
                oRowElement.setAttribute("JOB_ID", sJob == null ? "" : sJob);
                // end_cut maps to cut_close. Otherwise "in" gives job_open or co_open and any
                // other type gives job_close or co_close, for example job with "out" gives
                // job_close.
                if (sReportType.equalsIgnoreCase("end_cut")) {
                    oRowElement.setAttribute("SCHEDULING_TYPE", "cut_close");
                }
                else {
                    oRowElement.setAttribute("SCHEDULING_TYPE",
                    sReportType.equalsIgnoreCase("in") ? ((sObj.equalsIgnoreCase("job")) ? "job_open" : "co_open") :
                    (sObj.equalsIgnoreCase("job") ? "job_close" : "co_close"));
                }
            }
            
            String sID = "";
            // user, timetrack and accesso take their key from "desc" and every other entity takes
            // it from "id".
            if (!sObj.equalsIgnoreCase("user") &&
            !sObj.equalsIgnoreCase("timetrack") &&
            !sObj.equalsIgnoreCase("accesso")) {
                sID = oHttpServletRequest.getParameter("id");
            }
            else {
                sID = oHttpServletRequest.getParameter("desc");
            }
            
            // The key is sent as "id=<value>", so id 42 gives "id=42" and a missing one gives
            // "id=null".
            oRowElement.setAttribute("ID", "id=" + sID);
            oRootElement.addContent(oRowElement);
            
            Document oDocument = new Document(oRootElement);
            XMLOutputter oXMLOutputter = new XMLOutputter();
            // The whole document is serialized to a string first, so a serialization failure
            // leaves no file behind.
            String sXmlOutDoc = oXMLOutputter.outputString(oDocument);
            
            Writer oOutputWriter = null;
            FileWriter oFileWriter = null;
            try {
                // FileWriter creates or overwrites the file in the input folder.
                oFileWriter = new FileWriter(oRequestFile);
                oOutputWriter = new BufferedWriter(oFileWriter);
                oOutputWriter.write(sXmlOutDoc);
                // The name is recorded only after the write call returns, so a failed write
                // returns "" and no response is awaited.
                sFileName = oRequestFile.getName();
            }
            catch (Exception ex) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("ERROR in createXMLRequest ", ex);
                }
                else {
                    ex.printStackTrace();
                }
            }
            finally {
                // The buffered writer is closed first so that its buffer is flushed into the
                // FileWriter before that is closed too.
                try {
                    if (oOutputWriter != null) {
                        oOutputWriter.close();
                    }
                    oOutputWriter = null;
                }
                catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oOutputWriter.close ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
                // Closing the FileWriter after the BufferedWriter has already closed it has no
                // further effect, and each close failure is only logged.
                try {
                    if (oFileWriter != null) {
                        oFileWriter.close();
                    }
                    oFileWriter = null;
                }
                catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oFileWriter.close ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a rejected file name from getRequestFile, ends here and
            // leaves sFileName as "".
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error: ", e);
            }
            else {
                e.printStackTrace();
            }
        }
        return sFileName;
    }
    /**
     * Builds a smaller request that changes only the active flag of one scheduled item. The root
     * keeps type "update", so activation differs from a full update only by which attributes the
     * child element carries. Writing and the return value follow the same rules as makeXMLRequest.
     */
    private String makeActivateRequest(HttpServletRequest oHttpServletRequest, String sTable, String sType, String sObj) {
        
        if (m_oLogger != null) {
            m_oLogger.LogInfo("Start creating xml request... ");
        }
        String sFileName = "";
        try {
            // Uses the same naming scheme, for example "report_activate_123.xml", so the response
            // is looked up the same way.
            File oRequestFile = getRequestFile(sObj + "_" + sType + "_" + System.currentTimeMillis() + ".xml");
            Element oRootElement = new Element("NOS2_WEB_REQUEST");
            oRootElement.setAttribute("module", "scheduler");
            oRootElement.setAttribute("type", "update");
            Element oRowElement = new Element(sTable);
            String sID = oHttpServletRequest.getParameter("id");
            // op "activate" (any case) gives "true", and "deactivate" gives "false".
            String sActive = sType.equalsIgnoreCase("activate") ? "true" : "false";
            // A missing id gives "id=null" here as well.
            oRowElement.setAttribute("ID", "id=" + sID);
            oRowElement.setAttribute("ACTIVE", sActive);
            oRootElement.addContent(oRowElement);
            
            Document oDocument = new Document(oRootElement);
            XMLOutputter oXMLOutputter = new XMLOutputter();
            String sXmlOutDoc = oXMLOutputter.outputString(oDocument);
            
            Writer oOutputWriter = null;
            FileWriter oFileWriter = null;
            try {
                oFileWriter = new FileWriter(oRequestFile);
                oOutputWriter = new BufferedWriter(oFileWriter);
                oOutputWriter.write(sXmlOutDoc);
                sFileName = oRequestFile.getName();
            }
            catch (Exception ex) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("ERROR in createXMLRequest ", ex);
                }
                else {
                    ex.printStackTrace();
                }
            }
            finally {
                try {
                    if (oOutputWriter != null) {
                        oOutputWriter.close();
                    }
                    oOutputWriter = null;
                }
                catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oOutputWriter.close ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
                try {
                    if (oFileWriter != null) {
                        oFileWriter.close();
                    }
                    oFileWriter = null;
                }
                catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oFileWriter.close ", e);
                    }
                    else {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("Error: ", e);
            }
            else {
                e.printStackTrace();
            }
        }
        return sFileName;
    }
    
    /**
     * Resolves a bare name inside the input folder and refuses any name that carries path parts.
     * File.getName keeps only the last segment, so an entita of "a/b" yields "a/b_update_1.xml"
     * but a getName of "b_update_1.xml". The mismatch throws, and the caller returns "".
     */
    private File getRequestFile(String sName) throws IOException {
        File oFile = new File(m_sServerInputFolder, sName);
        if (!sName.equals(oFile.getName())) {
            throw new IOException("Invalid request file name: " + sName);
        }
        return oFile;
    }
    
    /**
     * Waits for the response file whose name matches the request, writes it to the client as XML
     * and always tries to delete it afterwards. Returns false only when an exception reaches the
     * outer catch, and processRequest ignores the result.
     */
    private boolean makeXMLResponse(HttpServletResponse oHttpServletResponse, String sFileName) {
        boolean isResponseFound = true;
        boolean isRetval = true;
        File oResponseFile = null;
        try {
            if (sFileName != null) {
                oResponseFile = new File(m_sServerOutputFolder, sFileName);
                
                // Poll every 250 ms until the response file appears or the counter runs out
                int iCount = m_iWEB_PAGE_TIMEOUT_COUNTER;
                do {
                    isResponseFound = oResponseFile.exists();
                    if (!isResponseFound) {
                        iCount--;
                        Thread.sleep(250);
                    }
                } while (!isResponseFound && iCount != 0);
                
                if (isResponseFound) {
                    FileInputStream oFileInputStream = null;
                    byte[] oFileContentArray = null;
                    try {
                        oFileInputStream = new FileInputStream(oResponseFile.getAbsolutePath());
                        // The buffer is sized from the file length at this moment and filled by a
                        // single read call.
                        oFileContentArray = new byte[(int) oResponseFile.length()];
                        oFileInputStream.read(oFileContentArray);
                    }
                    catch (Exception e) {
                        if (m_oLogger != null) {
                            m_oLogger.LogError("Error: " + e.getMessage());
                        }
                        else {
                            e.printStackTrace();
                        }
                        // On a failed open or read, the method waits one second and tries the same
                        // steps once more. A second failure is logged and the method moves on.
                        Thread.sleep(1000);
                        try {
                            oFileInputStream = new FileInputStream(oResponseFile.getAbsolutePath());
                            oFileContentArray = new byte[(int) oResponseFile.length()];
                            oFileInputStream.read(oFileContentArray);
                        }
                        catch (Exception ee) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error: ", e);
                            }
                            else {
                                e.printStackTrace();
                            }
                        }
                    }
                    finally {
                        try {
                            if (oFileInputStream != null) {
                                oFileInputStream.close();
                            }
                            oFileInputStream = null;
                        }
                        catch (Exception e) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error during oFileInputStream.close ", e);
                            }
                            else {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    // The array is non-null whenever it was allocated, even if a read then failed.
                    // A zero-filled buffer fails to parse and falls back to the NO_RESPONSE body,
                    // while a file that never opened sends no body at all.
                    if (oFileContentArray != null) {
                        InputStream oInputStream = null;
                        SAXBuilder oBuilder = new SAXBuilder();
                        // Both external-entity features are turned off, so the parser does not
                        // resolve external entities declared in the response file.
                        oBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        oBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        Document oDocument = null;
                        try {
                            oInputStream = new ByteArrayInputStream(oFileContentArray);
                            oDocument = oBuilder.build(oInputStream);
                            
                        }
                        catch (Exception e) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error: ", e);
                            }
                            else {
                                e.printStackTrace();
                            }
                        }
                        finally {
                            try {
                                if (oInputStream != null) {
                                    oInputStream.close();
                                }
                                oInputStream = null;
                            }
                            catch (Exception e) {
                                if (m_oLogger != null) {
                                    m_oLogger.LogThrown("Error during oInputStream.close ", e);
                                }
                                else {
                                    e.printStackTrace();
                                }
                            }
                        }
                        XMLOutputter oXMLOutputter = new XMLOutputter();
                        // A parsed document is re-serialized rather than copied byte for byte. A
                        // parse failure sends the same NO_RESPONSE body as a timeout.
                        String sXmlOut = oDocument != null ? oXMLOutputter.outputString(oDocument) : "<NOS2_WEB_RESPONSE><ERROR>NO_RESPONSE</ERROR></NOS2_WEB_RESPONSE>";
                        
                        // The encoding is set before getWriter is called because the servlet API
                        // fixes the writer's encoding when the writer is obtained.
                        oHttpServletResponse.setCharacterEncoding("UTF-8");
                        oHttpServletResponse.setContentType("text/xml");
                        PrintWriter oPrintWriter = null;
                        try {
                            oPrintWriter = oHttpServletResponse.getWriter();
                            oPrintWriter.print(sXmlOut);
                            oPrintWriter.flush();
                        }
                        catch (Exception ex) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("ERROR1 in createXMLResponse ", ex);
                            }
                            else {
                                ex.printStackTrace();
                            }
                        }
                        finally {
                            try {
                                if (oPrintWriter != null) {
                                    oPrintWriter.close();
                                }
                                oPrintWriter = null;
                            }
                            catch (Exception e) {
                                if (m_oLogger != null) {
                                    m_oLogger.LogThrown("Error during oPrintWriter.close ", e);
                                }
                                else {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                else {
                    // The timeout body is the same as the parse-failure fallback, so the client
                    // sees NO_RESPONSE in both cases.
                    String sXmlOut = "<NOS2_WEB_RESPONSE><ERROR>NO_RESPONSE</ERROR></NOS2_WEB_RESPONSE>";
                    oHttpServletResponse.setContentType("text/xml");
                    PrintWriter oPrintWriter = null;
                    try {
                        oPrintWriter = oHttpServletResponse.getWriter();
                        oPrintWriter.print(sXmlOut);
                        oPrintWriter.flush();
                    }
                    catch (Exception ex) {
                        if (m_oLogger != null) {
                            m_oLogger.LogThrown("ERROR in createXMLResponse ", ex);
                        }
                        else {
                            ex.printStackTrace();
                        }
                    }
                    finally {
                        try {
                            if (oPrintWriter != null) {
                                oPrintWriter.close();
                            }
                            oPrintWriter = null;
                        }
                        catch (Exception e) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error during oPrintWriter.close ", e);
                            }
                            else {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            if (m_oLogger != null) {
                m_oLogger.LogThrown("ERROR in createXMLResponse ", e);
            }
            else {
                e.printStackTrace();
            }
            // Only exceptions outside the inner handlers get here, for example an interrupted
            // Thread.sleep.
            isRetval = false;
        }
        finally {
            try {
                if (oResponseFile != null) {
                    // The delete runs on every path once a name was given, including a timeout
                    // where the file does not exist, so each response is consumed once. A response
                    // that lands after the wait has ended is not removed here.
                    oResponseFile.delete();
                }
                oResponseFile = null;
            }
            catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error: ", e);
                }
                else {
                    e.printStackTrace();
                }
            }
        }
        return isRetval;
    }
    
    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
    * Handles the HTTP <code>GET</code> method.
    * @param oHttpServletRequest servlet request
    * @param oHttpServletResponse servlet response
    */
    protected void doGet(HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse)
    throws ServletException, IOException {
        // GET and POST share one path, so parameters may come from the query string or a form
        // body.
        processRequest(oHttpServletRequest, oHttpServletResponse);
    }
    
    /**
    * Handles the HTTP <code>POST</code> method.
    * @param oHttpServletRequest servlet request
    * @param oHttpServletResponse servlet response
    */
    protected void doPost(HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse)
    throws ServletException, IOException {
        processRequest(oHttpServletRequest, oHttpServletResponse);
    }
    
    /**
    * Returns a short description of the servlet.
    */
    public String getServletInfo() {
        return "Short description";
    }
    // </editor-fold>
}
