package com.torbevex.nos2.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torbevex.nos2.web.WebServerSide;

/**
 * The scheduler servlets as the container calls them: each writes its request into WebInFolder of
 * $NOS2_HOME/config/config.prop (surefire points NOS2_HOME at target/nos2-home) and returns the
 * response file that the server writes with the same name into WebOutFolder.
 */
class SchedulerTest {

    private static WebServerSide m_oServerSide;

    @BeforeAll
    static void createHome() throws Exception {
        m_oServerSide = new WebServerSide();
    }

    private static String call(HttpServlet oServlet, HttpServletRequest oRequest) throws Exception {
        oServlet.init(mock(ServletConfig.class));
        when(oRequest.getMethod()).thenReturn("GET");
        HttpServletResponse oResponse = mock(HttpServletResponse.class);
        StringWriter oBody = new StringWriter();
        when(oResponse.getWriter()).thenReturn(new PrintWriter(oBody));
        oServlet.service(oRequest, oResponse);
        return oBody.toString();
    }

    @Test
    void getListAsksTheScheduledReportsQueryAndReturnsTheResponse() throws Exception {
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getParameter("op")).thenReturn("list");
        when(oRequest.getParameter("entita")).thenReturn("report");
        CompletableFuture<Element> oServer = m_oServerSide.answer(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NOS2_WEB_RESPONSE><RESULT>OK</RESULT><ROW id=\"daily\" /></NOS2_WEB_RESPONSE>");

        String sBody = call(new Get(), oRequest);

        Element oRoot = oServer.join();
        assertEquals("NOS2_WEB_REQUEST", oRoot.getName());
        assertEquals("scheduler", oRoot.getAttributeValue("module"));
        assertEquals("get", oRoot.getAttributeValue("type"));
        assertEquals("scheduled_reports_report", oRoot.getChild("QUERY").getAttributeValue("name"));
        assertTrue(sBody.contains("<RESULT>OK</RESULT><ROW id=\"daily\" />"), sBody);
        assertEquals(0, m_oServerSide.getWebOut().list().length);
    }

    @Test
    void setInsertReportSendsTheSchedulingRowTheServerReads() throws Exception {
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getParameter("op")).thenReturn("insert_report");
        when(oRequest.getParameter("entita")).thenReturn("workstation");
        when(oRequest.getParameter("desc")).thenReturn("weekly_stops");
        when(oRequest.getParameter("reportType")).thenReturn("PERIODICAL");
        when(oRequest.getParameter("schedule_periodical")).thenReturn("daily");
        when(oRequest.getParameter("daily_schedule_hour")).thenReturn("08:00:00");
        when(oRequest.getParameterValues("value")).thenReturn(new String[] { "W1", "W2" });
        CompletableFuture<Element> oServer = m_oServerSide.answer("<NOS2_WEB_RESPONSE><RESULT>OK</RESULT></NOS2_WEB_RESPONSE>");

        String sBody = call(new Set(), oRequest);

        Element oRoot = oServer.join();
        assertEquals("set", oRoot.getAttributeValue("type"));
        Element oRow = oRoot.getChild("SCHEDULED_REPORT");
        assertEquals("weekly_stops", oRow.getAttributeValue("id"));
        assertEquals("W1;W2", oRow.getAttributeValue("parameter"));
        assertEquals("08:00:00", oRow.getAttributeValue("sending_hours"));
        assertEquals("1", oRow.getAttributeValue("sending_frequence"));
        assertTrue(sBody.contains("<RESULT>OK</RESULT>"), sBody);
    }

    @Test
    void updateActivateSendsTheIdAndActiveFlag() throws Exception {
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getParameter("op")).thenReturn("activate");
        when(oRequest.getParameter("entita")).thenReturn("workstation");
        when(oRequest.getParameter("id")).thenReturn("7");
        CompletableFuture<Element> oServer = m_oServerSide.answer("<NOS2_WEB_RESPONSE><RESULT>OK</RESULT></NOS2_WEB_RESPONSE>");

        String sBody = call(new Update(), oRequest);

        Element oRow = oServer.join().getChild("SCHEDULED_ITEMS");
        assertEquals("id=7", oRow.getAttributeValue("ID"));
        assertEquals("true", oRow.getAttributeValue("ACTIVE"));
        assertTrue(sBody.contains("<RESULT>OK</RESULT>"), sBody);
    }

    @Test
    void getWithoutOperationWritesNoRequest() throws Exception {
        HttpServletRequest oRequest = mock(HttpServletRequest.class);

        String sBody = call(new Get(), oRequest);

        assertEquals("", sBody);
        assertEquals(0, m_oServerSide.getWebIn().list().length);
    }
}
