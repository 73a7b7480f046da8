/*
 * Adapts a remote ISmartCardReader to the public SmartCardReader interface by forwarding each call
 * to the contract; it keeps no state besides the contract reference. A RemoteException is rethrown
 * as a RuntimeException. An IllegalStateException is routed through CheckedExceptionWrapper toward
 * SmartCardException, or for connect toward SmartCardNotPresentException as well. enable and
 * disable first query isEnabled, so each costs two remote calls and refuses a redundant request
 * before reaching the contract.
 */
package com.zennolor.toughpad.android.apitocontract;

import android.os.RemoteException;

import com.zennolor.toughpad.android.api.smartcard.SmartCardException;
import com.zennolor.toughpad.android.api.smartcard.SmartCardNotPresentException;
import com.zennolor.toughpad.android.api.smartcard.SmartCardReader;
import com.zennolor.toughpad.android.contract.CheckedExceptionWrapper;
import com.zennolor.toughpad.android.contract.ISmartCardReader;

public class SmartCardReaderApiToContract implements SmartCardReader
{
  private final ISmartCardReader contract;
  
  public SmartCardReaderApiToContract(ISmartCardReader contract)
  {
    this.contract = contract;
  }

  // ///////////////////////////////////////////////////
  // API METHODS
  // ///////////////////////////////////////////////////
  @Override
  public byte[] connect(String protocol) throws SmartCardException, SmartCardNotPresentException
  {
    try
    {
      // Call the contract connect method
      return contract.connect(protocol);
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      // Resolve the exception...
      if (!CheckedExceptionWrapper.resolveException(ex, SmartCardException.class))
      {
        // The fallback for connect: when resolveException does not accept SmartCardException, the
        // exception is resolved as SmartCardNotPresentException and the cast result is returned.
        return (byte[]) CheckedExceptionWrapper.resolveExceptionAlways(ex, SmartCardNotPresentException.class);
      }
      
      // Reached only after resolveException returned true for SmartCardException;
      // resolveExceptionAlways is then called with that same class, and its value is cast to
      // byte[].
      return (byte[]) CheckedExceptionWrapper.resolveExceptionAlways(ex, SmartCardException.class);
    }
  }
  
  @Override
  public void disconnect(boolean reset) throws SmartCardException
  {
    try
    {
      contract.disconnect(reset);
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      // Resolve exception to SmartCardException...
      CheckedExceptionWrapper.resolveExceptionAlways(ex, SmartCardException.class);
    }
  }

  @Override
  public boolean isCardPresent() throws SmartCardException
  {
    try
    {
      return contract.isCardPresent();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      // Resolve the exception
      return (Boolean) CheckedExceptionWrapper.resolveExceptionAlways(ex, SmartCardException.class);
    }
  }
  
  @Override
  public String getProtocol()
  {
    try
    {
      return contract.getProtocol();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * When resolveException returns false, the original IllegalStateException is rethrown unchanged.
   * Otherwise resolveExceptionAlways is called with SmartCardException and its value is returned
   * as byte[].
   */
  @Override
  public byte[] transmit(byte[] command) throws SmartCardException
  {
    try
    {
      return contract.transmit(command);
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      // Resolve the exception to a SmartCardException
      if (!CheckedExceptionWrapper.resolveException(ex, SmartCardException.class))
        throw ex;
      
      // Resolve the exception
      return (byte[]) CheckedExceptionWrapper.resolveExceptionAlways(ex, SmartCardException.class);
    }
  }
  
  /**
   * As in transmit, an IllegalStateException for which resolveException returns false is rethrown
   * to the caller unchanged; endExclusive below follows the same path.
   */
  @Override
  public void beginExclusive() throws SmartCardException
  {
    try
    {
      contract.beginExclusive();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      // Resolve the exception to a SmartCardException
      if (!CheckedExceptionWrapper.resolveException(ex, SmartCardException.class))
        throw ex;
    }
  }
  
  @Override
  public void endExclusive() throws SmartCardException
  {
    try
    {
      contract.endExclusive();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      // Resolve the exception to a SmartCardException
      if (!CheckedExceptionWrapper.resolveException(ex, SmartCardException.class))
        throw ex;
    }
  }

  /**
   * The isEnabled check sits outside the try, so its IllegalStateException reaches the caller
   * directly instead of going through CheckedExceptionWrapper. For example, a second call to
   * enable sees isEnabled return true and throws before contract.enable runs.
   */
  @Override
  public void enable() throws SmartCardException
  {
    // If already enabled, throw a new exception
    if (isEnabled())
      throw new IllegalStateException("SmartCardReader is already enabled.");
    
    try
    {
      contract.enable();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      // Resolve the exception to a SmartCardException
      if (!CheckedExceptionWrapper.resolveException(ex, SmartCardException.class))
        throw ex;
    }
  }

  /**
   * Mirrors enable: disabling a reader that is already off fails here, before contract.disable is
   * reached.
   */
  @Override
  public void disable() throws SmartCardException
  {
    // If not enabled, throw a new exception
    if (!isEnabled())
      throw new IllegalStateException("SmartCardReader is already disabled.");

    try
    {
      contract.disable();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      // Resolve the exception to a SmartCardException
      if (!CheckedExceptionWrapper.resolveException(ex, SmartCardException.class))
        throw ex;
    }
  }

  
  @Override
  public String getReaderName()
  {
    try
    {
      return contract.getReaderName();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * enable and disable use this as their precondition check. A RemoteException here therefore
   * surfaces as a RuntimeException before either one calls the contract.
   */
  @Override
  public boolean isEnabled()
  {
    try
    {
      return contract.isEnabled();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
  }

}
