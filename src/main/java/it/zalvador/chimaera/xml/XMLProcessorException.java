package it.zalvador.chimaera.xml;

/**
 * General-purpose Chimaera exception
 */
public class XMLProcessorException extends RuntimeException
{
	/**
	 * Keep this value fixed, otherwise previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 5955138053370949993L;

	/**
	 * Ctor
	 * @param message
	 */
	public XMLProcessorException(String message)
	{
		// The exception is unchecked, so methods may throw it without declaring it.
		super(message);
	}
	
	/**
	 * Ctor		
	 * @param throwable The real cause
	 */
	public XMLProcessorException(Throwable throwable)
	{
		super(throwable);
	}
	
	/**
	 * Ctor		
	 * @param message
	 * @param throwable The real cause
	 */
	public XMLProcessorException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
}
