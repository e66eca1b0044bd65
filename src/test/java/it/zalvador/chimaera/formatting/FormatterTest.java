/*
 * Exercises Formatter on beans marked with XmlOutput, where the template reads the bean's getters:
 * dates and timestamps come out in ISO forms, BigDecimal with eight decimals, and strings
 * XML-escaped. It also checks that the String and Writer variants give the same text and that
 * unmarked objects give null or write nothing. Other tests cover formatXmlNoEmptyTags dropping
 * empty elements and TimestampDateFormatRenderer staying consistent under concurrent use.
 */
package it.zalvador.chimaera.formatting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.zalvador.chimaera.formatting.markers.XmlOutput;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

public class FormatterTest {

    /**
     * The getters return fixed values so the rendered output can be asserted exactly, and only the
     * note varies between tests.
     */
    @XmlOutput(template = "xml/invoice.stg")
    public static class Invoice {
        private final String note;

        public Invoice(String note) {
            this.note = note;
        }

        /**
         * GregorianCalendar months are zero-based, so 0 is the first month.
         */
        public Date getDate() {
            return new GregorianCalendar(2024, 0, 15).getTime();
        }

        public Timestamp getStamp() {
            // The timestamp is built in the JVM default time zone, so its rendered offset varies;
            // the regex at 171 accepts any sign and offset.
            return new Timestamp(new GregorianCalendar(2024, 0, 15, 10, 20, 30).getTimeInMillis());
        }

        public BigDecimal getAmount() {
            return new BigDecimal("1.5");
        }

        public String getNote() {
            return note;
        }
    }

    /**
     * The subclass carries its own XmlOutput, and the test at 232 shows that template is used
     * instead of the parent's.
     */
    @XmlOutput(template = "xml/v1/invoice.stg")
    public static class InvoiceV1 extends Invoice {
        public InvoiceV1() {
            super(null);
        }
    }

    @Test
    public void formatsThroughGroupFileWithSupergroup() throws Exception {
        final Formatter formatter = new Formatter();
        final String xml = formatter.formatXml(new Invoice("Tea & <biscuits>"));

        assertTrue(xml.startsWith("<invoice date=\"2024-01-15\">"), xml);
        assertTrue(xml.matches("(?s).*<stamp>2024-01-15T10:20:30\\.000[+-]\\d\\d:\\d\\d</stamp>.*"), xml);
        // An amount of 1.5 is written as 1.50000000, with eight fraction digits.
        assertTrue(xml.contains("<amount>1.50000000</amount>"), xml);
        // The ampersand and angle brackets in the note are escaped as entities inside the element.
        assertTrue(xml.contains("<note>Tea &amp; &lt;biscuits&gt;</note>"), xml);

        final StringWriter writer = new StringWriter();
        formatter.formatXml(writer, new Invoice("Tea & <biscuits>"));
        assertEquals(xml, writer.toString());

        // A plain String has no XmlOutput marker, so no template applies and the result is null.
        assertNull(formatter.formatXml("not annotated"));
    }

    @Test
    public void formatXmlNoEmptyTagsDropsEmptyElementsAndTheirLines() {
        // An empty note yields an empty element, which is removed together with its line, so the
        // amount line is followed directly by the closing tag.
        final String xml = new Formatter().formatXmlNoEmptyTags(new Invoice(""));

        assertTrue(xml.contains("<amount>1.50000000</amount>\n</invoice>"), xml);
        assertNull(new Formatter().formatXmlNoEmptyTags("not annotated"));
    }

    @Test
    public void formatXmlNoEmptyTagsWritesToWriter() throws Exception {
        final Formatter formatter = new Formatter();
        final StringWriter writer = new StringWriter();
        formatter.formatXmlNoEmptyTags(writer, new Invoice(""));

        assertEquals(formatter.formatXmlNoEmptyTags(new Invoice("")), writer.toString());

        // For an unmarked object the Writer variant writes nothing, so the writer still holds only
        // the first output.
        formatter.formatXmlNoEmptyTags(writer, "not annotated");
        assertEquals(formatter.formatXmlNoEmptyTags(new Invoice("")), writer.toString());
    }

    @Test
    public void datesRenderAlikeFromConcurrentThreads() throws Exception {
        // One renderer is shared by all threads, and the expected strings are computed
        // single-threaded first so they can serve as the baseline.
        final TimestampDateFormatRenderer renderer = new TimestampDateFormatRenderer();
        final List<Date> dates = new ArrayList<>();
        final List<String> expected = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            // 86400000 ms is one day, so the dates start 9000 days after the epoch and step by
            // 98765432 ms, about 27.4 hours, giving varied times of day.
            dates.add(new Date(86400000L * 9000 + i * 98765432L));
            expected.add(renderer.toString(dates.get(i), "isodatetime") + renderer.toString(dates.get(i), "isodate"));
        }

        final ExecutorService executor = Executors.newFixedThreadPool(4);
        final List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // Each task compares all 2000 dates and returns false at the first mismatch;
            // result.get also rethrows any exception from a task.
            results.add(executor.submit(() -> {
                for (int i = 0; i < dates.size(); i++) {
                    if (!expected.get(i).equals(renderer.toString(dates.get(i), "isodatetime") + renderer.toString(dates.get(i), "isodate"))) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (final Future<Boolean> result : results) {
            assertTrue(result.get());
        }
        executor.shutdown();
    }

    @Test
    public void groupFileTwoFoldersDeepFindsItsSupergroup() {
        assertEquals("<invoice><total>1.50000000</total></invoice>", new Formatter().formatXml(new InvoiceV1()));
    }
}
