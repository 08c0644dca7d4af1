package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import org.jdom.Element;

public class WebRequest 
{
    private Logger m_oLogger;

	/**
	 * DatabaseManager instance
	 */
	private DatabaseManager m_oDatabaseManager;
	
	/**
	 * Contain the xml sql query
	 */	
	private XMLQueryProperties m_oXMLSqlProperties;

	/**
	 * delete all attendances for a certain user/department in a date range
	 */
	private Exception deleteAttendancesAll( Element oRowElement )
	{
		Exception oException = null;
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sUserlistQuery = "";

		Connection oConnection = m_oDatabaseManager.getConnection();
		
		if( oConnection != null )
		{
			try
			{
				// get the passed parameters from the source xml
				String sUserId = oRowElement.getAttributeValue("user_id");
				String sGroupId = oRowElement.getAttributeValue("group_id");
				String sDateFrom = oRowElement.getAttributeValue("start_date");
				String sDateTo = oRowElement.getAttributeValue("end_date");

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				java.util.Date UtilDateFrom = formatter.parse( sDateFrom );
				java.sql.Date sqlDateFrom = new java.sql.Date( UtilDateFrom.getTime() );
				java.util.Date UtilDateTo = formatter.parse( sDateTo );
				java.sql.Date sqlDateTo = new java.sql.Date( UtilDateTo.getTime() );

				// ottengo una recordset con tutti i date comprese nel range selezionato di calendar_days
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_calendar_days");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			    oPreparedStatement.setDate(1, sqlDateFrom);
			    oPreparedStatement.setDate(2, sqlDateTo);
				oResultSet = oPreparedStatement.executeQuery();

				// while there is something to read
				while ( oResultSet.next() ) 
				{
					java.sql.Date oEventDate = oResultSet.getDate(1);

					if ( sUserId.equalsIgnoreCase("tutti") )
					{
						if ( sGroupId.equalsIgnoreCase("tutti") )
						{
							sUserlistQuery = m_oXMLSqlProperties.getProperty("utente_list");
							oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
						}
						else
						{
							sUserlistQuery = m_oXMLSqlProperties.getProperty("utente_reparto_list");
							oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
							oPreparedStatement.setString( 1, sGroupId );
						}
					}
					else
					{
						sUserlistQuery = m_oXMLSqlProperties.getProperty("get_utente_data");
						oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
						oPreparedStatement.setString( 1, sUserId );
					}

					ResultSet oResultSet1 = null;

					try
					{
						// get the selected users
						oResultSet1 = oPreparedStatement.executeQuery();

			            while ( oResultSet1.next() )
			            {
							String sUser = oResultSet1.getString("id");
							
							// delete attendance_event
							sUserlistQuery = m_oXMLSqlProperties.getProperty("delete_attendance_event2");
							oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
							oPreparedStatement.setString( 1, sUser );
							oPreparedStatement.setDate( 2, oEventDate );
							oPreparedStatement.execute();
			            }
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
			            // close ResultSet
			            try
			            {
			                if( oResultSet1 != null )	oResultSet1.close();
			                oResultSet1 = null;
			            }
			            catch (Exception e) 
			            {
			            	if( m_oLogger != null )
			    				m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
			    			else 
			    				e.printStackTrace();
			            }
			        }	            
				}
			}
			catch (Exception e) 
			{
				oException = e;
			}
	        finally
	        {
	            // close PreparedStatement
	            try
	            {
	                if ( oPreparedStatement != null )	oPreparedStatement.close();
	                oPreparedStatement = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
	    			else 
	    				e.printStackTrace();
	            }

	            // close ResultSet
	            try
	            {
	                if( oResultSet != null )	oResultSet.close();
	                oResultSet = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oResultSet.close ", e );
	    			else 
	    				e.printStackTrace();
	            }
	            
	            // close the database
				try 
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
	    			else 
	    				e.printStackTrace();
	            }
	        }
		}

		return oException;
	}
	/**
	 * insert attendance for a certain user/department on a date
	 */
	private String insertAttendancesAll( Element oRowElement )
	{
		String sException = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sUserlistQuery = "";

		Connection oConnection = m_oDatabaseManager.getConnection();
		
		if( oConnection != null )
		{
			try
			{
				// get the passed parameters from the source xml
				String sUserId = oRowElement.getAttributeValue("user_id");
				String sGroupId = oRowElement.getAttributeValue("group_id");
				String sEventDate =  oRowElement.getAttributeValue("event_date");
				String sEventType =  oRowElement.getAttributeValue("event_type");
				String sEventTime =  oRowElement.getAttributeValue("event_time");

				if ( sUserId.equalsIgnoreCase("tutti") )
				{
					if ( sGroupId.equalsIgnoreCase("tutti") )
					{
						sUserlistQuery = m_oXMLSqlProperties.getProperty("utente_list");
						oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
					}
					else
					{
						sUserlistQuery = m_oXMLSqlProperties.getProperty("utente_reparto_list");
						oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
						oPreparedStatement.setString( 1, sGroupId );
					}
				}
				else
				{
					sUserlistQuery = m_oXMLSqlProperties.getProperty("get_utente_data");
					oPreparedStatement = oConnection.prepareStatement( sUserlistQuery );
					oPreparedStatement.setString( 1, sUserId );
				}

				oResultSet = oPreparedStatement.executeQuery();

	            while ( oResultSet.next() )
	            {
					String sUser = oResultSet.getString("id");
					String sUserName = oResultSet.getString("name");

					Element oParamElement = new Element("PARAM");
					oParamElement.setAttribute("user_id", sUser);
					oParamElement.setAttribute("user_name", sUserName);
					oParamElement.setAttribute("event_type", sEventType);
					oParamElement.setAttribute("event_date", sEventDate);
					oParamElement.setAttribute("event_time", sEventTime);
					
					String sResult = insertAttendanceEvent(oParamElement);
					if ( !sResult.equals("") )	sException = sResult;
	            }
			}
			catch (Exception e) 
			{
				sException = e.getMessage();
			}
	        finally
	        {
	            // close PreparedStatement
	            try
	            {
	                if ( oPreparedStatement != null )	oPreparedStatement.close();
	                oPreparedStatement = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
	    			else 
	    				e.printStackTrace();
	            }

	            // close ResultSet
	            try
	            {
	                if( oResultSet != null )	oResultSet.close();
	                oResultSet = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oResultSet.close ", e );
	    			else 
	    				e.printStackTrace();
	            }
	            
	            // close the database
				try 
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
	    			else 
	    				e.printStackTrace();
	            }
	        }
		}

		return sException;
	}
	/**
	 * delete the attendance for id_timbratura passed
	 * @param sEventType - type of timbrata
	 */
	private Exception deleteAttendance( long sEventId, String sEventType )
	{
		Exception oException = null;
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		Connection oConnection = m_oDatabaseManager.getConnection();
		
		if( oConnection != null )
		{
			try
			{
				// check if there is another part of time
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_evento_timbrata_data");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setLong( 1, sEventId );
				oResultSet = oPreparedStatement.executeQuery();

	            while ( oResultSet.next() )
	            {
	            	if ( sEventType.equalsIgnoreCase("IN") )
	            	{
		            	// get data
		            	String sTimeTo = oResultSet.getString("time_to");
		            	String sCorrectedTimeTo = oResultSet.getString("corrected_time_to");
		            	
	            		if ( sTimeTo == null && sCorrectedTimeTo == null )
	            		{
							// delete attendance_event
							sSqlQuery = m_oXMLSqlProperties.getProperty("delete_attendance_event");
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setLong( 1, sEventId );
							oPreparedStatement.execute();
	            		}
	            		else
	            		{
							// delete attendance_event
							sSqlQuery = m_oXMLSqlProperties.getProperty("delete_attendance_event_IN");
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setLong( 1, sEventId );
							oPreparedStatement.execute();
	            		}
	            	}
	            	else
	            	{
		            	// recupero il parametro seguente, se esiste
		            	String sTimeFrom = oResultSet.getString("time_from");
		            	String sCorrectedTimeFrom = oResultSet.getString("corrected_time_from");
		            	
	            		if ( sTimeFrom == null && sCorrectedTimeFrom == null )
	            		{
							// delete attendance_event
							sSqlQuery = m_oXMLSqlProperties.getProperty("delete_attendance_event");
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setLong( 1, sEventId );
							oPreparedStatement.execute();
	            		}
	            		else
	            		{
							// delete attendance_event
							sSqlQuery = m_oXMLSqlProperties.getProperty("delete_attendance_event_OUT");
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setLong( 1, sEventId );
							oPreparedStatement.execute();
	            		}
	            	}
	            }
			}
			catch (Exception e) 
			{
				oException = e;
			}
	        finally
	        {
	            // close PreparedStatement
	            try
	            {
	                if ( oPreparedStatement != null )	oPreparedStatement.close();
	                oPreparedStatement = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
	    			else 
	    				e.printStackTrace();
	            }

	            // close ResultSet
	            try
	            {
	                if( oResultSet != null )	oResultSet.close();
	                oResultSet = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oResultSet.close ", e );
	    			else 
	    				e.printStackTrace();
	            }
	            
	            // close the database
				try 
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
	    			else 
	    				e.printStackTrace();
	            }
	        }
		}

		return oException;
	}

	/**
	 * insert NC for jobId
	 */
	private String insertJobNc( String sJobId, long lNcId )
	{
		String sException = "";
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;

		Connection oConnection = m_oDatabaseManager.getConnection();
		
		if( oConnection != null )
		{
			try
			{
				// link the NC to the customer order
				sSqlQuery = m_oXMLSqlProperties.getProperty("insert_nc_x_customer_orders");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString(1, sJobId);
				oPreparedStatement.setLong(2, lNcId);
				oPreparedStatement.execute();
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
	            // close PreparedStatement
	            try
	            {
	                if ( oPreparedStatement != null )	oPreparedStatement.close();
	                oPreparedStatement = null;
	            }
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
	    			else 
	    				e.printStackTrace();
	            }

	            // close the database
				try 
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
	            catch (Exception e) 
	            {
	            	if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
	    			else 
	    				e.printStackTrace();
	            }
	        }
		}

		return sException;
	}

}
