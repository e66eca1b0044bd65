/*
 * Marker interface with no members, implemented by the ISO date-time and time value classes.
 */
package it.zalvador.chimaera.xml.types;

public interface SimpleType
{
}
