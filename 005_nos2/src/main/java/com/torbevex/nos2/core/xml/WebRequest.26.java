package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

public class WebRequest {

	private Logger m_oLogger = null;
	private DatabaseManager m_oDatabaseManager = null;
	private XMLQueryProperties m_oXMLSqlProperties = null;

	/**
	 * Builds, for the job whose id is the element's text, one row per time category
	 * with the operator, label and duration rows read from the DB.
	 */
	private List getJobItemsTimes(Element oRowElement) {
		String sSqlQuery = "";

		ArrayList oRowlist = new ArrayList();
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		ResultSet oResultSet1 = null;
		ResultSet oResultSet2 = null;
		ResultSet oResultSet3 = null;

		oConnection = m_oDatabaseManager.getConnection();
		if (oConnection == null) {
			return oRowlist;
		}

		try {
			String sJobId = oRowElement.getText();

			if (m_oLogger != null) {
				m_oLogger.LogDebug("COMMESSA " + sJobId +
						": tempi commessa per item...");
			}

			// flag per ordini cliente
			boolean bCustomerOrderCode = false;
			sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_2");
			oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
			oPreparedStatement.setString(1, sJobId);
			oResultSet = oPreparedStatement.executeQuery();
			if (!oResultSet.next()) {
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_by_code");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sJobId);
				oResultSet2 = oPreparedStatement.executeQuery();
				if (oResultSet2.next()) {
					bCustomerOrderCode = true;
				}
			}

			sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_categories");
			oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
			oResultSet = oPreparedStatement.executeQuery();

			while (oResultSet.next()) {
				String sTimeId = oResultSet.getString("id");
				Element oTimeCategoryElement = null;

				oTimeCategoryElement = new Element("row1");

				Element oJobName = new Element("commessa");
				oJobName.setText(sJobId);
				oTimeCategoryElement.addContent(oJobName);

				Element oPhase = new Element("fase");
				oPhase.setText(sTimeId);
				oTimeCategoryElement.addContent(oPhase);

				// an empty job id gets a single row with empty values
				if (sJobId.equals("")) {
					Element oRow2 = new Element("row2");

					Element oUser = new Element("operatore");
					oUser.setText("");
					oRow2.addContent(oUser);

					Element oLabel = new Element("label");
					oLabel.setText("");
					oRow2.addContent(oLabel);

					Element oTime = new Element("time");
					oTime.setText("");
					oRow2.addContent(oTime);

					oTimeCategoryElement.addContent(oRow2);
					oRowlist.add(oTimeCategoryElement);

				} else {
					try {

						sSqlQuery = m_oXMLSqlProperties.getProperty("select_co_events_time_per_item");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sTimeId);
						oPreparedStatement.setString(2, sJobId);
						oResultSet1 = oPreparedStatement.executeQuery();

						while (oResultSet1.next()) {
							String sRowOperator = oResultSet1.getString("operator");
							String sRowLabel = oResultSet1.getString("label");
							long lRowTime = oResultSet1.getLong("duration");

							Element oRow2 = new Element("row2");

							Element oUser = new Element("operatore");
							oUser.setText(sRowOperator);
							oRow2.addContent(oUser);

							Element oLabel = new Element("label");
							oLabel.setText(sRowLabel);
							oRow2.addContent(oLabel);

							Element oTime = new Element("time");
							oTime.setText(String.valueOf(lRowTime));
							oRow2.addContent(oTime);

							oTimeCategoryElement.addContent(oRow2);
						}// while

						if (!oTimeCategoryElement.getChildren("row2").isEmpty()) {
							oRowlist.add(oTimeCategoryElement);
						}

					} catch (Exception e) {
						if (m_oLogger != null)
							m_oLogger.LogThrown("Error: ", e);
						else
							e.printStackTrace();

					} finally {
						try {
							if (oResultSet1 != null) {
								oResultSet1.close();
							}
							oResultSet1 = null;
						} catch (Exception e) {
							if (m_oLogger != null)
								m_oLogger.LogThrown("Error during oResultSet1.close ", e);
							else
								e.printStackTrace();
						}
					}
				} // else

			}// while categorie di tempo

		} catch (Exception e) {
			if (m_oLogger != null)
				m_oLogger.LogThrown("ERROR in getJobItemTimes ", e);
			else
				e.printStackTrace();
			return null;

		} finally {

			try {
				if (oPreparedStatement != null) {
					oPreparedStatement.close();
				}
				oPreparedStatement = null;
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
				else
					e.printStackTrace();
			}

			try {
				if (oResultSet != null) {
					oResultSet.close();
				}
				oResultSet = null;
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error during oResultSet.close ", e);
				else
					e.printStackTrace();
			}

			try {
				if (oResultSet3 != null) {
					oResultSet3.close();
				}
				oResultSet3 = null;
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error during oResultSet2.close ", e);
				else
					e.printStackTrace();
			}

			try {
				m_oDatabaseManager.closeConnection(oConnection);
			} catch (Exception e) {
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
				else
					e.printStackTrace();
			}
		}

		return oRowlist;
	}

}
