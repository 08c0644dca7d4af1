/*
 * Static helpers that convert dates between strings in yyyy-MM-dd or dd-MM-yyyy form, epoch
 * milliseconds and Timestamps, and format durations as hours:minutes.seconds. Methods taking a
 * personal format fall back to yyyy-MM-dd when it is null or empty. On a parse failure they log
 * through the given Logger or, when it is null, print the stack trace. They then return -1 or an
 * empty string instead of throwing. The shorter overloads pass an empty format to get the default.
 */
package com.torbevex.nos2.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class ConvertDate
{	
	/**
	 * Fixed input patterns that getDateShort uses to read a string once its layout is detected.
	 */
	private static SimpleDateFormat ita_formatter = new SimpleDateFormat("dd-MM-yyyy");
	private static SimpleDateFormat itaHourFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	private static SimpleDateFormat db_formatter = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat dbHourFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Parses with the default yyyy-MM-dd pattern.
	 */
	public static long getTimestampFromDate(String sTheDate, Logger oLogger)
	{
		return getTimestampFromDate(sTheDate, "", oLogger);
	}
	

	/**
	 * *****************************************************************************
	 * Converte una data formato db (yyyy-MM-dd) o personal in formato timestamp 
	 * 
	 * @param (String) sTheDate 	= Data in formato string
	 * @param (String) sPersonalFormat 	= The format of the string date
	 * @param (Logger) oLogger 	= istanza del log file
	 * @return (long) Data in formato timestamp, -1 ds caso di errore
	 */
	public static long getTimestampFromDate(String sTheDate, String sPersonalFormat, Logger oLogger)
	{
		SimpleDateFormat oSimpleDateFormat=null;
		String sFormat;

		try
		{
 			if(sPersonalFormat!=null && !sPersonalFormat.equalsIgnoreCase(""))
 				sFormat=sPersonalFormat;
 			else
 				sFormat="yyyy-MM-dd";
 			
			oSimpleDateFormat=new SimpleDateFormat(sFormat);
			
			long lTimestamp = 0;
			// With the default pattern the result is midnight of that day in the JVM default time
			// zone.
			return oSimpleDateFormat.parse(sTheDate).getTime();
		}
		catch (ParseException ex)
		{
			if(oLogger!=null)
			{
				oLogger.LogThrown("Error during parse date ", ex);
			}
			else
			{
				ex.printStackTrace();
			}
			return -1;
		}
		finally
		{
			oSimpleDateFormat=null;
			sFormat=null;
		}
	}
	
	
	/**
	 * *****************************************************************************
	 * Verifica che la data passata come argomento (Stringa) sia precedente alla data corrente
	 * 
	 * @param (String) sTheDate 	= Data in formato string
	 * @param (Logger) oLogger 	= istanza del log file
	 * @return (boolean) true se la data passata ` precedente alla data corrente, false altrimenti
	 */
	public static boolean isDateInThePast(String sTheDate, Logger oLogger)
	{
		// A date that fails to parse gives -1, which is below the current time, so it counts as in
		// the past.
		long lTheDateTs=getTimestampFromDate(sTheDate, oLogger);
		long lActualTs=System.currentTimeMillis();
		
		return (lTheDateTs<lActualTs) ? true : false;
	}

	public static String getDateShort(String sTheDate, Logger oLogger)
	{
	   return getDateShort(sTheDate, "", oLogger);
	}
	/**
	 * *****************************************************************************
	 * Converte una data formato db (yyyy-MM-dd) o formato ita (dd-MM-yyyy) o personal in formato Short
	 * 
	 * @param (String) sTheDate 	= Data in formato string
	 * @param (String) sPersonalFormat 	= The format of the string date
	 * @param (Logger) oLogger 	= istanza del log file
	 * @return (String) Data in formato yyyy-MM-dd o formato personal 
	 */	
	public static String getDateShort(String sTheDate, String sPersonalFormat, Logger oLogger)
	{
		SimpleDateFormat oSimpleDateFormat=null;
		Vector oDateVector;
		String sFormat;
		
		try
		{   
 			if(sPersonalFormat!=null && !sPersonalFormat.equalsIgnoreCase(""))
				sFormat=sPersonalFormat;
			else
				sFormat="yyyy-MM-dd";
			
			oSimpleDateFormat=new SimpleDateFormat(sFormat);
			
			long lTimestamp;
			lTimestamp=0;
			
			oDateVector=Split.split(sTheDate,"-",oLogger);
			// Layout detection: a first part longer than two characters means yyyy-MM-dd,
			// otherwise dd-MM-yyyy. When the string does not split into three parts, lTimestamp
			// stays 0 and the start of the epoch is formatted.
			if(oDateVector.size()==3)
			{
				if( ((String) oDateVector.elementAt(0)).length() > 2 )
					lTimestamp = db_formatter.parse(sTheDate).getTime();
				else
					lTimestamp = ita_formatter.parse(sTheDate).getTime();
			}
			
			return oSimpleDateFormat.format(new Timestamp(lTimestamp));
		}
		catch (ParseException ex)
		{
			// Unlike getTimestampFromDate, failures here return an empty string rather than a
			// sentinel number.
			if(oLogger!=null)
			{
				oLogger.LogThrown("Error during parse date ", ex);
				return "";
			}
				
			ex.printStackTrace();
			return "";
		}
		finally
		{
			oSimpleDateFormat=null;
			oDateVector=null;
			sFormat=null;
		}
	}
	
	public static String getDateShort(Timestamp oTimestamp, Logger oLogger)
	{
	   return getDateShort(oTimestamp, "", oLogger);
	}
	
	/**
	 * *****************************************************************************
	 * Converte un timestamp oin formato Short (yyyy-MM-dd)
	 * 
	 * @param (Timestamp) oTimestamp = Data ricevuta in Timestamp
	 * @param (String)	  sPersonalFormat = Personal format 
	 * @param (Logger)    oLogger = istanza del log file
	 * @return (String) Data in formato yyyy-MM-dd o formato personal
	 */	
	public static String getDateShort(Timestamp oTimestamp, String sPersonalFormat, Logger oLogger)
	{
		SimpleDateFormat oSimpleDateFormat=null;
		String sFormat;
		
		try
		{
			if(sPersonalFormat!=null && !sPersonalFormat.equalsIgnoreCase(""))
				sFormat=sPersonalFormat;
			else
				sFormat="yyyy-MM-dd";
			
			oSimpleDateFormat=new SimpleDateFormat(sFormat);
			// Any exception, including one from an invalid pattern, yields an empty string.
			return oSimpleDateFormat.format(oTimestamp);
	
		}
		catch (Exception e)
		{
			if(oLogger!=null)
			{
				oLogger.LogThrown("Error during getDateShort ", e);
				return "";
			}
				
			e.printStackTrace();
			return "";
		}
		finally
		{
			oSimpleDateFormat=null;
			sFormat=null;
		}
	}
	
	/**
	 * Timestamp.getYear counts from 1900, so subtracting 100 gives years since 2000. A getYear of
	 * 105 gives 5, which is padded to "05".
	 */
	public static String getYY(Timestamp oTimestamp)
	{
		int iYY;
		String sYear;

		// Anno a 2 cifre
		iYY=oTimestamp.getYear()-100;
		sYear="";
		if(iYY<10)
			sYear="0";

		sYear=sYear + String.valueOf(iYY);

		return sYear;

	}
	
	/**
	 * Same as getDateShort with a string date.
	 */
	public static String getLocaleDate(String sTmpDate, String sPersonalFormat, Logger oLogger)
	{
		return getDateShort(sTmpDate, sPersonalFormat, oLogger);
	}
	
	/**
	 * Turns yyyy-MM-dd into dd-MM-yyyy by reversing the three parts. Input whose first part has
	 * two characters or fewer, or that does not split into three parts, is returned as is.
	 */
	public static String getItalianDate(String sTmpDate, Logger oLogger)
	{
		Vector oDateVector;
		String sNewDate;
		oDateVector=Split.split(sTmpDate,"-",oLogger);
		if(oDateVector.size()==3)
		{
			if( ((String) oDateVector.elementAt(0)).length() > 2 )
			{
				sNewDate="";
				// Only the day is zero-padded: a day of 5 becomes 05, while a month of 3 stays 3.
				if( ((String) oDateVector.elementAt(2)).length() < 2 )
					sNewDate="0";
				sNewDate=sNewDate + (String)oDateVector.elementAt(2) + "-" + (String)oDateVector.elementAt(1)+ "-" + (String)oDateVector.elementAt(0);
				return sNewDate;
			}
		}
		return sTmpDate;
	}
	
	/**
	 * The reverse of getItalianDate. A third part longer than two characters marks dd-MM-yyyy
	 * input, which is rebuilt as yyyy-MM-dd with the day padded to two characters. Other input is
	 * returned unchanged.
	 */
	public static String getDatabaseDate(String sTmpDate, Logger oLogger)
	{
		Vector oDateVector;
		String sNewDate;
		oDateVector=Split.split(sTmpDate,"-",oLogger);
		if(oDateVector.size()==3)
		{
			if( ((String) oDateVector.elementAt(2)).length() > 2 )
			{
				sNewDate="";
				String sAddZero;
				sAddZero="";
				if( ((String) oDateVector.elementAt(0)).length() < 2 )
					sAddZero="0";
				sNewDate=sNewDate + (String)oDateVector.elementAt(2) + "-" + (String)oDateVector.elementAt(1)+ "-" + sAddZero + (String)oDateVector.elementAt(0);
				return sNewDate;
			}
		}
		return sTmpDate;
	}	
	
	/**
	 * Formats lMemory plus the time elapsed since oTime as hours:minutes.seconds. If oTime is null
	 * or not in the past, only lMemory counts. Example: lMemory 5000 and 3,725,000 ms since oTime
	 * give 3730 s, which is 1 hour, 2 minutes and 10 seconds, so the result is "1:02.10".
	 */
	public static String timeToElapsedTime(Calendar oTime, long lMemory)
	{
		long lSystemTime;
		long lDiff;
		long lSeconds;
		long lMinutes;
		long lHours;
		Date oDate;
		long lTime;
		
		String sElapsedTime;
		
		sElapsedTime=null;
		lSeconds=0;
		lMinutes=0;
		lHours=0;
		
		lSystemTime=0;
		
		lDiff=lMemory;
		try
		{
			lSystemTime=System.currentTimeMillis();
			if(oTime!=null)
			{
				oDate=oTime.getTime();
				lTime=oDate.getTime();
				if(lSystemTime>lTime)
				{
					lDiff=(lDiff + (lSystemTime-lTime));
				}
			}
			// Milliseconds are truncated to whole seconds before splitting. Hours are not wrapped,
			// so they can exceed 23.
			lDiff=lDiff/1000;
			lSeconds = lDiff % 60;
			lMinutes = (lDiff / 60)%60;
			lHours = (lDiff / 3600);
			sElapsedTime=Long.toString(lHours) + ":";
			if(lMinutes<10)
				sElapsedTime=sElapsedTime + "0";
			sElapsedTime=sElapsedTime + Long.toString(lMinutes);
			sElapsedTime=sElapsedTime + ".";
			if(lSeconds<10)
				sElapsedTime=sElapsedTime + "0";
			sElapsedTime=sElapsedTime + Long.toString(lSeconds);
			
		}
		catch (Exception eTimeToElapsedTime)
		{
			// This fallback repeats the formatting from whatever lDiff holds when the exception
			// occurred.
			lDiff=lDiff/1000;
			lSeconds = lDiff % 60;
			lMinutes = (lDiff / 60)%60;
			lHours = (lDiff / 3600);
			sElapsedTime=Long.toString(lHours) + ":";
			if(lMinutes<10)
				sElapsedTime=sElapsedTime + "0";
			sElapsedTime=sElapsedTime + Long.toString(lMinutes);
			sElapsedTime=sElapsedTime + ".";
			if(lSeconds<10)
				sElapsedTime=sElapsedTime + "0";
			sElapsedTime=sElapsedTime + Long.toString(lSeconds);
		}
		finally
		{
			
			oDate=null;
		}
		
		return sElapsedTime;
	}
	
	/**
	 * Uses the same hours:minutes.seconds layout for a plain duration. 61000 ms gives "0:01.01"
	 * and 90,061,000 ms gives "25:01.01".
	 */
	public static String timeFromMillis(long lMillis)
	{
		long lDiff;
		long lSeconds;
		long lMinutes;
		long lHours;
		
		String sElapsedTime=null;
		lSeconds=0;
		lMinutes=0;
		lHours=0;
		
		lDiff=lMillis;
		
		lDiff=lDiff/1000;
		lSeconds = lDiff % 60;
		lMinutes = (lDiff / 60)%60;
		lHours = (lDiff / 3600);
		sElapsedTime=Long.toString(lHours) + ":";
		if(lMinutes<10)
			sElapsedTime=sElapsedTime + "0";
		sElapsedTime=sElapsedTime + Long.toString(lMinutes);
		sElapsedTime=sElapsedTime + ".";
		if(lSeconds<10)
			sElapsedTime=sElapsedTime + "0";
		sElapsedTime=sElapsedTime + Long.toString(lSeconds);
		
		return sElapsedTime;
	}
	
	/**
	 * Formats epoch milliseconds with the given pattern, defaulting to yyyy-MM-dd. An invalid
	 * pattern or any other failure returns an empty string without logging.
	 */
	public static String getDateWithTime(long lTimestamp,String sPersonalFormat){
        SimpleDateFormat oSimpleDateFormat=null;
        String sFormat;
        
        try
        {   
            if(sPersonalFormat!=null && !sPersonalFormat.equalsIgnoreCase(""))
                sFormat=sPersonalFormat;
            else
                sFormat="yyyy-MM-dd";
            
            oSimpleDateFormat=new SimpleDateFormat(sFormat);
           Date resultdate = new Date(lTimestamp);
           return oSimpleDateFormat.format(resultdate);
        }
        catch (Exception ex)
        {
           return "";
        }
        finally
        {
            oSimpleDateFormat=null;
               sFormat=null;
        }
    }
}
