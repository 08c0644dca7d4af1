/*
 * Wraps a ResourceBundle for one language, loaded from the lang folder under the directory named
 * by the NEURAL360_HOME environment variable; get falls back to the key itself when no text is
 * found.
 */
package com.torbevex.nos2.bundle;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

public class Nos2Bundle
{
	private ResourceBundle m_oResourceBundle;
	private String m_sLang;

	public Nos2Bundle(String sLang, String sBundle)
	{
		m_sLang=sLang;
		m_oResourceBundle = getBundle(m_sLang, sBundle);
	}
	
	/**
	 * Returns the key unchanged when it is missing, and also when loading failed and the bundle is
	 * null, because both exceptions are caught here.
	 */
	public String get(String sKeyWord)
	{
		try
		{
			return m_oResourceBundle.getString(sKeyWord);
		}
		catch(Exception e)
		{
			return sKeyWord;
		}
	}
	
	public String getLang()
	{
		return m_sLang;
	}
	
	private ResourceBundle getBundle(String lang, String sBundle) 
	{
		Locale locale = new Locale(lang);
		ResourceBundle oBundle=null;
		
		try 
		{
			String sRBFile=System.getenv().get("NEURAL360_HOME") + java.io.File.separator + "lang";
			File file = new File(sRBFile);
			URL[] urls = {file.toURI().toURL()};
			ClassLoader loader = new URLClassLoader(urls);
			oBundle= ResourceBundle.getBundle(sBundle, locale, loader);
			
			return oBundle;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return  null;
	}	
}
