package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class ReportRequest extends Thread 
{		
	
	private Logger m_oLogger;
	private DatabaseManager m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;
	
	private long MILLIS4DAY = 86400000;
	private long MILLIS4HOUR = 3600000;
	private long MILLIS4MINUTE = 60000;
	private long MILLIS4SECOND = 1000;

	private int getJobPhaseOperationsDone( String sJobId , String sPhaseId )
	{
		int iOperationsDone = 0;
		String sSqlQuery = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				sSqlQuery = "select_num_phase_events";
				
				oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty( sSqlQuery ));
				oPreparedStatement.setString(1, sPhaseId );
				oPreparedStatement.setString(2, sJobId );
		    	oResultSet = oPreparedStatement.executeQuery();
		    	
		    	while( oResultSet.next() )
		    	{
		    		iOperationsDone = oResultSet.getInt( 1 );
		    	}	
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in getJobPhaseOperationsDone " , e );
					
				else
					e.printStackTrace();
			}
			
			finally
			{
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
						oPreparedStatement = null;
					} 
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close " , e );
					else
						e.printStackTrace();
				}
				
				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
						oResultSet = null;
					} 
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close " , e );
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
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) " , e );
					else
						e.printStackTrace();
				}
			}
		}
		
		return iOperationsDone;
	}
	
	private int getCOPhaseOperationsDone( String sJobId , String sPhaseId )
	{
		int iOperationsDone = 0;
		String sSqlQuery = "";
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				sSqlQuery = "select_num_phase_events_co";
				
				oPreparedStatement = oConnection.prepareStatement(m_oXMLSqlProperties.getProperty( sSqlQuery ));
				oPreparedStatement.setString(1, sPhaseId );
				oPreparedStatement.setString(2, sJobId );
		    	oResultSet = oPreparedStatement.executeQuery();
		    	
		    	while( oResultSet.next() )
		    	{
		    		iOperationsDone = oResultSet.getInt( 1 );
		    	}	
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
					m_oLogger.LogThrown( "ERROR in getCOPhaseOperationsDone " , e );
					
				else
					e.printStackTrace();
			}
			
			finally
			{
				try
				{
					if( oPreparedStatement != null )
					{
						oPreparedStatement.close();
						oPreparedStatement = null;
					} 
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close " , e );
					else
						e.printStackTrace();
				}
				
				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
						oResultSet = null;
					} 
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close " , e );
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
						m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) " , e );
					else
						e.printStackTrace();
				}
			}
		}
		
		return iOperationsDone;
		
	}
	
	public String getFormattedTime( Long milliseconds )
	{
		long millis = milliseconds;
		
		if( millis <= 0 )
			return "00:00:00";
		
		String result = "";
		
		if( millis >= MILLIS4DAY )
		{
			long d = millis / MILLIS4DAY;
			millis -= ( d * MILLIS4DAY );
			result += ( d > 1 ) ? ( d + " days" ) : ( d + " day" );
		}
		
		else
		{
			if( millis >= MILLIS4HOUR )
			{
				long h = millis / MILLIS4HOUR;
				millis -= ( h * MILLIS4HOUR );
				result += ( h >= 10 ) ? ( h + ":" ) : ( "0" + h + ":" );
			}
			
			else
				result += "00:";
			
			if( millis >= MILLIS4MINUTE )
			{
				long m = millis / MILLIS4MINUTE;
				millis -= ( m * MILLIS4MINUTE );
				result += ( m >= 10 ) ? ( m + ":" ) : ( "0" + m + ":" );
			}
			else
				result += "00:";
			
			if( millis >= MILLIS4SECOND )
			{
				long s = millis / MILLIS4SECOND;
				millis -= ( s * MILLIS4SECOND );
				result += ( s >= 10 ) ? ( s + "" ) : ( "0" + s );
			}
			else
				result += "00";
		}
		
		return result;
	}
	
	double getMean( List oDataList )
	{
		
		double dSum  = 0;
		
		double dSize = oDataList.size();
		
		for( int i = 0 ; i < dSize ; i++ )
		{
			dSum += (Double) oDataList.get(i);
		}
		
		return dSum / dSize;
		
	}
	
	double getVariance( List oDataList )
	{
		double mean = getMean( oDataList );
		
		double dSize = oDataList.size();
		
		double d = 0;
		double temp = 0;
		
		for( int i = 0 ; i < dSize ; i++ )
		{
			d = (Double) oDataList.get(i);
			temp += ( mean - d ) * ( mean - d );
		}
		
		return temp / dSize;
	}
	
	double getStdDev( List oDataList )
	{
		return Math.sqrt( getVariance( oDataList ) );
	}
}
