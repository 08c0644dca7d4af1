package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ReportRequest extends Thread {

    private DatabaseManager m_oDatabaseManager= null;
    private Logger m_oLogger= null;
    private XMLQueryProperties m_oXMLSqlProperties= null;

    private Hashtable getJobFpc(String sJobId, String sJobFpc, boolean isCustomerOrder) {
        Hashtable oFpcTable= new Hashtable();
            
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
            try {
                String sFpc = sJobFpc;
                if( sFpc != null && !sFpc.equals("") )
                    oFpcTable.put(sFpc, sFpc);

                String sSqlQuery = isCustomerOrder ? "get_co_items_fpc" : "get_job_items_fpc";
                String sQuery = m_oXMLSqlProperties.getProperty( sSqlQuery );
                        
                oPreparedStatement = oConnection.prepareStatement( sQuery );
                oPreparedStatement.setString( 1, sJobId );
                oResultSet = oPreparedStatement.executeQuery();

                while( oResultSet.next() ) {                
                    sFpc = oResultSet.getString( "fpc_id" );                        
                    if( !oFpcTable.containsKey( sFpc ) ) {
                        oFpcTable.put( sFpc, sFpc );
                    }
                }
                    
            } catch(Exception oE) {
                    if( m_oLogger != null ) m_oLogger.LogThrown("Error in getJobFpc: ", oE);
                } finally {
                    try {
                            if( oPreparedStatement != null ) oPreparedStatement.close();
                            oPreparedStatement = null;
                        } catch( Exception e ) {
                                if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                                else e.printStackTrace();
                            }
                    try {
                            if( oResultSet != null ) oResultSet.close();
                            oResultSet = null;
                        } catch( Exception e ) {
                                if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e);
                                else e.printStackTrace();
                            }
                    try {
                            m_oDatabaseManager.closeConnection( oConnection );
                        } catch( Exception e ) {
                                if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                                else e.printStackTrace();
                            }
                }
        }

        return oFpcTable;
    }
        
    private int getJobPhaseTypologyOperationsTodo( String sJobId, String sPhaseTypologyId, String sOperationsNumber, boolean isCustomerOrder ) {    
        int iOperationsTodo = 0;
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = "";
        ResultSet oPhases = null;

        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
            try {                
                if( sOperationsNumber.equalsIgnoreCase( "1" ) ) { 
                    iOperationsTodo= 1;
                }
                else if( sOperationsNumber.equalsIgnoreCase( "subphases" ) ) {
                    if( !isCustomerOrder ) {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_subphases" );
                    } else {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_subphasesCO" );
                    }
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseTypologyId );
                    oPreparedStatement.setString( 2, sJobId );
                    oPhases = oPreparedStatement.executeQuery();
                    
                    while( oPhases.next() ) {
                        iOperationsTodo = oPhases.getInt( "num_subphases" );
                    }
                }
                else if( sOperationsNumber.equalsIgnoreCase( "final_subphases" ) ) {
                    if( !isCustomerOrder ) {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_final_subphases" );
                    } else {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_final_subphasesCO" );
                    }
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseTypologyId );
                    oPreparedStatement.setString( 2, sJobId );
                    oPhases = oPreparedStatement.executeQuery();
                    
                    while( oPhases.next() ) {
                        iOperationsTodo = oPhases.getInt( "num_subphases" );
                    }   
                } else if( sOperationsNumber.equalsIgnoreCase( "items" ) ) {
                    sSqlQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "get_customer_order_num_items" ) : m_oXMLSqlProperties.getProperty( "select_num_items" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sJobId );
                    oPhases = oPreparedStatement.executeQuery();
                    while( oPhases.next() ) {
                        iOperationsTodo = oPhases.getInt( "num_items" );           
                    }
                } else {
                    String sExcludeList = "";
                    List<String> oExcludedCategories = new ArrayList<String>();
                    sSqlQuery = m_oXMLSqlProperties.getProperty( "get_exclude_list" );
                    oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                    oPreparedStatement.setString( 1, sPhaseTypologyId );
                    oPhases = oPreparedStatement.executeQuery();
                    while( oPhases.next() ) {
                        // category ids are bound as parameters of the exclude clause
                        oExcludedCategories.add( oPhases.getString( "category_id" ) );
                        sExcludeList += "c.category_id = ? "+( ( oPhases.isLast() ) ? "" : " or " );
                    }

                    if( sOperationsNumber.equalsIgnoreCase( "machinings" ) ) {
                        sSqlQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_customer_order_num_machinings" ) : m_oXMLSqlProperties.getProperty( "select_num_machinings" );             
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sJobId );
                        oPhases = oPreparedStatement.executeQuery();
                        while( oPhases.next() ) {
                            iOperationsTodo = oPhases.getInt( 1 );
                        }

                        if( !sExcludeList.equals("") ) {
                            sExcludeList = " and ( " + sExcludeList +" )";
                            int iExcludedPieces = 0;
                            sSqlQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list_co" ) : m_oXMLSqlProperties.getProperty( "select_num_machinings_exclude_list" );
                            sSqlQuery = sSqlQuery + sExcludeList;
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sJobId );
                            for( int i = 0; i < oExcludedCategories.size(); i++ ) {
                                oPreparedStatement.setString( 2 + i, oExcludedCategories.get( i ) );
                            }
                            oPhases = oPreparedStatement.executeQuery();
                            while( oPhases.next() ) {
                                iExcludedPieces = oPhases.getInt( 1 );
                            }
                            iOperationsTodo -= iExcludedPieces;
                        }
                    } else {        
                        String sParam1 = ""; String sParam2 = "";
                        sSqlQuery= isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_num_bom_by_level_co" ) : m_oXMLSqlProperties.getProperty( "select_num_bom_by_level" );
            
                        if( sOperationsNumber.equalsIgnoreCase( "pieces" ) ) {
                            sParam2 = sParam1 = "piece";            
                        } else if( sOperationsNumber.equalsIgnoreCase( "subpieces" ) ) {
                            sParam2 = sParam1= "subpiece";            
                        } else if( sOperationsNumber.equalsIgnoreCase( "frames" ) ) {
                            sParam2 = sParam1 = "frame";
                        } else if( sOperationsNumber.equalsIgnoreCase( "sashes" ) ) {
                            sParam2 = sParam1 = "sash";
                        } else if( sOperationsNumber.equalsIgnoreCase( "glasses" ) ) {
                            sParam2 = sParam1 = "glass";
                        } else if( sOperationsNumber.equalsIgnoreCase( "panels" ) ) {
                            sParam2 = sParam1 = "panel";
                        } else if( sOperationsNumber.equalsIgnoreCase( "frames_and_sashes" ) ) {
                            sParam1 = "sash"; sParam2 ="frame";
                        } else if( sOperationsNumber.equalsIgnoreCase( "pieces_and_subpieces" ) ) {
                            sParam1 = "piece"; sParam2 = "subpiece";
                        } else if( sOperationsNumber.equalsIgnoreCase( "mullions" ) ) {
                            sParam2 = sParam1 = "8060";
                            sSqlQuery= isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) : m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
                        } else if( sOperationsNumber.equalsIgnoreCase( "transoms" ) ) {
                            sParam2 = sParam1 = "8070";
                            sSqlQuery= isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) : m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
                        } else if( sOperationsNumber.equalsIgnoreCase( "mullions_and_transoms" ) ) {
                            sParam1 = "8060"; sParam2 = "8070";
                            sSqlQuery= isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_job_piece_by_category_co" ) : m_oXMLSqlProperties.getProperty( "select_job_piece_by_category" );
                        } else if( sOperationsNumber.equalsIgnoreCase( "mullions_facade" ) ) {
                            sParam2 = sParam1 = "mullion_facade";            
                        } else if( sOperationsNumber.equalsIgnoreCase( "transoms_facade" ) ) {
                            sParam2 = sParam1 = "transom_facade";            
                        } else if( sOperationsNumber.equalsIgnoreCase( "mullions_facade_and_transoms_facade" ) ) {
                            sParam1 = "mullion_facade"; sParam2 = "transom_facade";            
                        }                        

                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sJobId );
                        oPreparedStatement.setString( 2, sParam1 );
                        oPreparedStatement.setString( 3, sParam2 );
                        oPhases = oPreparedStatement.executeQuery();
                        while( oPhases.next() ) {
                            iOperationsTodo = oPhases.getInt( 1 );           
                        }

                        if( ( sOperationsNumber.equalsIgnoreCase( "pieces" ) || sOperationsNumber.equalsIgnoreCase( "subpieces" ) || sOperationsNumber.equalsIgnoreCase( "pieces_and_subpieces" ) ) && !sExcludeList.equals("") ) {
                            sExcludeList = " and ( " + sExcludeList +" )";
                            int iExcludedPieces = 0;
                            sSqlQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list_co" ) : m_oXMLSqlProperties.getProperty( "select_num_pieces_exclude_list" );
                            sSqlQuery = sSqlQuery + sExcludeList;
                            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                            oPreparedStatement.setString( 1, sJobId );
                            oPreparedStatement.setString( 2, sParam1 );
                            oPreparedStatement.setString( 3, sParam2 );
                            for( int i = 0; i < oExcludedCategories.size(); i++ ) {
                                oPreparedStatement.setString( 4 + i, oExcludedCategories.get( i ) );
                            }
                            oPhases = oPreparedStatement.executeQuery();
                            while( oPhases.next() ) {
                                iExcludedPieces = oPhases.getInt( 1 );           
                            }

                            iOperationsTodo -= iExcludedPieces;
                        }
                    }                       
                }                    
            } catch(Exception oE) {
                    if( m_oLogger != null ) m_oLogger.LogThrown("Error in getJobPhaseTypologyOperationsTodo ", oE);
                    else oE.printStackTrace();
                } finally {
                    try {
                            if( oPreparedStatement != null ) oPreparedStatement.close();
                            oPreparedStatement = null;
                        } catch( Exception e ) {
                                if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                                else e.printStackTrace();
                            }
                    try {
                            if( oPhases != null ) oPhases.close();
                            oPhases = null;
                        } catch( Exception e ) {
                                if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPhases.close ", e);
                                else e.printStackTrace();
                            }
                    try {
                            m_oDatabaseManager.closeConnection( oConnection );
                        } catch( Exception e ) {
                                if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
                                else e.printStackTrace();
                            }
                }
        }
        return iOperationsTodo;
    }    
}
