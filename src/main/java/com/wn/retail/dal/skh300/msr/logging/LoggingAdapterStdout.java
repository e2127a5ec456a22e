package com.wn.retail.dal.skh300.msr.logging;

import com.wn.retail.dal.logging.ALoggingAdapter;

/**
 * Prints every message, with its source type and any exception, to standard output.
 */
public class LoggingAdapterStdout  extends ALoggingAdapter
{
	public boolean isLogEnabledForSource( int logSourceType )
	{
		return true;
	}

	public void log(int logSourceType, String message)
	{
		log(logSourceType, message, null);
	}

	public void log( int logSourceType, String message, Exception ex )
	{
		System.out.println( "DAL[" + logSourceType + "] " + message + ( ex != null ? " " + ex : "" ) );
	}
}
