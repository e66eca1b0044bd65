/*
 * Renders byte[] template attributes: "base64" gives Base64 text, and "cms" parses the bytes as
 * CMS signed data and decodes the embedded content as UTF-8. Other format names fall back to the
 * plain toString.
 */
package it.zalvador.chimaera.formatting;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;

/**
 * a renderer for byte arrays supporting base64 encoding and CMS unsigning
 */
class ByteArrayFormatRenderer extends AbstractFormatRenderer {

    private static final Base64 BASE64_ENCODER = new Base64();

    private static final String UTF8 = "utf-8";

    @Override
    public String toString(final Object object, final String formatName) {

        if (formatName.equalsIgnoreCase("base64")) {

            return BASE64_ENCODER.encodeToString((byte[]) object);

        }
        else if (formatName.equalsIgnoreCase("cms")) {

            try {
                // Only the encapsulated content is read here; the signer information is not looked
                // at.
                final CMSSignedData cms = new CMSSignedData(((byte[]) object));
                // Detached data has no signed content, so the getContent call on it fails and ends
                // in the catch below, as does a failed cast.
                final CMSProcessableByteArray cmsBytes = (CMSProcessableByteArray) cms.getSignedContent();
                return new String((byte[]) cmsBytes.getContent(), UTF8);

            }
            catch (final Exception  e) {
                // Errors become a marker string, so one bad attribute still lets the rest of the
                // template render.
                logger.error("Error unsigning CMS content", e);
                return "<Error unsigning CMS content>";
            }
        }
        else {
            return toString(object);
        }

    }

    public static void main(String[] args) {
        Object o = null;
        byte[] bs = (byte[]) o;
        System.out.println(bs);
    }
}
