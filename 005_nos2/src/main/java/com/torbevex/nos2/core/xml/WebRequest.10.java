package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import org.jdom.Element;

public class WebRequest {
    
    private Logger m_oLogger = null;
    private DatabaseManager m_oDatabaseManager = null;
    private XMLQueryProperties m_oXMLSqlProperties = null;
    
    private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    
	/**
	 * InsertActivitySession
	 * Inserisce su database l'inizio e la fine di una sessione di attivita operatore
	 * e passa poi la riga alla gestione dei messaggi dispositivo.
	 * @return l'esito di InsertDeviceMessage, oppure il messaggio dell'eccezione in caso di errore
	 */	

	private String InsertActivitySession( Element oRowElement, boolean isUpdate )
	{
		String sException = "";
		
		java.sql.PreparedStatement	oPreparedStatement	= null;
		ResultSet					oResultSet			= null;
		String						sSqlQuery			= "";
		Connection 					oConnection			= null;
		
        if ((oConnection = m_oDatabaseManager.getConnection()) != null)
        {
            try
            {
            	String sWorkstationId = oRowElement.getAttributeValue( "workstation" );
            	String sPhaseId = oRowElement.getAttributeValue( "phase" );
            	String sEventDate = oRowElement.getAttributeValue( "event_date" );
            	String sTimeFrom = oRowElement.getAttributeValue( "timeFrom" );
            	String sTimeTo = oRowElement.getAttributeValue( "timeTo" );
            	String sOperator = oRowElement.getAttributeValue( "operator" );
            	String sBarcode = oRowElement.getAttributeValue( "barcode" );
            	
            	if ( sBarcode == null || sBarcode.equals( "" ) )
            	{
                	String sJobId = oRowElement.getAttributeValue( "job" );
        			sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_2" );              	
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sJobId);
					oResultSet = oPreparedStatement.executeQuery();
					if( oResultSet.next() )
						sBarcode = oResultSet.getString( "barcode" );
            	}
				
            	String sPhaseDescription = "";
            	String sWorkstationDescription = "";
            	String sUserName = "";				
    			sSqlQuery = m_oXMLSqlProperties.getProperty( "get_descriptions" );				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sPhaseId);
				oPreparedStatement.setString( 2, sWorkstationId );
				oPreparedStatement.setString( 3, sOperator );
				oResultSet = oPreparedStatement.executeQuery();
				if( oResultSet.next() )
				{
					sPhaseDescription = oResultSet.getString( "phase_desc" );
					sWorkstationDescription = oResultSet.getString( "workstation_desc" );
					sUserName = oResultSet.getString( "user_name" );
				}
				
				java.sql.Date oStartDate = null;
    			SimpleDateFormat DateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    			try {
    				oStartDate = new java.sql.Date(DateFormatter.parse(sEventDate).getTime());
    			}catch(Exception ignore) { }
    			
    			SimpleDateFormat TimeFormatter = new SimpleDateFormat("HH:mm:ss");
    			java.sql.Time oStartTime = null;
    			if ( sTimeFrom.length() == 5 ) {
    				sTimeFrom += ":00";
    			}
    			try {
    				oStartTime = new java.sql.Time(TimeFormatter.parse(sTimeFrom).getTime());
    			}
                catch(Exception ignore) { }    				

    			java.sql.Time oEndTime = null;
    			if ( sTimeTo.length() == 5 ) {
    				sTimeTo += ":00";
    			}
    			try {
    				oEndTime = new java.sql.Time(TimeFormatter.parse(sTimeTo).getTime());
    			}
                catch(Exception ignore) { }    				
                   				
				
				// Acquisizioneve attivita operatore 
				long	lTimestamp = 0;
				String 			sActivityTimestamp = "";

    			sActivityTimestamp = sEventDate + " " + sTimeFrom;
				lTimestamp = m_oExtendDateFormat.parse( sActivityTimestamp ).getTime();

    			sActivityTimestamp = sEventDate + " " + sTimeTo;
				long lTimestampTo = m_oExtendDateFormat.parse( sActivityTimestamp ).getTime();

				long lIdEventStart = 0;
				
				// Inserimento inizio sessione attività
				sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_start_user_activity" );				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setDate( 1, oStartDate );
				oPreparedStatement.setTime( 2, oStartTime );
				oPreparedStatement.setLong( 3, lTimestamp );
				oPreparedStatement.setString( 4, sPhaseId );
				oPreparedStatement.setString( 5, sPhaseDescription );
				oPreparedStatement.setString( 6, sOperator );
				oPreparedStatement.setString( 7, sUserName );
				oPreparedStatement.setString( 8, sWorkstationId != null ? sWorkstationId : "" );
				oPreparedStatement.setString( 9, sWorkstationDescription != null ? sWorkstationDescription : "" );
				oPreparedStatement.setInt( 10, 0 );
				oPreparedStatement.setString( 11, sBarcode );
				oResultSet = oPreparedStatement.executeQuery();
				if( oResultSet.next() )
					lIdEventStart = oResultSet.getLong( 1 );
				
				oPreparedStatement.close();
				
				long lIdEventEnd = 0;
				
				// Inserimento fine sessione attività
				sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_end_user_activity" );				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setDate( 1, oStartDate );
				oPreparedStatement.setTime( 2, oEndTime );
				oPreparedStatement.setLong( 3, lTimestampTo );
				oPreparedStatement.setString( 4, sPhaseId );
				oPreparedStatement.setString( 5, sPhaseDescription );
				oPreparedStatement.setString( 6, sOperator );
				oPreparedStatement.setString( 7, sUserName );
				oPreparedStatement.setString( 8, sWorkstationId != null ? sWorkstationId : "" );
				oPreparedStatement.setString( 9, sWorkstationDescription != null ? sWorkstationDescription : "" );
				oPreparedStatement.setInt( 10, 0 );
				oPreparedStatement.setString( 11, sBarcode );
				oPreparedStatement.setLong( 12, lIdEventStart );
				oResultSet = oPreparedStatement.executeQuery();
				if( oResultSet.next() )
					lIdEventEnd = oResultSet.getLong( "id" );
					
				if ( m_oLogger != null )
					m_oLogger.LogInfo( "END JOB: User activity closed succesfully" );

				oRowElement.setAttribute( "generator", String.valueOf( lIdEventEnd ) );
				sException = InsertDeviceMessage( oRowElement, false );
			}
            catch ( Exception oException )
            {
                sException = oException.getMessage();

                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error: ", oException );
                
                else
                    oException.printStackTrace();
            }
            finally
            {
                // Chiude la PreparedStatement
                try
                {
                    if ( oPreparedStatement != null )
                        oPreparedStatement.close( );
                    oPreparedStatement = null;
                }
                catch ( Exception oException )
                {
                    if ( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
                    else
                        oException.printStackTrace( );
                }

                // Chiude il ResultSet
                try
                {
                    if ( oResultSet != null )
                        oResultSet.close( );
                    oResultSet = null;
                }
                catch ( Exception oException )
                {
                    if ( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
                    else
                        oException.printStackTrace( );
                }

                // Chiude la connessione
                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch ( Exception oException )
                {
                    if ( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
                    else
                        oException.printStackTrace( );
                }
            }
        }
		return sException;
	}     
   
}
