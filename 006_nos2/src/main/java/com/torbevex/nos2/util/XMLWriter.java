/*
 * Serializes an XML document to text, turns the text into bytes, passes them through
 * mobiledataEncrypt and writes the result to a file. The JDOM overload converts its document to a
 * W3C DOM and hands it to the DOM overload, which does all the work. The byte encoding comes from
 * the output format; when that is null, the encoding is read from the serialized text and a byte
 * order mark is added in front. Errors go to the given logger, or are printed when it is null, and
 * are never thrown to the caller.
 */
package com.torbevex.nos2.util;

import com.torbevex.neural.mobile.obfuscator.Obfuscator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jdom.Document;
import org.jdom.output.DOMOutputter;

public class XMLWriter {
	
	/**
	 * writes the specified document, encrypted, to the given file
	 * 
	 * @param oDocument
	 * @param sFileName
	 * @param oLogger
	 */
	public static void writexml(Document oDocument, String sFileName, Logger oLogger) 
	{
		try 
		{
			DOMOutputter oDOMOutputter = new DOMOutputter();
			org.w3c.dom.Document oW3CDocument = oDOMOutputter.output(oDocument);

			// Delegating keeps a single serialization path for both document types.
			writexml(oW3CDocument, sFileName, oLogger);
		}
		catch(Throwable ex) 
		{
			if (oLogger != null)
			{
				oLogger.LogThrown("Error during writexml", ex);
			}
			else {
				ex.printStackTrace();
			}
		}
	}
	
	   
	public static void writexml(org.w3c.dom.Document oW3CDocument, String sFileName, Logger oLogger) 
	{
		FileOutputStream   oFileOutputStream = null;
		StringWriter	   oStringWriterOutput = null;
		OutputFormat	   oOutputFormat = null;
		XMLSerializer	   oXMLSerializer = null;
		
		try 
		{
			File oFileDir = new File(sFileName);
			// Parent directories are created first because FileOutputStream cannot create them;
			// getParentFile is null for a bare file name, so that case is skipped.
			if (oFileDir.getParentFile() != null && !oFileDir.getParentFile().exists()) 
			{
				oFileDir.getParentFile().mkdirs();
			} 
			// The file is opened before serialization starts, so it already exists if a later step
			// fails.
			oFileOutputStream = new FileOutputStream(sFileName);
			oStringWriterOutput = new StringWriter();
			oOutputFormat = new OutputFormat(oW3CDocument);
			oXMLSerializer = new XMLSerializer(oStringWriterOutput, oOutputFormat);
			oXMLSerializer.serialize(oW3CDocument);
			String sTheXml = oStringWriterOutput.toString();
			byte[] xml_cripted= null;
			String formatEncoding = oOutputFormat.getEncoding();
			
			if (formatEncoding!=null)
			{ 
				xml_cripted = Obfuscator.mobiledataEncrypt(sTheXml.getBytes(formatEncoding));
			}
			else 
			{
				//trying to find right encoding
				int indexOfUTF = sTheXml.indexOf("UTF-");
				// Takes the one character after "UTF-", for example "8" from encoding="UTF-8"; any
				// other character selects the UTF-16 branch.
				String sEncoding = sTheXml.substring(indexOfUTF+4,indexOfUTF+5);
				byte[] byPostElaboration;
				
				if (sEncoding.equalsIgnoreCase("8")){
					//UTF-8
					byte[] byPreElaboration = sTheXml.getBytes("UTF-8");
					//adding utf-8 bom
					byPostElaboration = new byte[byPreElaboration.length + 3];
					// The text bytes are copied from offset 3, leaving the first three slots free
					// for the UTF-8 byte order mark.
					System.arraycopy(byPreElaboration, 0, byPostElaboration, 3, byPreElaboration.length);
					byPostElaboration[0]=(byte)0xEF;
					byPostElaboration[1]=(byte)0xBB;
					byPostElaboration[2]=(byte)0xBF;
				}
				else{
					//UTF-16
					byte[] byPreElaboration = sTheXml.getBytes("UTF-16LE");
					//adding utf-16 bom
					byPostElaboration = new byte[byPreElaboration.length + 2];
					// UTF-16LE bytes are shifted by two so the little-endian byte order mark FF FE
					// can go in front.
					System.arraycopy(byPreElaboration, 0, byPostElaboration, 2, byPreElaboration.length);
					//attaching FEFF
					byPostElaboration[0]=(byte)0xFF;
					byPostElaboration[1]=(byte)0xFE;
				}
				xml_cripted = Obfuscator.mobiledataEncrypt(byPostElaboration);
			}

			// Only the encrypted bytes reach the file, never the plain XML text.
			oFileOutputStream.write(xml_cripted);
		}
		catch(Throwable ex) 
		{
			if (oLogger != null)
			{
				oLogger.LogThrown("Error during writexml: ", ex);
			}
			else {
				ex.printStackTrace();
			}
		}
		finally {
			// Each cleanup step has its own try, so a failing flush or close does not skip the
			// steps after it.
			try {
				if (oFileOutputStream != null)
					oFileOutputStream.flush();
			}
			catch(Throwable t) {
				if (oLogger != null)
				{
					oLogger.LogThrown("Error during oFileOutputStream.flush() ", t);
				}
				else {
					t.printStackTrace();
				}
			}
			try {
				if (oFileOutputStream != null)
					oFileOutputStream.close();
				oFileOutputStream = null;
			}
			catch(Throwable t) {
				if (oLogger != null)
				{
					oLogger.LogThrown("Error during oFileOutputStream.close() ", t);
				}
				else {
					t.printStackTrace();
				}
			}
			try {
				oStringWriterOutput.flush();
			}
			catch(Throwable t) {
				if (oLogger != null)
				{
					oLogger.LogThrown("Error during oStringWriterOutput.flush() ", t);
				}
				else {
					t.printStackTrace();
				}
			}
			
			try {
				if (oStringWriterOutput != null)
					oStringWriterOutput.close();
				oStringWriterOutput = null;
			}
			catch(Throwable t) {
				if (oLogger != null)
				{
					oLogger.LogThrown("Error during oStringWriterOutput ", t);
				}
				else {
					t.printStackTrace();
				}
			}
			oOutputFormat = null;
			oXMLSerializer = null;
		}
	}
}
