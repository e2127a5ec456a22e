/*
 * Checks Configuration's string, integer and boolean getters with their defaults. It confirms that
 * set trims keys and values and drops empty or null keys, and it shows which number and boolean
 * spellings are accepted. It also checks that the logging adapter name falls back to
 * LOGGING_ADAPTER_OFF when it is blank or null.
 */
package com.wn.retail.dal.skh300.msr.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class ConfigurationTest
{
	@Test
	public void setsAndGetsTypedValuesWithDefaultsAndCopies()
	{
		final Configuration config = new Configuration().set( "port", "9600" ).set( "echo", "true" ).set( "mask", "0x1F" );
		assertEquals( "9600", config.getStringValue( "port", "none" ) );
		assertEquals( "none", config.getStringValue( "missing", "none" ) );
		assertEquals( 9600, config.getIntegerValue( "port", 0 ) );
		// "0x1F" is read as hexadecimal, so 1×16 + 15 = 31.
		assertEquals( 31, config.getIntegerValue( "mask", 0 ) );
		assertEquals( 7, config.getIntegerValue( "missing", 7 ) );
		assertTrue( config.getBooleanValue( "echo", false ) );
		assertTrue( config.getBooleanValue( "missing", true ) );

		// The returned map is separate from the configuration: putting "1" here leaves "port" at
		// "9600", as the next assert shows.
		final HashMap copy = config.getConfiguration();
		copy.put( "port", "1" );
		assertEquals( "9600", config.getStringValue( "port", null ) );
		assertTrue( config.toString().startsWith( "Configuration[" ) );
		assertTrue( config.toString().contains( "port=9600" ) );
	}

	@Test
	public void trimsParsesAndFallsBackAsDocumented()
	{
		final Configuration config = new Configuration();
		assertEquals( Configuration.LOGGING_ADAPTER_OFF, config.getLoggingAdapterName() );
		// A new Configuration already holds instanceNumber 0 and a LoggingAdapter entry, and these
		// are the two keys listed below.
		assertEquals( 0, config.getIntegerValue( Configuration.PROP_INSTANCE_NUMBER, -1 ) );

		// " instanceNumber " is stored as "instanceNumber" and the value " 12 " parses to 12. The
		// empty key and the null key are dropped, so the key set stays at two entries.
		config.set( " instanceNumber ", " 12 " ).set( "", "lost" ).set( null, "lost" );
		assertEquals( 12, config.getIntegerValue( "instanceNumber", -1 ) );
		assertEquals( "[LoggingAdapter, instanceNumber]", new java.util.TreeSet( config.getConfiguration().keySet() ).toString() );

		config.set( "a", "x1F" ).set( "b", "X1F" ).set( "c", "ff" ).set( "d", "99999999999" );
		// Only the lowercase "x" prefix counts as hexadecimal. "X1F" and a bare "ff" fall back to
		// the default, and so does 99999999999, which is larger than an int can hold.
		assertEquals( 31, config.getIntegerValue( "a", -1 ) );
		assertEquals( -1, config.getIntegerValue( "b", -1 ) );
		assertEquals( -1, config.getIntegerValue( "c", -1 ) );
		assertEquals( -1, config.getIntegerValue( "d", -1 ) );

		config.set( "t", " True " ).set( "f", "FALSE" ).set( "y", "yes" );
		assertTrue( config.getBooleanValue( "t", false ) );
		assertFalse( config.getBooleanValue( "f", true ) );
		// "yes" is neither true nor false, so the caller's default is returned whichever it is.
		assertTrue( config.getBooleanValue( "y", true ) );
		assertFalse( config.getBooleanValue( "y", false ) );

		config.set( "LoggingAdapter", " my.Adapter " );
		// The adapter name comes back untrimmed. Below, " LoggingAdapter" trims to the same key,
		// and its whitespace-only value falls back to OFF.
		assertEquals( " my.Adapter ", config.getLoggingAdapterName() );
		config.set( " LoggingAdapter", "  " );
		assertEquals( Configuration.LOGGING_ADAPTER_OFF, config.getLoggingAdapterName() );
		config.setLoggingAdapter( null );
		assertEquals( Configuration.LOGGING_ADAPTER_OFF, config.getLoggingAdapterName() );
	}
}
