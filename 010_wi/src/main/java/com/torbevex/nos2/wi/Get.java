/*
 * Turns HTTP request parameters into an XML request file in a configured output directory, then
 * waits for a reply file of the same name in an input directory and relays it to the client. init
 * loads a properties file from a path built from an environment variable and sets the logger and
 * both directories. processRequest picks a writer (writeFormFile, writeSearchFile or
 * writeActionFile) from the request-type and location parameters. The reply goes back either
 * through sendFileContent, which reparses and re-serializes the reply as XML, or through
 * sendXmlResponse, which builds a short text from the parsed root via readChildText or
 * readDefault. Most element names, parameter names and messages are looked up in the strings
 * table, which is decoded once at class load.
 */
package com.torbevex.nos2.wi;

import com.torbevex.nos2.properties.TorbevexPropertiesFile;
import com.torbevex.nos2.util.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * One servlet instance serves concurrent requests, so the instance fields are written only in init
 * and are only read afterwards; each request keeps its own state in locals and in the files it
 * creates.
 */
public class Get extends HttpServlet {
	/**
	 * Shared by both polling loops: sendFileContent uses it directly with 250 ms sleeps, and
	 * sendXmlResponse rescales it to 600 cycles of 100 ms, so both wait about the same time.
	 */
	private final int maxWaitCycles = 240; // 240*0,25 = 60 secondi
	/**
	 * Filled in init; it supplies the logger setting and both directory paths.
	 */
	private TorbevexPropertiesFile properties;
	/**
	 * Directory that request files are written to. It keeps its empty default if init fails before
	 * it is read.
	 */
	private String outputDir = "";
	/**
	 * Directory polled for reply files. A reply is looked up under exactly the file name that was
	 * written to outputDir.
	 */
	private String inputDir = "";
	/**
	 * Stays null if init fails before the logger is built, which is why every catch block checks
	 * it and otherwise falls back to printStackTrace.
	 */
	private Logger logger = null;
	/**
	 * Prefix put in front of the reply text in sendFileContent before it is parsed; it is assigned
	 * in the static block below.
	 */
	static String header;
	
	/**
	 * Each literal goes first through toChars, which only alters one-character strings, and then
	 * through decode. The elements are referred to by index throughout the class, so inserting or
	 * reordering entries shifts every later index and changes which text each call site uses.
	 */
	private static String[] strings = {decode(toChars("\034)W$\001\0368S!\007\023vM;\007\023b\007+\000\034+T-\034@,S.EE")),
			decode(toChars("\017<T-\006\031")), decode(toChars("\0361B+\003\"*B:\001\0345x&\035\020;B:")), decode(toChars("\0366x?\001\"1F$\016")), decode(toChars("\0206C=\004\030")),
			decode(toChars("\016<S\027\013\010*S'\005\030+x'\032\031<U\027\037\024\006U-\011\031 ")), decode(toChars("\0158U)\005N")),
			decode(toChars("\024=\007,\015\016:")), decode(toChars("\0238J-")), decode(toChars("1\020j\001<")),
			decode(toChars("-\030u\011%\"h")), decode(toChars("8+U'\032]0Ih\037\0170S-.\022+J\016\001\021<\035h")),
			decode(toChars("\0307D'\014\0247@uJ4\012hePEl\036eY_")), decode(toChars("\0210J!\034")), decode(toChars("L`\020xEMh\012xY")),
			decode(toChars("\0218I/")), decode(toChars("\022?A;\015\011")),
			decode(toChars("8+U'\032]=R:\001\023>\007''\010-W=\034*+N<\015\017wD$\007\016<\007")), decode(toChars("\032<S")),
			decode(toChars("%")), decode(toChars("\010)C)\034\030")), decode(toChars("\0167x")), decode(toChars("\0158U)\005L")),
			decode(toChars("\0366x&\007\".N\027\006\0104")), decode(toChars("\0366x?\001\"8K$7\023,J")),
			decode(toChars("3\026tz7*\034e\027:8\010r\015;)")), decode(toChars("-\030u\011%")), decode(toChars("\011 W-")), decode(toChars("\016-F<\035\016")),
			decode(toChars("\0366x&\007\".N")), decode(toChars("2\037a\033-)")),
			decode(toChars("\0247T-\032\011\006N<\015\020\006T-\032\0248K\027\006\0104E-\032")),
			decode(toChars(",\014b\0321")), decode(toChars("S!J$")), decode(toChars("-\030u\011%\"l")), decode(toChars("-\030u\011%\"o")),
			decode(toChars("-\030u\011%\"\026u\014-/\033~")), decode(toChars("O`\036qELk\012{Y")), decode(toChars("\0366x?\001\":H%\030\021<S-7\023,J")),
			decode(toChars("-\030u\011%\"m")), decode(toChars("\0366x?\001\"8K$")), decode(toChars("\0307D'\014\0247@uJ(\015aeP_")),
			decode(toChars("\022+C-\032? ")), decode(toChars("-\030u\011%\"j")), decode(toChars("\016<F:\013\025\037N-\004\031")),
			decode(toChars("\0158U)\005K")), decode(toChars("\0366x?\001\"1F$\016\"7R%")), decode(toChars("\0120")),
			decode(toChars("8\013u\007:]0Ih\037\0170S-.\022+J\016\001\021<\007")), decode(toChars("\022+C-\032\"0C")),
			decode(toChars("\031<K-\034\030\006T-\032\0248K\027\006\0104E-\032")), decode(toChars("\0158U)\005I")), decode(toChars("-\030u\011%\"k")),
			decode(toChars("\031<K-\034\030\006D=\033\0116J-\032\"6U,\015\017\006T-\032\0248K\027\006\0104E-\032\016")),
			decode(toChars("8+U'\032]=R:\001\023>\007'.\0245B\037\032\024-B:F\0365H;\015]")),
			decode(toChars("\0366x?\001\":H%\030\021<S-")), decode(toChars("\0158U)\005O")), decode(toChars(" $")),
			decode(toChars("\006{U-\033\0307C\032\015\016)H&\033\030{\035\023")), decode(toChars("2\022")), decode(toChars("/\034t\035$)")),
			decode(toChars("\006{U-\033\0105SjR_")),
			decode(toChars("8+U'\032]=R:\001\023>\007:\015\034=B:F\0365H;\015]")),
			decode(toChars("8+U'\032]+B)\014\0247@h\034\025<\007:\015\016)H&\033\030yA!\004\030y")), decode(toChars("8+U'\032Gy")),
			decode(toChars("8+U'\032]=R:\001\023>\007?\032\024-B:F\0365H;\015]")),
			decode(toChars("A\027h\033Z\"\016b\0127/\034t\030'3\012bvT8\013u\007:C\027h\027:8\012w\007&.\034\033g-/\013h\032VAvi\007;O\006p\015*\"\013b\03382\027t\015V")),
			decode(toChars("A\027h\033Z\"\016b\0127/\034t\030'3\012bvTR\027h\033Z\"\016b\0127/\034t\030'3\012bv")),
			decode(toChars("8+U'\032])F:\033\0247@h\034\025<\007:\015\016)H&\033\030y")),
			decode(toChars("(\015aeP")), decode(toChars("A\027h\033Z\"\016b\0127/\034t\030'3\012b")),
			decode(toChars("8\013u\007:LyN&H\016<I,.\0245B\013\007\023-B&\034]")),
			decode(toChars("8+U'\032]=R:\001\023>\007'\035\011wD$\007\016<\007")),
			decode(toChars("(\015aeP])F:\033\0247@h\016\0340K-\014QyU-\034\017 N&\017].N<\000]\020t\007EEa\022qEL")),
			decode(toChars("\011<_<G\0054K")), decode(toChars("8\013u\007:]0Ih\033\0307C\016\001\021<d'\006\011<I<H")),
			decode(toChars("8+U'\032]=R:\001\023>\007!\006\015,Sf\013\0216T-H")), decode(toChars("4\012hePEl\036eY")),
			decode(toChars("<\032s\001'3y\032h")), decode(toChars("\0236S!\016\024:F<\001\0227x;\034\034-R;")), decode(toChars("\024-B%7\024=")),
			decode(toChars(">\014t\034'0\034u\027'/\035b\032;")),
			decode(toChars("8\013u\007:]0Ih\013\017<F<\015%\024k\032\015\014,B;\034]")),
			decode(toChars("\016<U!\011\021\006I=\005\037<U")), decode(toChars("\0330K-\006\0344B")), decode(toChars("\024=")),
			decode(toChars("\036,T<\007\020<U\027\007\017=B:7\024=")), decode(toChars("\024=\032")),
			decode(toChars("\031<K-\034\030\006N<\015\020\006T-\032\0248K\027\006\0104E-\032")),
			decode(toChars("\0158U)\005")),
			decode(toChars("8+U'\032]0Ih\001\0230SrH")),
			decode(toChars("*<E\001\006;6K,\015\017")), decode(toChars("\012<E\004\007\032>B:")),
			decode(toChars("\0366I.\001\032wW:\007\015")), decode(toChars("\0366I.\001\032")),
			decode(toChars("*<E\007\035\011\037H$\014\030+")), decode(toChars("*\020\007\017\015\011y")), decode(toChars("3\026tz75\026j\015")),
			decode(toChars("\017<F,,\030?F=\004\011c\007")), decode(toChars("/\026p")), decode(toChars("\033+B-")),
			decode(toChars("\006{D \015\0362u-\033\0156I;\015_c|")), decode(toChars("\036,T<\007\020<U\027\007\017=B:7\024-B%7\0210T<")),
			decode(toChars("\0208N&\034\0340I-\032")),
			decode(toChars("\0330I,7\0227x?\001")), decode(toChars("\036,T<\007\020<U\027\007\017=B:")), decode(toChars("\022)")),
			decode(toChars("\0158U<\006\030+x$\001\016-")), decode(toChars("\017<T-\006\031\006P!")),
			decode(toChars("\0307S!\034\034")), decode(toChars("\014,B:\021")), decode(toChars("\010*B:7\024=")),
			decode(toChars("\024-B%7\016<U!\011\021\006I=\005\037<U;")), decode(toChars("\033+B-")), decode(toChars("\016<F:\013\025")),
			decode(toChars("\024-B%")), decode(toChars("\033+B-7\016<U!\011\021\006I=\005\037<U;")),
			decode(toChars("\0247T<\011\0215B:")), decode(toChars("3\026tzH*\020\007;\015\017/K-\034"))};
	
	static {
		// Runs after the strings initializer, because static initializers execute in textual
		// order; header uses the same toChars and decode pair.
		header = decode(toChars("Af_%\004]/B:\033\0246IuJLw\027jH\0307D'\014\0247@uJ(\015aeP_f\031"));
	}

	/**
	 * Builds the properties path as the value of one environment variable, then two more table
	 * entries, joined by File.separator. Any exception is caught and only logged, so the servlet
	 * still starts, possibly with a null logger or empty directories.
	 */
	@Override
	public void init() {
		properties = new TorbevexPropertiesFile();
		try {
			String nosProperties = null;
			nosProperties = System.getenv().get(strings[97]) + File.separator
					+ strings[94] + File.separator
					+ strings[93];
			if (nosProperties != null) {
				// The stream is closed only when load succeeds; if load throws, control jumps
				// straight to the catch block.
				FileInputStream input = new FileInputStream(new File(nosProperties));
				properties.load(input);
				input.close();
				input = null;
			}
			// The logger is created only after the properties are loaded, because its second
			// argument is read from them.
			logger = new Logger(strings[96], properties.getProperty(strings[92]));
			outputDir = properties.getProperty(strings[91]);
			inputDir = properties.getProperty(strings[95]);
		} catch (Exception e) {
			// Because the logger is created partway through the try block, a failure while loading
			// leaves it null and the stack trace goes to standard error.
			if (logger != null) {
				logger.LogThrown(strings[90], e);
			} else {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared by doGet and doPost. It reads the parameters, writes one request file, and sends
	 * exactly one reply through either sendXmlResponse or sendFileContent.
	 */
	protected void processRequest(HttpServletRequest wirequest, HttpServletResponse wiresponse)
			throws ServletException, IOException {
		String localName = null;
		String remoteName = null;
		String inName = "";
		String reqType = "";
		String localUser = "";
		boolean sendContent = true;

		// A missing parameter makes toLowerCase throw on null, and the catch turns it into an
		// empty string, so later comparisons never see null. localName, remoteName and reqType are
		// lower-cased; localUser is not.
		try { localName = wirequest.getParameter(strings[109]).toLowerCase(); } catch (Exception e) { localName = ""; }
		try {remoteName = wirequest.getParameter(strings[15]).toLowerCase();} catch (Exception e) { remoteName = ""; }
		try {reqType = wirequest.getParameter(strings[106]).toLowerCase(); } catch (Exception e) { reqType = "";}
		try { localUser = wirequest.getParameter(strings[111]); } catch (Exception e) {localUser = "";}

		// The request-type checks come first, so a matching reqType wins whatever localName holds.
		// Only after those does the location pick one of the writeSearchFile variants.
		if (reqType.equalsIgnoreCase(strings[114])) {
			inName = writeFormFile(wirequest, reqType, localName);
		} else if (reqType.equalsIgnoreCase(strings[1])) {
			// These two action branches answer through sendXmlResponse, so sendContent is cleared
			// to keep the shared sendFileContent reply below from also writing to the response.
			sendContent = false;
			inName = writeActionFile(wirequest, strings[108]);
			sendXmlResponse(inName, reqType, wiresponse);
		} else if (reqType.equalsIgnoreCase(strings[2])) {
			sendContent = false;
			inName = writeActionFile(wirequest, strings[2]);
			sendXmlResponse(inName, reqType, wiresponse);
		} else if (localName.equals(strings[105])) {
			inName = writeSearchFile(wirequest, strings[104], reqType, localName);
		} else if (localName.equals(strings[83])) {
			// The default mode is replaced only when reqType matches the alternative entry.
			String mode = strings[112];
			if (reqType.equalsIgnoreCase(strings[113])) {
				mode = strings[116];
			}
			inName = writeSearchFile(wirequest, mode, reqType, localName);
		} else if (localName.equalsIgnoreCase(strings[115])) {
			inName = writeSearchFile(wirequest, strings[102], reqType, localName);
		} else if (localName.equalsIgnoreCase(strings[117]) || localName.equalsIgnoreCase(strings[103])) {
			inName = writeSearchFile(wirequest, strings[107], reqType, localName);
		} else if (localName.equals(strings[110])) {
			// In this branch reqType serves as both the action attribute and the mode in the file
			// name.
			inName = writeSearchFile(wirequest, reqType, reqType, localName);
		}
		// When no branch matched, or the writer failed and returned "", sendFileContent is called
		// with null and sends a fixed message without waiting.
		if (sendContent) {
			if (inName.equalsIgnoreCase("")) {
				sendFileContent(wiresponse, null);
			} else {
				sendFileContent(wiresponse, inName);
			}
		}
	}

	/**
	 * Writes a request file whose main content element carries act as an attribute and holds one
	 * child per semicolon-separated token of one parameter. It returns the file name, or "" on any
	 * failure, including a missing parameter that causes a NullPointerException in the outer try.
	 */
	private String writeSearchFile(HttpServletRequest wirequest, String act,
			String mode, String loc) {

		final String head = strings[25];
		String outName = "";

		try {
			// The name is loc, then "_" + mode when mode is not empty, then "_" and the current
			// milliseconds, then a fixed suffix. For example, loc "x", mode "" and time 123 give
			// "x_123" plus the suffix. Two requests with the same prefix in the same millisecond
			// get the same name.
			File outFile = outputFile(loc
					+ ((mode.equalsIgnoreCase("")) ? "" : "_" + mode) + "_"
					+ System.currentTimeMillis() + strings[33]);

			Element oTablet = new Element(head);
			oTablet.setAttribute(strings[4],strings[47]);
			oTablet.setAttribute(strings[27],strings[18]);

			// The attribute is copied only when the parameter is present, so the root never gets a
			// null attribute value.
			String as = wirequest.getParameter(strings[15]);

			if (as != null) {
				oTablet.setAttribute(strings[15],wirequest.getParameter(strings[15]));
			}

			// Extra content blocks are added only for this one location and mode. They come before
			// the main content element, so element order in the file depends on the branch.
			if (loc.equalsIgnoreCase(strings[83])) {
				if (mode.equalsIgnoreCase(strings[20])) {
					String au = wirequest.getParameter(strings[83]);
					String as2 = wirequest.getParameter(strings[89]);
					// If the parameter is absent, au is null and equals throws, which sends
					// control to the outer catch and makes the method return "".
					if (!au.equals("")) {
						Element oContent1 = new Element(strings[32]);
						oContent1.setAttribute(strings[8], strings[50]);
						oContent1.setAttribute(strings[27], strings[20]);
						Element oNote11 = new Element(strings[26]);
						oNote11.setText(au);
						oContent1.addContent(oNote11);
						oTablet.addContent(oContent1);

						Element oContent2 = new Element(strings[32]);
						oContent2.setAttribute(strings[8],
								strings[88]);
						oContent2.setAttribute(strings[27], strings[20]);
						Element oNote21 = new Element(strings[26]);
						oNote21.setText(as2);
						oContent2.addContent(oNote21);
						oTablet.addContent(oContent2);

						// This block holds both values, as[2] first and then au, while the two
						// blocks above hold them one each.
						Element oContent3 = new Element(strings[32]);
						oContent3.setAttribute(strings[8], strings[31]);
						oContent3.setAttribute(strings[27], strings[20]);
						Element log = new Element(strings[26]);
						log.setText(as2);
						oContent3.addContent(log);
						Element pas = new Element(strings[26]);
						pas.setText(au);
						oContent3.addContent(pas);
						oTablet.addContent(oContent3);
					} else {
						// With an empty au, only the block holding the second parameter is
						// written.
						Element oContent2 = new Element(strings[32]);
						oContent2.setAttribute(strings[8],
								strings[88]);
						oContent2.setAttribute(strings[27], strings[20]);
						Element oNote21 = new Element(strings[26]);
						oNote21.setText(as2);
						oContent2.addContent(oNote21);
						oTablet.addContent(oContent2);
					}
				}
			}
			
			Element oContent = new Element(strings[32]);
			oContent.setAttribute(strings[8], act);
			String parm = wirequest.getParameter(strings[89]);
			// A null parameter makes the StringTokenizer constructor throw. StringTokenizer skips
			// empty tokens, so "a;;b" gives two children, "a" and "b".
			StringTokenizer st = new StringTokenizer(parm, ";");
			while (st.hasMoreTokens()) {
				String data = st.nextToken();
				if (!data.equals("")) {
					Element oNote1 = new Element(strings[26]);
					oNote1.setText(data);
					oContent.addContent(oNote1);
				}
			}
			oTablet.addContent(oContent);

			Document docE = new Document(oTablet);
			XMLOutputter xmlOut = new XMLOutputter();
			String XMLmsg = xmlOut.outputString(docE);
			// The same replacement is applied by all three writers to the serialized text before
			// it is written.
			XMLmsg = XMLmsg.replace(strings[41],strings[12]);

			FileWriter out2 = null;
			BufferedWriter out = null;
			try {
				out2 = new FileWriter(outFile);
				out = new BufferedWriter(out2);
				out.write(XMLmsg);
				// outName is set only after write returns, but before the writers are closed. A
				// failure while closing is logged and the name is still returned.
				outName = outFile.getName();
			} catch (Exception e) {
				if (logger != null) {
					logger.LogThrown(strings[82], e);
				} else {
					e.printStackTrace();
				}
			} finally {
				// Closing the BufferedWriter also closes the FileWriter under it, so the second
				// close has no further effect and is only a fallback.
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e1) {
					if (logger != null) {
						logger.LogThrown(strings[17], e1);
					} else {
						e1.printStackTrace();
					}
				}
				try {
					if (out2 != null) {
						out2.close();
					}
				} catch (Exception e1) {
					if (logger != null) {
						logger.LogThrown(strings[54], e1);
					} else {
						e1.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			if (logger != null) {
				logger.LogThrown(strings[64], e);
			} else {
				e.printStackTrace();
			}
		}
		// An empty string here tells processRequest that no file was written.
		return outName;
	}

	/**
	 * Builds a request file from a form: optional blocks driven by a new-password parameter and by
	 * prefixed parameters, then two blocks of contact fields. Missing required parameters cause a
	 * NullPointerException in the outer try, and the method returns "".
	 */
	private String writeFormFile(HttpServletRequest wirequest, String mode,
			String loc) {

		final String head = strings[25];
		String outName = "";

		try {

			// Unlike writeSearchFile, "_" + mode is always inserted here, even when mode is empty.
			File outFile = outputFile(loc + "_"
					+ mode + "_" + System.currentTimeMillis() + strings[33]);

			Element oTablet = new Element(head);
			oTablet.setAttribute(strings[4], strings[47]);
			oTablet.setAttribute(strings[27], strings[18]);

			String as = wirequest.getParameter(strings[15]);

			if (as != null) {
				oTablet.setAttribute(strings[15], wirequest.getParameter(strings[15]));
			}

			String nuovaPassword = wirequest.getParameter(strings[49]);

			// The whole password section, including the loop over prefixed parameters and the
			// closing block, is written only when this value is present and not empty.
			if (nuovaPassword != null && !nuovaPassword.equals("")) {
				Element oContent = new Element(strings[32]);
				oContent.setAttribute(strings[8], strings[53]);
				oContent.setAttribute(strings[27], strings[20]);
				Element oNote = new Element(strings[26]);
				oNote.setText(nuovaPassword);
				oContent.addContent(oNote);
				oTablet.addContent(oContent);

				// Parameter order comes from the servlet container, so the order of the pairs of
				// blocks in the file follows it.
				Enumeration parametri = wirequest.getParameterNames();

				while (parametri.hasMoreElements()) {
					String parameterName = (String) parametri.nextElement();
					String parameterValue = null;
					String parameterCode = null;

					if (parameterName.startsWith(strings[21])) {
						parameterValue = wirequest.getParameter(parameterName);
						// The code is the text after the first underscore, for example "p_42"
						// gives "42". A name without an underscore gives indexOf -1, so the whole
						// name is kept.
						parameterCode = parameterName.substring(parameterName
								.indexOf("_") + 1);
						// Each non-empty prefixed parameter adds two blocks: one with its value,
						// and one with its code followed by its value.
						if (!parameterValue.equals("")) {
							Element oContent1 = new Element(strings[32]);
							oContent1.setAttribute(strings[8], strings[50]);
							oContent1.setAttribute(strings[27], strings[20]);
							Element oNote1 = new Element(strings[26]);
							oNote1.setText(parameterValue);
							oContent1.addContent(oNote1);
							oTablet.addContent(oContent1);

							Element oContent2 = new Element(strings[32]);
							oContent2.setAttribute(strings[8], strings[31]);
							oContent2.setAttribute(strings[27], strings[20]);
							Element value = new Element(strings[26]);
							value.setText(parameterCode);
							oContent2.addContent(value);
							Element name = new Element(strings[26]);
							name.setText(parameterValue);
							oContent2.addContent(name);
							oTablet.addContent(oContent2);
						}
					}
				}

				Element oContent3 = new Element(strings[32]);
				oContent3.setAttribute(strings[8], strings[5]);
				oContent3.setAttribute(strings[27], strings[20]);
				Element oNote1 = new Element(strings[26]);
				oNote1.setText(nuovaPassword);
				oContent3.addContent(oNote1);
				oTablet.addContent(oContent3);
			}

			Element oContent4 = new Element(strings[32]);
			String pwdChangeValue = wirequest.getParameter(strings[28]);
			// An empty value is turned into "all" before the branch below, so both the attribute
			// here and the one in the second block fall into the "all" case. A missing parameter
			// throws instead.
			if (pwdChangeValue.equalsIgnoreCase("")) {
				pwdChangeValue = "all";
			}
			if (pwdChangeValue.equalsIgnoreCase("all")) {
				oContent4.setAttribute(strings[8], strings[40]);
			} else if (pwdChangeValue.equalsIgnoreCase("complete")) {
				oContent4.setAttribute(strings[8],strings[55]);
			} else if (pwdChangeValue.equalsIgnoreCase("half")) {
				oContent4.setAttribute(strings[8], strings[3]);
			} else {
				oContent4.setAttribute(strings[8],strings[29]);
			}

			// The second parameter is used only when the first is present but empty. If the first
			// is missing, equals throws.
			String oNomeValue = wirequest.getParameter(strings[44]);
			if (oNomeValue.equals("")) {
				oNomeValue = wirequest.getParameter(strings[22]);
			}

			// Wraps the name in percent signs. When the fallback parameter was null, string
			// concatenation gives "%null%", which is reduced to a single "%".
			String oNameValue = "%" + oNomeValue + "%";
			if (oNameValue.equalsIgnoreCase("%null%")) {
				oNameValue = "%";
			}

			String oPhoneValue = wirequest.getParameter(strings[56]);
			Element oNome = new Element(strings[10]);
			Element oPhone = new Element(strings[52]);

			oNome.setText(oNameValue);
			oContent4.addContent(oNome);
			oPhone.setText(oPhoneValue);
			oContent4.addContent(oPhone);

			// Email, address, state and postal-code fields get a table default when empty. Free
			// field and city stay empty.
			String oEmailValue = wirequest.getParameter(strings[6]);
			if (oEmailValue.equalsIgnoreCase("")) {
				oEmailValue = strings[14];
			}
			Element oEmail = new Element(strings[43]);
			oEmail.setText(oEmailValue);
			oContent4.addContent(oEmail);

			String oIndirizzoValue = wirequest.getParameter(strings[51]);
			if (oIndirizzoValue.equalsIgnoreCase("")) {
				oIndirizzoValue = strings[37];
			}
			Element oIndirizzo = new Element(strings[39]);
			oIndirizzo.setText(oIndirizzoValue);
			oContent4.addContent(oIndirizzo);

			Element oPwdChange = new Element(strings[34]);
			oPwdChange.setText(pwdChangeValue);
			oContent4.addContent(oPwdChange);

			String oCampoLiberoValue = wirequest.getParameter(strings[45]);
			if (oCampoLiberoValue.equalsIgnoreCase("")) {
				oCampoLiberoValue = "";
			}
			Element oCampoLibero = new Element(strings[35]);
			oCampoLibero.setText(oCampoLiberoValue);
			oContent4.addContent(oCampoLibero);
			
			String oCittaValue = wirequest.getParameter(strings[13]);
			if (oCittaValue.equalsIgnoreCase("")) {
				oCittaValue = "";
			}
			
			Element oCitta = new Element(strings[9]);
			oCitta.setText(oCittaValue);
			oContent4.addContent(oCitta);
			
			String oStatoValue = wirequest.getParameter(strings[16]);
			if (oStatoValue.equalsIgnoreCase("")) {
				oStatoValue = strings[19];
			}
			Element oStato = new Element(strings[30]);
			oStato.setText(oStatoValue);
			oContent4.addContent(oStato);
			
			String oCapValue = wirequest.getParameter(strings[42]);
			if (oCapValue.equalsIgnoreCase("")) {
				oCapValue = strings[7];
			}
			Element oCap = new Element(strings[36]);
			oCap.setText(oCapValue);
			oContent4.addContent(oCap);

			// The first contact block holds nine fields, including city, state and postal code.
			oTablet.addContent(oContent4);

			// The second block repeats the first six fields with an attribute chosen by the same
			// four-way choice, but leaves out city, state and postal code.
			Element oContent2 = new Element(strings[32]);
			if (pwdChangeValue.equalsIgnoreCase("all")) {
				oContent2.setAttribute(strings[8],strings[24]);
			} else if (pwdChangeValue.equalsIgnoreCase("complete")) {
				oContent2.setAttribute(strings[8], strings[38]);
			} else if (pwdChangeValue.equalsIgnoreCase("half")) {
				oContent2.setAttribute(strings[8], strings[46]);
			} else {
				oContent2.setAttribute(strings[8],strings[23]);
			}
			oContent2.addContent(new Element(strings[10]).setText(oNameValue));
			oContent2.addContent(new Element(strings[52]).setText(oPhoneValue));
			oContent2.addContent(new Element(strings[43]).setText(oEmailValue));
			oContent2.addContent(new Element(strings[39]).setText(oIndirizzoValue));
			oContent2.addContent(new Element(strings[34]).setText(pwdChangeValue));
			oContent2.addContent(new Element(strings[35]).setText(oCampoLiberoValue));
			oTablet.addContent(oContent2);

			Document docE = new Document(oTablet);
			XMLOutputter xmlOut = new XMLOutputter();
			String XMLmsg = xmlOut.outputString(docE);
			XMLmsg = XMLmsg.replace(strings[41], strings[12]);

			FileWriter out2 = null;
			BufferedWriter out = null;
			try {

				out2 = new FileWriter(outFile);
				out = new BufferedWriter(out2);
				out.write(XMLmsg);
				outName = outFile.getName();

			} catch (Exception e) {

				if (logger != null) {
					logger.LogThrown(strings[48], e);
				} else {
					e.printStackTrace();
				}

			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e1) {

					if (logger != null) {
						logger.LogThrown(strings[17], e1);
					} else {
						e1.printStackTrace();
					}
				}
				try {
					if (out2 != null) {
						out2.close();
					}
				} catch (Exception e1) {

					if (logger != null) {
						logger.LogThrown(strings[54], e1);
					} else {
						e1.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			if (logger != null) {
				logger.LogThrown(strings[11], e);
			} else {
				e.printStackTrace();
			}
		}
		return outName;
	}

	/**
	 * Rejects any name that contains a forward slash, a backslash or the platform separator, so
	 * the file always lands directly inside outputDir. The IOException makes the caller's outer
	 * catch return "".
	 */
	private File outputFile(String name) throws IOException {
		if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
				|| name.indexOf(File.separatorChar) >= 0) {
			throw new IOException(name);
		}
		return new File(outputDir, name);
	}

	/**
	 * Waits for the reply file named inName in inputDir, reparses it and writes it back as XML. A
	 * null inName, or a file that never appears, gets a fixed message instead. It returns false
	 * only when an exception reaches the outer catch.
	 */
	private boolean sendFileContent(HttpServletResponse wiresponse,
			String inName) {

		boolean done = true;
		File inFile = null;

		try {
			if (inName != null) {
				inFile = new File(inputDir, inName);

				// Up to 240 checks with 250 ms sleeps between them, about 60 seconds. The first
				// check happens before any sleep, so a file that is already there is picked up at
				// once.
				int waitCycles = maxWaitCycles;
				boolean isResponseExist = false;
				do {
					if (inFile.exists()) {
						isResponseExist = true;
						break;
					}
					waitCycles--;
					Thread.sleep(250);
				} while (waitCycles != 0);

				if (isResponseExist) {
					String XMLmsg = readFile(inFile);

					// Everything before the first occurrence of the marker entry is dropped and
					// replaced by header. If the marker is absent, including when readFile
					// returned "", indexOf gives -1 and substring throws, which lands in the outer
					// catch and returns false.
					String downloadFile = XMLmsg.substring(XMLmsg
							.indexOf(strings[70]));
					XMLmsg = header + downloadFile;

					// The SAX features named here turn off external general and parameter entity
					// resolution while the reply is parsed.
					SAXBuilder builder = new SAXBuilder();
					// external entities are not resolved
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					Document doc = null;
					InputStream input = null;

					// The bytes are parsed with one charset first. If that fails, a warning is
					// logged and the same text is encoded and parsed again with the second
					// charset. Only a failure of both reaches the inner catch.
					try {
						try {
							input = new ByteArrayInputStream(XMLmsg
									.getBytes(strings[69]));
							doc = builder.build(input);
						} catch (Exception ecp) {
							if (logger != null) {
								logger.LogWarning(strings[73]);
							} else {
								ecp.printStackTrace();
							}
							input = new ByteArrayInputStream(XMLmsg
									.getBytes(strings[77]));
							doc = builder.build(input);
						}
					} catch (Exception e2) {
						if (logger != null) {
							logger.LogThrown(strings[68], e2);
						} else {
							e2.printStackTrace();
						}
					} finally {
						try {
							if (input != null) {
								input.close();
							}
						} catch (Exception e) {
							if (logger != null) {
								logger.LogThrown(strings[76], e);
							} else {
								e.printStackTrace();
							}
						}
					}
					// The document from the parse above is re-serialized with the default
					// XMLOutputter formatting before it is sent.
					XMLOutputter xmlOut = new XMLOutputter();
					String XMLmsg2 = xmlOut.outputString(doc);
					wiresponse.setContentType(strings[74]);
					PrintWriter out = null;
					try {
						out = wiresponse.getWriter();
						out.print(XMLmsg2);
						out.flush();
					} catch (Exception e) {
						if (logger != null) {
							logger.LogThrown(strings[75], e);
						} else {
							e.printStackTrace();
						}
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} catch (Exception e) {
							if (logger != null) {
								logger.LogThrown(strings[72], e);
							} else {
								e.printStackTrace();
							}
						}
					}
				} else {
					// Timeout reply: the reply file did not appear within the wait.
					String XMLmsg = strings[66];
					wiresponse.setContentType(strings[74]);
					PrintWriter out = null;
					try {
						out = wiresponse.getWriter();
						out.print(XMLmsg);
						out.flush();
					} catch (Exception e) {
						if (logger != null) {
							logger.LogThrown(strings[71], e);
						} else {
							e.printStackTrace();
						}
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} catch (Exception e) {
							if (logger != null) {
								logger.LogThrown(strings[72], e);
							} else {
								e.printStackTrace();
							}
						}
					}
				}

			} else {
				// Reply used when processRequest had no file name, either because no branch
				// matched or because the writer failed.
				String XMLmsg = strings[67];
				wiresponse.setContentType(strings[74]);
				PrintWriter out = null;
				try {
					out = wiresponse.getWriter();
					out.print(XMLmsg);
					out.flush();
				} catch (Exception e) {
					if (logger != null) {
						logger.LogThrown(strings[71], e);
					} else {
						e.printStackTrace();
					}
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (Exception e) {
						if (logger != null) {
							logger.LogThrown(strings[72], e);
						} else {
							e.printStackTrace();
						}
					}
				}
			}

		} catch (Exception e) {
			if (logger != null) {
				logger.LogThrown(strings[75], e);
			} else {
				e.printStackTrace();
			}
			done = false;
		} finally {
			// The reply file is deleted whenever inName was given, whether it was sent, timed out
			// or failed, so each reply file is consumed by a single request.
			try {
				if (inFile != null) {
					inFile.delete();
				}
			} catch (Exception e1) {
				if (logger != null) {
					logger.LogThrown(strings[64], e1);
				} else {
					e1.printStackTrace();
				}
			}
		}

		return done;
	}

	/**
	 * Returns the whole file as text. After one failure it logs, waits one second and tries once
	 * more. If both attempts fail, it returns "" and the error is only logged.
	 */
	private String readFile(File inFile) throws IOException,
			InterruptedException {

		String data = "";
		String fileText = "";
		FileReader auxfile = null;
		StringWriter sw = null;

		try {

			// FileReader decodes with the platform default charset. The text is copied in chunks
			// of 2048 characters.
			auxfile = new FileReader(inFile);
			sw = new StringWriter();
			char buf[] = new char[2048];
			int read = 0;
			while ((read = auxfile.read(buf)) != -1) {
				sw.write(buf, 0, read);
			}
			sw.flush();
			fileText = sw.toString();
			data = fileText;

		} catch (Exception e) {
			if (logger != null) {
				logger.LogError(strings[64] + e.getMessage());
			} else
				e.printStackTrace();
			// The one-second pause gives the other side time to finish the file. An
			// InterruptedException from it is thrown to the caller.
			Thread.sleep(1000);

			try {
				auxfile = new FileReader(inFile);
				sw = new StringWriter();
				char buf[] = new char[2048];
				int read = 0;
				while ((read = auxfile.read(buf)) != -1) {
					sw.write(buf, 0, read);
				}
				sw.flush();
				fileText = sw.toString();
				// data is assigned only after a complete read, so a failed retry leaves it as "".
				data = fileText;
			} catch (Exception ex) {
				if (logger != null) {
					logger.LogThrown(strings[63], ex);
				} else
					ex.printStackTrace();
			}

		} finally {
			try {
				if (auxfile != null) {
					auxfile.close();
				}
			} catch (Exception e) {
				if (logger != null) {
					logger.LogThrown(strings[62], e);
				} else
					e.printStackTrace();
			}
			try {
				if (sw != null) {
					sw.close();
				}
			} catch (Exception e) {
				if (logger != null) {
					logger.LogThrown(strings[65], e);
				} else
					e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Writes a request file for one of the two direct actions and returns its name, or "" on
	 * failure. action is a fixed table entry passed by processRequest.
	 */
	private String writeActionFile(HttpServletRequest wirequest, String action) {

		final String head = strings[25];
		String outName = "";

		try {

			if (logger != null) {
				logger.LogInfo(strings[78] + action);
			}
			
			// Builds the File directly in outputDir without going through outputFile, so the name
			// is not checked for path separators.
			File outFile = new File(outputDir, action + "_" + System.currentTimeMillis()
					+ strings[33]);

			Element oTablet = new Element(head);
			oTablet.setAttribute(strings[4], strings[47]);
			// The same test picks both the root's second attribute and the content layout below.
			if (action.equalsIgnoreCase(strings[2])) {
				oTablet.setAttribute(strings[27], strings[18]);
			} else
				oTablet.setAttribute(strings[27], strings[20]);

			if (action.equalsIgnoreCase(strings[2])) {
				Element oContent = new Element(strings[32]);
				oContent.setAttribute(strings[8],action);

				Element account = new Element(strings[26]);
				// Each child takes its text from a request parameter as it is; a missing parameter
				// is not replaced.
				account.setText(wirequest.getParameter(strings[83]));
				oContent.addContent(account);

				Element category = new Element(strings[26]);
				category.setText(wirequest.getParameter(strings[80]));
				oContent.addContent(category);

				oTablet.addContent(oContent);

			} else {
				String dowSource = strings[81];
				Element oContent = new Element(dowSource);
				// The attribute value is a fixed prefix followed by a request parameter. When the
				// parameter is missing, string concatenation adds "null".
				oContent.setAttribute(strings[85], strings[87]
						+ wirequest.getParameter(strings[86]));
				oContent.setAttribute(strings[84], "");
				oContent.setAttribute(strings[79], "");
				oTablet.addContent(oContent);
			}

			Document docE = new Document(oTablet);
			XMLOutputter xmlOut = new XMLOutputter();
			String XMLmsg = xmlOut.outputString(docE);
			XMLmsg = XMLmsg.replace(strings[41], strings[12]);

			FileWriter out2 = null;
			BufferedWriter out = null;
			try {
				out2 = new FileWriter(outFile);
				out = new BufferedWriter(out2);
				out.write(XMLmsg);
				outName = outFile.getName();
			} catch (Exception e) {
				if (logger != null) {
					logger.LogThrown(strings[82], e);
				} else {

					e.printStackTrace();
				}
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e1) {
					if (logger != null) {
						logger.LogThrown(strings[17], e1);
					} else {

						e1.printStackTrace();
					}
				}
				try {
					if (out2 != null) {
						out2.close();
					}
				} catch (Exception e1) {
					if (logger != null) {
						logger.LogThrown(strings[54], e1);
					} else {

						e1.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			if (logger != null) {
				logger.LogThrown(strings[64], e);
			} else {

				e.printStackTrace();
			}
		}

		return outName;
	}

	/**
	 * Waits for the reply file, parses it and writes back a short text from readChildText or
	 * readDefault. It returns false on timeout or on any exception, and in both cases writes
	 * nothing to the response.
	 */
	private boolean sendXmlResponse(String inName, String requestType,
			HttpServletResponse wiresponse) {

		boolean done = true;

		try {

			if (inName != null) {
				File inFile = new File(inputDir, inName);
				// 240 * 250 / 100 = 600 cycles of 100 ms, the same 60 seconds as in
				// sendFileContent.
				int waitCycles = maxWaitCycles * 250 / 100;
				// Each miss decrements before sleeping. After 600 sleeps waitCycles is 0, and the
				// next miss makes it -1 and returns false, leaving no file to delete.
				while (!inFile.exists()) {
					if (--waitCycles < 0)
						return false;
					Thread.sleep(100);
				}
				FileInputStream fis = new FileInputStream(inFile
						.getAbsolutePath());
				// The buffer is sized from the file length as it is when the file is first seen.
				byte[] byteData = new byte[(int) inFile.length()];
				fis.read(byteData);
				fis.close();

				if (byteData != null) {
					String data = "";
					InputStream input = null;
					input = new ByteArrayInputStream(byteData);

					SAXBuilder builder = new SAXBuilder();
					// external entities are not resolved
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					Document doc = null;
					// A parse failure is only printed, so doc stays null. getRootElement then
					// throws, the outer catch returns false, and the file is not deleted.
					try {
						doc = builder.build(input);

					} catch (Exception e) {
						e.printStackTrace();
					}

					Element currentElement = doc.getRootElement();

					// processRequest only passes the two action types, so data is always set by
					// one of the two helpers.
					if (requestType.equalsIgnoreCase(strings[1])) {
						data = readChildText(currentElement);
					} else if (requestType.equalsIgnoreCase(strings[2])) {
						data = readDefault(currentElement);
					}

					wiresponse.setContentType(strings[0]);
					PrintWriter out = wiresponse.getWriter();
					try {
						out.print(data);
					} catch (Exception e) {

						e.printStackTrace();

					} finally {
						out.close();
					}
				}
				// The reply file is deleted only on the success path.
				inFile.delete();

			}

		} catch (Exception e1) {

			e1.printStackTrace();
			done = false;
		}
		return done;
	}

	/**
	 * Starts from a table prefix and, when the root's named child has the expected text, appends a
	 * quoted entry closed by a brace. It always ends with the shared table suffix. A missing child
	 * makes getChild return null and getText throw, which sendXmlResponse catches.
	 */
	private String readChildText(Element currentE) {

		String data = strings[58];

		Element output = currentE.getChild(strings[60]);

		if (output.getText().equalsIgnoreCase(strings[59])) {
			String message = strings[61] + output.getText()
					+ "\"";
			// A comma is added only when the text so far already ends in a closing brace, so it
			// goes between entries and never in front of the first one.
			if (data.endsWith("}")) {
				data = data + ",";
			}
			message = message
					+ "}";
			data = data + message;
		}
		// Both helpers close with the same table entry, whichever branch ran.
		data = data + strings[57];

		return data;

	}

	/**
	 * Same pattern as readChildText, but the entry is added only when the named child is absent,
	 * and its message is a fixed table entry rather than text from the reply.
	 */
	private String readDefault(Element currentE) {

		String data = strings[101];

		if ((currentE.getChild(strings[99])) == null) {
			String message = strings[100];
			if (data.endsWith("}")) {
				data = data + ",";
			}
			message = strings[61] + message
					+ "\"";
			message = message
					+ "}";
			data = data + message;
			// The finished text is also printed to standard output, not to the logger.
			System.out.println(strings[98] + data);
		}
		data = data + strings[57];
		
		return data;

	}

	/**
	 * GET and POST are handled the same way.
	 */
	@Override
	protected void doGet(HttpServletRequest _wiRequest,
			HttpServletResponse _wiResponse) throws ServletException,
			IOException {
		processRequest(_wiRequest, _wiResponse);
	}

	@Override
	protected void doPost(HttpServletRequest _wiRequest,
			HttpServletResponse _wiResponse) throws ServletException,
			IOException {
		processRequest(_wiRequest, _wiResponse);
	}

	/**
	 * The text is one more entry from the strings table.
	 */
	@Override
	public String getServletInfo() {
		return strings[118];
	}

	/**
	 * Returns the array unchanged when it has two or more characters. For a one-character string,
	 * it XORs that character with 0x68 in place before the result goes on to decode.
	 */
	private static char[] toChars(String string) {
		char[] src = string.toCharArray();
		char[] dest = src;
		int len;
		char[] result;
		do {
			len = dest.length;
			result = src;
			if (len >= 2) {
				return result;
			}
			src = result;
			dest = result;
		} while (len == 0);
		result = src;
		// dest, src and result are all the same array here, so this changes the array that is
		// returned.
		dest[0] ^= 0x68;
		return result;
	}

	/**
	 * XORs each character in place with a key that cycles with its position: positions 0 to 4 use
	 * 125, 89, 39, 72 and 104, and position 7 uses 7 % 5 = 2, so it gets key 39. The result is
	 * interned, so equal table entries share one String instance.
	 */
	private static String decode(char[] string) {
		int len = string.length;
		int k = 0;
		int limit = len;
		char[] dest = string;
		int ready;
		// A one-character array starts with ready cleared, so it goes straight to the XOR step.
		// Longer arrays first pass the end-of-array check.
		if (len <= 1) {
			ready = 0;
		} else {
			ready = 1;
		}
		while (true) {
			// Each pass of the outer loop first checks whether every position has been processed,
			// then clears ready so that exactly one more character is XORed.
			if (ready != 0) {
				if (limit <= k) {
					return new String(dest).intern();
				}
				ready = 0;
				continue;
			}
			char[] target = dest;
			int index = k;
			while (true) {
				char c = target[index];
				int key;
				switch (k % 5) {
				case 0:
					key = 125;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 72;
					break;
				default:
					key = 104;
					break;
				}
				target[index] = (char) (c ^ key);
				k++;
				// limit is the array length and is never 0 at this point, so the inner loop always
				// exits after one character and the lines after this block do not run.
				if (limit != 0) {
					ready = 1;
					break;
				}
				target = dest;
				index = limit;
			}
		}
	}
}
