/*
 * Holds a time of day (hh:mm:ss with an optional fraction, an optional Z and an optional signed
 * hh:mm offset) as validated integers. parse matches the text against a regular expression and
 * passes the captured groups to the full constructor, which range-checks them and wraps failures
 * in XMLProcessorException. The Z is matched but not captured, so it changes neither the stored
 * fields nor the output. toString writes the fields back, adding a zone only for a non-zero
 * offset.
 */
package it.zalvador.chimaera.xml.types;

import it.zalvador.chimaera.xml.XMLProcessorException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ISOTime implements SimpleType
{
	private static final String FRACTION_MASK = "000000000";
	private static final int FRACTION_MASK_LENGTH = FRACTION_MASK.length();
	/**
	 * Z and a numeric offset may both appear, in that order, as in "10:10:20Z+10:00".
	 */
	private static final Pattern pattern = 
		Pattern.compile(
        ( "(\\d\\d):(\\d\\d):(\\d\\d)" + // timePart: 00:00:00
        		"(\\.(\\d+))?" + // optional fractions of seconds	            
        		"Z?" // utc designator
        		) + "(([+-])(\\d\\d):(\\d\\d))?" // optional timezone specifier
	            /* expected	sub-group
	           		hours		1
	        		minutes		2
	        		seconds		3
		           	fractions	5
		            
		           	zone spec	6
		           	sign		7
		           	hours		8
		           	minutes		9
	         */);
	                
	private int hours;
	private int minutes;
	private int seconds;
	private int timeZoneHours;
	private int timeZoneMinutes;
	/**
	 * Fraction scaled to nine digits, so ".5" is stored as 500000000.
	 */
	private int fractionsOfSeconds;
	/**
	 * True for "+" and for the constructors that take no zone.
	 */
	private boolean plusTZSign;
	
	public ISOTime (String hh, String mm, String ss)
	{
		this(	hh, mm, ss,
				Constants.ZERO, // fractions of seconds 
				true, // plusTZSign
				Constants.ZERO_ZERO, // TZ hours
				Constants.ZERO_ZERO // TZ minutes
				);
	}

	public ISOTime(String hh, String mm, String ss, String ff)
	{
		this(	hh, mm, ss, ff,
				true, // plusTZSign
				Constants.ZERO_ZERO, // TZ hours
				Constants.ZERO_ZERO // TZ minutes
				);
	}
	
	/**
	 * Values are assigned only after every check passes, and parse errors and range errors alike
	 * become XMLProcessorException. Hour 24 is allowed only as 24:00:00 with no fraction, and
	 * offsets go up to 14:00.
	 */
	public ISOTime(String hh, String mm, String ss, String ff,
						boolean plusTZSign, String tzhh, String tzmm)
	{
		int h = 0, m = 0, s = 0; // timePart
		int f = 0;	// timePart
		int tzh = 0, tzm = 0; // timezonePart
		
		try
		{
			try {
				h = Integer.parseInt (hh);							
				m = Integer.parseInt (mm);
				s = Integer.parseInt (ss);
	
				// Fraction digits are right-padded and cut to 9 digits, giving a fixed scale: "05"
				// becomes 050000000, and digits past the 9th are dropped.
				f = Integer.parseInt(
						(ff + FRACTION_MASK)
							.substring(0, FRACTION_MASK_LENGTH));
	
				tzh	= Integer.parseInt (tzhh);					
				tzm	= Integer.parseInt (tzmm);
			}
			catch (NumberFormatException e){
				throw new IllegalArgumentException ("Non numeric value specified for ISOTime");
			}	
			
			if (h < 0 || h > 24)
				throw new IllegalArgumentException ("Invalid hours value");
			else if (m < 0 || m > 59)
				throw new IllegalArgumentException ("Invalid minutes value");
			else if (s < 0 || s > 59)
				throw new IllegalArgumentException ("Invalid seconds value");
			else if (h == 24 && (m != 0 || s != 0 || f != 0))
				throw new IllegalArgumentException ("Invalid ISOTime expression");
			//timezone part		
			else if (tzh < 0 || tzh > 14)
				throw new IllegalArgumentException ("Invalid timezone hours value");
			else if (tzm < 0 || tzm > 59)
				throw new IllegalArgumentException ("Invalid timezone minutes value");
			else if (tzh == 14 && tzm != 0)
				throw new IllegalArgumentException ("Invalid timezone expression");
		}
		catch(Exception e)
		{
			throw new XMLProcessorException ("Error occurred while defining ISOTime", e);
		}	
		
		hours=h;
		minutes=m;
		seconds=s;
		fractionsOfSeconds=f;
		
		this.plusTZSign = plusTZSign;
		
		timeZoneHours=tzh;
		timeZoneMinutes=tzm;		
	}	
	
	/**
	 * The format argument is ignored.
	 */
	public static ISOTime parse(String string, String format)
	{
		return parse(string);
	}
	
	/**
	 * Returns null for null input; otherwise the whole string must match the pattern.
	 */
	public static ISOTime parse(String string)
	{
		if (string == null) return null;	

		Matcher matcher = pattern.matcher (string);
		if (!matcher.matches()) 
			throw new XMLProcessorException("Unrecognized format for type ISOTime: " + string);							
		
		// Group 6 null means no zone; group 4 null means no fraction. With a zone but no fraction,
		// "0" is passed as the fraction.
		if (matcher.group(6) == null)
			if (matcher.group(4) == null) 
				return new ISOTime(
						matcher.group(1), matcher.group(2), matcher.group(3) 
						);
			else
				return new ISOTime(
						matcher.group(1), matcher.group(2), matcher.group(3), 
						matcher.group(5)
						);
		else
			return new ISOTime(
					matcher.group(1), matcher.group(2), matcher.group(3), 
					matcher.group(5) == null ? Constants.ZERO : matcher.group(5),
					matcher.group(7).equals(Constants.PLUS),
					matcher.group(8), matcher.group(9)
					);
	}
			
	
	/**
	 * A zero offset prints nothing, so "+00:00" input comes back without a zone. A non-zero offset
	 * is written after a Z, as in "Z+10:00", and a fraction as nine digits.
	 */
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		
		stringBuilder
			.append(hours < 10 ? "0"+hours : hours)
			.append(Constants.HOUR_SEPARATOR)
			.append(minutes < 10 ? "0"+minutes : minutes)
			.append(Constants.HOUR_SEPARATOR)
			.append(seconds < 10 ? "0"+seconds : seconds)
			.append(fractionsOfSeconds > 0 ? Constants.DOT+String.format("%0" + FRACTION_MASK_LENGTH + "d", fractionsOfSeconds) : "")
			.append(timeZoneHours == 0 && timeZoneMinutes == 0 ?
					""
					:
					Constants.UTC_DESIGNATOR_SYMBOL
					+ (plusTZSign ? Constants.PLUS : Constants.MINUS)
					+ (timeZoneHours < 10 ? "0"+timeZoneHours : timeZoneHours)
					+ Constants.HOUR_SEPARATOR
					+ (timeZoneMinutes < 10 ? "0"+timeZoneMinutes : timeZoneMinutes)
									)
			;
		
		return stringBuilder.toString();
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
	
	public int getFractionsOfSeconds()
	{
		return fractionsOfSeconds;
	}
	
	public boolean isPlusTZSign()
	{
		return plusTZSign;
	}
	
	/**
	 * Always unsigned; the sign is read from isPlusTZSign.
	 */
	public int getTimeZoneHours()
	{
		return timeZoneHours;
	}
	
	public int getTimeZoneMinutes()
	{
		return timeZoneMinutes;
	}
	
    
	/**
	 * Prints sample parses covering no fraction, a fraction, Z, a zero offset, and Z followed by
	 * an offset.
	 */
	public static void main(String[] args) throws Exception
	{
		System.out.println(parse("10:10:20").toString());
		System.out.println(parse("10:10:20.543543").toString());
		System.out.println(parse("10:10:20.543543Z").toString());
		System.out.println(parse("10:10:20.543543+00:00").toString());
		System.out.println(parse("10:10:20.543543Z+10:00").toString());
	}
}
