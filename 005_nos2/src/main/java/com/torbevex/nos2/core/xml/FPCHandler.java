/*
 * Writes one process definition from a JDOM element into the database and returns null on success,
 * or an ERROR element whose error attribute carries the failure message. insertFPC reads the
 * process name and description, then either clears the existing process's checks and phase links
 * or inserts a new process row. It then walks the nested phase, check, nc and ncs elements in
 * document order, inserting a row for each. Every SQL text is looked up by key in the
 * XMLQueryProperties, and one connection from the DatabaseManager is used for the whole call and
 * closed at the end.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class FPCHandler {
	private Logger m_oLogger = null;
	private DatabaseManager m_oDatabaseManager = null;
	private XMLQueryProperties m_oXMLSqlProperties = null;
	
	public FPCHandler(final Logger oLogger , final DatabaseManager oDatabaseManager , final XMLQueryProperties oXMLSqlProperties ){
		// Wraps the caller's logger in a child logger tagged "FPCHandler", so this field is never
		// null after construction.
		m_oLogger =  new Logger( "FPCHandler" , oLogger );
		m_oDatabaseManager = oDatabaseManager;
		m_oXMLSqlProperties = oXMLSqlProperties;
	}
	
	/*
	 * Insert FPC info in the database
	 */
	public Element insertFPC( final Element sRowElement , final String sTableName ){   
		Element oErrorElement = null;
		String sSqlQuery = "";
		String sCheckName = "";
		String sCheckDescription = "";
		String sNCName = "";
		int iCheckIndex = 0; 
		PreparedStatement oPreparedStatement = null;
		Connection oConnection = null;

		// If no connection is available, nothing is read from the element and an ERROR element is
		// returned straight away.
		if((oConnection = m_oDatabaseManager.getConnection()) != null){
			try{
				final String sLang = sRowElement.getAttributeValue("lang");
				// The bundle is built from the row's lang attribute and supplies the default
				// solution texts AC01, AC02 and no_solution used further down.
				final Nos2Bundle oBundle = new Nos2Bundle(sLang, "neuralRB");
				
				if(m_oLogger != null) m_oLogger.LogDebug("Start inserting FPC...");	
	    		
				String sFpcId = sRowElement.getAttributeValue("name"); 
	    		String sFpcDescription = sRowElement.getAttributeValue("desc");
	    		sSqlQuery = m_oXMLSqlProperties.getProperty("select_fpc");
	    		oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sFpcId );				
				ResultSet oResultSet = oPreparedStatement.executeQuery();      	
				// The existence flag must be read before the statement is closed, because closing
				// a JDBC statement also closes its ResultSet.
				final boolean bFpcExists = oResultSet.next();
				oPreparedStatement.close();
				// An existing process keeps its stored row and description. Only the delete_checks
				// and delete_fpc_x_phases queries run with its id, so the phases and checks below
				// are inserted afresh.
				if(bFpcExists) {		
					//Delete check list
					sSqlQuery = m_oXMLSqlProperties.getProperty("delete_checks");
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sFpcId );	
					oPreparedStatement.execute();
					oPreparedStatement.close();
					
		    		//Updating FPC bound phases			
	   				sSqlQuery = m_oXMLSqlProperties.getProperty("delete_fpc_x_phases");
	   				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
	   				oPreparedStatement.setString( 1, sFpcId );
	   				oPreparedStatement.execute();
	   				oPreparedStatement.close();
				}else {			
					//Insert FPC definition
		    		sSqlQuery = m_oXMLSqlProperties.getProperty("insert_fpc");
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
					oPreparedStatement.setString( 1, sFpcId );
					oPreparedStatement.setString( 2, sFpcDescription );
					oPreparedStatement.execute();    
					oPreparedStatement.close();
				}
		    	if(m_oLogger != null) m_oLogger.LogDebug("FPC "+sFpcId+" correctly inserted");
		    	
				final List oPhasesList = sRowElement.getChildren( "phase" );
				if( oPhasesList != null && oPhasesList.size() != 0){
					final Iterator oPhasesListIterator = oPhasesList.iterator();
					while(oPhasesListIterator.hasNext()){
						final Element oPhaseElement = (Element)oPhasesListIterator.next();
						String sPhaseId = oPhaseElement.getAttributeValue("name");
						
						// Only phases not named incoming_materials (ignoring case) are linked to
						// the process, using their index attribute. A missing name throws here,
						// and a non-numeric index throws in parseInt; either way the catch block
						// reports it.
						if( !sPhaseId.equalsIgnoreCase("incoming_materials") ){							
				    		sSqlQuery = m_oXMLSqlProperties.getProperty("insert_fpc_x_phase");
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, sFpcId );							
							oPreparedStatement.setString( 2, sPhaseId );
							oPreparedStatement.setInt( 3, Integer.parseInt( oPhaseElement.getAttributeValue("index") ) );
							oPreparedStatement.execute();
							oPreparedStatement.close();
					    	if(m_oLogger != null) m_oLogger.LogDebug("fpc: inserita fase "+sPhaseId);
						}else{							
							// For incoming_materials, no link row is written. Instead,
							// delete_checks runs with the fixed parameter "im".
							sSqlQuery = m_oXMLSqlProperties.getProperty("delete_checks");
							oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
							oPreparedStatement.setString( 1, "im" );	
							oPreparedStatement.execute();
							oPreparedStatement.close();
						}
							
						// Checks are inserted for every phase, incoming_materials included.
						final List oChecklist = oPhaseElement.getChildren( "check" );
						if( oChecklist != null && oChecklist.size() != 0){
							final Iterator oCheckIterator = oChecklist.iterator();
		    				while(oCheckIterator.hasNext()){
		    					final Element oCheckElement = (Element)oCheckIterator.next();
		    					iCheckIndex = Integer.parseInt( oCheckElement.getAttributeValue("index") );
		    					// Check ids are derived from the phase id and the check's index
		    					// attribute. For example, phase "p1" with index 3 gives
		    					// "p1_check3".
		    					sCheckName = sPhaseId +"_check"+iCheckIndex;									
		    					sCheckDescription = oCheckElement.getAttributeValue("name");
								sSqlQuery = m_oXMLSqlProperties.getProperty("insert_check");
								oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1, sCheckName );
								oPreparedStatement.setString( 2, sPhaseId );
								oPreparedStatement.setString( 3, sCheckDescription);
								oPreparedStatement.setInt( 4, iCheckIndex );
								oPreparedStatement.execute();
								oPreparedStatement.close();
								
								if(m_oLogger != null) m_oLogger.LogDebug("fpc: inserito controllo "+sCheckName +" per la fase "+sPhaseId);
									
								final List oNCList = oCheckElement.getChildren( "nc" );
								if( oNCList != null && oNCList.size() != 0){
						    		// The non-conformity counter restarts at 1 for each check and
						    		// follows document order. The second nc of "p1_check3" becomes
						    		// "p1_check3_nc2".
						    		int iNCIndex = 1;
							    	final Iterator oNCIterator = oNCList.iterator();
									while(oNCIterator.hasNext()){
										final Element oNC = (Element) oNCIterator.next();
										sNCName = sCheckName+"_nc"+iNCIndex;    												
										sSqlQuery = m_oXMLSqlProperties.getProperty("insert_non_conformity");
										oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
										oPreparedStatement.setString( 1, sNCName );
										oPreparedStatement.setString( 2, oNC.getAttributeValue("name") );
										oPreparedStatement.setString( 3, sCheckName );
										oPreparedStatement.execute();	
										oPreparedStatement.close();
										    												
										if(m_oLogger != null) m_oLogger.LogDebug("fpc: inserita non conformit\u00e0 "+sNCName+" per il controllo "+sCheckName);
										    												
										final List oNCSolutionsList = oNC.getChildren( "ncs" );
										if( oNCSolutionsList != null && oNCSolutionsList.size() != 0){
											// Explicit solutions are numbered 1, 2, 3… in document
											// order, and their name and desc attributes are stored
											// as given.
											int iNum = 1;
											final Iterator oSolutionsIterator = oNCSolutionsList.iterator();
											while(oSolutionsIterator.hasNext()){
												final Element oSolution = (Element) oSolutionsIterator.next();
												final String sSolutionName = oSolution.getAttributeValue("name");
												final String sSolutionDescription = oSolution.getAttributeValue("desc");
											  sSqlQuery = m_oXMLSqlProperties.getProperty("insert_non_conformity_solution");
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setString( 1, sSolutionName );
												oPreparedStatement.setString( 2, sSolutionDescription );
												oPreparedStatement.setString( 3, sNCName );
												oPreparedStatement.setInt( 4, iNum );
												oPreparedStatement.execute(); 
												oPreparedStatement.close();
												iNum++;
											}
										}else{
											// With no ncs children, default solutions are
											// inserted. AC01 takes number 1, except in
											// incoming_materials, where it is skipped. AC02 takes
											// number 2, and no_solution takes number 3 through the
											// blocking query with a fifth parameter of 1. Each
											// bundle text fills both the name and the description
											// columns.
											String sSolutionRBDesc;
											if( !sPhaseId.equalsIgnoreCase("incoming_materials") ){
												sSolutionRBDesc = oBundle.get("AC01");
												sSqlQuery = m_oXMLSqlProperties.getProperty("insert_non_conformity_solution");
												oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
												oPreparedStatement.setString( 1, sSolutionRBDesc );
												oPreparedStatement.setString( 2, sSolutionRBDesc );
												oPreparedStatement.setString( 3, sNCName );
												oPreparedStatement.setInt( 4, 1 );
												oPreparedStatement.execute();
												oPreparedStatement.close();
											}
											
											sSolutionRBDesc = oBundle.get("AC02");
											sSqlQuery = m_oXMLSqlProperties.getProperty("insert_non_conformity_solution");
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
											oPreparedStatement.setString( 1, sSolutionRBDesc );
											oPreparedStatement.setString( 2, sSolutionRBDesc );
											oPreparedStatement.setString( 3, sNCName );
											oPreparedStatement.setInt( 4, 2 );
											oPreparedStatement.execute();
											oPreparedStatement.close();
											
											sSolutionRBDesc = oBundle.get("no_solution");
											sSqlQuery = m_oXMLSqlProperties.getProperty("insert_non_conformity_solution_blocking");
											oPreparedStatement = oConnection.prepareStatement( sSqlQuery );					
											oPreparedStatement.setString( 1, sSolutionRBDesc );
											oPreparedStatement.setString( 2, sSolutionRBDesc );
											oPreparedStatement.setString( 3, sNCName );
											oPreparedStatement.setInt( 4, 3 );
											oPreparedStatement.setInt( 5, 1 );
											oPreparedStatement.execute(); 
											oPreparedStatement.close();
										}
									  // Incremented after each non-conformity, whether or not it
									  // had explicit solutions.
									  iNCIndex++;
									}
								}
		    				}
						}
					}
				}
			} 
			catch(Exception e) {
				// Any failure ends processing at that point, and statements already executed in
				// this call are not undone here.
				oErrorElement = new Element( "ERROR" );
				if( e.getMessage() != null ){
					oErrorElement.setAttribute( "error", e.getMessage() );
				}else{
					// An exception without a message, such as a NullPointerException from a
					// missing attribute, is reported with this fixed text.
					oErrorElement.setAttribute( "error", "NullPointerException" );
				}
				if( m_oLogger != null ) m_oLogger.LogThrown( "Error: ", e );
				else e.printStackTrace();    			
			} 
			finally{ 
				// Closing again is harmless for a statement that was already closed inside the
				// try. It matters when an exception was thrown between prepareStatement and close.
				try{ if( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null;
	    		}catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", e ); else e.printStackTrace(); }
				
		    	// The connection is handed back to the manager on both the success path and the
		    	// failure path.
		    	try{ m_oDatabaseManager.closeConnection( oConnection );
	        	}catch(Exception e){ if( m_oLogger != null ) m_oLogger.LogThrown( "m_oDatabaseManager.closeConnection( oConnection ) ", e ); else e.printStackTrace(); }
			}
		}else{
			oErrorElement = new Element( "ERROR" );
			oErrorElement.setAttribute( "error", "No database connection available" );
		}
		// A null return means every statement ran without an exception.
		return oErrorElement;
	}
	
	

}
