/*
 * Sets up one jpos.MSR control for a test. It writes the given swipe lines to a temporary file,
 * points the reader for the logical name at that file, registers listeners that put every event on
 * one queue, and opens the control. Claiming and enabling are left to the test through chainable
 * calls, so tests can also check refusals in earlier states. next and nextInput take events off
 * the queue with a timeout. await polls a condition, and assertRefused checks a JposException's
 * error code. close shuts the control unless the test has already closed it.
 */
package com.wn.retail.jpos113.msr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;

/**
 * Opens jpos.MSR through the JavaPOS loader and the test jpos.xml, on the stand-in reader fed by a
 * swipe file written here, and collects the events.
 */
final class MsrFixture implements AutoCloseable {
    static final String TRACK1 = "%B4111111111111111^DOE/JOHN Q.MR^2512101123456789?";
    static final String TRACK2 = ";4111111111111111=2512101123456789?";
    static final String TRACK3 = ";0123456789?";
    /**
     * Shared limit for both next and await. A missing event fails the test after 10 seconds
     * instead of hanging it.
     */
    static final long TIMEOUT_MS = 10000;

    final MSR msr = new MSR();
    final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
    /**
     * -1 leaves each ErrorEvent's response as the service set it. Any other value is written into
     * the event before it is queued, so the service acts on that answer when the listener returns.
     */
    volatile int errorResponse = -1;

    MsrFixture( String logicalName, String... swipeLines ) throws IOException, JposException {
        Path file = Files.createTempFile( "swipes", ".txt" );
        file.toFile().deleteOnExit();
        // Each argument becomes one line of the file, and each line is one input for the reader.
        Files.write( file, Arrays.asList( swipeLines ), StandardCharsets.ISO_8859_1 );
        // The property name contains the logical name, so each jpos.xml entry reads its own file.
        // It is set before open so the reader picks it up.
        System.setProperty( "dcal.MSR." + logicalName + ".input", file.toString() );
        msr.addDataListener( events::add );
        msr.addStatusUpdateListener( events::add );
        msr.addErrorListener( e -> {
            if( errorResponse >= 0 ) {
                e.setErrorResponse( errorResponse );
            }
            events.add( e );
        } );
        // Only open happens here, so the control starts in the idle, unclaimed state.
        msr.open( logicalName );
    }

    /**
     * Returns this so a test can write f.claim().enable().
     */
    MsrFixture claim() throws JposException {
        msr.claim( 1000 );
        return this;
    }

    MsrFixture enable() throws JposException {
        msr.setDeviceEnabled( true );
        return this;
    }

    /** The next event of the type; status updates on the way are passed over unless asked for. */
    <T extends JposEvent> T next( Class<T> type ) throws InterruptedException {
        // Waits up to TIMEOUT_MS for each event and fails if none comes. Status updates of a type
        // not asked for are skipped, and any other unexpected event fails the test.
        while( true ) {
            JposEvent e = events.poll( TIMEOUT_MS, TimeUnit.MILLISECONDS );
            assertNotNull( "no " + type.getSimpleName() + " came", e );
            if( type.isInstance( e ) ) {
                return type.cast( e );
            }
            assertTrue( "unexpected " + e, e instanceof StatusUpdateEvent );
        }
    }

    /** Enables data events and gives the next data event. */
    <T extends JposEvent> T nextInput( Class<T> type ) throws Exception {
        // The service clears DataEventEnabled each time it delivers a data event, so every read
        // sets it again first.
        msr.setDataEventEnabled( true );
        return next( type );
    }

    @Override
    public void close() throws JposException {
        // Tests that close the control themselves leave it in JPOS_S_CLOSED, so closing is skipped
        // then.
        if( msr.getState() != JposConst.JPOS_S_CLOSED ) {
            msr.close();
        }
    }

    static String text( byte[] data ) {
        return new String( data, StandardCharsets.ISO_8859_1 );
    }

    static String bare( String track ) {
        // Drops the first and last characters, for example ";0123456789?" becomes "0123456789".
        return track.substring( 1, track.length() - 1 );
    }

    static void await( Callable<Boolean> condition ) throws Exception {
        // Re-checks the condition every 20 ms and fails once TIMEOUT_MS has passed without it
        // becoming true.
        long until = System.currentTimeMillis() + TIMEOUT_MS;
        while( !condition.call() ) {
            assertTrue( "condition not reached", System.currentTimeMillis() < until );
            Thread.sleep( 20 );
        }
    }

    interface JposCall {
        void run() throws JposException;
    }

    static void assertRefused( int errorCode, JposCall call ) {
        try {
            call.run();
            fail( "not refused" );
        } catch( JposException je ) {
            // The exception's message is the assert text, so a wrong code shows why the call was
            // refused.
            assertEquals( je.getMessage(), errorCode, je.getErrorCode() );
        }
    }
}
