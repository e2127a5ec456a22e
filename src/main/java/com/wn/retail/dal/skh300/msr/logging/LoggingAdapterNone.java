package com.wn.retail.dal.skh300.msr.logging;

import com.wn.retail.dal.logging.ALoggingAdapter;

/**
 * Logging switched off: no source type is enabled and nothing is logged.
 */
public class LoggingAdapterNone  extends ALoggingAdapter
{
	public boolean isLogEnabledForSource( int logSourceType )
	{
		return false;
	}

	public void log(int logSourceType, String message)
	{
	}

	public void log( int logSourceType, String message, Exception ex )
	{
	}
}
