/*
 * Adapts a DCAL retail device to the MSR firmware interface: open obtains the device, claim and
 * release pass straight through, and enable starts a forwarding thread and registers for device
 * events. Bytes delivered through inputAvailable are appended to an InputBuffer, which cuts them
 * into fixed-length MsrData messages and queues them. The forwarding thread takes queued messages
 * one at a time and hands each to the single registered listener, while status updates become
 * power-state notifications. A listener must be added before enable, and disable unregisters from
 * the device and stops the thread.
 */
package com.wn.retail.dal.skh300.msr.fwapi;

import com.wn.log.WNLogger;
import com.wn.retail.dal.logging.ALoggingAdapter;
import com.wn.retail.dal.skh300.msr.config.Configuration;
import com.wn.retail.dal.skh300.msr.message.MsrData;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;

/**
 * This class implements the IFwApi interface.
 */
public final class FwApiImpl implements IFwApi, DCALEventListener
{
	private final WNLogger logger;
	/**
	 * Null until open; open replaces it whenever it is missing or reports not opened, and close
	 * leaves the closed instance in place.
	 */
	private IRetailDevice dcal = null;
	/**
	 * Only one listener is held; it receives both card data and power-state changes.
	 */
	private IFwApi.IMSREventListener listener = null;
	/**
	 * Shared by the device callback thread, which adds bytes, and the forwarding thread, which
	 * removes messages; both lock on this object.
	 */
	private InputBuffer inputBuffer = new InputBuffer();
	private String openName;
	private String traceProfile;
	/**
	 * A new thread is created on each enable; inputAvailable notifies it, so it must exist before
	 * events are registered.
	 */
	private ForwardDataThread forwardThread = null;


	public FwApiImpl(final Configuration config, String logicalName, WNLogger logger)
	{
		this.logger = logger;
		this.openName = logicalName;
		// The logger's name is also the trace profile passed when the device is instantiated.
		this.traceProfile = logger.getName();
		// Sets the logging adapter through a static call, so the class name from config
		// (LoggingAdapterNone unless set) applies beyond this instance.
		ALoggingAdapter.setLoggingAdapter( config.getLoggingAdapterName() );
	}
	@Override
	public int getMajorRevision()
	{
		return 0;
	}
	@Override
	public int getMinorRevision()
	{
		return 0;
	}
	@Override
	public void open() throws JposException
	{
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.open() called");
		if( this.dcal == null || !this.dcal.isOpened() )
		{
			// The device name is prefixed, e.g. logical name "Reader1" gives "MSR.Reader1".
			this.dcal = TraceRetailDevice.instanciateRetailDevice( "MSR." + openName, traceProfile );
		}
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.open() returns");
	}
	@Override
	public void close() 
	{
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.close() called");
		try
		{
			// A failure while closing is logged as a warning and not thrown, so callers of close
			// never see it.
			if( this.dcal != null ) this.dcal.close();
		}
		catch( JposException je )
		{
			if( logger.isWarnEnabled() ) logger.warn(String.format("FwApiImpl.close() failed during dcal.close() (ignored): %s", je.getMessage()), je); 
		}
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.close() returns");
	}
	@Override
	public void claim(final int timeout) throws JposException
	{
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.claim(" + timeout + ") called");
		// Without an open device, claim, release, enable and disable do nothing.
		if( this.dcal != null ) this.dcal.claim( timeout );
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.claim(" + timeout + ") returns");
	}
	@Override
	public void release() throws JposException
	{
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.release() called");
		if( this.dcal != null ) this.dcal.release();
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.release() returns");
	}
	@Override
	public void enable() throws JposException
	{
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.enable() called");
		// Enabling an already enabled device is skipped, so no second forwarding thread is
		// started.
		if( this.dcal != null && !this.dcal.isEnabled() )
		{
			this.dcal.enable();
            //Start thread
    		this.forwardThread = new ForwardDataThread();
    		// Started before this object registers for events, because inputAvailable synchronizes
    		// on and notifies forwardThread.
    		this.forwardThread.start();
            this.dcal.addEventListener( this );
    		
			// Requires addEventListener to have been called first; the listener is told the device
			// is online.
			this.listener.powerStateChanged( JposConst.JPOS_PS_ONLINE );
		}
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.enable() returns");
	}
	@Override
	public void disable() throws JposException
	{
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.disable() called");
		if( this.dcal != null && this.dcal.isEnabled() )
		{
            // Unregistering first stops further inputAvailable calls before the thread is stopped.
            this.dcal.removeEventListener( this );
			this.dcal.disable();
			//Stop thread
			this.forwardThread.finishAsyncThread = true;
			// Notifying after the volatile flag is set wakes the thread from its one-second wait
			// so it leaves its loop at once; disable returns without waiting for it to end.
			synchronized(this.forwardThread){ this.forwardThread.notify(); }
		}
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.disable() returns");
	}
	@Override
	public void flush() throws JposException
	{
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.flush() called");
		// Unlike the other calls this has no null check, so open must come first; after the device
		// flush both buffered bytes and queued messages are dropped.
		dcal.flush( 2000 );
		inputBuffer.clear();
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.flush() returns");
	}
	@Override
	public String getConnectionDescription()
	{
		return dcal.getDescription( 1 );
	}
	@Override
	public void addEventListener( IFwApi.IMSREventListener eventListener ) throws JposException
	{
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.addEventListener() called");
		if( eventListener == null ) throw new JposException( JposConst.JPOS_E_ILLEGAL, "FwApiImpl.addEventListener(): listener cannot be null!" );
		// Only one listener is allowed: a second call throws JPOS_E_ILLEGAL even when it passes
		// the same listener.
		if( this.listener == null )
        {
			this.listener = eventListener;
			if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.addEventListener() returns");
			return;
        }
		throw new JposException( JposConst.JPOS_E_ILLEGAL, "FwApiImpl.addEventListener() already called!" );
	}
	@Override
	public void removeEventListener( IFwApi.IMSREventListener eventListener )
	{
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.removeEventListener() called");
		// A listener other than the registered one, or null, leaves the registration unchanged.
		if( this.listener != null && this.listener.equals( eventListener ) )this.listener = null;
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.removeEventListener() returns");
	}

	@Override
	public void inputAvailable( byte[] data, int len )
	{
		if( logger.isDebugEnabled() ) logger.debug( "FwApiImpl.inputAvailable " + len + " bytes\r\n" );
		// Called from the device; copies the first len bytes into the buffer, then wakes the
		// forwarding thread so a parsed message is delivered without waiting for its timeout.
		synchronized( this.inputBuffer )
		{
			this.inputBuffer.add( data, len );
		}
		synchronized( this.forwardThread )
		{
			this.forwardThread.notify();
		}
		if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.inputAvailable(..) returns");
	}
	@Override
	public void errorOccurred( int errorCode, int errorCodeExtended, String errorText )
	{
	}
	@Override
	public void statusUpdateOccurred( int status )
	{
		if( logger.isDebugEnabled() ) logger.debug( "FwApiImpl.statusUpdateOccurred(" + status + ")" );
		// Example: JPOS_PS_OFFLINE or JPOS_PS_OFF is reported to the listener as
		// JPOS_PS_OFF_OFFLINE; any other status, such as JPOS_PS_ONLINE, passes through unchanged.
		switch( status )
		{
		  case JposConst.JPOS_PS_OFF:
		  case JposConst.JPOS_PS_OFFLINE:
		  case JposConst.JPOS_PS_OFF_OFFLINE:
		  { this.listener.powerStateChanged( JposConst.JPOS_PS_OFF_OFFLINE ); break; }
		  default:
		  { this.listener.powerStateChanged( status ); break; }
		}
	}

	/**
	 * Accumulates raw bytes until a full message of MsrData.MESSAGE_LENGTH bytes is present and
	 * keeps parsed messages in a first-in, first-out queue.
	 */
	private class InputBuffer
	{
		private Object syncRawInput = new Object();
		/**
		 * Holds the bytes of an incomplete message between calls to add.
		 */
		private byte[] rawInput = new byte[ 0 ];
		private Vector responses = new Vector();
		/**
		 * If true this indicates that an entire response (completly read response) has been received
		 */
		public boolean responseAvailable()
		{
			return !this.responses.isEmpty();
		}
		/**
		 * Adds received data to the internal input buffer.
		 */
		public void add( byte[] newlyReceivedBytes, int newlyReceivedBytesLength )
		{
			if( logger.isDebugEnabled() ) logger.debug( "FwApiImpl.InputBuffer.add(..) called" );
			synchronized( this.syncRawInput )
			{
				// Appends the new bytes after those kept from earlier calls, e.g. 10 kept plus 5
				// new give a 15-byte array.
				final byte[] tmpCopyArray = new byte[newlyReceivedBytesLength + this.rawInput.length];
				System.arraycopy( this.rawInput, 0, tmpCopyArray, 0, this.rawInput.length );
				System.arraycopy( newlyReceivedBytes, 0, tmpCopyArray, this.rawInput.length, newlyReceivedBytesLength );
				this.rawInput = tmpCopyArray;

				// Test for complete frame(s) with a simple loop
				while( this.rawInput.length != 0 )
				{
					// With fewer than MsrData.MESSAGE_LENGTH bytes the method returns here,
					// keeping them to be completed by later calls.
					if( logger.isDebugEnabled() ) logger.debug( "FwApiImpl.InputBuffer.add(..): rawinput %d bytes", Integer.valueOf( rawInput.length ) );

					// wait until a whole message has been received
					if( this.rawInput.length < MsrData.MESSAGE_LENGTH ) return;

					if( logger.isDebugEnabled() ) logger.debug( "FwApiImpl.InputBuffer.add(): frame is complete" );

					final byte[] textTransmission = new byte[ MsrData.MESSAGE_LENGTH ];
					System.arraycopy( this.rawInput, 0, textTransmission, 0, MsrData.MESSAGE_LENGTH );
					final int numberOfBytesToBeRemoved = textTransmission.length;
					try
					{
						// A message that MsrData rejects is logged and dropped, but its bytes are
						// still consumed below.
						final MsrData resp = new MsrData( textTransmission );
						this.responses.add( resp );
						synchronized(this){ this.notifyAll(); }
					}
					catch( Exception e )
					{
						if( logger.isWarnEnabled() ) logger.warn(String.format("FwApiImpl received invalid response, ignoring data... error=%s", e.getMessage()), e);
					}

					// bytes behind the message are discarded
					final int restPaddingBytes = this.rawInput.length - numberOfBytesToBeRemoved;
					if( logger.isDebugEnabled() ) logger.debug( "FwApiImpl.InputBuffer.add(..): Remove %d padding bytes", Integer.valueOf( restPaddingBytes ) );
					// Everything after the first message is discarded, so one call yields at most
					// one message; e.g. receiving MESSAGE_LENGTH + 3 bytes queues one message,
					// drops 3 bytes and ends the loop.
					this.rawInput = new byte[0];
				}
			}
			if( logger.isDebugEnabled() ) logger.debug( "FwApiImpl.InputBuffer.add(..) returns" );
		}
		/**
		 * Returns the next message. If no one is stored it return null.
		 */
		public MsrData getNextMessage()
		{
			// Messages come out in arrival order; null when the queue is empty.
			if( this.responses.isEmpty() ) return null;
			final MsrData rsp = (MsrData)this.responses.remove( 0 );
			if( logger.isDebugEnabled() ) logger.debug( "FwApiImpl.InputBuffer.getNextMessage() returns %s, messages left=%d", new Object[] { rsp.toString(), this.responses.size() } );
			return rsp;
		}
		public void clear()
		{
			if( logger.isDebugEnabled() ) logger.debug("FwApiImpl.InputBuffer.clear() called");
			synchronized( this.syncRawInput )
			{
				this.rawInput = new byte[ 0 ];
			}
			this.responses.clear();
		}
	} // class InputBuffer
	
	private class ForwardDataThread extends Thread
	{
		protected volatile boolean finishAsyncThread = false;
		@Override
		public void run()
		{
		  // Runs until disable sets finishAsyncThread; each pass either delivers one message or
		  // waits.
		  while( finishAsyncThread == false )
		  {
		    if( inputBuffer.responseAvailable() )
		    {
		      MsrData cardData = null;
		      synchronized( inputBuffer )
		      {
		    	  // Only the removal is done under the buffer lock; the listener is called outside
		    	  // it, so a slow listener does not block inputAvailable.
		    	  cardData = inputBuffer.getNextMessage();
		      }
		      if( cardData != null )
		      {
		        listener.cardSwiped( cardData );
		      }
		    }
		    else
		    {
		      try
		      {
		        synchronized( this )
		        {
		    	  // Waits at most one second, so a notify that arrives before the wait only delays
		    	  // delivery until the timeout.
		    	  this.wait( 1000 );
		        }
		      }
		      catch( InterruptedException e )
		      {
		    	// Restores the interrupt status; only finishAsyncThread ends the loop.
		    	Thread.currentThread().interrupt();
		      }
		    }
		  }
		}
	}
}
