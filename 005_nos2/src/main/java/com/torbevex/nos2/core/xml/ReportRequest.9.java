package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.bundle.Nos2Bundle;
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
import org.jdom.Element;

public class ReportRequest extends Thread
{
  private Logger                  m_oLogger;
  private DatabaseManager        m_oDatabaseManager;
  private XMLQueryProperties      m_oXMLSqlProperties;
  private NOS2Configuration       m_oNOS2Configuration;


  /*
   * Builds one ROW element per phase with the average phase time (in minutes)
   * of the closed jobs of the given fpc in the date range.
   * Without a start date the range is the last configured number of months.
   */
  private List getPhasesTimes(        String sParam1, 
                                String sParam2, 
                                String sParamFpc, 
                                String sLang )
  {
    Connection  oConnection       = null; 
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null, oResultSet1 = null, oResultSet2 = null, oResultSet3 = null;

    Map             oPhasesTable  = new HashMap();
    List            oPhasesList   = new ArrayList();

    //-------------------------------
    // GET DATABASE CONNECTION
    oConnection = m_oDatabaseManager.getConnection();

    if(oConnection != null)
    {
      //-------------------------------
      // GET DATAS FROM DATABASE
      try
      {
        Date dDateFrom            = null;
        Date dDateTo              = null;
        SimpleDateFormat oDateFormatter = new SimpleDateFormat("yyyy-MM-dd");

        if( !sParam1.equals("") && 
            !sParam1.equalsIgnoreCase("null") )
        {
          try
          {
            dDateFrom             = new Date( oDateFormatter.parse(sParam1).getTime() );
          }
          catch(Exception e){}
          
          if( dDateFrom != null )
          {
            try
            {
              dDateTo             = new Date( oDateFormatter.parse(sParam2).getTime() );
            }
            catch(Exception e)
            {
              dDateTo             = dDateFrom;
            }
          }
        }
        else
        {
          int iNumMonths          = m_oNOS2Configuration.getNumMonthsParam();
          Calendar oTodayCalendar = Calendar.getInstance(); 

          dDateTo                 = new Date( oTodayCalendar.getTimeInMillis() ); 
          oTodayCalendar.set(Calendar.MONTH, oTodayCalendar.get(Calendar.MONTH)-iNumMonths);
          dDateFrom               = new Date( oTodayCalendar.getTimeInMillis() ); 

          sParam1                 = oDateFormatter.format(dDateFrom);
          sParam2                 = oDateFormatter.format(dDateTo);
        }

        if( dDateFrom != null &&
            dDateTo != null )
        {
          oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_closed_jobs_by_fpc") );
          oPreparedStatement.setDate(1, dDateFrom);
          oPreparedStatement.setDate(2, dDateTo);
          oPreparedStatement.setString(3, sParamFpc);
          oResultSet = oPreparedStatement.executeQuery();

          //-------------------------------
          // FOR EACH JOBS
          while( oResultSet.next() )
          {
            String    sJobId        = oResultSet.getString("id");

            //-------------------------------
            // GET FPCX_PHASES
            oPreparedStatement            = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("get_fpc_x_phase_3") );
            oPreparedStatement.setString(1, sParamFpc);
            oResultSet2       = oPreparedStatement.executeQuery();

            //-------------------------------
            // FOR EACH FPCX PHASE
            while( oResultSet2.next() )
            {
              String      sPhaseId        = oResultSet2.getString("phase_id" );
              String      sPhaseDescription = oResultSet2.getString("phase_description" );
              String      sFpcDescription = oResultSet2.getString("fpc_description" );
              int         iFpcIndex       = oResultSet2.getInt("fpc_index" );
              int         iPhaseNumber    = oResultSet2.getInt("phase_number" );
              String      sLevelId        = oResultSet2.getString("sub_assembly_level_id") != null ? oResultSet2.getString("sub_assembly_level_id") : "item";

              Element     oPhaseElement   = new Element("PHASE");
              oPhaseElement.setAttribute("id",                      sPhaseId);
              oPhaseElement.setAttribute("fpc_id",                  sParamFpc);
              oPhaseElement.setAttribute("fpc_description",         sFpcDescription);
              oPhaseElement.setAttribute("fpc_index",               String.valueOf(iFpcIndex));
              oPhaseElement.setAttribute("phase_number",            String.valueOf(iPhaseNumber));
              oPhaseElement.setAttribute("description",             sPhaseDescription );
              oPhaseElement.setAttribute("level_id",                sLevelId );

              //-------------------------------
              // GET JOB PHASE TIME FOR SELECTED PHASE_ID 
              oPreparedStatement    = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("get_job_phase_time") );
              oPreparedStatement.setString(1, sJobId);
              oPreparedStatement.setString(2, sPhaseId);
              oResultSet3           = oPreparedStatement.executeQuery(); 
             
              //-------------------------------
              // IF JOB PHASE TIME FOUND
              if( oResultSet3.next() )
              {
                long      lTotalJobPhaseTime          = oResultSet3.getLong("time");
                double    dTotalJobFpcPhaseTime       = 0;
                int       iLevelObjectsNum            = 0;

                Element     oTimePhaseElement       = getJobPhaseOperationsTodo2( sJobId, oResultSet2, null );
                int         iJobObjectsNum          = Integer.valueOf( oTimePhaseElement.getChildText("TOT_OPERATIONS") );

                if( iJobObjectsNum != 0 )
                {
                  if( lTotalJobPhaseTime != 0 )
                  {
                    List lItemElements  = oTimePhaseElement.getChildren("ITEM");
                    
                    if( lItemElements != null &&
                        !lItemElements.isEmpty() )
                    {
                      // share the job phase time among the items by their number of objects
                      Iterator          oItemsIterator    = lItemElements.iterator();
                      while( oItemsIterator.hasNext() )
                      {
                        Element         oItemElement    = (Element)oItemsIterator.next();
                        int             iItemObjectsNum = Integer.valueOf(oItemElement.getAttributeValue("num_objects"));
                        double          dItemPerc       = iItemObjectsNum / (double)iJobObjectsNum;
                        double          dItemPhaseTime  = lTotalJobPhaseTime * dItemPerc;
                        
                        dTotalJobFpcPhaseTime += dItemPhaseTime;

                        if( !sLevelId.equalsIgnoreCase("item") )
                        {
                          iLevelObjectsNum+=iItemObjectsNum;
                        }
                        else
                        {
                          iLevelObjectsNum++;
                        }
                      }
                    }
                  }
                }

                if( iLevelObjectsNum != 0 &&
                    dTotalJobFpcPhaseTime != 0.0 )
                {
                  if( !oPhasesTable.containsKey( sPhaseId ) )
                  {
                    Element oPhaseTimeElement = (Element)oPhaseElement.clone();

                    oPhaseTimeElement.setAttribute("time", String.valueOf(dTotalJobFpcPhaseTime));
                    oPhaseTimeElement.setAttribute("counter", String.valueOf(iLevelObjectsNum));

                    oPhasesTable.put( sPhaseId, oPhaseTimeElement );
                  }
                  else
                  {
                    Element oPhaseTimeElement = (Element)oPhasesTable.get( sPhaseId );
                    double  dTime      = Double.parseDouble( oPhaseTimeElement.getAttributeValue("time") );

                    dTime += dTotalJobFpcPhaseTime;

                    int iCount = Integer.parseInt( oPhaseTimeElement.getAttributeValue("counter") );
                    
                    iCount += iLevelObjectsNum;

                    oPhaseTimeElement.setAttribute("time", String.valueOf(dTime));
                    oPhaseTimeElement.setAttribute("counter", String.valueOf(iCount));

                    oPhasesTable.put( sPhaseId, oPhaseTimeElement );
                  }
                }
              }
            }
          }

          //-------------------------------
          // PHASES TABLE TO XML CONTENT
          //-------------------------------
          if( !oPhasesTable.isEmpty() )
          {
            Iterator  oPhasesIterator = oPhasesTable.keySet().iterator();

            while( oPhasesIterator.hasNext() )
            {
              String  sPhaseId       = (String)oPhasesIterator.next();
              Element oPhaseElement   = new Element("ROW");
              
              oPhaseElement.addContent( new Element("PHASE_ID").setText(sPhaseId) );
              oPhaseElement.addContent( new Element("PARAM_1").setText(sParam1) );
              oPhaseElement.addContent( new Element("PARAM_2").setText(sParam2) );
              oPhaseElement.addContent( new Element("PARAM_FPC").setText(sParamFpc) );

              Element oTimePhaseElement = (Element)oPhasesTable.get( sPhaseId );

              oPhaseElement.addContent( new Element("FPC_ID").setText(oTimePhaseElement.getAttributeValue("fpc_id")) );
              oPhaseElement.addContent( new Element("FPC_DESCRIPTION").setText(oTimePhaseElement.getAttributeValue("fpc_description")) );
              oPhaseElement.addContent( new Element("PHASE_NUM").setText(oTimePhaseElement.getAttributeValue("phase_number")) );
              oPhaseElement.addContent( new Element("PHASE_ID").setText(oTimePhaseElement.getAttributeValue("id")) );
              oPhaseElement.addContent( new Element("PHASE_DESCRIPTION").setText(oTimePhaseElement.getAttributeValue("description")) );

              Nos2Bundle oBundle = new Nos2Bundle( sLang, "neuralRB" );

              oPhaseElement.addContent( new Element("LEVEL_ID").setText(oBundle.get(oTimePhaseElement.getAttributeValue("level_id")+"_level")) );

              double   dTime              = Double.parseDouble( oTimePhaseElement.getAttributeValue("time") );
              double   dQty               = Double.parseDouble( oTimePhaseElement.getAttributeValue("counter") );
              double   dAvgTimeInMinutes  = (dTime / dQty) / 60000;
              long     lAvgTimeInMinutes  = Math.round(dAvgTimeInMinutes);

              oPhaseElement.addContent( new Element("TIME").setText(String.valueOf(lAvgTimeInMinutes)) );
              oPhasesList.add( oPhaseElement );
            }
          }
        }  
      }
      catch(Exception ex)
      {
        if( m_oLogger != null )
        {
          m_oLogger.LogThrown( "ERROR in getPhaseTimes: ", ex );
        }
        else
        {
          ex.printStackTrace();
        }
      }
      finally
      {
        try{ if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
        try{ if( oResultSet != null ) oResultSet.close(); oResultSet = null; } catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }
        try{ if( oResultSet1 != null ) oResultSet1.close(); oResultSet1 = null; } catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }
        try{ if( oResultSet2 != null ) oResultSet2.close(); oResultSet2 = null; } catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }
        try{ if( oResultSet3 != null ) oResultSet3.close(); oResultSet3 = null; } catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }
        
        try
        {
          m_oDatabaseManager.closeConnection( oConnection );
        }
        catch(Exception ex)
        {
          if( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", ex );
          }
          else
          {
            ex.printStackTrace();
          }
        }
      }
    }

    return oPhasesList;
  }

}
