package com.wn.retail.jpos113base.utils;

/**
 * Stand-in for the outside framework's byte array helper.
 */
public final class ByteArrayConverter
{
	private ByteArrayConverter()
	{
	}

	/**
	 * Gives the bytes as two hex digits each, separated by blanks; "null" for no array.
	 */
	public static String byteArrayToHexString( final byte[] data )
	{
		if( data == null ) return "null";
		final StringBuilder sb = new StringBuilder();
		for( final byte b : data )
		{
			if( sb.length() > 0 ) sb.append( ' ' );
			sb.append( String.format( "%02X", b & 0xFF ) );
		}
		return sb.toString();
	}
}
