package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbevex.nos2.ServerParts;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * S13 FP Gest channel: FP Gest (played by the test) drops its request files into HOME/message/FPGEST, the
 * running GestXMLHandler (started as NOS2Server.execute() starts it) answers them in WebOutFolder.
 */
class GestXMLHandlerTest
{
	private static final String m_sID = "G" + System.currentTimeMillis();

	@BeforeAll
	static void startChannel() throws Exception
	{
		ServerParts.gestXMLHandler();
	}

	@Test
	void reportAndWebRequestsDroppedInTheGestFolderAreAnswered() throws Exception
	{
		ReportRequestTest.sql("insert into workstation_events (timestamp, event_date, event_time, state, duration, workstation_id) values"
				+ " (1, '2024-03-04', '08:00', 'STOP', 600, '" + m_sID + "')");
		ReportRequestTest.sql("insert into workstations (id, description) values ('" + m_sID + "', 'Gest saw')");

		Element oAnswer = ServerParts.gestRequest("report_" + m_sID, "<NOS2_REPORT_REQUEST type=\"web\"><REPORT name=\"workstation_stops\">"
				+ "<PERIOD>week</PERIOD><PARAM_1>" + m_sID + "</PARAM_1><PARAM_2>2024-03-01</PARAM_2><PARAM_3></PARAM_3></REPORT></NOS2_REPORT_REQUEST>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		assertEquals("600", oAnswer.getChild("REPORT").getChild("ROW").getChildText("DURATION"));

		oAnswer = ServerParts.gestRequest("web_" + m_sID, "<NOS2_WEB_REQUEST module=\"core\" type=\"neurax_get\">"
				+ "<QUERY name=\"select_workstation_status\"><PARAM>" + m_sID + "</PARAM></QUERY></NOS2_WEB_REQUEST>");
		assertEquals("result_select_workstation_status", oAnswer.getName());
		assertEquals("Gest saw", oAnswer.getChild("ROW").getAttributeValue("DESCRIPTION"));
	}
}
