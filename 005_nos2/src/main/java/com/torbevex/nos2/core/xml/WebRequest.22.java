package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class WebRequest 
{
  private Logger m_oLogger;
  private DatabaseManager m_oDatabaseManager;
  private XMLQueryProperties m_oXMLSqlProperties;
  private long MILLIS4HOUR = 3600000;
  private long MILLIS4MINUTE = 60000;  //1 minute

	/**
	 * Restituisce il valore della regola letto dal database, oppure il defaultValue in caso la regola non sia presente
	 * */
	private String getRule( String sRuleName, String sDefaultValue ) {
    String sValue = sDefaultValue;
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null; 
    String sSqlQuery = null;
    Connection oConnection = null;
    
    if ( (oConnection = m_oDatabaseManager.getConnection() ) == null )
      return sValue;
       
    
    try
    {
      sSqlQuery = m_oXMLSqlProperties.getProperty("select_rule");
      oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
      oPreparedStatement.setString( 1, sRuleName );
      oResultSet = oPreparedStatement.executeQuery();
      
    
      while (oResultSet.next()) 
      {
        sValue = oResultSet.getString("value");
      }      
    }  
    catch(Exception e)
    {
      if (m_oLogger != null) m_oLogger.LogThrown( "Error: ", e );
      else e.printStackTrace();
    }
    finally
    {
      try
      {
        if (oPreparedStatement != null) oPreparedStatement.close();
        oPreparedStatement = null;
      }
      catch (Exception e)
      {
        if (m_oLogger != null) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
        else e.printStackTrace();
      }
      
      try
      {
        if (oResultSet != null) oResultSet.close();
        oResultSet = null;
      }
      catch (Exception e)
      {
        if (m_oLogger != null) m_oLogger.LogThrown("Error during oResultSet.close ", e);
        else e.printStackTrace();
      }
      
      try
      {
      	m_oDatabaseManager.closeConnection( oConnection );
      }
      catch (Exception e)
      {
        if (m_oLogger != null) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
        else e.printStackTrace();
      }
    }
    
    return sValue;
  }  
  
  private Time getCorrectedTimeIN( String sUserId, java.sql.Date oEventDate, Time oEventTime ) {
    if (m_oLogger != null) m_oLogger.LogInfo("Getting Corrected_time_from....");
    
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;
    Time oCorrectedEventTime = (Time)oEventTime.clone();
    Connection oConnection = null;
    
    if ( (oConnection = m_oDatabaseManager.getConnection() ) == null )
      return oCorrectedEventTime;
       
    
    try 
    {
      boolean isError = false;
      String sWorkingTimeId = null;
      Time oStartTime = null;
      Time oLunchBreakStartTime = null;
      Time oLunchBreakDuration = null;
      Time oLunchBreakEndTime = null;
      
      
      String sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_working_time");
      oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
      oPreparedStatement.setString(1, sUserId);
      oPreparedStatement.setDate(2, oEventDate);
      oPreparedStatement.setDate(3, oEventDate);
      oPreparedStatement.setDate(4, oEventDate);
      
      oResultSet = oPreparedStatement.executeQuery();
      
    
      while (oResultSet.next()) 
      {
        sWorkingTimeId = oResultSet.getString("id");
        oStartTime = oResultSet.getTime("start_time");
        
        oLunchBreakDuration = oResultSet.getTime("lunch_break_duration");
        oLunchBreakStartTime = oResultSet.getTime("lunch_break_start_time");
        
        if ( (oLunchBreakDuration != null) && (oLunchBreakStartTime != null) )
        {
          oLunchBreakEndTime = new Time( oLunchBreakStartTime.getTime() + (oLunchBreakDuration.getHours()*MILLIS4HOUR + oLunchBreakDuration.getMinutes()*MILLIS4MINUTE) ); 
        }
        
      }      
    
    
      if ( sWorkingTimeId ==  null )
        isError = true;
      
      if ( ! isError )
      {
        int iRounding = 0;  //intero che indica da quanti minuti in quanti si arrotondano i minuti della timbrata
        int iCorrectedMinutes = 0;
        int iDelayTolerance = 0;
        
        iRounding = Integer.parseInt( this.getRule( "rounding", "0"));
        iDelayTolerance = Integer.parseInt( this.getRule("delay_tolerance", "0"));
        String sOvertimeLunchBreak = this.getRule("overtime_lunch_break","false");
        String sOvertimeBeforeStart = this.getRule("overtime_before_start","false");
                
        if ( (oEventTime.getTime() - oStartTime.getTime()) < 0 ) //Anticipo
        {
          if ( sOvertimeBeforeStart.equalsIgnoreCase( "false" ) )
          {
            oCorrectedEventTime = (Time)oStartTime.clone();
          }
          
        }
        else
        {
          if ( oLunchBreakStartTime != null ) //pausa pranzo configurata
          {
            if ( (oEventTime.getTime() - oLunchBreakStartTime.getTime()) < 0 ) //Ritardo mattinata
            {
              if (m_oLogger != null) m_oLogger.LogInfo("MORNING DELAY" );
              oCorrectedEventTime = new Time( oEventTime.getTime() - iDelayTolerance*MILLIS4MINUTE);
              oCorrectedEventTime.setSeconds(0);
              
            }
            else
            {
              if ( ( (oEventTime.getTime() - oLunchBreakStartTime.getTime()) > 0) && 
                    (  (oEventTime.getTime() - oLunchBreakEndTime.getTime()) <= 0 ) ) //sono nella fascia del pranzo
              {
                if ( sOvertimeLunchBreak.equalsIgnoreCase( "false" ) )
                {
                  oCorrectedEventTime = oLunchBreakEndTime;
                }  
              }
              else
              if ( (oEventTime.getTime() - oLunchBreakEndTime.getTime()) > 0 )  //sono nel dopo - pranzo
              {
                if (m_oLogger != null) m_oLogger.LogInfo("AFTERNOON DELAY" );
                oCorrectedEventTime = new Time( oEventTime.getTime() - iDelayTolerance*MILLIS4MINUTE);
                oCorrectedEventTime.setSeconds(0);
                
              }
            }
          }
          else //lunch_break_start_time non settato
          {
          	if (m_oLogger != null) m_oLogger.LogInfo("MORNING DELAY" );
	          oCorrectedEventTime = new Time( oEventTime.getTime() - iDelayTolerance*MILLIS4MINUTE);
            oCorrectedEventTime.setSeconds(0);
          }
          
          
        }
        
        
        //Faccio il round per eccesso al valore configurato
        if ( iRounding != 0 )
        {
          GregorianCalendar oGregorianCalendar = new GregorianCalendar();
          oGregorianCalendar.setTime( new java.util.Date( oCorrectedEventTime.getTime() ) );
          if ( (oGregorianCalendar.get(Calendar.MINUTE) % iRounding) != 0)
            iCorrectedMinutes = (oGregorianCalendar.get(Calendar.MINUTE) + iRounding) - (oGregorianCalendar.get(Calendar.MINUTE) % iRounding);
          else iCorrectedMinutes = oGregorianCalendar.get(Calendar.MINUTE); 
          oCorrectedEventTime.setMinutes(iCorrectedMinutes);
          oCorrectedEventTime.setSeconds(0);
          if (m_oLogger != null) m_oLogger.LogInfo("CORRECTED EVENT_TIME == "+oCorrectedEventTime );
        }  
        
        
       }
       
    }
    
    catch(Exception e)
    {
      if (m_oLogger != null) m_oLogger.LogThrown("ERROR ", e);
      else e.printStackTrace();
    }
    finally
    {
      try
      {
        if (oPreparedStatement != null) oPreparedStatement.close();
        oPreparedStatement = null;
      }
      catch (Exception e)
      {
        if (m_oLogger != null) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
        else e.printStackTrace();
      }
      
      try
      {
        if (oResultSet != null) oResultSet.close();
        oResultSet = null;
      }
      catch (Exception e)
      {
        if (m_oLogger != null) m_oLogger.LogThrown("Error during oResultSet.close ", e);
        else e.printStackTrace();
      }
      
      try
      {
        m_oDatabaseManager.closeConnection( oConnection );
      }
      catch (Exception e)
      {
        if (m_oLogger != null) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
        else e.printStackTrace();
      }
    }  //finally
    return oCorrectedEventTime;
  }
  
  
}
