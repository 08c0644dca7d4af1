package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import org.jdom.Element;

public class WebRequest
{

	private Logger                                   m_oLogger                = null;
	private DatabaseManager                          m_oDatabaseManager       = null;
	private XMLQueryProperties             m_oXMLSqlProperties      = null;
	private long MILLIS4HOUR = 3600000L;
	private long MILLIS4MINUTE = 60000L;


    /**
     * Inserts a working time row and recomputes the user's attendances in its date range.
     * 
     * @param oRowElement
     * @return empty string on success, otherwise the error message
     */
    private String InsertWorkingTime( Element oRowElement )
    {
        String sException = "";
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        
        XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
        
        Connection oConnection = null;
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try 
            {
                // user_id	day_of_week	 start_date	 end_date	 time_from	 time_to	 hours	 flex_from	 flex_to	 overtime	 notes
                String sUserId = oRowElement.getAttributeValue( "user_id" );
                String sDayOfWeek = oRowElement.getAttributeValue( "day_of_week" );
                String sStartDate = oRowElement.getAttributeValue( "start_date" );
                String sEndDate = oRowElement.getAttributeValue( "end_date" );

                // format dates
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            
                java.util.Date UtilStartDate = formatter.parse( sStartDate );
                java.sql.Date sqlStartDate = new java.sql.Date( UtilStartDate.getTime() );
            
                // check for existing working times in the day of insertion for the date-range
                if( sStartDate.equals( sEndDate ) )
                {
                    // delete all existing working times for the day in this range
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_day_working_time" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sUserId );
                    oPreparedStatement.setDate( 2, sqlStartDate );
                    oPreparedStatement.setDate( 3, sqlStartDate );
                
                    oPreparedStatement.execute();
                }
            
                // check for previous working times that are contained in this day for no end_date
                if( sEndDate.equalsIgnoreCase( "null" ) )
                {
                    // get all working times for this user and the corresponding day previous the date of insertion
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_pre_working_times" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sUserId );
                    oPreparedStatement.setInt( 2, Integer.parseInt( sDayOfWeek ) );
                    oPreparedStatement.setDate( 3, sqlStartDate );
                    
                	oResultSet = oPreparedStatement.executeQuery();
                	while( oResultSet.next() )
                	{
	                    int iWorkingTimeId = oResultSet.getInt( "id" );
	                    
	                    // check if working time start_date is the same of the new one
	                    if( oResultSet.getString( "start_date" ).equals( sqlStartDate.toString() ) )
	                    {
	                        // then delete all relations for this old_working_time
	                        sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_users_x_working_times" );
	                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	                        oPreparedStatement.setInt( 1, iWorkingTimeId );
	                    
	                        oPreparedStatement.execute();
	                    }
	                    else
	                    {
		                    // set this working time with end_date with the day before of new iterval
		                    Calendar cal = new GregorianCalendar();
		                    cal.setTime( UtilStartDate );
		                    cal.add( Calendar.DAY_OF_MONTH, -1 );
		                    java.sql.Date oNewdate = new java.sql.Date( cal.getTime().getTime() );
		                    
		                    sSqlQuery = m_oXMLSqlProperties.getProperty( "set_pre_working_times" );
		                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
		                    oPreparedStatement.setDate( 1, oNewdate );
		                    oPreparedStatement.setInt( 2, iWorkingTimeId );
		                    
		                    oPreparedStatement.execute();
	                    }
                	}	// end loop
                }

                // at this point we can safely proceed to insert event in database
                String sTable = oRowElement.getName();
                String sInsertResult = oUtil.insertRow( oRowElement, sTable );

                if( !sInsertResult.equalsIgnoreCase( "OK" ) )
                {
                	sException = sInsertResult;
                }
                
                // retrieve all attendances where type is null FROM start_date TO end_date or current_date if end_date is null
                if( sEndDate.equalsIgnoreCase( "null" ) )
                	sEndDate = (new SimpleDateFormat("yyyy-MM-dd")).format( Calendar.getInstance().getTime() );

                sSqlQuery = "select * from attendances where event_date in ( " +
                				"select date from calendar_days where date between ? and ? " + 
                				") and attendance_type is null and  LOWER(user_id) =  LOWER(?)";
                
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setDate( 1, sqlStartDate );
                oPreparedStatement.setDate( 2, new java.sql.Date( formatter.parse( sEndDate ).getTime() ) );
                oPreparedStatement.setString( 3, sUserId );
                
                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
            	{
            		// event_date
                	String sEventDate = oResultSet.getString( "event_date" );

                	// get day of week (0..6, Sunday = 0) of event_date
                	java.util.Date oEventDate = new java.text.SimpleDateFormat( "yyyy-MM-dd" ).parse( sEventDate );
                	java.util.Calendar oCalendar = java.util.Calendar.getInstance();
                	oCalendar.setTime( oEventDate );
                	int iDayOfWeek = oCalendar.get( java.util.Calendar.DAY_OF_WEEK ) - 1;
                	  
                	// if matches the day in the interval then update that event
                    if( String.valueOf( iDayOfWeek ).equals( sDayOfWeek ) )
                    {
		                if( m_oLogger != null )
		                    m_oLogger.LogDebug( "Update user Attendances for " + sUserId + " interface in date " + sEventDate );

		                java.sql.Date sqlDate = new java.sql.Date( (new java.text.SimpleDateFormat( "yyyy-MM-dd" )).parse( sEventDate ).getTime() );
		                
		                // recompute ( update row )
            			long lEventId = oResultSet.getLong( "id" );
            			
						java.sql.Time oTimeFrom = oResultSet.getTime( "time_from" );
	    				java.sql.Time oTimeTo = oResultSet.getTime( "time_to" );
		                
	    				 // first recompute Entry
	    				java.sql.Time oNewCorrectedTimeFrom = this.getCorrectedTimeIN( sUserId, sqlDate, oTimeFrom );
	    				this.updateAttendanceIN( lEventId, oTimeFrom, oNewCorrectedTimeFrom );
	    				
			    		// then recompute Exit
	    				this.updateAttendanceOUT( lEventId, sUserId, sqlDate, oTimeTo, oTimeFrom, oNewCorrectedTimeFrom );
                     }
            	}	// end recomputing....
            } 
            catch (Exception e) 
            {
            	sException = e.getMessage();
            	
                if( m_oLogger != null ) 
                    m_oLogger.LogThrown( "Error: ", e );
                else 
                    e.printStackTrace();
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
        
        return sException;
    }	// end InsertWorkingTime()

    
    
    /**
     * Adds every day of the given year to the calendar and returns the resulting calendar rows.
     * 
     * @param year
     * @param sLang
     * @return the calendar rows, or null on error
     */
    private List addYearToCalendar( String year, String sLang )
    {
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        List oRowList = null;
        Connection oConnection = null;
        
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try 
            {
				if( m_oLogger != null )
					m_oLogger.LogInfo( "Creating new Calendar " + year );

			    GregorianCalendar capodanno = new GregorianCalendar( Integer.parseInt( year ), 0, 1 );
			    GregorianCalendar sansilvestro = new GregorianCalendar( Integer.parseInt( year ), 11, 31 );
			    GregorianCalendar giorno = capodanno;
			    TraditionalHoliday th = new TraditionalHoliday( year );
			    
			    while( giorno.before( sansilvestro ) || giorno.equals( sansilvestro ) )
			    {
	                sSqlQuery = m_oXMLSqlProperties.getProperty( "add_new_day" );
	                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	                oPreparedStatement.setString(1, year);
	                oPreparedStatement.setDate(2, new java.sql.Date( giorno.getTimeInMillis() ));
	                oPreparedStatement.setInt(3, giorno.get( Calendar.DAY_OF_WEEK )-1 );
	
	                if(th.contains( giorno ) )
	                {
                    	oPreparedStatement.setString(4, "fes");
                    }
			        else if( giorno.get( Calendar.DAY_OF_WEEK ) == 1 )
		            {
                    	oPreparedStatement.setString(4, "fes");
    		        }
			        else if( giorno.get( Calendar.DAY_OF_WEEK ) == 7 )
		            {
                    	oPreparedStatement.setString(4, "pre");
                    }
					else 
				    {
                    	oPreparedStatement.setString(4, "lav");
                    }
	                oPreparedStatement.setInt(5, 1);
	                oPreparedStatement.execute();
	                
			        // go to next day
			        giorno.add( Calendar.DAY_OF_MONTH, 1 );
                }

                sSqlQuery = m_oXMLSqlProperties.getProperty( "calendario_list" );
                if( m_oLogger != null )
                    m_oLogger.LogDebug( "QUERY = " + sSqlQuery );

                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, year  );

                ResultSet oResultSet = oPreparedStatement.executeQuery();
                XMLUtilities oXmlUtilities = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );

                oRowList = oXmlUtilities.RsToDoc2( oResultSet, 0, sSqlQuery, sLang );
            } 
            catch (Exception e) 
            {
                if( m_oLogger != null ) 
                    m_oLogger.LogThrown( "Error: ", e );
                else 
                    e.printStackTrace();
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
        
        return oRowList;
    }
    
    
    /**
     * Inner Class TraditionalHoliday
     * contains the entry for traditional holidays
     */
    class TraditionalHoliday extends Vector
    { 
        public TraditionalHoliday( String year )
        { 
        	super();
            // Capodanno 1 gennaio
            add( new GregorianCalendar( Integer.parseInt( year ), 0, 1 ) );
                
            // Epifania 6 gennaio
            add( new GregorianCalendar( Integer.parseInt( year ), 0, 6 ) );
                
            // Anniversario della Liberazione 25 aprile
            add( new GregorianCalendar( Integer.parseInt( year ), 3, 25 ) );
                
            // festa del lavoro 1 maggio
            add( new GregorianCalendar( Integer.parseInt( year ), 4, 1 ) );
                
            // festa della repubblica 2 giugno
            add( new GregorianCalendar( Integer.parseInt( year ), 5, 2 ) );
                
            // Ferragosto
            add( new GregorianCalendar( Integer.parseInt( year ), 7, 15 ) );
                
            // Ognissanti
            add( new GregorianCalendar( Integer.parseInt( year ), 10, 1 ) );
                
            // Immacolata Concezione
            add( new GregorianCalendar( Integer.parseInt( year ), 11, 8 ) );

            // Natale 25 dicembre
            add( new GregorianCalendar( Integer.parseInt( year ), 11, 25 ) );
                
            // festa s.stefano 26 dicembre
            add( new GregorianCalendar( Integer.parseInt( year ), 11, 26 ) );
                
            // Lunedi' dell'Angelo (the day after Easter)
            Calendar EasterCal = findEasterHolyDay( Integer.parseInt( year ) );
            EasterCal.add( Calendar.DAY_OF_YEAR, 1 );
            add( EasterCal );
                
        } // fine costruttore che aggiunge al vector date di festivita'
    } // fine classe TraditionalHoliday
    
    
    /**
     * calculates Easter day of given Year
     * @param year
     * @return Calendar of Easter Sunday of the given year
     */
    public Calendar findEasterHolyDay( int year )
    {
        // find Easterday
       	int golden= year%19+1; 
        int century=year/100+1;
        int x=3*century/4-12;
        int z=(8*century+5)/25-5;
        int d=5*year/4-x-10;
        int epact=(11*golden+20+z-x)%30;
        
        if((epact==25 && golden>11)||epact==24)
        	epact=epact+1;
        
        int n=44-epact;
        n+=30*(n<21?1:0);     
        n+=7-(d+n)%7;
        if(n>31)
            return new GregorianCalendar(year,3,n-31);
        else
            return new GregorianCalendar(year,2,n);
    }

    /**
	 * Return the time representation, relative to the given milliseconds
	 *  
	 * @return hh:mm
	 */
	public String getFormattedTime(Long milliseconds) 
	{
		long millis = milliseconds.longValue();
		 
		if (millis <= 0)
		    return "00:00";

		String result = "";
		
		if (millis >= MILLIS4HOUR) 
		{
			long h = millis / MILLIS4HOUR;
			millis = millis - (h * MILLIS4HOUR);
			result += (h >= 10) ? h + ":" : "0" + h + ":";
		} else
			result += "00:";

		if (millis >= MILLIS4MINUTE) 
		{
			long m = millis / MILLIS4MINUTE;
			millis = millis - (m * MILLIS4MINUTE);
			result += (m >= 10) ? m + "" : "0" + m;
		} else
			result += "00";

		return result;
	}

}
