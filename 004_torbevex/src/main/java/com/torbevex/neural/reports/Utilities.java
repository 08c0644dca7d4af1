package com.torbevex.neural.reports;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Classe di utilita che si occupa di particolari conversioni.
 */
public class Utilities {
	/**
	 * Returned for zero or negative durations; getFormattedTime3 also returns NULL_TIME2.
	 */
	private static final String NULL_TIME = "00:00:00";
	private static final String NULL_TIME2 = "00:00";

	private final long MILLIS4HOUR = 3600 * 1000;
	private final long MILLIS4MINUTE = 60 * 1000;
	private final long MILLIS4SECOND = 1000;

	/**
	 * Metodo che converte una durata in millisecondi nel formato String
	 * hh:mm:ss.
	 * @param milliseconds Durata in millisecondi.
	 * @return String. Durata nel formato hh:mm:ss
	 */
	public String getFormattedTime(Long milliseconds) {
		// A null argument throws NullPointerException on unboxing. Example: 3,723,400 ms gives
		// h=1, m=2, s=round(3.4)=3, so "01:02:03". Hours of 100 or more print with three digits.
		long millis = milliseconds.longValue();
		if (millis <= 0)
			return NULL_TIME;
		String result = "";
		long h, m, s;
		if (millis >= MILLIS4HOUR) {
			h = millis / MILLIS4HOUR;
			millis -= h * MILLIS4HOUR;
			result += h >= 10 ? h + ":" : "0" + h + ":";
		} else {
			result += "00:";
		}
		if (millis >= MILLIS4MINUTE) {
			m = millis / MILLIS4MINUTE;
			millis -= m * MILLIS4MINUTE;
			result += m >= 10 ? m + ":" : "0" + m + ":";
		} else {
			result += "00:";
		}
		if (millis > MILLIS4SECOND) {
			s = (long) Math.round(millis / 1000d);
			result += s >= 10 ? String.valueOf(s) : "0" + s;
		} else {
			result += "00";
		}
		return result;
	}

	/**
	 * Converte una durata in millisecondi nel formato hh:mm
	 */
	public String getFormattedTime2(Long milliseconds) {
		// Seconds are truncated, not rounded: 5,430,000 ms gives "01:30".
		long millis = milliseconds.longValue();
		if (millis <= 0)
			return NULL_TIME2;
		String result = "";
		long h, m, s;
		if (millis >= MILLIS4HOUR) {
			h = millis / MILLIS4HOUR;
			millis -= h * MILLIS4HOUR;
			result += h >= 10 ? h + ":" : "0" + h + ":";
		} else {
			result += "00:";
		}
		if (millis >= MILLIS4MINUTE) {
			m = millis / MILLIS4MINUTE;
			result += m >= 10 ? m + "" : "0" + m;
		} else {
			result += "00";
		}
                return result;
	}

	/**
	 * Converte una durata in millisecondi in minuti e secondi (mmss)
	 */
        public String getFormattedTime3(Long milliseconds) {
		// There is no hours field, so minutes exceed 59 for long durations: 125,000 ms gives
		// "0205" and 3,725,000 ms gives "6205". Non-positive input returns "00:00" with a colon,
		// not the four-digit shape.
		long millis = milliseconds.longValue();
		if (millis <= 0)
			return NULL_TIME2;
		String result = "";
		long h, m, s;
		if (millis >= MILLIS4MINUTE) {
			m = millis / MILLIS4MINUTE;
			millis -= m * MILLIS4MINUTE;
			result += m >= 10 ? m + "" : "0" + m;
		} else {
			result += "00";
		}
		if (millis > MILLIS4SECOND) {
			s = (long) Math.round(millis / 1000d);
			result += s >= 10 ? String.valueOf(s) : "0" + s;
		} else {
			result += "00";
		}
                return result;
	}

	/**
	 * Metodo privato impiegato per restituire il pattern di data da applicare
	 * al rendering del grafico
	 * @return String. Contiene il pattern di data
	 * @see SimpleDateFormat
	 */
	private String getDayPattern() {
		// Reads DAY_PATTERN from the reportRB bundle for the default locale. A blank value falls
		// back to "gg"; otherwise surrounding spaces are removed.
		Locale l = Locale.getDefault();
		ResourceBundle resources = ResourceBundle.getBundle("reportRB", l);
		String pattern = resources.getString("DAY_PATTERN");
		if (pattern == null || pattern.trim().length() == 0) {
			pattern = "gg";
		} else {
			pattern = pattern.trim();
		}
		return pattern;
	}
	
	/**
	 * Metodo che rsitutuisce l'indice della data di oggi per i giorni della settimana ( 1 = lunedi', 7 = domenica )
	 * @return int.  Indice del giorno della settimana
	 */
        public static int getActualDayNumber()
        {
            Calendar calendar = new GregorianCalendar(); // this creates an instance with system default time zone
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting one and mapping 0 to 7
            // gives Monday=1 through Sunday=7.
            int giorno = calendar.get(Calendar.DAY_OF_WEEK);
            if (--giorno == 0){giorno = 7;}
            return giorno;
        }
        
	/**
	 * Metodo che rsitutuisce l'indice del giorno della settimana di una data ( 1 = lunedi', 7 = domenica )
	 * @return int.  Indice del giorno della settimana
	 */
        
        public static int getDayNumber( Date the_date )
        {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime( the_date );
            int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
            if (--day_of_week == 0) { day_of_week=7;}
            return day_of_week;
        }

        /**
         * Come getDayNumber(Date), con la data interpretata da dateFromString
         */
        public static int getDayNumber( String the_date )
        {
            GregorianCalendar cal = new GregorianCalendar();
            // An unrecognised string makes dateFromString return null, which setTime rejects with
            // NullPointerException.
            cal.setTime( dateFromString(the_date) );
            int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
            if (--day_of_week == 0) { day_of_week=7;}
            return day_of_week;
        }

        /**
         * Metodo che resituisce il tempo, in minuti, tra 2 oggetti di tipo Date
         * considerando solo ore e minuti
         * @param   start_date  parametro di tipo Date, rappresenta la data iniziale
         * @param   end_date  parametro di tipo Date, rappresenta la data finale
         * @return  il ritardo tra le date
         */
        public static int getMinutesFromDates( Date start_date, Date end_date )
        {
            int minutes = 0;
            // Day, month and year are ignored, so the result is negative when end is earlier in
            // the day or past midnight. Example: 08:50 to 10:05 gives 120 - 45 = 75.
            minutes = (end_date.getHours() - start_date.getHours()) * 60;
            minutes += end_date.getMinutes() - start_date.getMinutes();
            return minutes;
        }

        public static int getMinutesFromDates( Date start_date, int ore, int minuti )
        {
            int minutes = 0;
            // Same difference, with the end given as hour and minute.
            minutes = (ore - start_date.getHours()) * 60;
            minutes += minuti - start_date.getMinutes();
            return minutes;
        }

        /**
         * Converte un numero di minuti in ore (con parte frazionaria)
         */
        public static double moltiplicatoreOrario( int minutes )
        {
            double moltiplicatore = 0;
            // Equal to minutes / 60.0: 90 gives 1 + 30/60 = 1.5, and -90 gives -1.5 because both
            // parts keep the sign.
            int ore    = minutes/60;
            int minuti = minutes%60;
            moltiplicatore = ore + ( (double) minuti )/60;
            return moltiplicatore;
        } 

	/**
	 * Metodo statico che restituisce un oggetto date rappresentante il
	 * giorno, mese e anno passati come paramentro; l'orario resta quello corrente
	 * @param day
	 *            int. Il giorno
	 * @param month
	 *            int. Il mese (0-11)
	 * @param year
	 *            int. L'anno
	 * @return Date. Oggetto data corrispondente ai parametri
	 */
	public static Date date(int day, int month, int year) {
		// Fields not passed keep the current time: here hour, minute, second and millisecond. The
		// other overloads keep the seconds and/or milliseconds. Calendar is lenient, so month 12
		// rolls into January of the next year.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);
		Date result = calendar.getTime();
		return result;
	}

	public static Date date(int day, int month, int year, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute);
		Date result = calendar.getTime();
		return result;
	}

	public static Date date(int day, int month, int year, int hour, int minute, int seconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute, seconds);
		Date result = calendar.getTime();
		return result;
	}
	
	/**
	 * Metodo statico che restituisce un oggetto date creato dalla String
	 * passata come paramentro.
	 * @param dateString
	 *            String. anno-mese-giorno ore:minuti[:secondi], oppure giorno/mese/anno o giorno-mese-anno
	 * @return Date. Oggetto data corrispondente ai parametri, null se il formato non e' riconosciuto
	 */
	public static Date dateFromString(String dateString) {
            // Null input throws NullPointerException and non-numeric parts throw
            // NumberFormatException. Months are shifted down by one because Calendar counts them
            // from 0.
            String [] dateTimeToken = dateString.split(" ");
            if( dateTimeToken.length == 2 )
            {
                String [] dateToken = dateTimeToken[0].split("-");
                String [] timeToken = dateTimeToken[1].split(":");
                // The date part is year-month-day. A time with a fractional part, such as
                // 12:00:00.0, keeps whole seconds only.
                if( dateToken.length == 3 && timeToken.length == 2 ){ // 2009-03-21 12:00
                    return date( Integer.parseInt( dateToken[2] ), Integer.parseInt( dateToken[1] )-1, Integer.parseInt( dateToken[0] ), Integer.parseInt( timeToken[0] ), Integer.parseInt( timeToken[1] ) );
                }
                else
                if( dateToken.length == 3 && timeToken.length >= 3 ){ // 2009-03-21 12:00:00.0
                    return date( Integer.parseInt( dateToken[2] ), Integer.parseInt( dateToken[1] )-1, Integer.parseInt( dateToken[0] ), Integer.parseInt( timeToken[0] ), Integer.parseInt( timeToken[1] ), Integer.parseInt( timeToken[2].split("\\.")[0] ) );
                }
                
                dateToken = dateTimeToken[0].split("-");
                if( dateToken.length == 3 && timeToken.length == 2 ){ // 2009-03-21 12:00
                    return date( Integer.parseInt( dateToken[2] ), Integer.parseInt( dateToken[1] )-1, Integer.parseInt( dateToken[0] ), Integer.parseInt( timeToken[0] ), Integer.parseInt( timeToken[1] ) );
                }
                else
                if( dateToken.length == 3 && timeToken.length >= 3 ){ // 2009-03-21 12:00:00
                    return date( Integer.parseInt( dateToken[2] ), Integer.parseInt( dateToken[1] )-1, Integer.parseInt( dateToken[0] ), Integer.parseInt( timeToken[0] ), Integer.parseInt( timeToken[1] ), Integer.parseInt( timeToken[2] ) );
                }

            }
            else
            {
                // Without a time, the accepted shapes are day/month/year with slashes or
                // year-month-day with dashes, so "21/03/2009" and "2009-03-21" give the same day.
                // Any other shape, including a lone time, returns null.
                String [] dateToken = dateTimeToken[0].split("/");
                if( dateToken.length == 3 )
                    return date( Integer.parseInt( dateToken[0] ), Integer.parseInt( dateToken[1] )-1, Integer.parseInt( dateToken[2] ) );

                dateToken = dateTimeToken[0].split("-");
                if( dateToken.length == 3 )
                    return date( Integer.parseInt( dateToken[2] ), Integer.parseInt( dateToken[1] )-1, Integer.parseInt( dateToken[0] ) );
            }
            return null;
        }

	/**
	 * Metodo statico che restituisce un oggetto java.sql.date creato dalla String
	 * passata come paramentro.
	 * @param dateString
	 *            String. Nel formato HH:mm:ss oppure yyyy-MM-dd
	 * @return Date. Oggetto data corrispondente ai parametri, null se non interpretabile
	 */
	public static java.sql.Date getDateFromString(String dateString)
        {
            // Formatters are created per call because SimpleDateFormat instances must not be
            // shared across threads.
            SimpleDateFormat df_time = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat df_date = new SimpleDateFormat("yyyy-MM-dd");
            java.sql.Date resultDate = null;
            if( dateString != null )
            {
                try
                {
                    // The time format is tried first; a time-only string gives that time on 1
                    // January 1970 in the default time zone. parse reads only a leading match, so
                    // "2009-03-21 12:00:00" falls through to the date format and its time is
                    // dropped.
                    resultDate = new java.sql.Date( df_time.parse(dateString).getTime() );
                }
                catch (Exception e)
                {
                    try
                    {
                        resultDate = new java.sql.Date( df_date.parse(dateString).getTime() );
                    }
                    catch (Exception ee)
                    {
                        ee.printStackTrace();
                    }
                }
            }
            return resultDate;
        }

        /**
	 * Metodo statico che restituisce un oggetto java.sql.Time creato dalla String
	 * passata come paramentro.
	 * @param timeString
	 *            String. Nel formato HH:mm:ss
	 * @return Time. Oggetto orario corrispondente ai parametri, null se non interpretabile
	 */
	public static java.sql.Time getTimeFromString(String timeString)
        {
            SimpleDateFormat df_time = new SimpleDateFormat("HH:mm:ss");
            java.sql.Time resultTime = null;
            if( timeString != null )
            {
                try
                {
                    // Gives the time on 1 January 1970 in the default time zone. Null input or a
                    // parse failure returns null.
                    resultTime = new java.sql.Time( df_time.parse(timeString).getTime() );
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
            return resultTime;
        }
        
        /**
         * Calcola i millisecondi di una data in forma stringa
         * @param timeString
         *            String. Il tempo riferito alla giornata degli orari, formatto HH:MM
         * @return long. Millisecondi corrispondenti
         */
        public static long getMilliFromTimeString(String timeString)
        {
            // Expects at least "HH:MM"; further fields are ignored and a missing colon throws
            // ArrayIndexOutOfBoundsException. Example: "01:30" gives 5,400,000. The arithmetic is
            // int, so results are valid only up to about 596 hours.
            String units[] = timeString.split(":");
            int hours=Integer.parseInt(units[0]);
            int minutes=Integer.parseInt(units[1]);

            int duration=60*1000*(minutes)+3600*1000*(hours);

            return duration;
        }

        /**
         * Estrapola da un timestamp di millisecondi, l'ora in un formato stringa HH:mm:ss
         * @param lTimeStamp
         *            Long. Millisecondi timestamp
         * @return String. Stringa con formato HH:mm:ss, null se il timestamp e' 0
         */
        public static String getTimeFromTimestamp(Long lTimeStamp)
        {
            SimpleDateFormat df_time = new SimpleDateFormat("HH:mm:ss");
            String sTimeString = null;
            // Unboxing makes a null argument throw NullPointerException, and 0 returns null. The
            // date part is dropped and the time is shown in the default time zone.
            if( lTimeStamp != 0L )
            {
                try
                {
                    Calendar oCalendar = Calendar.getInstance();
                    oCalendar.setTimeInMillis(lTimeStamp);
                    java.util.Date dat = oCalendar.getTime();
                    sTimeString = df_time.format(dat);
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
            return sTimeString;
        }

}
