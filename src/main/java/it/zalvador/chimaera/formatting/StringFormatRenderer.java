package it.zalvador.chimaera.formatting;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * a string renderer supporting xml escaping or fallback to default toString()
 */
class StringFormatRenderer extends AbstractFormatRenderer {

    public String toString(final Object o, final String formatName) {
        if (formatName.equalsIgnoreCase("xml")) {
            return StringEscapeUtils.escapeXml((String) o);
        }
        else {
            return toString(o);
        }
    }

}
