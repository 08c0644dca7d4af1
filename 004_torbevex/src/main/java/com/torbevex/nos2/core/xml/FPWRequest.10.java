/*
 * Counts how many operations a phase typology still has to do, either for a whole job or for one
 * item. It picks a named SQL query from the XML query properties according to an operations-number
 * keyword and reads one integer from the result. Both methods borrow a connection from the
 * database manager, run one or more prepared statements, and release everything in a finally
 * block. For a job, the categories in the phase typology's exclude list become an extra SQL
 * condition, and the count that condition matches is subtracted for machinings and for piece
 * keywords. Failures are logged and the count reached so far is returned.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class FPWRequest {

	/**
	 * When null, each caught exception is printed with printStackTrace instead of being logged.
	 */
	private Logger m_oLogger = null;
	/**
	 * Supplies connections; a null connection from getConnection makes either method return 0
	 * without running any query.
	 */
	private DatabaseManager m_oDatabaseManager = null;

	// XML SQL Properties
	private XMLQueryProperties m_oXMLSqlProperties = null;

	/**
	 * Retrieves the total remaining operations for a phasetypology in a job.
	 *
	 * @param sJobId
	 *            The id of the job.
	 * @param sPhaseTypologyId
	 *            The id of the phase typology.
	 * @param sOperationsNumber
	 *            The type of operation(s) to be calculated.
	 * @param isCustomerOrder
	 *            Flag indicating whether the job is a customer order
	 * @return The total amount of operations.
	 */
	private int getJobPhaseTypologyOperationsTodo(String sJobId, String sPhaseTypologyId, String sOperationsNumber, boolean isCustomerOrder) {
		// Stays 0 when no connection is available, when a query returns no rows, or when an
		// exception is thrown before any assignment.
		int iOperationsTodo = 0;

		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		String sSqlQuery = "";
		ResultSet oPhases = null;

		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			// A null sOperationsNumber throws on the first equalsIgnoreCase call and is caught
			// below, so the method returns 0 and still releases the connection.
			try {
				// if number of operations to be set is 1
				if (sOperationsNumber.equalsIgnoreCase("1")) {
					iOperationsTodo = 1;
				} else {
					// if the operations number is the number of subphases
					if (sOperationsNumber.equalsIgnoreCase("subphases")) {
						// Customer orders use the CO variant of each subphase query; both variants
						// bind the phase typology id first and the job id second.
						if(!isCustomerOrder)
							sSqlQuery = m_oXMLSqlProperties.getProperty("select_subphases");
						else
							sSqlQuery = m_oXMLSqlProperties.getProperty("select_subphasesCO");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sPhaseTypologyId);
						oPreparedStatement.setString(2, sJobId);
						oPhases = oPreparedStatement.executeQuery();
						// If several rows come back, only the value of the last row is kept,
						// because each row overwrites the count.
						while (oPhases.next()) {
							iOperationsTodo = oPhases.getInt("num_subphases");
						}
					} else // if the operations number is the number of final subphases
					if (sOperationsNumber.equalsIgnoreCase("final_subphases")) {
						if(!isCustomerOrder)
							sSqlQuery = m_oXMLSqlProperties.getProperty("select_final_subphases");
						else
							sSqlQuery = m_oXMLSqlProperties.getProperty("select_final_subphasesCO");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sPhaseTypologyId);
						oPreparedStatement.setString(2, sJobId);
						oPhases = oPreparedStatement.executeQuery();
						while (oPhases.next()) {
							iOperationsTodo = oPhases.getInt("num_subphases");
						}
					} else // if the operations number is the number of items
					if (sOperationsNumber.equalsIgnoreCase("items")) {
						sSqlQuery = isCustomerOrder?
						             m_oXMLSqlProperties.getProperty("get_customer_order_num_items"):
						             m_oXMLSqlProperties.getProperty("select_num_items");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sJobId);
						oPhases = oPreparedStatement.executeQuery();
						while (oPhases.next()) {
							iOperationsTodo = oPhases.getInt("num_items");
						}
					} else {
						// check if the phase in the job is involved in an exclude list
						String sExcludeList = "";
						// The exclude list is read for every keyword other than 1, subphases,
						// final_subphases and items, but it is only applied for machinings,
						// pieces, subpieces and pieces_and_subpieces.
						sSqlQuery = m_oXMLSqlProperties.getProperty("get_exclude_list");
						oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
						oPreparedStatement.setString(1, sPhaseTypologyId);
						oPhases = oPreparedStatement.executeQuery();
						while (oPhases.next()) {
							// isLast suppresses the trailing separator, so categories A and B give
							// "c.category_id = 'A'  or c.category_id = 'B' ".
							sExcludeList += "c.category_id = '" + oPhases.getString("category_id") + "' " + (oPhases.isLast()? "" : " or ");
						}

						// if the operations number is the number of machinings of the job
						if (sOperationsNumber.equalsIgnoreCase("machinings")) {
							sSqlQuery = isCustomerOrder?
							                  m_oXMLSqlProperties.getProperty("select_customer_order_num_machinings"):
							                  m_oXMLSqlProperties.getProperty("select_num_machinings");
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sJobId);
							oPhases = oPreparedStatement.executeQuery();
							while (oPhases.next()) {
								// Reads the first column by index rather than by name, so the
								// configured query must put the count first.
								iOperationsTodo = oPhases.getInt(1);
							}
							// subtracting the exclude list
							if (!sExcludeList.equals("")) {
								// The or-chain is wrapped in one parenthesised condition and
								// appended to the end of the configured query text, so that query
								// must end where an extra and-condition on alias c is valid.
								sExcludeList = " and ( " + sExcludeList + " )";
								int iExcludedPieces = 0;
								sSqlQuery = isCustomerOrder
								              ? m_oXMLSqlProperties.getProperty("select_num_machinings_exclude_list_co")
								              : m_oXMLSqlProperties.getProperty("select_num_machinings_exclude_list");
								sSqlQuery += sExcludeList;
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1, sJobId);
								oPhases = oPreparedStatement.executeQuery();
								while (oPhases.next()) {
									iExcludedPieces = oPhases.getInt(1);
								}
								// Example: 40 machinings, of which 6 fall in excluded categories,
								// gives 40 - 6 = 34.
								iOperationsTodo -= iExcludedPieces;
							}
						} else // if the operation is not machining
						{
							// Both stay empty for an unrecognised keyword, and the bom-by-level
							// query then still runs with two empty parameters.
							String sParam1 = "";
							String sParam2 = "";

							// This is the default query; only the three numeric-code keywords
							// replace it with the by-category query.
							sSqlQuery = isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_num_bom_by_level_co")
									: m_oXMLSqlProperties.getProperty("select_num_bom_by_level");

							// if we want to count pieces
							if (sOperationsNumber.equalsIgnoreCase("pieces")) {
								sParam1 = sParam2 = "piece";
							} else if (sOperationsNumber.equalsIgnoreCase("subpieces")) {
								sParam1 = sParam2 = "subpiece";
							} else if (sOperationsNumber.equalsIgnoreCase("frames")) {
								sParam1 = sParam2 = "frame";
							} else if (sOperationsNumber.equalsIgnoreCase("sashes")) {
								sParam1 = sParam2 = "sash";
							} else if (sOperationsNumber.equalsIgnoreCase("glasses")) {
								sParam1 = sParam2 = "glass";
							} else if (sOperationsNumber.equalsIgnoreCase("panels")) {
								sParam1 = sParam2 = "panel";
							} else if (sOperationsNumber.equalsIgnoreCase("frames_and_sashes")) {
								// Combined keywords put one value in each placeholder so that a
								// single query can match both; here sash is bound first and frame
								// second.
								sParam1 = "sash";
								sParam2 = "frame";
							} else if (sOperationsNumber.equalsIgnoreCase("pieces_and_subpieces")) {
								sParam1 = "piece";
								sParam2 = "subpiece";
							} else if (sOperationsNumber.equalsIgnoreCase("mullions")) {
								// The code is bound unchanged as both parameters of the
								// by-category query rather than the bom-level query.
								sParam1 = sParam2 = "8060";
								sSqlQuery = isCustomerOrder
								              ? m_oXMLSqlProperties.getProperty("select_job_piece_by_category_co")
								              : m_oXMLSqlProperties.getProperty("select_job_piece_by_category");
							} else if (sOperationsNumber.equalsIgnoreCase("transoms")) {
								sParam1 = sParam2 = "8070";
								sSqlQuery = isCustomerOrder
								              ? m_oXMLSqlProperties.getProperty("select_job_piece_by_category_co")
								              : m_oXMLSqlProperties.getProperty("select_job_piece_by_category");
							} else if (sOperationsNumber.equalsIgnoreCase("mullions_and_transoms")) {
								sParam1 = "8060";
								sParam2 = "8070";
								sSqlQuery = isCustomerOrder
								              ? m_oXMLSqlProperties.getProperty("select_job_piece_by_category_co")
								              : m_oXMLSqlProperties.getProperty("select_job_piece_by_category");
							} else if (sOperationsNumber.equalsIgnoreCase("mullions_facade")) {
								sParam1 = sParam2 = "mullion_facade";
							} else if (sOperationsNumber.equalsIgnoreCase("transoms_facade")) {
								sParam1 = sParam2 = "transom_facade";
							} else if (sOperationsNumber.equalsIgnoreCase("mullions_facade_and_transoms_facade")) {
								sParam1 = "mullion_facade";
								sParam2 = "transom_facade";
							}

							// Every branch binds the job id, sParam1 and sParam2 in that order, so
							// the chosen query must take exactly these three placeholders.
							oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
							oPreparedStatement.setString(1, sJobId);
							oPreparedStatement.setString(2, sParam1);
							oPreparedStatement.setString(3, sParam2);

							oPhases = oPreparedStatement.executeQuery();
							while (oPhases.next()) {
								iOperationsTodo = oPhases.getInt(1);
							}

							// subtract the pieces included in the exclude list (if applicable)
							if ( (sOperationsNumber.equalsIgnoreCase("pieces") || sOperationsNumber.equalsIgnoreCase("subpieces") || sOperationsNumber.equalsIgnoreCase("pieces_and_subpieces")) 
								&& !sExcludeList.equals("")) {
								// Only the piece keywords reach this subtraction; frames, sashes,
								// glasses, panels and the code keywords keep the full count. The
								// list is wrapped only once, because this branch and the
								// machinings branch exclude each other.
								sExcludeList = " and ( " + sExcludeList + " )";
								int iExcludedPieces = 0;
								sSqlQuery = isCustomerOrder
								              ? m_oXMLSqlProperties.getProperty("select_num_pieces_exclude_list_co")
								              : m_oXMLSqlProperties.getProperty("select_num_pieces_exclude_list");
								sSqlQuery += sExcludeList;
								oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
								oPreparedStatement.setString(1, sJobId);
								oPreparedStatement.setString(2, sParam1);
								oPreparedStatement.setString(3, sParam2);
								oPhases = oPreparedStatement.executeQuery();
								while (oPhases.next()) {
									iExcludedPieces = oPhases.getInt(1);
								}
								// The excluded query binds the same two parameters as the total,
								// so both counts cover the same levels before one is subtracted
								// from the other.
								iOperationsTodo -= iExcludedPieces;
							}
						}
					}
				}
			} catch (Exception oException) {
				// The count assigned before the failure is returned; for example, if the exclude
				// query fails, the unreduced total comes back.
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error in getJobPhaseTypologyOperationsTodo ", oException);
				else
					oException.printStackTrace();
			} finally {
				// Each release step has its own try, so a failure while closing one resource does
				// not skip the later steps, above all returning the connection.
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);
					else
						oException.printStackTrace();
				}

				try {
					if (oPhases != null)
						oPhases.close();
					oPhases = null;
				} catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPhases.close ", oException);
					else
						oException.printStackTrace();
				}

				try {
					// Runs whenever a connection was obtained, including after an exception in the
					// body.
					m_oDatabaseManager.closeConnection(oConnection);
				} catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);
					else
						oException.printStackTrace();
				}
			}
		}

		// Callers cannot tell a real zero apart from a missing connection or a failed query.
		return iOperationsTodo;
	}

	/**
	 * Retrieves the total remaining operations for a phasetypology in an item.
	 *
	 * @param sItemId
	 *            The id of the item.
	 * @param sItemBarcode
	 *            The barcode of the item.
	 * @param sOperationsNumber
	 *            The type of operation(s) to be calculated.
	 * @param iQuantity
	 *            The total quantity of the item.
	 * @return The total amount of operations.
	 */
	private int getItemPhaseTypologyOperationsTodo(String sItemId, String sItemBarcode, String sOperationsNumber, int iQuantity) {
		// Stays 0 when no connection is available or when the query fails before assigning a
		// value.
		int iOperationsTodo = 0;

		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		String sSqlQuery = "";
		ResultSet oPhases = null;

		if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
			try {
				// A connection is taken even for the 1 and items keywords, which need no query and
				// return 1 or iQuantity directly.
				if (sOperationsNumber.equalsIgnoreCase("1")) {
					// if the operations number to be set is 1
					iOperationsTodo = 1;
				} else if (sOperationsNumber.equalsIgnoreCase("items")) {
					// if the operations number is the total quantity of the item
					iOperationsTodo = iQuantity;
				} else if (sOperationsNumber.equalsIgnoreCase("machinings")) {
					// if the operations number is the number of machinings of the item
					sSqlQuery = m_oXMLSqlProperties.getProperty("select_item_num_machinings");
					// Both item queries bind the item id first and the barcode second.
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sItemId);
					oPreparedStatement.setString(2, sItemBarcode);
					oPhases = oPreparedStatement.executeQuery();
					// The last row wins; with no rows the count stays 0.
					while (oPhases.next()) {
						iOperationsTodo = oPhases.getInt(1);
					}
				} else {
					// if the operations number is the number of pieces of the item
					sSqlQuery = m_oXMLSqlProperties.getProperty("select_num_bom_item_pieces");
					// Any keyword other than 1, items or machinings falls through to the bom piece
					// count, so job keywords such as frames or subphases also yield the item's
					// piece total here.
					oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
					oPreparedStatement.setString(1, sItemId);
					oPreparedStatement.setString(2, sItemBarcode);
					oPhases = oPreparedStatement.executeQuery();
					while (oPhases.next()) {
						iOperationsTodo = oPhases.getInt(1);
					}
				}
			} catch (Exception oException) {
				// No exclude list is applied to items, so this method only logs the failure and
				// returns what it had so far.
				if (m_oLogger != null)
					m_oLogger.LogThrown("Error in getItemPhaseTypologyOperationsTodo ", oException);
				else
					oException.printStackTrace();
			} finally {
				// Release mirrors the job method: statement, then result set, then connection,
				// each guarded separately.
				try {
					if (oPreparedStatement != null)
						oPreparedStatement.close();
					oPreparedStatement = null;
				} catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPreparedStatement.close ", oException);
					else
						oException.printStackTrace();
				}

				try {
					if (oPhases != null)
						oPhases.close();
					oPhases = null;
				} catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during oPhases.close ", oException);
					else
						oException.printStackTrace();
				}

				try {
					m_oDatabaseManager.closeConnection(oConnection);
				} catch (Exception oException) {
					if (m_oLogger != null)
						m_oLogger.LogThrown("Error during m_oDatabaseManager.closeConnection( oConnection ) ", oException);
					else
						oException.printStackTrace();
				}
			}
		}

		// Returns iQuantity unchanged for items, so a zero or negative quantity passes straight
		// through.
		return iOperationsTodo;
	}

}
