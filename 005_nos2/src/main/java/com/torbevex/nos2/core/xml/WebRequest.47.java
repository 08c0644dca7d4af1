package com.torbevex.nos2.core.xml;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import org.jdom.Element;

public class WebRequest {
	private Logger					m_oLogger					= null;

	private DatabaseManager			m_oDatabaseManager			= null;
	private XMLQueryProperties		m_oXMLSqlProperties			= null;

	private MailManager				m_oMailManager				= null;
	private NOS2MailConfiguration	m_oNOS2MailConfiguration	= null;

		
	private String addNonConformity(Element oQueryElement, String sLang) {
		String sSqlQuery = "";
		String sException = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection = m_oDatabaseManager.getConnection();
		if (oConnection != null) {
			try {
				// connessione al db ok
				String sActivityId 			= oQueryElement.getAttributeValue("activity_id");
				String sNonConformityId 	= oQueryElement.getAttributeValue("non_conformity_id");
				String sNonConformityDesc 	= oQueryElement.getAttributeValue("non_conformity_desc");
				String sSolutionId 			= oQueryElement.getAttributeValue("solution_id");
				String sSolutionDesc 		= oQueryElement.getAttributeValue("solution_desc");
				String sSolutionNote 		= oQueryElement.getAttributeValue("solution_note");
				String sJobId 				= oQueryElement.getAttributeValue("job_id");
		
				String sWorkstationId = "";
				String sWorkstationDescription = "";
				String sPhaseDescription = "";
				String sPhaseId = "";
				long lExpectedTime = 0;
				long lTotalTime = 0;
				long lTime = 0;
				// Tempo di lavoro dell'operatore su questa attività
				long lOperatorTime = new java.util.Date().getTime();
				
				if (sActivityId != null && !sActivityId.equals("")) {
					////////////////
					// get activity data
					
					sSqlQuery = m_oXMLSqlProperties.getProperty("get_activity_by_id");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
	
					oPreparedStatement.setLong(1, Long.parseLong(sActivityId));
	
					oResultSet = oPreparedStatement.executeQuery();
					if (oResultSet.next()) {
						lTime = oResultSet.getLong("opening_timestamp");
						lOperatorTime = lOperatorTime - lTime;
	
						sWorkstationDescription = oResultSet.getString("workstation_description");
						sWorkstationId          = oResultSet.getString("workstation_id");
						sPhaseDescription       = oResultSet.getString("phase_description");
						if( sJobId==null || sJobId.equals("") ){
							sJobId              = oResultSet.getString("job_id");
						}
						sPhaseId                = oResultSet.getString("phase_id");
						String sUserId          = oResultSet.getString("user_id");
						String sUserName        = oResultSet.getString("user_name");
						lExpectedTime           = oResultSet.getLong("expected_time");
		
						/////////////////
						// getting total time on job/phase 
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_phase_user_time");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						
						oPreparedStatement.setString(1, sJobId);
						oPreparedStatement.setString(2, sJobId);
						oPreparedStatement.setString(3, sPhaseId);
						oPreparedStatement.setString(4, sUserId);
						
						oResultSet = oPreparedStatement.executeQuery();
						if (oResultSet.next()) {
							lTotalTime = oResultSet.getLong("time");
						}
						oPreparedStatement.close();
						
						lOperatorTime         = lOperatorTime + lTotalTime;
						lTime                 = lTime         - lTotalTime;
						
						long lTimestamp = new java.util.Date().getTime();
						java.sql.Date oEventDate = new java.sql.Date(lTimestamp);
						java.sql.Time oEventTime = new java.sql.Time(lTimestamp);
		
						String sCeBoss = sUserName;
	
						sSqlQuery = m_oXMLSqlProperties.getProperty("check_ceboss_role");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
	
						oPreparedStatement.setString(1, sUserId);
						oResultSet = oPreparedStatement.executeQuery();
	
						if (!oResultSet.next()) {
							sSqlQuery = m_oXMLSqlProperties.getProperty("get_boss");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oResultSet = oPreparedStatement.executeQuery();
							if (oResultSet.next()) {
								sCeBoss = oResultSet.getString("name");
							}
						}
						oPreparedStatement.close();
						long lEventId = 0;
	
						// aggiungere la riga di tabella
						sSqlQuery = m_oXMLSqlProperties.getProperty("insert_non_conformity_event");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery, Statement.RETURN_GENERATED_KEYS);
	
						oPreparedStatement.setLong(1, lTimestamp);
						oPreparedStatement.setDate(2, oEventDate);
						oPreparedStatement.setTime(3, oEventTime);
							
						oPreparedStatement.setString(4, sCeBoss);
						oPreparedStatement.setString(5, sPhaseId);
						oPreparedStatement.setString(6, sPhaseDescription);
						oPreparedStatement.setString(7, sNonConformityId);
						oPreparedStatement.setString(8, sNonConformityDesc);
						oPreparedStatement.setString(9, sSolutionId);
						oPreparedStatement.setString(10, sSolutionDesc);
						oPreparedStatement.setString(11, sUserId);
						oPreparedStatement.setString(12, sUserName);
						oPreparedStatement.setString(13, sSolutionNote);
	
						oPreparedStatement.execute();
	
						oResultSet = oPreparedStatement.getGeneratedKeys();
						if (oResultSet.next()) {
							lEventId = oResultSet.getLong(1);
						}
	
						if (sJobId != null && !sJobId.equals("")) {
							// aggiungi ordine cliente a nc_x_customer_orders
							sSqlQuery = m_oXMLSqlProperties.getProperty("insert_nc_x_customer_orders");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
	
							oPreparedStatement.setString(1, sJobId);
							oPreparedStatement.setLong(2, lEventId);
	
							oPreparedStatement.execute();
	
							oPreparedStatement.close();
							// aggiorna stato della commessa (5)
	
							updateJobStatus(sJobId, sSolutionId, sNonConformityId, 5, sLang, sUserName, sPhaseDescription,
									oEventDate, oEventTime, sNonConformityDesc, sSolutionNote, true);
	
						}
					}
					// end of getting activity data
					
					Element oActivityElement = new Element("OPEN_ACTIVITY");
					oActivityElement.setAttribute("phase_description"         ,sPhaseDescription );
					oActivityElement.setAttribute("phase_id"                  ,sPhaseId);
					oActivityElement.setAttribute("workstation_id"            ,(sWorkstationId               != null ? sWorkstationId               : ""));
					oActivityElement.setAttribute("workstation_description"   ,(sWorkstationDescription  != null ? sWorkstationDescription  : ""));
					oActivityElement.setAttribute("opening_timestamp"         ,String.valueOf(lTime));
					oActivityElement.setAttribute("operator_time"             ,String.valueOf(lOperatorTime));
					oActivityElement.setAttribute("job_id"                    ,(sJobId               != null ? sJobId               :""));
					oActivityElement.setAttribute("direct"                    ,(sJobId != null && !sJobId.equals("") ? "1" : "0"));
					oActivityElement.setAttribute("id"                        ,sActivityId);
					oActivityElement.setAttribute("expected_time"             ,String.valueOf(lExpectedTime));
					try {
						String sTemp = toTimeString(lExpectedTime);
						String[] sTokens = sTemp.split(":");
						oActivityElement.setAttribute("HH",sTokens[0]);
						oActivityElement.setAttribute("MM",sTokens[1]);
						oActivityElement.setAttribute("SS",sTokens[2]);
					}
					catch(Exception e) {
						oActivityElement.setAttribute("HH","00");
						oActivityElement.setAttribute("MM","00");
						oActivityElement.setAttribute("SS","00");
					}
				}
			}
			catch (Exception oException) {
				sException = oException.getMessage();
			}
			finally {
				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);

					sException = oException.getMessage();
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);

					sException = oException.getMessage();
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);

					sException = oException.getMessage();
				}
			}
		}
		return sException;
	}
		
	private boolean sendMail(String sRecipients, String sText, String sSubject) {
		boolean isDone = true;
		try {
			Properties oEmailProperties = new Properties();

			// MailConfiguration

			oEmailProperties.setProperty("from", m_oNOS2MailConfiguration.getMailFrom());
			oEmailProperties.setProperty("to", sRecipients);
			oEmailProperties.setProperty("bcc", m_oNOS2MailConfiguration.getBccErrorsRecipients());
			oEmailProperties.setProperty("subject", sSubject);
			oEmailProperties.setProperty("text", sText);

			oEmailProperties.setProperty("mail.smtp.auth", m_oNOS2MailConfiguration.getAuthentication());
			m_oMailManager.setSmtpUser(m_oNOS2MailConfiguration.getUser());
			m_oMailManager.setSmtpPassword(m_oNOS2MailConfiguration.getPassword());

			if (m_oLogger != null)
				m_oLogger.LogInfo("Sending Mail to " + sRecipients);

			m_oMailManager.send(oEmailProperties);
		}
		catch (Exception oException) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("ERROR in sending mail", oException);
			}
			else {
				oException.printStackTrace();
			}
			// Store The fail
			isDone = false;
		}
		return isDone;
	}

	
	private Element getActivityInfo(Element oRootElement) {
		String sSqlQuery = "";
		String sException = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Element oResponseElement = new Element("RESPONSE");
		Element oExceptionElement = new Element("EXCEPTION");
		Connection oConnection = m_oDatabaseManager.getConnection();
		if (oConnection != null) {
			try {
				// connessione al db ok
				String sUserId = oRootElement.getChild("QUERY").getAttributeValue("user_id");
				String sUserName = "";

				sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_name");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next()) {
					sUserName = oResultSet.getString("name");
				}
				oResultSet.close();
				oPreparedStatement.close();

				Element oUserElement = new Element("USER").setText(sUserName);
				oResponseElement.addContent(oUserElement);

				sSqlQuery = m_oXMLSqlProperties.getProperty("select_last_user_activity");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next()) {
					if( oResultSet.getLong("opening_timestamp") > 0 && oResultSet.getLong("closing_timestamp") <= 0 ) {
						int iActivityId = oResultSet.getInt("id");
						long lTimestamp = oResultSet.getLong("opening_timestamp");
						String sPrinterName = oResultSet.getString("printer_name");
						if( sPrinterName != null ) {
							sPrinterName = sPrinterName.replaceAll("\\\\", "\\|");
						}
						String sBarcode = oResultSet.getString("barcodes");
						
						// c'è un'attività aperta
						Element oActivityElement = new Element("OPEN_ACTIVITY");
						oActivityElement.setAttribute("id",String.valueOf(iActivityId));
						oActivityElement.setAttribute("opening_timestamp" ,String.valueOf(lTimestamp));
						if( sPrinterName != null ) {
							oActivityElement.setAttribute("printer_name" ,sPrinterName);
						}
						oActivityElement.setAttribute("barcode"        ,sBarcode);
						oActivityElement.setAttribute("job_type"        ,(sBarcode.startsWith("1") ? "lot" : "job"));
						
						oResponseElement.addContent(oActivityElement);
					}
				}
			}
			catch (Exception oException) {
				sException = oException.getMessage();
			}
			finally {
				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);

					sException = oException.getMessage();
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);

					sException = oException.getMessage();
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);

					sException = oException.getMessage();
				}
			}
		}
		if (!sException.equals("")) {
			oExceptionElement.setText(sException);
			oResponseElement.addContent(oExceptionElement);
		}
		return oResponseElement;
	}

	private Element getUserInfo(Element oRootElement) {
		String sSqlQuery = "";
		String sException = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Element oResponseElement = new Element("RESPONSE");
		Element oExceptionElement = new Element("EXCEPTION");
		Connection oConnection = m_oDatabaseManager.getConnection();
		if (oConnection != null) {
			try {
				// connessione al db ok
				String sUserId = oRootElement.getChild("QUERY").getAttributeValue("user_id");
				String sUserName = "";

				sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_name");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next()) {
					sUserName = oResultSet.getString("name");
				}
				oResultSet.close();
				oPreparedStatement.close();

				Element oUserElement = new Element("USER").setText(sUserName);
				oResponseElement.addContent(oUserElement);
			}
			catch (Exception oException) {
				sException = oException.getMessage();
			}
			finally {
				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);

					sException = oException.getMessage();
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oResultSet.close ", oException);

					sException = oException.getMessage();
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				}
				catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);

					sException = oException.getMessage();
				}
			}
		}
		if (!sException.equals("")) {
			oExceptionElement.setText(sException);
			oResponseElement.addContent(oExceptionElement);
		}
		return oResponseElement;
	}
}
