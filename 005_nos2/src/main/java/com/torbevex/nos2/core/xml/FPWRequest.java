/*
 * Answers XML requests by building an XML response document and writing it with
 * XMLUtilities.makeResponse into the configured output folder. handleRequest sends a root tag of
 * FPW_READ_REQUEST to handleGetRequest and every other root tag to handlePostRequest. The read
 * path runs one query per child element. A recognised name goes to a dedicated builder; any other
 * name is looked up as SQL text in the XMLQueryProperties. The builders combine several keyed SQL
 * statements and call the operation-counting helpers. Every method that touches the database,
 * helpers included, takes its own connection from the DatabaseManager and gives it back in
 * finally.
 */
package com.torbevex.nos2.core.xml;

import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.query.XMLQueryProperties;
import com.torbevex.nos2.util.Logger;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * handleRequest is the only public method. Each private builder returns a list of JDOM elements,
 * or null after an error it has already logged, and handleGetRequest appends every non-empty list
 * to its single output root.
 */
public class FPWRequest {

    public static final int m_iWINID_NOT_ENABLED = 48;
    public static final int m_iNOTIFICATION_SENT = 64;
    public static final int m_iNOTIFICATION_NOT_SENT = 65;
    public static final int m_iNOTIFICATION_REFUSED = 66;
    public static final int m_iNOTIFICATION_ATTACH_NOT_FOUND = 67;
    /**
     * Child logger set in the constructor. Several paths call it without a null check, so it has
     * to stay set for the whole life of the instance.
     */
    private Logger m_oLogger = null;
    /**
     * Folder handed to makeResponse for both the normal response and the KO response, so both land
     * in the same place.
     */
    private String m_sOutFolderName = "";
    private DatabaseManager m_oDatabaseManager = null;
    private XMLQueryProperties m_oXMLSqlProperties = null;
    /**
     * Uses the pattern yyyy-MM-dd HH:mm:ss. It parses the expected_start and expected_end texts of
     * a planning request and renders epoch-millisecond start and end values in the read responses,
     * where a value of 0 is shown as empty text instead.
     */
    private SimpleDateFormat m_oExtendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Date-only pattern that parses the end_date attribute of a job_planning request. The read
     * builders create their own local formatter with the same pattern each time they parse a PARAM
     * date.
     */
    private SimpleDateFormat m_oSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Configuration singleton. Its isAllEvents flag decides whether the three workstation builders
     * read and advance the stored timestamp of the previous call for their request name.
     */
    private NOS2Configuration m_oNOS2Configuration = null;

    /**
     * Stores the given collaborators without checking them. Both request handlers ask the database
     * manager for a connection first, and every query text comes from the query properties, so
     * neither may be null when a request arrives.
     */
    public FPWRequest(Logger oLogger, String sOutFolderName, DatabaseManager oDatabaseManager, XMLQueryProperties oXMLSqlProperties) {
        // m_oLogger refers to a newly built child logger named WebRequest, never directly to the
        // instance the caller passed in.
        m_oLogger = new Logger("WebRequest", oLogger);
        m_sOutFolderName = sOutFolderName;
        m_oDatabaseManager = oDatabaseManager;
        m_oXMLSqlProperties = oXMLSqlProperties;
        m_oNOS2Configuration = NOS2Configuration.getInstance();
    }

    /**
     * Returns the result of makeResponse for the document it writes. The read tag is matched
     * case-insensitively, so fpw_read_request is read too; any other tag, known or not, goes to
     * the post handler. If building or writing throws, a NOS2_WEB_RESPONSE whose RESULT is KO plus
     * the message is written under the same file name. If that second attempt also throws, the
     * method logs and returns true, so false can only come from makeResponse itself returning
     * false.
     */
    public boolean handleRequest(Document oDocument, String sFilename) {
        boolean isResultOk = true;
        Element oRootElement = oDocument.getRootElement();
        Document oOutputDocument = null;
        // Created per call from the same database manager, query properties and logger. In this
        // method it is used only to write the response file.
        XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);

        String sRootTag = oRootElement.getName();
        Element oOutputRootElement = null;
        try {
            if (sRootTag.equalsIgnoreCase("FPW_READ_REQUEST")) {
                // The whole document is passed on; handleGetRequest reads the root's query
                // children and its lang attribute itself.
                oOutputRootElement = handleGetRequest(oDocument);
            } else {
                // The root tag is handed over so the post handler can choose its action from it.
                oOutputRootElement = handlePostRequest(oDocument, sRootTag);
            }
            // The handlers return a bare root element, which is wrapped here in a new Document so
            // makeResponse receives a complete tree to write.
            oOutputDocument = new Document(oOutputRootElement);
            // Scrive il file XML.
            isResultOk = oUtil.makeResponse(oOutputDocument, sFilename, m_sOutFolderName);
        } catch (Exception e) {
            // Any exception from the handlers, from wrapping the element or from the first write
            // ends up here and is answered with a one-element KO response instead of the normal
            // one.
            try {
                Element oRootErrorElement = new Element("NOS2_WEB_RESPONSE");
                Element oResultErrorElement = new Element("RESULT");
                // getMessage may be null, in which case the text becomes KO : null.
                oResultErrorElement.setText("KO : " + e.getMessage());
                oRootErrorElement.setContent(oResultErrorElement);
                oOutputDocument = new Document(oRootErrorElement);

                // Written under the request's own file name, the same name the normal response
                // would have used.
                isResultOk = oUtil.makeResponse(oOutputDocument, sFilename, m_sOutFolderName);
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error in handleReadRequest ", e);
                } else {
                    e.printStackTrace();
                }
            } catch (Exception ee) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error in handleReadRequest ", ee);
                } else {
                    ee.printStackTrace();
                }
                // Reached only when the KO response itself could not be built or written. The
                // method still reports true to its caller in that case.
                isResultOk = true;
            }
        }
        return isResultOk;
    }

    /**
     * Runs every child of the root as one query and collects the rows of all of them under one
     * output root. The root is named after the first query: a request with job_times followed by
     * phases_list answers with result_job_times holding row1 elements and then PHASE elements. The
     * first exception inside the loop stops the remaining queries, and FPW_RESPONSE with a single
     * KO RESULT is returned instead of the rows. With no connection, or with a root that has no
     * children, the method returns null.
     */
    private Element handleGetRequest(Document oDocument) {

        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        Element oRootElement = oDocument.getRootElement();
        Element oResultElement = new Element("RESULT");
        oResultElement.setText("OK");

        // Gestione errori
        boolean isError = false;
        // Error reply. setContent replaces all children, so the element always carries exactly one
        // RESULT holding the last message written to it.
        Element oRootErrorElement = new Element("FPW_RESPONSE");
        Element oResultErrorElement = new Element("RESULT");
        Element oOutputRootElement = null;
        java.sql.Connection oConnection = null;
        // Needed only by the generic branch, which uses it for parameter substitution and for
        // turning result rows into elements.
        XMLUtilities oUtil = new XMLUtilities(m_oDatabaseManager, m_oXMLSqlProperties, m_oLogger);
        // The connection taken here stays open while the named builders run, and they open further
        // connections of their own.
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {

                // Language attribute. It reaches only RsToDoc2, so the named builders ignore it.
                String sLang = oRootElement.getAttributeValue("lang");
                List oQueriesList = oRootElement.getChildren();
                if (null != oQueriesList && !oQueriesList.isEmpty()) {
                    int iNumQuery = 0;
                    // iNumQuery advances in the loop header. RsToDoc2 therefore receives the
                    // zero-based position of the query among the root's children, for example 1
                    // for the second query.
                    for (Iterator oQueriesListIterator = oQueriesList.iterator(); oQueriesListIterator.hasNext(); iNumQuery++) {
                        try {
                            List oRowsList = new ArrayList();
                            Element oQueryElement = (Element) oQueriesListIterator.next();
                            // A query without a name attribute gives null here. The output root
                            // then becomes result_null, and the first equalsIgnoreCase call below
                            // throws; the inner catch turns that into a KO response.
                            String sQueryName = oQueryElement.getAttributeValue("name");
                            if (oOutputRootElement == null) {
                                oOutputRootElement = new Element("result_" + sQueryName);
                            }

                            // Names are compared case-insensitively. job_times reads only the
                            // first PARAM child, as the job id, and asks for all-time figures
                            // rather than today's.
                            if (sQueryName.equalsIgnoreCase("job_times")) {
                                oRowsList = getJobTimes(oQueryElement.getChild("PARAM"), false);
                            } else if (sQueryName.equalsIgnoreCase("job_item_times")) {
                                // Passing no date selects the unfiltered event queries inside
                                // getJobItemsTimes.
                                oRowsList = getJobItemsTimes(oQueryElement.getChild("PARAM"), null);
                            } else if (sQueryName.equalsIgnoreCase("workstation_job_times")) {
                                // The query name is also bound as the key of the stored last-call
                                // timestamp, with the casing the request used.
                                oRowsList = getWorkstationTimes(oQueryElement.getChildren("PARAM"), sQueryName);
                            } else if (sQueryName.equalsIgnoreCase("workstation_job_items_times")) {
                                // Passes the literal rather than the request's name, so the
                                // timestamp key is lower case even when the request spelt the name
                                // in another casing.
                                oRowsList = getWorkstationItemsTimes(oQueryElement.getChildren("PARAM"), "workstation_job_items_times");
                            } else if (sQueryName.equalsIgnoreCase("all_workstation_job_times")) {
                                oRowsList = getAllWorkstationTimes(oQueryElement.getChildren("PARAM"), sQueryName);
                            } else if (sQueryName.equalsIgnoreCase("all_jobs_times")) {
                                // Takes no parameters; any PARAM children of this query are
                                // ignored.
                                oRowsList = getAllJobTimes();
                            } else if (sQueryName.equalsIgnoreCase("all_jobs_items_times")) {
                                oRowsList = getAllJobItemsTimes(oQueryElement.getChildren("PARAM"));
                            } else if (sQueryName.equalsIgnoreCase("phases_list")) {
                                oRowsList = getPhases();
                            } else {
                                // Any other name is used as a key into the query properties, so a
                                // new read query needs only a new property entry and no change
                                // here.
                                List oParamList = null;
                                oParamList = oQueryElement.getChildren("PARAM");

                                if (m_oLogger != null) {
                                    m_oLogger.LogDebug("QUERY = " + sQueryName);
                                }
                                // Query caricata da properties.
                                sSqlQuery = m_oXMLSqlProperties.getProperty(sQueryName);
                                // Preparo la query con eventuali parametri.
                                if ((oParamList != null) && (!oParamList.isEmpty())) {
                                    // The statement below gets no bind calls, so the text returned
                                    // by setParameters must already be complete SQL.
                                    sSqlQuery = oUtil.setParameters(sSqlQuery, oParamList);
                                }

                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oResultSet = oPreparedStatement.executeQuery();
                                // Converts the rows to elements, passing the query's position and
                                // name along with the language.
                                oRowsList = oUtil.RsToDoc2(oResultSet, iNumQuery, sQueryName, sLang);
                            }

                            // The named builders catch their own failures and return null. A
                            // failing builder therefore lands here as an empty response and does
                            // not make the request KO; only exceptions thrown out of this block
                            // do.
                            if (null != oRowsList && !oRowsList.isEmpty()) {
                                oOutputRootElement.addContent(oRowsList);
                                if (m_oLogger != null) {
                                    m_oLogger.LogDebug("Web response have been correctly created");
                                }
                            } else {
                                if (m_oLogger != null) {
                                    m_oLogger.LogDebug("Query returned an empty response");
                                }
                            }
                        } catch (Exception e) {
                            // From here on the KO element is returned, even if earlier queries had
                            // already added rows to the output root.
                            isError = true;
                            oResultErrorElement.setText("KO : " + e.getMessage());
                            oRootErrorElement.setContent(oResultErrorElement);
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("ERROR in webRequest ", e);
                            } else {
                                e.printStackTrace();
                            }
                            // Stops at the first failing query; later queries in the same request
                            // are never run.
                            break;
                        }
                    }

                }
            } catch (Exception e) {
                // Covers failures outside the per-query try and produces the same KO reply.
                isError = true;
                oResultErrorElement.setText("KO : " + e.getMessage());
                oRootErrorElement.setContent(oResultErrorElement);
            } finally {
                // Closes whatever statement and result set the generic branch left, then returns
                // the connection. Each step has its own try, so one failing close does not keep
                // the later steps from running.
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oResultSet) {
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
                    // The connection goes back through the manager on every path, including after
                    // errors.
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

        if (!isError) {
            return oOutputRootElement;
        } else {
            return oRootErrorElement;
        }
    }

    /* Gestisce le POST request. */
    private Element handlePostRequest(Document oDocument, String sRootTag) {
        // Only the job_planning root tag does any work; for any other tag, or without a
        // connection, null is returned. A planning request deletes the job's existing phase rows,
        // optionally updates the job's end date, and then inserts one row for each phase found
        // under each category listed in the request. The statements run one after another on one
        // connection, and this method issues no commit or rollback of its own.
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        Element oRootElement = oDocument.getRootElement();
        Element oResultElement = new Element("RESULT");
        oResultElement.setText("OK");

        // Gestione errori
        boolean isError = false;
        // Error reply shared by every failure in this method; setContent keeps only the latest
        // RESULT.
        Element oRootErrorElement = new Element("FPW_RESPONSE");
        Element oResultErrorElement = new Element("RESULT");
        Element oOutputRootElement = null;
        java.sql.Connection oConnection = null;
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {
                // The tag match is case-insensitive, so JOB_PLANNING is accepted as well.
                if (sRootTag.equalsIgnoreCase("job_planning")) {
                    // Success root. When no error was flagged, the caller receives it with a
                    // single RESULT child set to OK.
                    oOutputRootElement = new Element("FPW_JOB_PALNNING_RESPONSE");
                    String sJobId = oRootElement.getAttributeValue("job_id");
                    // Optional yyyy-MM-dd value. If it cannot be parsed, ParseException reaches
                    // the outer catch after the delete below has already run.
                    String sEndDate = oRootElement.getAttributeValue("end_date");
                    // A missing or empty job_id skips every write; the message goes to the log and
                    // to the error element.
                    if ((sJobId != null) && (!sJobId.equals(""))) {
                        // Cancello i tempi dalla tabella customer_order_x_phases
                        sSqlQuery = m_oXMLSqlProperties.getProperty("delete_customer_order_x_phases");
                        // The job's existing phase rows are removed first, so the inserts below
                        // replace the previous plan instead of adding to it.
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sJobId);
                        oPreparedStatement.execute();
                        oPreparedStatement.close();

                        if ((sEndDate != null) && (!sEndDate.equals(""))) {
                            // Midnight of the parsed day in the default time zone becomes the
                            // java.sql.Date bound as the first parameter of the update.
                            Date oEndDate = new Date(m_oSimpleDateFormat.parse(sEndDate).getTime());
                            sSqlQuery = m_oXMLSqlProperties.getProperty("update_job_end_date");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            oPreparedStatement.setDate(1, oEndDate);
                            oPreparedStatement.setString(2, sJobId);
                            oPreparedStatement.execute();
                            oPreparedStatement.close();
                        }

                        // Only direct children named phase, matched case-sensitively, are read.
                        List oPhases = oRootElement.getChildren("phase");
                        for (Iterator oPhaseIterator = oPhases.iterator(); oPhaseIterator.hasNext();) {
                            Element oPhaseElement = (Element) oPhaseIterator.next();
                            String sPhaseCategoryId = oPhaseElement.getAttributeValue("id");
                            // expected_time is required. A missing element throws
                            // NullPointerException and non-numeric text throws
                            // NumberFormatException; both end in a KO response from the outer
                            // catch.
                            long lTime = Long.parseLong(oPhaseElement.getChild("expected_time").getText());
                            String sExpactedStart = oPhaseElement.getChildText("expected_start");
                            String sExpactedEnd = oPhaseElement.getChildText("expected_end");
                            // resources defaults to 1 when it is absent or not an integer. The
                            // catch covers both cases, because Integer.valueOf throws
                            // NumberFormatException for null as well as for bad digits.
                            int iResources = 1;
                            try {
                                iResources = Integer.valueOf(oPhaseElement.getChildText("resources"));
                            } catch (Exception e) {
                                iResources = 1;
                            }
                            // The expected time is split across the resources with integer
                            // division: 7200 over 3 gives 2400 and 100 over 3 gives 33. A count of
                            // 0 leaves the time unchanged.
                            if (iResources != 0) {
                                lTime = lTime / iResources;
                            }
                            // Both stay 0 when expected_start is absent, and in that case no row
                            // is inserted for the phase at all.
                            Long lStartTime = 0L;
                            Long lEndTime = 0L;
                            // expected_end is parsed only on this branch. An absent expected_end
                            // makes parse throw, and the outer catch reports it as KO.
                            if ((sExpactedStart != null) && (!sExpactedStart.equals(""))) {
                                lStartTime = m_oExtendDateFormat.parse(sExpactedStart).getTime();
                                lEndTime = m_oExtendDateFormat.parse(sExpactedEnd).getTime();
                                // Logs end minus start in milliseconds. The category id must be
                                // present here, because toUpperCase would otherwise throw.
                                m_oLogger.LogInfo("TOTAL TIME " + sPhaseCategoryId.toUpperCase() + " = " + String.valueOf(lEndTime - lStartTime));
                                // Only SQLException is caught here. A database error for one
                                // category marks the request KO, but the loop goes on with the
                                // next phase.
                                try {
                                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_phase_by_category");
                                    // The same variables still hold the lookup of the previous
                                    // phase, so they are closed before being reassigned.
                                    if (oResultSet != null) {
                                        oResultSet.close();
                                    }
                                    if (oPreparedStatement != null) {
                                        oPreparedStatement.close();
                                    }
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    oPreparedStatement.setString(1, sPhaseCategoryId);
                                    oResultSet = oPreparedStatement.executeQuery();
                                    // A category with no matching phases inserts nothing and
                                    // raises no error.
                                    while (oResultSet.next()) {
                                        String sPhaseId = oResultSet.getString("id");
                                        sSqlQuery = m_oXMLSqlProperties.getProperty("insert_customer_order_x_phases");
                                        // A fresh insert statement is used for each phase row and
                                        // closed in finally, even when execute throws.
                                        PreparedStatement oInsertStatement = oConnection.prepareStatement(sSqlQuery);
                                        try {
                                            oInsertStatement.setString(1, sPhaseId);
                                            oInsertStatement.setString(2, sJobId);
                                            // Bound in order: phase id, job id, per-resource time,
                                            // then start and end as timestamps built from the
                                            // parsed milliseconds.
                                            oInsertStatement.setLong(3, lTime);
                                            oInsertStatement.setTimestamp(4, new Timestamp(lStartTime));
                                            oInsertStatement.setTimestamp(5, new Timestamp(lEndTime));
                                            oInsertStatement.execute();
                                        } finally {
                                            oInsertStatement.close();
                                        }
                                    }
                                } catch (SQLException sqle) {
                                    sqle.printStackTrace();
                                    // Manca la fase su FP workshop.
                                    m_oLogger.LogInfo("phase_id not present in FPWorkshop " + sPhaseCategoryId);
                                    isError = true;
                                    oResultErrorElement.setText("KO : " + sqle.getMessage());
                                    oRootErrorElement.setContent(oResultErrorElement);
                                }
                            }
                        }
                        // JDBC defines close on an already closed statement as a no-op. That
                        // covers the case where the last statement used was already closed after
                        // the delete or the end-date update.
                        oPreparedStatement.close();

                        // This element is returned only when isError stayed false; after a failure
                        // the error element is returned and this one is dropped.
                        oResultElement.setText("OK");
                        oOutputRootElement.addContent(oResultElement);

                    } else {
                        String sError = "ERRORE in importazione planning commessa: id commessa non valido o nullo";
                        m_oLogger.LogError(sError);
                        oResultErrorElement.setText("KO : " + sError);
                        oRootErrorElement.setContent(oResultErrorElement);
                    }
                }
            } catch (Exception e) {
                // Catches parse errors, missing elements and SQL errors outside the per-category
                // try, and marks the whole request KO.
                isError = true;
                oResultErrorElement.setText("KO : " + e.getMessage());
                oRootErrorElement.setContent(oResultErrorElement);
            } finally {
                // Same cleanup as the read path: statement, then result set, then the connection,
                // each guarded separately.
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oResultSet) {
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

        if (!isError) {
            return oOutputRootElement;
        } else {
            return oRootErrorElement;
        }
    }

    /**
     * Builds one row1 element per phase of the job whose id is the element's text. Each row
     * carries the phase's earliest start, latest end, summed duration, done operations, completed
     * flag and the job's barcode. The id is looked up first as a job and then as a customer order,
     * which switches the event queries to their _co variants. forToday binds the current date into
     * the event and done-count queries. Rows with zero summed time are left out, and an error
     * outside the per-phase try returns null.
     */
    private List getJobTimes(Element oRowElement, boolean forToday) {
        List<Element> oRowlist = new ArrayList<Element>();
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        ResultSet oResultSet3 = null;
        // Collects every statement prepared in this method, because the loops keep re-preparing
        // into the same variable; the finally block closes all of them.
        List<PreparedStatement> oStatements = new ArrayList<PreparedStatement>();

        java.sql.Connection oConnection = null;
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {
                String sJobId = oRowElement.getText();
                if (m_oLogger != null) {
                    m_oLogger.LogDebug("COMMESSA " + sJobId + ": tempi commessa...");
                }
                boolean isCustomerOrder = false;
                // Both stay 0 for a customer order or an unknown id, which makes the estimate
                // below fall back to the counting helper.
                int iNumPieces = 0;
                int iNumMachinings = 0;
                String sBarcode = "";
                // Recupero il numero di lavorazioni e di pezzi dalla commessa
                sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_2");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oStatements.add(oPreparedStatement);
                oPreparedStatement.setString(1, sJobId);
                oResultSet = oPreparedStatement.executeQuery();
                // Only the first matching job row is read.
                if (oResultSet.next()) {
                    m_oLogger.LogDebug("JOB TROVATO");
                    iNumMachinings = oResultSet.getInt("num_machinings");
                    iNumPieces = oResultSet.getInt("num_pieces");
                    sBarcode = oResultSet.getString("barcode");
                } else {
                    // A customer order supplies only its barcode; its pieces and machinings stay
                    // 0.
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_by_code");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oStatements.add(oPreparedStatement);
                    oPreparedStatement.setString(1, sJobId);
                    ResultSet oResultSet1 = oPreparedStatement.executeQuery();
                    if (oResultSet1.next()) {
                        isCustomerOrder = true;
                        sBarcode = oResultSet1.getString("barcode");
                    }
                }

                // Fasi e tipologie di fase.
                sSqlQuery = m_oXMLSqlProperties.getProperty("get_phases_and_typologies_fpw");
                // One row per phase, each with its phase typology id; each such row produces at
                // most one row1.
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oStatements.add(oPreparedStatement);
                oResultSet = oPreparedStatement.executeQuery();
                while (oResultSet.next()) {
                    String sPhaseId = oResultSet.getString("id");
                    String sPhaseTypologyId = oResultSet.getString("phase_typology_id");

                    // Zero stands for no event seen yet, which is why the minimum and maximum
                    // tests below treat 0 as unset.
                    long lStart = 0; // Data minima tra Start e End
                    long lEnd = 0; // Data massima tra Start e End
                    int iClosed = 0; // Fase completata o meno.
                    long lTime = 0; // Tempo trascorso per la tipologia di fase
                    int iPhasesCounter = 0; // Contatore di tipologie di fase da
                    // completare
                    int iPhasesClosedCounter = 0; // Contatore di tipologie di
                    // fase completate
                    int iPhaseTypologyExtimatedOperations = 0; // Operazioni stimate
                    // per la
                    // tipologia di
                    // fase corrente
                    int iPhaseTypologyOperations = 0; // Totale operazioni
                    // completate per la
                    // tipologia di fase
                    // corrente
                    ResultSet oResultSet1 = null;
                    // An error for one phase is logged here. The row1 for that phase is still
                    // built from whatever was accumulated before the failure.
                    try {
                        // Recupero le tipologie di fase
                        sSqlQuery = m_oXMLSqlProperties.getProperty("get_phasetypology");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oStatements.add(oPreparedStatement);
                        oPreparedStatement.setString(1, sPhaseTypologyId);
                        oResultSet1 = oPreparedStatement.executeQuery();
                        // Each typology row raises the number of closes the phase needs in order
                        // to count as completed.
                        while (oResultSet1.next()) {
                            iPhasesCounter++;
                            // Controllo il numero di operazioni fatte e totali

                            ResultSet oResultSet2 = null;
                            // Cerco data inizio e fine
                            Date oEventDate = null;
                            // oEventDate holds the current instant only for today's figures; null
                            // selects the all-time queries.
                            if (forToday) {
                                oEventDate = new Date(new java.util.Date(System.currentTimeMillis()).getTime());
                            }
                            try {
                                if (oEventDate == null) {
                                    // Both undated variants take the typology and the job twice,
                                    // in the order typology, job, typology, job.
                                    sSqlQuery = (isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_job_phase_typology_events_co") : m_oXMLSqlProperties.getProperty("select_job_phase_typology_events"));
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    oStatements.add(oPreparedStatement);
                                    oPreparedStatement.setString(1, sPhaseTypologyId);
                                    oPreparedStatement.setString(2, sJobId);
                                    oPreparedStatement.setString(3, sPhaseTypologyId);
                                    oPreparedStatement.setString(4, sJobId);
                                } else {
                                    // The dated variants take typology, job and date, and then the
                                    // same three again.
                                    sSqlQuery = (isCustomerOrder ? m_oXMLSqlProperties.getProperty("select_job_phase_typology_events_co_by_date") : m_oXMLSqlProperties.getProperty("select_job_phase_typology_events_by_date"));
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    oStatements.add(oPreparedStatement);
                                    oPreparedStatement.setString(1, sPhaseTypologyId);
                                    oPreparedStatement.setString(2, sJobId);
                                    oPreparedStatement.setDate(3, oEventDate);
                                    oPreparedStatement.setString(4, sPhaseTypologyId);
                                    oPreparedStatement.setString(5, sJobId);
                                    oPreparedStatement.setDate(6, oEventDate);
                                }
                                oResultSet2 = oPreparedStatement.executeQuery();

                                // Only the first row of the event query is used.
                                if (oResultSet2.next()) {
                                    long lPhaseTypologyStart = oResultSet2.getLong("start");
                                    long lPhaseTypologyEnd = oResultSet2.getLong("end");
                                    long lPhaseTypologyDuration = oResultSet2.getLong("duration");

                                    // Worked example: typology starts of 500 and then 300 leave
                                    // lStart at 300; ends of 2000 and then 2500 leave lEnd at
                                    // 2500; durations of 40 and 60 add up to an lTime of 100.
                                    if ((lStart == 0) || (lPhaseTypologyStart < lStart)) {
                                        lStart = lPhaseTypologyStart;
                                    }
                                    if ((lEnd == 0) || (lPhaseTypologyEnd > lEnd)) {
                                        lEnd = lPhaseTypologyEnd;
                                    }

                                    lTime += lPhaseTypologyDuration;

                                }
                            } catch (Exception e) {
                                if (m_oLogger != null) {
                                    m_oLogger.LogThrown("Error: ", e);
                                } else {
                                    e.printStackTrace();
                                }
                            } finally {
                                try {
                                    if (null != oResultSet2) {
                                        oResultSet2.close();
                                    }
                                    oResultSet2 = null;
                                } catch (Exception e) {
                                    if (m_oLogger != null) {
                                        m_oLogger.LogThrown("Error during oResultSet2.close ", e);
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Read after the event lookup, while oResultSet1 is still positioned
                            // on the current typology row.
                            String sOperationsNumberId = oResultSet1.getString("operations_number_id");
                            String sPhaseIdForClosing = oResultSet1.getString("phase_id");
                            int iCloseWhenStart = oResultSet1.getInt("close_when_start");
                            String sTimeId = oResultSet1.getString("time_category_id");

                            // ID_CUT uses the job's piece count and ID_MACHINING its machining
                            // count when that count is nonzero, so a job with 12 pieces gets an
                            // estimate of 12. Otherwise the helper counts the operations, here
                            // always with its customer-order flag set to true.
                            if ((sTimeId.equalsIgnoreCase("ID_CUT")) && (iNumPieces != 0)) {
                                iPhaseTypologyExtimatedOperations = iNumPieces;
                            } else if ((sTimeId.equalsIgnoreCase("ID_MACHINING")) && (iNumMachinings != 0)) {
                                iPhaseTypologyExtimatedOperations = iNumMachinings;
                            } else {
                                iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo(sJobId, sPhaseTypologyId, sOperationsNumberId, true);
                            }

                            // Counts done operations with the same today filter that was applied
                            // to the events.
                            iPhaseTypologyOperations = getJobPhaseTypologyOperationsDone(sJobId, sPhaseTypologyId, sOperationsNumberId, forToday, oEventDate);

                            // A typology closes when it has a nonzero estimate and at least that
                            // many done operations, for example 12 of 12. An estimate of 0 never
                            // closes.
                            if ((iPhaseTypologyExtimatedOperations != 0)
                                    && (iPhaseTypologyExtimatedOperations
                                    <= iPhaseTypologyOperations)) {
                                iPhasesClosedCounter++;
                            }
                            // A typology may name another phase whose own operations also close
                            // it; every row of that phase's data is checked.
                            if ((sPhaseIdForClosing != null) && (!sPhaseIdForClosing.equals(""))) {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_tipologia_fase_data");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oStatements.add(oPreparedStatement);
                                oPreparedStatement.setString(1, sPhaseIdForClosing);

                                ResultSet oPhase = oPreparedStatement.executeQuery();
                                while (oPhase.next()) {
                                    String sOperationsNumberId2 = oPhase.getString("operations_number_id");
                                    // With close_when_start equal to 2, a single done operation of
                                    // the other phase is enough.
                                    if (iCloseWhenStart == 2) {
                                        if (getJobPhaseTypologyOperationsDone(sJobId, sPhaseIdForClosing, sOperationsNumberId2, forToday, oEventDate) > 0) {
                                            iPhasesClosedCounter++;
                                        }
                                    } else {
                                        // Otherwise the other phase needs a nonzero to-do count no
                                        // larger than its done count. The to-do helper is called
                                        // twice here, and each call opens its own connection.
                                        if ((getJobPhaseTypologyOperationsTodo(sJobId, sPhaseIdForClosing, sOperationsNumberId2, true) != 0)
                                                && (getJobPhaseTypologyOperationsTodo(sJobId,
                                                sPhaseIdForClosing, sOperationsNumberId2, true)
                                                <= getJobPhaseTypologyOperationsDone(sJobId,
                                                sPhaseIdForClosing, sOperationsNumberId2, forToday, oEventDate))) {
                                            iPhasesClosedCounter++;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (m_oLogger != null) {
                            m_oLogger.LogThrown("Error: ", e);
                        } else {
                            e.printStackTrace();
                        }

                    } finally {
                        try {
                            if (null != oResultSet1) {
                                oResultSet1.close();
                            }
                            oResultSet1 = null;
                        } catch (Exception e) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error during oResultSet1.close ", e);
                            } else {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Controllo se la fase è completata.
                    if ((iPhasesCounter == iPhasesClosedCounter) && (iPhasesCounter != 0)) {
                        // Completed only when the number of closes equals the number of typology
                        // rows and at least one row existed. For example, 2 rows with 2 closes
                        // gives true, and 2 rows with 1 close gives false.
                        iClosed = 1;
                    }

                    // Children of row1 in order: job, phase, start, end, operations, completed,
                    // time, barcode. getAllJobTimes removes the job and phase children when it
                    // regroups the rows.
                    Element oTimeCategoryElement = new Element("row1");
                    Element oJobName = new Element("job");
                    oJobName.setText(sJobId);
                    oTimeCategoryElement.addContent(oJobName);
                    Element oPhase = new Element("phase");
                    oPhase.setText(sPhaseId);
                    oTimeCategoryElement.addContent(oPhase);
                    Element oStart = new Element("start");
                    // A zero epoch value renders as empty text; any other value renders as
                    // yyyy-MM-dd HH:mm:ss.
                    oStart.setText(lStart != 0 ? m_oExtendDateFormat.format(new Date(lStart)) : "");
                    oTimeCategoryElement.addContent(oStart);
                    Element oEnd = new Element("end");
                    oEnd.setText(lEnd != 0 ? m_oExtendDateFormat.format(new Date(lEnd)) : "");
                    oTimeCategoryElement.addContent(oEnd);
                    Element oOperations = new Element("operations");
                    // Holds the done count of the last typology row processed for this phase.
                    oOperations.setText(String.valueOf(iPhaseTypologyOperations));
                    oTimeCategoryElement.addContent(oOperations);
                    Element oState = new Element("completed");
                    oState.setText((iClosed == 1) ? "true" : "false");
                    oTimeCategoryElement.addContent(oState);
                    Element oTime = new Element("time");
                    oTime.setText(String.valueOf(lTime));
                    oTimeCategoryElement.addContent(oTime);
                    Element oBarcode = new Element("barcode");
                    oBarcode.setText(sBarcode);
                    oTimeCategoryElement.addContent(oBarcode);
                    // A phase with no accumulated duration is dropped, even if it counted as
                    // completed.
                    if (lTime != 0) {
                        oRowlist.add(oTimeCategoryElement);
                    }
                }
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("ERROR in getJobTimes ", e);
                } else {
                    e.printStackTrace();
                }
                // handleGetRequest treats this null as an empty response, not as an error.
                oRowlist = null;
            } finally {
                // Closes the last statement and result set, then every tracked statement, then
                // returns the connection, each step inside its own try.
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oResultSet) {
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
                    if (null != oResultSet3) {
                        oResultSet3.close();
                    }
                    oResultSet3 = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet2.close ", e);
                    } else {
                        e.printStackTrace();
                    }
                }
                // Closes every statement prepared above, including the ones no longer referenced
                // by oPreparedStatement.
                for (PreparedStatement oStatement : oStatements) {
                    try {
                        oStatement.close();
                    } catch (Exception e) {
                        if (m_oLogger != null) {
                            m_oLogger.LogThrown("Error during oPreparedStatement.close ", e);
                        } else {
                            e.printStackTrace();
                        }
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
        // With no connection the initial empty list is returned, not null.
        return oRowlist;
    }

    /**
     * Runs getJobTimes with today's filter for every job returned by get_all_jobs, and regroups
     * each row1 into a phase element with an id attribute. A job without rows still appears as an
     * empty job element. If getJobTimes returns null after its own failure, iterating that null
     * throws, and the outer catch then makes this whole method return null.
     */
    private List getAllJobTimes() {
        List<Element> oRowlist = new ArrayList<Element>();
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        java.sql.Connection oConnection = null;
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {
                sSqlQuery = m_oXMLSqlProperties.getProperty("get_all_jobs");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oResultSet = oPreparedStatement.executeQuery();
                while (oResultSet.next()) {
                    String sJobId = oResultSet.getString("job_id");
                    // setText returns the element itself, so getJobTimes receives a job element
                    // whose text is the id, which is what it reads.
                    List oJobList = getJobTimes(new Element("job").setText(sJobId), true);
                    Element oJobElement = new Element("job");
                    oJobElement.setAttribute("id", sJobId);
                    for (Iterator oJobIter = oJobList.iterator(); oJobIter.hasNext();) {
                        Element oRowElment = (Element) oJobIter.next();
                        String sPhaseId = oRowElment.getChildText("phase");
                        // The job and phase children are removed first, so only start, end,
                        // operations, completed, time and barcode are copied into the new phase
                        // element.
                        oRowElment.removeChild("phase");
                        oRowElment.removeChild("job");
                        Element oPhaseElement = new Element("phase");
                        oPhaseElement.setAttribute("id", sPhaseId);
                        // cloneContent copies the remaining children; the row1 itself is not
                        // attached anywhere.
                        oPhaseElement.addContent(oRowElment.cloneContent());
                        oJobElement.addContent(oPhaseElement);
                    }
                    oRowlist.add(oJobElement);
                }
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("ERROR in getJobTimes ", e);
                } else {
                    e.printStackTrace();
                }
                oRowlist = null;
            } finally {
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oResultSet) {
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
     * Performs the same regrouping as getAllJobTimes, but over getJobItemsTimes, so each phase
     * element also carries the row2 item children. Only the second PARAM is read, as an optional
     * yyyy-MM-dd date; the first is not read.
     */
    private List getAllJobItemsTimes(List<Element> oParamList) {
        List<Element> oRowlist = new ArrayList<Element>();
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        java.sql.Connection oConnection = null;
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {
                Date oEventDate = null;
                // A missing or unparsable date leaves oEventDate null. That selects all jobs and
                // the unfiltered event queries.
                if (oParamList.size() > 1) {
                    try {
                        String sEventDate = oParamList.get(1).getText();
                        SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        oEventDate = new Date(oDateFormat.parse(sEventDate).getTime());
                    } catch (Exception e) {
                        oEventDate = null;
                    }
                }
                if (oEventDate == null) {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_all_jobs");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                } else {
                    // With a date, both the job list and each job's event lookup are limited to
                    // that date.
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_all_jobs_by_date");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setDate(1, oEventDate);
                }
                oResultSet = oPreparedStatement.executeQuery();
                while (oResultSet.next()) {
                    String sJobId = oResultSet.getString("job_id");
                    m_oLogger.LogInfo("----------" + sJobId);
                    List oJobList = getJobItemsTimes(new Element("job").setText(sJobId), oEventDate);
                    Element oJobElement = new Element("job");
                    oJobElement.setAttribute("id", sJobId);
                    for (Iterator oJobIter = oJobList.iterator(); oJobIter.hasNext();) {
                        Element oRowElment = (Element) oJobIter.next();
                        String sPhaseId = oRowElment.getChildText("phase");
                        // Rows without a phase child are skipped.
                        if (sPhaseId != null) {
                            oRowElment.removeChild("phase");
                            oRowElment.removeChild("job");
                            Element oPhaseElement = new Element("phase");
                            oPhaseElement.setAttribute("id", sPhaseId);
                            oPhaseElement.addContent(oRowElment.cloneContent());
                            oJobElement.addContent(oPhaseElement);
                        }
                    }
                    oRowlist.add(oJobElement);
                }
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("ERROR in getJobTimes ", e);
                } else {
                    e.printStackTrace();
                }
                oRowlist = null;
            } finally {
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oResultSet) {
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
     * Lists phases as PHASE elements with an ID and a DESCRIPTION child, one per row of the
     * fasi_list query, and returns null on any error.
     */
    private List getPhases() {
        List<Element> oRowlist = new ArrayList<Element>();
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;

        java.sql.Connection oConnection = null;
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {

                sSqlQuery = m_oXMLSqlProperties.getProperty("fasi_list");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oResultSet = oPreparedStatement.executeQuery();
                while (oResultSet.next()) {
                    // ID takes the time_category_id column, so the property query must return that
                    // column and description.
                    String sPhaseId = oResultSet.getString("time_category_id");
                    String sPhaseDescription = oResultSet.getString("description");

                    Element oPhaseElement = new Element("PHASE");

                    Element oIdElement = new Element("ID");
                    oIdElement.setText(sPhaseId);

                    Element oDescriptionElement = new Element("DESCRIPTION");
                    oDescriptionElement.setText(sPhaseDescription);

                    oPhaseElement.addContent(oIdElement);
                    oPhaseElement.addContent(oDescriptionElement);

                    oRowlist.add(oPhaseElement);
                }
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("ERROR in PhaseList ", e);
                } else {
                    e.printStackTrace();
                }
                oRowlist = null;
            } finally {
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oResultSet) {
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
     * Computes per-phase figures like getJobTimes and adds a row2 child for each item of the phase
     * that has nonzero operations. Differences from getJobTimes: no barcode is reported, and the
     * event queries never use the _co variants, even for a customer order. Done counts are always
     * taken without a date, and a phase whose earliest start is 0 yields no row at all.
     * oEventDate, when set, limits only the event lookup. Returns null after an error outside the
     * per-phase try.
     */
    private ArrayList getJobItemsTimes(Element oRowElement, Date oEventDate) {
        ArrayList oRowlist = new ArrayList();
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        ResultSet oResultSet3 = null;

        java.sql.Connection oConnection = null;
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {
                String sJobId = oRowElement.getText();
                boolean isCustomerOrder = false;
                int iNumPieces = 0;
                int iNumMachinings = 0;
                // Recupero il numero di lavorazioni e di pezzi dalla commessa
                sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_2");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oPreparedStatement.setString(1, sJobId);
                oResultSet = oPreparedStatement.executeQuery();
                if (oResultSet.next()) {
                    iNumMachinings = oResultSet.getInt("num_machinings");
                    iNumPieces = oResultSet.getInt("num_pieces");
                } else {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_customer_order_by_code");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sJobId);
                    // Only the customer-order flag is taken from this lookup.
                    ResultSet oResultSet1 = oPreparedStatement.executeQuery();
                    if (oResultSet1.next()) {
                        isCustomerOrder = true;
                    }
                }

                // Fasi e tipologie di fase.
                sSqlQuery = m_oXMLSqlProperties.getProperty("get_phases_and_typologies_fpw");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oResultSet = oPreparedStatement.executeQuery();
                while (oResultSet.next()) {
                    String sPhaseId = oResultSet.getString("id");
                    String sPhaseTypologyId = oResultSet.getString("phase_typology_id");

                    long lStart = 0; // Data minima tra Start e End
                    long lEnd = 0; // Data massima tra Start e End
                    int iClosed = 0; // Fase completata o meno.
                    long lTime = 0; // Tempo trascorso per la tipologia di fase
                    int iPhasesCounter = 0; // Contatore di tipologie di fase da
                    // completare
                    int iPhasesClosedCounter = 0; // Contatore di tipologie di
                    // fase completate
                    int iPhaseTypologyExtimatedOperations = 0; // Operazioni stimate
                    // per la
                    // tipologia di
                    // fase corrente
                    int iPhaseTypologyOperations = 0; // Totale operazioni
                    // completate per la
                    // tipologia di fase
                    // corrente
                    ResultSet oResultSet1 = null;
                    try {
                        // Recupero le tipologie di fase
                        sSqlQuery = m_oXMLSqlProperties.getProperty("get_phasetypology");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sPhaseTypologyId);
                        oResultSet1 = oPreparedStatement.executeQuery();
                        while (oResultSet1.next()) {
                            iPhasesCounter++;
                            // Controllo il numero di operazioni fatte e totali

                            ResultSet oResultSet2 = null;
                            // Cerco data inizio e fine
                            try {
                                // Same parameter orders as in getJobTimes: typology and job twice,
                                // with the date after each pair when filtered.
                                if (oEventDate == null) {
                                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_phase_typology_events");
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    oPreparedStatement.setString(1, sPhaseTypologyId);
                                    oPreparedStatement.setString(2, sJobId);
                                    oPreparedStatement.setString(3, sPhaseTypologyId);
                                    oPreparedStatement.setString(4, sJobId);
                                } else {
                                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_job_phase_typology_events_by_date");
                                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                    oPreparedStatement.setString(1, sPhaseTypologyId);
                                    oPreparedStatement.setString(2, sJobId);
                                    oPreparedStatement.setDate(3, oEventDate);
                                    oPreparedStatement.setString(4, sPhaseTypologyId);
                                    oPreparedStatement.setString(5, sJobId);
                                    oPreparedStatement.setDate(6, oEventDate);
                                }
                                oResultSet2 = oPreparedStatement.executeQuery();

                                if (oResultSet2.next()) {
                                    long lPhaseTypologyStart = oResultSet2.getLong("start");
                                    long lPhaseTypologyEnd = oResultSet2.getLong("end");
                                    long lPhaseTypologyDuration = oResultSet2.getLong("duration");

                                    if ((lStart == 0) || (lPhaseTypologyStart < lStart)) {
                                        lStart = lPhaseTypologyStart;
                                    }
                                    if ((lEnd == 0) || (lPhaseTypologyEnd > lEnd)) {
                                        lEnd = lPhaseTypologyEnd;
                                    }

                                    lTime += lPhaseTypologyDuration;

                                }
                            } catch (Exception e) {
                                if (m_oLogger != null) {
                                    m_oLogger.LogThrown("Error: ", e);
                                } else {
                                    e.printStackTrace();
                                }
                            } finally {
                                try {
                                    if (null != oResultSet2) {
                                        oResultSet2.close();
                                    }
                                    oResultSet2 = null;
                                } catch (Exception e) {
                                    if (m_oLogger != null) {
                                        m_oLogger.LogThrown("Error during oResultSet2.close ", e);
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            String sOperationsNumberId = oResultSet1.getString("operations_number_id");
                            String sPhaseIdForClosing = oResultSet1.getString("phase_id");
                            int iCloseWhenStart = oResultSet1.getInt("close_when_start");
                            String sTimeId = oResultSet1.getString("time_category_id");

                            if ((sTimeId.equalsIgnoreCase("ID_CUT")) && (iNumPieces != 0)) {
                                iPhaseTypologyExtimatedOperations = iNumPieces;
                            } else if ((sTimeId.equalsIgnoreCase("ID_MACHINING")) && (iNumMachinings != 0)) {
                                iPhaseTypologyExtimatedOperations = iNumMachinings;
                            } else {
                                iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo(sJobId, sPhaseTypologyId, sOperationsNumberId, true);
                            }
                            iPhaseTypologyOperations = getJobPhaseTypologyOperationsDone(sJobId, sPhaseTypologyId, sOperationsNumberId, false, null);

                            if ((iPhaseTypologyExtimatedOperations != 0)
                                    && (iPhaseTypologyExtimatedOperations
                                    <= iPhaseTypologyOperations)) {
                                iPhasesClosedCounter++;
                            }
                            if ((sPhaseIdForClosing != null) && (!sPhaseIdForClosing.equals(""))) {
                                sSqlQuery = m_oXMLSqlProperties.getProperty("get_tipologia_fase_data");
                                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                                oPreparedStatement.setString(1, sPhaseIdForClosing);

                                ResultSet oPhase = oPreparedStatement.executeQuery();
                                while (oPhase.next()) {
                                    String sOperationsNumberId2 = oPhase.getString("operations_number_id");
                                    if (iCloseWhenStart == 2) {
                                        if (getJobPhaseTypologyOperationsDone(sJobId, sPhaseIdForClosing, sOperationsNumberId2, false, null) > 0) {
                                            iPhasesClosedCounter++;
                                        }
                                    } else {
                                        if ((getJobPhaseTypologyOperationsTodo(sJobId, sPhaseIdForClosing, sOperationsNumberId2, true) != 0)
                                                && (getJobPhaseTypologyOperationsTodo(sJobId, sPhaseIdForClosing, sOperationsNumberId2, true)
                                                <= getJobPhaseTypologyOperationsDone(sJobId, sPhaseIdForClosing, sOperationsNumberId2, false, null))) {
                                            iPhasesClosedCounter++;
                                        }
                                    }
                                }
                            }
                        }
                        oPreparedStatement.close();
                        // Controllo se la fase è completata.
                        if ((iPhasesCounter == iPhasesClosedCounter) && (iPhasesCounter != 0)) {
                            iClosed = 1;
                        }

                        Element oTimeCategoryElement = new Element("row1");
                        Element oJobName = new Element("job");
                        oJobName.setText(sJobId);
                        oTimeCategoryElement.addContent(oJobName);
                        // Phase details and item rows are produced only when some event supplied a
                        // start time.
                        if (lStart != 0) {
                            Element oPhase = new Element("phase");
                            oPhase.setText(sPhaseId);
                            oTimeCategoryElement.addContent(oPhase);
                            Element oStart = new Element("start");
                            oStart.setText(lStart != 0 ? m_oExtendDateFormat.format(new Date(lStart)) : "");
                            oTimeCategoryElement.addContent(oStart);
                            Element oEnd = new Element("end");
                            oEnd.setText(lEnd != 0 ? m_oExtendDateFormat.format(new Date(lEnd)) : "");
                            oTimeCategoryElement.addContent(oEnd);
                            Element oOperations = new Element("operations");
                            oOperations.setText(String.valueOf(iPhaseTypologyOperations));
                            oTimeCategoryElement.addContent(oOperations);
                            Element oState = new Element("completed");
                            oState.setText((iClosed == 1) ? "true" : "false");
                            oTimeCategoryElement.addContent(oState);
                            Element oTime = new Element("time");
                            oTime.setText(String.valueOf(lTime));
                            oTimeCategoryElement.addContent(oTime);
                            // The row is added before the item loop, so a failure while reading
                            // items keeps it with the items appended so far.
                            oRowlist.add(oTimeCategoryElement);

                            sSqlQuery = m_oXMLSqlProperties.getProperty("get_job_items_events_time");
                            oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                            // Items are queried by phase id and job id, in that order.
                            oPreparedStatement.setString(1, sPhaseId);
                            oPreparedStatement.setString(2, sJobId);
                            oResultSet1 = oPreparedStatement.executeQuery();
                            while (oResultSet1.next()) {
                                long lItemTime = oResultSet1.getLong("time");
                                int iOperations = oResultSet1.getInt("operations");
                                String sLabelDesc = oResultSet1.getString("label");
                                String sitemCode = oResultSet1.getString("code");
                                // A code that starts with the job id and is longer loses the id
                                // plus one separator character. For example, job J1 and code J1_07
                                // give 07. A code equal to the id is kept unchanged.
                                if (sitemCode.startsWith(sJobId) && (sitemCode.length() != sJobId.length())) {
                                    sitemCode = sitemCode.substring(sitemCode.indexOf(sJobId) + sJobId.length() + 1);
                                }
                                // The label is split at its first #: L1#text gives label L1 and
                                // description text. A label without # makes substring throw, which
                                // ends this phase's item loop through the per-phase catch.
                                String sLabel = sLabelDesc.substring(0, sLabelDesc.indexOf("#"));
                                String sDescription = sLabelDesc.substring(sLabelDesc.indexOf("#") + 1);
                                // Items with zero operations are not reported.
                                if (iOperations != 0) {
                                    Element oItemElement = new Element("row2");
                                    Element oLabelElement = new Element("label");
                                    oLabelElement.setText(sLabel);
                                    oItemElement.addContent(oLabelElement);
                                    Element oCodeElement = new Element("code");
                                    oCodeElement.setText(sitemCode);
                                    oItemElement.addContent(oCodeElement);
                                    Element oDescElement = new Element("description");
                                    oDescElement.setText(sDescription);
                                    oItemElement.addContent(oDescElement);
                                    Element oTimeElement = new Element("time");
                                    oTimeElement.setText(String.valueOf(lItemTime));
                                    oItemElement.addContent(oTimeElement);
                                    Element oOperationsElement = new Element("operations");
                                    oOperationsElement.setText(String.valueOf(iOperations));
                                    oItemElement.addContent(oOperationsElement);
                                    oTimeCategoryElement.addContent(oItemElement);
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (m_oLogger != null) {
                            m_oLogger.LogThrown("Error: ", e);
                        } else {
                            e.printStackTrace();
                        }

                    } finally {
                        try {
                            if (null != oResultSet1) {
                                oResultSet1.close();
                            }
                            oResultSet1 = null;
                        } catch (Exception e) {
                            if (m_oLogger != null) {
                                m_oLogger.LogThrown("Error during oResultSet1.close ", e);
                            } else {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("ERROR in getJobTimes ", e);
                } else {
                    e.printStackTrace();
                }
                oRowlist = null;
            } finally {
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oResultSet) {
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
                    if (null != oResultSet3) {
                        oResultSet3.close();
                    }
                    oResultSet3 = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet2.close ", e);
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
     * Reports, for one workstation, a job element per job. Each holds the phase description,
     * summed operations and time, earliest start, latest end, one operator child per result row
     * and a completed flag. The first PARAM is the workstation id; the second and third are
     * optional yyyy-MM-dd start and end dates. A start date selects the dated query; otherwise the
     * incremental query runs from the stored last-call timestamp. The rows are read twice: the
     * first pass aggregates them into a map by job id, and the second attaches each job once, in
     * the order of its first row.
     */
    private List getWorkstationTimes(List<Element> oParamList, String sRequestQuery) {
        List<Element> oRowlist = new ArrayList<Element>();
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        ResultSet oResultSet3 = null;

        java.sql.Connection oConnection = null;
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {

                // A request without any PARAM throws here, and the method then returns null.
                String sWorkstationId = oParamList.get(0).getText();
                Date oStartEventDate = null;
                Date oEndEventDate = null;

                // An unparsable start date is treated as absent.
                if (oParamList.size() > 1) {
                    try {
                        String sStartEventDate = oParamList.get(1).getText();
                        SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        oStartEventDate = new Date(oDateFormat.parse(sStartEventDate).getTime());
                    } catch (Exception e) {
                        oStartEventDate = null;
                    }
                }
                // A missing or unparsable end date falls back to the start date, which gives a
                // one-day range.
                if (oParamList.size() > 2) {
                    try {
                        String sEndEventDate = oParamList.get(2).getText();
                        SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        oEndEventDate = new Date(oDateFormat.parse(sEndEventDate).getTime());
                    } catch (Exception e) {
                        oEndEventDate = oStartEventDate;
                    }
                } else {
                    oEndEventDate = oStartEventDate;
                }


                if (m_oLogger != null) {
                    m_oLogger.LogDebug("WORKSTATION " + sWorkstationId + ": tempi macchina...");
                }
                Element oWorkstationElement = new Element("workstation");
                oWorkstationElement.setAttribute("id", sWorkstationId);
                HashMap<String, Element> oJobMap = new HashMap<String, Element>();

                // Se non sono richiesti tutti gli eventi, parto dall'ultima richiesta registrata
                boolean isAllEvents = m_oNOS2Configuration.isAllEvents();
                // Stays 0 when all events are requested, so the incremental query starts from the
                // beginning.
                long lastTimestamp = 0;
                // Reads the previous call's timestamp for this request name and stores the current
                // time in its place, or creates the entry on the first call. This runs before the
                // job query, so the stored time has already advanced even if that query later
                // fails.
                if (!isAllEvents) {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_last_driver_request");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sRequestQuery);
                    oResultSet = oPreparedStatement.executeQuery();
                    if (oResultSet.next()) {
                        lastTimestamp = oResultSet.getLong("timestamp");
                        sSqlQuery = m_oXMLSqlProperties.getProperty("update_driver_request");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setLong(1, System.currentTimeMillis());
                        oPreparedStatement.setString(2, sRequestQuery);
                        oPreparedStatement.execute();
                        oPreparedStatement.close();
                    } else {
                        sSqlQuery = m_oXMLSqlProperties.getProperty("set_driver_request");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sRequestQuery);
                        oPreparedStatement.setLong(2, System.currentTimeMillis());
                        oPreparedStatement.execute();
                        oPreparedStatement.close();
                    }
                }

                if (oStartEventDate == null) {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_workstation_job_times");
                    // Scroll-insensitive, because the rows are walked a second time after
                    // beforeFirst.
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    // Only the incremental query binds lastTimestamp; the dated variant does not
                    // use it.
                    oPreparedStatement.setLong(1, lastTimestamp);
                    oPreparedStatement.setString(2, sWorkstationId);
                } else {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_workstation_job_times_2");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    oPreparedStatement.setString(1, sWorkstationId);
                    oPreparedStatement.setDate(2, oStartEventDate);
                    oPreparedStatement.setDate(3, oEndEventDate);
                }


                oResultSet = oPreparedStatement.executeQuery();
                while (oResultSet.next()) {
                    String sJobId = oResultSet.getString("job_id");
                    // & becomes e in every job id, here and again in the second pass, so both
                    // passes use matching map keys. Ids that differ only by & and e fall into the
                    // same job element.
                    sJobId = sJobId.replaceAll("&", "e");
                    oResultSet.getString("barcode");
                    long lTime = oResultSet.getLong("time");
                    long lStart = oResultSet.getLong("start_time");
                    long lEnd = oResultSet.getLong("end_time");
                    int iOperations = oResultSet.getInt("operations");
                    String sPhaseId = oResultSet.getString("phase_id");
                    String sPhaseDesc = oResultSet.getString("phase_description");
                    int iNumPieces = oResultSet.getInt("num_pieces");
                    int iNumMachinings = oResultSet.getInt("num_machinings");
                    String sUserName = oResultSet.getString("user_name");

                    int iPhaseTypologyExtimatedOperations = 0;

                    // Recupero i dati della tipologia di fase a cui appartiene.
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_phase_typology_data");
                    // Looks up the typology of the row's phase to estimate the job's operations,
                    // with the same rules as getJobTimes.
                    PreparedStatement oPhaseStatement = oConnection.prepareStatement(sSqlQuery);
                    oPhaseStatement.setString(1, sPhaseId);
                    oResultSet3 = oPhaseStatement.executeQuery();
                    if (oResultSet3.next()) {
                        String sOperationsNumberId = oResultSet3.getString("operations_number_id");
                        String sTimeCategoryId = oResultSet3.getString("time_category_id");
                        String sPhaseTypologyId = oResultSet3.getString("id");

                        if ((sTimeCategoryId.equalsIgnoreCase("ID_CUT")) && (iNumPieces != 0)) {
                            iPhaseTypologyExtimatedOperations = iNumPieces;
                        } else if ((sTimeCategoryId.equalsIgnoreCase("ID_MACHINING")) && (iNumMachinings != 0)) {
                            iPhaseTypologyExtimatedOperations = iNumMachinings;
                        } else {
                            iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo(sJobId, sPhaseTypologyId, sOperationsNumberId, true);
                        }
                    }
                    // With no typology row the estimate stays 0, and the job is later reported as
                    // not completed.
                    oResultSet3.close();
                    oPhaseStatement.close();

                    Element oJobElement = null;
                    int iJobOperations = 0;
                    long lJobStart = 0;
                    long lJobEnd = 0;
                    long lJobTime = 0;
                    // The first row of a job creates the element, with start, end and time still
                    // in epoch milliseconds.
                    if (oJobMap.containsKey(sJobId) == false) {
                        oJobElement = new Element("job");
                        oJobElement.setAttribute("id", sJobId);
                        Element oPhase = new Element("phase");
                        oPhase.setText(sPhaseDesc);
                        oJobElement.addContent(oPhase);
                        Element oJobOperations = new Element("operations");
                        oJobOperations.setText(String.valueOf(iOperations));
                        oJobElement.addContent(oJobOperations);

                        Element oStart = new Element("start");
                        oStart.setText(String.valueOf(lStart));
                        oJobElement.addContent(oStart);

                        Element oEnd = new Element("end");
                        oEnd.setText(String.valueOf(lEnd));
                        oJobElement.addContent(oEnd);

                        Element oTime = new Element("time");
                        oTime.setText(String.valueOf(lTime));
                        oJobElement.addContent(oTime);

                        oJobMap.put(sJobId, oJobElement);

                        iJobOperations = iOperations;
                    } else {
                        // Later rows of the same job add their operations and time, keep the
                        // smaller start and keep the larger end. For example, starts of 1000 and
                        // 800 with ends of 2000 and 2500 give 800 and 2500. Each changed child is
                        // removed and re-added, which moves it to the end.
                        oJobElement = (Element) oJobMap.get(sJobId);

                        // Calcolo le operazioni della commessa
                        iJobOperations = Integer.parseInt(oJobElement.getChildText("operations"));
                        iJobOperations += iOperations;
                        oJobElement.removeChild("operations");
                        Element oJobOperations = new Element("operations");
                        oJobOperations.setText(String.valueOf(iJobOperations));
                        oJobElement.addContent(oJobOperations);

                        lJobTime = Long.parseLong(oJobElement.getChildText("time"));
                        lJobTime += lTime;
                        oJobElement.removeChild("time");
                        Element oTimeElement = new Element("time");
                        oTimeElement.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oTimeElement);

                        // Calcolo tra tutte le date di inizio e fine successivamente
                        lJobStart = Long.parseLong(oJobElement.getChildText("start"));
                        if (lStart < lJobStart) {
                            lJobStart = lStart;
                            oJobElement.removeChild("start");
                            Element oStart = new Element("start");
                            oStart.setText(String.valueOf(lStart));
                            oJobElement.addContent(oStart);
                        }

                        lJobEnd = Long.parseLong(oJobElement.getChildText("end"));
                        if (lEnd > lJobEnd) {
                            lJobStart = lStart;
                            oJobElement.removeChild("end");
                            Element oEnd = new Element("end");
                            oEnd.setText(String.valueOf(lEnd));
                            oJobElement.addContent(oEnd);
                        }
                    }
                    // Scrivo nel commessa i tempi per l'operatore.
                    Element oOperator = new Element("operator");
                    oOperator.setAttribute("name", sUserName);
                    Element oOperations = new Element("operations");
                    oOperations.setText(String.valueOf(iOperations));
                    oOperator.addContent(oOperations);
                    Element oTime = new Element("time");
                    oTime.setText(String.valueOf(lTime));
                    oOperator.addContent(oTime);
                    oJobElement.addContent(oOperator);
                    // Only the estimate from the job's first row is kept.
                    if (oJobElement.getChild("extimated_operations") == null) {
                        Element oExtimetedOperations = new Element("extimated_operations");
                        oExtimetedOperations.setText(String.valueOf(iPhaseTypologyExtimatedOperations));
                        oJobElement.addContent(oExtimetedOperations);
                    }


                    oJobMap.put(sJobId, oJobElement);
                }

                // Aggiungo lo stato della commessa dopo aver inserito
                // i tempi operatori.
                oResultSet.beforeFirst();
                // Second pass: getParent is null only until the job is attached, so a job with
                // several rows is finished and attached exactly once.
                while (oResultSet.next()) {
                    String sJobId = oResultSet.getString("job_id");
                    sJobId = sJobId.replaceAll("&", "e");
                    Element oJobElement = (Element) oJobMap.get(sJobId);
                    if ((oJobElement != null) && (oJobElement.getParent() == null)) {
                        int iJobOperations = Integer.parseInt(oJobElement.getChildText("operations"));
                        int iPhaseTypologyExtimatedOperations = Integer.parseInt(oJobElement.getChildText("extimated_operations"));
                        // The estimate is internal and is removed before output. Operations and
                        // time are removed and re-added so that they follow the operator children.
                        oJobElement.removeChild("extimated_operations");

                        oJobElement.removeChild("operations");
                        Element oOperations = new Element("operations");
                        oOperations.setText(String.valueOf(iJobOperations));
                        oJobElement.addContent(oOperations);

                        long lJobTime = Long.parseLong(oJobElement.getChildText("time"));
                        oJobElement.removeChild("time");
                        Element oTime = new Element("time");
                        oTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oTime);

                        Element oState = new Element("completed");
                        // A zero estimate always reports false. Otherwise the summed operations
                        // must reach the estimate; for example, rows of 5 and 7 against 12 give
                        // true.
                        if (iPhaseTypologyExtimatedOperations == 0) {
                            oState.setText("false");
                        } else {
                            oState.setText((iJobOperations >= iPhaseTypologyExtimatedOperations) ? "true" : "false");
                        }
                        oJobElement.addContent(oState);

                        // start and end turn from milliseconds into formatted text here, with 0
                        // becoming empty. The resulting child order is phase, operator elements,
                        // operations, time, completed, start, end.
                        long lStart = Long.parseLong(oJobElement.getChildText("start"));
                        oJobElement.removeChild("start");
                        Element oStart = new Element("start");
                        oStart.setText(lStart != 0 ? m_oExtendDateFormat.format(new Date(lStart)) : "");
                        oJobElement.addContent(oStart);

                        long lEnd = Long.parseLong(oJobElement.getChildText("end"));
                        oJobElement.removeChild("end");
                        Element oEnd = new Element("end");
                        oEnd.setText(lEnd != 0 ? m_oExtendDateFormat.format(new Date(lEnd)) : "");
                        oJobElement.addContent(oEnd);

                        oWorkstationElement.addContent(oJobElement);
                    }
                }
                oPreparedStatement.close();
                // The list always holds one workstation element, which may have no jobs.
                oRowlist.add(oWorkstationElement);
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("ERROR in getJobTimes ", e);
                } else {
                    e.printStackTrace();
                }
                // handleGetRequest reads this null as an empty response, so a failed workstation
                // lookup does not mark the request KO.
                oRowlist = null;
            } finally {
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oResultSet) {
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
                    if (null != oResultSet3) {
                        oResultSet3.close();
                    }
                    oResultSet3 = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet2.close ", e);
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
     * Performs the same two-pass aggregation as getWorkstationTimes over the
     * get_all_workstation_job_times queries. Seven more per-row durations (alarm, positioning,
     * ready, online, setup, wait, working) are summed per job. These sums stay in the job element
     * next to operations, time, completed, start and end, and each keeps the milliseconds total
     * without formatting.
     */
    private List getAllWorkstationTimes(List<Element> oParamList, String sRequestQuery) {
        List<Element> oRowlist = new ArrayList<Element>();
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        ResultSet oResultSet3 = null;

        java.sql.Connection oConnection = null;
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {

                String sWorkstationId = oParamList.get(0).getText();
                Date oStartEventDate = null;
                Date oEndEventDate = null;

                if (oParamList.size() > 1) {
                    try {
                        String sStartEventDate = oParamList.get(1).getText();
                        SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        oStartEventDate = new Date(oDateFormat.parse(sStartEventDate).getTime());
                    } catch (Exception e) {
                        oStartEventDate = null;
                    }
                }
                if (oParamList.size() > 2) {
                    try {
                        String sEndEventDate = oParamList.get(2).getText();
                        SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        oEndEventDate = new Date(oDateFormat.parse(sEndEventDate).getTime());
                    } catch (Exception e) {
                        oEndEventDate = oStartEventDate;
                    }
                } else {
                    oEndEventDate = oStartEventDate;
                }


                if (m_oLogger != null) {
                    m_oLogger.LogDebug("WORKSTATION " + sWorkstationId + ": tempi macchina...");
                }
                Element oWorkstationElement = new Element("workstation");
                oWorkstationElement.setAttribute("id", sWorkstationId);
                HashMap<String, Element> oJobMap = new HashMap<String, Element>();

                // Se non sono richiesti tutti gli eventi, parto dall'ultima richiesta registrata
                boolean isAllEvents = m_oNOS2Configuration.isAllEvents();
                long lastTimestamp = 0;
                // The bookkeeping key is this query's own name, so its incremental position is
                // kept apart from the one of workstation_job_times.
                if (!isAllEvents) {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_last_driver_request");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sRequestQuery);
                    oResultSet = oPreparedStatement.executeQuery();
                    if (oResultSet.next()) {
                        lastTimestamp = oResultSet.getLong("timestamp");
                        sSqlQuery = m_oXMLSqlProperties.getProperty("update_driver_request");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setLong(1, System.currentTimeMillis());
                        oPreparedStatement.setString(2, sRequestQuery);
                        oPreparedStatement.execute();
                        oPreparedStatement.close();
                    } else {
                        sSqlQuery = m_oXMLSqlProperties.getProperty("set_driver_request");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sRequestQuery);
                        oPreparedStatement.setLong(2, System.currentTimeMillis());
                        oPreparedStatement.execute();
                        oPreparedStatement.close();
                    }
                }

                if (oStartEventDate == null) {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_all_workstation_job_times");
                    // Bound in the same order as the job-level query: timestamp first, then
                    // workstation id.
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    oPreparedStatement.setLong(1, lastTimestamp);
                    oPreparedStatement.setString(2, sWorkstationId);
                } else {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_all_workstation_job_times_2");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    oPreparedStatement.setString(1, sWorkstationId);
                    oPreparedStatement.setDate(2, oStartEventDate);
                    oPreparedStatement.setDate(3, oEndEventDate);
                }


                oResultSet = oPreparedStatement.executeQuery();
                while (oResultSet.next()) {
                    String sJobId = oResultSet.getString("job_id");
                    sJobId = sJobId.replaceAll("&", "e");
                    oResultSet.getString("barcode");
                    long lTime = oResultSet.getLong("time");
                    long lStart = oResultSet.getLong("start_time");
                    long lEnd = oResultSet.getLong("end_time");
                    int iOperations = oResultSet.getInt("operations");
                    String sPhaseId = oResultSet.getString("phase_id");
                    String sPhaseDesc = oResultSet.getString("phase_description");
                    int iNumPieces = oResultSet.getInt("num_pieces");
                    int iNumMachinings = oResultSet.getInt("num_machinings");
                    String sUserName = oResultSet.getString("user_name");

                    // Read as longs and summed per job in the same way as time.
                    long lAlarm = oResultSet.getLong("alarm");
                    long lPositioning = oResultSet.getLong("positioning");
                    long lReady = oResultSet.getLong("ready");
                    long lOnline = oResultSet.getLong("online");
                    long lSetup = oResultSet.getLong("setup");
                    long lWait = oResultSet.getLong("wait");
                    long lWorking = oResultSet.getLong("working");

                    int iPhaseTypologyExtimatedOperations = 0;

                    // Recupero i dati della tipologia di fase a cui appartiene.
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_phase_typology_data");
                    PreparedStatement oPhaseStatement = oConnection.prepareStatement(sSqlQuery);
                    oPhaseStatement.setString(1, sPhaseId);
                    oResultSet3 = oPhaseStatement.executeQuery();
                    if (oResultSet3.next()) {
                        String sOperationsNumberId = oResultSet3.getString("operations_number_id");
                        String sTimeCategoryId = oResultSet3.getString("time_category_id");
                        String sPhaseTypologyId = oResultSet3.getString("id");

                        if ((sTimeCategoryId.equalsIgnoreCase("ID_CUT")) && (iNumPieces != 0)) {
                            iPhaseTypologyExtimatedOperations = iNumPieces;
                        } else if ((sTimeCategoryId.equalsIgnoreCase("ID_MACHINING")) && (iNumMachinings != 0)) {
                            iPhaseTypologyExtimatedOperations = iNumMachinings;
                        } else {
                            iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo(sJobId, sPhaseTypologyId, sOperationsNumberId, true);
                        }
                    }
                    oResultSet3.close();
                    oPhaseStatement.close();

                    Element oJobElement = null;
                    int iJobOperations = 0;
                    long lJobStart = 0;
                    long lJobEnd = 0;
                    long lJobTime = 0;
                    // The first row of a job creates twelve children: phase, operations, start,
                    // end, time and the seven state durations.
                    if (oJobMap.containsKey(sJobId) == false) {
                        oJobElement = new Element("job");
                        oJobElement.setAttribute("id", sJobId);
                        Element oPhase = new Element("phase");
                        oPhase.setText(sPhaseDesc);
                        oJobElement.addContent(oPhase);
                        Element oJobOperations = new Element("operations");
                        oJobOperations.setText(String.valueOf(iOperations));
                        oJobElement.addContent(oJobOperations);

                        Element oStart = new Element("start");
                        oStart.setText(String.valueOf(lStart));
                        oJobElement.addContent(oStart);

                        Element oEnd = new Element("end");
                        oEnd.setText(String.valueOf(lEnd));
                        oJobElement.addContent(oEnd);

                        Element oTime = new Element("time");
                        oTime.setText(String.valueOf(lTime));
                        oJobElement.addContent(oTime);

                        Element oAlarmTime = new Element("alarm");
                        oAlarmTime.setText(String.valueOf(lAlarm));
                        oJobElement.addContent(oAlarmTime);

                        Element oPositioningTime = new Element("positioning");
                        oPositioningTime.setText(String.valueOf(lPositioning));
                        oJobElement.addContent(oPositioningTime);

                        Element oSetupTime = new Element("setup");
                        oSetupTime.setText(String.valueOf(lSetup));
                        oJobElement.addContent(oSetupTime);

                        Element oReadyTime = new Element("ready");
                        oReadyTime.setText(String.valueOf(lReady));
                        oJobElement.addContent(oReadyTime);

                        Element oOnlineTime = new Element("online");
                        oOnlineTime.setText(String.valueOf(lOnline));
                        oJobElement.addContent(oOnlineTime);

                        Element oWaitTime = new Element("wait");
                        oWaitTime.setText(String.valueOf(lWait));
                        oJobElement.addContent(oWaitTime);

                        Element oWorkingTime = new Element("working");
                        oWorkingTime.setText(String.valueOf(lWorking));
                        oJobElement.addContent(oWorkingTime);

                        oJobMap.put(sJobId, oJobElement);

                        iJobOperations = iOperations;
                    } else {
                        oJobElement = (Element) oJobMap.get(sJobId);

                        // Calcolo le operazioni della commessa
                        iJobOperations = Integer.parseInt(oJobElement.getChildText("operations"));
                        iJobOperations += iOperations;
                        oJobElement.removeChild("operations");
                        Element oJobOperations = new Element("operations");
                        oJobOperations.setText(String.valueOf(iJobOperations));
                        oJobElement.addContent(oJobOperations);

                        lJobTime = Long.parseLong(oJobElement.getChildText("time"));
                        lJobTime += lTime;
                        oJobElement.removeChild("time");
                        Element oTimeElement = new Element("time");
                        oTimeElement.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oTimeElement);

                        // lJobTime is reused as a scratch total for each state in turn: each child
                        // is read back, increased by this row's value and re-added.
                        lJobTime = Long.parseLong(oJobElement.getChildText("alarm"));
                        lJobTime += lAlarm;
                        oJobElement.removeChild("alarm");
                        Element oAlarmTime = new Element("alarm");
                        oAlarmTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oAlarmTime);

                        lJobTime = Long.parseLong(oJobElement.getChildText("positioning"));
                        lJobTime += lPositioning;
                        oJobElement.removeChild("positioning");
                        Element oPositioningTime = new Element("positioning");
                        oPositioningTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oPositioningTime);

                        lJobTime = Long.parseLong(oJobElement.getChildText("setup"));
                        lJobTime += lSetup;
                        oJobElement.removeChild("setup");
                        Element oSetupTime = new Element("setup");
                        oSetupTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oSetupTime);

                        lJobTime = Long.parseLong(oJobElement.getChildText("ready"));
                        lJobTime += lReady;
                        oJobElement.removeChild("ready");
                        Element oReadyTime = new Element("ready");
                        oReadyTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oReadyTime);

                        lJobTime = Long.parseLong(oJobElement.getChildText("online"));
                        lJobTime += lOnline;
                        oJobElement.removeChild("online");
                        Element oOnlineTime = new Element("online");
                        oOnlineTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oOnlineTime);

                        lJobTime = Long.parseLong(oJobElement.getChildText("wait"));
                        lJobTime += lWait;
                        oJobElement.removeChild("wait");
                        Element oWaitTime = new Element("wait");
                        oWaitTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oWaitTime);

                        lJobTime = Long.parseLong(oJobElement.getChildText("working"));
                        lJobTime += lWorking;
                        oJobElement.removeChild("working");
                        Element oWorkingTime = new Element("working");
                        oWorkingTime.setText(String.valueOf(lJobTime));
                        oJobElement.addContent(oWorkingTime);

                        // Calcolo tra tutte le date di inizio e fine successivamente
                        lJobStart = Long.parseLong(oJobElement.getChildText("start"));
                        if (lStart < lJobStart) {
                            lJobStart = lStart;
                            oJobElement.removeChild("start");
                            Element oStart = new Element("start");
                            oStart.setText(String.valueOf(lStart));
                            oJobElement.addContent(oStart);
                        }

                        lJobEnd = Long.parseLong(oJobElement.getChildText("end"));
                        if (lEnd > lJobEnd) {
                            lJobStart = lStart;
                            oJobElement.removeChild("end");
                            Element oEnd = new Element("end");
                            oEnd.setText(String.valueOf(lEnd));
                            oJobElement.addContent(oEnd);
                        }
                    }
                    // Scrivo nel commessa i tempi per l'operatore.
                    Element oOperator = new Element("operator");
                    oOperator.setAttribute("name", sUserName);
                    Element oOperations = new Element("operations");
                    oOperations.setText(String.valueOf(iOperations));
                    oOperator.addContent(oOperations);
                    Element oTime = new Element("time");
                    oTime.setText(String.valueOf(lTime));
                    oOperator.addContent(oTime);
                    oJobElement.addContent(oOperator);
                    if (oJobElement.getChild("extimated_operations") == null) {
                        Element oExtimetedOperations = new Element("extimated_operations");
                        oExtimetedOperations.setText(String.valueOf(iPhaseTypologyExtimatedOperations));
                        oJobElement.addContent(oExtimetedOperations);
                    }

                    oJobMap.put(sJobId, oJobElement);
                }

                // Aggiungo lo stato della commessa dopo aver inserito
                // i tempi operatori.
                oResultSet.beforeFirst();
                while (oResultSet.next()) {
                    String sJobId = oResultSet.getString("job_id");
                    sJobId = sJobId.replaceAll("&", "e");
                    Element oJobElement = (Element) oJobMap.get(sJobId);
                    // Every id in this pass was put into the map by the first pass over the same
                    // rows, so the lookup finds an element; jobs already attached are skipped.
                    if (oJobElement.getParent() != null) {
                        continue;
                    }

                    int iJobOperations = Integer.parseInt(oJobElement.getChildText("operations"));
                    int iPhaseTypologyExtimatedOperations = Integer.parseInt(oJobElement.getChildText("extimated_operations"));
                    oJobElement.removeChild("extimated_operations");

                    oJobElement.removeChild("operations");
                    Element oOperations = new Element("operations");
                    oOperations.setText(String.valueOf(iJobOperations));
                    oJobElement.addContent(oOperations);

                    long lJobTime = Long.parseLong(oJobElement.getChildText("time"));
                    oJobElement.removeChild("time");
                    Element oTime = new Element("time");
                    oTime.setText(String.valueOf(lJobTime));
                    oJobElement.addContent(oTime);

                    Element oState = new Element("completed");
                    if (iPhaseTypologyExtimatedOperations == 0) {
                        oState.setText("false");
                    } else {
                        oState.setText((iJobOperations >= iPhaseTypologyExtimatedOperations) ? "true" : "false");
                    }
                    oJobElement.addContent(oState);

                    long lStart = Long.parseLong(oJobElement.getChildText("start"));
                    oJobElement.removeChild("start");
                    Element oStart = new Element("start");
                    oStart.setText(lStart != 0 ? m_oExtendDateFormat.format(new Date(lStart)) : "");
                    oJobElement.addContent(oStart);

                    long lEnd = Long.parseLong(oJobElement.getChildText("end"));
                    oJobElement.removeChild("end");
                    Element oEnd = new Element("end");
                    oEnd.setText(lEnd != 0 ? m_oExtendDateFormat.format(new Date(lEnd)) : "");
                    oJobElement.addContent(oEnd);

                    oWorkstationElement.addContent(oJobElement);
                }
                oPreparedStatement.close();
                oRowlist.add(oWorkstationElement);
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("ERROR in getJobTimes ", e);
                } else {
                    e.printStackTrace();
                }
                oRowlist = null;
            } finally {
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oResultSet) {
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
                    if (null != oResultSet3) {
                        oResultSet3.close();
                    }
                    oResultSet3 = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet2.close ", e);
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
     * Reports one item element per result row for a workstation, grouped under job elements. Each
     * item holds the phase description, operations, formatted start and end, time and a completed
     * flag computed for that row alone. Parameters and last-call bookkeeping follow
     * getWorkstationTimes, but the incremental query binds the workstation id before the
     * timestamp. Job elements are appended in the HashMap's iteration order, which need not match
     * the order of the rows.
     */
    private List getWorkstationItemsTimes(List<Element> oParamList, String sRequestQuery) {
        List<Element> oRowlist = new ArrayList<Element>();
        String sSqlQuery = "";
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        ResultSet oResultSet3 = null;

        java.sql.Connection oConnection = null;
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {

                String sWorkstationId = oParamList.get(0).getText();
                Date oStartEventDate = null;
                Date oEndEventDate = null;

                if (oParamList.size() > 1) {
                    try {
                        String sStartEventDate = oParamList.get(1).getText();
                        SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        oStartEventDate = new Date(oDateFormat.parse(sStartEventDate).getTime());
                    } catch (Exception e) {
                        oStartEventDate = null;
                    }
                }
                if (oParamList.size() > 2) {
                    try {
                        String sEndEventDate = oParamList.get(2).getText();
                        SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        oEndEventDate = new Date(oDateFormat.parse(sEndEventDate).getTime());
                    } catch (Exception e) {
                        oEndEventDate = oStartEventDate;
                    }
                } else {
                    oEndEventDate = oStartEventDate;
                }


                if (m_oLogger != null) {
                    m_oLogger.LogDebug("WORKSTATION " + sWorkstationId + ": tempi macchina per items...");
                }
                Element oWorkstationElement = new Element("workstation");
                oWorkstationElement.setAttribute("id", sWorkstationId);

                boolean isAllEvents = m_oNOS2Configuration.isAllEvents();
                long lastTimestamp = 0;
                if (!isAllEvents) {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_last_driver_request");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sRequestQuery);
                    oResultSet = oPreparedStatement.executeQuery();
                    if (oResultSet.next()) {
                        lastTimestamp = oResultSet.getLong("timestamp");
                        sSqlQuery = m_oXMLSqlProperties.getProperty("update_driver_request");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setLong(1, System.currentTimeMillis());
                        oPreparedStatement.setString(2, sRequestQuery);
                        oPreparedStatement.execute();
                        oPreparedStatement.close();
                    } else {
                        sSqlQuery = m_oXMLSqlProperties.getProperty("set_driver_request");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sRequestQuery);
                        oPreparedStatement.setLong(2, System.currentTimeMillis());
                        oPreparedStatement.execute();
                        oPreparedStatement.close();
                    }
                }

                HashMap<String, Element> oJobMap = new HashMap<String, Element>();
                if (oStartEventDate == null) {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_workstation_job_items_times");
                    // A forward-only statement is enough here, because the rows are read only
                    // once.
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sWorkstationId);
                    oPreparedStatement.setLong(2, lastTimestamp);
                } else {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_workstation_job_items_times_2");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sWorkstationId);
                    oPreparedStatement.setDate(2, oStartEventDate);
                    oPreparedStatement.setDate(3, oEndEventDate);
                }
                oResultSet = oPreparedStatement.executeQuery();
                while (oResultSet.next()) {
                    String sJobId = oResultSet.getString("job_id");
                    String sItemId = oResultSet.getString("item_id");
                    String sResultItemId = sItemId;
                    // The job prefix and its underscore are removed wherever they occur; for
                    // example, job J1 and item J1_3 give 3.
                    if (sItemId.startsWith(sJobId)) {
                        sResultItemId = sItemId.replace(sJobId + "_", "");
                    }
                    String sBarcode = oResultSet.getString("barcode");
                    String sResultBarcodeId = sBarcode;
                    // The barcode is cut at _item and then loses a leading job prefix, so
                    // J1_5_item2 with job J1 gives 5. When the cut barcode does not start with the
                    // job id, the original uncut barcode is reported.
                    if (sBarcode.contains("_item")) {
                        sBarcode = sBarcode.substring(0, sBarcode.indexOf("_item"));
                    }
                    if(sBarcode.startsWith(sJobId)) {
                        sResultBarcodeId = sBarcode.replace(sJobId + "_", "");
                    }
                    long lTime = oResultSet.getLong("time");

                    long lStart = oResultSet.getLong("start_time");
                    long lEnd = oResultSet.getLong("end_time");
                    int iOperations = oResultSet.getInt("operations");
                    String sPhaseId = oResultSet.getString("phase_id");
                    String sPhaseDesc = oResultSet.getString("phase_description");
                    oResultSet.getInt("quantity");
                    int iNumPieces = oResultSet.getInt("num_pieces");
                    int iNumMachinings = oResultSet.getInt("num_machinings");

                    int iPhaseTypologyExtimatedOperations = 0;

                    // Recupero i dati della tipologia di fase a cui appartiene.
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_phase_typology_data");
                    PreparedStatement oPhaseStatement = oConnection.prepareStatement(sSqlQuery);
                    oPhaseStatement.setString(1, sPhaseId);
                    oResultSet3 = oPhaseStatement.executeQuery();
                    if (oResultSet3.next()) {
                        String sOperationsNumberId = oResultSet3.getString("operations_number_id");
                        String sTimeCategoryId = oResultSet3.getString("time_category_id");
                        String sPhaseTypologyId = oResultSet3.getString("id");

                        if ((sTimeCategoryId.equalsIgnoreCase("ID_CUT")) && (iNumPieces != 0)) {
                            iPhaseTypologyExtimatedOperations = iNumPieces;
                        } else if ((sTimeCategoryId.equalsIgnoreCase("ID_MACHINING")) && (iNumMachinings != 0)) {
                            iPhaseTypologyExtimatedOperations = iNumMachinings;
                        } else {
                            iPhaseTypologyExtimatedOperations = getJobPhaseTypologyOperationsTodo(sJobId, sPhaseTypologyId, sOperationsNumberId, true);
                        }
                    }
                    oResultSet3.close();
                    oPhaseStatement.close();

                    // Scrivo nella commessa i tempi dell'item
                    Element oItemElement = new Element("item");
                    oItemElement.setAttribute("id", sResultItemId);
                    oItemElement.setAttribute("barcode",sResultBarcodeId);
                    Element oPhase = new Element("phase");
                    oPhase.setText(sPhaseDesc);
                    oItemElement.addContent(oPhase);
                    Element oItemOperations = new Element("operations");
                    oItemOperations.setText(String.valueOf(iOperations));
                    oItemElement.addContent(oItemOperations);
                    Element oStart = new Element("start");
                    oStart.setText(lStart != 0 ? m_oExtendDateFormat.format(new Date(lStart)) : "");
                    oItemElement.addContent(oStart);
                    Element oEnd = new Element("end");
                    oEnd.setText(lEnd != 0 ? m_oExtendDateFormat.format(new Date(lEnd)) : "");
                    oItemElement.addContent(oEnd);
                    Element oTime = new Element("time");
                    oTime.setText(String.valueOf(lTime));
                    oItemElement.addContent(oTime);
                    Element oState = new Element("completed");
                    // Completion is judged per item row, comparing that row's operations with the
                    // typology estimate.
                    if (iPhaseTypologyExtimatedOperations == 0) {
                        oState.setText("false");
                    } else {
                        oState.setText((iOperations >= iPhaseTypologyExtimatedOperations) ? "true" : "false");
                    }
                    oItemElement.addContent(oState);
                    Element oJobElement = null;
                    // Items are appended to their job in the order of the rows.
                    if (oJobMap.containsKey(sJobId) == false) {
                        oJobElement = new Element("job");
                        oJobElement.setAttribute("id", sJobId);
                        oJobElement.addContent(oItemElement);
                        oJobMap.put(sJobId, oJobElement);
                    } else {
                        oJobElement = (Element) oJobMap.get(sJobId);
                        oJobElement.addContent(oItemElement);
                    }
                }

                // HashMap key order decides the order of the jobs in the output.
                Iterator oJobIter = oJobMap.keySet().iterator();
                while (oJobIter.hasNext()) {
                    String sJobId = (String) oJobIter.next();
                    Element oJobElement = (Element) oJobMap.get(sJobId);
                    oWorkstationElement.addContent(oJobElement);
                }
                oPreparedStatement.close();
                oRowlist.add(oWorkstationElement);
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("ERROR in getWorkstationJobItemsTimes ", e);
                } else {
                    e.printStackTrace();
                }
                // The caller reads null as an empty response for this query.
                oRowlist = null;
            } finally {
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oResultSet) {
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
                    if (null != oResultSet3) {
                        oResultSet3.close();
                    }
                    oResultSet3 = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oResultSet2.close ", e);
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
     * Returns the done-operation count for one job and phase typology: the first column of the
     * last row of the chosen count query, or 0 when there is no connection, no row or an error. A
     * typology whose time category is id_matriculation counts the job's matriculations. Otherwise
     * the operations-number id picks the query: 1, subphases, or any other value, which means
     * final subphases when get_final_subphases finds a row and subphases when it does not.
     * forToday selects the _today variants, which also bind oEventDate.
     */
    private int getJobPhaseTypologyOperationsDone(String sJobId, String sPhaseTypologyId,
            String sOperationNumber, boolean forToday, Date oEventDate) {
        int iOperationsDone = 0;
        String sSqlQuery = "";
        java.sql.Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {
                String sTimeCategoryId = "";
                sSqlQuery = m_oXMLSqlProperties.getProperty("get_time_category");
                oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                oPreparedStatement.setString(1, sPhaseTypologyId);
                oResultSet = oPreparedStatement.executeQuery();
                // No row leaves the category empty, which takes the non-matriculation path.
                if (oResultSet.next()) {
                    sTimeCategoryId = oResultSet.getString(1);
                }
                if (sTimeCategoryId.equalsIgnoreCase("id_matriculation")) {
                    // Conto le matricole della commessa
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_matriculation_done");
                    // The matriculation count binds only the job id and ignores both forToday and
                    // the date.
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sJobId);
                    oResultSet = oPreparedStatement.executeQuery();
                    while (oResultSet.next()) {
                        iOperationsDone = oResultSet.getInt(1);
                    }
                } else {
                    // A null operations-number id throws here, and the catch returns 0.
                    if (sOperationNumber.equalsIgnoreCase("1")) {
                        sSqlQuery = forToday
                                ? m_oXMLSqlProperties.getProperty("get_num_events_1_today")
                                : m_oXMLSqlProperties.getProperty("get_num_events_1");
                    } else if (sOperationNumber.equalsIgnoreCase("subphases")) {
                        sSqlQuery = forToday
                                ? m_oXMLSqlProperties.getProperty("get_num_events_subphases_today")
                                : m_oXMLSqlProperties.getProperty("get_num_events_subphases");
                    } else {
                        // For any other id, whether final subphases exist for this typology and
                        // job decides between the final and the subphase counts.
                        sSqlQuery = m_oXMLSqlProperties.getProperty("get_final_subphases");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sPhaseTypologyId);
                        oPreparedStatement.setString(2, sJobId);
                        oResultSet = oPreparedStatement.executeQuery();
                        if (oResultSet.next()) {
                            sSqlQuery = forToday
                                    ? m_oXMLSqlProperties.getProperty("get_num_events_final_today")
                                    : m_oXMLSqlProperties.getProperty("get_num_events_final");
                        } else {
                            sSqlQuery = forToday
                                    ? m_oXMLSqlProperties.getProperty("get_num_events_subphases_today")
                                    : m_oXMLSqlProperties.getProperty("get_num_events_subphases");
                        }
                    }
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    // The _today variants take typology, job and date twice; the others take
                    // typology and job twice.
                    if (forToday) {
                        oPreparedStatement.setString(1, sPhaseTypologyId);
                        oPreparedStatement.setString(2, sJobId);
                        oPreparedStatement.setDate(3, oEventDate);
                        oPreparedStatement.setString(4, sPhaseTypologyId);
                        oPreparedStatement.setString(5, sJobId);
                        oPreparedStatement.setDate(6, oEventDate);
                        oResultSet = oPreparedStatement.executeQuery();
                    } else {
                        oPreparedStatement.setString(1, sPhaseTypologyId);
                        oPreparedStatement.setString(2, sJobId);
                        oPreparedStatement.setString(3, sPhaseTypologyId);
                        oPreparedStatement.setString(4, sJobId);
                        oResultSet = oPreparedStatement.executeQuery();
                    }
                    // Keeps the last row's value when the query returns several rows.
                    while (oResultSet.next()) {
                        iOperationsDone = oResultSet.getInt(1);
                    }
                }
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error in getJobPhaseTypologyOperationsDone ", e);
                } else {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oResultSet) {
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
        return iOperationsDone;
    }

    /**
     * Returns how many operations a job should reach for one phase typology, chosen by the
     * operations-number id. 1 gives 1; subphases, final_subphases, items and machinings each come
     * from their own count query; the piece-type ids use a bill-of-material count with two type
     * values. isCustomerOrder picks the CO variant of each query, and every call in this class
     * passes true. Counts take the last row's value, and a failure returns whatever was counted so
     * far, or 0.
     */
    private int getJobPhaseTypologyOperationsTodo(String sJobId, String sPhaseTypologyId,
            String sOperationsNumber, boolean isCustomerOrder) {
        int iOperationsTodo = 0;
        java.sql.Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = "";
        ResultSet oPhases = null;

        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {
                if (sOperationsNumber.equalsIgnoreCase("1")) {
                    iOperationsTodo = 1;
                } else if (sOperationsNumber.equalsIgnoreCase("subphases")) {
                    // Conto le subfasi della commessa
                    if (isCustomerOrder != true) {
                        // The subphase counts read the num_subphases column, bound by typology and
                        // job.
                        sSqlQuery = m_oXMLSqlProperties.getProperty("select_subphases");
                    } else {
                        sSqlQuery = m_oXMLSqlProperties.getProperty("select_subphasesCO");
                    }
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sPhaseTypologyId);
                    oPreparedStatement.setString(2, sJobId);
                    oPhases = oPreparedStatement.executeQuery();
                    while (oPhases.next()) {
                        iOperationsTodo = oPhases.getInt("num_subphases");
                    }
                } else if (sOperationsNumber.equalsIgnoreCase("final_subphases")) {
                    // Conto le subfasi finali della commessa
                    if (isCustomerOrder != true) {
                        sSqlQuery = m_oXMLSqlProperties.getProperty("select_final_subphases");
                    } else {
                        sSqlQuery = m_oXMLSqlProperties.getProperty("select_final_subphasesCO");
                    }
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sPhaseTypologyId);
                    oPreparedStatement.setString(2, sJobId);
                    oPhases = oPreparedStatement.executeQuery();
                    while (oPhases.next()) {
                        iOperationsTodo = oPhases.getInt("num_subphases");
                    }
                } else if (sOperationsNumber.equalsIgnoreCase("items")) {
                    // Conto gli item della commessa
                    sSqlQuery = isCustomerOrder
                            ? m_oXMLSqlProperties.getProperty("get_customer_order_num_items")
                            : m_oXMLSqlProperties.getProperty("select_num_items");
                    // Item counts bind only the job id and read the num_items column.
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sJobId);
                    oPhases = oPreparedStatement.executeQuery();
                    while (oPhases.next()) {
                        iOperationsTodo = oPhases.getInt("num_items");
                    }
                } else {
                    // Costruisco categoria da escludere.
                    String sExcludeList = "";
                    // Builds an OR list of category conditions from get_exclude_list; categories A
                    // and B give c.category_id = 'A'  or c.category_id = 'B' . The list is used
                    // only for machinings and for pieces, subpieces and pieces_and_subpieces.
                    sSqlQuery = m_oXMLSqlProperties.getProperty("get_exclude_list");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sPhaseTypologyId);
                    oPhases = oPreparedStatement.executeQuery();
                    while (oPhases.next()) {
                        sExcludeList += ("c.category_id = '" + oPhases.getString("category_id") + "' "
                                + (oPhases.isLast() ? "" : " or "));
                    }
                    if (sOperationsNumber.equalsIgnoreCase("machinings")) {
                        // Conto le lavorazioni della commessa
                        sSqlQuery = isCustomerOrder
                                ? m_oXMLSqlProperties.getProperty("select_customer_order_num_machinings")
                                : m_oXMLSqlProperties.getProperty("select_num_machinings");
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sJobId);
                        oPhases = oPreparedStatement.executeQuery();
                        while (oPhases.next()) {
                            iOperationsTodo = oPhases.getInt(1);
                        }
                        // With exclusions, the excluded machinings are counted and subtracted; 40
                        // machinings with 6 excluded give 34. The list is appended to the query
                        // text wrapped as and ( … ).
                        if (!sExcludeList.equals("")) {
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
                            iOperationsTodo = iOperationsTodo - iExcludedPieces;
                        }
                    } else {
                        // bom type di riferimento
                        String sParam1 = "";
                        // The two values are bound as the second and third parameters. An id not
                        // listed below leaves both empty and keeps the default query.
                        String sParam2 = "";

                        // Seleziono il tipo di query
                        sSqlQuery = isCustomerOrder
                                ? m_oXMLSqlProperties.getProperty("select_num_bom_by_level_co")
                                : m_oXMLSqlProperties.getProperty("select_num_bom_by_level");

                        // In base alla richiesta tipo verifico da richiedere
                        if (sOperationsNumber.equalsIgnoreCase("pieces")) {
                            // Most ids map to one type value used twice. The combined ids bind two
                            // different values; for example, frames_and_sashes binds sash and
                            // frame.
                            sParam1 = "piece";
                            sParam2 = "piece";
                        } else if (sOperationsNumber.equalsIgnoreCase("subpieces")) {
                            sParam1 = "subpiece";
                            sParam2 = "subpiece";
                        } else if (sOperationsNumber.equalsIgnoreCase("frames")) {
                            sParam1 = "frame";
                            sParam2 = "frame";
                        } else if (sOperationsNumber.equalsIgnoreCase("sashes")) {
                            sParam1 = "sash";
                            sParam2 = "sash";
                        } else if (sOperationsNumber.equalsIgnoreCase("glasses")) {
                            sParam1 = "glass";
                            sParam2 = "glass";
                        } else if (sOperationsNumber.equalsIgnoreCase("panels")) {
                            sParam1 = "panel";
                            sParam2 = "panel";
                        } else if (sOperationsNumber.equalsIgnoreCase("frames_and_sashes")) {
                            sParam1 = "sash";
                            sParam2 = "frame";
                        } else if (sOperationsNumber.equalsIgnoreCase("pieces_and_subpieces")) {
                            sParam1 = "piece";
                            sParam2 = "subpiece";
                        } else if (sOperationsNumber.equalsIgnoreCase("mullions")) {
                            // The mullion and transom ids switch to the by-category query and bind
                            // fixed category values instead of type names.
                            sParam1 = "8060";
                            sParam2 = "8060";
                            sSqlQuery = isCustomerOrder
                                    ? m_oXMLSqlProperties.getProperty("select_job_piece_by_category_co")
                                    : m_oXMLSqlProperties.getProperty("select_job_piece_by_category");
                        } else if (sOperationsNumber.equalsIgnoreCase("transoms")) {
                            sParam1 = "8070";
                            sParam2 = "8070";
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
                            sParam1 = "mullion_facade";
                            sParam2 = "mullion_facade";
                        } else if (sOperationsNumber.equalsIgnoreCase("transoms_facade")) {
                            sParam1 = "transom_facade";
                            sParam2 = "transom_facade";
                        } else if (sOperationsNumber.equalsIgnoreCase("mullions_facade_and_transoms_facade")) {
                            sParam1 = "mullion_facade";
                            sParam2 = "transom_facade";
                        }

                        // Bound as job, first value, second value; the count is the first column.
                        oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                        oPreparedStatement.setString(1, sJobId);
                        oPreparedStatement.setString(2, sParam1);
                        oPreparedStatement.setString(3, sParam2);
                        oPhases = oPreparedStatement.executeQuery();

                        while (oPhases.next()) {
                            iOperationsTodo = oPhases.getInt(1);
                        }

                        // Excluded pieces are subtracted only for pieces, subpieces and
                        // pieces_and_subpieces, and only when the exclusion list is not empty.
                        if ((sOperationsNumber.equalsIgnoreCase("pieces")
                                || sOperationsNumber.equalsIgnoreCase("subpieces")
                                || sOperationsNumber.equalsIgnoreCase("pieces_and_subpieces"))
                                && (!sExcludeList.equals(""))) {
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
                            iOperationsTodo = iOperationsTodo - iExcludedPieces;
                        }
                    }
                }
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error in getJobPhaseTypologyOperationsTodo ", e);
                } else {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oPhases) {
                        oPhases.close();
                    }
                    oPhases = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oPhases.close ", e);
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
        return iOperationsTodo;
    }

    /**
     * Item-level counterpart of the to-do count. 1 gives 1 and items gives the passed quantity;
     * machinings and every other id come from item queries bound by item id and barcode. Returns 0
     * without a connection or after an error, and otherwise the first column of the last row.
     */
    private int getItemPhaseTypologyOperationsTodo(String sItemId, String sItemBarcode,
            String sOperationsNumber, int iQuantity) {
        int iOperationsTodo = 0;
        java.sql.Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        String sSqlQuery = "";
        ResultSet oPhases = null;

        if ((oConnection = m_oDatabaseManager.getConnection()) != null) {
            try {
                if (sOperationsNumber.equalsIgnoreCase("1")) {
                    iOperationsTodo = 1;
                } else if (sOperationsNumber.equalsIgnoreCase("items")) {
                    // No query runs for items; the quantity passed by the caller is taken as the
                    // count.
                    iOperationsTodo = iQuantity;
                } else if (sOperationsNumber.equalsIgnoreCase("machinings")) {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_item_num_machinings");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sItemId);
                    oPreparedStatement.setString(2, sItemBarcode);
                    oPhases = oPreparedStatement.executeQuery();
                    while (oPhases.next()) {
                        iOperationsTodo = oPhases.getInt(1);
                    }
                } else {
                    sSqlQuery = m_oXMLSqlProperties.getProperty("select_num_bom_item_pieces");
                    oPreparedStatement = oConnection.prepareStatement(sSqlQuery);
                    oPreparedStatement.setString(1, sItemId);
                    oPreparedStatement.setString(2, sItemBarcode);
                    oPhases = oPreparedStatement.executeQuery();
                    while (oPhases.next()) {
                        iOperationsTodo = oPhases.getInt(1);
                    }
                }
            } catch (Exception e) {
                if (m_oLogger != null) {
                    m_oLogger.LogThrown("Error in getItemPhaseTypologyOperationsTodo ", e);
                } else {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (null != oPreparedStatement) {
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
                    if (null != oPhases) {
                        oPhases.close();
                    }
                    oPhases = null;
                } catch (Exception e) {
                    if (m_oLogger != null) {
                        m_oLogger.LogThrown("Error during oPhases.close ", e);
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
        return iOperationsTodo;
    }
}
