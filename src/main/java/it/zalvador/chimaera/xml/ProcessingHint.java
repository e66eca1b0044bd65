/*
 * Two named processing hints that carry no data of their own.
 */
package it.zalvador.chimaera.xml;

public enum ProcessingHint
{

	REMOVE_NAMESPACES, 
	
	SHALLOW_MAPPING
	
}
