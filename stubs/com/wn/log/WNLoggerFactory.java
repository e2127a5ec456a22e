package com.wn.log;

/**
 * Stand-in for the outside logging framework: gives the logger named "base.simple".
 */
public final class WNLoggerFactory
{
	private WNLoggerFactory()
	{
	}

	public static WNLogger getLogger( final String baseName, final String simpleName )
	{
		return new WNLogger( baseName + "." + simpleName );
	}
}
