/*
 * Builds JDOM rows that report, for one job code, the timing and completion state of each phase
 * recorded in the database, with per-item detail rows nested inside. getJobItemsTimes takes one
 * connection from the database manager and reads the job's piece and machining counts. It then
 * walks every phase and typology pair, folding event start, end and duration across the typology
 * rows and counting closed rows through getJobPhaseTypologyOperationsTodo and
 * getJobPhaseTypologyOperationsDone. The SQL text comes from query properties by key, and the
 * configuration decides whether done operations are counted for a single day. A failure inside one
 * phase skips only that phase, while a failure outside the phase loop makes the method return
 * null.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import org.jdom.Element;

public class FPWRequest {

    /**
     * When this is null, every error is printed as a stack trace instead of being logged.
     */
    private Logger m_oLogger;
    /**
     * Supplies the single connection used for all queries in a call and takes it back in the outer
     * finally block.
     */
    private DatabaseManager m_oDatabaseManager;
    /**
     * Maps query keys such as "select_job_2" to SQL text; each key's parameter count must match
     * the setString and setDate calls that follow it.
     */
    private XMLQueryProperties m_oXMLSqlProperties;
    /**
     * Formats the start and end instants, held as epoch milliseconds, into text such as
     * "2000-01-31 08:05:00".
     */
    private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Read for isAllOperations, which decides whether done operations are counted per day, and for
     * the job import protocol name, which controls prefix stripping of item codes.
     */
    private NOS2Configuration m_oNOS2Configuration;

    /**
     * Recupera tutti i tempi di ingresso di una commessa su tutte le categorie di tempo di una commessa
     * 
     * @param oRowElement Elemento JDOM contenente il codice della commessa
     * @param oEventDate Data degli eventi da considerare, null per tutti gli eventi
     * @return ArrayList degli elementi JDOM rappresentanti i tempi della commessa, null in caso di errore
     */           
    private ArrayList getJobItemsTimes( Element oRowElement, Date oEventDate ){

        // Created before the connection check, so a null connection returns an empty list rather
        // than null; only the outer catch sets it to null.
        ArrayList oRowlist = new ArrayList();
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Connection oConnection = null;
        ResultSet oResultSet3 = null;
        
        // Without a connection nothing is queried and the empty list falls through to the return.
        if( (oConnection = m_oDatabaseManager.getConnection()) != null ) {
            
            try{
                
                // The element text is the job code, and it is bound as a string parameter in every
                // job-related query below.
                String sJobId = oRowElement.getText();
                
                // A zero count means the job gave no value, and it later forces the estimate to
                // come from getJobPhaseTypologyOperationsTodo.
                boolean isCustomerOrder = false;
                int iNumPieces = 0;
                int iNumMachinings = 0;
                
                // Only the first matching job row is read; if several rows match, the rest are
                // ignored.
                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_2" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1 , sJobId );
                oResultSet = oPreparedStatement.executeQuery();
                               
                if( oResultSet.next() ){
                    
                    iNumMachinings = oResultSet.getInt( "num_machinings" );
                    iNumPieces = oResultSet.getInt( "num_pieces" );
                    
                } else {
                    
                    // When no job row matches, both counts stay zero and the code is looked up as
                    // a customer order instead.
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_customer_order_by_code" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1 , sJobId );
                    ResultSet oResultSet1 = oPreparedStatement.executeQuery();
                    
                    if( oResultSet1.next() )
                        isCustomerOrder = true;
                    
                }
                
                // This query takes no parameters, so every phase is listed for every job, and a
                // phase yields output only if events exist for it.
                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_phases_and_typologies_fpw" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oResultSet = oPreparedStatement.executeQuery();
                
                while( oResultSet.next() ) {
                    
                    String sPhaseId = oResultSet.getString( "id" );
                    String sPhaseTypologyId = oResultSet.getString( "phase_typology_id" );
                    // Keeps the value from the last typology row read; that value later decides
                    // whether item detail rows are built.
                    String sOperationsNumberId = null;
                    
                    ResultSet oResultSet1 = null;
                    // All accumulators below are reset for each phase, so nothing carries from one
                    // phase to the next.
                    long lStart = 0;
                    long lEnd = 0;
                    int iClosed = 0;
                    long lTime = 0;
                    int iPhasesCounter = 0;
                    int iPhasesClosedCounter = 0; 
                    int iPhaseTypologyExtimatedOperations = 0;
                    int iPhaseTypologyOperations = 0;  
                    
                    // An exception thrown in this block is logged and ends work on this phase
                    // only, and the outer loop moves on to the next phase.
                    try{
                        
                        // Each row returned here is one typology entry of the phase;
                        // iPhasesCounter counts these rows so they can be compared with the closed
                        // count.
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "get_phasetypology" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1 , sPhaseTypologyId );
                        oResultSet1 = oPreparedStatement.executeQuery();
                        
                        while( oResultSet1.next() ){
                            
                            iPhasesCounter++;

                            ResultSet oResultSet2 = null;
                
                            try{
                                
                                // The all-events query binds the typology and job pair twice, and
                                // the dated query adds the event date after each pair, for six
                                // parameters in total.
                                if( oEventDate == null ){
                                    
                                    oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_job_phase_typology_events" ) );
                                    oPreparedStatement.setString( 1 , sPhaseTypologyId );
                                    oPreparedStatement.setString( 2 , sJobId );
                                    oPreparedStatement.setString( 3 , sPhaseTypologyId );
                                    oPreparedStatement.setString( 4 , sJobId );
                                    
                                } else {
                                    
                                    oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_job_phase_typology_events_by_date" ) );
                                    oPreparedStatement.setString( 1 , sPhaseTypologyId );
                                    oPreparedStatement.setString( 2 , sJobId );
                                    oPreparedStatement.setDate( 3 , oEventDate );
                                    oPreparedStatement.setString( 4 , sPhaseTypologyId );
                                    oPreparedStatement.setString( 5 , sJobId );
                                    oPreparedStatement.setDate( 6 , oEventDate );
                                    
                                }
                
                                oResultSet2 = oPreparedStatement.executeQuery();
                
                                // Only the first event row is used. For example, with two typology
                                // rows and an event row of start 1000, end 4000 and duration 1200,
                                // the result is lStart 1000, lEnd 4000 and lTime 2400.
                                if( oResultSet2.next() ){
                
                                    // A value of zero in lStart or lEnd means not yet set, so a
                                    // genuine start of 0 cannot be told apart from no event.
                                    long lPhaseTypologyStart = oResultSet2.getLong( "start" ); 
                                    long lPhaseTypologyEnd = oResultSet2.getLong( "end" );
                                    long lPhaseTypologyDuration = oResultSet2.getLong( "duration" );
                
                                    //richiedo il minimo fra le partenze
                                    if( lStart == 0|| lPhaseTypologyStart < lStart )
                                           lStart = lPhaseTypologyStart;
                
                                    //richiedo il massimo fra le arrivi
                                    if( lEnd == 0|| lPhaseTypologyEnd > lEnd )
                                        lEnd= lPhaseTypologyEnd;
                
                                    //sommo la durata di lavorazione
                                    lTime = lTime + lPhaseTypologyDuration;
                
                                }
                
                            }   catch ( Exception e ){
                
                                // The error is logged and the loop continues with the next
                                // typology row, and the finally block still closes the event
                                // result set.
                                if( m_oLogger != null )
                                    m_oLogger.LogThrown( "Error: ", e );
                                else
                                    e.printStackTrace();
                
                            }   finally{
                
                                try{
                
                                    // Only the close depends on the if; the null assignment after
                                    // it runs in every case.
                                    if( oResultSet2 != null ) oResultSet2.close(); oResultSet2 = null;
                
                                }   catch( Exception e ){
                
                                    if( m_oLogger != null )
                                        m_oLogger.LogThrown( "Error during oResultSet2.close ", e );
                                    else
                                        e.printStackTrace();
                
                                }
                
                            }
                            
                            // These columns belong to the current typology row, and a null
                            // time_category_id makes equalsIgnoreCase throw, which the phase-level
                            // catch handles.
                            sOperationsNumberId = oResultSet1.getString( "operations_number_id" );
                            String sPhaseIdForClosing = oResultSet1.getString( "phase_id" );
                            int iCloseWhenStart = oResultSet1.getInt( "close_when_start" );
                            String sTimeId = oResultSet1.getString( "time_category_id" );
                            
                            // The estimate uses the job piece count for ID_CUT and the machining
                            // count for ID_MACHINING, but only when that count is non-zero; every
                            // other case asks getJobPhaseTypologyOperationsTodo.
                            if( sTimeId.equalsIgnoreCase( "ID_CUT" ) && ( iNumPieces != 0  ) )
                                iPhaseTypologyExtimatedOperations = iNumPieces;
                            else if( sTimeId.equalsIgnoreCase( "ID_MACHINING" ) && ( iNumMachinings != 0  ) )
                                iPhaseTypologyExtimatedOperations = iNumMachinings;
                            else
                                iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo(  sJobId , sPhaseTypologyId , sOperationsNumberId , true );
                            
                            // With no event date, the current time is wrapped as a java.sql.Date,
                            // so done operations are measured against today.
                            Date oDate = null;
                            
                            if( oEventDate == null )
                                oDate = new Date( new java.util.Date( System.currentTimeMillis() ).getTime() );
                            else
                                oDate = oEventDate;
                            
                            //Se non devo utilizzare tutte le operazioni, conto solo quelle del giorno oDate
                            boolean forToday = m_oNOS2Configuration.isAllOperations() ? false : true ;
                            
                            // When isAllOperations is true, forToday is false and operations from
                            // every day are counted; otherwise only those on oDate are counted.
                            iPhaseTypologyOperations = getJobPhaseTypologyOperationsDone( sJobId , sPhaseTypologyId , sOperationsNumberId , forToday , oDate );
                            
                            // A row counts as closed when its estimate is non-zero and has been
                            // reached. For example, estimate 10 with 10 done closes it, while an
                            // estimate of 0 never closes it here.
                            if( ( iPhaseTypologyExtimatedOperations != 0 ) && ( iPhaseTypologyExtimatedOperations <= iPhaseTypologyOperations )  )
                                iPhasesClosedCounter++;

                            // A typology row can name another phase, and each typology row of that
                            // phase may add one more closed count for this phase.
                            if ( sPhaseIdForClosing != null && !sPhaseIdForClosing.equals("") ){                            

                                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_tipologia_fase_data" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );  
                                oPreparedStatement.setString( 1 , sPhaseIdForClosing );  

                                ResultSet oPhase = oPreparedStatement.executeQuery();

                                while ( oPhase.next() ){

                                    String sOperationsNumberId2 = oPhase.getString( "operations_number_id" );

                                    if( iCloseWhenStart == 2 ){

                                        if ( getJobPhaseTypologyOperationsDone( sJobId , sPhaseIdForClosing , sOperationsNumberId2 , forToday , oDate ) > 0 )
                                            iPhasesClosedCounter++;

                                    }
                                    else if( ( getJobPhaseTypologyOperationsTodo( sJobId , sPhaseIdForClosing , sOperationsNumberId2 , true ) != 0 ) && 
                                    ( getJobPhaseTypologyOperationsTodo( sJobId , sPhaseIdForClosing , sOperationsNumberId2 , true ) <= getJobPhaseTypologyOperationsDone( sJobId , sPhaseIdForClosing , sOperationsNumberId2 , forToday , oDate ) ) )
                                        iPhasesClosedCounter++;

                                }

                            }
                
                        }
                        
                        // Closes only the statement most recently prepared, which is the last one
                        // assigned in the loop above.
                        oPreparedStatement.close();
                        
                        // The phase is complete only when the closed count exactly equals the
                        // number of typology rows, so zero rows always leaves it incomplete.
                        if( iPhasesCounter == iPhasesClosedCounter && iPhasesCounter != 0  )
                            iClosed = 1;
                        
                        // append riga task orizzontale per le task della commessa
                        Element oTimeCategoryElement = new Element( "row1" );
                        
                        Element oJobName = new Element( "job" );
                        oJobName.setText( sJobId );
                        oTimeCategoryElement.addContent( oJobName );
                        
                        // A phase with no events, or with no typology rows, produces no output at
                        // all.
                        if( lStart != 0 ){
                            
                            Element oPhase = new Element( "phase" );
                            oPhase.setText( sPhaseId );
                            oTimeCategoryElement.addContent( oPhase );

                            Element oStart = new Element( "start" );
                            oStart.setText( lStart != 0 ? m_oExtendDateFormat.format( new Date( lStart ) ) : "" );
                            oTimeCategoryElement.addContent( oStart );

                            Element oEnd = new Element( "end" );
                            // The end time can still be zero here, and in that case the end
                            // element holds an empty string.
                            oEnd.setText( lEnd != 0 ? m_oExtendDateFormat.format( new Date( lEnd ) ) : "" );
                            oTimeCategoryElement.addContent( oEnd );

                            Element oOperations = new Element( "operations" );
                            // Reports the done count computed for the last typology row, not a
                            // total across all rows.
                            oOperations.setText( String.valueOf( iPhaseTypologyOperations ) );
                            oTimeCategoryElement.addContent( oOperations );

                            Element oState = new Element( "completed" );
                            oState.setText( iClosed == 1 ? "true" : "false" );
                            oTimeCategoryElement.addContent( oState );

                            Element oTime = new Element(  "time" );
                            // The raw sum of durations as returned by the event query, written
                            // without unit conversion.
                            oTime.setText( String.valueOf( lTime ) );
                            oTimeCategoryElement.addContent( oTime );

                            // The row is added before its item children; they still appear in the
                            // output because the list holds this same element object.
                            oRowlist.add( oTimeCategoryElement );
                            
                            // An operations_number_id of exactly "1", taken from the last typology
                            // row, suppresses item detail rows.
                            if ( !sOperationsNumberId.equals( "1" )){
                                
                                // Binds the job code, then the phase id, then the job code again.
                                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_job_items_events_time" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );  
                                oPreparedStatement.setString( 1 , sJobId );
                                oPreparedStatement.setString( 2 , sPhaseId );
                                oPreparedStatement.setString( 3 , sJobId );
                                // Reusing oResultSet1 means the phase-level finally block closes
                                // this item result set; the typology result set was already fully
                                // read by this point.
                                oResultSet1 = oPreparedStatement.executeQuery();

                                while( oResultSet1.next() ){

                                    long lItemTime = oResultSet1.getLong( "time" );
                                    int iOperations = oResultSet1.getInt( "operations" );
                                    int iOperationsTodo = oResultSet1.getInt( "quantity" );
                                    int iMachiningsTodo = oResultSet1.getInt( "machinings" );
                                    String sLabelDesc = oResultSet1.getString( "label" );
                                    String sitemCode = oResultSet1.getString( "code" );
                                    String sitemBarCode = oResultSet1.getString( "barcode" );

                                    //Campo item code: tolgo il prefisso della commessa
                                    if ( sitemCode.startsWith( sJobId ) && ( sitemCode.length() != sJobId.length() ) && !m_oNOS2Configuration.getJobImportProtocolName().equalsIgnoreCase( "fpp2nrl" ) )
                                        sitemCode = sitemCode.substring( sitemCode.indexOf( sJobId ) + sJobId.length()+1 );

                                    // Splits at the first '#'. For example, "A1#Door panel" gives
                                    // label "A1" and description "Door panel"; with no '#',
                                    // substring(0, -1) throws, and the remaining items of this
                                    // phase are skipped.
                                    String sLabel = sLabelDesc.substring( 0 , sLabelDesc.indexOf( "#" ) );
                                    String sDescription = sLabelDesc.substring( sLabelDesc.indexOf( "#" )+1 );
                                    boolean isItemCompelted = false;

                                    // Completion is measured against the machining count when the
                                    // id is "machinings", ignoring case, and against the item
                                    // quantity otherwise.
                                    if ( sOperationsNumberId.equalsIgnoreCase( "machinings" ) )
                                        isItemCompelted = iOperations >= iMachiningsTodo ? true : false ;
                                    else
                                        isItemCompelted = iOperations >= iOperationsTodo ? true : false ;

                                    // Items with no operations done are left out of the output.
                                    if ( iOperations != 0 ){
                                       
                                        Element oItemElement = new Element( "row2" );
                                        
                                        Element oLabelElement = new Element( "label" );
                                        oLabelElement.setText( sLabel );
                                        oItemElement.addContent( oLabelElement );
                                        
                                        Element oCodeElement = new Element( "code" );
                                        oCodeElement.setText(sitemCode);
                                        oItemElement.addContent( oCodeElement );
                                        
                                        Element oBarCodeElement = new Element( "barcode" );
                                        oBarCodeElement.setText( sitemBarCode );
                                        oItemElement.addContent( oBarCodeElement );
                                        
                                        Element oDescElement = new Element( "description" );
                                        oDescElement.setText(sDescription );
                                        oItemElement.addContent( oDescElement );
                                        
                                        Element oTimeElement = new Element( "time" );
                                        oTimeElement.setText( String.valueOf( lItemTime ) );
                                        oItemElement.addContent( oTimeElement );
                                        
                                        Element oTodoElement = new Element( "todo" );
                                        // Reports the same target that the completion check above
                                        // used.
                                        oTodoElement.setText( String.valueOf( sOperationsNumberId.equalsIgnoreCase( "machinings" ) ? iMachiningsTodo : iOperationsTodo ) );
                                        oItemElement.addContent( oTodoElement );
                                        
                                        Element oOperationsElement = new Element( "operations" );
                                        oOperationsElement.setText( String.valueOf( iOperations ) );
                                        oItemElement.addContent( oOperationsElement );
                                        
                                        Element oCompletedElement = new Element( "completed" );
                                        oCompletedElement.setText( String.valueOf( isItemCompelted ) );
                                        oItemElement.addContent( oCompletedElement );
                                        
                                        oTimeCategoryElement.addContent( oItemElement );
                                       
                                    }
                                }
                            }
                        }    
                    
                    }   catch ( Exception e ){
        
                        // A phase-level failure is logged while the rows already gathered stay in
                        // the list, so the method can return partial output.
                        if( m_oLogger != null )
                            m_oLogger.LogThrown( "Error: ", e );
                        else
                            e.printStackTrace();
        
                    }   finally{
        
                        try{
        
                            // Closes whichever result set was assigned to oResultSet1 last, either
                            // the typology rows or the item rows.
                            if( oResultSet1 != null ) oResultSet1.close(); oResultSet1 = null;
        
                        }   catch( Exception e ){
        
                            if( m_oLogger != null )
                                m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                            else
                                e.printStackTrace();
        
                        }
        
                    }
                    
                } 
                
            }   catch ( Exception e ){
                
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "ERROR in getJobTimes ", e );
                else
                    e.printStackTrace();
                
                // Any failure outside the phase loop discards the partial list, and the method
                // returns null.
                oRowlist = null;
                
            }   finally{
                
                try{
                    
                    // Only the statement held at this point is closed here.
                    if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null;
                    
                }   catch( Exception e ){
                    
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    else
                        e.printStackTrace();
                    
                }
                
                try{
                    
                    if( oResultSet != null ) oResultSet.close(); oResultSet = null;
                    
                }   catch( Exception e ){
                    
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                    else
                        e.printStackTrace();
                    
                }
                
                try{
                    
                    if( oResultSet3 != null ) oResultSet3.close(); oResultSet3 = null;
                    
                }   catch( Exception e ){
                    
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oResultSet2.close ", e );
                    else
                        e.printStackTrace();
                    
                }
                
                try{
                    
                    // The connection goes back to the manager on every path once it was obtained,
                    // including after an error.
                    m_oDatabaseManager.closeConnection( oConnection );
                    
                }   catch ( Exception e ){
                    
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else 
                        e.printStackTrace();
                    
                }   
                
            }
            
        }
        
        // la connessione al database è forzata a chiudersi, proseguo con il return
        return oRowlist;

    }
    
}
