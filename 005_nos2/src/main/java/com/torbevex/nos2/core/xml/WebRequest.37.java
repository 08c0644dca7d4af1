package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class WebRequest
{
    private Logger            m_oLogger            = null;
    private XMLQueryProperties m_oXMLSqlProperties  = null;
    private DatabaseManager   m_oDatabaseManager   = null;

    private int getJobPhaseTypologyOperationsTodo( String strJobId, String strJobPhaseTypologyId,
                                                   String strOperationsNumberSqlQuery, boolean bIsCustomerOrder )
    {

        int iOperationsTodo = 0;

        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = "";
        ResultSet oPhases = null;

        oConnection = m_oDatabaseManager.getConnection();
        if( oConnection == null )
            return iOperationsTodo;

        try
        {

            if( strOperationsNumberSqlQuery.equalsIgnoreCase( "1" ) )
            {
                iOperationsTodo = 1;
            }
            else
            if( strOperationsNumberSqlQuery.equalsIgnoreCase( "subphases" ) )
            {
                if( bIsCustomerOrder == false )
                {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_subphases" );
                }
                else
                {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_subphasesCO" );
                }
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, strJobPhaseTypologyId );
                oPreparedStatement.setString( 2, strJobId );
                oPhases = oPreparedStatement.executeQuery();
                while( oPhases.next() )
                {
                    iOperationsTodo = oPhases.getInt( "num_subphases" );
                }
            }
            else
            if( strOperationsNumberSqlQuery.equalsIgnoreCase( "final_subphases" ) )
            {
                if( bIsCustomerOrder == false )
                {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_final_subphases" );
                }
                else
                {
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "select_final_subphasesCO" );
                }
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, strJobPhaseTypologyId );
                oPreparedStatement.setString( 2, strJobId );
                oPhases = oPreparedStatement.executeQuery();
                while( oPhases.next() )
                {
                    iOperationsTodo = oPhases.getInt( "num_subphases" );
                }
            }
            else
            if( strOperationsNumberSqlQuery.equalsIgnoreCase( "items" ) )
            {
                sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_num_items" ) : m_oXMLSqlProperties.getProperty( "get_customer_order_num_items" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, strJobId );
                oPhases = oPreparedStatement.executeQuery();
                while( oPhases.next() )
                {
                    iOperationsTodo = oPhases.getInt( "num_items" );
                }
            }
            else
            {
                String sExcludeList = "";
                // category ids bound as parameters after the base query's own ones
                List<String> oExcludeCategories = new ArrayList<String>();
                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_exclude_list" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, strJobPhaseTypologyId );
                oPhases = oPreparedStatement.executeQuery();
                while( oPhases.next() )
                {
                    oExcludeCategories.add( oPhases.getString( "category_id" ) );
                    sExcludeList += "c.category_id = ? " + ( oPhases.isLast() == true ? "" : " or " );
                }

                if( strOperationsNumberSqlQuery.equalsIgnoreCase( "machinings" ) )
                {
                    sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_num_machinings" ) : m_oXMLSqlProperties.getProperty( "select_customer_order_num_machinings" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, strJobId );
                    oPhases = oPreparedStatement.executeQuery();
                    while( oPhases.next() )
                    {
                        iOperationsTodo = oPhases.getInt( 1 );
                    }

                    if( !sExcludeList.equals( "" ) )
                    {
                        sExcludeList = ( " and ( " + sExcludeList + " )" );
                        int iExcludedPieces = 0;
                        sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list" ) : m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list_co" );
                        sSqlQuery += sExcludeList;
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, strJobId );
                        for( int i = 0; i < oExcludeCategories.size(); i++ )
                        {
                            oPreparedStatement.setString( 2 + i, oExcludeCategories.get( i ) );
                        }
                        oPhases = oPreparedStatement.executeQuery();
                        while( oPhases.next() )
                        {
                            iExcludedPieces = oPhases.getInt( 1 );
                        }

                        iOperationsTodo -= iExcludedPieces;
                    }
                }
                else
                {
                    String sParam1 = "";
                    String sParam2 = "";
                    sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_num_bom_by_level" ) : m_oXMLSqlProperties.getProperty( "select_num_bom_by_level_co" );
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "pieces" ) )
                    {
                        sParam1 = sParam2 = "piece";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "subpieces" ) )
                    {
                        sParam1 = sParam2 = "subpiece";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "frames" ) )
                    {
                        sParam1 = sParam2 = "frame";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "sashes" ) )
                    {
                        sParam1 = sParam2 = "sash";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "glasses" ) )
                    {
                        sParam1 = sParam2 = "glass";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "panels" ) )
                    {
                        sParam1 = sParam2 = "panel";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "frames_and_sashes" ) )
                    {
                        sParam1 = "sash";
                        sParam2 = "frame";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "pieces_and_subpieces" ) )
                    {
                        sParam1 = "piece";
                        sParam2 = "subpiece";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "mullions" ) )
                    {
                        sParam1 = sParam2 = "8060";
                        sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" ) : m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" );
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "transoms" ) )
                    {
                        sParam1 = sParam2 = "8070";
                        sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" ) : m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" );
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "mullions_and_transoms" ) )
                    {
                        sParam1 = "8060";
                        sParam2 = "8070";
                        sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" ) : m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" );
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "mullions_facade" ) )
                    {
                        sParam1 = sParam2 = "mullion_facade";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "transoms_facade" ) )
                    {
                        sParam1 = sParam2 = "transom_facade";
                    }
                    else
                    if( strOperationsNumberSqlQuery.equalsIgnoreCase( "mullions_facade_and_transoms_facade" ) )
                    {
                        sParam1 = "mullion_facade";
                        sParam2 = "transom_facade";
                    }
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, strJobId );
                    oPreparedStatement.setString( 2, sParam1 );
                    oPreparedStatement.setString( 3, sParam2 );
                    oPhases = oPreparedStatement.executeQuery();
                    while( oPhases.next() )
                    {
                        iOperationsTodo = oPhases.getInt( 1 );
                    }

                    if( ( strOperationsNumberSqlQuery.equalsIgnoreCase( "pieces" ) || strOperationsNumberSqlQuery.equalsIgnoreCase( "subpieces" ) || strOperationsNumberSqlQuery.equalsIgnoreCase( "pieces_and_subpieces" ) ) && !sExcludeList.equals( "" ) )
                    {
                        sExcludeList = ( " and ( " + sExcludeList + " )" );
                        int iExcludedPieces = 0;
                        sSqlQuery = bIsCustomerOrder == false ? m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list" ) : m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list_co" );
                        sSqlQuery += sExcludeList;
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, strJobId );
                        oPreparedStatement.setString( 2, sParam1 );
                        oPreparedStatement.setString( 3, sParam2 );
                        for( int i = 0; i < oExcludeCategories.size(); i++ )
                        {
                            oPreparedStatement.setString( 4 + i, oExcludeCategories.get( i ) );
                        }
                        oPhases = oPreparedStatement.executeQuery();
                        while( oPhases.next() )
                        {
                            iExcludedPieces = oPhases.getInt( 1 );
                        }

                        iOperationsTodo -= iExcludedPieces;
                    }
                }
            }

        }
        catch( Exception oException )
        {
            if( m_oLogger != null )
            {
                m_oLogger.LogThrown( "Error in getJobPhaseTypologyOperationsTodo ", oException );
            }
            else
            {
                oException.printStackTrace();
            }
        }
        finally
        {
            try
            {
                if( oPreparedStatement != null )
                {
                    oPreparedStatement.close();
                }
                oPreparedStatement = null;
            }
            catch( Exception oException )
            {
                if( m_oLogger != null )
                {
                    m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
                }
                else
                {
                    oException.printStackTrace();
                }
            }
            try
            {
                if( oPhases != null )
                {
                    oPhases.close();
                }
                oPhases = null;
            }
            catch( Exception oException )
            {
                if( m_oLogger != null )
                {
                    m_oLogger.LogThrown( "Error during oPhases.close ", oException );
                }
                else
                {
                    oException.printStackTrace();
                }
            }
            try
            {
                m_oDatabaseManager.closeConnection( oConnection );
            }
            catch( Exception oException )
            {
                if( m_oLogger != null )
                {
                    m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
                }
                else
                {
                    oException.printStackTrace();
                }
            }
        }

        return iOperationsTodo;

    }

}
