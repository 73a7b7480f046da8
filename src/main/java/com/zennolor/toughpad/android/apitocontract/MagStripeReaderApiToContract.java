/*
 * Bridges a remote IMagStripeReader to the public MagStripeReader interface, and also acts as the
 * IMagStripeListener stub that the reader calls back with each swipe. Every call is forwarded to
 * the contract with no local caching. A RemoteException is rethrown as a RuntimeException, and an
 * IllegalStateException goes to CheckedExceptionWrapper with the checked type the method declares.
 * Swipe results reach onRead as MagStripeData and are passed on to every listener in the set, and
 * the wrapper hooks itself into the contract while it is being built.
 */
package com.zennolor.toughpad.android.apitocontract;

import android.os.RemoteException;

import com.zennolor.toughpad.android.api.magstripe.MagStripeData;
import com.zennolor.toughpad.android.api.magstripe.MagStripeException;
import com.zennolor.toughpad.android.api.magstripe.MagStripeListener;
import com.zennolor.toughpad.android.api.magstripe.MagStripeReader;
import com.zennolor.toughpad.android.contract.CheckedExceptionWrapper;
import com.zennolor.toughpad.android.contract.IMagStripeListener;
import com.zennolor.toughpad.android.contract.IMagStripeReader;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeoutException;

public class MagStripeReaderApiToContract extends IMagStripeListener.Stub implements MagStripeReader
{
  private final IMagStripeReader contract;
  /**
   * Holds each listener at most once, so adding the same listener twice still yields a single
   * onRead call per swipe.
   */
  private final CopyOnWriteArraySet<MagStripeListener> listeners = new CopyOnWriteArraySet<MagStripeListener>();

  public MagStripeReaderApiToContract(IMagStripeReader contract)
  {
    this.contract = contract;

    try
    {
      // Makes this object the reader's callback before the constructor returns. The listener set
      // is already initialized at this point because field initializers run first.
      contract.setMagStripeListener(this);
    }
    catch (RemoteException ex)
    {
      // A failed registration becomes an unchecked RuntimeException because the constructor
      // declares no checked exception.
      throw new RuntimeException(ex);
    }
  }

  // ///////////////////////////////////////////////////////////////
  // CONTRACT METHODS
  // ///////////////////////////////////////////////////////////////
  @Override
  public void onRead(IMagStripeReader reader, MagStripeData result) throws RemoteException
  {
    // Listeners get this wrapper as the reader. The loop runs over a snapshot of the set, so
    // listeners may be added or removed from any thread, or from inside onRead, during a swipe.
    for (MagStripeListener listener : listeners)
      listener.onRead(this, result);
  }

  // ///////////////////////////////////////////////////////////////
  // API METHODS
  // ///////////////////////////////////////////////////////////////
  @Override
  public void enable(long timeoutMillis) throws MagStripeException, TimeoutException
  {
    try
    {
      contract.enable(timeoutMillis);
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      // The exception is tried first as a MagStripeException. TimeoutException, the other checked
      // type enable declares, is used only when resolveException returns false.
      if (!CheckedExceptionWrapper.resolveException(ex, MagStripeException.class))
      {
        // Not a MagStripeException, so resolve it to a TimeoutException
        CheckedExceptionWrapper.resolveExceptionAlways(ex, TimeoutException.class);
      }
    }
  }

  @Override
  public void disable() throws MagStripeException
  {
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
      // disable is void, so the value from resolveExceptionAlways is not used.
      CheckedExceptionWrapper.resolveExceptionAlways(ex, MagStripeException.class);
    }
  }

  @Override
  public boolean isEnabled()
  {
    try
    {
      // Only RemoteException is handled here, so an IllegalStateException from the contract
      // propagates unchanged.
      return contract.isEnabled();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public int getBatteryCharge() throws MagStripeException
  {
    try
    {
      return contract.getBatteryCharge();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      // The Object from resolveExceptionAlways is cast to Integer and auto-unboxed to int.
      return (Integer) CheckedExceptionWrapper.resolveExceptionAlways(ex, MagStripeException.class);
    }
  }

  @Override
  public boolean isBatteryCharging() throws MagStripeException
  {
    try
    {
      return contract.isBatteryCharging();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      return (Boolean) CheckedExceptionWrapper.resolveExceptionAlways(ex, MagStripeException.class);
    }
  }

  @Override
  public void addMagStripeListener(MagStripeListener listener)
  {
    // Null would be accepted by the set and then called from onRead, so it is rejected here.
    if (listener == null)
      throw new IllegalArgumentException("listener cannot be null.");

    // Add the listener to the list
    listeners.add(listener);
  }

  @Override
  public void removeMagStripeRListener(MagStripeListener listener)
  {
    // Null is rejected to mirror addMagStripeListener, rather than being handed to the set's
    // remove.
    if (listener == null)
      throw new IllegalArgumentException("listener cannot be null.");

    listeners.remove(listener);
  }

  @Override
  public void clearMagStripeListeners()
  {
    // Empties only this wrapper's set. The stub remains the contract's callback, so later swipes
    // still reach onRead but go to no listener.
    listeners.clear();
  }

  @Override
  public String getDeviceName()
  {
    try
    {
      return contract.getDeviceName();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public String getDeviceFirmwareVersion() throws MagStripeException
  {
    try
    {
      return contract.getDeviceFirmwareVersion();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      // The result of resolveExceptionAlways is cast to String and returned, as in the other
      // checked getters.
      return (String) CheckedExceptionWrapper.resolveExceptionAlways(ex, MagStripeException.class);
    }
  }

  @Override
  public String getDeviceSerialNumber() throws MagStripeException
  {
    try
    {
      return contract.getDeviceSerialNumber();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      return (String) CheckedExceptionWrapper.resolveExceptionAlways(ex, MagStripeException.class);
    }
  }

  @Override
  public boolean isExternal()
  {
    try
    {
      // Forwarded with no checked-exception mapping; only a RemoteException is converted.
      return contract.isExternal();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
  }
}
