/*
 * Stores report schedules described by a single XML row element in the database, using SQL
 * statements looked up by key in XMLQueryProperties. handleSchedulingRequest routes on the
 * reportType attribute: in, end and end_cut become event-driven schedules through
 * insertJobScheduledReport, and any other value becomes a timed schedule through
 * insertScheduledReport. Each inserter takes its own connection from DatabaseManager and writes a
 * header row with insert_scheduled_report, then its report rows and, for timed schedules, time
 * rows. It hands the connection back in a finally block. Failures are not thrown; they are
 * returned as Exception objects to the caller.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * <p>
 * L'operazione di scheduling contiene le informazioni necessarie all`invio regolare 
 * di uno o pi&ugrave; report 
 * e alla specifica modalit&agrave di invio
 * (frequenza del report, ora di invio, tipo di report, destinatari) 
 */

public class SchedulingRequest {

 private DatabaseManager m_oDatabaseManager;
 private XMLQueryProperties m_oXMLSqlProperties;
 private Logger m_oLogger;
 

 public SchedulingRequest( DatabaseManager oDatabaseManager, XMLQueryProperties oXMLSqlProperties, Logger oLogger ){

  m_oDatabaseManager = oDatabaseManager;
  m_oXMLSqlProperties = oXMLSqlProperties;
  m_oLogger = new Logger( "SchedulingRequest", oLogger );

 }

 /**
  * Returns either a String or an Exception, so callers must test the type. A timed schedule
  * returns the row's id attribute on success, while the in/end/end_cut path leaves sID at its
  * initial value. A missing reportType or a non-numeric sending_frequence throws inside the try,
  * and that exception is returned.
  */
 public Object handleSchedulingRequest( Element oRowElement ){

  Object oReturnObj;
  Exception ex = null;
  String sID = "";

  try{

   String sSchedulingType = oRowElement.getAttributeValue( "reportType" );

   // The match ignores case, so values such as IN or End_Cut also take this path.
   if( sSchedulingType.equalsIgnoreCase( "in" ) || 
       sSchedulingType.equalsIgnoreCase( "end" ) || sSchedulingType.equalsIgnoreCase( "end_cut" ) ){

    String sObjType = oRowElement.getAttributeValue( "obj_type" );
    ex = insertJobScheduledReport( oRowElement, sSchedulingType, sObjType );

   }else{

    // Calculate the sending frequency
    int iSendingFrequence = Integer.parseInt( oRowElement.getAttributeValue( "sending_frequence" ) );
    sID = oRowElement.getAttributeValue( "id" );
    ex = insertScheduledReport( oRowElement, iSendingFrequence, sSchedulingType );

   }
   if( ex == null ) oReturnObj = ( Object ) sID;
   else oReturnObj = ( Object ) ex;
   
  }catch( Exception e ){  oReturnObj = ( Object ) e; }
  
  return oReturnObj;  

 }


 /**
  * Inserts a timed schedule: one header row, one link to report_name with report_filter, and one
  * time row per entry of sending_hours. Returns null on success, or the first exception raised.
  */
 private Exception insertScheduledReport( Element oRowElement, int iSendingFrequence, String sSchedulingType ){

  Exception oException = null;
  String sSqlQuery = "";

  Connection oConnection;
  PreparedStatement oPreparedStatement = null;


  // With no connection the method returns an exception at once and has nothing to close.
  if ( ( oConnection = m_oDatabaseManager.getConnection() ) == null )
   oException = new Exception( "No database connection available" );
  else
  {
   try
   {

     java.util.Date oDate;
     Date oSendDate;
     String sStartDate = oRowElement.getAttributeValue( "start_date" );
     String sSendingType = oRowElement.getAttributeValue( "sending_type" );

     
     sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_scheduled_report" );
     oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
     oPreparedStatement.setString( 1, oRowElement.getAttributeValue( "id" ) );
     oPreparedStatement.setString( 2, oRowElement.getAttributeValue( "recipients" ) );
     // Header parameters in order are id, recipients, an always-true flag, start date, frequency,
     // sending_type, the monthly or yearly parameter, reportType, and two job fields left null for
     // timed schedules.
     oPreparedStatement.setBoolean( 3, true );
     // start_date must be yyyy-MM-dd; it is parsed to java.util.Date and converted to
     // java.sql.Date because setDate needs the SQL type, and a value that does not parse fails the
     // whole call.
     oDate = new SimpleDateFormat( "yyyy-MM-dd" ).parse( sStartDate );
     oSendDate = new Date( oDate.getTime() );
     oPreparedStatement.setDate( 4, oSendDate );
     oPreparedStatement.setInt( 5, iSendingFrequence );
     oPreparedStatement.setString( 6, oRowElement.getAttributeValue( "sending_type" ) ); 
     oPreparedStatement.setString( 7, oRowElement.getAttributeValue( "parameter" ) ); // nel caso di monthly e yearly report
     oPreparedStatement.setString( 8, sSchedulingType );
     oPreparedStatement.setString( 9, null ); // Optional para (job)
     oPreparedStatement.setString( 10, null ); // Optional para (job)
     oPreparedStatement.execute();

     String sReport = oRowElement.getAttributeValue( "report_name" );
     String sFilter = oRowElement.getAttributeValue( "report_filter" );
   
     
     sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_scheduled_item_x_reports" );
     oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
     oPreparedStatement.setString( 1, oRowElement.getAttributeValue( "id" ) );
     oPreparedStatement.setString( 2, sReport );
     oPreparedStatement.setString( 3, sFilter );
     oPreparedStatement.execute(); 

     
    /* Report(s) scheduling times */
     StringTokenizer oStringTokenizer;
     // sending_hours is a semicolon-separated list of HH:mm values, so "08:30;17:00" yields two
     // time rows; StringTokenizer skips empty entries between separators.
     oStringTokenizer = new StringTokenizer( oRowElement.getAttributeValue( "sending_hours" ), ";" );
     
     
     /* HH:mm:ss */
     String sStartHour;
     String sStartDatetime;
     while( oStringTokenizer.hasMoreTokens() )
     {
      // Adds seconds so the token fits the HH:mm:ss part of the datetime patterns used below.
      sStartHour = oStringTokenizer.nextToken() + ":00" ;
      sStartDatetime = sStartDate + " " + sStartHour ;
      
      // For month, the first send moves to day 1 of the month after start_date at the same hour,
      // so day 15 of month 3 at 08:30 becomes day 1 of month 4 at 08:30:00. From December the
      // month index 12 rolls into January of the next year because GregorianCalendar is lenient by
      // default.
      if( sSendingType.equalsIgnoreCase( "month" ) )
      {
       Calendar oCalendar = new GregorianCalendar();
       oCalendar.setTime( new SimpleDateFormat( "yyyy-MM-dd kk:mm:ss" ).parse( sStartDatetime ) );
       
       oCalendar.set( GregorianCalendar.MONTH, oCalendar.get( GregorianCalendar.MONTH ) + 1 );
       oCalendar.set( GregorianCalendar.DAY_OF_MONTH, 1 );
       
       sStartDatetime = ( new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( oCalendar.getTime() ) );
   
      }else if( sSendingType.equalsIgnoreCase( "year" ) )
      {
       // For year, the first send moves to the first day of the following year at the same hour;
       // any other sending_type keeps start_date unchanged.
       Calendar oCalendar = new GregorianCalendar();
       oCalendar.setTime( new SimpleDateFormat( "yyyy-MM-dd kk:mm:ss" ).parse( sStartDatetime ) );
     
       oCalendar.set( GregorianCalendar.YEAR, oCalendar.get( GregorianCalendar.YEAR ) + 1 );
       oCalendar.set( GregorianCalendar.DAY_OF_YEAR, 1 );
       
       sStartDatetime = ( new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( oCalendar.getTime() ) );
      }
 
      // Each token gets its own row holding the full datetime string and the bare HH:mm:ss hour,
      // with the job field null.
      sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_scheduled_item_x_times" );
      oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
      oPreparedStatement.setString( 1, oRowElement.getAttributeValue( "id" ) );
      oPreparedStatement.setString( 2, null ); // Optional par(job)
      oPreparedStatement.setString( 3, sStartDatetime );
      oPreparedStatement.setString( 4, sStartHour );
      oPreparedStatement.execute();

     }
    
   }catch( Exception e ){ oException = e; 
   }finally {
    
    /* CLOSE */ 
    try
    {
     // Closing errors are only logged, so they never replace the exception being returned.
     if( oPreparedStatement != null )
     oPreparedStatement.close();
     oPreparedStatement = null;
    }catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                           else e.printStackTrace(); }
    
    try
    {
     // The connection is handed back whether or not the inserts succeeded.
     m_oDatabaseManager.closeConnection( oConnection );
    }catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                           else e.printStackTrace(); }

   }

  }

  return oException;

 } 


 /**
  * Inserts an event-driven schedule tied to a job or to a customer object. It has no frequency or
  * sending hours, and gets one report link per entry of reportsList. Returns null on success or
  * the exception that stopped it.
  */
 private Exception insertJobScheduledReport( Element oRowElement, String sSchedulingType, String sObjType ){

  Exception oException = null;
  String sSqlQuery = "";

  Connection oConnection;
  PreparedStatement oPreparedStatement = null;


  if ( ( oConnection = m_oDatabaseManager.getConnection() ) == null )
   oException = new Exception( "No database connection available" );
  else
  {
   try
   {


     java.util.Date oDate;
     Date oSendDate;
     String sStartDate = oRowElement.getAttributeValue( "start_date" );
     
     sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_scheduled_report" );
     oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
     oPreparedStatement.setString( 1, oRowElement.getAttributeValue( "id" ) );
     oPreparedStatement.setString( 2, oRowElement.getAttributeValue( "recipients" ) );
     oPreparedStatement.setBoolean( 3, true );
     oDate = new SimpleDateFormat( "yyyy-MM-dd" ).parse( sStartDate );
     oSendDate = new Date( oDate.getTime() );
     oPreparedStatement.setDate( 4, oSendDate );
     // Frequency, sending_type and parameter stay null here; only timed schedules fill them.
     oPreparedStatement.setNull( 5, Types.INTEGER ); // not needed
     oPreparedStatement.setString( 6, null ); // not needed
     oPreparedStatement.setString( 7, null ); // not needed
     // Maps reportType and obj_type to the stored type. end_cut gives cut_close whatever obj_type
     // is. in gives job_open or co_open, and end gives job_close or co_close, choosing job only
     // when obj_type equals job ignoring case. A missing obj_type fails the call except for
     // end_cut.
     if( sSchedulingType.equalsIgnoreCase( "end_cut" ) )
     {
      oPreparedStatement.setString( 8, "cut_close" );
     }else oPreparedStatement.setString( 8, ( sSchedulingType.equalsIgnoreCase( "in" ) ?
                           ( sObjType.equalsIgnoreCase( "job" ) ? "job_open" : "co_open" ) :
                           ( sObjType.equalsIgnoreCase( "job" ) ? "job_close" : "co_close" ) ) );      

     // customer_id is set for both kinds and job_id only matters for job schedules; an absent
     // attribute is stored as null.
     oPreparedStatement.setString( 9, oRowElement.getAttributeValue( "customer_id" ) ); // for (job);(co)
     oPreparedStatement.setString( 10, oRowElement.getAttributeValue( "job_id" ) ); // for (job)
     oPreparedStatement.execute();

     /* Report(s) scheduling
     */ 

     StringTokenizer oStringTokenizer = new StringTokenizer( oRowElement.getAttributeValue( "reportsList" ), ";" );

     // Every report on this path gets the fixed filter none, unlike timed schedules, which take
     // report_filter.
     String sFilter = "none";
     String sReport;
     
     // reportsList is split on semicolons into one link row per report; a missing reportsList
     // fails the call after the header row has already run.
     while( oStringTokenizer.hasMoreTokens() )
     {
      sReport = oStringTokenizer.nextToken();
     
      sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_scheduled_item_x_reports" );
      oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
      oPreparedStatement.setString( 1, oRowElement.getAttributeValue( "id" ) );
      oPreparedStatement.setString( 2, sReport );
      oPreparedStatement.setString( 3, sFilter );
      oPreparedStatement.execute();
     }
    
   }catch( Exception e ){ oException = e; 
   }finally {
    
    /* CLOSE */ 
    try
    {
     if( oPreparedStatement != null )
     oPreparedStatement.close();
     oPreparedStatement = null;
    }catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                           else e.printStackTrace(); }
    
    try
    {
     // Close failures are only logged, so the returned value still reflects the inserts alone.
     m_oDatabaseManager.closeConnection( oConnection );
    }catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                           else e.printStackTrace(); }

   }

  }

  return oException;

 } 
 

}
