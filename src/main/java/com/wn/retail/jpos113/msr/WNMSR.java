/*
 * Implements a JavaPOS magnetic stripe reader service that keeps all card-data properties itself
 * and hands every hardware-specific action to an IWNMSRDeviceAdapter. The adapter reports swipes
 * through BackReference.swipedCardDataAvailable, which packs per-track lengths into a DataEvent
 * status and per-track error codes into an extended error code, then queues either a data event or
 * error events with the IMSRData attached. In the preEventDelivery hooks of CommonMsrAbstraction
 * the properties are cleared and refilled from that IMSRData: track arrays first, raw-converted
 * when DecodeData is false, then ISO track 1 and track 2 parsing into bank fields and the
 * CardProperty map. Getters check that the device is open and return these fields; setters check
 * state and capabilities, forward to the adapter and only then store the value locally. The
 * trackPriority and track1ExtendedCheck values read at open decide whether track 2 overrides the
 * expiration date and service code found on track 1.
 */
package com.wn.retail.jpos113.msr;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.IBaseService;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.WNCommonDevice;
import com.wn.retail.jpos113base.utils.ByteArrayConverter;
import com.wn.retail.jpos113base.utils.StringHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.MSRService113;

/**
 * JavaPOS MSR device service.
 */
public final class WNMSR extends WNCommonDevice implements MSRService113, IBaseService {
    /**
     * Adapter that does all hardware work; assigned once in the constructor. Capability getters
     * ask it on every call instead of caching its answers.
     */
    private IWNMSRDeviceAdapter device;

    // Abstraction layer for various abstractions.
    private final IOutputDevice   outputDeviceAbstraction   = new NonFunctionalOutputDevice();
    private final IFirmware       firmwareAbstraction       = new NonFunctionalFirmwareDevice();
    private final IStatistics     statisticsAbstraction     = new NonFunctionalStatisticsDevice();
    private final ICommon         commonMsrAbstraction      = new CommonMsrAbstraction();
    /**
     * The same CommonMsrAbstraction instance serves as both ICommon and IInputDevice, so
     * getCommon() and getInputDevice() hand the base class one shared object.
     */
    private final IInputDevice    inputDeviceAbstraction    = (IInputDevice)commonMsrAbstraction;

    // Attributes required for several Abstraction classes
    private CardProperty cardProperty = new CardProperty();
    /**
     * Empty after clearAllInputProperties; set to "BANK" or "AAMVA" only by the preEventDelivery
     * hooks, so any other card leaves it empty.
     */
    private String       cardType;
    /**
     * When false the track arrays hold bytes converted by toRawDataFormat; setDecodeData(false)
     * also switches parseDecodeData off.
     */
    private boolean      decodeData;
    /**
     * Reset after each successful enable, set by authenticateDevice and cleared by
     * deauthenticateDevice.
     */
    private boolean      deviceAuthenticated;
    /**
     * Zero after open; recomputed by setTracksToWrite as the shortest length among the tracks
     * selected for writing.
     */
    private int          encodingMaxLength;
    /**
     * Either MSR_ERT_CARD or MSR_ERT_TRACK (setErrorReportingType rejects anything else); decides
     * how swipedCardDataAvailable combines the per-track error codes.
     */
    private int          errorReportingType;
    /**
     * Gates the ISO and AAMVA parsing in the event hooks and the use of retrieveCardProperty.
     */
    private boolean      parseDecodeData;

    // byte arrays belonging to the TrackData properties
    private byte[] track1Data                = new byte[0];
    /**
     * Discretionary arrays are filled only by parseIsoTrack1 and parseIsoTrack2; otherwise they
     * stay empty after each clear.
     */
    private byte[] track1DiscretionaryData   = new byte[0];
    private byte[] track2Data                = new byte[0];
    private byte[] track2DiscretionaryData   = new byte[0];
    private byte[] track3Data                = new byte[0];
    private byte[] track4Data                = new byte[0];

    // Attributes belonging to the properties populated from card data
    private String bankAccountNumber;
    /**
     * Bank fields are filled by the ISO track parsers by appending characters, which relies on
     * clearAllInputProperties having set them to "" first.
     */
    private String bankExpirationDate;
    private String bankServiceCode;
    private String bankSuffix;
    private String bankSurname;
    private String bankTitle;
    private String bankFirstname;
    private String bankMiddleInitial;

    /**
     * AAMVA fields are reset to "" on every clear and copied unchanged into the card property map
     * for AAMVA cards.
     */
    private String aamvaAddress;
    private String aamvaBirthdate;
    private String aamvaCity;
    private String aamvaClass;
    private String aamvaEndorsements;
    private String aamvaEyeColor;
    private String aamvaGender;
    private String aamvaHairColor;
    private String aamvaHeight;
    private String aamvaLicenseNumber;
    private String aamvaPostalCode;
    private String aamvaRestrictions;
    private String aamvaState;
    private String aamvaWeight;

    // Attributes belonging to properties
    private int     tracksToRead;
    /**
     * Bitmask of tracks whose data is copied into properties and counted in the data event status;
     * MSR_TR_1_2_3 after open.
     */
    private int     tracksToWrite;
    /**
     * Bitmask set by setTracksToWrite; MSR_TR_NONE after open.
     */
    private boolean transmitSentinels;
    /**
     * Passed to every IMSRData trackNData call and makes the parsers start one byte later (offset
     * 1) to step over the leading sentinel.
     */
    private String  writeCardType;

    // Name parts of the track 1 name field, used as parser states in parseIsoTrack1()
    private static final byte SURNAME         = 1;
    /**
     * States of the name parser in parseIsoTrack1; parsing always starts in SURNAME and moves on
     * when '/', ' ' or '.' is seen.
     */
    private static final byte FIRSTNAME       = 2;
    private static final byte MIDDLENAME      = 3;
    private static final byte TITLE           = 4;

    // Attributes belonging to service configuration properties
    private int trackPriority;
    /**
     * Both values come from the service configuration in open(); trackPriority 2 makes track 2
     * always supply expiration date and service code, and track1ExtendedCheck lets track 2 replace
     * a track 1 date starting with "0000".
     */
    private boolean track1ExtendedCheck;

    // Constructor
    public WNMSR( IWNMSRDeviceAdapter deviceAdapter, WNLogger logger ) {
        // The back reference is registered inside the constructor, so the adapter can call into
        // the service before open(); the adapter argument must not be null.
        super( logger );
        device = deviceAdapter;
        device.setWNMSRBackReference( new BackReference() );
    }

    @Override
    protected final ICommon getCommon() {
        // Returns the same object as getInputDevice().
        return commonMsrAbstraction;
    }

    @Override
    protected final IOutputDevice getOutputDevice() {
        return outputDeviceAbstraction;
    }

    @Override
    protected final IInputDevice getInputDevice() {
        return inputDeviceAbstraction;
    }

    @Override
    protected IFirmware getFirmware() {
        return firmwareAbstraction;
    }

    @Override
    protected IStatistics getStatistics() {
        return statisticsAbstraction;
    }

    /**
     * Abstraction of common device functions (setting properties, etc) to be used internally by the WNMSR class.
     */
    private class CommonMsrAbstraction implements ICommon, IInputDevice {
        @Override
        public int getCapPowerReporting() {
            // Answered by the adapter directly; no open check is done here.
            int prop = device.getCapPowerReporting();
            WNMSR.super.getLogger().debug( "getCapPowerReporting() returns %d", prop );
            return prop;
        }

        @Override
        public void setDeviceEnabledTrue( boolean powerNotifyEnabled ) throws JposException {
            // The authentication flag is cleared only after the adapter enables successfully; if
            // it throws, the flag keeps its value and the exception is logged and rethrown.
            WNMSR.super.getLogger().debug( "setDeviceEnabledTrue(%b) called", powerNotifyEnabled );
            try {
                device.enableDeviceSpecific( powerNotifyEnabled );
                deviceAuthenticated = false;
            } catch( JposException je ) {
                trace_User_Exception( String.format( "setDeviceEnabledTrue(%b) failed", powerNotifyEnabled ), je );
                throw je;
            }
            WNMSR.super.getLogger().debug( "setDeviceEnabledTrue(%b) returns", powerNotifyEnabled );
        }

        @Override
        public void setDeviceEnabledFalse() throws JposException {
            WNMSR.super.getLogger().debug( "setDeviceEnabledFalse() called" );
            try {
                // Only the adapter is disabled; property values from the last card stay readable.
                device.disableDeviceSpecific();
            } catch( JposException je ) {
                trace_User_Exception( "setDeviceEnabledFalse() failed", je );
                throw je;
            }
            WNMSR.super.getLogger().debug( "setDeviceEnabledFalse() returns" );
        }

        @Override
        public String getPhysicalDeviceDescription() throws JposException {
            String prop = device.getPhysicalDeviceDescription();
            WNMSR.super.getLogger().debug( "getPhysicalDeviceDescription() returns %s", prop );
            return prop;
        }

        @Override
        public String getPhysicalDeviceName() throws JposException {
            String prop = device.getPhysicalDeviceName();
            WNMSR.super.getLogger().debug( "getPhysicalDeviceName() returns %s", prop );
            return prop;
        }

        @Override
        public void open( String logicalName, OSServiceConfiguration deviceConfiguration ) throws JposException {
            try {
                // read service configuration properties
                trackPriority = deviceConfiguration.getOptionalValue( "trackPriority", 1 );
                track1ExtendedCheck = deviceConfiguration.getOptionalValue( "track1ExtendedCheck", false );
                WNMSR.super.getLogger().debug( "open(%s, ...) configuration parameters are: trackPriority=%d, track1ExtendedCheck=%b", 
                        logicalName, trackPriority, track1ExtendedCheck );
                // Property defaults below are set only after the adapter opened without exception,
                // so a failed open leaves the earlier values in place.
                device.openDeviceSpecific( logicalName, deviceConfiguration );
                // Turns the initially null string fields into "", which getters such as
                // getAccountNumber (calling length() on the field) and the appending parsers
                // depend on.
                clearAllInputProperties();
                // Defaults: read tracks 1 to 3, write none, no sentinels, bank write type,
                // decoding and parsing on, whole-card error reporting.
                tracksToRead                      = MSRConst.MSR_TR_1_2_3;
                tracksToWrite                     = MSRConst.MSR_TR_NONE;
                transmitSentinels                 = false;
                writeCardType                     = "BANK";
                encodingMaxLength                 = 0;
                errorReportingType                = MSRConst.MSR_ERT_CARD;
                decodeData                        = true;
                parseDecodeData                   = true;
            } catch( JposException je ) {
                trace_User_Exception( String.format( "open(%s, ...) failed", logicalName ), je );
                throw je;
            }
            WNMSR.super.getLogger().debug( "open(%s, ...) returns", logicalName );
        }

        @Override
        public void close() throws JposException {
            WNMSR.super.getLogger().debug( "close() called" );
            try {
                device.closeDeviceSpecific();
            } catch( JposException je ) {
                trace_User_Exception( "close() failed", je );
                throw je;
            }
            WNMSR.super.getLogger().debug( "close() returns" );
        }

        @Override
        public void claim( int timeout ) throws JposException {
            WNMSR.super.getLogger().debug( "claim(%d) called", timeout );
            try {
                device.claimDeviceSpecific( timeout );
            } catch( JposException je ) {
                trace_User_Exception( String.format( "claim(%d) failed", timeout ), je );
                throw je;
            }
            WNMSR.super.getLogger().debug( "claim(%d) returns", timeout );
        }

        @Override
        public void release() throws JposException {
            WNMSR.super.getLogger().debug( "release() called" );
            try {
                device.releaseDeviceSpecific();
            } catch( JposException je ) {
                trace_User_Exception( "release() failed", je );
                throw je;
            }
            WNMSR.super.getLogger().debug( "release() returns" );
        }

        @Override
        public String checkHealthInternal() throws JposException {
            try {
                // The health text is produced entirely by the adapter; this layer only logs it and
                // logs and rethrows failures.
                String health = device.checkHealthInternal();
                WNMSR.super.getLogger().debug( "checkHealthInternal() returns %s", health );
                return health;
            } catch( JposException je ) {
                trace_User_Exception( "checkHealthInternal() failed", je );
                throw je;
            }
        }

        @Override
        public String checkHealthExternal() throws JposException {
            try {
                String health = device.checkHealthExternal();
                WNMSR.super.getLogger().debug( "checkHealthExternal() returns %s", health );
                return health;
            } catch( JposException je ) {
                trace_User_Exception( "checkHealthExternal() failed", je );
                throw je;
            }
        }

        @Override
        public String checkHealthInteractive() throws JposException {
            try {
                String health = device.checkHealthInteractive();
                WNMSR.super.getLogger().debug( "checkHealthInteractive() returns %s", health );
                return health;
            } catch( JposException je ) {
                trace_User_Exception( "checkHealthInteractive() failed", je );
                throw je;
            }
        }

        @Override
        public List<DirectIOCommandDescriptor> directIO999() {
            // Passes the adapter's command descriptor list through without logging or exception
            // handling.
            return device.directIO999();
        }

        @Override
        public void directIO( int command, int[] data, Object o ) throws JposException {
            // The int array is logged as a comma-separated list before the call; the Object
            // argument is not logged.
            WNMSR.super.getLogger().debug( "directIO(%d,%s,..) called", command, StringHelper.getCommaSeparatedStringFromIntArray( data ) );
            try {
                device.directIO( command, data, o );
            } catch( JposException je ) {
                trace_User_Exception( "directIO(" + command + ",..,..) failed", je );
                throw je;
            }
            WNMSR.super.getLogger().debug( "directIO(%d,..,..) returns", command );
        }

        @Override
        public void preEventDelivery( DirectIOEvent e, Object additionalData ) {
            // nothing to do
        }

        @Override
        public void postEventDelivery( DirectIOEvent e, Object additionalData ) {
            // nothing to do
        }

        @Override
        public void preEventDelivery( StatusUpdateEvent e, Object additionalData ) {
            // nothing to do
        }

        @Override
        public void postEventDelivery( StatusUpdateEvent e, Object additionalData ) {
            // nothing to do
        }

        @Override
        public void setDataEventEnabled( boolean dataEventEnabled ) throws JposException {
            // nothing to do
        }

        @Override
        public void clearInput() throws JposException {
            WNMSR.super.getLogger().debug( "clearInput() called" );
            // Unlike the other wrappers there is no catch here, so an adapter exception propagates
            // without being traced by trace_User_Exception.
            device.clearInputDeviceSpecific();
            WNMSR.super.getLogger().debug( "clearInput() returns" );
        }

        @Override
        public void clearInputProperties() throws JposException {
            WNMSR.super.getLogger().debug( "clearInputProperties() called" );
            // Only the service-side properties are reset; the adapter is not called.
            clearAllInputProperties();
            WNMSR.super.getLogger().debug( "clearInputProperties() returns" );
        }

        @Override
        public void preEventDelivery( DataEvent e, Object additionalData ) {
            WNMSR.super.getLogger().debug( "preEventDelivery(DataEvent status=" + e.getStatus() + ",..) called" );
            // Clearing first makes sure no values from an earlier card survive, even when the new
            // event carries no data or the card type is not parsed.
            clearAllInputProperties();

            // additionalData is the IMSRData that swipedCardDataAvailable passed to
            // addDataEventToQueue; any other object type would fail the cast.
            if( additionalData != null ) {
                IMSRData msrData = (IMSRData)additionalData;
                // With decoding on, the arrays are taken as delivered; tracks not selected in
                // tracksToRead keep the empty array set by the clear.
                if( decodeData ) {
                    if( ( tracksToRead & MSRConst.MSR_TR_1 ) > 0 )
                        track1Data = msrData.track1Data( transmitSentinels );
                    if( ( tracksToRead & MSRConst.MSR_TR_2 ) > 0 )
                        track2Data = msrData.track2Data( transmitSentinels );
                    if( ( tracksToRead & MSRConst.MSR_TR_3 ) > 0 )
                        track3Data = msrData.track3Data( transmitSentinels );
                    if( ( tracksToRead & MSRConst.MSR_TR_4 ) > 0 )
                        track4Data = msrData.track4Data( transmitSentinels );
                } else {
                    // in this case we have to deliver the raw track data
                    if( ( tracksToRead & MSRConst.MSR_TR_1 ) > 0 )
                        track1Data = toRawDataFormat( msrData.track1Data( transmitSentinels ), 1, msrData.typeOfCard(), msrData.isTrack1_7BitFormat_JIS_I() );
                    // Example: an ISO track 2 byte 0x35 ('5') is stored as 0x05 here, since
                    // toRawDataFormat subtracts 0x30 for that track.
                    if( ( tracksToRead & MSRConst.MSR_TR_2 ) > 0 )
                        track2Data = toRawDataFormat( msrData.track2Data( transmitSentinels ), 2, msrData.typeOfCard(), true            );
                    if( ( tracksToRead & MSRConst.MSR_TR_3 ) > 0 )
                        track3Data = toRawDataFormat( msrData.track3Data( transmitSentinels ), 3, msrData.typeOfCard(), msrData.isTrack3_7BitFormat_JIS_I() );
                    if( ( tracksToRead & MSRConst.MSR_TR_4 ) > 0 )
                        track4Data = toRawDataFormat( msrData.track4Data( transmitSentinels ), 4, msrData.typeOfCard(), true            );
                }

                // if parseDecodeData is true, we have to parse the data tracks and store the data fields
                // in the card properties
                if( msrData.typeOfCard() == IMSRData.CARD_TYPE_ISO ) {
                    if( parseDecodeData ) {
                        parseIsoCardData();
                    }
                    if( isBankCard( track1Data ) ) { // means track1Data starts with 'B' (after the optional sentinel)
                        cardType = "BANK";
                        if( parseDecodeData ) {
                            populateBankCardPropertyValueList();
                        }
                    }
                } else if( msrData.typeOfCard() == IMSRData.CARD_TYPE_AAMVA ) {
                    // AAMVA cards get their card type even with parsing off; with parsing on, the
                    // map receives each AAMVA key with the current field values, which are ""
                    // after the clear above unless set elsewhere.
                    cardType = "AAMVA";
                    if( parseDecodeData ) {
                        parseAAMVACardData();
                        populateAAMVACardPropertyValueList();
                    }
                }
            } else {
                // Without card data all properties stay in the cleared state set above.
                WNMSR.super.getLogger().error( "preEventDelivery(DataEvent,..): internal error! additionalData is null, so no MSR input properties could be populated!" );
            }
            WNMSR.super.getLogger().debug( "preEventDelivery(DataEvent,..) returns" );
        }

        @Override
        public void postEventDelivery( DataEvent e, Object additionalData ) {
            //nothing to do
        }

        @Override
        public void preEventDelivery( ErrorEvent e, Object additionalData ) {
            WNMSR.super.getLogger().debug( "preEventDelivery(ErrorEvent errorCode=%d, errorCodeExtended=%d, errorLocus=%d, errorResponse=%d,..) called", 
                    e.getErrorCode(), e.getErrorCodeExtended(), e.getErrorLocus(), e.getErrorResponse() );
            // @see preEventDelivery(DataEvent e, ..) for usage of the clearAllInputProperties() method 
            clearAllInputProperties();
            // If the event locus is Input the object additionalData contains an MSR data object which is used to populate the MSR properties for the partial input
            if( e.getErrorLocus() == JposConst.JPOS_EL_INPUT && additionalData != null ) {
                IMSRData msrData = (IMSRData)additionalData;
                if( decodeData ) {
                    if( ( tracksToRead & MSRConst.MSR_TR_1 ) > 0 )
                        track1Data = msrData.track1Data( transmitSentinels );
                    if( ( tracksToRead & MSRConst.MSR_TR_2 ) > 0 )
                        track2Data = msrData.track2Data( transmitSentinels );
                    if( ( tracksToRead & MSRConst.MSR_TR_3 ) > 0 )
                        track3Data = msrData.track3Data( transmitSentinels );
                    if( ( tracksToRead & MSRConst.MSR_TR_4 ) > 0 )
                        track4Data = msrData.track4Data( transmitSentinels );
                } else {
                    // in this case we have to deliver the raw track data
                    if( ( tracksToRead & MSRConst.MSR_TR_1 ) > 0 )
                        track1Data = toRawDataFormat( msrData.track1Data( transmitSentinels ), 1, msrData.typeOfCard(), msrData.isTrack1_7BitFormat_JIS_I() );
                    // Same per-track conversion rules as in the DataEvent hook: the 7-bit flag is
                    // forced to true for tracks 2 and 4.
                    if( ( tracksToRead & MSRConst.MSR_TR_2 ) > 0 )
                        track2Data = toRawDataFormat( msrData.track2Data( transmitSentinels ), 2, msrData.typeOfCard(), true                           );
                    if( ( tracksToRead & MSRConst.MSR_TR_3 ) > 0 )
                        track3Data = toRawDataFormat( msrData.track3Data( transmitSentinels ), 3, msrData.typeOfCard(), msrData.isTrack3_7BitFormat_JIS_I() );
                    if( ( tracksToRead & MSRConst.MSR_TR_4 ) > 0 )
                        track4Data = toRawDataFormat( msrData.track4Data( transmitSentinels ), 4, msrData.typeOfCard(), true                           );
                }

                // if parseDecodeData is true, we have to parse the data tracks and store the data fields
                // in the card properties
                if( msrData.typeOfCard() == IMSRData.CARD_TYPE_ISO ) {
                    if( parseDecodeData ) {
                        parseIsoCardData();
                    }
                    if( isBankCard( track1Data ) ) { // means track1Data starts with 'B' (after the optional sentinel)
                        cardType = "BANK";
                        if( parseDecodeData ) {
                            populateBankCardPropertyValueList();
                        }
                    }
                } else if( msrData.typeOfCard() == IMSRData.CARD_TYPE_AAMVA ) { // means AAMVA card 
                    cardType = "AAMVA";
                    if( parseDecodeData ) {
                        parseAAMVACardData();
                        populateAAMVACardPropertyValueList();
                    }
                }
            }
            WNMSR.super.getLogger().debug( "preEventDelivery(ErrorEvent errorCode=%d, errorCodeExtended=%d, errorLocus=%d, errorResponse=%d,..) returns", 
                    e.getErrorCode(), e.getErrorCodeExtended(), e.getErrorLocus(), e.getErrorResponse() );
        }

        @Override
        public void postEventDelivery( ErrorEvent e, Object additionalData ) {
            // Logs the error event fields on entry and exit; no properties change after delivery.
            WNMSR.super.getLogger().debug( "postEventDelivery(ErrorEvent errorCode=%d, errorCodeExtended=%d, errorLocus=%d, errorResponse=%d,..) called", 
                    e.getErrorCode(), e.getErrorCodeExtended(), e.getErrorLocus(), e.getErrorResponse() );
            WNMSR.super.getLogger().debug( "postEventDelivery(ErrorEvent errorCode=%d, errorCodeExtended=%d, errorLocus=%d, errorResponse=%d,..) returns", 
                    e.getErrorCode(), e.getErrorCodeExtended(), e.getErrorLocus(), e.getErrorResponse() );
        }

        @Override
        public boolean isBusy() {
            // Input here is purely event-driven and the service tracks no pending operation, so it
            // never reports busy.
            return false;
        }

    }

    @Override
    public void deleteInstance() throws JposException {
        // nothing to do
    }

    /**
     * Reference to internal WNMSR methods for access from the device adapter implementations
     */
    protected class BackReference {
        public WNLogger logger() {
            return WNMSR.super.getLogger();
        }

        public void checkIsOpen() throws JposException {
            // Lets the adapter enforce the same open, claimed and enabled rules the service uses
            // for its own properties.
            WNMSR.this.checkIsOpen();
        }

        public void checkIsClaimed() throws JposException {
            WNMSR.this.checkIsClaimed();
        }

        public void checkIsEnabled() throws JposException {
            WNMSR.this.checkIsEnabled();
        }

        public void trace_User_Method( String msg ) {
            WNMSR.super.getLogger().debug( msg );
        }

        public void trace_User_Event( String msg ) {
            WNMSR.super.getLogger().debug( msg );
        }

        public void trace_User_Exception( String msg ) {
            // Logs only the message; the two-argument overload below also logs the exception's
            // stack trace and JavaPOS error codes.
            WNMSR.super.getLogger().error( msg );
        }

        public void trace_User_Exception( String msg, Exception e ) {
            WNMSR.this.trace_User_Exception( msg, e );
        }

        public void swipedCardDataAvailable( IMSRData msrData ) {
            // Called by the adapter for every swipe; it decides from tracksToRead and
            // errorReportingType whether a data event or error events are queued.
            trace_User_Event( "swipedCardDataAvailable: " + msrData.toString() );
            // Each selected track's data length goes into one byte: track 1 bits 0-7, track 2 bits
            // 8-15, track 3 bits 16-23, track 4 bits 24-31. Example: tracks 1 and 2 with lengths
            // 76 and 37 give 76 + (37 << 8) = 9548.
            int dataEventStatus = 0;
            int extendedErrorCode = 0;
            
            if( ( tracksToRead & MSRConst.MSR_TR_1 ) > 0 ) {
                if( msrData.track1Data( transmitSentinels ) != null ) {
                    // Length is masked to 8 bits, so a 300-byte track would report 300 & 0xFF =
                    // 44.
                    dataEventStatus |= msrData.track1Data( transmitSentinels ).length & 0xFF;
                }
                // Track reporting packs each track's code into that track's byte of
                // extendedErrorCode; card reporting keeps a single code, the last non-zero one in
                // track order 1 to 4. Example: codes 5 on track 1 and 7 on track 3 give 7 in card
                // mode.
                if( errorReportingType == MSRConst.MSR_ERT_TRACK ) {
                    extendedErrorCode |= msrData.track1ErrorCode(); 
                }
                else {
                    if( msrData.track1ErrorCode() != 0 ) {
                        extendedErrorCode = msrData.track1ErrorCode(); 
                    }
                }
            }
            else {
                // Tracks not in tracksToRead contribute no length to their byte of the status.
                dataEventStatus &= ~0xFF;
            }
            
            if( ( tracksToRead & MSRConst.MSR_TR_2 ) > 0 ) {
                if( msrData.track2Data( transmitSentinels ) != null ) {
                    dataEventStatus |= ( msrData.track2Data( transmitSentinels ).length & 0xFF ) << 8;
                }
                if( errorReportingType == MSRConst.MSR_ERT_TRACK ) {
                    extendedErrorCode |= ( msrData.track2ErrorCode() << 8 ); 
                }
                else {
                    if( msrData.track2ErrorCode() != 0 ) {
                        extendedErrorCode = msrData.track2ErrorCode(); 
                    }
                }
            }
            else {
                dataEventStatus &= ~0xFF00;
            }
            
            if( ( tracksToRead & MSRConst.MSR_TR_3 ) > 0 ) {
                if( msrData.track3Data( transmitSentinels ) != null ) {
                    dataEventStatus |= ( msrData.track3Data( transmitSentinels ).length & 0xFF ) << 16;
                }
                if( errorReportingType == MSRConst.MSR_ERT_TRACK ) {
                    extendedErrorCode |= ( msrData.track3ErrorCode() << 16 ); 
                }
                else {
                    if( msrData.track3ErrorCode() != 0 ) {
                        extendedErrorCode = msrData.track3ErrorCode(); 
                    }
                }
            }
            else {
                dataEventStatus &= ~0xFF0000;
            }
            
            if( ( tracksToRead & MSRConst.MSR_TR_4 ) > 0 ) {
                if( msrData.track4Data( transmitSentinels ) != null ) {
                    dataEventStatus |= ( msrData.track4Data( transmitSentinels ).length & 0xFF ) << 24;
                }
                if( errorReportingType == MSRConst.MSR_ERT_TRACK ) {
                    extendedErrorCode |= ( msrData.track4ErrorCode() << 24 ); 
                }
                else {
                    if( msrData.track4ErrorCode() != 0 ) {
                        extendedErrorCode = msrData.track4ErrorCode(); 
                    }
                }
            }
            else {
                dataEventStatus &= 0x00FFFFFF;
            }
            
            trace_User_Event( "swipedCardDataAvailable(): dataEventStatus = "+dataEventStatus+", extendedErrorCode = "+extendedErrorCode );
            try {
                // Any non-zero code from a selected track takes the error path; only a swipe with
                // all selected tracks error-free becomes a data event.
                if( extendedErrorCode != 0 ) {
                    // Error situation
                    int errorResponse = addErrorEventToQueueAndWaitForErrorResponse( JposConst.JPOS_EL_INPUT_DATA, JposConst.JPOS_E_EXTENDED, extendedErrorCode, null );
                    // On continue-input a second error event with locus JPOS_EL_INPUT is queued:
                    // in track mode it carries msrData so the ErrorEvent hook can expose partial
                    // data, in card mode it carries null and the properties stay cleared. Any
                    // other response discards the input in the adapter.
                    if( errorResponse == JposConst.JPOS_ER_CONTINUEINPUT ) {
                        if( errorReportingType == MSRConst.MSR_ERT_TRACK ) {
                            addErrorEventToQueueAndWaitForErrorResponse( JposConst.JPOS_EL_INPUT, JposConst.JPOS_E_EXTENDED, extendedErrorCode, msrData );
                        }
                        else {
                            addErrorEventToQueueAndWaitForErrorResponse( JposConst.JPOS_EL_INPUT, JposConst.JPOS_E_EXTENDED, extendedErrorCode, null );
                        }
                    }
                    else {
                        device.clearInputDeviceSpecific();
                    }
                }
                else {
                    // The IMSRData travels with the event and is turned into properties by
                    // preEventDelivery(DataEvent) just before delivery.
                    addDataEventToQueue( dataEventStatus, msrData );
                }
            } catch( IllegalArgumentException e ) {
                trace_User_Exception( "IllegalArgumentException encountered in swipedCardDataAvailable()", e );
            } catch( IllegalStateException e ) {
                trace_User_Exception( "IllegalStateException encountered in swipedCardDataAvailable()", e );
            } catch( InterruptedException e ) {
                trace_User_Exception( "InterruptedException encountered in swipedCardDataAvailable()", e );
                // Restores the interrupt status so code further up the adapter's thread can still
                // see the interruption.
                Thread.currentThread().interrupt();
            } catch( JposException je ) {
                trace_User_Exception( "JposException encountered in swipedCardDataAvailable() when calling clearInputDeviceSpecific()", je );
            }
            trace_User_Event( "swipedCardDataAvailable() returns" );
        }

        public void addStatusUpdateEvent( int status ) {
            trace_User_Event( "addStatusUpdateEvent(" + status + ") called" );
            // Queued as is; no service state changes with the status value.
            addStatusUpdateEventToQueue( status );
            trace_User_Event( "addStatusUpdateEvent(" + status + ") returns" );
        }


    }

    // JavaPOS Properties

    @Override
    public final String getCapCardAuthentication() throws JposException {
        // Capability getters all follow this pattern: require open, ask the adapter on each call,
        // log and return; a JposException is traced and rethrown.
        try {
            checkIsOpen();
            String cap = device.getCapCardAuthentication();
            super.getLogger().debug( "getCapCardAuthentication() returns %s", cap );
            return cap;
        } catch( JposException je ) {
            trace_User_Exception( "getCapCardAuthentication() failed", je );
            throw je;
        }
    }

    @Override
    public final int getCapDataEncryption() throws JposException {
        try {
            checkIsOpen();
            int cap = device.getCapDataEncryption();
            super.getLogger().debug( "getCapDataEncryption() returns %d", cap );
            return cap;
        } catch( JposException je ) {
            trace_User_Exception( "getCapDataEncryption() failed", je );
            throw je;
        }
    }

    @Override
    public final int getCapDeviceAuthentication() throws JposException {
        try {
            checkIsOpen();
            int cap = device.getCapDeviceAuthentication();
            super.getLogger().debug( "getCapDeviceAuthentication() returns %d", cap );
            return cap;
        } catch( JposException je ) {
            trace_User_Exception( "getCapDeviceAuthenticatiion() failed", je );
            throw je;
        }
    }

    @Override
    public final boolean getCapISO() throws JposException {
        try {
            checkIsOpen();
            boolean cap = device.getCapISO();
            super.getLogger().debug( "getCapISO() returns %b", cap );
            return cap;
        } catch( JposException je ) {
            trace_User_Exception( "getCapISO() failed", je );
            throw je;
        }
    }

    @Override
    public final boolean getCapJISOne() throws JposException {
        try {
            checkIsOpen();
            boolean cap = device.getCapJISOne();
            super.getLogger().debug( "getCapJISOne() returns %b", cap );
            return cap;
        } catch( JposException je ) {
            trace_User_Exception( "getCapJISOne() failed", je );
            throw je;
        }
    }

    @Override
    public final boolean getCapJISTwo() throws JposException {
        try {
            checkIsOpen();
            boolean cap = device.getCapJISTwo();
            super.getLogger().debug( "getCapJISTwo() returns %b", cap );
            return cap;
        } catch( JposException je ) {
            trace_User_Exception( "getCapJISTwo() failed", je );
            throw je;
        }
    }

    @Override
    public final boolean getCapTrackDataMasking() throws JposException {
        try {
            checkIsOpen();
            boolean cap = device.getCapTrackDataMasking();
            super.getLogger().debug( "getCapTrackDataMasking() returns %b", cap );
            return cap;
        } catch( JposException je ) {
            trace_User_Exception( "getCapTrackDataMasking() failed", je );
            throw je;
        }
    }

    @Override
    public final boolean getCapTransmitSentinels() throws JposException {
        try {
            checkIsOpen();
            boolean cap = device.getCapTransmitSentinels();
            super.getLogger().debug( "getCapTransmitSentinels() returns %b", cap );
            return cap;
        } catch( JposException je ) {
            trace_User_Exception( "getCapTransmitSentinels() failed", je );
            throw je;
        }
    }

    @Override
    public final int getCapWritableTracks() throws JposException {
        try {
            checkIsOpen();
            int cap = device.getCapWritableTracks();
            super.getLogger().debug( "getCapWritableTracks() returns %d", cap );
            return cap;
        } catch( JposException je ) {
            trace_User_Exception( "getCapWritableTracks() failed", je );
            throw je;
        }
    }

    @Override
    public final String getAccountNumber() throws JposException {
        try {
            checkIsOpen();
            // Only the length is logged, so the account number itself does not appear in the log;
            // the field is null before the first open.
            super.getLogger().debug( "getAccountNumber() returns %d characters", bankAccountNumber.length() );
            return bankAccountNumber;
        } catch( JposException je ) {
            trace_User_Exception( "getAccountNumber() failed", je );
            throw je;
        }
    }

    @SuppressWarnings( "unused" )
    @Override
    public final byte[] getAdditionalSecurityInformation() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getAdditionalSerurityInformation() returns empty byte array (of size 0)" );
            // an empty array is returned in any case
            if( device.getCapDataEncryption() == MSRConst.MSR_DE_NONE ) {
                return new byte[0];
            }
            return new byte[0];
        } catch( JposException je ) {
            trace_User_Exception( "getAdditionalSecurityInformation() failed", je );
            throw je;
        }
    }

    @Override
    public final byte[] getCardAuthenticationData() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getCardAuthenticationData() returns empty byte array (of size 0)" );
            // card authentication data is not supported, an empty array is returned in any case
            if( device.getCapCardAuthentication() == "" ) {
                return new byte[0];
            }
            return new byte[0];
        } catch( JposException je ) {
            trace_User_Exception( "getCardAuthenticationData() failed", je );
            throw je;
        }
    }

    @Override
    public final int getCardAuthenticationDataLength() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getCardAuthenticationDataLength() returns 0" );
            // card authentication data is not supported, 0 is returned in any case
            if( device.getCapCardAuthentication() != "" ) {
                return 0;
            }
            return 0;
        } catch( JposException je ) {
            trace_User_Exception( "getCardAuthenticationDataLength() failed", je );
            throw je;
        }
    }

    @Override
    public final String getCardPropertyList() throws JposException {
        try {
            checkIsOpen();
            // Names come from the card property map filled during the last event; HashMap gives no
            // fixed order in the list.
            String prop = cardProperty.getPropertyList();
            super.getLogger().debug( "getCardPropertyList() returns %s", prop );
            return prop;
        } catch( JposException je ) {
            trace_User_Exception( "getCardPropertyList() failed", je );
            throw je;
        }
    }

    @Override
    public final String getCardType() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getCardType() returns %s", cardType );
            return cardType;
        } catch( JposException je ) {
            trace_User_Exception( "getCardType() failed", je );
            throw je;
        }
    }

    @Override
    public final String getCardTypeList() throws JposException {
        try {
            checkIsOpen();
            // The adapter supplies the card types, turned into a comma-separated string.
            String prop = Util.createCommaSeparatedList( device.getCardTypeList() );
            super.getLogger().debug( "getCardTypeList() returns %s", prop );
            return prop;
        } catch( JposException je ) {
            trace_User_Exception( "getCardTypeList() failed", je );
            throw je;
        }
    }

    @Override
    public final int getDataEncryptionAlgorithm() throws JposException {
        try {
            checkIsOpen();
            // Claim is required here, which also affects setParseDecodeData(true) because it reads
            // this property.
            checkIsClaimed();
            int dataEncryptionAlgorithm = device.getDataEncryptionAlgorithm();
            super.getLogger().debug( "getDataEncryptionAlgorithm() returns %d", dataEncryptionAlgorithm );
            return dataEncryptionAlgorithm;
        } catch( JposException je ) {
            trace_User_Exception( "getDataEncryptionAlgorithm() failed", je );
            throw je;
        }
    }

    @Override
    public final void setDataEncryptionAlgorithm( int encryptAlgorithm ) throws JposException {
        super.getLogger().debug( "setDataEncryptionAlgorithm(%d) called", encryptAlgorithm );
        try {
            checkIsOpen();
            checkIsClaimed();
            // Check order: encryption capability, then disabled state, then the requested
            // algorithm must share at least one bit with CapDataEncryption. Example: a capability
            // mask of 3 accepts 1, 2 or 3 but rejects 4.
            if( device.getCapDataEncryption() == MSRConst.MSR_DE_NONE ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Data encryption is not supported" );
            }
            // The algorithm can be changed only while the device is open, claimed and not enabled.
            if( getDeviceEnabled() ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "DataEncryptionAlgorithm can only be updated when the device opened and claimed but not enabled!" );
            }
            if( ( device.getCapDataEncryption() & encryptAlgorithm ) == 0 ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL,
                        "The service does not support the specified encryption algorithm" );
            }
            device.setDataEncryptionAlgorithm( encryptAlgorithm );
        } catch( JposException je ) {
            trace_User_Exception( "setDataEncryptionAlgorithm(" + encryptAlgorithm + ") failed", je );
            throw je;
        }
        super.getLogger().debug( "setDataEncryptionAlgorithm(%d) returns", encryptAlgorithm );

    }

    @Override
    public final boolean getDecodeData() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getDecodeData() returns %b", decodeData );
            return decodeData;
        } catch( JposException je ) {
            trace_User_Exception( "getDecodeData() failed", je );
            throw je;
        }
    }

    @Override
    public final void setDecodeData( boolean shouldDecodeData ) throws JposException {
        super.getLogger().debug( "setDecodeData(%b) called", shouldDecodeData );
        try {
            checkIsOpen();
            // Turning decoding off also turns parsing off; turning it on leaves parseDecodeData
            // unchanged. The new value applies from the next event.
            if( shouldDecodeData == false ) {
                parseDecodeData = false;
            }
            decodeData = shouldDecodeData;
        } catch( JposException je ) {
            trace_User_Exception( String.format( "setDecodeData(%b) failed", shouldDecodeData ), je );
            throw je;
        }
        super.getLogger().debug( "setDecodeData(%b) returns", shouldDecodeData );
    }

    @Override
    public final boolean getDeviceAuthenticated() throws JposException {
        try {
            checkIsOpen();
            checkIsClaimed();
            // Requires open, claimed and enabled, unlike most other getters which need only open.
            checkIsEnabled();
            super.getLogger().debug( "getDeviceAuthenticated() returns %b", deviceAuthenticated );
            return this.deviceAuthenticated;
        } catch( JposException je ) {
            trace_User_Exception( "getDeviceAuthenticated() failed", je );
            throw je;
        }
    }

    @Override
    public final int getDeviceAuthenticationProtocol() throws JposException {
        try {
            checkIsOpen();
            int prop;
            // Derived from the capability alone: not supported gives MSR_AP_NONE, any other
            // capability value gives MSR_AP_CHALLENGERESPONSE.
            if( device.getCapDeviceAuthentication() == MSRConst.MSR_DA_NOT_SUPPORTED ) {
                prop = MSRConst.MSR_AP_NONE;
            } else {
                prop = MSRConst.MSR_AP_CHALLENGERESPONSE;
            }
            super.getLogger().debug( "getDeviceAuthenticationProtocol() returns %d", prop );
            return prop;
        } catch( JposException je ) {
            trace_User_Exception( "getDeviceAuthenticationProtocol() failed", je );
            throw je;
        }
    }

    @Override
    public final int getEncodingMaxLength() throws JposException {
        try {
            checkIsOpen();
            checkIsClaimed();
            checkIsEnabled();
            int prop;
            
            // Calls the public getCapWritableTracks, which checks open again and logs its own
            // result.
            if( getCapWritableTracks() == MSRConst.MSR_TR_NONE ) {
                prop = 0;
            } else {
                // This value is calculated in WNMSR#setTracksToWrite(int).
                prop = encodingMaxLength;
            }
            super.getLogger().debug( "getEncodingMaxLength() returns %d", prop );
            return prop;
        } catch( JposException je ) {
            trace_User_Exception( "getEncodingMaxLength() failed", je );
            throw je;
        }
    }

    @Override
    public final int getErrorReportingType() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getErrorReportingType() returns %d", errorReportingType );
            return errorReportingType;
        } catch( JposException je ) {
            trace_User_Exception( "getErrorReportingType() failed", je );
            throw je;
        }
    }

    @Override
    public final void setErrorReportingType( int newErrorReportingType ) throws JposException {
        super.getLogger().debug( "setErrorReportingType(%d) called", newErrorReportingType );
        try {
            checkIsOpen();
            // Only the two JavaPOS reporting types are accepted; the new type applies to the next
            // swipe reported by the adapter.
            if( newErrorReportingType != MSRConst.MSR_ERT_CARD && newErrorReportingType != MSRConst.MSR_ERT_TRACK ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "setErrorReportingType(): Unknown errorReportingType!" );
            }
            errorReportingType = newErrorReportingType;
        } catch( JposException je ) {
            trace_User_Exception( String.format( "setErrorReportingType(%d) failed", newErrorReportingType ), je );
            throw je;
        }
        super.getLogger().debug( "setErrorReportingType(%d) returns", newErrorReportingType );
    }

    @Override
    public final String getExpirationDate() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getExpirationDate() returns %s", bankExpirationDate );
            return bankExpirationDate;
        } catch( JposException je ) {
            trace_User_Exception( "getExpirationDate() failed", je );
            throw je;
        }
    }

    @Override
    public final String getFirstName() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getFirstName() returns %s", bankFirstname );
            return bankFirstname;
        } catch( JposException je ) {
            trace_User_Exception( "getFirstName() failed", je );
            throw je;
        }
    }

    @Override
    public final String getMiddleInitial() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getMiddleInitial() returns %s", bankMiddleInitial );
            return bankMiddleInitial;
        } catch( JposException je ) {
            trace_User_Exception( "getMiddleInitial() failed", je );
            throw je;
        }
    }

    @Override
    public final boolean getParseDecodeData() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getParseDecodeData() returns %b", parseDecodeData );
            return parseDecodeData;
        } catch( JposException je ) {
            trace_User_Exception( "getParseDecodeData() failed", je );
            throw je;
        }
    }

    @Override
    public final void setParseDecodeData( boolean shouldParseDecodeData ) throws JposException {
        super.getLogger().debug( "setParseDecodeData(%b) called", shouldParseDecodeData );
        try {
            checkIsOpen();
            // Turning parsing on is allowed only without encryption or with track masking, and it
            // forces decoding on as well; getDataEncryptionAlgorithm also requires a claimed
            // device. Turning it off empties the card property map at once but leaves the bank
            // string fields as they are.
            if( shouldParseDecodeData ) {
                if( getDataEncryptionAlgorithm() == MSRConst.MSR_DE_NONE || getCapTrackDataMasking() ) {
                    decodeData = true;
                }
                else {
                    throw new JposException( JposConst.JPOS_E_ILLEGAL, "parseDecodeData can only be set to true when DataEncryptionAlgorithm is " + 
                            "MSR_DE_NONE or CapTrackDataMasking is true." );
                }
            } else {
                cardProperty.clear();
            }
            parseDecodeData = shouldParseDecodeData;
        } catch( JposException je ) {
            trace_User_Exception( String.format( "setParseDecodeData(%b) failed", shouldParseDecodeData ), je );
            throw je;
        }
        super.getLogger().debug( "setParseDecodeData(%b) returns", shouldParseDecodeData );
    }

    @Override
    public final String getServiceCode() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getServiceCode() returns %s", bankServiceCode );
            return bankServiceCode;
        } catch( JposException je ) {
            trace_User_Exception( "getServiceCode() failed", je );
            throw je;
        }
    }

    @Override
    public final String getSuffix() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getSuffix() returns %s", bankSuffix );
            return bankSuffix;
        } catch( JposException je ) {
            trace_User_Exception( "getSuffix() failed", je );
            throw je;
        }
    }

    @Override
    public final String getSurname() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getSurname() returns %s", bankSurname );
            return bankSurname;
        } catch( JposException je ) {
            trace_User_Exception( "getSurname() failed", je );
            throw je;
        }
    }

    @Override
    public final String getTitle() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getTitle() returns %s", bankTitle );
            return bankTitle;
        } catch( JposException je ) {
            trace_User_Exception( "getTitle() failed", je );
            throw je;
        }
    }

    @Override
    public final byte[] getTrack1Data() throws JposException {
        try {
            checkIsOpen();
            // Returns the internal array itself, not a copy; it is replaced, not modified, on the
            // next event.
            super.getLogger().debug( "getTrack1Data() returns %d bytes", track1Data.length );
            return track1Data;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack1Data() failed", je );
            throw je;
        }
    }

    @Override
    public final byte[] getTrack1DiscretionaryData() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getTrack1DiscretionaryData() returns %d bytes", track1DiscretionaryData.length );
            return track1DiscretionaryData;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack1DiscretionaryData() failed", je );
            throw je;
        }
    }

    @Override
    public final byte[] getTrack1EncryptedData() throws JposException {
        try {
            checkIsOpen();
            byte[] track;
            // Encrypted data is fetched from the adapter only when encryption is both supported
            // and selected; otherwise an empty array is returned.
            if( device.getCapDataEncryption() == MSRConst.MSR_DE_NONE ||
                device.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_NONE ) {
                track = new byte[0];
            } else {
                track = device.getTrack1EncryptedData();
            }
            // The encrypted bytes are written to the log as a hex string.
            super.getLogger().debug( "getTrack1EncryptedData() returns %s", ByteArrayConverter.byteArrayToHexString( track ) );
            return track;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack1EncryptedData() failed", je );
            throw je;
        }
    }

    @Override
    public final int getTrack1EncryptedDataLength() throws JposException {
        try {
            checkIsOpen();
            int len;
            // Same rule as getTrack1EncryptedData: zero unless encryption is both supported and
            // selected.
            if( device.getCapDataEncryption() == MSRConst.MSR_DE_NONE ||
                device.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_NONE ) {
                len = 0;
            } else {
                len = device.getTrack1EncryptedDataLength();
            }
            super.getLogger().debug( "getTrack1EncryptedDataLength() returns %d", len );
            return len;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack1EncryptedDataLength() failed", je );
            throw je;
        }
    }

    @Override
    public final byte[] getTrack2Data() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getTrack2Data() returns %d bytes", track2Data.length );
            return track2Data;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack2Data() failed", je );
            throw je;
        }
    }

    @Override
    public final byte[] getTrack2DiscretionaryData() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getTrack2DiscretionaryData() returns %d bytes", track2DiscretionaryData.length );
            return track2DiscretionaryData;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack2DiscretionaryData() failed", je );
            throw je;
        }
    }

    @Override
    public final byte[] getTrack2EncryptedData() throws JposException {
        try {
            checkIsOpen();
            byte[] track;
            if( device.getCapDataEncryption() == MSRConst.MSR_DE_NONE ||
                device.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_NONE ) {
                track = new byte[0];
            } else {
                track = device.getTrack2EncryptedData();
            }
            super.getLogger().debug( "getTrack2EncryptedData() returns %s", ByteArrayConverter.byteArrayToHexString( track ) );
            return track;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack2EncryptedData() failed", je );
            throw je;
        }
    }

    @Override
    public final int getTrack2EncryptedDataLength() throws JposException {
        try {
            checkIsOpen();
            int len;
            if( device.getCapDataEncryption() == MSRConst.MSR_DE_NONE ||
                device.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_NONE ) {
                len = 0;
            } else {
                len = device.getTrack2EncryptedDataLength();
            }
            super.getLogger().debug( "getTrack2EncryptedDataLength() returns %d", len );
            return len;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack2EncryptedDataLength() failed", je );
            throw je;
        }
    }

    @Override
    public final byte[] getTrack3Data() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getTrack3Data() returns %d bytes", track3Data.length );
            return track3Data;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack3Data() failed", je );
            throw je;
        }
    }

    @Override
    public final byte[] getTrack3EncryptedData() throws JposException {
        try {
            checkIsOpen();
            byte[] track;
            if( device.getCapDataEncryption() == MSRConst.MSR_DE_NONE ||
                device.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_NONE ) {
                track = new byte[0];
            } else {
                track = device.getTrack3EncryptedData();
            }
            super.getLogger().debug( "getTrack3EncryptedData() returns %s", ByteArrayConverter.byteArrayToHexString( track ) );
            return track;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack3EncryptedData() failed", je );
            throw je;
        }
    }

    @Override
    public final int getTrack3EncryptedDataLength() throws JposException {
        try {
            checkIsOpen();
            int len;
            if( device.getCapDataEncryption() == MSRConst.MSR_DE_NONE ||
                device.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_NONE ) {
                len = 0;
            } else {
                len = device.getTrack3EncryptedDataLength();
            }
            super.getLogger().debug( "getTrack3EncryptedDataLength() returns %d", len );
            return len;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack3EncryptedDataLength() failed", je );
            throw je;
        }
    }

    @Override
    public final byte[] getTrack4Data() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getTrack4Data() returns %d bytes", track4Data.length );
            return track4Data;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack4Data() failed", je );
            throw je;
        }
    }

    @Override
    public final byte[] getTrack4EncryptedData() throws JposException {
        try {
            checkIsOpen();
            byte[] track;
            if( device.getCapDataEncryption() == MSRConst.MSR_DE_NONE ||
                device.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_NONE ) {
                track = new byte[0];
            } else {
                track = device.getTrack4EncryptedData();
            }
            super.getLogger().debug( "getTrack4EncryptedData() returns %s", ByteArrayConverter.byteArrayToHexString( track ) );
            return track;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack4EncryptedData() failed", je );
            throw je;
        }
    }

    @Override
    public final int getTrack4EncryptedDataLength() throws JposException {
        try {
            checkIsOpen();
            int len;
            if( device.getCapDataEncryption() == MSRConst.MSR_DE_NONE ||
                device.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_NONE ) {
                len = 0;
            } else {
                len = device.getTrack4EncryptedDataLength();
            }
            super.getLogger().debug( "getTrack4EncryptedDataLength() returns %d", len );
            return len;
        } catch( JposException je ) {
            trace_User_Exception( "getTrack4EncryptedDataLength() failed", je );
            throw je;
        }
    }

    @Override
    public final int getTracksToRead() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getTracksToRead() returns %d", tracksToRead );
            return tracksToRead;
        } catch( JposException je ) {
            trace_User_Exception( "getTracksToRead() failed", je );
            throw je;
        }
    }

    @Override
    public final void setTracksToRead( int tracks ) throws JposException {
        super.getLogger().debug( "setTracksToRead(%d) called", tracks );
        try {
            checkIsOpen();
            // Only the 15 non-empty track combinations pass; the adapter is updated before the
            // field, so a failing adapter leaves the old value. The new mask applies to the next
            // swipe's status and properties.
            checkTracksValidity( tracks );

            device.setTracksToRead( tracks );
            tracksToRead = tracks;
        } catch( JposException je ) {
            trace_User_Exception( String.format( "setTracksToRead(%d) failed", tracks ), je );
            throw je;
        }
        super.getLogger().debug( "setTracksToRead(%d) returns", tracks );
    }

    @Override
    public final int getTracksToWrite() throws JposException {
        try {
            checkIsOpen();
            // Requires open, claimed and enabled, matching setTracksToWrite.
            checkIsClaimed();
            checkIsEnabled();
            super.getLogger().debug( "getTracksToWrite() returns %d", tracksToWrite );
            return tracksToWrite;
        } catch( JposException je ) {
            trace_User_Exception( "getTracksToWrite() failed", je );
            throw je;
        }
    }

    @Override
    public final void setTracksToWrite( int tracks ) throws JposException {
        super.getLogger().debug( "setTracksToWrite(%d) called", tracks );
        try {
            checkIsOpen();
            checkIsClaimed();
            checkIsEnabled();
            // MSR_TR_NONE is not among the combinations checkTracksValidity accepts, so it is
            // refused here before the writable-track checks run.
            checkTracksValidity( tracks );
            // a device without writable tracks must refuse the call
            if( device.getCapWritableTracks() == MSRConst.MSR_TR_NONE ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "setTracksToWrite(): CapWritableTracks contains "
                        + "MSR_TR_NONE, writing to MSR tracks is not supported!" );
            }
            // Each selected track must be present in CapWritableTracks.
            checkWriteTracksIsValid( tracks );

            device.setTracksToWrite( tracks );
            tracksToWrite = tracks;
            // Must run after tracksToWrite is stored because getShortestTrackToWrite reads the
            // field. Example: tracks 1 and 2 with adapter lengths 76 and 37 give EncodingMaxLength
            // 37.
            encodingMaxLength = getShortestTrackToWrite();
        } catch( JposException je ) {
            trace_User_Exception( String.format( "setTracksToWrite(%d) failed", tracks ), je );
            throw je;
        }
        super.getLogger().debug( "setTracksToWrite(%d) returns", tracks );
    }

    @Override
    public final boolean getTransmitSentinels() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getTransmitSentinels() returns %b", transmitSentinels );
            return transmitSentinels;
        } catch( JposException je ) {
            trace_User_Exception( "getTransmitSentinels() failed", je );
            throw je;
        }
    }

    @Override
    public final void setTransmitSentinels( boolean shouldTransmitSentinels ) throws JposException {
        super.getLogger().debug( "setTransmitSentinels(%b) called", shouldTransmitSentinels );
        try {
            checkIsOpen();
            // False can always be set; true needs the capability. The value takes effect for the
            // next event's arrays and parser offsets.
            if( device.getCapTransmitSentinels() == false && shouldTransmitSentinels ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "setTransmitSentinels(): The CapTransmitSentinels property is false!" );
            }
            transmitSentinels = shouldTransmitSentinels;
        } catch( JposException je ) {
            trace_User_Exception( String.format( "setTransmitSentinels(%b) failed", shouldTransmitSentinels ), je );
            throw je;
        }
        super.getLogger().debug( "setTransmitSentinels(%b) returns", shouldTransmitSentinels );
    }

    @Override
    public final String getWriteCardType() throws JposException {
        try {
            checkIsOpen();
            super.getLogger().debug( "getWriteCardType() returns %s", writeCardType );
            return writeCardType;
        } catch( JposException je ) {
            trace_User_Exception( "getWriteCardType() failed", je );
            throw je;
        }
    }

    @Override
    public final void setWriteCardType( String writeCardType ) throws JposException {
        super.getLogger().debug( "setWriteCardType(%s) called", writeCardType );
        try {
            checkIsOpen();
            // Accepts "BANK", "AAMVA" or any non-empty value starting with '_'; the comparison is
            // case-sensitive, so "bank" is rejected.
            if( writeCardType == null || writeCardType.length() == 0 ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "setWriteCardType(): invalid argument! Cannot be null or an empty String!" );
            }
            // "BANK", "AAMVA" and all vendor-specific values (starting with '_') are accepted
            if( writeCardType.charAt( 0 ) != '_' && !"BANK".equals( writeCardType ) && !"AAMVA".equals( writeCardType ) ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "setWriteCardType(): invalid argument! "
                        + "Allowed standard card types are 'BANK' and 'AAMVA'!" );
            }
            // Even a valid card type is rejected when no track is writable.
            if( device.getCapWritableTracks() == MSRConst.MSR_TR_NONE ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "The MSR does not support writing track data" );
            }

            device.setWriteCardType( writeCardType );
            // this. is needed because the parameter has the same name as the field.
            this.writeCardType = writeCardType;
        } catch( JposException je ) {
            trace_User_Exception( "setWriteCardType(" + writeCardType + ") failed", je );
            throw je;
        }
        super.getLogger().debug( "setWriteCardType(%s) returns", writeCardType );
    }

    // JavaPOS Methods

    // (open(...), close(...), claim(...)  and release(...) are part of the Common Methods. The implementation can be found in CommonMsrAbstraction)

    // (directIO(...) is implemented in CommonMsrAbstraction)

    @Override
    public final void authenticateDevice( byte[] response ) throws JposException {
        super.getLogger().debug( "authenticateDevice(..) called" );
        try {
            checkIsOpen();
            checkIsClaimed();
            checkIsEnabled();
            // Capability, null and empty checks run before the adapter call; only after the
            // adapter succeeds is the flag set and the status update queued.
            if( device.getCapDeviceAuthentication() == MSRConst.MSR_DA_NOT_SUPPORTED ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "The service does not support device authentication" );
            }
            if( response == null ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "authenticateDevice(..): invalid argument! Cannot be null!" );
            }
            if( response.length == 0 ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "authenticateDevice(..): "
                        + "invalid argument! Cannot be an empty byte array!" );
            }

            // The driver takes its own decision whether the given token fits to be sent to the device. Here no further checks are needed.
            device.authenticateDevice( response );
            deviceAuthenticated = true;
            // The status event tells the application that authentication succeeded; it is queued
            // only after the state change above.
            super.addStatusUpdateEventToQueue( MSRConst.MSR_SUE_DEVICE_AUTHENTICATED );
        } catch( JposException je ) {
            trace_User_Exception( "authenticateDevice(..) failed", je );
            throw je;
        }
        super.getLogger().debug( "authenticateDevice(..) returns" );
    }

    @Override
    public final void deauthenticateDevice( byte[] response ) throws JposException {
        super.getLogger().debug( "deauthenticateDevice(..) called" );
        try {
            checkIsOpen();
            checkIsClaimed();
            checkIsEnabled();
            if( device.getCapDeviceAuthentication() == MSRConst.MSR_DA_NOT_SUPPORTED ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "The service does not support device authentication" );
            }
            if( response == null ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "deauthenticateDevice(..): invalid argument! Cannot be null!" );
            }
            if( response.length == 0 ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "deauthenticateDevice(..): "
                        + "invalid argument! Cannot be an empty byte array!" );
            }

            // The driver takes its own decision whether the given token fits to be sent to the device. Here no further checks are needed.
            device.deauthenticateDevice( response );
            // Mirror of authenticateDevice: flag cleared and the deauthenticated status queued
            // only after the adapter succeeds.
            deviceAuthenticated = false;
            super.addStatusUpdateEventToQueue( MSRConst.MSR_SUE_DEVICE_DEAUTHENTICATED );
        } catch( JposException je ) {
            trace_User_Exception( "deauthenticateDevice(..) failed", je );
            throw je;
        }
        super.getLogger().debug( "deauthenticateDevice(..) called" );
    }

    @Override
    public final void retrieveCardProperty( String name, String[] value ) throws JposException {
        super.getLogger().debug( "retrieveCardProperty(%s,..) called", name );
        try {
            checkIsOpen();
            checkIsClaimed();
            // Requires parsing on, non-null arguments and a value array with at least one slot;
            // the result goes into value[0].
            if( parseDecodeData == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Cannot call retrieveCardProperty(..) since parseDecodeData is false!" );
            }
            if( name == null || value == null ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "retrieveCardProperty(..): invalid argument! Property name "
                        + "and/or value cannot be null!" );
            } else if( value.length == 0 ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "retrieveCardProperty(..): "
                        + "invalid argument! Value cannot be an empty String array!" );
            }
            // Only names present in the map after the last event are valid. Example: "Surname"
            // works after a BANK swipe, but after an ISO card without format code 'B' the map is
            // empty and every name is refused.
            if( cardProperty.contains( name ) ) {
                // The default "" is returned when the key exists but holds null.
                value[0] = cardProperty.getStringValue( name, "" );
            } else {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "The name parameter is not valid for the most recently swiped card!" );
            }
        } catch( JposException je ) {
            trace_User_Exception( "retrieveCardProperty(" + name + ",..) failed", je );
            throw je;
        }
        super.getLogger().debug( "retrieveCardProperty(%s,..) returns", name );
    }

    @Override
    public final void retrieveDeviceAuthenticationData( byte[] challenge ) throws JposException {
        super.getLogger().debug( "retrieveDeviceAuthenticationData(..) called" );
        try {
            checkIsOpen();
            checkIsClaimed();
            checkIsEnabled();
            // Same checks as the single-array overload, with emptiness tested on the outer array
            // only.
            if( device.getCapDeviceAuthentication() == MSRConst.MSR_DA_NOT_SUPPORTED ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "The service does not support device authentication" );
            }
            if( challenge == null ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "retrieveDeviceAuthenticationData(..): invalid argument! "
                        + "Cannot be null!" );
            }
            if( challenge.length == 0 ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "retrieveDeviceAuthenticationData(..): "
                        + "invalid argument! Cannot be an empty byte array!" );
            }

            // The driver takes its own decision whether the given token fits to be sent to the device. Here no further checks are needed.
            device.retrieveDeviceAuthenticationData( challenge );
        } catch( JposException je ) {
            trace_User_Exception( "retrieveDeviceAuthenticationData(..) failed", je );
            throw je;
        }
        super.getLogger().debug( "retrieveDeviceAuthenticationData(..) returns" );
    }

    @Override
    public final void retrieveDeviceAuthenticationData( byte[][] challenge ) throws JposException {
        super.getLogger().debug( "retrieveDeviceAuthenticationData(..) called" );
        try {
            checkIsOpen();
            checkIsClaimed();
            checkIsEnabled();
            // Only the outer array is checked; inner arrays go to the adapter unchecked.
            if( device.getCapDeviceAuthentication() == MSRConst.MSR_DA_NOT_SUPPORTED ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "The service does not support device authentication" );
            }
            if( challenge == null ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "retrieveDeviceAuthenticationData(..): invalid argument! "
                        + "Cannot be null!" );
            }
            if( challenge.length == 0 ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "retrieveDeviceAuthenticationData(..): "
                        + "invalid argument! Cannot be an empty byte array!" );
            }

            // The driver takes its own decision whether the given token fits to be sent to the device. Here no further checks are needed.
            device.retrieveDeviceAuthenticationData( challenge );
        } catch( JposException je ) {
            trace_User_Exception( "retrieveDeviceAuthenticationData(..) failed", je );
            throw je;
        }
        super.getLogger().debug( "retrieveDeviceAuthenticationData(..) returns" );
    }

    @Override
    public final void updateKey( String key, String keyName ) throws JposException {
        // the key itself is never written to the log
        super.getLogger().debug( "updateKey(..,%s) called", keyName );
        try {
            checkIsOpen();
            checkIsClaimed();
            checkIsEnabled();
            // The key is accepted only while encryption is supported and an algorithm other than
            // none is selected; null and empty key or name are rejected before the adapter call.
            if( device.getCapDataEncryption() == MSRConst.MSR_DE_NONE ||
                    device.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_NONE ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Data encryption is not supported" );
            }
            if( key == null || keyName == null ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "updateKey(.., " + keyName + "): "
                        + "invalid argument! Key or keyname cannot be null!" );
            }
            if( key.length() == 0 || keyName.length() == 0 ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "updateKey(.., " + keyName + "): "
                        + "invalid argument! Key or keyname cannot be empty string!" );
            }
            // The driver checks the given key itself.
            device.updateKey( key, keyName );
        } catch( JposException je ) {
            trace_User_Exception( "updateKey(..," + keyName + ") failed", je );
            throw je;
        }
        super.getLogger().debug( "updateKey(..,%s) returns", keyName );
    }

    @Override
    public final void writeTracks( byte[][] data, int timeout ) throws JposException {
        super.getLogger().debug( "writeTracks(..,%d) called", timeout );
        try {
            checkIsOpen();
            checkIsClaimed();
            checkIsEnabled();

            // Only the capability and a null array are checked here; array contents and timeout go
            // to the adapter unchanged.
            if( device.getCapWritableTracks() == MSRConst.MSR_TR_NONE ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "The MSR does not support writing track data" );
            }
            if( data == null ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "writeTracks(..): invalid argument! Cannot be null!" );
            }
            device.writeTracks( data, timeout );
        } catch( JposException e ) {
            trace_User_Exception( String.format( "writeTracks(..,%d) failed", timeout ), e );
            throw e;
        }
        super.getLogger().debug( "writeTracks(..,%d) returns", timeout );
    }

    /**
     * Helper function. Is used to reset all properties that may contain card data
     */
    private void clearAllInputProperties() {
        // byte arrays
        track1Data                = new byte[0];
        track1DiscretionaryData   = new byte[0];
        track2Data                = new byte[0];
        track2DiscretionaryData   = new byte[0];
        track3Data                = new byte[0];
        track4Data                = new byte[0];
        // Emptying the map here means retrieveCardProperty and getCardPropertyList reflect only
        // the card behind the current event.
        cardProperty.clear();
        // Strings
        cardType         = "";
        // Setting "" rather than null matters because the ISO parsers build these fields with +=
        // and would otherwise produce text starting with "null".
        bankAccountNumber     = "";
        bankFirstname         = "";
        bankSurname           = "";
        bankMiddleInitial     = "";
        bankSuffix            = "";
        bankTitle             = "";
        bankServiceCode       = "";
        bankExpirationDate    = "";
        aamvaAddress          = "";
        aamvaBirthdate        = "";
        aamvaCity             = "";
        aamvaClass            = "";
        aamvaEndorsements     = "";
        aamvaEyeColor         = "";
        aamvaGender           = "";
        aamvaHairColor        = "";
        aamvaHeight           = "";
        aamvaLicenseNumber    = "";
        aamvaPostalCode       = "";
        aamvaRestrictions     = "";
        aamvaState            = "";
        aamvaWeight           = "";
    }

    /**
     * Checks the validity of the given tracks value. If the value is not a 
     * valid bitmask (1..15), an exception is thrown.
     * @param tracks The tracks value to be checked
     * @throws JposException with error code JPOS_E_ILLEGAL in case the 
     * given tracks value is not valid.
     */
    private void checkTracksValidity( int tracks ) throws JposException {
        // Accepts exactly the 15 non-empty combinations of the four track bits; zero and values
        // with other bits throw JPOS_E_ILLEGAL.
        switch( tracks ) {
            case MSRConst.MSR_TR_1:
            case MSRConst.MSR_TR_2:
            case MSRConst.MSR_TR_1_2:
            case MSRConst.MSR_TR_3:
            case MSRConst.MSR_TR_1_3:
            case MSRConst.MSR_TR_2_3:
            case MSRConst.MSR_TR_1_2_3:
            case MSRConst.MSR_TR_4:
            case MSRConst.MSR_TR_1_4:
            case MSRConst.MSR_TR_2_4:
            case MSRConst.MSR_TR_1_2_4:
            case MSRConst.MSR_TR_3_4:
            case MSRConst.MSR_TR_1_3_4:
            case MSRConst.MSR_TR_2_3_4:
            case MSRConst.MSR_TR_1_2_3_4:
                break;
            default:
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Illegal tracks value!" );
        }
    }

    /**
     * Calculates the length of the shortest track which is selected to be written.
     * 
     * @return The length of the shortest track which is selected to be written
     */
    private int getShortestTrackToWrite() {
        // Returns 0 when no track is selected. A track length of 0 from the adapter is replaced by
        // the next selected track's length, since 0 is also the starting value.
        int result = 0;

        if( ( tracksToWrite & MSRConst.MSR_TR_1 ) > 0 ) {
            result = device.getLengthTrackToWrite( 1 );
        }
        if( ( tracksToWrite & MSRConst.MSR_TR_2 ) > 0 ) {
            int trackLength = device.getLengthTrackToWrite( 2 );
            if( result == 0 || result > trackLength ) {
                result = trackLength;
            }
        }
        if( ( tracksToWrite & MSRConst.MSR_TR_3 ) > 0 ) {
            int trackLength = device.getLengthTrackToWrite( 3 );
            if( result == 0 || result > trackLength ) {
                result = trackLength;
            }
        }
        if( ( tracksToWrite & MSRConst.MSR_TR_4 ) > 0 ) {
            int trackLength = device.getLengthTrackToWrite( 4 );
            if( result == 0 || result > trackLength ) {
                result = trackLength;
            }
        }
        return result;
    }

    // Checks that all tracks selected by the given bitmask are writable
    private void checkWriteTracksIsValid( int tracks ) throws JposException {
        // Every case requires each selected track bit to be in CapWritableTracks; the all-tracks
        // case compares the whole mask. Example: capability 3 (tracks 1 and 2) with request
        // MSR_TR_1_3 fails because track 3 is missing.
        switch( tracks ) {
        case MSRConst.MSR_TR_NONE:
            break;
        case MSRConst.MSR_TR_1:
            if( isTrack1Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Track 1 is not writable!" );
            }
            break;
        case MSRConst.MSR_TR_2:
            if( isTrack2Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Track 2 is not writable!" );
            }
            break;
        case MSRConst.MSR_TR_1_2:
            if( isTrack1Writable() == false || isTrack2Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Either track 1, 2 or both is not writable!" );
            }
            break;
        case MSRConst.MSR_TR_3:
            if( isTrack3Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Track 3 is not writable!" );
            }
            break;
        case MSRConst.MSR_TR_1_3:
            if( isTrack1Writable() == false || isTrack3Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Either track 1, 3 or both is not writable!" );
            }
            break;
        case MSRConst.MSR_TR_2_3:
            if( isTrack2Writable() == false || isTrack3Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Either track 2, 3 or both is not writable!" );
            }
            break;
        case MSRConst.MSR_TR_1_2_3:
            if( isTrack1Writable() == false || isTrack2Writable() == false || isTrack3Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Either track 1, 2, 3 or a combination of the 3 is not "
                        + "writable!" );
            }
            break;
        case MSRConst.MSR_TR_4:
            if( isTrack4Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Track 4 is not writable!" );
            }
            break;
        case MSRConst.MSR_TR_1_4:
            if( isTrack1Writable() == false || isTrack4Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Either track 1, 4 or both is not writable!" );
            }
            break;
        case MSRConst.MSR_TR_2_4:
            if( isTrack2Writable() == false || isTrack4Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Either track 2, 4 or both is not writable!" );
            }
            break;
        case MSRConst.MSR_TR_1_2_4:
            if( isTrack1Writable() == false || isTrack2Writable() == false || isTrack4Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Either track 1, 2, 4 or a combination of the 3 is not "
                        + "writable!" );
            }
            break;
        case MSRConst.MSR_TR_3_4:
            if( isTrack3Writable() == false || isTrack4Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Either track 3, 4 or both is not writable!" );
            }
            break;
        case MSRConst.MSR_TR_1_3_4:
            if( isTrack1Writable() == false || isTrack3Writable() == false || isTrack4Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Either track 1, 3, 4 or a combination of the 3 is not "
                        + "writable!" );
            }
            break;
        case MSRConst.MSR_TR_2_3_4:
            if( isTrack2Writable() == false || isTrack3Writable() == false || isTrack4Writable() == false ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Either track 2, 3, 4 or a combination of the 3 is not "
                        + "writable!" );
            }
            break;
        case MSRConst.MSR_TR_1_2_3_4:
            if( getCapWritableTracks() != MSRConst.MSR_TR_1_2_3_4 ) {
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Either track 1, 2, 3, 4 or a combination of the 4 is not "
                        + "writable!" );
            }
            break;
        default:
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "Illegal tracks' value!" );
        }
    }

    private boolean isTrack1Writable() throws JposException {
        // Each call goes through the public getCapWritableTracks, which checks open and logs.
        if( ( getCapWritableTracks() & MSRConst.MSR_TR_1 ) > 0 ) {
            return true;
        }
        return false;
    }

    private boolean isTrack2Writable() throws JposException {
        if( ( getCapWritableTracks() & MSRConst.MSR_TR_2 ) > 0 ) {
            return true;
        }
        return false;
    }

    private boolean isTrack3Writable() throws JposException {
        if( ( getCapWritableTracks() & MSRConst.MSR_TR_3 ) > 0 ) {
            return true;
        }
        return false;
    }

    private boolean isTrack4Writable() throws JposException {
        if( ( getCapWritableTracks() & MSRConst.MSR_TR_4 ) > 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the track 1 data belongs to a bank card.
     * @param track1Data the byte array containing the converted data of track 1
     * @return true if the track data starts with the format code 'B' (after the
     * optional start sentinel), otherwise false.
     */
    private boolean isBankCard( byte[] track1Data ) {
        // With sentinels the format code is the second byte, so the check starts at offset 1;
        // arrays too short for that byte are not bank cards.
        int offset = transmitSentinels ? 1 : 0;

        if( track1Data != null && track1Data.length > offset && track1Data[0 + offset] == (byte)'B' ) {
            return true;
        }
        return false;
    }

    /**
     * Is used to calculate the raw track data in case of the DecodeData
     * property being false. The given data track is converted to the
     * corresponding raw data format
     * @param decodedTrackData byte array containing the decoded data track
     * @param trackNumber the MSR track number (1..4)
     * @param typeOfCard the type of card which was read
     * @param is7BitFormat_JIS_1 true if the decoded data is in 7bit format and the
     * current type of card is JIS-1
     * @return the raw data of the given track or <code>null</code> if the given 
     * data is <code>null</code> like the incoming decoded track data.
     */
    private byte[] toRawDataFormat( byte[] decodedTrackData, int trackNumber, int typeOfCard,
            boolean is7BitFormat_JIS_1 ) {

        // Conversion depends on card type and track: ISO and AAMVA subtract 0x20 or 0x30, JIS-I
        // subtracts 0x20 unless the track is in 7-bit form, JIS-II is unchanged. Track 4 of these
        // types and unknown card types fall through and are returned unchanged.
        switch( typeOfCard ) {
        case IMSRData.CARD_TYPE_ISO:
            switch( trackNumber ) {
            case 1:
                // Example: decoded 'B' (0x42) becomes 0x22.
                return returnByteArrayWithOffset( decodedTrackData, -0x20 );
            case 2:
                // Example: decoded '5' (0x35) becomes 0x05.
                return returnByteArrayWithOffset( decodedTrackData, -0x30 );
            case 3:
                return returnByteArrayWithOffset( decodedTrackData, -0x30 );
            }
            break;
        case IMSRData.CARD_TYPE_JIS_I:
            switch( trackNumber ) {
            case 1:
                // A 7-bit JIS-I track is returned as given; otherwise the 0x20 shift applies.
                if( is7BitFormat_JIS_1 ) {
                    return decodedTrackData;
                } else {
                    return returnByteArrayWithOffset( decodedTrackData, -0x20 );
                }
            case 2:
                return returnByteArrayWithOffset( decodedTrackData, -0x20 );
            case 3:
                if( is7BitFormat_JIS_1 ) {
                    return decodedTrackData;
                } else {
                    return returnByteArrayWithOffset( decodedTrackData, -0x20 );
                }
            }
            break;
        case IMSRData.CARD_TYPE_JIS_II:
            return decodedTrackData;
        case IMSRData.CARD_TYPE_AAMVA:
            switch( trackNumber ) {
            case 1:
            case 3:
                return returnByteArrayWithOffset( decodedTrackData, -0x20 );
            case 2:
                return returnByteArrayWithOffset( decodedTrackData, -0x30 );
            }
            break;
        default:
            break;
        }
        return decodedTrackData;
    }

    /**
     * Helper method which is used by the method toRawDataFormat(..) to 
     * return a byte array with the given offset.
     * 
     * @param byteArray The original byte array to be modified
     * @param addOffset The offset to be added to the original byte array
     * @return The modified byte array.
     */
    private byte[] returnByteArrayWithOffset( byte[] byteArray, int addOffset ) {
        // Always returns a new array, leaving the input untouched, except for null which is
        // returned as null. Bytes wrap around: 0x10 shifted by -0x30 becomes (byte)0xE0.
        if( byteArray == null ) {
            return null;
        }
        byte[] resultArray = new byte[byteArray.length];

        if( addOffset == 0 ) {
            // A zero offset returns a plain copy via Util.
            resultArray = Util.getArrayCopyOf( byteArray );
        } else {
            for( int i = 0; i < resultArray.length; i++ ) {
                resultArray[i] = (byte)( byteArray[i] + addOffset );
            }
        }
        return resultArray;
    }

    /**
     * Is used to parse the tracks of an ISO card. The result of parsing 
     * is stored in the card data properties
     */
    private void parseIsoCardData() {
        // Track 2 is told whether track 1 parsed so it can decide whose expiration date and
        // service code to keep.
        boolean track1Parsed = false;
        if( track1Data != null && track1Data.length > 0 ) {
            track1Parsed = parseIsoTrack1();
        }
        if( track2Data != null && track2Data.length > 0 ) {
            parseIsoTrack2( track1Parsed );
        }
    }

    /**
     * Not implemented.
     */
    private void parseAAMVACardData() {
        // AAMVA parsing is not implemented
    }

    /**
     * Is used to parse the track 1 data of an ISO card
     * @return true if the track 1 is parsed successfully 
     */
    private boolean parseIsoTrack1(){
        // The track is only parsed if its first character is 'B' or '9' and it contains exactly 2 '^' separators
        boolean parsed = false;
        // Example without sentinels: "B1234567890^ABC/DEF G.HI^4321567XYZ" gives account
        // "1234567890", surname "ABC", first name "DEF", middle initial "G", title "HI",
        // expiration "4321", service code "567" and discretionary data "XYZ".
        int offset = transmitSentinels ? 1 : 0;
        boolean knownTrackStructure = false;
        if( track1Data.length > offset && ( track1Data[0 + offset] == (byte)'B' || track1Data[0 + offset] == (byte)'9' ) ) {
            int numberOfSeparator = 0;
            // Counts '^' from index 1 on; any count other than two leaves the track unparsed and
            // the method returns false.
            for( int i = 1; i < track1Data.length; i++ ) {
                if( track1Data[i] == (byte)'^' ) {
                    numberOfSeparator++;
                }
            }
            if( numberOfSeparator == 2 ) {
                knownTrackStructure = true;
            }
        }
        
        // if the track data has the known structure and track 1 is selected to be read, the bank card fields are parsed
        if( knownTrackStructure && ( tracksToRead & MSRConst.MSR_TR_1 ) > 0 ) {
            // Also requires track 1 to be selected for reading; otherwise nothing is parsed and
            // false is returned.
            int i = 0 + offset;

            // Only the 'B' format code is skipped; for a track starting with '9' that character
            // becomes the first character of the account number.
            if( track1Data[0 + offset] == (byte)'B' ) { // skip the format code
                i++;
            }
            // primary account number
            while( i < track1Data.length && track1Data[i] != (byte)'^' ) {
                bankAccountNumber += (char)track1Data[i++];
            }
            // Steps over the '^' that ends the account number.
            i++;
            // account numbers starting with "59" are followed by 3 further characters which are skipped
            if( bankAccountNumber.length() >= 2 && bankAccountNumber.charAt( 0 ) == '5' && bankAccountNumber.charAt( 1 ) == '9' ) {
                // Skips three bytes after that separator, so they do not reach the name fields.
                i = i + 3;
            }
            byte nameState = SURNAME;
            while( i < track1Data.length && track1Data[i] != (byte)'^' ) {
                // '/' indicates that the first name follows, '.' indicates the beginning of the title
                switch( (char)track1Data[i] ) {
                // A space inside the surname is kept as part of it, a space in the first name
                // starts the middle initial, and spaces in the middle or title parts are dropped.
                case ' ':
                    if( nameState == SURNAME ){
                        bankSurname += (char)track1Data[i];
                    } else if( nameState == FIRSTNAME )
                        nameState = MIDDLENAME;
                    break;
                case '/':
                    nameState = FIRSTNAME;
                    break;
                case '.':
                    nameState = TITLE;
                    break;
                default:
                    switch( nameState ) {
                    case SURNAME:
                        bankSurname += (char)track1Data[i];
                        break;
                    case FIRSTNAME:
                        bankFirstname += (char)track1Data[i];
                        break;
                    case MIDDLENAME:
                        bankMiddleInitial += (char)track1Data[i];
                        break;
                    case TITLE:
                        bankTitle += (char)track1Data[i];
                        break;
                    }
                }
                i++;
            }
            // Steps over the '^' that ends the name field.
            i++;
            // Date and service code are taken only when enough bytes remain; otherwise the fields
            // stay "".
            if( track1Data.length - i >= 4 ) {
                // Read characters from the track and store them inside the date field
                for( int j = 0; j < 4; j++ ) {
                    bankExpirationDate += (char)track1Data[i++];
                }
            }
            if( track1Data.length - i >= 3 ) {
                for( int j = 0; j < 3; j++ ) {
                    bankServiceCode += (char)track1Data[i++];
                }
            }
            // rest should be discretionary data
            if( i + offset < track1Data.length ) {
                track1DiscretionaryData = new byte[track1Data.length - offset - i];
                System.arraycopy( track1Data, i, track1DiscretionaryData, 0, track1DiscretionaryData.length );
            }
            // Reported as parsed even if date, service code or discretionary data were missing.
            parsed = true;
        }
        return parsed;
    }

    /**
     * Is used to parse the track 2 data of an ISO card
     * @param track1Parsed true if track 1 has been parsed successfully
     */
    private void parseIsoTrack2( boolean track1Parsed ) {
        // Skipped when the first data byte is 0, track 2 is not selected or no '=' is present.
        int offset = transmitSentinels ? 1 : 0;
        // if first character of track 2 is empty track 2 should not be parsed since its empty!
        if( track2Data.length > offset && track2Data[0 + offset] != 0x0 && ( tracksToRead & MSRConst.MSR_TR_2 ) > 0 ) {
            int i = 0 + offset;
            if( isTrack2IsoStandard() ) {
                // Track 2's account number always replaces the one from track 1.
                bankAccountNumber = "";
                while( i < track2Data.length && ((char)track2Data[i]) != '=' ) {
                    bankAccountNumber += (char)track2Data[i++];
                }
                i++;
                // account numbers starting with "59" are followed by 3 further characters which are skipped
                if( bankAccountNumber.length() >= 2 && bankAccountNumber.charAt( 0 ) == '5' && bankAccountNumber.charAt( 1 ) == '9' ) {
                    i = i + 3;
                }
                // expiration date and service code are taken from track 2 if track 1 was not parsed, track 2 has priority
                // or the extended check finds no valid expiration date on track 1
                if(  track1Parsed == false || trackPriority == 2 || (track1ExtendedCheck && bankExpirationDate.startsWith( "0000" )) == true ) {
                    bankExpirationDate = "";
                    bankServiceCode = "";
                    if( track2Data.length - i >= 4 ) {
                        // Read characters from the track and store them inside the date field
                        for( int j = 0; j < 4; j++ ) {
                            bankExpirationDate += (char)track2Data[i++];
                        }
                    }
                    if( track2Data.length - i >= 3 ) {
                        for( int j = 0; j < 3; j++ ) {
                            bankServiceCode += (char)track2Data[i++];
                        }
                    }
                } else {
                    // Otherwise the 4 date and 3 service code bytes are stepped over so only
                    // discretionary data follows.
                    i = i + 7;
                }
                
                // Example without sentinels: "1234567890=4321567999" gives account "1234567890",
                // date "4321", service code "567" when track 2 supplies them, and discretionary
                // data "999" in either case; with sentinels the last byte is left out.
                if( i + offset < track2Data.length ) {
                    track2DiscretionaryData = new byte[track2Data.length - offset - i];
                    System.arraycopy( track2Data, i, track2DiscretionaryData, 0, track2DiscretionaryData.length );
                }
            }
        }
    }

    /**
     * Returns whether the current track 2 data contains the ISO field separator '='
     * @return true if the field separator is present.
     */
    private boolean isTrack2IsoStandard() {
        // Scans the whole array including any sentinel bytes.
        for( int i = 0; i < track2Data.length; i++ ) {
            if( ((char)track2Data[i]) == '=' ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Helper function. Is used to populate the card property list
     * with the bank card values
     */
    private void populateBankCardPropertyValueList() {
        // Copies the parsed bank fields into the map under the names retrieveCardProperty and
        // getCardPropertyList use.
        cardProperty.set( CardProperty.PROP_ACCOUNT_NUMBER, bankAccountNumber );
        cardProperty.set( CardProperty.PROP_EXPIRATION_DATE, bankExpirationDate );
        cardProperty.set( CardProperty.PROP_FIRST_NAME, bankFirstname );
        cardProperty.set( CardProperty.PROP_MIDDLE_INITIAL, bankMiddleInitial );
        cardProperty.set( CardProperty.PROP_SERVICE_CODE, bankServiceCode );
        cardProperty.set( CardProperty.PROP_SUFFIX, bankSuffix );
        cardProperty.set( CardProperty.PROP_SURNAME, bankSurname );
        cardProperty.set( CardProperty.PROP_TITLE, bankTitle );
    }

    /**
     * Helper function. Is used to populate the card property list
     * with the AAMVA card values
     */
    private void populateAAMVACardPropertyValueList() {
        cardProperty.set( CardProperty.PROP_ADDRESS, aamvaAddress );
        cardProperty.set( CardProperty.PROP_BIRTH_DATE, aamvaBirthdate );
        cardProperty.set( CardProperty.PROP_CITY, aamvaCity );
        cardProperty.set( CardProperty.PROP_CLASS, aamvaClass );
        cardProperty.set( CardProperty.PROP_ENDORSEMENTS, aamvaEndorsements );
        // AAMVA cards reuse the bank fields for expiration date, first name, suffix and surname.
        cardProperty.set( CardProperty.PROP_EXPIRATION_DATE, bankExpirationDate );
        cardProperty.set( CardProperty.PROP_EYE_COLOR, aamvaEyeColor );
        cardProperty.set( CardProperty.PROP_FIRST_NAME, bankFirstname );
        cardProperty.set( CardProperty.PROP_GENDER, aamvaGender );
        cardProperty.set( CardProperty.PROP_HAIR_COLOR, aamvaHairColor );
        cardProperty.set( CardProperty.PROP_HEIGHT, aamvaHeight );
        cardProperty.set( CardProperty.PROP_LICENSE_NUMBER, aamvaLicenseNumber );
        cardProperty.set( CardProperty.PROP_POSTAL_CODE, aamvaPostalCode );
        cardProperty.set( CardProperty.PROP_RESTRICTIONS, aamvaRestrictions );
        cardProperty.set( CardProperty.PROP_STATE, aamvaState );
        cardProperty.set( CardProperty.PROP_SUFFIX, bankSuffix );
        cardProperty.set( CardProperty.PROP_SURNAME, bankSurname );
        cardProperty.set( CardProperty.PROP_WEIGHT, aamvaWeight );
    }

    // Trace helper

    private void trace_User_Exception( String msg, Exception e ) {
        // Renders the stack trace into a string so it goes into one log entry with the message;
        // JavaPOS exceptions also log their error codes.
        StringWriter w = new StringWriter();
        e.printStackTrace( new PrintWriter( w ) );

        if( e instanceof JposException ) {
            JposException je = (JposException)e;
            super.getLogger().error( "JposException errorCode=%d, errorCodeExtended=%d, message=%s \n %s \n %s",
                    je.getErrorCode(), je.getErrorCodeExtended(), je.getMessage(), msg, w.toString() );
        } else {
            super.getLogger().error( "Exception message=%s \n %s \n %s", e.getMessage(), msg, w.toString() );
        }
    }

    /**
     * Property implementation for CardProperty and CardPropertyList.
     */
    private class CardProperty {
        /**
         * Raw HashMap keyed by the PROP_ names; iteration order is not fixed, which is the order
         * getPropertyList returns.
         */
        private HashMap mapInternal = new HashMap();
        
        private static final String PROP_ACCOUNT_NUMBER = "AccountNumber";
        private static final String PROP_EXPIRATION_DATE = "ExpirationDate";
        private static final String PROP_FIRST_NAME = "FirstName";
        private static final String PROP_MIDDLE_INITIAL = "MiddleInitial";
        private static final String PROP_SERVICE_CODE = "ServiceCode";
        private static final String PROP_SUFFIX = "Suffix";
        private static final String PROP_SURNAME = "Surname";
        private static final String PROP_TITLE = "Title";
        private static final String PROP_ADDRESS = "Address";
        private static final String PROP_BIRTH_DATE = "BirthDate";
        private static final String PROP_CITY = "City";
        private static final String PROP_CLASS = "Class";
        private static final String PROP_ENDORSEMENTS = "Endorsements";
        private static final String PROP_EYE_COLOR = "EyeColor";
        private static final String PROP_GENDER = "Gender";
        private static final String PROP_HAIR_COLOR = "HairColor";
        private static final String PROP_HEIGHT = "Height";
        private static final String PROP_LICENSE_NUMBER = "LicenseNumber";
        private static final String PROP_POSTAL_CODE = "PostalCode";
        private static final String PROP_RESTRICTIONS = "Restrictions";
        private static final String PROP_STATE = "State";
        private static final String PROP_WEIGHT = "Weight";

        /**
         * Indicates whether the given property exists.
         * @param property the property name to be checked
         * @return true if the property exists otherwise false.
         */
        public boolean contains( String property ) {
            return mapInternal.containsKey( property );
        }
        
        /**
         * Returns the property value as String
         * @param property the property name
         * @param defaultValue the value to be returned if the property does not 
         * exist
         * @return the property value as String
         */
        public String getStringValue( String property, String defaultValue ) {
            // A missing key and a key holding null both give the default value.
            String value = (String)mapInternal.get( property );
            return ( value == null ? defaultValue : value );
        }
        
        /**
         * Sets the given property to the given value; empty or null names are ignored
         * @param property the property name
         * @param value the property value
         */
        public void set( String property, String value ) {
            // Null or empty names are ignored; a null value is stored.
            if( property != null && property.length() > 0 ) {
                mapInternal.put( property, value );
            }
        }

        /**
         * Clears all stored properties
         */
        public void clear() {
            mapInternal.clear();
        }

        /**
         * Returns the names of all properties that have been added
         * to the CardProperty
         * @return the comma separated list 
         */
        private String getPropertyList() {
            // Example: keys "Surname" and "Title" give "Surname,Title" in some order; an empty map
            // gives "".
            StringBuffer sb = new StringBuffer();
            Iterator it = mapInternal.entrySet().iterator();

            while( it.hasNext() ) {
                Map.Entry entry = (Map.Entry)it.next();
                sb.append( entry.getKey().toString() ).append( "," );
            }
            if( sb.length() > 0 ) {
                // Removes the trailing comma left by the loop.
                sb.deleteCharAt( sb.length() - 1 );
            }
            return sb.toString();
        }
    }

    @Override
    protected Class<?> getClassForDeviceServiceVersionDetermination() {
        // The runtime class decides which class's version information is used.
        return this.getClass();
    }

    /**
     * Data contract for one swipe, supplied by the adapter and carried on data and error events;
     * typeOfCard selects parsing and raw conversion, and CARD_TYPE_UNKNOWN or any other value
     * leaves data unparsed and unconverted.
     */
    public interface IMSRData {
        
        int CARD_TYPE_UNKNOWN = -1;
        int CARD_TYPE_ISO     = 0;
        int CARD_TYPE_JIS_I   = 1;
        int CARD_TYPE_JIS_II  = 2;
        int CARD_TYPE_AAMVA   = 3;
        
        /**
         * The service passes its TransmitSentinels value so the implementation decides whether
         * sentinels are included in the returned bytes.
         */
        byte[] track1Data( boolean transmitSentinels );

        byte[] track2Data( boolean transmitSentinels );

        byte[] track3Data( boolean transmitSentinels );

        byte[] track4Data( boolean transmitSentinels );

        /**
         * A non-zero code on any selected track makes swipedCardDataAvailable report an error
         * instead of a data event.
         */
        int track1ErrorCode();

        int track2ErrorCode();

        int track3ErrorCode();

        int track4ErrorCode();

        int typeOfCard();
        /**
         * Read only by toRawDataFormat for JIS-I tracks 1 and 3; true keeps that track's bytes
         * unchanged.
         */
        boolean isTrack1_7BitFormat_JIS_I();
        boolean isTrack3_7BitFormat_JIS_I();
        
        /**
         * Used in the trace written when a swipe is reported.
         */
        @Override
        String toString();
    }

}
