package com.torbevex.nos2.core.event;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.jdom.Element;

/**
 * Handles production event messages: reads the incoming message, resolves
 * phase, machine, job and barcode data, and saves the resulting events.
 */
public class ProductionEventHandler extends MessageHandlerBase
{
    private MailManager m_oMailManager = null;
    private NOS2MailConfiguration m_oNOS2MailConfiguration = null;
    private NOS2Configuration m_oNOS2Configuration = null;
    private Nos2Bundle m_oResourceBundle = null;
    private String m_sLang = null;

    private String m_sMessage = null;

    private long MILLIS4MINUTE = 1000L * 60L;


    public ProductionEventHandler( DatabaseManager a_oDatabaseManager, MailManager a_oMailManager,
                                   Logger a_oLogger, String a_sMessage )
    {
        super( "ProductionHandler", a_oDatabaseManager, a_oLogger );

        this.m_oMailManager = a_oMailManager;

        this.m_oNOS2MailConfiguration = NOS2MailConfiguration.getInstance();
        this.m_oNOS2Configuration = NOS2Configuration.getInstance();

        this.m_sLang = m_oNOS2MailConfiguration.getLang();

        this.m_sMessage = a_sMessage;

        try
        {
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
            if( m_oLogger != null )
                m_oLogger.LogThrown( "ERROR in get resourceBoundle ", e );
            else
                e.printStackTrace();
        }
    }


    public boolean handleProductionEventMsg( Properties a_oMessage )
    {
        boolean isHandled = false;
        String sSqlQuery = null;
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try
            {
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

                lTime = new Long( ( String ) a_oMessage.get( "TIME" ) ).longValue();
                sInsertType = a_oMessage.getProperty( "INSERT_TYPE", "" );
                oEventDate = new java.sql.Date( lTime );
                sSmart = a_oMessage.getProperty( "SMART", "0" );
                oEventTime = new java.sql.Time( lTime );

                sGenerator = a_oMessage.getProperty( "GENERATOR", "" );

                if( m_oLogger != null )
                    m_oLogger.LogDebug( "Handling " + sType + " event..." );


                String sMachineDescription = null;
                String sPhaseDescription = null, sOperatingMode = "1-1", sJobDescription = null;
                String sLevel = "";
                String sBomLevel = "", sCustomerOrderId = null, sJobId = null;
                int iPhaseLevelNum = 0, iMultiBar = 1, iBarcodeLevelNum = 0, iAutomatic = 0;
                int iJobState = 0, iCloseParent = 0, iN = 1;
                long lBomId = 0L;
                int iSmart = 0;
                boolean isDirectPhase = false;

                if( sIbutton != null && !sIbutton.equalsIgnoreCase( "" ) )
                    sUserArray = this.getUser( sIbutton, "IBUTTON" );
                else
                    sUserArray = this.getUser( sUser, sUserType );

                if( sUserArray != null && sUserArray.length > 1 )
                {
                    sUserId = ( String ) sUserArray[ 0 ];
                    sUserName = ( String ) sUserArray[ 1 ];
                }

                // se manca la fase recupero le info della fase di default
                if( sPhaseId == null && sMachineId != null )
                {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_default_phase" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sMachineId );

                    oResultSet = oPreparedStatement.executeQuery();
                    if( oResultSet.next() )
                        sPhaseId = oResultSet.getString( "phase_id" );
                    else
                        sPhaseId = "";
                }

                if( !sPhaseId.equals( "" ) )
                {
                    sSqlQuery = m_oSqlProperties.getProperty( "select_phase" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseId );

                    oResultSet = oPreparedStatement.executeQuery();
                    if( oResultSet.next() )
                    {
                        sPhaseDescription = oResultSet.getString( "description" );
                        sOperatingMode = oResultSet.getString( "operating_mode" );
                        sLevel = oResultSet.getString( "sub_assembly_level_id" );
                        iSmart = oResultSet.getInt( "smart" );

                        isDirectPhase = oResultSet.getInt( "direct" ) != 0;

                        if( isDirectPhase )
                        {
                            sSqlQuery = m_oSqlProperties.getProperty( "select_level" );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sLevel );

                            oResultSet = oPreparedStatement.executeQuery();

                            while( oResultSet.next() )
                                iPhaseLevelNum = oResultSet.getInt( "level" );
                        }
                    }
                    else
                    {
                        if( m_oLogger != null )
                            m_oLogger.LogWarning( "UNKNOWN PHASE: " + sPhaseId );

                        sPhaseDescription = "";
                    }
                }

                if( sMachineId != null && !sMachineId.equals( "" ) )
                {
                    String sMachine = this.getMachine( sMachineId );
                    sMachineDescription = sMachine.substring( 0, ( sMachine.length() - 2 ) );
                    iAutomatic = Integer.valueOf( sMachine.substring( sMachine.length() - 1 ) ).intValue();

                    m_oLogger.LogInfo( "workstation == " + sMachineDescription + "... automatic = " + iAutomatic );

                    if( sMachineDescription == null )
                        sMachineDescription = "";
                }

                if( !sPhaseId.equals( "" ) )
                {
                    if( !isDirectPhase )
                    {
                        if( sMachineId.equals( "" ) )
                        {
                            try
                            {
                                long lDuration = new Long( ( String ) a_oMessage.get( "WORKING" ) )
                                        .longValue();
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
                                if( sInsertType.equalsIgnoreCase( "manual" ) )
                                    oPreparedStatement.setInt( 10, 0 );
                                else
                                    oPreparedStatement.setInt( 10, 1 );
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
                        String sJobDriver = m_oNOS2Configuration.getJobImportProtocolName();
                        sJobId = "";

                        long lItemKey = 0L;
                        String sJobType = "";
                        String sBarcode = ( new String() );
                        String sBarcodes = ( String ) a_oMessage.get( "BARCODE" );
                        String sJobName = ( String ) a_oMessage.get( "JOB_NAME" );
                        String sTotalPieces = a_oMessage.getProperty( "TOTAL_PIECES", "0" );
                        String sTotalWorkings = a_oMessage.getProperty( "TOTAL_WORKINGS", "0" );
                        int iTotalPieces = Integer.parseInt( sTotalPieces );
                        int iTotalWorkings = Integer.parseInt( sTotalWorkings );

                        if( sBarcodes == null )
                            sBarcodes = "";

                        if( sJobDriver.equalsIgnoreCase( "none" ) && ( sBarcodes == null || sBarcodes.equals( "" ) ) )
                            sBarcodes = sJobName;

                        String[] sBarcodeArray = sBarcodes.split( "\\|" );

                        int iNumBarcodes = sBarcodeArray.length;

                        boolean isJobUnknown = false;
                        iBarcodeLevelNum = 0;
                        iMultiBar = 1;
                        ArrayList oCustomerOrders = new ArrayList();

                        for( int j = iNumBarcodes - 1; j >= 0; j-- )
                        {
                            sBarcode = sBarcodeArray[ j ];
                            isJobUnknown = false;

                            if( sBarcode != null && !sBarcode.equals( "" ) && !sBarcode.equals( "1" ) )
                            {
                                // se proviene da FPP
                                if( sJobDriver.equalsIgnoreCase( "fpp2nrl" ) )
                                {
                                    // se il barcode è un UID
                                    if( sBarcode.indexOf( "." ) != -1 )
                                        sBarcode = sBarcode.substring( 0, sBarcode.indexOf( "." ) );
                                }

                                sSqlQuery = m_oSqlProperties.getProperty( "select_barcode" );
                                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                oPreparedStatement.setString( 1, sBarcode );

                                oResultSet = oPreparedStatement.executeQuery();

                                while( oResultSet.next() )
                                {
                                    sBarcodeDescription = oResultSet.getString( "description" );

                                    if( sBarcodeDescription.equalsIgnoreCase( "job" )
                                            && !sBarcode.equalsIgnoreCase( sJobName ) )
                                        sBarcodeDescription = null;
                                }

                                if( sBarcodeDescription == null )
                                {
                                    if( m_oLogger != null )
                                        m_oLogger.LogWarning( "UNKNOWN BARCODE: " + sBarcode );

                                    // se la macchina fornisce un jobname != null and != "" e il driver
                                    // non è fpp2nrl aggiungo automaticamente il job e l'articolo
                                    if( sJobName != null && !sJobName.equals( "" )
                                            && !sJobDriver.equalsIgnoreCase( "fpp2nrl" ) )
                                    {
                                        sSqlQuery = m_oSqlProperties.getProperty( "insert_barcode" );
                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                        oPreparedStatement.setString( 1, sJobName );
                                        oPreparedStatement.setString( 2, "job" );
                                        oPreparedStatement.setString( 3, sJobName );

                                        oPreparedStatement.execute();
                                        oPreparedStatement.close();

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

                                        sSqlQuery = m_oSqlProperties.getProperty( "insert_customer_order_x_barcode" );
                                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                        oPreparedStatement.setString( 1, sJobName );
                                        oPreparedStatement.setString( 2, sJobName );
                                        oPreparedStatement.setString( 3, sJobName );
                                        oPreparedStatement.setString( 4, sJobName );

                                        oPreparedStatement.execute();
                                        oPreparedStatement.close();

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
                                        String sSearchCode = sJobName + "_" + sBarcode.replaceAll( " ", "_" );
                                        oPreparedStatement.setString( 1, sSearchCode );
                                        oPreparedStatement.setString( 2, sJobName );

                                        oResultSet = oPreparedStatement.executeQuery();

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

                                            sSqlQuery = m_oSqlProperties.getProperty( "insert_bom" );
                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                            oPreparedStatement.setLong( 1, lItemKey );
                                            oPreparedStatement.setString( 2, sBarcode );

                                            oResultSet = oPreparedStatement.executeQuery();

                                            if( oResultSet.next() )
                                                lBomId = oResultSet.getLong( 1 );

                                            oPreparedStatement.close();
                                        }

                                        sBarcodeDescription = "item";
                                        sJobId = sJobName;
                                    }
                                    // se la macchina non fornisce un jobname
                                    else
                                    {
                                        sBarcodeDescription = "unknown";
                                        String sJobBarcode = sBarcode;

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

                                            sSqlQuery = m_oSqlProperties.getProperty( "select_job" );
                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                            oPreparedStatement.setString( 1, "%" + sJobBarcode + "%" );

                                            oResultSet = oPreparedStatement.executeQuery();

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
                                    sSqlQuery = m_oSqlProperties.getProperty( "select_level" );
                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                    oPreparedStatement.setString( 1, sBarcodeDescription );

                                    oResultSet = oPreparedStatement.executeQuery();

                                    while( oResultSet.next() )
                                    {
                                        iBarcodeLevelNum = oResultSet.getInt( "level" );

                                        if( iBarcodeLevelNum < iPhaseLevelNum
                                                && sInsertType.equalsIgnoreCase( "manual" ) )
                                            sSmart = "1";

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

                                                if( sJobType.equalsIgnoreCase( "job" ) )
                                                    sCustomerOrderId = sJobId;

                                                // cerco le customer orders del job
                                                sSqlQuery = m_oSqlProperties.getProperty( "select_customer_orders" );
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
                                                    sBarcodeDescription = "unknown";
                                                    if( sJobType.equalsIgnoreCase( "job" ) )
                                                        sCustomerOrderId = sJobId;

                                                    boolean isSendErrors = this.m_oNOS2MailConfiguration.isSendErrors();

                                                    if( isSendErrors )
                                                    {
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
                                            sSqlQuery = m_oSqlProperties.getProperty( "select_bom" );
                                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                            oPreparedStatement.setString( 1, sBarcode );

                                            oResultSet = oPreparedStatement.executeQuery();

                                            while( oResultSet.next() )
                                            {
                                                lBomId = oResultSet.getLong( "id" );
                                                lItemKey = oResultSet.getLong( "item_id" );
                                                int iBomQuantity = oResultSet.getInt( "quantity" );
                                                iMultiBar = oResultSet.getInt( "multibar" );
                                                sJobId = oResultSet.getString( "job_id" );
                                                sCustomerOrderId = oResultSet.getString( "customer_order_id" );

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
                                                if( lParentId == 0L )
                                                {
                                                    // se il padre non ha la stessa fase controllo se è la fase
                                                    // iniziale
                                                    if( iPhaseLevelNum == 1 )
                                                    {
                                                        boolean isOK = false;
                                                        int iNumEvents = 0;
                                                        ResultSet oEvents = null;

                                                        try
                                                        {
                                                            // controllo se job/customer order ha la fase
                                                            // se si sono a modo mi salvo il barcode padre
                                                            sSqlQuery = m_oSqlProperties.getProperty( "select_job_user_activity_events" );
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
                                                        lParentId = this.findParent2(
                                                                oResultSet.getLong( "parent_id" ), iPhaseLevelNum,
                                                                sPhaseId );

                                                        lBomId = lParentId;
                                                    }
                                                    continue;
                                                }

                                                lBomId = lParentId;
                                                break;
                                            }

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
                                                    sSqlQuery = m_oSqlProperties.getProperty( "select_item_2" );
                                                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                                                    oPreparedStatement.setLong( 1, lItemKey );

                                                    oResultSet1 = oPreparedStatement.executeQuery();

                                                    if( oResultSet1.next() )
                                                    {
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
                                    sBarcodeDescription = "unknown";
                                    sJobId = "unknown";
                                }

                                boolean isSendErrors = this.m_oNOS2MailConfiguration.isSendErrors();

                                if( isSendErrors && !sType.equalsIgnoreCase( "SUSPENSION_MSG" )
                                        && !sType.equalsIgnoreCase( "SHUTDOWN_MSG" ) )
                                {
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

                        if( sType.equalsIgnoreCase( "CHECK_EVENT" ) )
                        {
                            ResultSet oEvent = null;

                            sSqlQuery = m_oSqlProperties.getProperty( "insert_check_event" );
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setLong( 1, lTime );
                            oPreparedStatement.setDate( 2, oEventDate );
                            oPreparedStatement.setTime( 3, oEventTime );
                            oPreparedStatement.setString( 4, sPhaseId );
                            oPreparedStatement.setString( 5, sPhaseDescription );
                            oPreparedStatement.setString( 6, sUserId );
                            oPreparedStatement.setString( 7, sUserName );

                            oPreparedStatement.execute();

                            m_oLogger.LogInfo( "Check event saved successfully" );

                            long lNCEventId = 0L;

                            while( oEvent.next() )
                                lNCEventId = oEvent.getLong( "ID" );

                            if( lNCEventId != 0L )
                            {
                                if( oCustomerOrders.size() != 0 )
                                {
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
                            long lWorking = 0, lPositioning = 0, lWait = 0, lReady = 0;
                            long lOn = 0, lSetup = 0, lAlarm = 0, lFault = 0, lIndirect = 0;

                            int iOperations = 1;

                            try
                            {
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

                            if( sOperatingMode.equalsIgnoreCase( "N-N" ) )
                                iN = iNumBarcodes;
                            else
                                iN = iOperations;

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

                            long lDuration = lWorking + lPositioning + lWait + lReady + lOn + lSetup + lAlarm
                                    + lFault;
                            long lThisDuration = lDuration;
                            boolean saveEvent = true;

                            if( ( sType.equalsIgnoreCase( "SUSPENSION_MSG" ) || sType
                                    .equalsIgnoreCase( "SHUTDOWN_MSG" ) )
                                    && ( sBarcode == null || sBarcode.equals( "" ) ) && iAutomatic == 1 )
                                try
                                {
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
                                        lEventId = oResultSet.getInt( 1 );

                                        sSqlQuery = m_oSqlProperties.getProperty( "select_user_activity_event" );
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

                    int iObjectCompleted = 1;

                    if( sType.equalsIgnoreCase( "SUSPENSION_MSG" ) || sType.equalsIgnoreCase( "SHUTDOWN_MSG" )
                            || sType.equalsIgnoreCase( "JOB_EVENT" ) || iSmart == 1 )
                    {
                        iObjectCompleted = 0;
                        iOperations = 0;
                    }

                    sJobId = "";
                    sCustomerOrderId = "";

                    String sBarcode = "";
                    String sJobType = "";
                    String sBarcodes = ( String ) a_oMessage.get( "BARCODE" );

                    String[] sBarcodeArray = sBarcodes.split( "\\|" );

                    int iNumBarcodes = sBarcodeArray.length;

                    sBarcode = sBarcodeArray[ iNumBarcodes - 1 ];

                    sSqlQuery = m_oSqlProperties.getProperty( "select_barcode" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sBarcode );

                    oResultSet = oPreparedStatement.executeQuery();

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
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error in saving message ", e );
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

}
