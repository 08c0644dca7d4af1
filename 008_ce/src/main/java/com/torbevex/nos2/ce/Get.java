/*
 * Bridges HTTP requests to a file-based exchange: each request becomes an XML request document
 * written into the output folder, and the servlet then polls the input folder for a reply file of
 * the same name, relays it to the client and deletes it. processRequest reads a few lower-cased
 * parameters and picks one of five writers, each of which returns the bare file name it created,
 * or an empty string on any failure. sendFile re-serializes the reply XML as it stands, while
 * sendXmlResponse reshapes it with one of the build methods into a text body. init must run first,
 * because it loads the properties that set both folders and the logger. Most element names,
 * attribute names and messages come from the strings table, which is filled once when the class
 * loads.
 */
package com.torbevex.nos2.ce;

import com.torbevex.nos2.properties.TorbevexPropertiesFile;
import com.torbevex.nos2.util.JCrypt;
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
import java.sql.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class Get extends HttpServlet {

    /**
     * Number of 250 ms polls that sendFile makes for the reply file, so it waits at most 240 × 250
     * ms = 60 s; sendXmlResponse rescales it to 600 polls of 100 ms, which is the same 60 s.
     */
    private final int maxWaitCycles = 240;
    /**
     * Filled by init and read only there, for the logger setting and the two folder names.
     */
    private TorbevexPropertiesFile config;
    /**
     * Folder in which the writers create request files; it keeps its empty default if init could
     * not read the properties.
     */
    private String outputDir = "";
    /**
     * Folder polled for the reply file, which has the same bare name as the request; sendFile and
     * sendXmlResponse try to delete that reply once they finish.
     */
    private String inputDir = "";
    /**
     * Null until init builds it. Every catch block checks for null and falls back to
     * printStackTrace, but writeInfoXml and writeSimpleXml call LogInfo without that check.
     */
    private Logger logger = null;
    static String label;

    /** 
     * Initializes the servlet.
     */
    public void init() {
        // A fresh properties object on each init; it stays empty if loading fails below.
        config = new TorbevexPropertiesFile();

        try {
            // The settings path joins the folder named by an environment variable and two fixed
            // names with the platform separator, e.g. D, a and b give D/a/b on Unix.
            String filePath = (System.getenv().get(strings[96])) +File.separator+strings[93]+ File.separator + strings[100] ;
            if (filePath != null) {
                // If opening or loading throws, control jumps to the catch while logger is still
                // null, so the error only goes to printStackTrace and both folders keep their
                // empty defaults.
                FileInputStream fileStream = new FileInputStream(new File(filePath));
                config.load(fileStream);
                fileStream.close();
                fileStream = null;
            }
            // The logger takes a fixed name and a value read from the properties just loaded, so
            // it can only be built after load succeeds.
            logger = new Logger(strings[94],config.getProperty(strings[98]));
            // Both folder names come from the properties; the writers and readers resolve bare
            // file names against them.
            outputDir = config.getProperty(strings[95]);
            inputDir = config.getProperty(strings[99]);
        } catch (Exception e) {
            if (logger != null){
                logger.LogThrown(strings[97], e);
            }else{
                e.printStackTrace();
            }
        }
    }

    /** 
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * <p>
     * @param request servlet request
     * @param response servlet response
     * <p>
     * @throws ServletException - if a servlet-specific error occurs
     * @throws IOException - if an I/O error occurs
     */
    protected void processRequest(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // Each branch below leaves filename as the bare name of the request file, which is also
        // the reply name expected in the input folder, or as an empty string when nothing was
        // written.
        String resource = null;
        String action = null;
        String mode = null;
        // Set by the branches that answer through sendXmlResponse, so the sendFile call at the end
        // is skipped for them.
        boolean isSender = false;
        String filename = "";
        try {
            // getParameter returns null for an absent parameter, and toLowerCase on null throws;
            // the catch turns that into an empty string, so the comparisons below never see null
            // for these three values or for type.
            resource = request.getParameter(strings[191]).toLowerCase();
        } catch (Exception e) {
            resource = "";
        }
        try {
            action = request.getParameter(strings[17]).toLowerCase();
        } catch (Exception e) {
            action = "";
        }
        try {
            mode = request.getParameter(strings[173]).toLowerCase();
        } catch (Exception e) {
            mode = "";
        }
        String type = null;
        try {
            type = request.getParameter(strings[183]).toLowerCase();
        } catch (Exception e) {
            type = "";
        }
        String status = null;
        try {
            // Unlike the other parameters, status is not lower-cased, and this call does not
            // throw, so status can still be null; the test below checks for both null and empty.
            status = request.getParameter(strings[178]);
        } catch (Exception e) {
            status = "";
        }

        // Tested in this order: status, then mode, then the resource rules, then type; the first
        // match wins, so a request that sets both status and mode is handled only by status.
        if (status != null && !status.equalsIgnoreCase("")) {
            if (status.equalsIgnoreCase(strings[38])) {
                // When status equals this table entry, the info writer is used with status as the
                // element name. Any other status becomes both the parameter list and the resource
                // of a plain request, with an empty status argument, so no key attribute is added.
                filename = writeInfoXml(request, status, resource, action);
            } else {
                filename = writeRequestXml(status, "", status, action, "");
            }
        } else if (mode != null && !mode.equalsIgnoreCase("")) {
            // A mode gives the element name resource, then _, then mode, then a fixed suffix; e.g.
            // resource a and mode b give a_b followed by the suffix.
            filename = writeInfoXml(request, resource + "_" + mode + strings[55], resource, action);
        } else if (resource.endsWith(strings[177])) {
            filename = writeInfoXml(request, resource + strings[55], resource, action);
        } else if (resource.equals(strings[184])
                && (!type.equalsIgnoreCase(strings[170]) && !type.equalsIgnoreCase(strings[106]) )) {
            // This resource goes to the token writer with its name wrapped in a fixed prefix and
            // suffix, but only when type is neither of the two values that have their own handling
            // in the fallback branch.
            filename = writeTokenXml(request, strings[171] + resource + strings[56], type, resource, action);
        } else if (
            resource.endsWith(strings[175])
                ||
            resource.endsWith(strings[180]) && !resource.equalsIgnoreCase(strings[12])
                ||
            resource.equalsIgnoreCase(strings[186])
                ||
            resource.equalsIgnoreCase(strings[105])
                ||
            resource.equalsIgnoreCase(strings[102])
            ) {
            // Resources matched by ending or by exact name all go to the token writer, with the
            // resource plus a suffix as the element name. && binds tighter than ||, so the
            // exclusion of one exact name applies only to the second ending test.
            filename = writeTokenXml(request, resource + strings[55], type, resource, action);
        } else if (resource.equalsIgnoreCase(strings[179])) {
            filename = writeInfoXml(request, resource + strings[55], resource, action);
        } else if (resource.equalsIgnoreCase(strings[176])) {
            filename = writeTokenXml(request, resource + strings[55], type, resource, action);
        } else if (resource.equalsIgnoreCase(strings[58])) {
            filename = writeTokenXml(request, resource + strings[55], type, resource, action);
        } else {
            // No resource rule matched, so type decides. The first chain picks a writer; the
            // second chain is tested afterwards even when the first matched, and handles three
            // more types that answer through sendXmlResponse.
            if (type.equalsIgnoreCase(strings[170])) {
                String paramNames;
                // Parameter lists are ;-separated names. One resource has its own fixed list, and
                // any other gets resource_type, e.g. resource a and type t give a_t.
                if (resource.equalsIgnoreCase(strings[174])) {
                    paramNames = strings[172];
                } else {
                    paramNames = resource + "_" + type;
                }
                // The value of one request parameter is passed as the status argument, which
                // writeRequestXml adds as an attribute to each parameter element when it is
                // non-empty.
                filename = writeRequestXml(paramNames, type, resource, action,request.getParameter(strings[21]));
            } else if (type.equalsIgnoreCase(strings[185])) {
                filename = writeFormXml(request, resource, type);
            } else if (type.equalsIgnoreCase(strings[66])) {
                filename = writeInfoXml(request, strings[171] + resource + strings[56], resource, action);
            } else if (type.equalsIgnoreCase(strings[106])) {
                // Picks the ;-separated parameter list for each resource: two resources each have
                // a fixed list, two share a name wrapped in a prefix and suffix, two more use
                // their own name plus a suffix, and any other resource gets a default list.
                String paramNames;
                if (resource.equalsIgnoreCase(strings[23])) {
                    paramNames = strings[188];
                } else if (resource.equalsIgnoreCase(strings[31])){
                    paramNames = strings[182];
                } else if (resource.equalsIgnoreCase(strings[54]) || resource.equalsIgnoreCase(strings[53])){
                    paramNames = strings[187] + resource + strings[56];
                } else if (resource.equalsIgnoreCase(strings[190]) || resource.equalsIgnoreCase(strings[181])){
                    paramNames = resource + strings[55];
                } else {
                    paramNames = strings[189];
                }
                filename = writeRequestXml(paramNames, type, resource, action,request.getParameter(strings[21]));
            } else if (type.equalsIgnoreCase(strings[65])) {
                // These types do not reply through sendFile: sendXmlResponse waits for the reply,
                // reshapes it and writes the body itself, so isSender stops the sendFile call
                // below.
                isSender = true;
                filename = writeSimpleXml(request, strings[65]);
                sendXmlResponse(filename, type, response);
            }

            // The first of these three passes the lower-cased type itself as the resource name,
            // while the other two pass the table entry; since the match ignores case, the two can
            // differ only in the case of the file name.
            if (type.equalsIgnoreCase(strings[69])) {
                isSender = true;
                filename = writeSimpleXml(request, type);
                sendXmlResponse(filename, type, response);
            } else if (type.equalsIgnoreCase(strings[68])) {
                isSender = true;
                filename = writeSimpleXml(request, strings[68]);
                sendXmlResponse(filename, type, response);
            } else if (type.equalsIgnoreCase(strings[109])) {
                isSender = true;
                filename = writeSimpleXml(request, strings[109]);
                sendXmlResponse(filename, type, response);
            }
        }

        // An empty filename means no writer ran or a writer failed; sendFile with null then writes
        // a fixed body at once instead of waiting.
        if (!isSender) {
            if (!filename.equalsIgnoreCase("")) {
                sendFile(response, filename);
            } else {
                sendFile(response, null);
            }
        }
    }

    // a request file is made only inside the output folder
    private File newOutputFile(String name) throws IOException {
        // getName returns only the last path component, so a name that holds a separator fails the
        // check; e.g. a/b.xml gives b.xml, which differs, and the IOException aborts the caller's
        // write and leaves its result empty.
        File file = new File(outputDir, name);
        if (!file.getName().equals(name))
            throw new IOException(name);
        return file;
    }

    /**
     * Builds one request document from a ;-separated list of parameter names and writes it to the
     * output folder. The type argument carries that list and status carries an optional value.
     * Returns the bare file name, or an empty string if building or writing failed.
     */
    private String writeRequestXml(String type, String name, String resource, String action, String status){
        String filename = "";
        try{
            // The name is resource, then _name when name is non-empty, then _ and the current
            // milliseconds, then a fixed suffix; e.g. resource r, name n and clock 12345 give
            // r_n_12345 plus the suffix.
            File outputFile = newOutputFile(resource+((name.equalsIgnoreCase("")? "" : "_" + name)+"_"+ System.currentTimeMillis())+strings[37]);
            Element request = new Element(strings[45]);
            request.setAttribute(strings[28],strings[46]);
            request.setAttribute(strings[26], strings[8]);
            // action is empty but never null when it comes from processRequest, because that
            // method maps a missing parameter to an empty string.
            request.setAttribute(strings[17], action);
            // StringTokenizer skips empty tokens, so a;b;;c yields the three elements a, b and c,
            // and an empty list yields no parameter elements at all.
            StringTokenizer stParams = new StringTokenizer(type,";");
            while (stParams.hasMoreTokens()){
                String param = stParams.nextToken();
                Element element = new Element(strings[49]);
                element.setAttribute(strings[22],param);
                // When status is present, this attribute goes on every parameter element, not only
                // on the first.
                if (status != null && !status.equalsIgnoreCase("")){
                    element.setAttribute(strings[21],status);
                }
                // A value child holding status is added for two resources when the parameter is
                // the resource plus either suffix, and for any resource when the parameter equals
                // one fixed name; other parameters get no children.
                if ((resource.equalsIgnoreCase(strings[54]) || resource.equalsIgnoreCase(strings[53]))
                        && (param.equalsIgnoreCase(resource + strings[56]) || param.equalsIgnoreCase(resource + strings[55]))){
                    Element valueElement = new Element(strings[40]);
                    valueElement.setText(status);
                    element.addContent(valueElement);
                } else if (param.equalsIgnoreCase(strings[38])){
                    Element valueElement = new Element(strings[40]);
                    valueElement.setText(status);
                    element.addContent(valueElement);
                }
                request.addContent(element);
            }
            Document docEle = new Document(request);
            XMLOutputter outputter = new XMLOutputter();
            String xmlString = outputter.outputString(docEle);
            // String.replace is a literal match, not a regex, and it rewrites every occurrence in
            // the serialized text, so the change applies to the whole document, not only to
            // element content.
            xmlString = xmlString.replace(strings[44], strings[13]);

            Writer out = null;
            FileWriter filewriter = null;
            try {
                // FileWriter uses the platform default charset. The name is recorded as soon as
                // write returns, and the buffered text reaches the file when close runs in the
                // finally block.
                filewriter = new FileWriter(outputFile);
                out = new BufferedWriter(filewriter);
                out.write(xmlString);
                filename = outputFile.getName();
            } catch (Exception se) {
                if (logger != null){
                    logger.LogThrown(strings[20], se);
                }else{
                    se.printStackTrace();
                }
                se = null;
            } finally {
                // Closing the BufferedWriter also closes the FileWriter under it, so the second
                // close below has no further effect; each close has its own catch, so one failure
                // does not skip the other.
                try {
                    if (out != null) {
                        out.close();
                    }
                    out = null;
                } catch (Exception e) {
                    if (logger != null){
                        logger.LogThrown(strings[47], e);
                    }else{
                        e.printStackTrace();
                    }
                }
                try {
                    if (filewriter != null) {
                        filewriter.close();
                    }
                    filewriter = null;
                } catch (Exception e) {
                    if (logger != null){
                        logger.LogThrown(strings[43], e);
                    }else{
                        e.printStackTrace();
                    }
                }
            }
            outputFile = null;
        }catch (Exception exc){
            if (logger != null){
                logger.LogThrown(strings[20], exc);
            }else{
                exc.printStackTrace();
            }
        }
        return filename;
    }

    /**
     * Builds a request whose children depend on type, the lower-cased resource from
     * processRequest, while resource here is the element name the caller derived from it. Returns
     * the bare file name or an empty string.
     */
    private String writeInfoXml(HttpServletRequest request, String resource, String type, String action) {
        String filename = "";
        try{
            String authkey = null;
            // logger is used here without a null check; if init failed, the NullPointerException
            // goes to the outer catch, which prints it and returns an empty name.
            logger.LogInfo(strings[42] + resource);
            String elementName = "";
            logger.LogInfo(strings[35] + type);
            // The key comes from one parameter, except for one resource name, which reads it from
            // a different parameter.
            if (!resource.equalsIgnoreCase(strings[16])) {
                authkey = request.getParameter(strings[21]);
            } else {
                authkey = request.getParameter(strings[11]);
            }
            // Named type, then _ and the milliseconds, then the suffix; unlike the other writers
            // the element name is not part of it, e.g. type t at clock 12345 gives t_12345.
            File outputFile = newOutputFile(type + "_" + System.currentTimeMillis() +strings[37]);
            Element request1 = new Element(strings[45]);
            request1.setAttribute(strings[28],strings[46]);
            // This attribute takes one of two table values, chosen by whether resource equals one
            // fixed entry.
            request1.setAttribute(strings[26], resource.equalsIgnoreCase(strings[38])?strings[8]: strings[15]);
            request1.setAttribute(strings[17], action);
            Element element = null;
            // Two types get fixed children placed before the resource element: six for the first
            // type and two for the second, each with the key on exactly one child.
            if (type.equalsIgnoreCase(strings[23])) {
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[25]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[24]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[10]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[7]);
                element.setAttribute(strings[21],authkey);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[33]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[19]);
                request1.addContent(element);
            } else if (type.equalsIgnoreCase(strings[31])) {
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[41]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[36]);
                element.setAttribute(strings[21],authkey);
                request1.addContent(element);
            }
            // The element named after resource is always added. It carries the key unless resource
            // equals the entry that instead gets a value child below.
            element = new Element(strings[49]);
            element.setAttribute(strings[22],resource);
            if (!resource.equalsIgnoreCase(strings[38]))
                element.setAttribute(strings[21],authkey);
            request1.addContent(element);
            // These trailing blocks append fixed children after the resource element; the first
            // two types add the same pair of children and the third adds eight.
            if (type.equalsIgnoreCase(strings[32])) {
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[27]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[14]);
                request1.addContent(element);
            }
            if (type.equalsIgnoreCase(strings[12])) {
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[27]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[14]);
                request1.addContent(element);
            }
            if (type.equalsIgnoreCase(strings[29])) {
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[33]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[48]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[18]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[39]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[25]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[24]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[9]);
                request1.addContent(element);
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[10]);
                request1.addContent(element);
            }
            // element now points at the last child created: the resource element, or the last
            // child of a trailing block if type matched one, so the value goes on that child. Its
            // text is one request parameter.
            if (resource.equalsIgnoreCase(strings[38])) {
                Element valueElement = new Element(strings[40]);
                valueElement.setText(request.getParameter(strings[30]));
                element.addContent(valueElement);
            }
            Document docEle = new Document(request1);
            XMLOutputter outputter = new XMLOutputter();
            String xmlString = outputter.outputString(docEle);
            xmlString = xmlString.replace(strings[44], strings[13]);

            Writer out = null;
            FileWriter filewriter = null;
            try {
                filewriter = new FileWriter(outputFile);
                out = new BufferedWriter(filewriter);
                out.write(xmlString);
                filename = outputFile.getName();
            } catch (Exception se) {
                if (logger != null){
                    logger.LogThrown(strings[34], se);
                }else{
                    se.printStackTrace();
                }
                se = null;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    out = null;
                } catch (Exception e) {
                    if (logger != null){
                        logger.LogThrown(strings[47], e);
                    }else{
                        e.printStackTrace();
                    }
                    e = null;
                }
                try {
                    if (filewriter != null) {
                        filewriter.close();
                    }
                    filewriter = null;
                } catch (Exception e) {
                    if (logger != null){
                        logger.LogThrown(strings[43], e);
                    }else{
                        e.printStackTrace();
                    }
                    e = null;
                }
            }
            outputFile = null;
        }catch (Exception exc){
            if (logger != null){
                logger.LogThrown(strings[20], exc);
            }else{
                exc.printStackTrace();
            }
            exc = null;
        }
        return filename;
    }

    /**
     * Builds a request with one child for the resource picked by type in processRequest, and fills
     * that child from request parameters. Returns the bare file name or an empty string.
     */
    private String writeSimpleXml(HttpServletRequest request, String resource) {
        String filename = "";
        try{
            logger.LogInfo(strings[42] + resource);
            // Named resource, then _ and the milliseconds, then the suffix; e.g. resource r at
            // clock 12345 gives r_12345.
            File outputFile = new File(outputDir, resource+"_" + System.currentTimeMillis() +strings[37]);
            Element request1 = new Element(strings[45]);
            request1.setAttribute(strings[28],strings[46]);
            request1.setAttribute(strings[26], strings[8]);
            // action is copied only when the parameter is present, so this attribute may be
            // missing from the document.
            if (request.getParameter(strings[17]) != null)
                request1.setAttribute(strings[17], request.getParameter(strings[17]));

            Element element = new Element(strings[49]);
            element.setAttribute(strings[22],resource);
            if (resource.equalsIgnoreCase(strings[65])) {
                String url = request.getParameter(strings[72]);
                // A missing password parameter makes length() throw. The outer catch logs it and
                // the method returns an empty name, so no file is written.
                String password = request.getParameter(strings[79]);
                // passwords longer than 8 characters are hashed in two parts
                if (password.length() > 8) {
                    // A password of 11 characters is split into its first 8 and last 3, each
                    // passed to cryptpw, and the two results are joined; a 20-character password
                    // splits into 8 and 12, never into more than two parts.
                    password = JCrypt.cryptpw(password.substring(0, 8)) + JCrypt.cryptpw(password.substring(8));
                } else password = JCrypt.cryptpw(password);
                element.setAttribute(strings[72], url);
                element.setAttribute(strings[79], password);
            }

            // Three request parameters are copied as attributes under their own parameter names;
            // an absent one is passed to setAttribute as null.
            if (resource.equalsIgnoreCase(strings[69])) {
                String path = request.getParameter(strings[77]);
                String tags = request.getParameter(strings[74]);
                String id = request.getParameter(strings[76]);
                element.setAttribute(strings[77], path);
                element.setAttribute(strings[74], tags);
                element.setAttribute(strings[76], id);
            } else if (resource.equalsIgnoreCase(strings[68])) {
                // For this type the request's mode attribute set above is overwritten, and the
                // child is replaced by an element with a different name, so the resource-named
                // child built earlier is discarded.
                request1.setAttribute(strings[26], strings[66]);
                String fileName = strings[67];
                element = new Element(fileName);
                // The key attribute is a fixed prefix followed by a parameter value; Java string
                // concatenation turns an absent parameter into the text null after the prefix.
                element.setAttribute(strings[21], strings[81] + request.getParameter(strings[31]));
                element.setAttribute(strings[71], "");
                element.setAttribute(strings[75], request.getParameter(strings[75]));
                element.setAttribute(strings[80], request.getParameter(strings[73]));
            }

            request1.addContent(element);
            Document docEle = new Document(request1);
            XMLOutputter outputter = new XMLOutputter();
            String xmlString = outputter.outputString(docEle);
            xmlString = xmlString.replace(strings[44], strings[13]);

            Writer out = null;
            FileWriter filewriter = null;
            try {
                filewriter = new FileWriter(outputFile);
                out = new BufferedWriter(filewriter);
                out.write(xmlString);
                filename = outputFile.getName();
            } catch (Exception se) {
                if (logger != null){
                    logger.LogThrown(strings[78], se);
                }else{
                    se.printStackTrace();
                }
                se = null;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    out = null;
                } catch (Exception e) {
                    if (logger != null){
                        logger.LogThrown(strings[47], e);
                    }else{
                        e.printStackTrace();
                    }
                    e = null;
                }
                try {
                    if (filewriter != null) {
                        filewriter.close();
                    }
                    filewriter = null;
                } catch (Exception e) {
                    if (logger != null){
                        logger.LogThrown(strings[43], e);
                    }else{
                        e.printStackTrace();
                    }
                    e = null;
                }
            }
            outputFile = null;
        }catch (Exception exc){
            if (logger != null){
                logger.LogThrown(strings[70], exc);
            }else{
                exc.printStackTrace();
            }
            exc = null;
        }
        return filename;
    }

    /**
     * Builds a request with one child named by resource, which holds one value child per
     * ;-separated entry of a request parameter. resource1 is the raw resource, used for the file
     * name and to choose the extra children.
     */
    private String writeTokenXml(HttpServletRequest request, String resource, String type, String resource1, String action) {
        String filename = "";
        try{
            // Named resource1, then _type when type is non-empty, then _ and the milliseconds,
            // then the suffix; e.g. resource1 r, empty type and clock 12345 give r_12345.
            File outputFile = newOutputFile(resource1+((type.equalsIgnoreCase("")? "" : "_" + type)+"_"+ System.currentTimeMillis())+strings[37]);
            Element request1 = new Element(strings[45]);
            request1.setAttribute(strings[28],strings[46]);
            request1.setAttribute(strings[26], strings[8]);
            request1.setAttribute(strings[17], action);

            Element element = new Element(strings[49]);
            element.setAttribute(strings[22],resource);
            String valuesList = request.getParameter(strings[30]);
            // For this type a single empty value child is added and the values parameter is
            // ignored. The test uses case-sensitive equals, unlike most comparisons in this class.
            if (type.equals(strings[106])) {
                Element valueElement = new Element(strings[40]);
                valueElement.setText("");
                element.addContent(valueElement);
            } else if (valuesList != null) {
                // StringTokenizer skips empty entries, so x;;y gives two value children; an absent
                // parameter gives none.
                StringTokenizer stValues = new StringTokenizer(valuesList, ";");
                while (stValues.hasMoreTokens()) {
                    String value = stValues.nextToken();
                    Element valueElement = new Element(strings[40]);
                    valueElement.setText(value);
                    element.addContent(valueElement);
                }
            }
            request1.addContent(element);
            // A fixed extra child is added for every resource1 except three names.
            if (!resource1.equalsIgnoreCase(strings[105]) &&
                    !resource1.equalsIgnoreCase(strings[102]) &&
                    !resource1.equalsIgnoreCase(strings[58])
                    ) {
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[101]);
                request1.addContent(element);
            }

            // A further fixed child follows when the element name resource, not resource1, equals
            // one table entry.
            if (resource.equalsIgnoreCase(strings[103])){
                element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[107]);
                request1.addContent(element);
            }

            Document docEle = new Document(request1);
            XMLOutputter outputter = new XMLOutputter();
            String xmlString = outputter.outputString(docEle);
            xmlString = xmlString.replace(strings[44], strings[13]);

            Writer out = null;
            FileWriter filewriter = null;
            try {
                filewriter = new FileWriter(outputFile);
                out = new BufferedWriter(filewriter);
                out.write(xmlString);
                // An exception while writing leaves filename empty here, the same as in the other
                // writers.
                filename = outputFile.getName();
            } catch (Exception se) {
                if (logger != null){
                    logger.LogThrown(strings[108], se);
                }else{
                    se.printStackTrace();
                }
                se = null;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    out = null;
                } catch (Exception e) {
                    if (logger != null){
                        logger.LogThrown(strings[47], e);
                    }else{
                        e.printStackTrace();
                    }
                    e = null;
                }
                try {
                    if (filewriter != null) {
                        filewriter.close();
                    }
                    filewriter = null;
                } catch (Exception e) {
                    if (logger != null){
                        logger.LogThrown(strings[43], e);
                    }else{
                        e.printStackTrace();
                    }
                    e = null;
                }
            }
            outputFile = null;
        }catch (Exception exc){
            if (logger != null){
                logger.LogThrown(strings[104], exc);
            }else{
                exc.printStackTrace();
            }
            exc = null;
        }
        return filename;
    }

    /**
     * Builds a form-style request that depends on resource: first an optional record child when a
     * flag parameter and a key are present, then either two children filled from many request
     * parameters or, for two resource names, a fixed list. Returns the bare file name or an empty
     * string.
     */
    private String writeFormXml(HttpServletRequest request, String resource, String type) {
        String filename = "";
        try{
            // Named type, resource and the milliseconds joined by _, then the suffix; e.g. type t,
            // resource r and clock 12345 give t_r_12345.
            File outputFile = newOutputFile(type+"_"+resource+"_"+ System.currentTimeMillis() +strings[37]);
            Element request1 = new Element(strings[45]);
            request1.setAttribute(strings[28],strings[46]);
            request1.setAttribute(strings[26], strings[8]);
            if (request.getParameter(strings[17]) != null)
                request1.setAttribute(strings[17], request.getParameter(strings[17]));

            // The record child is added only when one parameter equals a fixed table value and the
            // key parameter is present; otherwise this block adds nothing.
            if (request.getParameter(strings[145])!=null &&
                    request.getParameter(strings[145]).equals(strings[151])
                    && request.getParameter(strings[11]) != null){
                Element element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[164]);
                String token = request.getParameter(strings[11]);
                String name = request.getParameter(strings[142]);
                String desc = request.getParameter(strings[140]);
                String address = request.getParameter(strings[165]);
                String phone = request.getParameter(strings[161]);
                String webAddress = request.getParameter(strings[146]);
                String catId = request.getParameter(strings[126]);
                String picture = request.getParameter(strings[167]);
                String active = request.getParameter(strings[159]);
                element.setAttribute(strings[21], token);
                // If absent, name, address, phone and picture are stored as empty attributes; web
                // address, category id, description and active are added only when present and
                // non-empty.
                element.setAttribute(strings[137], name==null?"":name);
                element.setAttribute(strings[149], address==null?"":address);
                element.setAttribute(strings[139], phone==null?"":phone);
                if (webAddress!=null && !webAddress.equals(""))
                    element.setAttribute(strings[162], webAddress);
                if (catId!=null && !catId.equals(""))
                    element.setAttribute(strings[136], catId);
                // java.sql.Date.toString gives the current day in yyyy-mm-dd form, with no time
                // part.
                element.setAttribute(strings[169], new Date(System.currentTimeMillis()).toString());
                element.setAttribute(strings[116], picture==null?"":picture);
                if (desc!=null && !desc.equals(""))
                    element.setAttribute(strings[125], desc);
                // The parameter value itself is never copied into this attribute; any non-empty
                // value stores the same fixed table entry.
                if (active!=null && !active.equals(""))
                    element.setAttribute(strings[159],strings[151] );
                request1.addContent(element);
            }

            // Two resource names take the fixed-list branch at the end. Every other resource
            // builds two children, whose layout depends on whether resource equals one more entry.
            if (!resource.equals(strings[120]) &&
                    !resource.equals(strings[121])){
                if (!resource.equalsIgnoreCase(strings[31])) {
                    Element element = new Element(strings[49]);
                    element.setAttribute(strings[22],strings[122]);
                    // Uses one parameter unless it is empty, and then falls back to another. If
                    // the first parameter is absent, equals throws and the whole write fails with
                    // an empty result.
                    String custName = request.getParameter(strings[143]).equals("")?request.getParameter(strings[132]):request.getParameter(strings[143]);
                    // A trailing % is added, e.g. Ab becomes Ab%. An absent fallback gives null%
                    // through string concatenation, which is reset to %; a value that is the word
                    // null in any case is reset the same way.
                    String displayName = custName+ "%" ;
                    if (displayName.equalsIgnoreCase("null%")) {
                        displayName = "%";
                    }
                    element.addContent(new Element(strings[119]).setText(displayName));
                    String address = request.getParameter(strings[129]);
                    element.addContent(new Element(strings[153]).setText(address));
                    String district = request.getParameter(strings[138]);
                    // An empty district or province takes a table default; an absent parameter
                    // makes equalsIgnoreCase throw, which aborts the write.
                    if (district.equalsIgnoreCase("")) {
                        district = strings[130];
                    }
                    element.addContent(new Element(strings[133]).setText(district));
                    String province = request.getParameter(strings[160]);
                    if (province.equalsIgnoreCase("")) {
                        province = strings[123];
                    }
                    element.addContent(new Element(strings[168]).setText(province));
                    String cf = request.getParameter(strings[158]);
                    if (cf.equalsIgnoreCase("")) {
                        cf = "";
                    }
                    element.addContent(new Element(strings[148]).setText(cf));
                    String piva = request.getParameter(strings[147]);
                    if (piva.equalsIgnoreCase("")) {
                        piva = "";
                    }
                    element.addContent(new Element(strings[150]).setText(piva));
                    String cap = request.getParameter(strings[114]);
                    if (cap.equalsIgnoreCase("")) {
                        cap = "";
                    }
                    element.addContent(new Element(strings[113]).setText(cap));
                    String country = request.getParameter(strings[127]);
                    if (country.equalsIgnoreCase("")) {
                        country = strings[134];
                    }
                    element.addContent(new Element(strings[166]).setText(country));
                    String delivery = request.getParameter(strings[131]);
                    // A delivery value that is empty or equals one table entry is replaced by a
                    // default entry.
                    if (delivery.equalsIgnoreCase(strings[169])
                            || delivery.equalsIgnoreCase("")) {
                        delivery = strings[156];
                    }
                    element.addContent(new Element(strings[141]).setText(delivery));
                    request1.addContent(element);

                    // The second child repeats the first six values of the first child under a
                    // different element name, without the last three children.
                    element = new Element(strings[49]);
                    element.setAttribute(strings[22],strings[154]);
                    element.addContent(new Element(strings[119]).setText(displayName));
                    element.addContent(new Element(strings[153]).setText(address));
                    element.addContent(new Element(strings[133]).setText(district));
                    element.addContent(new Element(strings[168]).setText(province));
                    element.addContent(new Element(strings[148]).setText(cf));
                    element.addContent(new Element(strings[150]).setText(piva));
                    request1.addContent(element);
                } else {
                    Element element = new Element(strings[49]);
                    element.setAttribute(strings[22],strings[124]);
                    // The name follows the same rule as the other branch, but the first choice is
                    // read from a different parameter.
                    String custName = request.getParameter(strings[152]).equals("")?request.getParameter(strings[132]):request.getParameter(strings[152]);
                    String displayName = custName+ "%" ;
                    if (displayName.equalsIgnoreCase("null%")) {
                        displayName = "%";
                    }
                    element.addContent(new Element(strings[119]).setText(displayName));
                    String address = request.getParameter(strings[129]);
                    element.addContent(new Element(strings[153]).setText(address));
                    String district = request.getParameter(strings[138]);
                    if (district.equalsIgnoreCase("")) {
                        district = strings[130];
                    }
                    element.addContent(new Element(strings[133]).setText(district));
                    String province = request.getParameter(strings[160]);
                    if (province.equalsIgnoreCase("")) {
                        province = strings[123];
                    }
                    element.addContent(new Element(strings[168]).setText(province));
                    String cfpiva = request.getParameter(strings[155]);
                    // One combined value fills both of the children that the other branch fills
                    // from two separate parameters; if it is absent or empty, both children are
                    // empty.
                    if (cfpiva == null || cfpiva.equalsIgnoreCase("")) {
                        element.addContent(new Element(strings[148]).setText(""));
                        element.addContent(new Element(strings[150]).setText(""));
                    } else {
                        element.addContent(new Element(strings[148]).setText(cfpiva));
                        element.addContent(new Element(strings[150]).setText(cfpiva));
                    }
                    String cap = request.getParameter(strings[114]);
                    if (cap.equalsIgnoreCase("")) {
                        cap = "";
                    }
                    element.addContent(new Element(strings[113]).setText(cap));
                    String country = request.getParameter(strings[127]);
                    if (country.equalsIgnoreCase("")) {
                        country = strings[134];
                    }
                    element.addContent(new Element(strings[166]).setText(country));
                    request1.addContent(element);

                    // As in the other branch, the second child repeats the leading values of the
                    // first, here including the combined value twice.
                    element = new Element(strings[49]);
                    element.setAttribute(strings[22],strings[128]);
                    element.addContent(new Element(strings[119]).setText(displayName));
                    element.addContent(new Element(strings[153]).setText(address));
                    element.addContent(new Element(strings[133]).setText(district));
                    element.addContent(new Element(strings[168]).setText(province));
                    if (cfpiva == null || cfpiva.equalsIgnoreCase("")) {
                        element.addContent(new Element(strings[148]).setText(""));
                        element.addContent(new Element(strings[150]).setText(""));
                    } else {
                        element.addContent(new Element(strings[148]).setText(cfpiva));
                        element.addContent(new Element(strings[150]).setText(cfpiva));
                    }
                    request1.addContent(element);
                }
            } else {
                // A fixed list of six children that carry only a name; the second of the two
                // resource names adds a seventh child with a key taken from one request parameter.
                Element element = new Element(strings[49]);
                element.setAttribute(strings[22],strings[117]);
                request1.addContent(element);
                Element element1 = new Element(strings[49]);
                element1.setAttribute(strings[22],strings[115]);
                request1.addContent(element1);
                Element element2 = new Element(strings[49]);
                element2.setAttribute(strings[22],strings[25]);
                request1.addContent(element2);
                Element element3 = new Element(strings[49]);
                element3.setAttribute(strings[22],strings[24]);
                request1.addContent(element3);
                Element element4 = new Element(strings[49]);
                element4.setAttribute(strings[22],strings[9]);
                request1.addContent(element4);
                Element element5 = new Element(strings[49]);
                element5.setAttribute(strings[22],strings[144]);
                request1.addContent(element5);
                if (resource.equals(strings[121])){
                    Element element6 = new Element(strings[49]);
                    element6.setAttribute(strings[22],strings[135]);
                    element6.setAttribute(strings[21],request.getParameter(strings[118]));
                    request1.addContent(element6);
                }
            }
            Document docEle = new Document(request1);
            XMLOutputter outputter = new XMLOutputter();
            String xmlString = outputter.outputString(docEle);
            xmlString = xmlString.replace(strings[44], strings[13]);

            Writer out = null;
            FileWriter filewriter = null;
            try {
                filewriter = new FileWriter(outputFile);
                out = new BufferedWriter(filewriter);
                out.write(xmlString);
                filename = outputFile.getName();
            } catch (Exception se) {
                if (logger != null){
                    logger.LogThrown(strings[157], se);
                }else{
                    se.printStackTrace();
                }
                se = null;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    out = null;
                } catch (Exception e) {
                    if (logger != null){
                        logger.LogThrown(strings[47], e);
                    }else{
                        e.printStackTrace();
                    }
                    e = null;
                }
                try {
                    if (filewriter != null) {
                        filewriter.close();
                    }
                    filewriter = null;
                } catch (Exception e) {
                    if (logger != null){
                        logger.LogThrown(strings[43], e);
                    }else{
                        e.printStackTrace();
                    }
                    e = null;
                }
            }
            outputFile = null;
        }catch (Exception exc){
            if (logger != null){
                logger.LogThrown(strings[163], exc);
            }else{
                exc.printStackTrace();
            }
            exc = null;
        }
        return filename;
    }

    /**
     * Waits for the reply named filename in the input folder and writes its XML to the response.
     * It writes a fixed body on timeout, and a different fixed body at once when filename is null.
     * Returns false only when an exception reaches the outer catch, and tries to delete the reply
     * whenever a name was given.
     */
    private boolean sendFile(final HttpServletResponse response, final String filename) {

        boolean done = true;
        File file = null;
        try {
            if (filename != null) {
                file = new File(inputDir, filename);
                logger.LogInfo(strings[85]+file.getAbsolutePath());
                int waitCycles = maxWaitCycles;
                boolean waitDone = true;
                // Each pass without the file costs one count and 250 ms. After 240 misses waitDone
                // turns false and the loop leaves through the timeout branch, so the wait is
                // capped near 60 seconds.
                while (true) {
                    if (!file.exists()) {
                        waitCycles--;
                        Thread.sleep(250);
                        if (waitCycles != 0) {
                            continue;
                        }
                        waitDone = false;
                    }
                    if (waitDone) {
                        FileInputStream fis = null;
                        byte[] myBytes = null;
                        try {
                            fis = new FileInputStream(file.getAbsolutePath());
                            // The buffer is sized to the file's length at this moment and filled
                            // by a single read call.
                            myBytes = new byte[(int)file.length()];
                            fis.read(myBytes);
                        } catch (Exception e) {
                            if (logger != null){
                                logger.LogError(strings[90]+e.getMessage());
                            }else{
                                e.printStackTrace();
                            }
                            // The open and read are retried once after a 1 second pause; a second
                            // failure is only logged.
                            Thread.sleep(1000);
                            try {
                                fis = new FileInputStream(file.getAbsolutePath());
                                myBytes = new byte[(int)file.length()];
                                fis.read(myBytes);
                            } catch (Exception e1) {
                                if (logger != null){
                                    logger.LogThrown(strings[90], e);
                                }else{
                                    e.printStackTrace();
                                }
                            }
                        } finally {
                            try {
                                if (fis != null) {
                                    fis.close();
                                }
                                fis = null;
                            } catch (Exception e) {
                                if (logger != null){
                                    logger.LogThrown(strings[91], e);
                                }else{
                                    e.printStackTrace();
                                }
                            }
                        }
                        Document doc = null;
                        // The bytes are parsed and then written back through XMLOutputter, so the
                        // client gets a re-serialized copy of the reply rather than the raw file
                        // bytes.
                        if (myBytes != null) {
                            InputStream is = null;
                            SAXBuilder sax = new SAXBuilder();
                            // external entities are not resolved
                            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            try {
                                is = new ByteArrayInputStream(myBytes);
                                doc = sax.build(is);
                            } catch (Exception e) {
                                if (logger != null){
                                    logger.LogThrown(strings[90], e);
                                }else{
                                    e.printStackTrace();
                                }
                            } finally {
                                try {
                                    if (is != null) {
                                        is.close();
                                    }
                                    is = null;
                                } catch (Exception e) {
                                    if (logger != null){
                                        logger.LogThrown(strings[88], e);
                                    }else{
                                        e.printStackTrace();
                                    }
                                }
                            }
                            sax = null;
                            XMLOutputter outputter = new XMLOutputter();
                            String xmlString = outputter.outputString(doc);
                            doc = null;
                            // Encoding and content type are set before getWriter, because the
                            // servlet API applies the character encoding only to a writer obtained
                            // afterwards.
                            response.setCharacterEncoding(strings[83]);
                            response.setContentType(strings[86]);
                            PrintWriter out = null;
                            try {
                                out = response.getWriter();
                                out.print(xmlString);
                                out.flush();
                            } catch (Exception e) {
                                if (logger != null){
                                    logger.LogThrown(strings[92], e);
                                }else{
                                    e.printStackTrace();
                                }
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                    out = null;
                                } catch (Exception e) {
                                    if (logger != null){
                                        logger.LogThrown(strings[89], e);
                                    }else{
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Both the read path and the timeout path leave the loop after a single
                        // response write.
                        break;
                    } else {
                        // On timeout a fixed body from the table is written with the same content
                        // type but without setting the encoding.
                        PrintWriter out = null;
                        String xmlString = strings[82];
                        response.setContentType(strings[86]);
                        try {
                            out = response.getWriter();
                            out.print(xmlString);
                            out.flush();
                        } catch (Exception e) {
                            if (logger != null){
                                logger.LogThrown(strings[92], e);
                            }else{
                                e.printStackTrace();
                            }
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                                out = null;
                            } catch (Exception e) {
                                if (logger != null){
                                    logger.LogThrown(strings[89], e);
                                }else{
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                }
            } else {
                // No request file was written, so there is nothing to wait for and a different
                // fixed body is written at once.
                PrintWriter out = null;
                String xmlString = strings[87];
                response.setContentType(strings[86]);
                try {
                    out = response.getWriter();
                    out.print(xmlString);
                    out.flush();
                } catch (Exception e) {
                    if (logger != null){
                        logger.LogThrown(strings[92], e);
                    }else{
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        out = null;
                    } catch (Exception e) {
                        if (logger != null){
                            logger.LogThrown(strings[89], e);
                        }else{
                            e.printStackTrace();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Reached by exceptions outside the inner handlers, including an interrupted sleep;
            // done becomes false, but no error body is written here.
            if (logger != null){
                logger.LogThrown(strings[84], e);
            }else{
                e.printStackTrace();
            }
            done = false;
        } finally {
            try {
                if (file != null) {
                    // Deletion also runs after a timeout, when the file does not exist, and
                    // File.delete then just returns false.
                    file.delete();
                }
                file = null;
            } catch (Exception e) {
                if (logger != null){
                    logger.LogThrown(strings[90], e);
                }else{
                    e.printStackTrace();
                }
            }
        }
        return done;
    }

    /**
     * Works like sendFile, but the parsed reply is reshaped by one of the build methods chosen by
     * action, then written as text under its own content type.
     */
    private boolean sendXmlResponse(String filename, String action, HttpServletResponse response) {
        boolean done = true;
        File file = null;
        try {
            if (filename != null) {
                file = new File(inputDir, filename);
                // 240 × 250 / 100 = 600 polls of 100 ms, which is the same 60 second cap as in
                // sendFile.
                int waitCycles = maxWaitCycles * 250 / 100;
                while (!file.exists()) {
                    // The count is decremented before the test, so 600 sleeps happen before it
                    // drops below zero. Returning false here writes no body, but the finally block
                    // below still runs.
                    if (--waitCycles < 0)
                        return false;
                    Thread.sleep(100);
                }
                FileInputStream fis = null;
                byte[] myBytes = null;
                try {
                    fis = new FileInputStream(file.getAbsolutePath());
                    myBytes = new byte[(int)file.length()];
                    fis.read(myBytes);
                } catch (Exception e) {
                    if (logger != null){
                        logger.LogThrown(strings[110], e);
                    }else{
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                        fis = null;
                    } catch (Exception e) {
                        if (logger != null){
                            logger.LogThrown(strings[91], e);
                        }else{
                            e.printStackTrace();
                        }
                    }
                }
                String xmlString = "";
                if (myBytes != null) {
                    InputStream is = null;
                    SAXBuilder sax = new SAXBuilder();
                    // external entities are not resolved
                    sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    Document doc = null;
                    try {
                        is = new ByteArrayInputStream(myBytes);
                        doc = sax.build(is);
                    } catch (Exception e) {
                        if (logger != null){
                            logger.LogThrown(strings[110], e);
                        }else{
                            e.printStackTrace();
                        }
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                            is = null;
                        } catch (Exception e) {
                            if (logger != null){
                                logger.LogThrown(strings[88], e);
                            }else{
                                e.printStackTrace();
                            }
                        }
                    }
                    sax = null;
                    // If parsing failed, doc is null and getRootElement throws; the outer catch
                    // then logs it, returns false and writes no body.
                    Element root = doc.getRootElement();
                    doc = null;

                    // An action that matches none of the four leaves xmlString empty, so an empty
                    // body is sent.
                    if (action.equalsIgnoreCase(strings[65])) {
                        xmlString = buildListResponse(root);
                    } else if (action.equalsIgnoreCase(strings[109])) {
                        xmlString = buildTagResponse(root);
                    } else if (action.equalsIgnoreCase(strings[69])) {
                        xmlString = buildSingleResponse(root);
                    } else if (action.equalsIgnoreCase(strings[68])) {
                        xmlString = buildPathResponse(root);
                    }
                    // Only the content type is set here; unlike sendFile, no character encoding is
                    // set before getWriter.
                    response.setContentType(strings[111]);
                    PrintWriter out = null;
                    try {
                        out = response.getWriter();
                        out.print(xmlString);
                        out.flush();
                    } catch (Exception e) {
                        if (logger != null){
                            logger.LogThrown(strings[110], e);
                        }else{
                            e.printStackTrace();
                        }
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                            out = null;
                        } catch (Exception e) {
                            if (logger != null){
                                logger.LogThrown(strings[89], e);
                            }else{
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (logger != null){
                logger.LogThrown(strings[112], e);
            }else{
                e.printStackTrace();
            }
            done = false;
        } finally {
            try {
                if (file != null) {
                    file.delete();
                }
                file = null;
            } catch (Exception e) {
                if (logger != null){
                    logger.LogThrown(strings[90], e);
                }else{
                    e.printStackTrace();
                }
            }
        }
        return done;
    }

    /**
     * Builds text from the reply root: a fixed opening, then one entry per item child when the
     * status child's text equals a fixed value ignoring case, then a fixed closing. Any other
     * status returns only the opening, without the closing. With no status child, getChild returns
     * null and getText throws into the catch in sendXmlResponse.
     */
    private String buildListResponse(Element root){
        String response = strings[52];
        Element errorelement = root.getChild(strings[4]);
        if (errorelement.getText().equalsIgnoreCase(strings[2])){
            List<Element> items = root.getChildren(strings[5]);
            for (Element item : items){
                // An item without this attribute gives null, which is appended as the text null.
                String value = item.getAttributeValue(strings[50]);
                // Each entry ends in }, so every entry after the first is preceded by a comma.
                // Items x and y give opening, entry x, comma, entry y; each entry is a fixed
                // prefix, the attribute value, a double quote and }.
                if (response.endsWith("}")){
                    response = response + ",";
                }
                response = response + strings[51] + value+ '"' + "}";
            }
            response = response + strings[1];
        }
        return response;
    }

    /**
     * Same shape as buildListResponse, but with at most one entry, whose value is the status text
     * itself, which already equals the fixed value ignoring case.
     */
    private String buildSingleResponse(Element root){
        String response = strings[57];
        Element errorelement = root.getChild(strings[4]);
        if (errorelement.getText().equalsIgnoreCase(strings[2])){
            if (response.endsWith("}")){
                response = response + ",";
            }
            response = response + strings[51] + errorelement.getText()+ '"' + "}";
            response = response + strings[1];
        }
        return response;
    }

    /**
     * Same as buildListResponse, but with a different opening, entry prefix and item attribute.
     */
    private String buildTagResponse(Element root){
        String response = strings[6];
        Element errorelement = root.getChild(strings[4]);
        if (errorelement.getText().equalsIgnoreCase(strings[2])){
            List<Element> items = root.getChildren(strings[5]);
            for (Element item : items){
                String value = item.getAttributeValue(strings[0]);
                if (response.endsWith("}")){
                    response = response + ",";
                }
                response = response + strings[3] + value+ '"' + "}";
            }
            response = response + strings[1];
        }
        return response;
    }

    /**
     * Builds a one-entry text that holds the status and a folder path rooted at an environment
     * variable. It always sleeps 2 seconds before returning, whatever the status, which delays the
     * write in sendXmlResponse.
     */
    private String buildPathResponse(Element root) throws InterruptedException{
        String path;
        String response = strings[61];
        // System.getenv returns null for an unset variable, and the concatenation below turns that
        // into the text null at the start of the path.
        String rootPath = System.getenv(strings[60]);
        // The path is rootPath, three fixed folder names and a trailing separator, e.g. R/a/b/c/
        // on Unix.
        path = rootPath +File.separator+ strings[62] +File.separator+strings[58]+ File.separator+strings[31]+File.separator;
        Element errorelement = root.getChild(strings[4]);
        if (errorelement.getText().equalsIgnoreCase(strings[2])){
            if (response.endsWith("}")){
                response = response + ",";
            }
            // replaceAll treats its first argument as a regex. The replacement written \\| in
            // source is \| at run time, which inserts a literal |, so each match of the pattern
            // becomes |.
            response = response + strings[51] + errorelement.getText()+ '"' + "," + '"' + strings[63] + '"'+ ":" + '"'+ path.replaceAll(strings[59], "\\|") +'"' + "}";
            response = response + strings[1];
        }
        Thread.sleep(2000);
        return response;
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     * <p>
     * @param request servlet request
     * @param response servlet response
     * <p>
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST both go through processRequest, so parameters behave the same whether they
        // arrive in a query string or a form body.
        processRequest(request, response);
    }

    /** 
     * Handles the HTTP <code>POST</code> method.
     * <p>
     * @param request servlet request
     * @param response servlet response
     * <p>
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Returns a short description of the servlet.
     * <p>
     * @return a string containing servlet description
     */
    public String getServletInfo() {
        // The description is a table entry, set with the rest of the table when the class loads.
        return strings[64];
    }

    //<editor-fold defaultstate="collapsed" desc="String Decoder">
    private static String[] strings = {
         decode(toChars("f\013\036\003\013n")),
         decode(toChars("v9")),
         decode(toChars("d\017")),
         decode(toChars("Pf79#^(?t}\011")),
         decode(toChars("y\001\011\003\013\177")),
         decode(toChars("y\013\015")),
         decode(toChars("Pf79#^(?%\025N7*9)X!xl\034")),
         decode(toChars("X!(?\"t(3%3")),
         decode(toChars("L!.")),
         decode(toChars("F+>3+t(3%3")),
         decode(toChars("I6;8#t(3%3")),
         decode(toChars("A+8\011.O")),
         decode(toChars("M49\011!J73")),
         decode(toChars("N*99#B*=keb\027\025{\177\023qc{v\011")),
         decode(toChars("X!63$_\033;:+t4?$!D677)H!)")),
         decode(toChars("L!.\011#J0;")),
         decode(toChars("L!.\011-D&\0052&_%")),
         decode(toChars("G%41")),
         decode(toChars("G%8\011+B7.")),
         decode(toChars("^7?2\"X038&_-58\030G-)\"")),
         decode(toChars("n\026\010\031\025\013-4v$Y!;\"\"s\011\026\004\"Z1?%3\013")),
         decode(toChars("B ")),
         decode(toChars("E%73")),
         decode(toChars("B0?;")),
         decode(toChars("B0.\011+B7.")),
         decode(toChars("M49\011+B7.")),
         decode(toChars("_=*3")),
         decode(toChars("X!63$_\033;:+t4274N7")),
         decode(toChars("F+>#+N")),
         decode(toChars("B0.")),
         decode(toChars("[%(7*")),
         decode(toChars("H1)\"(F!(\011(Y ?$")),
         decode(toChars("M49")),
         decode(toChars("J4*:.H%.?(E\0336?4_")),
         decode(toChars("n\026\010\031\025\013-4v0Y-.3\016E\"5\016*Gd")),
         decode(toChars("\177\035\012\023g\026d")),
         decode(toChars("H1)\"(F!(\011(Y ?$\030[%(\")N6)")),
         decode(toChars("\005<7:")),
         decode(toChars("M-42\030D*\005!.")),
         decode(toChars("X=)\"\"F\0336?4_")),
         decode(toChars("{\005\010\027\012")),
         decode(toChars("H1)\"(F!(\011+B7.")),
         decode(toChars("y\001\011\031\022y\007\037vz\013")),
         decode(toChars("n6(95\013 /$.E#z0.G!-$._!(x$G+)3g")),
         decode(toChars("N*99#B*=ke~\020\034{\177\011")),
         decode(toChars("e\013\011d\030|\001\030\011\025n\025\017\023\024\177")),
         decode(toChars("H!")),
         decode(toChars("n6(95\013 /$.E#z92_j9:(X!z")),
         decode(toChars("F%.35B%6\011+B7.")),
         decode(toChars("z\021\037\004\036")),
         decode(toChars("Y!)#+_")),
         decode(toChars("Pf(34^(.t}\011")),
         decode(toChars("Pf*74X35$#y!)&(E7?t}p")),
         decode(toChars("X!(?\"")),
         decode(toChars("I6;8#")),
         decode(toChars("t(3%3")),
         decode(toChars("t ;\"&")),
         decode(toChars("Pf)9+^039)y!)&(E7?t}p")),
         decode(toChars("\\-4?#")),
         decode(toChars("w\030")),
         decode(toChars("o\013\016\033\006\177\026\023\016\030{\000\034\011\003b\026")),
         decode(toChars("Pf*75_*?$4y!)&(E7?t}p")),
         decode(toChars("[ <")),
         decode(toChars("[%.>")),
         decode(toChars("e\013\011dgh\001z%\"Y2633")),
         decode(toChars("H,?5,t4;%4\\+(2")),
         decode(toChars("^4>73N")),
         decode(toChars("h\021\011\002\010f\001\010\011\010y\000\037\004\024")),
         decode(toChars("X!.\0117J6.8\"Y7")),
         decode(toChars("^4>73N\0275:2_-58")),
         decode(toChars("n6(95\013-4v0Y-.3\024B)*:\"s)6lg")),
         decode(toChars("M-63)J)?")),
         decode(toChars("^7?$)J)?")),
         decode(toChars("F%383J-435t->")),
         decode(toChars("J'\005?#")),
         decode(toChars("B*)\"&G(?$\030B ")),
         decode(toChars("J'\0052\"X'(?7_-58")),
         decode(toChars("N2?83t->")),
         decode(toChars("n\026\010\031\025\013-4v0Y-.3\024B)*:\"s)6v")),
         decode(toChars("[%)%0D6>")),
         decode(toChars("F%4\"\"B*?$\030B ")),
         decode(toChars("B g")),
         decode(toChars("\027\012\025\005ut\023\037\024\030y\001\011\006\010e\027\037h{n\026\010\031\025\025\012\025\011\025n\027\012\031\011x\001fy\002y\026\025\004y\027k\024\031\024\031\033\015\023\005t\026\037\005\027d\012\011\023y")),
         decode(toChars("~\020\034{\177")),
         decode(toChars("n\026\010\031\025\032d38gX!42\001B(?v")),
         decode(toChars("|%3\".E#z0(Yd")),
         decode(toChars("_!\"\"hS)6")),
         decode(toChars("\027\012\025\005ut\023\037\024\030y\001\011\006\010e\027\037h{\004\012\025\005ut\023\037\024\030y\001\011\006\010e\027\037h")),
         decode(toChars("n6(95\013 /$.E#z?4\005'694Nd")),
         decode(toChars("n6(95\013 /$.E#z92_j9:(X!`v")),
         decode(toChars("n6(95\021d")),
         decode(toChars("n6(95\013 /$.E#z0.Xj9:(X!z")),
         decode(toChars("n\026\010\031\025\013-4v4N*>\020.G!z")),
         decode(toChars("H+40.L")),
         decode(toChars("h\001z\021\"_d")),
         decode(toChars("|!8\037)m+62\"Y")),
         decode(toChars("e\013\011d\030c\013\027\023")),
         decode(toChars("n6(95\013-4v.E-.lg")),
         decode(toChars("\\!8\032(L#?$")),
         decode(toChars("|!8\0312_\0025:#N6")),
         decode(toChars("H+40.Lj*$([")),
         decode(toChars("L!.\0065B*.35X")),
         decode(toChars("_-9=\"_7")),
         decode(toChars("H+7;\"X7;\011$C!9=\030G-)\"")),
         decode(toChars("n6(95\013-4v0Y-.3\023D/?8\037F(`v")),
         decode(toChars("O .\011$C!9=")),
         decode(toChars("E!-")),
         decode(toChars("L!.\011)H\033)9+^039)X")),
         decode(toChars("n\026\010\031\025\013-4v0Y-.3\023D/?8\037F(z")),
         decode(toChars("J'.?1N\03379#^(?\011+B7.")),
         decode(toChars("n\026\010\031\025\013-4v4N*>\016*G\026?%7D*)3g")),
         decode(toChars("J4*:.H%.?(Ek0%(E\177z5/J6)33\0261.0j\023")),
         decode(toChars("n\026\010\031\025\032d38gX!42\037F(\01034[+4%\"\013")),
         decode(toChars("g\015\027\037\023")),
         decode(toChars("G-7?3")),
         decode(toChars("H1)\"(F!(\011(Y ?$\030G-)\"")),
         decode(toChars("Y!<35N*93")),
         decode(toChars("A+8\011+B7.")),
         decode(toChars("O .\011.O")),
         decode(toChars("{\005\010\027\012tu")),
         decode(toChars("[6383t(3%3")),
         decode(toChars("[6383t >\"")),
         decode(toChars("A+8\0114N%(5/")),
         decode(toChars("\031}coj\032vwev")),
         decode(toChars("H1)\"(F!(\011(Y ?$4t7?75H,")),
         decode(toChars("O!)55B4.?(E")),
         decode(toChars("O+*\011#J0?")),
         decode(toChars("D\"<%\"_")),
         decode(toChars("H1)\"(F!(\011(Y ?$4t7?75H,\00582F")),
         decode(toChars("[%(7*\031")),
         decode(toChars("\032}mfj\033uwfv")),
         decode(toChars("D6>35i=")),
         decode(toChars("[%(7*\032")),
         decode(toChars("{\005\010\027\012tw")),
         decode(toChars("\\")),
         decode(toChars("A+8\011+B7.\011?t >\"")),
         decode(toChars("N*>\011#J0?\011#D4")),
         decode(toChars("H1)\"(F!(\011.O")),
         decode(toChars("[%(7*\030")),
         decode(toChars("E+.34")),
         decode(toChars("O!)5")),
         decode(toChars("{\005\010\027\012t\013\010\022\002y\006\003")),
         decode(toChars("H1)\"(F!(")),
         decode(toChars("X!;$$C\00233+O")),
         decode(toChars("O .\011+B7.")),
         decode(toChars("B*)35_")),
         decode(toChars("N*>")),
         decode(toChars("[%(7*\035")),
         decode(toChars("{\005\010\027\012tq")),
         decode(toChars("O!)\".E%.?(E\03332")),
         decode(toChars("{\005\010\027\012tr")),
         decode(toChars("]")),
         decode(toChars("X!;$$C\020?.3")),
         decode(toChars("{\005\010\027\012tv")),
         decode(toChars("A+8\0114N%(5/t*/;")),
         decode(toChars("H+>3")),
         decode(toChars("B*)35_\033>73Nd>34H")),
         decode(toChars("n\026\010\031\025\013-4v0Y-.3\001D67\016*Gd")),
         decode(toChars("[%(7*\036")),
         decode(toChars("[6383")),
         decode(toChars("[%(7*\037")),
         decode(toChars("E+.3")),
         decode(toChars("N*>\011#J0?")),
         decode(toChars("n6(95\013-4v0Y-.3\001D67\016*G~z")),
         decode(toChars("A+8\011.E7?$3")),
         decode(toChars("O!)\".E%.?(E")),
         decode(toChars("d\002\034\005\002\177")),
         decode(toChars("Y!<")),
         decode(toChars("{\005\010\027\012tp")),
         decode(toChars("B*)35_\033>73N")),
         decode(toChars("G-)\"")),
         decode(toChars("L!.\011")),
         decode(toChars("^7?$\030G-)\"\030H!894X")),
         decode(toChars("F+>3")),
         decode(toChars("^7?$")),
         decode(toChars("t-.3*")),
         decode(toChars("B0?;\030_-9=\"_7")),
         decode(toChars("t<\005?3_")),
         decode(toChars("Z1?$>")),
         decode(toChars("[!(0(Y);8$N7")),
         decode(toChars("t\";%.")),
         decode(toChars("^7?2\"X038&_-58")),
         decode(toChars("H1)\"(F!(\011+B7.m7J6.8\"Y\0336?4_")),
         decode(toChars("D4")),
         decode(toChars("O+*")),
         decode(toChars("X!;$$C")),
         decode(toChars("H+7;\"X7;\011$C!9=")),
         decode(toChars("E!-\011")),
         decode(toChars("M49\011+B7.m._0\005:.X0a45J*>\011+B7.m&[46?$J039)t(3%3\0201)3#N7.?)J039)t(3%3")),
         decode(toChars("L!.\011$D)*7)R\033>73J")),
         decode(toChars("F%.35B%6")),
         decode(toChars("N*.?3J"))

    };

    static {
        // Static initializers run in source order, so the table above is complete before this
        // block; label goes through the same toChars and decode steps.
        label = decode(toChars("e\013\011dgh\001"));
    }

    // a one-character string gets an extra mask; an empty one never leaves the loop
    private static char[] toChars(final String chars) {
        // Arrays of two or more characters are returned unchanged. Only a single character gets
        // the extra 0x47 mask, so its net mask after decode is 0x47 XOR 43 = 0x6C.
        char[] charArray = chars.toCharArray();
        int length;
        do {
            length = charArray.length;
            if (length >= 2) {
                return charArray;
            }
        } while (length == 0);
        charArray[0] ^= 0x47;
        return charArray;
    }

    // XORs every character with a key that repeats every five positions
    private static String decode(final char[] chars) {
        // Changes the array it is given in place; toChars passes a fresh array from toCharArray,
        // so the source literal itself is left unchanged.
        int length = chars.length;
        int i = 0;
        do {
            int key;
            // The key depends only on the position modulo 5; e.g. index 7 gives 7 % 5 = 2 and key
            // 90, and index 10 gives key 43 again.
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] ^= key;
            i++;
        } while (i < length);
        // intern returns the pooled instance, so equal decoded values share a single String
        // object.
        return String.valueOf(chars).intern();
    }
    //</editor-fold>
}
