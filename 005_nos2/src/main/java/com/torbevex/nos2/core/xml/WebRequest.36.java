package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Element;

public class WebRequest
{  
  private Logger               m_oLogger;
  
  private DatabaseManager      m_oDatabaseManager;
  private XMLQueryProperties   m_oXMLSqlProperties;  

  
  private String getBarcode( )
  {
    String sBarcode = "";
    
    PreparedStatement oPreparedStatement = null;
    ResultSet         oResultSet         = null;

    Connection oConnection                 = null;
    
    if ( ( oConnection = m_oDatabaseManager.getConnection( ) ) != null )
    {
      try
      {
      
        // ************ MAX BARCODE
    
        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_max_job_barcode" ) );
        oResultSet         = oPreparedStatement.executeQuery( );
        
        if ( oResultSet.next( ) )
        {
          sBarcode = oResultSet.getString( 1 );          
          
          if ( sBarcode != null )
          {
            if ( !( sBarcode.equalsIgnoreCase( "" ) ) && sBarcode.length( ) == 12 )
            {
              sBarcode = sBarcode.substring( 2, 6 );
              sBarcode = new Integer( new Integer( sBarcode ).intValue( ) + 1 ).toString( );
            }
            else
            {
              sBarcode = "0001";
            }              
          }
          else
          {
            sBarcode = "0001";
          }          
        }
        else
        {
          sBarcode = "0001";
        }                  
      }
      catch( Exception oException )
      {
        if ( m_oLogger != null )
        {
          m_oLogger.LogThrown( "Error: ", oException );
        }
        else
        {
          oException.printStackTrace( );          
        }
        
        sBarcode = "0001";
      }
      finally
      {
        try
        {
          if ( oPreparedStatement != null )
          {
            oPreparedStatement.close( );            
          }
          
          oPreparedStatement = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException ); 
          }
          else
          {
            oException.printStackTrace( );
          }
        }
        
        try
        {
          if ( oResultSet != null )
          {
            oResultSet.close( );            
          }
          
          oResultSet = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oResultSet.close ", oException ); 
          }
          else
          {
            oException.printStackTrace( );            
          }
        }
        
        try
        {
          m_oDatabaseManager.closeConnection( oConnection );           
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException ); 
          }
          else
          {
            oException.printStackTrace( );
          }
        }  
      }

      GregorianCalendar oAnnoCal = new GregorianCalendar( );
      int               iYear    = oAnnoCal.get( GregorianCalendar.YEAR );
      
      String sYear  = new Integer( iYear ).toString( ).substring( 3, 4 );
      
      int iNTest = 4 - sBarcode.length( );
      for ( int i = 0; i < iNTest; i++ )
      {
        sBarcode = "0" + sBarcode;
      }
      sBarcode = "2" + sYear + sBarcode + "000000";    
      
      if ( m_oLogger != null )
      {
        m_oLogger.LogDebug( "------ BARCODE = " + sBarcode );
      }
    }    
    
    return sBarcode;
  }
 
  
  private String getDop( )
  {
    String sDop = "";
    
    PreparedStatement oPreparedStatement = null;
    ResultSet         oResultSet         = null;

    Connection oConnection                 = null;
    
    if ( ( oConnection = m_oDatabaseManager.getConnection( ) ) != null )
    {
      try
      {
        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_last_dop" ) );
        oResultSet         = oPreparedStatement.executeQuery( );        
    
        if ( oResultSet.next( ) )
        {
          sDop = oResultSet.getString( 1 );
      
          if ( sDop != null )
          {
            sDop = sDop.substring( 0, 5 );
            sDop = new Integer( new Integer( sDop ).intValue( ) - 1 ).toString( ); 
          }
          else
          {
            sDop = "99999";
          }
        }
      }
      catch( Exception oException )
      {
        if ( m_oLogger != null )
        {
          m_oLogger.LogThrown( "Error: ", oException );
        }
        else
        {
          oException.printStackTrace( );          
        }
        
        sDop = "99999";
      }
      finally
      {
        try
        {
          if ( oPreparedStatement != null )
          {
            oPreparedStatement.close( );            
          }
          
          oPreparedStatement = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException ); 
          }
          else
          {
            oException.printStackTrace( );
          }
        }
        
        try
        {
          if ( oResultSet != null )
          {
            oResultSet.close( );            
          }
          
          oResultSet = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oResultSet.close ", oException ); 
          }
          else
          {
            oException.printStackTrace( );            
          }
        }
        
        try
        {
          m_oDatabaseManager.closeConnection( oConnection );           
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException ); 
          }
          else
          {
            oException.printStackTrace( );
          }
        }  
      }

      GregorianCalendar tCalendar    = new GregorianCalendar( );
      SimpleDateFormat  oSimpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
      
      sDop += "-CPR-" + oSimpleDateFormat.format( new Timestamp( System.currentTimeMillis( ) ) );      
    }    
    
    return sDop;
  }
    
  
  private int executeUpdate( Element oTableElement )
  {
    int iResult        = 0;
    String sSqlQuery = "";

    PreparedStatement oPreparedStatement = null;
    
    Connection oConnection                 = null;
    
    if ( ( oConnection = m_oDatabaseManager.getConnection( ) ) != null )
    {
      try
      {
        String sQuery      = "UPDATE " + toIdentifier( oTableElement.getName( ) ).toLowerCase( ) + " SET ";
        String sQueryWhere = "";
        
        List        oAttributeList         = oTableElement.getAttributes( );
    
        if ( oAttributeList != null && oAttributeList.size( ) != 0 )
        {        
          Iterator oAttributeListIterator = oAttributeList.iterator( );
          
          while ( oAttributeListIterator.hasNext( ) )
          {
            Attribute oAttribute      = null;

            oAttribute = ( Attribute )oAttributeListIterator.next( );

            String                sAttributeName;
            String                sAttributeValue;
           
            sAttributeName  = oAttribute.getName( );
            sAttributeValue = oAttribute.getValue( );                
            
            if ( !( sAttributeName.equalsIgnoreCase( "id" ) ) )
            {
              if ( sAttributeName.equalsIgnoreCase( "new_id" ) )
              {
                sAttributeName = "id";
              }
              
              sAttributeName = toIdentifier( sAttributeName );
              
              if ( ( sAttributeValue.equalsIgnoreCase( "true" ) || 
                     sAttributeValue.equalsIgnoreCase( "false" ) || 
                     sAttributeValue.equalsIgnoreCase( "null" ) ) && 
                     !( oTableElement.getName( ).equalsIgnoreCase( "TIMEMARKER_RULES" ) ) )
              {
                sQuery += sAttributeName + "=" + sAttributeValue + ",";                    
              }
              else
              {
                sQuery += sAttributeName + "=" + "'" + sAttributeValue.replace( "'", "''" ) + "'" + ",";                        
              }
            }
            else
            {
              // The id attribute holds the key columns as "name=value" pairs separated by ';'
              StringTokenizer oStringTokenizer = null;
                   
              oStringTokenizer = new StringTokenizer( oAttribute.getValue( ), ";" );
            
              int iNumId = oStringTokenizer.countTokens( );
          
              String sToken = null;
              int    iCount = 0;
              
              while ( oStringTokenizer.hasMoreTokens( ) )
              {
                sToken = oStringTokenizer.nextToken( ) ;      
              
                sAttributeName  = toIdentifier( sToken.substring( 0, sToken.indexOf( "=" ) ).trim( ) );
                sAttributeValue = sToken.substring( sToken.indexOf( "=" ) + 1 );

                if ( oTableElement.getName( ).equalsIgnoreCase( "items" ) && 
                     sAttributeName.equalsIgnoreCase( "id" ) )
                {
                  sQueryWhere += sAttributeName + "=" + "'" + sAttributeValue.replace( "'", "''" ) + "'"+ "::BIGINT";                     
                }
                else
                {
                  sQueryWhere += sAttributeName + "=" + "'" + sAttributeValue.replace( "'", "''" ) + "'";                     
                }
                
                if ( iCount != iNumId - 1 )
                sQueryWhere += " AND ";
                  
                iCount++;
              }
            }
          }
        }         

        if ( sQuery.endsWith( "," ) )
        {
          sQuery = sQuery.substring( 0, sQuery.length( ) - 1 );
        }
        
        if ( !( sQueryWhere.equalsIgnoreCase( "" ) ) )
        {
          sQuery = sQuery + " WHERE " + sQueryWhere; 
        }
        
        sSqlQuery = sQuery;
        
        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
          
        iResult = (int)( oPreparedStatement.executeUpdate( ) );
      }
      catch ( Exception oException )
      {
        if ( m_oLogger != null )
        {
          m_oLogger.LogThrown( "Error in executeUpdate ", oException );
        }
        else
        {
          oException.printStackTrace( );          
        }          
      }
      finally
      {
        try
        {
          if ( oPreparedStatement != null )
          {
            oPreparedStatement.close( );            
          }
          
          oPreparedStatement = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException ); 
          }
          else
          {
            oException.printStackTrace( );            
          }
        }
        
        try
        {
          m_oDatabaseManager.closeConnection( oConnection );           
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );             
          }
          else
          {
            oException.printStackTrace( );            
          }
        }
      }    
    }
    
    return iResult;
  }  
  
  
  private static String toIdentifier( String sName ) throws SQLException
  {
    if ( sName == null || !sName.matches( "[A-Za-z_][A-Za-z0-9_]*" ) )
    {
      throw new SQLException( "Invalid identifier: " + sName );
    }
    
    return sName;
  }
  
  
  private boolean insertTimes( List    oTimeList,
                               String  sCode,
                               String  sTable )
  {
    boolean isResultOk = true;
    
    String sSqlQuery = "";
        
    PreparedStatement oPreparedStatement = null;
    
    Connection        oConnection        = null;

    ResultSet         oResultSet         = null;

    if ( ( oConnection = m_oDatabaseManager.getConnection( ) ) != null )
    {
      try
      {            
        if ( oTimeList != null && oTimeList.size( ) != 0 )
        {        
          Iterator oTimeListIterator = oTimeList.iterator( );       
        
          while ( oTimeListIterator.hasNext( ) )
          {
            String  sTimeCode  = null;
            Element oTimeElement = null;
            
            oTimeElement = ( Element )oTimeListIterator.next( );
            sTimeCode    = oTimeElement.getAttributeValue( "id" );

            // Faccio il controllo se esiste o no il TIME CODE
            // Se non esiste il time code va inserito
                        
            String sTimeId = null;
            
            sSqlQuery          = m_oXMLSqlProperties.getProperty( "select_time_by_code" );
            oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
            
            oPreparedStatement.setString( 1, sTimeCode );
            
            oResultSet = oPreparedStatement.executeQuery( );
            
            if ( oResultSet.next( ) )
            {
              sTimeId = oResultSet.getString( "id" );
            }
            
            if ( sTimeId == null )
            {
              // Inserimento del time code
              
              sSqlQuery          = m_oXMLSqlProperties.getProperty( "insert_time" );
              oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
              
              oPreparedStatement.setString( 1, sTimeCode );
              
              oPreparedStatement.execute( );                 
            }
            else
            {
              // il time code esiste GIA
              sTimeCode = sTimeId;
            }              
                        
            long lTimeValue = 0l;
            
            try
            {
              lTimeValue = Long.valueOf( oTimeElement.getAttributeValue( "value" ) );
            }
            catch ( Exception oException )
            {
              // a missing or non-numeric value stays 0
            }
            
            // INSERIMENTO DEL TIME
            try
            {
              sSqlQuery          = m_oXMLSqlProperties.getProperty( "insert_" + sTable );          
              oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
              
              oPreparedStatement.setString( 1, sCode );
              oPreparedStatement.setString( 2, sTimeCode );
              oPreparedStatement.setLong( 3, lTimeValue );            
              
              oPreparedStatement.execute( );          
            }
            catch ( SQLException oSqlException )
            {
              sSqlQuery          = m_oXMLSqlProperties.getProperty( "update_" + sTable );
              oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
              
              oPreparedStatement.setLong( 1, lTimeValue );
              oPreparedStatement.setString( 2, sCode );
              oPreparedStatement.setString( 3, sTimeCode );            

              oPreparedStatement.executeUpdate( );              
            }
          }
        }
      }
      catch ( Exception oException )
      {
        if ( m_oLogger != null )
        {
          m_oLogger.LogThrown( "Error: ", oException );
        }
        else
        {
          oException.printStackTrace( );          
        }
        
        isResultOk = false;
      }
      finally
      {
        try
        {
          if ( oPreparedStatement != null )
          {
            oPreparedStatement.close( );            
          }
          
          oPreparedStatement = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
          }
          else
          {
            oException.printStackTrace( );
          }
        }
        
        try
        {
          if ( oResultSet != null )
          {
            oResultSet.close( );            
          }
          
          oResultSet = null;
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during oResultSet.close ", oException ); 
          }
          else
          {
            oException.printStackTrace( );            
          }
        }

        try
        {
          m_oDatabaseManager.closeConnection( oConnection );           
        }
        catch ( Exception oException )
        {
          if ( m_oLogger != null )
          {
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException ); 
          }
          else
          {
            oException.printStackTrace( );
          }
        }  
      }  
    }
    
    return isResultOk;
  }

}
