/*
 * Serves one request message from a production terminal. handleRequest reads the tokens in the
 * inherited m_oMsgTokensProperties, resolves the user, and dispatches on TYPE to one reply_
 * method; that method queries the database with SQL looked up by name in m_oSqlProperties. Each
 * reply method builds a Properties object holding STATUS, COMMAND=REPLY and the echoed MESSAGEID,
 * and on success stores its text form in m_sReply, which handleRequest then sends over the JMS
 * datagram. The user fields and m_sMessageId must be set by handleRequest before dispatch, because
 * every reply method reads them. getPhases and getMachinePhases collect phase lists through
 * PhaseMap, and PRINT_EVENT writes XML report requests into a folder through
 * createItemPrintRequest and makeResponse.
 */
package com.torbevex.nos2.core.event;

import Key.Ki;

import com.torbevex.neural.mobile.obfuscator.Obfuscator;
import com.torbevex.nos2.bundle.Nos2Bundle;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.core.data.PhaseMap;
import com.torbevex.nos2.jms.JMSDatagram;
import com.torbevex.nos2.util.Logger;
import com.torbevex.nos2.util.TimeConverter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class TPMRequestHandler extends RequestHandlerBase {
	
	/**
	 * Status codes carried back in the STATUS property of each reply. handleRequest dispatches
	 * only while the status is still m_iOK, so a user that cannot be resolved gets a reply holding
	 * just the code 1.
	 */
	private final int					m_iOK							= 0;
	private final int					m_iUSER_UNKNOWN					= 1;
	private final int					m_iJOB_NOT_PRESENT				= 2;
	private final int					m_iGROUP_NOT_VALID				= 3;
	private final int					m_iNO_PHASE_AVAILABLE			= 4;
	private final int					m_iBARCODE_UNKNOWN				= 5;
	private final int					m_iNO_MACHINE_AVAILABLE			= 6;
	private final int					m_iMAT_ALREADY_ASSIGNED			= 7;
	private final int					m_iITEM_ALREADY_MATRICULATED	= 8;
	private final int					m_iTPM_ERROR_INVALID_BARCODE_LEVEL	= 9;
	private final int					m_iPRINT_REQUEST_ERROR			= 10;
	private final int					m_iNO_INFO						= 11;
	private final int					m_iNO_ACTIVITY					= 12;
	
	/**
	 * Bit flags OR-ed into the fourth field of each W entry of the GET_MACHINE reply, which is
	 * sent as hex. For example, production, machine and user events together give 0x4|0x2|0x1 = 7,
	 * and adding printing gives 0xf.
	 */
	private final int					m_iSEND_USER_EVENT				= 0x0001;
	private final int					m_iSEND_MACHINE_EVENT			= 0x0002;
	private final int					m_iSEND_PRODUCTION_EVENT		= 0x0004;
	private final int					m_iSEND_TO_PRINT				= 0x0008;
	
	/**
	 * Field kinds written as the last part of the REQ property by getNextInfo. Unlike the bit
	 * flags above, only one of them is sent, because each matching test there overwrites the value
	 * set by the previous one.
	 */
	private final int					m_iMULTISELECT					= 0x1;
	private final int					m_iINSERTFIELD					= 0x2;
	private final int					m_iBARCODEFIELD					= 0x3;
	
	// @Attributes----------------------------------------------------
	
	// String Attributes--------------------------------------------
	// no initialisers: they would run after the base constructor has started the request's thread, over what it set
	private String						m_sUserName;
	/**
	 * Language of the resolved user, taken from the third element returned by getUser and
	 * defaulting to "it". It becomes the lang attribute of every print request that
	 * createItemPrintRequest writes.
	 */
	private String						m_sUserLang;
	/**
	 * Id of the incoming message, echoed as MESSAGEID in each reply so the answer can be paired
	 * with its request.
	 */
	private String						m_sMessageId;
	/**
	 * Serialized reply of the current request. handleRequest sends it only when it is non-null, so
	 * a reply method that fails before assigning it leaves the request without an answer.
	 */
	private String						m_sReply;
	
	// Object Attributes--------------------------------------------
	private NOS2Configuration			m_oNOS2Configuration;
	
	/**
	 * Localized texts from the "neuralRB" bundle; the field stays null if the constructor could
	 * not load them. reply_SET_INFO reads the "no_response" text from it, and getNextInfo reads
	 * the yes and no labels for boolean fields.
	 */
	private Nos2Bundle					m_oResourceBundle				= null;
	
	/**
	 * Language used to load the bundle: the configured one, or "it" when the configuration returns
	 * null.
	 */
	private String						m_sLang;
	
	// @Methods--------------------------------------------------------------
	
	public TPMRequestHandler(DatabaseManager oDatabaseManager, JMSDatagram oJMSDatagram,
			String sRequest, Ki oKeyManager, Logger oLogger) {
		// Everything except the configuration and the bundle is handed to the inherited
		// constructor, under the handler name "TPMHandler".
		super("TPMHandler", oDatabaseManager, oJMSDatagram, sRequest, oKeyManager, oLogger);
		// The shared configuration instance is kept because createItemPrintRequest later asks it
		// for the folder where print requests are written.
		m_oNOS2Configuration = NOS2Configuration.getInstance();
		m_sLang = m_oNOS2Configuration.getLang();
		try {
			// Both branches load the same bundle name. The only difference is that a null
			// configured language falls back to "it" first, so m_sLang is never null afterwards.
			if (m_sLang != null) {
				m_oResourceBundle = new Nos2Bundle(m_sLang, "neuralRB");
			} else {
				m_sLang = "it";
				m_oResourceBundle = new Nos2Bundle(m_sLang, "neuralRB");
			}
		} catch (Exception e) {
			// A failed bundle load is only logged. Construction completes with m_oResourceBundle
			// still null, and the request is handled anyway.
			if (m_oLogger != null) {
				m_oLogger.LogThrown("ERROR in get resourceBoundle ", e);
			} else {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the identity and type tokens, resolves the user, then dispatches to one reply_ method.
	 * The connection taken here is only a gate, since each reply method opens its own. When the
	 * manager returns null, nothing is dispatched and m_sReply stays null, so no reply is sent.
	 * The connection is released before the reply goes out.
	 */
	@Override
	public void handleRequest() {
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				// MESSAGEID is read without a default and kept for every reply method. The other
				// tokens default to an empty string when absent, so the string comparisons below
				// never see null for them.
				m_sMessageId = (String) m_oMsgTokensProperties.getProperty("MESSAGEID");
				String sUser = (String) m_oMsgTokensProperties.getProperty("USER", "");
				String sUserType = (String) m_oMsgTokensProperties.getProperty("USER_TYPE", "");
				String sType = (String) m_oMsgTokensProperties.getProperty("TYPE", "");
				// m_sTPMId is inherited state. getPhases and reply_GET_MACHINE use it to decide
				// which group-filtered query applies to this terminal.
				m_sTPMId = (String) m_oMsgTokensProperties.getProperty("TPM_ID", "");
				String sIbutton = (String) m_oMsgTokensProperties.getProperty("IBUTTON", "");
				
				int iStatus = m_iOK;
				
				String sUserArray[] = null;
				// An IBUTTON token takes precedence. When it is present and non-empty, the user is
				// looked up by it with the id type "IBUTTON", and USER and USER_TYPE are ignored.
				if (sIbutton != null && !sIbutton.equalsIgnoreCase("")) {
					sUserArray = getUser(sIbutton, "IBUTTON");
				} else {
					sUserArray = getUser(sUser, sUserType);
				}
				// The array returned by getUser is read as id, name and language. The three user
				// fields are set only when the array has more than one element.
				if (sUserArray != null && sUserArray.length > 1) {
					m_sUserId = sUserArray[0];
					m_sUserName = sUserArray[1];
					m_sUserLang = sUserArray[2];
					// A user without a stored language gets "it", matching the bundle fallback in
					// the constructor.
					if (m_sUserLang == null)
						m_sUserLang = "it";
				}
				
				// The id "unknown" is the value this code treats as a failed lookup. It turns the
				// request into a bare status reply with code 1 instead of a dispatch.
				if (m_sUserId.equalsIgnoreCase("unknown")) {
					iStatus = m_iUSER_UNKNOWN;
				}
				// TYPE is matched without regard to case. A TYPE that matches none of these leaves
				// m_sReply null, so no reply is sent. The USER_INFO variants work on the users
				// table, the ACTIVITY_INFO variants on user_activity_events.
				if (iStatus == m_iOK) {
					if (sType.equalsIgnoreCase("GET_JOB_PHASE")) {
						iStatus = reply_GET_JOB_PHASE();
					} else if (sType.equalsIgnoreCase("GET_PHASE")) {
						iStatus = reply_GET_PHASE();
					} else if (sType.equalsIgnoreCase("GET_MACHINE")) {
						iStatus = reply_GET_MACHINE();
					} else if (sType.equalsIgnoreCase("GET_CONTROL")) {
						iStatus = reply_GET_CONTROL();
					} else if (sType.equalsIgnoreCase("GET_NOT_CONFORMITY")) {
						iStatus = reply_GET_NOT_CONFORMITY();
					} else if (sType.equalsIgnoreCase("GET_TREATMENT")) {
						iStatus = reply_GET_TREATMENT();
					} else if (sType.equalsIgnoreCase("GET_PROFILE")) {
						iStatus = reply_GET_PROFILE();
					} else if (sType.equalsIgnoreCase("END_JOB")) {
						iStatus = reply_END_JOB();
					} else if (sType.equalsIgnoreCase("START_JOB")) {
						iStatus = reply_START_JOB();
					} else if (sType.equalsIgnoreCase("CONV_BARCODE")) {
						iStatus = reply_CONV_BARCODE();
					} else if (sType.equalsIgnoreCase("MATRICULATION_EVENT")) {
						iStatus = reply_MATRICULATION();
					} else if (sType.equalsIgnoreCase("PRINT_EVENT")) {
						iStatus = reply_PRINT();
					} else if (sType.equalsIgnoreCase("GET_USER_INFO")) {
						iStatus = reply_GET_INFO("users");
					} else if (sType.equalsIgnoreCase("GET_ACTIVITY_INFO")) {
						iStatus = reply_GET_INFO("user_activity_events");
					} else if (sType.equalsIgnoreCase("SET_USER_INFO")) {
						iStatus = reply_SET_INFO("users");
					} else if (sType.equalsIgnoreCase("SET_ACTIVITY_INFO")) {
						iStatus = reply_SET_INFO("user_activity_events");
					}
				} else {
					// Reply for a rejected user: only STATUS, COMMAND and MESSAGEID, with no
					// payload.
					Properties oReplyProperties = new Properties();
					oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
					oReplyProperties.setProperty("COMMAND", "REPLY");
					oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
					// Properties.toString renders the Hashtable form "{KEY=value, ...}", and that
					// text is what the terminal receives. Key order follows the hash table, not
					// the order of the setProperty calls, so a reader must look keys up by name.
					m_sReply = oReplyProperties.toString();
					if (m_oLogger != null) {
						m_oLogger.LogInfo("REPLY MESSAGE : " + m_sReply);
					}
				}
			} catch (Exception e) {
				// Any failure during dispatch is only logged; the finally block below still
				// releases the connection.
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in saving message ", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
					oResultSet = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oResultSet.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				
				try {
					// Runs even when the dispatch threw, so the gate connection is always handed
					// back to the manager.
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
		
		// Sent only after the connection has been released, and only if some branch stored a
		// reply; the numeric argument is passed to the datagram unchanged.
		if (m_sReply != null && m_oJMSDatagram != null) {
			m_oJMSDatagram.send(m_sReply, 1000);
		}
	}
	
	/**
	 * Reports whether the user has an open activity. When there is none, it also lists the phases
	 * the user may start. In both cases it adds END, the closing timestamp taken from the first
	 * row of the "select_user_activity_orderby_end" query.
	 */
	private int reply_GET_JOB_PHASE() {
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY GET JOB PHASE...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		try {
			// The inherited getOpenActivity receives the reply so it can add its own entries. This
			// method treats a returned 0 as "no open activity".
			int iActivityId = getOpenActivity(oReplyProperties);
			// Without an open activity the status becomes JOB_NOT_PRESENT, but the reply still
			// carries the phase list, so a phase can be offered to start.
			if (iActivityId == 0) {
				iStatus = m_iJOB_NOT_PRESENT;
				
				Vector oPhasesVector = getPhases();
				String sPhaseNum;
				for (int i = 0; i < oPhasesVector.size(); i++) {
					// Keys are "P" plus the index, zero-padded to two digits. Index 3 gives "P03"
					// and 12 gives "P12"; 100 gives "P100", because padding is applied only to
					// single digits.
					sPhaseNum = "P" + (((String.valueOf(i)).length() == 1) ? "0" : "") + String.valueOf(i);
					oReplyProperties.setProperty(sPhaseNum, (String) oPhasesVector.get(i));
				}
			}
			
			oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
			// aggiungo l'ultimo timestamp relativo a fine attività
			long lEndTimestamp = -1;
			// A separate connection is opened for the timestamp. END stays -1 when no connection
			// is obtained, when the query returns no row, or when it fails; the failure is logged
			// and STATUS is not changed.
			if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
				try {
					String sSqlQuery = m_oSqlProperties
							.getProperty("select_user_activity_orderby_end");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, m_sUserId);
					oResultSet = oPreparedStatement.executeQuery();
					// Only the first row is read, so which activity supplies END depends entirely
					// on the ordering written in the named query.
					if (oResultSet.next()) {
						lEndTimestamp = oResultSet.getLong("closing_timestamp");
					}
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during getUserActivity ", e);
					} else {
						e.printStackTrace();
					}
				} finally {
					/* rilascio risorse di BD */
					try {
						if (oPreparedStatement != null)
							oPreparedStatement.close();
						oPreparedStatement = null;
					} catch (Exception e) {
						if (m_oLogger != null) {
							m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
						} else {
							e.printStackTrace();
						}
					}
					try {
						if (oResultSet != null)
							oResultSet.close();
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
							m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
									e);
						} else {
							e.printStackTrace();
						}
					}
				}
			}
			// END is always present in this reply, either a timestamp read from the database or
			// -1.
			oReplyProperties.setProperty("END", String.valueOf(lEndTimestamp));
			
			oReplyProperties.setProperty("COMMAND", "REPLY");
			oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
			m_sReply = oReplyProperties.toString();
			if (m_oLogger != null) {
				m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
			}
		} catch (Exception e) {
			// A failure outside the timestamp lookup leaves m_sReply unset for this request, so
			// nothing is sent back.
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in GET_JOB_PHASE ", e);
			} else {
				e.printStackTrace();
			}
		}
		
		return iStatus;
	}
	
	/* Salva la risposta inviata dall'utente nella riga dell'utente o dell'ultima attivita' */
	private int reply_SET_INFO(String sTableName) {
		// Stores one answer: REQ names the field, REP carries the selected values, and the target
		// is either the user's row or the user's last activity event on MACHINE_ID. After the
		// update it replies with the next field still empty, as chosen by getNextInfo in "set"
		// mode, and echoes TYPE.
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY SET " + sTableName.toUpperCase() + " INFO...");
		}
		
		int iStatus = m_iOK;
		
		String sSqlQuery = "";
		
		Properties oReplyProperties = new Properties();
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		try {
			// REP holds "|"-separated tokens in the form produced by the REP entries of
			// getNextInfo, "<fieldId>_<valueNumber>". This lets the value number be cut from each
			// token.
			String sFieldId = (String) m_oMsgTokensProperties.getProperty("REQ", "");
			String sFieldValuesId = (String) m_oMsgTokensProperties.getProperty("REP", "");
			String sType = (String) m_oMsgTokensProperties.getProperty("TYPE", "");
			String sFieldValues = "";
			int iLastActivityId = 0;
			if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
				try {
					// For activity fields, the row to update is the latest event of this user on
					// the given machine. iLastActivityId stays 0 when there is none.
					if (sTableName.equalsIgnoreCase("user_activity_events")) {
						String sMachineId = m_oMsgTokensProperties.getProperty("MACHINE_ID");
						sSqlQuery = m_oSqlProperties.getProperty("get_last_user_activity_event_2");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, m_sUserId);
						oPreparedStatement.setString(2, sMachineId);
						oResultSet = oPreparedStatement.executeQuery();
						if (oResultSet.next()) {
							iLastActivityId = oResultSet.getInt("id");
						}
					}
					
					String sDataType = "";
					boolean isFieldKnown = false;
					// prendo il tipo di campo da aggiornare
					sSqlQuery = m_oSqlProperties.getProperty("select_field_data_type");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sFieldId);
					oPreparedStatement.setString(2, sTableName);
					oResultSet = oPreparedStatement.executeQuery();
					// isFieldKnown is true only when the field is registered for this table. An
					// unregistered field is never updated, but a reply carrying the next field is
					// still sent.
					if (oResultSet.next()) {
						sDataType = oResultSet.getString("data_type");
						isFieldKnown = true;
					}
					
					// An empty answer is stored as the localized "no_response" text, or as an
					// empty string when the bundle failed to load.
					if (sFieldValuesId.equals("")) {
						if (m_oResourceBundle != null) {
							sFieldValuesId = m_oResourceBundle.get("no_response");
						}
						sFieldValues = sFieldValuesId;
					} else {
						// Barcode and text answers are stored exactly as typed. For any other
						// type, each token is mapped back to its stored value.
						if (sDataType.equalsIgnoreCase("barcode") || sDataType.equalsIgnoreCase("text")) {
							sFieldValues = sFieldValuesId;
						} else {
							// prendo il campo corretto in base alla risposta
							StringTokenizer oStringTokenizer = new StringTokenizer(sFieldValuesId,
									"|");
							String sToken;
							String sValueNumber;
							String sFieldValue;
							
							// StringTokenizer skips empty tokens, so "a_1||a_2" yields two tokens
							// rather than three.
							while (oStringTokenizer.hasMoreTokens()) {
								sToken = oStringTokenizer.nextToken();
								// The number is taken after the last underscore, so field ids may
								// contain underscores: "max_speed_2" gives "2". For example, REP
								// "speed_2|speed_5" looks up the values numbered "2" and "5" for
								// this field and table.
								sValueNumber = sToken.substring(sToken.lastIndexOf("_") + 1);
								
								// prendo il valore inserito dall'utente
								sSqlQuery = m_oSqlProperties.getProperty("select_field_value_by_number");
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1, sFieldId);
								oPreparedStatement.setString(2, sValueNumber);
								oPreparedStatement.setString(3, sTableName);
								oResultSet = oPreparedStatement.executeQuery();
								// Found values are joined with "|" only between items, e.g.
								// "low|high", and a single value is stored without a separator. A
								// value number with no matching row is dropped without notice.
								if (oResultSet.next()) {
									sFieldValue = oResultSet.getString("field_value");
									sFieldValues = sFieldValues
											+ (sFieldValues.equals("") ? "" : "|") + sFieldValue;
								}
							}
						}
					}
					
					// The users row is matched by id regardless of case. Boolean answers are
					// written unquoted, so the stored value is the literal answer; other types are
					// quoted, with embedded single quotes doubled.
					if (sTableName.equalsIgnoreCase("users")) {
						// aggiorno il campo dell'utente loggato
						if (sDataType.equalsIgnoreCase("boolean")) {
							sSqlQuery = "update users set " + sFieldId + " = " + sFieldValues
									+ " where lower(id) = lower('" + m_sUserId.replace("'", "''") + "')";
						} else {
							sSqlQuery = "update users set " + sFieldId + " = '" + sFieldValues.replace("'", "''")
									+ "' where lower(id) = lower('" + m_sUserId.replace("'", "''") + "')";
						}
					} else {
						
						// caso in cui l'utente ha usato il login badge
						if (sDataType.equalsIgnoreCase("barcode")
								&& sFieldValues.toLowerCase().startsWith("user=")) {
							// Badge login case: for a barcode answer that starts with "user=" in
							// any case, the text after the first "user=" is the badge, so
							// "USER=AB12" gives "AB12". When a user holds that badge with id type
							// "BADGE", that user's name is stored instead of the raw text;
							// otherwise the raw answer is kept.
							String sBadge = sFieldValues.substring(sFieldValues.toLowerCase()
									.indexOf("user=") + 5);
							sSqlQuery = m_oSqlProperties.getProperty("select_user");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sBadge);
							oPreparedStatement.setString(2, "BADGE");
							// per lo user non viene salvato l'id ma la stringa "name" (Nome Cognome)
							oResultSet = oPreparedStatement.executeQuery();
							if (oResultSet.next()) {
								sFieldValues = oResultSet.getString("name");
							}
						}
						
						// aggiorno l'ultimo evento ricevuto
						if (sDataType.equalsIgnoreCase("boolean")) {
							// Activity rows are matched by the numeric id found above, with the
							// same quoting rule as for the users table.
							sSqlQuery = "update " + sTableName + " set " + sFieldId + " = "
									+ sFieldValues + " where id = " + iLastActivityId;
						} else {
							sSqlQuery = "update " + sTableName + " set " + sFieldId + " = '"
									+ sFieldValues.replace("'", "''") + "' where id = " + iLastActivityId;
						}
					}
					
					// The statement built above runs only for a registered field; for an unknown
					// field the whole update is skipped.
					if (isFieldKnown) {
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.executeUpdate();
					}
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during setInfo ", e);
					} else {
						e.printStackTrace();
					}
				} finally {
					/* rilascio risorse di BD */
					try {
						if (oPreparedStatement != null)
							oPreparedStatement.close();
						oPreparedStatement = null;
					} catch (Exception e) {
						if (m_oLogger != null) {
							m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
						} else {
							e.printStackTrace();
						}
					}
					try {
						if (oResultSet != null)
							oResultSet.close();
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
							m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
									e);
						} else {
							e.printStackTrace();
						}
					}
				}
			}
			
			// pesco un nuovo campo da inviare
			
			if (sTableName.equalsIgnoreCase("users")) {
				// The users table is keyed by the user id, so 0 is passed as the activity id. For
				// activities, the same row just updated is checked for remaining empty fields.
				oReplyProperties = getNextInfo(sTableName, 0, "set");
			} else {
				oReplyProperties = getNextInfo(sTableName, iLastActivityId, "set");
			}
			// TYPE is echoed, so SET and GET replies that carry the same REQ and REP keys can be
			// told apart.
			oReplyProperties.setProperty("TYPE", sType);
			
			m_sReply = oReplyProperties.toString();
			if (m_oLogger != null) {
				m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
			}
			
		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in SET_INFO ", e);
			} else {
				e.printStackTrace();
			}
		}
		
		return iStatus;
	}
	
	/* Restituisce le ulteriori informazioni utente od attivita corrente */
	private int reply_GET_INFO(String sTableName) {
		// Returns the next field of additional information for the user, or for the user's last
		// activity on MACHINE_ID. The returned status is parsed from the STATUS that getNextInfo
		// put in its reply.
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY GET INFO...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		int iLastActivityId = 0;
		String sSqlQuery = "";
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		try {
			String sType = (String) m_oMsgTokensProperties.getProperty("TYPE", "");
			String sMachineId = m_oMsgTokensProperties.getProperty("MACHINE_ID");
			boolean isDirectPhase = false;
			
			// The last activity id is looked up only for activity fields with a non-empty machine
			// id; in every other case it stays 0.
			if (sTableName.equalsIgnoreCase("user_activity_events") && sMachineId != null
					&& !sMachineId.equals("")) {
				// recupero l'id dell'ultimo evento utente
				if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
					try {
						sSqlQuery = m_oSqlProperties.getProperty("get_last_user_activity_event_2");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, m_sUserId);
						oPreparedStatement.setString(2, sMachineId);
						oResultSet = oPreparedStatement.executeQuery();
						if (oResultSet.next()) {
							iLastActivityId = oResultSet.getInt("id");
						}
					} catch (Exception e) {
						if (m_oLogger != null) {
							m_oLogger.LogThrown("Error during getInfo ", e);
						} else {
							e.printStackTrace();
						}
					} finally {
						/* rilascio risorse di BD */
						try {
							if (oPreparedStatement != null)
								oPreparedStatement.close();
							oPreparedStatement = null;
						} catch (Exception e) {
							if (m_oLogger != null) {
								m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
							} else {
								e.printStackTrace();
							}
						}
						try {
							if (oResultSet != null)
								oResultSet.close();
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
								m_oLogger.LogThrown(
										"Error during m_oDatabaseManager.closeConnection( oConnection ) ",
										e);
							} else {
								e.printStackTrace();
							}
						}
					}
				}
			}
			
			// For the users table the machine id plays no part: getNextInfo in "get" mode returns
			// the first empty field, or NO_INFO.
			if (sTableName.equalsIgnoreCase("users")) {
				oReplyProperties = getNextInfo(sTableName, 0, "get");
				
				iStatus = Integer.parseInt(oReplyProperties.getProperty("STATUS"));
			} else {
				// An activity request without a machine id gets a plain OK reply with no field.
				if (sMachineId != null && !sMachineId.equals("")) {
					if (!isDirectPhase) {
						oReplyProperties = getNextInfo(sTableName, iLastActivityId, "get");
						
						iStatus = Integer.parseInt(oReplyProperties.getProperty("STATUS"));
					} else {
						iStatus = m_iOK;
						oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
						oReplyProperties.setProperty("COMMAND", "REPLY");
						oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
					}
				} else {
					iStatus = m_iOK;
					oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
					oReplyProperties.setProperty("COMMAND", "REPLY");
					oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
				}
			}
			
			// As in reply_SET_INFO, TYPE is added last, after STATUS, COMMAND and MESSAGEID have
			// been filled.
			oReplyProperties.setProperty("TYPE", sType);
			
			m_sReply = oReplyProperties.toString();
			if (m_oLogger != null) {
				m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
			}
		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in GET_INFO ", e);
			} else {
				e.printStackTrace();
			}
		}
		
		return iStatus;
	}
	
	/*
	 * Restituisce le informazioni per visualizzare un campo di ulteriori informazioni: il primo campo
	 * non ancora compilato oppure, per il comando get sulle attivita', il primo campo disponibile.
	 */
	private Properties getNextInfo(String sTableName, int iLastActivityId, String sType) {
		
		// Picks the field to show and lists its choices. In "get" mode on activities, the first
		// registered field is taken whatever its content; otherwise it takes the first field whose
		// current value is null or empty. The reply holds REQ "<id>|0|<name>|<kind>" and one REPnn
		// per stored value. When no field is picked there is no REQ, and the status is NO_INFO in
		// "get" mode and OK in "set" mode.
		int iStatus = m_iOK;
		String sFieldId;
		String sFieldName = "";
		String sFieldValue;
		boolean isMultipleValue = false;
		String sDataType = "";
		String sSqlQuery = "";
		
		Properties oReplyProperties = new Properties();
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		int iFlagsValue = 0;
		try {
			sFieldId = null;
			if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
				try {
					// An activity request with no last activity ends here with NO_ACTIVITY.
					// Returning inside the try still runs the finally block, so the connection is
					// released.
					if (sTableName.equalsIgnoreCase("user_activity_events") && iLastActivityId == 0) {
						iStatus = m_iNO_ACTIVITY;
						oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
						oReplyProperties.setProperty("COMMAND", "REPLY");
						oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
						return oReplyProperties;
					} else {
						// prendo gli additional field della tabella
						sSqlQuery = m_oSqlProperties.getProperty("select_additional_fields");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sTableName);
						oResultSet = oPreparedStatement.executeQuery();
						
						// Name, multiple-value flag and data type are overwritten on every row, so
						// after the break they describe the chosen field rather than the last row
						// read.
						while (oResultSet.next()) {
							String sAdditionalFieldId = oResultSet.getString("id");
							sFieldName = oResultSet.getString("name");
							isMultipleValue = oResultSet.getBoolean("multiple_value");
							sDataType = oResultSet.getString("data_type");
							
							// controllo se il campo e' gia stato compilato
							if (sTableName.equalsIgnoreCase("users")) {
								// Reads the field's current value, either from the user's row
								// matched by id regardless of case, or from the activity row with
								// the given id.
								sSqlQuery = "select " + sAdditionalFieldId
										+ " from users where lower(id) = lower('" + m_sUserId.replace("'", "''") + "')";
							} else {
								sSqlQuery = "select " + sAdditionalFieldId + " from " + sTableName
										+ " where id = " + iLastActivityId;
							}
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							ResultSet oResultSet1 = oPreparedStatement.executeQuery();
							
							// This test comes before any value is read, so in "get" mode on
							// activities the first field is chosen even when it is already filled.
							if (sType.equals("get")
									&& sTableName.equalsIgnoreCase("user_activity_events")) {
								sFieldId = sAdditionalFieldId;
								break;
							} else if (oResultSet1.next()) {
								sFieldValue = oResultSet1.getString(1);
								if (sFieldValue == null || sFieldValue.equalsIgnoreCase("")) {
									sFieldId = sAdditionalFieldId;
									break;
								} else {
									oResultSet1.close();
									oResultSet1 = null;
								}
							} else {
								// A missing row counts as filled: the loop moves on to the next
								// field, just as it does for a non-empty value.
								oResultSet1.close();
								oResultSet1 = null;
							}
						}
						
						if (sFieldId != null) {
							int iValueNumber = 0;
							String sValueNumber = "";
							// prendo i valori del campo da visualizzare
							sSqlQuery = m_oSqlProperties.getProperty("select_field_values");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sFieldId);
							oPreparedStatement.setString(2, sTableName);
							oResultSet = oPreparedStatement.executeQuery();
							
							while (oResultSet.next()) {
								int iDefaultFlag = 0;
								sFieldValue = oResultSet.getString("field_value");
								sValueNumber = oResultSet.getString("value_number");
								// The index is zero-padded to two digits: 0 gives "00", 9 gives
								// "09", 10 gives "10".
								String sValueNum = ((iValueNumber < 10) ? "0" + iValueNumber : ""
										+ iValueNumber);
								// Boolean values are shown with the localized yes and no labels: a
								// stored "1" becomes the yes text, and any other value the no
								// text.
								if (sDataType.equalsIgnoreCase("boolean")) {
									String sTrue = m_oResourceBundle.get("rispostaSi");
									String sFalse = m_oResourceBundle.get("rispostaNo");
									if (sFieldValue.equals("1")) {
										sFieldValue = sTrue;
									} else {
										sFieldValue = sFalse;
									}
								}
								// Only the first listed value is marked as the default with 1;
								// every later value gets 0.
								if (iValueNumber == 0) {
									iDefaultFlag = 1;
								}
								// Entry format is "<fieldId>_<valueNumber>|<valueNumber>|<shown
								// value>|<default>". For example, field "speed" whose first value
								// is number 1, "low", gives REP00 "speed_1|1|low|1".
								// reply_SET_INFO later parses the first part back.
								oReplyProperties.setProperty("REP" + sValueNum, sFieldId + "_"
										+ sValueNumber + "|" + sValueNumber + "|" + sFieldValue
										+ "|" + iDefaultFlag);
								iValueNumber++;
							}
							// The kind is assigned, not OR-ed, so later tests win: barcode (3)
							// over multiple-value (1) over no stored values (2). For example, a
							// multiple-value field with no values is sent as 1.
							if (iValueNumber == 0)
								iFlagsValue = m_iINSERTFIELD;
							if (isMultipleValue)
								iFlagsValue = m_iMULTISELECT;
							if (sDataType.equalsIgnoreCase("barcode"))
								iFlagsValue = m_iBARCODEFIELD;
							// The second part of REQ is always 0. For example, a multiple-value
							// field gives "speed|0|Speed|1".
							oReplyProperties.setProperty("REQ", sFieldId + "|" + 0 + "|"
									+ sFieldName + "|" + iFlagsValue);
						} else {
							// No field is left to show: "get" mode reports NO_INFO, while "set"
							// mode keeps OK and simply sends no REQ.
							if (sType.equalsIgnoreCase("get")) {
								iStatus = m_iNO_INFO;
							}
						}
					}
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during getInfo ", e);
					} else {
						e.printStackTrace();
					}
				} finally {
					/* rilascio risorse di BD */
					try {
						if (oPreparedStatement != null)
							oPreparedStatement.close();
						oPreparedStatement = null;
					} catch (Exception e) {
						if (m_oLogger != null) {
							m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
						} else {
							e.printStackTrace();
						}
					}
					try {
						if (oResultSet != null)
							oResultSet.close();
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
							m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
									e);
						} else {
							e.printStackTrace();
						}
					}
				}
			}
			
			// The status header is added here on every path except the early NO_ACTIVITY return,
			// which has already set its own.
			oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
			oReplyProperties.setProperty("COMMAND", "REPLY");
			oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
			
		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in GET_INFO ", e);
			} else {
				e.printStackTrace();
			}
		}
		
		return oReplyProperties;
	}
	
	/*
	 * Restituisce le fasi di lavorazione per l'utente: P00 fase 1 | P01 fase 2 ... | PNN fase N,
	 * piu' l'ultimo timestamp di fine attivita'
	 */
	private int reply_GET_PHASE() {
		// Lists the phases the user may start as P00..PNN entries, holding the text the phase
		// helpers produced. It adds END as reply_GET_JOB_PHASE does, but without checking for an
		// open activity.
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY GET PHASE...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		try {
			Vector oPhasesVector = null;
			String sMachineId = m_oMsgTokensProperties.getProperty("MACHINE_ID");
			// With a machine id, only that machine's phases are listed; otherwise it lists the
			// phases allowed by the user and terminal groups.
			if (sMachineId != null && !sMachineId.equals("")) {
				oPhasesVector = getMachinePhases(sMachineId);
			} else {
				oPhasesVector = getPhases();
			}
			String sPhaseNum;
			for (int i = 0; i < oPhasesVector.size(); i++) {
				sPhaseNum = "P" + (((String.valueOf(i)).length() == 1) ? "0" : "") + String.valueOf(i);
				oReplyProperties.setProperty(sPhaseNum, (String) oPhasesVector.get(i));
			}
			
			oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
			// aggiungo l'ultimo timestamp relativo a fine attività
			long lEndTimestamp = -1;
			// Same END lookup as in reply_GET_JOB_PHASE: -1 unless the first row of the named
			// query supplies a closing timestamp.
			if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
				try {
					String sSqlQuery = m_oSqlProperties
							.getProperty("select_user_activity_orderby_end");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, m_sUserId);
					oResultSet = oPreparedStatement.executeQuery();
					if (oResultSet.next()) {
						lEndTimestamp = oResultSet.getLong("closing_timestamp");
					}
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during getUserActivity ", e);
					} else {
						e.printStackTrace();
					}
				} finally {
					/* rilascio risorse di BD */
					try {
						if (oPreparedStatement != null)
							oPreparedStatement.close();
						oPreparedStatement = null;
					} catch (Exception e) {
						if (m_oLogger != null) {
							m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
						} else {
							e.printStackTrace();
						}
					}
					try {
						if (oResultSet != null)
							oResultSet.close();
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
							m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
									e);
						} else {
							e.printStackTrace();
						}
					}
				}
			}
			oReplyProperties.setProperty("END", String.valueOf(lEndTimestamp));
			
			oReplyProperties.setProperty("COMMAND", "REPLY");
			oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
			m_sReply = oReplyProperties.toString();
			if (m_oLogger != null) {
				m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
			}
		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in GET_PHASE ", e);
			} else {
				e.printStackTrace();
			}
		}
		
		return iStatus;
	}
	
	/* Chiude l'attivita' utente con le informazioni di fase di lavorazione e macchina */
	private int reply_END_JOB() {
		// Records the end of a user activity by inserting a row with the END time, phase and
		// machine. The reply carries only a status, which can report an unknown phase or a missing
		// machine even though the row was inserted.
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY END JOB...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		String sSqlQuery = null;
		
		SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				// END is epoch milliseconds sent as text. A missing or non-numeric value throws
				// and is caught below, so nothing is inserted and no reply is sent.
				long lTime = new Long((String) m_oMsgTokensProperties.get("END")).longValue();
				Date oEventDate = new Date(lTime);
				// The time of day is derived by formatting to HH:mm:ss and parsing back in the
				// default time zone, which drops the date. An event at 14:05:30 local time yields
				// a Time of 14:05:30 on the epoch day.
				String sTimeFormat = oSimpleDateFormat.format(oEventDate);
				Time sEventTime = new Time(oSimpleDateFormat.parse(sTimeFormat).getTime());
				
				// verifica se la fase esiste
				int iFase = 0;
				String sPhaseDescription = null;
				int isDirect = 0;
				String sPhaseId = m_oMsgTokensProperties.getProperty("PHASE_ID");
				String sMachineId = m_oMsgTokensProperties.getProperty("MACHINE_ID");
				
				sSqlQuery = m_oSqlProperties.getProperty("select_phase");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sPhaseId);
				oResultSet = oPreparedStatement.executeQuery();
				// If the query returns several rows, the last one supplies the description and the
				// direct flag.
				while (oResultSet.next()) {
					sPhaseDescription = oResultSet.getString("description");
					isDirect = oResultSet.getInt("direct");
				}
				
				// An unknown phase sets NO_PHASE_AVAILABLE, but the activity row is still
				// inserted, with an empty description.
				if (sPhaseDescription == null) {
					sPhaseDescription = "";
					iStatus = m_iNO_PHASE_AVAILABLE;
					if (m_oLogger != null) {
						m_oLogger.LogError("NO PHASE FOUND WHIT ID = " + sPhaseId);
					}
				}
				
				String sMachineDescription = "";
				if (sMachineId != null && !sMachineId.equalsIgnoreCase("")) {
					// getMachine returns "description|automatic", and cutting the last two
					// characters drops "|0" or "|1". For example, "Press 3|1" becomes "Press 3".
					sMachineDescription = getMachine(sMachineId);
					sMachineDescription = sMachineDescription.substring(0,
							sMachineDescription.length() - 2);
					if (sMachineDescription == null) {
						sMachineDescription = "";
					}
				} else {
					// Without a machine, the id is stored as empty. For a phase whose direct flag
					// is exactly 1, the reply reports NO_MACHINE_AVAILABLE, yet the row is still
					// inserted.
					sMachineId = "";
					if (isDirect == 1)
						iStatus = m_iNO_MACHINE_AVAILABLE;
				}
				
				// inserimento di una riga nel db
				sSqlQuery = m_oSqlProperties.getProperty("insert_end_user_activity");
				// The ten parameters must follow the placeholder order of
				// "insert_end_user_activity". The timestamp is stored both as date and time and as
				// raw milliseconds, and the last parameter is always 0.
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setDate(1, oEventDate);
				oPreparedStatement.setTime(2, sEventTime);
				oPreparedStatement.setLong(3, lTime);
				oPreparedStatement.setString(4, sPhaseId);
				oPreparedStatement.setString(5, sPhaseDescription);
				oPreparedStatement.setString(6, m_sUserId);
				oPreparedStatement.setString(7, m_sUserName);
				oPreparedStatement.setString(8, sMachineId);
				oPreparedStatement.setString(9, sMachineDescription);
				oPreparedStatement.setInt(10, iFase);
				oPreparedStatement.execute();
				if (m_oLogger != null) {
					m_oLogger.LogInfo("END JOB: User activity closed succesfully");
				}
				
				oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
				oReplyProperties.setProperty("COMMAND", "REPLY");
				oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
				// The reply is built only after the insert succeeds, so a failed insert leaves the
				// terminal without an answer.
				m_sReply = oReplyProperties.toString();
				if (m_oLogger != null) {
					m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
				}
				
			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in END JOB ", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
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
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
								e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		
		return iStatus;
	}
	
	/* Inizia l'attivita' utente con le informazioni di fase di lavorazione e macchina */
	private int reply_START_JOB() {
		// Records the start of a user activity with the same phase and machine checks as
		// reply_END_JOB. It also stores the FAULT flag and the raw BARCODE list through
		// "insert_start_user_activity".
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY START JOB...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		String sSqlQuery = null;
		
		SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				long lTime = new Long((String) m_oMsgTokensProperties.get("START")).longValue();
				Date oStartDate = new Date(lTime);
				String sTimeFormat = oSimpleDateFormat.format(oStartDate);
				Time oStartTime = new Time(oSimpleDateFormat.parse(sTimeFormat).getTime());
				// FAULT is stored as 0 only for the text "false" in any case, and as 1 for any
				// other value. A missing FAULT throws when it is compared, so nothing is inserted
				// and no reply is sent.
				String sFault = m_oMsgTokensProperties.getProperty("FAULT");
				
				// The barcode list is stored exactly as received, and is empty when absent.
				String sBarcodes = (String) m_oMsgTokensProperties.getProperty("BARCODE", "");
				
				// verifica se la fase esiste
				String sPhaseDescription = null;
				int iPhaseDirect = 0;
				String sPhaseId = m_oMsgTokensProperties.getProperty("PHASE_ID");
				String sMachineId = m_oMsgTokensProperties.getProperty("MACHINE_ID");
				
				sSqlQuery = m_oSqlProperties.getProperty("select_phase");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sPhaseId);
				oResultSet = oPreparedStatement.executeQuery();
				while (oResultSet.next()) {
					sPhaseDescription = oResultSet.getString("description");
					iPhaseDirect = oResultSet.getInt("direct");
				}
				
				if (sPhaseDescription == null) {
					sPhaseDescription = "";
					iStatus = m_iNO_PHASE_AVAILABLE;
					if (m_oLogger != null) {
						m_oLogger.LogError("NO PHASE FOUND WHIT ID = " + sPhaseId);
					}
				}
				
				String sMachineDescription = "";
				if (sMachineId != null && !sMachineId.equalsIgnoreCase("")) {
					sMachineDescription = getMachine(sMachineId);
					sMachineDescription = sMachineDescription.substring(0,
							sMachineDescription.length() - 2);
					if (sMachineDescription == null) {
						sMachineDescription = "";
					}
				} else {
					// se la fase non e' assistita allora la macchina NON e' obbligatoria
					sMachineId = "";
					// Here any non-zero direct flag makes the machine required, while
					// reply_END_JOB tests for exactly 1.
					if (iPhaseDirect != 0)
						iStatus = m_iNO_MACHINE_AVAILABLE;
				}
				
				// inserimento di una riga nel db
				sSqlQuery = m_oSqlProperties.getProperty("insert_start_user_activity");
				// Eleven parameters in the placeholder order of the named insert. The tenth is the
				// fault flag and the eleventh the barcode list.
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setDate(1, oStartDate);
				oPreparedStatement.setTime(2, oStartTime);
				oPreparedStatement.setLong(3, lTime);
				oPreparedStatement.setString(4, sPhaseId);
				oPreparedStatement.setString(5, sPhaseDescription);
				oPreparedStatement.setString(6, m_sUserId);
				oPreparedStatement.setString(7, m_sUserName);
				oPreparedStatement.setString(8, sMachineId);
				oPreparedStatement.setString(9, sMachineDescription);
				oPreparedStatement.setInt(10, (sFault.equalsIgnoreCase("false") ? 0 : 1));
				oPreparedStatement.setString(11, sBarcodes);
				oPreparedStatement.execute();
				if (m_oLogger != null) {
					m_oLogger.LogInfo("User activity inserted succesfully for the user " + m_sUserName);
				}
				
				// The status is reported after the insert, so NO_PHASE_AVAILABLE or
				// NO_MACHINE_AVAILABLE here still means the row was written.
				oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
				oReplyProperties.setProperty("COMMAND", "REPLY");
				oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
				m_sReply = oReplyProperties.toString();
				if (m_oLogger != null) {
					m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
				}
				
			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in START JOB ", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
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
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
								e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		
		return iStatus;
	}
	
	/*
	 * Restituisce le informazioni sull'utente (tassametro) per rappresentare il grafico diario
	 * associato alle attivita': orari del profilo di lavoro, pause ed eventi di tipo IN e OUT.
	 */
	private int reply_GET_PROFILE() {
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY GET PROFILE...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		Connection oConnection;
		
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		// TIME is read before the try block, so a missing or non-numeric value propagates to the
		// catch in handleRequest and no reply is sent.
		long lTime = new Long((String) m_oMsgTokensProperties.get("TIME")).longValue();
		Date oEventDate = new Date(lTime);
		
		// prendo l'identificativo del giorno di oggi
		GregorianCalendar oGregorianCalendar = new GregorianCalendar();
		oGregorianCalendar.setTimeInMillis(lTime);
		int iDayOfWeek = oGregorianCalendar.get(Calendar.DAY_OF_WEEK);
		iDayOfWeek--;
		if (iDayOfWeek == 0)
			iDayOfWeek = 7;
		
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				// prendo l'id del time profile dell'utente
				String sSqlQuery = m_oSqlProperties.getProperty("select_user_working_time");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, m_sUserId);
				// The event date fills the second, third and fourth placeholders of the named
				// query, after the user id.
				oPreparedStatement.setDate(2, oEventDate);
				oPreparedStatement.setDate(3, oEventDate);
				oPreparedStatement.setDate(4, oEventDate);
				oResultSet = oPreparedStatement.executeQuery();
				String sWorkingTimeId = null;
				Time oStartTime = null;
				Time oEndTime = null;
				Time oLunchBreakStartTime = null;
				Time oLunchBreakDuration = null;
				Time oLunchBreakEndTime = null;
				Time oMorningBreakStartTime = null;
				Time oAfternoonBreakStartTime = null;
				Time oMorningAndAfternoonBreakDuration = null;
				long lLunchBreakDurationTime = 0;
				
				while (oResultSet.next()) {
					sWorkingTimeId = oResultSet.getString("id");
					oStartTime = oResultSet.getTime("start_time");
					oEndTime = oResultSet.getTime("end_time");
					oLunchBreakDuration = oResultSet.getTime("lunch_break_duration");
					oLunchBreakStartTime = oResultSet.getTime("lunch_break_start_time");
					
					// The duration in milliseconds is built from the hours and minutes of the
					// stored time, read in the local zone. 01:30 gives 1*3,600,000 + 30*60,000 =
					// 5,400,000.
					if (oLunchBreakDuration != null) {
						// data 1970 00:00:00 + durata del lunch_break_duration (hh:mm)
						lLunchBreakDurationTime = oLunchBreakDuration.getHours() * 60 * 60 * 1000
								+ oLunchBreakDuration.getMinutes() * 60 * 1000;
					}
					// The lunch end is computed, not stored: a 12:30 start plus a 01:30 duration
					// gives 14:00.
					if (oLunchBreakStartTime != null) {
						// lunch_break_start + durata della pausa pranzo = quando i messaggi di
						// timemark dovrebbero riprendere
						oLunchBreakEndTime = new Time(oLunchBreakStartTime.getTime()
								+ lLunchBreakDurationTime);
					}
					oMorningBreakStartTime = oResultSet.getTime("morning_break_start_time");
					oAfternoonBreakStartTime = oResultSet.getTime("afternoon_break_start_time");
					oMorningAndAfternoonBreakDuration = oResultSet
							.getTime("morning_and_afternoon_break_duration");
					if (m_oLogger != null) {
						m_oLogger.LogInfo("oMorningAndAfternoonBreakDuration "
								+ oMorningAndAfternoonBreakDuration);
					}
					
					// Every time value is sent as the text that TimeConverter.getMillisFromTime
					// produces for it.
					oReplyProperties.setProperty("I", TimeConverter.getMillisFromTime(oStartTime));
					oReplyProperties.setProperty("F", TimeConverter.getMillisFromTime(oEndTime));
					
					// Break keys appear only when their column is set, so IP, FP, P1, P2 and PD
					// are all optional in this reply.
					if (oLunchBreakStartTime != null) {
						oReplyProperties.setProperty("IP", TimeConverter
								.getMillisFromTime(oLunchBreakStartTime));
					}
					if (oLunchBreakEndTime != null) {
						oReplyProperties.setProperty("FP", TimeConverter
								.getMillisFromTime(oLunchBreakEndTime));
					}
					if (oMorningBreakStartTime != null) {
						oReplyProperties.setProperty("P1", TimeConverter
								.getMillisFromTime(oMorningBreakStartTime));
					}
					if (oAfternoonBreakStartTime != null) {
						oReplyProperties.setProperty("P2", TimeConverter
								.getMillisFromTime(oAfternoonBreakStartTime));
					}
					if (oMorningAndAfternoonBreakDuration != null) {
						oReplyProperties.setProperty("PD", TimeConverter
								.getMillisFromTime(oMorningAndAfternoonBreakDuration));
					}
					
					// prendere time_marker_events
					sSqlQuery = m_oSqlProperties.getProperty("select_timemarker_events_2");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setDate(1, oEventDate);
					oPreparedStatement.setString(2, m_sUserId);
					oResultSet = oPreparedStatement.executeQuery();
					String sEventType;
					String sTimestamp;
					String sNumMarker;
					int oCount = 0;
					// Marker keys use the same two-digit padding as elsewhere. The value is
					// "I|<timestamp>" for an event of type "in" in any case, and "O|<timestamp>"
					// for any other type.
					while (oResultSet.next()) {
						sNumMarker = "T"
								+ (((String.valueOf(oCount)).length() == 1) ? "0" : "")
								+ String.valueOf(oCount);
						sEventType = (oResultSet.getString("event_type").equalsIgnoreCase("in") ? "I"
								: "O");
						sTimestamp = String.valueOf(oResultSet.getLong("timestamp"));
						oReplyProperties.setProperty(sNumMarker, sEventType + "|" + sTimestamp);
						oCount++;
					}
					
				}
				// A user with no profile still gets an OK reply, just without profile keys.
				// USER_UNKNOWN is reported only when no user id is set at all.
				if (sWorkingTimeId == null) {
					if (m_oLogger != null) {
						m_oLogger.LogWarning("no profile for the user " + m_sUserId);
					}
					if (m_sUserId == null) {
						iStatus = m_iUSER_UNKNOWN;
					}
				}
				
				oReplyProperties.setProperty("COMMAND", "REPLY");
				oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
				oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
				m_sReply = oReplyProperties.toString();
				if (m_oLogger != null) {
					m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
				}
				
			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in GET_PROFILE ", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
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
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
								e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		
		return iStatus;
	}
	
	/*
	 * Restituisce le macchine di lavorazione disponibili: W00 workstation ID | workstation number |
	 * description | flags, W01 ... WNN
	 */
	private int reply_GET_MACHINE() {
		// Lists the machines usable for PHASE_ID from this terminal as W00..WNN entries
		// "id|number|description|hexflags". The flags are built from the SEND bit values declared
		// at the top.
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY GET MACHINE...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				String sPhaseId;
				String sMachineId = null;
				String sDeviceId;
				boolean isDefaultPhase = false;
				String sPrinterName;
				boolean isPrintingEnabled;
				boolean isMatrPhase;
				int iPhaseDirect = 0;
				int iMatriculation = 0;
				
				sPhaseId = (String) m_oMsgTokensProperties.getProperty("PHASE_ID");
				
				String sSqlQuery = m_oSqlProperties.getProperty("select_phase");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sPhaseId);
				oResultSet = oPreparedStatement.executeQuery();
				// Direct and matriculation flags of the phase. Both stay 0 for an unknown phase,
				// which is then treated like a non-direct phase.
				while (oResultSet.next()) {
					iPhaseDirect = oResultSet.getInt("direct");
					iMatriculation = oResultSet.getInt("matriculation");
				}
				
				boolean isUserGroupsFound = false;
				boolean isTPMGroupsFound = false;
				
				sSqlQuery = m_oSqlProperties.getProperty("select_users_x_groups");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, m_sUserId);
				oResultSet = oPreparedStatement.executeQuery();
				// Only the presence of a row matters: the user counts as grouped if the user has
				// any group, and the terminal likewise below.
				if (oResultSet.next()) {
					isUserGroupsFound = true;
				}
				
				sSqlQuery = m_oSqlProperties.getProperty("select_device_groups");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, m_sTPMId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next()) {
					isTPMGroupsFound = true;
				}
				// leggo le macchine x le fasi di lavorazione relative all'utente e alla stazione tpm da cui arriva la richiesta
				int iGroupCase = 0;
				// Four query variants, one per combination of user and terminal grouping. Each
				// binds the terminal, the user and the phase id in the order its placeholders
				// expect.
				if (!isUserGroupsFound && !isTPMGroupsFound) {
					sSqlQuery = m_oSqlProperties
							.getProperty("select_workstations_x_phases_user_nogroup_tpm_nogroup");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sPhaseId);
				} else if (!isUserGroupsFound && isTPMGroupsFound) {
					sSqlQuery = m_oSqlProperties
							.getProperty("select_workstations_x_phases_user_nogroup_tpm_group");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, m_sTPMId);
					oPreparedStatement.setString(2, sPhaseId);
					oPreparedStatement.setString(3, sPhaseId);
					
				} else if (isUserGroupsFound && !isTPMGroupsFound) {
					sSqlQuery = m_oSqlProperties
							.getProperty("select_workstations_x_phases_user_group_tpm_nogroup");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, m_sUserId);
					oPreparedStatement.setString(2, sPhaseId);
					oPreparedStatement.setString(3, sPhaseId);
					
				} else {
					sSqlQuery = m_oSqlProperties
							.getProperty("select_workstations_x_phases_user_group_tpm_group");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, m_sTPMId);
					oPreparedStatement.setString(2, m_sUserId);
					oPreparedStatement.setString(3, sPhaseId);
					oPreparedStatement.setString(4, sPhaseId);
					
				}
				
				oResultSet = oPreparedStatement.executeQuery();
				String sMachineNum;
				int iCount = 0;
				
				// Rows with a null workstation id are not listed as machines. For a non-direct
				// phase they yield W00 "|||4"; for a direct phase they set NO_MACHINE_AVAILABLE.
				while (oResultSet.next()) {
					// vedo se il macchinario e' associato al device
					sMachineId = oResultSet.getString("workstation_id");
					isDefaultPhase = oResultSet.getInt("default_phase") != 0;
					sDeviceId = oResultSet.getString("device_id");
					isMatrPhase = oResultSet.getInt("matriculation") != 0;
					// Printing counts as enabled for any row with a non-empty printer_name.
					sPrinterName = oResultSet.getString("printer_name");
					isPrintingEnabled = false;
					if (sPrinterName != null && !sPrinterName.equals("")) {
						isPrintingEnabled = true;
					}
					if (sMachineId != null) {
						// controllo se fare vedere la macchina all'utente controllando il device collegato al TPM
						boolean canProceed = true;
						// Only rows with a linked device in a default phase are filtered. Such a
						// machine is hidden when the user lacks the "ce" permission or the phase
						// has no checks, unless the row is a matriculation phase or has a printer.
						if (sDeviceId != null && !sDeviceId.equalsIgnoreCase("")) {
							if (isDefaultPhase) {
								if (!checkPermission("ce")
										|| !hasPhaseCheck(sPhaseId)) {
									canProceed = false;
								}
								if (!canProceed && isMatrPhase) {
									canProceed = true;
								}
								if (!canProceed && isPrintingEnabled) {
									canProceed = true;
								}
								
							}
						}
						
						if (canProceed) {
							// leggo descrizione e numero della macchina e ne calcolo i flag
							PreparedStatement oPreparedStatement2 = null;
							// A second statement and result set are used, so the outer result set
							// still being iterated is not replaced.
							ResultSet oResultSet2 = null;
							
							try {
								sSqlQuery = m_oSqlProperties.getProperty("select_machine");
								oPreparedStatement2 = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement2.setString(1, sMachineId);
								oResultSet2 = oPreparedStatement2.executeQuery();
								while (oResultSet2.next()) {
									int iFlagsValue = 0;
									
									// predo il machine_number
									String sMachineDescription = oResultSet2
									.getString("description");
									long lMachineNumber = oResultSet2.getLong("number");
									// Keys count listed machines only, so hidden rows leave no
									// gaps and the first machine shown is always W00.
									sMachineNum = "W"
											+ (((String.valueOf(iCount)).length() == 1) ? "0"
													: "") + String.valueOf(iCount);
									
									// Flag cases: a non-direct phase gives 4 with a device and 7
									// without. A direct default phase with a device gives 6 when
									// the machine's time_collector is 0, else 0. A direct
									// non-default phase with a device gives 4, and a direct phase
									// without a device gives 7.
									if (iPhaseDirect == 0) {
										// fasi non assistite
										if (sDeviceId != null
												&& !sDeviceId.equalsIgnoreCase("")) {
											iFlagsValue = m_iSEND_PRODUCTION_EVENT;
										} else
											iFlagsValue = m_iSEND_PRODUCTION_EVENT | m_iSEND_MACHINE_EVENT
													| m_iSEND_USER_EVENT;
									} else if (sDeviceId != null
											&& !sDeviceId.equalsIgnoreCase("")) {
										if (isDefaultPhase) {
											// time_collector comes from the machine row and
											// matters only for a direct default phase with a
											// linked device.
											if (oResultSet2.getInt("time_collector") == 0) {
												iFlagsValue = m_iSEND_PRODUCTION_EVENT
														| m_iSEND_MACHINE_EVENT;
											} else
												iFlagsValue = 0;
										} else
											iFlagsValue = m_iSEND_PRODUCTION_EVENT;
									} else
										iFlagsValue = m_iSEND_PRODUCTION_EVENT | m_iSEND_MACHINE_EVENT
												| m_iSEND_USER_EVENT;
									
									// A printer replaces the flags with printing alone only when
									// the machine id contains "print" in any case. Otherwise the
									// print bit is added, so 7 becomes f.
									if (isPrintingEnabled
											&& sMachineId.toLowerCase().contains("print")) {
										iFlagsValue = m_iSEND_TO_PRINT;
									} else if (isPrintingEnabled) {
										iFlagsValue = iFlagsValue | m_iSEND_TO_PRINT;
									}
									
									oReplyProperties.setProperty(sMachineNum, sMachineId + "|"
											+ lMachineNumber + "|" + sMachineDescription + "|"
											+ Integer.toHexString(iFlagsValue));
									iCount++;
								}
							} catch (Exception e) {
								if (m_oLogger != null) {
									m_oLogger.LogThrown("Error in select_machine ", e);
								} else {
									e.printStackTrace();
								}
							} finally {
								/* rilascio risorse di BD */
								try {
									if (oPreparedStatement2 != null)
										oPreparedStatement2.close();
									oPreparedStatement2 = null;
								} catch (Exception e) {
									if (m_oLogger != null) {
										m_oLogger.LogThrown("Error during oPreparedStatement2.close ",
												e);
									} else {
										e.printStackTrace();
									}
								}
								try {
									if (oResultSet2 != null)
										oResultSet2.close();
									oResultSet2 = null;
								} catch (Exception e) {
									if (m_oLogger != null) {
										m_oLogger.LogThrown("Error during oResultSet2.close ", e);
									} else {
										e.printStackTrace();
									}
								}
							}
						}
					} else {
						// il flag di automatic non influenza la reply, quindi non e' gestito
						if (iPhaseDirect == 0) {
							// non serve la macchina
							oReplyProperties.setProperty("W00", "|||" + Integer.toHexString(4));
						} else {
							// serve la macchina e non c'e'
							iStatus = m_iNO_MACHINE_AVAILABLE;
						}
					}
				}
				
				// When no machine was listed, a non-direct phase gets W00 "|||4" (production event
				// only) and a direct matriculation phase gets W00 "|||0". Any other direct phase
				// gets no W entry at all.
				if (iCount == 0) {
					//Nessuna macchina assegnata
					if (iPhaseDirect == 0) {
						// non serve la macchina
						oReplyProperties.setProperty("W00", "|||" + Integer.toHexString(4));
					} else {
						// serve la macchina ma non ne ho
						if (iMatriculation == 1) {
							//Fase di matricolazione
							oReplyProperties.setProperty("W00", "|||" + Integer.toHexString(0));
						}
					}
				}
				// The status stays OK unless a row without a workstation belonged to a direct
				// phase.
				oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
				oReplyProperties.setProperty("COMMAND", "REPLY");
				oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
				m_sReply = oReplyProperties.toString();
				if (m_oLogger != null) {
					m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
				}
			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in GET_MACHINE ", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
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
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
								e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		
		return iStatus;
	}
	
	/* Decodifica i barcode ricevuti e restituisce per ciascuno le informazioni BCnn */
	private int reply_CONV_BARCODE() {
		// Decodes the BARCODE list for PHASE_ID through the inherited getBarcodeInfo and returns
		// one BCnn entry per element. A barcode made of twelve zeros gets a fixed entry without
		// any lookup.
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY CONV BARCODE...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		try {
			
			String sBarcodes = (String) m_oMsgTokensProperties.getProperty("BARCODE");
			String sPhaseId = (String) m_oMsgTokensProperties.getProperty("PHASE_ID");
			
			// An empty or absent list gives BARCODE_UNKNOWN, and so does a null result from
			// getBarcodeInfo.
			if (sBarcodes != null && !sBarcodes.equalsIgnoreCase("")
					&& !sBarcodes.equalsIgnoreCase("000000000000")) {
				Vector oBarcodeInfo = getBarcodeInfo(sBarcodes, sPhaseId);
				
				if (oBarcodeInfo != null) {
					for (int i = 0; i < oBarcodeInfo.size(); i++) {
						String sBarcodeInfo = (String) oBarcodeInfo.elementAt(i);
						// An element "error" sets the invalid-level status, but the other elements
						// are still listed under their own index, so keys can have gaps. With the
						// middle one of three failing, the reply holds BC00 and BC02.
						if (sBarcodeInfo.equalsIgnoreCase("error")) {
							iStatus = m_iTPM_ERROR_INVALID_BARCODE_LEVEL;
						} else {
							oReplyProperties.setProperty("BC" + ((i < 10) ? "0" : "") + String.valueOf(i),
									sBarcodeInfo);
						}
					}
				} else {
					iStatus = m_iBARCODE_UNKNOWN;
				}
			} else if (sBarcodes != null && sBarcodes.equalsIgnoreCase("000000000000")) {
				// The fixed entry has five "|"-separated fields, with the twelve zeros in the
				// second and fifth and the others empty.
				oReplyProperties.setProperty("BC00", "|000000000000|||000000000000");
			} else {
				iStatus = m_iBARCODE_UNKNOWN;
			}
			
			oReplyProperties.setProperty("COMMAND", "REPLY");
			oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
			oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
			m_sReply = oReplyProperties.toString();
			if (m_oLogger != null) {
				m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
			}
			
		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in CONV_BARCODE ", e);
			} else {
				e.printStackTrace();
			}
		}
		
		return iStatus;
	}
	
	/*
	 * Assegna una matricola ad un articolo: verifica il CRC e l'unicita' della matricola, la collega
	 * all'articolo e aggiorna la commessa quando e' stata completamente matricolata.
	 */
	private int reply_MATRICULATION() {
		// Assigns the serial number in MATRICULATION_ID to the item ITEM_ID. It checks the code's
		// check part, records the number if new, links it to the first item row with room left,
		// and reports MISSING_ELEMENTS for the order. It moves the order on when all of its items
		// are numbered.
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY MATRICULATION EVENT...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				String sMatriculation = "";
				// checkMatriculationNumber returns the number in hex, or an empty string when the
				// check part does not match or the code cannot be parsed.
				if (!((String) m_oMsgTokensProperties.getProperty("MATRICULATION_ID", ""))
						.equalsIgnoreCase("")) {
					sMatriculation = checkMatriculationNumber((String) m_oMsgTokensProperties
							.getProperty("MATRICULATION_ID", ""));
				}
				
				boolean isMatriculationOk = true;
				boolean isMatriculationValid = !sMatriculation.equals("");
				
				// controllo se la matricola e' unica
				String sSqlQuery = m_oSqlProperties.getProperty("select_serial_number");
				// The uniqueness query runs even for an invalid number, but its result is
				// consulted only when the number is valid.
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sMatriculation);
				oResultSet = oPreparedStatement.executeQuery();
				// Three outcomes: an invalid number is not OK; an unknown number is inserted and
				// OK; a known number is OK only while it is not linked to any item.
				if (!isMatriculationValid) {
					isMatriculationOk = false;
				} else if (!oResultSet.next()) {
					// inserisco una matricola che non c'e
					sSqlQuery = m_oSqlProperties.getProperty("insert_serial_number");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sMatriculation);
					oPreparedStatement.execute();
				} else {
					// la matricola esiste gia': e' un errore solo se e' gia' collegata ad un articolo
					sSqlQuery = m_oSqlProperties
							.getProperty("select_items_x_serial_numbers_by_serial_number");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sMatriculation);
					oResultSet = oPreparedStatement.executeQuery();
					// Only the presence of a link row matters here; the item it links to is not
					// read.
					if (oResultSet.next()) {
						isMatriculationOk = false;
					}
				}
				
				// controllo se la matricola e' stata gia' assegnata
				if (isMatriculationOk) {
					
					String sItemCode = (String) m_oMsgTokensProperties.getProperty("ITEM_ID", "");
					sSqlQuery = m_oSqlProperties.getProperty("select_items_x_serial_numbers_2");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sItemCode);
					oResultSet = oPreparedStatement.executeQuery();
					boolean isFound = false;
					
					// The serial goes to the first row with fewer serial numbers than its
					// quantity. Rows (quantity 2, serials 2) and (quantity 3, serials 1) link it
					// to the second. Without such a row the status is ITEM_ALREADY_MATRICULATED,
					// while a serial inserted above stays recorded.
					while (oResultSet.next()) {
						long lItemId = oResultSet.getLong("id");
						int iQuantity = oResultSet.getInt("quantity");
						int iSerialNumbers = oResultSet.getInt("serial_numbers");
						
						if (iQuantity > iSerialNumbers && !isFound) {
							// inserisco un nuovo collegamento seriale-articolo
							sSqlQuery = m_oSqlProperties.getProperty("insert_items_x_serial_numbers");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sMatriculation);
							oPreparedStatement.setLong(2, lItemId);
							oPreparedStatement.execute();
							isFound = true;
						}
						
						if (isFound) {
							break;
						}
					}
					
					if (!isFound) {
						iStatus = m_iITEM_ALREADY_MATRICULATED;
					}
					
					// vedo se ho matricolato tutta la commessa
					String sCustomerOrderId = "";
					int iCustomerOrderState = 0;
					// The item's order id and state. Both stay empty and 0 when no order is found
					// for the item.
					sSqlQuery = m_oSqlProperties.getProperty("select_customer_order_by_item_new");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sItemCode);
					oResultSet = oPreparedStatement.executeQuery();
					if (oResultSet.next()) {
						sCustomerOrderId = oResultSet.getString("id");
						iCustomerOrderState = oResultSet.getInt("state");
					}
					
					// verifico se devo passare la customer_order in fase1
					sSqlQuery = m_oSqlProperties.getProperty("select_items_x_serial_numbers_job");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sCustomerOrderId);
					oResultSet = oPreparedStatement.executeQuery();
					if (oResultSet.next()) {
						int iQuantity = oResultSet.getInt("quantity");
						int iSerialNumbers = oResultSet.getInt("serial_numbers");
						
						// MISSING_ELEMENTS is quantity minus serial numbers as returned by the
						// named query, so 10 and 7 give 3.
						oReplyProperties.setProperty("MISSING_ELEMENTS",
								String.valueOf(iQuantity - iSerialNumbers));
						
						// The order is updated through "update_customer_order_wi_ready" only when
						// every item is numbered and its state is 3 or 4.
						if (iSerialNumbers >= iQuantity
								&& (iCustomerOrderState == 3 || iCustomerOrderState == 4)) {
							// devo passare la customer_order in fase 1
							sSqlQuery = m_oSqlProperties
									.getProperty("update_customer_order_wi_ready");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sCustomerOrderId);
							oPreparedStatement.execute();
						}
					}
				} else if (!isMatriculationValid) {
					// An invalid number reports BARCODE_UNKNOWN; a valid one already linked to an
					// item reports MAT_ALREADY_ASSIGNED.
					iStatus = m_iBARCODE_UNKNOWN;
				} else {
					iStatus = m_iMAT_ALREADY_ASSIGNED; // matricola gia' assegnata
				}
			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in saving message ", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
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
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
								e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		// The reply is built outside the connection block, so one is sent even when no connection
		// was obtained or the try failed. It carries the status reached so far.
		oReplyProperties.setProperty("COMMAND", "REPLY");
		oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
		oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
		m_sReply = oReplyProperties.toString();
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
		}
		
		return iStatus;
	}
	
	/**
	 * Writes an item-label print request for each barcode in BARCODE, addressed to the printer of
	 * MACHINE_ID. The reply carries only a status, which is PRINT_REQUEST_ERROR if anything threw.
	 */
	private int reply_PRINT() {
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY PRINT EVENT...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				String sSqlQuery;
				String sBarcodes = (String) m_oMsgTokensProperties.getProperty("BARCODE", "");
				
				if (!sBarcodes.equals("")) {
					// The list is "|"-separated. A trailing separator adds no empty element,
					// because split drops trailing empty strings.
					String[] sBarcodeArray = sBarcodes.split("\\|");
					int iNumBarcodes = sBarcodeArray.length;
					String sBarcode;
					String sPrinterName = "", sPrinterNameRequest;
					
					String sMachineId = (String) m_oMsgTokensProperties.getProperty("MACHINE_ID", "");
					sSqlQuery = m_oSqlProperties.getProperty("select_machine");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sMachineId);
					oResultSet = oPreparedStatement.executeQuery();
					// The last row returned supplies the printer name, which stays empty when the
					// machine is unknown.
					while (oResultSet.next()) {
						sPrinterNameRequest = oResultSet.getString("printer_name");
						sPrinterName = sPrinterNameRequest;
					}
					
					int j;
					// Barcodes are processed from last to first, so their request files are
					// written in reverse order of the list.
					for (j = iNumBarcodes - 1; j >= 0; j--) {
						sBarcode = sBarcodeArray[j];
						
						// Only 12-character barcodes are handled; any other length is skipped
						// without notice.
						if (sBarcode.length() == 12) {
							// A barcode ending in six zeros is expanded into the item barcodes
							// found for it, and each of them is printed. Any other barcode is
							// reduced to its first eight characters plus "0000", so "123456781234"
							// prints "123456780000".
							if (sBarcode.length() == 12 && sBarcode.endsWith("000000")) {
								sSqlQuery = m_oSqlProperties.getProperty("select_job_items_by_barcode");
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1, sBarcode);
								oResultSet = oPreparedStatement.executeQuery();
								while (oResultSet.next()) {
									String sItemBarcode = oResultSet.getString("barcode");
									// Each item barcode becomes its own request file, and all of
									// them go to the same printer.
									createItemPrintRequest(sItemBarcode, sPrinterName);
								}
							} else {
								sBarcode = sBarcode.substring(0, 8) + "0000";
								createItemPrintRequest(sBarcode, sPrinterName);
							}
						}
					}
				}
			} catch (Exception e) {
				// Requests already written before the failure stay in the output folder.
				iStatus = m_iPRINT_REQUEST_ERROR;
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in saving message ", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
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
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
								e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		// As in reply_MATRICULATION, the reply is built even when no connection was obtained.
		oReplyProperties.setProperty("COMMAND", "REPLY");
		oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
		oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
		m_sReply = oReplyProperties.toString();
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
		}
		
		return iStatus;
	}
	
	/**
	 * Builds the XML request for report "item_label". The NOS2_REPORT_REQUEST root carries
	 * pdf="print", the user's language and the printer; its REPORT child has an empty PERIOD and
	 * three PARAM entries that all hold the barcode. Any failure is only logged.
	 */
	private void createItemPrintRequest(String sBarcode, String sPrinterName) {
		try {
			//              nome del report
			String sReportName = "item_label";
			
			Element oReportRootElement = new Element("NOS2_REPORT_REQUEST");
			oReportRootElement.setAttribute("pdf", "print");
			oReportRootElement.setAttribute("lang", m_sUserLang);
			oReportRootElement.setAttribute("printer", sPrinterName);
			Element oReportElement;
			
			oReportElement = new Element("REPORT");
			oReportElement.setAttribute("name", sReportName);
			oReportElement.addContent(new Element("PERIOD").setText(""));
			oReportElement.addContent(new Element("PARAM_1").setText(sBarcode));
			oReportElement.addContent(new Element("PARAM_2").setText(sBarcode));
			oReportElement.addContent(new Element("PARAM_3").setText(sBarcode));
			oReportRootElement.addContent(oReportElement);
			
			Document oDocument = new Document(oReportRootElement);
			
			// File.getName keeps only the last path segment of the barcode, and the current
			// milliseconds separate repeated requests, giving for example
			// "123456780000_<millis>.xml".
			String sFileName = new File(sBarcode).getName() + "_" + System.currentTimeMillis() + ".xml";
			makeResponse(oDocument, sFileName, m_oNOS2Configuration.getWebInFolder());
		} catch (Exception e) {
			m_oLogger.LogThrown("ERROR interface createItemPrintRequest ", e);
		}
	}
	
	/**
	 * Splits the code into a 17-character number and the check part after it. That part is
	 * compared, ignoring case, with what validateMatriculationNumber computes for the number. On a
	 * match the number becomes upper-case hex, with one "0" prepended when shorter than 14
	 * characters: "00281474976710656" is 2^48, hex "1000000000000", returned as "01000000000000".
	 * A code that cannot be parsed yields "".
	 */
	private String checkMatriculationNumber(String sTheCode) {
		String sMatriculationHex = "";
		try {
			String sMatriculationNumber = sTheCode.substring(0, 17);
			String sCRCNumber = sTheCode.substring(17);
			String sTmpCRC = Obfuscator.validateMatriculationNumber(sMatriculationNumber);
			
			if (sTmpCRC.equalsIgnoreCase(sCRCNumber)) {
				// converto la matricola da numero ad esadecimale
				sMatriculationHex = Long.toHexString(Long.parseLong(sMatriculationNumber))
						.toUpperCase();
				if (sMatriculationHex.length() < 14) {
					sMatriculationHex = "0" + sMatriculationHex;
				}
			}
		} catch (Throwable ex) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error during checkMatriculationNumber", ex);
			} else {
				ex.printStackTrace();
			}
			sMatriculationHex = "";
		}
		return sMatriculationHex;
	}
	
	/**
	 * Serializes the document with XMLOutputter onto one line and writes it under the target name
	 * plus "_". It then renames the file, so the final name appears only once the content is
	 * written. The result is always true; failures are only logged.
	 */
	public boolean makeResponse(Document oDocument, String sFilename, String sOutputDir) {
		boolean isResponseCreate = true;
		
		XMLOutputter oXMLOutputter = new XMLOutputter();
		String sXMLOutDoc = oXMLOutputter.outputString(oDocument);
		
		// Only the declared encoding text changes. The characters themselves are written by
		// FileWriter, which uses the platform default charset.
		sXMLOutDoc = sXMLOutDoc.replace("encoding=\"UTF-8\"", "encoding=\"ISO-8859-1\"");
		// These removals put the output on one line, and they apply to text content as well as to
		// layout whitespace.
		sXMLOutDoc = sXMLOutDoc.replaceAll("\\r", "");
		sXMLOutDoc = sXMLOutDoc.replaceAll("\\n", "");
		sXMLOutDoc = sXMLOutDoc.replaceAll("\\t", "");
		/* scrittura del documento su file temporaneo, poi rinominato */
		File oTMPOutputFile = new File(sOutputDir + File.separator + sFilename + "_"); // TEMP
		Writer oOutputWriter = null;
		FileWriter oFileWriter = null;
		try {
			// The temporary file is created or overwritten in sOutputDir. If the folder is
			// missing, this throws, the error is logged, and the rename below has no file to move.
			oFileWriter = new FileWriter(oTMPOutputFile);
			oOutputWriter = new BufferedWriter(oFileWriter);
			oOutputWriter.write(sXMLOutDoc);
			oOutputWriter.flush();
		} catch (Exception e) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error creating xml response file", e);
			} else {
				e.printStackTrace();
			}
		} finally {
			
			try {
				oOutputWriter.close();
				oOutputWriter = null;
			} catch (Throwable t) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error during oOutputWriter.close() ", t);
				} else {
					t.printStackTrace();
				}
			}
			
			try {
				oFileWriter.close();
				oFileWriter = null;
			} catch (Throwable t) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error during oFileWriter.close() ", t);
				} else {
					t.printStackTrace();
				}
			}
			
		}
		
		try {
			File oOutputFile = new File(sOutputDir + File.separator + sFilename);
			// renameTo signals failure by returning false rather than by throwing; in that case
			// the file keeps its name ending in "_".
			oTMPOutputFile.renameTo(oOutputFile);
			oTMPOutputFile = null;
			oOutputFile = null;
		} catch (Throwable t) {
			if (m_oLogger != null) {
				m_oLogger.LogError("Error during oTMPOutputFile.renameTo( oOutputFile ) ");
				m_oLogger.LogThrown("Error during oTMPOutputFile.renameTo( oOutputFile ) ", t);
			} else {
				t.printStackTrace();
			}
		}
		
		return isResponseCreate;
	}
	
	/* Restituisce i controlli associati alla fase */
	private int reply_GET_CONTROL() {
		// Lists the checks of PHASE_ID as C00..CNN entries "id|number|description", in the order
		// the named query returns them. An unknown phase gives an OK reply with no entries.
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY GET CONTROL...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				String sPhaseId = (String) m_oMsgTokensProperties.getProperty("PHASE_ID", "");
				
				String sControlId = "";
				String sControlVal;
				String sDescription = "";
				long lNumber = 0;
				String sControlTag;
				
				String sSqlQuery = m_oSqlProperties.getProperty("select_phase_checks");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				// PHASE_ID defaults to an empty string, which the query is simply given as the
				// phase id.
				oPreparedStatement.setString(1, sPhaseId);
				oResultSet = oPreparedStatement.executeQuery();
				
				int iCount = 0;
				while (oResultSet.next()) {
					sControlId = oResultSet.getString("id");
					sDescription = oResultSet.getString("description");
					lNumber = oResultSet.getLong("number");
					// Same two-digit padding as elsewhere: index 10 gives "C10" and index 100
					// gives "C100".
					sControlTag = "C" + ((iCount < 10) ? "0" : "") + String.valueOf(iCount);
					sControlVal = sControlId + "|" + lNumber + "|" + sDescription;
					oReplyProperties.setProperty(sControlTag, sControlVal);
					iCount++;
				}
				oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
				oReplyProperties.setProperty("COMMAND", "REPLY");
				oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
				m_sReply = oReplyProperties.toString();
				if (m_oLogger != null) {
					m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
				}
			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in GET_CONTROL ", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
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
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
								e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		
		return iStatus;
	}
	
	/**
	 * Lists the non-conformities of PHASE_ID as NC00..NCNN entries "id|number|description", built
	 * the same way reply_GET_CONTROL builds its check list.
	 */
	private int reply_GET_NOT_CONFORMITY() {
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY GET NOT CONFORMITY...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				String sPhaseId = (String) m_oMsgTokensProperties.getProperty("PHASE_ID", "");
				String sNCId = "";
				String sNCVal;
				String sNCDescription = "";
				long lNumber = 0;
				String sControlTag;
				
				String sSqlQuery = m_oSqlProperties.getProperty("get_phase_nc");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sPhaseId);
				oResultSet = oPreparedStatement.executeQuery();
				
				int iCount = 0;
				while (oResultSet.next()) {
					sNCId = oResultSet.getString("id");
					sNCDescription = oResultSet.getString("description");
					lNumber = oResultSet.getLong("number");
					sControlTag = "NC" + ((iCount < 10) ? "0" : "") + String.valueOf(iCount);
					sNCVal = sNCId + "|" + lNumber + "|" + sNCDescription;
					oReplyProperties.setProperty(sControlTag, sNCVal);
					iCount++;
				}
				oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
				oReplyProperties.setProperty("COMMAND", "REPLY");
				oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
				m_sReply = oReplyProperties.toString();
				if (m_oLogger != null) {
					m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
				}
			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in GET_NOT_CONFORMITY ", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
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
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
								e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		
		return iStatus;
	}
	
	/**
	 * Lists the entries linked to the non-conformity NC_ID as T00..TNN "id|number|description".
	 * The T prefix matches the marker keys of reply_GET_PROFILE, but the two appear in different
	 * replies.
	 */
	private int reply_GET_TREATMENT() {
		if (m_oLogger != null) {
			m_oLogger.LogInfo("REPLY GET TREATMENT...");
		}
		
		int iStatus = m_iOK;
		
		Properties oReplyProperties = new Properties();
		
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		Connection oConnection;
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				String sNCId = (String) m_oMsgTokensProperties.getProperty("NC_ID", "");
				String sACId = "";
				String sACVal;
				String sACDescription = "";
				long lNumber = 0;
				String sACTag;
				
				String sSqlQuery = m_oSqlProperties.getProperty("get_ac_per_nc");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sNCId);
				oResultSet = oPreparedStatement.executeQuery();
				
				int iCount = 0;
				while (oResultSet.next()) {
					sACId = oResultSet.getString("id");
					sACDescription = oResultSet.getString("description");
					lNumber = oResultSet.getLong("number");
					sACTag = "T" + ((iCount < 10) ? "0" : "") + String.valueOf(iCount);
					sACVal = sACId + "|" + lNumber + "|" + sACDescription;
					oReplyProperties.setProperty(sACTag, sACVal);
					iCount++;
				}
				oReplyProperties.setProperty("STATUS", String.valueOf(iStatus));
				oReplyProperties.setProperty("COMMAND", "REPLY");
				oReplyProperties.setProperty("MESSAGEID", m_sMessageId);
				m_sReply = oReplyProperties.toString();
				if (m_oLogger != null) {
					m_oLogger.LogInfo("REPLY MESSAGE : " + oReplyProperties.toString());
				}
			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in GET_TREATMENT ", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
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
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
								e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		
		return iStatus;
	}
	
	// ------------------------------ INTERNAL USE METHODS ------------------------------
	
	/* Get all the available production phases. */
	private Vector getPhases() {
		
		// Collects the phases open to the user on this terminal as "<description>|<hex flags>",
		// with the flags from the inherited getPhaseFlagsValue. PhaseMap returns them sorted by
		// phase number. Devices whose type is not "tpm" also get the default phases of their cell,
		// subject to the permission test below.
		PhaseMap oPhaseMap = new PhaseMap(m_oLogger);
		Vector sPhasesVector = new Vector();
		
		String sSqlQuery = null;
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				boolean isUserGroupsFound = false;
				boolean isTPMGroupsFound = false;
				// In both group lookups only the existence of a row matters, not its content.
				sSqlQuery = m_oSqlProperties.getProperty("select_users_x_groups");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, m_sUserId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next()) {
					isUserGroupsFound = true;
				}
				sSqlQuery = m_oSqlProperties.getProperty("select_device_groups");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, m_sTPMId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next()) {
					isTPMGroupsFound = true;
				}
				
				int iGroupCase = 0;
				// iGroupCase, from 1 to 4, records which query variant was chosen and is passed to
				// getPhaseFlagsValue with each row.
				if (!isUserGroupsFound && !isTPMGroupsFound) {
					iGroupCase = 1;
					sSqlQuery = m_oSqlProperties.getProperty("select_phase_user_nogroup_tpm_nogroup");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				} else if (!isUserGroupsFound && isTPMGroupsFound) {
					iGroupCase = 2;
					sSqlQuery = m_oSqlProperties
							.getProperty("select_phase_user_nogroup_tpm_group");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, m_sTPMId);
					oPreparedStatement.setString(2, m_sTPMId);
					
				} else if (isUserGroupsFound && !isTPMGroupsFound) {
					iGroupCase = 3;
					sSqlQuery = m_oSqlProperties
							.getProperty("select_phase_user_group_tpm_nogroup");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, m_sUserId);
					oPreparedStatement.setString(2, m_sUserId);
					
				} else {
					iGroupCase = 4;
					// senza gruppi condivisi tra utente e TPM non ci sono fasi disponibili
					sSqlQuery = m_oSqlProperties
							.getProperty("select_shared_groups");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, m_sUserId);
					oPreparedStatement.setString(2, m_sTPMId);
					oResultSet = oPreparedStatement.executeQuery();
					if (!oResultSet.next()) {
						// Returning inside the try still runs the finally block. The vector
						// returned is the empty one created above, not a sorted map result.
						return sPhasesVector;
					} else {
						sSqlQuery = m_oSqlProperties
								.getProperty("select_phase_user_group_tpm_group");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, m_sTPMId);
						oPreparedStatement.setString(2, m_sUserId);
						oPreparedStatement.setString(3, m_sTPMId);
						oPreparedStatement.setString(4, m_sUserId);
					}
				}
				
				// Executes whichever statement the grouping cases prepared. In case 4 it runs only
				// after the shared-group query found a row.
				oResultSet = oPreparedStatement.executeQuery();
				
				Vector oPhaseIDList = new Vector();
				
				while (oResultSet.next()) {
					String sPhaseId = oResultSet.getString("id");
					// Rows are deduplicated by phase id, so only the first row of a phase sets its
					// description and flags.
					if (!oPhaseIDList.contains(sPhaseId)) {
						// prendere le fasi accessibili ai TPM
						String sPhaseDescription = oResultSet.getString("TPMdescription");
						// The phase number is the sort key, and the direct flag is stored with the
						// entry. The text part uses the TPMdescription column.
						oPhaseMap.add(sPhaseId, oResultSet.getLong("number"), sPhaseDescription
								+ "|"
								+ Integer.toHexString(getPhaseFlagsValue(oResultSet, sPhaseId, iGroupCase)), oResultSet.getInt("direct"));
						oPhaseIDList.add(sPhaseId);
					}
				}
				sSqlQuery = m_oSqlProperties.getProperty("get_device_type");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, m_sTPMId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next()) {
					String sDeviceType = oResultSet.getString(1);
					// The device type is compared without regard to case. The cell default phases
					// use the same four grouping cases as the main query.
					if (!sDeviceType.toLowerCase().equals("tpm")) {
						// dall'id del terminale prendo l'id della cella per ricavare le fasi di default
						if (!isUserGroupsFound && !isTPMGroupsFound) {
							iGroupCase = 1;
							sSqlQuery = m_oSqlProperties
									.getProperty("select_default_phase_per_cell_user_nogroup_tpm_nogroup");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						} else if (!isUserGroupsFound && isTPMGroupsFound) {
							iGroupCase = 2;
							sSqlQuery = m_oSqlProperties
									.getProperty("select_default_phase_per_cell_user_nogroup_tpm_group");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, m_sTPMId);
							oPreparedStatement.setString(2, m_sTPMId);							
						} else if (isUserGroupsFound && !isTPMGroupsFound) {
							iGroupCase = 3;
							sSqlQuery = m_oSqlProperties
									.getProperty("select_default_phase_per_cell_user_group_tpm_nogroup");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, m_sUserId);
							oPreparedStatement.setString(2, m_sUserId);
						} else {
							iGroupCase = 4;
							sSqlQuery = m_oSqlProperties
									.getProperty("select_default_phase_per_cell_user_group_tpm_group");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, m_sTPMId);
							oPreparedStatement.setString(2, m_sUserId);
							oPreparedStatement.setString(3, m_sTPMId);
							oPreparedStatement.setString(4, m_sUserId);
						}
						
						oResultSet = oPreparedStatement.executeQuery();
						
						while (oResultSet.next()) {
							String sPhaseId = oResultSet.getString("id");
							if (!oPhaseIDList.contains(sPhaseId)) {
								// A default phase is offered when the user has the "ce" permission
								// and the phase has checks, or when it is a matriculation phase
								// even without the permission.
								String sPhaseDesription = oResultSet.getString("description");
								// vedere se l'operatore ha i permessi per abilitare le fasi di controllo
								if (checkPermission("ce")
										&& hasPhaseCheck(sPhaseId)
										|| (oResultSet.getInt("matriculation") == 1)) {
									// abilitare le fasi di controllo
									oPhaseMap.add(sPhaseId, oResultSet.getLong("number"), sPhaseDesription
											+ "|"
											+ Integer.toHexString(getPhaseFlagsValue(oResultSet, sPhaseId, iGroupCase)), oResultSet.getInt("direct"));
								}
								// Phase ids are recorded even when the phase was not offered, so
								// later rows for the same phase are not tested again.
								oPhaseIDList.add(sPhaseId);
							}
						}
					}
				}
			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in getPhases", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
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
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
								e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		// restituisco le fasi ordinate per numero fase
		sPhasesVector = oPhaseMap.getSortedPhase();
		// The map is destroyed once its sorted content has been taken.
		oPhaseMap.destroy();
		oPhaseMap = null;
		return sPhasesVector;
	}
	
	/**
	 * Returns "description|automatic" for the machine, with the last row winning. An unknown
	 * machine, or the id "null", gives "null|0", because a null description is concatenated as the
	 * text "null".
	 */
	public String getMachine(String sMachineId) {
		String sMachineDescription = null;
		int iAutomatic = 0;
		
		String sSqlQuery = null;
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				// The literal text "null" skips the query entirely.
				if (!sMachineId.equalsIgnoreCase("null")) {
					sSqlQuery = m_oSqlProperties.getProperty("select_machine");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sMachineId);
					oResultSet = oPreparedStatement.executeQuery();
					while (oResultSet.next()) {
						sMachineDescription = oResultSet.getString("description");
						iAutomatic = oResultSet.getInt("automatic");
					}
					if (sMachineDescription == null) {
						if (m_oLogger != null) {
							m_oLogger.LogWarning("UNKNOWN WORKSTATION: " + sMachineId);
						}
					}
				}
			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("ERROR in getMachine ", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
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
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
								e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		return sMachineDescription + "|" + iAutomatic;
	}
	
	private Vector getMachinePhases(String sMachineId) {
		// Collects the phases of one machine in the same way as getPhases. The group-restricted
		// query is used only when both the user and the machine have groups, otherwise the plain
		// machine query. Duplicates are skipped and the result is sorted by phase number.
		PhaseMap oPhaseMap = new PhaseMap(m_oLogger);
		Vector sPhasesVector = new Vector();
		
		String sSqlQuery = null;
		
		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		
		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				boolean isUserGroupsFound = false;
				boolean isMachineGroupsFound = false;
				sSqlQuery = m_oSqlProperties.getProperty("select_users_x_groups");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, m_sUserId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next()) {
					isUserGroupsFound = true;
				}
				// The machine counts as grouped when the workstation group query returns any row.
				sSqlQuery = m_oSqlProperties.getProperty("select_workstation_groups");
				oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
				oPreparedStatement.setString(1, sMachineId);
				oResultSet = oPreparedStatement.executeQuery();
				if (oResultSet.next()) {
					isMachineGroupsFound = true;
				}
				
				// Both branches pass group case 1 to getPhaseFlagsValue.
				int iGroupCase = 0;
				if (isUserGroupsFound && isMachineGroupsFound) {
					iGroupCase = 1;
					sSqlQuery = m_oSqlProperties
							.getProperty("select_phases_by_machine_user_group_machine_group");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sMachineId);
					oPreparedStatement.setString(2, m_sUserId);
				} else {
					iGroupCase = 1;
					sSqlQuery = m_oSqlProperties
							.getProperty("select_phases_by_machine");
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sMachineId);
				}
				
				oResultSet = oPreparedStatement.executeQuery();
				
				Vector oPhaseIDList = new Vector();
				
				while (oResultSet.next()) {
					String sPhaseId = oResultSet.getString("id");
					if (!oPhaseIDList.contains(sPhaseId)) {
						String sPhaseDesription = oResultSet.getString("description");
						// Same entry form as in getPhases, but with the description column in
						// place of TPMdescription.
						oPhaseMap.add(sPhaseId, oResultSet.getLong("number"), sPhaseDesription
								+ "|" + Integer.toHexString(getPhaseFlagsValue(oResultSet, sPhaseId, iGroupCase))
								, oResultSet.getInt("direct"));
						oPhaseIDList.add(sPhaseId);
					}
				}
			} catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error in getMachinePhases", e);
				} else {
					e.printStackTrace();
				}
			} finally {
				/* rilascio risorse di BD */
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception e) {
					if (m_oLogger != null) {
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
					} else {
						e.printStackTrace();
					}
				}
				try {
					if (oResultSet != null)
						oResultSet.close();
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
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ",
								e);
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		// restituisco le fasi ordinate per numero fase
		sPhasesVector = oPhaseMap.getSortedPhase();
		oPhaseMap.destroy();
		oPhaseMap = null;
		return sPhasesVector;
	}
}
