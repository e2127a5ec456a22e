/*
 * Keeps a device service's common state, checked as open, then claimed, then enabled, and hands
 * device work to the ICommon, IInputDevice, IFirmware and IStatistics the subclass supplies. open
 * starts a daemon delivery thread; close clears deliveryThread under the queue lock, which ends
 * that thread and drops every queued event. Queued events go to the callbacks one at a time: none
 * go while FreezeEvents is set, and data and input error events go only while DataEventEnabled is
 * true. Each delivered input event resets DataEventEnabled to false. Error events block their
 * caller until delivered or dropped.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Stand-in for the outside framework's JavaPOS base device service. It keeps the common state
 * (State, Claimed, DeviceEnabled, power, events) and hands the device's part to the abstractions
 * that the subclass gives: getCommon(), getInputDevice(), getFirmware(), getStatistics().
 * Events are queued and delivered on a thread of their own.
 */
public abstract class WNCommonDevice implements IBaseService {
    /** The property that names the device adapter class in the JavaPOS entry. */
    public static final String DEVICE_ADAPTER_CLASS_PROP = "deviceAdapterClass";

    private final WNLogger logger;
    // read by the application's, the reader's and the delivery thread
    private volatile EventCallbacks callbacks;
    private volatile boolean opened;
    private volatile boolean claimed;
    private volatile boolean enabled;
    private volatile boolean autoDisable;
    private volatile boolean freezeEvents;
    private volatile boolean dataEventEnabled;
    private volatile int powerNotify;
    private volatile int powerState;
    private String checkHealthText = "";

    // events not delivered yet; also the lock of freezeEvents, dataEventEnabled and deliveryThread
    private final LinkedList<QueuedEvent> queue = new LinkedList<QueuedEvent>();
    private Thread deliveryThread;

    protected WNCommonDevice( WNLogger logger ) {
        this.logger = logger;
    }

    protected WNLogger getLogger() {
        return logger;
    }

    protected abstract ICommon getCommon();

    protected abstract IOutputDevice getOutputDevice();

    protected abstract IInputDevice getInputDevice();

    protected abstract IFirmware getFirmware();

    protected abstract IStatistics getStatistics();

    protected abstract Class<?> getClassForDeviceServiceVersionDetermination();

    protected void checkIsOpen() throws JposException {
        if( !opened ) {
            throw new JposException( JposConst.JPOS_E_CLOSED, "The device is not open" );
        }
    }

    protected void checkIsClaimed() throws JposException {
        checkIsOpen();
        if( !claimed ) {
            throw new JposException( JposConst.JPOS_E_NOTCLAIMED, "The device is not claimed" );
        }
    }

    protected void checkIsEnabled() throws JposException {
        checkIsClaimed();
        if( !enabled ) {
            throw new JposException( JposConst.JPOS_E_DISABLED, "The device is not enabled" );
        }
    }

    // Life cycle

    @Override
    public synchronized void open( String logicalName, EventCallbacks eventCallbacks ) throws JposException {
        if( opened ) {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "The device is already open" );
        }
        getCommon().open( logicalName, new OSServiceConfiguration( logicalName ) );
        callbacks = eventCallbacks;
        claimed = enabled = autoDisable = freezeEvents = dataEventEnabled = false;
        powerNotify = JposConst.JPOS_PN_DISABLED;
        powerState = JposConst.JPOS_PS_UNKNOWN;
        checkHealthText = "";
        opened = true;
        synchronized( queue ) {
            deliveryThread = new Thread( new Runnable() {
                @Override
                public void run() {
                    deliverEvents();
                }
            }, "EventDelivery-" + logicalName );
            deliveryThread.setDaemon( true );
            deliveryThread.start();
        }
    }

    @Override
    public synchronized void close() throws JposException {
        checkIsOpen();
        if( claimed ) {
            release();
        }
        getCommon().close();
        opened = false;
        synchronized( queue ) {
            deliveryThread = null;
            dropEvents( false );
        }
    }

    @Override
    public synchronized void claim( int timeout ) throws JposException {
        checkIsOpen();
        if( !claimed ) {
            getCommon().claim( timeout );
            claimed = true;
        }
    }

    @Override
    public synchronized void release() throws JposException {
        checkIsClaimed();
        if( enabled ) {
            setDeviceEnabled( false );
        }
        getCommon().release();
        claimed = false;
    }

    @Override
    public synchronized void setDeviceEnabled( boolean deviceEnabled ) throws JposException {
        checkIsClaimed();
        if( deviceEnabled == enabled ) {
            return;
        }
        if( deviceEnabled ) {
            getCommon().setDeviceEnabledTrue( powerNotify == JposConst.JPOS_PN_ENABLED );
        } else {
            getCommon().setDeviceEnabledFalse();
        }
        enabled = deviceEnabled;
    }

    @Override
    public boolean getDeviceEnabled() throws JposException {
        checkIsOpen();
        return enabled;
    }

    @Override
    public boolean getClaimed() throws JposException {
        checkIsOpen();
        return claimed;
    }

    @Override
    public int getState() throws JposException {
        if( !opened ) {
            return JposConst.JPOS_S_CLOSED;
        }
        return getCommon().isBusy() ? JposConst.JPOS_S_BUSY : JposConst.JPOS_S_IDLE;
    }

    // Device information

    @Override
    public String getDeviceServiceDescription() throws JposException {
        return "JavaPOS 1.13 device service " + getClassForDeviceServiceVersionDetermination().getName();
    }

    @Override
    public int getDeviceServiceVersion() throws JposException {
        return 1013000;
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        checkIsOpen();
        return getCommon().getPhysicalDeviceDescription();
    }

    @Override
    public String getPhysicalDeviceName() throws JposException {
        checkIsOpen();
        return getCommon().getPhysicalDeviceName();
    }

    @Override
    public synchronized void checkHealth( int level ) throws JposException {
        checkIsEnabled();
        switch( level ) {
            case JposConst.JPOS_CH_INTERNAL:
                checkHealthText = getCommon().checkHealthInternal();
                break;
            case JposConst.JPOS_CH_EXTERNAL:
                checkHealthText = getCommon().checkHealthExternal();
                break;
            case JposConst.JPOS_CH_INTERACTIVE:
                checkHealthText = getCommon().checkHealthInteractive();
                break;
            default:
                throw new JposException( JposConst.JPOS_E_ILLEGAL, "Illegal checkHealth level " + level );
        }
    }

    @Override
    public String getCheckHealthText() throws JposException {
        checkIsOpen();
        return checkHealthText;
    }

    @Override
    public void directIO( int command, int[] data, Object object ) throws JposException {
        checkIsOpen();
        getCommon().directIO( command, data, object );
    }

    // Power reporting

    @Override
    public int getCapPowerReporting() throws JposException {
        checkIsOpen();
        return getCommon().getCapPowerReporting();
    }

    @Override
    public int getPowerNotify() throws JposException {
        checkIsOpen();
        return powerNotify;
    }

    @Override
    public synchronized void setPowerNotify( int newPowerNotify ) throws JposException {
        checkIsOpen();
        if( enabled ) {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "PowerNotify cannot be changed while the device is enabled" );
        }
        if( newPowerNotify != JposConst.JPOS_PN_DISABLED && ( newPowerNotify != JposConst.JPOS_PN_ENABLED
                || getCommon().getCapPowerReporting() == JposConst.JPOS_PR_NONE ) ) {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "Illegal PowerNotify value " + newPowerNotify );
        }
        powerNotify = newPowerNotify;
    }

    @Override
    public int getPowerState() throws JposException {
        checkIsOpen();
        return powerState;
    }

    // Statistics and firmware

    @Override
    public boolean getCapStatisticsReporting() throws JposException {
        checkIsOpen();
        return getStatistics().getCapStatisticsReporting();
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException {
        checkIsOpen();
        return getStatistics().getCapUpdateStatistics();
    }

    @Override
    public void resetStatistics( String statisticsBuffer ) throws JposException {
        checkIsEnabled();
        getStatistics().resetStatistics( statisticsBuffer );
    }

    @Override
    public void retrieveStatistics( String[] statisticsBuffer ) throws JposException {
        checkIsEnabled();
        getStatistics().retrieveStatistics( statisticsBuffer );
    }

    @Override
    public void updateStatistics( String statisticsBuffer ) throws JposException {
        checkIsEnabled();
        getStatistics().updateStatistics( statisticsBuffer );
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        checkIsOpen();
        return getFirmware().getCapCompareFirmwareVersion();
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        checkIsOpen();
        return getFirmware().getCapUpdateFirmware();
    }

    @Override
    public void compareFirmwareVersion( String firmwareFileName, int[] result ) throws JposException {
        checkIsEnabled();
        getFirmware().compareFirmwareVersion( firmwareFileName, result );
    }

    @Override
    public void updateFirmware( String firmwareFileName ) throws JposException {
        checkIsEnabled();
        getFirmware().updateFirmware( firmwareFileName );
    }

    // Input

    public boolean getAutoDisable() throws JposException {
        checkIsOpen();
        return autoDisable;
    }

    public void setAutoDisable( boolean newAutoDisable ) throws JposException {
        checkIsOpen();
        autoDisable = newAutoDisable;
    }

    public int getDataCount() throws JposException {
        checkIsOpen();
        synchronized( queue ) {
            int count = 0;
            for( QueuedEvent queued : queue ) {
                if( queued.event instanceof DataEvent ) {
                    count++;
                }
            }
            return count;
        }
    }

    public boolean getDataEventEnabled() throws JposException {
        checkIsOpen();
        return dataEventEnabled;
    }

    public void setDataEventEnabled( boolean newDataEventEnabled ) throws JposException {
        checkIsOpen();
        getInputDevice().setDataEventEnabled( newDataEventEnabled );
        synchronized( queue ) {
            dataEventEnabled = newDataEventEnabled;
            queue.notifyAll();
        }
    }

    @Override
    public boolean getFreezeEvents() throws JposException {
        checkIsOpen();
        return freezeEvents;
    }

    @Override
    public void setFreezeEvents( boolean newFreezeEvents ) throws JposException {
        checkIsOpen();
        synchronized( queue ) {
            freezeEvents = newFreezeEvents;
            queue.notifyAll();
        }
    }

    public void clearInput() throws JposException {
        checkIsClaimed();
        getInputDevice().clearInput();
        synchronized( queue ) {
            dropEvents( true );
        }
    }

    public void clearInputProperties() throws JposException {
        checkIsOpen();
        getInputDevice().clearInputProperties();
    }

    // Event queue

    protected void addDataEventToQueue( int status, Object data ) {
        enqueue( new QueuedEvent( new DataEvent( callbacks.getEventSource(), status ), data, true ) );
        if( autoDisable ) {
            try {
                setDeviceEnabled( false );
            } catch( JposException je ) {
                logger.error( "AutoDisable failed", je );
            }
        }
    }

    /**
     * Queues an error event and waits until the application has handled it.
     * @return the ErrorResponse the application left in the event (by default JPOS_ER_CLEAR for
     * locus JPOS_EL_INPUT, JPOS_ER_CONTINUEINPUT else); the default if the event is dropped.
     */
    protected int addErrorEventToQueueAndWaitForErrorResponse( int locus, int errorCode, int errorCodeExtended, Object data )
            throws InterruptedException {
        ErrorEvent event = new ErrorEvent( callbacks.getEventSource(), errorCode, errorCodeExtended, locus,
                locus == JposConst.JPOS_EL_INPUT ? JposConst.JPOS_ER_CLEAR : JposConst.JPOS_ER_CONTINUEINPUT );
        QueuedEvent queued = new QueuedEvent( event, data, locus != JposConst.JPOS_EL_OUTPUT );
        enqueue( queued );
        queued.handled.await();
        return event.getErrorResponse();
    }

    /**
     * Queues a status update; power states only while PowerNotify is enabled, and PowerState follows them.
     */
    protected void addStatusUpdateEventToQueue( int status ) {
        if( status >= JposConst.JPOS_SUE_POWER_ONLINE && status <= JposConst.JPOS_SUE_POWER_OFF_OFFLINE ) {
            if( powerNotify != JposConst.JPOS_PN_ENABLED ) {
                return;
            }
            powerState = status;
        }
        enqueue( new QueuedEvent( new StatusUpdateEvent( callbacks.getEventSource(), status ), null, false ) );
    }

    // an event of a closed device is dropped at once
    private void enqueue( QueuedEvent queued ) {
        synchronized( queue ) {
            if( deliveryThread == null ) {
                queued.handled.countDown();
                return;
            }
            queue.add( queued );
            queue.notifyAll();
        }
    }

    // called with the queue lock held
    private void dropEvents( boolean inputOnly ) {
        for( Iterator<QueuedEvent> it = queue.iterator(); it.hasNext(); ) {
            QueuedEvent queued = it.next();
            if( queued.input || !inputOnly ) {
                it.remove();
                queued.handled.countDown();
            }
        }
        queue.notifyAll();
    }

    private void deliverEvents() {
        Thread me = Thread.currentThread();
        while( true ) {
            QueuedEvent next = null;
            synchronized( queue ) {
                while( deliveryThread == me && ( next = nextDeliverable() ) == null ) {
                    try {
                        queue.wait();
                    } catch( InterruptedException e ) {
                        return;
                    }
                }
                if( deliveryThread != me ) {
                    return;
                }
                queue.remove( next );
                if( next.input ) {
                    dataEventEnabled = false;
                }
            }
            try {
                deliver( next );
            } catch( RuntimeException e ) {
                logger.error( "event delivery failed", e );
            } finally {
                next.handled.countDown();
            }
        }
    }

    // called with the queue lock held: the first event that may go now
    private QueuedEvent nextDeliverable() {
        if( !freezeEvents ) {
            for( QueuedEvent queued : queue ) {
                if( !queued.input || dataEventEnabled ) {
                    return queued;
                }
            }
        }
        return null;
    }

    private void deliver( QueuedEvent queued ) {
        if( queued.event instanceof DataEvent ) {
            DataEvent e = (DataEvent)queued.event;
            getInputDevice().preEventDelivery( e, queued.data );
            callbacks.fireDataEvent( e );
            getInputDevice().postEventDelivery( e, queued.data );
        } else if( queued.event instanceof ErrorEvent ) {
            ErrorEvent e = (ErrorEvent)queued.event;
            getInputDevice().preEventDelivery( e, queued.data );
            callbacks.fireErrorEvent( e );
            getInputDevice().postEventDelivery( e, queued.data );
        } else {
            StatusUpdateEvent e = (StatusUpdateEvent)queued.event;
            getCommon().preEventDelivery( e, queued.data );
            callbacks.fireStatusUpdateEvent( e );
            getCommon().postEventDelivery( e, queued.data );
        }
    }

    private static final class QueuedEvent {
        final JposEvent event;
        final Object data;
        // data and input error events wait for DataEventEnabled
        final boolean input;
        final CountDownLatch handled = new CountDownLatch( 1 );

        QueuedEvent( JposEvent event, Object data, boolean input ) {
            this.event = event;
            this.data = data;
            this.input = input;
        }
    }

    // Abstractions of the device's part

    public interface ICommon {
        int getCapPowerReporting();
        void setDeviceEnabledTrue( boolean powerNotifyEnabled ) throws JposException;
        void setDeviceEnabledFalse() throws JposException;
        String getPhysicalDeviceDescription() throws JposException;
        String getPhysicalDeviceName() throws JposException;
        void open( String logicalName, OSServiceConfiguration deviceConfiguration ) throws JposException;
        void close() throws JposException;
        void claim( int timeout ) throws JposException;
        void release() throws JposException;
        String checkHealthInternal() throws JposException;
        String checkHealthExternal() throws JposException;
        String checkHealthInteractive() throws JposException;
        List<DirectIOCommandDescriptor> directIO999();
        void directIO( int command, int[] data, Object object ) throws JposException;
        void preEventDelivery( DirectIOEvent e, Object additionalData );
        void postEventDelivery( DirectIOEvent e, Object additionalData );
        void preEventDelivery( StatusUpdateEvent e, Object additionalData );
        void postEventDelivery( StatusUpdateEvent e, Object additionalData );
        boolean isBusy();
    }

    public interface IInputDevice {
        void setDataEventEnabled( boolean dataEventEnabled ) throws JposException;
        void clearInput() throws JposException;
        void clearInputProperties() throws JposException;
        void preEventDelivery( DataEvent e, Object additionalData );
        void postEventDelivery( DataEvent e, Object additionalData );
        void preEventDelivery( ErrorEvent e, Object additionalData );
        void postEventDelivery( ErrorEvent e, Object additionalData );
    }

    public interface IOutputDevice {
    }

    public interface IFirmware {
        boolean getCapCompareFirmwareVersion();
        boolean getCapUpdateFirmware();
        void compareFirmwareVersion( String firmwareFileName, int[] result ) throws JposException;
        void updateFirmware( String firmwareFileName ) throws JposException;
    }

    public interface IStatistics {
        boolean getCapStatisticsReporting();
        boolean getCapUpdateStatistics();
        void resetStatistics( String statisticsBuffer ) throws JposException;
        void retrieveStatistics( String[] statisticsBuffer ) throws JposException;
        void updateStatistics( String statisticsBuffer ) throws JposException;
    }

    /** A device without output. */
    public static class NonFunctionalOutputDevice implements IOutputDevice {
    }

    /** A device without firmware functions: capabilities false, calls refused. */
    public static class NonFunctionalFirmwareDevice implements IFirmware {
        @Override
        public boolean getCapCompareFirmwareVersion() {
            return false;
        }

        @Override
        public boolean getCapUpdateFirmware() {
            return false;
        }

        @Override
        public void compareFirmwareVersion( String firmwareFileName, int[] result ) throws JposException {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "Firmware functions are not supported" );
        }

        @Override
        public void updateFirmware( String firmwareFileName ) throws JposException {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "Firmware functions are not supported" );
        }
    }

    /** A device without statistics: capabilities false, calls refused. */
    public static class NonFunctionalStatisticsDevice implements IStatistics {
        @Override
        public boolean getCapStatisticsReporting() {
            return false;
        }

        @Override
        public boolean getCapUpdateStatistics() {
            return false;
        }

        @Override
        public void resetStatistics( String statisticsBuffer ) throws JposException {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "Statistics are not supported" );
        }

        @Override
        public void retrieveStatistics( String[] statisticsBuffer ) throws JposException {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "Statistics are not supported" );
        }

        @Override
        public void updateStatistics( String statisticsBuffer ) throws JposException {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "Statistics are not supported" );
        }
    }

    public static final class Util {
        private Util() {
        }

        public static byte[] getArrayCopyOf( byte[] data ) {
            return data == null ? null : data.clone();
        }

        public static String createCommaSeparatedList( String[] values ) {
            return String.join( ",", values );
        }

        /**
         * Creates the device adapter that the entry's property deviceAdapterClass names.
         * @throws Exception when the property is missing, the class cannot be created or is no type
         */
        public static <T> T instantiateDeviceAdapter( Class<T> type, JposEntry entry ) throws Exception {
            Object className = entry.getPropertyValue( DEVICE_ADAPTER_CLASS_PROP );
            if( className == null ) {
                throw new JposException( JposConst.JPOS_E_NOSERVICE, "The entry names no " + DEVICE_ADAPTER_CLASS_PROP );
            }
            Object adapter = Class.forName( className.toString().trim(), true, type.getClassLoader() ).newInstance();
            if( !type.isInstance( adapter ) ) {
                throw new JposException( JposConst.JPOS_E_NOSERVICE, className + " is no " + type.getName() );
            }
            return type.cast( adapter );
        }
    }
}
