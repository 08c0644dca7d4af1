package com.torbevex.nos2.analisi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import com.torbevex.nos2.web.WebServerSide;

/**
 * The analisi servlet as the container calls it: the report request goes into WebInFolder of
 * $NOS2_HOME/config/config.prop (surefire points NOS2_HOME at target/nos2-home) as the
 * NOS2_REPORT_REQUEST ReportRequest reads, and the report the server writes into WebOutFolder comes back.
 */
class GetTest {

    @Test
    void reportRequestReachesReportRequestAndItsAnswerComesBack() throws Exception {
        WebServerSide oServerSide = new WebServerSide();
        CompletableFuture<Element> oServer = oServerSide.answer(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NOS2_REPORT pdf=\"create\"><RESULT>OK</RESULT>"
                + "<REPORT name=\"workstation_stops\"><ROW ID=\"W1\" /></REPORT></NOS2_REPORT>");
        ServletConfig oConfig = mock(ServletConfig.class);
        ServletContext oContext = mock(ServletContext.class);
        when(oConfig.getServletContext()).thenReturn(oContext);
        when(oContext.getRealPath("")).thenReturn("/srv/analisi");
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getMethod()).thenReturn("GET");
        when(oRequest.getParameter("op")).thenReturn("report");
        when(oRequest.getParameter("entita")).thenReturn("workstation");
        when(oRequest.getParameter("report_name")).thenReturn("workstation_stops");
        when(oRequest.getParameter("period")).thenReturn("week");
        when(oRequest.getParameter("param1")).thenReturn("W1");
        when(oRequest.getParameter("param2")).thenReturn("2024-01-01");
        when(oRequest.getParameter("param3")).thenReturn("");
        HttpServletResponse oResponse = mock(HttpServletResponse.class);
        StringWriter oBody = new StringWriter();
        when(oResponse.getWriter()).thenReturn(new PrintWriter(oBody));

        Get oGet = new Get();
        oGet.init(oConfig);
        oGet.service(oRequest, oResponse);

        Element oRoot = oServer.join();
        assertEquals("NOS2_REPORT_REQUEST", oRoot.getName());
        assertEquals("analysis", oRoot.getAttributeValue("module"));
        assertEquals("web", oRoot.getAttributeValue("type"));
        Element oReport = oRoot.getChild("REPORT");
        assertEquals("workstation_stops", oReport.getAttributeValue("name"));
        assertEquals("week", oReport.getChildText("PERIOD"));
        assertEquals("W1", oReport.getChildText("PARAM_1"));
        assertEquals("2024-01-01", oReport.getChildText("PARAM_2"));
        assertEquals("", oReport.getChildText("PARAM_3"));
        assertTrue(oBody.toString().contains("<REPORT name=\"workstation_stops\"><ROW ID=\"W1\" /></REPORT>"), oBody.toString());
        assertEquals(0, oServerSide.getWebOut().list().length);
    }
}
