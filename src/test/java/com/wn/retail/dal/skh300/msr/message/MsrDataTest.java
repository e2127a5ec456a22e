/*
 * Checks MsrData's reading of a record built by Records. It covers the track lengths, the
 * decode-error flags and their JavaPOS codes, tracks with and without sentinels, and the card
 * type. It also checks that a record of the wrong length, or a null record, is refused with
 * JPOS_E_ILLEGAL.
 */
package com.wn.retail.dal.skh300.msr.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import jpos.JposConst;
import jpos.JposException;

public class MsrDataTest
{
	@Test
	public void readsLengthsErrorFlagsAndTracksWithAndWithoutSentinels() throws JposException
	{
		// Track 2 is empty, and the '!' marks track 3 as misread. The '!' itself is not stored, so
		// track 3 holds ";99?".
		final MsrData data = new MsrData( Records.record( "%B12^A/B^2512?", "", "!;99?" ) );
		assertEquals( 14, data.getTrack1Length() );
		assertEquals( 0, data.getTrack2Length() );
		// ";99?" has four bytes, and the length includes the sentinels.
		assertEquals( 4, data.getTrack3Length() );
		assertFalse( data.getTrack1DecodeError() );
		assertTrue( data.getTrack3DecodeError() );
		assertEquals( 0, data.track1ErrorCode() );
		// A track without an error reports 0, and a misread track reports JPOS_E_FAILURE.
		assertEquals( JposConst.JPOS_E_FAILURE, data.track3ErrorCode() );
		assertEquals( "%B12^A/B^2512?", text( data.track1Data( true ) ) );
		// Without sentinels, the first and last characters are removed, so "%B12^A/B^2512?"
		// becomes "B12^A/B^2512".
		assertEquals( "B12^A/B^2512", text( data.track1Data( false ) ) );
		assertEquals( "", text( data.track2Data( false ) ) );
		assertEquals( "99", text( data.track3Data( false ) ) );
		// A track 1 starting "%B" gives card type "BANK" and CARD_TYPE_ISO.
		assertEquals( "BANK", data.getCardType() );
		assertEquals( MsrData.CARD_TYPE_ISO, data.typeOfCard() );

		final byte[] other = Records.record( ";1?" );
		// Setting header byte 6 to 1 turns the same kind of record into an unknown card with an
		// empty type string.
		other[ 6 ] = 1;
		assertEquals( "", new MsrData( other ).getCardType() );
		assertEquals( MsrData.CARD_TYPE_UNKNOWN, new MsrData( other ).typeOfCard() );
	}

	@Test
	public void refusesARecordOfTheWrongLengthOrNone()
	{
		// One byte short, one byte long, and null. For null the length passed is the correct one,
		// so only the missing array is wrong.
		for( final byte[] sequence : new byte[][] { new byte[ MsrData.MESSAGE_LENGTH - 1 ], new byte[ MsrData.MESSAGE_LENGTH + 1 ], null } )
		{
			try
			{
				new MsrData( sequence, sequence == null ? MsrData.MESSAGE_LENGTH : sequence.length );
				fail( "accepted" );
			}
			catch( final JposException e )
			{
				assertEquals( JposConst.JPOS_E_ILLEGAL, e.getErrorCode() );
			}
		}
	}

	private static String text( final byte[] data )
	{
		return new String( data, StandardCharsets.ISO_8859_1 );
	}
}
