/*
 * Static helpers for a brace-delimited text format such as "{A=1, B=2}", plus unrelated
 * conversions: time strings to seconds, big-endian byte decoding, hex parsing, splitting and time
 * formatting. getProperty, findProperty, addProperty and containProperty share one scan. It
 * searches for "key=" and accepts a hit at index 0 or right after '{', ',' or a space, otherwise
 * it keeps searching past that hit. A value runs from after '=' to the next ',' or, if there is
 * none, the next '}'. getFormattedTime and StringToTime are instance methods, so they need an
 * object.
 */
package com.torbevex.nos2.util;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Converters
{
	public static String getProperty(String msg, String key)
	{
		return(getProperty(msg, key, null));
	}


	/**
	 * Example: msg "{A=1, B=2}", key "B" finds "B=" at 6 after a space, so i becomes 8; there is
	 * no later ',', '}' is at 9, and the result is "2". A key that is absent, or a value with
	 * neither ',' nor '}' after it, yields defaultValue.
	 */
	public static String getProperty(String msg, String key, String defaultValue)
	{
		boolean repeat = true;
		String value = null;
		int j = 0;
		int i = 0;

		/********************************************/

		key = key + "=";

		// A hit preceded by another character, such as "AB=" while looking for "B=", is part of a
		// longer key, so the search resumes after it.
		do{
			repeat = false;

			if ((i = msg.indexOf(key, j)) > 0) 
			{
				char prev = msg.charAt(i-1);
				if (prev != '{' && prev != ',' && prev != ' ') 
				{
					j = i + key.length();
					repeat = true;
				}
			}
		}
		while(repeat);

		if (i >= 0)
		{
			i += key.length();

			if ((j = msg.indexOf(',', i)) < 0)
				j = msg.indexOf('}', i);

			if (j < 0) value = defaultValue;
			else if (i == j) value = "";
			else value = msg.substring(i, j).trim();
		}
		else
		{
			value = defaultValue;
		}

		/********************************************/

		return(value);
	}

	/**
	 * Lokale Hilfsmethode zum Umrechnen einer Zeit (im String-Format HH:MM:SS) in Sekunden seit Mitternacht
	 *
	 */
	public static int timeStringToInt (String timeString) 
	{
		// Tokens are weighted 3600, 60 and 1, so "01:02:03" gives 3723. Integer division makes the
		// fourth multiplier 0, so any fourth token is parsed but adds nothing.
		StringTokenizer st = new StringTokenizer(timeString, ":.-");
		String value;
		int time = 0;
		int mult = 3600;
		while (st.hasMoreTokens()) 
		{
			value = st.nextToken();
			time += (Integer.parseInt(value))*mult;
			mult /= 60;
		}
		st = null;
		return time;
	}
	/**
	 * 
	 * @param dateStart			start date; only the first '/'-separated field is used
	 * @param timeStart			start time format HH:MM:SS
	 * @param dateEnd			end date; only the first '/'-separated field is used
	 * @param timeEnd			end time format HH:MM:SS
	 * @return					elapsed time in seconds
	 */
	public static long durationInMilliSecond(String dateStart,String timeStart,String dateEnd,String timeEnd){
		long ret = 0;

		//dates are split on '/', times on ':'
		StringTokenizer ds = new StringTokenizer(dateStart,"/");
		StringTokenizer ts = new StringTokenizer(timeStart,":");
		StringTokenizer de = new StringTokenizer(dateEnd,"/");
		StringTokenizer te = new StringTokenizer(timeEnd,":");

		int gs,hs,Ms,ss,ge,he,Me,se;

		gs = Integer.parseInt(ds.nextToken());
		ge = Integer.parseInt(de.nextToken());

		hs = Integer.parseInt(ts.nextToken()) * 3600;
		Ms = Integer.parseInt(ts.nextToken()) * 60;
		ss = Integer.parseInt(ts.nextToken());
		he = Integer.parseInt(te.nextToken()) * 3600;
		Me = Integer.parseInt(te.nextToken()) * 60;
		se = Integer.parseInt(te.nextToken());

		// Only the day numbers differ across dates. Example: days 10 and 11, times 23:00:00 and
		// 01:00:00 give 86400 + (3600 - 82800) = 7200 seconds.
		ret = ((ge - gs) * 24 * 3600) + ((he + Me + se) - (hs + Ms + ss));

		de = ts = ds = te = null;
		return ret;
	}




/**
 * This is a naive forward search that returns the index where key starts, or -1. On a mismatch it
 * steps back by the matched count, and the loop increment restarts one past the partial match.
 * Example: base "aab", key "ab" fails at 1, restarts at 1 and returns 1. An empty key makes charAt
 * throw, which is caught and gives -1.
 */
public static int indexOf(StringBuffer base, String key, int start) 
{
	int iFound = 0;

	try
	{
		int ibaseMax = base.length();
		int ikeyCnt = 0;
		int ikeyMax = key.length();

		for (int ibaseCnt= start; ibaseCnt < ibaseMax; ibaseCnt++)
		{
			if (base.charAt(ibaseCnt) == key.charAt(ikeyCnt))
			{
				if (ikeyCnt == 0) iFound = ibaseCnt;
				ikeyCnt++;
				if (ikeyCnt >= ikeyMax) return(iFound);
			}
			else
			{
				// restart right after the position where the partial match began
				ibaseCnt -= ikeyCnt;
				ikeyCnt = 0;
			}
		}

		iFound = -1;
	}
	catch(Exception e){ iFound = -1; }

	return(iFound);
}

/**
 * This mirrors indexOf backwards, matching key from its last character and returning the start of
 * the last occurrence. Example: base "abb", key "ab" fails at 1, resumes at 1 and returns 0.
 */
public static int lastindexOf(StringBuffer base, String key) 
{
	try
	{
		int ibaseMax = base.length();
		int ikeyMax = key.length();
		int ikeyCnt = ikeyMax - 1;

		for (int ibaseCnt= ibaseMax-1; ibaseCnt >= 0; ibaseCnt--)
		{
			if (base.charAt(ibaseCnt) == key.charAt(ikeyCnt))
			{
				ikeyCnt--;
				if (ikeyCnt < 0) return(ibaseCnt);
			}
			else
			{
				// restart right before the position where the partial match began
				ibaseCnt += ikeyMax - 1 - ikeyCnt;
				ikeyCnt = ikeyMax - 1;
			}
		}

		return(-1);
	}
	catch(Exception e){ return(-1); }
}

public static String findProperty(String msg, String key)
{
	return(findProperty(msg, key, null));
}

/**
 * Uses the same lookup as the three-argument getProperty, with the same results.
 */
public static String findProperty(String msg, String key, String defaultValue)
{
	String value = null;
	boolean repeat = true;
	int j = 0;
	int i = 0;

	/********************************************/

	key = key + "=";

	do{
		repeat = false;

		if((i = msg.indexOf(key, j)) > 0)
		{
			char prev = msg.charAt(i-1);
			if (prev != '{' &&  prev != ',' && prev != ' ') 
			{
				j = i + key.length();
				repeat = true;
			}
		}
	}
	while(repeat);

	if (i >= 0)
	{
		i += key.length();

		if ((j = msg.indexOf(',', i)) < 0)
			j = msg.indexOf('}', i);

		if (j < 0) value = defaultValue;
		else if (i == j) value = "";
		else value = msg.substring(i, j).trim();
	}
	else
	{
		value = defaultValue;
	}

	/********************************************/

	return(value);
}

/**
 * Walks the text from index 1. Text before '=' is a key; text up to ',' or '}' is a value. Values
 * of key "UDP_ID" are left out, and an empty value becomes a null element. The array is padded
 * with nulls to size. Example: "{UDP_ID=7,A=1,B=}" with size 4 gives ["1", null, null, null]. It
 * returns null when msg is null, does not start with '{', or yields no value.
 */
public static String[] findAllProperty(String msg, int size)
{
	String[] obj = null;
	boolean repeat = true;
	boolean skip = false;
	boolean find = false;
	Vector reply = null;
	int start = 1;
	int stop = 1;

	if (msg == null) return(null);
	if (msg.charAt(0) != '{') return(null);

	/********************************************/

	reply = new Vector();

	do{
		char prev = msg.charAt(stop);

		if (prev == '=')
		{
			if (start < stop)
			{
				String value = msg.substring(start, stop).trim();
				// skip is reset only at the next '=', so it governs exactly the value that follows
				// this key.
				skip = value.equals("UDP_ID");
				value = null;
			}

			start = stop + 1;
		}
		else if (prev == ',' || prev == '}')
		{
			if (!skip)
			{
				if (start < stop)
				{
					find = true;
					String value = msg.substring(start, stop).trim();
					reply.addElement(value);
				}
				else if (start == stop)
				{
					find = true;
					reply.addElement(null);
				}
			}

			if (prev == '}') repeat = false;
			start = stop + 1;
		}

		stop++;
	}
	while(repeat);

	if (find)
	{
		int maxsize = reply.size();

		if (size > maxsize) obj = new String[size];
		else obj = new String[maxsize];
		for (start=0; start < obj.length; start++) obj[start] = (String)null;
		for (start=0; start < maxsize; start++) obj[start] = (String)reply.elementAt(start);
	}

	reply = null;
	return(obj);
}

/**
 * Empty msg becomes "{key=value}". An absent key replaces the last character with ',' and appends,
 * so "{A=1}" plus B=2 gives "{A=1,B=2}". A present key has its old value replaced, so "{A=1,B=2}"
 * with A=9 gives "{A=9,B=2}".
 */
public static String addProperty(String msg, String key, String value)
{
	boolean repeat = true;
	int j = 0;
	int i = 0;

	/********************************************/

	int len = msg.length();

	if (len == 0)
	{
		msg = "{" + key + "=" + value + "}";
	}
	else
	{
		key = key + "=";

		do{
			repeat = false;

			if((i = msg.indexOf(key, j)) > 0)
			{
				char prev = msg.charAt(i-1);
				if (prev != '{' &&  prev != ',' && prev != ' ') 
				{
					j = i + key.length();
					repeat = true;
				}
			}
		}
		while(repeat);

		if (i < 0)
		{
			StringBuffer sb = new StringBuffer(msg);
			sb.setCharAt(len-1, ',');
			sb.append(key);
			sb.append(value);
			sb.append('}');
			msg = sb.toString();
			sb = null;
		}
		else
		{
			i += key.length();

			if ((j = msg.indexOf(',', i)) < 0)
				j = msg.indexOf('}', i);

			String tmp = msg.substring(0, i) + value + msg.substring(j);
			msg = tmp;
		}
	}

	/********************************************/

	return(msg);
}

/**
 * Runs the same scan and is true for an accepted hit. Any exception, such as a null msg, gives
 * false.
 */
public static boolean containProperty(String msg, String key)
{
	try {
		boolean repeat = true;
		int j = 0;
		int i = -1;

		/********************************************/

		key = key + "=";

		do{
			repeat = false;

			if((i = msg.indexOf(key, j)) > 0)
			{
				char prev = msg.charAt(i-1);
				if (prev != '{' &&  prev != ',' && prev != ' ') 
				{
					j = i + key.length();
					repeat = true;
				}
			}
		}
		while(repeat);

		return(i >= 0);
	}catch(Exception e){}

	return(false);
}

/**
 * Medoto di utility, scompatta un parametro che contiene n attributi in un oggetto tipo Properties
 * @param str E' la stringa di attributi contenente, utilizza come carattere di separazione per i token
 * i caratteri '{' , ',', '}'.
 */
public static Properties stringToProperties(String str) 
{
	StringTokenizer tokenizer=null;
	Properties prop = new Properties();

	/***********************************/
	try
	{
		tokenizer = new StringTokenizer(str,"{,}");
		while(tokenizer.hasMoreTokens()) 
		{
			String token = tokenizer.nextToken();
			int index;
			if((index = token.indexOf('='))>=0) 
			{
				String key   = token.substring(0,index).trim();
				String value;
				if(index+1<token.length()) 
					value = token.substring(index+1).trim();
				else 
					value = "";

				prop.put(key,value);
			}
		}
	}catch(Exception e){}
	/***********************************/

	tokenizer=null;
	return(prop);
}

/**
 * Digits are read right to left with weights growing by 16, and toUpperCase accepts lowercase.
 * Example: "1F" gives 15 + 1*16 = 31.
 */
public static int hexToBin(String hex)
{
	int value = 0;
	int weight = 1;
	int bin = 0;
	byte[] bytes = hex.toUpperCase().trim().getBytes();

	for(int i=bytes.length-1;i>=0;i--) 
	{
		value = bytes[i];
		if(value>='A') 
			value = value - 'A' + 10;
		else
			value = value - '0';

		bin += value * weight;
		weight *= 16;
	}

	return(bin);
}
/**
 * Reads bytes fromIndex through toIndex inclusive, stopping before the first zero byte, and
 * decodes them with the platform default charset. Example: {65,66,0,67} over 0..3 gives "AB".
 */
public static String getString(byte[] buffer, int fromIndex, int toIndex) 
{
	int length = -1;
	for(int i=fromIndex; length==-1 && i<=toIndex; i++) 
	{
		if (buffer[i]==0) 
		{
			length = i - fromIndex;
		}
	}
	if (length==-1) 
	{
		length = toIndex - fromIndex + 1;
	}
	String retval = new String(buffer, fromIndex, length);
	return retval;
}

/**
 * The mask turns the signed byte into 0..255, so (byte)0xFF gives 255.
 */
public static int getByte(byte[] buffer, int index) 
{
	int retval = buffer[index];
	retval &= 0xff;
	return retval;
}

/**
 * Big-endian unsigned 16-bit read. The 0xff00 mask removes sign extension, so bytes 0x12,0x34 give
 * 4660.
 */
public static int getShort(byte[] buffer, int msbIndex) 
{
	int b1 = buffer[msbIndex];
	b1 <<= 8;
	b1 &= 0xff00;
	int b0 = buffer[msbIndex+1];
	b0 &= 0xff;
	int retval = b1 | b0;
	return retval;
}

/**
 * Big-endian 32-bit read. Each mask removes the sign extension of one byte; the top byte sets the
 * result's sign.
 */
public static int getInt(byte[] buffer, int msbIndex) 
{
	int b3 = buffer[msbIndex];
	b3 <<= 24;
	b3 &= 0xff000000;
	int b2 = buffer[msbIndex + 1];
	b2 <<= 16;
	b2 &= 0x00ff0000;
	int b1 = buffer[msbIndex + 2];
	b1 <<= 8;
	b1 &= 0x0000ff00;
	int b0 = buffer[msbIndex + 3];
	b0 &= 0x000000ff;
	int retval = b3 | b2 | b1 | b0;
	return retval;
}

/**
 * Reinterprets the four big-endian bytes as IEEE 754 float bits.
 */
public static float getFloat(byte[] buffer, int msbIndex) 
{
	int ivalue = getInt(buffer, msbIndex);
	float retval = Float.intBitsToFloat(ivalue);
	return retval;
}

/**
 * Leading and trailing CR and LF bytes become spaces, which trim() then removes along with other
 * outer whitespace. Inner line breaks remain.
 */
public static String trimCrLf(String string) 
{
	byte[] buffer = string.getBytes();
	int i = 0;
	while (i<buffer.length && (buffer[i]=='\n' || buffer[i]=='\r')) 
	{
		buffer[i] = ' ';
		i++;
	}
	i = buffer.length-1;
	while (i>=0 && (buffer[i]=='\n' || buffer[i]=='\r')) 
	{
		buffer[i] = ' ';
		i--;
	}
	String retval = new String(buffer).trim();
	buffer = null;
	return retval;
}


/**
 * The separator is a literal substring. Empty fields between separators become "", but a trailing
 * separator adds no field. Example: split("a,,b,", ",") gives ["a","","b"]. An empty separator
 * returns the whole value, and an empty value or null argument returns null.
 */
public static String[] split(String value, String car)
{
	Vector result = null;
	String[] sresult = null;
	int iStartPos = 0;
	int iStopPos = 0;
	int iFoundPos = 0;
	int iFoundLen = 0;

	/*********************************************/

	try
	{
		if (value != null && car != null)
		{
			result = new Vector();
			iFoundLen = car.length();
			iStopPos = value.length();

			while (iFoundLen > 0 && iStartPos < iStopPos && (iFoundPos = value.indexOf(car, iStartPos)) >= 0)
			{
				if (iFoundPos > iStartPos)
				{
					result.addElement(value.substring(iStartPos, iFoundPos));
				}
				else result.addElement("");

				iStartPos = iFoundPos + iFoundLen;
			}

			if (iStartPos < iStopPos) result.addElement(value.substring(iStartPos));

			if (result.size() > 0)
			{
				sresult = new String[result.size()];
				for(int i=0; i < sresult.length; i++) sresult[i] = (String)result.elementAt(i);
				result.removeAllElements();
			}
		}
	}
	catch(Exception e){ sresult = null; }
	finally 
	{
		result = null;
	}

	/*********************************************/

	return(sresult);
}

/**
 * Each element is cast to String; any other type throws ClassCastException.
 */
public static String[] vectorToArrayString(Vector vec) 
{
	String[] obj = new String[vec.size()];
	for(int i=0; i < obj.length; i++) 
	{
		obj[i] = (String)vec.elementAt(i);
	}
	return obj;
}

/**
 * Formats as "HH:MM" with seconds dropped; hours above 99 print in full. Example: 3725000 ms gives
 * h=1, m=2 and "01:02". A null argument throws on longValue().
 */
public String getFormattedTime(Long milliseconds) 
{
	String NULL_TIME = "00:00";
	long MILLIS4HOUR = 3600*1000;
	long MILLIS4MINUTE = 60*1000;
	String result="";
	//verifica se c'è  tempo a display
	long millis=milliseconds.longValue();
	if(millis<=0)
	{
		return NULL_TIME;
	}
	//formatta mostrando il tempo all'utente
	if(millis>=MILLIS4HOUR) 
	{
		long h = (millis/MILLIS4HOUR);
		millis = millis - h*MILLIS4HOUR;
		result += (h>=10)? h+":" : "0"+h+":";
	}else{
		result += "00:";
	}

	if(millis>=MILLIS4MINUTE) 
	{
		long m = (millis/MILLIS4MINUTE);
		millis = millis - m*MILLIS4MINUTE;
		result += (m>=10)? m+"" : "0"+m;
	}else {
		result += "00";
	}
	return result;
}


/**
 * Starts from the instant in date and overwrites hours, minutes and seconds with the deprecated
 * setters. Input must be "H:M" with digits only after ':', so "9:05" gives 09:05:00 while
 * "09:05:00" throws NumberFormatException.
 */
public java.sql.Time StringToTime(java.sql.Date date,String string_time)
{
	java.sql.Time time = new java.sql.Time(date.getTime());
	String h = string_time.substring(0,string_time.indexOf(":"));
	String m = string_time.substring(string_time.indexOf(":")+1,string_time.length());
	int hours = Integer.parseInt(h);
	int minutes = Integer.parseInt(m);
	int secons = 0;
	time.setHours(hours);
	time.setMinutes(minutes);
	time.setSeconds(secons);
	return time;
}
}
