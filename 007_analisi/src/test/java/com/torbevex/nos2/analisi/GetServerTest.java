/*
 * Stores three workstation stop events, starts the server side, sends an op=report GET for
 * workstation_stops by month through the mocked Get servlet, and checks the XML it returns. The
 * answer must be OK, carry a REPORT with two ROWs and hold the month total in REPORT1.
 */
package com.torbevex.nos2.analisi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

/**
 * The analisi servlet and the real server side together: op=report writes a NOS2_REPORT_REQUEST into
 * WebInFolder of $NOS2_HOME/config/config.prop (the home ServerParts makes, target/nos2-home), the web
 * request service started as NOS2Server.execute() starts it hands it to ReportRequest, which answers from
 * the report's SQL row and the rows the test makes, and the servlet returns that answer.
 */
class GetServerTest {

    @Test
    void reportIsAnsweredFromTheDatabase() throws Exception {
        // A unique workstation id keeps other runs' events out of the totals.
        String sWorkstationId = "A" + System.nanoTime();
        DatabaseManager oDatabaseManager = ServerParts.databaseManager();
        Connection oConnection = oDatabaseManager.getConnection();
        try {
            // Three STOP events are stored: two in the same month lasting 120 and 30, and one in
            // the following month lasting 7. The assertions below expect two ROWs and a month
            // total of 150, that is 120 + 30.
            oConnection.createStatement().execute("insert into workstation_events (timestamp, event_date, event_time, state, duration, workstation_id) values"
                    + " (1, '2024-05-06', '08:00', 'STOP', 120, '" + sWorkstationId + "'), (2, '2024-05-20', '09:00', 'STOP', 30, '" + sWorkstationId + "'),"
                    + " (3, '2024-06-03', '09:00', 'STOP', 7, '" + sWorkstationId + "')");
        } finally {
            // The connection goes back to the manager whether or not the insert fails.
            oDatabaseManager.closeConnection(oConnection);
        }
        // The server side is started only after the rows exist and before the servlet writes its
        // request.
        ServerParts.webXMLHandler();
        ServletConfig oConfig = mock(ServletConfig.class);
        ServletContext oContext = mock(ServletContext.class);
        when(oConfig.getServletContext()).thenReturn(oContext);
        when(oContext.getRealPath("")).thenReturn("/srv/analisi");
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getMethod()).thenReturn("GET");
        when(oRequest.getParameter("op")).thenReturn("report");
        when(oRequest.getParameter("entita")).thenReturn("workstation");
        when(oRequest.getParameter("report_name")).thenReturn("workstation_stops");
        when(oRequest.getParameter("period")).thenReturn("month");
        when(oRequest.getParameter("param1")).thenReturn(sWorkstationId);
        when(oRequest.getParameter("param2")).thenReturn("2024-05-01");
        // param3 is left empty; with it empty the test expects the report to be named by
        // report_name, the period and all, joined by underscores.
        when(oRequest.getParameter("param3")).thenReturn("");
        HttpServletResponse oResponse = mock(HttpServletResponse.class);
        StringWriter oBody = new StringWriter();
        when(oResponse.getWriter()).thenReturn(new PrintWriter(oBody));

        Get oGet = new Get();
        oGet.init(oConfig);
        oGet.service(oRequest, oResponse);

        Element oAnswer = new SAXBuilder().build(new StringReader(oBody.toString())).getRootElement();
        // RESULT must be OK before the REPORT and REPORT1 sections are read; ROW1 of REPORT1
        // carries the 150 total.
        assertEquals("OK", oAnswer.getChildText("RESULT"));
        Element oReport = oAnswer.getChild("REPORT");
        assertEquals("workstation_stops_month_all", oReport.getAttributeValue("name"));
        assertEquals(2, oReport.getChildren("ROW").size());
        assertEquals("150", oAnswer.getChild("REPORT1").getChild("ROW1").getChildText("DURATION"));
    }
}
