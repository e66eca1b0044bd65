/*
 * Text helpers for the NoEmptyTags output: deleting elements that hold only whitespace, repeated
 * until none remain, and dropping whitespace-only lines.
 */
package it.zalvador.chimaera.formatting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Utils {

    /**
     * The backreference makes the closing tag match the opening name; the opening tag may carry
     * attributes.
     */
    private static final Pattern EMPTY_TAG_PATTERN = Pattern.compile("<\\s*([A-z0-9_\\-:]+)[^>]*>[\\s\\n\\r]*</\\1>", Pattern.MULTILINE);

    /**
     * Matches a whitespace-only line together with its newline, so a blank last line without one
     * stays.
     */
    private static final Pattern EMPTY_LINES_PATTERN = Pattern.compile("^[\\t\\r\\s]*\\n", Pattern.MULTILINE);

    public static String deleteEmptyTags(String xml) {

        boolean found;
        // Passes repeat because emptying children can empty the parent, e.g. "<a><b></b></a>"
        // becomes "<a></a>" and then "".
        do {
            final Matcher matcher = EMPTY_TAG_PATTERN.matcher(xml);
            final StringBuffer stringBuffer = new StringBuffer();
            found = false;
            while (matcher.find()) {
                matcher.appendReplacement(stringBuffer, "");
                found = true;
            }
            matcher.appendTail(stringBuffer);
            xml = stringBuffer.toString();
        } while (found);

        return xml;
    }

    public static String removeEmptyLines(String inputString) {
        return EMPTY_LINES_PATTERN.matcher(inputString).replaceAll("");
    }

}
