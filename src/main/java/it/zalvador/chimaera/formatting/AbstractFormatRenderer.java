/*
 * Base for the StringTemplate attribute renderers: the plain toString is fixed to the object's own
 * toString, and subclasses supply the variant that takes a format name.
 */
package it.zalvador.chimaera.formatting;

import org.antlr.stringtemplate.AttributeRenderer;
import org.apache.log4j.Logger;

public abstract class AbstractFormatRenderer implements AttributeRenderer {
    /**
     * Package-visible, so the renderer subclasses log through it.
     */
    static final Logger logger = Logger.getLogger(AbstractFormatRenderer.class);

    public final String toString(Object object) {
        return object.toString();
    }

    abstract public String toString(Object o, String formatName);

}
