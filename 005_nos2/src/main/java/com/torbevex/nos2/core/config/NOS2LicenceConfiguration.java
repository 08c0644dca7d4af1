/*
 * Keeps the serial number, server name and active module from a licence file, in a singleton
 * created on first use. load reads the file into a TorbevexPropertiesFile and calls its decrypt
 * with the file path. It then copies the three keys into fields when they are non-empty. save
 * writes that same property object back out.
 */
package com.torbevex.nos2.core.config;

import com.torbevex.nos2.properties.TorbevexPropertiesFile;
import com.torbevex.nos2.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class NOS2LicenceConfiguration {
		
	private static NOS2LicenceConfiguration   m_oNOS2LicenceConfigurationInstance = null;

	private TorbevexPropertiesFile             m_oConfigProperties;
	private String                           m_sSN;
	private String                           m_sActiveModule;
	private String                           m_sServerName;
	private String                           m_sWorkingFolder;
	
	private Logger                           m_oLogger;

	private NOS2LicenceConfiguration(Logger oParent) {
		
		if (oParent != null)
			m_oLogger = new Logger("NOS2LicenceConfiguration", oParent);
		
		// The three fields start null and are filled only by load.
		m_oConfigProperties = new TorbevexPropertiesFile();
	}

	public static NOS2LicenceConfiguration getInstance() {

		if (m_oNOS2LicenceConfigurationInstance == null) {
			m_oNOS2LicenceConfigurationInstance = new NOS2LicenceConfiguration(null);
		}

		return m_oNOS2LicenceConfigurationInstance;
	}

	/**
	 * oParent only matters if this call creates the instance; later calls keep the existing logger
	 * or none.
	 */
	public static NOS2LicenceConfiguration getInstance(Logger oParent) {

		if (m_oNOS2LicenceConfigurationInstance == null) {
			m_oNOS2LicenceConfigurationInstance = new NOS2LicenceConfiguration( oParent );
		}

		return m_oNOS2LicenceConfigurationInstance;
	}

	public boolean load( String sConfigFile ) {
		boolean isDone = true;

		FileInputStream oFileInputStream;
		try {
			oFileInputStream = new FileInputStream( new File( sConfigFile ) );
			m_oConfigProperties.load( oFileInputStream );
			oFileInputStream.close();
			oFileInputStream = null;
			// decrypt runs after the stream is closed and receives the path, not the stream; if
			// loading or decrypt throws, the result is false but the keys are still read from
			// whatever the property object holds.
			m_oConfigProperties.decrypt( sConfigFile );
		} catch( Exception e ) {
			isDone = false;
		}

		String sValue;

		// Empty or absent keys leave the field unchanged, which stays null unless an earlier load
		// set it.
		if ( (sValue = m_oConfigProperties.getProperty( "SN", "")).length() > 0 )
			m_sSN = sValue;
		
		if ( (sValue = m_oConfigProperties.getProperty( "server_name", "")).length() > 0 )
			m_sServerName = sValue;
		
		if ( (sValue = m_oConfigProperties.getProperty( "active_module", "")).length() > 0 )
			m_sActiveModule = sValue;

		return isDone;
	}

	@Override
	public String toString() {
		return m_oConfigProperties.toString();
	}
	
	private void updateConfiguration() {

		// Copies the fields back under the same keys that load reads.
		m_oConfigProperties.setProperty( "SN", m_sSN );
		m_oConfigProperties.setProperty( "server_name", m_sServerName );
		m_oConfigProperties.setProperty( "active_module", m_sActiveModule );
	}

	public boolean save( String sConfigFile ) {
		boolean isDone = false;

		try {
			FileOutputStream oFileOutputStream;
			oFileOutputStream = new FileOutputStream( new File( sConfigFile ) );
			// Stores the property object as it stands after load; returns true only when the file
			// was opened, written and closed without an exception.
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


	/**
	 * Null until a load found a non-empty SN.
	 */
	public String getSN() {
		return m_sSN;
	}
	
	public String getServerName() {
		return m_sServerName;
	}

	public String getActiveModule() {
		return m_sActiveModule;
	}
}
