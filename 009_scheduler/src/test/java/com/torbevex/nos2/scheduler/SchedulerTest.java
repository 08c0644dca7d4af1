/*
 * Drives the scheduler Set, Get and Update servlets against the running server side. It checks how
 * report schedules are created, listed, read, updated, deactivated and deleted, and how open jobs
 * and orders are read with a pack. Each test sends GETs through call(), which stubs the repeated
 * value parameter, and verifies what was stored with sql() directly on the database. Ids built
 * from System.nanoTime() keep rows from other runs apart. The last test checks that WebInFolder
 * holds no files after a Get without op.
 */
package com.torbevex.nos2.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;

/**
 * The scheduler servlets and the real server side together: each servlet writes its request into
 * WebInFolder of $NOS2_HOME/config/config.prop (the home ServerParts makes), the web request service
 * started as NOS2Server.execute() starts it answers from the scheduled items in the database, and the
 * servlet returns that answer.
 */
class SchedulerTest {

    /**
     * Starts the server side once for the class; every call() needs it to answer.
     */
    @BeforeAll
    static void startServerSide() throws Exception {
        ServerParts.webXMLHandler();
    }

    /**
     * Defaults the repeated value parameter to W1 and W2, which a periodical schedule later shows
     * as its PARAMETER.
     */
    private static Element call(HttpServlet oServlet, String... asParameters) throws Exception {
        return call(oServlet, new String[] { "W1", "W2" }, asParameters);
    }

    /** The servlet's answer to a GET with the parameters asParameters (name, value, ...) and the values asValues (null: none). */
    private static Element call(HttpServlet oServlet, String[] asValues, String... asParameters) throws Exception {
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        for (int i = 0; i + 1 < asParameters.length; i += 2)
            when(oRequest.getParameter(asParameters[i])).thenReturn(asParameters[i + 1]);
        // value is multi-valued, so it is read with getParameterValues rather than getParameter.
        when(oRequest.getParameterValues("value")).thenReturn(asValues);
        when(oRequest.getMethod()).thenReturn("GET");
        // Each call gets a new servlet, initialised with a bare mocked config before service.
        oServlet.init(mock(ServletConfig.class));
        HttpServletResponse oResponse = mock(HttpServletResponse.class);
        StringWriter oBody = new StringWriter();
        when(oResponse.getWriter()).thenReturn(new PrintWriter(oBody));
        oServlet.service(oRequest, oResponse);
        // An empty body yields null instead of a parse error, which the test without op relies on.
        return oBody.toString().isEmpty() ? null : new SAXBuilder().build(new StringReader(oBody.toString())).getRootElement();
    }

    /**
     * Runs one statement; for a select it returns the first column of the first row, or null when
     * there is no row.
     */
    private static String sql(String sQuery) throws Exception {
        DatabaseManager oDatabaseManager = ServerParts.databaseManager();
        Connection oConnection = oDatabaseManager.getConnection();
        try {
            if (!sQuery.startsWith("select")) {
                oConnection.createStatement().execute(sQuery);
                return null;
            }
            ResultSet oResultSet = oConnection.createStatement().executeQuery(sQuery);
            return oResultSet.next() ? oResultSet.getString(1) : null;
        } finally {
            oDatabaseManager.closeConnection(oConnection);
        }
    }

    /**
     * Returns the first child named sName whose ID equals sId, or null when none matches.
     */
    private static Element row(Element oAnswer, String sName, String sId) {
        for (Object oRow : oAnswer.getChildren(sName))
            if (sId.equals(((Element) oRow).getAttributeValue("ID")))
                return (Element) oRow;
        return null;
    }

    @Test
    void aPeriodicalReportIsScheduledListedReadAndDeleted() throws Exception {
        String sId = "stops_" + System.nanoTime();
        // desc becomes the scheduled item's id, as the queries below show. The two recipients are
        // joined by ;, and the two default values are stored as the report parameter.
        Element oAnswer = call(new Set(), "op", "insert_report", "entita", "workstation", "desc", sId, "reportType", "PERIODICAL",
                "schedule_start", "2030-12-10", "recipients", "boss@localhost;" + sId + "@localhost", "name", "workstation_stops",
                "schedule_periodical", "day", "report_periodical", "day", "day_schedule_hour", "08:00");
        assertEquals("OK", oAnswer.getChildText("RESULT"));
        // With a daily schedule the first run is the start date at day_schedule_hour, stored with
        // seconds added.
        assertEquals("2030-12-10 08:00:00", sql("select next_scheduling from scheduled_items_x_times where scheduled_item_id = '" + sId + "'"));

        Element oRow = row(call(new Get(), "op", "list", "entita", "report"), "ROW", sId);
        assertEquals("workstation_stops", oRow.getAttributeValue("REPORT_NAME"));
        assertEquals("W1;W2", oRow.getAttributeValue("PARAMETER"));
        // The recipient list has a row for each address, so the second recipient is found on its
        // own.
        assertEquals(true, call(new Get(), "entita", "recipient").getChildren("ROW").stream()
                .anyMatch(oRecipient -> (sId + "@localhost").equals(((Element) oRecipient).getAttributeValue("RECIPIENT"))));

        oRow = call(new Get(), "op", "update", "entita", "workstation", "id", sId).getChild("ROW");
        // Map.of compares all five attributes regardless of order and rejects null values, so a
        // missing attribute fails with an exception rather than a mismatch.
        assertEquals(Map.of("ID", sId, "RECIPIENTS", "boss@localhost;" + sId + "@localhost", "SENDING_TYPE", "day", "SENDING_HOURS", "08:00:00", "REPORT_FILTER", "day"),
                Map.of("ID", oRow.getAttributeValue("ID"), "RECIPIENTS", oRow.getAttributeValue("RECIPIENTS"), "SENDING_TYPE",
                        oRow.getAttributeValue("SENDING_TYPE"), "SENDING_HOURS", oRow.getAttributeValue("SENDING_HOURS"), "REPORT_FILTER",
                        oRow.getAttributeValue("REPORT_FILTER")));

        assertEquals("OK", call(new Set(), "op", "delete", "entita", "workstation", "id", sId).getChildText("RESULT"));
        // Deleting the schedule also removes its report links, leaving a count of 0.
        assertEquals("0", sql("select count(*) from scheduled_items_x_reports where scheduled_item_id = '" + sId + "'"));
    }

    @Test
    void aReportWithoutValuesIsScheduled() throws Exception {
        String sId = "no_value_" + System.nanoTime();
        // The cast picks the overload that takes asValues and passes null, so the request has no
        // value parameter at all.
        Element oAnswer = call(new Set(), (String[]) null, "op", "insert_report", "entita", "workstation", "desc", sId, "reportType", "PERIODICAL",
                "schedule_start", "2030-12-10", "recipients", "boss@localhost", "name", "workstation_stops", "schedule_periodical", "day",
                "report_periodical", "day", "day_schedule_hour", "08:00");

        assertEquals("OK", oAnswer.getChildText("RESULT"));
        assertEquals("1", sql("select count(*) from scheduled_items where id = '" + sId + "'"));
    }

    @Test
    void aJobCloseScheduleGetsItsReportsAndIsReadWithTheOpenJobs() throws Exception {
        String sId = "job_pack_" + System.nanoTime();
        // an imported job has its planned end date; open is its state
        sql("insert into jobs (id, description, end_date, state) values ('" + sId + "J', 'Windows lot', '2026-12-20', 1), ('" + sId
                + "C', 'Closed lot', null, 3)");
        // reportType END with a reports_list is stored as scheduling type job_close, the type the
        // next assertion expects.
        Element oAnswer = call(new Set(), "op", "insert_report", "entita", "job", "desc", sId, "reportType", "END", "schedule_start",
                "2026-12-10", "recipients", "boss@localhost", "reports_list", "job_items;job_times", "customer", "C1", "job", sId + "J");
        assertEquals("OK", oAnswer.getChildText("RESULT"));
        assertEquals("job_close", sql("select scheduling_type from scheduled_items where id = '" + sId + "'"));

        // Reading the pack lists open jobs as ROW, leaving out the closed one, and lists the pack
        // itself as ROW1 with its reports list.
        oAnswer = call(new Get(), "op", "update", "entita", "job", "id", sId);
        assertEquals("Windows lot", row(oAnswer, "ROW", sId + "J").getAttributeValue("DESCRIPTION"));
        assertEquals(null, row(oAnswer, "ROW", sId + "C"));
        assertEquals("job_items;job_times", row(oAnswer, "ROW1", sId).getAttributeValue("REPORTS_LIST"));
    }

    @Test
    void anOrderPackIsReadWithTheOpenOrders() throws Exception {
        String sId = "co_pack_" + System.nanoTime();
        // an imported order has its planned end date; open is its state
        sql("insert into customer_orders (id, description, end_date, state) values ('" + sId + "O', 'Windows', '2026-12-20', 2), ('" + sId
                + "C', 'Closed', null, 3)");
        Element oAnswer = call(new Get(), "op", "update", "entita", "customer_order", "id", sId);
        assertEquals("Windows", row(oAnswer, "ROW", sId + "O").getAttributeValue("DESCRIPTION"));
        assertEquals(null, row(oAnswer, "ROW", sId + "C"));
    }

    @Test
    void anUpdateRewritesTheScheduleAndDeactivateStopsIt() throws Exception {
        String sId = "update_" + System.nanoTime();
        // The schedule exists beforehand, so the update rewrites a daily schedule into a weekly
        // one.
        sql("insert into scheduled_items (id, recipients, start_date, sending_type, scheduling_type) values ('" + sId
                + "', 'a@localhost', '2026-01-01', 'day', 'PERIODICAL')");
        // week_schedule_hour holds two hours joined by ;, and the latest next scheduling expected
        // is the start date at the later hour.
        Element oAnswer = call(new Update(), "op", "update", "entita", "workstation", "id", sId, "schedule_start", "2030-12-11", "active", "true",
                "recipients", "b@localhost", "reportType", "PERIODICAL", "name", "workstation_stops", "schedule_periodical", "week",
                "report_periodical", "week", "week_schedule_hour", "07:30;18:00");
        assertEquals("OK", oAnswer.getChildText("RESULT"));
        assertEquals("b@localhost week 2030-12-11 18:00:00", sql("select recipients || ' ' || sending_type || ' ' || (select max(next_scheduling) "
                + "from scheduled_items_x_times where scheduled_item_id = id) from scheduled_items where id = '" + sId + "'"));

        // The answer is not checked here, only the stored active flag, which reads back as f.
        call(new Update(), "op", "deactivate", "entita", "workstation", "id", sId);
        assertEquals("f", sql("select active from scheduled_items where id = '" + sId + "'"));
    }

    @Test
    void getWithoutOperationWritesNoRequest() throws Exception {
        // A Get with no parameters is expected to answer an empty body and leave WebInFolder
        // without files. list() returns null if the folder is missing, which would fail the test
        // with an exception.
        assertEquals(null, call(new Get()));
        assertEquals(0, new File(NOS2Configuration.getInstance().getWebInFolder()).list().length);
    }
}
