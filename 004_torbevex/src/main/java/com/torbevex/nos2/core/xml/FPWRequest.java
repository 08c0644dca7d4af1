/*
 * Answers XML requests for FPW: a read request runs one or more named queries and gathers their
 * rows under a single element, while a job_planning request rewrites a job's planned phases in the
 * database. handleRequest checks the root tag, passes the document to handleGetRequest or
 * handlePostRequest, wraps the element it gets back in a new Document and has XMLUtilities write
 * it under the given file name. Each handler takes one connection from DatabaseManager and closes
 * it in its finally block. A failure becomes a RESULT element with the text "KO : " followed by
 * the exception message.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2DriverConfiguration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Handles FPW read and write requests: dispatches them to their handlers and
 * builds the XML response.
 */
public class FPWRequest {
  /**
   * Built in the constructor from the caller's logger, so it is not null after construction; the
   * null checks below still fall back to printStackTrace.
   */
  private Logger            m_oLogger;
  /**
   * Default folder for written responses, and the only folder used for the error response in
   * handleRequest.
   */
  private String            m_sOutFolderName;
  private DatabaseManager   m_oDatabaseManager;
  private XMLQueryProperties m_oXMLSqlProperties;

  /**
   * Public status codes that the code shown here never reads.
   */
  public static final int   m_iWINID_NOT_ENABLED = 48;
  public static final int   m_iNOTIFICATION_SENT = 64;
  public static final int   m_iNOTIFICATION_NOT_SENT = 65;
  public static final int   m_iNOTIFICATION_REFUSED =66;
  public static final int   m_iNOTIFICATION_ATTACH_NOT_FOUND =67;
  
  /**
   * Parses a phase's expected_start and expected_end in handlePostRequest. SimpleDateFormat keeps
   * mutable state, so one FPWRequest should not parse from several threads at once.
   */
  private SimpleDateFormat  m_oExtendDateFormat = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" ); 
  /**
   * Parses the job-level end_date attribute, which carries a date with no time.
   */
  private SimpleDateFormat  m_oSimpleDateFormat = new SimpleDateFormat ( "yyyy-MM-dd" ); 
  
  /**
   * Both configuration singletons are fetched once in the constructor; only the driver
   * configuration is read, to get the FPPro report folder.
   */
  private NOS2Configuration m_oNOS2Configuration;
  private NOS2DriverConfiguration m_oNOS2DriverConfiguration;


  // Costruttore................................................................
  /**
   * 
   * Constructor
   * 
   * */
  public FPWRequest( Logger            oLogger, 
                     String            sOutFolderName,
                     DatabaseManager   oDatabaseManager,
                     XMLQueryProperties oXMLSqlProperties)
  {
    // The logger is tagged "WebRequest" and built from the one passed in.
    m_oLogger                 = new Logger("WebRequest", oLogger );
    m_sOutFolderName          = sOutFolderName;
    m_oDatabaseManager        = oDatabaseManager;
    m_oXMLSqlProperties       = oXMLSqlProperties;
    m_oNOS2Configuration      = NOS2Configuration.getInstance( );
    m_oNOS2DriverConfiguration= NOS2DriverConfiguration.getInstance( );
    
  }
  
  /**
   * Returns the result of writing the response file, not whether the request succeeded. A handler
   * that fails still returns an error element, and that element is written like a normal response.
   */
  public boolean handleRequest( Document oDocument, String sFilename  )
  {
    boolean isResultOk = true;    
    // ----------------------------------
    Element oRootElement = oDocument.getRootElement();
    XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager,m_oXMLSqlProperties, m_oLogger);
    String sRootTag = oRootElement.getName();
	  // When the optional "use" attribute equals "fppro", ignoring case, the response goes to the
	  // driver's FPPro report folder instead of m_sOutFolderName.
	  String sXmlUse = oRootElement.getAttributeValue("use");
    Element oOutputRootElement = null; // quello che mi aspetto esca
    
    try
    {
          // Only the tag FPW_READ_REQUEST, ignoring case, counts as a read. Every other root tag
          // goes to the write path, which then decides whether it knows the tag.
          if (sRootTag.equalsIgnoreCase("FPW_READ_REQUEST"))
          {
            oOutputRootElement = handleGetRequest(oDocument);
          }
          else
          {
            oOutputRootElement = handlePostRequest(oDocument, sRootTag);
          }
                  
          // genera il DOCUMENT (datasource per velocity ...)
          Document oOutputDocument = new Document(oOutputRootElement);
          
          if (   sXmlUse != null 
              && sXmlUse.equalsIgnoreCase("fppro") )
          	isResultOk = oUtil.makeResponse( oOutputDocument, sFilename, m_oNOS2DriverConfiguration.getFPProReportFolder(  )  );
          else
        	  isResultOk = oUtil.makeResponse(oOutputDocument, sFilename, m_sOutFolderName);

    }
    catch (Exception e) 
    {
      // Reached when dispatch or writing throws. A NOS2_WEB_RESPONSE with a KO RESULT is written
      // to m_sOutFolderName even for fppro requests.
      try
      {
        Element oRootErrorElement  = new Element("NOS2_WEB_RESPONSE");
        Element oResultErrorElement = new Element("RESULT");
        oResultErrorElement.setText("KO : " + e.getMessage());
        oRootErrorElement.setContent(oResultErrorElement);
        
        Document oOutputDocument = new Document(oRootErrorElement);        
		    
		    isResultOk = oUtil.makeResponse(oOutputDocument, sFilename, m_sOutFolderName);
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error in handleReadRequest ",  e );          
        else
          e.printStackTrace();
      }
      catch (Exception ee) 
      {
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error in handleReadRequest ",  ee );          
        else
          ee.printStackTrace();
        // If even the error response cannot be written, the method still reports true after
        // logging.
        isResultOk = true;
      }
    }
     
    return isResultOk;
  }
  
  // -------------------------------------------------------------------------
  // GESTIONE RICHIESTA DI LETTURA (GET)....................................
  private Element handleGetRequest( Document oDocument )
  {
    String              sSqlQuery         = "";
    PreparedStatement   oPreparedStatement= null; // Statment CREATO DALLA QUERY
    ResultSet           oResultSet        = null;
    Element             oRootElement      = oDocument.getRootElement(); // j-queries
    Element             oResultElement    = new Element("RESULT");
    oResultElement.setText("OK");
    boolean isError = false;
    
    // elaborazioni velocity ----------------------------------
    Element  oRootErrorElement  = new Element("FPW_RESPONSE");
    Element  oResultErrorElement = new Element("RESULT");
    
    Element              oOutputRootElement = null;        
    XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager,m_oXMLSqlProperties, m_oLogger);
    Connection           oConnection = m_oDatabaseManager.getConnection( );
    if( oConnection == null )
      return oOutputRootElement;
    
    try
    {
      // The optional lang attribute is passed only to RsToDoc2 for the generic SQL queries.
      String sLang = oRootElement.getAttributeValue( "lang" );
      List oQueriesList = oRootElement.getChildren();           // cerco i child dell'elemento pass per avere (potenzialmente) più queries 
      // scorro tutte  le query 
      if (oQueriesList != null && !oQueriesList.isEmpty())
      {
        // Counts processed queries and passes the index to RsToDoc2. It is incremented only after
        // a query completes without error.
        int  iNumQuery  = 0;
        Iterator oQueriesListIterator = oQueriesList.iterator();        
        while (oQueriesListIterator.hasNext())
        {
          try
          {
            List oRowsList = new ArrayList();
            
            Element oQueryElement = (Element) oQueriesListIterator.next();
            String sQueryName = oQueryElement.getAttributeValue("name");
            // Only the first query names the output root. For the children job_times then
            // phases_list, both row sets go under result_job_times.
            if (oOutputRootElement == null)
              oOutputRootElement = new Element("result_" + sQueryName);
  
            // Names are matched ignoring case. A child without a name attribute throws a
            // NullPointerException here, which ends the loop with a KO response.
            if (sQueryName.equalsIgnoreCase("job_times")) {
              oRowsList = getJobTimes(oQueryElement.getChild("PARAM"), false);
            } else if (sQueryName.equalsIgnoreCase("job_item_times")) {
              oRowsList = getJobItemsTimes(oQueryElement.getChild("PARAM"), null);
            } else if (sQueryName.equalsIgnoreCase("workstation_job_times")) {
              oRowsList = getWorkstationTimes(
                  oQueryElement.getChildren("PARAM"), sQueryName);
            } else if (sQueryName.equalsIgnoreCase("workstation_job_items_times")) {
              oRowsList = getWorkstationItemsTimes(oQueryElement
                  .getChildren("PARAM"), "workstation_job_items_times");
            } else if (sQueryName.equalsIgnoreCase("all_workstation_job_times")) {
              oRowsList = getAllWorkstationTimes(
                  oQueryElement.getChildren("PARAM"), sQueryName);
            } else if (sQueryName.equalsIgnoreCase("all_jobs_times")) {
              oRowsList = getAllJobTimes();
            } else if (sQueryName.equalsIgnoreCase("all_jobs_items_times")) {
              oRowsList = getAllJobItemsTimes(oQueryElement
                  .getChildren("PARAM"));
            } else if (sQueryName.equalsIgnoreCase("phases_list")) {
              oRowsList = getPhases();
            } else if (sQueryName.equalsIgnoreCase("getJob")) {
              // getJob returns the cloned job element straight away and skips any later queries.
              // The finally block still runs, so the connection is closed.
              Element oJobElement = getJobXML(oQueryElement.getChild("PARAM")
                  .getText());
              return (Element) oJobElement.clone();
            } else if (sQueryName.equalsIgnoreCase("workstation_status")) {
              oRowsList = getWorkstationState(oQueryElement
                  .getChildren("PARAM"));
            } else if (sQueryName.equalsIgnoreCase("workstation_status_rpt")) {
              oRowsList = getWorkstationStateRpt(oQueryElement
                  .getChildren("PARAM"));
            } else {
              // Fallback for any other name. The SQL comes from the properties file, PARAM
              // children are substituted into the SQL text by setParameters, and the result set is
              // turned into row elements.
              List oParamList = null;
              oParamList = oQueryElement.getChildren("PARAM");
              if( m_oLogger != null )
                m_oLogger.LogDebug("QUERY = "+ sQueryName);
        
              sSqlQuery = m_oXMLSqlProperties.getProperty(sQueryName);//carica query
              if(  oParamList != null && !oParamList.isEmpty())
                sSqlQuery = oUtil.setParameters(sSqlQuery, oParamList);
              oPreparedStatement        = oConnection.prepareStatement(sSqlQuery);
              oResultSet                = oPreparedStatement.executeQuery(); 
              oRowsList                 = oUtil.RsToDoc2(oResultSet, iNumQuery, sQueryName, sLang);
            }
          
            
            // A query with no rows adds nothing and is not an error, so the output element may end
            // up with no children.
            if( oRowsList != null && !oRowsList.isEmpty())
            {
              oOutputRootElement.addContent( oRowsList ); //ADD ALL ROWS IN ONE TIME
              if( m_oLogger != null )
                m_oLogger.LogDebug("Web response have been correctly created");    
            }
            else if( m_oLogger != null )
              m_oLogger.LogDebug("Query returned an empty response");    
          }
          catch (Exception e) 
          {
            isError = true;
                
            oResultErrorElement.setText("KO : " + e.getMessage());
            oRootErrorElement.setContent(oResultErrorElement);        
            
            if( m_oLogger != null )
              m_oLogger.LogThrown( "ERROR in webRequest ",  e );
            else
              e.printStackTrace();
            
            // Stops at the first failure. Rows already added by earlier queries are dropped
            // because the error element is returned instead.
            break;
          }
            
          iNumQuery++;
        }//end while
      }//end if
    }
    catch (Exception e) 
    {
      // Catches failures outside the per-query block, such as reading the root's children.
      isError = true;
      
      oResultErrorElement.setText("KO : " + e.getMessage());
      oRootErrorElement.setContent(oResultErrorElement);
    }
    finally
    {
      // alla fine
      try
      {
        // Only the statement and result set left from the last generic query are held here, so
        // these closes apply to that query alone.
        if( oPreparedStatement != null )
          oPreparedStatement.close();
          oPreparedStatement = null;
      }
      catch (Exception e) 
      {
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error during oPreparedStatement.close ",  e );          
        else
          e.printStackTrace();
      }
      try
      {
        if( oResultSet != null )
          oResultSet.close();
          oResultSet = null;
      }
      catch (Exception e)                 
      {
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error during oResultSet.close ",  e );          
        else
          e.printStackTrace();
      }
      try
      {
        // Runs on every exit after the connection was obtained, including the early return for
        // getJob.
        m_oDatabaseManager.closeConnection(oConnection);
      }
      catch (Exception e) 
      {
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ",  e );          
        else
          e.printStackTrace();
      }    
    }
    
    if( !isError )
      return oOutputRootElement;
    else
      return oRootErrorElement;
  }
  
  // -------------------------------------------------------------------------
  // GESTIONE RICHIESTA DI SCRITTURA (POST).....................................
  private Element handlePostRequest( Document oDocument, String sRootTag )
  {
    String              sSqlQuery = "";
    PreparedStatement   oPreparedStatement = null;
    ResultSet           oResultSet = null;
    Element             oRootElement = oDocument.getRootElement();
    Element             oResultElement = new Element("RESULT");
    oResultElement.setText("OK");
    boolean              isError = false;

    // elaborazioni velocity ----------------------------------
    Element              oRootErrorElement  = new Element("FPW_RESPONSE");
    Element              oResultErrorElement = new Element("RESULT");
    
    Element              oOutputRootElement = null;        
    Connection           oConnection = m_oDatabaseManager.getConnection( );
    if( oConnection == null )
      return oOutputRootElement;

	try
	{
		// The tag is matched ignoring case, and the response element is named
		// FPW_JOB_PALNNING_RESPONSE.
		if(sRootTag.equalsIgnoreCase("job_planning"))
		{
			oOutputRootElement = new Element("FPW_JOB_PALNNING_RESPONSE");
			String sJobId = oRootElement.getAttributeValue( "job_id" );
			String sEndDate = oRootElement.getAttributeValue( "end_date" );//new expected end date of the job
		
			// The delete runs before any phase is read. If a later phase fails to parse, the old
			// rows are already deleted and only the phases before it have been inserted.
			if(sJobId != null && !sJobId.equals(""))
			{
			  //delete old rows
			  sSqlQuery = m_oXMLSqlProperties.getProperty("delete_customer_order_x_phases");      	
			  oPreparedStatement        = oConnection.prepareStatement(sSqlQuery); 
			  oPreparedStatement.setString(1, sJobId);
			  oPreparedStatement.execute();//remove records from customer_order_x_phases table
			  oPreparedStatement.close();
			  
			  //update end_date 
			  if(sEndDate != null && !sEndDate.equals(""))
			  {
				// end_date uses yyyy-MM-dd. A bad value throws ParseException, which the outer
				// catch turns into a KO response.
				Date oEndDate = new Date(m_oSimpleDateFormat.parse(sEndDate).getTime()); //end data
				sSqlQuery = m_oXMLSqlProperties.getProperty("update_job_end_date");      	
			    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
			    oPreparedStatement.setDate(1,oEndDate);
			    oPreparedStatement.setString(2, sJobId);
			    oPreparedStatement.execute();
			    oPreparedStatement.close();
			  }
			  
			  List oPhases = oRootElement.getChildren("phase");
			  
			  //updating customer_order_x_phases with values from velocity import
			  Iterator  oPhaseIterator = oPhases.iterator();    
			  while (oPhaseIterator.hasNext())
			  {
				  Element oPhaseElement = (Element) oPhaseIterator.next();
				  // The phase id attribute holds a category id. One category can match several
				  // FPWorkshop phases, and each match gets its own row.
				  String sPhaseCategoryId = oPhaseElement.getAttributeValue( "id" );// coincide con la colonna category_id del db
				  
				  //time = expected time
				  long lTime    = Long.parseLong(oPhaseElement.getChild("expected_time").getText());
				  String sExpactedStart = oPhaseElement.getChildText("expected_start");
				  String sExpactedEnd   = oPhaseElement.getChildText("expected_end");
				  int iResources = 1;
				  
				  // A missing or non-numeric resources value throws, and the count falls back to
				  // 1.
				  try{
					  iResources = Integer.valueOf(oPhaseElement.getChildText("resources"));
				    }
				    catch(Exception e){
					  iResources=1;
				    }
				  // Integer division spreads the time over the resources, so 125 with 3 resources
				  // stores 41. A count of 0 keeps the full time.
				  if(iResources!=0)//avoid division by zero
				    lTime = lTime / iResources;
				  
				  //controllo presenza di data
				  if(sExpactedStart!= null && !sExpactedStart.equals(""))
			      {
				
				    // The timestamp format applies to both dates. A phase without expected_start
				    // is skipped and gets no rows, but one with a start and no end throws while
				    // parsing the end.
				    Long lStartTime = m_oExtendDateFormat.parse(sExpactedStart).getTime();//start data
				    Long lEndTime   = m_oExtendDateFormat.parse(sExpactedEnd).getTime();// end data expected
				    m_oLogger.LogInfo("TOTAL TIME "+sPhaseCategoryId.toUpperCase()+" = "+String.valueOf(lEndTime- lStartTime));
				    /* Inserisce una riga per ogni fase di FPWorkshop della categoria; in caso di errore SQL
				     * viene scritto un log info 'phase_id not present' e la risposta e' KO
				     * */
				    try{
				      sSqlQuery = m_oXMLSqlProperties.getProperty("get_phase_by_category"); 
					  // Closes the previous phase's result set and statement before they are
					  // replaced with the next category lookup.
					  if( oResultSet != null )
						  oResultSet.close();
					  if( oPreparedStatement != null )
						  oPreparedStatement.close();
					  oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					  oPreparedStatement.setString(1, sPhaseCategoryId);
					  oResultSet = oPreparedStatement.executeQuery(); 
					  
					  while(oResultSet.next()){
						  String sPhaseId=oResultSet.getString("id");
						  sSqlQuery = m_oXMLSqlProperties.getProperty("insert_customer_order_x_phases");
						  
						  // Each inserted row is phase id, job id, divided time, start and end
						  // timestamps. The finally block closes the insert statement even when
						  // execute fails.
						  PreparedStatement oInsertStatement = oConnection.prepareStatement(sSqlQuery);
						  try{
							  oInsertStatement.setString(1,sPhaseId);
							  oInsertStatement.setString(2, sJobId);
							  oInsertStatement.setLong(3,lTime);
							  oInsertStatement.setTimestamp(4,new Timestamp(lStartTime));
							  oInsertStatement.setTimestamp(5,new Timestamp(lEndTime));
							  oInsertStatement.execute();
						  }
						  finally{
							  oInsertStatement.close();
						  }
					  }//matching phase id only
				    }
				    catch(SQLException sqle){sqle.printStackTrace(); m_oLogger.LogInfo("phase_id not present in FPWorkshop "+sPhaseCategoryId);
				      // An SQL failure for one category marks the whole reply KO but does not stop
				      // the loop. Later phases are still inserted.
				      isError = true;
				      oResultErrorElement.setText("KO : " + sqle.getMessage());
				      oRootErrorElement.setContent(oResultErrorElement);
				    }
			      }
			  } //end while
			  // Closes the last statement used, either the delete or end-date update or the final
			  // category lookup.
			  oPreparedStatement.close();
	          oResultElement.setText("OK");
	          // The OK RESULT is attached even after a per-phase SQL failure. In that case isError
	          // makes the method return the error element, so this element is discarded.
	          oOutputRootElement.addContent(oResultElement); 
			}//param ok 
			else{
				// Reached when job_id is missing or empty, before any SQL runs.
				String sError = "ERRORE in importazione planning commessa: id commessa non valido o nullo";
				m_oLogger.LogError(sError);
				oResultErrorElement.setText("KO : " + sError);
				oRootErrorElement.setContent(oResultErrorElement);		
			}
		}
	}
    catch (Exception e) 
    {
      isError = true;

      oResultErrorElement.setText("KO : " + e.getMessage());
      oRootErrorElement.setContent(oResultErrorElement);
    }
    finally
    {
      // alla fine
      try
      {
        if( oPreparedStatement != null )
          oPreparedStatement.close();
          oPreparedStatement = null;
      }
      catch (Exception e) 
      {
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error during oPreparedStatement.close ",  e );          
        else
          e.printStackTrace();
      }
      try
      {
        if( oResultSet != null )
          oResultSet.close();
          oResultSet = null;
      }
      catch (Exception e) 
      {
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error during oResultSet.close ",  e );          
        else
          e.printStackTrace();
      }
      try
      {
        m_oDatabaseManager.closeConnection(oConnection);
      }
      catch (Exception e) 
      {
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ",  e );          
        else
          e.printStackTrace();
      }    
    }
    // The error element is returned whenever isError was set, even if some phases were already
    // written to the database.
    if( !isError )
      return oOutputRootElement;
    else
      return oRootErrorElement;
  } 
}
