/*
 * Holds an ISO 8601 style date-time (yyyy-MM-ddTHH:mm:ss, with an optional fraction and an
 * optional Z or signed hh:mm zone) as validated integer fields. parse matches the text with a
 * regular expression and hands the captured groups as strings to the full constructor. That
 * constructor converts and range-checks them and wraps any failure in XMLProcessorException. The
 * fraction is kept as an 18-digit scaled integer that toString, toCalendar and toTimestamp read
 * back through fractionDigits. No method changes the fields after construction.
 */
package it.zalvador.chimaera.xml.types;

import it.zalvador.chimaera.xml.XMLProcessorException;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ISODateTime implements SimpleType
{
	/**
	 * Inclusive bounds for the constructor's year check.
	 */
	private static final int MIN_YEAR = 1900;
	private static final int MAX_YEAR = 2999;
	private static final String MILLISEC_MASK = "000";
	private static final String NANOS_MASK = "000000000";
	/**
	 * Fractions are padded or cut to this many digits, and 18 digits always fit in a long.
	 */
	private static final String MAX_RESOLUTION_MASK = "000000000000000000";
	private static final int MILLISEC_MASK_LENGTH = MILLISEC_MASK.length();
	private static final int NANOS_MASK_LENGTH = NANOS_MASK.length();
	private static final int MAX_RESOLUTION_MAX_LENGTH = MAX_RESOLUTION_MASK.length();
	/**
	 * A ',' sign passes the pattern but fails the constructor's sign check.
	 */
	private static final Pattern pattern = 	
		Pattern.compile(
        ( "(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)" + // date part: yyyy-MM-dd
                Constants.DATE_TIME_SEPARATOR + "(\\d\\d):(\\d\\d):(\\d\\d)" +	// time part: T00:00:00
                "(\\.(\\d+))?" // optional fractions of seconds
	            ) + "(Z|(([+,-])(\\d\\d):(\\d\\d)))?" // optional timezone specifier
	            /* expected	sub-group
		           	year		1
		           	month		2
		           	day			3

		           	hours		4
	            	minutes		5
	            	seconds		6
	            	fractions	8
	            
	            	zone spec	9
	            	sign		11
	            	hours		12
	            	minutes		13
	         */);
	                
	private int day;
	private int month;
	private int year;
	private int hours;
	private int minutes;
	private int seconds;
	private int timeZoneHours;
	private int timeZoneMinutes;
	/**
	 * Fraction scaled to 18 digits: ".5" is stored as 500000000000000000.
	 */
	private long fractionsOfSeconds;
	/**
	 * Set by parse whenever Z or a numeric offset appears; toCalendar applies a zone only when it
	 * is true.
	 */
	private boolean isTimeZoneSpecified;
	private boolean utcDesignator;
	/**
	 * One of "", "+" or "-"; the constructor rejects any other value.
	 */
	private String TZSign;
	
	/**
	 * No fraction and no zone: delegates with fraction "0" and offset 00:00.
	 */
	public ISODateTime(	String yy, String nn, String dd,
						String hh, String mm, String ss)
	{
		this(	yy, nn, dd,
				hh, mm, ss,
				Constants.ZERO,
				false,
				false,
				"",
				Constants.ZERO_ZERO,
				Constants.ZERO_ZERO	
				);
	}

	/**
	 * Adds a fraction but still no zone.
	 */
	public ISODateTime(	String yy, String nn, String dd,
						String hh, String mm, String ss,
						String ff)
	{
		this(	yy, nn, dd,
				hh, mm, ss,
				ff,
				false,
				false,
				"",
				Constants.ZERO_ZERO,
				Constants.ZERO_ZERO	
				);
	}
	
	/**
	 * Fields are assigned only after every value parses and passes the checks. Any exception,
	 * including a NullPointerException from a null TZSign, comes out as XMLProcessorException.
	 */
	public ISODateTime(	String yy, String nn, String dd,
						String hh, String mm, String ss,
						String ff,
						boolean isTimeZoneSpecified,
						boolean utcDesignator,
						String TZSign,
						String tzhh, String tzmm)
	{
		int d = 0, n = 0, y = 0; // datePart		
		long f = 0;	// timePart
		int h = 0, m = 0, s = 0; // timePart
		int tzh = 0, tzm = 0; // timezonePart
		
		try
		{
			try {
				y = Integer.parseInt(yy);
				n = Integer.parseInt(nn);							
				d = Integer.parseInt(dd);
	
				h = Integer.parseInt (hh);							
				m = Integer.parseInt (mm);
				s = Integer.parseInt (ss);
	
				// Pads with zeros on the right, then cuts to 18 digits: "05" becomes
				// 050000000000000000, and digits past the 18th are dropped.
				f = Long.parseLong(
						(ff + MAX_RESOLUTION_MASK)
							.substring(0, MAX_RESOLUTION_MAX_LENGTH));
	
				tzh	= Integer.parseInt (tzhh);					
				tzm	= Integer.parseInt (tzmm);
			}
			catch (NumberFormatException e){
				throw new IllegalArgumentException ("Non numeric value specified for ISODateTime");
			}	
			
			// The checks run in this order and the first failure throws. A 29 February needs a
			// leap year, so 2000 passes and 1900 fails because it divides by 100 but not by 400.
			// Hour 24 is allowed only as 24:00:00 with zero fraction, and offsets go up to 14:00.
			if (y < MIN_YEAR || y > MAX_YEAR)
				throw new IllegalArgumentException ("Year value out of range ("+ MIN_YEAR +", "+ MAX_YEAR +")");
			else if (n < 1 || n > 12)
				throw new IllegalArgumentException ("Invalid month value");
			else if (d < 1 || d > 31)
				throw new IllegalArgumentException ("Invalid day value");
			else if ((n == 2 && d > 29) || ((n == 4 || n == 6 || n ==9 || n == 11) && d == 31))
				throw new IllegalArgumentException ("Invalid day value for this month");
			else if ((n == 2 && d == 29) && ((y % 4 != 0) || ((y % 100 == 0) && (y % 400 != 0))))
				throw new IllegalArgumentException ("Not a leap year");

			else if (h < 0 || h > 24)
				throw new IllegalArgumentException ("Invalid hours value");
			else if (m < 0 || m > 59)
				throw new IllegalArgumentException ("Invalid minutes value");
			else if (s < 0 || s > 59)
				throw new IllegalArgumentException ("Invalid seconds value");
			else if (h == 24 && (m != 0 || s != 0 || f != 0))
				throw new IllegalArgumentException ("Invalid ISODateTime expression");
			//timezone part	
			else if (!(TZSign.equals("") || TZSign.equals(Constants.PLUS) || TZSign.equals(Constants.MINUS)))
				throw new IllegalArgumentException ("Invalid value for timezone offset");
			else if (tzh < 0 || tzh > 14)
				throw new IllegalArgumentException ("Invalid timezone hours value");
			else if (tzm < 0 || tzm > 59)
				throw new IllegalArgumentException ("Invalid timezone minutes value");
			else if (tzh == 14 && tzm != 0)
				throw new IllegalArgumentException ("Invalid timezone expression");

			}
		catch(Exception e)
		{
			// Turns both the range errors above and any other exception into
			// XMLProcessorException, with the cause attached.
			throw new XMLProcessorException ("Error occurred while defining ISODateTime", e);
		}	
		
		day=d;
		month=n;
		year=y;
		
		hours=h;
		minutes=m;
		seconds=s;
		fractionsOfSeconds=f;
		
		this.isTimeZoneSpecified = isTimeZoneSpecified;
		this.utcDesignator = utcDesignator;
		this.TZSign = TZSign;
		
		timeZoneHours=tzh;
		timeZoneMinutes=tzm;		
	}	
	
	/**
	 * The format argument is ignored; the text must match the fixed pattern.
	 */
	public static ISODateTime parse(String string, String format)
	{
		return parse(string);
	}
	
	/**
	 * Returns null for null input, and the whole string must match. A null group 9 means no zone,
	 * and then group 8 picks between the fraction and no-fraction constructors. Z gives the UTC
	 * designator with a 00:00 offset; otherwise the sign, hours and minutes come from groups 11 to
	 * 13. When a zone is present without a fraction, "0" is passed.
	 */
	public static ISODateTime parse(String string)
	{
		if(string == null) return null;	

		Matcher matcher = pattern.matcher (string);
		if (!matcher.matches()) 
			throw new XMLProcessorException("Unrecognized format for type ISODateTime: " + string);							
		
		if (matcher.group(9) == null)
			if (matcher.group(8) == null)
				return new ISODateTime(
						matcher.group(1), matcher.group(2), matcher.group(3), 
						matcher.group(4), matcher.group(5), matcher.group(6)
						);
			else
				return new ISODateTime(
						matcher.group(1), matcher.group(2), matcher.group(3), 
						matcher.group(4), matcher.group(5), matcher.group(6),
						matcher.group(8)
						);
		else
			if (matcher.group(9).equals(Constants.UTC_DESIGNATOR_SYMBOL))
				return new ISODateTime(
						matcher.group(1), matcher.group(2), matcher.group(3), 
						matcher.group(4), matcher.group(5), matcher.group(6),
						matcher.group(8) == null ? Constants.ZERO : matcher.group(8),
						true, true, // isTimeZoneSpecified, utcDesignator
						"", // no sign in this case
						Constants.ZERO_ZERO, // no tz hours
						Constants.ZERO_ZERO // no tz minutes
						);				
			else
				return new ISODateTime(
						matcher.group(1), matcher.group(2), matcher.group(3), 
						matcher.group(4), matcher.group(5), matcher.group(6),
						matcher.group(8) == null ? Constants.ZERO : matcher.group(8),
						true, // isTimeZoneSpecified
						false, // utcDesignator not specified
						matcher.group(11), // sign
						matcher.group(12), // tz hours
						matcher.group(13) // tz minutes
						);				
	}
			
	
	/**
	 * The zone suffix is Z when the designator was given, the sign plus hh:mm when a sign is
	 * stored, and nothing otherwise; a zero fraction is omitted.
	 */
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		
		// Year needs no padding because it is always between 1900 and 2999. The fraction prints as
		// its 18 scaled digits, so ".05" comes out as ".050000000000000000".
		stringBuilder
			.append(year)
			.append(Constants.DATE_SEPARATOR)
			.append(month < 10 ? "0"+month : month)
			.append(Constants.DATE_SEPARATOR)
			.append(day < 10 ? "0"+day : day)
			.append(Constants.DATE_TIME_SEPARATOR)
			.append(hours < 10 ? "0"+hours : hours)
			.append(Constants.HOUR_SEPARATOR)
			.append(minutes < 10 ? "0"+minutes : minutes)
			.append(Constants.HOUR_SEPARATOR)
			.append(seconds < 10 ? "0"+seconds : seconds)
			.append(fractionsOfSeconds > 0 ? Constants.DOT+fractionDigits() : "")
			.append(utcDesignator ?
					Constants.UTC_DESIGNATOR_SYMBOL :
						!TZSign.equals("") ?
								TZSign +
							(timeZoneHours < 10 ? "0"+timeZoneHours : timeZoneHours) +
							Constants.HOUR_SEPARATOR +
							(timeZoneMinutes < 10 ? "0"+timeZoneMinutes : timeZoneMinutes) :
								// else: no timezone specifier
								"")
			;
		
		return stringBuilder.toString();
	}
	
	public Calendar toCalendar()
	{
		// Calendar months count from 0, hence month - 1. Without a zone, the calendar keeps the
		// JVM default time zone.
		Calendar calendar = new GregorianCalendar(year, month - 1, day, hours, minutes, seconds);
		// The first three digits of the scaled fraction give milliseconds: 045000000000000000
		// gives 45.
		calendar.set(Calendar.MILLISECOND
				, Integer.parseInt(
						fractionDigits()
							.substring(0, MILLISEC_MASK_LENGTH)
						));
	
		// The zone is set to UTC and ZONE_OFFSET is then overwritten with the signed offset in
		// milliseconds: -02:30 gives -1*1000*60*150 = -9,000,000.
		if (isTimeZoneSpecified)
		{
			calendar.setTimeZone(Constants.TIMEZONE_UTC);
			calendar.set(Calendar.ZONE_OFFSET,
					(TZSign.equals(Constants.MINUS) ? -1 : 1) * 1000 * 60 * (timeZoneHours * 60 + timeZoneMinutes));
		}
		return calendar;
	}
	
	public Date toDate()
	{
		return toCalendar().getTime();
	}
	
	/**
	 * Built from toCalendar's milliseconds; the nanosecond field is then replaced with nine
	 * fraction digits, so precision beyond milliseconds is kept.
	 */
	public Timestamp toTimestamp()
	{
		Timestamp timestamp = new Timestamp(toCalendar().getTimeInMillis());
		
		// The first nine digits of the scaled fraction become nanos: 045000000000000000 gives
		// 45000000. setNanos also replaces the millisecond part.
		String nanos = fractionDigits().substring(0, NANOS_MASK_LENGTH);
		timestamp.setNanos(Integer.parseInt(nanos));					
				
		return timestamp;
	}
	
	/* the scaled fraction with its leading zeros, always 18 digits */
	private String fractionDigits()
	{
		return String.format("%0" + MAX_RESOLUTION_MAX_LENGTH + "d", fractionsOfSeconds);
	}
	
	public int getDay()
	{
		return day;
	}

	public int getMonth()
	{
		return month;
	}

	public int getYear()
	{
		return year;
	}

	public int getHours()
	{
		return hours;
	}

	public int getMinutes()
	{
		return minutes;
	}

	public int getSeconds()
	{
		return seconds;
	}
	
	public long getFractionsOfSeconds()
	{
		return fractionsOfSeconds;
	}
	
	/**
	 * Hours carry the offset's sign and minutes do not: -05:30 gives -5 and 30.
	 */
	public int getTimeZoneHours()
	{
		if (TZSign.equals(Constants.MINUS))
			return -timeZoneHours;
		else
			return timeZoneHours;
	}
	
	public int getTimeZoneMinutes()
	{
		return timeZoneMinutes;
	}
}
