package it.zalvador.chimaera.formatting;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * a date/timestamp renderer supporting iso date and datetime formatting or fallback to default toString()
 */
class TimestampDateFormatRenderer extends AbstractFormatRenderer {

    private static final SimpleDateFormat ISO_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private static final SimpleDateFormat ISO_DATE = new SimpleDateFormat("yyyy-MM-dd");

    public String toString(final Object o, final String formatName) {
        if (formatName.equalsIgnoreCase("isodate")) {
            return ISO_DATE.format((Date) o);
        }
        else if (formatName.equalsIgnoreCase("isodatetime")) {
            return dateToIsoDateTime((Date) o);
        }
        else {
            return toString(o);
        }

    }

    private String dateToIsoDateTime(final Date date) {
        // SimpleDateFormat writes the zone offset as "+0100" at index 23; inserting at 26 gives
        // "+01:00".
        return new StringBuffer(ISO_DATE_TIME.format(date)).insert(26, ':').toString();
    }

}
