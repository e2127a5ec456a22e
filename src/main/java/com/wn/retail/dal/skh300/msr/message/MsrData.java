/*
 * Parses one fixed-length magnetic stripe message into per-track fields and serves them through
 * plain getters and the WNMSR.IMSRData methods. The constructor checks for null and for the
 * expected length, stores the result of WNCommonDevice.Util.getArrayCopyOf, reads a 7-byte header
 * of flags, lengths and encode type, then slices tracks 1, 2 and 3 back to back from offset 9.
 * Each track is also kept with its first and last byte removed, and track*Data(false) returns that
 * form. Only the constructor assigns the instance fields.
 */
package com.wn.retail.dal.skh300.msr.message;

import com.wn.retail.jpos113.WNCommonDevice;
import com.wn.retail.jpos113.msr.WNMSR;

import jpos.JposConst;
import jpos.JposException;

public class MsrData implements WNMSR.IMSRData {
    public static final String SVN_REVISION = "$Revision: 12249 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2013-07-26 09:41:27#$";

    /**
     * Static but not final, so assigning it changes the length check for every MsrData built
     * afterwards.
     */
    public static int MESSAGE_LENGTH = 537;

    // Receive sequence passes by device
    private byte[] sequence = null;

    private String cardType = "";
    private int cardEncodeType = -1;
    private boolean track1DecodeError = false;
    private boolean track2DecodeError = false;
    private boolean track3DecodeError = false;
    private int track1Length = 0;
    private int track2Length = 0;
    private int track3Length = 0;
    private byte[] track1Data = new byte[0];
    private byte[] track2Data = new byte[0];
    private byte[] track3Data = new byte[0];
    private byte[] track1DataNoSentinels = new byte[0];
    private byte[] track2DataNoSentinels = new byte[0];
    private byte[] track3DataNoSentinels = new byte[0];
    
    public MsrData(byte[] dataSequence) throws JposException {
        // Passes the array's own length, so any array not exactly MESSAGE_LENGTH long is rejected.
        this(dataSequence, dataSequence.length);
    }
    
    public MsrData(byte[] sequence, int sequenceLength) throws JposException {
        super();
        if(sequence == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Cannot call constructor for MsrData(.."+","+sequenceLength+"): sequence cannot be null!");
        }
        // Only the passed length is compared; the array itself is later read from offset 9 through
        // 9 plus the three summed track lengths, and arraycopy throws IndexOutOfBoundsException if
        // that runs past its end.
        if(sequenceLength != MESSAGE_LENGTH) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Cannot call constructor for MsrData(.."+","+sequenceLength+"): invalid sequenceLength! sequence.length!="+MESSAGE_LENGTH);
        }
        
        
        // getSequence returns what is stored here, while the parsing below reads the passed array
        // directly.
        this.sequence = WNCommonDevice.Util.getArrayCopyOf(sequence);

        //set values
        this.track1DecodeError = (sequence[0] & 0x01) == 0x01;
        this.track2DecodeError = (sequence[1] & 0x01) == 0x01;
        this.track3DecodeError = (sequence[2] & 0x01) == 0x01;
        // Java bytes are signed, so a length byte of 0x80 or higher reads as negative and the
        // greater-than-zero tests below leave that track's arrays empty.
        this.track1Length = sequence[3];
        this.track2Length = sequence[4];
        this.track3Length = sequence[5];
        // Header bytes 7 and 8 are never read, but they still count toward the 9-byte offset where
        // track data begins.
        this.cardEncodeType = sequence[6];
        this.cardType = retrieveCardType(this.cardEncodeType);
        
        // Retrieve and set track data; track data starts after the 9 byte header
        if (this.track1Length > 0) {
            this.track1Data = new byte[this.track1Length];
            // Example: lengths 10, 5, 0 place track 1 at bytes 9 to 18 and track 2 at bytes 19 to
            // 23, and track 3 is skipped.
            System.arraycopy(sequence, 9, this.track1Data, 0, this.track1Length);
            // A length of 1 or 2 gives an empty array.
            this.track1DataNoSentinels = new byte[Math.max(0, this.track1Data.length-2)];
            // Drops the first and last byte; a 10-byte track yields 8 bytes taken from indexes 1
            // to 8.
            System.arraycopy(this.track1Data, 1, this.track1DataNoSentinels, 0, this.track1DataNoSentinels.length);
        }
        if (this.track2Length > 0) {
            this.track2Data = new byte[this.track2Length];
            // Track 2 starts directly after track 1, so its offset depends on track1Length.
            System.arraycopy(sequence, 9 + this.track1Length, this.track2Data, 0, this.track2Length);
            this.track2DataNoSentinels = new byte[Math.max(0, this.track2Data.length-2)];
            System.arraycopy(this.track2Data, 1, this.track2DataNoSentinels, 0, this.track2DataNoSentinels.length);
        }
        if (this.track3Length > 0) {
            this.track3Data = new byte[this.track3Length];
            // Track 3 follows both earlier tracks.
            System.arraycopy(sequence, 9 + this.track1Length + this.track2Length, this.track3Data, 0, this.track3Length);
            this.track3DataNoSentinels = new byte[Math.max(0, this.track3Data.length-2)];
            System.arraycopy(this.track3Data, 1, this.track3DataNoSentinels, 0, this.track3DataNoSentinels.length);
        }
    }
    
    public final String getCardType() {
        return this.cardType;
    }

    public final int getCardEncodeType() {
        return this.cardEncodeType;
    }

    public final boolean getTrack1DecodeError() {
        return this.track1DecodeError;
    }

    public final boolean getTrack2DecodeError() {
        return this.track2DecodeError;
    }

    public final boolean getTrack3DecodeError() {
        return this.track3DecodeError;
    }

    public final int getTrack1Length() {
        return this.track1Length;
    }

    public final int getTrack2Length() {
        return this.track2Length;
    }

    public final int getTrack3Length() {
        return this.track3Length;
    }

    /**
     * Returns the stored array itself, so changes the caller makes appear in this object and in
     * track1Data(true).
     */
    public final byte[] getTrack1Data() {
        return this.track1Data;
    }

    public final byte[] getTrack2Data() {
        return this.track2Data;
    }

    public final byte[] getTrack3Data() {
        return this.track3Data;
    }

    public final byte[] getSequence() {
        return this.sequence;
    }

    /**
     * Lists only encode type, card type, decode flags and lengths; no track bytes are printed.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("MsrData: \r\n");
        
        sb.append("  CardEncodeType = : ").append(getCardEncodeType()).append(" '"+getCardType()).append("'\r\n");
        sb.append("  Track1Data = ").append(" [decodeError="+getTrack1DecodeError()+"] ").append(getTrack1Length()).append("\r\n");
        sb.append("  Track2Data = ").append(" [decodeError="+getTrack2DecodeError()+"] ").append(getTrack2Length()).append("\r\n");
        sb.append("  Track3Data = ").append(" [decodeError="+getTrack3DecodeError()+"] ").append(getTrack3Length()).append("\r\n");
        
        return sb.toString();
    }

    /**
     * Only encode type 0 has a name; every other value gives an empty string, matching the UNKNOWN
     * result of typeOfCard.
     */
    private String retrieveCardType(int cardEncodeType) {
        switch (cardEncodeType) {
            case 0x00: return "BANK";
            default: return "";
        }
    }
    
    
    // *************************************************************************
    // Following are the methods from IMSRData that are used for convenience
    // *************************************************************************

    public byte[] track1Data(boolean transmitSentinels) {
        // True gives the track as read, and false gives the copy with the first and last byte
        // removed.
        if(transmitSentinels) {
            return this.track1Data;
        } else {
            return this.track1DataNoSentinels;
        }
    }
    
    public byte[] track2Data(boolean transmitSentinels) {
        if(transmitSentinels) {
            return this.track2Data;
        } else {
            return this.track2DataNoSentinels;
        }
    }
    
    public byte[] track3Data(boolean transmitSentinels) {
        if(transmitSentinels) {
            return this.track3Data;
        } else {
            return this.track3DataNoSentinels;
        }
    }
    
    public byte[] track4Data(boolean transmitSentinels) {
        // The message holds only three tracks, so track 4 is always empty.
        return new byte[0];
    }
    
    
    public int track1ErrorCode() {
        // A set decode bit becomes JPOS_E_FAILURE; otherwise 0 is returned.
        if(this.track1DecodeError) {
            return JposConst.JPOS_E_FAILURE;
        }
        return 0;
    }
    
    public int track2ErrorCode() {
        if(this.track2DecodeError) {
            return JposConst.JPOS_E_FAILURE;
        }
        return 0;    
    }
    
    public int track3ErrorCode() {
        if(this.track3DecodeError) {
            return JposConst.JPOS_E_FAILURE;
        }
        return 0;    
    }
    
    public int track4ErrorCode() {
        // Always 0, since no track 4 is read.
        return 0;    
    }
    
    /**
     * Encode type 0x00 maps to CARD_TYPE_ISO, and anything else maps to CARD_TYPE_UNKNOWN.
     */
    public int typeOfCard() {
        if(this.cardEncodeType == 0x00) {
            return CARD_TYPE_ISO;
        }
        return CARD_TYPE_UNKNOWN;  
    }
    
    public boolean isTrack1_7BitFormat_JIS_I() {
        // Hard-coded true; the message bytes are not consulted.
        return true;
    }
    
    public boolean isTrack3_7BitFormat_JIS_I() {
        return true;
    }    
}
