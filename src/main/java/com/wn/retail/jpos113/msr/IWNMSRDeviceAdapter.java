package com.wn.retail.jpos113.msr;

import com.wn.logger.annotation.WithLogWrapper;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.List;

import jpos.JposException;

/**
 * Device-specific operations behind the JavaPOS MSR properties and methods. An implementation
 * receives its back reference through setWNMSRBackReference.
 */
@WithLogWrapper
interface IWNMSRDeviceAdapter {

	void setWNMSRBackReference(WNMSR.BackReference ref);


	// ---- Device specific methods

	void openDeviceSpecific(String logicalDeviceName, OSServiceConfiguration sc) throws JposException;
	/**
	 * These calls pair with the JavaPOS lifecycle steps: open, close, claim, release, enable,
	 * disable and clearInput.
	 */
	void closeDeviceSpecific() throws JposException;
	void claimDeviceSpecific(int timeout) throws JposException;
	void releaseDeviceSpecific() throws JposException;
	/**
	 * Enable takes the PowerNotify setting as an argument, while disable has a separate method
	 * with no argument.
	 */
	void enableDeviceSpecific(boolean powerNotifyEnabled) throws JposException;
	void disableDeviceSpecific() throws JposException;
	void clearInputDeviceSpecific() throws JposException;

	/**
	 * This method returns a list of descriptors of DirectIO999 codes that
	 * the implementation of DirectIO methods supports.
	 * @return List of DirectIOCommandDescriptor representing the 999 commands supported.
	 * User should not modify the content of these descriptors.
	 */
    List<DirectIOCommandDescriptor> directIO999();
    
	/**
	 * This method provides a channel to send data directly to the device.
	 * 
	 * @param command The command to process.
	 * @param inOut The input buffer or the output buffer to return data in.
	 * @param obj The object is used in special command processing.
	 * @throws JposException on failure
	 */
	void directIO(int command, int[] inOut, Object obj) throws JposException;
	
	/**
	 * Returns one of the JavaPOS power-reporting capability values.
	 */
	int getCapPowerReporting();
	String getPhysicalDeviceDescription();
	String	getPhysicalDeviceName();
	
	/**
	 * There is one method per JavaPOS checkHealth level: internal, external and interactive. Each
	 * returns a String result.
	 */
	String checkHealthInternal() throws JposException;
	String checkHealthExternal() throws JposException;
	String checkHealthInteractive() throws JposException;
	
	// -------------- Properties
	String	getCapCardAuthentication();
	int		getCapDataEncryption();
	int		getCapDeviceAuthentication();
	boolean getCapISO();
	boolean getCapJISOne();
	boolean getCapJISTwo();
	boolean getCapTrackDataMasking();
	boolean getCapTransmitSentinels();
	/**
	 * In JavaPOS this capability is a bitmask of the tracks that can be written.
	 */
	int		getCapWritableTracks();
	String[] getCardTypeList();
    /**
     * Each encrypted-data getter is paired with a length getter for the same track, for tracks 1
     * to 4.
     */
    byte[]  getTrack1EncryptedData();
    int		getTrack1EncryptedDataLength();
    byte[]	getTrack2EncryptedData();
    int		getTrack2EncryptedDataLength();
    byte[]	getTrack3EncryptedData();
    int 	getTrack3EncryptedDataLength();
    byte[]	getTrack4EncryptedData();
    int		getTrack4EncryptedDataLength();
	/**
	 * valueToRead is the JavaPOS tracks bitmask.
	 */
	void setTracksToRead(int valueToRead) throws JposException;
	void setTracksToWrite(int valueToWrite) throws JposException;
	void setWriteCardType(String valueToWrite) throws JposException;
	int getDataEncryptionAlgorithm() throws JposException;
	void setDataEncryptionAlgorithm(int newValue) throws JposException;
	
	
	
	/**
	 * Attempts an authentication of the customer with the device. 
	 * DeviceAuthenticationData is supplied by the POS Application to be checked by the device.
	 * This method supports the DeviceAuthenticated property.
	 * 
	 * @param deviceAuthenticationData The data to verify identity of device.
	 */
	void authenticateDevice(byte[] deviceAuthenticationData) throws JposException;
	
	
	/**
	 * This method sets the DeviceAuthenticated property to false. This method should be called 
	 * upon completion of a card transaction.
	 * 
	 * @param deviceAuthenticationData The data to verify identity of device.
	 */
	void deauthenticateDevice(byte[] deviceAuthenticationData) throws JposException;
	
	
	/**
	 * Retrieves the device authentication data.
	 * 
	 * @param data The array of data stored in the device.
	 */
	void retrieveDeviceAuthenticationData(byte[] data) throws JposException;


	/**
	 * Retrieves the device authentication data.
	 * 
	 * @param data The array of data stored in the device.
	 */
	void retrieveDeviceAuthenticationData(byte[][] data) throws JposException;	
	
	
    /**
     * Update the key for encryption. Only keys that are supported by the
     * physical device can be updated.
     * 
     * @param key The value of the encryption key in hexadecimal format.
     * @param keyName The name of the encryption key to update.
     */
	void updateKey(String key, String keyName) throws JposException;


	 /**
     * Write the tracks to the card.
     * 
     * @param tracksData One array for each of tracks 1,2,3 and 4.
     * @param timeout The number of milliseconds before failing the method. See jpos
     *            specification for details.
     */
	void writeTracks(byte[][] tracksData, int timeout) throws JposException;
	
	/**
	 * trackNum selects one track; its numbering is defined by the implementation.
	 */
	int getLengthTrackToWrite(int trackNum);
}
