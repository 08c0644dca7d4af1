package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.config.NOS2MailConfiguration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.scheduler.JobReports;
import com.torbevex.nos2.scheduler.MailManager;
import com.torbevex.nos2.util.Logger;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Classe di gestione delle richieste XML. La classe usa il gestore della
 * connessione al db per effettuare le query all'interno del database.
 */
public class WebRequest {

	/** Logger per il logging delle situazioni di errore */
	private Logger m_oLogger;

	/** il manager della connessione */
	private DatabaseManager m_oDatabaseManager;

	/** il mio gestore delle query memorizzate in XML */
	private XMLQueryProperties m_oXMLSqlProperties;

	/** manager dell'invio di mail di stato */
	private MailManager m_oMailManager;

	/** configurazione per l'invio mail di errori */
	private NOS2MailConfiguration m_oNOS2MailConfiguration;

	/** configurazione del servizio */
	private NOS2Configuration m_oNOS2Configuration;

	/**
	 * Questo metodo serve per controllare la password dell'utente
	 *
	 * @param oQueryElement
	 *            L'elemento che mi descrive la query e i parametri passati
	 *
	 */
	private List checkPassword(Element oQueryElement) {
		ArrayList oRowlist = new ArrayList();
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;

		/* check the connection */
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				/* mi prendo l'utente */
				String sUserId = oQueryElement.getAttributeValue("username");
				String sPassword = oQueryElement.getAttributeValue("password");

				/* Crea il primo ROW */
				Element oRowElement = new Element("ROW");

				String sDBPassword = "";
				boolean bUserFound = false;

				/* prendo l'sql */
				sSqlQuery = m_oXMLSqlProperties.getProperty("select_user_password");

				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sUserId);

				/* scateno la query */
				oResultSet = oPreparedStatement.executeQuery();

				while (oResultSet.next()) {
					sDBPassword = oResultSet.getString("password");
					bUserFound = true;
				}

				String sResult = "";
				if (bUserFound && sDBPassword.equals(sPassword)) {
					sResult = "OK";
				} else {
					sResult = "KO";
				}

				/* poi devo mettere il risultato del controllo */
				oRowElement.setAttribute("result", sResult);

				/* poi la aggiungo alla lista */
				oRowlist.add(oRowElement);

			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in checkPassword ", e);
				} else {
					e.printStackTrace();
				}
				return null;
			} finally {
				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}

		return oRowlist;
	}

	/**
	 * Questo metodo serve per ottenere la configurazione per l'invio mail
	 * 
	 * 
	 */
	private List getMailConfiguration() {
		ArrayList oRowlist = new ArrayList();

		try {

			String sServiceActive = "";
			String sRecipients = "";

			if (m_oNOS2MailConfiguration.isSendErrors()) {
				sServiceActive = "1";
			} else {
				sServiceActive = "0";
			}

			sRecipients = m_oNOS2MailConfiguration.getErrorsRecipients();

			// devo mettere un nodo per ogni token
			StringTokenizer oStringTokenizer = new StringTokenizer(sRecipients, ";");

			if (oStringTokenizer.countTokens() != 0) {
				while (oStringTokenizer.hasMoreTokens()) {
					String sToken = oStringTokenizer.nextToken();

					/* Crea il ROW del destinatario */
					Element oRowElement = new Element("ROW");

					oRowElement.setAttribute("enabled", sServiceActive);
					oRowElement.setAttribute("recipient", sToken);
					/* poi la aggiungo alla lista */
					oRowlist.add(oRowElement);
				}
			} else {
				/* Crea il primo ROW */
				Element oRowElement = new Element("ROW");

				oRowElement.setAttribute("enabled", sServiceActive);
				oRowElement.setAttribute("recipient", "");
				/* poi la aggiungo alla lista */
				oRowlist.add(oRowElement);
			}
		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in getMailConfiguration ", e);
			} else {
				e.printStackTrace();
			}
			return null;
		}
		return oRowlist;
	}

	/**
	 * Questo metodo serve per aggiornare la configurazione per l'invio mail
	 * 
	 * @param oRowElement
	 *            L'elemento che mi descrive i dati della mail da aggiornare
	 *
	 */
	private int updateMailConfiguration(Element oRowElement) {
		/* variabile per il result */
		int iResult = 0;

		try {
			String sEnabled = oRowElement.getAttributeValue("enabled");
			String sRecipients = oRowElement.getAttributeValue("recipients");

			m_oNOS2MailConfiguration.setIsSendErrors(sEnabled.equals("1"));
			m_oNOS2MailConfiguration.setErrorsRecipients(sRecipients);

			m_oNOS2MailConfiguration.updateConfiguration();

			/* memorizzo anche su file */
			String sFileName = m_oNOS2Configuration.getWorkingFolder() + File.separator + "config" + File.separator
					+ "mail_config.prop";

			m_oNOS2MailConfiguration.save(sFileName);

		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in updateMailConfiguration ", e);
			} else {
				e.printStackTrace();
			}
		}

		return iResult;
	}

	/**
	 * Questo metodo serve per inserire un nuovo job
	 * 
	 * @param oRowElement
	 *            L'elemento che mi descrive i dati del job
	 *
	 */
	private String insertJob(Element oRowElement) {
		String sException = "";
		String sSqlQuery = "";
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;

		/* check the connection */
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				/* mi prendo l'id */
				String sJobId = oRowElement.getAttributeValue("id");
				String sPrint = oRowElement.getAttributeValue("print");

				/*
				 * devo vedere se c'è già il job oppure il customer_order,
				 * altrimenti devo crearli
				 */

				sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_2");

				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sJobId);

				/* scateno la query */
				oResultSet = oPreparedStatement.executeQuery();

				if (oResultSet.next()) { /* il job è presente */

					/* creo il JOBS */
					Element oJobElement = new Element("JOBS");

					Element oJobElement1 = (Element) oRowElement.clone();

					/* elimino il campo name e gli altri non del job */
					oJobElement1.removeAttribute("name");
					oJobElement1.removeAttribute("id");
					oJobElement1.removeAttribute("customer_id");
					oJobElement1.removeAttribute("destination_id");
					oJobElement1.removeAttribute("insert_date");
					oJobElement1.removeAttribute("print");

					/* inserisco l'id */
					oJobElement.setAttribute("id", "id=" + sJobId);

					/* devo inserire tutti i attribute di oJobElement1 */
					List oAttributes = oJobElement1.getAttributes();

					if (oAttributes != null) {
						/* scorro le attribute */
						Iterator iter = oAttributes.iterator();

						while (iter.hasNext()) {
							/* recupero un elemento */
							Attribute oAttribute = (Attribute) iter.next();
							Attribute oAttribute1 = (Attribute) oAttribute.clone();
							oJobElement.setAttribute(oAttribute1);
						}
					}

					/* faccio l'update del job */
					executeUpdate(oJobElement);

					/* creo l'imput per il customer_order */
					Element oCustomerOrderElement = new Element("CUSTOMER_ORDERS");
					oCustomerOrderElement.setAttribute("id", "id=" + sJobId);
					oCustomerOrderElement.setAttribute("customer_id",
							(oRowElement.getAttributeValue("customer_id") != null)
									? oRowElement.getAttributeValue("customer_id") : "");
					oCustomerOrderElement.setAttribute("destination_id",
							(oRowElement.getAttributeValue("destination_id") != null)
									? oRowElement.getAttributeValue("destination_id") : "");
					oCustomerOrderElement.setAttribute("description",
							(oRowElement.getAttributeValue("description") != null)
									? oRowElement.getAttributeValue("description") : "");
					oCustomerOrderElement.setAttribute("end_date",
							(oRowElement.getAttributeValue("end_date") != null)
									? oRowElement.getAttributeValue("end_date") : "null");

					/* faccio l'update del customer_order */
					executeUpdate(oCustomerOrderElement);

				} else { /* verifico se ho un customer_order con questo id */

					sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_by_code");

					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sJobId);

					/* scateno la query */
					oResultSet = oPreparedStatement.executeQuery();

					if (oResultSet.next()) {

						/* creo l'imput per il customer_order */
						Element oCustomerOrderElement = new Element("CUSTOMER_ORDERS");
						oCustomerOrderElement.setAttribute("id", "id=" + sJobId);
						oCustomerOrderElement.setAttribute("customer_id",
								(oRowElement.getAttributeValue("customer_id") != null)
										? oRowElement.getAttributeValue("customer_id") : "");
						oCustomerOrderElement.setAttribute("destination_id",
								(oRowElement.getAttributeValue("destination_id") != null)
										? oRowElement.getAttributeValue("destination_id") : "");
						oCustomerOrderElement.setAttribute("description",
								(oRowElement.getAttributeValue("description") != null)
										? oRowElement.getAttributeValue("description") : "");
						oCustomerOrderElement.setAttribute("end_date",
								(oRowElement.getAttributeValue("end_date") != null)
										? oRowElement.getAttributeValue("end_date") : "null");

						/* faccio l'update del customer_order */
						executeUpdate(oCustomerOrderElement);

					} else { /* vuol dire che devo creare un nuovo job */

						String sJobBarcode = getBarcode();

						/* prima devo creare l'elemento customer_orders */
						/* clono l'elemento per averlo uguale */
						Element oCustomerOrderElement = (Element) oRowElement.clone();

						/* elimino i campi name, barcode, time e print */
						oCustomerOrderElement.removeAttribute("name");
						oCustomerOrderElement.removeAttribute("barcode");
						oCustomerOrderElement.removeAttribute("time");
						oCustomerOrderElement.removeAttribute("print");

						/* per i nuovi job */
						oCustomerOrderElement.setAttribute("web_created", "1");

						/* imposto il sJobBarcode */
						oCustomerOrderElement.setAttribute("barcode", sJobBarcode);

						/* inserisco il customer order dentro il database */
						XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
						String sInsertResult = oUtil.insertRow(oCustomerOrderElement, "customer_orders");

						if (sInsertResult.equalsIgnoreCase("OK")) {
							if (m_oLogger != null) {
								m_oLogger.LogDebug("inserito customer_order " + sJobId);
							}

							/*
							 * adesso devo creare il nuovo barcode per la
							 * commessa
							 */
							Element oBarcodeElement = new Element("barcodes");
							oBarcodeElement.setAttribute("id", sJobBarcode);
							oBarcodeElement.setAttribute("description", "job");

							/* inserisco il barcode */
							sInsertResult = oUtil.insertRow(oBarcodeElement, "barcodes");

							if (sInsertResult.equalsIgnoreCase("OK")) {
								if (m_oLogger != null) {
									m_oLogger.LogDebug("inserito nuovo barcode di commessa " + sJobBarcode);
								}
							}

							/* adesso creo il job */
							/* prima devo creare l'elemento jobs */
							Element oJobElement = (Element) oRowElement.clone();

							/* elimino il campo name e gli altri non del job */
							oJobElement.removeAttribute("name");
							oJobElement.removeAttribute("customer_id");
							oJobElement.removeAttribute("destination_id");
							oJobElement.removeAttribute("print");

							oJobElement.setAttribute("customer_order_id", sJobId);

							oJobElement.setAttribute("barcode", sJobBarcode);
							oJobElement.setAttribute("web_created", "1");

							/*
							 * inserisco il jobs web_created=1 dentro il
							 * database
							 */
							sInsertResult = oUtil.insertRow(oJobElement, "jobs");

							if (sInsertResult.equalsIgnoreCase("OK")) {
								if (m_oLogger != null) {
									m_oLogger.LogDebug("inserito job " + sJobId);
								}
							}

							/* creo la relazione customer_orders_x_barcodes */
							sSqlQuery = m_oXMLSqlProperties.getProperty("insert_customer_order_x_barcode");

							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sJobId);
							oPreparedStatement.setString(2, sJobBarcode);
							oPreparedStatement.execute();

							/* creo la relazione job_x_barcodes */
							sSqlQuery = m_oXMLSqlProperties.getProperty("insert_jobs_x_barcodes");

							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sJobId);
							oPreparedStatement.setString(2, sJobBarcode);
							oPreparedStatement.execute();
						}
					}
				}
				if (sPrint != null && !sPrint.equals("")) {
					/* faccio partire l'invio mail job_open */
					JobReports oJobReports = new JobReports(m_oDatabaseManager, m_oMailManager, m_oLogger, "job_open");
					oJobReports.setJobId(sJobId);

					oJobReports.start();
				}
			} catch (Exception e) {
				sException = e.getMessage();
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in insertJob ", e);
				} else {
					e.printStackTrace();
				}

			} finally {
				try {
					if (oPreparedStatement != null) {
						oPreparedStatement.close();
					}
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null) {
						oResultSet.close();
					}
					oResultSet = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					m_oDatabaseManager.closeConnection(oConnection);
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		return sException;
	}

}
