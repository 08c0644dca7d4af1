/*
 * Each test builds a customer order with two items through order(), then calls the wi Get servlet
 * and checks the body text or the rows it leaves. Bodies are compared with contains() after the
 * whitespace between tags is removed. The timeout test stops the service and restarts it in a
 * finally block.
 */
package com.torbevex.nos2.wi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;

/**
 * The wi servlet and the real server side together: the servlet writes its request into WebInFolder of
 * $NOS2_HOME/config/config.prop (the home ServerParts makes), the web request service started as
 * NOS2Server.execute() starts it answers from the customer orders, items and serial numbers in the
 * database, and the servlet returns that answer (XML, or JSON for resend and check_serial_number).
 */
class GetTest {

    /**
     * Run once for the class; every call below needs the service answering.
     */
    @BeforeAll
    static void startServerSide() throws Exception {
        ServerParts.webXMLHandler();
    }

    /**
     * Returns the body with the whitespace between tags removed, so contains() checks do not
     * depend on indentation.
     */
    private static String call(String... asParameters) throws Exception {
        HttpServletRequest oRequest = mock(HttpServletRequest.class);
        when(oRequest.getMethod()).thenReturn("GET");
        // Optional names read as "" unless the pairs below stub them again, since Mockito uses the
        // latest stubbing.
        for (String sName : new String[] { "param2", "param3", "param4", "param6", "limit", "offset", "orderBy", "status" })
            when(oRequest.getParameter(sName)).thenReturn("");
        for (int i = 0; i + 1 < asParameters.length; i += 2)
            when(oRequest.getParameter(asParameters[i])).thenReturn(asParameters[i + 1]);
        // getParameterNames enumerates every element of asParameters, values included.
        when(oRequest.getParameterNames()).thenReturn(Collections.enumeration(java.util.List.of(asParameters)));
        HttpServletResponse oResponse = mock(HttpServletResponse.class);
        StringWriter oBody = new StringWriter();
        when(oResponse.getWriter()).thenReturn(new PrintWriter(oBody));
        Get oGet = new Get();
        oGet.init(mock(ServletConfig.class));
        oGet.service(oRequest, oResponse);
        return oBody.toString().replaceAll(">\\s+<", "><");
    }

    /**
     * Statements that neither start with "select" nor contain "returning" are only executed and
     * give null. The others are read as queries, so an insert ending in "returning id" hands back
     * its generated id.
     */
    private static String sql(String sQuery) throws Exception {
        DatabaseManager oDatabaseManager = ServerParts.databaseManager();
        Connection oConnection = oDatabaseManager.getConnection();
        try {
            if (!sQuery.startsWith("select") && !sQuery.contains("returning")) {
                oConnection.createStatement().execute(sQuery);
                return null;
            }
            ResultSet oResultSet = oConnection.createStatement().executeQuery(sQuery);
            return oResultSet.next() ? oResultSet.getString(1) : null;
        } finally {
            oDatabaseManager.closeConnection(oConnection);
        }
    }

    /** A customer order with two items; the items' ids. */
    private static String[] order(String sOrderId) throws Exception {
        // insert_date is set to now().
        sql("insert into customer_orders (id, description, insert_date) values ('" + sOrderId + "', 'Villa Rossi', now())");
        // The two generated item ids are returned in insert order, labels 01 then 02.
        return new String[] { sql("insert into items (customer_order_id, label, description) values ('" + sOrderId + "', '01', 'Window') returning id"),
                sql("insert into items (customer_order_id, label, description) values ('" + sOrderId + "', '02', 'Door') returning id") };
    }

    @Test
    void theSearchStoresTheSerialNumbersAndListsTheOrderByItsCoverage() throws Exception {
        String sOrderId = "CO" + System.nanoTime();
        String[] asItems = order(sOrderId);

        // An sn_<item id> parameter carries a serial number for the first item only. status half
        // keeps orders where some but not all items have a serial.
        String sBody = call("entita", "customer_order", "op", "search", "searchField", sOrderId, "status", "half", "order_id", sOrderId,
                "sn_" + asItems[0], "SN" + sOrderId);

        assertEquals("SN" + sOrderId, sql("select serial_number from serial_numbers where item_id = " + asItems[0]));
        // "t" is how the boolean wi_ready reads back as text.
        assertEquals("t", sql("select wi_ready from customer_orders where id = '" + sOrderId + "'"));
        assertEquals(true, sBody.contains("<ROW ID=\"" + sOrderId + "\" DESCRIPTION=\"Villa Rossi\""), sBody);
        // 2 items and 1 serial number is the coverage that puts the order under half.
        assertEquals(true, sBody.contains("ITEMS=\"2\" SERIAL_NUMBERS=\"1\""), sBody);
        assertEquals(true, sBody.contains("<ROW1 COUNT=\"1\""), sBody);

        // With only 1 of 2 items numbered the order does not count as complete, so the count is 0.
        sBody = call("entita", "customer_order", "op", "search", "searchField", sOrderId, "status", "complete");
        assertEquals(true, sBody.contains("<ROW1 COUNT=\"0\""), sBody);
    }

    @Test
    void aSerialNumberIsCheckedAgainstTheOtherItems() throws Exception {
        String sOrderId = "CO" + System.nanoTime();
        String[] asItems = order(sOrderId);
        sql("insert into serial_numbers (item_id, serial_number) values (" + asItems[0] + ", 'SN" + sOrderId + "')");

        // A serial number checked against the item that already holds it is answered as free.
        assertEquals("{\"checkResponse\":[{\"result\":\"free\"}]}",
                call("op", "check_serial_number", "serial_number", "SN" + sOrderId, "item_id", asItems[0]));
        // Checked for the other item, the answer is an empty list.
        assertEquals("{\"checkResponse\":[]}", call("op", "check_serial_number", "serial_number", "SN" + sOrderId, "item_id", asItems[1]));
    }

    @Test
    void aCheckTheServerNeverAnswersEndsTheRequest() throws Exception {
        // With the service stopped the check gets no answer; the finally block restarts the
        // service for later tests.
        ServerParts.stopWebXMLHandler();
        try {
            // the servlet waits a minute for the answer, then gives up with an empty reply
            assertEquals("", assertTimeoutPreemptively(Duration.ofSeconds(90),
                    () -> call("op", "check_serial_number", "serial_number", "SN" + System.nanoTime(), "item_id", "0")));
        } finally {
            ServerParts.webXMLHandler();
        }
    }

    @Test
    void resendClearsTheOrdersWinIdFileAndFindOnWiTellsItsState() throws Exception {
        String sOrderId = "CO" + System.nanoTime();
        order(sOrderId);
        // With a WinId filename and notification_status 64, the order's answer with lang en
        // carries STATUS "sent".
        sql("update customer_orders set filename = '/tmp/winid_1.wij', notification_status = 64 where id = '" + sOrderId + "'");
        assertEquals(true, call("entita", "customer_order", "param", sOrderId, "lang", "en").contains("STATUS=\"sent\""));

        assertEquals("{\"resendResponse\":[{\"result\":\"OK\"}]}", call("op", "resend", "customer_order_id", sOrderId));
        // After resend the filename column is an empty string.
        assertEquals("", sql("select filename from customer_orders where id = '" + sOrderId + "'"));
    }

    @Test
    void theItemsOfAnOrderAndTheirSerialNumbersAreListedAndUpdated() throws Exception {
        String sOrderId = "CO" + System.nanoTime();
        String[] asItems = order(sOrderId);

        // The item list for an order carries the order as a JOB element, with one ITEM per item
        // and its label.
        String sBody = call("entita", "item", "param", sOrderId);
        assertEquals(true, sBody.contains("<JOB ID=\"" + sOrderId + "\""), sBody);
        assertEquals(true, sBody.contains("<ITEM ID=\"" + asItems[1] + "\" LABEL=\"02\""), sBody);

        // Stores a serial number for the second item and answers it back.
        sBody = call("entita", "serial_number", "op", "update", "serial_number", "SN" + sOrderId, "param", asItems[1]);
        assertEquals("SN" + sOrderId, sql("select serial_number from serial_numbers where item_id = " + asItems[1]));
        assertEquals(true, sBody.contains("SERIAL_NUMBER=\"SN" + sOrderId + "\""), sBody);

        // free with the order id lists the items still without a serial: only the first item,
        // since this test numbered just the second.
        sBody = call("entita", "serial_number", "op", "free", "param", sOrderId);
        assertEquals(true, sBody.contains("<ROW ID=\"" + asItems[0] + "\""), sBody);
        assertEquals(false, sBody.contains("<ROW ID=\"" + asItems[1] + "\""), sBody);
    }
}
