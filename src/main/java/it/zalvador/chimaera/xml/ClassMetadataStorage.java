package it.zalvador.chimaera.xml;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;

/**
 * Stores classes metadata and provides access to them.
 * <p>
 * Classes are not removable from a storage.
 */
public class ClassMetadataStorage implements Serializable
{

	private static final long serialVersionUID = 8986479752903939336L;

	private Map<Class<?>, ClassMetadata<?>> classMetadataCache;

	public ClassMetadataStorage()
	{
		classMetadataCache = new HashMap<Class<?>, ClassMetadata<?>>();
	}

	/**
	 * Builds and stores the metadata of the given classes not yet stored.
	 * 
	 * @throws XMLProcessorException if a class is <code>null</code>
	 */
	public void addMetadata(Class<?>... classes) throws XMLProcessorException
	{
		for (Class<?> clz : classes)
		{
			// Classes already stored are skipped, so metadata is built once per class. A null key
			// is never stored, so null reaches the check below.
			if (!classMetadataCache.containsKey(clz))
			{
				if (clz == null)
					throw new XMLProcessorException("Undefined class");

				ClassMetadata<?> classMetadata = new ClassMetadata<>(clz);
				classMetadataCache.put(clz, classMetadata);
			}
		}
	}

	Map<Class<?>, ClassMetadata<?>> getData()
	{
		// Returns the live map, not a copy.
		return classMetadataCache;
	}

	/* Testing */

	public void serializationTest(OutputStream outputStream)
	{
		for (Class clz : classMetadataCache.keySet())
		{
			// Serializes each stored Class object, not its metadata.
			SerializationUtils.serialize(clz, outputStream);
		}
	}
}
