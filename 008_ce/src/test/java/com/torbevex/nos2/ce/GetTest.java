package com.torbevex.nos2.ce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/**
 * The ce servlet as the container calls it: check_password goes into WebInFolder of
 * $NOS2_HOME/config/config.prop (surefire points NOS2_HOME at target/nos2-home) as the QUERY
 * WebRequest.checkPassword reads, and the ROW result the server writes into WebOutFolder comes back as JSON.
 */
class GetTest {

    @Test
    void checkPasswordSendsTheCryptedPasswordAndAnswersTheServerResult() throws Exception {
        File oHome = new File(System.getenv("NOS2_HOME"));
        File oWebIn = new File(oHome, "WebIn");
        File oWebOut = new File(oHome, "WebOut");
        new File(oHome, "config").mkdirs();
        oWebIn.mkdirs();
        oWebOut.mkdirs();
        Properties oProperties = new Properties();
        oProperties.setProperty("WebInFolder", oWebIn.getAbsolutePath());
        oProperties.setProperty("WebOutFolder", oWebOut.getAbsolutePath());
        oProperties.setProperty("webLogger", new File(oHome, "web.log").getAbsolutePath());
        try (FileOutputStream oOut = new FileOutputStream(new File(oHome, "config/config.prop"))) {
            oProperties.store(oOut, null);
        }
        // the server side: reads the request file and writes its answer under the same name
        CompletableFuture<Element> oServer = CompletableFuture.supplyAsync(() -> {
            try {
                for (int i = 0; i < 200; i++) {
                    File[] oFiles = oWebIn.listFiles();
                    if (oFiles.length > 0 && oFiles[0].length() > 0) {
                        Thread.sleep(50);
                        Element oRoot = new SAXBuilder().build(oFiles[0]).getRootElement();
                        File oTmp = new File(oWebOut, oFiles[0].getName() + "_");
                        Files.writeString(oTmp.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                                + "<NOS2_WEB_RESPONSE><RESULT>OK</RESULT><ROW result=\"OK\" /></NOS2_WEB_RESPONSE>");
                        oTmp.renameTo(new File(oWebOut, oFiles[0].getName()));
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
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getMethod()).thenReturn("GET");
        when(oRequest.getParameter("op")).thenReturn("check_password");
        when(oRequest.getParameter("username")).thenReturn("admin");
        when(oRequest.getParameter("password")).thenReturn("secret");
        HttpServletResponse oResponse = mock(HttpServletResponse.class);
        StringWriter oBody = new StringWriter();
        when(oResponse.getWriter()).thenReturn(new PrintWriter(oBody));

        Get oGet = new Get();
        oGet.init(mock(ServletConfig.class));
        oGet.service(oRequest, oResponse);

        Element oRoot = oServer.join();
        assertEquals("NOS2_WEB_REQUEST", oRoot.getName());
        assertEquals("ce", oRoot.getAttributeValue("module"));
        assertEquals("get", oRoot.getAttributeValue("type"));
        Element oQuery = oRoot.getChild("QUERY");
        assertEquals("check_password", oQuery.getAttributeValue("name"));
        assertEquals("admin", oQuery.getAttributeValue("username"));
        assertNotEquals("secret", oQuery.getAttributeValue("password"));
        assertEquals("{\"passwordResponse\":[{\"result\":\"OK\"}]}", oBody.toString());
        assertEquals(0, oWebOut.list().length);
    }
}
