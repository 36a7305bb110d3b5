package com.inet.plugin.extensionpoint.abstracts;

/**
 * With this extension point you can define own extension points with the specific parameters you need
 * to implement your functionality.
 */
public abstract class AbstractExtension
{
	/**
	 * Set once by the constructor. The private no-arg constructors of subclasses pass null here.
	 */
	private final String extensionID;

	/**
	 * Defines the extension id.
	 *
	 * @param extensionID the id
	 */
	protected AbstractExtension(String extensionID)
	{
		this.extensionID = extensionID;
	}

	/**
	 * Returns the extension id.
	 *
	 * @return returns the id
	 */
	public String getExtensionID()
	{
		return extensionID;
	}
}
