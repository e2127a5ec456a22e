package com.wn.log;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the outside logging framework: a logger that hands on to java.util.logging
 * (debug = FINE, warn = WARNING, error = SEVERE).
 */
public class WNLogger
{
	private final Logger logger;

	WNLogger( final String name )
	{
		this.logger = Logger.getLogger( name );
	}

	public String getName()
	{
		return logger.getName();
	}

	public boolean isDebugEnabled() { return logger.isLoggable( Level.FINE ); }
	public boolean isWarnEnabled() { return logger.isLoggable( Level.WARNING ); }
	public boolean isErrorEnabled() { return logger.isLoggable( Level.SEVERE ); }

	public void debug( final String message ) { logger.log( Level.FINE, message ); }
	public void debug( final String message, final Throwable t ) { logger.log( Level.FINE, message, t ); }
	public void debug( final String format, final Object... args ) { log( Level.FINE, format, args ); }
	public void warn( final String message ) { logger.log( Level.WARNING, message ); }
	public void warn( final String message, final Throwable t ) { logger.log( Level.WARNING, message, t ); }
	public void warn( final String format, final Object... args ) { log( Level.WARNING, format, args ); }
	public void error( final String message ) { logger.log( Level.SEVERE, message ); }
	public void error( final String message, final Throwable t ) { logger.log( Level.SEVERE, message, t ); }
	public void error( final String format, final Object... args ) { log( Level.SEVERE, format, args ); }

	/**
	 * Logs the call of a method with its arguments; arrays are shown by content.
	 */
	public void debugCall( final String methodName, final Object... args )
	{
		if( isDebugEnabled() ) debug( methodName + ( args.length == 0 ? "" : Arrays.deepToString( args ) ) + " called" );
	}

	public void debugReturn( final String methodName )
	{
		debug( methodName + " returns" );
	}

	/**
	 * Logs the return value of a method and hands back the very same value.
	 */
	public <T> T debugReturnValue( final String methodName, final T value )
	{
		if( isDebugEnabled() ) debug( methodName + " returns " + Arrays.deepToString( new Object[] { value } ) );
		return value;
	}

	private void log( final Level level, final String format, final Object[] args )
	{
		if( logger.isLoggable( level ) ) logger.log( level, String.format( format, args ) );
	}
}
