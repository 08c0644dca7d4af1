package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.CE.DocumentsCreator;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class WebRequest
{
	private Logger				m_oLogger					= null;

	private DatabaseManager			m_oDatabaseManager			= null;
	private XMLQueryProperties		m_oXMLSqlProperties			= null;
	
	private List getDDTChecksList( Element oRowElement )
	{
		ArrayList oRowlist = new ArrayList();

		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		Connection oConnection = null;
		ResultSet oResultSet = null;
		
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				Long sDDTId = Long.parseLong( oRowElement.getText() );
				
				if( m_oLogger != null ) m_oLogger.LogDebug("DDT " + sDDTId + ": get ddt phases...");
				
				String sFpcString = "";
				
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_fpc_x_ddt");

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setLong(1, sDDTId );
				
				oResultSet = oPreparedStatement.executeQuery();
				
				while ( oResultSet.next() )
				{
					String sFpcId = oResultSet.getString("fpc_id");
					sFpcString += (sFpcString.equals("") ? "" : ", ") + sFpcId;
				}
				
				Element oFPCElement = new Element( "FPC" );
				oFPCElement.setText( sFpcString );
				oRowlist.add( oFPCElement );				
				
				sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_fpc_phases");
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString(1, sFpcString );
				oResultSet = oPreparedStatement.executeQuery();
				
				while ( oResultSet.next() )
				{
					Element oPhaseElement = new Element( "PHASE" );
					
					String sPhaseId = oResultSet.getString("id");
					String sPhaseDescription = oResultSet.getString("description");
					
					oPhaseElement.setAttribute("ID", sPhaseId);
					oPhaseElement.setAttribute("DESCRIPTION", sPhaseDescription);
					
					ResultSet oResultSet1 = null;
					
					try
					{
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_ddt_phase_checks_and_nc");
						
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						
						oPreparedStatement.setString(1, sPhaseId );
						oPreparedStatement.setLong(2, sDDTId );
						
						oResultSet1 = oPreparedStatement.executeQuery();
						
						while ( oResultSet1.next() )
						{
							Element oCheckElement = new Element( "CHECK" );
							
							String sEventId = oResultSet1.getString("event_id");
							String sCheckId = oResultSet1.getString("id");
							String sCheckDescription = oResultSet1.getString("description");
							String sUser = oResultSet1.getString("user_id");
							String sUserName = oResultSet1.getString("user_name");
							String sEventDate = oResultSet1.getString("event_date");
							String sEventTime = oResultSet1.getString("event_time");
							String sNcId = oResultSet1.getString("nc_id");
							String sNcDescription = oResultSet1.getString("nc_description");
							String sAcId = oResultSet1.getString("solution_id");
							String sAcDescription = oResultSet1.getString("solution_description");
							String sAuthorized = oResultSet1.getString("authorized_by");
							String sAuthorizedName = oResultSet1.getString("authorized_by_name");
							
							if ( !sCheckId.equals("") )
							{
								oCheckElement.setAttribute( "CHECK_ID", sCheckId );
								oCheckElement.setAttribute( "CHECK_DESCRIPTION", sCheckDescription );
								oCheckElement.setAttribute( "USER", sUser == null ? "" : sUser );
								oCheckElement.setAttribute( "USER_NAME", sUserName == null ? "" : sUserName );
								oCheckElement.setAttribute( "DATE", sEventDate == null ? "" : sEventDate );
								oCheckElement.setAttribute( "TIME", sEventTime == null ? "" : sEventTime );
								oCheckElement.setAttribute( "EVENT_ID", sEventId == null ? "" : sEventId );
								oCheckElement.setAttribute( "NC_ID", sNcId == null ? "" : sNcId );
								oCheckElement.setAttribute( "NC_DESCRIPTION", sNcDescription == null ? "" : sNcDescription );
								oCheckElement.setAttribute( "AC_ID", sAcId == null ? "" : sAcId );
								oCheckElement.setAttribute( "AC_DESCRIPTION", sAcDescription == null ? "" : sAcDescription );
								oCheckElement.setAttribute( "AUTHORIZED_BY", sAuthorized == null ? "" : sAuthorized );
								oCheckElement.setAttribute( "AUTHORIZED_BY_NAME", sAuthorizedName == null ? "" : sAuthorizedName );
								
								oPhaseElement.addContent( oCheckElement );
							}
						}
					} catch ( Exception e )
					{
						if( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e );
						else e.printStackTrace();
					} finally
					{
						try
						{
							if ( oResultSet1 != null )
							{
								oResultSet1.close();
								oResultSet1 = null;
							}
						} catch ( Exception e )
						{
							if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet1.close ", e );
							else e.printStackTrace();
						}
					}
					
					oRowlist.add( oPhaseElement );
				}
			} catch (Exception e)
			{
				if( m_oLogger != null ) m_oLogger.LogThrown("Error in getDDTChecksList ", e );
				else e.printStackTrace();
				
				return null;
			} finally
			{
				try
				{
					if ( oPreparedStatement != null )
					{
						oPreparedStatement.close();
						oPreparedStatement = null;
					}
				} catch ( Exception e )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e );
					else e.printStackTrace();
				}
				try
				{
					if ( oResultSet != null )
					{
						oResultSet.close();
						oResultSet = null;
					}
				} catch ( Exception e )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e );
					else e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
					oConnection = null;
				} catch ( Exception e )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else e.printStackTrace();
				}
			}
		}

		return oRowlist;
	}

	private List getItemTickets( Element oRowElement, String sLang )
	{
		ArrayList oRowlist = new ArrayList();
		
		try
		{
			List oParamList = oRowElement.getChildren( "PARAM" );
			
			String sJobId = ( ( Element ) oParamList.get(0) ).getText();
			String sItemLabel = ( ( Element ) oParamList.get(1) ).getText();
			String sSerialNumberId = "";
			
			if ( oParamList.size() > 2 )
			{
				sSerialNumberId = ( ( Element ) oParamList.get(2) ).getText();
			}

			String sItemId = sSerialNumberId.equals("") ? "label" + sItemLabel : sSerialNumberId;
			
			File[] oCeFiles = null;
			
			String sDotMatrixPdfFolder = System.getenv( "DOTMATRIX_PDF_DIR" ) + File.separator + "pdf" + File.separator + "reports";

			File oJobFolder = new File( new File( sDotMatrixPdfFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" + File.separator + sJobId );
			File oJobFolderError = new File( new File( sDotMatrixPdfFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" + File.separator + sJobId + "_error" );
			File oJobsFolder = new File( new File( sDotMatrixPdfFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" );
			
			if ( !isInsideFolder( oJobsFolder, oJobFolder ) || !isInsideFolder( oJobsFolder, oJobFolderError ) )
			{
				if( m_oLogger != null ) m_oLogger.LogDebug("Invalid job id: " + sJobId);
				return oRowlist;
			}
			
			if ( !oJobFolder.exists() )
			{
				boolean isCEEnabled = false;
				
				if ( checkPermission( "ce" ) )
				{
					isCEEnabled = true;
				}
				
				DocumentsCreator oDocumentsCreator = new DocumentsCreator( m_oDatabaseManager, m_oLogger, sDotMatrixPdfFolder, isCEEnabled );
				
				oDocumentsCreator.setJobId( sJobId );
				oDocumentsCreator.start();
				
				// wait up to 60 seconds for the job folder or its error folder to appear
				boolean isFolderFound = true;
				int iCount = 3600 / 15;
				
				while ( !oJobFolder.exists() && !oJobFolderError.exists() )
				{
					iCount--;
					
					Thread.sleep( 1000 / 4 );
					
					if ( iCount == 0 )
					{
						isFolderFound = false;
						break;
					}
				}
				if ( isFolderFound )
				{
					if ( oJobFolder.exists() )
					{
						if ( oJobFolder.listFiles() == null || oJobFolder.listFiles().length == 0 )
						{
							Thread.sleep( 2000 );
							oCeFiles = oJobFolder.listFiles();
						} else
						{
							oCeFiles = oJobFolder.listFiles();
						}
					} else if ( oJobFolderError.exists() )
					{
						oJobFolderError.delete();
					}
				}
			} else
			{
				oCeFiles = oJobFolder.listFiles();				
			}
					
			if ( oCeFiles != null )
			{
				for ( int i = 0; i < oCeFiles.length; i++ )
				{
					File oFile = oCeFiles[ i ];
					String sFileName = oFile.getName();
					
					// CE and spec files only when they belong to the item, any other file always
					if( ( sFileName.toLowerCase().contains( "_ce_" ) && sFileName.toLowerCase().contains( "_" + sItemId.toLowerCase() ) ) ||
						( sFileName.toLowerCase().contains( "spec_" ) && sFileName.toLowerCase().contains( "_" + sItemId.toLowerCase() ) ) ||
						( !sFileName.toLowerCase().contains( "_ce_" ) && !sFileName.toLowerCase().contains( "spec_" ) ) )

					{					
						Element oFileElement = new Element( "ROW" );
						
						String sFilePath = oFile.getAbsolutePath();
						sFilePath = sFilePath.replace( File.separator, "|" );
	
						oFileElement.setAttribute( "NAME", sFileName );
						oFileElement.setAttribute( "PATH", sFilePath );
	
						oRowlist.add( oFileElement );
					}
				}
			}
		} catch (Exception e)
		{
			if( m_oLogger != null ) m_oLogger.LogThrown("Error in getTickets ", e );
			else e.printStackTrace();
			
			return null;
		}

		return oRowlist;
	}

	private List getTickets( Element oRowElement )
	{
		ArrayList oRowlist = new ArrayList();
		
		try
		{
			String sJobId = oRowElement.getText();
			
			File[] oCeFiles = null;
			
			boolean isCEEnabled = false;
			
			if ( checkPermission( "ce" ) )
			{
				isCEEnabled = true;
			}
			
			String sDotMatrixPdfFolder = System.getenv( "DOTMATRIX_PDF_DIR" ) + File.separator + "pdf" + File.separator + "reports";

			File oJobFolder = new File( new File( sDotMatrixPdfFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" + File.separator + sJobId );
			File oJobFolderError = new File( new File( sDotMatrixPdfFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" + File.separator + sJobId + "_error" );
			File oJobsFolder = new File( new File( sDotMatrixPdfFolder ).getParentFile().getAbsolutePath() + File.separator + "tickets" + File.separator + "job" );
			
			if ( !isInsideFolder( oJobsFolder, oJobFolder ) || !isInsideFolder( oJobsFolder, oJobFolderError ) )
			{
				if( m_oLogger != null ) m_oLogger.LogDebug("Invalid job id: " + sJobId);
				return oRowlist;
			}
			
			if ( !oJobFolder.exists() )
			{
				DocumentsCreator oDocumentsCreator = new DocumentsCreator( m_oDatabaseManager, m_oLogger, sDotMatrixPdfFolder, isCEEnabled );
				
				oDocumentsCreator.setJobId( sJobId );
				oDocumentsCreator.start();
				
				// wait up to 60 seconds for the job folder or its error folder to appear
				boolean isFolderFound = true;
				int iCount = 3600 / 15;
				
				while ( !oJobFolder.exists() && !oJobFolderError.exists() )
				{
					iCount--;
					
					Thread.sleep( 1000 / 4 );
					
					if ( iCount == 0 )
					{
						isFolderFound = false;
						break;
					}
				}
				if ( isFolderFound )
				{
					if ( oJobFolder.exists() )
					{
						if ( oJobFolder.listFiles() == null || oJobFolder.listFiles().length == 0 )
						{
							Thread.sleep( 2000 );
							oCeFiles = oJobFolder.listFiles();
						} else
						{
							oCeFiles = oJobFolder.listFiles();
						}
					} else if ( oJobFolderError.exists() )
					{
						oJobFolderError.delete();
					}
				}
			} else
			{
				oCeFiles = oJobFolder.listFiles();				
			}
					
			if ( oCeFiles != null )
			{
				for ( int i = 0; i < oCeFiles.length; i++ )
				{
					Element oFileElement = new Element( "ROW" );
					
					File oFile = oCeFiles[ i ];
					
					String sFileName = oFile.getName();
					String sFilePath = oFile.getAbsolutePath();
					sFilePath = sFilePath.replace( File.separator, "|" );

					oFileElement.setAttribute( "NAME", sFileName );
					oFileElement.setAttribute( "PATH", sFilePath );

					oRowlist.add( oFileElement );
				}
			}
		} catch (Exception e)
		{
			if( m_oLogger != null ) m_oLogger.LogThrown("Error in getTickets ", e );
			else e.printStackTrace();
			
			return null;
		}

		return oRowlist;
	}

	
	private static boolean isInsideFolder( File oBaseFolder, File oFile ) throws IOException
	{
		String sBasePath = oBaseFolder.getCanonicalPath();
		String sFilePath = oFile.getCanonicalPath();
		
		return sFilePath.startsWith( sBasePath.endsWith( File.separator ) ? sBasePath : sBasePath + File.separator );
	}
	
	// replaces the $1, $2, ... placeholders with the quoted parameter values
	public String setParameters( String sQuery, String[] sParamsList )
	{
		if ( sParamsList != null && sParamsList.length != 0 )
		{
			for( int i = 0; i < sParamsList.length; i++ )
			{
				String sMatcher = "$"+ String.valueOf(i+1) + "";
				String sValue = sParamsList[ i ] == null ? null : sParamsList[ i ].replace( "'", "''" );
				sQuery = sQuery.replace( sMatcher, "'"+ sValue +"'" );
			}
		}

		return sQuery;
	}

	private List getZoomerLayers( Element oRowElement )
	{
		ArrayList oRowlist = new ArrayList();

		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		Connection oConnection = null;
		ResultSet oResultSet = null;
		
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
		{
			try
			{
				if( m_oLogger != null ) m_oLogger.LogDebug("GET LAYERS..");
				
				sSqlQuery = m_oXMLSqlProperties.getProperty("layer_list");

				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				
				oResultSet = oPreparedStatement.executeQuery();
				
		          List oLayerList = setRowFields( oResultSet, "ROW", "", null );
		          
		          if ( ( oLayerList != null ) && ( !oLayerList.isEmpty() ) )
		          {
		        	  Iterator oLayerIter = oLayerList.iterator();
		        	  
		        	  while ( oLayerIter.hasNext() )
		        	  {
		        		  Element oLayerElement = ( Element ) oLayerIter.next();
		        		  oRowlist.add( oLayerElement );
		        	  }
		          }	
			} catch (Exception e)
			{
				if( m_oLogger != null ) m_oLogger.LogThrown("Error: ", e );
				else e.printStackTrace();
				
				return null;
			} finally
			{
				try
				{
					if ( oPreparedStatement != null )
					{
						oPreparedStatement.close();
						oPreparedStatement = null;
					}
				} catch ( Exception e )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown("Error during oPreparedStatement.close ", e );
					else e.printStackTrace();
				}
				try
				{
					if ( oResultSet != null )
					{
						oResultSet.close();
						oResultSet = null;
					}
				} catch ( Exception e )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown("Error during oResultSet.close ", e );
					else e.printStackTrace();
				}
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
					oConnection = null;
				} catch ( Exception e )
				{
					if( m_oLogger != null ) m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else e.printStackTrace();
				}
			}
		}

		return oRowlist;
	}

}
