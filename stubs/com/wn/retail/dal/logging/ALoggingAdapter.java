package com.wn.retail.dal.logging;

/**
 * Stand-in for the outside DAL logging base: a logging adapter takes the DAL's messages by numeric
 * source type (1 error, 2 warning, 5 debug). The DAL reports through the one adapter in use.
 */
public abstract class ALoggingAdapter
{
	private static volatile ALoggingAdapter inUse = null;

	/**
	 * Creates the adapter of the named class and makes it the one the DAL reports through.
	 * @throws IllegalArgumentException if the class cannot be created or is no logging adapter
	 */
	public static void setLoggingAdapter( final String className )
	{
		try
		{
			inUse = (ALoggingAdapter)Class.forName( className.trim() ).newInstance();
		}
		catch( final Exception e )
		{
			throw new IllegalArgumentException( "Cannot use logging adapter '" + className + "': " + e, e );
		}
	}

	/**
	 * The adapter in use, or null before any was set.
	 */
	public static ALoggingAdapter getLoggingAdapter()
	{
		return inUse;
	}

	public abstract boolean isLogEnabledForSource( int logSourceType );

	public abstract void log( int logSourceType, String message );

	public abstract void log( int logSourceType, String message, Exception ex );
}
