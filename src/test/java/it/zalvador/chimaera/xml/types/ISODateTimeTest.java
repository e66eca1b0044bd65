package it.zalvador.chimaera.xml.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.zalvador.chimaera.xml.XMLProcessorException;

import java.sql.Timestamp;
import java.time.Instant;

import org.junit.jupiter.api.Test;

public class ISODateTimeTest
{
	@Test
	public void parsesAndConvertsWithOffset()
	{
		ISODateTime dateTime = ISODateTime.parse("2024-03-10T12:30:45.5+02:00");
		long expected = Instant.parse("2024-03-10T10:30:45.5Z").toEpochMilli();

		assertEquals("2024-03-10T12:30:45.500000000000000000+02:00", dateTime.toString());
		assertEquals(expected, dateTime.toDate().getTime());
		Timestamp timestamp = dateTime.toTimestamp();
		assertEquals(expected, timestamp.getTime());
		assertEquals(500000000, timestamp.getNanos());

		assertThrows(XMLProcessorException.class, () -> ISODateTime.parse("2023-02-29T00:00:00"));
	}
}
