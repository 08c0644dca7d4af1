package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class WebRequest
{
	// Logger object used to manage log file messages
	private Logger 		m_oLogger 					= null;

	// Query properties of this class
	private XMLQueryProperties m_oXMLSqlProperties 		= null;

	// Object used to manage DB connections
	private DatabaseManager	m_oDatabaseManager = null;
	
	//Importazione Anagrafiche
	private Object handleModelRequest( Element oRowElement )
	{
		Connection oConnection = null;
		Exception ex = null;
		
		String sID = ""; 
		String sDescription = "";
		String sFPC = "";		
		String sSqlQuery = "";
		
		PreparedStatement oPreparedStatement = null;
    	ResultSet oResultSet = null;
    		
        if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
        	try
        	{
//        		Prelevo dal messaggio ID e DESCRIZIONE del Modello
        		sID = oRowElement.getAttributeValue( "id" );
				sDescription = oRowElement.getAttributeValue( "description" );				
				sFPC = oRowElement.getAttributeValue( "fpc_id" ).equals( "" ) ? "default" : oRowElement.getAttributeValue( "fpc_id" );
				
//				- Devo inserire il modello nella applicazione
				sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_model" );				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				
				oPreparedStatement.setString( 1, sID ); 
				oPreparedStatement.setString( 2, sFPC );
				oPreparedStatement.setNull( 3, Types.VARCHAR );
				oPreparedStatement.setNull( 4, Types.BIGINT );
				oPreparedStatement.setString( 5, sID );
				oPreparedStatement.setString( 6, sDescription );
				oPreparedStatement.setNull( 7, Types.VARCHAR );
				oPreparedStatement.setString( 8, "" );
				
				oPreparedStatement.execute();
				if( m_oLogger != null )
				{
					m_oLogger.LogDebug( "NEW MODEL "+sID+" INSERTED" );
				}
				
//				Leggo tutte le righe della tabella fpc_x_phase per un certo fpc_id
				sSqlQuery = m_oXMLSqlProperties.getProperty( "get_fpc_x_phase" );
				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sFPC );
			
				oResultSet = oPreparedStatement.executeQuery();
				
				long lTotTime = 0;
				while( oResultSet.next() )
				{
					oResultSet.getLong( "time" );
					oResultSet.getDouble( "rate" );
					
					String sSubAssemblyLevel = oResultSet.getString( "sub_assembly_level_id" );
					
					int iSubAssemblyQuantity = 0;
					
					if( sSubAssemblyLevel.equalsIgnoreCase( "job" ) )
					{
						iSubAssemblyQuantity = 1;
					}
					else if( sSubAssemblyLevel.equalsIgnoreCase( "item" ) )
					{
						iSubAssemblyQuantity = 1;
					}
					else if( sSubAssemblyLevel.equalsIgnoreCase( "frame_and_sash" ) )
					{
						iSubAssemblyQuantity = Integer.parseInt( oRowElement.getAttributeValue( "frame" ) ) + Integer.parseInt( oRowElement.getAttributeValue( "sash" ) );
					}
					else
					{
						iSubAssemblyQuantity = Integer.parseInt( oRowElement.getAttributeValue( sSubAssemblyLevel ) );
					}
					
					ResultSet oResultSet1 = null;
					
					try
		        	{
			      		//controllare se l'elemento esiste nella tabella model_x_subAssembly_level		        		
			      		sSqlQuery = m_oXMLSqlProperties.getProperty( "get_model_x_level" );
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );			
						oPreparedStatement.setString( 1, sID );
						oPreparedStatement.setString( 2, sSubAssemblyLevel );
						oResultSet1 = oPreparedStatement.executeQuery();
						
						if( !oResultSet1.next() )
						{
							sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_model_x_level" );				
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							
							oPreparedStatement.setString( 1, sID ); 
							oPreparedStatement.setString( 2, sSubAssemblyLevel );
							oPreparedStatement.setInt( 3, iSubAssemblyQuantity );
							
							oPreparedStatement.execute();
						}
						
		        	}
		        	catch( Exception oException )
		        	{
		        		if( m_oLogger != null )
						{
							m_oLogger.LogThrown( "Error: ", oException );				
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
		        			if( oResultSet1 != null )
		        			{
		        				oResultSet1.close();	
		        			}	        			
		        			oResultSet1 = null;				          		
		        		}
		        		catch( Exception oException ) 
		        		{
		        			if( m_oLogger != null )
		        			{
		        				m_oLogger.LogThrown( "Error during oResultSet1.close ", oException );
		        			}
		        			else
		        			{
		        				oException.printStackTrace();
		        			}	
		        		}
		        	} 
				}						
        	}						
        	catch( Exception oException )
        	{
        		ex = oException;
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
        }
        
        if(ex != null) return ex;
        return sID;
	}
	
	//Inserisco le incoming_materials e le tabelle collegate
	//se l'istruzione di inserimento va a buon fine prendo l'id della riga appena inserita, lo uso come chiave all'interno della tabella collegata che inserisco subito dopo
	private String InsertIncomingMaterials( Element oRowElement )
	{
		Connection oConnection = null;
		String sException = "";
		String sSqlQuery = "";
		
		PreparedStatement oPreparedStatement = null;
    	ResultSet oResultSet = null;
    		
        if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
        {
        	try
        	{
        		String sNumber = oRowElement.getAttributeValue( "number" );
            	String sDescription = oRowElement.getAttributeValue( "description" );
            	String sSupplier = oRowElement.getAttributeValue( "supplier" );            	
            	String sInsDate = oRowElement.getAttributeValue( "insert_date" );
            	String sState = oRowElement.getAttributeValue( "state" );
            	String sFPC = oRowElement.getAttributeValue( "fpc_id" );            		           	
        		
        		sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_incoming_materials" );				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				
				oPreparedStatement.setString( 1, sNumber );
				oPreparedStatement.setString( 2, sSupplier );
				oPreparedStatement.setString( 3, sDescription );
				
				SimpleDateFormat DateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
				java.sql.Date oInsertDate = new java.sql.Date( DateFormatter.parse( sInsDate ).getTime() );
    			
    			oPreparedStatement.setDate( 4, oInsertDate );
				oPreparedStatement.setInt( 5, Integer.parseInt( sState ) );
				oPreparedStatement.setString( 6, sFPC );
				
				oResultSet = oPreparedStatement.executeQuery();
				
				long lInsertResult = 0;
				
				if( oResultSet.next() )
				{
					lInsertResult = oResultSet.getLong( "id" );
				}
				
				List oJobElementList = oRowElement.getChildren( "job" );
				
				Iterator oJobElementIterator = oJobElementList.iterator();
				
				while( oJobElementIterator.hasNext() )
				{
					
					PreparedStatement oPreparedStatement2 = null;
		        	
			        try
			        {
			    		Element oJobElement = (Element) oJobElementIterator.next();
			    		sSqlQuery = m_oXMLSqlProperties.getProperty( "insert_incoming_materials_x_jobs" );				
						oPreparedStatement2 = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement2.setString( 1, oJobElement.getAttributeValue( "job" ) );
						oPreparedStatement2.setLong( 2, lInsertResult );
						oPreparedStatement2.execute();
			        }
			        catch( Exception oException )
			        {
			        	if( m_oLogger != null )
						{
							m_oLogger.LogThrown( "Error: ", oException );				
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
		        			if( oPreparedStatement2 != null )
		        			{
		        				oPreparedStatement2.close();	
		        			}	        			
		        			oPreparedStatement2 = null;				          		
		        		}
		        		catch( Exception oException ) 
		        		{
		        			if( m_oLogger != null )
		        			{
		        				m_oLogger.LogThrown( "Error during oPreparedStatement2.close ", oException );
		        			}
		        			else
		        			{
		        				oException.printStackTrace();
		        			}	
		        		}
		        	}
				}
        	}						
        	catch( Exception oException )
        	{
        		sException = oException.getMessage();
        		
        		if( m_oLogger != null )
				{
					m_oLogger.LogThrown( "Error: ", oException );				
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
        			if( oResultSet != null )
        			{
        				oResultSet.close();	
        			}	        			
        			oResultSet = null;				          		
        		}
        		catch( Exception oException ) 
        		{
        			if( m_oLogger != null )
        			{
        				m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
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
        }
        return sException;
	}

}
