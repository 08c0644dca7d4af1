package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbevex.nos2.ServerParts;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * A monthly report scheduled by the scheduler web app at a time of the 00 hour gets its first run on the
 * first of next month at that time (written as 24:30 it was refused by PostgreSQL).
 */
class SchedulingRequestTest
{
	@Test
	void monthlyReportAtHalfPastMidnightIsScheduled() throws Exception
	{
		ServerParts.webXMLHandler();
		// The millisecond suffix keeps this report's id apart from those of earlier runs against
		// the same database, so the query below finds only this run's row.
		String sId = "s16m" + System.currentTimeMillis();
		Element oAnswer = ServerParts.webRequest(sId, "<NOS2_WEB_REQUEST module=\"scheduler\" type=\"set\"><SCHEDULED_REPORT id=\"" + sId
				+ "\" reportType=\"report\" start_date=\"" + LocalDate.now() + "\" recipients=\"boss@localhost\" report_name=\"workstation_stops\""
				+ " parameter=\"WS1\" report_filter=\"month\" sending_hours=\"00:30\" sending_frequence=\"1\" sending_type=\"month\"/></NOS2_WEB_REQUEST>");
		assertEquals("OK", oAnswer.getChildText("RESULT"));
		try (Connection oConnection = ServerParts.databaseManager().getConnection();
				ResultSet oResultSet = oConnection.createStatement().executeQuery("select next_scheduling from scheduled_items_x_times where scheduled_item_id = '"
						+ sId + "'"))
		{
			oResultSet.next();
			// Expected first run: day 1 of the month after today at 00:30, in LocalDateTime's text
			// form (date, "T", hour and minute), so a run pushed to another day or hour fails
			// here.
			assertEquals(LocalDate.now().plusMonths(1).withDayOfMonth(1) + "T00:30", oResultSet.getTimestamp(1).toLocalDateTime().toString());
		}
	}
}
