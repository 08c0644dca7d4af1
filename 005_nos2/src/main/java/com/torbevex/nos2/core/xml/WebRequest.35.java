package com.torbevex.nos2.core.xml;

import biz.source_code.base64Coder.Base64Coder;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import org.jdom.Element;

public class WebRequest {

    private Logger m_oLogger;
    private String m_sOutFolderName;
    private DatabaseManager m_oDatabaseManager;
    private XMLQueryProperties m_oXMLSqlProperties;

    private void setImage( String sImageName )
    {
    	PreparedStatement oPreparedStatement = null;

    	Connection oConnection;
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
	    	try
	    	{
	            File file = new File( sImageName );
	            String sSqlQuery = "INSERT INTO images (path, data) VALUES (?, ?)";
	            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
	            oPreparedStatement.setString (1, file.getName());
	            oPreparedStatement.setBytes  (2, ImageToByte(file));
	            oPreparedStatement.executeUpdate();
	            oPreparedStatement.close();
	        }
	        catch( Exception e )
	        {
	            if( m_oLogger != null )
	                m_oLogger.LogThrown( "Error in setImage ", e );
	            else
	                e.printStackTrace();
	        }
	        finally
	    	{
	            try
	            {
	                if( oPreparedStatement != null )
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
	                m_oDatabaseManager.closeConnection( oConnection );
	            }
	            catch( Exception e)
	            {
	                if( m_oLogger != null )
	                    m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
	                else
	                    e.printStackTrace();
	            }
	    	}
        }
    }

    private byte[] ImageToByte(File file) throws FileNotFoundException, IOException
    {
        FileInputStream oFinputStream   = new FileInputStream(file);
        ByteArrayOutputStream oOutputStream = new ByteArrayOutputStream();
        byte[] byBuffer = new byte[1024];
        int readNum;
        try
        {        
            while((readNum = oFinputStream.read(byBuffer)) != -1)
            {
                oOutputStream.write(byBuffer, 0, readNum);
            }
        }
        catch (IOException ex)
        {
            if( m_oLogger != null )
                m_oLogger.LogThrown( "Error: ", ex );
            else
                ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(oFinputStream != null)
                    oFinputStream.close();
                oFinputStream = null;
            }
            catch (Exception e)
            {
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during oFinputStream.close ", e );
                else
                    e.printStackTrace();
            }
            try
            {
                // the stream is still read below, so it is closed but kept
                if(oOutputStream != null)
                    oOutputStream.close();
            }
            catch (Exception e)
            {
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error during oOutputStream.close ", e );
                else
                    e.printStackTrace();
            }
        }
        return oOutputStream.toByteArray();
    }
    
    
  //getImage
    public boolean getImage(int id)
    {
    
	    boolean returnValue = true;
	    byte[] byteImg = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet 				 = null;

		Connection oConnection;
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
			try
			{
		        String sSqlQuery = "SELECT * FROM images WHERE id = ?";
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setInt( 1, id );
				oResultSet = oPreparedStatement.executeQuery();
		        while(oResultSet.next())
		        {
		        	byteImg = oResultSet.getBytes("data");
		        	String sFileName = oResultSet.getString("path");
		        	XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
		        	oUtil.saveOutputImage(byteImg, sFileName, m_sOutFolderName);
		        }
		         
		    }
		    catch( Exception e )
		    {
		    	returnValue = false;
		        if( m_oLogger != null )
		            m_oLogger.LogThrown( "Error in getImage ", e );
		        else
		            e.printStackTrace();
		    }
		    finally
			{
			    try
			    {
			        if( oPreparedStatement != null )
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
			        if( oResultSet != null )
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
			    catch( Exception e)
			    {
			        if( m_oLogger != null )
			            m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
			        else
			            e.printStackTrace();
			    }
			}
        }
        return returnValue;
    }
    
    
    public InputStream getImageFromDB(String cdata)
    {
        InputStream oInputStream = null;
        try
        {
            if( cdata != null && !cdata.equalsIgnoreCase("") )
            {
            	byte[] decodedBytes = Base64Coder.decode(cdata);
            	XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
            	oUtil.saveOutputImage(decodedBytes, "prova.jpg", m_sOutFolderName);
            }
        }
        catch( Exception e )
        {
            if( m_oLogger != null )
                m_oLogger.LogThrown( "Error: ", e );
            else
                e.printStackTrace();
        }

        return oInputStream;
    }

    public void saveImage( Element oRootElement )
    {
        PreparedStatement oPreparedStatement = null;

        Connection oConnection;
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            InputStream oInputStream = null;
            try
            {
                String cdata 				= oRootElement.getChild("IMG").getText();
                String sImgName  			= oRootElement.getAttributeValue("name");
                String sModule   			= oRootElement.getAttributeValue("module");
            	String sDescription 		= oRootElement.getAttributeValue("description");

                if( !cdata.equalsIgnoreCase("") )
                {
                    oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("insert_image") );

                    oPreparedStatement.setString(1, sImgName );
                    
                    cdata = cdata.replaceAll("\\r", "");
                    cdata = cdata.replaceAll("\\n", "");
                    cdata = cdata.replaceAll(" ", "");
                    cdata = cdata.replaceAll("\\t", "");
                    
                    byte[] decodedBytes = Base64Coder.decode(cdata);
                    oInputStream = new ByteArrayInputStream(decodedBytes);
                    
                    oPreparedStatement.setBinaryStream(2, oInputStream, decodedBytes.length );

                    if(sModule.equalsIgnoreCase("designer") || sModule.equalsIgnoreCase("zoomer"))
                        oPreparedStatement.setString(3, "zoomer");
                    else
                        oPreparedStatement.setNull(3, Types.VARCHAR);

                    
                    if(sDescription != null)
                        oPreparedStatement.setString(4, sDescription);
                    else
                        oPreparedStatement.setString(4,"");

                    long lInsertedImg = 0;
                    ResultSet oResultSet = oPreparedStatement.executeQuery();
                    if( oResultSet.next() )
                        lInsertedImg = oResultSet.getLong( 1 );
                }
            }
            catch( Exception e )
            {
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error saveImage ", e );
                else
                    e.printStackTrace();
            }
            finally
            {
                try
                {
                    if( oInputStream != null )
                        oInputStream.close();
                    oInputStream = null;
                }
                catch( Exception e )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oInputStream.close ", e );
                    else
                        e.printStackTrace();
                }

                try
                {
                    if( oPreparedStatement != null )
                        oPreparedStatement.close();
                    oPreparedStatement = null;
                }
                catch( Exception e )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
                    else
                        e.printStackTrace();
                }

                try
                {
                    m_oDatabaseManager.closeConnection( oConnection );
                }
                catch( Exception e )
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else
                        e.printStackTrace();
                }
            }
        }
    }


    private String updateJobFields( String sJobId )
    {
    	String sException = "";
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        Connection oConnection;
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
            try
            {
                ArrayList oPhaseTypologies = new ArrayList();

                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_items_fpc_phases" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sJobId );
                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
                {
                    String sPhaseTypologyId = oResultSet.getString( "id" );
                    String sOperationsNumber = oResultSet.getString( "operations_number_id" );
                    String[] oPhaseTypology = { sPhaseTypologyId, sOperationsNumber };
                    oPhaseTypologies.add( oPhaseTypology );
                }

                double dJobUnits = 0;
                long lJobTime = 0;

                sSqlQuery = m_oXMLSqlProperties.getProperty( "select_item_units_and_time" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sJobId );
                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
                {
                    dJobUnits = oResultSet.getDouble( "units" );
                    if( dJobUnits != 0 )
                    {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "update_job_units" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setDouble( 1, dJobUnits );
                        oPreparedStatement.setString( 2, sJobId );
                        oPreparedStatement.executeUpdate();
                    }

                    lJobTime = oResultSet.getLong( "time" );
                    if( lJobTime != 0 )
                    {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "update_job_time" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setLong( 1, lJobTime );
                        oPreparedStatement.setString( 2, sJobId );
                        oPreparedStatement.executeUpdate();
                    }
                }

                sSqlQuery = m_oXMLSqlProperties.getProperty( "get_sum_items_times" );
                oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                oPreparedStatement.setString( 1, sJobId );
                oPreparedStatement.setString( 2, sJobId );
                oResultSet = oPreparedStatement.executeQuery();
                while( oResultSet.next() )
                {
                    String sTimeId = oResultSet.getString( "time_id" );
                    long lTime = oResultSet.getLong( "time" );
                    if( lTime != 0 )
                    {
                        sSqlQuery = m_oXMLSqlProperties.getProperty( "update_jobs_x_times" );
                        oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
                        oPreparedStatement.setLong( 1, lTime );
                        oPreparedStatement.setString( 2, sJobId );
                        oPreparedStatement.setString( 3, sTimeId );
                        oPreparedStatement.executeUpdate();
                    }
                }

            }
            catch (Exception e)
            {
                sException = e.getMessage();
                if( m_oLogger != null )
                    m_oLogger.LogThrown( "Error in updateJobFields ", e );
                else
                    e.printStackTrace();
            }
            finally
        	{
                try
                {
                    if( oPreparedStatement != null )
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
                // close result set
                try
                {
                    if( oResultSet != null )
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
                catch( Exception e)
                {
                    if( m_oLogger != null )
                        m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
                    else
                        e.printStackTrace();
                }
        	}
        }
        return sException;
    }
}
