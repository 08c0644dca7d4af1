/*
 * Serves query strings by id from the core query file, whose path is read from NOS2Configuration.
 * The private constructor creates an internal TorbevexPropertiesFile and fills it by calling
 * decrypt on that file. Both getProperty overloads delegate to this internal object, not to the
 * inherited state. Callers share one instance, which the first getInstance call builds.
 */
package com.torbevex.nos2.query;

import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.properties.TorbevexPropertiesFile;
import com.torbevex.nos2.util.Logger;

import java.io.File;

/**
 * CoreQueryProperties has same function of XMLQueryProperties but works with QUERIES properties
 */
public class CoreQueryProperties extends TorbevexPropertiesFile {
	/**
	 * Defines the CoreQueryProperties instance
	 */
	private static CoreQueryProperties	m_oCoreQueryInstance		= null;
	
	/**
	 * Maintains the Logger
	 */
	private Logger m_oLogger											= null;

	/**
	 * Properties file containing the <query_id,query_string>
	 */
	private TorbevexPropertiesFile		m_oQueryProperties			= null;

	/**
	 * Creating a CoreQueryProperties, reading the core query file and generating an TorbevexPropertiesFile
	 */
	private CoreQueryProperties(Logger oParent) {
		super();
		
		if (oParent != null) {
			m_oLogger = new Logger("CoreQueryProperties", oParent);
		}
		try {
			String sConfigFile = NOS2Configuration.getInstance().getCoreQueryPath();
			m_oQueryProperties = new TorbevexPropertiesFile();
			
			File	oConfigFile = null;
			try {
				if (sConfigFile != null) {
					oConfigFile = new File(sConfigFile);
					// A null path or a missing file is not treated as an error: decrypt is
					// skipped, so lookups go to an internal object that never read the file.
					if (oConfigFile.exists()) {
						m_oQueryProperties.decrypt(sConfigFile);
					}
				}
			}
			catch (Exception e) {
				if (m_oLogger != null) {
					m_oLogger.LogThrown("Error during loading CoreQueryProperties ", e);					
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
				m_oLogger.LogThrown("Error in CoreQueryProperties constructor ", t);				
			}
			else {
				t.printStackTrace();
			}
		}
	}
	
	public static CoreQueryProperties getInstance() {
		if (m_oCoreQueryInstance == null) {
			m_oCoreQueryInstance = new CoreQueryProperties(null);
		}
		
		return m_oCoreQueryInstance;
	}
	
	/**
	 * The logger matters only on the call that creates the instance; once it exists, the argument
	 * is ignored and the existing instance is returned.
	 */
	public static CoreQueryProperties getInstance(Logger oParent) {
		if (m_oCoreQueryInstance == null) {
			m_oCoreQueryInstance = new CoreQueryProperties(oParent);
		}
		
		return m_oCoreQueryInstance;
	}

	// ========================================================
	// override TorbevexPropertiesFile base class public interface
	// ========================================================
	@Override
	public String getProperty(String sPropertyName) {
		return m_oQueryProperties.getProperty(sPropertyName);
	}

	@Override
	public String getProperty(String sPropertyName, String sDefaultValue) {
		return m_oQueryProperties.getProperty(sPropertyName, sDefaultValue);
	}
}
