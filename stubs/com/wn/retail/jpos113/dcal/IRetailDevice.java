package com.wn.retail.jpos113.dcal;

import jpos.JposException;

/**
 * Stand-in for the outside DCAL device layer: an opened device.
 */
public interface IRetailDevice
{
	public boolean isOpened();

	public void close() throws JposException;

	public void claim( int timeout ) throws JposException;

	public void release() throws JposException;

	public boolean isEnabled();

	public void enable() throws JposException;

	public void disable() throws JposException;

	public void addEventListener( DCALEventListener listener ) throws JposException;

	public void removeEventListener( DCALEventListener listener );

	public void flush( int timeout ) throws JposException;

	public String getDescription( int kind );
}
