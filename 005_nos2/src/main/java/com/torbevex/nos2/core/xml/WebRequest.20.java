package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;
import org.jdom.Element;

public class WebRequest
{
  private Logger m_oLogger;
  private XMLQueryProperties m_oXMLSqlProperties;
  private DatabaseManager m_oDatabaseManager;

  private NOS2MailConfiguration m_oNOS2MailConfiguration;
   
  private long MILLIS4HOUR = (1000 * 60 * 60);


	/*
	 * This method applies the modified attendance fields of a row to the db
	 */
	private boolean updateAttendance( Element oRowElement )
	{
		boolean isUpdated = true;
		PreparedStatement oPreparedStatement = null;
	  ResultSet oResultSet = null;
    Connection oConnection = null;
		
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// modified fields
				String sModifiedFields = oRowElement.getAttributeValue( "modified_fields" ) ;
				StringTokenizer oStringTokenizer = new StringTokenizer( sModifiedFields, ";" );
				while( oStringTokenizer.hasMoreTokens() )
				{
					String sField = oStringTokenizer.nextToken();
					String sFieldValue = oRowElement.getAttributeValue( sField );
					
          String sUserId = oRowElement.getAttributeValue( "user_id" );
          String sEventDate = oRowElement.getAttributeValue( "event_date" );
          java.sql.Date oEventDate = null;
          SimpleDateFormat DateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
          try
          {
            oEventDate  = new java.sql.Date( DateFormatter.parse( sEventDate ).getTime() );
          }
          catch( Exception e )
          {
          }

					if( sField.equalsIgnoreCase( "tot_time" ) )
					{			
						int iTotHours = Integer.valueOf( sFieldValue.substring( 0, sFieldValue.indexOf( ":" ) ) );
						int iTotMinutes = Integer.valueOf( sFieldValue.substring( sFieldValue.indexOf( ":" ) + 1 ) );
						long lTotTime = ( iTotHours * MILLIS4HOUR ) + ( iTotMinutes * MILLIS4HOUR );
						long lOverTime = 0L;
						long lMissingTime = 0L;
						
            String sSqlQuery = m_oXMLSqlProperties.getProperty( "select_user_working_time" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sUserId );
            oPreparedStatement.setDate( 2, oEventDate );
            oPreparedStatement.setDate( 3, oEventDate );
            oPreparedStatement.setDate( 4, oEventDate );
            oResultSet = oPreparedStatement.executeQuery();  
            if( oResultSet.next() )
            {
  						Time oWorkingTime = oResultSet.getTime( "working_time" ); 
  						long lWorkingTime = ( oWorkingTime.getHours() * MILLIS4HOUR ) + ( oWorkingTime.getMinutes() * MILLIS4HOUR );
  						if(lTotTime > lWorkingTime)
              {
  							lOverTime = lTotTime - lWorkingTime;  // extra-time
              }
  						else
              {
  							lMissingTime = lWorkingTime - lTotTime;  // missing time
              }
            }
            
						// updates attendance events: the first one gets the totals, the others are reset
            sSqlQuery = m_oXMLSqlProperties.getProperty( "get_attendance_events" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sUserId );
            oPreparedStatement.setDate( 2, oEventDate );
            oResultSet = oPreparedStatement.executeQuery();
            
            boolean isFirst = true;
            while(oResultSet.next())
            {
              long lEventId = oResultSet.getLong( "id" );
				      if( isFirst )
				      {
                sSqlQuery = m_oXMLSqlProperties.getProperty( "update_attendance_event" );
								oPreparedStatement = oConnection.prepareCall( sSqlQuery );
								oPreparedStatement.setLong( 1, lTotTime );
								oPreparedStatement.setLong( 2, lOverTime );
				        oPreparedStatement.setLong( 3, lMissingTime );
				        oPreparedStatement.setLong( 4, lEventId );
				        oPreparedStatement.executeUpdate();
				        isFirst = false;
              }
				      else
				      {
                sSqlQuery = m_oXMLSqlProperties.getProperty( "update_attendance_event" );
								oPreparedStatement = oConnection.prepareCall( sSqlQuery );
								oPreparedStatement.setLong( 1, 0 );
								oPreparedStatement.setLong( 2, 0 );
								oPreparedStatement.setLong( 3, 0 );
                oPreparedStatement.setLong( 4, lEventId );
				        oPreparedStatement.executeUpdate();
				      }
            }
					}	
					else
					{
						// get event type (IN or OUT)
						String sEventType = sField.substring( sField.indexOf( "_" ) + 1, sField.lastIndexOf( "_" ) );
						// get event id
						String sEventId = sField.substring(  sField.lastIndexOf( "_" ) + 1 );
						// get attendance data
						String sSqlQuery = m_oXMLSqlProperties.getProperty( "get_evento_timbrata_data" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setLong( 1, Long.parseLong( sEventId ) );
				    oResultSet = oPreparedStatement.executeQuery();  
				    while(oResultSet.next())
				    {
				    	// get stored times
				    	String sTimeFrom = oResultSet.getString( "time_from" );
				    	String sCorrectedTimeFrom = oResultSet.getString( "corrected_time_from" );
				    	String sTimeTo = oResultSet.getString( "time_to" );		
				    
				    	// parse stored times
				      SimpleDateFormat TimeFormatter = new SimpleDateFormat( "HH:mm" );
				    	Time oTimeFrom = null;
				    	try
				    	{
				    		oTimeFrom = new Time( TimeFormatter.parse( sTimeFrom ).getTime() );
				    	}
				    	catch( Exception e )
				    	{
				    	}
				    	Time oCorrectedTimeFrom = null;
				    	try
				    	{
				    	  oCorrectedTimeFrom = new Time( TimeFormatter.parse( sCorrectedTimeFrom ).getTime() );
				    	}
				    	catch( Exception e )
				    	{
				    	}
				    	Time oTimeTo = null;
				    	try
				    	{
				    		oTimeTo = new Time( TimeFormatter.parse( sTimeTo ).getTime() );
				    	}
				    	catch( Exception e )
				    	{
				    	}
				    	
				    	// get new values
				    	Time oNewTime = null;
				    	try
				    	{
				    		oNewTime = new Time( TimeFormatter.parse( sFieldValue ).getTime() );
				    	}
				    	catch( Exception e )
				    	{
				    	}
				    	
				    	// update attendance
				    	if( sEventType.equalsIgnoreCase( "IN" ) )
				    	{
				    		// corrected time in evaluation
                Time oNewCorrectedTimeFrom = getCorrectedTimeIN(sUserId, oEventDate, oNewTime);
				    		// update time and corrected_time
				    		updateAttendanceIN(Long.parseLong(sEventId), oNewTime, oNewCorrectedTimeFrom);
				    		// update the OUT side of the event
				    		updateAttendanceOUT(Long.parseLong(sEventId), sUserId, oEventDate, oTimeTo, oNewTime, oNewCorrectedTimeFrom);
            }
				    	else if( sEventType.equalsIgnoreCase( "OUT" ) )
				    	{
                // update OUT event
                sSqlQuery = m_oXMLSqlProperties.getProperty( "update_attendance_event_OUT" );
				    		oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setLong( 1, Long.parseLong( sEventId ) ); 
								oPreparedStatement.execute();
				    		// update the OUT side of the event
				    		updateAttendanceOUT(Long.parseLong(sEventId), sUserId, oEventDate, oNewTime, oTimeFrom, oCorrectedTimeFrom);
				    	}
				    }
					}
				}
			} 
			catch(Exception e) 
			{
				if( m_oLogger != null )
      	{
        	m_oLogger.LogThrown( "Error in saving message ", e );
      	}
      	else
      	{
        	e.printStackTrace();
      	}
      	isUpdated = false;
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
      	catch( Exception e1 )
				{
					if( m_oLogger != null )
      		{
        		m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e1 );
      		}
      		else
      		{
        		e1.printStackTrace();
      		}
				}
				try
      	{
	      	if( oResultSet != null )
  	    	{
    	    	oResultSet.close();
      		}
      		oResultSet = null;
        }
      	catch( Exception e1 )
				{
					if( m_oLogger != null )
      		{
        		m_oLogger.LogThrown( "Error during oResultSet.close ", e1 );
      		}
      		else
      		{
        		e1.printStackTrace();
      		}
				}
				try
				{
        	m_oDatabaseManager.closeConnection( oConnection );
      	}
      	catch( Exception e1 )
				{
					if( m_oLogger != null )
      		{
        		m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e1 );
      		}
      		else
      		{
        		e1.printStackTrace();
      		}
				}
      }
		}
		
		return isUpdated;
	}		      
  
	/*
	 * This method updates the job status when the solution is a blocking one
	 */
	private boolean updateJobStatus( String sJobId, String sSolutionId, String NonConformityId, int iStatus, String sLang, String sUserName, String sPhaseDescription, java.sql.Date oEventDate, Time oEventTime, String sNonConformity, String sNotes, boolean sendMail )
	{
		boolean isUpdated = true;
		PreparedStatement oPreparedStatement = null;
	  ResultSet oResultSet = null;
    Connection oConnection = null;
		
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				// retrieve solution blocking flag
				String sSqlQuery = null;
			
				int isBlocking = 0;
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_solution_type" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sSolutionId );
				oPreparedStatement.setString( 2, NonConformityId );
				oResultSet = oPreparedStatement.executeQuery();  
				if( oResultSet.next() )
				{
					isBlocking = oResultSet.getInt( "blocking" );
				}
				oPreparedStatement.close();
			
        if( isBlocking == 1 )
        {
          sSqlQuery = m_oXMLSqlProperties.getProperty( "update_job_status" );
          oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
          oPreparedStatement.setInt( 1, iStatus ); 
          oPreparedStatement.setString( 2, sJobId ); 
          oPreparedStatement.execute();
         
          sSqlQuery = m_oXMLSqlProperties.getProperty( "update_co_status" );
          oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
          oPreparedStatement.setInt( 1, iStatus ); 
          oPreparedStatement.setString( 2, sJobId ); 
          oPreparedStatement.execute();
          oPreparedStatement.close();
					
          // notify the errors recipients when the job gets blocked
          if( iStatus == 5 && sendMail )
          {
        	  try
        	  {
    			  	// get message
              Nos2Bundle oNos2BundleMessage = new Nos2Bundle( sLang, "neuralRB" );
    					String sMessagePattern = oNos2BundleMessage.get( "block_message.pattern" );
    					MessageFormat oMessageFormatter = new MessageFormat( sMessagePattern );
	    				Object oMessageParams[] = { sJobId, sUserName, oEventDate.toString(), oEventTime.toString(), sPhaseDescription, sNonConformity, sNotes };
  	  				String sMessage= oMessageFormatter.format( oMessageParams );

    					// get subject
              Nos2Bundle oNos2BundleSubject = new Nos2Bundle( sLang, "neuralRB" );
              String sSubjectPattern = oNos2BundleSubject.get( "block_subject.pattern" );
              MessageFormat oSubjectFormatter = new MessageFormat( sSubjectPattern );
              Object oSubjectParams[] = { sJobId };
              String sSubject = oSubjectFormatter.format( oSubjectParams );
        
  	  				// send mail	  	
  	  				sendMail( m_oNOS2MailConfiguration.getErrorsRecipients(), sMessage, sSubject );
        	  }
        	  catch( Exception e )
        	  {
        		  if( m_oLogger != null )
      	    	{
        	  	m_oLogger.LogThrown( "ERROR: ", e );
      		  	}
	      	  else
  	    	  {
    	    	  e.printStackTrace();
      	  		}
        	  }
          }
        
        }
			} 
			catch(Exception e) 
			{
				if( m_oLogger != null )
      	{
        	m_oLogger.LogThrown( "Error in saving message ", e );
      	}
      	else
      	{
        	e.printStackTrace();
      	}
      	isUpdated = false;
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
      	catch( Exception e1 )
				{
					if( m_oLogger != null )
      		{
        		m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e1 );
      		}
      		else
      		{
        		e1.printStackTrace();
      		}
				}
			
				try
				{
        	m_oDatabaseManager.closeConnection( oConnection );
      	}
      	catch( Exception e1 )
				{
					if( m_oLogger != null )
      		{
        		m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e1 );
      		}
      		else
      		{
        		e1.printStackTrace();
      		}
				}
      }
		}
		
		return isUpdated;
	}		      
  
  /*
   * try to update attendance table - time
   */
  private boolean updateAttendanceIN( long lEventId, Time oEventTime, Time oCorrectedEventTime )
  {
    boolean isUpdated = true;
    PreparedStatement oPreparedStatement = null;
    Connection oConnection = null;
    
    if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
    {
      try
      {
        String sSqlQuery = null;                      

        sSqlQuery = m_oXMLSqlProperties.getProperty( "update_attendance_event_IN" );
        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
        oPreparedStatement.setTime( 1, oEventTime ); 
        oPreparedStatement.setTime( 2, oCorrectedEventTime ); 
        oPreparedStatement.setLong( 3, lEventId ); 
        oPreparedStatement.execute();
        if( m_oLogger != null )
        {    
          m_oLogger.LogDebug( "table Attendances correctly updated" );
        }    
      }    
      catch( Exception e )
      {
        if( m_oLogger!=null )
        {    
          m_oLogger.LogThrown( "Error in saving message ", e );
        }    
        else 
        {
          e.printStackTrace();
        }    
        isUpdated = false;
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
        catch( Exception e1 )
        {
          if( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e1 );
          }
          else
          {
            e1.printStackTrace();
          }
        }
        try
        {
          m_oDatabaseManager.closeConnection( oConnection );
        }
        catch( Exception e1 )
        {
          if( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e1 );
          }
          else
          {
            e1.printStackTrace();
          }
        }
      }
    }
      
    return isUpdated;
  }
  
}
