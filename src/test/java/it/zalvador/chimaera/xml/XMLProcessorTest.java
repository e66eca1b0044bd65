/*
 * Tests XMLProcessor mapping XML onto beans marked with Root, Attribute, Element and Namespaces.
 * The cases cover scalar, date, byte-array, nested-bean, list, set and array fields, and namespace
 * matching by URI with prefix remapping or removal. They also cover shallow mapping, a shared
 * ClassMetadataStorage and reading a list field in slices. Path-mapping queries are checked too;
 * these can only be answered after a process call has recorded the prefixes seen in the XML.
 */
package it.zalvador.chimaera.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.zalvador.chimaera.xml.markers.Attribute;
import it.zalvador.chimaera.xml.markers.Element;
import it.zalvador.chimaera.xml.markers.Namespaces;
import it.zalvador.chimaera.xml.markers.Root;
import it.zalvador.chimaera.xml.types.ISODateTime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class XMLProcessorTest
{
	@Root("order")
	public static class Order
	{
		@Attribute("id") int id;
		@Attribute("header/@code") String code;
		@Element("header/customer") String customer;
		@Element("header/count") Integer count;
		@Element("total") BigDecimal total;
		@Element("paid") boolean paid;
		@Element("created") Date created;
		/**
		 * The format gives the date pattern for this field only, while the other dates use the
		 * processor's default parsing.
		 */
		@Element(value = "due", format = "dd/MM/yyyy") Date due;
		@Element("shipped") Calendar shipped;
		@Element("stamp") Timestamp stamp;
		/**
		 * With format base64 the text is Base64-decoded, whereas hash has no format and goes
		 * through the default byte-array rule.
		 */
		@Element(value = "sig", format = "base64") byte[] sig;
		@Element("hash") byte[] hash;
		@Element("at") ISODateTime at;
		@Element("address") Address address;
		@Element("line") List<Line> lines;
		/**
		 * The assertion at 366 compares the set as a list, so the set must keep document order.
		 */
		@Element("tags/tag") Set<String> tags;
		@Element("codes/code") int[] codes;
	}

	@Root("address")
	public static class Address
	{
		@Element("city") String city;
	}

	@Root("line")
	public static class Line
	{
		@Attribute("sku") String sku;
		@Element("qty") int qty;
	}

	/**
	 * The prefix a is bound to urn:x here, and matching goes by URI, so a document using any other
	 * prefix for urn:x still maps (see 378).
	 */
	@Root("a:doc")
	@Namespaces("a=urn:x")
	public static class NsDoc
	{
		@Element("a:hdr/a:id") String id;
		@Attribute("a:hdr/@code") String code;
		@Attribute("a:hdr/@a:ref") String ref;
	}

	@Root("a:list")
	@Namespaces("a=urn:x")
	public static class NsList
	{
		@Element("a:entry") List<NsEntry> entries;
	}

	@Root("a:entry")
	@Namespaces("a=urn:x")
	public static class NsEntry
	{
		@Element("a:qty") int qty;
	}

	@Root("batch")
	public static class Batch
	{
		@Element("name") String name;
		@Element("item") List<String> items;
	}

	static InputStream resource(String name)
	{
		return XMLProcessorTest.class.getResourceAsStream(name);
	}

	/**
	 * Wraps inline XML text as a UTF-8 byte stream.
	 */
	static InputStream xml(String text)
	{
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void processMapsEverySupportedFieldType() throws Exception
	{
		Order order = new XMLProcessor().process(resource("order.xml"), Order.class);

		assertEquals(42, order.id);
		assertEquals("H1", order.code);
		assertEquals("ACME", order.customer);
		assertEquals(Integer.valueOf(3), order.count);
		assertEquals(new BigDecimal("12.50"), order.total);
		assertTrue(order.paid);
		assertEquals(Instant.parse("2024-01-15T10:20:30Z").toEpochMilli(), order.created.getTime());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31"), order.due);
		assertEquals(Instant.parse("2024-01-15T09:20:30Z").toEpochMilli(), order.shipped.getTimeInMillis());
		// A half-second fraction is kept in full as 500000000 nanos.
		assertEquals(500000000, order.stamp.getNanos());
		assertEquals(Instant.parse("2024-01-15T10:20:30.5Z").toEpochMilli(), order.stamp.getTime());
		assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), order.sig);
		assertArrayEquals(new byte[] { (byte) 0xca, (byte) 0xfe }, order.hash);
		assertEquals("2024-02-29T23:59:59Z", order.at.toString());
		assertEquals("Rome", order.address.city);
		assertEquals(2, order.lines.size());
		assertEquals("B", order.lines.get(1).sku);
		assertEquals(2, order.lines.get(1).qty);
		assertEquals(List.of("x", "y"), List.copyOf(order.tags));
		assertArrayEquals(new int[] { 7, 8 }, order.codes);

		// Text that is not a number in a BigDecimal field surfaces as XMLProcessorException.
		assertThrows(XMLProcessorException.class,
				() -> new XMLProcessor().process(xml("<order><total>abc</total></order>"), Order.class));
	}

	@Test
	public void namespacesAreMatchedAndPrefixesRemapped()
	{
		XMLProcessor processor = new XMLProcessor();
		assertEquals("1", processor.process(xml("<a:doc xmlns:a='urn:x'><a:hdr><a:id>1</a:id></a:hdr></a:doc>"), NsDoc.class).id);
		assertEquals("2", processor.process(xml("<b:doc xmlns:b='urn:x'><b:hdr><b:id>2</b:id></b:hdr></b:doc>"), NsDoc.class).id);
		// Although the last document used prefix b, the matched namespaces map urn:x back to the
		// class's own prefix a.
		assertEquals(Map.of("urn:x", "a"), processor.getClassMatchedNamespaces());
		// An unqualified doc has no urn:x namespace, so the root does not match and processing
		// throws.
		assertThrows(XMLProcessorException.class,
				() -> processor.process(xml("<doc><hdr><id>3</id></hdr></doc>"), NsDoc.class));
	}

	@Test
	public void removeNamespacesIgnoresPrefixesAndUris()
	{
		XMLProcessor processor = new XMLProcessor();
		// With REMOVE_NAMESPACES both the foreign URI and the prefix c are ignored, no
		// matched-namespace map is kept, and full paths are reported without prefixes.
		NsDoc doc = processor.process(xml("<c:doc xmlns:c='urn:other'><c:hdr code='K'><c:id>4</c:id></c:hdr></c:doc>"), NsDoc.class,
				ProcessingHint.REMOVE_NAMESPACES);
		assertEquals("4", doc.id);
		assertEquals("K", doc.code);
		assertNull(processor.getClassMatchedNamespaces());
		assertEquals(List.of("doc/hdr/@ref"), processor.getFullPathMappingsFor(NsDoc.class, "ref"));
	}

	@Test
	public void shallowMappingGivesEmptyRootInstance()
	{
		// SHALLOW_MAPPING returns a root instance with no fields set, so the int stays 0 and the
		// object fields stay null.
		Order order = new XMLProcessor().process(resource("order.xml"), Order.class, ProcessingHint.SHALLOW_MAPPING);
		assertEquals(0, order.id);
		assertNull(order.customer);
		assertNull(order.lines);
	}

	@Test
	public void processorUsesSharedMetadataStorage()
	{
		ClassMetadataStorage storage = new ClassMetadataStorage();
		// The storage is filled up front for all four bean classes, and a null class is rejected
		// with XMLProcessorException.
		storage.addMetadata(Order.class, Address.class, Line.class, Batch.class);
		Order order = new XMLProcessor(storage).process(resource("order.xml"), Order.class);
		assertEquals("A", order.lines.get(0).sku);
		assertThrows(XMLProcessorException.class, () -> storage.addMetadata((Class<?>) null));

		// A slicing run followed by a run of another class gives the shared storage its whole field back
		XMLProcessor slicer = new XMLProcessor(storage);
		slicer.processDataSlice(resource("batch.xml"), Batch.class, Batch.class, "items", 2);
		slicer.process(xml("<doc/>"), NsDoc.class, ProcessingHint.REMOVE_NAMESPACES);
		Batch batch = new XMLProcessor(storage).process(resource("batch.xml"), Batch.class);
		// All three items come back, so no slice size of two is left in the shared storage.
		assertEquals(List.of("1", "2", "3"), batch.items);
	}

	@Test
	public void dataSlicesAreProcessedInTurn()
	{
		XMLProcessor processor = new XMLProcessor();
		// Arguments are the input, root class, class owning the field, field name and slice size;
		// the first slice holds two items, while other fields such as name are read in full.
		Batch first = processor.processDataSlice(resource("batch.xml"), Batch.class, Batch.class, "items", 2);
		assertEquals(List.of("1", "2"), first.items);
		assertEquals("b", first.name);
		assertTrue(processor.dataSliceHasNext());

		// Each slice call reads a fresh stream, so three items with a size of two give slices of
		// two and then one.
		Batch second = processor.processNextDataSlice(resource("batch.xml"));
		assertEquals(List.of("3"), second.items);
		assertFalse(processor.dataSliceHasNext());
		// Asking for a slice after the last one throws rather than returning an empty bean.
		assertThrows(XMLProcessorException.class, () -> processor.processNextDataSlice(resource("batch.xml")));

		assertThrows(XMLProcessorException.class,
				() -> processor.processDataSlice(resource("batch.xml"), Batch.class, Batch.class, "name", 2));
	}

	@Test
	public void pathMappingsUseTheXmlPrefixes()
	{
		XMLProcessor processor = new XMLProcessor();
		// No document has been processed yet, so no prefixes are known and the lookup throws.
		assertThrows(XMLProcessorException.class, () -> processor.getShortPathMappingFor(NsDoc.class, "id"));

		processor.process(xml("<b:doc xmlns:b='urn:x'><b:hdr code='C'><b:id>7</b:id></b:hdr></b:doc>"), NsDoc.class);
		// Short paths are relative to the root and use the prefix b from the processed XML; an
		// unprefixed attribute stays as @code while a prefixed one becomes @b:ref.
		assertEquals("b:hdr/b:id", processor.getShortPathMappingFor(NsDoc.class, "id"));
		assertEquals("b:hdr/@code", processor.getShortPathMappingFor(NsDoc.class, "code"));
		// Full paths begin with the root element itself.
		assertEquals(List.of("b:doc/b:hdr/b:id"), processor.getFullPathMappingsFor(NsDoc.class, "id"));
		assertEquals(List.of("b:doc/b:hdr/@code"), processor.getFullPathMappingsFor(NsDoc.class, "code"));
		assertEquals("b:hdr/@b:ref", processor.getShortPathMappingFor(NsDoc.class, "ref"));
	}

	@Test
	public void fullPathOfFieldOfBeanHeldInList()
	{
		XMLProcessor processor = new XMLProcessor();
		// The path for a field of a bean held in a list runs through the list element, giving
		// list, entry and then qty.
		processor.process(xml("<b:list xmlns:b='urn:x'><b:entry><b:qty>2</b:qty></b:entry></b:list>"), NsList.class);
		assertEquals(List.of("b:list/b:entry/b:qty"), processor.getFullPathMappingsFor(NsEntry.class, "qty"));

		// Order's address is left out of the XML, so Address has no mapping to walk into
		XMLProcessor orders = new XMLProcessor();
		// Even without an address element, Line's full path is still found through the line list.
		orders.process(xml("<order><line><qty>2</qty></line></order>"), Order.class);
		assertEquals(List.of("order/line/qty"), orders.getFullPathMappingsFor(Line.class, "qty"));
	}
}
