/*
 * Tests ISODateTime parsing, its string form, and its conversion to Date and Timestamp. The offset
 * is applied to reach UTC millis, the fraction is kept down to nanos with its leading zeros, and
 * impossible calendar dates are rejected. A Date field read through XMLProcessor must agree with
 * the parsed value.
 */
package it.zalvador.chimaera.xml.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.zalvador.chimaera.xml.XMLProcessor;
import it.zalvador.chimaera.xml.XMLProcessorException;
import it.zalvador.chimaera.xml.markers.Element;
import it.zalvador.chimaera.xml.markers.Root;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class ISODateTimeTest
{
	@Root("event")
	public static class Event
	{
		@Element("at") Date at;
	}

	@Test
	public void parsesAndConvertsWithOffset()
	{
		// With a +02:00 offset the local time 12:30:45.5 equals 10:30:45.5 in UTC, which is the
		// expected instant.
		ISODateTime dateTime = ISODateTime.parse("2024-03-10T12:30:45.5+02:00");
		long expected = Instant.parse("2024-03-10T10:30:45.5Z").toEpochMilli();

		// The string form pads the fraction to eighteen digits and keeps the offset as written.
		assertEquals("2024-03-10T12:30:45.500000000000000000+02:00", dateTime.toString());
		assertEquals(expected, dateTime.toDate().getTime());
		Timestamp timestamp = dateTime.toTimestamp();
		assertEquals(expected, timestamp.getTime());
		// Date millis hold only the 500 ms, while getNanos returns the full fraction, 500000000.
		assertEquals(500000000, timestamp.getNanos());

		// February 29 in a year that is not a leap year is rejected with XMLProcessorException.
		assertThrows(XMLProcessorException.class, () -> ISODateTime.parse("2023-02-29T00:00:00"));
	}

	@Test
	public void fractionKeepsItsLeadingZeros()
	{
		// A fraction of .045 must stay 45 ms rather than 450, so leading zeros cannot be dropped.
		ISODateTime dateTime = ISODateTime.parse("2024-01-01T00:00:00.045Z");
		long expected = Instant.parse("2024-01-01T00:00:00.045Z").toEpochMilli();

		assertEquals(expected, dateTime.toDate().getTime());
		assertEquals(45000000, dateTime.toTimestamp().getNanos());
		assertEquals("2024-01-01T00:00:00.045000000000000000Z", dateTime.toString());

		Event event = new XMLProcessor().process(new ByteArrayInputStream(
				"<event><at>2024-01-01T00:00:00.045Z</at></event>".getBytes(StandardCharsets.UTF_8)), Event.class);
		assertEquals(expected, event.at.getTime());
	}
}
