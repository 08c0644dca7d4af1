package com.torbevex.nos2.util;

import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeConverter {

	//  This Method computes the daytime length (in milliseconds) from 00:00:00 
	//  to specified time.
	//
	public static String  getMillisFromTime (Time oTime) 
	{
		long lTimeInMillis = 0;	
		if (oTime != null) 
		{
			// Deprecated Time getters read the fields in the default time zone. At most 23*3600000
			// + 59*60000 + 59*1000 = 86,399,000, which fits in an int. For example, 01:30:15 gives
			// 5,415,000.
			lTimeInMillis = (oTime.getHours()*3600000) + (oTime.getMinutes() * 60000) + (oTime.getSeconds()*1000);
		}
		
		// A null time yields "0", the same as midnight.
		return String.valueOf(lTimeInMillis);
	}
	
	// This Method computes millisecond starting from JANUARY 1, 1970 for the current date,
	// with the hour and minute changed to the specified ones
	//
	public static long  getMillisFromActualDateAndModifiedTime(int iHour, int iMinute, Logger oLogger)
	{
		long lTimeInMillis = 0;
		
		try {
			// Starts from the current date and time. Only hour, minute, second and millisecond are
			// overwritten, so the date stays today.
			Calendar oCalendar = new GregorianCalendar();
			
			oCalendar.set(Calendar.HOUR_OF_DAY, iHour);
			oCalendar.set(Calendar.MINUTE, iMinute);
			oCalendar.set(Calendar.SECOND, 0);
			oCalendar.set(Calendar.MILLISECOND, 0);
			
			lTimeInMillis = oCalendar.getTime().getTime();
			oCalendar = null;
		}
		catch (Exception ex) {
			if (oLogger != null)
			{
				oLogger.LogThrown("Error during getMillisFromActualDateAndModifiedTime ", ex);
			}
			else {
				ex.printStackTrace();
			}
		}
		// Returns 0 on failure, which cannot be told apart from the epoch.
		return lTimeInMillis;
	}
	
	// This Method computes millisecond from a DateTime whose date part is replaced by the current date
	
    public static long getMillisFromModifiedDate(long lInitialTimestamp, Logger oLogger)
	{
    	long lTimeInMillis = 0; 
    	try {
	    	Calendar oActualCalendar = new GregorianCalendar();
	    	Calendar oInitialCalendar = new GregorianCalendar();
    		
	    	oInitialCalendar.setTimeInMillis(lInitialTimestamp);
	    	// The time of day of the initial timestamp is kept. Only year, month and day are taken
	    	// from now.
	    	oInitialCalendar.set(Calendar.YEAR, oActualCalendar.get(Calendar.YEAR));
	    	oInitialCalendar.set(Calendar.MONTH, oActualCalendar.get(Calendar.MONTH));
	    	oInitialCalendar.set(Calendar.DAY_OF_MONTH, oActualCalendar.get(Calendar.DAY_OF_MONTH));
	    	lTimeInMillis = oInitialCalendar.getTime().getTime();
    	}
    	catch (Exception ex) {
    		if (oLogger != null)
    		{
    			oLogger.LogThrown("Error during getMillisFromModifiedDate ", ex);
    		}
    		else {
    			ex.printStackTrace();
    		}
    	}
    	return lTimeInMillis;
	}
}
