package com.torbevex.nos2.wi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import com.torbevex.nos2.web.WebServerSide;

/**
 * The wi servlet as the container calls it: the WinID search goes into WebInFolder of
 * $NOS2_HOME/config/config.prop (surefire points NOS2_HOME at target/nos2-home) as the search and
 * count queries WebRequest passes its parameters to, and the server's answer in WebOutFolder comes back.
 */
class GetTest {

    @Test
    void searchAsksTheChosenWinIdSearchWithItsCountAndReturnsTheAnswer() throws Exception {
        WebServerSide oServerSide = new WebServerSide();
        CompletableFuture<Element> oServer = oServerSide.answer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<NOS2_WEB_RESPONSE><RESULT>OK</RESULT><ROW ID=\"CO1\" /><ROW1 COUNT=\"1\" /></NOS2_WEB_RESPONSE>");
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getMethod()).thenReturn("GET");
        when(oRequest.getParameter("entita")).thenReturn("customer_order");
        when(oRequest.getParameter("op")).thenReturn("search");
        when(oRequest.getParameter("searchField")).thenReturn("CO");
        when(oRequest.getParameter("status")).thenReturn("complete");
        for (String sName : new String[] { "param2", "param3", "param4", "param6", "limit", "offset", "orderBy" })
            when(oRequest.getParameter(sName)).thenReturn("");
        HttpServletResponse oResponse = mock(HttpServletResponse.class);
        StringWriter oBody = new StringWriter();
        when(oResponse.getWriter()).thenReturn(new PrintWriter(oBody));

        Get oGet = new Get();
        oGet.init(mock(ServletConfig.class));
        oGet.service(oRequest, oResponse);

        Element oRoot = oServer.join();
        assertEquals("NOS2_WEB_REQUEST", oRoot.getName());
        assertEquals("wi", oRoot.getAttributeValue("module"));
        assertEquals("get", oRoot.getAttributeValue("type"));
        List<?> oQueries = oRoot.getChildren("QUERY");
        Element oSearch = (Element) oQueries.get(0);
        Element oCount = (Element) oQueries.get(1);
        assertEquals("co_wi_complete", oSearch.getAttributeValue("name"));
        assertEquals("co_wi_complete_num", oCount.getAttributeValue("name"));
        assertEquals("%CO%", oSearch.getChildText("PARAM_1"));
        assertEquals("0", oSearch.getChildText("OFFSET"));
        assertEquals(9, oSearch.getChildren().size());
        assertEquals(6, oCount.getChildren().size());
        assertTrue(oBody.toString().contains("<RESULT>OK</RESULT><ROW ID=\"CO1\" /><ROW1 COUNT=\"1\" />"), oBody.toString());
        assertEquals(0, oServerSide.getWebOut().list().length);
    }
}
