package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.jdom.Element;

public class WebRequest
{
	private Logger m_oLogger = null;
	private DatabaseManager m_oDatabaseManager = null;
	private XMLQueryProperties m_oXMLSqlProperties = null;

	/*	Stampa etichette	*/
	private String printLabel( Element oRootElement )
	{
		String sException = "";
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		Connection oConnection = null;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				String sId = oRootElement.getChild( "QUERY" ).getChildText( "PARAM" );
				String sPrinter = oRootElement.getChild( "QUERY" ).getChildText( "PRINTER" );
				String sObj = oRootElement.getChild( "QUERY" ).getChildText( "OBJ" );
				String sLang = oRootElement.getAttributeValue( "lang" );
				
				if( sPrinter != null && !sPrinter.equals( "" ) )
				{
					sPrinter = sPrinter.replaceAll( "\\|", "\\\\" );
					updateDefaulPrinter( sPrinter ); // set last used printer as default printer
				}
				
				boolean isResultOk = true;

				if( sObj.equalsIgnoreCase( "job" ) )
				{
					if( m_oLogger != null ) 
						m_oLogger.LogDebug( "COMMESSA " + sId + ": get items...");
					
					// prodotti della commessa
					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_items" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sId );
					oResultSet = oPreparedStatement.executeQuery();

					int iItemCounter = 0;
					while( oResultSet.next() )
					{
						String sItemBarcode = oResultSet.getString( "barcode" );
						iItemCounter++;
						isResultOk = createPrintRequest( sItemBarcode, iItemCounter, sLang, sPrinter );
						if( !isResultOk )
						{
							sException = "Error in create xml label request";
							break;
						}
					}
				}
				else
				{
					isResultOk = createPrintRequest( sId, 1, sLang, sPrinter );
					if( !isResultOk )
						sException = "Error in create xml label request";
				}
			}
			catch( Exception e )
			{
				sException = e.getMessage();
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null ) oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ",  e );
					else
						e.printStackTrace();
					sException = e.getMessage();
				}
				try
				{
					if( oResultSet != null ) oResultSet.close();
					oResultSet = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else
						e.printStackTrace();
					sException = e.getMessage();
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
					sException = e.getMessage();
				}
			}
		}

		return sException;
	}	
	

	private Element startActivity( Element oRootElement )
	{
		long lActivityId = 0;
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		Element oActivityElement = (Element)oRootElement.getChild( "QUERY" ).clone();
		oActivityElement.setName( "OPEN_ACTIVITY" );

		Connection oConnection = null;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				Element oQueryElement = oRootElement.getChild( "QUERY" );
				String sJobId = oQueryElement.getAttributeValue( "job_id" );
				String sItemId = oQueryElement.getAttributeValue( "item_id" );
				String sUserId = oQueryElement.getAttributeValue( "user_id" );
				String sPhaseId = oQueryElement.getAttributeValue( "phase_id" );
				String sWorkstationId = oQueryElement.getAttributeValue( "workstation_id" );
				String sPhaseDescription = oQueryElement.getAttributeValue( "phase_description" );
				String sWorkstationDescription = oQueryElement.getAttributeValue( "workstation_description" );

				long lStartActivityId = 0;
				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_last_user_activity" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sUserId );

				oResultSet = oPreparedStatement.executeQuery(); 
				if( oResultSet.next() )
				{											
					if( oResultSet.getLong( "opening_timestamp" ) > 0 && oResultSet.getLong( "closing_timestamp" ) <= 0 )
					{
						lStartActivityId = oResultSet.getLong( "id" );
						String sStartJobId = oResultSet.getString( "barcodes" );
						String sStartPhaseId = oResultSet.getString( "phase_id" );
						long lOpeningTimestamp = oResultSet.getLong( "opening_timestamp" );

						// cancella la precedente attività ancora aperta
						sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_user_activity" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setLong( 1, lStartActivityId );

						oPreparedStatement.execute();
						oPreparedStatement.close();

						// cancella il relativo login
						sSqlQuery = m_oXMLSqlProperties.getProperty( "delete_login" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sUserId );
						oPreparedStatement.setLong( 2, lOpeningTimestamp );

						oPreparedStatement.execute();
						oPreparedStatement.close();

						// inserisce l'id nella lista di quelli cancellati
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_deleted_sessions" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setLong( 1, lStartActivityId );
						oPreparedStatement.setString( 2, sStartJobId );
						oPreparedStatement.setString( 3, sStartPhaseId );
						oPreparedStatement.setString( 4, sUserId );

						oPreparedStatement.execute();
						oPreparedStatement.close();
					}
				}

				String sBarcode = "";
				if( sItemId != null && !sItemId.equals("") )
				{
					// prerendo il codice a barre dell'articolo direttamente dal parametro di input
					sBarcode = sItemId;
				}
				else if( !sJobId.equals("") ) 
				{
					// recupero il barcode della commessa
					sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_2" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sJobId );

					oResultSet = oPreparedStatement.executeQuery();
					if( oResultSet.next() )
					{
						sBarcode = oResultSet.getString( "barcode" );
					}
				}

				// recupero il nome completo dell'utente
				String sUserName = "";
				String sPin = "";
				sSqlQuery = m_oXMLSqlProperties.getProperty( "select_user_fpw" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sUserId );

				oResultSet = oPreparedStatement.executeQuery();
				if( oResultSet.next() )
				{
					sUserName = oResultSet.getString( "name" );
					sPin = oResultSet.getString( "pin" );
				}

				// inserisco la nuova attività e imposto quindi i parametri per 
				// il riconoscimento dell'utente e della commessa
				long lTimestamp = System.currentTimeMillis();
				java.sql.Date oStartDate = new java.sql.Date( lTimestamp );
				java.sql.Time oStartTime = new java.sql.Time( lTimestamp );				

				sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_start_user_activity" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setDate( 1, oStartDate );
				oPreparedStatement.setTime( 2, oStartTime );
				oPreparedStatement.setLong( 3, lTimestamp );
				oPreparedStatement.setString( 4, sPhaseId );
				oPreparedStatement.setString( 5, sPhaseDescription );
				oPreparedStatement.setString( 6, sUserId );
				oPreparedStatement.setString( 7, sUserName );
				oPreparedStatement.setString( 8, sWorkstationId );
				oPreparedStatement.setString( 9, sWorkstationDescription );
				oPreparedStatement.setInt( 10, 0 );
				oPreparedStatement.setString( 11, sBarcode );

				oResultSet = oPreparedStatement.executeQuery();

				if( oResultSet.next() )
				{
					lActivityId = oResultSet.getLong( 1 );
				}

				oPreparedStatement.close();
				oActivityElement.setAttribute( "id", String.valueOf( lActivityId ) );
				
				// recupero l'eventuale tempo totale
				long lTotalTime = 0;
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_job_phase_user_time" );				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sJobId );
				oPreparedStatement.setString( 2, sJobId );
				oPreparedStatement.setString( 3, sPhaseId );
				oPreparedStatement.setString( 4, sUserId );
				
				oResultSet = oPreparedStatement.executeQuery();												
				if( oResultSet.next() )					
				{
					lTotalTime = oResultSet.getLong( "time" );
				}
				oActivityElement.setAttribute( "total_time", String.valueOf( lTotalTime ) );

				/* 
				 * inserisce la richiesta di cambio status e scrive il movimento sulle tabelle di storico
				 */
				if( sWorkstationId != null && !sWorkstationId.equals("") )
				{
					String sMessage = "{MACHINE_ID=" + sWorkstationId + ",USER=" + sPin + ",USER_TYPE=PIN" +
									  ",TYPE=JOB_EVENT,BARCODE=" + sBarcode +
									  ",COMMAND=SENDMSGQUEUE,QUEUE=PRODUCTION_EVENT" + 
									  ",TIME=" + lTimestamp + ",EVENT_ID=" + ( lTimestamp * 1000 ) + ",MESSAGEID=0}";
					
					// inserisce il messaggio per il dispositivo
					sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_device_message" );
					
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setLong( 1, lTimestamp );
					oPreparedStatement.setString( 2, sMessage );
					oPreparedStatement.setInt( 3, 1 );

					oPreparedStatement.execute();
				
					// inserisce la modifica di stato dell'utente sulla macchina nello storico
					try
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_user_workstation_event" );
						
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setLong( 1, lTimestamp );
						oPreparedStatement.setDate( 2, oStartDate );
						oPreparedStatement.setTime( 3, oStartTime );
						oPreparedStatement.setString( 4, "ACCESS_GRANTED" );
						oPreparedStatement.setString( 5, sWorkstationId );
						oPreparedStatement.setString( 6, sWorkstationDescription );
						oPreparedStatement.setString( 7, sUserId );
						oPreparedStatement.setString( 8, sUserName );
						oPreparedStatement.setLong( 9, 0 );

						oPreparedStatement.execute();
					}
					catch( Exception e )
					{
						m_oLogger.LogError( "ERROR in StartActivity, inserting user_workstation_event" );
					}

					// inserisce la modifica di stato nella tabella machine_event
					try
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_machine_event" );
						
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setLong( 1, lTimestamp );
						oPreparedStatement.setDate( 2, oStartDate );
						oPreparedStatement.setTime( 3, oStartTime );
						oPreparedStatement.setString( 4, "WORKING" );
						oPreparedStatement.setString( 5, sWorkstationId );
						oPreparedStatement.setString( 6, sWorkstationDescription );
						oPreparedStatement.setString( 7, sUserId );
						oPreparedStatement.setString( 8, sUserName );
						oPreparedStatement.setNull( 9, java.sql.Types.BIGINT );

						oPreparedStatement.execute();
					}
					catch( Exception e )
					{
						m_oLogger.LogError( "ERROR in StartActivity, inserting machine_event" );
						e.printStackTrace();
					}
				}
			}
			catch( Exception e )
			{
				m_oLogger.LogThrown( "ERROR in startActivity ", e );
				oActivityElement = null;
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null ) oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ",  e );
					else
						e.printStackTrace();
				}
				try
				{
					if( oResultSet != null ) oResultSet.close();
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
		return oActivityElement;
	}
	
	
	private boolean updateNCSolution( Element oRootElement )
	{
		boolean isResultOk = true;
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		String sEventId = oRootElement.getChild( "QUERY" ).getAttributeValue( "event_id" );
		String sAcId = oRootElement.getChild( "QUERY" ).getAttributeValue( "ac_id" );
		String sAcDescription = oRootElement.getChild( "QUERY" ).getAttributeValue( "ac_description" );
		String sOldAcId = "";
		String sJobId = "";
		String sNCId = "";
		String sLang = oRootElement.getAttributeValue( "lang" );
			
		Connection oConnection = null;
		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				if( sEventId != null && !sEventId.equals("") )
				{
					long lEventId = Long.parseLong( sEventId );

					sSqlQuery = m_oXMLSqlProperties.getProperty( "get_non_conformity_data" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setLong( 1, Long.parseLong( sEventId ) );

					oResultSet = oPreparedStatement.executeQuery();
					if( oResultSet.next() )
					{
						sOldAcId = oResultSet.getString( "solution_id" );
						sJobId = oResultSet.getString( "customer_order_id" );
						sNCId = oResultSet.getString( "nc_id" );
					}
					oPreparedStatement.close();

					sSqlQuery = m_oXMLSqlProperties.getProperty( "update_nc_event" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sAcId );
					oPreparedStatement.setString( 2, sAcDescription );
					oPreparedStatement.setLong( 3, lEventId );

					oPreparedStatement.execute();
					oPreparedStatement.close();

					// aggiorna lo stato della commessa per la vecchia e per la nuova soluzione
					updateJobStatus( sJobId, sOldAcId, sNCId, 2, sLang, null, null, null, null, null, null, false );
					updateJobStatus( sJobId, sAcId, sNCId, 5, sLang, null, null, null, null, null, null, false );
				}
			}
			catch( Exception e )
			{
				m_oLogger.LogThrown( "ERROR in updateNcSolution ", e );
				isResultOk = false;
			}
			finally
			{
				try
				{
					if( oPreparedStatement != null ) oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception e )
				{
					if( m_oLogger != null )
						m_oLogger.LogThrown( "Error during oPreparedStatement.close ",  e );
					else
						e.printStackTrace();
				}
				try
				{
					if( oResultSet != null ) oResultSet.close();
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
		return isResultOk;
	}
}
