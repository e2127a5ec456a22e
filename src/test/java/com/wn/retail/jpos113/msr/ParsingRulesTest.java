/*
 * Feeds scripted swipes to jpos.MSR through MsrFixture and checks the parsed card properties, the
 * DataEvent status and the ErrorEvent code. Each test opens a fixture for one logical name in
 * try-with-resources, claims and enables the device, then waits with nextInput for the next event
 * of the expected class before it reads the properties that event filled.
 */
package com.wn.retail.jpos113.msr;

import static com.wn.retail.jpos113.msr.MsrFixture.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jpos.JposConst;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;

/**
 * The rules of WNMSR's card parsing and event status, run through jpos.MSR.
 */
public class ParsingRulesTest {
    @Test
    public void parsesAccountsStartingWith59AndLeavesANonBankTrack1() throws Exception {
        // In swipe one, the account starts with 59 and both tracks put 276 between the separator
        // and the date. The assertions show those three digits are skipped, giving date 2711 and
        // service code 201. Track 1 keeps 000 as discretionary data and track 2 keeps none.
        try( MsrFixture f = new MsrFixture( "MSR", "%B5900123456789012^276ROE/JANE^2711201000?|;5900123456789012=2762711201?|",
                "%ANOTBANK^X^Y?|;4111111111111111=2612201999?|" ) ) {
            f.msr.setTransmitSentinels( true );
            f.claim().enable();
            f.nextInput( DataEvent.class );
            assertEquals( "BANK", f.msr.getCardType() );
            assertEquals( "5900123456789012", f.msr.getAccountNumber() );
            assertEquals( "ROE", f.msr.getSurname() );
            assertEquals( "JANE", f.msr.getFirstName() );
            // The name field ROE/JANE has no middle part, so the middle initial is empty rather
            // than null.
            assertEquals( "", f.msr.getMiddleInitial() );
            assertEquals( "2711", f.msr.getExpirationDate() );
            assertEquals( "201", f.msr.getServiceCode() );
            assertEquals( "000", text( f.msr.getTrack1DiscretionaryData() ) );
            assertEquals( "", text( f.msr.getTrack2DiscretionaryData() ) );

            f.nextInput( DataEvent.class );
            // Track 1 of swipe two starts with A, not B, so card type and surname stay empty.
            // Account, date, service code and discretionary data 999 still come from track 2.
            assertEquals( "", f.msr.getCardType() );
            assertEquals( "", f.msr.getSurname() );
            assertEquals( "4111111111111111", f.msr.getAccountNumber() );
            assertEquals( "2612", f.msr.getExpirationDate() );
            assertEquals( "201", f.msr.getServiceCode() );
            assertEquals( "999", text( f.msr.getTrack2DiscretionaryData() ) );
        }
    }

    @Test
    public void takesDateAndServiceCodeFromTrack2ByPriorityOrExtendedCheck() throws Exception {
        // Each row holds a logical name, one swipe and the expected date plus service code. Only
        // the MSR name takes 0000101 from track 1; the other two names take 2612201 from track 2.
        String[][] cases = {
            { "MSRTrack2", "%B4111111111111111^DOE/JOHN^2512101?|;4111111111111111=2612201?|", "2612201" },
            { "MSRExtCheck", "%B4111111111111111^DOE/JOHN^0000101?|;4111111111111111=2612201?|", "2612201" },
            { "MSR", "%B4111111111111111^DOE/JOHN^0000101?|;4111111111111111=2612201?|", "0000101" } };
        for( String[] c : cases ) {
            try( MsrFixture f = new MsrFixture( c[0], c[1] ) ) {
                f.claim().enable();
                f.nextInput( DataEvent.class );
                // The logical name is the assertion message, so a failure shows which row broke.
                assertEquals( c[0], c[2], f.msr.getExpirationDate() + f.msr.getServiceCode() );
            }
        }
    }

    @Test
    public void countsOnlyTheTracksToReadInStatusAndErrorCode() throws Exception {
        String track2 = ";4111111111111111=2512101?";
        try( MsrFixture f = new MsrFixture( "MSR", "!%B41^X^25?|" + track2 + "|;0123?", "%B41^X^25?|" + track2 + "|!;01?" ) ) {
            f.msr.setTracksToRead( MSRConst.MSR_TR_2_3 );
            f.claim().enable();
            // Shift binds tighter than |, so this is (24 << 8) | (4 << 16) = 268288. Track 2 gives
            // 26 characters less its two sentinels, and track 3 ;0123? gives 4. Track 1 adds
            // nothing because it is outside MSR_TR_2_3.
            assertEquals( ( track2.length() - 2 ) << 8 | 4 << 16, f.nextInput( DataEvent.class ).getStatus() );
            f.errorResponse = JposConst.JPOS_ER_CLEAR;
            // The '!' stands before unread track 1 in the first input but before read track 3 in
            // the second, and only the second ends in an ErrorEvent.
            assertEquals( JposConst.JPOS_E_FAILURE, f.nextInput( ErrorEvent.class ).getErrorCodeExtended() );
        }
    }
}
