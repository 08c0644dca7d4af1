/*
 * Keeps a local owner properties file in step with company and serial-number data held in the
 * database, in a single pass when the thread runs. run loads the existing file if there is one. It
 * then reads the company rows and then the neural-info rows, using queries looked up by key in the
 * shared query properties, and copies each column into a fixed property key. The file is rewritten
 * only if at least one value changed. The database manager supplies the connection and takes it
 * back, and the logger is a child named after the thread.
 */
package com.torbevex.nos2.CE.thread;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.CoreQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

public class OwnerThread extends Thread
{  
  
  //--				    Private fields						 --//
  private String m_sThreadName = "OwnerThread";
  private Logger m_oLogger;
  /**
   * Source of connections for run; the connection obtained there is handed back through
   * closeConnection in a finally block.
   */
  private DatabaseManager m_oDatabaseManager;
  /**
   * SQL text is fetched from here by key, so the queries themselves are not written in this class.
   */
  private CoreQueryProperties m_oSqlProperties;
  private NOS2Configuration m_oConfiguration;
  
  /**
   * The constructor.
   * 
   * @param	oDatabaseManager		a reference to the database manager
   * @param	oLogger		a reference to log manager
   */
  public OwnerThread( DatabaseManager oDatabaseManager,  Logger oLogger )
  {
    // Wraps the caller's logger under this thread's name so entries written from run can be told
    // apart.
    m_oLogger = new Logger( m_sThreadName, oLogger );
    m_oDatabaseManager = oDatabaseManager;
    m_oSqlProperties = CoreQueryProperties.getInstance();
    m_oConfiguration = NOS2Configuration.getInstance();
    setName( m_sThreadName );
    setPriority( NORM_PRIORITY );
    // Marked daemon, so this thread does not keep the JVM running once all non-daemon threads have
    // ended.
    setDaemon( true );
  }
      
  public void run()
  {
    // Set when any database value differs from the stored one; only then is the owner file
    // rewritten, so an unchanged file is left as it is.
    boolean isDirt = false;
    // The same path is used both to read the current owner data and to write the updated data
    // back.
    String sOwnerPath = m_oConfiguration.getConfigurationsFolder() + File.separator + "Owner.prop"; //$NON-NLS-1$
    String sSqlQuery = ""; //$NON-NLS-1$
    Properties oProperties = null;
    Connection oConnection = null;
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;
    
    // Starts empty, so when the file is missing every key reads as the "" default below and any
    // non-empty column value marks the data as changed.
    oProperties = new Properties();
    File oPropertiesFile = null;
    FileInputStream oFileInputStream = null;
    try
    {

      oPropertiesFile = new File( sOwnerPath );
      if ( oPropertiesFile.exists() )
      {
        oFileInputStream = new FileInputStream( oPropertiesFile );
        oProperties.load( oFileInputStream );        
      }
    }
    catch( Exception e )
    {
      // Write log 
      if( m_oLogger != null )
        m_oLogger.LogThrown( "Error during load Owner properties", e );
    }
    finally
    {
      // Closing in finally releases the file handle whether or not load failed; a failed close is
      // only logged and the sync carries on.
      try
      {
        if (oFileInputStream != null)
          oFileInputStream.close();
        oFileInputStream = null;        
      }
      catch (Exception e)
      {
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error during oFileInputStream.close()", e );
        else
          e.printStackTrace();
      }
      oPropertiesFile = null;      
    }

    // With no connection the database step is skipped, isDirt stays false and the file is not
    // touched.
    if ((oConnection = m_oDatabaseManager.getConnection())!= null)
    {
      try
      {
        sSqlQuery = m_oSqlProperties.getProperty("select_company_data"); //$NON-NLS-1$
        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
        oResultSet = oPreparedStatement.executeQuery();
        
        // Each row overwrites the same keys, so when several rows come back, the last row's values
        // are the ones stored.
        while(oResultSet.next())
        {
          // Comparison ignores case: a stored value "ROME" against a column value "Rome" counts as
          // equal and causes no rewrite.
          if (!oProperties.getProperty("NAME", "").equalsIgnoreCase(oResultSet.getString("rs")))
          {
            oProperties.setProperty("NAME", oResultSet.getString("rs"));
            isDirt = true;
          }

          if (!oProperties.getProperty("ADDRESS", "").equalsIgnoreCase(oResultSet.getString("address"))) //$NON-NLS-1$ //$NON-NLS-2$
          {
            oProperties.setProperty("ADDRESS", oResultSet.getString("address")); //$NON-NLS-1$ //$NON-NLS-2$
            isDirt = true;
          }

          if (!oProperties.getProperty("CITY", "").equalsIgnoreCase(oResultSet.getString("city"))) //$NON-NLS-1$ //$NON-NLS-2$
          {
            oProperties.setProperty("CITY", oResultSet.getString("city")); //$NON-NLS-1$ //$NON-NLS-2$
            isDirt = true;
          }
          
          if (!oProperties.getProperty("COUNTRY", "").equalsIgnoreCase(oResultSet.getString("country"))) //$NON-NLS-1$ //$NON-NLS-2$
          {
            oProperties.setProperty("COUNTRY", oResultSet.getString("country")); //$NON-NLS-1$ //$NON-NLS-2$
            isDirt = true;
          }
          
          if (!oProperties.getProperty("LEG", "").equalsIgnoreCase(oResultSet.getString("legal"))) //$NON-NLS-1$ //$NON-NLS-2$
          {
            oProperties.setProperty("LEG", oResultSet.getString("legal")); //$NON-NLS-1$ //$NON-NLS-2$
            isDirt = true;
          }

          if (!oProperties.getProperty("PHONE", "").equalsIgnoreCase(oResultSet.getString("telephone"))) //$NON-NLS-1$ //$NON-NLS-2$
          {
            // Null phone, fax and email columns are stored as "", because Properties, a Hashtable,
            // does not accept null values.
            oProperties.setProperty("PHONE", (oResultSet.getString("telephone")!= null)?oResultSet.getString("telephone"):""); //$NON-NLS-1$ //$NON-NLS-2$
            isDirt = true;
          }
          
          if (!oProperties.getProperty("FAX", "").equalsIgnoreCase(oResultSet.getString("fax"))) //$NON-NLS-1$ //$NON-NLS-2$
          {
            oProperties.setProperty("FAX", (oResultSet.getString("fax")!= null)?oResultSet.getString("fax"):""); //$NON-NLS-1$ //$NON-NLS-2$
            isDirt = true;
          }
          
          if (!oProperties.getProperty("EMAIL", "").equalsIgnoreCase(oResultSet.getString("email"))) //$NON-NLS-1$ //$NON-NLS-2$
          {
            oProperties.setProperty("EMAIL", (oResultSet.getString("email")!= null)?oResultSet.getString("email"):""); //$NON-NLS-1$ //$NON-NLS-2$
            isDirt = true;
          }
          
          if (!oProperties.getProperty("ZIPCODE", "").equalsIgnoreCase(oResultSet.getString("zip"))) //$NON-NLS-1$ //$NON-NLS-2$
          {
            oProperties.setProperty("ZIPCODE", oResultSet.getString("zip")); //$NON-NLS-1$ //$NON-NLS-2$
            isDirt = true;
          }
          
          if (!oProperties.getProperty("LANG", "").equalsIgnoreCase(oResultSet.getString("language"))) //$NON-NLS-1$ //$NON-NLS-2$
          {
            oProperties.setProperty("LANG", oResultSet.getString("language")); //$NON-NLS-1$ //$NON-NLS-2$
            isDirt = true;
          }
          
          if (!oProperties.getProperty("VAT", "").equalsIgnoreCase(oResultSet.getString("vat"))) //$NON-NLS-1$ //$NON-NLS-2$
          {
            oProperties.setProperty("VAT", oResultSet.getString("vat")); //$NON-NLS-1$ //$NON-NLS-2$
            isDirt = true;
          }
        }
        
        // The second query feeds the TIMESTAMP and SN keys, and its rows are handled the same way
        // as the company rows.
        sSqlQuery = m_oSqlProperties.getProperty("select_neural_info"); //$NON-NLS-1$
        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
        oResultSet = oPreparedStatement.executeQuery();
        
        while(oResultSet.next())
        {
          if (!oProperties.getProperty("TIMESTAMP", "").equalsIgnoreCase(oResultSet.getString("timestamp"))) //$NON-NLS-1$ //$NON-NLS-2$
          {
            oProperties.setProperty("TIMESTAMP", oResultSet.getString("timestamp")); //$NON-NLS-1$ //$NON-NLS-2$
            isDirt = true;
          }
          
          if (!oProperties.getProperty("SN", "").equalsIgnoreCase(oResultSet.getString("serial_number"))) //$NON-NLS-1$ //$NON-NLS-2$
          {
            oProperties.setProperty("SN", oResultSet.getString("serial_number")); //$NON-NLS-1$ //$NON-NLS-2$
            isDirt = true;
          }
        }
      }
      catch (Exception e)
      {
        // A failure in either query is only logged. Keys changed before the failure stay changed
        // and isDirt keeps its value, so a partial update is still written out.
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error during select_company_data ", e );
        else
          e.printStackTrace();      
      }
      finally
      {
        // Each resource is closed in its own try block, so one failing close cannot stop the
        // connection from being handed back to the manager.
        try
        {
          if (oPreparedStatement != null)
            oPreparedStatement.close();
          oPreparedStatement = null;
        }
        catch (Exception e)
        {
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
          else
            e.printStackTrace();      
        }
        
        try
        {
          if (oResultSet != null)
            oResultSet.close();
          oResultSet = null;
        }
        catch (Exception e)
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
        catch (Exception e)
        {
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
          else
            e.printStackTrace();
        }
      }        
    }
    
    if (isDirt )
    {
      FileOutputStream oFileOutputStream = null;
      try
      {
        // Opening the output stream truncates the file; store then writes every key, including
        // those loaded from the file and left unchanged.
        oFileOutputStream = new FileOutputStream( sOwnerPath );
        oProperties.store( oFileOutputStream, null );
      }
      catch( Exception e )
      {
        if( m_oLogger != null )
          m_oLogger.LogThrown( "Error during create Owner ", e );
        else
          e.printStackTrace();
      }
      finally
      {
        try
        {
          if (oFileOutputStream != null)
            oFileOutputStream.close();
          oFileOutputStream = null;
        }
        catch (Exception e)
        {
          if( m_oLogger != null )
            m_oLogger.LogThrown( "Error during oFileOutputStream.close()", e );
          else
            e.printStackTrace();
        }
      }
    }    
  }
}
