/*
 * Wraps a device service so each base-service call is logged and then forwarded to it. logged()
 * writes a debug line on entry, runs the lambda against the device, and logs the return value, or
 * a plain return for void calls. A JposException is logged at debug level and rethrown as it is.
 * Any other Throwable, including RuntimeException and Error, is logged at error level and rethrown
 * wrapped in a JPOS_E_FAILURE JposException. The call strings name the method and some of its
 * arguments; array arguments appear only as "...".
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/**
 * Stand-in for the outside framework's logging wrapper of a device service: every base-service
 * call is logged with its return value or exception and handed on to the wrapped service.
 */
public abstract class ALoggedBaseService<T extends IBaseService> implements IBaseService {
	private final T device;
	private final WNLogger logger;

	protected ALoggedBaseService(final T device, final WNLogger logger) {
		this.device = device;
		this.logger = logger;
	}

	protected final T device() {
		return device;
	}

	protected final WNLogger logger() {
		return logger;
	}

	/**
	 * Logs the failure of a call and gives the exception to throw.
	 */
	protected JposException handleException(final String me, final JposException je) {
		logger.debug(me + " failed with JposException errorCode=" + je.getErrorCode() + ", errorCodeExtended=" + je.getErrorCodeExtended(), je);
		return je;
	}

	/**
	 * Logs the failure of a call and gives it as a JposException JPOS_E_FAILURE to throw.
	 */
	protected JposException handleException(final String me, final Throwable t) {
		logger.error(me + " failed", t);
		return new JposException(JposConst.JPOS_E_FAILURE, me + " failed: " + t, (t instanceof Exception) ? (Exception) t : new Exception(t));
	}

	private interface Call<R> {
		R call() throws JposException;
	}

	private interface VoidCall {
		void call() throws JposException;
	}

	private <R> R logged(final String me, final Call<R> call) throws JposException {
		logger.debugCall(me);
		try {
			return logger.debugReturnValue(me, call.call());
		} catch (final JposException je) {
			throw handleException(me, je);
		} catch (final Throwable t) {
			throw handleException(me, t);
		}
	}

	private void logged(final String me, final VoidCall call) throws JposException {
		logger.debugCall(me);
		try {
			call.call();
			logger.debugReturn(me);
		} catch (final JposException je) {
			throw handleException(me, je);
		} catch (final Throwable t) {
			throw handleException(me, t);
		}
	}

	@Override
	public void deleteInstance() throws JposException {
		logged("deleteInstance()", () -> device.deleteInstance());
	}

	@Override
	public void open(final String logicalName, final EventCallbacks callbacks) throws JposException {
		logged("open(" + logicalName + ", ...)", () -> device.open(logicalName, callbacks));
	}

	@Override
	public void close() throws JposException {
		logged("close()", () -> device.close());
	}

	@Override
	public void claim(final int timeout) throws JposException {
		logged("claim(" + timeout + ")", () -> device.claim(timeout));
	}

	@Override
	public void release() throws JposException {
		logged("release()", () -> device.release());
	}

	@Override
	public boolean getClaimed() throws JposException {
		return logged("getClaimed", () -> device.getClaimed());
	}

	@Override
	public boolean getDeviceEnabled() throws JposException {
		return logged("getDeviceEnabled", () -> device.getDeviceEnabled());
	}

	@Override
	public void setDeviceEnabled(final boolean deviceEnabled) throws JposException {
		logged("setDeviceEnabled(" + deviceEnabled + ")", () -> device.setDeviceEnabled(deviceEnabled));
	}

	@Override
	public boolean getFreezeEvents() throws JposException {
		return logged("getFreezeEvents", () -> device.getFreezeEvents());
	}

	@Override
	public void setFreezeEvents(final boolean freezeEvents) throws JposException {
		logged("setFreezeEvents(" + freezeEvents + ")", () -> device.setFreezeEvents(freezeEvents));
	}

	@Override
	public int getState() throws JposException {
		return logged("getState", () -> device.getState());
	}

	@Override
	public String getCheckHealthText() throws JposException {
		return logged("getCheckHealthText", () -> device.getCheckHealthText());
	}

	@Override
	public void checkHealth(final int level) throws JposException {
		logged("checkHealth(" + level + ")", () -> device.checkHealth(level));
	}

	@Override
	public void directIO(final int command, final int[] data, final Object object) throws JposException {
		logged("directIO(" + command + ", ...)", () -> device.directIO(command, data, object));
	}

	@Override
	public String getDeviceServiceDescription() throws JposException {
		return logged("getDeviceServiceDescription", () -> device.getDeviceServiceDescription());
	}

	@Override
	public int getDeviceServiceVersion() throws JposException {
		return logged("getDeviceServiceVersion", () -> device.getDeviceServiceVersion());
	}

	@Override
	public String getPhysicalDeviceDescription() throws JposException {
		return logged("getPhysicalDeviceDescription", () -> device.getPhysicalDeviceDescription());
	}

	@Override
	public String getPhysicalDeviceName() throws JposException {
		return logged("getPhysicalDeviceName", () -> device.getPhysicalDeviceName());
	}

	@Override
	public int getCapPowerReporting() throws JposException {
		return logged("getCapPowerReporting", () -> device.getCapPowerReporting());
	}

	@Override
	public int getPowerNotify() throws JposException {
		return logged("getPowerNotify", () -> device.getPowerNotify());
	}

	@Override
	public void setPowerNotify(final int powerNotify) throws JposException {
		logged("setPowerNotify(" + powerNotify + ")", () -> device.setPowerNotify(powerNotify));
	}

	@Override
	public int getPowerState() throws JposException {
		return logged("getPowerState", () -> device.getPowerState());
	}

	@Override
	public boolean getCapStatisticsReporting() throws JposException {
		return logged("getCapStatisticsReporting", () -> device.getCapStatisticsReporting());
	}

	@Override
	public boolean getCapUpdateStatistics() throws JposException {
		return logged("getCapUpdateStatistics", () -> device.getCapUpdateStatistics());
	}

	@Override
	public void resetStatistics(final String statisticsBuffer) throws JposException {
		logged("resetStatistics(" + statisticsBuffer + ")", () -> device.resetStatistics(statisticsBuffer));
	}

	@Override
	public void retrieveStatistics(final String[] statisticsBuffer) throws JposException {
		logged("retrieveStatistics(...)", () -> device.retrieveStatistics(statisticsBuffer));
	}

	@Override
	public void updateStatistics(final String statisticsBuffer) throws JposException {
		logged("updateStatistics(" + statisticsBuffer + ")", () -> device.updateStatistics(statisticsBuffer));
	}

	@Override
	public boolean getCapCompareFirmwareVersion() throws JposException {
		return logged("getCapCompareFirmwareVersion", () -> device.getCapCompareFirmwareVersion());
	}

	@Override
	public boolean getCapUpdateFirmware() throws JposException {
		return logged("getCapUpdateFirmware", () -> device.getCapUpdateFirmware());
	}

	@Override
	public void compareFirmwareVersion(final String firmwareFileName, final int[] result) throws JposException {
		logged("compareFirmwareVersion(" + firmwareFileName + ", ...)", () -> device.compareFirmwareVersion(firmwareFileName, result));
	}

	@Override
	public void updateFirmware(final String firmwareFileName) throws JposException {
		logged("updateFirmware(" + firmwareFileName + ")", () -> device.updateFirmware(firmwareFileName));
	}
}
