/*
 * Joins jpos BaseService and JposServiceInstance and adds the power, statistics and firmware
 * members of the versions the comments mark.
 */
package com.wn.retail.jpos113;

import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;

/**
 * Stand-in for the outside framework's base service interface: the members every JavaPOS 1.13
 * device service has, whatever its category.
 */
public interface IBaseService extends BaseService, JposServiceInstance {
    // power reporting (1.3)
    int getCapPowerReporting() throws JposException;
    int getPowerNotify() throws JposException;
    void setPowerNotify( int powerNotify ) throws JposException;
    int getPowerState() throws JposException;

    // statistics (1.8)
    boolean getCapStatisticsReporting() throws JposException;
    boolean getCapUpdateStatistics() throws JposException;
    void resetStatistics( String statisticsBuffer ) throws JposException;
    void retrieveStatistics( String[] statisticsBuffer ) throws JposException;
    void updateStatistics( String statisticsBuffer ) throws JposException;

    // firmware (1.9)
    boolean getCapCompareFirmwareVersion() throws JposException;
    boolean getCapUpdateFirmware() throws JposException;
    void compareFirmwareVersion( String firmwareFileName, int[] result ) throws JposException;
    void updateFirmware( String firmwareFileName ) throws JposException;
}
