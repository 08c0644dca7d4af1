package com.torbevex.fpworkshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torbevex.nos2.web.WebServerSide;

/**
 * The fpworkshop servlet as the container calls it: it writes its request into WebInFolder of
 * $NOS2_HOME/config/config.prop (surefire points NOS2_HOME at target/nos2-home) and answers with
 * the response file that the server writes with the same name into WebOutFolder.
 */
class GetTest {

    private static WebServerSide m_oServerSide;

    @BeforeAll
    static void createHome() throws Exception {
        File oHome = new File(System.getenv("NOS2_HOME"));
        m_oServerSide = new WebServerSide("fpw_documents_path", new File(oHome, "fpw").getAbsolutePath(), "showLots", "false");
    }

    private static String call(HttpServletRequest oRequest) throws Exception {
        ServletContext oContext = mock(ServletContext.class);
        when(oContext.getRealPath("/")).thenReturn("/srv/fpworkshop/");
        ServletConfig oConfig = mock(ServletConfig.class);
        when(oConfig.getServletContext()).thenReturn(oContext);
        Get oServlet = new Get();
        oServlet.init(oConfig);
        when(oRequest.getMethod()).thenReturn("GET");
        HttpServletResponse oResponse = mock(HttpServletResponse.class);
        StringWriter oBody = new StringWriter();
        when(oResponse.getWriter()).thenReturn(new PrintWriter(oBody));
        oServlet.service(oRequest, oResponse);
        return oBody.toString();
    }

    @Test
    void startActivityAnswersTheOpenActivityAsJson() throws Exception {
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getParameter("op")).thenReturn("startActivity");
        when(oRequest.getParameter("job_id")).thenReturn("24J001");
        when(oRequest.getParameter("user_id")).thenReturn("5");
        when(oRequest.getParameter("phase_id")).thenReturn("F10");
        when(oRequest.getParameter("phase_description")).thenReturn("Assembly");
        CompletableFuture<Element> oServer = m_oServerSide.answer("<NOS2_WEB_RESPONSE><RESULT>OK</RESULT>"
                + "<OPEN_ACTIVITY id=\"42\" total_time=\"00:10:00\" /></NOS2_WEB_RESPONSE>");

        String sBody = call(oRequest);

        Element oQuery = oServer.join().getChild("QUERY");
        assertEquals("startactivity", oQuery.getAttributeValue("name"));
        assertEquals("24J001", oQuery.getAttributeValue("job_id"));
        assertEquals("5", oQuery.getAttributeValue("user_id"));
        assertEquals("{\"startResponse\":[{\"result\":\"OK\",\"id\":\"42\",\"total_time\":\"00:10:00\"}]}", sBody);
    }

    @Test
    void documentsLookInTheConfiguredDocumentsFolder() throws Exception {
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getParameter("entita")).thenReturn("documents");
        when(oRequest.getParameter("preset")).thenReturn("documents");
        CompletableFuture<Element> oServer = m_oServerSide.answer("<NOS2_WEB_RESPONSE><RESULT>OK</RESULT></NOS2_WEB_RESPONSE>");

        call(oRequest);

        Element oQuery = oServer.join().getChild("QUERY");
        assertEquals("fpworkshop_documents", oQuery.getAttributeValue("name"));
        assertEquals(new File(m_oServerSide.getHome(), "fpw/documents").getAbsolutePath(), oQuery.getAttributeValue("documents_path"));
    }
}
