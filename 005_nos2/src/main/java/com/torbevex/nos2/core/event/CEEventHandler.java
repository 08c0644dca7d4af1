/*
 * Records an event from a message given as a Properties map, enriching it with rows looked up by
 * SQL whose text is taken by key from m_oSqlProperties. The user is resolved before a connection
 * is opened, then the phase, machine and each level of a pipe-separated barcode are looked up.
 * Along the way, customer orders tied to a job or an item are collected. For a non-conformity
 * event a row is inserted, and the ID it returns is linked to every collected customer order. One
 * connection from the DatabaseManager is used for the whole message and is closed in the finally
 * block, and its close result feeds the returned flag.
 */
package com.torbevex.nos2.core.event;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class CEEventHandler
    extends MessageHandlerBase
{
    public CEEventHandler( DatabaseManager oDatabaseManager, 
                          MailManager oMailManager, 
                          Logger oLogger )
    {
        // Passes the handler name, database manager and logger to the base class; the mail manager
        // argument is not passed on or kept here.
        super( "CEHandler", oDatabaseManager, oLogger );
    }

    /**
     * Returns true only when the whole body of the try ran without an exception and the connection
     * then closed successfully; a null connection makes it return false without touching the
     * database.
     */
    public boolean handleCEEventMsg( Properties oMessage )
    {
        boolean isHandled = false;
        
        String sSqlQuery = null;
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        
        // USER and USER_TYPE default to "", while the keys read with get() below stay null when
        // absent.
        String sUser = oMessage.getProperty( "USER", "" );
        String sUserType = oMessage.getProperty( "USER_TYPE", "" );
        
        String sIbutton = (String) oMessage.get( "IBUTTON" );
        String sPhaseId = (String) oMessage.get( "PHASE_ID" );
        String sMachineId = (String) oMessage.get( "MACHINE_ID" );
        String sType = (String) oMessage.get( "TYPE" );
        
        // TIME is epoch milliseconds, and the same value gives the event date, time and first
        // insert parameter; a missing or non-numeric TIME throws NumberFormatException here,
        // outside the try, so it reaches the caller instead of being logged.
        long lTime = new Long( (String) oMessage.get( "TIME" ) ).longValue();

        Date oEventDate = new Date( lTime );
        String sUserName = null;
        String sUserId = null;
        
        Time oEventTime = new Time( lTime );
        
        String[] sUserArray = null;
        
        // An iButton takes precedence: only when IBUTTON is absent or empty is the user found from
        // USER with USER_TYPE as its kind.
        if ( sIbutton != null && !sIbutton.equalsIgnoreCase( "" ) )
        {
            sUserArray = getUser( sIbutton, "IBUTTON" );
        }
        else
        {
            sUserArray = getUser( sUser, sUserType );
        }
        
        
        // getUser's array is read as [0] id and [1] name; with fewer than two entries both stay
        // null and are bound as null at parameters 11 and 12 of the insert.
        if ( sUserArray != null && sUserArray.length > 1 )
        {
            sUserId = sUserArray[0];
            sUserName = sUserArray[1];
        }
        
        if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
        {
            try
            {
                // The CECOP user is resolved the same way, but only its name is kept, and it is
                // written as "" when unresolved.
                String sCECOP = oMessage.getProperty( "CECOP", "" );
                String sCECOPType = oMessage.getProperty( "CECOP_TYPE", "" );
                String sCECOPName = null;
                
                if ( m_oLogger != null ) m_oLogger.LogDebug( "Handling " + sType + " event..." );
                
                String sMachineDescription = null;
                String sPhaseDescription = null;
                String sBarcodeDescription = null;
                String sJobObject = null;
                String sJobDescription = null;
                
                String[] sCECOPUserArray = null;
                
                sCECOPUserArray = getUser( sCECOP, sCECOPType );
                
                if ( sCECOPUserArray != null && sCECOPUserArray.length > 1 )
                {
                    sCECOPName = sCECOPUserArray[1];
                }
                
                // A default phase is looked up only when PHASE_ID is missing but MACHINE_ID is
                // given; the last row returned wins, and no row leaves the phase as "". If both
                // are missing the phase stays null and is bound as null below.
                if ( sPhaseId == null && sMachineId != null )
                {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_default_phase" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sMachineId );
                    oResultSet = oPreparedStatement.executeQuery();
                    while( oResultSet.next() )
                    {
                        sPhaseId = oResultSet.getString( "phase_id" );
                    }
                    if( sPhaseId == null )
                    {
                        sPhaseId = "";
                    }
                }
                
                // The last matching row supplies the description; an unknown phase is logged and
                // stored with an empty description rather than stopping the event.
                sSqlQuery = m_oSqlProperties.getProperty( "select_phase" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sPhaseId );
                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
                {
                    sPhaseDescription = oResultSet.getString( "description" );
                }
                if ( sPhaseDescription == null )
                {
                    if ( m_oLogger != null ) m_oLogger.LogWarning( "UNKNOWN PHASE: " + sPhaseId );
                    sPhaseDescription = "";
                }
    
                // The machine description has its last two characters dropped, e.g. "ABCDE"
                // becomes "ABC".
                if ( sMachineId != null && !sMachineId.equals("" ))
                {
                    sMachineDescription = getMachine( sMachineId );
                    sMachineDescription = sMachineDescription.substring( 0, (sMachineDescription.length ()-2) );
                    if ( sMachineDescription== null )
                    {
                        sMachineDescription = "";
                    }  
                }
                
                String sJobId="";
                String sItemId="";
                String sBarcode = new String();
                // BARCODE holds one or more levels separated by "|", which must be escaped because
                // split takes a regex; "A|B|C" gives three entries, and an absent BARCODE throws
                // inside the try, so the message is reported as not handled.
                String sBarcodes = (String) oMessage.get( "BARCODE" );
                String[] sBarcodeArray = sBarcodes.split( "\\|" );
                int iNumBarcodes = sBarcodeArray.length;
                int iBarcodeLevelNum = 0;
                ArrayList oCustomerOrders = new ArrayList();
                
                //For Multilevel Barcode...
                for ( int j = iNumBarcodes-1; j >=0; j-- )
                {
                    // Levels are walked from the last entry to the first, so for "A|B|C" barcode C
                    // is looked up first; description and job id are reset for each level.
                    sBarcode = sBarcodeArray[j];
                    sBarcodeDescription = null;
                    sJobId = "";
                                            
                    sSqlQuery = m_oSqlProperties.getProperty( "select_barcode" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sBarcode );
                    oResultSet = oPreparedStatement.executeQuery();
                    while( oResultSet.next() )
                    {
                        sBarcodeDescription = oResultSet.getString( "description" );
                    }
                    // A barcode with no description row is logged and marked unknown, and no
                    // customer orders are collected for it.
                    if ( sBarcodeDescription == null )
                    {
                        if (m_oLogger != null ) m_oLogger.LogWarning( "UNKNOWN BARCODE: " + sBarcode );
                        sBarcodeDescription = "unknown";
                        sJobId = "unknown";
                    }
                    else
                    {
                        // The job or BOM lookups below run only if select_level returns a row for
                        // this barcode's description.
                        sSqlQuery = m_oSqlProperties.getProperty( "select_level" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sBarcodeDescription );
                        oResultSet = oPreparedStatement.executeQuery();
                        while( oResultSet.next() )
                        { 
                            // A "job" barcode (any letter case) is resolved to a job id, "unknown"
                            // if no row matches, and every customer order of that job is appended.
                            if ( sBarcodeDescription.equalsIgnoreCase( "job" ) )
                            {
                                sSqlQuery = m_oSqlProperties.getProperty( "select_job" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                oPreparedStatement.setString( 1, sBarcode );
                                oResultSet = oPreparedStatement.executeQuery();
                                while( oResultSet.next() )
                                {
                                    sJobId = oResultSet.getString( "id" );
                                }	
                                if ( sJobId.equals( "" ) )
                                {
                                    sJobId = "unknown";
                                }
                                
                                sSqlQuery = m_oSqlProperties.getProperty( "select_customer_orders" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                oPreparedStatement.setString( 1, sJobId );
                                oResultSet = oPreparedStatement.executeQuery();
                                while( oResultSet.next() )
                                {
                                    oCustomerOrders.add( oResultSet.getString( 1 ) );
                                }
                            }
                            else if ( !sBarcodeDescription.equalsIgnoreCase( "unknown" ) )
                            {
                                sSqlQuery = m_oSqlProperties.getProperty( "select_bom" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                oPreparedStatement.setString( 1, sBarcode );
                                oResultSet = oPreparedStatement.executeQuery();
                                while( oResultSet.next() )
                                {
                                    sItemId = oResultSet.getString( "item_id" );    
                                }
                                
                                sSqlQuery = m_oSqlProperties.getProperty( "select_item_customer_order" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                oPreparedStatement.setString( 1, sItemId );
                                oResultSet = oPreparedStatement.executeQuery();
                                while( oResultSet.next() )
                                {
                                    // Orders are appended without checking for duplicates, so an
                                    // order found at two levels appears twice and is linked twice.
                                    oCustomerOrders.add( oResultSet.getString( 1 ) );
                                }
                            }
                        }
                    }
                }
                
                //Adding to my event.
                ResultSet oEvent = null;
                
                // Only this event type writes an event row; a null TYPE throws here and the
                // message counts as not handled.
                if ( sType.equalsIgnoreCase( "NOT_CONFORMITY_EVENT" ) )
                {
                    // Parameters 1 to 12 are time in ms, date, time, CECOP name, phase id and
                    // description, NC id and description, T_ID and its description, and user id
                    // and name. The insert is run with executeQuery so that its result set can
                    // supply the new row's ID, read below.
                    sSqlQuery = m_oSqlProperties.getProperty( "insert_non_conformity_event" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    
                    oPreparedStatement.setLong( 1, lTime );
                    oPreparedStatement.setDate( 2, oEventDate );
                    oPreparedStatement.setTime( 3, oEventTime );
                    oPreparedStatement.setString( 4, (sCECOPName != null ? sCECOPName : "" ) );
                    oPreparedStatement.setString( 5, sPhaseId );
                    oPreparedStatement.setString( 6, sPhaseDescription );
                    
                    String sNCId = oMessage.getProperty( "NC_ID" );
                    // The NC description stays "" when get_nc finds no row; a second statement is
                    // used so the insert statement keeps its bound parameters while these lookups
                    // run.
                    String sNCDescription = "";
                    sSqlQuery = m_oSqlProperties.getProperty( "get_nc" );
                    PreparedStatement oPreparedStatement2 = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement2.setString( 1, sNCId );
                    oResultSet = oPreparedStatement2.executeQuery();
                    while( oResultSet.next() )
                    {
                        sNCDescription = oResultSet.getString( "description" );
                    }
                    oPreparedStatement.setString( 7, sNCId );
                    oPreparedStatement.setString( 8, sNCDescription );
                    
                    String sTId = oMessage.getProperty( "T_ID" );
                    // The T_ID description comes from the get_ac query and, like the NC one,
                    // defaults to "".
                    String sTDescription = "";
                    sSqlQuery = m_oSqlProperties.getProperty( "get_ac" );
                    oPreparedStatement2 = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement2.setString( 1, sTId );
                    oResultSet = oPreparedStatement2.executeQuery();
                    while( oResultSet.next() )
                    {
                        sTDescription = oResultSet.getString( "description" );
                    }
                    oPreparedStatement.setString( 9, sTId );
                    oPreparedStatement.setString( 10, sTDescription );
                    
                    oPreparedStatement.setString( 11, sUserId );
                    oPreparedStatement.setString( 12, sUserName );
                    
                    oEvent = oPreparedStatement.executeQuery();
                    
                    if ( m_oLogger != null ) m_oLogger.LogInfo( "Non conformity event saved successfully" );
                }
                
                // Zero stands for "no event row"; if several rows come back, the last ID is kept.
                long lNCEventId = 0;
                
                // oEvent stays null for event types other than non conformity
                while( oEvent != null && oEvent.next() )
                {
                    lNCEventId = oEvent.getLong( "ID" );
                }
                
                // Links are written only when an event ID was obtained and at least one customer
                // order was collected; with three orders, three link rows are inserted.
                if ( lNCEventId != 0 && oCustomerOrders.size () != 0 )
                {
                    Iterator oIter = oCustomerOrders.iterator();
                    
                    while ( oIter.hasNext() )
                    {
                        String sCustomerOrderId = (String) oIter.next();
                        
                        if( sType.equalsIgnoreCase( "NOT_CONFORMITY_EVENT" ) )
                        {
                            sSqlQuery = m_oSqlProperties.getProperty( "insert_nc_event_x_customer_order" );
                        }
                        else
                        {
                            sSqlQuery = m_oSqlProperties.getProperty( "insert_check_event_x_customer_order" );
                        }
                        
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                
                        // Each link row binds the customer order id first and the event id second.
                        oPreparedStatement.setString( 1, sCustomerOrderId );
                        oPreparedStatement.setLong( 2, lNCEventId );
                        
                        oPreparedStatement.execute();
                    }
                }
                // Reached only after every lookup, the insert and all links succeeded.
                isHandled = true;
            }
            catch ( Exception oEx )
            {
                // Any exception in the try is logged, or printed when there is no logger, and
                // leaves isHandled false; nothing is rethrown.
                if ( m_oLogger != null )
                {
                    m_oLogger.LogThrown( "Error in saving message ", oEx );
                }
                else
                {
                    oEx.printStackTrace();
                }                
            }
            finally
            {
                // Only the statement and result set last assigned to these variables are closed
                // here, each in its own try so that one failure does not skip the rest.
                try
                {
                    if ( oPreparedStatement != null )
                    {
                        oPreparedStatement.close();
                    }
                    oPreparedStatement = null;
                }
                catch ( Exception oEx )
                {
                    if ( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oEx );
                    }
                    else
                    {
                        oEx.printStackTrace();
                    }
                }
                
                try
                {
                    if ( oResultSet != null )
                    {
                        oResultSet.close();
                    }
                    oResultSet = null;
                }
                catch ( Exception oEx )
                {
                    if ( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during oResultSet.close ", oEx );
                    }
                    else
                    {
                        oEx.printStackTrace();
                    }
                }
                
                try 
                {
                    // closeConnection is written before && so that it is still called when
                    // isHandled is already false; e.g. a successful save whose close returns false
                    // yields false.
                    isHandled = m_oDatabaseManager.closeConnection( oConnection ) && isHandled;
                }
                catch ( Exception oEx )
                {
                    if ( m_oLogger != null )
                    {
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oEx );
                    }
                    else
                    {
                        oEx.printStackTrace();
                    }
                }
            }
        }
        
        return isHandled;
    }
}
