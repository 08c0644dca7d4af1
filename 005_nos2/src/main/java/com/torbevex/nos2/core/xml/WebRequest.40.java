package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.FileFilter;
import com.torbevex.nos2.util.Logger;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.jdom.Element;

public class WebRequest
{
    //Instance declarations
    private Logger              m_oLogger;
    private DatabaseManager     m_oDatabaseManager;
    private XMLQueryProperties  m_oXMLSqlProperties;
    private NOS2Configuration   m_oNOS2Configuration;


    private void cleanNotificationFolder() {
        try {
            String sNotificationPath = m_oNOS2Configuration.getNotificationsFolder();
            File oNotificationFolder = new File( sNotificationPath );

            File oNotificationFiles[] = oNotificationFolder.listFiles( new FileFilter(".ntf") );

            File oNtfFile;
            String sNtfFileName;
            String sSendResultFileName;
            File oSendResultFile;

            int iStatus;
            String sLine;
            String sWiFileName;
            File oWiFile;

            FileReader oFileReader = null;
            BufferedReader oBufferedReader = null;

            for ( int i = 0; i < oNotificationFiles.length; ++i ) {
                oNtfFile = oNotificationFiles[i];
                sNtfFileName = oNtfFile.getName();
                sSendResultFileName = sNtfFileName.replace( ".ntf", ".C16" );
                oSendResultFile = new File( m_oNOS2Configuration.getNotificationsFolder() + File.separator + sSendResultFileName );
                if ( oSendResultFile.exists() ) {
                    iStatus = 0;
                    try {
                        oFileReader = new FileReader( oSendResultFile );
                        oBufferedReader = new BufferedReader( oFileReader );
                        sLine = "";
                        while ( ( sLine = oBufferedReader.readLine() ) != null ) {
                            if ( sLine.toLowerCase().contains( "status" ) ) {
                                iStatus =  Integer.parseInt( sLine.substring( sLine.indexOf( "=" ) + 1 ) );
                            }
                        }
                        oBufferedReader.close();
                        oFileReader.close();
                    }
                    catch (Exception error) {
                        m_oLogger.LogThrown( "ERROR interface reading C16 file", error );
                    }
                    finally {
                        if ( oBufferedReader != null ) {
                            oBufferedReader.close();
                            oBufferedReader = null;
                        }
                        if ( oFileReader != null ) {
                            oFileReader.close();
                            oFileReader = null;
                        }
                    }

                    oSendResultFile.delete();

                    //If there are problems we must delete the notification and the WI file too!
                    if ( iStatus != 65 ) {
                        oNtfFile.delete();
                        sWiFileName = sNtfFileName.replace( ".ntf", ".wij" );
                        oWiFile = new File( m_oNOS2Configuration.getWISendFolder() + File.separator + sWiFileName );
                        oWiFile.delete();
                    }
                }
            }
        }
        catch( Exception error ) {
            //Errors are ignored
        }
    }

    private String checkExtensibilityRules( Element oItemElement, String sIttId, double dSampleWidth, double dSampleHeight ) {
        double dItemWidth;
        double dItemHeight;
        double dItemArea;
        String sItemApplication;
        double dSampleArea;

        String sReturnValue = "";

        Connection oConnection;
        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = "";
        ResultSet oResultSet = null;

        String sPcId;
        String sValue;
        boolean isNPD;

        if ( ( oConnection = m_oDatabaseManager.getConnection() ) == null ) {
            //Failed to connect with the database
            return( sReturnValue );
        }

        try {
            dItemWidth = Double.parseDouble( oItemElement.getAttributeValue( "W" ) );
            dItemHeight = Double.parseDouble( oItemElement.getAttributeValue( "H" ) );

            dItemArea = dItemWidth * dItemHeight;
            sItemApplication = "";
            if( oItemElement.getAttributeValue( "APPLICATION_ID_KEY" ) != null && !oItemElement.getAttributeValue( "APPLICATION_ID_KEY" ).equalsIgnoreCase( "OTHER" ) ) {
                sItemApplication = oItemElement.getAttributeValue( "APPLICATION_ID_KEY" );
            }

            dSampleArea = dSampleWidth * dSampleHeight;

            sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_x_performances_by_itt" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sIttId );

            oResultSet = oPreparedStatement.executeQuery();

            while( oResultSet.next() ) {
                sPcId = oResultSet.getString( "performance_id" );
                sValue = oResultSet.getString( "value" );
                isNPD = false;
                if( sValue != null && ( sValue.equalsIgnoreCase( "npd" ) || sValue.equalsIgnoreCase( "n.p.d." ) ) ) {
                    isNPD = true;
                }

                //RSPL LBCSD OF MS RROC
                if (    ( sPcId.equalsIgnoreCase( "RSPL" ) ||
                          sPcId.equalsIgnoreCase( "LBCSD" ) ||
                          sPcId.equalsIgnoreCase( "OF" ) ||
                          sPcId.equalsIgnoreCase( "MS" ) ||
                          sPcId.equalsIgnoreCase( "RROC" ) ) &&
                        !isNPD &&
                        dItemArea > dSampleArea ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }

                //WT
                if (    sPcId.equalsIgnoreCase( "WT" ) &&
                        !isNPD &&
                        dItemArea > ( dSampleArea + ( ( dSampleArea ) / 2 ) ) ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }

                //APE
                //Type D or internal 1/2 or external 1/2
                if (    (   sItemApplication.equalsIgnoreCase( "TYPE_D" ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01INT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02INT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01EXT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02EXT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01INT+FIX" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02INT+FIX" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01EXT+FIX" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02EXT+FIX" ) ) ) &&
                        sPcId.equalsIgnoreCase( "APE" ) &&
                        !isNPD ) {
                    if ( dItemArea > dSampleArea ) {
                        sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                    }
                }

                else if (    sPcId.equalsIgnoreCase( "APE" ) &&
                        !isNPD &&
                        dItemArea > ( dSampleArea + ( ( dSampleArea ) / 2 ) ) ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }

                //RWL
                //dSerie
                if (    sPcId.equalsIgnoreCase( "RWL" ) &&
                        !isNPD &&
                        !( ( dItemWidth <= dSampleWidth ) && ( dItemHeight <= dSampleHeight ) ) ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }


                //TT
                if( sPcId.equalsIgnoreCase( "TT" ) &&
                    !isNPD ) {
                    //TypeD
                    //dSerie - Internal 1/2
                    //dSerie - External 1/2
                    if (    sItemApplication.equalsIgnoreCase( "TYPE_D" ) ||

                            sItemApplication.equalsIgnoreCase( "BD01" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02" ) ||
                            sItemApplication.equalsIgnoreCase( "BD01DK" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02DK" ) ||
                            sItemApplication.equalsIgnoreCase( "BD01+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "BD01DK+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02DK+FIX" ) ||

                            sItemApplication.equalsIgnoreCase( "D01INT" ) ||
                            sItemApplication.equalsIgnoreCase( "D02INT" ) ||
                            sItemApplication.equalsIgnoreCase( "D01EXT" ) ||
                            sItemApplication.equalsIgnoreCase( "D02EXT" ) ||
                            sItemApplication.equalsIgnoreCase( "D01INT+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "D02INT+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "D01EXT+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "D02EXT+FIX" ) ) {

                        if ( dItemArea <= 3.6 ) {      //dSerie Type A
                            if ( !( ( 0.9225d <= dSampleWidth && dSampleWidth <= 1.5375d ) && ( 1.6350000000000002d <= dSampleHeight && dSampleHeight <= 2.725d ) ) ) {
                                // Narrow Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                        else {      //dSerie Type B
                            if ( !( ( 1.5d <= dSampleWidth && dSampleWidth <= 2.5d ) && ( 1.6350000000000002d <= dSampleHeight && dSampleHeight <= 2.725d ) ) ) {
                                // Wide Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                    }
                    else {
                        if ( dItemArea <= 2.3d ) {      //TYPE A
                            if ( !( ( 0.9225d <= dSampleWidth && dSampleWidth <= 1.5375d ) && ( 1.1099999999999999d <= dSampleHeight && dSampleHeight <= 1.48d ) ) ) {
                                // Narrow Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                        else {      //TYPE B
                            if ( !( ( 1.1099999999999999d <= dSampleWidth && dSampleWidth <= 1.85d ) && ( 1.6350000000000002d <= dSampleHeight && dSampleHeight <= 2.725d ) ) ) {
                                // Wide Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                    }
                }
            }
        }
        catch( Exception error ) {
            if ( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error: ", error );
            }
            else {
                error.printStackTrace();
            }
            sReturnValue = null;
        }
        finally {
            try {
                if ( oPreparedStatement != null ) {
                    oPreparedStatement.close();
                }
                oPreparedStatement = null;
            }
            catch ( Exception error ) {
                if ( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error during oPreparedStatement.close ", error );
                }
                else {
                    error.printStackTrace();
                }
            }
            try {
                if ( oResultSet != null ) {
                    oResultSet.close();
                }
                oResultSet = null;
            }
            catch ( Exception error ) {
                if ( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error during oResultSet.close ", error );
                }
                else {
                    error.printStackTrace();
                }
            }
            try {
                m_oDatabaseManager.closeConnection( oConnection );
            }
            catch ( Exception error ) {
                if ( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", error );
                }
                else {
                    error.printStackTrace();
                }
            }
        }

        return( sReturnValue );
    }

    private String checkExtensibilityRules2( Element oItemElement, String sIttId, double dSampleWidth, double dSampleHeight ) {
        double dItemWidth;
        double dItemHeight;
        double dItemArea;
        String sItemApplication;
        double dSampleArea;

        String sReturnValue = "";

        Connection oConnection;
        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = "";
        ResultSet oResultSet = null;

        String sPcId;

        if ( ( oConnection = m_oDatabaseManager.getConnection() ) == null ) {
            //Failed to connect with the database
            return( sReturnValue );
        }

        try {
            dItemWidth = Double.parseDouble( oItemElement.getAttributeValue( "W" ) );
            dItemHeight = Double.parseDouble( oItemElement.getAttributeValue( "H" ) );

            dItemArea = dItemWidth * dItemHeight;
            sItemApplication = "";
            if( oItemElement.getAttributeValue( "APPLICATION_ID_KEY" ) != null && !oItemElement.getAttributeValue( "APPLICATION_ID_KEY" ).equalsIgnoreCase( "OTHER" ) ) {
                sItemApplication = oItemElement.getAttributeValue( "APPLICATION_ID_KEY" );
            }

            dSampleArea = dSampleWidth * dSampleHeight;

            sSqlQuery = m_oXMLSqlProperties.getProperty( "select_itt_x_performances_by_itt" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            oPreparedStatement.setString( 1, sIttId );

            oResultSet = oPreparedStatement.executeQuery();

            while( oResultSet.next() ) {
                sPcId = oResultSet.getString( "performance_id" );

                //RSPL LBCSD OF MS RROC
                if (    ( sPcId.equalsIgnoreCase( "RSPL" ) ||
                          sPcId.equalsIgnoreCase( "LBCSD" ) ||
                          sPcId.equalsIgnoreCase( "OF" ) ||
                          sPcId.equalsIgnoreCase( "MS" ) ||
                          sPcId.equalsIgnoreCase( "RROC" ) ) &&
                        dItemArea > dSampleArea ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }

                //WT
                if (    sPcId.equalsIgnoreCase( "WT" ) &&
                        dItemArea > ( dSampleArea + ( ( dSampleArea ) / 2 ) ) ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }

                //APE
                //Type D or internal 1/2 or external 1/2
                if (    (   sItemApplication.equalsIgnoreCase( "TYPE_D" ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01INT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02INT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01EXT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02EXT" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01INT+FIX" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02INT+FIX" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D01EXT+FIX" ) ) ||
                            ( sItemApplication.equalsIgnoreCase( "D02EXT+FIX" ) ) ) &&
                        sPcId.equalsIgnoreCase( "APE" ) ) {
                    if ( dItemArea > dSampleArea ) {
                        sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                    }
                }

                else if (    sPcId.equalsIgnoreCase( "APE" ) &&
                        dItemArea > ( dSampleArea + ( ( dSampleArea ) / 2 ) ) ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }

                //RWL
                //dSerie
                if (    sPcId.equalsIgnoreCase( "RWL" ) &&
                        !( ( dItemWidth <= dSampleWidth ) && ( dItemHeight <= dSampleHeight ) ) ) {
                    sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                }


                //TT
                if( sPcId.equalsIgnoreCase( "TT" ) ) {
                    //TypeD
                    //dSerie - Internal 1/2
                    //dSerie - External 1/2
                    if (    sItemApplication.equalsIgnoreCase( "TYPE_D" ) ||

                            sItemApplication.equalsIgnoreCase( "BD01" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02" ) ||
                            sItemApplication.equalsIgnoreCase( "BD01DK" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02DK" ) ||
                            sItemApplication.equalsIgnoreCase( "BD01+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "BD01DK+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "BD02DK+FIX" ) ||

                            sItemApplication.equalsIgnoreCase( "D01INT" ) ||
                            sItemApplication.equalsIgnoreCase( "D02INT" ) ||
                            sItemApplication.equalsIgnoreCase( "D01EXT" ) ||
                            sItemApplication.equalsIgnoreCase( "D02EXT" ) ||
                            sItemApplication.equalsIgnoreCase( "D01INT+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "D02INT+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "D01EXT+FIX" ) ||
                            sItemApplication.equalsIgnoreCase( "D02EXT+FIX" ) ) {

                        if ( dItemArea <= 3.6 ) {      //dSerie Type A
                            if ( !( ( 0.9225d <= dSampleWidth && dSampleWidth <= 1.5375d ) && ( 1.6350000000000002d <= dSampleHeight && dSampleHeight <= 2.725d ) ) ) {
                                // Narrow Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                        else {      //dSerie Type B
                            if ( !( ( 1.5d <= dSampleWidth && dSampleWidth <= 2.5d ) && ( 1.6350000000000002d <= dSampleHeight && dSampleHeight <= 2.725d ) ) ) {
                                // Wide Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                    }
                    else {
                        if ( dItemArea <= 2.3d ) {      //TYPE A
                            if ( !( ( 0.9225d <= dSampleWidth && dSampleWidth <= 1.5375d ) && ( 1.1099999999999999d <= dSampleHeight && dSampleHeight <= 1.48d ) ) ) {
                                // Narrow Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                        else {      //TYPE B
                            if ( !( ( 1.1099999999999999d <= dSampleWidth && dSampleWidth <= 1.85d ) && ( 1.6350000000000002d <= dSampleHeight && dSampleHeight <= 2.725d ) ) ) {
                                // Wide Range
                                sReturnValue += ( ( !sReturnValue.equals( "" ) ) ? ";" : "" ) + sPcId;
                            }
                        }
                    }
                }
            }
        }
        catch( Exception error ) {
            if ( m_oLogger != null ) {
                m_oLogger.LogThrown( "Error: ", error );
            }
            else {
                error.printStackTrace();
            }
            sReturnValue = null;
        }
        finally {
            try {
                if ( oPreparedStatement != null ) {
                    oPreparedStatement.close();
                }
                oPreparedStatement = null;
            }
            catch ( Exception error ) {
                if ( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error during oPreparedStatement.close ", error );
                }
                else {
                    error.printStackTrace();
                }
            }
            try {
                if ( oResultSet != null ) {
                    oResultSet.close();
                }
                oResultSet = null;
            }
            catch ( Exception error ) {
                if ( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error during oResultSet.close ", error );
                }
                else {
                    error.printStackTrace();
                }
            }
            try {
                m_oDatabaseManager.closeConnection( oConnection );
            }
            catch ( Exception error ) {
                if ( m_oLogger != null ) {
                    m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", error );
                }
                else {
                    error.printStackTrace();
                }
            }
        }

        return( sReturnValue );
    }

}
