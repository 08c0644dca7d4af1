package com.torbevex.nos2.ce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import com.torbevex.nos2.web.WebServerSide;

/**
 * The ce servlet as the container calls it: check_password goes into WebInFolder of
 * $NOS2_HOME/config/config.prop (surefire points NOS2_HOME at target/nos2-home) as the QUERY
 * WebRequest.checkPassword reads, and the ROW result the server writes into WebOutFolder comes back as JSON.
 */
class GetTest {

    @Test
    void checkPasswordSendsTheCryptedPasswordAndAnswersTheServerResult() throws Exception {
        WebServerSide oServerSide = new WebServerSide();
        CompletableFuture<Element> oServer = oServerSide.answer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<NOS2_WEB_RESPONSE><RESULT>OK</RESULT><ROW result=\"OK\" /></NOS2_WEB_RESPONSE>");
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
        assertEquals(0, oServerSide.getWebOut().list().length);
    }
}
