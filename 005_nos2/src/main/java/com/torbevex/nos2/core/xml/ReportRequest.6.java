package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.java.FpcXPhase;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.jdom.Element;

public class ReportRequest extends Thread {

	private Logger m_oLogger = null;
	private DatabaseManager m_oDatabaseManager = null;
	private XMLQueryProperties m_oXMLSqlProperties = null;
	private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat( "yyyy-MM-dd kk:mm:ss" );


private List getCOPhaseTimes( String sJobId, String sReportName ) {

		PreparedStatement oPreparedStatement = null;	
		java.sql.ResultSet oResultSet = null;		
		List oPhaseList;

		java.sql.Connection oConnection = null;
		List oList = new ArrayList();
		Hashtable oFpcTable = new Hashtable();
		Hashtable oFpcPhaseTable = new Hashtable();
		Hashtable oNodeTable = new Hashtable();
		oPhaseList = new ArrayList();

		if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
			
			try {
				String sFpc = null;
				String sEndDate = null;
				oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_customer_order_by_code" ) );
				oPreparedStatement.setString( 1, sJobId );
				oResultSet = oPreparedStatement.executeQuery();
				while( oResultSet.next() ) {
					sFpc = oResultSet.getString( "fpc_id" );
					sEndDate = oResultSet.getString( "end_date" );
				}
				
				/* verifica che il job abbia una data di fine */
				if( sEndDate != null ) {
					
					oFpcTable = getJobFpc( sJobId, sFpc, true );
					if( oFpcTable != null ) {
						Set oFpcSet = oFpcTable.keySet();
						Iterator oFpcIterator = oFpcSet.iterator();
						while( oFpcIterator.hasNext() ) {
							/* ricavo la fpc corrente */
							sFpc = (String)oFpcIterator.next();
							/* ottengo il nodo massimo che la fpc coinvolge */
							oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_max_fpc_node" ) );
							oPreparedStatement.setString( 1, sFpc );
							oPreparedStatement.setString( 2, sFpc );
							oResultSet = oPreparedStatement.executeQuery();	
							if( oResultSet.next() ) {
								int iEndNode = oResultSet.getInt( "node_to" );
								
								oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_standard_working_time" ) );
								oResultSet = oPreparedStatement.executeQuery();
								while( oResultSet.next() ) {
									String sEndTime = oResultSet.getString( "end_time" );
									String sEndDateTime = sEndDate + " " + sEndTime;
									Calendar oNodeToCalendar = new GregorianCalendar();
									oNodeToCalendar.setTime( m_oExtendDateFormat.parse( sEndDateTime ) );
									/* verifico il giorno di fine della fpc */
									oNodeToCalendar = checkDay( oNodeToCalendar );
									if( oNodeToCalendar  == null ) {
										oList = null;
										return( oList );
									}
									/* memorizzo il nodo del fpc corrente con la data di fine fpc in un hashtable, che successivamente servirà per calcolare a ritorso */
									oNodeTable.put( iEndNode, oNodeToCalendar );
									/* setto i vari tempi delle fasi e dei nodi partendo dall'ultimo nodo */
									setPhaseAndNodeTime( iEndNode,  sFpc, oNodeToCalendar, sJobId, oFpcPhaseTable, oNodeTable, true );
								}								
								
							}					
						}
						
						/* a questo punto costruisco le righe del report */
						
						Set oPhaseIdSet = oFpcPhaseTable.keySet();
						
						if( ( oPhaseIdSet == null ) || ( oPhaseIdSet.isEmpty() ) ) {
							if( m_oLogger != null ) m_oLogger.LogWarning( "getCOPhaseTimes: fpc non configurato con tempi e nodi" );
							return( oPhaseList );
						}
						
						Iterator oPhaseIterator = oPhaseIdSet.iterator();
						while( oPhaseIterator.hasNext() ) {
							FpcXPhase oFpcXPhase = (FpcXPhase)oFpcPhaseTable.get( oPhaseIterator.next() );
							String sPhaseId = oFpcXPhase.getSphaseId();
							long lPhaseDuration = oFpcXPhase.getlDuration();
							int iNodeFrom = oFpcXPhase.getNode_from();
							int iNodeTo = oFpcXPhase.getNode_to();
							int iPhaseIndex = 0;
							String sDescription = oFpcXPhase.getsDescription();
							
							oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fase_data" ) );
							oPreparedStatement.setString( 1, sPhaseId );
							oResultSet = oPreparedStatement.executeQuery();
							if( oResultSet.next() ) {
								iPhaseIndex = oResultSet.getInt( "number" );
							}
							
							String sPhaseStart = "";
							String sPhaseEnd = "";
							String sPhaseMaxStart = "";	
							String sPhaseMaxEnd = "";
							
							if( ( (Calendar)oNodeTable.get( iNodeFrom ) ) != null	) {
								
								long lNodeFromTime = ( (Calendar)oNodeTable.get( iNodeFrom ) ).getTimeInMillis();
								long lDelay = oFpcXPhase.getlDelay();
								lPhaseDuration -= lDelay;
								Calendar oStart = new GregorianCalendar();
								oStart.setTimeInMillis( lNodeFromTime + lDelay );
								sPhaseStart = m_oExtendDateFormat.format( oStart.getTime() );
								Calendar oEnd = (Calendar)oStart.clone(); 
								oEnd.setTimeInMillis( checkTimeTo( oStart, lPhaseDuration ) );
								sPhaseEnd = m_oExtendDateFormat.format( oEnd.getTime() );
								if( oFpcXPhase.getsStart().equalsIgnoreCase( "AS_SOON_AS_POSSIBLE" ) ) {
									sPhaseMaxStart = sPhaseStart;
									sPhaseMaxEnd = sPhaseEnd;
								} else {
									if( ( (Calendar)oNodeTable.get( iNodeFrom ) ) != null	) {
										Calendar oMaxStart = new GregorianCalendar();
										oMaxStart.setTimeInMillis( checkTimeFrom( (Calendar)oNodeTable.get( iNodeTo ), lPhaseDuration ) );
										sPhaseMaxStart = m_oExtendDateFormat.format( oMaxStart.getTime() );
										sPhaseMaxEnd = m_oExtendDateFormat.format( ( (Calendar)oNodeTable.get( Integer.valueOf( iNodeTo ) ) ).getTime() );
									}									
								}	
							}
							
							Element oPhaseElement = new Element( "ROW" );
							Element oElement;
							oElement = new Element( "JOB_ID" );
							oElement.setText( sJobId );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "PHASE_ID" );
							oElement.setText( sPhaseId );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "PHASE_DESCRIPTION" );
							oElement.setText( sDescription );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "START" );
							oElement.setText( sPhaseStart );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "END" );
							oElement.setText( sPhaseEnd );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "MAX_START" );
							oElement.setText( sPhaseMaxStart );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "MAX_END" );
							oElement.setText( sPhaseMaxEnd );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "TIME" );
							oElement.setText( getFormattedTime( Long.valueOf( lPhaseDuration ) ) );
							oPhaseElement.addContent( oElement );
							oElement = new Element( "INDEX" );
							oElement.setText( String.valueOf( iPhaseIndex ) );
							oPhaseElement.addContent( oElement );
							oPhaseList.add( oPhaseElement );
						}
												
					}
					
				} else {
					if( m_oLogger != null )  m_oLogger.LogWarning( "getCOPhaseTimes: manca end_date nel job!!" );
				}

			} catch (Exception e) {
				oPhaseList = null;
				if( m_oLogger != null )  m_oLogger.LogThrown ( "ERROR in getCOPhaseTimes: ", e );
				else e.printStackTrace();
			} finally {
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e111) {
					if( m_oLogger != null )  m_oLogger.LogThrown ( "Error during oPreparedStatement.close ", e111 );
					else e111.printStackTrace();
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
					oResultSet = null;
				} catch (Exception e111) {
					if( m_oLogger != null )  m_oLogger.LogThrown ( "Error during oResultSet.close ", e111 );
					else e111.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection( oConnection );
				} catch (Exception e111) {
					if( m_oLogger != null )  m_oLogger.LogThrown ( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e111 );
					else e111.printStackTrace();
				}
			}
			
		}
		
		return( oPhaseList );

	}

}
