/*
 * Runs MachinePerformanceThread synchronously on hand-written shift XML and checks the two arrays
 * it fills. The first array holds the pieces of each hour, indexed by the hour of the day. The
 * second holds the percentage of actual against expected cumulative production for each
 * five-minute slot, indexed by hour and slot. Expected production grows at the shift's hourly rate
 * except during the pause, and hours outside the shift stay at zero. A third test fills the
 * example report from a bundled XML resource, then checks the first page's charts and texts and
 * the PDF export.
 */
package com.torbevex.neural.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.torbevex.neural.example.ReportExample;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

class MachinePerformanceReportTest
{
	@Test
	void comparesActualWithExpectedProductionAroundThePause() throws Exception
	{
		// 800 pieces in 8 hours = 100 an hour; shift 08:00-10:00 with a pause 08:30-09:00
		String sXml = "<REPORT><REPORT5>"
				+ "<ROW5><MACHINE_ID>M01</MACHINE_ID><INIZIO>08:00:00</INIZIO><FINE>10:00:00</FINE><INIZIO_PAUSA>08:30:00</INIZIO_PAUSA>"
				+ "<DURATA_PAUSA>00:30</DURATA_PAUSA><PRODUTTIVITA>800</PRODUTTIVITA><OPERATIONS>40</OPERATIONS><EVENT_TIME>08:10:00</EVENT_TIME></ROW5>"
				+ "<ROW5><OPERATIONS>130</OPERATIONS><EVENT_TIME>09:20:00</EVENT_TIME></ROW5>"
				+ "</REPORT5></REPORT>";
		// The grid is 24 hours by 12 five-minute slots; the thread writes into these caller-owned
		// arrays, which the asserts then read.
		double[][] dPercentProd = new double[24][12];
		double[] dPercentProdOraria = new double[24];
		// run() is called directly, not start(), so the work finishes on the test thread before
		// the asserts run.
		new MachinePerformanceThread(sXml, null, dPercentProd, dPercentProdOraria, "M01").run();

		// Pieces go into the bucket of their EVENT_TIME hour: 08:10 lands in index 8 and 09:20 in
		// index 9.
		assertEquals(40.0, dPercentProdOraria[8], 1e-9);
		assertEquals(130.0, dPercentProdOraria[9], 1e-9);
		// expected by 08:55: 6 slots of 5 minutes before the pause = 50 pieces; by 09:55: 150
		assertEquals(80.0, dPercentProd[8][11], 1e-9);
		// At 09:55 the actual count is cumulative, 40 + 130 = 170, against 150 expected, which
		// gives about 113.33.
		assertEquals(100 * 170 / 150.0, dPercentProd[9][11], 1e-9);
		// Hour 7 lies before the 08:00 shift start, so its slots stay at zero.
		assertEquals(0.0, dPercentProd[7][11], 1e-9);
	}

	@Test
	void aRowWithoutOperationsLeavesTheOthersCounted() throws Exception
	{
		// the second row has no operations: it is skipped, the pieces of the others still count
		String sXml = "<REPORT><REPORT5>"
				+ "<ROW5><MACHINE_ID>M01</MACHINE_ID><INIZIO>08:00:00</INIZIO><FINE>10:00:00</FINE><INIZIO_PAUSA>08:30:00</INIZIO_PAUSA>"
				+ "<DURATA_PAUSA>00:30</DURATA_PAUSA><PRODUTTIVITA>800</PRODUTTIVITA><OPERATIONS>40</OPERATIONS><EVENT_TIME>08:10:00</EVENT_TIME></ROW5>"
				+ "<ROW5><OPERATIONS></OPERATIONS><EVENT_TIME>08:40:00</EVENT_TIME></ROW5>"
				+ "<ROW5><OPERATIONS>130</OPERATIONS><EVENT_TIME>09:20:00</EVENT_TIME></ROW5>"
				+ "</REPORT5></REPORT>";
		double[][] dPercentProd = new double[24][12];
		double[] dPercentProdOraria = new double[24];
		new MachinePerformanceThread(sXml, null, dPercentProd, dPercentProdOraria, "M01").run();

		// The blank row at 08:40 adds nothing, so hour 8 keeps only the 40 pieces of the first
		// row.
		assertEquals(40.0, dPercentProdOraria[8], 1e-9);
		assertEquals(130.0, dPercentProdOraria[9], 1e-9);
		// The skipped row leaves the cumulative 170 against 150 at 09:55 unchanged.
		assertEquals(100 * 170 / 150.0, dPercentProd[9][11], 1e-9);
	}

	@Test
	void exampleReportFillsItsChartsThroughTheCustomizersAndExportsToPdf() throws Exception
	{
		String sXml;
		// The resource is looked up relative to ReportExample's package, and try-with-resources
		// closes the stream once it has been read.
		try (InputStream oIn = ReportExample.class.getResourceAsStream("report5.xml"))
		{
			sXml = new String(oIn.readAllBytes(), StandardCharsets.UTF_8);
		}
		JasperPrint oPrint = ReportExample.fill(sXml);

		int iCharts = 0;
		List<String> lTexts = new ArrayList<String>();
		// Only the first page is inspected: charts are counted as image elements and labels are
		// collected as text elements.
		for (JRPrintElement oElement : oPrint.getPages().get(0).getElements())
		{
			if (oElement instanceof JRPrintImage) iCharts++;
			if (oElement instanceof JRPrintText) lTexts.add(((JRPrintText) oElement).getFullText());
		}
		assertEquals(6, iCharts);
		// The collected texts are passed as the failure message, so a mismatch shows what the
		// report actually printed.
		assertTrue(lTexts.contains("Machine M01, shift 08:00 - 16:00 (08:00:00)"), lTexts.toString());
		assertTrue(lTexts.contains("98.0%") && lTexts.contains("90.67%"), lTexts.toString());
		// Only the first five bytes are decoded, as ISO-8859-1 so that each byte maps to one
		// character; a PDF file starts with %PDF.
		assertTrue(new String(JasperExportManager.exportReportToPdf(oPrint), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}
}
