package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;

public class WebRequest
{
    private Logger               m_oLogger               = null;

    private DatabaseManager     m_oDatabaseManager       = null;
    private XMLQueryProperties  m_oXMLSqlProperties     = null;

    private long                MILLIS4HOUR             = 3600000;
    private long                MILLIS4MINUTE           = 60000;

    /**
     * Recalculates and stores the working, overtime and missing-time figures
     * of an attendance record when its OUT event is saved.
     */
    private boolean updateAttendanceOUT( long lEventId, 
                                            String sUserId, 
                                            Date  oEventDate, 
                                            Time  oTimeTo,
                                            Time  oTimeFrom,
                                            Time  oCorrectedTimeFrom )
    {

        m_oLogger.LogDebug( "setting OUT attendance...." );
        boolean isOk = true;

        PreparedStatement  oPreparedStatement = null;
        Connection oConnection                = null;
        ResultSet          oResultSet         = null;

        String     sSqlQuery                  = null;

        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try
            {
                Time oCorrectedTimeTo           = (Time)oTimeTo.clone();
                oCorrectedTimeTo.setSeconds( 0 );
                
                if ( oTimeFrom == null )
                {
                    oTimeFrom              = (Time)oCorrectedTimeFrom.clone();
                }
                
                long iDuration         = 0;

                String sWorkingTimeId  = null;

                Time oStartTime               = null;
                Time oEndTime                 = null;
                Time oLunchBreakStartTime     = null;
                Time oLunchBreakDuration      = null;
                Time oLunchBreakEndTime       = null;

                Time oMorningBreakStartTime          = null;
                Time oAfternoonBreakStartTime        = null;
                Time oMorningAndAfternoonBreakDuration = null;

                long lLunchBreakDurationTime        = 0;
                long lMorningAndAfternoonBreakDurationTime = 0;

                long lEndOvertime = 0;
                long lLunchOvertime = 0;
                long lStartOvertime = 0;
                long lTotOvertime = 0;
                long lIntervalOvertime = 0;
                long lMissingTime = 0;

                String sOvertimeLunchBreak = getRule( "overtime_lunch_break", "false" );
                String sSumOvertime = getRule( "sum_overtime", "false" );
                int iOvertimeRule = Integer.parseInt( getRule( "overtime", "0" ) );

                //With this query I know the start, end and lunch begin times of the shift of the user (overtime calculus)
                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_user_working_time" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sUserId );
                oPreparedStatement.setDate( 2, oEventDate );
                oPreparedStatement.setDate( 3, oEventDate );
                oPreparedStatement.setDate( 4, oEventDate );

                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
                {
                    sWorkingTimeId              = oResultSet.getString("id");

                    oStartTime                  = oResultSet.getTime("start_time");
                    oEndTime                    = oResultSet.getTime("end_time");
                    oLunchBreakDuration         = oResultSet.getTime("lunch_break_duration");

                    oLunchBreakStartTime        = oResultSet.getTime("lunch_break_start_time");
                    if ( oLunchBreakDuration != null )
                    {
                        lLunchBreakDurationTime = oLunchBreakDuration.getHours()*MILLIS4HOUR + oLunchBreakDuration.getMinutes()*MILLIS4MINUTE;
                    }

                    if ( oLunchBreakStartTime != null )
                    {
                        oLunchBreakEndTime = new Time( oLunchBreakStartTime.getTime() + lLunchBreakDurationTime );
                    }

                    oMorningBreakStartTime    = oResultSet.getTime("morning_break_start_time");
                    oAfternoonBreakStartTime              = oResultSet.getTime("afternoon_break_start_time");
                    oMorningAndAfternoonBreakDuration  = oResultSet.getTime("morning_and_afternoon_break_duration");
                    
                    if ( oMorningAndAfternoonBreakDuration != null )
                    {
                        lMorningAndAfternoonBreakDurationTime = oMorningAndAfternoonBreakDuration.getHours()*MILLIS4HOUR + oMorningAndAfternoonBreakDuration.getMinutes()*MILLIS4MINUTE;
                    }

                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_attendance_prec" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setDate( 1, oEventDate );
                    oPreparedStatement.setString( 2, sUserId );
                    oResultSet = oPreparedStatement.executeQuery();

                    while( oResultSet.next() )
                    {
                        long lOvertimePrec = oResultSet.getLong( "overtime" );
                        lTotOvertime+= lOvertimePrec;
                    }
                    
                    if ( oLunchBreakStartTime != null && oTimeFrom.getTime() < oLunchBreakStartTime.getTime() )
                    {
                        //the lunch break starts after IN

                        if ( oCorrectedTimeFrom.getTime() < oStartTime.getTime() )
                        {
                            //IF IN BEFORE START TIME
                            lStartOvertime = oStartTime.getTime() - oCorrectedTimeFrom.getTime();
                            if ( sSumOvertime.equalsIgnoreCase("false") )
                            {
                                lStartOvertime = lStartOvertime - ( (lStartOvertime) % (iOvertimeRule*MILLIS4MINUTE) );
                            }
                        }
                        else if ( oCorrectedTimeFrom.getTime() > oStartTime.getTime() )
                        {
                            //IF IN AFTER START TIME
                            lMissingTime = oCorrectedTimeFrom.getTime() - oStartTime.getTime();
                        }

                        if ( oTimeTo.getTime() <= oLunchBreakStartTime.getTime() )
                        {
                            //if the out time is before of lunch break start time
                            if ( m_oLogger != null ) m_oLogger.LogDebug( "first case..." );

                            if ( oTimeTo.getTime() <= oLunchBreakStartTime.getTime() )
                            {
                                lMissingTime += oLunchBreakStartTime.getTime() - oTimeTo.getTime();
                            }

                            iDuration = (long)( ( oTimeTo.getTime() - oCorrectedTimeFrom.getTime() ) );

                            // This IF consider the duration of morning and afternoon break
                            if ( oMorningBreakStartTime != null && oTimeTo.getTime() > oMorningBreakStartTime.getTime() + lMorningAndAfternoonBreakDurationTime )
                            {
                                iDuration -= ( lMorningAndAfternoonBreakDurationTime );  
                            }
                            
                            lIntervalOvertime = lStartOvertime;
                            lIntervalOvertime = lIntervalOvertime - ( (lIntervalOvertime) % (iOvertimeRule*MILLIS4MINUTE) );
                        }//Only the morning
                        //if the out time is within the lunch break...
                        else if ( oTimeTo.getTime() > oLunchBreakStartTime.getTime()
                                    && oTimeTo.getTime() <= oLunchBreakEndTime.getTime() )
                        {
                            if ( m_oLogger != null ) m_oLogger.LogDebug( "second case..." );
                            if ( sOvertimeLunchBreak.equalsIgnoreCase( "false" ) )
                            {
                                oCorrectedTimeTo  = new Time( oLunchBreakStartTime.getTime() );
                            }
                            else
                            {
                                lLunchOvertime = ( oTimeTo.getTime() - ( oLunchBreakStartTime.getTime() ) );

                                if ( sSumOvertime.equalsIgnoreCase("false") )
                                {
                                    long lToRemove = lLunchOvertime % (iOvertimeRule*MILLIS4MINUTE);
                                    lLunchOvertime = lLunchOvertime - lToRemove;
                                    long lNewTimeTo = oTimeTo.getTime() - lToRemove;
                                    oCorrectedTimeTo = new Time( lNewTimeTo );
                                    oCorrectedTimeTo.setSeconds( 0 );
                                }
                            }
                            iDuration = (long)( ( oCorrectedTimeTo.getTime() - oCorrectedTimeFrom.getTime() ) ) - lMorningAndAfternoonBreakDurationTime;

                            lIntervalOvertime = lStartOvertime +  lLunchOvertime;
                            lIntervalOvertime = lIntervalOvertime - ( (lIntervalOvertime) % (iOvertimeRule*MILLIS4MINUTE) );
                        }
                        //if the out time is after lunch break
                        else
                        {
                            if ( m_oLogger != null ) m_oLogger.LogDebug( "third case..." );

                            if ( oTimeTo.getTime() > oEndTime.getTime() )
                            {
                                lEndOvertime = oTimeTo.getTime() - oEndTime.getTime();
                                if ( sSumOvertime.equalsIgnoreCase("false") )
                                {
                                    long lToRemove = lEndOvertime % (iOvertimeRule*MILLIS4MINUTE);
                                    lEndOvertime = lEndOvertime - lToRemove;
                                    long lNewTimeTo = oTimeTo.getTime() - lToRemove;
                                    oCorrectedTimeTo = new Time( lNewTimeTo );
                                    oCorrectedTimeTo.setSeconds( 0 );
                                }
                            }
                            else if ( oTimeTo.getTime() < oEndTime.getTime() )
                            {
                                lMissingTime += oEndTime.getTime() - oCorrectedTimeTo.getTime();
                            }

                            iDuration = (long)( ( oCorrectedTimeTo.getTime() - oCorrectedTimeFrom.getTime() ) );

                            if ( sOvertimeLunchBreak.equalsIgnoreCase( "false" ) )
                            {
                                iDuration -= ( lLunchBreakDurationTime );
                            }
                            else
                            {
                                lLunchOvertime = lLunchBreakDurationTime;
                                if ( sSumOvertime.equalsIgnoreCase("false") )
                                {
                                    lLunchOvertime = lLunchOvertime - ( ( (lLunchOvertime) % (iOvertimeRule*MILLIS4MINUTE)));  
                                    iDuration -= ( ( (lLunchOvertime) % (iOvertimeRule*MILLIS4MINUTE)) );
                                }
                            }
                            
                            if ( oMorningBreakStartTime != null )
                            {
                                iDuration -= ( lMorningAndAfternoonBreakDurationTime );  
                            }
                            
                            if ( oAfternoonBreakStartTime != null )
                            {
                                if ( oTimeTo.getTime() >= oAfternoonBreakStartTime.getTime() + oMorningAndAfternoonBreakDuration.getTime() )
                                {
                                    iDuration -= ( lMorningAndAfternoonBreakDurationTime );
                                }
                            }

                            lIntervalOvertime = lStartOvertime +  lLunchOvertime + lEndOvertime;
                            long lToRemove = lIntervalOvertime % (iOvertimeRule*MILLIS4MINUTE);
                            lIntervalOvertime = lIntervalOvertime - lToRemove;

                            lTotOvertime += lIntervalOvertime;
                        }

                    }
                    else if ( oLunchBreakStartTime != null && oCorrectedTimeFrom.getTime() > oLunchBreakStartTime.getTime() )
                    {
                        //IN after the lunch break start

                        if ( m_oLogger != null ) m_oLogger.LogDebug( "fourth case..." );

                        if ( oCorrectedTimeFrom.getTime() < oLunchBreakEndTime.getTime() )
                        {
                            //worked during the lunch break
                            lLunchOvertime = oLunchBreakEndTime.getTime() - oCorrectedTimeFrom.getTime();
                            if ( sSumOvertime.equalsIgnoreCase("false") )
                            {
                                lLunchOvertime = lLunchOvertime - ( ( (lLunchOvertime) % (iOvertimeRule*MILLIS4MINUTE)));
                            }
                        }
                        
                        if ( oCorrectedTimeFrom.getTime() > oLunchBreakEndTime.getTime() )
                        {
                            //IF IN AFTER LUNCH BREAK END
                            lMissingTime = oCorrectedTimeFrom.getTime() - oLunchBreakEndTime.getTime();
                        }
                        
                        if ( oTimeTo.getTime() > oEndTime.getTime() )
                        {
                            //IF OUT AFTER END TIME
                            lEndOvertime = oTimeTo.getTime() - oEndTime.getTime();
                            
                            if ( sSumOvertime.equalsIgnoreCase("false") )
                            {
                                long lToRemove = lEndOvertime % (iOvertimeRule*MILLIS4MINUTE);
                                lEndOvertime = lEndOvertime - lToRemove;
                                long lNewTimeTo = oTimeTo.getTime() - lToRemove;
                                oCorrectedTimeTo = new Time( lNewTimeTo );
                                oCorrectedTimeTo.setSeconds( 0 );
                            }
                        }
                        
                        if ( oCorrectedTimeTo.getTime() < oEndTime.getTime() )
                        {
                            //IF OUT BEFORE END TIME
                            lMissingTime += oEndTime.getTime() - oCorrectedTimeTo.getTime();
                        }

                        lIntervalOvertime = lLunchOvertime +  lEndOvertime;
                        iDuration = (long)( ( oCorrectedTimeTo.getTime() - oCorrectedTimeFrom.getTime() ) );

                        // This IF consider the break
                        if ( oAfternoonBreakStartTime != null )
                        {
                            if ( oTimeTo.getTime() >= oAfternoonBreakStartTime.getTime() + oMorningAndAfternoonBreakDuration.getTime() && oCorrectedTimeFrom.getTime() <= oAfternoonBreakStartTime.getTime() )
                            {
                                iDuration -= ( lMorningAndAfternoonBreakDurationTime );
                            }
                        }

                        lIntervalOvertime = lLunchOvertime + lEndOvertime;
                        lIntervalOvertime = lIntervalOvertime - ( (lIntervalOvertime) % (iOvertimeRule*MILLIS4MINUTE) );

                        lTotOvertime += lIntervalOvertime;
                        lTotOvertime = lTotOvertime - ( (lTotOvertime) % (iOvertimeRule*MILLIS4MINUTE) );
                    }
                    else
                    {
                        if ( m_oLogger != null ) m_oLogger.LogDebug( "fifth case..." );
                        if ( oCorrectedTimeFrom.getTime() < oStartTime.getTime() )
                        {
                            //IF IN BEFORE START TIME
                            lStartOvertime = oStartTime.getTime() - oCorrectedTimeFrom.getTime();
                            
                            if ( sSumOvertime.equalsIgnoreCase("false") )
                            {
                                lStartOvertime = lStartOvertime - ( (lStartOvertime) % (iOvertimeRule*MILLIS4MINUTE) );
                            }
                        }
                        else if ( oCorrectedTimeFrom.getTime() > oStartTime.getTime() )
                        {
                            //IF IN AFTER START TIME
                            lMissingTime = oCorrectedTimeFrom.getTime() - oStartTime.getTime();
                        }
                        
                        if ( oTimeTo.getTime() > oEndTime.getTime() )
                        {
                            //IF OUT AFTER END TIME
                            lEndOvertime = oTimeTo.getTime() - oEndTime.getTime();
                            
                            if ( sSumOvertime.equalsIgnoreCase("false") )
                            {
                                long lToRemove = lEndOvertime % (iOvertimeRule*MILLIS4MINUTE);
                                lEndOvertime = lEndOvertime - lToRemove;
                                long lNewTimeTo = oTimeTo.getTime() - lToRemove;
                                oCorrectedTimeTo = new Time( lNewTimeTo );
                                oCorrectedTimeTo.setSeconds( 0 );
                            }
                        }
                        
                        if ( oCorrectedTimeTo.getTime() < oEndTime.getTime() )
                        {
                            //IF OUT BEFORE END TIME
                            lMissingTime += oEndTime.getTime() - oCorrectedTimeTo.getTime();
                        }
                        
                        iDuration = (long)( ( oTimeTo.getTime() - oCorrectedTimeFrom.getTime() ) );

                        // This IF consider the break
                        if ( oMorningBreakStartTime != null )
                        {
                            iDuration -= ( lMorningAndAfternoonBreakDurationTime );
                        }

                        // This IF consider the break
                        if ( oAfternoonBreakStartTime != null )
                        {
                            if ( oTimeTo.getTime() >= oAfternoonBreakStartTime.getTime() + oMorningAndAfternoonBreakDuration.getTime() )
                            {
                                iDuration -= ( lMorningAndAfternoonBreakDurationTime );
                            }
                        }


                        lIntervalOvertime = lStartOvertime + lEndOvertime;
                        lIntervalOvertime = lIntervalOvertime - ( (lIntervalOvertime) % (iOvertimeRule*MILLIS4MINUTE) );

                        lTotOvertime += lIntervalOvertime;
                        lTotOvertime = lTotOvertime - ( (lTotOvertime) % (iOvertimeRule*MILLIS4MINUTE) );
                    }
                    
                    
                    if ( iDuration < 0 ) iDuration             = 0;
                    if ( lIntervalOvertime < 0 ) lIntervalOvertime    = 0;
                    if ( lTotOvertime < 0 ) lTotOvertime      = 0;
                    
                    // END calculus

                    sSqlQuery = m_oXMLSqlProperties.getProperty( "update_attendance" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setTime( 1, oTimeTo );
                    oPreparedStatement.setTime( 2, oCorrectedTimeTo );
                    oPreparedStatement.setLong( 3, iDuration );
                    oPreparedStatement.setLong( 4, lIntervalOvertime );
                    oPreparedStatement.setLong( 5, lMissingTime );
                    oPreparedStatement.setLong( 6, lEventId );
                    oPreparedStatement.execute();

                }

                if ( sWorkingTimeId == null )
                {
                    isOk      = false;
                }

            }
            catch (Exception p_oExc)
            {
                if ( m_oLogger != null)
                {
                    m_oLogger.LogThrown( "Error in saving Attendance", p_oExc );
                }
                else { p_oExc.printStackTrace(); }

                isOk = false;
            }
            finally
            {
                try { if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
                catch ( Exception e )
                {
                    if ( m_oLogger != null) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e  );
                    else e.printStackTrace();
                }

                try { if( oResultSet != null ) oResultSet.close(); oResultSet = null; }
                catch ( Exception e )
                {
                    if ( m_oLogger != null) m_oLogger.LogThrown( "Error during oResultSet.close ", e  );
                    else e.printStackTrace();
                }

                try { m_oDatabaseManager.closeConnection( oConnection ); }
                catch ( Exception e )
                {
                    if ( m_oLogger != null) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e  );
                    else e.printStackTrace();
                }
            }
        }

        return isOk;
    }
}
