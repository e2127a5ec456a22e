/*
 * Attaches a capturing handler to the java.util.logging logger "MSR.DAL-WNMSR_213U" and checks how
 * LoggingAdapterJpos maps source types. Types 1, 2 and 5 go to SEVERE, WARNING and FINE, and
 * whether each is enabled follows that logger's level. Type 3 is never passed.
 */
package com.wn.retail.dal.skh300.msr.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LoggingAdapterJposTest
{
	@Test
	public void passesTypes125ToErrorWarnAndDebugOnly()
	{
		final Logger logger = Logger.getLogger( "MSR.DAL-WNMSR_213U" );
		final List<String> records = new ArrayList<String>();
		final Handler handler = new Handler()
		{
			@Override
			public void publish( final LogRecord r ) { records.add( r.getLevel() + " " + r.getMessage() ); }
			@Override
			public void flush() { }
			@Override
			public void close() { }
		};
		logger.addHandler( handler );
		try
		{
			final LoggingAdapterJpos adapter = new LoggingAdapterJpos();
			// At WARNING, types 1 and 2 are enabled but type 5, which logs at FINE, is not.
			logger.setLevel( Level.WARNING );
			assertTrue( adapter.isLogEnabledForSource( 1 ) );
			assertTrue( adapter.isLogEnabledForSource( 2 ) );
			assertFalse( adapter.isLogEnabledForSource( 5 ) );
			logger.setLevel( Level.FINE );
			assertTrue( adapter.isLogEnabledForSource( 5 ) );
			// Type 3 stays off even at FINE, the level that turns on type 5.
			assertFalse( adapter.isLogEnabledForSource( 3 ) );

			adapter.log( 1, "one" );
			// A StringBuffer message is accepted, and its text appears in the record.
			adapter.log( 2, new StringBuffer( "two" ) );
			adapter.log( 5, "five", new Exception() );
			adapter.log( 3, "three" );
			// Records come in call order, the type 3 message is missing, and the exception leaves
			// the message text unchanged.
			assertEquals( "[SEVERE one, WARNING two, FINE five]", records.toString() );
		}
		finally
		{
			logger.removeHandler( handler );
			// Setting the level to null makes the logger inherit from its parent again, so later
			// tests see the default.
			logger.setLevel( null );
		}
	}
}
