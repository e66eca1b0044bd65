/*
 * Runtime-visible type annotation whose single string value must always be given.
 */
package it.zalvador.chimaera.xml.markers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Root
{
	String value();
}
