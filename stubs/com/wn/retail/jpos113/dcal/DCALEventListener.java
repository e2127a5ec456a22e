package com.wn.retail.jpos113.dcal;

import java.util.EventListener;

/**
 * Stand-in for the outside DCAL device layer: what a device reports to its listener.
 */
public interface DCALEventListener extends EventListener
{
	public void inputAvailable( byte[] data, int len );

	public void errorOccurred( int errorCode, int errorCodeExtended, String errorText );

	public void statusUpdateOccurred( int status );
}
