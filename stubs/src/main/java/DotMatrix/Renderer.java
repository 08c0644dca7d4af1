/*
 * STAND-IN for DotMatrix, the outside report renderer (a Windows program) that cannot be had here.
 * Written from what the server does with it: ReportRequest writes its NOS2_REPORT (or NOS2_TXT) answers
 * into DotMatrixXmlFolder, the job / customer-order report packs into its sub-folders
 * <id>_reportsJob, <id>_reports, <id>_openJob, <id>_openCO (tmp is a pack still being filled), and
 * CE.DocumentsCreator writes document requests carrying dest_path and dest_fname. The callers then wait for
 * $DOTMATRIX_PDF_DIR/pdf/reports[/<sub-folder>]/<request name>.pdf (SchedulerTask, JobReports, CoReports,
 * 001 fpworkshop), or for <request name>.error there when the report failed (MailManager), or for
 * $DOTMATRIX_PDF_DIR/pdf/<dest_path>/<dest_fname> (DocumentsCreator).
 * This stand-in polls those folders every 250 ms and, for each request XML, writes one plain PDF holding its
 * data (one table for each REPORT, REPORT1 ... element; the other documents as their elements' attributes and
 * text), or the .error file when the answer says KO, then removes the XML (and a consumed pack folder). It has no
 * templates, and it does not print: pdf="print" gives the PDF and a line naming the printer.
 * Start: java -cp 005_nos2/target/NOS2.jar DotMatrix.Renderer DOTMATRIX_XML_FOLDER [DOTMATRIX_PDF_DIR]
 */
package DotMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

public class Renderer extends Thread
{
	private File		m_oXmlFolder;
	private File		m_oPdfFolder;		// DOTMATRIX_PDF_DIR/pdf
	private boolean		m_isRunning = true;

	/**
	 * @param sXmlFolder	the server's DotMatrixXmlFolder
	 * @param sPdfDir		DOTMATRIX_PDF_DIR
	 */
	public Renderer(String sXmlFolder, String sPdfDir)
	{
		m_oXmlFolder = new File(sXmlFolder);
		m_oPdfFolder = new File(sPdfDir, "pdf");
		setName("DotMatrix");
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception
	{
		String sPdfDir = (args.length > 1) ? args[1] : System.getenv("DOTMATRIX_PDF_DIR");
		if (args.length < 1 || sPdfDir == null)
		{
			System.err.println("usage: DotMatrix.Renderer DOTMATRIX_XML_FOLDER [DOTMATRIX_PDF_DIR]");
			System.exit(1);
		}
		Renderer oRenderer = new Renderer(args[0], sPdfDir);
		System.out.println("DotMatrix stand-in: " + oRenderer.m_oXmlFolder + " -> " + oRenderer.m_oPdfFolder);
		oRenderer.start();
		oRenderer.join();
	}

	public void shutdown()
	{
		m_isRunning = false;
		interrupt();
	}

	public void run()
	{
		while (m_isRunning)
		{
			renderFolder(m_oXmlFolder, "");
			File[] oFolders = m_oXmlFolder.listFiles(File::isDirectory);
			for (int i = 0; oFolders != null && i < oFolders.length; i++)
			{
				// tmp: a report pack still being filled by the server
				if (oFolders[i].getName().equals("tmp"))
					continue;
				renderFolder(oFolders[i], oFolders[i].getName());
				String[] sLeft = oFolders[i].list();
				if (sLeft != null && sLeft.length == 0)
					oFolders[i].delete();
			}
			try
			{
				sleep(250);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private void renderFolder(File oFolder, String sSubFolder)
	{
		File[] oFiles = oFolder.listFiles((oDir, sName) -> sName.toLowerCase().endsWith(".xml"));
		if (oFiles == null)
			return;
		Arrays.sort(oFiles);
		for (File oFile : oFiles)
		{
			String sName = oFile.getName().substring(0, oFile.getName().length() - 4);
			File oOutFolder = new File(new File(m_oPdfFolder, "reports"), sSubFolder);
			try
			{
				Document oDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(oFile);
				Element oRoot = oDocument.getDocumentElement();
				String sResult = childText(oRoot, "RESULT");
				File oPdfFile = new File(oOutFolder, sName + ".pdf");
				if (!oRoot.getAttribute("dest_fname").isEmpty())
					oPdfFile = new File(new File(m_oPdfFolder, oRoot.getAttribute("dest_path").replace('\\', '/')), oRoot.getAttribute("dest_fname"));
				if (sResult != null && !sResult.startsWith("OK"))
				{
					writeError(new File(oOutFolder, sName + ".error"), sResult);
				}
				else
				{
					writePdf(oRoot, oPdfFile);
					if (oRoot.getAttribute("pdf").equals("print"))
						System.out.println("DotMatrix stand-in: " + oPdfFile + " not printed on " + oRoot.getAttribute("printer"));
				}
			}
			catch (Exception e)
			{
				System.err.println("DotMatrix stand-in: " + oFile + ": " + e);
				try
				{
					writeError(new File(oOutFolder, sName + ".error"), String.valueOf(e));
				}
				catch (Exception e2)
				{
				}
			}
			oFile.delete();
		}
	}

	private void writeError(File oErrorFile, String sMessage) throws Exception
	{
		oErrorFile.getParentFile().mkdirs();
		Files.write(oErrorFile.toPath(), sMessage.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * One page title per request, then one table for each report element (REPORT, REPORT1, ...) with a
	 * column for each child of its rows; other documents are written as their elements' attributes and text.
	 */
	private void writePdf(Element oRoot, File oPdfFile) throws Exception
	{
		oPdfFile.getParentFile().mkdirs();
		File oPartFile = new File(oPdfFile.getPath() + "_");
		com.lowagie.text.Document oPdf = new com.lowagie.text.Document(PageSize.A4.rotate());
		try (FileOutputStream oOut = new FileOutputStream(oPartFile))
		{
			PdfWriter.getInstance(oPdf, oOut);
			oPdf.open();
			Font oTitleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12);
			Font oFont = FontFactory.getFont(FontFactory.HELVETICA, 8);
			oPdf.add(new Paragraph(oRoot.getTagName() + " " + oPdfFile.getName(), oTitleFont));
			boolean isReport = false;
			for (Element oElement : children(oRoot))
			{
				if (!oElement.getTagName().startsWith("REPORT"))
					continue;
				isReport = true;
				oPdf.add(new Paragraph(oElement.getTagName() + " " + oElement.getAttribute("name"), oTitleFont));
				List<Element> oRows = children(oElement);
				if (oRows.isEmpty())
				{
					oPdf.add(new Paragraph("-", oFont));
					continue;
				}
				List<Element> oColumns = children(oRows.get(0));
				PdfPTable oTable = new PdfPTable(Math.max(1, oColumns.size()));
				oTable.setWidthPercentage(100);
				for (Element oColumn : oColumns)
					oTable.addCell(new Paragraph(oColumn.getTagName(), oTitleFont));
				for (Element oRow : oRows)
				{
					List<Element> oCells = children(oRow);
					for (int i = 0; i < oColumns.size(); i++)
						oTable.addCell(new Paragraph((i < oCells.size()) ? oCells.get(i).getTextContent() : "", oFont));
				}
				oPdf.add(oTable);
			}
			if (!isReport)
				addText(oPdf, oRoot, "", oFont);
			oPdf.close();
		}
		oPdfFile.delete();
		if (!oPartFile.renameTo(oPdfFile))
			throw new Exception("Unable to write " + oPdfFile);
	}

	private void addText(com.lowagie.text.Document oPdf, Element oElement, String sPath, Font oFont) throws Exception
	{
		List<Element> oChildren = children(oElement);
		NamedNodeMap oAttributes = oElement.getAttributes();
		for (int i = 0; i < oAttributes.getLength(); i++)
			oPdf.add(new Paragraph(sPath + oElement.getTagName() + " " + oAttributes.item(i).getNodeName() + ": " + oAttributes.item(i).getNodeValue(), oFont));
		if (oChildren.isEmpty())
			oPdf.add(new Paragraph(sPath + oElement.getTagName() + ": " + oElement.getTextContent(), oFont));
		for (Element oChild : oChildren)
			addText(oPdf, oChild, sPath + oElement.getTagName() + "/", oFont);
	}

	private static List<Element> children(Element oElement)
	{
		List<Element> oChildren = new ArrayList<Element>();
		NodeList oNodes = oElement.getChildNodes();
		for (int i = 0; i < oNodes.getLength(); i++)
			if (oNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				oChildren.add((Element) oNodes.item(i));
		return oChildren;
	}

	private static String childText(Element oElement, String sName)
	{
		for (Element oChild : children(oElement))
			if (oChild.getTagName().equals(sName))
				return oChild.getTextContent().trim();
		return null;
	}
}
