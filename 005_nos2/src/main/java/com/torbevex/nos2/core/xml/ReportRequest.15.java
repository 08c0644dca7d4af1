package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ReportRequest  extends Thread{

/**
 * Logger instance
 */
private Logger m_oLogger;

/**
 * database manager instance
 */
private DatabaseManager m_oDatabaseManager;

/**
 * xml query properties
 */
private XMLQueryProperties m_oXMLSqlProperties;

/**
 * Get the total of operation done for an operation group
 * @param p_sJobId
 * @param p_sPhaseTypologyId
 * @param p_sOperationNumber example 1,2,3
 * @return total of operation done
 */
private int getJobPhaseTypologyOperationsDone(String p_sJobId, String p_sPhaseTypologyId,String p_sOperationNumber) {
	int iOperationsDone = 0;
	String sSqlQuery = "";
	Connection oConnection = null;
	PreparedStatement oPreparedStatement = null;
	ResultSet oResultSet = null;
	
	oConnection = m_oDatabaseManager.getConnection();
	if( oConnection != null ) {
		try {
			String sTimeCategoryId = "";

			sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_category");
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setString( 1, p_sPhaseTypologyId );
			oResultSet = oPreparedStatement.executeQuery();		
			
			if( oResultSet.next() )
				sTimeCategoryId = oResultSet.getString( 1 );
			
			if( sTimeCategoryId.equalsIgnoreCase( "id_matriculation" ) ) {
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_matriculation_done");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, p_sJobId );
				oResultSet = oPreparedStatement.executeQuery();	
				while( oResultSet.next() ) {
					iOperationsDone = oResultSet.getInt( 1 );
				}
			} else {
				if( p_sOperationNumber.equalsIgnoreCase("1") )
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_1");
				else if( p_sOperationNumber.equalsIgnoreCase("subphases") )
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_subphases");
				else {
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_final_subphases");
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, p_sPhaseTypologyId );
					oPreparedStatement.setString( 2, p_sJobId );
					oResultSet = oPreparedStatement.executeQuery();	
					if( oResultSet.next() )
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_final");
					else
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_subphases");
				}
				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, p_sPhaseTypologyId );
				oPreparedStatement.setString( 2, p_sJobId );
				oPreparedStatement.setString( 3, p_sPhaseTypologyId );
				oPreparedStatement.setString( 4, p_sJobId );
				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() ) {
					iOperationsDone = (int)oResultSet.getInt( 1 );
				}
			}
		} catch ( Exception oEX ) {
			if( m_oLogger != null )
				m_oLogger.LogError( "ERROR in getJobPhaseTypologyOperationsDone " + oEX.getMessage() );
			else
				oEX.printStackTrace();
		}finally{
			try {
				if (oPreparedStatement != null )
					oPreparedStatement.close();
				
				oPreparedStatement = null;
			} catch (Exception oEX ) {
				if( m_oLogger != null )
					m_oLogger.LogError( "Error during oPreparedStatement.close " + oEX.getMessage() );
				else
					oEX.printStackTrace();
			}
			try {
				if (oResultSet != null )
					oResultSet.close();
				
				oResultSet = null;
			} catch (Exception oEX ) {
				if( m_oLogger != null )
					m_oLogger.LogError( "Error during oResultSet.close " + oEX.getMessage() );
				else
					oEX.printStackTrace();
			}
			try {
				m_oDatabaseManager.closeConnection( oConnection );
			} catch (Exception oEX ) {
				if( m_oLogger != null )
					m_oLogger.LogError( "Error during m_oDatabaseManager.closeConnection( oConnection ) " + oEX.getMessage() );
				else
					oEX.printStackTrace();
			}
		}
		
	}
	return iOperationsDone;
}

/**
 * Get the total of operation done for an operation group, using the _co queries
 * @param p_sJobId
 * @param p_sPhaseTypologyId
 * @param p_sOperationNumber example 1,2,3
 * @return total of operation done
 */
private int getJobPhaseTypologyOperationsDoneCO(String p_sJobId, String p_sPhaseTypologyId,String p_sOperationNumber) {
	int iOperationsDone = 0;
	String sSqlQuery = "";
	Connection oConnection = null;
	PreparedStatement oPreparedStatement = null;
	ResultSet oResultSet = null;
	
	oConnection = m_oDatabaseManager.getConnection();
	if( oConnection != null ) {
		try {
			String sTimeCategoryId = "";
			
			sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_category");
			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			oPreparedStatement.setString( 1, p_sPhaseTypologyId );
			oResultSet = oPreparedStatement.executeQuery();			
			
			if( oResultSet.next() )
				sTimeCategoryId = oResultSet.getString( 1 );
			
			if( sTimeCategoryId.equalsIgnoreCase( "id_matriculation" ) ) {
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_matriculation_done_co");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, p_sJobId );
				oResultSet = oPreparedStatement.executeQuery();	
				while( oResultSet.next() ) {
					iOperationsDone = oResultSet.getInt( 1 );
				}
			} else {
				if( p_sOperationNumber.equalsIgnoreCase("1") )
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_1_co");
				else if( p_sOperationNumber.equalsIgnoreCase("subphases") )
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_subphases_co");
				else {
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_final_subphases");	
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, p_sPhaseTypologyId );
					oPreparedStatement.setString( 2, p_sJobId );
					oResultSet = oPreparedStatement.executeQuery();	
					if( oResultSet.next() )
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_final_co");
					else
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_num_events_subphases_co");
				}					
				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, p_sPhaseTypologyId );
				oPreparedStatement.setString( 2, p_sJobId );
				oPreparedStatement.setString( 3, p_sPhaseTypologyId );
				oPreparedStatement.setString( 4, p_sJobId );
				oResultSet = oPreparedStatement.executeQuery();
				
				while( oResultSet.next() ) {
					iOperationsDone = (int)oResultSet.getInt( 1 );
				}
			}
		} catch ( Exception oEX ) {
			if( m_oLogger != null )
				m_oLogger.LogThrown("Error in getJobPhaseTypologyOperationsDoneCO ", oEX );
			else
				oEX.printStackTrace();
		}finally{
			try {
				if (oPreparedStatement != null )
					oPreparedStatement.close();
				
				oPreparedStatement = null;
			} catch (Exception oEX ) {
				if( m_oLogger != null )
					m_oLogger.LogThrown("Error during oPreparedStatement.close ", oEX );
				else
					oEX.printStackTrace();
			}
			try {
				if (oResultSet != null )
					oResultSet.close();
				
				oResultSet = null;
			} catch (Exception oEX ) {
				if( m_oLogger != null )
					m_oLogger.LogThrown("Error during oResultSet.close ", oEX );
				else
					oEX.printStackTrace();
			}
			try {
				m_oDatabaseManager.closeConnection( oConnection );
			} catch (Exception oEX ) {
				if( m_oLogger != null )
					m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oEX );
				else
					oEX.printStackTrace();
			}
		}
		
	}
	return iOperationsDone;
}
}
