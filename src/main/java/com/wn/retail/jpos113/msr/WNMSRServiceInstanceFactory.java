/*
 * Builds magnetic stripe reader device services for the JavaPOS service loader. createInstance
 * names a logger after the logical name and hands the loader's entry registry to
 * OSServiceConfiguration. It then instantiates the device adapter from the JposEntry and wraps a
 * WNMSR around that adapter. If that logger has debug enabled, the adapter is first passed through
 * createLoggingIWNMSRDeviceAdapter and the service is wrapped in LoggedWNMSR; otherwise the bare
 * WNMSR is returned. Any Throwable raised while building the adapter or service is logged and
 * rethrown as a JposException with JPOS_E_NOSERVICE. LoggedWNMSR forwards every MSRService113 call
 * to one WNMSR and logs the call, its return and its failure.
 */
package com.wn.retail.jpos113.msr;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos.JposConstString;
import com.wn.retail.jpos113.ALoggedBaseService;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.WNCommonDevice;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;
import jpos.services.MSRService113;

/**
 * Creates {@link WNMSR} device service instances. When debug logging is enabled, the device adapter and the service
 * are wrapped to log every call.
 */
public final class WNMSRServiceInstanceFactory implements JposServiceInstanceFactory {

	/**
	 * Called by the JavaPOS loader once per open of a logical device name. Each call builds a new
	 * adapter and a new WNMSR, so two opens never share a device object. The result is either the
	 * WNMSR itself or a LoggedWNMSR around it, and the caller cannot tell which. Creation failures
	 * come back only as JposException with JPOS_E_NOSERVICE, never as a raw RuntimeException or
	 * Error, with one exception: failures in the registry step before the try are not converted.
	 */
	@Override
	public final JposServiceInstance createInstance(final String logicalName, final JposEntry entry) throws JposException {
		// The logger category is derived from the logical name, so each logical device logs
		// separately. For example, logicalName "msr1" gives base name "MSR.msr1.DS" together with
		// the simple name "WNMSR". That logger's debug level decides both wrapping branches below.
		final WNLogger log = WNLoggerFactory.getLogger(buildDSLoggerBaseName(logicalName), WNMSR.class.getSimpleName());

		log.debug("trying to create Device Service instance of %s for logical open name '%s'", WNMSR.class.getName(), logicalName);

		// make the loader's entry registry available to the service configuration
		final JposServiceManager jposServiceManager = JposServiceLoader.getManager();
		// This sets static state on OSServiceConfiguration, and every createInstance call
		// overwrites it with the current manager's registry. It runs before the try, so an
		// exception from getManager or getEntryRegistry propagates unchanged instead of being
		// turned into JPOS_E_NOSERVICE.
		OSServiceConfiguration.setEntryRegistry(jposServiceManager.getEntryRegistry());

		// This variable is declared final without a value. Each path through the try assigns it
		// exactly once, and the catch always throws, so the compiler sees it as definitely
		// assigned at the return.
		final JposServiceInstance serviceInstance;
		try {

			// The adapter is created inside the try. Any error from instantiating it is reported
			// through the catch below like any other creation failure.
			IWNMSRDeviceAdapter deviceAdapter = WNCommonDevice.Util.instantiateDeviceAdapter(IWNMSRDeviceAdapter.class, entry);

			// Debug level is checked once, at creation time. Turning on debug logging after the
			// device is created does not add the adapter or service wrappers, and turning it off
			// does not remove them.
			if (log.isDebugEnabled()) {
				// This uses the same base name as the service logger but the adapter interface's
				// simple name. Adapter calls are therefore logged under their own category, next
				// to the service's category.
				final WNLogger adapterLogger = WNLoggerFactory.getLogger(buildDSLoggerBaseName(logicalName), IWNMSRDeviceAdapter.class.getSimpleName());
				// The wrapped adapter replaces the local reference, so the WNMSR built next talks
				// to the adapter only through the logging wrapper.
				deviceAdapter = IWNMSRDeviceAdapterFactory.createLoggingIWNMSRDeviceAdapter(deviceAdapter, adapterLogger);
			}

			// WNMSR receives the possibly wrapped adapter and the service logger. The same WNMSR
			// is used in both branches below, whether or not it is wrapped.
			final WNMSR msr = new WNMSR(deviceAdapter, log);

			// The debug level is evaluated a second time here. The service is wrapped under the
			// same condition as the adapter, so in debug mode calls are traced both at the service
			// boundary and at the adapter boundary.
			if (log.isDebugEnabled()) {
				serviceInstance = new LoggedWNMSR(msr, log);
			} else {
				// Without debug logging the WNMSR is handed out directly, so service calls carry
				// no per-call logging wrapper.
				serviceInstance = msr;
			}

		} catch (final Throwable t) { // caught Throwable intentional: to include the errors!

			// This fixed prefix is combined with the Throwable's message for the first error log,
			// which also records the full stack trace of t.
			final String errMsg = "exception caught during Device Servcie instance creation";

			log.error(errMsg + ": " + t.getMessage(), t);

			// The message embeds the logical name and t.getMessage(). If the Throwable has no
			// message, the string ends in "null". For example, an NPE without a message on "msr1"
			// gives "...logicalName 'msr1' failed dut to null".
			final String msg = "create service instance with logicalName '" + logicalName + "' failed dut to " + t.getMessage();
			// The JposException constructor used here takes an Exception as its origin. An
			// Exception is passed as is. An Error, such as a NoClassDefFoundError raised while
			// loading the adapter class, is wrapped in a new Exception that carries the Error's
			// message and has the Error as its cause, so the original stack trace stays reachable.
			final JposException je = new JposException(JposConst.JPOS_E_NOSERVICE, msg, (t instanceof Exception) ? (Exception) t : new Exception(t.getMessage(), t));
			// The failure is logged twice: once as the raw Throwable and once as the JposException
			// actually thrown. The loader's caller sees only the second.
			log.error("follow up JposException: ", je);
			throw je;
		}

		// This is reached only when the try finished without throwing, so serviceInstance has been
		// assigned.
		log.debug("instance of %s for logical open name '%s' successfully created", WNMSR.class.getName(), logicalName);
		return serviceInstance;
	}

	/**
	 * This is shared by the service logger and the adapter logger so both sit under one
	 * "MSR.<logicalName>.DS" prefix. It is protected static, so it is usable from this package and
	 * subclasses without an instance. For example, logicalName "Reader" gives "MSR.Reader.DS".
	 */
	protected static String buildDSLoggerBaseName(final String logicalName) {
		return String.format("MSR.%s.DS", logicalName);
	}

	/**
	 * A device service that has been wrapped to log every method call. Method calls are done by a single
	 * {@link WNMSR} instance.
	 */
	private static final class LoggedWNMSR extends ALoggedBaseService<WNMSR> implements MSRService113 {

		/**
		 * The constructor is private, so only the enclosing factory can create the wrapper.
		 * ALoggedBaseService stores the device and logger and returns them through device() and
		 * logger(), which every method below uses.
		 */
		private LoggedWNMSR(final WNMSR device, final WNLogger logger) {
			super(device, logger);
		}

		/**
		 * Every method in this class follows the same pattern. It builds a label, logs the call,
		 * delegates to the one WNMSR, logs the return only if the delegate did not throw, and
		 * passes any failure to handleException, whose result is thrown. The response bytes are
		 * not written to the log.
		 */
		@Override
		public void authenticateDevice(final byte[] response) throws JposException {
			final String me = "authenticateDevice(...)";
			logger().debugCall(me);
			try {
				device().authenticateDevice(response);
				logger().debugReturn(me);
			} catch (final JposException je) {
				// JposException is caught before Throwable so it reaches the JposException
				// overload of handleException. In the reverse order the second catch would be
				// unreachable and would not compile.
				throw handleException(me, je);
			} catch (final Throwable t) {
				// Runtime exceptions and Errors from the device land here. Whatever
				// handleException returns is thrown, which must fit the method's declared
				// JposException or be unchecked.
				throw handleException(me, t);
			}
		}

		@Override
		public void deauthenticateDevice(final byte[] response) throws JposException {
			// The label contains no argument values, so the response bytes never reach the log.
			final String me = "deauthenticateDevice(...)";
			logger().debugCall(me);
			try {
				device().deauthenticateDevice(response);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public byte[] getAdditionalSecurityInformation() throws JposException {
			// Byte-array getters capture the result first and log only the method name, never the
			// array contents. The value is returned only after debugReturn has run.
			final String me = "getAdditionalSecurityInformation";
			logger().debugCall(me);
			try {
				final byte[] ret = device().getAdditionalSecurityInformation();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getCapCardAuthentication() throws JposException {
			final String me = "getCapCardAuthentication";
			logger().debugCall(me);
			try {
				// debugReturnValue is given the device's value, and its result is returned
				// directly. It must therefore hand back the value it received, or callers would
				// see a different result than WNMSR produced.
				return logger().debugReturnValue(me, device().getCapCardAuthentication());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getCapDataEncryption() throws JposException {
			final String me = "getCapDataEncryption";
			logger().debugCall(me);
			try {
				final int ret = device().getCapDataEncryption();
				// The int is logged through JposConstString.MSR.dataEncryption, which renders the
				// constant in readable form. The raw ret, not the rendered text, is what the
				// method returns.
				logger().debugReturn(me + ", returns " + JposConstString.MSR.dataEncryption(ret));
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getCapDeviceAuthentication() throws JposException {
			final String me = "getCapDeviceAuthentication";
			logger().debugCall(me);
			try {
				final int ret = device().getCapDeviceAuthentication();
				// The capability value is rendered through the deviceAuthentification helper
				// before logging. The unrendered int is returned.
				logger().debugReturn(me + ", returns " + JposConstString.MSR.deviceAuthentification(ret));
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public boolean getCapTrackDataMasking() throws JposException {
			final String me = "getCapTrackDataMasking";
			logger().debugCall(me);
			try {
				// Boolean capability values are logged and returned through debugReturnValue in
				// one expression.
				return logger().debugReturnValue(me, device().getCapTrackDataMasking());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public byte[] getCardAuthenticationData() throws JposException {
			final String me = "getCardAuthenticationData";
			logger().debugCall(me);
			try {
				// The authentication data is returned unchanged, and its bytes are never logged.
				final byte[] ret = device().getCardAuthenticationData();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getCardAuthenticationDataLength() throws JposException {
			final String me = "getCardAuthenticationDataLength";
			logger().debugCall(me);
			try {
				final int ret = device().getCardAuthenticationDataLength();
				// Length values are plain counts, so they are appended to the log line as raw
				// numbers without a name lookup.
				logger().debugReturn(me + ", returns " + ret);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getCardPropertyList() throws JposException {
			final String me = "getCardPropertyList";
			logger().debugCall(me);
			try {
				// String getters log their value through debugReturnValue, so the property list
				// text appears in the debug log.
				return logger().debugReturnValue(me, device().getCardPropertyList());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getCardType() throws JposException {
			final String me = "getCardType";
			logger().debugCall(me);
			try {
				// The card type string is logged and returned through debugReturnValue.
				return logger().debugReturnValue(me, device().getCardType());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getCardTypeList() throws JposException {
			final String me = "getCardTypeList";
			logger().debugCall(me);
			try {
				return logger().debugReturnValue(me, device().getCardTypeList());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getDataEncryptionAlgorithm() throws JposException {
			final String me = "getDataEncryptionAlgorithm";
			logger().debugCall(me);
			try {
				final int ret = device().getDataEncryptionAlgorithm();
				// This reuses the dataEncryption renderer that getCapDataEncryption uses, so both
				// log in the same form.
				logger().debugReturn(me + ", returns " + JposConstString.MSR.dataEncryption(ret));
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public boolean getDeviceAuthenticated() throws JposException {
			final String me = "getDeviceAuthenticated";
			logger().debugCall(me);
			try {
				// The authenticated flag is logged as a boolean through debugReturnValue.
				return logger().debugReturnValue(me, device().getDeviceAuthenticated());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getDeviceAuthenticationProtocol() throws JposException {
			final String me = "getDeviceAuthenticationProtocol";
			logger().debugCall(me);
			try {
				final int ret = device().getDeviceAuthenticationProtocol();
				// The protocol constant is rendered by deviceAuthenticationProtocol for the log
				// line. The raw int is returned.
				logger().debugReturn(me + ", returns " + JposConstString.MSR.deviceAuthenticationProtocol(ret));
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public byte[] getTrack1EncryptedData() throws JposException {
			final String me = "getTrack1EncryptedData";
			logger().debugCall(me);
			try {
				// Encrypted track data is logged by method name only, never by content.
				final byte[] ret = device().getTrack1EncryptedData();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getTrack1EncryptedDataLength() throws JposException {
			final String me = "getTrack1EncryptedDataLength";
			logger().debugCall(me);
			try {
				final int ret = device().getTrack1EncryptedDataLength();
				// The length is appended as a raw number to the return log line.
				logger().debugReturn(me + ", returns " + ret);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public byte[] getTrack2EncryptedData() throws JposException {
			final String me = "getTrack2EncryptedData";
			logger().debugCall(me);
			try {
				// As with track 1, only the method name is logged for the encrypted bytes.
				final byte[] ret = device().getTrack2EncryptedData();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getTrack2EncryptedDataLength() throws JposException {
			final String me = "getTrack2EncryptedDataLength";
			logger().debugCall(me);
			try {
				// This follows the track 1 length pattern and logs the count as a raw number.
				final int ret = device().getTrack2EncryptedDataLength();
				logger().debugReturn(me + ", returns " + ret);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public byte[] getTrack3EncryptedData() throws JposException {
			final String me = "getTrack3EncryptedData";
			logger().debugCall(me);
			try {
				// The track 3 encrypted bytes are returned without logging their contents.
				final byte[] ret = device().getTrack3EncryptedData();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getTrack3EncryptedDataLength() throws JposException {
			final String me = "getTrack3EncryptedDataLength";
			logger().debugCall(me);
			try {
				// The track 3 length is logged as a raw number.
				final int ret = device().getTrack3EncryptedDataLength();
				logger().debugReturn(me + ", returns " + ret);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public byte[] getTrack4EncryptedData() throws JposException {
			final String me = "getTrack4EncryptedData";
			logger().debugCall(me);
			try {
				// The track 4 encrypted bytes are handled like tracks 1 to 3: only the name is
				// logged.
				final byte[] ret = device().getTrack4EncryptedData();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getTrack4EncryptedDataLength() throws JposException {
			final String me = "getTrack4EncryptedDataLength";
			logger().debugCall(me);
			try {
				// Unlike the track 1 to 3 lengths, this length goes through debugReturnValue. The
				// value still appears in the log, but through that method's formatting instead of
				// the ", returns " suffix.
				return logger().debugReturnValue(me, device().getTrack4EncryptedDataLength());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getWriteCardType() throws JposException {
			final String me = "getWriteCardType";
			logger().debugCall(me);
			try {
				// The write card type string is logged through debugReturnValue.
				return logger().debugReturnValue(me, device().getWriteCardType());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void retrieveCardProperty(final String name, final String[] value) throws JposException {
			// The label includes the property name but not the value array. Under JavaPOS the
			// retrieved value comes back in that array, and it is not logged after the call.
			final String me = "retrieveCardProperty(name=" + name + ", ...)";
			logger().debugCall(me);
			try {
				device().retrieveCardProperty(name, value);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void retrieveDeviceAuthenticationData(final byte[] challenge) throws JposException {
			// The challenge bytes are left out of the label.
			final String me = "retrieveDeviceAuthenticationData(...)";
			logger().debugCall(me);
			try {
				device().retrieveDeviceAuthenticationData(challenge);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void setDataEncryptionAlgorithm(final int encryptAlgorithm) throws JposException {
			// The algorithm is logged as a raw int here, while the getters render it through
			// JposConstString.MSR.dataEncryption.
			final String me = "setDataEncryptionAlgorithm(encryptAlgorithm=" + encryptAlgorithm + ")";
			logger().debugCall(me);
			try {
				device().setDataEncryptionAlgorithm(encryptAlgorithm);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void setWriteCardType(final String writeCardType) throws JposException {
			// The requested card type string is embedded in the label before delegating.
			final String me = "setWriteCardType(writeCardType=" + writeCardType + ")";
			logger().debugCall(me);
			try {
				device().setWriteCardType(writeCardType);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void updateKey(final String key, final String keyName) throws JposException {
			// the key value itself is not written to the log
			final String me = "updateKey(key=..., keyName=" + keyName + ")";
			// The label is built outside the try in every method, so anything thrown while
			// building it would bypass handleException. Here only keyName is concatenated, which
			// cannot throw.
			logger().debugCall(me);
			try {
				device().updateKey(key, keyName);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void clearInputProperties() throws JposException {
			// Methods without arguments still carry "()" in their label, unlike getter labels, so
			// calls and property reads can be told apart in the log.
			final String me = "clearInputProperties()";
			logger().debugCall(me);
			try {
				device().clearInputProperties();
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getCapWritableTracks() throws JposException {
			final String me = "getCapWritableTracks";
			logger().debugCall(me);
			try {
				final int ret = device().getCapWritableTracks();
				// The writable tracks capability is rendered by the capWritableTracks helper for
				// the log line.
				logger().debugReturn(me + ", returns " + JposConstString.MSR.capWritableTracks(ret));
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getEncodingMaxLength() throws JposException {
			final String me = "getEncodingMaxLength";
			logger().debugCall(me);
			try {
				// The maximum encoding length is logged through debugReturnValue.
				return logger().debugReturnValue(me, device().getEncodingMaxLength());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getTracksToWrite() throws JposException {
			final String me = "getTracksToWrite";
			logger().debugCall(me);
			try {
				// The tracks-to-write value is logged as returned by debugReturnValue, without a
				// name lookup.
				return logger().debugReturnValue(me, device().getTracksToWrite());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void setTracksToWrite(final int tracks) throws JposException {
			// The tracks argument is logged as a raw int before it is forwarded.
			final String me = "setTracksToWrite(tracks=" + tracks + ")";
			logger().debugCall(me);
			try {
				device().setTracksToWrite(tracks);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void writeTracks(final byte[][] data, final int timeout) throws JposException {
			// Only the timeout is logged. The track data array is left out of the label.
			final String me = "writeTracks(..., timeout=" + timeout + ")";
			logger().debugCall(me);
			try {
				device().writeTracks(data, timeout);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public boolean getCapTransmitSentinels() throws JposException {
			final String me = "getCapTransmitSentinels";
			logger().debugCall(me);
			try {
				// The sentinel capability flag is logged through debugReturnValue.
				return logger().debugReturnValue(me, device().getCapTransmitSentinels());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public byte[] getTrack4Data() throws JposException {
			final String me = "getTrack4Data";
			logger().debugCall(me);
			try {
				// The track 4 raw data follows the other byte-array getters: the name is logged,
				// the contents are not.
				final byte[] ret = device().getTrack4Data();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public boolean getTransmitSentinels() throws JposException {
			final String me = "getTransmitSentinels";
			logger().debugCall(me);
			try {
				// The current sentinel setting is logged through debugReturnValue.
				return logger().debugReturnValue(me, device().getTransmitSentinels());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void setTransmitSentinels(final boolean transmitSentinels) throws JposException {
			// The label shows the flag value without a parameter name, unlike setAutoDisable.
			final String me = "setTransmitSentinels(" + transmitSentinels + ")";
			logger().debugCall(me);
			try {
				device().setTransmitSentinels(transmitSentinels);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void clearInput() throws JposException {
			final String me = "clearInput()";
			logger().debugCall(me);
			try {
				// The call is forwarded without arguments, and its failures go through the same
				// two catch branches.
				device().clearInput();
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getAccountNumber() throws JposException {
			final String me = "getAccountNumber";
			logger().debugCall(me);
			try {
				// Unlike the name getters, the account number is captured and logged by method
				// name only, so its value does not appear in the debug log.
				final String ret = device().getAccountNumber();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public boolean getAutoDisable() throws JposException {
			final String me = "getAutoDisable";
			logger().debugCall(me);
			try {
				// The auto-disable flag is logged through debugReturnValue.
				return logger().debugReturnValue(me, device().getAutoDisable());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public boolean getCapISO() throws JposException {
			final String me = "getCapISO";
			logger().debugCall(me);
			try {
				return logger().debugReturnValue(me, device().getCapISO());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public boolean getCapJISOne() throws JposException {
			final String me = "getCapJISOne";
			logger().debugCall(me);
			try {
				// The JIS-I capability is logged like the other boolean capabilities.
				return logger().debugReturnValue(me, device().getCapJISOne());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public boolean getCapJISTwo() throws JposException {
			final String me = "getCapJISTwo";
			logger().debugCall(me);
			try {
				return logger().debugReturnValue(me, device().getCapJISTwo());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getDataCount() throws JposException {
			final String me = "getDataCount";
			logger().debugCall(me);
			try {
				// The queued data count is logged through debugReturnValue.
				return logger().debugReturnValue(me, device().getDataCount());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public boolean getDataEventEnabled() throws JposException {
			final String me = "getDataEventEnabled";
			logger().debugCall(me);
			try {
				return logger().debugReturnValue(me, device().getDataEventEnabled());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public boolean getDecodeData() throws JposException {
			final String me = "getDecodeData";
			logger().debugCall(me);
			try {
				// The decode flag is logged through debugReturnValue.
				return logger().debugReturnValue(me, device().getDecodeData());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getErrorReportingType() throws JposException {
			final String me = "getErrorReportingType";
			logger().debugCall(me);
			try {
				final int ret = device().getErrorReportingType();
				// The error reporting type is rendered by the errorReportingType helper, which is
				// also used by the setter's label.
				logger().debugReturn(me + ", returns " + JposConstString.MSR.errorReportingType(ret));
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getExpirationDate() throws JposException {
			final String me = "getExpirationDate";
			logger().debugCall(me);
			try {
				// Unlike getAccountNumber, the expiration date value is written to the log by
				// debugReturnValue.
				return logger().debugReturnValue(me, device().getExpirationDate());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getFirstName() throws JposException {
			final String me = "getFirstName";
			logger().debugCall(me);
			try {
				// Card holder name parts such as this one are logged with their values through
				// debugReturnValue.
				return logger().debugReturnValue(me, device().getFirstName());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getMiddleInitial() throws JposException {
			final String me = "getMiddleInitial";
			logger().debugCall(me);
			try {
				return logger().debugReturnValue(me, device().getMiddleInitial());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public boolean getParseDecodeData() throws JposException {
			final String me = "getParseDecodeData";
			logger().debugCall(me);
			try {
				return logger().debugReturnValue(me, device().getParseDecodeData());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getServiceCode() throws JposException {
			final String me = "getServiceCode";
			logger().debugCall(me);
			try {
				// The service code value is logged through debugReturnValue.
				return logger().debugReturnValue(me, device().getServiceCode());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getSuffix() throws JposException {
			final String me = "getSuffix";
			logger().debugCall(me);
			try {
				return logger().debugReturnValue(me, device().getSuffix());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getSurname() throws JposException {
			final String me = "getSurname";
			logger().debugCall(me);
			try {
				return logger().debugReturnValue(me, device().getSurname());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public String getTitle() throws JposException {
			final String me = "getTitle";
			logger().debugCall(me);
			try {
				return logger().debugReturnValue(me, device().getTitle());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public byte[] getTrack1Data() throws JposException {
			final String me = "getTrack1Data";
			logger().debugCall(me);
			try {
				// Raw track 1 bytes are returned without logging their contents.
				final byte[] ret = device().getTrack1Data();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public byte[] getTrack1DiscretionaryData() throws JposException {
			final String me = "getTrack1DiscretionaryData";
			logger().debugCall(me);
			try {
				final byte[] ret = device().getTrack1DiscretionaryData();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public byte[] getTrack2Data() throws JposException {
			final String me = "getTrack2Data";
			logger().debugCall(me);
			try {
				final byte[] ret = device().getTrack2Data();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public byte[] getTrack2DiscretionaryData() throws JposException {
			final String me = "getTrack2DiscretionaryData";
			logger().debugCall(me);
			try {
				// Track 2 discretionary bytes are logged by method name only.
				final byte[] ret = device().getTrack2DiscretionaryData();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public byte[] getTrack3Data() throws JposException {
			final String me = "getTrack3Data";
			logger().debugCall(me);
			try {
				final byte[] ret = device().getTrack3Data();
				logger().debugReturn(me);
				return ret;
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public int getTracksToRead() throws JposException {
			final String me = "getTracksToRead";
			logger().debugCall(me);
			try {
				// The tracks-to-read value is logged as returned by debugReturnValue.
				return logger().debugReturnValue(me, device().getTracksToRead());
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void setAutoDisable(final boolean autoDisable) throws JposException {
			final String me = "setAutoDisable(autoDisable=" + autoDisable + ")";
			logger().debugCall(me);
			try {
				device().setAutoDisable(autoDisable);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void setDataEventEnabled(final boolean dataEventEnabled) throws JposException {
			// The requested flag is embedded in the label before the device sees it.
			final String me = "setDataEventEnabled(dataEventEnabled=" + dataEventEnabled + ")";
			logger().debugCall(me);
			try {
				device().setDataEventEnabled(dataEventEnabled);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void setDecodeData(final boolean decodeData) throws JposException {
			final String me = "setDecodeData(" + decodeData + ")";
			logger().debugCall(me);
			try {
				device().setDecodeData(decodeData);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void setErrorReportingType(final int errorReportingType) throws JposException {
			// The argument is rendered through errorReportingType while the label is built, before
			// the device validates it. The rendered text is logged even for a value the device
			// later rejects.
			final String me = "setErrorReportingType(errorReportingType=" + JposConstString.MSR.errorReportingType(errorReportingType) + ")";
			logger().debugCall(me);
			try {
				device().setErrorReportingType(errorReportingType);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void setParseDecodeData(final boolean parseDecodeData) throws JposException {
			final String me = "setParseDecodeData(" + parseDecodeData + ")";
			logger().debugCall(me);
			try {
				device().setParseDecodeData(parseDecodeData);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		@Override
		public void setTracksToRead(final int tracksToRead) throws JposException {
			// The tracks-to-read argument is logged as a raw int.
			final String me = "setTracksToRead(tracksToRead=" + tracksToRead + ")";
			logger().debugCall(me);
			try {
				device().setTracksToRead(tracksToRead);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

		/**
		 * This byte[][] overload uses the same label as the byte[] overload, so their log lines
		 * look identical. Only the argument type decides which WNMSR method runs.
		 */
		@Override
		public void retrieveDeviceAuthenticationData(final byte[][] challenge) throws JposException {
			final String me = "retrieveDeviceAuthenticationData(...)";
			logger().debugCall(me);
			try {
				device().retrieveDeviceAuthenticationData(challenge);
				logger().debugReturn(me);
			} catch (final JposException je) {
				throw handleException(me, je);
			} catch (final Throwable t) {
				throw handleException(me, t);
			}
		}

	}

}
