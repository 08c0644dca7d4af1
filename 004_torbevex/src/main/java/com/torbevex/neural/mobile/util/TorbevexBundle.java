/*
 * Wraps a ResourceBundle loaded under base name strings[0] for the given language, or for
 * strings[1] when lang is null. get falls back to returning the key itself when the lookup fails,
 * and getKeys returns null on error.
 */
package com.torbevex.neural.mobile.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

public class TorbevexBundle {
	private ResourceBundle bundle = null;

	public TorbevexBundle(String lang) {
		ResourceBundle messages = null;
		Locale currentLocale = null;
		
		if (lang != null) {
			currentLocale = new Locale(lang);
		}
		else {
			currentLocale = new Locale(strings[1]);
		}
		// ResourceBundle.getBundle throws MissingResourceException when no bundle matches, and the
		// constructor does not catch it.
		messages = ResourceBundle.getBundle(strings[0], currentLocale);

		bundle = messages;
	}

	public String get(String key) {
		try {
			return bundle.getString(key);
		}
		catch (Exception e) {
			return key;
		}
	}

	public Enumeration getKeys() {
		Enumeration e = null;
		try {
			e = bundle.getKeys();
		}
		catch (Exception ex) {
			e = null;
		}
		return e;
	}

	//------------------------------------
	// Dictionary
	//------------------------------------
	private static String[] strings = new String[] {
		"neuralRB",
		"it",
    };
	
}
