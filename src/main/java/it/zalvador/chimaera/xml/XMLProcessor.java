package it.zalvador.chimaera.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This is the core Chimaera class, which expose required methods to
 * handle XML data maping and processing
 */
public class XMLProcessor
{
	// the actual XML Pull Parser factory
	private static XmlPullParserFactory xppFactory;
	// is the above factory available?
	private static boolean isXppFactoryAvailable;

	// this initialization is done only once at class loading time
	static
	{
		// Runs once per class load. An XMLProcessorException thrown here surfaces as
		// ExceptionInInitializerError, and the class stays unusable afterwards.
		checkXMLPullParserFactory();
	}

	/* supports different pull parser implementations */
	private final static void checkXMLPullParserFactory() throws XMLProcessorException
	{
		try
		{
			// The factory class is probed by name. If it is absent, MXParser is constructed
			// directly instead, and setup fails only when neither class can be loaded.
			Class.forName("org.xmlpull.v1.XmlPullParserFactory");
			isXppFactoryAvailable = true;
		}
		catch(ClassNotFoundException exc)
		{
			isXppFactoryAvailable = false;
			
			try
			{
				Class.forName("org.xmlpull.mxp1.MXParser");
			}
			catch(ClassNotFoundException exc2)
			{
				throw new XMLProcessorException("No XML pull parser available", exc2);
			}		
		}
		
		if(isXppFactoryAvailable)
		try
		{
			/* Set the parser implementation from system property. If not set, use the default one */
			xppFactory = XmlPullParserFactory.newInstance(System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);
			/* Support namespaces processing */
			xppFactory.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		}
		catch(XmlPullParserException exc)
		{
			throw new XMLProcessorException("Error calling XML pull parser factory", exc);				
		}
	}
	
	/* 
	 * Gets the XML pull parser
	 */
	private final static XmlPullParser getXMLPullParser(InputStream inputStream) throws XMLProcessorException
	{
		// Each call returns a new parser bound to the given stream and decoded as UTF-8.
		try
		{
			// instantiate appropriate XML pull parser
			final XmlPullParser parser = isXppFactoryAvailable ? xppFactory.newPullParser() : new MXParser();
			// set the incoming stream as the current parsing input stream
			parser.setInput(inputStream, "utf-8");
			
			// return the actual XML pull parser
			return parser;
		}
		catch(XmlPullParserException exc)
		{
			throw new XMLProcessorException("Error instantiating XML pull parser", exc);
		}
	}
	
	/* 
	 * The XMLPullParser instance in use 
	 */
	private XmlPullParser xpp;
	
	/* Is this object is actively slicing some data? */
	private boolean dataSliceProcessing;
	/* 
	 * The utility class which is managing the actual data slicing symantic and logic 
	 * basing on Chimaera annotations. Actually, this is made by FieldMetadataExt
	 * logic 
	 */
	private ProcessingHint[] dataSliceProcessingHints;
	/**
	 * Slice state persists between processDataSlice and processNextDataSlice calls and is cleared
	 * by resetStatus.
	 */
	private ClassMetadata.FieldMetadataExt dataSliceProcessingFieldMetadata;
	private Class dataSliceProcessingClz;
	private String dataSliceProcessingFieldName;
	/**
	 * Null until a process call starts; the mapping getters depend on this.
	 */
	private Class rootClass;
	/* 
	 * A cache for class annotations. This is very important for performance
	 * in order to avoid the use of more expensive java reflection resources 
	 */
	private Map<Class<?>, ClassMetadata<?>> classMetadataCache;
	/* do we have to process namespaces? */
	private boolean useNamespaces;
	/* do we have to remap namespaces prefixes, according to annotation on the bean class? */
	private boolean namespacePrefixRemapping;
	/* Must I do shallow mapping (creating an empty data bean?) */
	private boolean doShallowMapping;
	/* namespaces detected on the bean class, ready to be use to match read XML namespaces */
	private Map<String, String> clzAppliableNamespaces;
	/* map between XML read namespaces prefixes and corresponding ones on the bean class */
	private Map<String, String> xmlToClzPrefixMap;
	/* reverse map, useful to manage absolute paths for properties mappings */
	private Map<String, String> clzToXmlPrefixMap;
	/* 
	 * A cache for class mapping. This is useful to create and hold all class hierarchy 
	 * absolute mapping paths - i.e. XML elements chain from the main class property to
	 * other property on other data beans inside the hierachy
	 */
	private Map<Class<?>, Map<String, ClassMetadata.FieldMetadataAndPaths>> classMappingCache;
	
	/**
	 * Ctor - do some initial cache initializations 
	 */
	public XMLProcessor()
	{
		// Instance fields hold per-parse state, so concurrent use of one instance mixes runs.
		classMetadataCache = new HashMap<Class<?>, ClassMetadata<?>>();
		classMappingCache = new HashMap<Class<?>, Map<String, ClassMetadata.FieldMetadataAndPaths>>();
	}
	
	/**
	 * Ctor - take class annotations from an external class annotations cache
	 * @param classMetadataStorage
	 */
	public XMLProcessor(ClassMetadataStorage classMetadataStorage)
	{
		// Metadata created later goes into the map getData() returned. This lasts until
		// resetStatus meets an unknown class and replaces it with a new HashMap.
		classMetadataCache = classMetadataStorage.getData();
		classMappingCache = new HashMap<Class<?>, Map<String, ClassMetadata.FieldMetadataAndPaths>>();
	}
	
	/* internal method called to reset XMLProcessor status when the same instance
	   is reused to process different XML files (even different schemas, or the same ones) */
	private <T> void resetStatus(Class<T> clz)
	{
		/* reset inner metadata array list if the old processing was in data slice mode */
		if(this.dataSliceProcessing)
		{
			dataSliceProcessingFieldMetadata = null;
			dataSliceProcessingHints = null;
			
			/* reset field metadata of the container class, so that every
			 * internal caching annotation field is restored */
			if(!classMetadataCache.isEmpty() && classMetadataCache.containsKey(dataSliceProcessingClz))
			classMetadataCache.get(dataSliceProcessingClz).resetFieldMetadata(dataSliceProcessingFieldName);
			
			// These are cleared only after resetFieldMetadata above has used them. This runs before
			// the caches below may be replaced, so a shared storage gets its container class back.
			dataSliceProcessingClz = null;
			dataSliceProcessingFieldName = null;
		}
		
		/* if a destination class is different from the previous one, 
		 * re-initialize class annotations cache
		 */
		if(!classMetadataCache.isEmpty() && !classMetadataCache.containsKey(clz))
		{
			/* We have to reset class mapping cache too, because it could be different (for the same class)
			   because referenced classes could be different */
			classMetadataCache = new HashMap<Class<?>, ClassMetadata<?>>();
			// A cache that is still empty is kept; only a non-empty cache missing clz is replaced.
			classMappingCache = new HashMap<Class<?>, Map<String, ClassMetadata.FieldMetadataAndPaths>>();
		}
		
		/* reset some inner state properties */
		rootClass = null;
		// These are the defaults for every run; hints applied in doProcess override them
		// afterwards. namespacePrefixRemapping is not touched here: doNamespaceChecking sets it on
		// the first start tag when namespaces are used.
		useNamespaces = true;
		doShallowMapping = false;
		xmlToClzPrefixMap = null;		
		clzToXmlPrefixMap = null;		
		clzAppliableNamespaces = null;
	}
	
	/**
	 * Basic - direct processing of the data
	 * @param <T>
	 * @param inputStream The XML to process
	 * @param clz The bean class to be mapped
	 * @param processingHints
	 */
	public <T> T process(InputStream inputStream, Class<T> clz, ProcessingHint... processingHints) throws XMLProcessorException
	{
		// Arguments are checked before resetStatus, so a rejected call leaves the previous run's
		// state and mapping info untouched. The slice flag is cleared only after resetStatus,
		// because resetStatus reads it to undo a previous slicing run.
		if(inputStream == null)
			throw new XMLProcessorException("Undefined input stream");
		
		if(clz == null)
			throw new XMLProcessorException("Undefined mapping class");
		
		/* reset processing status */
		resetStatus(clz);
		/* set this processing as non-sliced */
		dataSliceProcessing = false;
		/* do a real processing */
		return doProcess(inputStream, clz, processingHints);
	}
	
	/**
	 * Real XML processing
	 * @param inputStream The XML to process
	 * @param clz The bean class to be mapped
	 */
	private <T> T doProcess(InputStream inputStream, Class<T> clz, ProcessingHint... processingHints) throws XMLProcessorException
	{
		/* get XML pull parser*/
		xpp = getXMLPullParser(inputStream);
		/* store bean class, can be used when other XML slices must be processed*/
		rootClass = clz;
		/* stack to keep the actual node path */
		XPathStack xpathStack = new XPathStack();
		/* get bean annotations (possibly from a cache) */
		ClassMetadata<T> clzMetaData = getClassMetadata(clz);
		/* Have namespaces already been checked?*/
		boolean namespaceChecked = false;
		/* bean to return*/
		T boundBean = null;
		/* Is current parsing position inside bean's next elements subtree ? */
		boolean isBound = false;
		
		// Hints are applied after resetStatus restored the defaults, so they affect this run only.
		// The array is null only when a caller passes null explicitly.
		if(processingHints != null)
		manageProcessingHints(processingHints);
		
		// Namespaces are checked on the first start tag only, which is the document element. The
		// check must come before getTagName, which reads the prefix maps built there. Once the
		// bean's root path opens, getMappedBean consumes that subtree through its closing tag, so
		// the next END_TAG seen here belongs to an ancestor and ends the run. Shallow mapping
		// returns at the root start tag and leaves the rest of the stream unread. Null is returned
		// when the root path never occurs.
		try
		{
			int eventType;
			/* Really parsing, finally !*/
			while(true)
			{
				/* get parsing instruction */
				if((eventType = xpp.next()) == XmlPullParser.START_TAG)
				{
					/* If we have to manage namespaces, check 
					 * required namespaces on the current XML file
					 */
					if(useNamespaces && !namespaceChecked)
					{
						/* make namespace matching checks */
						doNamespaceChecking(clzMetaData);
						/* prevent future checks on further elements */
						namespaceChecked = true;
					}		
					
					/* 
					 * Ok wait, now.. Push the starting XML element onto the
					 * path stack, and compute the current XPath
					 */					
					xpathStack.push(getTagName());
					
					/* Is the actual opened path the main bean path? */
					if((xpathStack.getCurrentPath()).equals(clzMetaData.getRootPath(useNamespaces)))
					{
						/* Have we to do shallow mapping? */
						if(doShallowMapping)
						return clzMetaData.createInstance();

						/* No, full bean mapping */
						boundBean = getMappedBean(clz);
						/* flag that we are inside the bean */
						isBound = true;
					}
				}
				
				else if(eventType == XmlPullParser.END_TAG)
				{
					/* end element. Pop element from path stack */
					xpathStack.pop();
					
					/* If we are inside bean's elements subtree, return the bean */
					if(isBound)
					return boundBean;
				}
					
				else if(eventType == XmlPullParser.END_DOCUMENT)
				/* document parsing is finished */
				return boundBean;
			}
		}
		catch(Throwable exc)
		{
			// Every failure, including Errors and an XMLProcessorException from the namespace
			// check, is wrapped in a new XMLProcessorException. The finally drops the parser in
			// every case.
			throw new XMLProcessorException("Error occurred during XML processing", exc);
		}
		finally
		{
			/* de-reference XML pull parser */
			xpp = null;
		}
	}
	
	/**
	 * Get and fill bound bean
	 * @param <T>
	 * @param clz
	 */
	@SuppressWarnings("unchecked")
	private <T> T getMappedBean(Class<T> clz) throws Exception
	{
		/* get class metadata */
		ClassMetadata<T> clzMetaData = getClassMetadata(clz);
		T boundBean = clzMetaData.createInstance();
		XPathStack xpathStack = new XPathStack();
		/* current parsing path */
		String currentPath = clzMetaData.getRootPath(useNamespaces);
		/* push the initial XML path */
		xpathStack.push(currentPath);
		
		// Entered with the parser already on the bean's start tag. eventType starts as START_TAG
		// so that tag's attributes and mapping are handled before the first next(). Every
		// START_TAG pushes one entry and every END_TAG pops one, so depth 0 is reached at the
		// bean's own end tag.
		int eventType = XmlPullParser.START_TAG;
		while(true)
		{
			/* au starting element, hold the current path onto the stack*/
			if(eventType == XmlPullParser.START_TAG)
			{
				/* did we find any attributes on current path? */
				if(clzMetaData.hasAttributes() && clzMetaData.getAttributesMap(useNamespaces).containsKey(currentPath))
				{
					/* get bean attributes map */
					Map<String, ClassMetadata<T>.FieldMetadata> attributesMapOnCurrentPath = clzMetaData.getAttributesMap(useNamespaces).get(currentPath);
					/* process present attributes on the current XML opening element */
					int attrCount = xpp.getAttributeCount();
					// Attributes without a mapped field, and mapped ones whose field is not a
					// simple type, are skipped.
					for(int i = 0; i < attrCount; i++)
					{
						/* get attribute name */
						String attributeName = xpp.getAttributeName(i);
						/* is this attribute a property on the already init'd bean? */
						if(attributesMapOnCurrentPath.containsKey(attributeName))
						{
							/* Ok. Get field metadata */
							ClassMetadata.FieldMetadata matchedField = attributesMapOnCurrentPath.get(attributeName);
							/* are we dealing with a simple data property (instead of a separated bean)?*/
							if(matchedField.isSimpleType())
							/* inject value attribute into bound bean */
							matchedField.injectData(boundBean, xpp.getAttributeValue(i));
						}
					}
				}
				
				if(clzMetaData.getElementsMap(useNamespaces).containsKey(currentPath))
				{
					ClassMetadata.FieldMetadata matchedField = clzMetaData.getElementsMap(useNamespaces).get(currentPath);
					
					// The recursive call reads the child through its end tag, so the END_TAG
					// branch below never sees it. This pop balances the push made for the child's
					// start tag.
					if(!matchedField.isSimpleType())
					{
						/* Ok. we have an element whose property is not a simple type. In
						   this case, we need to set the property value to a new bound bean retrieved
						   by XMLProcessor itself */
						matchedField.injectData(boundBean, getMappedBean(matchedField.getBaseType()));
						/* we got an entire sub-bean. So, de-stack the current path */
						xpathStack.pop();
					}
				}
			}
			
			else if(eventType == XmlPullParser.TEXT)
			{
				/* if the bean has XML namespaces, get current path expanded also with
				   namespaces elements. Get element map this way */
				if(clzMetaData.getElementsMap(useNamespaces).containsKey(currentPath))
				{
					// Every TEXT event inside a simple-typed element reaches injectData, so text
					// interrupted by a child element yields several calls.
					ClassMetadata.FieldMetadata matchedField = clzMetaData.getElementsMap(useNamespaces).get(currentPath);
				
					/* only simple-typed properties take the text value */
					if(matchedField.isSimpleType())
					/* inject actual XML-provided string value into bound bean */
					matchedField.injectData(boundBean, xpp.getText());
				}
			}
			
			else if(eventType == XmlPullParser.END_TAG)
			{
				/* xml path is to be shrinked - removed last item into the path stack */
				xpathStack.pop();
				/* do we reached the root level? */
				if(xpathStack.getDepth() == 0)
				/* yes, return bound bean */
				return boundBean;
				
				/* get the new current path */
				currentPath = xpathStack.getCurrentPath();
			}
			
			/* get the new parsing event type */
			if((eventType = xpp.next()) == XmlPullParser.START_TAG)
			{
				/* hold current path into the path stack */
				xpathStack.push(getTagName());
				/* get actual XPath */
				currentPath = xpathStack.getCurrentPath();
			}
		}		
	}
	
	/* ----- data slicing methods ----
	 * 
	 * Data slicing operates on a field, splitting its real value in more
	 * slices and mapping/processing them with different rounds of processing 
	 * 
	 */
	
	/**
	 * Get sliced data
	 * @param <T>
	 * @param inputStream
	 * @param clz The bean class to be mapped
	 * @param clzWithFieldToSlice The owner class of the field to be sliced
	 * @param fieldToSlice The field to be sliced
	 * @param sliceSize The size of the real value chunks
	 */
	public <T, V> T processDataSlice(InputStream inputStream, Class<T> clz, Class<V> clzWithFieldToSlice, 
			String fieldToSlice, int sliceSize, ProcessingHint... processingHints) throws XMLProcessorException
	{
		// Validation comes before resetStatus, so a rejected call keeps the previous slicing
		// state. resetStatus must run before the fields below are set, because it uses the old
		// values to reset the previous container class.
		if(inputStream == null)
			throw new XMLProcessorException("Undefined input stream");
		
		if(clz == null)
			throw new XMLProcessorException("Undefined mapping class");
		
		if(clzWithFieldToSlice == null)
			throw new XMLProcessorException("Undefined container class for data slicing");
		
		if(StringUtils.isBlank(fieldToSlice))
			throw new XMLProcessorException("Undefined field name for data slicing");
		
		if(sliceSize <= 0)
			throw new XMLProcessorException("Slice size must be greater than 0");
		
		/* Reset processing status */
		resetStatus(clz);
		
		/* Enable data slice processing
		 * Markthat we are doing data slicing processing*/
		this.dataSliceProcessing = true;
		/* Get field metadata, thorough the class holding the metadata of the field to slice */
		this.dataSliceProcessingFieldMetadata = getClassMetadata(clzWithFieldToSlice).getFieldMetadataExt(fieldToSlice, sliceSize);
		/* Set the class which it is referred the field to slice */
		this.dataSliceProcessingClz = clzWithFieldToSlice;
		/* Set the field name to slice */
		this.dataSliceProcessingFieldName = fieldToSlice;
		/* Set processing hints */
		this.dataSliceProcessingHints = processingHints;
		/* set field slice size*/
		dataSliceProcessingFieldMetadata.setSliceSize(sliceSize);			
		
		/* do a real processing */		
		return doProcess(inputStream, clz, processingHints);		
	}
	
	/**
	 * Detect if more slices of a previous sliced field must be processed
	 */
	public boolean dataSliceHasNext() throws XMLProcessorException
	{
		/* are we in data slice processing mode? */
		if(!dataSliceProcessing)
			throw new XMLProcessorException("No data slicing in progress");
		
		/* yes, check if there are other slices to be processed */
		return dataSliceProcessingFieldMetadata.hasOtherSlices();
	}
	
	/**
	 * Get next slice 
	 */
	@SuppressWarnings("unchecked")
	public <T> T processNextDataSlice(InputStream inputStream)
	{
		/* do we already have done a correct data slice processing (thus, 
		 * sane conditions to process slices) */
		if(!dataSliceProcessing)
			throw new XMLProcessorException("No data slicing in progress");
		
		// This throws once the slices are used up, so call dataSliceHasNext first. There is no
		// resetStatus here: caches, option flags and slice metadata from processDataSlice carry
		// over, and the stored hints are applied again. The whole document is parsed again from
		// the given stream.
		if(!dataSliceProcessingFieldMetadata.hasOtherSlices())
			throw new XMLProcessorException("No other data slice available");
		
		/* increase data slice progressive index*/
		dataSliceProcessingFieldMetadata.nextSlice();
		/* process current slice */
		return (T) doProcess(inputStream, rootClass, dataSliceProcessingHints);		
	}
	
	/* get the list of actually matched XML namspaces */
	public Map<String, String> getClassMatchedNamespaces()
	{
		// Null when namespaces are removed, when the bean class declares none, or before a
		// document's first start tag has been checked.
		return useNamespaces ? clzAppliableNamespaces : null;
	}
	
	/*
	   Mapping utility methods. They are useful to
	   map (possibly long) explicit paths, where a certain property
	   of a bean is actually mapped over the XML data.
	 */
	
	/* 
	 * This method is called from within getFullPathMappingsFor() and
	 * getShortPathMappingFor() in order to pre-compute all mappings,
	 * and store them into an internal storage, in order to allow to re-use
	 * them in further calls.
	 */
	private void fillMappingCache()
	{
		/* Get the list of all processed classes and mappings */
		for(Class<?> clz : classMetadataCache.keySet())
		{
			// For every class in the metadata cache, this builds fieldName -> path relative to
			// that class's prefixed root path. The +1 skips the '/' after the root. With root
			// "a:order", element "a:order/a:hdr/a:id" gives "a:hdr/a:id". Attribute "code" on
			// "a:order/a:hdr" gives "a:hdr/@code", and on the root element itself it gives
			// "/@code". Paths are assumed to start with the root path.
			ClassMetadata<?> classMetadata = classMetadataCache.get(clz);
			/* get bean root path length */
			int rootPathLen = classMetadata.getRootPath(true).length();
			/* init a map for field/pathsToRoot */
			Map<String, ClassMetadata.FieldMetadataAndPaths> fieldsMappingMap = 
				new HashMap<String, ClassMetadata.FieldMetadataAndPaths>();
			
			Map<String, ClassMetadata<?>.FieldMetadata> attributesOnSamePath;
			Map<String, Map<String, ClassMetadata<?>.FieldMetadata>> attributes; 
			
			String attributeName, attributeXPath, pathWithPrefixes; 
			int pathWithPrefixesLen;

			if(classMetadata.hasAttributes())
			{					
				/* process attributes of the class, add to path map keys */
				attributes = (Map) classMetadata.getAttributesMap(true);
				for(Iterator<String> attributePathIterator = attributes.keySet().iterator(); attributePathIterator.hasNext();)
				{
					pathWithPrefixes = attributePathIterator.next();
					/* get path length */
					pathWithPrefixesLen = pathWithPrefixes.length();
					attributesOnSamePath = attributes.get(pathWithPrefixes);

					/* process grouped attributes */
					for(Iterator<String> attributeNameIterator = attributesOnSamePath.keySet().iterator(); attributeNameIterator.hasNext();)
					{
						attributeName = attributeNameIterator.next();
						ClassMetadata.FieldMetadata fieldMetadata = attributesOnSamePath.get(attributeName);
						/* compute attributes XPath, and save it */
						attributeXPath = (pathWithPrefixesLen > rootPathLen ? pathWithPrefixes.substring(rootPathLen + 1) : "") + "/" + "@" + attributeName;
						/* save field annotation together with computed path */
						fieldsMappingMap.put(fieldMetadata.getField().getName(), 
								classMetadata.new FieldMetadataAndPaths(fieldMetadata, attributeXPath));
					}
				}
			}								
			
			/* 
		 	 * process elements' paths
		 	 */
			Map<String, ClassMetadata<?>.FieldMetadata> elements = (Map) classMetadata.getElementsMap(true);
			// Elements are stored after attributes under the same field-name key, so an element
			// mapping replaces an attribute mapping for a field with the same name.
			for(Iterator<String> elementPathIterator = elements.keySet().iterator(); elementPathIterator.hasNext();)
			{
				pathWithPrefixes = elementPathIterator.next();
				/* get path length */
				pathWithPrefixesLen = pathWithPrefixes.length();
				ClassMetadata.FieldMetadata fieldMetadata = elements.get(pathWithPrefixes);
				/* get the path and save it */
				fieldsMappingMap.put(fieldMetadata.getField().getName(), 
						classMetadata.new FieldMetadataAndPaths(fieldMetadata, 
								pathWithPrefixesLen > rootPathLen ? pathWithPrefixes.substring(rootPathLen + 1) : ""));
			}

			/* store current class mapping map into cache */
			classMappingCache.put(clz, fieldsMappingMap);
		}		
	}
	
	/*
	 * Common checks and cache preparation for getFullPathMappingsFor()
	 * and getShortPathMappingFor()
	 */
	private <T> void doInitialMappingOperations(Class<T> clz, String fieldName)
	{
		/* 
		 * checks are very simple and straightforward 
		 */
		if(clz == null)
			throw new XMLProcessorException("Undefined class");
			
		if(StringUtils.isBlank(fieldName))
			throw new XMLProcessorException("Undefined field name");
		
		// rootClass is set only by doProcess, so mapping queries need a previous process call. A
		// class missing from the mapping cache discards the whole cache. The empty cache is then
		// rebuilt for every class the metadata cache holds, including clz, so the final lookup
		// below finds an entry.
		if(rootClass == null)
			throw new XMLProcessorException("Impossible to give mapping info before processing an XML file");
		
		/* the class must have been met during processing */
		if(!classMetadataCache.containsKey(clz))
			throw new XMLProcessorException("No mapping for class " + clz.getSimpleName());

		/* check the mapping has already been filled */
		if(!classMappingCache.containsKey(clz))
			classMappingCache = new HashMap<Class<?>, Map<String, ClassMetadata.FieldMetadataAndPaths>>();
		
		/* If the mapping cache is empty, call fillMappingCache() and
		 * fill it up with all possible mappings..
		 */
		if(classMappingCache.isEmpty())
			fillMappingCache();

		/* ..check mapping for the passed field name */
		if(!classMappingCache.get(clz).containsKey(fieldName))
			throw new XMLProcessorException("No mapping for field " + fieldName);
	}
	
	/* 
	 * Recursive mapping computations, called only on second parameter passed bean class.
	 * It returns a complete mapping upward, to the main bean class
	 */
	@SuppressWarnings("unchecked")
	private <T, V> List<String> 
		getMappings(String rootPath, Class<T> rootClass, Class<V> clz, String fieldName)
	{
		/* 
		 * when mapping of a bean class is reached, get the path
		 */
		List<String> mappingList = new ArrayList<String>();
				
		// This walks from rootClass into the bean type each non-simple field holds until clz is
		// reached. Each route yields one path, so a class reachable through several fields yields
		// several paths, and an unreachable one, or one the XML did not hold, yields an empty list.
		if(rootClass == clz)
		{
			// With rootPath "a:order" and field path "a:hdr/a:id", the result is
			// "a:order/a:hdr/a:id"; an attribute on the root, "/@code", gives "a:order/@code".
			mappingList.add(rootPath + "/" + StringUtils.removeStart(classMappingCache.get(rootClass).get(fieldName).getPathWithPrefixes(), "/"));
			return mappingList;
		}
		
		/* all other cases are managed here*/
		Map<String, ClassMetadata.FieldMetadataAndPaths> rootClassFields = classMappingCache.get(rootClass);
		if(rootClassFields == null)
			return mappingList;
		String rootClassfield;
		ClassMetadata.FieldMetadataAndPaths fieldMetadataAndPath;
		
		/* search all the class fields..*/
		for(Iterator<String> iterator = rootClassFields.keySet().iterator(); iterator.hasNext(); )
		{
			rootClassfield = iterator.next();
			fieldMetadataAndPath = rootClassFields.get(rootClassfield);
			/* ..if we find some other bean property (so, some other mapping subtree)... */
			if(!fieldMetadataAndPath.getFieldMetadata().isSimpleType())
				/* ..get and add recursively other mappings from the other bean hierachy */
				mappingList.addAll(getMappings(rootPath + "/" + fieldMetadataAndPath.getPathWithPrefixes(), 
					fieldMetadataAndPath.getFieldMetadata().getBaseType(), clz, fieldName));
		}
		
		/* and return upward. */
		return mappingList;
	}
	
	/**
	 * Get an explicit path where is mapped a certain bean property onto the XML data.
	 * For instance, if the property is an ID, and the XML data actually has a node <id> inside a <header> node, the 
	 * method will return: <root>/..path to referring bean../<header>/<id>
	 */
	public <T> List<String> getFullPathMappingsFor(Class<T> clz, String fieldName)
	{
		/* do all common checks */
		doInitialMappingOperations(clz, fieldName);
		
		/* Now return all the possible list of mappings for the fields, starting with Chimaera processing namespaces-prefixed XML paths */
		List<String> mappingWithClassPrefixesList = new ArrayList<String>();
		// The root path is taken with the class's own prefixes; below they are stripped or
		// translated to the XML's prefixes.
		String rootPath = classMetadataCache.get(rootClass).getRootPath(true);
		
		/* is the field belonging to the main bean class? */
		if(clz == rootClass)
		mappingWithClassPrefixesList.add(rootPath + "/" + StringUtils.removeStart(classMappingCache.get(clz).get(fieldName).getPathWithPrefixes(), "/"));
		else
		/* ..other cases are here */
		mappingWithClassPrefixesList.addAll(getMappings(rootPath, rootClass, clz, fieldName));
		
		/* 
		 * namespace management is important only if we are using namespaces..
		 */
		if(!useNamespaces)
		{
			/* no namespaces? simply remove prefixes */
			for(int i = 0; i < mappingWithClassPrefixesList.size(); i++)
			mappingWithClassPrefixesList.set(i, Utils.removeNamespacesPrefixes(mappingWithClassPrefixesList.get(i)));				
			/*... and return */
			return mappingWithClassPrefixesList;
		}
					
		else
		{
			/* namespaces present: do we have to remap them? */ 
			if(namespacePrefixRemapping)
			{
				// clzToXmlPrefixMap maps each class prefix to the first XML prefix declared for
				// the same URI. Prefixes it does not contain stay as the class wrote them.
				for(int i = 0; i < mappingWithClassPrefixesList.size(); i++)
					/* update mapping list, replacing old prefixes with new ones*/			
					mappingWithClassPrefixesList.set(i, Utils.remapNamespacesPrefixes(mappingWithClassPrefixesList.get(i), clzToXmlPrefixMap));
				/* return updated mapping list */
				return mappingWithClassPrefixesList;
			}
			
			else
			/* No prefixes to be remapped, so simply return the mapping we have already got */
			return mappingWithClassPrefixesList;
		}			
	}

	/**
	 * Get the shorter path where is mapped defined a certain bean property onto the XML data.
	 * In this case, if the property is an ID, and the XML data actually has a node <id> 
	 * inside a <header> node, the method will return: <header>/<id>. So you'll get the
	 * short path inside the container which refers the passed bean class
	 */
	public <T> String getShortPathMappingFor(Class<T> clz, String fieldName)
	{
		/*
		 * For comments inside here, see getFullPathMappingsFor() method - so the
		 * logic is the same, with full paths replaced by short ones
		 */
		doInitialMappingOperations(clz, fieldName);
				
		// This is a relative path. It is empty for an element field on the root element itself,
		// and starts with "/@" for an attribute there.
		String pathWithPrefixes = classMappingCache.get(clz).get(fieldName).getPathWithPrefixes();
		
		if(!useNamespaces)
			return Utils.removeNamespacesPrefixes(pathWithPrefixes);
				
		else
			return namespacePrefixRemapping ? 				
				Utils.remapNamespacesPrefixes(pathWithPrefixes, clzToXmlPrefixMap) :
				pathWithPrefixes;
	}
	
	/* 
	   ----- end path mapping utility methods -----
	*/
	
	/*
	 * Manage processing hints
	 */
	private void manageProcessingHints(ProcessingHint... processingHints)
	{
		// Hints only switch options on; resetStatus switches them back before each new run. Other
		// hint values are ignored.
		for(ProcessingHint processingHint : processingHints)
		{
			switch(processingHint)
			{
				case REMOVE_NAMESPACES:
					this.useNamespaces = false;
					break;				
					
				case SHALLOW_MAPPING:
					this.doShallowMapping = true;
					break;								
			}
		}			
	}

	/*
	 * Real namespaces checking. It basically computes map between read XML prefixes and
	 * corresponding ones on annotated bean class
	 */
	private <T> void doNamespaceChecking(ClassMetadata<T> clzMetaData) throws XmlPullParserException, XMLProcessorException
	{
		/* get declared namespaces for this class */
		List<Map<String, String>> clzNamespaces = clzMetaData.getNamespaces();
		/* are any namespaces specified on the bean class? */
		if(clzNamespaces.isEmpty())
		{
			/* no, prefix re-mapping is not needed */
			this.namespacePrefixRemapping = false;
			
			/* exit! */
			return;
		}
		
		/* detect currently used namespaces on the XML data */
		int namespacesIndex;
		// Only namespaces declared on the current (document) element are considered. The first
		// class namespace set whose URIs all occur there is chosen. Extra XML namespaces are
		// allowed, and no match throws.
		Map<String, List<String>> xmlNamespaces = getXMLNamespaces();
		
		/* do Chimaera detected namespaces match one of the ones provided by the bean class ? */
		if((namespacesIndex = getAppliableNamespaces(xmlNamespaces, clzNamespaces)) == -1)
			throw new XMLProcessorException("Current XML namespaces are not compatible with bean's");
		
		/* 
		 * If we have at least a matching namespace, assumes need of automatic
		 * namespace prefix re-mapping is by default false..
		 */
		this.namespacePrefixRemapping = false;

		/* 
		 * Get the right namespace map on the bean class and store it (useful to
		 * detect further used XML namespaces matching the right prefixes!)
		 */		
		this.clzAppliableNamespaces = clzNamespaces.get(namespacesIndex);
		/* 
		 * ..useful now to determine the prefix map which permits to convert prefixes on
		 * read XML paths into the corresponding ones used into parsed bean class 
		 */
		this.xmlToClzPrefixMap = new HashMap<String, String>();
		/* reverse map ! */
		this.clzToXmlPrefixMap = new HashMap<String, String>();
		
		/* get list of prefixes for this namespace, on found schema (if namespaces are declared) */
		String namespaceUri, clzNamespacePrefix;
		// Every URI in the chosen set is known to be a key of xmlNamespaces, so the prefix list
		// read below is never null.
		List<String> xmlNamespacePrefixes;

		for(Iterator<String> i = clzAppliableNamespaces.keySet().iterator(); i.hasNext();)
		{	
			namespaceUri = i.next();
			/* get list of XML prefixes for the current namespace */
			xmlNamespacePrefixes = xmlNamespaces.get(namespaceUri);
			
			/* get corresponding prefix used into annotated bean class*/						
			clzNamespacePrefix = clzAppliableNamespaces.get(namespaceUri);
			
			/* add prefix mapping and reverse prefix mapping */
			for(String xmlNamespacePrefix : xmlNamespacePrefixes)
			{
				// Example: class {urn:x=x} with XML xmlns:y="urn:x" gives xmlToClz {y=x}, clzToXml
				// {x=y}, and remapping switched on. The default namespace uses prefix "" on both
				// sides.
				xmlToClzPrefixMap.put(xmlNamespacePrefix, clzNamespacePrefix);
				/* Is there any namespace whose prefix is different from the
				 * prefix used on XML data?
				 */					
				if(!xmlNamespacePrefix.equals(clzNamespacePrefix))
				{
					/* yes, prefixes remapping is needed (so - re-set
					 * "namespacePrefixRemapping", and continue the loop
					 */
					this.namespacePrefixRemapping = true;
				}
			}
				
			// When a URI is declared under several prefixes, all of them map forward, but the
			// reverse map keeps only the first in declaration order.
			clzToXmlPrefixMap.put(clzNamespacePrefix, xmlNamespacePrefixes.get(0));									
		}
	}
	
	/* low-level method to detect namespaces declared on current start tag */
	private Map<String, List<String>> getXMLNamespaces() throws XmlPullParserException
	{
		/* Get actual and previous depth to seach new namespaces */
		int namespaceStart = xpp.getNamespaceCount(xpp.getDepth() - 1);
		// The counts at depth-1 and depth bound the declarations made on the current tag only, not
		// inherited ones.
		int namespaceEnd = xpp.getNamespaceCount(xpp.getDepth());
		/* Map to store found namespaces during XML processing */
		Map<String, List<String>> xmlNamespaces = new HashMap<String, List<String>>();
		/* last namespace URI read from the parser */
		String xmlNamespace;
		/* scan metadata and load detected namespaces into the map*/
		for(int i = namespaceStart; i < namespaceEnd; i++)
		{
			if(!xmlNamespaces.containsKey(xmlNamespace = xpp.getNamespaceUri(i)))
			xmlNamespaces.put(xmlNamespace, new ArrayList<String>());
			
			// A null prefix (default namespace) becomes "" so it can match the class side and
			// serve as a map key.
			xmlNamespaces.get(xmlNamespace).add(StringUtils.defaultString(xpp.getNamespacePrefix(i)));
		}
		
		/* And finally return the detected namespace metadata */
		return xmlNamespaces;
	}

	/* low-level method to search wheter some namespace declared in the bean class matches
       some XML-read namespace */
	private <T> int getAppliableNamespaces(Map<String, List<String>> xmlNamespaces, 
			List<Map<String, String>> clzNamespaces) throws XmlPullParserException
	{
		/* Cycle declared namespaces */
		boolean found;
		// Returns the index of the first set whose URIs are all declared, or -1. An empty set
		// matches at once.
		for(int i = 0; i < clzNamespaces.size(); i++)
		{
			/* get current namespaces */
			Map<String, String> namespacesMap = clzNamespaces.get(i);
			/* search for all actual namespaces */
			found = true;
			
			iterate_all_current_namespaces:
			for(Iterator<String> namespaceUriIterator = namespacesMap.keySet().iterator(); namespaceUriIterator.hasNext();)
			{
				/* if current declared namespace is not into the match space.. */
				if(!xmlNamespaces.containsKey(namespaceUriIterator.next()))
				{
					/* return a not found value. */
					found = false;
					break iterate_all_current_namespaces;
				}
			}
			
			/* if even loop match was searched, return it */
			if(found)
			return i;
		}
		
		/* no matching namespace was found, return that */
		return -1;
	}
	
	/* return the tag name, considering namespaces */
	private String getTagName()
	{
		if(!useNamespaces)
			return xpp.getName();
		
		else		
		{
			String namespacePrefix;
			// With remapping, the XML prefix is replaced by the class prefix, so "y:item" with
			// {y=x} becomes "x:item". A prefix absent from xmlToClzPrefixMap gives null, and the
			// element is then keyed by its local name alone, like an unprefixed one.
			return 
				StringUtils.isEmpty(namespacePrefix = namespacePrefixRemapping ? 
					(xmlToClzPrefixMap.get(StringUtils.defaultString(xpp.getPrefix()))) 
						: StringUtils.defaultString(xpp.getPrefix())) ? 
				xpp.getName() : namespacePrefix + ":" + xpp.getName();
		}
	}
	
	@SuppressWarnings("unchecked")
	private <T> ClassMetadata<T> getClassMetadata(Class<T> clz)
	{
		/*
		 * Get class annotations, if present on the current class (avoids too many
		 * java re-based annotations checkings on every XML processing)
		 */
		if(classMetadataCache.containsKey(clz))
		return (ClassMetadata<T>) classMetadataCache.get(clz);
		
		/* 
		 * No, get annotations and store them into cache
		 */
		else
		{
			// Built once per class per cache. Once resetStatus swaps the cache, metadata from the
			// earlier cache is not reused.
			ClassMetadata<T> classMetadata = new ClassMetadata<T>(clz);
			classMetadataCache.put(clz, classMetadata);
			return classMetadata;
		}
	}
}
