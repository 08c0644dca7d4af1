/*
 * Builds XML rows that summarize, for one job or customer-order code, each production phase's time
 * span, total recorded duration, count of operations done and whether it is completed. Every SQL
 * statement is looked up by key in the XMLQueryProperties and run on one connection from the
 * DatabaseManager. getJobTimes first resolves the code as a job and then as a customer order. It
 * then walks all phases and the typology rows of each phase, adding up event times and comparing
 * to-do against done operation counts from getJobPhaseTypologyOperationsTodo and
 * getJobPhaseTypologyOperationsDone. The logger, database manager, query properties and date
 * format are instance state shared by every call.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

/**
 * Holds the collaborators getJobTimes needs; the database manager and query properties are
 * dereferenced without null checks, so both must be set before any call.
 */
public class FPWRequest {
    /**
     * May be null; every log site checks it and falls back to printing the stack trace.
     */
    private Logger m_oLogger;
    private DatabaseManager m_oDatabaseManager;
    private XMLQueryProperties m_oXMLSqlProperties;
    /**
     * Renders epoch-millisecond start and end values as text with date and time of day, in the JVM
     * default time zone.
     */
    private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns one "row1" element per phase that has a nonzero total duration, an empty list when
     * no connection is available or no phase qualifies, and null when an exception escapes the
     * outer try. When forToday is true, event and done-operation lookups are limited to the
     * current date.
     */
    private List getJobTimes( Element oRowElement, boolean forToday ) {
        List oRowlist = new ArrayList();
        
        String sJobId                                   = null;
        String sPhaseId                                 = null;
        String sPhaseTypologyId                         = null;
        String sOperationsNumberId                      = null;
        String sPhaseIdForClosing                       = null;
        int iCloseWhenStart                             = 0;
        long lStart                                     = 0;
        long lEnd                                       = 0;
        int iClosed                                     = 0;
        long lTime                                      = 0;
        String sTimeId                                  = null;
        int iPhasesCounter                              = 0;
        int iPhasesClosedCounter                        = 0;
        int iPhaseTypologyExtimatedOperations           = 0;
        int iPhaseTypologyOperations                    = 0;
        int iNumPieces                                  = 0;
        int iNumMachinings                              = 0;
        String sBarcode                                 = "";
        
        String sSqlQuery                                = "";
        PreparedStatement oPreparedStatement            = null;
        ResultSet oResultSet                            = null;
        ResultSet oResultSet3                           = null;
        Connection oConnection                          = null;
        // Each prepared statement is appended here because oPreparedStatement is reassigned many
        // times; the finally block closes them all, which also closes result sets that are never
        // closed by hand, such as the customer-order and closing-phase ones.
        List oStatements                                = new ArrayList();
        
        // When no connection is returned, the whole body is skipped and the empty list created
        // above is returned.
        oConnection = m_oDatabaseManager.getConnection();
        if( oConnection != null ) {
            try {
                // The element's text is the job or customer-order code bound into every later
                // query.
                sJobId = oRowElement.getText();
                if( m_oLogger != null ) {
                    m_oLogger.LogDebug( "COMMESSA " + sJobId + ": tempi commessa..." );
                }
                
                // Selects the "_co" variants of the event queries further down.
                boolean isCustomerOrder = false;
                
                //caso commessa
                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_2" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oStatements.add( oPreparedStatement );
                oPreparedStatement.setString( 1, sJobId );
                oResultSet = oPreparedStatement.executeQuery();
                // Only the first job row is read; its piece and machining counts later replace the
                // to-do lookup for cut and machining time categories.
                if( oResultSet.next() ) {
                	if( m_oLogger != null ) {
                		m_oLogger.LogDebug("JOB TROVATO");
                	}
                	iNumMachinings = oResultSet.getInt("num_machinings");
                	iNumPieces = oResultSet.getInt("num_pieces");
                	sBarcode = oResultSet.getString("barcode");
                } else {
                    // caso ordine cliente
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_customer_order_by_code" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oStatements.add( oPreparedStatement );
                    oPreparedStatement.setString( 1, sJobId );
                    ResultSet oResultSet1 = oPreparedStatement.executeQuery();
                    // When neither lookup finds the code, the barcode stays "" and the job
                    // variants of the queries are still used.
                    if( oResultSet1.next() ) {
                        isCustomerOrder = true;
                        sBarcode = oResultSet1.getString("barcode");
                    }
                }
                
                // This query has no parameters, so it lists phases independently of the job; job
                // filtering happens in the event and operation queries, and phases with no
                // recorded time are dropped before output.
                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_phases_and_typologies_fpw" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oStatements.add( oPreparedStatement );
                oResultSet = oPreparedStatement.executeQuery();
                
                while( oResultSet.next() ) {
                    sPhaseId = oResultSet.getString( "id" );
                    sPhaseTypologyId = oResultSet.getString( "phase_typology_id" );
                    // Per-phase accumulators are reset so totals from the previous phase do not
                    // carry over.
                    lStart = 0;
                    lEnd = 0;
                    iClosed = 0;
                    lTime = 0;
                    
                    iPhasesCounter = 0;
                    iPhasesClosedCounter = 0;
                    iPhaseTypologyExtimatedOperations = 0;
                    iPhaseTypologyOperations = 0;
                    
                    ResultSet oResultSet1 = null;
                    
                    // A failure while processing one phase is logged here and ends that phase's
                    // typology loop, but the row for the phase is still built from whatever was
                    // gathered and the outer loop continues.
                    try {
                        //cerco le tipologie di fase
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "get_phasetypology" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oStatements.add( oPreparedStatement );
                        oPreparedStatement.setString( 1, sPhaseTypologyId );
                        oResultSet1 = oPreparedStatement.executeQuery();
                        // Each typology row counts toward iPhasesCounter; the phase is completed
                        // only if the same number of closures is counted.
                        while( oResultSet1.next() ) {
                            iPhasesCounter++;
                            ResultSet oResultSet2 = null;
                            java.sql.Date oEventDate = null;

                            // The current moment is bound as the event date, so the "_by_date"
                            // queries restrict results to today.
                            if( forToday ) {
                                java.util.Date oDate = new java.util.Date( System.currentTimeMillis() );
                                oEventDate = new java.sql.Date( oDate.getTime() );
                            }
                            
                            try {
                                //cerco i tempi della tipologia di fase per la commessa
                                /*
                                 * #1 - PhaseTypologyId
                                 * #2 - JobId
                                 * #3 - Date
                                 * #4 - PhaseTypologyId
                                 * #5 - JobId
                                 * #6 - Date
                                 * */
                                if( oEventDate == null ) {
                                    // Without a date, four parameters are bound in the order
                                    // typology, job, typology, job; the dated branch adds the date
                                    // after each pair.
                                    if( isCustomerOrder )
                                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_phase_typology_events_co" );
                                    else
                                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_phase_typology_events" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oStatements.add( oPreparedStatement );
                                    oPreparedStatement.setString( 1, sPhaseTypologyId );
                                    oPreparedStatement.setString( 2, sJobId );
                                    oPreparedStatement.setString( 3, sPhaseTypologyId );
                                    oPreparedStatement.setString( 4, sJobId );
                                } else {
                                    if( isCustomerOrder )
                                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_phase_typology_events_co_by_date" );
                                    else
                                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_phase_typology_events_by_date" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oStatements.add( oPreparedStatement );
                                    oPreparedStatement.setString( 1, sPhaseTypologyId );
                                    oPreparedStatement.setString( 2, sJobId );
                                    oPreparedStatement.setDate( 3, oEventDate );
                                    oPreparedStatement.setString( 4, sPhaseTypologyId );
                                    oPreparedStatement.setString( 5, sJobId );
                                    oPreparedStatement.setDate( 6, oEventDate );
                                }
                                oResultSet2 = oPreparedStatement.executeQuery();
                                // Only the first event row is used. Its start and end widen the
                                // phase span and its duration is added to the total.
                                if( oResultSet2.next() ) {
                                    long lPhaseTypologyStart = oResultSet2.getLong( "start" );
                                    long lPhaseTypologyEnd = oResultSet2.getLong( "end" );
                                    long lPhaseTypologyDuration = oResultSet2.getLong( "duration" );
                                    
                                    // Zero means "not yet set". For example, typology starts 1000
                                    // and 800 give 800, ends 1500 and 2000 give 2000, and
                                    // durations 300 and 200 give lTime 500.
                                    if( lStart == 0 || lPhaseTypologyStart < lStart ) {
                                        lStart = lPhaseTypologyStart;
                                    }
                                    if( lEnd == 0 || lPhaseTypologyEnd > lEnd ) {
                                        lEnd = lPhaseTypologyEnd;
                                    }
                                    
                                    lTime += lPhaseTypologyDuration;
                                }
                            } catch( Exception oException ) {
                                if( m_oLogger != null ) {
                                    m_oLogger.LogThrown( "Error: ", oException );
                                } else {
                                    oException.printStackTrace();
                                }
                            } finally {
                                try {
                                    if( oResultSet2 != null )
                                        oResultSet2.close();
                                    oResultSet2 = null;
                                } catch( Exception e ) {
                                    if( m_oLogger != null ) {
                                        m_oLogger.LogThrown( "Error during oResultSet2.close ", e );
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            
                            // These fields come from the typology row and are read even if the
                            // event query above failed.
                            sOperationsNumberId = oResultSet1.getString( "operations_number_id" );
                            sPhaseIdForClosing = oResultSet1.getString( "phase_id" );
                            iCloseWhenStart = oResultSet1.getInt( "close_when_start" );
                            
                            //cerco il numero di operazioni da fare per la fase
                            sTimeId = oResultSet1.getString( "time_category_id" );
                            // A null time_category_id throws here; the exception is caught by the
                            // phase-level handler and skips the remaining typology rows of the
                            // phase. Example: ID_CUT with num_pieces 12 gives an estimate of 12,
                            // while num_pieces 0 falls back to the to-do query.
                            if( sTimeId.equalsIgnoreCase( "ID_CUT" ) && iNumPieces != 0 ) {
                            	iPhaseTypologyExtimatedOperations = iNumPieces;
                            } else if( sTimeId.equalsIgnoreCase( "ID_MACHINING" ) && iNumMachinings != 0 ) {
                            	iPhaseTypologyExtimatedOperations = iNumMachinings;
                            } else {
                            	iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo( sJobId, sPhaseTypologyId, sOperationsNumberId, true );
                            }
                            
                            //cerco il numero di operazioni FATTE per la fase
                            iPhaseTypologyOperations = getJobPhaseTypologyOperationsDone( sJobId, sPhaseTypologyId, sOperationsNumberId, forToday, oEventDate );
                            // An estimate of 0 never counts as closed; an estimate of 12 with 12
                            // or more done counts one closure.
                            if( iPhaseTypologyExtimatedOperations != 0 ) {
                                if( iPhaseTypologyExtimatedOperations <= iPhaseTypologyOperations ) {
                                    iPhasesClosedCounter++;
                                }
                            }
                            
                            // A linked closing phase can add more closures. Each row it returns
                            // may increment iPhasesClosedCounter, so the counters match only when
                            // the closures add up exactly to the typology count.
                            if( sPhaseIdForClosing != null && !sPhaseIdForClosing.equals( "" )) {
                                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_tipologia_fase_data" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                oStatements.add( oPreparedStatement );
                                oPreparedStatement.setString( 1, sPhaseIdForClosing );
                                ResultSet oPhase = oPreparedStatement.executeQuery();
                                while( oPhase.next() ) {
                                    String sOperationsNumberId2 = oPhase.getString( "operations_number_id" );
                                    
                                    // 2: la fase si chiude al primo avvio
                                    if( iCloseWhenStart == 2 ) {
                                        if( getJobPhaseTypologyOperationsDone( sJobId, sPhaseIdForClosing, sOperationsNumberId2, forToday, oEventDate ) > 0 ) {
                                            iPhasesClosedCounter++;
                                        }
                                    } else {
                                        // Otherwise the linked phase counts as closed only when
                                        // its to-do count is nonzero and no greater than its done
                                        // count; the to-do count is queried twice.
                                        if( getJobPhaseTypologyOperationsTodo( sJobId, sPhaseIdForClosing, sOperationsNumberId2, true ) != 0
                                          && getJobPhaseTypologyOperationsTodo( sJobId, sPhaseIdForClosing, sOperationsNumberId2, true ) <= getJobPhaseTypologyOperationsDone( sJobId, sPhaseIdForClosing, sOperationsNumberId2, forToday, oEventDate) ) {
                                            iPhasesClosedCounter++;
                                        }
                                    }
                                }
                            }
                        }
                    } catch( Exception oException ) {
                        if( m_oLogger != null ) {
                            m_oLogger.LogThrown( "Error: ", oException );
                        } else {
                            oException.printStackTrace();
                        }
                    } finally {
                        try {
                            if( oResultSet1 != null )
                                oResultSet1.close();
                            oResultSet1 = null;
                        } catch( Exception e ) {
                            if( m_oLogger != null ) {
                                m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                            } else {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    // A phase with no typology rows is never marked completed. With 3 typology
                    // rows and 3 counted closures, completed is "true".
                    if( iPhasesCounter == iPhasesClosedCounter && iPhasesCounter != 0 ) {
                        iClosed = 1;
                    }
                    
                    //creo l'elemento della riga
                    Element oTimeCategoryElement = new Element( "row1" );
                    
                    // #00# Job Code
                    Element oJobName = new Element( "job" );
                    oJobName.setText( sJobId );
                    oTimeCategoryElement.addContent( oJobName );
                    
                    // #01# Phase Code
                    Element oPhase = new Element( "phase" );
                    oPhase.setText( sPhaseId );
                    oTimeCategoryElement.addContent( oPhase );
                    
                    // #02# Time Start
                    Element oStart = new Element( "start" );
                    // java.sql.Date keeps the full millisecond value, so the time of day is
                    // printed as well; a start of 0 is rendered as an empty string.
                    oStart.setText( lStart != 0 ? m_oExtendDateFormat.format( new java.sql.Date( lStart ) ) : "" );
                    oTimeCategoryElement.addContent( oStart );
                    
                    // #03# Time End
                    Element oEnd = new Element( "end" );
                    oEnd.setText( lEnd != 0 ? m_oExtendDateFormat.format( new java.sql.Date( lEnd ) ) : "" );
                    oTimeCategoryElement.addContent( oEnd );
                    
                    // #04# Operations
                    Element oOperations = new Element( "operations" );
                    oOperations.setText( String.valueOf( iPhaseTypologyOperations ) );
                    oTimeCategoryElement.addContent( oOperations );
                    
                    // #05# Completed
                    Element oState = new Element( "completed" );
                    oState.setText( iClosed == 1 ? "true" : "false" );
                    oTimeCategoryElement.addContent( oState );
                    
                    // #06# Time
                    Element oTime = new Element( "time" );
                    // The sum of the first-row durations of all typology rows, in the units the
                    // event query returns.
                    oTime.setText( String.valueOf( lTime ) );
                    oTimeCategoryElement.addContent( oTime );
                    
                    // #07# Barcode
                    Element oBarcode = new Element( "barcode" );
                    oBarcode.setText( sBarcode );
                    oTimeCategoryElement.addContent( oBarcode );
                    
                    // Phases with zero total duration are left out of the result.
                    if( lTime != 0 ) {
                        oRowlist.add( oTimeCategoryElement );
                    }
                }

            } catch( Exception oException ) {
                if( m_oLogger != null ) {
                    m_oLogger.LogThrown( "ERROR in getJobTimes ", oException );
                } else {
                    oException.printStackTrace();
                }
                
                // An outer failure discards any rows already built, so callers must handle a null
                // result.
                oRowlist = null;
            } finally {
                try {
                    // This statement is also in oStatements, so it is closed again in the loop
                    // below; closing an already closed JDBC statement has no effect.
                    if( oPreparedStatement != null ) {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    } else {
                        e.printStackTrace();
                    }
                }
                try {
                    if( oResultSet != null ) {
                        oResultSet.close();
                    }
                    oResultSet = null;
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                    } else {
                        e.printStackTrace();
                    }
                }
                try {
                    if( oResultSet3 != null ) {
                        oResultSet3.close();
                    }
                    oResultSet3 = null;
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during oResultSet2.close ", e );
                    } else {
                        e.printStackTrace();
                    }
                }
                // Each close is wrapped separately, so one failing statement does not stop the
                // others from being closed.
                for( int i = 0; i < oStatements.size(); i++ ) {
                    try {
                        ( (PreparedStatement) oStatements.get( i ) ).close();
                    } catch( Exception e ) {
                        if( m_oLogger != null ) {
                            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                        } else {
                            e.printStackTrace();
                        }
                    }
                }
                oStatements.clear();
                try {
                    // The connection is handed back to the manager on both success and failure,
                    // after all statements are closed.
                    m_oDatabaseManager.closeConnection( oConnection );
                } catch( Exception e ) {
                    if( m_oLogger != null ) {
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        // Holds the built rows, an empty list when no connection was available, or null after an
        // outer failure.
        return oRowlist;
    }
}
