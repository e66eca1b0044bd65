/*
 * Shared string pieces used to write ISO date and time text, plus a UTC time zone that ISODateTime
 * applies when building calendars.
 */
package it.zalvador.chimaera.xml.types;

import java.util.TimeZone;

interface Constants
{
	String UTC_DESIGNATOR_SYMBOL	= "Z";
	String PLUS						= "+";
	String MINUS					= "-";
	String ZERO						= "0";
	String ZERO_ZERO				= "00";
	String DATE_SEPARATOR			= "-";
	String HOUR_SEPARATOR			= ":";
	String DATE_TIME_SEPARATOR		= "T";
	String DOT						= ".";

	TimeZone TIMEZONE_UTC			= TimeZone.getTimeZone("UTC");
}
