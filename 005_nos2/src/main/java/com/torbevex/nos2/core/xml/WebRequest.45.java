package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

public class WebRequest 
{
    private Logger                  m_oLogger                 = null;
    private DatabaseManager         m_oDatabaseManager        = null;
    private XMLQueryProperties      m_oXMLSqlProperties       = null;
    private NOS2Configuration       m_oNOS2Configuration      = null;
    
    private List getFPWorkshopDocuments( Element oQueryElement )
    {
        List        oRowsList                   = new ArrayList();
        Connection  oConnection                 = m_oDatabaseManager.getConnection();
        PreparedStatement                       oPreparedStatement          = null;
        ResultSet                               oResultSet                  = null;
        String                                  sSqlQuery                   = "";
        
        if( oConnection != null )
        {
            try
            {
                Element oEntityElement = new Element( "ENTITY" ).setText( "documents" );
                Element oPresetElement = new Element( "PRESET" ).setText( "documents" );
                
                // Metto a posto i parametri comuni
                oRowsList.add( oEntityElement );
                oRowsList.add( oPresetElement );

                // Recupero le informazioni relative all'attivita' se siamo in modalita' OPEN
                String  sActivityId         = oQueryElement.getAttributeValue( "activity_id" );
                String  sJobId              = "";
                String  sPhaseId            = "";
                
                if( sActivityId != null && !sActivityId.equals( "" ) )
                {
                    long                lTime                       = 0;
                    long                lOperatorTime               = System.currentTimeMillis();
                    String              sWorkstationDescription     = "";
                    String              sWorkstationId              = "";
                    String              sPhaseDescription           = "";
                    String              sUserId                     = "";
                    long                lExpectedTime               = 0;
                  
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_activity_by_id" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setLong( 1, Long.parseLong( sActivityId ) );
                    oResultSet = oPreparedStatement.executeQuery();
                    
                    if( oResultSet.next() == true )
                    {
                        lTime = oResultSet.getLong( "opening_timestamp" );
                        sJobId = oResultSet.getString( "job_id" );
                        sWorkstationId = oResultSet.getString( "workstation_id" );
                        sWorkstationDescription = oResultSet.getString( "workstation_description" );
                        sPhaseId = oResultSet.getString( "phase_id" );
                        sPhaseDescription = oResultSet.getString( "phase_description" );
                        sUserId = oResultSet.getString( "user_id" );
                        lExpectedTime = oResultSet.getLong( "expected_time" );
                        lOperatorTime = lOperatorTime - lTime;
                    }

                    long            lTotalTime          = 0;                    
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_job_phase_user_time" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sJobId );
                    oPreparedStatement.setString( 2, sJobId );
                    oPreparedStatement.setString( 3, sPhaseId );
                    oPreparedStatement.setString( 4, sUserId );
                    oResultSet = oPreparedStatement.executeQuery();
                    
                    if( oResultSet.next() == true )
                        lTotalTime = oResultSet.getLong( "time" );
                    
                    lOperatorTime = lOperatorTime + lTotalTime;
                    lTime = lTime - lTotalTime;
                         
                    Element oActivityElement = new Element( "OPEN_ACTIVITY" );
                    oActivityElement.setAttribute( "phase_description", sPhaseDescription );
                    oActivityElement.setAttribute( "phase_id", sPhaseId );
                    oActivityElement.setAttribute( "workstation_description", sWorkstationDescription != null ? sWorkstationDescription : "" );
                    oActivityElement.setAttribute( "workstation_id", sWorkstationId != null ? sWorkstationId : "" );
                    oActivityElement.setAttribute( "opening_timestamp", String.valueOf( lTime ) );
                    oActivityElement.setAttribute( "operator_time", String.valueOf( lOperatorTime ) );
                    oActivityElement.setAttribute( "job_id", sJobId != null ? sJobId : "" );
                    oActivityElement.setAttribute( "direct", ( sJobId != null && !sJobId.equals( "" ) ) ? "1" : "0" );
                    oActivityElement.setAttribute( "id", sActivityId );
                    oActivityElement.setAttribute( "expected_time", String.valueOf( lExpectedTime ) );
                    
                    // formattiamo correttamente il tempo               
                    try
                    {
                        String[] sExpectedTime = toTimeString( lExpectedTime ).split( ":" );
                        oActivityElement.setAttribute( "HH", sExpectedTime[0] );
                        oActivityElement.setAttribute( "MM", sExpectedTime[1] );
                        oActivityElement.setAttribute( "SS", sExpectedTime[2] );
                    }
                    catch( Exception e )
                    {
                        oActivityElement.setAttribute( "HH", "00" );
                        oActivityElement.setAttribute( "MM", "00" );
                        oActivityElement.setAttribute( "SS", "00" );
                    }                    
                    oRowsList.add( oActivityElement );
                }

                String sDocumentsPath = oQueryElement.getAttributeValue( "documents_path" );

                if( sDocumentsPath == null || sDocumentsPath.equals( "" ) )
                    sDocumentsPath = m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents";
                
                File oDocumentsBaseDir = new File( m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" );
                File oDocDir =    new File( sDocumentsPath );
                if( !isInsideDirectory( oDocumentsBaseDir, oDocDir ) )
                    oDocDir = oDocumentsBaseDir;
                File oPhasesDir =  new File( m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator + "video" );
                
                Element oPathElement = new Element( "PATH" ).setText( oDocDir.getAbsolutePath().replaceAll( "\\\\", "|" ) );
                oRowsList.add( oPathElement );
                                
                // siamo nella directory VIDEO
                if( oDocDir.getAbsolutePath().equalsIgnoreCase( oPhasesDir.getAbsolutePath() ) )
                {
                    File[] oDocList = oDocDir.listFiles();
                    for( File oPhaseDir : oDocList )
                    {   
                        // Se la fase coincide mostro il dettaglio altrimenti ignoro
                        if( oPhaseDir.getName().equalsIgnoreCase( sPhaseId ) )
                        {
                            File[] oVideoList = oPhaseDir.listFiles();
                            for( File oVideoFile : oVideoList )
                            {
                                Element oFileElement = new Element( "FILE" );
                                oFileElement.setAttribute( "name", oVideoFile.getName() );
                                oFileElement.setAttribute( "type", oVideoFile.isDirectory() ? "dir" : 
                                                                                             ( oVideoFile.getName().substring( oVideoFile.getName().indexOf( "." ) ).equalsIgnoreCase( ".PDF" ) ? "file" : "video" ) );
                                
                                String sFilePath = oVideoFile.isDirectory() ? oVideoFile.getAbsolutePath()
                                                                            : oVideoFile.getAbsolutePath().replaceAll( "\\\\", "|" );
                                
                                oFileElement.setAttribute( "path", sFilePath );
                                
                                String sBradCrumb = oVideoFile.getAbsolutePath().replace( m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator, "" );
                                sBradCrumb = sBradCrumb.lastIndexOf( File.separator ) != -1 ? sBradCrumb.substring( 0, sBradCrumb.lastIndexOf( File.separator ) ) : "";
                                
                                oFileElement.setAttribute( "bc", sBradCrumb );
                                
                                String sParentDir = oDocDir.getParent();
                                
                                oFileElement.setAttribute( "parent", sParentDir );
                                oRowsList.add( oFileElement );
                            }
                        }
                    }
                }
                // siamo nella directory documents
                else
                {
                    File[] oDocList = oDocDir.listFiles();
                    
                    for( File oDocFile : oDocList )
                    {                        
                        // La cartella video viene mostrata solo se contiene la fase passata in input
                        if( oDocFile.getName().equalsIgnoreCase( oPhasesDir.getName() ) )
                        {
                            // se ho la fase mostro solo le cartelle relative a quella fase
                            if( !sPhaseId.equals( "" ) )
                            {
                                File[] oPhaseDocList = oPhasesDir.listFiles();
                                for( File oPhaseFile : oPhaseDocList )
                                {
                                    // se esiste aggiungo l'elemento alla lista
                                    if( oPhaseFile.getName().equalsIgnoreCase( sPhaseId ) )
                                    {
                                        Element oFileElement = new Element( "FILE" );
                                        oFileElement.setAttribute( "name", oPhasesDir.getName() );
                                        oFileElement.setAttribute( "type", "dir" );
                                        
                                        String sFilePath = oPhasesDir.getAbsolutePath();
                                        
                                        oFileElement.setAttribute( "path", sFilePath );
                                        
                                        String sBradCrumb = oPhasesDir.getAbsolutePath().replace( m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator, "" );
                                        sBradCrumb = sBradCrumb.lastIndexOf( File.separator ) != -1 ? sBradCrumb.substring( 0, sBradCrumb.lastIndexOf( File.separator ) ) : "";
                                        
                                        oFileElement.setAttribute( "bc", sBradCrumb );

                                        String sParentDir = oDocDir.getParent();
                                        oFileElement.setAttribute( "parent", sParentDir );
                                        
                                        oRowsList.add( oFileElement );
                                    }
                                }
                            }
                        }
                        else
                        {
                            if( oDocFile.getName().toLowerCase().endsWith( "pdf" )
                                || oDocFile.getName().toLowerCase().endsWith( "mp4" )
                                || oDocFile.isDirectory() )
                            {
                                Element oFileElement = new Element( "FILE" );
                                oFileElement.setAttribute( "name", oDocFile.getName() );
                                oFileElement.setAttribute( "type", oDocFile.isDirectory() ? "dir" : 
                                                                                             ( oDocFile.getName().substring( oDocFile.getName().indexOf( "." ) ).equalsIgnoreCase( ".PDF" ) ? "file" : "video" ) );
                                String sFilePath = oDocFile.isDirectory() ? oDocFile.getAbsolutePath()
                                                                          : oDocFile.getAbsolutePath().replaceAll( "\\\\", "|" );
                                
                                oFileElement.setAttribute( "path", sFilePath );
                                
                                String sBradCrumb = oDocFile.getAbsolutePath().replace( m_oNOS2Configuration.getFPWDocumentsPath() + File.separator + "documents" + File.separator, "" );
                                sBradCrumb = sBradCrumb.lastIndexOf( File.separator ) != -1 ? sBradCrumb.substring( 0, sBradCrumb.lastIndexOf( File.separator ) ) : "";
                                
                                oFileElement.setAttribute( "bc", sBradCrumb );

                                String sParentDir = oDocDir.getParent();
                                oFileElement.setAttribute( "parent", sParentDir );
                                
                                oRowsList.add( oFileElement );
                            }
                        }
                    }
                }
            }
            catch( Throwable e ) 
            {
                m_oLogger.LogError( "ERROR getFPWorkshopDocuments :" + e.getMessage() );
            }
            finally 
            {
                try
                {
                    if( oPreparedStatement != null )
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                }
                catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); }
                try
                {
                    if( oResultSet != null )
                        oResultSet.close();
                    oResultSet = null;
                }
                catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e ); }

                
                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception e ){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); }
            }
        }
    
        return oRowsList;
    }    

    private boolean isInsideDirectory( File oBaseDir, File oFile ) throws IOException
    {
        String sBasePath = oBaseDir.getCanonicalPath();
        String sFilePath = oFile.getCanonicalPath();
        String sBasePrefix = sBasePath.endsWith( File.separator ) ? sBasePath : sBasePath + File.separator;
        return sFilePath.equals( sBasePath ) || sFilePath.startsWith( sBasePrefix );
    }
}
