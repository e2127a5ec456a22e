package com.wn.retail.dal.skh300.msr.message;

import java.nio.charset.StandardCharsets;

/**
 * Builds the reader's 537-byte record: a track starting with '!' was read with a decode error.
 */
public final class Records
{
	private Records()
	{
	}

	public static byte[] record( final String... tracks )
	{
		final byte[] record = new byte[ MsrData.MESSAGE_LENGTH ];
		int offset = 9;
		for( int i = 0; i < tracks.length; i++ )
		{
			final boolean error = tracks[ i ].startsWith( "!" );
			final byte[] track = tracks[ i ].substring( error ? 1 : 0 ).getBytes( StandardCharsets.ISO_8859_1 );
			record[ i ] = (byte)( error ? 1 : 0 );
			record[ 3 + i ] = (byte)track.length;
			System.arraycopy( track, 0, record, offset, track.length );
			offset += track.length;
		}
		return record;
	}
}
