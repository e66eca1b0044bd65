/*
 * Shared tokens for path keys and for parsing namespace and attribute annotation values.
 */
package it.zalvador.chimaera.xml;

public interface Constants
{
	public static final String XPATH_SEPARATOR = "/";
	
	public static final String NAMESPACE_SEPARATOR = ":";
	
	public static final String NAMESPACE_PREFIX_SEPARATOR = "=";
	
	public static final String ATTRIBUTE_QUALIFIER = "@";
}
