/*
 * Handles a request whose message tokens carry a TYPE, acting only on WINID_ACTIVATION. For that
 * type it builds a notification holding the type, a millisecond instant and two parameters: a
 * serial number read with the configured select_neural_info query and the request's CONTRACT_ID.
 * It then writes the notification encrypted as a .ntf file in the configured notifications folder.
 * Database resources are closed in a finally block, and exceptions are logged, or printed when
 * there is no logger, instead of being thrown.
 */
package com.torbevex.nos2.core.event;

import Key.Ki;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.jms.JMSDatagram;
import com.torbevex.nos2.properties.TorbevexPropertiesFile;
import com.torbevex.nos2.util.Logger;

import java.io.File;
import java.util.Properties;

/**
 * class NotificationRequestHandler
 * 
 * Process incoming notification request
 * 
 */
public class NotificationRequestHandler extends RequestHandlerBase
{
	//
	// Constants
	//
	private final int m_iOK             = 0;
	
	/**
	 * Every argument goes straight to the base class together with a fixed handler name.
	 */
	public	NotificationRequestHandler( DatabaseManager oDatabaseManager, JMSDatagram oJMSDatagram, 
										String sRequest, Ki oKeyManager, Logger oLogger )
	{
		super( "NotificationRequestHandler", oDatabaseManager, oJMSDatagram, sRequest, oKeyManager, oLogger );
	}

	public	void	handleRequest()
	{
		int	iStatus	 = m_iOK;
		// The empty default keeps a missing TYPE from failing the comparison below. Matching
		// ignores case, and any other type does nothing.
		String	sType = m_oMsgTokensProperties.getProperty( "TYPE", "" );

		if ( sType.equalsIgnoreCase( "WINID_ACTIVATION" ) )
		{
			iStatus	 = activeWinID();
		}
	
	}

	private int activeWinID()
	{
		if ( m_oLogger != null )
			m_oLogger.LogInfo( "Active Win Id" );

		int		iStatus	 = m_iOK;
		Properties	oProperties = new Properties();
		TorbevexPropertiesFile oTorbevexProperties;

		try
		{
			String contract_id = (String)m_oMsgTokensProperties.getProperty( "CONTRACT_ID" );
			oTorbevexProperties = new TorbevexPropertiesFile();
			oTorbevexProperties.setProperty("NOTIFICATION", "WINID_ACTIVATION");
			oTorbevexProperties.setProperty("INSTANT", String.valueOf(System.currentTimeMillis()));
			// The count matches the two parameters set later, PARAM_1 from the database and
			// PARAM_2 from the contract id.
			oTorbevexProperties.setProperty("PARAM_COUNT", "2");

			java.sql.Connection         oConnection          = null;
			java.sql.PreparedStatement  oPreparedStatement   = null;
			java.sql.ResultSet          oResultSet           = null;
			String                      sSqlQuery            = "";

			// When no connection is available the query is skipped and PARAM_1 stays unset, but
			// the notification is still written.
			if ( ( oConnection = m_oDatabaseManager.getConnection() ) != null )
			{
				try
				{
					sSqlQuery    = m_oSqlProperties.getProperty( "select_neural_info" );
					oPreparedStatement = oConnection.prepareStatement( sSqlQuery );

					oResultSet = oPreparedStatement.executeQuery();
					// Each row overwrites PARAM_1, so the last row's SERIAL_NUMBER is the one
					// kept. With no rows, PARAM_1 is never set.
					while ( oResultSet.next() == true )
					{
						oTorbevexProperties.setProperty("PARAM_1", oResultSet.getString("SERIAL_NUMBER"));
					}
				}
				catch( Exception eGateAccess )
				{
					if ( m_oLogger != null )
						m_oLogger.LogThrown( "Error in gateAccess ", eGateAccess );
					else
						eGateAccess.printStackTrace();
				}
				finally
				{
					// Each close has its own try, so a failure closing one resource does not stop
					// the others from closing or the connection from being handed back to the
					// manager.
					try
					{
						if ( oPreparedStatement != null )
							oPreparedStatement.close();
						oPreparedStatement   = null;            
					}
					catch( Exception eClosePreparedStatement )
					{
						if ( m_oLogger != null )
							m_oLogger.LogThrown( "Error during oPreparedStatement.close ", eClosePreparedStatement );
						else
							eClosePreparedStatement.printStackTrace();

					}

					try
					{
						if ( oResultSet != null )
							oResultSet.close();
						oResultSet         = null;
					}
					catch( Exception eCloseResultSet )
					{
						if ( m_oLogger != null )
							m_oLogger.LogThrown( "Error during oResultSet.close ", eCloseResultSet );
						else
							eCloseResultSet.printStackTrace();
					}

					try
					{
						m_oDatabaseManager.closeConnection( oConnection );
					}
					catch( Exception eCloseConnection )
					{
						if ( m_oLogger != null )
							m_oLogger.LogThrown( "Error during m_oDatabaseManager.closeConnection( oConnection ) ", eCloseConnection );
						else
							eCloseConnection.printStackTrace();                    
								
					}
				}
			}
			oTorbevexProperties.setProperty("PARAM_2", contract_id);
			try {
				// For example, CONTRACT_ID "C42" at instant 1000 gives
				// WINID_ACTIVATION_C42_1000.ntf.
				String sFileName = "WINID_ACTIVATION_" + contract_id + "_" + System.currentTimeMillis() + ".ntf";
				// File.getName returns only the last path component. If it differs from the whole
				// name, or the name contains either slash, the contract id would lead outside the
				// notifications folder, so it is rejected.
				if ( !new File( sFileName ).getName().equals( sFileName ) || sFileName.indexOf( '/' ) >= 0 || sFileName.indexOf( '\\' ) >= 0 )
					throw new IllegalArgumentException( "Invalid CONTRACT_ID for notification file name: " + contract_id );
				oTorbevexProperties.encrypt(NOS2Configuration.getInstance().getNotificationsFolder() + File.separator + sFileName);
			}
			catch (Throwable eSendInfo)
			{
				// Any failure while naming or writing the file, Errors included, ends here. It is
				// logged without reaching the outer catch.
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error during notification ", eSendInfo);
				else
					eSendInfo.printStackTrace();
			}
		}
		catch( Exception eWinID )
		{
			if ( m_oLogger != null )
				m_oLogger.LogThrown( "Error in activeWinID ", eWinID );
			else
				eWinID.printStackTrace();
		}

		return iStatus;
	}
}
