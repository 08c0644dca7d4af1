/*
 * Each test inserts rows tagged with a nanoTime id through sql(), then calls the ce Get servlet
 * through call() or xml(). It checks both the answer and the rows the call leaves in the database.
 * row() picks one child out of the answer, because these tables also hold rows from other tests.
 * Two tests stop the service to check the timeout and restart it afterwards.
 */
package com.torbevex.nos2.ce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.util.JCrypt;

/**
 * The ce servlet and the real server side together: the servlet writes its request into WebInFolder of
 * $NOS2_HOME/config/config.prop (the home ServerParts makes), the web request service started as
 * NOS2Server.execute() starts it answers from the rows the test makes, and the servlet returns that answer
 * (XML, or JSON for check_password, set_partners, active_module_list, updateSolution).
 */
class GetTest {

    /**
     * Run once for the class; every call below needs the service answering.
     */
    @BeforeAll
    static void startServerSide() throws Exception {
        ServerParts.webXMLHandler();
    }

    /**
     * Sends name/value pairs and returns the raw body, which may be XML or JSON. Parameters the
     * pairs do not stub return Mockito's default of null.
     */
    static String call(String... asParameters) throws Exception {
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        for (int i = 0; i + 1 < asParameters.length; i += 2)
            when(oRequest.getParameter(asParameters[i])).thenReturn(asParameters[i + 1]);
        when(oRequest.getMethod()).thenReturn("GET");
        Get oGet = new Get();
        // A bare ServletConfig mock is enough for init here; its methods return Mockito defaults.
        oGet.init(mock(ServletConfig.class));
        HttpServletResponse oResponse = mock(HttpServletResponse.class);
        StringWriter oBody = new StringWriter();
        when(oResponse.getWriter()).thenReturn(new PrintWriter(oBody));
        oGet.service(oRequest, oResponse);
        return oBody.toString();
    }

    /**
     * Parses the call's body; SAXBuilder throws when the answer is JSON or empty, which fails the
     * test.
     */
    static Element xml(String... asParameters) throws Exception {
        return new SAXBuilder().build(new StringReader(call(asParameters))).getRootElement();
    }

    /**
     * Runs the statements in order on one connection. A statement starting with lowercase "select"
     * is run as a query, and only the first column of the first row of the last such query is
     * returned (null if no select ran or it found nothing). The connection goes back to the
     * manager even when a statement throws.
     */
    static String sql(String... asStatements) throws Exception {
        DatabaseManager oDatabaseManager = ServerParts.databaseManager();
        Connection oConnection = oDatabaseManager.getConnection();
        try {
            String sValue = null;
            for (String sStatement : asStatements) {
                if (sStatement.startsWith("select")) {
                    ResultSet oResultSet = oConnection.createStatement().executeQuery(sStatement);
                    sValue = oResultSet.next() ? oResultSet.getString(1) : null;
                } else
                    oConnection.createStatement().execute(sStatement);
            }
            return sValue;
        } finally {
            oDatabaseManager.closeConnection(oConnection);
        }
    }

    /**
     * Returns the first child named sName whose attribute equals sValue, or null. A null here
     * makes the caller's getAttributeValue throw, so a missing row fails the test.
     */
    static Element row(Element oAnswer, String sName, String sAttribute, String sValue) {
        for (Object oRow : oAnswer.getChildren(sName))
            if (sValue.equals(((Element) oRow).getAttributeValue(sAttribute)))
                return (Element) oRow;
        return null;
    }

    @Test
    void theListsOfANewItemAndTheDataOfAJobComeFromTheirTables() throws Exception {
        String sId = "L" + System.nanoTime();
        // The fpc and applications rows share the same id, so row() can find each in its own list.
        sql("insert into fpc (id, description) values ('" + sId + "', 'Windows cycle')",
                "insert into applications (id, description) values ('" + sId + "', 'External')",
                "insert into jobs (id, description, customer_id, reference) values ('" + sId + "J', 'Lot A', 'C1', 'ref 7')",
                "insert into customer_orders (id, description, reference) values ('" + sId + "C', 'Order A', 'ref 8')",
                "insert into itt (id, description, certificate) values ('" + sId + "T', 'Window test', 'T1')");

        // The new-item answer carries the fpc list in ROW and the applications in ROW3.
        Element oAnswer = xml("op", "new", "entita", "item");
        assertEquals("OK", oAnswer.getChildText("RESULT"));
        assertEquals("Windows cycle", row(oAnswer, "ROW", "ID", sId).getAttributeValue("DESCRIPTION"));
        assertEquals("External", row(oAnswer, "ROW3", "ID", sId).getAttributeValue("DESCRIPTION"));

        // The three attributes are joined into one string so that a single assert checks them all.
        Element oJob = xml("op", "update", "entita", "job", "job_id", sId + "J").getChild("ROW");
        assertEquals("Lot A ref 7 C1", oJob.getAttributeValue("DESCRIPTION") + " " + oJob.getAttributeValue("REFERENCE") + " "
                + oJob.getAttributeValue("CUSTOMER_ID"));
        assertEquals("ref 8", row(xml("op", "update", "entita", "customer_order", "id", sId + "C"), "ROW2", "ID", sId + "C").getAttributeValue("REFERENCE"));
        assertEquals("T1", row(xml("op", "update", "entita", "itt", "id", sId + "T"), "ROW", "ID", sId + "T").getAttributeValue("CERTIFICATE"));
    }

    @Test
    void aJobInsertedFromTheSearchPageIsFoundWithItsCount() throws Exception {
        String sId = "S" + System.nanoTime();
        // insert=1 creates job sId for customer C9 with description Doors before the search runs.
        // The search then finds only that job, so the count is 1.
        Element oAnswer = xml("op", "search", "entita", "job", "insert", "1", "job_id", sId, "customer", "C9", "desc", "Doors",
                "searchField", sId, "param2", "C9", "param3", "", "param4", "", "param5", "", "param6", "", "limit", "", "offset", "",
                "orderBy", "");
        assertEquals("OK", oAnswer.getChildText("RESULT"));
        assertEquals("Doors", oAnswer.getChild("ROW").getAttributeValue("DESCRIPTION"));
        assertEquals("1", oAnswer.getChild("ROW1").getAttributeValue("COUNT"));
        // The insert also creates a customer order with the job's id and customer.
        assertEquals("C9", sql("select customer_id from customer_orders where id = '" + sId + "'"));
        // The barcode stored on the job must be the one linked to it in jobs_x_barcodes.
        assertEquals(sql("select barcode from jobs where id = '" + sId + "'"), sql("select barcode_id from jobs_x_barcodes where job_id = '" + sId + "'"));

        // searchText rather than searchField is used for the customer order search.
        oAnswer = xml("op", "search", "entita", "customer_order", "searchText", sId, "param2", "C9", "param3", "", "param4", "",
                "limit", "10", "offset", "");
        assertEquals(sId, oAnswer.getChild("ROW").getAttributeValue("ID"));
    }

    @Test
    void thePasswordIsCheckedAndThePartnersOfAnOrderAreSet() throws Exception {
        String sId = "P" + System.nanoTime();
        // The password is stored in the form JCrypt.cryptpw gives, and the test expects
        // check_password to accept the plain "secret" against it.
        sql("insert into users (id, name, password) values ('" + sId + "', 'Boss', '" + JCrypt.cryptpw("secret") + "')",
                "insert into customer_orders (id) values ('" + sId + "')");

        assertEquals("{\"passwordResponse\":[{\"result\":\"OK\"}]}", call("op", "check_password", "username", sId, "password", "secret"));
        assertEquals("{\"passwordResponse\":[{\"result\":\"KO\"}]}", call("op", "check_password", "username", sId, "password", "wrong"));

        // Only the start of the JSON is compared, so any further fields in the answer are not
        // checked.
        String sAnswer = call("op", "set_partners", "customer_order", sId, "installer_id", "I1", "maintainer_id", "M1");
        assertEquals(true, sAnswer.startsWith("{\"partnersResponse\":[{\"result\":\"OK\""));
        // The two columns are joined in SQL because sql() returns only the first column; note the
        // column name manteiner_id.
        assertEquals("I1 M1", sql("select installer_id || ' ' || manteiner_id from customer_orders where id = '" + sId + "'"));

        // The module list is compared as a whole, so both the six modules and their order must
        // match.
        assertEquals("{\"modulesResponse\":[{\"module\":\"CORE\"},{\"module\":\"ANALYSIS\"},{\"module\":\"SCHEDULER\"},{\"module\":\"CE\"},"
                + "{\"module\":\"WI\"},{\"module\":\"MAT\"}]}", call("op", "active_module_list"));
        // After these calls the test expects user admin to hold role ce.
        assertEquals("ce", sql("select role_id from users_x_roles where user_id = 'admin' and role_id = 'ce'"));
    }

    @Test
    void aListTheServerNeverAnswersEndsTheRequest() throws Exception {
        // With the service stopped nothing answers the servlet's request; the finally block
        // restarts it so later tests find it running.
        ServerParts.stopWebXMLHandler();
        try {
            // the servlet waits a minute for the answer, then gives up with an empty reply
            assertEquals("", assertTimeoutPreemptively(Duration.ofSeconds(90), () -> call("op", "active_module_list")));
        } finally {
            ServerParts.webXMLHandler();
        }
    }

    @Test
    void theChecksOfADdtComeWithTheirEventsAndASolutionChangeBlocksTheOrder() throws Exception {
        String sId = "C" + System.nanoTime();
        // The chain is fpc, phase, check, non-conformity and two solutions: S1 not blocking (0)
        // and S2 blocking (1). The last select returns the new incoming material's id, used as the
        // DDT id.
        String sDDTId = sql("insert into fpc (id) values ('" + sId + "F')",
                "insert into phases (id, description) values ('" + sId + "P', 'Glazing')",
                "insert into fpc_x_phases (fpc_id, phase_id, fpc_index) values ('" + sId + "F', '" + sId + "P', 1)",
                "insert into checks (id, description, phase_id) values ('" + sId + "K', 'Seal', '" + sId + "P')",
                "insert into non_conformities (id, description, check_id) values ('" + sId + "N', 'Seal missing', '" + sId + "K')",
                "insert into non_conformity_solutions (id, description, non_conformity_id, blocking) values ('" + sId + "S1', 'Reseal', '" + sId + "N', 0), ('"
                        + sId + "S2', 'Stop', '" + sId + "N', 1)",
                "insert into customer_orders (id) values ('" + sId + "')",
                "insert into incoming_materials (number) values ('" + sId + "')",
                "select id from incoming_materials where number = '" + sId + "'");
        // Links the DDT to the fpc so that ddt_check reaches its phases and checks.
        sql("insert into fpc_x_ddt (ddt_id, fpc_id) values (" + sDDTId + ", '" + sId + "F')");
        // Records the non-conformity on this DDT with solution S1 and returns the event's id.
        String sEventId = sql("insert into non_conformity_events (nc_id, nc_description, solution_id, user_name, incoming_material_id) values ('"
                + sId + "N', 'Seal missing', '" + sId + "S1', 'Anna', " + sDDTId + ")", "select id from non_conformity_events where nc_id = '" + sId + "N'");
        // Ties the event to the order; updateSolution's effect on the order is then checked
        // through this link.
        sql("insert into nc_x_customer_orders (customer_order_id, nc_event_id) values ('" + sId + "', " + sEventId + ")");

        // ddt_check answers with the FPC, then a PHASE holding each CHECK together with its
        // event's data.
        Element oAnswer = xml("entita", "ddt_check", "param", sDDTId);
        assertEquals(sId + "F", oAnswer.getChildText("FPC"));
        Element oCheck = oAnswer.getChild("PHASE").getChild("CHECK");
        assertEquals(sId + "K Seal missing Anna " + sEventId, oCheck.getAttributeValue("CHECK_ID") + " " + oCheck.getAttributeValue("NC_DESCRIPTION") + " "
                + oCheck.getAttributeValue("USER_NAME") + " " + oCheck.getAttributeValue("EVENT_ID"));

        // Switches the event to S2, the blocking solution.
        assertEquals("{\"solutionResponse\":[{\"result\":\"OK\"}]}", call("op", "updateSolution", "event_id", sEventId, "ac_id", sId + "S2",
                "ac_description", "Stop"));
        // The event now carries "Stop" and the order's state is expected to be 5.
        assertEquals("Stop 5", sql("select e.solution_description || ' ' || c.state from non_conformity_events e, customer_orders c where e.id = "
                + sEventId + " and c.id = '" + sId + "'"));
    }

    @Test
    void theTicketsOfAJobAreTheFilesOfItsTicketFolder() throws Exception {
        String sId = "T" + System.nanoTime();
        // DOTMATRIX_PDF_DIR must be set in the environment; tickets are read from
        // pdf/tickets/job/<job id> beneath it.
        File oFolder = new File(System.getenv("DOTMATRIX_PDF_DIR"), "pdf/tickets/job/" + sId);
        oFolder.mkdirs();
        Files.writeString(new File(oFolder, sId + "_ce_1.pdf").toPath(), "%PDF");

        Element oRow = xml("entita", "tickets", "param", sId).getChild("ROW");
        assertEquals(sId + "_ce_1.pdf", oRow.getAttributeValue("NAME"));
        // The answered path uses "|" between its parts; only its end is checked because the base
        // folder depends on the environment.
        assertEquals(true, oRow.getAttributeValue("PATH").endsWith("|tickets|job|" + sId + "|" + sId + "_ce_1.pdf"));
    }

    @Test
    void thePhaseAdvancementOfAJobComesFromItsCycleAndItsItemsEvents() throws Exception {
        String sId = "A" + System.nanoTime();
        // Two items on fpc F. Phase P takes 1800000 ms (30 min) per item at rate 1, its typology
        // counts items and the time category number is 3. One activity event records 1800000 ms of
        // work and 1 operation on item 1.
        sql("insert into jobs (id, description) values ('" + sId + "', 'Lot B')",
                "insert into items (job_id, fpc_id, barcode) values ('" + sId + "', '" + sId + "F', '" + sId + "1'), ('" + sId + "', '" + sId + "F', '" + sId + "2')",
                "insert into fpc_x_phases (fpc_id, phase_id, fpc_index, time, rate, sub_assembly_level_id) values ('" + sId + "F', '" + sId + "P', 1, 1800000, 1, 'item')",
                "insert into phases (id, description, phase_typology_id) values ('" + sId + "P', 'Cutting', '" + sId + "T')",
                "insert into phase_typologies (id, description, operations_number_id, time_category_id) values ('" + sId + "T', 'Cut', 'items', '" + sId + "C')",
                "insert into time_categories (id, number) values ('" + sId + "C', 3)",
                "insert into user_activity_events (barcode_id, phase_id, working, operations) values ('" + sId + "1', '" + sId + "P', 1800000, 1)");

        Element oAnswer = xml("entita", "commessa_fasi", "param", sId);
        Element oPhase = oAnswer.getChild("PHASE");
        // Traced: estimated 2 items × 30 min = 01:00, worked 00:30, advancement 30/60 = 50,
        // operations 1 done of 2 estimated, category number 3.
        assertEquals("Cutting 01:00 00:30 50 1 2 3", oPhase.getAttributeValue("DESCRIPTION") + " " + oPhase.getAttributeValue("EXTIMATED_PHASE_TIME") + " "
                + oPhase.getAttributeValue("PHASE_TIME") + " " + oPhase.getAttributeValue("PHASE_TIME_ADVANCEMENT") + " "
                + oPhase.getAttributeValue("PHASE_TYPOLOGY_OPERATIONS") + " " + oPhase.getAttributeValue("EXTIMATED_PHASE_TYPOLOGY_OPERATIONS") + " "
                + oPhase.getAttributeValue("TIME_CATEGORY_NUMBER"));
        // The job totals are expected to match its single phase: 00:30 worked of 01:00 estimated.
        assertEquals("00:30 01:00", oAnswer.getChild("JOB").getAttributeValue("JOB_TIME") + " " + oAnswer.getChild("JOB").getAttributeValue("JOB_EXTIMATED_TIME"));
    }

    @Test
    void theItemsOfAnOrderComeWithTheirIttColouredByTheExtensibilityRules() throws Exception {
        String sId = "I" + System.nanoTime();
        // Inserts the series and returns its generated id through the trailing select.
        String sSerieId = sql("insert into series (serie, brand_id) values ('" + sId + "', '" + sId + "B')", "select id from series where serie = '" + sId + "'");
        // The itt is 1×1 with application D01INT. The item is 2×2 with application BD01, and
        // performance RWL = A4 is linked to the itt.
        sql("insert into itt (id, serie_id, brand_id, width, height) values ('" + sId + "T', " + sSerieId + ", '" + sId + "B', 1, 1)",
                "insert into itt_x_applications (itt_id, application_id) values ('" + sId + "T', 'D01INT')",
                "insert into items (customer_order_id, barcode, serie_id, brand_id, application_id, width, height) values ('" + sId + "', '" + sId + "1', "
                        + sSerieId + ", '" + sId + "B', 'BD01', 2, 2)",
                "insert into items_x_performances (item_id, performance_id, value, itt_id) select id, 'RWL', 'A4', '" + sId + "T' from items where barcode = '"
                        + sId + "1'");

        Element oItem = xml("entita", "customer_order_item", "param", sId).getChild("ITEM");
        Element oItt = oItem.getChild("ITT");
        // For this data the answer is expected to mark the itt red (#FF0000), list RWL as the
        // wrong performance and set ISGREEN to 0.
        assertEquals(sId + "T #FF0000 RWL 0", oItt.getAttributeValue("ID") + " " + oItt.getAttributeValue("COLOR") + " "
                + oItt.getAttributeValue("WRONG_PERFORMANCES") + " " + oItt.getAttributeValue("ISGREEN"));
        assertEquals("RWL A4", oItem.getChild("ITEM_PERFORMANCES").getAttributeValue("PERFORMANCE_ID_KEY") + " "
                + oItem.getChild("ITEM_PERFORMANCES").getAttributeValue("VALUE"));
    }

    @Test
    void theDopTheWinIdOrdersAndThePrintListsComeFromTheirTables() throws Exception {
        String sId = "D" + System.nanoTime();
        // Sets the job's DOP end date, the order's DOP, WinId file and wi_date, and adds an
        // incoming material numbered sId.
        sql("insert into jobs (id, description, end_date_dop) values ('" + sId + "', 'Lot D', '2030-05-06')",
                "insert into customer_orders (id, dop, filename, wi_date) values ('" + sId + "', 'DOP9', '" + sId + ".wij', '2030-05-07')",
                "insert into incoming_materials (number) values ('" + sId + "')");

        Element oDop = xml("entita", "dop", "param", sId).getChild("ROW");
        assertEquals("2030-05-06 DOP9", oDop.getAttributeValue("END_DATE_DOP") + " " + oDop.getAttributeValue("DOP"));
        // winid takes no param and lists orders with their FILENAME.
        assertEquals(sId + ".wij", row(xml("entita", "winid"), "ROW", "ID", sId).getAttributeValue("FILENAME"));

        // print_list without filters answers jobs in ROW and incoming materials in ROW5.
        Element oAnswer = xml("op", "search", "entita", "print_list");
        assertEquals("Lot D", row(oAnswer, "ROW", "ID", sId).getAttributeValue("DESCRIPTION"));
        assertEquals(sId, row(oAnswer, "ROW5", "NUMBER", sId).getAttributeValue("NUMBER"));
    }

    @Test
    void theTicketsOfAnItemAreItsOwnCeFiles() throws Exception {
        String sId = "K" + System.nanoTime();
        File oFolder = new File(System.getenv("DOTMATRIX_PDF_DIR"), "pdf/tickets/job/" + sId);
        oFolder.mkdirs();
        // Two CE labels are written, label2 and label3, so the filter by label number can be seen
        // working.
        Files.writeString(new File(oFolder, sId + "_ce_label2.pdf").toPath(), "%PDF");
        Files.writeString(new File(oFolder, sId + "_ce_label3.pdf").toPath(), "%PDF");

        // param is "<job id>;<label>", so only the label2 file is expected to come back.
        Element oAnswer = xml("entita", "item_tickets", "param", sId + ";2");
        assertEquals(1, oAnswer.getChildren("ROW").size());
        assertEquals(sId + "_ce_label2.pdf", oAnswer.getChild("ROW").getAttributeValue("NAME"));
    }
}
