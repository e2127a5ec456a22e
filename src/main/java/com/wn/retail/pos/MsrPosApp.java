/*
 * Runs one magnetic stripe reader through the JavaPOS MSR control and prints every event it sends.
 * The main thread registers three listeners, then opens, claims and enables the device, and waits
 * on a semaphore. Each handler prints its event and releases the semaphore once. The loop stops
 * after eventCount events, or when no event comes within IDLE_SECONDS, and the device is then
 * disabled, released and closed in the reverse of setup order. The data and error handlers set
 * DataEventEnabled again, because the next swipe is only delivered while it is true.
 */
package com.wn.retail.pos;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;

/**
 * A short POS application: opens jpos.MSR by its logical name through the JavaPOS loader and
 * prints every event until a few seconds pass without one, or a given number has come.
 * Arguments: [logicalName [eventCount]].
 */
public final class MsrPosApp {
    private static final String DEFAULT_LOGICAL_NAME = "MSR213U";
    private static final int IDLE_SECONDS = 3;

    private final MSR msr = new MSR();
    /**
     * Starts with zero permits, so each tryAcquire succeeds only for an event that a handler has
     * already counted with release().
     */
    private final Semaphore events = new Semaphore( 0 );

    public static void main( String[] args ) throws JposException, InterruptedException {
        String logicalName = args.length > 0 ? args[0] : DEFAULT_LOGICAL_NAME;
        // Without a second argument the count bound is Integer.MAX_VALUE, so only the idle timeout
        // ends the loop. A non-numeric count throws NumberFormatException before the device is
        // touched.
        int eventCount = args.length > 1 ? Integer.parseInt( args[1] ) : Integer.MAX_VALUE;
        new MsrPosApp().run( logicalName, eventCount );
    }

    private void run( String logicalName, int eventCount ) throws JposException, InterruptedException {
        // The listeners are registered before open and enable, so they are in place before any
        // event can be sent.
        msr.addDataListener( this::dataOccurred );
        msr.addErrorListener( this::errorOccurred );
        msr.addStatusUpdateListener( this::statusUpdateOccurred );
        msr.open( logicalName );
        // Waits up to 1000 ms for exclusive access and throws JposException if access is not
        // granted, which ends main before any enable.
        msr.claim( 1000 );
        // PowerNotify is set while the device is still disabled, because the service refuses this
        // change once the device is enabled.
        msr.setPowerNotify( JposConst.JPOS_PN_ENABLED );
        msr.setDeviceEnabled( true );
        // Without this no DataEvent is delivered, and the service clears the flag each time it
        // delivers one.
        msr.setDataEventEnabled( true );
        System.out.println( "Reading " + msr.getPhysicalDeviceName() + " (" + logicalName + ")" );
        // The count test comes before tryAcquire, so after the last wanted event the loop exits
        // without another wait. For example, with eventCount 2 it ends right after the second
        // acquire and does not idle for 3 seconds more. A timeout makes tryAcquire return false,
        // which also ends the loop.
        for( int count = 0; count < eventCount && events.tryAcquire( IDLE_SECONDS, TimeUnit.SECONDS ); count++ ) {
            // one event handled
        }
        msr.setDeviceEnabled( false );
        msr.release();
        msr.close();
        System.out.println( "Closed" );
    }

    private void dataOccurred( DataEvent e ) {
        try {
            // For this service the status packs the track lengths one per byte, so hex shows each
            // track's length directly.
            System.out.println( "DataEvent status=0x" + Integer.toHexString( e.getStatus() ) + " CardType=" + msr.getCardType() );
            System.out.println( "  Track1Data=" + text( msr.getTrack1Data() ) + " Track2Data=" + text( msr.getTrack2Data() )
                    + " Track3Data=" + text( msr.getTrack3Data() ) );
            System.out.println( "  AccountNumber=" + msr.getAccountNumber() + " Surname=" + msr.getSurname()
                    + " FirstName=" + msr.getFirstName() + " MiddleInitial=" + msr.getMiddleInitial() + " Title=" + msr.getTitle() );
            System.out.println( "  ExpirationDate=" + msr.getExpirationDate() + " ServiceCode=" + msr.getServiceCode()
                    + " Track1DiscretionaryData=" + text( msr.getTrack1DiscretionaryData() )
                    + " Track2DiscretionaryData=" + text( msr.getTrack2DiscretionaryData() ) );
            System.out.println( "  CardPropertyList=" + msr.getCardPropertyList() );
            // A getter that throws jumps to the catch and skips this re-enable. The permit below
            // is still released.
            msr.setDataEventEnabled( true );
        } catch( JposException je ) {
            System.out.println( "  failed: " + je );
        }
        // Released on both the success path and the failure path, so the main loop counts every
        // data event.
        events.release();
    }

    private void errorOccurred( ErrorEvent e ) {
        System.out.println( "ErrorEvent code=" + e.getErrorCode() + " extended=" + e.getErrorCodeExtended()
                + " locus=" + e.getErrorLocus() + " response=" + e.getErrorResponse() );
        try {
            // After an error event, data events are enabled again so the following swipe still
            // arrives.
            msr.setDataEventEnabled( true );
        } catch( JposException je ) {
            System.out.println( "  failed: " + je );
        }
        events.release();
    }

    private void statusUpdateOccurred( StatusUpdateEvent e ) {
        try {
            // This handler does not re-enable data events, because status updates are delivered
            // whether or not DataEventEnabled is set.
            System.out.println( "StatusUpdateEvent status=" + e.getStatus() + " PowerState=" + msr.getPowerState() );
        } catch( JposException je ) {
            System.out.println( "  failed: " + je );
        }
        events.release();
    }

    private static String text( byte[] data ) {
        // ISO-8859-1 maps each byte to exactly one character, so every byte value prints, and the
        // quotes show an empty track as ''.
        return "'" + new String( data, StandardCharsets.ISO_8859_1 ) + "'";
    }
}
