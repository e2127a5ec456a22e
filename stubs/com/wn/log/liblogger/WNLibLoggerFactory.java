package com.wn.log.liblogger;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;

/**
 * Stand-in for the outside logging framework's library logger factory; the same loggers as
 * WNLoggerFactory.
 */
public final class WNLibLoggerFactory
{
	private WNLibLoggerFactory()
	{
	}

	public static WNLogger getLogger( final String baseName, final String simpleName )
	{
		return WNLoggerFactory.getLogger( baseName, simpleName );
	}
}
