/*
 * Wraps a magnetic stripe reader device adapter so that each interface call is traced through a
 * WNLogger, while the wrapped adapter still does the real work. The static factory method is the
 * only way to get a wrapper. Callers receive it typed as the plain adapter interface, so it can
 * stand wherever the unwrapped adapter would be used. Every wrapper method follows one order: log
 * the method name and its arguments, delegate, then log either a plain return, the returned value
 * or the exception before rethrowing it unchanged. The wrapper holds no state besides the delegate
 * and the logger, both fixed at construction, and returned values pass through debugReturnValue on
 * their way to the caller.
 */
package com.wn.retail.jpos113.msr;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;

/**
 * Only static members are reachable from outside. The private constructor below blocks instances,
 * and the final modifier blocks subclasses that could add a constructor of their own.
 */
final class IWNMSRDeviceAdapterFactory {

    /**
     * Prevent instantiation.
     */
    private IWNMSRDeviceAdapterFactory() {
    }

    /**
     * Neither argument is checked here. With a null logger, the first wrapper call fails with
     * NullPointerException at debugCall before the delegate runs. With a null objectToBeLogged,
     * the NullPointerException arises inside a try block, so it is logged as a runtime exception
     * and rethrown.
     */
    static final IWNMSRDeviceAdapter createLoggingIWNMSRDeviceAdapter(
            IWNMSRDeviceAdapter objectToBeLogged,
            final WNLogger logger) {
        // A new wrapper is built on every call, so wrapping an adapter that is already wrapped
        // nests the logging, and each call is then logged once per layer.
        return new IWNMSRDeviceAdapterLogWrapper(objectToBeLogged, logger);
    }

    /*
     * Delegates every call to the wrapped adapter and logs its arguments,
     * its return value and any exception thrown.
     */
    private static final class IWNMSRDeviceAdapterLogWrapper implements
            IWNMSRDeviceAdapter {

        /**
         * The delegate that performs every operation. It is assigned once in the constructor, and
         * each wrapper method calls exactly one of its methods per invocation.
         */
        private final IWNMSRDeviceAdapter objectToTrace;
        /**
         * Shared by all methods of this wrapper. It receives the call entry, then either a return
         * entry or an exception entry, for every delegated operation.
         */
        private final WNLogger logger;

        /**
         * Package-visible constructor of a private nested class. Within this file, only the
         * factory method above calls it.
         */
        IWNMSRDeviceAdapterLogWrapper(IWNMSRDeviceAdapter objectToTrace, WNLogger logger) {
            this.objectToTrace = objectToTrace;
            this.logger = logger;
        }

        @Override
        public final void setWNMSRBackReference(final WNMSR.BackReference backReference) {

            // debugCall runs outside the try block. If logging the call fails, the exception
            // propagates without the delegate being invoked and without an exception entry being
            // written.
            logger.debugCall("setWNMSRBackReference", new Object[]{backReference});

            try {
                // setWNMSRBackReference declares no checked exception, so only the
                // RuntimeException clause is needed here.
                objectToTrace.setWNMSRBackReference(backReference);

                // debugReturn is reached only after the delegate returns normally. When the
                // delegate throws, the log shows the call entry followed by the exception entry
                // instead. Because debugReturn sits inside the try, a RuntimeException raised by
                // the logger at this point would also be logged and rethrown, even though the
                // delegate call already completed.
                logger.debugReturn("setWNMSRBackReference");
                return;
            } catch (RuntimeException ex) {
                // Rethrowing the same exception object keeps its type and stack trace for the
                // caller. Errors are not RuntimeExceptions, so they skip this clause, propagate
                // unlogged, and leave only the call entry behind.
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void openDeviceSpecific(final java.lang.String logicalName, final OSServiceConfiguration deviceConfiguration) throws jpos.JposException {

            // Arguments are packed into an Object array in parameter order, so the call entry
            // lists logicalName first and deviceConfiguration second.
            logger.debugCall("openDeviceSpecific", new Object[] {logicalName, deviceConfiguration});

            try {
                objectToTrace.openDeviceSpecific(logicalName, deviceConfiguration);

                logger.debugReturn("openDeviceSpecific");
                return;
            } catch (jpos.JposException je) {
                // JposException is a checked Exception in JavaPOS, not a RuntimeException. The two
                // catch clauses are therefore disjoint, and their order does not change which one
                // runs. Each writes a different message, so the log shows which kind of failure
                // occurred.
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void closeDeviceSpecific() throws jpos.JposException {

            // Methods without parameters pass an empty array rather than null, so the call entry
            // still carries an argument list, just an empty one.
            logger.debugCall("closeDeviceSpecific", new Object[0]);

            try {
                objectToTrace.closeDeviceSpecific();

                logger.debugReturn("closeDeviceSpecific");
                // The explicit return only ends the try block early. Nothing follows the
                // try-catch, so behaviour would be the same without it.
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void claimDeviceSpecific(final int timeout) throws jpos.JposException {

            // The int timeout is autoboxed to Integer only to fit the Object array. The delegate
            // still receives the original primitive value.
            logger.debugCall("claimDeviceSpecific", new Object[] {timeout});

            try {
                objectToTrace.claimDeviceSpecific(timeout);

                logger.debugReturn("claimDeviceSpecific");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void releaseDeviceSpecific() throws jpos.JposException {

            logger.debugCall("releaseDeviceSpecific", new Object[0]);

            try {
                objectToTrace.releaseDeviceSpecific();

                logger.debugReturn("releaseDeviceSpecific");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void enableDeviceSpecific(final boolean powerNotifyEnabled) throws jpos.JposException {

            // As with timeout above, the flag is boxed to Boolean for the call entry only.
            logger.debugCall("enableDeviceSpecific", new Object[] {powerNotifyEnabled});

            try {
                objectToTrace.enableDeviceSpecific(powerNotifyEnabled);

                logger.debugReturn("enableDeviceSpecific");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void disableDeviceSpecific() throws jpos.JposException {

            logger.debugCall("disableDeviceSpecific", new Object[0]);

            try {
                objectToTrace.disableDeviceSpecific();

                logger.debugReturn("disableDeviceSpecific");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void clearInputDeviceSpecific() throws jpos.JposException {

            // The wrapper keeps no buffer or flag of its own, so clearing input is entirely the
            // delegate's effect, and only the call and its outcome are recorded here.
            logger.debugCall("clearInputDeviceSpecific", new Object[0]);

            try {
                objectToTrace.clearInputDeviceSpecific();

                logger.debugReturn("clearInputDeviceSpecific");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final java.util.List<DirectIOCommandDescriptor> directIO999() {

            // The return type declares no JposException, so only runtime exceptions can reach the
            // catch below.
            logger.debugCall("directIO999", new Object[0]);

            try {
                // The delegate runs first because its result is the argument of debugReturnValue.
                // The caller then receives whatever debugReturnValue hands back, so the logged
                // value and the returned value come from the same call.
                return logger.debugReturnValue("directIO999", objectToTrace.directIO999());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void directIO(final int command, final int[] data, final Object obj) throws jpos.JposException {

            // In JavaPOS directIO, data and obj can carry results back to the caller. Here only
            // the call and a plain return are logged, so values the delegate writes into them do
            // not appear in a later entry of this wrapper.
            logger.debugCall("directIO", new Object[] {command, data, obj});

            try {
                objectToTrace.directIO(command, data, obj);

                logger.debugReturn("directIO");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final int getCapPowerReporting() {

            logger.debugCall("getCapPowerReporting", new Object[0]);

            try {
                // The int is boxed on the way into debugReturnValue and unboxed on return. The
                // unboxing assumes the logger hands back the Integer it received. If null came back,
                // the unboxing would throw NullPointerException inside the try, and that exception
                // would be logged and rethrown by the catch below.
                return logger.debugReturnValue("getCapPowerReporting", objectToTrace.getCapPowerReporting());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final java.lang.String getPhysicalDeviceDescription() {

            logger.debugCall("getPhysicalDeviceDescription", new Object[0]);

            try {
                return logger.debugReturnValue("getPhysicalDeviceDescription", objectToTrace.getPhysicalDeviceDescription());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final java.lang.String getPhysicalDeviceName() {

            logger.debugCall("getPhysicalDeviceName", new Object[0]);

            try {
                return logger.debugReturnValue("getPhysicalDeviceName", objectToTrace.getPhysicalDeviceName());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final java.lang.String checkHealthInternal() throws jpos.JposException {

            logger.debugCall("checkHealthInternal", new Object[0]);

            try {
                // For reference results there is no unboxing, so a null passed back by
                // debugReturnValue reaches the caller as null without an exception.
                return logger.debugReturnValue("checkHealthInternal", objectToTrace.checkHealthInternal());
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final java.lang.String checkHealthExternal() throws jpos.JposException {

            logger.debugCall("checkHealthExternal", new Object[0]);

            try {
                return logger.debugReturnValue("checkHealthExternal", objectToTrace.checkHealthExternal());
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final java.lang.String checkHealthInteractive() throws jpos.JposException {

            logger.debugCall("checkHealthInteractive", new Object[0]);

            try {
                return logger.debugReturnValue("checkHealthInteractive", objectToTrace.checkHealthInteractive());
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        /**
         * The result is a String, so, as with the health-check methods, there is no unboxing step
         * that could fail on a null result.
         */
        @Override
        public final java.lang.String getCapCardAuthentication() {

            logger.debugCall("getCapCardAuthentication", new Object[0]);

            try {
                return logger.debugReturnValue("getCapCardAuthentication", objectToTrace.getCapCardAuthentication());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final int getCapDataEncryption() {

            logger.debugCall("getCapDataEncryption", new Object[0]);

            try {
                // This has the same boxing round trip as getCapPowerReporting. The pattern recurs
                // in every int getter below.
                return logger.debugReturnValue("getCapDataEncryption", objectToTrace.getCapDataEncryption());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final int getCapDeviceAuthentication() {

            logger.debugCall("getCapDeviceAuthentication", new Object[0]);

            try {
                return logger.debugReturnValue("getCapDeviceAuthentication", objectToTrace.getCapDeviceAuthentication());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final boolean getCapISO() {

            logger.debugCall("getCapISO", new Object[0]);

            try {
                // For boolean results, the value is boxed to Boolean on the way in and unboxed on
                // return. If the logger handed back null, the same NullPointerException path
                // applies.
                return logger.debugReturnValue("getCapISO", objectToTrace.getCapISO());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final boolean getCapJISOne() {

            logger.debugCall("getCapJISOne", new Object[0]);

            try {
                return logger.debugReturnValue("getCapJISOne", objectToTrace.getCapJISOne());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final boolean getCapJISTwo() {

            logger.debugCall("getCapJISTwo", new Object[0]);

            try {
                return logger.debugReturnValue("getCapJISTwo", objectToTrace.getCapJISTwo());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final boolean getCapTrackDataMasking() {

            logger.debugCall("getCapTrackDataMasking", new Object[0]);

            try {
                return logger.debugReturnValue("getCapTrackDataMasking", objectToTrace.getCapTrackDataMasking());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final boolean getCapTransmitSentinels() {

            logger.debugCall("getCapTransmitSentinels", new Object[0]);

            try {
                return logger.debugReturnValue("getCapTransmitSentinels", objectToTrace.getCapTransmitSentinels());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final int getCapWritableTracks() {

            logger.debugCall("getCapWritableTracks", new Object[0]);

            try {
                return logger.debugReturnValue("getCapWritableTracks", objectToTrace.getCapWritableTracks());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final java.lang.String[] getCardTypeList() {

            logger.debugCall("getCardTypeList", new Object[0]);

            try {
                // The array reference from the delegate goes through debugReturnValue. The wrapper
                // makes no copy of its own, so the caller gets exactly the reference
                // debugReturnValue returns.
                return logger.debugReturnValue("getCardTypeList", objectToTrace.getCardTypeList());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final byte[] getTrack1EncryptedData() {

            logger.debugCall("getTrack1EncryptedData", new Object[0]);

            try {
                // Each track has a data getter and a separate length getter. Each is its own
                // delegate call with its own log entries, so the two values are read from the
                // delegate at different moments.
                return logger.debugReturnValue("getTrack1EncryptedData", objectToTrace.getTrack1EncryptedData());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final int getTrack1EncryptedDataLength() {

            logger.debugCall("getTrack1EncryptedDataLength", new Object[0]);

            try {
                return logger.debugReturnValue("getTrack1EncryptedDataLength", objectToTrace.getTrack1EncryptedDataLength());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final byte[] getTrack2EncryptedData() {

            logger.debugCall("getTrack2EncryptedData", new Object[0]);

            try {
                return logger.debugReturnValue("getTrack2EncryptedData", objectToTrace.getTrack2EncryptedData());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final int getTrack2EncryptedDataLength() {

            logger.debugCall("getTrack2EncryptedDataLength", new Object[0]);

            try {
                return logger.debugReturnValue("getTrack2EncryptedDataLength", objectToTrace.getTrack2EncryptedDataLength());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final byte[] getTrack3EncryptedData() {

            logger.debugCall("getTrack3EncryptedData", new Object[0]);

            try {
                return logger.debugReturnValue("getTrack3EncryptedData", objectToTrace.getTrack3EncryptedData());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final int getTrack3EncryptedDataLength() {

            logger.debugCall("getTrack3EncryptedDataLength", new Object[0]);

            try {
                return logger.debugReturnValue("getTrack3EncryptedDataLength", objectToTrace.getTrack3EncryptedDataLength());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final byte[] getTrack4EncryptedData() {

            logger.debugCall("getTrack4EncryptedData", new Object[0]);

            try {
                return logger.debugReturnValue("getTrack4EncryptedData", objectToTrace.getTrack4EncryptedData());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final int getTrack4EncryptedDataLength() {

            logger.debugCall("getTrack4EncryptedDataLength", new Object[0]);

            try {
                return logger.debugReturnValue("getTrack4EncryptedDataLength", objectToTrace.getTrack4EncryptedDataLength());
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void setTracksToRead(final int tracks) throws jpos.JposException {

            // tracks is boxed for the call entry, and no range check is made here. Any validation,
            // and any JposException it produces, comes from the delegate and is logged by the
            // catch below.
            logger.debugCall("setTracksToRead", new Object[] {tracks});

            try {
                objectToTrace.setTracksToRead(tracks);

                logger.debugReturn("setTracksToRead");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void setTracksToWrite(final int tracks) throws jpos.JposException {

            // This works like setTracksToRead. The value passes through unchecked and is boxed
            // only for logging.
            logger.debugCall("setTracksToWrite", new Object[] {tracks});

            try {
                objectToTrace.setTracksToWrite(tracks);

                logger.debugReturn("setTracksToWrite");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void setWriteCardType(final java.lang.String cardType) throws jpos.JposException {

            // A null cardType is placed in the argument array as it is and passed on to the
            // delegate unchanged.
            logger.debugCall("setWriteCardType", new Object[] {cardType});

            try {
                objectToTrace.setWriteCardType(cardType);

                logger.debugReturn("setWriteCardType");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        /**
         * Unlike the other int getters, this one can throw JposException, so it needs both catch
         * clauses.
         */
        @Override
        public final int getDataEncryptionAlgorithm() throws jpos.JposException {

            logger.debugCall("getDataEncryptionAlgorithm", new Object[0]);

            try {
                return logger.debugReturnValue("getDataEncryptionAlgorithm", objectToTrace.getDataEncryptionAlgorithm());
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        /**
         * This pairs with getDataEncryptionAlgorithm above. Both forward directly, so a value set
         * here can be read back only through the delegate, never from a cache in the wrapper.
         */
        @Override
        public final void setDataEncryptionAlgorithm(final int encryptAlgorithm) throws jpos.JposException {

            logger.debugCall("setDataEncryptionAlgorithm", new Object[] {encryptAlgorithm});

            try {
                objectToTrace.setDataEncryptionAlgorithm(encryptAlgorithm);

                logger.debugReturn("setDataEncryptionAlgorithm");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void authenticateDevice(final byte[] response) throws jpos.JposException {

            // The byte[] is wrapped in a one-element Object array, so the whole response appears
            // as a single logged argument.
            logger.debugCall("authenticateDevice", new Object[] {response});

            try {
                objectToTrace.authenticateDevice(response);

                logger.debugReturn("authenticateDevice");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void deauthenticateDevice(final byte[] response) throws jpos.JposException {

            // This uses the same one-element wrapping as authenticateDevice, under its own method
            // name.
            logger.debugCall("deauthenticateDevice", new Object[] {response});

            try {
                objectToTrace.deauthenticateDevice(response);

                logger.debugReturn("deauthenticateDevice");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        /**
         * Both retrieveDeviceAuthenticationData overloads log under the same name, so their
         * entries can be told apart only by the arguments shown.
         */
        @Override
        public final void retrieveDeviceAuthenticationData(final byte[] challenge) throws jpos.JposException {

            logger.debugCall("retrieveDeviceAuthenticationData", new Object[] {challenge});

            try {
                objectToTrace.retrieveDeviceAuthenticationData(challenge);

                logger.debugReturn("retrieveDeviceAuthenticationData");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void retrieveDeviceAuthenticationData(final byte[][] challenge) throws jpos.JposException {

            // Unlike the byte[] overload, challenge is passed directly. Through array covariance a
            // byte[][] already is an Object[], so each inner byte array becomes its own logged
            // argument. A null challenge makes the argument array itself null.
            logger.debugCall("retrieveDeviceAuthenticationData", challenge);

            try {
                objectToTrace.retrieveDeviceAuthenticationData(challenge);

                logger.debugReturn("retrieveDeviceAuthenticationData");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void updateKey(final java.lang.String key, final java.lang.String keyName) throws jpos.JposException {

            // The arguments keep parameter order in the call entry: key first, then keyName.
            logger.debugCall("updateKey", new Object[] {key, keyName});

            try {
                objectToTrace.updateKey(key, keyName);

                logger.debugReturn("updateKey");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final void writeTracks(final byte[][] data, final int timeout) throws jpos.JposException {

            // Here the whole byte[][] is wrapped together with the boxed timeout, so the
            // two-dimensional array is one logged argument. The challenge overload above instead
            // spreads each inner array out separately.
            logger.debugCall("writeTracks", new Object[] {data, timeout});

            try {
                objectToTrace.writeTracks(data, timeout);

                logger.debugReturn("writeTracks");
                return;
            } catch (jpos.JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
        @Override
        public final int getLengthTrackToWrite(final int writeTrackNumber) {

            // This is the only getter with a parameter. writeTrackNumber is boxed for the call
            // entry and not range-checked here, so any RuntimeException for an unexpected track
            // number comes from the delegate and is logged below before being rethrown.
            logger.debugCall("getLengthTrackToWrite", new Object[] {writeTrackNumber});

            try {
                return logger.debugReturnValue("getLengthTrackToWrite", objectToTrace.getLengthTrackToWrite(writeTrackNumber));
            } catch (RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }
 
    }

}
