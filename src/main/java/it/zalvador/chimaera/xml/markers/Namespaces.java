/*
 * Runtime-visible type annotation holding a list of strings, empty by default.
 */
package it.zalvador.chimaera.xml.markers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Namespaces
{
	String[] value() default {};
}
