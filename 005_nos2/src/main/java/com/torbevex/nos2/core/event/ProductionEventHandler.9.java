package com.torbevex.nos2.core.event;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.scheduler.MailManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProductionEventHandler extends MessageHandlerBase {

	private MailManager m_oMailManager								= null;
	private NOS2MailConfiguration m_oNOS2MailConfiguration	= null;
	
	private int getNumCoPhasePieces( String sJobId, String sPhaseId, String sLevel1, String sLevel2 ) {
		
		int iJobPieces = 0;
		String sSqlQuery = "";

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		Connection oConnection = null;
		
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
	
			try {
				sSqlQuery = m_oSqlProperties.getProperty( "select_num_bom_by_level_co" );
				
				if ( sLevel1.equalsIgnoreCase( "louvre" ) ) {
					sLevel2 = "8310";
					sLevel1 = "8300";
					
					sSqlQuery = m_oSqlProperties.getProperty( "select_co_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "mullion" ) && sLevel1.equalsIgnoreCase( sLevel2 ) ) {
					sLevel2 = "8060";
					sLevel1 = "8060";
					
					sSqlQuery = m_oSqlProperties.getProperty( "select_co_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "transom" ) && sLevel1.equalsIgnoreCase( sLevel2 ) ) {
					sLevel2 = "8070";
					sLevel1 = "8070";
					
					sSqlQuery = m_oSqlProperties.getProperty( "select_co_piece_by_category" );
				}
				else if ( sLevel1.equalsIgnoreCase( "mullion" ) ) {
					sLevel1 = "8060";
					sLevel2 = "8070";
					
					sSqlQuery = m_oSqlProperties.getProperty( "select_co_piece_by_category" );
				}				
				else if ( sLevel1.equalsIgnoreCase( "machining" ) ) {
					sSqlQuery = m_oSqlProperties.getProperty( "select_num_machinings_co" );
				}
				
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );			
				oPreparedStatement.setString( 1, sJobId );
				
				if ( !sLevel1.equalsIgnoreCase( "machining" ) ) {				
					oPreparedStatement.setString( 2, sLevel1 );
					oPreparedStatement.setString( 3, sLevel2 );
				}
				
				oResultSet = ( ResultSet ) oPreparedStatement.executeQuery();
					
				while ( oResultSet.next() )
					iJobPieces = oResultSet.getInt( 1 );
					
				if ( sLevel1.equalsIgnoreCase( "piece" ) || sLevel1.equalsIgnoreCase( "subpiece" ) || sLevel1.equalsIgnoreCase( "machining" )  ) {
				
					int iExcludedPieces = 0;
					String sExcludeList = "";
					List<String> aExcludedCategories = new ArrayList<String>();
					
					oPreparedStatement = oConnection.prepareStatement( m_oSqlProperties.getProperty( "get_exclude_list_by_phase" ) );
					oPreparedStatement.setString( 1, sPhaseId );
		
					oResultSet = ( ResultSet ) oPreparedStatement.executeQuery();
		
					// category ids are bound as parameters after the base query's ones
					while ( oResultSet.next() ) {
						aExcludedCategories.add( oResultSet.getString( "category_id" ) );
						sExcludeList += "c.category_id = ? " + ( ( oResultSet.isLast() )? "" : " or " );
					}
		
					if ( !sExcludeList.equals( "" ) ) {
					
						sExcludeList = " and ( " + sExcludeList + " )";
					
						sSqlQuery = ( ( sLevel1.equalsIgnoreCase( "machining" ) )? m_oSqlProperties.getProperty( "select_num_machinings_exclude_list_co" ) : m_oSqlProperties.getProperty( "select_num_pieces_exclude_list_co" ) );
						sSqlQuery += sExcludeList;
					
						m_oLogger.LogInfo( "........................." + sSqlQuery );
		
						oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
						oPreparedStatement.setString( 1, sJobId );
						
						int iParameterIndex = 2;
						
						if ( !sLevel1.equalsIgnoreCase( "machining" ) ) {
							oPreparedStatement.setString( 2, sLevel1 );
							oPreparedStatement.setString( 3, sLevel2 );
							iParameterIndex = 4;
						}
						
						for ( String sCategoryId : aExcludedCategories )
							oPreparedStatement.setString( iParameterIndex++, sCategoryId );
		
						oResultSet = ( ResultSet ) oPreparedStatement.executeQuery();
		
						while ( oResultSet.next() )
							iExcludedPieces = oResultSet.getInt( 1 );
		
						iJobPieces -= iExcludedPieces;
					}
				}			
			} catch ( Exception oException ) {
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getNumJobPieces: ", oException );
				else
					oException.printStackTrace();
			} finally {
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null;} catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException ); else oException.printStackTrace(); }
				try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", oException ); else oException.printStackTrace(); }
				
				try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException ); else oException.printStackTrace(); }
			}
		}
		
		return iJobPieces;
	}

	private int getNumLotPieces( String sJobId ) {
		
		int iLotPieces = 0;
		String sSqlQuery = "";

		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		Connection oConnection = null;
		
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
	
			try {
				sSqlQuery = m_oSqlProperties.getProperty( "select_lot_pieces" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				
				oPreparedStatement.setString( 1, sJobId );
				
				oResultSet = ( ResultSet ) oPreparedStatement.executeQuery();
					
				while ( oResultSet.next() )
					iLotPieces = oResultSet.getInt( "num_pieces" );
				
			} catch ( Exception oException ) {
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getNumLotPieces: ", oException );
				else
					oException.printStackTrace();
			} finally {
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null;} catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException ); else oException.printStackTrace(); }
				try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", oException ); else oException.printStackTrace(); }
				
				try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException ); else oException.printStackTrace(); }
			}
		}
		
		return iLotPieces;
	}

	private int getNumCoPieces( String sCustomerOrderId ) {
		
		int iCoPieces = 0;
		String sSqlQuery = "";
		
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		Connection oConnection = null;
		
		if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null ) {
	
			try {
				sSqlQuery = m_oSqlProperties.getProperty( "select_co_pieces" );
				oPreparedStatement = oConnection.prepareStatement( sSqlQuery );
				
				oPreparedStatement.setString( 1, sCustomerOrderId );
				
				oResultSet = ( ResultSet ) oPreparedStatement.executeQuery();
					
				while ( oResultSet.next() )
					iCoPieces = oResultSet.getInt( "num_pieces" );
				
			} catch ( Exception oException ) {
				if ( m_oLogger != null )
					m_oLogger.LogThrown( "Error in getNumCoPieces: ", oException );
				else
					oException.printStackTrace();
			} finally {
				try { if ( oPreparedStatement != null ) oPreparedStatement.close(); oPreparedStatement = null; } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oPreparedStatement.close ", oException ); else oException.printStackTrace(); }
				try { if ( oResultSet != null ) oResultSet.close(); oResultSet = null; } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during oResultSet.close ", oException ); else oException.printStackTrace(); }
				
				try { m_oDatabaseManager.closeConnection( oConnection ); } catch ( Exception oException ) { if ( m_oLogger != null ) m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException ); else oException.printStackTrace(); }
			}
		}
		
		return iCoPieces;
	}

	private boolean sendMail( String sRecipients, String sText, String sSubject ) {
		
		boolean isDone = true;

		try {
			Properties oEmailProperties = new Properties();

			oEmailProperties.setProperty( "from", m_oNOS2MailConfiguration.getMailFrom() );
			oEmailProperties.setProperty( "to", sRecipients );
			oEmailProperties.setProperty( "bcc", m_oNOS2MailConfiguration.getBccErrorsRecipients() );
			oEmailProperties.setProperty( "subject", sSubject );
			oEmailProperties.setProperty( "text", sText );
			oEmailProperties.setProperty( "mail.smtp.auth", m_oNOS2MailConfiguration.getAuthentication() );

			m_oMailManager.setSmtpUser( m_oNOS2MailConfiguration.getUser() );
			m_oMailManager.setSmtpPassword( m_oNOS2MailConfiguration.getPassword() );
			
			if ( m_oLogger != null )
				m_oLogger.LogInfo( "Sending Mail to " + sRecipients );
			
			m_oMailManager.send( oEmailProperties );

		} catch ( Exception oException ) {
			isDone = false;
			
			if ( m_oLogger != null )
				m_oLogger.LogThrown( "ERROR in sending mail", oException );
			else
				oException.printStackTrace();
		}

		return isDone;
	}
}
