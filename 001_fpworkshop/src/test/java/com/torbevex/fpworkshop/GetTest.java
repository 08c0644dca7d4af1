package com.torbevex.fpworkshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The fpworkshop servlet as the container calls it: it writes its request into WebInFolder of
 * $NOS2_HOME/config/config.prop (surefire points NOS2_HOME at target/nos2-home) and answers with
 * the response file that the server writes with the same name into WebOutFolder.
 */
class GetTest {

    private static File m_oHome;
    private static File m_oWebIn;
    private static File m_oWebOut;

    @BeforeAll
    static void createHome() throws Exception {
        m_oHome = new File(System.getenv("NOS2_HOME"));
        m_oWebIn = new File(m_oHome, "WebIn");
        m_oWebOut = new File(m_oHome, "WebOut");
        new File(m_oHome, "config").mkdirs();
        m_oWebIn.mkdirs();
        m_oWebOut.mkdirs();
        Properties oProperties = new Properties();
        oProperties.setProperty("WebInFolder", m_oWebIn.getAbsolutePath());
        oProperties.setProperty("WebOutFolder", m_oWebOut.getAbsolutePath());
        oProperties.setProperty("webLogger", new File(m_oHome, "web.log").getAbsolutePath());
        oProperties.setProperty("fpw_documents_path", new File(m_oHome, "fpw").getAbsolutePath());
        oProperties.setProperty("showLots", "false");
        try (FileOutputStream oOut = new FileOutputStream(new File(m_oHome, "config/config.prop"))) {
            oProperties.store(oOut, null);
        }
    }

    /** Answers the next request file as WebXMLHandler does, and hands back the request's root element. */
    private static CompletableFuture<Element> answer(String sResponse) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                for (int i = 0; i < 200; i++) {
                    File[] oFiles = m_oWebIn.listFiles();
                    if (oFiles.length > 0 && oFiles[0].length() > 0) {
                        Thread.sleep(50);
                        Element oRoot = new SAXBuilder().build(oFiles[0]).getRootElement();
                        File oTmp = new File(m_oWebOut, oFiles[0].getName() + "_");
                        Files.writeString(oTmp.toPath(), sResponse);
                        oTmp.renameTo(new File(m_oWebOut, oFiles[0].getName()));
                        oFiles[0].delete();
                        return oRoot;
                    }
                    Thread.sleep(50);
                }
                throw new IllegalStateException("no request file");
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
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
    void queryIsSentToTheCoreModuleAndItsResponseReturned() throws Exception {
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getParameter("query")).thenReturn("get_workstations_x_phase");
        when(oRequest.getParameter("param")).thenReturn("F10");
        when(oRequest.getParameter("lang")).thenReturn("it");
        CompletableFuture<Element> oServer = answer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<NOS2_WEB_RESPONSE realPath=\"/srv/fpworkshop/\"><RESULT>OK</RESULT><ROW id=\"W1\" /></NOS2_WEB_RESPONSE>");

        String sBody = call(oRequest);

        Element oRoot = oServer.join();
        assertEquals("NOS2_WEB_REQUEST", oRoot.getName());
        assertEquals("core", oRoot.getAttributeValue("module"));
        assertEquals("get", oRoot.getAttributeValue("type"));
        assertEquals("it", oRoot.getAttributeValue("lang"));
        assertEquals("/srv/fpworkshop/", oRoot.getAttributeValue("realPath"));
        Element oQuery = oRoot.getChild("QUERY");
        assertEquals("get_workstations_x_phase", oQuery.getAttributeValue("name"));
        assertEquals("F10", oQuery.getChildText("PARAM"));
        assertTrue(sBody.contains("<RESULT>OK</RESULT><ROW id=\"W1\" />"), sBody);
        assertEquals(0, m_oWebOut.list().length);
    }

    @Test
    void startActivityAnswersTheOpenActivityAsJson() throws Exception {
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getParameter("op")).thenReturn("startActivity");
        when(oRequest.getParameter("job_id")).thenReturn("24J001");
        when(oRequest.getParameter("user_id")).thenReturn("5");
        when(oRequest.getParameter("phase_id")).thenReturn("F10");
        when(oRequest.getParameter("phase_description")).thenReturn("Assembly");
        CompletableFuture<Element> oServer = answer("<NOS2_WEB_RESPONSE><RESULT>OK</RESULT>"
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
        CompletableFuture<Element> oServer = answer("<NOS2_WEB_RESPONSE><RESULT>OK</RESULT></NOS2_WEB_RESPONSE>");

        call(oRequest);

        Element oQuery = oServer.join().getChild("QUERY");
        assertEquals("fpworkshop_documents", oQuery.getAttributeValue("name"));
        assertEquals(new File(m_oHome, "fpw/documents").getAbsolutePath(), oQuery.getAttributeValue("documents_path"));
    }
}
