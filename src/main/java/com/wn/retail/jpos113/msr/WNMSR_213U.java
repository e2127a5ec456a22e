/*
 * Connects the magnetic stripe reader service to a firmware API object and answers its capability
 * queries. The service calls open, claim, enable, disable, release and close, and each call is
 * passed to the firmware object that open creates. While the reader is enabled, this adapter is
 * registered as the firmware's listener, so swiped card data and power-state changes go back to
 * the service through the back reference. The capabilities describe a read-only reader of ISO and
 * JIS-I tracks with no encryption, authentication or writing. The back reference must be set
 * before open, because open takes its logger from it.
 */
package com.wn.retail.jpos113.msr;

import com.wn.retail.dal.skh300.msr.config.Configuration;
import com.wn.retail.dal.skh300.msr.fwapi.FwApiImpl;
import com.wn.retail.dal.skh300.msr.fwapi.IFwApi;
import com.wn.retail.dal.skh300.msr.message.MsrData;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;

/**
 * Implementation of a MSR adapter class for MSR213U hybrid card reader devices.
 */
public final class WNMSR_213U implements IWNMSRDeviceAdapter, IFwApi.IMSREventListener {

    /**
     * Subversion ID.
     *
     * <p><i>
     * $Revision: 17105 $ ,
     * $LastChangedDate:: 2014-07-28 08:14:04#$
     * </i></p>
     */
    public static final String SVN_REVISION = "$Revision: 17105 $";

    /**
     * Date of the last Subversion commit.
     *
     * <p><i>
     * $Revision: 17105 $ ,
     * $LastChangedDate:: 2014-07-28 08:14:04#$
     * </i></p>
     */
    public static final String SVN_DATE = "$LastChangedDate:: 2014-07-28 08:14:04#$";


    /**
     * Link back to the owning service, given through setWNMSRBackReference; open uses it to get
     * the logger and both listener callbacks use it to pass events on.
     */
    private WNMSR.BackReference wnMSR;
    /**
     * Stays null until openDeviceSpecific runs, so every other lifecycle and clear call depends on
     * open having run first.
     */
    private IFwApi device;


    @Override
    public void setWNMSRBackReference(final WNMSR.BackReference wnMSR) {
	this.wnMSR = wnMSR;
    }

    @Override
    public void openDeviceSpecific(final String logicalName, final OSServiceConfiguration deviceConfiguration) throws JposException {
	final Configuration config = new Configuration();
	// The logging adapter class comes from the optional "LoggingAdapter" configuration entry, and
	// the named default class is used when that entry is absent.
	config.setLoggingAdapter(deviceConfiguration.getOptionalValue("LoggingAdapter", "com.wn.retail.dal.skh300.msr.logging.LoggingAdapterJpos"));
	// The logical name and the service's logger go to the firmware object, so its log output sits
	// with the service's own.
	this.device = new FwApiImpl(config, logicalName, this.wnMSR.logger());
	this.device.open();
    }

    @Override
    public void closeDeviceSpecific() throws JposException {
	this.device.close();
    }

    @Override
    public void claimDeviceSpecific(final int timeout) throws JposException {
	this.device.claim(timeout);
    }

    @Override
    public void releaseDeviceSpecific() throws JposException {
	this.device.release();
    }

    @Override
    public void enableDeviceSpecific(final boolean powerNotifyEnabled) throws JposException {
	// The listener is registered before enabling, so any event raised once the device is enabled
	// already has a receiver.
	this.device.addEventListener(this);
	this.device.enable();
    }

    @Override
    public void disableDeviceSpecific() throws JposException {
	// The listener is removed before disabling, so events raised while the device shuts down are
	// no longer passed to the service.
	this.device.removeEventListener(this);
	this.device.disable();
    }

    @Override
    public void clearInputDeviceSpecific() throws JposException {
	// Clearing input flushes data buffered in the firmware layer.
	this.device.flush();
    }

    @Override
    public List<DirectIOCommandDescriptor> directIO999() {
	// No device-specific directIO commands are offered, so the list is null rather than empty.
	return null;
    }

    @Override
    public void directIO(final int command, final int[] data, final Object obj) throws JposException {

    }

    @Override
    public int getCapPowerReporting() {
	// Standard power reporting matches the power-state events that powerStateChanged passes on.
	return JposConst.JPOS_PR_STANDARD;
    }

    @Override
    public String getPhysicalDeviceDescription() {
	return "MSR MSR213U hybrid card reader on SKH300 series";
    }

    @Override
    public String getPhysicalDeviceName() {
	return "MSR hybrid card reader";
    }

    @Override
    public String checkHealthInternal() throws JposException {
	// All three health-check levels throw JPOS_E_ILLEGAL instead of returning a result text.
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "Internal checkhealth not supported!");
    }

    @Override
    public String checkHealthExternal() throws JposException {
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "External checkhealth not supported!");
    }

    @Override
    public String checkHealthInteractive() throws JposException {
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "Interactive checkhealth not supported!");
    }

    @Override
    public String getCapCardAuthentication() {
	return "";
    }

    @Override
    public int getCapDataEncryption() {
	return MSRConst.MSR_DE_NONE;
    }

    @Override
    public int getCapDeviceAuthentication() {
	return MSRConst.MSR_DA_NOT_SUPPORTED;
    }

    @Override
    public boolean getCapISO() {
	// ISO and JIS-I formats are reported as readable, and JIS-II is not.
	return true;
    }

    @Override
    public boolean getCapJISOne() {
	return true;
    }

    @Override
    public boolean getCapJISTwo() {
	return false;
    }

    @Override
    public boolean getCapTrackDataMasking() {
	return false;
    }

    @Override
    public boolean getCapTransmitSentinels() {
	return true;
    }

    @Override
    public int getCapWritableTracks() {
	// No track is writable, which is consistent with the empty write methods below.
	return MSRConst.MSR_TR_NONE;
    }

    @Override
    public String[] getCardTypeList() {
	// "BANK" is the only card type offered.
	return new String[] { "BANK" };
    }

    @Override
    public int getDataEncryptionAlgorithm() throws JposException {
	return MSRConst.MSR_DE_NONE;
    }

    @Override
    public void setDataEncryptionAlgorithm(final int encryptAlgorithm) throws JposException {
    }

    @Override
    public byte[] getTrack1EncryptedData() {
	// No encryption is supported, so every track's encrypted data is null with length 0.
	return null;
    }

    @Override
    public int getTrack1EncryptedDataLength() {
	return 0;
    }

    @Override
    public byte[] getTrack2EncryptedData() {
	return null;
    }

    @Override
    public int getTrack2EncryptedDataLength() {
	return 0;
    }

    @Override
    public byte[] getTrack3EncryptedData() {
	return null;
    }

    @Override
    public int getTrack3EncryptedDataLength() {
	return 0;
    }

    @Override
    public byte[] getTrack4EncryptedData() {
	return null;
    }

    @Override
    public int getTrack4EncryptedDataLength() {
	return 0;
    }

    @Override
    public void setTracksToRead(final int tracks) throws JposException {
	// bit 8 selects track 4, which this reader cannot read
	if ((tracks & MSRConst.MSR_TR_4) > 0) {
	    // With MSR_TR_4 equal to 8, tracks 7 (tracks 1 to 3) gives 7 & 8 = 0 and passes, while 15
	    // gives 8 and throws; an accepted value is not stored here.
	    throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not capable of reading track 4!");
	}
    }

    @Override
    public void setTracksToWrite(final int tracks) throws JposException {
    }

    @Override
    public void setWriteCardType(final String cardType) throws JposException {
    }

    @Override
    public void authenticateDevice(final byte[] response) throws JposException {
    }

    @Override
    public void deauthenticateDevice(final byte[] response) throws JposException {
    }

    @Override
    public void retrieveDeviceAuthenticationData(final byte[] challenge) throws JposException {
    }

    @Override
    public void retrieveDeviceAuthenticationData(final byte[][] challenge) throws JposException {
    }

    @Override
    public void updateKey(final String key, final String keyName) throws JposException {
    }

    @Override
    public void writeTracks(final byte[][] data, final int timeout) throws JposException {
    }

    @Override
    public int getLengthTrackToWrite(final int writeTrackNumber) {
	// Zero for every track, since nothing can be written.
	return 0;
    }

    /**
     * IMSREventListener#cardSwiped(MsrData)
     */
    @Override
    public void cardSwiped(final MsrData cardData) {
	// The firmware's card data goes to the service unchanged.
	this.wnMSR.swipedCardDataAvailable(cardData);
    }

    /**
     * IMSREventListener#powerStateChanged(int)
     */
    @Override
    public void powerStateChanged(final int powerState) {
	// Each firmware power state reaches the service as a status update event.
	this.wnMSR.addStatusUpdateEvent(powerState);
    }

}
