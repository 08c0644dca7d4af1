/*
 * Handles GET and POST alike: it reads three request parameters, picks one of four writers that
 * turn request data into a JDOM XML file in the output directory under a timestamped name, and
 * then waits up to a minute for a file of the same name in the response directory. When that file
 * appears, its XML is read, parsed, written back as the response body, and the file is deleted. If
 * no request file is written, a fixed reply is sent instead. init loads a properties file to set
 * the logger and both directories. Every constant comes from the decodedStrings table by index,
 * and the static debugMode counter changes how branches, loops and error printing behave.
 */
package com.torbevex.nos2.analisi;

import com.torbevex.nos2.properties.TorbevexPropertiesFile;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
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
 * One servlet instance serves all requests, so the instance fields below are set in init and only
 * read afterwards; the save and send methods keep all request state in locals.
 */
public class Get extends HttpServlet
{
	/**
	 * 240 polls of 250 ms each cap the wait for a response file at 60 seconds.
	 */
	private final int maxPolls = 240;
	private final int maxLongPolls = 480;

	/**
	 * Holds the settings loaded in init; the logger path and both directories come from it.
	 */
	private TorbevexPropertiesFile properties;
	/**
	 * Directory where request files are written; newOutputFile resolves every name against it.
	 */
	private String outputDir = "";
	/**
	 * Directory polled for the reply; its file must have the same name as the request file
	 * returned by the save methods.
	 */
	private String responseDir = "";
	private String configDir="";
	private Logger logger = null;
    /**
     * Set in init from the real context path, with backslashes replaced, and written as an
     * attribute on the root of every request document.
     */
    private String webAppPath = "";
    /**
     * Prepended to the response text in sendResponseFile after the leading part is cut off, so the
     * text handed to the parser starts with this fixed header.
     */
    private static String xmlPrefix = decryptString(
        prepareKey("J\\}V4V\025`I+\037\014k\006zGM5\031x\023\015fT<\037\015b\006z#7C\026`T\\;")
    );
    /**
     * Static, so it is shared by every instance and request; zero is normal mode, and any other
     * value makes dispatch run every matching branch, saveTokens keep only the first token,
     * readFile stop after one chunk, and catch blocks also print stack traces.
     */
    public static int debugMode = 0;
	
    /**
     * Built once at class load; each use reads an entry by position, so inserting or removing an
     * entry shifts every later index and changes the meaning of each reference below it.
     */
    private static String[] decodedStrings;
    static {
        decodedStrings = 
        new String[] {
            decryptString(prepareKey("!\006gt-\002%jW<\023\021")),
			decryptString(prepareKey("\004\006uT*\002\020")),
			decryptString(prepareKey("3\021wT*LC")),
			decryptString(prepareKey("2,Qv\031\"1Lc\007&'Cd\034?1")),
			decryptString(prepareKey("8,V\011\007>,H~")),
			decryptString(prepareKey("\025\014k]1\021")),
			decryptString(prepareKey("\006\007c")),
			decryptString(prepareKey("\001\006gw7\021\004`I")),
			decryptString(prepareKey("\025\014k]1\021MuI7\006")),
			decryptString(prepareKey("7-Dw\021%*%|=\002C")),
            decryptString(prepareKey("!\006gr60\014i_=\004")),
			decryptString(prepareKey("&\"Wz\025),W\177\035$!\\")),
			decryptString(prepareKey("\006\002wZ5G")),
			decryptString(prepareKey("\006\002wZ5C")),
			decryptString(prepareKey("GZ2\013uFR(\013i")),
			decryptString(prepareKey("\031\005cH=\002")),
			decryptString(prepareKey("&\"Wz\025)V")),
			decryptString(prepareKey("\027\015dW!\005\012v")),
			decryptString(prepareKey("31Wt\012V\012k\033;\004\006dO=..Ii=\007\026`H,V")),
			decryptString(prepareKey("8,V\011\007!&Gd\01232P~\013\"")),
            decryptString(prepareKey("&\"Wz\025)R")),
			decryptString(prepareKey("\030\002h^")),
			decryptString(prepareKey("\031\021a^*4\032")),
			decryptString(prepareKey("\021\006q")),
			decryptString(prepareKey("\025\026vO7\033\006wd7\004\007`I+)\020`Z*\025\013")),
			decryptString(prepareKey("9%Ch\035\"")),
			decryptString(prepareKey("\004\006dW\010\027\027m")),
			decryptString(prepareKey("3\021wT*V\007pI1\030\004%T\036\037\017`l*\037\027`Iv\025\017jH=V")),
			decryptString(prepareKey("\005\006dI;\036%l^4\022")),
			decryptString(prepareKey("&\"Wz\025)P")),
            decryptString(prepareKey("\033\014aN4\023")),
			decryptString(prepareKey("\006\002wZ5@")),
			decryptString(prepareKey("\032\012hR,")),
			decryptString(prepareKey("&\"Wz\025)U")),
			decryptString(prepareKey("X\033hW")),
			decryptString(prepareKey("&\"Wz\025)Q")),
			decryptString(prepareKey("\037\007%_=\005\000")),
			decryptString(prepareKey("\006\002wZ5D")),
			decryptString(prepareKey("\034\014gd+\023\002wX0)\015pV")),
			decryptString(prepareKey("\002\032u^")),
            decryptString(prepareKey("\025\026vO7\033\006wd7\004\007`I")),
			decryptString(prepareKey("\036")),
			decryptString(prepareKey("\025\026vO7\033\006wd7\004\007`I+)\020`Z*\025\013ZU-\033")),
			decryptString(prepareKey("\006\002wZ5B")),
			decryptString(prepareKey(":*Hr\014")),
			decryptString(prepareKey("\034\014gd+\023\002wX0")),
			decryptString(prepareKey("\006\002wZ5E")),
			decryptString(prepareKey("&\"Wz\025)W")),
			decryptString(prepareKey("3\021wT*V\007pI1\030\004%T\027\003\027uN,!\021lO=\004MfW7\005\006%")),
			decryptString(prepareKey("'6@i\001")),
            decryptString(prepareKey("DZ<\002uGQ(\010i")),
			decryptString(prepareKey("\021\006qd<\027\027d")),
			decryptString(prepareKey("'6@i\001)-Dv\035V^%")),
			decryptString(prepareKey("3-Qr\0147C8\033")),
			decryptString(prepareKey("\037\007")),
			decryptString(prepareKey("8,V\011x\027\015dW1\005\012%H=\004\025i^,")),
			decryptString(prepareKey("#7C\026`V\023dI+\037\015b\033>\027\012i^<ZCw^,\004\032lU?V\024lO0V*VtuN[0\002uG")),
			decryptString(prepareKey("3\021wT*V\007pI1\030\004%T-\002MfW7\005\006%")),
			decryptString(prepareKey("#7C\026`")),
			decryptString(prepareKey("J-Jhj)4@y\007$&Vk\02780@\005dY-Jhj)4@y\007$&Vk\02780@\005")),
            decryptString(prepareKey("3\021wT*V\023dI+\037\015b\033,\036\006%I=\005\023jU+\023C")),
			decryptString(prepareKey("?0J\026`NV<\026i")),
			decryptString(prepareKey("J-Jhj)")),
			decryptString(prepareKey("31Wt\012V\012k\033+\023\015ai=\005\023jU+\023%lW=V")),
			decryptString(prepareKey("31Wt\012GClUx\005\006k_\012\023\020uT6\005\006CR4\023C")),
			decryptString(prepareKey("J-Jhj)4@y\007$&Vk\02780@\005d31Wt\012H-Jd\01230Ut\026%&9\024\035$1JifJLKt\013D<R~\032)1@h\0109-V~f")),
			decryptString(prepareKey("\002\006}Ow\016\016i")),
			decryptString(prepareKey("3\021wT*V\007pI1\030\004%R6\006\026q\025;\032\014v^x")),
			decryptString(prepareKey("\006\006wR7\022")),
			decryptString(prepareKey("8,V\011\007$&Ut\012\"<W~\011#&Vo")),
            decryptString(prepareKey("\020\023fd )\023mZ+\023\020ZO1\033\006v")),
			decryptString(prepareKey("\004\006uT*\002<kZ5\023")),
			decryptString(prepareKey("\001\006g")),
			decryptString(prepareKey("&&Wr\0272")),
			decryptString(prepareKey("$&Ut\012\"")),
			decryptString(prepareKey("3\021wT*V\007pI1\030\004%I=\027\007`Iv\025\017jH=V")),
			decryptString(prepareKey("3\021wT*V\021`Z<\037\015b\033,\036\006%I=\005\023jU+\023CcR4\023C")),
			decryptString(prepareKey("3\021wT*V\007pI1\030\004%L*\037\027`Iv\025\017jH=V")),
			decryptString(prepareKey("\004\006uT*\002\020Z")),
			decryptString(prepareKey("\021\006qd*\023\023jI,\005")),
            decryptString(prepareKey("\031\023")),
			decryptString(prepareKey("\034\014gd4\037\020qd )\007aO")),
			decryptString(prepareKey("\006\014vO9\014\012jU=)\005dH=)\017lH,")),
			decryptString(prepareKey("M\005uX\007\032\012vO")),
			decryptString(prepareKey("\007\026`I!")),
			decryptString(prepareKey("\004\006uT*\002")),
			decryptString(prepareKey("\037\016uR9\030\027j")),
			decryptString(prepareKey("\022\007q")),
			decryptString(prepareKey("\034\014g")),
			decryptString(prepareKey("\006\014vO9\014\012jU=")),
            decryptString(prepareKey("\005%lW=8\002h^xK^8\006x")),
			decryptString(prepareKey("M\004`O\007\032\012vO\007")),
			decryptString(prepareKey("\023\015qR,\027"))
        };
    }

    /**
     * The servlet container normally creates one instance, so this usually raises debugMode at
     * most once per load.
     */
    public Get()
    {
    	super();
    	// Reads the static flag at construction time only; a later change to
    	// OpenReport.debugEnabled does not change debugMode for an instance that already exists.
    	if (OpenReport.debugEnabled)
    		debugMode++;
    }

    /**
     * Runs once before any request; if it fails, the directories keep their empty defaults and the
     * logger stays null, so later errors go to printStackTrace.
     */
    @Override
	public void init()
	{
		properties = new TorbevexPropertiesFile();
		webAppPath=getServletContext().getRealPath("");
		// Example: a real path of C:\app\web becomes C:_app_web, so the stored attribute holds no
		// backslashes.
		webAppPath = webAppPath.replace("\\", "_");
    	FileInputStream inputStream = null;
		try
		{
	    	// String concatenation never yields null, so the check below always passes; a missing
	    	// environment variable only gives a path that does not exist, and the FileInputStream
	    	// throws into the catch.
	    	String resourcesDir = System.getenv().get(decodedStrings[4]) + File.separator + 
	        decodedStrings[5]+ File.separator + 
	        decodedStrings[8];
	    	
	        if (resourcesDir != null)
			{
		        inputStream = new FileInputStream(new File(resourcesDir));
		        properties.load(inputStream);
		        // The stream is closed and nulled here so the finally block does not close it a
		        // second time; the finally close only matters when load throws.
		        inputStream.close();
		        inputStream = null;
			}
	        
			// The logger is created after the properties load, so a failure while loading leaves
			// it null and the error is printed instead of logged.
			logger = new Logger(decodedStrings[9], properties.getProperty(decodedStrings[7]));
			// getProperty returns null for a missing key; new File(null, name) then resolves the
			// name against the working directory instead of an output directory.
			outputDir = properties.getProperty(decodedStrings[10]);
			responseDir = properties.getProperty(decodedStrings[0]);
            configDir = 
            System.getenv(decodedStrings[3]) + File.separator + decodedStrings[6] + File.separator + decodedStrings[1];
		}
		catch (Exception ex)
		{
			if (logger != null)
			{
				logger.LogThrown(decodedStrings[2], ex);
				if (debugMode != 0)
					ex.printStackTrace();
			}
			else ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
					inputStream = null;
				}
			}
			catch (Exception ex)
			{
				if (logger != null)
				{
					logger.LogThrown(decodedStrings[2], ex);
					if (debugMode != 0)
						ex.printStackTrace();
				}
				else ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds at most one request file (more in debug mode), logs the chosen name, and hands it to
	 * sendResponseFile, which blocks while it waits for the reply.
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
		String what = null;
		String how = null;
		try
		{
			// A missing parameter makes toLowerCase throw on null, and the catch turns that into
			// an empty string, so what is never null after this point.
			what = request.getParameter(decodedStrings[92]).toLowerCase();
		}
		catch (Exception ex)
		{
			what = "";
		}
		
		try
		{
			// Same null-to-empty rule as above; how is lowercased, but the comparisons below
			// ignore case anyway.
			how = request.getParameter(decodedStrings[80]).toLowerCase();
    	}
		catch (Exception ex)
		{
			how = "";
		}
		
		String idToken = null;
		try
		{
			// getParameter returns null rather than throwing when the parameter is absent, so
			// idToken can stay null; the check below tests for both null and empty.
			idToken = request.getParameter(decodedStrings[84]);
		}
		catch (Exception ex)
		{
			idToken = "";
		}
		
        // Stays empty unless a save method writes its file; an empty value leads to the fixed
        // reply at the end of the method.
        String fileName = "";
        // outside debug mode only the first matching request type is saved
        dispatch:
        {
	        // A non-empty idToken wins over how and what in normal mode: its file is saved and
	        // every other branch is skipped.
	        if (idToken != null && !idToken.equalsIgnoreCase(""))
	        {
	        	// idToken is passed as both the token list and the what argument, so the raw token
	        	// text also starts the file name; a token containing a path separator makes
	        	// newOutputFile throw, and nothing is saved.
	        	fileName = saveTokens(idToken, "", idToken);
	        	if (debugMode == 0)
	        		break dispatch;
	        	// Flips the global flag on each token request in debug mode; only constructors
	        	// that run later read it.
	        	OpenReport.debugEnabled = !OpenReport.debugEnabled;
	        }
	        
			if (how.equalsIgnoreCase(decodedStrings[79]))
			{
	        	if (what.equalsIgnoreCase(decodedStrings[87]))
				{
	        		// The token passed here is a fixed table entry, not request input; in debug
	        		// mode this branch, the next one and the generic save all run, and the last
	        		// one to write sets fileName.
	        		fileName = saveSimpleRequest(request, decodedStrings[81], how, what);
	        		if (debugMode == 0)
	        			break dispatch;
	        	}
	        	if (what.equalsIgnoreCase(decodedStrings[89]))
				{
					fileName = saveSimpleRequest(request, decodedStrings[82], how, what);
					if (debugMode == 0)
						break dispatch;
	        	}
				// The token list is built from a prefix, then what, then a fixed suffix for one
				// specific what value or an entry plus what again for any other; saveTokens later
				// splits this string on semicolons.
				fileName = saveTokens(decodedStrings[78] + what + (what.equalsIgnoreCase(decodedStrings[86]) ? decodedStrings[83] : 
				decodedStrings[91] + what), how, what);
				if (debugMode == 0)
					break dispatch;
	        }
	        if (how.equalsIgnoreCase(decodedStrings[85]))
	        {
	        	// Two what values go straight to the record writer; any other value gets the full
	        	// request file, and in debug mode a record file is also written and replaces
	        	// fileName.
	        	if (what.equalsIgnoreCase(decodedStrings[88]) || what.equalsIgnoreCase(decodedStrings[40]))
	        		fileName = saveRequestRecord(request, how, what);
	        	else
	        	{
	           		fileName = saveFullRequest(request, how, what);
		            if (debugMode != 0)
		            	fileName = saveRequestRecord(request, how, what);
	        	}
	        }
        }
        if (logger != null)
			logger.LogInfo(decodedStrings[90] + fileName);
        
        // A written file means a reply is expected; in debug mode the method does not return here,
        // so the fixed no-file reply is also sent through the same response.
        if (fileName != null && !fileName.equalsIgnoreCase(""))
        {
            sendResponseFile(response, fileName);
            if (debugMode == 0)
            	return;
        }
        sendResponseFile(response, null);
	}

	/**
	 * Rejects names with path parts: for a name such as x/y, getName returns y, which differs from
	 * x/y, so an IOException is thrown and the caller's outer catch leaves fileName empty.
	 */
	private File newOutputFile(String name)
	throws IOException
	{
		File file = new File(outputDir, name);
		if (!file.getName().equals(name))
			throw new IOException(name);
		return file;
	}

	/**
	 * Returns the written file's name, or an empty string when any step fails; the caller reads
	 * empty as no request saved.
	 */
	private String saveTokens(String idToken, String how, String what)
	{
		String fileName = "";
		try
		{
			// The part after what is added only for a non-empty how, so what abc with how "" gives
			// abc_<millis><suffix>; two calls in the same millisecond with the same what and how
			// get the same name, and the later write replaces the earlier one.
			File outputFile = newOutputFile(
					what + ( how.equalsIgnoreCase("") ? "" : ("_" + how)) + 
					"_" + 
					System.currentTimeMillis() + decodedStrings[34]);
	
			//create root
			Element rootElement = new Element(decodedStrings[19]); 
			rootElement.setAttribute(decodedStrings[30], decodedStrings[17]);
			rootElement.setAttribute(decodedStrings[39], decodedStrings[23]);
			rootElement.setAttribute(decodedStrings[26], webAppPath);
	
			// StringTokenizer skips empty tokens, so a;;b gives two child elements, a and b, and
			// an empty string gives none.
			StringTokenizer st = new StringTokenizer(idToken, ";");
			while (st.hasMoreTokens())
			{
				String currentToken = st.nextToken();
				Element attribute = new Element(decodedStrings[49]);
				attribute.setAttribute(decodedStrings[21], currentToken);
			
				rootElement.addContent(attribute);
				// in debug mode only the first token is saved
				if (debugMode != 0)
					break;
			}
			
			Document doc = new Document(rootElement);
		
			XMLOutputter serializer = new XMLOutputter();
		
			String ret = serializer.outputString(doc);
	
			FileWriter out = null;
			BufferedWriter bw = null;
			try
			{
				// FileWriter encodes with the platform default charset, so the file's bytes depend
				// on the server's locale settings.
				out = new FileWriter(outputFile);
				bw = new BufferedWriter(out);
				bw.write(ret);
				// The name is recorded before the buffered text is flushed; the flush happens when
				// bw is closed in the finally block, so a failing close is logged but the name is
				// still returned.
				fileName = outputFile.getName();
			}
			catch (Exception ex)
			{
				if (logger != null)
				{
					logger.LogThrown(decodedStrings[18], ex);
					if (debugMode != 0)
						ex.printStackTrace();
				}
				else ex.printStackTrace();
			}
			finally
			{
				try
				{
					// Closing the BufferedWriter also closes the FileWriter under it; the later
					// close of out has no effect on a stream that is already closed.
					if (bw != null)
						bw.close();
					bw = null;
				}
				catch (Exception ex)
				{
					if (logger != null)
					{
						logger.LogThrown(decodedStrings[48], ex);
						if (debugMode != 0)
							ex.printStackTrace();
					}
					else ex.printStackTrace();
				}
				try
				{
					if (out != null)
						out.close();
					out = null;
				}
				catch (Exception ex)
				{
					if (logger != null)
					{
						logger.LogThrown(decodedStrings[27], ex);
						if (debugMode != 0)
							ex.printStackTrace();
					}
					else ex.printStackTrace();
				}
			}
		} catch(Exception ex)
		{
			if (logger != null)
			{
				logger.LogThrown(decodedStrings[2], ex);
				if (debugMode != 0)
					ex.printStackTrace();
			}
			else ex.printStackTrace();
		}
		return fileName;
	}

	/**
	 * Writes one element whose token is the fixed value chosen by the caller, plus one request
	 * parameter; the file name has no how part.
	 */
	private String saveSimpleRequest(HttpServletRequest request, String idToken, String how, String what)
	{
		String fileName = "";
		try
		{
			if (logger != null)
				logger.LogInfo(decodedStrings[52] + idToken);
			
			String policonsulto = "";
			String motivoRifiuto = "";
			
			if (logger != null)
				logger.LogInfo(decodedStrings[53] + what);
		        
		    // The parameter is read as is, so an absent value reaches setAttribute as null.
		    motivoRifiuto = request.getParameter(decodedStrings[12]);
		    
			// The name is what, then an underscore, the time in milliseconds and the suffix, so
			// two requests in the same millisecond with the same what share one file.
			File outputFile = newOutputFile(
					what + 
					"_" + 
					System.currentTimeMillis() + decodedStrings[34]);
	
			Element rootElement = new Element(decodedStrings[19]); 
			rootElement.setAttribute(decodedStrings[30], decodedStrings[17]);
			rootElement.setAttribute(decodedStrings[39], decodedStrings[51]);
			rootElement.setAttribute(decodedStrings[26], webAppPath);
	
			Element attribute = new Element(decodedStrings[49]);
			attribute.setAttribute(decodedStrings[21], idToken);
			attribute.setAttribute(decodedStrings[54], motivoRifiuto);
	
			rootElement.addContent(attribute);
			
			Document doc = new Document(rootElement);
			
			XMLOutputter serializer = new XMLOutputter();
			
			String ret = serializer.outputString(doc);
		
			FileWriter out = null;
			BufferedWriter bw = null;
			try
			{
				out = new FileWriter(outputFile);
				bw = new BufferedWriter(out);
				bw.write(ret);
				fileName = outputFile.getName();
			}
			catch (Exception ex)
			{
				if (logger != null)
				{
					logger.LogThrown(decodedStrings[18], ex);
					if (debugMode != 0)
						ex.printStackTrace();
				}
				else ex.printStackTrace();
			}
			finally
			{
				try
				{
					if (bw != null)
						bw.close();
					bw = null;
				}
				catch (Exception ex)
				{
					if (logger != null)
					{
						logger.LogThrown(decodedStrings[48], ex);
						if (debugMode != 0)
							ex.printStackTrace();
					}
					else ex.printStackTrace();
				}
				try
				{
					if (out != null)
						out.close();
					out = null;
				}
				catch (Exception ex)
				{
					if (logger != null)
					{
						logger.LogThrown(decodedStrings[27], ex);
						if (debugMode != 0)
							ex.printStackTrace();
					}
					else ex.printStackTrace();
				}
			}
		} catch(Exception ex)
		{
			if (logger != null)
			{
				logger.LogThrown(decodedStrings[2], ex);
				if (debugMode != 0)
					ex.printStackTrace();
			}
			else ex.printStackTrace();
		}
		return fileName;
	}
	
	/**
	 * Copies five request parameters into text children under a different root element and type
	 * from the token writers; the phone child is added only for tokens with one particular prefix.
	 */
	private String saveFullRequest(HttpServletRequest request, String how, String what)
	{
		String fileName = "";
		try
		{
			File outputFile = newOutputFile(
					what + 
					"_" + 
					how + 
					"_" + 
					System.currentTimeMillis() + decodedStrings[34]);
	
			//create root
			Element rootElement = new Element(decodedStrings[69]); 
			rootElement.setAttribute(decodedStrings[39], decodedStrings[72]);
			rootElement.setAttribute(decodedStrings[30], decodedStrings[17]);
			rootElement.setAttribute(decodedStrings[26], webAppPath);
	
			String idToken = request.getParameter(decodedStrings[71]);
			// Defaulting to an empty string keeps the startsWith test below from failing on a null
			// token.
			if (idToken == null)
				idToken = "";
			String motivoRifiuto = request.getParameter(decodedStrings[12]);
			String multipleText = request.getParameter(decodedStrings[37]);
			String singleText = request.getParameter(decodedStrings[46]);
			String phoneText = request.getParameter(decodedStrings[43]);
			String requestXML = request.getParameter(decodedStrings[68]);
			
			Element attribute = new Element(decodedStrings[74]);
			attribute.setAttribute(decodedStrings[21], idToken);
			
			Element attachment = new Element(decodedStrings[73]);
			// Text content is escaped when serialized, so an XML parameter is stored as text
			// rather than as child elements.
			attachment.setText(requestXML);
			attribute.addContent(attachment);
			
			Element aCodice = new Element(decodedStrings[20]);
			aCodice.setText(motivoRifiuto);
			attribute.addContent(aCodice);
			
			Element aMultipla = new Element(decodedStrings[35]);
			aMultipla.setText(multipleText);
			attribute.addContent(aMultipla);
		
			Element aSingola = new Element(decodedStrings[29]);
			aSingola.setText(singleText);
			attribute.addContent(aSingola);
			// The token is lowercased before the prefix test, so the match ignores case on the
			// token side.
			if (idToken.toLowerCase().startsWith(decodedStrings[70]))
			{
				Element aTelefono = new Element(decodedStrings[47]);
				aTelefono.setText(phoneText);
				attribute.addContent(aTelefono);
			}
			rootElement.addContent(attribute);
	
			Document doc = new Document(rootElement);
	
			XMLOutputter serializer = new XMLOutputter();
		
			String ret = serializer.outputString(doc);
	
			FileWriter out = null;
			BufferedWriter bw = null;
			try
			{
				out = new FileWriter(outputFile);
				bw = new BufferedWriter(out);
				bw.write(ret);
				fileName = outputFile.getName();
			}
			catch (Exception ex)
			{
				if (logger != null)
				{
					logger.LogThrown(decodedStrings[18], ex);
					if (debugMode != 0)
						ex.printStackTrace();
				}
				else ex.printStackTrace();
			}
			finally
			{
				try
				{
					if (bw != null)
						bw.close();
					bw = null;
				}
				catch (Exception ex)
				{
					if (logger != null)
					{
						logger.LogThrown(decodedStrings[48], ex);
						if (debugMode != 0)
							ex.printStackTrace();
					}
					else ex.printStackTrace();
				}
				try
				{
					if (out != null)
						out.close();
					out = null;
				}
				catch (Exception ex)
				{
					if (logger != null)
					{
						logger.LogThrown(decodedStrings[27], ex);
						if (debugMode != 0)
							ex.printStackTrace();
					}
					else ex.printStackTrace();
				}
			}
		} catch(Exception ex)
		{
			if (logger != null)
			{
				logger.LogThrown(decodedStrings[2], ex);
				if (debugMode != 0)
					ex.printStackTrace();
			}
			else ex.printStackTrace();
		}
		return fileName;
	}
	
	/**
	 * Writes two sibling elements with the same name: the first carries every field, and the
	 * second repeats six of them under a second token; the token pair depends on whether what
	 * equals one specific value.
	 */
	private String saveRequestRecord(HttpServletRequest request, String how, String what)
	{
		String fileName = "";
		try
		{
			File outputFile = newOutputFile(
					what + 
					"_" + 
					how + 
					"_" + 
					System.currentTimeMillis() + decodedStrings[34]);
	
			Element rootElement = new Element(decodedStrings[19]); 
			rootElement.setAttribute(decodedStrings[30], decodedStrings[17]);
			rootElement.setAttribute(decodedStrings[39], decodedStrings[23]);
			rootElement.setAttribute(decodedStrings[26], webAppPath);
	
			Element attribute = new Element(decodedStrings[49]);
			String token = (what.equalsIgnoreCase(decodedStrings[40]) ? decodedStrings[24] : decodedStrings[45]);
			attribute.setAttribute(decodedStrings[21], token);
			
			// Uses the first parameter unless it is absent or empty, and falls back to the second
			// one otherwise.
			String motivoRifiuto = (request.getParameter(decodedStrings[28]) == null || request.getParameter(decodedStrings[28]).equals("")) ?
				request.getParameter(decodedStrings[12]) : 
				request.getParameter(decodedStrings[28]);
			
			// Example: a value of AB becomes %AB%; a missing value becomes %null%, which the test
			// below reduces to %, and because the test ignores case, a literal NULL also becomes
			// %.
			motivoRifiuto = "%" + 
				motivoRifiuto + 
				"%";
			if (motivoRifiuto.equalsIgnoreCase("%null%"))
				motivoRifiuto = "%";
			Element aCodice = new Element(decodedStrings[20]).setText(motivoRifiuto);
			attribute.addContent(aCodice);
			
			// Unlike the fields below, this one has no default, so an absent parameter is passed
			// on as null.
			String multipla = request.getParameter(decodedStrings[37]);	
			Element aMultipla = new Element(decodedStrings[35]).setText(multipla);
			attribute.addContent(aMultipla);
	
			String singola = request.getParameter(decodedStrings[46]);
			// An empty or missing value is replaced by a fixed default entry; the phone, zone and
			// contact phone fields below follow the same pattern with their own defaults.
			if (singola == null || singola.equalsIgnoreCase(""))
				singola = decodedStrings[14];
			
			Element aSingola = new Element(decodedStrings[29]).setText(singola);
			attribute.addContent(aSingola);
	
			String telefono = request.getParameter(decodedStrings[43]);
			if (telefono == null || telefono.equalsIgnoreCase(""))
				telefono = decodedStrings[50];
			Element aTelefono = new Element(decodedStrings[47]).setText(telefono);
			attribute.addContent(aTelefono);
	
			String codiceReval = request.getParameter(decodedStrings[13]);
			// Null and empty both end up as an empty string, so this child always has text; the
			// same holds for the two fields after it.
			if (codiceReval == null || codiceReval.equalsIgnoreCase(""))
				codiceReval = "";
			Element aCodiceReval = new Element(decodedStrings[16]).setText(codiceReval);
			attribute.addContent(aCodiceReval);
	
			String codiceCont = request.getParameter(decodedStrings[31]);
			if (codiceCont == null || codiceCont.equalsIgnoreCase(""))
				codiceCont = "";
			Element aCodiceCont = new Element(decodedStrings[33]).setText(codiceCont);
			attribute.addContent(aCodiceCont);
	
			String dataCont = request.getParameter(decodedStrings[32]);
			if (dataCont == null || dataCont.equalsIgnoreCase(""))
				dataCont = "";
			Element aDataCont = new Element(decodedStrings[44]).setText(dataCont);
			attribute.addContent(aDataCont);
	
			String zonaCont = request.getParameter(decodedStrings[15]);
			if (zonaCont == null || zonaCont.equalsIgnoreCase(""))
				zonaCont = decodedStrings[41];
			Element aZonaCont = new Element(decodedStrings[25]).setText(zonaCont);
			attribute.addContent(aZonaCont);
	
			String telefonoCont = request.getParameter(decodedStrings[22]);
			if (telefonoCont == null || telefonoCont.equalsIgnoreCase(""))
				telefonoCont = decodedStrings[36];
			Element aTelefonoCont = new Element(decodedStrings[11]).setText(telefonoCont);
			attribute.addContent(aTelefonoCont);
	
			rootElement.addContent(attribute);
	
			// The second element leaves out the date, zone and contact phone fields that the first
			// one carries.
			Element attribIniziale = new Element(decodedStrings[49]);
			token = (what.equalsIgnoreCase(decodedStrings[40]) ? decodedStrings[42] : decodedStrings[38]);
			attribIniziale.setAttribute(decodedStrings[21], token);
	
			// New elements are needed because a JDOM element can have only one parent; adding the
			// first set again would throw.
			aCodice = new Element(decodedStrings[20]).setText(motivoRifiuto);
			attribIniziale.addContent(aCodice);
	
			aMultipla = new Element(decodedStrings[35]).setText(multipla);
			attribIniziale.addContent(aMultipla);
	
			aSingola = new Element(decodedStrings[29]).setText(singola);
			attribIniziale.addContent(aSingola);
	
			aTelefono = new Element(decodedStrings[47]).setText(telefono);
			attribIniziale.addContent(aTelefono);
	
			aCodiceReval = new Element(decodedStrings[16]).setText(codiceReval);
			attribIniziale.addContent(aCodiceReval);
	
			aCodiceCont = new Element(decodedStrings[33]).setText(codiceCont);
			attribIniziale.addContent(aCodiceCont);
	
			rootElement.addContent(attribIniziale);
	
			Document doc = new Document(rootElement);
			XMLOutputter serializer = new XMLOutputter();
			String ret = serializer.outputString(doc);
		
			FileWriter out = null;
			BufferedWriter bw = null;
			try
			{
				out = new FileWriter(outputFile);
				bw = new BufferedWriter(out);
				bw.write(ret);
				fileName = outputFile.getName();
			}
			catch (Exception ex)
			{
				if (logger != null)
				{
					logger.LogThrown(decodedStrings[18], ex);
					if (debugMode != 0)
						ex.printStackTrace();
				}
				else ex.printStackTrace();
			}
			finally
			{
				try
				{
					if (bw != null)
						bw.close();
					bw = null;
				}
				catch (Exception ex)
				{
					if (logger != null)
					{
						logger.LogThrown(decodedStrings[48], ex);
						if (debugMode != 0)
							ex.printStackTrace();
					}
					else ex.printStackTrace();
				}
				try
				{
					if (out != null)
						out.close();
					out = null;
				}
				catch (Exception ex)
				{
					if (logger != null)
					{
						logger.LogThrown(decodedStrings[27], ex);
						if (debugMode != 0)
							ex.printStackTrace();
					}
					else ex.printStackTrace();
				}
			}
		} catch(Exception ex)
		{
			if (logger != null)
			{
				logger.LogThrown(decodedStrings[2], ex);
				if (debugMode != 0)
					ex.printStackTrace();
			}
			else ex.printStackTrace();
		}
		return fileName;
	}
	
	/**
	 * Sends one of three bodies: the parsed reply file, a fixed timeout reply, or a fixed reply
	 * when no name is given; it returns false only when an exception reaches the outer catch, and
	 * processRequest ignores the result.
	 */
	private boolean sendResponseFile(HttpServletResponse response, String fileName)
	{
		boolean ret = true;

		File file = null;

		try
        {
            if (fileName != null)
            {
                file = (new File(responseDir, fileName));
                
                // wait for the response file, polling every 250 ms
				boolean exists = true;
                // The counter drops before each sleep, so a missing file costs 240 sleeps before
                // exists becomes false; a file that is already there costs none.
                int goal = maxPolls;
                while (!file.exists())
                {
	            	goal--;
					// An interrupt during the sleep goes to the outer catch, which returns false;
					// the finally block still deletes the file.
					Thread.sleep(250);
					if (goal == 0)
					{
						exists = false;
		            	break;
					}
				}
    			if (exists)
    			{
    				String data = readFile(file);
    				// Drops everything before the first occurrence of a marker entry; if the
    				// marker is absent, indexOf returns -1, substring throws, and the outer catch
    				// ends the call with no body written.
    				String xml = data.substring(data.indexOf(decodedStrings[62]));
    				xml = xmlPrefix + xml;
                
                    SAXBuilder builder = new SAXBuilder(); 	// create a builder instance
                    // With both features off, the parser does not load external general or
                    // parameter entities declared in the reply.
                    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            
                    InputStream input = null;
                    org.jdom.Document document = null;
                    try
                    {
                        // Parses with one charset first; on failure it logs a warning and tries a
                        // second charset, and if that also fails, document stays null.
                        input = new ByteArrayInputStream(xml.getBytes(decodedStrings[58]));
                        document = builder.build(input);
                    }
                    catch (Exception ex)
                    {
                        if (logger != null)
                            logger.LogWarning(decodedStrings[56]);
                        else ex.printStackTrace();
                        try
                        {
                        	input = new ByteArrayInputStream(xml.getBytes(decodedStrings[61]));
                            document = builder.build(input);
                        }
                        catch (Exception ex2)
                        {
                            if (logger != null)
                                logger.LogThrown(decodedStrings[60], ex2);
                            else ex2.printStackTrace();
                        }
                    }
                    finally
                    {
                    	try
                        {
                            if (input != null)
                                input.close();
                            input = null;
                        }
                        catch (Exception ex)
                        {
                            if (logger != null)
                                logger.LogThrown(decodedStrings[67], ex);
                            else ex.printStackTrace();
                        }
                    }
					XMLOutputter outputterNew = new XMLOutputter();
					String ret1 = outputterNew.outputString(document);
					
					// All three branches use the same content type entry, so clients get one type
					// whether the reply was found, timed out or was never expected.
					response.setContentType(decodedStrings[66]);
					PrintWriter out = null;
					try
					{
						out = response.getWriter();
						out.print(ret1);
						out.flush();
					}
					catch (Exception ex)
					{
						if (logger != null)
							logger.LogThrown(decodedStrings[63], ex);
						else ex.printStackTrace();
					}
					finally
					{
						try
						{
							if (out != null)
								out.close();
							out = null;
						}
						catch (Exception ex)
						{
							if (logger != null)
								logger.LogThrown(decodedStrings[57], ex);
							else ex.printStackTrace();
						}
					}
                }
                else
				{
					// Timeout reply: the file never appeared within the poll limit, so a fixed
					// body is sent instead of parsed content.
					String ret1 = decodedStrings[65];
					
					response.setContentType(decodedStrings[66]);
					PrintWriter out = null;
					try
					{
						out = response.getWriter();
						out.print(ret1);
						out.flush();
					}
					catch (Exception ex)
					{
						if (logger != null)
							logger.LogThrown(decodedStrings[64], ex);
						else ex.printStackTrace();
					}
					finally
					{
						try
						{
							if (out != null)
								out.close();
							out = null;
						}
						catch (Exception ex)
						{
							if (logger != null)
								logger.LogThrown(decodedStrings[57], ex);
							else ex.printStackTrace();
						}
					}
				}
            }
            else
			{
				// Reply for a call with no file name; processRequest makes this call when no
				// request file was written.
				String ret1 = decodedStrings[59];
				
				response.setContentType(decodedStrings[66]);
				PrintWriter out = null;
				try
				{
					out = response.getWriter();
					out.print(ret1);
					out.flush();
				}
				catch (Exception ex)
				{
					if (logger != null)
						logger.LogThrown(decodedStrings[64], ex);
					else ex.printStackTrace();
				}
				finally
				{
					try
					{
						if (out != null)
							out.close();
						out = null;
					}
					catch (Exception ex)
					{
						if (logger != null)
							logger.LogThrown(decodedStrings[57], ex);
						else ex.printStackTrace();
					}
				}
			}
        }
        catch (Exception ex)
        {
			if (logger != null)
				logger.LogThrown(decodedStrings[63], ex);
			else ex.printStackTrace();
            ret = false;
        }
        finally
        {
            // Deletion runs on every path that set file, including a timeout, so each reply file
            // is used once; deleting a file that does not exist just returns false.
            try
            {
                if (file != null)
                    file.delete();
                file = null;
            }
            catch (Exception ex)
            {
				if (logger != null)
					logger.LogThrown(decodedStrings[2], ex);
				else ex.printStackTrace();    
            }
        }
		
        return ret;
    }

    /**
     * Reads the file into a string in chunks of 2048 chars; if the first attempt fails, it waits
     * one second and tries once more, and it returns an empty string if both attempts fail.
     */
    private String readFile(File srcFile)
    throws IOException, InterruptedException
    {
		String ret = "";
		FileReader input = null;
		StringWriter output = null;
		try
		{
			input = new FileReader(srcFile);
			output = new StringWriter();

			int c = 0;
    	    char[] buffer = new char[2048];

			// read returns -1 at end of file; each pass copies only the c chars it actually read,
			// so a short last chunk is copied correctly.
			while ((c = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, c);
				// in debug mode only the first chunk is read
				if (debugMode != 0)
					break;
			}
			output.flush();
			ret = output.toString();
		}
		catch (Exception ex)
		{
			if (logger != null)
			{
				logger.LogError(decodedStrings[2] + ex.getMessage());
				if (debugMode != 0)
					ex.printStackTrace();
			}
			else ex.printStackTrace();
			// The one-second pause sits between the failed first read and the single retry; an
			// interrupt here is thrown to the caller, as the method signature allows.
			Thread.sleep(1000L);
			try
			{
				input = new FileReader(srcFile);
				output = new StringWriter();

				int c = 0;
	    	    char[] buffer = new char[2048];

				while ((c = input.read(buffer)) != -1)
				{
					output.write(buffer, 0, c);
					if (debugMode != 0)
						break;
				}
				output.flush();
				ret = output.toString();
			}
			catch (Exception ex2)
			{
				if (logger != null)
				{
					logger.LogThrown(decodedStrings[76], ex2);
					if (debugMode != 0)
						ex2.printStackTrace();
				}
				else ex2.printStackTrace();
			}
		}
		finally
		{
			try
			{
				if (input != null)
					input.close();
	    	    input = null;
			}
			catch (Exception ex)
			{
				if (logger != null)
				{
					logger.LogThrown(decodedStrings[75], ex);
					if (debugMode != 0)
						ex.printStackTrace();
				}
				else ex.printStackTrace(); 
			}
			try
			{
				if (output != null)
					output.close();
				output = null;
			}
			catch (Exception ex)
			{
				if (logger != null)
				{
					logger.LogThrown(decodedStrings[77], ex);
					if (debugMode != 0)
						ex.printStackTrace();
				}
				else ex.printStackTrace();
			}
		}
		
		return ret;
    }

    /**
     * GET and POST both go to processRequest, so the same parameters give the same result
     * whichever method is used.
     */
    @Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
		processRequest(request, response);
	}

    @Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
	{
		processRequest(request, response);
	}

    /**
     * Returns a fixed table entry as the description the container reports for this servlet.
     */
    @Override
	public String getServletInfo()
	{
		return decodedStrings[55];
	}
	
    // single-character entries carry an extra XOR on their only character
    private static char[] prepareKey(java.lang.String s) {
        // toCharArray returns a new array, so decryptString can change it in place without
        // touching the literal.
        final char[] arr = s.toCharArray();
        if (arr.length == 1)
            arr[0] ^= 0x58;
        return arr;
    }

    // XORs each character with a five-value rolling key
    private static java.lang.String decryptString(final char[] arr) {
        // The key cycles through five values by i % 5; for example, index 7 gives 7 % 5 = 2 and
        // key 5, and index 5 uses 118 again; XOR with the same key undoes itself.
        for(int i = 0, l = arr.length; i < l; i++){
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 88;
                    break;
            }
            arr[i] ^= key;
        }
        // intern returns the canonical instance, so an entry equal to another string constant is
        // the same object.
        return (new java.lang.String(arr)).intern();
    }
}
