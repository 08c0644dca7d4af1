/*
 * Builds job data as JDOM elements from two sources: database timing rows and job XML files on
 * disk. getAllJobTimes runs the "get_all_jobs" query and, for each job id, regroups the rows from
 * getJobTimes into one job element with phase children. getJobXML reads "<id>.XML" from the
 * configured jobs folder and parses it. It takes the "lot" part and transforms it with an XSL
 * stylesheet, renames some tags and texts, reparses the result, and stamps it with a last_modified
 * time looked up by job id. Both methods get a connection from the database manager and return it
 * in a finally block, so the manager, the SQL properties and the configuration must be non-null
 * before either runs.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
 * Builds job XML documents and collects job and phase timing data from the database.
 */
public class FPWRequest
{
	/**
	 * Error sink; where it is null, most handlers fall back to printStackTrace.
	 */
	private Logger                m_oLogger                = null;
	/**
	 * Hands out JDBC connections; each query path gives its connection back through
	 * closeConnection in a finally block.
	 */
	private DatabaseManager       m_oDatabaseManager       = null;
	/**
	 * Maps query keys such as "get_all_jobs" and "select_customer_order_by_code" to SQL text.
	 */
	private XMLQueryProperties    m_oXMLSqlProperties      = null;
	/**
	 * Gives a 19-character local time with a 24-hour clock, used only for the last_modified
	 * attribute.
	 */
	private SimpleDateFormat      m_oExtendDateFormat      = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	/**
	 * Source of the jobs folder path used by getJobXML.
	 */
	private NOS2Configuration     m_oNOS2Configuration     = null;
	
	/**
	 * Returns one "job" element per row of get_all_jobs, or null if anything in the query or the
	 * regrouping throws.
	 */
	private List getAllJobTimes()
	{

		ArrayList   oRowlist           = new ArrayList();
		String      sSqlQuery          = "";
		PreparedStatement   oPreparedStatement   = null;
	    ResultSet           oResultSet           = null;
		Connection          oConnection          = null;

		List         oJobList           = null;
		Element      oJobElement        = null;
		Element      oPhaseElement      = null;
		String       sJobId             = "";
		String       sPhaseId           = "";
		Iterator     oJobIter           = null;
		Element      oRowElment         = null;
		
		// Without a connection nothing is queried and the empty list is returned, which differs
		// from the null that signals a failure.
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_all_jobs");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

				oResultSet = oPreparedStatement.executeQuery();
				
				while ( oResultSet.next() )
				{
		            sJobId       = oResultSet.getString("job_id");
		            
            		// getJobTimes gets a throwaway "job" element whose text is the id; each entry
            		// of its result is cast to Element and read for "phase" and "job" children
            		// below.
            		oJobList = getJobTimes( ( new Element( "job" ) ).setText( sJobId ), true );
            		oJobElement = new Element("job");
            		oJobElement.setAttribute( "id", sJobId );
            		
            		for ( oJobIter = oJobList.iterator(); oJobIter.hasNext(); )
            		{
            			oRowElment = (Element) oJobIter.next();
            			// The phase id is read before the phase and job children are removed, so
            			// only the timing children stay; for example, a row with children job J1,
            			// phase P2 and start becomes <phase id="P2"> holding just start.
            			sPhaseId = oRowElment.getChildText("phase");
            			oRowElment.removeChild("phase");
            			oRowElment.removeChild("job");
            			oPhaseElement = new Element("phase");
            			oPhaseElement.setAttribute("id", sPhaseId );
            			// The remaining children are copied rather than moved, because JDOM
            			// content can belong to only one parent at a time.
            			oPhaseElement.addContent( oRowElment.cloneContent() );
            			oJobElement.addContent( oPhaseElement );
            		}
            		oRowlist.add( oJobElement );
				}

			}
			catch ( Exception e )
			{
				if ( m_oLogger != null )
				{
					m_oLogger.LogThrown( "ERROR in getJobTimes ", e );
				}
				else
				{
					e.printStackTrace();
				}
				// Partial results are dropped, so callers get null for any failure, including one
				// thrown inside getJobTimes.
				oRowlist = null;
			}
			finally
			{
				// Each close has its own try, so a failure closing one resource does not stop the
				// others or the connection from being closed.
				try
				{
					if ( oPreparedStatement != null )
					{
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				}
				catch ( Exception oError )
				{
					if ( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oError );
					}
					else
					{
						oError.printStackTrace();
					}
				}
				
				try
				{
					if ( oResultSet != null )
					{
						oResultSet.close();
					}
					oResultSet = null;
				}
				catch ( Exception oError )
				{
					if ( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during oResultSet.close ", oError );
					}
					else
					{
						oError.printStackTrace();
					}
				}
				
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch ( Exception oError )
				{
					if ( m_oLogger != null )
					{
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oError );
					}
					else
					{
						oError.printStackTrace();
					}
				}
			}
		}
		return oRowlist;
	}
	
	/**
	 * Returns the root of the transformed job document, without its barcode child and with a
	 * last_modified attribute; returns null when the file does not exist or a step fails before
	 * that root is obtained.
	 */
	private Element getJobXML( String sId )
	{
		Element                  oLotElement            = null;
		Element                  oResultElement         = null;
		
		try
		{
			
			File oXmlJobsFolder = new File( m_oNOS2Configuration.getJobsFolder() );
			// The name is the id plus an uppercase ".XML" suffix; for example, id A12 looks for
			// A12.XML in the jobs folder.
			File oJobFile = new File( oXmlJobsFolder, sId + ".XML" );

			if ( oJobFile.exists() )
			{
				FileInputStream oFileInputStream = null;
				byte[] fileContent = null;
				try
				{
					oFileInputStream = new FileInputStream(oJobFile.getAbsolutePath());
					// The buffer is sized from the file length cast to int and filled by one read
					// call; on FileNotFoundException the same read is repeated once after a
					// one-second sleep.
					fileContent = new byte[(int)oJobFile.length()];
					oFileInputStream.read(fileContent);
				}
				catch ( FileNotFoundException fnf )
				{
					m_oLogger.LogError("ERROR: " + fnf.getMessage());
					// retry once after a short pause
					java.lang.Thread.sleep(1*1000);
					try
					{
						oFileInputStream = new FileInputStream(oJobFile.getAbsolutePath());
						fileContent = new byte[(int)oJobFile.length()];
						oFileInputStream.read(fileContent);
					}
					catch ( FileNotFoundException fnf2 )
					{
						m_oLogger.LogThrown("ERROR: ", fnf2);
					}
					finally
					{
						try
						{
							oFileInputStream.close();
						}
						catch (Exception e)
						{
							m_oLogger.LogError("ERROR: " + e.getMessage());
						}
						oFileInputStream = null;
					}
				}
				finally
				{
					try
					{
						oFileInputStream.close();
					}
					catch (Exception e)
					{
						m_oLogger.LogError("ERROR: " + e.getMessage());
					}
					oFileInputStream = null;
				}
				byte[] the_xml = fileContent;
				if ( the_xml != null )
				{
					InputStream            is                 = new ByteArrayInputStream( the_xml );
					SAXBuilder             builder            = new SAXBuilder();
					Document               document           = null;

					// External general and parameter entities are turned off, so entity references
					// are not resolved from outside the file.
					builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
					builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

					try
					{
						document = builder.build( is );
					}
					catch ( Exception e )
					{
						m_oLogger.LogError("ERROR " + e.getMessage());
						// On a failed first parse, the bytes are decoded with the platform default
						// charset, trimmed of surrounding whitespace (for example before the XML
						// declaration), and parsed again as UTF-8.
						try
						{
							is = new ByteArrayInputStream( new String( the_xml ).trim().getBytes("UTF-8") );
							document = builder.build( is );
						}
						catch ( Exception ex )
						{
							m_oLogger.LogThrown("ERROR ",ex );
						}
					}
					finally
					{
						if ( is != null )
						{
							is.close();
							is = null;
						}
					}
					try
					{
						// Prefers a detached copy of the root's "lot" child; if there is none,
						// getChild returns null and clone throws, so the catch copies the whole
						// root instead.
						oLotElement = (Element) document.getRootElement().getChild("lot").clone();
					}
					catch ( Exception e )
					{
						oLotElement = (Element) document.getRootElement().clone();
					}
					
					if ( oLotElement != null )
					{
						// The chosen element is serialized to a string to serve as the transform
						// input.
						String                 sXmlDoc                                = ( new XMLOutputter() ).outputString( oLotElement );
						
						// The stylesheet path is <NOS2_HOME>/xsl/fpp2nrl_2.0.xsl, read from the
						// environment on every call.
						String                 sXslFolder                             = (String) System.getenv().get("NOS2_HOME") + File.separator + "xsl";
						String                 sXslFileName                           = sXslFolder + File.separator + "fpp2nrl_2.0.xsl";
						File                   oXslFile                               = new File ( sXslFileName );
						
						Source                 oXslFileSource                         = null;
						TransformerFactory     oTransformerFactory                    = null;
						Transformer            oTransformer                           = null;
						
						try
						{
							oXslFileSource      = new StreamSource( oXslFile );
							oTransformerFactory = TransformerFactory.newInstance();
							// The stylesheet is compiled on every call to this method; compile
							// errors are logged and not rethrown.
							oTransformer        = oTransformerFactory.newTransformer( oXslFileSource );
							oXslFileSource      = null;
						}
						catch( Throwable t )
						{
							if (m_oLogger!=null)
							{
								m_oLogger.LogThrown("Error: ", t );
							}
							else
							{
								t.printStackTrace();
							}
							
						}
						finally
						{
							oXslFileSource = null;
						}

						StringReader sr = null;
						StringWriter sw = null;
						Source oSource = null;
						Result oResult = null;
						
						try
						{
							sr = new StringReader( sXmlDoc );
							sw = new StringWriter();
							oSource =  new StreamSource( sr );
							oResult =  new StreamResult( sw );
							oTransformer.transform(oSource, oResult);
							oSource = null;
							oResult = null;
						}
						catch( Throwable t )
						{
							if (m_oLogger != null)
							{
								m_oLogger.LogThrown( "Error: ", t );
							}
							else
							{
								t.printStackTrace();
							}
						}
						finally
						{
							oSource = null;
							oResult = null;
							
							try
							{
								if (sr!=null)
								{
							        sr.close();
								}
								sr = null;
							}
							catch( Throwable t )
							{
					    		if (m_oLogger!=null)
					    		{
					    			m_oLogger.LogThrown( "Error during oStringReader.close() ", t );
					    		}
					    		else
					    		{
					    			t.printStackTrace();
					    		}
							}
						}
						
						// The transform output is read from the writer's buffer.
						sXmlDoc = sw.getBuffer().toString();
						
						// rename Italian element names and values to English ones
						sXmlDoc = sXmlDoc.replaceAll( "<anta>", "<sash>" );
						sXmlDoc = sXmlDoc.replaceAll( "</anta>", "</sash>"); 
						
						// replaceAll takes a regular expression, but these patterns have no
						// special characters and match literally; only bare tags match, so a start
						// tag carrying attributes, such as macro_telaio with an id, is left
						// unchanged.
						sXmlDoc = sXmlDoc.replaceAll( "<macro_telaio>", "<frame>" );
						sXmlDoc = sXmlDoc.replaceAll( "</macro_telaio>", "</frame>"); 
						// These match only an element whose whole text is the word, between > and
						// <; for example, <type>TELAIO</type> becomes <type>FRAME</type>.
						sXmlDoc = sXmlDoc.replaceAll( ">TELAIO<", ">FRAME<" );
						sXmlDoc = sXmlDoc.replaceAll( ">MULTIBATTENTE<", ">SASH<" );
						

						Document               oJobDocument                     = null;
						InputStream            oInputStream                     = null;
						
						if ( sXmlDoc != null )
						{
							// The renamed string is parsed again from UTF-8 bytes by a new builder
							// with the same entity settings, to get a JDOM tree back.
							oInputStream = new ByteArrayInputStream( sXmlDoc.getBytes("UTF-8") );
							builder = new SAXBuilder();
							builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
							builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
							try
							{
								oJobDocument = builder.build( oInputStream );
							}
							catch( Exception e )
							{
								if (m_oLogger != null)
								{
									m_oLogger.LogThrown( "Error during oStringReader.close() ", e );
								}
								else
								{
									e.printStackTrace();
								}
							}
							
							oResultElement = oJobDocument.getRootElement();
							// removeChild drops only the first "barcode" child of the root.
							oResultElement.removeChild("barcode");
							
							// Stays 0 when no order row matches, which gives an empty attribute
							// below.
							long lLastModified = 0;
							
							PreparedStatement   oPreparedStatement   = null;
						    ResultSet           oResultSet           = null;
							Connection          oConnection          = null;
					    	String sSqlQuery = "";
					    	String sLastModified = "" ;
							
							if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
							{
								try
								{
									// Looks up the customer order whose code equals the job id;
									// only its first row is read.
									sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_by_code");
									oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
									oPreparedStatement.setString( 1, sId );
									oResultSet = oPreparedStatement.executeQuery();
									if ( oResultSet.next() )
									{
										lLastModified = oResultSet.getLong( "last_modified" );
									}
								}
								catch ( Exception e )
								{
									if ( m_oLogger != null )
									{
										m_oLogger.LogThrown( "ERROR in getJobTimes ", e );
									}
									else
									{
										e.printStackTrace();
									}
									// Returning here skips the attribute and gives null, while the
									// finally block still closes the statement, the result set and
									// the connection.
									return null;
								}
								finally
								{
									try
									{
										if ( oPreparedStatement != null )
										{
											oPreparedStatement.close();
										}
										oPreparedStatement = null;
									}
									catch ( Exception oError )
									{
										if ( m_oLogger != null )
										{
											m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oError );
										}
										else
										{
											oError.printStackTrace();
										}
									}
									
									try
									{
										if ( oResultSet != null )
										{
											oResultSet.close();
										}
										oResultSet = null;
									}
									catch ( Exception oError )
									{
										if ( m_oLogger != null )
										{
											m_oLogger.LogThrown( "Error during oResultSet.close ", oError );
										}
										else
										{
											oError.printStackTrace();
										}
									}
									
									try
									{
										m_oDatabaseManager.closeConnection( oConnection );
									}
									catch ( Exception oError )
									{
										if ( m_oLogger != null )
										{
											m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oError );
										}
										else
										{
											oError.printStackTrace();
										}
									}
								}
							}
							
					        // Formatting uses the full millisecond value of the java.sql.Date, so
					        // the time of day is kept; a value of 0 gives "" instead of a
					        // formatted time.
					        sLastModified = lLastModified != 0 ? m_oExtendDateFormat.format( new Date( lLastModified ) ) : "" ;
							oResultElement.setAttribute( "last_modified", sLastModified );
						}
					}
				}
			}
		}
		catch ( Exception e )
		{
			if ( m_oLogger != null )
			{
				m_oLogger.LogThrown( "Error: ", e );
			}
			else
			{
				e.printStackTrace();
			}
		}
		// Still null if the job file was absent or a step before the root was taken threw.
		return oResultElement;
    }
	
}
