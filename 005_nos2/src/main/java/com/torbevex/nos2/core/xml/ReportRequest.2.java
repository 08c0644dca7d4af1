package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

//=================================================================
/**
 * Report Request class
 * 
 */
public class ReportRequest extends Thread {

	private boolean handleReportRequest() {
		if (m_oLogger != null) m_oLogger.LogInfo("Handling report request....");
		boolean isSuccess = false;
		boolean isError   = false;
		String sSqlQuery 						= "";
	  	PreparedStatement oPreparedStatement 	= null;
	  	ResultSet oResultSet 					= null;
		Connection oConnection 		= null;
		XMLUtilities oUtil = new XMLUtilities( m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger );
        if( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
		  	try {
		  		Element oRootElement = m_oDocument.getRootElement();
		  		Element oOutputRootElement = new Element( "NOS2_REPORT" );
		  		Element oResultElement = new Element( "RESULT" );
		  		oResultElement.setText( "OK" );
		  		oOutputRootElement.addContent( oResultElement );
		  		Element oRootErrorElement = new Element( "NOS2_REPORT" );
		  		Element oResultErrorElement = new Element( "RESULT" );
		  		
		  		Element oRootNeuraxElement = new Element( "result_tempi_modelli" );
		  		
		  		boolean isForNeurax = false;
		  		
				String sType = null;
				try {
					sType = oRootElement.getAttributeValue( "type" );
				} catch ( Exception e ) {
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
					else                     e.printStackTrace();
				}
		  		
		  		String sReportDir = m_sDotMatrixFolder;
				if( sType != null && sType.equalsIgnoreCase( "web" ) ) { 
					sReportDir = m_sOutFolderName;
				}
				String sReportType = null;
				File oJobDir = null;

		  		String sPdf = null;
		  		String sParam1 = "";
		  		String sReportFormat = "";
			  	try {
					String sLang = oRootElement.getAttributeValue( "lang" );
					if ( sLang == null || sLang.equalsIgnoreCase( "" ) ) sLang = "it";
					sPdf = oRootElement.getAttributeValue( "pdf" );
					if ( sPdf != null && !sPdf.equalsIgnoreCase( "" ) ) {
						sReportFormat = "pdf";
					} else {
						String sHtml = oRootElement.getAttributeValue( "html" );
						if ( sHtml != null && !sHtml.equals( "" ) ) {
							sReportFormat = "html";
						} else {
							String sXls = oRootElement.getAttributeValue( "xls" );
							if ( sXls != null && !sXls.equals( "" ) ) {
								sReportFormat = "xls";
							} else {
								sReportFormat = "pdf";
								sPdf = "create";
							}
						}
					}
					String sPrinter = "";
					if( sPdf != null && sPdf.equalsIgnoreCase( "print" ) ) { 
						sPrinter = oRootElement.getAttributeValue( "printer" );
					}
					String sContext = oRootElement.getAttributeValue( "context" );
					if ( sContext == null || sContext.equalsIgnoreCase( "" ) ) sContext = "";
			  		Element oReportElement = oRootElement.getChild( "REPORT" );
			  		try {
			  			sReportType = oReportElement.getChild( "TYPE" ).getText();
			  		} catch ( Exception e ) {
			  			sReportType = null;
			  		}
					if (
						sReportType != null &&
						(
							sReportType.equalsIgnoreCase( "co" ) ||
							sReportType.equalsIgnoreCase( "job" ) ||
							sReportType.equalsIgnoreCase( "job_open" ) ||
							sReportType.equalsIgnoreCase( "co_open" )
						)
					) {
						oJobDir = new File( sReportDir, "tmp" );
						if ( !oJobDir.exists() ) oJobDir.mkdir();
						sReportDir = oJobDir.getAbsolutePath();
					}
			  		if( oReportElement != null ) {
			  			String sReportName = oReportElement.getAttributeValue( "name" );
			  			String[] sParamsArray = new String[ 3 ];
			  			String sPeriod = oReportElement.getChild( "PERIOD" ).getValue();
			  			sParam1 = oReportElement.getChild( "PARAM_1" ).getValue();
			  			if(sParam1 != null)
			  				sParamsArray[ 0 ] = sParam1;
			  			else
			  				sParamsArray[ 0 ] = "";
			  			String sParam2 = oReportElement.getChild( "PARAM_2" ).getValue();
			  			if(sParam2 != null)
			  				sParamsArray[ 1 ] = sParam2;
			  			else
			  				sParamsArray[ 1 ] = "";
			  			String sParam3 = oReportElement.getChild( "PARAM_3" ).getValue();
			  			if(!(sPeriod.equalsIgnoreCase( "day" ) || sPeriod.equalsIgnoreCase( "week" ) || sPeriod.equalsIgnoreCase( "none" ) || sPeriod.equalsIgnoreCase( "" )))
			  				sReportName = sReportName + "_month";
			  			if(!sParam3.equalsIgnoreCase( "" ) && !sParam3.equalsIgnoreCase( "null" ))
			  				sParamsArray[ 2 ] = sParam3;
			  			else
			  				sReportName = sReportName + "_all";
    			  		m_oLogger.LogInfo( "...................... " + sReportName );

  			  			if( sReportName.toLowerCase().contains("sidel")) {
							// Report in TXT format
							sReportFormat = "txt";
						} else if(
								sReportName.startsWith( "job_advancement_graf" ) ||
								sReportName.startsWith( "job_advancement_table" )
						) {
  			    			Element oReportNumElement = jobAdvancementReport( sParam1, sParam2 );
  			    			if( oReportNumElement != null ) {
  			    				oReportNumElement.setAttribute( "name", sReportName );
  			    				oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
  			    				oOutputRootElement.setAttribute( "context", sContext );
  			    				oOutputRootElement.addContent( oReportNumElement );
  			    				isSuccess = true;
  			    			} else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
  			    				isSuccess = true;
  			    			}
  			    		} else if(
  			    			sReportName.startsWith( "job_estimated_times_main_graf" ) ||
  			    			sReportName.startsWith( "co_estimated_times_main_graf" )
  			    		) {
  			    			List oPhaseList = getJobPhaseTimes( sParam1, sReportName );
  			    			if ( oPhaseList != null ) {
  			    				Element oReportNumElement = new Element( "REPORT" );
  			    				if ( sReportName.startsWith( "co_" ) ) {
  			    					sReportName = sReportName.replace( "co_", "job_" );
	  			    			}
  			    				oReportNumElement.setAttribute( "name", sReportName );
  			    				oReportNumElement.addContent( oPhaseList );
  			    				oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
  			    				oOutputRootElement.setAttribute( "context", sContext );
  			    				oOutputRootElement.addContent( oReportNumElement );
  			    				isSuccess = true;
	    					} else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
	    						isSuccess = true;
	    					}
	  			    	} else if(
	  			    		sReportName.startsWith( "job_phases_estimated_times" ) ||
	  			    		sReportName.startsWith( "co_phases_estimated_times" )
	  			    	) {
	    					List oPhaseList = getJobPhaseTimes2( sParam1, sReportName );
	    					if ( oPhaseList != null ) {
	    						Element oReportNumElement = new Element( "REPORT" );
	    						if ( sReportName.startsWith( "co_" ) ) {
	    							sReportName = sReportName.replace( "co_", "job_" );
	    						}
	    						oReportNumElement.setAttribute( "name", sReportName );
	    						oReportNumElement.addContent( oPhaseList );
	    						oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
	    						oOutputRootElement.setAttribute( "context", sContext );
	    						oOutputRootElement.addContent( oReportNumElement );
	    						isSuccess = true;
	    					} else {
	    						isError = true;
	    						oResultErrorElement.setText( "KO: no resultset returned" );
	    						isSuccess = true;
	    					}

			  			} else if( sReportName.startsWith("fpc_x_phases_times")) {
			  				String sParam4 = oReportElement.getChild( "PARAM_4" ).getValue();
			  				List oPhaseList = getPhasesTimes( sParam1, sParam2, sParam4, sLang );
			  				if ( oPhaseList != null ) {
	    						Element oReportNumElement = new Element( "REPORT" );
			  					oReportNumElement.setAttribute( "name", sReportName );
	    						oReportNumElement.addContent( oPhaseList );
	    						oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
	    						oOutputRootElement.setAttribute( "context", sContext );
	    						oOutputRootElement.addContent( oReportNumElement );
	    						isSuccess = true;
	  		        	    } else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
					  		    isSuccess = true;
							}
			  			} else if( sReportName.startsWith("models_times") ) {
			  				if ( oRootElement.getAttribute( "module" ) != null &&
			  						oRootElement.getAttributeValue( "use" ).equalsIgnoreCase( "neurax" ) ) {
			  					isForNeurax = true;
			  					sReportDir = m_sWebOutFolder;
			  				}
			  				if( sParam3 != null && sParam3.equals("") ) sParam3 = null;
			  				Element oParam4 = oReportElement.getChild( "PARAM_4" );
			  				String sParam4 = null;
				  			if ( oParam4 != null ) {
				  				sParam4 = oParam4.getValue();
				  				if ( sParam4.equals("") || sParam4.equalsIgnoreCase("null") ) sParam4 = null;
				  			}
					  		List oModelList = getModelsTimes(sParam1, sParam2, sParam3, sParam4, isForNeurax );
					  		if ( oModelList != null && !oModelList.isEmpty() ) {
					  			if ( isForNeurax ) {
					  				oRootNeuraxElement.addContent( oModelList );
					  			} else {
		  			    			Element oReportNumElement = new Element( "REPORT" );
					  				oReportNumElement.setAttribute( "name", sReportName );
					  				oReportNumElement.addContent( oModelList );
				  					oOutputRootElement.setAttribute( "lang", sLang );
									oOutputRootElement.setAttribute( sReportFormat, "create" );
					  				oOutputRootElement.setAttribute( "context", sContext );
					  				oOutputRootElement.addContent( oReportNumElement );
					  			}
					  			isSuccess = true;
						    } else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
					  		    isSuccess = true;
							}
			  			} else if( sReportName.startsWith("model_times_graf") ) {
			  				if( sParam3 != null && sParam3.equals("") ) sParam3 = null;
			  				Element oParam4 = oReportElement.getChild( "PARAM_4" );
			  				String sParam4 = null;
				  			if ( oParam4 != null ) {
				  				sParam4 = oParam4.getValue();
				  				if ( sParam4.equals("") || sParam4.equalsIgnoreCase("null") ) sParam4 = null;
				  			}
					  		List oModelList = getModelsTimesGrafic(sParam1, sParam2, sParam3, sParam4);
					  		if ( oModelList != null && !oModelList.isEmpty() ) {
	  			    			Element oReportNumElement = new Element( "REPORT" );
  			  			    	oReportNumElement.setAttribute( "name", sReportName );
    		    				oReportNumElement.addContent( oModelList );
    		    				oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
    		    				oOutputRootElement.setAttribute( "context", sContext );
    		    				oOutputRootElement.addContent( oReportNumElement );
	    						isSuccess = true;
					        } else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
					  		    isSuccess = true;
					  	    }
  			    		} else if( sReportName.startsWith("jobs_delay_graf_all") ) {
					  		List oPhaseList = getReportDelayXml(sParam1,  sReportName);
					  		if ( oPhaseList != null ) {
				  				Element oReportNumElement = new Element( "REPORT" );
				  			    oReportNumElement.setAttribute( "name", sReportName );
				  			    oReportNumElement.addContent( oPhaseList );
				  			    oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
				  			    oOutputRootElement.setAttribute( "context", sContext );
				  			    oOutputRootElement.addContent( oReportNumElement );
				  			    isSuccess = true;
					  		} else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
			    				isSuccess = true;
					  		}
		  			    } else if( sReportName.startsWith("jobs_to_start") ) {
		  			    	List oPhaseList = getJobToStartXml(sParam1, sParam2, sReportName);
		  			    	if ( oPhaseList != null ) {
		  			    		Element oReportNumElement = new Element( "REPORT" );
		  			    		oReportNumElement.setAttribute( "name", sReportName );
		  			    		oReportNumElement.addContent( oPhaseList );
		  			    		oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
		  			    		oOutputRootElement.setAttribute( "context", sContext );
		  			    		oOutputRootElement.addContent( oReportNumElement );
		  			    		isSuccess = true;
			    			} else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
			    				isSuccess = true;
		  			    	}
  			    		} else if(
  			    				sReportName.startsWith( "job_fpc_phases" ) ||
  			    				sReportName.startsWith( "co_fpc_phases" )
  			    		) {
  			    			List oPhaseList = getJobPhases( sParam1, sReportName );
  			    			if ( oPhaseList != null ) {
  			    				Element oReportNumElement = new Element( "REPORT" );
  			    				if ( sReportName.startsWith( "co_" ) ) {
  			    					sReportName = sReportName.replace( "co_", "job_" );
  			    				}
  			    				oReportNumElement.setAttribute( "name", sReportName );
  			    				oReportNumElement.addContent( oPhaseList );
  			    				oOutputRootElement.setAttribute( "lang", sLang );
								oOutputRootElement.setAttribute( sReportFormat, "create" );
  			    				oOutputRootElement.setAttribute( "context", sContext );
  			    				oOutputRootElement.addContent( oReportNumElement );
  			    				isSuccess = true;
	  			    		} else {
			    				isError = true;
			    				oResultErrorElement.setText( "KO: no resultset returned" );
	  			    			isSuccess = true;
	  			    		}
	  			    	} else {
  			    			if ( sReportName.startsWith( "non_conformity_events" ) ) {
  			    				oPreparedStatement = oConnection.prepareStatement( m_oXMLSqlProperties.getProperty("select_checks") );
  			    				oResultSet = oPreparedStatement.executeQuery();
  			    				if ( !oResultSet.next() ) sReportName = "fault_events_all";
  			    			}
				    		String sQuery = "";
						    sSqlQuery = m_oXMLSqlProperties.getProperty("report_query");
				    		oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				    		if ( m_oLogger != null ) m_oLogger.LogInfo( "REPORT NAME = " + sReportName );
		    	    		oPreparedStatement.setString( 1, sReportName );
			    	    	oResultSet = oPreparedStatement.executeQuery();
			    	    	while( oResultSet.next() )
			    	    		sQuery = oResultSet.getString( "query" );
			    	    	if ( !sQuery.equalsIgnoreCase( "" )) {
  			    				sQuery = oUtil.setParameters( sQuery, sParamsArray );
				    	    	StringTokenizer oStringTokenizer = new StringTokenizer( sQuery, ";" );
				    	    	int iQueryNum = 0;
				    	    	while( oStringTokenizer.hasMoreTokens() ) { 
				    	    		Element oReportNumElement = null;
				    		    	String sSingleQuery = oStringTokenizer.nextToken();
						    		if ( m_oLogger != null ) m_oLogger.LogDebug( "QUERY " + iQueryNum + "= " + sSingleQuery );
						    		sSqlQuery = sSingleQuery;
						    		oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						    		oResultSet = oPreparedStatement.executeQuery();
					    	    	String sSuffix = ( iQueryNum == 0 ) ? "" : String.valueOf( iQueryNum );
				  					if( ( oReportNumElement = oUtil.RsToDocument( oResultSet, "REPORT" + sSuffix, "ROW" + sSuffix ) ) != null ) {
				  			    		if ( sReportName.startsWith( "co_" ) ) {
				  			    			sReportName = sReportName.replace( "co_", "job_" );
				  			    		}
				  			    		if ( sReportName.equalsIgnoreCase( "user_barcode" ) ) {
				  			    			sReportName = "user_barcodes_all";
				  			    		}
				  			    		oReportNumElement.setAttribute( "name", sReportName );
				  						oOutputRootElement.setAttribute( "lang", sLang );
				  						if( sPdf != null && sPdf.equalsIgnoreCase( "print" ) ) { 
				  							oOutputRootElement.setAttribute( sReportFormat, "print" );
				  							oOutputRootElement.setAttribute( "printer", sPrinter );
				  						} else {
				  							oOutputRootElement.setAttribute( sReportFormat, "create" );
				  						}
				  						oOutputRootElement.setAttribute( "context", sContext );
				  						if ( sReportName.equalsIgnoreCase( "user_barcodes_all" ) ) {
				  							int iStart = 1;
				  							try {
				  								iStart = Integer.parseInt( oReportElement.getAttributeValue( "start" ) );
				  							} catch ( Exception e ) {}
				  							Element oNewReportElement = ( Element )oReportNumElement.clone();
				  							oNewReportElement.removeChildren( "ROW" );
			  								String sColumns = oReportElement.getAttributeValue( "columns" );
			  								String sLines = oReportElement.getAttributeValue( "lines" );
			  								String sMarginLeft = oReportElement.getAttributeValue( "margin_left" );
			  								String sMarginRight = oReportElement.getAttributeValue( "margin_right" );
			  								String sMarginTop = oReportElement.getAttributeValue( "margin_top" );
			  								String sMarginBottom = oReportElement.getAttributeValue( "margin_bottom" );
			  								oNewReportElement.setAttribute( "columns", sColumns );
			  								oNewReportElement.setAttribute( "lines", sLines );
			  								oNewReportElement.setAttribute( "margin_left", sMarginLeft );
			  								oNewReportElement.setAttribute( "margin_right", sMarginRight );
			  								oNewReportElement.setAttribute( "margin_top", sMarginTop );
			  								oNewReportElement.setAttribute( "margin_bottom", sMarginBottom );
				  							oNewReportElement.setAttribute( "start", String.valueOf( iStart ) );
				  							for ( int i = 1; i < iStart; i++ ) {
				  								Element oNullElement = new Element( "ROW" );
				  								Element oNameElement = new Element( "NAME" ).setText( "" );
				  								Element oBarcodeElement = new Element( "BARCODE" ).setText( "" );
				  								oNullElement.addContent( oNameElement );
				  								oNullElement.addContent( oBarcodeElement );
				  								oNewReportElement.addContent( oNullElement );
				  							}
				  							List oRowList = oReportNumElement.getChildren( "ROW" );
											if ( oRowList != null && !oRowList.isEmpty() ) {
												Iterator oRowIterator = oRowList.iterator();
												while ( oRowIterator.hasNext() ) {
													Element oNewRowElement = ( Element )(( Element )oRowIterator.next() ).clone();
													oNewReportElement.addContent( oNewRowElement );
												}
  			    							}
											oOutputRootElement.addContent( oNewReportElement );
				  						} else {
				  							if( sReportName.equalsIgnoreCase( "report_made_all" ) ) {
				  								// No response is written for this report
				  								return true;
				  							}
				  							oOutputRootElement.addContent( oReportNumElement );
				  						}
				  						isSuccess = true;
				  			        } else {
				    					isError = true;
				    					oResultErrorElement.setText( "KO: no resultset returned" );
						    			isSuccess = true;
				    				}
				  					iQueryNum++;
				    	    	}
			    		    } else {
			    		    	isError = true;
			    		    	oResultErrorElement.setText( "KO: no query with name " + sReportName + " founded" );
		    		    		isSuccess = true;
			    		    }
						}
					}
		    		} catch ( Exception e ) {
		    			isError = true;
		    			oResultErrorElement.setText( "KO: " + e.getMessage() );
		    			if ( m_oLogger != null ) m_oLogger.LogThrown( "ERROR ", e );
		    			else                     e.printStackTrace();
		    			isSuccess = true;
		    		}
		    		Document oOutDocument = null;
		    		if( !isError )
		    			oOutDocument = new Document( isForNeurax ? oRootNeuraxElement : oOutputRootElement );
		    		else {
		    			oRootErrorElement.addContent( oResultErrorElement );
		    			oOutDocument = new Document( oRootErrorElement );
		    		}
		    		if( sReportFormat.equalsIgnoreCase( "txt" ) ) {
		    			Element oRootTxtElement = new Element( "NOS2_TXT" );
			    		oRootTxtElement.addContent( oOutputRootElement.cloneContent() );
		    			oOutDocument = new Document( oRootTxtElement );
		    		}

					isSuccess = oUtil.makeResponse( oOutDocument, m_sFilename, sReportDir );

					if ( 
						oJobDir != null &&
						oJobDir.listFiles( new com.torbevex.nos2.util.FileFilter( sParam1 ) ).length == 
							Integer.valueOf(
								oRootElement.getAttributeValue( "num_pdf" )
							).intValue()
					) {
						File oPdfFinalDir = null;
						if ( sReportType.equalsIgnoreCase( "job" ) ) {
							oPdfFinalDir = new File( m_sDotMatrixFolder + File.separator + sParam1 + "_reportsJob" );
						}
                                                if ( sReportType.equalsIgnoreCase( "co" ) ) {
							oPdfFinalDir = new File( m_sDotMatrixFolder + File.separator + sParam1 + "_reports" );
                                                } else if ( sReportType.equalsIgnoreCase( "job_open" ) ) {
							oPdfFinalDir = new File( m_sDotMatrixFolder + File.separator + sParam1 + "_openJob" );
                                                } else if ( sReportType.equalsIgnoreCase( "co_open" ) ) {
							oPdfFinalDir = new File( m_sDotMatrixFolder + File.separator + sParam1 + "_openCO" );
						}
						oJobDir.renameTo( oPdfFinalDir );
					}

		  		} catch ( Exception e ) {
		  			if ( m_oLogger != null ) m_oLogger.LogThrown( "Error in handleReadRequest", e );
		  			else                     e.printStackTrace();
		  		    isSuccess = true;
	      	} finally {
			    try  {
					if ( oPreparedStatement != null ) {
						oPreparedStatement.close();
					}
			      	oPreparedStatement = null;
				} catch ( Exception e ) {
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e );
					else                     e.printStackTrace();
				}
			    try  {
			      	if ( oResultSet != null ) {
			      		oResultSet.close();
			      	}
			      	oResultSet = null;
				} catch ( Exception e ) {
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", e );
					else                     e.printStackTrace();
				}
			    try  {
			    	m_oDatabaseManager.closeConnection( oConnection );
				} catch ( Exception e ) {
					if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", e );
					else                     e.printStackTrace();
				}
	      	}
        }
		return isSuccess;
	}

  	private DatabaseManager m_oDatabaseManager;
  	private Document m_oDocument;
  	private String m_sFilename;
  	private String m_sDotMatrixFolder;
  	private String m_sWebOutFolder;
  	private Logger m_oLogger;
  	private String m_sOutFolderName;
  	private XMLQueryProperties m_oXMLSqlProperties;
}
//=================================================================
