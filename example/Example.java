/*
 * Reads an order XML resource into annotated beans with XMLProcessor, then renders the Order
 * through the template named by its XmlOutput marker and prints the text. Root names the element
 * each class maps to, and Attribute and Element give paths relative to it. The getters expose the
 * parsed fields for the template to read.
 */
import it.zalvador.chimaera.formatting.Formatter;
import it.zalvador.chimaera.formatting.markers.XmlOutput;
import it.zalvador.chimaera.xml.XMLProcessor;
import it.zalvador.chimaera.xml.markers.Attribute;
import it.zalvador.chimaera.xml.markers.Element;
import it.zalvador.chimaera.xml.markers.Root;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Reads order.xml into annotated beans and prints them rendered through order.stg.
 */
public class Example {

    @Root("order")
    @XmlOutput(template = "order.stg")
    public static class Order {
        @Attribute("id")
        private String id;

        @Element("date")
        private Date date;

        /**
         * Each repeated line element becomes one Line bean, filled through the mappings declared
         * on Line.
         */
        @Element("line")
        private List<Line> lines;

        public String getId() {
            return id;
        }

        public Date getDate() {
            return date;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    @Root("line")
    public static class Line {
        @Element("product")
        private String product;

        @Element("price")
        private BigDecimal price;

        public String getProduct() {
            return product;
        }

        public BigDecimal getPrice() {
            return price;
        }
    }

    public static void main(String[] args) {
        // The resource is resolved relative to Example's package, and the result is a fully
        // populated Order instance.
        final Order order = new XMLProcessor().process(Example.class.getResourceAsStream("order.xml"), Order.class);
        // formatXml chooses its template from the XmlOutput marker on the bean's class.
        System.out.println(new Formatter().formatXml(order));
    }
}
