package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

public class WebRequest {

    private Logger m_oLogger;
    private DatabaseManager m_oDatabaseManager;
    private XMLQueryProperties m_oXMLSqlProperties;
    private NOS2Configuration m_oNOS2Configuration;

    /**
     * Return the linked documents absolute path
     * @param oRootElement --> <QUERY job_id = />
     * @return result --> <DOC_FOLDER path = />
     */
    private Element getJobDocsPath( Element oRootElement ) {

        Element oDocElement = new Element( "DOC_FOLDER" );
        String sSqlQuery = "";
        PreparedStatement 	oPreparedStatement 	= null;
        ResultSet 			oResultSet 			= null;
        String 				sDocPath = "";

        // Get a connection
        Connection oConnection = m_oDatabaseManager.getConnection();
        if ( oConnection != null ) {

            try {
                // Load the query element
                Element oQueryElement = oRootElement.getChild( "QUERY" );
                String sJobId = oQueryElement.getAttributeValue( "job_id" );

                // Retrieve the doc path
                sDocPath = m_oNOS2Configuration.getFPWDocumentsPath();

                DirFilter oDirFilter = new DirFilter( sJobId );
                File oDocsDir = searchDirectory( new File( sDocPath ), oDirFilter );

                if ( oDocsDir != null )
                    sDocPath = oDocsDir.getAbsolutePath();
                else {
                    String sBasePath = m_oNOS2Configuration.getFPWDocumentsPath();
                    String sJobPath = sBasePath + File.separator + sJobId + File.separator + "attachements";
                    if ( !isInsideFolder( new File( sBasePath + File.separator ), new File( sJobPath ) ) ) {
                        sDocPath = "";
                        throw new IllegalArgumentException( "Invalid job id: " + sJobId );
                    }
                    sDocPath = sJobPath;
                }
            }
            catch( Exception e ) {
                m_oLogger.LogError( "ERROR in GET JOB DOCUMENTS PATH "+e.getMessage() );
                e.printStackTrace();
            }
            finally {
                // Release resources
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    else e.printStackTrace();
                }
                try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                    else e.printStackTrace();
                }
                try { m_oDatabaseManager.closeConnection( oConnection ); }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else e.printStackTrace();
                }
            }
        }
        oDocElement.setAttribute( "path", sDocPath );

        // Return the result
        return oDocElement;
    }

    /**
     * Tell whether a file lies below a base folder
     * @param oBase --> The base folder
     * @param oFile --> The file to check
     * @return true if the file is inside the base folder
     */
    private static boolean isInsideFolder( File oBase, File oFile ) throws IOException {
        String sBase = oBase.getCanonicalPath();
        String sFile = oFile.getCanonicalPath();
        if ( !sBase.endsWith( File.separator ) ) sBase += File.separator;
        return sFile.startsWith( sBase );
    }

    /**
     *
     * @param oDirectory --> Where to start the search
     * @param oFilter --> What is looking for
     * @return The first match
     */
    public File searchDirectory( File oDirectory, DirFilter oFilter ) {

        File 	oResultFile     = null;
        m_oLogger.LogInfo( "---------- "+oDirectory );
        try {
            File[] oFileList = oDirectory.listFiles( oFilter );
            if ( oFileList.length != 0 )
                oResultFile = oFileList[ 0 ];
            else {
                oFileList = oDirectory.listFiles();
                if ( oFileList.length != 0 )  {
                    for ( File nextDir : oFileList ) {
                        if ( nextDir.isDirectory() ) {
                            oResultFile = searchDirectory( nextDir, oFilter );
                            if ( oResultFile != null ) return oResultFile ;
                        }
                    }
                }
            }
        }
        catch ( Exception e ) { e.printStackTrace(); }

        return oResultFile;
    }

    /**
     * End an activity
     * @param oRootElement --> <QUERY mode = activity_id = job_id = />
     * @return the error message, empty if none
     */
    private String stopActivity( Element oRootElement ) {
        String sException = "";
        String sSqlQuery = "";
        PreparedStatement 	oPreparedStatement 	= null;
        ResultSet 			oResultSet 			= null;

        Element oEventElement = null;

        // Get a connection
        Connection oConnection = m_oDatabaseManager.getConnection();
        if ( oConnection != null ) {
            try {
                Element oQueryElement = oRootElement.getChild( "QUERY" );
                String sMode = oQueryElement.getAttributeValue( "mode" );
                long lActivityId = Long.parseLong( oQueryElement.getAttributeValue( "activity_id" ) );
                String sJobId = oQueryElement.getAttributeValue( "job_id" );

                // Generate dates/times
                long lTime = System.currentTimeMillis();
                java.util.Date oUDate = new java.util.Date( lTime );
                Date oEventDate = new Date( oUDate.getTime() );
                Time oEventTime = new Time( oUDate.getTime() );

                // Load the opened job
                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_activity_by_id" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setLong( 1, lActivityId );
                oResultSet = oPreparedStatement.executeQuery();
                if ( oResultSet.next() ) {
                    // Get the opened job's info
                    String sUserId = oResultSet.getString( "user_id" );
                    String sWorkstationId = oResultSet.getString( "workstation_id" );
                    String sPhaseId = oResultSet.getString( "phase_id" );
                    String sBarcode = oResultSet.getString( "barcodes" );
                    Time oEventTimeFrom = oResultSet.getTime( "opening_time" );
                    long lOpenTimestamp = oResultSet.getLong( "opening_timestamp" );

                    // Calculate the info for the production event message
                    String sBarcodeLevel = sBarcode != null ? ( sBarcode.endsWith( "000000" ) ? "job" : "item" ) : "";
                    String sVox = "";
                    String sPhaseLevel = "";
                    long duration = lTime - lOpenTimestamp;
                    if ( duration <= 0L ) {
                        duration = 1000;
                        lTime = lOpenTimestamp + 1000;
                    }
                    if ( sBarcodeLevel.equalsIgnoreCase( "item" ) && sBarcode.length() == 12 )
                        sVox = sBarcode.substring( 6, 8 );

                    // Load phase level
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_phase_level" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseId );
                    ResultSet oResultSet2 = oPreparedStatement.executeQuery();
                    if ( oResultSet2.next() ) sPhaseLevel = oResultSet2.getString( "sub_assembly_level_id" );
                    oResultSet2.close();

                    long lClosingEventId = 0;

                    // Insert the closing record
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_end_user_activity" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setDate( 1, oEventDate );
                    oPreparedStatement.setTime( 2, oEventTime );
                    oPreparedStatement.setLong( 3, lTime );
                    oPreparedStatement.setString( 4, sPhaseId );
                    oPreparedStatement.setString( 5, oResultSet.getString( "phase_description" ) );
                    oPreparedStatement.setString( 6, oResultSet.getString( "user_id" ) );
                    oPreparedStatement.setString( 7, oResultSet.getString( "user_name" ) );
                    oPreparedStatement.setString( 8, sWorkstationId != null ? sWorkstationId : "" );
                    oPreparedStatement.setString( 9, oResultSet.getString( "workstation_description" ) != null ? oResultSet.getString( "workstation_description" ) : "" );
                    oPreparedStatement.setInt( 10, 0 );
                    oPreparedStatement.setString( 11, sBarcode );
                    oPreparedStatement.setLong( 12, lActivityId );
                    oResultSet2 = oPreparedStatement.executeQuery(); // not executeUpdate!
                    if ( oResultSet2.next() ) lClosingEventId = oResultSet2.getLong( "id" );

                    if ( m_oLogger != null ) m_oLogger.LogInfo( "END JOB: User activity closed succesfully" ); // we do nothing but log that ...

                    // If there is the machine involved
                    if ( sWorkstationId != null && !sWorkstationId.equals( "" ) ) {

                        // Log the user out of the workstation
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_user_workstation_event" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setLong( 1, lTime );
                        oPreparedStatement.setDate( 2, oEventDate );
                        oPreparedStatement.setTime( 3, oEventTime );
                        oPreparedStatement.setString( 4, "LOGOUT" );
                        oPreparedStatement.setString( 5, sWorkstationId );
                        oPreparedStatement.setString( 6, oResultSet.getString( "workstation_description" ) != null ? oResultSet.getString( "workstation_description" ) : "" );
                        oPreparedStatement.setString( 7, oResultSet.getString( "user_id" ) );
                        oPreparedStatement.setString( 8, oResultSet.getString( "user_name" ) );
                        oPreparedStatement.setLong( 9, lTime );
                        oPreparedStatement.execute();

                        String sMessage = "{MACHINE_ID="+sWorkstationId+",IBUTTON=,TYPE=STATE_MSG," +
                                "STATE="+"NOT_OPERATOR"+","+
                                "COMMAND="+"SENDMSGQUEUE"+
                                ",QUEUE="+"MACHINE_EVENT"+
                                ",TIME="+lTime+
                                ",EVENT_ID="+ ( ( lTime ) * 1000 )+
                                ",MESSAGEID=0}";

                        // Insert the message
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_device_message" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setLong( 1, lTime );
                        oPreparedStatement.setString( 2, sMessage  );
                        oPreparedStatement.setInt( 3, 1 );
                        oPreparedStatement.execute();

                        if ( m_oLogger != null ) m_oLogger.LogDebug(
                                "NEW DEVICE MESSAGE INSERTED = "+ sMessage );
                    }


                    // Send event message
                    oEventElement = new Element( "ACTIVITY" );
                    oEventElement.setAttribute( "workstation", sWorkstationId != null ? sWorkstationId : "" );
                    oEventElement.setAttribute( "phase", sPhaseId );
                    oEventElement.setAttribute( "event_date", oEventDate.toString() );
                    oEventElement.setAttribute( "job", sJobId != null ? sJobId : "" );
                    oEventElement.setAttribute( "vox", sVox );
                    oEventElement.setAttribute( "operations", sMode.equals( "suspend" ) ? "0" : "1" );
                    oEventElement.setAttribute( "indirect", sJobId == null ? "1" : "0" );
                    oEventElement.setAttribute( "timeFrom", oEventTimeFrom.toString() );
                    oEventElement.setAttribute( "timeTo", oEventTime.toString() );
                    oEventElement.setAttribute( "duration", String.valueOf( duration ) );
                    oEventElement.setAttribute( "timestamp", String.valueOf( lTime ) );
                    oEventElement.setAttribute( "operator", sUserId );
                    oEventElement.setAttribute( "level", sPhaseLevel != null ? sPhaseLevel : "" );
                    oEventElement.setAttribute( "barcode", sBarcode );
                    oEventElement.setAttribute( "barcode_level", sBarcodeLevel );
                    oEventElement.setAttribute( "end_type", sMode.equals( "suspend" ) ? "no" : "si" );
                    oEventElement.setAttribute( "end_type2", sMode.equals( "suspend" ) ? "no" : "si" );
                    oEventElement.setAttribute( "generator", String.valueOf( lClosingEventId ) );
                    InsertProductionEventMessage( oEventElement );
                }
            }
            catch( Exception e ) {
                sException = e.getMessage();
            }
            finally {
                // Release resources
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    else e.printStackTrace();
                    sException = e.getMessage();
                }
                try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                    else e.printStackTrace();
                    sException = e.getMessage();
                }
                try { m_oDatabaseManager.closeConnection( oConnection ); }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else e.printStackTrace();
                    sException = e.getMessage();
                }
            }
        }

        // Return the error message, if any
        return sException;
    }

    /**
     *
     * @param oQueryElement --> Load as input parameters
     *                          QUERY > [ barcode, phase_level ]
     * <BARCODE job_id="..." item_id="..." vox="..."/>
     *
     * @return a list of BARCODE Elements
     */
    private List findByBarcode( Element oQueryElement ) {

        ArrayList				oRowsList           = new ArrayList();
        Element 				oRowElement		    = null;		// the returning element

        PreparedStatement 		oPreparedStatement 	= null;
        ResultSet 				oResultSet 			= null;

        String 					sSqlQuery           = "";
        String 					sQueryName 			= "";

        // Get a connection
        Connection oConnection = m_oDatabaseManager.getConnection();
        if ( oConnection != null ) {
            try {

                String sBarcode = oQueryElement.getAttributeValue( "barcode" );
                String sLevel = oQueryElement.getAttributeValue( "phase_level" );

                String sJobId = ""; String sItemId = ""; String sVox = "";

                // If it's a job
                if ( sBarcode.endsWith( "000000" ) ) sQueryName = "findJobByBarcode";
                else sQueryName = "findItemByBarcode";

                sSqlQuery = m_oXMLSqlProperties.getProperty( sQueryName );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sBarcode );

                oResultSet = oPreparedStatement.executeQuery();

                // Scroll the resultSet
                if ( oResultSet.next() ) {
                    sJobId = oResultSet.getString( "job_id" );
                    sItemId = oResultSet.getString( "item_id" );
                    sVox = oResultSet.getString( "position" );
                }
                else {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "findCOByBarcode" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sBarcode );
                    oPreparedStatement.setString( 2, sBarcode );

                    oResultSet = oPreparedStatement.executeQuery();

                    // Scroll the resultSet
                    if ( oResultSet.next() ) {
                        sJobId = oResultSet.getString( "job_id" );
                        sItemId = oResultSet.getString( "item_id" );
                        sVox = oResultSet.getString( "position" );

                    }
                }


                // Add the element to the result list
                oRowElement = new Element( "BARCODE" );
                oRowElement.setAttribute( "job_id", sJobId );

                if (!sLevel.equalsIgnoreCase( "job" ) ) {
                    oRowElement.setAttribute( "item_id", sItemId );
                    oRowElement.setAttribute( "vox", sVox );
                }
                else {
                    oRowElement.setAttribute( "item_id", "" );
                    oRowElement.setAttribute( "vox", "" );
                }

                oRowsList.add( oRowElement );
            }
            catch( Throwable e ) {
                m_oLogger.LogError( "ERROR findByBarcode: "+e.getMessage() );
                e.printStackTrace();
            }
            finally {
                // Release resources
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                }
                try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e );
                }
                try { m_oDatabaseManager.closeConnection( oConnection ); }
                catch ( Exception e ) {
                    if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                }
            }
        }

        // Return the list of rows
        return oRowsList;
    }
}
