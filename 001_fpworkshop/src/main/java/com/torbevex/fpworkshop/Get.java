/*
 * Turns each HTTP request into an XML request file written to a configured input folder, then
 * waits for a response file with the same name in a configured output folder. That response is
 * sent back either as XML or as JSON built from it. processRequest picks the route from the op,
 * entita and query parameters. Some routes use createXMLRequest, createXMLRequest2 or
 * createLoginRequest and pass the raw XML back through createXMLResponse; the ajax routes pair
 * createAjaxRequest with a JSON writer. Settings are loaded once in init, and documents, videos
 * and labels are copied into the web application's pdf or video folders so the browser can fetch
 * them.
 */
package com.torbevex.fpworkshop;

import com.torbevex.nos2.license.FPWorkshopSentinel;
import com.torbevex.nos2.properties.TorbevexPropertiesFile;
import com.torbevex.nos2.util.JCrypt;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Servlet whose doGet and doPost both run processRequest. The instance fields are set once in init
 * and afterwards only read by request threads, except the static m_sJobDocsDir, which changes on
 * every job-folder search.
 */
public class Get extends HttpServlet  {

	// Number of 250 ms polls to wait for the response file.
	private final int m_iWEB_PAGE_TIMEOUT_COUNTER = 50;
	/**
	 * Loaded in init and read during requests for keys such as showLots, fpw_documents_path and
	 * fpw_jobs_documents_path.
	 */
	private TorbevexPropertiesFile m_oProperties;
	/**
	 * Folder that request files are written to; stays empty if init fails before reading
	 * WebInFolder.
	 */
	private String m_sServerInputFolder = "";
	/**
	 * Folder where a response is expected under the same file name as its request; stays empty if
	 * init fails before reading WebOutFolder.
	 */
	private String m_sServerOutputFolder = "";
	/**
	 * Null until init builds it, which is why most catch blocks test it and fall back to
	 * printStackTrace.
	 */
	private Logger m_oLogger = null;
	/**
	 * Web application root with backslashes turned into underscores, sent as the realPath
	 * attribute of request files built by the createXMLRequest family and createLoginRequest.
	 */
	private String m_sRealPath = "";
	/**
	 * Static, so all instances and request threads share it; Finder.find writes it and
	 * createXMLRequest2 resets and reads it only while holding the lock on Get.class.
	 */
	private static String m_sJobDocsDir = null;
	
	private ArrayList<FPWorkshopSentinel> m_oSentinelList = new ArrayList<>();

	public Get() {
		super();
	}

	/**
	 * Must complete before requests arrive: it sets the properties, the logger and both folders
	 * that every request builder and response reader depends on.
	 */
	@Override
	public void init() {
	    m_oProperties = new TorbevexPropertiesFile();
	    m_sRealPath = getServletContext().getRealPath("/");
		// Example: a real path of C:\app\web\ becomes C:_app_web_ before it goes into request
		// files.
		m_sRealPath = m_sRealPath.replace("\\", "_");
		try {
			String sConfigFile = System.getenv().get("NOS2_HOME") + File.separator + "config" + File.separator+ "config.prop";
			if (sConfigFile != null) {
				FileInputStream oFileInputStream = new FileInputStream(new File(sConfigFile));
				m_oProperties.load(oFileInputStream);
				oFileInputStream.close();
				oFileInputStream = null;
			}
			// The logger is built only after the properties load, so a failure while loading
			// leaves m_oLogger null and both folder fields empty.
			m_oLogger = new Logger("FP WORKSHOP Get ", m_oProperties.getProperty("webLogger"));
			m_sServerInputFolder = m_oProperties.getProperty("WebInFolder");
			m_sServerOutputFolder = m_oProperties.getProperty("WebOutFolder");
		} catch (Exception e) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}
	}


	/**
	 * Checks run in a fixed order: a non-empty query parameter wins, then known op values, then
	 * entita values, then op=list. Branches that set isAjaxRequest write their own response. Every
	 * other path, including no match at all, ends in createXMLResponse at the bottom.
	 */
	protected void processRequest(HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse)
			throws ServletException, IOException {
		
		boolean isAjaxRequest = false;
		String sObj = null;
		try {
			// getParameter gives null for a missing parameter and toLowerCase then throws, so the
			// catch turns a missing entita or op into an empty string. The later comparisons use
			// equalsIgnoreCase, so the lowercased values still match names such as startActivity.
			sObj = oHttpServletRequest.getParameter("entita").toLowerCase();
		} catch (Exception e) {
			sObj = "";
		}
		String sType = null;
		try {
			sType = oHttpServletRequest.getParameter("op").toLowerCase();
		} catch (Exception e) {
			sType = "";
		}
		String sQuery = null;
		try {
			// getParameter does not throw here, so sQuery can be null; the test on the next
			// condition covers both null and empty.
			sQuery = oHttpServletRequest.getParameter("query");
		} catch (Exception e) {
			sQuery = "";
		}
		String sFileName = "";

		// A named query only passes param and lang on; createXMLRequest adds a PARAM element only
		// for get_workstations_x_phase.
		if (sQuery != null && !sQuery.equalsIgnoreCase(""))
			sFileName = createXMLRequest(sQuery, oHttpServletRequest.getParameter("param"),
										oHttpServletRequest.getParameter("lang"));
		else if (sType.equalsIgnoreCase("startActivity")) {
			// This ajax branch and the others like it write the request, then block in
			// createAjaxResponse until the matching response file appears or the wait runs out.
			isAjaxRequest = true;
			sQuery = sType;
			sFileName = createAjaxRequest(oHttpServletRequest, sQuery);
			createAjaxResponse(sFileName, sType, oHttpServletResponse);
		}
		else if (sType.equalsIgnoreCase("stopActivity")) {
			isAjaxRequest = true;
			sQuery = sType;
			sFileName = createAjaxRequest(oHttpServletRequest, sQuery);
			createAjaxResponse(sFileName, sType, oHttpServletResponse);
		}
		else if (sType.equalsIgnoreCase("closePrevItem")) {
			isAjaxRequest = true;
			sQuery = sType;
			sFileName = createAjaxRequest(oHttpServletRequest, sQuery);
			createAjaxResponse(sFileName, sType, oHttpServletResponse);
		}
		else if (sType.equalsIgnoreCase("findByBarcode")) {
			isAjaxRequest = true;
			sQuery = sType;
			sFileName = createAjaxRequest(oHttpServletRequest, sQuery);
			createAjaxResponse(sFileName, sType, oHttpServletResponse);
		}
		else if (sType.equalsIgnoreCase("printLabelFPW")) {
			// Writes the request under the query name printLabel but does not wait for a result;
			// the client is forwarded straight to a static confirmation page.
			isAjaxRequest = true;
			sQuery = "printLabel";
			sFileName = createAjaxRequest(oHttpServletRequest, sQuery);
			createLabelResponse(oHttpServletRequest, oHttpServletResponse);
		}
		else if (sType.equalsIgnoreCase("setSerialNumber")) {
			isAjaxRequest = true;
			sQuery = sType;
			sFileName = createAjaxRequest(oHttpServletRequest, sQuery);
			createAjaxResponse(sFileName, sType, oHttpServletResponse);
		}
		else if (sType.equalsIgnoreCase("checkPhaseLock")) {
			isAjaxRequest = true;
			sQuery = sType;
			sFileName = createAjaxRequest(oHttpServletRequest, sQuery);
			createAjaxResponse(sFileName, sType, oHttpServletResponse);
		}
		else if (sType.equalsIgnoreCase("keepSessionAlive")) {
			// createAjaxRequest returns before writing anything for this name, so nothing goes to
			// the input folder and the reply is the fixed JSON from createSessionResponse.
			isAjaxRequest = true;
			sQuery = sType;
			sFileName = createAjaxRequest(oHttpServletRequest, sQuery);
			createSessionResponse(oHttpServletResponse);
		}
		else if (sType.equalsIgnoreCase("printLabel")) {
			// Unlike printLabelFPW, this waits for the generated PDF. Example: id 42 makes the
			// expected file 42_1.pdf, and getName drops any directory part the id may carry.
			isAjaxRequest = true;
			sQuery = sType;
			
			createAjaxRequest(oHttpServletRequest, sQuery);
			
			sFileName = new File(oHttpServletRequest.getParameter("id") + "_1.pdf").getName();
			
			createPrintLabelResponse(sFileName, sType, oHttpServletResponse);
		}
		else if (sType.equalsIgnoreCase("addNonConformity")) {
			isAjaxRequest = true;
			// The op name and the query name differ: createAjaxRequest chooses fields by
			// add_non_conformity, while createAjaxResponse picks createEventResponse by the op
			// value addNonConformity.
			sQuery = "add_non_conformity"; 
			sFileName = createAjaxRequest(oHttpServletRequest, sQuery);
			createAjaxResponse(sFileName, sType, oHttpServletResponse);
		}
		else if (sType.equalsIgnoreCase("login")) 
			sFileName = createLoginRequest(oHttpServletRequest);
		else if (sType.equalsIgnoreCase("activity_info"))
			sFileName = createXMLRequest2(oHttpServletRequest, sType, sType, sObj);
		else if (sType.equalsIgnoreCase("user_info"))
			sFileName = createXMLRequest2(oHttpServletRequest, sType, sType, sObj);
		else if (sType.equalsIgnoreCase("getUserId")) {
			isAjaxRequest = true;
			sQuery = sType;
			sFileName = createAjaxRequest(oHttpServletRequest, sQuery);
			createAjaxResponse(sFileName, sType, oHttpServletResponse);
		}
		else if (sType.equalsIgnoreCase("getDocument")) {
			// The document is copied into the web application's pdf folder and a JSON OK is
			// written only when that copy returns true; otherwise no body is written.
			isAjaxRequest = true;
			sQuery = sType;
			String sFile = oHttpServletRequest.getParameter("fileName");
			String sjobId = oHttpServletRequest.getParameter("job_id");
			
			if(getPdfDocument(sFile, sjobId)){
				createPdfResponse(oHttpServletResponse);
			}
		}
		else if (sType.equalsIgnoreCase("getJobDocsPath")) {
			isAjaxRequest = true;
			sQuery = sType;
			sFileName = createAjaxRequest(oHttpServletRequest, sQuery);
			
			createAjaxResponse(sFileName, sType, oHttpServletResponse);
		}
		else if (sType.equalsIgnoreCase("getVideo")) {
			// Same flow as getDocument, but the file goes to the video folder and the reply is
			// videoResponse.
			isAjaxRequest = true;
			sQuery = sType;
			String sFile = oHttpServletRequest.getParameter("fileName");
			if(getVideo(sFile)){
				createVideoResponse(oHttpServletResponse);
			}
		}
		else if (sType.equalsIgnoreCase("logout")){
			// The User attribute is removed before the whole session is invalidated, then the
			// client is redirected to the application root.
			oHttpServletRequest.getSession().removeAttribute("User");
			oHttpServletRequest.getSession().invalidate();
			oHttpServletResponse.sendRedirect(oHttpServletRequest.getContextPath());
		}
		
		else if (sObj.equalsIgnoreCase("documents")){
			String sPreset = oHttpServletRequest.getParameter("preset");
			if (sPreset.equalsIgnoreCase("jobs"))
				if (m_oProperties.getProperty("showLots").equalsIgnoreCase("true"))
					sQuery = "fpworkshop_job_search_default_all";
				else
					sQuery = "fpworkshop_job_search_default";
			else
				sQuery = "fpworkshop_documents";
			
			sFileName = createXMLRequest2(oHttpServletRequest,sQuery, sType, sObj);
		}
		else if (sObj.equalsIgnoreCase("items")){
			sQuery = "select_fpw_items";
			sFileName = createXMLRequest2(oHttpServletRequest,sQuery, sType, sObj);
		}
		else if (sObj.equalsIgnoreCase("check")){
			sQuery = "select_phase_ckecks";
			sFileName = createXMLRequest2(oHttpServletRequest,sQuery, sType, sObj);
		}
		else if (sObj.equalsIgnoreCase("checklist")){
			sQuery = "select_phase_ckecklist";
			sFileName = createXMLRequest2(oHttpServletRequest,sQuery, sType, sObj);
		}
		else if (sType.equalsIgnoreCase("list") && !sObj.equals("attivita"))
			sFileName = createXMLRequest(sObj + "_" + sType, "", oHttpServletRequest.getParameter("lang"));
				
		// Non-ajax paths end here. An empty file name means no branch matched or writing the
		// request failed, and createXMLResponse(null) then returns an empty response root element.
		if (!isAjaxRequest) {
			if (!sFileName.equalsIgnoreCase(""))
				createXMLResponse(oHttpServletResponse, sFileName);
			else
				createXMLResponse(oHttpServletResponse, null);
		}
	}

	
	/**
	 * Two modes. With a job id, fileName is looked up inside a folder named after the job under
	 * fpw_documents_path. Without one, fileName is a full path using | as the separator. Either
	 * way the resolved file must sit under the documents root. It returns false when that check
	 * fails or the copy throws. A null fileName copies nothing and still returns true.
	 */
	private boolean getPdfDocument(String sFileName, String sJobId){
		boolean isRetval = true;
		File oPdfFile = null;
		File oTmpFile = null;
		String sServerDocfolders = m_oProperties.getProperty("fpw_documents_path");

		try {
			
			if(sFileName != null){
				if(sJobId != null && !sJobId.equals("")){
					File oPdfDir = new File(sServerDocfolders, sJobId);
					oPdfFile = new File(oPdfDir, sFileName);
					// getCanonicalPath resolves .. segments and links before the comparison. The
					// added separator keeps a sibling folder such as /docs2 from passing as if it
					// were inside a root of /docs.
					if (!oPdfFile.getCanonicalPath().startsWith(new File(sServerDocfolders).getCanonicalPath() + File.separator))
						return false;
				}
				else{
					// Example: a|b|c.pdf becomes a/b/c.pdf on Unix or a\b\c.pdf on Windows before
					// it is checked against the root.
					sFileName = sFileName.replace("|", File.separator);
					oPdfFile = new File(sFileName);
					if (!oPdfFile.getCanonicalPath().startsWith(new File(sServerDocfolders).getCanonicalPath() + File.separator))
						return false;
				}
				
				File uploadDir = new File(getServletContext().getRealPath("/pdf"));
				if(sJobId != null && !sJobId.equals("")){
					// Example: job 123 and file a.pdf give 123_a.pdf in the pdf folder, so equally
					// named files from different jobs do not overwrite each other there.
					oTmpFile = new File(uploadDir, sJobId + "_" + sFileName);  
				}
				else{
					oTmpFile = new File(uploadDir, oPdfFile.getName());
				}
				
				// createNewFile only returns false when the file already exists, and copyFile
				// opens the target with FileOutputStream, which truncates it, so a repeated
				// request overwrites the earlier copy.
				oTmpFile.createNewFile();
				copyFile(oPdfFile, oTmpFile);
			}
			
		}
		
		catch (Exception e) {
			e.printStackTrace();
			isRetval = false;
		}

		return isRetval;
	}
	
	
	/**
	 * Accepts only the pipe-separated full-path form, checks it against the same documents root as
	 * getPdfDocument, and copies it into the web application's video folder under its plain name.
	 * It returns false when the check fails or the copy throws.
	 */
	private boolean getVideo(String sFileName){
		boolean isRetval = true;
		File oVideoFile = null;
		File oTmpFile = null;
		String sServerDocfolders = m_oProperties.getProperty("fpw_documents_path");

		try {
			if(sFileName != null){
				sFileName = sFileName.replace("|", File.separator);
				oVideoFile = new File(sFileName);
				if (!oVideoFile.getCanonicalPath().startsWith(new File(sServerDocfolders).getCanonicalPath() + File.separator))
					return false;
				File uploadDir = new File(getServletContext().getRealPath("/video"));
				oTmpFile = new File(uploadDir, oVideoFile.getName());  
				oTmpFile.createNewFile();
				copyFile(oVideoFile, oTmpFile);
			}
			
		}
		
		catch (Exception e) {
			e.printStackTrace();
			isRetval = false;
		}

		return isRetval;
	}
	
	
	/**
	 * Copies the whole source in one transferFrom call starting at offset 0. FileOutputStream
	 * truncates an existing target first, and the finally block closes both channels whether or
	 * not the copy throws.
	 */
	private static void copyFile(File source, File dest) throws IOException {
	    FileChannel inputChannel = null;
	    FileChannel outputChannel = null;
	    try {
	        inputChannel = new FileInputStream(source).getChannel();
	        outputChannel = new FileOutputStream(dest).getChannel();
	        outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
	    } finally {
	        if (inputChannel != null) {
	            inputChannel.close();
	        }
	        if (outputChannel != null) {
	            outputChannel.close();
	        }
	    }
	}

	/**
	 * Writes a login_<millis>.xml request asking for the fpworkshop_login query. The user id
	 * always goes in PARAM, and the job id goes in PARAM_2 only when that parameter is present. It
	 * returns the file name so the caller can wait for the response with the same name, or an
	 * empty string if anything fails.
	 */
	private String createLoginRequest(HttpServletRequest oHttpServletRequest){
		String sFileName = "";
		try {
			System.out.println("Logging in...");
			// Only the file name, not the path, is returned; createXMLResponse looks for that same
			// name in the output folder.
			File oRequestFile = new File(m_sServerInputFolder, "login_" + System.currentTimeMillis() + ".xml");
			Element oRootElement = new Element("NOS2_WEB_REQUEST");
			oRootElement.setAttribute("module", "core");
			oRootElement.setAttribute("type", "get");
			oRootElement.setAttribute("realPath", m_sRealPath);
			
			String sQuery = "fpworkshop_login";
			Element oRowElement = new Element("QUERY");
			oRowElement.setAttribute("name", sQuery);
			String userId = oHttpServletRequest.getParameter("user_id");
			String sJobId = oHttpServletRequest.getParameter("job_id");
			
			Element oParamElement = new Element("PARAM");
			oParamElement.setText(userId);
			oRowElement.addContent(oParamElement);
			
			if(sJobId != null){
				oParamElement = new Element("PARAM_2");
				oParamElement.setText(sJobId);
				oRowElement.addContent(oParamElement);
			}

			oRootElement.addContent(oRowElement);

			Document oDocument = new Document(oRootElement);

			XMLOutputter oXMLOutputter = new XMLOutputter();
			String sXmlOutDoc = oXMLOutputter.outputString(oDocument);
			Writer oOutputWriter = null;
			FileWriter oFileWriter = null;
			try {
				// The BufferedWriter is closed first in the finally block; that close flushes the
				// XML into the FileWriter. Closing the FileWriter first would drop whatever was
				// still buffered.
				oFileWriter = new FileWriter(oRequestFile);
				oOutputWriter = new BufferedWriter(oFileWriter);
				oOutputWriter.write(sXmlOutDoc);
				sFileName = oRequestFile.getName();
			} catch (Exception ex) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("ERROR in createXMLRequest ", ex);
				else
					ex.printStackTrace();
			} finally {
				try {
					if (oOutputWriter != null)
						oOutputWriter.close();
					oOutputWriter = null;
				} catch (Exception e) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oOutputWriter.close ",e);
					else
						e.printStackTrace();
				}
				try {
					if (oFileWriter != null)
						oFileWriter.close();
					oFileWriter = null;
				} catch (Exception e) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oFileWriter.close ",e);
					else
						e.printStackTrace();
				}
			}
		} catch (Exception e) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}

		return sFileName;
	}
	
	/**
	 * Builds a request naming a query, with root attributes for module, type, realPath and, when
	 * given, lang. Only get_workstations_x_phase also carries the param value as a PARAM element.
	 */
	private String createXMLRequest(String sQueryName, String param, String sLang) {
		String sFileName = "";
		try {
			// getName keeps only the last path segment of the query name for the file name.
			// Example: reports/list gives list_<millis>.xml, while the QUERY name attribute keeps
			// the full text.
			File oRequestFile = new File(m_sServerInputFolder, new File(sQueryName).getName() + "_" + System.currentTimeMillis() + ".xml");
			Element oRootElement = new Element("NOS2_WEB_REQUEST");
			oRootElement.setAttribute("module", "core");
			oRootElement.setAttribute("type", "get");
			oRootElement.setAttribute("realPath", m_sRealPath);
			if (sLang != null)
				oRootElement.setAttribute("lang", sLang);

			Element oRowElement = new Element("QUERY");
			oRowElement.setAttribute("name", sQueryName);
			if (sQueryName.equalsIgnoreCase("get_workstations_x_phase")) {
				Element oParamElement = new Element("PARAM");
				oParamElement.setText(param);
				oRowElement.addContent(oParamElement);
			}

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
			} catch (Exception ex) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("ERROR in createXMLRequest ", ex);
				else
					ex.printStackTrace();
			} finally {
				try {
					if (oOutputWriter != null)
						oOutputWriter.close();
					oOutputWriter = null;
				} catch (Exception e) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oOutputWriter.close ",e);
					else
						e.printStackTrace();
				}
				try {
					if (oFileWriter != null)
						oFileWriter.close();
					oFileWriter = null;
				} catch (Exception e) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oFileWriter.close ",e);
					else
						e.printStackTrace();
				}
			}
		} catch (Exception e) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}

		return sFileName;
	}

	/**
	 * The caller chooses the query name, and the branches below add the fields that query needs.
	 * op=insert takes priority over every query-specific branch and sends one empty PARAM. Queries
	 * with no branch of their own get one PARAM per ;-separated part of param.
	 */
	private String createXMLRequest2(HttpServletRequest oHttpServletRequest, String sQueryName, String sType,
									 String sObj) {
		String sFileName = "";
		
		try {
			// The file name is entita, then _op when op is non-empty, then a millisecond stamp.
			// Example: items with op list gives items_list_<millis>.xml; with no op it gives
			// items_<millis>.xml.
			File oRequestFile = new File(m_sServerInputFolder, new File(sObj).getName() + ((sType.equalsIgnoreCase("")) ? "" : "_" + sType) + "_" + System.currentTimeMillis() + ".xml");
				Element oRootElement = new Element("NOS2_WEB_REQUEST");
			oRootElement.setAttribute("module", "core");
			oRootElement.setAttribute("type", "get");
			oRootElement.setAttribute("realPath", m_sRealPath);
			if (oHttpServletRequest.getParameter("lang") != null)
				oRootElement.setAttribute("lang", oHttpServletRequest.getParameter("lang"));
			Element oRowElement = new Element("QUERY");
			oRowElement.setAttribute("name", sQueryName);
			String sParam = oHttpServletRequest.getParameter("param");
			
			if (sType.equals("insert")) {
				Element oParamElement = new Element("PARAM");
				oParamElement.setText("");
				oRowElement.addContent(oParamElement);
			}
			
			
			else if (sQueryName.equalsIgnoreCase("select_fpw_items")) {
				// job_id and phase_id are always copied, while item_id, workstation_id,
				// activity_id and not_close are added only when the request carries them.
				oRowElement.setAttribute("job_id", oHttpServletRequest.getParameter("job_id"));
				if (oHttpServletRequest.getParameter("item_id") != null)
					oRowElement.setAttribute("item_id", oHttpServletRequest.getParameter("item_id"));
				oRowElement.setAttribute("phase_id", oHttpServletRequest.getParameter("phase_id"));
				if (oHttpServletRequest.getParameter("workstation_id") != null)
					oRowElement.setAttribute("workstation_id", oHttpServletRequest.getParameter("workstation_id"));
				if (oHttpServletRequest.getParameter("activity_id") != null)
					oRowElement.setAttribute("activity_id", oHttpServletRequest.getParameter("activity_id"));
				if (oHttpServletRequest.getParameter("not_close") != null)
					oRowElement.setAttribute("not_close", oHttpServletRequest.getParameter("not_close"));
			} 
			
			else if (sQueryName.equalsIgnoreCase("select_phase_ckecks")) {
				oRowElement.setAttribute("job_id", oHttpServletRequest.getParameter("job_id"));
				if (oHttpServletRequest.getParameter("activity_id") != null)
					oRowElement.setAttribute("activity_id", oHttpServletRequest.getParameter("activity_id"));
				if (oHttpServletRequest.getParameter("phase_id") != null)
					oRowElement.setAttribute("phase_id", oHttpServletRequest.getParameter("phase_id"));
				if (oHttpServletRequest.getParameter("job_type") != null)
					oRowElement.setAttribute("job_type", oHttpServletRequest.getParameter("job_type"));
			} 
			
			else if (sQueryName.equalsIgnoreCase("select_phase_ckecklist")) {
				oRowElement.setAttribute("phase_id", oHttpServletRequest.getParameter("phase_id"));
				if (oHttpServletRequest.getParameter("workstation_id") != null)
					oRowElement.setAttribute("workstation_id", oHttpServletRequest.getParameter("workstation_id"));
				if (oHttpServletRequest.getParameter("workstation_description") != null)
					oRowElement.setAttribute("workstation_description", oHttpServletRequest.getParameter("workstation_description"));
				if (oHttpServletRequest.getParameter("startTime") != null)
					oRowElement.setAttribute("startTime", oHttpServletRequest.getParameter("startTime"));
			} 
			else if (sQueryName.equalsIgnoreCase("activity_info") || sQueryName.equalsIgnoreCase("user_info")){
				oRowElement.setAttribute("user_id", oHttpServletRequest.getParameter("user_id"));
			}
			
			else if (sQueryName.equalsIgnoreCase("fpworkshop_documents")) {
				// The documents folder is chosen in order. First comes an explicit documents_path
				// parameter. Next, when job_attachements=1, a search under
				// fpw_jobs_documents_path, or fpw_documents_path/<job>/attachements when that key
				// is unset. Last comes fpw_documents_path/documents.
				String sDocumentPath = oHttpServletRequest.getParameter("documents_path");
				String jobAttach = oHttpServletRequest.getParameter("job_attachements");
				String sDocsJobPath = oHttpServletRequest.getParameter("docs_path");
				if(sDocumentPath != null && sDocumentPath.contains("|")){
					// The first argument is a regex matching a literal |, and the replacement text
					// yields one backslash. Example: D:|docs|x becomes D:\docs\x whatever the
					// server's own separator is.
					sDocumentPath = sDocumentPath.replaceAll("\\|", "\\\\");
				}
				
				if((jobAttach != null && jobAttach.equals("1")) && (sDocumentPath == null || sDocumentPath.equals(""))){
					
					m_oLogger.LogInfo(oHttpServletRequest.getParameter("job_id"));
					if(m_oProperties.getProperty("fpw_jobs_documents_path") != null && 
					   !m_oProperties.getProperty("fpw_jobs_documents_path").equals("")){
						String pattern = oHttpServletRequest.getParameter("job_id");
						
						// The first two characters of the job id give the year folder.
						String jobYear = "20" + pattern.substring(0, 2);
						File docsDir = new File(m_oProperties.getProperty("fpw_jobs_documents_path") + File.separator + "SCHEDE " + jobYear );
						// The lock covers resetting, walking and reading m_sJobDocsDir. The field
						// is static and Finder writes it directly, so two overlapping searches
						// would otherwise see each other's result.
						synchronized (Get.class) {
						m_sJobDocsDir = null;
						
						m_oLogger.LogInfo("DIR DI RICERCA :: " + docsDir.getAbsolutePath());
						
						// The walk stops at the first directory whose name contains the job id. If
						// none is found, m_sJobDocsDir stays null and no documents_path attribute
						// is sent.
						Finder finder = new Finder(pattern);
						Files.walkFileTree(docsDir.toPath(), finder);
						finder.done();
						
						sDocumentPath = m_sJobDocsDir;
						}
					}
					else
						sDocumentPath = m_oProperties.getProperty("fpw_documents_path") + File.separator + 
										oHttpServletRequest.getParameter("job_id") + File.separator + 
										"attachements";
							
				}
				
				else{
					if(sDocumentPath == null || sDocumentPath.equals(""))
						sDocumentPath = m_oProperties.getProperty("fpw_documents_path") + File.separator + "documents";
				}
				
				if(sDocumentPath != null){
					if(sDocumentPath.contains("|")){
						sDocumentPath = sDocumentPath.replaceAll("\\|", "\\\\");
					}
					// The path is sent as a documents_path attribute on QUERY, after any remaining
					// | separators have been turned into backslashes.
					oRowElement.setAttribute("documents_path", sDocumentPath);
				}
								
				if (oHttpServletRequest.getParameter("activity_id") != null) {
					oRowElement.setAttribute("activity_id", oHttpServletRequest.getParameter("activity_id"));
				}
				
				if(oHttpServletRequest.getParameter("job_id") != null){
					oRowElement.setAttribute("job_id", oHttpServletRequest.getParameter("job_id"));
				}
				
				
			} 
			
			else if (sQueryName.equalsIgnoreCase("fpworkshop_job_search_default") || 
				sQueryName.equalsIgnoreCase("fpworkshop_job_search_default_all")) {

				// Missing paging and filter parameters get defaults: limit 10, offset 0, and empty
				// search_string, status_filter and startTime. The searchField parameter is sent as
				// search_string.
				if(oHttpServletRequest.getParameter("job_id")	!= null)
					oRowElement.setAttribute("job_id", oHttpServletRequest.getParameter("job_id"));
				if(oHttpServletRequest.getParameter("activity_id") != null)
					oRowElement.setAttribute("activity_id", oHttpServletRequest.getParameter("activity_id"));
				if(oHttpServletRequest.getParameter("phase_id") != null)
					oRowElement.setAttribute("phase_id", oHttpServletRequest.getParameter("phase_id"));
				if (oHttpServletRequest.getParameter("limit") != null) 
					oRowElement.setAttribute("limit", oHttpServletRequest.getParameter("limit"));
				else
					oRowElement.setAttribute("limit", "10");
				if (oHttpServletRequest.getParameter("offset") != null) 
					oRowElement.setAttribute("offset", oHttpServletRequest.getParameter("offset"));
				else
					oRowElement.setAttribute("offset", "0");
				if (oHttpServletRequest.getParameter("searchField") != null) 
					oRowElement.setAttribute("search_string", oHttpServletRequest.getParameter("searchField"));
				else
					oRowElement.setAttribute("search_string", "");
				if(oHttpServletRequest.getParameter("statusFilter") != null)
					oRowElement.setAttribute("status_filter", oHttpServletRequest.getParameter("statusFilter"));
				else
					oRowElement.setAttribute("status_filter", "");
				if(oHttpServletRequest.getParameter("startTime") != null)
					oRowElement.setAttribute("startTime", oHttpServletRequest.getParameter("startTime"));
				else
					oRowElement.setAttribute("startTime", "");
				
			} 
			else if (sParam != null) {
				// StringTokenizer skips empty tokens. Example: param a;;b gives two PARAM
				// elements, a and b, not three.
				StringTokenizer oStringTokenizer = new StringTokenizer(sParam, ";");
				while (oStringTokenizer.hasMoreTokens()) {
					String sParamVal = oStringTokenizer.nextToken();

					Element oParamElement = new Element("PARAM");
					oParamElement.setText(sParamVal);
					oRowElement.addContent(oParamElement);
				}
			}
			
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
			} catch (Exception ex) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("ERROR in createXMLRequest ", ex);
				else
					ex.printStackTrace();
			} finally {
				try {
					if (oOutputWriter != null)
						oOutputWriter.close();
					oOutputWriter = null;
				} catch (Exception e) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oOutputWriter.close ",e);
					else
						e.printStackTrace();
				}
				try {
					if (oFileWriter != null)
						oFileWriter.close();
					oFileWriter = null;
				} catch (Exception e) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oFileWriter.close ",e);
					else
						e.printStackTrace();
				}
			}
		} catch (Exception e) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}
		return sFileName;
	}

	/**
	 * Reply path for the non-ajax routes. It waits for the response file, reads it whole, parses
	 * it and writes it back re-serialized as UTF-8 text/xml. If the wait runs out, it writes an
	 * ERROR element of NO_RESPONSE; a null name gets an empty root element. The finally block
	 * deletes the response file on every path.
	 */
	private boolean createXMLResponse(HttpServletResponse oHttpServletResponse, String sFileName) {
		boolean isRetval = true;
		InputStream oInputStream = null;
		FileInputStream oFileInputStream = null;
		File oResponseFile = null;
		boolean isResponseFound = true;

		try {
			if (sFileName != null) {
				oResponseFile = new File(m_sServerOutputFolder, sFileName);
				byte[] oFileContentArray = null;
				int iCount = m_iWEB_PAGE_TIMEOUT_COUNTER;
				
				
				// Each pass checks for the file, decrements, sleeps 250 ms, and gives up when the
				// counter reaches zero. Starting from 50, that is at most 50 sleeps, about 12.5
				// seconds.
				while (!oResponseFile.exists()) {
					iCount--;
					Thread.sleep(250); 
					if (iCount == 0) {
						isResponseFound = false;
						break;
					}
				}
								
				if (isResponseFound) {
					try {
						oFileInputStream = new FileInputStream(oResponseFile.getAbsolutePath());
						// The buffer is sized from the file length and filled by a single read
						// call.
						oFileContentArray = new byte[(int) oResponseFile.length()];
						oFileInputStream.read(oFileContentArray);
					} catch (Exception e) {
						if (m_oLogger != null)
							m_oLogger.LogError("Error: " + e.getMessage());
						else
							e.printStackTrace();
						// After a failed read, it waits one second and reads the whole file once
						// more before giving up.
						Thread.sleep(1000);
						try {
							oFileInputStream = new FileInputStream(oResponseFile.getAbsolutePath());
							oFileContentArray = new byte[(int) oResponseFile.length()];
							oFileInputStream.read(oFileContentArray);
						} catch (Exception ee) {
							if (m_oLogger != null)
								m_oLogger.LogThrown("Error: ", e);
							else
								e.printStackTrace();
						}
					} finally {
						try {
							if (oFileInputStream != null)
								oFileInputStream.close();
							oFileInputStream = null;
						} catch (Exception e) {
							if (m_oLogger != null)
								m_oLogger.LogThrown("Error during oFileInputStream.close ",e);
							else
								e.printStackTrace();
						}
					}
					if (oFileContentArray != null) {
						// The bytes are parsed into a JDOM document and written out again through
						// XMLOutputter, so the client receives the document re-serialized rather
						// than the raw file bytes.
						SAXBuilder oBuilder = new SAXBuilder();
						Document oDocument = null;
						try {
							oInputStream = new ByteArrayInputStream(oFileContentArray);
							oDocument = oBuilder.build(oInputStream);
						} catch (Exception e) {
							if (m_oLogger != null)
								m_oLogger.LogThrown("Error: ", e);
							else
								e.printStackTrace();
						} finally {
							try {
								if (oInputStream != null)
									oInputStream.close();
								oInputStream = null;
							} catch (Exception e) {
								if (m_oLogger != null)
									m_oLogger.LogThrown("Error during oInputStream.close ",e);
								else
									e.printStackTrace();
							}
						}
						XMLOutputter oXMLOutputter = new XMLOutputter();
						String sXmlOut = oXMLOutputter.outputString(oDocument);

						// The encoding is set before getWriter is called; the servlet API ignores
						// a character encoding set after the writer has been obtained.
						oHttpServletResponse.setCharacterEncoding("UTF-8");
						oHttpServletResponse.setContentType("text/xml");
						PrintWriter oPrintWriter = null;
						try {
							oPrintWriter = oHttpServletResponse.getWriter();
							oPrintWriter.print(sXmlOut);
							oPrintWriter.flush();
						} catch (Exception ex) {
							if (m_oLogger != null)
								m_oLogger.LogThrown("ERROR1 in createXMLResponse ", ex);
							else
								ex.printStackTrace();
						} finally {
							try {
								if (oPrintWriter != null)
									oPrintWriter.close();
								oPrintWriter = null;
							} catch (Exception e) {
								if (m_oLogger != null)
									m_oLogger.LogThrown("Error during oPrintWriter.close ",e);
								else
									e.printStackTrace();
							}
						}
					}
				} else {
					// TIME OUT NELLA GENERAZIONE DEL FILE DI RISPOSTA
					// DA PARTE DEL SERVER NOS2 Web Server

					String sXmlOut = "<NOS2_WEB_RESPONSE><ERROR>NO_RESPONSE</ERROR></NOS2_WEB_RESPONSE>";
					oHttpServletResponse.setContentType("text/xml");
					PrintWriter oPrintWriter = null;
					try {
						oPrintWriter = oHttpServletResponse.getWriter();
						oPrintWriter.print(sXmlOut);
						oPrintWriter.flush();
					} catch (Exception ex) {
						if (m_oLogger != null)
							m_oLogger.LogThrown("ERROR1 in createXMLResponse ", ex);
						else
							ex.printStackTrace();
					} finally {
						try {
							if (oPrintWriter != null)
								oPrintWriter.close();
							oPrintWriter = null;
						} catch (Exception e) {
							if (m_oLogger != null)
								m_oLogger.LogThrown("Error during oPrintWriter.close ",e);
							else
								e.printStackTrace();
						}
					}
				}
			} else {
				// Qualcosa di sbagliato nella generazione del file di richiesta
				// da parte del client FP WORKSHOP
				String sXmlOut = "<NOS2_WEB_RESPONSE></NOS2_WEB_RESPONSE>";
				// Unlike the success path, the two fixed replies set no character encoding, only
				// the text/xml content type.
				oHttpServletResponse.setContentType("text/xml");
				PrintWriter oPrintWriter = null;

				try {
					oPrintWriter = oHttpServletResponse.getWriter();
					oPrintWriter.print(sXmlOut);
					oPrintWriter.flush();
				} catch (Exception ex) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("ERROR1 in createXMLResponse ", ex);
					else
						ex.printStackTrace();
				} finally {
					try {
						if (oPrintWriter != null)
							oPrintWriter.close();
						oPrintWriter = null;
					} catch (Exception e) {
						if (m_oLogger != null)
							m_oLogger.LogThrown("Error during oPrintWriter.close ",e);
						else
							e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("ERROR in createXMLResponse ", e);
			else
				e.printStackTrace();
			isRetval = false;
		} finally {
			try {
				// Deleting runs even after a timeout; File.delete on a missing file just returns
				// false.
				if (oResponseFile != null)
					oResponseFile.delete();
				oResponseFile = null;
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error: ", e);
				else
					e.printStackTrace();
			}
			
		}
		
		return isRetval;
	}

	/**
	 * Builds the request for the ajax routes. The file is named <query>_<millis>.xml, and the root
	 * element carries module, type and a lang attribute, empty when absent, but no realPath. Each
	 * query copies its own parameters, mostly as QUERY attributes. Two names change the return:
	 * keepSessionAlive returns an empty string before writing a file, and printLabel returns the
	 * expected PDF name instead of the request name.
	 */
	private String createAjaxRequest(HttpServletRequest oHttpServletRequest, String sQueryName) {
		String sFileName = "";

		try {
			File oRequestFile = new File(m_sServerInputFolder, sQueryName + "_" + System.currentTimeMillis() + ".xml");
			

			Element oRootElement = new Element("NOS2_WEB_REQUEST");
			oRootElement.setAttribute("module", "core");
			oRootElement.setAttribute("type", "get");
			oRootElement.setAttribute("lang", (oHttpServletRequest.getParameter("lang") != null) ? oHttpServletRequest
					.getParameter("lang") : "");
			Element oQueryElement = new Element("QUERY");
			oQueryElement.setAttribute("name", sQueryName);

			if (sQueryName.equalsIgnoreCase("startActivity")) {
				oQueryElement.setAttribute("job_id", oHttpServletRequest.getParameter("job_id"));
				
				// item_id and barcode are added only when present and non-empty, while user_id,
				// phase_id and phase_description are copied as given.
				if(oHttpServletRequest.getParameter("item_id")!=null && !oHttpServletRequest.getParameter("item_id").equals("")){
					oQueryElement.setAttribute("item_id", oHttpServletRequest.getParameter("item_id"));
				}
				
				if(oHttpServletRequest.getParameter("barcode") !=null && !oHttpServletRequest.getParameter("barcode").equals("")){
					oQueryElement.setAttribute("barcode", oHttpServletRequest.getParameter("barcode"));
				}
								
				oQueryElement.setAttribute("user_id", oHttpServletRequest.getParameter("user_id"));
				oQueryElement.setAttribute("phase_id", oHttpServletRequest.getParameter("phase_id"));
				oQueryElement.setAttribute("phase_description", oHttpServletRequest.getParameter("phase_description"));
				
				String sWorkstationId = oHttpServletRequest.getParameter("workstation_id");
				if(sWorkstationId != null && !sWorkstationId.equals("")){
					oQueryElement.setAttribute("workstation_id", sWorkstationId);
				}
				
				String sWorkstationDescription = oHttpServletRequest.getParameter("workstation_description");
				if(sWorkstationDescription != null && !sWorkstationDescription.equals("")){
					oQueryElement.setAttribute("workstation_description", sWorkstationDescription);
				}
				
				String startTime = oHttpServletRequest.getParameter("startTime");
				if(startTime != null){
					oQueryElement.setAttribute("startTime", startTime);
				}
			} 
			else if (sQueryName.equalsIgnoreCase("printLabel")) {	
				// printLabel is the one ajax query sent as child elements, PARAM, PRINTER and OBJ,
				// rather than as attributes.
				Element sParamElement = new Element("PARAM");
				sParamElement.setText(oHttpServletRequest.getParameter("id"));
				oQueryElement.addContent(sParamElement);
				
				sParamElement = new Element("PRINTER");
				sParamElement.setText(oHttpServletRequest.getParameter("printer"));
				oQueryElement.addContent(sParamElement);
				
				sParamElement = new Element("OBJ");
				sParamElement.setText(oHttpServletRequest.getParameter("obj"));
				oQueryElement.addContent(sParamElement);
			}
			else if(sQueryName.equalsIgnoreCase("setSerialNumber")){
				oQueryElement.setAttribute("serial_number", oHttpServletRequest.getParameter("serial_number"));
				oQueryElement.setAttribute("item_id", oHttpServletRequest.getParameter("item_id"));
			}
			else if (sQueryName.equalsIgnoreCase("closePrevItem")) {
				oQueryElement.setAttribute("itemBarcode", oHttpServletRequest.getParameter("itemBarcode"));
			}
			else if (sQueryName.equalsIgnoreCase("getJobDocsPath")) {
				oQueryElement.setAttribute("job_id", oHttpServletRequest.getParameter("job_id"));
			}
			else if (sQueryName.equalsIgnoreCase("checkPhaseLock")) {
				oQueryElement.setAttribute("job_id", oHttpServletRequest.getParameter("job_id"));
				oQueryElement.setAttribute("phase_id", oHttpServletRequest.getParameter("phase_id"));
				
			}
			else if (sQueryName.equalsIgnoreCase("stopActivity")) {
				oQueryElement.setAttribute("mode", oHttpServletRequest.getParameter("mode"));
				oQueryElement.setAttribute("activity_id", oHttpServletRequest.getParameter("activity_id"));
				oQueryElement.setAttribute("job_id", oHttpServletRequest.getParameter("job_id"));
				oQueryElement.setAttribute("timestamp", oHttpServletRequest.getParameter("timestamp"));
			}
			else if (sQueryName.equalsIgnoreCase("add_non_conformity")) {
				if(oHttpServletRequest.getParameter("activity_id") != null)
					oQueryElement.setAttribute("activity_id", oHttpServletRequest.getParameter("activity_id"));
				oQueryElement.setAttribute("non_conformity_id", oHttpServletRequest.getParameter("non_conformity_id"));
				oQueryElement.setAttribute("solution_id", oHttpServletRequest.getParameter("solution_id"));
				oQueryElement.setAttribute("non_conformity_desc", oHttpServletRequest.getParameter("non_conformity_desc"));
				oQueryElement.setAttribute("solution_desc",oHttpServletRequest.getParameter("solution_desc"));
				oQueryElement.setAttribute("reason", oHttpServletRequest.getParameter("reason"));
				oQueryElement.setAttribute("exception", oHttpServletRequest.getParameter("exception"));
				oQueryElement.setAttribute("manager", oHttpServletRequest.getParameter("manager"));
				if(oHttpServletRequest.getParameter("solution_note") != null)
					oQueryElement.setAttribute("solution_note",oHttpServletRequest.getParameter("solution_note"));
				else
					oQueryElement.setAttribute("solution_note","");
				
				// A non-empty job_id is used directly. With no job_id and no activity_id, the job
				// comes from customer_order_id together with phase, workstation and user. With an
				// activity_id but no job_id, the activity id alone identifies the target.
				if(oHttpServletRequest.getParameter("job_id") != null && !oHttpServletRequest.getParameter("job_id").equals("")){
					oQueryElement.setAttribute("job_id", oHttpServletRequest.getParameter("job_id"));
				}
				else{
					if(oHttpServletRequest.getParameter("activity_id") == null){
						oQueryElement.setAttribute("phase_id", oHttpServletRequest.getParameter("phase_id"));
						oQueryElement.setAttribute("job_id",oHttpServletRequest.getParameter("customer_order_id"));
						oQueryElement.setAttribute("workstation_id",oHttpServletRequest.getParameter("workstation_id"));
						oQueryElement.setAttribute("user_id",oHttpServletRequest.getParameter("user_id"));
					}
				}
			}
			
			else if(sQueryName.equalsIgnoreCase("getUserId")){
				oQueryElement.setAttribute("pw", oHttpServletRequest.getParameter("pw"));
			}
			else if (sQueryName.equalsIgnoreCase("findByBarcode")) {	
				// barcode and phase_level are always copied, while user_id and an inner lang
				// attribute are added only when non-empty.
				oQueryElement.setAttribute("barcode", oHttpServletRequest.getParameter("barcode"));
				oQueryElement.setAttribute("phase_level", oHttpServletRequest.getParameter("phase_level"));
				
				String sUserId = oHttpServletRequest.getParameter("user_id");
				if(sUserId != null && !sUserId.equals("")){
					oQueryElement.setAttribute("user_id", sUserId);
				}
				
				String sLang = oHttpServletRequest.getParameter("lang");
				if(sLang != null && !sLang.equals("")){
					oQueryElement.setAttribute("lang", sLang);
				}
			}
			else if (sQueryName.equalsIgnoreCase("fpworkshop_job_search_default") || 
					 sQueryName.equalsIgnoreCase("fpworkshop_job_search_default_all")){

				// Copies the same optional ids as createXMLRequest2 does for these queries and
				// defaults search_string to empty, but sends no limit, offset, status filter or
				// start time.
				if(oHttpServletRequest.getParameter("job_id")	!= null)
					oQueryElement.setAttribute("job_id", oHttpServletRequest.getParameter("job_id"));
				if(oHttpServletRequest.getParameter("activity_id") != null)
					oQueryElement.setAttribute("activity_id", oHttpServletRequest.getParameter("activity_id"));
				if(oHttpServletRequest.getParameter("phase_id") != null)
					oQueryElement.setAttribute("phase_id", oHttpServletRequest.getParameter("phase_id"));
				if (oHttpServletRequest.getParameter("searchField") != null) 
					oQueryElement.setAttribute("search_string", oHttpServletRequest.getParameter("searchField"));
				else
					oQueryElement.setAttribute("search_string", "");
			}
			
			else if (sQueryName.equalsIgnoreCase("keepSessionAlive")){
				// Returning here skips writing the request file, so keepSessionAlive leaves
				// nothing in the input folder.
				return "";
			}

			oRootElement.addContent(oQueryElement);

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
				if (sQueryName.equalsIgnoreCase("printLabel")){
					// Example: id 42 turns the returned name into 42_1.pdf, the label file that
					// createPrintLabelResponse waits for.
					sFileName = oHttpServletRequest.getParameter("id") + "_1.pdf";
				}
			} catch (Exception ex) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("ERROR in createXMLRequest ", ex);
				else
					ex.printStackTrace();
			} finally {
				try {
					if (oOutputWriter != null)
						oOutputWriter.close();
					oOutputWriter = null;
				} catch (Exception e) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oOutputWriter.close ", e);
					else
						e.printStackTrace();
				}
				try {
					if (oFileWriter != null)
						oFileWriter.close();
					oFileWriter = null;
				} catch (Exception e) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oFileWriter.close ", e);
					else
						e.printStackTrace();
				}
			}
		} catch (Exception e) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}
		return sFileName;
	}

	/**
	 * Waits for a file the server writes, as long as createXMLResponse waits for its response
	 * (m_iWEB_PAGE_TIMEOUT_COUNTER times 250 ms), looking every 100 ms; false if it does not come.
	 */
	private boolean waitForFile(File oFile) throws InterruptedException {
		// Integer arithmetic gives 50 * 250 / 100 = 125. The loop returns false when the counter
		// drops below zero, which happens after 125 sleeps of 100 ms, about 12.5 seconds.
		int iCount = m_iWEB_PAGE_TIMEOUT_COUNTER * 250 / 100;
		while (!oFile.exists()) {
			if (--iCount < 0)
				return false;
			Thread.sleep(100);
		}
		return true;
	}

	/**
	 * Waits for the response file, reads and parses it, and picks the JSON builder by the op
	 * value. It writes the JSON as UTF-8 and then deletes the file. An op with no builder here
	 * leaves sResponde empty and sends an empty body. A timeout returns false without writing any
	 * body.
	 */
	private boolean createAjaxResponse(String sFileName, String sType, HttpServletResponse oHttpServletResponse) {
		boolean isRetval = true;
		File oResponseFile = null;
		FileInputStream oFileInputStream = null;
		InputStream oInputStream = null;
		byte[] oFileContentArray = null;

		try {
			if (sFileName != null) {
				oResponseFile = new File(m_sServerOutputFolder, sFileName);
				if (!waitForFile(oResponseFile))
					return false;

				oFileInputStream = new FileInputStream(oResponseFile.getAbsolutePath());
				oFileContentArray = new byte[(int) oResponseFile.length()];
				oFileInputStream.read(oFileContentArray);

				oFileInputStream.close();

				if (oFileContentArray != null) {
					String sResponde = "";
					oInputStream = new ByteArrayInputStream(oFileContentArray);
					SAXBuilder oSAXBuilder = new SAXBuilder();
					Document oDocument = null;
					try {
						oDocument = oSAXBuilder.build(oInputStream);
					} catch (Exception e) {
						if (m_oLogger != null)
							m_oLogger.LogThrown("Error: ", e);
						else
							e.printStackTrace();
					}
					// The JDOM root element is handed to the chosen builder; every builder reads
					// its RESULT child.
					Element oRootElement = oDocument.getRootElement();
					if (sType.equalsIgnoreCase("startActivity"))
						sResponde = createStartActivityResponse(oRootElement);
					else if (sType.equalsIgnoreCase("stopActivity"))
						sResponde = createStopActivityResponse(oRootElement);
					else if (sType.equalsIgnoreCase("setSerialNumber"))
						sResponde = createSNResponse(oRootElement);
					else if (sType.equalsIgnoreCase("addNonConformity"))
						sResponde = createEventResponse(oRootElement);
					else if (sType.equalsIgnoreCase("findByBarcode")){
						sResponde = createBarcodeResponse(oRootElement);
					}
					else if (sType.equalsIgnoreCase("closePrevItem"))
						sResponde = createCloseItemResponse(oRootElement);
					else if (sType.equalsIgnoreCase("getUserId"))
						sResponde = createUserResponse(oRootElement);
					else if (sType.equalsIgnoreCase("getDocument")){
						sResponde = createPdfResponse();
					}
					else if (sType.equalsIgnoreCase("getJobDocsPath")){
						sResponde = createDocResponse(oRootElement);
					}
					else if (sType.equalsIgnoreCase("fpworkshop_job_search_default") || 
							 sType.equalsIgnoreCase("fpworkshop_job_search_default_all"))
						sResponde = createJobsResponse(oRootElement);
					else if (sType.equalsIgnoreCase("checkPhaseLock"))
						sResponde = createLockResponse(oRootElement);
					
					// The charset in the content type also sets the writer's encoding, so it has
					// to come before getWriter.
					oHttpServletResponse.setContentType("application/json; charset=utf-8");
					PrintWriter out = oHttpServletResponse.getWriter();

					try {
						out.print(sResponde);
					} catch (Exception e) {
						if (m_oLogger != null)
							m_oLogger.LogThrown("Error: ", e);
						else
							e.printStackTrace();
					} finally {
						out.flush();
						out.close();

						if (oInputStream != null) {
							try {
								oInputStream.close();
								oInputStream = null;
							} catch (Exception e) {
								if (m_oLogger != null)
									m_oLogger.LogThrown("Error: ", e);
								else
									e.printStackTrace();
							}
						}

					}
				}
				// The response file is removed only after the reply has been written; after a
				// timeout there is no file to remove.
				oResponseFile.delete();

			}
		} catch (Exception e) {
			e.printStackTrace();
			isRetval = false;
		}
		return isRetval;
	}
	
	/**
	 * Waits for the label PDF under the folder named by the DOTMATRIX_PDF_DIR environment
	 * variable, copies it into the web application's pdf folder, and replies with its name in
	 * JSON. It deletes the source afterwards. A timeout or a failed copy returns false, and no
	 * body is written.
	 */
	private boolean createPrintLabelResponse(String sFileName, String sType, HttpServletResponse oHttpServletResponse) {
		
			boolean isRetval = true;
			File oResponseFile = null;
		
			try {
				if (sFileName != null) {
					// Example: DOTMATRIX_PDF_DIR=/opt/dm gives /opt/dm/pdf/reports as the folder
					// where the PDF is expected.
					String sDotMatrixPdfFolder = System.getenv("DOTMATRIX_PDF_DIR") + File.separator + "pdf" + File.separator +"reports";
					oResponseFile = new File(sDotMatrixPdfFolder, sFileName);
					if (!waitForFile(oResponseFile))
						return false;
					
					File uploadDir = new File(getServletContext().getRealPath("/pdf"));
					File oTmpFile = null;
					oTmpFile = new File(uploadDir, oResponseFile.getName());  
					oTmpFile.createNewFile();
					copyFile(oResponseFile, oTmpFile);
					
					String sJsonResult = "{\"printResponse\":[";
					// Example: for 42_1.pdf the reply is
					// {"printResponse":[{"result":"OK","file":"42_1.pdf"}]}.
					sJsonResult += "{\"result\":\"OK\"," + "\"file\":" + "\"" + oTmpFile.getName() + "\"" + "}";
					sJsonResult += "]}";
					oHttpServletResponse.setContentType("application/json; charset=utf-8");
					PrintWriter out = oHttpServletResponse.getWriter();
	
					try {
						out.print(sJsonResult);
					} catch (Exception e) {
						if (m_oLogger != null)
							m_oLogger.LogThrown("Error: ", e);
						else
							e.printStackTrace();
					} finally {
						out.flush();
						out.close();
					}
					oResponseFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
				isRetval = false;
			}
			return isRetval;
	}
	
	/**
	 * Writes a fixed reply, {"pdfResponse":[{"result":"OK"}]}. The comma test cannot fire because
	 * the string still ends with [.
	 */
	private boolean createPdfResponse(HttpServletResponse oHttpServletResponse) {
		boolean isRetval = true;

		try {
			String sJsonResult = "{\"pdfResponse\":[";
			if (sJsonResult.endsWith("}"))
				sJsonResult += ",";
			sJsonResult += "{\"result\":\"OK\"" + "}";
			sJsonResult += "]}";
			oHttpServletResponse.setContentType("application/json; charset=utf-8");
			PrintWriter out = oHttpServletResponse.getWriter();
			
			try {
				out.print(sJsonResult);
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error: ", e);
				else
					e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			isRetval = false;
		}
		return isRetval;
	}
	
	/**
	 * Same fixed reply shape as createPdfResponse, under the key videoResponse.
	 */
	private boolean createVideoResponse(HttpServletResponse oHttpServletResponse) {
		boolean isRetval = true;

		try {
			String sJsonResult = "{\"videoResponse\":[";
			if (sJsonResult.endsWith("}"))
				sJsonResult += ",";
			sJsonResult += "{\"result\":\"OK\"" + "}";
			sJsonResult += "]}";
			oHttpServletResponse.setContentType("application/json; charset=utf-8");
			PrintWriter out = oHttpServletResponse.getWriter();
	
			try {
				out.print(sJsonResult);
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error: ", e);
				else
					e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			isRetval = false;
		}
		
		return isRetval;
	}
	
	private void createLabelResponse(HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse){
		
		try {
			// The path has no leading slash, so it is resolved against the current request's path,
			// not the application root.
			RequestDispatcher view = oHttpServletRequest.getRequestDispatcher("html/stampa-ok.html");
			view.forward(oHttpServletRequest, oHttpServletResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * Builds one object with result, id and total_time from OPEN_ACTIVITY only when RESULT is ok
	 * in any case; otherwise the array stays empty. Example:
	 * {"startResponse":[{"result":"OK","id":"7","total_time":"120"}]}.
	 */
	private String createStartActivityResponse(Element oRootElement) {
		String sJsonResult = "{\"startResponse\":[";

		Element oResultElement = oRootElement.getChild("RESULT");
		Element oActivityElement = oRootElement.getChild("OPEN_ACTIVITY");

		if (oResultElement.getText().equalsIgnoreCase("ok")) {
			//aggiungo la virgola in caso scrivessi più elementi
			if (sJsonResult.endsWith("}"))
				sJsonResult += ",";
			sJsonResult += "{" + "\"result\":" + '"' + oResultElement.getText() + '"' + "," + '"' + "id" + '"' + ":"
					+ '"' + oActivityElement.getAttributeValue("id") + '"' + "," + '"' + "total_time" + '"' + ":" + '"'
					+ oActivityElement.getAttributeValue("total_time") + '"' + "}";
		}
		sJsonResult += "]}";
		return sJsonResult;
	}
	
	/**
	 * Yields one result object only when RESULT is ok, otherwise {"closeItemResponse":[]}.
	 */
	private String createCloseItemResponse(Element oRootElement) {
		String sJsonResult = "{\"closeItemResponse\":[";

		Element oResultElement = oRootElement.getChild("RESULT");

		if (oResultElement.getText().equalsIgnoreCase("ok")) {
			//aggiungo la virgola in caso scrivessi più elementi
			if (sJsonResult.endsWith("}"))
				sJsonResult += ",";
			sJsonResult += "{" + "\"result\":" + '"' + oResultElement.getText() + '"' +  "}";
		}
		sJsonResult += "]}";
		return sJsonResult;
	}
	
	/**
	 * On ok, copies seven BARCODE attributes as strings. A missing attribute gives null from
	 * getAttributeValue, and concatenation turns that into the text null inside quotes.
	 */
	private String createBarcodeResponse(Element oRootElement) {
		String sJsonResult = "{\"barcodeResponse\":[";

		Element oResultElement = oRootElement.getChild("RESULT");
		Element oBarcodeElement = oRootElement.getChild("BARCODE");

		if (oResultElement.getText().equalsIgnoreCase("ok")) {
			//aggiungo la virgola in caso scrivessi più elementi
			if (sJsonResult.endsWith("}"))
				sJsonResult += ",";
			sJsonResult += "{" + "\"result\":" + '"' + oResultElement.getText() + '"' + "," + '"' + "job_id" + '"' + ":" + '"'
					+ oBarcodeElement.getAttributeValue("job_id") + '"' + "," + '"' + "barcode" + '"' + ":" + '"'
					+ oBarcodeElement.getAttributeValue("barcode") + '"' + "," + '"' + "item_id" + '"' + ":" + '"'
					+ oBarcodeElement.getAttributeValue("item_id") + '"' + "," + '"' + "vox" + '"' + ":" + '"'
					+ oBarcodeElement.getAttributeValue("vox") + '"' + "," + '"' + "alert" + '"' + ":" + '"'
					+ oBarcodeElement.getAttributeValue("alert") + '"' + "," + '"' + "prevItem" + '"' + ":" + '"'
					+ oBarcodeElement.getAttributeValue("prevItem") + '"' + "," + '"' + "not_close" + '"' + ":" + '"'
					+ oBarcodeElement.getAttributeValue("not_close") + '"' +  "}";
		}
		sJsonResult += "]}";
		return sJsonResult;
	}
	
	/**
	 * On ok, returns the USER element's id attribute; on any other result the array is empty.
	 */
	private String createUserResponse(Element oRootElement) {
		String sJsonResult = "{\"userResponse\":[";

		Element oResultElement = oRootElement.getChild("RESULT");
		Element oUserElement = oRootElement.getChild("USER");

		if (oResultElement.getText().equalsIgnoreCase("ok")) {
			//aggiungo la virgola in caso scrivessi più elementi
			if (sJsonResult.endsWith("}"))
				sJsonResult += ",";
			sJsonResult += "{" + "\"result\":" + '"' + oResultElement.getText() + '"' + "," + '"' + "id" + '"' + ":"
					+ '"' + oUserElement.getAttributeValue("id") + '"' + "}";
		}
		sJsonResult += "]}";
		return sJsonResult;
	}
	
	/**
	 * Unlike the start and close builders, this always emits one object, carrying whatever RESULT
	 * text came back.
	 */
	private String createStopActivityResponse(Element oRootElement) {
		String sJsonResult = "{\"stopResponse\":[";

		Element oResultElement = oRootElement.getChild("RESULT");

		if (sJsonResult.endsWith("}"))
			sJsonResult += ",";
		sJsonResult += "{\"result\":" + '"' + oResultElement.getText() + '"' + "}";

		sJsonResult += "]}";

		return sJsonResult;
	}

	/**
	 * Always emits one object holding the RESULT text, ok or not.
	 */
	private String createSNResponse(Element oRootElement) {
		String sJsonResult = "{\"SNResponse\":[";

		Element oResultElement = oRootElement.getChild("RESULT");

		if (sJsonResult.endsWith("}"))
			sJsonResult += ",";
		sJsonResult += "{\"result\":" + '"' + oResultElement.getText() + '"' + "}";

		sJsonResult += "]}";

		return sJsonResult;
	}
	
	/**
	 * Always emits one object holding the RESULT text, ok or not.
	 */
	private String createEventResponse(Element oRootElement) {
		String sJsonResult = "{\"eventResponse\":[";

		Element oResultElement = oRootElement.getChild("RESULT");

		if (sJsonResult.endsWith("}"))
			sJsonResult += ",";
		sJsonResult += "{\"result\":" + '"' + oResultElement.getText() + '"' + "}";

		sJsonResult += "]}";

		return sJsonResult;
	}

	/**
	 * Emits one object per JOB child when RESULT is ok. A comma is added only when the text
	 * already ends with }. Example: two jobs give [{job1},{job2}], while the first job follows [
	 * with no comma.
	 */
	private String createJobsResponse(Element oRootElement) {
		String sJsonResult = "{\"jobsResponse\":[";

		Element oResultElement = oRootElement.getChild("RESULT");

		List oRowList = null;

		if (oResultElement.getText().equalsIgnoreCase("ok")) {
			oRowList = oRootElement.getChildren("JOB");
			Iterator oRowListIterator = oRowList.iterator();
			Element oRowElement = null;
			while (oRowListIterator.hasNext()) {
				oRowElement = (Element) oRowListIterator.next();
				
				//aggiungo la virgola in caso scrivessi più elementi
				if (sJsonResult.endsWith("}"))
					sJsonResult += ",";
				sJsonResult += "{\"id\":\"" + oRowElement.getAttributeValue("id") + '"' + "," + '"' + "description" + '"'
						+ ":" + '"' + oRowElement.getAttributeValue("description") + '"' + "," + '"' + "customer" + '"' + ":" + '"'
						+ oRowElement.getAttributeValue("customer") + '"' + "," + '"' + "end_date" + '"' + ":" + '"'
						+ oRowElement.getAttributeValue("end_date") + '"' + "," + '"' + "expected_start" + '"' + ":" + '"'
						+ oRowElement.getAttributeValue("expected_start") + '"' + "," + '"' + "status" + '"' + ":" + '"'
						+ oRowElement.getAttributeValue("status") + '"' +   "}";
			}
			sJsonResult += "]}";
		}
		return sJsonResult;
	}

	/**
	 * With RESULT ko, it lists the descriptions of the PHASE children under PHASES as one
	 * comma-joined string; any other result gives {"RESULT":"OK"}. Example: phases Cut and Weld
	 * give "PHASES": "Cut,Weld".
	 */
	private String createLockResponse(Element oRootElement) {
		String sJsonResult = "{\"lockResponse\" :[";

		Element oResultElement = oRootElement.getChild("RESULT");
		List oPhaseList = null;

		if (oResultElement.getText().equalsIgnoreCase("ko")) {
			sJsonResult += "{\"RESULT\":" + "\"KO\",";
			oPhaseList = oRootElement.getChild("PHASES").getChildren("PHASE");
			Iterator oPhaseListIterator = oPhaseList.iterator();
			Element oRowElement = null;
			sJsonResult += "\"PHASES\": \"";
			while (oPhaseListIterator.hasNext()) {
				oRowElement = (Element) oPhaseListIterator.next();
				String sPhaseDescription = oRowElement.getAttributeValue("description");
				sJsonResult += sPhaseDescription + ",";
			}
			// Removes the comma after the last description. With no phases, the string ends with
			// the opening quote, nothing is removed, and PHASES comes out as an empty string.
			if (sJsonResult.endsWith(","))
				sJsonResult = sJsonResult.substring(0, sJsonResult.length() - 1);
			sJsonResult += "\"}" + "]}";
		} else {
			sJsonResult += "{\"RESULT\":\"OK\"}]}";
		}

		return sJsonResult;
	}
	
	/**
	 * Returns the same fixed text that createPdfResponse(HttpServletResponse) writes, for use
	 * inside createAjaxResponse.
	 */
	private String createPdfResponse() {
		String sJsonResult = "{\"pdfResponse\":[";

		if (sJsonResult.endsWith("}"))
			sJsonResult += ",";
		sJsonResult += "{\"result\":\"OK\"" + "}";
		sJsonResult += "]}";

		return sJsonResult;
	}
	
	private String createDocResponse(Element oRootElement) {
		String sJsonResult = "{\"docResponse\":[";

		Element oResultElement = oRootElement.getChild("RESULT");
		Element oDocElement = oRootElement.getChild("DOC_FOLDER");
		
		// Backslashes become | for the client, the form that getPdfDocument and createXMLRequest2
		// turn back into separators. Example: D:\docs\123 becomes D:|docs|123.
		String sPath = (oDocElement.getAttributeValue("path")).replaceAll("\\\\", "\\|");
		m_oLogger.LogInfo("path = " + sPath);
		
		// The path is read and logged before the result check; only an ok result adds the object
		// and closes the JSON with ]}.
		if (oResultElement.getText().equalsIgnoreCase("ok")) {
			//aggiungo la virgola in caso scrivessi più elementi
			if (sJsonResult.endsWith("}"))
				sJsonResult += ",";
			sJsonResult += "{" + "\"result\":" + '"' + oResultElement.getText() + '"' + "," + '"' + "path" + '"' + ":"
					+ '"' + sPath + '"' + "}";

			sJsonResult += "]}";
		}
		m_oLogger.LogInfo("JSON RESULT === " + sJsonResult);

		return sJsonResult;
	}
	
	/**
	 * Always replies {"sessionResponse":[{"result":"OK"}]} as UTF-8, then flushes and closes the
	 * writer if it was obtained.
	 */
	private void createSessionResponse(HttpServletResponse oHttpServletResponse) {
		PrintWriter out = null;
		try {
			String sJsonResult = "{\"sessionResponse\":[";
			if (sJsonResult.endsWith("}"))
				sJsonResult += ",";
			sJsonResult += "{\"result\":\"OK\"" + "}";
			sJsonResult += "]}";
			oHttpServletResponse.setContentType("application/json; charset=utf-8");
			out = oHttpServletResponse.getWriter();
			out.print(sJsonResult);

		} catch (Exception e) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}
		finally{
			if(out != null){
				out.flush();
				out.close();
			}
		}
	}


	/**
	 * Passwords longer than eight characters are crypted in two parts and the results joined.
	 * Example: an 11-character password crypts characters 1 to 8 and characters 9 to 11
	 * separately. Shorter passwords are crypted whole, and any exception returns an empty string.
	 */
	private String cryptPassword(String sPWD) {
		String sPWDCrypt = "";
		try {
			sPWDCrypt = new String();
			if (sPWD.length() > 8)
				sPWDCrypt = JCrypt.cryptpw(sPWD.substring(0, 8)) + JCrypt.cryptpw(sPWD.substring(8));
			else
				sPWDCrypt = JCrypt.cryptpw(sPWD);
		} catch (Exception e) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("Error: ", e);
			else
				e.printStackTrace();
		}
		return sPWDCrypt;
	}
	
	/**
	 * Depth-first search below sDirPath. It skips plain files and folders ending in .zip, and
	 * returns the first folder whose name starts with sJobId, ignoring case. A non-matching folder
	 * is searched in full before its next sibling is tried. It returns null when nothing matches
	 * or an error occurs.
	 */
	private String searchDir(String sDirPath, String sJobId) throws IOException
	{
		DirectoryStream<Path> stream = null;
		try{
			String documentPath = null;
			long start = System.currentTimeMillis();
			Path dir = FileSystems.getDefault().getPath(sDirPath);
			stream = Files.newDirectoryStream(dir);
			for(Path path : stream){
				if(!Files.isDirectory(path))
					continue;
				
				if(path.getFileName().toString().endsWith(".zip"))
					continue;
				
				if(path.getFileName().toString().toLowerCase().startsWith(sJobId.toLowerCase())){
					documentPath = path.toAbsolutePath().toString();
					break;
				}
				else{
					documentPath = searchDir(path.toAbsolutePath().toString(), sJobId);
					if(documentPath != null)
						break;
				}
			}
			stream.close();
			long stop = System.currentTimeMillis();
			// Each recursive call prints its own elapsed time, so one search prints one line per
			// folder visited.
			System.out.println("Elapsed: " + (stop - start) + " ms");
			m_oLogger.LogInfo("------- " + documentPath);
			return documentPath;
		}
		
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
		finally{
			if(stream != null)
				stream.close();
			stream = null;
				
		}
	}
	
	/**
	 * File-tree visitor that looks only at directory names and stops the walk at the first match.
	 * It records the match in the outer static m_sJobDocsDir. The caller must set that field to
	 * null before the walk, or preVisitDirectory stops at the very first directory.
	 */
	public static class Finder extends SimpleFileVisitor<Path> {
		private final PathMatcher matcher;
		
		Finder(String pattern) {
			// Example: pattern 21045 gives glob:*21045*, which matches folder names such as 21045
			// Pump or A21045. Glob characters such as *, ?, [ and { in the pattern keep their glob
			// meaning.
			matcher = FileSystems.getDefault().getPathMatcher("glob:*" + pattern + "*");
		}

		// Compares the glob pattern against
		// the file or directory name.
		
		void find(Path file) {
			Path name = file.getFileName();
			// getFileName returns null for a root path, so a root is never matched.
			if (name != null && matcher.matches(name)) {
				m_sJobDocsDir = file.toAbsolutePath().toString();
				System.out.println(m_sJobDocsDir);
			}
		}

		// Prints the matched directory to standard out.
		void done() {
			System.out.println("Matched: " + m_sJobDocsDir);		
		}

		// Files are not matched, only directories.
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
			return FileVisitResult.CONTINUE;
		}

		// Invoke the pattern matching
		// method on each directory; stop at the first match.
		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
			// The start directory is pre-visited too, so it counts as a match when its own name
			// contains the pattern.
			find(dir);
			if(m_sJobDocsDir != null)
				return FileVisitResult.TERMINATE;
			else
				return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exc) {
			System.err.println(exc);
			// Entries that cannot be read are printed and skipped, and the walk continues.
			return FileVisitResult.CONTINUE;
		}
	}
	
	/**
	 * Lists only the subdirectories of filePath, sorts them newest first by last-modified time and
	 * returns the one at index; index 0 is the newest. It returns null when there are no
	 * subdirectories, and index must be less than their count.
	 */
	public File getTheNewestFile(String filePath, int index){
		File theNewestFile = null;
		File docsDir = new File(filePath);
		File[] directories = docsDir.listFiles(new FilenameFilter() {
		  @Override
		  public boolean accept(File current, String name) {
		    return new File(current, name).isDirectory();
		  }
		});
		
		if(directories.length > 0){
			Arrays.sort(directories, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
			theNewestFile = directories[index];
		}
		
		return theNewestFile;
	}

	/**
	 * GET and POST both take the same path, so every operation accepts either method.
	 */
	@Override
	protected void doGet(HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse) throws ServletException, IOException {
		processRequest(oHttpServletRequest, oHttpServletResponse);
	}

	@Override
	protected void doPost(HttpServletRequest oHttpServletRequest, HttpServletResponse oHttpServletResponse) throws ServletException, IOException {
		processRequest(oHttpServletRequest, oHttpServletResponse);
	}

	@Override
	public String getServletInfo() {
		return "Short description";
	}
}
