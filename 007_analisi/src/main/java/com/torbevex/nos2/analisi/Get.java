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

public class Get extends HttpServlet
{
	private final int maxPolls = 240;
	private final int maxLongPolls = 480;

	private TorbevexPropertiesFile properties;
	private String outputDir = "";
	private String responseDir = "";
	private String configDir="";
	private Logger logger = null;
    private String webAppPath = "";
    private static String xmlPrefix = decryptString(
        prepareKey("")
    );
    public static int debugMode = 0;
	
    private static String[] decodedStrings;
    static {
        decodedStrings = 
        new String[] {
            decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
            decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
            decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
            decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
            decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
            decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
            decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
            decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
            decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey("")),
            decryptString(prepareKey("")),
			decryptString(prepareKey("")),
			decryptString(prepareKey(""))
        };
    }

    public Get()
    {
    	super();
    	if (OpenReport.debugEnabled)
    		debugMode++;
    }

    @Override
	public void init()
	{
		properties = new TorbevexPropertiesFile();
		webAppPath=getServletContext().getRealPath("");
		webAppPath = webAppPath.replace("", "");
    	FileInputStream inputStream = null;
		try
		{
	    	String resourcesDir = System.getenv().get(decodedStrings[4]) + File.separator + 
	        decodedStrings[5]+ File.separator + 
	        decodedStrings[8];
	    	
	        if (resourcesDir != null)
			{
		        inputStream = new FileInputStream(new File(resourcesDir));
		        properties.load(inputStream);
		        inputStream.close();
		        inputStream = null;
			}
	        
			logger = new Logger(decodedStrings[9], properties.getProperty(decodedStrings[7]));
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
	
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
		String what = null;
		String how = null;
		try
		{
			what = request.getParameter(decodedStrings[92]).toLowerCase();
		}
		catch (Exception ex)
		{
			what = "";
		}
		
		try
		{
			how = request.getParameter(decodedStrings[80]).toLowerCase();
    	}
		catch (Exception ex)
		{
			how = "";
		}
		
		String idToken = null;
		try
		{
			idToken = request.getParameter(decodedStrings[84]);
		}
		catch (Exception ex)
		{
			idToken = "";
		}
		
        String fileName = "";
        // outside debug mode only the first matching request type is saved
        dispatch:
        {
	        if (idToken != null && !idToken.equalsIgnoreCase(""))
	        {
	        	fileName = saveTokens(idToken, "", idToken);
	        	if (debugMode == 0)
	        		break dispatch;
	        	OpenReport.debugEnabled = !OpenReport.debugEnabled;
	        }
	        
			if (how.equalsIgnoreCase(decodedStrings[79]))
			{
	        	if (what.equalsIgnoreCase(decodedStrings[87]))
				{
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
				fileName = saveTokens(decodedStrings[78] + what + (what.equalsIgnoreCase(decodedStrings[86]) ? decodedStrings[83] : 
				decodedStrings[91] + what), how, what);
				if (debugMode == 0)
					break dispatch;
	        }
	        if (how.equalsIgnoreCase(decodedStrings[85]))
	        {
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
        
        if (fileName != null && !fileName.equalsIgnoreCase(""))
        {
            sendResponseFile(response, fileName);
            if (debugMode == 0)
            	return;
        }
        sendResponseFile(response, null);
	}

	private File newOutputFile(String name)
	throws IOException
	{
		File file = new File(outputDir, name);
		if (!file.getName().equals(name))
			throw new IOException(name);
		return file;
	}

	private String saveTokens(String idToken, String how, String what)
	{
		String fileName = "";
		try
		{
			File outputFile = newOutputFile(
					what + ( how.equalsIgnoreCase("") ? "" : ("" + how)) + 
					"" + 
					System.currentTimeMillis() + decodedStrings[34]);
	
			//create root
			Element rootElement = new Element(decodedStrings[19]); 
			rootElement.setAttribute(decodedStrings[30], decodedStrings[17]);
			rootElement.setAttribute(decodedStrings[39], decodedStrings[23]);
			rootElement.setAttribute(decodedStrings[26], webAppPath);
	
			StringTokenizer st = new StringTokenizer(idToken, "");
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
		        
		    motivoRifiuto = request.getParameter(decodedStrings[12]);
		    
			File outputFile = newOutputFile(
					what + 
					"" + 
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
	
	private String saveFullRequest(HttpServletRequest request, String how, String what)
	{
		String fileName = "";
		try
		{
			File outputFile = newOutputFile(
					what + 
					"" + 
					how + 
					"" + 
					System.currentTimeMillis() + decodedStrings[34]);
	
			//create root
			Element rootElement = new Element(decodedStrings[69]); 
			rootElement.setAttribute(decodedStrings[39], decodedStrings[72]);
			rootElement.setAttribute(decodedStrings[30], decodedStrings[17]);
			rootElement.setAttribute(decodedStrings[26], webAppPath);
	
			String idToken = request.getParameter(decodedStrings[71]);
			String motivoRifiuto = request.getParameter(decodedStrings[12]);
			String multipleText = request.getParameter(decodedStrings[37]);
			String singleText = request.getParameter(decodedStrings[46]);
			String phoneText = request.getParameter(decodedStrings[43]);
			String requestXML = request.getParameter(decodedStrings[68]);
			
			Element attribute = new Element(decodedStrings[74]);
			attribute.setAttribute(decodedStrings[21], idToken);
			
			Element attachment = new Element(decodedStrings[73]);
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
	
	private String saveRequestRecord(HttpServletRequest request, String how, String what)
	{
		String fileName = "";
		try
		{
			File outputFile = newOutputFile(
					what + 
					"" + 
					how + 
					"" + 
					System.currentTimeMillis() + decodedStrings[34]);
	
			Element rootElement = new Element(decodedStrings[19]); 
			rootElement.setAttribute(decodedStrings[30], decodedStrings[17]);
			rootElement.setAttribute(decodedStrings[39], decodedStrings[23]);
			rootElement.setAttribute(decodedStrings[26], webAppPath);
	
			Element attribute = new Element(decodedStrings[49]);
			String token = (what.equalsIgnoreCase(decodedStrings[40]) ? decodedStrings[24] : decodedStrings[45]);
			attribute.setAttribute(decodedStrings[21], token);
			
			String motivoRifiuto = request.getParameter(decodedStrings[28]).equals("") ?
				request.getParameter(decodedStrings[12]) : 
				request.getParameter(decodedStrings[28]);
			
			motivoRifiuto = "" + 
				motivoRifiuto + 
				"";
			if (motivoRifiuto.equalsIgnoreCase(""))
				motivoRifiuto = "";
			Element aCodice = new Element(decodedStrings[20]).setText(motivoRifiuto);
			attribute.addContent(aCodice);
			
			String multipla = request.getParameter(decodedStrings[37]);	
			Element aMultipla = new Element(decodedStrings[35]).setText(multipla);
			attribute.addContent(aMultipla);
	
			String singola = request.getParameter(decodedStrings[46]);
			if (singola.equalsIgnoreCase(""))
				singola = decodedStrings[14];
			
			Element aSingola = new Element(decodedStrings[29]).setText(singola);
			attribute.addContent(aSingola);
	
			String telefono = request.getParameter(decodedStrings[43]);
			if (telefono.equalsIgnoreCase(""))
				telefono = decodedStrings[50];
			Element aTelefono = new Element(decodedStrings[47]).setText(telefono);
			attribute.addContent(aTelefono);
	
			String codiceReval = request.getParameter(decodedStrings[13]);
			if (codiceReval.equalsIgnoreCase(""))
				codiceReval = "";
			Element aCodiceReval = new Element(decodedStrings[16]).setText(codiceReval);
			attribute.addContent(aCodiceReval);
	
			String codiceCont = request.getParameter(decodedStrings[31]);
			if (codiceCont.equalsIgnoreCase(""))
				codiceCont = "";
			Element aCodiceCont = new Element(decodedStrings[33]).setText(codiceCont);
			attribute.addContent(aCodiceCont);
	
			String dataCont = request.getParameter(decodedStrings[32]);
			if (dataCont.equalsIgnoreCase(""))
				dataCont = "";
			Element aDataCont = new Element(decodedStrings[44]).setText(dataCont);
			attribute.addContent(aDataCont);
	
			String zonaCont = request.getParameter(decodedStrings[15]);
			if (zonaCont.equalsIgnoreCase(""))
				zonaCont = decodedStrings[41];
			Element aZonaCont = new Element(decodedStrings[25]).setText(zonaCont);
			attribute.addContent(aZonaCont);
	
			String telefonoCont = request.getParameter(decodedStrings[22]);
			if (telefonoCont.equalsIgnoreCase(""))
				telefonoCont = decodedStrings[36];
			Element aTelefonoCont = new Element(decodedStrings[11]).setText(telefonoCont);
			attribute.addContent(aTelefonoCont);
	
			rootElement.addContent(attribute);
	
			Element attribIniziale = new Element(decodedStrings[49]);
			token = (what.equalsIgnoreCase(decodedStrings[40]) ? decodedStrings[42] : decodedStrings[38]);
			attribIniziale.setAttribute(decodedStrings[21], token);
	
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
                int goal = maxPolls;
                while (!file.exists())
                {
	            	goal--;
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
    				String xml = data.substring(data.indexOf(decodedStrings[62]));
    				xml = xmlPrefix + xml;
                
                    SAXBuilder builder = new SAXBuilder(); 	// create a builder instance
                    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            
                    InputStream input = null;
                    org.jdom.Document document = null;
                    try
                    {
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

    @Override
	public String getServletInfo()
	{
		return decodedStrings[55];
	}
	
    // single-character entries carry an extra XOR on their only character
    private static char[] prepareKey(java.lang.String s) {
        final char[] arr = s.toCharArray();
        if (arr.length == 1)
            arr[0] ^= 0x58;
        return arr;
    }

    // XORs each character with a five-value rolling key
    private static java.lang.String decryptString(final char[] arr) {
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
        return (new java.lang.String(arr)).intern();
    }
}
