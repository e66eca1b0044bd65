/*
 * Builds reflection metadata for one bean class that maps XML paths to annotated fields, then
 * converts text values and injects them into bean instances. The constructor decides whether the
 * class is a simple value type. Otherwise it reads the Root and Namespaces annotations and walks
 * the declared fields. Element fields are keyed by root path plus element path, and Attribute
 * fields by owning tag path and then attribute name, with mirror maps that have namespace prefixes
 * stripped. FieldMetadata does the parse-and-set for one field, and FieldMetadataExt wraps a
 * multi-valued element field so that only records in the current slice are injected.
 */
package it.zalvador.chimaera.xml;

import it.zalvador.chimaera.xml.markers.Attribute;
import it.zalvador.chimaera.xml.markers.Element;
import it.zalvador.chimaera.xml.markers.Namespaces;
import it.zalvador.chimaera.xml.markers.Root;
import it.zalvador.chimaera.xml.types.ISODateTime;
import it.zalvador.chimaera.xml.types.SimpleType;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

class ClassMetadata<T> implements Serializable
{

	private static final long serialVersionUID = -7893287470783418790L;

	/**
	 * Built from the shared constants as "/@", the marker that splits an Attribute value into tag
	 * sub-path and attribute name.
	 */
	private static final String ATTRIBUTE_SEPARATOR = Constants.XPATH_SEPARATOR + Constants.ATTRIBUTE_QUALIFIER;

	private static final int ATTRIBUTE_SEPARATOR_LEN = ATTRIBUTE_SEPARATOR.length();

	private Class<T> clz;

	/**
	 * When true, _buildMetadata returns at once, so rootPath, noPrefixesRootPath and every path
	 * map stay null or empty.
	 */
	private boolean isSimpleType;

	private boolean isRootAnnotated;

	/**
	 * Value of the Root annotation, or the class's simple name; every element and attribute key
	 * starts with it.
	 */
	private String rootPath;

	private String noPrefixesRootPath;

	/**
	 * One map per string of the Namespaces annotation, keyed by the text after "=" with the text
	 * before it as value.
	 */
	private List<Map<String, String>> namespaces;

	/**
	 * Keyed by full path, e.g. root "a" with Element value "b" gives "a/b"; an empty Element value
	 * maps the field to the root path itself.
	 */
	private Map<String, FieldMetadata> elements;

	private Map<String, FieldMetadata> noPrefixesElements;

	/**
	 * Outer key is the owning tag path, inner key the attribute name; attributes on the same tag
	 * share one inner map.
	 */
	private Map<String, Map<String, FieldMetadata>> attributes;

	private Map<String, Map<String, FieldMetadata>> noPrefixesAttributes;

	private boolean hasAttributes;

	/**
	 * Parsers cached per pattern string and shared by all date fields of this class that use the
	 * same pattern.
	 */
	private Map<String, SimpleDateFormat> dateFormats;

	public ClassMetadata(Class<T> clz)
	{
		this.clz = clz;
		isSimpleType = _isSimpleType(clz);
		namespaces = new ArrayList<Map<String, String>>();
		elements = new HashMap<String, ClassMetadata<T>.FieldMetadata>();
		noPrefixesElements = new HashMap<String, ClassMetadata<T>.FieldMetadata>();
		attributes = new HashMap<String, Map<String, ClassMetadata<T>.FieldMetadata>>();
		noPrefixesAttributes = new HashMap<String, Map<String, ClassMetadata<T>.FieldMetadata>>();
		hasAttributes = false;
		dateFormats = new HashMap<String, SimpleDateFormat>();
		// Runs last because it fills the maps created above.
		_buildMetadata();
	}

	private void _buildMetadata()
	{
		if (isSimpleType)
			return;

		// Root-annotation status is read only for non-simple classes.
		isRootAnnotated = clz.isAnnotationPresent(Root.class);
		rootPath = (isRootAnnotated ? clz.getAnnotation(Root.class).value() : clz.getSimpleName());

		if (clz.isAnnotationPresent(Namespaces.class))
		{
			for (String namespacesString : clz.getAnnotation(Namespaces.class).value())
			{
				namespaces.add(unpackNamespacesString(namespacesString));
			}
		}

		// Only fields declared on this class are scanned, not inherited ones; setAccessible lets
		// private fields be read and set later.
		for (Field field : clz.getDeclaredFields())
		{
			field.setAccessible(true);
			// A field carrying both annotations is treated only as an Element.
			if (field.isAnnotationPresent(Element.class))
			{
				Element elementAnnotation = field.getAnnotation(Element.class);
				String annotationValue = elementAnnotation.value();
				String annotationFormat = elementAnnotation.format();
				// Two fields resolving to the same path leave only the later one in the map.
				elements.put(rootPath + (StringUtils.isEmpty(annotationValue) ? StringUtils.EMPTY : Constants.XPATH_SEPARATOR + annotationValue),
						new FieldMetadata(field, annotationFormat));
			}
			else if (field.isAnnotationPresent(Attribute.class))
			{
				Attribute attributeAnnotation = field.getAnnotation(Attribute.class);
				String annotationValue = attributeAnnotation.value();
				String annotationFormat = attributeAnnotation.format();
				String attributePath;
				String attributeName;
				// An empty Attribute value puts an attribute named after the Java field on the
				// root tag.
				if (StringUtils.isEmpty(annotationValue))
				{
					attributePath = rootPath;
					attributeName = field.getName();
				}
				else
				{
					int pos;
					// Without "/@" the whole value is an attribute name on the root tag.
					if ((pos = annotationValue.indexOf(ATTRIBUTE_SEPARATOR)) == -1)
					{
						attributePath = rootPath;
						attributeName = annotationValue;
					}
					else
					{
						// E.g. "x/y/@id": pos is 3, sub-path "x/y" gives tag path root+"/x/y" and
						// name "id"; "/@id" gives an empty sub-path, so the attribute sits on the
						// root.
						String attributeSubPath = annotationValue.substring(0, pos);
						attributePath = rootPath + (StringUtils.isEmpty(attributeSubPath) ? StringUtils.EMPTY : Constants.XPATH_SEPARATOR + attributeSubPath);
						attributeName = annotationValue.substring(pos + ATTRIBUTE_SEPARATOR_LEN);
					}
				}
				// A repeated attribute name on the same tag replaces the earlier field.
				if (attributes.containsKey(attributePath))
				{
					attributes.get(attributePath).put(attributeName, new FieldMetadata(field, annotationFormat));
				}
				else
				{
					hasAttributes = true;
					Map<String, ClassMetadata<T>.FieldMetadata> attributesOnTag = new HashMap<String, ClassMetadata<T>.FieldMetadata>();
					attributesOnTag.put(attributeName, new FieldMetadata(field, annotationFormat));
					attributes.put(attributePath, attributesOnTag);
				}
			}
		}

		/* Create elements and attributes maps with namespaces prefixes removed */

		noPrefixesRootPath = Utils.removeNamespacesPrefixes(rootPath);

		// The stripped-key maps point to the same FieldMetadata objects as the prefixed maps, so
		// both views share field handling.
		for (String key : elements.keySet())
			noPrefixesElements.put(Utils.removeNamespacesPrefixes(key),	elements.get(key));
		
		for (String key : attributes.keySet())
			noPrefixesAttributes.put(Utils.removeNamespacesPrefixes(key), attributes.get(key));
	}

	/**
	 * Compares exact classes, so subclasses of the listed types do not count; SimpleType is
	 * matched only as a directly declared interface.
	 */
	private boolean _isSimpleType(Class<?> clz)
	{
		if (clz == String.class || clz.isPrimitive() || clz == Integer.class || clz == Long.class || clz == Short.class
				|| clz == BigInteger.class || clz == Float.class || clz == Double.class || clz == BigDecimal.class || clz == Boolean.class
				|| clz == Byte.class || clz == Date.class || clz == Calendar.class || clz == Timestamp.class
				|| implementsInterface(clz, SimpleType.class))
			return true;
		else
			return false;
	}

	/**
	 * Splits on whitespace, e.g. "p=x q" gives {"x"->"p", "q"->""}.
	 */
	private Map<String, String> unpackNamespacesString(String packedNamespaces)
	{
		String[] namespacesWithPrefix = packedNamespaces.split("\\s+");
		Map<String, String> unpackedNamespaces = new HashMap<String, String>();
		for (String namespaceWithPrefix : namespacesWithPrefix)
		{
			int pos;
			// When "=" is missing, pos is -1 and substring(0) keeps the whole token as key with an
			// empty value.
			if ((pos = namespaceWithPrefix.indexOf(Constants.NAMESPACE_PREFIX_SEPARATOR)) == -1)
				unpackedNamespaces.put(namespaceWithPrefix.substring(pos + 1), StringUtils.EMPTY);
			else
				unpackedNamespaces.put(namespaceWithPrefix.substring(pos + 1), namespaceWithPrefix.substring(0, pos));
		}
		return unpackedNamespaces;
	}

	/**
	 * Checks only interfaces declared directly by clz, not those of superclasses or
	 * superinterfaces.
	 */
	private boolean implementsInterface(Class<?> clz, Class<?> clzInterface)
	{
		for (Class<?> interf : clz.getInterfaces())
		{
			if (interf == clzInterface)
				return true;
		}
		return false;
	}

	public T createInstance() throws XMLProcessorException
	{
		try
		{
			// Needs an accessible no-argument constructor; any failure is wrapped in
			// XMLProcessorException.
			return clz.newInstance();
		}
		catch (Exception e)
		{
			throw new XMLProcessorException("Error creating new instance of class " + clz.getCanonicalName(), e);
		}
	}

	public boolean isRootAnnotated()
	{
		return isRootAnnotated;
	}

	public String getRootPath(boolean usePathsWithPrefixes)
	{
		return usePathsWithPrefixes ? rootPath : noPrefixesRootPath;
	}

	public List<Map<String, String>> getNamespaces()
	{
		return namespaces;
	}

	/**
	 * Returns the live map, so getFieldMetadataExt's replacements show up in maps already handed
	 * out.
	 */
	public Map<String, FieldMetadata> getElementsMap(boolean usePathsWithPrefixes)
	{
		return usePathsWithPrefixes ?  elements : noPrefixesElements;
	}

	public Map<String, Map<String, FieldMetadata>> getAttributesMap(boolean usePathsWithPrefixes)
	{
		return usePathsWithPrefixes ?  attributes : noPrefixesAttributes;
	}

	public boolean hasAttributes()
	{
		return hasAttributes;
	}
	
	/**
	 * Replaces the metadata of the named element field with a sliced version,
	 * or resets the slicing status if it is already sliced.
	 */
	public FieldMetadataExt getFieldMetadataExt(String fieldName, int sliceSize) throws XMLProcessorException
	{
		// Matches the Java field name case-insensitively, not the XML path; with several matches,
		// the first one in HashMap iteration order wins.
		FieldMetadataExt fieldMetadataExt = null;
		
		for (String key : elements.keySet())
		{
			FieldMetadata fieldMetadata = elements.get(key);
			if (fieldMetadata.getField().getName().equalsIgnoreCase(fieldName))
			{
				// An already wrapped field is reused and restarted at slice 1 with the new size.
				if (fieldMetadata instanceof ClassMetadata.FieldMetadataExt)
				{
					fieldMetadataExt = (FieldMetadataExt)fieldMetadata;
					fieldMetadataExt.resetStatus(sliceSize);
				}
				else
				{
					// The wrapper's constructor throws if the field is not multi-valued.
					fieldMetadataExt = new FieldMetadataExt(fieldMetadata, sliceSize);
					// Replacing the value of an existing key is not a structural change, so the
					// keySet iteration can go on safely.
					elements.put(key, fieldMetadataExt);
					// Keeps the stripped-prefix view pointing at the same wrapper.
					noPrefixesElements.put(Utils.removeNamespacesPrefixes(key), fieldMetadataExt);
				}
				return fieldMetadataExt;
			}
		}
		
		throw new XMLProcessorException("No field " + fieldName + " defined for class " + clz.getCanonicalName());
	}
	
	public void resetFieldMetadata(String fieldName) throws XMLProcessorException
	{
		for (String key : elements.keySet())
		{
			FieldMetadata fieldMetadata = elements.get(key);
			if (fieldMetadata.getField().getName().equalsIgnoreCase(fieldName))
			{
				// A matching field that is not wrapped is skipped, so the loop ends in the
				// exception below.
				if (fieldMetadata instanceof ClassMetadata.FieldMetadataExt)
				{
					FieldMetadata originalFieldMetadata = ((FieldMetadataExt)fieldMetadata).getOriginalFieldMetadata();
					elements.put(key, originalFieldMetadata);
					noPrefixesElements.put(Utils.removeNamespacesPrefixes(key), originalFieldMetadata);
					return;
				}
			}
		}
		
		throw new XMLProcessorException("No field " + fieldName + " defined for class " + clz.getCanonicalName());
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/**
	 * Inner class: uses the outer _isSimpleType, implementsInterface and the dateFormats cache.
	 */
	class FieldMetadata
	{

		private Field field;

		private String format;

		private boolean isSimpleType;

		private boolean isMultiple;

		private boolean isArray;

		private boolean isList;

		private boolean isSet;

		/**
		 * Declared type for single fields; element or component type for arrays and collections.
		 */
		private Class<?> type;

		FieldMetadata(Field field, String format)
		{
			this.field = field;
			this.format = format;
			Class<?> type = field.getType();
			boolean isSimpleType = _isSimpleType(type);
			isArray = type.isArray();
			// Only these exact declared types count, so a field of another collection type is
			// treated as a single value.
			isList = (type == Collection.class || type == List.class || type == ArrayList.class);
			isSet = (type == Set.class || type == HashSet.class || type == LinkedHashSet.class);
			isMultiple = isArray || isList || isSet;
			// E.g. List<Integer> gives type Integer and isSimpleType true; int[] gives int.
			this.type = isMultiple ? getActualType(field) : type;
			this.isSimpleType = isMultiple ? _isSimpleType(this.type) : isSimpleType;
		}

		/**
		 * Copy used by FieldMetadataExt; it shares the same Field object.
		 */
		FieldMetadata(FieldMetadata referencedFieldMetadata)
		{
			field = referencedFieldMetadata.field;
			format = referencedFieldMetadata.format;
			isSimpleType = referencedFieldMetadata.isSimpleType;
			isMultiple = referencedFieldMetadata.isMultiple;
			isArray = referencedFieldMetadata.isArray;
			isList = referencedFieldMetadata.isList;
			isSet = referencedFieldMetadata.isSet;
			type = referencedFieldMetadata.type;
		}

		public void injectData(Object beanInstance, Object data) throws XMLProcessorException
		{
			try
			{
				// Strings are parsed to the field type; other objects are stored as they are.
				Object beanData = (data instanceof String ? getValueObject((String)data, format) : data);
				if (isMultiple)
				{
					if (isList)
					{
						List valueList;
						// A null list is replaced by a new ArrayList before adding; an existing
						// list is appended to.
						if ((valueList = (List)field.get(beanInstance)) == null)
						{
							valueList = new ArrayList<Object>();
							field.set(beanInstance, valueList);
						}
						valueList.add(beanData);
					}
					else if (isSet)
					{
						Set valueSet;
						if ((valueSet = (Set)field.get(beanInstance)) == null)
						{
							// LinkedHashSet keeps insertion order and drops duplicate values.
							valueSet = new LinkedHashSet<Object>();
							field.set(beanInstance, valueSet);
						}
						valueSet.add(beanData);
					}
					else if (isArray)
					{
						// Arrays are grown by copying, e.g. existing [1,2] plus a single 3 gives a
						// new array of length 3; a parsed byte[] adds all of its items.
						Object valueArray = field.get(beanInstance);
						int valueArrayLen = (valueArray == null ? 0 : Array.getLength(valueArray));
						Object newValueArray;
						// A null value reaches here as null, and the resulting exception is
						// wrapped by the catch below.
						if (beanData.getClass().isArray())
						{
							int beanDataItems = Array.getLength(beanData);
							newValueArray = Array.newInstance(type, valueArrayLen + beanDataItems);
							if (valueArray != null)
								System.arraycopy(valueArray, 0, newValueArray, 0, valueArrayLen);
							System.arraycopy(beanData, 0, newValueArray, valueArrayLen, beanDataItems);
						}
						else
						{
							newValueArray = Array.newInstance(type, valueArrayLen + 1);
							// The new item goes at the last index, and the old items are copied in
							// front of it.
							Array.set(newValueArray, valueArrayLen, beanData);
							if (valueArray != null)
								System.arraycopy(valueArray, 0, newValueArray, 0, valueArrayLen);
						}
						field.set(beanInstance, newValueArray);
					}
				}
				else
				{
					field.set(beanInstance, beanData);
				}
			}
			catch (Exception e)
			{
				throw new XMLProcessorException("Error injecting data into field " + field.getName() + " of class " + field.getDeclaringClass().getCanonicalName(), e);
			}
		}

		private Object getValueObject(String value, String format) throws XMLProcessorException
		{
			// Null is returned unchanged, and String values are not trimmed.
			if (value == null || type == String.class)
				return value;
			// Trimming lets whitespace around numbers, booleans and dates pass parsing.
			value = value.trim();
			try
			{
				if (type == Integer.class || type == Integer.TYPE)
					return Integer.parseInt(value);
				if (type == Float.class || type == Float.TYPE)
					return Float.parseFloat(value);
				if (type == Long.class || type == Long.TYPE)
					return Long.parseLong(value);
				if (type == Double.class || type == Double.TYPE)
					return Double.parseDouble(value);
				if (type == BigInteger.class)
					return new BigInteger(value);
				if (type == BigDecimal.class)
					return new BigDecimal(value);
				if (type == Short.class || type == Short.TYPE)
					return Short.parseShort(value);
				if (type == Byte.class || type == Byte.TYPE)
				{
					// For byte arrays, type is the component type, and the whole text decodes into
					// one array that injectData then appends.
					if (isArray) /* byte[]/Byte[] extraction */
					{
						try
						{
							// A format of "base64" in any case selects Base64; anything else is
							// decoded as hex.
							Object bytes = (format.equalsIgnoreCase("base64") ? 
												new Base64().decode(value) :
										    	new Hex().decode(value));
								
							// byte[] is returned as is; for Byte[] it is boxed element by element.
							return (type == Byte.TYPE ? bytes : ArrayUtils.toObject((byte[])bytes));
						}
						catch (DecoderException e)
						{
							throw new XMLProcessorException("Unsupported byte format (" + value + ") for field " + field.getName() + " of class " + field.getDeclaringClass().getCanonicalName(), e);
						}
					}
					else
					{
						return Byte.parseByte(value);
					}
				}
				if (type == Boolean.class || type == Boolean.TYPE)
					/* "true", "yes" and "1" are read as true, anything else as false */
					return ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value) ? Boolean.TRUE : Boolean.FALSE);
		
		
				if (type == Date.class || type == Calendar.class || type == Timestamp.class) // TODO: do something on locale?
				{
					try
					{
						// A custom pattern applies only to Date fields; Calendar and Timestamp
						// always take the ISO path.
						if (StringUtils.isNotBlank(format) && type == Date.class)
						{
							/* If a custom date format has been specified, that one is used */
							SimpleDateFormat simpleDateFormat;
							if (ClassMetadata.this.dateFormats.containsKey(format))
							{
								simpleDateFormat = ClassMetadata.this.dateFormats.get(format);
							}
							else
							{
								simpleDateFormat = new SimpleDateFormat(format);
								ClassMetadata.this.dateFormats.put(format, simpleDateFormat);
							}
							
							// A parse failure is caught below and reported as an unsupported date
							// format.
							return simpleDateFormat.parse(value);
						}
						else
						{
							/* Otherwise dates are assumed to be normalized/extended ISO 8601 dates */
							ISODateTime isoDateTime = ISODateTime.parse(value);
							if (type == Date.class)
								return isoDateTime.toDate();
							if (type == Calendar.class)
								return isoDateTime.toCalendar();
							if (type == Timestamp.class)
								return isoDateTime.toTimestamp();
						}
					}
					catch (Exception e)
					{
						throw new XMLProcessorException("Unsupported date format (" + value + ") for field " + field.getName() + " of class " + field.getDeclaringClass().getCanonicalName(), e);
					}
				}
		
				if (implementsInterface(type, SimpleType.class))
				{
					/* If all preceding tests failed, try to invoke a static method parse(String) */
	
					try
					{
						// getMethod finds only public methods, and invoking with a null target
						// requires parse to be static.
						Method staticParseStringMethod = type.getMethod("parse", String.class);
						staticParseStringMethod.setAccessible(true);
						return staticParseStringMethod.invoke(null, value);
					}
					catch (Exception e)
					{
						throw new XMLProcessorException("Error trying to invoke static method parse on class " + type.getCanonicalName() + " for field " + field.getName() + " of class " + field.getDeclaringClass().getCanonicalName(), e);
					}
				}
			}
			catch (RuntimeException e)
			{
				// Runtime parse failures such as NumberFormatException are wrapped with the
				// offending value.
				throw new XMLProcessorException("Error converting value (" + value + ") to simple type for field " + field.getName() + " of class " + field.getDeclaringClass().getCanonicalName(), e);
			}

			/* None of the previous cases succeeded: exception time */
			throw new XMLProcessorException("Unsupported data type (" + type.getSimpleName() + ") for field " + field.getName() + " of class " + field.getDeclaringClass().getCanonicalName());
		}

		/**
		 * Takes the first type argument, e.g. Set<String> gives String, or the array component
		 * type; a raw collection throws. A parameterized argument such as List<List<String>> is
		 * not a Class, so the cast throws ClassCastException.
		 */
		private Class<?> getActualType(Field field)
		{
			Type type = field.getGenericType();
			if (type instanceof ParameterizedType)
				return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
			if (field.getType().isArray())
				return field.getType().getComponentType();
			throw new XMLProcessorException("The field " + field.getName() + " of class " + field.getDeclaringClass().getCanonicalName()
					+ " is a supported collection type but doesn't specify a contained objects' class");
		}

		public Field getField()
		{
			return field;
		}

		public Class<?> getBaseType()
		{
			return type;
		}

		public boolean isSimpleType()
		{
			return isSimpleType;
		}

		public boolean isMultiple()
		{
			return isMultiple;
		}

		@Override
		public String toString()
		{
			return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
		}
	}
	
	/**
	 * Slice n of size s admits records (n-1)*s+1 to n*s, e.g. size 10, slice 2 admits records 11
	 * to 20.
	 */
	class FieldMetadataExt extends FieldMetadata
	{
		private FieldMetadata originalFieldMetadata;
		
		/* Slicing data */
		
		private int sliceSize;
		
		private int sliceNo;
		
		private int currentRecordNo;
		
		private int sliceStartRecordNo;
		
		private int sliceEndRecordNo;
		
		private boolean hasOtherSlices;
		
		FieldMetadataExt(FieldMetadata originalFieldMetadata, int sliceSize) throws XMLProcessorException
		{
			super(originalFieldMetadata);
			// Runs before the multi-valued check, so a single-valued field is rejected only after
			// the slice counters are set.
			resetStatus(sliceSize);
			this.originalFieldMetadata = originalFieldMetadata;
			if (!originalFieldMetadata.isMultiple)
				throw new XMLProcessorException("Field " + getField().getName() + " of class " + clz.getCanonicalName() + " is not defined to contain multiple instances");
		}
		
		@Override
		public void injectData(Object beanInstance, Object data) throws XMLProcessorException
		{
			// Every call counts, including skipped ones; with size 10 on slice 1, the 11th record
			// sets hasOtherSlices and is dropped.
			currentRecordNo++;
			hasOtherSlices = (currentRecordNo > sliceEndRecordNo);
			if (currentRecordNo < sliceStartRecordNo || currentRecordNo > sliceEndRecordNo)
				return;
			else
				super.injectData(beanInstance, data);
		}
		
		public void setSliceSize(int sliceSize) throws XMLProcessorException
		{
			if (sliceSize <= 0)
				throw new XMLProcessorException("Slice size must be greater than 0");
			
			this.sliceSize = sliceSize;
			// Only the end moves, e.g. start 11 and size 5 give end 15; the start keeps the old
			// slice size.
			sliceEndRecordNo = sliceStartRecordNo + sliceSize - 1;
		}
		
		public int getSliceSize()
		{
			return sliceSize;
		}
		
		public boolean hasOtherSlices()
		{
			return hasOtherSlices;
		}
		
		FieldMetadata getOriginalFieldMetadata()
		{
			return originalFieldMetadata;
		}
		
		/**
		 * Allowed only after a pass that saw a record beyond the window; the counter restarts at
		 * 0, so the data must be injected again from record 1.
		 */
		public void nextSlice()
		{
			if (!hasOtherSlices)
				throw new XMLProcessorException("No other data slice available");
			
			sliceNo++;
			updateSlice();
		}
		
		void resetStatus(int sliceSize)
		{
			hasOtherSlices = false;
			this.sliceSize = sliceSize;
			// Back to slice 1, with the window recomputed from the given size.
			sliceNo = 1;
			updateSlice();
			
		}
		
		private void updateSlice()
		{
			currentRecordNo = 0;
			// E.g. sliceNo 3 and size 4 give start 9 and end 12.
			sliceStartRecordNo = (sliceNo - 1) * sliceSize + 1;
			sliceEndRecordNo = sliceNo * sliceSize;
		}

		@Override
		public String toString()
		{
			return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
		}
		
	}
	
	/**
	 * It doesn't include attribute details.
	 */
	class FieldMetadataAndPaths
	{
		private FieldMetadata fieldMetadata;
		
		/**
		 * Only the path with prefixes is kept alongside the field metadata.
		 */
		private String pathWithPrefixes;
		
		public FieldMetadataAndPaths(FieldMetadata fieldMetadata, String pathWithPrefixes)
		{
			this.fieldMetadata = fieldMetadata;
			this.pathWithPrefixes = pathWithPrefixes;
		}

		public FieldMetadata getFieldMetadata()
		{
			return fieldMetadata;
		}

		public String getPathWithPrefixes()
		{
			return pathWithPrefixes;
		}
		
		@Override
		public String toString()
		{
			return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
		}
	}
}
