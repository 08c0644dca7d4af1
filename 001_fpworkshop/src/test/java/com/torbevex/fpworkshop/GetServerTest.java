package com.torbevex.fpworkshop;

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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

/**
 * The fpworkshop servlet and the real server side together: the servlet writes its request into
 * WebInFolder of $NOS2_HOME/config/config.prop (the home ServerParts makes, target/nos2-home), the web
 * request service started as NOS2Server.execute() starts it answers from the database rows the test
 * makes, and the servlet returns that answer.
 */
class GetServerTest {

    @BeforeAll
    static void startServerSide() throws Exception {
        ServerParts.webXMLHandler();
    }

    static String call(HttpServletRequest oRequest) throws Exception {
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

    static Element xml(String sBody) throws Exception {
        return new SAXBuilder().build(new StringReader(sBody)).getRootElement();
    }

    static void sql(String... asStatements) throws Exception {
        DatabaseManager oDatabaseManager = ServerParts.databaseManager();
        Connection oConnection = oDatabaseManager.getConnection();
        try {
            for (String sStatement : asStatements)
                oConnection.createStatement().execute(sStatement);
        } finally {
            oDatabaseManager.closeConnection(oConnection);
        }
    }

    @Test
    void aCatalogueQueryAnswersTheWorkstationsOfAPhase() throws Exception {
        String sPhaseId = "F" + System.nanoTime();
        sql("insert into workstations (id, description) values ('" + sPhaseId + "W', 'Saw 1')",
                "insert into workstations_x_phases (workstation_id, phase_id, position) values ('" + sPhaseId + "W', '" + sPhaseId + "', 1)");
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getParameter("query")).thenReturn("get_workstations_x_phase");
        when(oRequest.getParameter("param")).thenReturn(sPhaseId);
        when(oRequest.getParameter("lang")).thenReturn("it");

        Element oAnswer = xml(call(oRequest));

        assertEquals("/srv/fpworkshop/", oAnswer.getAttributeValue("realPath"));
        assertEquals("OK", oAnswer.getChildText("RESULT"));
        assertEquals(sPhaseId + "W", oAnswer.getChild("ROW").getAttributeValue("ID"));
        assertEquals("Saw 1", oAnswer.getChild("ROW").getAttributeValue("DESCRIPTION"));
        assertEquals("workstation", oAnswer.getChildText("ENTITY"));
    }
}
