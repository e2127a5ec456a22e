/*
 * Declares the device-level operations an MSR service uses (open, claim, enable and their
 * reverses, flush and a connection description) and the listener through which card data and
 * power-state changes are reported back.
 */
package com.wn.retail.dal.skh300.msr.fwapi;

import com.wn.retail.dal.skh300.msr.message.MsrData;

import java.util.EventListener;

import jpos.JposException;

/**
 * This Interface is the "DCAL" for the MSR devices.<br>
 *
 */
public interface IFwApi
{
  public int getMajorRevision( );

  public int getMinorRevision( );

  /**
   * Opens the DCAL device.
   */
  public void open() throws JposException;
  /**
   * Forwarded to DCAL.close()
   */
  public void close() throws JposException;

  /**
   * Forwarded to DCAL.claim()
   */
  public void claim( final int timeout ) throws JposException;
  public void release() throws JposException;

  public void enable() throws JposException;

  public void disable() throws JposException;
  
  public String getConnectionDescription();
  
  public void flush() throws JposException;

  public void addEventListener( IMSREventListener eventListener ) throws JposException;
  public void removeEventListener( IMSREventListener eventListener );

  /**
   * Callback pair: cardSwiped carries one message of card data, powerStateChanged the new
   * power-state code.
   */
  public interface IMSREventListener extends EventListener
  {
    public void cardSwiped( MsrData cardData );
    public void powerStateChanged( int newState );
  }
}
