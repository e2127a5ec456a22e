package com.wn.retail.dal.skh300.msr.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Configuration settings for the skh300msr.
 */

public final class Configuration
{
	public static final String PROP_LOGGING_ADAPTER_NAME = "LoggingAdapter";
	public static final String LOGGING_ADAPTER_OFF = "com.wn.retail.dal.skh300.msr.logging.LoggingAdapterNone";
	public static final String LOGGING_ADAPTER_STDOUT = "com.wn.retail.dal.skh300.msr.logging.LoggingAdapterStdout";

	public static final String PROP_INSTANCE_NUMBER = "instanceNumber";


	/**
	 * Keys and values are Strings; the constructor fills in defaults, so the logging adapter entry
	 * is always present and never null or blank.
	 */
	private HashMap mapInternal = new HashMap();

	public Configuration() {
		mapInternal.put( PROP_LOGGING_ADAPTER_NAME, LOGGING_ADAPTER_OFF );
		mapInternal.put( PROP_INSTANCE_NUMBER, "0" );
	}

	/**
	 * LoggingAdapter is a special entry.<br>
	 * If value is null or empty set LOGGING_ADAPTER_OFF.
	 */
	public Configuration setLoggingAdapter(final String className)
	{
		// A null or blank name falls back to LOGGING_ADAPTER_OFF; a non-blank name is stored
		// untrimmed.
		mapInternal.put( PROP_LOGGING_ADAPTER_NAME, className != null && className.trim().length() != 0 ? className : LOGGING_ADAPTER_OFF );
		return this;
	}

	/**
	 * Returns the configured logging adapter class name.<br>
	 * If not assigned it returns the LOGGING_ADAPTER_OFF (see setLoggingAdapter).
	 */
	public String getLoggingAdapterName()
	{
		return (String)mapInternal.get( PROP_LOGGING_ADAPTER_NAME );
	}

	/**
	 * Sets a property; 'LoggingAdapter' is forwarded to setLoggingAdapter.<br>
	 * Ignore setting if parameter names=null or empty.
	 */
	public Configuration set(final String name, final String value)
	{
		if( name != null && name.trim().length() != 0 )
		{
			// The key is trimmed, so " instanceNumber " and "instanceNumber" address the same
			// entry.
			final String key = name.trim();
			if( key.equals(PROP_LOGGING_ADAPTER_NAME) )
			{
				return setLoggingAdapter( value );
			}
			// The value may be null; the getters then return their default.
			mapInternal.put( key, value );
		}
		return this;
	}

	/**
	 * Access to the whole property set.<br>
	 * Be careful! Changes on the return map does not affect the internal configuration!
	 * @return A copy of all properties.
	 * @see set
	 */
	public HashMap getConfiguration()
	{
		// Keys and values are Strings, so this shallow copy does not share state with the internal
		// map.
		final HashMap retMap = new HashMap();
		final Iterator it = mapInternal.entrySet().iterator();
		while( it.hasNext( ) )
		{
			final Map.Entry thisEntry = (Map.Entry)it.next();
			final Object key = thisEntry.getKey();
			final Object value = thisEntry.getValue();
			retMap.put( key, value );
		}
		return retMap;
	}

	/**
	 * NULL or empty keys are not accepted.
	 * @param name Property name.
	 * @param defaultValue Returns if no value was found for the property name.
	 * @see getBooleanValue
	 * @see getIntegerValue
	 */
	public String getStringValue(final String name, final String defaultValue)
	{
		final String val = (String)mapInternal.get( name );
		if( val == null )return defaultValue;
		return val;
	}

	/**
	 * NULL or empty keys are not accepted.<br>
	 * Returns TRUE if the value is 'TRUE' (case insensitive).<br>
	 * Returns FALSE only if the value is 'FALSE' (case insensitive).<br>
	 * Returns the defaultValue for all other cases.
	 * @param name Property name.
	 * @param defaultValue Returns if no value was found for the property name.
	 * @see getStringValue
	 * @see getIntegerValue
	 */
	public boolean getBooleanValue(final String name, final boolean defaultValue)
	{
		final String val = (String)mapInternal.get( name );
		// The value is trimmed and compared case-insensitively: " True " gives true, while "yes"
		// or "1" give the default.
		if( val != null && val.trim().equalsIgnoreCase("TRUE") )return true;
		if( val != null && val.trim().equalsIgnoreCase("FALSE") )return false;
		return defaultValue;
	}

	/**
	 * NULL or empty keys are not accepted.<br>
	 * A value starting with 'x' or '0x' is interpreted as hex code.<br>
	 * @param name Property name.
	 * @param defaultValue Returns if no value was found for the property name or it is not a number.
	 * @see getStringValue
	 * @see getBooleanValue
	 */
	public int getIntegerValue(final String name, final int defaultValue)
	{
		final String val = (String)mapInternal.get( name );
		try
		{
			if( val == null )return defaultValue;
			final String value = val.trim();
			// "x1F" and "0x1F" both give 31. "X1F", "ff" or a value out of int range makes the
			// parse throw, so the default is returned.
			if( value.startsWith("x") ) return Integer.parseInt( value.substring(1), 16 );
			if( value.startsWith("0x") ) return Integer.parseInt( value.substring(2), 16 );
			return Integer.parseInt( value );
		}
		catch( final Exception e )
		{
			return defaultValue;
		}
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer( );
		final Iterator entries = mapInternal.entrySet().iterator();
		while( entries.hasNext( ) )
		{
			Map.Entry thisEntry = (Map.Entry)entries.next();
			Object key = thisEntry.getKey();
			Object value = thisEntry.getValue();
			// The map always holds at least the two defaults, so the opening bracket is always
			// written. The entry order follows HashMap iteration.
			if( sb.length() == 0 )
			{
				sb.append( "Configuration[" );
			}
			else
			{
				sb.append( "; " );
			}
			sb.append( key );
			sb.append( "=" );
			sb.append( value );
		}
		return sb.append( "]" ).toString();
	}
}
