package com.wn.retail.jpos113.dcal;

import com.wn.retail.dal.logging.ALoggingAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * STAND-IN for the DCAL device of the card reader, which these machines lack. Its swipes come from
 * the text file that the system property "dcal.&lt;deviceName&gt;.input" names, one line a short pause
 * apart while it is enabled and has a listener:
 * <ul>
 * <li>"POWER &lt;state&gt;" reports that power state;</li>
 * <li>any other non-blank line is one swipe, up to three tracks with their sentinels separated by
 * '|'; an empty field is a track without data, a field starting with '!' was read with a decode
 * error.</li>
 * </ul>
 * A swipe is packed into the reader's 537-byte record (bytes 0..2 bit 0: decode error of tracks
 * 1..3, bytes 3..5: track lengths, byte 6: encode type 0, tracks from byte 9) and handed on in
 * 64-byte reports, the last one padded with zeros, as a USB reader does. Its DAL messages go to
 * the logging adapter in use.
 */
public final class TraceRetailDevice implements IRetailDevice, Runnable
{
	private static final long PAUSE_MS = 300;
	private static final int RECORD_LENGTH = 537;
	private static final int REPORT_LENGTH = 64;
	private static final int MAX_TRACK_LENGTH = 127;

	private final String deviceName;
	private final String fileName;
	private final List<String> lines;
	private int nextLine = 0;
	private boolean opened = true;
	private boolean enabled = false;
	private DCALEventListener listener = null;

	private TraceRetailDevice( final String deviceName, final String fileName, final List<String> lines )
	{
		this.deviceName = deviceName;
		this.fileName = fileName;
		this.lines = lines;
	}

	/**
	 * Opens the stand-in reader of the device name on the swipe file that its system property names.
	 * @throws JposException JPOS_E_NOHARDWARE if no file is named or it cannot be read
	 */
	public static IRetailDevice instanciateRetailDevice( final String deviceName, final String traceProfile ) throws JposException
	{
		final String property = "dcal." + deviceName + ".input";
		final String fileName = System.getProperty( property );
		if( fileName == null ) throw new JposException( JposConst.JPOS_E_NOHARDWARE, "No swipe file for " + deviceName + ": set the system property " + property );
		final TraceRetailDevice device;
		try
		{
			device = new TraceRetailDevice( deviceName, fileName, Files.readAllLines( Paths.get( fileName ), StandardCharsets.ISO_8859_1 ) );
		}
		catch( final IOException | InvalidPathException e )
		{
			throw new JposException( JposConst.JPOS_E_NOHARDWARE, "Cannot read the swipe file '" + fileName + "' named by " + property, e );
		}
		final Thread thread = new Thread( device, "DCAL-" + deviceName );
		thread.setDaemon( true );
		thread.start();
		if( logEnabled( 5 ) ) log( 5, "TraceRetailDevice: opened " + deviceName + " on " + fileName + ", trace profile " + traceProfile, null );
		return device;
	}

	@Override
	public synchronized boolean isOpened()
	{
		return opened;
	}

	@Override
	public synchronized void close() throws JposException
	{
		opened = false;
		enabled = false;
		notifyAll();
		if( logEnabled( 5 ) ) log( 5, "TraceRetailDevice: closed " + deviceName, null );
	}

	@Override
	public void claim( final int timeout ) throws JposException
	{
	}

	@Override
	public void release() throws JposException
	{
	}

	@Override
	public synchronized boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public synchronized void enable() throws JposException
	{
		enabled = true;
		notifyAll();
	}

	@Override
	public synchronized void disable() throws JposException
	{
		enabled = false;
	}

	@Override
	public synchronized void addEventListener( final DCALEventListener newListener ) throws JposException
	{
		listener = newListener;
		notifyAll();
	}

	@Override
	public synchronized void removeEventListener( final DCALEventListener oldListener )
	{
		if( listener == oldListener ) listener = null;
	}

	/**
	 * Each record is handed on whole, so nothing is pending here.
	 */
	@Override
	public void flush( final int timeout ) throws JposException
	{
		if( logEnabled( 5 ) ) log( 5, "TraceRetailDevice: flush of " + deviceName, null );
	}

	@Override
	public String getDescription( final int kind )
	{
		return "Stand-in reader " + deviceName + " with swipes from " + fileName;
	}

	/**
	 * Works through the file's lines while enabled and with a listener, each after a pause.
	 */
	@Override
	public synchronized void run()
	{
		try
		{
			while( opened )
			{
				if( !enabled || listener == null || nextLine >= lines.size() )
				{
					wait();
					continue;
				}
				final long until = System.currentTimeMillis() + PAUSE_MS;
				for( long rest = PAUSE_MS; opened && rest > 0; rest = until - System.currentTimeMillis() ) wait( rest );
				if( opened && enabled && listener != null )
				{
					nextLine++;
					try
					{
						handleLine( nextLine, lines.get( nextLine - 1 ).trim() );
					}
					catch( final RuntimeException e )
					{
						if( logEnabled( 1 ) ) log( 1, "TraceRetailDevice: line " + nextLine + " failed in the listener", e );
					}
				}
			}
		}
		catch( final InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
	}

	private void handleLine( final int number, final String line )
	{
		if( line.isEmpty() ) return;
		if( line.startsWith( "POWER" ) )
		{
			final int state;
			try
			{
				state = Integer.parseInt( line.substring( 5 ).trim() );
			}
			catch( final NumberFormatException e )
			{
				if( logEnabled( 1 ) ) log( 1, "TraceRetailDevice: line " + number + " skipped, bad POWER line: " + line, e );
				return;
			}
			if( logEnabled( 5 ) ) log( 5, "TraceRetailDevice: power state " + state, null );
			listener.statusUpdateOccurred( state );
			return;
		}
		final String[] tracks = line.split( "\\|", -1 );
		if( tracks.length > 3 )
		{
			if( logEnabled( 1 ) ) log( 1, "TraceRetailDevice: line " + number + " skipped, more than three tracks", null );
			return;
		}
		final byte[] record = new byte[ RECORD_LENGTH ];
		int offset = 9;
		for( int i = 0; i < tracks.length; i++ )
		{
			final boolean decodeError = tracks[ i ].startsWith( "!" );
			final byte[] track = tracks[ i ].substring( decodeError ? 1 : 0 ).getBytes( StandardCharsets.ISO_8859_1 );
			if( track.length > MAX_TRACK_LENGTH )
			{
				if( logEnabled( 1 ) ) log( 1, "TraceRetailDevice: line " + number + " skipped, track " + ( i + 1 ) + " longer than " + MAX_TRACK_LENGTH + " bytes", null );
				return;
			}
			record[ i ] = (byte)( decodeError ? 1 : 0 );
			record[ 3 + i ] = (byte)track.length;
			System.arraycopy( track, 0, record, offset, track.length );
			offset += track.length;
		}
		if( logEnabled( 5 ) ) log( 5, "TraceRetailDevice: record of line " + number, null );
		for( int start = 0; start < RECORD_LENGTH; start += REPORT_LENGTH )
		{
			final byte[] report = new byte[ REPORT_LENGTH ];
			System.arraycopy( record, start, report, 0, Math.min( REPORT_LENGTH, RECORD_LENGTH - start ) );
			listener.inputAvailable( report, REPORT_LENGTH );
		}
	}

	private static boolean logEnabled( final int logSourceType )
	{
		final ALoggingAdapter adapter = ALoggingAdapter.getLoggingAdapter();
		return adapter != null && adapter.isLogEnabledForSource( logSourceType );
	}

	private static void log( final int logSourceType, final String message, final Exception e )
	{
		ALoggingAdapter.getLoggingAdapter().log( logSourceType, message, e );
	}
}
