package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.ActiveModules;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class WebRequest {
    
    private Logger m_oLogger;    
    
    private DatabaseManager m_oDatabaseManager; 
     
    private XMLQueryProperties m_oXMLSqlProperties;

    private ActiveModules m_oActiveModules;    

    
    private List getZoomerImages( Element oRowElement ) {
        
        List oRowlist = new ArrayList();    
        
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;        
        
        Connection oConnection = m_oDatabaseManager.getConnection();
        if( oConnection != null ) {           
            try {
                if( m_oLogger != null )  m_oLogger.LogDebug("GET LAYERS.." );

                sSqlQuery = m_oXMLSqlProperties.getProperty( "zoomer_image_list" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oResultSet = oPreparedStatement.executeQuery();

                List oLayerList;                
                oLayerList = setRowFields( oResultSet, "ROW", "", null );

                if( oLayerList != null && !oLayerList.isEmpty() ) {
                    Iterator oLayerIter = oLayerList.iterator();
                    Element oLayerElement;

                    while ( oLayerIter.hasNext() ){
                        oLayerElement = (Element)oLayerIter.next();
                        
                        oRowlist.add( oLayerElement );
                    }
                }
            }
            catch ( Exception e ) {
                if( m_oLogger != null )  m_oLogger.LogThrown("Error: ", e );                                
                else                     e.printStackTrace();                 
                
                oRowlist = null;
            }
            finally {
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
                try { if ( oResultSet != null )         oResultSet.close();         oResultSet         = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oResultSet.close ",         e ); else e.printStackTrace(); }

                try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception e ) { if( m_oLogger != null )  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
            }
        }
        
        return oRowlist;
    }

    private List getItemData( Element oQueryElement ) {
        
        List oRowlist = new ArrayList();    
        
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;        
        
        Connection oConnection = m_oDatabaseManager.getConnection();
        if( oConnection != null ) {           
            try {
                String sType = "job";
                
                String sItemId = oQueryElement.getAttributeValue("id");                
                String sJobId = oQueryElement.getAttributeValue("job_id");
                if( sJobId == null ) {
                    sJobId = oQueryElement.getAttributeValue("customer_order_id");
                    sType = "customer_order";
                }
                
                if( m_oLogger != null )  m_oLogger.LogDebug("ITEM " + sItemId + ": edit..." );

                sSqlQuery = m_oXMLSqlProperties.getProperty( sType.equals("job") ? "get_item_data" : "get_co_item_data" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sItemId );
                oPreparedStatement.setString( 2, sJobId );
                
                oResultSet = oPreparedStatement.executeQuery();
                
                Element oItemElement = (Element)setRowFields( oResultSet, "ITEM", "", null ).get(0);
                
                // leggiamo le specifiche degli eventi che competono all'articolo
                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_item_times" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sItemId );
                oPreparedStatement.setString( 2, sJobId );
                
                oResultSet = oPreparedStatement.executeQuery();
                
                while( oResultSet.next() ) {
                    Element oItemTime = new Element("TIME");
                    oItemTime.setAttribute( "id", oResultSet.getString("time_id") );
                    oItemTime.setAttribute( "value", this.getFormattedTime( oResultSet.getLong("value") ) );
                    
                    oItemElement.addContent( oItemTime );
                }
                
                oRowlist.add( oItemElement );

            }
            catch ( Exception e ) {
                if( m_oLogger != null )  m_oLogger.LogThrown("Error: ", e );                                
                else                     e.printStackTrace();                 
                
                oRowlist = null;
            }
            finally {
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
                try { if ( oResultSet != null )         oResultSet.close();         oResultSet         = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oResultSet.close ",         e ); else e.printStackTrace(); }

                try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception e ) { if( m_oLogger != null )  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
            }
        }
        
        return oRowlist;
        
    }
    
    private List getReports( Element oQueryElement ) {
        List oRowlist = new ArrayList();    
        
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        
        Connection oConnection = m_oDatabaseManager.getConnection();
        if( oConnection != null ) {           
            try {
                String sQuery = oQueryElement.getAttributeValue("name");
                
                sSqlQuery = m_oXMLSqlProperties.getProperty( sQuery );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oResultSet = oPreparedStatement.executeQuery();

                ResultSetMetaData oResultSetMetaData = oResultSet.getMetaData();
                int iColCount = oResultSetMetaData.getColumnCount();
                
                
                while ( oResultSet.next() ){
                    Element oRowElement = new Element("ROW");
                    
                    for( int i = 1; i <= iColCount; i++ ) {
                        String sColumnName = oResultSetMetaData.getColumnName( i );
                        Object value = oResultSet.getObject( i );
                        if( value != null ) {
                            // per ora gestiamo solo i quattro report driver-related e user_activity_events_detail
                            if( ((String)value).equalsIgnoreCase("workstations_driver_report") ||
                                ((String)value).equalsIgnoreCase("jobs_driver_report") ||
                                ((String)value).equalsIgnoreCase("workstations_items_driver_report") ||
                                ((String)value).equalsIgnoreCase("jobs_items_driver_report") ) {
                                if( m_oActiveModules.checkIfModuleIsActive("DRIVER") ) {
                                    oRowElement.setAttribute( sColumnName.toUpperCase(), value.toString() );                                
                                }
                            }
                            else if( ((String)value).equalsIgnoreCase("user_activity_events_detail")) {
                                // mettiamo il menu solo se c'e' almeno una workstation gestita automaticametne
                                if( this.getAutomaticsWorkstations() > 0 ) {
                                    oRowElement.setAttribute( sColumnName.toUpperCase(), value.toString() );                                                                    
                                }
                            }
                            else {
                                oRowElement.setAttribute( sColumnName.toUpperCase(), value.toString() );                                
                            }
                        }
                        else {
                            oRowElement.setAttribute( sColumnName.toUpperCase(), "" );                            
                        }
                    }
                    
                    oRowlist.add( oRowElement );
                }
            }
            catch ( Exception e ) {
                if( m_oLogger != null )  m_oLogger.LogThrown("Error: ", e );                                
                else                     e.printStackTrace();                 
                
                oRowlist = null;
            }
            finally {
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
                try { if ( oResultSet != null )         oResultSet.close();         oResultSet         = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oResultSet.close ",         e ); else e.printStackTrace(); }

                try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception e ) { if( m_oLogger != null )  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
            }
        }
        return oRowlist;
    }
    
    
    private List getBarcodeData( String sBarcodeId, String sPhaseId ) {
        
        List oRowlist = new ArrayList();        
        Element oRowElement;

        String sSqlQuery = "";
        ResultSet oResultSet = null;
        PreparedStatement oPreparedStatement = null;
        

        Connection oConnection = m_oDatabaseManager.getConnection();
        if( oConnection != null ) {
            try {
                String sLevel = null;
                String sJobId = "";
                String sItemId = "";
                
                oRowElement = new Element("BARCODE");
                
                
                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_barcode" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sBarcodeId );                
                oResultSet = oPreparedStatement.executeQuery();
                
                while( oResultSet.next() ) {
                    sLevel = oResultSet.getString("description");
                }

                
                if( sLevel != null ) {
                    if( sLevel.equalsIgnoreCase("job") ||
                        sLevel.equalsIgnoreCase("lot") ) {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_by_barcode" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, "%" + sBarcodeId + "%" );
                        oResultSet = oPreparedStatement.executeQuery();

                        while( oResultSet.next() ) {
                            sJobId = oResultSet.getString("id");
                        }
                    }
                    else {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "select_bom_by_barcode" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setString( 1, sBarcodeId );
                        oPreparedStatement.setString( 2, sPhaseId );
                        oPreparedStatement.setString( 3, sBarcodeId );
                        oResultSet = oPreparedStatement.executeQuery();

                        int iNumEvents;
                        while( oResultSet.next() ) {
                            sJobId = oResultSet.getString("job_id");
                            sItemId = oResultSet.getString("voce");
                            
                            iNumEvents = oResultSet.getInt("num_events");
                            
                            // se trova un'articolo dove non ci sono ancora riconsuntivi va "a colpo sicuro"
                            if( iNumEvents == 0 ) break;
                        }
                    }
                    
                    oRowElement.setAttribute("barcode", sBarcodeId );
                    oRowElement.setAttribute("barcode_level", sLevel );
                    oRowElement.setAttribute("job_id", sJobId );                        
                    oRowElement.setAttribute("item", ((sItemId.length() == 1 ? "0" : "") + sItemId) );                        
                    }
                else {
                    oRowElement.setAttribute("error", "barcode " + sBarcodeId + " sconosciuto" );                        
                    }
                
                oRowlist.add( oRowElement );                    
            }
            catch ( Exception e ) {
                if( m_oLogger != null )  m_oLogger.LogThrown("Error in getBarcodeData ", e );
                else                     e.printStackTrace();                                 
                
                oRowlist = null;
            }
            finally {
                try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
                try { if ( oResultSet != null )         oResultSet.close();         oResultSet         = null; } catch ( Exception e ) {  if( m_oLogger != null )  m_oLogger.LogThrown("Error during oResultSet.close ",         e ); else e.printStackTrace(); }

                try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception e ) { if( m_oLogger != null )  m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
            }
        }
        
        return oRowlist;
    }    
}
