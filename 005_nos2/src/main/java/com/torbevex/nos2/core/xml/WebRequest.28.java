package com.torbevex.nos2.core.xml;

import biz.source_code.base64Coder.Base64Coder;
import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.java.FpcXPhase;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import org.jdom.CDATA;
import org.jdom.Element;

public class WebRequest
{
  private Logger					m_oLogger;
  private DatabaseManager			m_oDatabaseManager;
  private XMLQueryProperties		m_oXMLSqlProperties;
  
  private String truncate( double x )
  {
    DecimalFormat df = new DecimalFormat("#.##");

    String d = df.format( x );

    d = d.replaceAll( ",", "." );

    return d;
  }
  
  
  private List setRowFields( ResultSet oResultSet, String sRowName, String sQueryName, String sLang )
                  throws SQLException
  {
    List oElements = new ArrayList();

    try
    {
      ResultSetMetaData oResultSetMetaData = oResultSet.getMetaData();
      int iCount = oResultSetMetaData.getColumnCount();

      while( oResultSet.next() )
      {
        Element oRowElement = new Element( sRowName );
        for( int i = 1; i <= iCount; i++ )
        {
          String sColumnName = oResultSetMetaData.getColumnName( i );

          if( sColumnName.equalsIgnoreCase( "data" ) )
          {
            byte[] dataByte = oResultSet.getBytes( i );
            if( dataByte != null )
            {
              String sImageString = Base64Coder.encodeLines(dataByte);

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
            long lTime = oResultSet.getLong( i );
            oRowElement.setAttribute( "TIME", getFormattedTime( Long.valueOf( lTime ) ) );
          }
          else
          {
            Object oValue = oResultSet.getObject( i );
            if( oValue != null )
            {
              if( !oValue.toString().equals( "" ) && sLang != null )
              {
                // Key columns are stored raw in <NAME>_KEY and translated in <NAME>
                if( ( sQueryName.equals( "commessa_item_list" ) || sQueryName.equals( "customer_order_item_list" ) )
                  && ( sColumnName.equalsIgnoreCase( "application_id" ) || sColumnName.equalsIgnoreCase( "material_id" ) ) ||
                  ( sQueryName.equalsIgnoreCase( "select_itt_x_performances_by_itt" ) || sQueryName.equalsIgnoreCase( "select_items_x_performances" ) ) && sColumnName.equalsIgnoreCase( "performance_id" ) ||
                  sQueryName.equalsIgnoreCase( "select_all_performances" ) && sColumnName.equalsIgnoreCase( "id" ) &&
                  sLang != null  )
                {
                	oRowElement.setAttribute( sColumnName.toUpperCase() + "_KEY", oValue.toString() );
                    oRowElement.setAttribute( sColumnName.toUpperCase(), ( new Nos2Bundle( sLang, "neuralRB" ) ).get( oValue.toString() ) );
                }
                else
                {
                  if( ( sQueryName.equals( "commessa_item_list" ) || sQueryName.equals( "customer_order_item_list" ) ) &&
                    sColumnName.equalsIgnoreCase( "extensions" ) && sLang != null )
                  {
                    String sAttributeValue = "";
                    String sToken;
                    StringTokenizer oStringTokenizer = new StringTokenizer( oValue.toString(), ";" );
                    while( oStringTokenizer.hasMoreTokens() )
                    {
                      sToken = ( new Nos2Bundle( sLang, "neuralRB" ) ).get( oStringTokenizer.nextToken() );
                      sAttributeValue += " + " + sToken;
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
                oRowElement.setAttribute( sColumnName.toUpperCase(), oValue.toString() );
            }
            else
            {
              oRowElement.setAttribute( sColumnName.toUpperCase(), "" );
            }
          }
        }
        oElements.add( oRowElement );
      }

      if( oElements.size() == 0 )
        return null;
      else
        return oElements;
    }
    catch( Exception e )
    {
      if( m_oLogger != null )
        m_oLogger.LogThrown( "Error: ", e );
      else
        e.printStackTrace();
    }

    return null;
  }
  

  private Hashtable getFPCPhases( String sJobId )
  {
    Hashtable oPhases = new Hashtable();
		
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;
    ResultSet oResultSet1 = null;
    
    String sFpc = null;
    
    Connection oConnection = null;
    if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
    {
      try
      {
        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_job_2" ) );
  
        oPreparedStatement.setString(1, sJobId);
        oResultSet = oPreparedStatement.executeQuery();
        while( oResultSet.next() )
          sFpc = oResultSet.getString( "fpc_id" );
  
        boolean isDefaultFpc = false;
        
        if(sFpc != null && !sFpc.equals("") && !sFpc.equalsIgnoreCase( "default" ) )
          putInPhaseTable( sFpc, oPhases );
        
        String sItemFpc = null;
        String sModelId = null;
        int iNumItems = 0;
        
        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "select_job_items" ) );
  
        oPreparedStatement.setString( 1, sJobId );
        oResultSet = oPreparedStatement.executeQuery();
        
        while( oResultSet.next() )
        {
          iNumItems++;
          
          sItemFpc = oResultSet.getString( "fpc_id" );
          
          if( sItemFpc != null )
            putInPhaseTable( sItemFpc, oPhases );
          else
          {
            sModelId = oResultSet.getString( "model_id" );
            if( sModelId != null )
            {
            	try {
                    oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_model_fpc" ) );

                    oPreparedStatement.setString( 1, sModelId );
                    oResultSet1 = oPreparedStatement.executeQuery();

                    while( oResultSet1.next() )
                    {
                      String sModelFpc = oResultSet1.getString( "fpc_id" );
                      if( sModelFpc != null && !sModelFpc.equalsIgnoreCase( sFpc ) )
                        putInPhaseTable( sModelFpc, oPhases );
                      else
                    	  {
                        	  isDefaultFpc = true;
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
                    try 
                    {
                      if( oResultSet1 != null ) 
                      {
                        oResultSet1.close();
                        oResultSet1 = null;
                      }
                    }
                    catch( Exception e )
                    {
                    	if( m_oLogger != null )
                	        m_oLogger.LogThrown( "Error during oResultSet1.close ", e );
                    	else
                    		e.printStackTrace();                    	
                   } 
                  }
            }
            else
            {
            	isDefaultFpc = true;
            	break;
            }
          }
        }
        
        if(((sFpc == null || sFpc.equals(""))&& (iNumItems == 0))|| oPhases.isEmpty())
        {
          isDefaultFpc = true;
        }
        
        if(isDefaultFpc)
          putInPhaseTable( "default", oPhases );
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
          if( oPreparedStatement != null )
          { 
            oPreparedStatement.close();
            oPreparedStatement = null; 
          } 
        } 
        catch ( Exception e )
        { 
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
          else
            e.printStackTrace();
        }
          
        try
        { 
          if( oResultSet != null )
          { 
            oResultSet.close();
            oResultSet = null; 
          } 
        } 
        catch ( Exception e )
        { 
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oResultSet.close ", e );
          else
            e.printStackTrace();
        } 
  
        try
        { 
          m_oDatabaseManager.closeConnection( oConnection );
        }
        catch ( Exception e ) 
        {
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
          else
            e.printStackTrace();
        }
      }
    }
    
    return oPhases;
  }

  
  private void putInPhaseTable( String sFpc, Hashtable oPhases )
  {
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;
    
    Connection oConnection = null;
    if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
    {
      try
      {
        oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty( "get_fpc_x_phase" ) );
        oPreparedStatement.setString( 1, sFpc );
  
        oResultSet = oPreparedStatement.executeQuery();
  
        FpcXPhase oFpcXPhase;
        while( oResultSet.next() )
        {
  
          String sPhaseId  = oResultSet.getString( "phase_id" );
          int  iFpcIndex    = Integer.parseInt( oResultSet.getString( "fpc_index" ) );
          long  lTime       = Long.parseLong( oResultSet.getString( "time" ) );
          double dRate       = oResultSet.getDouble( "rate" );
          String sLevel		= oResultSet.getString( "sub_assembly_level_id" );
          
          long lDelay		= oResultSet.getLong( "delay" );
          
          oFpcXPhase = new FpcXPhase();
          oFpcXPhase.setSphaseId( sPhaseId );
          oFpcXPhase.setsFpcId( sFpc );
          oFpcXPhase.setiFpcIndex( iFpcIndex );
          oFpcXPhase.setlTime( lTime );
          oFpcXPhase.setdRate( dRate );
          oFpcXPhase.setsLevel( sLevel );
          oFpcXPhase.setlDelay( lDelay );
          
          if( oPhases.get( sPhaseId ) == null )
            oPhases.put( sPhaseId, oFpcXPhase );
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
          if( oPreparedStatement != null )
          { 
            oPreparedStatement.close();
            oPreparedStatement = null; 
          } 
        } 
        catch ( Exception e )
        { 
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
          else
            e.printStackTrace();
        }
          
        try
        { 
          if( oResultSet != null )
          { 
            oResultSet.close();
            oResultSet = null; 
          } 
        } 
        catch ( Exception e )
        { 
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oResultSet.close ", e );
          else
            e.printStackTrace();
        } 
  
        try
        { 
          m_oDatabaseManager.closeConnection( oConnection ); 
        }
        catch ( Exception e ) 
        {  
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
          else
            e.printStackTrace();
        }
      }
    }
  }
    
  
  private List getJobDetail( Element oRowElement, String sQueryName )
  {
    ArrayList oRowlist = new ArrayList();

    String sSqlQuery = "";
    
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;

    Connection oConnection = null;
    if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
    {
      try
      {
        String sJobId = oRowElement.getText();
        if( m_oLogger != null )
          m_oLogger.LogDebug( "COMMESSA " + sJobId + ": edit..." );

        sSqlQuery = m_oXMLSqlProperties.getProperty( sQueryName.equals( "commessa_item_list" ) ? "select_job_3" : "select_customer_order_3" );
        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
        oPreparedStatement.setString( 1, sJobId );
        oResultSet = oPreparedStatement.executeQuery();

        Element oJobElement = (Element)setRowFields( oResultSet, "JOB", "", null ).get(0);

        if( sQueryName.equals( "commessa_item_list" ) )
        {
          sSqlQuery = m_oXMLSqlProperties.getProperty( "select_job_times2" );
          oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
          oPreparedStatement.setString( 1, sJobId );
          oResultSet = oPreparedStatement.executeQuery();
  
          List oJobTimeElements = setRowFields( oResultSet, "TIME", "", null );
          if( oJobTimeElements != null && !oJobTimeElements.isEmpty() )
          {
            Iterator iter = oJobTimeElements.iterator();
            Element oTimeElement;
            while( iter.hasNext() )
            {
              oTimeElement = ( Element )iter.next();
              oTimeElement.setAttribute( "time", getFormattedTime( Long.valueOf( Long.parseLong( oTimeElement.getAttributeValue( "VALUE" ) ) ) ) );
              oJobElement.addContent( oTimeElement );
            }
          }
        }
        oRowlist.add( oJobElement );

        sSqlQuery = m_oXMLSqlProperties.getProperty( sQueryName.equals( "commessa_item_list" ) ? "select_job_items2" : "select_customer_order_items" );
        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
        oPreparedStatement.setString( 1, sJobId );
        oResultSet = oPreparedStatement.executeQuery();
        
        List oItemList = setRowFields( oResultSet, "ITEM", "", null );
        if( oItemList != null && !oItemList.isEmpty() )
        {
          Iterator iter = oItemList.iterator();
          while( iter.hasNext() )
          {
            Element oItemElement = ( Element )iter.next();

            oRowlist.add( oItemElement );
          }
        }
      }
      catch( Exception e )
      {
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error: ", e );
        else
          e.printStackTrace();
        
        oRowlist = null;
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
        catch ( Exception e )
        { 
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
          else
            e.printStackTrace();
        }
          
        try
        { 
          if( oResultSet != null )
          { 
            oResultSet.close();
            oResultSet = null; 
          } 
        } 
        catch ( Exception e )
        { 
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oResultSet.close ", e );
          else
            e.printStackTrace();
        } 

        try
        { 
          m_oDatabaseManager.closeConnection( oConnection ); 
        }
        catch ( Exception e ) 
        {
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
          else
            e.printStackTrace();
        }
      }
    }
    
    return oRowlist;
  }

}
