/*
 * Turns one production event message, given as a Properties map, into stored activity, device,
 * check and notice rows. It resolves the user, phase, workstation, barcodes, job, BOM row and
 * customer order through named SQL statements from m_oSqlProperties. handleProductionEventMsg
 * saves the main event, reloads it as an XML Element and passes it to insertNEvents,
 * insertSmartEvents or setJobAdvancement. These write weighted child events whose advancement may
 * close parent BOM nodes, jobs and customer orders, start report jobs and send mail. Each helper
 * takes and releases its own connection from the DatabaseManager while its caller still holds one,
 * and most failures are logged rather than thrown.
 */
package com.torbevex.nos2.core.event;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.scheduler.CoReports;
import com.torbevex.nos2.scheduler.JobReports;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * Handles production event messages: reads the incoming message, resolves
 * phase, machine, job and barcode data, and saves the resulting events.
 */
public class ProductionEventHandler extends MessageHandlerBase
{
    /**
     * Shared with the CoReports and JobReports objects started when orders and jobs are closed,
     * and used by sendMail, which sets the SMTP user and password on it before every send.
     */
    private MailManager m_oMailManager = null;
    /**
     * Mail configuration singleton: supplies the bundle language, the sender, the error and bcc
     * recipients, the SMTP credentials and the isSendErrors switch that gates every
     * unknown-barcode notice in handleProductionEventMsg.
     */
    private NOS2MailConfiguration m_oNOS2MailConfiguration = null;
    /**
     * General configuration singleton, read for the job import protocol name, which changes how
     * barcodes are parsed and whether jobs are created automatically, and for isCloseJobByDriver,
     * which lets setJobAdvancement close whole jobs by counting final events.
     */
    private NOS2Configuration m_oNOS2Configuration = null;
    /**
     * Holds the MessageFormat patterns for notice texts and subjects. It stays null if loading
     * fails in the constructor; each later get then throws inside its try block and is only
     * logged, so that notice is neither stored nor mailed.
     */
    private Nos2Bundle m_oResourceBundle = null;
    /**
     * Language code for the bundle; the constructor replaces a missing value with "it", so after
     * construction it is never null.
     */
    private String m_sLang = null;

    /**
     * Raw message text exactly as received; stored unchanged in the device event row written for
     * suspension and shutdown messages that carry no barcode.
     */
    private String m_sMessage = null;

    /**
     * Milliseconds in one minute, 1000 × 60 = 60,000. The suspension alert fires when the
     * undivided event total exceeds 20 × 60,000 = 1,200,000 ms.
     */
    private long MILLIS4MINUTE = 1000L * 60L;


    /**
     * Builds the handler for one message: the base class receives the handler name, database
     * manager and logger, the two configuration singletons are fetched, and the resource bundle is
     * loaded. a_sMessage is only kept for the device event row.
     */
    public ProductionEventHandler( DatabaseManager a_oDatabaseManager, MailManager a_oMailManager,
                                   Logger a_oLogger, String a_sMessage )
    {
        super( "ProductionHandler", a_oDatabaseManager, a_oLogger );

        this.m_oMailManager = a_oMailManager;

        // Both configurations are singletons, so every handler reads the same settings; nothing
        // here copies them.
        this.m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance();
        this.m_oNOS2Configuration = NOS2Configuration.getInstance();

        this.m_sLang = m_oNOS2MailConfiguration.getLang();

        // The raw text is not parsed here; the caller passes the already parsed Properties to
        // handleProductionEventMsg separately.
        this.m_sMessage = a_sMessage;

        try
        {
            // A null language is replaced by "it" before loading, so both branches load the same
            // bundle name and only the language can differ.
            if( this.m_sLang != null )
                this.m_oResourceBundle = new Nos2Bundle( this.m_sLang, "neuralRB" );
            else
            {
                this.m_sLang = "it";
                this.m_oResourceBundle = new Nos2Bundle( this.m_sLang, "neuralRB" );
            }
        }
        catch( Exception e )
        {
            // A bundle that fails to load leaves the handler usable for saving events; only the
            // formatted notices and mails depend on it.
            if( m_oLogger != null )
                m_oLogger.LogThrown( "ERROR in get resourceBoundle ", e );
            else
                e.printStackTrace();
        }
    }


    /**
     * Processes one message in three cases chosen by its phase: an indirect phase writes an
     * indirect activity row, a direct phase resolves barcodes and writes a production or check
     * event, and no phase writes a plain event from the last barcode. The returned flag is
     * assigned last, in finally, from closeConnection, so it reflects the connection release. When
     * no connection is available the message is dropped and false is returned without reading it.
     */
    public boolean handleProductionEventMsg( Properties a_oMessage )
    {
        boolean isHandled = false;
        String sSqlQuery = null;
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        // Every step of this method runs on this one connection; the helpers it calls later open
        // their own while this one stays open.
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try
            {
                // USER and USER_TYPE default to empty strings, while IBUTTON, MACHINE_ID, TYPE and
                // PHASE_ID are read raw and may be null. TYPE is dereferenced in the direct-phase
                // and no-phase branches, so a message without it fails there and is only logged.
                String sUser = a_oMessage.getProperty( "USER", "" );
                String sUserType = a_oMessage.getProperty( "USER_TYPE", "" );
                String sIbutton = ( String ) a_oMessage.get( "IBUTTON" );
                String sMachineId = ( String ) a_oMessage.get( "MACHINE_ID" );
                String sType = ( String ) a_oMessage.get( "TYPE" );
                String sPhaseId = ( String ) a_oMessage.get( "PHASE_ID" );
                String sInsertType = null;
                String sBarcodeDescription = null;
                long lTime = 0L;
                String sSmart = null;
                String sUserName = null;
                String sUserId = null;
                java.sql.Date oEventDate = null;
                java.sql.Time oEventTime = null;
                String[] sUserArray = null;
                String sGenerator = null;

                // TIME is mandatory epoch milliseconds: a missing or non-numeric value throws here
                // and the outer catch logs it, so nothing is saved. The SQL date and time below
                // are both built from this one value, and lTime itself is stored as the event
                // timestamp.
                lTime = new Long( ( String ) a_oMessage.get( "TIME" ) ).longValue();
                sInsertType = a_oMessage.getProperty( "INSERT_TYPE", "" );
                oEventDate = new java.sql.Date( lTime );
                // SMART defaults to "0". A manual scan of a lower-level barcode or a resolved lot
                // barcode switches it to "1" later, which routes the saved event to
                // insertSmartEvents.
                sSmart = a_oMessage.getProperty( "SMART", "0" );
                oEventTime = new java.sql.Time( lTime );

                // GENERATOR is optional. When non-empty it must parse as a long, because every
                // insert binds it with Long.parseLong; when empty those inserts bind SQL NULL
                // instead.
                sGenerator = a_oMessage.getProperty( "GENERATOR", "" );

                if( m_oLogger != null )
                    m_oLogger.LogDebug( "Handling " + sType + " event..." );


                String sMachineDescription = null;
                // Defaults used when no phase row is found: operating mode "1-1", level number 0,
                // smart 0 and not direct.
                String sPhaseDescription = null, sOperatingMode = "1-1", sJobDescription = null;
                String sLevel = "";
                String sBomLevel = "", sCustomerOrderId = null, sJobId = null;
                // iMultiBar stays 1 unless a BOM row supplies a multibar count; iN becomes the
                // number of child events insertNEvents should write.
                int iPhaseLevelNum = 0, iMultiBar = 1, iBarcodeLevelNum = 0, iAutomatic = 0;
                int iJobState = 0, iCloseParent = 0, iN = 1;
                long lBomId = 0L;
                int iSmart = 0;
                boolean isDirectPhase = false;

                // An iButton id, when present and non-empty, takes precedence over the USER and
                // USER_TYPE pair as the key for the user lookup.
                if( sIbutton != null && !sIbutton.equalsIgnoreCase( "" ) )
                    sUserArray = this.getUser( sIbutton, "IBUTTON" );
                else
                    sUserArray = this.getUser( sUser, sUserType );

                // The lookup result is used only when it holds at least two entries, id first and
                // name second; otherwise user id and name stay null and are stored as NULL.
                if( sUserArray != null && sUserArray.length > 1 )
                {
                    sUserId = ( String ) sUserArray[ 0 ];
                    sUserName = ( String ) sUserArray[ 1 ];
                }

                // se manca la fase recupero le info della fase di default
                if( sPhaseId == null && sMachineId != null )
                {
                    // The default phase comes from the workstation. When none is configured the
                    // empty string marks the message as having no phase, which selects the
                    // plain-event branch at the end of the method.
                    sSqlQuery = m_oSqlProperties.getProperty( "select_default_phase" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sMachineId );

                    oResultSet = oPreparedStatement.executeQuery();
                    if( oResultSet.next() )
                        sPhaseId = oResultSet.getString( "phase_id" );
                    else
                        sPhaseId = "";
                }

                // sPhaseId is still null here only when both PHASE_ID and MACHINE_ID are missing;
                // then equals throws, the outer catch logs it and nothing is saved.
                if( !sPhaseId.equals( "" ) )
                {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_phase" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseId );

                    oResultSet = oPreparedStatement.executeQuery();
                    // Only the first matching phase row is used. Its direct flag decides the
                    // branch taken later: non-zero means production with barcodes, zero means
                    // indirect activity.
                    if( oResultSet.next() )
                    {
                        sPhaseDescription = oResultSet.getString( "description" );
                        sOperatingMode = oResultSet.getString( "operating_mode" );
                        sLevel = oResultSet.getString( "sub_assembly_level_id" );
                        iSmart = oResultSet.getInt( "smart" );

                        isDirectPhase = oResultSet.getInt( "direct" ) != 0;

                        // Only direct phases load the numeric level of their sub-assembly level;
                        // indirect phases keep level number 0, which their path never compares.
                        if( isDirectPhase )
                        {
                            sSqlQuery = m_oSqlProperties.getProperty( "select_level" );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sLevel );

                            oResultSet = oPreparedStatement.executeQuery();

                            // If select_level returns several rows, the last row's level wins.
                            while( oResultSet.next() )
                                iPhaseLevelNum = oResultSet.getInt( "level" );
                        }
                    }
                    else
                    {
                        // An unknown phase id gets an empty description and keeps the defaults, so
                        // the event is saved as indirect activity under that id.
                        if( m_oLogger != null )
                            m_oLogger.LogWarning( "UNKNOWN PHASE: " + sPhaseId );

                        sPhaseDescription = "";
                    }
                }

                if( sMachineId != null && !sMachineId.equals( "" ) )
                {
                    // getMachine's result is split by position: all but the last two characters
                    // form the description and the last character must be a digit giving the
                    // automatic flag. For example "PRESS-1" gives description "PRESS" and
                    // automatic 1. A result shorter than two characters or ending in a non-digit
                    // throws, and the outer catch logs it.
                    String sMachine = this.getMachine( sMachineId );
                    sMachineDescription = sMachine.substring( 0, ( sMachine.length() - 2 ) );
                    iAutomatic = Integer.valueOf( sMachine.substring( sMachine.length() - 1 ) ).intValue();

                    // This log call has no null check, so a message with a workstation requires a
                    // logger.
                    m_oLogger.LogInfo( "workstation == " + sMachineDescription + "... automatic = " + iAutomatic );

                    if( sMachineDescription == null )
                        sMachineDescription = "";
                }

                // With a phase, indirect phases write an activity row and direct phases go through
                // barcode resolution; without a phase the final else saves a plain event.
                if( !sPhaseId.equals( "" ) )
                {
                    if( !isDirectPhase )
                    {
                        // Indirect activity without a workstation: WORKING is the activity length
                        // and is bound as both duration columns. Any failure here, a missing
                        // WORKING included, is caught and logged locally.
                        if( sMachineId == null || sMachineId.equals( "" ) )
                        {
                            try
                            {
                                long lDuration = new Long( ( String ) a_oMessage.get( "WORKING" ) )
                                        .longValue();
                                // The indirect insert takes timestamp, date, time, the two
                                // durations, user, phase and origin flag, plus the generator id as
                                // parameter 11.
                                sSqlQuery = m_oSqlProperties.getProperty( "insert_user_activity_event_ind" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                oPreparedStatement.setLong( 1, lTime );
                                oPreparedStatement.setDate( 2, oEventDate );
                                oPreparedStatement.setTime( 3, oEventTime );
                                oPreparedStatement.setLong( 4, lDuration );
                                oPreparedStatement.setLong( 5, lDuration );
                                oPreparedStatement.setString( 6, sUserId );
                                oPreparedStatement.setString( 7, sUserName );
                                oPreparedStatement.setString( 8, sPhaseId );
                                oPreparedStatement.setString( 9, sPhaseDescription );
                                // Parameter 10 records the insert origin: 0 when INSERT_TYPE is
                                // "manual" in any case, 1 for anything else, including a missing
                                // value.
                                if( sInsertType.equalsIgnoreCase( "manual" ) )
                                    oPreparedStatement.setInt( 10, 0 );
                                else
                                    oPreparedStatement.setInt( 10, 1 );
                                // Same generator rule as every insert in this class: a non-empty
                                // value must be a long, otherwise NULL of type BIGINT is bound.
                                if( !sGenerator.equals( "" ) )
                                    oPreparedStatement.setLong( 11, Long.parseLong( sGenerator ) );
                                else
                                    oPreparedStatement.setNull( 11, Types.BIGINT );

                                oPreparedStatement.execute();

                                if( m_oLogger != null )
                                    m_oLogger.LogInfo( "Indirect event saved successfully" );
                            }
                            catch( Exception e )
                            {
                                if( m_oLogger != null )
                                    m_oLogger.LogThrown( "Error in saving indirect event ", e );
                                else
                                    e.printStackTrace();
                            }
                        }
                        else
                        {
                            // Indirect activity on a workstation: the same columns plus
                            // workstation id and description. Here a missing or bad WORKING throws
                            // to the outer catch, so nothing at all is saved for the message.
                            long lDuration = Long.parseLong( ( String ) a_oMessage.get( "WORKING" ) );
                            sSqlQuery = m_oSqlProperties.getProperty( "insert_user_activity_event_ind2" );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                            oPreparedStatement.setLong( 1, lTime );
                            oPreparedStatement.setDate( 2, oEventDate );
                            oPreparedStatement.setTime( 3, oEventTime );
                            oPreparedStatement.setLong( 4, lDuration );
                            oPreparedStatement.setLong( 5, lDuration );
                            oPreparedStatement.setString( 6, sUserId );
                            oPreparedStatement.setString( 7, sUserName );
                            oPreparedStatement.setString( 8, sPhaseId );
                            oPreparedStatement.setString( 9, sPhaseDescription );
                            if( sInsertType.equalsIgnoreCase( "manual" ) )
                                oPreparedStatement.setInt( 10, 0 );
                            else
                                oPreparedStatement.setInt( 10, 1 );
                            oPreparedStatement.setString( 11, sMachineId );
                            oPreparedStatement.setString( 12, sMachineDescription );

                            if( !sGenerator.equals( "" ) )
                                oPreparedStatement.setLong( 13, Long.parseLong( sGenerator ) );
                            else
                                oPreparedStatement.setNull( 13, Types.BIGINT );

                            oPreparedStatement.execute();

                            if( m_oLogger != null )
                                m_oLogger.LogInfo( "Indirect event saved successfully on workstation "
                                        + sMachineDescription );

                            // controllare se esiste un job event da cancrellare
                            if( iAutomatic == 1 )
                            {
                                // On automatic workstations, events found by
                                // select_event_for_indirect_activity for this machine and user are
                                // deleted one by one. The query receives the end time lTime and
                                // the start lTime minus WORKING: TIME 10,000,000 with WORKING
                                // 600,000 gives bounds 10,000,000 and 9,400,000.
                                sSqlQuery = m_oSqlProperties.getProperty( "select_event_for_indirect_activity" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                oPreparedStatement.setString( 1, sMachineId );
                                oPreparedStatement.setString( 2, sUserId );
                                oPreparedStatement.setLong( 3, lTime );
                                oPreparedStatement.setLong( 4, lTime - lDuration );

                                oResultSet = oPreparedStatement.executeQuery();

                                while( oResultSet.next() )
                                {
                                    long lEventId = oResultSet.getLong( "id" );

                                    sSqlQuery = m_oSqlProperties.getProperty( "delete_job_event" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setLong( 1, lEventId );

                                    oPreparedStatement.execute();

                                    if( m_oLogger != null )
                                        m_oLogger.LogInfo( "event " + lEventId + " deleted on workstation "
                                                + sMachineDescription );
                                }
                            }
                        }
                    }
                    else
                    {
                        // Direct phase: barcode resolution. The job driver name changes the rules:
                        // "none" lets JOB_NAME stand in for a missing BARCODE, and "fpp2nrl" cuts
                        // UID barcodes at their first dot and disables automatic creation of jobs
                        // for unknown barcodes.
                        String sJobDriver = m_oNOS2Configuration.getJobImportProtocolName();
                        sJobId = "";

                        long lItemKey = 0L;
                        String sJobType = "";
                        // After the loop sBarcode holds the first entry of BARCODE, as rewritten
                        // in that pass, because entries are visited from last to first; that value
                        // is what gets stored and what the empty-barcode tests further down look
                        // at.
                        String sBarcode = ( new String() );
                        String sBarcodes = ( String ) a_oMessage.get( "BARCODE" );
                        String sJobName = ( String ) a_oMessage.get( "JOB_NAME" );
                        // Totals default to 0 and are only used when a job is created from
                        // JOB_NAME; a non-integer value throws to the outer catch before any
                        // barcode is handled.
                        String sTotalPieces = a_oMessage.getProperty( "TOTAL_PIECES", "0" );
                        String sTotalWorkings = a_oMessage.getProperty( "TOTAL_WORKINGS", "0" );
                        int iTotalPieces = Integer.parseInt( sTotalPieces );
                        int iTotalWorkings = Integer.parseInt( sTotalWorkings );

                        if( sBarcodes == null )
                            sBarcodes = "";

                        // With driver "none" and no BARCODE, JOB_NAME is used as the barcode so
                        // the job can be matched by name.
                        if( sJobDriver.equalsIgnoreCase( "none" ) && ( sBarcodes == null || sBarcodes.equals( "" ) ) && sJobName != null )
                            sBarcodes = sJobName;

                        // Entries are separated by "|", so "A|B|C" gives three. An empty BARCODE
                        // still yields one empty entry, so the loop runs once and takes the
                        // no-barcode branch.
                        String[] sBarcodeArray = sBarcodes.split( "\\|" );

                        int iNumBarcodes = sBarcodeArray.length;

                        boolean isJobUnknown = false;
                        iBarcodeLevelNum = 0;
                        iMultiBar = 1;
                        // Customer orders collected while resolving job or lot barcodes and BOM
                        // rows. They link check events, drive order state updates when no single
                        // order id is known, and feed insertSmartEvents at job level.
                        ArrayList oCustomerOrders = new ArrayList();

                        // Entries are visited from last to first. Fields a later pass sets replace
                        // those an earlier pass set, so for "LOT|PIECE" the values from LOT,
                        // handled last, are the ones saved, while customer orders accumulate
                        // across all passes.
                        for( int j = iNumBarcodes - 1; j >= 0; j-- )
                        {
                            sBarcode = sBarcodeArray[ j ];
                            isJobUnknown = false;

                            // Empty entries and the entry "1" are not looked up; they take the
                            // no-barcode branch further down, which relies on JOB_NAME.
                            if( sBarcode != null && !sBarcode.equals( "" ) && !sBarcode.equals( "1" ) )
                            {
                                // se proviene da FPP
                                if( sJobDriver.equalsIgnoreCase( "fpp2nrl" ) )
                                {
                                    // se il barcode è un UID
                                    if( sBarcode.indexOf( "." ) != -1 )
                                        sBarcode = sBarcode.substring( 0, sBarcode.indexOf( "." ) );
                                }

                                // With driver "fpp2nrl" a UID such as "123456.7" has already been
                                // cut to "123456" here; any other driver looks the barcode up as
                                // received.
                                sSqlQuery = m_oSqlProperties.getProperty( "select_barcode" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                oPreparedStatement.setString( 1, sBarcode );

                                oResultSet = oPreparedStatement.executeQuery();

                                // sBarcodeDescription is not reset between passes, so a barcode
                                // with no row here keeps the previous pass's description. Of the
                                // rows returned the last wins, and a "job" row is rejected unless
                                // the barcode equals JOB_NAME ignoring case, so with no JOB_NAME
                                // every "job" row is rejected.
                                while( oResultSet.next() )
                                {
                                    sBarcodeDescription = oResultSet.getString( "description" );

                                    if( sBarcodeDescription.equalsIgnoreCase( "job" )
                                            && !sBarcode.equalsIgnoreCase( sJobName ) )
                                        sBarcodeDescription = null;
                                }

                                // Reached for a barcode with no description, including a job
                                // barcode that does not match JOB_NAME.
                                if( sBarcodeDescription == null )
                                {
                                    if( m_oLogger != null )
                                        m_oLogger.LogWarning( "UNKNOWN BARCODE: " + sBarcode );

                                    // se la macchina fornisce un jobname != null and != "" e il driver
                                    // non è fpp2nrl aggiungo automaticamente il job e l'articolo
                                    if( sJobName != null && !sJobName.equals( "" )
                                            && !sJobDriver.equalsIgnoreCase( "fpp2nrl" ) )
                                    {
                                        // The barcode row, customer order, order-to-barcode link
                                        // and job are all keyed by the job name and dated with the
                                        // event date; the totals from the message become the job's
                                        // piece and working counts.
                                        sSqlQuery = m_oSqlProperties.getProperty( "insert_barcode" );
                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                        oPreparedStatement.setString( 1, sJobName );
                                        oPreparedStatement.setString( 2, "job" );
                                        oPreparedStatement.setString( 3, sJobName );

                                        oPreparedStatement.execute();
                                        // Each statement in this creation chain is closed before
                                        // the variable is reused for the next one.
                                        oPreparedStatement.close();

                                        // The customer order takes the job name as id and barcode,
                                        // with the event date bound twice.
                                        sSqlQuery = m_oSqlProperties.getProperty( "insert_customer_order" );
                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                        oPreparedStatement.setString( 1, sJobName );
                                        oPreparedStatement.setDate( 2, oEventDate );
                                        oPreparedStatement.setDate( 3, oEventDate );
                                        oPreparedStatement.setInt( 4, 1 );
                                        oPreparedStatement.setInt( 5, 0 );
                                        oPreparedStatement.setInt( 6, 0 );
                                        oPreparedStatement.setString( 7, sJobName );

                                        oPreparedStatement.execute();
                                        oPreparedStatement.close();

                                        // The link row binds the job name into all four
                                        // parameters, tying the new order to the barcode of the
                                        // same name.
                                        sSqlQuery = m_oSqlProperties.getProperty( "insert_customer_order_x_barcode" );
                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                        oPreparedStatement.setString( 1, sJobName );
                                        oPreparedStatement.setString( 2, sJobName );
                                        oPreparedStatement.setString( 3, sJobName );
                                        oPreparedStatement.setString( 4, sJobName );

                                        oPreparedStatement.execute();
                                        oPreparedStatement.close();

                                        // The job takes the job name for id, description and
                                        // barcode, type "job", and the piece and working totals
                                        // read from the message.
                                        sSqlQuery = m_oSqlProperties.getProperty( "insert_job" );
                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                        oPreparedStatement.setString( 1, sJobName );
                                        oPreparedStatement.setString( 2, sJobName );
                                        oPreparedStatement.setString( 3, sJobName );
                                        oPreparedStatement.setDate( 4, oEventDate );
                                        oPreparedStatement.setDate( 5, oEventDate );
                                        oPreparedStatement.setInt( 6, 1 );
                                        oPreparedStatement.setString( 7, "job" );
                                        oPreparedStatement.setInt( 8, iTotalPieces );
                                        oPreparedStatement.setInt( 9, iTotalWorkings );
                                        oPreparedStatement.setString( 10, sJobName );

                                        oPreparedStatement.execute();
                                        oPreparedStatement.close();

                                        // cerco l'articolo del job corrispondente al barcode
                                        sSqlQuery = m_oSqlProperties.getProperty( "select_item_from_code" );
                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                        // The item code searched is the job name, an underscore
                                        // and the barcode with spaces turned into underscores: job
                                        // "J42" with barcode "AB 12" gives "J42_AB_12".
                                        String sSearchCode = sJobName + "_" + sBarcode.replaceAll( " ", "_" );
                                        oPreparedStatement.setString( 1, sSearchCode );
                                        oPreparedStatement.setString( 2, sJobName );

                                        oResultSet = oPreparedStatement.executeQuery();

                                        // Existing item: its barcode and BOM id are used and the
                                        // barcode level is fixed at 2. A barcode containing
                                        // "_item" is cut before it, so "J42_AB_12_item" becomes
                                        // "J42_AB_12".
                                        if( oResultSet.next() )
                                        {
                                            sBarcode = oResultSet.getString( "barcode" );
                                            lBomId = oResultSet.getLong( "id" );
                                            iBarcodeLevelNum = 2;

                                            if( sBarcode.contains( "item" ) )
                                                sBarcode = sBarcode.substring( 0, sBarcode.indexOf( "_item" ) );
                                        }
                                        else
                                        {
                                            // articolo non presente: inserisco articolo e bom
                                            m_oLogger.LogDebug( "INSERT NEW ITEM" );

                                            // No item yet: insert_item and insert_bom run with
                                            // executeQuery because they return the new key in
                                            // their first column. If insert_item returns no row
                                            // the key stays 0 for the BOM insert; if insert_bom
                                            // returns none, lBomId keeps its previous value.
                                            sSqlQuery = m_oSqlProperties.getProperty( "insert_item" );
                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                            oPreparedStatement.setString( 1, sBarcode );
                                            oPreparedStatement.setString( 2, sJobName );
                                            oPreparedStatement.setString( 3, sJobName );
                                            oPreparedStatement.setString( 4, sBarcode );
                                            oPreparedStatement.setString( 5, sBarcode );
                                            oPreparedStatement.setString( 6, sBarcode );
                                            oPreparedStatement.setString( 7, sJobName );

                                            oResultSet = oPreparedStatement.executeQuery();

                                            if( oResultSet.next() )
                                                lItemKey = oResultSet.getLong( 1 );

                                            oPreparedStatement.close();

                                            // The new BOM row is bound to the item key and the
                                            // scanned barcode.
                                            sSqlQuery = m_oSqlProperties.getProperty( "insert_bom" );
                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                            oPreparedStatement.setLong( 1, lItemKey );
                                            oPreparedStatement.setString( 2, sBarcode );

                                            oResultSet = oPreparedStatement.executeQuery();

                                            if( oResultSet.next() )
                                                lBomId = oResultSet.getLong( 1 );

                                            oPreparedStatement.close();
                                        }

                                        // Whichever path was taken, the barcode is now treated as
                                        // an item of the job named by JOB_NAME.
                                        sBarcodeDescription = "item";
                                        sJobId = sJobName;
                                    }
                                    // se la macchina non fornisce un jobname
                                    else
                                    {
                                        // No JOB_NAME, or driver "fpp2nrl": the barcode stays
                                        // "unknown" and only the job or customer order it belongs
                                        // to is searched, through a job barcode derived from it.
                                        sBarcodeDescription = "unknown";
                                        String sJobBarcode = sBarcode;

                                        // A barcode starting with "1" is taken as a lot and marked
                                        // as an unknown job at once, with no lookup; its whole
                                        // text then keys the notice below.
                                        if( sJobBarcode.startsWith( "1" ) )
                                        {
                                            isJobUnknown = true;
                                            sJobType = "lot";
                                        }
                                        else
                                        {
                                            // barcode del job: prime 6 cifre seguite da 000000
                                            if( sBarcode.length() >= 6 )
                                                sJobBarcode = sBarcode.substring( 0, 6 ) + "000000";

                                            // The derived job barcode is the first six characters
                                            // plus "000000", so "123456789012" becomes
                                            // "123456000000"; shorter barcodes are searched
                                            // unchanged. Both lookups wrap the key in % for a LIKE
                                            // match.
                                            sSqlQuery = m_oSqlProperties.getProperty( "select_job" );
                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                            oPreparedStatement.setString( 1, "%" + sJobBarcode + "%" );

                                            oResultSet = oPreparedStatement.executeQuery();

                                            // Job found: the job id also serves as customer order
                                            // id, and the barcode takes the phase's level number
                                            // so the later level comparisons treat it as a
                                            // phase-level object.
                                            if( oResultSet.next() )
                                            {
                                                sJobId = oResultSet.getString( "id" );
                                                sJobDescription = oResultSet.getString( "description" );
                                                sCustomerOrderId = sJobId;

                                                if( m_oLogger != null )
                                                    m_oLogger.LogWarning( "UNKNOWN BARCODE: " + sBarcode + " of JOB "
                                                            + sJobId );

                                                iBarcodeLevelNum = iPhaseLevelNum;
                                            }
                                            else
                                            {
                                                // No job: the job id is "unknown" and the customer
                                                // order is searched with the same pattern; only when
                                                // that fails too is the job flagged unknown.
                                                sJobId = "unknown";

                                                sSqlQuery = m_oSqlProperties.getProperty( "select_customer_order_by_barcode" );
                                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                oPreparedStatement.setString( 1, "%" + sJobBarcode + "%" );

                                                oResultSet = oPreparedStatement.executeQuery();

                                                if( oResultSet.next() )
                                                {
                                                    sCustomerOrderId = oResultSet.getString( "id" );

                                                    if( m_oLogger != null )
                                                        m_oLogger.LogWarning( "UNKNOWN BARCODE: " + sBarcode
                                                                + " of CUSTOMER ORDER " + sCustomerOrderId );
                                                }
                                                else
                                                    isJobUnknown = true;
                                            }
                                        }

                                        // Notice for an unknown job, raised only when isSendErrors
                                        // is on and check_unknown_barcode finds no earlier record
                                        // for the job barcode, so each job barcode is reported
                                        // once. The record is inserted before the mail is sent, so
                                        // a mail failure is logged and not retried.
                                        if( isJobUnknown )
                                        {
                                            sJobId = "unknown";

                                            boolean isSendErrors = this.m_oNOS2MailConfiguration.isSendErrors();

                                            if( isSendErrors )
                                            {
                                                sSqlQuery = m_oSqlProperties.getProperty( "check_unknown_barcode" );

                                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                oPreparedStatement.setString( 1, sJobBarcode );
                                                oResultSet = oPreparedStatement.executeQuery();

                                                if( !oResultSet.next() )
                                                {
                                                    try
                                                    {
                                                        MessageFormat oMessageFormatter = new MessageFormat(
                                                                m_oResourceBundle.get( "message.pattern" ) );
                                                        // Pattern arguments 0 to 4 are user name,
                                                        // workstation, event date, event time and the
                                                        // scanned barcode; the same formatted text is stored
                                                        // and mailed.
                                                        String[] m_sMessageParams = new String[ 5 ];
                                                        m_sMessageParams[ 0 ] = sUserName;
                                                        m_sMessageParams[ 1 ] = sMachineDescription;
                                                        m_sMessageParams[ 2 ] = oEventDate.toString();
                                                        m_sMessageParams[ 3 ] = oEventTime.toString();
                                                        m_sMessageParams[ 4 ] = sBarcode;

                                                        sSqlQuery = m_oSqlProperties.getProperty( "insert_unknown_barcode" );
                                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                        oPreparedStatement.setString( 1, sJobBarcode );
                                                        oPreparedStatement.setString( 2, oMessageFormatter
                                                                .format( m_sMessageParams ) );
                                                        oPreparedStatement.setString( 3, sMachineId );
                                                        oPreparedStatement.setDate( 4, oEventDate );

                                                        oPreparedStatement.execute();

                                                        // Mail goes to the error recipients with the
                                                        // bundle's subject pattern; sendMail logs its own
                                                        // failures and its result is not used here.
                                                        this.sendMail( this.m_oNOS2MailConfiguration.getErrorsRecipients(),
                                                                oMessageFormatter.format( m_sMessageParams ),
                                                                m_oResourceBundle.get( "subject.pattern" ) );
                                                    }
                                                    catch( Exception e )
                                                    {
                                                        if( m_oLogger != null )
                                                            m_oLogger.LogThrown( "ERROR: ", e );
                                                        else
                                                            e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Known barcode: its description names a level whose number
                                    // comes from select_level and is compared with the phase's
                                    // level number below.
                                    sSqlQuery = m_oSqlProperties.getProperty( "select_level" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setString( 1, sBarcodeDescription );

                                    oResultSet = oPreparedStatement.executeQuery();

                                    while( oResultSet.next() )
                                    {
                                        iBarcodeLevelNum = oResultSet.getInt( "level" );

                                        // A manual scan of an object below the phase's level
                                        // number becomes a smart event: barcode level 2 under a
                                        // phase at level 3 sets SMART to "1".
                                        if( iBarcodeLevelNum < iPhaseLevelNum
                                                && sInsertType.equalsIgnoreCase( "manual" ) )
                                            sSmart = "1";

                                        // Job and lot barcodes resolve the job and collect all of
                                        // its customer orders; any other described barcode is
                                        // resolved through BOM rows.
                                        if( sBarcodeDescription.equalsIgnoreCase( "job" )
                                                || sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                                        {
                                            // ricavo il job
                                            sSqlQuery = m_oSqlProperties.getProperty( "select_job" );
                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                            // The whole barcode is matched with LIKE and % on both
                                            // sides; only the first job returned is used.
                                            oPreparedStatement.setString( 1, "%" + sBarcode + "%" );

                                            oResultSet = oPreparedStatement.executeQuery();

                                            if( oResultSet.next() )
                                            {
                                                sJobId = oResultSet.getString( "id" );
                                                sJobType = oResultSet.getString( "type" );
                                                sJobDescription = oResultSet.getString( "description" );

                                                // Only a job of type "job" uses its own id as
                                                // customer order id; lots rely on the collected
                                                // orders instead.
                                                if( sJobType.equalsIgnoreCase( "job" ) )
                                                    sCustomerOrderId = sJobId;

                                                // cerco le customer orders del job
                                                sSqlQuery = m_oSqlProperties.getProperty( "select_customer_orders" );
                                                // Every customer order of the job is added to the
                                                // list, which later receives state updates and, at
                                                // job level, smart child events.
                                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                oPreparedStatement.setString( 1, sJobId );

                                                oResultSet = oPreparedStatement.executeQuery();

                                                while( oResultSet.next() )
                                                {
                                                    oCustomerOrders.add( oResultSet.getString( 1 ) );
                                                }

                                                // a questo punto il barcode di tipo lot si considera come smart
                                                if( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                                                    sSmart = "1";
                                            }
                                            else
                                            {
                                                // Job barcode not in the jobs table: job id and
                                                // description become "unknown" and the order is
                                                // searched with the whole barcode.
                                                sJobId = "unknown";
                                                sJobDescription = "unknown";

                                                // cerco l'ordine cliente che mi serve
                                                sSqlQuery = m_oSqlProperties.getProperty( "select_customer_order_by_barcode" );
                                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                oPreparedStatement.setString( 1, "%" + sBarcode + "%" );

                                                oResultSet = oPreparedStatement.executeQuery();

                                                if( oResultSet.next() )
                                                {
                                                    sCustomerOrderId = oResultSet.getString( "id" );

                                                    oCustomerOrders.add( sCustomerOrderId );
                                                }
                                                else
                                                {
                                                    // Neither job nor order: the barcode becomes unknown
                                                    // and a once-per-barcode notice is raised, keyed on
                                                    // the full barcode rather than a derived job
                                                    // barcode.
                                                    sBarcodeDescription = "unknown";
                                                    if( sJobType.equalsIgnoreCase( "job" ) )
                                                        sCustomerOrderId = sJobId;

                                                    boolean isSendErrors = this.m_oNOS2MailConfiguration.isSendErrors();

                                                    if( isSendErrors )
                                                    {
                                                        // Same deduplication as the unknown-job notice: an
                                                        // existing record for this barcode suppresses both
                                                        // the insert and the mail.
                                                        sSqlQuery = m_oSqlProperties.getProperty( "check_unknown_barcode" );

                                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                        oPreparedStatement.setString( 1, sBarcode );
                                                        oResultSet = oPreparedStatement.executeQuery();

                                                        if( !oResultSet.next() )
                                                        {
                                                            try
                                                            {
                                                                MessageFormat oMessageFormatter = new MessageFormat(
                                                                        m_oResourceBundle.get( "message.pattern" ) );
                                                                String[] m_sMessageParams = new String[ 5 ];
                                                                m_sMessageParams[ 0 ] = sUserName;
                                                                m_sMessageParams[ 1 ] = sMachineDescription;
                                                                m_sMessageParams[ 2 ] = oEventDate.toString();
                                                                m_sMessageParams[ 3 ] = oEventTime.toString();
                                                                m_sMessageParams[ 4 ] = sBarcode;

                                                                sSqlQuery = m_oSqlProperties.getProperty( "insert_unknown_barcode" );
                                                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                                oPreparedStatement.setString( 1, sBarcode );
                                                                oPreparedStatement.setString( 2, oMessageFormatter
                                                                        .format( m_sMessageParams ) );
                                                                oPreparedStatement.setString( 3, sMachineId );
                                                                oPreparedStatement.setDate( 4, oEventDate );

                                                                oPreparedStatement.execute();

                                                                this.sendMail( this.m_oNOS2MailConfiguration.getErrorsRecipients(),
                                                                        oMessageFormatter.format( m_sMessageParams ),
                                                                        m_oResourceBundle.get( "subject.pattern" ) );
                                                            }
                                                            catch( Exception e )
                                                            {
                                                                if( m_oLogger != null )
                                                                    m_oLogger.LogThrown( "ERROR: ", e );
                                                                else
                                                                    e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else if( !sBarcodeDescription.equalsIgnoreCase( "unknown" ) )
                                        // cerco il bom corrispondente al barcode e al level
                                        {
                                            // Candidate BOM rows for the barcode are visited in
                                            // query order. Each row first overwrites the BOM id,
                                            // item, multibar count, job and customer order; a
                                            // break keeps the current row, continue moves on, and
                                            // when no row is chosen the last row's values remain.
                                            sSqlQuery = m_oSqlProperties.getProperty( "select_bom" );
                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                            oPreparedStatement.setString( 1, sBarcode );

                                            oResultSet = oPreparedStatement.executeQuery();

                                            while( oResultSet.next() )
                                            {
                                                // These assignments happen before any test, so even
                                                // a rejected row leaves its values behind for the
                                                // next step.
                                                lBomId = oResultSet.getLong( "id" );
                                                lItemKey = oResultSet.getLong( "item_id" );
                                                int iBomQuantity = oResultSet.getInt( "quantity" );
                                                iMultiBar = oResultSet.getInt( "multibar" );
                                                sJobId = oResultSet.getString( "job_id" );
                                                sCustomerOrderId = oResultSet.getString( "customer_order_id" );

                                                // Barcode level at or below the phase's: the row is
                                                // accepted when its recorded events for this phase
                                                // are fewer than its quantity. Quantity 3 with 2
                                                // events is accepted; quantity 2 with 2 events is
                                                // skipped. Such rows never reach the parent search
                                                // below.
                                                if( iBarcodeLevelNum <= iPhaseLevelNum )
                                                {
                                                    boolean isOK = false;
                                                    int iNumEvents = 0;

                                                    ResultSet oEvents = null;
                                                    try
                                                    {
                                                        // cerco eventi di chiusura per questo bom e per la
                                                        // fase
                                                        sSqlQuery = m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
                                                        // select_bom_user_activity_events counts the events
                                                        // already stored for this BOM row and phase.
                                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                        oPreparedStatement.setLong( 1, lBomId );
                                                        oPreparedStatement.setString( 2, sPhaseId );

                                                        oEvents = oPreparedStatement.executeQuery();

                                                        while( oEvents.next() )
                                                        {
                                                            iNumEvents = oEvents.getInt( "num_events" );
                                                            // il bom va bene se ha meno eventi di quelli
                                                            // da produrre
                                                            if( iBomQuantity <= iNumEvents )
                                                                continue;
                                                            else
                                                                isOK = true;
                                                        }

                                                        if( isOK )
                                                            break;
                                                    }
                                                    catch( Exception e )
                                                    {
                                                        if( m_oLogger != null )
                                                            m_oLogger.LogThrown( "Error: ", e );
                                                        else
                                                            e.printStackTrace();
                                                    }
                                                    finally
                                                    {
                                                        try
                                                        {
                                                            if( oEvents != null )
                                                                oEvents.close();
                                                            oEvents = null;
                                                        }
                                                        catch( Exception oEx )
                                                        {
                                                            if( m_oLogger != null )
                                                                m_oLogger.LogThrown( "Error during oResultSet1.close ",
                                                                        oEx );
                                                            else
                                                                oEx.printStackTrace();
                                                        }
                                                    }

                                                    // altrimenti passo al bom successivo
                                                    continue;
                                                }

                                                // altrimenti cerco il livello del padre
                                                // se il padre è di livello giusto allora posso memorizzarlo
                                                long lParentId = this
                                                        .findParent( oResultSet.getLong( "parent_id" ), iPhaseLevelNum,
                                                                sPhaseId );
                                                // findParent has climbed from this row's parent to
                                                // the ancestor at the phase's level that still has
                                                // quantity left for the phase; 0 means none
                                                // qualified. A found ancestor becomes the event's
                                                // BOM row.
                                                if( lParentId == 0L )
                                                {
                                                    // se il padre non ha la stessa fase controllo se è la fase
                                                    // iniziale
                                                    if( iPhaseLevelNum == 1 )
                                                    {
                                                        // At level number 1 the job, or the order when no
                                                        // job id is set, is checked for existing events of
                                                        // this phase. Every break in this block stores
                                                        // lParentId, which is 0, so the event is saved with
                                                        // no BOM row; only when events exist and rows remain
                                                        // does the loop move on.
                                                        boolean isOK = false;
                                                        int iNumEvents = 0;
                                                        ResultSet oEvents = null;

                                                        try
                                                        {
                                                            // controllo se job/customer order ha la fase
                                                            // se si sono a modo mi salvo il barcode padre
                                                            sSqlQuery = m_oSqlProperties.getProperty( "select_job_user_activity_events" );
                                                            // The job or order id is bound twice and the phase
                                                            // third; num_events above 0 means the phase already
                                                            // has events there.
                                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                            if( sJobId != null )
                                                            {
                                                                oPreparedStatement.setString( 1, sJobId );
                                                                oPreparedStatement.setString( 2, sJobId );
                                                            }
                                                            else
                                                            {
                                                                oPreparedStatement.setString( 1, sCustomerOrderId );
                                                                oPreparedStatement.setString( 2, sCustomerOrderId );
                                                            }
                                                            oPreparedStatement.setString( 3, sPhaseId );

                                                            oEvents = oPreparedStatement.executeQuery();

                                                            while( oEvents.next() )
                                                            {
                                                                iNumEvents = oEvents.getInt( "num_events" );

                                                                if( iNumEvents > 0 )
                                                                    // continuo
                                                                    isOK = true;
                                                            }

                                                            if( isOK )
                                                            {
                                                                // isLast needs the cursor position of the candidate
                                                                // rows, which is why the choice between break and
                                                                // continue is made here rather than after the loop.
                                                                if( oResultSet.isLast() )
                                                                {
                                                                    lBomId = lParentId;
                                                                    break;
                                                                }
                                                                else
                                                                    continue;
                                                            }
                                                            else
                                                            {
                                                                lBomId = lParentId;
                                                                break;
                                                            }
                                                        }
                                                        catch( Exception e )
                                                        {
                                                            if( m_oLogger != null )
                                                                m_oLogger.LogThrown( "Error: ", e );
                                                            else
                                                                e.printStackTrace();
                                                        }
                                                        finally
                                                        {
                                                            try
                                                            {
                                                                if( oEvents != null )
                                                                    oEvents.close();
                                                                oEvents = null;
                                                            }
                                                            catch( Exception oEx )
                                                            {
                                                                if( m_oLogger != null )
                                                                    m_oLogger.LogThrown( "Error during oResultSet1.close ",
                                                                            oEx );
                                                                else
                                                                    oEx.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    // se sono all'ultima riga cerco di salire di un
                                                    // livello gerarchico
                                                    if( oResultSet.isLast() )
                                                    {
                                                        // On the last candidate with no qualifying ancestor,
                                                        // findParent2 takes the nearest ancestor at the
                                                        // phase's level regardless of counts, and that
                                                        // becomes the BOM row.
                                                        lParentId = this.findParent2(
                                                                oResultSet.getLong( "parent_id" ), iPhaseLevelNum,
                                                                sPhaseId );

                                                        lBomId = lParentId;
                                                    }
                                                    continue;
                                                }

                                                // A qualifying ancestor was found: the event is
                                                // attributed to it instead of the scanned row.
                                                lBomId = lParentId;
                                                break;
                                            }

                                            // The chosen BOM row is reloaded for its item and
                                            // level; the item then gives the job and customer
                                            // order, the order is collected and the job
                                            // description read.
                                            sSqlQuery = m_oSqlProperties.getProperty( "select_bom_by_id" );
                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                            oPreparedStatement.setLong( 1, lBomId );

                                            oResultSet = oPreparedStatement.executeQuery();

                                            if( oResultSet.next() )
                                            {
                                                ResultSet oResultSet1 = null;

                                                // costruisco il risultato passando per l'oggetto item
                                                try
                                                {
                                                    lItemKey = oResultSet.getLong( "item_id" );
                                                    sBomLevel = oResultSet.getString( "sub_assembly_level_id" );
                                                    // sBomLevel from this row is what the main insert
                                                    // stores as the event's BOM level.
                                                    sSqlQuery = m_oSqlProperties.getProperty( "select_item_2" );
                                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                    oPreparedStatement.setLong( 1, lItemKey );

                                                    oResultSet1 = oPreparedStatement.executeQuery();

                                                    if( oResultSet1.next() )
                                                    {
                                                        // The item's job and order replace the values taken
                                                        // from the BOM candidate.
                                                        sJobId = oResultSet1.getString( "job_id" );
                                                        sCustomerOrderId = oResultSet1.getString( "customer_order_id" );

                                                        // esiste il customerorder
                                                        oCustomerOrders.add( sCustomerOrderId );

                                                        if( sJobId != null )
                                                        {
                                                            // ricavo il job
                                                            sSqlQuery = m_oSqlProperties.getProperty( "select_job_2" );
                                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                            oPreparedStatement.setString( 1, sJobId );

                                                            ResultSet oResultSet2 = oPreparedStatement
                                                                    .executeQuery();

                                                            if( oResultSet2.next() )
                                                            {
                                                                sJobDescription = oResultSet2.getString( "description" );
                                                            }
                                                        }
                                                    }
                                                }
                                                catch( Exception e )
                                                {
                                                    if( m_oLogger != null )
                                                        m_oLogger.LogThrown( "Error: ", e );
                                                    else
                                                        e.printStackTrace();
                                                }
                                                finally
                                                {
                                                    try
                                                    {
                                                        if( oResultSet1 != null )
                                                            oResultSet1.close();
                                                        oResultSet1 = null;
                                                    }
                                                    catch( Exception oEx )
                                                    {
                                                        if( m_oLogger != null )
                                                            m_oLogger.LogThrown( "Error during oResultSet1.close ",
                                                                    oEx );
                                                        else
                                                            oEx.printStackTrace();
                                                    }
                                                }
                                            }
                                            // bom nullo
                                            else
                                            {
                                                // ricavo il job
                                                ResultSet oResultSet2 = null;

                                                // Without a BOM row the job id left by the candidate
                                                // loop, possibly null, is the only key for the job
                                                // description.
                                                try
                                                {
                                                    sSqlQuery = m_oSqlProperties.getProperty( "select_job_2" );
                                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                    oPreparedStatement.setString( 1, sJobId );

                                                    oResultSet2 = oPreparedStatement.executeQuery();

                                                    if( oResultSet2.next() )
                                                        sJobDescription = oResultSet2.getString( "description" );
                                                }
                                                catch( Exception e )
                                                {
                                                    if( m_oLogger != null )
                                                        m_oLogger.LogThrown( "Error: ", e );
                                                    else
                                                        e.printStackTrace();
                                                }
                                                finally
                                                {
                                                    try
                                                    {
                                                        if( oResultSet2 != null )
                                                            oResultSet2.close();
                                                        oResultSet2 = null;
                                                    }
                                                    catch( Exception oEx )
                                                    {
                                                        if( m_oLogger != null )
                                                            m_oLogger.LogThrown( "Error during oResultSet2.close ",
                                                                    oEx );
                                                        else
                                                            oEx.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // senza barcode uso il jobname fornito dalla macchina
                                if( sJobName != null && !sJobName.equals( "" ) )
                                {
                                    // No usable barcode but a JOB_NAME: the job name becomes the
                                    // barcode, and the same barcode, order, link and job rows are
                                    // created as for an unknown barcode. These statements run for
                                    // every such message.
                                    sBarcode = sJobName;
                                    sSqlQuery = m_oSqlProperties.getProperty( "insert_barcode" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setString( 1, sBarcode );
                                    oPreparedStatement.setString( 2, "job" );
                                    oPreparedStatement.setString( 3, sBarcode );

                                    oPreparedStatement.execute();
                                    oPreparedStatement.close();

                                    sSqlQuery = m_oSqlProperties.getProperty( "insert_customer_order" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setString( 1, sBarcode );
                                    oPreparedStatement.setDate( 2, oEventDate );
                                    oPreparedStatement.setDate( 3, oEventDate );
                                    oPreparedStatement.setInt( 4, 1 );
                                    oPreparedStatement.setInt( 5, 0 );
                                    oPreparedStatement.setInt( 6, 0 );
                                    oPreparedStatement.setString( 7, sBarcode );

                                    oPreparedStatement.execute();
                                    oPreparedStatement.close();

                                    sSqlQuery = m_oSqlProperties.getProperty( "insert_customer_order_x_barcode" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setString( 1, sBarcode );
                                    oPreparedStatement.setString( 2, sBarcode );
                                    oPreparedStatement.setString( 3, sBarcode );
                                    oPreparedStatement.setString( 4, sBarcode );

                                    oPreparedStatement.execute();
                                    oPreparedStatement.close();

                                    sSqlQuery = m_oSqlProperties.getProperty( "insert_job" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setString( 1, sBarcode );
                                    oPreparedStatement.setString( 2, sBarcode );
                                    oPreparedStatement.setString( 3, sBarcode );
                                    oPreparedStatement.setDate( 4, oEventDate );
                                    oPreparedStatement.setDate( 5, oEventDate );
                                    oPreparedStatement.setInt( 6, 1 );
                                    oPreparedStatement.setString( 7, "job" );
                                    oPreparedStatement.setInt( 8, iTotalPieces );
                                    oPreparedStatement.setInt( 9, iTotalWorkings );
                                    oPreparedStatement.setString( 10, sBarcode );

                                    oPreparedStatement.execute();
                                    oPreparedStatement.close();

                                    // update_job_num_pieces then sets the job's piece and working
                                    // totals from this message.
                                    sSqlQuery = m_oSqlProperties.getProperty( "update_job_num_pieces" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setInt( 1, iTotalPieces );
                                    oPreparedStatement.setInt( 2, iTotalWorkings );
                                    oPreparedStatement.setString( 3, sBarcode );

                                    oPreparedStatement.execute();
                                    oPreparedStatement.close();

                                    sBarcodeDescription = "job";
                                    sJobId = sBarcode;
                                }
                                else
                                {
                                    // No barcode and no JOB_NAME: the event is stored as unknown.
                                    sBarcodeDescription = "unknown";
                                    sJobId = "unknown";
                                }

                                // A missing-barcode notice is raised in both cases above, also
                                // when a job was created from JOB_NAME, but never for suspension
                                // or shutdown messages.
                                boolean isSendErrors = this.m_oNOS2MailConfiguration.isSendErrors();

                                if( isSendErrors && !sType.equalsIgnoreCase( "SUSPENSION_MSG" )
                                        && !sType.equalsIgnoreCase( "SHUTDOWN_MSG" ) )
                                {
                                    // The check is keyed on an empty barcode together with the
                                    // workstation and the event date, and uses the four-argument
                                    // empty-barcode pattern.
                                    sSqlQuery = m_oSqlProperties.getProperty( "check_unknown_barcode2" );

                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setString( 1, "" );
                                    oPreparedStatement.setString( 2, sMachineId );
                                    oPreparedStatement.setDate( 3, oEventDate );
                                    oResultSet = oPreparedStatement.executeQuery();

                                    if( !oResultSet.next() )
                                    {
                                        try
                                        {
                                            MessageFormat oMessageFormatter = new MessageFormat(
                                                    m_oResourceBundle.get( "message_empty.pattern" ) );
                                            String[] m_sMessageParams = new String[ 4 ];
                                            m_sMessageParams[ 0 ] = sUserName;
                                            m_sMessageParams[ 1 ] = sMachineDescription;
                                            m_sMessageParams[ 2 ] = oEventDate.toString();
                                            m_sMessageParams[ 3 ] = oEventTime.toString();

                                            sSqlQuery = m_oSqlProperties.getProperty( "insert_unknown_barcode" );
                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                            oPreparedStatement.setString( 1, "" );
                                            oPreparedStatement.setString( 2, oMessageFormatter
                                                    .format( m_sMessageParams ) );
                                            oPreparedStatement.setString( 3, sMachineId );
                                            oPreparedStatement.setDate( 4, oEventDate );

                                            oPreparedStatement.execute();

                                            this.sendMail( this.m_oNOS2MailConfiguration.getErrorsRecipients(),
                                                    oMessageFormatter.format( m_sMessageParams ),
                                                    m_oResourceBundle.get( "subject.pattern" ) );
                                        }
                                        catch( Exception e )
                                        {
                                            if( m_oLogger != null )
                                                m_oLogger.LogThrown( "ERROR: ", e );
                                            else
                                                e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        // A check event is stored in its own table with phase and user; its
                        // returned id, when non-zero, is linked to every customer order collected
                        // from the barcodes. No activity event, state update or advancement
                        // follows for it.
                        if( sType.equalsIgnoreCase( "CHECK_EVENT" ) )
                        {
                            ResultSet oEvent = null;

                            // executeQuery is used because the insert returns the new row, read
                            // below by its ID column.
                            sSqlQuery = m_oSqlProperties.getProperty( "insert_check_event" );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setLong( 1, lTime );
                            oPreparedStatement.setDate( 2, oEventDate );
                            oPreparedStatement.setTime( 3, oEventTime );
                            oPreparedStatement.setString( 4, sPhaseId );
                            oPreparedStatement.setString( 5, sPhaseDescription );
                            oPreparedStatement.setString( 6, sUserId );
                            oPreparedStatement.setString( 7, sUserName );

                            oEvent = oPreparedStatement.executeQuery();

                            // This log call has no null check, so check events require a logger.
                            m_oLogger.LogInfo( "Check event saved successfully" );

                            long lNCEventId = 0L;

                            // If several rows come back the last ID wins; no row leaves 0 and no
                            // links are written.
                            while( oEvent.next() )
                                lNCEventId = oEvent.getLong( "ID" );

                            if( lNCEventId != 0L )
                            {
                                if( oCustomerOrders.size() != 0 )
                                {
                                    // One link row per collected order, in the order they were
                                    // collected, duplicates included.
                                    Iterator oIter = oCustomerOrders.iterator();

                                    while( oIter.hasNext() )
                                    {
                                        String sOrderId = ( String ) oIter.next();

                                        if( sType.equalsIgnoreCase( "NOT_CONFORMITY_EVENT" ) )
                                            sSqlQuery = m_oSqlProperties.getProperty( "insert_nc_event_x_customer_order" );
                                        else
                                            sSqlQuery = m_oSqlProperties.getProperty( "insert_check_event_x_customer_order" );

                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                        oPreparedStatement.setString( 1, sOrderId );
                                        oPreparedStatement.setLong( 2, lNCEventId );

                                        oPreparedStatement.execute();
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Time buckets in milliseconds, each read from its own property below.
                            long lWorking = 0, lPositioning = 0, lWait = 0, lReady = 0;
                            long lOn = 0, lSetup = 0, lAlarm = 0, lFault = 0, lIndirect = 0;

                            int iOperations = 1;

                            try
                            {
                                // OPERATIONS defaults, when missing or not an integer, to 0 for
                                // JOB_BEGIN and 1 for any other type. A BOM row with a multibar
                                // count above 1 then overrides it, so multibar 4 gives 4
                                // operations.
                                iOperations = Integer.parseInt( a_oMessage.getProperty( "OPERATIONS" ) );
                            }
                            catch( Exception e )
                            {
                                if( sType.equalsIgnoreCase( "JOB_BEGIN" ) )
                                {
                                    iOperations = 0;
                                }
                                else
                                    iOperations = 1;
                            }

                            // se multibar impostato setto iOperations = iMultiBar
                            if( iMultiBar > 1 )
                                iOperations = iMultiBar;

                            // In "N-N" mode the event is split by the number of barcode entries;
                            // otherwise by the operations count. iN matters to the division below
                            // and to insertNEvents.
                            if( sOperatingMode.equalsIgnoreCase( "N-N" ) )
                                iN = iNumBarcodes;
                            else
                                iN = iOperations;

                            // Each bucket is optional: a missing or non-numeric property leaves it
                            // at 0 without logging.
                            try
                            {
                                lWorking = new Long( ( String ) a_oMessage.get( "WORKING" ) ).longValue();
                            }
                            catch( Exception e )
                            {}
                            try
                            {
                                lPositioning = new Long( ( String ) a_oMessage.get( "POSITIONING" ) )
                                        .longValue();
                            }
                            catch( Exception e )
                            {}
                            try
                            {
                                lWait = new Long( ( String ) a_oMessage.get( "WAIT" ) ).longValue();
                            }
                            catch( Exception e )
                            {}
                            try
                            {
                                lReady = new Long( ( String ) a_oMessage.get( "READY" ) ).longValue();
                            }
                            catch( Exception e )
                            {}

                            try
                            {
                                lOn = new Long( ( String ) a_oMessage.get( "ON" ) ).longValue();
                            }
                            catch( Exception e )
                            {}
                            try
                            {
                                lSetup = new Long( ( String ) a_oMessage.get( "SETUP" ) ).longValue();
                            }
                            catch( Exception e )
                            {}
                            try
                            {
                                lAlarm = new Long( ( String ) a_oMessage.get( "ALARM" ) ).longValue();
                            }
                            catch( Exception e )
                            {}
                            try
                            {
                                lFault = new Long( ( String ) a_oMessage.get( "FAULT" ) ).longValue();
                            }
                            catch( Exception e )
                            {}

                            // The total is the sum of all eight buckets; lThisDuration keeps the
                            // undivided total for the 20-minute suspension check.
                            long lDuration = lWorking + lPositioning + lWait + lReady + lOn + lSetup + lAlarm
                                    + lFault;
                            long lThisDuration = lDuration;
                            boolean saveEvent = true;

                            // A suspension or shutdown without barcode on an automatic workstation
                            // is not saved when the last activity event for this machine, user and
                            // date lies in a non-default phase inside the suspension window. With
                            // TIME 10,000,000 and a total of 1,200,000, such an event stamped
                            // after 8,800,000 suppresses saving.
                            if( ( sType.equalsIgnoreCase( "SUSPENSION_MSG" ) || sType
                                    .equalsIgnoreCase( "SHUTDOWN_MSG" ) )
                                    && ( sBarcode == null || sBarcode.equals( "" ) ) && iAutomatic == 1 )
                                try
                                {
                                    // The statement takes machine id, user id and event date;
                                    // every returned row is checked, and any one can clear
                                    // saveEvent.
                                    sSqlQuery = m_oSqlProperties.getProperty( "get_last_user_activity_event" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    // machine id, user id & event date
                                    oPreparedStatement.setString( 1, sMachineId );
                                    oPreparedStatement.setString( 2, sUserId );
                                    oPreparedStatement.setDate( 3, oEventDate );

                                    oResultSet = oPreparedStatement.executeQuery();

                                    while( oResultSet.next() )
                                    {
                                        int isDefaultPhase = oResultSet.getInt( "default_phase" );
                                        long lThisEventTime = oResultSet.getLong( "timestamp" );
                                        String sThisPhase = oResultSet.getString( "phase_description" );

                                        // se isDefaultPhase = 0 e
                                        // lthiseventime > lTime - lduration
                                        // allora non salvo i tempi macchina
                                        if( isDefaultPhase == 0 && lThisEventTime > ( lTime - lDuration ) )
                                        {
                                            saveEvent = false;

                                            if( m_oLogger != null )
                                                m_oLogger.LogInfo( "Tempi macchina non salvati: sovrapposti a quelli della fase "
                                                        + sThisPhase );
                                        }
                                    }
                                }
                                catch( Exception e )
                                {
                                    if( m_oLogger != null )
                                        m_oLogger.LogThrown( "Error ", e );
                                    else
                                        e.printStackTrace();
                                }

                            // in caso modalità operativa N-N
                            if( sOperatingMode.equalsIgnoreCase( "N-N" ) )
                            {
                                // "N-N" divides every bucket and the total by iN with integer
                                // division, dropping the remainder: 1,000 ms over 3 barcodes gives
                                // 333 ms each. iN is the barcode count, at least 1 here.
                                if( iN != 1 )
                                {
                                    lWorking /= iN;
                                    lPositioning /= iN;
                                    lWait /= iN;
                                    lReady /= iN;
                                    lOn /= iN;
                                    lSetup /= iN;
                                    lAlarm /= iN;
                                    lFault /= iN;
                                    lDuration /= iN;
                                }
                            }

                            if( !isDirectPhase )
                            {
                                lIndirect = lWorking;
                                lWorking = 0L;
                            }

                            // Suspensions, shutdowns, JOB_EVENT messages and smart phases store 0
                            // completed objects and 0 operations, which keeps them out of the
                            // direct advancement branch at the end.
                            int iObjectCompleted = 1;

                            if( sType.equalsIgnoreCase( "SUSPENSION_MSG" )
                                    || sType.equalsIgnoreCase( "SHUTDOWN_MSG" )
                                    || sType.equalsIgnoreCase( "JOB_EVENT" ) || iSmart == 1 )
                            {
                                iObjectCompleted = 0;
                                iOperations = 0;
                            }

                            // aggiornare eventi di shutdown in tabella macchine
                            if( ( sType.equalsIgnoreCase( "SUSPENSION_MSG" ) || sType
                                    .equalsIgnoreCase( "SHUTDOWN_MSG" ) )
                                    && ( sBarcode == null || sBarcode.equals( "" ) ) )
                            {
                                try
                                {
                                    // Suspensions and shutdowns without barcode are also logged as
                                    // device events carrying the raw message text, even when the
                                    // activity event itself is suppressed above.
                                    sSqlQuery = m_oSqlProperties.getProperty( "insert_device_event" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setLong( 1, lTime );
                                    oPreparedStatement.setString( 2, this.m_sMessage );

                                    oPreparedStatement.execute();

                                    if( m_oLogger != null )
                                        m_oLogger.LogInfo( "Device shutdown event saved successfully" );
                                }
                                catch( Exception e )
                                {
                                    if( m_oLogger != null )
                                        m_oLogger.LogThrown( "Error in saving shutdown event ", e );
                                    else
                                        e.printStackTrace();
                                }

                                // se l'evento ha una durata superiore ai 20 minuti
                                // invio e-mail di avviso
                                if( lThisDuration > ( 20L * this.MILLIS4MINUTE ) )
                                {
                                    // The alert mail needs an undivided total above 1,200,000 ms
                                    // and an event that is being saved; its arguments are user,
                                    // date, time and workstation.
                                    if( saveEvent )
                                    {
                                        try
                                        {
                                            MessageFormat oMessageFormatter = new MessageFormat(
                                                    m_oResourceBundle.get( "suspension_message.pattern" ) );
                                            String[] m_sMessageParams = new String[ 4 ];
                                            m_sMessageParams[ 0 ] = sUserName;
                                            m_sMessageParams[ 1 ] = oEventDate.toString();
                                            m_sMessageParams[ 2 ] = oEventTime.toString();
                                            m_sMessageParams[ 3 ] = sMachineDescription;

                                            this.sendMail( this.m_oNOS2MailConfiguration.getErrorsRecipients(), oMessageFormatter
                                                    .format( m_sMessageParams ), m_oResourceBundle
                                                    .get( "suspension_subject.pattern" ) );
                                        }
                                        catch( Exception e )
                                        {
                                            if( m_oLogger != null )
                                                m_oLogger.LogThrown( "ERROR: ", e );
                                            else
                                                e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // Main production insert with 31 parameters. Parameter 27 is always
                            // NULL here, whereas child events put their source event id there;
                            // parameter 30 is the indirect time.
                            if( saveEvent )
                            {
                                sSqlQuery = m_oSqlProperties.getProperty( "insert_user_activity_event" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                oPreparedStatement.setLong( 1, lTime );
                                oPreparedStatement.setDate( 2, oEventDate );
                                oPreparedStatement.setTime( 3, oEventTime );
                                oPreparedStatement.setLong( 4, lWorking );
                                oPreparedStatement.setLong( 5, lPositioning );
                                oPreparedStatement.setLong( 6, lWait );
                                oPreparedStatement.setLong( 7, lReady );
                                oPreparedStatement.setLong( 8, lSetup );
                                oPreparedStatement.setLong( 9, lAlarm );
                                oPreparedStatement.setLong( 10, lOn );
                                oPreparedStatement.setLong( 11, lFault );
                                oPreparedStatement.setString( 12, sBarcode );
                                oPreparedStatement.setString( 13, sBarcodeDescription );
                                oPreparedStatement.setInt( 14, iOperations );
                                oPreparedStatement.setLong( 15, lDuration );
                                oPreparedStatement.setString( 16, sUserId );
                                oPreparedStatement.setString( 17, sUserName );
                                oPreparedStatement.setString( 18, sPhaseId );
                                oPreparedStatement.setString( 19, sPhaseDescription );
                                oPreparedStatement.setString( 20, sMachineId );
                                oPreparedStatement.setString( 21, sMachineDescription );
                                oPreparedStatement.setInt( 22, iObjectCompleted );
                                oPreparedStatement.setString( 23, sJobId );
                                oPreparedStatement.setString( 24, sJobDescription != null ? sJobDescription : null );
                                // Zero means no BOM row was resolved, so NULL is stored rather
                                // than 0.
                                if( lBomId != 0L )
                                    oPreparedStatement.setLong( 25, lBomId );
                                else
                                    oPreparedStatement.setNull( 25, Types.BIGINT );
                                oPreparedStatement.setString( 26, sBomLevel );
                                oPreparedStatement.setNull( 27, Types.BIGINT );
                                if( sCustomerOrderId != null )
                                    oPreparedStatement.setString( 28, sCustomerOrderId );
                                else
                                    oPreparedStatement.setNull( 28, Types.VARCHAR );
                                if( sInsertType.equalsIgnoreCase( "manual" ) )
                                    oPreparedStatement.setInt( 29, 0 );
                                else
                                    oPreparedStatement.setInt( 29, 1 );
                                oPreparedStatement.setLong( 30, lIndirect );
                                if( !sGenerator.equals( "" ) )
                                    oPreparedStatement.setLong( 31, Long.parseLong( sGenerator ) );
                                else
                                    oPreparedStatement.setNull( 31, Types.BIGINT );

                                oResultSet = oPreparedStatement.executeQuery();

                                long lEventId = 0;
                                Element oEvent = null;

                                if( oResultSet.next() )
                                {
                                    ResultSet oEventResult = null;

                                    try
                                    {
                                        // The statement returns the new event id in its first
                                        // column; the id is then used to reload the whole row.
                                        lEventId = oResultSet.getInt( 1 );

                                        sSqlQuery = m_oSqlProperties.getProperty( "select_user_activity_event" );
                                        // The reloaded row becomes an Element named EVENT whose
                                        // attributes are the column names, the form the fan-out
                                        // helpers read. If reading fails oEvent stays null and
                                        // those helpers fail, with a log entry, when they first
                                        // read an attribute.
                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery,
                                                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
                                        oPreparedStatement.setLong( 1, lEventId );

                                        oEventResult = oPreparedStatement.executeQuery();
                                        oEvent = setRowFields( oEventResult, "EVENT" );
                                    }
                                    catch( Exception e )
                                    {
                                        if( m_oLogger != null )
                                            m_oLogger.LogThrown( "Error: ", e );
                                        else
                                            e.printStackTrace();
                                    }
                                    finally
                                    {
                                        try
                                        {
                                            if( oEventResult != null )
                                                oEventResult.close();
                                            oEventResult = null;
                                        }
                                        catch( Exception oEx )
                                        {
                                            if( m_oLogger != null )
                                                m_oLogger.LogThrown( "Error during oEventResult.close ",
                                                        oEx );
                                            else
                                                oEx.printStackTrace();
                                        }
                                    }
                                }

                                if( m_oLogger != null )
                                    m_oLogger.LogInfo( "Production event saved successfully" );

                                // State bookkeeping after the save: a job in state 1 is moved to
                                // state 2 with today's date. Then the customer order state is
                                // updated, for the single known order id or, when none is known,
                                // for each collected order.
                                iJobState = 0;
                                ResultSet oResultSet1 = null;

                                // controllo lo stato del job/customerorders
                                try
                                {
                                    sSqlQuery = m_oSqlProperties.getProperty( "select_job_2" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setString( 1, sJobId );

                                    oResultSet1 = oPreparedStatement.executeQuery();

                                    while( oResultSet1.next() )
                                    {
                                        iJobState = oResultSet1.getInt( "state" );
                                    }

                                    // se iJobState == 1
                                    // metto iJobState = 2 sul job
                                    if( iJobState == 1 )
                                    {
                                        if( m_oLogger != null )
                                            m_oLogger.LogDebug( "Updating job " + sJobId + " state" );

                                        // Today's date from the clock is used here, not the event
                                        // date.
                                        sSqlQuery = m_oSqlProperties.getProperty( "update_job_state" );
                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                        oPreparedStatement.setDate( 1, new java.sql.Date( ( new java.util.Date() )
                                                .getTime() ) );
                                        oPreparedStatement.setInt( 2, 2 );
                                        oPreparedStatement.setString( 3, sJobId );

                                        oPreparedStatement.execute();
                                    }

                                    // quindi aggiorno lo stato degli ordini cliente
                                    if( sCustomerOrderId != null )
                                    {
                                        sSqlQuery = m_oSqlProperties.getProperty( "update_customer_order_state" );
                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                        oPreparedStatement.setDate( 1, new java.sql.Date( ( new java.util.Date() )
                                                .getTime() ) );
                                        oPreparedStatement.setString( 2, sCustomerOrderId );

                                        // update_customer_order_state runs with executeQuery, so
                                        // it returns rows; each returned row only produces a log
                                        // line.
                                        oResultSet1 = oPreparedStatement.executeQuery();

                                        while( oResultSet1.next() )
                                        {
                                            if( m_oLogger != null )
                                                m_oLogger.LogInfo( "Updated Customer Order " + sCustomerOrderId
                                                        + ", setting state = 2" );
                                        }
                                    }
                                    else if( oCustomerOrders != null && oCustomerOrders.size() != 0 )
                                    {
                                        // Used only when no single order id was resolved; each
                                        // collected order gets the same update.
                                        Iterator oJobsIterator = oCustomerOrders.iterator();

                                        while( oJobsIterator.hasNext() )
                                        {
                                            String sCustomerOrder = ( String ) oJobsIterator.next();

                                            sSqlQuery = m_oSqlProperties
                                                    .getProperty( "update_customer_order_state" );
                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                            oPreparedStatement.setDate( 1,
                                                    new java.sql.Date( ( new java.util.Date() ).getTime() ) );
                                            oPreparedStatement.setString( 2, sCustomerOrder );

                                            oResultSet1 = oPreparedStatement.executeQuery();

                                            while( oResultSet1.next() )
                                            {
                                                if( m_oLogger != null )
                                                    m_oLogger.LogInfo( "Updated Customer Order "
                                                            + sCustomerOrder + ", setting state = 2" );
                                            }
                                        }
                                    }

                                }
                                catch( Exception e )
                                {
                                    if( m_oLogger != null )
                                        m_oLogger.LogThrown( "Error: ", e );
                                    else
                                        e.printStackTrace();
                                }
                                finally
                                {
                                    try
                                    {
                                        if( oResultSet1 != null )
                                            oResultSet1.close();
                                        oResultSet1 = null;
                                    }
                                    catch( Exception oEx )
                                    {
                                        if( m_oLogger != null )
                                            m_oLogger.LogThrown( "Error during oResultSet1.close ", oEx );
                                        else
                                            oEx.printStackTrace();
                                    }
                                }

                                // Before fan-out an unknown description is replaced, unless the
                                // job itself was unknown: by the job type when a job id is known,
                                // else by "job". sJobType is empty unless a job row was read, so
                                // the replacement can be an empty string.
                                if( sBarcodeDescription.equalsIgnoreCase( "unknown" ) )
                                {
                                    if( isJobUnknown )
                                        ;
                                    else
                                    {
                                        if( sJobId != null && !sJobId.equalsIgnoreCase( "unknown" ) )
                                            sBarcodeDescription = sJobType;
                                        else
                                            sBarcodeDescription = "job";
                                    }
                                }

                                // Fan-out choice, first match wins: "1-N" mode or more than one
                                // operation goes to insertNEvents; a smart phase other than
                                // JOB_EVENT, or SMART "1", goes to insertSmartEvents; otherwise a
                                // completed operation advances the job directly when the barcode
                                // level reaches the phase level or jobs are closed by driver.
                                // Unknown descriptions are never fanned out.
                                if( ( sOperatingMode.equalsIgnoreCase( "1-N" ) || iOperations > 1 )
                                        && !sBarcodeDescription.equalsIgnoreCase( "unknown" ) )
                                {
                                    isHandled = this.insertNEvents( oEvent, sLevel, sType, iCloseParent, sPhaseId,
                                            sPhaseDescription, iJobState, iN, sBarcodeDescription, sGenerator );
                                }
                                else if( ( iSmart == 1 && !sType.equalsIgnoreCase( "JOB_EVENT" ) ) || sSmart.equalsIgnoreCase( "1" ) )
                                {
                                    if( !sBarcodeDescription.equalsIgnoreCase( "unknown" ) )
                                        isHandled = this.insertSmartEvents( oEvent, sLevel, sType, sPhaseId,
                                                sPhaseDescription, iJobState, oCustomerOrders, sBarcodeDescription,
                                                sGenerator );
                                }
                                else
                                // se è un avanzamento di job aggiorno l'avanzamento
                                if( ( iOperations != 0 && iObjectCompleted != 0 && iBarcodeLevelNum >= iPhaseLevelNum )
                                        || ( iOperations != 0 && iObjectCompleted != 0 && this.m_oNOS2Configuration
                                                .isCloseJobByDriver() ) )
                                    if( this.setJobAdvancement( oEvent, sJobId, sPhaseId, lBomId, oEventDate
                                            .toString(), iJobState, sCustomerOrderId, sBarcodeDescription,
                                            sGenerator ) )
                                    {
                                        if( m_oLogger != null )
                                            m_oLogger.LogInfo( "job advancement correctly updated" );
                                    }

                            }
                        }
                    }
                }
                else
                {
                    // No phase: a plain event built from the last barcode entry only, with job and
                    // order defaulting to empty strings. No fan-out, state update or advancement
                    // follows it.
                    long lWorking = 0L, lPositioning = 0L, lWait = 0L, lReady = 0L;
                    long lOn = 0L, lSetup = 0L, lAlarm = 0L, lFault = 0L, lIndirect = 0L;

                    int iOperations = 1;

                    try
                    {
                        lWorking = new Long( ( String ) a_oMessage.get( "WORKING" ) ).longValue();
                    }
                    catch( Exception e )
                    {}
                    try
                    {
                        lPositioning = new Long( ( String ) a_oMessage.get( "POSITIONING" ) ).longValue();
                    }
                    catch( Exception e )
                    {}
                    try
                    {
                        lWait = new Long( ( String ) a_oMessage.get( "WAIT" ) ).longValue();
                    }
                    catch( Exception e )
                    {}
                    try
                    {
                        lReady = new Long( ( String ) a_oMessage.get( "READY" ) ).longValue();
                    }
                    catch( Exception e )
                    {}

                    try
                    {
                        lOn = new Long( ( String ) a_oMessage.get( "ON" ) ).longValue();
                    }
                    catch( Exception e )
                    {}
                    try
                    {
                        lSetup = new Long( ( String ) a_oMessage.get( "SETUP" ) ).longValue();
                    }
                    catch( Exception e )
                    {}
                    try
                    {
                        lAlarm = new Long( ( String ) a_oMessage.get( "ALARM" ) ).longValue();
                    }
                    catch( Exception e )
                    {}
                    try
                    {
                        lFault = new Long( ( String ) a_oMessage.get( "FAULT" ) ).longValue();
                    }
                    catch( Exception e )
                    {}

                    long lDuration = lWorking + lPositioning + lWait + lReady + lOn + lSetup + lAlarm
                            + lFault;

                    // Same completion rule as the direct branch; with no phase the smart flag is 0
                    // here.
                    int iObjectCompleted = 1;

                    if( sType.equalsIgnoreCase( "SUSPENSION_MSG" ) || sType.equalsIgnoreCase( "SHUTDOWN_MSG" )
                            || sType.equalsIgnoreCase( "JOB_EVENT" ) || iSmart == 1 )
                    {
                        iObjectCompleted = 0;
                        iOperations = 0;
                    }

                    // Empty strings rather than null, so the order column receives "" instead of
                    // SQL NULL unless a BOM row supplies null.
                    sJobId = "";
                    sCustomerOrderId = "";

                    String sBarcode = "";
                    String sJobType = "";
                    String sBarcodes = a_oMessage.getProperty( "BARCODE", "" );

                    String[] sBarcodeArray = sBarcodes.split( "\\|" );

                    int iNumBarcodes = sBarcodeArray.length;

                    // Only the last entry of BARCODE is looked up, so "A|B" uses "B"; an empty
                    // BARCODE is looked up as an empty string.
                    sBarcode = sBarcodeArray[ iNumBarcodes - 1 ];

                    sSqlQuery = m_oSqlProperties.getProperty( "select_barcode" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sBarcode );

                    oResultSet = oPreparedStatement.executeQuery();

                    // The last returned row's description wins; no row makes both description and
                    // job "unknown".
                    while( oResultSet.next() )
                    {
                        sBarcodeDescription = oResultSet.getString( "description" );
                    }

                    if( sBarcodeDescription == null )
                    {
                        if( m_oLogger != null )
                            m_oLogger.LogWarning( "UNKNOWN BARCODE: " + sBarcode );

                        sBarcodeDescription = "unknown";
                        sJobId = "unknown";
                    }

                    // Job and lot barcodes set job id, type and description. When the job is
                    // missing the order is searched by barcode, and with no order the id stays
                    // empty because no job row supplied a type.
                    if( sBarcodeDescription.equalsIgnoreCase( "job" )
                            || sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                    {
                        // ricavo il job
                        sSqlQuery = m_oSqlProperties.getProperty( "select_job" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, "%" + sBarcode + "%" );

                        oResultSet = oPreparedStatement.executeQuery();

                        if( oResultSet.next() )
                        {
                            sJobId = oResultSet.getString( "id" );
                            sJobType = oResultSet.getString( "type" );
                            sJobDescription = oResultSet.getString( "description" );
                        }
                        else
                        {
                            sJobId = "unknown";

                            sSqlQuery = m_oSqlProperties.getProperty( "select_customer_order_by_barcode" );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, "%" + sBarcode + "%" );

                            oResultSet = oPreparedStatement.executeQuery();

                            if( oResultSet.next() )
                            {
                                sCustomerOrderId = oResultSet.getString( "id" );
                            }
                            else
                            {
                                if( sJobType.equalsIgnoreCase( "job" ) )
                                    sCustomerOrderId = sJobId;
                            }
                        }

                    }
                    else if( sBarcodeDescription.equalsIgnoreCase( "unknown" ) )
                    {
                        ;
                    }
                    else
                    // cerco il bom corrispondente al barcode e al level
                    {
                        // Other barcodes take BOM id, job and order from the last row of
                        // select_bom; no row keeps the empty job and order strings.
                        sSqlQuery = m_oSqlProperties.getProperty( "select_bom" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sBarcode );

                        oResultSet = oPreparedStatement.executeQuery();

                        while( oResultSet.next() )
                        {
                            lBomId = oResultSet.getLong( "id" );
                            sJobId = oResultSet.getString( "job_id" );
                            sCustomerOrderId = oResultSet.getString( "customer_order_id" );
                        }
                    }

                    // Same 31-parameter insert as the direct branch, with an empty phase id and no
                    // phase description; its returned row is not read.
                    sSqlQuery = m_oSqlProperties.getProperty( "insert_user_activity_event" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setLong( 1, lTime );
                    oPreparedStatement.setDate( 2, oEventDate );
                    oPreparedStatement.setTime( 3, oEventTime );
                    oPreparedStatement.setLong( 4, lWorking );
                    oPreparedStatement.setLong( 5, lPositioning );
                    oPreparedStatement.setLong( 6, lWait );
                    oPreparedStatement.setLong( 7, lReady );
                    oPreparedStatement.setLong( 8, lSetup );
                    oPreparedStatement.setLong( 9, lAlarm );
                    oPreparedStatement.setLong( 10, lOn );
                    oPreparedStatement.setLong( 11, lFault );
                    oPreparedStatement.setString( 12, sBarcode );
                    oPreparedStatement.setString( 13, sBarcodeDescription );
                    oPreparedStatement.setInt( 14, iOperations );
                    oPreparedStatement.setLong( 15, lDuration );
                    oPreparedStatement.setString( 16, sUserId );
                    oPreparedStatement.setString( 17, sUserName );
                    oPreparedStatement.setString( 18, sPhaseId );
                    oPreparedStatement.setString( 19, sPhaseDescription );
                    oPreparedStatement.setString( 20, sMachineId );
                    oPreparedStatement.setString( 21, sMachineDescription );
                    oPreparedStatement.setInt( 22, iObjectCompleted );

                    oPreparedStatement.setString( 23, sJobId );
                    oPreparedStatement.setString( 24, sJobDescription != null ? sJobDescription : null );

                    if( lBomId != 0L )
                        oPreparedStatement.setLong( 25, lBomId );
                    else
                        oPreparedStatement.setNull( 25, Types.BIGINT );
                    oPreparedStatement.setString( 26, sBomLevel );
                    oPreparedStatement.setNull( 27, Types.BIGINT );
                    // A null order id, possible only from the BOM lookup, is stored as SQL NULL.
                    if( sCustomerOrderId != null )
                        oPreparedStatement.setString( 28, sCustomerOrderId );
                    else
                        oPreparedStatement.setNull( 28, Types.VARCHAR );

                    if( sInsertType.equalsIgnoreCase( "manual" ) )
                        oPreparedStatement.setInt( 29, 0 );
                    else
                        oPreparedStatement.setInt( 29, 1 );
                    oPreparedStatement.setLong( 30, lIndirect );
                    if( !sGenerator.equals( "" ) )
                        oPreparedStatement.setLong( 31, Long.parseLong( sGenerator ) );
                    else
                        oPreparedStatement.setNull( 31, Types.BIGINT );

                    oResultSet = oPreparedStatement.executeQuery();
                }
            }

            catch( Exception e )
            {
                // Any exception not caught by an inner handler ends processing of the message
                // here, skipping every later step.
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error in saving message ", e );
                else
                    e.printStackTrace();
            }
            finally
            {
                try
                {
                    // Only the statement and result set these variables refer to last are closed
                    // here; each step replaced them as it went.
                    if( oPreparedStatement != null )
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                }
                catch( Exception oEx )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oEx );
                    else
                        oEx.printStackTrace();
                }

                try
                {
                    if( oResultSet != null )
                        oResultSet.close();
                    oResultSet = null;
                }
                catch( Exception oEx )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oResultSet.close ", oEx );
                    else
                        oEx.printStackTrace();
                }

                try
                {
                    // The method's result comes from closeConnection and overwrites any earlier
                    // value of isHandled.
                    isHandled = m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception oEx )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown(
                                "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oEx );
                    else
                        oEx.printStackTrace();
                }
            }
        }

        return isHandled;
    }

  /** Handles job advancement during production events. */
  private boolean setJobAdvancement(Element xEvent, String sJobId, String sPhaseId,
                                    long lBOMId, String sCurrentTime, int iJobState,
                                    String sCustomerOrderId, String sBarcodeDescription,
                                    String sGenerator)
  {
    // Decides what a completed operation closes. The phase row gives its close_parent and final
    // flags, level and time category; one of three cases then runs: close the whole job by
    // counting final events, close a parent BOM node through closeParent, or close the job or
    // customer order directly on a final phase. A cut notice may be mailed first. Returns the
    // result of the last close call made, false when none is made.
    if(this.m_oLogger != null)
    {
        this.m_oLogger.LogDebug("Start setting job advancement...");
    }
    boolean bRetVal = false;
    PreparedStatement oPreparedStatement = null;
    ResultSet oJobs = null;
    String sSqlQuery = "";

    Connection oConnection = null;
    oConnection = this.m_oDatabaseManager.getConnection();
    if( oConnection != null )
    {
        try
        {
            long lParentId = 0;
            String sPhaseDescription = "";
            String sLevel = "";
            int iCloseParent = 0;
            int iFinal = 0;
            String sTimeCategory = "";
            String sOperationsNumberId = "";

            // If several rows come back the last wins; no row leaves level and category empty and
            // final 0, so nothing is closed.
            sSqlQuery = this.m_oSqlProperties.getProperty("select_phase_and_pt");
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

            oPreparedStatement.setString(1, sPhaseId);
            oJobs = oPreparedStatement.executeQuery();

            while (oJobs.next())
            {
              sPhaseDescription = oJobs.getString("description");
              sLevel = oJobs.getString("sub_assembly_level_id");
              iCloseParent = oJobs.getInt("close_parent");
              iFinal = oJobs.getInt("final");
              sTimeCategory = oJobs.getString("time_category_id");
              sOperationsNumberId = oJobs.getString("operations_number_id");
            }
            oPreparedStatement.close();


            // Cut notice: for a final phase in the "id_cut" time category above item level, the
            // first cut scheduling row for today supplies the scheduled item id and the
            // recipients.
            if(sTimeCategory.equalsIgnoreCase("id_cut") && iFinal == 1 && !sLevel.equalsIgnoreCase("item"))
            {
                sSqlQuery = this.m_oSqlProperties.getProperty("select_cut_scheduling");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                java.util.Date utilDate = new java.util.Date();
                Date curdate = new Date(utilDate.getTime());
                oPreparedStatement.setDate(1, curdate);
                oJobs = oPreparedStatement.executeQuery();
                if (oJobs.next())
                {
                    String sSceduledItemId = oJobs.getString("id");
                    // get_co_notification is keyed by customer order and scheduled item, so the
                    // notice goes out once per pair.
                    sSqlQuery = this.m_oSqlProperties.getProperty("get_co_notification");
                    // send the cut start mail only once per customer order and scheduled item
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sCustomerOrderId);
                    oPreparedStatement.setString(2, sSceduledItemId);
                    ResultSet oDBCo = oPreparedStatement.executeQuery();
                    // Any stored notification row for this order and scheduled item means the mail
                    // was already sent.
                    boolean sAlreadyCut = false;

                    while(oDBCo.next())
                    {
                      sAlreadyCut = true;
                    }
                    
                    if(!sAlreadyCut)
                    {
                        this.m_oLogger.LogInfo("INIZIO TAGLIO PER LA COMMESSA "+sCustomerOrderId);
                        String sRecipients = oJobs.getString("recipients");
                        MessageFormat oMessageFormatter = new MessageFormat(this.m_oResourceBundle.get("cut_message.pattern") );
                        // The message gets the event date string, the event's event_time attribute
                        // and the order id; the subject gets the order id only.
                        String[] sMessageParams = { sCurrentTime, xEvent.getAttributeValue("event_time"), sCustomerOrderId };
                        MessageFormat oMessageFormatter2 = new MessageFormat(this.m_oResourceBundle.get("cut_subject.pattern") );
                        String[] sMessageParams2 = {sCustomerOrderId};
                        String sText = oMessageFormatter.format( sMessageParams );
                        String sSubject = oMessageFormatter2.format( sMessageParams2 );

                        this.sendMail(sRecipients, sText, sSubject);
                        
                        sSqlQuery = this.m_oSqlProperties.getProperty("insert_co_notification");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sCustomerOrderId);
                        oPreparedStatement.setString(2, sSceduledItemId);
                        // The stored time is the date string, a space and event_time. sendMail
                        // logs its own failures and does not throw, so this row is written whether
                        // or not the mail went out.
                        oPreparedStatement.setString(3, sCurrentTime+" "+xEvent.getAttributeValue("event_time")); 
                        oPreparedStatement.execute();
                    }
                    oDBCo.close();     
                }
            }

            // Close by driver: with a known job and a final phase that closes its parent, the job
            // closes once the final events counted for this phase and job reach the planned
            // quantity and the job is not in state 3. Piece-level phases take the job's
            // num_pieces, other levels count pieces with the level as both bounds. 10 planned and
            // 10 counted closes it; a quantity of 0 closes it at once.
            if(this.m_oNOS2Configuration.isCloseJobByDriver() && !sJobId.equalsIgnoreCase("unknown")
               && iFinal == 1 && iCloseParent == 1)
            {
                  int iDone = 0;
                  int iQuantity = 0;

                  // get_num_events_final2 is bound with phase then job; only the first row's
                  // num_eventi is read.
                  sSqlQuery = this.m_oSqlProperties.getProperty("get_num_events_final2");
                  oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                  oPreparedStatement.setString(1, sPhaseId);
                  oPreparedStatement.setString(2, sJobId);

                  oJobs = oPreparedStatement.executeQuery();

                  if (oJobs.next())
                  {
                    iDone = oJobs.getInt("num_eventi");
                  }

                  if( sLevel.equalsIgnoreCase("piece") )
                  {
                    sSqlQuery = this.m_oSqlProperties.getProperty("select_job_2");
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                    oPreparedStatement.setString(1, sJobId);

                    oJobs = oPreparedStatement.executeQuery();

                    if (oJobs.next())
                    {
                      iQuantity = oJobs.getInt("num_pieces");
                    }
                  }
                  else
                    iQuantity = getNumJobPhasePieces(sJobId, sPhaseId, sLevel, sLevel);

                  // closeJob's result becomes the method's result only when the close condition
                  // holds.
                  if(iDone >= iQuantity && iJobState != 3)
                    bRetVal = closeJob(sJobId);
            }
            else if(!sLevel.equalsIgnoreCase("job") && lBOMId != 0)
            {
        			sSqlQuery = this.m_oSqlProperties.getProperty("select_parent_by_bom_id");
        			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
        			
        			oPreparedStatement.setLong(1, lBOMId);
        			oJobs = oPreparedStatement.executeQuery();
        			
        			while (oJobs.next())
        			{
        				lParentId = oJobs.getLong("parent_id");
        			}
        			oPreparedStatement.close();
        			
        		  if( iFinal == 1 && iCloseParent == 1)
        			  bRetVal = closeParent( xEvent, sLevel, sJobId, lParentId, sPhaseId, sPhaseDescription, iJobState, sCustomerOrderId, sCurrentTime, sBarcodeDescription, sGenerator );
            }
            else if(iFinal == 1)
            {
                ResultSet oJobs2 = null;
                try
                {
                    boolean bNotClose = false;
  	            if( !sBarcodeDescription.equals("") )
  	            {
  	                if( sBarcodeDescription.equalsIgnoreCase("lot") )
  	                {
  	                  // The job row supplies its state and the not_close flag; a job in state 3 or
  	                  // 4 is left as it is.
  	                  sSqlQuery = this.m_oSqlProperties.getProperty("select_job_2");
  	                  oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

  	                  oPreparedStatement.setString(1, sJobId);

  	                  oJobs2 = oPreparedStatement.executeQuery();

  	                  while (oJobs2.next())
  	                  {
  	                    int iState = oJobs2.getInt("state");
  	                    // bNotClose from the last row read decides whether the job's orders below
  	                    // are examined at all.
  	                    bNotClose = oJobs2.getBoolean("not_close");

  	                    if( iState != 3 && iState != 4 && bNotClose==false)
  	                      bRetVal = closeJob(sJobId);
  	                  }

  	                  if(bNotClose==false)
  	                  {
  	                    // Each row describes one order of the job with its structure counts and
  	                    // state.
  	                    sSqlQuery = this.m_oSqlProperties.getProperty("select_customer_order_by_job");
  	                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

  	                    oPreparedStatement.setString(1, sJobId);

  	                    oJobs2 = oPreparedStatement.executeQuery();

  	                    while (oJobs2.next())
  	                    {
                              int iNumStructuresInThisJob = oJobs2.getInt("num_structures_in_this_job");
  	                      int iNumStructuresInJob = oJobs2.getInt("num_structures_in_job");
  	                      int iNumStructures = oJobs2.getInt("num_structures");
  	                      int iState = oJobs2.getInt("state");
  	                      String sOrderId = oJobs2.getString("customer_order_id");

  	                      // An order closes only when all its structures are in jobs. If this job
  	                      // holds all of them it closes directly; otherwise every job of the order
  	                      // must be in state 3 or 4. 5 structures, 5 in jobs and 5 in this job
  	                      // closes it; 5, 5 and 3 checks the other jobs.
  	                      if( iNumStructuresInJob == iNumStructures )
  	                      {  
                                    if(iNumStructuresInJob == iNumStructuresInThisJob)
                                    {
                                        if( iState != 3 && iState != 4 )
                                        {
                                              bRetVal = closeCustomerOrder2(sOrderId, sCurrentTime);
                                        }
                                    }
                                    else
                                    {
                                        // The other jobs of the order are read so that a single
                                        // open job can keep the order open.
                                        sSqlQuery = this.m_oSqlProperties.getProperty("select_jobs_by_customer_order");
                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

                                        oPreparedStatement.setString(1, sOrderId);

                                        ResultSet oOrderJobs = oPreparedStatement.executeQuery();

                                        boolean bCloseCO = true;

                                        // One job outside states 3 and 4 keeps the order open; the
                                        // loop still reads every job.
                                        while (oOrderJobs.next())
                                        {
                                          int iThisJobState = oOrderJobs.getInt("state");
                                          if( iThisJobState != 3 && iThisJobState != 4 )
                                          {
                                              bCloseCO = false;
                                          }
                                        }
                                        if( bCloseCO == true && iState != 3 && iState != 4 )
                                        {
                                              bRetVal = closeCustomerOrder2(sOrderId, sCurrentTime);
                                        }
                                    }
  	                      }
  	                    }
  	                  }
  	                }
  	                else
  	                {
  	                  // closeCustomerOrder2 makes no state or completion check, and when closeJob
  	                  // also runs its result replaces this one.
  	                  bRetVal = closeCustomerOrder2( sCustomerOrderId, sCurrentTime );

  	                  if( sJobId != null && sJobId.equalsIgnoreCase( sCustomerOrderId ) )
  	                    bRetVal = closeJob(sJobId);
  	                }
  	            }
                }
                catch(Exception e)
                {
                  if(this.m_oLogger != null)
                  {
                      this.m_oLogger.LogThrown( "Error: ", e );
                      e.printStackTrace();
                  }
                  else
                      e.printStackTrace();
                }
                finally
                {
                  try
                  {
                    if( oJobs2 != null ) oJobs2.close();
                    oJobs2 = null;
                  }
                  catch( Exception sqle )
                  {
                    if(this.m_oLogger != null)
                    {
                        this.m_oLogger.LogThrown( "Error during oResultSet.close ", sqle );
                    }
                    else
                        sqle.printStackTrace();
                  }
                }
            }

        }
        catch(Exception e)
        {
            if(this.m_oLogger != null)
            {
                this.m_oLogger.LogError("ERROR in setJobAdvancement "+e.getMessage());
                e.printStackTrace();
            }
            else
                e.printStackTrace();
            // A failure outside the inner lot block returns false, even after an earlier close
            // succeeded.
            bRetVal = false;
        }
        finally
        {
            try
            {
                if( oPreparedStatement != null ) oPreparedStatement.close();
                oPreparedStatement = null;
            }
            catch( Exception sqle )
            {
                if(this.m_oLogger != null)
                {
                    this.m_oLogger.LogThrown( "Error during oPreparedStatement.close ", sqle );
                }
                else
                    sqle.printStackTrace();
            }
            try
            {
                if( oJobs != null ) oJobs.close();
                oJobs = null;
            }
            catch( Exception sqle )
            {
                if(this.m_oLogger != null)
                {
                    this.m_oLogger.LogThrown( "Error during oResultSet1.close ", sqle );
                }
                else
                    sqle.printStackTrace();
            }
            try
            {
                this.m_oDatabaseManager.closeConnection( oConnection );
            }
            catch( Exception sqle )
            {
                if(this.m_oLogger != null)
                {
                    this.m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", sqle );
                }
                else
                    sqle.printStackTrace();
            }
        }
    }

    return bRetVal;
  }

    // Builds SMART user activity events for an event, spreading its timestamp and weight across items,
    // jobs or phase levels.
    private boolean insertSmartEvents(Element oEvent, String sLevel, String sType, String sPhaseId, String sPhaseDescription,
            int iJobState, ArrayList oCustomerOrders, String sBarcodeDescription, String sGeneratingEvent) {

        // The saved event is marked through update_user_activity_event and then split into
        // weighted child rows, one per unit of quantity, with timestamps stepping back from the
        // event's own. The phase level picks the source: item rows of the lot or order, the
        // collected customer orders, or BOM rows at the phase level.
        if (m_oLogger != null) m_oLogger.LogDebug("Inserting SMART events...");
        
        boolean iRet = false;
        
        PreparedStatement oPreparedStatement = null;
        
        ResultSet oRS1 = null;
        
        Connection oConnection = null;

        String sSqlQuery = "";
        int iCompleted = 0;
        int iCaptureOperations = 0;
        int iN = 0;
        String sJobId;
        int iJobPieces = 0;
        int iPartPieces = 0;
        int iNumItems = 0;
        String sItemId;
        String sItemBarcode;
        double dItemWeight;
        long lRId;
        int iQuantity;
        long lIterationTime;
        long lDuration;
        String sJobLevel = "";
        String sJobLevel2 = "";
        boolean bCompleted = false;
        int iBomEvents;
        int iNumTotBom;
        ResultSet oRS = null;
        
        if ( (oConnection = m_oDatabaseManager.getConnection()) != null ) {
            try {
                // For lots the key is the event's job_id attribute; for anything else it is its
                // customer_order_id, and the queries below switch between job and order variants
                // on the same test.
                if ( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                    sJobId = oEvent.getAttributeValue("job_id");
                else
                    sJobId = oEvent.getAttributeValue("customer_order_id");
                
                // Children capture operations and count as completed unless the message is a
                // suspension, shutdown or JOB_EVENT. Once a BOM row with all its quantity already
                // recorded is met, both flags drop to 0 and stay 0 for every later row of this
                // call.
                iCaptureOperations = 1;
                iCompleted = 1;
                
                // The timestamp and duration attributes must be numeric; otherwise the outer catch
                // logs the failure before anything is written.
                Long oTimeStamp = Long.valueOf( oEvent.getAttributeValue("timestamp") );
                lIterationTime = oTimeStamp.longValue();
                lDuration = Long.valueOf( oEvent.getAttributeValue("duration") ).longValue();
                
                if ( sType.equalsIgnoreCase( "SUSPENSION_MSG" ) || sType.equalsIgnoreCase( "SHUTDOWN_MSG" ) || sType.equalsIgnoreCase( "JOB_EVENT" ) ) {
                    iCaptureOperations = 0;
                    iCompleted = 0;
                }
                
                // iN counts children inserted; the first child keeps the event's own timestamp and
                // each later one is moved back.
                iN = 0;
                
                if ( sLevel.equalsIgnoreCase( "item" ) ) {
                	if(m_oLogger != null) m_oLogger.LogInfo( "SMART phase: ITEM level" );
                    iJobPieces = 0;
                    
                    // Item counts come from the lot or order variant depending on the description;
                    // the last row's num wins.
                    if ( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                    	sSqlQuery = m_oSqlProperties.getProperty( "select_num_items" );
                    else
                    	sSqlQuery = m_oSqlProperties.getProperty( "select_co_num_items" );

                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString( 1, sJobId );
                    oRS1 = oPreparedStatement.executeQuery();

                    iNumItems = 0;
                    while ( oRS1.next() ) {
                        iNumItems = oRS1.getInt( "num" );
                    }
                    
                    // With no items nothing is written and the saved event stays unmarked.
                    if ( iNumItems != 0 ) {
                        sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        
                        oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue("id") ).longValue() );
                        oPreparedStatement.execute();
                        
                        if ( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                        	iJobPieces = getNumLotPieces( sJobId );
                        else
                        	iJobPieces = getNumCoPieces( sJobId );
                        
                        iPartPieces = 0;
                        
                        ResultSet oRS2 = null;
                        try {
                            if ( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                                sSqlQuery = m_oSqlProperties.getProperty( "select_job_items" );
                            else
                                sSqlQuery = m_oSqlProperties.getProperty( "select_co_items" );

                            // The item rows give item id, barcode, BOM row id and quantity for
                            // each child batch.
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_UPDATABLE);
                            oPreparedStatement.setString( 1, sJobId );
                            oRS2 = oPreparedStatement.executeQuery();

                            while ( oRS2.next() ) {
                                // Weight starts as an equal share, 1/items, and becomes the item's
                                // share of pieces when both counts are non-zero: an item with 30
                                // pieces in a lot of 120 weighs 0.25.
                                dItemWeight = 1 / (double)iNumItems;
                                iPartPieces = 0;

                                sItemId = oRS2.getString( "item_id" );
                                sItemBarcode = oRS2.getString( "barcode" );
                                lRId = oRS2.getLong( "id" );
                                iQuantity = oRS2.getInt( "quantity" );

                                // A zero piece count for the item keeps the equal share.
                                iPartPieces = getNumItemPieces( sItemId );
                                
                                if ( iPartPieces != 0 && iJobPieces != 0 )
                                    dItemWeight = iPartPieces / (double)iJobPieces;

                                if(m_oLogger != null) m_oLogger.LogInfo( "Peso item = " + dItemWeight );
                                
                                oRS = null;
                                bCompleted = false;
                                iBomEvents = 0;
                                
                                try {
                                    sSqlQuery = m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    
                                    oPreparedStatement.setLong( 1, lRId );
                                    oPreparedStatement.setString( 2, sPhaseId );
                                    oRS = oPreparedStatement.executeQuery();
                                    
                                    if( oRS.next() ) {
                                        iBomEvents = oRS.getInt( "num_events" );
                                        
                                        // A row counts as completed when its recorded events for
                                        // the phase reach its quantity, for example quantity 2
                                        // with 2 events.
                                        if ( iQuantity <= iBomEvents ) bCompleted = true;
                                    }
                                }
                                catch(Exception e)
                                {
                                	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                                    else e.printStackTrace();                                
                                }
                                finally
                                {
                                    try {
                                        if ( oRS != null ) oRS.close();
                                        oRS = null;
                                    } 
                                    catch( Exception e ) {
                                    	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oEvents.close ", e );
                                        else e.printStackTrace();
                                    }
                                }
                                
                                // The flags are cleared but never set back, which is what makes
                                // them stick for the rest of the rows.
                                if ( bCompleted ) {
                                    iCompleted = 0;
                                    iCaptureOperations = 0;
                                }

                                // One child per unit of the row's quantity. Each child after the
                                // first moves the timestamp back by duration × weight: with
                                // duration 600,000 and weight 0.25 each step is 150,000 ms. Rows
                                // with quantity 0 write nothing.
                                for ( int i = 0; i < iQuantity; i++ ) {
                                    if ( iN != 0 )
                                    	lIterationTime = (long) (lIterationTime - (lDuration * dItemWeight));

                                    if( setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sLevel, sItemBarcode, dItemWeight,
                                        lIterationTime, lRId, iCaptureOperations, iCompleted, iJobState, sBarcodeDescription, sGeneratingEvent ) )
                                        iN++;
                                }
                            }
                        }
                        catch(Exception e)
                        {
                        	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                            else e.printStackTrace();
                        }
                        finally
                        {
                            try {
                                if ( oRS2 != null ) oRS2.close();
                                oRS2 = null;
                            } 
                            catch( Exception e ) {
                            	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oItems.close ", e );
                                else e.printStackTrace();
                            }
                        }
                    }
                }
                else if ( sLevel.equalsIgnoreCase( "job" ) ) {
                	if(m_oLogger != null) m_oLogger.LogInfo( "SMART phase: JOB level" );
                    iJobPieces = 0;
                                            
                    // Job level: one child per collected customer order, built by
                    // setJobUserActivityEvent rather than per BOM row; no orders means nothing is
                    // written.
                    if ( oCustomerOrders != null )
                        iNumItems = oCustomerOrders.size();
                    else
                        iNumItems = 0;
                    
                    if ( iNumItems != 0 ) {
                        sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        
                        oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue("id") ).longValue() );
                        oPreparedStatement.execute();

                        // The lot piece count is the denominator; each order's weight is its own
                        // pieces over it, or 1/orders when either count is 0, so 40 of 160 pieces
                        // weighs 0.25.
                        iJobPieces = getNumLotPieces( sJobId );
                        
                        ResultSet oRS2 = null;
                        try {
                            Iterator oJobsIterator = oCustomerOrders.iterator();
                            while ( oJobsIterator.hasNext() ) {
                                dItemWeight = 1 / (double)iNumItems;
                                iPartPieces = 0;

                                sItemId = (String)oJobsIterator.next();

                                iPartPieces = getNumCoPieces( sItemId );

                                if ( iJobPieces != 0 && iPartPieces != 0 )
                                    dItemWeight = iPartPieces / (double)iJobPieces;

                                if(m_oLogger != null) m_oLogger.LogInfo( "Peso job = " + dItemWeight );
                                
                                sItemBarcode = "";

                                sSqlQuery = m_oSqlProperties.getProperty( "select_customer_order" );
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    
                                oPreparedStatement.setString( 1, sItemId );
                                oRS2 = oPreparedStatement.executeQuery();

                                // The child's barcode is the order's barcode, empty when the order
                                // row is not found.
                                if ( oRS2.next() )
                                    sItemBarcode = oRS2.getString( "barcode" );

                                if ( iN != 0 )
                                    lIterationTime = (long) (lIterationTime - (lDuration * dItemWeight));


                                // These children always get the description "job", whatever the
                                // scanned barcode's description was.
                                if( setJobUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sItemId, dItemWeight,
                                    lIterationTime, iCaptureOperations, iCompleted, iJobState, sItemBarcode, "job", sGeneratingEvent ) )
                                    iN++;
                            }
                        }
                        catch(Exception e)
                        {
                        	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                            else e.printStackTrace();
                        }
                        finally
                        {
                            try {
                                if ( oRS2 != null ) oRS2.close();
                                oRS2 = null;
                            } 
                            catch( Exception e ) {
                            	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oJobs.close ", e );
                                else e.printStackTrace();
                            }
                        }
                    }
                }
                else if ( sLevel.equalsIgnoreCase( "job" ) );
                else {
                    // Other levels: a level named "X_and_Y" is split into two bounds, the part
                    // before "_and_" and the part after the last underscore, so "frame_and_panel"
                    // gives "frame" and "panel"; a plain level uses itself for both.
                    if(m_oLogger != null) m_oLogger.LogInfo( "SMART phase: " + sLevel + " level" );
                    sJobLevel = sLevel;
                    sJobLevel2 = sLevel;
                    
                    if ( sLevel.contains( "_and_") ) {
                        sJobLevel = sLevel.substring( 0, sLevel.indexOf( "_and_" ) );
                        sJobLevel2 = sLevel.substring( sLevel.lastIndexOf( "_" ) + 1 );
                    }
                    
                    // The number of pieces for the phase becomes the denominator of an equal share
                    // for every child.
                    if ( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                        iNumTotBom = getNumJobPhasePieces( sJobId, sPhaseId, sJobLevel, sJobLevel2 );
                    else
                        iNumTotBom = getNumCoPhasePieces( sJobId, sPhaseId, sJobLevel, sJobLevel2 );
                    
                    if ( iNumTotBom != 0 ) {
                        sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        
                        oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue("id") ).longValue() );
                        oPreparedStatement.execute();
                        
                        ResultSet oRS2 = null;
                        try {
                            if ( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
                                sSqlQuery = m_oSqlProperties.getProperty( "select_job_pieces" );
                            else
                                sSqlQuery = m_oSqlProperties.getProperty( "select_co_pieces2" );

                            // Bound with the two level bounds and then the job or order id; each
                            // row is one BOM row at those levels.
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_UPDATABLE);
                            oPreparedStatement.setString( 1, sJobLevel );
                            oPreparedStatement.setString( 2, sJobLevel2 );
                            oPreparedStatement.setString( 3, sJobId );
                            oRS2 = oPreparedStatement.executeQuery();
                            
                            while( oRS2.next() ) {
                                lRId = oRS2.getLong("id");
                                iQuantity = oRS2.getInt( "quantity" );
                                sItemBarcode = oRS2.getString( "barcode" );
                                // The BOM row's own sub-assembly level is passed as the child's
                                // level.
                                sItemId = oRS2.getString( "sub_assembly_level_id" );
                                
                                oRS = null;
                                bCompleted = false;
                                iBomEvents = 0;
                                
                                try {
                                    sSqlQuery = m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    
                                    oPreparedStatement.setLong( 1, lRId );
                                    oPreparedStatement.setString( 2, sPhaseId );
                                    oRS = oPreparedStatement.executeQuery();
                                    
                                    if( oRS.next() ) {
                                        iBomEvents = oRS.getInt( "num_events" );
                                        
                                        if ( iQuantity <= iBomEvents ) bCompleted = true;
                                    }
                                }
                                catch(Exception e)
                                {
                                	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                                    else e.printStackTrace();
                                }
                                finally
                                {
                                    try {
                                        if ( oRS != null ) oRS.close();
                                        oRS = null;
                                    } 
                                    catch( Exception e ) {
                                    	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                                        else e.printStackTrace();
                                    }
                                }
                                
                                if ( bCompleted ) {
                                    iCompleted = 0;
                                    iCaptureOperations = 0;
                                }
                                
                                // Every child weighs 1/total, so with 8 pieces each gets an eighth
                                // of every time bucket and of the duration.
                                dItemWeight = 1 / (double)iNumTotBom;

                                for ( int i = 0; i < iQuantity; i++ ) {
                                    if ( iN != 0 )
                                    	lIterationTime = (long) (lIterationTime - (lDuration * dItemWeight));
                                    
                                    if( setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sItemId, sItemBarcode, dItemWeight,
                                        lIterationTime, lRId, iCaptureOperations, iCompleted, iJobState, sBarcodeDescription, sGeneratingEvent ) )
                                        iN++;
                                }
                            }
                        }
                        catch(Exception e)
                        {
                        	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                            else e.printStackTrace();

                        }
                        finally
                        {
                            try {
                                if ( oRS2 != null ) oRS2.close();
                                oRS2 = null;
                            } 
                            catch( Exception e ) {
                            	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPieces.close ", e );
                                else e.printStackTrace();
                            }
                        }
                    }
                    else {
                        // When the phase piece count is 0 the job's item count from
                        // select_job_num_items is used instead, and children are built from the
                        // job's item rows with weight 1/count; a count of 0 writes nothing.
                        sSqlQuery = m_oSqlProperties.getProperty( "select_job_num_items" );
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_UPDATABLE);
                        oPreparedStatement.setString( 1, sJobId );
                        ResultSet oResultSet = oPreparedStatement.executeQuery();
                        
                        if ( oResultSet.next() )
                            iNumTotBom = oResultSet.getInt( 1 );
                        
                        if ( iNumTotBom != 0 ) {
                            sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                            oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue("id") ).longValue() );
                            oPreparedStatement.execute();

                            ResultSet oRS2 = null;
                            try {
                                sSqlQuery = m_oSqlProperties.getProperty( "select_job_items" );
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_UPDATABLE);
                                oPreparedStatement.setString( 1, sJobId );
                                oRS2 = oPreparedStatement.executeQuery();

                                while( oRS2.next() ) {
                                    lRId = oRS2.getLong("id");
                                    iQuantity = oRS2.getInt( "quantity" );
                                    sItemBarcode = oRS2.getString( "barcode" );
                                    sItemId = oRS2.getString( "sub_assembly_level_id" );

                                    oRS = null;
                                    bCompleted = false;
                                    iBomEvents = 0;

                                    try {
                                        sSqlQuery = m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
                                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);

                                        oPreparedStatement.setLong( 1, lRId );
                                        oPreparedStatement.setString( 2, sPhaseId );
                                        oRS = oPreparedStatement.executeQuery();

                                        if( oRS.next() ) {
                                            iBomEvents = oRS.getInt( "num_events" );

                                            if ( iQuantity <= iBomEvents ) bCompleted = true;
                                        }
                                    }
                                    catch(Exception e) {
                                    	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                                        else e.printStackTrace();
                                    }
                                    finally {
                                        try {
                                            if ( oRS != null ) oRS.close();
                                            oRS = null;
                                        } 
                                        catch( Exception e ) {
                                        	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                                            else e.printStackTrace();
                                        }
                                    }

                                    if ( bCompleted ) {
                                        iCompleted = 0;
                                        iCaptureOperations = 0;
                                    }

                                    dItemWeight = 1 / (double)iNumTotBom;

                                    for ( int i = 0; i < iQuantity; i++ ) {
                                        if ( iN != 0 )
                                        	lIterationTime = (long) (lIterationTime - (lDuration * dItemWeight));

                                        if( setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sItemId, sItemBarcode, dItemWeight,
                                                                  lIterationTime, lRId, iCaptureOperations, iCompleted, iJobState, sBarcodeDescription, sGeneratingEvent ) )
                                            iN++;
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                            	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                                else e.printStackTrace();
                            }
                            finally
                            {
                                try {
                                    if ( oRS2 != null ) oRS2.close();
                                    oRS2 = null;
                                } 
                                catch( Exception e ) {
                                	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPieces.close ", e );
                                    else e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e) 
            {
            	if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
                else e.printStackTrace();
            }
            finally
            {
                // Only the last statement prepared and oRS1 are closed here; the per-row result
                // sets were closed in their own finally blocks.
                try {
                    if ( oPreparedStatement != null ) oPreparedStatement.close();
                    oPreparedStatement = null;
                } 
                catch( Exception e ) {
                	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    else e.printStackTrace();
                }

                try {
                    if ( oRS1 != null ) oRS1.close();
                    oRS1 = null;
                } 
                catch( Exception e ) {
                	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                    else e.printStackTrace();
                }
                
                try
                {
                	m_oDatabaseManager.closeConnection( oConnection );
                }
                catch(Exception e) 
                {
                	if( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else e.printStackTrace();
                }
            }
        }

        return iRet;
    }

	/**
	 * Splits the saved event into iN child events when the phase runs in "1-N" mode or the message
	 * reports several operations. Item and sub-assembly levels fill the job's BOM rows in query
	 * order, first only where quantity is still open for the phase, then over all rows if fewer
	 * than iN were written. Job level writes iN equal slices of the event's own barcode. The
	 * source event is marked before its children are written.
	 */
	private boolean insertNEvents( Element oEvent, String sLevel, String sType, int iCloseParent, String sPhaseId, String sPhaseDescription, int iJobState, int iN , String sBarcodeDescription, String sGenerator )
	{
		if( m_oLogger != null ) m_oLogger.LogDebug( "Inserting " + iN + " events..." );
		
		boolean isHandled = false;
		
		Connection oConnection = null;
	    PreparedStatement oPreparedStatement = null;
	    String sSqlQuery = "";
	
	    if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
	    {
	    	try
	    	{
	    		// The job key is always the event's job_id attribute, whatever the barcode
	    		// description.
	    		String sJobId = oEvent.getAttributeValue( "job_id" );
	    		
	    		// Children count operations and completion unless the message is a suspension,
	    		// shutdown or JOB_EVENT; these flags never change per row here.
	    		int iMustIncrementExecutedOperations = 1;
	    		int iMustCompleteExecutedOperation = 1;
	    		
	    		long lBomEventId = 0;
	    		
	    		try
	    		{
	    			// An event without a BOM row has an empty bom_id attribute, which fails to
	    			// parse; the failure is logged and 0 is used, so no row is exempt from the
	    			// count check below.
	    			lBomEventId = Long.valueOf( oEvent.getAttributeValue( "bom_id" ) );
	    		}
	    		catch( Exception e )
	    		{
	    			if( m_oLogger != null )
	    				m_oLogger.LogThrown( "Error: ", e );
	    			else
	    				e.printStackTrace();
	    		}
	    		
	    		String sBarcodeEvent = oEvent.getAttributeValue( "barcode_id" );
	    		// Both values come back from the saved row and must be numeric; the child
	    		// timestamps step back from this one.
	    		long lEventTimestamp = Long.valueOf( oEvent.getAttributeValue( "timestamp" ) );
	    		long lDuration = Long.valueOf( oEvent.getAttributeValue( "duration" ) );
	    		
	    		long lSmartEventTimestamp = lEventTimestamp;
	    		
	    		if( sType.equalsIgnoreCase( "SUSPENSION_MSG" ) ||
	    			sType.equalsIgnoreCase( "SHUTDOWN_MSG" ) ||
	    			sType.equalsIgnoreCase( "JOB_EVENT" ) )
	    		{
	    			iMustCompleteExecutedOperation = 0;
	    			iMustIncrementExecutedOperations = 0;
	    		}
	    		
	    		// The phase's sub-assembly level selects the branch: "item", any other level
	    		// except "job", or "job".
	    		if( sLevel.equalsIgnoreCase( "item" ) )
	    		{
	    			// /////////////////////////////////////////////////////////////
	    			// 1-N phase with operation barcode ITEM
	    			// /////////////////////////////////////////////////////////////
	    			if( m_oLogger != null ) m_oLogger.LogInfo( "1-N phase: ITEM level" );
	    			
					int iJobPieces = 0;
					int iNumItems = 0;
					
					ResultSet oResultSet = null;
					
		    		try
		    		{
	    				// The item count is read on its own; a failure is logged and leaves 0,
	    				// which skips the split.
	    				sSqlQuery = m_oSqlProperties.getProperty( "select_num_items" );
	    				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    				oPreparedStatement.setString( 1, sJobId );
		    				
	    				oResultSet = oPreparedStatement.executeQuery();
	    				
	    				while( oResultSet.next() )
	    					iNumItems = oResultSet.getInt( "num" );
	    			}
	    			catch( Exception e )
	    			{
	    				if( m_oLogger != null )
	    					m_oLogger.LogThrown( "Error: ", e );
	    				else
	    					e.printStackTrace();
	    			}
	    			finally
	    			{
	    				try{ if( oResultSet != null ) oResultSet.close(); oResultSet = null; }  catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", e ); else e.printStackTrace(); }
	    			}
	    			
	    			// No items: nothing is written and the event is not marked.
	    			if( iNumItems != 0 )
	    			{
	    				sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
	    				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    				oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue( "id" ) ) );
	    				oPreparedStatement.execute();
						
						// The denominator depends on the description: lot pieces for "lot",
						// customer order pieces otherwise, both keyed by the job id.
						if( sBarcodeDescription.equalsIgnoreCase( "lot" ) )
							iJobPieces = this.getNumLotPieces( sJobId );
						else
							iJobPieces = this.getNumCoPieces( sJobId );
	    				
	    				// set timestamp for each BOM row
	    				int iEventsInserted = 0;
	    				
	    				ResultSet oItems = null;
	    					
	    				try
	    				{
	    					// A scrollable result set is requested because the second pass rewinds
	    					// it with beforeFirst.
	    					sSqlQuery = m_oSqlProperties.getProperty( "select_job_items" );
	    					oPreparedStatement = oConnection.prepareStatement( sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
	    					oPreparedStatement.setString( 1, sJobId );
	    		    				
	    					oItems = oPreparedStatement.executeQuery();
	    			    			
	    					// First pass: visit the item rows until iN children exist or the rows
	    					// run out.
	    					do
	    					{
	    						if( oItems.next() )
	    						{
	    							// Weight is 1/items unless both piece counts are non-zero, in
	    							// which case it is the item's piece share.
	    							double dItemWeight = 1.0 / iNumItems;
	    							int iItemPieces = 0;
	    							
	    							String sItemId = oItems.getString( "item_id" );
	    							String sItemBarcode = oItems.getString( "barcode" );
	    							long lBomId = oItems.getLong( "id" );
	    							int iQuantity = oItems.getInt( "quantity" );
	    							
	    							// Check if this item is already handled by the User
	    							
	    							boolean isOk = true;
	    							
	    							// The event's own BOM row is exempt from the count; for every
	    							// other row the events already recorded for the phase shrink
	    							// the quantity: quantity 5 with 2 events leaves 3 children,
	    							// while 5 or more events skip the row.
	    							if( lBomEventId != lBomId )
	    							{
		    							ResultSet oEvents = null;
	    								
	    				    			try
	    				    			{
	    				    				sSqlQuery = m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
	    				    				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    				    				oPreparedStatement.setLong( 1, lBomId );
	    				    				oPreparedStatement.setString( 2, sPhaseId );
	    				    				
	    				    				oEvents = oPreparedStatement.executeQuery();
	    				    				
	    				    				while( oEvents.next() )
	    				    				{
	    				    					int iNumEvents = oEvents.getInt( "num_events" );
	    				    					
	    				    					if( iQuantity <= iNumEvents )
	    				    						isOk = false;
	    				    					else
	    				    						iQuantity -= iNumEvents;
	    				    				}
	    				    			}
	    				    			catch( Exception e )
	    				    			{
	    				    				if( m_oLogger != null )
	    				    					m_oLogger.LogThrown( "Error: ", e );
	    				    				else
	    				    					e.printStackTrace();
	    				    			}
	    				    			finally
	    				    			{
	    				    				try{ if( oEvents != null ) oEvents.close(); oEvents = null; }  catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", e ); else e.printStackTrace(); }
	    				    			}
	    							}
	    							
	    							// Rows skipped here may still receive children in the second
	    							// pass.
	    							if( isOk )
	    							{
	    								iItemPieces = this.getNumItemPieces( sItemId );
	    								
	    								if( iItemPieces != 0 && iJobPieces != 0 )
	    									dItemWeight = (double) iItemPieces / (double) iJobPieces;
	    								
	    								if( m_oLogger != null ) m_oLogger.LogInfo( "Peso item = " + dItemWeight );
	    								
	    								for( int j = 0; j < iQuantity; j++ )
	    		    					{
	    		    						// The first child keeps the event's timestamp; each
	    		    						// later one moves back by duration × weight.
	    		    						if( iEventsInserted != 0 )
	    		    							lSmartEventTimestamp = (long) ( lSmartEventTimestamp - ( (double) lDuration * dItemWeight ) );
	    		    						
	    		    						if( this.setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sLevel, sItemBarcode, dItemWeight, lSmartEventTimestamp, lBomId, iMustIncrementExecutedOperations, iMustCompleteExecutedOperation, iJobState, sBarcodeDescription, sGenerator ) )
	    		    							iEventsInserted++;
	    		    						
	    		    						// Stops as soon as iN children exist, even partway
	    		    						// through a row's quantity.
	    		    						if( iEventsInserted >= iN )
	    		    							break;
	    		    					} 
	    							}
	    						}
	    						else
	    							break;
	    					}
	    					while( iEventsInserted < iN );
	    					
	    				
	    				// not enough events inserted: spread the remaining ones over all rows
	    				if( iEventsInserted < iN )
	    				{
		    				// Only the missing children are written on the second pass: iN 10 with
		    				// 7 written leaves 3. Rows are read again from the top without the
		    				// count check, and the timestamp moves back before every child, the
		    				// first included.
		    				iN -= iEventsInserted;
		    				iEventsInserted = 0;
		    				
		    				oItems.beforeFirst();
		    				
		    				while( oItems.next() )
	    					{
	    						double dItemWeight = 1.0;
				    			int iItemPieces = 0;
				    			
				    			String sItemId = oItems.getString( "item_id" );
				    			String sItemBarcode = oItems.getString( "barcode" );
				    			long lBomId = oItems.getLong( "id" );
				    			int iQuantity = oItems.getInt( "quantity" );
				    			iItemPieces = this.getNumItemPieces( sItemId );
				    			
				    			// Here the weight falls back to 1.0, not to an equal share, when
				    			// the item's piece count is 0.
				    			if( iItemPieces != 0 )
				    				dItemWeight = (double) iItemPieces / (double) iJobPieces;
				    			
				    			if( m_oLogger != null ) m_oLogger.LogInfo( "Peso item = " + dItemWeight );
				    			
				    			for( int j = 0; j < iQuantity; j++ )
				    			{
				    				lSmartEventTimestamp = (long) ( lSmartEventTimestamp - ( (double) lDuration * dItemWeight ) );
				    					
				    				if( this.setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sLevel, sItemBarcode, dItemWeight, lSmartEventTimestamp, lBomId, iMustIncrementExecutedOperations, iMustCompleteExecutedOperation, iJobState, sBarcodeDescription, sGenerator ) )
				    					iEventsInserted++;
				    					
				    				if( iEventsInserted >= iN )
				    					break;
				    			}
				    				
				    			if( iEventsInserted >= iN )
				    				break;
	    					}
	    				}
	    				}
	    				catch( Exception e )
	    				{
	    					if( m_oLogger != null )
	    						m_oLogger.LogThrown( "Error: ", e );
	    					else
	    						e.printStackTrace();
	    				}
	    				finally
	    				{
	    					try{ if( oItems != null ) oItems.close(); oItems = null; }  catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oItems.close ", e ); else e.printStackTrace(); }
	    				}
	    			}
	    		}
	    		else if( !sLevel.equalsIgnoreCase( "job" ) )
	    		{
					// /////////////////////////////////////////////////////////////
					// 1-N phase with operation barcode SUB_ASSEMBLY_LEVEL
					// /////////////////////////////////////////////////////////////
	    			if( m_oLogger != null ) m_oLogger.LogInfo( "1-N phase: " + sLevel + " level" );
 
					// The level bounds are split as in insertSmartEvents: "frame_and_panel" gives
					// "frame" and "panel".
					String sLevel1 = sLevel;
					String sLevel2 = sLevel;
					
	    			if( sLevel.contains( "_and_" ) )
	    			{
	    				sLevel1 = sLevel.substring( 0, sLevel.indexOf( "_and_" ) );
	    				sLevel2 = sLevel.substring( sLevel.lastIndexOf( "_" ) + 1 );
	    			}
	    			
	    			ResultSet oResultSet = null;
	    			
	    			// set timestamp for each BOM row
		    		int iEventsInserted = 0;
		    		boolean havePiece = true;
		    		
		    		try
		    		{
	    				// Rows are the job's BOM rows at the two level bounds; scrollable so they
	    				// can be read more than once.
	    				sSqlQuery = m_oSqlProperties.getProperty( "select_job_pieces" );
	    				oPreparedStatement = oConnection.prepareStatement( sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
	    				oPreparedStatement.setString( 1, sLevel1 );
	    				oPreparedStatement.setString( 2, sLevel2 );
	    				oPreparedStatement.setString( 3, sJobId );
	    				
	    				oResultSet = oPreparedStatement.executeQuery();
	    				
	    				// No piece rows: the event is not marked and no children are written; the
	    				// second pass below then finds nothing either.
	    				if( oResultSet.next() == false )
	    					havePiece = false;
	    				
	    				if( havePiece )
	    				{
	    					sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
	    					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    					oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue( "id" ) ) );
	    					oPreparedStatement.execute();
	    						
		    	    		// The cursor is rewound because the emptiness check consumed the first
		    	    		// row.
		    	    		oResultSet.beforeFirst();
	    					
			    			do
			    			{
			    				if( !oResultSet.next() )
			    					break;
			    				
			    				// Check if this item is already handled by the User
			    				
			    				long lBomId = oResultSet.getLong( "id" );
			    				// Each row supplies its own level, which becomes the child's level
			    				// instead of the phase's.
			    				int iQty = oResultSet.getInt( "quantity" );
			    				String sBarcode = oResultSet.getString( "barcode" );
			    				String sBomLevel = oResultSet.getString( "sub_assembly_level_id" );
			    				
			    				boolean isOk = true;

			    				// As in the item case, the event's own BOM row skips the count and
			    				// other rows shrink by the events already recorded for the phase.
			    				if( lBomEventId != lBomId )
								{
					    			ResultSet oEvents = null;
					    			
					    			sSqlQuery = m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
					    			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					    			oPreparedStatement.setLong( 1, lBomId );
					    			oPreparedStatement.setString( 2, sPhaseId );
					    				
					    			oEvents = oPreparedStatement.executeQuery();
					    				
					    			while( oEvents.next() )
					    			{
					    				int iNumEvents = oEvents.getInt( "num_events" );
					    					
					    				if( iQty <= iNumEvents )
					    					isOk = false;
					    				else
					    					iQty -= iNumEvents;
					    			}
								}
			    				
			    				if( isOk )
			    				{
			    					// Every child takes an equal share, 1/iN; with iN 4 each gets
			    					// a quarter of every time bucket and of the duration.
			    					double dTimePerc = 1.0 / iN;
			    					
			    					for( int i = 0; i < iQty; i++ )
						    		{
						    			if( iEventsInserted != 0 )
						    				lSmartEventTimestamp = (long) ( lSmartEventTimestamp - ( (double)lDuration * dTimePerc ) );

						    			if( this.setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sBomLevel, sBarcode, dTimePerc, lSmartEventTimestamp, lBomId, iMustIncrementExecutedOperations, iMustCompleteExecutedOperation, iJobState, sBarcodeDescription, sGenerator ) )
						    				iEventsInserted++;
						    			
						    			if( iEventsInserted >= iN )
						    				break;
			    					}
			    				}
			    			}
			    			while( iEventsInserted < iN );
	    				}
		    			
		    			// not enough events inserted: spread the remaining ones over all rows
		    			if( iEventsInserted < iN )
		    			{
		    				// Only the missing children are written here, each now with a
		    				// 1/remaining share: 3 missing gives a third each.
		    				iN -= iEventsInserted;
		    				iEventsInserted = 0;
		    				
		    				oResultSet.beforeFirst();
		    				
		    				while( oResultSet.next() )
		    	    		{
	    			    			long lBomId = oResultSet.getLong( "id" );
	    			    			int iQty = oResultSet.getInt( "quantity" );
	    			    			String sBarcode = oResultSet.getString( "barcode" );
	    			    			String sBomLevel = oResultSet.getString( "sub_assembly_level_id" );
		
	    			    			for( int i = 0; i < iQty; i++ )
	    			    			{
	    			    				double dTimePerc = 1.0 / iN;
	    			    				
	    			    				if( iEventsInserted != 0 )
	    			    					lSmartEventTimestamp = (long) ( lSmartEventTimestamp - ( (double)lDuration * dTimePerc ) );
	    			    				
	    			    				if( this.setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sBomLevel, sBarcode, dTimePerc, lSmartEventTimestamp, lBomId, iMustIncrementExecutedOperations, iMustCompleteExecutedOperation, iJobState, sBarcodeDescription, sGenerator ) )
	    			    					iEventsInserted++;
	    			    				
	    			    				if( iEventsInserted >= iN )
	    			    					break;
	    			    			}
	    			    				
	    			    			if( iEventsInserted >= iN )
	    			    				break;
		    	    		}
		    			}
		    		}
	    			catch( Exception e )
	    			{
	    				if( m_oLogger != null )
	    					m_oLogger.LogThrown( "Error: ", e );
	    				else
	    					e.printStackTrace();
	    			}
	    			finally
	    			{
	    				try{ if( oResultSet != null ) oResultSet.close(); oResultSet = null; }  catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", e ); else e.printStackTrace(); }
	    			}
	    		}
	    		else
	    		{
	    			// Job level: the event is marked first, then iN equal slices of its barcode
	    			// are written with no BOM row, so each child's order column gets the job id.
	    			sSqlQuery = m_oSqlProperties.getProperty( "update_user_activity_event" );
	    			oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	    			oPreparedStatement.setLong( 1, Long.valueOf( oEvent.getAttributeValue( "id" ) ) );
	    			oPreparedStatement.execute();
	    			
					// /////////////////////////////////////////////////////////////
					// 1-N phase with operation barcode JOB
					// /////////////////////////////////////////////////////////////
	    			
	    			double dTimePerc = 1.0 / iN;
	    			
	    			// With duration 900,000 and iN 3 the children are stamped T, T − 300,000 and T
	    			// − 600,000.
	    			for( int i = 0; i < iN; i++ )
		    		{
		    			if( i != 0 )
		    				lSmartEventTimestamp = (long) ( lSmartEventTimestamp - ( (double)lDuration * dTimePerc ) );
	    	    				
		    			if( this.setUserActivityEvent( oEvent, sPhaseId, sPhaseDescription, sLevel, sBarcodeEvent, dTimePerc, lSmartEventTimestamp, 0, iMustIncrementExecutedOperations, iMustCompleteExecutedOperation, iJobState, sBarcodeDescription, sGenerator ) )
		    				isHandled = false;
		    		}
	    		}
	    	}
	    	catch( Exception e )
	    	{
	    		// Failures here log only the exception message, not its stack trace.
	    		if( m_oLogger != null )
	    			m_oLogger.LogError( "ERROR in insertNEvents: " + e.getMessage() );
	    		else
	    			e.printStackTrace();
			}
	    	finally
	    	{
	    		try{ if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }  catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
	    		try{ m_oDatabaseManager.closeConnection( oConnection ); }   catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
	    	}
	    }
		
		return isHandled;
	}

	/**
	 * Writes one child activity event copied from the saved event Element, with every time bucket
	 * and the duration scaled by dTimePerc. Column 27 links it to the source event id, and column
	 * 28 holds the BOM row's customer order or, with no BOM row, the job id. When the child counts
	 * an operation and a completed object, setJobAdvancement runs for it and can lead back here
	 * through closeParent.
	 */
	private boolean setUserActivityEvent(Element oEvent, String sPhaseId, String sPhaseDescription, String sLevel, 
			String sBarcode, double dTimePerc, long lTimestamp, long lBomId, int iOperations, int iObjectCompleted, 
			int iJobState, String sBarcodeDescription, String sGenerator)
    {
        boolean isHandled = true;

        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Connection oConnection = null;
        
        oConnection = m_oDatabaseManager.getConnection();
        
       	if( oConnection != null )
       	{
	        try
	        {
	        	// Every numeric attribute must parse, so a source row with an empty time column,
	        	// which setRowFields turns into "", fails here before anything is written.
	        	long iEventId = Long.valueOf( oEvent.getAttributeValue( "id" ) );
	        	String sEventDate = oEvent.getAttributeValue( "event_date" );
	        	long lWorking = Long.valueOf( oEvent.getAttributeValue( "working" ) );
	        	long lPositioning = Long.valueOf( oEvent.getAttributeValue( "positioning" ) );
	        	long lWait = Long.valueOf( oEvent.getAttributeValue( "wait" ) );
	        	long lReady = Long.valueOf( oEvent.getAttributeValue( "ready" ) );
	        	long lSetup = Long.valueOf( oEvent.getAttributeValue( "setup" ) );
	        	long lAlarm = Long.valueOf( oEvent.getAttributeValue( "alarm" ) );
	        	long lOn = Long.valueOf( oEvent.getAttributeValue( "online" ) );
	        	long lFault = Long.valueOf( oEvent.getAttributeValue( "fault" ) );
	        	long lDuration = Long.valueOf( oEvent.getAttributeValue( "duration" ) );
	        	String sUserId = oEvent.getAttributeValue( "user_id" );
	        	String sUserName = oEvent.getAttributeValue( "user_name" );
	        	String sMachineId = oEvent.getAttributeValue( "workstation_id" );
	        	String sMachineDescription = oEvent.getAttributeValue( "workstation_description" );
	        	String sJobId = oEvent.getAttributeValue( "job_id" );
	        	String sJobDescription = oEvent.getAttributeValue( "job_description" );
	        	// automatic_insert must hold an integer; it is copied unchanged to the child's
	        	// insert type column.
	        	int sInsertType = Integer.valueOf(oEvent.getAttributeValue("automatic_insert"));
	        	
	        	// Shares are truncated toward zero: duration 600,000 with share 0.25 gives
	        	// 150,000, and a third of 1,000 gives 333. closeParent passes 0.0, so its events
	        	// carry zero times.
	        	long lDurationPerBom = (long) ( ( double ) lDuration * dTimePerc );
	        	
	        	java.sql.Time oEventTime = new java.sql.Time( lTimestamp );
	        	
	        	String sCustomerOrderId = "";
	        	
	        	// The customer order comes from the BOM row, last row winning; it stays empty when
	        	// no row is returned.
	        	if( lBomId != 0 )
	        	{
		        	String sSqlQuery = m_oSqlProperties.getProperty( "select_customer_order_from_bom" );
		        	
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery ); 
			        oPreparedStatement.setLong( 1, lBomId );
			        oResultSet = oPreparedStatement.executeQuery();
			        while( oResultSet.next() )
			        {
			        	sCustomerOrderId = oResultSet.getString( "id" );
			        }
	        	}
	        	
	        	String sSqlQuery = m_oSqlProperties.getProperty( "insert_user_activity_event" );
	        	
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery ); 
				oPreparedStatement.setLong( 1, lTimestamp );
		        // event_date must be in yyyy-mm-dd form for Date.valueOf, the form String.valueOf
		        // gives a java.sql.Date.
		        oPreparedStatement.setDate( 2, java.sql.Date.valueOf( sEventDate ) ); 
		        oPreparedStatement.setTime( 3, oEventTime );

		        oPreparedStatement.setLong( 4, (long) ( ( double ) lWorking * dTimePerc ) ); //working
		        oPreparedStatement.setLong( 5, (long) ( ( double ) lPositioning * dTimePerc ) ); //positioning
		        oPreparedStatement.setLong( 6, (long) ( ( double ) lWait * dTimePerc ) ); //wait
		        oPreparedStatement.setLong( 7, (long) ( ( double ) lReady * dTimePerc ) ); //ready
		        oPreparedStatement.setLong( 8, (long) ( ( double ) lSetup * dTimePerc ) ); //setup
		        oPreparedStatement.setLong( 9, (long) ( ( double ) lAlarm * dTimePerc ) ); //alarm
		        oPreparedStatement.setLong( 10, (long) ( ( double ) lOn * dTimePerc ) ); //on
		        oPreparedStatement.setLong( 11, (long) ( ( double ) lFault * dTimePerc ) ); //fault
		        
		        oPreparedStatement.setString( 12, sBarcode );
		        // Both the barcode description column (13) and the level column (26) receive
		        // sLevel; sBarcodeDescription is only passed on to setJobAdvancement.
		        oPreparedStatement.setString( 13, sLevel );
		        oPreparedStatement.setInt( 14, iOperations );
		        oPreparedStatement.setLong( 15, lDurationPerBom );
		        oPreparedStatement.setString( 16, sUserId ); 
		        oPreparedStatement.setString( 17, sUserName ); 
		        oPreparedStatement.setString( 18, sPhaseId ); 
		        oPreparedStatement.setString( 19, sPhaseDescription ); 
		        oPreparedStatement.setString( 20, sMachineId ); 
		        oPreparedStatement.setString( 21, sMachineDescription ); 
		        oPreparedStatement.setInt( 22, iObjectCompleted );

		        oPreparedStatement.setString( 23, sJobId ); 	
		        oPreparedStatement.setString( 24, sJobDescription ); 
		        
		        if( lBomId != 0 )
		        	oPreparedStatement.setLong( 25, lBomId ); 
		        else
		        	oPreparedStatement.setNull( 25, java.sql.Types.BIGINT );
		        	
		        oPreparedStatement.setString( 26, sLevel );
		        oPreparedStatement.setLong( 27, iEventId );
		        
		        // A child without a BOM row records the job id as its order.
		        if( lBomId != 0 )
		        	oPreparedStatement.setString( 28, sCustomerOrderId );
		        else
		        	oPreparedStatement.setString( 28, sJobId );
		        
		        oPreparedStatement.setInt( 29, sInsertType );
		        // Children carry no indirect time.
		        oPreparedStatement.setInt( 30, 0 );
		        
		        if( ! sGenerator.equals("") )
		        	oPreparedStatement.setLong( 31, Long.parseLong(sGenerator) );
		        else
		        	oPreparedStatement.setNull( 31, java.sql.Types.BIGINT );
		 		     
		        oPreparedStatement.execute();
		        if( m_oLogger != null )
					m_oLogger.LogInfo( "User activity event correctly inserted for object " + lBomId );
		        
		        // Advancement runs only for children that count an operation and a completed
		        // object; the event date string is passed as the current time.
		        if( iOperations != 0 )
		        {
			        if( iObjectCompleted != 0 )
			        {
			        	setJobAdvancement( oEvent, sJobId, sPhaseId, lBomId, sEventDate, iJobState, sCustomerOrderId, sBarcodeDescription, sGenerator );		        	
			        }
		        }
	        }
	        catch (Exception e) 
	        { 
	        	if( m_oLogger != null )
	        		m_oLogger.LogError( "ERROR in setUserActivityEvent: " + e.getMessage() ); 
	        	else
	        		e.printStackTrace(); 
	        }
	        finally
	        {
		        try 
		        { 
		        	if( oPreparedStatement != null )
		        		oPreparedStatement.close();
		        	oPreparedStatement = null;
		        } 
		        catch( Exception e ) 
		        { 
		        	if( m_oLogger != null )
		        		m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
		        	else 
		        		e.printStackTrace(); 
		        }
		        
		        try 
		        { 
		        	if( oResultSet != null )
		        		oResultSet.close();
		        	oResultSet = null;	        	
		        } 
		        catch( Exception e ) 
		        { 
		        	if( m_oLogger != null )
		        		m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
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
        
        return isHandled;
    }

	/**
	 * Writes one child activity event for a whole customer order, scaled like setUserActivityEvent
	 * but with no BOM row, the order id in column 28, the saved event's bom_level as level and
	 * sBarcodeDescription as description. A completed operation advances with BOM 0 and
	 * description "job", which on a final phase, unless the close-by-driver case applies, closes
	 * the order directly.
	 */
	private boolean setJobUserActivityEvent(Element oEvent, String sPhaseId, String sPhaseDescription, 
			String sCustomerOrderId, double dTimePerc, long lTimestamp, int iOperations, int iObjectCompleted, 
			int iJobState, String sBarcode, String sBarcodeDescription, String sGenerator)
    {
        boolean isHandled = true;

        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Connection oConnection = null;
        
        oConnection = m_oDatabaseManager.getConnection();
        
       	if( oConnection != null )
       	{
	        try
	        {
	        	long iEventId = Long.valueOf( oEvent.getAttributeValue( "id" ) );
	        	String sEventDate = oEvent.getAttributeValue( "event_date" );
	        	long lWorking = Long.valueOf( oEvent.getAttributeValue( "working" ) );
	        	long lPositioning = Long.valueOf( oEvent.getAttributeValue( "positioning" ) );
	        	long lWait = Long.valueOf( oEvent.getAttributeValue( "wait" ) );
	        	long lReady = Long.valueOf( oEvent.getAttributeValue( "ready" ) );
	        	long lSetup = Long.valueOf( oEvent.getAttributeValue( "setup" ) );
	        	long lAlarm = Long.valueOf( oEvent.getAttributeValue( "alarm" ) );
	        	long lOn = Long.valueOf( oEvent.getAttributeValue( "online" ) );
	        	long lFault = Long.valueOf( oEvent.getAttributeValue( "fault" ) );
	        	long lDuration = Long.valueOf( oEvent.getAttributeValue( "duration" ) );
	        	String sUserId = oEvent.getAttributeValue( "user_id" );
	        	String sUserName = oEvent.getAttributeValue( "user_name" );
	        	String sMachineId = oEvent.getAttributeValue( "workstation_id" );
	        	String sMachineDescription = oEvent.getAttributeValue( "workstation_description" );
	        	String sJobId = oEvent.getAttributeValue( "job_id" );
	        	String sJobDescription = oEvent.getAttributeValue( "job_description" );
	        	int sInsertType = Integer.valueOf(oEvent.getAttributeValue("automatic_insert"));
	        	// bom_level is read from the saved event, so every order child shares the level of
	        	// the scanned object.
	        	String sLevel = oEvent.getAttributeValue("bom_level");
	        	
	        	// Same truncating scale as setUserActivityEvent: duration 800,000 with share 0.25
	        	// gives 200,000.
	        	long lDurationPerJob = (long) ( ( double ) lDuration * dTimePerc );
	        	
	        	java.sql.Time oEventTime = new java.sql.Time( lTimestamp );
	        	
	        	String sSqlQuery = m_oSqlProperties.getProperty( "insert_user_activity_event" );
	        	
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery ); 
				oPreparedStatement.setLong( 1, lTimestamp );
		        oPreparedStatement.setDate( 2, java.sql.Date.valueOf( sEventDate ) ); 
		        oPreparedStatement.setTime( 3, oEventTime );

		        oPreparedStatement.setLong( 4, (long) ( ( double ) lWorking * dTimePerc ) ); //working
		        oPreparedStatement.setLong( 5, (long) ( ( double ) lPositioning * dTimePerc ) ); //positioning
		        oPreparedStatement.setLong( 6, (long) ( ( double ) lWait * dTimePerc ) ); //wait
		        oPreparedStatement.setLong( 7, (long) ( ( double ) lReady * dTimePerc ) ); //ready
		        oPreparedStatement.setLong( 8, (long) ( ( double ) lSetup * dTimePerc ) ); //setup
		        oPreparedStatement.setLong( 9, (long) ( ( double ) lAlarm * dTimePerc ) ); //alarm
		        oPreparedStatement.setLong( 10, (long) ( ( double ) lOn * dTimePerc ) ); //on
		        oPreparedStatement.setLong( 11, (long) ( ( double ) lFault * dTimePerc ) ); //fault
		        
		        oPreparedStatement.setString( 12, sBarcode );
		        oPreparedStatement.setString( 13, sBarcodeDescription );
		        oPreparedStatement.setInt( 14, iOperations );
		        oPreparedStatement.setLong( 15, lDurationPerJob );
		        oPreparedStatement.setString( 16, sUserId ); 
		        oPreparedStatement.setString( 17, sUserName ); 
		        oPreparedStatement.setString( 18, sPhaseId ); 
		        oPreparedStatement.setString( 19, sPhaseDescription ); 
		        oPreparedStatement.setString( 20, sMachineId ); 
		        oPreparedStatement.setString( 21, sMachineDescription ); 
		        oPreparedStatement.setInt( 22, iObjectCompleted );

		        oPreparedStatement.setString( 23, sJobId ); 	
		        oPreparedStatement.setString( 24, sJobDescription ); 
		        
		        oPreparedStatement.setNull( 25, java.sql.Types.BIGINT );
		        	
		        oPreparedStatement.setString( 26, sLevel );
		        oPreparedStatement.setLong( 27, iEventId );
		        // The order id passed in, not the event's, identifies which order this child
		        // belongs to.
		        oPreparedStatement.setString( 28, sCustomerOrderId );
		        oPreparedStatement.setInt( 29, sInsertType );
		        oPreparedStatement.setInt( 30, 0 );
		        
		        if( ! sGenerator.equals("") )
		        	oPreparedStatement.setLong( 31, Long.parseLong(sGenerator) );
		        else
		        	oPreparedStatement.setNull( 31, java.sql.Types.BIGINT );
		 		     
		        oPreparedStatement.execute();
		        if( m_oLogger != null )
					m_oLogger.LogInfo( "User activity event correctly inserted for job " + sCustomerOrderId );
		        
		        if( iOperations != 0 )
		        {
			        if( iObjectCompleted != 0 )
			        {
			        	setJobAdvancement( oEvent, sJobId, sPhaseId, 0, sEventDate, iJobState, sCustomerOrderId, "job", sGenerator );		        	
			        }
		        }
	        }
	        catch (Exception e) 
	        { 
	        	if( m_oLogger != null )
	        		m_oLogger.LogError( "ERROR in setJobUserActivityEvent: " + e.getMessage() ); 
	        	else
	        		e.printStackTrace(); 
	        }
	        finally
	        {
		        try 
		        { 
		        	if( oPreparedStatement != null )
		        		oPreparedStatement.close();
		        	oPreparedStatement = null;
		        } 
		        catch( Exception e ) 
		        { 
		        	if( m_oLogger != null )
		        		m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
		        	else 
		        		e.printStackTrace(); 
		        }
		        
		        try 
		        { 
		        	if( oResultSet != null )
		        		oResultSet.close();
		        	oResultSet = null;	        	
		        } 
		        catch( Exception e ) 
		        { 
		        	if( m_oLogger != null )
		        		m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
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
        
        return isHandled;
    }

	// Walks up the BOM tree to the node at the given level whose quantity
	// exceeds the number of user activity events recorded for the phase
	private long findParent( long lBomId, int iLevelNumber, String sPhaseId )
	{
		// select_bom_parent is read for lBomId; when the level equals the target, the node is
		// returned if its quantity exceeds its events for the phase, otherwise the search recurses
		// on its parent. A node with quantity 4 and 3 events is returned; 4 and 4 is not. Returns
		// 0 when nothing qualifies or on error, and each level of recursion takes its own
		// connection.
		long lParentId = 0;

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		Connection oConnection = this.m_oDatabaseManager.getConnection();
		if( oConnection != null )
		{
			try
			{
				int iLevel = -1;
				int iQuantity = 0;
				int iNumEvents = 0;
				long lParent = 0;

				String sSqlQuery = this.m_oSqlProperties.getProperty( "select_bom_parent" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				oPreparedStatement.setLong( 1, lBomId );

				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					iLevel = oResultSet.getInt( "level" );
					iQuantity = oResultSet.getInt( "quantity" );
					lParent = oResultSet.getLong( "parent_id" );

					// The count is made for the node being examined, lBomId, not for its parent.
					if( iLevel == iLevelNumber )
					{
						iNumEvents = 0;

						sSqlQuery = this.m_oSqlProperties.getProperty( "select_bom_user_activity_events" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

						oPreparedStatement.setLong( 1, lBomId );
						oPreparedStatement.setString( 2, sPhaseId );

						oResultSet = oPreparedStatement.executeQuery();

						if( oResultSet.next() )
						{
							iNumEvents = oResultSet.getInt( "num_events" );
	
							if( iQuantity > iNumEvents )
							{
								lParentId = lBomId;
	
								break;
							}
						}
					}
					else
					{
						// Recursion replaces lParentId with the result found further up, 0
						// included.
						lParentId = this.findParent( lParent, iLevelNumber, sPhaseId );
					}
				}
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
				{
					this.m_oLogger.LogThrown( "Error in findParent: ", e );
				}
				else
				{
					e.printStackTrace();
				}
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
				catch( Exception inner_e )
				{
					if( m_oLogger != null )
					{
						this.m_oLogger.LogThrown( "Error during oPreparedStatement.close ", inner_e );
					}
					else
					{
						inner_e.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
						oResultSet = null;
					}
				}
				catch( Exception inner_e )
				{
					if( m_oLogger != null )
					{
						this.m_oLogger.LogThrown( "Error during oResultSet.close ", inner_e );
					}
					else
					{
						inner_e.printStackTrace();
					}
				}

				try
				{
					this.m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception inner_e )
				{
					if( m_oLogger != null )
					{
						this.m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", inner_e );
					}
					else
					{
						inner_e.printStackTrace();
					}
				}
			}
		}

		return( lParentId );
	}

	// Walks up the BOM tree to the node at the given level
	private long findParent2( long lBomId, int iLevelNumber, String sPhaseId )
	{
		// Same climb as findParent but without the event count: the first node met at the target
		// level is returned, 0 if none. sPhaseId is only passed along.
		long lParentId = 0;

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;

		Connection oConnection = this.m_oDatabaseManager.getConnection();
		if( oConnection != null )
		{
			try
			{
				int iLevel = -1;
				long lParent = 0;

				String sSqlQuery = this.m_oSqlProperties.getProperty( "select_bom_parent" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				oPreparedStatement.setLong( 1, lBomId );

				oResultSet = oPreparedStatement.executeQuery();

				while( oResultSet.next() )
				{
					iLevel = oResultSet.getInt( "level" );
					lParent = oResultSet.getLong( "parent_id" );

					if( iLevel == iLevelNumber )
					{
						lParentId = lBomId;

						break;
					}
					else
					{
						// Each recursive call opens its own connection, so the depth of the BOM
						// tree sets how many are held at once.
						lParentId = this.findParent2( lParent, iLevelNumber, sPhaseId );
					}
				}
			}
			catch( Exception e )
			{
				if( m_oLogger != null )
				{
					this.m_oLogger.LogThrown( "Error in findParent2: ", e );
				}
				else
				{
					e.printStackTrace();
				}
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
				catch( Exception inner_e )
				{
					if( m_oLogger != null )
					{
						this.m_oLogger.LogThrown( "Error during oPreparedStatement.close ", inner_e );
					}
					else
					{
						inner_e.printStackTrace();
					}
				}

				try
				{
					if( oResultSet != null )
					{
						oResultSet.close();
						oResultSet = null;
					}
				}
				catch( Exception inner_e )
				{
					if( m_oLogger != null )
					{
						this.m_oLogger.LogThrown( "Error during oResultSet.close ", inner_e );
					}
					else
					{
						inner_e.printStackTrace();
					}
				}

				try
				{
					this.m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception inner_e )
				{
					if( m_oLogger != null )
					{
						this.m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", inner_e );
					}
					else
					{
						inner_e.printStackTrace();
					}
				}
			}
		}

		return( lParentId );
	}

	/**
	 * With a parent, every sibling BOM row under it at the given level bounds must have
	 * quantity_done at least its quantity; then a zero-time completed event is written for the
	 * parent in its level's final phase, which may close the next level up. Without a parent, an
	 * item-level phase tries to close the customer order and then, when every item row is done,
	 * the job.
	 */
	private boolean closeParent(Element oEvent, String sLevel, String sJobId, long lParentId, String sPhaseId, String sPhaseDescription, 
			int iJobState, String sCustomerOrderId, String sEventDate, String sBarcodeDescription, String sGenerator)
	{
		boolean isHandled = true;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sSqlQuery;
		Connection oConnection = null;

		if ((oConnection = m_oDatabaseManager.getConnection()) != null)
		{
			try
			{
				if (lParentId != 0)
				{
					String sLevel1 = sLevel;
					String sLevel2 = sLevel;
					
					// The level is split into two bounds as in insertNEvents before the siblings
					// are read.
					if (sLevel.toLowerCase().contains("_and_"))
					{
						sLevel1 = sLevel.substring(0, sLevel.indexOf("_and_"));
						sLevel2 = sLevel.substring(sLevel.lastIndexOf("_")+ 1);
					}			
					//Select all brothers for this
					sSqlQuery = m_oSqlProperties.getProperty("select_bom_brothers");
					
					// Siblings are the BOM rows with this parent between the two level bounds.
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setLong(1, lParentId);
					oPreparedStatement.setString(2, sLevel1);
					oPreparedStatement.setString(3, sLevel2);
					oResultSet = oPreparedStatement.executeQuery();
					
					boolean isAllFinished = true;
					
					while (oResultSet.next())
					{
						long lBomId = oResultSet.getLong("id");
						int iBomQty = oResultSet.getInt("quantity");
						
						int iDone = 0;
						ResultSet oResultSet1 = null;
						
						try
						{
							// get_num_events_per_bom gives quantity_done for one BOM row; last row
							// wins, 0 on no row or error.
							sSqlQuery = m_oSqlProperties.getProperty("get_num_events_per_bom");
						
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setLong(1, lBomId);
							oResultSet1 = oPreparedStatement.executeQuery();
							
							while (oResultSet1.next())
							{
								iDone = oResultSet1.getInt("quantity_done");
							}
						}
						catch (Exception oException)
						{
							if (m_oLogger != null)
								m_oLogger.LogThrown("Error: ", oException);
							else
								oException.printStackTrace();
						}
						finally
						{
							try
							{
								if (oResultSet1 != null)
									oResultSet1.close();
								
								oResultSet1 = null;
							}
							catch (Exception oException)
							{
								if (m_oLogger != null)
									m_oLogger.LogThrown("Error during oResultSet1.close ", oException);
								else
									oException.printStackTrace();
							}
						}
						
						// One sibling with quantity left, for example quantity 3 with 2 done,
						// stops the check and nothing is closed.
						if (iBomQty > iDone)
						{
							isAllFinished = false;
							break;
						}
					}
					
					// All siblings done: the parent's level and barcode are loaded so its event
					// describes the parent itself.
					if (isAllFinished)
					{
						String sParentLevel = "";
						String sParentBarcode = "";
						
						if (m_oLogger != null)
							m_oLogger.LogDebug("CLOSING PARENT " + lParentId + " " + sParentLevel);
						//select level of parent
						sSqlQuery = m_oSqlProperties.getProperty("select_bom_by_id");
						
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setLong(1, lParentId);
						oResultSet = oPreparedStatement.executeQuery();
						
						while (oResultSet.next())
						{
							sParentLevel = oResultSet.getString("sub_assembly_level_id");
							sParentBarcode = oResultSet.getString("barcode");
						}
						
						//SELECT FINAL PHASE FOR CURRENT PARENT
						String sParentPhaseId = "";
						String sParentPhaseDesc = "";
						// If several final phases exist for the parent's level the last is used;
						// none means the current phase is reused for the parent's event.
						sSqlQuery = m_oSqlProperties.getProperty("select_final_phases");
						
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sParentLevel);
						oResultSet = oPreparedStatement.executeQuery();
						
						while (oResultSet.next())
						{
							sParentPhaseId = oResultSet.getString("id");
							sParentPhaseDesc = oResultSet.getString("description");
						}
						
						long lEventTimestamp = Long.valueOf(oEvent.getAttributeValue("timestamp"));
						
						// Share 0.0 writes zero times, while operations and completion are 1, so
						// the parent's event advances the job in turn, one level up per call.
						if (!sParentPhaseId.equalsIgnoreCase(""))
							setUserActivityEvent(oEvent, sParentPhaseId, sParentPhaseDesc, sParentLevel, sParentBarcode, 0.0D, lEventTimestamp, lParentId, 1, 1, iJobState, sBarcodeDescription, sGenerator);
						else
							setUserActivityEvent(oEvent, sPhaseId, sPhaseDescription, sParentLevel, sParentBarcode, 0.0D, lEventTimestamp, lParentId, 1, 1, iJobState, sBarcodeDescription, sGenerator);
					}
				}
				else
				{
					if (sLevel.equalsIgnoreCase("item"))
					{
						// The order is checked first; closeCustomerOrder closes it only when its
						// items are complete and it is not in state 3 or 4.
						closeCustomerOrder(sCustomerOrderId, sEventDate);
						
						if ((iJobState != 3) && (iJobState != 4))
						{
							//SELECT ALL BROTHERS FOR THIS WO ITEM
							sSqlQuery = m_oSqlProperties.getProperty("select_item_brothers");
							
							// Item rows of the job at this level, each checked for its done count
							// as the siblings are above.
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sJobId);
							oPreparedStatement.setString(2, sLevel);
							oResultSet = oPreparedStatement.executeQuery();
							
							boolean isAllFinished = true;
							
							while (oResultSet.next())
							{
								long lBomId = oResultSet.getLong("id");
								int iBomQty = oResultSet.getInt("quantity");
								
								int iDone = 0;
								ResultSet oResultSet1 = null;
								
								try
								{
									sSqlQuery = m_oSqlProperties.getProperty("get_num_events_per_bom");
								
									oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
									oPreparedStatement.setLong(1, lBomId);
									oResultSet1 = oPreparedStatement.executeQuery();
									
									while (oResultSet1.next())
									{
										iDone = oResultSet1.getInt("quantity_done");
									}
								}
								catch (Exception oException)
								{
									if (m_oLogger != null)
										m_oLogger.LogThrown("Error: ", oException);
									else
										oException.printStackTrace();
								}
								finally
								{
									try
									{
										if (oResultSet1 != null)
											oResultSet1.close();
										
										oResultSet1 = null;
									}
									catch (Exception oException)
									{
										if (m_oLogger != null)
											m_oLogger.LogThrown("Error during oResultSet1.close ", oException);
										else
											oException.printStackTrace();
									}
								}
								
								if (iBomQty > iDone)
								{
									isAllFinished = false;
									break;
								}
							}
							
							// The job closes only when every item row of the job at this level is
							// fully done.
							if (isAllFinished)
							{	
								isHandled = closeJob(sJobId);
							}
						}
					}
				}
			}
			catch (Exception oException)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error in closeParent: ", oException);
				else
					oException.printStackTrace();
				
				isHandled = false;
			}
			finally
			{
				try
				{
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					
					oPreparedStatement = null;
				}
				catch (Exception oException)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);
					else
						oException.printStackTrace();
				}

				try
				{
					if (oResultSet != null)
						oResultSet.close();
					
					oResultSet = null;
				}
				catch (Exception oException)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);
					else
						oException.printStackTrace();
				}

				try
				{
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception oException)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);
					else
						oException.printStackTrace();
				}
			}
		}
		
		return isHandled;
	}
	
	/**
	 * Closes a customer order only when it is open, not in state 3 or 4, and check_if_completed
	 * reports at least as many items done as it holds. Closing dates the order with sEventDate,
	 * marks its wi data ready when serial numbers exist, and starts the close reports.
	 */
	private boolean closeCustomerOrder(String sCustomerOrderId, String sEventDate)
	{
		boolean isHandled = true;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		String sSqlQuery;
		Connection oConnection = null;

		if ((oConnection = m_oDatabaseManager.getConnection()) != null)
		{
			try
			{
				int iOrderState = 0;
				//check if current is not cloded or completed
				sSqlQuery = m_oSqlProperties.getProperty("select_customer_order");
				
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sCustomerOrderId);
				oResultSet = oPreparedStatement.executeQuery();
				
				// No order row leaves state 0, which counts as open.
				if (oResultSet.next())
					iOrderState = oResultSet.getInt("state");
				
				if ((iOrderState != 3) && (iOrderState != 4))
				{
					sSqlQuery = m_oSqlProperties.getProperty("check_if_completed");
					
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sCustomerOrderId);
					oResultSet = oPreparedStatement.executeQuery();
					
					if (oResultSet.next())
					{
						int iItemQty = oResultSet.getInt("num_items");
						int iItemDone = oResultSet.getInt("done");
					
						if (m_oLogger != null)
							m_oLogger.LogInfo("NUM. ITEM = " + iItemQty + " done = " + iItemDone);
						
						// For example 6 items with 6 done closes the order; 6 with 5 does not.
						if (iItemQty <= iItemDone)
						{
							if (m_oLogger != null)
								m_oLogger.LogInfo("CLOSING CUSTOMER ORDER " + sCustomerOrderId);
							
							sSqlQuery = m_oSqlProperties.getProperty("update_customer_order");
							
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							// sEventDate must be in yyyy-mm-dd form, or Date.valueOf throws and
							// the outer catch logs it before anything changes.
							oPreparedStatement.setDate(1, Date.valueOf(sEventDate));
							oPreparedStatement.setString(2, sCustomerOrderId);
							oPreparedStatement.execute();
							
							if (m_oLogger != null)
								m_oLogger.LogInfo("Customer Order " + sCustomerOrderId + " correctly closed");
							
							//CHECK IF IN THIS CUSTOMER EXIST SERIAL NUMBER SAVED
							try
							{
								// A failure while checking serial numbers is logged without its
								// cause and does not stop the reports from starting.
								sSqlQuery = m_oSqlProperties.getProperty("select_items_x_serial_numbers_job");
								
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1, sCustomerOrderId);
								oResultSet = oPreparedStatement.executeQuery();
								
								if (oResultSet.next())
								{
									int iSerialNumbers = oResultSet.getInt("serial_numbers");
									
									// At least one serial number is enough for
									// update_customer_order_wi_ready.
									if (iSerialNumbers > 0)
									{
										//at least one
										sSqlQuery = m_oSqlProperties.getProperty("update_customer_order_wi_ready");
										
										oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
										oPreparedStatement.setString(1, sCustomerOrderId);
										oPreparedStatement.execute();
									}
								}
							}
							catch (Exception oException)
							{
								if (m_oLogger != null)
									m_oLogger.LogError("ERROR in closing customer order " + sCustomerOrderId);
							}
							
							
							// The reports object gets the order id through setJobId and is started
							// only after the order has been updated.
							CoReports oCoReports = new CoReports(m_oDatabaseManager, m_oMailManager, m_oLogger, "co_close");
							oCoReports.setJobId(sCustomerOrderId);
							oCoReports.start();
						}
					}
				}
			}
			catch (Exception oException)
			{
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error in closeCustomerOrder: ", oException);
				else
					oException.printStackTrace();
			}
			finally
			{
				try
				{
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					
					oPreparedStatement = null;
				}
				catch (Exception oException)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);
					else
						oException.printStackTrace();
				}

				try
				{
					if (oResultSet != null)
						oResultSet.close();
					
					oResultSet = null;
				}
				catch (Exception oException)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);
					else
						oException.printStackTrace();
				}

				try
				{
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception oException)
				{
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);
					else
						oException.printStackTrace();
				}
			}
		}
		
		return isHandled;
	}

	/**
	 * Closes a customer order with no state or completion check, unlike closeCustomerOrder; the
	 * rest matches it: date from sEventDate, wi data ready when serial numbers exist, close
	 * reports started.
	 */
	private boolean closeCustomerOrder2( String sCustomerOrderId, String sEventDate )
	{
		boolean			bRet = true;
		Connection 		oConnection = null;
		PreparedStatement 	oPreparedStatement = null;
		ResultSet			oResultSet = null;

		if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				if ( m_oLogger != null ) m_oLogger.LogInfo( "CLOSING CUSTOMER ORDER " + sCustomerOrderId );
				
				String sSqlQuery = m_oSqlProperties.getProperty( "update_customer_order" );

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				// sEventDate must be yyyy-mm-dd; otherwise nothing is updated and no report
				// starts.
				oPreparedStatement.setDate( 1, Date.valueOf( sEventDate ) );
				oPreparedStatement.setString( 2, sCustomerOrderId );
				oPreparedStatement.execute();
				
				if ( m_oLogger != null ) m_oLogger.LogInfo( "Customer Order " + sCustomerOrderId + " correctly closed" );

				try 
				{
					//se l'ordine ha numeri di serie aggiorno il customer_order_wi
					int iSerialNumbers;
					// A failure in the serial number step is logged and the reports still start.
					sSqlQuery = m_oSqlProperties.getProperty( "select_items_x_serial_numbers_job" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sCustomerOrderId );
					oResultSet = oPreparedStatement.executeQuery();
					if ( oResultSet.next() )
					{
						iSerialNumbers = oResultSet.getInt( "serial_numbers" );
						if ( iSerialNumbers > 0 )
						{
							sSqlQuery = m_oSqlProperties.getProperty( "update_customer_order_wi_ready" );
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sCustomerOrderId );
							oPreparedStatement.execute();
						}
					}
				}
				catch ( Exception e )
				{
					if ( m_oLogger != null ) m_oLogger.LogError( "ERROR in closing customer order " + sCustomerOrderId );
				}

				//start the customer order close reports
				CoReports oCoReports = new CoReports( m_oDatabaseManager, m_oMailManager, m_oLogger, "co_close" );
				oCoReports.setJobId( sCustomerOrderId );
				oCoReports.start();
				
			}
			catch ( Exception e ) 
			{
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error in closeCustomerOrder2: ", e );
				else e.printStackTrace();
			}
			finally
			{
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }

				try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }

				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
			}
		}

		return bRet;
	}

	/**
	 * Moves the cursor to the next row and copies it into an Element named sRowName, one attribute
	 * per column named by the metadata, values as text and SQL NULL as an empty string. Returns
	 * null when there is no row or on any error.
	 */
	private Element setRowFields( ResultSet oResultSet, String sRowName ) throws SQLException
	{
		Element e = null;

		try
		{
			ResultSetMetaData oResultSetMetaData = oResultSet.getMetaData();
			int iCount = oResultSetMetaData.getColumnCount();

			// The cursor must be before the row to copy; a caller that already moved it gets the
			// following row or null.
			if ( oResultSet.next() )
			{
				e = new Element( sRowName );
				for ( int i=1; i<=iCount; i++ )
				{
					String sColumnName = oResultSetMetaData.getColumnName( i );
					Object oValue = oResultSet.getObject( i );

					if ( oValue != null )
					{
						e.setAttribute( sColumnName, String.valueOf( oValue ) );
					}
					else
					{
						e.setAttribute( sColumnName, "" );
					}
				}
			}
		}
		catch ( Exception ex ) { e = null; if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", ex ); else ex.printStackTrace(); }

		return e;
	}

	/**
	 * Sets the job to state 3 dated today and starts the job close reports; returns false only
	 * when the update or the report start throws.
	 */
	private boolean closeJob( String sJobId )
	{
		boolean			bRet = true;
		Connection 		oConnection = null;
		PreparedStatement 	oPreparedStatement = null;

		if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				if ( m_oLogger != null ) m_oLogger.LogDebug( "CLOSING JOB " + sJobId );
				
				String sSqlQuery = m_oSqlProperties.getProperty( "update_job" );

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				oPreparedStatement.setDate( 1, new Date( new java.util.Date().getTime() ) );
				// State 3 is written unconditionally; any check on the current state is made by
				// the caller.
				oPreparedStatement.setInt( 2, 3 );
				oPreparedStatement.setString( 3, sJobId );
				oPreparedStatement.execute();
				
				JobReports oJobReports = new JobReports( m_oDatabaseManager, m_oMailManager, m_oLogger, "job_close" );
				oJobReports.setJobId( sJobId );
				oJobReports.start();
				
			}
			catch ( Exception e ) 
			{
				bRet = false;
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error in closeJob: ", e );
				else e.printStackTrace();
			}
			finally
			{
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }

				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
			}
		}

		return bRet;
	}

	/**
	 * Piece count of one item from select_item_pieces; the last row wins, and 0 covers no row or
	 * an error, which callers treat as a reason to use a fallback weight.
	 */
	private int getNumItemPieces( String sItemId )
	{
		int iItemPieces = 0;
		Connection 			oConnection = null;
		PreparedStatement 	oPreparedStatement = null;
		ResultSet			oResultSet = null;

		if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				String sSqlQuery = m_oSqlProperties.getProperty( "select_item_pieces" );

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				oPreparedStatement.setString( 1, sItemId );
				oResultSet = oPreparedStatement.executeQuery();
				
				while ( oResultSet.next() )
				{
					iItemPieces = oResultSet.getInt( "num_pieces" );
				}
			}
			catch ( Exception e ) 
			{
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error in getNumItemPieces: ", e );
				else e.printStackTrace();
			}
			finally
			{
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }

				try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }

				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
			}
		}

		return iItemPieces;
	}

	/**
	 * Counts the job's objects for a phase between two level bounds. Some level names switch to a
	 * by-category query, "machining" counts machinings with the job id as only parameter, and for
	 * piece, subpiece and machining the objects in the categories excluded for the phase are
	 * counted and subtracted: 120 pieces with 20 excluded gives 100. Returns 0 when nothing is
	 * found or on error.
	 */
	private int getNumJobPhasePieces( String sJobId, String sPhaseId, String sLevel1, String sLevel2 )
	{
		int iJobPieces = 0;
		Connection 			oConnection = null;
		PreparedStatement 	oPreparedStatement = null;
		ResultSet			oResultSet = null;

		if ( (oConnection = m_oDatabaseManager.getConnection()) != null )
		{
			try
			{
				// The level names tested below are replaced by fixed category values and the query
				// switches to select_job_piece_by_category; test order matters, since "mullion"
				// alone is reached only when the second bound differs.
				String sSqlQuery = m_oSqlProperties.getProperty( "select_num_bom_by_level" );

				//alcuni valori di level1 vengono tradotti negli id delle categorie
				if ( sLevel1.equalsIgnoreCase( "louvre" ) )
				{
					sLevel1 = "8300";
					sLevel2 = "8310";
					sSqlQuery = m_oSqlProperties.getProperty( "select_job_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "mullion" ) && sLevel1.equalsIgnoreCase( sLevel2 ) )
				{
					//in questo caso level1 e level2 si riferiscano a l'id della categoria generica mullioni
					sLevel2 = "8060";
					sLevel1 = "8060";
					sSqlQuery = m_oSqlProperties.getProperty( "select_job_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "transom" ) && sLevel1.equalsIgnoreCase( sLevel2 ) )
				{
					//in questo caso occorre trattare il transom
					sLevel2 = "8070";
					sLevel1 = "8070";
					sSqlQuery = m_oSqlProperties.getProperty( "select_job_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "mullion" ) )
				{
					//in questo caso occorre trattare sia mullioni che transomi
					sLevel1 = "8060";
					sLevel2 = "8070";
					sSqlQuery = m_oSqlProperties.getProperty( "select_job_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "machining" ) )
				{
					//in questo caso devo cercare le lavorazioni
					sSqlQuery = m_oSqlProperties.getProperty( "select_num_machinings" );
				}

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

				oPreparedStatement.setString( 1, sJobId );
				
				// The machining query takes only the job id; every other query also binds the two
				// bounds.
				if ( sLevel1.equalsIgnoreCase( "machining" ) )
				{
				}
				else
				{
					oPreparedStatement.setString( 2, sLevel1 );
					oPreparedStatement.setString( 3, sLevel2 );
				}

				oResultSet = oPreparedStatement.executeQuery();
				
				while ( oResultSet.next() )
				{
					iJobPieces = oResultSet.getInt( 1 );
				}

				//se sono su un calcolo di piece, subpiece o machining devo recuperare le removed x phase
					if ( sLevel1.equalsIgnoreCase( "piece" ) || sLevel1.equalsIgnoreCase( "subpiece" ) || sLevel1.equalsIgnoreCase( "machining" ) )
					{
					//se sono in una di queste condizioni provo a recipere la lista degli elementi da escludere
						String sExcludeList = "";

						// Exclusions apply only to piece, subpiece and machining levels; renamed
						// category levels never match these names. The category ids for the phase
						// are joined into an OR clause, e.g. ids A and B give " and (
						// c.category_id = 'A'  or c.category_id = 'B'  )", appended to the
						// exclusion query.
						oPreparedStatement = oConnection.prepareStatement( m_oSqlProperties.getProperty( "get_exclude_list_by_phase" ) );
						oPreparedStatement.setString( 1, sPhaseId );

						oResultSet = oPreparedStatement.executeQuery();
				
						while ( oResultSet.next() )
						{
							sExcludeList += "c.category_id = '" + oResultSet.getString( "category_id" ) + "' " + ( oResultSet.isLast() ? "" : " or " );
						}
						
						if ( !sExcludeList.equals( "" ) )
						{
							sExcludeList = " and ( " + sExcludeList + " )"; 
							
							int iExcludedPieces = 0;
							if ( sLevel1.equalsIgnoreCase( "machining" ) )
							{
								sSqlQuery = m_oSqlProperties.getProperty( "select_num_machinings_exclude_list" );
							}
							else
							{
								sSqlQuery = m_oSqlProperties.getProperty( "select_num_pieces_exclude_list" );
							}
		
							// The clause is appended to the end of the base exclusion query, whose
							// parameters are bound as in the count above.
							sSqlQuery += sExcludeList;
			
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
			
							oPreparedStatement.setString( 1, sJobId );
							
							if ( sLevel1.equalsIgnoreCase( "machining" ) )
							{
							}
							else
							{
								oPreparedStatement.setString( 2, sLevel1 );
								oPreparedStatement.setString( 3, sLevel2 );
							}
			
							oResultSet = oPreparedStatement.executeQuery();
							
							while ( oResultSet.next() )
							{
								iExcludedPieces = oResultSet.getInt( 1 );
							}
							
							//a questo livello   iJobPieces contiene il totale dei pezzi generici
							iJobPieces = iJobPieces - iExcludedPieces;
						}
					}
			}
			catch ( Exception e ) 
			{
				if ( m_oLogger != null ) m_oLogger.LogThrown( "Error in getNumJobPieces: ", e );
				else e.printStackTrace();
			}
			finally
			{
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }

				try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); else e.printStackTrace(); }

				try { m_oDatabaseManager.closeConnection( oConnection ); }
				catch ( Exception e ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
			}
		}

		return iJobPieces;
	}

	/**
	 * Customer order counterpart of getNumJobPhasePieces with the same level renaming and
	 * exclusion rule, using the _co query variants; here the excluded category ids are bound as
	 * parameters instead of written into the query text.
	 */
	private int getNumCoPhasePieces( String sJobId, String sPhaseId, String sLevel1, String sLevel2 ) {
		
		int iJobPieces = 0;
		String sSqlQuery = "";

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		Connection oConnection = null;
		
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
	
			try {
				// Default query for plain levels; the renaming tests below replace it exactly as
				// in the job variant.
				sSqlQuery = m_oSqlProperties.getProperty( "select_num_bom_by_level_co" );
				
				if ( sLevel1.equalsIgnoreCase( "louvre" ) ) {
					sLevel2 = "8310";
					sLevel1 = "8300";
					
					sSqlQuery = m_oSqlProperties.getProperty( "select_co_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "mullion" ) && sLevel1.equalsIgnoreCase( sLevel2 ) ) {
					sLevel2 = "8060";
					sLevel1 = "8060";
					
					sSqlQuery = m_oSqlProperties.getProperty( "select_co_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "transom" ) && sLevel1.equalsIgnoreCase( sLevel2 ) ) {
					sLevel2 = "8070";
					sLevel1 = "8070";
					
					sSqlQuery = m_oSqlProperties.getProperty( "select_co_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "mullion" ) ) {
					sLevel1 = "8060";
					sLevel2 = "8070";
					
					sSqlQuery = m_oSqlProperties.getProperty( "select_co_piece_by_category" );
				}				
				else if ( sLevel1.equalsIgnoreCase( "machining" ) ) {
					sSqlQuery = m_oSqlProperties.getProperty( "select_num_machinings_co" );
				}
				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );			
				oPreparedStatement.setString( 1, sJobId );
				
				if ( !sLevel1.equalsIgnoreCase( "machining" ) ) {				
					oPreparedStatement.setString( 2, sLevel1 );
					oPreparedStatement.setString( 3, sLevel2 );
				}
				
				oResultSet = ( ResultSet ) oPreparedStatement.executeQuery();
					
				while ( oResultSet.next() )
					iJobPieces = oResultSet.getInt( 1 );
					
				if ( sLevel1.equalsIgnoreCase( "piece" ) || sLevel1.equalsIgnoreCase( "subpiece" ) || sLevel1.equalsIgnoreCase( "machining" )  ) {
				
					int iExcludedPieces = 0;
					String sExcludeList = "";
					List<String> aExcludedCategories = new ArrayList<String>();
					
					oPreparedStatement = oConnection.prepareStatement( m_oSqlProperties.getProperty( "get_exclude_list_by_phase" ) );
					oPreparedStatement.setString( 1, sPhaseId );
		
					oResultSet = ( ResultSet ) oPreparedStatement.executeQuery();
		
					// category ids are bound as parameters after the base query's ones
					while ( oResultSet.next() ) {
						// Each category id is kept in order so the placeholders built alongside
						// can be bound one by one.
						aExcludedCategories.add( oResultSet.getString( "category_id" ) );
						sExcludeList += "c.category_id = ? " + ( ( oResultSet.isLast() )? "" : " or " );
					}
		
					if ( !sExcludeList.equals( "" ) ) {
					
						sExcludeList = " and ( " + sExcludeList + " )";
					
						sSqlQuery = ( ( sLevel1.equalsIgnoreCase( "machining" ) )? m_oSqlProperties.getProperty( "select_num_machinings_exclude_list_co" ) : m_oSqlProperties.getProperty( "select_num_pieces_exclude_list_co" ) );
						sSqlQuery += sExcludeList;
					
						// This log call has no null check, so this path requires a logger.
						m_oLogger.LogInfo( "........................." + sSqlQuery );
		
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sJobId );
						
						// Category parameters follow the base ones: after the job id alone for
						// machining they start at 2, otherwise at 4, so three categories on a
						// piece level use indexes 4, 5 and 6.
						int iParameterIndex = 2;
						
						if ( !sLevel1.equalsIgnoreCase( "machining" ) ) {
							oPreparedStatement.setString( 2, sLevel1 );
							oPreparedStatement.setString( 3, sLevel2 );
							iParameterIndex = 4;
						}
						
						for ( String sCategoryId : aExcludedCategories )
							oPreparedStatement.setString( iParameterIndex++, sCategoryId );
		
						oResultSet = ( ResultSet ) oPreparedStatement.executeQuery();
		
						while ( oResultSet.next() )
							iExcludedPieces = oResultSet.getInt( 1 );
		
						// The subtraction only happens when the phase has at least one excluded
						// category.
						iJobPieces -= iExcludedPieces;
					}
				}			
			} catch ( Exception oException ) {
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getNumJobPieces: ", oException );
				else
					oException.printStackTrace();
			} finally {
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null;} catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException ); else oException.printStackTrace(); }
				try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", oException ); else oException.printStackTrace(); }
				
				try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException ); else oException.printStackTrace(); }
			}
		}
		
		return iJobPieces;
	}

	/**
	 * Lot piece count from select_lot_pieces, last row winning, 0 on no row or error; used as the
	 * weight denominator in the smart and 1-N splits.
	 */
	private int getNumLotPieces( String sJobId ) {
		
		int iLotPieces = 0;
		String sSqlQuery = "";

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		Connection oConnection = null;
		
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
	
			try {
				sSqlQuery = m_oSqlProperties.getProperty( "select_lot_pieces" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				
				oPreparedStatement.setString( 1, sJobId );
				
				oResultSet = ( ResultSet ) oPreparedStatement.executeQuery();
					
				while ( oResultSet.next() )
					iLotPieces = oResultSet.getInt( "num_pieces" );
				
			} catch ( Exception oException ) {
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getNumLotPieces: ", oException );
				else
					oException.printStackTrace();
			} finally {
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null;} catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException ); else oException.printStackTrace(); }
				try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", oException ); else oException.printStackTrace(); }
				
				try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException ); else oException.printStackTrace(); }
			}
		}
		
		return iLotPieces;
	}

	/**
	 * Customer order piece count with the same shape as getNumLotPieces; callers use it both as a
	 * denominator and as one order's share of a lot.
	 */
	private int getNumCoPieces( String sCustomerOrderId ) {
		
		int iCoPieces = 0;
		String sSqlQuery = "";
		
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		Connection oConnection = null;
		
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
	
			try {
				sSqlQuery = m_oSqlProperties.getProperty( "select_co_pieces" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				
				oPreparedStatement.setString( 1, sCustomerOrderId );
				
				oResultSet = ( ResultSet ) oPreparedStatement.executeQuery();
					
				while ( oResultSet.next() )
					iCoPieces = oResultSet.getInt( "num_pieces" );
				
			} catch ( Exception oException ) {
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getNumCoPieces: ", oException );
				else
					oException.printStackTrace();
			} finally {
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException ); else oException.printStackTrace(); }
				try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", oException ); else oException.printStackTrace(); }
				
				try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException ); else oException.printStackTrace(); }
			}
		}
		
		return iCoPieces;
	}

	/**
	 * Sends one mail through the shared MailManager with sender, bcc error recipients and the SMTP
	 * auth flag from the mail configuration. Returns false when anything throws, after logging;
	 * callers ignore the flag.
	 */
	private boolean sendMail( String sRecipients, String sText, String sSubject ) {
		
		boolean isDone = true;

		try {
			Properties oEmailProperties = new Properties();

			oEmailProperties.setProperty( "from", m_oNOS2MailConfiguration.getMailFrom() );
			oEmailProperties.setProperty( "to", sRecipients );
			oEmailProperties.setProperty( "bcc", m_oNOS2MailConfiguration.getBccErrorsRecipients() );
			oEmailProperties.setProperty( "subject", sSubject );
			oEmailProperties.setProperty( "text", sText );
			// The property names "from", "to", "bcc", "subject", "text" and "mail.smtp.auth" are
			// what this method hands to MailManager.send in one Properties object.
			oEmailProperties.setProperty( "mail.smtp.auth", m_oNOS2MailConfiguration.getAuthentication() );

			// Credentials are set on the shared manager before each send, so they always reflect
			// the current mail configuration.
			m_oMailManager.setSmtpUser( m_oNOS2MailConfiguration.getUser() );
			m_oMailManager.setSmtpPassword( m_oNOS2MailConfiguration.getPassword() );
			
			if ( m_oLogger != null )
				m_oLogger.LogInfo( "Sending Mail to " + sRecipients );
			
			m_oMailManager.send( oEmailProperties );

		} catch ( Exception oException ) {
			isDone = false;
			
			if ( m_oLogger != null )
				m_oLogger.LogThrown( "ERROR in sending mail", oException );
			else
				oException.printStackTrace();
		}

		return isDone;
	}
}
