/*
 * Drives FwApiImpl directly, pushing byte pieces through inputAvailable and reading the resulting
 * cards from a queue that the listener fills. The firmware input is pointed at an empty file, so
 * only bytes sent by the test reach the parser. The test checks that a second listener is refused,
 * that a record split into two pieces is joined, and that extra bytes after a record yield no
 * card. It also checks that a one-byte track does not shift the tracks after it.
 */
package com.wn.retail.dal.skh300.msr.fwapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.wn.log.WNLoggerFactory;
import com.wn.retail.dal.skh300.msr.config.Configuration;
import com.wn.retail.dal.skh300.msr.message.MsrData;
import com.wn.retail.dal.skh300.msr.message.Records;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import jpos.JposConst;
import jpos.JposException;

public class FwApiImplTest
{
	/**
	 * Hands each card from the delivering thread to the test. poll with a timeout waits for it.
	 */
	private final BlockingQueue<MsrData> swiped = new LinkedBlockingQueue<MsrData>();

	private final IFwApi.IMSREventListener listener = new IFwApi.IMSREventListener()
	{
		@Override
		public void cardSwiped( final MsrData cardData ) { swiped.add( cardData ); }
		@Override
		public void powerStateChanged( final int newState ) { }
	};

	@Test
	public void joinsPiecesIntoOneRecordAndDropsWhatFollows() throws Exception
	{
		final File noSwipes = File.createTempFile( "swipes", ".txt" );
		noSwipes.deleteOnExit();
		// The property key contains the name "FW" given to the constructor. It must be set before
		// open so that the firmware reads this empty file.
		System.setProperty( "dcal.MSR.FW.input", noSwipes.getPath() );
		final FwApiImpl fwApi = new FwApiImpl( new Configuration(), "FW", WNLoggerFactory.getLogger( "test", "FwApiImpl" ) );
		fwApi.open();
		fwApi.addEventListener( listener );
		try
		{
			// Only one listener is allowed, so a second add throws JposException with
			// JPOS_E_ILLEGAL.
			fwApi.addEventListener( listener );
			fail( "second listener taken" );
		}
		catch( final JposException e )
		{
			assertEquals( JposConst.JPOS_E_ILLEGAL, e.getErrorCode() );
		}
		fwApi.enable();
		try
		{
			// A full 537-byte record padded to 547 bytes. The last 10 bytes are filled with the
			// start of a second record, and the whole is sent as 100 bytes and then the remaining
			// 447.
			final byte[] first = Arrays.copyOf( Records.record( "%B1^A^2512?", ";1=2512?" ), 547 );
			System.arraycopy( Records.record( ";2?" ), 0, first, 537, 10 );
			fwApi.inputAvailable( first, 100 );
			fwApi.inputAvailable( Arrays.copyOfRange( first, 100, 547 ), 447 );
			// The two pieces together give exactly one card, and its track 2 is returned with
			// sentinels.
			assertEquals( ";1=2512?", text( swiped.poll( 10, TimeUnit.SECONDS ).track2Data( true ) ) );

			// a track of one byte leaves the rest of the record readable
			fwApi.inputAvailable( Records.record( ";", ";1=2512?" ), 537 );
			// The card's track 1 is the single byte ";", and its track 2 still comes through
			// intact.
			assertEquals( ";1=2512?", text( swiped.poll( 10, TimeUnit.SECONDS ).track2Data( true ) ) );
			fwApi.inputAvailable( Records.record( ";3?" ), 537 );
			// With sentinels off, ";3?" loses its first and last characters and becomes "3".
			assertEquals( "3", text( swiped.poll( 10, TimeUnit.SECONDS ).track1Data( false ) ) );
			// No further card arrives, so the 10 bytes after the first record were dropped rather
			// than joined with the next input.
			assertNull( swiped.poll( 300, TimeUnit.MILLISECONDS ) );
		}
		finally
		{
			// Disable comes before close, and both run even when an assert fails, so the reader is
			// always shut down.
			fwApi.disable();
			fwApi.close();
		}
	}

	private static String text( final byte[] data )
	{
		return new String( data, StandardCharsets.ISO_8859_1 );
	}
}
