package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class ReportRequest extends Thread
{
   private Logger                            m_oLogger           = null;
   private DatabaseManager                   m_oDatabaseManager  = null;
   private XMLQueryProperties                m_oXMLSqlProperties = null;
   private SimpleDateFormat                  m_oExtendDateFormat        = new SimpleDateFormat( "yyyy-MM-dd kk:mm:ss" );

   private List getJobToStartXml( String sParam1, String sParam2, String sReportName )
   {
      List oJobList = new ArrayList();
      //----
      Connection oConnection = null;
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;
      //----
      if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
      {
         try
         {
            oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_exported_jobs" ) );
            oResultSet = oPreparedStatement.executeQuery();
            while( oResultSet.next() == true )
            {
               //A JOB WITHOUT SCHEDULED PHASES INVALIDATES THE WHOLE LIST
               String sJobId = oResultSet.getString( "id" );
               String sJobDescription = oResultSet.getString( "description" );
               String sEndDate = oResultSet.getString( "end_date" );
               List oPhaseList = getJobPhaseTimes( sJobId, sReportName );
               if( oPhaseList == null || oPhaseList.size() == 0 )
               {
                  oJobList = null;
               }
               else
               {
                  //----
                  long lStartJob = 0L;
                  String sStartDateTime = "";
                  //----
                  for( Iterator oPhaseIter = oPhaseList.iterator(); oPhaseIter.hasNext(); )
                  {
                     Element oPhaseElement = ( Element )oPhaseIter.next();
                     String sestimatedStart = oPhaseElement.getChildText( "START" );
                     Calendar oestimatedStartCal = new GregorianCalendar();
                     oestimatedStartCal.setTime( m_oExtendDateFormat.parse( sestimatedStart ) );
                     long lestimatedStart = oestimatedStartCal.getTimeInMillis();
                     if( lStartJob == 0 || lestimatedStart < lStartJob )
                     {
                       lStartJob = lestimatedStart;
                       sStartDateTime = sestimatedStart;
                     }
                  }
                  //THE JOB IS INSERTED IF ITS EARLIEST PHASE STARTS
                  //IN THE REQUESTED DATE INTERVAL
                  //----
                  //GETS THE STANDARD SHIFT END TIME
                  oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_standard_working_time" ) );
                  ResultSet oResultSet1 = null;
                  String sEndTime = "00:00:00";
                  try
                  {
                     oResultSet1 = oPreparedStatement.executeQuery();
                     if( oResultSet1.next() == true )
                     {
                        sEndTime = oResultSet1.getString( "end_time" );
                     }
                  }
                  catch( Exception e )
                  {
                     if( m_oLogger != null )
                     {
                        m_oLogger.LogThrown( "Error: ", e );
                     }
                     else
                     {
                        e.printStackTrace();
                     }
                  }
                  finally
                  {
                     try
                     {
                        if( oResultSet1 != null )
                        {
                           oResultSet1.close();
                        }
                        oResultSet1 = null;
                     }
                     catch( Exception ex0 )
                     {
                        if( m_oLogger != null )
                        {
                           m_oLogger.LogThrown( "Error during oResultSet1.close ", ex0 );
                        }
                        else
                        {
                           ex0.printStackTrace();
                        }
                     }
                  }
                  Calendar oDate1Cal = new GregorianCalendar();
                  if( sParam1.equals( sParam2 ) )
                  {
                     oDate1Cal.setTime( m_oExtendDateFormat.parse( sParam1 + " " + sEndTime ) );
                  }
                  else
                  {
                     oDate1Cal.setTime( m_oExtendDateFormat.parse( sParam1 + " " + "00:00:00" ) );
                  }
                  //----
                  Calendar oDate2Cal = new GregorianCalendar();
                  oDate2Cal.setTime( m_oExtendDateFormat.parse( sParam2 + " " + sEndTime ) );
                  //----
                  boolean isJobOk = false;
                  if( sParam1.equals( sParam2 ) )
                  {
                     if( lStartJob <= oDate1Cal.getTimeInMillis() )
                     {
                        isJobOk = true;
                     }
                  }
                  else
                  {
                     if( lStartJob <= oDate2Cal.getTimeInMillis() && lStartJob >= oDate1Cal.getTimeInMillis() )
                     {
                        isJobOk = true;
                     }
                  }
                  if( isJobOk == true )
                  {
                     Element oRowElement = new Element( "ROW" );
                     Element oElement = null;
                     oElement = new Element( "JOB_ID" );
                     oElement.setText( sJobId );
                     oRowElement.addContent( oElement );
                     oElement = new Element( "JOB_DESCRIPTION" );
                     oElement.setText( sJobDescription );
                     oRowElement.addContent( oElement );
                     oElement = new Element( "START_DATE" );
                     oElement.setText( sStartDateTime );
                     oRowElement.addContent( oElement );
                     oElement = new Element( "END_DATE" );
                     oElement.setText( sEndDate );
                     oRowElement.addContent( oElement );
                     oElement = new Element( "PARAM_1" );
                     oElement.setText( sParam1 );
                     oRowElement.addContent( oElement );
                     oElement = new Element( "PARAM_2" );
                     oElement.setText( sParam2 );
                     oRowElement.addContent( oElement );
                     oJobList.add( oRowElement );
                  }
               }
            }
         }
         catch( Exception e )
         {
            if( m_oLogger != null )
            {
               m_oLogger.LogThrown( "Error in getReportDelayXml ", e );
            }
            else
            {
               e.printStackTrace();
            }
            oJobList = null;
         }
         finally
         {
            try
            {
               if( oPreparedStatement != null )
               {
                  oPreparedStatement.close();
               }
               oPreparedStatement = null;
            }
            catch( Exception ex0 )
            {
               if( m_oLogger != null )
               {
                  m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ex0 );
               }
               else
               {
                  ex0.printStackTrace();
               }
            }
            //----
            try
            {
               if( oResultSet != null )
               {
                  oResultSet.close();
               }
               oResultSet = null;
            }
            catch( Exception ex0 )
            {
               if( m_oLogger != null )
               {
                  m_oLogger.LogThrown( "Error during oResultSet.close ", ex0 );
               }
               else
               {
                  ex0.printStackTrace();
               }
            }
            //----
            try
            {
               m_oDatabaseManager.closeConnection( oConnection );
            }
            catch( Exception ex0 )
            {
               if( m_oLogger != null )
               {
                  m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", ex0 );
               }
               else
               {
                  ex0.printStackTrace();
               }
            }
         }
      }
      return oJobList;
   }

   private void putInPhaseTypologyTable( String sFpc, Hashtable oPhases )
   {
      Connection oConnection = null;
      PreparedStatement oPreparedStatement = null;
      ResultSet oResultSet = null;
      //----
      if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
      {
         try
         {
            oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_x_phase_typologies" ) );
            oPreparedStatement.setString( 1, sFpc );
            oResultSet = oPreparedStatement.executeQuery();
            while( oResultSet.next() == true )
            {
               String sPhaseId = oResultSet.getString( "phase_typology_id" );
               int iNumber = Integer.parseInt( oResultSet.getString( "number" ) );
               if( oPhases.get( sPhaseId ) == null )
               {
                  oPhases.put( sPhaseId, iNumber );
               }
            }
         }
         catch( Exception e )
         {
            if( m_oLogger != null )
            {
               m_oLogger.LogThrown( "Error: ", e );
            }
            else
            {
               e.printStackTrace();
            }
         }
         finally
         {
            try
            {
               if( oPreparedStatement != null )
               {
                  oPreparedStatement.close();
               }
               oPreparedStatement = null;
            }
            catch( Exception ex0 )
            {
               if( m_oLogger != null )
               {
                  m_oLogger.LogThrown( "Error during oPreparedStatement.close ", ex0 );
               }
               else
               {
                  ex0.printStackTrace();
               }
            }
            //----
            try
            {
               if( oResultSet != null )
               {
                  oResultSet.close();
               }
               oResultSet = null;
            }
            catch( Exception ex0 )
            {
               if( m_oLogger != null )
               {
                  m_oLogger.LogThrown( "Error during oResultSet.close ", ex0 );
               }
               else
               {
                  ex0.printStackTrace();
               }
            }
            //----
            try
            {
               m_oDatabaseManager.closeConnection( oConnection );
            }
            catch( Exception ex0 )
            {
               if( m_oLogger != null )
               {
                  m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", ex0 );
               }
               else
               {
                  ex0.printStackTrace();
               }
            }
         }
      }
   }

}
