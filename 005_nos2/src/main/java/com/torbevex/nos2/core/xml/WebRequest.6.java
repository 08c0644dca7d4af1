package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import org.jdom.Document;
import org.jdom.Element;

public class WebRequest
{
	private Logger					m_oLogger = null;
	
	private DatabaseManager			m_oDatabaseManager = null;
	
	private XMLQueryProperties		m_oXMLSqlProperties = null;
	
	private Element handleGetXRequest( Document oDocument, String sType, Element oOutputRootElement )
	{

		String							sSqlQuery = "";
		PreparedStatement				oPreparedStatement = null;
		ResultSet						oResultSet = null;
		Connection 						oConnection	= null;
		// root element of input document
		Element 						oRootElement = oDocument.getRootElement();
 
		// adds the OK result to the output
		Element							oResultElement = new Element( "RESULT" );
		oResultElement.setText( "OK" );
		oOutputRootElement.addContent( oResultElement );
		Element							oInsertErrorElement;
		Element							oErrorElement;

		boolean	 	isError 		= false;
		
		// root of respond/error
		Element			oRootErrorElement =  new Element( "NOS2_WEB_RESPONSE" ); 
		Element			oResultErrorElement =  new Element( "RESULT" );
		oInsertErrorElement = oRootElement.getChild("INSERT_ERROR");
		// element of error
		oErrorElement =  new Element( "ERROR" );
		// create XMLUtilities
		XMLUtilities 	oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
		
		// if connection no null...
		if( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{			
			try
			{
		
				// take language

				String							sLang = oRootElement.getAttributeValue("lang");
							
				Iterator		oQueryIter;
				
				int								iCount;
					
				List oQueryList = oRootElement.getChildren( "QUERY" );
								
				if( oQueryList != null && !oQueryList.isEmpty() )
				{
					
					oQueryIter	= oQueryList.iterator();
					iCount 		= 0;
					
					// for all element QUERY...						
					while( oQueryIter.hasNext() )
					{
						Element oQueryElement = (Element) oQueryIter.next();
							
						// ...take query_name
						String sQueryName = oQueryElement.getAttributeValue("name");
						
						if(m_oLogger != null)
						{
							m_oLogger.LogDebug( "QUERY NAME = " + sQueryName );
							m_oLogger.LogDebug( "TYPE = " + sType );
						} 

						String sID = oQueryElement.getAttributeValue("id");
						try
						{
							// without the "ce" permission a different co_scheduling query is used
							if( sQueryName.equalsIgnoreCase("get_co_scheduling_data") )
							{
								if( !checkPermission("ce"))
									sQueryName = "get_co_scheduling_data_without_ce";
							}	
							
							sSqlQuery  = m_oXMLSqlProperties.getProperty( sQueryName.toLowerCase() );
							if(m_oLogger != null)
								m_oLogger.LogDebug( "QUERY = " + sSqlQuery );
								
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								
							if( sType.equalsIgnoreCase( "get_data") && sID != null )
							{
								oPreparedStatement.setString( 1, sID  );
	
								if(sQueryName.equalsIgnoreCase("get_utente_calendario_day_data") ||
								   sQueryName.equalsIgnoreCase("get_utente_calendario_day2_data") )
								{
									Date oEventDate = null;
									
									SimpleDateFormat DateFormatter = new SimpleDateFormat ("yyyy-MM-dd");
									
									try
									{
										oEventDate = new java.sql.Date( DateFormatter.parse(oQueryElement.getAttributeValue("event_date")).getTime() );
									}
									catch(Exception e)
									{
										// an unparsable event date stays null
									}
									
									oPreparedStatement.setDate( 1, oEventDate );
									oPreparedStatement.setString( 2, sID  );
									
									oPreparedStatement.setDate( 3, oEventDate );
									oPreparedStatement.setString( 4, sID  );
									
									oPreparedStatement.setDate( 5, oEventDate );
									oPreparedStatement.setDate( 6, oEventDate );
									oPreparedStatement.setDate( 7, oEventDate );
								}
								else if(sQueryName.equalsIgnoreCase("job_list_x_ddt"))
								{
									oPreparedStatement.setLong( 1, Long.parseLong(sID)  );
									oPreparedStatement.setLong( 2, Long.parseLong(sID)  );
								}
								else if(sQueryName.equalsIgnoreCase("postazione_fase_list"))
								{
					
							  		oPreparedStatement.setString( 2, sID  );
									
								}
								else if(sQueryName.equalsIgnoreCase("get_attivita_data" ))
								{
									oPreparedStatement.setLong( 1, Long.parseLong(sID)  );
									oPreparedStatement.setLong( 2, Long.parseLong(sID)  );
								}

								
							}
							else if( sType.equalsIgnoreCase( "get_activity_data") )
							{

								oPreparedStatement.setLong( 1, Long.parseLong(sID)  );
								oPreparedStatement.setLong( 2, Long.parseLong(sID)  );
							}
							else if( sType.equalsIgnoreCase( "get_working_times_data") )
							{
								
								oPreparedStatement.setString( 1, sID  );
								oPreparedStatement.setString( 2, sID  );
								oPreparedStatement.setString( 3, sID  );

							}
							else if( sType.equalsIgnoreCase( "get_varco_data") )
							{
								
								String sUserId = sID.substring( 0, sID.indexOf(";") );
								String sGroupId = sID.substring( sID.indexOf(";")+1 );

								oPreparedStatement.setString( 1, sUserId  );
								oPreparedStatement.setString( 2, sGroupId  );
							}
							else if( sType.equalsIgnoreCase( "get_user_calendar") )
							{
								String sYear = sID.substring( 0, sID.indexOf(";"));
								String sUserId = sID.substring( sID.indexOf(";")+1);
									
								oPreparedStatement.setString( 1, sUserId );
								oPreparedStatement.setString( 2, sYear  );
								oPreparedStatement.setString( 3, sUserId );
								
								
							}
							else if( sType.equalsIgnoreCase( "get_with_integer") )
							{
								oPreparedStatement.setInt( 1, Integer.parseInt(sID)  );
							}
	
							oResultSet = oPreparedStatement.executeQuery();
 	
							List oRowsEl = oUtil.RsToDoc2( oResultSet, iCount, sQueryName, sLang );
							
							if( oRowsEl == null || oRowsEl.isEmpty() )
							{
								if(m_oLogger != null)
									m_oLogger.LogDebug( "Query returned an empty response" );
								
								if(sQueryName.equalsIgnoreCase("calendario_list"))
								{
									List oCalEl = addYearToCalendar( sID, sLang); 
									
									if( oCalEl == null || oCalEl.size() == 0)
									{
										if(m_oLogger != null)
											m_oLogger.LogDebug( "Query returned an empty response" );
									}
									else
									{
										oOutputRootElement.addContent(oCalEl);
										
										if(m_oLogger != null)
											m_oLogger.LogDebug( "Web response have been correctly created" );
									}
										
								}
							}
							else
							{
								oOutputRootElement.addContent(oRowsEl);
								
								if(m_oLogger != null)
									m_oLogger.LogDebug( "Web response have been correctly created" );
							}
							
						}
						catch( Exception e )
						{
							isError = true;

							oResultErrorElement.setText( "KO" );
							
							// insert error

							oErrorElement.setText(e.getMessage());
														
							// respond		
								
							oRootErrorElement.addContent( oResultErrorElement );

							oRootErrorElement.addContent( oErrorElement );

							if( m_oLogger != null )
							{
								m_oLogger.LogThrown( "ERROR in webRequest ", e );
							}
							else
								e.printStackTrace();
						}
							
						iCount++;
					}
					
					
				}
				
			}
			catch( Exception e )
			{
				isError = true;

				oResultErrorElement.setText( "KO" );
				
				// insert error

				oErrorElement.setText(e.getMessage());
				
				// respond		
					
				oRootErrorElement.addContent( oResultErrorElement );

				oRootErrorElement.addContent( oErrorElement );
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null )
						oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					else
						e.printStackTrace();
				}
				
				try
				{
					if( oResultSet != null )
						oResultSet.close();
					oResultSet = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else
						e.printStackTrace();
				}
				
				
				try			
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else
						e.printStackTrace();
				}
			}
			
		}

		

		if(!isError)
		{	
			if (oInsertErrorElement != null )
				oOutputRootElement.addContent( (Element)oInsertErrorElement.clone() ); 
			
			return( oOutputRootElement );
		}
		else
		{
			return( oRootErrorElement );
		}

	}
}
