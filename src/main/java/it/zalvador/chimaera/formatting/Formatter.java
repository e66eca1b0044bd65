/*
 * Turns an object into text through a StringTemplate group file named by the XmlOutput annotation
 * on its class. The template name is resolved once per class and cached, and its directory,
 * relative to the package path, is added to a shared group loader so the library can load further
 * groups from it. Each call builds a new group from the resource, registers the type renderers,
 * sets the object as attribute "model" and renders "templateMain", either to a string or to a
 * Writer. The NoEmptyTags variants then strip empty elements and blank lines.
 */
package it.zalvador.chimaera.formatting;

import it.zalvador.chimaera.formatting.markers.XmlOutput;
import it.zalvador.chimaera.formatting.stringtemplate.AdditiveCommonGroupLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.antlr.stringtemplate.AttributeRenderer;
import org.antlr.stringtemplate.AutoIndentWriter;
import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;

public class Formatter {

    public static final String TEMPLATE_MAIN_NAME = "templateMain";

    public static final String ATTRIBUTE_MODEL_NAME = "model";

    private static final AttributeRenderer TIMESTAMPDATE_ATTRIBUTE_RENDERER = new TimestampDateFormatRenderer();
    private static final AttributeRenderer BYTEARRAY_ATTRIBUTE_RENDERER = new ByteArrayFormatRenderer();
    private static final AttributeRenderer BIGDECIMAL_ATTRIBUTE_RENDERER = new BigDecimalFormatRenderer();
    private static final AttributeRenderer STRING_ATTRIBUTE_RENDERER = new StringFormatRenderer();

    private static final String DIR_SEPARATOR = "/";

    /**
     * Only annotated classes are stored; classes without XmlOutput are checked again on every
     * call.
     */
    private Map<Class, String> templatesCache = new HashMap<Class, String>();

    /**
     * registerGroupLoader sets a static loader, so among several Formatter instances the one that
     * last added a new directory is the one in effect.
     */
    private AdditiveCommonGroupLoader additiveCommonGroupLoader = new AdditiveCommonGroupLoader();

    public String formatXml(final Object bean) {

        // Returns null for classes without XmlOutput.
        final String templateName = getXmlTemplateNameForClass(bean.getClass());

        if (templateName == null) {
            return null;
        }

        // Class.getResourceAsStream resolves the name relative to the bean's package unless it
        // starts with a slash; a missing resource gives a null stream, and the InputStreamReader
        // constructor then throws NullPointerException.
        final StringTemplateGroup stringTemplateGroup = new StringTemplateGroup(new InputStreamReader(bean.getClass().getResourceAsStream(templateName)),
                        DefaultTemplateLexer.class);

        return doFormatting(stringTemplateGroup, bean);

    }

    public void formatXml(final Writer writer, final Object bean) throws IOException {

        // Same resolution as the string variant, but an unannotated bean writes nothing.
        final String templateName = getXmlTemplateNameForClass(bean.getClass());

        if (templateName == null) {
            return;
        }

        final StringTemplateGroup stringTemplateGroup = new StringTemplateGroup(new InputStreamReader(bean.getClass().getResourceAsStream(templateName)),
                        DefaultTemplateLexer.class);
        // Output passes through an AutoIndentWriter wrapped around the caller's writer; the
        // caller's writer is not closed here.
        doFormatting(writer, stringTemplateGroup, bean);

    }

    public String formatXmlNoEmptyTags(Object bean) {
        // Blank lines are removed after empty tags, because deleting tags leaves the lines they
        // stood on empty. Beans without XmlOutput yield null, as in formatXml.
        final String xml = formatXml(bean);
        return xml == null ? null : Utils.removeEmptyLines(Utils.deleteEmptyTags(xml));
    }



    public void formatXmlNoEmptyTags(Writer writer, Object bean) throws IOException {
        final String xml = formatXmlNoEmptyTags(bean);
        // Nothing is written for unannotated beans.
        if (xml != null) {
            writer.write(xml);
        }
    }

    private <T> String getXmlTemplateNameForClass(final Class<T> clz) {

        if (templatesCache.containsKey(clz)) {
            return templatesCache.get(clz);
        }

        if (clz.isAnnotationPresent(XmlOutput.class)) {

            final String templateName = clz.getAnnotation(XmlOutput.class).template();
            String templateDir;
            final String clzDir = clz.getPackage().getName().replace('.', '/');
            int pos;
            // The part before the last slash is appended, e.g. package a.b with template
            // "xml/v1/order.stg" adds directory "a/b/xml/v1"; a bare name adds "a/b".
            if ((pos = templateName.lastIndexOf(DIR_SEPARATOR)) != -1) {
                templateDir = new StringBuilder(clzDir).append(DIR_SEPARATOR).append(templateName.substring(0, pos)).toString();
            }
            else {
                templateDir = clzDir;
            }

            // The loader is registered again only when a directory is new; it is the same object,
            // whose directory list has just grown.
            if (additiveCommonGroupLoader.addDirIfNotAlreadyAdded(templateDir)) {
                StringTemplateGroup.registerGroupLoader(additiveCommonGroupLoader);
            }

            // The name is cached only after its directory has been added, so a cache hit implies
            // the loader already knows the directory.
            templatesCache.put(clz, templateName);
            return templateName;
        }
        else {
            return null;
        }
    }

    private void registerRenderers(final StringTemplateGroup stringTemplateGroup) {
        // Timestamp is registered apart from Date because StringTemplate matches renderers by the
        // attribute's exact class.
        stringTemplateGroup.registerRenderer(Timestamp.class, TIMESTAMPDATE_ATTRIBUTE_RENDERER);
        stringTemplateGroup.registerRenderer(byte[].class, BYTEARRAY_ATTRIBUTE_RENDERER);
        stringTemplateGroup.registerRenderer(Date.class, TIMESTAMPDATE_ATTRIBUTE_RENDERER);
        stringTemplateGroup.registerRenderer(BigDecimal.class, BIGDECIMAL_ATTRIBUTE_RENDERER);
        stringTemplateGroup.registerRenderer(String.class, STRING_ATTRIBUTE_RENDERER);
    }

    private String doFormatting(final StringTemplateGroup stringTemplateGroup, final Object bean) {

        registerRenderers(stringTemplateGroup);

        // The definition itself is used, not a new instance; this works because the group, and so
        // the definition, is built fresh for every call.
        final StringTemplate stringTemplate = stringTemplateGroup.getTemplateDefinition(TEMPLATE_MAIN_NAME);
        stringTemplate.setAttribute(ATTRIBUTE_MODEL_NAME, bean);
        return stringTemplate.toString();
    }

    private void doFormatting(final Writer writer, final StringTemplateGroup stringTemplateGroup, final Object bean) throws IOException {

        registerRenderers(stringTemplateGroup);

        final StringTemplate stringTemplate = stringTemplateGroup.getTemplateDefinition(TEMPLATE_MAIN_NAME);
        stringTemplate.setAttribute(ATTRIBUTE_MODEL_NAME, bean);
        stringTemplate.write(new AutoIndentWriter(writer));
    }

}
