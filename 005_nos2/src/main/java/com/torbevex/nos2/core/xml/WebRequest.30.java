package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

public class WebRequest
{
	private Logger             m_oLogger;
	private DatabaseManager    m_oDatabaseManager;
	private XMLQueryProperties m_oXMLSqlProperties;
	
	private List addNonConformityData( String in_sap_id, String in_lang )
	{
		List              oRowlist         = new ArrayList();
		Element           oCheckElement    = null;
		Element           oNcElement       = null;
		Element           oAcElement       = null;
		Element           oUserElement     = null;
		String            sPhaseId         = null;
		String            sPhaseDescription= null;
		String            sCheckDescription= null;
		String            sSqlQuery        = "";
		String            sNcId            = null;
		String            sNcDescription   = null;
		String            sAcId            = null;
		String            sAcDescription   = null;
		String            sUserId          = null;
		String            sUserName        = null;
		String            sAuthorized      = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet         oResultSet       = null;
		ResultSet         oResultSet1      = null;
		ResultSet         oResultSet2      = null;
		Connection        oConnection       	  = null;

		if( (oConnection=m_oDatabaseManager.getConnection())!=null )
		{
			try
			{
				if( m_oLogger!=null ) m_oLogger.LogDebug( "CONTROLLO "+in_sap_id );
				//Ottengo i dati del check
				sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_check_data" );
				oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, in_sap_id );
				oResultSet          = oPreparedStatement.executeQuery();
				while( oResultSet.next() )
				{
					sPhaseId           = oResultSet.getString( "phase_id" );
					sPhaseDescription  = oResultSet.getString( "phase_description" );
					sCheckDescription  = oResultSet.getString( "check_description" );
					
					oCheckElement = new Element( "CHECK");
					oCheckElement.setAttribute( "ID", in_sap_id );
					oCheckElement.setAttribute( "DESCRIPTION", sCheckDescription );
					oCheckElement.setAttribute( "PHASE_ID", sPhaseId );
					oCheckElement.setAttribute( "PHASE_DESCRIPTION", sPhaseDescription );
				
					try
					{
						//Ottengo i dati sulla non conformità					
						sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_check_nc" );
						oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, in_sap_id );
						oResultSet1         = oPreparedStatement.executeQuery();
						while( oResultSet1.next() )
						{
							sNcId           = oResultSet1.getString( "id" );
							sNcDescription  = oResultSet1.getString( "description" );

							oNcElement = new Element( "NC");
							oNcElement.setAttribute( "ID", sNcId );
							oNcElement.setAttribute( "DESCRIPTION", sNcDescription );
							
							try
							{							
								//Ottengo i dati sulle azioni correttive
								sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_nc_solutions" );
								oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement.setString( 1, sNcId );
								oResultSet2         = oPreparedStatement.executeQuery();
								while( oResultSet2.next() )
								{
									sAcId           = oResultSet2.getString( "id" );
									sAcDescription  = oResultSet2.getString( "description" );
									if( sAcDescription.equalsIgnoreCase( "no_solution" ) )
									{
										Nos2Bundle oBundle = new Nos2Bundle( in_lang, "neuralRB" );
										sAcDescription  = oBundle.get( "no_solution" );										
									}
									oAcElement = new Element( "AC");
									oAcElement.setAttribute( "ID", sAcId );
									oAcElement.setAttribute( "DESCRIPTION", sAcDescription );
									oNcElement.addContent( oAcElement );
								}								
							}
							catch( Exception oException )
							{
								if( m_oLogger!=null ) m_oLogger.LogThrown( "Error: ", oException );
								else                  oException.printStackTrace();							
							}
							finally
							{
								try
								{
									if( oResultSet2!=null ) oResultSet2.close();
									oResultSet2 = null;
								}
								catch( Exception oException )
								{
									if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oResultSet2.close ", oException );
									else                              oException.printStackTrace();										
								}
							}
				
							oCheckElement.addContent( oNcElement );
						}
					}
					catch( Exception oException )
					{
						if( m_oLogger!=null ) m_oLogger.LogThrown( "Error: ", oException );
						else                              oException.printStackTrace();							
					}
					finally
					{
						try
						{
							if( oResultSet1!=null ) oResultSet1.close();
							oResultSet1 = null;
						}
						catch( Exception oException )
						{
							if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", oException );
							else                              oException.printStackTrace();										
						}
					
					}
	
					oRowlist.add( oCheckElement );
				}
				//OTTENGO LA LISTA UTENTI
				sSqlQuery           = m_oXMLSqlProperties.getProperty( "user_list_with_role" );
				oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
				oResultSet          = oPreparedStatement.executeQuery();
				while( oResultSet.next() )
				{
					sUserId        = oResultSet.getString( "id" );
					sUserName      = oResultSet.getString( "name" );
					sAuthorized    = oResultSet.getString( "authorized" );
					
					oUserElement = new Element( "USER");
					oUserElement.setAttribute( "ID", sUserId );
					oUserElement.setAttribute( "NAME", sUserName );
					oUserElement.setAttribute( "AUTHORIZED", sAuthorized );
					oRowlist.add( oUserElement );
				}
				//OTTENGO LA LISTA RESPONSABILI ATTIVITA
				sSqlQuery           = m_oXMLSqlProperties.getProperty( "user_list_ceboss" );
				oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
				oResultSet          = oPreparedStatement.executeQuery();
				while( oResultSet.next() )
				{
					sUserId        = oResultSet.getString( "id" );
					sUserName      = oResultSet.getString( "name" );
					oUserElement = new Element( "CEBOSS");
					oUserElement.setAttribute( "ID", sUserId );
					oUserElement.setAttribute( "NAME", sUserName );
					oRowlist.add( oUserElement );
				}
			}
			catch( Exception oException )
			{
				if( m_oLogger!=null ) m_oLogger.LogThrown( "Error in addNonConformityData ", oException );
				else                              oException.printStackTrace();							
				oRowlist = null;
			}
			finally
			{
				try
				{
					if( oPreparedStatement!=null ) oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else                              oException.printStackTrace();										
				}
		
				try
				{
					if( oResultSet!=null ) oResultSet.close();
					oResultSet = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else                              oException.printStackTrace();											
				}
				
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else                  oException.printStackTrace();											
				}
				
			}
		}
		return oRowlist;
	}

	private List getChecksList( Element oParamElement, String in_lang )
	{
		List              oRowlist         = new ArrayList();
		String            sJobId           = null;
		String            sSqlQuery        = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet         oResultSet       = null;
		Connection        oConnection       	  = null;

		if( (oConnection=m_oDatabaseManager.getConnection())!=null )
		{
			try
			{
				sJobId           = oParamElement.getText();
				String sFpc      = "";
				String sFpcId    = "";
				if( m_oLogger!=null ) m_oLogger.LogDebug(  "COMMESSA "+sJobId+": get job phases..." );
				//Ottengo l'elenco dei FPC per la richiesta
				sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_co_items_fpc" );
				oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sJobId );
				oResultSet          = oPreparedStatement.executeQuery();
				while( oResultSet.next() )
				{
					sFpcId           = oResultSet.getString( "fpc_id" );
					sFpc += (sFpc.equals("")==true ? "" : ", ")+sFpcId;
				}

				Element oFPCElement = new Element( "FPC");
				oFPCElement.setText( sFpc );
				
				Element oJOBElement = new Element( "JOB");
				oJOBElement.setText( sJobId );
				
				oRowlist.add( oFPCElement );
				oRowlist.add( oJOBElement );
				
				//Ottengo il ciclo per la commessa				
				sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_co_fpc_phases" );
				oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
				oPreparedStatement.setString( 1, sJobId );
				oResultSet          = oPreparedStatement.executeQuery();
				while( oResultSet.next() )
				{
					Element oPhaseElement = new Element( "PHASE");
					String  sPhaseId           = oResultSet.getString( "id" );
					String  sPhaseDescription  = oResultSet.getString( "description" );
					oPhaseElement.setAttribute( "ID", sPhaseId );
					oPhaseElement.setAttribute( "DESCRIPTION", sPhaseDescription );
					
					Element oCheckElement   	= null;
					Element oAcElement			= null;
					String  sEventId			= null;
					String  sCheckId         	= null;
					String  sCheckDescription	= null;
					String  sUser            	= null;
					String  sUserName        	= null;
					String  sEventDate       	= null;
					String  sEventTime       	= null;
					String  sNcId            	= null;
					String  sNcDescription   	= null;
					String  sAcId            	= null;
					String  sAcDescription   	= null;
					ResultSet  	      oResultSet1		= null;
					
					String  sAuthorized         = null;
					String  sAuthorizedName     = null;
					String  sLastUser			= "";
					try
					{																
						sSqlQuery           = m_oXMLSqlProperties.getProperty( "select_last_user" );
						oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sJobId );
						oPreparedStatement.setString( 2, sPhaseId );
						oResultSet1         = oPreparedStatement.executeQuery();
						while( oResultSet1.next() )
						{
							sLastUser  = oResultSet1.getString( "user_name" );
						}
												
						sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_phase_checks_and_nc" );
						oPreparedStatement  = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sPhaseId );
						oPreparedStatement.setString( 2, sJobId );
						oResultSet1          = oPreparedStatement.executeQuery();
						while( oResultSet1.next() )
						{
							oCheckElement     = new Element( "CHECK");
							sEventId          = oResultSet1.getString( "event_id" );
							sCheckId          = oResultSet1.getString( "id" );
							sCheckDescription = oResultSet1.getString( "description" );
							sUser             = oResultSet1.getString( "user_id" );
							sUserName         = oResultSet1.getString( "user_name" );
							sEventDate        = oResultSet1.getString( "event_date" );
							sEventTime        = oResultSet1.getString( "event_time" );
							sNcId             = oResultSet1.getString( "nc_id" );
							sNcDescription    = oResultSet1.getString( "nc_description" );
							sAcId             = oResultSet1.getString( "solution_id" );
							sAcDescription    = oResultSet1.getString( "solution_description" );
							sAuthorized       = oResultSet1.getString( "authorized_by" );
							sAuthorizedName   = oResultSet1.getString( "authorized_by_name" );
														
							if( !sCheckId.equals("") )
							{
								oCheckElement.setAttribute( "CHECK_ID", sCheckId );
								oCheckElement.setAttribute( "CHECK_DESCRIPTION", sCheckDescription );
								oCheckElement.setAttribute( "USER", (sUser==null?sLastUser:sUser) );
								oCheckElement.setAttribute( "USER_NAME", (sUserName==null?"":sUserName) );
								oCheckElement.setAttribute( "DATE", (sEventDate==null?"":sEventDate) );
								oCheckElement.setAttribute( "TIME", (sEventTime==null?"":sEventTime) );
								oCheckElement.setAttribute( "EVENT_ID", (sEventId==null?"":sEventId) );
								oCheckElement.setAttribute( "NC_ID", (sNcId==null?"":sNcId) );
								oCheckElement.setAttribute( "NC_DESCRIPTION", (sNcDescription==null?"":sNcDescription) );
								oCheckElement.setAttribute( "AC_ID", (sAcId==null?"":sAcId) );
								oCheckElement.setAttribute( "AC_DESCRIPTION", (sAcDescription==null?"":sAcDescription) );
								oCheckElement.setAttribute( "AUTHORIZED_BY", (sAuthorized==null?"":sAuthorized) );
								oCheckElement.setAttribute( "AUTHORIZED_BY_NAME", (sAuthorizedName==null?"":sAuthorizedName) );

								//OTTENGO LE POSSIBILI AZIONI CORRETTIVE
							    sSqlQuery           = m_oXMLSqlProperties.getProperty( "get_nc_solutions" );
								PreparedStatement oPreparedStatement2 = oConnection.prepareStatement( sSqlQuery );
								oPreparedStatement2.setString( 1, sNcId );
								ResultSet         oResultSet2       = oPreparedStatement2.executeQuery();
								while( oResultSet2.next() )
								{
									sAcId           = oResultSet2.getString( "id" );
									sAcDescription  = oResultSet2.getString( "description" );

									if( sAcDescription.equalsIgnoreCase( "no_solution" ) )
									{
										Nos2Bundle oBundle = new Nos2Bundle( in_lang, "neuralRB" );
										sAcDescription  = oBundle.get( "no_solution" );										
									}

									oAcElement = new Element( "AC");
									oAcElement.setAttribute( "ID", sAcId );
									oAcElement.setAttribute( "DESCRIPTION", sAcDescription );
									oCheckElement.addContent( oAcElement );
								}
								oPreparedStatement2.close();
								
								oPhaseElement.addContent( oCheckElement );
							}
						}
					}
					catch( Exception oException )
					{
						if( m_oLogger!=null ) m_oLogger.LogThrown( "Error: ", oException );
						else                  oException.printStackTrace();							
					}
					finally
					{
						try
						{
							if( oResultSet1!=null ) oResultSet1.close();
							oResultSet1 = null;
						}
						catch( Exception oException )
						{
							if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oResultSet1.close ", oException );
							else                  oException.printStackTrace();															
						}
					}
					
					oRowlist.add( oPhaseElement );
				}
			}
			catch( Exception oException )
			{
				if( m_oLogger!=null ) m_oLogger.LogThrown( "Error in getChecksList ", oException );
				else                  oException.printStackTrace();							
				oRowlist = null;
			}
			finally
			{
				try
				{
					if( oPreparedStatement!=null ) oPreparedStatement.close();
					oPreparedStatement = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException );
					else                  oException.printStackTrace();										
				}
		
				try
				{
					if( oResultSet!=null ) oResultSet.close();
					oResultSet = null;
				}
				catch( Exception oException )
				{
					if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during oResultSet.close ", oException );
					else                  oException.printStackTrace();											
				}
				
				try
				{
					m_oDatabaseManager.closeConnection( oConnection );
				}
				catch( Exception oException )
				{
					if( m_oLogger!=null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException );
					else                  oException.printStackTrace();											
				}
			}
		}
		return oRowlist;
	}
}
