package it.zalvador.chimaera.xml;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Utility class to manage namespaces on XPath expressions
 */
class Utils
{
        /* REGEXP for XPath expression where it is found a namespace expression */
        private final static String NAMESPACE_PREFIXES_REGEXP = "([^%1%2@]+)%2".replace("%1", "/").replace("%2", ":");

        /* pattern, ready to be used, built from the above regexp */
        private final static Pattern NAMESPACE_PREFIXES_PATTERN = Pattern.compile(NAMESPACE_PREFIXES_REGEXP);
        
        /*
         * Remove namespaces expressions from a path
         */       
        public static String removeNamespacesPrefixes(String path)
        {
                // Every run of characters other than '/', ':' and '@' that ends in ':' is dropped, so
                // "a:order/b:id/@c:ref" becomes "order/id/@ref".
                return NAMESPACE_PREFIXES_PATTERN.matcher(path).replaceAll("");
        }
        
        /*
         * Remap namespaces prefixes in the path, basing on a old->new
         * prefix map
         */
        public static String remapNamespacesPrefixes(String path, Map<String, String> prefixesFromToMap)
        {
                Matcher matcher = NAMESPACE_PREFIXES_PATTERN.matcher(path);
                StringBuffer stringBuffer = new StringBuffer();
 
                String replacement;
                // Prefixes missing from the map are left as found, so "x:a/z:b" with {x=y} gives
                // "y:a/z:b". The mapped value goes through appendReplacement, which treats '$' and
                // '\' specially.
                while(matcher.find())
                if((replacement = prefixesFromToMap.get(matcher.group(1))) != null)
                matcher.appendReplacement(stringBuffer, replacement+":");
                matcher.appendTail(stringBuffer);
                
                return stringBuffer.toString();
        }
}
