package it.zalvador.chimaera.formatting;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * a date/timestamp renderer supporting iso date and datetime formatting or fallback to default toString()
 */
class TimestampDateFormatRenderer extends AbstractFormatRenderer {

    // SimpleDateFormat is not thread-safe, so each thread gets its own.
    private static final ThreadLocal<SimpleDateFormat> ISO_DATE_TIME = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));

    private static final ThreadLocal<SimpleDateFormat> ISO_DATE = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    public String toString(final Object o, final String formatName) {
        if (formatName.equalsIgnoreCase("isodate")) {
            return ISO_DATE.get().format((Date) o);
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
        return new StringBuffer(ISO_DATE_TIME.get().format(date)).insert(26, ':').toString();
    }

}
