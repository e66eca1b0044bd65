/*
 * Marks a class for Formatter, naming its StringTemplate group file relative to its package.
 */
package it.zalvador.chimaera.formatting.markers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlOutput {
    public  String template();
}
