/*
 * Holds, as a singleton created on first use, the folder paths used to exchange dot-matrix files
 * and jobs between FPPro and Nos2. The constructor seeds defaults, placing the Nos2 input folder
 * under the NOS2_HOME environment variable. load then overlays any non-empty values from a
 * properties file. Both steps end with updateConfiguration, which mirrors the fields into
 * m_oConfigProperties, and that Properties object is what save writes and toString prints.
 */
package com.torbevex.nos2.core.config;

import com.torbevex.nos2.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class NOS2DriverConfiguration {
	
	// FPPro dotMatrix
	// xml    folders, match the parameters associated with the dotMatrix device on FPPro side
	// mat    folders, matches the folder associated with the dotMatrix device on FPPro side
	// Nos2Input folder, matches the folder associated with the dotMatrix device on Nos2 side
	
	private static NOS2DriverConfiguration   m_oNOS2DriverConfigurationInstance = null;

	/**
	 * Mirror of the four folder fields under their property keys; save writes this object, not the
	 * fields.
	 */
	private Properties                       m_oConfigProperties;
	private String                           m_sFPProDotMatrixXmlFolder;
	private String                           m_sFPProDotMatrixMatFolder;
	private String                           m_sNos2InputFolder;
	private String                           m_sFPProJobFolder;
	/**
	 * Read from NOS2_HOME and used only to build the default input folder.
	 */
	private String                           m_sWorkingFolder;

	/**
	 * Null when no parent logger was given, in which case save prints stack traces instead.
	 */
	private Logger                           m_oLogger;

	private NOS2DriverConfiguration(Logger oParent) {
		
		if (oParent != null)
			m_oLogger = new Logger("NOS2DriverConfiguration", oParent);
		
		m_oConfigProperties = new Properties();
		m_sWorkingFolder = System.getenv("NOS2_HOME");
		m_sFPProDotMatrixXmlFolder = "";
		m_sFPProDotMatrixMatFolder = "";
		// With NOS2_HOME set to /opt/nos2 on a Unix system this gives /opt/nos2/message/IN.
		m_sNos2InputFolder = m_sWorkingFolder + File.separator + "message" + File.separator + "IN";
		m_sFPProJobFolder = "";
		// Called here so toString and save reflect the defaults even if load never runs.
		updateConfiguration();
	}

	public static NOS2DriverConfiguration getInstance() {

		if (m_oNOS2DriverConfigurationInstance == null) {
			m_oNOS2DriverConfigurationInstance = new NOS2DriverConfiguration(null);
		}

		return m_oNOS2DriverConfigurationInstance;
	}

	/**
	 * The logger only takes effect if this call creates the instance; once the instance exists,
	 * oParent is ignored and the existing logger, or none, is kept.
	 */
	public static NOS2DriverConfiguration getInstance(Logger oParent) {

		if (m_oNOS2DriverConfigurationInstance == null) {
			m_oNOS2DriverConfigurationInstance = new NOS2DriverConfiguration( oParent );
		}

		return m_oNOS2DriverConfigurationInstance;
	}

	public boolean load( String sConfigFile ) {
		boolean isDone = true;

		Properties oProperties = new Properties();

		FileInputStream oFileInputStream;
		try {
			// A missing or unreadable file sets the result to false, but the method still
			// continues with the empty property set, so every field keeps its current value.
			oFileInputStream = new FileInputStream( new File( sConfigFile ) );
			oProperties.load( oFileInputStream );
			oFileInputStream.close();
			oFileInputStream = null;
		} catch( Exception e ) {
			isDone = false;
		}

		String sValue;

		// Empty or absent keys are skipped, so a file can override some folders and leave the rest
		// at their defaults; a folder cannot be reset to empty through load.
		if ( (sValue = oProperties.getProperty( "FPProDotMatrixXmlFolder", "")).length() > 0 )
			m_sFPProDotMatrixXmlFolder = sValue;
		
		if ( (sValue = oProperties.getProperty( "FPProDotMatrixMatFolder", "")).length() > 0 )
			m_sFPProDotMatrixMatFolder = sValue;
		
		if ( (sValue = oProperties.getProperty( "Nos2InputFolder", "")).length() > 0 )
			m_sNos2InputFolder = sValue;
		
		if ( (sValue = oProperties.getProperty( "FPProJobFolder", "")).length() > 0 )
			m_sFPProJobFolder = sValue;
		
		updateConfiguration();

		return isDone;
	}

	@Override
	public String toString() {
		return m_oConfigProperties.toString();
	}
	
	private void updateConfiguration() {

		m_oConfigProperties.setProperty( "FPProDotMatrixXmlFolder", m_sFPProDotMatrixXmlFolder );
		m_oConfigProperties.setProperty( "FPProDotMatrixMatFolder", m_sFPProDotMatrixMatFolder );
		m_oConfigProperties.setProperty( "Nos2InputFolder", m_sNos2InputFolder );
		m_oConfigProperties.setProperty( "FPProJobFolder", m_sFPProJobFolder );
	}

	public boolean save( String sConfigFile ) {
		boolean isDone = false;

		try {
			FileOutputStream oFileOutputStream;
			// Returns true only if opening, storing and closing all succeed; on failure the logger
			// is used when present.
			oFileOutputStream = new FileOutputStream( new File( sConfigFile ) );
			m_oConfigProperties.store( oFileOutputStream, "");
			oFileOutputStream.close();
			oFileOutputStream = null;
			isDone = true;
		} catch( Exception e ) {
			if( m_oLogger != null )
				m_oLogger.LogThrown( "Error: ", e );
			else
				e.printStackTrace();
		}

		return isDone;
	}

	public String getFPProDotMatrixXmlFolder() {
		return m_sFPProDotMatrixXmlFolder;
	}

	public String getFPProDotMatrixMatFolder() {
		return m_sFPProDotMatrixMatFolder;
	}

	public String getNos2InputFolder() {
		return m_sNos2InputFolder;
	}

	public String getFPProJobFolder() {
		return m_sFPProJobFolder;
	}
	

}
