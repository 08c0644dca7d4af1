/*
 * Runs a daemon polling thread and answers XML requests for workstation and zoomer data. About
 * every 250 ms, run queries today's workstation box status from the database and updates
 * WorkstationBoxHandler objects in m_oWorkstationXRefreshMap, which is keyed first by refresh-time
 * string and then by workstation id. handleZoomerRequest dispatches each request document. A
 * "boxStatus" request is served from that cached map by handleUpdateStatusRequest, and any other
 * request goes to handleGetRequest, which runs named SQL queries from XMLQueryProperties. Every
 * reply is a NOS2_WEB_RESPONSE document passed to XMLUtilities.makeResponse. shutdown clears
 * m_isAlive and waits briefly for run to clear m_isRunning.
 */
package com.torbevex.nos2.core.zoomer;

import Key.Ki;

import biz.source_code.base64Coder.Base64Coder;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.DeviceSessionManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.diagnostic.WatchDog;
import com.torbevex.nos2.core.diagnostic.WatchDogMonitor;
import com.torbevex.nos2.core.xml.XMLUtilities;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;

public class ZoomerHandler extends Thread
{
    /**
     * Each mask is a distinct single bit, from 0x0001 up to 0x0200, so any combination of them can
     * be ORed into one int and tested with AND.
     */
    private final int   m_iCOREMASK         = 0x0001;
    private final int   m_iANALYSISMASK     = 0x0002;
    private final int   m_iACCESSMASK       = 0x0004;
    private final int   m_iZOOMERMASK       = 0x0008;
    private final int   m_iDESIGNERMASK     = 0x0010;
    private final int   m_iSCHEDULERMASK    = 0x0020;
    private final int   m_iTIMEMARKERMASK   = 0x0040;
    private final int   m_iCEMASK           = 0x0080;
    private final int   m_iWIMASK           = 0x0100;
    private final int   m_iOUTDOORMASK      = 0x0200;

    /**
     * 3,600,000 ms per hour and 60,000 ms per minute. getFormattedTime uses them to split a
     * duration into hours and minutes.
     */
    private long MILLIS4HOUR   = 60*60*1000;
    private long MILLIS4MINUTE = 60*1000;

    private String                 m_sThreadName;
    private Logger                 m_oLogger;
    private XMLQueryProperties     m_oXMLSqlProperties;
    private Ki                     m_oKeyManager;
    private DatabaseManager        m_oDatabaseManager;
    private boolean                m_isAlive = true;
    private boolean                m_isRunning = false;
    private WatchDogMonitor        m_oWatchDogMonitor;
    /**
     * Static, so every instance shares one formatter. The pattern keeps only the calendar day, so
     * the polling queries are bound to today's date, not the current time.
     */
    private static SimpleDateFormat db_formatter = new SimpleDateFormat( "yyyy-MM-dd" );
    /**
     * Refresh key used by run when a row's REFRESH_TIME is null or empty.
     * handleUpdateStatusRequest falls back to the literal "5000" itself, so the two defaults must
     * stay equal or default-refresh boxes can't be found.
     */
    private String                 m_sDefaultRefresh;
    /**
     * Counter bumped once per polling pass and handed to every box updated in that pass through
     * setMultiOp.
     */
    private int                    m_iQueryId;
    /**
     * Two-level cache: refresh string mapped to a HashMap of workstation id to
     * WorkstationBoxHandler. It stays null until the first loop pass of run. Until then
     * handleUpdateStatusRequest answers "KO : WorkstationXRefreshMap is null".
     */
    private HashMap                m_oWorkstationXRefreshMap;
    private DeviceSessionManager   m_oDeviceSessionManager;

    /**
     * Names the thread and makes it a daemon so it never keeps the JVM alive. It wraps the
     * caller's logger under the thread name and registers a watchdog monitor under the same name.
     * Polling state starts empty, and run fills it.
     */
    public ZoomerHandler( DatabaseManager oDatabaseManager, DeviceSessionManager oDeviceSessionManager, Logger oLogger, Ki oKeyManager )
    {
        m_sThreadName = "ZoomerHandlerThread";

        setName( m_sThreadName );
        setPriority( Thread.NORM_PRIORITY );
        setDaemon( true );

        m_oWatchDogMonitor = new WatchDogMonitor( m_sThreadName );
        
        m_oLogger           = new Logger( m_sThreadName, oLogger );
        
        m_oDatabaseManager  = oDatabaseManager;
        m_oXMLSqlProperties = XMLQueryProperties.getInstance();
        m_oKeyManager       = oKeyManager;
        
        m_oDeviceSessionManager = oDeviceSessionManager;
        m_oWorkstationXRefreshMap = null;
        m_sDefaultRefresh = "5000";
        
        m_iQueryId = 0;
}
    
    /**
     * Polling loop that ends only after shutdown clears m_isAlive. Each pass takes a connection,
     * reads the box status rows, then runs two per-row queries before returning the connection and
     * sleeping 250 ms. All errors are logged and the loop goes on, so one bad pass never stops the
     * thread.
     */
    public void run()
    {
        if (m_oLogger != null) m_oLogger.LogInfo( "Starting " + getName() + "..." );
        
        String sSqlQuery         = "";
        Connection oConnection   = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        PreparedStatement oPreparedStatement2 = null;
        ResultSet oResultSet2 = null;

        m_isAlive = true;
        m_isRunning = true;

        // Registered before the loop so the watchdog can watch the clear() heartbeat sent at the
        // top of every pass. It is unregistered after the loop ends.
        WatchDog.getInstance().register( m_oWatchDogMonitor );

        while ( m_isAlive )
        {
            // Heartbeat for the watchdog. It is sent at the start of every pass, including passes
            // that only wait for a connection.
            m_oWatchDogMonitor.clear();
            
            try 
            {
                // Created lazily on the first pass. The map then persists across passes, so boxes
                // created in one pass are updated in place in later ones.
                if( m_oWorkstationXRefreshMap == null )
                    m_oWorkstationXRefreshMap = new HashMap();
                
                // With no connection available, the pass waits 250 ms and retries rather than
                // failing.
                if ( ( oConnection = m_oDatabaseManager.getConnection() ) == null )
                {
                    sleep(250);
                    continue;
                }

                try
                {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_workstation_box_status" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    // Today's date as yyyy-MM-dd. The same string is bound to all three
                    // placeholders of the status query and later to the multi-operator query.
                    String sTime = db_formatter.format( new Timestamp(System.currentTimeMillis()));
                    oPreparedStatement.setString( 1, sTime);
                    oPreparedStatement.setString( 2, sTime);
                    oPreparedStatement.setString( 3, sTime);
                    oResultSet = oPreparedStatement.executeQuery();

                    // Incremented before the rows are read, so every box touched in this pass
                    // receives the same query id.
                    m_iQueryId++;

                    while( oResultSet.next() )
                    {
                        String sId = oResultSet.getString( "ID" );

                        String sRefresh = oResultSet.getString( "REFRESH_TIME" );
                        // A null or empty REFRESH_TIME is treated as m_sDefaultRefresh. For
                        // example, a row with REFRESH_TIME null is filed under the key "5000".
                        if( sRefresh == null || sRefresh.equalsIgnoreCase( "") )
                            sRefresh = m_sDefaultRefresh;

                        HashMap oWorkstationBoxMap = null;
                        
                        // Get-or-create of the inner map for this refresh key. A workstation whose
                        // refresh time changes gets a new box under the new key, and its old box
                        // stays under the old key.
                        if( m_oWorkstationXRefreshMap != null )
                            oWorkstationBoxMap = (HashMap)m_oWorkstationXRefreshMap.get( sRefresh );
                    
                        if( oWorkstationBoxMap == null )
                        {
                            oWorkstationBoxMap = new HashMap();
                            m_oWorkstationXRefreshMap.put( sRefresh, oWorkstationBoxMap );
                        }
                        
                        // Get-or-create of the box for this id. An existing box is reused, so its
                        // state carries over between passes.
                        WorkstationBoxHandler oWorkstationBox = (WorkstationBoxHandler)oWorkstationBoxMap.get( sId );
                        
                        if( oWorkstationBox == null )
                        {
                            oWorkstationBox = new WorkstationBoxHandler( sId, sRefresh );
                            oWorkstationBoxMap.put( sId, oWorkstationBox );
                        }

                        // Stays false if the count query fails or returns no rows.
                        boolean isMultiOp = false;
                        
                        try
                        {
                            sSqlQuery = m_oXMLSqlProperties.getProperty( "select_num_op_x_workstation" );
                            oPreparedStatement2 = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement2.setString( 1, sTime );
                            oPreparedStatement2.setString( 2, sId );
                            oResultSet2 = oPreparedStatement2.executeQuery();

                            // Only the last row's NUM counts. For example, NUM "2" gives true and
                            // "1" gives false. A non-numeric NUM throws NumberFormatException,
                            // which the catch below logs, leaving isMultiOp false.
                            while( oResultSet2.next() ) 
                            {
                                isMultiOp = Integer.parseInt( oResultSet2.getString( "NUM" ) ) > 1;
                            }
                        }
                        catch(Exception e)
                        {
                            if (m_oLogger != null)
                            {
                                m_oLogger.LogThrown("Error ", e);
                            }
                            else
                            {
                                e.printStackTrace();
                            }                            
                        }

                        // Applied after the count query even when it failed, so the box always
                        // receives the current pass's query id.
                        oWorkstationBox.setMultiOp( isMultiOp, m_iQueryId );
                        
                        oWorkstationBox.setUserId( oResultSet.getString( "USER_ID" ) );
                        oWorkstationBox.setUserName( oResultSet.getString( "USER" ) );
                        oWorkstationBox.setPhase( oResultSet.getString( "PHASE" ) );
                        oWorkstationBox.setJobId( oResultSet.getString( "JOB_ID" ) );
                        oWorkstationBox.setJobName( oResultSet.getString( "JOB" ) );
                        oWorkstationBox.setState( oResultSet.getString( "STATE" ) );
                        oWorkstationBox.setRefreshTime( sRefresh );
                        
                        try
                        {
                            // The result set and statement of the count query are closed here,
                            // before the same variables are reused for the device-status query.
                            if ( oResultSet2 != null ) oResultSet2.close();
                            oResultSet2 = null;
                            if ( oPreparedStatement2 != null ) oPreparedStatement2.close();
                            oPreparedStatement2 = null;
                            sSqlQuery = "";
                            // The FPW variant binds the workstation id to two placeholders and the
                            // standard variant to four. Each query's placeholder count must match
                            // its bindings.
                            if( NOS2Configuration.getInstance().isFPWZoomer() )
                            {
                                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_device_status_fpw" );
                                oPreparedStatement2 = oConnection.prepareStatement( sSqlQuery );
                                oPreparedStatement2.setString( 1, sId );
                                oPreparedStatement2.setString( 2, sId );
                            }
                            else
                            {
                                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_device_status" );
                                oPreparedStatement2 = oConnection.prepareStatement( sSqlQuery );
                                oPreparedStatement2.setString( 1, sId );
                                oPreparedStatement2.setString( 2, sId );
                                oPreparedStatement2.setString( 3, sId );
                                oPreparedStatement2.setString( 4, sId );
                            }
                            oResultSet2 = oPreparedStatement2.executeQuery();

                            // When several STATO rows come back, the last one wins.
                            while( oResultSet2.next() ) 
                            {
                                oWorkstationBox.setStato( oResultSet2.getString( "STATO" ) );
                            }
                        }
                        catch(Exception e)
                        {
                            if (m_oLogger != null)
                            {
                                m_oLogger.LogThrown("Error ", e);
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
                                if ( oPreparedStatement2 != null ) oPreparedStatement2.close();
                                oPreparedStatement2 = null;
                            }
                            catch(Exception e)
                            {
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("Error during oPreparedStatement2.close ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }                            
                            }

                            try
                            {
                                if ( oResultSet2 != null ) oResultSet2.close();
                                oResultSet2 = null;
                            }
                            catch(Exception e)
                            {
                                if (m_oLogger != null)
                                {
                                    m_oLogger.LogThrown("Error during oResultSet2.close ", e);
                                }
                                else
                                {
                                    e.printStackTrace();
                                }                            
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error during connection ", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }
                }
                finally
                {
                    // The outer statement, result set and connection are released every pass, even
                    // after an error, so no connection is held during the sleep.
                    try
                    {
                        if ( oPreparedStatement != null ) oPreparedStatement.close();
                        oPreparedStatement = null;
                    }
                    catch(Exception e)
                    {
                        if (m_oLogger != null)
                        {
                            m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                        }
                        else
                        {
                            e.printStackTrace();
                        }                            
                    }

                    try
                    {
                        if ( oResultSet != null ) oResultSet.close();
                        oResultSet = null;
                    }
                    catch(Exception e)
                    {
                        if (m_oLogger != null)
                        {
                            m_oLogger.LogThrown("Error during oResultSet.close ", e);
                        }
                        else
                        {
                            e.printStackTrace();
                        }                            
                    }

                    try
                    {
                        m_oDatabaseManager.closeConnection( oConnection );
                    }
                    catch(Exception e)
                    {
                        if (m_oLogger != null)
                        {
                            m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                        }
                        else
                        {
                            e.printStackTrace();
                        }                            
                    }
                }

                // An InterruptedException from this sleep is caught by the catch below and only
                // logged, so interrupting the thread does not end the loop. Only m_isAlive does.
                sleep(250);
            }
            catch(Exception ee )
            {
                if (m_oLogger != null)
                {
                    m_oLogger.LogThrown("Error: ", ee);
                }
                else
                {
                    ee.printStackTrace();
                }
            }
        }

        // Clearing m_isRunning lets the wait loop in shutdown and the terminated method see that
        // the thread has finished.
        try
        {
            m_isRunning = false;
            WatchDog.getInstance().unregister( m_oWatchDogMonitor );
            m_oWatchDogMonitor = null;
        }
        catch(Exception e)
        {
            if (m_oLogger != null)
            {
                m_oLogger.LogThrown("Error: ", e);
            }
            else
            {
                e.printStackTrace();
            }
        }
        finally
        {
            if (m_oLogger != null) m_oLogger.LogInfo( getName() + " is off" );
        }
    }

    /**
     * Asks run to stop, then polls m_isRunning every 250 ms for at most 1250 ms. If a pass takes
     * longer, for example a 2 s query, shutdown returns while run is still working, and
     * terminated() stays false until that pass ends.
     */
    public void shutdown() 
    {
        try
        {
            if (m_oLogger != null) m_oLogger.LogInfo( "Shutting down " + getName() + "..." );
            m_isAlive = false;
            long lDisableTime = System.currentTimeMillis();
            long lCurrentTime;
            while( m_isRunning )
            {
                lCurrentTime = System.currentTimeMillis();
                // Also stops waiting if the clock moved backwards, where lDisableTime is later
                // than now, so a clock change cannot stretch the wait.
                if( lDisableTime > lCurrentTime || (lCurrentTime - lDisableTime) >= 1250 )
                    break;
                this.sleep(250);
            }
        }
        catch (Throwable eExit)
        {
            if (m_oLogger!=null)
            {
                m_oLogger.LogThrown("Error: ", eExit );
            }
            else
            {
                eExit.printStackTrace();
            }
        }
    }

    /**
     * True once run has left its loop. It is also true before run has started, because m_isRunning
     * starts false.
     */
    public boolean terminated() 
    {
        return ( !m_isRunning );
    }

    /**
     * Entry point for a zoomer request document. It returns the boolean from makeResponse for
     * whichever reply is written, or true if writing the error reply itself fails.
     */
    public boolean handleZoomerRequest( Document oDocument, String sFilename, String sOutFolderName )
    {
        boolean         isResultOk   = true;
        Element         oRootElement = oDocument.getRootElement();
        XMLUtilities    oUtil        = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
        String          sModuleValue = oRootElement.getAttributeValue( "module" );

        // A missing or empty "module" attribute is refused with a KO reply, and no query runs.
        if ( sModuleValue == null || sModuleValue.equalsIgnoreCase( "" ) )
        {
            try
            {
                Element oRootErrorElement = new Element ("NOS2_WEB_RESPONSE");
                Element oResultErrorElement = new Element ("RESULT");
                oResultErrorElement.setText( "KO : Modulo non abilitato ad eseguire query sul server" );
                oRootErrorElement.setContent( oResultErrorElement );
                if (m_oLogger != null)
                {
                    m_oLogger.LogInfo( "Modulo non abilitato ad eseguire query sul server" );
                }
                Document oOutputDocument = new Document( oRootErrorElement );
                isResultOk = oUtil.makeResponse( oOutputDocument, sFilename, sOutFolderName );
            }
            catch (Exception e)
            {
                if (m_oLogger != null)
                {
                    m_oLogger.LogThrown("Error in handleReadRequest ", e);
                }
                else
                {
                    e.printStackTrace();
                }
                isResultOk = true;
            }
        }
        else
        {
            Element oOutputRootElement = new Element( "NOS2_WEB_RESPONSE" );

            if ( oRootElement.getAttributeValue( "realPath" ) != null &&
                 !oRootElement.getAttributeValue( "realPath" ).equals( "" ) )
            {
                oOutputRootElement.setAttribute( "realPath", oRootElement.getAttributeValue( "realPath" ) );
            }

            try
            {
                // The type comparison is case-insensitive, so "BOXSTATUS" also selects the cached
                // status path. A missing type attribute leaves sType null, and the resulting
                // NullPointerException becomes a "KO : " reply through the catch below.
                String sType = oRootElement.getAttributeValue( "type" );
                
                if ( sType.equalsIgnoreCase( "boxStatus" ) )
                {
                    isResultOk = handleUpdateStatusRequest( oDocument, sFilename, sOutFolderName );
                }
                else
                {
                    isResultOk = handleGetRequest( oDocument, sFilename, sOutFolderName );
                }
            }
            catch (Exception e)
            {
                // Fallback reply built from the exception message, for example "KO : null" for the
                // missing-type case.
                try
                {
                    Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
                    Element oResultErrorElement = new Element("RESULT");
                    oResultErrorElement.setText( "KO : " + e.getMessage() );
                    oRootErrorElement.setContent( oResultErrorElement );
                    Document oOutputDocument = new Document( oRootErrorElement );
                    isResultOk = oUtil.makeResponse( oOutputDocument, sFilename, sOutFolderName );
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error in handleReadRequest ", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }
                }
                catch(Exception ee)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error in handleReadRequest ", ee);
                    }
                    else
                    {
                        ee.printStackTrace();
                    }
                    isResultOk = true;
                }
            }        
        }
        return isResultOk;
    }

    /**
     * Answers a "boxStatus" request from the map that run maintains, without touching the
     * database. The PARAM child's text selects the refresh group, and every box in that group
     * contributes its toXml element. Boxes returning null are left out. The reply is RESULT "OK"
     * followed by the box elements, or a single KO RESULT.
     */
    public boolean handleUpdateStatusRequest( Document oDocument, String sFilename, String sOutFolderName )
    {
        boolean                  isError          = false;
        Element                  oRootElement     = oDocument.getRootElement();
        Element                  oOutputRootElement = null;
        Element                  oRootErrorElement = null;
        XMLUtilities             oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
        List                     oRowsList           = new ArrayList();

        // The success document and the error document are both prepared up front, and isError
        // decides which one is written at the end.
        oOutputRootElement = new Element ("NOS2_WEB_RESPONSE");
        if ( oRootElement.getAttributeValue( "realPath" ) != null &&
             !oRootElement.getAttributeValue( "realPath" ).equals( "" ) )
        {
            oOutputRootElement.setAttribute( "realPath", oRootElement.getAttributeValue( "realPath" ) );
        }
        Element oResultElement = new Element ("RESULT");
        oResultElement.setText( "OK" );
        oOutputRootElement.addContent( oResultElement );

        oRootErrorElement = new Element ("NOS2_WEB_RESPONSE");
        Element oResultErrorElement = new Element ("RESULT");

        try 
        {
            Element   oParamElement = oRootElement.getChild("PARAM");
            // The text must match a refresh key exactly as run stored it. For example, "5000 "
            // with a trailing space finds no group. A missing PARAM child throws
            // NullPointerException, which becomes a KO reply.
            String    sRefresh      = oParamElement.getText();
            if( sRefresh == null || sRefresh.equalsIgnoreCase( "") )
                sRefresh = "5000";
            // Needed as well: when the attribute is absent, equalsIgnoreCase on null throws inside
            // the loop, and the whole reply becomes KO with the exception message.
            String sBypassIsDirt = oParamElement.getAttributeValue( "bypassIsDirt" );
            
            if( m_oWorkstationXRefreshMap != null )
            {
                HashMap oWorkstationBoxMap = null;
        
                if( m_oWorkstationXRefreshMap != null )
                {
                    oWorkstationBoxMap = (HashMap)m_oWorkstationXRefreshMap.get( sRefresh );
                
                    if( oWorkstationBoxMap != null )
                    {
                        // Iterates the live inner map that run also updates, so the boxes reflect
                        // whatever run has written so far.
                        Iterator oWorkstationBoxIterator = oWorkstationBoxMap.values().iterator();

                        while( oWorkstationBoxIterator.hasNext() )
                        {
                            WorkstationBoxHandler oWorkstationBox = (WorkstationBoxHandler)oWorkstationBoxIterator.next();
                            
                            Element oElement = oWorkstationBox.toXml( sBypassIsDirt.equalsIgnoreCase( "true" ) );
                            if( oElement != null )
                                oRowsList.add( oElement );
                        }
                    }
                    else
                    {
                        // No box has been stored yet for this refresh key. Either run has not seen
                        // such a workstation, or the key differs from the stored one.
                        isError = true;
                        oResultErrorElement.setText( "KO : No WorkstationBox for WorkstationBoxMap " + sRefresh );
                        oRootErrorElement.setContent( oResultErrorElement );
                    }
                }
                else
                {
                    isError = true;
                    oResultErrorElement.setText( "KO : No WorkstationBoxMap for " + sRefresh );
                    oRootErrorElement.setContent( oResultErrorElement );
                }
            }
            else
            {
                isError = true;
                oResultErrorElement.setText( "KO : WorkstationXRefreshMap is null" );
                oRootErrorElement.setContent( oResultErrorElement );
            }
            
        } 
        catch (Exception e) 
        {
            if (m_oLogger != null)
            {
                m_oLogger.LogThrown("Error: ", e);
            }
            else
            {
                e.printStackTrace();
            }
            isError = true;
            oResultErrorElement.setText( "KO : " + e.getMessage() );
            oRootErrorElement.setContent( oResultErrorElement );
        }

        Document oOutputDocument = null;
        
        if ( !isError )
        {
            // Box elements come after the RESULT "OK" element, because addContent appends.
            oOutputRootElement.addContent( oRowsList );
            oOutputDocument = new Document( oOutputRootElement );
        }
        else
        {
            oOutputDocument = new Document( oRootErrorElement );
        }
        return( oUtil.makeResponse( oOutputDocument, sFilename, sOutFolderName ) );
    }
    /**
     * Runs every child element of the request root as one named query and appends the resulting
     * row elements to a single reply. One connection is taken lazily and shared by all the
     * queries, then closed in the finally block. The first failing query aborts the rest and
     * replaces the whole reply, rows already gathered included, with a KO message.
     */
    public boolean handleGetRequest( Document oDocument, String sFilename, String sOutFolderName )
    {
        boolean                  isError           = false;
        String                   sSqlQuery         = "";
        Connection               oConnection       = null;
        PreparedStatement        oPreparedStatement = null;
        ResultSet                oResultSet         = null;
        Element                  oRootElement     = oDocument.getRootElement();
        Element                  oOutputRootElement = null;
        Element                  oRootErrorElement = null;
        XMLUtilities             oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
        List                     oRowsList           = new ArrayList();

        oOutputRootElement = new Element ("NOS2_WEB_RESPONSE");
        if ( oRootElement.getAttributeValue( "realPath" ) != null &&
             !oRootElement.getAttributeValue( "realPath" ).equals( "" ) )
        {
            oOutputRootElement.setAttribute( "realPath", oRootElement.getAttributeValue( "realPath" ) );
        }
        Element oResultElement = new Element ("RESULT");
        oResultElement.setText( "OK" );
        oOutputRootElement.addContent( oResultElement );

        oRootErrorElement = new Element ("NOS2_WEB_RESPONSE");
        Element oResultErrorElement = new Element ("RESULT");

        try 
        {
            String sLang            = oRootElement.getAttributeValue( "lang" );
            // Every child element counts as a query, so each must carry a "name" attribute. A
            // child without one throws NullPointerException on equalsIgnoreCase, and the reply
            // becomes KO.
            List   oQueriesList = oRootElement.getChildren();
            if (oQueriesList != null && oQueriesList.size() != 0)
            {
                Element oQueryElement;
                String sQueryName;
                int iNumQuery = 0;
                Iterator oQueriesListIterator = oQueriesList.iterator();
                while ( oQueriesListIterator.hasNext() )
                {
                    try
                    {
                        oQueryElement = (Element)oQueriesListIterator.next();

                        // The previous query's result set and statement are closed before the next
                        // query reuses the variables. The connection is kept open.
                        if ( oResultSet != null ) oResultSet.close();
                        oResultSet = null;
                        if ( oPreparedStatement != null ) oPreparedStatement.close();
                        oPreparedStatement = null;

                        // If no connection is available, this query is skipped without
                        // incrementing iNumQuery, and the next query tries to get a connection
                        // again.
                        if ( oConnection == null && ( oConnection = m_oDatabaseManager.getConnection() ) == null ) continue;
                        sQueryName = oQueryElement.getAttributeValue( "name" );
                        oQueryElement.getAttributeValue( "type" );

                        // The layer and image queries go through helpers that open and close their
                        // own connections and ignore the request's PARAM values.
                        if( sQueryName.equalsIgnoreCase( "layer_list" ) )
                        {
                            oRowsList = getZoomerLayers( oQueryElement.getChild("PARAM") );
                        }
                        else if( sQueryName.equalsIgnoreCase( "zoomer_image_list" ) )
                        {
                            oRowsList = getZoomerImages( oQueryElement.getChild("PARAM") );
                        }
                        else if( sQueryName.equalsIgnoreCase( "select_workstation_status" ) )
                        {
                            sSqlQuery = m_oXMLSqlProperties.getProperty( sQueryName );
                            if (m_oLogger != null) m_oLogger.LogDebug( "SELECT_WORKSTATION_STATUS = " + sSqlQuery );
                            
                            // PARAM children are substituted into the SQL text by setParameters
                            // before the statement is prepared, so no values are bound later.
                            List oParamList = oQueryElement.getChildren("PARAM");

                            sSqlQuery = m_oXMLSqlProperties.getProperty( sQueryName );
                            if (oParamList != null && !oParamList.isEmpty())
                            {
                                sSqlQuery = oUtil.setParameters( sSqlQuery, oParamList );
                            }
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oResultSet = oPreparedStatement.executeQuery();

                            oRowsList = oUtil.RsToDoc2( oResultSet, iNumQuery, sQueryName, sLang );
                            if( oRowsList != null )
                            {
                                Iterator oRowsListIterator = oRowsList.iterator();
            
                                while ( oRowsListIterator.hasNext() )
                                {
                                    // A row whose ID has no live session in the
                                    // DeviceSessionManager gets TYPE set to "NOSIGNAL", overriding
                                    // any TYPE value the query returned.
                                    Element oElement = (Element)oRowsListIterator.next();
                                    String sName = oElement.getAttributeValue("ID");
                                    if( !m_oDeviceSessionManager.isConnected( sName ) )
                                        oElement.setAttribute("TYPE", "NOSIGNAL" );
                                }
                            }
                        }
                        else
                        {
                            List oParamList = oQueryElement.getChildren("PARAM");

                            if (m_oLogger != null) m_oLogger.LogDebug( "QUERY = " + sQueryName );
                            
                            sSqlQuery = m_oXMLSqlProperties.getProperty( sQueryName );
                            if (oParamList != null && !oParamList.isEmpty())
                            {
                                sSqlQuery = oUtil.setParameters( sSqlQuery, oParamList );
                            }
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oResultSet = oPreparedStatement.executeQuery();
                            
                            oRowsList = oUtil.RsToDoc2( oResultSet, iNumQuery, sQueryName, sLang );
                        }

                        // A null or empty list adds nothing. This covers a helper returning null
                        // after an error, so that failure does not turn the reply into KO.
                        if( oRowsList != null && !oRowsList.isEmpty() )
                        {
                            oOutputRootElement.addContent( oRowsList );
                            if (m_oLogger != null) m_oLogger.LogDebug( "Web response have been correctly created" );
                        }
                        else
                        {
                            if (m_oLogger != null) m_oLogger.LogDebug( "Query returned an empty response" );
                        }
                            
                        // Zero-based index of the query among those actually processed, passed to
                        // RsToDoc2 for the next query.
                        iNumQuery++;
                    }
                    catch(Exception e)
                    {
                        isError = true;
                        oResultErrorElement.setText( "KO : " + e.getMessage() );
                        oRootErrorElement.setContent( oResultErrorElement );
                        if (m_oLogger != null)
                        {
                            m_oLogger.LogThrown("ERROR in webRequest ", e);
                        }
                        else
                        {
                            e.printStackTrace();
                        }
                        // break stops the remaining queries, so at most one error message is
                        // reported.
                        break;
                    }
                }
            }
        } 
        catch (Exception e) 
        {
            isError = true;
            oResultErrorElement.setText( "KO : " + e.getMessage() );
            oRootErrorElement.setContent( oResultErrorElement );
        }
        finally
        {
            try
            {
                if ( oPreparedStatement != null ) oPreparedStatement.close();
                oPreparedStatement = null;
            }
            catch(Exception e)
            {
                if (m_oLogger != null)
                {
                    m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                }
                else
                {
                    e.printStackTrace();
                }                            
            }

            try
            {
                if ( oResultSet != null ) oResultSet.close();
                oResultSet = null;
            }
            catch(Exception e)
            {
                if (m_oLogger != null)
                {
                    m_oLogger.LogThrown("Error during oResultSet.close ", e);
                }
                else
                {
                    e.printStackTrace();
                }                            
            }

            try
            {
                m_oDatabaseManager.closeConnection( oConnection );
            }
            catch(Exception e)
            {
                if (m_oLogger != null)
                {
                    m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                }
                else
                {
                    e.printStackTrace();
                }                            
            }
        }
        
        Document oOutputDocument = null;
        
        if ( !isError )
        {
            oOutputDocument = new Document( oOutputRootElement );
        }
        else
        {
            oOutputDocument = new Document( oRootErrorElement );
        }
        return( oUtil.makeResponse( oOutputDocument, sFilename, sOutFolderName ) );
    }
  
    /**
     * Runs the "layer_list" query on its own connection and returns one ROW element per result
     * row. setRowFields receives a null language, so every column value is copied unchanged. The
     * result is an empty list when no connection is available or no rows come back, and null when
     * the query throws. The finally block closes the resources even on that early return.
     */
    private List getZoomerLayers( Element oRowElement )
    {
        List oRowlist = new ArrayList();
        String                   sSqlQuery         = "";
        PreparedStatement        oPreparedStatement = null;
        ResultSet                oResultSet         = null;
        Connection               oConnection;

        if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try 
            {
                if (m_oLogger != null) m_oLogger.LogDebug( "GET LAYERS.." );
                
                sSqlQuery = m_oXMLSqlProperties.getProperty( "layer_list" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oResultSet = oPreparedStatement.executeQuery();
                
                // setRowFields returns null when there are no rows. The check below then leaves
                // oRowlist empty instead of returning null.
                List oLayerList = setRowFields( oResultSet, "ROW", "", null );

                if( oLayerList != null && !oLayerList.isEmpty() )
                {
                    Element oLayerElement;
                    Iterator oLayerIter = oLayerList.iterator();
                    while( oLayerIter.hasNext() )
                    {
                        oLayerElement = (Element)oLayerIter.next();
                        oRowlist.add( oLayerElement );
                    }    
                }
            } 
            catch (Exception e) 
            {
                if (m_oLogger != null)
                {
                    m_oLogger.LogThrown("Error: ", e);
                }
                else
                {
                    e.printStackTrace();
                }
                return( null );
            }
            finally
            {
                try
                {
                    if ( oPreparedStatement != null ) oPreparedStatement.close();
                    oPreparedStatement = null;
                }
                catch(Exception e)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }                            
                }

                try
                {
                    if ( oResultSet != null ) oResultSet.close();
                    oResultSet = null;
                }
                catch(Exception e)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }                            
                }

                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch(Exception e)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }                            
                }
            }
        }
        return oRowlist;
    }
    
    /**
     * Same flow as getZoomerLayers, except it runs the "zoomer_image_list" query. Rows with a
     * "data" column carry their bytes as a Base64 IMG child, built by setRowFields.
     */
    private List getZoomerImages( Element oRowElement )
    {
        List oRowlist = new ArrayList();
        String                   sSqlQuery         = "";
        PreparedStatement        oPreparedStatement = null;
        ResultSet                oResultSet         = null;
        Connection               oConnection;

        if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try 
            {
                if (m_oLogger != null) m_oLogger.LogDebug( "GET LAYERS.." );
                
                sSqlQuery = m_oXMLSqlProperties.getProperty( "zoomer_image_list" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oResultSet = oPreparedStatement.executeQuery();
                
                List oLayerList = setRowFields( oResultSet, "ROW", "", null );

                if( oLayerList != null && !oLayerList.isEmpty() )
                {
                    Element oLayerElement;
                    Iterator oLayerIter = oLayerList.iterator();
                    while( oLayerIter.hasNext() )
                    {
                        oLayerElement = (Element)oLayerIter.next();
                        oRowlist.add( oLayerElement );
                    }    
                }
            } 
            catch (Exception e) 
            {
                if (m_oLogger != null)
                {
                    m_oLogger.LogThrown("Error: ", e);
                }
                else
                {
                    e.printStackTrace();
                }
                return( null );
            }
            finally
            {
                try
                {
                    if ( oPreparedStatement != null ) oPreparedStatement.close();
                    oPreparedStatement = null;
                }
                catch(Exception e)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }                            
                }

                try
                {
                    if ( oResultSet != null ) oResultSet.close();
                    oResultSet = null;
                }
                catch(Exception e)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error during oResultSet.close ", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }                            
                }

                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch(Exception e)
                {
                    if (m_oLogger != null)
                    {
                        m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }                            
                }
            }
        }
        return oRowlist;
    }

    /**
     * Turns each result row into an element named sRowName with one upper-cased attribute per
     * column. Three columns get special treatment: "data" bytes become Base64 CDATA inside an IMG
     * child, "time" is formatted as HH:MM, and selected columns are translated through Nos2Bundle
     * when sLang is set. It returns null when there are no rows or when anything throws. The
     * declared SQLException never escapes, because the catch takes every Exception.
     */
    private List setRowFields( ResultSet  oResultSet, String sRowName, String sQueryName, String sLang ) throws SQLException
    {
        List      oElements       = new ArrayList();

        try
        {
            ResultSetMetaData oResultSetMetaData = oResultSet.getMetaData();
            int       iCount              = oResultSetMetaData.getColumnCount();
            Element   oRowElement;
            String    sColumnName;
            String    sAttributeValue;
            Object    oValue;
            int       i;
            
            while ( oResultSet.next() ) 
            {
                oRowElement = new Element ( sRowName );

                for ( i=1; i<=iCount; i++ ) 
                {
                    sColumnName = oResultSetMetaData.getColumnName( i );
                    // Column names are compared case-insensitively, so "DATA" and "Data" both
                    // qualify. This check is separate from the time/else chain below, so a data
                    // column also passes through the generic branch and gets an attribute from
                    // getObject's toString.
                    if( sColumnName.equalsIgnoreCase( "data" ) )
                    {
                        byte[] dataByte = oResultSet.getBytes( i );
                        if( dataByte != null )
                        {
                            // encodeLines splits the Base64 text into lines. CDATA keeps that text
                            // unescaped inside the IMG element.
                            String sImageString = Base64Coder.encodeLines( dataByte );
                            CDATA oCdataElement = new CDATA( sImageString );
                            Element oImageElement = new Element( "IMG" );
                            oImageElement.addContent( oCdataElement );
                            oRowElement.addContent( oImageElement );
                        }
                        else
                            oRowElement.setText( "" );
                    }
                    
                    if( sColumnName.equalsIgnoreCase( "time" ) )
                    {
                        // getLong returns 0 for SQL NULL, which getFormattedTime renders as
                        // "00:00".
                        long lTime = oResultSet.getLong( i );
                        oRowElement.setAttribute( "TIME", getFormattedTime( Long.valueOf( lTime ) ) );
                    }
                    else
                    {
                        oValue = oResultSet.getObject( i );
                        
                        if ( oValue != null ) 
                        {
                            // An empty value, or no language, is copied verbatim. Both callers in
                            // this class pass a null language, so for them every value takes this
                            // branch.
                            if( oValue.toString().equals( "" ) || sLang == null )
                            {
                                oRowElement.setAttribute( sColumnName.toUpperCase(), oValue.toString() );
                            }
                            else
                            {
                                // && binds tighter than ||, so this matches three cases. The first
                                // is application_id or material_id in the two item-list queries.
                                // The second is performance_id in the two performance queries. The
                                // third is id in select_all_performances.
                                if( ( sQueryName.equals("commessa_item_list") || sQueryName.equals("customer_order_item_list") ) &&
                                    ( sColumnName.equalsIgnoreCase("application_id") || sColumnName.equalsIgnoreCase("material_id") )  ||
                                    ( sQueryName.equalsIgnoreCase("select_itt_x_performances_by_itt") || sQueryName.equalsIgnoreCase("select_items_x_performances") ) &&
                                    sColumnName.equalsIgnoreCase("performance_id") || ( sQueryName.equalsIgnoreCase("select_all_performances") && sColumnName.equalsIgnoreCase("id") && sLang != null ) )
                                {
                                    // The raw value is kept under NAME_KEY, and NAME gets its
                                    // "neuralRB" translation. For example, a column "material_id"
                                    // yields both MATERIAL_ID_KEY and MATERIAL_ID.
                                    oRowElement.setAttribute( sColumnName.toUpperCase() + "_KEY", oValue.toString() );
                                    oRowElement.setAttribute( sColumnName.toUpperCase(), new Nos2Bundle( sLang, "neuralRB" ).get( oValue.toString() ) );
                                }
                                else if( ( sQueryName.equals("commessa_item_list") || sQueryName.equals("customer_order_item_list") ) &&
                                         sColumnName.equalsIgnoreCase("extensions") && sLang != null )
                                {
                                    sAttributeValue = "";
                                    // Each ';'-separated token is translated separately, and " + "
                                    // is prepended to every token. For example, "a;b" becomes " +
                                    // A + B" with a leading separator, where A and B are the
                                    // translations.
                                    StringTokenizer oStringTokenizer = new StringTokenizer( oValue.toString(), ";" );
                                    while ( oStringTokenizer.hasMoreTokens() )
                                    {
                                        String sToken = new Nos2Bundle( sLang, "neuralRB" ).get( oStringTokenizer.nextToken() );
                                        sAttributeValue = sAttributeValue + " + " + sToken;
                                    }
                                    oRowElement.setAttribute( sColumnName.toUpperCase(), sAttributeValue );
                                }
                                else
                                {
                                    oRowElement.setAttribute( sColumnName.toUpperCase(), oValue.toString() );
                                }
                            }
                        }
                        else
                        {
                            // A SQL NULL becomes an empty attribute, so the attribute is present
                            // on every row.
                            oRowElement.setAttribute( sColumnName.toUpperCase(), "" );
                        }
                    }
                }
                oElements.add( oRowElement );
            }

            // An empty result is reported as null rather than as an empty list.
            if (oElements.size() == 0) 
            {
                return( null );
            }
        }
        catch (Exception e) 
        {
            if (m_oLogger != null)
            {
                m_oLogger.LogThrown("Error: ", e);
            }
            else
            {
                e.printStackTrace();
            }
            return( null );
        }
        return( oElements );
    }

    /**
     * Formats a millisecond duration as hours:minutes and drops the seconds. Tracing 3,725,000 ms:
     * h = 1, leaving 125,000; m = 2, leaving 5,000; the result is "01:02". Hours are padded to two
     * digits only below 10, so 100 hours gives "100:00". A null argument throws at longValue.
     */
    public String getFormattedTime(Long milliseconds) 
    {
        long millis = milliseconds.longValue();
        // Zero and negative durations both return "00:00".
        if (millis <= 0) 
        {
            return ( "00:00" );
        }
        String result = "";
        if (millis >= MILLIS4HOUR) 
        {
            long h = millis / MILLIS4HOUR;
            millis = millis - h * MILLIS4HOUR;
            result += h >= 10 ? h+":" : "0"+h+":";
        }
        else
        {
            result += "00:";
        }
        
        // At this point millis is below one hour, so m is at most 59 and the minutes always fit in
        // two digits.
        if (millis >= MILLIS4MINUTE) 
        {
            long m = millis / MILLIS4MINUTE;
            millis = millis - m * MILLIS4MINUTE;
            result += (m >= 10 ? "" + m : "0" + m);
        }
        else
        {
            result += "00";
        }
        
        return (result);
      }
}
