/*
 * Integration tests that drive the Get servlet through mocked servlet config, request and
 * response, and check its XML or JSON answers against database rows that each test seeds itself.
 * Each test builds its own shop floor under ids made from System.nanoTime(), so rows left in the
 * shared database by other tests do not clash with it. Each request goes through a freshly built
 * and initialised servlet, so no servlet state carries from one call to the next. Rows written by
 * one call, such as activities and events, are what later calls in the same test read back. The
 * class-level @Timeout(120) bounds each test method separately.
 */
package com.torbevex.fpworkshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import DotMatrix.Renderer;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.torbevex.neural.mobile.obfuscator.Obfuscator;
import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;

/**
 * The fpworkshop servlet and the real server side together: the servlet writes its request into
 * WebInFolder of $NOS2_HOME/config/config.prop (the home ServerParts makes, target/nos2-home), the web
 * request service started as NOS2Server.execute() starts it answers from the database rows the test
 * makes, and the servlet returns that answer.
 */
@Timeout(120)
class GetTest {

    @BeforeAll
    static void startServerSide() throws Exception {
        ServerParts.webXMLHandler();
    }

    /**
     * Sends one request through a new servlet and returns everything written to the response
     * writer. The mocked context maps "/" to "/srv/fpworkshop/", which the catalogue test finds
     * again as realPath. It maps "/pdf" to the absolute path of target/webapp/pdf, which is where
     * the label test looks for the PDF.
     */
    static String call(HttpServletRequest oRequest) throws Exception {
        ServletContext oContext = mock(ServletContext.class);
        when(oContext.getRealPath("/")).thenReturn("/srv/fpworkshop/");
        // The folder is created before its path is handed to the servlet, so a servlet writing
        // there finds it. When the folder already exists, mkdirs returns false, and that is
        // ignored.
        new File("target/webapp/pdf").mkdirs();
        when(oContext.getRealPath("/pdf")).thenReturn(new File("target/webapp/pdf").getAbsolutePath());
        ServletConfig oConfig = mock(ServletConfig.class);
        when(oConfig.getServletContext()).thenReturn(oContext);
        Get oServlet = new Get();
        oServlet.init(oConfig);
        // HttpServlet.service chooses the handler from getMethod(). Stubbing "GET" sends every
        // test request to doGet. It also changes the caller's request mock.
        when(oRequest.getMethod()).thenReturn("GET");
        HttpServletResponse oResponse = mock(HttpServletResponse.class);
        StringWriter oBody = new StringWriter();
        // The body is collected in memory, so the returned string is exactly what the servlet
        // printed. An empty string means nothing was written.
        when(oResponse.getWriter()).thenReturn(new PrintWriter(oBody));
        oServlet.service(oRequest, oResponse);
        return oBody.toString();
    }

    /**
     * Only for XML answers: SAXBuilder throws a JDOMException on the JSON bodies that some ops
     * return, so those are compared as whole strings instead.
     */
    static Element xml(String sBody) throws Exception {
        return new SAXBuilder().build(new StringReader(sBody)).getRootElement();
    }

    static void sql(String... asStatements) throws Exception {
        ServerParts.sql(asStatements);
    }

    /**
     * Reads the arguments as name/value pairs; for example ("op","login","user_id","U1") stubs two
     * parameters. A trailing name without a value is skipped by the i + 1 bound. Any parameter not
     * stubbed answers null from the mock.
     */
    static HttpServletRequest request(String... asParameters) {
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        for (int i = 0; i + 1 < asParameters.length; i += 2)
            when(oRequest.getParameter(asParameters[i])).thenReturn(asParameters[i + 1]);
        return oRequest;
    }

    static String value(String sQuery) throws Exception {
        return ServerParts.value(sQuery);
    }

    /** An operator U with PIN, phase P (level piece) on workstation W, job J (barcode B) with two items. */
    static Map<String, String> shopFloor() throws Exception {
        // The key is at most eight digits and is not zero-padded. For key 12345678, the job
        // barcode is "212345678000000", and the items are "212345678010000" and "212345678020000".
        // Because every id carries the key, several runs can share one database.
        String sKey = String.valueOf(System.nanoTime() % 100000000);
        // Map.of builds an immutable map, so callers can read the ids but never change them.
        Map<String, String> oIds = Map.of("U", "U" + sKey, "PIN", "9" + sKey, "P", "P" + sKey, "W", "W" + sKey, "J", "J" + sKey,
                "B", "2" + sKey + "000000", "I1", "2" + sKey + "010000", "I2", "2" + sKey + "020000");
        // The values stored here are the ones the tests assert later. The printer "lp1" and the
        // description "Bench 1" belong to the workstation at position 1 of the phase. The
        // checklist "Gloves on" makes the login report checks="true". The job has state 1, and the
        // two items have positions 1 and 2. The phase has sub-assembly level 'piece'.
        sql("insert into users (id, name) values ('" + oIds.get("U") + "', 'Mario Rossi')",
                "insert into identification_devices (id, crypted_id, user_id, type) values ('" + oIds.get("PIN") + "', 'x', '" + oIds.get("U") + "', 'PIN')",
                "insert into phases (id, description, number, direct, sub_assembly_level_id) values ('" + oIds.get("P") + "', 'Assembly', 10, 1, 'piece')",
                "insert into users_x_phases (user_id, phase_id) values ('" + oIds.get("U") + "', '" + oIds.get("P") + "')",
                "insert into workstations (id, description, printer_name) values ('" + oIds.get("W") + "', 'Bench 1', 'lp1')",
                "insert into workstations_x_phases (workstation_id, phase_id, position) values ('" + oIds.get("W") + "', '" + oIds.get("P") + "', 1)",
                "insert into checklists (phase_id, description) values ('" + oIds.get("P") + "', 'Gloves on')",
                "insert into jobs (id, description, barcode, state) values ('" + oIds.get("J") + "', 'Windows Rossi', '" + oIds.get("B") + "', 1)",
                "insert into items (job_id, barcode, label, position) values ('" + oIds.get("J") + "', '" + oIds.get("I1") + "', 'A', 1), ('"
                        + oIds.get("J") + "', '" + oIds.get("I2") + "', 'B', 2)");
        return oIds;
    }

    @Test
    void anOperatorLogsInStartsAndStopsAnActivity() throws Exception {
        // Follows one operator through the whole cycle: PIN lookup, login without an activity,
        // start, a second login with the activity open, stop, and finally no open activity.
        Map<String, String> oIds = shopFloor();
        String sUserId = oIds.get("U");

        assertEquals("{\"userResponse\":[{\"result\":\"OK\",\"id\":\"" + sUserId + "\"}]}", call(request("op", "getUserId", "pw", oIds.get("PIN"))));
        assertEquals("Mario Rossi", xml(call(request("op", "user_info", "user_id", sUserId))).getChildText("USER"));

        // On the first login the user has no activity yet, so the answer lists the phase entity
        // with its workstation, printer and checklist flag.
        Element oLogin = xml(call(request("op", "login", "user_id", sUserId)));
        assertEquals("phases", oLogin.getChildText("ENTITY"));
        Element oPhase = oLogin.getChild("PHASE");
        assertEquals(oIds.get("P"), oPhase.getAttributeValue("id"));
        assertEquals(oIds.get("W"), oPhase.getAttributeValue("workstation_id"));
        assertEquals("lp1", oPhase.getAttributeValue("printer"));
        assertEquals("true", oPhase.getAttributeValue("checks"));

        String sStart = call(request("op", "startActivity", "job_id", oIds.get("J"), "user_id", sUserId, "phase_id", oIds.get("P"),
                "phase_description", "Assembly", "workstation_id", oIds.get("W"), "workstation_description", "Bench 1"));
        // The new activity id is read as the highest id for this user. This works because the user
        // was just created and has no earlier activity rows.
        String sActivityId = value("select max(id) from user_activity_events where user_id = '" + sUserId + "'");
        assertEquals("{\"startResponse\":[{\"result\":\"OK\",\"id\":\"" + sActivityId + "\",\"total_time\":\"0\"}]}", sStart);
        assertEquals(oIds.get("B"), value("select barcodes from user_activity_events where id = " + sActivityId));
        // the production event of its JOB_EVENT, as the server's message handler saves it (no start_timestamp)
        sql("insert into user_activity_events (timestamp, event_date, event_time, user_id, workstation_id, phase_id, barcode_id) values ("
                + System.currentTimeMillis() + ", current_date, current_time, '" + sUserId + "', '" + oIds.get("W") + "', '" + oIds.get("P") + "', '" + oIds.get("B") + "')");

        Element oInfo = xml(call(request("op", "activity_info", "user_id", sUserId)));
        assertEquals(sActivityId, oInfo.getChild("OPEN_ACTIVITY").getAttributeValue("id"));
        assertEquals("job", oInfo.getChild("OPEN_ACTIVITY").getAttributeValue("job_type"));

        // Once an activity is open, the same login op answers differently. It gives the items
        // preset, the item counting level of a 'piece' phase, both items of the job, and the open
        // activity with its printer.
        oLogin = xml(call(request("op", "login", "user_id", sUserId)));
        assertEquals("items", oLogin.getChildText("PRESET"));
        assertEquals("item", oLogin.getChildText("PHASE")); // the phase level piece counts by item
        assertEquals(2, oLogin.getChildren("ITEM").size());
        Element oActivity = oLogin.getChild("OPEN_ACTIVITY");
        assertEquals(oIds.get("J"), oActivity.getAttributeValue("job_id"));
        assertEquals("item", oActivity.getAttributeValue("phase_level"));
        assertEquals("lp1", oActivity.getAttributeValue("printer_name"));

        // Stopping with mode "end" must do three things: set a positive end_timestamp, queue a
        // device message naming the activity as GENERATOR with the PRODUCTION_EVENT queue, and
        // close the activity so activity_info lists none.
        assertEquals("{\"stopResponse\":[{\"result\":\"OK\"}]}", call(request("op", "stopActivity", "mode", "end", "activity_id", sActivityId,
                "job_id", oIds.get("J"), "timestamp", String.valueOf(System.currentTimeMillis()))));
        assertTrue(Long.parseLong(value("select end_timestamp from user_activity_events where id = " + sActivityId)) > 0);
        assertTrue(value("select message from device_message where message like '%GENERATOR=" + sActivityId + ",QUEUE=PRODUCTION_EVENT%'") != null);
        assertNull(xml(call(request("op", "activity_info", "user_id", sUserId))).getChild("OPEN_ACTIVITY"));
    }

    @Test
    void jobsItemsChecksChecklistAndDocumentsOfAPhase() throws Exception {
        // Adds a check of the phase, with one non-conformity and one non-blocking solution
        // (blocking 0). The ids are the phase id prefixed with K, N and S.
        Map<String, String> oIds = shopFloor();
        sql("insert into checks (id, description, phase_id) values ('K" + oIds.get("P") + "', 'Glass', '" + oIds.get("P") + "')",
                "insert into non_conformities (id, description, check_id) values ('N" + oIds.get("P") + "', 'Scratch', 'K" + oIds.get("P") + "')",
                "insert into non_conformity_solutions (id, description, non_conformity_id, blocking) values ('S" + oIds.get("P") + "', 'Polish', 'N"
                        + oIds.get("P") + "', 0)");
        // The documents folder holds one subfolder and one file, and the documents answer below
        // counts both as FILE entries (2). The per-job "<job>_docs" folder is created so
        // getJobDocsPath has a real folder to report.
        File oDocuments = new File(ServerParts.HOME, "fpw/documents");
        new File(oDocuments, "manuals").mkdirs();
        Files.writeString(new File(oDocuments, "assembly.pdf").toPath(), "%PDF");
        new File(ServerParts.HOME, "fpw/" + oIds.get("J") + "_docs").mkdirs();

        // The jobs preset can list jobs made by other tests on other runs, so the loop picks out
        // this test's job by its id.
        Element oJobs = xml(call(request("entita", "documents", "preset", "jobs", "phase_id", oIds.get("P"))));
        Element oJob = null;
        for (Object oChild : oJobs.getChildren("JOB"))
            if (oIds.get("J").equals(((Element) oChild).getAttributeValue("id")))
                oJob = (Element) oChild;
        assertEquals("Windows Rossi", oJob.getAttributeValue("description"));
        assertEquals("1", oJob.getAttributeValue("status"));
        assertEquals("item", oJobs.getChildText("PHASE"));

        // Both items come back. The first ITEM is I1, the item at position 1, and the
        // workstation's printer is given alongside.
        Element oItems = xml(call(request("entita", "items", "job_id", oIds.get("J"), "phase_id", oIds.get("P"), "workstation_id", oIds.get("W"))));
        assertEquals(2, oItems.getChildren("ITEM").size());
        assertEquals(oIds.get("I1"), oItems.getChild("ITEM").getAttributeValue("BARCODE"));
        assertEquals("lp1", oItems.getChildText("PRINTER"));

        Element oCheckList = xml(call(request("entita", "checklist", "phase_id", oIds.get("P"), "workstation_id", oIds.get("W"))));
        assertEquals("Gloves on", oCheckList.getChild("CHECK").getAttributeValue("description"));
        assertEquals("Bench 1", oCheckList.getChild("CHECK").getAttributeValue("workstation"));

        // An activity is opened first because the check request takes an activity_id and echoes
        // the open activity in its answer.
        call(request("op", "startActivity", "job_id", oIds.get("J"), "user_id", oIds.get("U"), "phase_id", oIds.get("P"),
                "phase_description", "Assembly", "workstation_id", oIds.get("W"), "workstation_description", "Bench 1"));
        String sActivityId = value("select max(id) from user_activity_events where user_id = '" + oIds.get("U") + "'");
        Element oChecks = xml(call(request("entita", "check", "job_id", oIds.get("J"), "activity_id", sActivityId, "phase_id", oIds.get("P"), "lang", "en")));
        assertEquals("N" + oIds.get("P"), oChecks.getChild("CHECK").getAttributeValue("id"));
        assertEquals("Polish", oChecks.getChild("SOLUTION").getAttributeValue("description"));
        assertEquals(sActivityId, oChecks.getChild("OPEN_ACTIVITY").getAttributeValue("id"));

        Element oFiles = xml(call(request("entita", "documents", "preset", "documents", "activity_id", sActivityId)));
        assertEquals(oDocuments.getAbsolutePath(), oFiles.getChildText("PATH"));
        assertEquals(2, oFiles.getChildren("FILE").size());

        assertEquals("{\"docResponse\":[{\"result\":\"OK\",\"path\":\"" + new File(ServerParts.HOME, "fpw/" + oIds.get("J") + "_docs").getAbsolutePath()
                + "\"}]}", call(request("op", "getJobDocsPath", "job_id", oIds.get("J"))));
    }

    @Test
    void barcodesNonConformitiesSerialNumbersAndLabels() throws Exception {
        // The items are tied to customer order C<job> in state 3. The phase's only solution is
        // blocking (1), which is what moves the order's state below.
        Map<String, String> oIds = shopFloor();
        sql("insert into customer_orders (id, barcode, description, state) values ('C" + oIds.get("J") + "', 'C" + oIds.get("B") + "', 'Order Rossi', 3)",
                "update items set customer_order_id = 'C" + oIds.get("J") + "' where job_id = '" + oIds.get("J") + "'",
                "insert into checks (id, description, phase_id) values ('K" + oIds.get("P") + "', 'Glass', '" + oIds.get("P") + "')",
                "insert into non_conformities (id, description, check_id) values ('N" + oIds.get("P") + "', 'Broken', 'K" + oIds.get("P") + "')",
                "insert into non_conformity_solutions (id, description, non_conformity_id, blocking) values ('S" + oIds.get("P") + "', 'Stop', 'N"
                        + oIds.get("P") + "', 1)");

        // With the item level, the lookup by I2's barcode answers I2 as item_id and the job J.
        // Absent values come back as the literal text "null". The vox "2" equals the position
        // given to I2 in shopFloor.
        assertEquals("{\"barcodeResponse\":[{\"result\":\"OK\",\"job_id\":\"" + oIds.get("J") + "\",\"barcode\":\"null\",\"item_id\":\"" + oIds.get("I2")
                + "\",\"vox\":\"2\",\"alert\":\"null\",\"prevItem\":\"null\",\"not_close\":\"null\"}]}",
                call(request("op", "findByBarcode", "barcode", oIds.get("I2"), "phase_level", "item")));

        call(request("op", "startActivity", "job_id", oIds.get("J"), "user_id", oIds.get("U"), "phase_id", oIds.get("P"),
                "phase_description", "Assembly", "workstation_id", oIds.get("W"), "workstation_description", "Bench 1"));
        String sActivityId = value("select max(id) from user_activity_events where user_id = '" + oIds.get("U") + "'");
        // The non-conformity is filed with the customer order id as job_id. The empty reason,
        // exception and manager still give an OK answer.
        assertEquals("{\"eventResponse\":[{\"result\":\"OK\"}]}", call(request("op", "addNonConformity", "activity_id", sActivityId,
                "job_id", "C" + oIds.get("J"), "non_conformity_id", "N" + oIds.get("P"), "solution_id", "S" + oIds.get("P"), "non_conformity_desc", "Broken",
                "solution_desc", "Stop", "reason", "", "exception", "", "manager", "")));
        // The event is found through the link table to the customer order, so this checks both the
        // event row and its link.
        assertEquals("Broken", value("select e.nc_description from non_conformity_events e join nc_x_customer_orders x on x.nc_event_id = e.id"
                + " where x.customer_order_id = 'C" + oIds.get("J") + "'"));
        assertEquals("5", value("select state from customer_orders where id = 'C" + oIds.get("J") + "'")); // a blocking solution stops the order

        // The nanoTime remainder has at most 14 digits and is zero-padded to 17; for example,
        // 12345678901234 becomes "00012345678901234". The eight check digits are appended, making
        // a 25-character serial number.
        String sNumber = String.format("%017d", System.nanoTime() % 100000000000000L);
        String sSerialNumber = sNumber + Obfuscator.validateMatriculationNumber(sNumber);
        assertEquals("{\"SNResponse\":[{\"result\":\"OK\"}]}", call(request("op", "setSerialNumber", "serial_number", sSerialNumber, "item_id", oIds.get("I1"))));
        assertEquals("1", value("select count(*) from items i join serial_numbers s on s.item_id = i.id where i.barcode = '" + oIds.get("I1") + "'"));
        // the same serial number again: already given to an item
        assertNotEquals("{\"SNResponse\":[{\"result\":\"OK\"}]}", call(request("op", "setSerialNumber", "serial_number", sSerialNumber,
                "item_id", oIds.get("I2"))));
        // The refused second assignment wrote nothing, so I2 still has no serial number.
        assertEquals("0", value("select count(*) from items i join serial_numbers s on s.item_id = i.id where i.barcode = '" + oIds.get("I2") + "'"));
    }

    @Test
    void aLabelIsRenderedAndItsPdfReturned() throws Exception {
        Map<String, String> oIds = shopFloor();
        // the report renderer stand-in turns the label request into DOTMATRIX_PDF_DIR/pdf/reports/<item>_1.pdf
        Renderer oRenderer = new Renderer(NOS2Configuration.getInstance().getDotMatrixXmlFolder(), System.getenv("DOTMATRIX_PDF_DIR"));
        // The renderer runs for this request only, and shutdown in finally stops it even when the
        // assertion fails. Without that, the next test, which needs no renderer running, could
        // find one.
        oRenderer.start();
        try {
            assertEquals("{\"printResponse\":[{\"result\":\"OK\",\"file\":\"" + oIds.get("I1") + "_1.pdf\"}]}",
                    call(request("op", "printLabel", "id", oIds.get("I1"), "obj", "item", "printer", "", "lang", "en")));
        } finally {
            oRenderer.shutdown();
        }
        // The PDF must end up non-empty in the folder the mocked context maps to "/pdf", and that
        // folder is what call created.
        assertTrue(new File("target/webapp/pdf", oIds.get("I1") + "_1.pdf").length() > 0);
    }

    @Test
    void aLabelThatIsNeverRenderedEndsTheRequest() throws Exception {
        Map<String, String> oIds = shopFloor();
        // no report renderer runs: the label PDF never comes, and the request gives up instead of waiting for ever
        assertEquals("", call(request("op", "printLabel", "id", oIds.get("I2"), "obj", "item", "printer", "", "lang", "en")));
    }

    @Test
    void aCatalogueQueryAnswersTheWorkstationsOfAPhase() throws Exception {
        // The phase exists only as a workstations_x_phases row: no phases row is inserted. The
        // workstation id is the phase id plus "W".
        String sPhaseId = "F" + System.nanoTime();
        sql("insert into workstations (id, description) values ('" + sPhaseId + "W', 'Saw 1')",
                "insert into workstations_x_phases (workstation_id, phase_id, position) values ('" + sPhaseId + "W', '" + sPhaseId + "', 1)");
        // The catalogue query uses the query, param and lang parameters instead of op, so the mock
        // is stubbed by hand rather than through request().
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getParameter("query")).thenReturn("get_workstations_x_phase");
        when(oRequest.getParameter("param")).thenReturn(sPhaseId);
        when(oRequest.getParameter("lang")).thenReturn("it");

        Element oAnswer = xml(call(oRequest));

        // realPath is the value the mocked context gives for "/", so the servlet copies it into
        // the answer.
        assertEquals("/srv/fpworkshop/", oAnswer.getAttributeValue("realPath"));
        assertEquals("OK", oAnswer.getChildText("RESULT"));
        assertEquals(sPhaseId + "W", oAnswer.getChild("ROW").getAttributeValue("ID"));
        assertEquals("Saw 1", oAnswer.getChild("ROW").getAttributeValue("DESCRIPTION"));
        assertEquals("workstation", oAnswer.getChildText("ENTITY"));
    }
}
