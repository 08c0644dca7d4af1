/*
 * Each test inserts rows tagged with a unique id and calls the analisi Get servlet through a
 * mocked request and response. It then reads the XML it answers, using its PARAM_1 echo, ROW
 * elements for the page and ROW1 for the count. The server side is started once for the class, and
 * every call() relies on it already running.
 */
package com.torbevex.nos2.analisi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torbevex.nos2.ServerParts;

/**
 * The analisi servlet's searches and lists with the real server side: the web request service started
 * as NOS2Server.execute() starts it answers from the jobs, customer orders, workstations and reports in
 * the database, and the servlet returns that answer.
 */
class GetListsTest {

    /**
     * Run once for the class; without the started service the servlet's requests would get no
     * answer.
     */
    @BeforeAll
    static void startServerSide() throws Exception {
        ServerParts.webXMLHandler();
    }

    /**
     * Takes name/value pairs, builds a fresh servlet for each call and returns the root element of
     * its answer. SAXBuilder throws if the body is not well-formed XML, which fails the test.
     */
    private static Element call(String... asParameters) throws Exception {
        ServletConfig oConfig = mock(ServletConfig.class);
        ServletContext oContext = mock(ServletContext.class);
        when(oConfig.getServletContext()).thenReturn(oContext);
        // The servlet sees the same fixed real path on every call.
        when(oContext.getRealPath("")).thenReturn("/srv/analisi");
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getMethod()).thenReturn("GET");
        // Every optional parameter reads as "" unless the pairs below stub it again; Mockito uses
        // the latest stubbing for the same argument.
        for (String sName : new String[] { "param2", "param3", "param4", "param5", "param6", "limit", "offset", "orderBy" })
            when(oRequest.getParameter(sName)).thenReturn("");
        // Pairs are read two at a time; a trailing name with no value is skipped.
        for (int i = 0; i + 1 < asParameters.length; i += 2)
            when(oRequest.getParameter(asParameters[i])).thenReturn(asParameters[i + 1]);
        HttpServletResponse oResponse = mock(HttpServletResponse.class);
        StringWriter oBody = new StringWriter();
        when(oResponse.getWriter()).thenReturn(new PrintWriter(oBody));
        Get oGet = new Get();
        // init must come before service so the servlet has its config and context.
        oGet.init(oConfig);
        oGet.service(oRequest, oResponse);
        return new SAXBuilder().build(new StringReader(oBody.toString())).getRootElement();
    }

    private static void sql(String sStatement) throws Exception {
        ServerParts.sql(sStatement);
    }

    @Test
    void theJobSearchAnswersAPageOfJobsAndTheirCount() throws Exception {
        // The nanoTime suffix keeps these rows apart from rows of other tests and runs in the same
        // database.
        String sId = "JS" + System.nanoTime();
        sql("insert into jobs (id, description, insert_date) values ('" + sId + "A', 'Windows', '2026-03-01'), ('" + sId + "B', 'Doors', '2026-03-02'),"
                + " ('" + sId + "C', 'Old', '2020-01-01')");

        // param3 keeps dates from 2026-01-01 on, which drops C (2020). limit 1 leaves one ROW out
        // of A and B.
        Element oAnswer = call("op", "report", "entita", "job", "searchField", sId, "param3", "2026-01-01", "limit", "1");

        // The search text comes back wrapped in % for a LIKE match.
        assertEquals("%" + sId + "%", oAnswer.getChildText("PARAM_1"));
        assertEquals(1, oAnswer.getChildren("ROW").size());
        // The one row on the page is B, the job with the later date, 2026-03-02.
        assertEquals(sId + "B", oAnswer.getChild("ROW").getAttributeValue("ID"));
        // The count ignores the limit: A and B match, so it is 2 while only one ROW is sent.
        assertEquals("2", oAnswer.getChild("ROW1").getAttributeValue("COUNT"));

        // the customer of a job is the one of its items' order, where the bom import puts it
        sql("insert into customer_orders (id, customer_id) values ('" + sId + "O', 'K" + sId + "');"
                + " insert into items (code, job_id, customer_order_id) values ('" + sId + "I', '" + sId + "A', '" + sId + "O')");
        // param2 filters by customer. Only A has an item whose order belongs to K+sId, so it is
        // the single match with count 1.
        oAnswer = call("op", "report", "entita", "job", "searchField", sId, "param2", "K" + sId, "param3", "2026-01-01");
        assertEquals(sId + "A", oAnswer.getChild("ROW").getAttributeValue("ID"));
        assertEquals("1", oAnswer.getChild("ROW1").getAttributeValue("COUNT"));
    }

    @Test
    void aJobSearchWithoutTextOrOptionalFieldsFindsAllTheJobs() throws Exception {
        String sId = "JA" + System.nanoTime();
        sql("insert into jobs (id, description, insert_date) values ('" + sId + "', 'Windows', '2026-03-01')");

        // Explicit nulls replace the "" defaults, so the servlet sees every optional field absent
        // and gets no searchField at all.
        Element oAnswer = call("op", "report", "entita", "job", "param2", null, "param3", null, "param4", null, "param5", null, "param6", null,
                "limit", null, "offset", null, "orderBy", null);

        // With no text the pattern is just "%", which matches every job.
        assertEquals("%", oAnswer.getChildText("PARAM_1"));
        // anyMatch is used because jobs from other tests share the table.
        assertEquals(true, oAnswer.getChildren("ROW").stream().anyMatch(oRow -> sId.equals(((Element) oRow).getAttributeValue("ID"))));
    }

    @Test
    void theCustomerOrderSearchKeepsTheOrdersOfTheCustomer() throws Exception {
        String sId = "CS" + System.nanoTime();
        sql("insert into customer_orders (id, customer_id, barcode) values ('" + sId + "A', 'C" + sId + "', '1" + sId + "'), ('" + sId + "B', 'D" + sId
                + "', '2" + sId + "')");

        // param5 keeps the orders of customer C+sId, so B, which belongs to D+sId, is left out.
        Element oAnswer = call("op", "report", "entita", "customer_order", "searchField", sId, "param5", "C" + sId);

        assertEquals(1, oAnswer.getChildren("ROW").size());
        assertEquals(sId + "A", oAnswer.getChild("ROW").getAttributeValue("ID"));
        assertEquals("1", oAnswer.getChild("ROW1").getAttributeValue("COUNT"));
    }

    @Test
    void anEntityOffersItsReportsWithItsList() throws Exception {
        String sId = "WS" + System.nanoTime();
        sql("insert into workstations (id, description) values ('" + sId + "', 'Saw')");

        // The answer holds the entity's report names in ROW and its records in ROW1.
        Element oAnswer = call("op", "get_reports", "entita", "workstation");

        assertEquals("workstation_stops", oAnswer.getChild("ROW").getAttributeValue("NAME"));
        assertEquals(true, oAnswer.getChildren("ROW1").stream().anyMatch(oRow -> sId.equals(((Element) oRow).getAttributeValue("ID"))));
    }

    @Test
    void theJobsOfADeliveryNoteAndThePhasesOfAWorkstationAreListed() throws Exception {
        // The same number is the incoming material id and, as a suffix, the job id.
        long lDdt = System.nanoTime();
        String sId = "D" + lDdt;
        sql("insert into jobs (id, description) values ('" + sId + "', 'Glass delivery')");
        sql("insert into incoming_materials_x_jobs (incoming_material_id, job_id) values (" + lDdt + ", '" + sId + "')");
        sql("insert into phases (id, description) values ('" + sId + "P', 'Cutting')");
        sql("insert into workstations_x_phases (workstation_id, phase_id, position) values ('" + sId + "W', '" + sId + "P', 1)");

        // ddt with param1 set to the material id lists the job linked through
        // incoming_materials_x_jobs. postazione with a workstation id lists the phase linked
        // through workstations_x_phases.
        assertEquals(sId, call("op", "get_reports", "entita", "ddt", "param1", String.valueOf(lDdt)).getChild("ROW").getAttributeValue("ID"));
        assertEquals("Cutting", call("op", "get_reports", "entita", "postazione", "param1", sId + "W").getChild("ROW").getAttributeValue("DESCRIPTION"));
    }
}
