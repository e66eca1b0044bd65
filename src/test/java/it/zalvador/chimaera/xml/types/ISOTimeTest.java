package it.zalvador.chimaera.xml.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ISOTimeTest
{
	@Test
	public void parsesFractionAndOffset()
	{
		ISOTime time = ISOTime.parse("10:10:20.5-05:30");
		assertEquals("10:10:20.5Z-05:30", time.toString());
	}
}
