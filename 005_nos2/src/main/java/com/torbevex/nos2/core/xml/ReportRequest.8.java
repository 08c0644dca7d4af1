package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import org.jdom.Element;

public class ReportRequest extends Thread {
    private Logger m_oLogger;
    private DatabaseManager m_oDatabaseManager;
    private XMLQueryProperties m_oXMLSqlProperties;
    private NOS2Configuration m_oNOS2Configuration;

    /*
     * Builds per-model phase time rows (with mean and std. deviation) from closed jobs
     */
	
    private List getModelsTimesGrafic( String sParam1, String sParam2, String sModel, String sParamFpc) {
	PreparedStatement oPreparedStatement = null;
	ResultSet oResultSet = null;		
	ResultSet oFpcxPhasesSet = null;
	ResultSet oJobItemsSet = null;
	ResultSet oJobTimeSet = null;
	
	Map oModelsTable = new HashMap();
	List oModelsList = new ArrayList();
	
	Connection oConnection;
			
	if( (oConnection = m_oDatabaseManager.getConnection()) != null  ) 
	{
	    try
	    {
		Date oDateFrom = null;
		Date oDateTo = null;			
		    	    			
		SimpleDateFormat DateFormatter = new SimpleDateFormat ("yyyy-MM-dd");
			
		if(sParam1.equals("")||sParam1.equalsIgnoreCase("null")) //ultimi mesi configurati
		{		    
		    int iNumMonths = m_oNOS2Configuration.getNumMonthsParam();

		    Calendar oTodayCalendar = Calendar.getInstance();
		    oDateTo = new Date(oTodayCalendar.getTimeInMillis());
		    oTodayCalendar.set(Calendar.MONTH, oTodayCalendar.get(Calendar.MONTH)-iNumMonths);
		    oDateFrom = new Date(oTodayCalendar.getTimeInMillis());
		    sParam1 = DateFormatter.format(oDateFrom);
		    sParam2 = DateFormatter.format(oDateTo);
		}else{
		    try {
			oDateFrom = new Date( DateFormatter.parse( sParam1 ).getTime() );
		    }catch(Exception e)
		    {
		    }

		    if( oDateFrom != null )
		    {
			try {
			    oDateTo = new Date( DateFormatter.parse( sParam2 ).getTime() );
			}catch(Exception e)
			{
			    oDateTo = oDateFrom;
			}
		    }
		}
		
		if( oDateFrom != null && oDateTo != null )
		{					
		    oPreparedStatement = oConnection.prepareStatement( sModel != null ? m_oXMLSqlProperties.getProperty( "select_closed_jobs_by_model" ):m_oXMLSqlProperties.getProperty( "select_closed_jobs" ) );				
		    oPreparedStatement.setDate( 1, oDateFrom );
		    oPreparedStatement.setDate( 2, oDateTo );
		    if(sModel != null)
			oPreparedStatement.setString(3, sModel);
				    
		    oResultSet = oPreparedStatement.executeQuery();
				
		    while(oResultSet.next())
		    {
			String sJobId = oResultSet.getString("id");
					
			oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_job_items_fpc" ) );				
			oPreparedStatement.setString( 1, sJobId );
						
			oJobItemsSet = oPreparedStatement.executeQuery();
						
			while(oJobItemsSet.next()) //tutti gli items/FPC del flusso
			{
			    String sFpc = oJobItemsSet.getString("fpc_id");
			    if((sParamFpc != null && sParamFpc.equalsIgnoreCase(sFpc)) || 
			           (sParamFpc==null) ||
				(sParamFpc.equalsIgnoreCase("_DW") && (sFpc.equalsIgnoreCase("default"))) ||
				(sParamFpc.equalsIgnoreCase("default") && (sFpc.equalsIgnoreCase("_DW")))
				)
			    {
				oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_x_phase_3" ) );				
				oPreparedStatement.setString( 1, sFpc );
				
				oFpcxPhasesSet = oPreparedStatement.executeQuery();
				
				while(oFpcxPhasesSet.next()) //tutti i nodi 
				{
				    //preparo PHASE ELEMENT
				    String sPhaseId = oFpcxPhasesSet.getString("phase_id");
				    String sPhaseDescription = oFpcxPhasesSet.getString("phase_description");
				    String sFpcDescription = oFpcxPhasesSet.getString("fpc_description");
				    String sTimeCategoryId = oFpcxPhasesSet.getString("time_category_id");
				    int iFpcIndex= oFpcxPhasesSet.getInt("fpc_index");
				    int iPhaseNumber = oFpcxPhasesSet.getInt("phase_number");
				    int iLevelNum = oFpcxPhasesSet.getInt("level");
				    Element oPhaseElement = new Element("PHASE");
				    oPhaseElement.setAttribute("id", sPhaseId);
				    oPhaseElement.setAttribute("fpc_id", sFpc);
				    oPhaseElement.setAttribute("fpc_description", sFpcDescription);
				    oPhaseElement.setAttribute("fpc_index", String.valueOf(iFpcIndex));
				    oPhaseElement.setAttribute("phase_number", String.valueOf(iPhaseNumber));
				    oPhaseElement.setAttribute("description", sPhaseDescription);
				    oPhaseElement.setAttribute("time_category", sTimeCategoryId);
				    
				    if(iLevelNum > 1) //caso Assembly
				    {
					oPreparedStatement = sModel != null ? oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_phase_item_model_time_by_model" ) ) :
					    oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_phase_item_model_time" ) );		
					oPreparedStatement.setString( 1, sPhaseId );
					oPreparedStatement.setString( 2, sJobId );
					if( sModel != null)
					    oPreparedStatement.setString( 3, sModel );
					
					oJobTimeSet = oPreparedStatement.executeQuery();
					
					while( oJobTimeSet.next() ) 
					{
					    double dModelJobPhaseTime = Double.valueOf(oJobTimeSet.getString("time"));				
					    String sModelId = oJobTimeSet.getString("model_id");
					    
					    if(oModelsTable.containsKey(sModelId)) //modello già presente nella tabella
					    {
						Map oPhasesMap= (Map) oModelsTable.get(sModelId);
						if(oPhasesMap.containsKey(sPhaseId))  //fase duplicata allora aggiorno time e counter
						{
						    Element oModelPhaseElement = (Element) oPhasesMap.get(sPhaseId);
						    String sModelTime = oModelPhaseElement.getAttributeValue("time");
						    sModelTime = sModelTime + ";" + String.valueOf(dModelJobPhaseTime);
						    int iModelCount = Integer.parseInt(oModelPhaseElement.getAttributeValue("counter"));
						    iModelCount++;
						    
						    oModelPhaseElement.setAttribute("time", sModelTime);
						    oModelPhaseElement.setAttribute("counter", String.valueOf(iModelCount));
						    
						    oPhasesMap.put(sPhaseId, oModelPhaseElement);
						    oModelsTable.put(sModelId, oPhasesMap);				
						    
						}else { // modello già esistente ma fase non ancora inserita
						    Element oModelPhaseElement = (Element) oPhaseElement.clone();
						    oModelPhaseElement.setAttribute("time", String.valueOf(dModelJobPhaseTime));
						    oModelPhaseElement.setAttribute("counter", "1");				
						    
						    oPhasesMap.put(sPhaseId, oModelPhaseElement);	
						    oModelsTable.put(sModelId, oPhasesMap);				
						}
					    }else
					    {
							     Element oModelPhaseElement = (Element) oPhaseElement.clone();
							     oModelPhaseElement.setAttribute("time", String.valueOf(dModelJobPhaseTime));
							     oModelPhaseElement.setAttribute("counter", "1");				
							     Map oPhasesMap = new HashMap();
							     oPhasesMap.put(sPhaseId, oModelPhaseElement);										
							     oModelsTable.put(sModelId, oPhasesMap);				
					    }
					}								
				    }else { //caso non assembly
					oPreparedStatement =  oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_job_phase_time" ) );						
					oPreparedStatement.setString(1, sJobId);
					oPreparedStatement.setString(2, sPhaseId);
								
					oJobTimeSet = oPreparedStatement.executeQuery();
								
					if(oJobTimeSet.next())
					{						 
					    long lTotalPhaseTime = oJobTimeSet.getLong("time");		
					    if(lTotalPhaseTime != 0L)
					    {
						Element oTimePhaseElement = getJobPhaseOperationsTodo2(sJobId, oFpcxPhasesSet, sModel);
						int iJobObjectsNum = Integer.valueOf(oTimePhaseElement.getChildText("TOT_OPERATIONS"));
						if( iJobObjectsNum != 0 && lTotalPhaseTime != 0L  ) {
						    List oItemElements = oTimePhaseElement.getChildren("ITEM");

						    if( oItemElements != null && !oItemElements.isEmpty()) {
							Iterator oItemsIterator = oItemElements.iterator();
							while( oItemsIterator.hasNext() ) {
							    Element oItemElement = (Element) oItemsIterator.next();
							    int iItemObjectsNum = Integer.valueOf(oItemElement.getAttributeValue("num_objects"));
							    
							    double dItemPerc = iItemObjectsNum/(double) iJobObjectsNum;
							    double dItemPhaseTime = lTotalPhaseTime*dItemPerc;
							    String sModelId = oItemElement.getAttributeValue("model_id");
							    
							    if( !sModelId.equals("") && dItemPhaseTime != 0) {
								if(oModelsTable.containsKey(sModelId)) //modello già presente nella tabella
								{
								    Map oPhasesMap= (Map) oModelsTable.get(sModelId);
								    if(oPhasesMap.containsKey(sPhaseId))  //fase duplicata allora aggiorno time e counter
								    {
									Element oModelPhaseElement = (Element) oPhasesMap.get(sPhaseId);
									String sItemTime = oModelPhaseElement.getAttributeValue("time");
									sItemTime = sItemTime + ";" + String.valueOf(dItemPhaseTime);
									int iItemCount = Integer.parseInt(oModelPhaseElement.getAttributeValue("counter"));
									iItemCount++;
										    
									oModelPhaseElement.setAttribute("time", sItemTime);
									oModelPhaseElement.setAttribute("counter", String.valueOf(iItemCount));
									
									oPhasesMap.put(sPhaseId, oModelPhaseElement);
									oModelsTable.put(sModelId, oPhasesMap);				
									    
								    }else { // modello già esistente ma fase non ancora inserita
									Element oModelPhaseElement = (Element) oPhaseElement.clone();
									oModelPhaseElement.setAttribute("time", String.valueOf(dItemPhaseTime));
									oModelPhaseElement.setAttribute("counter", "1");				
									
									oPhasesMap.put(sPhaseId, oModelPhaseElement);	
									oModelsTable.put(sModelId, oPhasesMap);				
								    }
								}else
								{
								    Element oModelPhaseElement = (Element) oPhaseElement.clone();
								    oModelPhaseElement.setAttribute("time", String.valueOf(dItemPhaseTime));
								    oModelPhaseElement.setAttribute("counter", "1");				
								    Map oPhasesMap = new HashMap();
								    oPhasesMap.put(sPhaseId, oModelPhaseElement);										
								    oModelsTable.put(sModelId, oPhasesMap);				
								}							
							    }
							}
						    }
						}
					    }
					}
				    }
				}
			    }
			}
		    }
				
		    if( !oModelsTable. isEmpty() )
		    {
			Iterator oModelsIterator = oModelsTable.keySet().iterator();
			while(oModelsIterator.hasNext())
			{
			    String sModelId = (String) oModelsIterator.next();
						
			    Map oPhaseMap = (Map) oModelsTable.get(sModelId);
			    if( !oPhaseMap.isEmpty() )
			    {
				Iterator oPhaseIterator = oPhaseMap.keySet().iterator();
				while(oPhaseIterator.hasNext())
				{
				    String sPhaseId = (String) oPhaseIterator.next();
							
				    Element oModelPhaseElement = (Element) oPhaseMap.get(sPhaseId);
				    String sTimes = oModelPhaseElement.getAttributeValue("time");
				    
				    List oTimesArray = new ArrayList();
				    StringTokenizer oStringTokenizer = new StringTokenizer(sTimes, ";");
				    while( oStringTokenizer.hasMoreTokens() ) {
					String sTime = oStringTokenizer.nextToken();											
					double dTime = (Double.valueOf(sTime))/(60*1000);				
					oTimesArray.add(dTime);
				    }
				    
				    //trovo media
				    double dMean = getMean( oTimesArray );										
				    //calcolo dev.Std.				
				    double dStdDev = getStdDev( oTimesArray );									
										
				    //trovo nuova media entro una deviazione standard
				    List oTimesArray2 = new ArrayList();
				    oStringTokenizer = new StringTokenizer(sTimes, ";");
				    while( oStringTokenizer.hasMoreTokens() ) {
					String sTime = oStringTokenizer.nextToken();											
					double dTime = (Double.valueOf(sTime))/(60*1000);
					if( dTime<=(dMean+dStdDev) && dTime>=(dMean-dStdDev) )
					    oTimesArray2.add(dTime);
				    }
				    
				    double dMean2 = getMean( oTimesArray2 );										
							
				    oStringTokenizer = new StringTokenizer(sTimes, ";");
				    int iTimeCount = 1;
				    while( oStringTokenizer.hasMoreTokens() ) {
					String sTime = oStringTokenizer.nextToken();											
					double dTime = (Double.valueOf(sTime))/(60*1000);
					long lTime = Math.round( dTime );
										
										
					Element oModelElement = new Element("ROW");
					oModelElement.addContent(new Element("MODEL_ID").setText(sModelId));
					oModelElement.addContent(new Element("PARAM_1").setText(sParam1));
					oModelElement.addContent(new Element("PARAM_2").setText(sParam2));
					if(sParamFpc != null)oModelElement.addContent(new Element("PARAM_FPC").setText(sParamFpc));
					
					oModelElement.addContent(new Element("FPC_ID").setText(oModelPhaseElement.getAttributeValue("fpc_id")));
					oModelElement.addContent(new Element("FPC_DESCRIPTION").setText(oModelPhaseElement.getAttributeValue("fpc_description")));
					oModelElement.addContent(new Element("PHASE_NUM").setText(oModelPhaseElement.getAttributeValue("phase_number")));
					oModelElement.addContent(new Element("PHASE_ID").setText(oModelPhaseElement.getAttributeValue("id")));
					oModelElement.addContent(new Element("PHASE_DESCRIPTION").setText(oModelPhaseElement.getAttributeValue("description")));
					oModelElement.addContent(new Element("TIME_NUM").setText(String.valueOf(iTimeCount)));
					oModelElement.addContent(new Element("TIME").setText(String.valueOf(lTime)));
					oModelElement.addContent(new Element("QTY").setText(oModelPhaseElement.getAttributeValue("counter")));
					oModelElement.addContent(new Element("MEAN").setText(String.valueOf(Math.round(dMean))));
					oModelElement.addContent(new Element("STDDEV").setText(String.valueOf(Math.round(dStdDev))));
					oModelElement.addContent(new Element("MEAN2").setText(String.valueOf(Math.round(dMean2))));
					
					oModelsList.add(oModelElement);
					iTimeCount++;
				    }
				}
			    }				
			}		
		    }		
		}
	    }		
	    catch( Exception e ) 
	    {
		if(m_oLogger != null) m_oLogger.LogThrown("ERROR in getModelsTimes: ", e);
		else e.printStackTrace();
	    }
	    finally 
	    {
		try
		{
		    if( oPreparedStatement != null ) oPreparedStatement.close();
		    oPreparedStatement = null;
		}
		catch ( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);else e.printStackTrace(); }

		try
		{
		    if( oResultSet != null ) oResultSet.close();
		    oResultSet = null;
		}
		catch ( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e);else e.printStackTrace(); }
				
		try
		{
		    if( oJobItemsSet != null ) oJobItemsSet.close();
		    oJobItemsSet = null;
		}
		catch ( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e);else e.printStackTrace(); }
				
		try
		{
		    if( oFpcxPhasesSet != null ) oFpcxPhasesSet.close();
		    oFpcxPhasesSet = null;
		}
		catch ( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e);else e.printStackTrace(); }
		
		try
		{
		    if( oJobTimeSet != null ) oJobTimeSet.close();
		    oJobTimeSet = null;
		}
		catch ( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e);else e.printStackTrace(); }
		
		try
		{
		    m_oDatabaseManager.closeConnection( oConnection );
		}
		catch ( Exception e ) { if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);else e.printStackTrace(); }
	    }
	}
		
	return oModelsList;
    }
	
	


}
