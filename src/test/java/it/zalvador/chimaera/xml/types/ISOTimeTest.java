/*
 * Tests ISOTime parsing of times with a fraction and an offset, and its string form, which pads
 * the fraction to nine digits and writes any offset after a Z.
 */
package it.zalvador.chimaera.xml.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.zalvador.chimaera.xml.XMLProcessorException;

import org.junit.jupiter.api.Test;

public class ISOTimeTest
{
	@Test
	public void parsesFractionAndOffset()
	{
		ISOTime time = ISOTime.parse("10:10:20.5-05:30");
		assertEquals("10:10:20.500000000Z-05:30", time.toString());
	}

	@Test
	public void keepsOffsetWithoutFractionAndLeadingZeros()
	{
		ISOTime time = ISOTime.parse("10:10:20+05:00");
		assertEquals(5, time.getTimeZoneHours());
		assertEquals("10:10:20Z+05:00", time.toString());

		assertEquals("10:10:20.050000000", ISOTime.parse("10:10:20.05").toString());
		// .5 and .500 both give the same fraction, so trailing zeros do not change the value.
		assertEquals(ISOTime.parse("10:10:20.5").getFractionsOfSeconds(), ISOTime.parse("10:10:20.500").getFractionsOfSeconds());

		// Non-digit hour text passed to the constructor is rejected with XMLProcessorException.
		assertThrows(XMLProcessorException.class, () -> new ISOTime("ab", "00", "00"));
	}
}
