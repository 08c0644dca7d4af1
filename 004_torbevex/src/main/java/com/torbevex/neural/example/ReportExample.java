/*
 * Loads a shift XML from a file or from the bundled report5.xml and fills a JasperReports template
 * with it. Hourly figures are computed by MachinePerformanceThread into arrays that the caller
 * owns. fill reads those arrays only after the thread has ended, and builds one row for each hour
 * of the shift. main exports the filled report to PDF and prints the page count.
 */
package com.torbevex.neural.example;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import com.torbevex.neural.reports.MachinePerformanceThread;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Example: feeds a REPORT5 XML to MachinePerformanceThread, fills MachinePerformance.jrxml
 * (charts drawn with the neural.reports customizers) from one row per shift hour and exports it to PDF.
 * Usage: ReportExample [out.pdf] [report5.xml]
 */
public class ReportExample
{
	public static void main(String[] args) throws Exception
	{
		String sPdfFile = (args.length > 0) ? args[0] : "machine-performance.pdf";
		String sXml = null;
		if (args.length > 1)
		{
			sXml = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
		}
		else
		{
			// The resource is looked up relative to this class's package.
			try (InputStream oIn = ReportExample.class.getResourceAsStream("report5.xml"))
			{
				sXml = new String(oIn.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		JasperPrint oPrint = fill(sXml);
		JasperExportManager.exportReportToPdfFile(oPrint, sPdfFile);
		System.out.println("Wrote " + sPdfFile + " (" + oPrint.getPages().size() + " pages)");
	}

	public static JasperPrint fill(String sXml) throws Exception
	{
		// Both arrays are indexed by hour 0 to 23 and are filled by the thread. Each hour has 12
		// cumulative slots, and the last one (index 11) is used.
		double[][] dPercentProd = new double[24][12];
		double[] dPercentProdOraria = new double[24];
		// Expects root/REPORT5/ROW5 with INIZIO and FINE in HH:MM form, plus MACHINE_ID.
		Element oShift = new SAXBuilder().build(new StringReader(sXml)).getRootElement().getChild("REPORT5").getChild("ROW5");
		String sStart = oShift.getChildText("INIZIO");
		String sEnd = oShift.getChildText("FINE");

		MachinePerformanceThread oThread = new MachinePerformanceThread(sXml, null, dPercentProd, dPercentProdOraria, oShift.getChildText("MACHINE_ID"));
		// join makes the caller wait until the thread has finished writing the arrays, and only
		// then are they read.
		oThread.start();
		oThread.join();

		List<Map<String, ?>> lRows = new ArrayList<Map<String, ?>>();
		// A shift that ends on the hour excludes that hour, and any other end includes it. For
		// example, INIZIO "06:00" with FINE "14:00" gives rows 06 to 13, while FINE "14:30" also
		// adds row 14.
		int iEndHour = Integer.parseInt(sEnd.substring(0, 2)) + (sEnd.startsWith("00", 3) ? 0 : 1);
		for (int h = Integer.parseInt(sStart.substring(0, 2)); h < iEndHour; h++)
		{
			Map<String, Object> mRow = new HashMap<String, Object>();
			mRow.put("HOUR", (h < 10 ? "0" : "") + h);
			mRow.put("HOUR_NUM", h);
			mRow.put("HOURLY_PERCENT", dPercentProdOraria[h]);
			mRow.put("CUMULATIVE_PERCENT", dPercentProd[h][11]);
			lRows.add(mRow);
		}
		Map<String, Object> mParameters = new HashMap<String, Object>();
		mParameters.put("MACHINE_ID", oShift.getChildText("MACHINE_ID"));
		mParameters.put("SHIFT_START", sStart.substring(0, 5));
		mParameters.put("SHIFT_END", sEnd.substring(0, 5));

		try (InputStream oReport = ReportExample.class.getResourceAsStream("MachinePerformance.jrxml"))
		{
			// The template is compiled again on every call, then filled with the parameters and
			// the hour rows.
			return JasperFillManager.fillReport(JasperCompileManager.compileReport(oReport), mParameters, new JRMapCollectionDataSource(lRows));
		}
	}
}
