package welroren.secsignersigg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Helpers for parsing and formatting dates.
 */
public class DateUtils
{
	/**
	 * Parses a given string an returns the represented {@link Date} depending on the pattern
	 * of the given string.
	 * Thereby a couple of formats are known, number only, german style, english style and ISO dates
	 * 
	 * @param format the date string to parse
	 * @return	the parsed {@link Date}
	 */
	public static Date parseDate(String format) throws ParseException
	{
		// Null and one-character input yield null instead of an exception, so callers must handle
		// a null result.
		if(null == format ||  2 > format.length()) return null;
		
		SimpleDateFormat sdf = null;
		// 1.1.2012 | 01.1.2012 | 1.01.2012 | 01.01.2012 | 01.01.2012 13:13:13
		if( ('.' == format.charAt(1) || '.' == format.charAt(2)))
		{
			// The longest patterns are tried first; reordering would not change matches because
			// matches() requires the whole string.
			if(format.matches("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2}"))
				sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			else if(format.matches("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}"))
				sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			else if(format.matches("\\d{2}\\.\\d{2}\\.\\d{4}"))
				sdf = new SimpleDateFormat("dd.MM.yyyy");
			else if(format.matches("\\d{2}\\.\\d{1}\\.\\d{4}"))
				sdf = new SimpleDateFormat("dd.M.yyyy");
			else if(format.matches("\\d{1}\\.\\d{2}\\.\\d{4}"))
				sdf = new SimpleDateFormat("d.MM.yyyy");
			else if(format.matches("\\d{1}\\.\\d{1}\\.\\d{4}"))
				sdf = new SimpleDateFormat("d.M.yyyy");
			else
				throw new ParseException("Cannot parse given date because it has an unknown (german) format: " +format, 3);
		}
		else if ('/' == format.charAt(4) || '/' == format.charAt(2))
		{
			if(format.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"))
				sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			else if(format.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}"))
				sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			else if(format.matches("\\d{4}/\\d{2}/\\d{2}"))
				sdf = new SimpleDateFormat("yyyy/MM/dd");
			else if(format.matches("\\d{1}/\\d{2}/\\d{4}"))
				sdf = new SimpleDateFormat("M/dd/yyy");
			else if(format.matches("\\d{2}/\\d{2}/\\d{4}"))
				sdf = new SimpleDateFormat("MM/dd/yyy");
			else
				throw new ParseException("Cannot parse given date because it has an unknown (english) format: " +format, 6);
		}
		else if('-' == format.charAt(4))
		{
			// Exactly ten characters is taken as a plain date such as "2012-01-31"; longer strings
			// are treated as ISO date-times.
			if(10 == format.length())
			{
				sdf = new SimpleDateFormat("yyyy-MM-dd");
			}
			else if(-1 < format.indexOf('.'))
			{
				// The ISO zone pattern reads a numeric offset such as "+02:00" or "-05:00" as well
				// as a trailing 'Z'.
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			}
			else
			{
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
			}
		}
		else if (8 == format.length())
		{
			// yyyymmdd
			sdf = new SimpleDateFormat("yyyyMMdd");
		}
		else if(format.matches("[0-9]+"))
		{
			// Digit strings of other lengths are epoch milliseconds; values beyond the long range
			// throw NumberFormatException.
			long ms = Long.parseLong(format);
			return new Date(ms);
		}
		else
		{
			throw new ParseException("Cannot parse given date because it has an unknown format: " +format, 12);
		}
		
		// SimpleDateFormat is lenient by default, so out-of-range fields like month 13 roll over
		// instead of failing.
		return sdf.parse(format);
	}
	
	/**
	 * Validates the given (Java) {@link SimpleDateFormat} pattern and throws an exception
	 * in case of any error.
	 * 
	 * @param pattern
	 * @exception	IllegalArgumentException in case the pattern is broken
	 */
	public static void validatePattern(String pattern)
	{
		// Check the date format for syntax errors:
		try
		{
			new SimpleDateFormat(pattern);
		}
		catch(IllegalArgumentException ex)
		{
			throw new IllegalArgumentException("Error while validating the date format pattern "
					+pattern+" Reason: " +ex.getLocalizedMessage(), ex);		
		}
	}

	/**
	 * Formats a date object in a PDF format string.
	 * Uses the SimpleDateFormat from java.text and therewith based on th time zone.
	 * 
	 * @param date the date object that should be formatted.
	 * @return     the date entry in the format "D:yyyyMMddHHmmssZ'00'"
	 */
	public static String formatPdfDate(Date date)
	{
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmssZ");
		String dateString = "D:" + dateFormatter.format(date);
		// Turns the trailing "+0100" into "+01'00'": the last two digits are replaced by the
		// literal '00', so offset minutes are always written as zero.
		dateString = dateString.substring(0, dateString.length() - 2) + "'00'";
		return (dateString);
	}
	
	public static Date daysFromNow(int days)
	{
		return addDays(new Date(), days);
	}
	
	public static Date addDays(Date fromDate, int days)
	{
		if(null == fromDate)
		{
			fromDate = new Date();
		}
		
		// A zero offset returns the same Date instance, not a copy; callers mutating the result
		// also mutate the argument.
		if(0 == days)
		{
			return fromDate;
		}
		
		// Calendar arithmetic in the default time zone, so adding a day across a DST change keeps
		// the wall-clock time rather than adding exactly 24 hours.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(fromDate);
		gc.add(GregorianCalendar.DAY_OF_MONTH, days);
		return gc.getTime();
	}
	
	public static Date hoursFromNow(int hours)
	{
		return addHours(new Date(), hours);
	}
	
	public static Date addHours(Date fromDate, int hours)
	{
		if(null == fromDate)
		{
			fromDate = new Date();
		}
		
		if(0 == hours)
		{
			return fromDate;
		}
		
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(fromDate);
		gc.add(GregorianCalendar.HOUR_OF_DAY, hours);
		return gc.getTime();
	}
	
	public static Date minutesFromNow(int minutes)
	{
		return addMinutes(new Date(), minutes);
	}
	
	public static Date addMinutes(Date fromDate, int minutes)
	{
		if(null == fromDate)
		{
			fromDate = new Date();
		}
		
		if(0 == minutes)
		{
			return fromDate;
		}
		
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(fromDate);
		gc.add(GregorianCalendar.MINUTE, minutes);
		return gc.getTime();
	}
	
	public static Date secondsFromNow(int seconds)
	{
		if(0 == seconds)
		{
			return new Date();
		}
		
		GregorianCalendar gc = new GregorianCalendar();
		// A fresh calendar already holds the current time, so no setTime is needed.
		gc.add(GregorianCalendar.SECOND, seconds);
		return gc.getTime();
	}
	
    	/**
	    * Parse an XML date string consisting of date (yyyy-MM-dd) and time zone offset.
	    * A colon in the offset (e.g. +02:00) is removed before parsing.
	    *      
	    * @param date
	    *            Eine Datumsangabe, wie beschrieben.
	    * @return Das eingelesene Datum.
	    * @throws ParseException
	    *             Wenn das Datum nicht zu lesen ist.
	    */
    	public static Date parseXmlDate(String date)	throws ParseException
    	{		
    		
    		// Strips the colon from an offset so "2012-01-31+02:00" becomes "2012-01-31+0200";
    		// inputs shorter than three characters throw StringIndexOutOfBoundsException.
    		if (date.charAt(date.length()-3) == ':')
    		{
    			date = date.substring(0, date.length()-3) + date.substring(date.length()-2);
    		}
    		
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddZZZZZ");
    		Date d;
    		
    		try {
    			d = sdf.parse(date);
    		} catch (ParseException e) {
    			throw new ParseException((new StringBuilder()).append("Invalid XML date: ").append(date)
    			.append(": ").append(e.getMessage()).toString(), 0);
    		}
    		
    		return d;
    	}
    
    	/**
        * Parse an XML dateTime string consisting of date (yyyy-MM-dd), time (HH:mm:ss,
        * optionally with milliseconds) and time zone offset.
        * A colon in the offset (e.g. +02:00) is removed before parsing.
        * 
        * @param datetime
        *            Eine Datums- und Zeitangabe, wie beschrieben.
        * @return Das eingelesene Datum.
        * @throws ParseException
        *             Wenn das Datum nicht zu lesen ist.
        */
    	public static Date parseXmlDateTime(String datetime) throws ParseException
    	{
    		// Same colon removal as parseXmlDate; a trailing "Z" is first rewritten as the
    		// numeric offset "+0000".
    		if (datetime.endsWith("Z"))
    		{
    			datetime = datetime.substring(0, datetime.length()-1) + "+0000";
    		}
    		if (datetime.charAt(datetime.length()-3) == ':')
    		{
    			datetime = datetime.substring(0, datetime.length()-3) + datetime.substring(datetime.length()-2);
    		}
    		/*
    		 * Pattern part for the time zone offset in the input string.
    		 */
    		String calFormat = "ZZZZZ";
    		/*
    		 * SimpleDateFormat to parse the date time string as date object.
    		 */
    		SimpleDateFormat sdf = null;
    		// A dot after position 0 selects the millisecond pattern, which needs exactly the
    		// seconds part before it.
    		if (datetime.indexOf('.') > 0)
    		{
    			// There should at least be seconds. Else: parse error.
    			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS" + calFormat);
    		}
    		else
    		{
    			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" + calFormat);
    		}
    		/*
    		 * The resulting date object representation.
    		 */
    		Date d;
    		try {
    			d = sdf.parse(datetime);
    		} catch (ParseException e) {
    			throw new ParseException("Invalid XML dateTime: " + datetime + ": "
    				+ e.getMessage(), 0);
    		}

    		return d;
    	}
    
    	
}
