/*
 * Checks ByteArrayFormatRenderer's formats: base64 encodes the bytes, cms extracts the content
 * carried in a CMS signed-data message, and bytes that are not CMS give an error string.
 */
package it.zalvador.chimaera.formatting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.jupiter.api.Test;

public class ByteArrayFormatRendererTest {

    @Test
    public void rendersBase64AndCmsContent() throws Exception {
        final ByteArrayFormatRenderer renderer = new ByteArrayFormatRenderer();
        final byte[] text = "signed text".getBytes(StandardCharsets.UTF_8);
        // Passing true encapsulates the text inside the encoded message, and no signer is added
        // before generate.
        final byte[] cms = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(text), true).getEncoded();

        assertEquals("c2lnbmVkIHRleHQ=", renderer.toString(text, "base64"));
        // The CMS and cms cases at 105 and 106 both work, so the format name is matched without
        // regard to case.
        assertEquals("signed text", renderer.toString(cms, "CMS"));
        assertEquals("<Error unsigning CMS content>", renderer.toString(text, "cms"));
    }
}
