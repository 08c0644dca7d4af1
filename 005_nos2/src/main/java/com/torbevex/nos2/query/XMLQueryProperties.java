/*
 * Serves XQuery strings by tag from the XML query file, whose path comes from NOS2Configuration.
 * Construction reads that file through decrypt into a private TorbevexPropertiesFile. Each
 * getProperty overload forwards to that private object, so the inherited state is never consulted.
 * The single shared instance is created by whichever getInstance overload runs first.
 */
package com.torbevex.nos2.query;

import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.properties.TorbevexPropertiesFile;
import com.torbevex.nos2.util.Logger;

import java.io.File;

/**
 * XMLQueryProperties contains all xml query properties
 * This file contains <tag,xquery>.
 */
public class XMLQueryProperties extends TorbevexPropertiesFile {
	
	/**
	 * Defines the XMLQueryProperties instance
	 */
	private static XMLQueryProperties	m_oXMLQueryInstance		= null;
	
	/**
	 * Maintains the Logger
	 */
	private Logger m_oLogger									= null;

	/**
	 * Properties file containing the <tag,xquery>
	 */
	private TorbevexPropertiesFile		m_oXMLQueryProperties	= null;

	/**
	 * Creating a XMLQueryProperties, reading the xml query file and generating an TorbevexPropertiesFile 
	 * for xml query
	 */
	private XMLQueryProperties(Logger oParent) {
		super();
		
		if (oParent != null) {
			m_oLogger = new Logger("XMLQueryProperties", oParent);
		}
		try {
			String sConfigFile = NOS2Configuration.getInstance().getXMLQueryPath();
			m_oXMLQueryProperties = new TorbevexPropertiesFile();
			
			File	oConfigFile = null;
			try {
				if (sConfigFile != null) {
					oConfigFile = new File(sConfigFile);
					// Nothing is read when no path is configured or the file does not exist, and
					// no error is logged; later lookups then hit an object that never called
					// decrypt.
					if (oConfigFile.exists()) {
						m_oXMLQueryProperties.decrypt(sConfigFile);
					}
				}
			}
			catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error during loading XMLQueryProperties ", e);					
				}
				else {
					e.printStackTrace();					
				}
			}
			finally {
				oConfigFile = null;
			}
		}
		catch (Throwable t) {
			if (m_oLogger != null) {
				m_oLogger.LogThrown("Error in XMLQueryProperties constructor ", t);				
			}
			else {
				t.printStackTrace();
			}
		}
	}
	
	public static XMLQueryProperties getInstance() {
		if (m_oXMLQueryInstance == null) {
			m_oXMLQueryInstance = new XMLQueryProperties(null);
		}
		
		return m_oXMLQueryInstance;
	}
	
	/**
	 * A logger passed here is used only if this call builds the instance; after that, the argument
	 * has no effect.
	 */
	public static XMLQueryProperties getInstance(Logger oParent) {
		if (m_oXMLQueryInstance == null) {
			m_oXMLQueryInstance = new XMLQueryProperties(oParent);
		}
		
		return m_oXMLQueryInstance;
	}

	// =========================================================
	// override TorbevexPropertiesFile base class public interface
	// =========================================================
	@Override
	public String getProperty(String sPropertyName) {
		return m_oXMLQueryProperties.getProperty(sPropertyName);
	}

	@Override
	public String getProperty(String sPropertyName, String sDefaultValue) {
		return m_oXMLQueryProperties.getProperty(sPropertyName, sDefaultValue);
	}
}
