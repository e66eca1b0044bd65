/*
 * Renders BigDecimal template attributes: the "currency" format (case-insensitive) gives eight
 * fixed decimals, and any other format falls back to the plain toString.
 */
package it.zalvador.chimaera.formatting;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * a decimal renderer supporting currency formatting or fallback to default toString()
 */
class BigDecimalFormatRenderer extends AbstractFormatRenderer {

    /**
     * US symbols keep a dot as decimal separator whatever the default locale, e.g. 1.5 renders as
     * "1.50000000".
     */
    private static final DecimalFormat CURRENCY = new DecimalFormat("0.00000000", new DecimalFormatSymbols(Locale.US));

    public String toString(final Object o, final String formatName) {
        if (formatName.equalsIgnoreCase("currency")) {
            return CURRENCY.format((BigDecimal) o);
        }
        else {
            return toString(o);
        }
    }

}
