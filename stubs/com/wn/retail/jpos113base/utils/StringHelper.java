package com.wn.retail.jpos113base.utils;

/**
 * Stand-in for the outside framework's string helper.
 */
public final class StringHelper
{
	private StringHelper()
	{
	}

	/**
	 * Gives the numbers separated by commas; "null" for no array.
	 */
	public static String getCommaSeparatedStringFromIntArray( final int[] values )
	{
		if( values == null ) return "null";
		final StringBuilder sb = new StringBuilder();
		for( final int value : values )
		{
			if( sb.length() > 0 ) sb.append( ',' );
			sb.append( value );
		}
		return sb.toString();
	}
}
