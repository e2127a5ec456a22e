/*
 * Each test runs the service the way a POS application would. It opens a MsrFixture on a jpos.xml
 * logical name and feeds swipe lines, where tracks are separated by '|', a leading '!' marks a
 * misread track, and a POWER line changes the power state. It then checks events, properties and
 * refusals through jpos.MSR. The logical names select different setups: a plain one, one with
 * debug tracing, ones with stdout or no DAL logging, and ones with a missing or wrong adapter.
 * Logging tests attach handlers through capture and restore logger levels and System.out in
 * finally blocks.
 */
package com.wn.retail.jpos113.msr;

import static com.wn.retail.jpos113.msr.MsrFixture.TRACK1;
import static com.wn.retail.jpos113.msr.MsrFixture.TRACK2;
import static com.wn.retail.jpos113.msr.MsrFixture.TRACK3;
import static com.wn.retail.jpos113.msr.MsrFixture.assertRefused;
import static com.wn.retail.jpos113.msr.MsrFixture.await;
import static com.wn.retail.jpos113.msr.MsrFixture.bare;
import static com.wn.retail.jpos113.msr.MsrFixture.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;

/**
 * One test for each use of the service, run the way a POS application runs it: jpos.MSR, the
 * JavaPOS loader and a jpos.xml entry, on the stand-in reader.
 */
public class MsrServiceTest {
    /**
     * A single swipe that holds all three tracks, each still with its sentinels.
     */
    private static final String BANK_CARD = TRACK1 + "|" + TRACK2 + "|" + TRACK3;

    @Test
    public void createsTheServiceAndRefusesAMissingOrWrongAdapter() throws Exception {
        try( MsrFixture f = new MsrFixture( "MSR" ) ) {
            // 1013000 encodes version 1.13.0 in the JavaPOS form major×1000000 + minor×1000 +
            // build.
            assertEquals( 1013000, f.msr.getDeviceServiceVersion() );
        }
        // Opening either of these entries fails with JPOS_E_NOSERVICE, and the loop below finds
        // the innermost cause behind it.
        for( String logicalName : new String[] { "MSRNoAdapter", "MSRWrongAdapter" } ) {
            try {
                new MsrFixture( logicalName );
                fail( logicalName + " opened" );
            } catch( JposException je ) {
                assertEquals( JposConst.JPOS_E_NOSERVICE, je.getErrorCode() );
                Throwable cause = je.getOrigException();
                // Follows the chain of getOrigException until a cause is no longer a JposException
                // or has no further cause.
                while( cause instanceof JposException && ( (JposException)cause ).getOrigException() != null ) {
                    cause = ( (JposException)cause ).getOrigException();
                }
                // The innermost cause is either a ClassNotFoundException or an exception whose
                // message contains "is no".
                assertTrue( String.valueOf( cause ), cause instanceof ClassNotFoundException
                        || cause.getMessage().contains( "is no" ) );
            }
        }
    }

    @Test
    public void lifeCycleReachesTheReaderInOrder() throws Exception {
        try( MsrFixture f = new MsrFixture( "MSR", BANK_CARD ) ) {
            assertEquals( JposConst.JPOS_S_IDLE, f.msr.getState() );
            // Enabling before claim is refused with NOTCLAIMED.
            assertRefused( JposConst.JPOS_E_NOTCLAIMED, () -> f.msr.setDeviceEnabled( true ) );
            f.claim();
            assertTrue( f.msr.getClaimed() );
            // After claim but before enable, the property is refused with DISABLED.
            assertRefused( JposConst.JPOS_E_DISABLED, () -> f.msr.getDeviceAuthenticated() );
            f.enable();
            assertTrue( f.msr.getDeviceEnabled() );
            // One data event shows that the swipe reached the application before the device is
            // torn down step by step.
            f.nextInput( DataEvent.class );
            f.msr.setDeviceEnabled( false );
            assertFalse( f.msr.getDeviceEnabled() );
            f.msr.release();
            assertFalse( f.msr.getClaimed() );
            f.msr.close();
            assertEquals( JposConst.JPOS_S_CLOSED, f.msr.getState() );
            // Once the control is closed, any property access is refused with CLOSED.
            assertRefused( JposConst.JPOS_E_CLOSED, () -> f.msr.getTracksToRead() );
        }
    }

    @Test
    public void readsTheChosenTracksWithOrWithoutSentinels() throws Exception {
        try( MsrFixture f = new MsrFixture( "MSR", BANK_CARD ) ) {
            f.claim().enable();
            DataEvent e = f.nextInput( DataEvent.class );
            // The status packs each track's length without sentinels, one byte per track with
            // track 1 lowest. Here the lengths are 50−2 = 48, 35−2 = 33 and 12−2 = 10, giving 48 +
            // 33×256 + 10×65536 = 663856.
            assertEquals( ( TRACK1.length() - 2 ) | ( TRACK2.length() - 2 ) << 8 | ( TRACK3.length() - 2 ) << 16, e.getStatus() );
            assertEquals( bare( TRACK1 ), text( f.msr.getTrack1Data() ) );
            assertEquals( bare( TRACK2 ), text( f.msr.getTrack2Data() ) );
            assertEquals( bare( TRACK3 ), text( f.msr.getTrack3Data() ) );
        }
        try( MsrFixture f = new MsrFixture( "MSR", BANK_CARD ) ) {
            // These are set after open and before claim. Only track 2 is read, and its sentinels
            // are kept, so its length is the full 35: status 35<<8 = 8960, and track 1 comes back
            // empty.
            f.msr.setTracksToRead( MSRConst.MSR_TR_2 );
            f.msr.setTransmitSentinels( true );
            f.claim().enable();
            assertEquals( TRACK2.length() << 8, f.nextInput( DataEvent.class ).getStatus() );
            assertEquals( "", text( f.msr.getTrack1Data() ) );
            assertEquals( TRACK2, text( f.msr.getTrack2Data() ) );
        }
    }

    @Test
    public void parsesABankCard() throws Exception {
        // Two swipes: the first is read with parsing on, the second after parsing is turned off.
        try( MsrFixture f = new MsrFixture( "MSR", BANK_CARD, BANK_CARD ) ) {
            f.claim().enable();
            f.nextInput( DataEvent.class );
            // The fields come from the track data. "DOE/JOHN Q.MR" splits into surname, first
            // name, middle initial and title. After the account number, "2512101123456789" gives
            // expiration 2512, service code 101 and discretionary data 123456789.
            assertEquals( "BANK", f.msr.getCardType() );
            assertEquals( "4111111111111111", f.msr.getAccountNumber() );
            assertEquals( "DOE", f.msr.getSurname() );
            assertEquals( "JOHN", f.msr.getFirstName() );
            assertEquals( "Q", f.msr.getMiddleInitial() );
            assertEquals( "MR", f.msr.getTitle() );
            assertEquals( "2512", f.msr.getExpirationDate() );
            assertEquals( "101", f.msr.getServiceCode() );
            assertEquals( "123456789", text( f.msr.getTrack1DiscretionaryData() ) );
            assertEquals( "123456789", text( f.msr.getTrack2DiscretionaryData() ) );
            assertTrue( f.msr.getCardPropertyList().contains( "Surname" ) );
            String[] value = new String[1];
            f.msr.retrieveCardProperty( "Surname", value );
            assertEquals( "DOE", value[0] );

            // With ParseDecodeData false, the next card leaves every parsed field and the property
            // list empty.
            f.msr.setParseDecodeData( false );
            f.nextInput( DataEvent.class );
            assertEquals( "", f.msr.getAccountNumber() );
            assertEquals( "", f.msr.getSurname() );
            assertEquals( "", f.msr.getCardPropertyList() );
        }
    }

    @Test
    public void deliversRawTracksWhenDecodeDataIsFalse() throws Exception {
        try( MsrFixture f = new MsrFixture( "MSR", BANK_CARD ) ) {
            // With DecodeData false the tracks come back as raw values. Each track 1 character has
            // 0x20 subtracted and each track 2 or 3 character has 0x30 subtracted, so the '4'
            // (0x34) on track 2 becomes 4.
            f.msr.setDecodeData( false );
            f.claim().enable();
            f.nextInput( DataEvent.class );
            assertArrayEquals( shifted( bare( TRACK1 ), 0x20 ), f.msr.getTrack1Data() );
            assertArrayEquals( shifted( bare( TRACK2 ), 0x30 ), f.msr.getTrack2Data() );
            assertArrayEquals( shifted( bare( TRACK3 ), 0x30 ), f.msr.getTrack3Data() );
        }
    }

    @Test
    public void reportsADecodeErrorAndContinuesOrClearsAsAnswered() throws Exception {
        // A good track 1, a misread track 2 and an empty track 3. It is sent twice, followed by a
        // good bank card.
        String errorCard = TRACK1 + "|!;41111111=25?|";
        try( MsrFixture f = new MsrFixture( "MSR", errorCard, errorCard, BANK_CARD ) ) {
            // Track reporting puts a separate error code for each track into ErrorCodeExtended.
            f.msr.setErrorReportingType( MSRConst.MSR_ERT_TRACK );
            f.claim().enable();
            // The listener answers the first error with CONTINUEINPUT, so the error card's data is
            // kept.
            f.errorResponse = JposConst.JPOS_ER_CONTINUEINPUT;
            ErrorEvent e = f.nextInput( ErrorEvent.class );
            assertEquals( JposConst.JPOS_E_EXTENDED, e.getErrorCode() );
            // Track 2's code sits in the second byte, the same layout as the data status, so the
            // value is JPOS_E_FAILURE shifted left by 8.
            assertEquals( JposConst.JPOS_E_FAILURE << 8, e.getErrorCodeExtended() );
            assertEquals( JposConst.JPOS_EL_INPUT_DATA, e.getErrorLocus() );
            // The next data request gives a second ErrorEvent with locus INPUT, and after it the
            // error card's good track 1 and its misread track 2 can be read.
            assertEquals( JposConst.JPOS_EL_INPUT, f.nextInput( ErrorEvent.class ).getErrorLocus() );
            assertEquals( bare( TRACK1 ), text( f.msr.getTrack1Data() ) );
            assertEquals( "41111111=25", text( f.msr.getTrack2Data() ) );

            // Answering CLEAR drops the second error card, so the following data event carries the
            // bank card's track 2.
            f.errorResponse = JposConst.JPOS_ER_CLEAR;
            assertEquals( JposConst.JPOS_EL_INPUT_DATA, f.nextInput( ErrorEvent.class ).getErrorLocus() );
            f.nextInput( DataEvent.class );
            assertEquals( bare( TRACK2 ), text( f.msr.getTrack2Data() ) );
        }
    }

    @Test
    public void holdsCountsAndClearsInputAsTheEventRulesSay() throws Exception {
        try( MsrFixture f = new MsrFixture( "MSR", BANK_CARD, BANK_CARD ) ) {
            f.claim().enable();
            // Both swipes are queued while data events are still off.
            await( () -> f.msr.getDataCount() == 2 );
            // While events are frozen, enabling data events delivers nothing within 500 ms.
            f.msr.setFreezeEvents( true );
            f.msr.setDataEventEnabled( true );
            assertNull( f.events.poll( 500, TimeUnit.MILLISECONDS ) );
            f.msr.setFreezeEvents( false );
            f.next( DataEvent.class );
            // Delivering one event clears DataEventEnabled and leaves one swipe queued.
            assertFalse( f.msr.getDataEventEnabled() );
            assertEquals( 1, f.msr.getDataCount() );
            assertEquals( "DOE", f.msr.getSurname() );
            // clearInputProperties empties the current card's data. clearInput then drops the
            // swipe still queued.
            f.msr.clearInputProperties();
            assertEquals( "", f.msr.getSurname() );
            assertEquals( 0, f.msr.getTrack1Data().length );
            f.msr.clearInput();
            assertEquals( 0, f.msr.getDataCount() );
        }
        try( MsrFixture f = new MsrFixture( "MSR", BANK_CARD ) ) {
            // With AutoDisable on, the device disables itself once the first input is queued.
            f.msr.setAutoDisable( true );
            f.claim().enable();
            await( () -> f.msr.getDataCount() == 1 );
            await( () -> !f.msr.getDeviceEnabled() );
        }
    }

    @Test
    public void reportsPowerStates() throws Exception {
        try( MsrFixture f = new MsrFixture( "MSR", "POWER 2002" ) ) {
            assertEquals( JposConst.JPOS_PR_STANDARD, f.msr.getCapPowerReporting() );
            // Set before enable, because the service refuses this change later with ILLEGAL, as
            // the last assert shows.
            f.msr.setPowerNotify( JposConst.JPOS_PN_ENABLED );
            f.claim().enable();
            // Enabling reports ONLINE first. Then the swipe file's POWER line arrives as
            // OFF_OFFLINE, and PowerState matches it.
            assertEquals( JposConst.JPOS_PS_ONLINE, f.next( StatusUpdateEvent.class ).getStatus() );
            assertEquals( JposConst.JPOS_PS_OFF_OFFLINE, f.next( StatusUpdateEvent.class ).getStatus() );
            assertEquals( JposConst.JPOS_PS_OFF_OFFLINE, f.msr.getPowerState() );
            assertRefused( JposConst.JPOS_E_ILLEGAL, () -> f.msr.setPowerNotify( JposConst.JPOS_PN_DISABLED ) );
        }
    }

    @Test
    public void reportsCapabilitiesAndFixedProperties() throws Exception {
        try( MsrFixture f = new MsrFixture( "MSR" ) ) {
            MSR msr = f.msr;
            // Fixed values that need no claim. The write, encryption and authentication
            // capabilities are all off, which matches the refusals in the next test.
            assertTrue( msr.getCapISO() );
            assertTrue( msr.getCapJISOne() );
            assertFalse( msr.getCapJISTwo() );
            assertTrue( msr.getCapTransmitSentinels() );
            assertFalse( msr.getCapTrackDataMasking() );
            assertEquals( MSRConst.MSR_TR_NONE, msr.getCapWritableTracks() );
            assertEquals( MSRConst.MSR_DE_NONE, msr.getCapDataEncryption() );
            assertEquals( MSRConst.MSR_DA_NOT_SUPPORTED, msr.getCapDeviceAuthentication() );
            assertEquals( "", msr.getCapCardAuthentication() );
            assertEquals( "BANK", msr.getCardTypeList() );
            assertEquals( "MSR hybrid card reader", msr.getPhysicalDeviceName() );
            assertEquals( "MSR MSR213U hybrid card reader on SKH300 series", msr.getPhysicalDeviceDescription() );
            assertEquals( 1013000, msr.getDeviceServiceVersion() );
            assertEquals( MSRConst.MSR_AP_NONE, msr.getDeviceAuthenticationProtocol() );
        }
    }

    @Test
    public void refusesPropertiesAndMethodsAsTheCodeSays() throws Exception {
        try( MsrFixture f = new MsrFixture( "MSR" ) ) {
            MSR msr = f.msr;
            // Only combinations of tracks 1 to 3 are accepted. No tracks (0), and any value with
            // bit 3 or higher set, such as 8, 9 and 16, is refused.
            for( int tracks : new int[] { 0, 8, 9, 16 } ) {
                assertRefused( JposConst.JPOS_E_ILLEGAL, () -> msr.setTracksToRead( tracks ) );
            }
            msr.setTracksToRead( MSRConst.MSR_TR_1_2_3 );
            assertEquals( MSRConst.MSR_TR_1_2_3, msr.getTracksToRead() );
            // Only card or track reporting is accepted, so 2 is refused.
            assertRefused( JposConst.JPOS_E_ILLEGAL, () -> msr.setErrorReportingType( 2 ) );
            msr.setTransmitSentinels( true );
            assertTrue( msr.getTransmitSentinels() );
            // Turning DecodeData off also turns ParseDecodeData off.
            msr.setDecodeData( false );
            assertFalse( msr.getParseDecodeData() );
            f.claim().enable();
            // Writing tracks, encryption, key update and device authentication are all refused
            // with ILLEGAL, even while the device is claimed and enabled.
            assertRefused( JposConst.JPOS_E_ILLEGAL, () -> msr.setTracksToWrite( MSRConst.MSR_TR_1 ) );
            assertRefused( JposConst.JPOS_E_ILLEGAL, () -> msr.setWriteCardType( "BANK" ) );
            assertRefused( JposConst.JPOS_E_ILLEGAL, () -> msr.writeTracks( new byte[4][0], 0 ) );
            assertRefused( JposConst.JPOS_E_ILLEGAL, () -> msr.setDataEncryptionAlgorithm( MSRConst.MSR_DE_NONE ) );
            assertRefused( JposConst.JPOS_E_ILLEGAL, () -> msr.updateKey( "key", "name" ) );
            assertRefused( JposConst.JPOS_E_ILLEGAL, () -> msr.authenticateDevice( new byte[1] ) );
            assertRefused( JposConst.JPOS_E_ILLEGAL, () -> msr.deauthenticateDevice( new byte[1] ) );
            assertRefused( JposConst.JPOS_E_ILLEGAL, () -> msr.retrieveDeviceAuthenticationData( new byte[1] ) );
            assertRefused( JposConst.JPOS_E_ILLEGAL, () -> msr.retrieveDeviceAuthenticationData( new byte[1][1] ) );
        }
    }

    @Test
    public void refusesEveryCheckHealthLevelAndPassesDirectIO() throws Exception {
        try( MsrFixture f = new MsrFixture( "MSR" ) ) {
            f.claim().enable();
            // Every checkHealth level is refused with ILLEGAL.
            for( int level : new int[] { JposConst.JPOS_CH_INTERNAL, JposConst.JPOS_CH_EXTERNAL, JposConst.JPOS_CH_INTERACTIVE } ) {
                assertRefused( JposConst.JPOS_E_ILLEGAL, () -> f.msr.checkHealth( level ) );
            }
            int[] data = { 7 };
            // directIO returns normally and leaves the data array as it was, so 7 stays 7.
            f.msr.directIO( 1, data, null );
            assertEquals( 7, data[0] );
        }
    }

    @Test
    public void tracesEveryCallWhenDebugIsOnAtCreation() throws Exception {
        // The trace logger is named "MSR.<logicalName>.DS". Its level is set before the fixture
        // opens, and it is reset in finally.
        Logger base = Logger.getLogger( "MSR.MSRDebug.DS" );
        List<String> lines = capture( base );
        base.setLevel( Level.FINE );
        try( MsrFixture f = new MsrFixture( "MSRDebug", BANK_CARD ) ) {
            f.msr.getCapISO();
            f.msr.directIO( 5, new int[] { 1, 2 }, null );
            assertRefused( JposConst.JPOS_E_ILLEGAL, () -> f.msr.setTracksToRead( 8 ) );
            f.claim().enable().nextInput( DataEvent.class );
            f.msr.getAccountNumber();
            f.msr.retrieveCardProperty( "AccountNumber", new String[1] );
            f.msr.getTrack1Data();
            f.msr.getTrack2Data();
            f.msr.getTrack1DiscretionaryData();
        } finally {
            base.setLevel( null );
        }
        // Traced calls produce "called", "returns" and "failed" lines. Their prefixes name the
        // class that handled the call, for example WNMSR or IWNMSRDeviceAdapter.
        assertTrue( lines.contains( "MSR.MSRDebug.DS.WNMSR: getCapISO called" ) );
        assertTrue( lines.contains( "MSR.MSRDebug.DS.WNMSR: getCapISO returns [true]" ) );
        assertTrue( lines.contains( "MSR.MSRDebug.DS.IWNMSRDeviceAdapter: directIO[5, [1, 2], null] called" ) );
        assertTrue( lines.contains( "MSR.MSRDebug.DS.IWNMSRDeviceAdapter: directIO returns" ) );
        assertTrue( lines.stream().anyMatch( l -> l.startsWith( "MSR.MSRDebug.DS.WNMSR: setTracksToRead(tracksToRead=8) failed" ) ) );
        // neither the account number nor the tracks reach the log, as text or in hex
        assertTrue( lines.stream().anyMatch( l -> l.contains( "getAccountNumber returns" ) ) );
        // The hex strings are the ASCII codes of the account number's digits and of the
        // discretionary digits 1 to 9.
        assertFalse( lines.stream().anyMatch( l -> l.contains( "4111111111111111" ) || l.contains( "34 31 31 31 31 31" )
                || l.contains( "31 32 33 34 35 36 37 38 39" ) ) );
    }

    @Test
    public void sendsTheReadersDalMessagesToTheNamedLoggingAdapter() throws Exception {
        // Each logical name chooses its own DAL adapter. "MSR" writes to this logger, "MSRStdout"
        // prints "DAL[5] ..." lines, and "MSRLogOff" writes nothing.
        Logger dal = Logger.getLogger( "MSR.DAL-WNMSR_213U" );
        List<String> lines = capture( dal );
        dal.setLevel( Level.FINE );
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is replaced so printed DAL lines can be checked. The original stream is
        // restored in finally even if an assert fails.
        System.setOut( new PrintStream( printed, true ) );
        try {
            new MsrFixture( "MSR" ).close();
            assertTrue( lines.stream().anyMatch( l -> l.startsWith( "MSR.DAL-WNMSR_213U: TraceRetailDevice: opened MSR.MSR " ) ) );
            new MsrFixture( "MSRStdout" ).close();
            assertTrue( printed.toString().contains( "DAL[5] TraceRetailDevice: opened MSR.MSRStdout " ) );
            // Both captures are emptied, so only output from the MSRLogOff open and close is
            // checked.
            lines.clear();
            printed.reset();
            new MsrFixture( "MSRLogOff" ).close();
            assertEquals( "[]", lines.toString() );
            assertEquals( "", printed.toString() );
        } finally {
            System.setOut( stdout );
            dal.setLevel( null );
        }
    }

    private static byte[] shifted( String track, int offset ) {
        // The track text is ASCII, so each character is one byte. The offset is subtracted from
        // every byte, for example '4' (0x34) minus 0x30 gives 4.
        byte[] raw = track.getBytes();
        for( int i = 0; i < raw.length; i++ ) {
            raw[i] -= offset;
        }
        return raw;
    }

    /** The logger's records from now on, as "logger: message". */
    static List<String> capture( Logger logger ) {
        // Synchronized because the service may publish records from threads other than the test's.
        List<String> lines = java.util.Collections.synchronizedList( new ArrayList<String>() );
        logger.addHandler( new Handler() {
            @Override
            public void publish( LogRecord r ) {
                // Stores "logger name: message", the form the tracing and DAL asserts match
                // against.
                lines.add( r.getLoggerName() + ": " + r.getMessage() );
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        } );
        return lines;
    }
}
